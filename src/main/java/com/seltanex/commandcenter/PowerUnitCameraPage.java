package com.seltanex.commandcenter;

/**
 * The "Cameras" tab: the organization's cameras. Managing a camera opens its preview (its current
 * image, refreshed on demand, and its own page).
 */
public class PowerUnitCameraPage extends PowerUnitListPage<PowerUnitCamera>
{
	private static final long serialVersionUID = 1L;

	javax.swing.JButton previewButton;

	public PowerUnitCameraPage(CommandCenter cs)
	{
		super(cs, false, null, 4, "CAMERA");
	}

	@Override
	protected void createSideBar()
	{
		previewButton = button("Preview", this::manageUnit);
		sideBar = createSideBar(false, previewButton);
	}

	@Override
	protected void selectionChanged()
	{
		previewButton.setEnabled(!selectedUnits.isEmpty());
	}

	@Override
	public void manageUnit()
	{
		for (PowerUnitCamera camera : selectedUnits)
			new CameraPreviewDialog(CommandCenter.frame, camera.unitData.id, camera);
	}
}
