package com.seltanex.commandcenter;
import com.seltanex.gui.ListDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeedResponse;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class ScenarioEditorWindow
{
	private JFrame window;
	
	private Box unitSensorRolePanel;
	private Box unitTargetRolePanel;
	
	private ArrayList<UnitRoleLine> unitRoles = new ArrayList<>(); // All roles display line widgets that have been created.
	private ArrayList<UnitRoleLine> unitSensorRoles = new ArrayList<>(); // The subset of all unitRoles that are for sensing states.
	private ArrayList<UnitRoleLine> unitTargetRoles = new ArrayList<>(); // The subset of all unitRoles that are targets.
	
	private ArrayList<MonitorLine> monitorLines = new ArrayList<>();
	private Box monitorPanel;
	
	private MonitorLine createNewMonitor() {
		MonitorLine line = new MonitorLine();
		monitorLines.add(line);
		// Index 0 puts the newest line at the top of the panel, while monitorLines keeps creation
		// order.
		monitorPanel.add(line, 0);
		monitorPanel.revalidate();
		return line;
	}
	
	/**
	 * One row of the monitor panel, editing a single monitoring account and its error window.
	 */
	private final class MonitorLine extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private JLabel accountLabel;
		private MsgUserAccount account;
		SpinnerNumberModel windowModel = new SpinnerNumberModel(10, 1, 60, 1); 

		public MonitorLine() {
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			
			add(new JLabel(TR.get("Account:") + " "));
			
			accountLabel = new JLabel("[None]");
			accountLabel.setForeground(Color.BLUE);
			add(accountLabel);

			add(new ThinHorizontalStrut(16));

			JButton b = new JButton("Change");
			add(b);
			b.addActionListener(ev -> changeAccount());

			add(new ThinHorizontalStrut(32));

			add(new JLabel(TR.get("Error Window:")));
			JSpinner windowSpinner = new JSpinner(windowModel);
			// The spinner gets 24 extra pixels of width beyond its preferred size.
			setWidth(windowSpinner, windowSpinner.getPreferredSize().width + 24);
			add(windowSpinner);
			windowSpinner.setToolTipText(TR.get("The amount of time an error can go on before the user should be notified. This is to avoid notification on transient problems such as a cell network being slow for a few minutes, then going back to normal."));
			add(new JLabel(" " + TR.get("minutes")));

			add(Box.createHorizontalGlue());
	
			b = new JButton(EasyIcon.getIcon("images/button_delete_small.png"));
			b.addActionListener(ev -> {
				// The line is removed from both the list and the panel so that the lines read back
				// and the lines shown stay the same.
				monitorLines.remove(this);
				monitorPanel.remove(this);
				monitorPanel.revalidate();
			});
			add(b);

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		}
		
		private void showUsername(MsgUserAccount a) {
			if (a == null)
				accountLabel.setText("[None]");
			else if (a.fullName != null && !a.fullName.isEmpty())
				accountLabel.setText(String.format("%s (%s)", a.username, a.fullName));
			else
				accountLabel.setText(a.username);

		}
		
		private void changeAccount() {
			MsgUserAccount user = CommandCenter.getSolarNetAccount();
			MsgUserList list = CommandCenter.getSolarNetAccounts();
			
			ArrayList<MsgUserAccount> accounts = new ArrayList<>(list!=null&&list.users!=null?list.users.length+1:1);
			// The current account is always listed first, ahead of the other accounts; the
			// capacity allows for it.
			accounts.add(user);
			if (list != null && list.users != null)
				for (MsgUserAccount u : list.users)
					accounts.add(u);
			
			ListDialog<MsgUserAccount> d = new ListDialog<MsgUserAccount>();
			// The dialog's result always replaces the account; a null result shows "[None]".
			account = d.getSelection("Select an account.", "Select", accounts.toArray(new MsgUserAccount[accounts.size()]), new AccountComponentRenderer());
			showUsername(account);
		}
		
		public MsgScenarioList.MonitoringAccount ruleValue() {
			MsgScenarioList.MonitoringAccount ma = new MsgScenarioList.MonitoringAccount();
			
			if (account != null) {
				ma.username = account.username;
				ma.accountID = account.id;
			}
			// errorWindow is stored in seconds, so the spinner's 1..60 minutes become 60..3600;
			// the default 10 gives 600.
			ma.errorWindow = 60*windowModel.getNumber().intValue();
			
			return ma;
		}

		public void takeValues(MsgScenarioList.MonitoringAccount ma) {
			System.out.printf("\ntakeValues(%s)\n\n", ma);
			MsgUserAccount user = CommandCenter.getSolarNetAccount();
			MsgUserList list = CommandCenter.getSolarNetAccounts();
			
			boolean handled = false;
			// A match found later in list.users replaces this one. If nothing matches, the
			// previously chosen account stays.
			if (user.id.equals(ma.accountID)) {
				account = user;
				showUsername(user);
				handled = true;
			}
			for (MsgUserAccount u : list.users) {
				if (u.id.equals(ma.accountID)) {
					account = u;
					showUsername(u);
					handled = true;
				}
			}
			
			// Integer division converts seconds back to whole minutes: 600 gives 10, 90 gives 1.
			windowModel.setValue(ma.errorWindow / 60);
		}
	}

	private ArrayList<DynamicWazeAlertLine> dynamicWazeAlertLines = new ArrayList<>();
	private Box dynamicWazeAlertPanel;
	
	private DynamicWazeAlertLine createNewDynamicWazeAlert() {
		DynamicWazeAlertLine line = new DynamicWazeAlertLine();
		dynamicWazeAlertLines.add(line);
		dynamicWazeAlertPanel.add(line, 0);
		dynamicWazeAlertPanel.revalidate();
		return line;
	}

	/**
	 * One editor block for a dynamic tracking alert: the name, the role to track, the maximum
	 * distance, the street name fragment and the directions to match, plus a button that sends a
	 * test request.
	 */
	private final class DynamicWazeAlertLine extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		// Internal values kept to identify the alert...
		private java.lang.String instanceId;
		private java.lang.String alertName;
		
		// Selected values...
		private UnitRoleLine selectedRole;
		private Integer maximumDistanceFeet;
		
		// Visible fields...
		private JLabel roleLabel;
		private JTextField alertNameTextField;
		private JTextField nameMatchingTextField;
		private JTextField maximumDistanceTextField;
		private JCheckBox unitMatchNorthCheckBox;
		private JCheckBox unitMatchSouthCheckBox;
		private JCheckBox unitMatchEastCheckBox;
		private JCheckBox unitMatchWestCheckBox;

		private String maximumDistanceTextFieldCurrentValue;

		public DynamicWazeAlertLine() {
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			
			
			// ALERT NAME
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				linePanel.add(new JLabel(TR.get("Alert Name:")+" "));
				
				alertNameTextField = new JTextField(35);
				// Capping the maximum size at the preferred size stops BoxLayout from stretching
				// the field across the row.
				alertNameTextField.setMaximumSize(new Dimension(alertNameTextField.getPreferredSize().width, alertNameTextField.getPreferredSize().height));
				linePanel.add(alertNameTextField);
				
				JButton b = new JButton(EasyIcon.getIcon("images/button_delete_small.png"));
				b.addActionListener(ev -> {
					dynamicWazeAlertLines.remove(this);
					dynamicWazeAlertPanel.remove(this);
					dynamicWazeAlertPanel.revalidate();
					dynamicWazeAlertPanel.repaint();
				});
				linePanel.add(Box.createHorizontalGlue());
				linePanel.add(b);
			}
			
			// ROLE TO TRACK
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				
				linePanel.add(new JLabel(TR.get("Role to track:")+" "));
				
				roleLabel = new JLabel("[None]");
				roleLabel.setForeground(Color.BLUE);
				linePanel.add(roleLabel);
	
				linePanel.add(new ThinHorizontalStrut(16));
	
				JButton b = new JButton("Change");
				linePanel.add(b);
				b.addActionListener(ev -> changeRole());
	
				linePanel.add(add(new ThinHorizontalStrut(32)));
				
				linePanel.add(new JLabel(TR.get("Max distance(ft):")+" "));
				
				maximumDistanceTextField = new JTextField(6);
				maximumDistanceTextFieldCurrentValue = "";
				maximumDistanceTextField.setText(maximumDistanceTextFieldCurrentValue);
				maximumDistanceTextField.setMaximumSize(new Dimension(maximumDistanceTextField.getPreferredSize().width, maximumDistanceTextField.getPreferredSize().height));
				linePanel.add(maximumDistanceTextField);
				
				//add document listener for validation
				maximumDistanceTextField.getDocument().addDocumentListener(
						(SpeedHighlightComponent.SimpleDocumentListener) e -> {
								// The guard skips events where the text already equals the last
								// accepted value, such as the one caused by the deferred rollback
								// restoring it.
								if ( ! maximumDistanceTextFieldCurrentValue.equals(maximumDistanceTextField.getText()))
								{
									String newValue = maximumDistanceTextField.getText();
									boolean rollback = false;
									// Six characters at most keeps parseInt from overflowing and
									// caps the distance at 999999 feet. Longer or non-numeric text
									// is reverted to the last accepted value.
									if ( newValue.length() > 6)
									{
										rollback = true;
									}
									else {
										try {
											// Empty text is accepted and counts as 0 feet, which
											// toMessage also sends when no distance was ever
											// entered.
											int v = newValue.length() > 0 ? Integer.parseInt(newValue) : 0;
											maximumDistanceTextFieldCurrentValue = newValue;
											maximumDistanceFeet = v;
										} catch (NumberFormatException nfe) {
											rollback = true;
										}
									}
									if ( rollback)
										SwingUtilities.invokeLater(() -> maximumDistanceTextField.setText(maximumDistanceTextFieldCurrentValue));
								}
						});

				
				linePanel.add(Box.createHorizontalGlue());
			}
			
			
			// STREET NAME MATCHING
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				
				linePanel.add(new JLabel(TR.get("Street name fragment:")+" "));
				
				nameMatchingTextField = new JTextField(50);
				nameMatchingTextField.setMaximumSize(new Dimension(nameMatchingTextField.getPreferredSize().width, nameMatchingTextField.getPreferredSize().height));
				linePanel.add(nameMatchingTextField);
				
				linePanel.add(Box.createHorizontalGlue());
			}
			
			// Direction
			{
				JPanel linePanel = new JPanel();
				linePanel.setLayout(new BoxLayout(linePanel, BoxLayout.LINE_AXIS));
				add(linePanel);
				
				linePanel.add(new JLabel(TR.get("Match Direction:")+" "));
				
				unitMatchNorthCheckBox = new JCheckBox("north");
				unitMatchNorthCheckBox.setSelected(true);
				linePanel.add(unitMatchNorthCheckBox);
				linePanel.add(new ThinHorizontalStrut(32));
				
				unitMatchSouthCheckBox = new JCheckBox("south");
				unitMatchSouthCheckBox.setSelected(true);
				linePanel.add(unitMatchSouthCheckBox);
				linePanel.add(new ThinHorizontalStrut(32));

				unitMatchEastCheckBox = new JCheckBox("east");
				unitMatchEastCheckBox.setSelected(true);
				linePanel.add(unitMatchEastCheckBox);
				linePanel.add(new ThinHorizontalStrut(32));
				
				unitMatchWestCheckBox = new JCheckBox("west");
				unitMatchWestCheckBox.setSelected(true);
				linePanel.add(unitMatchWestCheckBox);
				
				linePanel.add(Box.createHorizontalGlue());
			}
			
			
			// TEST MATCHING
			{
				JPanel line4Panel = new JPanel();
				line4Panel.setLayout(new BoxLayout(line4Panel, BoxLayout.LINE_AXIS));
				add(line4Panel);
				
				JButton testMatchingButton = new JButton(TR.get("Test Dynamic Tracking"));
				testMatchingButton.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent arg0) {

						MsgPartnerFeed msg = new MsgPartnerFeed();
						msg.dynamicTrackingTestRequest = new MsgPartnerFeed.DynamicTrackingTestRequest();
						msg.dynamicTrackingTestRequest.dta = new MsgScenarioList.DynamicTrackingAlert();
						msg.dynamicTrackingTestRequest.dta.streetNameSubstring = nameMatchingTextField.getText();
						msg.dynamicTrackingTestRequest.dta.matchNorth = unitMatchNorthCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchSouth = unitMatchSouthCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchEast = unitMatchEastCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchWest = unitMatchWestCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.matchNorth = unitMatchNorthCheckBox.isSelected();
						msg.dynamicTrackingTestRequest.dta.maximumDistanceFeet = maximumDistanceFeet;
						
						MsgScenarioList.Role selectedRoleInstance = selectedRole.toRole();
						msg.dynamicTrackingTestRequest.roleName = selectedRoleInstance.roleName;
						msg.dynamicTrackingTestRequest.roleImplementerSolarnetId = selectedRoleInstance.currentImplementerID;
						// Only the part before the first "::" is used as the asset id, so "X::Y"
						// looks up "X".
						String unit_id = selectedRoleInstance.currentImplementerID.replaceFirst("::.*", "");
						PowerUnit unit = CommandCenter.getAsset(unit_id);
						msg.dynamicTrackingTestRequest.roleImplementerName = unit.getUnitName();
						GpsPosition pos = unit.position;
						msg.dynamicTrackingTestRequest.unitPosition = new DtoGeoPosition(pos.lat, pos.lon);
						
						AugmentedRunnable<MsgResponse> responseHandler = new AugmentedRunnable<MsgResponse>() {
							@Override
							public void run(MsgResponse m) {
								// Any failure handling the reply, including a reply of another
								// type, is logged here and not passed on.
								try {
									MsgPartnerFeedResponse pfr = (MsgPartnerFeedResponse)m;
									new DynamicTrackingTestDialog(window, pfr.dynamicTrackingTestResult);
								}
								catch(Exception e) {
									Log.error("test", "exception ", e);									
								}
							};
						};

						CommandCenter.sendControlMessage(msg, responseHandler);
					}
				});
				line4Panel.add(testMatchingButton);
				
			}	
			
	
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		}
		
		
		private void changeRole() {
			ArrayList<UnitRoleLine> roles = new ArrayList<>();
			for (UnitRoleLine l : unitSensorRoles) {
				roles.add(l);
			}
			// Only sensor roles are offered, sorted by UnitRoleLine's own ordering.
			Collections.sort(roles);
				
			ListDialog<UnitRoleLine> d = new ListDialog<UnitRoleLine>();
			UnitRoleLine newlySelectedRole = d.getSelection("Select a role.", "Select", roles.toArray(new UnitRoleLine[roles.size()]), null);
			// A null selection keeps the previously chosen role.
			if ( newlySelectedRole != null)
				selectedRole = newlySelectedRole;
			if ( selectedRole != null)
				SwingUtilities.invokeLater(()-> {roleLabel.setText(selectedRole.toRole().roleName);});
		}

		
		/**
		 * Only values that differ from the constructor defaults are applied. Checkboxes start
		 * selected, so only false directions need setting, and absent text values leave the fields
		 * as they are.
		 */
		public void takeValues(MsgScenarioList.DynamicTrackingAlert a) {
			
			// The id and name are kept so that toMessage writes back the same alert, not a new
			// one.
			instanceId = a.instanceId;
			alertName = a.name;

			// When a role id is given but no role line has it, the role is cleared. When no id is
			// given, the previous role stays. All roles are searched, not only sensor roles.
			if (a.roleId != null)
			{
				selectedRole = null;
				for (UnitRoleLine l : unitRoles) {
					if (a.roleId.equals(l.roleID)) {
						selectedRole = l;
						break;
					}
				}				
				if ( selectedRole != null) {
					SwingUtilities.invokeLater(()-> {roleLabel.setText(selectedRole.toRole().roleName);});
				}
			}
			if ( a.name != null) {
				SwingUtilities.invokeLater(()-> {alertNameTextField.setText(alertName);});
			}
			// A distance of 0 or less leaves the field blank and the stored distance unchanged.
			if (a.maximumDistanceFeet > 0) {
				maximumDistanceFeet = a.maximumDistanceFeet;
				SwingUtilities.invokeLater(()-> {maximumDistanceTextField.setText(""+maximumDistanceFeet);});
			}
			if (a.streetNameSubstring != null && !a.streetNameSubstring.trim().isEmpty()) {
				SwingUtilities.invokeLater(()-> {nameMatchingTextField.setText(a.streetNameSubstring);});
			}
			if (!a.matchNorth) {
				SwingUtilities.invokeLater(()-> {unitMatchNorthCheckBox.setSelected(false);});
			}
			if (!a.matchSouth) {
				SwingUtilities.invokeLater(()-> {unitMatchSouthCheckBox.setSelected(false);});
			}
			if (!a.matchEast) {
				SwingUtilities.invokeLater(()-> {unitMatchEastCheckBox.setSelected(false);});
			}
			if (!a.matchWest) {
				SwingUtilities.invokeLater(()-> {unitMatchWestCheckBox.setSelected(false);});
			}
		}

		public MsgScenarioList.DynamicTrackingAlert toMessage() {
			MsgScenarioList.DynamicTrackingAlert result = new MsgScenarioList.DynamicTrackingAlert();
			// A line not loaded from an existing alert gets a new random id on every call, since
			// the generated id is not stored in instanceId.
			result.instanceId = (instanceId != null) ? instanceId : UUID.randomUUID().toString();
			result.name = alertNameTextField.getText().trim();
			// Blank names and street fragments are sent as null, not as empty strings.
			if ( result.name.isEmpty())
				result.name = null;
			result.roleId = selectedRole != null ? selectedRole.toRole().id : null;
			result.maximumDistanceFeet =  maximumDistanceFeet != null ? maximumDistanceFeet : 0;
			result.streetNameSubstring = nameMatchingTextField.getText().trim();
			if ( result.streetNameSubstring.isEmpty())
				result.streetNameSubstring = null;
			result.matchNorth = unitMatchNorthCheckBox.isSelected();
			result.matchSouth = unitMatchSouthCheckBox.isSelected();
			result.matchEast = unitMatchEastCheckBox.isSelected();
			result.matchWest = unitMatchWestCheckBox.isSelected();
			return result;
		}
		
	}
	
	/* Give a scroll pane a large preferred size so that it takes the space it is given,
	 * and set its scroll bar policies and scroll speed.
	 */
	private void rationalizeScrollPane(JScrollPane scrollPane) {
		scrollPane.setPreferredSize(new Dimension(10000, 10000));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The wheel and the arrows scroll 64 pixels per step.
		scrollPane.getVerticalScrollBar().setUnitIncrement(64);
	}

	private UnitRoleLine createNewSensorUnitRole() {
		// Argument 0 is used for lines kept in the sensor lists.
		UnitRoleLine u = new UnitRoleLine(0);
		unitRoles.add(u);
		unitSensorRoles.add(u);
		unitSensorRolePanel.add(u, 0);
		
		unitSensorRolePanel.revalidate();
		return u;
	}
	
	private UnitRoleLine createNewTargetUnitRole() {
		// Argument 1 is used for lines kept in the target lists.
		UnitRoleLine u = new UnitRoleLine(1);
		unitRoles.add(u);
		unitTargetRoles.add(u);
		unitTargetRolePanel.add(u, 0);
		unitTargetRolePanel.revalidate();
		return u;
	}

}
