/*
 * Routes one organization's outbound connections and datagrams through a list of VPN transports
 * built from that organization's gateway settings. Each call picks up the rotation where the last
 * one stopped and moves to the next transport when one fails. start() adds the manager to a shared
 * static set; a thread started at class load submits ensureListening for every registered manager
 * every minute, so each port recorded by registerForIncomingDatagrams is asked again of each
 * transport. Handed-out connections are tracked so disconnect can close them, and dispose
 * unregisters the manager and deregisters its datagram keys from every transport.
 */
package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.protocols.vpn.VpnTransport;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VpnConnectionManager extends ConnectionManager
{
	private static final String LOG_ID = "VPN_CONN_MGR";
	
	/**
	 * Shared by every manager; the periodic loop submits each manager's ensureListening here
	 * instead of running it inline, so a slow manager does not hold up the loop.
	 */
	private static final ExecutorService confirmListeningThreadPool = Executors.newFixedThreadPool(8, new ThreadpoolThreadFactory("VpnConManPool")); // pool of eight threads.

	/**
	 * -1 means no start has been picked yet, and getConnection and sendDatagram share this value,
	 * so a send also moves the start point of the next connect.
	 */
	int transportIndex = -1; // Rotating transport index, so that not every connection starts with the same "first choice" transport.
	
	private final VpnPiercerOrganization organization;
	/**
	 * Connections returned by getConnection, guarded by the set's own monitor; entries that are
	 * already closed are pruned each time a new one is added.
	 */
	private final HashSet<Connection> connections = new HashSet<Connection>();
	
	
	public VpnConnectionManager(VpnPiercerOrganization org, String addr, int type)
	{
	    // Only the first "vpn:" is removed, so "vpn:gateway" becomes "gateway". The null check on
	    // org comes after this line because the super call must come first.
	    super(addr.replaceFirst("vpn:", ""), type);
		if (org == null) { throw new IllegalArgumentException("the organization may not be null"); }
		this.organization = org;


	}
	
	@Override
	public void start()
	{
		// Registering is all start does; the periodic loop picks this manager up on its next pass,
		// up to a minute later.
		synchronized(connectionManagers)
		{
			connectionManagers.add(this);
		}
	}
	
	@Override
	public void dispose()
	{
		synchronized(connectionManagers)
		{
			connectionManagers.remove(this);
		}
		
		// The connected flag is set only by connect, so a manager that never connected skips
		// closing its tracked connections.
		if (connected) { this.disconnect(); }
		
		// remove the datagram listener
		try
		{
			// Each registered key is deregistered from every transport, and a failure for one pair
			// is logged so the remaining pairs still run. The IOException thrown for a missing
			// configuration is caught by the outer catch and only logged.
			if (!datagramReceivers.isEmpty())
			{
				ArrayList<VpnTransport> transports = getTransports(); // <---- Question: should we dispose of those?? 
				if (transports == null)
				{
					Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.getName());
					throw new IOException("VPN gateway is misconfigured.");
				}

				for (String key : datagramReceivers.keySet())
				{
					for (VpnTransport transport : transports)
					{
						try
						{
							transport.deregisterForDatagrams(this, key);
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}
					}
				}
			}
		}
		catch (Exception | Error ex) { Log.error(LOG_ID, ex); }
	}


	@Override
	public void closeConnection(Connection c) 
	{
		// The connection leaves the set before it is closed, so a later disconnect will not close
		// it a second time.
		synchronized(connections) { connections.remove(c); }
		c.close();
	}

	@Override
	public Connection getConnection(int port) throws Exception 
	{
		// Uses the address with its "vpn:" prefix removed and never binds to the Ethernet address.
		return this.getConnection(this.connectionAddress, port, false);
	}

	/**
	 * Shared by getConnection and sendDatagram, so the misconfiguration error is logged once per
	 * manager across both paths.
	 */
	private volatile boolean loggedMisconfiguredGateway = false;
	
	@Override
	public Connection getConnection (String host, int port, boolean bindToEthernetAddress)
			throws Exception 
	{
		ArrayList<VpnTransport> transports = getTransports();
		if (transports == null)
		{
			if (!loggedMisconfiguredGateway)
			{
				loggedMisconfiguredGateway = true;
				Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.getName());
			}
			throw new IOException("VPN gateway is misconfigured.");
		}
		
		// The first pick is random in [0, size): with 3 transports and a random value of 0.7, the
		// start index is 2.
		if (transportIndex == -1) { transportIndex = (int) (Math.random() * transports.size()); }
		
		// Try each transport in turn, starting at the stored index; the last failure is rethrown if none succeeds.
		Exception final_exception = new Exception (transports.size() + " VPN Piercer transports failed to either connect or return an exception?!?!?!");
		// Each transport is tried at most once per call. With 3 transports starting at 2, the
		// order is 2, then 0 after wrapping, then 1. The finally also runs on success, so the next
		// call starts at the transport after the one that just worked.
		for (int i = 0; i < transports.size(); i++)
		{
			try
			{
				if (transportIndex >= transports.size()) { transportIndex = 0; }
				Connection transportConnection = transports.get(transportIndex).getConnection(host, port);
				// A null result is turned into an exception so it counts as a failure and the next
				// transport is tried.
				if (transportConnection == null){ throw new Exception (transports.get(transportIndex).getName() + " returned null for getConnection(" + host + ", " + port + ")"); }
				synchronized(connections) 
				{ 
					// Pruning before adding keeps connections closed elsewhere from piling up in
					// the set.
					connections.removeIf(Connection::isClosed);
					connections.add(transportConnection); 
					return transportConnection;
				}
			}
			catch (Exception ex) { final_exception = ex; }
			finally
			{
				transportIndex++;
			}
		}
		
		// With an empty transport list the loop never runs, and the placeholder exception
		// reporting 0 transports is thrown.
		throw final_exception;
	}
	
	/**
	 * Each of these flags limits its message to one log entry per manager.
	 */
	private volatile boolean loggedNullTransport = false;
	private volatile boolean loggedSecondaryAsPrimary = false;
	private volatile boolean loggedNoVpns = false;
	/**
	 * A non-empty host array takes precedence over the two single hosts. If only the primary is
	 * missing, the secondary fills both slots. If both are missing the result is null, which every
	 * caller treats as misconfiguration. If only the secondary is null, the error is logged but
	 * the call still falls through to the two-host form with a null second host.
	 */
	private ArrayList<VpnTransport> getTransports()
	{
	    if (organization.getVpnGatewayHosts() != null && organization.getVpnGatewayHosts().length > 0)
	    {
	        Log.debug(LOG_ID, "getTransports: returning the multi-host version of VpnTransport.getTransport");
	        return VpnTransport.getTransport (this, organization.getVpnGatewayHosts(), organization.getVpnGatewayKey());
	    }
	    
		if (organization.getVpnGatewayHost() == null || organization.getVpnGatewayHost2() == null)
		{
			if (!loggedNullTransport)
			{
				loggedNullTransport = true;
				Log.error(LOG_ID, "Organization %s is misconfigured! vpnGatewayHost == %s, vpnGatewayHost2 == %s", organization.getName(), organization.getVpnGatewayHost(), organization.getVpnGatewayHost2());
			}

			// If the primary (host1) is null, and the secondary not, we should use the secondary as the primary.
			if (organization.getVpnGatewayHost() == null && organization.getVpnGatewayHost2() != null) 
			{
				if (!loggedSecondaryAsPrimary)
				{
					loggedSecondaryAsPrimary = true;
					Log.info(LOG_ID, "using secondary host as unspecified primary host for %s", organization.getName());
				}
				
				return VpnTransport.getTransport (this, organization.getVpnGatewayHost2(), organization.getVpnGatewayPort(), organization.getVpnGatewayHost2(), organization.getVpnGatewayPort2(), organization.getVpnGatewayKey());
			}
			
			// That left the possibility that both are null.
			if (organization.getVpnGatewayHost() == null && organization.getVpnGatewayHost2() == null) 
			{
				if (!loggedNoVpns) 
				{ 
					loggedNoVpns = true; 
					Log.error(LOG_ID, "There are no vpn hosts for %s.", organization.getName()); 
				}
				return null;
			}
		}
		return VpnTransport.getTransport (this, organization.getVpnGatewayHost(), organization.getVpnGatewayPort(), organization.getVpnGatewayHost2(), organization.getVpnGatewayPort2(), organization.getVpnGatewayKey());
	}

	@Override
	public void reconnectDesired(Object restartLock)
	{
	    // Is this actually relavent for VPN connections? Shouldn't VPN connections be somewhat standalone in their connection management?
	}

	@Override
	public void addDisconnectListener(Object disconnectLock)
	{
	    // Not used by this manager.
	}
	
	
	@Override
	public void disconnect() 
	{
		Connection[] conn;
		// The set is copied under the lock and the connections are closed outside it, so a slow
		// close does not block getConnection or closeConnection.
		synchronized(connections) { conn = connections.toArray(new Connection[connections.size()]); }
		
		for (Connection c : conn) 
		{
			if (c != null) { c.close(); }
		}
		synchronized(connections) { connections.clear(); }
	}

	@Override
	public boolean connect(NetworkConnectClient client) throws IOException {
		// No network work happens here; the flag only tells dispose to call disconnect.
		connected = true;
		return true;
	}
	
	@Override
	public void setCommSecret(byte[] secret)
	{
		// Does not use SCC or the associated protections.
	}
	
	@Override
	public void closeListeningPorts()
	{
	    // Nothing to close for VPN connections.
	}

	@Override
	public void sendDatagram(String address, int port, byte[] data, boolean bindToEthernetAddress) throws IOException
	{
		ArrayList<VpnTransport> transports = getTransports();
		if (transports == null)
		{
			if (!loggedMisconfiguredGateway)
			{
				loggedMisconfiguredGateway = true;
				Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.getName());
			}
			throw new IOException("VPN gateway is misconfigured.");
		}
		
		// Same rotation as getConnection, but here only an IOException is kept for rethrowing. Any
		// other exception is logged and the next transport is tried, so if every failure is of
		// another kind the placeholder IOException is thrown.
		if (transportIndex == -1) { transportIndex = (int) (Math.random() * transports.size()); }
		
		// Try each transport in turn, starting at the stored index; the last IOException is rethrown if none succeeds.
		IOException final_exception = new IOException (transports.size() + " VPN Piercer transports failed to either connect or return an exception?!?!?!");
		for (int i = 0; i < transports.size(); i++)
		{
			try
			{
				if (transportIndex >= transports.size()) { transportIndex = 0; }
				VpnTransport t = transports.get(transportIndex);
                // throws an IOException if we failed to send the packet.
                t.sendDatagram(address, port, data);
                return;
			}
			catch (IOException e) { final_exception = e; }
			catch (Exception ex) { Log.error(LOG_ID, ex); }
			finally
			{
				transportIndex++;
			}
		}
		
		throw final_exception;
	}

	/**
	 * Ports are remembered so ensureListening can request them again on each pass. Duplicates are
	 * skipped, and the list is guarded by its own monitor.
	 */
	ArrayList<Integer> listeningPorts = new ArrayList<Integer>();

	@Override
	public void registerForIncomingDatagrams(DatagramReceiver receiver, String address, int port) throws IOException 
	{
		Log.info(LOG_ID, "registerForIncomingDatagrams(receiver, %s, %d)", address, port);
		// Only the upper bound is checked; a negative port passes through to the transports.
		if (port > 65535)
		{
			throw new IllegalArgumentException("Invalid port (" + port + ")");
		}
		
		// The receiver is registered with the base class first; its datagramReceivers keys are
		// what dispose later deregisters.
		super.registerForIncomingDatagrams(receiver, address, port);
		synchronized (listeningPorts) { if (!listeningPorts.contains(port)) { listeningPorts.add(port); } }

		ArrayList<VpnTransport> transports = getTransports();
		if (transports == null)
		{
			Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.getName());
			throw new IOException("VPN gateway is misconfigured.");
		}
		for (VpnTransport transport : transports)
		{
			try
			{
				// With a null address the transport is only asked to listen, without a receiver
				// registration. A failure on one transport is logged and the rest still run, and
				// since the port is already recorded, the periodic loop retries it.
				if (address != null) { transport.registerForDatagrams(this, address, port); }
				transport.listenForDatagrams(port);
			}
			catch (Exception ex) { Log.error(LOG_ID, ex); }
		}
	}
	
	public void incomingDatagram(String host, int port, byte[] data)
	{
		deliverPacket(host, port, data);
	}
	
	static
	{
		// Started once when the class loads; the loop never ends and keeps running even while no
		// manager is registered.
		new Thread(VpnConnectionManager::ensureListeningThread).start();
	}
	
	
	/**
	 * Guarded by its own monitor in start, dispose and the periodic loop.
	 */
	static final HashSet<VpnConnectionManager> connectionManagers = new HashSet<VpnConnectionManager>();
	private static void ensureListeningThread()
	{
		while (true)
		{
			try
			{
				synchronized(connectionManagers)
				{
					// The lock is held only while tasks are submitted, not while they run.
					for (VpnConnectionManager m : connectionManagers){ confirmListeningThreadPool.submit(m::ensureListening); } 
				}
			}
			catch (Exception | Error ex) { Log.error(LOG_ID, ex); }
			
			try
			{
				// 60000 ms, so each registered manager's ports are requested again about once a
				// minute.
				Utilities.sleep(60000);
			}
			catch (Exception | Error ex) { Log.error(LOG_ID, ex); }
		}
	}
	
	private void ensureListening()
	{
		try
		{
			ArrayList<VpnTransport> transports = getTransports();
			// Returns quietly because getTransports already logs the missing configuration once.
			if (transports == null) {return; }
			for (VpnTransport transport : transports)
			{
				try
				{
					ArrayList<Integer> ports;
					synchronized(listeningPorts)
					{
						// Copied so the listenForDatagrams calls do not hold the lock that
						// registerForIncomingDatagrams also takes.
						ports = new ArrayList<Integer>(listeningPorts);
					}
					for (int port : ports)
					{
						transport.listenForDatagrams(port);
					}
				}
				catch (Exception ex) { Log.error(LOG_ID, ex); }
			}
		}
		catch (Exception | Error ex) { Log.error(LOG_ID, ex); }
	}
	
	
}
