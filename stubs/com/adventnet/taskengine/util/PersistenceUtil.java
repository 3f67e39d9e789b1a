/*
 * Stand-in for the maker's task engine helper (com.adventnet.taskengine.util.PersistenceUtil):
 * hands out the data layer's Persistence service that reads the database directly.
 */
package com.adventnet.taskengine.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class PersistenceUtil {

    public static Persistence getPurePersistenceLite() throws Exception {
        return (Persistence) BeanUtil.lookup("PurePersistenceLite");
    }
}
