/*
 * Describes an organization's traffic service provider IDs and configuration change history, and
 * renders that history as text. Both arrays start empty instead of null, whether the object comes
 * from the constructor or emptyResult.
 */
package com.seltanex.solarnet.messages;

import com.seltanex.util.DateUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class MsgTrafficServiceConfiguration {
  /**
   * Identifier of the requested organization.
   */
  public String organizationId;

  /**
   * The service provider IDs.
   */
  public String[] serviceProviderIds;

  /**
   * The history of configuration changes.
   */
  public ChangeHistory[] changeHistory;

  public static MsgTrafficServiceConfiguration emptyResult(String orgId) {
    MsgTrafficServiceConfiguration result;
    result = new MsgTrafficServiceConfiguration();
    result.organizationId = orgId;
    result.changeHistory = new ChangeHistory[0];
    result.serviceProviderIds = new String[0];
    return result;
  }

  public MsgTrafficServiceConfiguration() {
    serviceProviderIds = new String[0];
    changeHistory = new ChangeHistory[0];
  }

  public static final class ChangeHistory {
    public long time;
    public String user;
    public String description;

    public ChangeHistory() {}

    public ChangeHistory(String description) {
      this.description = description;
    }

    /**
     * Returns an empty string for a null array. Only adjacent entries with equal time share a
     * header, and that header shows the user of the newest entry in the run.
     */
    public static String formatHistory(ChangeHistory[] changeHistory) {
      StringWriter sw;
      PrintWriter pw;

      sw = new StringWriter();
      pw = new PrintWriter(sw);

      if (changeHistory != null) {
        long lastTime;

        lastTime = -1;
        // newest entries last in the array, printed first; one header per distinct time
        for (int i = changeHistory.length - 1; i >= 0; i--) {
          ChangeHistory hist;
          hist = changeHistory[i];
          // Example: times 100, 100, 200 print the 200 header and its line, a blank line, then the
          // 100 header and two lines.
          if (hist.time != lastTime) {
            if (lastTime > -1) {
              pw.println();
            }
            pw.println(DateUtil.formatToMinutes(new Date(hist.time)) + " " + hist.user);
            lastTime = hist.time;
          }
          pw.println(hist.description);
        }
      }

      pw.close();
      return sw.toString();
    }
  }
}
