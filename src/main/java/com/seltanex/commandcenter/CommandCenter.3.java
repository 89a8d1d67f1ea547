package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.WaitLock;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeListener;

/**
 * The main window's shared state: unit pages, map pages and the SolarNet control connection. Units
 * are kept in assets, keyed by unit id.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener,
    DisconnectListener
{
    public MapPage          mapPage;
    public SmartZoneMapPage smartZoneMapPage;
    public PowerUnitMessageBoardPage powerManagementPage;
    public PowerUnitRadarSpeedTrailerPage rstManagementPage;
    public PowerUnitSpeedLimitTrailerPage sltManagementPage;
    public PowerUnitSolarTrakPage solartrakManagementPage;
    public PowerUnitForeignSensorsPage foreignSensorsManagementPage;
    public PowerUnitArrowBoardPage powerArrowBoardPage;
    public PowerUnitCameraPage powerCameraPage;
    public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
    public JMenuItem organizationSettingsMenuItem;
    private SolarNetLogDialog solarnetLogDialog;
    private WaitLock initialRequestLock = new WaitLock();
    public volatile ServerCredential serverCredential;
    HashMap<String, PowerUnit> assets = new HashMap<>();
    /**
     * Fallback handlers for responses that carry no correlation id or an unknown one, served
     * oldest first. ArrayDeque is not thread-safe, so every access must hold its monitor.
     */
    private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
    /**
     * Handlers keyed by correlation id. A handler is removed when its response arrives, so each
     * one runs at most once.
     */
    private final Map<String, AugmentedRunnable<MsgResponse>> responseHandlersById = new ConcurrentHashMap<>();
    /**
     * Static and used by createUnit without a null check, so it must be assigned before the first
     * createUnit message is handled.
     */
    public static ExecutorService connectorThreadPool;
    /**
     * Starts as an empty array rather than null, so readers can iterate it before any
     * notifications arrive.
     */
    public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[0];
    private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
    public static SmartZoneDemoManager demoCreator;
    public volatile SolarNetControlProtocol solarnetControlProtocol;
    public MsgUserAccount solarnetAccount;
    public static String currentSolarNetOrganizationID;
    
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
    
    
    
    public static class ServerCredential {
        public String organization;        // Name of our solarnet organization
        public String username,password;    // Login information for our solarnet organization
    }
    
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
    }
}
