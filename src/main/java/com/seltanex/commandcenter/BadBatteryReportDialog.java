/*
 * Shows a modal report of units whose battery records suggest bad batteries, in a table whose rows
 * come from the list passed in and whose columns are defined once in a static array. The dialog is
 * itself the TableModel: each column holds a function that receives the row index and the filtered
 * report list and computes that cell on demand, so nothing is cached between calls. The
 * constructor filters and sorts the list before the table is built, and createGui then lays out
 * help text, title, table and Save/Close buttons. Saving walks the same model through getData to
 * build a grid of strings, header row first, and hands it to a CSV exporter.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.BadBatteryRecordData;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.CsvExporter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Acts as both the window and the table's data source, so the JTable created in the constructor
 * reads every header, class and cell through the overrides below.
 */
public class BadBatteryReportDialog extends JDialog implements TableModel {

    private static final long serialVersionUID = 1L;
    private static final Color BACKGROUND_COLOR = new Color(32, 32, 32);

    /**
     * Incremented as each column is built, so a column's stored index equals its position in
     * COLUMNS; reordering the entries reorders the table and the export.
     */
    private static int nextIndex = 0;
    /**
     * Each entry pairs a header and cell class with a function that looks up its own row in the
     * report list and derives the cell from that unit's records.
     */
    private static final BadBatteryTableModelColumn<?>[] COLUMNS = {
        new BadBatteryTableModelColumn<String>(nextIndex++, "Organization", String.class,
                params -> params.getReport().get(params.getRow()).getOrganizationName()),
               
        new BadBatteryTableModelColumn<String>(nextIndex++, "Unit Name", String.class,
                params -> params.getReport().get(params.getRow()).getUnitName()),  
                
        new BadBatteryTableModelColumn<Float>(nextIndex++, "Average Rise Time Hour(s)", Float.class,
                params -> {
                    //  The average number of hours a rise took, rounded up to one decimal place
                    Collection<BadBatteryRecordData> records = params.getReport().get(params.getRow()).getRecords();
                    // Divides the summed rise time by the record count and then by 3,600,000,
                    // treating rise times as milliseconds; records of 5,400,000 and 9,000,000 give
                    // 7,200,000 / 3,600,000 = 2.0 hours.
                    long sumOfRiseTimes = records.stream().mapToLong(BadBatteryRecordData::getRiseTime).sum();
                    float avgRiseTime = ((sumOfRiseTimes * 1.0f) / (records.size() * 1.0f)) / (3600.0f * 1000.0f);
                    BigDecimal TENS = BigDecimal.valueOf(10);
                    // Rounds up to tenths by scaling by ten, rounding up to a whole number and
                    // dividing back; 1.23 hours becomes 12.3, then 13, then 1.3. UNNECESSARY does
                    // not throw here because a whole number divided by ten always fits in one
                    // decimal place.
                    return BigDecimal.valueOf(avgRiseTime).multiply(TENS).setScale(0, RoundingMode.UP).divide(TENS, 1, RoundingMode.UNNECESSARY).floatValue();
                }),
                        
        new BadBatteryTableModelColumn<Float>(nextIndex++, "Average Rise Voltage", Float.class,
                params -> {
                    //  The average difference between min volts and max volts across all of the logged entries
                    //  for a battery.
                    Collection<BadBatteryRecordData> records = params.getReport().get(params.getRow()).getRecords();
                    
                    // Each record contributes its max minus its min; the mean is rounded half-up
                    // to one decimal, so rises of 1.0 and 1.5 average 1.25 and show as 1.3.
                    double sumOfVoltageRises = records.stream().mapToDouble(record -> (record.getMaxVolts() - record.getMinVolts())).sum();
                    return BigDecimal.valueOf(sumOfVoltageRises / records.size()).setScale(1, RoundingMode.HALF_UP).floatValue();
                }),
                                       
        new BadBatteryTableModelColumn<Long>(nextIndex++, "Day(s) Since First Observation", Long.class,
                params -> {
                    Collection<BadBatteryRecordData> records = params.getReport().get(params.getRow()).getRecords();
                    // A unit with fewer than two records shows zero days; the constructor already
                    // keeps only units with at least two records.
                    if(records.size() < 2) {
                        return 0L;
                    }
                    
                    // The reduction keeps the record with the smaller date; on a tie the later
                    // record wins, which carries the same date.
                    Optional<BadBatteryRecordData> earliestRecord = records.stream().reduce((prior , current) -> {                        
                        if(prior.getDate() < current.getDate()) {
                            return prior;
                        }
                        return current;
                    });
                    
                    return earliestRecord.map(data -> {
                        // Whole days from the earliest date to now, truncated by integer division
                        // with dates taken as epoch milliseconds; a record 36 hours old gives 1.
                        long daySinceObservance = (System.currentTimeMillis() - data.getDate()) / (1000 * 60 * 60 * 24);
                        return BigDecimal.valueOf(daySinceObservance).setScale(1, RoundingMode.HALF_UP).longValue();
                    }).orElse(0L);
                }),

        new BadBatteryTableModelColumn<Integer>(nextIndex++, "Total Incident Count", Integer.class,
                params -> {
                    //  The number of recorded incidents for this unit.
                    return params.getReport().get(params.getRow()).getRecordCount();
                }),                

        new BadBatteryTableModelColumn<Double>(nextIndex++, "Min Recorded Voltage", Double.class,
                params -> {
                    //  This is the lowest min voltage for all the rows associated with this unit.
                    Collection<BadBatteryRecordData> records = params.getReport().get(params.getRow()).getRecords();
                    
                    // Keeps the record with the lowest minimum voltage; an empty record collection
                    // yields an empty Optional and the cell shows NaN.
                    Optional<BadBatteryRecordData> minVoltRecord = records.stream().reduce((prior , current) -> {                        
                        return (prior.getMinVolts() < current.getMinVolts()) ? prior : current;
                    });
                    
                    return minVoltRecord.map(data -> BigDecimal.valueOf(data.getMinVolts()).setScale(1, RoundingMode.HALF_UP).doubleValue()).orElse(Double.NaN);
                }),                
      
        new BadBatteryTableModelColumn<Double>(nextIndex++, "Max Recorded Voltage", Double.class,
                params -> {
                    //  This is the highest max voltage for all the rows associated with this unit.
                    Collection<BadBatteryRecordData> records = params.getReport().get(params.getRow()).getRecords();
                    
                    // Keeps the record with the highest maximum voltage, with the same NaN result
                    // when there are no records.
                    Optional<BadBatteryRecordData> maxVoltRecord = records.stream().reduce((prior , current) -> {                        
                        return (prior.getMaxVolts() > current.getMaxVolts()) ? prior : current;
                    });                    
                    
                    return maxVoltRecord.map(data -> BigDecimal.valueOf(data.getMaxVolts()).setScale(1, RoundingMode.HALF_UP).doubleValue()).orElse(Double.NaN);
                }),   
                                         
        new BadBatteryTableModelColumn<Status>(nextIndex++, "Severity", Status.class,
                params -> {
                    //  The rounded average rise time in hours; Status clamps it to the range 0 to 4.
                    Collection<BadBatteryRecordData> records = params.getReport().get(params.getRow()).getRecords();
                    long sumOfRiseTimes = records.stream().mapToLong(BadBatteryRecordData::getRiseTime).sum();
                    float averageRiseTime = ((sumOfRiseTimes * 1.0f) / (records.size() * 1.0f)) / (3600.0f * 1000.0f);
                    // Same average as the rise time column, but rounded half-up to whole hours
                    // before clamping; an average of 2.5 hours gives 3, and 6 hours gives 6 which
                    // Status clamps to 4.
                    int status = BigDecimal.valueOf(averageRiseTime).setScale(0, RoundingMode.HALF_UP).intValue();
                    return new Status(status);
                }),                                                                  
    };

    /**
     * Holds a whole number clamped into 0..4 and draws it as a bar of red blocks with a GOOD, FAIR
     * or POOR tooltip.
     */
    static private class Status {

        private static final Color RED = new Color(160, 0, 0);

        static private final int MIN_VALUE = 0;
        static private final int MAX_VALUE = 4;

        private final int value;

        /**
         * Out-of-range input is clamped rather than rejected: -1 becomes 0 and 7 becomes 4.
         */
        Status(int value) {
            if (value > MAX_VALUE) {
                this.value = MAX_VALUE;
            }
            else if (value < MIN_VALUE) {
                this.value = MIN_VALUE;
            }
            else {
                this.value = value;
            }
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Inverts the value so a high value means low severity; a value of 3 gives 1. The CSV
         * export writes this number, not the raw value.
         */
        int getSeverity() {
            return Status.MAX_VALUE - getValue();
        }

        /**
         * Returns a new component on each call; the renderer asks for one every time the cell is
         * painted, passing the cell's width and height.
         */
        public JComponent getComponent(final int x, final int y, final int width, final int height) {
            // Integer division drops the remainder, so a 203-pixel cell gives 50-pixel blocks.
            final int blockWidth = width / Status.MAX_VALUE;
            return new JComponent() {

                private static final long serialVersionUID = 1L;

                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D graphics = (Graphics2D) g;
                    graphics.drawRect(x, y, width, height);
                    graphics.setColor(RED);

                    // Draws MAX_VALUE - value + 1 blocks, each inset two pixels from its slot; a
                    // value of 4 draws one block and a value of 2 draws three.
                    for (int i = 0; i <= Status.MAX_VALUE - value; i++) {
                        graphics.fillRect(i * blockWidth + 2, y + 2, blockWidth - 2, height - 2);
                    }

                    // The tooltip is chosen during each paint: 4 gives GOOD, 0 gives POOR and 1 to
                    // 3 give FAIR.
                    if (Status.this.value >= MAX_VALUE) {
                        setToolTipText("GOOD");
                    }
                    else if (Status.this.value <= MIN_VALUE) {
                        setToolTipText("POOR");
                    }
                    else {
                        setToolTipText("FAIR");
                    }
                }
            };
        }
    }

    /**
     * Carries the row index and the dialog's report list into a column function, which then
     * fetches its own row from the list.
     */
    static private class FunctionParameters {

        private final int row;
        private final List<BadBatteryReportData> report;

        FunctionParameters(int row, List<BadBatteryReportData> report) {
            this.row = row;
            this.report = report;
        }

        int getRow() {
            return this.row;
        }

        public List<BadBatteryReportData> getReport() {
            return this.report;
        }
    }

    /**
     * getColumnName, getColumnClass and getValueAt find a column by comparing this stored index,
     * not by array position.
     */
    static private class BadBatteryTableModelColumn<T> {

        private final int columnIndex;
        private final String columnName;
        private final Class<T> columnClass;
        private final Function<FunctionParameters, T> function;

        BadBatteryTableModelColumn(int index, String name, Class<T> type, Function<FunctionParameters, T> function) {
            this.columnIndex = index;
            this.columnName = name;
            this.columnClass = type;
            this.function = function;
        }

        int getColumnIndex() {
            return this.columnIndex;
        }

        String getColumnName() {
            return this.columnName;
        }

        Class<T> getColumnClass() {
            return this.columnClass;
        }

        Function<FunctionParameters, T> getFunction() {
            return this.function;
        }
    }

    static private class StatusRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * Ignores the value argument and reads the cell back from the model, converting the view
         * column to the model column so a dragged column still resolves.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            int height = table.getRowHeight(row);
            int width = table.getColumnModel().getColumn(column).getWidth();
            TableModel model = table.getModel();
            // The cast relies on this renderer being installed only where getValueAt has just
            // returned a Status.
            Status status = (Status) model.getValueAt(row, table.convertColumnIndexToModel(column));
            return status.getComponent(0, 0, width, height);
        }
    }

    /**
     * Shown read-only above the table; its column descriptions are plain text and are not
     * generated from COLUMNS.
     */
    private static final String HELP_TEXT
            = "This report identifies units which probably have bad batteries. These units are identified by showing a rise in battery voltage from 12.3v to "
            + "above 13.5v in the less than 4 hours, which is significantly more rapid than batteries which retain their full capacity. Each incident of "
            + "this happening is recorded, along with the minimum voltage, maximum voltage, and the time it took to rise. To show up on this report, the "
            + "unit must have had at least 2 bad battery incidents recorded in the past 10 days (to ensure we are not mis-detecting charging with a high "
            + "power battery charger).\n\n" + "Average Rise Time Hour(s): The average number of hours it takes to go from below 12.3v to above 13.5v\n"
            + "Average Rise Voltage: The average difference between maximum voltage and minimum voltage\n"
            + "Day(s) Since First Observation: The total number of days since the first bad battery incident was observed, with the 10-day window\n"
            + "Total Incident Count: The total number of bad battery incidents observed in the past 10 days\n"
            + "Min Recorded Voltage: The lowest observed battery voltage on any given bad battery incident\n"
            + "Max Recorded Voltage: The highest observed battery voltage on any given bad battery incident\n"
            + "Severity: A value from 0 to 4 representing the overall health of the battery; 0 = Least Severe (Average Rise Time near 4 hours) "
            + " and 4 = Most Severe (Average Rise Time less than 1.5 hours).";

    private final JTable table;
    /**
     * Built once in the constructor; a table row index is used directly as an index into this
     * list.
     */
    private final transient List<BadBatteryReportData> report;
    private final transient List<TableModelListener> listeners;

    /**
     * Filters the incoming list to the given organization, keeps units with at least two records,
     * and sorts by organization then unit name, all before the table exists.
     */
    BadBatteryReportDialog(JFrame owner, String organization, List<BadBatteryReportData> report) {
        super(owner, true);

        Log.info(BadBatteryReportDialog.class.getSimpleName(), "Organization: %s", organization);

        this.report = report.stream()
                .filter(r -> {
                    // One fixed organization name keeps units from every organization; any other
                    // name keeps only units whose organization name matches it exactly.
                    if ("SolarTech".equals(organization)) {
                        return true;
                    }
                    else {
                        return r.getOrganizationName().equals(organization);
                    }
                })
                .filter(r -> r.getRecordCount() >= 2)
                .sorted(Comparator.comparing(BadBatteryReportData::getOrganizationName).thenComparing(BadBatteryReportData::getUnitName))
                .collect(Collectors.toList());
        this.listeners = new ArrayList<>();
        // Passing this makes the dialog the table's model; createGui runs after because it
        // configures this table.
        this.table = new JTable(this);
        createGui();
    }

    @Override
    public int getRowCount() {
        return report.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An unknown index falls through to an empty header.
        Optional<BadBatteryTableModelColumn<?>> column = Arrays.stream(COLUMNS)
                .filter(candidate -> candidate.getColumnIndex() == columnIndex)
                .findFirst();
        
        if (column.isPresent()) {
            return column.get().getColumnName();
        }
        return "";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        Optional<BadBatteryTableModelColumn<?>> column = Arrays.stream(COLUMNS)
                .filter(candidate -> candidate.getColumnIndex() == columnIndex)
                .findFirst();       
        // An unknown index yields a null class.
        return column.map(col -> col.getColumnClass()).orElse(null);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Every call recomputes the cell by applying the column's function to the report list, so
        // a cell costs a pass over that unit's records each time it is read.
        Optional<BadBatteryTableModelColumn<?>> column = Arrays.stream(COLUMNS)
                .filter(candidate -> candidate.getColumnIndex() == columnIndex)
                .findFirst();

        if (column.isPresent()) {
            FunctionParameters parameters = new FunctionParameters(rowIndex, this.report);
            BadBatteryTableModelColumn<?> col = column.get();
            Function<FunctionParameters, ?> function = col.getFunction();
            Object value = function.apply(parameters);
            // For a Status value, installs a fresh StatusRenderer at that column's view position
            // and repaints; this repeats on every such read, including reads made by getData
            // during export.
            if (value instanceof Status) {
                table.getColumnModel().getColumn(table.convertColumnIndexToView(column.get().getColumnIndex())).setCellRenderer(new StatusRenderer());
                table.repaint();
            }
            return value;
        }

        // Reached only for a column index no entry carries.
        return null;
    }

    @Override
    public void setValueAt(Object obj, int rowIndex, int columnIndex) {
        // Not Implemented
    }

    @Override
    public void addTableModelListener(TableModelListener listener) {
        // A listener added twice is stored once, so one remove call drops it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeTableModelListener(TableModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stacks help text, title, the scrolled table and a button row vertically, then sizes the
     * dialog to half the owner's width and height.
     */
    private void createGui() {

        table.setForeground(Color.WHITE);
        table.setBackground(BACKGROUND_COLOR);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setGridColor(Color.WHITE);
        table.setShowGrid(true);

        JScrollPane reportPane = new JScrollPane(table);
        // The scroll pane prefers the owner's size, so pack starts large; the setSize call at the
        // end then replaces the packed size.
        reportPane.setPreferredSize(super.getOwner().getPreferredSize());
        reportPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        reportPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        reportPane.getViewport().setBackground(BACKGROUND_COLOR);

        JLabel reportLabel = new JLabel(TR.get("Bad Battery Report"));
        reportLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        reportLabel.setAlignmentY(Component.CENTER_ALIGNMENT);

        JTextArea info = new JTextArea(HELP_TEXT);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)
        ));
        info.setMargin(new Insets(4, 8, 4, 8));

        JButton saveToCsvButton = new JButton("Save");
        // Save goes through saveReport, which moves itself onto the event dispatch thread when
        // needed.
        saveToCsvButton.addActionListener(this::saveReport);
        saveToCsvButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener(event -> dispose());
        cancelButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(saveToCsvButton);
        buttonPanel.add(cancelButton);
        panel.add(info);
        panel.add(reportLabel);
        panel.add(reportPane);
        panel.add(buttonPanel);

        getContentPane().add(panel);
        pack();
        // Runs after pack, so this size is the one the dialog opens with.
        setSize(getOwner().getWidth() / 2, getOwner().getHeight() / 2);
    }

    /**
     * Returns one extra leading row for headers; three units and nine columns give a 4 by 9 array.
     */
    private String[][] getData() {

        TableModel model = table.getModel();
        int colCount = model.getColumnCount();
        int rowCount = model.getRowCount();
        String[][] data = new String[rowCount + 1][colCount];

        for (int col = 0; col < colCount; col++) {
            data[0][col] = String.format("%s", model.getColumnName(col));
        }

        for (int row = 0; row < rowCount; row++) {

            for (int col = 0; col < colCount; col++) {

                Object value = model.getValueAt(row, col);
                String d = "";

                // Numbers and strings are written as their text and Status as its severity number;
                // anything else, including null, becomes an empty string, and a NaN voltage is
                // written as NaN.
                if (value instanceof Number) {
                    d = String.format("%s", value.toString());
                }
                else if (value instanceof String) {
                    d = String.format("%s", value);
                }
                else if (value instanceof Status) {
                    d = String.format("%d", ((Status) value).getSeverity());
                }
                data[row + 1][col] = d;
            }
        }

        return data;
    }

    private void saveReport(ActionEvent event) {

        // Dialogs must be opened on the event dispatch thread, so a call from elsewhere is
        // re-posted and returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> saveReport(event));
        }
        else {

            CsvExporter exporter = new CsvExporter();
            // The last save folder comes from preferences, defaulting to the current directory,
            // and is written back once a file is chosen.
            ExportDataDialog dialog = new ExportDataDialog(this, exporter,
                    "Bad Battery Report",
                    CommandCenter.preferences.get("Bad Battery Report Save Path", ".")
            );

            int retVal = dialog.getValue();

            // A return value of 1 is taken as a file having been chosen; any other value leaves
            // without exporting.
            if (retVal == 1) {

                File file = dialog.getFile();
                CommandCenter.preferences.put("Bad Battery Report Save Path", file.getParent());

                try {
                    exporter.export(file, getData());
                    int result = JOptionPane.showConfirmDialog(this, "Successfully exported unit data to " + file.getAbsolutePath(), "Bad Battery Report", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    // The file is opened only when the confirmation is closed with OK and the
                    // export dialog asked for it to be opened.
                    if (result == JOptionPane.OK_OPTION && dialog.shouldOpenFile()) {
                        Desktop.getDesktop().open(file);
                    }
                }
                catch (IOException e) {
                    // Export I/O failures are shown through the application's alert rather than
                    // thrown out of the button handler.
                    CommandCenter.alert(TR.get("Error exporting Bad Battery Report: " + e.getLocalizedMessage()));
                }
            }
        }
    }
}
