/*
 * Builds a panel around one HighlightColorMap, giving it a name field, a delete button and an
 * "unsaved changes" banner. Edits are reported to an optional StateChangeListener, which also
 * decides whether a new name is free and handles removal. The map called "default" cannot be
 * renamed or deleted. toMessageElement turns the name and thresholds into a MsgSpeedHighlightData
 * entry, and detectChanges compares that against saved data.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.smartzone.streetmaphighlight.StateChangeListener;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A component to display the stored custom color map and allow the user to edit and name the map.
 *
 */
public class HighlightColorComponent extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Set by getDefaultInstance or by setColorMapIdentifier("default"); blocks deletion and
     * renaming.
     */
    boolean isDefault;
    HighlightColorMap colorMap;
    /**
     * Added to two panels below; Swing allows one parent, so the field ends up only in the "Name"
     * row.
     */
    JTextField nameField = new JTextField();
    JButton deleteButton;
    /**
     * Hidden until setUnsavedChangeStatus(true) is called.
     */
    JPanel unsavedChangeWarning;
    /**
     * The last accepted name; focusLost puts it back into nameField when an edit is rejected.
     */
    private String colorMapIdentifier;
    private StateChangeListener changeListener;

    /**
     * Create a visual component for exactly one color map, without a change listener.
     */
    public HighlightColorComponent() {
        this(null);
    }

    /**
     * Create a visual component for exactly one color map.
     *
     */
    public HighlightColorComponent(StateChangeListener changeListener) {
        this.changeListener = changeListener;
        // The inner map gets the same listener, so colour edits are reported through the same
        // channel as name changes.
        colorMap = new HighlightColorMap(null, changeListener);

        // Not opaque, so the dark background set below is not painted.
        setOpaque(false);
        setForeground(Color.white);

        setBackground(new Color(32, 32, 32));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder( 12, 0, 0, 0 ),
                BorderFactory.createLineBorder(Color.BLACK, 2)));

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        unsavedChangeWarning = new JPanel();
        unsavedChangeWarning.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel unsavedChangeWarningLabel = new JLabel("\u2757 unsaved changes");
        unsavedChangeWarningLabel.setFont(unsavedChangeWarningLabel.getFont().deriveFont(24f));
        unsavedChangeWarningLabel.setForeground(Color.RED);
        unsavedChangeWarning.add(unsavedChangeWarningLabel);
        unsavedChangeWarning.setVisible(false);
        add(unsavedChangeWarning);

        JPanel p = new JPanel();
        add(p);
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

        p.add(Box.createHorizontalGlue());

        deleteButton = new JButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Removal is left to the listener; with no listener the button does nothing for
                // non-default maps.
                if(isDefault) {
                    alert( "Cannot remove default color map." );
                } else if(changeListener != null) {
                    changeListener.remove(HighlightColorComponent.this);
                }
            }
        });
        p.add(deleteButton);
        p.add(nameField);

        nameField.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent event) {

                // Names are checked only when focus leaves the field. An unchanged name does
                // nothing, and a rejected one is reverted and not stored.
                if( !nameField.getText().equals(colorMapIdentifier)) {
                    if(isDefault) {
                        alert( "Cannot change default color map name." );
                        nameField.setText(colorMapIdentifier);
                    } else 
                        if(changeListener != null && !changeListener.isNameChangeValid(nameField.getText())) {
                            alert( "Colormap name '" + nameField.getText() + "' is already in use" );
                            nameField.setText(colorMapIdentifier);
                        } else {
                            colorMapIdentifier = nameField.getText();
                            if(changeListener != null) {
                                changeListener.stateChange(this);
                            }
                         }
                    }
            }

            @Override
            public void focusGained(FocusEvent event) {
                
            }
        });

        p = new JPanel();
        add(p);
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        p.add(new JLabel("Name"));
        // This add moves nameField out of the delete-button row, leaving the button alone there.
        p.add(nameField);

        add(colorMap);
    }
    /**
     * Creates the default red/yellow/green color map.
     */
    public static HighlightColorComponent getDefaultInstance() {
        return getDefaultInstance(null);
    }

    public static HighlightColorComponent getDefaultInstance(StateChangeListener changeListener) {
        HighlightColorComponent instance = new HighlightColorComponent(changeListener);
        instance.setColorMapIdentifier("default");
        instance.isDefault = true;

        // Map keys are threshold values: 0 maps to red, 50 to yellow, 90 to green.
        Map<Integer, Color> initialColorMap = new HashMap<Integer, Color>();
        initialColorMap.put(0, Color.RED);
        initialColorMap.put(50, Color.YELLOW);
        initialColorMap.put(90, Color.GREEN);
        instance.colorMap.setColorMap(initialColorMap);
        return instance;
    }



    /**
     * Caps growth at the preferred size, so a BoxLayout parent never stretches this panel.
     */
    @Override
    public Dimension getMaximumSize() {
        return super.getPreferredSize();
    }

    public void alert(String text)
    {
        JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
    }

    public void setColorMapIdentifier(String name) {
        colorMapIdentifier = name;
        // Passing "default" also marks the map as default, but no other name clears the flag.
        if(name.equals("default")) isDefault = true;
        nameField.setText(name);
    }

    public void setColorMap(Map<Integer, Color> colorMap) {
        this.colorMap.setColorMap(colorMap);
    }

    public String getColorMapIdentifier() {
        return colorMapIdentifier;
    }

    public Map<Integer, Color> getColorMap() {
        return colorMap.getColorMap();
    }

    /**
     * Get underlying HighlightColorMap.
     * @return The interior instance of HighlightColorMap component.
     */
    public HighlightColorMap getHCM() {
        return colorMap;
    }

    public void setUnsavedChangeStatus(boolean status) {
        unsavedChangeWarning.setVisible(status);
    }

    /**
     * Entries follow the order in which the wrapped map's entrySet iterates them.
     */
    public MsgSpeedHighlightData.SpeedHighlightColorMap toMessageElement() {
        MsgSpeedHighlightData.SpeedHighlightColorMap shc = new MsgSpeedHighlightData.SpeedHighlightColorMap();
        shc.name = this.getColorMapIdentifier();
        List<MsgSpeedHighlightData.SpeedHighlightColorMapEntry> cmEntries = new ArrayList<>();
        for (Map.Entry<Integer, Color> e : this.getColorMap().entrySet()) {
            MsgSpeedHighlightData.SpeedHighlightColorMapEntry cme = new MsgSpeedHighlightData.SpeedHighlightColorMapEntry();
            cme.value = e.getKey();
            // A null colour leaves the entry's color unset instead of copying RGB values.
            if (e.getValue() != null) {
                cme.color = new MsgSpeedHighlightData.RGBColor();
                cme.color.red = e.getValue().getRed();
                cme.color.green = e.getValue().getGreen();
                cme.color.blue = e.getValue().getBlue();
            }
            cmEntries.add(cme);
        }
        shc.entries = cmEntries.toArray(new MsgSpeedHighlightData.SpeedHighlightColorMapEntry[0]);
        return shc;
    }

    /**
     * Detect change between this component and a saved color map.
     * @param savedData - the saved color map, or null if none exists.
     * @return true if the two differ or no saved data exists.
     */
    public boolean detectChanges(MsgSpeedHighlightData.SpeedHighlightColorMap savedData) {
        // A missing saved copy counts as changed. Otherwise the result rests on how
        // SpeedHighlightColorMap defines equals, including entry order.
        if(savedData == null) {
            return true;
        } else {
            return !toMessageElement().equals(savedData);
        }
    }
}
