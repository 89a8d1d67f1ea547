package com.seltanex.stubs;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.solarnet.messages.MsgLoginResponse;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SolarNetStandIn;

class SolarNetStandInTest
{
	SolarNetStandIn server;
	int port;

	static int freePort() throws Exception
	{
		try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	@BeforeEach
	void start() throws Exception
	{
		server = new SolarNetStandIn(new File("stubs/solarnet-data/seed.json"), new File("stubs/solarnet-data/updates"));
		port = freePort();
		server.start(port, freePort(), freePort());
	}

	@AfterEach
	void stop()
	{
		server.stop();
	}

	/** A client end wired as CommandCenter.connectToSolarNet wires it; SolarNet control messages land in received. */
	static class Client
	{
		MsgLoginResponse login;
		SolarNetControlProtocol solarnet;
		final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

		<T> T next(Class<T> type) throws InterruptedException
		{
			for(Object o; (o = received.poll(10, TimeUnit.SECONDS)) != null; )
				if(type.isInstance(o)) return type.cast(o);
			return fail("no " + type.getSimpleName());
		}
	}

	Client connect(String organization, String username, String password) throws Exception
	{
		return connect(organization, username, password, new CarrierControlPacketHandler());
	}

	Client connect(String organization, String username, String password, CarrierControlPacketHandler carrierHandler) throws Exception
	{
		Client client = new Client();
		CarrierProtocol carrier = new CarrierProtocol(p -> {});
		CarrierControlProtocol control = new CarrierControlProtocol(carrier, false);
		control.addListener(carrierHandler);
		StatelessUnitMultiplexerProtocol mux = new StatelessUnitMultiplexerProtocol();
		StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol("");
		client.solarnet = new SolarNetControlProtocol(sp, 4);
		client.solarnet.addListener(new SolarNetControlPacketHandler() {
			@Override public void handlePacket(MsgResponse msg) { client.received.add(msg); }
			@Override public void unitList(MsgUnitList msg) { client.received.add(msg); }
			@Override public void createUnit(MsgCreateUnit msg) { client.received.add(msg); }
		});
		sp.setSolarNetControlProtocol(client.solarnet);
		sp.setSolarNetLibrarianProtocol(new EmbededLibrarianProtocol(sp, 5));

		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 5, null, false);
		cm.connect(null);
		ConnectionManagerConnection c = cm.getConnection(port);
		client.login = carrier.authenticate(organization, username, password, "1.1.38", false, c.getInputStream(), c.getOutputStream());
		if(!client.login.success) return client;
		carrier.connect(c, true);
		carrier.start();
		carrier.setControlChannel(control);
		control.start();
		assertTrue(control.registerChannel(mux));
		mux.setSecureProtocolVersion(client.login.protocolVersion);
		mux.registerUnit(sp);
		sp.connect();
		return client;
	}

	@Test
	void loginIsCheckedAgainstTheAccounts() throws Exception
	{
		MsgLoginResponse refused = connect("Acme Roads", "ann", "wrong").login;
		assertFalse(refused.success);
		assertFalse(refused.explanation.isEmpty());

		MsgLoginResponse accepted = connect("Acme Roads", "ann", "ann-pass").login;
		assertTrue(accepted.success);
		assertEquals("Ann Lee", accepted.account.fullName);
		assertNull(accepted.account.password);
		assertEquals("650000000000000000000002", accepted.organizationID);
	}

	/** Command Center shows the terms in a dialog that holds its control channel: they must come after the channel registration's answer. */
	@Test
	void theTermsComeAfterTheChannelIsRegistered() throws Exception
	{
		BlockingQueue<String> order = new LinkedBlockingQueue<>();
		connect("Acme Roads", "ann", "ann-pass", new CarrierControlPacketHandler() {
			@Override public void registrationSucceeded(CarrierRegistrationSucceeded m) { order.add("registered"); }
			@Override public void termsAndConditions(MsgSetTermsAndConditions m) { order.add("terms"); }
		});
		assertEquals("registered", order.poll(10, TimeUnit.SECONDS));
		assertEquals("terms", order.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void createdUnitIsInTheNextUnitList() throws Exception
	{
		Client client = connect("Acme Roads", "ann", "ann-pass");
		MsgCreateUnit unit = new MsgCreateUnit();
		unit.name = "MB-999";
		unit.connectionType = "SolarNet";
		unit.active = true;
		client.solarnet.sendMessage(unit);
		assertTrue(client.next(MsgResponse.class).success);

		client.solarnet.sendMessage(new MsgGetUnitList());
		MsgUnitList list = client.next(MsgUnitList.class);
		while(!"650000000000000000000002".equals(list.organization)) list = client.next(MsgUnitList.class); // sub-organizations' lists come too
		assertTrue(Arrays.stream(list.units).anyMatch(u -> "MB-999".equals(u.name) && u.id != null && !u.id.isEmpty()));
	}
}
