package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * Arrow boards. Their ids are strings starting with "AB-".
 */
public class ArrowBoard
{
	@Entity(noClassnameStored=true)
	public static class ArrowBoardInfo extends AssetInfo
	{
		@Id
		public String id;
	}
}
