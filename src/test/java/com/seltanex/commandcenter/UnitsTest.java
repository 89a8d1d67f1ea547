package com.seltanex.commandcenter;

import static org.junit.jupiter.api.Assertions.*;

import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.StandInUnit;

class UnitsTest
{
	/** Command Center's multiplexer, joined to a server end that forwards unit sessions to the stand-in units. */
	static StatelessUnitMultiplexerProtocol multiplexer()
	{
		StatelessUnitMultiplexerProtocol client = new StatelessUnitMultiplexerProtocol();
		StatelessUnitMultiplexerProtocol server = new StatelessUnitMultiplexerProtocol(StandInUnit::session);
		client.setOutput(to(server));
		server.setOutput(to(client));
		return client;
	}

	static OutputStream to(StatelessUnitMultiplexerProtocol peer)
	{
		return new OutputStream() {
			@Override public void write(int b) { write(new byte[] { (byte)b }, 0, 1); }
			@Override public void write(byte[] b, int off, int len) { peer.consumeData(Arrays.copyOfRange(b, off, off + len)); }
		};
	}

	/** A message board as the server lists it, made and connected as CommandCenter.createNewUnit does. */
	static PowerUnitMessageBoard unit(String solarnetID) throws Exception
	{
		MsgCreateUnit listed = new MsgCreateUnit();
		listed.id = solarnetID;
		listed.name = "Board " + solarnetID;
		listed.active = true;
		UnitData ud = listed.toUnitData();
		PowerUnitMessageBoard unit = new PowerUnitMessageBoard(null, null, null, ud, MessageBoardCommunicator.getCommunicator(multiplexer(), ud));
		unit.connect();
		return unit;
	}

	static SetDisplayingMessageAction show(String text, PowerUnit unit)
	{
		SequenceBuffer message = new SequenceBuffer(text);
		message.addStage(new Message(new StaticString(text), "", 2000));
		SetDisplayingMessageAction action = new SetDisplayingMessageAction(0, message, new PowerUnit[] { unit });
		while(action.processUnit());
		return action;
	}

	@Test
	void messageAndVariableReachTheUnitAndStatusReachesCommandCenter() throws Exception
	{
		PowerUnitMessageBoard unit = unit("mb-1");
		StandInUnit standIn = StandInUnit.get("mb-1");

		SetDisplayingMessageAction action = show("ROAD WORK", unit);
		assertTrue(action.success(), () -> action.getError(unit));
		assertEquals("ROAD WORK", standIn.getDisplayedTitle());
		assertEquals("ROAD WORK", unit.communicator.getDisplayingMessage().getTitle());

		unit.setConfigurationVariable("SWZ Active", "active");
		assertEquals("active", standIn.getConfiguration("SWZ Active"));
		assertEquals("active", unit.communicator.getConfigurationVariable("SWZ Active"));

		assertTrue(unit.isServerConnectedToUnit());
		standIn.setConnected(false);
		for(int i = 0; i < 100 && unit.isServerConnectedToUnit(); i++) Thread.sleep(50);
		assertFalse(unit.isServerConnectedToUnit());
	}

	@Test
	void unreachableUnitFailsTheActionWithTheServersAnswer() throws Exception
	{
		PowerUnitMessageBoard unit = unit("mb-2");
		StandInUnit.get("mb-2").setConnected(false);

		SetDisplayingMessageAction action = show("DETOUR", unit);
		assertTrue(action.processingIsDone());
		assertFalse(action.success());
		assertEquals(TR.get("The server is not currently connected to the unit."), action.getError(unit));
		assertEquals("", StandInUnit.get("mb-2").getDisplayedTitle());
	}

	@Test
	void aUnitsBoardSizeSurvivesTheCreateUnitMessageAndACopy()
	{
		UnitData d = new UnitData();
		d.boardWidth = 48;
		d.boardHeight = 27;
		UnitData sent = new MsgCreateUnit(null, d).toUnitData();
		assertEquals("48x27", sent.boardWidth + "x" + sent.boardHeight);
		UnitData copied = new MsgCreateUnit(null, new UnitData(d)).toUnitData();
		assertEquals("48x27", copied.boardWidth + "x" + copied.boardHeight);
	}

	@Test
	void theActionQueueDrawsProgressInsideTheBarAndDropsFadedRowsAfterPainting() throws Exception
	{
		PowerUnitMessageBoard unit = unit("mb-3");
		SequenceBuffer message = new SequenceBuffer("HALF");
		message.addStage(new Message(new StaticString("HALF"), "", 2000));
		SetDisplayingMessageAction half = new SetDisplayingMessageAction(0, message, new PowerUnit[] { unit, unit });
		half.processUnit();
		SetDisplayingMessageAction faded = show("ONE", unit), alsoFaded = show("TWO", unit);
		faded.guiProgressColorIndex = alsoFaded.guiProgressColorIndex = -255;
		DefaultListModel<MessageBoardAction> model = new DefaultListModel<>();
		JList<MessageBoardAction> list = new JList<>(model);
		list.setCellRenderer(new MessageBoardActionListRenderer());
		int w = 120, blueEnd = 3 + (w - 6) / 2 - 1;
		BufferedImage image = new BufferedImage(w, 100, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			model.addElement(half);
			model.addElement(faded);
			model.addElement(alsoFaded);
			list.setSize(w, 100);
			list.paint(image.getGraphics());
		});
		SwingUtilities.invokeAndWait(() -> assertEquals(1, model.getSize()));
		boolean blue = false;
		for (int y = 1; y < 35; y++) // between the row's top and bottom lines
		{
			assertEquals(0, image.getRGB(w - 1, y) & 0xFFFFFF, "right of the bar, row " + y);
			int rgb = image.getRGB(blueEnd, y) & 0xFFFFFF;
			blue |= rgb >= 96 && rgb <= 0xFF;
		}
		assertTrue(blue, "the half done action's progress reaches x " + blueEnd);
	}
}
