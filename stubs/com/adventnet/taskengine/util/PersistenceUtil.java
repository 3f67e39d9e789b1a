/*
 * Stand-in for the maker's task engine helper (com.adventnet.taskengine.util.PersistenceUtil):
 * hands out the data layer's Persistence service that reads the database directly.
 */
package com.adventnet.taskengine.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

public class PersistenceUtil {

    public static Persistence getPurePersistenceLite() throws DataAccessException {
        try {
            return (Persistence) BeanUtil.lookup("PurePersistenceLite");
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }
}
