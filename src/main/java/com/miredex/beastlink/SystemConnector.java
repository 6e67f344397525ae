/*
 * Binds the Java declarations of the Bl* functions to the native library through JNA direct
 * mapping, choosing the library name by platform. It also holds the helpers every wrapper uses:
 * nonzero status codes become IOExceptions carrying the native error text, unsigned 32-bit values
 * cross as Java ints through toUint32 and fromUInt32, and zero-terminated byte buffers become
 * Strings. Single-element int arrays serve as out parameters for native results.
 */
package com.miredex.beastlink;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.io.IOException;
import java.util.Arrays;

/** System Connector */
class SystemConnector 
{
	//****************************************************************************************************************
	//* Constants
	//****************************************************************************************************************
	public static final int BL_SUCCESS = 0;
	/**
	 * BL_FAILED and BL_INVALID_DEVICE share -1; checkError compares only against BL_SUCCESS.
	 */
	public static final int BL_FAILED = -1;
	public static final int BL_INVALID_DEVICE = -1;
	/**
	 * Size of every byte buffer handed to the native side for strings, both here and in
	 * DeviceInfo.
	 */
	public static final int BL_IF_BUFFER_SIZE = 16384;
	/**
	 * Exposed publicly as Device.FlagConstAddr.
	 */
	public static final int BL_FLAG_CONST_ADDR = 1;

	//****************************************************************************************************************
    //* Native Registration
    //****************************************************************************************************************
    static { Native.register(getLibraryName()); }
    
    //****************************************************************************************************************
    //* Constructor
    //****************************************************************************************************************
    private SystemConnector() {}
    
    //****************************************************************************************************************
    //* Methods
    //****************************************************************************************************************
    private static String getLibraryName()
    {
    	// Combined with the prefix to form names such as beastlink-1.0.
    	String version = "1.0";
		String prefix = "beastlink";
		
		if (Platform.isWindows()) 
		{
			// Any os.arch containing "64", e.g. "amd64", selects beastlink-1.0-x86_64; otherwise
			// Windows gets beastlink-1.0-x86.
			if (System.getProperty("os.arch").contains("64")) {
				return String.format("%s-%s-x86_64", prefix, version);
			}
			return String.format("%s-%s-x86", prefix, version);
		}
		// On other platforms JNA turns the base name into the platform's file name.
		return String.format("%s-%s", prefix, version);
    }
    
    /**
     * Success returns nothing; any other code fetches that code's text into a zeroed buffer and
     * throws it as an IOException.
     */
    static void checkError(final int errorCode) throws IOException
    {
    	if(errorCode != BL_SUCCESS)
    	{
    		final byte[] error = new byte[BL_IF_BUFFER_SIZE];
    		BlGetLastErrorText(errorCode, error);
    		throw new IOException(convertByteArrayToString(error));
    	}
    }
    
    /**
     * Decodes with the platform default charset after trimming at the terminator.
     */
    static String convertByteArrayToString(byte[] array) 
    {
    	int l;
    	// Stops at the first zero byte. Without one, the whole array is used.
    	for(l=0;l<array.length && array[l] != 0;l++);
    	byte[] cutted = Arrays.copyOf(array, l);
    	return new String(cutted);
    }
    
    /**
     * Accepts 0..4294967295 and keeps the low 32 bits, e.g. 4294967295 becomes -1. Out-of-range
     * values such as -1 or 4294967296 throw IllegalArgumentException, which is unchecked and not
     * an IOException.
     */
    static int toUint32(long value) { final long MAX_VALUE = 4294967295L, MIN_VALUE = 0; if(value < MIN_VALUE || value > MAX_VALUE) throw new IllegalArgumentException("Value outside range of 32 bit unsigned int."); return (int)value; }
    /**
     * Reads the int's bits as unsigned: non-negative values pass through, while -1 gives
     * 4294967296 + (-1) = 4294967295.
     */
    static long fromUInt32(int value) { if(value >= 0) return value; return 4294967296L + value; }
    
    //****************************************************************************************************************
    //* External Methods
    //****************************************************************************************************************
    public static native void BlGetLastErrorText(final int errorCode, final byte[] text);
    /**
     * Returns no status, so getVersion has nothing to check.
     */
    public static native void BlGetVersion(final int[] major, final int[] minor, final int[] fix);
    public static native int BlInit();
    public static native int BlEnumerate(final int vid, final int pid, final int[] count);
    public static native int BlCleanup();
    public static native int BlSetLogLevel(final int level);
    /**
     * handle receives the new handle in its first element.
     */
    public static native int BlOpen(final int enumIndex, final int[] handle);
    public static native int BlClose(final int handle);
    public static native int BlReadRegister(final int handle, final int reg, final int[] value);
    public static native int BlWriteRegister(final int handle, final int reg, final int value);
    public static native int BlReadBlock(final int handle, final int addr, final byte[] buffer, final int size, final int flags);
    public static native int BlWriteBlock(final int handle, final int addr, final byte[] buffer, final int size, final int flags);
    public static native int BlResetFpga(final int handle);
    public static native int BlProgramFpgaFromBin(final int handle, final String fileName);
    public static native int BlProgramFpgaFromMemory(final int handle, final byte[] buffer, final int size, final int compressed);
    public static native int BlSetTimeout(final int handle, final int timeout);
    public static native int BlSetUserId(final int handle, final byte[] userId);
	public static native int BlGetUserId(final int handle, final byte[] userId);
	public static native int BlGetSerialNumber(final int handle, final byte[] serialNumber);
	public static native int BlGetFirmwareVersion(final int handle, final int[] major, final int[] minor, final int[] fix);
	public static native int BlGetDerivateInfo(final int handle, final byte[] info);
	public static native int BlGetDerivateId(final int handle, final int[] id);
}
