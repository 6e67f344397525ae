/*
 * Wraps one open native device handle and forwards register, block and FPGA operations to
 * SystemConnector, turning each nonzero status into an IOException through checkError. Addresses
 * and register values are Java longs that toUint32 checks into the unsigned 32-bit range before
 * each native call, and register reads are widened back with fromUInt32. The handle is also stored
 * in the shared DeviceInfo, so DeviceInfo's queries work only between construction and close.
 * Programming from a resource reads the whole stream into memory, reverses the bit order of each
 * byte and then programs it as an uncompressed design.
 */
package com.miredex.beastlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** BeastLink Device */
public class Device implements AutoCloseable
{
	    //****************************************************************************************************************
    	//* Globals
    	//****************************************************************************************************************
    	private final DeviceInfo _info;
    	/**
    	 * Native handle from BlOpen, passed to every native call; only the DeviceInfo copy is set
    	 * back to -1 by close, this field keeps its value.
    	 */
    	private final int _handle;
    	/**
    	 * Pass it as the flags argument of the block methods.
    	 */
    	public static final int FlagConstAddr = SystemConnector.BL_FLAG_CONST_ADDR;
		/**
		 * Returns the same DeviceInfo instance the EnumeratedDevice passed in, so its handle
		 * follows this device's open and close.
		 */
		public DeviceInfo getDeviceInfo() { return _info; }
    	
    	//****************************************************************************************************************
    	//* Constructor(s)
    	//****************************************************************************************************************
    	Device(DeviceInfo info, int handle) { _info = info; _info.setHandle(handle); _handle = handle; }
    	/**
    	 * Never throws: a native close failure is only printed, so closing in try-with-resources
    	 * adds no exception of its own. The DeviceInfo counts as not open afterwards.
    	 */
    	@Override public void close() { try { SystemConnector.checkError(SystemConnector.BlClose(_handle)); } catch (IOException ex) { ex.printStackTrace(); } _info.setHandle(-1); }
    	
    	//****************************************************************************************************************
    	//* Method(s)
    	//****************************************************************************************************************
    	public long readRegister(long reg) throws IOException { final int[] r = new int[1]; SystemConnector.checkError(SystemConnector.BlReadRegister(_handle, SystemConnector.toUint32(reg), r)); return SystemConnector.fromUInt32(r[0]); }
    	/**
    	 * Both reg and value must lie in 0..4294967295, otherwise toUint32 throws
    	 * IllegalArgumentException before any native call is made.
    	 */
    	public void writeRegister(long reg, long value) throws IOException { SystemConnector.checkError(SystemConnector.BlWriteRegister(_handle, SystemConnector.toUint32(reg), SystemConnector.toUint32(value))); }
    	/**
    	 * Same as passing flags 0, i.e. without FlagConstAddr.
    	 */
    	public void readBlock(long addr, byte[] buffer) throws IOException { readBlock(addr, buffer, 0); }
    	/**
    	 * The whole buffer is filled: its length is sent as the size, and flags are passed through
    	 * unchanged.
    	 */
    	public void readBlock(long addr, byte[] buffer, int flags) throws IOException { SystemConnector.checkError(SystemConnector.BlReadBlock(_handle, SystemConnector.toUint32(addr), buffer, buffer.length, flags)); }
    	/**
    	 * Allocates a fresh array of the requested length; a negative count throws
    	 * NegativeArraySizeException, and zero still makes a native call with size 0.
    	 */
    	public byte[] readBlock(long addr, int bytes) throws IOException { final byte[] r = new byte[bytes]; readBlock(addr, r, 0); return r; }
    	public byte[] readBlock(long addr, int bytes, int flags) throws IOException { final byte[] r = new byte[bytes]; readBlock(addr, r, flags); return r; }
    	/**
    	 * Writes the entire buffer with flags 0.
    	 */
    	public void writeBlock(long addr, byte[] buffer) throws IOException { writeBlock(addr, buffer, 0); }
    	/**
    	 * As with reads, buffer.length is the transfer size, so the whole array is always sent.
    	 */
    	public void writeBlock(long addr, byte[] buffer, int flags) throws IOException { SystemConnector.checkError(SystemConnector.BlWriteBlock(_handle, SystemConnector.toUint32(addr), buffer, buffer.length, flags)); }
    	public void resetFpga() throws IOException { SystemConnector.checkError(SystemConnector.BlResetFpga(_handle)); }
    	public void programFpgaFromBin(String fileName) throws IOException { SystemConnector.checkError(SystemConnector.BlProgramFpgaFromBin(_handle, fileName)); }
    	/**
    	 * The boolean is mapped to 1 or 0 because the native side takes an int.
    	 */
    	public void programFpgaFromMemory(byte[] buffer, boolean compressed) throws IOException { SystemConnector.checkError(SystemConnector.BlProgramFpgaFromMemory(_handle, buffer, buffer.length, (compressed) ? 1 : 0)); }
    	public void setTimeout(int timeout) throws IOException { SystemConnector.checkError(SystemConnector.BlSetTimeout(_handle, timeout)); }
    	/**
    	 * The path is resolved by Class.getResourceAsStream, relative to clazz's package unless it
    	 * starts with '/'.
    	 */
    	public void programFpgaFromResource(Class<?> clazz, String path) throws IOException
    	{
    		try (final InputStream is = clazz.getResourceAsStream(path))
    		{
    			// A resource that cannot be found gives null here, which is turned into an
    			// IOException instead of a NullPointerException later.
    			if(is == null)
    				throw new IOException("Invalid resource specified.");
    			
    			try (final ByteArrayOutputStream bos = new ByteArrayOutputStream())
    			{
	                // Reads in 16384-byte chunks until read returns -1; each chunk is written with
	                // its actual length, so short reads are handled.
	                int bs = 16384;
	                byte[] buf = new byte[bs];
	                int len = 0;
	                while((len=is.read(buf, 0, bs)) != -1)
	            	    bos.write(buf, 0, len);
	                
	                // reverse the bit order of every byte of the design
	                byte[] design = bos.toByteArray();
	                // Integer.reverse works on the sign-extended int, so the reversed byte ends up
	                // in the top 8 bits; >>24 brings it down and &0xFF drops the sign bits.
	                // Example: 0x01 becomes 0x80000000, then 0x80; 0xC0 (-64) becomes 0xFFFFFFC0,
	                // reversed 0x03FFFFFF, giving 0x03.
	                for(int i=0;i<design.length;i++) design[i] = (byte)((Integer.reverse(design[i])>>24)&0xFF);
	                // Always passed as uncompressed, whatever the resource contains.
	                programFpgaFromMemory(design, false);
    			}
    		}
    	}
}
