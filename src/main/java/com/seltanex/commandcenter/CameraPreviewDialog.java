/*
 * Shows a non-modal, fixed-size preview window for one camera entry, loading its image into a
 * label and offering Close, Refresh and Video buttons. Button presses arrive through
 * actionPerformed and clicks on the image through mouseClicked, and both hand the work to the
 * camera entry, which fills the label or opens the camera. The window listener methods and the
 * other mouse methods are empty.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.EasyIcon;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CameraPreviewDialog implements ActionListener, WindowListener, MouseListener
{
	JDialog dialog;
	JLabel previewImage;
	JButton refreshButton;
	JButton launchButton;
	JButton cancelButton;
    private PowerUnitCamera entry;
	boolean initiateProgress;
	String helpText = TR.get("");
	JFrame parent;
	
	/**
	 * Builds and shows the window at once, so constructing one is enough to display it.
	 */
	public CameraPreviewDialog(JFrame parent, String sequenceTitle, PowerUnitCamera cameraLaunchEntry)
	{
		this.parent = parent;
		entry = cameraLaunchEntry;
		createGui(parent, sequenceTitle);
		
	}

	private void createGui(JFrame parent, String sequenceTitle)
	{
		dialog = new JDialog(parent, TR.get("Camera Preview and Options"), true);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		// Created modal and then switched to non-modal before being shown, so setVisible below
		// returns immediately.
		dialog.setModal(false);
		Container contentPane = dialog.getContentPane();
		
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.add(Box.createHorizontalGlue());
		
		// A placeholder icon shows until the entry replaces it through getImage.
		previewImage = new JLabel(EasyIcon.getIcon("images/fetching_image.png"));
		previewImage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		previewImage.addMouseListener(this);
		entry.getImage(previewImage, false, true, null);
		
		
		JPanel buttonPanel = new JPanel();

		// The panel keeps its default flow layout, which ignores these BorderLayout constraints;
		// components appear in the order they are added.
		buttonPanel.add(previewImage, BorderLayout.PAGE_START);
	
		AbstractButton button;
		button = cancelButton = new JButton(TR.get("Close"));
		button.addActionListener(this);
		buttonPanel.add(cancelButton, BorderLayout.LINE_START);
		
		button = refreshButton = new JButton(TR.get("Refresh"));
		button.addActionListener(this);
		buttonPanel.add(refreshButton, BorderLayout.CENTER);
		
		button = launchButton = new JButton(TR.get("Video"));
		button.addActionListener(this);
		buttonPanel.add(launchButton, BorderLayout.LINE_END);
		
	
        contentPane.add(buttonPanel);


		dialog.setSize(1320,820);
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	
		if ( source == launchButton || source==previewImage) {
		    entry.manageCamera();
		}
		
		if (source == refreshButton) {
		    // Refresh repeats the initial image request with the same arguments into the same
		    // label.
		    entry.getImage(previewImage, false, true, null);
        }
		
		if (source == cancelButton) {
			dialog.dispose();
		}

	}
	@Override
	public void mouseClicked(MouseEvent ev) {
        Object source = ev.getSource();
            
        // A click on the preview opens the camera the same way the Video button does.
        if ( source == previewImage ) {
            entry.manageCamera();
        }
	}

	@Override
	public void windowActivated(WindowEvent e) { }

	@Override
	public void windowClosed(WindowEvent e) { }

	@Override
	public void windowClosing(WindowEvent e) { }

	@Override
	public void windowDeactivated(WindowEvent e) { }

	@Override
	public void windowDeiconified(WindowEvent e) { }

	@Override
	public void windowIconified(WindowEvent e) { }

	@Override
	public void windowOpened(WindowEvent e) { }
	
	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) { }

	@Override
	public void mouseReleased(MouseEvent e) { }
	

}
