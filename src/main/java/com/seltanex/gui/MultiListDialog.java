/*
 * Presents several named groups of items as tabs of a modal dialog, each tab with its own list and
 * optional filter field, and returns the chosen items, or null when the dialog is closed without
 * OK. All content comes from the constructor: createGUI builds one model and one JList per Choice,
 * in input order, and keeps them in listModels and lists. getSelection forces single selection and
 * returns the item last selected in any tab, which every list's listener records in
 * currentSelection. getSelections gathers the selected items of all tabs. The canceled flag is
 * reset before each showing and cleared only by OK, which separates the two outcomes.
 */
package com.seltanex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A generic, modal dialog for choosing from a list of items */
public class MultiListDialog<T> extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea info;
	private final ArrayList<DefaultListModel<T>> listModels = new ArrayList<>();
	private final ArrayList<JList<T>> list = new ArrayList<>();
	JTextField filterField;
	boolean doFilter = false;
	boolean canceled = true;
	
	private JButton okButton;
	private JTabbedPane tabs;
	/**
	 * Whichever tab's list changed selection most recently writes this, so the value can come from
	 * a tab other than the one showing.
	 */
	private T currentSelection;
	/**
	 * Holds each tab's JList in tab order; setListSelectionMode and getSelections iterate over it.
	 */
	ArrayList<JList<T>> lists = new ArrayList<>();
	/**
	 * Starts as single selection and is overwritten by every setListSelectionMode call, including
	 * the one inside getSelection.
	 */
	private int selectionMode = ListSelectionModel.SINGLE_SELECTION;
	
	/** Create and initialize the dialog */
	public MultiListDialog(String instructions, String okName, List<Choice<T>> choices, ListCellRenderer<T> renderer, Frame parent) {
		super(parent, true);
		createGUI(instructions, okName, choices, renderer);
	}
	
	/** Create and initialize the dialog */
	public MultiListDialog(String instructions, String okName, List<Choice<T>> choices, ListCellRenderer<T> renderer, boolean filter, Frame parent) {
		super(parent, true);
		doFilter = filter;
		createGUI(instructions, okName, choices, renderer);
	}
	
	/** Show only the String items of the original list that contain the filter text */
	public void filterModel(DefaultListModel<T> model, List<T> originalList, String filter) {
	    // Walks the tab's original list, so items hidden by an earlier filter come back, appended
	    // at the end of the model, when the text matches again. Non-String items are never removed
	    // or added. For example, with red, rose, blue and filter ro, only rose stays; filter r
	    // then gives rose, red.
	    for (T s : originalList) {
	        if ((s instanceof String) && !s.toString().contains(filter)) {
	            if (model.contains(s)) {
	                model.removeElement(s);
	            }
	        } else if (s instanceof String) {
	        	if(!model.contains(s))
	        		model.addElement(s);
	        }
	    }
	}

	/**
	 * Pairs a tab title with the items listed in that tab; the list is read in order when the
	 * dialog is built and again on each filter change.
	 */
	public static final class Choice<T> {
		public String label;
		public List<T> choices;
		
		public Choice(String name, List<T> c) {
			label = name;
			choices = c;
		}
	}
	
	/** Create the GUI shown by the dialog */
	private void createGUI(String instructions, String okName, List<Choice<T>> choices, ListCellRenderer<T> renderer) {
		Box c = Box.createVerticalBox();
		setContentPane(c);
		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		info.setText(instructions);
		c.add(info);
		
		tabs = new JTabbedPane();
		c.add(tabs);
		
		
		// Builds one tab per Choice in list order; an empty list of choices builds a dialog with
		// no tabs, in which OK can never be enabled.
		for(Choice<T> choice : choices) {
			Box pane = Box.createVerticalBox();
			tabs.add(pane, choice.label);
			
			DefaultListModel<T> listModel = new DefaultListModel<T>();
			for(T t : choice.choices) listModel.addElement(t);
			listModels.add(listModel);
			
			if(doFilter){
		        // each tab has its own filter field
		        final JTextField tabFilterField = new JTextField();
		        filterField = tabFilterField;
		        tabFilterField.setText("Start typing to filter");
		        tabFilterField.getDocument().addDocumentListener(new DocumentListener() {
		            @Override
		            public void insertUpdate(DocumentEvent e) {
		                filter();
		            }
		            @Override
		            public void removeUpdate(DocumentEvent e) {
		                filter();
		            }
		            @Override
		            public void changedUpdate(DocumentEvent e) {}
		            private void filter() {
		              String filter = tabFilterField.getText();
		              // The listener captures this tab's own model and items, so typing filters
		              // only the tab whose field changed.
		              filterModel(listModel, choice.choices, filter);
		            }
		        });
		        tabFilterField.addFocusListener(new FocusListener() {
					
					@Override
					public void focusLost(FocusEvent e) {
						
					}
					
					@Override
					public void focusGained(FocusEvent e) {
						if (tabFilterField.getText().equals("Start typing to filter")) {
			                tabFilterField.setText("");
			            }
					}
				});
		
		        pane.add(tabFilterField);
			}
		
			
			JList<T> list = new JList<T>(listModel);
			// okButton is assigned only after this loop; that works because selection events
			// arrive only once the dialog is shown. The listener sets OK from this list's state
			// alone.
			list.addListSelectionListener( ev->{
				currentSelection = list.getSelectedValue();
				okButton.setEnabled(list.getSelectedIndex() !=-1);
			});
			if(renderer != null) {
				list.setCellRenderer(renderer);
			}
			lists.add(list);
			JScrollPane sp = new JScrollPane(list);
			sp.setPreferredSize(new Dimension(640, (int)(800)));
			
			pane.add(sp);
		}
		
		Box bar = Box.createHorizontalBox();
		c.add(bar);
		AbstractButton button;
		button = new JButton("Cancel");
		bar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				canceled = true;
				dispose();				
			}
		});
		bar.add(Box.createHorizontalGlue());
		button = okButton = new JButton(okName);
		bar.add(button);
		button.setEnabled(false);
		button.addActionListener(a -> {
			canceled = false;
			dispose();
		});
	}
	
	/** Set the list selection mode */
	public void setListSelectionMode(int mode) {
		selectionMode = mode;
		// The mode is applied to every tab's list, so one mode holds across the whole dialog.
		for(JList<T> list : lists)
			list.setSelectionMode(mode);
	}
	

	/** Ask the user to select something */
	public T getSelection() {
		canceled = true;
		// This also stores SINGLE_SELECTION as the mode that a later getSelections call will
		// reuse.
		setListSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pack();
		setVisible(true);
		if (canceled) return null;
		// Returns the value the listener captured rather than querying the lists, so it reflects
		// the last selection change across all tabs.
		return currentSelection;
	}

	/** Ask the user to select a subset of something */
	public List<T> getSelections(String instructions, String okName, T[][] choices, ListCellRenderer<T> renderer ) {
		canceled = true;
		// The stored selection mode is applied to every tab, and the result holds the selected
		// items of each tab, in tab order.
		setListSelectionMode(selectionMode);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		if (canceled) return null;
		ArrayList<T> ret = new ArrayList<T>();
		// A tab with no selection adds nothing.
		for(JList<T> list : lists)
			ret.addAll(list.getSelectedValuesList());
		return ret;
	}
 
	public void setParentLocation(Component c) {
		setLocationRelativeTo(c);
		
	}

}
