/*
 * Stand-in for the maker's schema browser (a host, not rebuilt). Its data dictionaries are the table
 * definitions that the data layer's stand-in reads from the open database when asked (MetaDataUtil), so
 * there is nothing to load ahead.
 */
package com.adventnet.persistence;

public class SchemaBrowserUtil {

    /** The table definitions come from the database when asked: nothing to load. */
    public static void loadAllDDs() {
    }
}
