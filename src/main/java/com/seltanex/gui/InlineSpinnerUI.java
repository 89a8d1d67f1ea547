package com.seltanex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.plaf.basic.BasicSpinnerUI;

/** A spinner look with a "-" button left of the value and a "+" button right of it, easy to hit on a touch screen. */
public class InlineSpinnerUI extends BasicSpinnerUI
{
	public InlineSpinnerUI(JSpinner spinner)
	{
		this.spinner = spinner;
	}

	@Override
	protected Component createPreviousButton()
	{
		JButton b = new JButton("-");
		b.setName("Spinner.previousButton");
		installPreviousButtonListeners(b);
		return b;
	}

	@Override
	protected Component createNextButton()
	{
		JButton b = new JButton("+");
		b.setName("Spinner.nextButton");
		installNextButtonListeners(b);
		return b;
	}

	@Override
	protected LayoutManager createLayout()
	{
		return new BorderLayout()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void addLayoutComponent(String name, Component c)
			{
				super.addLayoutComponent("Next".equals(name) ? EAST : "Previous".equals(name) ? WEST : CENTER, c);
			}
		};
	}
}
