/*
 * Edits a sorted map from integer percentage keys to colors as a three-column Swing table, with
 * one trailing blank row for adding entries. The table model reads and writes colorMap directly
 * and finds a row by walking the TreeMap's entries in ascending key order, so row order follows
 * key order. One DeleteRowButton serves as both renderer and editor of the delete column and
 * removes rows through the model. ColorEditor opens a modal color chooser and hands the picked
 * color back to the model's setValueAt. Key and color changes are reported to the optional
 * StateChangeListener.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.smartzone.streetmaphighlight.StateChangeListener;
import com.seltanex.util.EasyIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class HighlightColorMap extends JComponent
{
	private static final long serialVersionUID = 1L;
	private static final String[] columnHeadings = {"% of reference speed", "Color", ""};
	/**
	 * These classes pick the renderers and editors registered in the constructor; column 2's class
	 * is the delete button type so that it gets its own renderer and editor.
	 */
	private static final Class<?>[] columnClasses =
		new Class<?>[] {Integer.class, Color.class, HighlightColorMap.DeleteRowButton.class};

	/**
	 * Shared by the model and both editors; being a TreeMap, its iteration order is ascending key
	 * order, and that order defines the row indexes.
	 */
	Map<Integer, Color> colorMap = new TreeMap<Integer, Color>();
	private JTable table;
	private ColorTableModel tableModel = new ColorTableModel();
	/**
	 * A single instance is registered as both the renderer and the editor of column 2.
	 */
	private DeleteRowButton deleteRowButton = new DeleteRowButton();
	/**
	 * May be null, in which case changes are not reported.
	 */
	private StateChangeListener changeListener;
	
	public HighlightColorMap(Map<Integer, Color> initialColorMap)
	{
		this(initialColorMap, null);
	}
	
	public HighlightColorMap(Map<Integer, Color> initialColorMap, StateChangeListener changeListener)
	{
		this.changeListener = changeListener;
		// A null initial map gives a table with only the blank row.
		if (initialColorMap != null)
			colorMap.putAll(initialColorMap);
		table = new JTable(tableModel);
		table.setDefaultRenderer(Color.class, colorRenderer);
		table.setDefaultEditor(Color.class, new ColorEditor());
		table.setDefaultRenderer(DeleteRowButton.class, deleteRowButton);
		table.setDefaultEditor(DeleteRowButton.class, deleteRowButton);
        setLayout(new BorderLayout());
        table.getColumnModel().getColumn(2).setPreferredWidth(35);
		// The header is added by hand because the table is not placed in a JScrollPane, which is
		// where JTable normally shows its header.
		add(table.getTableHeader(), BorderLayout.PAGE_START);
		add(table, BorderLayout.CENTER);
	}

	/**
	 * Returns the live map itself, so changes made through it are not seen by the table as change
	 * events.
	 */
	public Map<Integer, Color> getColorMap()
	{
		return colorMap;
	}
	
	/**
	 * Copies the entries into the existing map object, so a map obtained earlier from getColorMap
	 * sees the new contents; a null argument makes putAll throw.
	 */
	public void setColorMap(Map<Integer, Color> colorMap)
	{
		this.colorMap.clear();
		this.colorMap.putAll(colorMap);
	}
	
	private class ColorTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public String getColumnName(int col)
		{
			return columnHeadings[col].toString();
		}

		@Override
		public int getRowCount()
		{
			// The extra row is the blank entry row where new keys are typed.
			return colorMap.size() + 1;
		}

		@Override
		public int getColumnCount()
		{
			return columnHeadings.length;
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			// Walks row+1 entries, e.g. with {20=red, 50=yellow, 90=green} row 1 stops on
			// 50=yellow; row 3 equals the size, so e stays null and every column reads null.
			Iterator<Entry<Integer, Color>> iter = colorMap.entrySet().iterator();
			Entry<Integer, Color> e = null;
			if (row < colorMap.size())
			{
				for (int i = 0; i <= row; i++)
				{
					e = iter.next();
				}
			}
			
			Object result;
			if (e == null)
			{
				result = null;
			} else
			if (col == 0)
			{
				result = e.getKey();
			} else
			if (col == 1)
			{
				result = e.getValue();
			} else
			if (col == 2)
			{
				// Any non-null value makes the delete renderer draw its icon; the blank row gets
				// null and shows an empty panel.
				result = deleteRowButton;
			} else
			{
				result = null;
			}
			return result;
		}
		
		@Override
		public boolean isCellEditable(int row, int col)
		{
			// The blank row is editable too; ColorEditor refuses its color cell until a key
			// exists.
			return true;
		}
		
		@Override
		public void setValueAt(Object value, int row, int col)
		{
			Iterator<Entry<Integer, Color>> iter = colorMap.entrySet().iterator();
			Entry<Integer, Color> e = null;
			if (row < colorMap.size())
			{
				for (int i = 0; i <= row; i++)
				{
					e = iter.next();
				}
			}
			if (col == 0)
			{
				Integer newKey = (Integer) value;
				// A cleared key cell leaves the map unchanged and skips the listener.
				if (newKey == null)
					return;
				Object currentValue = null;
				if (e != null)
				{
					currentValue = e.getValue();
					// Re-keys the entry and keeps its color, e.g. editing 90=green to 30 gives
					// {20=red, 30=green, 50=yellow}. On the blank row the new key gets a null
					// color. A key equal to another row's key overwrites that row's color, so the
					// two rows merge into one.
					colorMap.remove(e.getKey());
				}
				colorMap.put(newKey, (Color) currentValue);
				// The whole table is refreshed because the re-keyed entry can move to another row.
				fireTableDataChanged();
			} else
			if (col == 1)
			{
				Color newValue = (Color) value;
				Integer key = null;
				if (e != null)
				{
					key = e.getKey();
				}
				// Keeps the key and replaces only the color, so a single-cell update is enough.
				colorMap.put(key, newValue);
				fireTableCellUpdated(row, col);
			}
			// Also reached for column 2, where nothing is stored but the listener is still told.
			if (changeListener != null)
				changeListener.stateChange(this);
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return columnClasses[columnIndex];
		}
		
		/**
		 * Uses the same entry walk as getValueAt; the blank row and rows past it are ignored.
		 */
		public void removeRow(int row)
		{
			Iterator<Entry<Integer, Color>> iter = colorMap.entrySet().iterator();
			Entry<Integer, Color> e = null;
			if (row < colorMap.size())
			{
				for (int i = 0; i <= row; i++)
				{
					e = iter.next();
				}
			}
			if (e == null || e.getKey() == null)
				return;
			colorMap.remove(e.getKey());
			fireTableDataChanged();
		}
	}
	
	/**
	 * The renderer shows the icon button, while the editor returns a separate plain button whose
	 * click deletes the row being edited.
	 */
	public class DeleteRowButton extends AbstractCellEditor
		implements TableCellRenderer,
		TableCellEditor, ActionListener
	{
		private static final long serialVersionUID = 1L;
		JButton renderButton = new JButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
		JButton editButton = new JButton();
		public DeleteRowButton()
		{
			editButton.setFocusPainted(false);
			editButton.addActionListener(this);
		}
		@Override
		public Object getCellEditorValue()
		{
			// Returning null means the setValueAt call for column 2 stores nothing.
			return null;
		}
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column)
		{
			return editButton;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (value != null)
			{
				return renderButton;
			} else
			{
				return new JPanel();
			}
		}
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The editing row must be read before fireEditingStopped, because that call ends
			// editing and getEditingRow no longer reports the row. It is then converted to a model
			// index.
			int row = table.convertRowIndexToModel(table.getEditingRow());
			fireEditingStopped();
			// The row is removed only after editing has stopped, so the table is not left editing
			// a row that no longer exists.
			tableModel.removeRow(row);
		}
	}
	
	public TableCellRenderer colorRenderer = new TableCellRenderer()
	{		
		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object color, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (color == null)
			{
				// A missing color shows "none" on a row that already has a key and stays empty on
				// the blank row.
				return new JLabel((tableModel.getValueAt(row, 0) != null) ? "none" : "");
			}
	        JPanel panel = new JPanel(new BorderLayout());
	        JPanel panel2 = new JPanel();
	        panel.add(panel2, BorderLayout.CENTER);
	        // The 3-pixel vertical and 10-pixel horizontal border insets the color swatch inside
	        // the cell.
	        panel.setBorder(new EmptyBorder(3, 10, 3, 10));
	        panel2.setOpaque(true);
	        panel2.setBackground((Color) tableModel.getValueAt(row, column));
	        return panel;
		}
	};
	
    public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
    {
        private static final long serialVersionUID = 1L;
		Color currentColor;
        JButton button;
        JColorChooser colorChooser;
        JDialog dialog;
        protected static final String EDIT = "edit";
		
        public ColorEditor()
        {
    		// The editor is built inside HighlightColorMap's constructor, so this logs when that
    		// constructor runs off the Swing event thread.
    		if (!SwingUtilities.isEventDispatchThread())
    		{
    			Log.error("HighlightColorMap.ColorEditor",
    				new Exception("ERROR, we are not running in the EDT. This causes instability. "));
    		}
        	
            button = new JButton();
            button.setActionCommand(EDIT);
            button.addActionListener(this);
            button.setBorderPainted(false);

            //Set up the dialog that the button brings up.
            colorChooser = new JColorChooser();
            // The editor itself is the OK handler, and OK events carry a command other than EDIT.
            // With no cancel handler, Cancel leaves currentColor as it was.
            dialog = JColorChooser.createDialog(
                                            button,
                                            "Pick a Color",
                                            true,  //modal
                                            colorChooser,
                                            this,  //OK button handler
                                            null); //no CANCEL button handler
            }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (EDIT.equals(e.getActionCommand()))
            {
                //The user has clicked the cell, so
                //bring up the dialog.
            	button.setBackground(currentColor);
            	// The chooser starts from the cell's current color.
            	colorChooser.setColor(currentColor);
                // The dialog is modal, so this blocks until OK or Cancel.
                dialog.setVisible(true);

                // Stopping the edit makes the table read getCellEditorValue and store it through
                // setValueAt column 1; after Cancel, the unchanged color is written back.
                fireEditingStopped(); //Make the renderer reappear.
            } else
            { //User pressed dialog's "OK" button.
                // After OK the listener is notified here, and again when the model stores the
                // color.
                currentColor = colorChooser.getColor();
				if (changeListener != null)
					changeListener.stateChange(this);
            }
        }
        
        @Override
        public Object getCellEditorValue()
        {
            return currentColor;
        }
        
        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
        {
    		// On the blank row there is no key yet, so the user is told to enter one and no editor
    		// component is returned.
    		if (row >= colorMap.size())
    		{
    			JOptionPane.showMessageDialog(CommandCenter.frame, "Must enter a value before selecting the color");
    			return null;
    		}
    		currentColor = (Color) value;
            
            return button;
        }
    }
}
