package com.calvodex.servicedesk.perf;

import java.io.File;

/** The Java heap dumps (.hprof files) that the server leaves behind, which take up disk space. */
public class HeapDumper {

    private static final HeapDumper INSTANCE = new HeapDumper();

    public static HeapDumper getInstance() {
        return INSTANCE;
    }

    /** How many heap dump files the folder holds (not its subfolders); 0 for a folder that isn't there. */
    public int findHeapDumpFiles(String folder) {
        File[] dumps = new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".hprof"));
        return dumps == null ? 0 : dumps.length;
    }
}
