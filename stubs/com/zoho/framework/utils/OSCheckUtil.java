/*
 * Stand-in for the maker's framework utilities (operating system check): the kind of system the
 * server runs on, from the JVM's os.name.
 */
package com.zoho.framework.utils;

public class OSCheckUtil {

    public static final int WINDOWS = 1;
    public static final int LINUX = 2;
    public static final int MAC = 3;
    public static final int OTHER = 0;

    public static int getOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        return name.contains("windows") ? WINDOWS : name.contains("linux") ? LINUX : name.contains("mac") ? MAC : OTHER;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }
}
