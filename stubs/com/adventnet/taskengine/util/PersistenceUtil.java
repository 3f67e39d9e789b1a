/*
 * Stand-in for the maker's task engine helper (com.adventnet.taskengine.util.PersistenceUtil):
 * hands out the data layer's Persistence service that reads the database directly, and a template's id by name.
 */
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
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

    /** The id of the template (TaskEngine_Task) of that name; null when there is none. */
    public static Long getIDByNameForTask(String taskName) throws Exception {
        DataObject task = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0));
        return task.containsTable("TaskEngine_Task") ? (Long) task.getFirstValue("TaskEngine_Task", "TASK_ID") : null;
    }

    /** The id of the schedule (Schedule) of that name; null when there is none. */
    public static Long getIDByNameForSchedule(String scheduleName) throws Exception {
        DataObject schedule = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        return schedule.containsTable("Schedule") ? (Long) schedule.getFirstValue("Schedule", "SCHEDULE_ID") : null;
    }
}
