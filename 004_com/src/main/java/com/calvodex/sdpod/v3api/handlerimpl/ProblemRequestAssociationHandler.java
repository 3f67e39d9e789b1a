/*
 * Handles the many-to-many association between problems and requests. isAuthorized combines role
 * checks with the inherited checks and, for changes made under a problem, stores the problem and
 * request IDs as transient values and refuses requests that fail the trash check or are service
 * requests. appendAssociationHistory later reads those IDs to set the request's problem flag,
 * write work order and problem history, and add audit logs. Lookups of allowed requests are
 * narrowed by a per-user site restriction, and listing under a problem re-fetches the associated
 * requests through the request list API.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAssociationUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemRequestAssociationHandler extends MtoNRelationshipHandlerImpl {

	public ProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Link-based access requires every defined role, then the inherited check.
		if (info.isFromLinks()) {
			if (definedRoles != null) {
				for (int i = 0; i < definedRoles.length(); i++) {
					String role = definedRoles.getString(i);
					if (!apiRequest.isUserInRole(role)) {
						return false;
					}
				}
			}
			return super.isAuthorized(info, definedRoles, eob, apiRequest);

		}
		String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
		Long parentEntityId = apiRequest.navigationInfo.getParentId();

		EntityOperation operation = info.originalEntityOperation;
		// The inherited check is always evaluated; any operation other than GET additionally needs
		// the ViewRequests role.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

		if (!operation.equals(EntityOperation.GET)) {
			isAuthorized = isAuthorized & ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests");
		}
		if (isAuthorized && !operation.equals(EntityOperation.GET) && "problem".equals(parentEntity)) {
			Long childEntityId = eob.getEntityBeanObject("request").getId();
			// Stored for appendAssociationHistory and handleHistoryOperation, which read them back
			// from the same request.
			apiRequest.setTransientValue("problemID", parentEntityId);
			apiRequest.setTransientValue("requestID", childEntityId);
			if (childEntityId != null) {
				// Refused when checkTrash returns false for the request or when the request is a
				// service request.
				if (!(WorkOrderUtil.getInstance().checkTrash(childEntityId))
						|| (HdServiceDeskUtil.getInstance().isServiceRequest(childEntityId))) {
					return false;
				}
			}
		}
		// A failed check is overridden to true only when the request policy skips authorization.
		if (!isAuthorized && !apiRequest.requestPolicy.skipAuthorization) {
			return false;
		}
		return true;
	}

	/**
	 * Relies on the problemID and requestID transient values set in isAuthorized; associate and
	 * dissociate differ only in history operation names and the audit flag.
	 */
	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {
		if (isAssociation) {
			this.handleHistoryOperation(apiRequest, true, "Associate_Problem", "attach_incident");
		} else {
			this.handleHistoryOperation(apiRequest, false, "Dissociate_Problem", "detach_incident");
		}
		ChangeAssociationUtil.getInstance().createUserAuditLogs((Long) apiRequest.getTransientValue("problemID"), "request", (Long) apiRequest.getTransientValue("requestID"), isAssociation, "problem");
	}

	public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
		return MtoNJSONDOConverter.getRelationshipDO(apiRequest);
	}

	private void handleHistoryOperation(APIRequest apiRequest, boolean hasProblem, String workOrderHistoryOperationName, String probHistoryOperationName) throws Exception {
		Long problemID = (Long) apiRequest.getTransientValue("problemID");
		Long requestID = (Long) apiRequest.getTransientValue("requestID");
		// The request's HASPROBLEM flag is set to true on association and to false on
		// dissociation.
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", hasProblem, requestID.longValue());

		ProblemAssociationUtil.getInstance().addToWOHistory(workOrderHistoryOperationName, requestID, problemID);
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		// The same WORKORDERID diff, from null to the request id, is recorded for both association
		// and dissociation.
		historyDiffValues.add(new FieldDiff("WORKORDERID", null, requestID));
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROBLEMID", problemID);
		String historyTable = "ProblemHistory", historyDiffTable = "ProblemHistoryDiff";
		ProblemAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, probHistoryOperationName, additionalInfo, historyTable, historyDiffTable);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit;
		Criteria siteCrit = null;
		crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
		// A stored empty string marks that the user has no site restriction and skips the lookup;
		// with no stored value, or a stored criteria, the restriction is fetched again and cached,
		// with "" standing for none.
		if (!"".equals(apiRequest.getTransientValue("SITE_WO_CRIT_" + apiRequest.userId))) {
			siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(apiRequest.userId, "WorkOrder", "IN", true);
			apiRequest.setTransientValue("SITE_WO_CRIT_" + apiRequest.userId, siteCrit == null ? "" : siteCrit);
		}
		Criteria sharedCriteria = WorkOrderUtil.getInstance().getShareRequestCriteria(apiRequest.userId, "WorkOrder");
		if (apiRequest.inputData.listInfoObj != null) {
			// For list requests without a scope filter, or with no filter at all, the site
			// restriction is and-ed in, or used alone when the inherited criteria is null.
			if (apiRequest.inputData.listInfoObj.getFilterBy() == null || (!WorkOrderAPIUtil.getInstance().hasNoScopeFilter(apiRequest.inputData.listInfoObj.getFilterBy()))) {
				if (crit != null) {
					crit = crit.and(siteCrit);
				} else {
					crit = siteCrit;
				}
			}
		} else if (crit != null) {
			// Without list info, site and shared-request criteria are or-ed and then and-ed in; a
			// null inherited criteria stays null.
			crit = siteCrit == null ? crit : crit.and(siteCrit.or(sharedCriteria));
		}

		return crit;
	}

	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
		String parentEntityName = apiRequest.navigationInfo.getParentEntity().getName();
		JSONArray associations = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		if (parentEntityName.equals("problem")) {
			boolean isArchive = apiRequest.entity.getName().equals("problem_arcrequest_association");
			// Internal callers get only the nested request objects, taken from "archive_requests"
			// for the archive association.
			if (apiRequest.isInternalCall()) {
				JSONArray internalReqArr = new JSONArray();
				for (int i = 0; i < associations.length(); i++) {
					JSONObject req = associations.getJSONObject(i).getJSONObject(isArchive ? "archive_requests" : "request");
					internalReqArr.put(req);
				}
				return internalReqArr;
			} else {
				// External callers get full request rows: the ids are gathered and passed to the
				// list API as an "in" search with a fixed set of fields.
				Long[] ids = new Long[associations.length()];
				for (int i = 0; i < associations.length(); i++) {
					JSONObject association = associations.getJSONObject(i);
					ids[i] = association.getJSONObject(isArchive ? "archive_requests" : "request").getLong("id");
				}
				JSONObject searchRule = new JSONObject();
				searchRule.put("field", "id");
				searchRule.put("value", ids);
				searchRule.put("condition", "in");
				String[] fields = {"id", "subject", "requester", "technician", "created_time", "group", "status", "due_by_time", "category", "priority", "level", "mode", "service_category", "site"};
				JSONArray fieldsReq = new JSONArray(fields);
				JSONObject reqListInfo = new JSONObject();
				reqListInfo.put("row_count", associations.length());
				reqListInfo.put("search_criteria", searchRule);
				reqListInfo.put("fields_required", fieldsReq);

				APIRequest listRequest = SDPAPIUtil.invokeListAPICall(isArchive ? "archive_request" : "request", reqListInfo, null, apiRequest.userId, true, false);
				JSONArray requestList = listRequest.result.getResultJSON(EntityOperation.GET).getJSONArray(isArchive ? "archive_requests" : "requests");
				// When the list returns exactly 100 rows and more than 100 requests are
				// associated, an empty object is appended. For example, 150 associations give 100
				// rows plus one empty entry, 101 in all.
				if (requestList.length() == 100 && associations.length() > 100) {
					requestList.put(new JSONObject());
				}
				return requestList;
			}

		}
		return associations;
	}
}
