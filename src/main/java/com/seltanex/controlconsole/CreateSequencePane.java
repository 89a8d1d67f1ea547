/*
 * Hosts a MessageCompositionPane for building message sequences on the local controller and serves
 * as its operating environment. The environment methods point it at the local source daemon, local
 * connection manager, InformationDaemon configuration and the first display driver's cell layout.
 * notify() receives the component the composer selected and points the shared on-screen keyboard
 * at it. For board edit panels, the keyboard is set only while the pane is visible, as tracked by
 * showPane and hidePane.
 */
package com.seltanex.controlconsole;

import com.seltanex.commandcenter.SequenceItem;
import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ControlPane;
import com.seltanex.util.ObjectNotifiable;

import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class CreateSequencePane extends JPanel
    implements ControlPane, ObjectNotifiable, OperatingEnvironment
{
    private static final long serialVersionUID = 1L;
    MessageCompositionPane mcp;
    
    /**
     * Last board edit panel selected in the composer; showPane gives it focus when the pane is
     * shown again.
     */
    BoardEditJPanel target = null;
    
    /**
     * Volatile because notify() may run on a different thread from showPane/hidePane; it controls
     * whether board edit panels take the keyboard immediately.
     */
    volatile boolean paneVisible = false;
    
    public CreateSequencePane(ControlConsole console, DataSourcesListModel dslm)
    {
        // This pane is passed twice, once as the notification target for selections and once as
        // the operating environment; the console fills both the save/load and parent roles.
        mcp = new MessageCompositionPane
            (
             ControlConsole.boardWidth,
             ControlConsole.boardHeight,
             dslm,
             ControlConsole.fontManager,
             console,                 // save and load pane
             this,                    // CreateSequencePane
             console,                 // parent
             this                     // environment
             );

        setOpaque(true);
        setLayout(new GridLayout(1, 1));
        add(mcp.getGuiComponent());
        
        try
        {
            // An empty setting leaves the composer's default page limit; a non-numeric value
            // throws NumberFormatException, which is printed, and the default stays.
            String maxPages = InformationDaemon.getConfiguration("Maximum Message Page Count");
            if ( "".equals(maxPages) == false )
            {
                mcp.setMaximumPages(Integer.parseInt(maxPages));
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
    // OperatingEnvironment
    public LocalSourceProvider getLocalSourceProvider()
    {
        return DisplayController.dc.sourceDaemon;
    }

    // OperatingEnvironment
    public boolean useLocalServer()
    {
        return true;
    }

    // OperatingEnvironment
    public String getRemoteHostName()
    {
        return "localhost";
    }

    // OperatingEnvironment
    public DirectConnectionManager getConnectionManager()
    {
        return ControlConsole.connectionManager;
    }
    
    // OperatingEnvironment
    public boolean useSharedConnection()
    {
        return false;
    }

    // OperatingEnvironment
    public void addListener(EventsPacketHandler h)
    {
    }

    // OperatingEnvironment
    public void removeListener(EventsPacketHandler h)
    {
    }

    // OperatingEnvironment
    public void subscribeToDataSource(String [] sourceID, String [] argument)
    {
    }

    // OperatingEnvironment
    public void unsubscribeToDataSource(String sourceID, String argument)
    {
    }

    // OperatingEnvironment
    public String getConfiguration(String id)
    {
        return InformationDaemon.getConfiguration(id);
    }
    
    // OperatingEnvironment
    public boolean canDoLineEffects()
    {
        return true;
    }
    
    // OperatingEnvironment
    public String getMessageBoardType()
    {
        // Character-cell boards report "charcell" and all others "fullmatrix", based only on the
        // first display driver.
        if ( DisplayController.dc.displayDrivers[0].isCharacterCell() )
            return "charcell";
        else
            return "fullmatrix";
    }
    
    // OperatingEnvironment
    public Rectangle[][] getCharacterCells()
    {
        return DisplayController.dc.displayDrivers[0].getCharacterCells();
    }
    
    
    /**
     * Clears the keyboard target first so each selection starts clean. A SequenceItem or
     * BoardEditJPanel becomes the remembered target and is attached only while the pane is
     * visible; a text component is attached at once; anything else sends focus to the font input.
     */
    public void notify(Object o)
    {
        // set/unset the keyboard views.

        ScreenKeyboard.getKeyboard().clearTarget();
        
        if ( o instanceof SequenceItem )
        {
            Log.info("DEBUG DEBUG DEBUG DEBUG", "Setting the screen keyboard target to sequence item: " + o);
            SequenceItem i = (SequenceItem)o;

            if ( i.panel instanceof BoardEditJPanel )
            {
                target = (BoardEditJPanel)i.panel;
                
                if ( paneVisible ) 
                {
                    ScreenKeyboard.getKeyboard().setTarget(target);
                }
            }
            else
            {
                // A sequence item whose panel is not a board editor leaves the keyboard untargeted
                // and focuses the font input instead, while the previous board target is kept.
                mcp.fontInput.requestFocusInWindow();
            }
        }
        else if ( o instanceof  BoardEditJPanel )
        {
            target = (BoardEditJPanel)o;
            
            if ( paneVisible ) 
            {
                ScreenKeyboard.getKeyboard().setTarget(target);
            }
        }
        else if ( o instanceof JTextComponent )
        {
            Log.info("DEBUG DEBUG DEBUG DEBUG", "Setting the screen keyboard target to: " + o);
            ScreenKeyboard.getKeyboard().setTarget((JTextComponent)o);
        }
        else
        {
            Log.info("DEBUG DEBUG DEBUG DEBUG", "Don't recognize the component: " + o);
            mcp.fontInput.requestFocusInWindow();
        }
    }
    

    public void setSequence(Sequence seq)
    {
        mcp.setSequence(seq);
    }


	

    @Override
    public void showPane(boolean forward)
    {
        paneVisible = true;
        // Focuses the remembered board editor if one exists, otherwise the pane itself.
        ControlConsole.setCenter(this, (target != null) ? target : this);
    }
	
    @Override
    public void hidePane()
    {
        paneVisible = false;
        // Disposes the composer each time the pane is hidden, while the remembered target is kept
        // for the next show.
        mcp.dispose();
    }
	
    @Override
    public JComponent getJComponent()
    {
        return this;
    }

    @Override
    public boolean switchTextLanguage()
    {
        return false;
    }

    @Override
    public void dispose() {
    }
    
    /**
     * Each call registers a new local librarian client with the display controller's librarian
     * server. Callers must hand it back through doneWithLibrarian so it gets removed.
     */
    public LibrarianProtocol getLibrarian()
    {
        LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
        DisplayController.dc.librarianServer.addLocalClient(llp);
        
        return llp;
    }
    
    /**
     * Only librarians of the local type can be unregistered; any other type is logged as an error
     * and left alone.
     */
    public void doneWithLibrarian(LibrarianProtocol lp)
    {
        if (lp instanceof LocalLibrarianProtocol)
            DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
        else
            Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
    }
}
