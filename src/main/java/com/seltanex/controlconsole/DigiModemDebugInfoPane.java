/*
 * Shows diagnostic text fetched from a local DigiModem connection in a read-only, scrollable text
 * area. startRefresh first checks that the Digi digital-out modems file exists. If it does and no
 * fetch is running, it starts a new DebugInfoRefresher thread, which reads the connection's stream
 * and posts the text back to the Swing event thread. The pane is refreshed each time it is shown
 * and whenever Refresh is pressed. The Refresh button stays hidden while a fetch is pending and
 * reappears only when a result or error message is posted.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class DigiModemDebugInfoPane  extends JPanel  implements ControlPane, ActionListener
{
  static final String LOG_ID = "DIGI_MODEM_DEBUG_INFO_PANE";
  
  /** Background thread that fetches the current debug info from the DigiModem daemon. */
  class DebugInfoRefresher extends Thread
  {
    final static String LOG_ID = "DIGI_MODEM_DEBUG_INFO_REFRESHER";
    
    /**
     * Connects the manager first and then asks it for the connection. Any exception propagates to
     * run(), which catches it and reports it.
     */
    public Connection openDebugInfoConnection() throws Exception, IOException
    {
      // FIXME: What happens if the DigiModem daemon isn't running or isn't accepting connections?
      ConnectionManager cm = new DirectConnectionManager( "127.0.0.1", 0, null, true );
      cm.connect(null);
      return cm.getConnection(4099);
    }
    
    /**
     * Called from the refresher thread, so the Swing changes are posted to the event thread. Both
     * the success path and the error path come through here, so the Refresh button always returns
     * once a fetch ends.
     */
    public void updateDebugInfo(final String text)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          info.setText(text);
          refreshButton.setVisible(true);
        }
      });
    }
    
    public void run() {
      // try-with-resources closes the connection after the text is read, and also when reading
      // throws.
      try(Connection c = openDebugInfoConnection())
      {
        InputStream in = c.getInputStream();
        String debugInfo = FileUtils.slurp(in);
        updateDebugInfo(debugInfo);
      }
      catch(Exception|Error ex)
      {
        Log.error(LOG_ID, ex);
        updateDebugInfo("An error occured while refreshing the debug information");
      }
    }
    
  } // DebugInfoRefresher
  
  /**
   * This first instance is never started; an unstarted thread reports isAlive() false, so the
   * first startRefresh passes its check.
   */
  DebugInfoRefresher debugInfoRefresher = new DebugInfoRefresher();
  
  JTextArea info;
  JButton refreshButton;
  JButton cancelButton;
  private final MediaFetcher mediaFetcher;

  public DigiModemDebugInfoPane(MediaFetcher mediaFetcher)
  {
    this.mediaFetcher = mediaFetcher;
    setOpaque(true);
    final JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    
    info = new JTextArea(1,36);
    info.setEditable(false);
    info.setLineWrap(true);
    // A null highlighter means selected text is not highlighted.
    info.setHighlighter(null);
    info.setMargin(new Insets(2, 4, 2, 4));
    JScrollPane scrollPane = new JScrollPane(info);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // The oversized preferred size makes the scroll pane take most of the vertical space in the
    // page-axis layout, leaving the button row at the bottom.
    scrollPane.setPreferredSize(new Dimension(1000, 1000));
    panel.add(scrollPane);
    panel.add(Box.createVerticalStrut(8));
    
    JPanel bp = new JPanel();
    bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
    panel.add(Box.createVerticalGlue());
    panel.add(bp);
    
    refreshButton = new JButton(TR.get("Refresh"));
    // Kept hidden until the first fetch posts its result through updateDebugInfo.
    refreshButton.setVisible(false);
    refreshButton.setMargin(ControlConsole.buttonMargins);
    bp.add(Box.createHorizontalStrut(20));
    bp.add(refreshButton);
    refreshButton.addActionListener(this);
    
    bp.add(Box.createHorizontalGlue());

    // Although named cancelButton, it is labelled OK; actionPerformed treats it as the way to
    // leave the pane.
    cancelButton = new JButton(TR.get("OK"));
    cancelButton.setMargin(ControlConsole.buttonMargins);
    cancelButton.setBackground(ControlConsole.OK_COLOR);
    bp.add(cancelButton);
    cancelButton.addActionListener(this);
    bp.add(Box.createHorizontalStrut(20));
  }
  
  public void startRefresh()
  {
    // The button is hidden before the check, so when the feature file is missing it stays hidden
    // until the pane is shown again.
    refreshButton.setVisible(false);
    if(RadarConfigPane.DIGI_DIGITAL_OUT_MODEMS_ACTIVE_FILE.exists())
    {
      // If a fetch is still running, the call does nothing and the running thread's result will
      // fill the text area.
      if(!debugInfoRefresher.isAlive())
      {
        info.setText("Refreshing the debug information.  Please wait...");
        // A thread can only be started once, so each refresh needs a fresh one.
        debugInfoRefresher = new DebugInfoRefresher();
        debugInfoRefresher.start();
      }
    }
    else
    {
      info.setText("Digi Radio Modem Digital Outs is not enabled.");
    }
  }
  
  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();

    if (source == cancelButton)
    {
      ControlConsole.goBack();
    }
    else if(source == refreshButton)
    {
      startRefresh();
    }
  }


  /**
   * Every time the pane is shown, a refresh starts before the pane is placed in the console's
   * center.
   */
  public void showPane(boolean forward)
  {
    startRefresh();
    ControlConsole.setCenter(this, null);
  }


  public void hidePane()
  {
  }


  public JComponent getJComponent()
  {
    return this;
  }


  public boolean switchTextLanguage()
  {
    return false;
  }

  public void dispose()
  {
  }
  
  
}
