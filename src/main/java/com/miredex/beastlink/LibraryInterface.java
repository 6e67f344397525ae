/*
 * Static entry points into the native library for the version query, initialisation, enumeration,
 * cleanup and log level. It owns the global enumeration round counter that EnumeratedDevice.open
 * compares against, so enumerate is the only place that invalidates earlier device lists.
 */
package com.miredex.beastlink;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** BeastLink Interface */
public class LibraryInterface
{
	//****************************************************************************************************************
	//* Globals
	//****************************************************************************************************************
	static int _enumRound = 0;
	
	//****************************************************************************************************************
	//* Method(s)
	//****************************************************************************************************************
	public static Version getVersion() { final int[] major = new int[1], minor = new int[1], fix = new int[1]; SystemConnector.BlGetVersion(major, minor, fix); return new Version(major[0], minor[0], fix[0]); }
	public static void init() throws IOException { SystemConnector.checkError(SystemConnector.BlInit()); }
	/**
	 * The round is incremented before the native call, so even a failing enumerate invalidates
	 * earlier lists. Each entry gets its own new DeviceInfo, and a count of zero gives an empty
	 * list.
	 */
	public static List<EnumeratedDevice> enumerate(int vid, int pid) throws IOException { _enumRound++; int[] count = new int[1]; SystemConnector.checkError(SystemConnector.BlEnumerate(vid, pid, count)); return IntStream.range(0, count[0]).mapToObj(x -> new EnumeratedDevice(new DeviceInfo(vid, pid), x, _enumRound)).collect(Collectors.toList()); }
	/**
	 * Like Device.close, native errors are only printed, never thrown.
	 */
	public static void cleanup() { try { SystemConnector.checkError(SystemConnector.BlCleanup()); } catch (IOException ex) { ex.printStackTrace(); } }
	/**
	 * The level is passed to the native library unchanged; a nonzero status becomes an
	 * IOException.
	 */
	public static void setLogLevel(int level) throws IOException { SystemConnector.checkError(SystemConnector.BlSetLogLevel(level)); }
}
