package com.seltanex.protocols;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgLogDebugInfo;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WireTest
{
	/** What one end of the stack received, and whether it saw its connection close. */
	static class End
	{
		CarrierProtocol carrier;
		CarrierControlProtocol control;
		SolarNetControlProtocol solarnet;
		final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		final CountDownLatch closed = new CountDownLatch(1);
	}

	/** A server end wired as a server: not originator, multiplexer with a unit provider. */
	static void serve(ConnectionManagerConnection c, BlockingQueue<End> ends)
	{
		try
		{
			Gson gson = new Gson();
			MsgLogin login = gson.fromJson(FileUtils.readLongUTF(c.getInputStream()), MsgLogin.class);
			MsgLoginResponse response = new MsgLoginResponse();
			response.success = "secret".equals(login.password);
			FileUtils.writeLongUTF(c.getOutputStream(), gson.toJson(response));

			End end = new End();
			end.carrier = new CarrierProtocol(p -> end.closed.countDown());
			end.control = new CarrierControlProtocol(end.carrier, true);
			end.control.addListener(new CarrierControlPacketHandler() {
				@Override public void logDebugInfo(MsgLogDebugInfo msg) { end.received.add(msg.log); }
			});
			end.carrier.connect(c, false);
			end.carrier.setControlChannel(end.control);
			end.control.start();
			end.carrier.start();

			StatelessUnitMultiplexerProtocol mux = new StatelessUnitMultiplexerProtocol((id, m) -> {
				StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(id);
				sp.setMultiplexer(m);
				SolarNetControlProtocol snc = new SolarNetControlProtocol(sp, 4);
				snc.addListener(new SolarNetControlPacketHandler() {
					@Override public void getOrganizationList(MsgGetOrganizationList msg)
					{
						MsgOrganizationList list = new MsgOrganizationList();
						list.setCorrelationId(msg.getMessageId());
						list.organizations = new MsgOrganizationList.Organization[] { new MsgOrganizationList.Organization() };
						list.organizations[0].name = "Acme Roads";
						try { snc.sendMessage(list); } catch(Exception ex) { fail(ex); }
					}
					@Override public void sensorArchive(MsgSensorArchive msg) { end.received.add(msg); }
				});
				sp.setSolarNetControlProtocol(snc);
				sp.connect();
				end.solarnet = snc;
				return sp;
			});
			mux.setSecureProtocolVersion(response.protocolVersion);
			assertTrue(end.control.registerChannel(mux));
			ends.add(end);
		}
		catch(Exception ex)
		{
			fail(ex);
		}
	}

	/** Start a server, and connect a client wired as CommandCenter.connectToSolarNet wires it. */
	static End[] connect() throws Exception
	{
		int port;
		try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		BlockingQueue<End> serverEnds = new LinkedBlockingQueue<>();
		DirectConnectionManager server = new DirectConnectionManager("127.0.0.1", 0, null, false);
		server.listen(c -> new Thread(() -> serve(c, serverEnds)).start(), port, true, null);
		server.start();

		End client = new End();
		client.carrier = new CarrierProtocol(p -> client.closed.countDown());
		client.control = new CarrierControlProtocol(client.carrier, false);
		client.control.addListener(new CarrierControlPacketHandler());
		StatelessUnitMultiplexerProtocol mux = new StatelessUnitMultiplexerProtocol();
		StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol("");
		client.solarnet = new SolarNetControlProtocol(sp, 4);
		client.solarnet.addListener(new SolarNetControlPacketHandler() {
			@Override public void organizationList(MsgOrganizationList msg) { client.received.add(msg); }
		});
		sp.setSolarNetControlProtocol(client.solarnet);

		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 5, null, false);
		cm.connect(null);
		ConnectionManagerConnection c = cm.getConnection(port);
		MsgLoginResponse login = client.carrier.authenticate("Acme", "ann", "secret", "1.1.38", false, c.getInputStream(), c.getOutputStream());
		assertTrue(login.success);
		client.carrier.connect(c, true);
		client.carrier.start();
		client.carrier.setControlChannel(client.control);
		client.control.start();
		assertTrue(client.control.registerChannel(mux));
		mux.setSecureProtocolVersion(login.protocolVersion);
		mux.registerUnit(sp);
		sp.connect();
		return new End[] { client, serverEnds.poll(10, TimeUnit.SECONDS) };
	}

	@Test
	void requestGetsItsReplyLogReachesServerAndCloseReachesPeer() throws Exception
	{
		End[] ends = connect();
		End client = ends[0], server = ends[1];

		MsgGetOrganizationList request = new MsgGetOrganizationList();
		client.solarnet.sendMessage(request);
		MsgOrganizationList reply = (MsgOrganizationList)client.received.poll(10, TimeUnit.SECONDS);
		assertEquals("Acme Roads", reply.organizations[0].name);
		assertEquals(request.getMessageId(), reply.getCorrelationId());

		Log.setRemoteLog(client.control);
		Log.info("WireTest", "remote line %d", 42);
		boolean seen = false;
		for(Object o; !seen && (o = server.received.poll(10, TimeUnit.SECONDS)) != null; )
			seen = ((String)o).contains("remote line 42");
		assertTrue(seen);

		server.carrier.dispose();
		assertTrue(client.closed.await(10, TimeUnit.SECONDS));
	}

	@Test
	void binaryBlobArrivesWhole() throws Exception
	{
		End[] ends = connect();
		MsgSensorArchive msg = new MsgSensorArchive();
		Random random = new Random(1);
		msg.compressedArchives = new byte[][] { new byte[150_000], new byte[3] };
		random.nextBytes(msg.compressedArchives[0]);
		random.nextBytes(msg.compressedArchives[1]);
		ends[0].solarnet.sendMessage(msg);

		MsgSensorArchive got = (MsgSensorArchive)ends[1].received.poll(10, TimeUnit.SECONDS);
		assertArrayEquals(msg.compressedArchives[0], got.compressedArchives[0]);
		assertArrayEquals(msg.compressedArchives[1], got.compressedArchives[1]);
		ends[1].carrier.dispose();
	}

	/** A connection whose reads return one byte at a time, then block once input is used up, until closed. */
	static Connection trickle(byte[] input, OutputStream out)
	{
		InputStream in = new InputStream() {
			int pos = 0;
			@Override public synchronized int read() throws IOException
			{
				while(pos == input.length) try { wait(); } catch(InterruptedException ex) { throw new EOFException(); }
				if(pos < 0) throw new EOFException();
				return input[pos++] & 0xFF;
			}
			@Override public synchronized void close() { pos = -1; notifyAll(); }
			@Override public int read(byte[] b, int off, int len) throws IOException
			{
				if(len == 0) return 0;
				b[off] = (byte)read();
				return 1;
			}
		};
		return new Connection(false) {
			@Override public String getHostName() { return "test"; }
			@Override public InputStream getInputStream() { return in; }
			@Override public OutputStream getOutputStream() { return out; }
			@Override public boolean isOtherSideLocal() { return true; }
			@Override public boolean isClosed() { return false; }
			@Override public void close() { try { in.close(); } catch(IOException ex) {} }
			@Override public void setSoTimeout(int timeout) {}
			@Override public void clearSoTimeout() {}
			@Override public void setTcpNoDelay(boolean on) {}
		};
	}

	@Test
	void carrierFramesSplitAndMergedAcrossReads() throws Exception
	{
		// "hello" arrives as two frames on channel 1, trickling in one byte per read.
		byte[] input = { 0, 0, 0, 1, 0, 0, 0, 3, 'h', 'e', 'l', 0, 0, 0, 1, 0, 0, 0, 2, 'l', 'o' };
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		CarrierProtocol carrier = new CarrierProtocol();
		carrier.connect(trickle(input, sent), true);
		DataInputStream[] in = new DataInputStream[1];
		OutputStream[] out = new OutputStream[1];
		assertTrue(carrier.registerChannel((c, i, o) -> { in[0] = new DataInputStream(i); out[0] = o; }, 1));

		// Two writes queued before the sender runs go out as one frame.
		out[0].write(new byte[] { 'a', 'b' });
		out[0].write(new byte[] { 'c', 'd' });
		carrier.start();

		byte[] word = new byte[5];
		in[0].readFully(word);
		assertEquals("hello", new String(word, "US-ASCII"));
		for(int i = 0; i < 100 && sent.size() < 12; i++) Thread.sleep(50);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 4, 'a', 'b', 'c', 'd' }, sent.toByteArray());
		carrier.dispose();
	}
}
