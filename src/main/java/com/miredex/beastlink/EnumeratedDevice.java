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
	 * _eid is the index inside one enumeration, and _erid is the round that produced it.
	 */
	private final int _eid, _erid;
	public DeviceInfo getDeviceInfo() { return _info; }
	
	//****************************************************************************************************************
	//* Constructor(s)
	//****************************************************************************************************************
	EnumeratedDevice(DeviceInfo info, int eid, int erid) { _info = info; _eid = eid; _erid = erid; }
	
	//****************************************************************************************************************
	//* Method(s)
	//****************************************************************************************************************
	public Device open() throws IOException
	{
		// Every enumerate call increments the round. Entries from any earlier list are therefore
		// rejected, because their index belongs to an older enumeration.
		if(LibraryInterface._enumRound != _erid)
			throw new IOException("Invalid enumeration round");
		
		final int[] handle = new int[1];
		SystemConnector.checkError(SystemConnector.BlOpen(_eid, handle));
		// The same DeviceInfo object is handed on, and the Device constructor stores the handle in
		// it.
		return new Device(_info, handle[0]);
	}
}
