package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node in the jobsite tree. Every list and map is created empty, so none of them is ever null
 * after construction.
 */
public class JobsiteNode
{
	// parent address
	public JobsiteNode parent;

	/**
	 * Storage for children of this node
	 */
	public List<JobsiteNode> children;

	//	parent organization ID
	public String parentOrgId;

	//	organisation data and jobsite data (if appropriate)
	public MsgOrganizationList.Organization org;
	
	/**
	 * Flag indicating whether this jobsite is also a sub-organization
	 */
	public boolean isSubOrg;

	/**
	 * Whether the controller can navigate back to the parent of this
	 */
	public boolean canReturnToParent;

	public String name;
	public boolean enabled;
	public String id; 

	//	jobsite assets
	public List<JobsiteAssetListItem> sensors;
	public List<JobsiteAssetListItem> messageBoards;
	public List<JobsiteAssetListItem> arrowBoards;
	public List<JobsiteAssetListItem> rsts;
	public List<JobsiteAssetListItem> cameras;
	
//	assets added to and removed from this jobsite
	public List<JobsiteAssetListItem> addedAssets;
	public List<JobsiteAssetListItem> deletedAssets;

	
	// solarnet ID / power unit data
	public Map<String, PowerUnit> powerUnitsBySolarnetId;

	// solarnet ID / ITS source info
	public Map<String, MsgItsDataSources.ItsSource> itsSources;

	// solarnet ID / ITS sensor info
	public Map<String, MsgItsDataSources.ItsSensor> itsSensors;

		
	/**
	 * With no organisation, id and name stay null and enabled stays false. The editor then
	 * disables adding assets.
	 */
	public JobsiteNode()
	{
		this(null);
	}
	
	public JobsiteNode(MsgOrganizationList.Organization org)
	{
		children = new ArrayList<>();
		
		sensors = new ArrayList<>();
		messageBoards = new ArrayList<>();
		arrowBoards = new ArrayList<>();
		rsts = new ArrayList<>();
		cameras = new ArrayList<>();

		addedAssets = new ArrayList<>();
		deletedAssets = new ArrayList<>();

		powerUnitsBySolarnetId = new HashMap<>();
		itsSources = new HashMap<>();
		itsSensors = new HashMap<>();
		
		this.org = org;
		// id, enabled and name are taken from the organisation only when one is given.
		if(org != null ) {
			this.id =  org.id;
			this.enabled = org.enabled;
			this.name = org.name;
		}
	}
}
