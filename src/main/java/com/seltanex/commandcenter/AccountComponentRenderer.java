package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** Lists a user account as its user name followed by the full name. */
public class AccountComponentRenderer implements ListCellRenderer<MsgUserAccount>
{
	private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends MsgUserAccount> list, MsgUserAccount a, int index, boolean selected, boolean focus)
	{
		String text = (a == null) ? "[None]" : (a.fullName == null || a.fullName.isEmpty()) ? a.username : a.username + " (" + a.fullName + ")";
		return renderer.getListCellRendererComponent(list, text, index, selected, focus);
	}
}
