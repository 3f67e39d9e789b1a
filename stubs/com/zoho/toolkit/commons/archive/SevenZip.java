/*
 * Stand-in for the maker's archive toolkit (see Archives): the 7-Zip archiver and its settings.
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {

    /** The archiver whose program lies in that folder (the stand-in runs none). */
    public static SevenZipArchiver archiverBaseDir(Path archiverDir) {
        return new SevenZipArchiver();
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }
}
