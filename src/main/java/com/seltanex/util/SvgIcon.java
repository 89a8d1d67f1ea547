package com.seltanex.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

import com.seltanex.info.Log;

/**
 * An icon drawn from an SVG file (class path first, then file system), rendered by Batik at the
 * SVG's own size or at a given width or height, keeping the aspect ratio. A missing or unreadable
 * SVG gives a blank icon.
 */
public class SvgIcon implements Icon {
	private final String path;
	private final BufferedImage image;

	/** Declares the Batik exception its callers catch; a failed rendering still gives a blank icon. */
	public SvgIcon(String path) throws TranscoderException {
		this(path, null, null);
	}

	/** Width wins when both are given; with neither, the SVG's own size is used. */
	private SvgIcon(String path, Integer width, Integer height) {
		this.path = path;
		this.image = render(path, width, height);
	}

	public static SvgIcon getIcon(String path, Integer width, Integer height) {
		return new SvgIcon(path, width, height);
	}

	/** The same SVG rendered again at the new size. */
	public SvgIcon scaleTo(Integer width, Integer height) {
		return new SvgIcon(path, width, height);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.drawImage(image, x, y, null);
	}

	@Override
	public int getIconWidth() {
		return image.getWidth();
	}

	@Override
	public int getIconHeight() {
		return image.getHeight();
	}

	private static BufferedImage render(String path, Integer width, Integer height) {
		try {
			URL url = SvgIcon.class.getClassLoader().getResource(path);
			if (url == null && new File(path).isFile()) url = new File(path).toURI().toURL();
			if (url == null) throw new java.io.FileNotFoundException(path);
			Renderer r = new Renderer();
			if (width != null) r.addTranscodingHint(ImageTranscoder.KEY_WIDTH, width.floatValue());
			else if (height != null) r.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, height.floatValue());
			r.transcode(new TranscoderInput(url.toString()), null);
			return r.image;
		} catch (Exception ex) {
			Log.warn("SvgIcon", "Can't render %s (%s); using a blank icon.", path, ex);
			int side = Math.max(1, width != null ? width : height != null ? height : 16);
			return new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
		}
	}

	private static final class Renderer extends ImageTranscoder {
		BufferedImage image;

		@Override
		public BufferedImage createImage(int w, int h) {
			return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}

		@Override
		public void writeImage(BufferedImage img, TranscoderOutput out) throws TranscoderException {
			image = img;
		}
	}
}
