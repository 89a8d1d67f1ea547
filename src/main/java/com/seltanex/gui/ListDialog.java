/*
 * Shows a modal dialog listing caller-supplied items in a JList and returns what the user picked,
 * or null if the dialog was closed without OK. The constructor builds the components once through
 * createGUI. Each getSelection or getSelections call then refills the shared list model, applies
 * an optional default selection and renderer, and blocks in setVisible(true) until a button
 * disposes the dialog. The canceled flag is reset to true before each showing and cleared only by
 * OK, so it tells the caller which button ended the dialog. With filtering on, a text field above
 * the list rewrites the model on every edit through filterModel, which uses originalList to bring
 * back items hidden earlier.
 */
package com.seltanex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A generic, modal dialog for choosing from a list of items */
public class ListDialog<T> extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea info;
	private DefaultListModel<T> listModel;
	private JList<T> list;
	/**
	 * Holds the array from the latest getSelection or getSelections call so filterModel can
	 * restore items it removed from the model; it stays null until one of those calls is made.
	 */
	T[] originalList;
	JTextField filterField;
	/**
	 * Only createGUI reads this, so the filtering constructor must assign it before building the
	 * GUI, as it does.
	 */
	boolean doFilter = false;
	boolean canceled = true;
	
	private JButton okButton;

	/** Create and initialize the dialog */
	public ListDialog() {
		// A null owner with modal set to true makes setVisible(true) block the calling thread
		// until dispose runs.
		super((Frame)null, true);
		createGUI();
	}
	
	public ListDialog(boolean filter) {
		super((Frame)null, true);
		doFilter = filter;
		createGUI();
	}
	
	/** Show only the String items of the original list that contain the filter text */
	public void filterModel(DefaultListModel<String> model, String filter) {
	    // Each pass walks the full original array rather than the model, so an item hidden by an
	    // earlier filter comes back once the text matches again, and a re-added item goes to the
	    // end of the model. For example, with apple, banana, cherry and filter an, only banana
	    // stays; changing the filter to a then gives banana, apple. Items that are not Strings are
	    // left as they are.
	    for (T s : originalList) {
	        if ((s instanceof String) && !s.toString().contains(filter)) {
	            if (model.contains(s)) {
	                model.removeElement(s);
	            }
	        } else if (s instanceof String) {
	        	// The contains check means that of two equal Strings hidden earlier, only one is
	        	// added back.
	        	if(!model.contains(s))
	        		model.addElement(s.toString());
	        }
	    }
	}

	/** Create the GUI shown by the dialog */
	private void createGUI() {
		Box c = Box.createVerticalBox();
		setContentPane(c);
		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		add(info);
		
		if(doFilter){
	        filterField = new JTextField();
	        filterField.setText("Start typing to filter");
	        // The listener is attached after the placeholder text is set, so the placeholder does
	        // not trigger filtering. Clearing the placeholder on focus fires removeUpdate with
	        // empty text, which every String contains.
	        filterField.getDocument().addDocumentListener(new DocumentListener() {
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
	            // The cast is needed because filterModel takes a String model; generic erasure
	            // lets it pass at runtime whatever the element type.
	            @SuppressWarnings("unchecked")
	            private void filter() {
	              String filter = filterField.getText();
	              filterModel((DefaultListModel<String>) ListDialog.this.listModel, filter);
	            }
	        });
	        filterField.addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(FocusEvent e) {
					
				}
				
				@Override
				public void focusGained(FocusEvent e) {
					if (filterField.getText().equals("Start typing to filter")) {
		                filterField.setText("");
		            }
				}
			});
	
	        add(filterField);
		}
		
		listModel = new DefaultListModel<T>();
		list = new JList<T>(listModel);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(540, (int)(10000)));
		c.add(sp);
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
		button = okButton = new JButton("OK");
		bar.add(button);
		// OK starts disabled, and the selection listener below enables it only while some row is
		// selected, so OK cannot be pressed with nothing selected.
		button.setEnabled(false);
		button.addActionListener(a -> {
			canceled = false;
			dispose();
		});
		list.addListSelectionListener(e-> okButton.setEnabled(list.getSelectedIndex() !=-1));
		// This fixed size stays in effect because the getSelection methods never call pack.
		setSize(600, 800);
	}
	
	/** Set the list selection mode */
	public void setListSelectionMode(int mode) {
		list.setSelectionMode(mode);
	}
	

	/** Ask the user to select something */
	public T getSelection(String instructions, String okName, T[] choices, ListCellRenderer<T> renderer ) {
		return getSelection( instructions, okName, choices, null, renderer );
	}
	
	/** Ask the user to select something */
	public T getSelection(String instructions, String okName, T[] choices, T defaultSelection, ListCellRenderer<T> renderer ) {
		// The flag is reset first so that closing the window by its frame, which never reaches the
		// OK handler, is reported as a cancel and returns null.
		canceled = true;
		if (instructions != null) info.setText(instructions); else info.setVisible(false);
		if (okName == null) okButton.setText("OK"); else okButton.setText(okName);
		originalList = choices;
		// Clearing the model also clears the selection, which disables OK until a row is chosen or
		// the default below is selected.
		listModel.clear();
		for(T el : choices) {
			listModel.addElement(el);
		}
		if(defaultSelection != null) {
			// setSelectedValue finds the item by equals and scrolls to it; a default that is not
			// among the choices selects nothing.
			list.setSelectedValue(defaultSelection, true);
		}
		if(renderer != null) {
			list.setCellRenderer(renderer);
		}
		setLocationRelativeTo(null);
		// This call blocks until Cancel or OK disposes the dialog.
		setVisible(true);
		if (canceled) return null;
		// With several rows selected, this returns the one with the lowest index.
		return list.getSelectedValue();
	}

	/** Ask the user to select a subset of something */
	public List<T> getSelections(String instructions, String okName, T[] choices, ListCellRenderer<T> renderer ) {
		return getSelections( instructions, okName, choices, null, renderer );
	}
	
	/** Ask the user to select a subset of something */
	public List<T> getSelections(String instructions, String okName, T[] choices, T[] defaultSelections, ListCellRenderer<T> renderer ) {
		canceled = true;
		if (instructions != null) info.setText(instructions); else info.setVisible(false);
		if (okName == null) okButton.setText("OK"); else okButton.setText(okName);
		originalList = choices;
		listModel.clear();
		for(T el : choices) {
			listModel.addElement(el);
		}
		if(defaultSelections != null) {
			for(T sel : defaultSelections) {
				// indexOf matches by equals and takes the first equal row, and defaults that are
				// not found are skipped. In single-selection mode each addSelectionInterval
				// replaces the previous selection, so the last default found is the one kept.
				int i = listModel.indexOf(sel);
				if (i >= 0) {
					list.addSelectionInterval(i, i);
					list.ensureIndexIsVisible(i);
				}
			}
		}
		if(renderer != null) {
			list.setCellRenderer(renderer);
		}
		setVisible(true);
		if (canceled) return null;
		// Selected items come back in list order, not in the order of defaultSelections.
		return list.getSelectedValuesList();
	}
 
	public void setParentLocation(Component c) {
		setLocationRelativeTo(c);
		
	}

}
