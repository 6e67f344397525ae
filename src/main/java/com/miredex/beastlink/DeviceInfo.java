/*
 * Holds a device's vid and pid and, while the device is open, its native handle, and reads
 * identity data through that handle. A handle of -1 makes setUserId throw, while each getter
 * returns a fallback instead: an empty string, version 0.0.0, or 4294967295 for the derivate id.
 * The getters also catch native errors and return that same fallback, so a failure looks like an
 * empty value. Strings travel through zeroed buffers of BL_IF_BUFFER_SIZE bytes, decoded by
 * convertByteArrayToString.
 */
package com.miredex.beastlink;

import java.io.IOException;

/** Device Info */
public class DeviceInfo
{
	//****************************************************************************************************************
	//* Globals
	//****************************************************************************************************************
	private int _handle = -1;
	/**
	 * The values given to LibraryInterface.enumerate, not read back from the device.
	 */
	private final int _vid, _pid;
	/**
	 * A handle of -1 means the device is not open. Device's constructor sets it and close resets it.
	 */
	void setHandle(int handle) { _handle = handle; }
    public int getVid() { return _vid; }
    public int getPid() { return _pid; }
	/**
	 * Copies the userId bytes in the platform default charset into a zeroed 16384-byte buffer, so
	 * a shorter value reaches the native side zero-terminated; an encoding longer than the buffer
	 * makes arraycopy throw IndexOutOfBoundsException, and a null userId throws
	 * NullPointerException.
	 */
	public void setUserId(String userId) throws IOException { if(_handle == -1) throw new IOException("Device not opened."); final byte[] r = new byte[SystemConnector.BL_IF_BUFFER_SIZE]; System.arraycopy(userId.getBytes(), 0, r, 0, userId.getBytes().length); SystemConnector.checkError(SystemConnector.BlSetUserId(_handle, r)); }
	/**
	 * Although declared to throw IOException, any native error is caught here and yields "".
	 */
	public String getUserId() throws IOException { if(_handle == -1) return ""; try { final byte[] r = new byte[SystemConnector.BL_IF_BUFFER_SIZE]; SystemConnector.checkError(SystemConnector.BlGetUserId(_handle, r)); return SystemConnector.convertByteArrayToString(r); } catch(IOException ex) { return ""; } }
	public String getSerialNumber() throws IOException { if(_handle == -1) return ""; try { final byte[] r = new byte[SystemConnector.BL_IF_BUFFER_SIZE]; SystemConnector.checkError(SystemConnector.BlGetSerialNumber(_handle, r)); return SystemConnector.convertByteArrayToString(r); } catch(IOException ex) { return ""; } }
	/**
	 * 0.0.0 stands for both not open and a failed query.
	 */
	public Version getFirmwareVersion() throws IOException { if(_handle == -1) return new Version(0, 0, 0); try { final int[] major = new int[1], minor = new int[1], fix = new int[1]; SystemConnector.checkError(SystemConnector.BlGetFirmwareVersion(_handle, major, minor, fix)); return new Version(major[0], minor[0], fix[0]); } catch(IOException ex) { return new Version(0, 0, 0); } }
	public String getDerivateInfo() throws IOException { if(_handle == -1) return ""; try { final byte[] r = new byte[SystemConnector.BL_IF_BUFFER_SIZE]; SystemConnector.checkError(SystemConnector.BlGetDerivateInfo(_handle, r)); return SystemConnector.convertByteArrayToString(r); } catch(IOException ex) { return ""; } }
	/**
	 * 4294967295 is the largest unsigned 32-bit value and serves as the fallback; a successful raw
	 * result of -1 is also widened by fromUInt32 to 4294967295, so the two cannot be told apart.
	 */
	public long getDerivateId() throws IOException { if(_handle == -1) return 4294967295L; try { final int[] r = new int[1]; SystemConnector.checkError(SystemConnector.BlGetDerivateId(_handle, r)); return SystemConnector.fromUInt32(r[0]); } catch(IOException ex) { return 4294967295L; } }
	
	//****************************************************************************************************************
	//* Constructor(s)
	//****************************************************************************************************************
	DeviceInfo(int vid, int pid) { _vid = vid; _pid = pid; }
}
