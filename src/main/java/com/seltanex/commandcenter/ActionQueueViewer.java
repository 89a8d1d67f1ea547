package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * The actions queued on Command Center's execution pool, one animated row each
 * (MessageBoardActionListRenderer), which fade out once done. While actions are listed the rows
 * and the page's unit list are repainted, so the units' rows follow what the actions do. A double
 * click on an action tells which units failed and why.
 */
public class ActionQueueViewer extends JScrollPane
{
	private static final long serialVersionUID = 1L;

	private final JList<MessageBoardAction> list = new JList<>(CommandCenter.executionUnit.getListModel());

	public ActionQueueViewer(UnitManagerUI page, JComponent unitList)
	{
		setViewportView(list);
		list.setCellRenderer(new MessageBoardActionListRenderer());
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		setPreferredSize(new Dimension(220, 300));
		new Timer(60, e -> {
			if (list.getModel().getSize() == 0 || !isShowing()) return;
			list.repaint();
			if (unitList != null) unitList.repaint();
		}).start();
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				MessageBoardAction action = list.getSelectedValue();
				if (e.getClickCount() == 2 && action != null) CommandCenter.alert(describe(action));
			}
		});
	}

	/** The action, how far it got, and each failed unit with its reason. */
	static String describe(MessageBoardAction action)
	{
		StringBuilder s = new StringBuilder(action.toString());
		synchronized (action)
		{
			s.append('\n').append(TR.get("Succeeded:")).append(' ').append(action.succeeded.size());
			s.append(", ").append(TR.get("Failed:")).append(' ').append(action.failed.size());
			s.append(", ").append(TR.get("Waiting:")).append(' ').append(action.units.size() + action.processing.size());
			for (PowerUnit unit : action.failed) s.append('\n').append(unit).append(": ").append(action.getError(unit));
		}
		return s.toString();
	}
}
