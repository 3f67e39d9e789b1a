/*
 * Stand-in for the maker's framework utilities (zip files), through java.util.zip: files and folders
 * in one zip, each entry named by its path under the server's root folder (setting servicedesk.home,
 * as SDDataManager reads it), a file elsewhere by its own name.
 */
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final Logger LOGGER = Logger.getLogger(ZipUtils.class.getName());

    /**
     * Zips the files (a folder with all it holds when recursive, else its files only). A file that
     * can't be read fails the zip when its setting in the properties is ON_EXCEPTION_FAIL; otherwise
     * it is left out and logged.
     */
    public static void zip(String zipFile, List<String> files, boolean recursive, Properties settings) throws IOException {
        Path root = new File(System.getProperty("servicedesk.home", ".")).getCanonicalFile().toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String name : files) {
                Path path = new File(name).getCanonicalFile().toPath();
                Path base = path.startsWith(root) ? root : path.getParent();
                try (Stream<Path> walk = recursive ? Files.walk(path) : Files.isDirectory(path) ? Files.list(path) : Stream.of(path)) {
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        out.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                        Files.copy(file, out);
                        out.closeEntry();
                    }
                } catch (IOException e) {
                    if ("ON_EXCEPTION_FAIL".equals(settings.getProperty(name))) {
                        throw e;
                    }
                    LOGGER.log(Level.WARNING, "Left out of the zip: " + name, e);
                }
            }
        }
    }
}
