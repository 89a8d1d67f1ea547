/*
 * Offers the same modal pick-from-a-list dialog as ListDialog, but filtering works on items of any
 * type by matching each item's toString text, and each request sizes the window with pack rather
 * than using a fixed size. createGUI builds the components once. getSelection and getSelections
 * refill the shared model from the caller's array and keep that array in originalList for
 * filterModel. They then block in setVisible(true) until OK or Cancel disposes the dialog. The
 * canceled flag, set true before showing and false only by OK, decides between returning the
 * selection and returning null.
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
public class ListDialogWithTypeModel<T> extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea info;
	private DefaultListModel<T> listModel;
	private JList<T> list;
	T[] originalList;
	JTextField filterField;
	boolean doFilter = false;
	boolean canceled = true;
	
	private JButton okButton;

	/** Create and initialize the dialog */
	public ListDialogWithTypeModel() {
		super((Frame)null, true);
		createGUI();
	}
	
	public ListDialogWithTypeModel(boolean filter) {
		super((Frame)null, true);
		doFilter = filter;
		createGUI();
	}
	
	/** Show only the items of the original list whose text contains the filter text */
	public void filterModel(DefaultListModel<T> model, String filter) {
	    // Walks the caller's array rather than the model, so hidden items return when the filter
	    // matches again; a returning item is appended at the end, not put back in its old place.
	    // For example, with apple, banana, cherry and filter an, only banana stays; filter a then
	    // gives banana, apple.
	    for (T s : originalList) {
	    	// toString is called on every item, so the array is expected to hold no null items.
	    	String strListItem = s.toString();

	        if (!strListItem.contains(filter)) {
	            if (model.contains(s)) {
	                model.removeElement(s);
	            }
	        } else {
	        	// Because of the contains check, an item equal to another one is added back only
	        	// once.
	        	if(!model.contains(s))
	        		model.addElement(s);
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
	            private void filter() {
	              String filter = filterField.getText();
	              // No cast is needed here, since filterModel takes a model of the same element
	              // type.
	              filterModel(ListDialogWithTypeModel.this.listModel, filter);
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
		// This preferred size feeds the pack calls in getSelection and getSelections, which size
		// the dialog around it.
		sp.setPreferredSize(new Dimension(480, (int)(640)));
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
		button.setEnabled(false);
		button.addActionListener(a -> {
			canceled = false;
			dispose();
		});
		// OK is enabled only while some row is selected; clearing the model in the next request
		// disables it again.
		list.addListSelectionListener(e-> okButton.setEnabled(list.getSelectedIndex() !=-1));
	}
	
	/** Set the list selection mode */
	public void setListSelectionMode(int mode) {
		list.setSelectionMode(mode);
	}
	

	/** Ask the user to select something */
	public T getSelection(String instructions, String okName, T[] choices, ListCellRenderer<T> renderer ) {
		// The flag is reset first so that closing the window by its frame, which bypasses the OK
		// handler, yields null.
		canceled = true;
		if (instructions != null) info.setText(instructions); else info.setVisible(false);
		if (okName == null) okButton.setText("OK"); else okButton.setText(okName);
		originalList = choices;
		listModel.clear();
		for(T el : choices) {
			listModel.addElement(el);
		}
		if(renderer != null) {
			list.setCellRenderer(renderer);
		}
		// pack runs after the model is refilled and the instructions are set, so the window is
		// sized for the new content.
		pack();
		setLocationRelativeTo(null);
		// Because the dialog is modal, this returns only after a button disposes it.
		setVisible(true);
		if (canceled) return null;
		return list.getSelectedValue();
	}

	/** Ask the user to select a subset of something */
	public List<T> getSelections(String instructions, String okName, T[] choices, ListCellRenderer<T> renderer ) {
		canceled = true;
		if (instructions != null) info.setText(instructions); else info.setVisible(false);
		if (okName == null) okButton.setText("OK"); else okButton.setText(okName);
		originalList = choices;
		listModel.clear();
		for(T el : choices) {
			listModel.addElement(el);
		}
		if(renderer != null) {
			list.setCellRenderer(renderer);
		}
		pack();
		setVisible(true);
		if (canceled) return null;
		// Selected items come back in list order; in JList's default multiple-interval mode any
		// set of rows may be chosen.
		return list.getSelectedValuesList();
	}
 
	public void setParentLocation(Component c) {
		setLocationRelativeTo(c);
		
	}

}
