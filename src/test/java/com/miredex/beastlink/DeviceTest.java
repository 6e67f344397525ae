/*
 * Tests Device on the 0x10F8:0x1234 board, which is opened fresh for each test. Setup initialises
 * the library, enumerates that product id and opens the first match, and teardown closes the
 * device before cleaning up the library. The tests cover device info before and after opening,
 * register and block I/O, argument range checks, library error texts, and programming the FPGA
 * from a file, from memory and from a class resource. Tests that touch registers or blocks program
 * DESIGN first, because an unprogrammed board refuses them with an IOException.
 */
package com.miredex.beastlink;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the stand-in library with the boards 10f8:c583, 10f8:c583 and 10f8:1234 (see pom.xml). */
class DeviceTest
{
	/** Padding and the sync word, as a .bin design holds them. */
	private static final byte[] DESIGN = { -1, -1, -1, -1, (byte)0xAA, (byte)0x99, 0x55, 0x66 };
	private Device _device;

	@BeforeEach void open() throws IOException { LibraryInterface.init(); _device = LibraryInterface.enumerate(0x10F8, 0x1234).get(0).open(); }
	/**
	 * Teardown runs in the reverse order of setup, so the device is closed while the library is
	 * still initialised.
	 */
	@AfterEach void close() { _device.close(); LibraryInterface.cleanup(); }

	@Test void deviceInfoIsReadOnceOpen() throws IOException
	{
		final DeviceInfo info = _device.getDeviceInfo();
		assertEquals(0x10F8, info.getVid());
		assertEquals(0x1234, info.getPid());
		assertEquals("STUB0003", info.getSerialNumber());
		assertEquals("2.0.1", info.getFirmwareVersion().toString());
		assertEquals("stand-in board", info.getDerivateInfo());
		// 2147483649 is one above Integer.MAX_VALUE, so this fails if the id is read as a signed
		// int.
		assertEquals(2147483649L, info.getDerivateId());
		info.setUserId("bench 7");
		assertEquals("bench 7", info.getUserId());
	}

	@Test void deviceInfoBeforeOpenGivesDefaults() throws IOException
	{
		// This board is only enumerated, never opened, so its info holds only the ids.
		final DeviceInfo info = LibraryInterface.enumerate(0x10F8, 0xC583).get(0).getDeviceInfo();
		assertEquals("", info.getSerialNumber());
		assertEquals("", info.getUserId());
		assertEquals("", info.getDerivateInfo());
		assertEquals("0.0.0", info.getFirmwareVersion().toString());
		// 4294967295 is the largest unsigned 32-bit value, with all bits set.
		assertEquals(4294967295L, info.getDerivateId());
		// Setting the user id needs an open device.
		assertThrows(IOException.class, () -> info.setUserId("x"));
	}

	@Test void registerValueIsReadBack() throws IOException
	{
		_device.programFpgaFromMemory(DESIGN, false);
		// The value 4294967295 is the largest one that passes the range check tested below, so it
		// must survive the round trip unchanged.
		_device.writeRegister(255, 4294967295L);
		assertEquals(4294967295L, _device.readRegister(255));
	}

	@Test void valuesOutsideUint32AreRefusedBeforeTheLibrary()
	{
		// The FPGA is not programmed, so any call that reached the library would fail with an IOException.
		assertThrows(IllegalArgumentException.class, () -> _device.writeRegister(-1, 0));
		assertThrows(IllegalArgumentException.class, () -> _device.writeRegister(0, 4294967296L));
		assertThrows(IllegalArgumentException.class, () -> _device.readBlock(4294967296L, 1));
	}

	@Test void blockIsWrittenAndItsUpperHalfReadBack() throws IOException
	{
		_device.programFpgaFromMemory(DESIGN, false);
		final byte[] data = new byte[0x4000];
		final ByteBuffer buffer = ByteBuffer.wrap(data);
		// 0x1000 four-byte ints fill all 0x4000 bytes, and each word holds its own index in
		// big-endian order.
		for(int i=0;i<0x1000;i++) buffer.putInt(i);
		_device.writeBlock(0, data);
		// Address 0x2000 returns the bytes from offset 0x2000 of data, so block addresses here
		// count bytes.
		assertArrayEquals(Arrays.copyOfRange(data, 0x2000, 0x4000), _device.readBlock(0x2000, 0x2000));
	}

	@Test void constAddrBlockUsesOneAddress() throws IOException
	{
		_device.programFpgaFromMemory(DESIGN, false);
		// With FlagConstAddr all three bytes go to address 0x10 and the last one, 3, stays, while
		// 0x11 keeps 0.
		_device.writeBlock(0x10, new byte[] { 1, 2, 3 }, Device.FlagConstAddr);
		assertArrayEquals(new byte[] { 3, 0 }, _device.readBlock(0x10, 2));
		// A const-address read takes both bytes from 0x10, giving 3 twice.
		assertArrayEquals(new byte[] { 3, 3 }, _device.readBlock(0x10, 2, Device.FlagConstAddr));
	}

	@Test void libraryFailureCarriesItsText(@TempDir Path dir)
	{
		final IOException unprogrammed = assertThrows(IOException.class, () -> _device.readBlock(0, 4));
		assertTrue(unprogrammed.getMessage().contains("not configured"), unprogrammed.getMessage());
		final String missing = dir.resolve("missing.bin").toString();
		final IOException noFile = assertThrows(IOException.class, () -> _device.programFpgaFromBin(missing));
		// The message names the missing path, so the caller can see which file failed.
		assertTrue(noFile.getMessage().contains(missing), noFile.getMessage());
	}

	@Test void fpgaIsProgrammedFromFileMemoryAndResource(@TempDir Path dir) throws IOException
	{
		final Path bin = Files.write(dir.resolve("design.bin"), DESIGN);
		_device.programFpgaFromBin(bin.toString());
		final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) { out.write(DESIGN); }
		// With the gzip flag set, compressed data programs the FPGA, while the plain DESIGN bytes
		// are refused.
		_device.programFpgaFromMemory(gzip.toByteArray(), true);
		assertThrows(IOException.class, () -> _device.programFpgaFromMemory(DESIGN, true));
		_device.programFpgaFromResource(DeviceTest.class, "design-bit-reversed.bin");
		_device.writeRegister(1, 42);
		// The reset clears register 1 from 42 back to 0.
		_device.resetFpga();
		assertEquals(0, _device.readRegister(1));
	}

	@Test void resourceMustBeBitReversedAndPresent()
	{
		// The plain copy of the design is refused as a resource.
		assertThrows(IOException.class, () -> _device.programFpgaFromResource(DeviceTest.class, "design-plain.bin"));
		final IOException ex = assertThrows(IOException.class, () -> _device.programFpgaFromResource(DeviceTest.class, "missing.bin"));
		assertEquals("Invalid resource specified.", ex.getMessage());
	}

	@Test void timeoutIsSet() throws IOException
	{
		_device.setTimeout(1000);
		// A negative timeout fails with an IOException, not with the IllegalArgumentException that
		// the uint32 checks throw.
		assertThrows(IOException.class, () -> _device.setTimeout(-1));
	}
}
