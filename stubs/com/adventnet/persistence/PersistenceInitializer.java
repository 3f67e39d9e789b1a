/*
 * Stand-in for the maker's persistence start-up (a host, not rebuilt): a command that runs without the
 * server opens the database through it, as the server's start does (RelationalAPI.init, with the
 * database settings of the data layer's stand-in).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

public class PersistenceInitializer {

    /** Opens the database; the conf folder is the one the settings of the product's start lie in. */
    public static void initialize(String confDir) throws Exception {
        RelationalAPI.init();
    }

    /**
     * A setting of the persistence start-up, as a system property of the same name; null when unset.
     * "StartDBServer" tells whether the start runs a database server of its own: this stand-in opens
     * the database through the data layer and starts none.
     */
    public static String getConfigurationValue(String name) {
        return System.getProperty(name);
    }

    /** The settings of a part of the start-up (e.g. "BackupRestore"): the system properties "<name>.<key>", by key. */
    public static java.util.Properties getConfigurationProps(String name) {
        java.util.Properties props = new java.util.Properties();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(name + ".")) {
                props.setProperty(key.substring(name.length() + 1), System.getProperty(key));
            }
        }
        return props;
    }
}
