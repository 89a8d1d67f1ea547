package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.WaitLock;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	/**
	 * Groups the protocol objects of one server connection. There is one instance per key in
	 * solarnetConnectionVariables.
	 */
	private static final class ServerConnectionVariables
	{
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	}
	
	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}
	
	/**
	 * Preferences for showing pre-release CC updates.
	 */
	private static final String PREF_USE_CC_INHOUSE_RELEASES = "Command Center Use Development Upgrades";
	private static final String PREF_USE_CC_PRE_RELEASES = "Command Center Use Pre-Release Upgrades";

	/**
	 * main replaces this whole array when a "--server=" argument is given.
	 */
	public static String[] SOLARNET_SERVERS = {"node1.example", "node2.example", "node3.example", "node4.example"};
	
	// Fingerprints of the server's certificate
	public static String[] SOLARNET_FINGERPRINTS = {
			"A980306754CF1A5ED68D0355780365AE0603F6E2",
			"1164C27A88C6B6F91B4445BF5A8FF4628881360D"
	};
	
	public static final String VERSION = "1.1.38";

	private static final File CC_APP_ICON_FILE = new File("solartech.png");
	private static final File SZ_APP_ICON_FILE = new File("smartzone.png");

	public static String APP_NAME;
	
	public static String CMS_NAME;

	private static final String LOG_ID = "CC3000"; // The Log ID for use with the Log Class

	/**
	 * This is read once in main to choose the preference node. Setting it after that point has no
	 * effect on preferences.
	 */
	public static boolean SMARTZONE = false;
	/**
	 * This starts from isOSX(), and the "--osx" argument can force it true.
	 */
	public static boolean OSX = isOSX();
	//---------------  Menu, dialog, & container references for convenience, in no particular order.

	final Vector<InputComponents> messageComponents;
	final String controlCenterGraphicsDirectory; 

	boolean specialEffects;

	/**
	 * Timeout for data interface requests like asset loading.
	 */
	public static int connectionTimeout = 120;
	// ------------------------------ Display Asset Variables -----------------------------
	// Assets (signs and log in/num_cc info) for display
	private final CmsUnitsData unitsData;


	List<UnitData> openCmsUnits;
	
	static JFrame frame;
	public JFrame mainFrame;
	JTabbedPane mainTabs;
	JScrollPane mainScrollPane;
	JTabbedPane topLevelTabs = null;
	
	public SignPanelManagementPage managementPane;
	public JobsitesPage legacyJobsitesPage = null;
	public JobsiteManagementPage jobsiteManagementPage;
	public ScenarioPage scenarioPage = null;
	public MapPage mapPage;
	public SmartZoneMapPage smartZoneMapPage;

	
	public PowerUnitMessageBoardPage powerManagementPage;
	public PowerUnitRadarSpeedTrailerPage rstManagementPage;
	public PowerUnitSpeedLimitTrailerPage sltManagementPage;
	public PowerUnitSolarTrakPage solartrakManagementPage;
	public PowerUnitForeignSensorsPage foreignSensorsManagementPage;
	public PowerUnitArrowBoardPage powerArrowBoardPage;
	public PowerUnitCameraPage powerCameraPage;
	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
	public AccountManagementPage accountsPage;
	public OrganizationManagementPage organizationsPage;
	
	MessageManagementPage libraryManager;
	
	JFileChooser uploadFileChooser;
	
	// ------------------------------ Menu Objects -----------------------------
	
	// Main Menu Objects
	private JMenu cmsUnitMenu; // The pulldown menu heading on the Main Menu.
	private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<JMenuItem>(); // Items to display in the dropdown
	// Menu items for pulldown
	public JMenuItem                  intensityCurveMenuItem;
	
	@SuppressWarnings("unused")
	public JMenuItem
	                                  menuItemNtcip,
	                                  menuItemRadar,
	                                  menuItemModuleTest, 
	                                  menuItemNtcipOn,
	                                  menuItemNtcipOff, 
	                                  menuItemNtcipDisabled,
	                                  menuItemRadarKph,
	                                  menuItemRadarMph,
	                                  menuItemModuleType,
	                                  menuItemPowerConservation,
	                                  menuItemDisplayHistory,
	                                  menuItemV3,
	                                  menuItemV4,
	                                  menuItemV5,
	                                  menuItemV3HD,
	                                  menuItemV4HD,
	                                  menuItemV6_19,
	                                  menuItemV6_38,
	                                  menuItemFontSet,
	                                  menuSignPanelManagement,
	                                  menuItemFontUS,
	                                  menuItemFontUSPowerMiser,
	                                  menuItemFont3Line,
	                                  menuItemFontAgile,
	                                  menuItemFontInternational,
	                                  menuItemFontMTO,
	                                  menuItemFontCanadian,
	                                  menuItemFontMTQ,
	                                  menuItemFontQuebec,
	                                  menuItemInterfaceLanguage,
	                                  menuItemDialASign,
	                                  menuItemPhotocell,
	                                  menuItemBatteryOffset,
	                                  menuItemPhotocellOverride,
	                                  menuItemFlashingBeacons,
	                                  menuItemFlashingBeaconsOn,
	                                  menuItemFlashingBeaconsAuto,
	                                  menuItemFlashingBeaconsOff,
	                                  menuItemIncrementalPixelFailureDetection,
	                                  menuItemIPFDAlways,
	                                  menuItemIPFDOptimal,
	                                  menuItemIPFDOff,
	                                  menuItemLanguageEnglish,
	                                  menuItemLanguageSpanish,
	                                  menuItemLanguageFrench,
	                                  menuItemLanguageGerman,
	                                  menuItemLanguageDutch,
	                                  menuItemLanguagePortuguese,
	                                  menuItemAdaptiveBlanking,
	                                  menuItemAdaptiveBlankingOn,
	                                  menuItemAdaptiveBlankingForce,
	                                  menuItemAdaptiveBlankingOff,
	                                  menuItemScrollingEnabled,
	                                  menuItemScrollingEnabledOn,
	                                  menuItemScrollingEnabledOff,
	                                  organizationSettingsMenuItem,
	                                  commandCenterReleaseNotesMenuItem;
	@SuppressWarnings("unused")
	public JMenuItem
	                                  menuItemPfdFilterOn,
	                                  menuItemPfdFilterTest,
	                                  menuItemPfdFilterRaw,
	                                  menuItemChooseBackgroundImage;
	@SuppressWarnings("unused")
	public JMenuItem
	                                  solarnetTermsOfServiceMenuItem,
	                                  developmentReleasesMenuItem,
    								  tmpSmartzoneMenuItem,
	                                  menuItemFailsafeBehavior,
	                                  menuItemFailsafeOff, 
	                                  menuItemFailsafeIndicateFailure,
	                                  menuItemSmartzoneSensorRadarType,
	                                  menuItemSmartzoneSensorRadarTypeDR600,
	                                  menuItemSmartzoneSensorRadarTypeSpeedLanePro;
	@SuppressWarnings("unused")
	public JMenu                      menuItemSubOrganizations;
	public JCheckBoxMenuItem
	                                  singleSubOrgLogin;
	
	public transient boolean
	                                  loggedInToSingleJobsiteFlag = false,
	                         	      initiallyLoggedInWithMasterOrganization = false;
	
	public JMenuItem
	                                  menuItemFindUnitInOrganization;
	protected FindUnitInOrganizationDialog findUnitInOrganizationDialog;
	public JMenuItem
	                                  menuItemConvertOldJobsites;
	
	public JCheckBoxMenuItem
	                                  menuItemUseBackgroundImages;
	// A tag that can be used to limit which logs get sent to the server when the user makes a log request.
	private String lastLogTagUserRequested = "";
	
	JButton manageUnitsButton;
	JButton exitButton;
	JPanel unitsPanel;
	OrganizationSettingsDialog organizationSettingsDialog = null;
	
	// Log related variables
	Map<String, Integer> currentNonDefaultLogLevels = null; // Holder for the most recently returned list of non-default log levels.
	
	// --- CommandCenterUploadDialog settings
	private String commPort,commSpeed;
	
	private static final ArrayList< Consumer< MsgItsDataSources > > itsDataSourceHandlers = new ArrayList< Consumer< MsgItsDataSources > >();

	public final LocalDisplayFontManager localFontManager;
	
	//--------------- Misc state.

	public static ArrayList<PowerUnit> 
	                                    newlyViewedUnits = new ArrayList<>(),
	                                    selectedUnits = new ArrayList<>(); // The units that will be included in group actions

	// My self reference used to permit the Dialog Managers to no be members of the ControlCenter.
	private static CommandCenter controlCenter;
	
	/**
	 * These are set only from command-line flags in main, before the window is created.
	 */
	private static boolean noAutomaticLogin = false;
	private static boolean manualPassword = false;
	private static boolean use_login_flag_values = false;
	
	private SolarNetLogDialog solarnetLogDialog;
	
	private static final String                              applicationCodeLocation;
	
	public static LocalDisplayFontManager displayFontManager;
	
	private int localBoardWidth = 48;
	private int localBoardHeight = 27;
	private String localModuleType = "V3/V4/V5";
	private String localSizeString = "3x8";
	
	final LibrarianProtocol localLibraries;
	
	private final DirectConnectionManager                              connectionManager;
	
	
	public static final String COMM_PORT_CFG_FILE = "comm_port.cfg";
	public static final String COMM_SPEED_CFG_FILE = "comm_speed.cfg";
	public static final String LOCAL_BOARD_CFG_FILE = "local_board.cfg";

	public static Preferences preferences;	

	private static final int UPGRADE_TIMEOUT = 6000;

	/**
	 * This returns the per-user node for this class's package. SmartZone builds use
	 * SmartZone.getPreferences() instead.
	 */
	protected static Preferences getPreferences()
	{
		return Preferences.userNodeForPackage(CommandCenter.class);
	}
	
	
	public WaitLock unitsLoadedLock = new WaitLock();

	private WaitLock initialRequestLock = new WaitLock();

	public volatile ServerCredential serverCredential;

	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

	public JMenu solarnetMenu;

	protected String lastForensicLogLimitUserRequested = "0";
	public volatile static CarrierProtocol solarnetCarrierProtocol;
	public volatile static CarrierControlProtocol carrierControlProtocol;
	
	/**
	 * "--temporary-login" and "--login=" both clear this.
	 */
	private static boolean rememberLoginCredentials;
	
	HashMap<String, PowerUnit> assets = new HashMap<>();

	public OrganizationPerformanceReportDialog reportDialog;
	public UnitDisplayHistoryDialog displayDialog;
	
	public UnitTransientRecordFixDialog recordFixDialog;

	HashMap<String, MsgOrganizationList.Organization> subOrganizations = new HashMap<String, MsgOrganizationList.Organization>();
	
	public static boolean requireSelectionToAct;
	
	private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<>();
	
	private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
	/**
	 * A concurrent map, so handlers can be added and removed without an external lock.
	 */
	private final Map<String, AugmentedRunnable<MsgResponse>> responseHandlersById = new ConcurrentHashMap<>();

	@SuppressWarnings("unused")
	private JMenuItem logoutMenuItem;

	private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();
	
	@SuppressWarnings("unused")
	private JMenuItem solarnetLogsMenuItem;
	@SuppressWarnings("unused")
	private JMenuItem solarnetLibraryBoardMenuItem;
	public static ExecutorService connectorThreadPool;
	public static ExecutorService ioThreadPool;

	private static String loginOrganizationOverride;
	private static String loginUsernameOverride;
	private static String loginPasswordOverride;

	private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;

	public MsgOrganizationSettings organizationSettings;
	@SuppressWarnings("unused")
	private JMenuItem solarnetStatusMessageMenuItem;
	@SuppressWarnings("unused")
	private JMenuItem solarnetClearStatusMessageMenuItem;
	
	protected static long checkingForUpdateStartTime;
	private static final Object checkingForUpdateLock;
	private final ArrayList<Component> powerComponents = new ArrayList<>();
	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>();
	
	protected FindUnitDialog findUnitDialog;
	
	/**
	 * This starts as an empty array rather than null, so it can be iterated before any
	 * notifications arrive.
	 */
	public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[0];
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>();

	private SmartZoneSensorsPage sensorsPage;
	
	private final RateLimitPool connectionPool = new RateLimitPool(16, 60 * 1000L, 16, 0L);
	
	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;

	private JMenuItem menuItemDigiModems;
	
	public static SmartZoneDemoManager demoCreator;
	
	public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord;

	static final File f;

	private PauseOnInactivity pauseOnInactivity;

	private static final URL[][] TRAFIX_UPDATE_URLS;
	private static final URL[][] AGILITY_UPDATE_URLS;
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_PRERELEASE_UPDATE_URLS;
	private static final URL[] SMARTZONE_UPDATE_URLS;
	private static final URL[] SMARTZONE_INHOUSE_UPDATE_URLS;
	

	/**
	 * Startup order: version check, optional stack-dump hook, preference node, argument logging,
	 * flag parsing, rendering properties and look and feel, trust store, translations, EDT
	 * handler, and finally queuing the window.
	 */
	public static void main(String[] args)
	{
		Log.info(LOG_ID, "Command Center Starting.");
		try
		{
			String java_version = System.getProperties().getProperty("java.version");
			// Version strings either use the dotted form or carry a '-' suffix after the major version.
			if ( java_version.indexOf('-') == -1 )
			{
				String[] parts = java_version.split("\\.");
				System.out.println(java_version + " => " + Arrays.toString(parts));
				// This catches "1.x" style versions. "1.7.0_80" splits into [1, 7, 0_80] and
				// alerts, "1.8.0_202" passes, and "17.0.2" passes on its first part alone. A
				// version with no dot, such as "11", never reaches parts[1], because the &&
				// short-circuits.
				if ( Integer.parseInt(parts[0]) <= 1 && Integer.parseInt(parts[1]) < 8 )
				{
					CommandCenter.alert("Your Java version appears to be lower than Java 8, which is required to run Command Center.");
				}
			}
			else
			{
				String[] parts = java_version.split("-");
				// Only the part before the first '-' is parsed, so "9-ea" is read as 9.
				if ( Integer.parseInt(parts[0]) < 8 )
				{
					CommandCenter.alert("Your Java version appears to be lower than Java 8, which is required to run Command Center.");
				}
			}
		}
		catch ( Exception | Error ex )
		{
			Log.warn(LOG_ID, "Unable to parse " + System.getProperties().getProperty("java.version"));
			ex.printStackTrace();
		}
		
		// The presence of debug.txt alone enables this; its contents are not read.
		if ( new File("debug.txt").exists() )
		{
			Log.info(LOG_ID, "debug.txt exists, adding shutdown hook");
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				@Override
				public void run()
				{
					System.out.println("Writing stack traces.");
					// The dump goes to a fixed path and overwrites the previous one on each exit.
					try ( OutputStream out = new FileOutputStream("/tmp/command_center_stacks.txt") )
					{
						FileUtils.writeAllStackTraces(out);
					}
					catch ( IOException ex )
					{
						Log.error(LOG_ID, ex);
					}
				}
			});
		}
		
		// SMARTZONE must already hold its final value here. It selects which preference node is
		// read by every later lookup, starting with requireSelectionToAct below.
		preferences = SMARTZONE ? SmartZone.getPreferences() : getPreferences();
		
		// Handy debugging thing.
		try
		{
			Log.info(LOG_ID, "Command Center " + VERSION);
			// Keep login credentials out of the log.
			String[] loggedArgs = args.clone();
			for ( int i = 0; i < loggedArgs.length; i++ )
			{
				if ( loggedArgs[i] != null && loggedArgs[i].startsWith("--login=") ) loggedArgs[i] = "--login=***";
			}
			Log.info(LOG_ID, "Starting. Arguments: " + Arrays.toString(loggedArgs));
			Log.info(LOG_ID, "JVM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
			Log.info(LOG_ID, "Screen Size: " + getMaximumWindowBounds());
		}
		catch( Exception | Error ex )
		{
			Log.error(LOG_ID, ex);
		}
		
		// command_line.txt is only logged. None of its values are applied as arguments.
		File command_line_file = new File("command_line.txt");
		if ( command_line_file.exists() ) try
		{
			Log.info(LOG_ID, "Contents of command_line.txt: %s", FileUtils.slurp(command_line_file));
		}
		catch ( Exception ex )
		{
			Log.error(LOG_ID, ex);
		}
		else Log.info(LOG_ID, "Started without a command_line.txt");
		
		// Flags are applied in order, so a later flag overrides an earlier one. For example,
		// "--no-auto-login --login=a:b:c" ends with automatic login enabled, while "--login=a:b:c
		// --temporary-login" ends with it disabled.
		for ( String arg : args )
		{
			if ( "--i-have-the-power".equals(arg) ) App.hasThePower = true;
			if ( "--no-auto-login".equals(arg) )
			{
				noAutomaticLogin=true;
			}
			if ( "--temporary-login".equals(arg) )
			{
				noAutomaticLogin = true;
				rememberLoginCredentials = false;
			}
			if ( "--manual-password".equals(arg) )
			{
				manualPassword=true;
			}
			// The text after the 8-character "--login=" prefix is split on ':' into organization,
			// username and password, in that order. This flag forces automatic login back on even
			// if --no-auto-login came earlier, and it turns off remembering credentials.
			if ( arg.startsWith("--login=") )
			{
				String info[] = arg.substring(8).split(":");
				use_login_flag_values=true;
				noAutomaticLogin=false;
				rememberLoginCredentials=false;
				loginOrganizationOverride=info[0];
				loginUsernameOverride=info[1];
				loginPasswordOverride=info[2];
			}
			// The 9-character "--server=" prefix is stripped. The rest, split on commas, replaces
			// the whole server list rather than adding to it.
			if ( arg.startsWith("--server=") )
			{
				SOLARNET_SERVERS = arg.substring(9).split(",");
			}
			// This only forces OS X handling on; no flag turns it off. It has to be parsed before
			// the look-and-feel block below, which reads OSX.
			if ( "--osx".equals(arg) ) OSX = true;
		}
		
		// These properties are set before the look and feel is installed and before the window is
		// queued for creation.
		System.setProperty( "awt.useSystemAAFontSettings" , "on"); // Anti-aliased fonts.
		System.setProperty( "swing.aatext", "true" );
		System.setProperty( "java.awt.Window.locationByPlatform", "true" ); // Make random window placement posible for JFrames, not just JDialogs.

		try
		{
			// If Nimbus is not installed, the loop finds no match and the default look and feel
			// stays in place.
			for ( javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels() )
			{
				if ( "Nimbus".equals(info.getName()) )
				{
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
			// Nimbus remaps the key bindings of the text components, so restore the OS X copy/cut/paste hot keys.
			if ( OSX )
			{
				Log.info(LOG_ID, "Running with MacOS settings");
				addMacOSKeyStrokes((InputMap)UIManager.get("TextField.focusInputMap"));
			    addMacOSKeyStrokes((InputMap)UIManager.get("TextPane.focusInputMap"));
			    addMacOSKeyStrokes((InputMap)UIManager.get("TextArea.focusInputMap"));
			}
		}
		catch ( Exception | Error ex )
		{
			Log.error(LOG_ID, ex);
		}
		
		// This runs on the main thread before the window is queued, so it happens before anything
		// built by createWindowFrame.
		setupTrustStore();
		
		APP_NAME = "Command Center";
		CMS_NAME = "CMS";
		
		SequenceRendererThreadPool.setCapacity(-1);

		String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));

		// Translations are loaded before the language is chosen. Empty content in
		// interface_language.cfg leaves TR on its own default language.
		TR.loadTranslations();
		
		if ( !"".equals(language) ) TR.setLanguage(language);
		// Selection is required by default when the preference has never been stored.
		requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);
		
		// This handler only prints the thread name and stack trace to stdout. It does not stop the
		// application.
		Thread.UncaughtExceptionHandler edtExceptionHandler = new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				System.out.println ("got an EDT uncaught exception " + t.getName() + " " + e);
				e.printStackTrace();
				System.out.flush();
			}
		};

		try
		{
			// invokeAndWait blocks until the handler is installed on the event dispatch thread.
			// This ensures the handler is in place before createWindowFrame is queued. A failure
			// here is only printed, and startup continues.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					Thread.currentThread ().setUncaughtExceptionHandler (edtExceptionHandler);
				}
			});
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		// The window is built on the event dispatch thread, after everything above. main returns
		// straight after queuing it.
		SwingUtilities.invokeLater(CommandCenter::createWindowFrame); 
	}

}
