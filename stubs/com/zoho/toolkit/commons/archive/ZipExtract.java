/*
 * Stand-in for the maker's archive toolkit (see Archives): a Zip archive extracted into a folder.
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class ZipExtract {

    final Builder settings;

    private ZipExtract(Builder settings) {
        this.settings = settings;
    }

    public static class Builder extends ArchiveBuilder<Builder> {

        Path destination;

        public Builder destination(Path destination) {
            this.destination = destination;
            return this;
        }

        public ZipExtract build() {
            return new ZipExtract(this);
        }
    }
}
