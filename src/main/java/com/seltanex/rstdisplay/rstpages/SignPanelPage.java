/*
 * Shows only a header; its action returns the page's own id.
 */
package com.seltanex.rstdisplay.rstpages;

public class SignPanelPage extends CharCellPage {
	public SignPanelPage() {
		addOption("SIGN PANEL", 1, true);
	}
	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
