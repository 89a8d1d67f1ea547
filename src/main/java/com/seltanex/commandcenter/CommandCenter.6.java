package com.seltanex.commandcenter;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.FileUtils;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {

    public static boolean SMARTZONE = false;

    static JFrame frame;
    public JFrame mainFrame;
    JTabbedPane mainTabs;
    JTabbedPane topLevelTabs = null;

    public MapPage mapPage;
    public PowerUnitMessageBoardPage powerManagementPage;

    private JMenu cmsUnitMenu;
    private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<>();
    public JMenuItem intensityCurveMenuItem;
    public JMenuItem menuItemNtcip;
    public JMenuItem menuItemRadar;
    public JMenu menuItemSubOrganizations;

    private static CommandCenter controlCenter;
    final LibrarianProtocol localLibraries;

    public static Preferences preferences;

    public volatile ServerCredential serverCredential;
    public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
    public static volatile CarrierControlProtocol carrierControlProtocol;

    private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();

    protected static long checkingForUpdateStartTime;
    private static final Object checkingForUpdateLock;
    static final File f;
    private static boolean tryUpgradeOverTCP;
    private static volatile boolean initialCheckForUpdateInProgress;
    public static String currentSolarNetOrganizationID;
    public static String currentSolarNetMasterOrganizationID;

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
                switchOrganization(orgID, orgName);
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
                switchOrganization(org.id, org.name);
            });

        }
        
        
        if(!menuItemSubOrganizations.isEnabled() && menuItemSubOrganizations.getMenuComponents().length > 0) {
            menuItemSubOrganizations.setEnabled(true);
        }
        
        
        menuItemSubOrganizations.revalidate();
        menuItemSubOrganizations.repaint();
    }

}
