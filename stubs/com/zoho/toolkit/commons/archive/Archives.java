/*
 * Stand-in for the maker's archive toolkit, which runs the 7-Zip program found in an archiver folder
 * (not rebuilt). Both of its archivers write zip files here, through zip4j (served): with a password
 * the entries are AES-256 encrypted (a zip keeps its entry names readable, so "encrypt header" has no
 * effect), and an archive that exists already gets the entries added.
 */
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

class Archives {

    static void compress(Path archive, Path baseDir, BaseDirInclusion inclusion, List<String> entries, String password, boolean fast) throws IOException {
        boolean encrypt = password != null && !password.isEmpty();
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionLevel(fast ? CompressionLevel.FAST : CompressionLevel.NORMAL);
        if (encrypt) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try (ZipFile zip = new ZipFile(archive.toFile(), encrypt ? password.toCharArray() : null)) {
            File base = baseDir.toFile();
            if (inclusion == BaseDirInclusion.ENTIRE) {
                zip.addFolder(base, parameters);
            } else if (inclusion == BaseDirInclusion.ONLY_FILES) {
                File[] children = base.listFiles();
                for (File child : children == null ? new File[0] : children) {
                    add(zip, child, parameters);
                }
            } else {
                for (String entry : entries) {
                    File file = baseDir.resolve(entry).toFile();
                    ZipParameters named = new ZipParameters(parameters);
                    named.setFileNameInZip(baseDir.relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                    zip.addFile(file, named);
                }
            }
        }
    }

    private static void add(ZipFile zip, File file, ZipParameters parameters) throws IOException {
        if (file.isDirectory()) {
            zip.addFolder(file, parameters);
        } else {
            zip.addFile(file, parameters);
        }
    }

    static void extract(Path archive, Path destination) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            zip.extractAll(destination.toString());
        }
    }
}
