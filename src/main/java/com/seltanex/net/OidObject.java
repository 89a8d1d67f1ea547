package com.seltanex.net;

import com.seltanex.net.ntcip.CcStatInfoPackage;
import com.seltanex.net.ntcip.CharInfoPackage;
import com.seltanex.net.ntcip.DrumStatInfoPackage;
import com.seltanex.net.ntcip.GraphicBitmapInfoPackage;
import com.seltanex.net.ntcip.GraphicsInfoPackage;
import com.seltanex.net.ntcip.HumidityStatInfoPackage;
import com.seltanex.net.ntcip.LampStatInfoPackage;
import com.seltanex.net.ntcip.LightStatInfoPackage;
import com.seltanex.net.ntcip.MsgInfoPackage;
import com.seltanex.net.ntcip.MultiInfoPackage;
import com.seltanex.net.ntcip.PixFailInfoPackage;
import com.seltanex.net.ntcip.PowerInfoPackage;
import com.seltanex.net.ntcip.RgbColor;
import com.seltanex.net.ntcip.TemperatureStatInfoPackage;
import com.seltanex.util.GpsPosition;

import java.util.ArrayList;

/**
 * The structure of an object to hold a results of an OID read as well as the descriptions of those results,
 * or to hold the contents that are to be written to an OID
 *
 */
public class OidObject {
	
	/**
	 * oid holds a dotted OID for plain reads and writes. Constructors taking an info package store
	 * a text label here instead, and the GPS constructor stores two OIDs joined by ", ".
	 */
	public String oid = "";
	public String desc = "";
	/**
	 * result is either the read value or a note naming which attribute holds the data. resultDesc
	 * carries the readable form, usually "[a, b, ...]".
	 */
	public String result = "";
	public String resultDesc = "";
	public int type = 0;	//For a write: the type of the value
	/**
	 * Defaults to an empty string, not null; only the copy constructor sets it.
	 */
	public Object value = "";
	
	/**
	 * results and resultDescs are parallel arrays filled only by the flags constructor; elsewhere
	 * both stay null.
	 */
	public int[] results;
	public String[] resultDescs;
	
	public GpsPosition position;
	
	public RgbColor colors;
	
	public FontInfoPackage fontInfo;
	
	public CharInfoPackage charInfo;
	
	public MsgInfoPackage msgInfo;
	
	public MultiInfoPackage multiInfo;
	
	public PowerInfoPackage powerInfo;
	
	public CcStatInfoPackage ccInfo;
	
	public PixFailInfoPackage pixInfo;
	
	public ArrayList<Integer> failedPixels;
	
	public LampStatInfoPackage lampInfo;
	
	public DrumStatInfoPackage drumInfo;
	
	public LightStatInfoPackage lightInfo;
	
	public HumidityStatInfoPackage humidityInfo;
	
	public TemperatureStatInfoPackage tempInfo;
	
	public GraphicsInfoPackage graphicsInfo;
	
	public GraphicBitmapInfoPackage graphicBitmapInfo;
	
	/**
	 *Set the byte counter to the needed byte length depending on the type of oid entered.
	 */
	public int byteload = 0;	
	
	/**
	 * Initializes an OidObject.
	 * @param oid The OID in String format
	 * @param desc A unique name for the OID to hold for quick calling
	 * @param type The type of OID put in (for writes)
	 */
	public OidObject(String oid, String desc, int type)
	{
		this.oid = oid;
		this.desc = desc;
		this.type = type;
		// Types 0, 1 and 2 each get their own byte length; any other type falls back to the same
		// length as type 0.
		switch(this.type)
		{
			case 0: byteload = 85; break;
			case 1: byteload = 23; break;
			case 2: byteload = 22; break;
			default: byteload = 85; break;
		}
	}
	
	/**
	 * Initializes an OidObject.
	 * @param oid An existing OidObject to copy the OID, description and type from
	 * @param value The value to write
	 */
	public OidObject(OidObject oid, Object value)
	{
		// Only oid, desc and type are copied; results, position and the info package fields of the
		// source are not carried over.
		this.oid = oid.oid;
		this.desc = oid.desc;
		this.type = oid.type;
		this.value = value;
		// byteload is recomputed from the copied type with the same rule as the first constructor
		// rather than copied.
		switch(this.type)
		{
			case 0: byteload = 85; break;
			case 1: byteload = 23; break;
			case 2: byteload = 22; break;
			default: byteload = 85; break;
		}
	}
	
	/**
	 * Retrieves a list of OIDs in string format from an array of OidObjects.
	 * @param os The OidObjects to read
	 * @return The OIDs of the given objects
	 */
	public static String[] getOids(OidObject[] os)
	{
		// Output keeps the input order and length; an empty array gives an empty array.
		String[] s = new String[os.length];
		for (int i = 0; i < os.length; i++)
		{
			s[i] = os[i].oid;
		}
		return s;
	}
	
	/**
	 * Retrieves a list of descriptions from an array of OidObjects.
	 * @param os The OidObjects to read
	 * @return The descriptions of the given objects
	 */
	public static String[] getDescs(OidObject[] os)
	{
		// Same order and length as os, so it lines up index by index with getOids(os).
		String[] s = new String[os.length];
		for (int i = 0; i < os.length; i++)
		{
			s[i] = os[i].desc;
		}
		return s;
	}
	
	/**
	 * Initializes an OidObject.
	 * @param oid The OID in String format
	 * @param desc The OID description
	 * @param results Flags for each result; a value of 1 marks the result as set
	 * @param resultDescs The descriptions of the results
	 */
	public OidObject(String oid, String desc, int[] results, String[] resultDescs)
	{
		this.oid = oid;
		this.desc = desc;
		this.results = results;
		this.resultDescs = resultDescs;
		StringBuilder temp = new StringBuilder();
		// Loops over resultDescs, so results needs at least that many entries; extra flags are
		// ignored.
		for (int j = 0; j < resultDescs.length; j++ )
		{
			// Only a flag of exactly 1 counts: results {1,0,1} with descs {"A","B","C"} gives
			// "[A][C]", and no set flag gives an empty string.
			if (results[j] == 1)
			{
				temp.append("[");
				temp.append(resultDescs[j]);
				temp.append("]");
			}
		}
		this.result = "See results description.";
		this.resultDesc = temp.toString();
	}
	

	/**
	 * Initializes an OidObject.
	 * @param oidLat The latitude oid
	 * @param oidLong The longitude oid
	 * @param descLat The latitude description
	 * @param descLong The longitude description
	 * @param position The latitude and longitude in GpsPosition form
	 */
	public OidObject(String oidLat, String oidLong, String descLat, String descLong, GpsPosition position)
	{
		// OIDs "a" and "b" give oid "a, b"; desc is joined the same way.
		this.oid = oidLat + ", " + oidLong;
		this.desc = descLat + ", " + descLong;
		this.position = position;
		this.result = "Result stored in position attribute";
		// position may be null; the object is still built and resultDesc says the position is
		// unavailable.
		if (position != null)
		{
			this.resultDesc = position.toString();
		}
		else
		{
			this.resultDesc = "Position unavailable.";
		}
	}
	
	/**
	 * Initializes an OidObject.
	 * @param oid The RGB color oid
	 * @param desc The RGB color description
	 * @param colors The RGB colors in RgbColor form
	 */
	public OidObject(String oid, String desc, RgbColor colors)
	{
		this.oid = oid;
		this.desc = desc;
		this.colors = colors;
		this.result = "Result stored in colors attribute";
		// colors must not be null because its components are read here; red 255, green 0, blue 0
		// gives "[255, 0, 0]".
		this.resultDesc = "[" + colors.red + ", " + colors.green + ", " + colors.blue + "]";
	}
	
	/**
	 * Initializes an OidObject.
	 * @param fontInfo The font information
	 */
	public OidObject(FontInfoPackage fontInfo)
	{
		// The oid field gets a label, not an OID; the same holds for every info package
		// constructor below.
		this.oid = "s for all font information.";
		this.desc = "Font number, name, height, char spacing, line spacing, version ID and status";
		this.result = "Result stored in fontInfo attribute.";
		// The package object itself is stored, not a copy. resultDesc is a snapshot taken now, so
		// later changes to the package do not show in it.
		this.fontInfo = fontInfo;
		String status = "";
		// fontInfo must not be null. Codes 1 to 11 map to names, and 4 gives "ready for use"; any
		// other code, including 0, reads "unavailable".
		switch (this.fontInfo.status)
		{
			case 1:
				status = "not used";
				break;
			case 2:
				status = "modifying";
				break;
			case 3:
				status = "calculating ID";
				break;
			case 4:
				status = "ready for use";
				break;
			case 5:
				status = "in use";
				break;
			case 6:
				status = "permanent";
				break;
			case 7:
				status = "modify request";
				break;
			case 8:
				status = "ready for use request";
				break;
			case 9:
				status = "not used request";
				break;
			case 10:
				status = "unmanaged request";
				break;
			case 11:
				status = "unmanaged";
				break;
			default:
				status = "unavailable";
				break;
		}
		// Fields appear in the same order as listed in desc, with the status name in place of its
		// code.
		this.resultDesc = "[" + fontInfo.num + ", " + fontInfo.name + ", " + fontInfo.height + ", " + fontInfo.charSpacing + ", " + fontInfo.lineSpacing + ", " + fontInfo.versionId + ", " + status + "]";
	}
	
	/**
	 * Initializes an OidObject.
	 * @param charInfo The character information
	 */
	public OidObject(CharInfoPackage charInfo)
	{
		this.oid = "s for all character information.";
		this.desc = "Character number, width and bitmap";
		this.result = "Result stored in charInfo attribute";
		this.charInfo = charInfo;
		// As in the other package constructors, the argument is dereferenced here, so passing null
		// throws NullPointerException.
		this.resultDesc = "[" + charInfo.num + ", " + charInfo.width + ", " + charInfo.bitmap + "]";
	}
	
	/**
	 * Initializes an OidObject.
	 * @param msgInfo The message information
	 */
	public OidObject(MsgInfoPackage msgInfo)
	{
		this.oid = "s for all message information.";
		this.desc = "Message memory type, number, multi string, owner, CRC, beacon, and pixel service";
		this.result = "Result stored in msgInfo attribute";
		this.msgInfo = msgInfo;
		this.resultDesc = "[" + msgInfo.msgMemType + ", " + msgInfo.msgNum + ", " + msgInfo.msgMultiString + ", " + msgInfo.msgOwner + ", " + msgInfo.msgCrc + ", " + msgInfo.msgBeacon + ", "  + msgInfo.msgPixelSvc + "]";
	}	
	
	/**
	 * Initializes an OidObject.
	 * @param multiInfo The multi information
	 */
	public OidObject(MultiInfoPackage multiInfo)
	{
		this.oid = "s for all MULTI information.";
		this.desc = "MULTI Index, code, and current value";
		this.result = "Result stored in multiInfo attribute";
		this.multiInfo = multiInfo;
		this.resultDesc = "[" + multiInfo.multiIndex + ", " + multiInfo.codeMulti + ", " + multiInfo.currValueMulti + "]";
	}
	
	/**
	 * Initializes an OidObject.
	 * @param powerInfo The power information
	 */
	public OidObject(PowerInfoPackage powerInfo)
	{
		this.oid = "s for all power information.";
		this.desc = "Power index, description, manufacturer-defined status, status, status description, voltage status, and status type";
		this.result = "Result stored in powerInfo attribute";
		this.powerInfo = powerInfo;
		this.resultDesc = "[" + powerInfo.powerIndex  + ", " + powerInfo.powerDesc  + ", " + powerInfo.powerManufacStat  + ", " + powerInfo.powerStat + ", " + powerInfo.powerStatDesc  + ", " + powerInfo.powerVoltStat  + ", " + powerInfo.powerStatType + "]";
	}	
	
	
	/**
	 * Initializes an OidObject.
	 * @param ccInfo The cc information
	 */
	public OidObject(CcStatInfoPackage ccInfo)
	{
		this.oid = "s for all cc information.";
		this.desc = "Climate control index, description, manufacturer-defined status, system error status, system error status description, on status, test activation, test activationabortion, and device type";
		this.result = "Result stored in ccInfo attribute";
		this.ccInfo = ccInfo;
		this.resultDesc = "[" + ccInfo.ccIndex  + ", " + ccInfo.ccDesc  + ", " + ccInfo.ccManufacStat  + ", " + ccInfo.ccSysErrStat + ", " + ccInfo.ccSysErrStatDesc  + ", " + ccInfo.ccOnStat  + ", " + ccInfo.ccTestActiv  + ", " + ccInfo.ccTestActivAbort + ", " + ccInfo.ccDeviceType + "]";
	}	
	
	/**
	 * Initializes an OidObject.
	 * @param pixInfo The Pixel Failure information
	 */
	public OidObject(PixFailInfoPackage pixInfo)
	{
		this.oid = "s for all pixel failure information.";
		this.desc = "Pixel failure detection type, index, x-location, y-location, failure status, failure status description";
		this.result = "Result stored in pixInfo attribute";
		this.pixInfo = pixInfo;
		this.resultDesc = "[" + pixInfo.pixFailDetectType  + ", " + pixInfo.pixFailIndex  + ", " + pixInfo.pixXLoc  + ", " + pixInfo.pixYLoc + ", " + pixInfo.pixFailStat + ", " + pixInfo.pixFailStatDesc  + "]";
	}
	
	/**
	 * Initializes an OidObject.
	 * @param failedPixels List of OIDs for each pixel bitmap which have failed
	 */
	public OidObject(ArrayList<Integer> failedPixels)
	{
		this.oid = "s for pixel bitmap information";
		this.desc = "List of pixel bitmaps which have failed";
		this.result = "Result stored in failedPixels array";
		this.failedPixels = failedPixels;
		StringBuilder temp = new StringBuilder();
		// Each entry is bracketed with no separator, so [3, 7] gives "[3][7]"; an empty list gives
		// an empty string.
		for (int j = 0; j < failedPixels.size(); j++ )
		{
			temp.append("[");
			temp.append(failedPixels.get(j));
			temp.append("]");
		}
		this.resultDesc = temp.toString();
	}
	
	/**
	 * Initializes an OidObject.
	 * @param lampInfo The Lamp Status information
	 */
	public OidObject(LampStatInfoPackage lampInfo)
	{
		this.oid = "s for all lampStat information.";
		this.desc = "Lamp index, description, manufacturer-defined status, status, status description, pixel map - top, pixel map - left, pixel map - bottom, and pixel map -right";
		this.result = "Result stored in lampInfo attribute";
		this.lampInfo = lampInfo;
		this.resultDesc = "[" + lampInfo.lampIndex + ", " + lampInfo.lampDesc + ", " + lampInfo.lampManufacStat + ", " + lampInfo.lampStat + ", " + lampInfo.lampStatDesc + ", " + lampInfo.lampPixMapTop + ", " + lampInfo.lampPixMapLeft + ", " + lampInfo.lampPixMapBottom + ", " + lampInfo.lampPixMapRight + "]";
	}	

	/**
	 * Initializes an OidObject.
	 * @param drumInfo The Drum Status information
	 */
	public OidObject(DrumStatInfoPackage drumInfo)
	{
		this.oid = "s for all drumStat information.";
		this.desc = "Drum index, description, manufacturer-defined status, status and status description";
		this.result = "Result stored in drumInfo attribute";
		this.drumInfo = drumInfo;
		this.resultDesc = "[" + drumInfo.drumTableIndex + ", " + drumInfo.drumDesc + ", " + drumInfo.drumManufacStat + ", " + drumInfo.drumStat + ", " + drumInfo.drumStatDesc +"]";
	}	
	
	/**
	 * Initializes an OidObject.
	 * @param lightInfo The Light information
	 */
	public OidObject(LightStatInfoPackage lightInfo)
	{
		this.oid = "s for all light information.";
		this.desc = "Light index, description, current reading, status and status description";
		this.result = "Result stored in lightInfo attribute";
		this.lightInfo = lightInfo;
		this.resultDesc = "[" + lightInfo.lightIndex + ", " + lightInfo.lightDesc + ", " + lightInfo.lightCurrRead + ", " + lightInfo.lightStat + ", " + lightInfo.lightStatDesc + "]";
	}	
	
	/**
	 * Initializes an OidObject.
	 * @param humidityInfo The Humidity information
	 */
	public OidObject(HumidityStatInfoPackage humidityInfo)
	{
		this.oid = "s for all humidity information.";
		this.desc = "Humidity index, description, current reading, status and status description";
		this.result = "Result stored in humidityInfo attribute";
		this.humidityInfo = humidityInfo;
		this.resultDesc = "[" + humidityInfo.humidityIndex + ", " + humidityInfo.humidityDesc + ", " + humidityInfo.humidityCurrRead + ", " + humidityInfo.humidityStat + ", " + humidityInfo.humidityStatDesc + "]";
	}	
	
	/**
	 * Initializes an OidObject.
	 * @param tempInfo The Temperature information
	 */
	public OidObject(TemperatureStatInfoPackage tempInfo)
	{
		this.oid = "s for all temp information.";
		this.desc = "Temperature index, description, current reading, high warning temp, low warning temp, high critical temp, low critical temp, status and status description";
		this.result = "Result stored in tempInfo attribute";
		this.tempInfo = tempInfo;
		this.resultDesc = "[" + tempInfo.temperatureTableIndex + ", " + tempInfo.temperatureDescription + ", " + tempInfo.temperatureCurrRead + ", " + tempInfo.temperatureHighWarn + ", " + tempInfo.temperatureLowWarn + ", " + tempInfo.temperatureHighCrit + ", " + tempInfo.temperatureLowCrit + ", " + tempInfo.temperatureStatus + ", " + tempInfo.temperatureStatusDesc + "]";
	}		

	/**
	 * Initializes an OidObject.
	 * @param graphicsInfo The Graphics Information
	 */
	public OidObject(GraphicsInfoPackage graphicsInfo)
	{
		this.oid = "s for all graphics information.";
		this.desc = "Graphic index, number, name, height, width, type, ID, transparent-enabled, transparent color, and status";
		this.result = "Result stored in graphicsInfo attribute";
		this.graphicsInfo = graphicsInfo;
		this.resultDesc = "[" + graphicsInfo.graphicIndex + ", " + graphicsInfo.graphicNum + ", " + graphicsInfo.graphicName + ", " + graphicsInfo.graphicHeight + ", " + graphicsInfo.graphicWidth + ", " + graphicsInfo.graphicType + ", " + graphicsInfo.graphicId + ", " + graphicsInfo.graphicTransEnable + ", " + graphicsInfo.graphicTransColor + ", " + graphicsInfo.graphicStatus + "]";
	}
	
	/**
	 * Initializes an OidObject.
	 * @param graphicBitmapInfo The Graphic Bitmap Information
	 */
	public OidObject(GraphicBitmapInfoPackage graphicBitmapInfo)
	{
		this.oid = "s for all graphicBitmap information.";
		this.desc = "Graphic bitmap index, block number, and block bitmap";
		this.result = "Result stored in graphicBitmapInfo attribute";
		this.graphicBitmapInfo = graphicBitmapInfo;
		this.resultDesc = "[" + graphicBitmapInfo.graphicBitmapIndex + ", " + graphicBitmapInfo.graphicBlockNum + ", " + graphicBitmapInfo.graphicBlockBitmap + "]";
	}
	
	
	/**
	 * Returns the description of the OidObject.
	 * @return String containing the description of the object.
	 */
	public String toString()
	{
		String s = "";
		// Falls back to an empty string when desc is null, so this never returns null.
		if (desc != null)
		{
			return this.desc;
		}
		return s;
	}
	
}
