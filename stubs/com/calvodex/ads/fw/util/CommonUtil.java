/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.util): the data layer that its
 * import handlers write through.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public class CommonUtil {

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }
}
