package com.seltanex.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

import com.seltanex.info.Log;

/**
 * Loads an image (PNG, GIF, JPEG) by path: from the class path first, then from the file system.
 * A missing image gives a blank 16x16 placeholder.
 */
public final class EasyIcon {

	private EasyIcon() {}

	public static ImageIcon getIcon(String path) {
		URL url = EasyIcon.class.getClassLoader().getResource(path);
		if (url != null) return new ImageIcon(url);
		if (new File(path).isFile()) return new ImageIcon(path);
		Log.warn("EasyIcon", "Image %s not found; using a blank one.", path);
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
