/*
 * Maps numeric source-type and action-type codes to icons, loading each image once through
 * EasyIcon or SvgIcon and keeping it in a static 256-slot array indexed by the code. Source
 * lookups fall back to the radar image for negative or unmapped codes, while action lookups have
 * no fallback.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.EasyIcon;
import com.seltanex.util.SvgIcon;

import javax.swing.Icon;

/**
 * Helper class to get to the appropriate icon.
 * The caches are not synchronized; concurrent calls may load the same icon twice.
 */
public final class SmartZoneIcons {
	
	/**
	 * Indexed directly by type, so codes above 255 throw ArrayIndexOutOfBoundsException.
	 */
	final static Icon[] sourceCache = new Icon[256];
	final static Icon[] actionCache = new Icon[256];
	
	public static Icon getSourceIcon(int type) {
		// Negative codes cannot index the cache, so they load the radar icon on every call instead
		// of caching it.
		if(type < 0) {
			return  EasyIcon.getIcon("images/icon_radar.png");
		}
		
		if(sourceCache[type] != null) return sourceCache[type];
		
		if(type == 2) { 
			sourceCache[type] =  EasyIcon.getIcon("images/icon_calendar.png");
		}
		
		if(type == 0 || type == 6 || type == 7 || type == 9 || type == 10
                        || type == 8 || type == 11
                        || type == 12 || type == 13 || type == 14
                        || type == 21
		) {
			sourceCache[type] = EasyIcon.getIcon("images/icon_radar.png");
		}

		if(type == 5 || type == 4) {
			sourceCache[type] = EasyIcon.getIcon("images/icon_clock.png");
		}

		if(type == 1) sourceCache[type] = EasyIcon.getIcon("images/icon_thermometer.png");
		
		if(type == 3) sourceCache[type] = EasyIcon.getIcon("images/icon_clock.png");
		
		if(type == 128) sourceCache[type] = EasyIcon.getIcon("images/icon_average.png");
		
		if(type == 130) sourceCache[type] = EasyIcon.getIcon("images/icon_max.png");
		
		if(type == 129) sourceCache[type] = EasyIcon.getIcon("images/icon_min.png");
		
                if(type == 23) sourceCache[type] = EasyIcon.getIcon("images/icon_workzone_active_switch.png");
                
                if(type == 22) sourceCache[type] = EasyIcon.getIcon("images/icon_gps3.png");
                
                // Any code in 0-255 not matched above still gets the radar image and is cached
                // like the others.
                if(sourceCache[type] == null) sourceCache[type] = EasyIcon.getIcon("images/icon_radar.png");
                
		return sourceCache[type];
	}

	public static Icon getActionIcon(int type) {
		
		// No range check here: negative codes or codes above 255 throw. Codes other than 0-5 leave
		// the slot null, so those lookups return null and repeat the tests on every call.
		if(actionCache[type] != null) return actionCache[type];
		
		if(type == 0) { 
			actionCache[type] =  EasyIcon.getIcon("images/icon_email.png");
		}
		
		if(type == 1) {
			actionCache[type] = EasyIcon.getIcon("images/icon_message_board.png");
		}
		if(type == 2) {
			actionCache[type] = EasyIcon.getIcon("images/icon_arrow_board.png");
		}
		if(type == 3) {
			actionCache[type] = EasyIcon.getIcon("images/icon_slt.png");
			System.out.println("Going with icon " + actionCache[type]);
		}
		
		if(type == 4) {
			// Codes 4 and 5 load SVG files through SvgIcon instead of EasyIcon.
			actionCache[type] = SvgIcon.getIcon("images/at-work.svg", 60, null);
			System.out.println("Going with icon " + actionCache[type]);
		}
		
		if(type == 5) {
			actionCache[type] = SvgIcon.getIcon("images/drone-icon.svg", 60, null);
			System.out.println("Going with icon " + actionCache[type]);
		}
		return actionCache[type];
	}
}
