package com.seltanex.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and files with one of the given extensions
 * (compared without case, given without the dot).
 */
public class ExtensionFilter extends FileFilter {
	private final String description;
	private final String[] extensions;

	public ExtensionFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		String name = f.getName().toLowerCase();
		for (String ext : extensions) {
			if (name.endsWith("." + ext.toLowerCase())) return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
