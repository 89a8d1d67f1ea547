package com.seltanex.commandcenter;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public static boolean SMARTZONE = false;

	
	final Vector<InputComponents> messageComponents;

	
	boolean specialEffects;

	
	static JFrame frame;

	/**
	 * original jobsite page
	 */
	public JobsitesPage legacyJobsitesPage = null;

	/**
	 * New jobsite management page
	 */
	public JobsiteManagementPage jobsiteManagementPage;

	/**
	 * Scenarios page
	 */
	public ScenarioPage scenarioPage = null;
	
	public SmartZoneMapPage smartZoneMapPage;
	
	private static CommandCenter controlCenter;

	/**
	 * Directory where downloaded upgrade jars are stored.
	 */
	private static final String applicationCodeLocation;
	
	/**
	 * The direct connection manager we use to talk to the server.
	 */
	private final DirectConnectionManager connectionManager;
	
	/**
	 * Traffic Data Sources and Traffic Analyst page
	 */
	private SmartZoneSensorsPage sensorsPage;
	

	private static final class UpgradeInfo
	{
		public String version;
		public String url;
		public String[] jarURLs;
		public String commandLineAugment;
	}

	private JobsiteStructureBuilder jobsiteStructureBuilder = new JobsiteStructureBuilder();


	private static boolean tryUpgradeOverTCP;
	
	HashMap<String, String> defaultConfigForMessageRendering;

	public volatile SolarNetControlProtocol solarnetControlProtocol;

	private static void upgradeCommandCenter(UpgradeInfo uinfo) throws IOException
	{		
		Log.info("CC3000", "Attempting to upgrade from %s to %s","1.1.38",uinfo.version);
		ArrayList<String[]> for_download = new ArrayList<String[]>();

		String newVersion = uinfo.version;
		String new_cc_jar = "CommandCenter-" + newVersion + ".jar";
		String new_cc_file = applicationCodeLocation + File.separator + new_cc_jar;
		for_download.add(new String[] { uinfo.url, new_cc_file });
		
		for (String url : uinfo.jarURLs)
		{
			String filename = Utilities.extractFilenameFromURL(url);
			String dest_name = applicationCodeLocation + File.separator + filename;
			
			if (new File(dest_name).exists() == false)
				for_download.add(new String[] { url, dest_name });
		}
		
		boolean errors = false;
		
		for (String[] info : for_download)
		{
			try
			{
				if (!isInCodeLocation(info[1]))
				{
					throw new IOException("Download destination is outside the application code folder: " + info[1]);
				}
				
				URL url = new URL(info[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				
				int length = connection.getContentLength();
				
				OutputStream out = new FileOutputStream(info[1]);
				ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update " + Utilities.extractFilenameFromURL(info[0]), (InputStream) connection.getContent());
				
				ProgressMonitor monitor = in.getProgressMonitor();
				monitor.setMinimum(1);
				monitor.setMaximum(length);
				monitor.setMillisToDecideToPopup(150);
				
				byte buffer[] = new byte[65536];
				
				int count = 0;
				while (count < length)
				{
					int bytes_read = in.read(buffer);
					if (bytes_read < 0)
					{
						throw new IOException(TR.get("the connection closed before the download was complete."));
					}
					out.write(buffer, 0, bytes_read);
					count += bytes_read;
				}
				
				in.close();
				out.flush();
				out.close();
			}
			catch (Exception ex)
			{
				Log.error("CC3000", ex);
				errors = true;
			}
		}
		
		if (!errors)
		{
			String cl = uinfo.commandLineAugment + " -jar " + new_cc_jar;
			
			try
			{
				FileUtils.writeFile(new File("command_line.txt"), cl);
				Log.info("CC3000", "Wrote the command line \"%s\".", cl);
			}
			catch (Exception e)
			{
				Log.error("Full upgrade downloaded, the new command_line.txt could not be written.", e);
			}
			
			if (SMARTZONE)
			{
				info(TR.get("Downloaded new version of SmartZone. Restarting to use new version."));
			}
			else
			{
				info(TR.get("Downloaded new version of Command Center. Restarting to use new version."));
			}
			Log.info("CC3000", "Upgrade finished. Restarting to launch new version.");
			System.exit(1);
		}
		else
		{			
			Log.error("CC3000", "Unable to download the upgrade over HTTP.");			
			tryUpgradeOverTCP = true;
		}
	}


	private static boolean isInCodeLocation(String path) throws IOException
	{
		File base = new File(applicationCodeLocation + File.separator).getCanonicalFile();
		File parent = new File(path).getCanonicalFile().getParentFile();
		return parent != null && parent.equals(base);
	}


	private String[] readLines(String filename) throws IOException
	{
		ArrayList<String> l = new ArrayList<String>();

		try (BufferedReader r = new BufferedReader(new FileReader(filename)))
		{
			String s;
			while ((s = r.readLine()) != null)
				l.add(s);
			return l.toArray(new String[l.size()]);
		}
	}


	public SequenceBuffer createSequenceBuffer()
	{
		SequenceBuffer seq = new SequenceBuffer();

		for (InputComponents cmp : messageComponents)
		{
			int displayTime = 2000;

			try
			{
				displayTime = (int) Math.round(1000.0 * Double.parseDouble(cmp.messageGroup.secondsInput.getText()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			String text = cmp.messageGroup.textInput.getText();
			seq.addStage(new Message(new StaticString(text),text,displayTime), displayTime, ((ComboBoxDataString) cmp.specialEffectsInput.getSelectedItem()).choice);
		}

		return seq;
	}



	@Deprecated
	public void enableSpecialEffects()
	{
		specialEffects = true;
	}


	@Deprecated
	public void disableSpecialEffects()
	{
		specialEffects = false;
	}


	@Override
	public boolean useLocalServer()
	{
		return false;
	}


	@Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		return null;
	}

	@Override
	public String getRemoteHostName()
	{
		return "localhost";
	}

	@Override
	public DirectConnectionManager getConnectionManager()
	{
		return connectionManager;
	}

	@Override
	public boolean canDoLineEffects()
	{
		return true;
	}

	@Override
	public String getMessageBoardType()
	{
		return "fullmatrix";
	}

	@Override
	public Rectangle[][] getCharacterCells()
	{
		return null;
	}

	@Override
	public boolean useSharedConnection()
	{
		return true;
	}

	@Override
	public void addListener(EventsPacketHandler h) { }
	
	@Override
	public void removeListener(EventsPacketHandler h) { }
	
	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
	}

	
	private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();
	
	
	private String currentServer;
	
	public static ExecutionThreadPool executionUnit;
	
	public  static String currentSolarNetOrganizationID;
	public  static String currentSolarNetMasterOrganizationID;
	public  static String currentSolarNetOrganizationName;
	
	private static final ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters;
	
	private JTabbedPane smartzoneTabs;
	
	@Override
	public String getConfiguration(String id)
	{
		if (defaultConfigForMessageRendering == null)
		{
			defaultConfigForMessageRendering = new HashMap<>();
			InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
		}
		String val = defaultConfigForMessageRendering.get(id);
		return val != null ? val : "";
	}
	
	
	public static void alert(String text)
	{
		if (controlCenter != null)
			JOptionPane.showMessageDialog(controlCenter.mainFrame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		else
			JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}
	
	public static void info(String text)
	{
		SwingUtilities.invokeLater(new AlertPopup(TR.get("Alert"), text, JOptionPane.INFORMATION_MESSAGE));
	}

	
	/**
	 * Asks a server for a message that might be presented as an info popup and
	 * then presents it. The message will be an unstructured chunk of plain text
	 * that will be displayed as is.
	 */
	public static void info(CarrierControlProtocol protocol, String url) throws MalformedURLException
	{
		UpgradeManager.SynchronizedRemoteFileRequest fileRequest = new UpgradeManager.SynchronizedRemoteFileRequest(protocol, url);
		byte[] infoBytes = fileRequest.getResponse();
		
		if (Objects.nonNull(infoBytes) && infoBytes.length > 0)
		{
			String infoMessage = (new String(infoBytes, StandardCharsets.UTF_8)).trim();
			if (!infoMessage.isEmpty())
				info(infoMessage);
		}
	}
	
	static class AlertPopup implements Runnable
	{
		private static volatile boolean alertInProgress = false;
		private final static Object ALERT_LOCK = new Object();
		
		final String titleText;
		final String text;
		final int type;

		public AlertPopup(String text)
		{
			titleText = TR.get("Error");
			this.text = wrapTextIfAppropriate(text);
			this.type = JOptionPane.ERROR_MESSAGE;
		}
		
		public AlertPopup(String titleText,String text,int type)
		{
			this.titleText = titleText;
			this.text = wrapTextIfAppropriate(text);
			this.type = type;
		}

		private final static String wrapTextIfAppropriate(String t)
		{
			// If it's already html, let it be.
			if (t.startsWith("<html>") || t.startsWith("<HTML>") || t.startsWith("<Html>"))
				return t;
			
			if (t.indexOf("<i>") != -1 || t.indexOf("<I>") != -1
				|| t.indexOf("<b>") != -1 || t.indexOf("<B>") != -1
				|| t.indexOf("<a href=") != -1 || t.indexOf("<A HREF=") != -1) 
			{
				return "<html>" + t + "</html>";
			}
			
			return t;
		}

		@Override
		public void run()
		{
			boolean ours = false;
			synchronized (ALERT_LOCK)
			{
				if (!alertInProgress)
				{
					ours =true;
					alertInProgress = true;
				}
			}
			if (ours)
			{
				if (text.length() > 60 || text.indexOf('\n') != -1 || text.startsWith("<html>"))
				{
					JTextPane t = new JTextPane();
					if (text.startsWith("<html>"))
						t.setContentType("text/html");
					else
						t.setContentType("text/plain");
					t.setText(text);
					t.setEditable(false);
					Document doc = t.getDocument();
					if (doc instanceof HTMLDocument)
					{
						((HTMLDocument) doc).getStyleSheet().addRule("body { font-size: 16pt; line-height: 150%; }");
					}
					t.addHyperlinkListener(e -> {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						{
							try
							{
								Desktop.getDesktop().browse(e.getURL().toURI());
							}
							catch (IOException | URISyntaxException ex)
							{
								Log.error("CC3000", ex);
							}
						}
					});

					JScrollPane s = new JScrollPane(t);
					s.setPreferredSize(new Dimension(800, 200));
					JOptionPane.showMessageDialog(null, s, titleText, type);
				}
				else
				{
					JOptionPane.showMessageDialog(null, text, titleText, type);
				}
			}
			synchronized (ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
		
	}

	public  void requestSolarnetAccounts()
	{
		try
		{
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}		
	}

	public void clearSmartzoneData()
	{
		if (scenarioPage != null)
			scenarioPage.clearScenarios();

		if (sensorsPage != null)
			sensorsPage.clearSources();
		
		if (legacyJobsitesPage != null)
			legacyJobsitesPage.clearJobsites();

		if (jobsiteManagementPage != null)
			jobsiteManagementPage.clearJobsites();
		
		if (smartZoneMapPage != null)
			smartZoneMapPage.clearMapData();
		
		jobsiteStructureBuilder.clear();
	}
	
	public  void requestSmartzoneData()
	{
		try
		{
			MsgItsDataSources m = new MsgItsDataSources();
			m.query = true;
			solarnetControlProtocol.sendMessage(m);

			MsgScenarioList m1 = new MsgScenarioList();
			m1.query = true;
			solarnetControlProtocol.sendMessage(m1);

			MsgJobsiteList m2 = new MsgJobsiteList();
			m2.query = true;
			solarnetControlProtocol.sendMessage(m2);

			MsgTrafficServiceSensor m3 = new MsgTrafficServiceSensor();
			m3.fetchInstances = true;
			solarnetControlProtocol.sendMessage(m3);

			MsgPartnerFeed m4 = new MsgPartnerFeed();
			m4.fetchInstances = true;
			solarnetControlProtocol.sendMessage(m4);
		}
		catch (Exception | Error ex)
		{
			Log.error("CC3000", ex);
		}
	}
	public void updateUsers(HashSet<MsgUserAccount> changed)
	{
		try
		{
			for (MsgUserAccount msgUserAccount:changed)
			{
				Log.info("CC3000", "updating user " + msgUserAccount.username + " => " + msgUserAccount);
				MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
				Log.info("CC3000", "Sending %s",msg);
				solarnetControlProtocol.sendMessage(msg);
			}
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}		
	}

	public void requestSolarnetOrganizations()
	{
		try
		{
			MsgGetOrganizationList msg = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}		
	}
	public void updateOrganizations(HashSet<MsgOrganizationList.Organization> changed)
	{
		try
		{
			MsgCreateOrganization msg = new MsgCreateOrganization();
			for (MsgOrganizationList.Organization o:changed)
			{
				 msg.id = o.id;
				 msg.name = o.name;
				 msg.comment = o.comment;
				 msg.enabled = o.enabled;
				 msg.enterprise = o.enterprise;
				 msg.ntcip = o.ntcip;
				 msg.smartzoneEnabled = o.smartzone;
				 msg.masterOrganizationId = o.masterOrgId;
				 msg.smartzonePlan = o.smartzonePlan;
				solarnetControlProtocol.sendMessage(msg);
			}

			MsgGetOrganizationList msg2 = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg2);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}

	public static void switchToOrganizationName(String name)
	{
		String org_id = controlCenter.organizationsPage.getOrganizationId(name);
		if (org_id == null)
		{
			alert(TR.get("Unable to find organization") + " " + name);
		}
		else
		{
			new Thread(()->{ controlCenter.switchOrganization(org_id,name); },"SwitchOrganization").start();
		}
		
	}

	public static void switchToOrganizationId(String org_id)
	{
		if (controlCenter.organizationsPage != null)
		{
			String name = controlCenter.organizationsPage.getOrganizationName(org_id);
			if (org_id == null)
			{
				alert(TR.get("Unable to find organization") + " " + name);
			}
			else
			{
				new Thread(()->{ controlCenter.switchOrganization(org_id,name); },"SwitchOrganization").start();
			}
		}
	}
}
