/*
 * Controls a sign unit's radar speed trailer and speed limit trailer behaviour through two
 * protocol clients built in setup(): a local librarian that stores sequences and a scheduler that
 * sets default, override and event schedules. Reading the sign's settings and writing them are two
 * phases chosen by fetchingSettings. In each phase requests go out, and replies come back on the
 * two inner packet handlers. The handlers fill shared volatile slots and counters and call run(),
 * which merges them into the public fields that callers read and edit. Two Swing timers act as
 * fallbacks when replies are slow, and speed limit trailer state is kept in InformationDaemon
 * configuration keys.
 */
package com.seltanex.rstdisplay;

import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.rstdisplay.rstpages.CurrentMessageActionPage;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Acts as the listener for both of its own timers, as a text requester whose reply resets the
 * password, as a sequence requester that uploads a supplied sequence, and as a Runnable whose
 * run() merges packet results into fields.
 */
public class RSTHandler implements ActionListener, TextRequester, SequenceRequester, Runnable {
    
    private static final String QP_LIBRARY_NAME = "QuickPicks";
    private static final String LOG_ID = "RSTHandler";
    
    /**
     * These exact instances are added by connect() and removed by disconnect(), so removal finds
     * the same listener objects that were registered.
     */
    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
    
    /**
     * Both stay null until setup() assigns them, and each handler's setProtocolHandler can replace
     * them later.
     */
    public LibrarianProtocol librarian = null;
    public SchedulerProtocol scheduler = null;
    
    /**
     * Filled and sorted by the librarian handler's list replies; null until the first reply
     * arrives.
     */
    public String[] sequenceLibrary;    //A list of all the sequences that have been stored on the sign
    public String[] quickPicksLibrary;
    
    /**
     * Pending quick-pick callbacks keyed by sequence title; addQuickPick puts one, and the first
     * insertion packet with that title removes and runs it, so a repeated title replaces an
     * earlier pending callback.
     */
    private Map<String, AugmentedRunnable<Sequence>> quickPicksWork = new HashMap<>();
    
    /**
     * True while reading the sign's current settings and false after implementFieldValues; run(),
     * actionPerformed and the scheduler handler each branch on it.
     */
    private volatile boolean fetchingSettings=true;
    /**
     * Raised when a schedule list arrives during the writing phase or when the abort timer fires;
     * run() consumes it once and sends the three Radar schedules.
     */
    private volatile boolean puttingSchedules=false;
    /**
     * Set by requestCurrentMessage; the next item or no-such-sequence reply goes to this page and
     * clears it.
     */
    private volatile CurrentMessageActionPage selectingCurrentMessageCallback = null;
    private volatile String currentMessageTitle = null;
    /**
     * Progress counters: while fetching, replies raise dataReceived until it reaches
     * INITIAL_DEFAULT_FIELDS_COUNT; while writing, run() clears both once their sum reaches
     * IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT.
     */
    private volatile int dataReceived = 0;
    private volatile int dataSent = 0;
    /**
     * Each of these is set by its send method and cleared by implementFieldValues, so the abort
     * timer resends only the schedules still missing.
     */
    private volatile boolean overSpeedSent=false;
    private volatile boolean excessiveSpeedSent=false;
    private volatile boolean extremeSpeedSent=false;
    private int abortCount = 0;
    /**
     * Fires once after 8000 ms and stops itself in actionPerformed. The abort timer repeats every
     * 1000 ms, because a Swing Timer repeats by default, until it is stopped explicitly.
     */
    private Timer noSchedulesTimer = new Timer(8000, this);
    private Timer abortSchedulesTimer = new Timer(1000, this);
    /**
     * Set by clearSchedules; the next schedule list cancels every listed schedule, inserts the
     * default schedules and then clears this flag.
     */
    private boolean reinitScheduler = false;

    /**
     * Slots that the packet handlers fill during fetching; run() copies what it needs out of them
     * and sets them back to null.
     */
    private volatile EventSchedule normalSchedule=null;
    private volatile EventSchedule flashingSchedule=null;
    private volatile EventSchedule maxFlashingSchedule=null;
    private volatile EventSchedule alternatingSchedule=null;
    private volatile Sequence normalSequence=null;
    private volatile Sequence flashingSequence=null;
    private volatile Sequence maxFlashingSequence=null;
    private volatile Sequence alternatingSequence=null;
    /**
     * Worked total when every step succeeds: implementFieldValues adds 6 to dataSent, the putting
     * branch of run() sets dataReceived to 3, and the three schedule sends add 3 more. After the
     * last send, 3 + 9 = 12, so both counters reset.
     */
    private static final int IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT = 12;

    //These are the fields that contain the values that will eventually be stored onto the sign.
    public int normalScheduleMaximum;
    /**
     * Speed bounds for the Radar schedules. normalScheduleMinimum..normalScheduleMaximum shows the
     * reading, up to flashingScheduleMaximum it flashes, and above that the extreme sequence
     * applies. The two rates are in seconds.
     */
    public int normalScheduleMinimum;
    public int flashingScheduleMaximum;
    public boolean maxFlashingScheduleExists;
    public boolean alternatingScheduleExists;
    public boolean blankPanels;
    public float normalSequenceRefreshRate = 0.0f;
    public float flashingSequenceRate;

    /**
     * Set to true after the matching speed limit message uploads; the flash setters set the
     * matching flag back to false.
     */
    boolean setNormalMessage = false;
    boolean setWorkzoneMessage = false;
    boolean setActiveWorkzoneMessage = false;
    boolean selectedMessage = false;

    /**
     * Speed limit trailer modes; getLatestSLTMode maps the "SLT Mode" configuration values blank,
     * active, workzone and anything else onto them, with SLT_INACTIVE standing for "workzone".
     */
    public static final int SLT_BLANK = 0;
    public static final int SLT_NORMAL = 1;
    public static final int SLT_ACTIVE = 2;
    public static final int SLT_INACTIVE = 3;

    private int sltMode = -1;

    /**
     * Cached by setFieldsFromCurrentSLT and the speed getters; getSLTMode answers from these flags
     * rather than from configuration.
     */
    private boolean sltBlankMode = false;
    private boolean sltActiveWorkzoneMode = false;
    private boolean sltWorkzoneMode = false;
    private boolean sltNormalMode = false;
    private int sltActiveWorkzoneSpeed;
    private int sltWorkzoneSpeed;
    private int sltNormalSpeed;

    private MessageManager messageManager;

    /**
     * Two complementary half-white, half-black images used as the stages of the RST_alternating
     * sequence.
     */
    PictureElement[][] panel1;
    PictureElement[][] panel2;

    /**
     * The order matters. setup() creates the protocol clients, connect() registers listeners on
     * them, and only then are requests sent, so their replies reach the handlers. When the marker
     * file is absent it is written first, then max-flash mode is chosen and the fields are written
     * to the sign.
     */
    public RSTHandler(int width,int height,MessageManager mm){
        Log.info(LOG_ID,"RSTHandler Constructor, calling setup and connect");
        messageManager = mm;
        initAlternatingRectangles(width, height);
        setup();
        connect();
        initializeRstFieldsAndMakeSchedulerAndLibrarianRequests();
        if(!isExtremeSpeedModeDefaultWasSet()){
            saveExtremeSpeedModeDefaultWasSet();
            setMode(FLASH_MAX_MODE);
            implementFieldValues();
        }
    }
    
    /**
     * Remove all the schedules on the remote unit
     */
    public void clearSchedules(){
        // The actual cancelling happens later in informationPacket, when the requested list
        // arrives with reinitScheduler set; an empty title clears the override.
        try {
            Log.info(LOG_ID,"RSTHandler clearing schedules");
            reinitScheduler = true;
            scheduler.setOverrideSequence("");
            scheduler.requestScheduleList();
        } catch (Error|Exception e){
            Log.error(LOG_ID,"RSTHandler error clearing schedules: ",e);
        }
    }
    
    /**
     * Returns true only when clearing the override with an empty title throws nothing; any Error
     * or Exception is logged and gives false.
     */
    public boolean clearOverride(){
        try {
            scheduler.setOverrideSequence("");
            return true;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"RSTHandler clearing override error: ",e);
        }
        return false;
    }

    /**
     * Timer callback. When the 8 s timer fires, the fetch or write replies have not stopped it
     * yet, so the 1 s abort timer takes over.
     */
    public void actionPerformed (ActionEvent ev) {
        Object source = ev.getSource();
        if(source == noSchedulesTimer){
            Log.warn(LOG_ID,"noSchedulesTimer went off");
            noSchedulesTimer.stop();
            abortCount = 0;
            abortSchedulesTimer.start();
        }
        if(source == abortSchedulesTimer){
            if(fetchingSettings){
                Log.warn(LOG_ID,"abortSchedulesTimer went off for fetching the settings");
                // The pre-increment inside the log argument is the abort timer's only count step,
                // so removing this line would stop the timer from ever reaching the threshold.
                // Example: with 4 of 7 replies in, three ticks stop it.
                Log.warn(LOG_ID,"RSTHandler abortTimer() "+ ++dataReceived);
                if(dataReceived >= INITIAL_DEFAULT_FIELDS_COUNT)
                    abortSchedulesTimer.stop();
                
            } else {
                Log.warn(LOG_ID,"abortSchedulesTimer went off for implementing the settings");
                if(!overSpeedSent) sendOverSpeedSchedule(normalScheduleMinimum,normalScheduleMaximum);
                if(!excessiveSpeedSent) sendExcessiveSpeedSchedule(normalScheduleMaximum,flashingScheduleMaximum);
                if(!extremeSpeedSent) sendExtremeSpeedSchedule(flashingScheduleMaximum);

                // Writing-phase fallback: after sending whatever is missing, dataReceived is set
                // to 3 and run() is forced through its schedule-putting branch.
                dataReceived = 3;
                abortSchedulesTimer.stop();
                puttingSchedules = true;
                run();
            }
        }
    }
    
    /**
     * A null reply changes nothing. Otherwise every stored password is cleared first, and a
     * non-empty text is added back as the password for a user with an empty name and level 3.
     * Empty text leaves no passwords, and an IOException after the clear also leaves none.
     */
    @Override
    public void handleText(String text){
        //this is how to reset password
        if(text == null) return;
        try {
            AuthCredential.clearAllPasswords();
            if(!"".equals(text)){
                AuthCredential.addNewUser("",text,3);
            } 
        } catch(IOException e){
            Log.error(LOG_ID, "RadarSpeedTrailerPane.handleText: unable to set password", e);
        }
    }
    
        /**
         * Starts the fetching phase: resets slots and counter, then asks for the schedule list and
         * the four RST sequences. Replies arrive asynchronously on the handlers.
         */
        private void initializeRstFieldsAndMakeSchedulerAndLibrarianRequests() {
        //This method needs to determine how to fill out the GUI
        //It needs to find out the current settings of the sign
        dataReceived = 0;
        normalSchedule = null;
        flashingSchedule = null;
        maxFlashingSchedule = null;
        alternatingSchedule = null;
        normalSequence = null;
        flashingSequence = null;
        maxFlashingSequence = null;
        alternatingSequence = null;
        fetchingSettings = true;
        try {
            // The scheduler and the librarian requests sit in separate try blocks, so a scheduler
            // failure still lets the sequence requests go out.
            scheduler.requestScheduleList();
        } catch(IOException ex) {
            Log.error(LOG_ID,"Unable to determine the current settings because we could not communicate with the scheduler: ", ex);
            ex.printStackTrace();
        }
        
        try {
            // A failing request skips the ones after it in this block; each reply, including a
            // no-such-sequence reply for an RST title, counts once toward the threshold.
            librarian.requestItem("RST_normal");
            librarian.requestItem("RST_flashing");
            librarian.requestItem("RST_max_flashing");
            librarian.requestItem("RST_alternating");
        } catch(IOException ex) {
            Log.error(LOG_ID,"Unable to determine the current settings because we could not communicate with the librarian: ", ex);
            ex.printStackTrace();
        }
        
        // Started even when the requests failed, so the abort timer can still count the missing
        // replies up to the threshold.
        noSchedulesTimer.start();
    }

    /**
     * breakIndex is width/2 rounded down. For example, width 7 gives breakIndex 3, so in panel1
     * columns 0-2 are white and 3-6 are black, and panel2 is the reverse. Arrays are indexed
     * [row][column], and a zero width or height gives empty rows.
     */
    private void initAlternatingRectangles(int width,int height){
        int breakIndex = width/2;

        panel1 = new PictureElement[height][width];
        for(int i = 0; i < height; ++i){
            for(int j = 0; j < breakIndex; ++j){
                panel1[i][j]=GrayscalePictureElement.WHITE;
            }
            for(int j = breakIndex; j < width; ++j){
                panel1[i][j]=GrayscalePictureElement.BLACK;
            }
        }
        
        panel2 = new PictureElement[height][width];
        for(int i = 0; i < height; ++i){
            for(int j = 0; j < breakIndex; ++j){
                panel2[i][j]=GrayscalePictureElement.BLACK;
            }
            for(int j = breakIndex; j < width; ++j){
                panel2[i][j]=GrayscalePictureElement.WHITE;
            }
        }

    }

    /**
     * Uploads the RST sequences built from the current field values, sets "RST Default" as the
     * default sequence and requests the schedule list; the Radar schedules are sent once the
     * schedule list has been received or the abort timer goes off.
     */
    public void implementFieldValues(){
        // Switching fetchingSettings to false first makes the scheduler handler cancel existing
        // Radar schedules instead of reading them.
        Log.info(LOG_ID,"Saving RST / SLT settings");
        dataReceived = 0;
        dataSent = 0;
        fetchingSettings = false;
        overSpeedSent = false;
        excessiveSpeedSent = false;
        extremeSpeedSent = false;
        
        // A single blank stage shown for 1000 ms; it becomes the default sequence, so the unit
        // shows nothing unless a Radar schedule applies.
        SequenceBuffer buf = new SequenceBuffer("RST Default");
        buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
        try {
            librarian.sendItem(buf);
        } catch(IOException e){
            Log.error(LOG_ID,"RSTHandler Unable to load radar speed tailer message: ", e);
        }
        // The increment sits after the catch, so the upload counts toward progress even when
        // sendItem throws.
        dataSent++;
        
        try {
            scheduler.setDefaultSequence("RST Default");
            dataSent++;
            // The list reply goes to informationPacket. In this phase it cancels the old Radar
            // schedules and sets puttingSchedules, so run() then sends the new ones.
            scheduler.requestScheduleList();
        } catch(IOException e){
            Log.error(LOG_ID,"Unable to save the settings because we could not communicate with the scheduler: ", e);
        }
        
        // If no list arrives within 8 s, the timers send the schedules instead.
        noSchedulesTimer.start();
        
        // Seconds become whole milliseconds by truncation; for example 0.75 gives 750. The default
        // rate of 0.0 gives 0 ms.
        int displayTime = (int)(1000.0f*normalSequenceRefreshRate);
        int flashTime = (int)(1000.0f*flashingSequenceRate);
        // The max-flashing sequence shows this number as fixed text; for example 45 is displayed
        // as "45" alternating with blank.
        int topSpeed = flashingScheduleMaximum;
        
        buf = new SequenceBuffer("RST_normal");
        // One stage of the dynamic "<Radar>" string, held for displayTime.
        buf.addStage(new Message(new DynamicString("<Radar>"), "", displayTime),displayTime,0);
        try {
            librarian.sendItem(buf);
        } catch(IOException e){
            Log.error(LOG_ID,"Unable to load radar speed tailer message: ", e);
        }
        dataSent++;
        
        buf = new SequenceBuffer("RST_flashing");
        // Two stages of flashTime each, so the dynamic text alternates with a blank page.
        buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime),flashTime,0);
        buf.addStage(new Message(new StaticString(""), "", flashTime),flashTime,0);
        try {
            librarian.sendItem(buf);
        } catch(IOException e){
            Log.error(LOG_ID,"Unable to load radar speed trailer message: ", e);
        }
        dataSent++;
        buf = new SequenceBuffer("RST_max_flashing");
        buf.addStage(new Message(new StaticString(Integer.toString(topSpeed)), "", flashTime),flashTime,0);
        buf.addStage(new Message(new StaticString(""), "", flashTime),flashTime,0);
        try {
            librarian.sendItem(buf);
        } catch(IOException e){
            Log.error(LOG_ID,"Unable to load radar speed tailer message: ", e);
        }
        dataSent++;
        
        buf = new SequenceBuffer("RST_alternating");
        // Four stages: panel1, 100 ms blank, panel2, 100 ms blank, so the two halves of the
        // display light in turn.
        buf.addStage(new Message(new Image(panel1, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime),flashTime,0);
        buf.addStage(new Message(new StaticString(""), "", 100),100,0);
        buf.addStage(new Message(new Image(panel2, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime),flashTime,0);
        buf.addStage(new Message(new StaticString(""), "", 100),100,0);
        try {
            librarian.sendItem(buf);
        } catch(IOException e){
            Log.error(LOG_ID,"RSTHandler Unable to load radar speed tailer message: ", e);
        }
        dataSent++;
        
        // At this point run() usually only checks the progress total, unless the schedule list has
        // already arrived and set puttingSchedules.
        run();
    }
    
    /**
     * synchronized and re-entered from the send methods it calls; Java monitors are reentrant, so
     * this does not deadlock.
     */
    public synchronized void run(){
        if(fetchingSettings) {
            if(normalSchedule != null){
                normalScheduleMaximum = normalSchedule.maximum;
                normalScheduleMinimum = normalSchedule.minimum;
                normalSchedule = null;
            }
            if(flashingSchedule != null) {
                Log.info(LOG_ID,"run got flashingSchedule max:"+flashingSchedule.maximum);
                flashingScheduleMaximum = flashingSchedule.maximum;
                flashingSchedule = null;
            }
            if(maxFlashingSchedule != null){
                Log.info(LOG_ID,"run got maxFlashingSchedule");
                maxFlashingSchedule = null;
                maxFlashingScheduleExists = true;
                
            }
            if(alternatingSchedule != null) {
                Log.info(LOG_ID,"run got alternatingSchedule");
                alternatingSchedule = null;
                alternatingScheduleExists = true;
            }
            if(normalSequence != null){
                // Stage 0's display time in ms becomes seconds; for example 1500 gives 1.5f. Only
                // the first stage is read.
                normalSequenceRefreshRate = (float)(normalSequence.getStages()[0].getDisplayTime()/1000.0);
                Log.info(LOG_ID,"run got "+"normalSequence refreshRate:"+normalSequenceRefreshRate);
                normalSequence = null;
            }
            if(flashingSequence != null) {
                flashingSequenceRate = (float)(flashingSequence.getStages()[0].getDisplayTime()/1000.0);
                Log.info(LOG_ID,"run got "+"flashingSequence flashRate:"+flashingSequenceRate);
                flashingSequence = null;
            }
            
            // Stops the 8 s fallback once enough replies are counted.
            if(dataReceived >= INITIAL_DEFAULT_FIELDS_COUNT) {
                noSchedulesTimer.stop();
            }
        } else {
            if(puttingSchedules) {
                Log.info(LOG_ID,"run() is putting schedules");
                puttingSchedules = false;
                noSchedulesTimer.stop();
                // The send methods each call run() again; with puttingSchedules already cleared,
                // those nested calls only check the progress sum.
                dataReceived = 3;
                sendOverSpeedSchedule(normalScheduleMinimum,normalScheduleMaximum);
                sendExcessiveSpeedSchedule(normalScheduleMaximum,flashingScheduleMaximum);
                sendExtremeSpeedSchedule(flashingScheduleMaximum);
            }
            // Both counters are cleared together, so the next write starts from zero.
            if(dataReceived + dataSent >= IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT){
                dataReceived = 0;
                dataSent = 0;
            }
        }
    }
    
    /**
     * Sends the Radar schedule that shows the measured speed for the normal speed range.
     */
    private void sendOverSpeedSchedule(int minimum, int maximum){
        // Stores its arguments back into the normal bounds and sends the Radar schedule for
        // RST_normal. The sent flag and dataSent change even when the send throws.
        Log.info(LOG_ID,"sendOverSpeedSchedule() "+minimum+" to "+maximum);
        normalScheduleMaximum = maximum;
        normalScheduleMinimum = minimum;
        Schedule s = new EventSchedule(30, "Radar", normalScheduleMinimum, normalScheduleMaximum, 0, "RST_normal");
        try {
            scheduler.send(s);
        } catch(IOException e){
                Log.error(LOG_ID,"Unable to save the settings because we could not communicate with the scheduler: ", e);
            }
        overSpeedSent = true;
        dataSent++;
        run();
    }
    
    /**
     * The minimum argument overwrites normalScheduleMaximum. The range starts one above it, so it
     * does not overlap the normal range: normal 20..35 gives excessive 36..45 when
     * flashingScheduleMaximum is 45.
     */
    private void sendExcessiveSpeedSchedule(int minimum, int maximum){
        Log.info(LOG_ID,"sendExcessiveSpeedSchedule() "+minimum+" to "+maximum);
        flashingScheduleMaximum = maximum;
        normalScheduleMaximum = minimum;
        Schedule s = new EventSchedule(30, "Radar", normalScheduleMaximum+1, flashingScheduleMaximum, 0, "RST_flashing");
        try {
            scheduler.send(s);
        } catch(IOException e){
                Log.error(LOG_ID,"Unable to save the settings because we could not communicate with the scheduler: ", e);
            }
        excessiveSpeedSent = true;
        dataSent++;
        run();
    }
    
    /**
     * Covers flashingScheduleMaximum+1 through 999, for example 46..999. The bound comes from the
     * field, and max is only logged.
     */
    private void sendExtremeSpeedSchedule(int max){
        Log.info(LOG_ID,"sendExtremeSpeedSchedule() "+max);
        // In blank mode no schedule is sent for this range, yet the flag and counter still
        // advance, so progress still completes.
        if(!blankPanels){
            String seq;
            if(maxFlashingScheduleExists){
                seq = "RST_max_flashing";
            } else {
                seq = "RST_alternating";
            }
            Schedule s = new EventSchedule(30, "Radar", flashingScheduleMaximum+1, 999, 0, seq);
            try {
                scheduler.send(s);
            } catch(IOException e){
                Log.error(LOG_ID,"RSTHandler Unable to save the settings because we could not communicate with the scheduler: ", e);
            }
        }
        extremeSpeedSent = true;
        dataSent++;
        run();
    }
    
    /**
     * Only the file's existence matters; it marks that the one-time max-flash default was already
     * written on this device.
     */
    private static final File extremeSpeedModeDefaultWasSet = InformationDaemon.deviceFile("/etc/solartech/extreme_speed_mode_default_was_set");
    
    /**
     * Writes an empty file; a failure is only logged, so the constructor writes the defaults again
     * on the next start.
     */
    private void saveExtremeSpeedModeDefaultWasSet(){
        try {
            FileUtils.writeFile(extremeSpeedModeDefaultWasSet, "");
        } catch (IOException e) {
            Log.error(LOG_ID,"RSTHandler Unable to update " + extremeSpeedModeDefaultWasSet.getAbsolutePath());;
        }
    }
    
    public boolean isExtremeSpeedModeDefaultWasSet() {
        return extremeSpeedModeDefaultWasSet.exists();
    }

    public boolean switchTextLanguage() {
        return false;
    }
    
    

    private static byte[] networkSecret = null;
    private static DirectConnectionManager connectionManager;
    private boolean setup = false;
    private boolean connected = false;
    

    /**
     * Runs once; the flag makes later calls return the stored result. The librarian is an
     * in-process client registered with the display controller's librarian server. The scheduler
     * talks over a connection obtained from a connection manager on 127.0.0.1.
     */
    private boolean setup(){
        if(!setup){
            try{
                networkSecret = DisplayController.dc.networkSecret;
                connectionManager = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);

                connectionManager.connect(null);

                LocalLibrarianProtocol llp;
                librarian = llp = new LocalLibrarianProtocol(null, true);
                DisplayController.dc.librarianServer.addLocalClient(llp);

                scheduler = new SchedulerProtocol(connectionManager, networkSecret, false, true, false, new MySchedulerPacketHandler());


                ConnectionManagerConnection c = null;

                // Retries immediately on every SocketException, so setup blocks until a connection
                // succeeds. Any other exception leaves through the outer catch with setup false.
                while(c == null) {
                    try {
                        // The port is a fixed base plus the scheduler index of the first display
                        // driver.
                        c = connectionManager.getConnection(40701 + DisplayController.dc.displayDrivers[0].getScheduler().getIndex());
                    } catch (SocketException ex) {
                        c = null;
                    }

                }
                scheduler.connect(c);
                scheduler.start();

                setup = true;
            }catch(Error | Exception e){
                Log.error(LOG_ID,"Setup() Failure ",e);
                setup = false;
            }
        }
        return setup;
    }

    /**
     * The flag prevents double registration. The result is the state after the call, so
     * disconnect() returns false once the listeners are removed.
     */
    public boolean connect(){
        if(!connected){
            scheduler.addListener(schedulerPacketHandler);
            librarian.addListener(librarianPacketHandler);
            connected = true;
        }
        return connected;
    }

    public boolean disconnect(){
        if(connected){
            scheduler.removeListener(schedulerPacketHandler);
            librarian.removeListener(librarianPacketHandler);
            connected = false;
        }
        return connected;
    }

   

    /**
     * Radar trailer modes for the extreme-speed range, separate from the SLT_ constants.
     */
    public static final int ALTERNATE_FLASH_MODE = 1;
    public static final int FLASH_MAX_MODE = 2;
    public static final int BLANK_MODE = 3;

    /**
     * Each known mode sets exactly one of the three flags. An unknown value leaves them unchanged,
     * and nothing reaches the sign until implementFieldValues.
     */
    public void setMode(int mode){
        if(mode == ALTERNATE_FLASH_MODE){
            alternatingScheduleExists = true;
            maxFlashingScheduleExists = false;
            blankPanels = false;
        }
        else if(mode == FLASH_MAX_MODE){
            alternatingScheduleExists = false;
            maxFlashingScheduleExists = true;
            blankPanels = false;
        }
        else if(mode == BLANK_MODE){
            alternatingScheduleExists = false;
            maxFlashingScheduleExists = false;
            blankPanels = true;
        }
    }

    /**
     * These setters only store values; implementFieldValues sends them.
     */
    public void setNormalSpeeds(int minimum, int maximum){
        normalScheduleMinimum = minimum;
        normalScheduleMaximum = maximum;
    }
    
    /**
     * The minimum resets to 5 when it is below 5 or above the new maximum, and the excessive bound
     * becomes newMax+10. Example: minimum 30 with newMax 25 gives 5..25 and excessive 35; minimum
     * 20 with newMax 35 stays 20..35 with excessive 45.
     */
    public void quickSetRSTSpeed(int newMax){
        if(newMax < normalScheduleMinimum || normalScheduleMinimum < 5){
            normalScheduleMinimum = 5;
        }
        normalScheduleMaximum = newMax;
        flashingScheduleMaximum = newMax+10;
    }

    public void setExcessiveSpeed(int maximum){
        flashingScheduleMaximum = maximum;
    }
    
    public void setRefreshRate(float refreshRate){
        normalSequenceRefreshRate = refreshRate;
    }

    public void setFlashRate(float flashRate){
        flashingSequenceRate = flashRate;
    }
    

    
    public int getNormalSpeedMinimum(){
	return normalScheduleMinimum;
    }

    public int getNormalSpeedMaximum(){
	return normalScheduleMaximum;
    }

    public float getRefreshRate(){
	return normalSequenceRefreshRate;
    }

    public int getExcessiveSpeed(){
	return flashingScheduleMaximum;
    }

    public float getFlashRate(){
	return flashingSequenceRate;
    }

    /**
     * Alternating is checked before max-flash; when neither flag is set the answer is BLANK_MODE
     * whether or not blankPanels is true.
     */
    public int getMode(){
	if(alternatingScheduleExists){
	    return ALTERNATE_FLASH_MODE;
	}
	else if(maxFlashingScheduleExists){
	    return FLASH_MAX_MODE;
	}
	else if(blankPanels){
	    return BLANK_MODE;
	} else return BLANK_MODE;
    }
    

    /**
     * Rebuilds one message from the stored speed and beacon setting. A missing or non-numeric
     * speed makes parseInt throw a NumberFormatException that is not caught here, and SLT_BLANK
     * does nothing.
     */
    public void defineSLTDisplayMessage(int sltMode){
	if(sltMode == SLT_NORMAL) {
            int speed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed"));
            boolean beacons = "on".equals(InformationDaemon.getConfiguration("SLT Flash Normal"));
	    defineNormalMessageSLT(speed, beacons);
	}
	else if(sltMode == SLT_INACTIVE) {
            int speed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed"));
            boolean beacons = "on".equals(InformationDaemon.getConfiguration("SLT Flash Inactive"));
	    defineWorkzoneMessageSLT(speed, beacons);
	}
	else if(sltMode == SLT_ACTIVE) {
            int speed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Active Workzone Speed"));
            boolean beacons = "on".equals(InformationDaemon.getConfiguration("SLT Flash Active"));
            defineActiveWorkzoneMessageSLT(speed, beacons);
	}
    }

    /**
     * Persists the speed first, then uploads a one-stage, 2000 ms sequence titled "SLT Normal",
     * which engageSLTModeNormal selects as default. The flag is set only if nothing threw.
     */
    public void defineNormalMessageSLT(int normalSpeed, boolean flashNormal){
        try{
	    int speed = normalSpeed;
	    
	    Log.info(LOG_ID,"normal speed is %d",speed);
	    InformationDaemon.setConfiguration("SLT Normal Speed", Integer.toString(speed));

	    // now the message
	    SequenceBuffer b = new SequenceBuffer();
	    // Single digits get a leading space, so 5 becomes " 5" and fills two characters like 55.
	    b.addStage(new Message(new StaticString(speed < 10 ? " " + speed : Integer.toString(speed))), 2000, 0);
	    b.setTitle("SLT Normal");
	    
	    // The beacon choice is baked into the uploaded sequence as an annotation, so changing it
	    // later needs a new upload.
	    if(flashNormal)
		b.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});

	    librarian.sendItem(b);
	    setNormalMessage = true;
	}catch(Exception | Error ex){
	    Log.error(LOG_ID, ex);
	}
    }

    /**
     * Same steps as the normal message, with the workzone key and the "SLT Workzone" title.
     */
    public void defineWorkzoneMessageSLT(int workzoneSpeed, boolean flashWorkzone){
        try{
	    int speed = workzoneSpeed;
	    
	    Log.info(LOG_ID,"workzone speed is %d",speed);
	    InformationDaemon.setConfiguration("SLT Workzone Speed", Integer.toString(speed));
	    
	    // now the message
	    SequenceBuffer b = new SequenceBuffer();
	    b.addStage(new Message(new StaticString(speed < 10 ? " " + speed : Integer.toString(speed))), 2000, 0);
	    b.setTitle("SLT Workzone");
	    
	    if(flashWorkzone)
		b.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});

	    librarian.sendItem(b);
	    setWorkzoneMessage = true;
	}catch(Exception | Error ex){
	    Log.error(LOG_ID,ex);
	}
    }

    /**
     * Same steps as the normal message, with the active workzone key and the "SLT Active Workzone"
     * title.
     */
    public void defineActiveWorkzoneMessageSLT(int activeWorkzoneSpeed, boolean flashActive){
        try{
	    int speed = activeWorkzoneSpeed;
	    
	    Log.info(LOG_ID,"active workzone speed is %d",speed);
	    InformationDaemon.setConfiguration("SLT Active Workzone Speed", Integer.toString(speed));

	    // now the message
	    SequenceBuffer b = new SequenceBuffer();
	    b.addStage(new Message(new StaticString(speed < 10 ? " " + speed : Integer.toString(speed))), 2000, 0);
	    b.setTitle("SLT Active Workzone");

	    if(flashActive)
		b.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});

	    librarian.sendItem(b);
	    setActiveWorkzoneMessage = true;
	} catch(Exception | Error ex){
	    Log.error(LOG_ID,ex);;
	}
    }

    /**
     * Only stores "on" or "off"; engageSLTModeBlank later writes it as off and
     * engageSLTModeBeaconsOnly as on.
     */
    public void flashBlankSLT(boolean flashBlank){
        try{
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when blank to %b", flashBlank);
            InformationDaemon.setConfiguration("SLT Flash Blank", flashBlank ? "on" : "off");
        } catch(Exception | Error ex){
	    Log.error(LOG_ID,ex);
	}
    }
    
    /**
     * Stores the setting and clears setNormalMessage, because the uploaded message still holds the
     * old beacon annotation until defineNormalMessageSLT runs again.
     */
    public void flashNormalSLT(boolean flashNormal){
        try{
	    DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when normal to %b", flashNormal);
	    InformationDaemon.setConfiguration("SLT Flash Normal", flashNormal ? "on" : "off");
	    setNormalMessage = false;
	} catch(Exception | Error ex){
	    Log.error(LOG_ID,ex);
	}
    }

    /**
     * Stores the inactive-workzone beacon setting and clears setWorkzoneMessage.
     */
    public void flashWorkzoneSLT(boolean flashWorkzone){
	try{
	    DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when inactive workzone to %b", flashWorkzone);
            InformationDaemon.setConfiguration("SLT Flash Inactive", flashWorkzone ? "on" : "off");
	    setWorkzoneMessage = false;
        } catch(Exception | Error ex){
	    Log.error(LOG_ID,ex);
	}
    }

    /**
     * Stores the active-workzone beacon setting and clears setActiveWorkzoneMessage.
     */
    public void flashActiveSLT(boolean flashActive){
        try{
	DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when active workzone to %b", flashActive);
	    InformationDaemon.setConfiguration("SLT Flash Active", flashActive ? "on" : "off");
	    setActiveWorkzoneMessage = false;
	} catch(Exception | Error ex){
	    Log.error(LOG_ID,ex);
	}
    }

    /**
     * The mode key is written before the scheduler call, so if setDefaultSequence throws,
     * configuration already says blank while the sign keeps its old default. The same applies to
     * the other engage methods.
     */
    public void engageSLTModeBlank() throws Exception {
	InformationDaemon.setConfiguration("SLT Mode", "blank");
	    
	DiskLog.log("SpeedLimitTrailerPane: switching to blank mode");
	scheduler.setDefaultSequence("_blank");

	InformationDaemon.setConfiguration("Flashing Beacons Control", "off");
	   
	InformationDaemon.setConfiguration("Flashing Beacons", "off");
	InformationDaemon.setConfiguration("SLT Flash Blank", "off");

	selectedMessage = true;
    }
    
    /**
     * Beacon control becomes auto, and the beacons follow the flash setting stored for normal
     * mode.
     */
    public void engageSLTModeNormal() throws Exception {
	InformationDaemon.setConfiguration("SLT Mode", "normal");
	    
	DiskLog.log("SpeedLimitTrailerPane: switching to normal mode");
	scheduler.setDefaultSequence("SLT Normal");

	InformationDaemon.setConfiguration("Flashing Beacons Control", "auto");
	    
	InformationDaemon.setConfiguration("Flashing Beacons", InformationDaemon.getConfiguration("SLT Flash Normal"));

	selectedMessage = true;
    }

    /**
     * Writes "workzone", which getLatestSLTMode reports as SLT_INACTIVE.
     */
    public void engageSLTModeInactiveWorkzone() throws Exception {
	InformationDaemon.setConfiguration("SLT Mode", "workzone");
	    
	DiskLog.log("SpeedLimitTrailerPane: switching to workzone mode");
	scheduler.setDefaultSequence("SLT Workzone");

	InformationDaemon.setConfiguration("Flashing Beacons Control", "auto");
	InformationDaemon.setConfiguration("Flashing Beacons", InformationDaemon.getConfiguration("SLT Flash Inactive"));

	selectedMessage = true;
    }

    /**
     * Writes "active" and copies the active-workzone flash setting into the beacons key.
     */
    public void engageSLTModeActiveWorkzone() throws Exception {
	InformationDaemon.setConfiguration("SLT Mode", "active");
	    
	DiskLog.log("SpeedLimitTrailerPane: switching to active workzone mode");
	scheduler.setDefaultSequence("SLT Active Workzone");
	
	InformationDaemon.setConfiguration("Flashing Beacons Control", "auto");

	InformationDaemon.setConfiguration("Flashing Beacons", InformationDaemon.getConfiguration("SLT Flash Active"));

	selectedMessage = true;
    }
    
    // blanks the display and turns the flashing beacons on
    public void engageSLTModeBeaconsOnly() throws Exception {
	// Uses the same "blank" mode value as engageSLTModeBlank; only "SLT Flash Blank" being on
	// tells the two apart, as getModeBeaconsSLT(SLT_BLANK) shows.
	InformationDaemon.setConfiguration("SLT Mode", "blank");
	
	InformationDaemon.setConfiguration("Flashing Beacons Control", "on");
	InformationDaemon.setConfiguration("Flashing Beacons", "on");

	InformationDaemon.setConfiguration("SLT Flash Blank", "on");
	scheduler.setDefaultSequence("_blank");
	
	Log.info(LOG_ID,"Set Flashing Beacons to %b", "on");
    }
    
    /**
     * A missing or unrecognised value reads as SLT_NORMAL.
     */
    public int getLatestSLTMode(){
	String mode = InformationDaemon.getConfiguration("SLT Mode");
	Log.info(LOG_ID,"setFieldsFromCurrent: SLT Mode is: %s", mode);

	if("blank".equals(mode))
	    return SLT_BLANK;
	else if("active".equals(mode))
	    return SLT_ACTIVE;
	else if("workzone".equals(mode))
	    return SLT_INACTIVE;
	else
	    return SLT_NORMAL;
    }

    
    /**
     * Anything other than "on", including a missing key, gives false, as does an unknown mode.
     */
    public boolean getModeBeaconsSLT(int mode){
	// this could just be an array, but this way it doesn't break when the mode constant values change
	if(mode == SLT_BLANK)
	    return "on".equals(InformationDaemon.getConfiguration("SLT Flash Blank"));
	else if(mode == SLT_ACTIVE)
	    return "on".equals(InformationDaemon.getConfiguration("SLT Flash Active"));
	else if(mode == SLT_INACTIVE)
	    return "on".equals(InformationDaemon.getConfiguration("SLT Flash Inactive"));
	else if(mode == SLT_NORMAL)
	    return "on".equals(InformationDaemon.getConfiguration("SLT Flash Normal"));
	else
	    return false;
    }

    /**
     * Each speed is parsed in its own try, so a bad value keeps the earlier cached speed without
     * blocking the others.
     */
    public void setFieldsFromCurrentSLT(){
	// all the speed display
        try{
	    sltNormalSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed"));
	} catch(Exception | Error e) {
		Log.error(LOG_ID, "Failed to get SLT normal speed", e);
	}

        try{
	    sltWorkzoneSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed"));
	} catch(Exception | Error e) {
		Log.error(LOG_ID, "Failed to get workzone speed", e);
	}

        try{
	    sltActiveWorkzoneSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Active Workzone Speed"));
	} catch(Exception | Error e) {
		Log.error(LOG_ID, "Failed to get active workzone speed", e);
	}

	// mode
	String mode = InformationDaemon.getConfiguration("SLT Mode");
	// Exactly one mode flag ends up true; an unknown value selects normal.
	Log.info(LOG_ID,"setFieldsFromCurrent: SLT Mode is: %s", mode);

	if("blank".equals(mode)){
	    sltBlankMode = true;
	    sltActiveWorkzoneMode = false;
	    sltWorkzoneMode = false;
	    sltNormalMode = false;
	} else if("active".equals(mode)){
	    sltBlankMode = false;
	    sltActiveWorkzoneMode = true;
	    sltWorkzoneMode = false;
	    sltNormalMode = false;
	} else if("workzone".equals(mode)){
 	    sltBlankMode = false;
	    sltActiveWorkzoneMode = false;
	    sltWorkzoneMode = true;
	    sltNormalMode = false;
	} else {
	    sltBlankMode = false;
	    sltActiveWorkzoneMode = false;
	    sltWorkzoneMode = false;
	    sltNormalMode = true;
        }
    }

    /**
     * Re-reads and caches the configuration each call; a missing or bad value throws a
     * NumberFormatException to the caller.
     */
    public int getSLTNormalSpeed(){
        sltNormalSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed"));
	return sltNormalSpeed;
    }
    
    public int getSLTWorkzoneSpeed(){
        sltWorkzoneSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed"));
	return sltWorkzoneSpeed;
    }

    public int getSLTActiveWorkzoneSpeed(){
        sltActiveWorkzoneSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Active Workzone Speed"));
	return sltActiveWorkzoneSpeed;
    }
    
    /**
     * Answers from the flags cached by setFieldsFromCurrentSLT, not from configuration; before any
     * call all flags are false, so it gives SLT_NORMAL.
     */
    public int getSLTMode(){
	if(sltBlankMode)
	    return SLT_BLANK;
	else if(sltActiveWorkzoneMode)
	    return SLT_ACTIVE;
	else if(sltWorkzoneMode)
	    return SLT_INACTIVE;
	else
	    return SLT_NORMAL;
    }
    
    
    /**
     * Inner class, so its handlers read and write the outer handler's phase flag, slots and
     * counters directly.
     */
    private class MySchedulerPacketHandler extends SchedulerPacketHandler {
        /**
         * Replaces the outer scheduler reference; synchronized locks this handler object, not the
         * outer one.
         */
        @Override
        public synchronized void setProtocolHandler(SchedulerProtocol protocol){
            scheduler = protocol;
        }
        
        /**
         * Only while writing: every unterminated event schedule the list reports is cancelled;
         * while fetching these are ignored.
         */
        @Override
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p){
            if(!fetchingSettings) {
                try {
                    scheduler.cancelSchedule(p.getSchedule());
                } catch(IOException e){
                Log.error(LOG_ID,"Unable to save the settings because we could not communicate with the scheduler: ", e);
            }
            }
        }
        
        @Override
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p){
        }
        
        /**
         * Only schedules whose source is "Radar" are handled. While fetching, an RST schedule
         * fills its slot by sequence name and counts as one reply. While writing, every Radar
         * schedule is cancelled, and the RST ones also count toward progress.
         */
        private void takeCareOfEventPacket(SchedulerTerminatedEventPacket p) {
            Schedule s = p.getSchedule();
            if("Radar".equals(s.getSourceID())) {
                String t = s.getScheduledSequence();
                if(fetchingSettings) {
                    if("RST_normal".equals(t)){
                        normalSchedule = (EventSchedule)s;
                        dataReceived++;
                        run();
                    } else if("RST_flashing".equals(t)) {
                        flashingSchedule = (EventSchedule)s;
                        dataReceived++;
                        run();
                    } else if("RST_max_flashing".equals(t)) {
                        maxFlashingSchedule = (EventSchedule)s;
                        dataReceived++;
                        run();
                    } else if("RST_alternating".equals(t)) {
                        alternatingSchedule = (EventSchedule)s;
                        dataReceived++;
                        run();
                    }
                } else {
                    //We want to delete the Radar schedules
                    try {
                        // The count happens before the cancel, so progress advances even if the
                        // cancel throws.
                        if("RST_normal".equals(t) || "RST_flashing".equals(t) || "RST_max_flashing".equals(t) || "RST_alternating".equals(t)){
                            dataReceived++;
                            run();
                        }
                        scheduler.cancelSchedule(s);
                    } catch(IOException e){
                        Log.error(LOG_ID,"Unable to save the settings because we could not communicate with the scheduler: ", e);
                    }
                }
            }
        }

        /**
         * Each schedule-list reply is dispatched here.
         */
        @Override
        public void informationPacket(SchedulerInformationPacket p) {
            SchedulerPacket[] packets = p.getSchedulerPackets();

            // With reinitScheduler set, every listed schedule of any source is cancelled, the
            // default schedules are sent, and the flag is cleared so this runs once per
            // clearSchedules call.
            if(reinitScheduler) {
                for(int i = 0; i < packets.length; i++) {
                    try {
                        scheduler.cancelSchedule(packets[i].getSchedule());
                    } catch(IOException e) {
                        Log.error(LOG_ID, "Failed to cancel schedule", e);
                    }
                }
                insertDefaultSchedules();
                reinitScheduler = false;
            }
            
            
            // Each packet is then dispatched by type to the event handlers above.
            for(int i=0;i<packets.length;i++){
                if(packets[i] instanceof SchedulerUnterminatedEventPacket){
                    unterminatedEventPacket((SchedulerUnterminatedEventPacket)packets[i]);
                }
                if(packets[i] instanceof SchedulerTerminatedEventPacket){
                    takeCareOfEventPacket((SchedulerTerminatedEventPacket)packets[i]);
                }
            }
            // In the writing phase, the old Radar schedules have been cancelled above, so run()
            // now sends the new ones.
            if(!fetchingSettings) {
                puttingSchedules = true;
                run();
            }
        }
        
        /**
         * Rejected schedules are only logged; no counter moves, so progress waits for the timers.
         */
        @Override
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {
            Log.warn(LOG_ID,"RadarSpeedTrailerPane.invalidSchedulePacket()");
        }
    }
       
    /**
     * Reply count at which fetching counts as complete; both run() and the abort timer compare
     * dataReceived against it.
     */
    static final int INITIAL_DEFAULT_FIELDS_COUNT=7;

    /**
     * Inner librarian listener: it serves quick-pick callbacks, the current-message page and the
     * fetch of the four RST sequences.
     */
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
        
        @Override
        public void setProtocolHandler(LibrarianProtocol p) {
            librarian = p;
        }
        
        /**
         * The callback is removed before it runs, so each one runs at most once.
         */
        @Override
        public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
            AugmentedRunnable<Sequence> work = quickPicksWork.remove(p.getItem().getTitle());
            if(work != null) {
                work.run(p.getItem());
            }
        }

        /**
         * The current-message callback takes precedence. If it is pending, this reply is handed to
         * it and does not count toward fetching settings, even if its title is an RST name.
         */
        @Override
        public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
            AugmentedRunnable<Sequence> work = quickPicksWork.remove(p.getItem().getTitle());
            if(work != null) {
                work.run(p.getItem());
            }

            if(selectingCurrentMessageCallback != null){
                Sequence s = p.getItem();
                selectingCurrentMessageCallback.setCurrentMessageSequence(s);
                selectingCurrentMessageCallback = null;
            } else if(fetchingSettings) {
                boolean good = false;
                Sequence s = p.getItem();
                String title = s.getTitle();
                if("RST_normal".equals(title)){
                    good = true;
                    normalSequence = s;
                } else if("RST_flashing".equals(title)){
                    good = true;
                    flashingSequence = s;
                } else if("RST_max_flashing".equals(title)){
                    maxFlashingSequence = s;
                    good = true;
                } else if("RST_alternating".equals(title)){
                    alternatingSequence = s;
                    good = true;
                }
                if(good){
                    // Locks this handler object, while noSuchSequencePacket locks the outer
                    // RSTHandler.
                    synchronized(this) {
                        dataReceived++;
                    }
                    run();
                }
            }
        }

        /**
         * A missing RST sequence still counts as a reply, so fetching can reach its threshold on a
         * sign without those sequences. A waiting page receives null.
         */
        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
            
            if(selectingCurrentMessageCallback != null){
                selectingCurrentMessageCallback.setCurrentMessageSequence((Sequence)null);
                selectingCurrentMessageCallback = null;
            }
            String title = p.getSequenceName();
            if("RST_normal".equals(title)||"RST_flashing".equals(title)||"RST_max_flashing".equals(title)||"RST_alternating".equals(title)){
                synchronized(RSTHandler.this) {
                    dataReceived++;
                }
                run();
            }
        }

        /**
         * Only the QuickPicks library's list is kept, sorted in natural String order.
         */
        public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
            if(QP_LIBRARY_NAME.equals(p.getLibraryName())) {
                String[] sequences = p.getItems();
                Arrays.sort(sequences);
                quickPicksLibrary = sequences;
            }
        }
        
        /**
         * Replaces the whole sequence list with the reply, sorted in natural String order.
         */
        public void itemListPacket(LibrarianItemListPacket p){
            Log.info(LOG_ID,"itemListPacket: "+p.getItems().length+" items");
            sequenceLibrary = p.getItems();
            Arrays.sort(sequenceLibrary);
        }
    }
    
    /**
     * Sends one battery-voltage event schedule, with its arguments passed unchanged, only when the
     * solartech flag is set; dataSent rises under the RSTHandler lock.
     */
    public void insertDefaultSchedules() {
        if(SolartechVsAgile.solartech) {
            try {
                Schedule s = new EventSchedule(
                        1, 
                        "BatteryVoltage", 
                        0, 
                        109, 
                        2000, 
                        "Low Battery Warning");

                scheduler.send(s);

                synchronized(this){
                dataSent++;
                }
            } catch(IOException ex) {
                Log.error(LOG_ID, "insertDefaultSchedules failed");
            }
        }
    }

    /**
     * The lists are refreshed whether or not the delete succeeded; the result is true only when
     * the delete call did not throw.
     */
    public boolean removeQuickPick(final String sequenceTitle) {
        boolean result = false;
        try {
            librarian.deleteLibraryItem("QuickPicks", sequenceTitle);
            result = true;
        } catch (IOException ex) {
            Log.error(LOG_ID,"removing quick pick item '"+sequenceTitle+"' ",ex);
        }
        getSequences();
        return result;
    }

    /**
     * Two steps: register a callback, then request the sequence. When the librarian replies with
     * the item, the callback copies it into the QuickPicks library and refreshes the lists. If the
     * request throws, the callback stays in quickPicksWork.
     */
    public void addQuickPick(final String sequenceTitle) {
        quickPicksWork.put(sequenceTitle, new AugmentedRunnable<Sequence>() {
            @Override
            public void run(Sequence s) {
                try {
                    librarian.sendLibraryItem("QuickPicks", s);
                    getSequences();
                } catch (IOException ex) {
                    Log.error(LOG_ID,"adding quick pick item callback '"+sequenceTitle+"' ",ex);
                }
            }
        });

        try {
            librarian.requestItem(sequenceTitle);
        } catch(IOException ex) {
            Log.error(LOG_ID,"adding quick pick item '"+sequenceTitle+"' ",ex);
        }
    }
    
    /**
     * Replies arrive asynchronously through itemListPacket and libraryItemListPacket; an
     * IOException skips the requests after it.
     */
    public void getSequences(){
        try{
        librarian.requestItemList();
        librarian.requestLibraryItemList("QuickPicks");
            librarian.queryActiveLibrary();
        }catch(IOException e){
            Log.error(LOG_ID,"Error requesting sequences",e);
        }
    }
    
    public boolean handleMessageText(){

        try{
            //Title and Display Time
            String title = messageManager.getTitle();
            // Every page shares this display time, used both for the message and for its stage.
            int displayTime = messageManager.getDisplayTime();
            
            Log.info(LOG_ID,"Creating Message, DisplayTime:"+displayTime+"  Title:"+title);

            SequenceBuffer buf = new SequenceBuffer(title);
            // Trailing pages with only whitespace are dropped, keeping at least one. Example: four
            // pages with pages 2 and 3 blank gives 4→3→2, then page 1 stops the scan, so pages 0
            // and 1 are saved. If all three of three pages are blank, 3→2→1 and one page stays.
            int pagesToSave = messageManager.getNumPages();

            // drop trailing blank pages, but always keep at least one page
            for (int i = messageManager.getNumPages() - 1; i >= 0; --i){
                String pageMessage = messageManager.getPage(i);
                boolean isAllBlank = true;
                for(int c = 0; c < pageMessage.length(); ++c){
                    if(!Character.isWhitespace(pageMessage.charAt(c))){
                        isAllBlank = false;
                        break;
                    }
                }

                if(isAllBlank == false){
                    break;
                }else{
                    if(pagesToSave > 1){
                       pagesToSave--; 
                    }
                }
            }

            for (int i = 0; i < pagesToSave; ++i){
                String pageMessage = messageManager.getPage(i);
                // Each kept page becomes one stage of formatted text; the 3 is passed to SfmString
                // unchanged.
                buf.addStage(new Message(new SfmString(
                                                       3,
                                                       pageMessage), "", displayTime),displayTime,0); 
            }

            // Upload first, then refresh the sequence list; only "Instant Message" is also made
            // the default sequence.
            librarian.sendItem(buf);
            librarian.requestItemList();

            if (title.equals("Instant Message"))
                scheduler.setDefaultSequence(title);
            
            // The manager is reset only after success. Any failure, including a null title or
            // page, is caught, and the call returns false.
            messageManager.reset();
            return true;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Error setting sequence for message board");
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Selects a stored sequence as the default; true only when the call did not throw.
     */
    public boolean chooseMessage(String title){
        try{
            Log.info(LOG_ID,"Handler setting message to: "+title);
            scheduler.setDefaultSequence(title);
            return true;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Error setting sequence for message board");
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Same as chooseMessage but sets the override; an empty title clears it, as clearOverride
     * does.
     */
    public boolean chooseOverrideMessage(String title){
        try{
            Log.info(LOG_ID,"Handler setting override message to: "+title);
            scheduler.setOverrideSequence(title);
            return true;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Error setting sequence for message board");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Trims surrounding whitespace; null stays null.
     */
    public void setCurrentMessageTitle(String messageTitle){
        currentMessageTitle = messageTitle != null?messageTitle.trim():null;
    }
    
    public String getCurrentMessageTitle(){
        return currentMessageTitle;
    }
    
    /**
     * Page data is cleared before the request. The reply reaches the page through
     * itemInsertionPacket or, as null, through noSuchSequencePacket, and a second call before the
     * reply replaces the waiting page.
     */
    public void requestCurrentMessage(String messageTitle, CurrentMessageActionPage callback){
        try{
            messageManager.clearPageData();
            selectingCurrentMessageCallback = callback;
            librarian.requestItem(messageTitle);
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Error setting sequence for message board");
            e.printStackTrace();
        }
    }

    
    /**
     * blank the display
     */
    public boolean blankDisplay(){
        // A speed limit trailer uses its blank mode. Otherwise, a unit that uses schedules blanks
        // through an override set on the local scheduler, which is broadcast to all scheduler
        // server clients and stored. A unit without schedules gets "_blank" as its default
        // sequence instead.
        try {
            if(DisplayController.isSpeedLimitTrailer()) {
                engageSLTModeBlank();
            } else {
                if(DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules()) {
                    Log.info(LOG_ID,"schedules in use, setting blank as override");
                    DisplayController.dc.displayDrivers[0].getScheduler().setOverrideSequence("_blank");
                    DisplayController.dc.schedulerServers[0].sendToAll(new SchedulerOverrideSequencePacket("_blank"));
                    DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
                } else {
                    Log.info(LOG_ID,"no schedules, setting blank as default");
                    scheduler.setDefaultSequence("_blank");
                    DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
                }
            }
            return true;
        } catch (Error | Exception e) {
            Log.error(LOG_ID,"Could not blank display", e);
        }
        return false;
    }

    /**
     * clear display overrides and blanking
     * 
     * @return was unblanking successful
     */
    public boolean unblankDisplay() {
        // A speed limit trailer returns to normal mode. Otherwise only an override titled "_blank"
        // is cleared, or a radar trailer falls back to "RST Default". Any other unit returns
        // false, including one blanked by blankDisplay through its default sequence.
        try {
            boolean result = true;
            if(DisplayController.isSpeedLimitTrailer()) {
                Log.info(LOG_ID,"unblanking by setting SLT normal mode");
                engageSLTModeNormal();
            } else {

                Sequence override = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence();
                String overrideTitle =  (override != null)?override.getTitle():"";

                if("_blank".equals(overrideTitle)){
                    // there was a blank override, we know what to do to clear it
                    Log.info(LOG_ID,"blank override was found, clearing it");
                    DisplayController.dc.displayDrivers[0].getScheduler().setOverrideSequence("");
                    DisplayController.dc.schedulerServers[0].sendToAll(new SchedulerOverrideSequencePacket(""));
                    DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
                } else {
                    if(DisplayController.isRadarSpeedTrailer()) {
                        Log.info(LOG_ID,"no override to clear, setting RST Default");
                        // there was no message to clear, we should default to a radar reading
                        scheduler.setDefaultSequence("RST Default");
                        DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
                    } else {
                        Log.warn(LOG_ID,"There was no override to clear. We really don't know what to set as the default");
                        result = false;
                    }
                }
            }
            return result;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Could not unblank display", e);
        }
        return false;
    }
    
    /**
     * blankDisplay catches its own failures and returns false, which is ignored here, so the
     * result depends only on setSignOn.
     */
    public boolean turnOff(){
        try{
            blankDisplay();
            scheduler.setSignOn(false);
            return true;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Could not turn off sign");
        }
        return false;
    }
    
    /**
     * True only when switching the sign on did not throw.
     */
    public boolean turnOn(){
        try{
            scheduler.setSignOn(true);
            return true;
        } catch (Error|Exception e){
            Log.error(LOG_ID,"Could not turn on sign");
        }
        return false;
    }
    
    /**
     * A null sequence counts as handled and returns true without uploading; otherwise the sequence
     * is sent to the librarian, and an IOException gives false.
     */
    @Override
    public boolean handleRequestedSequence(Sequence sequence) {
        if(sequence == null) return true;
                                                                    
        try{
            librarian.sendItem(sequence);
            Log.info(LOG_ID,"Setting the instant message to %s", sequence.getMessageText());
            return true;
        }catch(IOException ex){
            Log.error(LOG_ID, ex);
            return false;
        }
    }
    
 }
