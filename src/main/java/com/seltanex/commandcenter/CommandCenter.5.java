package com.seltanex.commandcenter;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteToOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUnitPerformanceHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUnitTransientRadarRecords;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.RunnableWithParameter;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
    private static final File CC_APP_ICON_FILE = new File("solartech.png");
    private static final File SZ_APP_ICON_FILE = new File("smartzone.png");
    
    public static String APP_NAME;
    public static boolean SMARTZONE = false;

    static JFrame frame;
    public JobsitesPage legacyJobsitesPage = null;
    public ScenarioPage scenarioPage = null;
    public SmartZoneMapPage smartZoneMapPage;
    
    public transient boolean loggedInToSingleJobsiteFlag = false;
    
    OrganizationSettingsDialog organizationSettingsDialog = null;
    
    /**
     * This list is shared by all instances and guarded by its own monitor.
     */
    private static final ArrayList<Consumer<MsgItsDataSources>> itsDataSourceHandlers = new ArrayList<>();
    private static CommandCenter controlCenter;

    /**
     * These are module counts until adjustLocalDimensions turns them into pixel counts.
     */
    private int localBoardWidth = 48;
    private int localBoardHeight = 27;
    private String localModuleType = "V3/V4/V5";
    public static Preferences preferences;

    HashMap<String, PowerUnit> assets = new HashMap<>();


    public OrganizationPerformanceReportDialog reportDialog;
    public UnitDisplayHistoryDialog displayDialog;
    public UnitTransientRecordFixDialog recordFixDialog;

    private SmartZoneSensorsPage sensorsPage;

    /**
     * Volatile, so readers on other threads see the latest record without locking.
     */
    public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord;

    public static String currentSolarNetOrganizationID;

    private JobsiteStructureBuilder jobsiteStructureBuilder = new JobsiteStructureBuilder();

    LegacyJobsiteConverter legacyJobsiteConverter;

    /**
     * Routes each message to whichever pages and dialogs currently exist. When a target is null,
     * the message is skipped for it.
     */
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        @Override
        public void itsDataSources(MsgItsDataSources msg)
        {
            // Traffic service sources without a built-in icon get theirs from the provider.
            if(msg.sources != null && smartZoneMapPage !=null)
            {
                for(final MsgItsDataSources.ItsSource src : msg.sources)
                {
                    if(SmartZoneIcons.getSourceIcon(src.readingType)==null && MsgItsDataSources.ItsSource.isTrafficServiceReadingType(src.readingType))
                    {
                        smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(src.getSensorId(),
                                new RunnableWithParameter<TrafficServiceProvider>()
                                {
                                    private TrafficServiceProvider tsp;
                                    private MsgItsDataSources.ItsSource mySource = src;
                                    @Override
                                    public void run() { synchronized(mySource){ mySource.iconSuppliedByCallback = tsp.getIcon(); } }
                                    @Override
                                    public void setRuntimeParameter(TrafficServiceProvider runtimeParam) { tsp = runtimeParam; }
                                });
                    }
                }
            }
            // The structure builder and the icon lookup above see messages for every organization.
            // Only the steps below are limited to the current organization.
            jobsiteStructureBuilder.handleMessage(msg);
            // If it doesn't match the current org, don't process this packet.
            if(!currentSolarNetOrganizationID.equals(msg.orgID))
            {
                return;
            }
            
            if (scenarioPage != null)
            {
                scenarioPage.sources(msg);
            }

            if (sensorsPage != null)
            {
                sensorsPage.sources(msg);
            }

            if (legacyJobsitesPage != null)
            {
                legacyJobsitesPage.sources(msg);
            }

            ArrayList<Consumer<MsgItsDataSources>> handlers;
            synchronized (itsDataSourceHandlers)
            {
                // Handlers are one-shot: each registered consumer runs for the next data-sources
                // message of the current organization and is then dropped. Copying and clearing
                // under the lock lets handlers run outside it, and a handler that registers again
                // goes into the emptied list for the next message, not the one being looped over.
                handlers = new ArrayList<>(itsDataSourceHandlers);
                itsDataSourceHandlers.clear();
            }
            for (Consumer<MsgItsDataSources> h : handlers)
            {
                try
                {
                    h.accept(msg);
                }
                catch(Exception|Error ex)
                {
                    // Errors are caught too, so one failing handler cannot stop the rest. A failed
                    // handler is still removed and never retried.
                    warn(ex);
                }                    
            }

            // Sensor types are applied only to units already in assets. Unknown ids are ignored.
            if (msg.setSensorType != null)
            {
                for (Map.Entry<String, String> entry : msg.setSensorType.entrySet())
                {
                    if (assets.containsKey(entry.getKey()))
                    {
                        PowerUnit pu = assets.get(entry.getKey());
                        pu.setSmartzoneSensorType(entry.getValue());
                    }
                }
            }
        }

        @Override
        public void executionRecord(MsgExecutionRecord msg)
        {
            mostRecentSmartZoneExecutionRecord = msg;

            if (scenarioPage != null)
            {
                scenarioPage.executionRecords(msg);
            }
        }

        @Override
        public void jobsiteList(MsgJobsiteList msg)
        {
            jobsiteStructureBuilder.handleMessage(msg);
        }

        @Override
        public void sensorHistory(MsgSensorHistory msg)
        {
            // The cutoff is 3,600,000 ms. A span of exactly one hour goes to the sensors page.
            if ((msg.endDate - msg.startDate) < (60*60*1000))
            {
                // Less than an hour of data.
                if (smartZoneMapPage != null)
                {
                    smartZoneMapPage.sensorHistory(msg);
                }
            }
            else
            {
                // An hour or more of data.
                if (sensorsPage != null)
                {
                    sensorsPage.sensorHistory(msg);
                }
            }
        }

        @Override
        public void sensorArchive(MsgSensorArchive msg)
        {
            if (sensorsPage != null)
            {
                sensorsPage.sensorArchive(msg);
            }
        }
        

        @Override
        public void transientRecords(MsgUnitTransientRadarRecords msg)
        {
            // The first transient-records message creates the dialog with its data. Later messages
            // refill the existing dialog.
            if (recordFixDialog != null)
            {
                recordFixDialog.displayResults(msg);
            }
            else
            {
                // Open up the recordFix dialog if it doesn't exist.
                recordFixDialog = new UnitTransientRecordFixDialog(msg);
            }
        }

        @Override
        public void connectednessHistory(MsgConnectednessHistory msg) {
            Log.info("CC3000","Got the connectedness history packet.");
            processConnectednessHistory(msg);
        }

        @Override
        public void sensorRecords(MsgSensorRecords msg)
        {

            if (sensorsPage != null)
            {
                sensorsPage.sensorRecords(msg);
            }
        }

        @Override
        public void trafficServiceSensorList(MsgTrafficServiceSensor msg)
        {
            if (smartZoneMapPage != null)
            {
                smartZoneMapPage.trafficServiceMessage(msg);
            }

            if (sensorsPage != null)
            {
                sensorsPage.trafficServiceMessage(msg);
            }

            if (organizationSettingsDialog != null)
            {
                organizationSettingsDialog.trafficServiceSensorResponse(msg);
            }
        }

        @Override
        public void performanceHistory(MsgUnitPerformanceHistory msg)
        {
            // Performance history is used only for report queries, and display records only for
            // non-report queries, so each dialog ignores the other's responses.
            if (reportDialog != null && msg.reportQuery)
            {
                reportDialog.unitPerformance(msg);
            }
        }

        @Override
        public void displayRecords(MsgUnitDisplayRecord msg)
        {
            if (displayDialog != null && !msg.reportQuery)
            {
                displayDialog.displayRecords(msg);
            }
        }

        @Override
        public void reportConnectedness(MsgReportConnectedness msg)
        {
            if (reportDialog != null)
            {
                reportDialog.processConnectednessReport(msg);
            }
        }

        @Override
        public void reportDisplayHistory(MsgReportDisplayHistory msg)
        {
            if (reportDialog != null)
            {
                reportDialog.processDisplayReport(msg);
            }
        }

        @Override
        public void reportSensorPerformance(MsgReportSensorPerformance msg)
        {
            if (reportDialog != null)
            {
                reportDialog.processSensorPerformanceReport(msg);
            }
        }

        @Override
        public void connectionProtocolStats(MsgConnectionProtocolStats msg)
        {
             Log.info("CC3000", "Protocol Statistics Report Recieved");

             CsvExporter exporter = new CsvExporter();
             // The save location defaults to the working directory when the preference is unset.
             ExportDataDialog exportDialog = new ExportDataDialog(frame,exporter,"Statistics Report Complete!",preferences.get("Bad Battery Report Save Path","."));
             int retVal = exportDialog.getValue();
             // Only a return value of 1 leads to an export. Any other value writes nothing.
             if (retVal == 1)
             {
                 File file = exportDialog.getFile();
                 processProtocolConnectedness(msg,file,exporter);
             }
        }

        @Override
        public void partnerFeed(MsgPartnerFeed msg)
        {
            if (smartZoneMapPage != null)
            {
                smartZoneMapPage.partnerFeedMessage(msg);
            }
        }

        @Override
        public void convertJobsiteToOrganization(MsgJobsiteToOrganization msg)
        {
            // With no converter, the console message is logged and dropped.
            if (legacyJobsiteConverter==null)
            {
                Log.error("CC3000", "null converter for " + msg.consoleMessage);
            }
            else
            {
                legacyJobsiteConverter.addMessage(msg.consoleMessage);
            }
        }
    }

    /**
     * Returns the id of the only organization to switch to automatically. This needs the
     * preference to be on, exactly one organization, a master organization id and a non-empty id;
     * otherwise it returns null.
     */
    private String getAutomaticSingleSubOrganizationLoginId(MsgOrganizationList msg)
    {
        String switchToId = null;

        boolean switchToSubOrganization = preferences != null &&
                             preferences.getBoolean("Automatically Log In to Single Jobsite", false) &&
                             !loggedInToSingleJobsiteFlag &&
                               msg.organizations.length == 1 &&
                               msg.organizations[0].masterOrgId != null;
        if (switchToSubOrganization)
        {
            switchToId = msg.organizations[0].id;
        }

        // The flag is set as a side effect, so the automatic switch happens at most once. Later
        // calls return null even for a single-organization list.
        if (!loggedInToSingleJobsiteFlag && switchToSubOrganization && switchToId != null && !"".equals(switchToId))
        {
            loggedInToSingleJobsiteFlag = true;
        }
        return switchToSubOrganization && switchToId != null && !"".equals(switchToId)?switchToId:null;
    }


    public final static String getBackgroundImage()
    {
        // A stored preference overrides the default, and the default depends on the branding flag.
        // The preferences must already be set.
        return preferences.get("Background Image", SolartechVsAgile.solartech?"images/solartech_logo_full.jpg":"images/agile_displays_logo_full.jpg");
    }

    public void processConnectednessHistory(MsgConnectednessHistory msg){
        // The report always goes to the same fixed path and overwrites any earlier report.
        try(PrintStream out = new PrintStream(new File("/tmp/report.csv")))
        {
            // The header has 14 client RSSI columns (0 to 26, step 2), 14 secure RSSI columns and
            // 128 temperature columns (-40C to 87C). Data rows line up only if the signal arrays
            // have 27 or 28 entries and the temperature arrays have 128, with index 0 meaning
            // -40C.
            out.printf("Date,Connected,Not Connected");
            for(int i=0;i<28;i+=2)
            {
                out.printf(",C RSSI %d",i);
            }
            for(int i=0;i<28;i+=2)
            {
                out.printf(",S RSSI %d",i);
            }
            for(int i=-40;i<88;i++)
            {
                out.printf(",%dC",i);

            }
            out.print("\n");
            // Write the summary reports in reverse order.
            Collections.reverse(msg.summaryReports);
            for(MsgConnectednessHistory.OverallReport sum : msg.summaryReports )
            {
                out.printf("%tc,%d,%d",sum.time,sum.connected,sum.notConnected);
                for(int i=0; i < sum.connectionlessSignalStrengthsConnected.length; i+=2 )
                {
                    if((sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i]) > 0)
                    {
                        // Multiplying before dividing keeps integer precision, but the result is
                        // truncated: 2 connected out of 3 prints "66%". A cell is left empty when
                        // both counts are zero, to avoid dividing by zero.
                        out.printf(",%d%%", 100*sum.connectionlessSignalStrengthsConnected[i]/(sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }
                for(int i=0; i < sum.secureProtocolSignalStrengthsConnected.length; i+=2)
                {
                    if((sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i]) > 0)
                    {
                        out.printf(",%d%%", 100*sum.secureProtocolSignalStrengthsConnected[i]/(sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }
                for(int i=0; i< sum.connectedByTemperature.length; i++)
                {
                    if((sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i]) != 0 )
                    {
                        out.printf(",%d%%", 100*sum.connectedByTemperature[i]/(sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }
                out.print("\n");
            }
        }
        catch(Exception | Error ex)
        {
            Log.error("CC3000", ex);
            alert("Unable to write the connectedness report (" + ex + ")");
        }
    }

    public void processProtocolConnectedness(MsgConnectionProtocolStats msg,File csvFile,CsvExporter exporter)
    {
        try
        {
            // If either report map is null, nothing is exported and no file is written.
            if (msg.secureReports != null && msg.connectionlessReports != null)
            {
                // The table has a fixed 100 rows: one header plus at most 14 secure and 14
                // connectionless rows, so at most 29 are filled and the rest stay null. "column"
                // counts rows.
                String[][] csvData = new String[100][4];
                csvData[0][0] = "Conn Type";
                csvData[0][1] = "Signal Strength";
                csvData[0][2] = "Average Daily Connection";
                csvData[0][3] = "Sample Size";
                int column = 1;
                // Only even signal strengths from 0 to 26 are exported. Keys that are odd,
                // negative or above 26 are skipped.
                for(int i = 0; i < 27; i++)
                {
                    if(msg.secureReports.containsKey(i) && i%2==0)
                    {
                        MsgConnectionProtocolStats.ConnectionStatsReportSimple conReport = msg.secureReports.get(i);
                        csvData[column][0] = "Secure";
                        csvData[column][1] = Integer.toString(i) + " ";
                        // The format uses the default locale, so the decimal separator can differ.
                        // For example, 87.456 becomes "87.46%".
                        csvData[column][2] = String.format("%.2f",conReport.connectionPercentage) + "%";
                        csvData[column][3] = Integer.toString(conReport.totalReads);
                        column++;
                    }
                }
                for(int i = 0; i < 27; i++)
                {
                    if(msg.connectionlessReports.containsKey(i) && i%2==0)
                    {
                        MsgConnectionProtocolStats.ConnectionStatsReportSimple conReport = msg.connectionlessReports.get(i);
                        csvData[column][0] = "Connectionless";
                        csvData[column][1] = Integer.toString(i) + " ";
                        csvData[column][2] = String.format("%.2f",conReport.connectionPercentage) + "%";
                        csvData[column][3] = Integer.toString(conReport.totalReads);
                        column++;

                    }
                }
                exporter.export(csvFile, csvData);
            }
        }
        catch(Exception | Error e)
        {
            Log.error("CC3000", "Error processing protocol connectedness stastics ", e);
        }
    }


    /**
     * Converts the module counts into pixel counts in place. With the defaults (48 by 27,
     * V3/V4/V5) the result is 288 by 243. Calling this twice multiplies again. An unrecognized
     * type leaves both values unchanged.
     */
    public void adjustLocalDimensions()
    {
        if ("V3/V4/V5".equals(localModuleType))
        {
            localBoardWidth *= 6;
            localBoardHeight *= 9;
        }
        else if ("V3HD/V4HD".equals(localModuleType))
        {
            localBoardWidth *= 8;
            localBoardHeight *= 10;
        }
        else if ("V6 38mm (portrait)".equals(localModuleType))
        {
            localBoardWidth *= 12;
            localBoardHeight *= 16;
        }
        else if ("V6 38mm (landscape)".equals(localModuleType))
        {
            localBoardWidth *= 16;
            localBoardHeight *= 12;
        }
        else if ("V6 19mm (portrait)".equals(localModuleType))
        {
            localBoardWidth *= 24;
            localBoardHeight *= 32;
        }
        else if ("V6 19mm (landscape)".equals(localModuleType))
        {
            localBoardWidth *= 32;
            localBoardHeight *= 24;
        }
        else
        {
            System.out.println("Unable to recognize module type string \"" + localModuleType + "\"");
        }
    }

    /**
     * Binds Command-key copy, paste, cut and select-all to the standard text actions of the given
     * input map.
     */
    private static void addMacOSKeyStrokes(InputMap im)
    {
        im.put(KeyStroke.getKeyStroke('C', InputEvent.META_DOWN_MASK), "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke('V', InputEvent.META_DOWN_MASK), "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke('X', InputEvent.META_DOWN_MASK), "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke('A', InputEvent.META_DOWN_MASK), "select-all");
    }

    public static void createWindowFrame() {
		frame = new JFrame(APP_NAME);
		// Closing the window does nothing by itself. All shutdown goes through handleClosing in
		// the window listener below.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ev) {
			}
		});

		// Keep tool tips up for two minutes.
		ToolTipManager.sharedInstance().setDismissDelay(120000);

		CommandCenter app;
		try {
			controlCenter = app = new CommandCenter();
		} catch (IOException ex) {
			// A wrong password is matched by its exact message text and shown without logging. Any
			// other start-up failure is both shown and logged.
			if ("Incorrect password!".equals(ex.getMessage())) {
				JOptionPane.showMessageDialog(null, TR.get("Incorrect password!"), TR.get("Incorrect password!"), JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, TR.get("Unable to start ") + APP_NAME + ": " + ex, TR.get("Error Starting ") + APP_NAME, JOptionPane.ERROR_MESSAGE);
				Log.error("CC3000", ex);
			}
			System.exit(1);
			// The compiler does not know System.exit never returns. Without this return, app would
			// not be definitely assigned below.
			return;
		}

		File app_icon_file = SMARTZONE ? SZ_APP_ICON_FILE : CC_APP_ICON_FILE;
		// The icon is optional: a missing file or a read failure keeps the default icon.
		if (app_icon_file.exists()) {
			try {
				frame.setIconImage(ImageIO.read(app_icon_file));
			} catch (Exception ex) {
				Log.warn("CC3000", "Failed to set Application Icon", ex);
			}
		}
		frame.setJMenuBar(app.createMenuBar());
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				controlCenter.handleClosing();
			}
		});

		// Network data is loaded on its own thread after the menu bar and close handler are in
		// place, so this method returns without waiting for it.
		new Thread(() -> initializeNetworkData(app)).start();
	}
}
