/*
 * Holds one character's number, width and bitmap text, built either from separate values or from a
 * list in that order, and prints them on one line.
 */
package com.seltanex.net.ntcip;

import java.util.ArrayList;

public class CharInfoPackage {
	public int num;
	public int width;
	public String bitmap;
	
	public CharInfoPackage(int num, int width, String bitmap)
	{
		this.num = num;
		this.width = width;
		this.bitmap = bitmap;
	}
	
	public CharInfoPackage(ArrayList<Object> arrayList)
	{
		// Positions 0 and 1 must hold Integer objects for the casts to succeed; position 2 is
		// taken as text.
		this.num = (int) arrayList.get(0);
		this.width = (int) arrayList.get(1);
		this.bitmap = arrayList.get(2).toString();
	}
	
	@Override
	public String toString()
	{
		String s = String.format("Number: " + this.num + " | Width: " + this.width + " | Bitmap: " + this.bitmap);
		return s;
	}
}
