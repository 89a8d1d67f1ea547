/*
 * Creates an "Instant Message" sequence and makes it the unit's current content. A forward
 * showPane requests the schedule list and, if the credential allows, builds a one-stage
 * placeholder sequence. It then hands that to mediaFetcher.getSequence with this pane as the
 * requester. The edited sequence comes back through handleRequestedSequence, which sends it to the
 * librarian. When the console returns to this pane (a non-forward show), it either asks to set an
 * override schedule or makes the message the scheduler's default. The librarian and scheduler
 * references are filled by the public packet handlers' setProtocolHandler callbacks, so those must
 * run before the pane is used.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InstantMessagePane
	extends JPanel
	implements ControlPane, SequenceRequester
{
	private static final String LOG_ID = "InstantMessagePane";

	private final MediaFetcher mediaFetcher;
	JLabel info;
	JButton okButton;
	JButton cancelButton;

	private LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;

	/**
	 * These handlers are public so protocol code can register them; their setProtocolHandler
	 * callbacks store the protocol objects this pane sends through.
	 */
	public final MyLibrarianPacketHandler librarianPacketHandler =
		new MyLibrarianPacketHandler();
	
	public final MySchedulerPacketHandler schedulerPacketHandler =
		new MySchedulerPacketHandler();

	/**
	 * Null until the first scheduler information packet arrives. It is written from the scheduler
	 * handler and read in getActiveSchedule, which needs a packet to have arrived first.
	 */
	private volatile SchedulerPacket[] schedulerPackets = null;
	
	private Sequence im;
	
	/**
	 * Set when the editor returns no sequence, so the backward show that follows skips all
	 * scheduling.
	 */
	private boolean canceled;

	public InstantMessagePane(MediaFetcher mediaFetcher)
	{
		this.mediaFetcher = mediaFetcher;
		setOpaque(true);
		final JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(Box.createVerticalGlue());

		info = new JLabel(TR.get(" Creating Instant Message..."));
		info.setAlignmentX(0.5f);

		panel.add(info);
		panel.add(Box.createVerticalGlue());
	}

	/**
	 * A null sequence means the editor was canceled; the pane records that, goes back and returns
	 * true. Otherwise the sequence is kept and sent to the librarian. On an IOException the error
	 * is shown and logged, and the method returns false.
	 */
	public boolean handleRequestedSequence(Sequence sequence)
	{
		if( sequence == null )
		{
			canceled = true;
			ControlConsole.goBack();
			return true;
		}
		
		im = sequence;
		
		try
		{
			librarian.sendItem( sequence );
			ControlConsole.log("Setting the instant message to %s", sequence.getMessageText());
		}
		catch( IOException ex )
		{
			mediaFetcher.showText( TR.get("Unable to insert message into CMS library: ") +ex );
			Log.error( LOG_ID, ex );
			return false;
		}
		return true;
	}
	
	public void showPane(boolean forward)
	{
		if( forward )
		{
			canceled = false;
			try
			{
				// The reply to this request arrives through
				// schedulerPacketHandler.informationPacket. A failure here only shows a message,
				// and message creation continues.
				scheduler.requestScheduleList();
			}
			catch( IOException ex )
			{
				mediaFetcher.showText( TR.get("Unable to get list of schedules: ") + ex );
			}
	
			if( ControlConsole.credential.canSetSequence() )
			{
				info.setText( TR.get(" Creating Instant Message..."));
				
				SequenceBuffer sb = new SequenceBuffer("Instant Message");
				// Character-cell displays get a stage of three newlines; other displays start from
				// an empty static string.
				if( DisplayController.isCharacterCell() )
					sb.addStage(new Message(new SfmString(3,"\n\n\n")), 2000, 0);
				else
					sb.addStage(new Message(new StaticString("")), 2000, 0);
	
				mediaFetcher.getSequence(TR.get("Create Instant Message"), this, sb);
			}
			else
			{
				info.setText( TR.get(" You do not have permission to create instant messages."));
				
				ControlConsole.setCenter(this, null);
				// The pane is painted at once because the 5-second sleep that follows holds this
				// thread before goBack runs.
				this.paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
				try
				{
					Thread.sleep( 5000 );
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
				}
				ControlConsole.goBack();
			}
		}
		else
		{
			// A show that follows a canceled edit returns without touching schedules.
			if( canceled )
				return;
			// The choice depends only on the first display driver's scheduler.
			if( DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules() )
			{
				mediaFetcher.askToSetOverrideSchedule("Instant Message", false);
				ControlConsole.removeFromHistory(59);
			}
			else
			{
				try
				{
					scheduler.setDefaultSequence( "Instant Message" );
					ControlConsole.log("setting message to Instant Message");
					ControlConsole.goBack();
				}
				catch( IOException ex )
				{
					mediaFetcher.showText( TR.get("Unable to set the Instant Message as default message: ") +ex );
					ControlConsole.removeFromHistory(59);
					ex.printStackTrace();
				}
			}
		}
	}


	public void hidePane()
	{
	}


	public JComponent getJComponent()
	{
		return this;
	}

	/**
	 * Scans every packet's schedule, skipping data-driven ones, and returns the last one in array
	 * order that is active at the current time in seconds. For example, if entries 0 and 2 are
	 * both active, entry 2 is returned; if none is active, the result is null.
	 */
	private Schedule getActiveSchedule()
	{
		Schedule activeSchedule = null;

		long time = System.currentTimeMillis() / 1000;

		for( int arrayIndex = 0; arrayIndex < schedulerPackets.length; arrayIndex++ )
		{
			Schedule schedule = schedulerPackets[arrayIndex].getSchedule();
			if( !schedule.isDataDriven() )
			{
				if( schedule.isActive(time) )
				{
					activeSchedule = schedule;
				}
			}
		}

		return activeSchedule;
	}

	private class MySchedulerPacketHandler
		extends SchedulerPacketHandler
	{
		public void setProtocolHandler(SchedulerProtocol protocol)
		{
			scheduler = protocol;
		}

		public void informationPacket(SchedulerInformationPacket packet)
		{
			schedulerPackets = packet.getSchedulerPackets();
		}
	}

	private class MyLibrarianPacketHandler
		extends LibrarianPacketHandler
	{
		public void setProtocolHandler(LibrarianProtocol protocol)
		{
			librarian = protocol;
		}

		public void insertionAcknowledgementPacket(
			LibrarianInsertionAcknowledgementPacket packet)
		{
			String title = packet.getTitle();
			if( "Instant Message".equals(title) )
			{
			}

		}

		/**
		 * Librarian errors are shown to the user and also logged as warnings.
		 */
		public void errorPacket(LibrarianErrorPacket packet)
		{
			mediaFetcher.showText(packet.getError());
			Log.warn(LOG_ID, "Librarian Protocol Error: " + packet.getError());
		}
	}

	/**
	 * Re-applies the translated status text and returns true.
	 */
	public boolean switchTextLanguage()
	{
		info.setText( TR.get(" Creating Instant Message...") );
		return true;
	}


	public void dispose()
	{
		Log.error(LOG_ID, "FIXME: implement "+getClass()+".dispose()!");
	}
}
