/*
 * Keeps string key/value settings in memory and mirrors them to a binary file. The file holds a
 * big-endian int count followed by that many key/value pairs of modified-UTF-8 strings, as
 * DataOutputStream writes them. The constructor loads the file once. Every put rewrites the whole
 * file through store. Typed getters parse the stored strings and fall back to the caller's
 * default.
 */
package com.seltanex.cc3000;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class UnitProperties {

	final File storeFile;
	/**
	 * Raw string values; the typed get and put overloads convert to and from them on each call.
	 */
	final HashMap<String,String> map;
	
	public UnitProperties( File store ) throws IOException
	{
		storeFile = store;
		
		HashMap<String,String> m = null;
		try {
		DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream(storeFile), 4096));
		
		// The count is also the initial map capacity, so a negative count makes the HashMap
		// constructor throw IllegalArgumentException.
		int count = in.readInt();
		
		m = new HashMap<String,String>(count);
		for( int i = 0; i < count; ++i )
		{
			String key = in.readUTF();
			String value = in.readUTF();
			m.put( key , value );
		}
		
		in.close();
		
		} catch( FileNotFoundException ex ) {
			// No properties file yet: start without any stored property values.
		} catch (Throwable e) {
			if( m == null )	map = new HashMap<>();
			else map = m;
			throw e;
		}

		if( m == null )
			map = new HashMap<>();
		else
			map = m;
	}
	
	public void store() throws IOException
	{
		File parent = storeFile.getParentFile();
		// mkdir creates only this one directory level, not any missing ancestors.
		if(parent != null && !parent.exists())
		  parent.mkdir();
		// FileOutputStream truncates the file, and the count goes first so the constructor knows
		// how many pairs follow.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(storeFile),4096));
		try {
			Set<String> keys = map.keySet();
			out.writeInt( keys.size() );
			
			for(String key : keys) {
				out.writeUTF( key );
				out.writeUTF( map.get(key ) );
			}
		} finally {		
			out.close();
		}
	}
	
	/**
	 * Only the exact string "true" gives true; a present key holding anything else gives false,
	 * not def.
	 */
	public boolean get( String key, boolean def )
	{
		if( map.containsKey( key ) )
			return "true".equals(map.get( key ));
		
		return def;
	}
	
	/**
	 * A missing key or an unparsable value both give def, e.g. "12" gives 12 and "1.5" gives def.
	 */
	public int get( String key, int def )
	{
		try {
			if( map.containsKey( key ) )
				return Integer.parseInt(map.get( key ));
		} catch( NumberFormatException ex ) {}
		
		return def;
	}
	
	public String get( String key, String def )
	{
		if( map.containsKey( key ) )
			return map.get( key );
		
		return def;
	}
	
	public int increment( String key ) throws IOException
	{
		// A missing or unparsable value counts as 0, so the first call stores and returns 1.
		int value = get( key , 0 ) + 1;
		put( key , value );
		
		return value;
	}
	
	public void put( String key, int value ) throws IOException
	{
		map.put( key , Integer.toString( value ) );
		store();
	}
	
	public void put( String key, boolean value ) throws IOException
	{
		map.put( key , value ? "true" : "false" );
		store();
	}
	
	public void put( String key, String value ) throws IOException
	{
		map.put( key , value );
		store();
	}

	/**
	* Converts a unit name to a path component.
	* Replaces '/' and '\\' with '_' and breaks up every ".." into ". .".
	*/
	public static String translateNameToPath(String unitID) throws IOException
	{
		// For example, "a/b..c" becomes "a_b. .c".
		return unitID.replace('/', '_').replace('\\', '_').replaceAll("\\.\\.", ". .");
	}

}
