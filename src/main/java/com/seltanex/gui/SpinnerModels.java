package com.seltanex.gui;

import javax.swing.SpinnerNumberModel;

/** Spinner models that depend on another spinner's model. */
public class SpinnerModels
{
	/** Integers that stay above those of an earlier model: e.g. a maximum that must exceed its minimum. */
	public static class LaterNumbers extends SpinnerNumberModel
	{
		private static final long serialVersionUID = 1L;
		private final SpinnerNumberModel earlier;

		public LaterNumbers(int value, int minimum, int maximum, int step, SpinnerNumberModel earlier)
		{
			super(value, minimum, maximum, step);
			this.earlier = earlier;
			// Raising the earlier value to or past this one pushes this one up a step past it.
			earlier.addChangeListener((e) -> {
				int least = lowest();
				if (getNumber().intValue() < least && least <= ((Number)getMaximum()).intValue())
					setValue(least);
			});
		}

		/** The smallest value this model may hold. */
		private int lowest()
		{
			return earlier.getNumber().intValue() + 1;
		}

		@Override
		public Object getPreviousValue()
		{
			Object v = super.getPreviousValue();
			return (v != null && ((Number)v).intValue() < lowest()) ? null : v;
		}
	}
}
