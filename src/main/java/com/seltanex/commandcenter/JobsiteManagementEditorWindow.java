/*
 * Builds and runs a Swing editor window for one jobsite. The window has a title field, a
 * creation-date label, five scrolling asset columns (message boards, arrow boards, RSTs, cameras,
 * sensors) and Cancel/OK buttons. The constructor stores the candidate asset arrays and the
 * jobsite, builds the window, and then fills the columns from the jobsite's own lists. Each "+"
 * button runs addAsset, which lets the user pick from that column's source array, checks
 * availability with the owning page, and adds a row; each row's "X" runs deleteAsset. Both paths
 * keep addedAssets and deletedAssets as the set of changes, and OK packs everything into a fresh
 * JobsiteNode for the handler.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialogWithTypeModel;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class JobsiteManagementEditorWindow
{
//	scrollpane for existing parts of jobsite
	private Container sensorPane;
	/**
	 * One-row grid holding the five columns side by side; jobsite() revalidates it after loading
	 * rows.
	 */
	private Container assetsPane;
	private Container mbPane;
	private Container abPane;
	private Container rstPane;
	private Container cameraPane;
	
	/**
	 * Each scroll pane wraps the matching box and is scrolled to the bottom after a row is added.
	 */
	private JScrollPane sensorScrollPane;
	private JScrollPane mbScrollPane;
	private JScrollPane abScrollPane;
	private JScrollPane rstScrollPane;
	private JScrollPane cameraScrollPane;
	
//	GUI stuff
	private JFrame window;
	private JTextArea titleInput;
	private JLabel creationDateField;
	JLabel dateCreated;
	long creationDate; // ms since 1970, used to display a human-readable version
	/**
	 * Candidate assets offered in the pick dialog for each column, kept as passed to the
	 * constructor.
	 */
	public JobsiteAssetListItem[] sourceSensors;
	public JobsiteAssetListItem[] sourceMessageBoards;
	public JobsiteAssetListItem[] sourceArrowBoards;
	public JobsiteAssetListItem[] sourceRsts;
	public JobsiteAssetListItem[] sourceCameras;
	
	/**
	 * Working lists that mirror the rows currently shown; addAssetComponent appends to them,
	 * deleteAsset removes from them, and returnJobsite copies them into the result.
	 */
	private final ArrayList<JobsiteAssetListItem> sensors = new ArrayList<>();
	private final ArrayList<JobsiteAssetListItem> messageBoards = new ArrayList<>();
	private final ArrayList<JobsiteAssetListItem> arrowBoards = new ArrayList<>();
	private final ArrayList<JobsiteAssetListItem> rsts = new ArrayList<>();
	private final ArrayList<JobsiteAssetListItem> cameras = new ArrayList<>();
	
	/**
	 * Assets picked through a "+" button during this session; assets loaded by jobsite() are not
	 * put here.
	 */
	private final ArrayList<JobsiteAssetListItem> addedAssets = new ArrayList<JobsiteAssetListItem>();
	
	//A list of the assets that are deleted whilst editing the jobsite (a subset of all the assets which the jobsite has)
	private final ArrayList<JobsiteAssetListItem> deletedAssets = new ArrayList<JobsiteAssetListItem>();

	/**
	 * Jobsite being edited; its parent, ids, org and flags are carried over into the node built on
	 * OK.
	 */
	private final JobsiteNode currentJobsite;

	/**
	 * Receives the newly built JobsiteNode once OK passes validation.
	 */
	Consumer<JobsiteNode> handler;
	/**
	 * Owning page, used to check whether an asset is free and to show the error when it is not.
	 */
	JobsiteManagementPage jobsitePage; 

	
// create the jobsite window (new jobsite or jobsite to be edited)
	public JobsiteManagementEditorWindow(
		JobsiteAssetListItem[] sensors,
		JobsiteAssetListItem[] mbs,
		JobsiteAssetListItem[] abs,
		JobsiteAssetListItem[] rsts,
		JobsiteAssetListItem[] cameras,
		JobsiteNode jobsite,
		Consumer<JobsiteNode> handler,
		JobsiteManagementPage jobsitePage)
	{
		this.handler = handler;
		this.jobsitePage = jobsitePage;
		this.sourceSensors = sensors;
		this.sourceMessageBoards = mbs;
		this.sourceArrowBoards = abs;
		this.sourceRsts = rsts;
		this.sourceCameras = cameras;
		this.currentJobsite = jobsite;
		// createGUI must run before jobsite(), because jobsite() adds rows into the panes that
		// createGUI creates.
		createGUI();
		if (jobsite != null) {
			jobsite(jobsite);
		}
		else {
			// Queued on the event thread through showInfo, so it appears after the window is
			// built.
			showInfo("Creating a new jobsite will affect billing.");
		}
	}


//	make window
	public void createGUI()
	{
		// True only for an existing, enabled jobsite with a non-empty id; it picks each "+"
		// button's tooltip and is passed to setEnabled below. addAsset repeats the same test
		// before adding anything.
		boolean canAdd = (currentJobsite != null
			&& currentJobsite.id != null
			&& !"".equals(currentJobsite.id)
			&& currentJobsite.enabled);

		window = new JFrame(TR.get("Jobsite Editor"));
		Container mainPane = window.getContentPane();
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
		
	//	title line
		Box title_pane = Box.createHorizontalBox();
		mainPane.add(title_pane);
			title_pane.add(new JLabel(TR.get("Title:")+" "));
			titleInput = new JTextArea();
			title_pane.add(titleInput);	
			
		//	date created line
		Box date_created_pane = Box.createHorizontalBox();
		mainPane.add(date_created_pane);
		// Set to the current time whenever the window is built; jobsite() does not change it, so
		// edited jobsites also show the time the editor was opened.
		creationDate = System.currentTimeMillis();
		creationDateField = new JLabel(TR.get("Jobsite Creation Date: ")+new Date(creationDate));
		date_created_pane.add(creationDateField);
		
		//	main part of window
		assetsPane = new Container();
		// Columns fill the five equal cells in the order they are added: message boards, arrow
		// boards, RSTs, cameras, sensors.
		assetsPane.setLayout(new GridLayout(1, 5));
		mainPane.add(assetsPane);
			
		SmartzoneGuiConstants.JButtonNormal b;
			//	Message Boards (MBs)
			mbPane = Box.createVerticalBox();
			mbScrollPane = new JScrollPane(mbPane);
			// A preferred size far beyond the window lets the layout size the pane by the space
			// available rather than by its rows.
			mbScrollPane.setPreferredSize(new Dimension(10000, 10000));
			mbScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			mbScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			mbScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Message Boards")));
			assetsPane.add(mbScrollPane);
			
			// b is reused for every column; each listener captures its own column's source array,
			// list, pane and scroll pane, not b.
			b = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
			if (canAdd) {
				b.setToolTipText("Add a Message Board to this jobsite");
			} else {
				b.setToolTipText("A Message Board can be added only after a new jobsite has been created, commited, and not marked as 'deleted'");
			}
			mbPane.add(b);
				b.addActionListener(a ->
				{
					addAsset("Select a Message Board", sourceMessageBoards, messageBoards, mbPane, mbScrollPane);
				});
				b.setEnabled(canAdd);

			//	Arrow Boards (ABs)
			abPane = Box.createVerticalBox();
			abScrollPane = new JScrollPane(abPane);
			abScrollPane.setPreferredSize(new Dimension(10000, 10000));
			abScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			abScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			abScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Arrow Boards")));
			assetsPane.add(abScrollPane);

			b = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
			if (canAdd) {
				b.setToolTipText("Add an Arrow Board to this jobsite");
			} else {
				b.setToolTipText("An Arrow Board can be added only after a new jobsite has been created, commited, and not marked as 'deleted'");
			}
			abPane.add(b);
				b.addActionListener(a ->
				{
					addAsset("Select an Arrow Board", sourceArrowBoards, arrowBoards, abPane, abScrollPane);
				});
				b.setEnabled(canAdd);

			//	RSTs
			rstPane = Box.createVerticalBox();
			rstScrollPane = new JScrollPane(rstPane);
			rstScrollPane.setPreferredSize(new Dimension(10000, 10000));
			rstScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			rstScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			rstScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("RSTs")));
			assetsPane.add(rstScrollPane);

			b = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
			if (canAdd) {
				b.setToolTipText("Add an RST to this jobsite");
			} else {
				b.setToolTipText("An RST can be added only after a new jobsite has been created, commited, and not marked as 'deleted'");
			}
			rstPane.add(b);
				b.addActionListener(a ->
				{
					addAsset("Select an RST", sourceRsts, rsts, rstPane, rstScrollPane);
				});
				b.setEnabled(canAdd);
				
			//	Cameras
			cameraPane = Box.createVerticalBox();
			cameraScrollPane = new JScrollPane(cameraPane);
			cameraScrollPane.setPreferredSize(new Dimension(10000, 10000));
			cameraScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			cameraScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			cameraScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Cameras")));
			assetsPane.add(cameraScrollPane);

			b = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
			if (canAdd) {
				b.setToolTipText("Add a Camera to this jobsite");
			} else {
				b.setToolTipText("A Camera can be added only after a new jobsite has been created, commited, and not marked as 'deleted'");
			}
			cameraPane.add(b);
				b.addActionListener(a ->
				{
					addAsset("Select a Camera", sourceCameras, cameras, cameraPane, cameraScrollPane);
				});
				b.setEnabled(canAdd);

			//	Sensors
			sensorPane = Box.createVerticalBox();
			sensorScrollPane = new JScrollPane(sensorPane);
			sensorScrollPane.setPreferredSize(new Dimension(10000, 10000));
			sensorScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			sensorScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			sensorScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Sensors")));
			assetsPane.add(sensorScrollPane);

		b = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
			if (canAdd) {
				b.setToolTipText("Add a Sensor to this jobsite");
			} else {
				b.setToolTipText("A Sensor can be added only after a new jobsite has been created, commited, and not marked as 'deleted'");
			}
			sensorPane.add(b);
				b.addActionListener(a ->
				{
					addAsset("Select a Sensor", sourceSensors, sensors, sensorPane, sensorScrollPane);
				});
			
		//	footer
		Box footer = Box.createHorizontalBox();
		mainPane.add(footer);
			footer.add(Box.createHorizontalGlue());
			JButtonNegativeAction cancelButton = new JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonLarge);
				// Cancel disposes without calling the handler, so the working lists are dropped,
				// but any unitData organization already set in addAsset stays changed.
				cancelButton.addActionListener(a -> window.dispose());
			footer.add(cancelButton);
			footer.add(Box.createHorizontalStrut(16));
			JButtonNormal okButton = new JButtonNormal(TR.get("OK"), SmartzoneGuiConstants.buttonLarge);
				okButton.addActionListener(a -> returnJobsite());
			footer.add(okButton);
			
		// Location is set after the window is shown, placing its top-left corner at the mouse
		// pointer.
		window.setSize(new Dimension(1280, 640));
		window.setVisible(true);
		window.setLocation(MouseInfo.getPointerInfo().getLocation());
	
	}

	
//	let the user pick an asset from the source list and add it to the jobsite
	private void addAsset(String text, JobsiteAssetListItem[] sources, ArrayList<JobsiteAssetListItem> currentList, Container c, JScrollPane sp)
	{
		ListDialogWithTypeModel<JobsiteAssetListItem> dialog = new ListDialogWithTypeModel<JobsiteAssetListItem>(true);
		// If nothing is selected, the null result makes the test below skip the rest of the
		// method.
		JobsiteAssetListItem selection = dialog.getSelection(text, "Add", sources, null);
		
		
		// Same condition as canAdd in createGUI, so nothing is added for a jobsite that has no id
		// yet or is not enabled.
		if (selection != null 
				&& currentJobsite != null 
				&& currentJobsite.id != null 
				&& !"".equals(currentJobsite.id)
				&& currentJobsite.enabled) {
			// The row and bookkeeping happen only when the page reports the asset as free;
			// otherwise the page shows an error and nothing changes.
			if(jobsitePage.checkAssetAvailability(selection)) {
				addAssetComponent(selection, currentList, c, sp);
			
			// The contains test keeps addedAssets free of repeats when the same asset is picked
			// twice.
			if(addedAssets != null && !addedAssets.contains(selection)) {
			//	mark powerUnit asset to this jobsite (organization) 
				if (selection.unitData != null)
					selection.unitData.solarnetOrganization = (currentJobsite != null ? currentJobsite.id : null);
				addedAssets.add(selection);	
			}
			//	check whether asset had been marked as a deleted asset - this is the case if the
            //  user has deleted and then re-added the same unit, remove the unit from the deleted assets.
			if(deletedAssets != null  && deletedAssets.size() > 0 && deletedAssets.contains(selection)) {
				deletedAssets.remove(selection);
			}	
			} else {
				jobsitePage.showError("ERROR: The unit selected has already been assigned to a different jobsite.");	
			}
			
		}
	}

//	add a line showing the asset, with a button to remove it
	private void addAssetComponent(JobsiteAssetListItem item, ArrayList<JobsiteAssetListItem> currentList, Container c, JScrollPane sp)
	{
		// One row: a small "X" button followed by a label with the asset name, left-aligned in the
		// column.
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		line.setAlignmentX(Component.LEFT_ALIGNMENT);

		JButtonNegativeAction delete = new JButtonNegativeAction("X", SmartzoneGuiConstants.buttonSmall);
		// The lambda captures this row and its list and container, so the click removes exactly
		// this row.
		delete.addActionListener(a -> deleteAsset(currentList, c, item, line));
		delete.setToolTipText("Remove this asset from the jobsite.");
		line.add(delete);

		JLabel l = new JLabel(item.name);
		l.setToolTipText(item.name);
		line.add(l);
		// Appending here means both user adds and jobsite() loading fill the working lists.
		currentList.add(item);
		c.add(line);
		c.revalidate();
		c.repaint();

			// Set the scroll position to the lower most part of the scroll pane.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JScrollBar sbr = sp.getVerticalScrollBar();
				sbr.setValue(sbr.getMaximum());
			}
		});

	}

	
//	remove an asset from the jobsite
	private void deleteAsset(ArrayList<JobsiteAssetListItem> currentList, Container c, JobsiteAssetListItem se, JPanel line)
	{
			// ArrayList.remove(Object) drops the first element equal to se.
			currentList.remove(se);
			c.remove(line);
			c.revalidate();
			c.repaint();
		
		if(deletedAssets != null && !deletedAssets.contains(se)) {
		}
		// Every removal is recorded, including assets that were loaded from the jobsite rather
		// than added in this session.
		deletedAssets.add(se);	
		
		//	check whether asset had been marked as an added asset
        //  user has added and then deleted the same unit, remove the unit from the added assets.
		if(addedAssets != null && addedAssets.size() > 0 && addedAssets.contains(se)) {
			addedAssets.remove(se);
		}	
	}

	/**
	 * Check for a valid title: has some text, and is unique within the set of siblings
	 * @return the validation status
	 */
	private boolean validateJobsiteTitle() {
		// Trimmed first, so a title of only spaces counts as empty.
		String title = titleInput.getText().trim();
		
		if(title.length() < 1) {
			return false;
		}
		
		//	check that the title is unique (within the jobsite parent)
		for (JobsiteNode j : currentJobsite.parent.children) {
			if (j != currentJobsite) {
				if (j.name.equals(title)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
//	create the new or edited jobsite and return to the jobsite management page
	private void returnJobsite()
	{
		//validate the title of the new jobsite
		if(!validateJobsiteTitle()) {
			// Returns with the window still open so the user can correct the title.
			CommandCenter.alert("Please enter a unique title for this jobsite.");
			return;
		}
		
		// A new node is filled rather than changing currentJobsite, so the caller gets both and
		// decides what to keep.
		JobsiteNode jobsite = new JobsiteNode();
		
		//	pack up the edited jobsite updated info
		jobsite.parent = currentJobsite.parent;
		jobsite.parentOrgId = currentJobsite.parentOrgId;
		jobsite.canReturnToParent = currentJobsite.canReturnToParent;
		jobsite.org = currentJobsite.org;
		jobsite.isSubOrg = currentJobsite.isSubOrg;
		jobsite.id = currentJobsite.id;
		// Stored trimmed, matching the text that validateJobsiteTitle checked.
		jobsite.name = titleInput.getText().trim();

		// JobsiteNode's constructor creates empty lists, so each destination exists; items are
		// shared, not duplicated.
		copyAssetList(jobsite.sensors, this.sensors);
		copyAssetList(jobsite.messageBoards, this.messageBoards);
		copyAssetList(jobsite.arrowBoards, this.arrowBoards);
		copyAssetList(jobsite.rsts, this.rsts);
		copyAssetList(jobsite.cameras, this.cameras);
		copyAssetList(jobsite.addedAssets, this.addedAssets);
		copyAssetList(jobsite.deletedAssets, this.deletedAssets);

		// The window closes before the handler runs.
		window.dispose();
		this.handler.accept(jobsite);
	}
	
	// copy jobsite assets data to new jobsite
	private void copyAssetList(List<JobsiteAssetListItem> dest, List<JobsiteAssetListItem> src) {
		// Clearing first makes dest hold exactly src's elements in src's order.
		dest.clear();
		dest.addAll(src);
	}
	
//	fill the editor window with the given jobsite's title and assets
	public void jobsite(JobsiteNode jobsite)
	{
		this.titleInput.setText(jobsite.name);
		
		// Each list may be null and is then skipped. Rows go through addAssetComponent, which
		// fills the working lists but not addedAssets, so loaded assets do not count as changes.
		if(jobsite.sensors != null) {
			for(JobsiteAssetListItem item : jobsite.sensors)
				addAssetComponent(item, this.sensors, sensorPane, sensorScrollPane);	
		}
		
		if(jobsite.messageBoards != null) {
			for(JobsiteAssetListItem item : jobsite.messageBoards)
				addAssetComponent(item, this.messageBoards, mbPane, mbScrollPane);
		}
		
		if(jobsite.arrowBoards != null) {
			for(JobsiteAssetListItem item : jobsite.arrowBoards)
				addAssetComponent(item, this.arrowBoards, abPane, abScrollPane);
		}
		
		if(jobsite.rsts != null) {
			for(JobsiteAssetListItem item : jobsite.rsts)
				addAssetComponent(item, this.rsts, rstPane, rstScrollPane);
		}
		
		if(jobsite.cameras != null) {
			for(JobsiteAssetListItem item : jobsite.cameras)
				addAssetComponent(item, this.cameras, cameraPane, cameraScrollPane);
		}
		// Re-lays out the whole grid once after all columns are filled.
		assetsPane.revalidate();
	}
	
//	show an info message
	public void showInfo(String s)
	{
		// AlertPopup is posted to the event thread with the information-message type.
		SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.INFORMATION_MESSAGE));
	}
	
}
