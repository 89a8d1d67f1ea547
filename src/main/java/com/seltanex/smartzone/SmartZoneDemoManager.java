/*
 * Builds and shows a Swing dialog for managing demo organizations: reset or delete an existing
 * one, create a new one with a duration in days, or add a unit to the current organization. Each
 * action sends a MsgSmartZoneDemo with one action flag set through
 * CommandCenter.sendControlMessage and shows a progress message. Outcomes arrive as a result
 * string through the public demoCreated, demoDeleted, demoReset, unitCreated and demoStatus
 * methods, which update the status area. sortedOrgNames and name_to_org_id are shared state: the
 * combo box model is rebuilt from the array, and the map turns a displayed name into the
 * organization id a message needs.
 */
package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * parent serves only as the owner of confirmation dialogs; the implicit JDialog() constructor
 * gives this dialog no owner and makes it modeless.
 */
public class SmartZoneDemoManager extends JDialog
{
	private static final long serialVersionUID = 1L;
	private final String LOG_ID = "SmartZoneDemoCreator";
	JFrame parent;
	
	/**
	 * Opens the dialog with no frame and no organizations, so the combo box starts empty.
	 */
	public static void main(String args[])
	{
		new SmartZoneDemoManager(null, null);
	}
	
	MsgOrganizationList.Organization[] organizations;
	/**
	 * Starts empty so that updateOrgList still works when the constructor receives null
	 * organizations.
	 */
	String[] sortedOrgNames = new String[0];
	/**
	 * Maps each listed name to its organization id; demoCreated and demoDeleted keep it in step
	 * with sortedOrgNames, and the Create button uses it to reject a name already present.
	 */
	HashMap<String, String> name_to_org_id = new HashMap<String, String>();
	JTextArea statusLabel;
	JComboBox<String> orgList;
	JTextField newDemoNameField;
	
	public SmartZoneDemoManager(JFrame frame, MsgOrganizationList.Organization[] organizations)
	{
		parent = frame;
		this.organizations = organizations;
		
		// With null organizations, the list stays empty and the dialog is still built.
		if (organizations != null)
		{
			ArrayList<String> organizationNames = new ArrayList<String>();
			for (MsgOrganizationList.Organization o: this.organizations)
			{
				// "Alice SmartZone Demo" passes this filter, while the exact name "SmartZone Demo"
				// and "Alice Demo" do not; if two organizations share a name, it is listed twice
				// and the later id wins in the map.
				if (o.enabled && o.name.contains("SmartZone Demo") && !o.name.equals("SmartZone Demo"))
				{
					organizationNames.add(o.name);
					name_to_org_id.put(o.name, o.id);
				}
			}
			
			// Natural String order, so uppercase letters sort before lowercase.
			Collections.sort(organizationNames);
			sortedOrgNames = organizationNames.toArray(new String[organizationNames.size()]);
		}
		
		createGui();	
	}

	private void createGui()
	{
		//The entire window
		JPanel mainPanel = new JPanel();
		// Four equal rows for select, create, add unit and status; the panels land in those rows
		// only because they are added in this order.
		mainPanel.setLayout(new GridLayout(4, 1));
		setContentPane(mainPanel);
		setTitle("SmartZone Demo Manager");
		
			JPanel selectSection = new JPanel();
			selectSection.setBorder(new BevelBorder(BevelBorder.LOWERED));
			selectSection.setLayout(new BorderLayout());
			mainPanel.add(selectSection);	
			
			JPanel createSection = new JPanel();
			createSection.setBorder(new BevelBorder(BevelBorder.LOWERED));
			createSection.setLayout(new BorderLayout());
			mainPanel.add(createSection);
						
			JPanel addUnitSection = new JPanel();
			addUnitSection.setBorder(new BevelBorder(BevelBorder.LOWERED));
			addUnitSection.setLayout(new BorderLayout());
			mainPanel.add(addUnitSection);
			
			JPanel statusSection = new JPanel();
			statusSection.setLayout(new BorderLayout());
			mainPanel.add(statusSection);
			
		
		
		//
		// Select existing demo
		//
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new BorderLayout());
		selectSection.add(selectPanel, BorderLayout.NORTH);
			
			JLabel label = new JLabel("  Select an existing SmartZone Demo organization:  ");
			selectPanel.add(label, BorderLayout.LINE_START);
			
			// A string of spaces reserves height until a selection writes its name here.
			JLabel orgNameLabel = new JLabel("                  ");
			selectSection.add(orgNameLabel, BorderLayout.CENTER);
			
			orgList = new JComboBox<String>();
			// With remove false and an empty name, this only loads sortedOrgNames into the model
			// and adds no entry.
			updateOrgList(false, "");
			selectPanel.add(orgList);
			
			selectSection.add(Box.createVerticalGlue());
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			selectPanel.add(buttonPanel, BorderLayout.SOUTH);
			
				//Reset Demo
				JButton resetButton = new JButton("Reset Demo");
				resetButton.addActionListener((e) -> {
					String orgName = orgList.getSelectedItem().toString();
					
					// Every listed name already contains "SmartZone Demo", so this branch only
					// matters for a selection outside that filter.
					if (orgName.contains("SmartZone Demo"))
					{
						//ask for user input
						if (JOptionPane.showConfirmDialog(parent, TR.get("Resetting this demo will remove all modifications made to the scenarios and assets and restore them to their original state. Are you sure?"), TR.get("Delete SmartZone Demo"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						{
							return;
						}
						
						// The map turns the displayed name into the id the reset message carries.
						resetDemo(name_to_org_id.get(orgName));
					}
					else
					{
						updateStatus(SmartzoneGuiConstants.negative_red, "Please select a SmartZone Demo organization to reset.");
					}
				});
				buttonPanel.add(resetButton);
				// Stays disabled until the orgList listener below runs on a selection.
				resetButton.setEnabled(false);
				
				
				//Delete
				JButton deleteButton = new JButton("Delete");
				deleteButton.addActionListener((e) -> {
					String orgName = orgList.getSelectedItem().toString();
					
					if (orgName.contains("SmartZone Demo"))
					{
						// This returns unless Yes is chosen.
						if (JOptionPane.showConfirmDialog(parent, TR.get("Deleting this demo will peramently delete the demo organization and all associated assets. Are you sure?"), TR.get("Delete SmartZone Demo"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						{
							return;
						}
						
						// The id, not the name, goes into the delete message; demoDeleted later
						// receives both.
						deleteDemo(name_to_org_id.get(orgName));
					}
					else
					{
						updateStatus(SmartzoneGuiConstants.negative_red, "Deleting an organization that is not a SmartZone Demo is not available.");
					}
				});
				buttonPanel.add(deleteButton);
				deleteButton.setEnabled(false);
					
			// Each selection shows the chosen name and enables Reset and Delete; nothing in this
			// class disables them again.
			orgList.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					String orgName = orgList.getSelectedItem().toString();
					orgNameLabel.setText(orgName);
					resetButton.setEnabled(true);
					deleteButton.setEnabled(true);
					SmartZoneDemoManager.this.revalidate();
					SmartZoneDemoManager.this.repaint();
				}
			});
		
		
		
		//
		// Create new demo GUI
		//
		JPanel createPanel = new JPanel();
		createPanel.setLayout(new BorderLayout());
		createSection.add(createPanel, BorderLayout.CENTER);
		
			label = new JLabel("  Or create a new SmartZone Demo");
			createPanel.add(label, BorderLayout.NORTH);

			JPanel infoPanel = new JPanel();
			infoPanel.setLayout(new BorderLayout());
			createPanel.add(infoPanel, BorderLayout.CENTER);

				JTextArea info = new JTextArea("Enter a name for the demo organization (eg. your name). Do not include 'SmartZone Demo', that will automatically be added to the end of the name you enter.");
				info.setForeground(SmartzoneGuiConstants.vermillion);
				info.setBackground(SmartzoneGuiConstants.clean);
				info.setLineWrap(true);
				info.setWrapStyleWord(true);
				info.setEditable(false);
				infoPanel.add(info, BorderLayout.NORTH);
				
				JPanel line = new JPanel();
				line.setLayout(new FlowLayout());
				infoPanel.add(line, BorderLayout.CENTER);
					        			
					newDemoNameField = new JTextField();
					newDemoNameField.setText("");
					newDemoNameField.setColumns(20);
					line.add(newDemoNameField);
					line.add(new JLabel(" SmartZone Demo"));
					

			
			JPanel durationPanel = new JPanel();
			durationPanel.setLayout(new FlowLayout());
			infoPanel.add(durationPanel, BorderLayout.SOUTH);
				
				label = new JLabel("Duration of demo (in days): ");
				durationPanel.add(label);

				JTextField validDaysField = new JTextField();
				// Default duration is 90 days; the text is parsed only when Create is pressed.
				validDaysField.setText("90");
				durationPanel.add(validDaysField);

			buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			createPanel.add(buttonPanel, BorderLayout.SOUTH);
			
				//Create
				JButton createButton = new JButton("Create");
				createButton.addActionListener((e) -> 
				{					
					try
					{
						// Parsing comes first, so a duration such as "ten" throws and the catch
						// reports a duration error even if the name is also empty.
						int validDays = Integer.parseInt(validDaysField.getText().trim());
						// Typing "Alice" gives "Alice SmartZone Demo", the same form the list
						// shows and the map uses as its key.
						String newDemoName = newDemoNameField.getText().trim() + " SmartZone Demo";
						// Tested on the field text, because newDemoName always carries the suffix
						// and is never empty.
						if (newDemoNameField.getText().trim().isEmpty())
						{
							updateStatus(SmartzoneGuiConstants.negative_red, "The demo name cannot be empty.");
						}
						else if (name_to_org_id.containsKey(newDemoName))
						{
							// Only names held in name_to_org_id count as existing here.
							updateStatus(SmartzoneGuiConstants.negative_red, newDemoName + " already exists. Please select it from the drop down above for management options.");
						}
						else
						{
							updateStatus(SmartzoneGuiConstants.vermillion, "Creating a new SmartZone Demo for " + newDemoName + ". Please wait.");
							// This only sends the request; the list and map change when
							// demoCreated reports success.
							createDemo(newDemoName, validDays);
						}
					}
					catch (Exception ex)
					{
						updateStatus(SmartzoneGuiConstants.negative_red, "Please enter a valid number of days for the duration of this demo.");
					}				

				});
				buttonPanel.add(createButton);
				
				// The unit section is built separately and placed in the third grid row.
				addUnitSection.add(createAddUnitGui(), BorderLayout.CENTER);


			
			statusLabel = new JTextArea();
			statusLabel.setText(" ");
			statusLabel.setForeground(SmartzoneGuiConstants.vermillion);
			statusLabel.setBackground(SmartzoneGuiConstants.clean);
			statusLabel.setLineWrap(true);
			statusLabel.setWrapStyleWord(true);
			statusLabel.setEditable(false);
			statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
			// Its preferred width matches the 600-pixel window size set below.
			statusLabel.setPreferredSize(new Dimension(600, 100));
			statusSection.add(statusLabel, BorderLayout.LINE_START);
			
			
		
		setMinimumSize(new Dimension(600, 600));
		setPreferredSize(new Dimension(600, 600));
		// The constructor ends here by showing the dialog, so building and display happen in one
		// call.
		pack();	
		setVisible(true);
	}
	
	
	/**
	 * Builds the third row, whose Create button adds a unit to
	 * CommandCenter.currentSolarNetOrganizationID rather than to the organization selected in the
	 * combo box above.
	 */
	private JPanel createAddUnitGui()
	{
		JPanel createPanel = new JPanel();
		createPanel.setLayout(new BorderLayout());
		
		JLabel label = new JLabel("  Or create a new SmartZone Demo Unit in current Organization");
		createPanel.add(label, BorderLayout.NORTH);
	
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		createPanel.add(infoPanel, BorderLayout.CENTER);

			JTextArea info = new JTextArea("Unit Name");
			info.setForeground(SmartzoneGuiConstants.vermillion);
			info.setBackground(SmartzoneGuiConstants.clean);
			info.setLineWrap(true);
			info.setWrapStyleWord(true);
			info.setEditable(false);
			infoPanel.add(info, BorderLayout.NORTH);

			
			JPanel line = new JPanel();
			line.setLayout(new FlowLayout());
			infoPanel.add(line, BorderLayout.CENTER);
				        			
				JTextField unitNameField = new JTextField();
				unitNameField.setText("Demo Unit");
				unitNameField.setColumns(20);
				line.add(unitNameField);
				line.add(new JLabel(" Unit Sensors"));
				
				// The order sets sensorType below: index minus one sends Doppler as 0 and Sidefire
				// as 1.
				String[] sensorNames = {"No Sensor", "Doppler", "Sidefire"};
				JComboBox<String> sensorCombo = new JComboBox<String>();
				sensorCombo.setModel(new DefaultComboBoxModel<String>(sensorNames));
				line.add(sensorCombo);
				
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout());
			createPanel.add(buttonPanel, BorderLayout.SOUTH);
			
				
				JButton createUnitButton = new JButton("Create");
				createUnitButton.addActionListener((e) -> 
				{					
					try
					{
						// Sent as typed, with no trimming.
						String newUnitName = unitNameField.getText();
						// "No Sensor" (index 0) is sent as -1
						int sensorType = sensorCombo.getSelectedIndex()-1;
						updateStatus(SmartzoneGuiConstants.vermillion, "Creating a new SmartZone Unit Please wait.");
						
						createUnit(CommandCenter.currentSolarNetOrganizationID, newUnitName, sensorType);
					}
					catch (Exception ex)
					{
						// Catches any other exception raised while building or sending the
						// request; IOException is already handled inside createUnit.
						updateStatus(SmartzoneGuiConstants.negative_red, "Exception " + ex.getMessage());
					}
				});
				buttonPanel.add(createUnitButton);
				
				return createPanel;
	}
	
	
	
	/**
	 * With remove true, drops every entry equal to orgName; with remove false, keeps all entries
	 * and appends orgName unless it is empty, then sorts again. Adding "B SmartZone Demo" to A and
	 * C gives A, B, C. A name that is already present is added a second time.
	 */
	private void updateOrgList(boolean remove, String orgName)
	{
		ArrayList<String> organizationNames = new ArrayList<String>();
		for (String s : sortedOrgNames)
		{
			if (remove)
			{
				if (!s.equals(orgName))
				{
					System.out.println("compared " + s + " to " + orgName);
					organizationNames.add(s);
				}
			}
			else
			{
				organizationNames.add(s);
			}
		}
		
		if (!remove && !orgName.isEmpty())
		{
			organizationNames.add(orgName);
		}
		
		Collections.sort(organizationNames);
		sortedOrgNames = organizationNames.toArray(new String[organizationNames.size()]);
		
		// A new DefaultComboBoxModel selects the first name of a non-empty array, so the earlier
		// selection is replaced.
		orgList.setModel(new DefaultComboBoxModel<String>(sortedOrgNames));
		revalidate();
		repaint();
	}

	
    
    /**
     * Sends a reset request for orgID and returns; the outcome arrives through demoReset, and only
     * a failure to send is reported here.
     */
    public void resetDemo(String orgID)
    {
    	//restore scenarios and assets to the state at create time
    	updateStatus(SmartzoneGuiConstants.vermillion, "Resetting all assets related to this demo to their initial state. Please wait...");

		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgID = orgID;
		msg.reset = true;
    	
    	try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (IOException e)
		{
			updateStatus(SmartzoneGuiConstants.negative_red, "The SmartZone demo could not be reset. Please try again.");
		}
    }
    
	/**
	 * Only the exact string "success" counts as success; any other text is shown after the error
	 * prefix.
	 */
	public void demoReset(String orgID, String result) 
	{
		if (result.equals("success"))
		{
			updateStatus(SmartzoneGuiConstants.positive_green, "The SmartZone demo and all related assets have been reset to their initial state.");
		}
		else
		{
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to reset this SmartZone Demo: " + result);
		} 
	}
	
    /**
     * Sends a delete request for orgID and returns; the list is only changed when demoDeleted
     * reports success.
     */
    public void deleteDemo(String orgID)
    {
    	updateStatus(SmartzoneGuiConstants.vermillion, "Removing all assets related to this demo. Please wait...");
    	
		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgID = orgID;
		msg.delete = true;
    	
    	try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (IOException e)
		{
			updateStatus(SmartzoneGuiConstants.negative_red, "The SmartZone demo could not be deleted. Please try again.");
		}
    }
    
	/**
	 * On success, the name leaves both the combo list and the map, since the name, not the id,
	 * keys both.
	 */
	public void demoDeleted(String orgName, String orgID, String result) 
	{
		if (result.equals("success"))
		{
			updateStatus(SmartzoneGuiConstants.positive_green, "The " + orgName + " and all related assets have been deleted.");
			updateOrgList(true, orgName);
			name_to_org_id.remove(orgName);
		}
		else
		{
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to delete " + orgName + ": " + result);
		} 
	}
	
	/**
	 * Every status message passes through here with a "STATUS: " prefix, and each call also
	 * empties the new-demo name field, including after an error message.
	 */
	public void updateStatus(Color statusColor, String status)
	{
		statusLabel.setForeground(statusColor);
		statusLabel.setText("STATUS: " + status);
		newDemoNameField.setText("");
		revalidate();
		repaint();
	}
	
    /**
     * orgName already includes the suffix; the new organization's id is only known once
     * demoCreated supplies it.
     */
    public void createDemo(String orgName, int validDays)
    {
    	updateStatus(SmartzoneGuiConstants.vermillion, "Creating the " + orgName + ". Please wait...");

		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgName = orgName;
		msg.validDays = validDays;
		msg.create = true;
    	
    	try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (IOException e)
		{
			updateStatus(SmartzoneGuiConstants.negative_red, orgName + " could not be created. Please try again.");
		}
    }
    
    /**
     * Shows no progress message of its own; the Create button in the unit section does that before
     * calling it.
     */
    public void createUnit(String orgID, String unitName, int sensorType)
    {
		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgID = orgID;
		msg.unitName = unitName;
		msg.sensorType = sensorType;
		msg.createUnit = true;
    	
    	try
		{
			CommandCenter.sendControlMessage(msg);
		}
		catch (IOException e)
		{
			updateStatus(SmartzoneGuiConstants.negative_red, unitName + " could not be created. Please try again.");
		}
    }
	
	/**
	 * Shows the progress text as received, in the neutral color; the name and id are not
	 * displayed.
	 */
	public void demoStatus(String orgName, String orgID, String result) 
	{
		updateStatus(SmartzoneGuiConstants.vermillion, result);
	}
    
	/**
	 * On success, the name joins the sorted list and its id goes into the map, after which the
	 * demo can be selected for reset or delete.
	 */
	public void demoCreated(String orgName, String orgID, String result) 
	{
		if (result.equals("success"))
		{
			updateStatus(SmartzoneGuiConstants.positive_green, orgName + " and all related assets have been created and are ready for use. You can log in to your new organization using the default ".concat("username 'demo' and the default password 'password'. Please modify the default password at your convenience."));
			updateOrgList(false, orgName);
			name_to_org_id.put(orgName, orgID);
		}
		else
		{
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to create " + orgName + ": " + result);
		} 
	}	
	
	/**
	 * Only the status area changes; the organization list and map are left as they are.
	 */
	public void unitCreated(String orgName, String orgID, String unitName, String result)
	{
		if (result.equals("success"))
		{
			updateStatus(SmartzoneGuiConstants.positive_green, unitName + " has been created");
		}
		else
		{
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to create " + unitName + " in org " + orgName + ": " + result);
		}
	}
}
