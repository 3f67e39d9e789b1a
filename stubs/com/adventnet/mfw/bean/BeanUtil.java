/*
 * Stand-in for the maker's framework bean registry: hands out the data layer's Persistence
 * service (PersistenceImpl) under the names the code looks up ("Persistence",
 * "PurePersistenceLite", "CachedPersistence"); there is no cache, every name reads the database.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;

public class BeanUtil {

    public static Object lookup(String beanName) throws Exception {
        switch (beanName) {
            case "Persistence":
            case "PurePersistenceLite":
            case "CachedPersistence":
                return PersistenceImpl.getInstance();
            default:
                throw new Exception("No bean named " + beanName);
        }
    }
}
