/*
 * Holds a bitmap message page and converts it between three forms: a packed bit stream read from a
 * DataInput or written to a DataOutput, a PictureElement grid, and the JSON page model. The binary
 * constructor keeps only the packed bytes. getPixelData unpacks them on its first call and caches
 * the grid in pxData, and draw, hashCode, toString, the frame iterator and the JSON export all
 * reach the pixels through it. write reuses the packed bytes when they exist and otherwise packs
 * pxData. frameIterator builds a one-frame iterator that fits the image to the requested display
 * size and caches it until dispose or invalidateDisplayCaches clears it.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.render.TrueColorPictureElement;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.TextReplacer;

import dev.morphia.annotations.Embedded;
import dev.morphia.annotations.Transient;

import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

@Embedded
public final class Image extends MessageData
{
	// STATIC DATA
	
	private static final int bitMask[] = {0,1,3,7,15,31,63,127,255};

	/**
	 * write stores each dimension as two bytes, high byte first, so only the low 16 bits of a
	 * dimension survive a write/read round trip.
	 */
	public int height, width;
	/**
	 * A bitsPerPixel of 1 takes the fast monochrome paths; other depths go through readPixel,
	 * which compares this value with bitsPerColor.
	 */
	public byte bitsPerPixel, bitsPerColor;
	/**
	 * Null when the JSON constructor finds no text areas; write then emits a count of 0.
	 */
	@Embedded
	public TextAreaBlock[] textAreas; // can be null

	/**
	 * Packed pixels exactly as read from the stream; stays null for images built from a grid,
	 * which makes write pack pxData instead.
	 */
	private byte[] serializedData = null;
	/**
	 * Carried in header bytes 6 to 8 with the low byte first.
	 */
	private int transparentRGB;
	/**
	 * Not persisted; getPixelData rebuilds it from serializedData when it is null.
	 */
	@Transient
	private PictureElement[][] pxData;
	
	/**
	 * After dimensions and depths match, identical packed bytes decide true at once; otherwise the
	 * result rests on comparing this object's already unpacked pxData element by element, and is
	 * false when this side has no unpacked grid.
	 */
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		
		if(this == o)
			return true;
		
		if(!(o instanceof Image))
            return false;
		
		Image i = (Image)o;
		
		if(width != i.width)
			return false;
		if(height != i.height)
			return false;
		if(bitsPerPixel!= i.bitsPerPixel)
			return false;
		if(bitsPerColor != i.bitsPerColor)
			return false;
		if(serializedData != null && i.serializedData != null)
			if(Arrays.equals(serializedData, i.serializedData))
				return true;
			
		
		if(pxData != null)
		{
			if(i.pxData == null)
				return false;
			
			for(int j = 0; j < height; j++)
				for(int k = 0; k < width;k++)
					if(!pxData[j][k].equals(i.pxData[j][k]))
						return false;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unpacks the pixels if needed, then folds every intensity in row-major order: starting from
	 * 0, intensities 255 then 0 give 255, then (510)^(127)^0 = 385.
	 */
	public int hashCode()
	{
		int code = 0;
		PictureElement[][] p = getPixelData();
		for(PictureElement[] r:p)
			for(PictureElement e:r)
				code = (code<<1)^(code>>>1)^e.intensity();
		return code;
	}

	public Image() {}

	/**
	 * Expects the stream positioned just after the type byte that write emits first: a 9-byte
	 * header, then the packed pixels, then one unsigned count byte and that many TextAreaBlocks.
	 */
	public Image(DataInput in) throws IOException
	{
		byte header[] = new byte[9];
		in.readFully(header);
		
		bitsPerPixel  = header[0];
		bitsPerColor  = header[1];
		// Masking stops sign extension of the bytes; bytes 0x01 and 0x40 give width 320.
		width         = (((int)header[2] & 0x000000FF) << 8) | ((int)header[3] & 0x000000FF);
		height        = (((int)header[4] & 0x000000FF) << 8) | ((int)header[5] & 0x000000FF);
		transparentRGB= (int)header[6] & 0x000000FF | (((int)header[7] & 0x000000FF) << 8) | (((int)header[8] & 0x00FF) << 16);
		
		// Rounds up to whole bytes: a 10x3 image at 1 bit per pixel needs 30 bits, so (30+7)/8 = 4
		// bytes.
		int byteCount = (width * height * (int)bitsPerPixel + 7) / 8;
		byte[] byteStream = serializedData = new byte[byteCount];
		in.readFully(byteStream);
		
		int textAreaCount = in.readUnsignedByte();
		if(textAreaCount > 0)
			System.out.println("Image: textAreaCount == "+textAreaCount);
		textAreas = new TextAreaBlock[textAreaCount];
		
		for(int i = 0; i < textAreaCount; i++)
			textAreas[i] = new TextAreaBlock(in);
		
	}

	/**
	 * Width comes from the first row only, so every row must have that length; serializedData
	 * stays null, so write packs this grid.
	 */
	public Image(PictureElement[][] data, int bitsPerPixel, int bitsPerColor, TextAreaBlock[] textAreas)
	{
		this.height = data.length;
		if(this.height > 0)
			this.width = data[0].length;
		else
			this.width = 0;

		if(this.height==0 || this.width==0)
			System.out.println("Error! image contains no data!");
		
		this.transparentRGB  = 0x00FEA097;
		this.pxData = data;
		this.bitsPerPixel = (byte) bitsPerPixel;
		this.bitsPerColor = (byte) bitsPerColor;
		this.textAreas = textAreas;
	}
	
	/**
	 * Shares the pixel, packed-byte and text-area arrays by reference, so a change to one of them
	 * shows in both images.
	 */
	public Image(Image i)
	{
		this.height = i.height;
		this.width = i.width;
		this.transparentRGB  = i.transparentRGB;
		this.serializedData = i.serializedData;
		this.pxData = i.pxData;
		this.bitsPerPixel = i.bitsPerPixel;
		this.bitsPerColor = i.bitsPerColor;
		this.textAreas = i.textAreas;
	}
	
	/**
	 * Starts with a grid filled by PictureElement.clear and an empty, non-null text-area array.
	 */
	public Image(int width, int height, int bitsPerPixel, int bitsPerColor)
	{
		this.width   = width;
		this.height  = height;
		this.pxData = new PictureElement[height][width];
		PictureElement.clear(pxData, width, height);
		this.transparentRGB  = 0x00FEA097;
		this.bitsPerPixel = (byte) bitsPerPixel;
		this.bitsPerColor = (byte) bitsPerColor;
		this.textAreas = new TextAreaBlock[0];
	}
	
	/**
	 * Only 1-bit images are converted; any positive JSON value becomes WHITE and zero or below
	 * becomes BLACK, read row-major at index row*width+column.
	 */
	public Image(JsonMessagePage page)
	{
		bitsPerColor = (byte)page.image.bitsPerColor;
		bitsPerPixel = (byte)page.image.bitsPerPixel;
		width = page.image.width;
		height = page.image.height;

		if( bitsPerPixel == 1 ) {
			// The long product avoids int overflow: 70000*70000 wraps in int arithmetic but not in
			// long.
			if( width < 0 || height < 0 || page.image.pxData == null || (long)width * height > page.image.pxData.length ) {
				throw( new IllegalArgumentException("Image dimensions " + width + "x" + height + " do not match the pixel data.") );
			}

			pxData = new PictureElement[height][width];

			for( int i=0; i < height; i++ ) {
				for( int j=0; j < width; j++ ) {
					pxData[i][j] = page.image.pxData[(i*width)+j] > 0 ? GrayscalePictureElement.WHITE : GrayscalePictureElement.BLACK;
				}
			}

			if( page.image.textAreas != null && page.image.textAreas.size() > 0 ) {
				textAreas = new TextAreaBlock[page.image.textAreas.size()];
				for( int i=0; i < textAreas.length; i++ ) {
					textAreas[i] = new TextAreaBlock(page.image.textAreas.get(i));
				}
			}
		} else {
			throw( new UnsupportedOperationException("We haven't implemented non-grayscale image translation yet. I'm sorry.") );
		}
		
	}
	
	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public PictureElement[][] getPixelData()
	{
		// The cached grid is returned as is, so callers share and can change it; without a cache,
		// serializedData must be present to unpack.
		if(pxData != null)
			return pxData;
		
		int  bitLocation = 0;
		pxData = new PictureElement[height][];
		
		if(bitsPerPixel == 1)
		{
			for(int y = 0; y < height; y++)
				{
					pxData[y] = new PictureElement[width];
					for(int x = 0; x < width;x++)
					{
						// Bits are taken least significant first within each byte: bitLocation 10
						// reads byte 1, bit 2, and the 0 or 1 indexes MCACHE.
						pxData[y][x] = GrayscalePictureElement.MCACHE[(serializedData[bitLocation>>3] >> (bitLocation & 0x07)) & 0x01];
						bitLocation += 1;
					}
				}
		}
		else
		{
			for(int y = 0; y < height; y++)
				{
					pxData[y] = new PictureElement[width];
					for(int x = 0; x < width;x++)
					{
						// Each pixel starts bitsPerPixel bits after the previous one and may
						// straddle a byte boundary, which readBits handles.
						pxData[y][x] = readPixel(serializedData, bitLocation);
						bitLocation += bitsPerPixel;
					}
				}
		}
		return pxData;
	}

	/**
	 * Drops only the frame iterator; the pixel grid and packed bytes stay.
	 */
	public void dispose()
	{
		frameIterator = null;
	}

	/**
	 * The layout mirrors the binary constructor after the leading type byte, and writeByte keeps
	 * only the low 8 bits of the text-area count, which matches readUnsignedByte on the way back.
	 */
	public void write(DataOutput out) throws IOException
	{
		out.writeByte(3); // type with textAreas
		
		byte[] header = new byte[9];
		header[0] = bitsPerPixel;
		header[1] = bitsPerColor;
		header[2] = (byte)(this.width>>8);
		header[3] = (byte)(this.width&255);
		header[4] = (byte)(this.height>>8);
		header[5] = (byte)(this.height&255);
		header[6] = (byte)(transparentRGB&255);
		header[7] = (byte)((transparentRGB>>8)&255);
		header[8] = (byte)((transparentRGB>>16)&255);
		out.write(header);
		
		// Writing the stored packed bytes makes an image that was read back out unchanged byte for
		// byte.
		if(serializedData == null)
			writePixels(bitsPerPixel, bitsPerColor, out);
		else
			out.write(serializedData);
			
		if(textAreas != null)
		{
			out.writeByte(textAreas.length);
			for(int i = 0; i < textAreas.length;i++)
			{
				textAreas[i].write(out);
			}
		}
		else
			out.writeByte(0);
	}

	/**
	 * Copies the whole image with its top-left corner at (dx, dy); the buffer must hold at least
	 * dy+height rows of dx+width columns, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void draw(PictureElement[][] buffer, int dx, int dy)
	{
		getPixelData();
		
		int srcY = 0, stopX = dx + width, stopY = dy + height, srcX, x;
		PictureElement dst[], src[];
		
		while(dy < stopY)
		{
			src = pxData[srcY];
			dst = buffer[dy];
			x = 0;
			srcX = dx;
			while(srcX < stopX)
			{
				dst[srcX] = src[x];
				x++;
				srcX++;
			}
			srcY++;
			dy++;
		}
	}
	
	
	 // Returns a PictureElement from a byte array
	private final PictureElement readPixel(byte[] buffer, int offset)
	{
		// For grayscale the value is shifted up to fill 8 bits: at 2 bits per pixel a value of 3
		// becomes 3<<6 = 192.
		if(bitsPerPixel > bitsPerColor)
			return new TrueColorPictureElement(0,0,0);
		else
			return GrayscalePictureElement.getPixel(readBits(buffer, offset, bitsPerPixel) << (8 - (int)bitsPerPixel));
	}
	
	// Read an integer value from a byte array
    private final int readBits(byte[] buffer, int offset, int count)
    {
        // Gathers count bits from bit offset onward, least significant first: offset 6 with count
        // 4 gives byteSpan 2, takes bits 6-7 of byte 0 as result bits 0-1, then bits 0-1 of byte 1
        // as result bits 2-3.
        int bits = 0;
        int byteOffset = offset / 8;
        int sourceBitOffset = offset % 8;
        int targetBitOffset = 0;
        int byteSpan = (sourceBitOffset + count + 7) / 8;
        int grabCount = 0;
        int bitsToGrab = count;

        for (int i = 0; i < byteSpan; i += 1)
        {
        	grabCount = Math.min(8 - sourceBitOffset, bitsToGrab);
            // The mask is applied before the shift, so sign extension of the promoted byte cannot
            // leak set bits into the result.
            bits |= ((buffer[byteOffset + i] & (bitMask[grabCount] << sourceBitOffset)) >> sourceBitOffset) << targetBitOffset;
            bitsToGrab -= grabCount;
            targetBitOffset += grabCount;
            sourceBitOffset = 0;
        }

        return bits;
    }
	
	/**
	 * Inverse of readBits; it only ORs bits in, so the target bits must start at zero, which the
	 * fresh array from writePixels ensures.
	 */
	private final void writeBits(byte[] buffer, int offset, int count, int bits)
	{
        int byteOffset = offset / 8;
        int sourceBitOffset = 0;
        int targetBitOffset = offset % 8;
        int byteSpan = (targetBitOffset + count + 7) / 8;
        int grabCount = 0;
        int bitsToGrab = count;
        
        for (int i = 0; i < byteSpan; i += 1)
        {
        	grabCount = Math.min(8 - targetBitOffset, bitsToGrab);
            buffer[byteOffset] |= (((bits >> sourceBitOffset) & bitMask[grabCount]) << targetBitOffset);
            bitsToGrab -= grabCount;
            targetBitOffset = 0;
            sourceBitOffset += grabCount;
            byteOffset += 1;
        }
	}

	/**
	 * Needs pxData filled; the buffer size uses the same rounding as the binary constructor, so a
	 * reader finds exactly the byte count it expects.
	 */
	private final void writePixels(int bitsPerPixel, int bitsPerColor, DataOutput out) throws IOException
	{
		int offset = 0;
		byte[] buffer = new byte[(width*height*bitsPerPixel+7)/8];
		
		for(int i =0; i < height; i++)
		for(int j = 0; j < width; j++)
		{
			writeBits(buffer, offset, bitsPerPixel, pxData[i][j].getBits(bitsPerPixel, bitsPerColor));
			offset += bitsPerPixel;
		}
		
		out.write(buffer);
	}

// CODE FOR MESSAGE DATAMODEL

	@Override
	public final String getTitle()
	{
		return "";
	}

	@Override
	public String renderingProblem()
	{
		return null;
	}
	
	/**
	 * A cached iterator is only re-armed with the new display time and keeps the frame it built
	 * for its first size, so a different display size needs invalidateDisplayCaches first; display
	 * time is never less than the panel's draw time.
	 */
	public final Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay)
	{
		if( frameIterator == null ) {
			frameIterator = new FrameIterator(width, height, Math.max(displayTime, buffer.panel.getDrawTime()));
		} else {
			frameIterator.reset(Math.max(displayTime, buffer.panel.getDrawTime()));
		}
		return frameIterator;
	}
	
	@Transient
	FrameIterator frameIterator;

	/**
	 * The single frame the iterator hands out, built once per iterator.
	 */
	@Transient
	DisplayFrame displayFrame=null;
	
	public void invalidateDisplayCaches()
	{
		frameIterator = null;
	}

	/**
	 * Yields exactly one frame: hasNext is true until next is called, and reset arms it again.
	 */
	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		boolean ready;
		FrameIterator(int width, int height, int displayTime)
		{
			// An image of exactly the display size is used directly; otherwise a black canvas is
			// filled, scaled up by a whole factor when the image is smaller on both axes, and each
			// axis is centred or centre-cropped.
			PictureElement[][] img_px = Image.this.getPixelData();
			
			if(Image.this.width == width && Image.this.height == height)
			{
				displayFrame = new DisplayFrame(img_px, true);
			}
			else
			{
				PictureElement[][]new_px  = new PictureElement[height][width];
				
				for(int i = 0; i < height; i++)
					Arrays.fill(new_px[i], GrayscalePictureElement.BLACK);
				
				int sx, w, dx, sy, h, dy, scaleFactor = 1;
				
				// Example: a 32x16 image on a 96x32 display gives min(3, 2) = 2.
				if(Image.this.width < width && Image.this.height < height)
					scaleFactor = Math.min(width / Image.this.width, height / Image.this.height);
				
				if(Image.this.width < width)
				{
					sx = 0;
					w  = Image.this.width;
					// Centres the scaled width: (96 - 2*32) >> 1 = 16.
					dx = (width - (scaleFactor * Image.this.width)) >> 1;
				}
				else
				{
					// Crops evenly: a 120-wide image on a 96-wide display starts at column 12 and
					// keeps the middle 96 columns.
					sx = (Image.this.width - width) >> 1;
					w  = width;
					dx = 0;
				}
				
				if(Image.this.height < height)
				{
					sy = 0;
					h  = Image.this.height;
					dy = (height - (scaleFactor * Image.this.height)) >> 1;
				}
				else
				{
					sy = (Image.this.height - height) >> 1;
					h  = height;
					dy = 0;
				}
				
				if(scaleFactor < 2)
				{
					for(int i = 0; i < h; i++)
						System.arraycopy(img_px[sy+i], sx, new_px[dy+i], dx, w);
				}
				else
					for(int i = 0; i < h; i++)
						for(int si = 0; si < scaleFactor; si++)
						{
							// Each source pixel fills a scaleFactor by scaleFactor block; a factor
							// of 2 or more only occurs when the image is smaller on both axes, so
							// sx and sy are 0 here.
							PictureElement[] s = img_px[i];
							PictureElement[] d = new_px[dy + (scaleFactor * i) + si];
							for(int j = 0; j < w; j++)
								for(int sdi = 0; sdi < scaleFactor; sdi++)
									d[dx + (j * scaleFactor) + sdi] = s[sx + j];
						}
				
				displayFrame = new DisplayFrame(new_px, true);
			}
			displayFrame.setDisplayTime(displayTime);
			ready = true;
		}
		
		public void reset(int displayTime)
		{
			displayFrame.setDisplayTime(displayTime);
			ready = true;
		}

		@Override public boolean hasNext()
		{
			return ready;
		}

		@Override public DisplayFrame next()
		{
			ready = false;
			return displayFrame;
		}
		@Override public void remove() {}
	}
	
	/**
	 * Loads the file through ImageIO and turns each ARGB pixel into a TrueColorPictureElement from
	 * its red, green and blue bytes, dropping alpha.
	 */
	public static Image getImage(File file) throws IOException
	{
		BufferedImage image = ImageIO.read(file);
		
		int h = image.getHeight();
		int w = image.getWidth();
		
		System.out.println("Image is "+w+"x"+h);
		
		int pixels[] = new int[w * h];
		pixels = image.getRGB(0, 0, w, h, pixels, 0, w);
		PictureElement buffer[][] = new PictureElement[h][w];
		
		for(int i = 0; i < h; i++)
			for(int j = 0; j < w; j++)
			{
				int px = pixels[(i * w) + j];
				buffer[i][j] = new TrueColorPictureElement((px >> 16) & 0x00FF, (px >> 8) & 0x00FF, (px >> 0) & 0x00FF);
			}
		
		return new Image(buffer, 1, 1, TextAreaBlock.NULL_ARRAY);
	}
	
	
	/**
	 * Renders one text row per image row, '*' for positive intensity and a space otherwise.
	 */
	public String toString()
	{
		getPixelData();
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < height; i++)
			{
				for(int j = 0; j < width; j++)
					s.append(((pxData[i][j].intensity() > 0) ? '*' : ' '));
				s.append('\n');
			}
		return s.toString();
	}

	@Override
	public String getPrettyText()
	{
		return "[Image]";
	}

	@Override
	public MultiBuilder toMulti( MessageBoardDisplayInfo mbDisplayInfo )
	{
		MultiBuilder mb = new MultiBuilder();
		return (mb.add(this));
	}

	/**
	 * Returns itself unchanged because an image holds no replaceable text, in line with
	 * containsText returning false.
	 */
	@Override public MessageData replaceText( TextReplacer r )
	{
		return (this);
	}

	@Override protected boolean containsText()
	{
		return (false);
	}

	/**
	 * Inverse of the JSON constructor: the pixels are flattened row-major at row*width+column, and
	 * text areas are written only when at least one exists.
	 */
	@Override
	public void fillOutJsonMessagePage(JsonMessagePage page) {
		page.type = JsonMessagePage.TYPE_IMAGE;

		JsonMessagePageImage img = new JsonMessagePageImage();
		page.image = img;

		img.width = width;
		img.height = height;
		img.bitsPerColor = bitsPerColor;
		img.bitsPerPixel = bitsPerPixel;

		img.pxData = new int[width*height];

		PictureElement[][] px = getPixelData();
		
		if( bitsPerPixel == 1 ) {
			for( int i=0; i < height; i++ ) {
				for( int j=0; j < width; j++ ) {
					// Compares by identity with the shared WHITE instance, so any other element,
					// even one equal to WHITE, is exported as 0.
					img.pxData[(i*width)+j] = px[i][j] == GrayscalePictureElement.WHITE ? 1 : 0;
				}
			}
		} else {
			for( int i=0; i < height; i++ ) {
				for( int j=0; j < width; j++ ) {
					img.pxData[(i*width)+j] = px[i][j].intensity();
				}
			}
		}

		if( textAreas != null && textAreas.length > 0 ) {
			img.textAreas = new ArrayList<>();
			for( TextAreaBlock ta : textAreas ) {
				JsonMessagePageImage.JsonTextArea n = new JsonMessagePageImage.JsonTextArea();
				n.topLeftX = ta.upperLeftX;
				n.topLeftY = ta.upperLeftY;
				n.width = ta.width;
				n.height = ta.height;
				n.text = ta.text;
				img.textAreas.add(n);
			}
		}
	}
}
