/*
 * Serves purchase-request API calls by branching on the form's operation name: GET, add, GET_ALL,
 * delete and update each call a purchase-request repository or factory and report the outcome.
 * performOperation turns each entity input map into a request wrapper and runs invokeServerLogic
 * once per wrapper. invokeServerLogic reads the operation, entity id, sub-entity name and input
 * data from the shared apiForm. Each branch builds a message on the wrapper through messageUtil,
 * then copies the wrapper's "StatusMessage" attribute into apiForm with addOperationStatus, and
 * adds any fetched JSON with addOutput. Two helpers turn the entity id into one Long or an array
 * of Longs, and return null when parsing fails.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIConstants;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API executor for the "purchaserequests" module; all request state lives in the inherited
 * apiForm, so one instance handles one API call.
 */
public class PurchaseRequestExecutor extends SDPAPIV2ModuleExecutor {
    private static final Logger LOGGER = Logger.getLogger(PurchaseRequestExecutor.class.getName());
    /**
     * Shared singleton used by every branch to build message forms and attach them to the current
     * request wrapper.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public PurchaseRequestExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * No default field names are supplied for this module, so an empty array is returned.
     */
    @Override
    public String[] getDefaultFields()
    {
        String[] defaultFields = new String[0];
        return defaultFields;
    }

    /**
     * Returns null; results and status messages reach the caller only through apiForm's operation
     * status and output lists.
     */
    @Override
    public Object performOperation() throws SDPAPIException, Exception
    {
        JSONArray inputData = apiForm.getEntityInputArray();
        // An empty input array still runs the logic once, using the map at index 0, so operations
        // sent without a body, such as GET or delete, are still handled.
        if(inputData.length() == 0)
        {
            invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm));
        }
        else {
            for (int i = 0; i < inputData.length(); i++) {
                invokeServerLogic(SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(i), apiForm));
            }
        }

        return null;
    }

    /**
     * Operation names are matched exactly and by case ("GET" and "GET_ALL" in upper case; "add",
     * "delete" and "update" in lower case). Any other name records nothing. Exceptions other than
     * those caught inside a branch propagate to performOperation.
     */
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception
    {
        if ("GET".equals(apiForm.getOperationName()))
        {
            // A GET without an entity id falls through and records no status at all.
            if(apiForm.getEntityID() != null)
            {
                // Null here means the id was not a positive number; the code below then treats it
                // as not found.
                Long requestId = getPurchaseRequestId(apiForm.getEntityID());
                String subEntityName = null;
                if(apiForm.getSophisticatedOperation() != null)
                {
                    subEntityName = apiForm.getSophisticatedOperation();
                    // A sub-entity must be listed in the module's table details and must have a
                    // table definition. If either is missing, a general-failure error is recorded
                    // and processing stops.
                    TableDetails tableObj = (TableDetails) AQBManager.getInstance().getModuleDetails("purchaserequests").tableDetails.get(subEntityName);
                    if(tableObj == null || MetaDataUtil.getTableDefinitionByName(tableObj.name) == null )
                    {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", APIConstants.GENERAL_FAILURE.toString(), new Object[]{"sdp.purchase.request.api.subentity.not.found"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        return;
                    }
                }
                try
                {
                    // Decides the shape of an empty sub-entity reply further down: an empty array
                    // when true, an empty object when false.
                    Boolean isNoDataFoundOneToManyRelationship = Boolean.FALSE;
                    if(requestId != null) {
                        JSONObject jsonData = null;
                        Boolean isDataFound = Boolean.TRUE;
                        // With no input data, the full detail record (or one sub-entity of it) is
                        // fetched directly.
                        if (apiForm.getAPIInputData().length() <= 0) {
                            boolean fetchOneToOneAlone = true;
                            // Only these two sub-entities pass false for fetchOneToOneAlone. Every
                            // other sub-entity, and a request with no sub-entity, pass true.
                            if("approval_details".equals(subEntityName) || "level_details".equals(subEntityName)){
                                fetchOneToOneAlone = false;
                            }
                            PurchaseRequestRepository repository = new PurchaseRequestRepository();
                            jsonData = repository.getPurchaseRequestDetails(requestId, false, false, true, fetchOneToOneAlone, "purchaserequests", subEntityName);
                            // A missing sub-entity becomes the module key, so the lookup below
                            // reads the main record and the not-found check treats it as the main
                            // entity.
                            subEntityName = subEntityName == null ? "purchaserequests" : subEntityName;
                            if("purchase_orders".equals(subEntityName)){
                                repository.translatePOComments(jsonData);
                            }
                            // An empty LinkedHashMap means a missing single record; an empty
                            // ArrayList means a one-to-many sub-entity with no rows. Any other
                            // value type is counted as found.
                            Object purchaserequests = jsonData.get(subEntityName);
                            if (purchaserequests instanceof LinkedHashMap && ((LinkedHashMap) purchaserequests).size() <= 0) {
                                isDataFound = Boolean.FALSE;
                            } else if (purchaserequests instanceof ArrayList && ((ArrayList) purchaserequests).size() <= 0) {
                                isDataFound = Boolean.FALSE;
                                isNoDataFoundOneToManyRelationship = Boolean.TRUE;
                            }
                        } else {
                            JSONObject jsonFilter = apiForm.getAPIInputData();
                            // Any one of these three keys switches to the list query. An empty
                            // list_info is added when it is absent, so the repository always
                            // receives that key.
                            if (jsonFilter.has("list_info") || jsonFilter.has("include") || jsonFilter.has("fields_required")) {
                                if (!jsonFilter.has("list_info")) {
                                    jsonFilter.put("list_info", new JSONObject());
                                }
                                // Filtered reads are supported only for the main record; combining
                                // them with a sub-entity is rejected.
                                if (subEntityName != null) {
                                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[]{"sdp.api.errormessage.operation.notsupported"}));
                                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                                    return;
                                }
                                // This instance is used only for translatePOComments; the list
                                // itself comes from a separate new repository on the next line.
                                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                                jsonData = new PurchaseRequestRepository().getPurchaseRequestList(requestId, jsonFilter);
                                // list_info is stripped from the reply. The first array element
                                // then replaces the array, so the reply has the same single-record
                                // shape as the plain detail fetch.
                                jsonData.remove("list_info");
                                JSONArray purchaseRequests = (JSONArray) jsonData.get("purchaserequests");
                                if(purchaseRequests.length() <= 0){
                                    isDataFound = Boolean.FALSE;
                                }else{
                                    JSONObject prjson = (JSONObject)purchaseRequests.get(0);
                                    if(prjson.has("purchase_orders")){
                                        repository.translatePOComments(prjson);
                                    }
                                    jsonData.put("purchaserequests", prjson);
                                }
                                // Set on this path whether or not rows came back. Because
                                // subEntityName is null here, a not-found result still ends in the
                                // request-not-found error below.
                                isNoDataFoundOneToManyRelationship = Boolean.TRUE;
                            } else {
                                // Input data without any of the three filter keys is ignored, and
                                // the plain detail record is returned.
                                jsonData = new PurchaseRequestRepository().getPurchaseRequestDetails(requestId, false, false, true);
                                LinkedHashMap purchaseRequest = (LinkedHashMap) jsonData.get("purchaserequests");
                                if (purchaseRequest instanceof LinkedHashMap && ((LinkedHashMap) purchaseRequest).size() <= 0) {
                                    isDataFound = Boolean.FALSE;
                                }
                            }
                        }
                        // Clearing requestId when nothing was found routes control into the shared
                        // not-found handling below.
                        if (isDataFound) {
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                            apiForm.addOutput(jsonData);
                        } else {
                            requestId = null;
                        }
                    }
                    // Reached when the id was invalid or no data was found. For a sub-entity, a
                    // success reply with an empty container is sent. For example, id "abc" with
                    // sub-entity "purchase_orders" never sets the flag, so the reply is
                    // {"purchase_orders": {}}. For the main record, an error is sent instead.
                    if(requestId == null) {
                        if (!"purchaserequests".equals(subEntityName) && subEntityName != null) {
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
                            JSONObject jsonData = new JSONObject();
                            if(isNoDataFoundOneToManyRelationship){
                                jsonData.put(subEntityName, new ArrayList());
                            } else {
                                jsonData.put(subEntityName, new JSONObject());
                            }
                            apiForm.addOutput(jsonData);
                        } else {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[]{"sdp.purchase.request.not.found"}));
                        }
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
                catch (ValidationException ve)
                {
                    // A validation failure is reported with the exception's own error code and
                    // message instead of propagating.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", ve.getErrorCode() + "", new Object[]{ve.getMessage()}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
                catch (UnauthorizedAccessException unAuth)
                {
                    // An authorization failure is reported with the purchase-request authorization
                    // code and the exception's message.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.AUTHORIZATION_FAILURE + "", new Object[]{unAuth.getMessage()}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
            }
        }
        else if ("add".equals(apiForm.getOperationName()))
        {
            // Only the first element of the entity input array is used, wrapped under the
            // "purchaserequests" key that the factory reads.
            JSONObject inputData = new JSONObject();
            inputData.put("purchaserequests", apiForm.getEntityInputArray().get(0));

            if(apiForm.getSophisticatedOperation() != null)
            {
                if("approval_details".equals(apiForm.getSophisticatedOperation()))
                {
                    // approval_details is the only sub-entity that supports add. The entity id is
                    // parsed the same way as for GET, and the result is passed straight to the
                    // factory.
                    DataTransferObject dto = new PurchaseRequestFactory().addApprovalDetails(getPurchaseRequestId(apiForm.getEntityID()), inputData);
                    if (dto.statusCode.intValue() == 200) {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.purchase.pr.approval.added.successfully"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    } else {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[]{dto.message}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
                else
                {
                    // Any other sub-entity name on add is rejected as an unsupported operation.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[]{"sdp.api.errormessage.operation.notsupported"}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }

            }
            else
            {
                // A plain add creates a new purchase request. On success, the status carries the
                // new request's id instead of "0".
                PRDataTransferObject dto = new PurchaseRequestFactory().addPurchaseRequest(inputData);
                if (dto.statusCode.intValue() == 200) {
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.requests.newrequest.addsuccessmsg"}));
                    apiForm.addOperationStatus(dto.getRequestId().toString(), sdRequest.getAttribute("StatusMessage"));
                } else {
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[]{dto.message}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
            }
        }
        else if ("GET_ALL".equals(apiForm.getOperationName()))
        {
            JSONObject getJsonDetails = null;
            try {
                if (apiForm.getAPIInputData().length() <= 0) {
                    getJsonDetails = new JSONObject();
                    JSONObject listInfo = new JSONObject();
                    // Without caller input, the list defaults to start_index 1 and end_index 25.
                    listInfo.put("start_index", 1);
                    listInfo.put("end_index", 25);
                    getJsonDetails.put("list_info", listInfo);
                    
                    // No input data, so the default list info is used
                    JSONObject jsonData =  new PurchaseRequestRepository().getPurchaseRequestList(getJsonDetails);
                    
                    Boolean isDataFound = Boolean.TRUE;
                    // Only an empty LinkedHashMap counts as no data; any other type under
                    // "purchaserequests" is returned as found.
                    Object allRequests = jsonData.get("purchaserequests");
                    if (allRequests instanceof LinkedHashMap && ((LinkedHashMap) allRequests).size() <= 0) {
                        isDataFound = Boolean.FALSE;
                    }
                    
                    if(isDataFound){
                        apiForm.noValidation();
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        apiForm.addOutput(jsonData);
                    } else {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[]{"sdp.purchase.request.not.found"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                    
                }
                else {
                    getJsonDetails =apiForm.getAPIInputData();
                    // When input is present, it must contain list_info, include or
                    // fields_required. Otherwise an error naming list_info is recorded without
                    // querying.
                    if (getJsonDetails.has("list_info") || getJsonDetails.has("include") || getJsonDetails.has("fields_required")) {
                        
                        if (!getJsonDetails.has("list_info")) {
                            getJsonDetails.put("list_info", new JSONObject());
                        }

                        JSONObject jsonData =  new PurchaseRequestRepository().getPurchaseRequestList(getJsonDetails);
                        
                        
                        Boolean isDataFound = Boolean.TRUE;
                        Object allRequests = jsonData.get("purchaserequests");
                        if (allRequests instanceof LinkedHashMap && ((LinkedHashMap) allRequests).size() <= 0) {
                            isDataFound = Boolean.FALSE;
                        }
                        
                        if(isDataFound){
                            apiForm.noValidation();
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.api.operation.fetched"}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                            apiForm.addOutput(jsonData);
                        } else {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[]{"sdp.purchase.request.not.found"}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        }
                        
                    }
                    else {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", APIConstants.GENERAL_FAILURE.toString(), new Object[]{"Key 'list_info' not found."}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", APIConstants.UNKNOWN_ERROR.toString(), new Object[]{e.getMessage()}));
                apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
            }
        }
        else if ("delete".equals(apiForm.getOperationName()))
        {
            // Without a sub-entity, the entity id is read as a comma-separated list, so one call
            // can delete several purchase requests.
            if(apiForm.getEntityID() != null && apiForm.getSophisticatedOperation() == null)
            {
                Long[] requestIds = getPurchaseRequestIds(apiForm.getEntityID());
                // Null when any non-blank entry fails to parse; that case is reported as request
                // not found.
                if(requestIds != null)
                {
                    DataTransferObject dto = new PurchaseRequestFactory().deletePR(requestIds);
                    if(dto.statusCode.intValue() == 200)
                    {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.requests.deleterequest.deletesuccessmsg"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                    else
                    {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[]{dto.message}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
                else
                {
                    // A delete with neither an entity id nor a sub-entity matches no branch and
                    // records nothing.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.REQUEST_NOT_FOUND.toString(), new Object[]{"sdp.purchase.request.not.found"}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }
            }
            else if(apiForm.getSophisticatedOperation() != null)
            {
                // A sub-entity delete works on a single parsed id. When the id is not a positive
                // number, nothing is recorded.
                Long requestId = getPurchaseRequestId(apiForm.getEntityID());
                if(requestId != null)
                {
                    // Only attachments and approval_details can be deleted as sub-entities; any
                    // other name gets the unsupported-operation error.
                    if("attachments".equals(apiForm.getSophisticatedOperation()))
                    {
                        DataTransferObject dto = new PurchaseRequestFactory().deleteFileAttachments(requestId);
                        if (dto.statusCode.intValue() == 200) {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.common.deletedsuccessfully"}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        } else {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[]{dto.message}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        }
                    }
                    else if("approval_details".equals(apiForm.getSophisticatedOperation()))
                    {
                        DataTransferObject dto = new PurchaseRequestFactory().deleteApprovalDetails(requestId);
                        if (dto.statusCode.intValue() == 200) {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.admin.common.deletedsuccessfully"}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        } else {
                            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[]{dto.message}));
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        }
                    }
                    else
                    {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[]{"sdp.api.errormessage.operation.notsupported"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
            }
        }
        else if ("update".equals(apiForm.getOperationName()))
        {
            // An update whose entity id is not a positive number records no status at all.
            Long requestId = getPurchaseRequestId(apiForm.getEntityID());
            if(requestId != null)
            {
                JSONObject json = new JSONObject();
                json.put("purchaserequests", apiForm.getEntityInputArray().get(0));

                // Update accepts no sub-entity, approval_details or requested_items; any other
                // sub-entity is rejected before the factory is called.
                if(apiForm.getSophisticatedOperation() != null && !"approval_details".equals(apiForm.getSophisticatedOperation()) && !"requested_items".equals(apiForm.getSophisticatedOperation())) {
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.NO_OPERATION_ALLOWED.toString(), new Object[]{"sdp.api.errormessage.operation.notsupported"}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                }else {
                    // These two sub-entities cannot be changed once a purchase order exists for
                    // the request. A plain update without a sub-entity skips this check.
                    if(("approval_details".equals(apiForm.getSophisticatedOperation()) || "requested_items".equals(apiForm.getSophisticatedOperation())) && new PurchaseRequestRepository().isPOAlreadyCreated(requestId)){
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.NO_APPROVAL_PERMISSION.toString(), new Object[]{"sdp.purchase.request.po.already.created"}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        return;
                    }
                    // The sub-entity name is not passed to the factory; it receives the same
                    // wrapped body in every allowed case.
                    PRDataTransferObject dto = new PurchaseRequestFactory().updatePurchaseRequest(requestId, json);

                    if (dto.statusCode.intValue() == 200) {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "200", new Object[]{"sdp.requests.request.updatesuccessmsg"}));
                        // On success, the status id comes from the returned transfer object, not
                        // from the parsed path id.
                        apiForm.addOperationStatus(dto.getRequestId().toString(), sdRequest.getAttribute("StatusMessage"));
                    } else {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", dto.statusCode.toString(), new Object[]{dto.message}));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    }
                }
            }
        }
    }

    /**
     * Returns the id only when it parses as a positive long. For example, "42" gives 42, while
     * "0", "-3", "abc" and a null argument all give null; the last two throw inside the try and
     * are swallowed.
     */
    private Long getPurchaseRequestId(Object requestId) throws  Exception
    {
        try
        {
            // Long.valueOf throws NumberFormatException for non-numeric text, and toString throws
            // on a null argument; the catch below turns both into null.
            Long purchaseRequestId = Long.valueOf(requestId.toString());
            if(purchaseRequestId <= 0)
            {
                return null;
            }
            return purchaseRequestId;
        }
        catch (Exception e)
        {
            // Not a valid id
        }

        return null;
    }

    /**
     * Splits on commas, trims each entry and parses it. There is no positivity check, and any
     * parse failure makes the whole result null.
     */
    private Long[] getPurchaseRequestIds(Object requestId) throws  Exception
    {
        try
        {
            String[] tmpData = requestId.toString().split(",");
            // The array keeps the split length while blank entries are skipped. For example,
            // "5,,7" yields {5, 7, null}, with the unused slot left at the end.
            Long[] purchaseRequestIds = new Long[tmpData.length];
            int i = 0;
            for(String id : tmpData)
            {
                if(!id.trim().equals(""))
                {
                    purchaseRequestIds[i++] = Long.valueOf(id.trim());
                }
            }

            return purchaseRequestIds;
        }
        catch (Exception e)
        {
            // Not a valid id list
        }

        return null;
    }

    /**
     * Module key used by the framework; it matches the top-level JSON key that the repository and
     * factory calls use.
     */
    @Override
    public String getSingularModuleName() throws Exception {
        return "purchaserequests";
    }

    /**
     * Returns false unconditionally; the fetch branches also call apiForm.noValidation before
     * adding output.
     */
    public Boolean isValidationNeeded() throws Exception
    {
        return Boolean.FALSE;
    }
}
