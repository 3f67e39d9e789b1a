package com.calvodex.servicedesk.survey.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.Iterator;

/**
 * The task SendSurveyMailTemplate (SurveyUtil.startSendingMail): mails each survey queued for a user, a
 * Survey_Response_Main row not sent yet (a periodic survey's, SurveyUtil.addResponseEntry), through
 * SurveyUtil.processResponseRow, and stamps its SENDTIME, from which its link is valid (SurveyUtil.preLoadCheck).
 */
public class SendSurveyMailTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            DataObject queued = DataAccessUtil.getInstance().get("Survey_Response_Main",
                    new Criteria(Column.getColumn("Survey_Response_Main", "SENDTIME"), null, 0));
            for (Iterator<?> rows = queued.getRows("Survey_Response_Main"); rows.hasNext(); ) {
                Row response = (Row) rows.next();
                SurveyUtil.getInstance().processResponseRow(response);
                response.set("SENDTIME", System.currentTimeMillis());
                queued.updateRow(response);
            }
            ResourcesUtil.getInstance().update(queued);
        } catch (Exception e) {
            throw new TaskExecutionException("The queued surveys were not mailed", e);
        }
    }

    @Override
    public void stopTask() {
    }
}
