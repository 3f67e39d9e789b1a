/*
 * Serves the flow builder workflow entity over the v3 API as a DefaultEntityHandler. It scopes
 * lists and allowed values to a module, builds and caches workflow beans, and adds convenience
 * operations for duplicating, connected nodes, associated templates and history lookups. Saves
 * pass through convertToDO or updateDOForEdit, which keep the default flag on one workflow per
 * module and can remove template mappings. History and admin-audit writes are overridden so that a
 * copy is recorded as a single "duplicate" entry naming its source, detected from transient
 * request values set by duplicateWorkflow. Meta-info responses are rebuilt so that statement types
 * and connector transitions carry links to the meta of related entities, with the module read from
 * WorkFlowRuleUtil's per-request base data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.FlowBuilderConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowBuilderHandler extends DefaultEntityHandler
{
  /**
   * Matched in handleOperation after a leading underscore is stripped. It is also stored as the
   * "operation_name" transient value on the internal add call, which isDupicateOperation later
   * checks.
   */
  public static final String OPERATION_DUPLICATE = "duplicate";
  /**
   * Declared as a public operation name; handleOperation has no case for it, so a request using it
   * reaches the superclass.
   */
  public static final String OPERATION_INVALIDATE = "invalidate";

  /**
   * Shared logger for cache, convenience-operation and history messages of this handler.
   */
  private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderHandler.class.getSimpleName());

  public FlowBuilderHandler(Entity entity)
  {
    // Maps search field names to history table columns. "description" goes to DESCRIPTION and the
    // entity's own name goes to ID, so getSearchColumn can turn a history search on the workflow
    // field into a filter on the history row's workflow id.
    super(entity);
    this.historyColumns.put("description", "DESCRIPTION");
    this.historyColumns.put(entity.getName(), "ID");
  }

  @Override
  protected String[] getFieldsForAllowedValues()
  {
    // Limits the fields returned when workflows are offered as allowed values for another entity's
    // field.
    return new String[] {"id", "name", "type", "is_default", "inactive"};
  }

  @Override
  protected Criteria getCriteriaForAllowedValues(Entity entity, Field field, Long entityId, JSONArray values, ArrayList<Long> ids, APIRequest apiRequest) throws Exception {
    // When the entity asking for allowed workflows is change or change_template, only workflows
    // whose MODULEID matches the change module qualify. Release and release_template are limited
    // to the release module in the same way. The module filter is ANDed onto the base criteria, or
    // used alone when the base returns null. Every other entity gets the base criteria unchanged.
    Criteria origCrit = super.getCriteriaForAllowedValues(entity, field, entityId, values, ids, apiRequest);

    if("change".equals(entity.getName()) || "change_template".equals(entity.getName())){
      Criteria crit = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId("change"), 0);
      origCrit = origCrit == null ? crit : origCrit.and(crit);
    }
    else if("release".equals(entity.getName()) || "release_template".equals(entity.getName())){
      Criteria crit = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId("release"), 0);
      origCrit = origCrit == null ? crit : origCrit.and(crit);
    }
    return origCrit;
  }

  @Override
  protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject  dobj) throws Exception {

    // Before the base conversion runs, this records the workflow's state field key in the
    // request's workflow base data helpers, or "status" when that column is null. It also records
    // the viewer flag and module from the transient values, so they are in place while
    // super.convertToJSON works. Each block runs only when the data object holds the table of the
    // field it reads.
    Field state_field = EntityFields.getFieldByName(entity,"state_field_api_key");

    if(state_field != null && dobj != null && dobj.containsTable(state_field.getTableName()) ) {

      String stateNode = (String)dobj.getFirstValue(state_field.getTableName(), state_field.getColumnName());
      WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).addDataToHelpers("WFFlowNode", stateNode == null ? "status" : stateNode);
      WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).addDataToHelpers("for_instance_builder_viewer", apiRequest.getTransientValue("for_instance_builder_viewer"));
      WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).addDataToHelpers("wf_module", apiRequest.getTransientValue("wf_module"));
    }

    Field moduleField = EntityFields.getFieldByName(entity,"module");
    if(moduleField!= null && dobj!= null && dobj.containsTable(moduleField.getTableName())){
      // The module id read here is stored on the request's rule transient object as {"id":
      // module}.
      Long module = (Long)dobj.getFirstValue(moduleField.getTableName(),moduleField.getColumnName());
      WFRuleTransientObject transientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
      transientObject.setModule(new JSONObject().put("id",module));
    }

    return super.convertToJSON(apiRequest, dobj);
  }

  @Override
  public EntityBeanObject get(Long id) throws Exception {

    // Serves the instance-side builder viewer from the per-module cache when the request carries
    // both "for_instance_builder_viewer" and "wf_module" and the flag parses as true. For example,
    // flag "true" with module "change" reads the cache of the FlowBuilderUtil for "change". Flag
    // "false", or a missing value, skips the cache entirely and never writes to it.
    APIRequest apiRequest = APIContext.getAPIRequest();
    FlowBuilderBean beanObject = null;
    Boolean isFromInstance = false;

    if(apiRequest.getTransientValue("for_instance_builder_viewer") != null && apiRequest.getTransientValue("wf_module") != null) {

      isFromInstance = Boolean.valueOf(apiRequest.getTransientValue("for_instance_builder_viewer").toString());
      String moduleName = apiRequest.getTransientValue("wf_module").toString();

      if(isFromInstance) {

        WF_LOGGER.log("Fetching Flow Builder Admin Data from cache");
        beanObject = ((FlowBuilderUtil)FlowBuilderUtil.getInstance(moduleName).get()).getBuilderBeanfromCache(id);

        if(beanObject != null) {

          // The cache path does not go through super.get, so the WFFlowNode helper is set here
          // directly, defaulting to "status". The cached bean is then transformed before it is
          // returned.
          String stateNode = beanObject.getStateFieldAPIKey();
          WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest).addDataToHelpers("WFFlowNode", stateNode == null ? "status" : stateNode);
          beanObject = ((FlowBuilderUtil)FlowBuilderUtil.getInstance(moduleName).get()).tranformBuilderBeanFromCache(beanObject);
        }
      }

    }

    // A cache miss, or any request not from the instance viewer, loads through the base handler.
    // Only instance-viewer requests then store the bean, keyed by the bean's own module name
    // rather than the requested one.
    if(beanObject == null) {
      WF_LOGGER.log("Flow Builder Admin data is not available in Cache. Hence, fetching and constructing cache.");
      beanObject = (FlowBuilderBean)super.get(id);
      if(isFromInstance) {
        ((FlowBuilderUtil) FlowBuilderUtil.getInstance(beanObject.getModuleName()).get()).storeBuilderBeanInCache(beanObject,entity,apiRequest.operation);
      }
    }

    return beanObject;
  }

  @Override
  public EntityBeanObject getPartialData(Long id)throws Exception{

    // Partial data comes from FlowBuilderUtil rather than from the base handler's query.
    return (EntityBeanObject) FlowBuilderUtil.getFlowBuilderPartialData(id);
  }

  @Override
  protected DataObject convertToDO(APIRequest apiRequest) throws Exception
  {
    // The base conversion must run first because both follow-up steps inspect the Flow_Builder row
    // it produces. The default-flag rules are applied first, then the optional template
    // dissociation, and both read the bean in apiRequest.inputData.
    DataObject dobj = super.convertToDO(apiRequest);
    setDefaultWorkflow(apiRequest,dobj);
    handleModuleSpecificDOUpdate(apiRequest,dobj);
    return dobj;
  }

  @Override
  protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception{

    // An edit that marks a workflow both default and inactive is refused with the deleted-workflow
    // message before any change is applied.
    JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
    if(inputData.getBoolean("is_default") && inputData.getBoolean("inactive")) {
      throw new SDPAPIException("sdp.admin.workflow.default.deletedworkflow", 4001);
    }
    super.updateDOForEdit(apiRequest,dobj);

    // The last-updated time is stamped after the base edit, so this value is the one left in the
    // row. The default and template rules then run against the updated object, in the same order
    // as in convertToDO.
    Row row = dobj.getRow("Flow_Builder");
    row.set("LASTUPDATEDTIME",System.currentTimeMillis());
    dobj.updateRow(row);

    setDefaultWorkflow(apiRequest,dobj);
    handleModuleSpecificDOUpdate(apiRequest,dobj);
  }

  @Override
  public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
    // A leading underscore is removed first, so "_duplicate" and "duplicate" both reach the
    // duplicate case. The base-data call prepares the request's workflow context for this entity
    // before any case runs, and unknown names fall to the superclass. Only SDPAPIException is
    // logged here, with the stripped name, and it is rethrown unchanged; other exceptions pass up
    // without this log.
    String operationName = apiRequest.convenienceOperationName;

    try
    {
      operationName = operationName.startsWith("_") ? operationName.replaceFirst("_", "") : operationName;
      WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,this.entity,null);
      switch (operationName) {
        case OPERATION_DUPLICATE:
        {
          // Duplicate is authorised under its own operation name against the source record, loaded
          // as a temp object when an entity id is present, before any copy is made.
          EntityBeanObject eob = null;
          if (apiRequest.entityId != null) {
            eob = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
          }
          AuthInfo authInfo = new AuthInfo(apiRequest.entity, apiRequest.operation);
          authInfo.operationName = operationName;
          if (!isAuthorized(authInfo, null, eob, apiRequest)) {
            throw new SDPAPIException(4002);
          }
          return duplicateWorkflow(apiRequest);
        }
        case "get_connected_nodes" : return getConnectedNodes(apiRequest);
        case "associated_templates": {
          // The module comes from the workflow's partial data, and the mapping table and template
          // entity come from that module's flow builder config. The entity id is unboxed into a
          // long, so this case needs an id on the request.
          long wfId = apiRequest.entityId;
          Entity module = Entity.getById((FlowBuilderUtil.getFlowBuilderPartialData(wfId)).optJSONObject("module").optLong("id"));
          FlowBuilderConfig config = (FlowBuilderConfig) WorkFlowConfig.getWorkflowConf(module.getName(), WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();

          String wfTemplateMappingTable = config.getTemplate_mapping_table();
          SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(wfTemplateMappingTable));

          Entity templateEntity = config.getTemplate_field().getRefEntity();
          String templateTable = templateEntity.getIdentifierField().getTableName();
          // Joins each mapping row to its template row on TEMPLATEID and keeps the rows whose
          // WORKFLOWID equals this workflow. It selects both ids and the template's name column.
          Join join = new Join(Table.getTable(wfTemplateMappingTable), Table.getTable(templateTable), new String[]{"TEMPLATEID"}, new String[]{templateEntity.getIdentifierField().getColumnName()}, 2);
          selectQuery.addJoin(join);
          selectQuery.setCriteria(new Criteria(Column.getColumn(wfTemplateMappingTable, "WORKFLOWID"), wfId, 0));
          selectQuery.addSelectColumns(Arrays.asList(new Column[]{Column.getColumn(wfTemplateMappingTable, "TEMPLATEID"), Column.getColumn(wfTemplateMappingTable, "WORKFLOWID"), Column.getColumn(templateTable, templateEntity.getIdentifierField().getColumnName()), Column.getColumn(templateTable, templateEntity.getFieldByName("name").getColumnName())}));

          DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

          Iterator itr = dataObject.getRows(templateTable);

          JSONArray associatedTemplates = new JSONArray();

          // Each template row becomes {"id", "name"}. rowCount ends equal to the array length and
          // is passed as the list's total.
          int rowCount=0;
          while (itr.hasNext()) {
            JSONObject template = new JSONObject();
            Row row = (Row) itr.next();

            template.put("id", row.get(templateEntity.getIdentifierField().getColumnName()));
            template.put("name", row.get(templateEntity.getFieldByName("name").getColumnName()));
            associatedTemplates.put(template);
            rowCount++;
          }

          ListResponse listResponse = new ListResponse("templates", associatedTemplates, new ListInfo(), new EntityMessages(), rowCount, false);

          return new APIResult(listResponse);
        }
        case "get_records_for_history": {
          return getRecordsForHistory(apiRequest);
        }
        case "get_performed_by_for_history" : {
          return getPerformedByForHistory(apiRequest);
        }
        default:
          return super.handleOperation(apiRequest);
      }
    }
    catch (SDPAPIException sdex)
    {
      WF_LOGGER.logSevere("Exception while performing workflow convenience operation: " + operationName, sdex);
      throw sdex;
    }
  }

  public APIResult getConnectedNodes(APIRequest apiRequest) throws Exception {
    // Returns null when the request has no input data or no input JSON. The module name comes from
    // input module.name, so {"module":{"name":"change"}} sends both the authorisation check and
    // the connected-states call to the FlowBuilderUtil of "change". An unauthorised request fails
    // before any states are fetched.
    InputData inputData = apiRequest.inputData;
    String convOp = apiRequest.convenienceOperationName;
    convOp = convOp.startsWith("_") ? convOp.replaceFirst("_", "") : convOp;
    if(inputData != null){
      JSONObject inputJSON = inputData.getInputJSON();
      if(inputJSON != null) {
        JSONObject moduleJson = inputJSON.optJSONObject("module");
        String module = moduleJson != null ? moduleJson.optString("name") : null;
        Boolean isAuthorized = ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get())
            .isAuthorizedConvenienceOperation(apiRequest,convOp);
        if(!isAuthorized)
          throw new SDPAPIException(4002);
        return ((FlowBuilderUtil) FlowBuilderUtil.getInstance(module).get())
            .getConnectedStatesAPI(apiRequest);
      }
    }
    return null;
  }

  private void setDefaultWorkflow(APIRequest apiRequest, DataObject dobj) throws Exception {
    // Modules whose config association is "template" skip this method entirely. workflowId is null
    // for a new workflow. The current default is looked up by the module id found in the row being
    // saved.
    Long workflowId = apiRequest.inputData.getCurrentBeanObject().getId();
    Row row = dobj.getFirstRow("Flow_Builder");
    Boolean isDefault = (Boolean) row.get("ISDEFAULT");
    Long moduleId = (Long) row.get("MODULEID");
    String module =WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,apiRequest.entity,null).getModuleName();
    FlowBuilderConfig config = (FlowBuilderConfig) WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();
    if(!config.getWorkflow_association().equals("template")){

      Long defWorkflowId = ((FlowBuilderUtil)FlowBuilderUtil.getInstance(module).get()).getDefaultWorkFlow(moduleId);

      // First case: this row is default and another workflow holds the default, or any workflow
      // does when this one is new. That workflow is loaded and its ISDEFAULT cleared. A history
      // entry and an admin-audit entry are written from a clone of its prior state, and it is
      // saved at once. Example: saving workflow 7 as default while 3 is default turns 3's flag
      // off.
      if (isDefault) {
        if ((defWorkflowId != null) && (workflowId == null || !(workflowId.equals(defWorkflowId)))) {
          DataObject defDO = getEntityDO(defWorkflowId);
          DataObject oldDO = (DataObject) defDO.clone();
          Row defRow = defDO.getFirstRow("Flow_Builder");
          defRow.set("ISDEFAULT", Boolean.FALSE);
          defDO.updateRow(defRow);
          List<FieldDiff> diffForHistory = addHistoryForOperation(defWorkflowId,"edit",null,defDO,oldDO,apiRequest.navigationInfo,null,null);
          addEntryInAdminAuditHistory(defWorkflowId, "edit",diffForHistory, null, false);
          DataAccessUtil.getInstance().update(defDO);
        }
      } else if (defWorkflowId != null && workflowId != null && workflowId.equals(defWorkflowId)) {
        row.set("ISDEFAULT", Boolean.TRUE);
        dobj.updateRow(row);
        isDefault = true;
      }
    }
  }

  protected void handleModuleSpecificDOUpdate(APIRequest apiRequest, DataObject dataObject) throws Exception{

    // Acts only when the bean has non-null templates and its save options set the
    // dissociate-template option to true. Otherwise nothing is read, written or deleted.
    FlowBuilderBean flowBuilderBean = (FlowBuilderBean) apiRequest.inputData.getCurrentBeanObject();
    Long workflowId = flowBuilderBean.getId();
    String dissociateOption = FlowBuilderUtil.SAVE_OPTIONS.DISSOCIATE_TEMPLATE_WORKFLOW.getOption();
    JSONObject saveOptions = (JSONObject)flowBuilderBean.getSaveOptions();

    if(!flowBuilderBean.isNull("templates") && saveOptions != null && saveOptions.has(dissociateOption) && saveOptions.getBoolean(dissociateOption)){

      FlowBuilderConfig builderConfig = (FlowBuilderConfig) FlowBuilderConfig.getWorkflowConf(flowBuilderBean.getModuleName(),WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();
      String templateMappingTable = builderConfig.getTemplate_mapping_table();

      JSONArray templates = flowBuilderBean.getJSONArray("templates");
      // Collects the ids of the template entries that carry one; entries without "id" are skipped.
      // For templates [{"id":5},{"name":"a"},{"id":7}] the array is [5, 7].
      Long[] idsArr = IntStream.range(0, templates.length()).filter(i -> templates.getJSONObject(i).has("id")).mapToObj(i -> templates.getJSONObject(i).getLong("id")).toArray(Long[]::new);

      // A WORKFLOWID comparison against this workflow's id is combined with TEMPLATEID in the
      // collected ids. The same criteria drive both the lookup of mappings for history and the
      // delete at the end.
      Criteria flowCriteria = new Criteria(Column.getColumn(templateMappingTable, "WORKFLOWID"), workflowId, 1);
      Criteria templateCriteria = new Criteria(Column.getColumn(templateMappingTable, "TEMPLATEID"), idsArr, 8);
      Criteria templateDissoCrit = flowCriteria.and(templateCriteria);

      DataObject templateAssoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(templateMappingTable,templateDissoCrit);
      if(!templateAssoDO.isEmpty()){

        // Groups template names by workflow id. Rows (W2,5), (W2,7), (W3,5) give W2 → [name of 5,
        // name of 7] and W3 → [name of 5], with each name costing a partial-data lookup.
        HashMap<Long,List<String>> flowTempMap = new HashMap<>();
        Iterator iterator = templateAssoDO.getRows(templateMappingTable);

        while(iterator.hasNext()) {
          Row row = (Row) iterator.next();
          long flowId = row.getLong("WORKFLOWID");
          long templateId = row.getLong("TEMPLATEID");
          if(flowTempMap.get(flowId) == null){
            ArrayList<String> templateList = new ArrayList<>();
            templateList.add(getTemplateNameById(templateId));
            flowTempMap.put(flowId,templateList);
          }
          else {
            flowTempMap.get(flowId).add(getTemplateNameById(templateId));
          }
        }

        if(!flowTempMap.isEmpty()) {

          DataObject historyObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().constructDataObject();
          // For each affected workflow this queues a Flow_Builder_History "edit" row by the
          // current user at the current time. With it goes a HistoryDiff row on "templates" whose
          // previous value is the list's toString, such as "[A, B]", and whose current value is
          // null. An admin-audit entry with the same diff is written at once. An exception for one
          // workflow is logged and the loop moves on.
          flowTempMap.forEach((mappedFlowId, mappedTemplates) -> {

            try {
              Row historyRow = new Row("Flow_Builder_History");
              Row diffRow = new Row("Flow_Builder_HistoryDiff");
              historyRow.set("ID", mappedFlowId);
              historyRow.set("OPERATION", "edit");
              historyRow.set("OPERATIONOWNERID", APIContext.getAPIRequest().userId);
              historyRow.set("OPERATIONTIME", System.currentTimeMillis());

              diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
              diffRow.set("COLUMNNAME", "templates");
              diffRow.set("PREV_VALUE", mappedTemplates.toString());
              diffRow.set("CURRENT_VALUE", null);

              historyObj.addRow(historyRow);
              historyObj.addRow(diffRow);
              List<FieldDiff> historyDiffValues = Collections.singletonList(new FieldDiff("templates", mappedTemplates.toString(), null));
              addEntryInAdminAuditHistory(mappedFlowId, "edit", historyDiffValues, null, false);
            }
            catch (Exception e) {
              WF_LOGGER.logSevere("Exception while adding history entries for dissociated templates.", e);
            }
          });

          // All queued history rows are added in one call after the loop.
          com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().add(historyObj);
        }
      }
      // The delete runs whenever the dissociate option applied, even when the lookup found no
      // mapping rows.
      com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(templateDissoCrit);
    }

  }

  protected String getTemplateNameById(long templateId) throws Exception {
    // Resolves a template id to its "name" through the partial data of the "template" entity.
    return APIFrameworkUtil.getRefEntityPartialData( Entity.getByName("template"), templateId ).getString("name");
  }

  private APIResult duplicateWorkflow(APIRequest apiRequest) throws SDPAPIException {
    // Copies a workflow through an internal add call instead of writing rows directly. Every
    // exception raised inside the try ends up as a failure message on the response, including the
    // ones thrown here for a missing source or a failed add. Callers therefore get an APIResult
    // rather than an exception from that block.
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
    try {
      FlowBuilderBean originalWorkflow = FlowBuilderUtil.getFlowBuilderBean(apiRequest.entityId);
      String module = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,apiRequest.entity,originalWorkflow).getModuleName();
      if(originalWorkflow == null){
        throw new SDPAPIException("sdp.admin.workflow.duplicate.error.getfailed", 4004);
      }
      String wfName = originalWorkflow.getName();
      // The FlowBuilderUtil for the source's module turns the source bean and the request's input
      // JSON into add-API input. The two transient values mark the nested add as a copy:
      // isDupicateOperation reads "operation_name", and history and audit use "copied_from" as
      // description and comment.
      JSONObject inputData = ((FlowBuilderUtil)FlowBuilderUtil.getInstance(module).get()).getInputDataForDuplicateWorkflow(originalWorkflow, apiRequest.inputData.getInputJSON());
      InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(entity,inputData).setTransientValue("operation_name", OPERATION_DUPLICATE).setTransientValue("copied_from", wfName).buildAndInvoke();

      if (!result.isAPICallSuccessfull()) {
        // On failure, a first message with status code 4008 that lists "name" among its fields is
        // reported as a duplicate-name error. Any other failure is logged with the full result
        // JSON and reported as a generic copy error.
        JSONObject resultJSON = result.getApiResult().getResultJSON(EntityOperation.ADD);
        JSONObject responseStatus = resultJSON.optJSONObject("response_status");
        if(responseStatus != null){
          JSONArray messages = responseStatus.optJSONArray("messages");
          if(messages != null && !messages.isEmpty()){
            JSONObject firstMessage = messages.optJSONObject(0);
            if(firstMessage != null && firstMessage.optLong("status_code") == 4008L){
              JSONArray fields = firstMessage.optJSONArray("fields");
              if(fields != null && fields.toList().contains("name")){
                throw new SDPAPIException("booking.purpose.name.duplicate", 4001);
              }
            }
          }
        }
        WF_LOGGER.logSevere("Exception while Copying Workflow: " + wfName + " \n" + resultJSON, true);
        throw new SDPAPIException("copy.workflow.error", 4001);
      }

      // On success, the response data is the output of the add call.
      er.setData((JSONObject) result.getOutputData());
    }
    catch(Exception ex) {
      em.addFailure(ex);
    }
    finally {
      er.addMessages(em);
    }
    return new APIResult(er);
  }

  @Override
  protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
  {
    // Drops the creator and last-updated fields from the base diff so that these audit fields
    // never appear in the returned list. A diff of name, last_updated_time and created_by keeps
    // only name.
    List<FieldDiff> diffs = super.getDiff(olddo, newdo);
    List<String> fieldsToBeRemoved = Arrays.asList(new String[]{"created_by","created_time","last_updated_time","last_updated_by"});
    List<FieldDiff> diffsToBeRemoved =  new ArrayList();
    for(FieldDiff diff : diffs){
      if(fieldsToBeRemoved.contains(diff.getFieldOrColName()))
      {
        diffsToBeRemoved.add(diff);
      }
    }
    diffs.removeAll(diffsToBeRemoved);
    return diffs;
  }

  public void addHistoryForChildOperation(Long workflowId, Entity childEntity, String historyOperationName, String description, EntityBeanObject childObj, List<String> fieldsForDiff) throws Exception
  {
    EntityBeanObject historyDiff;
    // Without a field list, the child's handler builds the history snapshot from the child's
    // stored record. With a list, only the named fields present on the child are copied. A field
    // holding a nested bean is reduced to that bean's id, so an action bean with id 12 is stored
    // as {"action": 12}.
    if(fieldsForDiff == null) {
      DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(childEntity);
      historyDiff = handler.getPartialFieldsForParentHistory(handler.getEntityDO(childObj.getId()));
    }
    else {
      historyDiff = EntityBeanObject.getNewBeanObject(childEntity);
      for (String field : fieldsForDiff) {
        if (childObj.has(field)) {
          Object value = childObj.get(field);
          if (value instanceof EntityBeanObject) {
            Long assoEntityId = childObj.getEntityBeanObject(field).getId();
            historyDiff.put(field, assoEntityId);
          }
          else {
            historyDiff.put(field, childObj.get(field));
          }
        }
      }
    }
    // Delegates to the seven-argument overload below with no DO or id map, so duplicate requests
    // are filtered there as well.
    addHistoryForChildOperation(workflowId,childEntity,historyOperationName,description,historyDiff,null,null);
  }

  /**
   * Left empty, so child updates of a workflow add no history entries through this handler.
   */
  @Override
  protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo,  Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception
  {
  }

  @Override
  protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception{
    // While a workflow is being duplicated, child additions write no per-child history; the copy
    // is recorded only as the duplicate entry of the new workflow.
    if(isDupicateOperation(APIContext.getAPIRequest())){
      return;
    }
    super.addHistoryForChildOperation(id,childEntity,operation,desc,childObj,childDO,entityIDMap);
  }

  @Override
  protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    APIRequest req = APIContext.getAPIRequest();
    // During duplication the add is recorded as operation "duplicate", with the source workflow's
    // name, taken from the "copied_from" transient value, as description.
    if(isDupicateOperation(req))
    {
      operation = "duplicate";
      desc = (String) req.getTransientValue("copied_from");
    }
    return super.addHistoryForOperation(id,operation,desc,newdo,olddo,info,oldBean,newBean);
  }

  @Override
  protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception {
    // Each change propagated to the parent is also sent to the admin audit history, with
    // user-audit parameters, before the base propagation runs.
    addEntryInAdminAuditHistory(id, operation,historyDiffValues, partialObj, true);
    super.propagateHistoryToParent(id,operation,desc,childDO,info,historyDiffValues,partialObj,entityIDMap,additionalInfo);
  }

  private void addEntryInAdminAuditHistory(Object id, String operation,List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Boolean includeUserAudit) throws Exception {
    // Builds admin-audit parameters from the request entity's name and the given id. A duplicate
    // overrides the operation to "duplicate" and sets the comment to the source name. When
    // includeUserAudit is true, a user-audit map holds module and module_id. sub_module carries
    // the workflow's module name only when the request entity is "flow_builder".
    APIRequest req = APIContext.getAPIRequest();
    String moduleName = req.entity.getName();
    JSONObject moduleJSON = WorkFlowRuleUtil.getWorkFlowBaseData(req).getModule();
    String cmmoduleName = moduleJSON.getString("name");
    HashMap<String, Object> paramMapForAdminAudit = com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil.getParamMapForAdminAudit(operation, moduleName,(Long)id,null);
    if(isDupicateOperation(req))
    {
      paramMapForAdminAudit.put("operation","duplicate");
      paramMapForAdminAudit.put("comment",(String) req.getTransientValue("copied_from"));
    }
    if(includeUserAudit){
      Map<String, Object> userAuditParams = new Hashtable<>();
      userAuditParams.put("module", moduleName);
      userAuditParams.put("module_id", id);
      if("flow_builder".equals(moduleName)) {
        userAuditParams.put("sub_module", cmmoduleName);
      }
      paramMapForAdminAudit.put("userAuditParams", userAuditParams);
    }

    com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, partialObj, paramMapForAdminAudit);
  }

  private boolean isDupicateOperation(APIRequest req) {
    // Only ADD requests can be duplicates, and a null request gives false. A sub request for
    // another entity defers to its parent, walking up until it reaches a request for this entity
    // or one that is not a sub request. That request is a duplicate when its "operation_name"
    // transient value is "duplicate".
    if(req != null && req.operation.equals(EntityOperation.ADD)){

      if(!req.entity.getName().equals(entity.getName()) && req instanceof APIRequest.SubApiRequest){
        return isDupicateOperation(((APIRequest.SubApiRequest) req).getParentRequest());
      }
      else if(OPERATION_DUPLICATE.equals(req.getTransientValue("operation_name"))){
        return true;
      }
    }
    return false;
  }

  @Override
  protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj,  Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception
  {
    // A null user is replaced by the current service desk user, so the base always receives a
    // non-null owner.
    if(userId == null)
       userId = ServiceDeskUtil.getInstance().getUserId();

    super.fillHistoryRow(r,operation,userId,desc,currentOrChildEntityDO,partialChildObj,entityIDMap,additionalInfo);
  }

  @Override
  protected Object getNameForReferEntity(Object value, Field field) throws Exception {

    // Fields referring to flow_statement_type resolve their display names through
    // "statement_type"; every other reference uses the base lookup.
    if("flow_statement_type".equals(field.getRefEntity().getName())){
      return APIFrameworkUtil.getNameForReferEntityFromIds(value,field,"statement_type");
    }

    return super.getNameForReferEntity(value,field);
  }

  @Override
  protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {

    // Only the "templates" column is rewritten. Each non-null side that cannot be built into a
    // JSONArray loses one leading "[" and one trailing "]", is trimmed, has its quotes escaped,
    // and is wrapped as a one-element array string. A value [A, B] that fails this way becomes
    // ["A, B"]. Null sides pass through unchanged.
    if("templates".equals(fieldOrColName)) {

      Object curFinalOutput = curVal;
      Object preFinalOutput = prevVal;
      // Values that are not already JSON arrays are wrapped into a single-element array string
      try{
        if(curVal != null) {
          new JSONArray(curVal);
        }
      }
      catch(JSONException e) {
        String cleanedStr = curVal.toString().replaceAll("^\\[|\\]$", "").trim();
        curFinalOutput = "[\"" + cleanedStr.replace("\"", "\\\"") + "\"]";
      }

      try{
        if(prevVal != null) {
          new JSONArray(prevVal);
        }
      }
      catch(JSONException e){
        String cleanedStr = prevVal.toString().replaceAll("^\\[|\\]$", "").trim();
        preFinalOutput = "[\"" + cleanedStr.replace("\"", "\\\"") + "\"]";
      }
      return super.getJSONForDiffRow(fieldOrColName,curFinalOutput,preFinalOutput);
    }
    return super.getJSONForDiffRow(fieldOrColName,curVal,prevVal);
  }

  @Override
  protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {

    // The syslog message lists the name, then the description only when it is in the field diff
    // and not null, then the id, for example "Name: Default, Description: Main flow, id: 4". With
    // a null result the message is empty and no sub_module is set.
    HashMap<String, String> syslog = super.getSysLogInfo(resultJSON, operation, fieldDiff);
    StringBuilder msg = new StringBuilder("");

    if(resultJSON != null) {
      msg.append("Name: ").append(resultJSON.getString("name")).append(", ");
      if(fieldDiff != null && fieldDiff.containsKey("description") && !resultJSON.isNull("description")) {
        msg.append("Description: ").append(resultJSON.getString("description")).append(", ");
      }
      msg.append("id: ").append(resultJSON.getId());
    }

    syslog.put("message", msg.toString());

    if(resultJSON != null){
      // sub_module is the module's display name followed by " workflow".
      syslog.put("sub_module",((FlowBuilderBean)resultJSON).getModuleBean().getString("display_name") + " workflow");
    }
    return syslog;
  }

  @Override
  public void applyEntityScope(SelectQuery query) {

    // Narrows the query to workflows of the request's current module by matching the module
    // field's column against the module id. Without a request only the base scope applies. An
    // exception while adding the module filter is printed, and the query keeps whatever criteria
    // it already had.
    super.applyEntityScope(query);

    if(APIContext.getAPIRequest() == null) {
      return;
    }

    try {

      Field moduleField = EntityFields.getFieldByName(entity,"module");
      String module = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest(),this.entity,null).getModuleName();
      if(module != null && moduleField != null && (moduleField.getTableName() != null) && (moduleField.getColumnName() != null) && query != null && module != null) {

        Long moduleVal = WorkFlowRuleUtil.getModuleId(module);
        Criteria crit = new Criteria(Column.getColumn(moduleField.getTableName(),moduleField.getColumnName()),moduleVal,0);
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), crit));
      }

    }catch(Exception e){
      e.printStackTrace();
    }

  }

  @Override
  public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
  {
    // Prepares the workflow base data from the old bean first. Requests that do not come from the
    // internal-call source and target this entity itself are validated before the base
    // authorisation runs.
    WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest,this.entity,info.oldBean);
    if(!(apiRequest.requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL))
    {
      if (entity.equals(apiRequest.entity))
      {
        APIRequest.validateRequest(apiRequest);
      }
    }

    return super.isAuthorized(info,definedRoles,eob,apiRequest);
  }

  @Override
  protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {

    JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
    // Statement and connector meta is restructured only when the request has input JSON; otherwise
    // the base meta is returned as it is.
    JSONObject inputData = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
    if(inputData != null){
      return modifyStatementsAndConnectorsFieldsInMetaInfo(metaInfo);
    }

    return metaInfo;
  }

  @Override
  protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
    // statements and connectors are kept even when they are standalone CRUD fields, which are
    // otherwise dropped. Internal fields, and the field the request navigated from, are always
    // left out.
    return (
        "statements".equals(field.getName()) || "connectors".equals(field.getName()) ||
            (!field.isStandaloneCRUD()))
        && !(field.isInternal()) &&
        !((parentInfo != null) && (parentInfo.getRefField().equals(field)));
  }

  @Override
  protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {

    String fieldName = f.getName();
    String childFieldName = childfield.getName();

    // Inside statements only "type" is listed, and inside connectors only "transition". Under
    // action, an action field is listed when a rule util exists for the module and the action type
    // is either ungated or has its MCP feature or sub entity enabled. Every other case, including
    // a gated field that is disabled, falls through to the base rule.
    switch (fieldName){
      case "statements":
        return "type".equals(childFieldName);
      case "connectors":
        return "transition".equals(childFieldName);
      case "action" :
        if(WorkFlowRuleUtil.isActionField(childFieldName)){
          WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest());
          String moduleName = workFlowBaseData.getModuleName();
          WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getActionTypeForField(childFieldName);
          Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(moduleName);
          if(ruleUtil.isPresent() && ((actionType.getFeatureNameInMCP() == null && actionType.getSubEntityNameInMCP() == null) || ( (actionType.getFeatureNameInMCP() != null && WorkFlowRuleUtil.isFeatureEnabledInMCP(moduleName, actionType.getFeatureNameInMCP())) || (actionType.getSubEntityNameInMCP() != null && WorkFlowRuleUtil.isSubEntityEnabledInMCP(moduleName, actionType.getSubEntityNameInMCP()))))){
            return true;
          }
        }
      default:
    }

    return super.includeChildFields(f, childfield, inputData);
  }

  protected JSONObject modifyStatementsAndConnectorsFieldsInMetaInfo(JSONObject metaInfo) throws Exception {

    // Expects sub_entities.statements and sub_entities.connectors in the base meta. Both are
    // rebuilt in place, and the "actions" field of statements is then removed.
    reconstructStatementsMeta(metaInfo.getJSONObject("sub_entities").getJSONObject("statements"),APIContext.getAPIRequest());
    reconstructConnectorsMeta(metaInfo.getJSONObject("sub_entities").getJSONObject("connectors"),APIContext.getAPIRequest());
    //Remove action refer field
    metaInfo.getJSONObject("sub_entities").getJSONObject("statements").getJSONObject("fields").remove("actions");

    return metaInfo;
  }

  private void reconstructStatementsMeta(JSONObject statementsMetaInfo, APIRequest apiRequest) throws Exception {

    // Drops the statements href and builds type.fields as a map from each lowercase statement type
    // name to links for the meta of what that type configures. The flow field name and the
    // module's flow builder config are read once for the whole loop.
    if(statementsMetaInfo.has("href")){
      statementsMetaInfo.remove("href");
    }

    WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
    String stateFieldName = FlowBuilderUtil.getFlowFieldName();

    JSONObject typeMeta = statementsMetaInfo.getJSONObject("fields").getJSONObject("type");
    if(typeMeta.has("href")){
      typeMeta.remove("href");
    }

    JSONObject fieldsInTypeMeta = new JSONObject();
    ArrayList ignoreTypesForMeta = ignoreStatementTypesForMetaInfo();
    FlowBuilderConfig builderConfig = (FlowBuilderConfig) WorkFlowConfig.getWorkflowConf(workFlowMetaDetails.getModuleName(),com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();
    List<String> supportedStatements = builderConfig.getSupportedStatements();
    JSONObject inputData;
    String url = "";
    WorkFlowMetaHolder holder;

    for(WFStatement.STATEMENT_TYPES type : WFStatement.STATEMENT_TYPES.values()){

      String statementName = type.name().toLowerCase();

      // A type is left out when it is in the ignore list, absent from the config's supported
      // statements, or gated by an MCP feature or sub entity that is disabled for the module.
      if(ignoreTypesForMeta.contains(statementName) || !supportedStatements.contains((type.name().toLowerCase()))
          || (type.getFeatureInMCP() != null && !WorkFlowRuleUtil.isFeatureEnabledInMCP(workFlowMetaDetails.getModuleName(), type.getFeatureInMCP()))
          || (type.getSubEntityInMCP() != null && !WorkFlowRuleUtil.isSubEntityEnabledInMCP(workFlowMetaDetails.getModuleName(), type.getSubEntityInMCP()))
      ){

        continue;
      }

      switch (type){

        case STATE:
          // STATE links to the module's flow field meta with input {"for":"workflow"}. If the
          // module path were /changes and the field status, the URL would be /changes/status. The
          // module name is taken from input module.name. With no flow field name the type is
          // skipped, and so is the action meta step below.
          if ((stateFieldName != null) && !(stateFieldName.isEmpty())) {
            String module = apiRequest.inputData.getInputJSON().getJSONObject("module").getString("name");
            String entityPath = Entity.getByName(module).getPath();
            url = entityPath + "/" + stateFieldName;
            inputData = getInputDataForStatementType(type,null);
            holder = new WorkFlowMetaHolder(url, inputData);
            fieldsInTypeMeta.put(statementName, new JSONObject().put("href", holder.getMetaInfoURL()));
            break;
          }
          continue;

        case IF:
        case WAIT_FOR:
        // IF and WAIT_FOR get a criteria link built on the module's instance meta URL, or on the
        // module entity when that URL is null, plus a link to conditional custom functions.
        // WAIT_FOR also gets a link to callback custom functions.
        JSONObject statementJSON = new JSONObject();

        try {
          APIHandler handler = Entity.getByName(workFlowMetaDetails.getModuleName()).getHandlerInstance();
          if ( handler instanceof WorkFlowInstanceHandler) {
          WorkFlowInstanceHandler instanceHandler = (WorkFlowInstanceHandler) handler;
          url = instanceHandler.getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null, null);
        }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        inputData = getInputDataForStatementType(type,"criteria");
        if (url == null)
        holder = new WorkFlowMetaHolder(Entity.getByName(workFlowMetaDetails.getModuleName()), inputData);
        else
        holder = new WorkFlowMetaHolder(url, inputData);
        statementJSON.put("criteria", new JSONObject().put("href", holder.getMetaInfoURL()));

        url = Entity.getByName("custom_function").getPath();
        inputData = getInputDataForStatementType(WFStatement.STATEMENT_TYPES.CUSTOM_FUNCTION, "conditional");
        holder = new WorkFlowMetaHolder(url, inputData);
        statementJSON.put("criteria_custom_function", new JSONObject().put("href", holder.getMetaInfoURL()));

        if (WFStatement.STATEMENT_TYPES.WAIT_FOR.equals(type)) {
          url = Entity.getByName("custom_function").getPath();
          inputData = getInputDataForStatementType(WFStatement.STATEMENT_TYPES.CUSTOM_FUNCTION, "callback");
          holder = new WorkFlowMetaHolder(url, inputData);
          statementJSON.put("callback_custom_function", new JSONObject().put("href", holder.getMetaInfoURL()));
        }

        fieldsInTypeMeta.put(statementName, statementJSON);
        break;

        case SWITCH:
        // SWITCH gets a single criteria link built the same way, with input
        // {"for":"workflow.switch"}.
        try {
          APIHandler handler = Entity.getByName(workFlowMetaDetails.getModuleName()).getHandlerInstance();
          if ( handler instanceof WorkFlowInstanceHandler) {
          WorkFlowInstanceHandler instanceHandler = (WorkFlowInstanceHandler) handler;
          url = instanceHandler.getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null, null);
        }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        inputData = getInputDataForStatementType(type,"criteria");
        if (url == null)
        holder = new WorkFlowMetaHolder(Entity.getByName(workFlowMetaDetails.getModuleName()), inputData);
        else holder = new WorkFlowMetaHolder(url, inputData);
        fieldsInTypeMeta.put(statementName, new JSONObject().put("href", holder.getMetaInfoURL()));
        break;

        case APPROVAL:
        case FIELD_UPDATE:
        // APPROVAL and FIELD_UPDATE link to the wfaction meta, filtered by the search criteria for
        // their type.
        url = Entity.getByName("wfaction").getPath();
        inputData = getInputDataForStatementType(type,null);
        holder = new WorkFlowMetaHolder(url,inputData);
        fieldsInTypeMeta.put(statementName, new JSONObject().put("href", holder.getMetaInfoURL()));
        break;

        case WEBHOOK:
        case CUSTOM_FUNCTION:
        // WEBHOOK and CUSTOM_FUNCTION link to the entity referred to by the wfaction field of the
        // same name; custom functions are filtered to the "customaction" function type.
        Field actionField = EntityFields.getFieldByName(Entity.getByName("wfaction"),statementName);
        url = actionField.getRefEntity().getPath();
        String subFieldType = WFStatement.STATEMENT_TYPES.CUSTOM_FUNCTION.equals(type) ? "customaction" : null;
        inputData = getInputDataForStatementType(type,subFieldType);
        holder = new WorkFlowMetaHolder(url,inputData);
        fieldsInTypeMeta.put(statementName, new JSONObject().put("href", holder.getMetaInfoURL()));
        break;

        case TIMER:
        // TIMER is included only when the module has a simple-timer config, and that config's rule
        // entity path is used.
        Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getWorkflowConf(workFlowMetaDetails.getModuleName(), WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS);
        if(workFlowConfig.isPresent()){
          url = workFlowConfig.get().getRuleEntity().getPath();
          inputData = getInputDataForStatementType(type,null);
          holder = new WorkFlowMetaHolder(url,inputData);
          fieldsInTypeMeta.put(statementName, new JSONObject().put("href", holder.getMetaInfoURL()));
        }
        break;

        case SDP_ACTION:
        case NOTIFICATION:
        // An empty object is still needed so that addActionMetaForActionStatements has an entry to
        // attach the action meta to.
        fieldsInTypeMeta.put(statementName,new JSONObject());
        break;

        default:
        break;
      }

      // Runs for each type that reached this point, but adds meta only for action statement types
      // that already have an entry.
      addActionMetaForActionStatements(fieldsInTypeMeta,type,apiRequest);

    }

    typeMeta.put("fields",fieldsInTypeMeta);
  }

  private void reconstructConnectorsMeta(JSONObject connectorsMetaInfo, APIRequest apiRequest) throws Exception {

    // Rebuilds transition meta in three parts. before holds criteria, placeholder, group_role and
    // technician_roles. during holds mandatory and optional fields and the module's pre rules, and
    // after holds the module's post rules. For module "change" the rule keys are
    // "change_pre_rules" and "change_post_rules".
    connectorsMetaInfo.remove("href");
    WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);

    JSONObject transitionMeta = connectorsMetaInfo.getJSONObject("fields").getJSONObject("transition");
    transitionMeta.remove("href");

    String url = "";
    String metaInfoUrl = "";
    String moduleName = workFlowMetaDetails.getModuleName();
    Entity moduleEntity = Entity.getByName(moduleName);
    APIHandler handler = moduleEntity.getHandlerInstance();

    // The instance handler's meta URL is preferred for criteria and field links; the entity-based
    // holder is used when that URL is null.
    if ( handler instanceof WorkFlowInstanceHandler) {

      WorkFlowInstanceHandler instanceHandler = (WorkFlowInstanceHandler) handler;
      metaInfoUrl = instanceHandler.getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null, null);
    }

    //before meta

    JSONObject beforeJSON = new JSONObject();
    JSONObject inputData = getInputDataForTransitionDetails("transition.before.criteria",false);
    WorkFlowMetaHolder holder = null;
    if(metaInfoUrl == null) {
      holder = new WorkFlowMetaHolder(moduleEntity,inputData);
    }
    else {
      holder = new WorkFlowMetaHolder(metaInfoUrl,inputData);
    }

    beforeJSON.put("criteria",new JSONObject().put("href",holder.getMetaInfoURL()));

    url = Entity.getByName("placeholder").getPath();
    inputData = getInputDataForTransitionDetails("placeholder",false);
    holder = new WorkFlowMetaHolder(url,inputData);
    beforeJSON.put("placeholder",new JSONObject().put("href",holder.getMetaInfoURL()));

    url = Entity.getByName("group_role").getPath();
    inputData = getInputDataForTransitionDetails("group_role",false);
    holder = new WorkFlowMetaHolder(url,inputData);
    beforeJSON.put("group_role",new JSONObject().put("href",holder.getMetaInfoURL()));

    url = Entity.getByName("technician").getPath() + "/associated_roles";
    inputData = getInputDataForTransitionDetails("technician_roles",false);
    holder = new WorkFlowMetaHolder(url,inputData);
    beforeJSON.put("technician_roles",new JSONObject().put("href",holder.getMetaInfoURL()));

    transitionMeta.put("before", beforeJSON);

    //during meta

    JSONObject duringJSON = new JSONObject();
    inputData = getInputDataForTransitionDetails("transition.during.mandatory",false);
    if(metaInfoUrl == null) {
      holder = new WorkFlowMetaHolder(moduleEntity, inputData);
    }
    else {
      holder = new WorkFlowMetaHolder(metaInfoUrl, inputData);
    }
    duringJSON.put("mandatory_fields", new JSONObject().put("href", holder.getMetaInfoURL()));

    inputData = getInputDataForTransitionDetails("transition.during.optional",false);
    if(metaInfoUrl == null) {
      holder = new WorkFlowMetaHolder(Entity.getByName(moduleName), inputData);
    }
    else {
      holder = new WorkFlowMetaHolder(metaInfoUrl, inputData);
    }
    duringJSON.put("optional_fields", new JSONObject().put("href", holder.getMetaInfoURL()));

    JSONObject duringRulesObj = new JSONObject();
    JSONObject afterRulesObj = new JSONObject();

    Field ruleField = null;
    Entity ruleFieldEntity = null;

    // The rule entity is reached through connectors → transition → during_rules → rule. Its
    // list_view link sorts the module's rules by id descending, and its rule_meta link also passes
    // the module name.
    ruleField = EntityFields.getFieldByName(entity, "connectors").getRefEntity().getFieldByName("transition").getRefEntity().getFieldByName("during_rules");
    ruleFieldEntity = ruleField.getRefEntity().getFieldByName("rule").getRefEntity();

    inputData = getInputDataForTransitionDetails("transition_pre_rule",false);
    holder = new WorkFlowMetaHolder(ruleFieldEntity.getPath(),inputData);
    duringRulesObj.put("list_view",new JSONObject().put("href",holder.getMetaInfoURL()));

    inputData = getInputDataForTransitionDetails("transition_pre_rule",true);
    holder = new WorkFlowMetaHolder(ruleFieldEntity,inputData);
    duringRulesObj.put("rule_meta",new JSONObject().put("href",holder.getMetaInfoURL()));

    duringJSON.put(workFlowMetaDetails.getModuleName() + "_pre_rules",duringRulesObj);

    transitionMeta.put("during",duringJSON);

    // Post rules are found through after_rules in the same way.
    ruleField = EntityFields.getFieldByName(entity, "connectors").getRefEntity().getFieldByName("transition").getRefEntity().getFieldByName("after_rules");
    ruleFieldEntity = ruleField.getRefEntity().getFieldByName("rule").getRefEntity();

    inputData = getInputDataForTransitionDetails("transition_post_rule",false);
    holder = new WorkFlowMetaHolder(ruleFieldEntity.getPath(),inputData);
    afterRulesObj.put("list_view",new JSONObject().put("href",holder.getMetaInfoURL()));

    inputData = getInputDataForTransitionDetails("transition_post_rule",true);
    holder = new WorkFlowMetaHolder(ruleFieldEntity,inputData);
    afterRulesObj.put("rule_meta",new JSONObject().put("href",holder.getMetaInfoURL()));

    transitionMeta.put("after",new JSONObject().put(workFlowMetaDetails.getModuleName() + "_post_rules",afterRulesObj));
  }

  private void addActionMetaForActionStatements(JSONObject statementTypesMeta, WFStatement.STATEMENT_TYPES type, APIRequest apiRequest) throws Exception {

    // Reads the sub-fields of the flow_statement action field, keyed by action name. This is done
    // on every call, before the type check.
    Field actionField = EntityFields.getFieldByName(Entity.getByName("flow_statement"), "action");
    JSONObject wfActionSubFields = getFieldObject(actionField, true, null, apiRequest,apiRequest.navigationInfo,apiRequest.inputData.getEntityId()).getJSONObject("fields");

    if (type.isActionStatement()) {

      String statementName = type.name().toLowerCase();
      String actionName = statementName;
      // Notification, approval and timer use the action names notification_action, approval_action
      // and timer_action; other action statements use their own lowercase names.
      if (type.equals(WFStatement.STATEMENT_TYPES.NOTIFICATION) || type.equals(WFStatement.STATEMENT_TYPES.APPROVAL) || type.equals(WFStatement.STATEMENT_TYPES.TIMER)) {
        HashMap actionTypeForStatement = getActionTypeForActionStatement();
        actionName = actionTypeForStatement.get(statementName).toString();
      }

      JSONObject actionMeta = wfActionSubFields.getJSONObject(actionName);
      modifyActionMetaForActionStatement(actionMeta, type,apiRequest);

      // The href is kept only for notification and approval, whose href
      // modifyActionMetaForActionStatement has just replaced with a wfaction meta link; other
      // action meta loses it.
      if (!Arrays.asList(new WFStatement.STATEMENT_TYPES[]{WFStatement.STATEMENT_TYPES.NOTIFICATION, WFStatement.STATEMENT_TYPES.APPROVAL}).contains(type)) {
        actionMeta.remove("href");
      }

      // The action meta is attached only when the statement type already has an object entry in
      // the map.
      if (statementTypesMeta.optJSONObject(statementName) != null) {
        statementTypesMeta.getJSONObject(statementName).put("action", actionMeta);
      }
    }
  }

  private void modifyActionMetaForActionStatement(JSONObject actionMeta, WFStatement.STATEMENT_TYPES type,APIRequest apiRequest) {
    WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
    // Approval meta carries the module's global approval notification template id as a string when
    // one is set. Approval and notification both link to the wfaction meta, with "for" set to
    // wfapprovalaction or wfnotificationaction.
    if (WFStatement.STATEMENT_TYPES.APPROVAL.equals(type)) {
      WorkFlowRuleUtil ruleUtil = (WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(workFlowMetaDetails.getModuleName()).get();
      Long templateId = ruleUtil.getGlobalApprovalNotificationTemplate();
      if (templateId != null) {
        actionMeta.put("global_template_id", templateId.toString());
      }
    }

    if (Arrays.asList(new WFStatement.STATEMENT_TYPES[]{WFStatement.STATEMENT_TYPES.APPROVAL, WFStatement.STATEMENT_TYPES.NOTIFICATION}).contains(type)) {
      String url = Entity.getByName("wfaction").getPath() + "/_metainfo";
      String forParam = WFStatement.STATEMENT_TYPES.APPROVAL.equals(type) ? "wfapprovalaction" : "wfnotificationaction";
      JSONObject inputData = new JSONObject().put("for", forParam);
      WorkFlowMetaHolder holder = new WorkFlowMetaHolder(url, inputData);
      actionMeta.put("href", holder.getMetaInfoURL());
    }
  }

  public JSONObject getInputDataForStatementType(WFStatement.STATEMENT_TYPES statementType, String subFieldType){

    // Builds the input sent to a meta-info URL for one statement type. IF with "criteria" gives
    // {"for":"if.criteria"}, SWITCH gives {"for":"workflow.switch"}, and a type without a case
    // gives {}.
    WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
    JSONObject inputData = new JSONObject();

    switch (statementType){

      case STATE: {
        inputData.put("for","workflow");
        break;
      }

      case IF:
      case WAIT_FOR:
      case CUSTOM_FUNCTION: {

        // Criteria input applies when subFieldType is null or "criteria". Otherwise list_info
        // filters on function_type equal to subFieldType and is_active true, and also on
        // module.name unless the type is "callback". So "conditional" with meta details gives
        // three conditions and "callback" gives two.
        if(subFieldType == null || "criteria".equals(subFieldType)) {
          inputData.put("for",statementType.name().toLowerCase() + ".criteria");
        }
        else {

          JSONArray critArr = new JSONArray();

          if (workFlowMetaDetails != null && !subFieldType.equals("callback")) {
            JSONObject search_criteria = new JSONObject();
            search_criteria.put("field", "module.name");
            search_criteria.put("condition", "eq");
            search_criteria.put("value", workFlowMetaDetails.getModuleName());
            search_criteria.put("logical_operator", "and");
            critArr.put(search_criteria);
          }

          JSONObject search_criteria = new JSONObject();
          search_criteria.put("field", "function_type");
          search_criteria.put("condition", "eq");
          search_criteria.put("value", subFieldType);
          search_criteria.put("logical_operator", "and");
          critArr.put(search_criteria);

          search_criteria = new JSONObject();
          search_criteria.put("field", "is_active");
          search_criteria.put("condition", "eq");
          search_criteria.put("value", true);
          search_criteria.put("logical_operator", "and");
          critArr.put(search_criteria);

          inputData.put("list_info", new JSONObject().put("search_criteria", critArr));
        }
        break;
      }

      case SWITCH: {
        inputData.put("for","workflow" + "." + statementType.name().toLowerCase());
        break;
      }

      case FIELD_UPDATE: {
        // Field-update input nests its module, is_reusable and is_active conditions as children of
        // a single type = field_update condition.
        JSONArray critArr = new JSONArray();
        JSONArray childCritArr = new JSONArray();
        if(workFlowMetaDetails != null) {
          JSONObject search_criteria = new JSONObject();
          search_criteria.put("field", "module.name");
          search_criteria.put("condition", "eq");
          search_criteria.put("value", workFlowMetaDetails.getModuleName());
          search_criteria.put("logical_operator", "and");
          childCritArr.put(search_criteria);
        }

        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field", "is_reusable");
        search_criteria.put("condition", "eq");
        search_criteria.put("value", true);
        search_criteria.put("logical_operator", "and");
        childCritArr.put(search_criteria);

        search_criteria = new JSONObject();
        search_criteria.put("field", "is_active");
        search_criteria.put("condition", "eq");
        search_criteria.put("value", true);
        search_criteria.put("logical_operator", "and");
        childCritArr.put(search_criteria);

        search_criteria = new JSONObject();
        search_criteria.put("field", "type");
        search_criteria.put("condition", "eq");
        search_criteria.put("value", "field_update");
        search_criteria.put("logical_operator", "and");
        search_criteria.put("children", childCritArr);
        critArr.put(search_criteria);
        inputData.put("list_info", new JSONObject().put("search_criteria", critArr));
        break;
      }

      case APPROVAL: {
        // Approval lists approval_action entries, limited to the module when workflow meta details
        // exist.
        JSONArray critArr = new JSONArray();
        if (workFlowMetaDetails != null) {
          JSONObject search_criteria = new JSONObject();
          search_criteria.put("field", "module.name");
          search_criteria.put("condition", "eq");
          search_criteria.put("value", workFlowMetaDetails.getModuleName());
          search_criteria.put("logical_operator", "and");
          critArr.put(search_criteria);
        }

        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field", "type");
        search_criteria.put("condition", "is");
        search_criteria.put("value", "approval_action");
        search_criteria.put("logical_operator", "and");
        critArr.put(search_criteria);
        inputData.put("list_info", new JSONObject().put("search_criteria", critArr));
        break;
      }

      case WEBHOOK: {
        // Webhook input filters on module, the service name "webhooks" and is_active. It also sets
        // "for" to the module name when meta details exist.
        JSONArray critArr = new JSONArray();
        if (workFlowMetaDetails != null) {
          JSONObject search_criteria = new JSONObject();
          search_criteria.put("field", "module");
          search_criteria.put("condition", "eq");
          search_criteria.put("value", workFlowMetaDetails.getModuleName());
          search_criteria.put("logical_operator", "and");
          critArr.put(search_criteria);
          inputData.put("for", workFlowMetaDetails.getModuleName());
        }

        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field", "service.name");
        search_criteria.put("condition", "eq");
        search_criteria.put("value", "webhooks");
        search_criteria.put("logical_operator", "and");
        critArr.put(search_criteria);

        search_criteria = new JSONObject();
        search_criteria.put("field", "is_active");
        search_criteria.put("condition", "eq");
        search_criteria.put("value", true);
        search_criteria.put("logical_operator", "and");
        critArr.put(search_criteria);

        inputData.put("list_info", new JSONObject().put("search_criteria", critArr));
        break;
      }

      case TIMER: {
        // Timer input lists the module's active rules whose is_simple_timer is false.
        JSONArray critArr = new JSONArray();
        if(workFlowMetaDetails != null) {
          JSONObject search_criteria = new JSONObject();
          search_criteria.put("field", "module.name");
          search_criteria.put("condition", "eq");
          search_criteria.put("value", workFlowMetaDetails.getModuleName());
          search_criteria.put("logical_operator", "and");
          critArr.put(search_criteria);
        }

        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field", "is_active");
        search_criteria.put("condition", "is");
        search_criteria.put("value", true);
        search_criteria.put("logical_operator", "and");
        critArr.put(search_criteria);

        search_criteria = new JSONObject();
        search_criteria.put("field", "is_simple_timer");
        search_criteria.put("condition", "is");
        search_criteria.put("value", false);
        search_criteria.put("logical_operator", "and");
        critArr.put(search_criteria);

        inputData.put("list_info",new JSONObject().put("search_criteria",critArr));

        break;
      }

      default:
      break;
    }

    return inputData;

  }

  public JSONObject getInputDataForTransitionDetails(String forParam,boolean forRuleMetaInfo) {
    // Builds input for transition meta links. Unlike the statement variant it uses the meta
    // details without a null check, so they must be set on the request. An unmatched forParam
    // gives {}.
    WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
    String moduleName = workFlowMetaDetails.getModuleName();

    JSONObject inputData = new JSONObject();
    switch (forParam) {

      case "transition.before.criteria":
      case "transition.during.mandatory":
      case "transition.during.optional":
        inputData.put("for", forParam);
      break;

      case "placeholder":
        // Placeholders reuse the before-criteria "for" value and add the module.
        inputData.put("module", moduleName);
        inputData.put("for","transition.before.criteria");
      break;

      case "technician_roles":
        // Technician roles are listed except the four names in the values array.
        JSONObject listInfo = new JSONObject();
        JSONArray critArr = new JSONArray();
        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field","name");
        search_criteria.put("condition","is not");
        search_criteria.put("values",new JSONArray().put("DCGuest").put("DCAdmin").put("MDMPAdmin").put("MDMPGuest"));
        search_criteria.put("logical_operator", "and");
        critArr.put(search_criteria);
        listInfo.put("search_criteria", critArr);
        inputData.put("list_info",listInfo);
      break;

      case "user_ref_fields":
        inputData.put("for",moduleName);
        ArrayList referEntity = new ArrayList();
        referEntity.add("user");
        referEntity.add("technician");
        inputData.put("referEntity",referEntity);
      break;

      case "transition_pre_rule":
      case "transition_post_rule":
        // Pre and post rule input always filters on module.name, sorts by id descending and asks
        // for a total count; only rule meta adds the top-level module.
        if(forRuleMetaInfo) {
          inputData.put("module", moduleName);
        }

      listInfo = new JSONObject();
      critArr = new JSONArray();
      search_criteria = new JSONObject();
      search_criteria.put("field","module.name");
      search_criteria.put("condition","eq");
      search_criteria.put("value", moduleName);
      search_criteria.put("logical_operator", "and");
      critArr.put(search_criteria);
      listInfo.put("sort_field", "id");
      listInfo.put("sort_order", "desc");
      listInfo.put("search_criteria", critArr);
      listInfo.put("get_total_count",true);
      inputData.put("list_info",listInfo);
      break;

    }

    return inputData;
  }

  private HashMap getActionTypeForActionStatement(){
    // Maps statement names to the action names used as keys among the action field's sub-fields.
    HashMap typeMap = new HashMap();
    typeMap.put(WFStatement.STATEMENT_TYPES.NOTIFICATION.name().toLowerCase(), "notification_action");
    typeMap.put(WFStatement.STATEMENT_TYPES.APPROVAL.name().toLowerCase(), "approval_action");
    typeMap.put(WFStatement.STATEMENT_TYPES.TIMER.name().toLowerCase(), "timer_action");

    return typeMap;
  }

  public ArrayList ignoreStatementTypesForMetaInfo(){
    // Statement types that never get meta links, compared by lowercase name.
    ArrayList ignoredTypes = new ArrayList();
    ignoredTypes.add(WFStatement.STATEMENT_TYPES.START.name().toLowerCase());
    ignoredTypes.add(WFStatement.STATEMENT_TYPES.END.name().toLowerCase());
    ignoredTypes.add(WFStatement.STATEMENT_TYPES.VOID.name().toLowerCase());
    ignoredTypes.add(WFStatement.STATEMENT_TYPES.FORK.name().toLowerCase());
    ignoredTypes.add(WFStatement.STATEMENT_TYPES.JOIN.name().toLowerCase());
    ignoredTypes.add(WFStatement.STATEMENT_TYPES.SUB_PROCESS.name().toLowerCase());

    return ignoredTypes;
  }

  @Override
  public Entity getRefferedEntity(EntityBeanObject beanObj) {

    // When the bean has "name", its module name is used; otherwise the name is looked up from the
    // module bean's id. A null bean, or any exception, falls back to this handler's own entity.
    String moduleName = null;

    try {
      if (beanObj != null) {
        FlowBuilderBean flowBuilderBean = (FlowBuilderBean) beanObj;
        moduleName = flowBuilderBean.has("name") ? flowBuilderBean.getModuleName() : WorkFlowRuleUtil.getModuleName(flowBuilderBean.getModuleBean().getLong("id"));
        return Entity.getByName(moduleName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return this.entity;
  }


  @Override
  protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {

    // Replaces the first diff entry for the "settings" field with one entry per changed setting,
    // appended at the end of the array. The history is also tagged with this entity's name and
    // display name. The loop bound is read once, and the loop stops right after its single
    // removal.
    if(historyJson != null && !historyJson.isNull("diff")){

      JSONArray diffArr = historyJson.getJSONArray("diff");
      JSONObject settingsJSON = null;

      long diffArrLen = diffArr.length();
      for(int i=0; i< diffArrLen; i++){
        JSONObject diffJSON = diffArr.getJSONObject(i);

        if(!diffJSON.isNull("field") && diffJSON.getJSONObject("field").getString("name").equalsIgnoreCase("settings")){
          settingsJSON = (JSONObject) diffArr.remove(i);
          break;
        }

      }

      if(settingsJSON != null){
        JSONObject previousValJSON = settingsJSON.getJSONObject("previous_value");
        JSONObject currentValJSON = settingsJSON.getJSONObject("current_value");

        // The settings diff is computed from the JSON object previous and current values of the
        // removed entry.
        JSONObject diffJSON = JSONUtil.getInstance().findDiffJSONObject(previousValJSON,currentValJSON);
        JSONArray settingsDiffArr = constructSettingsDiffArr(previousValJSON,currentValJSON,diffJSON);
        diffArr.putAll(settingsDiffArr);
      }

      historyJson.put("diff",diffArr);
      historyJson.put("entity",new JSONObject().put("name",entity.getName()).put("display_name",entity.getDisplayValue()));
    }

    return super.transformHistoryJson(historyJson, rowData);
  }

  protected JSONArray constructSettingsDiffArr(JSONObject previousSettingsJSON, JSONObject currentSettingsJSON, JSONObject allSettingsDiffJSON) {

    // Gathers keys from both the "new" and "old" parts of the diff and skips keys that are not
    // FLOW_SETTINGS names. A side with no diff object defaults to false. Example: graph_zoom
    // moving from 1.0 to 1.25 produces an entry whose current value is "125%".
    JSONArray settingsDiffArr = new JSONArray();

    Set<String> allKeys = new HashSet<>();
    JSONObject newSettings = allSettingsDiffJSON.optJSONObject("new");
    JSONObject oldSettings = allSettingsDiffJSON.optJSONObject("old");

    if(newSettings != null){
      newSettings.keys().forEachRemaining(allKeys::add);
    }

    if(oldSettings != null){
      oldSettings.keys().forEachRemaining(allKeys::add);
    }

    for(String key : allKeys){

      FLOW_SETTINGS setting = FLOW_SETTINGS.getValueForString(key);

      if(setting != null){

        Object newValue = newSettings != null ? newSettings.opt(key) : false;
        Object oldValue = oldSettings != null ? oldSettings.opt(key) : false;

        settingsDiffArr.put( setting.transformForHistory( oldValue, newValue ));
      }

    }

    return settingsDiffArr;

  }

  public boolean isSubReqErrorMsgNeeded(){
    // Returns true for this handler.
    return true;
  }

  @Override
  protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {

    // Both sides of a diff pass through the same connector transformation before the base
    // formatting.
    previousValue = transformHistoryValue(operationName, fieldOrColumnName, previousValue);
    currentValue = transformHistoryValue(operationName, fieldOrColumnName, currentValue);

    return super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
  }

  protected Object transformHistoryValue(String operationName, String fieldOrColumnName, Object value){
    try {
      // Applies only to operations containing "connector", to the source or target column, and to
      // non-null values. The stored string is parsed as JSON; for "source" it reads
      // source_statement.id and source_port, and replaces the port's name with its localised text.
      // Any exception is logged, and the value as assigned so far is returned.
      if (operationName.contains("connector") && (fieldOrColumnName.equals("source") || fieldOrColumnName.equals("target")) && value != null) {

        JSONObject valueJSON = new JSONObject((String)value);
        value = valueJSON;
        // Fails for a non-numeric statement id, which leaves the value untransformed
        Long.valueOf(valueJSON.getJSONObject(fieldOrColumnName + "_statement").opt("id").toString());
        JSONObject port = valueJSON.optJSONObject(fieldOrColumnName + "_port");
        if (port.has("name")) {
          String portname = SDPAPIUtil.getI18NString(port.getString("name"));
          port.put("name", portname);
        }
        valueJSON.put(fieldOrColumnName + "_port", port);
      }
    }
    catch(Exception ex){
      WF_LOGGER.logSevere("Exception while getting workflow history.", ex);
    }
    return value;
  }

  @Override
  protected boolean isHistoryToBeCapturedForDelete(){
    // Reports that history is to be captured for workflow deletes.
    return true;
  }

  @Override
  protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
    // Before the base soft delete, template-associated modules lose all template mapping rows of
    // this workflow, and default-associated modules get ISDEFAULT cleared. Both record an edit
    // history entry and an admin-audit entry from a clone of the prior state. Other association
    // values, or a missing module, go straight to the base delete.
    JSONObject moduleJSON = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModule();

    if(moduleJSON != null) {

      FlowBuilderConfig flowConfig = (FlowBuilderConfig) WorkFlowConfig.getWorkflowConf(moduleJSON.getString("name"), WorkFlowConfig.WorkFlowType.FLOW_BUILDER).get();

      switch (flowConfig.getWorkflow_association()) {
        case "template": {

          DataObject oldDO = (DataObject) entityDO.clone();
          entityDO.deleteRows(flowConfig.getTemplate_mapping_table(), (Criteria) null);
          List<FieldDiff> diffForHistory = addHistoryForOperation(id,"edit",getHistoryDescription("edit", beanObj),entityDO, oldDO,navigationInfo,beanObj,null);
          addEntryInAdminAuditHistory(id, "edit",diffForHistory, null, false);
          break;
        }

        case "default": {
          DataObject oldDO = (DataObject) entityDO.clone();
          Row row = entityDO.getRow("Flow_Builder");
          row.set("ISDEFAULT", false);
          entityDO.updateRow(row);
          List<FieldDiff> diffForHistory = addHistoryForOperation(id,"edit",getHistoryDescription("edit", beanObj),entityDO, oldDO,navigationInfo,beanObj,null);
          addEntryInAdminAuditHistory(id, "edit",diffForHistory, null, false);
          break;
        }
      }
    }


    super.handleSoftDelete(entityDO,beanObj,id,navigationInfo);
  }

  /**
   * Workflow settings shown in history, each with its field type and the i18n key of its label.
   * The constant names are lowercase so that getValueForString can match a settings key after
   * lowercasing it.
   */
  public enum FLOW_SETTINGS {

    apply_only_flow_approval(FieldType.BOOLEAN, "wf.approval.setting"),
    assign_tech_after_approval(FieldType.BOOLEAN, "request.notassign.beforecreate"),
    complete_request_after_task_completion(FieldType.BOOLEAN, "wf.task.setting"),
    graph_zoom(FieldType.DOUBLE, "sdp.admin.workflow.zoomsize");

    FieldType settingType = null;
    String i18nKey = null;

    FLOW_SETTINGS(FieldType fieldType, String i18nKey){
      this.settingType = fieldType;
      this.i18nKey = i18nKey;
    }

    /**
     * Reads "value" as a boolean, which throws when it cannot be one; otherwise returns true.
     */
    public boolean validate(JSONObject settingsJSON) throws Exception {
      settingsJSON.getBoolean("value");

      return true;
    }

    /**
     * Builds a history diff entry under the localised label. Boolean settings show the localised
     * enabled or disabled text for the current value. graph_zoom shows the value times 100,
     * rounded, with a percent sign, so 0.875 becomes "88%".
     */
    public JSONObject transformForHistory(Object previousSettingValue, Object currentSettingValue){

      JSONObject diffJSON = new JSONObject();
      JSONObject field = new JSONObject();
      field.put("name", SDPAPIUtil.getI18NString(this.i18nKey));
      diffJSON.put("field", field);

      if(settingType == FieldType.BOOLEAN){
        diffJSON.put("current_value", (boolean)currentSettingValue ? SDPAPIUtil.getI18NString("sdp.common.enabled") : SDPAPIUtil.getI18NString("common.disabled"));
      }
      else if(this.equals(FLOW_SETTINGS.graph_zoom)){
        diffJSON.put("current_value", Math.round(Double.parseDouble(currentSettingValue.toString())*100) + "%");
      }

      return diffJSON;
    }

    /**
     * Matches case-insensitively by lowercasing the input; an unknown name prints the exception
     * and returns null.
     */
    public static FLOW_SETTINGS getValueForString(String type){
      try{
        return FLOW_SETTINGS.valueOf(type.toLowerCase());
      }
      catch (Exception e){
        e.printStackTrace();
        return null;
      }
    }

    public String getI18nKey(){
      return this.i18nKey;
    }

  }

  @Override
  protected void handleError(APIRequest apiRequest, Exception exception) {
    // Workflow errors are logged through WorkFlowRuleUtil before the base error handling.
    WorkFlowRuleUtil.logWorkflowError(apiRequest,exception, FlowBuilderHandler.class.getSimpleName());
    super.handleError(apiRequest, exception);
  }

  @Override
  protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
    // For requests without an entity id, history is limited to add, edit, delete and duplicate
    // operations on workflows of the current module. Those ids are read from Flow_Builder by
    // MODULEID and the result is combined with the base scope. Requests for one workflow keep the
    // base criteria.
    Criteria baseCriteria = super.getHistoryScopeCriteria(navigationInfo);

    APIRequest apiRequest = APIContext.getAPIRequest();

    Long entityId = (Long) apiRequest.entityId;
    if(entityId == null) {
      Criteria operationCriteria = new Criteria(new Column("Flow_Builder_History", "OPERATION"), new String[]{"add","edit","delete","duplicate"}, 8);
      Long moduleId = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModule().optLong("id");

      SelectQuery query = new SelectQueryImpl(Table.getTable("Flow_Builder"));
      query.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
      Criteria moduleCriteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), moduleId, 0);
      query.setCriteria(moduleCriteria);
      DataObject dobj = DataAccessUtil.getInstance().get(query);

      List<Long> workflowIds = new ArrayList<>();
      if (dobj.containsTable("Flow_Builder")) {
        Iterator<Row> rows = dobj.getRows("Flow_Builder");
        while (rows.hasNext()) {
          Row row = rows.next();
          workflowIds.add((Long) row.get("ID"));
        }
      }

      Criteria moduleFlowCriteria = new Criteria(new Column("Flow_Builder_History", "ID"), workflowIds.toArray(), 8);
      operationCriteria = operationCriteria.and(moduleFlowCriteria);

      if (baseCriteria == null) {
        return operationCriteria;
      }
      baseCriteria = baseCriteria.and(operationCriteria);
    }

    return baseCriteria;
  }

  private APIResult getRecordsForHistory(APIRequest apiRequest) throws Exception {

    // Lists workflows for a history filter: the module's current workflows plus deleted ones taken
    // from delete history rows, sorted by name. A missing list info becomes a new one.
    ListInfo listInfo = null;
    if (apiRequest != null && apiRequest.inputData != null) {
      listInfo = apiRequest.inputData.getListInfo();
    }
    if (listInfo == null) {
      listInfo = new ListInfo();
    }

    JSONArray list = getRecordsForHistoryAsJSONArray(listInfo);
    return new APIResult(new ListResponse("records_for_history", list, listInfo, new EntityMessages(), list.length(), false));
  }

  private JSONArray getRecordsForHistoryAsJSONArray(ListInfo listInfo) throws Exception {

    if (listInfo == null) {
      listInfo = new ListInfo();
    }
    // Active records select the id and name and apply the search criteria together with the module
    // filter. Each one becomes {"id", "deleted": false, <name field>}.
    Field nameField = getPrimaryField(this.entity);
    JSONArray list = new JSONArray();
    SelectQuery activeQuery = getSelectQueryWithoutSelectColumns();
    activeQuery.addSelectColumn(new Column(this.entity.getIdentifierField().getTableName(), this.entity.getIdentifierField().getColumnName()));
    activeQuery.addSelectColumn(new Column(nameField.getTableName(), nameField.getColumnName()));
    Long moduleId = WorkFlowRuleUtil.getWorkFlowBaseData(APIContext.getAPIRequest()).getModule().optLong("id");
    Criteria moduleCriteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), moduleId, 0);
    activeQuery.setCriteria(SDPAPIUtil.mergeCriteria(getSearchCriteria(listInfo, true), moduleCriteria));

    for (Object[] row : DButilities.getInstance().executeAndGetValueFromDB(activeQuery, false)) {
      list.put(buildHistoryRecord(row, nameField.getName(), false));
    }
    String historyTable = this.entity.getHistoryTable();
    String histDiffTable = this.entity.getHistoryDiffTable();
    // Deleted records come from the history table joined to its diff table, restricted to delete
    // operations, the search criteria and the history scope, and are marked with deleted true.
    SelectQuery deletedQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(Arrays.asList(new String[] {historyTable, histDiffTable}));
    deletedQuery.addSelectColumn(Column.getColumn(histDiffTable, "PREV_VALUE"));
    Criteria deleteCriteria = new Criteria(Column.getColumn(historyTable, "OPERATION"), "delete", 0);
    deleteCriteria = SDPAPIUtil.mergeCriteria(deleteCriteria, getSearchCriteria(listInfo, true));
    deleteCriteria = SDPAPIUtil.mergeCriteria(deleteCriteria, getHistoryScopeCriteria(null));
    deletedQuery.setCriteria(deleteCriteria);
    for (Object[] row : DButilities.getInstance().executeAndGetValueFromDB(deletedQuery, false)) {
      list.put(buildHistoryRecord(row, nameField.getName(), true));
    }
    return sortObjects(list, nameField.getName());
  }

  private JSONObject buildHistoryRecord(Object[] row, String nameFieldName, boolean isDeleted) {
    // Positions 0 and 1 of the row give the id and the name.
    JSONObject obj = new JSONObject();
    obj.put("id", row[0]);
    obj.put("deleted", isDeleted);
    obj.put(nameFieldName, row[1]);
    return obj;
  }

  private JSONArray sortObjects(JSONArray jsonArr, final String key) {
    // Sorts by the given key ignoring case; every entry must hold a string under that key.
    List<JSONObject> jsonValues = new ArrayList<>();
    for (int i = 0; i < jsonArr.length(); i++) {
      jsonValues.add((JSONObject) jsonArr.getJSONObject(i));
    }
    Collections.sort(jsonValues, (a, b) -> {
      String valA = (String) a.get(key);
      String valB = (String) b.get(key);
      return valA.toLowerCase().compareTo(valB.toLowerCase());
    });
    JSONArray sortedJsonArray = new JSONArray();
    for (JSONObject obj : jsonValues) {
      sortedJsonArray.put(obj);
    }
    return sortedJsonArray;
  }


  private Criteria getSearchCriteria(ListInfo input, boolean historySearch) throws Exception {
    // Validates first, then ANDs one criterion per search entry, supporting the conditions is,
    // like and contains. With historySearch true, fields not mapped to history columns are
    // skipped; otherwise an unknown field fails. No search rule gives null, which the callers
    // merge with their other criteria.
    validateSearchCriteria(input);
    if (input.getSearchRule() == null) {
      return null;
    }

    JSONArray searchCriteria = extractSearchCriteria(input);
    Criteria criteria = null;

    for (int index = 0; index < searchCriteria.length(); index++) {
      JSONObject criterion = searchCriteria.getJSONObject(index);
      String fieldName = criterion.getString("field");
      Column column = getSearchColumn(fieldName, historySearch);

      if (column != null) {
        String condition = criterion.getString("condition");
        int queryConditionValue = mapConditionToQueryConstant(condition);

        Object value = criterion.getString("value");
        if (value == null) {
          throw new SDPAPIException(4001, "list_info.search_criteria.condition");
        }

        Criteria newCriteria = new Criteria(column, value, queryConditionValue);

        criteria = (criteria != null) ? criteria.and(newCriteria) : newCriteria;
      }
    }
    return criteria;
  }

  private int mapConditionToQueryConstant(String condition) throws SDPAPIException {
    // Only "is", "like" and "contains" map to a query constant; any other condition fails on
    // list_info.search_criteria.condition.
    switch (condition) {
      case "is":
        return 0;

      case "like":
        return 2;

      case "contains":
        return 12;
    }

    throw new SDPAPIException(4001, "list_info.search_criteria.condition");
  }


  protected void validateSearchCriteria(ListInfo input) throws Exception {
    // Criteria on this entity's own field are checked against the ids that
    // getRecordsForHistoryAsJSONArray returns for a new list info, compared as strings. That
    // listing calls getSearchCriteria and so this method again, and the nested call ends here only
    // when that list info has no search rule. A condition that extractActualIds does not know
    // fails for any field.
    if (input.getSearchRule() == null) {
      return;
    }

    JSONArray searchCriteria = extractSearchCriteria(input);
    JSONArray allowedIds = new JSONArray();
    boolean needsValidation = false;

    for (int index = 0; index < searchCriteria.length(); index++) {
      JSONObject criterion = searchCriteria.getJSONObject(index);
      if (criterion.getString("field").equals(this.entity.getName())) {
        needsValidation = true;
        break;
      }
    }

    if (needsValidation) {
      JSONArray records = getRecordsForHistoryAsJSONArray(new ListInfo());
      for (int i = 0; i < records.length(); i++) {
        allowedIds.put(records.getJSONObject(i).get("id").toString());
      }
    }

    for (int index = 0; index < searchCriteria.length(); index++) {
      JSONObject criterion = searchCriteria.getJSONObject(index);
      JSONArray actualIds = extractActualIds(criterion);

      if (criterion.getString("field").equals(this.entity.getName())) {
        doAllowedValuesCheck(actualIds, allowedIds);
      }
    }
  }

  private JSONArray extractSearchCriteria(ListInfo input) throws Exception {
    // search_criteria may be one object or an array; a single object is wrapped into a one-element
    // array.
    Object search = input.getListInfo().get("search_criteria");
    if (search instanceof JSONArray) {
      return (JSONArray) search;
    }
    JSONArray array = new JSONArray();
    array.put((JSONObject) search);
    return array;
  }

  private JSONArray extractActualIds(JSONObject criterion) throws SDPAPIException {
    // is, like, is not and contains carry one value; in and between carry a values array.
    String condition = criterion.getString("condition");
    JSONArray actualIds = new JSONArray();
    switch (condition) {
      case "is":
      case "like":
      case "is not":
      case "contains":
        actualIds.put(criterion.getString("value"));
        return actualIds;

      case "in":
      case "between":
        return criterion.getJSONArray("values");
    }

    throw new SDPAPIException(4001, "list_info.search_criteria.condition");
  }

  private void doAllowedValuesCheck(JSONArray actualIds, JSONArray allowedIds) throws SDPAPIException {
    // Every requested id must appear among the allowed ids, and the first missing one fails the
    // whole search.
    for (Object actualId : actualIds) {
      boolean found = false;
      for (Object allowedId : allowedIds) {
        if (allowedId.equals(actualId)) {
          found = true;
          break;
        }
      }
      if (!found) {
        throw new SDPAPIException(4001, "list_info.search_criteria.condition");
      }
    }
  }


  private Column getSearchColumn(String fieldName, boolean historySearch) throws SDPAPIException {
    // History searches map field names through historyColumns and then historyDiffColumns,
    // returning null for anything else. Other searches use the entity's field columns and fail on
    // an unknown field.
    if (historySearch) {
      if (this.historyColumns.containsKey(fieldName))
        return new Column(this.entity.getHistoryTable(), (String) this.historyColumns.get(fieldName));
      if (this.historyDiffColumns.containsKey(fieldName))
        return new Column(this.entity.getHistoryDiffTable(), this.historyDiffColumns.get(fieldName));
      return null;
    }
    Field field = EntityFields.getFieldByName(this.entity, fieldName);
    if (field != null)
      return new Column(field.getTableName(), field.getColumnName());
    throw new SDPAPIException(4001, "list_info.search_criteria");
  }

  private APIResult getPerformedByForHistory(APIRequest apiRequest) throws Exception {
    // Lists the distinct users who performed history operations under the search and history-scope
    // criteria, each as a user object, sorted by name. Unlike getRecordsForHistory, inputData is
    // read without a null check.
    ListInfo listInfo = apiRequest.inputData.getListInfo();
    if (listInfo == null) {
      listInfo = new ListInfo();
    }
    String historyTable = this.entity.getHistoryTable();
    Criteria criteria = SDPAPIUtil.mergeCriteria(getSearchCriteria(listInfo, true), getHistoryScopeCriteria(null));
    SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(Collections.singletonList(historyTable));
    query.addSelectColumn(
        Column.getColumn(historyTable, "OPERATIONOWNERID").distinct());
    query.setCriteria(criteria);
    JSONArray list = new JSONArray();
    for (Object[] row : DButilities.getInstance().executeAndGetValueFromDB(query, false)) {
      list.put(getUserObject(null, (Long) row[0]));
    }
    list = sortObjects(list, "name");
    return new APIResult(new ListResponse("performed_by", list, new ListInfo(), new EntityMessages(), list.length(), false));
  }

}
