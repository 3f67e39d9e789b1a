/*
 * Import agent for association modules: it looks up the module's relationship bean to find the
 * source module, then builds request paths, permission checks and record searches around that
 * source. Spreadsheet cells may name a record as "name", "name##module display name" or
 * "name##module display name##site name". Both getReqPathForImport and getRuleToSearchReferEntity
 * split that form the same way. getEntityId matches a row to an existing record by a recorded
 * reference first, then by a criteria search, then by the row's own id if validateId accepts it.
 * Accepted ids are cached per entity name in entityValidCreatedIdMap.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssociationImportAgent extends DefaultImportAgent {

    public AssociationImportAgent(String module){
        super(module);
    }

    @Override
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {

        // Only the "upload" operation gets its own path, "<source module plural>/<relationship
        // source plural>/upload?for=import". Any other operation name, or any exception while
        // reading the relationship bean (which is printed), falls through to the default path.
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
        try {
            ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean((moduleDetail.getId()));
            SDModule srcModuleDetail = SDModuleUtil.getModuleDetails(moduleRelationshipBean.getSourceModuleID());
            if("upload".equals(convenienceOperationName)) {
                return srcModuleDetail.getApiPluralName() + "/" + moduleRelationshipBean.getSourceApiPluralName() + "/upload?for=import";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getReqPathForConvenienceOperation(entity, parentEntity, parentEntityId, convenienceOperationName);
    }

    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {

        SDModule moduleDetail = SDModuleUtil.getModuleDetails(module);
        // Access is decided as a GET on the association entity, reached from the source entity
        // through the source field named by the relationship's source plural name. The handler is
        // cast to AbstractEntityHandler, and any lookup failure propagates to the caller.
        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean((moduleDetail.getId()));
        Entity assocEntity = Entity.getByName(module);
        Entity srcEntity = Entity.getByName(moduleRelationshipBean.getSourceModule().getString("name"));
        Field srcField = EntityFields.getFieldByName(srcEntity, moduleRelationshipBean.getSourceApiPluralName());
        NavigationInfo navigationInfo = new NavigationInfo(srcEntity, null, srcField, null);

        AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(assocEntity, EntityOperation.GET, navigationInfo, null, true);
        APIRequest subReq = APIRequest.getInstance(new InputData(assocEntity), new NavigationInfo(srcEntity, null, srcField, null), false, EntityOperation.GET);

        return ((AbstractEntityHandler) assocEntity.getHandlerInstance()).isAuthorized(authInfo, null, null, subReq);
    }

    @Override
    public String getModuleDisplayName(SDResourceBundle bnd){
        return bnd.getString("admin.association.name");
    }

    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {

        // The list passed in is replaced, not filtered: the result always holds exactly one entry
        // for this association module, with a fixed sample file name.
        userAllowedEntities = new JSONArray();
        SDModule sdModuleDetail = SDModuleUtil.getModuleDetails(module);

        JSONObject jsonObject =new JSONObject();
        jsonObject.put("entity",sdModuleDetail.getName());
        jsonObject.put("display_name",sdModuleDetail.getDisplayValue());
        jsonObject.put("sample_file_name","sample_ci_relationships.xls");
        userAllowedEntities.put(jsonObject);
        return userAllowedEntities;
    }

    public String getReqPathForImport(com.calvodex.sdpod.v3api.entity.Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings, Vector headers, Vector rowData) throws Exception {

        SDModule assocModuleDetail = SDModuleUtil.getModuleDetails(module);
        ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(assocModuleDetail.getId());
        // The cell is found by taking the column name mapped to "source", locating it in headers
        // and reading rowData at the same index. An unmapped column gives index -1, and Vector.get
        // then throws.
        Field sourceField = entity.getFieldByName("source");
        String sourceColumnName = (String) entityMappings.get("source");
        int indexOfSource = headers.indexOf(sourceColumnName);
        String name = rowData.get(indexOfSource).toString();
        Entity refEntity = sourceField.getRefEntity();
        String path = null;
        String nameValue = name;
        String siteName = null;

        // A cell such as "web01##Servers##Main" yields record name "web01", module "Servers" and
        // site "Main". "web01##Servers" leaves the site null, and a plain "web01" keeps the source
        // field's own reference entity.
        if(name.contains("##")){
            nameValue = name.substring(0,name.indexOf("##"));
            String moduleName = name.substring(name.indexOf("##")+2).trim();
            if(moduleName.contains("##")){
                siteName = moduleName.substring(moduleName.indexOf("##")+2).trim();
                moduleName = moduleName.substring(0,moduleName.indexOf("##"));
            }
            // A named module overrides both the path prefix and the entity searched, so the record
            // is looked up in that module rather than in the field's reference entity.
            SDModule moduleDetail = AssociationUtil.getInstance().getModuleDetailsByDisplayName(moduleName);
            path = moduleDetail.getApiPluralName();
            refEntity = Entity.getByName(moduleDetail.getName());
        }

        // The name is trimmed here, so spaces before the first "##" do not affect the lookup; a
        // site name, when present, narrows it.
        Long sourceId = AssociationUtil.getInstance().getIdForName(nameValue.trim(), refEntity, siteName);
        // Reached only when the cell named no module. Here the path comes from the record's own
        // module, and the user's right on that parent record is checked. Cells naming a module
        // take their path from the named module instead.
        if (path == null) {
            // a CI's own type is read from the CI table; a record of another module belongs to the source module itself
            Long entityId = "cmdb".equals(SDModuleUtil.getModuleDetails(refEntity.getName()).getCategoryName())
                    ? AssociationUtil.getInstance().getEntityIDForCIID(sourceId) : SDModuleUtil.getEntityID(refEntity.getName());
            path = SDModuleUtil.getModuleDetails(entityId).getApiPluralName();
            boolean isAuthForParentEntity = AssociationUtil.getInstance().isAuthForParentEntityImport(moduleRelationshipBean, sourceId, refEntity);
            if (!isAuthForParentEntity) {
                throw new SDPAPIException("User does not have permission", 4002);
            }
        }

        // For source id 42 the result is "<module plural>/42/<relationship source plural>", the
        // association collection under that source record.
        return path + "/" + sourceId + "/" + moduleRelationshipBean.getSourceApiPluralName();
    }

    public Boolean getHasDynamicRolesForEntityOperations() {
        return false;
    }

    public org.json.JSONObject preProcessDataBeforeImport(String entityName, org.json.JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception {
        /* When a relationship type is given, the source column is dropped from the input */
        if(inputData.optJSONObject("relationship_type") != null) {
            inputData.remove("source");
        }
        org.json.JSONObject jsonObject = super.preProcessDataBeforeImport(entityName,inputData,operation,entityID, entityDefaultValueMappings);
        return jsonObject;
    }

    @Override
    public org.json.JSONObject getRuleToSearchReferEntity(Entity referEntity, String fieldName, String value, Field field) throws Exception {
        // Relationship types are searched by name and inverse name among active types, and an
        // empty cell searches for nothing. A plain value such as "Uses" is tried as either name or
        // inverse name (OR). "Uses##Used By" sets name "Uses" and inverse name "Used By" and
        // requires both (AND). The inactive=false criterion is the base into which the other two
        // are combined.
        if("association_type".equals(referEntity.getName())) {
            if(value.isEmpty()) {
                return null;
            }
            String inverseName = value;
            String comparator=" OR ";
            if(value.contains("##")){
                inverseName = value.substring(value.indexOf("##")+2).trim();
                value = value.substring(0,value.indexOf("##")).trim();
                comparator=" AND ";
            }
            org.json.JSONObject nameCriteria = RuleParser.getCriteriaObject(fieldName, value, 0);

            org.json.JSONObject inactiveCriteria = RuleParser.getCriteriaObject("inactive", false, 0);
            org.json.JSONObject inverseNameCriteria = RuleParser.getCriteriaObject("inverse_name", inverseName, 0);
            RuleParser.combine(inactiveCriteria, inverseNameCriteria, " AND ".trim());
            RuleParser.combine(inactiveCriteria, nameCriteria, comparator);
            return inactiveCriteria;
        }

        // For other reference entities, "name##module display name[##site]" searches by the name
        // part within that module's id, adding site.name when a site is given. If the display name
        // matches no module, the whole value goes to the default search.
        if(value.contains("##")){
            String moduleName = value.substring(value.indexOf("##")+2).trim();
            String siteName = null;
            if(moduleName.contains("##")){
                siteName = moduleName.substring(moduleName.indexOf("##")+2).trim();
                moduleName = moduleName.substring(0,moduleName.indexOf("##"));
            }
            SDModule moduleDetail = AssociationUtil.getInstance().getModuleDetailsByDisplayName(moduleName);
            if(moduleDetail != null) {
                org.json.JSONObject search = RuleParser.getCriteriaObject(fieldName, value.substring(0,value.indexOf("##")), 0);
                RuleParser.combine(search, RuleParser.getCriteriaObject("module", moduleDetail.getId(),0), " AND ".trim());
                if(siteName != null) {
                    RuleParser.combine(search, RuleParser.getCriteriaObject("site.name", siteName, 0), " AND ".trim());
                }
                return search;
            }
        }

        return super.getRuleToSearchReferEntity(referEntity, fieldName, value, field);
    }

    @Override
    public org.json.JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {

        org.json.JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);

        // Only association_ci_relationship gets new labels, and only for source, relationship_type
        // and destination; other entities and fields keep the labels from the default agent.
        if("association_ci_relationship".equals(entityName)) {
            for (String field : fields.keySet()) {
                org.json.JSONObject fieldObj = fields.getJSONObject(field);
                if ("source".equals(field)) {
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.relationship.sourceci"));
                } else if ("relationship_type".equals(field)) {
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("ae.cmdb.admin.relationship.type"));
                } else if ("destination".equals(field)) {
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.relationship.destinationci"));
                }
            }
        }
        return fields;
    }

    @Override
    public Long getEntityId(Entity entity, org.json.JSONObject inputJSON, Long impHistoryId) {
        // optLong gives 0 when the row has no id. validateId rejects 0, and a 0 id later causes
        // the matched id to be written back into the row.
        Long inputId = inputJSON.optLong("id");
        Long entityId = checkReferenceAndReturnId(inputId, entity.getName(), userId);
        if(entityId == null) {
            // The reference lookup found nothing, so a criteria search built from the row is
            // tried. It runs only for DefaultEntityHandler handlers, and any exception leaves
            // entityId null.
            JSONArray criteriaObject = AssociationUtil.getInstance().getRuleToSearchAssociationWhileImport(entity, inputJSON, this);
            try {
                Rule rule = RuleParser.getRule(criteriaObject);
                APIHandler handler = entity.getHandlerInstance();
                if(handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if(eob != null)
                        entityId = eob.getLong("id");
                }
            } catch (Exception e) {}
            // As a last resort the row's own id is used, but only if it validates for this user
            // and was not created by this same import run.
            if(entityId == null && validateId(inputId, entity.getName(), userId)) {
                if(!ImportUtil.getInstance().isEntityCreatedByCurrentImport(inputId, entity.getName(), impHistoryId)) {
                    entityId = inputId;
                }
            }
            if(entityId != null) {
                // A row without an id gets the matched id written into it, so the stored reference
                // then maps that id to itself.
                if(inputId == 0L) {
                    inputId = entityId;
                    inputJSON.put("id", inputId);
                }
                ImportUtil.getInstance().addReferenceToDB(entityId, inputId, entity.getName(), impHistoryId);
            }
        }
        return entityId;
    }

    private boolean validateId(Long id, String entityName, Long userId) {
        // Zero and negative ids are rejected before any lookup.
        if (id <= 0L) {
            return false;
        }
        // When the entity has no cached list yet, contains throws on the null list. The catch
        // creates and stores an empty list, and validation continues.
        ArrayList<Long> validIds = entityValidCreatedIdMap.get(entityName);
        try {
            if (validIds.contains(id)) {
                return true;
            }
        }catch (Exception e) {
            validIds= new ArrayList<>();
            entityValidCreatedIdMap.put(entityName,validIds);
        }
        try {
            Entity entity = Entity.getByName(entityName);
            APIHandler refHandler = entity.getHandlerInstance();
            if (refHandler instanceof EntityHandler) {
                // The id is checked by building an empty UPDATE request for it, flagged as an
                // import and tied to the user, and running validateRequest; any exception rejects
                // the id. Handlers that are not an EntityHandler skip this check, so the id is
                // accepted.
                InputData inputData = new InputData(new org.json.JSONObject(),entity,id);
                APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.UPDATE);
                apiRequest.requestPolicy.isImport = true;
                apiRequest.userId = userId;
                APIRequest.validateRequest(apiRequest);
            }
        }catch (SDPAPIException e) {
            return false;
        }catch (Exception e) {
            return false;
        }
        // Accepted ids are cached, so later rows with the same id skip the request validation.
        validIds.add(id);
        entityValidCreatedIdMap.put(entityName,validIds);
        return true;
    }

    @Override
    public void constructInputJsonFromMappings(org.json.JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
        // is_inverse is set only for relationship_type. A "name##inverse name" cell gives both
        // names explicitly and stays false; a single name is checked by AssociationUtil to see
        // whether it is an inverse name.
        if("relationship_type".equals(field.getName())){
            boolean isInverse = false;
            if(!cellValue.contains("##")) {
                isInverse = AssociationUtil.getInstance().isInverseAssociationType(cellValue);
            }
            inputJSON.put("is_inverse",isInverse);
        }
    }
}
