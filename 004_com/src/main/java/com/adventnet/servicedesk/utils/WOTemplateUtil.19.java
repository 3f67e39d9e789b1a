package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WOTemplateUtil
{
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	/**
	 * Builds the default request-template fields keyed by an internal name. The key is not always
	 * the field_name. For example, "title" maps to field_name "subject" and "emailcc" maps to
	 * "email_ids_to_notify". Each entry carries a label key, a display type, a form name and a
	 * fafr_key. A null isCatalogTemplate throws on unboxing at the catalog check, and the
	 * exception propagates to the caller.
	 */
	public HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception {
		HashMap defaultFields = new HashMap();
		defaultFields.put("status", new JSONObject().put("field_name", "status").put("label", "sdp.requests.common.status").put("display_type", "pick_list").put("form_name", "status").put("fafr_key", "STATUS"));
		defaultFields.put("mode", new JSONObject().put("field_name", "mode").put("label", "sdp.requests.common.mode").put("display_type", "pick_list").put("form_name", "modeID").put("fafr_key", "MODE"));
		defaultFields.put("level", new JSONObject().put("field_name", "level").put("label", "sdp.requests.common.level").put("display_type", "pick_list").put("form_name", "level").put("fafr_key", "LEVEL"));
		defaultFields.put("priority", new JSONObject().put("field_name", "priority").put("label", "sdp.requests.common.priority").put("display_type", "pick_list").put("form_name", "priority").put("fafr_key", "PRIORITY"));
		defaultFields.put("technician", new JSONObject().put("field_name", "technician").put("label", "sdp.requests.common.technician").put("display_type", "pick_list").put("form_name", "technician").put("fafr_key", "TECHNICIAN"));
		defaultFields.put("group", new JSONObject().put("field_name", "group").put("label", "sdp.requests.common.queue").put("display_type", "pick_list").put("form_name", "group").put("fafr_key", "GROUP"));
		defaultFields.put("category", new JSONObject().put("field_name", "category").put("label", "sdp.requests.common.category").put("display_type", "pick_list").put("form_name", "category").put("fafr_key", "CATEGORY"));
		defaultFields.put("subcategory", new JSONObject().put("field_name", "subcategory").put("label", "sdp.common.subcategory").put("display_type", "pick_list").put("form_name", "subCategory").put("fafr_key", "SUBCATEGORY"));
		defaultFields.put("item", new JSONObject().put("field_name", "item").put("label", "sdp.common.item").put("display_type", "pick_list").put("form_name", "item").put("fafr_key", "ITEM"));

		// site is offered only when at least one site exists.
		if (!(HdServiceDeskUtil.getInstance().getAllSite().isEmpty())) {
			defaultFields.put("site", new JSONObject().put("field_name", "site").put("label", "sdp.requests.common.site").put("display_type", "pick_list").put("form_name", "siteID").put("fafr_key", "SITE"));
		}
		defaultFields.put("description", new JSONObject().put("field_name", "description").put("label", "sdp.requests.common.desc").put("display_type", "text_area").put("form_name", "description").put("fafr_key", "DESCRIPTION"));
		defaultFields.put("title", new JSONObject().put("field_name", "subject").put("label", "sdp.requests.common.title").put("display_type", "single_line").put("form_name", "title").put("fafr_key", "SUBJECT"));
		defaultFields.put("emailcc", new JSONObject().put("field_name", "email_ids_to_notify").put("label", "sdp.requests.newrequest.emailcc").put("display_type", "multi_select").put("form_name", "emailCC").put("fafr_key", "EMAILCC"));
		defaultFields.put("requesttype", new JSONObject().put("field_name", "request_type").put("label", "sdp.requests.common.requesttype").put("display_type", "pick_list").put("form_name", "requestType").put("fafr_key", "REQUESTTYPE"));
		defaultFields.put("impact", new JSONObject().put("field_name", "impact").put("label", "sdp.problem.impact").put("display_type", "pick_list").put("form_name", "impact").put("fafr_key", "IMPACT"));
		defaultFields.put("impactdetails", new JSONObject().put("field_name", "impact_details").put("label", "sdp.problem.impactdetails").put("display_type", "multi_line").put("form_name", "impactDetails").put("fafr_key", "IMPACTDETAILS"));
		defaultFields.put("urgency", new JSONObject().put("field_name", "urgency").put("label", "sdp.itil.common.urgency").put("display_type", "pick_list").put("form_name", "urgency").put("fafr_key", "URGENCY"));
		// Non-catalog templates get service; catalog templates get editor and approvers instead.
		// approvers is the one default field with an empty fafr_key.
		if (!(isCatalogTemplate)) {
			defaultFields.put("service", new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "pick_list").put("form_name", "incidentService").put("fafr_key", "SERVICECATEGORY"));
		}
		else {
			defaultFields.put("editor", new JSONObject().put("field_name", "editor").put("label", "sdp.requests.newrequest.editor").put("display_type", "Label").put("form_name", "editorName").put("fafr_key", "EDITOR"));
			defaultFields.put("approvers", new JSONObject().put("field_name", "service_approvers").put("label", "sdp.requests.newrequest.approvers").put("display_type", "multi_select").put("form_name", "approvers").put("fafr_key", ""));
		}
		// All three conditions must hold for space. The helpdesk thread-local is checked before
		// the portal short name is looked up.
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && MDHThreadLocal.getHelpdesk() != null && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
			defaultFields.put("space", new JSONObject().put("field_name", "space").put("label", "space.field").put("display_type", "multi_select").put("form_name", "space").put("fafr_key", "SPACE"));
		}
		// configuration_items is offered only while the CMDB module is enabled.
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			defaultFields.put("configuration_items", new JSONObject().put("field_name", "configuration_items").put("label", "ae.cmdb.search.cis").put("display_type", "multi_select").put("form_name", "configuration_items").put("fafr_key", "CONFIGURATION_ITEMS"));
		}
		return defaultFields;
	}

	/**
	 * Collects the request user-defined fields from every UDF table, keyed by the dynamic field
	 * name. A later field with the same name replaces an earlier one. Any exception is logged and
	 * the map collected so far is returned, so one failure drops the remaining rows of that table
	 * and all later tables.
	 */
	private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate) {
		HashMap udfFields = new HashMap();
		try {
			ArrayList udfTableNames = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
			for (int i = 0; i < udfTableNames.size(); ++i)
			{
				DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache().getDataObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableNames.get(i).toString(), 0));

				// A table with no cached alias rows is skipped.
				if (udfDO == null) {
					continue;
				}
				Iterator udfIter = udfDO.getRows("ColumnAliases");

				while (udfIter.hasNext()) {
					Row udfRow = (Row)udfIter.next();
					Long columnAliasID = (Long)udfRow.get("COLUMNALIASESID");
					String columnName = (String)udfRow.get("COLUMNNAME");
					String aliasName = (String)udfRow.get("ALIASNAME");
					String fieldType = (String)udfRow.get("FIELD_TYPE");
					String tableName = (String)udfRow.get("TABLENAME");
					// Strip the trailing " Field" suffix from the stored field type
					if (fieldType.indexOf(" Field") > 0) {
						fieldType = fieldType.substring(0, fieldType.indexOf(" Field"));
					}
					JSONObject fieldJSON = new JSONObject();
					String fieldName = getDynamicFieldName(fieldType, columnAliasID);
					fieldJSON.put("field_name", fieldName);
					fieldJSON.put("label", aliasName);
					fieldJSON.put("display_type", getFieldType(fieldType));
					// form_name and fafr_key share the same value: the table name and column name
					// joined by an underscore, e.g. "T" and "C" give "T_C".
					fieldJSON.put("form_name", tableName + "_" + columnName);
					fieldJSON.put("fafr_key", tableName + "_" + columnName);
					udfFields.put(fieldName, fieldJSON);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return udfFields;
	}

	/**
	 * Appends the extra request fields to fieldsJSON. Each field takes the current position and
	 * then advances it, so the assigned positions are consecutive. For example, starting at 10
	 * with Assets enabled and a Technician user, assets gets 10, created_by 11, department 12 and
	 * sla 13. Which fields appear depends on the Assets module, userType, isCatalogTemplate and
	 * mode, so adding, removing or reordering a field shifts every later position.
	 */
	protected void addRequestExtraFields(String userType, JSONObject fieldsJSON, Integer position, Boolean isCatalogTemplate, String mode)
	{
		// Any failure is logged and swallowed, leaving fieldsJSON with the fields added before it.
		// A null position fails at its first unboxing, before any positioned field is added. A
		// null userType fails at the sla check, after assets, created_by and department are
		// already in. A null isCatalogTemplate fails on unboxing at the catalog check.
		try {
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				JSONObject assetsJSON = new JSONObject().put("field_name", "assets").put("label", "sdp.helpdesk.common.cis").put("display_type", "multi_select");
				int assetsPosition = position;
				// Incrementing a boxed Integer rebinds only this local parameter, so this method
				// never changes the caller's position value.
				++position;
				fieldsJSON.put("assets", assetsJSON.put("position", Integer.valueOf(assetsPosition)).put("is_mandatory", false).put("requester_can_set", Boolean.valueOf(true)).put("requester_can_view", Boolean.valueOf(true)));
			}
			JSONObject createdByJSON = new JSONObject().put("field_name", "created_by").put("label", "sdp.requests.viewrequest.createdby").put("display_type", "Label");
			int createdByPosition = position;
			++position;
			fieldsJSON.put("created_by", createdByJSON.put("position", Integer.valueOf(createdByPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject departmentJSON = new JSONObject().put("field_name", "department").put("label", "sdp.requests.common.dept").put("display_type", "Label");
			int departmentPosition = position;
			++position;
			fieldsJSON.put("department", departmentJSON.put("position", Integer.valueOf(departmentPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			if (userType.equalsIgnoreCase("Technician")) {
				JSONObject slaJSON = new JSONObject().put("field_name", "sla").put("label", "sdp.admin.sla.title").put("display_type", "Label").put("fafr_key", "SLA");
				int slaPosition = position;
				++position;
				fieldsJSON.put("sla", slaJSON.put("position", Integer.valueOf(slaPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
			}
			// Only catalog templates get service_category and service_sla here. service_sla is the
			// one entry with no label.
			if (isCatalogTemplate) {
				JSONObject serviceCategoryJSON = new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "service").put("fafr_key", "SERVICECATEGORY");
				int serviceCategoryPosition = position;
				++position;
				fieldsJSON.put("service_category", serviceCategoryJSON.put("position", Integer.valueOf(serviceCategoryPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));

				JSONObject serviceSlaJSON = new JSONObject().put("field_name", "service_sla").put("display_type", "service_sla");
				int serviceSlaPosition = position;
				++position;
				fieldsJSON.put("service_sla", serviceSlaJSON.put("position", Integer.valueOf(serviceSlaPosition)).put("is_mandatory", false).put("requester_can_set", Boolean.valueOf(true)).put("requester_can_view", Boolean.valueOf(true)));
			}

			JSONObject templateJSON = new JSONObject().put("field_name", "template").put("label", "sdp.admin.requesttemplate.template").put("display_type", "Label").put("fafr_key", "TEMPLATE");
			int templatePosition = position;
			++position;
			fieldsJSON.put("template", templateJSON.put("position", Integer.valueOf(templatePosition)).put("is_mandatory", false).put("requester_can_set", Boolean.valueOf(true)).put("requester_can_view", Boolean.valueOf(true)));

			JSONObject createdTimeJSON = new JSONObject().put("field_name", "created_time").put("label", "sdp.requests.common.createddate").put("display_type", "datetime").put("fafr_key", "CREATEDDATE");
			int createdTimePosition = position;
			++position;
			fieldsJSON.put("created_time", createdTimeJSON.put("position", Integer.valueOf(createdTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject respondedTimeJSON = new JSONObject().put("field_name", "responded_time").put("label", "sdp.requests.newrequest.respondeddate").put("display_type", "datetime");

			int respondedTimePosition = position;
			++position;
			fieldsJSON.put("responded_time", respondedTimeJSON.put("position", Integer.valueOf(respondedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject dueByTimeJSON = new JSONObject().put("field_name", "due_by_time").put("label", "sdp.requests.newrequest.duebydate").put("display_type", "datetime").put("fafr_key", "DUEBYDATE");
			int dueByTimePosition = position;
			++position;
			fieldsJSON.put("due_by_time", dueByTimeJSON.put("position", Integer.valueOf(dueByTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject resolvedTimeJSON = new JSONObject().put("field_name", "resolved_time").put("label", "sdp.requests.viewrequest.resolveddate").put("display_type", "datetime");
			int resolvedTimePosition = position;
			++position;
			fieldsJSON.put("resolved_time", resolvedTimeJSON.put("position", Integer.valueOf(resolvedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject completedTimeJSON = new JSONObject().put("field_name", "completed_time").put("label", "sdp.requests.viewrequest.completeddate").put("display_type", "datetime");
			int completedTimePosition = position;
			++position;
			fieldsJSON.put("completed_time", completedTimeJSON.put("position", Integer.valueOf(completedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject timeElapsedJSON = new JSONObject().put("field_name", "time_elapsed").put("label", "sdp.reportcols.mod1.timespent").put("display_type", "Label");
			int timeElapsedPosition = position;
			++position;
			fieldsJSON.put("time_elapsed", timeElapsedJSON.put("position", Integer.valueOf(timeElapsedPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject totalUnassignedTimeJSON = new JSONObject().put("field_name", "total_unassigned_time").put("label", "sdp.request.reports.unassigned.time").put("display_type", "Label");
			int totalUnassignedTimePosition = position;
			++position;
			fieldsJSON.put("total_unassigned_time", totalUnassignedTimeJSON.put("position", Integer.valueOf(totalUnassignedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject ageAfterViolationJSON = new JSONObject().put("field_name", "age_after_violation").put("label", "request.violation.age").put("display_type", "Label");
			int ageAfterViolationPosition = position;
			++position;
			fieldsJSON.put("age_after_violation", ageAfterViolationJSON.put("position", Integer.valueOf(ageAfterViolationPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject onholdTimeJSON = new JSONObject().put("field_name", "onhold_time").put("label", "request.onhold.time").put("display_type", "Label");
			int onholdTimePosition = position;
			++position;
			fieldsJSON.put("onhold_time", onholdTimeJSON.put("position", Integer.valueOf(onholdTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			// These technician-only fields, like sla above, are marked requester_can_view false.
			if ("Technician".equalsIgnoreCase(userType)) {
				JSONObject firstResponseDueByTimeJSON = new JSONObject().put("field_name", "first_response_due_by_time").put("label", "sdp.request.details.responsetime").put("display_type", "datetime");
				int firstResponseDueByTimePosition = position;
				++position;
				fieldsJSON.put("first_response_due_by_time", firstResponseDueByTimeJSON.put("position", Integer.valueOf(firstResponseDueByTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject slaViolatedGroupJSON = new JSONObject().put("field_name", "sla_violated_group").put("label", "sla.violated.group").put("display_type", "Label");
				int slaViolatedGroupPosition = position;
				++position;
				fieldsJSON.put("sla_violated_group", slaViolatedGroupJSON.put("position", Integer.valueOf(slaViolatedGroupPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject slaViolatedTechnicianJSON = new JSONObject().put("field_name", "sla_violated_technician").put("label", "sla.violated.technician").put("display_type", "Label");
				int slaViolatedTechnicianPosition = position;
				++position;
				fieldsJSON.put("sla_violated_technician", slaViolatedTechnicianJSON.put("position", Integer.valueOf(slaViolatedTechnicianPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject frSlaViolatedGroupJSON = new JSONObject().put("field_name", "fr_sla_violated_group").put("label", "fr.sla.violated.group").put("display_type", "Label");
				int frSlaViolatedGroupPosition = position;
				++position;
				fieldsJSON.put("fr_sla_violated_group", frSlaViolatedGroupJSON.put("position", Integer.valueOf(frSlaViolatedGroupPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject frSlaViolatedTechnicianJSON = new JSONObject().put("field_name", "fr_sla_violated_technician").put("label", "fr.sla.violated.technician").put("display_type", "Label");
				int frSlaViolatedTechnicianPosition = position;
				++position;
				fieldsJSON.put("fr_sla_violated_technician", frSlaViolatedTechnicianJSON.put("position", Integer.valueOf(frSlaViolatedTechnicianPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject closureCodeJSON = new JSONObject().put("field_name", "closure_code").put("label", "sdp.request.closurecode").put("display_type", "pick_list");
				int closureCodePosition = position;
				++position;
				fieldsJSON.put("closure_code", closureCodeJSON.put("position", Integer.valueOf(closureCodePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject closureCommentsJSON = new JSONObject().put("field_name", "closure_comments").put("label", "sdp.request.closurecomments").put("display_type", "multi_line");
				int closureCommentsPosition = position;
				++position;
				fieldsJSON.put("closure_comments", closureCommentsJSON.put("position", Integer.valueOf(closureCommentsPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
			}
			// Technicians get this field in any mode; other users get it only in view mode.
			if (("Technician".equalsIgnoreCase(userType)) || ("view".equalsIgnoreCase(mode))) {
				JSONObject lastUpdatedTimeJSON = new JSONObject().put("field_name", "last_updated_time").put("label", "sdp.requests.common.lastUpdateTime").put("display_type", "datetime");
				int lastUpdatedTimePosition = position;
				++position;
				fieldsJSON.put("last_updated_time", lastUpdatedTimeJSON.put("position", Integer.valueOf(lastUpdatedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			}

			// resolution gets no position and does not consume one, so the fields after it keep
			// consecutive numbers.
			if (("Technician".equalsIgnoreCase(userType)) || ("view".equalsIgnoreCase(mode))) {
				fieldsJSON.put("resolution", new JSONObject().put("field_name", "resolution").put("label", "sdp.requests.viewrequest.resolution").put("display_type", "text_area").put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			}
			if ("Technician".equalsIgnoreCase(userType)) {
				JSONObject scheduledStartTimeJSON = new JSONObject().put("field_name", "scheduled_start_time").put("label", "sdp.common.scheduledstarttime").put("display_type", "datetime");
				int scheduledStartTimePosition = position;
				++position;
				fieldsJSON.put("scheduled_start_time", scheduledStartTimeJSON.put("position", Integer.valueOf(scheduledStartTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject scheduledEndTimeJSON = new JSONObject().put("field_name", "scheduled_end_time").put("label", "sdp.change.scheduledendtime").put("display_type", "datetime");
				int scheduledEndTimePosition = position;
				++position;
				fieldsJSON.put("scheduled_end_time", scheduledEndTimeJSON.put("position", Integer.valueOf(scheduledEndTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
}
