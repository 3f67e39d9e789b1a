/*
 * Handles API requests for the people entities that the code checks by name (user, technician and
 * orguser) by extending the default entity handler. Hooks either call the base handler or pass the
 * user-specific work to the UserAPIUtil singleton, and many do both. Outside ESM directories, read
 * queries join PortalUsers to CI and CIType, which lets CI type columns and CI attribute data be
 * added to list and get results. On writes, the request becomes a DataObject, CI attributes are
 * merged into it, and the result is stored in the request's transient values under "userDO" for
 * later steps. Authorization, filter criteria, allowed-value lists and extra convenience
 * operations (images, history, role changes, instance association) are chosen by entity name,
 * field name and operation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Specializes DefaultEntityHandler, with one instance per Entity. Every override reads the entity
 * held by the base class, so the same code behaves differently for the user, technician and
 * orguser names.
 */
public class UserHandler extends DefaultEntityHandler {

    /**
     * Each construction registers a global listener for the given entity with UserAPIUtil, so
     * creating a second handler for the same entity registers again.
     */
    public UserHandler(Entity entity) throws Exception {
        super(entity);
        UserAPIUtil.getInstance().registerGlobalListener(entity);
    }

    /**
     * Under an MDH setup, a caller who lacks SDOrgAdmin but holds CreateRequester and sets a
     * user's reporting_to gets the id from the JSON back unchanged, skipping the base
     * allowed-value check. For example, {"id": 42} returns 42. Any other case, including JSON
     * without "id", goes to the base check.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (MDHSettings.getInstance().isMDHSetup()
                && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")
                && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")
                && "user".equals(referringEntity.getName())
                && "reporting_to".equals(referringField.getName())
                && thisEntityJSON.has("id")) {
            return thisEntityJSON.getLong("id");
        }
        return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    }

    /**
     * Allowed-value filtering is left entirely to UserAPIUtil. The handler's own entity is passed
     * along so the helper can tell which user entity is being listed.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria parentCri, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return UserAPIUtil.getInstance().getBaseCriteriaForAllowedValues(parentCri, referringEntity, referringField, joins, thisEntityData, apiRequest,entity);
    }

    public EntityBeanObject getPartialData(Long id) throws Exception {
        return UserAPIUtil.getInstance().getUserPartialData(id, entity.getName());
    }

    /**
     * Makes one lookup per id and keeps the input order. An empty array yields an empty JSONArray.
     */
    public JSONArray getPartialData(Long[] ids) throws Exception {
        JSONArray toReturn = new JSONArray();
        for (Long id : ids) {
            toReturn.put(UserAPIUtil.getInstance().getUserPartialData(id, entity.getName()));
        }

        return toReturn;
    }

    /**
     * Checks run in this order: the request-policy bypass, two orguser gates that throw error
     * 4002, the base check, and then user-specific rules. Only the allowed_values, metainfo and
     * images-update operations, or operations matching none of the branches, return the base
     * result. Every other path returns the UserAPIUtil decision, even when the base check said no.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
    	
    	if(apiRequest.requestPolicy.skipAuthorization) {
    		return true;
    	}
    	
        // Without an MDH setup, a plain orguser entity call (one with no named sub-operation) is
        // always refused.
        if (!MDHSettings.getInstance().isMDHSetup() &&
                "orguser".equals(entity.getName()) &&
                info.operationName == null) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // Even in MDH, a plain non-GET orguser call needs organization admin, the SDOrgAdmin role,
        // or a Requester user type.
        if ("orguser".equals(entity.getName()) &&
                info.operationName == null &&
                !MDHSettings.getInstance().isOrganizationAdmin() &&
                !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")
                && info.originalEntityOperation != EntityOperation.GET
                && !"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, beanObj, apiRequest);

        // When this entity is reached through a reference field of user, technician or orguser
        // (attachments excepted), the allowed-value validation result is final and the operation
        // dispatch below is skipped.
        if (info.referringField != null && !"attachments".equals(info.referringField.getName())) {

            String entityName = info.referringField.getEntity().getName();

            if ("user".equals(entityName) ||
                    "technician".equals(entityName) ||
                    "orguser".equals(entityName)) {
                return UserAPIUtil.getInstance().validateAllowedValueCall(beanObj, apiRequest.userId, info, entityName);
            }
        }
        // Attachment updates, whether reached through the attachments field or the upload
        // convenience operation, get an extra role validation. Its return value is not used, so
        // the dispatch below still decides the result.
        if (((info.referringField != null && "attachments".equals(info.referringField.getName())) ||
                "upload".equals(apiRequest.convenienceOperationName)) && info.originalEntityOperation == EntityOperation.UPDATE) {
            UserAPIUtil.getInstance().validateRoleForAttachment(beanObj, apiRequest, apiRequest.userId, info, entity.getName());
        }
        if ("allowed_values".equals(info.operationName) || "metainfo".equals(info.operationName) || (info.originalEntityOperation == EntityOperation.UPDATE && "images".equals(info.operationName))) {
            return isAuthorized;
        } else if (info.originalEntityOperation == EntityOperation.GET) {
            return UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, entity, info.operationName);
        } else if (info.originalEntityOperation == EntityOperation.DELETE) {
            return UserAPIUtil.getInstance().isAuthorizedForDelete(beanObj.getId(), entity);
        } else if (info.originalEntityOperation == EntityOperation.UPDATE) {
            return UserAPIUtil.getInstance().isAuthorizedForUpdate(beanObj, apiRequest.userId, info, apiRequest);
        } else if (info.originalEntityOperation == EntityOperation.ADD) {
            return UserAPIUtil.getInstance().isAuthorizedForAdd(info);
        }
        return isAuthorized;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        UserAPIUtil.getInstance().applyScopingRulesForSelectQuery(query, entity, apiRequest);
    }


    /**
     * For "type" and "operation_type", the lowercased value is matched with String.contains
     * against the literal. A value is accepted when it is a substring of "user" or "technician",
     * so "tech" picks technician, while "e" and the empty string pick user because that test comes
     * first.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {

        if ("type".equals(field.getName()) && "user".equals(entity.getName())) {
            Criteria cri = null;
            if ("user".contains(val.toString().toLowerCase())) {
                // The user and technician choices differ only in the comparator (0 versus 1) used
                // against a null PortalTechnicians ID. A type value matching neither returns a
                // null criterion instead of falling back to the base handler.
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
            } else if ("technician".contains(val.toString().toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1);
            }
            return cri;
        } else if ("operation_type".equals(field.getName())) {
            // An operation_type value matching neither literal falls through to the base handler's
            // criteria.
            if ("user_list_for_acknowledge".contains(val.toString().toLowerCase())) {
                return UserAPIUtil.getInstance().getCriteriaForAssociatedUsers();
            } else if ("user_suggestions".contains(val.toString().toLowerCase())) {
                return UserAPIUtil.getInstance().getCriteriaForUserSuggestion();
            }
        } else if ("associated_sites".equals(field.getName()) && "technician".equals(entity.getName()) && val != null && "-1".equals(val.toString())) {
            return UserAPIUtil.getInstance().getCriteriaForUserSiteFilter();
        } else if ("secondary_emailids".equals(field.getName())) {
            return UserAPIUtil.getInstance().getCriteriaForSecondaryEmailIDs(val, comparator, this.entity);
        } else if ("associated_roles".equals(field.getName())) {
            return UserAPIUtil.getInstance().getCriteriaForAssociatedRoles(val, comparator, field);
        }
        return super.getCriteriaForField(field, val, comparator);
    }

    /**
     * The "type" search key is handled here rather than by the base search. It is removed from
     * search_fields, and a new ListInfo is built from the remaining JSON so that the base search
     * never sees it.
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        ListInfo temp = null;
        String searchText = null;

        JSONObject jObj = input.getListInfo();
        if (jObj.has("search_fields")) {

            JSONObject searchJSON = jObj.getJSONObject("search_fields");
            if (searchJSON.has("type")) {
                searchText = searchJSON.getString("type");
                searchJSON.remove("type");

                temp = new ListInfo(null, jObj);
            }
        }
        if (temp == null) {
            temp = input;
        }
        // When no type search was given, temp is the untouched input, so the base search runs
        // exactly as it would without this override.
        Criteria toReturn = super.getSearchCriteria(temp, sq);

        if (searchText != null) {

            Criteria cri = null;
            // The type text uses the same substring rule as getCriteriaForField. Text matching
            // neither "user" nor "technician" compares PortalUsers ID with null under comparator 0
            // instead of being ignored.
            if ("user".contains(searchText.toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
            } else if ("technician".contains(searchText.toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1);
            } else {
                cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, 0);
            }
            // The type criterion is ANDed onto the base search criteria, or used on its own when
            // the base search returned none.
            if (toReturn != null && cri != null) {
                toReturn = toReturn.and(cri);
            } else if (cri != null) {
                toReturn = cri;
            }
        }

        return toReturn;

    }



    /**
     * Works on a copy of the entity's list-view tables, so removing tables for an asset build does
     * not change the entity's own list.
     */
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
    	List listViewTables = new ArrayList();
    	listViewTables.addAll(entity.getAllTablesForListView());
        if(ServiceDeskUtil.getInstance().isAssetBuild() && listViewTables.size() > 0)
        {
        	UserAPIUtil.getInstance().removeTablesForAEbuild(listViewTables);
        }
        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);

        // The CI and CIType joins feed the CIType columns that addSelectColumnsToSelectQuery adds
        // for non-ESM directories. They are skipped for ESM directories and for SDOrgAdmin callers
        // under MDH.
        if ( !UserAPIUtil.getInstance().isEsmDirectory(entity.getName()) && (!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
        	Join join2 = new Join("PortalUsers","CI",new String[]{"CIID"},new String[]{"CIID"},1);
      
            query.addJoin(join2);
            
            Join join3 = new Join("CI","CIType",new String[]{"CITYPEID"},new String[]{"TYPEID"},1);
            query.addJoin(join3);
        	
        	
        }
        return query;
    }

    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        // Exclude CI attribute fields before the base columns are added
        List<String> neededFields = input.getRequiredFields();
        if (neededFields != null && neededFields.size() > 0) {
            // Removing CI attribute names before the base call keeps the base handler from looking
            // for columns that these tables do not have. The CI attribute values are added later
            // by converToJSONArray.
            neededFields = UserAPIUtil.getInstance().removeCIAttFromFieldsRequired(neededFields);
            input.setFieldsRequired(neededFields);
        }
        super.addSelectColumnsToSelectQuery(query, input);

        // Asset-build column removal runs after the base columns are added, because it works on
        // the columns already in the query.
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
        	UserAPIUtil.getInstance().removeColumnsForAEBuild(query);
        }
        
        if (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            Column typeID = Column.getColumn("CIType", "TYPEID");
            Column typeName = Column.getColumn("CIType", "TYPENAME");
            query.addSelectColumn(typeID);
            query.addSelectColumn(typeName);
        }
        // Add the department join only when the alias is not already in the query
        try {
            // The lookup throws when the alias is missing, and only then is the join added. The
            // distinct alias "department_DepartmentDefinition" keeps this join apart from any
            // other DepartmentDefinition join.
            query.getTableNameForTableAlias("department_DepartmentDefinition");
        }catch (Exception e){
            query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, "UserDepartment", "department_DepartmentDefinition", 1));
        }
    }

    /**
     * Builds the single-record query: every table from the get-operation list is left-joined (all
     * flags true) and filtered by the identifier column equal to the id. For example, with three
     * tables the flags are {true, true, true}.
     */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field field = EntityFields.getIdentifierField(entity);
        String tableName = field.getTableName();
        String colName = field.getColumnName();
        Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);

        SelectQuery query = null;
        List<String> allTables = new ArrayList<>();
        allTables.addAll(entity.getAllTablesForGetOperation());
        if(ServiceDeskUtil.getInstance().isAssetBuild() && allTables.size() > 0)
        {
        	UserAPIUtil.getInstance().removeTablesForAEbuild(allTables);
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean[] isLeftJoins = new boolean[allTables.size()];
        Arrays.fill(isLeftJoins, true);
        query = QueryConstructor.get(allTables, isLeftJoins, crit);

        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            // Tables holding user-defined field values are appended after the base tables, so
            // their columns are in the query before the criteria are adjusted.
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        Criteria cr = query.getCriteria();
        // UserAPIUtil may change the criteria depending on the request's operation and the final
        // table list, so this step must come after all joins are in place.
        cr = UserAPIUtil.getInstance().modifyGetQuery(cr, query, allTables, entity, apiRequest.operation);
        query.setCriteria(cr);
        return query;
    }


    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        UserAPIUtil.getInstance().deleteUser(entityDO, apiRequest, entity);
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The base conversion runs first, so the add handler and the CI attribute step both work
        // on a DataObject that already holds the base rows.
        DataObject dObj = super.convertToDO(apiRequest);
        UserAPIUtil.getInstance().userAddHandler(dObj, apiRequest, entity);

        if((!UserAPIUtil.getInstance().isEsmDirectory(entity.getName()))) {
            Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest);
            // CI attributes are added only when the request resolves to a CI type and the CMDB
            // module is enabled.
            if (ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                UserAPIUtil.getInstance().addCIAttributesData(apiRequest.inputData.getCurrentBeanObject(), ciTypeID, dObj);
            }
        }
        // The DataObject is stored under "userDO" so that later steps of the same request can
        // reach the exact object that will be written.
        apiRequest.setTransientValue("userDO",dObj);
        return dObj;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
        EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
        UserAPIUtil.getInstance().convertTOJSON(toReturn, apiRequest, dObj, entity);

        return toReturn;
    }

    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {

        super.updateDOForEdit(apiRequest, dObj);
        // The user update handler runs after the base edit, on the same DataObject.
        UserAPIUtil.getInstance().userUpdateHandler(apiRequest, dObj, entity);
        Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest);
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // Requesters update CI attributes only when the "isSchedule" thread-local value equals the
        // string "true". Other user types update them whenever there is a CI type and CMDB is
        // enabled.
        if (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName()) && ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (isSchedule != null && isSchedule.equals("true")))) {
            UserAPIUtil.getInstance().updateCIAttributesData(apiRequest, ciTypeID, dObj);
        }
        apiRequest.setTransientValue("userDO",dObj);
        // "isUpdateCall" lets later steps of this request tell an edit apart from an add, because
        // both store "userDO".
        apiRequest.setTransientValue("isUpdateCall",true);
        
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation,
                                                     String desc, DataObject newdo,
                                                     DataObject olddo, NavigationInfo info,
                                                     EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        // The attachments the user is given (on add or edit) are a record's from now on, so the cleanup of unused uploads keeps them.
        for (Iterator<?> rows = newdo.getRows("UserAttachments"); rows.hasNext();) {
            DBUtilities.getInstance().updateColumnStatus("SDeskAttachment", "IS_ENTITY_ASSOCIATED", true, new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), ((Row) rows.next()).get("ATTACHMENTID"), 0));
        }
        if ("edit".equals(operation)) {
            AddCIForm form = new AddCIForm();
            if (!newBean.isNull("dataFrom")) {
                UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
            }
            // The "isUserAddHistoryInfo" flag is set only for requesters editing orgusers in MDH
            // outside an org-admin operation. It is removed right after the CI history insert, so
            // it applies only to that call.
            Boolean isInfoUpdatedInThreadLocal = false;
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && "orguser".equals(entity.getName())
                    && !MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup()){
                isInfoUpdatedInThreadLocal = true;
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo","true");
            }
            // The history code gets a clone of the old DataObject, so it cannot change the
            // caller's copy.
            CMDBUtil.getInstance().insertCIHistoryInfo(newdo, form, (DataObject)olddo.clone(), true);
            if(isInfoUpdatedInThreadLocal){
                MDHThreadLocal.removeAdditionalInfo("isUserAddHistoryInfo");
            }

        } else if ("add".equals(operation)) {
            AddCIForm form = new AddCIForm();
            if (!newBean.isNull("dataFrom")) {
                UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
            }
            // History rows for an add are built from the new id and the bean's "name" and then
            // merged into the new DataObject, so they are written together with it.
            DataObject dObj = UserAPIUtil.getInstance().handleHistoryForAddOperation(form, id, newBean.get("name").toString());
            newdo.merge(dObj);

            // For the user entity in MDH, the flag is set here and is not removed in this method.
            if("user".equals(entity.getName()) && MDHSettings.getInstance().isMDHSetup()){
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo","true");
            }

        }

        // Always returns null. The field diffs for this entity come from the CI history calls
        // above, not from this return value.
        return null;
    }
    
    /**
     * Convenience operations are dispatched by name. Branches that only fill "response" fall
     * through to the end, where the response is wrapped under apiName. Operations not listed here,
     * and image operations other than add or delete, go to the base handler.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String apiName = null;
        JSONObject response = null;
        
	    if ("associated_assets".equals(apiRequest.convenienceOperationName)) {
                return UserAPIUtil.getInstance().fetchUserAssociationDetails("associated_assets", apiRequest);
            }
		else if ("software_licenses".equals(apiRequest.convenienceOperationName)) {
                return UserAPIUtil.getInstance().fetchUserAssociationDetails("software_licenses", apiRequest);
            }
		else if (apiRequest.convenienceOperationName.equals("history")) {
            EntityBeanObject beanObj = get(apiRequest.inputData.getEntityId());
            UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, entity, "history");
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", false);
            er.setData(UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest, entity));
            return new APIResult(er);
        } else if (apiRequest.convenienceOperationName.equals("change_as_technician")) {
            apiName = "change_as_technician";
            return UserAPIUtil.getInstance().changeAsTechnicianHandler(apiRequest);
        }else if (apiRequest.convenienceOperationName.equals("change_as_user")) {
            apiName = "changes_as_user";
            response = UserAPIUtil.getInstance().changeAsUserHandler(apiRequest);
        }else if("modify_ci_type".equals(apiRequest.convenienceOperationName)){
            apiName = "modify_ci_type";
            response = UserAPIUtil.getInstance().modifyCIType(apiRequest);
        }else if("associate_owners".equals(apiRequest.convenienceOperationName)){
            apiName = "associate_owners";
            response = UserAPIUtil.getInstance().associateHelpdeskOwners(apiRequest);
        }else if("associate_to_instance".equals(apiRequest.convenienceOperationName)){
            apiName = "associate_to_instance";
            response = UserAPIUtil.getInstance().associatePortalUsers(apiRequest);
        }else if("dissociate_from_instance".equals(apiRequest.convenienceOperationName)){
            return UserAPIUtil.getInstance().dissociatePortalusers(apiRequest);
        }else if("acknowledge".equals(apiRequest.convenienceOperationName)){
            return UserAPIUtil.getInstance().acknowledgeUser(apiRequest);
        }else if("images".equals(apiRequest.convenienceOperationName)){
            if(EntityOperation.ADD == apiRequest.operation || EntityOperation.DELETE == apiRequest.operation){
                // Adding or deleting a profile image is allowed only on the caller's own record.
                // Any other entity id gets error 4002 before any work is done.
                if(!apiRequest.entityId.equals(ServiceDeskUtil.getInstance().getUserId())){
                    throw new SDPAPIException(4002);
                }
            }
            if(EntityOperation.ADD == apiRequest.operation) {
                APIResult result = super.handleOperation(apiRequest);
                JSONObject upRes = result.getResultJSON(EntityOperation.ADD);
                // When the base upload reports success, its response is replaced by the
                // profile-picture URL data from UserAPIUtil. Otherwise the base result is returned
                // as it is.
                if (upRes.has("response_status") && "success".equals(upRes.getJSONObject("response_status").get("status"))) {
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("image", false);
                    er.setData(UserAPIUtil.getInstance().updateUserProfilePicUrl(upRes, apiRequest.entity.getName(), apiRequest.entityId));
                    er.addMessages(new EntityMessages());
                    return new APIResult(er);
                }
                return result;
            } else if(EntityOperation.DELETE == apiRequest.operation){
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("image", false);
                UserAPIUtil.getInstance().removeProfilePic(apiRequest.entity.getName(),apiRequest.entityId);
                er.addMessages(new EntityMessages());
                return new APIResult(er);
            }
            return super.handleOperation(apiRequest);
        }else{
            return super.handleOperation(apiRequest);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
        er.setData(response);
        return new APIResult(er);
    }

    /**
     * For ESM directories, the helpdesk and user thread-locals are cleared while the base list
     * runs, so the query is not narrowed to the current helpdesk or user. The finally block puts
     * both back even when the listing throws.
     */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray toReturn = null;
        if (UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            Long userID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.removeHelpdesk();
                MDHThreadLocal.removeUser();
                toReturn = super.converToJSONArray(apiRequest, query, listInfo);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
        } else {
            toReturn = super.converToJSONArray(apiRequest, query, listInfo);
        }
        String convenienceOperationName = apiRequest.convenienceOperationName;
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // CI attributes are added to list rows only outside resigned-status list views and ESM
        // directories, for non-requesters or scheduled runs (the flag compared here with Boolean
        // true), and never for allowed_values.
        if(!UserAPIUtil.getInstance().isResignedStatusListView(listInfo) && !UserAPIUtil.getInstance().isEsmDirectory(entity.getName()) && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (isSchedule != null && isSchedule.equals(true))) && (convenienceOperationName==null || !"allowed_values".equals(convenienceOperationName))){ //No need to obtain CI attributes details for user allowed values
            Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest);
            // Rows are enriched only when there is a CI type, CMDB is enabled and
            // AssetUtil.isRemote is false.
            if (ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !AssetUtil.isRemote) {
                UserAPIUtil.getInstance().getAllCIAttributesData(apiRequest, toReturn, ciTypeID);
            }
        }
        return toReturn;
    }

    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        UserAPIUtil.getInstance().getMetaData(apiRequest, toReturn, entity);
        return toReturn;
    }

    /**
     * Uses the same thread-local clearing and restoring as converToJSONArray, so ESM directory
     * records load without helpdesk or user scoping.
     */
    public DataObject getEntityDO(Long id) throws Exception {
        if (UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            DataObject dobj = null;
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            Long userID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.removeHelpdesk();
                MDHThreadLocal.removeUser();

                SelectQuery query = getSelectQueryForEntityGet(id);
                dobj = DataAccessUtil.getInstance().get(query);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
            return dobj;
        }
        return super.getEntityDO(id);
    }

    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery sql = null;
        if ("associated_roles".equals(field.getName())) {
            // Roles are read by joining SDAuthorizedRole through AaaAccount and AaaLogin to
            // AaaUser and filtering on the USER_ID equal to the given id.
            List<String> tables = Arrays.asList(new String[]{"SDAuthorizedRole", "AaaAccount", "AaaLogin", "AaaUser"});
            Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, 0);
            sql = QueryConstructor.get(tables, condition);
        } else {
            sql = super.getSelectQueryForCollectionField(field, id);
        }
        return sql;
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
    	// An entity with an inactive-marker field returns only id, name and that field. Otherwise
    	// six display fields are returned for allowed-value lists.
    	Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if(deletedField != null){
            return new String[]{"id", "name", deletedField.getName()};
        }
        return new String[]{"id","name","email_id","department","employee_id","profile_pic"};
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

        // Only the two site reference fields are changed here. For any other field, baseCrit is
        // returned as received.
        if("associated_sites".equals(referringField.getName()) || "site_sys_attribute".equals(referringField.getName())) { //Filter the sites available to the logged in user

        	Boolean isSDPBuild = ServiceDeskUtil.getInstance().isServiceDeskBuild();
        	Criteria commonCri = null;
        	if(isSDPBuild){
	        	// In a service-desk build, site lists are limited to the SiteConfigSettings row
	        	// with CONFIGID 7.
	        	commonCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), Integer.valueOf(7) , 0);
        	}
        	
        	if("associated_sites".equals(referringField.getName())){
        	if(isSDPBuild){
	        	// For associated_sites in a service-desk build, a SETTINGDETAIL condition against
	        	// "refer" with comparator 1 is added as well.
	        	Criteria cri1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1);
	        	commonCri = commonCri.and(cri1);
        	}
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()){
                // Site admins and restricted-access users see only their own sites. A subquery
                // picks the SITEIDs mapped to the logged-in user, limited to the current helpdesk
                // by updateHelpdeskCriteria, and SiteDefinition.SITEID is compared to it with
                // comparator 8.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
                sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), APIContext.getLoggedInUserId(), 0)); //Using login user id
                sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
                MDHSettings.getInstance().updateHelpdeskCriteria(sq);

                Column dc = new DerivedColumn("SITEID", sq);
                if(commonCri == null){
                    commonCri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dc, 8);
                }else {
                    commonCri = commonCri.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dc, 8));
                }
            }
           }


	        // The site conditions are ANDed onto any existing base criteria. Without base criteria
	        // they become the criteria on their own.
	        if(baseCrit != null){
	            baseCrit = baseCrit.and(commonCri);
	        }else{
	            baseCrit = commonCri;
	        }
	    }
        return baseCrit;
    }
    
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
    	
    	Field referringField = navigationInfo.getRefField();
        
        // Attachment mappings go into the referring field's table with USERID set to the parent
        // id. When the DataObject already holds a row for that table, the first row is overwritten
        // instead of adding another, so this path leaves at most one row per call.
        if(referringField != null && "attachments".equals(referringField.getName()))
        {
            Entity parentEntity = navigationInfo.getParentEntity();
	        Long parentEntityId = navigationInfo.getParentId();
            String tableName = EntityFields.getIdentifierField(parentEntity).getTableName();
            tableName = referringField.getTableName();
	        Row row = null;
            if(!entityDO.containsTable(tableName))
            {
            	row = new Row(tableName);
            	row.set("USERID", parentEntityId);
            	row.set(referringField.getColumnName(), idValue);
            	entityDO.addRow(row);
            }
            else
            {
            	row = entityDO.getFirstRow(tableName);
            	row.set("USERID", parentEntityId);
            	row.set(referringField.getColumnName(), idValue);
            	entityDO.updateRow(row);
            }	
        }
        else
            super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
    }

    public String getReferringColumnName(Field refField) throws Exception{

        String toReturn = super.getReferringColumnName(refField);
        // The base lookup wins. USERID is used only when it finds nothing for the attachments
        // field, matching the column written in addMappingRowsForSubEntity.
        if(toReturn == null && "attachments".equals(refField.getName())){
            toReturn = "USERID";
        }
        return toReturn;
    }

    public String getParentColumnName(Field identifierField,String parentTable, String childTable){

        // UserAttachments is linked to its parent by USERID, whatever identifier field the parent
        // has.
        if("UserAttachments".equals(childTable)){
            return "USERID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    /**
     * Values are cleaned of markup openers first. Then, for single non-array values, leading or
     * trailing asterisks are turned into comparator changes: "*abc*" with comparator 2 becomes
     * "abc" with 12, "*abc" becomes "abc" with 11, and "abc*" becomes "abc" with 10.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception {

        Object value = c.getValue();
        Boolean isArray = value.getClass().isArray();
        if (!isArray) {
            // Boolean values skip cleaning, and so do Boolean arrays below. Their text never
            // starts or ends with "*", so the wildcard step leaves them as they are.
            if(!(value instanceof Boolean)){
                value = convertToODSDPSafeString(value.toString());
            }
        } else {
            if(!(value instanceof Boolean[])) {
                String[] strArray = (String[]) value;
                for (int index = 0; index < strArray.length; index++) {
                    strArray[index] = convertToODSDPSafeString(strArray[index]);
                }
                value = strArray;
            }
        }
        String val = value.toString();
        int comp = c.getComparator();
        Column col = c.getColumn();
        String columnName = col.getColumnName();
        String tableName = col.getTableAlias();
        if (!isArray && val.endsWith("*") && val.startsWith("*")) {
            if (comp == 2) {
                comp = 12;
            } else if (comp == 3) {
                comp = 13;
            }
            // For "*abc*", cutting at the last asterisk gives "*abc", and dropping the first
            // character gives "abc". Only comparators 2 and 3 are changed in this case, and any
            // other comparator is kept.
            val = val.substring(0, val.lastIndexOf("*"));
            value = val.substring(1, val.length());
        } else if (!isArray && val.startsWith("*") && !val.endsWith("*")) {
            comp = 11;
            value = val.substring(1, val.length());
        } else if (!isArray && !val.startsWith("*") && val.endsWith("*")) {
            comp = 10;
            value = val.substring(0, val.lastIndexOf("*"));
        }
        // Filters on department name are moved to the "department" field, with the built
        // DepartmentDefinition criterion passed as the value and comparator 8.
        if("DEPTNAME".equals(columnName)){
            return getCriteriaForField(EntityFields.getFieldByName(entity,"department"),new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),value,comp),8);
        }
        else if("SDOrganization".equals(tableName)){
            // Organization-name filters become a subquery of ORG_IDs whose NAME matches. Through
            // the department field, DepartmentDefinition.SITEID is then compared to that subquery.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
            sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), value, comp));
            DerivedColumn dc = new DerivedColumn("ORG_ID", sql);
            return getCriteriaForField(EntityFields.getFieldByName(entity,"department"),new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),dc,8),8);
        }
        return new Criteria(Column.getColumn(tableName, columnName), value, comp);
    }

    /**
     * Removes the "<" of every "<!", "<-", "</" or "<" followed by a letter, and leaves the rest
     * of the text in place. For "<b>x</b>", the "</" pass gives "<b>x/b>" and the letter pass then
     * gives "b>x/b>".
     */
    public String convertToODSDPSafeString(String str){


        ArrayList<String> patternList = new ArrayList<>();
        patternList.add("<!");
        patternList.add("<-");
        patternList.add("</");
        patternList.add("<[a-zA-Z]");

        // The patterns run in list order, and each one runs until it finds no more matches in the
        // current string.
        for(String p : patternList) {
            Matcher matcher = Pattern.compile(p).matcher(str);

            // check all occurrences
            while (matcher.find()) {

                int index = matcher.start();

                // drop the leading '<' of the match
                str = str.substring(0, index) + str.substring(index + 1);

                // The matcher is rebuilt after every removal because the string it read has been
                // replaced. Searching again from the start also catches a new match formed by the
                // removal, such as "<<a" becoming "<a" and then "a".
                matcher = Pattern.compile(p).matcher(str);
            }
        }

        return str;
    }

    /** Removes the user's recent items (RecentItems) of the entity's module: a user taken out of use shows none. */
    public void deleteRecentItems(Long userId, Entity entity) throws Exception {
        // MODULE is matched against the entity name, so deleting for one entity leaves the same
        // user's recent items of other modules in place.
        com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("RecentItems", "USERID"), userId, 0)
                .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("RecentItems", "MODULE"), entity.getName(), 0)));
    }
}
