/*
 * Holds three version numbers, built only within the package, both for the native library and for
 * device firmware. There are no setters, so values stay as constructed, and toString joins them
 * with dots, e.g. 1, 2 and 3 give "1.2.3".
 */
package com.miredex.beastlink;

/** BeastLink Version */
public class Version
{
	//****************************************************************************************************************
	//* Globals
	//****************************************************************************************************************
	private int _major, _minor, _fix;
	public int getMajor() { return _major; }
	public int getMinor() { return _minor; }
	public int getFix() { return _fix; }
	
	//****************************************************************************************************************
	//* Constructor(s)
	//****************************************************************************************************************
	Version(int major, int minor, int fix) { _major = major; _minor = minor; _fix = fix; }
	
	//****************************************************************************************************************
	//* Method(s)
	//****************************************************************************************************************
	@Override public String toString() { return String.format("%d.%d.%d", _major, _minor, _fix); }
}
