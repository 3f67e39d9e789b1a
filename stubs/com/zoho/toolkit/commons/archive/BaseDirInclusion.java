/*
 * Stand-in for the maker's archive toolkit (7-Zip and Zip archivers run as programs, not rebuilt; see
 * Archives): what of the base folder goes into an archive.
 */
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
    /** The base folder itself, with all it holds. */
    ENTIRE,
    /** What the base folder holds, without the folder. */
    ONLY_FILES,
    /** Only the entries named, by their paths under the base folder. */
    SELECTIVE
}
