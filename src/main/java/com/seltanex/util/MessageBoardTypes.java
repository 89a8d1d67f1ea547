/*
 * Names the message board type strings and maps them to and from a one-byte code. encodeType and
 * decodeType use the same pairs, so each named type survives a round trip. Unknown strings encode
 * as 0 and unknown bytes decode as the full-matrix type. MB_TYPES lists five of the eight names,
 * leaving out none, arrowboard and linematrix.
 */
package com.seltanex.util;

public class MessageBoardTypes {

	public static final String MB_TYPE_NONE = "none";
	public static final String MB_TYPE_AB = "arrowboard";
	public static final String MB_TYPE_RADAR_SPEED_TRAILER = "radartrailer";
	public static final String MB_TYPE_SPEED_LIMIT_TRAILER = "speedtrailer";
	public static final String MB_TYPE_CHARACTER_CELL = "charcell";
	public static final String MB_TYPE_LINE_MATRIX = "linematrix";
	public static final String MB_TYPE_FULL_MATRIX = "fullmatrix";
	public static final String MB_TYPE_RST_V = "rst-v";
	
	
	public static final String[] MB_TYPES = {
			MB_TYPE_FULL_MATRIX, 
			MB_TYPE_CHARACTER_CELL, 
			MB_TYPE_RADAR_SPEED_TRAILER, 
			MB_TYPE_SPEED_LIMIT_TRAILER,
			MB_TYPE_RST_V
			};
	
	
	/**
	 * A null type throws NullPointerException from the string switch; "rst-v" gives 6 and any
	 * unlisted string gives 0.
	 */
	public static byte encodeType(String type) {
		byte res = 0;
		
		switch (type) {
		case MB_TYPE_NONE:
			res = 15;
			break;
		case MB_TYPE_RST_V:
			res = 6;
			break;
		case MB_TYPE_AB:
			res = 5;
			break;
		case MB_TYPE_LINE_MATRIX:
			res = 4;
			break;
		case MB_TYPE_CHARACTER_CELL:
			res = 3;
			break;
		case MB_TYPE_SPEED_LIMIT_TRAILER:
			res = 2;
			break;
		case MB_TYPE_RADAR_SPEED_TRAILER:
			res = 1;
			break;
		case MB_TYPE_FULL_MATRIX:
		default:
			res = 0;
			break;
		}
		
		return res;
	}
	
	
	
	public static String decodeType(byte b) {
		String res = "";
		
		// The default branch covers every byte not listed, so some type name is always returned.
		switch (b) {
		case 15:
			res = MB_TYPE_NONE;
			break;
		case 6:
			res = MB_TYPE_RST_V;
			break;
		case 5:
			res = MB_TYPE_AB;
			break;
		case 4:
			res = MB_TYPE_LINE_MATRIX;
			break;
		case 3:
			res = MB_TYPE_CHARACTER_CELL;
			break;
		case 2:
			res = MB_TYPE_SPEED_LIMIT_TRAILER;
			break;
		case 1:
			res = MB_TYPE_RADAR_SPEED_TRAILER;
			break;
		case 0:
		default:
			res = MB_TYPE_FULL_MATRIX;
			break;
		}
		
		return res;
	}
	
}
