/*
 * Converts workflow notification actions between API beans and DataObjects, keeping each
 * recipient's "to" or "cc" role in a TYPE column. On create and edit, the TO and CC arrays for
 * users, org roles, placeholders and user-reference UDFs are merged into combined "all" arrays
 * before the superclass conversion runs. Afterwards each resulting recipient row is tagged "to" or
 * "cc" by matching its id against the original arrays. On read the reverse happens: rows are
 * filtered by TYPE to rebuild separate to/cc arrays from the combined ones. Sub-requests copy
 * workflow transient values from their parent request before normal handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFNotificationHandler extends CachedEntityHandler
{
    public WFNotificationHandler(Entity entity)
    {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(WFNotificationHandler.class.getName());

    /*Generic handler methods*/

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        // The request's current bean must be a WFNotificationBean, or this cast throws.
        WFNotificationBean inputJSON = (WFNotificationBean)apiRequest.inputData.getCurrentBeanObject();
        JSONArray userArray = getAllValuesAsArr(inputJSON.getTOUsers(), inputJSON.getCCUsers());
        // The combined array is set only when TO or CC holds something, so with no recipients the
        // bean's combined field is left as the client sent it; updateDOForEdit differs here.
        if(userArray.length()>0) { inputJSON.setAllUsers(userArray); }
        JSONArray orgRolesArray = getAllValuesAsArr(inputJSON.getTOOrgRoles(), inputJSON.getCCOrgRoles());
        if(orgRolesArray.length()>0){ inputJSON.setAllOrgRoles(orgRolesArray); }
        JSONArray placeHoldersArray = getAllValuesAsArr(inputJSON.getTOPlaceholders(), inputJSON.getCCPlaceholders());
        if(placeHoldersArray.length()>0){ inputJSON.setAllPlaceholders(placeHoldersArray); }
        JSONArray userRefUdfArray = getAllValuesAsArr(inputJSON.getTOUserRefUdf(), inputJSON.getCCUserRefUdf());
        if(userRefUdfArray.length()>0){ inputJSON.setAllUserRefUdf(userRefUdfArray); }
        // The superclass conversion must run after the combined arrays are set and before tagging,
        // because the tagging methods walk the rows it produced.
        DataObject actionobj = super.convertToDO(apiRequest);
        // Tagging is skipped when the conversion yields no DataObject or no WFNotificationAction
        // table.
        if(actionobj!=null && actionobj.containsTable("WFNotificationAction"))
        {
            setUserNotifyTypeInDO(actionobj, inputJSON);
            setPlaceHolderNotifyTypeInDO(actionobj, inputJSON);
            setOrgRoleNotifyTypeInDO(actionobj, inputJSON);
            setUserRefUdfNotifyTypeInDO(actionobj, inputJSON);
        }
        return actionobj;
    }

    public void setNotifyFieldTypeInDO(DataObject doObj, String tableName, String columnName, String compareColumnName, ArrayList<Long> toIds, ArrayList<Long> ccIds) throws Exception
    {
        if(doObj!=null && doObj.containsTable(tableName))
        {
            // Each row's id is looked up in TO first, then CC; a row whose id is in neither keeps
            // its current TYPE but is still passed to updateRow.
            Iterator userItr =  doObj.getRows(tableName);
            while(userItr.hasNext())
            {
                Row typeRow = (Row)userItr.next();
                Long userId = (Long)typeRow.get(compareColumnName);
                if(toIds.contains(userId))
                {
                    typeRow.set(columnName, "to");
                    // userId is a boxed Long, so this is remove(Object) and drops the matched
                    // value, not an index. Removing it means a second row with the same id falls
                    // through to CC: with toIds [5] and ccIds [5], the first USERID 5 row becomes
                    // "to" and the second "cc". Callers therefore pass fresh lists.
                    toIds.remove(userId);
                }
                else if(ccIds.contains(userId))
                {
                    typeRow.set(columnName, "cc");
                    ccIds.remove(userId);
                }
                doObj.updateRow(typeRow);
            }
        }
    }

    public void setUserRefUdfNotifyTypeinDO(DataObject doObj, String tableName, String columnName, String compareColumnName, HashSet<String> toIds, HashSet<String> ccIds) throws Exception
    {
        if(doObj!=null && doObj.containsTable(tableName))
        {
            Iterator userItr =  doObj.getRows(tableName);
            while(userItr.hasNext())
            {
                Row typeRow = (Row)userItr.next();
                // String.valueOf turns a null column value into "null", so a null never reaches
                // startsWith.
                String fieldXpath = String.valueOf(typeRow.get(compareColumnName));
                JSONObject UDF_XPATH_JSON = null;
                // A value stored as a JSON object is reduced to its "id" string, e.g.
                // {"id":"udf_1"} becomes "udf_1"; a JSON object without "id" makes getString
                // throw.
                if(fieldXpath.startsWith("{"))
                {
                    UDF_XPATH_JSON = new JSONObject(fieldXpath);
                    fieldXpath = UDF_XPATH_JSON.getString("id");
                }
                if(toIds.contains(fieldXpath))
                {
                    typeRow.set(columnName, "to");
                    // The UDF_XPATH column is always rewritten with the plain id, whatever
                    // compareColumnName was passed, so matched rows end up storing the id rather
                    // than the JSON text.
                    typeRow.set("UDF_XPATH", fieldXpath);
                    // As in setNotifyFieldTypeInDO, a matched id is removed so a duplicate row can
                    // only match the other side. These sets are mutated in place.
                    toIds.remove(fieldXpath);
                }
                else if(ccIds.contains(fieldXpath))
                {
                    typeRow.set(columnName, "cc");
                    typeRow.set("UDF_XPATH", fieldXpath);
                    ccIds.remove(fieldXpath);
                }
                doObj.updateRow(typeRow);
            }
        }
    }

    public void setUserNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception
    {
        HashMap<Long, JSONObject> toUsers = notifyAction.getNotifyArrAsMap(notifyAction.getTOUsers());
        HashMap<Long, JSONObject> ccUsers = notifyAction.getNotifyArrAsMap(notifyAction.getCCUsers());
        // The key sets are copied into new ArrayLists because setNotifyFieldTypeInDO removes
        // matched ids from the lists it receives.
        setNotifyFieldTypeInDO(doObj, "WF_Notify_Users", "TYPE", "USERID", new ArrayList(toUsers.keySet()), new ArrayList(ccUsers.keySet()));
    }

    public void setPlaceHolderNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception
    {
        HashMap<Long, JSONObject> toPlaceHolders = notifyAction.getNotifyArrAsMap(notifyAction.getTOPlaceholders());
        HashMap<Long, JSONObject> ccPlaceHolders = notifyAction.getNotifyArrAsMap(notifyAction.getCCPlaceholders());
        setNotifyFieldTypeInDO(doObj,"WF_Notify_PlaceHolders", "TYPE", "PLACEHOLDERID", new ArrayList(toPlaceHolders.keySet()), new ArrayList(ccPlaceHolders.keySet()));
    }

    public void setOrgRoleNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception
    {
        HashMap<Long, JSONObject> toOrgRoles = notifyAction.getNotifyArrAsMap(notifyAction.getTOOrgRoles());
        HashMap<Long, JSONObject> ccOrgRoles = notifyAction.getNotifyArrAsMap(notifyAction.getCCOrgRoles());
        setNotifyFieldTypeInDO(doObj,"WF_Notify_Org_Roles", "TYPE", "ORG_ROLEID", new ArrayList(toOrgRoles.keySet()), new ArrayList(ccOrgRoles.keySet()));
    }

    public void setUserRefUdfNotifyTypeInDO(DataObject doObj, WFNotificationBean notifyAction) throws Exception
    {
        HashSet<String> toUserRefUdf = notifyAction.getUserRefUdfNotifyAsSet(notifyAction.getTOUserRefUdf());
        HashSet<String> ccUserRefUdf = notifyAction.getUserRefUdfNotifyAsSet(notifyAction.getCCUserRefUdf());
        // The sets built here are handed over directly and get emptied as rows match; they are not
        // reused afterwards.
        setUserRefUdfNotifyTypeinDO(doObj,"WF_Notify_Additional_Fields", "TYPE", "UDF_XPATH", toUserRefUdf, ccUserRefUdf);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        // The superclass builds the bean first; each setter below then splits a combined array
        // into TO and CC using the TYPE column of the matching table.
        WFNotificationBean notifyBean = (WFNotificationBean)super.convertToJSON(apiRequest, dobj);
        setNotifyUserInBean(dobj, notifyBean);
        setNotifyPlaceHoldersInBean(dobj, notifyBean);
        setNotifyOrgRolesInBean(dobj, notifyBean);
        setNotifyUserRefUdfInBean(dobj, notifyBean);
        // The notify_* keys are dropped from the returned bean only after all four setters have
        // run.
        notifyBean.remove("notify_users");
        notifyBean.remove("notify_org_roles");
        notifyBean.remove("notify_placeholders");
        notifyBean.remove("notify_user_ref_udf");
        return notifyBean;
    }

    public HashMap<String, JSONArray> getTOAndCCArrayFromDO(DataObject dobj, String tablename, String columnName, String compareColoumn, HashMap<Long, JSONObject> objMap) throws Exception
    {
        // A null DataObject yields null rather than a map; callers check for that.
        if(dobj!=null)
        {
            HashMap<String, JSONArray> toAndCcMap = new HashMap<String, JSONArray>();
            toAndCcMap.put("to", new JSONArray());
            toAndCcMap.put("cc", new JSONArray());
            // The loop walks a copy of the two keys while the map's values are replaced inside it.
            HashSet<String> typeSet = new HashSet(toAndCcMap.keySet());
            for(String type : typeSet)
            {
                // If the table is absent, both "to" and "cc" stay as the empty arrays put above,
                // so callers can always call length() on them.
                if(dobj.containsTable(tablename))
                {
                    JSONArray objArr = new JSONArray();
                    Criteria toCrit = new Criteria(Column.getColumn(tablename, columnName), type, QueryConstants.EQUAL, false);
                    Iterator toItr = dobj.getRows(tablename, toCrit);
                    while(toItr.hasNext())
                    {
                        Row toRow = (Row)toItr.next();
                        // Only ids present in objMap are emitted, as their JSON objects from the
                        // map. Example: rows USERID 5 TYPE "to" and USERID 7 TYPE "cc" with objMap
                        // {5:A, 7:B, 9:C} give to [A] and cc [B]; 9 has no row and is dropped.
                        Long id = (Long)toRow.get(compareColoumn);
                        if(objMap.containsKey(id))
                        {
                            objArr.put(objMap.get(id));
                        }
                    }
                    toAndCcMap.put(type,objArr);
                }
            }
            return toAndCcMap;
        }
        return null;
    }

    public HashMap<String, JSONArray> getUserRefUdfTOAndCCArrayFromDO(DataObject dobj, String tablename, String columnName, String compareColoumn, HashSet<String> userRefUdfSet) throws Exception
    {
        if(dobj!=null)
        {
            HashMap<String, JSONArray> toAndCcMap = new HashMap<String, JSONArray>();
            toAndCcMap.put("to", new JSONArray());
            toAndCcMap.put("cc", new JSONArray());
            HashSet<String> typeSet = new HashSet<>(toAndCcMap.keySet());
            for(String type : typeSet)
            {
                if(dobj.containsTable(tablename))
                {
                    JSONArray objArr = new JSONArray();
                    Criteria toCrit = new Criteria(Column.getColumn(tablename, columnName), type, QueryConstants.EQUAL, false);
                    Iterator toItr = dobj.getRows(tablename, toCrit);
                    while(toItr.hasNext())
                    {
                        Row toRow = (Row)toItr.next();
                        // The column value is cast to String, so this expects UDF_XPATH to hold
                        // plain strings; matching values are emitted as those strings, not as JSON
                        // objects.
                        String udfXpath = (String)toRow.get(compareColoumn);
                        if(userRefUdfSet.contains(udfXpath))
                        {
                            objArr.put(udfXpath);
                        }
                    }
                    toAndCcMap.put(type,objArr);
                }
            }
            return toAndCcMap;
        }
        return null;
    }

    public void setNotifyUserInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception
    {
        // Nothing is split when the combined array is null or empty.
        if(notifyBean.getAllUsers()!=null && notifyBean.getAllUsers().length()>0)
        {
            HashMap<Long, JSONObject> userMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllUsers());
            HashMap<String, JSONArray> userTOAndCCMap = getTOAndCCArrayFromDO(dobj, "WF_Notify_Users", "TYPE", "USERID", userMap);
            if(userTOAndCCMap!=null )
            {
                // TO and CC are replaced only when the split produced entries, so an empty side
                // leaves whatever the bean already held for it.
                if(userTOAndCCMap.get("to").length()>0) { notifyBean.setTOUsers(userTOAndCCMap.get("to")); }
                if(userTOAndCCMap.get("cc").length()>0) { notifyBean.setCCUsers(userTOAndCCMap.get("cc")); }
            }
        }
    }

    public void setNotifyOrgRolesInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception
    {
        // Same pattern as setNotifyUserInBean, applied to the WF_Notify_Org_Roles table keyed by
        // ORG_ROLEID.
        if(notifyBean.getAllOrgRoles()!=null && notifyBean.getAllOrgRoles().length()>0)
        {
            HashMap<Long, JSONObject> orgRoleMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllOrgRoles());
            HashMap<String, JSONArray> orgTOAndCCMap = getTOAndCCArrayFromDO(dobj, "WF_Notify_Org_Roles", "TYPE", "ORG_ROLEID", orgRoleMap);
            if(orgTOAndCCMap!=null)
            {
                if(orgTOAndCCMap.get("to").length()>0) { notifyBean.setTOOrgRoles(orgTOAndCCMap.get("to")); }
                if(orgTOAndCCMap.get("cc").length()>0) { notifyBean.setCCOrgRoles(orgTOAndCCMap.get("cc")); }
            }
        }
    }

    public void setNotifyUserRefUdfInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception
    {
        if(notifyBean.getAllUserRefUdf()!=null && notifyBean.getAllUserRefUdf().length()>0)
        {
            // User-reference UDFs are matched as a set of string ids rather than a map of JSON
            // objects, so the rebuilt arrays contain strings.
            HashSet<String> userRefUdf = notifyBean.getUserRefUdfNotifyAsSet(notifyBean.getAllUserRefUdf());
            HashMap<String, JSONArray> udfTOAndCCMap = getUserRefUdfTOAndCCArrayFromDO(dobj, "WF_Notify_Additional_Fields", "TYPE", "UDF_XPATH", userRefUdf);
            if(udfTOAndCCMap!=null)
            {
                if(udfTOAndCCMap.get("to").length()>0) { notifyBean.setTOUserRefUdf(udfTOAndCCMap.get("to")); }
                if(udfTOAndCCMap.get("cc").length()>0) { notifyBean.setCCUserRefUdf(udfTOAndCCMap.get("cc")); }
            }
        }
    }

    public void setNotifyPlaceHoldersInBean(DataObject dobj, WFNotificationBean notifyBean) throws Exception
    {
        // Same pattern as setNotifyUserInBean, applied to the WF_Notify_PlaceHolders table keyed
        // by PLACEHOLDERID.
        if(notifyBean.getAllPlaceholders()!=null && notifyBean.getAllPlaceholders().length()>0)
        {
            HashMap<Long, JSONObject> placeHolderMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllPlaceholders());
            HashMap<String, JSONArray> placeHolderTOAndCCMap = getTOAndCCArrayFromDO(dobj, "WF_Notify_PlaceHolders", "TYPE", "PLACEHOLDERID", placeHolderMap);
            if(placeHolderTOAndCCMap!=null)
            {
                if(placeHolderTOAndCCMap.get("to").length()>0) { notifyBean.setTOPlaceholders(placeHolderTOAndCCMap.get("to")); }
                if(placeHolderTOAndCCMap.get("cc").length()>0) { notifyBean.setCCPlaceholders(placeHolderTOAndCCMap.get("cc")); }
            }
        }
    }

    public JSONArray getAllValuesAsArr(JSONArray toArray, JSONArray ccArray) throws Exception
    {
        // The result is never null: null or empty inputs add nothing, so two empty inputs give an
        // empty array. TO entries come first, then CC, and duplicates are kept.
        JSONArray valueArray = new JSONArray();
        if(toArray!=null && toArray.length()>0)
        {
            for(int i=0;i<toArray.length(); i++)
            {
                Object arrObj = toArray.get(i);
                if(arrObj instanceof String)
                {
                    valueArray.put((String)arrObj);
                }
                else
                {
                    // Any element that is not a String is cast to JSONObject, so a number or
                    // nested array here throws ClassCastException.
                    valueArray.put((JSONObject)arrObj);
                }
            }
        }
        if(ccArray!=null && ccArray.length()>0)
        {
            for(int i=0;i<ccArray.length(); i++)
            {
                Object arrObj = ccArray.get(i);
                if(arrObj instanceof String)
                {
                    valueArray.put((String)arrObj);
                }
                else
                {
                    valueArray.put((JSONObject)arrObj);
                }
            }
        }
        return valueArray;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        WFNotificationBean inputJSON = (WFNotificationBean)apiRequest.inputData.getCurrentBeanObject();
        JSONArray userArray = getAllValuesAsArr(inputJSON.getTOUsers(), inputJSON.getCCUsers());
        // Unlike convertToDO, the combined field is always set here, to an empty array when TO and
        // CC are both empty, so the edit sees an explicit empty list instead of the client's
        // value.
        if(userArray.length()>0) { inputJSON.setAllUsers(userArray); }
        else { inputJSON.setAllUsers(new JSONArray()); }
        JSONArray orgRolesArray = getAllValuesAsArr(inputJSON.getTOOrgRoles(), inputJSON.getCCOrgRoles());
        if(orgRolesArray.length()>0){ inputJSON.setAllOrgRoles(orgRolesArray); }
        else { inputJSON.setAllOrgRoles(new JSONArray()); }
        JSONArray placeHoldersArray = getAllValuesAsArr(inputJSON.getTOPlaceholders(), inputJSON.getCCPlaceholders());
        if(placeHoldersArray.length()>0){ inputJSON.setAllPlaceholders(placeHoldersArray); }
        else { inputJSON.setAllPlaceholders(new JSONArray()); }
        JSONArray userRefUdfArray = getAllValuesAsArr(inputJSON.getTOUserRefUdf(), inputJSON.getCCUserRefUdf());
        if(userRefUdfArray.length()>0){ inputJSON.setAllUserRefUdf(userRefUdfArray); }
        else { inputJSON.setAllUserRefUdf(new JSONArray()); }
        // The superclass update must finish before tagging, since the TYPE values are written onto
        // the rows it leaves in dobj.
        super.updateDOForEdit(apiRequest, dobj);
        if(dobj!=null && dobj.containsTable("WFNotificationAction"))
        {
            setUserNotifyTypeInDO(dobj, inputJSON);
            setPlaceHolderNotifyTypeInDO(dobj, inputJSON);
            setOrgRoleNotifyTypeInDO(dobj, inputJSON);
            setUserRefUdfNotifyTypeInDO(dobj, inputJSON);
        }
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        // Fetches the record through a full GET API call for this entity and id, made as the
        // current request's user.
        APIRequest apiReq = SDPAPIUtil.invokeAPICall(entity.getName(), id,EntityOperation.GET ,null,null ,null , true, APIContext.getAPIRequest().userId, true, null);
        if(SDPAPIUtil.isAPICallSuccessfull(apiReq) && apiReq.result != null)
        {
            // On success, internal fields are stripped before the bean is returned; a failed call
            // or empty result gives null.
            apiReq.result.removeInternalFields(apiReq.entity);
            WFNotificationBean notifyBeanObj = (WFNotificationBean) apiReq.er.getData();
            return notifyBeanObj;
        }
        return null;
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception
    {
        // Only sub-requests inherit state. Each of the three workflow transient values is copied
        // from the parent only when set there, and this must happen before super.handleAPICall
        // processes the request.
        if(request.isSubRequest())
        {
            APIRequest parentRequest = ((APIRequest.SubApiRequest)request).getParentRequest();
            if(parentRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT") != null){
                request.setTransientValue("WFRULE_TRANSIENT_OBJECT", parentRequest.getTransientValue("WFRULE_TRANSIENT_OBJECT"));
            }
            if(parentRequest.getTransientValue("WORKFLOW_META_DETAILS") != null){
                request.setTransientValue("WORKFLOW_META_DETAILS", parentRequest.getTransientValue("WORKFLOW_META_DETAILS"));
            }
            if(parentRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT")!=null)
            {
                request.setTransientValue("WFACTION_TRANSIENT_OBJECT", parentRequest.getTransientValue("WFACTION_TRANSIENT_OBJECT"));
            }
        }
        super.handleAPICall(request);
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(entity);
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        // Fields whose table is missing from newdo are left out of the partial bean entirely.
        for (Field field : partialFields) {
            // Collection fields collect the column value from every row of their table into an
            // array, in iteration order; other fields take only the first row's value.
            if (field.isCollection() && newdo.containsTable(field.getTableName())) {
                Iterator itr = newdo.getRows(field.getTableName());
                JSONArray val = new JSONArray();
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Object value = r.get(field.getColumnName());
                    val.put(value);
                }
                partialObject.put(field, val);
            } else if (newdo.containsTable(field.getTableName())) {
                Object val =newdo.getFirstValue(field.getTableName(),field.getColumnName());
                partialObject.put(field, val);
            }
        }
        return partialObject;
    }

    @Override
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        /*
         * This method make validation check possible in case of workflow subrequest during updating WFApprovalAction
         * */
        if(entity.equals(Entity.getByName("wfapprovalaction"))){
            return false;
        }
        // Every other entity keeps the superclass behaviour.
        return super.skipFieldDiffValidationForUpdate(oldBean, withChanges);
    }

    @Override
    public Field getPrimaryField(Entity entity)
    {
        // The primary field is looked up on the entity passed in, not on this handler's own
        // entity, and is always the one named "id".
        return EntityFields.getFieldByName(entity, "id");
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // A missing InputData is treated as having no context parameter, so nothing is hidden.
        String contextParam = inputData != null ? inputData.getContextParam() : null;

        // In the wfapprovalaction context, fields referring to the placeholder entity and the
        // notify_cc field are excluded from the meta info; every other field follows the
        // superclass rule.
        if ("wfapprovalaction".equals(contextParam) && ("placeholder".equals(field.getRefEntityName()) || "notify_cc".equals(field.getName()))) {
            return false;
        }

        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
}
