/*
 * An undecorated popup with a grid of unit-action buttons. Each button hides the popup and then
 * calls the matching UnitManager method. Which buttons exist is fixed at construction by
 * manager.canEditUnits, manager.canUserCreateUnits and App.hasThePower. The buttons are public
 * fields, and a field stays null when its button is not built. setVisible(true) moves the popup
 * one pixel down and right of an anchor component and keeps it always on top while it is shown.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class UnitFunctionsDialog extends JDialog implements
        MouseListener
{

	private static final long serialVersionUID = 1L;

	/**
	 * Tag passed to Log.error when positioning fails.
	 */
	private static final String LOG_ID = "UnitFinctionsDialog";

	UnitManager manager;

	public JButton createButton;
	public JButton activateButton;
	public JButton editButton;
	public JButton deactivateButton;
	public JButton deleteButton;
	public JButton undeleteButton;
	/**
	 * The anchor used by setVisible(true) to place the popup.
	 */
	private final Component componentToPositionRelativeTo;
	public JButton manageButton;
	public JButton positionHistoryButton;	
	public JButton debugButton;
	public JButton bulkMoveOrgButton;
	public JButton setSmartZoneSensorButton;
	public JButton resetSmartZoneSensorButton;
	public JButton connectionlessButton;
	public JButton notConnectionlessButton;
	public JButton applyUpgradeButton;
	public JButton upgradeToInhouseReleaseButton;
	public JButton debugDopplerRadarRecordsButton;
	public JButton manageSmartzoneRadarSensorButton;
	public JButton setAttachedSmartzoneSensorButton;

	public UnitFunctionsDialog(UnitManager m, Component componentToPositionRelativeTo)
	{
		manager = m;
		this.componentToPositionRelativeTo = componentToPositionRelativeTo;
		// All buttons are built once here, so later permission changes do not alter the grid.
		createGUI();
	}

	private void createGUI() {
		// This is a static JDialog hint, so it applies to dialogs created afterwards, not just
		// this one.
		setDefaultLookAndFeelDecorated(false);
		setUndecorated(true);

		JPanel c = new JPanel();
		setContentPane(c);

		Border outsideBorder = BorderFactory.createRaisedBevelBorder();
		Border insideBorder = BorderFactory.createLoweredBevelBorder();
		Border compound = BorderFactory.createCompoundBorder(outsideBorder, insideBorder);
		// From the outside in: a raised bevel, a lowered bevel, then a 2 px black line.
		c.setBorder(BorderFactory.createCompoundBorder(compound, BorderFactory.createLineBorder(Color.BLACK, 2)));

		// With a nonzero row count, GridLayout derives the columns from the component count.
		// Thirteen cells give 4 rows of 4; twenty give 4 rows of 5.
		c.setLayout(new GridLayout(4, 3));

		AbstractButton button;

		// Users who can edit get six extra cells at the start of the grid.
		if (manager.canEditUnits()) {

			if( manager.canUserCreateUnits() )
			{
				button = createButton = new JButton( TR.get("New") );
				c.add(button);
				button.addActionListener((ActionEvent event) -> {
					setVisible(false);
					manager.createUnit();
				});
			}
			else
			{
				// An empty label fills the New cell, so the other edit buttons keep their grid
				// positions.
				c.add( new JLabel(""));
			}

			button = editButton = new JButton( TR.get("Edit") );
			c.add(button);
			button.addActionListener((ActionEvent event) -> {
				setVisible(false);
				manager.editUnit();
			});

			// The HTML label splits the text over two centred lines.
			button = deleteButton = new JButton( TR.get("<html><center>Deactivate<br>(Delete)</center></html>") );
			c.add(button);
			button.addActionListener((ActionEvent event) -> {
				setVisible(false);
				manager.deleteUnit();
			});

			button = deactivateButton = new JButton( TR.get("Put Into Storage") );
			c.add(button);
			button.addActionListener((ActionEvent event) -> {
				setVisible(false);
				manager.deactivateUnit();
			});

			button = activateButton = new JButton( TR.get("Take Out of Storage") );
			c.add(button);
			button.addActionListener((ActionEvent event) -> {
				setVisible(false);
				manager.activateUnit();
			});

			button = undeleteButton = new JButton( TR.get("<html><center>Reactivate<br>(Un-Delete)</center></html>") );
			c.add(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					setVisible(false);
					manager.undeleteUnit();
				}
			});

		}

		button = manageButton = new JButton( TR.get("Advanced Control") );
		c.add(button);
		button.addActionListener((ActionEvent event) -> {
			setVisible(false);
			manager.manageUnit();
		});

		button = positionHistoryButton = new JButton( TR.get("Position History") );
		c.add(button);
		button.addActionListener((ActionEvent event) -> {
			setVisible(false);
			manager.showUnitPositionHistory();
		});

		// Cancel only hides the popup; the same instance can be shown again.
		button = new JButton( TR.get("Cancel") );
		c.add(button);
		button.addActionListener((ActionEvent event) -> {
			setVisible(false);
		});

		button = debugButton = new JButton( TR.get("Debug Unit") );
		// Passed to CommandCenter.addPowerComponent. The four SmartZone buttons further down are
		// not passed to it.
		CommandCenter.addPowerComponent(button);
		c.add(button);
		button.addActionListener((ActionEvent event) -> {
			setVisible(false);
			manager.debugUnit();
		});
		
		button = connectionlessButton = new JButton( TR.get("Go Connectionless") );
		CommandCenter.addPowerComponent(button);
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.goConnectionless();
		});

		button = notConnectionlessButton = new JButton( TR.get("Go Not Connectionless") );
		CommandCenter.addPowerComponent(button);
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.goNotConnectionless();
		});

		button = applyUpgradeButton = new JButton(TR.get("Apply Upgrade"));
		CommandCenter.addPowerComponent(button);
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.applyUpgrade();
		});
		
		button = upgradeToInhouseReleaseButton = new JButton(TR.get("Upgrade to Inhouse Release"));
		CommandCenter.addPowerComponent(button);
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.upgradeToInhouseRelease();
		});
		
		button = bulkMoveOrgButton = new JButton(TR.get("Bulk Move to New Org"));
		CommandCenter.addPowerComponent(button);
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.bulkMoveToNewOrg();
		});

		// The SmartZone buttons are added for every user, with no permission check.
		button = setSmartZoneSensorButton = new JButton(TR.get("Set SmartZone Unit"));
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.setSmartZoneSensor();
		});

		button = resetSmartZoneSensorButton = new JButton(TR.get("Deactivate SmartZone Sensor"));
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.deactivateSmartZoneSensor();
		});

		button = manageSmartzoneRadarSensorButton = new JButton(TR.get("Manage an attached SmartZone Radar Sensor"));
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.manageSmartzoneRadarSensor();
		});

		button = setAttachedSmartzoneSensorButton = new JButton(TR.get("Set Attached Smartzone Sensor Type"));
		c.add(button);
		button.addActionListener((ActionEvent ev) -> {
			setVisible(false);
			manager.setSmartzoneSensorType();
		});

		// The Doppler button exists only if App.hasThePower is true when the dialog is built.
		if (App.hasThePower)
		{
			button = debugDopplerRadarRecordsButton = new JButton(TR.get("Debug Doppler Radar Records"));
			CommandCenter.addPowerComponent(button);
			c.add(button);
			button.addActionListener((ActionEvent ev) -> {
				setVisible(false);
				manager.debugDopplerRadarRecords();
			});
		}

		// Sizes the undecorated dialog to the grid's preferred size.
		pack();
	}

	@Override
	public void setVisible(boolean v) {
		if (v) {
			// getLocationOnScreen throws if the anchor is not showing. The error is logged, and
			// the dialog opens at its previous location.
			try {
				final Point p = componentToPositionRelativeTo.getLocationOnScreen();
				setLocation(p.x + 1, p.y + 1);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
		super.setVisible(v);
		setAlwaysOnTop(v); // Make sure that if the CMS is not in focus, the
		// dialog is visible anyway.
	}

	/**
	 * Of the MouseListener callbacks, only mouseEntered does anything: it prints to standard
	 * output.
	 */
	@Override
    public void mouseExited(MouseEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent event)
	{
		System.out.println("Entered!");
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
	}

}
