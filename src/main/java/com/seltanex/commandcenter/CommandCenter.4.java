package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnitInOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.Benchmarks;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import javax.swing.event.ChangeListener;

/**
 * The Command Center's main class. Maintains general state among the different pages.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener {
    /**
     * When set, organization lists are also passed to the jobsite structure builder.
     */
    public static boolean SMARTZONE = false;
	
	
    // State!
    
    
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
	protected FindUnitInOrganizationDialog findUnitInOrganizationDialog;
    public final LocalDisplayFontManager localFontManager;
    private static CommandCenter controlCenter;
    public static LocalDisplayFontManager displayFontManager;

	/**
	 * This is the board size used until a library description supplies the account's dimensions.
	 */
	private int localBoardWidth = 48;
	private int localBoardHeight = 27;
	
	public WaitLock unitsLoadedLock = new WaitLock();
	private WaitLock initialRequestLock = new WaitLock();

	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	
    /** Key: unit id, Value:PowerUnit */
    HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();

    public static ExecutorService connectorThreadPool;
	private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;

	public MsgOrganizationSettings organizationSettings;
	protected FindUnitDialog findUnitDialog;
	public volatile SolarNetControlProtocol solarnetControlProtocol;
    
    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();
    
    public static String currentSolarNetOrganizationID;

    private JobsiteStructureBuilder jobsiteStructureBuilder = new JobsiteStructureBuilder();
    
    /**
     * Routes SolarNet control replies to the pages and dialogs, keeping assets, fonts and board
     * dimensions in step with the current organization.
     */
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        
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
    }
        
}
