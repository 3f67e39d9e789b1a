/*
 * Serves the workflow-action entity's API: it rewrites the meta info of action fields, shapes
 * history and name values for actions, and narrows custom-function choices by module.
 * getMetaInfoFor copies the request's "module" input into a workflow transient object held on the
 * request. It then runs reconstructActionMeta, which routes each action field through
 * modifyActionMeta, getURLForActionMeta and getInputDataForActionMeta. The module must be stored
 * before that pass so the field-update URL can point at the module's metainfo path.
 * modifyCriteriaForReferEntityAllowedValues reads the module from the transient object fetched
 * through the same utility.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends the admin entity handler and overrides only history, meta info, name-value and
 * allowed-value hooks.
 */
public class WFActionHandler extends AdminEntityHandler {

	public WFActionHandler(Entity entity) {
		super(entity);
	}


    /**
     * When a parent entity is present in the navigation info, no history is added here;
     * only the computed diff is returned.
     */
	@Override
    protected List<FieldDiff> addHistoryForOperation(Object id,  String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (info != null && info.getParentEntity() != null){
            List<FieldDiff> historyDiffValues = null;
            // A delete leaves the diff null, so a nested delete returns null and records nothing.
            if (!operation.equals("delete")) { historyDiffValues = getDiff(olddo, newdo); getDiffForHtmlField(oldBean, newBean, historyDiffValues);}
            return historyDiffValues;
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }
	
	/**
	 * Always true, so sub-request errors for this entity carry their messages.
	 */
	public boolean isSubReqErrorMsgNeeded()
	{
		return true;
	}
	
	@SuppressWarnings("unchecked")
	protected void reconstructActionMeta(APIRequest apiRequest, JSONObject metaInfo) throws Exception{
		if(metaInfo != null && metaInfo.has("fields")){
			Iterator itr = metaInfo.getJSONObject("fields").keys();
			   while (itr.hasNext()) {
			       String key = (String) itr.next();
			       // Only keys the workflow utility treats as action fields are rewritten; other
			       // field meta is left as the parent built it.
			       if(WorkFlowRuleUtil.isActionField(key)){
			    	   // One API name can map to several action types; the whole list goes to
			    	   // modifyActionMeta.
			    	   ArrayList<ActionType> typeList = ActionType.getValuesForAPIName(key);
			    	   modifyActionMeta(typeList, apiRequest, metaInfo.getJSONObject("fields").getJSONObject(key));
			       }
			   }
		}
	}

	protected String getURLForActionMeta(ActionType type, APIRequest apiRequest) throws Exception{
		String url = null;
		switch(type){
			case FIELD_UPDATE :{
				// Without a transient object or module the URL stays null, and that null is
				// written to href.
				WFActionTransientObject transObj = (WFActionTransientObject) apiRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT");
				if(transObj != null && transObj.getModule() != null){
					String moduleName = transObj.getModule().get("name").toString();
					url = Entity.getByName(moduleName).getPath()+"/metainfo";
				}
				JSONObject input_data = getInputDataForActionMeta(apiRequest,type);
				if(url != null && input_data != null){
					// If getPath returns "P" and the type's API name is "A", the result is
					// P/metainfo?input_data={"for":"A"}.
					url += "?input_data="+input_data.toString();
				}
				break;
			}
			default : break;
		}

		return url;
	}

	/**
	 * Returns null for every type except FIELD_UPDATE and SDP_ACTION (as 010's copy of this handler gives it).
	 */
	public JSONObject getInputDataForActionMeta(APIRequest apiRequest, ActionType type) throws Exception {
		JSONObject metaInfoInput = null;
		switch(type) {
			case FIELD_UPDATE:
			case SDP_ACTION:
				metaInfoInput = new JSONObject();
				metaInfoInput.put("for",type.getActionAPIName());
				break;

		}
		return metaInfoInput;
	}

	protected void modifyActionMeta(ArrayList<ActionType> typeList,APIRequest apiRequest,JSONObject metaInfoForAction) throws Exception{
		if(typeList != null && !typeList.isEmpty()){
			// Types are applied in list order, so a later non-field-update type removes an href
			// set by an earlier field-update type.
			for(ActionType type : typeList){
				switch(type){
					case FIELD_UPDATE:
						if (apiRequest != null){
							String url = getURLForActionMeta(type, apiRequest);
							// Overwrites any href the parent meta info carried, even with a null
							// URL.
							metaInfoForAction.put("href", url);
						}
				break;
					default:
						if(metaInfoForAction.has("href")) {metaInfoForAction.remove("href");}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		// Fetched before reconstruction so the module set below is visible when URLs are built.
		WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("module")){
			String module = apiRequest.inputData.getInputJSON().get("module").toString();
			transObj.setModule(new JSONObject().put("name", module));
		}
		reconstructActionMeta(apiRequest, metaInfo);
		return metaInfo;
    	}

    	@Override
    	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
    		if(entityObj != null){
    			Field f = EntityFields.getRelationshipField(entity, entityObj);
    			// Only relationships whose field name is an action API name, and only when a diff
    			// exists, get the JSON form; all other cases use the parent's name value.
    			if(!ActionType.getValuesForAPIName(f.getName()).isEmpty() && historyDiffValues != null && !historyDiffValues.isEmpty()){
    				org.json.JSONObject historyObj = new org.json.JSONObject();
    				for(FieldDiff diff : historyDiffValues){
    					// Prefers the new value and falls back to the old one, so a field cleared
    					// to null still shows its previous value.
    					historyObj.put(diff.getFieldOrColName(),diff.getNewValue() != null?(Object)diff.getNewValue():(Object)diff.getOldValue());
    				}
    				return historyObj.toString();
    			}
    		}
    		return super.getNameFieldValueForEntity(entityObj, dataObject,  historyDiffValues);
    	}

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest)throws Exception{
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest);
        // Only the custom_function entity is filtered by module; all other referenced entities
        // keep the parent criteria.
        if(referEnt != null && "custom_function".equals(referEnt.getName())){
                WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
                Field moduleField = EntityFields.getFieldByName(referEnt,"module");
                // A dummy column has no table column to filter on, and a missing module means no
                // filter is added.
                if(!moduleField.isDummyColumn() && transObj.getModule() != null){
                        Criteria moduleCrit = new Criteria(Column.getColumn(moduleField.getTableName(),moduleField.getColumnName()),transObj.getModule().get("name").toString(),0,false);
                        // ANDs with the parent's criteria, or uses the module criterion alone when
                        // the parent returned null.
                        returnCrit = returnCrit != null ? returnCrit.and(moduleCrit) : moduleCrit;
                }
        }
        return returnCrit;
    }
}
