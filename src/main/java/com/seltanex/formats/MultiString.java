/*
 * Wraps one MULTI markup string as message data: it reads and writes the string in a binary record
 * tagged with type byte 2, and getError checks it by rendering every frame off-screen.
 * frameIterator hands out a cached iterator that parses the text with MultiNode and renders it
 * through MultiRenderer. The iterator lives in a transient field. dispose, reparse and
 * invalidateDisplayCaches drop it so the next frameIterator call parses the current text again;
 * otherwise repeated calls only rewind it. If parsing or rendering fails, the iterator falls back
 * to a blank frame held for 2000. The class also answers OperatingEnvironment with fixed values,
 * and main uses an instance as the environment for a Swing preview of a string given on the
 * command line.
 */
package com.seltanex.formats;

import com.seltanex.display.DisplayController;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.MultiRenderer;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.render.TextDoesntFitException;
import com.seltanex.render.UndefinedCharacterException;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JFrame;

@Embedded
public class
    MultiString
extends
    MessageData
implements
    OperatingEnvironment
{
    /**
     * Leaves text null until a mapper or caller sets it; equals and hashCode dereference text, so
     * it must be set before they are called.
     */
    public MultiString() {}
    private String text;
    public
    MultiString(DataInput in)
    throws
        IOException
    {
        // Reads only the modified-UTF-8 string that write emits after its type byte, so the caller
        // must already have consumed that byte.
        this.text = in.readUTF();
    }
    public
    MultiString(String txt)
    {
        this.text = txt;
    }
    public
    MultiString(MultiString ms)
    {
        // Shares the String reference; strings are immutable, so the copy cannot see later changes
        // to the source, and it starts without a cached iterator.
        this.text = ms.text;
    }
    public
    MultiString(JsonMessagePage page) {
        this.text = page.text;
    }
    public
    void
    write(DataOutput out)
    throws
        IOException
    {
        // Type tag 2 marks a MULTI string block; fillOutJsonMessagePage uses the same value for
        // page.type.
        out.writeByte(2);
        
        out.writeUTF(this.text);
    }
    public
    void
    dispose()
    {
        // The renderer is null when the iterator fell back to a blank frame, either in its
        // constructor or during next.
        if(iterator != null && iterator.renderer != null) {
            iterator.renderer.dispose();
        }
        iterator = null;
    }
    
    public String getTitle() {
        return text;
    }
    
    ///////////////////////////////
    //
    // Get an error or null.
    public
    String
    getError(
        int width, int height,
        LocalDisplayFontManager fontManager,
        OperatingEnvironment env
    ) {
        // Parses and renders every frame only to see whether something throws; the frames
        // themselves are discarded. For example, a TextDoesntFitException at position 12 comes
        // back as "MULTI 5 12 Message does not fit on display".
        try {
            MultiNode rootNode = MultiNode.parseString(env, text);
            MultiRenderer renderer = new MultiRenderer(width, height, fontManager, env, rootNode);
            while (renderer.hasNext()) {
                renderer.next();
            }
            renderer.dispose();
        } catch (TextDoesntFitException ex) {
            return "MULTI 5 " + ex.position + " Message does not fit on display";
        } catch (UndefinedCharacterException ex) {
            return "MULTI 7 " + ex.getMessage();
        } catch (IllegalArgumentException ex) {
            // The exception's own message is returned unchanged, with no code or position prefix
            // added.
            return ex.getMessage();
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An array index overrun during rendering is reported as the same does-not-fit error,
            // always at position 0.
            return "MULTI 5 0 Message does not fit on display";
        } catch (Exception ex) {
            // Any other exception is logged and reported with code 1 and its toString in quotes.
            Log.warn("MultiString.getError", ex);
            return "MULTI 1 0 unknown error (\"" + ex + "\")";
        }
        // Null means parsing and rendering finished with no exception.
        return null;
    }
    
    public
    String
    renderingProblem()
    {
        // blank is set only when the iterator has fallen back after a parse or render exception.
        // Before frameIterator has ever been called, or after the cache is dropped, this therefore
        // returns null.
        if(iterator != null && iterator.blank != null) {
            return "Error rendering MULTI";
        }
        return null;
    }
    public void
    reparse()
    {
        // Dropping the iterator forces the next frameIterator call to parse text again.
        iterator = null;
    }
    public
    void
    invalidateDisplayCaches()
    {
        iterator = null;
    }
    public
    Iterator<DisplayFrame>
    frameIterator(
        int width,
        int height,
        int displayTime,
        DisplayBuffer buffer,
        DisplayFontManager fontManager,
        OperatingEnvironment env,
        int drawDelay
    ) {
        // Once built, the iterator keeps the width, height, fonts and environment of its first
        // call, and later calls only rewind it. A caller that changes these must call
        // invalidateDisplayCaches first.
        if(iterator == null) {
            iterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
        } else {
            iterator.reset();
        }
        return iterator;
    }
    /**
     * Transient keeps the iterator and its renderer out of the persisted form.
     */
    @Transient FrameIterator iterator = null;
    /**
     * Yields frames from the renderer, or, in fallback mode with renderer null, yields the single
     * blank frame once per pass.
     */
    private
    final
    class
        FrameIterator
    implements
        Iterator<DisplayFrame>
    {
        /**
         * Counts blank frames handed out in fallback mode; hasNext allows exactly one per pass.
         */
        int page = 0;
        OperatingEnvironment env;
        MultiNode rootNode;
        MultiRenderer renderer;
        DisplayFrame blank;
        int width;
        int height;
        public
        FrameIterator(
            int width,
            int height,
            int displayTime,
            DisplayBuffer buffer,
            DisplayFontManager fontManager,
            OperatingEnvironment env,
            int drawDelay
        ) {
            this.width = width;
            this.height = height;
            this.env = env;
            try {
                rootNode = MultiNode.parseString(env, text);
                // Adjusting the tree before the renderer is built means the renderer sees the
                // adjusted tree.
                rootNode.adjustForSinglePageIfThereIsOnlyOnePage();
                renderer = new MultiRenderer(width, height, fontManager, env, rootNode);
            } catch(Exception ex) {
                rootNode = null;
                renderer = null;
                blank = new DisplayFrame(width, height);
                blank.blank();
                blank.setDisplayTime(2000);
                Log.error("MULTI", ex);
            }
        }
        public
        void
        reset()
        {
            // In fallback mode only the page counter is rewound; the same blank frame is reused.
            if(renderer != null) {
                renderer.reset();
            } else {
                page = 0;
            }
        }
        public
        boolean
        hasNext()
        {
            if(renderer != null) {
                return renderer.hasNext();
            } else {
                // page starts at 0, so fallback gives one frame per pass: hasNext is true, next
                // raises page to 1, and hasNext is then false.
                return page < 1;
            }
        }
        public
        DisplayFrame
        next()
        {
            if(renderer != null) {
                try {
                    return renderer.next();
                } catch(Exception ex) {
                    Log.warn("MULTI", ex);
                    rootNode = null;
                    renderer = null;
                    blank = new DisplayFrame(width, height);
                    blank.blank();
                    blank.setDisplayTime(2000);
                    return blank;
                }
            } else {
                page++;
                return blank;
            }
        }
        public
        void
        remove()
        {
            throw new UnsupportedOperationException("This iterator does not support removal.");
        }
    }
    /**
     * Static so that getLocalSourceProvider on any instance returns the daemon main started; it
     * stays null if main has not run or startup threw.
     */
    static SourceDaemon2 testingSourceDaemon;
    public static void main(String[] args) {
        // Preview size; the getError call below passes the same 56 and 30 as literals.
        int width = 56;
        int height = 30;
        InformationDaemon.readConfigurationVariablesForTesting();
        try {
            InformationDaemon.setConfigurationForTesting("NTCIP Me More Gently", "true");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            byte[] networkSecret = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
            // Failures while building or starting the connection manager and daemon are only
            // printed, so the preview goes on without them.
            DirectConnectionManager connectionManager = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);
            testingSourceDaemon = new SourceDaemon2(connectionManager, networkSecret);
            connectionManager.start();
            testingSourceDaemon.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The argument check runs only after the daemons have been started.
        if (args.length < 1) {
            System.out.println("\nusage: java com.seltanex.formats.MultiString \"[MULTI string]\"");
            System.exit(1);
        }

        String s = args[0];
        MultiString ms = new MultiString(s);
        Message m = new Message(ms);
        LocalDisplayFontManager fm = new LocalDisplayFontManager("fonts/");
        
    	// ms serves as both the message data and the environment. An error is printed and the
    	// program exits with status 1 before any window opens.
    	String error = ms.getError(56, 30, fm, ms);
        if(error != null) {
            System.out.println("There was an error!!!!!");
            System.out.println(error);
            System.exit(1);
        }

        JFrame f = new JFrame("Test");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        BufferJPanel p = new BufferJPanel(width, height);
        f.getContentPane().add(p);
        // The renderer draws into the panel; the sequence is set and started only after the window
        // has been packed and shown.
        SequenceRenderer r = new SequenceRenderer("MultiStringTesterRenderer", p, fm, 10, ms, new SpecialEffects(), false);
        f.pack();
        f.setVisible(true);
        System.out.println("Starting the message.");
        r.setSequence(m);
        r.start();
        r.setRender(true);
    }
    
    @Override
    public String getRemoteHostName() {
        return "localhost";
    }

    @Override
    public DirectConnectionManager getConnectionManager() {
        return null;
    }

    @Override
    public boolean useLocalServer() {
        return true;
    }
    @Override
    public LocalSourceProvider getLocalSourceProvider() {
        // Returns the static daemon that main created, or null if main never set it.
        System.out.println("giving out "+testingSourceDaemon+" as the local source daemon.");
        return testingSourceDaemon;
    }
    
    @Override
    public boolean useSharedConnection() {
        return false;
    }

    @Override
    public void addListener(EventsPacketHandler h) {
    }

    @Override
    public void removeListener(EventsPacketHandler h) {
    }

    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument) {
        System.out.println("FIXME: implement subscribeToDataSource!");
    }
    @Override
    public void unsubscribeToDataSource(String sourceID, String argument) {
    }
    @Override
    public String getConfiguration(String id) {
        return InformationDaemon.getConfiguration(id);
    }

    @Override
    public boolean canDoLineEffects() {
        return true;
    }

    @Override
    public String getMessageBoardType() {
        return "fullmatrix";
    }

    @Override
    public Rectangle[][] getCharacterCells() {
        return null;
    }

    @Override
    public LibrarianProtocol getLibrarian() {
        // Each call registers a new local client with the shared librarian server of
        // DisplayController.dc; doneWithLibrarian must be given that same object to remove it
        // again.
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        System.out.println("<MultiString> getLibrarian() is returning: "+llp);
        return llp;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
        // Only LocalLibrarianProtocol instances can be removed; any other librarian is logged
        // under CREATE_SEQUENCE and left registered.
        if(lp instanceof LocalLibrarianProtocol) {
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
        } else {
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
        }
    }
    
    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object other)
    {
        // Compares text only, so instances with equal text are equal whatever iterators they
        // cache; hashCode uses the same field to stay consistent.
        if(!(other instanceof MultiString)) {
            return false;
        }
        MultiString o = (MultiString)other;
        return text.equals(o.text);
    }
    @Override public int hashCode() {
        return text.hashCode();
    }

    @Override
    public
    String
    getPrettyText()
    {
        // Page tags become " |\n " and line tags become " / ", and then every remaining bracketed
        // tag is removed. This order matters, since the last pattern would otherwise strip the
        // page and line tags too. Example: "A[nl]B[np3]C[jl2]" becomes "A / B |\n C".
        String txt = text;
        txt = txt.replaceAll("\\[np\\d?\\]", " |\n ");
        txt = txt.replaceAll("\\[nl\\d?\\]", " / ");
        txt = txt.replaceAll("\\[[^\\]]+\\]", "");
        return txt;
    }

    @Override
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) {
        return new MultiBuilder().add(text);
    }

    @Override
    public MessageData replaceText(TextReplacer r) throws SensorValueInvalidException {
        // A null result from the replacer marks the sensor value as invalid.
        final String new_text = r.replace(text);
        if (new_text == null) {
            throw new SensorValueInvalidException();
        }
        // This is a reference comparison: this instance is returned only when the replacer hands
        // back the very same String object, and equal but distinct text still yields a new copy.
        if (new_text == text) {
            return this;
        }
        MultiString ms = new MultiString(this);
        ms.text = new_text;
        return ms;
    }
    
    @Override
    protected boolean containsText() {
        // Only the empty string counts as no text; a null text counts as containing text.
        return !"".equals(this.text);
    }
    
    @Override
    public void fillOutJsonMessagePage(JsonMessagePage page) {
        // Type 2 matches the tag byte that write emits.
        page.type = 2;
        page.text = this.text;
    }
 }
