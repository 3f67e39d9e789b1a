/*
 * Handles API requests for the lifecycle entity on top of the default entity handler, and adds
 * convenience operations for saving, deleting, publishing and validating drafts, listing connected
 * nodes and switching a lifecycle on or off. Draft, publish and validate work goes through
 * internal calls on the lifecycle_draft entity. Each of those calls gets the same lifecycle
 * transient object that is stored on the request, so the module, convenience operation, history
 * entries and failure callback recorded in one step are seen by the nested call. handleAPICall
 * fills that transient object before the base dispatch runs. The overridden persistence hooks then
 * mark converted lifecycles as unpublished drafts, drop draft template associations and expand
 * transitions when reading, stamp publish details on edit, and remove workflow rows when a
 * published lifecycle is deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleValidationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for lifecycles; module-specific work is delegated to LifeCycleUtil and
 * LifeCycleValidationUtil instances looked up by module name.
 */
public class LifeCycleHandler extends DefaultEntityHandler
{

    public LifeCycleHandler(Entity entity)
    {
        super(entity);
    }
    
    private static Logger logger = Logger.getLogger(LifeCycleHandler.class.getName());
    @Override
    public void edit(APIRequest apiRequest)
    {
        super.edit(apiRequest);
        // If convertToDO failed during the base edit, it stored a system-log callback in the
        // transient object; applying it here, with a null argument, writes the failure entry. An
        // empty Optional does nothing.
        LifeCycleUtil.getLifeCycleTransientObject(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
    }
    @Override
    public void add(APIRequest apiRequest)
    {
        super.add(apiRequest);
        // Same failure-callback handling as in edit, for the add path.
        LifeCycleUtil.getLifeCycleTransientObject(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
    }
    /**
     * Chooses a branch by convenience operation name and builds the response for it. An
     * unrecognised name leaves result null, and that null is returned. get_connected_nodes returns
     * straight from its branch, so the response-copying step at the end is skipped for it.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        APIResult result = null;
        
        String convenienceOperationName = apiRequest.convenienceOperationName;
        Long entityId = apiRequest.entityId;
        LifeCycleBean convenienceInputData = null;
        
        // The input bean is read only when the input JSON has a key equal to the entity name.
        // Otherwise the current bean is reset to null, which the draft branch treats as "no body".
        if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has(entity.getName())){
           convenienceInputData = (LifeCycleBean) apiRequest.inputData.getBeanObjectInInput();
        }
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);
        
        // Draft handling: ADD and UPDATE with a body are passed to the module first, and DELETE is
        // rewritten as an UPDATE. Both then go through a CRUD call on lifecycle_draft.
        if("drafts".equals(convenienceOperationName)){
            Boolean isDeleteOperation=false;
            LifeCycleBean inputBean = null;
            if(apiRequest.inputData.getCurrentBeanObject() != null){
                inputBean = (LifeCycleBean) apiRequest.inputData.getCurrentBeanObject();
            }
            // The module-specific draft hook runs only when a body was sent; an ADD or UPDATE
            // without a body goes straight to the internal call with a null lifecycle.
            if(inputBean != null && (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD)){
                String module = inputBean.getLifeCycleModuleName();
                LifeCycleUtil.getInstance(module).handleDraftOperations(apiRequest.operation, inputBean);
            }
            else if(apiRequest.operation == EntityOperation.DELETE){
                DataObject lcDO = LifeCycleUtil.getLifeCyclePartialDO(new Long[]{entityId});
                if(lcDO != null && lcDO.containsTable("Lifecycle")){
                    Row lcRow = lcDO.getRow("Lifecycle");
                    Boolean isPublishedLC = (Boolean) lcRow.get("ISPUBLISHED");
                    Boolean hasDraft = (Boolean) lcRow.get("HASDRAFT");
                    
                    if(isPublishedLC && hasDraft){
                        apiRequest.operation = EntityOperation.UPDATE;
                        isDeleteOperation=true;
                    }
                    else{
                        throw new SDPAPIException(4007);
                    }   
                }
            }
            // Passing the request's transient object on lets the nested lifecycle_draft call see
            // the module and settings already recorded for this request.
            LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
            // Basic validation is skipped for the nested call. A missing body is sent as an
            // explicit JSON null under "lifecycle", not as an absent key.
            InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder().
                    setEntity(Entity.getByName("lifecycle_draft")).
                    setEntityID(entityId).setEntityOperation(apiRequest.operation).
                    setInputJSONObject(new JSONObject().put("lifecycle",inputBean!=null ? inputBean : JSONObject.NULL)).setSkipBasicValidation(true).
                    setTransientValue("LIFECYCLE_TRANSIENT_OBJECT", transObj);
            InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallActionDispatcher.invokeInternalAPICall(apiInputBuilder.build());
            
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            if (apiResult.isAPICallSuccessfull()) {
                JSONObject responseObj = apiResult.getResultJSON();
                JSONObject lifeCycleObj = null;
                // On success, the lifecycle under lifecycle_draft is rebuilt as a bean, adjusted
                // by the module's draft hook and returned together with the nested call's
                // messages.
                if (responseObj.has("lifecycle_draft") && !JSONObject.NULL.equals(responseObj.get("lifecycle_draft"))) {
                    Object lcObj = responseObj.getJSONObject("lifecycle_draft").opt("lifecycle");
                    if (lcObj != null && !JSONObject.NULL.equals(lcObj)) { //No I18N
                        lifeCycleObj = new JSONObject(lcObj.toString());
                        LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(entity);
                        lcBean.merge(lifeCycleObj);
                        LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).modifyLifeCycleDraftJSON(lcBean);
                        er.setData(lcBean);
                        er.addMessages(apiResult.getApiRequest().result.er.getMessages());
                    } 
                    else if(!isDeleteOperation){
                        EntityMessages em=new EntityMessages();
                        em.addMessageObj(new Message(MessageType.FAILED, 4007, (String) null));
                        er.addMessages(em);
                    }
                    else{
                        er.addMessages(apiResult.getApiRequest().result.er.getMessages());
                    }
                }
                // A system-log entry is written whether or not the nested call returned a body;
                // the numeric arguments are passed unchanged to the logging utility.
                if(isDeleteOperation){
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Draft deleted successfully. Life cycle ID : "+entityId, "drafts", 2, 3, apiRequest.userId); //No I18N
                }
                else{
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Draft saved successfully. Life cycle ID : "+entityId, "drafts", 2, 2, apiRequest.userId); //No I18N
                }
            } else {
                // On failure, the nested response's text goes into the system log and its messages
                // go to the caller.
                if(isDeleteOperation){
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Error occured while deleting draft. Life cycle ID : "+entityId+" Error : "+apiResult.getApiRequest().result.er.toString(), "", 1, 3, apiRequest.userId); //No I18N
                }
                else{
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Error occured while saving draft. Life cycle ID : "+entityId+" Error : "+apiResult.getApiRequest().result.er.toString(), "", 1, 2, apiRequest.userId); //No I18N
                }
                er.addMessages(apiResult.getApiRequest().result.er.getMessages());
            }
            
            result=new APIResult(er);
        }else if("publish".equals(convenienceOperationName)){
            // This empty response is what gets returned when no draft exists or the stored
            // lifecycle has no pending draft.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            
            LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
            
            // Reads the current draft through an internal GET on lifecycle_draft, sharing the
            // transient object.
            InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("lifecycle_draft"),entityId).
                    setSkipBasicValidation(true).setTransientValue("LIFECYCLE_TRANSIENT_OBJECT", transObj);
            InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallActionDispatcher.invokeInternalAPICall(apiInputBuilder.build());
            JSONObject responseObj = apiResult.getResultJSON();
            LifeCycleBean lcBean = null;
            if (responseObj.has("lifecycle_draft") && !JSONObject.NULL.equals(responseObj.get("lifecycle_draft"))) {
                // optString yields an empty string for a missing key, so the lifecycle text is
                // rejected when it is blank or when it is the literal text "null".
                String lcObj = responseObj.getJSONObject("lifecycle_draft").optString("lifecycle"); //No I18N
                if (lcObj != null && !"null".equals(lcObj) && !"".equals(lcObj.trim())) { //No I18N
                    lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(entity);
                    lcBean.merge(new JSONObject(lcObj));
                    if(lcBean.getHasDraft()){
                        String module = lcBean.getLifeCycleModuleName();
                        // The module performs the publish. A null return is treated as success,
                        // and a default response is built with the draft bean as data and a
                        // success message.
                        er = LifeCycleUtil.getInstance(module).handlePublishOperation(entity, lcBean);
                        
                        if(er == null){
                            er = new EntityOrRelationshipResponse(entity.getName());
                            er.setData(lcBean);
                            EntityMessages em = new EntityMessages();
                            em.addLocalizedMesasge(MessageType.SUCCESS, "published successfully"); //No I18N
                            er.addMessages(em);
                        }
                    }
                }
            }
            result=new APIResult(er);
        }else if("get_connected_nodes".equals(convenienceOperationName)){
            // Returns the module's connected-node listing for this lifecycle. If the input data or
            // its JSON is missing, this branch falls through and the method returns null.
            InputData inputData = apiRequest.inputData;
            if(inputData != null){
                Long lifeCycleID = (Long) apiRequest.entityId;
                JSONObject inputJSON = inputData.getInputJSON();
                if(inputJSON != null){
                    String module = inputJSON.optString("module");
                    // The module decides whether the caller may run this operation; a refusal
                    // raises 4002.
                    Boolean isAuthorized = LifeCycleUtil.getInstance(module).isAuthorizedConvenienceOperation(apiRequest);
                    if(!isAuthorized){
                        throw new SDPAPIException(4002);
                    }
                    // optLong gives 0 when node_entity_id is absent, and nodes_list_info may be
                    // null; both are passed to the module as they are.
                    Long nodeEntityID = inputJSON.optLong("node_entity_id");
                    JSONObject listInfo = inputJSON.optJSONObject("nodes_list_info");
                    return LifeCycleUtil.getInstance(module).getConnectedNodes(lifeCycleID, nodeEntityID, listInfo);
                }
            }
        }
        else if("validate_draft".equals(convenienceOperationName)){
            // Validates the stored draft's graph without saving anything, reading the draft
            // through the same internal GET used by publish.
            EntityMessages em = new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            
            LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
            
            InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("lifecycle_draft"),entityId).
                    setSkipBasicValidation(true).setTransientValue("LIFECYCLE_TRANSIENT_OBJECT", transObj).buildAndInvoke();
            JSONObject responseObj = apiResult.getResultJSON();
            LifeCycleBean lcBean = null;
            // Becomes true only when a draft lifecycle was read and its has-draft flag is set;
            // validation messages are gathered only in that case.
            Boolean hasDraft = Boolean.FALSE;
            if (responseObj.has("lifecycle_draft") && !JSONObject.NULL.equals(responseObj.get("lifecycle_draft"))) {
                String lcObj = responseObj.getJSONObject("lifecycle_draft").optString("lifecycle"); //No I18N
                if (lcObj != null && !"null".equals(lcObj) && !"".equals(lcObj.trim())) { //No I18N
                    lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(entity);
                    lcBean.merge(new JSONObject(lcObj));
                    if(lcBean.getHasDraft()){
                        hasDraft = Boolean.TRUE;
                        String module = lcBean.getLifeCycleModuleName();
                        EntityMessages validationMessages = LifeCycleValidationUtil.getInstance(lcBean.getLifeCycleModuleName()).validateLifeCycleGraph(lcBean);
                        er.addMessages(validationMessages);
                    }
                }
            }            
            
            // When there is no draft to validate, only a localized failure message is returned.
            if(!hasDraft){
                em.addLocalizedMesasge(MessageType.FAILED, "lifecycle.draft.not.available"); //No I18N
                er.addMessages(em);
            }
            result = new APIResult(er);
        }
        else if("mark_as_active".equals(convenienceOperationName) || "mark_as_inactive".equals(convenienceOperationName))
        {
            // Enables or disables a lifecycle. A request without an entity id gets an empty
            // response with no messages.
            EntityMessages em=new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            if(apiRequest.entityId!=null)
            {
                DataObject lifeCycleDO = LifeCycleUtil.getLifeCyclePartialDO(new Long[]{apiRequest.entityId});
                if (lifeCycleDO != null)
                {
                    // The module name is worked out from the stored MODULEID, not from the
                    // request, and is used both to pick the module helper and as an argument to
                    // it.
                    Long lifeCycleModuleId= (Long) lifeCycleDO.getFirstValue("Lifecycle", "MODULEID");
                    String lifeCycleModule=WorkFlowRuleUtil.getModuleName(lifeCycleModuleId);
                    boolean isEnabledFieldvalue=false;
                    if("mark_as_active".equals(convenienceOperationName))
                    {
                        isEnabledFieldvalue=true;
                    }
                    // The module's response replaces the empty one built above.
                    er = LifeCycleUtil.getInstance(lifeCycleModule).markLifeCycleActiveOrInactive(entity,(Long) apiRequest.entityId, lifeCycleDO, lifeCycleModule, isEnabledFieldvalue);
                }
                else
                {
                    // No stored lifecycle for the id: the reply is an invalid-field error whose
                    // placeholder is filled with the localized lifecycle label.
                    String lc = LifeCycleUtil.getI18NedMessage("common.lifecycle");
                    em.addLocalizedMesasge(MessageType.FAILED, "common.invalid.field.error.msg",new String[]{lc});
                    er.addMessages(em);
                }
            }
            result= new APIResult(er);
        }
        // The built response is also stored on the request. For publish, internal fields of the
        // entity are removed from it before it is returned.
        if (result != null) {
            apiRequest.er = result.er;
            if (apiRequest.convenienceOperationName.equals("publish"))
            {
                apiRequest.er.removeInternalFields(apiRequest.entity);
            }
        }
        return result;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The current bean is the one set from the input during handleOperation or the base
        // request processing.
        LifeCycleBean lcBean = (LifeCycleBean) apiRequest.inputData.getCurrentBeanObject();
        try 
        {  
            // Template associations are de-duplicated by id before the base conversion, so each
            // template id gives at most one association row.
            LifeCycleValidationUtil.removeDuplicatesInJSONArray(lcBean.getTemplateAssociation(), "id"); 
            DataObject lcDO = super.convertToDO(apiRequest);
            // Every converted lifecycle is stored as an unpublished draft, and a Lifecycle_Drafts
            // row is linked to it through the same LIFECYCLEID.
            Row lcRow = lcDO.getRow("Lifecycle");
            lcRow.set("HASDRAFT", true);
            lcRow.set("ISPUBLISHED", false);
            lcDO.updateRow(lcRow);

            Row draftRow = new Row("Lifecycle_Drafts");
            draftRow.set("LIFECYCLEID", lcDO.getFirstValue("Lifecycle", "LIFECYCLEID"));
            lcDO.addRow(draftRow);

            return lcDO;
        }
        catch (Exception e) 
        {
            // On any conversion error, a callback that logs the failure to the system log is
            // registered and the exception is rethrown; add and edit run the callback once the
            // base call returns.
            LifeCycleTransientObject lcTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
            lcTransObj.transactionFailureFunction = Optional.of((Function<Object, Object>) (obj) -> {
                try 
                {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Failure in adding new life cycle." + e.getMessage(), "", 1, 1, apiRequest.userId); //No I18N
                } 
                catch (Exception ex) 
                {
                    // A failure while writing the system log is only logged, so the callback still
                    // returns its argument.
                    Logger.getLogger(LifeCycleHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                return obj;
            });
            throw e;
        }
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        if(dobj != null && dobj.containsTable("Lifecycle")){
            // The module id and name are saved in the transient object so that later steps in this
            // request can use them.
            Long moduleId = (Long) dobj.getFirstValue("Lifecycle", "MODULEID");
            String module = WorkFlowRuleUtil.getModuleName(moduleId);
            LifeCycleTransientObject transientObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
            JSONObject moduleObj = new JSONObject();
            moduleObj.put("id", moduleId);
            moduleObj.put("name", module);
            transientObj.setLifeCycleModule(moduleObj);
            // For operations other than ADD, this lifecycle's template-association rows with
            // ISDRAFT true are removed from the data object before conversion, so the bean shows
            // only the non-draft associations.
            if(!EntityOperation.ADD.equals(apiRequest.operation)){
                Long lcID = (Long) dobj.getFirstValue("Lifecycle", "LIFECYCLEID");
                Field templateAssociationField = LifeCycleUtil.getInstance(module).getTemplateAssociationField();
                if (templateAssociationField != null) {
                    String TABLENAME = templateAssociationField.getTableName();
                    Criteria delIdCrit = new Criteria(Column.getColumn(TABLENAME, "LIFECYCLEID"), lcID, QueryConstants.EQUAL);
                    Criteria delDraftCrit = new Criteria(Column.getColumn(TABLENAME, "ISDRAFT"), true, QueryConstants.EQUAL);
                    delIdCrit = delIdCrit.and(delDraftCrit);
                    dobj.deleteRows(TABLENAME, delIdCrit);
                }
            }
            
            LifeCycleBean lcBean = (LifeCycleBean) super.convertToJSON(apiRequest, dobj);
            
            // On GET and DELETE, each transition is fetched through a GET call on the transition
            // field's referenced entity, using the module's transient map, so the response carries
            // full transition records.
            if(EntityOperation.GET.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)){
                HashMap transientMap = LifeCycleUtil.getInstance(transientObj.getLifeCycleModuleName()).getTransientObjectAsMap(apiRequest);
                JSONArray newTransitionArr = new JSONArray();
                JSONArray transitions = lcBean.getTransitions();
                Field transitionField = (Field) entity.getFieldByName("transitions"); //No I18N
                if(transitions != null && transitionField.getRefEntityName() != null){
                    for(int i = 0;i<transitions.length();i++){
                        TransitionBean transObj = (TransitionBean) transitions.getJSONObject(i);
                        APIRequest transitionReq = SDPAPIUtil.invokeAPICall(transitionField.getRefEntityName(), transObj.getId(), EntityOperation.GET, null, null, null, Boolean.TRUE, APIContext.getLoggedInUserId(), Boolean.FALSE, transientMap);
                        JSONObject transitionObj = (JSONObject) transitionReq.er.getData();
                        newTransitionArr.put(transitionObj);
                    }
                }
                // Each loop pass adds one entry, so the counts differ only when the lookup was
                // skipped because there is no referenced entity. In that case the original
                // transitions are kept.
                if(transitions != null && newTransitionArr.length() == transitions.length()){
                    ((LifeCycleBean)lcBean).setTransitions(newTransitionArr);
                }
            }
            return lcBean;
        }
        return null;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject lifeCycleDO) throws Exception {
        LifeCycleBean lifeCycleBean = (LifeCycleBean) apiRequest.inputData.getCurrentBeanObject();
        LifeCycleTransientObject transObj = (LifeCycleTransientObject) apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
        // Dissociated templates are computed before the base edit changes the data object, so they
        // are based on the stored associations.
        ArrayList<Long> dissociatedTemplates = LifeCycleUtil.getInstance(lifeCycleBean.getLifeCycleModuleName()).getDissociatedTemplates(lifeCycleDO, transObj, lifeCycleBean);
        super.updateDOForEdit(apiRequest, lifeCycleDO);
        // Only a publish, marked in the transient object, stamps the publish time and user and
        // applies template-association changes. The association step is skipped when the bean has
        // no associations or the transient object asks for it to be skipped.
        if(transObj != null && "publish".equals(transObj.getConvenienceOperation())){
            Row lcRow = lifeCycleDO.getRow("Lifecycle");
            lcRow.set("PUBLISHEDTIME", System.currentTimeMillis());
            lcRow.set("PUBLISHEDBY", apiRequest.userId);
            lifeCycleDO.updateRow(lcRow);
            if(lifeCycleBean.getTemplateAssociation() != null && !transObj.getSkipTemplateAssociationOperation()){
                LifeCycleUtil.getInstance(lifeCycleBean.getLifeCycleModuleName()).handleTemplateAssociationInPublish(lifeCycleBean, lifeCycleDO, dissociatedTemplates);
            }
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // After the base delete, a published lifecycle also has its workflow rows removed. Rule
        // ids come from before, during and after rules; action ids come from the during and after
        // rules; each transition id is collected as well.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        if(entityJSON != null){
            LifeCycleBean lcBean = (LifeCycleBean) entityJSON;
            if(lcBean.getIsPublished()){
                ArrayList<Long> transitionIds = new ArrayList<>();
                ArrayList<Long> ruleIds = new ArrayList<>();
                ArrayList<Long> actionIds = new ArrayList<>();
                JSONArray transitionArr = lcBean.getTransitions();
                if(transitionArr != null){
                    for(int i = 0;i<transitionArr.length();i++){
                        TransitionBean transition = (TransitionBean) transitionArr.getJSONObject(i);
                        WFRuleBean beforeRule = transition.getBeforeRule();
                        if(beforeRule != null){
                            ruleIds.add(beforeRule.getId());
                        }
                        JSONArray duringRules = transition.getDuringRules();
                        if(duringRules != null){
                            for(int j = 0;j<duringRules.length();j++){
                                WFRuleBean rule = (WFRuleBean) duringRules.getJSONObject(j);
                                ruleIds.add(rule.getId());
                                actionIds.addAll(rule.getActionIds());
                            }
                        }
                        JSONArray afterRules = transition.getAfterRules();
                        if(afterRules != null){
                            for(int j = 0;j<afterRules.length();j++){
                                WFRuleBean rule = (WFRuleBean) afterRules.getJSONObject(j);
                                ruleIds.add(rule.getId());
                                actionIds.addAll(rule.getActionIds());
                            }
                        }
                        transitionIds.add(transition.getId());
                    }
                }
                // Deletes run in this order: actions, rules, transitions, then the lifecycle's
                // nodes, each by an IN criterion on the collected ids.
                Column actionCol = Column.getColumn("WFAction", "ACTIONID");
                Criteria actionCrit = new Criteria(actionCol, actionIds.toArray(),QueryConstants.IN);
                ResourcesUtil.getInstance().delete(actionCrit);
                
                Column ruleCol = Column.getColumn("WFRule", "RULEID");
                Criteria ruleCrit = new Criteria(ruleCol, ruleIds.toArray(),QueryConstants.IN);
                ResourcesUtil.getInstance().delete(ruleCrit);
                
                Column transitionCol = Column.getColumn("Transition", "TRANSITIONID");
                Criteria transitionCrit = new Criteria(transitionCol, transitionIds.toArray(),QueryConstants.IN);
                ResourcesUtil.getInstance().delete(transitionCrit);
                
                Column nodeCol = Column.getColumn("Node", "NODEID");
                Criteria nodeCrit = new Criteria(nodeCol, lcBean.getNodeIds().toArray(),QueryConstants.IN);
                ResourcesUtil.getInstance().delete(nodeCrit);
                
            }
            // The delete is logged with the lifecycle id and module, using the user of the request
            // held in the API context.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle", "LifeCycle (ID:"+lcBean.getLifeCycleID()+", Module : "+lcBean.getLifeCycleModuleName()+") has been deleted successfully", "", 2, 3, APIContext.getAPIRequest().userId); //No I18N
        }
    }
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {	
        // An add appends a LifecycleHistory row to the new data object, with the lifecycle name in
        // its JSON details. Example details: {"lifecycle":{"name":"<name>"}}.
        if (operation != null && operation.equals("add")) {
            JSONObject detailsJson = new JSONObject();
            JSONObject lcJson = new JSONObject();
            lcJson.put("name", (Object) newBean.get("name")); //No I18N
            detailsJson.put("lifecycle", lcJson);
            
            Row historyRow = new Row("LifecycleHistory");
            historyRow.set("LIFECYCLEID", id);
            historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
            historyRow.set("OPERATIONTIME", System.currentTimeMillis());
            historyRow.set("OPERATION", "LIFECYCLE ADDED");
            historyRow.set("DETAILS",detailsJson.toString());
            
            newdo.addRow(historyRow);
        } else if (operation != null && operation.equals("edit")) {
            // For an edit, the field diff is not written here. It is kept in the transient object
            // as a "LIFECYCLE UPDATED" entry, unless there are no changes or history is switched
            // off for this request.
            List<FieldDiff> historyDiffValues = getDiff(olddo,newdo);
            LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
            if(historyDiffValues != null && !historyDiffValues.isEmpty()){
                if(!lifeCycleTransObj.getSkipHistory()){
                    LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "LIFECYCLE UPDATED", historyDiffValues, null); //No I18N
                }
            }
        }
        // Returns null for every operation.
        return null;
    }
    @Override
    public void handleAPICall(APIRequest request) throws Exception
    {
        // Fills the request's transient object with the entity name and module before the base
        // handler runs, so later hooks and module helpers can read them.
        LifeCycleTransientObject transObject = LifeCycleUtil.getLifeCycleTransientObject(request);
        if (entity != null)
        {
            transObject.setLifeCycleEntityName(entity.getName());
        }
        if (request != null && request.inputData != null && request.inputData.getInputJSON() != null)
        {
            JSONObject inputJSON = request.inputData.getInputJSON();
            // When the body is wrapped under the entity name, a module given there is used only if
            // it is a JSON object. If the key is absent, the module field's default value is used
            // as the module name.
            if(request.inputData.getInputJSON().has(entity.getName()) && inputJSON.get(entity.getName()) instanceof JSONObject)
            {
                if(inputJSON.getJSONObject(entity.getName()).has("module"))
                {
                    if(inputJSON.getJSONObject(entity.getName()).get("module") instanceof JSONObject)
                    {
                        JSONObject moduleObject = inputJSON.getJSONObject(entity.getName()).getJSONObject("module");
                        transObject.setLifeCycleModule(moduleObject);
                    }
                }
                else
                {
                    Field moduleFieldInCurrentEntity = EntityFields.getFieldByName(entity, "module");
                    if(moduleFieldInCurrentEntity != null && moduleFieldInCurrentEntity.getDefaultValue() != null)
                    {
                        transObject.setLifeCycleModule(new JSONObject().put("name", moduleFieldInCurrentEntity.getDefaultValue())); //No I18N
                    }
                }
            }
            else if(request.inputData.getInputJSON().has("module") && request.inputData.getInputJSON().get("module") instanceof String) //No I18N
            {
                String module = request.inputData.getInputJSON().getString("module"); //No I18N
                transObject.setLifeCycleModule(new JSONObject().put("name", module));
            }
        }
        super.handleAPICall(request);
    }
}
