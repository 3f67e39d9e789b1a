/*
 * Serves API calls for an admin entity that is handled as a sub-request nested under parent
 * requests. It copies workflow meta details from the parent request onto the sub-request, then
 * hands the call to the superclass. Its history overrides read the current request from APIContext
 * and walk two parents up, from this request to its parent and then to that parent's parent.
 * History rows and foreign-key mappings are then tied to that top request's entity, and for rule
 * relationships the name value is replaced by a JSON summary.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequest.SubApiRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TimerStageHandler extends AdminEntityHandler {
	public TimerStageHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		if (request instanceof SubApiRequest) {
			APIRequest timerRequest = ((SubApiRequest) request).getParentRequest();
			// Either transient key on the parent is enough to resolve the details, and they are
			// stored on this request before super.handleAPICall so that later handling of the
			// sub-request can read them.
			if (timerRequest.getTransientValue("WORKFLOW_META_DETAILS") != null ||
			(timerRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER") != null)) {
				WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(timerRequest);
				request.setTransientValue("WORKFLOW_META_DETAILS", details);
			}
			
		}
		super.handleAPICall(request);
	}
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, 
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// For child records only the field diff is returned; no history row is added here
		if(info != null && info.getParentEntity() != null) {
			List<FieldDiff> historyDiffValues = null;
			// A delete returns a null diff list, while create or update returns the old-to-new
			// diff.
			if (!operation.equals("delete")) {
				historyDiffValues = getDiff(olddo, newdo);
			}
			return historyDiffValues;
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception {
		
		// entity is the handler's own entity, so this branch covers only a related entity, not the
		// handler's own records.
		if(entityObj != null && !entity.equals(entityObj)) {
			Field f = EntityFields.getRelationshipField(entity, entityObj);
			// Only during_rules and after_rules relationships with at least one diff get the JSON
			// form; all others fall through to super.
			if(f != null && ("during_rules".equals(f.getName()) || "after_rules".equals(f.getName())) && historyDiffValues != null && !historyDiffValues.isEmpty()) {
				JSONObject historyObj = new JSONObject();
				for(FieldDiff diff : historyDiffValues) {
					// The new value is preferred, so a field cleared to null records its old value
					// instead.
					historyObj.put(diff.getFieldOrColName(),diff.getNewValue() != null ? diff.getNewValue():diff.getOldValue());
				}
				Field rulefield = EntityFields.getFieldByName(entityObj, "rule");
				Row newRow = dataObject.getRow(rulefield.getTableName());
				// The rule id is taken from the row only when the diff lacked it, the field maps
				// to a real column and the value is non-null; it is stored as a string inside an
				// object, such as {"id":"5"}.
				if(!historyObj.has("rule") && !rulefield.isDummyColumn() && newRow.get(rulefield.getColumnName()) != null) {
					historyObj.put("rule", new JSONObject().put("id",String.valueOf(newRow.get(rulefield.getColumnName()))));
				}
				Field stageField = EntityFields.getFieldByName(entityObj, "stage");
				newRow = dataObject.getRow(stageField.getTableName());
				if(!historyObj.has("stage") && !stageField.isDummyColumn() && newRow.get(stageField.getColumnName()) != null) {
					historyObj.put("stage", new JSONObject().put("id",String.valueOf(newRow.get(stageField.getColumnName()))));
				}
				// The JSON text takes the place of a display name in the history entry.
				return historyObj.toString();
			}
		}
		return super.getNameFieldValueForEntity(entityObj,dataObject,historyDiffValues);
	}

	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName,Map<String,Long> entityIDMap) {
		APIRequest request = APIContext.getAPIRequest();
		if (request instanceof SubApiRequest) {
			APIRequest stageRequest = ((SubApiRequest) request).getParentRequest();
			// Both levels must be sub-requests; a direct sub-request with only one parent goes to
			// super.
			if(stageRequest != null && stageRequest instanceof SubApiRequest) {
				APIRequest timerRequest = ((SubApiRequest) stageRequest).getParentRequest();
				if (timerRequest != null) {
					JSONObject additionalInfo = new JSONObject();
					// Keys the top request entity's history FK column to that entity's id, looked
					// up by name in entityIDMap.
					additionalInfo.put(timerRequest.entity.getHistoryFKCol(),
							entityIDMap.get(timerRequest.entity.getName()));
					return additionalInfo;
				}
			}
		}
		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}
	
	/**
	 * During the workflow flow execution we are storing the main entity record even though it's child record is getting updated 
	 *
	 */
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// super fills the row first, so the ENTITY set below overwrites whatever value it chose.
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap,
				additionalInfo);
		if(historyRow != null) {
			APIRequest request = APIContext.getAPIRequest();
			if(request instanceof SubApiRequest) {
				APIRequest stageRequest = ((SubApiRequest) request).getParentRequest();
				if(stageRequest != null && stageRequest instanceof SubApiRequest) {
					APIRequest timerRequest = ((SubApiRequest) stageRequest).getParentRequest();
					if(timerRequest != null) {
						// Only when the request is two levels deep is the row attributed to the
						// top request's entity.
						historyRow.set("ENTITY",timerRequest.entity.getName());
					}
				}
			}
			
		}
		
	}
}
