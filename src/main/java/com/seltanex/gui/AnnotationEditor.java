/*
 * Builds a form with three titled sections whose controls reflect a message's annotations, a
 * page's annotations and a line-effects setting. initialize must run before the getters are
 * useful. It unticks every check box, ticks each box whose annotation type appears in the given
 * arrays, and enables or hides the line-effects controls. The getters then turn the tick state
 * back into new annotation arrays. Pressing the line-effects button passes the current setting to
 * the MediaFetcher with this panel as the requester, and handleLineEffects keeps the non-null
 * result that comes back, which getLineEffects then returns.
 */
package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.PageFlashAnnotation;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

public final
class AnnotationEditor extends JPanel implements ActionListener, LineEffectsRequester {
    /**
     * Scratch list shared by both annotation getters; each clears it first and copies it out
     * through result, so the returned array is separate from the list.
     */
    ArrayList<Annotation> annotations = new ArrayList<Annotation>();
    /**
     * Every check box created in createGui, so initialize can untick them all before applying the
     * given annotations.
     */
    ArrayList<JCheckBox> check_boxes = new ArrayList<JCheckBox>();
    JPanel messageSection, pageSection, lineSection;
    JPanel flashingLine;

    JCheckBox beacons;

    JCheckBox flashPage;
    JSpinner pageFlashRate;
    
    JButton lineEffectsButton;

    MediaFetcher mediaFetcher;
    LineEffects lineEffects;
    
    private JLabel noLineEffectsLabel;
    private JLabel lineEffectsUnsupportedLabel;
    
    /**
     * The MediaFetcher must be set before createGui runs, because createGui asks it whether
     * tooltips are used to decide spacing and button margins.
     */
    public AnnotationEditor(MediaFetcher m) {
        mediaFetcher = m;
        createGui();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        // Passes the currently held setting along with this panel, so the reply arrives later
        // through handleLineEffects.
        if ( source == lineEffectsButton ) {
            mediaFetcher.getLineEffects(lineEffects, this);
        } 
    }
    
    @Override
    public void handleLineEffects(LineEffects effects) {
        // A null reply leaves the previously held setting in place.
        if ( effects == null )
            return;
        
        lineEffects = effects;
    }

    
    /**
     * message is iterated without a check, so it must not be null, while a null page array is
     * skipped. The line-effects state has three outcomes: null disables the button and shows the
     * unsupported label; a lineCount of -1 disables the button and shows the adaptive-text label;
     * any other count enables the button and hides both labels.
     */
    public void
    initialize(Annotation[] message, Annotation[] page, LineEffects lineEffects)
    {
        for (JCheckBox box : check_boxes)
            box.setSelected(false);


        for (Annotation annotation : message )
        {
            if (annotation instanceof FlashingBeaconsAnnotation)
            {
                beacons.setSelected(true);
            }
        }

        if (page != null)
        {
            for (Annotation annotation : page)
            {
                if (annotation instanceof PageFlashAnnotation)
                {
                    flashPage.setSelected(true);
                }
            }
        }
        
        this.lineEffects = lineEffects;
        if ( this.lineEffects != null ) {
            boolean have_line_effects = (lineEffects.lineCount != -1);
            lineEffectsButton.setEnabled(have_line_effects);
            noLineEffectsLabel.setVisible(!have_line_effects);
            lineEffectsUnsupportedLabel.setVisible(false);
        } else {
            lineEffectsButton.setEnabled(false);
            lineEffectsUnsupportedLabel.setVisible(true);
            noLineEffectsLabel.setVisible(false);
        }
    }

    /**
     * Returns Annotation.NULL_ARRAY when the box is unticked, otherwise a one-element array
     * holding a new beacons annotation.
     */
    public Annotation[] getMessageAnnotations() {
        annotations.clear();
        
        if ( beacons.isSelected() ) 
            annotations.add(new FlashingBeaconsAnnotation(0));
        return result(annotations);
    }

    /**
     * Same pattern as the message getter: an unticked box gives Annotation.NULL_ARRAY, a ticked
     * one a single new page-flash annotation.
     */
    public Annotation[] getPageAnnotations() {
        annotations.clear();

        if ( flashPage.isSelected() ) {
            annotations.add(new PageFlashAnnotation(1, 400, 300));
        }
        
        return result(annotations);
    }
    
    public LineEffects
    getLineEffects() {
        return this.lineEffects;
    }
    

    /**
     * Copies the list into a new array; an empty list yields the shared Annotation.NULL_ARRAY
     * rather than a new zero-length array.
     */
    private
    Annotation[] result(ArrayList<Annotation> list) {
        int size = list.size();
        if ( size == 0 )
            return Annotation.NULL_ARRAY;
        
        Annotation[] a = new Annotation[size];
        for ( int i = 0; i < size; ++i )
            a[i] = list.get(i);
        
        return a;
    }
    
    private
    void createGui() {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

 
/// MESSAGE SECTION /////////////////////////////////////////////////////////// 
        messageSection = new JPanel();
        messageSection.setBorder(BorderFactory.createTitledBorder(TR.get("Message Effects")));
        messageSection.setLayout(new BoxLayout(messageSection, BoxLayout.PAGE_AXIS));
        add(messageSection);
        
        JPanel line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        messageSection.add(line);
        
        AbstractButton button;
        
        // Each box is kept both in its own field and in check_boxes; a box left out of check_boxes
        // would keep its old tick across initialize calls.
        button = beacons = new JCheckBox(TR.get("Activate Signal Lights"));
        line.add(button);
        check_boxes.add(beacons);
        line.add(Box.createHorizontalGlue());

        messageSection.add(Box.createVerticalGlue());


        
/// PAGE SECTION  /////////////////////////////////////////////////////////// 
        
        if ( ! mediaFetcher.useTooltips() )
            add(Box.createVerticalStrut(16));
        
        pageSection = new JPanel();
        pageSection.setBorder(BorderFactory.createTitledBorder(TR.get("Page Effects")));
        pageSection.setLayout(new BoxLayout(pageSection, BoxLayout.PAGE_AXIS));
        add(pageSection);
        
        line = new JPanel();
        pageSection.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));

        button = flashPage = new JCheckBox(TR.get("Flash Page")); 
        line.add(button);
        check_boxes.add(flashPage);
        line.add(Box.createHorizontalGlue());


  
/// LINE SECTION  /////////////////////////////////////////////////////////// 
        
        if ( ! mediaFetcher.useTooltips() )
            add(Box.createVerticalStrut(16));
     
        lineSection = new JPanel();
        lineSection.setBorder(BorderFactory.createTitledBorder(TR.get("Line Effects")));
        lineSection.setLayout(new BoxLayout(lineSection, BoxLayout.PAGE_AXIS));
        add(lineSection);
        
        line = flashingLine = new JPanel();
        lineSection.add(line);
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        
        // With tooltips off, the button also gets the console's shared margins; its listener is
        // attached only after both labels exist.
        button = lineEffectsButton = new JButton(TR.get("Line Effects"));
        if ( ! mediaFetcher.useTooltips() )
            button.setMargin(ControlConsole.buttonMargins);
        line.add(button);
        
        line.add(Box.createHorizontalStrut(12));
        
        noLineEffectsLabel = new JLabel(TR.get("Line Effects are not available with Adaptive Text"));
        line.add(noLineEffectsLabel);
        
        lineEffectsUnsupportedLabel = new JLabel(TR.get("Line Effects are not supported on this unit."));
        line.add(lineEffectsUnsupportedLabel);
        // Only initialize switches between the two labels; until it runs, the adaptive-text label
        // shows and the unsupported label is hidden.
        lineEffectsUnsupportedLabel.setVisible(false);
        
        line.add(Box.createHorizontalGlue());
        button.addActionListener(this);

        pageSection.add(Box.createVerticalGlue());
         
 
   }

    
}
