/*
 * Builds v3 API requests inside the program and runs them. The shorter invokeAPICall overloads
 * pass nulls and false down to the longest one, which chooses the InputData form and creates the
 * APIRequest. invokeBulkOperation does the same for several ids, and first parses reqPath into
 * navigation info. Both end in handle, which copies the arguments onto the request and its policy,
 * adds validations and transient values, joins an active transaction and calls the entity's
 * handler. A failure inside handle is logged and left on the returned request instead of being
 * thrown.
 */
package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.persistence.DataAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The program's own calls of the v3 API (SDPAPIUtil extends it): a request is built for the entity,
 * as the API servlet builds a client's, and run through the entity's handler; the framework's
 * helpers (APIFrameworkUtil) come with it.
 */
public class CommonAPIUtil extends APIFrameworkUtil {

	private static final Logger LOGGER = Logger.getLogger(CommonAPIUtil.class.getName());

	/**
	 * Same as the longest overload with no request path, no first path token, no extra validations
	 * and isRetrospectiveImport false.
	 */
	public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport) throws Exception {
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, null, null, null);
	}

	/**
	 * Adds the request path, the first path token and the validations, and passes
	 * isRetrospectiveImport as false.
	 */
	public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, String reqPath, String firstTokenInPath, List<APIRequestValidator.ValidationType> validations) throws Exception {
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, convenienceOperation, convenienceOperationParam, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport, reqPath, firstTokenInPath, validations, false);
	}

	/** As above; isRetrospectiveImport marks an import that writes the records' past (requestPolicy.isRetrospectiveImport). */
	public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient, Long userId, Boolean trackKeys, HashMap transientObj, Boolean isImport, String reqPath, String firstTokenInPath, List<APIRequestValidator.ValidationType> validations, boolean isRetrospectiveImport) throws Exception {
		Entity entity = Entity.getByName(entityName);
		// A non-null convenienceOperation makes a custom-operation input, which is built without
		// trackKeys; otherwise trackKeys counts only when it is Boolean.TRUE, so null means false.
		InputData input = convenienceOperation != null ? InputData.getInputDataForCustomOperation(inputData, entity, entityID) : new InputData(inputData, entity, entityID, Boolean.TRUE.equals(trackKeys));
		// Boolean.TRUE.equals turns each nullable Boolean into a plain flag, e.g.
		// skipBasicValidation null gives false.
		APIRequest apiRequest = APIRequest.getInstance(input, navInfo, Boolean.TRUE.equals(skipBasicValidation), operationName, Boolean.TRUE.equals(isImport), userId);
		// Only this path sets the flag; invokeBulkOperation leaves whatever value the new
		// request's policy holds.
		apiRequest.requestPolicy.isRetrospectiveImport = isRetrospectiveImport;
		return handle(entity, apiRequest, reqPath, firstTokenInPath, convenienceOperation, convenienceOperationParam, skipAuthorization, fromClient, trackKeys, transientObj, validations);
	}

	/**
	 * An operation on several records at once: the input is a JSONArray (one object a record) or
	 * one JSONObject for every record of entityIDs.
	 */
	public static APIRequest invokeBulkOperation(String entityName, Long[] entityIDs, EntityOperation operationName, Object inputData, String reqPath, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Long userId, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport) throws Exception {
		return invokeBulkOperation(entityName, entityIDs, operationName, inputData, reqPath, skipAuthorization, skipBasicValidation, convenienceOperation, convenienceOperationParam, userId, trackKeys, fromClient, transientObj, isImport, null);
	}

	/** As above, with the validation types that each record's request runs (null: the framework's defaults). */
	public static APIRequest invokeBulkOperation(String entityName, Long[] entityIDs, EntityOperation operationName, Object inputData, String reqPath, Boolean skipAuthorization, Boolean skipBasicValidation, String convenienceOperation, String convenienceOperationParam, Long userId, Boolean trackKeys, Boolean fromClient, HashMap transientObj, Boolean isImport, List<APIRequestValidator.ValidationType> validations) throws Exception {
		Entity entity = Entity.getByName(entityName);
		NavigationInfo navInfo = null;
		String firstTokenInPath = null;
		// Without reqPath, navInfo and firstTokenInPath stay null; with one, both come from
		// EntityLocator's parse of it.
		if (StringUtils.isNotEmpty(reqPath)) {
			URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
			navInfo = uriParseResult.navigationInfo;
			firstTokenInPath = uriParseResult.firstTokenInPath;
		}
		boolean track = Boolean.TRUE.equals(trackKeys);
		// Anything that is not a JSONObject is cast to JSONArray, so an input of any other
		// non-null type throws ClassCastException here.
		InputData input = inputData instanceof JSONObject ? new InputData((JSONObject) inputData, entity, entityIDs, track) : new InputData((JSONArray) inputData, entity, entityIDs, track);
		APIRequest apiRequest = APIRequest.getInstance(input, navInfo, Boolean.TRUE.equals(skipBasicValidation), operationName, Boolean.TRUE.equals(isImport), userId);
		return handle(entity, apiRequest, reqPath, firstTokenInPath, convenienceOperation, convenienceOperationParam, skipAuthorization, fromClient, trackKeys, transientObj, validations);
	}

	/** The address the request came from. */
	public static String getClientIP(HttpServletRequest request) {
		// Returns the connection's peer address as the servlet container reports it; forwarding
		// headers are not read.
		return request.getRemoteAddr();
	}

	/**
	 * Runs the request through the entity's handler, inside the caller's transaction when one is
	 * active on the thread; a failure is kept on the request as its failure message.
	 */
	private static APIRequest handle(Entity entity, APIRequest apiRequest, String reqPath, String firstTokenInPath, String convenienceOperation, String convenienceOperationParam, Boolean skipAuthorization, Boolean fromClient, Boolean trackKeys, HashMap transientObj, List<APIRequestValidator.ValidationType> validations) {
		// These fields are set even when the argument is null, so a missing path or convenience
		// operation is written as null.
		apiRequest.reqPath = reqPath;
		apiRequest.firstTokenInPath = firstTokenInPath;
		apiRequest.convenienceOperationName = convenienceOperation;
		apiRequest.convenienceOperationParam = convenienceOperationParam;
		// Each nullable Boolean becomes false unless it is Boolean.TRUE.
		apiRequest.requestPolicy.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
		apiRequest.requestPolicy.fromClient = Boolean.TRUE.equals(fromClient);
		apiRequest.requestPolicy.trackInputKeys = Boolean.TRUE.equals(trackKeys);
		// Each listed validation is included in turn; a null list adds none.
		if (validations != null) {
			for (APIRequestValidator.ValidationType validation : validations) {
				apiRequest.requestPolicy.includeValidation(validation);
			}
		}
		if (transientObj != null) {
			// Keys are stored by their toString, so a Long key 5 becomes "5"; a null key throws
			// NullPointerException before the handler runs.
			for (Object entry : transientObj.entrySet()) {
				Map.Entry pair = (Map.Entry) entry;
				apiRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}
		try {
			// When the thread already has an active transaction, beginNewTxn is cleared so the
			// handler works inside it; any other status leaves the request's own setting.
			if (DataAccess.getTransactionManager().getStatus() == Status.STATUS_ACTIVE) {
				apiRequest.beginNewTxn = false;
			}
			entity.getHandlerInstance().handleAPICall(apiRequest);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			apiRequest.er.addMessages(messages);
			apiRequest.er.getResultJSON(apiRequest.operation);
		}
		// The same request object is returned on success and on failure.
		return apiRequest;
	}
}
