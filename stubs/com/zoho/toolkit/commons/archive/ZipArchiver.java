/*
 * Stand-in for the maker's archive toolkit (see Archives): the Zip archiver, with no password.
 */
package com.zoho.toolkit.commons.archive;

import java.io.IOException;

public class ZipArchiver {

    public void compress(ZipCompress compress) throws IOException, InterruptedException {
        ZipCompress.Builder s = compress.settings;
        Archives.compress(s.archiveFile, s.baseDirectory, s.baseDirInclusion, null, null, s.level == ZipCompress.Level.Fast);
    }

    public void extract(ZipExtract extract) throws IOException, InterruptedException {
        Archives.extract(extract.settings.archiveFile, extract.settings.destination);
    }
}
