package com.calvodex.servicedesk.imports;

import java.util.ArrayList;
import java.util.Properties;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** How an import of a module's records works; each module's agent implements it (ImportUtil.getModuleInstance picks it). */
public interface ImportAgent {

    /** The rule that finds the record that an imported row stands for, if there is one. */
    JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON);

    /** Whether the signed-in user may open the module's import wizard. */
    boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception;

    Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception;

    String getModuleDisplayName(SDResourceBundle bnd);

    /** The entity whose upload operation takes the module's import file. */
    String getUrlToUploadFile(String module, String entity);

    String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName);

    /** The page that maps the file's columns to the entity's fields. */
    String getMappingUrl();

    /** The entities the user may import, from the module's list (null: the list as it is). */
    JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities);

    ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception;

    JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception;

    Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception;

    Boolean getHasDynamicRolesForEntityOperations();

    void setHasDynamicRolesForEntityOperations(Boolean hasDynamicRolesForEntityOperations);

    void postDeleteOperations(Long inputId, Long createdId, String entityName) throws Exception;

    JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId);

    JSONObject getMandatoryFieldsFromInput(JSONObject fields, String entityName);

    Predicate<Field> getFieldPredicate(String entityName);

    /** Whether the import may write records' past values (created time and the like) as the file gives them. */
    default Boolean isRetrospectiveImport() {
        return false;
    }

    /**
     * The roles (or permissions) that may add, update or delete the entity's records in an import, and those the
     * user holds; none on both sides means the module defines no roles of its own for them.
     */
    default ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        return new ArrayList();
    }

    default ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        return new ArrayList();
    }
}
