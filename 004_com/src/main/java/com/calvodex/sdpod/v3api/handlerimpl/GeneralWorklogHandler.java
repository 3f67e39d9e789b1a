/*
 * Serves worklogs for general modules such as projects, milestones and templates. isAuthorized
 * admits only web-client requests, checking project or milestone view permission for timesheets
 * and the WorkLogConfig role for templates. applyScopingRulesForSelectQuery restricts list queries
 * by the module's mapping table column and optional moduleId, and
 * getSelectQueryWithoutSelectColumns adds the task-to-project join the project and milestone cases
 * need.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralWorklogHandler extends WorklogHandler {

	public GeneralWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		if (!SDPAPIUtil.fromWebClient(apiRequest)) {
			return false;
		}
		String forModule = apiRequest.inputData.getContextParam();
		if ("projectTimesheet".equals(forModule) || "milestoneTimesheet".equals(forModule)) {
			Long moduleId = apiRequest.inputData.getInputJSON().getLong("moduleId");
			// Strips the suffix, so "projectTimesheet" gives "project" and "milestoneTimesheet"
			// gives "milestone"; the input's module must match or 4001 is thrown.
			String module = forModule.substring(0, forModule.indexOf("Timesheet"));
			if (!module.equals(apiRequest.inputData.getInputJSON().optString("module"))) {
				throw new SDPAPIException(4001, "module");
			}
			return ProjectPermissionUtil.getInstance().canUserViewProjectOrMilestone(module, moduleId);

		} else if ("template".equals(forModule)) {
			// Contexts other than timesheets and templates are allowed once the web-client check
			// passes.
			return apiRequest.isUserInRole("WorkLogConfig");
		}
		return true;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		if(input != null && input.optString("module") != null) {
			String table,column;
			Criteria moduleIdCrit = null;
			String module = input.getString("module");
			// Project and milestone take the table and column from indices 1 and 3 of the mapping
			// details; every other module uses indices 0 and 1.
			String[] worklogToEntityMap = WorklogUtil.getInstance().getWorkLogToEntityMappingTableDetails(module);
			if (module.equals("project") || module.equals("milestone")) {
				table = worklogToEntityMap[1];
				column = worklogToEntityMap[3];
			}
			else {
				table = worklogToEntityMap[0];
				column = worklogToEntityMap[1];
			}
			Criteria modulecrit = new Criteria(Column.getColumn(table,column),null,1);
			// moduleIdCrit stays null when the input has no moduleId.
			if(input.opt("moduleId")!=null) {
				moduleIdCrit = new Criteria(Column.getColumn(table,column),input.getLong("moduleId"),0);
			}
			query.setCriteria(modulecrit.and(moduleIdCrit));
		}
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		APIRequest apiRequest = APIContext.getAPIRequest();
		// getString throws when the input lacks a module, so this query builder expects one to be
		// present.
		String module = apiRequest.inputData.getInputJSON().getString("module");

		if (module.equals("project") || module.equals("milestone")) {
			query.addJoin(new Join("TaskToCharge", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
		}
		return query;
	}

	protected String getAdditionalEntitiesForUDFLoading() {
		return "base_worklog";
	}

}
