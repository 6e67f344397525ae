/*
 * Tests library-wide calls against three boards, two with product id 0xC583 and one with 0x1234,
 * and each test runs between init and cleanup. They cover the version and log level, enumeration
 * filtered by product id, how a new enumeration round invalidates earlier lists, and that a board
 * can be open only once at a time.
 */
package com.miredex.beastlink;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the stand-in library with the boards 10f8:c583, 10f8:c583 and 10f8:1234 (see pom.xml). */
class LibraryInterfaceTest
{
	@BeforeEach void init() throws IOException { LibraryInterface.init(); }
	@AfterEach void cleanup() { LibraryInterface.cleanup(); }

	@Test void libraryReportsVersionTakesLogLevelAndCleansUp() throws IOException
	{
		assertEquals("1.0.0", LibraryInterface.getVersion().toString());
		LibraryInterface.setLogLevel(0);
		assertThrows(IOException.class, () -> LibraryInterface.setLogLevel(4));
		LibraryInterface.cleanup();
		assertThrows(IOException.class, () -> LibraryInterface.enumerate(0x10F8, 0xC583));
		// Initialising again gives the @AfterEach cleanup a live library to release.
		LibraryInterface.init();
	}

	@Test void enumerateListsOnlyMatchingBoardsAndInvalidatesEarlierLists() throws IOException
	{
		final List<EnumeratedDevice> first = LibraryInterface.enumerate(0x10F8, 0xC583);
		assertEquals(2, first.size());
		assertEquals(0xC583, first.get(1).getDeviceInfo().getPid());
		assertEquals(1, LibraryInterface.enumerate(0x10F8, 0x1234).size());
		assertTrue(LibraryInterface.enumerate(0x10F8, 0xFFFF).isEmpty());
		// The later enumerate calls started new rounds, so entries from the first list can no
		// longer be opened.
		final IOException ex = assertThrows(IOException.class, () -> first.get(0).open());
		assertEquals("Invalid enumeration round", ex.getMessage());
	}

	@Test void openBoardIsRefusedUntilClosed() throws IOException
	{
		final EnumeratedDevice board = LibraryInterface.enumerate(0x10F8, 0xC583).get(0);
		try (Device device = board.open())
		{
			// A second open of a board that is already open is refused.
			assertThrows(IOException.class, board::open);
		}
		// Closing the device in try-with-resources frees the board, so the same entry can be
		// opened again.
		try (Device device = board.open())
		{
			assertEquals("STUB0001", device.getDeviceInfo().getSerialNumber());
		}
	}
}
