package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.InstanceRelationshipHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.imports.ImportAgent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssociationUtil {

    private static final Logger LOGGER = Logger.getLogger(AssociationUtil.class.getName());
    private static AssociationUtil util = null;

    private AssociationUtil() {
    }

    public static AssociationUtil getInstance() {
        if (util == null) {
            util = new AssociationUtil();
        }
        return util;
    }

    /**
     * Gets the navigation info of association entity which refers the given relation
     * @param info navigation info
     * @return navigation info of the association entity
     * @throws Exception in case of database errors
     */
    public NavigationInfo getAssociationEntityReferringNavInfo(NavigationInfo info) throws Exception {
        // Walks up through grandparent navigation infos until one whose ref field points to an
        // association module is found. Null means no level in the chain refers to an association.
        if (info == null) {
            return null;
        }
        if(info.getRefField() == null){
            return null;
        }
        Field refField = info.getRefField();
        if (getInstance().isAssociationField(refField)) {
            return info;
        } else {
            if (info.getGrandParentInfo() != null) {
                return getAssociationEntityReferringNavInfo(info.getGrandParentInfo());
            } else {
                return null;
            }
        }
    }

    public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId) throws Exception {
        return getModuleRelationshipBean(moduleRelationshipId, false);
    }


    /**
     * Gets the ModuleRelationship bean for the given association module.
     * @param moduleRelationshipId id of the association module
     * @param includeAllFields if set to true, then giving the complete ModuleRelationship bean including layout, field details etc.
     * @return ModuleRelationship bean; null if the module is not an association or the call fails
     * @throws Exception in case of database errors
     */
    public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId, boolean includeAllFields) throws Exception {
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(moduleRelationshipId);
        // Only Association modules have a relationship bean. The "association" category is read
        // through module_relationship and every other category through ci_type_relationship.
        if (moduleDetail == null || !"Association".equals(moduleDetail.getModuleEntityType())) {
            return null;
        }
        String entityName = "association".equals(moduleDetail.getCategoryName())? "module_relationship" : "ci_type_relationship";
        JSONObject inputData = null;
        if (!includeAllFields) {
            // Without includeAllFields the heavy parts are excluded, so the returned bean has no
            // layouts, fields, attachments, features or sub entities.
            JSONArray fieldsToExclude = new JSONArray().put("layouts").put("attachments").put("features").put("sub_entities").put("fields");
            inputData = new JSONObject().put("exclude_fields", fieldsToExclude);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(entityName, moduleRelationshipId, inputData, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            return (ModuleRelationship) apiRequest.er.getData();
        }
        return null;
    }

    /**
     * Gets the ModuleRelationship bean for the custom field
     * @param refField custom field for which the bean is needed
     * @return ModuleRelationship bean
     * @throws Exception in case of database errors or when the field has no referred entity
     */
    public ModuleRelationship getModuleRelationshipBeanFromRefField(Field refField) throws Exception {
        if (refField.getRefEntity() == null) {
            throw new SDPAPIException(4004);
        }
        Long entityId = SDModuleUtil.getEntityID(refField.getRefEntity().getName());
        return getModuleRelationshipBean(entityId);
    }

    /**
     * Checks whether the given field is the source side association field
     * @param bean ModuleRelationship bean
     * @param refField association field for which check has to be done
     * @return true if given field is source; false otherwise
     * @throws Exception in case of database errors
     */
    public Boolean isSource(ModuleRelationship bean, Field refField) throws Exception {
        return isSource(bean, refField.getName());
    }

    /**
     * Checks whether the given field is the source side association field
     * @param bean ModuleRelationship bean
     * @param fieldName API Name of the association field
     * @return true if given field name is the source API plural name; false otherwise
     * @throws Exception in case of database errors
     */
    public Boolean isSource(ModuleRelationship bean, String fieldName) throws Exception {
        // Only the source plural name counts as source. Every other name, including the
        // destination plural name, gives false.
        if (fieldName.equals(bean.getSourceApiPluralName())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Gets ModuleRelationship bean from the association entity referred in the navigation info
     * @param info NavigationInfo of the field for which ModuleRelationship is needed
     * @return ModuleRelationship for the given field or relation
     * @throws Exception in case of database errors
     */
    public ModuleRelationship getModuleRelationshipBeanFromNavInfo(NavigationInfo info) throws Exception {
        info = getAssociationEntityReferringNavInfo(info);
        if (info == null) {
            return null;
        }
        Field field = info.getRefField();
        Entity entity = field.getRefEntity();
        Long entityId = SDModuleUtil.getEntityID(entity.getName());
        return getModuleRelationshipBean(entityId);
    }

    /**
     * Checks whether the association has no association type
     * @param bean ModuleRelationship bean
     * @return true if the association type is not set; false otherwise
     * @throws Exception in case of errors
     */
    public Boolean isCustomAssociation(ModuleRelationship bean) throws Exception {
        // A missing association type id is what marks an association as custom.
        if (bean.getAssociationTypeID() == null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public APIResult getAssociationSummary(Entity entity, Long instanceId) throws Exception {
        ArrayList<JSONObject> associationFields = new ArrayList<JSONObject>();
        List<Field> standAloneFields = EntityFields.getRefEntityFields(entity);
        for(Field field : standAloneFields) {
            if(isAssociationField(field)) {
                // An association field is summarised only when the user is authorized to GET
                // through it. Fields that fail the check are left out rather than raising an
                // error.
                APIRequest apiRequest = APIContext.getAPIRequest();
                NavigationInfo navInfo = new NavigationInfo(entity, apiRequest.entityId, field, null);
                AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(field.getRefEntity(), EntityOperation.GET, navInfo, null, true);
                APIRequest subReq = APIRequest.getInstance(apiRequest.inputData, navInfo, false, EntityOperation.GET);
                if (((AbstractEntityHandler) field.getRefEntity().getHandlerInstance()).isAuthorized(authInfo, null, null, subReq)) {
                    JSONObject response = getAllAssociationDetails(instanceId, entity, field);
                    associationFields.add(response);
                }
            }
        }
        JSONObject[] toReturn = new JSONObject[associationFields.size()];
        // Drains the list into the array in its original order. The index length minus remaining
        // size gives 0, 1, 2 for three items. The list is empty afterwards.
        while(associationFields.size() > 0){
            toReturn[toReturn.length - associationFields.size()] = associationFields.remove(0);
        }
        EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("association_summary");
        tempER.setData(toReturn);
        return new APIResult(tempER);
    }

    public JSONObject getAllAssociationDetails(Long instanceId, Entity entity, Field field) throws Exception {
        String displayName = field.getDisplayValue();
        String url = entity.getPath()+"/"+instanceId+"/"+field.getName()+"/_total_count";
        Long moduleRelId = SDModuleUtil.getEntityID(field.getRefEntityName()) ;
        APIRequest countReq = SDPAPIUtil.invokeConvenienceOperation(field.getRefEntityName(), null, url, EntityOperation.GET, null, MDHThreadLocal.getUserId(), "_total_count", null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
        Long srcCount = 0L;
        // The count stays 0 when the count call does not succeed. On success it is read from
        // _total_count under the field's name.
        if(countReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            srcCount = countReq.result.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getLong(field.getName());
        }
        ModuleRelationship moduleRelationshipBean = getInstance().getModuleRelationshipBean(moduleRelId);
        boolean isSelfAssociation = getInstance().isSelfAssociation(moduleRelationshipBean);
        boolean is_source = getInstance().isSource(moduleRelationshipBean, field);
        return new JSONObject()
                .put("association_field", field.getName())
                .put("count", srcCount)
                .put("display_name", displayName)
                .put("id", moduleRelId)
                .put("is_self_association", isSelfAssociation)
                .put("is_source", is_source)
                .put("lookup_entity", moduleRelationshipBean.getName());
    }

    /**
     * Maps a cardinality to the one seen from the other side. Only one_to_many and many_to_one
     * change. A new map is built on every call.
     */
    public HashMap<String, String> getCardinaliyMap() {
        HashMap<String, String> hMap = new HashMap<String, String>();
        hMap.put("one_to_one", "one_to_one");
        hMap.put("one_to_many", "many_to_one");
        hMap.put("many_to_one", "one_to_many");
        hMap.put("many_to_many", "many_to_many");
        return hMap;
    }

    public String getInverseCardinality(String name) throws Exception {
        HashMap<String, String> hMap = getCardinaliyMap();
        return hMap.get(name);
    }

    public APIResult getAllAssociations(Entity entity, Long instanceId) throws Exception {
        JSONObject data = new JSONObject(), metaInfo = new JSONObject();
        List<Field> refFields = EntityFields.getRefEntityFields(entity);
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        // With no input JSON every association field is returned. With input JSON only the names
        // listed in include_association are returned.
        JSONArray requiredFields = inputData != null ? inputData.optJSONArray("include_association") : new JSONArray();
        HashSet<String> requiredFieldsSet = new HashSet<>();
        requiredFields.forEach(requiredField ->{
                requiredFieldsSet.add(requiredField.toString());
        });
        for(Field field: refFields) {
            // The inputData null check is what lets a request without input return all
            // associations.
            if(isAssociationField(field) && (inputData == null || requiredFieldsSet.contains(field.getName()))) {
                data.put(field.getName(), getAssociationData(entity, instanceId, field.getName()));
                JSONObject temp = getAssociationMetaInfo(entity, instanceId, field.getName());
                temp.put("display_key", field.getDisplayKey());
                temp.put("display_name", field.getDisplayValue());
                metaInfo.put(field.getName(), temp);
            }
        }
        JSONObject response = new JSONObject().put("data", data).put("metainfo", metaInfo);
        EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("get_all_associations");
        tempER.setData(response);
        return new APIResult(tempER);
    }

    public JSONObject getAssociationData(Entity entity, Long id, String associationFieldName) throws Exception {
        String reqPath = "/"+entity.getPath()+"/"+id+"/"+associationFieldName;
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        // Only the first 100 associated records are fetched per field.
        listInfo.put("row_count", 100);
        Field field = EntityFields.getFieldByName(entity, associationFieldName);
        NavigationInfo navInfo = new NavigationInfo(entity, id, field, null);
        APIRequest request = SDPAPIUtil.invokeListAPICall(field.getRefEntity().getName(), new JSONObject().put("list_info", listInfo), navInfo, reqPath, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
        JSONObject toReturn = null;
        if(SDPAPIUtil.isAPICallSuccessfull(request)) {
            toReturn = request.result.er.getResultJSON(EntityOperation.GET);
            // response_status is dropped so only the list data remains. Null is returned when the
            // call fails.
            toReturn.remove("response_status");
        }
        return toReturn;
    }

    private JSONObject getAssociationMetaInfo(Entity entity, Long id, String associationFieldName) throws Exception {
        String reqPath = entity.getPath()+"/"+id+"/"+associationFieldName+"/metainfo";
        Field field = EntityFields.getFieldByName(entity, associationFieldName);
        APIRequest request = SDPAPIUtil.invokeConvenienceOperation(field.getRefEntity().getName(), null, reqPath, EntityOperation.GET, null, null, "metainfo", null, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
        // An empty object on failure lets the caller still add display_key and display_name.
        return SDPAPIUtil.isAPICallSuccessfull(request) ? request.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo") : new JSONObject();
    }

    /**
     * Adds criteria restricting custom modules to the ones accessible to the user
     * @param baseCri Old Criteria model
     * @return new Criteria with the restriction for custom modules.
     * @throws Exception in case of database errors.
     */
    public Criteria getCustomModuleCriteria(Criteria baseCri,String fieldName,Entity referEnt, EntityOperation operation, Entity currentEntity) throws Exception {
        Long customModCatId = CustomModuleUtil.getCategoryId("custom_module");
        Long userId = SDPAPIUtil.getLoggedInUser();
        // A custom module counts as active only if it is a published web tab with module
        // permission. The user must also hold SDAdmin or be allowed GET on it. Predicate cannot
        // throw checked exceptions, so they are rethrown unchecked.
        Predicate<SDModule> predicate=m->{
            try {
                return m.getCustomEntityType()== CustomModuleConstants.CustomEntityType.WEB_TAB && "published".equals(CustomModuleUtil.getStatusName(m.getStatusId())) && m.getModulePermission() != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, userId));
            } catch (Exception e) {
                throw new RuntimeException("Error while getting active modules");
            }
        };
        List<SDModule> activeCustomModules = SDModuleUtil.getAllModuleListByPredicate(predicate);
        ArrayList<Long> activeModules = new ArrayList<Long>();
        activeCustomModules.forEach(module -> activeModules.add(module.getId()));
        //For the source module field on GET, also allow all modules already used in associations
        if(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName().equals(fieldName) && operation.equals(EntityOperation.GET)) {
            Set<Long> associatedModules = getAssociatedModules();
            associatedModules.forEach(module -> {
                // The contains check keeps each module id once in the IN list.
                if (!activeModules.contains(module)) {
                    activeModules.add(module);
                }
            });
        }
        // Rows outside the custom module category pass through nonCustomModuleCriteria. Rows
        // inside it pass only through customModuleCriteria, which limits them to the ids in
        // activeModules. The result is ANDed onto baseCri.
        Criteria customModuleCriteria = new Criteria(Column.getColumn("EntityDefinition","CATEGORY_ID"),customModCatId, 0);
        customModuleCriteria = customModuleCriteria.and(new Criteria(Column.getColumn("EntityDefinition","ENTITY_ID"),activeModules.toArray(),8));
        Criteria nonCustomModuleCriteria = new Criteria(Column.getColumn("EntityDefinition","CATEGORY_ID"),customModCatId, 1);
        baseCri = baseCri.and(nonCustomModuleCriteria.or(customModuleCriteria));
        return baseCri;
    }

    /**
     * Get all parent and child modules for the module
     * @param moduleId module id for which parent and child modules are given
     * @return list of parent and child modules
     * @throws Exception in case of database errors
     */
    public List<Long> getParentAndChildModules(Long moduleId) throws Exception {
        // Order is parent modules first, then the module itself, then its child modules.
        List<Long> moduleIds = SDModuleUtil.getParentModules(moduleId);
        moduleIds.add(moduleId);
        moduleIds.addAll(SDModuleUtil.getChildModules(moduleId));
        return moduleIds;
    }

    /**
     * Check whether relation is allowed to perform data updation operations
     * @param moduleRelId type of relation entity
     * @throws Exception thrown in case of database errors or
     * when attempted to perform updation to an inactive relation
     */
    public void checkAllowedToUpdate(Long moduleRelId) throws Exception {
        ModuleRelationship bean = getInstance().getModuleRelationshipBean(moduleRelId);
        // Inactive relations reject data changes with association.msg.inactive.
        if(bean.isNotActive()) {
            throw new SDPAPIException("association.msg.inactive", 4002);
        }
    }

    /**
     * Get associated modules
     * @return returns set of modules which are either source or destination module in association entity
     * @throws Exception in case of database errors
     */
    public Set<Long> getAssociatedModules() throws Exception {
        // The set is cached under associatedModules together with the ModuleRelationship table
        // name. The cached instance itself is returned, so callers should only read it. It holds
        // both source and destination module ids of every relationship.
        Set<Long> associatedModules = (Set<Long>) CacheUtil.getFromCache("associatedModules");
        if(associatedModules != null){
            return associatedModules;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleRelationship"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship","ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"));
        DataObject moduleRelDO = DataAccessUtil.getInstance().get(selectQuery);
        associatedModules = new HashSet<>();
        for(Iterator moduleRelItr = moduleRelDO.getRows("ModuleRelationship"); moduleRelItr.hasNext();) {
            Row moduleRelRow = (Row) moduleRelItr.next();
            associatedModules.add(moduleRelRow.getLong("SOURCE_MODULEID"));
            associatedModules.add(moduleRelRow.getLong("DESTINATION_MODULEID"));
        }
        CacheUtil.addToCache("associatedModules", associatedModules, Collections.singletonList("ModuleRelationship"));
        return associatedModules;
    }

    /**
     * Get association ID corresponding to the modules
     * @param moduleId id of module for which association IDs are needed
     * @return list of association IDs
     * @throws Exception in case of database errors
     */
    public List<Long> getModRelIdForModule(Long moduleId) throws Exception {
        // Returns relationships where the module is on either side. A self relationship appears
        // once per row.
        DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), moduleId, 0).or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), moduleId, 0)));
        List<Long> modRelIds = new ArrayList<>();
        for(Iterator iterator = dataObject.getRows("ModuleRelationship"); iterator.hasNext();) {
            Row row = (Row) iterator.next();
            modRelIds.add(row.getLong("ENTITY_ID"));
        }
        return modRelIds;
    }

    /**
     * Updates the joins with UDF tables for the parent entity
     * @param entity Entity to be added with join
     * @param joins list of joins inside the entity
     */
    public void addJoinsForUDFTable(Entity entity, ArrayList<Join> joins) throws Exception {
        List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
        udfFields.forEach(field -> {
            try {
                Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
                dynamicFields.values().forEach(
                        dynamicField -> {
                            Join join = UDFValueHandler.getJoinForDynamicField((DynamicField) dynamicField);
                            // Collection dynamic fields get no join, and a join already in the
                            // list is not added twice.
                            if(!dynamicField.isCollection() && !joins.contains(join)){
                                joins.add(join);
                            }
                        }
                );
            } catch (Exception e) {
                // forEach cannot throw checked exceptions, so failures surface as
                // RuntimeException.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Performs operation required for field associated with updated entity status
     * @param beanObject bean object of updated entity
     * @throws Exception in case of database errors or when field cannot be updated
     */
    public void handleStatusUpdate(EntityBeanObject beanObject) throws Exception {
        Long entityId = beanObject.getId();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleRelationship"));
        Join columnAliasesJoin =  new Join("ModuleRelationship", "ColumnAliases", new String[]{"ENTITY_ID"},new String[]{"REFERENCE_ENTITY_ID"}, 1);
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship","ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship","SOURCE_MODULEID"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship","DESTINATION_MODULEID"));
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship","INACTIVE"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","REFERENCE_ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","STATUS"));
        selectQuery.addJoin(columnAliasesJoin);
        selectQuery.setCriteria(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), entityId, 0).or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), entityId, 0)));

        // A published module reactivates every relationship it takes part in and publishes the
        // association's ColumnAliases rows. Any other status deactivates the relationships that
        // are still active. Relationships already inactive are skipped and their modules are not
        // reset.
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator iterator = dataObject.getRows("ModuleRelationship");
        HashSet<String> modulesToReset = new HashSet<>();
        while (iterator.hasNext()) {
            Boolean canResetModule = false;
            Row row = (Row) iterator.next();
            Long modRelId = row.getLong("ENTITY_ID");
            // Two checks must both hold for the reactivation: the internal_name in the bean's
            // status JSON, and the status name resolved from the status id.
            if (beanObject.getJSONObject("status").getString("internal_name").equals("published")) {
                Long destinationModuleId = row.getLong("DESTINATION_MODULEID");
                if (destinationModuleId.equals(entityId)) {
                    // the updated module might be the destination, so take the opposite module
                    destinationModuleId = row.getLong("SOURCE_MODULEID");
                }
                if ("published".equals(CustomModuleUtil.getStatusName(beanObject.getEntityBeanObject("status").getId()))) {
                    canResetModule = true;
                    row.set("INACTIVE", false);
                    Iterator columnAliasesIter = dataObject.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), modRelId, 0));
                    while (columnAliasesIter.hasNext()){
                        Row columnAliasesRow = (Row) columnAliasesIter.next();
                        columnAliasesRow.set("STATUS",Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")));
                        dataObject.updateRow(columnAliasesRow);
                    }
                }
            } else {
                if (row.getBoolean("INACTIVE")) { // already inactive, nothing to update
                    continue;
                }
                canResetModule = true;
                row.set("INACTIVE", true);
            }
            // Runs for every row reaching this point, including a published-branch row whose
            // second status check failed. Only canResetModule decides whether modules are reset.
            dataObject.updateRow(row);
            if(canResetModule) {
                Long sourceModuleID = row.getLong("SOURCE_MODULEID");
                Long destModuleID = row.getLong("DESTINATION_MODULEID");
                Entity sourceEntity = SDModule.getById(sourceModuleID);
                Entity destEntity = SDModule.getById(destModuleID);
                modulesToReset.add(sourceEntity.getName());
                modulesToReset.add(destEntity.getName());
            }
        }
        // All row changes are written in one update before any module is reset, so each reset runs
        // after the whole data object is saved. The set resets each module name once, even when it
        // appears in several relationships.
        ResourcesUtil.getInstance().update(dataObject);
        for(String moduleName : modulesToReset) {
            SDModuleUtil.resetSDModule(moduleName);
        }
    }

    /**
     * Creates non udf field for the updated module relationship
     * @param tableName table name of entity
     * @param apiName  api name for this field
     * @param apiPluralName plural api name for this field
     * @param displayApiName display name for this field
     * @param referenceFieldName reference field name for this field
     * @param entityId entity id to which this field need to be added
     * @param refEntId entity id to which this field refers
     * @param categoryId category id of field
     * @param dataObject data object where the row to be added
     * @throws Exception if an database error occurs while creating field.
     */
    public void createNonUDFFeild(String tableName, String apiName, String apiPluralName, String displayApiName, String referenceFieldName, Long entityId, Long refEntId, Long categoryId, DataObject dataObject) throws Exception {
        // Adds a non-UDF collection pick list field stored in INSTANCE_ID. The relational field
        // name is kept in MISC_PROPERTIES.
        Row columnAliasRow = new Row("ColumnAliases");
        columnAliasRow.set("TABLENAME", tableName);
        columnAliasRow.set("COLUMNNAME", "INSTANCE_ID");
        columnAliasRow.set("API_NAME",apiPluralName);
        columnAliasRow.set("FIELD_TYPE", "Pick List");
        columnAliasRow.set("REFERENCE_ENTITY_ID", refEntId);
        columnAliasRow.set("ALIASNAME", displayApiName);
        columnAliasRow.set("SINGULAR_NAME", apiName);
        columnAliasRow.set("IS_UDF", Boolean.FALSE);
        columnAliasRow.set("COLLECTION", Boolean.TRUE);
        columnAliasRow.set("CATEGORY_ID", categoryId);
        columnAliasRow.set("STANDALONE_CRUD", Boolean.TRUE);
        columnAliasRow.set("FORM_FIELD",Boolean.FALSE);
        columnAliasRow.set("MISC_PROPERTIES",new JSONObject().put("relational_field", referenceFieldName).toString());
        dataObject.addRow(columnAliasRow);
        // Generated values must be filled before the mapping row is built, because the mapping
        // needs COLUMNALIASESID.
        dataObject = DataAccessUtil.getInstance().fillGeneratedValues(dataObject);

        // Finds the new row again by API_NAME. apiPluralName should therefore be unique among the
        // ColumnAliases rows in this data object.
        columnAliasRow = dataObject.getRow("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiPluralName, 0));
        Long columnAliasId = columnAliasRow.getLong("COLUMNALIASESID");

        Row entityFieldRow = new Row("EntityFieldMapping");
        entityFieldRow.set("ENTITY_ID", entityId);
        entityFieldRow.set("FIELD_ID", columnAliasId);
        entityFieldRow.set("IS_REMOVABLE", Boolean.FALSE);
        dataObject.addRow(entityFieldRow);
    }

    /**
     * Returns the record on the other side of the association. When fromSource is true it reads
     * the destination field, otherwise the source field. Null is returned when the entity is not
     * an Association module or no branch matches.
     */
    public EntityBeanObject getDestinationBean(Entity entity, EntityOperation operation, ModuleRelationship bean, EntityBeanObject entityBeanObject, Boolean fromSource, AuthInfo info) throws Exception {
        EntityBeanObject destEob = null; //We need to send destination entityBeanObject in notification.
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(entity.getName());
        if (moduleDetail == null || !"Association".equals(moduleDetail.getModuleEntityType())) {
            return null;
        }
        String sourceFieldName = getInstance().getSourceFieldName(entity);
        String destinationFieldName = getInstance().getDestinationFieldName(entity);
        Entity instanceRelEntity = Entity.getByName(bean.getName());
        InstanceRelationshipHandler instanceRelationshipHandler = (InstanceRelationshipHandler) instanceRelEntity.getHandlerInstance();
        // for Operations in Source,Destination Entities
        if (operation.equals(EntityOperation.DELETE) && entityBeanObject != null) {
            if (fromSource) {
                long destId = entityBeanObject.getEntityBeanObject(destinationFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getDestinationModule().getString("name"), destId);
            } else {
                long destId = entityBeanObject.getEntityBeanObject(sourceFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getSourceModule().getString("name"), destId);
            }
        } else if (operation.equals(EntityOperation.ADD) && entityBeanObject != null) {
            if (fromSource) {
                Long destId = entityBeanObject.getEntityBeanObject(destinationFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getDestinationModule().getString("name"), destId);
            } else {
                Long destId = entityBeanObject.getEntityBeanObject(sourceFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getSourceModule().getString("name"), destId);
            }
        }//for Operations in Associated Data Api
        else if (EntityOperation.GET.equals(info.originalEntityOperation) && !info.isGetList && info.operationName == null) {
            // For a custom association (no association type) the side comes from whether the bean
            // holds the destination field, not from the caller's fromSource.
            fromSource=isCustomAssociation(bean) ? entityBeanObject.has(destinationFieldName) :fromSource;
            if (fromSource) {
                Long destId = entityBeanObject.getEntityBeanObject(destinationFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getDestinationModule().getString("name"), destId);
            } else {
                Long destId = entityBeanObject.getEntityBeanObject(sourceFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getSourceModule().getString("name"), destId);
            }
        } else if (EntityOperation.UPDATE.equals(info.originalEntityOperation) && info.oldBean != null) {
            Long destId = null;
            if (fromSource) {
                destId = info.oldBean.getEntityBeanObject(destinationFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getDestinationModule().getString("name"), destId);
            } else {
                destId = info.oldBean.getEntityBeanObject(sourceFieldName).getLong("id");
                destEob = instanceRelationshipHandler.getEntityBeanObjectForDestEntity(bean.getSourceModule().getString("name"), destId);
            }
        }
        return destEob;
    }

    /**
     * Mirrors the bean in place so it reads from the destination side. Modules, API names, plural
     * names, display names, filters and criteria are swapped pairwise. Cardinality is inverted:
     * one_to_many and many_to_one trade places, and the other values map to themselves. The
     * association type's name and inverse name are exchanged. Running it twice restores the bean.
     * A null association type is not guarded here.
     */
    public void swapSourceAndDestinationFields(ModuleRelationship moduleRelationshipBean) throws Exception {
        JSONObject sourceModule = moduleRelationshipBean.getSourceModule();
        moduleRelationshipBean.setSourceModule(moduleRelationshipBean.getDestinationModule());
        moduleRelationshipBean.setDestinationModule(sourceModule);

        String temp = moduleRelationshipBean.getSourceApiName();
        moduleRelationshipBean.setSourceApiName(moduleRelationshipBean.getDestinationApiName());
        moduleRelationshipBean.setDestinationApiName(temp);

        temp = moduleRelationshipBean.getSourceApiPluralName();
        moduleRelationshipBean.setSourceApiPluralName(moduleRelationshipBean.getDestinationApiPluralName());
        moduleRelationshipBean.setDestinationApiPluralName(temp);

        temp = moduleRelationshipBean.getSourceDisplayName();
        moduleRelationshipBean.setSourceDisplayName(moduleRelationshipBean.getDestinationDisplayName());
        moduleRelationshipBean.setDestinationDisplayName(temp);

        temp = moduleRelationshipBean.getSourceFilter();
        moduleRelationshipBean.setSourceFilter(moduleRelationshipBean.getDestinationFilter());
        moduleRelationshipBean.setDestinationFilter(temp);

        JSONArray tempCri = moduleRelationshipBean.getSourceCriteria();
        moduleRelationshipBean.setSourceCriteria(moduleRelationshipBean.getDestinationCriteria());
        moduleRelationshipBean.setDestinationCriteria(tempCri);

        // getInverseCardinality returns null for a cardinality name not in the map, and that null
        // is stored.
        moduleRelationshipBean.setCardinality(getInstance().getInverseCardinality(moduleRelationshipBean.getCardinality()));

        AssociationTypeBean associationTypeBean = moduleRelationshipBean.getAssociationType();
        String inverseName = associationTypeBean.getInverseName();
        associationTypeBean.setInverseName(associationTypeBean.getName());
        associationTypeBean.setName(inverseName);
        moduleRelationshipBean.setAssociationType(associationTypeBean);
    }

    /**
     * Used to check whether the given instances are valid
     * @param parentEntity Type of entity of records to be checked
     * @param parentEntityId ID of Source Entity
     * @param refField association field through which source references the destinations
     * @param childEntityIds IDs of destination entity to be checked
     * @param navigationInfo navigation info regarding validation is needed.
     * @throws Exception thrown in case of if destination ID is not associated with source
     * or database errors occurs
     */
    public void validateAssociationField(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
        // Null or empty childEntityIds skip the query entirely. Otherwise 4007 is thrown only when
        // none of the given ids is in a row that has parentEntityId as source or destination.
        NavigationInfo associationInfo = getAssociationEntityReferringNavInfo(navigationInfo);
        ModuleRelationship bean = getModuleRelationshipBeanFromNavInfo(associationInfo);
        Entity entity = Entity.getByName(bean.getName());
        String sourceColumnName = getInstance().getSourceColumnName(entity);
        String destinationColumnName = getInstance().getDestinationColumnName(entity);
        String identifierColumnName = getInstance().getIdentifierColumnName(entity);

        if(childEntityIds != null && childEntityIds.length >0){
            String tableName = bean.getTableName();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, identifierColumnName));
            //selectQuery, either source or destination or both will be having parentEntityId. It cannot be known before hand.
            Criteria criteria = new Criteria(Column.getColumn(tableName, identifierColumnName), childEntityIds, 8);
            Criteria instanceCri = new Criteria(Column.getColumn(tableName, sourceColumnName), parentEntityId, 0);
            instanceCri = instanceCri.or(new Criteria(Column.getColumn(tableName,destinationColumnName),parentEntityId,0));
            criteria = SDPAPIUtil.mergeCriteria(criteria, instanceCri, true);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if(dataObject.isEmpty()){
                throw new SDPAPIException(4007);
            }
        }
    }

    /**
     * Get corresponding cmdb module details for the display name of module
     * @param displayName display name of the module whose details are required
     * @return module if a module is found corresponding to that display name;null otherwise
     * @throws Exception in case of database errors
     */
    public SDModule getModuleDetailsByDisplayName(String displayName) throws Exception{
        // Only cmdb modules match, and the first of several matches is returned.
        Predicate<SDModule> predicate = m-> displayName.equals(m.getDisplayValue()) && "cmdb".equals(m.getCategoryName());
        List<SDModule> modules = SDModuleUtil.getAllModuleListByPredicate(predicate);
        if (modules.size() > 0) {
            return modules.get(0);
        }
        return null;
    }

    public Boolean isInverseAssociationType(String associationType) throws Exception {
        // True when no association_type matches the name. This also happens when the lookup fails,
        // since getIdForName swallows errors and returns null.
        return getIdForName(associationType, Entity.getByName("association_type"), null) == null;
    }

    public Long getIdForName(String name, Entity entity, String siteName) throws Exception {
        Long refEntityId = null;
        JSONObject criteriaObject = RuleParser.getCriteriaObject("name", name, 0);
        if (siteName != null) {
            // A site name narrows the match with AND on site.name.
            RuleParser.combine(criteriaObject, RuleParser.getCriteriaObject("site.name", siteName, 0), " AND ");
        }
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
        // Returns null when the handler is not a DefaultEntityHandler, nothing matches, or the
        // search throws. Errors are printed, not propagated.
        try {
            APIHandler handler = entity.getHandlerInstance();
            if (handler instanceof DefaultEntityHandler) {
                EntityBeanObject eob = ((DefaultEntityHandler)handler).searchAndGet(rule);
                if (eob != null) {
                    refEntityId = eob.getLong("id");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return refEntityId;
    }

    /**
     * To get Entity-id associated with this row
     * @param ciid CI ID
     * @return entity ID
     * @throws Exception in case of database errors
     */
    public Long getEntityIDForCIID(Long ciid) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CI"));
        sql.addSelectColumn(Column.getColumn("CI","CIID"));
        sql.addSelectColumn(Column.getColumn("CI", "ENTITY_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciid, 0));

        DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
        if(dObj != null && !dObj.isEmpty()) {
            Row row = dObj.getFirstRow("CI");
            return row.getLong("ENTITY_ID");
        }
        return null;
    }

    /**
     * To get the relation pkField to construct the request path
     * @param entity Primary entity of relation
     * @param id Instance Id of that entity
     * @param pkField field which has primary key
     * @param parentEntity parent entity which contains the relation
     * @return pkField value
     * @throws Exception in case of database errors
     */
    public Object getPartialFieldDataAndGetPKValue(Entity entity, Long id, String pkField, Entity parentEntity) throws Exception {
        JSONObject partialData = parentEntity.getTransformer().getRefEntityPartialData(entity, id);
        Field field = EntityFields.getFieldByName(entity, pkField);
        // A dynamic field inside a UDF holder is read from the holder's nested object. Any other
        // field is read from the top level.
        if(field.isDynamicField() && ((DynamicField)field).getUdfHolder() != null) {
            String udfHolderName = ((DynamicField) field).getUdfHolder().getName();
            return partialData.getJSONObject(udfHolderName).get(pkField);
        }
        return partialData.get(pkField);
    }

    /**
     * Dissociates all existing records present in relation for the source entity
     * @param entity Entity whose records has to be dissociated
     * @param id relational id of the entity whose records has to be dissociated
     * @throws Exception in case of database errors or when rows cannot be deleted
     */
    public void dissociateAllAssociations(Entity entity, Long id) throws Exception {
        // Each relationship the module takes part in is processed. A self association deletes rows
        // by both columns, since the id may sit on either side. Otherwise the side is chosen by
        // comparing the entity name with the source module name.
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(entity.getName());
        List<Long> modRelIds = getModRelIdForModule(moduleDetail.getId());
        for (Long modRelId : modRelIds) {
            ModuleRelationship bean = getModuleRelationshipBean(modRelId);
            Entity moduleEntity = Entity.getByName(bean.getName());
            String sourceColumnName = getInstance().getSourceColumnName(moduleEntity);
            String destinationColumnName = getInstance().getDestinationColumnName(moduleEntity);
            String tableName = bean.getTableName();
            String columnName = null, associationAPIName = null;
            if(isSelfAssociation(bean)) {
                deleteRecordAssociations(tableName, sourceColumnName, id, entity, bean.getName(), bean.getSourceApiPluralName());
                deleteRecordAssociations(tableName, destinationColumnName, id, entity, bean.getName(), bean.getDestinationApiPluralName());
                continue;
            }
            if (entity.getName().equals(bean.getSourceModule().getString("name"))) {
                columnName = sourceColumnName;
                associationAPIName = bean.getSourceApiPluralName();
            } else {
                columnName = destinationColumnName;
                associationAPIName = bean.getDestinationApiPluralName();
            }
            deleteRecordAssociations(tableName, columnName, id, entity, bean.getName(), associationAPIName);
        }
    }

    /**
     * Deletes rows in the association entity for the source
     * @param tableName table name of entity
     * @param columnName column in which source is mentioned
     * @param sourceInstanceId instance ID of the source whose associations are to be deleted
     * @param sourceEntity entity details of source instance
     * @param associationEntityName association entity to which the rows to be deleted
     * @param associationAPIName API name of association
     * @throws Exception in case of database errors or when rows cannot be deleted
     */
    private void deleteRecordAssociations(String tableName, String columnName, Long sourceInstanceId, Entity sourceEntity, String associationEntityName, String associationAPIName) throws Exception {
        Entity entity = Entity.getByName(associationEntityName);
        String identifierColumnName = getInstance().getIdentifierColumnName(entity);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.addSelectColumn(Column.getColumn(tableName, identifierColumnName));
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), sourceInstanceId, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator iterator = dataObject.getRows(tableName);
        List<Long> associationIds = new ArrayList<Long>();
        while (iterator.hasNext()) {
            Row dataRow = (Row) iterator.next();
            associationIds.add(dataRow.getLong(identifierColumnName));
        }
        String url = sourceEntity.getPath() + "/"+ sourceInstanceId + "/" + associationAPIName;
        // Deletes in batches of at most 100 ids. For 250 ids the batches are [0,100), [100,200)
        // and [200,250); end is clamped to size so subList stays in range. The first failed batch
        // throws, and batches already sent are not undone. Zero ids sends no request.
        int count = 0, end = 0, size = associationIds.size(), limit = 100;
        while (count < size) {
            end = count + limit;
            if (end > size) {
                end = size;
            }
            List<Long> subList = associationIds.subList(count, end);
            APIRequest bulkDeleteRequest = SDPAPIUtil.invokeBulkDelete(associationEntityName, subList.toArray(new Long[]{}), url, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, true, false, null);
            if(!SDPAPIUtil.isAPICallSuccessfull(bulkDeleteRequest)) {
                throw new SDPAPIException(4004, "Error while dissociating association");
            }
            count = count + limit;
        }
    }

    /**
     * Get String representation of association type corresponding to the give name
     * @param id Id of AssociationType entry
     * @param isInverse true if inverse association type name must be given; false otherwise
     * @return String representation of association type corresponding to the give name
     * @throws Exception in case of database errors or when ID is not present in DB
     */
    public String getAssociationTypeNameForId(Long id, Boolean isInverse) throws Exception {
        // A null id gives an empty string instead of a lookup.
        if (id == null) {
            return "";
        }
        Entity associationTypeEntity = Entity.getByName("association_type");
        DataObject dataObject = ((CachedEntityHandler)associationTypeEntity.getHandlerInstance()).getFromCache();
        if(!dataObject.isEmpty()){
            Row row = dataObject.getRow("AssociationType",(new Criteria(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"), id,0)));
            return isInverse? row.getString("INVERSE_TYPE_NAME"): row.getString("TYPE_NAME");
        }
        // Thrown only when the association type cache is empty.
        throw new Exception("Invalid ID");
    }

    /**
     * Gets API Name of field which has value of entity name representation.
     * @param entity association entity to search
     * @return API Name of field having entity presentation value
     * @throws Exception in case of database errors or when field is not present.
     */
    public String getNameField(Entity entity) throws Exception {
        // Prefers a name field, then title, then falls back to the identifier field.
        Field field = EntityFields.getFieldByName(entity, "name");
        if (field == null) {
            field = EntityFields.getFieldByName(entity, "title");
        }
        return field != null ? field.getName() : entity.getIdentifierField().getName();
    }

    /**
     * Checks whether the relation is self relation.
     * @param moduleRelationshipBean bean of module relationship whose types has to be checked.
     * @return true if it is self relation; false otherwise
     * @throws Exception in case of database errors or when the field has error.
     */
    public boolean isSelfAssociation(ModuleRelationship moduleRelationshipBean) throws Exception {
        // True when both modules are the same, or when either module is a child of the other. For
        // example, a destination that is a child of the source gives true.
        Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
        Long destinationModuleId = moduleRelationshipBean.getDestinationModuleID();
        List<Long> sourceModules = SDModuleUtil.getChildModules(sourceModuleId);
        sourceModules.add(sourceModuleId);
        List<Long> destinationModules = SDModuleUtil.getChildModules(destinationModuleId);
        destinationModules.add(destinationModuleId);
        return sourceModules.contains(destinationModuleId) || destinationModules.contains(sourceModuleId);
    }

    /**
     * Gets the source module field for a field name prefixed with "destination."
     * @param bean ModuleRelationshipBean of which the field must be obtained.
     * @param fieldName field name, optionally prefixed with "destination."
     * @return Field of source module type
     * @throws Exception in case of validation error or database error.
     */
    public Field getFieldFromSourceModule(ModuleRelationship bean, String fieldName) throws Exception {
        String sourceModuleName = bean.getSourceModule().getString("name");
        Entity sourceEntity = Entity.getByName(sourceModuleName);
        // Every occurrence of "destination." is removed, not only a leading one;
        // "destination.name" becomes "name".
        fieldName = StringUtils.replace(fieldName, "destination.", "");
        return APIFrameworkUtil.getFieldForXPath(sourceEntity, fieldName);
    }

    /**
     * For association_ci_relationship, two rules are returned: source=a AND destination=b, and the
     * reversed pair marked OR. An existing relationship is then found in whichever direction it
     * was stored.
     */
    public JSONArray getRuleToSearchAssociationWhileImport(Entity entity, JSONObject inputJSON, ImportAgent agent) {
        if("association_ci_relationship".equals(entity.getName())){
            Long sourceInstanceId = inputJSON.getJSONObject("source").getLong("id");
            Long destinationInstanceId = inputJSON.getJSONObject("destination").getLong("id");
            JSONObject search = RuleParser.getCriteriaObject("source", sourceInstanceId, 0);
            RuleParser.combine(search, RuleParser.getCriteriaObject("destination", destinationInstanceId, 0), " AND ");
            JSONObject inverseRule = RuleParser.getCriteriaObject("source", destinationInstanceId, 0);
            RuleParser.combine(inverseRule, RuleParser.getCriteriaObject("destination", sourceInstanceId, 0), " AND ".trim());
            inverseRule.put("logical_operator", " OR ".trim());
            return new JSONArray().put(search).put(inverseRule);
        }
        return new JSONArray().put(agent.getRuleToSearchEntity(entity,inputJSON));
    }

    /** Check whether the field is sharable
     * @return true if sharable else false
     * @throws Exception in case of database errors or when category id is invalid.
     */
    public Boolean isFieldSharable(ModuleRelationship moduleRelationship) throws Exception {
        Long categoryId = moduleRelationship.getCategoryId();
        String categoryName = CustomModuleUtil.getCategoryName(categoryId);
        return (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");
    }

    public String getTableNameForAssociationMapping(ModuleRelationship moduleRelationship) throws Exception{
        Long categoryId = moduleRelationship.getCategoryId();
        String categoryName = CustomModuleUtil.getCategoryName(categoryId);
        JSONArray currentTables =(JSONArray) AdditionalFieldUtil.getConfig(categoryName, "current_tables");
        // The first configured table is used; null when the config is missing or empty.
        return currentTables == null || currentTables.isEmpty() ? null : currentTables.getString(0);
    }

    /**
     * Checks whether the field refers an association module
     * @param field field to be checked
     * @return true if the referred entity is an association module; false otherwise
     */
    public boolean isAssociationField(Field field) {
        // Only SDModule references whose custom entity type is ASSOCIATION count.
        return (field.getRefEntity() != null && field.getRefEntity() instanceof SDModule && (CustomModuleConstants.CustomEntityType.ASSOCIATION).equals(((SDModule) field.getRefEntity()).getCustomEntityType()));
    }

    /**
     * Checks whether the field's lookup entity is an association module
     * @param field field details holding the lookup entity
     * @return true if the lookup entity is an association module; false otherwise
     */
    public boolean isAssociationField(JSONObject field) {
        // optString gives an empty string for a missing key, so the empty check covers an absent
        // lookup_entity.
        String entityName = field.optString("lookup_entity");
        if(entityName != null && !entityName.isEmpty()) {
            SDModule entity = SDModuleUtil.getModuleDetails(entityName);
            return entity != null && (CustomModuleConstants.CustomEntityType.ASSOCIATION).equals(entity.getCustomEntityType());
        }
        return false;
    }

    public String getSourceFieldName(Entity entity) {
        InstanceRelationshipHandler handler = null;
        try {
            handler = (InstanceRelationshipHandler) entity.getHandlerInstance();
        } catch (SDPAPIException e) {
            throw new RuntimeException(e);
        }
        return handler.sourceFieldName();
    }

    public String getDestinationFieldName(Entity entity) {
        InstanceRelationshipHandler handler = null;
        try {
            handler = (InstanceRelationshipHandler) entity.getHandlerInstance();
        } catch (SDPAPIException e) {
            throw new RuntimeException(e);
        }
        return handler.destinationFieldName();
    }

    public String getIdentifierColumnName(Entity entity) {
        Field field = EntityFields.getIdentifierField(entity);
        return field.getColumnName();
    }

    public String getSourceColumnName(Entity entity) {
        String sourceFieldName = getInstance().getSourceFieldName(entity);
        Field field = EntityFields.getFieldByName(entity, sourceFieldName);
        return field.getColumnName();
    }

    public String getDestinationColumnName(Entity entity) {
        String destinationFieldName = getInstance().getDestinationFieldName(entity);
        Field field = EntityFields.getFieldByName(entity,  destinationFieldName);
        return field.getColumnName();
    }

    public boolean isAssociationRequest(APIRequest apiRequest) throws Exception {
        // A request without navigation info is rejected with 4007 rather than treated as a
        // non-association request.
        if(apiRequest.navigationInfo == null){
            throw new SDPAPIException(4007);
        }
        NavigationInfo navigationInfo = getAssociationEntityReferringNavInfo(apiRequest.navigationInfo);
        return navigationInfo != null;
    }

    /**
     * Gets the most top ID in the hierarchical structure of the record
     * @param currentId searched entity instance ID
     * @return record ID of the most parent item in the tree
     * @throws Exception in case of database errors
     */
    public Long getRootNode(Long currentId, String tableName, String pkColumn, String srcColumn, String destColumn) throws Exception{
        // Walks up the hierarchy by finding the row whose destination column holds the current id
        // and moving to that row's source value. It stops when no such row exists, when the source
        // is null, or when it reaches an id it has already seen. With rows 1→2 and 2→3
        // (source→destination), starting at 3 returns 1. With a cycle 1→2 and 2→1, starting at 1
        // returns 1, because the visited set ends the loop. When several rows share a destination,
        // only the first row is followed.
        Long rootId = currentId;
        HashSet<Long> visited = new HashSet<>();

        while (!visited.contains(rootId)) {
            visited.add(rootId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, pkColumn));
            selectQuery.addSelectColumn(Column.getColumn(tableName, srcColumn));
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, destColumn), rootId, 0));
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (dataObject.isEmpty()) {
                break;
            }
            Row row = dataObject.getFirstRow(tableName);
            Long parentId = row.getLong(srcColumn);
            if(parentId == null){
                break;
            }
            rootId = parentId;
        }
        return rootId;
    }

    public boolean isAuthForParentEntityImport(ModuleRelationship moduleRelationship, Long parentInstanceId, Entity parentEntity) throws Exception {
        // Authorization is checked through the source plural field, so parentEntity must be the
        // source side of the relationship.
        String sourcePluralName = moduleRelationship.getSourceApiPluralName();
        Field associationField = EntityFields.getFieldByName(parentEntity, sourcePluralName);
        NavigationInfo navInfo = new NavigationInfo(parentEntity, parentInstanceId, associationField, null);
        AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(associationField.getRefEntity(), EntityOperation.GET, navInfo, null, true);
        InputData inputData = new InputData(associationField.getRefEntity());
        APIRequest subReq = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET);
        return ((AbstractEntityHandler) associationField.getRefEntity().getHandlerInstance()).isAuthorized(authInfo, null, null, subReq);
    }
}
