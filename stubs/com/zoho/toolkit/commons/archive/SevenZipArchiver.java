/*
 * Stand-in for the maker's archive toolkit (see Archives): the 7-Zip archiver, written as a zip.
 */
package com.zoho.toolkit.commons.archive;

import java.io.IOException;

public class SevenZipArchiver {

    public void compress(SevenZipCompress compress) throws IOException, InterruptedException {
        SevenZipCompress.Builder s = compress.settings;
        Archives.compress(s.archiveFile, s.baseDirectory, s.baseDirInclusion, s.entries, s.password, s.level == SevenZipCompress.Level.Fast);
    }
}
