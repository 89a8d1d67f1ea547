package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.ThreadpoolThreadFactory;
import java.awt.Component;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

/**
 * Main application class: owns the top-level tabs and the shared thread pools, and also acts as
 * the Comparator for UnitData.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment,
	ChangeListener, DisconnectListener {

	static JFrame					frame;
	JTabbedPane						topLevelTabs				= null;
	public JobsitesPage				legacyJobsitesPage			= null;
	public JobsiteManagementPage	jobsiteManagementPage;
	public ScenarioPage				scenarioPage				= null;
	public SmartZoneMapPage			smartZoneMapPage;

	private static final String		applicationCodeLocation;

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

	/**
	 * Used to find and access preferences from the Preferences API
	 */
	public static Preferences		preferences					= getPreferences();
	private static boolean			rememberLoginCredentials	= true;

	HashMap<String, PowerUnit>		assets						= new HashMap<>();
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

	protected static long			checkingForUpdateStartTime	= -1;
	private static final Object		checkingForUpdateLock		= new Object();
	public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord = null;

	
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

	private static long				cc3000_update_info_fetch_date	= 0;
	private static String			latestCC3000Version				= "";
	private static String			latestCC3000UpdateURL			= "";
	private static UpgradeInfo		lastUpgradeInfo					= null;
	private static boolean			tryUpgradeOverTCP				= false;
	
	static final File f = new File("/home/user/conditional_test_file.txt");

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
					new URL( "http://update.vendor.example/auto_update/trafix-map-1.2.txt" ),
					new URL( "http://www.vendor.example/auto_update/trafix-map-1.2.txt" ) },
				{
					new URL( "http://update.vendor.example/auto_update/trafix-map-2.2.txt" ),
					new URL( "http://www.vendor.example/auto_update/trafix-map-2.2.txt" ) },
				{
					new URL( "http://update.vendor.example/auto_update/trafix-map-3.2.txt" ) } };
			agilityUpdateUrls = new URL[][] {
				{
					new URL( "http://update.vendor.example/auto_update/agility-map-1.2.txt" ),
					new URL( "http://www.vendor.example/auto_update/agility-map-1.2.txt" ) },
				{
					new URL( "http://update.vendor.example/auto_update/agility-map-2.2.txt" ),
					new URL( "http://www.vendor.example/auto_update/agility-map-2.2.txt" ) },
				{
					new URL( "http://update.vendor.example/auto_update/agility-map-3.2.txt" ) } };
			// Row 0 is an empty array, so that row yields no URLs to try.
			trafixInhouseUpdateUrls = new URL[][] {
				new URL[0],
				{ new URL( "http://update.vendor.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt" ) },
				{ new URL( "http://update.vendor.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt" ) } };
			agilityInhouseUpdateUrls = new URL[][] {
				new URL[0],
				{ new URL( "http://update.vendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt" ) },
				{ new URL( "http://update.vendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt" ) },
				{ new URL( "http://update.vendor.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt" ) } };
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
				new URL( "http://update.vendor.example/auto_update/cc3000.txt" ),
				new URL( "http://www.vendor.example/auto_update/cc3000.txt" ) };
			agility3000UpdateUrls = new URL[] {
				new URL( "http://update.vendor.example/auto_update/agility3000.txt" ),
				new URL( "http://www.vendor.example/auto_update/agility3000.txt" ) };
			commandCenterUpdateUrls = new URL[] {
				new URL( "http://update.vendor.example/auto_update/command_center.txt" ),
				new URL( "http://update.mirror.example/auto_update/command_center.txt" ),
				new URL( "http://www.vendor.example/auto_update/command_center.txt" ) };
			commandCenterInhouseUpdateUrls = new URL[] {
				new URL( "http://update.vendor.example/devel_auto_update/command_center.txt" ),
				new URL( "http://update.mirror.example/devel_auto_update/command_center.txt" ),
				new URL( "http://www.vendor.example/devel_auto_update/command_center.txt" ) };
			smartzoneUpdateUrls = new URL[] {
				new URL( "http://update.vendor.example/auto_update/smartzone.txt" ),
				new URL( "http://www.vendor.example/auto_update/smartzone.txt" ) };
			smartzoneInhouseUpdateUrls = new URL[] {
				new URL( "http://update.vendor.example/devel_auto_update/smartzone.txt" ),
				new URL( "http://update.mirror.example/devel_auto_update/smartzone.txt" ),
				new URL( "http://www.vendor.example/devel_auto_update/smartzone.txt" ) };
			commandCenterPrereleaseUpdateUrls = new URL[] {
				new URL( "http://update.vendor.example/devel_auto_update/command_center-pre.txt" ),
				new URL( "http://update.mirror.example/devel_auto_update/command_center-pre.txt" ) };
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
	}

	private static volatile boolean		initialCheckForUpdateInProgress				= true;


	public static ExecutionThreadPool	executionUnit								= new ExecutionThreadPool();

	final private static ArrayList<Consumer<LibrarianProtocol>>	orgLibrarianAdapters	= new ArrayList<>();

	private JTabbedPane smartzoneTabs;
	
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
	private JobsiteStructureBuilder jobsiteStructureBuilder = new JobsiteStructureBuilder();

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

	LegacyJobsiteConverter legacyJobsiteConverter;
	public void convertJobsites() {
		// Each call creates a new converter and replaces the one held from any earlier call.
		legacyJobsiteConverter = new LegacyJobsiteConverter(this);
		legacyJobsiteConverter.addMessage("requesting conversion\n");
		
	}
}
