package com.seltanex.commandcenter;

import com.google.gson.Gson;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.info.NetworkConfiguration;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgAuthenticate;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

/**
 * Main application object. The part shown here builds the menu bar, whose handlers act on the
 * selected unit tab or send requests over the carrier and control protocols.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {
    
    
    /**
     * Used in the About dialog, and must be set before the menu bar is built.
     */
    public static String APP_NAME;
    /**
     * Forms the title of the unit menu, so it must be set before createMenuBar runs.
     */
    public static String CMS_NAME;
    
    /**
     * Read while the menus are built, so it decides which items exist for the whole session.
     */
    public static boolean SMARTZONE = false;
    
    static JFrame frame;
    public JFrame mainFrame;
    
    JTabbedPane mainTabs;
    
    public OrganizationManagementPage organizationsPage;

    JFileChooser uploadFileChooser;

    private JMenu cmsUnitMenu;
    
    /**
     * Filled while the menu bar is built with the unit-specific items and submenus.
     */
    private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<>();
    
    public JMenuItem intensityCurveMenuItem;

    public JMenuItem menuItemNtcip;
    public JMenuItem menuItemRadar;
    public JMenuItem menuItemModuleTest;

    public JMenuItem menuItemNtcipOn;
    public JMenuItem menuItemNtcipOff;
    public JMenuItem menuItemNtcipDisabled;

    public JMenuItem menuItemRadarKph;
    public JMenuItem menuItemRadarMph;
    public JMenuItem menuItemModuleType;
    public JMenuItem menuItemPowerConservation;
    public JMenuItem menuItemDisplayHistory;
    public JMenuItem menuItemV3;
    public JMenuItem menuItemV4;
    public JMenuItem menuItemV5;
    public JMenuItem menuItemV3HD;
    public JMenuItem menuItemV4HD;
    public JMenuItem menuItemV6_19;
    public JMenuItem menuItemV6_38;
    public JMenuItem menuItemFontSet;
    public JMenuItem menuSignPanelManagement;
    public JMenuItem menuItemFontUS;
    public JMenuItem menuItemFontUSPowerMiser;
    public JMenuItem menuItemFont3Line;
    public JMenuItem menuItemFontAgile;
    public JMenuItem menuItemFontInternational;
    public JMenuItem menuItemFontMTO;
    public JMenuItem menuItemFontCanadian;
    public JMenuItem menuItemFontMTQ;
    public JMenuItem menuItemFontQuebec;
    public JMenuItem menuItemInterfaceLanguage;
    public JMenuItem menuItemDialASign;
    public JMenuItem menuItemPhotocell;
    public JMenuItem menuItemBatteryOffset;
    public JMenuItem menuItemPhotocellOverride;
    public JMenuItem menuItemFlashingBeacons;
    public JMenuItem menuItemFlashingBeaconsOn;
    public JMenuItem menuItemFlashingBeaconsAuto;
    public JMenuItem menuItemFlashingBeaconsOff;
    public JMenuItem menuItemIncrementalPixelFailureDetection;
    public JMenuItem menuItemIPFDAlways;
    public JMenuItem menuItemIPFDOptimal;
    public JMenuItem menuItemIPFDOff;
    public JMenuItem menuItemLanguageEnglish;
    public JMenuItem menuItemLanguageSpanish;
    public JMenuItem menuItemLanguageFrench;
    public JMenuItem menuItemLanguageGerman;
    public JMenuItem menuItemLanguageDutch;
    public JMenuItem menuItemLanguagePortuguese;
    public JMenuItem menuItemAdaptiveBlanking;
    public JMenuItem menuItemAdaptiveBlankingOn;
    public JMenuItem menuItemAdaptiveBlankingForce;
    public JMenuItem menuItemAdaptiveBlankingOff;

    public JMenuItem menuItemScrollingEnabled;
    public JMenuItem menuItemScrollingEnabledOn;
    public JMenuItem menuItemScrollingEnabledOff;
    public JMenuItem organizationSettingsMenuItem;
    public JMenuItem commandCenterReleaseNotesMenuItem;
    public JMenuItem menuItemPfdFilterOn;
    public JMenuItem menuItemPfdFilterTest;
    public JMenuItem menuItemPfdFilterRaw;

    public JMenuItem solarnetTermsOfServiceMenuItem;

    public JMenuItem developmentReleasesMenuItem;
    public JMenuItem tmpSmartzoneMenuItem;
    
    public JMenuItem menuItemFailsafeBehavior;
    public JMenuItem menuItemFailsafeOff;
    public JMenuItem menuItemFailsafeIndicateFailure;
    
    public JMenuItem menuItemSmartzoneSensorRadarType;
    public JMenuItem menuItemSmartzoneSensorRadarTypeDR600;
    public JMenuItem menuItemSmartzoneSensorRadarTypeSpeedLanePro;
    
    public JMenu menuItemSubOrganizations;
    
    public JCheckBoxMenuItem singleSubOrgLogin;
    
    public JMenuItem menuItemFindUnitInOrganization;
    protected FindUnitInOrganizationDialog findUnitInOrganizationDialog;
    public JMenuItem menuItemConvertOldJobsites;
    
    /**
     * Default text for the debug-log tag prompt. It is replaced with the last entry.
     */
    private String lastLogTagUserRequested = "";
    OrganizationSettingsDialog organizationSettingsDialog = null;

    /**
     * Stays null until filled, and is handed as is to the log level dialog.
     */
    Map<String, Integer> currentNonDefaultLogLevels = null;
    
    private static CommandCenter controlCenter;

    private SolarNetLogDialog solarnetLogDialog;

    public static Preferences preferences;

    /**
     * Replaced from response callbacks. volatile makes the new credential visible to every thread
     * that reads it afterwards.
     */
    public volatile ServerCredential serverCredential;

    public JMenu solarnetMenu;

    /**
     * Default for the forensic log limit prompt. "0" is also what an empty entry sends.
     */
    protected String lastForensicLogLimitUserRequested = "0";
    
    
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
            if (response == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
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
    
    
}
