/*
 * Static helpers behind XPathToken that resolve path navigation by issuing internal API requests
 * directly through an entity's handler. Each call builds InputData, plus NavigationInfo parsed
 * from a URL where one is given, wraps them in an APIRequest and runs it through
 * getAPIResultForAPIRequest. That method invokes the handler and reads the result back from the
 * request object. The two list helpers page 100 rows at a time until list_info reports no more
 * rows. Most failures are logged and returned as null or a partial array, while getList,
 * getNavigationInfo and both getAPIResultFormJSON overloads let exceptions propagate.
 */
package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class XPathUtil {

    private static final Logger LOGGER = Logger.getLogger(XPathUtil.class.getName());

    /**
     * Overwrites start_index and row_count in the caller's listInfo on each page, and then
     * advances by the row_count the server reports: 1, then 101 after a full page of 100.
     */
    public static JSONArray getEntityBeanObjects(Entity entity, JSONObject listInfo) {
        try {
            int startIndex = 1;
            boolean hasMoreRows = false;

            /**
             * Fetch all records in batches of 100.
             */
            JSONArray objects = new JSONArray();
            do {
                listInfo.put("start_index", startIndex);
                listInfo.put("row_count", 100);

                InputData inputData = new InputData(entity, listInfo);
                APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
                // These internal fetches skip authorization and basic validation through the
                // request policy.
                apiRequest.requestPolicy.skipAuthorization = true;
                apiRequest.requestPolicy.skipBasicValidation = true;

                APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
                if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    result.er.getResultJSON(EntityOperation.GET).getJSONArray(entity.getPluralName()).forEach(objects::put);
                    hasMoreRows = result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
                    startIndex += result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getInt("row_count");
                } else {
                    if (result.er == null) {
                        LOGGER.log(Level.SEVERE, "Error while fetching full list of records...");
                    } else {
                        LOGGER.log(Level.SEVERE, "Error while fetching full list of records...Failed with response: {0}", new Object[]{result.er.getResultJSON(EntityOperation.GET).toString()});
                    }
                    // A failed page returns the rows gathered so far, while an exception returns
                    // null instead.
                    return objects;
                }
            } while (hasMoreRows);

            return objects;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while retrieving EntityBeanObject(s) for entity: ".concat(entity.getName()), ex);
            return null;
        }
    }

    /**
     * Fetches one record by id, adding navigation info only when the entity has a path, and reads
     * it from the response key named after the entity.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) {
        try {
            Entity entity = Entity.getByName(entityName);
            InputData inputData = new InputData(null, entity, entityId);
            NavigationInfo navInfo = entity.getPath() == null ? null : getNavigationInfo(entity.getPath());
            APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET);
            apiRequest.requestPolicy.skipAuthorization = true;
            apiRequest.requestPolicy.skipBasicValidation = true;
            APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
            if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                return (EntityBeanObject) result.er.getResultJSON(EntityOperation.GET).getJSONObject(entity.getName());
            }
            return null;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while retrieving EntityBeanObject for entity: ".concat(entityName), ex);
            return null;
        }
    }

    /**
     * The handler fills apiRequest.result as its output, so the result is read back from the same
     * request object.
     */
    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception {
        APIHandler handler = entity.getHandlerInstance();
        handler.handleAPICall(apiRequest);
        return apiRequest.result;
    }

    /**
     * @param entityName - name of the entity to be fetched
     * @param responseKey - key name with the fetched list.
     * @param url - url of the request to fetch the entity bean objects
     * @param searchCriteriaOrFields - search fields or search criteria
     * @return JSONArray of EntityBeanObjects fetched
     */
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields) throws Exception {
        JSONArray list = new JSONArray();
        // Unlike getEntityBeanObjects, the start index advances by the fixed 100, not by the count
        // returned.
        Long startIndex = 1L, rowCount = 100L;
        boolean hasMoreRows = true;
        while (hasMoreRows) {
            JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", rowCount);
            if (searchCriteriaOrFields != null) {
                // An object with both "field" and "condition" keys is sent as search_criteria; any
                // other object is sent as search_fields.
                if (searchCriteriaOrFields.has("field") && searchCriteriaOrFields.has("condition")) {
                    listInfo.put("search_criteria", searchCriteriaOrFields);
                } else {
                    listInfo.put("search_fields", searchCriteriaOrFields);
                }
            }

            APIResult result = XPathUtil.getAPIResultFormJSON(null, EntityOperation.GET, entityName, null,
                    url, listInfo);
            if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                JSONArray currentList = result.er.getResultJSON(EntityOperation.GET).getJSONArray(responseKey);
                for (int i = 0; i < currentList.length(); i++) {
                    // Each raw row is wrapped as a new bean of entityName, with the entity looked
                    // up again for every row.
                    list.put(EntityBeanObject.getNewBeanObject((Entity.getByName(entityName)), currentList.getJSONObject(i)));
                }
                hasMoreRows = result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
                if (hasMoreRows) {
                    startIndex += rowCount;
                }
            } else {
                // Any failed page discards the earlier pages and returns null.
                return null;
            }
        }
        return list;
    }

    /**
     * Request data is deep-copied by re-parsing its text, so the handler never receives the
     * caller's object; navigation is always parsed from apiURL.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, JSONObject listinfo) throws Exception { // NO I18n
        ListInfo listInfo = new ListInfo(listinfo);
        com.calvodex.sdpod.v3api.entity.Entity entity
                = com.calvodex.sdpod.v3api.entity.Entity.getByName(entityName);
        InputData inputData
                = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityId, true);
        if (listInfo != null) {
            inputData.listInfoObj = listInfo;
        }
        com.calvodex.sdpod.v3api.handler.NavigationInfo navInfo = getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, false, null);
        return XPathUtil.getAPIResultForAPIRequest(entity, apiRequest);
    }

    /**
     * Delegates URL parsing to EntityLocator and keeps only the navigation part.
     */
    public static com.calvodex.sdpod.v3api.handler.NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
        return com.calvodex.sdpod.v3api.entity.EntityLocator.getURIParseResult(path).navigationInfo;
    }

    /**
     * Input is chosen in this order: custom operation name, JSON array input, multiple ids, then a
     * single id. A new transaction stays at the request's own setting unless beginNewTxn is false.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, Long[] entityIds, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray, boolean isImport, Long userid, ListInfo listInfo, boolean beginNewTxn, String convenienceOperationName, boolean trackInputKeys) throws Exception {
        com.calvodex.sdpod.v3api.entity.Entity entity;
        InputData inputData;
        com.calvodex.sdpod.v3api.handler.NavigationInfo navInfo;

        entity = com.calvodex.sdpod.v3api.entity.Entity.getByName(entityName);

        if (convenienceOperationName != null) {
            inputData = InputData.getInputDataForCustomOperation(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityId);
        } else if (isJSONArray) {
            inputData = new InputData(pJSON != null ? new JSONArray(pJSON.toString()) : null, entity, null, trackInputKeys);
        } else if (entityIds != null) {
            inputData = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityIds, trackInputKeys);
        } else {
            inputData = new InputData(pJSON != null ? new JSONObject(pJSON.toString()) : null, entity, entityId, trackInputKeys);
        }
        if (listInfo != null) {
            inputData.listInfoObj = listInfo;
        }
        navInfo = getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, isImport, userid);
        if (!beginNewTxn) {
            apiRequest.beginNewTxn = false;
        }
        apiRequest.convenienceOperationName = convenienceOperationName;
        return XPathUtil.getAPIResultForAPIRequest(entity, apiRequest);
    }

    /**
     * Looks for an entity operation whose name equals operationName and whose method is "get",
     * runs it on the object's id as a custom operation, and normalises the result to a JSONArray.
     */
    public static JSONArray checkAndGetOperation(Entity entity, String operationName, EntityBeanObject object) throws Exception {
        for(Object operation : entity.getOperations()) {
            if (((JSONObject)operation).optString("name").equals(operationName) && ((JSONObject)operation).optString("method").equals("get")) {
                APIResult result = getAPIResultFormJSON(object.getId(), null, EntityOperation.GET, entity.getName(),
                        new JSONObject(),
                        entity.getPath(), false,
                        false, null, null, true, operationName, false);
                JSONObject resultJSON = result.er.getResultJSON(EntityOperation.GET);
                Object children = resultJSON.opt(operationName);
                // When no key has the operation's name, the first key met in iteration that is not
                // response metadata is used.
                if (children == null) {
                    // Fall back to the first key that is not response metadata
                    for(String key : resultJSON.keySet()) {
                        if (!"response_status".equals(key) && !"list_info".equals(key)) {
                            children = resultJSON.opt(key);
                            break;
                        }
                    }
                }
                if(children == null) {
                    return null;
                } else if (children instanceof JSONArray) {
                    return (JSONArray) children;
                } else if (children instanceof JSONObject[]) {
                    return new JSONArray(children);
                } else {
                    return new JSONArray().put(children);
                }
            }
        }
        // No matching operation yields an empty array, not null, so readSingleObject returns an
        // empty result.
        return new JSONArray();
    }

    /**
     * Without a base URL the entity path is used: path "/requests", id 5, field "tasks" gives
     * "/requests/5/tasks". A given "/requests/5/tasks" with task id 9 and field "worklogs" gives
     * "/requests/5/tasks/9/worklogs". obj must be an EntityBeanObject.
     */
    public static String getURLFor(Entity entity, Field field, JSONObject obj, String url) {
        url = url == null? entity.getPath() : url;

        url = url + "/" + ((EntityBeanObject)obj).getId() + "/" + field.getName();
        return url;
    }
}
