/*
 * Stand-in for the maker's framework utilities (files): files and folders deleted and copied, on
 * commons-io (served).
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils {

    /** Deletes the file; false when it could not be deleted. */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes each file of the list. */
    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            deleteFile(path);
        }
    }

    /** Deletes the folder with all it holds; false when something was left. */
    public static boolean deleteDir(File dir) {
        return org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }

    public static boolean deleteDir(String dir) {
        return deleteDir(new File(dir));
    }

    public static void copyFile(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    public static void copyDirectory(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectory(source, target);
    }
}
