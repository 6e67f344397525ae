/*
 * A device found by one LibraryInterface.enumerate call, remembered by its position in that call's
 * results and by the round counter at that time. open accepts only entries from the latest
 * enumeration, gets a handle from the native library and wraps it in a Device that shares this
 * entry's DeviceInfo.
 */
package com.miredex.beastlink;

import java.io.IOException;

/** Enumerated Device */
public class EnumeratedDevice
{
	//****************************************************************************************************************
	//* Globals
	//****************************************************************************************************************
	private final DeviceInfo _info;
	/**
	 * _enumIndex is the index inside one enumeration, and _enumRound is the round that produced it.
	 */
	private final int _enumIndex, _enumRound;
	/**
	 * The same object the opened Device uses, so its identity queries begin working once open
	 * succeeds.
	 */
	public DeviceInfo getDeviceInfo() { return _info; }
	
	//****************************************************************************************************************
	//* Constructor(s)
	//****************************************************************************************************************
	EnumeratedDevice(DeviceInfo info, int enumIndex, int enumRound) { _info = info; _enumIndex = enumIndex; _enumRound = enumRound; }
	
	//****************************************************************************************************************
	//* Method(s)
	//****************************************************************************************************************
	public Device open() throws IOException
	{
		// Each enumerate call increments the global counter, so every earlier list goes stale:
		// devices from round 1 fail here once a second enumerate makes it 2.
		if(LibraryInterface._enumRound != _enumRound)
			throw new IOException("Invalid enumeration round");
		
		final int[] handle = new int[1];
		// checkError throws before a Device is built, so a failed open leaves the DeviceInfo
		// handle at -1.
		SystemConnector.checkError(SystemConnector.BlOpen(_enumIndex, handle));
		return new Device(_info, handle[0]);
	}
}
