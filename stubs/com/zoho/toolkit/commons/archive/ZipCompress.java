/*
 * Stand-in for the maker's archive toolkit (see Archives): what a Zip compression writes.
 */
package com.zoho.toolkit.commons.archive;

public class ZipCompress {

    public enum Level { Fast }

    final Builder settings;

    private ZipCompress(Builder settings) {
        this.settings = settings;
    }

    public static class Builder extends ArchiveBuilder<Builder> {

        Level level;

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public ZipCompress build() {
            return new ZipCompress(this);
        }
    }
}
