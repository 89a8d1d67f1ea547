package com.seltanex.util;

import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;

import java.util.Set;

/**
 * This interface describes all of the information and services needed to represent how the MB is supposed
 * to look from configuration. This interface does not expose any control-focused (modifying) things
 * other than accessing existing objects.
 *
 */
public interface MessageBoardDisplayInfo {
	public String[] getFontList();

	public DisplayFont getFont(String name);
	public DisplayFont getSolartechFont(String fontName);
	public DisplayFontManager getUnitDisplayFontManager();
	public SignPanelDescription getSignPanelDescription(int index);
	public Set<String> getSupportedMultiTags();
}
