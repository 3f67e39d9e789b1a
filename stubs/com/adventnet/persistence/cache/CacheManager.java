/*
 * Stand-in for the maker's data platform (cache): holds the program's cache repository. Its class
 * is the setting servicedesk.cache.repository (system property), by default the product's
 * com.calvodex.mdh.SDPCacheRepositoryImpl, else CacheRepositoryImpl; the server's home that the
 * product's repository reads (setting server.dir) is the working directory unless set. Writes of the data layer
 * drop the cached values of the tables they change.
 */
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
    public static final String REPOSITORY_PROPERTY = "servicedesk.cache.repository";
    private static final Logger LOGGER = Logger.getLogger(CacheManager.class.getName());
    private static volatile CacheRepository repository;

    public static CacheRepository getCacheRepository() {
        if (repository == null) {
            synchronized (CacheManager.class) {
                if (repository == null) {
                    CacheRepository r;
                    // the server's home (its conf folder holds the product repository's read-only key lists)
                    if (System.getProperty("server.dir") == null) {
                        System.setProperty("server.dir", System.getProperty("user.dir"));
                    }
                    String name = System.getProperty(REPOSITORY_PROPERTY, "com.calvodex.mdh.SDPCacheRepositoryImpl");
                    try {
                        r = (CacheRepository) Class.forName(name).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                        LOGGER.log(Level.INFO, "Cache repository " + name + " not available, the plain one is used: " + e);
                        r = new CacheRepositoryImpl();
                    }
                    r.initialize(10000, false);
                    repository = r;
                }
            }
        }
        return repository;
    }

    /** The tables changed: what was cached from them is dropped. */
    public static void tablesChanged(List<String> tableNames) {
        CacheRepository r = repository;
        if (r != null && !tableNames.isEmpty()) {
            r.removeCachedData(new java.util.ArrayList<Object>(tableNames));
        }
    }
}
