/*
 * Serves worklog templates through the generic template handler, tying history and counts to the
 * "base_worklog" entity. Access is limited to web, mobile and internal calls. Media requests with
 * no grandparent in the navigation path also need the WorkLogConfig role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

public class WorklogTemplateHandler extends TemplateHandler {
    public WorklogTemplateHandler(Entity entity) {
        super(entity);
    }

    public String getEntityNameForTemplate() throws SDPAPIException{
        return "base_worklog";
    }

    @Override
    public boolean isAuthorized(AuthInfo userInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Any other client is refused before any role check runs.
        if (!SDPAPIUtil.fromWebClient(apiRequest) && !apiRequest.isFromMobileClient() && !apiRequest.isInternalCall()) {
            return false;
        }
        // The extra role check applies only to media requests with no grandparent in the
        // navigation path.
        if (apiRequest.entity.getName().equals("media") && apiRequest.navigationInfo.getGrandParentInfo() == null) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("WorkLogConfig")) {
                return false;
            }
        }
        return super.isAuthorized(userInfo, definedRoles, eob, apiRequest);
    }

    /**
     * Always answers true, so the base handler takes its new UDF path for worklog templates.
     */
    protected boolean isNewUDFFlow() {
        return true;
    }

    protected Criteria getCriteriaForHistoryRecords(){
        // History rows are limited to template definitions whose entity id is that of
        // base_worklog.
        return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getEntityID("base_worklog"), QueryConstants.EQUAL);
    }

    protected long getTotalCount(SelectQuery sq) throws SDPAPIException{
        // The total counts every cached TemplateDefinition row for the worklog module's id.
        Criteria entityCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails("base_worklog").getId(), QueryConstants.EQUAL);
        int total_templates = 0;
        try {
            total_templates = this.getFromCache().getDataObject("TemplateDefinition", entityCrit).size("TemplateDefinition");
        } catch (Exception e) {
            // Cache lookup failures are rethrown unchecked, so the caller sees no SDPAPIException
            // for them.
            throw new RuntimeException(e);
        }
        return Long.valueOf(total_templates);
    }
}
