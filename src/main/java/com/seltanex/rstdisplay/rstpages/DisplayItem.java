package com.seltanex.rstdisplay.rstpages;

/**
 * One menu line. Setters that return this are meant to be chained while building a page.
 */
public class DisplayItem
{
	
	private String text = "DEFAULT"; // Text on screen
	private String confirmText = "ARE YOU SURE?";
	private int depth = 0; // How much to indent if any
	private boolean readOnly = true; // Can the text not be changed?
	private int linkedPageID = 0; // ID of the linked page
	private boolean action = false; // Does it respond to an enter?
	private boolean confirmAction = false; // Does it prompt a confirmation first?
	private boolean hasLinkedPage = false; // Does it link to another page?
	private boolean isEditable = false; // Is this editable?
	private boolean isMultiStageEdit = false; // Does this have a multi stage edit?
	private boolean confirmEdit = true; // Does it prompt a confirmation for an edit?
	private boolean allowEarlyFinish = false; // Can the edit be finished early via enter?
	private boolean forceEditDone = false; // Force edit done?
	private boolean isStart = false; // Does it "start" a menu?
	private String dataText = ""; // text data
	private int dataInt = 0; // int data
	private boolean hasData = false; // Does it have data associated?
	/**
	 * Starts true, so a new item reports "0" from getData until a float or String is set.
	 */
	private boolean numericData = true; // Is the data an integer?
	private String units = ""; // mph fpm or some such units
	private boolean hasUnits = false; // Is it units?
	private boolean floatData = false; // Is the data a float?
	private float dataFloat = 0; // float data
	private int editIndex = 0; // for displaying edit text
	private int multiEditLength = 0; // number of data sets
	private int multiEditIndex = 0; // current data set
	private String userTextData; // User instructions for unique action
	public boolean overflow = false; // Is the text too long to fit on one line?
	private boolean displayBattery = false; // Is this a battery item?
	
	// Constructor
	public DisplayItem()
	{
		
	}
	
	public void setUserTextData( String newdata) { userTextData = newdata; }
	
	public String getUserTextData() { return userTextData; }
	
	// For setting up whether item can display the battery percentage.
	public DisplayItem setDisplayBattery()
	{
		displayBattery = true;
		return this;
	}
	
	public boolean displaysBattery() { return displayBattery; }
	
	public DisplayItem setConfirmEdit(boolean confirm)
	{
		confirmEdit = confirm;
		return this;
	}
	
	public boolean getConfirmEdit() { return confirmEdit; }
	
	// Sets the text, plain and simple.
	public void setText(String text)
	{
		this.text = text;
	}
	public String getText() 
	{ 
		return text;
	}
	
	// Sets the indention of the text, in case we need a "sub category"
	public void setDepth(int depth)
	{
		this.depth = depth;
	}
	public int getDepth()
	{
		return depth;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * 
	 * @param linkID Menu ID to link to
	 * @return DisplayItem for chaining
	 */
	public DisplayItem setLink(int linkID)
	{
		linkedPageID=linkID;
		hasLinkedPage=true;
		return this;
	}
	
	public boolean hasLink() { return hasLinkedPage; }
	
	public int getLink() { return linkedPageID; }
	
	/**
	 * @param units   MPH or FPM
	 * @return DisplayItem for chaining
	 */
	public DisplayItem setUnits(String units)
	{
		this.units = units;
		hasUnits = true;
		return this;
	}
	public String getUnits() { return units; }
	public boolean hasUnits() { return hasUnits; }
	public DisplayItem removeUnits()
	{
		units = "";
		hasUnits = false;
		return this;
	}
	
	/**
	 * 
	 * @return DisplayItem for chaining
	 */
	public DisplayItem addAction()
	{
		action = true;
		return this;
	}
	
	/**
	 * 
	 * @param confirm
	 * @return DisplayItem for chaining
	 */
	public DisplayItem addAction(boolean confirm)
	{
		action = true;
		confirmAction = confirm;
		return this;
	}
	
	/**
	 * 
	 * @return DisplayItem for chaining
	 */
	public DisplayItem removeAction()
	{
		action = false;
		return this;
	}
	
	/**
	 * 
	 * @return Display Item for chaining
	 */
	public DisplayItem addConfirmAction()
	{
		// Confirm-action and plain action are kept exclusive. actionConfirmed swaps back to a
		// plain action.
		confirmAction = true;
		action = false;
		return this;
	}
	
	/**
	 * 
	 * @param confirm
	 * @return Display Item for chaining
	 */
	public DisplayItem addConfirmAction(boolean confirm)
	{
		confirmAction = confirm;
		action = false;
		return this;
	}
	
	public DisplayItem addConfirmAction(String confirmText)
	{
		confirmAction = true;
		action = false;
		this.confirmText = confirmText;
		return this;
	}
	
	public String getConfirmText() { return confirmText; }
	
	public void setConfirmText(String confirmText) { this.confirmText = confirmText; }
	
	/**
	 * After this the item acts as a plain action. addConfirmAction has to be called again to ask
	 * for confirmation next time.
	 */
	public DisplayItem actionConfirmed()
	{
		confirmAction = false;
		action = true;
		return this;
	}
	
	public boolean hasAction() { return action; }
	
	public boolean hasConfirmAction() { return confirmAction; }
	
	public boolean hasData() { return hasData; }
	
	/**
	 *	Changes text into an editable field. 
	 * @param editable
	 * @return DisplayItem for chaining
	 */
	public DisplayItem setEditable(boolean editable) {
		isEditable = editable;
		hasData=editable; 
		editIndex=depth+text.length()+2; 
		return this; 
	}
	// same as setEditable except a multi-stage
	public DisplayItem setEditableMultiStage(boolean editable, int dataSetLength) { 
		isEditable = editable;
		isMultiStageEdit = editable;
		multiEditLength = dataSetLength;
		hasData=editable; 
		editIndex=depth+text.length()+2; 
		return this; 
	}
	
	public int getEditIndex() { return editIndex; }
	
	public int getMultiEditLength() { return multiEditLength; }
	
	public int getMultiEditIndex() { return multiEditIndex; }
	
	/**
	 * One-shot flag, cleared by the next isEditDone call.
	 */
	public void forceEditDone() { forceEditDone = true; };
	/**
	 * Can be called from sign pages to check if edit is done
	 * @return
	 */
	public boolean isEditDone()
	{
		if( forceEditDone)
		{
			forceEditDone = false;
			return true;
		}
		else if( multiEditIndex >= multiEditLength)
		{
			return true;
		}
		else
		{
			
			return false;
		}
	}
	
	/**
	 * To flag for CharCell that it should change the warning text to finish 
	 * on final edit index
	 * @return
	 */
	public boolean onLastEditIndex()
	{
		if( multiEditIndex+1 >= multiEditLength )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public DisplayItem allowEarlyFinish(boolean allow)
	{
		allowEarlyFinish = allow;
		return this;
	}
	
	public boolean allowsEarlyFinish() { return allowEarlyFinish; }
	
	/**
	 * The int check comes first. Only a float or String setData clears numericData.
	 */
	public String getData()
	{
		if( numericData )
		{
				return Integer.toString(dataInt);
		}
		else if( floatData )
		{
				return Float.toString(dataFloat);
		}
		return dataText;
	}
	
	public String getStringData()
	{
		if( numericData )
		{
			return "";
		}
		return dataText;
	}
	
	public int getIntData()
	{
		if( numericData )
		{
			return dataInt;
		}
		return 0;
	}
	
	public DisplayItem setMultiEditIndex(int index) 
	{
		multiEditIndex = index;
		return this;
	}
	
	public DisplayItem setData( int data)
	{
		hasData=true;
		numericData = true;
		dataInt = data;
		return this;
	}
	
	public DisplayItem setData( float data)
	{
		hasData = true;
		numericData = false;
		floatData = true;
		dataFloat = data;
		return this;
	}
	
	/**
	 * Stored upper-cased. A null argument throws NullPointerException.
	 */
	public DisplayItem setData( String data)
	{
		data = data.toUpperCase();
		hasData=true;
		numericData = false;
		dataText = data;
		return this;
	}
	
	public boolean isEditable()
	{
		return isEditable;
	}
	
	public boolean isMultiStageEditable()
	{
		return isMultiStageEdit;
	}
	
	public void setStart()
	{
		isStart = true;
	}
	
	public boolean isStart() { return isStart; }
	
	/**
	 * Text is compared with ==, so two items match only when they hold the same String instance
	 * and the same depth.
	 */
	@Override
	public boolean equals(Object o) {
	   if (o == this) {
	      return true;
	   }
	 
	   if (!(o instanceof DisplayItem)) {
	      return false;
	   }
	   
	   DisplayItem c = (DisplayItem ) o;
	   
	   // Compare the data members and return accordingly 
	   return c.text == this.text
	        && c.depth == this.depth;
	}
	
	/**
	 * Indents by one space per depth level. For example, depth 2 and "HOUR" give "  HOUR".
	 */
	public String toString()
	{
		String objectString = "";
		for( int i=0;i<depth;i++)
		{
			objectString += " ";
		}
		objectString += text;
		return objectString;
	}
		
}
