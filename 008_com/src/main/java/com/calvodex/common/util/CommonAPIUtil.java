package com.calvodex.common.util;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.URIParseResult;

/**
 * Calls of the v3 API from inside the program, through the same handlers as a request from outside;
 * with the framework's helpers (APIFrameworkUtil) at hand for the service desk's API util.
 */
public class CommonAPIUtil extends APIFrameworkUtil {

    /**
     * Runs the operation (or the convenience operation, with its parameter) on the entity's record (or
     * records) with the input, for the user, under the given policy (skipping authorization or basic
     * validation, as from a client, tracking the input's keys, as an import, with those validations),
     * with the transient values set; returns the request, its result in it.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
            String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient,
            Long userId, Boolean trackKeys, HashMap transientValues, Boolean isImport, String reqPath, String firstTokenInPath,
            List<APIRequestValidator.ValidationType> validations) throws Exception {
        Entity entity = Entity.getByName(entityName);
        InputData input = new InputData(inputData == null ? new JSONObject() : inputData, entity, entityId, !Boolean.FALSE.equals(trackKeys));
        return run(input, navigationInfo, operation, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientValues, isImport, reqPath, firstTokenInPath, validations);
    }

    /**
     * Runs the operation on several records at once: a list of records to add (a JSONArray), the
     * values to set on each of the records (a JSONObject), or none (e.g. to delete them); the request
     * path, when given, places them under their parent and names the convenience operation.
     */
    public static APIRequest invokeBulkOperation(String entityName, Long[] entityIds, EntityOperation operation, Object inputData, String reqPath,
            Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Long userId,
            Boolean trackKeys, Boolean fromClient, HashMap transientValues, Boolean isImport) throws Exception {
        Entity entity = Entity.getByName(entityName);
        boolean track = !Boolean.FALSE.equals(trackKeys);
        InputData input = inputData instanceof JSONArray ? new InputData((JSONArray) inputData, entity, entityIds, track)
                : new InputData(inputData == null ? new JSONObject() : (JSONObject) inputData, entity, entityIds, track);
        NavigationInfo navigationInfo = null;
        String firstTokenInPath = null;
        if (reqPath != null && !reqPath.isEmpty()) {
            URIParseResult parsed = EntityLocator.getURIParseResult(reqPath);
            navigationInfo = parsed.navigationInfo;
            firstTokenInPath = parsed.firstTokenInPath;
            if (parsed.convenienceOperationName != null) {
                convenienceOperation = parsed.convenienceOperationName;
                convenienceOperationParam = parsed.convenienceOperationParam;
            }
        }
        return run(input, navigationInfo, operation, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientValues, isImport, reqPath, firstTokenInPath, null);
    }

    private static APIRequest run(InputData input, NavigationInfo navigationInfo, EntityOperation operation, String convenienceOperation, String convenienceOperationParam,
            Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientValues, Boolean isImport,
            String reqPath, String firstTokenInPath, List<APIRequestValidator.ValidationType> validations) throws Exception {
        APIRequest apiRequest = APIRequest.getInstance(input, navigationInfo, Boolean.TRUE.equals(skipBasicValidation), operation, Boolean.TRUE.equals(isImport), userId);
        apiRequest.convenienceOperationName = convenienceOperation;
        apiRequest.convenienceOperationParam = convenienceOperationParam;
        apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
        apiRequest.requestPolicy.fromClient = Boolean.TRUE.equals(fromClient);
        apiRequest.requestPolicy.trackInputKeys = !Boolean.FALSE.equals(trackKeys);
        if (validations != null) {
            validations.forEach(apiRequest.requestPolicy::includeValidation);
        }
        if (transientValues != null) {
            for (Object key : transientValues.keySet()) {
                apiRequest.setTransientValue(String.valueOf(key), transientValues.get(key));
            }
        }
        apiRequest.reqPath = reqPath;
        apiRequest.firstTokenInPath = firstTokenInPath;
        apiRequest.getAPIHandler().handleAPICall(apiRequest);
        return apiRequest;
    }

    /** The address of the client: the first of X-Forwarded-For behind a proxy, else the connection's. */
    public static String getClientIP(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return forwarded != null && !forwarded.trim().isEmpty() ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
    }
}
