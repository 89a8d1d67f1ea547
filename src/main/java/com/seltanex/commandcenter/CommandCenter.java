package com.seltanex.commandcenter;
import com.google.gson.Gson;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.CloseableTabLabel;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TextDialog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.NetworkConfiguration;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgLogLevels;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgAuthenticate;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnitInOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteToOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUnitPerformanceHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUnitTransientRadarRecords;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.security.IgnoreExpirationTrustManager;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.Benchmarks;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.RunnableWithParameter;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * The Command Center's main class. Maintains general state among the different pages.
 */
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
	
	/**
	 * Password may be null until the user is prompted.
	 */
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

    /**
     * Used in the About dialog, and must be set before the menu bar is built.
     */
	public static String APP_NAME;
	
    /**
     * Forms the title of the unit menu, so it must be set before createMenuBar runs.
     */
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
    /**
     * Filled while the menu bar is built with the unit-specific items and submenus.
     */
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
	
    /**
     * This list is shared by all instances and guarded by its own monitor.
     */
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
	/** If set to true, asks user to enter password even if auto login is set. */
	private static boolean manualPassword = false;
	private static boolean use_login_flag_values = false;
	
	private SolarNetLogDialog solarnetLogDialog;
	
	/**
	 * Directory where downloaded upgrade jars are stored.
	 */
	private static final String                              applicationCodeLocation;


	static {
		// Falls back to the working directory if the code source location cannot be turned into a
		// File.
		String code_dir = ".";
		try {
			File codeSourceFile = new File( new URI( CommandCenter.class.getProtectionDomain()
				.getCodeSource()
				.getLocation()
				.toString() ) );

			// Run from a classes directory, that directory is used; run from a jar, the jar's
			// containing directory is used.
			if ( codeSourceFile.isDirectory() ) {
				code_dir = codeSourceFile.getPath();
			} else {
				code_dir = codeSourceFile.getParent();
			}
		} catch ( Exception ex ) {
			// On failure applicationCodeLocation stays ".", so class loading continues.
			Log.error( "CC3000", ex );
		}

		applicationCodeLocation = code_dir;
	}
	
	public static LocalDisplayFontManager displayFontManager;
	
	/**
	 * This is the board size used until a library description supplies the account's dimensions.
	 */
	private int localBoardWidth = 48;
	private int localBoardHeight = 27;
	private String localModuleType = "V3/V4/V5";
	private String localSizeString = "3x8";
	
	final LibrarianProtocol localLibraries;
	
	/**
	 * The direct connection manager we use to talk to the server.
	 */
	private final DirectConnectionManager                              connectionManager;
	
	
	public static final String COMM_PORT_CFG_FILE = "comm_port.cfg";
	public static final String COMM_SPEED_CFG_FILE = "comm_speed.cfg";
	public static final String LOCAL_BOARD_CFG_FILE = "local_board.cfg";

	/**
	 * Used to find and access preferences from the Preferences API
	 */
	public static Preferences		preferences					= getPreferences();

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

    /**
     * Replaced from response callbacks. volatile makes the new credential visible to every thread
     * that reads it afterwards.
     */
	public volatile ServerCredential serverCredential;

	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;

	public JMenu solarnetMenu;

    /**
     * Default for the forensic log limit prompt. "0" is also what an empty entry sends.
     */
	protected String lastForensicLogLimitUserRequested = "0";
	public volatile static CarrierProtocol solarnetCarrierProtocol;
	public volatile static CarrierControlProtocol carrierControlProtocol;
	/**
	 * "--temporary-login" and "--login=" both clear this.
	 */
	private static boolean			rememberLoginCredentials	= true;
	
    /** Key: unit id, Value:PowerUnit */
	HashMap<String, PowerUnit> assets = new HashMap<>();

	public OrganizationPerformanceReportDialog reportDialog;
	public UnitDisplayHistoryDialog displayDialog;
	
	public UnitTransientRecordFixDialog recordFixDialog;

	HashMap<String, MsgOrganizationList.Organization> subOrganizations = new HashMap<String, MsgOrganizationList.Organization>();
	
	public static boolean requireSelectionToAct;
	
	private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<>();
	
    /**
     * Fallback handlers for responses that carry no correlation id or an unknown one, served
     * oldest first. ArrayDeque is not thread-safe, so every access must hold its monitor.
     */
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
	/**
	 * The fixed-size thread pool used to connect to SmartZones. The size of the pool is the number of
	 * CPU cores available times 16.
	 */
	public static ExecutorService	connectorThreadPool			= Executors
																	.newFixedThreadPool(
																		16 * Runtime.getRuntime()
																			.availableProcessors(),
																		new ThreadpoolThreadFactory( "ConnectorPool" ) );
	/**
	 * At least one thread, since availableProcessors() is never below 1. For example, 4 cores give
	 * (4 + 1) / 2 = 2 threads, and 1 core gives 1.
	 */
	public static ExecutorService	ioThreadPool				= Executors
																	.newFixedThreadPool(
																		(Runtime.getRuntime()
																			.availableProcessors() + 1)
																			/ 2,
																		new ThreadpoolThreadFactory( "IOPool" ) );

	private static String loginOrganizationOverride;
	private static String loginUsernameOverride;
	private static String loginPasswordOverride;

	private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;

	public MsgOrganizationSettings organizationSettings;
	@SuppressWarnings("unused")
	private JMenuItem solarnetStatusMessageMenuItem;
	@SuppressWarnings("unused")
	private JMenuItem solarnetClearStatusMessageMenuItem;

	protected static long			checkingForUpdateStartTime	= -1;
	private static final Object		checkingForUpdateLock		= new Object();
	private final ArrayList<Component> powerComponents = new ArrayList<>();
	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>();
	
	protected FindUnitDialog findUnitDialog;
	
	/**
	 * This starts as an empty array rather than null, so it can be iterated before any
	 * notifications arrive.
	 */
	public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[0];
	/**
	 * Keyed by the full names from SOLARNET_SERVERS, and holds only servers whose login and setup
	 * succeeded.
	 */
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>();

	/**
	 * Traffic Data Sources and Traffic Analyst page
	 */
	private SmartZoneSensorsPage sensorsPage;
	
	/**
	 * Limits how many passes over the server pool connectToSolarNet may make.
	 */
	private final RateLimitPool connectionPool = new RateLimitPool(16, 60 * 1000L, 16, 0L);
	
	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;

	private JMenuItem menuItemDigiModems;
	
	public static SmartZoneDemoManager demoCreator;
	
    /**
     * Volatile, so readers on other threads see the latest record without locking.
     */
	public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord;
	
	static final File f = new File("/home/user/conditional_test_file.txt");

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


	static {
		// Each table defaults to empty and is replaced only once its whole initializer succeeds.
		// If one URL is malformed, that table and every later one in this block stay empty, while
		// earlier ones keep their values.
		URL[][] trafixUpdateUrls = new URL[0][];
		URL[][] agilityUpdateUrls = new URL[0][];
		URL[][] trafixInhouseUpdateUrls = new URL[0][];
		URL[][] agilityInhouseUpdateUrls = new URL[0][];

		try {
			trafixUpdateUrls = new URL[][] {
				{
					new URL( "https://update.vendor.example/auto_update/trafix-map-1.2.txt" ),
					new URL( "https://www.vendor.example/auto_update/trafix-map-1.2.txt" ) },
				{
					new URL( "https://update.vendor.example/auto_update/trafix-map-2.2.txt" ),
					new URL( "https://www.vendor.example/auto_update/trafix-map-2.2.txt" ) },
				{
					new URL( "https://update.vendor.example/auto_update/trafix-map-3.2.txt" ) } };
			agilityUpdateUrls = new URL[][] {
				{
					new URL( "https://update.vendor.example/auto_update/agility-map-1.2.txt" ),
					new URL( "https://www.vendor.example/auto_update/agility-map-1.2.txt" ) },
				{
					new URL( "https://update.vendor.example/auto_update/agility-map-2.2.txt" ),
					new URL( "https://www.vendor.example/auto_update/agility-map-2.2.txt" ) },
				{
					new URL( "https://update.vendor.example/auto_update/agility-map-3.2.txt" ) } };
			// Row 0 is an empty array, so that row yields no URLs to try.
			trafixInhouseUpdateUrls = new URL[][] {
				new URL[0],
				{ new URL( "https://update.vendor.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt" ) },
				{ new URL( "https://update.vendor.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt" ) } };
			agilityInhouseUpdateUrls = new URL[][] {
				new URL[0],
				{ new URL( "https://update.vendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt" ) },
				{ new URL( "https://update.vendor.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt" ) } };
		} catch ( Exception ex ) {
			Log.error( "CC3000", ex );
		}
		TRAFIX_UPDATE_URLS = trafixUpdateUrls;
		AGILITY_UPDATE_URLS = agilityUpdateUrls;
		TRAFIX_INHOUSE_UPDATE_URLS = trafixInhouseUpdateUrls;
		AGILITY_INHOUSE_UPDATE_URLS = agilityInhouseUpdateUrls;

		// Same rule as the tables above: a malformed URL leaves its list and all lists after it in
		// this try empty.
		URL[] cc3000UpdateUrls = new URL[0];
		URL[] agility3000UpdateUrls = new URL[0];
		URL[] commandCenterUpdateUrls = new URL[0];
		URL[] commandCenterInhouseUpdateUrls = new URL[0];
		URL[] smartzoneUpdateUrls = new URL[0];
		URL[] smartzoneInhouseUpdateUrls = new URL[0];
		URL[] commandCenterPrereleaseUpdateUrls = new URL[0];

		try {
			cc3000UpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/auto_update/cc3000.txt" ),
				new URL( "https://www.vendor.example/auto_update/cc3000.txt" ) };
			agility3000UpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/auto_update/agility3000.txt" ),
				new URL( "https://www.vendor.example/auto_update/agility3000.txt" ) };
			commandCenterUpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/auto_update/command_center.txt" ),
				new URL( "https://update.mirror.example/auto_update/command_center.txt" ),
				new URL( "https://www.vendor.example/auto_update/command_center.txt" ) };
			commandCenterInhouseUpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/devel_auto_update/command_center.txt" ),
				new URL( "https://update.mirror.example/devel_auto_update/command_center.txt" ),
				new URL( "https://www.vendor.example/devel_auto_update/command_center.txt" ) };
			smartzoneUpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/auto_update/smartzone.txt" ),
				new URL( "https://www.vendor.example/auto_update/smartzone.txt" ) };
			smartzoneInhouseUpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/devel_auto_update/smartzone.txt" ),
				new URL( "https://update.mirror.example/devel_auto_update/smartzone.txt" ),
				new URL( "https://www.vendor.example/devel_auto_update/smartzone.txt" ) };
			commandCenterPrereleaseUpdateUrls = new URL[] {
				new URL( "https://update.vendor.example/devel_auto_update/command_center-pre.txt" ),
				new URL( "https://update.mirror.example/devel_auto_update/command_center-pre.txt" ) };
		} catch ( Exception ex ) {
			Log.error( "CC3000", ex );
		}

		CC_3000_UPDATE_URLS = cc3000UpdateUrls;
		AGILITY_3000_UPDATE_URLS = agility3000UpdateUrls;
		COMMAND_CENTER_UPDATE_URLS = commandCenterUpdateUrls;
		COMMAND_CENTER_INHOUSE_UPDATE_URLS = commandCenterInhouseUpdateUrls;
		COMMAND_CENTER_PRERELEASE_UPDATE_URLS = commandCenterPrereleaseUpdateUrls;
		SMARTZONE_UPDATE_URLS = smartzoneUpdateUrls;
		SMARTZONE_INHOUSE_UPDATE_URLS = smartzoneInhouseUpdateUrls;

		redirectUpdateUrls(CC_3000_UPDATE_URLS, AGILITY_3000_UPDATE_URLS, COMMAND_CENTER_UPDATE_URLS, COMMAND_CENTER_INHOUSE_UPDATE_URLS,
				COMMAND_CENTER_PRERELEASE_UPDATE_URLS, SMARTZONE_UPDATE_URLS, SMARTZONE_INHOUSE_UPDATE_URLS);
		redirectUpdateUrls(TRAFIX_UPDATE_URLS);
		redirectUpdateUrls(AGILITY_UPDATE_URLS);
		redirectUpdateUrls(TRAFIX_INHOUSE_UPDATE_URLS);
		redirectUpdateUrls(AGILITY_INHOUSE_UPDATE_URLS);
	}

	/**
	 * With -Dseltanex.updateUrl=http://host:port set, every update map URL keeps its path but goes to
	 * that server instead (unset: the URLs stay as written above).
	 */
	private static void redirectUpdateUrls(URL[]... lists)
	{
		String base = System.getProperty("seltanex.updateUrl");
		if(base == null) return;
		for(URL[] list : lists) for(int i = 0; i < list.length; i++)
		{
			try { list[i] = new URL(base + list[i].getPath()); } catch(MalformedURLException ex) { Log.error("CC3000", ex); }
		}
	}
	// The secure protocol that we established with the current solarnet server.
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

	public volatile SolarNetControlProtocol solarnetControlProtocol;

	public MsgUserAccount solarnetAccount;

	private String currentServer;

	public static String currentSolarNetOrganizationID;

	public static String currentSolarNetMasterOrganizationID;

	public static String currentSolarNetOrganizationName;
    
    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();

    private JobsiteStructureBuilder jobsiteStructureBuilder = new JobsiteStructureBuilder();

    LegacyJobsiteConverter legacyJobsiteConverter;
    private static boolean tryUpgradeOverTCP;

	private static volatile boolean		initialCheckForUpdateInProgress				= true;

    private JTabbedPane smartzoneTabs;

    
    
    private final String upgrade_map_content[][] = { {}, {}, {} };
    private final long upgrade_map_fetch_date[] = { 0, 0, 0 };
    private static long cc3000_update_info_fetch_date = 0;
	private static String			latestCC3000Version				= "";
	private static String			latestCC3000UpdateURL			= "";
    
    private static UpgradeInfo lastUpgradeInfo;
    
    
    HashMap<String,String> defaultConfigForMessageRendering;
	public SolarNetDebugLogViewer debugLogViewer;
    public StatusMessage statusMessage;


	public static ExecutionThreadPool	executionUnit								= new ExecutionThreadPool();

	// Callbacks that are handed the librarian protocol of each new server connection.
	final private static ArrayList<Consumer<LibrarianProtocol>>	orgLibrarianAdapters	= new ArrayList<>();
	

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
	
	private static boolean isOSX()
	{
		// Lowercasing with Locale.ENGLISH keeps the match independent of the default locale.
		String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		Log.info("CC3000", "OS: "+os);
		return os.contains("mac") || os.contains("darwin");
	}
	
	private static void setupTrustStore()
	{
		Log.info("CC3000", "Setting up the trust store.");
		
		try
		{
			/* Set up the default SSL context... */
			
			// default system trust manager...
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			X509TrustManager defaultTM = null;
			for (TrustManager tm : tmf.getTrustManagers())
			{
			   if (tm instanceof X509TrustManager) 
			   {
			      defaultTM = (X509TrustManager)tm;
			      break;
			   }
			}
			// Custom trust manager built from the bundled public keys...
            InputStream myKeyStream = CommandCenter.class.getClassLoader().getResourceAsStream("solarnet_public_keys.jks");
			// The class path is tried first, then the working directory. A missing file makes
			// FileInputStream throw, which exits the process.
			if (myKeyStream == null)
			{
			    // not found as a class path resource, so look in the working directory
				myKeyStream = new FileInputStream("solarnet_public_keys.jks");
		    }			
            KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // A null password loads the store without an integrity check.
                myTrustStore.load(myKeyStream, null);
            } finally {
                myKeyStream.close();
            }

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(myTrustStore);
            X509TrustManager myTM = null;
            TrustManager[] trustManagers = tmf.getTrustManagers();
            for (int i = 0; i < trustManagers.length; i++)
            {
                if (trustManagers[i] instanceof X509TrustManager)
                {
                    // Each X509 manager built from the bundled store is wrapped with the
                    // fingerprint list. If several are found, the last one is the fallback used
                    // below.
                    myTM = new IgnoreExpirationTrustManager((X509TrustManager) trustManagers[i], SOLARNET_FINGERPRINTS);
                    trustManagers[i] = myTM;
                }
            }
            
            final X509TrustManager finalDefaultTrustManager = defaultTM;
            final X509TrustManager finalMyTrustManager = myTM;
            // first, check the system's default trust manager.  If it trusts the cert, great.  Otherwise, check the custom trust manager.
            X509TrustManager customTrustManager = new X509TrustManager()
            {
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
				    return finalDefaultTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					try
					{
						finalDefaultTrustManager.checkServerTrusted(chain, authType);
					}
					catch (CertificateException e)
					{
						finalMyTrustManager.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					finalDefaultTrustManager.checkClientTrusted(chain, authType);
				}
            };
            
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { customTrustManager }, null);
            
            // Replaces the JVM-wide default SSL context, so this must run before any connection
            // that relies on SSLContext.getDefault().
            SSLContext.setDefault(sslContext);
		}
		catch (Exception| Error ex) 
		{
			Log.error("CC3000", ex);
			// Any failure while building trust, including a missing key store, ends the process
			// with status -1.
			System.exit(-1);
		}
	}
	
	public CommandCenter() throws IOException
	{
		// Requires the static preferences to be set before construction.
		connectionTimeout = preferences.getInt("Connection Timeout", 120);
		
		messageComponents = new Vector<InputComponents>();
		
		openCmsUnits = new Vector<UnitData>();
		
		String controlCenterGraphics = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";

		controlCenterGraphicsDirectory = controlCenterGraphics;
		
		connectionManager = new DirectConnectionManager("localhost", 0, null, false);

		Log.info("CC3000", "Checking for updates to Command Center.");
		
		synchronized(checkingForUpdateLock)
		{
			// A non-negative start time marks an update check in progress. The background thread
			// sets it to -1 when done or skipped.
			checkingForUpdateStartTime = System.currentTimeMillis();
		}
		
		// do this check in the background so that it doesn't
		// block the rest of the start-up process
		new Thread()
		{
			public void run()
			{
				// The presence of this file in the working directory turns off the update check.
				if(!new File("no_auto_upgrade").exists())
				{
					checkForApplicationUpdates(false);
					synchronized(checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
						checkingForUpdateLock.notifyAll();
					}
				}
				else
				{
					Log.info("CC3000", "Skipping upgrade check because file no_auto_upgrade exists.");
					synchronized(checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
					}
				}
			}
		}.start();

		localFontManager = new LocalDisplayFontManager( null, "allFonts.txt" );

		File fontDirFile = new File( "local_fonts" + File.separator + "fontList.txt" );

		if( fontDirFile.exists() )
		{
			// Static and replaced on every construction. It stays null when no font list exists.
			displayFontManager = new LocalDisplayFontManager("local_fonts");
		}
		else
		{
			displayFontManager = null;
		}
		
		Log.info("CC3000", "Reading Local Librarian board size.");

		// Retrieve existing local board dimensions if any
		try
		{
			String lines[] = readLines( "local_board.cfg" );
			// The file holds module type, size string, width and height, one per line. With fewer
			// lines the defaults stay. A bad number leaves module type and size already
			// overwritten while width and height keep earlier values, and adjustLocalDimensions is
			// skipped.
			if( lines.length >= 4 )
			{
				try
				{
					localModuleType = lines[0].trim();
					localSizeString = lines[1].trim();
					localBoardWidth = Integer.parseInt( lines[2].trim() );
					localBoardHeight = Integer.parseInt( lines[3].trim() );
					adjustLocalDimensions();
				}
				catch( NumberFormatException ex ) {}
				catch( ArrayIndexOutOfBoundsException ex ) {}
			}
		}
		catch( IOException ex ) // expected
		{
		}

		// Start the local library
		if( new File( "master.inf" ).exists() &&
			new File( "0,000,000,000.0.data" ).exists() &&
			new File( "imported_library_into_command_center.txt" ).exists() == false )
		{
			Log.info("CC3000", "===> file exists: " + new File("imported_library_into_command_center.txt").exists());

			if(preferences.getBoolean("Don't import cc3000 local library", false) == false)
			{
				localLibraries = new LocalLibrarianProtocol( "." );
				localLibraries.start();
			}
			else
			{
				localLibraries = null;
			}
		}
		else
		{
			localLibraries = null;
		}
		
		unitsData = new CmsUnitsData();
		
		serverCredential = new ServerCredential();
		
		serverCredential.organization = preferences.get("SolarNet Organization", "");
		serverCredential.username = preferences.get("SolarNet Username", "");
		
		boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
		
		Log.info("CC3000", "Remember SolarNet Login=%b", auto_connect);
		
		// The stored password and the command-line overrides apply only on this path.
		// Manual-password or no-automatic-login modes leave password null, which forces the
		// prompt.
		if( (auto_connect || use_login_flag_values) && manualPassword==false && noAutomaticLogin==false )
		{
			serverCredential.password = preferences.get("SolarNet Password", "");
			// An empty stored password still leads to the login prompt later.
			if("".equals(serverCredential.password)==false)
			{
				Log.info("CC3000", "Going with stored password.");
			}
			
			if(loginOrganizationOverride!=null)
			{
				serverCredential.organization = loginOrganizationOverride;
			}
			
			if(loginUsernameOverride!=null)
			{
				serverCredential.username = loginUsernameOverride;
			}
			
			if(loginPasswordOverride!=null)
			{
				serverCredential.password = loginPasswordOverride;
			}
		}
	}
	
	private void connectToSolarNet() throws IOException
	{		
		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		SwingUtilities.invokeLater(dialog::showStatus);

		boolean havent_connected_yet = true;
		String organization = serverCredential.organization;
		String username = serverCredential.username;
		String password = serverCredential.password;
		
		Random random = new Random();
		String hosts[] = new String[SOLARNET_SERVERS.length];
		for(String server : SOLARNET_SERVERS)
		{
			int i;
			while(hosts[i=random.nextInt(hosts.length)] != null);
			hosts[i] = server;
		}

		// Built once per call and reused by every host attempt in it.
		solarnetCarrierProtocol		= new CarrierProtocol(this);
		carrierControlProtocol		= new CarrierControlProtocol(solarnetCarrierProtocol, false);

		carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

		statelessUnitMultiplexer		= new StatelessUnitMultiplexerProtocol();
		mainSolarnetConnection		= new StatelessUnitMultiplexedSecureProtocol("");
		solarnetControlProtocol		= new SolarNetControlProtocol(mainSolarnetConnection, 4);

		solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());

		mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);
		solarnetLibrarianProtocol		= new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
		mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

		boolean havent_rearranged_the_servers = true;
		int try_count = 0;

		boolean rememberLogin = false;
		
		connecting:
		while(havent_connected_yet && connectionPool.consumeAttempt())
		{
			HashSet<String> connection_errors = new HashSet<String>();
			for(String host : hosts)
			{
				try
				{
					try_count++;

					System.out.println("=================================================================\n"
							+ "Connection attempt:");

					// A prompt appears whenever any credential is empty. The dialog runs on the
					// event thread while this thread blocks on the lock, so this method must not
					// run on the event thread. Cancelling exits with status 0.
					if("".equals(organization) || "".equals(username) || password == null || "".equals(password))
					{
						WaitLock lock = new WaitLock();
						String current_organization = organization;
						String current_username = username;
						SolarNetLoginDialog d = new SolarNetLoginDialog(false);
						SwingUtilities.invokeLater(() -> {d.createGui(null);
							d.getLogin(current_organization, current_username);

							if(d.canceled) System.exit(0);
							lock.finish();
						});
						lock.waitUntilFinished();
						
						organization = d.getOrganization();
						username = d.getUsername();
						password = d.getPassword();
						rememberLogin = d.getRememberLogin();

						// Organization and username are saved only when remembering is enabled and
						// either automatic login is still allowed or the user ticked remember.
						if(rememberLoginCredentials && (noAutomaticLogin == false || rememberLogin==true))
						{
							preferences.put("SolarNet Organization", organization);
							preferences.put("SolarNet Username", username);
						}
					}

					// on the first attempt, move the organization's preferred server to the front of the pool
					if(havent_rearranged_the_servers) {
						havent_rearranged_the_servers = false;

						// Runs only on the first pass. Whenever hosts[0] does not start with the
						// preferred name, the outer loop restarts, even if no host matched and
						// nothing was swapped. The refunded try keeps the restart from counting
						// against the pool.
						String preferred_server = queryOrganizationServer(organization, hosts);
						if(hosts[0].startsWith(preferred_server) == false) {
							Log.info("CC3000", "rearranging servers. (preferred server = %s, current server pool = %s)", preferred_server, Arrays.toString(hosts));

							// make the preferred server the first one on the list
							for(int i = 0; i < hosts.length; i++) {
								if(hosts[i].startsWith(preferred_server)) {
									// swap 'i' with 0
									String tmp = hosts[0];
									hosts[0] = hosts[i];
									hosts[i] = tmp;
									break;
								}
							}

							Log.info("CC3000", "new server pool: %s", Arrays.toString(hosts));

							// don't count this attempt against the rate limit pool.
							connectionPool.addTries(1.0);

							// we must break and start over.
							continue connecting;
						}
					}

					System.out.println("username: " + username);

					Log.info("CC3000", "attempting connection to " + host);

					dialog.setLabel(String.format("Contacting Servers (attempt %d)", try_count));
					dialog.setProgress(0);

					DirectConnectionManager cm = new DirectConnectionManager(host, 5, null, false);
					cm.connect(null);
					ConnectionManagerConnection c = cm.getConnection(2006);

					dialog.setProgress(1);
					
					MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(
							organization, username, password, "1.1.38", SMARTZONE, c.getInputStream(), c.getOutputStream() );

					// A rejected login disables automatic login and blanks the password, so the
					// restarted pass goes back to the prompt. The restart uses up another
					// rate-limit attempt.
					if( !loginResponse.success )
					{
						noAutomaticLogin = true;
						password = "";
						rememberLogin = false;
						alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);
						continue connecting;
					}

					solarnetAccount = loginResponse.account;

					if("SolarTech".equals(organization))
					{
						App.hasThePower = true;
					}

					// Order matters: the carrier connects and starts before the control channel is
					// attached and started. The multiplexer is registered on it, and the secure
					// protocol version is set before the main connection is registered and
					// connected.
					solarnetCarrierProtocol.connect(c, true);
					solarnetCarrierProtocol.start();
					solarnetCarrierProtocol.setControlChannel(carrierControlProtocol);
					carrierControlProtocol.start();
					if(carrierControlProtocol.registerChannel(statelessUnitMultiplexer)) 
					{
						Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
					}
					else
					{
						Log.error("CC3000", "Unable to register ");
					}

					Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");

					statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
					statelessUnitMultiplexer.registerUnit(mainSolarnetConnection);
					mainSolarnetConnection.connect();

					ServerConnectionVariables scv = new ServerConnectionVariables();
					scv.carrierProtocol = solarnetCarrierProtocol;
					scv.carrierControlProtocol = carrierControlProtocol;
					scv.statelessUnitMultiplexer = statelessUnitMultiplexer;
					scv.mainSolarnetConnection = mainSolarnetConnection;
					scv.solarnetControlProtocol = solarnetControlProtocol;
					scv.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
					// Keeps the protocol stack of each host that connected, keyed by host name.
					solarnetConnectionVariables.put(host, scv);

					// we had a successful connection. let's remember these values.
					serverCredential.organization = organization;
					serverCredential.username = username;
					serverCredential.password = password;
					currentSolarNetOrganizationID = loginResponse.organizationID;
					currentSolarNetMasterOrganizationID = loginResponse.masterOrganizationID;
					SmartZone.currentSolarNetOrganizationName = currentSolarNetOrganizationName = organization;
					// Counts as a master-organization login when no master ID is given or it
					// equals the organization ID.
					initiallyLoggedInWithMasterOrganization = (loginResponse.masterOrganizationID == null) ||
							""	.equals(loginResponse.masterOrganizationID) ||
							loginResponse.organizationID.equals(loginResponse.masterOrganizationID);
					Log.setRemoteLog(carrierControlProtocol);
					

					if(rememberLoginCredentials && rememberLogin)
					{
						Log.info("CC3000", "Storing password for auto-login.");
						preferences.putBoolean("Remember SolarNet Login", true);
						preferences.put("SolarNet Password", password);
						preferences.flush();
					}
					else
					{
						Log.info("CC3000", "Not storing password for auto-login (rememberLoginCredentials==%b, rememberLogin==%b)",
								rememberLoginCredentials, rememberLogin);
					}

					havent_connected_yet = false;
					
					currentServer = host;
					
					// A fresh lock is made before the requests so that their reply finishes this
					// lock rather than an old, already finished one. The wait is bounded.
					initialRequestLock = new WaitLock();
					
					Log.info("CC3000", "Making initial request");
					makeInitialRequests();
					
					initialRequestLock.waitUntilFinished(15 * 1000);
					
					Log.info("CC3000", "Initial request received");
					
					SwingUtilities.invokeLater(this::createGUIComponentsIfNecessary);
					// Leaves only the host loop. The outer loop then stops because
					// havent_connected_yet is now false.
					break;
				}
				catch(IOException ex)
				{
					connection_errors.add(ex.getClass().getCanonicalName());
					Log.info("CC3000", "IO exception connecting to server, trying again (%s)", ex.getMessage());
				}
				catch(Exception ex)
				{
					connection_errors.add(ex.getClass().getCanonicalName());
					Log.error("CC3000", ex);
				}
			}
			// The HashSet lists each exception class once, whichever hosts raised it. Rejected
			// logins skip this summary because they restart the outer loop.
			if(havent_connected_yet)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(TR.get("Unable to connect to any servers in the server pool. The follow error types were encountered:"));
				sb.append("<ul>");
				for(String err : connection_errors)
				{
					sb.append("<li>");
					sb.append(err);
					sb.append("</li>");
				}
				sb.append("</ul></html>");
				alert(sb.toString());
				Utilities.sleep(1000);
			}
		}
		if(havent_connected_yet)
		{
			Log.error("CC3000", "Unable to connect. Giving up");
			alert("Unable to connect to SolarNet server pool. Please try again later, and if the problem persists, contact SolarTech customer support.");
			System.exit(0);
		}

		dialog.setProgress(2);

		// Replaced before adaptToNewAccount is queued, so the finish signal for this account lands
		// on the lock being waited on.
		unitsLoadedLock = new WaitLock();
		
		Log.info("CC3000", "Fetching unit info.");

		SwingUtilities.invokeLater(this::adaptToNewAccount);

		unitsLoadedLock.waitUntilFinished(15 * 1000);

		Log.info("CC3000", "All units are loaded.");

		// Wait up to a second until we have more than half the unit positions
		long start_time = System.currentTimeMillis();
		int target_count = 0;
		for(PowerUnit entry : assets.values()) {
			if(entry.isActive()) {
				target_count++;
			}
		}
		// Integer halving: 5 active units give 2, so 3 positioned units end the wait. With 0 or 1
		// active units the count can never exceed the target, and the loop spins for the full
		// second.
		target_count /= 2;

		Log.info("CC3000", "Waiting for unit positions.");
		
		// Busy-polls without sleeping until one second has passed or enough positions are known.
		while(start_time + 1000 > System.currentTimeMillis()) {
			int count = 0;
			for(PowerUnit entry : assets.values()) {
				if(entry.isActive() && entry.position != null) {
					count++;
				}
			}

			if(count > target_count) {
				break;
			}
		}
		
		Log.info("CC3000", "Have all the unit positions.");

		dialog.setProgress(3);
	}
    
    /**
     * Asks each host in turn which server belongs to the given organization,
     * falling back to the first host if none answers.
     */
    
    private String queryOrganizationServer(String organization, String[] hosts)
    {
        // Hosts are tried in order. Any connect, write or read failure is logged and the next host
        // is tried.
        for(String host : hosts)
        {
            try(Socket socket = new Socket()) {
                InetSocketAddress address = new InetSocketAddress(host, 2013);
                Log.info("CC3000","Querying %s",host);
                // Ten-second connect timeout per host, so a list of n unreachable hosts can take
                // about n × 10 seconds.
                socket.connect(address, 10000);

                OutputStream out = socket.getOutputStream();
                // The request is the organization name ending in a newline, encoded with the
                // platform default charset. The reply's first line, trimmed, is the server name.
                out.write((organization+"\n").getBytes());

                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                return in.readLine().trim();
            } catch (IllegalArgumentException | java.lang.SecurityException | IOException ex) {
                Log.error("CC3000",ex);
            }
        }
        
        // hosts must be non-empty. With an empty array this throws ArrayIndexOutOfBoundsException
        // instead of returning a fallback.
        return hosts[0];
    }
    
    
    private void makeInitialRequests()
    {
        try {
            if (solarnetAccount != null && solarnetAccount.canCreateAccounts)
            {
                // Only accounts with canCreateAccounts query organization settings.
                // initialRequestLock is not finished on this path.
                MsgOrganizationSettings msg = new MsgOrganizationSettings();
                msg.query = true;
                solarnetControlProtocol.sendMessage(msg);
            }
            else
            {
                // No account, or the account lacks permission to view org settings,
                // so we'll mark the initial requests as finished.
                initialRequestLock.finish();
            }
        } catch (Exception ex) {
            Log.error("CC3000", ex);
        }
    }
    
    
    private void setSolarNetMenuBasedOnAccount()
    {
        try {
            // With no account the menu item keeps whatever enabled state it already had.
            if (solarnetAccount != null)
            {
                organizationSettingsMenuItem.setEnabled(solarnetAccount.canCreateAccounts);
            }
        } catch (Exception | Error ex) {
            Log.error("CC3000",ex);
        }
    }
    
    /**
     * Routes SolarNet control replies to the pages and dialogs, keeping assets, fonts and board
     * dimensions in step with the current organization.
     */
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void logs(MsgLogs msg)
        {
            solarnetLogDialog.setLogs(msg);
        }

        @Override
        public void setNotifications(MsgSetNotifications msg)
        {
            // First check for unit-specific notification groups and add those notifications to
            // the associated units.
            for(MsgSetNotifications.NotificationGroup group : msg.notifications)
            {   if(group.unitIDs != null && group.unitIDs.length != 0) {
                    // A null or empty id inside unitIDs makes this group replace the global
                    // notifications. Valid ids in the same group are still applied to their units.
                    for(String unit_id : group.unitIDs)
                    {   if(unit_id != null && !"".equals(unit_id)) {
                            PowerUnit unit = assets.get(unit_id);
                            // The group's list replaces the unit's notifications rather than being
                            // merged, so the last group naming a unit wins.
                            if(unit != null)
                                unit.notifications = group.addNotifications;
                            else
                                Log.warn("CC3000","Received notification for non-existent Unit Entry %s", unit_id);
                        } else {
                            Log.info("CC3000","Got global notifications: %s", Arrays.toString(group.addNotifications));
                            globalNotifications = group.addNotifications;
                        }
                    }
                } else {
                    Log.info("CC3000","Got global notifications: %s", Arrays.toString(group.addNotifications));
                    // Each global group overwrites the previous one, so only the last global group
                    // in the message stays in effect.
                    globalNotifications = group.addNotifications;
                }
            }         
        }

        @Override
        public void createOrganization(MsgCreateOrganization msg) { }

        @Override
        public void smartZoneDemo(MsgSmartZoneDemo msg) {
            if(demoCreator != null) {
                // The flags are tested in order delete, reset, create, status, createUnit. If
                // several are set, only the first one acts. Nothing happens at all when
                // demoCreator is null.
                if(msg.delete) {
                    demoCreator.demoDeleted(msg.orgName, msg.orgID, msg.result);
                    // Deleting or creating a demo changes the set of organizations, so the
                    // organization list is requested again.
                    requestSolarnetOrganizations();
                } else if(msg.reset) {
                    demoCreator.demoReset(msg.orgID, msg.result);
                } else if(msg.create) {
                    demoCreator.demoCreated(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                } else if(msg.status) {
                    demoCreator.demoStatus(msg.orgName, msg.orgID, msg.result);
                } else if(msg.createUnit) {
                    demoCreator.unitCreated(msg.orgName, msg.orgID, msg.unitName, msg.result);
                }
            }
        }

        @Override
        public void handlePacket(MsgResponse msg)
        {
            Log.info("CC3000", "Got response from server: " + msg.success + ", \"" + msg.reason + "\"");

            AugmentedRunnable<MsgResponse> r = null;
            if (msg.getCorrelationId() != null) {
                // A matching id takes priority. Only if no handler is registered under that id
                // does the oldest queued handler get the response. This means id-less requests
                // must receive their responses in the order they were sent.
                r = responseHandlersById.remove(msg.getCorrelationId());
            }
            if (r == null) {
                // No handler registered for this id, so take the oldest queued handler
                synchronized (messageResponseQueue) {
                    r = messageResponseQueue.pollFirst();
                }
            }

            if (r != null) {
                // The handler runs on the receiving thread, outside the queue lock.
                r.run(msg);
            }
        }

        @Override
        public void createAccount(MsgCreateAccount msg) { }

        
        private void deleteUnitFromCurrentOrganization(MsgCreateUnit msg) {
            // Only units already known here are removed. An unknown id leaves the pages and the
            // map untouched.
            if(assets.containsKey(msg.id)) {
                assets.remove(msg.id);
                switch(msg.assetType) {
                    case 0: // message board
                        // We need to determine which type of message-board this message-board is.
                        if("radartrailer".equals(msg.messageBoardType))
                            rstManagementPage.deleteUnit(msg.id);
                        else if("speedtrailer".equals(msg.messageBoardType))
                            sltManagementPage.deleteUnit(msg.id);
                        else 
                            powerManagementPage.deleteUnit(msg.id);
                        break;
                    case 2: // arrow board
                        powerArrowBoardPage.deleteUnit(msg.id);
                        break;
                    case 4: // camera
                        powerCameraPage.deleteUnit(msg.id);
                        break;
                    case 6: // SolarComm traffic sensor
                        solarCommTrafficSensorPage.deleteUnit(msg.id);
                        break;
                    case 7: // foreign sensor
                        foreignSensorsManagementPage.deleteUnit(msg.id);
                        break;  
                    // SolarTrak units are not handled here and end up in the default case.
                    default:
                        Log.error("CC3000","While deleting a unit from the current Organization, unit-type '" + msg.assetType + "' could not be found.");
                }
                // The map entry is removed even when the asset type matched no page.
                mapPage.deleteUnit(msg.id);
            }
        }
        
        @Override
        public void createUnit(MsgCreateUnit msg)
        {
            if(msg == null) return;

            Log.info("CC3000", "createUnit("+msg+")");

            // Does the message call for a unit in our organization?
            if(!msg.organization.equals(currentSolarNetOrganizationID)) {
                // A createUnit for another organization means the unit has left ours, so any local
                // copy is removed.
                deleteUnitFromCurrentOrganization(msg);
                Log.info("CC3000","Got a createUnit message for a unit which is not in our organization!");
                return;
            }

            try {                                                
                PowerUnit unit = assets.get(msg.id);
                boolean changed = false;
                // A new unit reports changed as false; only update() on an existing unit can
                // report a change.
                if(unit == null) {
                    unit = createNewUnit(msg);
                } else {
                    changed = unit.update(msg);
                }
                
                if (unit != null) {                                    
                    if(!assets.containsKey(msg.id)) {
                        assets.put(msg.id, unit);
                        // Inactive units are registered and added to their pages but not placed on
                        // the map.
                        if (unit.unitData.active) {
                            mapPage.addAsset(unit);
                        }
                        //we must downcast the unit to find the proper type
                        if(unit instanceof PowerUnitMessageBoard)
                            powerManagementPage.addNewUnitToInterface((PowerUnitMessageBoard) unit);
                        // These are separate if statements, not else-if, so a unit that matches
                        // several types is added to every matching page.
                        if(unit instanceof PowerUnitRadarSpeedTrailer)
                            rstManagementPage.addUnitToInterface((PowerUnitRadarSpeedTrailer) unit);
                        if(unit instanceof PowerUnitSpeedLimitTrailer)
                            sltManagementPage.addUnitToInterface((PowerUnitSpeedLimitTrailer) unit);
                        if(unit instanceof PowerUnitArrowBoard)
                            powerArrowBoardPage.addUnitToInterface((PowerUnitArrowBoard) unit);
                        if(unit instanceof PowerUnitCamera)
                            powerCameraPage.addUnitToInterface((PowerUnitCamera) unit);
                        if(unit instanceof PowerUnitSolarCommSensor)
                            solarCommTrafficSensorPage.addUnitToInterface((PowerUnitSolarCommSensor) unit);
                        if(unit instanceof PowerUnitForeignSensor)
                            foreignSensorsManagementPage.addUnitToInterface((PowerUnitForeignSensor) unit);
                        //do not need to create an management component for Solartrak                        
                    } else if(changed) {
                        //we must downcast the unit to find the proper type
                        if(unit instanceof PowerUnitMessageBoard)
                            powerManagementPage.unitDataChanged();
                        if(unit instanceof PowerUnitRadarSpeedTrailer)
                            rstManagementPage.unitDataChanged();
                        if(unit instanceof PowerUnitSpeedLimitTrailer)
                            sltManagementPage.unitDataChanged();
                        if(unit instanceof PowerUnitArrowBoard)
                            powerArrowBoardPage.unitDataChanged();
                        if(unit instanceof PowerUnitCamera)
                            powerCameraPage.unitDataChanged();
                        if(unit instanceof PowerUnitSolarCommSensor)
                            solarCommTrafficSensorPage.unitDataChanged();
                        if(unit instanceof PowerUnitForeignSensor)
                            foreignSensorsManagementPage.unitDataChanged();
                        //do not need to update the management component for Solartrak
                        if (unit.unitData.active) {
                            mapPage.addAsset(unit);
                        }
                    }

                    // The connector is submitted for every accepted createUnit, new or existing,
                    // and acquireHostRuntime runs after that.
                    connectorThreadPool.execute(unit.connector);
                    unit.acquireHostRuntime();
                } else {
                    Log.warn("CC3000", "Unable to create unit for message %s", msg);
                }
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        }
        
        /**
         * The unit this returns is not put into assets, and the result of update() is discarded.
         * Callers must register the unit themselves.
         */
        private PowerUnit possiblyNewUnit(MsgCreateUnit msg) throws IOException
        {
            PowerUnit unit = assets.get(msg.id);
            if(unit == null) {
                unit = createNewUnit(msg);
            } else {
                unit.update(msg);
            }
            return unit;
        }

        private PowerUnit createNewUnit(MsgCreateUnit msg) throws IOException
        {   UnitData ud = msg.toUnitData();
            // A null id becomes an empty string before the communicator is created from the
            // UnitData.
            if(ud.id == null) ud.id = "";
            // serverCredential must be non-null here. Every new unit gets the current SolarNet
            // login copied into its UnitData.
            ud.solarnetOrganization = serverCredential.organization;
            ud.solarnetPassword = serverCredential.password;
            ud.solarnetUsername = serverCredential.username;
            MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(statelessUnitMultiplexer, ud);
            PowerUnit unit = null;
            
            //determine if the asset is an MessageBoard
            if(msg.assetType == 0) {
                //If the message board type is not empty, then we have a custom message board and we
                // need to define what type of messageboard we are dealing with(radar trailer,speed
                // limit trailer etc...)
                if(!"".equals(msg.messageBoardType)) {
                    //determine whether the unit is a SpeedLimitTrailer
                    if("speedtrailer".equals(msg.messageBoardType))
                        unit = new PowerUnitSpeedLimitTrailer(mapPage, smartZoneMapPage, sltManagementPage, ud, comm);
                    else if("radartrailer".equals(msg.messageBoardType)
                            || "rst-v".equals(msg.messageBoardType))
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, smartZoneMapPage, rstManagementPage, ud, comm);

                    else // If the MessageBoard is of an unknown type, then we will give it a generic messageboard
                        unit = new PowerUnitMessageBoard(mapPage, smartZoneMapPage, powerManagementPage, ud, comm);
                } else {
                    // The message board type is empty, and so we must now determine the type of
                    // message board based on the unit's dimensions.
                    
                    // When the width and height of the board are low, we can give the board rst functionality
                    // We still check to make sure that both values are low AND positive, as a protective measure.
                    boolean lowSizedBoard = (!"ntcip".equals(msg.connectionType) && (msg.boardWidth > 0) && (msg.boardWidth < 25) && (msg.boardHeight > 0) && (msg.boardHeight < 25));
                    
                    if(lowSizedBoard) {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, smartZoneMapPage, rstManagementPage, ud, comm);
                        Log.info("CC3000","unit %s has dimensions %dx%d",msg.name,msg.boardWidth,msg.boardHeight);
                    } else {
                        unit = new PowerUnitMessageBoard(mapPage, smartZoneMapPage, powerManagementPage, ud, comm);
                    }
                    
                }
            //determine if the asset is an ArrowBoard.
            } else if(msg.assetType == 2) {
                unit = new PowerUnitArrowBoard(mapPage, smartZoneMapPage, powerArrowBoardPage, ud, comm);
            //determine if the asset is a Camera.
            } else if(msg.assetType == 4) {
                unit = new PowerUnitCamera(mapPage, smartZoneMapPage, powerCameraPage, ud, comm);
            //determine if the asset is a SolarTrak
            } else if(msg.assetType == 3) {
                // Asset type 3 creates a SolarTrak unit, although createUnit adds it to no
                // management page.
                unit = new PowerUnitSolarTrak(mapPage, smartZoneMapPage, solartrakManagementPage, ud, comm);
            //determine if the asset is a ForeignSensor
            } else if(msg.assetType == 7) {
                unit = new PowerUnitForeignSensor(mapPage, smartZoneMapPage, foreignSensorsManagementPage, ud, comm);
            //determine if the asset is a SolarCommTrafficSensor
            } else if(msg.assetType == 6) {
                unit = new PowerUnitSolarCommSensor(mapPage, smartZoneMapPage, solarCommTrafficSensorPage, ud, comm);
            } else {
                // An unknown asset type returns null, which createUnit logs and then skips.
                Log.warn("CC3000","createNewUnit: Unrecognized asset type! (%d)", Integer.valueOf(msg.assetType));
            }
                                    
            // The initial connection status is forwarded only when the message carries one.
            if (unit != null && msg.connectionStatus != null) {
                unit.manager.connectionStatus(msg.connectionStatus);
            }
            
            return unit;
        }
        
        @Override
        public void unitList(MsgUnitList msg) {
            Log.info("CC3000", "Got unit list (%d units).", msg.units.length);
            
            jobsiteStructureBuilder.handleMessage(msg);
            
            // A unit list can belong to any organization. Only a list for the current organization
            // clears and refills the pages and replaces assets, while the jobsite builder receives
            // every list.
            if(currentSolarNetOrganizationID.equals(msg.organization)) {
                mapPage.clearAssets();
                powerManagementPage.clearAssets();
                powerArrowBoardPage.clearAssets();
                solarCommTrafficSensorPage.clearAssets();
            }
            
            Benchmarks benchmarks = new Benchmarks();
            
            HashMap<String,PowerUnit> new_units = new HashMap<String,PowerUnit>();
            ArrayList<PowerUnit> unit_list = new ArrayList<PowerUnit>();
            ArrayList<PowerUnitMessageBoard> message_boards = new ArrayList<PowerUnitMessageBoard>();
            ArrayList<PowerUnitRadarSpeedTrailer> rsts = new ArrayList<PowerUnitRadarSpeedTrailer>();
            ArrayList<PowerUnitSpeedLimitTrailer> slts = new ArrayList<PowerUnitSpeedLimitTrailer>();
            ArrayList<PowerUnitArrowBoard> arrow_boards = new ArrayList<PowerUnitArrowBoard>();
            ArrayList<PowerUnitCamera> cameras = new ArrayList<PowerUnitCamera>();
            ArrayList<PowerUnitSolarTrak> solartraks = new ArrayList<PowerUnitSolarTrak>();
            ArrayList<PowerUnitForeignSensor> foreignSensors = new ArrayList<PowerUnitForeignSensor>();
            ArrayList<PowerUnitSolarCommSensor> sc_traffic_sensors = new ArrayList<PowerUnitSolarCommSensor>();
            
            benchmarks.mark("create lists");
            
            for(MsgCreateUnit u : msg.units) {
                try {
                    PowerUnit unit = possiblyNewUnit(u);
                    if(unit == null) {
                        Log.error("CC3000", "Unable to create PowerUnit for unit " + u);
                        continue;
                    }
                    
                    new_units.put(u.id, unit);
                    
                    unit_list.add(unit);
                    // The first matching type wins, so a unit whose class passes two of these
                    // checks goes only into the earlier list. Units matching none of them still
                    // reach the map through unit_list.
                    if(unit instanceof PowerUnitMessageBoard)
                        message_boards.add((PowerUnitMessageBoard) unit);
                    else if(unit instanceof PowerUnitSpeedLimitTrailer)
                        slts.add((PowerUnitSpeedLimitTrailer) unit);
                    else if(unit instanceof PowerUnitRadarSpeedTrailer)
                        rsts.add((PowerUnitRadarSpeedTrailer) unit);
                    else if(unit instanceof PowerUnitArrowBoard)
                        arrow_boards.add((PowerUnitArrowBoard) unit);
                    else if(unit instanceof PowerUnitCamera)
                        cameras.add((PowerUnitCamera) unit);
                    else if(unit instanceof PowerUnitSolarTrak)
                        solartraks.add((PowerUnitSolarTrak) unit);
                    else if(unit instanceof PowerUnitForeignSensor) {
                        foreignSensors.add((PowerUnitForeignSensor) unit);
                    }
                    else if(unit instanceof PowerUnitSolarCommSensor) {
                        Log.info("CC3000", "Found a traffic sensor!");
                        sc_traffic_sensors.add((PowerUnitSolarCommSensor) unit);
                    }
                    
                    // Only units flagged active get their connector started on the shared pool.
                    // Inactive units are still listed and shown.
                    if(u.active) {
                        connectorThreadPool.execute(unit.connector);
                    }
                }
                catch(Exception ex) {
                    Log.error("CC3000", ex);
                }
            }
            
            benchmarks.mark("populate units");
            
            if(currentSolarNetOrganizationID.equals(msg.organization))
                assets = new_units;
            
            // Hosts are acquired only after assets is replaced, and before the pages receive their
            // units.
            for(PowerUnit u : unit_list)
                u.acquireHostRuntime();

            benchmarks.mark("acquire hosts");
            
            jobsiteStructureBuilder.handlePowerUnits(msg.organization, new_units);
            
            benchmarks.mark("build jobsite structure");
            
            if(currentSolarNetOrganizationID.equals(msg.organization)) {
                mapPage.setUnits(unit_list);
                benchmarks.mark("mapPage");
                powerManagementPage.setUnits(message_boards);
                benchmarks.mark("powerManagementPage");
                rstManagementPage.setUnits(rsts);
                benchmarks.mark("rstManagementPage");
                sltManagementPage.setUnits(slts);
                benchmarks.mark("sltManagementPage");
                powerArrowBoardPage.setUnits(arrow_boards);
                benchmarks.mark("powerArrowBoardPage");
                powerCameraPage.setUnits(cameras);
                benchmarks.mark("powerCameraPage");
                solartrakManagementPage.setUnits(solartraks);
                benchmarks.mark("solartrakManagementPage");
                foreignSensorsManagementPage.setUnits(foreignSensors);
                benchmarks.mark("foreignSensorsManagementPage");
                solarCommTrafficSensorPage.setUnits(sc_traffic_sensors);
                benchmarks.mark("solarCommTrafficSensorPage");
                
                // Waiters are released only by the first list for the current organization. Later
                // lists leave the lock as it is.
                if(unitsLoadedLock.isFinished() == false)
                    unitsLoadedLock.finish();
                benchmarks.mark("unitsLoadedLock");
            }
            
            Log.info("CC3000", "unitList[%s]:\n%s", msg.organization, benchmarks.format());
        }

        @Override
        public void userList(MsgUserList msg) {
            Log.info("CC3000", "Received the user list: %s", msg);
            if(accountsPage != null)
                accountsPage.userList(msg);
        }

        @Override
        public void deleteUser(MsgDeleteUserAccount msg) {}

        @Override
        public void deleteUnit(MsgDeleteUnit msg) {}

        @Override
        public void setCurrentUnit(MsgSetCurrentUnit msg) {}

        @Override
        public void setCurrentOrganization(MsgSetCurrentOrganization msg) {}

        @Override
        public void organizationList(MsgOrganizationList msg) {
            if(organizationsPage != null)
                organizationsPage.organizationsList(msg);
            setMenuItemFindUnitInOrganization(msg);
            // Organization lists reach the jobsite builder only in SmartZone mode, while unit
            // lists always do.
            if(SMARTZONE) {
            	jobsiteStructureBuilder.handleMessage(msg);
            }
            populateSubOrganizationsSubMenu(msg);
            setSubOrganizations(msg);
            String switchToId = getAutomaticSingleSubOrganizationLoginId(msg);
            // The automatic switch happens only when a non-empty id resolves to a non-empty name
            // through organizationsPage. Otherwise the current organization stays.
            if(switchToId != null && !"".equals(switchToId) && organizationsPage != null) {
                String switchToName = organizationsPage.getOrganizationName(switchToId);
                if(switchToName != null && !"".equals(switchToName)) {
                    switchToOrganizationName(switchToName);
                }
            }
        }

		@Override
        public void libraryDescription (MsgLibraryDescription msg) {
			Log.info ("CC3000", "libraryDescription(%s)", msg);
			
			// A font-family reply only feeds the configuration dialog. It returns before the board
			// size or any fonts are touched.
			if (msg.availableFontFamilies) {
				if (libraryDisplayPanelConfigurationDialog != null) {
					libraryDisplayPanelConfigurationDialog.setFontFamilies(msg.fontFamilies, msg.fontFamily);
				}
				
				return;
			}
			
        	// These paths are relative to the process working directory, and writeFontList and
        	// writeLocalFont use the same local_fonts directory.
        	File fontDir = new File("local_fonts");
        	File fontListFile = new File(fontDir + File.separator + "fontList.txt");

			// The board size is applied even when the message carries no fonts and the method
			// returns just below.
			controlCenter.localBoardWidth = msg.width;
			controlCenter.localBoardHeight = msg.height;
			controlCenter.powerManagementPage.boardWidth = msg.width;
			controlCenter.powerManagementPage.boardHeight = msg.height;
			
			Log.info("CC3000", "libraryDescription: fonts == " + msg.fonts);
			
			if (msg.fonts == null || msg.fonts.size() == 0)
				return;
			
        	// The disk copy is used only if fontList.txt exists and the current manager already
        	// knows every font by name. Md5 is compared only on the fetch path, and a null manager
        	// always forces that path.
        	boolean have_all_fonts = fontListFile.exists();
			if (displayFontManager != null) {
				for (FontDescriptionBlock desc : msg.fonts) {
					if (displayFontManager.getFont(desc.fontName) == null) {
						have_all_fonts = false;
						break;
					}
				}
			} else {
				have_all_fonts = false;
			}
			
			if (have_all_fonts) {
				writeFontList(msg.fonts);
				
				Log.info("CC3000", "We have all of the fonts for the account library, going with the font manager from disk.");
				// The manager is rebuilt from the files on disk, replacing the previous instance.
				displayFontManager = new LocalDisplayFontManager(fontDir.getPath());

				controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
				controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
				
				libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
				libraryManager.setLocalDimensions(msg.width, msg.height);
				libraryManager.setOperatingEnvironment(CommandCenter.this);
				libraryManager.setFontManager(displayFontManager);
				if (powerManagementPage != null) {
					libraryManager.setLocalMediaFetcher(powerManagementPage);
				}
			} else {
				Log.info("CC3000", "We're missing some fonts for the account library, getting them.");
				
        		// Fonts are fetched on a separate thread so that this handler returns while the
        		// replies, which release the locks, are awaited.
        		new Thread() {
        			
        			@Override
        			public void run() {
                        ArrayList<WaitLock> locks = new ArrayList<WaitLock>();
        				for (FontDescriptionBlock desc : msg.fonts) {
        		        	DisplayFont font = displayFontManager != null ? displayFontManager.getFont(desc.fontName) : null;
        		        	
        		        	// A font the current manager already holds with the same md5 needs
        		        	// neither a request nor a write.
        		        	if (font != null && Arrays.equals(desc.md5, font.md5)) {
        		        		continue;
        		        	}

        		        	// If a bundled local font matches the md5, it is copied into
        		        	// local_fonts instead of being requested from the server.
        		        	font = localFontManager.getFont(desc.fontName);
        		        	
        		        	if (font != null && Arrays.equals(desc.md5, font.md5)) {
        		        		writeLocalFont(font);
        		        		continue;
        		        	}

        		        	try {
            		            // The callback is queued before the request is sent, so a reply
            		            // cannot arrive before its action exists.
            		            WaitLock lock = new WaitLock();
        		        		locks.add (lock);
        		                AugmentedRunnable<DisplayFont> r = new AugmentedRunnable<DisplayFont>() {
        		                    
        		                    @Override
                                    public void run(DisplayFont o1) {
                                        if (o1 != null) {
                                            Log.info("CC3000", "Received font %s", o1.name);
                                            writeLocalFont(o1);
                                        } else
                                            Log.warn("CC3000", "Received a null display font object");
                                        // The lock is finished even for a null font, so the wait
                                        // below does not run to its timeout.
                                        lock.finish(true);
                                    }
        		                };
        		                
        		                fontQueue.add (Utilities.arrayToString(desc.md5), r);
        		                
        		                MsgFont req = new MsgFont ();
        		                req.request = true;
        		                req.md5 = desc.md5;
        		                
        		                solarnetControlProtocol.sendMessage(req);
        		        	} catch (Exception ex) {
        		        		Log.error("CC3000", ex);
        		        	}
        		        }
        				
        				// Wait for all of them to come in before loading up the local station lib.
        				for (WaitLock lock : locks) {
        				    // Each wait is capped at 60 s and runs after the previous one. If no
        				    // reply ever arrives, 3 requested fonts hold this thread for up to 180
        				    // s. After a timeout the thread carries on and loads whatever is on
        				    // disk.
        				    lock.waitUntilFinished(60000L);
        				}
        				
        				// Drop in the local dynamic layout fonts list (from the resources dir in our source tree).
        		        InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
        		        if(in != null) {
        		            try {
        		                FileUtils.writeFile(fontDir + File.separator + "dynamic_layout_fonts.txt", in);
        		                in.close();
        		            }
        		            catch(Exception ex) {
        		                Log.error("CC3000", ex);
        		            }
        		        }
        		        else {
        		            Log.error("CC3000", "Unable to read distributed dynamic layout list.");
        		            alert(TR.get("Unable to store font information: unable to read dynamic layout list."));
        		        }

        				Log.info("CC3000", "Got all of the account library fonts from the server, loading up the font manager.");

        				// The list is written only after the fonts themselves. Its existence is
        				// part of the check that lets the next description skip fetching.
        				writeFontList(msg.fonts);

        				// Load and set display params on font manager.
        	        	displayFontManager = new LocalDisplayFontManager("local_fonts");
        	        	
        	        	controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
        	        	controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
        				
        				libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
        				libraryManager.setLocalDimensions(msg.width, msg.height);
        				libraryManager.setOperatingEnvironment(CommandCenter.this);
        				libraryManager.setFontManager(displayFontManager);
        				if (powerManagementPage != null) {
        					libraryManager.setLocalMediaFetcher(powerManagementPage);
        				}
        			}   				
        		}.start();
			}   
		}


		@Override
        public void organizationSettings(MsgOrganizationSettings msg) {
			organizationSettings = msg;
			// Receiving the settings is what releases initialRequestLock.
			initialRequestLock.finish();
		}
		
		/**
		 * Writes one translated file name per line to local_fonts/fontList.txt, replacing any old
		 * file. Failures are only logged.
		 */
		private void writeFontList (ArrayList<FontDescriptionBlock> fonts) {
			try {
				File list_file = new File("local_fonts" + File.separator + "fontList.txt");
				StringBuilder sb = new StringBuilder();
				for (FontDescriptionBlock desc : fonts) {
					sb.append(LocalDisplayFontManager.translateFontNameToFilename(desc.fontName));
					sb.append("\n");
				}
				String contents = sb.toString();

				if (list_file.exists()) {
					list_file.delete();
				}
				
				FileUtils.writeFile(list_file,  contents);
			} catch (Exception ex) {
				Log.error("CC3000", ex);
			}
		}

		/**
		 * Stores a font under its translated file name in local_fonts, overwriting any existing
		 * file. The directory is created one level deep if it is absent, and the stream is closed
		 * whether or not the write succeeds.
		 */
		private void writeLocalFont(DisplayFont o) {
			File dir = new File("local_fonts");
			if (!dir.exists())
				dir.mkdir();

			FileOutputStream out = null;
			
			try {
				String filename = LocalDisplayFontManager.translateFontNameToFilename(o.name);
				out = new FileOutputStream("local_fonts" + File.separator + filename);
				o.write(out);
				out.flush();
			} catch (Exception ex) {
				Log.error("CC3000", ex);
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (Exception ex) {
					Log.error("CC3000", ex);
				}
			}
		}
		
		/**
		 * Pending font callbacks are keyed by the md5 rendered as a string. Byte arrays used
		 * directly as keys would match by identity, so a reply could never find its waiting
		 * action.
		 */
		MappedActionQueue<DisplayFont> fontQueue = new MappedActionQueue<>();
		
		@Override
        public void font(MsgFont msg) {
			// This runs every action queued under the reply's md5, passing the font, which may be
			// null.
			fontQueue.runQueue(Utilities.arrayToString(msg.md5), msg.font);
		}
		
        @Override
        public void positionHistory(MsgPositionHistory msg) {
            System.out.println("Got the position history " + msg);
            unitPositionHistoryDialog.unitHistory(msg);
        }

        @Override
        public void findUnit(MsgFindUnit msg) {
            if(findUnitDialog != null)
                findUnitDialog.results(msg);
        }
        
        @Override
        public void findUnitInOrganization(MsgFindUnitInOrganization msg) {
            // The jobsite list is requested only when results were delivered to an open dialog.
            if(findUnitInOrganizationDialog != null) {
                findUnitInOrganizationDialog.results(msg);
                try {
                    sendControlMessage(new MsgJobsiteList());
                } catch(IOException e) {
                    Log.error("CC3000", "Error while sending a MsgJobsiteList request.", e);
                }
            }
        }

        @Override
        public void scenarioList(MsgScenarioList msg) {
            if(scenarioPage != null)
                scenarioPage.scenarios(msg);
            
            if(smartZoneMapPage != null)
                smartZoneMapPage.scenarios(msg);
        }

        @Override
        public void scenarioSnapshot(MsgScenarioSnapshot msg) {
            scenarioPage.snapshots(msg);
        }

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

    public static void initializeNetworkData(CommandCenter app) {
        try {
            Log.info("CC3000", "Checking for update.");
            // Must finish before connecting, so that an update found by the check comes before the
            // SolarNet session.
            app.waitUntilWeveCheckedForUpdate(); // wait until the initial update check has finished or timed out
            Log.info("CC3000", "Connecting to SolarNet.");
            app.connectToSolarNet();

            if(tryUpgradeOverTCP) {
                Log.info("CC3000", "Attempting to upgrade over TCP");
                new Thread(new UpgradeManager(), "TCP Upgrade Manager").start();
            }

            MsgClientDetails clientDetails = new MsgClientDetails();
            clientDetails.load();
            // SMARTZONE only changes the mode string reported to the server here.
            clientDetails.setCommandCenterMode(CommandCenter.SMARTZONE ? "SmartZone" : "Command Center");
            clientDetails.setCommandCenterVersion("1.1.38");
            clientDetails.setUser(app.serverCredential.username);
            clientDetails.setUserOrganization(app.serverCredential.organization);

            try {
                carrierControlProtocol.send(clientDetails);
            } catch (IOException ex) {
                Log.warn("CC3000", "Failed to send client details", ex);
            }

            Log.info("CC3000", "Showing the main frame.");

            // A marker file in the working directory adds a one-second pause before the frame is
            // shown.
            if (new File("work_around_mutter_bug").exists()) {
                Thread.sleep(1000);
            }

            SwingUtilities.invokeLater(() -> showGUI(app));
        } catch (Exception | Error ex) {
            alert(TR.get("Unable to launch Command Center: ") + ex);
        }
    }

    
    public static void showGUI(CommandCenter app) {
        Component contents = app.topLevelTabs;

        frame.getContentPane().add(contents, BorderLayout.CENTER);

        app.powerManagementPage.setOperatingEnvironment(app);
        app.powerManagementPage.setLocalLibrary(app.solarnetLibrarianProtocol);
        app.powerManagementPage.start();

        app.mainFrame  = frame;
        
        // Queued after the current event, so sizing and showing happen after the contents and
        // power page have been set up.
        SwingUtilities.invokeLater(() -> {
            
            frame.setSize(getFrameSize(true));
        
            if(!new File("no_maximize").exists()) {
                frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
            }

            frame.setVisible(true);
            
            // The tab selected at startup has had no selection change, so it is activated here.
            if (app.findActiveTab() == app.mapPage) {
                Log.info("CC3000", "Activating map tab.");
                app.mapPage.activeTab();
            }
            if (app.localLibraries != null) {
                String[] options = {
                    TR.get("Import Library"),
                    TR.get("Don't Import Library"),
                    TR.get("Don't ask again")
                };
                int choice = JOptionPane.showOptionDialog(frame, "A legacy library from Control Center 3000 or an old Command Center has been found. Would you like to import it?", TR.get("Import Library"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                // The options map to the dialog results by position: 0 is YES (import), 1 is NO
                // (skip), 2 is CANCEL ("Don't ask again", stored as a preference). Closing the
                // dialog does nothing, so it asks again next time.
                if (choice != JOptionPane.NO_OPTION && choice != JOptionPane.CLOSED_OPTION) {
                    if (choice == JOptionPane.CANCEL_OPTION) {
                        preferences.putBoolean("Don't import cc3000 local library", true);
                    } else {
                        importLocalLibrary(app.localLibraries);
                    }
                }
            }
            Log.info("CC3000", "Done initializing.");
        });
    }

    /**
     * Blocks for at most 6000 ms after checkingForUpdateStartTime, or until the check is no longer
     * in progress. A start time of -1 returns at once. Example: started 2000 ms ago gives a wait
     * of 4000 ms. The loop re-checks after every wakeup, and an interrupt is logged and waited
     * out.
     */
    private void waitUntilWeveCheckedForUpdate() {
        synchronized(checkingForUpdateLock) {
            while (initialCheckForUpdateInProgress) {
                if (checkingForUpdateStartTime == -1) return;
                long now = System.currentTimeMillis();
                if (checkingForUpdateStartTime + 6000 > now) {
                    try {
                        checkingForUpdateLock.wait(checkingForUpdateStartTime + 6000 - now);
                    } catch (Exception | Error ex) {
                        Log.error("CC3000", ex);
                    }
                } else {
                    break;
                }
            }
        }
    }


    private static void importLocalLibrary(final LibrarianProtocol librarian) {
        // Counts replies still expected. Each chosen library adds one, and each item-list reply
        // takes one off for its own library and adds its item count. Each item reply takes one
        // off. For two libraries with 3 and 0 items: 2, then 2-1+3=4, then 4-1+0=3, then three
        // items bring it to 0. It is an array so the anonymous classes can change it, and it is
        // synchronized because the dialog and packet callbacks touch it from different threads.
        final int[] todo_count = {0};
        librarian.addListener(new LibrarianPacketHandler() {
            // Keeps a reference to the listener, because inside the Runnable below "this" is the
            // Runnable.
            LibrarianPacketHandler handler = this;

            @Override
            public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
                try {
                    Sequence item = p.getItem();
                    String library = p.getLibraryName();
                    Log.info("CC3000", "importing %s:%s from legacy on-disk library.", library, item.getTitle());
                    controlCenter.solarnetLibrarianProtocol.sendItem(item);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                    alert("Unable to import message \"" + p.getItem().getTitle() + "\"");
                } finally {
                    synchronized (todo_count) {
                        --todo_count[0];
                        // Only an item reply can end the import. It then writes the marker file
                        // and tells the user.
                        if (todo_count[0] == 0) {
                            Log.info("CC3000", "Legacy on-disk library import complete.");
                            try {
                                FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
                            } catch (Exception ex) {
                                Log.error("CC3000", ex);
                            }
                            info("Import complete.");
                        }
                    }
                }
            }

            @Override
            public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
                String library_name = p.getLibraryName();
                try {
                    String[] items = p.getItems();
                    synchronized (todo_count) {
                        --todo_count[0];
                        todo_count[0] += items.length;
                    }
                    for (String i : items) {
                        librarian.requestLibraryItem(library_name, i);
                    }
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                    alert("Error while importing library \"" + library_name + "\": " + ex.toString());
                }
            }

            @Override
            public void libraryListPacket(LibrarianLibraryListPacket p) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ListSelectionDialog d = new ListSelectionDialog();
                        String[] libraries_to_import = d.getSelection("Please select which of the libraries you would like to import.", "Import", p.getLibraries());
                        if (libraries_to_import != null) {
                            synchronized (todo_count) {
                                todo_count[0] += libraries_to_import.length;
                            }
                            for (String l : libraries_to_import) {
                                try {
                                    librarian.requestLibraryItemList(l);
                                } catch (Exception ex) {
                                    Log.error("CC3000", ex);
                                    alert("Unable to import library \"" + l + "\": " + ex);
                                }
                            }
                        } else {
                            librarian.removeListener(handler);
                        }
                    }
                });
            }
        });

        try {
            librarian.requestLibraryList();
        } catch (Exception ex) {
            Log.error("CC3000", ex);
        }
    }

    /**
     * When proscriptive is true the default size is always returned. On a 1920x1080 screen that is
     * min(1919,1900) by min(1048,1060), so 1900x1048. Otherwise the current size is kept unless it
     * is under 100 pixels high.
     */
    public static Dimension getFrameSize(boolean proscriptive) {
        Rectangle scr = getMaximumWindowBounds();
        Dimension d = null;
        if (!proscriptive || frame != null) {
            d = frame.getSize();
        }
        if (proscriptive || d == null || d.height < 100) {
            d = new Dimension(Math.min(scr.width - 1, 1900), Math.min(scr.height - 32, 1060));
        }
        
        // When the marker file exists, place the frame using the bounds of the second screen.
        try {
            if(f.exists()) {
                // x is the width of screen device index 1, and the frame is placed at that offset
                // with twice that width. Any failure, such as having fewer than two screen
                // devices, is ignored and d is still returned.
                int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().width;
                int y = 0;
                int width = x * 2;
                int height = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().height;
                frame.setBounds(x, y, width, height);
            }
        } catch (Exception e) {}

        return d;
    }

    @Override
    public int compare(UnitData o1, UnitData o2) {
        return o1.id.compareToIgnoreCase(o2.id);
    }

    public Component findActiveTab() {
        return topLevelTabs == null ? null : traverseTabs(topLevelTabs);
    }

    /**
     * Always starts from topLevelTabs and goes down through selected nested tabbed panes to the
     * innermost selected component. Returns null if a pane has nothing selected.
     */
    private Component traverseTabs(Component startingComp) {
        Component comp = null;
        JTabbedPane pane = topLevelTabs;
        while (pane != null && (comp = pane.getSelectedComponent()) instanceof JTabbedPane) {
            pane = (JTabbedPane)comp;
        }
        return comp;
    }

    @Override
    public void stateChanged(ChangeEvent ev) {
        Component comp = traverseTabs((Component)ev.getSource());
        if (comp == null) {
            return;
        }
        // Peeked before the push, so lastTab is the previously shown tab. The previous tab is made
        // inactive before the new one is made active.
        Component lastTab = tabHistory.peek();
        tabHistory.push(comp);
        if (comp instanceof CmsUnitManagementPane) {
            cmsUnitMenu.setEnabled(true);
        } else {
            cmsUnitMenu.setEnabled(false);
        }

        if (lastTab instanceof ControlCenterTab) {
            ((ControlCenterTab)lastTab).inactiveTab();
        }

        if (comp instanceof ControlCenterTab) {
            ((ControlCenterTab)comp).activeTab();
        }
    }

    public void enableCmsUnitMenu(final boolean enable) {
        // Runs on the event dispatch thread, as Swing requires, whatever thread calls it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (JMenuItem i : cmsMenuItems) {
                    i.setEnabled(enable);
                }
            }
        });
    }

    public void disableIntensityCurveMenuItem() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                intensityCurveMenuItem.setEnabled(false);
            }
        });
    }

    public void enableNtcipMenu(final boolean enabled) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                menuItemNtcip.setEnabled(enabled);
            }
        });
    }

    public void enableRadarMenu(final boolean enabled) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                menuItemRadar.setEnabled(enabled);
            }
        });
    }

    /**
     * Only looks at the direct selection of mainTabs. It returns null for any other component,
     * including a nested tabbed pane.
     */
    public CmsUnitManagementPane getCurrentPane() {
        Component current = mainTabs.getSelectedComponent();
        if (current instanceof CmsUnitManagementPane) {
            return (CmsUnitManagementPane)current;
        } else {
            return null;
        }
    }


    /**
     * Rebuilds the sub-organizations menu from the given organization list: the master
     * organization first, then the enabled sub-organizations of that master.
     * @param msg the organization list
     */
    private void populateSubOrganizationsSubMenu(MsgOrganizationList msg) {

        if(msg == null || menuItemSubOrganizations == null || currentSolarNetOrganizationID == null) {
            return;
        }

        boolean separatorAdded = false;
        String masterOrgName = null;
        List<MsgOrganizationList.Organization> subOrgList = new ArrayList<>();
        JRadioButtonMenuItem menuItem;
        ButtonGroup buttonGroup = new ButtonGroup();
        
        // First prune the entries we are about to re-add.
        menuItemSubOrganizations.removeAll();
        
        // Disabled while rebuilding. It is enabled again only if at least one entry gets added, so
        // an empty or unmatched list leaves it empty and disabled.
        if(menuItemSubOrganizations.isEnabled()) {
            menuItemSubOrganizations.setEnabled(false);
        }

        if(msg.organizations == null || msg.organizations.length < 1) {
            return; // no use continuing
        }

        // Falls back to the current organization when no master ID is set or the master ID is
        // blank.
        String masterOrgId = currentSolarNetOrganizationID;
            
        if( currentSolarNetMasterOrganizationID != null && ! currentSolarNetMasterOrganizationID.trim().isEmpty() ) {
            masterOrgId = currentSolarNetMasterOrganizationID;
        }

        for (MsgOrganizationList.Organization org : msg.organizations) { // O(n)
            if (org.id.equals(masterOrgId)) {
                masterOrgName = org.name;
                break;
            }
        }
        
        // Sub-organizations are listed only when the master organization is found with a non-blank
        // name.
        if (masterOrgName != null && ! masterOrgName.trim().isEmpty() ) {
            
            for (MsgOrganizationList.Organization org : msg.organizations) { // O(n)
                
                // The current organization is left out of the list, and so are organizations with
                // no master.
                if (org.id.equals(currentSolarNetOrganizationID) || org.masterOrgId == null) {
                    continue;
                }

                if ( org.masterOrgId.equals(masterOrgId) && org.enabled ) { // it's a sub-org of the master org and it's enabled
                    subOrgList.add(org);
                }
            }
        } 
               
        if(masterOrgName != null && ! "".equals(masterOrgName)) {

            String menuItemName;
            
            // put the main organization at the top/beginning of the list
            menuItemName = "<- | " + masterOrgName;
            menuItem = new JRadioButtonMenuItem(menuItemName);

            // Copied into locals so the listener captures this entry's values.
            String orgName = masterOrgName;
            String orgID = masterOrgId;

            menuItemSubOrganizations.add(menuItem);
            buttonGroup.add(menuItem);

            menuItem.addActionListener(ev -> {
                new Thread(() -> switchOrganization(orgID, orgName), "SwitchOrganization").start();
            });

            if(!separatorAdded) {
                menuItemSubOrganizations.add(new JSeparator());
                separatorAdded = true;
            }
        } 
        

        for(MsgOrganizationList.Organization org : subOrgList) {

            if(!separatorAdded) {
                separatorAdded = true;
            }

            // There may be sub-orgs with their own sub-orgs, but only a depth of one is covered.
            
            String menuItemName = "-> | " + org.name;
            menuItem = new JRadioButtonMenuItem(menuItemName);
            menuItemSubOrganizations.add(menuItem);
            buttonGroup.add(menuItem);

            menuItem.addActionListener(ev -> {
                new Thread(() -> switchOrganization(org.id, org.name), "SwitchOrganization").start();
            });

        }
        
        
        if(!menuItemSubOrganizations.isEnabled() && menuItemSubOrganizations.getMenuComponents().length > 0) {
            menuItemSubOrganizations.setEnabled(true);
        }
        
        
        menuItemSubOrganizations.revalidate();
        menuItemSubOrganizations.repaint();
    }
    
    
    /**
     * Builds the whole menu bar: Application, Organization, the unit menu titled with CMS_NAME,
     * and Help. Many items are stored in public fields so other code can select, enable or hide
     * them. preferences must already be set, because several items read their start state from it
     * while the menu is built.
     */
    public JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu menu;
        JMenu submenu;
        JMenu subsubmenu;
        JMenuItem menuItem;
        ButtonGroup buttonGroup;
        
        // Builds the Application Menu
        menu = new JMenu(TR.get("Application"));
        menu.getAccessibleContext().setAccessibleDescription("Save and Load Messages.");
        menuBar.add(menu);
        
        submenu = new JMenu(TR.get("Log-In"));
        menu.add(submenu);
        
        menuItem = new JMenuItem(TR.get("Log In as Temporary User"));
        menuItem.setToolTipText(TR.get("Allows one to log-in as a different user in the current organization."));
        submenu.add(menuItem);
        
        // Switches to another user without dropping the current one. The dialog starts prefilled
        // with the active credential, and nothing happens if it is cancelled. The reply handler is
        // queued before the request is sent so the response can be matched to it. The new
        // credential only takes effect inside that handler, on success.
        menuItem.addActionListener((ev) -> {
            // open the login dialog to get the new organization, username and password
            SolarNetLoginDialog d = new SolarNetLoginDialog();
            d.getLogin(serverCredential.organization, serverCredential.username, serverCredential.password, false);
            if(d.canceled == false){
                final String org = d.getOrganization();
                final String user = d.getUsername();
                final String pass = d.getPassword();
                
                AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>() {
                    @Override
                    public void run(MsgResponse o) {
                        if (o.success) {
                            // The credential in use is pushed only after the server accepts the
                            // new login, so a refused login leaves the stack as it was. push()
                            // adds at the head and the logout handler takes from the head with
                            // pollFirst(), so switches unwind in reverse order. For example, after
                            // A then B then C the stack holds [B, A], and two logouts restore B
                            // and then A.
                            credentialQueue.push(serverCredential);
                            ServerCredential credential = new ServerCredential();
                            credential.organization = org;
                            credential.username = user;
                            credential.password = pass;
                            serverCredential = credential;
                            solarnetAccount = o.account;
                            logoutMenuItem.setVisible(true);
                            adaptToNewAccount();
                        }
                        else {
                            CommandCenter.alert(TR.get("Unable to log in:") + " " + o.reason);
                        }
                    }
                };

                MsgAuthenticate msg = new MsgAuthenticate();
                msg.organization = org;
                msg.username = user;
                msg.password = pass;

                try {
                    messageResponseQueue.add(r);
                    solarnetControlProtocol.sendMessage(msg);
                }
                catch (IOException ex) {
                    Log.error("CC3000", ex);
                    CommandCenter.alert(TR.get("Error sending log-in request"));
                }
            }

        });
        
        menuItem = logoutMenuItem = new JMenuItem(TR.get("Log Out Temporary User"));
        menuItem.setToolTipText(TR.get("Switches back to the user / organization prior to a user / organization switch."));
        submenu.add(menuItem);
        menuItem.setVisible(false);
        
        menuItem.addActionListener((ev) -> {
            // The head credential is removed before the server answers. The logout item's
            // visibility is updated at once from what is left, and again in the reply handler. A
            // null result means the stack was empty, and then nothing is sent.
            ServerCredential cred = credentialQueue.pollFirst();
            
            logoutMenuItem.setVisible(!credentialQueue.isEmpty());
            if (cred != null) {
                final String org = cred.organization;
                final String user = cred.username;
                final String pass = cred.password;

                AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>() {
                    @Override
                    public void run(MsgResponse o) {
                        if (o.success) {
                            // The whole saved ServerCredential object is restored. It is not
                            // rebuilt field by field as the login path does.
                            serverCredential = cred;
                            solarnetAccount = o.account;
                            logoutMenuItem.setVisible(!credentialQueue.isEmpty());
                            adaptToNewAccount();
                        }
                        else {
                            CommandCenter.alert(TR.get("Unable to log in:") + " " + o.reason);
                        }
                    }
                };

                MsgAuthenticate msg = new MsgAuthenticate();
                msg.organization = org;
                msg.username = user;
                msg.password = pass;
                
                try {
                    messageResponseQueue.add(r);
                    solarnetControlProtocol.sendMessage(msg);
                }
                catch (IOException ex) {
                    Log.error("CC3000", ex);
                    CommandCenter.alert(TR.get("Error sending log-in request"));
                }
            }
        });
        
        
        submenu.add(new JSeparator());
        
        menuItem = new JMenuItem(TR.get("Reset Log-In Credentials"));
        submenu.add(menuItem);
        menuItem.addActionListener((ev) -> {
            int response = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to forget your login credentials?"), TR.get("Forget Login Credentials"), JOptionPane.YES_NO_OPTION); 
            if (response != JOptionPane.YES_OPTION) {
                return;
            }
            
            // Removes the stored organization, username and password and turns off "Remember
            // SolarNet Login", so they are no longer saved for a later login.
            preferences.remove("SolarNet Organization");
            preferences.remove("SolarNet Username");
            preferences.remove("SolarNet Password");
            preferences.putBoolean("Remember SolarNet Login", false);

        });

        menu.add(new JSeparator());
        
        // All language items share one ButtonGroup, so only one shows as selected. Each passes a
        // fixed lowercase key to setInterfaceLanguage, not its translated label.
        menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the language used in the application interface."));
        menu.add(submenu);
        
        
        buttonGroup = new ButtonGroup();
        menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener((ev)-> {
            setInterfaceLanguage("english");
            
        });
        
        
        menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener((ev)-> {
            setInterfaceLanguage("spanish");
            
        });
        
        
        menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener((ev)-> {
            setInterfaceLanguage("french");
            
        });
        
        menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener((ev)-> {
            setInterfaceLanguage("portuguese");
            
        });
        
        menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener((ev)-> {
            setInterfaceLanguage("dutch");
            
        });
        
        menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener((ev)-> {
            setInterfaceLanguage("german");
            
        });

        menu.add(new JSeparator());
        
        menuItem = new JMenuItem(TR.get("Terms and Conditions"));
        menu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
                // query = true asks the server for the current terms. Setting them uses query =
                // false together with terms, as in "Set Command Center Terms of Service". The
                // SMARTZONE flag goes with both requests.
                msg.query = true;
                msg.smartzone = SMARTZONE;
                carrierControlProtocol.send(msg);
            } catch(Exception | Error ex) {
                Log.warn("CC3000", ex);
            }
        });
        
                
        menuItem = new JMenuItem(TR.get("Release Notes"));
        menu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                MsgRevisionNotes msg = new MsgRevisionNotes();
                msg.query = true;
                carrierControlProtocol.send(msg);
            } catch(Exception | Error ex) {
                Log.warn("CC3000", ex);
            }
        });

        menuItem = new JMenuItem(TR.get("Check for updates"));
        menu.add(menuItem);
        menuItem.addActionListener((ev)->{
            // The update check runs on its own thread so the menu action returns at once.
            new Thread() {
                @Override
                public void run(){
                    checkForApplicationUpdates(true);
                }
            }.start();
        });

        menuItem = developmentReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Releases"));
        // Starts from the saved preference, off by default. Each toggle writes the new state back.
        menuItem.setSelected(preferences.getBoolean("Command Center Use Development Upgrades", false));
        menu.add(menuItem);
        menuItem.addActionListener((e)->{
            System.out.println("Setting to " + developmentReleasesMenuItem.isSelected());
            preferences.putBoolean("Command Center Use Development Upgrades", developmentReleasesMenuItem.isSelected());
        });

        // Writes a marker file in the working directory. The menus here branch on SMARTZONE when
        // they are built, so the change shows only after a restart.
        menuItem = tmpSmartzoneMenuItem = new JMenuItem("Enable SmartZone");
        menu.add(menuItem);
        menuItem.addActionListener((e)->{
            try {
                FileUtils.writeFile(new File("smartzone_dev.go"), "Go SmartZone!");
                CommandCenter.info("Configured Command Center to be SmartZone. Please restart Command Center.");
            } catch (Exception e1) {
                Log.error("CC3000", e1);
                CommandCenter.alert("Unable to write SmartZone file: " + e1);
            }
        });


        // Exists only in SmartZone builds. The state is saved under the same preference key it is
        // read from.
        if (SMARTZONE) {
            menu.add( new JSeparator() );
            singleSubOrgLogin = new JCheckBoxMenuItem(TR.get("Automatically Log In to Single Jobsite"));
            singleSubOrgLogin.setToolTipText(TR.get("<html>When the current organization has only one jobsites, <br>this option will allow the user to login directly into the jobsite <br>instead of the organizaiton used during the login.</html>"));
            singleSubOrgLogin.setEnabled(true);
            singleSubOrgLogin.setSelected(preferences.getBoolean("Automatically Log In to Single Jobsite", false));
            menu.add(singleSubOrgLogin);
            singleSubOrgLogin.addActionListener((e)->{
                preferences.putBoolean("Automatically Log In to Single Jobsite", singleSubOrgLogin.isSelected());
            });
        }

        menu.add(new JSeparator());

        menuItem = new JMenuItem(TR.get("Exit"));
        menu.add(menuItem);
        menuItem.addActionListener((ActionEvent arg0) -> {
            handleClosing();
        });
        
        menu = solarnetMenu = new JMenu(" " + TR.get("Organization"));
        menu.getAccessibleContext().setAccessibleDescription(TR.get("Manage settings on the SolarNet server."));
        menuBar.add(menu);
        
        menuItem = organizationSettingsMenuItem = new JMenuItem(TR.get("Organization Settings..."));
        menu.add(menuItem);
        menuItem.addActionListener((ActionEvent arg0) -> {
            // The field holds the dialog only while show() runs and is set back to null when it
            // returns.
            organizationSettingsDialog = new OrganizationSettingsDialog(frame);
            organizationSettingsDialog.currentSettings(organizationSettings);
            organizationSettingsDialog.show();
            organizationSettingsDialog = null;
        });
        
        menuItem = new JMenuItem(TR.get("My Account..."));
        menu.add(menuItem);
        menuItem.addActionListener((ev) -> {
            // The account holds the notification window in milliseconds, and the dialog is given
            // seconds. 300000 ms shows as 300.
            MySolarnetAccountDialog d = new MySolarnetAccountDialog(frame, solarnetAccount.fullName, solarnetAccount.email, solarnetAccount.notificationWindowMillis/1000);
            MsgUserAccount modification = d.getSomething(null);
            // A null result means the dialog was cancelled. Otherwise the local account copy is
            // updated first, and that whole account is then sent with MsgCreateAccount.
            if (modification != null) {
                solarnetAccount.fullName = modification.fullName;
                solarnetAccount.email = modification.email;
                solarnetAccount.password = modification.password;
                solarnetAccount.notificationWindowMillis = modification.notificationWindowMillis;
                
                try {
                    solarnetControlProtocol.sendMessage(new MsgCreateAccount(solarnetAccount));
                } catch (Exception ex) {
                    Log.warn("CC3000", ex);
                }
            }
        });
        
        
        menuItem = solarnetLogsMenuItem = new JMenuItem(TR.get("Logs..."));
        menu.add(menuItem); 
        menuItem.addActionListener((ev) -> {
            
            try {
                // The log dialog is created on first use and reused after that.
                if(solarnetLogDialog == null) {
                    solarnetLogDialog = new SolarNetLogDialog(mainFrame);
                }

                solarnetLogDialog.viewLogs(controlCenter);
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        });
        
        
        menuItem = solarnetLibraryBoardMenuItem = new JMenuItem(TR.get("Library Display Panel..."));
        menu.add(menuItem);
        menuItem.addActionListener((ActionEvent arg0) -> {
            try {
                // The dialog is created once. Each time, the library description with font
                // families is requested before the dialog is shown.
                if(libraryDisplayPanelConfigurationDialog == null) {
                    libraryDisplayPanelConfigurationDialog = new LibraryDisplayPanelConfigDialog(frame);
                }

                MsgLibraryDescription msg = new MsgLibraryDescription();
                msg.query = true;
                msg.availableFontFamilies = true;
                solarnetControlProtocol.sendMessage(msg);

                libraryDisplayPanelConfigurationDialog.show(this);    
                
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        });

        menu.add(new JSeparator());

        menuItem = new JMenuItem(TR.get("Export Units to Text..."));
        menu.add(menuItem);
        menuItem.addActionListener((ev) -> {
            Log.info("CC3000", "Starting CSV export wizard");
            try {
                OrganizationExportDataDialog.show(frame, serverCredential.organization, getAssets().values());
            } catch(Exception ex) {
                Log.error("CC3000", ex);
            }
        });
        
        menuItem = new JMenuItem(TR.get("Bad Battery Report"));
        menu.add(menuItem);
        menuItem.addActionListener((listener)-> {
            Log.info("CC3000", "Making a request for the bad battery report");
            MsgGetBadBatteryReport msg = new MsgGetBadBatteryReport();
            msg.isRequest(true);
            try {
                carrierControlProtocol.send(msg);
            } catch(IOException ex) {
                Log.warn("CC3000", ex);
            }
        });

        
        menuItem = new JMenuItem(TR.get("Software Version Report"));
        // Besides the menu, this item is also kept in powerComponents.
        powerComponents.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener((e)-> {
            MsgGetReleasedTRAFIXVersions msg = new MsgGetReleasedTRAFIXVersions();
            msg.isRequest(true);
            try {
                carrierControlProtocol.send(msg);
            } catch(IOException ex) {
                Log.error("CC3000", ex);
            }
        });

                
        menuItem = new JMenuItem(TR.get("Organization Unit Time Report"));
        powerComponents.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener((e)-> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.getUnitTimes = true;
                msg.organizationID = currentSolarNetOrganizationID;
                msg.organizationName = currentSolarNetOrganizationName;
                carrierControlProtocol.send(msg);
            } catch (Exception ex) {
                Log.warn("CC3000", ex);
            }
        });
        

        menuItem = new JMenuItem(TR.get("Unit Cell Service Report"));
        menu.add(menuItem);
        menuItem.addActionListener((ev) -> {
            Log.info("CC3000", "Starting CSV export wizard");
            try {
                OrganizationConnectivityExportDialog.show(frame, serverCredential.organization, getAssets().values());
            } catch(Exception ex) {
                Log.error("CC3000", ex);
            }
        });



        // This item exists only when "ctl_devel.txt" is present in the working directory at the
        // moment the menu is built.
        if (new File("ctl_devel.txt").exists()) {
            menuItem = new JMenuItem(TR.get("Unit Connectedness Report"));
            menu.add(menuItem);
            menuItem.addActionListener((ev) -> {
                Log.info("CC3000", "Requesting the connectedness report");

                MsgConnectednessHistory msg = new MsgConnectednessHistory();
                msg.query = true;
                // 1000 × 60 × 60 = 3,600,000 ms, one hour.
                msg.window = 1000*60*60;// 1 hour
                msg.summaryOnly = true;
                msg.unit = null;
                msg.organization = null;

                try {
                    solarnetControlProtocol.sendMessage(msg);
                } catch (Exception | Error ex) {
                    warn(ex);
                }
            });
        }
        
        menu.add(new JSeparator());
        
        menuItem = solarnetStatusMessageMenuItem = new JMenuItem(TR.get("Set Command Center Status Message"));
        menu.add(menuItem); 
        menuItem.addActionListener((ActionEvent arg0) -> {
            // The dialog starts with the current status text, or empty when there is none.
            LargeOptionDialog d = new LargeOptionDialog(frame,  TR.get("Status Message"), (statusMessage != null) ? statusMessage.message : "", TR.get("Set Status"), TR.get("Cancel"), true, true);
            if (d.queryUser() == true) {
                // A fresh StatusMessage is stamped with the current time as its creation date. No
                // expiration is set here.
                MsgSetStatusMessage msg = new MsgSetStatusMessage(new StatusMessage());
                msg.message.creationDate = System.currentTimeMillis();
                msg.message.message = d.getText();
                try {
                    carrierControlProtocol.send(msg);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                    CommandCenter.alert(TR.get("Unable to set status message."));
                }
            }
            else {
                System.out.println("Cancel!");
            }
        });
         
        menuItem = solarnetClearStatusMessageMenuItem = new JMenuItem(TR.get("Clear Command Center Status Message"));
        menu.add(menuItem);
        menuItem.addActionListener((e)-> {
            try {
                // Clearing sends the current message back with its expiration set to now, instead
                // of a separate delete request.
                MsgSetStatusMessage msg = new MsgSetStatusMessage(statusMessage);
                msg.message.expirationDate = System.currentTimeMillis();
                carrierControlProtocol.send(msg);
                CommandCenter.info("Cleared the current status message");
            } catch (Exception ex) {
                Log.error("CC3000", ex);
                CommandCenter.alert(TR.get("Unable to clear status message"));
            }
        });
         
         
        menuItem = solarnetTermsOfServiceMenuItem = new JMenuItem(TR.get("Set Command Center Terms of Service"));
        menu.add(menuItem); 
        menuItem.addActionListener((e)-> {
            LargeOptionDialog d = new LargeOptionDialog(frame,  TR.get("Terms of Service"), "", TR.get("Set Terms"), TR.get("Cancel"), false, true);
            if (d.queryUser() == true) {
                MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
                msg.query = false;
                msg.terms = d.getText();
                msg.smartzone = SMARTZONE;
                try {
                    carrierControlProtocol.send(msg);
                } catch (Exception ex) {
                    Log.warn("CC3000", ex);
                    CommandCenter.alert("Unable to set Terms of Service: " + ex);
                }
            }
        });
         
        menuItem = commandCenterReleaseNotesMenuItem = new JMenuItem(TR.get("Enter Release Notes"));
        menu.add(menuItem); 
        menuItem.addActionListener((e)-> {
            // the first line of the text is the version, the rest are the notes
            LargeOptionDialog d = new LargeOptionDialog(frame,  TR.get("Editing Release Notes"), "1.1.38\n", TR.get("Commit"), TR.get("Cancel"), true, true);
            d.setCaretAtEnd();
            if (d.queryUser() == true) {
                String s = d.getText();
                // Everything before the first newline is the version and everything after it is
                // the notes. "1.1.38\nFixed X\nAdded Y" gives version "1.1.38" and notes "Fixed
                // X\nAdded Y".
                int n = s.indexOf('\n');
                String version = s.substring(0, n);
                String notes = s.substring(n+1);
                MsgRevisionNotes msg = new MsgRevisionNotes();
                msg.setNotes = true;
                msg.version = version;
                msg.notes = notes;
                
                try {
                    carrierControlProtocol.send(msg);
                }
                catch (Exception ex) {
                    Log.warn("CC3000", ex);
                    CommandCenter.alert("Unable to set Release Notes: " + ex);
                }
            }
        });

        
        if (SMARTZONE) {
            menuItem = new JMenuItem("Manage SmartZone Demos");
            menu.add(menuItem);
            menuItem.addActionListener((e) -> {
                try {
                    MsgOrganizationList.Organization[] organizations = null;
                    
                    // Uses the static controlCenter instance. Demos can only be managed with an
                    // account that may create organizations and once the organizations page
                    // exists. The manager is kept in demoCreator.
                    if (controlCenter.solarnetAccount.canCreateOrganizations == true && controlCenter.organizationsPage != null) {
                        organizations = controlCenter.organizationsPage.getOrganizationList();
                        demoCreator = new SmartZoneDemoManager(frame, organizations);
                    } else {
                        CommandCenter.alert("Please log in with organization creation permissons to manage SmartZone demos.");
                    } 
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });

            // App.hasThePower is read once, while the menu is built, so changing it later does not
            // add or remove these items.
            if (App.hasThePower) {
                menuItem = new JMenuItem("Performance Report");
                powerComponents.add(menuItem);
                menu.add(menuItem);
                menuItem.addActionListener((ev) -> {    
                    Log.info("CC3000", "Starting Performance Report");
                    try {
                        reportDialog = new OrganizationPerformanceReportDialog(this, frame, getAssets().values());
                    } catch(Exception ex) {
                        Log.error("CC3000", ex);
                    }
                });
            }
            menu.add(new JSeparator());

            // The SMARTZONE branch and the other branch both create this submenu, so
            // menuItemSubOrganizations is never null after this method returns.
            menuItemSubOrganizations = submenu = new JMenu("Switch to an organization or jobsite...");
            submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
            submenu.setEnabled(false);
            menu.add(submenu);

            // Starts disabled. The find dialog is created on first use and then reused.
            menuItemFindUnitInOrganization = menuItem = new JMenuItem(TR.get("Find Unit In Organization..."));
            menuItem.setEnabled(false);
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                if (findUnitInOrganizationDialog == null) {
                    findUnitInOrganizationDialog = new FindUnitInOrganizationDialog(this);
                }
                
                findUnitInOrganizationDialog.show();            
            });

            // Shown only when the marker file "hasconvertoldjobsitemenuitem" exists in the working
            // directory when the menu is built.
            File askmenuitem = new File("hasconvertoldjobsitemenuitem");
            if (askmenuitem.exists()) {
                menuItemConvertOldJobsites = menuItem = new JMenuItem(TR.get("Convert legacy jobsite(s) to suborgs..."));
                menuItem.setEnabled(true);
                menu.add(menuItem);
                menuItem.addActionListener((arg0) -> { convertJobsites(); });
            }
            if (App.hasThePower) {
                menuItem = new JMenuItem("Protocol Connection Report");
                powerComponents.add(menuItem);
                menu.add(menuItem);
                menuItem.addActionListener((ev) -> {    
                    Log.info("CC3000", "Starting Protocol Report Here");
                    try {
                        // Time Window:
                        long MILLISECONDS_PER_DAY = 86400000L;
            
                        // Generate Request:
                        MsgConnectionProtocolStats msg = new MsgConnectionProtocolStats();
                        msg.query = true;
            
                        // 86,400,000 × 7 = 604,800,000 ms, one week. MILLISECONDS_PER_DAY is a
                        // long, so the product is computed in long.
                        msg.window = MILLISECONDS_PER_DAY * 7;

                        msg.internalReport = true;

                        msg.debug = true;
            
                        try {
                            solarnetControlProtocol.sendMessage(msg);
                        } catch (Exception | Error ex) {
                            Log.error("CC3000", "Failed to request connection protocol stats", ex);
                        }

                    } catch(Exception ex) {
                        Log.error("CC3000", ex);
                    }
                });
            }

        }
        else {
            menu.add(new JSeparator());

            menuItemSubOrganizations = submenu = new JMenu("Switch to an organization or jobsite...");
            submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
            submenu.setEnabled(false);
            menu.add(submenu);

        }
        
        // This separator is kept in powerComponents together with the entries listed there.
        JSeparator jSeparator = new JSeparator();
        powerComponents.add(jSeparator);
        menu.add(jSeparator);

        menuItem = new JMenuItem(TR.get("Find Unit..."));
        powerComponents.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener((ActionEvent arg0) -> {
            if (findUnitDialog == null) {
                findUnitDialog = new FindUnitDialog(this);
            }
            findUnitDialog.show();
        });

        
        menuItem = new JMenuItem(TR.get("Debug Logs..."));
        powerComponents.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener((ev) -> {    
            try {
                MsgGetDebugLogs msg = new MsgGetDebugLogs();
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, 24 hours. The int product stays well below
                // Integer.MAX_VALUE.
                msg.window = 24*60*60*1000;
                carrierControlProtocol.send(msg);
            } catch(Exception ex) {
                Log.error("CC3000", ex);
            }
        });

        submenu = new JMenu(TR.get("Send Debug Command"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
        menu.add(submenu);
        powerComponents.add(submenu);
        
        
        menuItem = new JMenuItem(TR.get("Dump All Stacks"));
        submenu.add(menuItem);
        menuItem.addActionListener((ActionEvent arg0) -> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.dumpAllStacks = true;
                carrierControlProtocol.send(msg);
            }
            catch (IOException ex) {
                Log.error("CC3000", ex);
            }
        });


        menuItem = new JMenuItem(TR.get("Count MessageBoard Active Connectors"));
        submenu.add(menuItem);
        menuItem.addActionListener((ActionEvent arg0) -> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.countActiveConnectingThreads = true;
                carrierControlProtocol.send(msg);
            }
            catch (IOException ex) {
                Log.error("CC3000", ex);
            }
        });

        menuItem = new JCheckBoxMenuItem(TR.get("Debug SolarTrak Monitor"));
        submenu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                MsgDebug msg = new MsgDebug();
                // The checkbox state is read from the event source on every toggle and sent as
                // given, so each click sends the new on/off value.
                msg.debugSolarTrak = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                carrierControlProtocol.send(msg);
            } catch(Exception | Error ex) {
                Log.warn("CC3000", ex);
            }
        });

        menuItem = new JCheckBoxMenuItem(TR.get("Debug Inter-server Communication"));
        submenu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.debugServerConnections = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                carrierControlProtocol.send(msg);
            } catch(Exception | Error ex) {
                Log.warn("CC3000", ex);
            }
        });

        menuItem = new JCheckBoxMenuItem("Debug an organization");
        submenu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.debugOrganization = true;
                msg.organizationName = JOptionPane.showInputDialog("What is the name of the organization?");
                carrierControlProtocol.send(msg);
            } catch(Exception | Error ex) {
                Log.warn("CC3000", ex);
            }
        });

        submenu.addSeparator();

        menuItem = new JMenuItem(TR.get("Set Log Levels"));
        submenu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                // currentNonDefaultLogLevels starts as null and is passed to the dialog as it
                // stands.
                LogLevelControlDialog dialog = new LogLevelControlDialog(frame, currentNonDefaultLogLevels, carrierControlProtocol);
                dialog.show();
            } catch(Exception | Error ex) {
                Log.warn("CC3000", ex);
            }
        });
        
        submenu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Regenerate Interchange Unit Reports"));
        submenu.add(menuItem);
        menuItem.addActionListener((e) -> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.regenerateInterchangeReports = true;
                carrierControlProtocol.send(msg);
            }
            catch (IOException ex) {
                Log.error("CC3000", ex);
            }
        });        
        
        
        menuItem = new JMenuItem(TR.get("Request Upgrade failure report"));
        submenu.add(menuItem);
        menuItem.addActionListener((ActionEvent e) -> {
            try {
                MsgDebug msg = new MsgDebug();
                msg.upgradeReport = true;
                carrierControlProtocol.send(msg);
            } catch (IOException ex) {
                Log.error("CC3000", ex);
            }
        });
        
        
        menuItem = new JMenuItem(TR.get("Find Duplicate SolarComm units"));
        submenu.add(menuItem);
        menuItem.addActionListener((e)->{
            try{
                MsgDebug msg = new MsgDebug();
                msg.checkForDuplicateSolarcomms = true;
                carrierControlProtocol.send(msg);
            }
            catch(Exception | Error ex){
                Log.warn("CC3000", ex);
            }
        });
        
        menuItem = new JMenuItem(TR.get("Elimate Duplicates in SolarTech organization"));
        submenu.add(menuItem);
        menuItem.addActionListener((e)->{
            try{
                MsgDebug msg = new MsgDebug();
                msg.fetchDuplicateSolarcommsInSolarTechOrganization = true;
                carrierControlProtocol.send(msg);
            }
            catch(Exception | Error ex){
                Log.warn("CC3000", ex);
                CommandCenter.alert("Unable to eliminate duplicates: " + ex);
            }
        });

        menuItem = new JMenuItem(TR.get("Delete Font from Database Using md5 String"));
        submenu.add(menuItem);
        menuItem.addActionListener((e)->{
            try{
                MsgDebug msg = new MsgDebug();
                msg.deleteFontFromDatabase = true;
                // The md5 is sent as the raw text typed by the user, in the bracketed form the
                // prompt asks for.
                msg.targetDeleteFontMd5 = JOptionPane.showInputDialog("What is the md5 string of the font to remove? Use the format [##, ##, ##, ##]");
                carrierControlProtocol.send(msg);
            }
            catch(Exception | Error ex){
                Log.warn("CC3000", ex);
                CommandCenter.alert("Unable to purge font: " + ex);
            }
        });

        menuItem = new JMenuItem(TR.get("Debug SmartZone Scenarios"));
        submenu.add(menuItem);
        menuItem.addActionListener((e)->{
            try{
                MsgDebug msg = new MsgDebug();
                msg.debugSmartZoneScenarios = true;
                // Per the prompts, a blank organization or scenario ID means all of them.
                msg.organizationID = JOptionPane.showInputDialog("Enter the OrganizationID to debug (leave blank for all organizations)");
                msg.scenarioID = JOptionPane.showInputDialog("Enter the ScenarioID to debug (leave blank for all scenarios)");

                Object[] options = {"Turn On", "Turn Off"};
                // showOptionDialog returns the index of the chosen option, not a YES/NO code.
                // YES_OPTION equals 0, which matches options[0], "Turn On". Choosing "Turn Off"
                // (index 1) or closing the dialog (CLOSED_OPTION, -1) both send smartzoneDebugOn =
                // false.
                int selection = JOptionPane.showOptionDialog(frame, "Turn Debugging on or off for these scenarios?", "Debug On or Off?", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
                if(selection == JOptionPane.YES_OPTION){
                    msg.smartzoneDebugOn = true;
                } else {
                    msg.smartzoneDebugOn = false;
                }

                carrierControlProtocol.send(msg);
            }
            catch(Exception | Error ex){
                Log.warn("CC3000", ex);
                CommandCenter.alert("Unable to purge font: " + ex);
            }
        });
        

        menu.addSeparator();
        menuItem = new JMenuItem(TR.get("Reload unit From On-Disk Backup"));
        powerComponents.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener((ev) -> {    
          try {

            // Restores units from one or more JSON backup files, one MsgCreateUnit per file. Each
            // file is handled in its own try block, so a bad file is logged, its text dumped and
            // an alert shown, and the loop goes on with the next file.
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new ExtensionFilter(TR.get("Unit Info Backups"), new String[]{"json"}));
            chooser.setCurrentDirectory(new File(preferences.get("Unit Info Backup Directory", ".")));
            chooser.setMultiSelectionEnabled(true);
            int ret = chooser.showOpenDialog(frame);
            if (ret == JFileChooser.APPROVE_OPTION) {
                preferences.put("Unit Info Backup Directory", chooser.getCurrentDirectory().getAbsolutePath());
                for(File file : chooser.getSelectedFiles()){
                    // Starts as "" so the catch block below can still log it when reading the file
                    // throws before any text is loaded.
                    String json = "";
                    try{
                        Log.info("CC3000", "processing %s", file);
                        json = FileUtils.slurp(file).trim();

                        // fix mongo library output
                        json = json.replaceAll("ObjectId\\((.*?)\\)", "$1");// remove objectid
                        json = json.replaceAll("NumberLong\\((.*?)\\)", "$1");// remove numberlong wrapper
                        // NaN has no JSON number literal, so it is rewritten to -1 before Gson
                        // parses the text into BackupUnitInfo.
                        json = json.replaceAll("NaN", "-1");// replace NaN with -1

                        Gson gson = new Gson();
                        BackupUnitInfo b = gson.fromJson(json, BackupUnitInfo.class);

                        MsgCreateUnit m = new MsgCreateUnit();        
                        m.id = b._id;
                        // assetType is always 0 for restored units. It is not taken from the
                        // backup.
                        m.assetType = 0;
                        m.solarTrakSerialNumber = b.solarcommID;
                        // The backup's organization ID is used both as the unit's organization and
                        // as the reassignment target, so the unit ends up in the organization
                        // recorded in the backup.
                        m.organization = b.organizationID;
                        m.reassignOrganization = b.organizationID;
                        m.name = b.name;
                        m.connectionType = b.connectionType;
                        m.connectionAddress = b.address;
                        m.password = b.password;
                        m.description = b.description;
                        m.active = b.active;
                        m.deleted = b.deleted;
                        m.fixedLocation = b.fixedLocation;
                        m.solarcommID = b.solarcommID;
                        m.factorySerialNumber = b.factorySerialNumber;
                        m.locationOverride = b.locationOverride;
                        m.ntcipTransportType = b.ntcipTransportType;
                        m.mockUnitType = b.mockUnitType;
                        m.manufacturer = b.manufacturer;
                        m.model = b.model;
                        m.version = b.version;
                        m.initializationDate = b.initializationDate;
                        m.serviceRenewalDate = b.serviceRenewalDate;
                        m.servicePeriod = b.servicePeriod;
                        m.messageBoardType = b.messageBoardType;

                        Log.info("CC3000", "Restoring unit with message %s", m);        
                        solarnetControlProtocol.sendMessage(m);
                    }
                    catch(Exception | Error ex){
                        Log.error("CC3000", ex);
                        Log.error("CC3000", "processing:\n%s\n", json);
                        CommandCenter.alert("Error encountered: " + ex);
                    }
                }	
            }
          } catch(Exception | Error ex) {
            Log.error("CC3000", ex);
          }
        });

        // The title uses CMS_NAME, so it must be set before this runs. The menu starts disabled.
        menu = cmsUnitMenu = new JMenu(" " + CMS_NAME + " " + TR.get("Unit"));
        cmsUnitMenu.setEnabled(false);
        menu.getAccessibleContext().setAccessibleDescription(TR.get("Save and Load Messages."));
        menuBar.add(menu);
        
        menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
        menu.add(menuItem);
        // Only entries added to cmsMenuItems are tracked in that list. Some items in this menu,
        // such as photocell override, battery offset and module test, are not added.
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane;
                // Every handler in this menu casts the selected tab to CmsUnitManagementPane. A
                // selected tab of any other type throws ClassCastException. A null cast result is
                // checked only by the handlers that test for it.
                cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                QuickPicksDialog d = new QuickPicksDialog(frame);
                d.showDialog(cmsPane);
            }
        });
        menuItem = new JMenuItem(TR.get("Set Date/Time..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
                d.show();
            }
        });

        menuItem = menuItemPhotocell = new JMenuItem(TR.get("Set Photocell Limits..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
                d.show();
            }
        });
        
        menuItem = intensityCurveMenuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                IntensityCurveDialog d = new IntensityCurveDialog(frame);
                // A null curve means the dialog was cancelled. Otherwise the preset name and curve
                // are sent first, then the photocell limits from the same dialog.
                int[] curve = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);
                if (curve != null) {
                    cms.setIntensityCurve(d.getPresetName(), curve);
                    cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
                    alert(TR.get("The new intensity curve and photocell limits have been set."));
                }
            }
        });
        
        menuItem = menuItemPhotocellOverride = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.launchPhotocellOverrideDialog();
            }
        });
        
        menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                DebrisClearingDialog d = new DebrisClearingDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            }
        });
        menuItem = menuItemBatteryOffset = new JMenuItem(TR.get("Battery Voltage Offset..."));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
                // A null offset means cancelled. The offset is sent as a string configuration
                // variable.
                String offset = d.getOffset(cmsPane);
                if (offset != null) {
                    cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
                }
            }
        });

        menuItem = new JMenuItem(TR.get("Temperature Offset..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
                String offset = d.getOffset(cmsPane);
                if (offset != null) {
                    cmsPane.sendConfigurationVariable("Temperature Offset", offset);
                }
            }
        });

        menuItem = menuItemModuleTest = new JMenuItem(TR.get("Test Sign Panel..."));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                ModuleTestDialog d = new ModuleTestDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            }
        });

        menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Sign Panel Management..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            }
        });
        
        menuItem = menuItemPowerConservation = new JMenuItem(TR.get("Power Conservation..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                PowerConservationDialog d = new PowerConservationDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            }
        });

        menuItem = menuItemDisplayHistory = new JMenuItem(TR.get("Display History"));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CommandCenter.this.displayDialog = new UnitDisplayHistoryDialog(
                    (CmsUnitManagementPane)mainTabs.getSelectedComponent(),
                    CommandCenter.this
                );
            }
        });
        
        // "DIGI Modems"
        menuItem = menuItemDigiModems = new JMenuItem(TR.get("Digi Radio Modems..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(ev -> {
            ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).showDigiModemDialog();
        });
        
        // "LED Module Type"
        menuItemModuleType = submenu = new JMenu(TR.get("LED Display Module Type"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();

        menuItem = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V3");
            }
        });

        menuItem = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V4");
            }
        });
        
        menuItem = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V5");
            }
        });
        
        menuItem = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V3 HD");
            }
        });

        menuItem = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V4 HD");
            }
        });
        
        menuItem = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V6 19mm");
            }
        });

        menuItem = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setModuleType("V6 38mm");
            }
        });


        // Flashing Beacon Control Menu
        menuItemFlashingBeacons = submenu = new JMenu(TR.get("Signal Lamps"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the flashing signal lamps (optional hardware)"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();

        menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setFlashingBeaconsControl("on");
            }
        });

        menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Message Triggered"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setFlashingBeaconsControl("auto");
            }
        });

        menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.setFlashingBeaconsControl("off");
            }
        });




        // "Font Set"
        menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the Font Set used by the unit."));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();

        // Only one branch of font choices is built, decided by SolartechVsAgile.agility when the
        // menu is made. With agility on, menuItemFontUS and the other non-agile fields stay null.
        // With it off, menuItemFontAgile stays null. Code that selects these items has to allow
        // for the missing ones.
        if (SolartechVsAgile.agility) {
            menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("agile");
                }
            });
        }
        else {
            // The key sent is a fixed identifier, not the translated label, and the two often
            // differ. "US DOT" sends "english", "French Canadian" sends "canadian", and "French
            // Canadian MTO" sends "frenchcanadian". Change keys only together with whatever reads
            // them.
            menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("english");
                }
            });

            menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("us_road_safety_power_miser");
                }
            });
 
            menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("threeline");
                }
            });

            menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("international");
                }
            });

            menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("canadian");
                }
            });

            menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("frenchcanadian");
                }
            });


            menuItem = menuItemFontMTQ = new JRadioButtonMenuItem(TR.get("MTQ"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("mtq");
                }
            });

            menuItem = menuItemFontQuebec = new JRadioButtonMenuItem(TR.get("Quebec Road Safety"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cmsPane.sendFontList("quebec");
                }
            });
        }



        // "Ethernet Network Configuration"
        JMenuItem ethernetConfiguration = new JMenuItem(TR.get("Network Configuration"));
        menu.add(ethernetConfiguration);
        ethernetConfiguration.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                NetworkConfigurationDialog d = new NetworkConfigurationDialog(frame);
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // Here a missing unit tab is reported to the user instead of the handler failing
                // later.
                if (cms == null) {
                    alert(TR.get("Could not retrieve network configuration from unit."));
                    return;
                }

                // Both the current IP address and the stored configuration string are read from
                // the unit before the dialog opens.
                String currentIpAddress = cms.waitForConfigVariable("Ethernet IP Address");
                String configurationString = cms.waitForConfigVariable("Ethernet Network Configuration");

                NetworkConfiguration configuration = NetworkConfiguration.fromString(configurationString);
                // An unparseable configuration string is reported to the user, then replaced by a
                // "disabled" configuration with empty fields so the dialog can still open.
                if (configuration == null) {
                    alert(TR.get("Current network configuration is invalid."));
                    configuration = new NetworkConfiguration("disabled", "", "", "");
                }

                NetworkConfiguration newConfiguration = (NetworkConfiguration)d.getNetworkConfiguration(cms, currentIpAddress, configuration);
                if (newConfiguration != null) {
                    // The new configuration is stored on the unit as a string. As the alert says,
                    // the unit only uses it after a reboot.
                    cms.sendConfigurationVariable("Ethernet Network Configuration", newConfiguration.toString());
                    alert(TR.get("The network configuration has been updated.  You should now reboot the unit so that it will use the new network configuration."));
                }
            }
        });




        menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();

        subsubmenu = new JMenu(TR.get("Enabled"));
        subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
        submenu.add(subsubmenu);
        // This group replaces the one made just above and is shared by Central, Local and
        // Disabled. Central and Local sit in the "Enabled" submenu and Disabled sits one level up,
        // so the single group keeps all three mutually exclusive across both menu levels.
        buttonGroup = new ButtonGroup();

        menuItemNtcipOn = menuItem = new JRadioButtonMenuItem(TR.get("Central"));
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // The radio button has already changed state when this listener runs. On "No" the
                // pane's activeTab() is called before returning, and nothing is sent to the unit.
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided to cancel.
                    cmsPane.activeTab();
                    return;
                }

                // The community string is requested and then waited for. An empty string means
                // none is set, so the user is asked for one first. Cancelling that prompt leaves
                // the NTCIP mode untouched. If a string already exists, the mode is sent straight
                // away.
                cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
                String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");

                if ("".equals(communityString)) {
                    NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                    String password = d.getPassword();
                    if (password != null) {
                        cmsPane.setNtcipCommunityString(password);
                        cmsPane.setNtcipControl("on");
                    }
                }
                else {
                    cmsPane.setNtcipControl("on");
                }
            }
        });
        subsubmenu.add(menuItem);
        menuItemNtcipOff = menuItem = new JRadioButtonMenuItem(TR.get("Local"));
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided to cancel.
                    cmsPane.activeTab();
                    return;
                }

                cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
                String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");

                if ("".equals(communityString)) {
                    NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                    String password = d.getPassword();
                    if (password != null) {
                        cmsPane.setNtcipCommunityString(password);
                        cmsPane.setNtcipControl("off");
                    }
                }
                else {
                    cmsPane.setNtcipControl("off");
                }
            }
        });
        subsubmenu.add(menuItem);
        menuItemNtcipDisabled = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided to cancel.
                    cmsPane.activeTab();
                    return;
                }

                // Disabling does not need the community string, so no request is made and no
                // password prompt is shown.
                cmsPane.setNtcipControl("disabled");
            }
        });
        submenu.add(menuItem);


        menuItemAdaptiveBlanking = submenu = new JMenu(TR.get("Blanking Between Pages"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Adaptive Blanking"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        // Menu labels and stored values of "Power Saving Mode" do not line up by name. "On" sends
        // "on", "Automatic" sends "true", and "Disabled" sends "off". Keep these strings exactly
        // as they are when relabelling.
        menuItemAdaptiveBlankingForce = menuItem = new JRadioButtonMenuItem(TR.get("On"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Power Saving Mode", "on");
            });
        menuItemAdaptiveBlankingOn = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
            });
        menuItemAdaptiveBlankingOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
            });

        menuItemFailsafeBehavior = submenu = new JMenu(TR.get("Fail-Safe Behavior"));
        submenu.setToolTipText(TR.get("Select Fail-Safe behaviors"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        menuItemFailsafeOff = menuItem = new JRadioButtonMenuItem(TR.get("Sign Panel Off"));
        menuItem.setToolTipText(TR.get("Fail-Safe condition powers down the sign panel"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        // "Sign Panel Off" stores "off" and "Indicate Failure" stores "on" in "Failsafe Behavior".
        menuItem.addActionListener(ev -> ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Failsafe Behavior", "off"));
        menuItemFailsafeIndicateFailure = menuItem = new JRadioButtonMenuItem(TR.get("Indicate Failure"));
        menuItem.setToolTipText(TR.get("Fail-Safe condition displays small squares on each module to indicate failure"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Failsafe Behavior", "on"));

        menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        // The three choices store "always", "optimal" and "off" in "Incremental Pixel Failure
        // Detection Mode".
        menuItemIPFDAlways = menuItem = new JRadioButtonMenuItem(TR.get("On"));
        menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
            });
        menuItemIPFDOptimal = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
        menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
            });
        menuItemIPFDOff = menuItem = new JRadioButtonMenuItem(TR.get("Off"));
        menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
            });

        submenu = new JMenu(TR.get("Pixel Failure Detection Filtering"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the filtering on pixel failure detection reports from the display modules."));
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        // "Filtered" stores "on", "Test Mode" stores "test" and "Raw" stores "off" in "PFD
        // Filter".
        menuItemPfdFilterOn = menuItem = new JRadioButtonMenuItem(TR.get("Filtered"));
        menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are filtered"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "on"));
        menuItemPfdFilterTest = menuItem = new JRadioButtonMenuItem(TR.get("Test Mode"));
        menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are not filtered until the next reboot."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "test"));
        menuItemPfdFilterRaw = menuItem = new JRadioButtonMenuItem(TR.get("Raw"));
        menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are unfiltered and reflect transient noise"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "off"));

        menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        menuItemScrollingEnabledOn = menuItem = new JRadioButtonMenuItem(TR.get("Enabled"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // Only builds with SolartechVsAgile.solartech show the liability warning before
                // scrolling is enabled. Other builds send "true" at once.
                if (SolartechVsAgile.solartech) {
                    LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"), TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling text. Enable scrolling anyway?"), TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
                    if (d.queryUser() == true) {
                        cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
                    }
                    else {
                        // setSelected() on a radio menu item fires no ActionEvent. Re-selecting
                        // "Disabled" here therefore only brings the menu back in line with the
                        // unit, and no "false" value is sent. The field is assigned further down,
                        // but this listener reads it at click time, when it is already set.
                        menuItemScrollingEnabledOff.setSelected(true);
                    }
                }
                else {
                    cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
                }
            }
        });
        menuItemScrollingEnabledOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Scrolling Enabled", "false");
            }
        });


        menuItemRadar = submenu = new JMenu(TR.get("Set Radar Units"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the units used by the Radar Gun (MPH/KPH)"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        menuItemRadarMph = menuItem = new JRadioButtonMenuItem(TR.get("MPH"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided to cancel.
                    cmsPane.activeTab();
                    return;
                }
                cmsPane.setRadarUnits("MPH");
            }
        });
        menuItemRadarKph = menuItem = new JRadioButtonMenuItem(TR.get("KPH"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided to cancel.
                    cmsPane.activeTab();
                    return;
                }
                cmsPane.setRadarUnits("KPH");
            }
        });

        menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Auxiliary Port Sensor"));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                AuxiliaryPortSensorDialog d = new AuxiliaryPortSensorDialog(frame);
                // The pane keeps this dialog in auxSensorDialog, set before show() is called.
                cmsPane.auxSensorDialog = d;
                d.show(cmsPane);
            }
        });
        
        menuItemSmartzoneSensorRadarType = submenu = new JMenu(TR.get("SmartZone Sensor Radar Type"));
        submenu.setToolTipText(TR.get("Select radar type"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        buttonGroup = new ButtonGroup();
        menuItemSmartzoneSensorRadarTypeDR600 = menuItem = new JRadioButtonMenuItem(TR.get("DR600"));
        menuItem.setToolTipText(TR.get("Houston Radar DR600 Doppler radar"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        // The radar type is chosen by command-line arguments stored on the unit. DR600 stores an
        // empty string and SpeedLane Pro stores "--speedlanepro". The unit only uses the change
        // after a reboot, as the alert says.
        menuItem.addActionListener(ev -> {
            ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Radar Type Command-Line Arguments", "");
            CommandCenter.alert(TR.get("The SmartZone sensor radar type has been set. You should now reboot the unit so that it will use the new radar type."));
            });
        menuItemSmartzoneSensorRadarTypeSpeedLanePro = menuItem = new JRadioButtonMenuItem(TR.get("SpeedLane Pro"));
        menuItem.setToolTipText(TR.get("Houston Radar SpeedLane Pro side-fire radar"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(ev -> {
            ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Radar Type Command-Line Arguments", "--speedlanepro");
            CommandCenter.alert(TR.get("The SmartZone sensor radar type has been set. You should now reboot the unit so that it will use the new radar type."));
            });


        if (App.hasThePower) {
            menuItem = new JMenuItem(TR.get("Debug Doppler Radar Records"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cmsPane;
                    cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    DebugDopplerRadarRecordsDialog.show(
                            frame, 
                            cmsPane.unitData.solarnetID
                            );
                }
            });		
        }
        
        submenu = new JMenu(TR.get("System Reset"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        menuItem = new JMenuItem(TR.get("Run-Time Counter"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to reset the runtime counter.
                    return;
                }
                cmsPane.resetRuntimeCounter();
            }
        });
        submenu.add(menuItem);
        menuItem = new JMenuItem(TR.get("Sign Type"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to reset the sign type.
                    return;
                }
                cmsPane.resetSignType();
            }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Message Library"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // As the prompt says, resetting the message library also resets the schedules.
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to reset the message library.
                    return;
                }
                cmsPane.resetMessageLibrary();
            }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Schedules"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to clear the schedules.
                    return;
                }
                cmsPane.resetSchedulesAndEvents();
            }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to restore the factory settings.
                    return;
                }
                cmsPane.restoreFactorySettings();
            }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Master Reset"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to reset everything.
                    return;
                }
                cmsPane.masterReset();  
            }
        });        
        submenu.add(menuItem);

        submenu.addSeparator();

        menuItem = new JMenuItem(TR.get("Reprogram Display Modules"));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    // User decided not to reprogram the modules.
                    return;
                }
                cmsPane.reprogramDisplayModules();
            }
        });
        submenu.add(menuItem);

        menu.addSeparator();

        submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Retrieve radar statistics stored on the unit."));
        cmsMenuItems.add(submenu);
        menu.add(submenu);

        menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                Log.info("CC3000", "Radar Reading Statistics: asking user for filename.");
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{ "csv" }));
                Calendar c = Calendar.getInstance();
                // Calendar.MONTH counts from 0, so 1 is added to get the calendar month. The file
                // name is the unit name, the report kind and today's year-month-day.
                chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE))));
                int ret = chooser.showSaveDialog(frame);
                if (ret == JFileChooser.APPROVE_OPTION) {
                    cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
                }
                else {
                    Log.info("CC3000", "Radar Reading Statistics: user canceled the save dialog.");
                }
            }
        });
        menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{ "csv" }));
                Calendar c = Calendar.getInstance();
                chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE))));
                int ret = chooser.showSaveDialog(frame);
                if (ret == JFileChooser.APPROVE_OPTION) {
                    cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
                }
            }
        });                
        menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{ "csv" }));
                Calendar c = Calendar.getInstance();
                chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE))));
                int ret = chooser.showSaveDialog(frame);
                if (ret == JFileChooser.APPROVE_OPTION) {
                    cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
                }
            }
        });
        menuItem = new JMenuItem(TR.get("All"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                JFileChooser chooser = new JFileChooser();
                // Only a directory can be chosen here, because retrieveRadarAll writes several
                // files into it.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    cmsPane.retrieveRadarAll(chooser.getSelectedFile());
                }
            }
        });
        menu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent ev) {
                UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
                String password = d.getPassword();
                if (password != null) {
                    try {
                        // The passphrase is sent as its UTF-8 bytes. Every Java platform supports
                        // UTF-8; the catch is there only because getBytes(String) declares the
                        // checked exception.
                        byte[] secret = password.getBytes("UTF-8");
                        CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                        p.setCommSecret(secret);
                    }
                    catch (UnsupportedEncodingException ex) {
                        alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
                    }
                }
            }
        });

        menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent ev) {
                UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
                String username = d.getUsername();
                String password = d.getPassword();
                // Only the username is checked for null. The password is passed on exactly as the
                // dialog returns it.
                if (username != null) {
                    CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    p.setWebPassword(username, password);
                }
            }
        });

        menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override 
            public void actionPerformed(ActionEvent ev) {
                NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                String password = d.getPassword();
                if (password != null) {
                    CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    p.setNtcipCommunityString(password);
                }
            }
        });
        menuItem = new JMenuItem(TR.get("Manage Local TRAFIX Passwords"));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // Units running software earlier than "3.2.12" are refused before any request is
                // made.
                if (p.softwareVersionEarlierThan("3.2.12")) {
                    JOptionPane.showMessageDialog(frame, TR.get("Not supported on versions 3.2.12 and older"), TR.get("Not supported"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The user list is requested and then waited for, and the reply string is handed
                // to modifyTrafixUsers.
                p.requestConfigurationVariable("Trafix Users");
                String userString = p.waitForConfigVariable("Trafix Users");
                p.modifyTrafixUsers(userString);
            }
        });

        menuItem = menuItemDialASign = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // The board number is requested before the dialog opens, so the reply can arrive
                // while the dialog is up.
                p.requestConfigurationVariable("Message Board Number");
                new DialASignDialog(frame).manage(p);
            }
        });
        
        
        JSeparator separator = new JSeparator();
        powerComponents.add(separator);
        menu.add(separator);
        submenu = new JMenu(TR.get("I have the power!!!"));
        powerComponents.add(submenu);
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        menuItem = new JMenuItem(TR.get("Get a Standard Configuration Variable..."), KeyEvent.VK_S);
        submenu.add(menuItem);
        // Alt+S opens this item, and S is its mnemonic inside the menu.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    // The fixed list offers common variable names and starts on the last one
                    // chosen. The dialog returns an Object, so it is cast. Null means cancelled.
                    final String setting = (String)JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input the name of the configuration variable."),
                        TR.get("Config Variable"),
                        JOptionPane.PLAIN_MESSAGE,
                        null,
                        new String[] {
                        "SWZ Active",
                        "SWZ Master Unit",
                        "RST-V",
                        "MB_TYPE",
                        "Flashing Beacons",
                        "CPLD Version",
                        "GPS Debug",
                        "GPS Read Count",
                        "Reboot Reason",
                        "System Load Average",
                        "Free System Memory",
                        "Free Memory"
                    },
                        preferences.get("Last Standard Config Variable User Requested", "")
                    );
                    if (setting != null) {
                        preferences.put("Last Standard Config Variable User Requested", setting);
                        // The callback is queued under the variable name before the request goes
                        // out, so a fast reply always finds its handler. The reply is printed to
                        // stdout and also shown in an info dialog.
                        cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>() {
                            @Override
                            public void run(String arg) {
                                System.out.println(setting + ": " + arg);
                                info(setting + ": " + arg);
                            }
                        });
                        cms.requestConfigurationVariable(setting);
                    }
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Get a Configuration Variable..."), KeyEvent.VK_C);
        submenu.add(menuItem);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String setting = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input the name of the configuration variable."),
                        preferences.get("Last Manual Config Variable User Requested", "")
                    );
                    if (setting != null) {
                        preferences.put("Last Manual Config Variable User Requested", setting);
                        cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>() {
                            @Override
                            public void run(String arg) {
                                System.out.println(setting + ": " + arg);
                                info(setting + ": " + arg);
                            }
                        });
                        cms.requestConfigurationVariable(setting);
                    }
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String setting = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)")
                    );
                    if (setting != null) {
                         // The separator is "::". "Foo Bar::12" sends name "Foo Bar" and value
                         // "12".
                         String[] nv = setting.split("::");
                         cms.sendConfigurationVariable(nv[0], nv[1]);
                    }
                }
                else {
                    JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Send a Command..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if(cms != null){
                    final String command = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"),
                        preferences.get("Last Manual Command User Sent", "")
                    );
                    if(command != null){
                        preferences.put("Last Manual Command User Sent", command);
                        try {
                            // Text without ":::::" is sent whole as the command with an empty
                            // parameter. "reboot" sends ("reboot", ""), and "set:::::on" sends
                            // ("set", "on"). The separator here is five colons, unlike the
                            // two-colon form used by "Set a Configuration Variable".
                            if(command.indexOf(":::::") == -1) {
                                cms.sendCommand(command, "");
                            } else {
                                String[] nv = command.split(":::::");
                                cms.sendCommand(nv[0], nv[1]);
                            }

                        }
                        catch (IOException ex) {
                            Log.error("CC3000", ex);
                        }
                    }
                }
                else {
                    JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
                }
            }
        });
        
        submenu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Fetch a File..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a full filename to retrieve"),
                        preferences.get("Default File Download File", "")
                    );
                    if (filename != null) {
                        preferences.put("Default File Download File", filename);
                        cms.fetchFile(filename);
                    }
                }
                else {
                    JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Upload a File..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    // The chooser is created once and reused, so it opens in the last folder used
                    // during this session.
                    if (uploadFileChooser == null) {
                        uploadFileChooser = new JFileChooser();
                        uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        uploadFileChooser.setMultiSelectionEnabled(false);
                    }
                    int ret = uploadFileChooser.showOpenDialog(frame);
                    if (ret == JFileChooser.APPROVE_OPTION) {
                        File f = uploadFileChooser.getSelectedFile();
                        // The target path starts as "/" followed by the local file name, and can
                        // be edited before upload.
                        String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to upload"), "/" + f.getName());
                        if (filename != null) {
                            cms.putFile(filename, f);
                        }
                    }
                }
                else {
                    JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to upload a file."));
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Set a file executable..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a full filename to retrieve")
                    );
                    if (filename != null) {
                        cms.setFileExecutable(filename);
                    }
                }
                else {
                    JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Delete a File..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a full filename to retrieve")
                    );
                    if (filename != null) {
                        cms.deleteFile(filename);
                    }
                }
                else {
                    JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to delete file."));
                }
            }
        });

        menuItem = new JMenuItem(TR.get("Get a file MD5..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a fully qualified filename to md5:")
                    );
                    if (filename != null) {
                        cms.getFileMD5(filename);
                    }
                }
            }
        });

        menuItem = new JMenuItem(TR.get("Get a directory listing..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a fully qualified directory to list:")
                    );
                    if (filename != null) {
                        cms.getDirectoryList(filename);
                    }
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Create a directory..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a fully qualified directory name:")
                    );
                    if (filename != null) {
                        cms.createDirectory(filename);
                    }
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Get a file size..."));
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String filename = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Please input a fully qualified directory to list:")
                    );
                    if (filename != null) {
                        cms.getFileSize(filename);
                    }
                }
            }
        });
        
        submenu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Upgrade to Inhouse Release"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    cms.checkForUpgrade(true, true);
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {

                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[]{"stu"}));
                    chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
                    int ret = chooser.showOpenDialog(frame);
                    if (ret == JFileChooser.APPROVE_OPTION) {
                        preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
                        cms.upgrade(chooser.getSelectedFile());
                    }
                }
            }
        });        
        
        
        submenu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Fetch Debug Log"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String setting = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Which log tags do you want to filter:"),
                        lastLogTagUserRequested
                    );
                    lastLogTagUserRequested = setting;
                    if (setting != null) {
                        // The tags are typed comma-separated and split before sending. "A,B"
                        // becomes ["A", "B"].
                        cms.fetchDebugLog(0L, setting.split(","), -1);
                    }
                }
            }
        });

        menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    final String limit = JOptionPane.showInputDialog(
                        frame,
                        TR.get("Enter a limit on the number of logs to retrieve:"),
                        lastForensicLogLimitUserRequested
                    );
                    lastForensicLogLimitUserRequested = limit;
                    if (limit != null) {
                        // An empty entry sends 0, the same value the prompt starts with.
                        if(limit.length() > 0) {
                            cms.fetchForensicLog(Integer.parseInt(limit));
                        } else {
                            cms.fetchForensicLog(0);
                        }
                    }
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Fetch PFD Report"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    
                    try{
                        // Fetches the pixel-failure history file from the unit. The visualizer is
                        // built in the fetch callback from the returned bytes and only shown when
                        // it found data.
                        cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable<InfoFileManagementPacket>() {
                            @Override
                            public void run(InfoFileManagementPacket arg) {
                                InfoFileManagementPacket p = arg;
                                byte[] data = p.getData();
                                
                                // Module size in pixels is the board size divided by the module
                                // count along each axis, using integer division. A 96-pixel-wide
                                // board with 4 modules per row gives 24, and a 48-pixel-high board
                                // with 2 rows gives 24. modulesPerRow and rowCount must be
                                // nonzero.
                                PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth, cms.boardHeight, cms.boardWidth/cms.modulesPerRow, cms.boardHeight/cms.rowCount, data);
                                if(v.isEmpty == false){
                                    v.show(cms);
                                }
                            }
                        });
                    }
                    catch(Exception ex){
                        Log.warn("CC3000", ex);
                    }
                }
            }
        });
        
        submenu.addSeparator();
        
        
        menuItem = new JMenuItem(TR.get("Clear Debug Log"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    try {
                        cms.clearDebugLog();
                    }
                    catch (Exception ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Clear Local Unit Data Cache"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    cms.clearLocalCache();
                }
            }
        });
        
        menuItem = new JMenuItem(TR.get("Clear Password From Unit"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener((event) -> {
            CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            if (cms != null) {

                // The current account object is passed along with the request.
                cms.removeUnitPassword(solarnetAccount);
            }
        });

        submenu.addSeparator();

        menuItem = new JMenuItem(TR.get("Compass Data Request"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);

        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {

                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cms.testCompassReading();
            }
        });
        
        menuItem = new JMenuItem(TR.get("Compass Calibration Request"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {

                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cms.testCompassCalibration();
            }
        });


        menuItem = new JMenuItem(TR.get("Compass Install Calibrate"));
        cmsMenuItems.add(menuItem);
        submenu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {

                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                // The unit must be pointing north, and this overwrites its existing calibration.
                // It only proceeds on an explicit "Yes".
                int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure you want to remotely calibrate the unit? It must be pointing north. This will overwrite important existing calibration data."), TR.get("Confirm"), JOptionPane.YES_NO_OPTION);
                if(ret == JOptionPane.YES_OPTION){
                    cms.testCompassInstall();
                }
            }
        });

        menu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Check for Updates"));
        cmsMenuItems.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms != null) {
                    cms.checkForUpgrade(true, false);
                }
            }
        });

        
        // Provisioning and keyboard add-ons are only built when SolartechVsAgile.solartech is set.
        if (SolartechVsAgile.solartech) {
            menu.addSeparator();
            menuItem = new JMenuItem(TR.get("Provision Unit..."));
            cmsMenuItems.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    if (cms != null) {
                        cms.launchProvisionDialog();
                    }
                }
            });
            
            menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
            cmsMenuItems.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    if (cms != null) {
                        
                        JFileChooser chooser = new JFileChooser();
                        chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), new String[]{"kbd"}));
                        chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
                        int ret = chooser.showOpenDialog(frame);
                        if (ret == JFileChooser.APPROVE_OPTION) {
                            preferences.put("Keyboard Add-On Directory", chooser.getCurrentDirectory().getAbsolutePath());
                            cms.installKeyboard(chooser.getSelectedFile());
                        }
                    }
                }
            });
        }
        
        menu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Disconnect & Close"));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // The connection is dropped before the pane is closed.
                CmsUnitManagementPane pane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                pane.disconnect();
                pane.close();
            }
        });
        
        menu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Reboot Unit"));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                
                // Confirmation comes first. The selected tab is only looked up after "Yes", and a
                // missing tab is reported to the user.
                int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION) {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    if (cms != null) {
                        cms.rebootUnit();
                    }
                    else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to reboot it."));
                    }
                }
            }
        });
        
        
        
        
        // The glue takes up the free space, so the Help menu added after it sits at the right edge
        // of the bar.
        menuBar.add(Box.createHorizontalGlue());
        
        
        // Builds the Help menu last.
        menu = new JMenu(TR.get("Help"));
        menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
        menuBar.add(menu);
        
        menuItem = new JMenuItem(TR.get("Command Center Tutorial"));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI("http://docs.example/command-center/Command_Center_Tutorial.html"));
                }
                catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            }
        });
        
        
        menuItem = new JMenuItem(TR.get("Full Command Center User's Manual"));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI("http://docs.example/uploads/Command-Center-Manual.pdf"));
                }
                catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            }
        });

        
        
        menu.add(new JSeparator());

        
        menuItem = new JMenuItem(TR.get("About..."));
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                
                // Shows the app name, version string, running Java version and the number of
                // active threads at the moment of the click.
                JOptionPane.showMessageDialog(
                        mainFrame,
                        "<html>" + 
                                APP_NAME + 
                                TR.get(" version ") +
                                "1.1.38" +
                                "<br>(Java version " + System.getProperty("java.version") + ")<br>" +
                                Thread.activeCount() + " active threads." + 
                                "</html>",
                        TR.get("About ") + APP_NAME,
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });

        JButton eb = new JButton(TR.get("Exit"));
        eb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        
        // Called last, so every menu field it may touch has already been assigned.
        setSolarNetMenuBasedOnAccount();
        
        return menuBar;
    }
    private void warn(Throwable ex)
    {
        Log.warn("CC3000", ex);
    }

    public void setInterfaceLanguage(String language)
    {
        try 
        {
            FileUtils.writeFile("interface_language.cfg", language);
            alert(TR.get("You must restart the application in order for this change to take effect", language));
        }
        catch (Exception ex)
        {
            alert(TR.get("Unable to set the application language:", language) + " " + ex);
        }
    }
        
    public void createGUIComponentsIfNecessary()
    {
        if (topLevelTabs != null) return;
        
        mainTabs = new JTabbedPane();
        mainTabs.addChangeListener(this);
        
      //Connect alt + number keyboard shortcuts for selecting tabs
        for(int i = 0; i < 10; i++)
        {
            mainTabs.getInputMap(JTabbedPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt "+i),"Tab "+i);
            mainTabs.getActionMap().put("Tab "+i, new TabChangeAction(i > 0 ? i-1 : 9));
        }

        
        libraryManager = new MessageManagementPage(this);
        powerManagementPage = new PowerUnitMessageBoardPage(this,  solarnetLibrarianProtocol);
        rstManagementPage = new PowerUnitRadarSpeedTrailerPage(this);
        sltManagementPage = new PowerUnitSpeedLimitTrailerPage(this, false, solarnetLibrarianProtocol);
        powerArrowBoardPage = new PowerUnitArrowBoardPage(this);
        powerCameraPage = new PowerUnitCameraPage(this);
        solartrakManagementPage = new PowerUnitSolarTrakPage(controlCenter, false, localLibraries);
        foreignSensorsManagementPage = new PowerUnitForeignSensorsPage(controlCenter, false, localLibraries);
        solarCommTrafficSensorPage = new PowerUnitSolarCommSensorPage(this);
        mapPage = new MapPage(this, solarnetLibrarianProtocol, displayFontManager);

        if(SMARTZONE)
        {
        	smartzoneTabs = new JTabbedPane();
        	smartzoneTabs.addChangeListener(this);
        	
        	scenarioPage = new ScenarioPage(solarnetLibrarianProtocol, this);
            smartzoneTabs.addTab(TR.get("Scenarios"), scenarioPage);
            
            sensorsPage = new SmartZoneSensorsPage();
            smartzoneTabs.addTab(TR.get("Sensors"), sensorsPage);
            
            smartzoneTabs.addTab(TR.get("Assets"), mainTabs);
            
            
    	    smartZoneMapPage = new SmartZoneMapPage(this, solarnetLibrarianProtocol, displayFontManager);
    	    smartzoneTabs.add(TR.get("Map"), smartZoneMapPage);
            
            topLevelTabs = smartzoneTabs;  //Smartzone GUI
        }
        else
        {
        	topLevelTabs = mainTabs; //Standalone GUI
        }

        mainTabs.add(TR.get("Map"), mapPage);
    	mainTabs.add(TR.get("CMS Units"), powerManagementPage);
        if(rstManagementPage != null)
        	mainTabs.add(TR.get("RST"), rstManagementPage);
        
        if(sltManagementPage != null)
        	mainTabs.add(TR.get("SLT"), sltManagementPage);
        mainTabs.add(TR.get("Arrow Boards"), powerArrowBoardPage);
        mainTabs.add(TR.get("Cameras"), powerCameraPage);
        
        if(solartrakManagementPage != null)
            mainTabs.add(TR.get("SolarTrak"), solartrakManagementPage);
        
        if(foreignSensorsManagementPage != null)
            mainTabs.add(TR.get("Foreign Sensors"), foreignSensorsManagementPage);
        mainTabs.add(TR.get("SolarComm Traffic Sensors"), solarCommTrafficSensorPage);
        mainTabs.add(TR.get("Message Library"), libraryManager);
        
        pauseOnInactivity = new PauseOnInactivity(this);
    }
    
    private class TabChangeAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        
        final int target;
        
        public TabChangeAction(int t)
        {
            target = t;
        }
        
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            if(target < mainTabs.getTabCount())
            {
                mainTabs.setSelectedIndex(target);
            }
        }
    }

    @Override
    synchronized public void manageCmsUnit(UnitData cmsData, boolean switchTo)
    {
        if (!controlCenter.solarnetAccount.canConfigureUnit)
        {
            return;
        }

        int index = openCmsUnits.indexOf(cmsData);
        
        if (index == -1)
        {
            JLayeredPane p;
            
            boolean disconnect = false;

            String id = cmsData.id;
            
            if("ntcip".equals(cmsData.connectionType))
            {
            	mainTabs.addTab(id, p = new CmsNtcipUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
            }
            else
            {
            	mainTabs.addTab(id, p = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
            }
            try
            {
                mainTabs.setTabComponentAt(mainTabs.indexOfTab(id), new CloseableTabLabel(mainTabs, p));
            }
            catch (Exception ex)
            {
                Log.error("CC3000", ex);
            }
            
            openCmsUnits.add(cmsData);
            
            if (switchTo)
            {
                cmsUnitMenu.setEnabled(true);
                mainTabs.setSelectedIndex(mainTabs.getTabCount() - 1);
                    
                ((ControlCenterTab) p).activeTab();
            }
        }
        else
        {
            if (switchTo)
            {
                mainTabs.setSelectedComponent(findTabComponent(cmsData).getComponent());
            }
        }
    }
    
    synchronized public static void stopManagingCmsUnit(UnitData cmsData)
    {
        CmsUnitManager p = controlCenter.findTabComponent(cmsData);
        if (p != null)
        {
            p.close();
        }
    }
    
    private CmsUnitManager findTabComponent(UnitData cmsData)
    {
        for (Component comp : mainTabs.getComponents())
        {
            if (comp instanceof CmsUnitManager && cmsData.equals(((CmsUnitManager) comp).getUnitData()))
            {
                return (CmsUnitManager) comp;
            }
        }
        return null;
    }    

    public void removeUnit(CmsUnitManager p)
    {
        removeTab(p.getComponent());
        p.disconnect();
        p.finish();
        openCmsUnits.remove(p.getUnitData());
        SequenceChooser.unsetLibrarian(p.getUnitData().id);
        SequenceChooser.unsetMediaFetcher(p.getUnitData().id);
        if (libraryManager != null)
        {
            libraryManager.removeUnit(p.getUnitData().id);
        }
    }
    
    private void removeTab(Component p)
    {
        tabHistory.pop();
        if(mainTabs.getSelectedComponent() == p)
        {
            Component c = tabHistory.peek();
            while(c != null && mainTabs.indexOfComponent(c) == -1 && ! tabHistory.isEmpty())
            {
                tabHistory.pop();
                c = tabHistory.peek();
            }
            if(c != null && mainTabs.indexOfComponent(c) != -1)
            {
                mainTabs.setSelectedComponent(c);
            }
        }
        mainTabs.remove(p);
    }

    public final String[] fetchUpgradeMap(int majorVersion, boolean fetchInhouseMap)
    {
        URL[] urls;
        
        {
            if(SolartechVsAgile.solartech)
            {
                if(fetchInhouseMap)
                    urls = TRAFIX_INHOUSE_UPDATE_URLS[majorVersion-1];
                else
                    urls = TRAFIX_UPDATE_URLS[majorVersion-1];
            }
            else
            {
                if(fetchInhouseMap)
                    urls = AGILITY_INHOUSE_UPDATE_URLS[majorVersion-1];
                else
                    urls = AGILITY_UPDATE_URLS[majorVersion-1];
            }
        }
        
        for(URL url : urls)
        {
            try
            {
                        
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
                if(upgrade_map_fetch_date[majorVersion-1] > 0)
                    conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion-1]);

                conn.connect();
                    
                int response = conn.getResponseCode();
                if(response == HttpURLConnection.HTTP_OK)
                {
                    Object content = conn.getContent();
                    if(content instanceof InputStream)
                    {
                        upgrade_map_content[majorVersion-1] = FileUtils.slurp((InputStream)content).split("\n");
                        upgrade_map_fetch_date[majorVersion-1] = System.currentTimeMillis();
                        break;
                    }
                }
                else if(response == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    break;
                }

                conn.disconnect();

            } catch(UnknownHostException ex) {
            } catch(FileNotFoundException ex) {
                Log.error("CC3000", ex);
            } catch(IOException ex) {
                Log.error("CC3000", ex);
            }
        }
        return upgrade_map_content[majorVersion-1];
    }

    
    private final static class UpgradeInfo
    {
        public String version;
        public String url;
    	public String[] jarURLs;
    	public String commandLineAugment;
    }

    public static final UpgradeInfo fetchCC3000UpgradeMap()
    {
        URL[] urls;

        if(SolartechVsAgile.solartech)
            urls = CC_3000_UPDATE_URLS;
        else
            urls = AGILITY_3000_UPDATE_URLS;
        
        for(URL url : urls)
        {
            try
            {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
                if(cc3000_update_info_fetch_date > 0)
                    conn.setIfModifiedSince(cc3000_update_info_fetch_date);

                conn.connect();
                    
                int response = conn.getResponseCode();
                if(response == HttpURLConnection.HTTP_OK)
                {
                    Object content = conn.getContent();
                    if(content instanceof InputStream)
                    {
                    	String parts[] = FileUtils.slurp((InputStream)content).split("\t");
                    	latestCC3000Version = parts[0].trim();
                    	latestCC3000UpdateURL = parts[1].trim();
                        cc3000_update_info_fetch_date = System.currentTimeMillis();
                        break;
                    }
                }
                else if(response == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    break;
                }

                conn.disconnect();

            } catch(UnknownHostException ex) {
            } catch(FileNotFoundException ex) {
                Log.error("CC3000", ex);
            } catch(IOException ex) {
                Log.error("CC3000", ex);
            }
        }
        
        UpgradeInfo info = new UpgradeInfo();
        info.version = latestCC3000Version;
        info.url = latestCC3000UpdateURL;
        
        return info;
    }
   
    // Retrieve the upgrade information file for CommandCenter
    
    private final static UpgradeInfo fetchCommandCenterUpgradeMap()
    {
        URL[] urls = getUpgradeURLs();
        
        for(URL url : urls)
        {
            try
            {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
                if(cc3000_update_info_fetch_date > 0)
                    conn.setIfModifiedSince(cc3000_update_info_fetch_date);

                conn.connect();
                    
                int response = conn.getResponseCode();
                if(response == HttpURLConnection.HTTP_OK)
                {
                    Object content = conn.getContent();
                    if(content instanceof InputStream)
                    {
                    	String lines[] = FileUtils.slurp((InputStream)content).split("\n");
                    	
                        cc3000_update_info_fetch_date = System.currentTimeMillis();

                        UpgradeInfo info = new UpgradeInfo();

                    	String parts[] = lines[0].split("\t");
                    	info.version = parts[0];
                        info.url = parts[1];
                    	info.jarURLs = lines.length > 1 ? lines[1].split("\t") : new String[0];
                    	info.commandLineAugment = lines.length > 2 ? lines[2] : "";
                    	
                    	lastUpgradeInfo = info;

                        return info;
                    }
                }
                else if(response == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    return lastUpgradeInfo;
                }

                conn.disconnect();

            } catch(UnknownHostException ex) {
            } catch(FileNotFoundException ex) {
                Log.error("CC3000", ex);
            } catch(IOException ex) {
                Log.error("CC3000", ex);
            }
        }
        
        return null;
    }
    
    static URL[] getUpgradeURLs()
    {
    	URL[] urls = new URL[0];
    	
    	if(SMARTZONE)
    	{
    		
        	if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false))
        		urls = SMARTZONE_INHOUSE_UPDATE_URLS;
        	else
        		urls = SMARTZONE_UPDATE_URLS;
    	}
    	else
    	{
    		if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false))
    			urls = COMMAND_CENTER_INHOUSE_UPDATE_URLS;
    		else if(preferences.getBoolean("Command Center Use Pre-Release Upgrades", false))
            	urls = COMMAND_CENTER_PRERELEASE_UPDATE_URLS;
    		else
    			urls = COMMAND_CENTER_UPDATE_URLS;
    	}
    	return urls;
    }

    
    private static void checkForApplicationUpdates(boolean notifyIfNone)
    {
        try 
        {
            UpgradeInfo uinfo = fetchCommandCenterUpgradeMap();

            if(uinfo == null) 
            {
                // Failed to retrieve upgrade information
                if(notifyIfNone)
                    alert(TR.get("Unable to retrieve upgrade information."));
                return;
            }
            
            String newVersion = uinfo.version;
            
            if(newVersion != null && !"".equals(newVersion))
            {
                if(!Utilities.compareVersions("1.1.38", newVersion))
                {
                    // There is a new version.

                    if(!notifyIfNone && preferences.getBoolean("neverask.cc3000::::"+newVersion,  false))
                        return;

                    // Hold back the login while the upgrade is offered.
                    delayLoginForUpdate();
                    
                   
                    upgradeCommandCenter(uinfo);
                }
                else
                {
                    // Did not need to update
                    if(notifyIfNone)
                        info(APP_NAME + " " + TR.get("is up to date."));
                }
                return;
            }
            else
            {
                // No version information available.
                if(notifyIfNone)
                    alert(TR.get("Fetched upgrade information, but it appears to be corrupt. Please try again later."));
                return;
            }
		} catch (InterruptedIOException ex) {
        } catch (Exception ex) {
            Log.error("CC3000", ex);
            tryUpgradeOverTCP = true;
        } finally {
        	initialCheckForUpdateInProgress = false;
        	if(controlCenter != null)
        		endLoginDelayForUpdate();
        }
    }

	private static void delayLoginForUpdate()
	{
		synchronized(checkingForUpdateLock)
		{
			checkingForUpdateStartTime = 60 * 60 * 1000;
		}
	}

	private static void endLoginDelayForUpdate()
	{
		synchronized(checkingForUpdateLock)
		{
			checkingForUpdateStartTime = -1;
			checkingForUpdateLock.notifyAll();
		}
	}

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
				// The jars and the command line run after the restart, so they come only over HTTPS.
				if (!"https".equalsIgnoreCase(url.getProtocol()))
				{
					throw new IOException("Update downloads must use HTTPS: " + info[0]);
				}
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

			// The current organization is recorded before the requests below are sent, as their
			// replies are checked against it. Without the organizations page (accounts that can't
			// create organizations) the master organization stays the one of the login.
			currentSolarNetOrganizationID = id;
			if (controlCenter.organizationsPage != null)
				currentSolarNetMasterOrganizationID = controlCenter.organizationsPage.getMasterOrganizationId(organizationName);
			SmartZone.currentSolarNetOrganizationName = currentSolarNetOrganizationName = organizationName;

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

					if (SMARTZONE) {
						clearSmartzoneData();
						// Asked for only once the old data is cleared, so a quick answer is not cleared with it.
						ioThreadPool.submit(this::requestSmartzoneData);
					}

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

			// switchOrganization later replaces this title with the organization name alone for
			// accounts that can create organizations.
			frame.setTitle("Command Center [" + serverCredential.organization + ":" + serverCredential.username + "]");
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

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

	class MyCarrierControlPacketHandler extends CarrierControlPacketHandler {
		@Override
		public void logLevels(MsgLogLevels msg) {
			if(!msg.query) currentNonDefaultLogLevels = msg.levels;
		}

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
			// is treated as a failed-upgrade report. Only a font deletion is answered without a result
			// (the font couldn't be removed).
			if(msg.deleteFontFromDatabase || msg.result != null && ! "".equals(msg.result))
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
	
	/**
	 * Exits the process only when no ControlCenterTab reports uncommitted changes; other tab types
	 * are not checked.
	 */
	private void handleClosing() {
		boolean anyUncommitted = false;

		// If any tabs have uncommmitted changes, then don't allow the window to close.  Instead, just switch to the tab with the
		// uncommited changes and show a warning message to the user.
		for ( int i = 0; i < topLevelTabs.getTabCount(); ++i ) {
			Component tabComponent = topLevelTabs.getComponentAt( i );
			if ( tabComponent instanceof ControlCenterTab ) {
				anyUncommitted |= ( (ControlCenterTab) tabComponent ).hasUncommittedChanges();
				// Stops at the first tab with uncommitted changes, so only that one is selected
				// and activated. The |= then acts as a plain assignment.
				if ( anyUncommitted ) {
					topLevelTabs.setSelectedIndex( i );
					( (ControlCenterTab) tabComponent ).activeTab();
					break;
				}

			}
		}

		if ( anyUncommitted ) {
			JOptionPane.showMessageDialog( frame, "Commit or discard changes before exiting" );
		} else {
			frame.dispose();
			// Ends the whole JVM, including the connector and IO pool threads.
			System.exit( 0 );
		}
	}

	/**
	 * Shows exactly one of the legacy jobsites tab or the jobsite management tab, both at index 2.
	 * smartzoneTabs and scenarioPage must already be set, and smartzoneTabs must hold at least two
	 * tabs; otherwise the insert at index 2 throws.
	 */
	public void setJobsiteStructure( JobsiteStructureBuilder jobsiteStructure ) {
		if ( jobsiteStructure.isLegacyJobsite() ) {
			// Switch to legacy jobsite handling.  Remove jobsite management tab and put in legacy jobsites tab.
			if ( jobsiteManagementPage != null ) {
				// The old tab is removed before the new one is inserted, so the new tab lands at
				// index 2 rather than shifting.
				int i = smartzoneTabs.indexOfComponent( jobsiteManagementPage );
				if ( i >= 0 ) {
					smartzoneTabs.removeTabAt( i );
				}
				jobsiteManagementPage = null;
			}

			// An existing page is reused and only refreshed, so repeated calls add no duplicate
			// tabs.
			if ( legacyJobsitesPage == null ) {
				legacyJobsitesPage = new JobsitesPage();
				smartzoneTabs.insertTab( TR.get( "Legacy Jobsites" ), null, legacyJobsitesPage, "Legacy Jobsites", 2 );
			}
			legacyJobsitesPage.jobsites( jobsiteStructure.getLegacyJobsites() );
		} else {
			// Switch to jobsite management.  Remove legacy jobsites tab and put in jobsite management tab.
			if ( legacyJobsitesPage != null ) {
				int i = smartzoneTabs.indexOfComponent( legacyJobsitesPage );
				if ( i >= 0 ) {
					smartzoneTabs.removeTabAt( i );
				}
				legacyJobsitesPage = null;
			}

			if ( jobsiteManagementPage == null ) {
				jobsiteManagementPage = new JobsiteManagementPage();
				smartzoneTabs.insertTab( TR.get( "Jobsites" ), null, jobsiteManagementPage, "Jobsites", 2 );
			}
			jobsiteManagementPage.setJobsiteStructure( jobsiteStructure.getRoot() );
		}

		// Always set the old style jobsites structure on the scenario page.
		MsgJobsiteList msg = new MsgJobsiteList();
		// The scenario page gets the legacy list in both modes, whichever tab is shown.
		msg.jobsites = jobsiteStructure.getLegacyJobsites().toArray( new MsgJobsiteList.JobsiteMsg[0] );

		scenarioPage.jobsites( msg );
		
		// Only the legacy page is given the asset map; the management page is not.
		if(legacyJobsitesPage != null)
			legacyJobsitesPage.sources(assets);
		
		
        // The map page is optional and may not exist yet.
        if (smartZoneMapPage != null)
            smartZoneMapPage.setJobsiteStructure(jobsiteStructure);
	}
	public void convertJobsites() {
		// Each call creates a new converter and replaces the one held from any earlier call.
		legacyJobsiteConverter = new LegacyJobsiteConverter(this);
		legacyJobsiteConverter.addMessage("requesting conversion\n");
		
	}

}
