package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultImportAgent implements ImportAgent{    
        
    protected final String module;

    private static final Logger LOGGER = Logger.getLogger(DefaultImportAgent.class.getName());
    
    protected static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    protected String selectedDtFormat = null;
    protected JSONObject inputFromClient = null;

    protected HashMap<EntityOperation, HashMap<Long, Boolean>> baseEntityIdToPermissionsMap; // operation to a map of base entity id and whether it is permitted
    /**
     * Per entity, the ids already confirmed to exist, so each is validated at most once per
     * import.
     */
    protected HashMap<String, ArrayList<Long>> entityValidCreatedIdMap;
    /**
     * Per entity, the input id from the sheet mapped to the id created or matched for it, read
     * before ImportIDMappings is queried.
     */
    protected HashMap<String, HashMap<Long, Long>> entityInputVsCreatedIdMap;
    protected Entity entity = null;
    protected WritableWorkbook workbook = null;
    private Boolean hasDynamicRolesForEntityOperations = true; // used to denote whether there are dynamic roles configured for entities or not
    protected Long userId;
    /**
     * Keyed by "module#entity".
     */
    private HashMap<String, ArrayList<String>> excludedFieldList = new HashMap<>();
    private List<String> otherCachedReferEntities = Arrays.asList("user", "technician");  // these entities can be cached but do not use CachedEntityHandler 
    public DefaultImportAgent(String module) {
        this.module = module;
    }
    
    public String getUrlToUploadFile(String module, String entity) {
        if (ImportUtil.isDynamicEntity(module)) {
            // Dynamic entities upload to the path named by the module itself, without "upload_to"
            // config.
            return module;
        }
        return ImportUtil.getConfig(module, "upload_to").toString();
    }
    
    public void setEntity(Entity entity){
        this.entity = entity;
    }

    /**
     * This must run before any lookup, since the id caches are null until here. They are also
     * reset on each call, so no cached ids carry over between imports.
     */
    public void initialise(JSONObject inputFromClient, Long userId) throws Exception{
        this.inputFromClient=inputFromClient;
        if(!inputFromClient.isNull("mappings")){
            // When mappings are present, this string is built even if either part is empty.
            // DATEFORMAT is used only when mappings is missing or null.
            selectedDtFormat=inputFromClient.getJSONObject("mappings").optString("date_format")+" "+inputFromClient.getJSONObject("mappings").optString("time_format");
        }
        baseEntityIdToPermissionsMap=new HashMap<>();
        entityValidCreatedIdMap = new HashMap<>();
        entityInputVsCreatedIdMap = new HashMap<>();
        this.userId = userId;
    }    
    /**
     * Builds the request path of the entity under its parent entity
     *
     * @param entity current entity
     * @param parentEntityName name of the parent entity
     * @param parentEntityId id of the parent entity
     * @return request path, or null if there is no parent or no matching reference field
     * @throws java.lang.Exception
     */
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings, Vector headers, Vector rowData) throws Exception{
        String reqPath = null;
        Long moduleId = null;
        if(parentEntityName != null){
            // The parent id from the sheet is mapped to the id created for it earlier in the
            // import, if any. Otherwise it is used as given.
            moduleId = checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
            if(moduleId == null){
                moduleId = parentEntityId;
            }
            Entity parentEntity = Entity.getByName(parentEntityName);
            List<Field> refEntityFields = EntityFields.getRefEntityFields(parentEntity);
            Field refField;
            Iterator iterator = refEntityFields.iterator();
            while (iterator.hasNext()) {
                refField = (Field)iterator.next();
                // The first reference field of the parent that points to this entity decides the
                // path. A parent with plural name "changes", id 12 and field "tasks" gives
                // "/changes/12/tasks".
                if (refField.getRefEntityName().equals(entity.getName())){
                    reqPath = "/"+parentEntity.getPluralName()+"/"+moduleId+"/"+refField.getName();
                    break;
                }
            }
        }
        return reqPath;
    }
    
    /**
     * Map of refer entity name to the field used to look it up; "name" is used when absent
     */
    public Map<String, String> getReferEntityUniqueFieldMap() throws Exception{
        return new HashMap<>();
    }
    /**
     * Converts each rowData to a JSONObject to be sent to the APIRequest
     *
     * @param entity current entity
     * @param mappings cloumn header to field mapping
     * @param headers list of column values from import sheet
     * @param rowData data of current row
     * @param reqPath path required for APIRequest
     * @return returns a JSONObject from rowData
     * @throws Exception
     */
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        List<Field> fields = EntityFields.getFields(entity);
        JSONObject input_data = new JSONObject();
        for (Field field : fields) {
            String fieldName = field.getName();
            // UDF holders are skipped here and filled from the "udf_fields" mapping below.
            if (!field.isUDFFieldHolder() && mappings.containsKey(fieldName)) {
                String importedFieldName = mappings.getProperty(fieldName);
                String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                // Empty cells are not sent, so the API never receives a blank value for an
                // unmapped or empty column.
                if (!"".equals(cellValue) ) {
                    constructInputJsonFromMappings(input_data, cellValue, field, reqPath);
                }
            }
        }
        List<Field> udfHolderList = EntityFields.getUDFHolderFields(entity);
        for (int i=0; i<udfHolderList.size(); i++) {        // iterating the udfholder for multi udf fields
            Field udfHolder = udfHolderList.get(i);
            if (udfHolder != null) {
                Map<String, Field> UDFFields = UDFValueHandler.getDynamicFields(udfHolder);
                JSONObject udfInputJSON = new JSONObject();
                for (Map.Entry<String, Field> entry : UDFFields.entrySet()) {
                    String fieldName = entry.getKey();
                    Field field = entry.getValue();
                    if (mappings.containsKey("udf_fields")) {
                        // "udf_fields" in the mappings is a JSON string that maps UDF field names
                        // to sheet column headers.
                        JSONObject udfFields = new JSONObject(mappings.getProperty("udf_fields"));
                        if (udfFields.has(fieldName)) {
                            String importedUDFFieldName = udfFields.getString(fieldName);
                            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedUDFFieldName , rowData);
                            if (!"".equals(cellValue) ) {
                                constructInputJsonFromMappings(udfInputJSON, cellValue, field, reqPath);
                            }
                        }
                    }
                    // The holder is put for every dynamic field it has, so it appears even when no
                    // UDF column was mapped or filled. It is absent only when the holder has no
                    // dynamic fields.
                    input_data.put(udfHolder.getName(), udfInputJSON);
                }
            }
        }
        return input_data;
    }

    /**
     * Puts the cell value of a field into the input JSONObject, converted according to the field type
     *
     * @param inputJSON JSONObject to be filled
     * @param cellValue value of the cell
     * @param field field the value belongs to
     * @param reqPath path required for APIRequest
     * @throws Exception
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        if (cellValue != null && (field.isSelectable() || (field.getFieldType() == FieldType.REFERED_FIELD))) {
            if (field.isCollection()) {
                Object referEntityInput = getMultiSelectReferEntityInputData(cellValue, field, reqPath);
                // An empty array, meaning nothing resolved, leaves the field out of the input.
                if (!((JSONArray) referEntityInput).isEmpty()) {
                    constructInputJsonWithGroupHolders(field, inputJSON, referEntityInput);
                }
            } else {
                Object referEntityInput = getReferEntityInputData(cellValue, field, reqPath);
                if (referEntityInput != JSONObject.NULL) {
                    constructInputJsonWithGroupHolders(field, inputJSON, referEntityInput);
                }
            }
        } else if (cellValue != null && field.getFieldType() == FieldType.DATE) {
            Long date = getDate(cellValue, 0l);
            if (date != 0l) {
                constructInputJsonWithGroupHolders(field, inputJSON, new JSONObject().put("value", date));
            }
        } else if (cellValue != null && field.getFieldType() == FieldType.DATETIME) {
            // An unparsable or blank created_time falls back to the current time. Other date
            // fields are left out when they parse to 0.
            if ("created_time".equals(field.getName())) {
                constructInputJsonWithGroupHolders(field, inputJSON, new JSONObject().put("value", getDateTime(cellValue, new Date().getTime())));
            }
            else {
                Long date = getDateTime(cellValue, 0l);
                if (date != 0l) {
                    constructInputJsonWithGroupHolders(field, inputJSON, new JSONObject().put("value", date));
                }
            }
        } else if (cellValue != null && field.getFieldType() == FieldType.BOOLEAN) {   
            // Boolean cells are lowercased so "TRUE" and "True" are sent as "true".
            constructInputJsonWithGroupHolders(field, inputJSON, cellValue.toLowerCase());
        } else {
            // A null cellValue also ends up here. org.json's put with a null value removes the key
            // rather than storing it.
            constructInputJsonWithGroupHolders(field, inputJSON, cellValue);
        }
    }
    
    private void constructInputJsonWithGroupHolders (Field field, JSONObject inputJSON, Object value) {
        // Grouped fields nest under their group key, merging with values already there. Field
        // "city" in group "address" gives {"address":{"city":v}}.
        if(field.getGroup() == null) {
            inputJSON.put(field.getName(), value);
        } else {
            String groupHolder = field.getGroup();
            JSONObject groupHolderJson = new JSONObject();
            if (inputJSON.optJSONObject(groupHolder) != null ) {
                groupHolderJson = inputJSON.getJSONObject(groupHolder);
            }
            groupHolderJson.put(field.getName(), value);
            inputJSON.put(groupHolder, groupHolderJson);
        }
    }

    /**
     * Finds the id of an existing entity matching the input
     *
     * @param entity current entity
     * @param inputJSON input json object
     * @return returns the Entity ID, or null if none is found
     */
    public Long getEntityId(Entity entity,JSONObject inputJSON, Long impHistoryId) {
        Long inputId = inputJSON.optLong("id");
        Long entityId = this.checkReferenceAndReturnId(inputId, entity.getName(), userId);
        if (entityId == null) {
            JSONObject criteriaObject = this.getRuleToSearchEntity(entity, inputJSON);
            try {
                Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
                APIHandler handler = entity.getHandlerInstance();
                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob != null) {
                        entityId = eob.getLong("id");
                    }
                }
            } catch (Exception ex) {
            }
            // The raw input id is accepted as an existing record only if it validates and was not
            // created earlier in this same import. This stops a sheet id from matching a record
            // that happens to share its number.
            if (entityId == null && validateId(inputId, entity.getName(), userId) && !ImportUtil.getInstance().isEntityCreatedByCurrentImport(inputId, entity.getName(), impHistoryId)) {
                entityId = inputId;
            }
            // When the row had no id, the found id is written back as "id" and stored as a
            // mapping. Later rows and references then resolve it from the mapping instead of
            // searching again.
            if (entityId != null) {
                if (inputId == 0) {
                    inputId = entityId;
                    inputJSON.put("id", inputId);
                }
                ImportUtil.getInstance().addReferenceToDB(entityId, inputId, entity.getName(), impHistoryId);
            }
        }
        return entityId;
    }

    /**
     * Retrives a Refer Entity ID
     *
     * @param referEntity Refered entity
     * @param field field referring the entity
     * @param reqPath required APIRequest path
     * @param referEntityJSON refered entity json object
     * @return returns a Refer Entity ID
     */
    public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject referEntityJSON) throws Exception {
        // "name" is the lookup field unless a subclass maps this entity to another field.
        String refFieldName = getReferEntityUniqueFieldMap().get(referEntity.getName()) != null ? getReferEntityUniqueFieldMap().get(referEntity.getName()) : "name";
        String value = referEntityJSON.optString(refFieldName).trim();
        // Users and technicians are always resolved by name through ServiceDeskUtil. Any "id" in
        // the JSON is ignored and none is ever created.
        if (referEntity.getName().equals("user") || referEntity.getName().equals("technician")) {
            return ServiceDeskUtil.getInstance().getUserIdForName(value);
        }
        Long refEntityId = null;
        if (referEntityJSON.has("id")) {
            refEntityId = this.checkReferenceAndReturnId(referEntityJSON.optLong("id"), referEntity.getName(), this.userId);
        }
        // No search is made when the refer entity already appears in the request path, because
        // that entity is the parent the row is being imported under.
        if (refEntityId == null && (reqPath == null || !EntityLocator.getURIParseResult(reqPath).navigationInfo.isEntityInPath(referEntity.getName()))) {
            JSONObject criteriaObject = this.getRuleToSearchReferEntity(referEntity, refFieldName, value, field);
            // Building the rule is outside the try, so a bad criteria propagates. Only failures of
            // the search itself are ignored.
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
            try {
                APIHandler handler = referEntity.getHandlerInstance();
                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob != null) {
                        refEntityId = eob.getLong("id");
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Creation happens only for single-valued fields, when the module allows it and the client
        // asked for it. Entity names listed under "refer_entity_to_not_create" for the import
        // module stay unresolved and return null.
        if (refEntityId == null && AddReferEntityIfNotExists(field)) {
            JSONArray refEntityToNotCreate = (JSONArray) ImportUtil.getConfig(inputFromClient.optString("import_module"), "refer_entity_to_not_create");
            if (refEntityToNotCreate != null) {
                for (int i = 0; i < refEntityToNotCreate.length(); i++) {
                    if (referEntity.getName().equals(refEntityToNotCreate.getString(i))) {
                        return refEntityId;
                    }
                }
            }
            refEntityId = this.createRefEntityAndGetId(referEntity, field, referEntityJSON);
        }
        return refEntityId;
    }

    protected boolean AddReferEntityIfNotExists(Field field) {
        // getBoolean throws when "addReferEntityIfNotExists" is missing from the client input, so
        // that key must always be sent.
        return !field.isCollection() && ImportUtil.isReferEntityCreationEnabled(this.module) && inputFromClient.getBoolean("addReferEntityIfNotExists");
    }

    public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON) throws Exception {
        Long refEntityId = null;
        String reqPath = null;
        Entity optionEntity = Entity.getByName("option");
        // Options are created under their field, as in "udf_fields/<field id>/options". This needs
        // the field to be a DynamicField, or the cast fails.
        if (referEntity.getName().equals("option") || referEntity.isDescendantOf(optionEntity)) {
            reqPath = "udf_fields" + "/" + ((DynamicField) field).getId() + "/" + "options";
        }
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(referEntity.getName(), reqPath, referEntityJSON, this.userId, false, false, true, false, null, false, true);
        APIResult result = new APIResult(apiRequest.er);
        JSONObject response = result.getResultJSON(EntityOperation.ADD);
        // Only a final status of 200 or 201 counts as created. Any other status returns null.
        if (result.getFinalHttpStatusCode(EntityOperation.ADD) == 200 || result.getFinalHttpStatusCode(EntityOperation.ADD) == 201) {
            // After "response_status" is removed, the first remaining key must be the wrapper
            // object of the created entity. Its "id" is read as a String and parsed to a Long.
            response.remove("response_status");
            refEntityId = Long.parseLong((String) response.getJSONObject(((String) response.keys().next())).get("id"));
        }
        return refEntityId;
    }

    /**
     * Retrives the creteria to be sent as a rule to APIRequest
     *
     * @param referEntity Refered entity
     * @param fieldName field to search by
     * @param value field value
     * @return returns a JSONObject to be used as a criteria for APIRequest
     */
    public JSONObject getRuleToSearchReferEntity(Entity referEntity, String fieldName, String value, Field field) throws Exception {
        // An empty value yields a null criteria.
        if (value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, 0);

        if ("user".equals(referEntity.getName())) {
            // For users a second status criterion is ANDed onto the name match. " AND ".trim() is
            // simply "AND".
            RuleParser.combine(search, RuleParser.getCriteriaObject("status", "RESIGNED", 1), " AND ".trim());
        }

        try {
            if (referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option"))) {
                // The option filter uses the field of the same name on this agent's entity,
                // preferring its refer field id over its own id. Any failure here is ignored, and
                // the search then runs without the field filter.
                DynamicField fieldByName = (DynamicField) EntityFields.getFieldByName(this.entity, field.getName());
                Long selectableFieldId = fieldByName.getReferFieldId() != null ? fieldByName.getReferFieldId() : fieldByName.getId();
                RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, 0), " AND ".trim());
            }
        } catch (Exception ex) {
        }

        return search;
    }

    /**
     * Retrives the creteria to be sent as a rule to APIRequest
     *
     * @param entity current entity
     * @param inputJSON input json object converted from each row data
     * @return returns a JSONObject to be used as a criteria for APIRequest
     */
    public JSONObject getRuleToSearchEntity(Entity entity,JSONObject inputJSON) {
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        if (uniqueFields.isEmpty()) {
            return null;
        }
        String uniqueFieldName = "name";
        // "name" is preferred when it is a unique field. Otherwise the first unique field with a
        // value in the row is used. If none has a value, the name stays "name" and the empty check
        // below returns null.
        if (!uniqueFields.contains(EntityFields.getFieldByName(entity, uniqueFieldName))) {
            Iterator<Field> iterateFields = uniqueFields.iterator();
            while (iterateFields.hasNext()) {
                String tempFieldName = iterateFields.next().getName();
                if (!inputJSON.optString(tempFieldName).isEmpty()&&inputJSON.optString(tempFieldName)!="null") {
                    uniqueFieldName = tempFieldName;
                    break;
                }
            }
        }
        String value = inputJSON.optString(uniqueFieldName);
        if (value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(uniqueFieldName, value, 0);
        return search;
    }
    
    /**
     * Modify the inputdata by removing fields which are not needed for different
     * entities
     *
     * @param entityName
     * @param inputData
     * @param operation
     * @return JSONObject - the preProcessed data
     * @throws java.lang.Exception
     */
    @Override
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        JSONObject tempInputJSON = new JSONObject(inputData.toString());
        // The copy leaves the caller's JSON, whose "id" still holds the input id for reference
        // mapping, untouched. The id is not sent in the request body.
        tempInputJSON.remove("id");
        if (operation == EntityOperation.ADD) {
            Field createdByField = EntityFields.getFieldByName(this.entity, "created_by");
            // Only an explicit null created_by is replaced with the importing user on ADD. A
            // missing key stays missing.
            if (createdByField != null && tempInputJSON.has("created_by") && tempInputJSON.isNull("created_by")) {
                tempInputJSON.put("created_by", new JSONObject().put("id", this.userId));
            }
        }
        return tempInputJSON;
    }
    /**
     * Finalises the list of entities that the user is allowed to access
     *
     * @param userAllowedEntities list of all entities available for user to
     * access
     */
    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        return null; // this method returns null as default. extend this method to edit the entities list based on various user permissions
    }
    
    @Override
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception {
        // The "roles" config must be a JSONArray. Holding any one of the listed roles is enough.
        List<Object> rolesList = ((JSONArray) ImportUtil.getConfig(this.module, "roles")).toList();
        for (Object role : rolesList) {
           if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString())) {
              return true;
           }
        }
        return false;
    }
    
    @Override
    public Boolean isAuthorizedForEntityOperation (EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
       ArrayList allowedRoles = getAllowedRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
       ArrayList actualRoles = getActualRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
       // No roles on either side means no dynamic roles are set up, and the operation is allowed.
       // The flag is never set back to true in this class.
       if (allowedRoles.isEmpty() && actualRoles.isEmpty()) {
           this.setHasDynamicRolesForEntityOperations(false);
           return true;
       }
       for (Object actualRole : actualRoles) {
           if (allowedRoles.contains(actualRole)) {
               return true;
           }
       }
       return false;
    }
    
    /**
     * Whether the user has dynamic roles defined for creating, modifying or deleting entities.
     * It is set to false once no roles are found for an entity operation.
     * @return 
     */
    @Override
    public Boolean getHasDynamicRolesForEntityOperations(){
        return this.hasDynamicRolesForEntityOperations;
    }
    /**
     * Method for setting whether dynamic roles for entity operations are defined or not.
     * @param hasDynamicRolesForEntityOperations 
     */
    @Override
    public void setHasDynamicRolesForEntityOperations(Boolean hasDynamicRolesForEntityOperations){
        this.hasDynamicRolesForEntityOperations = hasDynamicRolesForEntityOperations;
    }
    
    /**
     * This method creates the output file on the basis of headers and entity
     * list
     *
     * @param headers file header
     * @param resultRecordsDir directory of the results file
     * @param entityList List containing entities
     * @return WritableWorkbook created in the given dir
     */
    public WritableWorkbook createResultsFile(Vector headers, File resultRecordsDir, ArrayList<String> entityList, String successTab, String failedTab) {
        try {                        
            File resultWorkBook = new File(resultRecordsDir,"Results.xls");
            workbook = Workbook.createWorkbook(resultWorkBook);
            int lastTabIndex = createSuccessResultsTab(headers, entityList, successTab, 0);
            // The failure tab always follows the success tab, at index 1 by default. Errors are
            // only logged, so the returned workbook may be partly built or null.
            createFailureResultsTab(headers, entityList, failedTab, lastTabIndex + 1);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", ex);
                }
        return workbook;
    }

    /**
     * This method gets a list of entities to be added/modified/created
     *
     * @param module name of the current module
     * @return ArrayList of entities
     */
    @Override
    public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception{
        return ImportUtil.getInstance().getEntitiesToImportWith(entityList, entityName,  module);
    }

    @Override
    public String getMappingUrl() {
        return "/import/MapFields.jsp";
    }    
     /**
     * This method creates the result tab
     * 
     * @param headers headers read from the input file's first row
     * @param entityList List containing entities
     * @param tabName name of the new Tab
     * @param tabNo Tab number wrt to the workbook
     * @return tab number
     * @throws WriteException 
     */
    protected int createSuccessResultsTab(Vector headers, ArrayList<String> entityList, String tabName, int tabNo) throws WriteException {
        ArrayList<String> resultHeaders = new ArrayList<>();
        resultHeaders.add("Reference ID");
        resultHeaders.add("Entity ID");
        resultHeaders.add("Entity");
        resultHeaders.add("Operation");
        workbook.createSheet(tabName, tabNo);
        WritableSheet resultsSheet = workbook.getSheet(tabNo);

        for (int i = 0; i < resultHeaders.size(); i++) {
            Label label = new Label(i, 0, StringUtil.getInstance().replaceVulnarableChar(resultHeaders.get(i)));
            resultsSheet.addCell(label);
           }
        return tabNo;
    }
      /**
     * This method appends a row with the reference id, entity id, entity and operation
     * 
     * @param headers headers read from the input file's first row
     * @param rowData data from the displayed row
     * @param responseJSON result values of the row
     * @param resultSheet resultSheet to be enetered the data into
     */
    public void insertResults(Vector headers, Vector rowData, JSONObject responseJSON, WritableSheet resultSheet) {
            try {
                // getRows gives the next empty row, so each call appends below the last one. The
                // column order must match the headers of createSuccessResultsTab.
                int resultRows = resultSheet.getRows();
                int col = 0;
                Label label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("referenceID")));
                resultSheet.addCell(label);
                label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("entityID")));
                resultSheet.addCell(label);
                label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("entity")));
                resultSheet.addCell(label);
                label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("operation")));
                resultSheet.addCell(label);
            } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);    
            }
    }
    /**
     * Create the failure tab of the workbook
     * @param entityList List containing entities
     * @return tab number
     * @throws WriteException 
     */
    protected int createFailureResultsTab(Vector headers, ArrayList<String> entityList, String tabName, int tabNo) throws WriteException {
        workbook.createSheet(tabName, tabNo);
        WritableSheet failedListSheet = workbook.getSheet(tabNo);  
        // Column 0 holds the failure reason and the input columns shift right by one, matching
        // insertFailedData.
        Label label = new Label(0, 0, "Reason For Failure");
        failedListSheet.addCell(label);
        for (int i = 0; i < headers.size(); i++) {
            label = new Label(i+1, 0, StringUtil.getInstance().replaceVulnarableChar(headers.get(i).toString()));
            failedListSheet.addCell(label);
        }
        return tabNo;
    }
    
     /**
     * This method inserts the data of the displayed row into the failed
     * sheet of the results file
     *
     * @param headers headers read from the input file's first row
     * @param failedRow data from the displayed row
     * @param errorMessage error value from the APIResponse
     * @param failedSheet failedSheet to be enetered the data into
     */
    public void insertFailedData(Vector headers, Vector failedRow, String errorMessage, WritableSheet failedSheet) {
        try {
              int failedRows = failedSheet.getRows();
              if (errorMessage == null || (errorMessage != null && "".equals(errorMessage))) {
                  errorMessage = "Unknown error, check if any fields (Parent Id/Parent Module/Others) have invalid input";
              }
              Label label = new Label(0, failedRows, StringUtil.getInstance().replaceVulnarableChar(errorMessage));
              failedSheet.addCell(label);
              for (int col = 0; col < failedRow.size(); col++) {
                      label = new Label(col + 1, failedRows, StringUtil.getInstance()
                            .replaceVulnarableChar(failedRow.get(col).toString()));
                      failedSheet.addCell(label);
              }
        }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
          }  
    }

    protected long getDate(String dateStr, long def) {
        if(!isValidValue(dateStr)) {
            return def;
        }
        long toRet;
        try {
            // A purely numeric cell is taken as the time in milliseconds as it stands. Only
            // non-numeric text is parsed with the selected format.
            toRet = Long.valueOf(dateStr);
        } catch (NumberFormatException e) {
            toRet = DateTime.dateInLong(dateStr, getDateTimeFormat(false));
            // A parse result of zero or below falls back to def.
            if (toRet <= 0) {
                toRet = def;
            }
        }
        return toRet;
    }
    
    protected long getDateTime(String dateStr, long def) {
        if(!isValidValue(dateStr)) {
            return def;
        }
        long toRet;
        try {
            toRet = Long.valueOf(dateStr);
        } catch (NumberFormatException e) {
            toRet = DateTime.dateInLong(dateStr, getDateTimeFormat(true));
            if (toRet <= 0) {
                toRet = def;
            }
        }
        return toRet;
    }

    protected String getDateTimeFormat(boolean withTime) {
        String toRet = selectedDtFormat != null ? selectedDtFormat : DATEFORMAT;
        if (!withTime && toRet.indexOf("HH") > -1) {
            // Date-only parsing cuts the format at "HH". "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd".
            // A time format without "HH" leaves the whole string in use.
            return toRet.substring(0, toRet.indexOf("HH")).trim();
        }
        return toRet;
    }

    protected boolean isValidValue(String str) {
        // Blank, "-", "Not Assigned" and "0" all count as no value, so such date cells return def.
        return str != null && !str.trim().equals("") && !str.equals("-") && !str.equals("Not Assigned") && !str.equals("0");
    }

    /**
     * Checks if the given entity id exists or it has already been imported.
     *
     * @param refId reference value
     * @param entityName entity name to be checked
     * @param userId user id
     * @return Returns the entityId if the above one is satisfied else returns null
     */
    protected Long checkReferenceAndReturnId(Long refId, String entityName, Long userId) {
        // Ids of zero or below never map. An absent "id" read with optLong is 0, so such rows skip
        // the cache and the ImportIDMappings query.
        if (refId <= 0) {
            return null;
        }
        HashMap<Long, Long> inputVsCreatedIdMap = this.getInputVsEntityIdMap(entityName);
        if(inputVsCreatedIdMap.containsKey(refId)) {
            return inputVsCreatedIdMap.get(refId);
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ImportIDMappings"));
            Criteria c = new Criteria(Column.getColumn("ImportIDMappings", "INPUTID"), refId, 0);
            Criteria c1 = new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, 0);
            sq.setCriteria(c.and(c1));
            sq.addSelectColumn(Column.getColumn("ImportIDMappings", "*"));
            // Only one row is read, the first in MAPPINGID order. This keeps one lookup per input
            // id and entity even when several mappings exist.
            DataAccessUtil.setRangeWithSort(sq, new Range(0, 1), new SortColumn(Column.getColumn("ImportIDMappings", "MAPPINGID"), true));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if (!dobj.containsTable("ImportIDMappings")) {
                return null;
            }
            Long sdpOdId = (Long) dobj.getFirstValue("ImportIDMappings", "CREATEDID");
            // A mapping is cached only if its created id still passes validation and is not in
            // trash. Otherwise it is treated as stale.
            if (this.validateId(sdpOdId, entityName, userId) && this.validateIdForTrashableEntities(sdpOdId, entityName)) {
                inputVsCreatedIdMap.put(refId, sdpOdId);
               return sdpOdId;
            } else {
                ImportUtil.getInstance().deleteReferenceFromDB(sdpOdId, entityName);                
                // Each pass drops the stale mapping and runs the lookup again, so an older mapping
                // for the same input id can still resolve. The recursion ends once no mapping row
                // is left or one of them passes both checks.
                return this.checkReferenceAndReturnId(refId, entityName, userId);   // re-checks for deleted entity to find older inputID exists
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting reference data", ex);
            return null;
        }
    }

    private HashMap<Long, Long> getInputVsEntityIdMap(String entityName) {
        // Each entity's map is created on first use and reused for the rest of the import.
        HashMap<Long, Long> inputVsCreatedIdMap = entityInputVsCreatedIdMap.get(entityName);
        if (inputVsCreatedIdMap != null) {
            return inputVsCreatedIdMap;
        }
        inputVsCreatedIdMap = new HashMap<>();
        entityInputVsCreatedIdMap.put(entityName, inputVsCreatedIdMap);
        return inputVsCreatedIdMap;
    }

    @Override
    public void postDeleteOperations(Long inputId, Long createdId, String entityName) throws Exception {
        ImportUtil.getInstance().deleteReferenceFromDB(createdId, entityName);
        HashMap<Long, Long> inputVsCreatedIdMap = this.getInputVsEntityIdMap(entityName);
        // The in-memory mapping is dropped along with the stored one, so later rows do not resolve
        // to the deleted record.
        if (inputVsCreatedIdMap.containsKey(inputId)) {
            inputVsCreatedIdMap.remove(inputId);
        }
    }

    /**
     * Method to check whether the id exists in the corresponding module
     *
     * @param id Entity ID
     * @param entityName entity name
     * @param userId user id
     * @return returns true if the entity for the respective id exists otherwise
     * false
     */
    private boolean validateId(Long id, String entityName, Long userId) {
        if (id <= 0) {
            return false;
        }
        ArrayList<Long> validIds = entityValidCreatedIdMap.get(entityName);
        try {
            if (validIds.contains(id)) {
                return true;
            }
        }catch(Exception e){
            validIds = new ArrayList<>();
            entityValidCreatedIdMap.put(entityName, validIds);
        }
        try {
            Entity entity = Entity.getByName(entityName);
            APIHandler refHandler = entity.getHandlerInstance();
            if (refHandler instanceof EntityHandler) {
                InputData inputData = new InputData(new JSONObject(), entity, id);
                APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.UPDATE);
                apiRequest.requestPolicy.isImport = true;
                apiRequest.userId = userId;
                APIRequest.validateRequest(apiRequest);
             }
        } catch (SDPAPIException sae) {
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting validating id", ex);
        }
        // Only ids that pass are cached. Rejected ids are validated again on every call.
        validIds.add(id);
        entityValidCreatedIdMap.put(entityName, validIds);
        return true;
    }

    protected boolean validateIdForTrashableEntities(Long id, String entityName) throws Exception {
        DefaultEntityHandler handlerInstance = (DefaultEntityHandler) Entity.getByName(entityName).getHandlerInstance();
        return !handlerInstance.isTrashedInstance(id);
    }

    @Override
    public String getModuleDisplayName(SDResourceBundle bnd) {
        return bnd.getString(ImportUtil.getConfig(this.module, "module_display_name").toString());
    }
    /* Splits the entity's fields into mandatory, module and udf fields, each grouped by type */
    @Override
    public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject allFields = this.getFields(entityName, parentEntity, parentEntityId);
        JSONObject mandatoryFields = this.getMandatoryFieldsFromInput(allFields, entityName);
        JSONObject fieldsForClient = new JSONObject();
        fieldsForClient.put("mandatoryFields", getFieldsTypeWise(mandatoryFields, entityName, "mandatoryFields", new JSONObject()));
        Iterator<String> mandatoryFieldsItr = mandatoryFields.keys();
        while (mandatoryFieldsItr.hasNext()) {
            // Mandatory fields are removed before the module fields are grouped, so no field
            // appears in both lists.
            allFields.remove(mandatoryFieldsItr.next());
        }
        List<Field> udfHolderList = EntityFields.getUDFHolderFields(Entity.getByName(entityName));
        JSONObject udfFieldsTypeWise = new JSONObject();
        for (Field udfHolder : udfHolderList) {
            if (udfHolder != null) {
                try {
                    JSONObject udfFields = allFields.getJSONObject(udfHolder.getName()).getJSONObject("fields");
                    allFields.remove(udfHolder.getName());
                    // UDFs from all holders are merged into one object, grouped by display_type
                    // rather than type.
                    udfFieldsTypeWise =  getFieldsTypeWise(udfFields, entityName, "udf_fields", udfFieldsTypeWise);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        fieldsForClient.put("moduleFields", getFieldsTypeWise(allFields, entityName, "moduleFields", new JSONObject()));
        fieldsForClient.put("udf_fields", udfFieldsTypeWise);
        return fieldsForClient;
    }
    
    /* Gets the fields and converted into fields type wise*/ 
    protected JSONObject getFieldsTypeWise(JSONObject fields, String entityName, String fieldCategory, JSONObject fieldsTypeWise){
        String fieldType;
        Boolean isUdf = "udf_fields".equals(fieldCategory);
        Iterator<String> fieldKeys = fields.keys();
        while (fieldKeys.hasNext()) {
            String fieldName = fieldKeys.next();
            JSONObject field = fields.getJSONObject(fieldName);
            // Fields are grouped by type into the passed object, so repeated calls add to it.
            // {"a":{"type":"string"}} gives {"string":{"a":{...}}}.
            fieldType = isUdf ? field.getString("display_type") : field.getString("type");
            JSONObject jsonObj = null;
            if (fieldsTypeWise.optJSONObject(fieldType) == null) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = fieldsTypeWise.getJSONObject(fieldType);
            }
            jsonObj.put(fieldName, field);
            fieldsTypeWise.put(fieldType, jsonObj);
        }
        return fieldsTypeWise;
    }
    /* Get Request Path for convenience operations; only "upload" has a path */
    @Override
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        String reqPath = "";
        if ("upload".equals(convenienceOperationName)) {
            reqPath = Entity.getByName(entity).getPluralName()+"/upload?for=import";
        }
        return reqPath;
    }
    /* Gets all fields (module, UDF, composite field) */
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = null;
        try {
            String convenienceOperationName = "metainfo";
            // Only "upload" has a path, so "metainfo" is requested with an empty path.
            String reqPath = this.getReqPathForConvenienceOperation(entityName, parentEntity, parentEntityId, convenienceOperationName);
           APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, reqPath, EntityOperation.GET, new JSONObject().put("for", "import").put("import_module", this.module), ServiceDeskUtil.getInstance().getUserId(), convenienceOperationName, null, true, false, true, false, null, false);

            if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                return fields;
            }
            fields = req.result.er.getResultJSON(EntityOperation.GET).getJSONObject(convenienceOperationName).getJSONObject("fields");
            //   Group Holders
            Object[] jsonKeys = fields.keySet().toArray();
            for (Object jsonKey : jsonKeys) {
                String fieldName = (String) jsonKey;
                JSONObject field = fields.getJSONObject(fieldName);
                if ("group".equals(field.optString("type"))) {
                    for (String key : field.getJSONObject("fields").keySet()) {
                        fields.put(key, field.getJSONObject("fields").optJSONObject(key));
                    }
                    fields.remove(fieldName);
                }
            }
            return fields;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
            return fields;
        }
    }
    @Override
    public JSONObject getMandatoryFieldsFromInput(JSONObject fields, String entityName) {
        JSONObject mandatoryFields = new JSONObject();
        JSONArray jArray = null; 
         
        if(!ImportUtil.isDynamicEntity(this.module)){
          // A configured "mandatory_fields" list replaces the fields' own "mandatory" flags.
          // Dynamic entities always use the flags. A configured name missing from fields makes get
          // throw.
          jArray = ImportUtil.getInstance().getEntityConfig(this.module, entityName).optJSONArray("mandatory_fields");
        }     
        if(jArray == null){
             
            Iterator<String> fieldKeys = fields.keys();
            while (fieldKeys.hasNext()) {
                String fieldName = fieldKeys.next();
                JSONObject field = fields.getJSONObject(fieldName);
                if (field.optBoolean("mandatory")) {
                    mandatoryFields.put(fieldName, field);
                }
            }
        }
        else if (jArray != null) {             
            for (int i = 0; i < jArray.length(); i++) {
                String fieldName = jArray.getString(i);                
                mandatoryFields.put(fieldName, fields.get(fieldName));
              }
        }
        return mandatoryFields;
    }
    /* To add components which to be excluded from Import Fields */
     public ArrayList<String> getNonImportableFieldsList(String entityName){
        // Lists are cached per "module#entity". An empty list is not treated as cached, so the
        // config is read again each time.
        if(excludedFieldList.get(this.module+"#"+entityName)!= null && excludedFieldList.get(this.module+"#"+entityName).size()>0){
            return excludedFieldList.get(this.module+"#"+entityName);
        }
        ArrayList<String> arrList = new ArrayList<>();
        JSONArray jArray = ImportUtil.getInstance().getEntityConfig(this.module, entityName).optJSONArray("non_importable_fields");
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                arrList.add(jArray.getString(i));
            }
        }
        excludedFieldList.put(this.module+"#"+entityName, arrList);
        return arrList;
    }
    /* Return true if field to be removed */
    @Override
    public Predicate<Field> getFieldPredicate(String entityName) {
        ArrayList<String> excludedFields = getNonImportableFieldsList(entityName);
        // Fields that refer to attachments are always excluded, in addition to the configured
        // list.
        return f -> f != null && ("attachment".equals(f.getRefEntityName()) || excludedFields.contains(f.getName()));
    }
     /**
     * Checks if user can have permission to access Import wizard.
     * @param module
     * @param parentEntity
     * @param parentEntityId
     * @return
     * @throws Exception
     */
    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        // Any failure, including a missing "upload_to" config, denies access. All listed licenses
        // must be enabled.
        try {
            // fails when the module has no upload config
            ImportUtil.getConfig(module, "upload_to").toString();
            String [] licensesToCheck = ImportUtil.getLicensesToCheck(module);
            for (int i=0 ; i<licensesToCheck.length ; i++) {
                if ( !ServiceDeskUtil.getInstance().isModuleEnabled(licensesToCheck[i])) {
                    return false;
                }
            }
            //Checks for roles
            if (!isAuthorizedToViewImportWizard(parentEntity, parentEntityId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private JSONArray getMultiSelectReferEntityInputData(String cellValue, Field field, String reqPath) throws Exception{
        JSONArray jsonArray = new JSONArray();
        // Values are split on commas, trimmed, and empty pieces skipped. "a, b,,c" gives three
        // lookups: "a", "b" and "c". A value without a comma is looked up untrimmed.
        if (cellValue.contains(",")) {
            String[] cellValuesArr = cellValue.split(",");
            for (String s : cellValuesArr) {
                String value = s.trim();
                if (!value.isEmpty()) {
                    Object referEntityObject = getReferEntityInputData(value, field, reqPath);
                    // Unresolved items are dropped one by one, so the array can end up shorter
                    // than the cell list or empty.
                    if (referEntityObject != null && referEntityObject != JSONObject.NULL) {
                        jsonArray.put(referEntityObject);
                    }
                }
            }
        } else {   // Handle single Value for Mutli-Select field
            Object referEntityObject = getReferEntityInputData(cellValue, field, reqPath);
            if (referEntityObject != null && referEntityObject != JSONObject.NULL) {
                jsonArray.put(referEntityObject);
            }
        }
        return jsonArray;
    }

    private Object getReferEntityInputData(String value, Field field, String reqPath) throws Exception {
        boolean saveSelectableAsText = field.getFieldType() == FieldType.STRING;
        String uniqueFieldName = getReferEntityUniqueFieldMap().get(field.getRefEntityName()) != null ? getReferEntityUniqueFieldMap().get(field.getRefEntityName()) : "name";
        JSONObject referEntityInput = new JSONObject();
        referEntityInput.put(uniqueFieldName, value);
        if (skipNameToIdConversion(field)) {
            return saveSelectableAsText ? value : referEntityInput;
        }
        // A selectable stored as text (STRING type) is still checked against the option entity,
        // but only the plain text is kept.
        Long refEntityId = getRefEntityId(saveSelectableAsText ? Entity.getByName("option") : field.getRefEntity(), field, reqPath, referEntityInput);
        // When no id is found, a single-valued field drops the value through JSONObject.NULL,
        // which callers skip. A multi-valued field aborts the row with error 4001 naming the
        // field. If neither hook applies, the unresolved name object is kept.
        if (refEntityId == null) {
            if (this.removeInvalidRefEntityVal(field)) {
                return JSONObject.NULL;
            } else if (this.restrictImportIfInvalidRefEntityVal(field)) {
                throw new SDPAPIException(4001, field.getName());
            }
        } else {    
            return saveSelectableAsText ? value : new JSONObject().put("id", refEntityId);
        }
        return saveSelectableAsText ? value : referEntityInput;
    }
    protected  boolean restrictImportIfInvalidRefEntityVal(Field field) {
        return field.isCollection(); 
    }
    protected  boolean removeInvalidRefEntityVal(Field field) {
        return !field.isCollection();
    }
    protected boolean skipNameToIdConversion(Field field) {
        // Multi-valued fields keep their names unresolved unless the refer entity can be read from
        // a cache. This also means the lookup at 975 is reached by collections only for cacheable
        // entities.
        return field.isCollection() && !this.canGetIdFromCache(field);
    }
    private boolean canGetIdFromCache(Field field) {
        try {
            // A handler lookup that throws SDPAPIException counts as not cacheable.
            if (field.getRefEntity().getHandlerInstance() instanceof CachedEntityHandler || otherCachedReferEntities.contains(field.getRefEntityName())) {
                return true;
            } 
        } catch (SDPAPIException sdpex) {}
        return false;
    }
}
