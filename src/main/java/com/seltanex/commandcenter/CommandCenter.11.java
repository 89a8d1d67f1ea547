package com.seltanex.commandcenter;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TextDialog;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Instance state is reached through the static controlCenter. The static helpers require it to be
 * set before they are called.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, 
		OperatingEnvironment, ChangeListener, DisconnectListener
{
	
	public static volatile CarrierControlProtocol carrierControlProtocol = null;

	HashMap<String, PowerUnit> assets = new HashMap<>();
	public static boolean SMARTZONE = false;
	
	private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<AugmentedRunnable<MsgResponse>>();
	
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	private static final ArrayList<Consumer<MsgItsDataSources>> itsDataSourceHandlers = new ArrayList<>();
	private static CommandCenter controlCenter;
	
	public static void createNewUnit(UnitData unit, AugmentedRunnable<MsgResponse> responseHandler) 
	{
		MsgCreateUnit cu = new MsgCreateUnit(null, unit);
		if(responseHandler == null)
		{
			// Handlers queued here carry no message id, unlike the ones in responseHandlersById.
			// This default one only reports failures.
			controlCenter.enqueueResponseHandler((r) -> 
			{
				if (!r.success)
				{
					alert("Unable to create unit: "+r.reason);
				}
			});
		}
		else
		{
			// The handler is registered under the message id before sending, so a fast response
			// finds it already in place.
			controlCenter.responseHandlersById.put(cu.getMessageId(), responseHandler);
		}
	
		// A negative asset type is sent as 0.
		if (unit.assetType >= 0)
	                cu.assetType = unit.assetType;
	        else
	        	cu.assetType = 0;
	        cu.name = unit.id;
	        cu.connectionType = unit.connectionType;
	        cu.connectionAddress = unit.connectionAddress;
	        cu.password = unit.password;
	        
	        // Foreign sensor credentials are copied only for asset type 7.
	        if (cu.assetType == 7) 
	        {
	        	cu.foreignSensorUsername = unit.foreignSensorUsername;
	        	cu.foreignSensorClientId = unit.foreignSensorClientId;
	        	cu.foreignSensorClientSecret = unit.foreignSensorClientSecret;
	        	cu.foreignSensorId = unit.foreignSensorId;
	        	cu.foreignSensorApi = unit.foreignSensorApi;
	        	cu.foreignSensorWebPageUrl = unit.foreignSensorWebPageUrl;
	        }
	        // A null or empty organization leaves reassignOrganization unset.
	        if(unit.solarnetOrganization != null && ! "".equals(unit.solarnetOrganization))
	    	{
	    		cu.reassignOrganization = unit.solarnetOrganization;
	    	}
	        cu.description = unit.description;
	        cu.active = true;
	        try {
				controlCenter.solarnetControlProtocol.sendMessage(cu);
			} catch (IOException ex) {
				Log.warn("CC3000", 
						ex);
			}
	}
		
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	final LibrarianProtocol localLibraries;
	
        public SolarNetDebugLogViewer debugLogViewer;
        
	public StatusMessage statusMessage;

	class MyCarrierControlPacketHandler extends CarrierControlPacketHandler {
		@Override
		public void debugLog(MsgDebugLog msg) {
			// The viewer is created on the first debug log message and reused afterward.
			if(debugLogViewer == null) {
				debugLogViewer = new SolarNetDebugLogViewer(CommandCenter.this);
			}
			
			debugLogViewer.handleLogs(msg);
		}
		
		@Override
		public void statusMessage(MsgSetStatusMessage msg) {
			statusMessage = msg.message;
			if(statusMessage != null) {
				long expirationDate = statusMessage.expirationDate;
				String message_text = statusMessage.message;
				// An expiration date of zero or less means the message never expires. The message
				// is still stored above even when it is not shown.
				if((expirationDate <= 0 || expirationDate > System.currentTimeMillis())
						&& message_text != null
						&& ! "".equals(message_text)
						&& !new File("no_status_message").exists()) {
					info(message_text);
				}
			}
		}

		@Override
		public void debug(MsgDebug msg) {
			// The flags are tested in order and the first one set wins. A result with no flag set
			// is treated as a failed-upgrade report.
			if(msg.result != null && ! "".equals(msg.result))
			{
				if(msg.checkForDuplicateSolarcomms) {
					new TextDialog("Duplicate Unit Reports", msg.result);
				}
				else if(msg.fetchDuplicateSolarcommsInSolarTechOrganization) {
					// The result holds tab-separated unit ids. Trimming first keeps stray edge
					// whitespace from producing empty ids.
					String ids[] = msg.result.trim().split("\t");
					int response = JOptionPane.showConfirmDialog(frame, "Eliminate "+ids.length+" duplicates from SolarTech?");
					if(response == JOptionPane.YES_OPTION) {
						for(String id : ids) {
							PowerUnit a = assets.get(id);
							if(a != null) {
								// Works on a copy so the cached unit stays unchanged until
								// updateUnit is called. The unit is marked deleted, stripped of
								// its connection and organization, and renamed so the old
								// solarcomm id stays visible.
								UnitData ud = new UnitData(a.unitData);
								ud.active = false;
								ud.deleted = true;
								ud.solarnetOrganization = null;
								ud.connectionAddress = null;
								ud.connectionType = null;
								ud.useConnectionlessProtocol = false;
								ud.password = null;
								ud.solarcommID = "[deleted duplicate of " + ud.solarcommID + "]";
								CommandCenter.controlCenter.updateUnit(ud);
								Log.info("CC3000", "Deleted %s",
										id);
							}
							else {
								Log.error("CC3000", 
										"Don't have a unit with ID %s",
										id);
							}
						}
					}
				}
				else if (msg.deleteFontFromDatabase) {
					if(msg.result != null && !msg.result.isEmpty())
				    {
						info("Removed font " + msg.result
				                + ", with md5 " + msg.targetDeleteFontMd5 + ", from the database.");
				    }
					else
					{
						alert("Font with md5 "+msg.targetDeleteFontMd5+" couldn't be removed.");
					}
				}
				else if(msg.getUnitTimes) {
					new TextDialog("Organization Unit Time Report", msg.result);
				}
				else {
					new TextDialog("Failed Upgrade Report", msg.result);
				}
			}
		}

		@Override
		public void termsAndConditions(MsgSetTermsAndConditions msg) {
			LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms and Conditions"), msg.terms, TR.get("I Agree"), TR.get("I Refuse"), false, false);
			if(d.queryUser())
			{
				// Turning the message into an answer: query is cleared, and terms is nulled so the
				// text is not sent back.
				msg.agree = true;
				msg.query = false;
				msg.terms = null;
				msg.smartzone = SMARTZONE;
				try
				{
					carrierControlProtocol.send(msg);
				}
				catch (Exception | Error ex)
				{
					Log.warn("CC3000", ex);
					alert("Unable to record agreement on the server: " + ex);
				}
			}
			else
			{
				alert("We are sorry that you cannot agree to the terms and conditions of using Command Center.");
				// Refusing the terms ends the whole application with exit status 0.
				System.exit(0);
			}
		}

		@Override
		public void revisionNotes(MsgRevisionNotes msg) {
			LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Release Notes"), msg.notes, TR.get("Acknowledge"), TR.get("Review Later"), false, true);
			// Choosing Review Later sends nothing back to the server.
			if(d.queryUser())
			{
				msg.query = false;
				msg.acknowledgeNotes = true;
				msg.notes = null;
				try
				{
					carrierControlProtocol.send(msg);
				}
				catch (Exception | Error ex)
				{
					Log.warn("CC3000", ex);
					alert("Unable to record review on the server: " + ex);
				}
			}
		}

		@Override
		public void badBatteryReport(MsgGetBadBatteryReport msg) {
			// Requests are forwarded to the server. Responses open the report dialog, or alert
			// when they carry no report.
			if (msg.isRequest()) {
				try {
					carrierControlProtocol.send(msg);
				} catch (IOException ex) {
					Log.warn("CC3000", ex);
					alert("Unable to request Bad Battery Report");
				}
			} else if (msg.isResponse() && msg.hasReport()) {
				List<BadBatteryReportData> report = msg.getReport();
				if (report != null) {
					new BadBatteryReportDialog(frame, currentSolarNetOrganizationName, report).setVisible(true);
				}
			} else if (msg.isResponse()) {
				Log.info("CC3000", 
						"Received an empty BadBatteryRecord Report Response");
				alert("Received an empty Bad Battery Report");
			}
		}

		@Override
		public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg) {
			/* Let the user pick the target software version for the
			 * Software Version Report from the released versions.
			 */
			Log.info("CC3000", 
					"Received list of software versions");
			if (msg.isResponse() && msg.hasVersions()) {
				JPanel panel = new JPanel(new BorderLayout());
				JComboBox<String> comboBox = new JComboBox<>(msg.getVersions().toArray(new String[0]));
				// Preselects the last version in the list.
				comboBox.setSelectedIndex(msg.getVersions().size() - 1);
				JCheckBox checkBox = new JCheckBox("Include Disconnected Units");
				checkBox.setSelected(false);
				// "Before", "Center" and "Last" are BorderLayout constraint strings.
				panel.add(new JLabel("Find units whose software version is before:"), "Before");
				panel.add(comboBox, "Center");
				panel.add(checkBox, "Last");

				// A null parent centers the dialog on the screen instead of on the main frame.
				int retVal = JOptionPane.showConfirmDialog(null, panel, SoftwareVersionReportDialog.REPORT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (retVal == JOptionPane.OK_OPTION) {
					String selectedTargetSoftwareVersion = (String) comboBox.getSelectedItem();
					if (selectedTargetSoftwareVersion != null && !selectedTargetSoftwareVersion.isEmpty()) {
						MsgSoftwareVersionReport req = new MsgSoftwareVersionReport();
						req.setTargetSoftwareVersion(selectedTargetSoftwareVersion);
						req.setIncludeDisconnectedUnits(checkBox.isSelected());
						try {
							carrierControlProtocol.send(req);
						} catch (IOException ex) {
							Log.warn("CC3000", 
									ex);
							alert("Unable to request Software Version Report");
						}
					}
				}
			}		
		}
		
		/* We come here when the server has sent the software version report. */
		@Override
		public void getSoftwareVersionReport(MsgSoftwareVersionReport msg) {
			if (msg.isResponse() && msg.hasReport()) {
				new SoftwareVersionReportDialog(frame, msg.getReport()).setVisible(true);
			} else if (msg.isResponse()) {
				Log.info("CC3000", 
						"Received an empty Software Version Report Response");
				alert("Received an empty Software Version Report");
			}
		}
	}
	
	static JFrame frame;
	
	public static String currentSolarNetOrganizationName;

	@Override
	public void connectionClosed(SecureProtocol p) 
	{
		// Only a null protocol triggers the reconnect. Every unit is told the connection closed
		// before reconnecting.
		if(p == null)
		{
			Log.info("CC3000", 
					"Connection closed!!!!!");
			for(PowerUnit u : assets.values())
			{
				u.connectionClosed();
			}
			// Try to reconnect.
			new Thread(new Runnable()
				{
					public void run()
					{
						// Runs on a separate thread so the caller that reported the closed
						// connection is not blocked during the pause and reconnect. A failed
						// reconnect is only logged. No further attempt is made from here.
						Utilities.sleep(1000);
						try
						{
							connectToSolarNet();
						}
						catch (Exception | Error ex)
						{
							Log.error("CC3000", 
									ex);
						}
					}
				}).start();
		}
	}
	
	/** This function is used to inform various GUI components that transient data has changed. */
	public static void unitTransientDataChanged()
	{
		// Either page may still be null before it has been built, so each one is checked.
		if(controlCenter.mapPage != null)
		{
			controlCenter.mapPage.unitTransientDataChanged();
		}
		if(controlCenter.powerManagementPage != null)
		{
			controlCenter.powerManagementPage.unitTransientDataChanged();
		}
	}
	
	private final static ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters;
	
	public void setLibraryFontFamily(String fontFamily)
	{
		try
		{
			System.out.println("Setting the font family to "+fontFamily);
			MsgLibraryDescription msg = new MsgLibraryDescription();
			msg.query = false;
			msg.width = -1;
			msg.fontFamily = fontFamily;
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public static OperatingEnvironment getOperatingEnvironment()
	{
		return controlCenter;
	}
	
	public static MessageManagementPage getLibraryManager()
	{
		return controlCenter.libraryManager;
	}
	
	/**
	 * Fills sizes[0..2] from the board's pixel dimensions, so sizes must have at least three
	 * elements. Larger boards fall through to smaller values. Each nested test applies only once
	 * the enclosing, looser limits are met.
	 */
	public static void getPixelDisplaySizes(int boardWidth, int boardHeight, int sizes[], boolean editing)
	{
		// When not editing, the height limits scale with the window height
		// beyond 400 pixels, relative to 600 pixels.
		
		Dimension d = controlCenter.mainFrame.getSize();
		// Example: a 1000-pixel-high window gives (1000-400)/600.0 = 1.0, and a 700-pixel one
		// gives 0.5, which halves every non-editing height limit (130 becomes 65). Below 400
		// pixels the factor is negative, so any board with positive height fails every limit and
		// gets {1, 0, 0}.
		double heightFactor = (d.height-400)/600.0;

		// Editing uses fixed limits that ignore the window size. For example, a 64x32 board gets
		// {5, 2, 2}.
		if(editing)
		{
			if(boardWidth <= 200 && boardHeight <= 130)
			{
				if(boardWidth <= 120 && boardHeight <= 90)
				{
					if(boardWidth <= 90 && boardHeight <= 70)
					{
						if(boardWidth <= 80 && boardHeight <= 40)
						{
							if(boardWidth <= 64 && boardHeight <= 32)
							{
								sizes[0] = 5;
								sizes[1] = 2;
								sizes[2] = 2;
							}
							else
							{
								sizes[0] = 3;
								sizes[1] = 2;
								sizes[2] = 1;
							}
						}
						else
						{
							sizes[0] = 3;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else
					{
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 1;
					}
				}
				else
				{
					sizes[0] = 2;
					sizes[1] = 1;
					sizes[2] = 0;
				}

			}
			else
			{
				sizes[0] = 2;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
		else
		{
			if(boardWidth <= 200 && !(boardHeight > 130*heightFactor))
			{
				if(boardWidth <= 120 && !(boardHeight > 90*heightFactor))
				{
					if(boardWidth <= 90 && !(boardHeight > 70*heightFactor))
					{
						if(boardWidth <= 80 && !(boardHeight > 40*heightFactor))
						{
							if(boardWidth <= 64 && !(boardHeight > 32*heightFactor))
							{
								sizes[0] = 4;
								sizes[1] = 2;
								sizes[2] = 2;
							}
							else
							{
								sizes[0] = 3;
								sizes[1] = 2;
								sizes[2] = 1;
							}
						}
						else
						{
							sizes[0] = 2;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else
					{
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 0;
					}
				}
				else
				{
					sizes[0] = 1;
					sizes[1] = 1;
					sizes[2] = 0;
				}

			}
			else
			{
				sizes[0] = 1;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
	}
			
	public static void debugUnit(PowerUnit entry) {
		try {
			MsgDebugUnit msg = new MsgDebugUnit();
			msg.unitID = entry.solarnetID;
			controlCenter.solarnetControlProtocol.sendMessage(msg);
		} catch (Exception | Error ex) {
			Log.error("CC3000", 
					ex);
		}
	}
	
	public static void handleConnectionlessProtocol(PowerUnit entry) {
		try {
			MsgConnectionlessProtocol msg = new MsgConnectionlessProtocol();
			msg.unitID = entry.solarnetID;
			msg.networkID = "solarnet";
			controlCenter.solarnetControlProtocol.sendMessage(msg);
		} catch (Exception | Error ex) {
			Log.error("CC3000", 
					ex);
		}
	}

	public static void showUnitPositionHistoryDialog() {
		controlCenter.unitPositionHistoryDialog.show();
	}
	
	public static String getCurrentServer() {
		return controlCenter.currentServer;
	}
		
	public static void addPowerComponent(Component c)
	{
		controlCenter.powerComponents.add(c);
	}

	public static void addPowerAlternativeComponent(Component c)
	{
		controlCenter.powerAlternativeComponents.add(c);
	}
	
	public static MsgUserAccount getSolarNetAccount()
	{
		return controlCenter.solarnetAccount;
	}
	
	public static MsgUserList getSolarNetAccounts()
	{
		// Returns null until the accounts page exists.
		if(controlCenter.accountsPage == null)
			return null;
		
		return controlCenter.accountsPage.getUserList();
	}
	
	@Override
	public LibrarianProtocol getLibrarian()
	{
		return localLibraries;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
	}
	
	public void enqueueResponseHandler(AugmentedRunnable<MsgResponse> r)
	{
		messageResponseQueue.add(r);
	}
	
	public static void setCurrentTab(int i) {
		controlCenter.mainTabs.setSelectedIndex(i);
	}

	public static void setCurrentTab(String title) {
		if(title != null)
		{
			// The smartzone tab titled "Assets" is selected whatever title is asked for. Titles
			// that are null or empty never match, and if titles repeat, the last match stays
			// selected.
			int szTabsCount = controlCenter.smartzoneTabs.getTabCount();
			if(szTabsCount > 0)
			{
				for (int j = 0; j < szTabsCount; j++)
				{
					String szTabTitle = controlCenter.smartzoneTabs.getTitleAt(j);
					if(szTabTitle != null && ! "".equals(szTabTitle) && "Assets".equals(szTabTitle))
					{
						controlCenter.smartzoneTabs.setSelectedIndex(j);
					}
				}
			}

			int tabsCount = controlCenter.mainTabs.getTabCount();
			if(tabsCount > 0)
			{
				for (int i = 0; i < tabsCount; i++)
				{
					String tabTitle = controlCenter.mainTabs.getTitleAt(i);
					if(tabTitle != null && ! "".equals(tabTitle) && title.equals(tabTitle))
					{
						controlCenter.mainTabs.setSelectedIndex(i);
					}
				}
			}
		}
	}

	public static void setMessageBoardQuickFilterText(String text) {
		controlCenter.powerManagementPage.searchField.setText(text);
	}

	public static void setRSTQuickFilterText(String text) {
		controlCenter.rstManagementPage.searchField.setText(text);
	}

	public static void setSLTQuickFilterText(String text) {
		controlCenter.sltManagementPage.searchField.setText(text);
	}

	public static void sendControlMessage(SolarNetControlMessage message) throws IOException
	{
		controlCenter.solarnetControlProtocol.sendMessage(message);
	}
	
	public static void sendControlMessage(SolarNetControlMessage message, AugmentedRunnable<MsgResponse> handler) {
		try 
		{
			// The handler is registered before sending, as in createNewUnit. A null handler sends
			// the message without registering anything.
			if(handler != null)
			{
				getCommandCenter().responseHandlersById.put(message.getMessageId(), handler);
			}
			controlCenter.solarnetControlProtocol.sendMessage(message);
		}
		catch (IOException e)
		{
			Log.error("SendControlMessage", e);
		}
	}
	
	public static InputStream getResourceAsStream(String resourceName) {
		return controlCenter.getClass().getClassLoader().getResourceAsStream(resourceName);
	}
	
	public static Rectangle getMaximumWindowBounds() {
		try {
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		}
		catch(Exception | Error ex) {
			Log.error("CC3000", 
					ex);
			// Used when window bounds cannot be read, for example when there is no display.
			return new Rectangle(0, 0, 1920, 1080); // good guess. 
		}
	}
	
	public EmbededLibrarianProtocol getSolarnetLibrarian() {
		return solarnetLibrarianProtocol;
	}

	public static CommandCenter getCommandCenter() {
		return controlCenter;
	}
	
	public static void addItsDataSourceHandler(Consumer<MsgItsDataSources> h) 
	{
		// Both handler lists are static and guarded by their own monitor. Anyone who reads them
		// must lock the same list.
		synchronized (itsDataSourceHandlers) {
			itsDataSourceHandlers.add(h);
		}
	}
	
	public static void addSolarNetOrgLibraryAdapter(Consumer<LibrarianProtocol> handler) 
	{
		synchronized (orgLibrarianAdapters) {
			orgLibrarianAdapters.add(handler);
		}
	}
	
	public static LibrarianProtocol getSolarnetLibrarianProtocol() {
		return CommandCenter.getCommandCenter().solarnetLibrarianProtocol;
	}
}
