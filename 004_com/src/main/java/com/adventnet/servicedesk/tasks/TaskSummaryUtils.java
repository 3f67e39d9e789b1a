package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

/** The tasks' summaries: which tasks count as pending and which as completed. */
public class TaskSummaryUtils {

    private static final TaskSummaryUtils INSTANCE = new TaskSummaryUtils();

    public static TaskSummaryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The criteria on TaskDetails of the completed tasks (or, for false, of the pending ones): a task is completed in
     * a status that is not pending; by the closing rules, when they are asked for and say "closed", only in Closed.
     */
    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean byClosingRules) throws Exception {
        Column status = Column.getColumn("TaskDetails", "STATUSID");
        if (byClosingRules && "closed".equals(TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus())) {
            return new Criteria(status, HdServiceDeskUtil.getInstance().getStatusID("Closed"), completed ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL);
        }
        return new Criteria(status, StatusUtil.getInstance().getCompletedStatusIDs().toArray(), completed ? QueryConstants.IN : QueryConstants.NOT_IN);
    }
}
