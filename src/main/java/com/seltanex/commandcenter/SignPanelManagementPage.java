package com.seltanex.commandcenter;

import javax.swing.JPanel;

/**
 * The tab that managed a unit's sign panel. Command Center keeps a field of this type
 * (managementPane) but never builds the tab: sign panels are managed from the CMS Unit menu
 * (ManualSignConfigurationDialog), so the page has nothing of its own.
 */
public class SignPanelManagementPage extends JPanel
{
	private static final long serialVersionUID = 1L;
}
