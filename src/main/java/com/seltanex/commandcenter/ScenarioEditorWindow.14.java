package com.seltanex.commandcenter;
import static com.seltanex.gui.SmartzoneGuiConstants.buttonSmall;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ReportSensorClass;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;

public class ScenarioEditorWindow
{
	private ListCellRenderer<ScenarioAction> actionCellRenderer = new SourceCellComponentRenderer<>();

	// Report classes components
	private Box reportClassesPane;
	private ArrayList<ReportSensorClassUI> reportSensorClasses = new ArrayList<>();

	ArrayList<ScenarioAction> actions = new ArrayList<>();
	
	/**
	 * One editable report class. targetClass decides whether it holds a MultiTargetList of
	 * scenario actions or a MultiSourceList of ITS sources, and only that one is created.
	 */
	private class ReportSensorClassUI extends JComponent
	{
		private static final long serialVersionUID = 1L;

		JTextField name;
		MultiSourceList list;
		MultiTargetList targetList;
		private JCheckBox orderByGps;
		private JTextField units;
		private boolean targetClass;
		private JTextField headerOverride;

		ReportSensorClassUI(boolean targetClass)
		{
			this.targetClass = targetClass;
			this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			this.setBorder(BorderFactory.createRaisedBevelBorder());
			this.setPreferredSize(new Dimension(300, 400));
			this.setMaximumSize(new Dimension(400, 1000));
			
			name = new JTextField();
			rationalize(name);
			add(name);
			name.setToolTipText("The name of the report class");
			
			this.add(new JLabel(TR.get("Header Override:")));
			this.headerOverride = new JTextField();
			rationalize(headerOverride);
			this.add(this.headerOverride);
			headerOverride.setToolTipText("Leave blank for auto-generated column headers. Otherwise, a comma-separated list of headers for the report");
			
			Box line = Box.createHorizontalBox();
			this.add(line);
			JButton button = new JButton("<");
			line.add(button);
			button.addActionListener(ev -> {
				// Index stays 0 when this class is not in the list, and the index > 0 guard then
				// does nothing. The move depends on reportSensorClasses and reportClassesPane
				// holding the same components in the same order, because the pane is edited at the
				// list's index.
				int index = 0;
				for ( int i = 0; i < reportSensorClasses.size(); ++i )
				{
					if ( reportSensorClasses.get(i) == this )
					{
						index = i;
						break;
					}
					
				}
				if ( index > 0 )
				{
					// List and pane are changed together so their orders keep matching. Reordering
					// only one of them would make later moves shift the wrong component.
					reportSensorClasses.remove(index);
					reportSensorClasses.add(index-1, this);
					reportClassesPane.remove(index);
					reportClassesPane.add(this, index-1);
				}
				
			});
			line.add(new ThinHorizontalStrut(8));
			button = new JButton("Delete");
			button.addActionListener(ev -> {
				// Removed by identity from both containers, which keeps them aligned.
				reportSensorClasses.remove(this);
				reportClassesPane.remove(this);
				reportClassesPane.revalidate();
				});
			line.add(button);
			line.add(new ThinHorizontalStrut(8));
			button = new JButton(">");
			button.addActionListener(ev -> {
				// Starting at size() means a class that is not found fails the guard below and
				// nothing moves. The last class also stays where it is.
				int index = reportSensorClasses.size();
				for ( int i = 0; i < reportSensorClasses.size(); ++i )
				{
					if ( reportSensorClasses.get(i) == this )
					{
						index = i;
						break;
					}
					
				}
				if ( index < (reportSensorClasses.size() - 1) )
				{
					reportSensorClasses.remove(index);
					reportSensorClasses.add(index+1, this);
					reportClassesPane.remove(index);
					reportClassesPane.add(this, index+1);
				}
			});
			line.add(button);

			line = Box.createHorizontalBox();
			this.add(line);
			// The same units field is labelled Suffix for target classes and Units otherwise, and
			// it is saved to units either way.
			if ( targetClass )
				line.add(new JLabel(TR.get("Suffix:")+" "));
			else
				line.add(new JLabel(TR.get("Units:")+" "));
			line.add(units = new JTextField(8));
			rationalize(units);
			line.add(units);
			units.setToolTipText("Text which gets appended to the name of the sensor which should indicate to the reader the units for the column");
			
			line = Box.createHorizontalBox();
			this.add(line);
			orderByGps = new JCheckBox(TR.get("Order by GPS"));
			// New classes default to GPS ordering. addReportSensorClass and addReportTargetClass
			// overwrite this when loading from c.
			orderByGps.setSelected(true);
			line.add(orderByGps);
			
			if ( targetClass )
			{
				targetList = new MultiTargetList();
				add(targetList);
			}
			else
			{
				list = new MultiSourceList();
				add(list);
			}
		}
		
		/**
		 * Builds the message form of this class. IDs are copied into new arrays, so later edits in
		 * the editor do not change the returned object.
		 */
		public MsgScenarioList.ReportSensorClass toSensorClass()
		{
			MsgScenarioList.ReportSensorClass c = new MsgScenarioList.ReportSensorClass();
			c.baseName = name.getText();
			c.units = units.getText();
			c.orderByGps = orderByGps.isSelected();
			c.headerOverride = headerOverride.getText();
			// Only the list matching targetClass exists and the other is null, so this branch must
			// match the choice made in the constructor.
			if ( targetClass )
			{
				ArrayList<ScenarioAction> a = targetList.getTargets();
				// With nothing selected, targets (or sensors below) is not assigned, so the
				// message keeps whatever ReportSensorClass holds by default rather than an empty
				// array.
				if ( a.size() > 0 )
				{
					String[] l = new String[a.size()];
					for ( int i = 0; i < a.size(); ++i )
						l[i] = a.get(i).target;
					c.targets = l;
				}
			}
			else
			{
				ArrayList<ItsSource> a = list.getSources();
				if ( a.size() > 0 )
				{
					String[] l = new String[a.size()];
					// Saves the source id, not sensorID. setSourcesFromIDs accepts either when
					// loading it back.
					for ( int i = 0; i < a.size(); ++i )
						l[i] = a.get(i).id;
					c.sensors = l;
				}
			}
			return c;
		}
	}

	/**
	 * Builds a sensor-source class, filled from c when given; a null c gives a blank class. It is
	 * appended to both reportSensorClasses and reportClassesPane so their orders stay aligned.
	 */
	void addReportSensorClass(ReportSensorClass c)
	{
		ReportSensorClassUI r = new ReportSensorClassUI(false);
		if ( c != null )
		{
			r.name.setText(c.baseName);
			r.units.setText(c.units);
			r.list.setSourcesFromIDs(c.sensors);
			r.orderByGps.setSelected(c.orderByGps);
			r.headerOverride.setText(c.headerOverride);
		}
		reportSensorClasses.add(r);
		reportClassesPane.add(r);
	}
	
	/**
	 * Same as addReportSensorClass but for a target class, which reads c.targets instead of
	 * c.sensors.
	 */
	void addReportTargetClass(ReportSensorClass c)
	{
		ReportSensorClassUI r = new ReportSensorClassUI(true);
		if ( c != null )
		{
			r.name.setText(c.baseName);
			r.units.setText(c.units);
			r.targetList.setTargetsFromIDs(c.targets);
			r.orderByGps.setSelected(c.orderByGps);
			r.headerOverride.setText(c.headerOverride);
		}
		reportSensorClasses.add(r);
		reportClassesPane.add(r);
	}

	/**
	 * Picks ITS sources. Its panel holds the add row first, followed by one row for each entry of
	 * selectedDataSources.
	 */
	private class MultiSourceList extends JComponent
	{
		private static final long serialVersionUID = 1L;
		
		private JPanel sourcesPanel;
		private JScrollPane scrollPane;
		
		protected ArrayList<ItsSource> selectedDataSources = new ArrayList<ItsSource>();
        protected ListCellRenderer<ItsSource> sourceCellRenderer = new SourceCellComponentRenderer<ItsSource>();

		public MultiSourceList()
		{
			BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
			this.setLayout(layout);
			this.setMinimumSize(new Dimension(1080,100));
			this.setMaximumSize(new Dimension(1080,5000));
			
			// We have a scrolling list of sources (initially empty)
			Box line =  Box.createHorizontalBox();
			sourcesPanel = new JPanel();
			sourcesPanel.setLayout(new BoxLayout(sourcesPanel, BoxLayout.PAGE_AXIS));
			sourcesPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
			
			scrollPane = new JScrollPane();
			scrollPane.setPreferredSize(new Dimension(600,200));
			scrollPane.setMaximumSize(new Dimension(600,300));
			// With no horizontal scrollbar, rows wider than the 600-pixel pane are clipped rather
			// than scrolled.
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,0,0,0));
			scrollPane.setViewportView(sourcesPanel);
			
			line = Box.createHorizontalBox();
			// Leaves a 12-pixel gap above the list.
			line.add(Box.createVerticalStrut(12));
			add(line);
			
			line = Box.createHorizontalBox();
			line.add(scrollPane);
			// Glue takes the spare width, so the scroll pane keeps its own size on the left.
			line.add(Box.createHorizontalGlue());
			add(line);
			
			// Built before any source row, so the add row stays first and chosen sources are
			// listed below it.
			DataSourceComponent addBtn = new DataSourceComponent(null, this, true, sourcesPanel);
			sourcesPanel.add(addBtn);
		}
		
		public void setSourcesFromIDs(String[] sources)
		{
			// A null array keeps the current selection. An empty array clears it and adds nothing.
			if ( sources == null )
				return;
			
			selectedDataSources.clear();
			
			// Result order follows getAvailableSources, not the order of the IDs passed in. IDs
			// with no matching available source are dropped. A repeated ID adds its source only
			// once, because each source is visited once.
			l1: for ( ItsSource src : getAvailableSources() )
			{
				// Linear search: match by sensor ID first, then fall back to the source ID.
				if ( src.sensorID != null )
				{
					for ( String id : sources )
					{
						if ( id != null && id.equals(src.sensorID) )
						{
							addSource(src);
							// Skips the source-ID check, so a source whose sensorID and id both
							// appear is not added twice.
							continue l1;
						}
					}
				}
				if ( src.id != null )
				{
					for ( String id : sources )
					{
						if ( id != null && id.equals(src.id) )
						{
							addSource(src);
							break;
						}
					}
				}
			}

			sourcesPanel.revalidate();
		}
		
		/**
		 * Returns the live list, not a copy, so rows added or removed later show up in it.
		 */
		public ArrayList<ItsSource> getSources()
		{
			return selectedDataSources;
		}
		
        public ItsSource selectSources(boolean filter, int filterBottom, int filterTop)
		{
		    // Any Error or Exception while building or showing the dialog is logged and becomes
		    // null, which addSource treats the same as a cancelled choice.
		    try
		    {
    			if (filter)
    			{
    				ArrayList<ItsSource> tempSources = new ArrayList<ItsSource>();
    				for (ItsSource its: getAvailableSources())
    				{
    					// Both bounds are inclusive. With filterBottom 2 and filterTop 4, sources
    					// with readingType 2, 3 and 4 are offered.
    					if ((its.readingType >= filterBottom) && (its.readingType <= filterTop))
    					{
    						tempSources.add(its);
    					}
    				}
    				ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
    				ItsSource src = dialog.getSelection("Please select a data source for the condition", "Select", tempSources.toArray(new ItsSource[0]), sourceCellRenderer);
    				return src;
    			}
    			else
    			{
    				ListDialog<ItsSource> dialog = new ListDialog<ItsSource>();
    				ItsSource src = dialog.getSelection("Please select a data source for the condition", "Select", getAvailableSources(), sourceCellRenderer);
    				return src;
    			}
		    }
		    catch ( Error e ) { Log.error("ScenarioEditorWindow", "Something went wrong with data source selections ", e); return null; }
            catch ( Exception ep ) { Log.error("ScenarioEditorWindow", "Something went wrong with data source selections ", ep); return null; }
		}
		
		public void removeSource(ItsSource s, JPanel which)
		{
			for(Component c : sourcesPanel.getComponents()) {
			    if(c instanceof DataSourceComponent) {
			        DataSourceComponent dp = (DataSourceComponent) c;
			        // Rows are matched by object identity, so only the same ItsSource instance
			        // that was added finds its row.
			        if(s == dp.source) {
			            sourcesPanel.remove(c);
			            selectedDataSources.remove(s);
			        }
			    }
			}
			sourcesPanel.revalidate();
			sourcesPanel.repaint();
		}
		
		public void addSource(ItsSource s)
		{
				// A null source means ask the user. Cancelling or a failed selection adds nothing.
				if (s == null)
				{
					s = selectSources(false, 0, 0);
					if ( s == null )
						return;
				}
				
				DataSourceComponent newSource = new DataSourceComponent(s, this, false, sourcesPanel);
				
				newSource.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				sourcesPanel.add(newSource);
				sourcesPanel.revalidate();
				sourcesPanel.repaint();
				this.repaint();
				// Appended after the row is added, so the rows below the add row and
				// selectedDataSources stay in the same order.
				selectedDataSources.add(s);
		}
		
		// Used in the multi-source component
		private class DataSourceComponent extends JComponent
		{
			private static final long serialVersionUID = 1L;
			
		    public ItsSource source;
            MultiSourceList parent;
            public JPanel sourcePanel;
		    
            /**
             * addButton true builds the add row and ignores s. Otherwise s must be non-null, since
             * its readingType and name are read.
             */
            @SuppressWarnings("serial")
            public DataSourceComponent(ItsSource s, MultiSourceList parent, boolean addButton, JPanel which)
            {
                // This constructor is used for existing sources
                if (!addButton)
                {
                    source = s;
                    this.parent = parent;
                    sourcePanel = which;
                    // The fixed 35-pixel height keeps each row from stretching in the vertical
                    // BoxLayout. The 10000 width lets the row fill the panel.
                    this.setMaximumSize(new Dimension(10000, 35));
                    this.setMinimumSize(new Dimension(10000, 35));
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                    
                    Box line = Box.createHorizontalBox();
                    line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                    JLabel icon = new JLabel(SmartZoneIcons.getSourceIcon(s.readingType));
                    icon.setAlignmentX(JComponent.LEFT_ALIGNMENT);                  
                    line.add(icon);
                    line.add(Box.createHorizontalStrut(8));

                    JLabel name = new JLabel(s.name);
                    name.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                    line.add(name);
                    
                    JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"), buttonSmall);
                    deleteActionButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent a)
                        {
                            removeSource();
                        }
                    });
                    deleteActionButton.setToolTipText("Delete this source");
                    deleteActionButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                    
                    line.add(Box.createHorizontalGlue());
                    line.add(deleteActionButton);
                    add(line);
                }
                // Otherwise this is the row with the button for adding another data source.
                else
                {
                    // The add row leaves source null and offers only the + button.
                    this.parent = parent;
                    sourcePanel = which;
                    this.setMaximumSize(new Dimension(10000, 35));
                    this.setMinimumSize(new Dimension(10000, 35));
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                    
                    Box line = Box.createHorizontalBox();
                    line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                    JLabel icon = new JLabel("Add a data source");
                    icon.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                    line.add(icon);
                    
                    JButtonNormal addSourceBtn = new JButtonNormal(TR.get("+"), buttonSmall);
                    addSourceBtn.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent a)
                        {
                            addSource();
                        }
                    });
                    addSourceBtn.setToolTipText("Add Data Source");
                    addSourceBtn.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                    
                    line.add(Box.createHorizontalGlue());
                    line.add(addSourceBtn);
                    add(line);
                }
            }

			public void removeSource() {
			    parent.removeSource(source, sourcePanel);
			}
			
			public void addSource() {
			    parent.addSource(null);
			}
		}
	}
	
/**
 * Same layout as MultiSourceList, but holds the scenario actions chosen as targets.
 */
private class MultiTargetList extends JComponent
{
	private static final long serialVersionUID = 1L;

	protected ArrayList<ScenarioAction> selectedTargets = new ArrayList<ScenarioAction>();
	protected ListCellRenderer<ScenarioAction> targetCellRenderer = new SourceCellComponentRenderer<ScenarioAction>();

	private JPanel targetsPanel;
	private JScrollPane scrollPane;

	public MultiTargetList()
	{
		BoxLayout layout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
		this.setLayout(layout);
		this.setMinimumSize(new Dimension(1080,100));
		this.setMaximumSize(new Dimension(1080,5000));
		
		// We have a scrolling list of sources (initially empty)
		Box line =  Box.createHorizontalBox();
		targetsPanel = new JPanel();
		targetsPanel.setLayout(new BoxLayout(targetsPanel, BoxLayout.PAGE_AXIS));
		targetsPanel.setBorder(BorderFactory.createTitledBorder("Sensor Sources"));
		
		scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(600,200));
		scrollPane.setMaximumSize(new Dimension(600,300));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,0,0,0));
		scrollPane.setViewportView(targetsPanel);
		
		line = Box.createHorizontalBox();
		line.add(Box.createVerticalStrut(12));
		add(line);
		
		line = Box.createHorizontalBox();
		line.add(scrollPane);
		line.add(Box.createHorizontalGlue());
		add(line);
		
		TargetComponent addBtn = new TargetComponent(null, this, true, targetsPanel);
		targetsPanel.add(addBtn);
	}
	
	public void setTargetsFromIDs(String[] targets)
	{
		// As in setSourcesFromIDs, null keeps the current selection, while an empty array clears
		// it.
		if ( targets == null )
			return;
		
		selectedTargets.clear();
		
		// Result order follows getActions(1), and only actions with a non-null target can match.
		// Unknown and repeated IDs add nothing extra.
		for ( ScenarioAction act : getActions(1) )
		{
			// Linear search over the available targets
			if ( act.target != null )
				for ( String id : targets )
				{
					if ( id != null && id.equals(act.target) )
					{
						addTarget(act);
						break;
					}
				}
		}

		targetsPanel.revalidate();
	}
	
	public ArrayList<ScenarioAction> getTargets()
	{
		return selectedTargets;
	}
	
	public void removeTarget(ScenarioAction s)
	{
		for(Component c : targetsPanel.getComponents()) {
		    if(c instanceof TargetComponent) {
		    	TargetComponent dp = (TargetComponent) c;
		        // Identity match, as in MultiSourceList.removeSource.
		        if(s == dp.source) {
		            targetsPanel.remove(c);
		            selectedTargets.remove(s);
		        }
		    }
		}
		targetsPanel.revalidate();
		targetsPanel.repaint();
	}
	
	public void addTarget(ScenarioAction a)
	{
		if (a == null)
		{
			ScenarioAction[] actions = getActions(1);
			// Sorted in place before display. ScenarioAction must be Comparable, or this throws
			// ClassCastException.
			Arrays.sort(actions);
			ListDialog<ScenarioAction> dialog = new ListDialog<ScenarioAction>();
			ScenarioAction trgt = dialog.getSelection("Please select a target", "Select", actions, actionCellRenderer);
			if ( trgt == null )
				return;
			a = trgt;
		}
		
		TargetComponent newSource = new TargetComponent(a, this, false, targetsPanel);
		
		newSource.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		targetsPanel.add(newSource);
		targetsPanel.revalidate();
		targetsPanel.repaint();
		this.repaint();
		selectedTargets.add(a);
	}
	
	// Used in the multi-target component
	private class TargetComponent extends JComponent
	{
		private static final long serialVersionUID = 1L;

	    public ScenarioAction source;
        MultiTargetList parent;
        public JPanel sourcePanel;
	    
        /**
         * addButton true builds the add row and ignores s. Otherwise s must be non-null, since its
         * type and targetName are read.
         */
        @SuppressWarnings("serial")
        public TargetComponent(ScenarioAction s, MultiTargetList parent, boolean addButton, JPanel which)
        {
            // This constructor is used for existing targets
            if (!addButton)
            {
                source = s;
                this.parent = parent;
                sourcePanel = which;
                this.setMaximumSize(new Dimension(10000, 35));
                this.setMinimumSize(new Dimension(10000, 35));
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                
                Box line = Box.createHorizontalBox();
                line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                JLabel icon = new JLabel(SmartZoneIcons.getActionIcon(s.type));
                icon.setAlignmentX(JComponent.LEFT_ALIGNMENT);                  
                line.add(icon);
                line.add(Box.createHorizontalStrut(8));

                JLabel name = new JLabel(s.targetName);
                name.setAlignmentX(JComponent.LEFT_ALIGNMENT);
                line.add(name);
                
                JButtonNegativeAction deleteActionButton = new JButtonNegativeAction(TR.get("X"), buttonSmall);
                deleteActionButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent a)
                    {
                        removeSource();
                    }
                });
                deleteActionButton.setToolTipText("Delete this source");
                deleteActionButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                
                line.add(Box.createHorizontalGlue());
                line.add(deleteActionButton);
                add(line);
            }
            // Otherwise this is the row with the button for adding another target.
            else
            {
                this.parent = parent;
                sourcePanel = which;
                this.setMaximumSize(new Dimension(10000, 35));
                this.setMinimumSize(new Dimension(10000, 35));
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLoweredBevelBorder()));
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                
                Box line = Box.createHorizontalBox();
                line.setAlignmentX(JComponent.LEFT_ALIGNMENT);

                JLabel icon = new JLabel("Add a data source");
                icon.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                line.add(icon);
                
                JButtonNormal addSourceBtn = new JButtonNormal(TR.get("+"), buttonSmall);
                addSourceBtn.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent a)
                    {
                        addSource();
                    }
                });
                addSourceBtn.setToolTipText("Add Data Source");
                addSourceBtn.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
                
                line.add(Box.createHorizontalGlue());
                line.add(addSourceBtn);
                add(line);
            }
        }

		public void removeSource() {
		    parent.removeTarget(source);
		}
		
		public void addSource() {
		    parent.addTarget(null);
		}
	}
}

}
