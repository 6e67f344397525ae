/*
 * Demo program that initializes the library, prints its version and sets its log level, then runs
 * two passes over every device matching the fixed vendor and product IDs. The first pass prints
 * each device's info. The second loads an FPGA bitstream, writes a counting pattern to block RAM
 * and checks that the second half reads back unchanged. Each device is opened and closed by
 * try-with-resources, and library cleanup runs in a finally block; any IOException is printed
 * together with its stack trace.
 */
package com.miredex.beastlink.example;

import com.miredex.beastlink.Device;
import com.miredex.beastlink.DeviceInfo;
import com.miredex.beastlink.EnumeratedDevice;
import com.miredex.beastlink.LibraryInterface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

public class Example {
    
    private final int VID = 0x10F8;
    private final int PID = 0xc583;
 
    private void deviceTest() throws IOException {
        for (EnumeratedDevice enumeratedDevice : LibraryInterface.enumerate(VID, PID)) {

            try (Device device = enumeratedDevice.open()) {
                
                // The relative path resolves against the working directory, and the device is
                // programmed before any RAM access.
                device.programFpgaFromBin("./beastlink_exdes_top.bin");
                
                long BlockRAMAddr = 0x0;
                // 0x1000 * 4 gives 16384 bytes, which hold 4096 four-byte ints, so the half size
                // is 8192.
                int BlockRAMSize = 0x1000 * 4;
                int HalfRAMSize = BlockRAMSize / 2;
                
                byte[] data = new byte[BlockRAMSize];
                ByteBuffer buffer = ByteBuffer.wrap(data);
                // Each putInt advances the shared buffer position by 4, so 4096 ordered calls fill
                // the array exactly with big-endian values 0 through 4095.
                IntStream.range(0, BlockRAMSize / 4).forEachOrdered(i -> { buffer.putInt(i);});
                
                // Write to BlockRAM
                device.writeBlock(BlockRAMAddr, data);

                // Read back the second half of the BlockRAM
                byte[] readData = device.readBlock(BlockRAMAddr + HalfRAMSize, HalfRAMSize);
                        
                // Compare data
                byte[] writeSequence = Arrays.copyOfRange(data, HalfRAMSize, BlockRAMSize);
                // The read began at byte offset 8192, so a match means the device returned ints
                // 2048 through 4095 as written.
                System.out.print("Sequences are " + (Arrays.equals(readData, writeSequence) ? "equal" : "not equal") + ".");
            }
        }
    }
    
    private void infoTest() throws IOException {
        for (EnumeratedDevice enumeratedDevice : LibraryInterface.enumerate(VID, PID)) {

            try (Device device = enumeratedDevice.open()) {

                DeviceInfo devInfo = device.getDeviceInfo();
                System.out.println("Device found:");
                System.out.println("  Vid             : " + String.format("%04x", devInfo.getVid()));
                System.out.println("  Pid             : " + String.format("%04x", devInfo.getPid()));
                System.out.println("  UserId          : " + devInfo.getUserId());
                System.out.println("  SerialNumber    : " + devInfo.getSerialNumber());
                System.out.println("  FirmwareVersion : " + devInfo.getFirmwareVersion());
                System.out.println("  DerivateInfo    : " + devInfo.getDerivateInfo());
                // The vendor and product IDs print as four hex digits, and the derivate ID as
                // eight digits after "0x".
                System.out.println("  DerivateId      : 0x" + String.format("%08x", devInfo.getDerivateId()));
            }
        }
    }

    private void run() {
        try {
            LibraryInterface.init();
            try {
                System.out.println("BeastLink version : " + LibraryInterface.getVersion());
                LibraryInterface.setLogLevel(2);
                
                infoTest();
                deviceTest();
            } finally {
                // This runs only once init has succeeded, but it still runs when a test throws.
                LibraryInterface.cleanup();
            }

        } catch (IOException ex) {
            System.out.println("Error: " + ex.getMessage());

            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        Example example = new Example();
        example.run();
    }
}
