/*
 * Shows a modal dialog that lists software versions of units in a read-only five-column table,
 * with the dialog itself serving as the table's model. The constructor drops null entries and
 * keeps a copy sorted by organization and then unit ID. Every row index used by the table, the
 * buttons and the export maps into that list. From a selected or double-clicked row the user can
 * jump to the unit in the main window, which switches organization and tab and then filters by
 * unit name. Save writes the same rows, under a header line, to a CSV file chosen in an export
 * dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.SoftwareVersionReportData;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A report of the software versions of units, shown as a read-only table.
 *
 * Note: setValueAt and the table model listener methods do nothing.
 */
public final class SoftwareVersionReportDialog extends JDialog implements TableModel {
    public static final String REPORT_TITLE = TR.get("Software Version Report");
    private static final Color BACKGROUND_COLOR = new Color(32,32,32);
    private final JTable table;
    /**
     * Sorted copy of the input with nulls removed; it never changes after construction.
     */
    private final transient List<SoftwareVersionReportData> report;

    SoftwareVersionReportDialog(JFrame owner, List<SoftwareVersionReportData> report) {
        // Modal, so while it is visible the owner frame takes no input.
        super(owner, true);

        // Rows sort by organization name, with ties broken by unit ID; collecting into a new list
        // leaves the caller's list as it was.
        this.report = report.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator
                        .comparing(SoftwareVersionReportData::getOrganizationName)
                        .thenComparing(SoftwareVersionReportData::getUnitID))
                .collect(Collectors.toList());

        // The table reads every cell straight from this object's TableModel methods.
        this.table = new JTable(this);

        createGui();
        loadInternalListeners();
    }

    ///////////////////////////////////////////////////////////
    // Overrides                                             //
    ///////////////////////////////////////////////////////////
    @Override
    public int getRowCount() {
        return report.size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases in getColumnName and getValueAt.
        return 5;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0: return "Organization";
            case 1: return "Unit ID";
            case 2: return "Unit Name";
            case 3: return "Unit Address";
            case 4: return "Software Version";
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A row index past the end gives null rather than an exception, and a column outside 0 to
        // 4 also gives null.
        if (rowIndex >= report.size()) return null;
        SoftwareVersionReportData data = report.get(rowIndex);
        switch (columnIndex) {
            case 0: return data.getOrganizationName();
            case 1: return data.getUnitID();
            case 2: return data.getUnitName();
            case 3: return data.getUnitAddress();
            case 4: return data.getUnitSoftwareVersion();
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    @Override
    public void addTableModelListener(TableModelListener l) {

    }

    @Override
    public void removeTableModelListener(TableModelListener l) {

    }



    private void createGui() {
        table.setForeground(Color.WHITE);
        table.setBackground(BACKGROUND_COLOR);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setGridColor(Color.WHITE);
        table.setShowGrid(true);

        JScrollPane reportPane = new JScrollPane(table);
        // Starts at the owner's preferred size, but the setSize at the end of this method replaces
        // the packed size.
        reportPane.setPreferredSize(this.getOwner().getPreferredSize());
        reportPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        reportPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        reportPane.getViewport().setBackground(BACKGROUND_COLOR);

        JLabel reportLabel = new JLabel(REPORT_TITLE);
        reportLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        reportLabel.setAlignmentY(Component.CENTER_ALIGNMENT);


        // Create the buttons for this dialog.
        JButton goToUnitButton = new JButton("Go To Unit");
        goToUnitButton.addActionListener(l -> {
            int row = table.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected; the table has no row sorter, so
            // the view row is also the index into report.
            if (row  != -1 && table.isRowSelected(row)) goToUnit(report.get(row));
            else CommandCenter.alert("Please select a unit");
        });

        JButton saveToCsvButton = new JButton("Save");
        saveToCsvButton.addActionListener(this::saveReport);
        saveToCsvButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener(l -> {
            // Disposes the dialog, so a new one must be built to show the report again.
            this.dispose();
        });
        cancelButton.setAlignmentX(Component.LEFT_ALIGNMENT);


        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(goToUnitButton);
        buttonPanel.add(saveToCsvButton);
        buttonPanel.add(cancelButton);


        panel.add(reportLabel);
        panel.add(reportPane);
        panel.add(buttonPanel);

        this.getContentPane().add(panel);
        this.pack();
        // Half the owner's current size; for example, a 1600 by 900 frame gives an 800 by 450
        // dialog.
        this.setSize(this.getOwner().getWidth() / 2, this.getOwner().getHeight() / 2);
    }

    private void loadInternalListeners() {
        table.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks are handled the same way as presses.
                mousePressed(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A double click on a row opens that unit; rowAtPoint gives -1 outside the rows,
                // and that click is ignored.
                if (e.getClickCount() >= 2) {
                    JTable source = (JTable)e.getSource();
                    int row = source.rowAtPoint( e.getPoint() );
                    if (row != -1) goToUnit(report.get(row));
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

            }

            @Override
            public void mouseEntered(MouseEvent e) {

            }

            @Override
            public void mouseExited(MouseEvent e) {

            }
        });
    }

    private void saveReport(final ActionEvent event) {
        // Re-posts itself to the event thread when called from elsewhere, since it opens dialogs.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> saveReport(event));
        }
        else {
            //create the export dialog
            var exporter = new CsvExporter();
            // The starting folder is the last one saved for this report, or the working directory
            // the first time.
            var dialog = new ExportDataDialog(this, exporter, REPORT_TITLE, CommandCenter.preferences.get("Software Version Report Save Path", "."));

            //on dialog close check to see if the path for the save file was selected
            int retVal = dialog.getValue();
            // 1 means a file was chosen; any other value ends the save with no message.
            if (retVal == 1){
                var file = dialog.getFile();
                // Remembers the folder, not the file, for the next export.
                CommandCenter.preferences.put("Software Version Report Save Path", file.getParent());
                try {
                    exporter.export(file, getData());
                    // With DEFAULT_OPTION the only button is OK, whose value equals YES_OPTION, so
                    // after OK the file is opened only when the export dialog asked for that.
                    int result = JOptionPane.showConfirmDialog(
                            this,
                            "Successfully exported Software Version Report to "+file.getAbsolutePath(),
                            REPORT_TITLE,
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
                    if (result == JOptionPane.YES_OPTION && dialog.shouldOpenFile()){
                        Desktop.getDesktop().open(file);
                    }
                }catch(IOException ex) {
                    // A failure to write the file or to open it is reported in an alert.
                    CommandCenter.alert(TR.get("Error exporting Software Version Report: "+ex.getLocalizedMessage()));
                }
            }
        }
    }

    /**
     * Builds the CSV rows: row 0 holds the column names and each report row moves down by one, so
     * 3 units give a 4 by 5 array.
     */
    private String[][] getData(){
        int colCount = getColumnCount();
        int rowCount = getRowCount();
        String[][] data = new String[rowCount+1][colCount];
        for(int col = 0; col < colCount; col++) {
            data[0][col] = getColumnName(col);
        }
        for(int row = 0; row < rowCount; row++) {
            for(int col = 0; col < colCount; col++) {
                data[row+1][col] = (String)getValueAt(row, col);
            }
        }
        return data;
    }

    private void goToUnit(SoftwareVersionReportData data) {
        // Always switches to the unit's organization; the board type, compared ignoring case, then
        // picks the tab and its quick filter.
        CommandCenter.switchToOrganizationName(data.getOrganizationName());
        Consumer<String> filterTextHandler = null;
        if ("fullmatrix".equalsIgnoreCase(data.getMessageBoardType()) ||
                "charcell".equalsIgnoreCase(data.getMessageBoardType()) ||
                "linematrix".equalsIgnoreCase(data.getMessageBoardType())) {
            CommandCenter.setCurrentTab(1);
            filterTextHandler = CommandCenter::setMessageBoardQuickFilterText;
        }else if("radartrailer".equalsIgnoreCase(data.getMessageBoardType())){
            CommandCenter.setCurrentTab(2);
            filterTextHandler = CommandCenter::setRSTQuickFilterText;
        }else if("speedtrailer".equalsIgnoreCase(data.getMessageBoardType())){
            CommandCenter.setCurrentTab(3);
            filterTextHandler = CommandCenter::setSLTQuickFilterText;
        }
        // For any other board type, only the organization switch happens and this dialog stays
        // open.
        if (filterTextHandler != null) {
            Consumer<String> textFilter = filterTextHandler;
            // Hides rather than disposes, so the report stays built.
            this.setVisible(false);
            // A background thread waits a second without blocking the event thread, then applies
            // the unit name as the filter back on the event thread.
            new Thread(() -> {
                Utilities.sleep(1000); //wait a moment before applying the filter
                SwingUtilities.invokeLater(() -> textFilter.accept(data.getUnitName()));
            }).start();
        }
    }
}
