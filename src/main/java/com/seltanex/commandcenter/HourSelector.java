/*
 * Drop-down of the 24 local clock hours plus "none", each labelled with the current time-zone
 * abbreviation, that converts the selection to and from a zulu hour through DateUtil.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class HourSelector extends JComboBox<String>
{
	private static final long serialVersionUID = 1L;
	private DefaultComboBoxModel<String> internalModel = new DefaultComboBoxModel<String>();
	
	public HourSelector()
	{
		String tzIndicator = new SimpleDateFormat("zzz").format(new Date());
		
		internalModel.addElement("none");
		for (String ap : new String[]{"AM", "PM"})
		{
			// Counts 12, 1, 2 … 11 and stops when (11+1)%12 gives 0, so within each half index n
			// holds local hour n-1 (12AM is index 1, hour 0).
			for (int hour = 12; hour != 0; hour = (hour + 1) % 12)
			{
				internalModel.addElement(String.format("%2d%s %s", hour, ap, tzIndicator));
			}
		}
		setModel(internalModel);
	}
	
	public Integer getSelectedHourZulu()
	{
		Integer result = null;
		String s = (String) this.getSelectedItem();
		if (s != null && !s.equals("none"))
		{
			// Relies on %2d putting the AM/PM letter at index 2, e.g. " 3PM" gives 3+12 = 15 and
			// "12AM" gives 12%12 = 0, before the zulu conversion.
			result = Integer.parseInt(s.substring(0, 2).trim()) % 12;
			if (s.charAt(2) == 'P')
				result += 12;
			result = DateUtil.localToZuluHour(result);
		}
		return result;
	}
	
	public void setSelectedHourZulu(Integer selectedHour)
	{
		int selectedIndex = 0;
		
		// A null or negative hour selects "none" at index 0.
		if (selectedHour != null && selectedHour >= 0)
			selectedIndex = DateUtil.zuluToLocalHour(selectedHour) + 1;
		setSelectedIndex(selectedIndex);
	}
}
