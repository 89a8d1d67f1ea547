/*
 * Scales an icon to a target size keeping its aspect ratio: ImageIcon by resampling, SvgIcon by
 * delegation, and any other icon is returned as is.
 */
package com.seltanex.util;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtilities {
	public static Icon scaleIconToTargetSize(Icon source, Integer targetWidth, Integer targetHeight) {
		Icon result = source;
		
		if(source instanceof ImageIcon) {
			Image image = ((ImageIcon) source).getImage();
			
			float factor;
			// Width wins when both are given; a 200x100 image with width 50 gives factor 0.25 and
			// a 50x25 result.
			if(targetWidth != null) {
				factor = (float)targetWidth / image.getWidth(null);
			}
			else {
			    factor = (float)targetHeight / image.getHeight(null);
			}
			
			result = new ImageIcon(image.getScaledInstance(Math.round(image.getWidth(null) * factor), Math.round(image.getHeight(null) * factor), Image.SCALE_SMOOTH));
		} else if(source instanceof SvgIcon) {
			result = ((SvgIcon) source).scaleTo(targetWidth, targetHeight);
			
		}
		
		return result;
	}
	
}
