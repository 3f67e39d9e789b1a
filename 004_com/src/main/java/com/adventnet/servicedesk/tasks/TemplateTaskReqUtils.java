package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The tasks of a request template: the task templates (TaskTemplateDetails) that the template lists
 * (RequestTaskTemplate, in TASKINDEX order), and the ones chosen for a request (WO_Template_Tasks) made into the
 * request's tasks once its approval is given.
 */
public class TemplateTaskReqUtils {

    private static final TemplateTaskReqUtils INSTANCE = new TemplateTaskReqUtils();

    public static TemplateTaskReqUtils getInstance() {
        return INSTANCE;
    }

    /** The request template's task templates with their mappings; templateId is the template's id as text. */
    public DataObject getTemplateTasks(String templateId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        query.addJoin(new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        query.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        query.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), Long.valueOf(templateId), QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("RequestTaskTemplate", "TASKINDEX"), true));
        return DataAccess.get(query);
    }

    /**
     * Makes the task templates chosen for the request into its tasks (through the API, as the system user), then
     * forgets the choice.
     */
    public void createSelTasksAfterApproval(Long workOrderId, Long templateId) throws Exception {
        Criteria chosen = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), templateId, QueryConstants.EQUAL));
        Iterator rows = DataAccess.get("WO_Template_Tasks", chosen).getRows("WO_Template_Tasks");
        String taskEntity = Entity.getByName("request").getFieldByName("tasks").getRefEntityName();
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        while (rows.hasNext()) {
            Object taskTemplateId = ((Row) rows.next()).get("TEMPLATE_TASKID");
            Row taskTemplate = DataAccess.get("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskTemplateId, QueryConstants.EQUAL)).getFirstRow("TaskTemplateDetails");
            if (taskTemplate == null) {
                continue;
            }
            JSONObject task = new JSONObject().put("title", taskTemplate.get("TITLE"));
            if (taskTemplate.get("DESCRIPTION") != null) {
                task.put("description", taskTemplate.get("DESCRIPTION"));
            }
            SDPAPIUtil.invokeAddAPI(taskEntity, "/requests/" + workOrderId + "/tasks", new JSONObject().put(taskEntity, task), systemUser, true, false, true, false, null, false);
        }
        DataAccess.delete(chosen);
    }
}
