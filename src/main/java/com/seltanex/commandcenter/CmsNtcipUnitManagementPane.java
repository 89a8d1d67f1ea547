package com.seltanex.commandcenter;

/**
 * The management tab of a unit that the server reaches over NTCIP. It offers what the unit's
 * NTCIP interface carries: the unit's own NTCIP control (which the link depends on), its
 * intensity curve and its radar settings are left alone.
 */
public class CmsNtcipUnitManagementPane extends CmsUnitManagementPane
{
	private static final long serialVersionUID = 1L;

	public CmsNtcipUnitManagementPane(CommandCenter cc, UnitData cmsData, String commPort, String commSpeed, boolean disconnect)
	{
		super(cc, cmsData, commPort, commSpeed, disconnect);
	}

	@Override
	public void activeTab()
	{
		super.activeTab();
		controlCenter.enableNtcipMenu(false);
		controlCenter.enableRadarMenu(false);
		controlCenter.disableIntensityCurveMenuItem();
	}
}
