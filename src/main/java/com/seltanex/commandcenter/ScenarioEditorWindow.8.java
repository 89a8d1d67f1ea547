package com.seltanex.commandcenter;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class ScenarioEditorWindow
{
	LibrarianProtocol solarnetLibrarianProtocol;
	
	public CommandCenter cs;

	
	boolean editing = false;

	ArrayList<MsgScenarioList.ScenarioAction> actions = new ArrayList<MsgScenarioList.ScenarioAction>();

	private abstract class ActionComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;
		MsgScenarioList.ScenarioAction a;
		public ActionComponent()
		{
			// This caps the height so BoxLayout does not stretch rows vertically; subclasses raise
			// it to 110 and 128 to fit their extra lines.
			setMaximumSize(new Dimension(10000,32));
		}
		public abstract MsgScenarioList.ScenarioAction getAction();
		public abstract boolean conflicts(ActionComponent other);
		/**
		 * A red border flags a conflicting action. Clearing the flag restores the same compound
		 * border the subclasses set in their constructors.
		 */
		public void setProblematic(boolean problematic)
		{
			if (problematic)
			{
				setBorder(BorderFactory.createLineBorder(Color.red));
			}
			else
			{
				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			}
		}
		
		public void changeAction(MsgScenarioList.ScenarioAction newAction)
		{
			a = newAction;
			
		}
	}
	
	
	/**
	 * Every message label starts with this prefix. Callers strip exactly header.length()
	 * characters to recover the title, so the label text must never be shorter than this.
	 */
	String header = TR.get("Message:")+" ";
	JComboBox<String> organizationLibraryList;
	
	
	public class ErrorTextPane extends JTextPane
	{
		/**
		 * This styles the pane passed as tp, not necessarily this one. The colour and alignment
		 * are applied before the text is replaced.
		 */
		public void setErrorText(JTextPane tp, String msg)
		{
			StyleContext sc = StyleContext.getDefaultStyleContext();
			AttributeSet attr = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, Color.RED);
			attr = sc.addAttribute(attr, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
			tp.setCharacterAttributes(attr, true);
			tp.setText(msg);
		}
		private static final long serialVersionUID = 1L;
	}
	
	private class MessageActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;
		private final JLabel messageLabel;
		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;
		
		public MessageActionComponent(MsgScenarioList.ScenarioAction sa, Rule rule, Box box)
		{
			a = sa;
			setMaximumSize(new Dimension(10000,110));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			// The same layout and constraints are shared by all three lines
			JPanel line = new JPanel();
			add(line);
			// For example, a buttonMedium of 40 gives 10-pixel insets on every side; the cast
			// drops any fraction.
			int iSize = (int)(SmartzoneGuiConstants.buttonMedium*0.25);
			GridBagLayout gbl = new GridBagLayout();
			line.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(iSize,iSize,iSize,iSize);
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.anchor = GridBagConstraints.LINE_END;
			
			gbl.setConstraints(line, gbc);
			SmartzoneGuiConstants.JButtonNegativeAction deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
			// The lambda parameter shadows the field a; deleteAction receives this component, the
			// rule and the box that holds it.
			deleteActionButton.addActionListener((a) -> { deleteAction(MessageActionComponent.this, rule, box); });
			deleteActionButton.setToolTipText("Delete this action");
			line.add(Box.createHorizontalGlue());
			line.add(deleteActionButton,gbc);

			line = new JPanel();
			line.setLayout(gbl);
			add(line);
			JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(a.type));
			line.add(Box.createHorizontalStrut(16));
			// GridBagLayout copies the constraints on add, so changing gbc here does not alter
			// components already placed.
			gbc.weightx = 0.1;
			gbc.anchor = GridBagConstraints.LINE_START;
			line.add(icon,gbc);
			// message actions
			MsgScenarioList.ScenarioAction[] actions = getActions(1);
			actionOptions = new JComboBox<>(actions);
			if ( a != null ) {
				// There is no break, so if several entries share the target the last one is
				// selected. With no match, the combo keeps its first entry.
				for(int i = 0; i < actions.length; i++) {
					if ( actions[i].target != null && a.target != null && actions[i].target.equals(a.target) ) {
						actionOptions.setSelectedIndex(i);
					}
				}
			}
			actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
			gbc.weightx = 0.9;
			gbc.anchor = GridBagConstraints.LAST_LINE_START;
			line.add(actionOptions,gbc);

			line = new JPanel();
			line.setLayout(gbl);
			line.add(Box.createHorizontalStrut(16));
			add(line);
			gbc.weightx = 0.1;
			gbc.anchor = GridBagConstraints.LINE_START;
			messageLabel = new JLabel(header);
			if ( a.message != null && !a.message.isEmpty() ) {
				messageLabel.setText(header + " " + a.message);
			}
			line.add(messageLabel,gbc);
			line.add(Box.createHorizontalGlue());
			SmartzoneGuiConstants.JButtonNormal b = new SmartzoneGuiConstants.JButtonNormal("Select Message to Activate",SmartzoneGuiConstants.buttonMedium);
			b.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					new MessageSelectionDialog(rule,box, sa.library,sa.message,messageLabel,MessageActionComponent.this);
				}
			});
			line.add(b);
			line.add(Box.createHorizontalGlue());
		}
		
		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{


			// This depends on the combo items' toString containing the unit name. When the
			// selection no longer mentions the current target, every unit is scanned and the last
			// one whose name appears in the text wins. If none matches, target and targetName stay
			// as they were.
			if ( ! actionOptions.getSelectedItem().toString().contains(a.targetName) ) {
				Collection<PowerUnit> units = CommandCenter.getAssets().values();

				for ( PowerUnit mb : units ) {
					if ( actionOptions.getSelectedItem().toString().contains(mb.getUnitName()) ) {
						a.target = mb.solarnetID;
						a.targetName = mb.getUnitName();
					}
				}
			}



			if  ( a.message != null ) {
				a.message = a.message.trim();
			}
			// This assumes the label text still begins with header. The trim also drops the extra
			// space added when the label was first built, so " " plus a message gives back the
			// bare message.
			String messageToActivate = messageLabel.getText().substring(header.length(),messageLabel.getText().length()).trim();
			// A null message never equals the label text, so it is always replaced, possibly by an
			// empty string when no message was chosen.
			if ( messageToActivate.equals(a.message) == false ) {
				a.message = messageToActivate;
			}
			
			return a;
		}

		@Override
		public boolean conflicts(ActionComponent other)
		{
			// Only components of the same kind are compared; two message actions conflict when
			// they share a target.
			if (!(other instanceof MessageActionComponent)) return false;
			MessageActionComponent o = (MessageActionComponent)other;
			return a.target.equals(o.a.target);
		}
	}

	public class MessageSelectionDialog extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private ErrorTextPane errorText;
		JPanel p = new JPanel();
		Rule rule;
		Box box;
		String selectionLibrary;
		
		public MessageSelectionDialog(final Rule rule, Box box,String selectionLibrary, String selectionMessage, final JLabel messageLabel,final MessageActionComponent cmp) {
			super((Frame)null,true);
			setTitle("Choose a Message to Activate for this Rule");
			setMinimumSize(new Dimension(600,300));
			this.rule=rule;
			this.box=box;
			setModalityType(ModalityType.DOCUMENT_MODAL);
			this.selectionLibrary=selectionLibrary;
			// The title starts as the label text minus the prefix and is left untrimmed here. The
			// OK button trims it before writing it back.
			selectionTitle=messageLabel.getText().substring(header.length(),messageLabel.getText().length());
			createGUI(rule,box,messageLabel, cmp);
			pack();
			setLocationRelativeTo(CommandCenter.frame);
			// The dialog is modal, so this call blocks until dispose(), and the code creating the
			// dialog only continues after the user closes it.
			setVisible(true);
		}

		private void createGUI(final Rule rule, Box box, final JLabel messageLabel, final MessageActionComponent cmp) {
			Container c = new JPanel();
			setContentPane(c);
			c.setLayout(new BorderLayout());
			
			p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
			c.add(p,BorderLayout.PAGE_START);

			{
				errorText = new ErrorTextPane();
				errorText.setEditable(false);
				errorText.setVisible(true);
				errorText.setMaximumSize(new Dimension(800, 128));
				p.add(errorText);
			}
			{
				String[] loading = {"Loading Library Messages..."};
				// This replaces the shared outer model with a single placeholder entry, shown
				// until the title list requested below is available.
				model = new DefaultComboBoxModel<String>(loading);
			}

			// Preview
			{
				final JPanel previewPane = new JPanel();

				previewPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
				p.add(previewPane);

				previewPane.setLayout(new BoxLayout(previewPane,BoxLayout.LINE_AXIS));

				previewPane.add(Box.createHorizontalGlue());

				previewPanel = new BufferJPanel(48, 27);
				previewPanel.setLedColor(0x66, 0xBB, 0xFF);
				previewPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)
						));

				// Each dialog creates and starts its own renderer drawing into the 48 by 27
				// preview panel.
				previewRenderer = new SequenceRenderer("ScenarioEditorMessageSelectorRenderer", previewPanel,CommandCenter.displayFontManager,20, cs.powerManagementPage.env,new SpecialEffects(),false);
				previewRenderer.start();

				previewPane.add(previewPanel);
				previewPane.add(Box.createHorizontalGlue());
			}

			// Library
			{
				JPanel library_line = new JPanel();
				library_line.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
				library_line.setLayout(new BoxLayout(library_line,BoxLayout.X_AXIS));

				JLabel l = new JLabel();
				l.setText("Organization Library Messages: ");
				{				
					l.setMaximumSize(new Dimension(600, 128));
					l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
				}
				organizationLibraryList=new JComboBox<String>();
				organizationLibraryList.setModel(model);
				// The prototype fixes the combo's width, so it does not resize when the
				// placeholder entry is replaced by real titles.
				organizationLibraryList.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				organizationLibraryList.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e) {
						Object sel = organizationLibraryList.getSelectedItem();
						if ( sel != null )
						{
							try {
								selectionTitle = sel.toString().trim();
								// The preview callback is keyed by the same trimmed title that is
								// requested just after, so both must use identical strings.
								insertionQueue.add(sel.toString().trim(), new AugmentedRunnable<Sequence>() {
										public void run(Sequence o) {
											previewRenderer.setSequence(o);
										}
									});
								solarnetLibrarianProtocol.requestLibraryItem("",sel.toString().trim());
							} catch (IOException ex) {
								Log.error("ScenarioEditorWindow", ex);
							}
						}
					}
				});
				library_line.add(l);
				library_line.add(organizationLibraryList);
				
				p.add(library_line);

				try {
					solarnetLibrarianProtocol.requestLibraryItemList("");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Buttons
			{
				JPanel bar1 = new JPanel();
				{
					bar1.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
					bar1.setLayout(new BoxLayout(bar1,BoxLayout.LINE_AXIS));
					
					SmartzoneGuiConstants.JButtonNormal b = new SmartzoneGuiConstants.JButtonNormal("Add a New Message",SmartzoneGuiConstants.buttonMedium);					
					b.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e) {
							model.getSelectedItem();
							new MessageCompositionFrame(cs.powerManagementPage, 48, 27, cs.powerManagementPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester() {
								@Override
								public boolean handleRequestedSequence(Sequence s)
								{
									// A null sequence sends nothing and still reports the request
									// as handled.
									if ( s == null ) return true;
									try {
										solarnetLibrarianProtocol.sendLibraryItem("",s);
										// The new title becomes the pending selection, and the
										// list is fetched again so the new message can appear in
										// the combo.
										selectionTitle = s.getTitle();
										solarnetLibrarianProtocol.requestLibraryItemList("");
									} catch (IOException e) {
										Log.error("ScenarioEditorWindow", e);
									}
									return true;
								} }, null, cs.powerManagementPage.env);
						}
					});					
					bar1.add(b);
					
					b = new SmartzoneGuiConstants.JButtonNormal("Edit Selected Message",SmartzoneGuiConstants.buttonMedium);					
					b.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								editing = true;
								solarnetLibrarianProtocol.requestLibraryItem("",model.getSelectedItem().toString());
							}
							catch(Exception ex) {
								Log.error("ScenarioEditorWindow", ex);
							}
							
						}
					});
					bar1.add(b);
					bar1.add(Box.createHorizontalGlue());
				}
				p.add(bar1);
			}
			
			{
				Box bar = Box.createHorizontalBox();
				bar.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
				c.add(bar, BorderLayout.PAGE_END);
				{
					SmartzoneGuiConstants.JButtonNegativeAction button = new SmartzoneGuiConstants.JButtonNegativeAction("Cancel", SmartzoneGuiConstants.buttonLarge);
					bar.add(button);
					
					button.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0) {
							dispose();
						}
						
					});
				}
				bar.add(Box.createHorizontalGlue());
				{
					SmartzoneGuiConstants.JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal("Set Message to Activate", SmartzoneGuiConstants.buttonLarge);
					bar.add(okButton);
					okButton.addActionListener((a) ->
					{
						// This must produce the same prefix as header, or the
						// substring(header.length()) calls in getAction and the dialog constructor
						// would cut into the message title.
						messageLabel.setText(TR.get("Message:")+" "+selectionTitle.trim());
						dispose();
					});
				}
			}
			
			
		}
		
	}
	
	DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();

	String selectionTitle;
	
	
	BufferJPanel previewPanel;
	SequenceRenderer previewRenderer;

	
	public MappedActionQueue<Sequence> insertionQueue = new MappedActionQueue<>();
	private JLabel permanentSensorLabel;
	
	
	private class ArrowboardActionComponent extends ActionComponent
	{
		private static final long serialVersionUID = 1L;
		ArrowBoardPanel panel;
		
		JLabel targetLabel;
		JComboBox<MsgScenarioList.ScenarioAction> actionOptions;
		
		public ArrowboardActionComponent(MsgScenarioList.ScenarioAction sa, Rule rule, Box box) {
			a = sa;
			setMaximumSize(new Dimension(10000,128));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), BorderFactory.createLoweredBevelBorder()));
			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
			
			{
				Box line = Box.createHorizontalBox();
				add(line);
				SmartzoneGuiConstants.JButtonNegativeAction deleteActionButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("X"), SmartzoneGuiConstants.buttonSmall);
				deleteActionButton.addActionListener((a) -> { deleteAction(ArrowboardActionComponent.this, rule, box); });
				deleteActionButton.setToolTipText("Delete this action");
				line.add(Box.createHorizontalGlue());
				line.add(deleteActionButton);
			}
			{
				Box line = Box.createHorizontalBox();
				add(line);
				line.add(Box.createHorizontalStrut(16));
				line.add(new JLabel(SmartZoneIcons.getActionIcon(a.type)));
				line.add(Box.createHorizontalStrut(8));
				
				// arrowboard actions
				MsgScenarioList.ScenarioAction[] my_actions = getActions(2);
				actionOptions = new JComboBox<>(my_actions);
				// setSelectedItem only changes the selection when an equal item is in the list;
				// otherwise the default selection remains.
				actionOptions.setSelectedItem(a);
				line.add(actionOptions);
				actionOptions.addItemListener(new ItemChangeListener(sa,this,rule,box));
				line.add(Box.createHorizontalGlue());
			}
			{
				Box line = Box.createHorizontalBox();
				add(line);
				line.add(Box.createHorizontalStrut(16));
				line.add(new JLabel(TR.get("Pattern:")+" "));
				panel = new ArrowBoardPanel(true,0);
				// The panel starts at pattern 7 whatever a.pattern holds; a.pattern is written
				// only when a pattern is picked in changePattern.
				panel.setPattern(7);
				panel.setDraw(true);
				line.add(panel);
				JButton button = new JButton("Change");
				line.add(button);
				button.addActionListener((ev) -> { changePattern(); });
				line.add(Box.createHorizontalGlue());
			}
		}

		private void changePattern()
		{
			JDialog dialog = new JDialog();
			Container pane = dialog.getContentPane();
			pane.setLayout(new BoxLayout(pane,BoxLayout.LINE_AXIS));
			
			ArrowBoardPatternSelector selector = new ArrowBoardPatternSelector(true);
			selector.setConsumer((i) ->
			{
				System.out.println("Setting pattern to "+i);
				// This stores the chosen pattern in the action and shows it in the panel in one
				// step.
				panel.setPattern(a.pattern=i);
				dialog.dispose();
			});
			pane.add(selector);
			dialog.setSize(new Dimension(1280,720));
			dialog.setVisible(true);
		}
		
		@Override
		public MsgScenarioList.ScenarioAction getAction()
		{
			return a;
		}

		@Override
		public boolean conflicts(ActionComponent other)
		{
			// As with message actions, arrowboard actions conflict only with each other and only
			// when they share a target.
			if (!(other instanceof ArrowboardActionComponent)) return false;
			ArrowboardActionComponent o = (ArrowboardActionComponent)other;
			return a.target.equals(o.a.target);
		}
	}
}
