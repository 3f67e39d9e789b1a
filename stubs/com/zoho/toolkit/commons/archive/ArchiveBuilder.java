/*
 * Stand-in for the maker's archive toolkit (see Archives): what the builders of a compression or an
 * extraction share. The threads are the archive program's; the stand-in runs none.
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public abstract class ArchiveBuilder<B extends ArchiveBuilder<B>> {

    Path archiveFile;
    Path baseDirectory;
    BaseDirInclusion baseDirInclusion = BaseDirInclusion.ENTIRE;

    @SuppressWarnings("unchecked")
    B self() {
        return (B) this;
    }

    public B archiveFile(Path archiveFile) {
        this.archiveFile = archiveFile;
        return self();
    }

    public B baseDirectory(Path baseDirectory) {
        this.baseDirectory = baseDirectory;
        return self();
    }

    public B baseDirInclusion(BaseDirInclusion inclusion) {
        this.baseDirInclusion = inclusion;
        return self();
    }

    public B noOfThreads(int threads) {
        return self();
    }
}
