/*
 * Stand-in for the maker's archive toolkit (see Archives): the Zip archiver and its settings.
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class Zip {

    /** The archiver whose program lies in that folder (the stand-in runs none). */
    public static ZipArchiver archiverBaseDir(Path archiverDir) {
        return new ZipArchiver();
    }

    public static ZipCompress.Builder compressBuilder() {
        return new ZipCompress.Builder();
    }

    public static ZipExtract.Builder extractBuilder() {
        return new ZipExtract.Builder();
    }
}
