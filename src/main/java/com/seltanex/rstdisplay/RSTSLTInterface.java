/*
 * Drives a four-row character LCD menu for the unit. A keypad thread reads bytes from a local
 * socket and dispatches them to select, up, down, back and home, which move a cursor through the
 * current page's option list and redraw rows through LCDDriver. goTo builds each page on its first
 * visit, caches it in a field and resets it on later visits, while a stack of earlier pages serves
 * the back key. All navigation methods share the cursor fields currentStart, currentIndex and
 * currentLine, and save them into the page before it is left. A one-shot Timer puts the unit to
 * sleep after a minute without input unless keepAwake is set, and a five-second repeating timer
 * refreshes the sleeping splash screen and reconnects the keyboard. While createMode is set, key
 * input goes to MessageManager instead of the pages.
 */
package com.seltanex.rstdisplay;

import com.seltanex.display.DisplayController;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.rstpages.AutomaticLogoutPage;
import com.seltanex.rstdisplay.rstpages.BeaconsPage;
import com.seltanex.rstdisplay.rstpages.BlankingAndPFDPage;
import com.seltanex.rstdisplay.rstpages.BlankingPage;
import com.seltanex.rstdisplay.rstpages.CharCellPage;
import com.seltanex.rstdisplay.rstpages.CompassPage;
import com.seltanex.rstdisplay.rstpages.ConfirmActionPage;
import com.seltanex.rstdisplay.rstpages.ConfirmExitPage;
import com.seltanex.rstdisplay.rstpages.ControllerResetPage;
import com.seltanex.rstdisplay.rstpages.CreateMessagePage;
import com.seltanex.rstdisplay.rstpages.CurrentMessageActionPage;
import com.seltanex.rstdisplay.rstpages.DateTimePageNew;
import com.seltanex.rstdisplay.rstpages.DigiModemPage;
import com.seltanex.rstdisplay.rstpages.DisplayBlankPage;
import com.seltanex.rstdisplay.rstpages.DisplayItem;
import com.seltanex.rstdisplay.rstpages.DisplayOnOffPage;
import com.seltanex.rstdisplay.rstpages.DisplayPage;
import com.seltanex.rstdisplay.rstpages.DynamicPFDPage;
import com.seltanex.rstdisplay.rstpages.EMSPage;
import com.seltanex.rstdisplay.rstpages.ErrorPage;
import com.seltanex.rstdisplay.rstpages.ExamplePage;
import com.seltanex.rstdisplay.rstpages.ExcessiveSpeedPage;
import com.seltanex.rstdisplay.rstpages.ExtremeSpeedPage;
import com.seltanex.rstdisplay.rstpages.HelpPage1;
import com.seltanex.rstdisplay.rstpages.HelpPage2;
import com.seltanex.rstdisplay.rstpages.HelpPage3;
import com.seltanex.rstdisplay.rstpages.HelpPage4;
import com.seltanex.rstdisplay.rstpages.HelpTextPage;
import com.seltanex.rstdisplay.rstpages.IPAddressPage;
import com.seltanex.rstdisplay.rstpages.InformationPage;
import com.seltanex.rstdisplay.rstpages.InterruptPage;
import com.seltanex.rstdisplay.rstpages.LibraryPage;
import com.seltanex.rstdisplay.rstpages.MainMenuPage;
import com.seltanex.rstdisplay.rstpages.ManageQuickPicksPage;
import com.seltanex.rstdisplay.rstpages.MessageBoardPage;
import com.seltanex.rstdisplay.rstpages.NTCIPUTMCPage;
import com.seltanex.rstdisplay.rstpages.ObtainIPPage;
import com.seltanex.rstdisplay.rstpages.PFDFilteringPage;
import com.seltanex.rstdisplay.rstpages.PasscodePage;
import com.seltanex.rstdisplay.rstpages.PhotoCellIntensityOverridePage;
import com.seltanex.rstdisplay.rstpages.PhotoCellLimitsPage;
import com.seltanex.rstdisplay.rstpages.PowerPage;
import com.seltanex.rstdisplay.rstpages.ProvisionUnitPage;
import com.seltanex.rstdisplay.rstpages.QuickPicksPage;
import com.seltanex.rstdisplay.rstpages.RSTConfigPage;
import com.seltanex.rstdisplay.rstpages.RSTConfigPageNew;
import com.seltanex.rstdisplay.rstpages.RSTDisplaySettingsPage;
import com.seltanex.rstdisplay.rstpages.RadarAndSensorPage;
import com.seltanex.rstdisplay.rstpages.RadarPage;
import com.seltanex.rstdisplay.rstpages.RebootConfirmPage;
import com.seltanex.rstdisplay.rstpages.SLTActiveWorkzonePage;
import com.seltanex.rstdisplay.rstpages.SLTBeaconsPage;
import com.seltanex.rstdisplay.rstpages.SLTConfigPage;
import com.seltanex.rstdisplay.rstpages.SLTEnableDisablePage;
import com.seltanex.rstdisplay.rstpages.SLTInactiveWorkzonePage;
import com.seltanex.rstdisplay.rstpages.SLTModePage;
import com.seltanex.rstdisplay.rstpages.SLTNormalSpeedPage;
import com.seltanex.rstdisplay.rstpages.SLTSpeedLimitPage;
import com.seltanex.rstdisplay.rstpages.SaveMessagePage;
import com.seltanex.rstdisplay.rstpages.ScrollingPage;
import com.seltanex.rstdisplay.rstpages.SelectPanelBaudratePage;
import com.seltanex.rstdisplay.rstpages.SelectPanelTypePage;
import com.seltanex.rstdisplay.rstpages.SerialModemPage;
import com.seltanex.rstdisplay.rstpages.SetDayPage;
import com.seltanex.rstdisplay.rstpages.SetDaylightSavingsPage;
import com.seltanex.rstdisplay.rstpages.SetHourPage;
import com.seltanex.rstdisplay.rstpages.SetIPPage;
import com.seltanex.rstdisplay.rstpages.SetMinutePage;
import com.seltanex.rstdisplay.rstpages.SetMonthPage;
import com.seltanex.rstdisplay.rstpages.SetPasscodePage;
import com.seltanex.rstdisplay.rstpages.SetTimeZonePage;
import com.seltanex.rstdisplay.rstpages.SetUnitConfigPage;
import com.seltanex.rstdisplay.rstpages.SetYearPage;
import com.seltanex.rstdisplay.rstpages.SettingsPage;
import com.seltanex.rstdisplay.rstpages.SignPanelFailSafePage;
import com.seltanex.rstdisplay.rstpages.SignPanelPage;
import com.seltanex.rstdisplay.rstpages.SpeedSettingsPage;
import com.seltanex.rstdisplay.rstpages.SplashPage;
import com.seltanex.rstdisplay.rstpages.SuccessPage;
import com.seltanex.rstdisplay.rstpages.SystemAccountsPage;
import com.seltanex.rstdisplay.rstpages.TestDisplayModulesPage;
import com.seltanex.rstdisplay.rstpages.TestEntirePanelPage;
import com.seltanex.rstdisplay.rstpages.ToolsPage;
import com.seltanex.rstdisplay.rstpages.UnitsPage;
import com.seltanex.rstdisplay.rstpages.WorkZoneSpeedLimitPage;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.AuthCredentialRequester;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance, reached through getInstance, owns the LCD, the page objects and the cursor. It is
 * Runnable so that run() can own the keypad socket on its own thread, and its
 * AuthCredentialRequester callback is empty.
 */
public class RSTSLTInterface implements Runnable, AuthCredentialRequester {

	/**
	 * The page being shown. Navigation methods read its options and saved location. select, goTo,
	 * back, the reset methods and the success, error, help and interrupt helpers replace it, and
	 * initializeUI sets it to the splash page before anything is drawn.
	 */
	private CharCellPage curPage;
	/**
	 * Timer for the one-minute inactivity check. startTimer replaces both fields with fresh
	 * objects each time it re-arms, and stopTimer cancels the current one.
	 */
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * Separate repeating timer, started by initializeUI, that refreshes the sleeping splash screen
	 * and retries the keyboard connection every five seconds.
	 */
	private Timer idleTimer;
	private TimerTask idleTimerTask;

	/**
	 * Set by sleep() and cleared by wakeUp(). While it is set, each key handler calls wakeUp and
	 * returns, so the press that wakes the unit does nothing else.
	 */
	private boolean sleeping = false;

	/**
	 * Static so that pages can call keepAwake(true) without a reference, after which the timeout
	 * task re-arms instead of sleeping. reset and softReset clear it, so it lasts only until the
	 * next return to the splash page.
	 */
	private static boolean keepAwake = false;

	/**
	 * Cursor state shared by all navigation code. currentIndex is the highlighted position in
	 * curPage.options, currentLine is the screen row 0 to 3 it sits on, and currentStart is the
	 * option drawn on row 0. Scrolling keeps currentStart equal to currentIndex minus currentLine,
	 * e.g. index 6 on row 3 means options 3 to 6 are visible.
	 */
	private volatile int currentLine = 1;
	private volatile int currentIndex = 1;
	private volatile int currentStart = 0;

	/**
	 * While true, up and down change the selected item's value through curPage.edit instead of
	 * moving the cursor, and select advances or completes the edit.
	 */
	private volatile boolean editMode = false;
	/**
	 * Set by createMessage and cleared by reset, sleep, pageComplete, finishMessage and
	 * cancelMessage. While it is true the key handlers forward to createModeInput, and drawPage
	 * and pageUpdate return without drawing, so the message editor owns the screen.
	 */
	private volatile boolean createMode = false;

	/**
	 * Key codes passed on to CharCellPage.edit and MessageManager.handleButtonInput.
	 */
	public final static int UP = 0;
	public final static int DOWN = 1;
	public final static int SELECT = 2;
	public final static int BACK = 3;
	public final static int HOME = 4;

	/**
	 * Back-navigation history. addToPreviousQueue pushes only pages that are not transient notices
	 * and whose id differs from the top entry. getFromPreviousQueue pops from it and falls back to
	 * the splash page when it is empty.
	 */
	private Stack<CharCellPage> previousPages = new Stack<>();

	/**
	 * Each page id constant is paired with the field below it, which holds that page once goTo has
	 * built it. Page select methods return these ids, goTo switches on them, and goTo stamps the
	 * id into the page's id field when it constructs the page.
	 */
	public final static int SPLASH_SCREEN = 0;
	CharCellPage splash;
	public final static int MAIN_MENU = 1;
	MainMenuPage mainMenu;
	public final static int DISPLAY_MENU = 2;
	CharCellPage displayMenu;
	public final static int DISPLAY_BLANK = 3;
	CharCellPage displayBlank;
	public final static int DISPLAY_ONOFF = 4;
	CharCellPage displayOnOff;
	public final static int INFO_PAGE = 5;
	CharCellPage infoPage;
	public final static int TOOLS_PAGE = 6;
	CharCellPage toolsPage;
	public final static int SETTINGS_PAGE = 7;
	CharCellPage settingsPage;
	public final static int SET_TIME_PAGE = 8;
	public DateTimePageNew setTimePage;
	public final static int SET_MINUTE_PAGE = 9;
	CharCellPage setMinutePage;
	public final static int SET_HOUR_PAGE = 10;
	CharCellPage setHourPage;
	public final static int SET_DAY_PAGE = 11;
	CharCellPage setDayPage;
	public final static int SET_MONTH_PAGE = 12;
	CharCellPage setMonthPage;
	public final static int SET_YEAR_PAGE = 13;
	CharCellPage setYearPage;
	public final static int SET_TIMEZONE_PAGE = 14;
	CharCellPage setTimeZonePage;
	public final static int SET_DAYLIGHT_SAVINGS_PAGE = 15;
	CharCellPage setDaylightSavingsPage;
	public final static int BLANKING_AND_PFD_PAGE = 16;
	CharCellPage blankingAndPFDPage;
	public final static int RADAR_AND_SENSOR_PAGE = 17;
	CharCellPage radarSensorPage;
	public final static int IP_ADDRESS_PAGE = 18;
	CharCellPage ipPage;
	public final static int SERIAL_MODEM_PAGE = 19;
	CharCellPage serialModemPage;
	public final static int SIGN_PANEL_PAGE = 20;
	CharCellPage signPanelPage;
	public final static int NTCIP_UTMC_PAGE = 21;
	CharCellPage ntcipUtmcPage;
	public final static int PHOTOCELL_LIMITS_PAGE = 22;
	CharCellPage photocellLimitsPage;
	public final static int PHOTOCELL_OVERRIDE_PAGE = 23;
	CharCellPage photocellOverridePage;
	public final static int AUTOMATIC_LOGOUT_PAGE = 24;
	CharCellPage automaticLogoutPage;
	public final static int BLANKING_PAGE = 25;
	CharCellPage blankingPage;
	public final static int SCROLLING_PAGE = 26;
	CharCellPage scrollingPage;
	public final static int DYNAMIC_PFD_PAGE = 27;
	CharCellPage dynamicPFDPage;
	public final static int PFD_FILTERING_PAGE = 28;
	CharCellPage pfdFilteringPage;
	public final static int SIGN_PANEL_FAILSAFE_PAGE = 29;
	CharCellPage signPanelFailsafePage;
	public final static int SYSTEM_ACCOUNTS_PAGE = 30;
	CharCellPage systemAccountsPage;
	public final static int TEST_DISPLAY_MODULES_PAGE = 31;
	CharCellPage testDisplayModulesPage;
	public final static int PROVISION_UNIT_PAGE = 32;
	CharCellPage provisionUnitPage;
	public final static int TEST_ENTIRE_PANEL_PAGE = 33;
	TestEntirePanelPage testEntirePanelPage;
	public final static int CONTROLLER_RESETS_PAGE = 34;
	CharCellPage controllerResetsPage;
	public final static int SELECT_PANEL_TYPE_PAGE = 35;
	public SelectPanelTypePage selectPanelTypePage;
	public final static int SELECT_PANEL_BAUDRATE_PAGE = 36;
	public SelectPanelBaudratePage selectPanelBaudratePage;
	public final static int SET_UNIT_CONFIG_PAGE = 37;
	CharCellPage setUnitConfigPage;
	public final static int RST_CONFIG_PAGE = 38;
	CharCellPage rstConfigPage;
	public final static int SLT_CONFIG_PAGE = 39;
	CharCellPage sltConfigPage;
	public final static int NORMAL_SPEED_PAGE = 41;
	CharCellPage normalSpeedPage;
	public final static int EXCESSIVE_SPEED_PAGE = 42;
	CharCellPage excessiveSpeedPage;
	public final static int EXTREME_SPEED_PAGE = 43;
	CharCellPage extremeSpeedPage;
	public final static int UNITS_PAGE = 44;
	CharCellPage unitsPage;
	public final static int MODE_PAGE = 45;
	CharCellPage modePage;
	public final static int INACTIVE_WORKZONE_PAGE = 46;
	CharCellPage inactiveWorkzonePage;
	public final static int ACTIVE_WORKZONE_PAGE = 47;
	CharCellPage activeWorkzonePage;
	public final static int SLT_SPEED_LIMIT_PAGE = 48;
	CharCellPage sltSpeedLimitPage;
	public final static int SLT_BEACONS_PAGE = 49;
	CharCellPage sltBeaconsPage;
	public final static int REBOOT_PAGE = 50;
	RebootConfirmPage rebootPage;
	public final static int TEST_PAGE = 51;
	ExamplePage testPage;
	public final static int SET_IP_PAGE = 52;
	SetIPPage setIPPage;
	public final static int OBTAIN_IP_PAGE = 53;
	ObtainIPPage obtainIPPage;
	public final static int ERROR_PAGE = 54;
	ErrorPage errorPage;
	public final static int SUCCESS_PAGE = 55;
	SuccessPage successPage;
	public final static int SLT_ENABLE_DISABLE_PAGE = 56;
	SLTEnableDisablePage sltEnableDisablePage;
	public final static int POWER_PAGE = 57;
	PowerPage powerPage;
	public final static int EMS_PAGE = 58;
	EMSPage emsPage;
	public final static int RST_DISPLAY_PAGE = 59;
	RSTDisplaySettingsPage rstDisplayPage;
	public final static int SPEED_SETTINGS_PAGE = 60;
	SpeedSettingsPage speedSettingsPage;
	public final static int WORKZONE_SPEED_PAGE = 61;
	WorkZoneSpeedLimitPage workZoneSpeedPage;
	public final static int CONFIRM_ACTION_PAGE = 62;
	ConfirmActionPage confirmActionPage;
	public final static int RADAR_PAGE = 63;
	RadarPage radarPage;
	public final static int RST_CONFIG_PAGE_NEW = 64;
	RSTConfigPageNew rstConfigPageNew;
	public final static int CONFIRM_EXIT_PAGE = 65;
	ConfirmExitPage confirmExitPage;
	public final static int PASSCODE_PAGE = 65;
	PasscodePage passcodePage;
	public final static int SET_PASSCODE_PAGE = 66;
	SetPasscodePage setPasscodePage;
	public final static int COMPASS_PAGE = 67;
	CompassPage compassPage;
	public final static int MB_PAGE = 68;
	MessageBoardPage messageBoardPage;
	public final static int LIBRARY_PAGE = 69;
	LibraryPage libraryPage;
	public final static int CREATE_MESSAGE_PAGE = 70;
	CreateMessagePage createMessagePage;
	public final static int SAVE_MESSAGE_PAGE = 71;
	SaveMessagePage saveMessagePage;
	public final static int HELP_PAGE_1 = 72;
	HelpPage1 helpPage1;
	public final static int HELP_PAGE_2 = 73;
	HelpPage2 helpPage2;
	public final static int HELP_PAGE_3 = 74;
	HelpPage3 helpPage3;
	public final static int HELP_PAGE_4 = 75;
	HelpPage4 helpPage4;
	public final static int HELP_TEXT_PAGE = 76;
	HelpTextPage helpTextPage;
	public final static int INTERRUPT_PAGE = 77;
	InterruptPage interruptPage;
	public final static int BEACONS_PAGE = 78;
	BeaconsPage beaconsPage;
	public final static int DIGI_MODEM_PAGE = 79;
	DigiModemPage digiModemPage;
	public final static int CURRENT_MESSAGE_ACTION_PAGE = 80;
	CurrentMessageActionPage currentMessageActionPage;
	public final static int QUICK_PICKS_PAGE = 81;
	QuickPicksPage quickPicksPage;
	public final static int MANAGE_QUICK_PICKS_PAGE = 82;
	ManageQuickPicksPage manageQuickPicksPage;
	
	/**
	 * Special results from CharCellPage.select besides page ids. ERROR (-1) sends select to the
	 * error page, DO_NOTHING ends handling after the page has already acted, and CONFIRM_ACTION
	 * routes the choice through the confirm page first.
	 */
	public final static int ERROR = -1;
	public final static int DO_NOTHING = 999;
	public final static int CONFIRM_ACTION = 998;

	/**
	 * Created by the constructors. Most output goes through static LCDDriver methods, while this
	 * instance switches character sets through getSpecialCharacters.
	 */
	private static LCDDriver driver;

	/**
	 * Created on demand by connectKeyboard and run on its own thread once connected; the idle
	 * timer keeps retrying while it is disconnected.
	 */
	private KeyboardReader keyReader;
	/**
	 * Built in initializeUI with the board size and message manager. Pages that take it use it to
	 * reach the unit, and sleep and wakeUp disconnect and reconnect it.
	 */
	private RSTHandler rstHandler;

	// 1 minute timeout
	private static final int TIMEOUT = 60 * 1000;
	/**
	 * Time of the last key press. Every key handler, resetIdleTimer and createModeInput refresh
	 * it, and the timeout task measures inactivity from it; timeoutCheckEnd only holds the moment
	 * of that measurement.
	 */
	private long timeoutCheckStart;
	private long timeoutCheckEnd;

	/**
	 * Read once, when the instance is created.
	 */
	public boolean autoLogout = AutomaticLogoutPage.getCurrentValue();
	/**
	 * Cleared by sleep, so a login lasts until the unit times out.
	 */
	public boolean isLoggedIn = false;

	/**
	 * Each battery branch in drawBattery sets one of these and clears the rest, so the icon is
	 * rewritten only when the level changes. reset and drawing the splash page clear all four to
	 * force a redraw.
	 */
	private boolean bat0, bat1, bat2, bat3 = false;
	/**
	 * The same scheme for the four modem signal levels.
	 */
	private boolean cell0, cell1, cell2, cell3 = false;

	/**
	 * Last charge state drawn, so the indicator cell is rewritten only when the state flips.
	 */
	private boolean chargeIndicator = false;

	/**
	 * Static defaults. The sized constructor overwrites them, and initializeUI passes them to
	 * RSTHandler.
	 */
	public static int boardHeight = 27;
	public static int boardWidth = 48;

	/**
	 * Created in initializeUI with this instance. It runs message composition in create mode and
	 * is reset on finish, cancel and sleep.
	 */
	MessageManager messageManager;

	private final static String LOG_ID = "RSTSLTInterface";
	public boolean debug = false;

	/**
	 * Timing values used only by the debug log lines.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private long startDraw = 0;
	private long endDraw = 0;

	/**
	 * Shared by getInstance and getTestInstance, so whichever runs first decides which constructor
	 * built the instance.
	 */
	static RSTSLTInterface rstInstance = null;

	/**
	 * Unit type codes returned by getType.
	 */
	public static final int MB_CC = 0;
	public static final int RST = 1;
	public static final int SLT = 2;
	public static final int UNKNOWN_TYPE = 3;

	/**
	 * Returns the single instance and builds it on the first call. width and height take effect
	 * only then and are ignored afterwards.
	 */
	public static RSTSLTInterface getInstance(int width, int height) {
		if (rstInstance == null) {
			rstInstance = new RSTSLTInterface(width, height);
		}

		return rstInstance;
	}

	/**
	 * Builds the instance with the driver-test constructor if none exists yet.
	 */
	public static RSTSLTInterface getTestInstance() {
		if (rstInstance == null) {
			rstInstance = new RSTSLTInterface(true);
		}

		return rstInstance;
	}

	/**
	 * Only prepares the display. Page objects, the keyboard and the timers come later in
	 * initializeUI, which run() calls each time the keypad socket connects.
	 */
	private RSTSLTInterface(int width, int height) {

		if (debug) {
			startTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface constructor for a board of width: " + width + "  height: " + height);
		}

		// Stored in the statics before RSTHandler is created, because initializeUI reads them from
		// there.
		boardHeight = height;
		boardWidth = width;

		// The driver must exist before the backlight and the boot progress text can be written.
		driver = new LCDDriver();
		backLight(true);
		inProgress("BOOTING 0%");

		// Clear the stale bad battery state marker
		File badBatteryFile = InformationDaemon.deviceFile("/etc/solartech/Last_State_Bad_Batt");
		if (badBatteryFile.exists()) {
			FileUtils.deleteFile(badBatteryFile);
		}
	}

	/**
	 * For driver logic testing only.
	 */
	private RSTSLTInterface(boolean testDriver) {
		// Error is caught as well as Exception, so a driver that fails to load is only logged and
		// construction still completes.
		try {
			driver = new LCDDriver();
			backLight(true);
			LCDDriver.test();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "RSTSLTInterface constructor failed", e);
		}
	}

	/**
	 * The unit counts as an RST/SLT board when this marker file exists on the device.
	 */
	public static boolean isRstSltBoard() {
		return InformationDaemon.deviceFile("/fat/rstslt").exists();
	}
	
	/**
	 * Build order matters. MessageManager comes first because RSTHandler takes it, the splash page
	 * exists before it becomes curPage, the keyboard comes before the timers, and drawing comes
	 * last. Everything runs inside one catch, so a failure partway through logs and leaves the
	 * later steps undone.
	 */
	public void initializeUI() {

		try {

			inProgress("BOOTING 20%");
			messageManager = new MessageManager(this);

			inProgress("BOOTING 40%");
			rstHandler = new RSTHandler(boardWidth, boardHeight, messageManager);

			// The cursor starts on option 1, row 1.
			currentLine = 1;
			currentIndex = 1;
			editMode = false;

			inProgress("BOOTING 60%");
			splash = new SplashPage(this);
			splash.id = SPLASH_SCREEN;
			curPage = splash;
			mainMenu = new MainMenuPage(rstHandler);
			mainMenu.id = MAIN_MENU;

			inProgress("BOOTING 80%");
			connectKeyboard();

			inProgress("BOOTING 90%");
			// run() calls this method again after each socket reconnect. An earlier timer is
			// therefore cancelled before a new one starts; otherwise two timeout tasks would run.
			if (timer != null) {
				timer.cancel();
			}
			startTimer(TIMEOUT);
			// The first minute of inactivity is counted from the end of booting.
			timeoutCheckStart = System.currentTimeMillis();
			drawPage(curPage, 0, false);
			
			// The same applies to the five-second idle timer.
			if (idleTimer != null) {
				idleTimer.cancel();
			}
			startIdleTimer();

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface constructor 3 completed in: " + (endTime - startTime) + "ms");
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "RSTSLTInterface constructor failed ", e);
		}
	}

	public RSTHandler getRSTHandler() {
		return rstHandler;
	}

	/**
	 * The checks run in order, so a unit that reports both speed limit trailer and radar speed
	 * trailer counts as SLT. A unit that is neither and not character cell is UNKNOWN_TYPE, and so
	 * is any failure while asking.
	 */
	public static int getType() {
		try {
			if (DisplayController.isSpeedLimitTrailer()) {
				return SLT;
			} else if (DisplayController.isRadarSpeedTrailer()) {
				return RST;
			} else if (!DisplayController.isCharacterCell()) {
				return UNKNOWN_TYPE;
			} else {
				return MB_CC;
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failure in getting unit type for display options", e);
			return UNKNOWN_TYPE;
		}
	}

	/**
	 * Handles a select action from the keypad.
	 */
	public synchronized void select() {

		// if creating a message all input commands are
		// routed to the message manager
		if (createMode) {
			createModeInput(SELECT);
			return;
		}

		if (debug) {
			startTime = System.currentTimeMillis();
		}

		// Any press counts as activity and pushes back the sleep timeout.
		timeoutCheckStart = System.currentTimeMillis();

		// pageID is either a page to switch to, -1 for an error condition,
		// or one of the special action codes

		int pageID = 0;

		try {

			// A press while asleep only wakes the unit.
			if (sleeping) {
				wakeUp();
				return;
			}

			// curPage is still the prior page at this point
			curPage.saveLocation(currentStart, currentIndex, currentLine);

			// get the clicked item
			DisplayItem currentOption = curPage.getOption(currentIndex);

			// first check if this item is editable but we're not in edit mode yet
			boolean justEdited = false;
			// An editable item takes two paths. The first select enters edit mode and shows the
			// cursor at the item's edit column without calling the page. Later selects go to
			// edit(), which returns true while stages remain.
			if (currentOption.isEditable() && !editMode) {
				editMode = true;
				drawEditItem(currentOption, currentLine, currentOption.getEditIndex());
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface drawEditItem() completed in " + (endTime - startTime) + "ms");
				}

				return;
			} else if (currentOption.isEditable() && editMode) {
				// When edit() returns false, the edit is finished and its action is armed. Flow
				// then falls through to the page's select with justEdited set, which keeps this
				// page off the back stack.
				editMode = edit(currentOption);
				if (editMode) {
					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface select() edit() completed in " + (endTime - startTime) + "ms");
					}

					return;
				}
				justEdited = true;
			}

			// now we pass this item to the page so it can do whatever it does
			pageID = curPage.select(currentOption);

			// The confirm page is built once and afterwards re-pointed at the option and page that
			// asked. pageID stays 998, which matches no goTo case, so if the flow reaches goTo the
			// default branch keeps the confirm page current and redraws it.
			if (pageID == CONFIRM_ACTION) {
				if (confirmActionPage == null) {
					confirmActionPage = new ConfirmActionPage(currentOption, curPage);
					confirmActionPage.id = CONFIRM_ACTION_PAGE;
					curPage = confirmActionPage;
				} else {
					confirmActionPage.setConfirmItems(currentOption, curPage);
					curPage = confirmActionPage;
				}
			}

			// if this was a confirm option request then the pageID will be 62 for CONFIRM_ACTION page
			// we using the old current option that required the confirmation to display what it was
			// now we take the action method of that current option and run it instead of the action method
			// in the current ok option on the confirm page itself we do this by grabbing the runAction
			// boolean in the confirm page and the old / current option given when we told the ok button
			// to run actionConfirmed() with the new option
			if (pageID == CONFIRM_ACTION_PAGE) {
				// If the confirm page has run its OK item, the stored option's confirmed action
				// fires and the originating page's select runs again with that option, and the id
				// it returns decides between success and failure. Otherwise the originating page
				// is restored and handling continues below.
				if (confirmActionPage != null && confirmActionPage.runAction) {

					// then do the action confirm stuff on the new current option
					confirmActionPage.getActionItem().actionConfirmed();
					pageID = confirmActionPage.getActionPage().select(confirmActionPage.getActionItem());

					// we have to do it like this because when we update the page further down
					// the current page id to get the Error response or the success response
					// from the getActionResponse call comes from curPage.id, so for the sake
					// of this call we set the current page to the prior page then call success/fail
					curPage = confirmActionPage.getActionPage();
					// only the ID equal to -1 is error actionFailed();
					if (pageID == -1) {
						// On failure the error page links back to the originating page; on success
						// it links to the id that page's select returned.
						actionFailed(confirmActionPage.getActionPage().id);
					} else {
						actionSuccess(pageID);
					}

					// now reset the old current option
					confirmActionPage.getActionItem().addConfirmAction();

					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface select() confirmAction run completed in " + (endTime - startTime) + "ms");
					}

					return;
				} else {
					// On cancel the originating page becomes current again and is reset. The
					// return value of addConfirmAction replaces currentOption for the checks that
					// follow.
					curPage = confirmActionPage.getActionPage();
					curPage.reset();
					currentOption = confirmActionPage.getActionItem().addConfirmAction();
				}
			}

			// A DO_NOTHING result or a read-only option ends here, before the page is pushed onto
			// the back stack.
			if (pageID == DO_NOTHING || currentOption.isReadOnly()) {
				// don't do anything since we already have fired the action method of this option
				return;
			}

			// The page being left is recorded before a notice page or a new page replaces it;
			// addToPreviousQueue skips it when justEdited is set.
			addToPreviousQueue(curPage, justEdited);

			// An option with an action reports its outcome. A page with keepState is redrawn where
			// the cursor was. Otherwise the success page appears, or the page at pageID directly
			// if the page skips the success page. A result of -1 shows the error page linking back
			// here.
			if (currentOption.hasAction() && pageID != -1) {
				// we only use keepstate on select
				if (curPage.keepState) {
					pageUpdate(true);

					return;
				}

				actionSuccess(pageID);

				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface select() actionSuccess completed in " + (endTime - startTime) + "ms");
				}

				return;
			} else if (currentOption.hasAction() && pageID == -1) {
				actionFailed(curPage.id);

				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface select() actionFailed completed in " + (endTime - startTime) + "ms");
				}

				return;
			}

			if (pageID == -1) {
				// error
				return;
			}
		} catch (Error | Exception e) {

			// Any throw during select falls back to the splash page with the history cleared.
			Log.error(LOG_ID, "Error while processing select action, resetting UI ", e);
			reset();
			return;
		}

		// at this point we have an updated pageID
		// get the ID and switch to that page
		goTo(pageID);
	}

	/**
	 * Switches to the page for pageID. The current page is disposed with the cursor first. Each
	 * case then either builds its page on first use, stamps the id and makes it current, or reuses
	 * the cached page and calls reset. An id with no case leaves curPage as it was. goTo does not
	 * touch the back stack; select pushes before calling it.
	 */
	private void goTo(int pageID) {
		curPage.dispose(currentStart, currentIndex, currentLine);

		try {
			switch (pageID) {
			case SPLASH_SCREEN:
				if (splash == null) {
					splash = new SplashPage(this);
					splash.id = SPLASH_SCREEN;
					curPage = splash;
				} else {
					curPage = splash;
					curPage.reset();
				}
				break;
			case MAIN_MENU:
				if (mainMenu == null) {
					mainMenu = new MainMenuPage(rstHandler);
					mainMenu.id = MAIN_MENU;
					curPage = mainMenu;
				} else {
					curPage = mainMenu;
					curPage.reset();
				}
				break;
			case DISPLAY_MENU:
				if (displayMenu == null) {
					displayMenu = new DisplayPage(this);
					displayMenu.id = DISPLAY_MENU;
					curPage = displayMenu;
				} else {
					curPage = displayMenu;
					curPage.reset();
				}
				break;
			case DISPLAY_BLANK:
				if (displayBlank == null) {
					displayBlank = new DisplayBlankPage(rstHandler);
					displayBlank.id = DISPLAY_BLANK;
					curPage = displayBlank;
				} else {
					curPage = displayBlank;
					curPage.reset();
				}
				break;
			case DISPLAY_ONOFF:
				if (displayOnOff == null) {
					displayOnOff = new DisplayOnOffPage();
					displayOnOff.id = DISPLAY_ONOFF;
					curPage = displayOnOff;
				} else {
					curPage = displayOnOff;
					curPage.reset();
				}
				break;
			case INFO_PAGE:
				if (infoPage == null) {
					infoPage = new InformationPage(this);
					infoPage.id = INFO_PAGE;
					curPage = infoPage;
				} else {
					curPage = infoPage;
					curPage.reset();
				}
				break;
			case TOOLS_PAGE:
				if (toolsPage == null) {
					toolsPage = new ToolsPage();
					toolsPage.id = TOOLS_PAGE;
					curPage = toolsPage;
				} else {
					curPage = toolsPage;
					curPage.reset();
				}
				break;
			case SETTINGS_PAGE:
				if (settingsPage == null) {
					settingsPage = new SettingsPage();
					settingsPage.id = SETTINGS_PAGE;
					curPage = settingsPage;
				} else {
					curPage = settingsPage;
					curPage.reset();
				}
				break;
			case SET_TIME_PAGE:
				if (setTimePage == null) {
					setTimePage = new DateTimePageNew();
					setTimePage.id = SET_TIME_PAGE;
					curPage = setTimePage;
				} else {
					curPage = setTimePage;
					curPage.reset();
				}
				break;
			case SET_MINUTE_PAGE:
				if (setMinutePage == null) {
					setMinutePage = new SetMinutePage();
					setMinutePage.id = SET_MINUTE_PAGE;
					curPage = setMinutePage;
				} else {
					curPage = setMinutePage;
					curPage.reset();
				}
				break;
			case SET_HOUR_PAGE:
				if (setHourPage == null) {
					setHourPage = new SetHourPage();
					setHourPage.id = SET_HOUR_PAGE;
					curPage = setHourPage;
				} else {
					curPage = setHourPage;
					curPage.reset();
				}
				break;
			case SET_DAY_PAGE:
				if (setDayPage == null) {
					setDayPage = new SetDayPage();
					setDayPage.id = SET_DAY_PAGE;
					curPage = setDayPage;
				} else {
					curPage = setDayPage;
					curPage.reset();
				}
				break;
			case SET_MONTH_PAGE:
				if (setMonthPage == null) {
					setMonthPage = new SetMonthPage();
					setMonthPage.id = SET_MONTH_PAGE;
					curPage = setMonthPage;
				} else {
					curPage = setMonthPage;
					curPage.reset();
				}
				break;
			case SET_YEAR_PAGE:
				if (setYearPage == null) {
					setYearPage = new SetYearPage();
					setYearPage.id = SET_YEAR_PAGE;
					curPage = setYearPage;
				} else {
					curPage = setYearPage;
					curPage.reset();
				}
				break;
			case SET_TIMEZONE_PAGE:
				if (setTimeZonePage == null) {
					setTimeZonePage = new SetTimeZonePage();
					setTimeZonePage.id = SET_TIMEZONE_PAGE;
					curPage = setTimeZonePage;
				} else {
					curPage = setTimeZonePage;
					curPage.reset();
				}
				break;
			case SET_DAYLIGHT_SAVINGS_PAGE:
				if (setDaylightSavingsPage == null) {
					setDaylightSavingsPage = new SetDaylightSavingsPage();
					setDaylightSavingsPage.id = SET_DAYLIGHT_SAVINGS_PAGE;
					curPage = setDaylightSavingsPage;
				} else {
					curPage = setDaylightSavingsPage;
					curPage.reset();
				}
				break;
			case BLANKING_AND_PFD_PAGE:
				if (blankingAndPFDPage == null) {
					blankingAndPFDPage = new BlankingAndPFDPage();
					blankingAndPFDPage.id = BLANKING_AND_PFD_PAGE;
					curPage = blankingAndPFDPage;
				} else {
					curPage = blankingAndPFDPage;
					curPage.reset();
				}
				break;
			case RADAR_AND_SENSOR_PAGE:
				if (radarSensorPage == null) {
					radarSensorPage = new RadarAndSensorPage();
					radarSensorPage.id = RADAR_AND_SENSOR_PAGE;
					curPage = radarSensorPage;
				} else {
					curPage = radarSensorPage;
					curPage.reset();
				}
				break;
			case IP_ADDRESS_PAGE:
				if (ipPage == null) {
					ipPage = new IPAddressPage();
					ipPage.id = IP_ADDRESS_PAGE;
					curPage = ipPage;
				} else {
					curPage = ipPage;
					curPage.reset();
				}
				break;
			case SERIAL_MODEM_PAGE:
				if (serialModemPage == null) {
					serialModemPage = new SerialModemPage();
					serialModemPage.id = SERIAL_MODEM_PAGE;
					curPage = serialModemPage;
				} else {
					curPage = serialModemPage;
					curPage.reset();
				}
				break;
			case SIGN_PANEL_PAGE:
				if (signPanelPage == null) {
					signPanelPage = new SignPanelPage();
					signPanelPage.id = SIGN_PANEL_PAGE;
					curPage = signPanelPage;
				} else {
					curPage = signPanelPage;
					curPage.reset();
				}
				break;
			case NTCIP_UTMC_PAGE:
				if (ntcipUtmcPage == null) {
					ntcipUtmcPage = new NTCIPUTMCPage();
					ntcipUtmcPage.id = NTCIP_UTMC_PAGE;
					curPage = ntcipUtmcPage;
				} else {
					curPage = ntcipUtmcPage;
					curPage.reset();
				}
				break;
			case PHOTOCELL_LIMITS_PAGE:
				if (photocellLimitsPage == null) {
					photocellLimitsPage = new PhotoCellLimitsPage();
					photocellLimitsPage.id = PHOTOCELL_LIMITS_PAGE;
					curPage = photocellLimitsPage;
				} else {
					curPage = photocellLimitsPage;
					curPage.reset();
				}
				break;
			case PHOTOCELL_OVERRIDE_PAGE:
				if (photocellOverridePage == null) {
					photocellOverridePage = new PhotoCellIntensityOverridePage();
					photocellOverridePage.id = PHOTOCELL_OVERRIDE_PAGE;
					curPage = photocellOverridePage;
				} else {
					curPage = photocellOverridePage;
					curPage.reset();
				}
				break;
			case AUTOMATIC_LOGOUT_PAGE:
				if (automaticLogoutPage == null) {
					automaticLogoutPage = new AutomaticLogoutPage(this);
					automaticLogoutPage.id = AUTOMATIC_LOGOUT_PAGE;
					curPage = automaticLogoutPage;
				} else {
					curPage = automaticLogoutPage;
					curPage.reset();
				}
				break;
			case BLANKING_PAGE:
				if (blankingPage == null) {
					blankingPage = new BlankingPage(rstHandler);
					blankingPage.id = BLANKING_PAGE;
					curPage = blankingPage;
				} else {
					curPage = blankingPage;
					curPage.reset();
				}
				break;
			case SCROLLING_PAGE:
				if (scrollingPage == null) {
					scrollingPage = new ScrollingPage();
					scrollingPage.id = SCROLLING_PAGE;
					curPage = scrollingPage;
				} else {
					curPage = scrollingPage;
					curPage.reset();
				}
				break;
			case DYNAMIC_PFD_PAGE:
				if (dynamicPFDPage == null) {
					dynamicPFDPage = new DynamicPFDPage();
					dynamicPFDPage.id = DYNAMIC_PFD_PAGE;
					curPage = dynamicPFDPage;
				} else {
					curPage = dynamicPFDPage;
					curPage.reset();
				}
				break;
			case PFD_FILTERING_PAGE:
				if (pfdFilteringPage == null) {
					pfdFilteringPage = new PFDFilteringPage();
					pfdFilteringPage.id = PFD_FILTERING_PAGE;
					curPage = pfdFilteringPage;
				} else {
					curPage = pfdFilteringPage;
					curPage.reset();
				}
				break;
			case SIGN_PANEL_FAILSAFE_PAGE:
				if (signPanelFailsafePage == null) {
					signPanelFailsafePage = new SignPanelFailSafePage();
					signPanelFailsafePage.id = SIGN_PANEL_FAILSAFE_PAGE;
					curPage = signPanelFailsafePage;
				} else {
					curPage = signPanelFailsafePage;
					curPage.reset();
				}
				break;
			case SYSTEM_ACCOUNTS_PAGE:
				if (systemAccountsPage == null) {
					systemAccountsPage = new SystemAccountsPage();
					systemAccountsPage.id = SYSTEM_ACCOUNTS_PAGE;
					curPage = systemAccountsPage;
				} else {
					curPage = systemAccountsPage;
					curPage.reset();
				}
				break;
			case TEST_DISPLAY_MODULES_PAGE:
				if (testDisplayModulesPage == null) {
					testDisplayModulesPage = new TestDisplayModulesPage();
					testDisplayModulesPage.id = TEST_DISPLAY_MODULES_PAGE;
					curPage = testDisplayModulesPage;
				} else {
					curPage = testDisplayModulesPage;
					curPage.reset();
				}
				break;
			case PROVISION_UNIT_PAGE:
				if (provisionUnitPage == null) {
					provisionUnitPage = new ProvisionUnitPage();
					provisionUnitPage.id = PROVISION_UNIT_PAGE;
					curPage = provisionUnitPage;
				} else {
					curPage = provisionUnitPage;
					curPage.reset();
				}
				break;
			case TEST_ENTIRE_PANEL_PAGE:
				if (testEntirePanelPage == null) {
					testEntirePanelPage = new TestEntirePanelPage(this);
					testEntirePanelPage.id = TEST_ENTIRE_PANEL_PAGE;
					curPage = testEntirePanelPage;
				} else {
					curPage = testEntirePanelPage;
					curPage.reset();
				}
				break;
			case CONTROLLER_RESETS_PAGE:
				if (controllerResetsPage == null) {
					controllerResetsPage = new ControllerResetPage(rstHandler);
					controllerResetsPage.id = CONTROLLER_RESETS_PAGE;
					curPage = controllerResetsPage;
				} else {
					curPage = controllerResetsPage;
					curPage.reset();
				}
				break;
			case SELECT_PANEL_TYPE_PAGE:
				if (selectPanelTypePage == null) {
					selectPanelTypePage = new SelectPanelTypePage(this);
					selectPanelTypePage.id = SELECT_PANEL_TYPE_PAGE;
					curPage = selectPanelTypePage;
				} else {
					curPage = selectPanelTypePage;
					curPage.reset();
				}
				break;
			case SELECT_PANEL_BAUDRATE_PAGE:
				if (selectPanelBaudratePage == null) {
					selectPanelBaudratePage = new SelectPanelBaudratePage(this);
					selectPanelBaudratePage.id = SELECT_PANEL_BAUDRATE_PAGE;
					curPage = selectPanelBaudratePage;
				} else {
					curPage = selectPanelBaudratePage;
					curPage.reset();
				}
				break;
			case SET_UNIT_CONFIG_PAGE:
				if (setUnitConfigPage == null) {
					setUnitConfigPage = new SetUnitConfigPage(rstHandler);
					setUnitConfigPage.id = SET_UNIT_CONFIG_PAGE;
					curPage = setUnitConfigPage;
				} else {
					curPage = setUnitConfigPage;
					curPage.reset();
				}
				break;
			case RST_CONFIG_PAGE:
				if (rstConfigPage == null) {
					rstConfigPage = new RSTConfigPage();
					rstConfigPage.id = RST_CONFIG_PAGE;
					curPage = rstConfigPage;
				} else {
					curPage = rstConfigPage;
					curPage.reset();
				}
				break;
			case SLT_CONFIG_PAGE:
				if (sltConfigPage == null) {
					sltConfigPage = new SLTConfigPage(rstHandler);
					sltConfigPage.id = SLT_CONFIG_PAGE;
					curPage = sltConfigPage;
				} else {
					curPage = sltConfigPage;
					curPage.reset();
				}
				break;
			case NORMAL_SPEED_PAGE:
				if (normalSpeedPage == null) {
					normalSpeedPage = new SLTNormalSpeedPage();
					normalSpeedPage.id = NORMAL_SPEED_PAGE;
					curPage = normalSpeedPage;
				} else {
					curPage = normalSpeedPage;
					curPage.reset();
				}
				break;
			case EXCESSIVE_SPEED_PAGE:
				if (excessiveSpeedPage == null) {
					excessiveSpeedPage = new ExcessiveSpeedPage(rstHandler);
					excessiveSpeedPage.id = EXCESSIVE_SPEED_PAGE;
					curPage = excessiveSpeedPage;
				} else {
					curPage = excessiveSpeedPage;
					curPage.reset();
				}
				break;
			case EXTREME_SPEED_PAGE:
				if (extremeSpeedPage == null) {
					extremeSpeedPage = new ExtremeSpeedPage(rstHandler);
					extremeSpeedPage.id = EXTREME_SPEED_PAGE;
					curPage = extremeSpeedPage;
				} else {
					curPage = extremeSpeedPage;
					curPage.reset();
				}
				break;
			case UNITS_PAGE:
				if (unitsPage == null) {
					unitsPage = new UnitsPage();
					unitsPage.id = UNITS_PAGE;
					curPage = unitsPage;
				} else {
					curPage = unitsPage;
					curPage.reset();
				}
				break;
			case MODE_PAGE:
				if (modePage == null) {
					modePage = new SLTModePage(rstHandler);
					modePage.id = MODE_PAGE;
					curPage = modePage;
				} else {
					curPage = modePage;
					curPage.reset();
				}
				break;
			case INACTIVE_WORKZONE_PAGE:
				if (inactiveWorkzonePage == null) {
					inactiveWorkzonePage = new SLTInactiveWorkzonePage();
					inactiveWorkzonePage.id = INACTIVE_WORKZONE_PAGE;
					curPage = inactiveWorkzonePage;
				} else {
					curPage = inactiveWorkzonePage;
					curPage.reset();
				}
				break;
			case ACTIVE_WORKZONE_PAGE:
				if (activeWorkzonePage == null) {
					activeWorkzonePage = new SLTActiveWorkzonePage();
					activeWorkzonePage.id = ACTIVE_WORKZONE_PAGE;
					curPage = activeWorkzonePage;
				} else {
					curPage = activeWorkzonePage;
					curPage.reset();
				}
				break;
			case SLT_SPEED_LIMIT_PAGE:
				if (sltSpeedLimitPage == null) {
					// The speed limit and beacons pages receive the id of the page that opened
					// them: through the constructor the first time, through priorPage afterwards.
					// This works because curPage still holds the departing page at this point.
					sltSpeedLimitPage = new SLTSpeedLimitPage(rstHandler, curPage.id);
					sltSpeedLimitPage.id = SLT_SPEED_LIMIT_PAGE;
					curPage = sltSpeedLimitPage;
				} else {
					sltSpeedLimitPage.priorPage(curPage.id);
					curPage = sltSpeedLimitPage;
					curPage.reset();
				}

				break;
			case SLT_BEACONS_PAGE:
				if (sltBeaconsPage == null) {
					sltBeaconsPage = new SLTBeaconsPage(rstHandler, curPage.id);
					sltBeaconsPage.id = SLT_BEACONS_PAGE;
					curPage = sltBeaconsPage;
				} else {
					sltBeaconsPage.priorPage(curPage.id);
					curPage = sltBeaconsPage;
					curPage.reset();
				}
				break;
			case REBOOT_PAGE:
				if (rebootPage == null) {
					rebootPage = new RebootConfirmPage();
					rebootPage.id = REBOOT_PAGE;
					curPage = rebootPage;
				} else {
					curPage = rebootPage;
					curPage.reset();
				}
				break;
			case TEST_PAGE:
				if (testPage == null) {
					testPage = new ExamplePage(this);
					testPage.id = TEST_PAGE;
					curPage = testPage;
				} else {
					curPage = testPage;
					curPage.reset();
				}
				break;
			case SET_IP_PAGE:
				if (setIPPage == null) {
					setIPPage = new SetIPPage();
					setIPPage.id = SET_IP_PAGE;
					curPage = setIPPage;
				} else {
					curPage = setIPPage;
					curPage.reset();
				}
				break;
			case OBTAIN_IP_PAGE:
				if (obtainIPPage == null) {
					obtainIPPage = new ObtainIPPage();
					obtainIPPage.id = OBTAIN_IP_PAGE;
					curPage = obtainIPPage;
				} else {
					curPage = obtainIPPage;
					curPage.reset();
				}
				break;
			case SLT_ENABLE_DISABLE_PAGE:
				if (sltEnableDisablePage == null) {
					sltEnableDisablePage = new SLTEnableDisablePage();
					sltEnableDisablePage.id = SLT_ENABLE_DISABLE_PAGE;
					curPage = sltEnableDisablePage;
				} else {
					curPage = sltEnableDisablePage;
					curPage.reset();
				}
				break;
			case POWER_PAGE:
				if (powerPage == null) {
					powerPage = new PowerPage(rstHandler);
					powerPage.id = POWER_PAGE;
					curPage = powerPage;
				} else {
					curPage = powerPage;
					powerPage.reset();
				}
				break;
			case EMS_PAGE:
				if (emsPage == null) {
					emsPage = new EMSPage();
					emsPage.id = EMS_PAGE;
					curPage = emsPage;
				} else {
					curPage = emsPage;
					curPage.reset();
				}
				break;
			case RST_DISPLAY_PAGE:
				if (rstDisplayPage == null) {
					rstDisplayPage = new RSTDisplaySettingsPage();
					rstDisplayPage.id = RST_DISPLAY_PAGE;
					curPage = rstDisplayPage;
				} else {
					curPage = rstDisplayPage;
					rstDisplayPage.reset();
				}
				break;
			case SPEED_SETTINGS_PAGE:
				if (speedSettingsPage == null) {
					speedSettingsPage = new SpeedSettingsPage(rstHandler);
					speedSettingsPage.id = SPEED_SETTINGS_PAGE;
					curPage = speedSettingsPage;
				} else {
					curPage = speedSettingsPage;
					speedSettingsPage.reset();
				}
				break;
			case WORKZONE_SPEED_PAGE:
				if (workZoneSpeedPage == null) {
					workZoneSpeedPage = new WorkZoneSpeedLimitPage();
					workZoneSpeedPage.id = WORKZONE_SPEED_PAGE;
					curPage = workZoneSpeedPage;
				} else {
					curPage = workZoneSpeedPage;
					workZoneSpeedPage.reset();
				}
				break;
			case RADAR_PAGE:
				if (radarPage == null) {
					radarPage = new RadarPage(this);
					radarPage.id = RADAR_PAGE;
					curPage = radarPage;
				} else {
					curPage = radarPage;
					radarPage.reset();
				}
				break;
			case RST_CONFIG_PAGE_NEW:
				if (rstConfigPageNew == null) {
					rstConfigPageNew = new RSTConfigPageNew(rstHandler);
					rstConfigPageNew.id = RST_CONFIG_PAGE_NEW;
					curPage = rstConfigPageNew;
				} else {
					curPage = rstConfigPageNew;
					rstConfigPageNew.reset();
				}
				break;
			case PASSCODE_PAGE:
				if (passcodePage == null) {
					passcodePage = new PasscodePage(this);
					passcodePage.id = PASSCODE_PAGE;
					curPage = passcodePage;
				} else {
					curPage = passcodePage;
					passcodePage.reset();
				}
				break;
			case SET_PASSCODE_PAGE:
				if (setPasscodePage == null) {
					setPasscodePage = new SetPasscodePage();
					setPasscodePage.id = SET_PASSCODE_PAGE;
					curPage = setPasscodePage;
				} else {
					// On a repeat visit only, this case also restarts the inactivity clock.
					timeoutCheckStart = System.currentTimeMillis();
					curPage = setPasscodePage;
					setPasscodePage.reset();
				}
				break;
			case COMPASS_PAGE:
				if (compassPage == null) {
					compassPage = new CompassPage();
					compassPage.id = COMPASS_PAGE;
					curPage = compassPage;
				} else {
					curPage = compassPage;
					compassPage.reset();
				}
				break;
			case MB_PAGE:
				if (messageBoardPage == null) {
					messageBoardPage = new MessageBoardPage(this);
					messageBoardPage.id = MB_PAGE;
					curPage = messageBoardPage;
				} else {
					curPage = messageBoardPage;
					messageBoardPage.reset();
				}
				break;
			case LIBRARY_PAGE:
				if (libraryPage == null) {
					libraryPage = new LibraryPage(rstHandler);
					libraryPage.id = LIBRARY_PAGE;
					curPage = libraryPage;
				} else {
					curPage = libraryPage;
					libraryPage.reset();
				}
				break;
			case CREATE_MESSAGE_PAGE:
				if (createMessagePage == null) {
					createMessagePage = new CreateMessagePage(this);
					createMessagePage.id = CREATE_MESSAGE_PAGE;
					curPage = createMessagePage;
				} else {
					curPage = createMessagePage;
					createMessagePage.reset();
				}
				break;
			case SAVE_MESSAGE_PAGE:
				if (saveMessagePage == null) {
					saveMessagePage = new SaveMessagePage(this);
					saveMessagePage.id = SAVE_MESSAGE_PAGE;
					curPage = saveMessagePage;
				} else {
					curPage = saveMessagePage;
					saveMessagePage.reset();
				}
				break;
			case HELP_PAGE_1:
				if (helpPage1 == null) {
					helpPage1 = new HelpPage1();
					helpPage1.id = HELP_PAGE_1;
					curPage = helpPage1;
				} else {
					curPage = helpPage1;
					helpPage1.reset();
				}
				break;
			case HELP_PAGE_2:
				if (helpPage2 == null) {
					helpPage2 = new HelpPage2();
					helpPage2.id = HELP_PAGE_2;
					curPage = helpPage2;
				} else {
					curPage = helpPage2;
					helpPage2.reset();
				}
				break;
			case HELP_PAGE_3:
				if (helpPage3 == null) {
					helpPage3 = new HelpPage3();
					helpPage3.id = HELP_PAGE_3;
					curPage = helpPage3;
				} else {
					curPage = helpPage3;
					helpPage3.reset();
				}
				break;
			case HELP_PAGE_4:
				if (helpPage4 == null) {
					helpPage4 = new HelpPage4();
					helpPage4.id = HELP_PAGE_4;
					curPage = helpPage4;
				} else {
					curPage = helpPage4;
					helpPage4.reset();
				}
				break;
			case BEACONS_PAGE:
				if (beaconsPage == null) {
					beaconsPage = new BeaconsPage();
					beaconsPage.id = BEACONS_PAGE;
					curPage = beaconsPage;
				} else {
					curPage = beaconsPage;
					curPage.reset();
				}
				break;
			case DIGI_MODEM_PAGE:
				if (digiModemPage == null) {
					digiModemPage = new DigiModemPage();
					digiModemPage.id = DIGI_MODEM_PAGE;
					curPage = digiModemPage;
				} else {
					curPage = digiModemPage;
					curPage.reset();
				}
				break;
			case CURRENT_MESSAGE_ACTION_PAGE:
				if (currentMessageActionPage == null) {
					currentMessageActionPage = new CurrentMessageActionPage(this);
					currentMessageActionPage.id = CURRENT_MESSAGE_ACTION_PAGE;
					curPage = currentMessageActionPage;
				} else {
					curPage = currentMessageActionPage;
					curPage.reset();
				}
				break;
			case QUICK_PICKS_PAGE:
				if (quickPicksPage == null) {
					quickPicksPage = new QuickPicksPage(rstHandler);
					quickPicksPage.id = QUICK_PICKS_PAGE;
					curPage = quickPicksPage;
				} else {
					curPage = quickPicksPage;
					curPage.reset();
				}
				break;
			case MANAGE_QUICK_PICKS_PAGE:
				if (manageQuickPicksPage == null) {
					manageQuickPicksPage = new ManageQuickPicksPage(rstHandler);
					manageQuickPicksPage.id = MANAGE_QUICK_PICKS_PAGE;
					curPage = manageQuickPicksPage;
				} else {
					curPage = manageQuickPicksPage;
					curPage.reset();
				}
				break;

			default:
				break;
			}

			// now update the page
			if (curPage.hasHelpText) {
				pageHelp(curPage.helpText, curPage.id);
			} else {
				// Otherwise the new page is drawn from its first selectable option.
				pageUpdate(false);
			}

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface select() completed in " + (endTime - startTime) + "ms");
			}

		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error while page switching during a select action, resetting UI ", e);
			reset();
		}
	}

	/**
	 * Moves the highlight one selectable item up, or in edit mode changes the edited value. Most
	 * moves redraw only the two affected rows. Reaching the top row or stepping over an overflow
	 * item redraws the whole screen with the new item on top.
	 */
	public synchronized void up() {

		try {

			if (createMode) {
				createModeInput(UP);
				return;
			}

			if (debug) {
				startTime = System.currentTimeMillis();
			}

			timeoutCheckStart = System.currentTimeMillis();

			if (sleeping) {
				wakeUp();
				return;
			}

			// Don't allow scrolling on splash
			if (curPage == splash || !curPage.scrollable) {
				return;
			}

			// The highlighted option is fetched first; both the edit path and the move path start
			// from it.
			DisplayItem currentItem = curPage.getOption(currentIndex);

			// In edit mode the page applies the change and returns the column where the cursor
			// should blink. The location is saved so that a later redraw restores it.
			if (editMode) {
				int editCol = curPage.edit(currentItem, UP);
				drawEditItem(currentItem, currentLine, editCol);
				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface up() editItem() completed in " + (endTime - startTime) + "ms");
				}

				curPage.saveLocation(currentStart, currentIndex, currentLine);
				return;
			}

			DisplayItem nextItem = null;

			// Scrolling up, Top of list, do nothing
			if (currentIndex - 1 < 0) {
				return;
			} else {
				nextItem = curPage.getOption(currentIndex - 1);
			}

			// If the currently selected option is the start location
			// or the first selectable item, redraw from the top
			if (currentItem.isStart() || currentIndex == 1) {
				// At the first selectable item or a start item, the view snaps to the top: option
				// 0 on row 0 and option 1 highlighted on row 1.
				currentIndex = 1;
				currentLine = 1;
				drawPage(curPage, 0, false);
				return;

			} else {
				// Top line of the page, scroll the page up
				if (currentLine == 0) {
					// On row 0 the list scrolls. The index steps back one, or two when the item
					// above is flagged overflow, and the page is redrawn starting at that index so
					// it lands on row 0. E.g. index 5 with option 4 flagged goes to index 3 and
					// draws options 3 to 6.
					if (nextItem != null && nextItem.overflow) {
						currentIndex--;
						currentIndex--;
					} else {
						currentIndex--;
					}

					drawPage(curPage, currentIndex - currentLine, false);

				} else {

					if (nextItem != null && nextItem.overflow) {
						// On row 1 with an overflow item above, moving two rows would leave the
						// screen. The cursor therefore goes to row 0 and the page is redrawn from
						// the new index, e.g. index 6 on row 1 becomes index 4, drawn from option
						// 4.
						if (currentLine == 1) {
							// moving up on an overflow item, requires the start and rest of item to be drawn
							currentLine--;
							currentIndex--;
							currentIndex--;
							drawPage(curPage, currentIndex - currentLine, false);
						} else {
							// moving up on an overflow item, requires the start and rest of item to be drawn
							drawItem(currentItem, currentLine, false);
							// The old row is redrawn unhighlighted before the cursor jumps two
							// rows and two options up, and the target is then drawn highlighted.
							currentLine--;

							currentLine--;
							currentIndex--;
							currentIndex--;
							drawItem(curPage.options.get(currentIndex), currentLine, true);

						}

					} else if (nextItem.isReadOnly()) {
						// A read-only item directly above cannot take the highlight, so the cursor
						// stays put.
						return;
					} else {
						// we pass the currentItem so we can get its depth and retain it
						drawItem(currentItem, currentLine, false);
						// A plain one-row move: unhighlight the old row, then highlight the item
						// above on the row above.
						currentLine--;
						currentIndex--;
						drawItem(curPage.options.get(currentIndex), currentLine, true);
					}
				}
			}
			// Saved so that a later return to this page, e.g. through back, restores this
			// position.
			curPage.saveLocation(currentStart, currentIndex, currentLine);

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface up() completed in " + (endTime - startTime) + "ms " + Thread.currentThread().getName());
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Exception navigating up(): ", e);
			reset();
		}
	}

	/**
	 * Counterpart of up(): moves the highlight down one selectable item or changes the edited
	 * value. It also stops when no option exists at the cursor.
	 */
	public void down() {
		try {

			if (createMode) {
				createModeInput(DOWN);
				return;
			}

			if (debug) {
				startTime = System.currentTimeMillis();
			}

			timeoutCheckStart = System.currentTimeMillis();

			if (sleeping) {
				wakeUp();
				return;
			}

			// Don't allow scrolling on splash
			if (curPage == splash || !curPage.scrollable) {
				return;
			}

			DisplayItem currentItem = curPage.getOption(currentIndex);

			// With no option at the cursor there is nothing to move from.
			if (currentItem == null) {
				return;
			}

			DisplayItem nextItem = null;

			// As in up(), edit mode hands the key to the page and redraws the item at the returned
			// cursor column.
			if (editMode) {
				int editCol = curPage.edit(currentItem, DOWN);
				drawEditItem(currentItem, currentLine, editCol);

				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface down() editItem() completed in " + (endTime - startTime) + "ms");
				}

				curPage.saveLocation(currentStart, currentIndex, currentLine);
				return;
			}

			// Scrolling down, End of list, do nothing
			if (currentIndex + 1 >= curPage.options.size()) {
				return;
			} else {
				nextItem = curPage.getOption(currentIndex + 1);
			}

			// If the next item is flagged overflow and is the last or second-to-last option, the
			// cursor stays. When it is on row 3, the view shifts so the cursor sits on row 2 with
			// the next item below it. E.g. with 10 options and index 8 on row 3, the row becomes 2
			// and options 6 to 9 are drawn.
			if (nextItem.overflow && currentIndex + 1 >= (curPage.options.size() - 1)) {

				if (currentLine == 3) {
					currentLine = 2;
					drawPage(curPage, currentIndex - currentLine, false);
				}

				return;
			} else {
				if (currentLine == 3) {
					// On row 3 the list scrolls. The index advances by one, or by two past an
					// overflow item, and the page is redrawn from index minus 3 so the new item
					// stays on row 3. E.g. index 5 goes to 6 and options 3 to 6 are drawn.
					currentIndex++;

					if (nextItem != null && nextItem.overflow) {
						currentIndex++;
					}

					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface down() about to drawPage completed in " + (endTime - startTime) + "ms");
					}

					drawPage(curPage, currentIndex - currentLine, false);

				} else {
					// handle the next item being an overflow item
					if (nextItem != null && nextItem.overflow) {
						// From row 2, a two-row jump would pass row 3. The cursor lands on row 3
						// and the page is redrawn, e.g. index 4 on row 2 becomes index 6, drawn
						// from option 3.
						if (currentLine == 2) {
							// down will be another overflow item which doesn't fit the current screen
							currentIndex++;
							currentIndex++;
							currentLine++;
							drawPage(curPage, currentIndex - currentLine, false);
						} else {
							// move down within the overflow item fully displayed on this page
							drawItem(currentItem, currentLine, false);
							// The overflow item takes the row in between, so both the row and the
							// index step by two, e.g. row 0 index 1 becomes row 2 index 3.
							currentLine++;
							currentLine++;
							currentIndex++;
							currentIndex++;
							drawItem(curPage.options.get(currentIndex), currentLine, true);
						}
					} else {
						// pass the current item we're on so we can get the depth of it
						drawItem(currentItem, currentLine, false);
						currentLine++;
						currentIndex++;
						drawItem(curPage.options.get(currentIndex), currentLine, true);

					}
				}

				// Saved so that returning to this page restores the scroll position.
				curPage.saveLocation(currentStart, currentIndex, currentLine);

				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface down() completed in " + (endTime - startTime) + "ms");
				}
			}
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Exception navigating down(): ", e);
			reset();
		}
	}

	/**
	 * Leaves edit mode one stage at a time, or returns to the previous page from the back stack.
	 * The splash page has no back, and a page with warnOnExit asks for confirmation first.
	 */
	public synchronized void back() {

		try {

			if (createMode) {
				createModeInput(BACK);
				return;
			}

			if (debug) {
				startTime = System.currentTimeMillis();
			}

			timeoutCheckStart = System.currentTimeMillis();

			if (sleeping) {
				wakeUp();
				return;
			}

			if (curPage == splash) {
				return;
			}

			if (editMode) {
				DisplayItem curOption = curPage.options.get(currentIndex);
				// A multi-stage edit steps back one stage and redraws the cursor at that stage's
				// column. Stepping back from the first stage (index 0 to -1) clamps the index to
				// 0, leaves edit mode and redraws the page at its saved location.
				if (curOption.isMultiStageEditable()) {
					int curIndex = curOption.getMultiEditIndex();
					curIndex--;
					curOption.setMultiEditIndex(curIndex);

					// Backed out past the first stage, leave edit mode
					if (curOption.getMultiEditIndex() < 0) {
						curOption.setMultiEditIndex(0);
						editMode = false;
						curPage.reset();
						pageUpdate(true);
					} else {
						drawEditItem(curPage.options.get(currentIndex), currentLine, curPage.getCurrentEditIndex(curOption));
					}

					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface back() while editing multi stage completed in " + (endTime - startTime) + "ms");
					}

					return;
				}

				// A single-stage edit is abandoned: the page is reset and redrawn where the cursor
				// was.
				editMode = false;
				curPage.reset();
				pageUpdate(true);

				if (debug) {
					endTime = System.currentTimeMillis();
					Log.info(LOG_ID, "RSTSLTInterface back() while in edit() completed in " + (endTime - startTime) + "ms");
				}

			} else {

				if (curPage.warnOnExit) {
					// The confirmation's yes leads to the page on top of the back stack, and no
					// returns to this page. An empty stack makes peek throw, and the catch turns
					// that into a reset to the splash page.
					interruptPage("ARE YOU SURE?", "CONFIRM TO EXIT", previousPages.peek().id, curPage.id);
					return;
				}

				// The page is disposed with the cursor and the previous page is popped, or the
				// splash page is used when history is empty. That page is then reset and redrawn
				// at its saved location.
				curPage.dispose(currentStart, currentIndex, currentLine);
				curPage = getFromPreviousQueue();
				curPage.reset();
				pageUpdate(true);

			}

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface back() completed in " + (endTime - startTime) + "ms");
			}

		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error in back() function: " + e);
			reset();
		}
	}

	/**
	 * Home cancels an edit in progress without leaving the page. Otherwise it returns to the
	 * splash page, through a confirmation when the page has warnOnExit. On the splash page itself
	 * it opens the power page.
	 */
	public synchronized void home() {
		try {

			if (createMode) {
				createModeInput(HOME);
				return;
			}

			if (debug) {
				startTime = System.currentTimeMillis();
			}

			timeoutCheckStart = System.currentTimeMillis();

			if (sleeping) {
				wakeUp();
				return;
			}

			if (editMode) {
				editMode = false;
				curPage.reset();
				pageUpdate(true);
				return;
			}

			if (curPage.warnOnExit) {
				// Here the confirmation's yes leads to the splash page.
				interruptPage("ARE YOU SURE?", "CONFIRM TO EXIT", splash.id, curPage.id);
				return;
			}

			if (curPage == splash) {
				goTo(POWER_PAGE);
			} else {
				// softReset records the current page on the back stack before it shows the splash
				// page.
				softReset(curPage);
			}

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface home() completed in " + (endTime - startTime) + "ms");
			}
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Error/Exception in Home() function: ", e);
			reset();
		}
	}

	/**
	 * Called from select while editing; it returns true while more input is expected. A
	 * multi-stage item advances to its next stage and redraws the cursor at the column the page
	 * reports, until isEditDone; a single-stage item finishes at once. On finish the item's action
	 * is armed, with confirmation when getConfirmEdit is set. A failure resets the UI and returns
	 * false.
	 */
	public synchronized boolean edit(DisplayItem currentOption) {
		try {
			if (debug) {
				startTime = System.currentTimeMillis();
			}
			
			boolean stillEditing = true;

			if (currentOption.isMultiStageEditable()) {
				int currentEditIndex = currentOption.getMultiEditIndex();
				currentEditIndex++;
				currentOption.setMultiEditIndex(currentEditIndex);
				// The column is fetched after the stage index advances, so it belongs to the new
				// stage.
				int editIndex = curPage.getCurrentEditIndex(currentOption);

				if (currentOption.isEditDone()) {
					if (currentOption.getConfirmEdit()) {
						currentOption.addConfirmAction();
					} else {
						currentOption.addAction();
					}

					stillEditing = false;

					if (debug) {
						endTime = System.currentTimeMillis();
						Log.info(LOG_ID, "RSTSLTInterface edit() done editing pin page in " + (endTime - startTime) + "ms");
					}

					return stillEditing;
				}

				drawEditItem(currentOption, currentLine, editIndex);

				return stillEditing;
			}

			if (currentOption.getConfirmEdit()) {
				currentOption.addConfirmAction();
			} else {
				currentOption.addAction();
			}

			stillEditing = false;

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface edit() completed in " + (endTime - startTime) + "ms");
			}

			return stillEditing;
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Error in edit function: ", e);
			reset();
			return false;
		}
	}

	/**
	 * Reinitializes the page with new options from updated data elements.
	 */
	public synchronized void pageUpdate(boolean returnToPreviousState) {

		// In create mode the message editor owns the screen, so nothing is redrawn here.
		if (createMode) {
			return;
		}

		if (debug) {
			startTime = System.currentTimeMillis();
		}

		// reset to the first non empty item
		int firstAvailableOption = 0;
		// Finds the first option that is a start item or selectable. Its index becomes both
		// currentIndex and currentLine, because drawing starts at option 0 and index and row
		// therefore match. E.g. one read-only heading followed by items puts the cursor on index
		// 1, row 1. If none is found, index and row 1 are used.
		boolean foundStartLocation = false;
		for (DisplayItem item : curPage.options) {
			// We must have reached the start default location
			if (item.isStart() || !item.isReadOnly()) {
				foundStartLocation = true;
				break;
			}

			firstAvailableOption++;
		}

		if (!foundStartLocation) {
			firstAvailableOption = 1;
		}

		// Back to the top
		currentIndex = firstAvailableOption;
		currentLine = firstAvailableOption; // Account for non action items on the top of the page
		// With returnToPreviousState set, drawPage replaces these values with the page's saved
		// start, index and row.
		drawPage(curPage, 0, returnToPreviousState);

		if (debug) {
			endTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface pageUpdate() completed in " + (endTime - startTime) + "ms");
		}
	}

	/**
	 * Clears the screen and draws up to four options from start, highlighting the one at
	 * currentIndex. A null or empty option list resets the UI instead.
	 */
	private synchronized void drawPage(CharCellPage page, int start, boolean returnToPreviousState) {

		try {
			if (createMode) {
				return;
			}

			currentStart = start;

			// Restoring replaces start and the cursor with what the page saved, except on the
			// splash page.
			if (returnToPreviousState && curPage != splash) {
				start = curPage.pageStart;
				currentStart = curPage.pageStart;
				currentIndex = curPage.pageIndex;
				currentLine = curPage.pageLine;
			}

			// Clearing the flags makes drawBattery redraw every status icon after the screen is
			// cleared below.
			if (curPage == splash) {
				bat3 = false;
				bat2 = false;
				bat1 = false;
				bat0 = false;
				cell3 = false;
				cell2 = false;
				cell1 = false;
				cell0 = false;
			}

			if (debug) {
				startDraw = System.currentTimeMillis();
			}

			// An empty string with the clear flag set blanks the display before any row is
			// written.
			LCDDriver.printString(0x00, 0x00, "", true, 0, false);

			int drawLocation = 0;

			if (page.options == null || page.options.size() == 0) {
				reset();

				if (debug) {
					endTime = System.currentTimeMillis();
					Log.error(LOG_ID, "RSTSLTInterface drawPage() failed due to null page components in " + (endTime - startTime) + "ms");
				}

				return;
			}


			// Rows are filled from option start onward. drawItem returns the rows used, one per
			// item, and the loop stops after four rows or at the end of the list. E.g. start 3
			// with 5 options draws options 3 and 4 only.
			for (int i = start; i < start + 4 && i < page.options.size(); i++) {

				DisplayItem curItem = page.getOption(i);

				if (curItem == null) {
					break;
				}

				// If this is the current line, highlight the item
				if (i == currentIndex && !(page == splash && curPage.scrollable)) {
					drawLocation += drawItem(curItem, drawLocation, true);
				} else {
					drawLocation += drawItem(curItem, drawLocation, false);
				}

				if (drawLocation >= 4) {
					break;
				}
			}

			if (debug) {
				endDraw = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface drawPage() completed in " + (endDraw - startDraw) + "ms");
			}

		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed draw page");
		}
	}

	/**
	 * Draws on row 0 the charge indicator, a three-cell battery gauge and a four-cell modem signal
	 * gauge. Each is rewritten only when its state changed since it was last drawn, and a read or
	 * parse failure draws the lowest icons.
	 */
	private void drawBattery() {
		try {

			boolean isCharging = LCDDriver.readCharge();

			// Column 16 changes only when the charge reading flips.
			if (isCharging && !chargeIndicator) {
				chargeIndicator = true;
				LCDDriver.printString(0x00, 16, null, false, 0x04, true);
			} else if (!isCharging && chargeIndicator) {
				chargeIndicator = false;
				LCDDriver.printString(0x00, 16, null, false, 0x20, true);
			}

			double voltage = DisplayController.dc.batteryMonitor.getBatteryVoltage();

			// Battery voltage selects one of four levels: below 10.7, 10.7 up to 12.0, 12.0 up to
			// 13.0, and above 13.0. Each level writes columns 17 to 19. E.g. 12.4 V selects the
			// third level, and a later call at 12.5 V finds bat2 set and writes nothing.
			if (voltage < 10.7 && !bat0) {
				LCDDriver.printString(0x00, 17, null, false, 0x05, true);
				LCDDriver.printString(0x00, 18, null, false, 0x06, true);
				LCDDriver.printString(0x00, 19, null, false, 0x07, true);
				bat0 = true;
				bat1 = false;
				bat2 = false;
				bat3 = false;
			} else if (voltage < 12.0 && voltage >= 10.7 && !bat1) {

				LCDDriver.printString(0x00, 17, null, false, 0xFF, true);
				LCDDriver.printString(0x00, 18, null, false, 0x06, true);
				LCDDriver.printString(0x00, 19, null, false, 0x07, true);

				bat0 = false;
				bat1 = true;
				bat2 = false;
				bat3 = false;
			} else if (voltage < 13.0 && voltage >= 12.0 && !bat2) {
				LCDDriver.printString(0x00, 17, null, false, 0xFF, true);
				LCDDriver.printString(0x00, 18, null, false, 0xFF, true);
				LCDDriver.printString(0x00, 19, null, false, 0x07, true);

				bat0 = false;
				bat1 = false;
				bat2 = true;
				bat3 = false;
			} else if (voltage > 13.0 && !bat3) {
				LCDDriver.printString(0x00, 17, null, false, 0xFF, true);
				LCDDriver.printString(0x00, 18, null, false, 0xFF, true);
				LCDDriver.printString(0x00, 19, null, false, 0xFF, true);

				bat0 = false;
				bat1 = false;
				bat2 = false;
				bat3 = true;
			}
			
			// The signal text comes from the Modem Signal Strength configuration value. Empty, N/A
			// or unknown shows the lowest level and ends the method.
			String cellQuality = InformationDaemon.getConfiguration("Modem Signal Strength").trim();
			if (((cellQuality.isEmpty()) || (cellQuality.equals("N/A")) || (cellQuality.equals("unknown"))) && !cell0) {
				LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
				LCDDriver.printString(0x00, 12, null, false, 0x20, true);
				LCDDriver.printString(0x00, 13, null, false, 0x20, true);
				LCDDriver.printString(0x00, 14, null, false, 0x20, true);
				cell0 = true;
				cell1 = false;
				cell2 = false;
				cell3 = false;
				return;
			}
			
			// Text holding a space and dB is read as the integer before the first space. Below
			// -110, -110 to -101, -100 to -80, and above -80 select levels 0 to 3 in columns 11 to
			// 14. E.g. "-95 dBm" gives -95, which is level 2. A non-numeric prefix throws and
			// lands in the catch.
			if (cellQuality.contains(" ") && cellQuality.contains("dB")) {
				String dbValue = cellQuality.substring(0, cellQuality.indexOf(' '));
				int cell = Integer.parseInt(dbValue);
				
				if (cell < -110 && !cell0) {
					LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
					LCDDriver.printString(0x00, 12, null, false, 0x20, true);
					LCDDriver.printString(0x00, 13, null, false, 0x20, true);
					LCDDriver.printString(0x00, 14, null, false, 0x20, true);
					cell0 = true;
					cell1 = false;
					cell2 = false;
					cell3 = false;
					return;
				} else if (cell < -100 && cell >= -110 && !cell1){
					LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
					LCDDriver.printString(0x00, 12, null, false, 0x02, true);
					LCDDriver.printString(0x00, 13, null, false, 0x20, true);
					LCDDriver.printString(0x00, 14, null, false, 0x20, true);
					cell0 = false;
					cell1 = true;
					cell2 = false;
					cell3 = false;
					return;
				} else if (cell >= -100 && cell <= -80 && !cell2) {
					LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
					LCDDriver.printString(0x00, 12, null, false, 0x02, true);
					LCDDriver.printString(0x00, 13, null, false, 0x03, true);
					LCDDriver.printString(0x00, 14, null, false, 0x20, true);
					cell0 = false;
					cell1 = false;
					cell2 = true;
					cell3 = false;
					return;
				} else if (cell > -80 && !cell3) {
					LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
					LCDDriver.printString(0x00, 12, null, false, 0x02, true);
					LCDDriver.printString(0x00, 13, null, false, 0x03, true);
					LCDDriver.printString(0x00, 14, null, false, 0xFF, true);
					cell0 = false;
					cell1 = false;
					cell2 = false;
					cell3 = true;
					return;
				}
			} else {
				// Text in any other shape shows the lowest level. It is rewritten on every such
				// call, since no flag is checked here.
				LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
				LCDDriver.printString(0x00, 12, null, false, 0x20, true);
				LCDDriver.printString(0x00, 13, null, false, 0x20, true);
				LCDDriver.printString(0x00, 14, null, false, 0x20, true);
				cell0 = true;
				cell1 = false;
				cell2 = false;
				cell3 = false;
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error parsing and displaying battery and cell icons: ", e);
			// Display empty cell
			LCDDriver.printString(0x00, 11, null, false, 0xB7, true);
			LCDDriver.printString(0x00, 12, null, false, 0x20, true);
			LCDDriver.printString(0x00, 13, null, false, 0x20, true);
			LCDDriver.printString(0x00, 14, null, false, 0x20, true);

			LCDDriver.printString(0x00, 16, null, false, 0x04, true);
			// Empty battery
			LCDDriver.printString(0x00, 17, null, false, 0x05, true);
			LCDDriver.printString(0x00, 18, null, false, 0x06, true);
			LCDDriver.printString(0x00, 19, null, false, 0x07, true);
		}
	}

	/**
	 * Success, error, confirm, passcode, interrupt and help pages are not recorded, so back passes
	 * over them, and nothing is recorded right after an edit. A page is pushed only if its id
	 * differs from the top entry, so a page that leads to itself is stored once.
	 */
	private void addToPreviousQueue(CharCellPage lastPage, boolean justEdited) {

		// The cases where we don't want to queue pages
		if (lastPage == errorPage || lastPage == successPage || lastPage == confirmActionPage || lastPage == passcodePage || lastPage == interruptPage
				|| lastPage == helpTextPage || justEdited) {
			return;
		}

		if (previousPages.size() == 0) {
			previousPages.add(lastPage);
		} else {
			// Don't handle the base case where a page lives on itself
			// such as scrolling pfd pages and list pages
			if (previousPages.peek().id != lastPage.id) {
				previousPages.add(lastPage);
			}
		}
	}

	/**
	 * Pops the page to return to. If the top entry has the current page's id, e.g. when select
	 * pushed a page and then reopened it, that entry is dropped first so that back does not land
	 * on the same page. An empty stack yields the splash page.
	 */
	private CharCellPage getFromPreviousQueue() {
		if (previousPages == null || previousPages.size() == 0) {
			return splash;
		}

		// Handle the base case where a page is its own descendant
		if (previousPages.peek().id == curPage.id) {
			previousPages.pop();
		}

		if (previousPages.size() > 0) {
			return previousPages.pop();
		}

		return splash;
	}

	/**
	 * Static, so it works from the constructor and before initializeUI. It clears the screen and
	 * writes the message at column 0 of row 1, and failures are only logged.
	 */
	public static void inProgress(String message) {

		try {
			LCDDriver.printString(0x00, 0x00, "", true, 0, false);
			LCDDriver.printString(0x01, 0x00, message, false, 0x00, false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "inProgress message for RSTSLTInterface failed to write to screen ", e);
		}
	}

	/**
	 * Sets the static flag that the timeout task reads.
	 */
	public static void keepAwake(boolean awake) {
		keepAwake = awake;
	}

	/**
	 * Indentation of depth spaces; e.g. depth 2 gives two spaces and depth 0 gives an empty
	 * string.
	 */
	private String depthBuffer(int depth) {
		StringBuilder spaces = new StringBuilder();

		for (int i = 0; i < depth; i++) {
			spaces.append(" ");
		}

		return spaces.toString();
	}

	/**
	 * Pads data with spaces until depth plus its length reaches 20, so that text left on the row
	 * from before is overwritten. E.g. depth 1 and ">ABC" get 15 spaces. Longer text is returned
	 * unchanged.
	 */
	private String clearLine(int depth, String data) {
		int start = depth + data.length();
		int end = 20;

		StringBuilder retval = new StringBuilder();
		retval.append(data);

		for (int i = start; i < end; i++) {
			retval.append(" ");
		}

		return retval.toString();
	}

	/**
	 * Builds one row: upper-cased text, then ": " and the data, plus the units only when
	 * everything fits in 20 columns after the indent, in which case the row is space-padded to 20.
	 * A highlighted selectable item puts ">" one column left of its indent; otherwise the indent
	 * is written as spaces from column 0. Returns 1, or 0 after a failure reset.
	 */
	private int drawItem(DisplayItem lineItem, int row, boolean selection) {
		try {

			// Data includes the string text and data portion of the option
			int depth = lineItem.getDepth();
			StringBuilder dataDraw = new StringBuilder(lineItem.getText().toUpperCase());
			int linesDrawn = 1;

			if (lineItem.hasData()) {
				dataDraw.append(": ");
				dataDraw.append(lineItem.getData());

				if (lineItem.hasUnits() && dataDraw.length() + depth + lineItem.getUnits().length() <= 20) {
					dataDraw.append(lineItem.getUnits());

					while ((dataDraw.length()) < 20) {
						dataDraw.append(" ");
					}
				}
			}

			if (selection && !lineItem.isReadOnly()) {
				LCDDriver.printString(row, depth-1, ">" + dataDraw.toString(), false, 0, false);
			} else {
				LCDDriver.printString(row, 0, depthBuffer(lineItem.getDepth()) + dataDraw.toString(), false, 0, false);
			}

			// Draw caret for scrolling movement
			if (row == 3 && lineItem != curPage.options.get(curPage.options.size() - 1)) {
				drawScrollDownCaret();
			}

			if (row == 0 && lineItem != curPage.options.get(0)) {
				drawScrollUpCaret();
			}

			// Items flagged to show status draw the battery and signal icons after their text.
			if (lineItem.displaysBattery()) {
				drawBattery();
			}

			return linesDrawn;
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Error in drawItem: ", e);
			reset();
			return 0;
		}
	}

	/**
	 * Writes one raw character code at column 0 of row 3; the sixth argument set to true selects
	 * single-character output.
	 */
	private void drawScrollDownCaret() {
		LCDDriver.printString(0x03, 0x00, null, false, 0x00, true);
	}

	/**
	 * Same single-character write at column 0 of row 0.
	 */
	private void drawScrollUpCaret() {
		LCDDriver.printString(0x00, 0x00, null, false, 0x5E, true);
	}

	/**
	 * Works like drawItem but keeps the text's case, pads the row through clearLine every time,
	 * and ends by blinking the cursor at row, col. Read-only items get only the cursor.
	 */
	private void drawEditItem(DisplayItem lineItem, int row, int col) {

		try {
			// Data includes the string text and data portion of the option
			int depth = lineItem.getDepth();
			StringBuilder dataDraw = new StringBuilder(lineItem.getText());

			if (lineItem.hasData()) {
				dataDraw.append(": ");
				dataDraw.append(lineItem.getData());

				if (lineItem.hasUnits() && dataDraw.length() + depth + lineItem.getUnits().length() <= 20) {
					dataDraw.append(lineItem.getUnits());
				}
			}

			// Item not read only, highlight
			if (!lineItem.isReadOnly()) {
				LCDDriver.printString(row, depth-1, clearLine(depth, ">" + dataDraw.toString()), false, 0, false);
			}

			LCDDriver.cursorBlink(true, row, col);
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "Error drawing item being edited to the LCD: ", e);
			reset();
		}
	}

	/**
	 * Full return to the splash page. It leaves create mode and restores character set 0, puts the
	 * cursor on option 1, clears edit mode, history and keepAwake, and forces the status icons to
	 * redraw, then resets and draws the splash page. Timers and the sleeping flag are left alone.
	 */
	public synchronized void reset() {

		try {

			if (debug) {
				startTime = System.currentTimeMillis();
			}

			Log.info(LOG_ID, "RSTSLTInterface reset");
			if (createMode) {
				createMode = false;
				driver.getSpecialCharacters(0);
			}

			curPage = splash;
			currentLine = 1;
			currentIndex = 1;
			editMode = false;
			previousPages.clear();
			keepAwake = false;
			bat3 = false;
			bat2 = false;
			bat1 = false;
			bat0 = false;
			cell3 = false;
			cell2 = false;
			cell1 = false;
			cell0 = false;
			curPage.reset();
			drawPage(curPage, 0, false);

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface reset() completed in " + (endTime - startTime) + "ms");
			}

		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed to reset RSTSLTInterface: ", e);
		}
	}

	/**
	 * Returns to the splash page like reset, but keeps the history and pushes resetPage onto it;
	 * it does not leave create mode.
	 */
	public synchronized void softReset(CharCellPage resetPage) {

		try {
			addToPreviousQueue(resetPage, false);
			curPage = splash;
			currentLine = 1;
			currentIndex = 1;
			editMode = false;
			keepAwake = false;
			curPage.reset();
			drawPage(curPage, 0, false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed to reset RSTSLTInterface: ", e);
		}
	}

	/**
	 * Shows the given page with the cursor on option 1 and the history cleared, without calling
	 * the page's reset. Unlike the other resets it has no catch.
	 */
	public synchronized void reset(CharCellPage resetPage) {

		if (debug) {
			startTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface reset(page) on page: " + resetPage.id);
		}

		curPage = resetPage;
		currentLine = 1;
		currentIndex = 1;
		editMode = false;
		previousPages.clear();
		keepAwake = false;
		drawPage(curPage, 0, false);

		if (debug) {
			endTime = System.currentTimeMillis();
			Log.info(LOG_ID, "RSTSLTInterface reset(page) completed in " + (endTime - startTime) + "ms");
		}
	}

	/**
	 * Lets a background update redraw the page with that id. The call is ignored when another page
	 * is shown or an edit is in progress, so an edited value is not overwritten. The redraw starts
	 * from option 0 and keeps the current highlight index.
	 */
	public synchronized void dataNotify(int id) {

		try {

			if (debug) {
				startTime = System.currentTimeMillis();
			}

			if ((curPage.id != id) || editMode) {
				return;
			}

			drawPage(curPage, 0, false);

			if (debug) {
				endTime = System.currentTimeMillis();
				Log.info(LOG_ID, "RSTSLTInterface dataNotify() completed in " + (endTime - startTime) + "ms");
			}

		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Exception in dataNotify (Thread based page update) for RSTSLTInterface: ", e);
		}
	}

	/**
	 * Undoes sleep. It reconnects the keyboard and RSTHandler, turns the backlight on and arms a
	 * fresh one-minute timer, since sleep cancelled the old one. On the splash page it also
	 * refreshes the icons and status.
	 */
	private synchronized void wakeUp() {
		connectKeyboard();
		rstHandler.connect();
		backLight(true);
		startTimer(TIMEOUT);
		sleeping = false;

		if (curPage == splash) {
			drawBattery();
			((SplashPage) splash).refreshStatusInfo();
		}
	}

	/**
	 * Cancels and purges so that the timer thread ends before startTimer replaces it.
	 */
	private void stopTimer() {
		timer.cancel();
		timer.purge();
	}

	/**
	 * Arms a one-shot check timeOut ms away. When it fires, it measures the idle gap since the
	 * last key. A full minute puts the unit to sleep unless keepAwake is set, in which case a full
	 * minute is re-armed; a shorter gap re-arms for the remainder. E.g. a key 45 s into the wait
	 * gives a gap of 15000 ms, so the next check runs 45000 ms later.
	 */
	private void startTimer(int timeOut) {
		timer = new Timer();

		timerTask = new TimerTask() {
			@Override
			public void run() {

				timeoutCheckEnd = System.currentTimeMillis();
				long timeoutGap = timeoutCheckEnd - timeoutCheckStart;

				if ((timeoutCheckEnd - timeoutCheckStart) >= TIMEOUT) {
					if (!keepAwake) {
						sleep();
					} else {
						stopTimer();

						startTimer(TIMEOUT);
					}
				} else {
					stopTimer();
					startTimer((int) (TIMEOUT - timeoutGap));
				}
			}
		};

		timer.schedule(timerTask, timeOut);
	}

	/**
	 * Restarts the inactivity clock only; the pending check then re-arms for the remainder instead
	 * of sleeping.
	 */
	public void resetIdleTimer() {
		timeoutCheckStart = System.currentTimeMillis();
	}
	
	/**
	 * The first run comes after five seconds and later runs every five seconds at a fixed rate, on
	 * the timer's own thread.
	 */
	private void startIdleTimer() {
		idleTimer = new Timer();

		idleTimerTask = new TimerTask() {
			@Override
			public void run() {
				// While the unit is asleep on the splash page, the status icons keep updating with
				// the backlight off.
				if (curPage == splash && sleeping) {
					drawBattery();
					((SplashPage) splash).refreshStatusInfo();
				}
				// A keyboard that has dropped is reconnected here without waiting for a key press.
				if (!keyReader.isConnected()) {
					connectKeyboard();
				}
			}
		};

		idleTimer.scheduleAtFixedRate(idleTimerTask, 5*1000, 5*1000);
	}

	/**
	 * Runs on the timer thread. It ends any message composition and edit, disposes the page with
	 * its cursor, disconnects RSTHandler, turns the backlight off and logs out, then resets to the
	 * splash page and cancels the timer. sleeping is set last, after reset has drawn the splash
	 * page.
	 */
	private synchronized void sleep() {

		Log.info(LOG_ID, "Timeout scheduler inactivity time hit: sleep");

		messageManager.messageMode(false);
		createMode = false;
		driver.getSpecialCharacters(0);
		editMode = false;
		curPage.dispose(currentStart, currentIndex, currentLine);

		rstHandler.disconnect();

		backLight(false);
		isLoggedIn = false;
		reset();
		stopTimer();
		sleeping = true;
	}

	public boolean isSleeping() {
		return sleeping;
	}

	/**
	 * Shows the success page with the current page's response text and pageID as its destination,
	 * or goes straight to pageID when the page sets skipSuccessPage. The response is read before
	 * curPage is switched, because it belongs to the page that acted.
	 */
	private void actionSuccess(int pageID) {

		// the page may skip the success notification and go straight to the next page
		if (curPage.skipSuccessPage) {
			goTo(pageID);
			return;
		}

		try {
			String successText = curPage.getActionResponse();

			if (successPage == null) {
				successPage = new SuccessPage(pageID, curPage.getActionResponse());
			} else {
				successPage.update(pageID, successText);
			}

			curPage = successPage;
			pageUpdate(false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error notifying user of action item success: ", e);
			reset();
		}
	}

	/**
	 * Same scheme for failures; here pageID is the page the error notice leads back to.
	 */
	private void actionFailed(int pageID) {

		try {
			String errorText = curPage.getActionResponse();

			if (errorPage == null) {
				errorPage = new ErrorPage(pageID, curPage.getActionResponse());
			} else {
				errorPage.update(pageID, errorText);
			}

			curPage = errorPage;
			pageUpdate(false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error notifying user of action item failure: ", e);
			reset();
		}
	}

	/**
	 * Shows the help text page linked to pageID. The flag is cleared first, so returning to the
	 * page shows the page itself rather than the help again.
	 */
	private void pageHelp(String[] helpText, int pageID) {

		try {
			curPage.hasHelpText = false;

			if (helpTextPage == null) {
				helpTextPage = new HelpTextPage(pageID, helpText);
				helpTextPage.id = HELP_TEXT_PAGE;
			} else {
				helpTextPage.update(pageID, helpText);
			}

			curPage = helpTextPage;
			pageUpdate(false);
		} catch (Error | Exception e) {
			reset();
		}
	}

	/**
	 * One-line notice leading to pageID; it reuses the cached interrupt page.
	 */
	private void interruptPage(String displayText, int pageID) {
		try {

			if (interruptPage == null) {
				interruptPage = new InterruptPage(pageID, displayText);
				interruptPage.id = INTERRUPT_PAGE;
			} else {
				interruptPage.update(pageID, displayText);
			}

			curPage = interruptPage;
			pageUpdate(false);
		} catch (Error | Exception e) {
			reset();
		}
	}

	/**
	 * Two-line confirmation. yesID and noID are the page ids for the two answers, as back and home
	 * use them.
	 */
	private void interruptPage(String displayLine1, String displayLine2, int yesID, int noID) {
		try {

			if (interruptPage == null) {
				interruptPage = new InterruptPage(displayLine1, displayLine2, yesID, noID);
				interruptPage.id = INTERRUPT_PAGE;
			} else {
				interruptPage.update(displayLine1, displayLine2, yesID, noID);
			}

			curPage = interruptPage;
			pageUpdate(false);
		} catch (Error | Exception e) {
			reset();
		}
	}

	public MessageManager getMessageManager() {
		return messageManager;
	}

	public void backLight(boolean on) {

		if (on) {
			LCDDriver.turnOnBackLight();
		} else {
			LCDDriver.turnOffBackLight();
		}
	}

	/**
	 * Writes a single character at row, col by passing its char code as a raw character.
	 */
	public synchronized void drawMessageChar(int row, int col, char c) {
		LCDDriver.printString(row, col, null, false, (int) c, true);
	}

	/**
	 * Writes text at row, col, passing the clear flag through to the driver.
	 */
	public synchronized void drawMessageString(int row, int col, String s, boolean clear) {
		LCDDriver.printString(row, col, s, clear, 0, false);
	}

	/**
	 * Moves the LCD cursor without writing anything.
	 */
	public void updateLocation(int row, int col) {
		LCDDriver.goTo(row, col);
	}

	public void cursorBlink(boolean blink) {
		LCDDriver.cursorBlink(blink);
	}

	/**
	 * Makes sure a keyboard reader is connected and returns whether one is. A new or reconnected
	 * reader is started on a fresh thread, while one that is already connected is left running.
	 * Any error returns false, and the idle timer retries later.
	 */
	private boolean connectKeyboard() {

		try {
			if (keyReader == null) {
				Log.info(LOG_ID, "KeyReader null, attempting connection");
				keyReader = new KeyboardReader(this);
				keyReader.attemptConnection();
				if (keyReader.isConnected()) {
					Log.info(LOG_ID, "KeyReader null, connected");
					Thread keyThread = new Thread(keyReader);
					keyThread.start();
					return true;
				} else {
					Log.info(LOG_ID, "KeyReader null, failed connecting");
					return false;
				}
			} else if (keyReader.isConnected()) {
				return true;
			} else {
				keyReader.attemptConnection();
				if (keyReader.isConnected()) {
					Log.info(LOG_ID, "KeyReader connect attempt succesful, starting");
					Thread keyThread = new Thread(keyReader);
					keyThread.start();
					return true;
				} else {
					return false;
				}
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error instantiating USB Keyboard", e);
			return false;
		}
	}

	/**
	 * Enters create mode. It shows LOADING and sets createMode so that key handlers forward input
	 * and drawPage stops drawing. It then loads character set 1, points the manager at the given
	 * message page and draws its border. The returned string is empty.
	 */
	public String createMessage(int page) {

		inProgress("LOADING...");
		createMode = true;

		driver.getSpecialCharacters(1);
		messageManager.setCurrentPage(page);
		messageManager.drawBorder(0, 0);

		// message mode is switched on only after the board updates above
		messageManager.messageMode(true);

		return "";
	}

	public void createModeInput(int which) {
		// Counts as activity. Input is dropped while the manager is not active.
		resetIdleTimer();
		
		if (messageManager.isActive()) {
			messageManager.handleButtonInput(which);
		}
	}

	/**
	 * Returns the manager while it is active so that key input can be routed to it, otherwise
	 * null.
	 */
	public KeyboardHandler getCurrentHandler() {
		
		if (messageManager.isActive()) {
			return messageManager;
		}

		return null;
	}
	
	// Leaves create mode once the page structure has loaded and redraws the current page
	public synchronized void pageComplete() {
		
		// Leaves create mode and restores character set 0 before redrawing. If the success page is
		// showing, its text becomes PAGE SET and its link is kept.
		inProgress("LOADING...");
		createMode = false;
		driver.getSpecialCharacters(0);

		if (curPage == successPage) {
			if (successPage != null) {
				successPage.update(successPage.pageLink, "PAGE SET");
			} else {
				successPage = new SuccessPage(CREATE_MESSAGE_PAGE, "PAGE SET");
			}
		}
		
		pageUpdate(false);
	}

	/**
	 * Asks RSTHandler to apply the composed message and, when the success page is showing, labels
	 * it with the outcome. The manager is reset only on success, and the sequences are refreshed
	 * either way.
	 */
	public synchronized void sendMessage() {

		if (rstHandler.handleMessageText()) {
			if (curPage == successPage) {
				if (successPage != null) {
					successPage.update(successPage.pageLink, "MESSAGE SET");
				} else {
					successPage = new SuccessPage(CREATE_MESSAGE_PAGE, "MESSAGE SET");
				}
			}
			// reset the message manager without a redraw
			messageManager.reset();
		} else {
			if (curPage == successPage) {
				if (successPage != null) {
					successPage.update(successPage.pageLink, "MESSAGE NOT SET");
				} else {
					successPage = new SuccessPage(CREATE_MESSAGE_PAGE, "MESSAGE NOT SET");
				}
			}
		}

		// refresh the sequences after a message is sent
		rstHandler.getSequences();
	}

	/**
	 * Leaves create mode, stores the title on the manager and sends the message; errors are only
	 * logged.
	 */
	public synchronized void finishMessage(String title) {

		try {
			inProgress("LOADING...");
			Log.info(LOG_ID, "Message finished: " + title);
			createMode = false;
			driver.getSpecialCharacters(0);

			messageManager.setTitle(title);
			sendMessage();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed to finish message ", e);
		}
	}

	/**
	 * Drops the composed message, leaves create mode, labels a showing success page CANCELLED and
	 * redraws.
	 */
	public synchronized void cancelMessage() {

		try {
			inProgress("LOADING...");
			messageManager.reset();
			createMode = false;
			driver.getSpecialCharacters(0);

			if (curPage == successPage && successPage != null) {
				successPage.update(successPage.pageLink, "CANCELLED");
			}

			pageUpdate(false);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Failed to finish message ", e);
		}
	}

	/**
	 * Typed characters matter only in edit mode. An item whose edit is done just gets its cursor
	 * redrawn; otherwise the page applies the character and the item is redrawn at the page's
	 * cursor column.
	 */
	public void handleChar(char c) {
		if (editMode) {
			DisplayItem edit = curPage.getOption(currentIndex);

			if (edit.isEditDone()) {
				drawEditItem(edit, currentLine, curPage.getCurrentEditIndex(edit));
				return;
			}
			
			curPage.keyboardChar(edit, c);

			if (edit.isEditDone()) {
				drawEditItem(edit, currentLine, curPage.getCurrentEditIndex(edit));
			} else {
				drawEditItem(edit, currentLine, curPage.getCurrentEditIndex(edit));
			}
		}
	}
	
	/**
	 * Space is passed on as a character only on the save message page and is ignored elsewhere.
	 */
	public void handleSpace() {
		if (editMode && curPage != null) {			
			if (curPage == saveMessagePage) {
				handleChar(' ');
			}
		}
	}

	// Direction key handling for RST unit keypad.
	public void handleArrow (int which) {
		// Key code 82 moves up and 81 moves down; other codes are ignored.
		if (which == 82) {
			Log.info(LOG_ID, "Up key used in navigation");
			this.up();
		} else if (which == 81) {
			Log.info(LOG_ID, "Down key used in navigation");
			this.down();
		}
	}

	/**
	 * In edit mode the page removes input. If that takes the stage index below 0, edit mode ends
	 * as it does with back; otherwise the item is redrawn at the new cursor column.
	 */
	public void handleBackspace() {

		if (this.editMode) {
			DisplayItem edit = curPage.getOption(currentIndex);
			curPage.keyboardBackspace(edit);

			if (edit.getMultiEditIndex() < 0) {
				edit.setMultiEditIndex(0);
				this.editMode = false;
				this.curPage.reset();
				pageUpdate(true);
			} else {
				drawEditItem(curPage.options.get(currentIndex), currentLine, curPage.getCurrentEditIndex(edit));
			}
		}
	}

	/**
	 * Outside edit mode, Enter acts as select. In edit mode only multi-stage items react, and only
	 * on their last stage or when early finish is allowed. The action is then armed, the edit is
	 * forced done, and select completes the edit and runs the page's select.
	 */
	public void handleEnter() {

		if (this.editMode) {

			DisplayItem edit = curPage.getOption(currentIndex);

			if (!edit.isMultiStageEditable()) {
				return;
			}

			if (edit.onLastEditIndex() || edit.allowsEarlyFinish()) {
				if (edit.getConfirmEdit()) {
					edit.addConfirmAction();
				} else {
					edit.addAction();
				}

				edit.forceEditDone();

				this.select();
			}
		} else {
			this.select();
		}
	}

	/**
	 * Escape acts as back.
	 */
	public void handleEscape() {
		this.back();
	}

	/**
	 * Keypad loop on its own thread. It connects to the local port from the seltanex.keypadPort
	 * system property (3249 by default), rebuilds the UI, then reads one byte per key event and
	 * acts on its highest set bit among 16, 8, 4, 2 and 1. E.g. 6 has bits 4 and 2, so only select
	 * runs. When the stream ends or fails, the socket is closed and the loop reconnects after a
	 * second; a failed connect is counted and retried at once.
	 */
	@Override
	public void run() {
		Socket mountSocket;
		InputStream mountSocketIn;

		int retryCount = 0;

		while (true) {

			try {
				mountSocket = new Socket("127.0.0.1", Integer.getInteger("seltanex.keypadPort", 3249));
				mountSocketIn = mountSocket.getInputStream();

				this.initializeUI();

				try {

					while (true) {
						int ret = mountSocketIn.read();

						if (ret < 0) {
							Log.error(LOG_ID, "error reading keypad socket, closing, ret=" + ret);
							break;
						}

						if ((ret & 16) == 16) { // Back
							this.back();
						} else if ((ret & 8) == 8) { // Home
							this.home();
						} else if ((ret & 4) == 4) { // Select
							this.select();

							// Bytes queued during select are discarded, so a held or bouncing key
							// does not act twice.
							while (mountSocketIn.available() != 0) {
								mountSocketIn.read();
							}
						} else if ((ret & 2) == 2) { // Down
							this.down();

							// repeat down arrow events while held for faster scrolling when editing
							if (editMode || createMode) {
								// While editing or composing, a held key keeps acting. The loop
								// polls every 100 ms until another byte arrives and, once more
								// than five polls have passed, repeats down on each poll.
								int waitTime = 0;
								while (mountSocketIn.available() == 0) {
									waitTime++;
									// after 500ms treat it like a new press
									if (waitTime > 5) {
										this.down();
									}

									Thread.sleep(100);
								}
							} else {
								// discard the queued repeat events
								while (mountSocketIn.available() != 0) {
									mountSocketIn.read();
								}
							}
						} else if ((ret & 1) == 1) { // Up
							this.up();

							// repeat up arrow events while held for faster scrolling when editing
							if (editMode || createMode) {
								// The same repeat scheme for up.
								int waitTime = 0;
								while (mountSocketIn.available() == 0) {
									waitTime++;
									// after 500ms treat it like a new press
									if (waitTime > 5) {
										this.up();
									}

									Thread.sleep(100);
								}
							} else {
								// discard the queued repeat events
								while (mountSocketIn.available() != 0) {
									mountSocketIn.read();
								}
							}
						}

						// A byte of 10 also ends the read loop; its bits 8 and 2 send it through
						// home first.
						if (ret == 10) {
							break;
						}
					}
				} catch (Error | Exception e) {
					Log.error(LOG_ID, "Exception thrown in input read loop: ", e);
				}

				// The socket is closed and the thread pauses a second before reconnecting;
				// initializeUI then runs again on the new connection.
				mountSocket.close();
				retryCount++;
				Thread.sleep(1000);
			} catch (Error | Exception e) {
				// retryCount is used only in this log message.
				retryCount++;
				Log.error(LOG_ID, "Lost connection to HAL, reconnect loop attempt: " + retryCount);
			}
		}

	}

	/**
	 * Credential callbacks are accepted and ignored.
	 */
	@Override
	public void handleAuthCredential(AuthCredential c) {
	}

	/**
	 * Returns at most l characters. Null becomes an empty string, shorter text is returned as is,
	 * and longer text is cut, e.g. ("SPEED LIMIT", 5) gives "SPEED". A negative l with non-null
	 * text makes substring throw.
	 */
	public static String trimToLength(String s, int l) {
		
		if (null == s) {
			return "";
		} if (s.length() <= l) {
			return s;
		} else {
			return s.substring(0, l);
		}
		
	}

}
