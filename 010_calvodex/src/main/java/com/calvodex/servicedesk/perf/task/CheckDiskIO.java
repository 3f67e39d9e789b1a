/*
 * Times the disk in ten rounds: each round opens a file in the server's root folder, writes, syncs
 * and reads back a 64 KB block, then closes and deletes it, adding each step's elapsed
 * milliseconds to one of four FileOperations that the caller averages.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/** Times the disk the server runs on: opening, writing and reading, closing and deleting a file in its folder. */
public class CheckDiskIO {

    /**
     * Each FileOperations gets one sample per round, so its average is over ten times.
     */
    private static final int ROUNDS = 10;
    private static final CheckDiskIO INSTANCE = new CheckDiskIO();

    public static CheckDiskIO getInstance() {
        return INSTANCE;
    }

    /** The four operations' times, in this order: open, write and read, close, delete. */
    public ArrayList<FileOperations> checkDiskIOStart() throws Exception {
        ArrayList<FileOperations> operations = new ArrayList<>(Arrays.asList(new FileOperations(), new FileOperations(), new FileOperations(), new FileOperations()));
        byte[] block = new byte[64 * 1024];
        for (int round = 0; round < ROUNDS; round++) {
            File file = new File(SDDataManager.getInstance().getRootDir(), "diskio-check-" + round + ".tmp");
            long start = System.nanoTime();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            operations.get(0).add(millisSince(start));
            start = System.nanoTime();
            raf.write(block);
            // Forcing the block to the device makes the timed write include the disk, not just the
            // operating system's cache.
            raf.getFD().sync();
            // The write leaves the position at 65536, the file's end, so readFully would throw
            // EOFException without this rewind.
            raf.seek(0);
            raf.readFully(new byte[block.length]);
            operations.get(1).add(millisSince(start));
            start = System.nanoTime();
            raf.close();
            operations.get(2).add(millisSince(start));
            start = System.nanoTime();
            file.delete();
            operations.get(3).add(millisSince(start));
        }
        return operations;
    }

    private static double millisSince(long start) {
        // Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5.
        return (System.nanoTime() - start) / 1_000_000.0;
    }
}
