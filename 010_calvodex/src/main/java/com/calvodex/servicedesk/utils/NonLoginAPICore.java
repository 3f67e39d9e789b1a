/*
 * Decides and adjusts API calls made without login, dispatching on entity name. Each method first
 * maps any module that SDModuleUtil reports as custom to the name custom_module, so one branch
 * serves all custom modules, while solution records (and topics, for authorization) go through the
 * AeSdpBridgeImpl class loaded by reflection. preProcessNonLoginAPICall gates the call; the other
 * methods adjust the list query, adjust the successful response or run a named convenience
 * operation. Entities with no branch get false or no change.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NonLoginAPICore {

    /**
     * Returns true only when the matching handler grants non-login access. A convenience operation
     * outside the supported set is refused at once, before any module lookup.
     */
    public static boolean preProcessNonLoginAPICall(URIParseResult uriParseResult, EntityOperation operation, InputData inputData, HttpServletRequest request) throws Exception {
        if (uriParseResult.convenienceOperationName != null && !CustomModuleConstants.NON_LOGIN_SUPPORTED_CONVENIENCE_OPERATIONS.contains(uriParseResult.convenienceOperationName)) {
            return false;
        }

        boolean isNonLoginEnabled = false;
        Entity entity = uriParseResult.entity;
        String entityName = entity.getName();
        Long id = uriParseResult.entityId;
        Boolean isAllowedValueCall = false;
        if (uriParseResult.convenienceOperationName != null && uriParseResult.convenienceOperationName.equals("allowed_values")) {
            isAllowedValueCall = true;
        }
        Boolean isFromAttachment = false;
        Boolean isSubformAttachmentCall = false;
        // Attachments and allowed_values calls are judged on the record they belong to: the
        // parent, or the grandparent when the parent is a sub_form module, which also sets the
        // subform flag. E.g. an attachment on a subform of a custom module record checks that
        // record's id.
        if (entityName.equals("attachment") || isAllowedValueCall) {
            if (entityName.equals("attachment")) {
                isFromAttachment = true;
            }
            if((uriParseResult.navigationInfo.getParentEntity() != null && "sub_form".equals(((SDModule)uriParseResult.navigationInfo.getParentEntity()).getModuleEntityType()))){
                id = uriParseResult.navigationInfo.getGrandParentInfo().getParentId();
                entity = uriParseResult.navigationInfo.getGrandParentInfo().getParentEntity();
                isSubformAttachmentCall = true;
            }
            else {
                id = uriParseResult.navigationInfo.getParentId();
                entity = uriParseResult.navigationInfo.getParentEntity();
            }
            entityName = entity.getName();
        }
        if (entityName != null && !"".equals(entityName)) {
            SDModule sdmodule = SDModuleUtil.getModuleDetails(entityName);
            if (sdmodule != null && sdmodule.isCustomModule()) {
                entityName = "custom_module";
            }
        }
        switch (entityName) {
            case "custom_module":
                isNonLoginEnabled = NonLoginAPIUtil.CMAuthorizedForNonLogin(uriParseResult, id, isFromAttachment, operation, inputData, isAllowedValueCall, request, isSubformAttachmentCall);
                break;
            case "solution":
            case "topic":
                // The bridge is created by reflection on each call; if the class cannot be loaded,
                // built or cast, the exception leaves this method.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                isNonLoginEnabled = sdpBridge.solutionAuthorizationForNonLogin(id);
                break;
            default:
                break;
        }
        
        return isNonLoginEnabled;
    }

    /**
     * Only custom modules alter the list info; any other entity leaves it untouched.
     */
    public static void modifyListInfo(ListInfo listInfo, Entity entity) throws Exception {
        String entityName = entity.getName();
        if (entityName != null && !"".equals(entityName)) {
            SDModule sdmodule = SDModuleUtil.getModuleDetails(entityName);
            if (sdmodule != null && sdmodule.isCustomModule()) {
                entityName = "custom_module";
            }
        }
        switch (entityName) {
            case "custom_module":
                NonLoginAPIUtil.modifyCMListInfo(listInfo, entity);
                break;
            default:
                break;
        }
    }

    /**
     * Runs after a successful call with the entity's own id; unlike the authorization step, topics
     * get no response change here.
     */
    public static void modifyResponseAfterSuccess(URIParseResult uriParseResult, APIRequest apiRequest, InputData inputData) throws Exception {
        Entity entity = uriParseResult.entity;
        String entityName = entity.getName();
        Long id = uriParseResult.entityId;
        if (entityName != null && !"".equals(entityName)) {
            SDModule sdmodule = SDModuleUtil.getModuleDetails(entityName);
            if (sdmodule != null && sdmodule.isCustomModule()) {
                entityName = "custom_module";
            }
        }
        switch (entityName) {
            case "custom_module":
                NonLoginAPIUtil.modifyCMInstanceResponse(uriParseResult, apiRequest, inputData, id);
                break;
            case "solution":
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                sdpBridge.modifySolutionResultForNonLoginUser(id, uriParseResult, apiRequest);
                break;
            default:
                break;
        }
    }

    /**
     * Starts from a fresh APIRequest for this request and response; an operation name other than
     * _get_captcha or _sendOTP returns it unchanged.
     */
    public static APIRequest executeConvenienceOperation(HttpServletRequest request, HttpServletResponse response, EntityOperation operation, URIParseResult uriParseResult) throws Exception {
        Entity entity = uriParseResult.entity;
        String convenienceOperationName = uriParseResult.convenienceOperationName;
        APIRequest apiRequest = APIRequest.getInstance(request, response, operation);
        switch (convenienceOperationName) {
            case "_get_captcha":
                apiRequest = NonLoginAPIUtil.getCaptcha(apiRequest, entity, request);
                break;
            case "_sendOTP":
                apiRequest = NonLoginAPIUtil.checkAndSendOTP(apiRequest, uriParseResult, request);
                break;
            default:
                break;
        }
        return apiRequest;
    }

}
