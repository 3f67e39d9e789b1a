/*
 * Stand-in for the maker's archive toolkit (see Archives): what a 7-Zip compression writes. The
 * method, memory share and header encryption are the 7-Zip program's; the zip that the stand-in
 * writes has no use for them.
 */
package com.zoho.toolkit.commons.archive;

import java.util.ArrayList;
import java.util.List;

public class SevenZipCompress {

    public enum Method { LZMA2 }

    public enum Level { Fast }

    final Builder settings;

    private SevenZipCompress(Builder settings) {
        this.settings = settings;
    }

    public static class Builder extends ArchiveBuilder<Builder> {

        Level level;
        String password;
        List<String> entries = new ArrayList<>();

        public Builder method(Method method) {
            return this;
        }

        public Builder memoryPercentage(int percentage) {
            return this;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        public Builder encryptHeader(boolean encryptHeader) {
            return this;
        }

        public Builder validateExtension(boolean validate) {
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /** The entries of a SELECTIVE compression, paths under the base folder. */
        public Builder entriesToInclude(List<String> entries) {
            this.entries = new ArrayList<>(entries);
            return this;
        }

        public SevenZipCompress build() {
            return new SevenZipCompress(this);
        }
    }
}
