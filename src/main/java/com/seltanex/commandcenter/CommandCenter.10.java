package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.WaitLock;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {

	/**
	 * switchOrganization matches the server name it is given against these entries by prefix.
	 */
	public static String[] SOLARNET_SERVERS = {"node1.example", "node2.example", "node3.example", "node4.example"};

	/**
	 * Static flag that gates the smartzone clearing and requests, and is passed to authenticate at
	 * login.
	 */
	public static boolean SMARTZONE = false;

	static JFrame frame;

	JTabbedPane topLevelTabs = null;

	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

	public volatile static CarrierProtocol solarnetCarrierProtocol;

	public volatile static CarrierControlProtocol carrierControlProtocol;

	HashMap<String, PowerUnit> assets = new HashMap<>();

	HashMap<String, MsgOrganizationList.Organization> subOrganizations = new HashMap<>();

	public JMenuItem organizationSettingsMenuItem;

	private JMenuItem solarnetLogsMenuItem;

	private JMenuItem solarnetLibraryBoardMenuItem;

	private JMenuItem solarnetStatusMessageMenuItem;

	private JMenuItem solarnetClearStatusMessageMenuItem;

	public static ExecutorService ioThreadPool;

	private final ArrayList<Component> powerComponents = new ArrayList<Component>();

	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<Component>();

	/**
	 * One set per server; switchOrganization copies all of them into the active fields at once.
	 */
	private static final class ServerConnectionVariables {
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	}
	// The secure protocol that we established with the current solarnet server.
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

	public volatile SolarNetControlProtocol solarnetControlProtocol;

	/**
	 * Clears all units, switches to the server preferred for the organization (connecting first if
	 * needed) and requests the new organization's data. Exceptions are logged and not rethrown, so
	 * a failure partway through leaves the units cleared.
	 */
	public void switchOrganization(String id, String organizationName) {
		Log.info("CC3000", "\n\n\n\n================================\n   ===   Changing Org   ===\n================================\n");
		Log.info("CC3000", "switchOrganization(%s, %s)", id, organizationName);
		try {

			// clear all units, before getting new ones.
			WaitLock clearLock = new WaitLock();
			// The cleanup runs on the Swing event thread while this thread waits on clearLock, so
			// the old units are gone before the new unit list is requested. Calling
			// switchOrganization from the event thread would block the very thread that has to run
			// this cleanup.
			SwingUtilities.invokeLater(() -> {
				for (PowerUnit a : assets.values()) {
					a.dispose();
				}
				mapPage.clearAssets();
				powerManagementPage.clearAssets();
				powerArrowBoardPage.clearAssets();
				solarCommTrafficSensorPage.clearAssets();
				if (SMARTZONE)
					clearSmartzoneData();
				clearLock.finish();
			});
			// The wait is bounded at 30000 ms, that is 30 seconds.
			clearLock.waitUntilFinished(30000L);

			String preferred_server_name = queryOrganizationServer(organizationName, SOLARNET_SERVERS);
			Log.info("CC3000", "Preferred server for %s is %s", organizationName, preferred_server_name);
			String preferred_server = null;
			// Servers are matched by prefix and the last match in SOLARNET_SERVERS wins, so a name
			// of "node1" selects "node1.example". A null name makes startsWith throw, which ends
			// the switch in the catch below after the units were already cleared.
			for (String s : SOLARNET_SERVERS) {
				if (s.startsWith(preferred_server_name))
					preferred_server = s;
			}
			// With no matching server the active connection is left as it is.
			if (preferred_server != null) {
				if (!solarnetConnectionVariables.containsKey(preferred_server) || solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() == false) {
					Log.info("CC3000", "We're not connected to %s, adding the connection.", preferred_server);
					addConnectionToSolarnetServer(preferred_server);
				}
				// Checked again because addConnectionToSolarnetServer stores an entry only after a
				// successful login and setup. If that failed, the previous server's protocols stay
				// active and the requests below go to it.
				if (solarnetConnectionVariables.containsKey(preferred_server) && solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected()) {
					Log.info("CC3000", "switchOrganization: changing the carrier and carrier control protocol");
					ServerConnectionVariables s = solarnetConnectionVariables.get(preferred_server);
					// All six references are swapped together so every request below uses the same
					// server. The two carrier fields are static and change for the whole class.
					solarnetCarrierProtocol = s.carrierProtocol;
					carrierControlProtocol = s.carrierControlProtocol;
					statelessUnitMultiplexer = s.statelessUnitMultiplexer;
					mainSolarnetConnection = s.mainSolarnetConnection;
					solarnetControlProtocol = s.solarnetControlProtocol;
					solarnetLibrarianProtocol = s.solarnetLibrarianProtocol;
					currentServer = preferred_server;
				}
			}

			// The organization is set on the connection before any of the list requests below are
			// sent.
			MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
			msg.organization = id;

			solarnetControlProtocol.sendMessage(msg);

			MsgGetOrganizationList getOrgList = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(getOrgList);

			MsgGetUnitList getList = new MsgGetUnitList();
			solarnetControlProtocol.sendMessage(getList);

			MsgGetNotifications getNotifications = new MsgGetNotifications();
			solarnetControlProtocol.sendMessage(getNotifications);

			// accountsPage exists only once an account allowed to create accounts has been seen.
			// Showing an empty list removes the old organization's users until the new list
			// arrives.
			if (accountsPage != null) {
				MsgUserList emptyUsers = new MsgUserList();
				emptyUsers.users = new MsgUserAccount[0];
				accountsPage.userList(emptyUsers);
			}

			MsgGetUserList getAccounts = new MsgGetUserList();
			getAccounts.organization = id;
			solarnetControlProtocol.sendMessage(getAccounts);

			Log.info("CC3000", "switchOrganization: making library request");
			solarnetLibrarianProtocol.requestItemList();

			makeInitialRequests();

			if (SMARTZONE) {
				requestSmartzoneData();
			}

			// Accounts that can create organizations show the organization being viewed in the frame title.
			if (solarnetAccount.canCreateOrganizations) {
				SwingUtilities.invokeLater(() -> {
					frame.setTitle("Command Center [" + organizationName + "]");
				});
			}

			// The current organization is recorded only after every request was sent. If a send
			// throws, these static fields keep the previous organization.
			currentSolarNetOrganizationID = id;
			currentSolarNetMasterOrganizationID = controlCenter.organizationsPage.getMasterOrganizationId(organizationName);
			currentSolarNetOrganizationName = organizationName;

		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

	/**
	 * Opens and authenticates a connection to one server and registers its protocols in
	 * solarnetConnectionVariables. Exceptions and Errors are logged, not thrown, so the caller
	 * learns of success only by checking the map.
	 */
	private void addConnectionToSolarnetServer(String preferred_server) {
		Log.info("CC3000", "switchOrganization: initializing connection to %s (%b, %b)", preferred_server, solarnetConnectionVariables.containsKey(preferred_server), solarnetConnectionVariables.containsKey(preferred_server) ? solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() : false);

		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		try {
			dialog.showStatus();
			dialog.setLabel("Contecting To Direct Server");
			dialog.setProgress(0);
			DirectConnectionManager cm = new DirectConnectionManager(preferred_server, 5, null, false);
			cm.connect(null);
			ConnectionManagerConnection c = cm.getConnection(2006);
			dialog.setProgress(1);

			ServerConnectionVariables s = new ServerConnectionVariables();

			CarrierProtocol sncp = new CarrierProtocol(this);
			s.carrierProtocol = sncp;

			s.carrierControlProtocol = new CarrierControlProtocol(sncp, false);
			s.carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

			// Login runs on the raw connection streams before the carrier protocol is connected or
			// started. When it fails, nothing is stored for this server.
			MsgLoginResponse loginResponse = sncp.authenticate(serverCredential.organization, serverCredential.username, serverCredential.password, "1.1.38", SMARTZONE, c.getInputStream(), c.getOutputStream());

			if (loginResponse.success) {

				sncp.connect(c, true);
				sncp.start();
				sncp.setControlChannel(s.carrierControlProtocol);
				s.carrierControlProtocol.start();

				// Set up the stateless unit multiplexer.
				s.statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

				// Setup the secure protocol and control protocol for the main solarnet connection.
				s.mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
				s.solarnetControlProtocol = new SolarNetControlProtocol(s.mainSolarnetConnection, 4);
				s.solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
				s.mainSolarnetConnection.setSolarNetControlProtocol(s.solarnetControlProtocol);

				s.solarnetLibrarianProtocol = new EmbededLibrarianProtocol(s.mainSolarnetConnection, 5);
				s.mainSolarnetConnection.setSolarNetLibrarianProtocol(s.solarnetLibrarianProtocol);

				// A failed registration is only logged, and setup continues with the connection
				// still stored.
				if (s.carrierControlProtocol.registerChannel(s.statelessUnitMultiplexer)) {
					Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
				} else {
					Log.error("CC3000", "Unable to register ");
				}

				Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");
				// The secure protocol version comes from the login response and is set before the
				// main connection is registered.
				s.statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
				s.statelessUnitMultiplexer.registerUnit(s.mainSolarnetConnection);
				s.mainSolarnetConnection.connect();

				// The server is stored only after its secure connection is up. Each adapter in
				// orgLibrarianAdapters is then handed the new librarian protocol while that list's
				// lock is held.
				solarnetConnectionVariables.put(preferred_server, s);

				synchronized (orgLibrarianAdapters) {
					for (Consumer<LibrarianProtocol> l : orgLibrarianAdapters) {
						l.accept(s.solarnetLibrarianProtocol);
					}
				}

			} else {
				Log.info("CC3000", "solarnetCarrierProtocols: Login failed! (%s)", loginResponse.explanation);
			}
		} catch (Exception | Error ex) {
			Log.error("CC3000", ex);
		} finally {
			// Runs after success, a failed login and exceptions alike.
			dialog.setProgress(3);
		}
	}

	public void updateUnit(UnitData ud) {
		try {
			Log.info("CC3000", "Updating unit to %s, %s", ud.solarcommID, ud.factorySerialNumber);
			MsgCreateUnit msg = new MsgCreateUnit(currentSolarNetOrganizationID != serverCredential.organization ? currentSolarNetOrganizationID : null, ud);
			Log.info("CC3000", "    with message %s", msg);
			solarnetControlProtocol.sendMessage(msg);
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

	public void setNotifications(MsgSetNotifications msg) {
		try {
			solarnetControlProtocol.sendMessage(msg);
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

	/**
	 * Brings pages, tabs, menus and the frame title in line with the permissions of
	 * solarnetAccount, then requests the account's data. Any exception is logged and skips the
	 * remaining changes.
	 */
	private void adaptToNewAccount() {
		try {
			Log.info("CC3000", "adaptToNewAccount: %s / %s", serverCredential.organization, serverCredential.username);

			if (mapPage == null) {
				System.out.println("Map Page is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
			mapPage.adaptToAccount(solarnetAccount);

			powerManagementPage.adaptToAccount(solarnetAccount);
			powerArrowBoardPage.adaptToAccount(solarnetAccount);
			sltManagementPage.adaptToAccount(solarnetAccount);
			rstManagementPage.adaptToAccount(solarnetAccount);
			solarCommTrafficSensorPage.adaptToAccount(solarnetAccount);
			foreignSensorsManagementPage.adaptToAccount(solarnetAccount);

			// The accounts page is created once and kept. Tabs are looked up by their translated
			// title so a repeated call adds no second tab. Losing the permission removes the tab
			// but keeps the page.
			if (solarnetAccount.canCreateAccounts) {
				if (accountsPage == null) {
					accountsPage = new AccountManagementPage(this);
				}
				if (topLevelTabs.indexOfTab(TR.get("Accounts")) == -1) {
					topLevelTabs.add(TR.get("Accounts"), accountsPage);
				}
				ioThreadPool.submit(this::requestSolarnetAccounts);
			} else if (accountsPage != null && topLevelTabs.indexOfTab(TR.get("Accounts")) != -1) {
				topLevelTabs.remove(accountsPage);
			}

			if (solarnetAccount.canCreateOrganizations) {
				if (organizationsPage == null) {
					organizationsPage = new OrganizationManagementPage(this);
				}
				if (topLevelTabs.indexOfTab(TR.get("Organizations")) == -1) {
					topLevelTabs.add(TR.get("Organizations"), organizationsPage);
				}

			} else if (topLevelTabs.indexOfTab(TR.get("Organizations")) != -1) {
				topLevelTabs.remove(organizationsPage);
			}

			Log.info("CC3000", "adaptToNewAccount:");
			// Network requests run on ioThreadPool, while the menu and tab changes stay on the
			// calling thread.
			ioThreadPool.submit(() -> {

				try {

					if (SMARTZONE)
						clearSmartzoneData();

					// Submitted as its own task so it does not wait on the sends below.
					ioThreadPool.submit(this::requestSolarnetOrganizations);
					Log.info("CC3000", "adaptToNewAccount: requesting unit list");

					MsgGetUnitList getList = new MsgGetUnitList();
					solarnetControlProtocol.sendMessage(getList);

					solarnetControlProtocol.sendMessage(new MsgGetNotifications());

					Log.info("CC3000", "adaptToNewAccount: fetching library information.");

					MsgLibraryDescription getLibraryDescription = new MsgLibraryDescription();
					getLibraryDescription.query = true;
					solarnetControlProtocol.sendMessage(getLibraryDescription);

					solarnetLibrarianProtocol.requestItemList();
					solarnetLibrarianProtocol.requestLibraryItemList("Reference");
				} catch (Exception ex) {
					Log.error("CC3000", ex);
					alert("Error communicating with server: " + ex);
				}
			});

			organizationSettingsMenuItem.setVisible(solarnetAccount.canCreateAccounts);
			solarnetLogsMenuItem.setVisible(solarnetAccount.canConfigureUnit);
			solarnetLibraryBoardMenuItem.setVisible(solarnetAccount.canCreateAccounts);
			solarnetStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			solarnetClearStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			solarnetTermsOfServiceMenuItem.setVisible(solarnetAccount.isSuperUser);
			commandCenterReleaseNotesMenuItem.setVisible(solarnetAccount.isSuperUser);

			developmentReleasesMenuItem.setVisible(solarnetAccount.canCreateOrganizations);

			// Shown only when the credential's organization name starts with "Acme".
			tmpSmartzoneMenuItem.setVisible(serverCredential.organization.startsWith("Acme") || serverCredential.organization.startsWith("Acme Industries"));
			Log.info("CC3000", "Setting smartzone menu item to %b because organization is %s", tmpSmartzoneMenuItem.isVisible(), serverCredential.organization);

			// These two loops use opposite conditions, so exactly one of the two component groups
			// is visible.
			for (Component c : powerComponents) {
				c.setVisible(solarnetAccount.canCreateOrganizations || App.hasThePower);
			}

			for (Component c : powerAlternativeComponents) {
				c.setVisible(!solarnetAccount.canCreateOrganizations && !App.hasThePower);
			}

			powerArrowBoardPage.patternChangesEnabled(solarnetAccount.canChangeArrowboardPatterns);

			if (SMARTZONE) {
				ioThreadPool.submit(this::requestSmartzoneData);
			}

			// switchOrganization later replaces this title with the organization name alone for
			// accounts that can create organizations.
			frame.setTitle("Command Center [" + serverCredential.organization + ":" + serverCredential.username + "]");
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

	public MapPage mapPage;

	public PowerUnitMessageBoardPage powerManagementPage;

	public PowerUnitRadarSpeedTrailerPage rstManagementPage;

	public PowerUnitSpeedLimitTrailerPage sltManagementPage;

	public PowerUnitForeignSensorsPage foreignSensorsManagementPage;

	public PowerUnitArrowBoardPage powerArrowBoardPage;

	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;

	public AccountManagementPage accountsPage;

	public OrganizationManagementPage organizationsPage;

	public JMenuItem solarnetTermsOfServiceMenuItem;

	public JMenuItem commandCenterReleaseNotesMenuItem;

	public JMenuItem developmentReleasesMenuItem;

	public JMenuItem tmpSmartzoneMenuItem;

	/**
	 * The static accessors below all read through this instance.
	 */
	private static CommandCenter controlCenter;

	public JMenuItem menuItemFindUnitInOrganization;

	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;

	public volatile ServerCredential serverCredential;

	public MsgUserAccount solarnetAccount;

	/**
	 * Keyed by the full names from SOLARNET_SERVERS, and holds only servers whose login and setup
	 * succeeded.
	 */
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<String, ServerConnectionVariables>();

	private String currentServer;

	public static String currentSolarNetOrganizationID;

	public static String currentSolarNetMasterOrganizationID;

	public static String currentSolarNetOrganizationName;

	// Callbacks that are handed the librarian protocol of each new server connection.
	private static final ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters;

	public static CmsUnitsData getUnitsData() {
		return controlCenter.unitsData;
	}

	/**
	 * Returns false for a null or empty id. Returns true when the account has no restriction list
	 * or an empty one, and otherwise only for an exact match. With a list of {"a", "b"}, "b" gives
	 * true and "c" gives false.
	 */
	private boolean checkSubOrganizationRestrictionList(String orgId) {

		// If we have no orgId to check, or it is empty (some error, not much we can do),
		// return false, this organization cannot be checked.
		if (orgId == null || "".equals(orgId)) {
			return false;
		}

		// If we have no restriction list, or it is empty, it is unrestricted, so return true.
		if (solarnetAccount.subOrganizationRestrictionList == null
				|| solarnetAccount.subOrganizationRestrictionList.length == 0) {
			return true;
		}

		boolean returnValue = false;

		// Let's iterate through our restricted organizations, checking for an exact match with
		// the id we have.

		for (String restrictionId : solarnetAccount.subOrganizationRestrictionList) {

			if (orgId.equals(restrictionId)) {
				// We matched the orgId against a restriction Id.  This organization
				// can be worked with, we will set the return value to reflect this.
				returnValue = true;
			}
		}

		// We return our return value, true if we matched against
		// one of the restrictionIds.
		return returnValue;
	}

	/**
	 * Enables the item when at least one listed organization passes the restriction check. A null
	 * msg or a missing menu item changes nothing.
	 */
	public void setMenuItemFindUnitInOrganization(MsgOrganizationList msg) {

		// If we have no info from sN, just return.
		if (msg == null) {
			return;
		}

		if (menuItemFindUnitInOrganization != null) {
			ArrayList<String> userAvailableOrgs = new ArrayList<String>();

			// Let's get a list of org ids we can access.
			for (MsgOrganizationList.Organization msgOrg : msg.organizations) {

				// Skip this one as it is obviously null.
				if (msgOrg != null) {
					boolean passedRestrictionCheck = checkSubOrganizationRestrictionList(msgOrg.id);

					if (passedRestrictionCheck) {
						userAvailableOrgs.add(msgOrg.id);
					}
				}
			}

			if (userAvailableOrgs.size() <= 0) {
				menuItemFindUnitInOrganization.setEnabled(false);
			} else {
				menuItemFindUnitInOrganization.setEnabled(true);
			}

			menuItemFindUnitInOrganization.revalidate();
			menuItemFindUnitInOrganization.repaint();
		}
	}

	/**
	 * Replaces the whole map. A null msg keeps the old contents, null organizations leave the map
	 * empty, and with duplicate ids the later entry wins.
	 */
	public void setSubOrganizations(MsgOrganizationList msg) {

		// If we have no info from sN, just return.
		if (msg == null) {
			return;
		}

		subOrganizations.clear();

		if (msg.organizations != null) {

			for (MsgOrganizationList.Organization subOrg : msg.organizations) {

				// Skip this one if it's obviously null.
				if (subOrg != null) {
					subOrganizations.put(subOrg.id, subOrg);
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see later changes and their own changes affect
	 * this instance.
	 */
	public static HashMap<String, MsgOrganizationList.Organization> getSubOrganizations() {
		return controlCenter.subOrganizations;
	}

	/**
	 * Returns the live assets map, not a copy.
	 */
	public static Map<String, PowerUnit> getAssets() {
		return controlCenter.assets;
	}

	public static SmartZoneMapPage getSmartZoneMapPage() {
		return controlCenter.smartZoneMapPage;
	}

	public static PowerUnit getAsset(String id) {
		return controlCenter.assets.get(id);
	}

	/**
	 * Builds a new array on each call. Element order follows HashMap iteration and is not stable.
	 */
	public static UnitData[] getAssetsAsUnitData() {
		ArrayList<UnitData> list = new ArrayList<UnitData>();
		for (PowerUnit asset : controlCenter.assets.values()) {
			list.add(asset.unitData);
		}
		return list.toArray(UnitData.NULL_ARRAY);
	}

	public static AccountManagementPage getAccountPage() {
		return controlCenter.accountsPage;
	}

	public static void createNewUnit(UnitData unit) {
		createNewUnit(unit, null);
	}

}
