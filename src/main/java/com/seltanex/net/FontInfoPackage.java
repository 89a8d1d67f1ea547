package com.seltanex.net;

/** The contents of one row of the NTCIP font table: number, name, height, spacings, version ID and status. */
public class FontInfoPackage {
	public int num;
	public String name;
	public int height;
	public int charSpacing;
	public int lineSpacing;
	public int versionId;
	public int status;
	
	public FontInfoPackage(int num, String name, int height, int charSpacing, int lineSpacing, int versionId, int status)
	{
		this.num = num;
		this.name = name;
		this.height = height;
		this.charSpacing = charSpacing;
		this.lineSpacing = lineSpacing;
		this.versionId = versionId;
		this.status = status;
	}
}
