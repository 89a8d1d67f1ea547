/*
 * Supplies one empty void callback for each carrier control message type, and each callback takes
 * that message object. unitQuery also takes a request ID and a batch start and end. A receiver can
 * route each decoded packet to its matching method. The class is concrete rather than abstract and
 * has no fields, so it can serve directly as a handler that ignores every packet. Its methods
 * share no state and need no call order. Every method returns void, so the caller gets nothing
 * back about whether a packet was acted on.
 */
package com.seltanex.protocols.carrier;

/**
 * Callbacks for carrier control packets. Every handler does nothing by default;
 * subclasses override the ones for the packets they care about.
 */
public class CarrierControlPacketHandler
{

    /**
     * The default body never reads its argument, so any value, null included, is accepted here and
     * in every other default method. An override that dereferences the message must do its own
     * checking.
     */
    public void connectToUnit( CarrierConnectToUnit msg )
    {
    }


    public void noSuchUnit( CarrierNoSuchUnit msg )
    {
    }


    public void channelInUse( CarrierChannelInUse carrierChannelInUse )
    {
    }


    public void electLeader( MsgElectLeader msgElectLeader )
    {
    }


    public void ping( MsgPing msgPing )
    {
    }


    public void acceptNomination( MsgAcceptNomination msgAcceptNomination )
    {
    }


    public void imTheLeader( MsgImTheLeader msgImTheLeader )
    {
    }


    public void requestOrganizationAssignments( MsgRequestOrganizationAssignments msgRequestOrganizationAssignments )
    {
    }


    public void organizationAssignments( MsgOrganizationAssignments msgOrganizationAssignments )
    {
    }


    public void serverDown( MsgServerIsDown msgServerIsDown )
    {
    }


    public void leaving( MsgImLeavingTheServerPool msgImLeavingTheServerPool )
    {
    }


    public void goAheadAndLeave( MsgGoAheadAndLeave msgGoAheadAndLeave )
    {
    }


    public void connectedToUnit( MsgConnectedToUnit msgConnectedToUnit )
    {
    }


    public void registrationSucceeded( CarrierRegistrationSucceeded carrierRegistrationSucceeded )
    {
    }


    public void newOrganization( MsgNewOrganization msgNewOrganization )
    {
    }


    public void userAccountChanged( MsgUserAccountChanged msgUserAccountChanged )
    {
    }


    public void unitChanged( MsgUnitChanged msgUnitChanged )
    {
    }


    public void notificationsChanged( MsgChangedNotifications msgChangedNotifications )
    {
    }


    public void messageChanged( MsgMessageChanged msgMessageChanged )
    {
    }


    public void unitStatus( MsgUnitStatus msgUnitStatus )
    {
    }


    public void rebalanceRequested( MsgRequestRebalancing msgRequestRebalancing )
    {
    }


    public void fontChanged( MsgFontChanged msgFontChanged )
    {
    }


    public void logDebugInfo( MsgLogDebugInfo msgLogDebugInfo )
    {
    }


    public void getDebugLogs( MsgGetDebugLogs msg )
    {
    }


    public void debugLog( MsgDebugLog msg )
    {
    }


    public void libraryChanged( MsgLibraryChanged msgLibraryChanged )
    {
    }


    public void arrowboardChanged( MsgArrowBoardChanged msgArrowBoardChanged )
    {
    }


    public void authenticate( MsgAuthenticate msg )
    {
    }


    public void loginHelper( MsgLoginHelper msg )
    {
    }


    /**
     * Unlike the other callbacks, this one receives requestID and two int bounds as separate
     * values beside the message. The default ignores all three, so nothing here checks that
     * batchStart is at most batchEnd or that requestID is non-null.
     */
    public void unitQuery( MsgUnitQuery msg, String requestID, int batchStart, int batchEnd )
    {
    }


    public void queryLibrary( MsgQueryLibrary msg )
    {
    }


    public void getMessage( MsgGetMessage msg )
    {
    }


    public void setMessage( MsgSetMessage msg )
    {
    }


    public void setPattern( MsgSetPattern msg )
    {
    }


    public void statusMessage( MsgSetStatusMessage msg )
    {
    }


    public void deregisterChannel( CarrierDeregisterChannel msg )
    {
    }


    public void debug( MsgDebug msg )
    {
    }


    public void termsAndConditions( MsgSetTermsAndConditions msg )
    {
    }


    public void revisionNotes( MsgRevisionNotes msg )
    {
    }


    public void getNotifications( MsgGetMobileNotifications msg )
    {
    }

    
    /**
     * Like getNotifications, this default keeps no state, so an override of only one of the two
     * never sees what reaches the other.
     */
    public void setNotifications( MsgSetMobileNotifications msg )
    {
    }
    
    
    public void validateKey( MsgValidateApiKey msg )
    {
    }


    public void reconnectRequested( MsgReconnectRequested msg )
    {
    }


    public void setFlashingBeacons( MsgSetFlashingBeacons msg )
    {
    }


    /**
     * Nothing in this class ties a cancellation to an earlier unitQuery call, so a subclass that
     * handles both must keep that state itself.
     */
    public void cancelUnitQuery( MsgCancelUnitQuery msg )
    {
    }

    
    public void badBatteryReport( MsgGetBadBatteryReport msg )
    {
    }


    public void getRemoteFile( MsgGetRemoteFile msg )
    {
    }


    public void postClientDetails( MsgClientDetails msg )
    {
    }


    public void getSoftwareVersionReport( MsgSoftwareVersionReport msg )
    {
    }


    public void getReleasedTRAFIXSoftwareVersions( MsgGetReleasedTRAFIXVersions msg )
    {
    }


    public void getString( MsgGetString msg )
    {
    }


    public void logLevels( MsgLogLevels msg )
    {
    }
}
