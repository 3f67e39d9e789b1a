/*
 * Serves the purchase request priority API module. performOperation calls invokeServerLogic once
 * per entity input, or once with index 0 when there is none. invokeServerLogic then branches on
 * the operation name. GET returns one priority record from PurchaseRequestRepository by entity ID,
 * and GET_ALL returns a page of priorities bounded by a list_info object. add and delete only
 * report that they are not supported. Results reach the caller through the form: a message is
 * appended to the request wrapper, then its StatusMessage attribute is copied into the form's
 * operation status, so the append must come first.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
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

public class PurchaseRequestPriorityExecutor extends SDPAPIV2ModuleExecutor {
	private static final Logger LOGGER = Logger.getLogger(PurchaseRequestPriorityExecutor.class.getName());
	/**
	 * Shared by all instances; it builds the success and error message forms that each branch
	 * appends to the request wrapper.
	 */
	private static MessageUtil messageUtil = MessageUtil.getInstance();

    public PurchaseRequestPriorityExecutor(SDPAPIForm apiForm) {
    	
        super(apiForm);
    }

    /**
     * Always returns null. Output and status reach the caller only through apiForm, and an empty
     * entity input array still runs the logic once with index 0.
     */
    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        JSONArray inputData = apiForm.getEntityInputArray();
        if (inputData.length() == 0) {
            this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm));
        } else {
            for (int i = 0; i < inputData.length(); i++) {
                this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(i), this.apiForm));
            }
        }
        return null;
    }

    /**
     * Operation names are matched case-sensitively against "GET", "add", "GET_ALL" and "delete".
     * Any other name, or a GET without an entity ID, adds neither output nor status.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
    	String operation = apiForm.getOperationName();
    	if("GET".equals(operation)) {
    		if (apiForm.getEntityID() != null){
    			// An unparsable or non-positive ID gives null, which skips the lookup and falls
    			// through to the not-found message below.
    			Long requestTypeId = getPurchaseRequestTypeId(apiForm.getEntityID());
    			if(requestTypeId != null) {
    				JSONObject jsonData = new PurchaseRequestRepository().getPurchasePriorityDetails(requestTypeId);
    				// The repository result is expected to hold a list under "priority". Below,
    				// that list is replaced by its first element, so the response carries one
    				// object rather than a one-item list.
    				ArrayList purchaseTypes = (ArrayList) jsonData.get("priority");
    				// An empty result clears requestTypeId, so the not-found branch below handles
    				// it like a bad ID.
    				if(jsonData.length() > 0){
    					apiForm.noValidation();
    					jsonData.put("priority", purchaseTypes.get(0));
    					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
    					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    					apiForm.addOutput(jsonData);
    				} else requestTypeId = null;
    			}
    			// Status code "0" is the same as on success; only the message key tells the two
    			// outcomes apart.
    			if(requestTypeId == null) {
    				messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.purchase.type.not.found"));
        			apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    			}
    		}
    	}
    	else if("add".equals(operation)) {
    		messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
			apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    	}
    	else if("GET_ALL".equals(operation)){
    		try{
    			JSONObject jsonData;
    			JSONObject getJsonDetails = null;
    			if(apiForm.getAPIInputData().length() == 0){
    				// no input given: fetch the first 25 entries
    				getJsonDetails = new JSONObject();
    				// Default page when the request body is empty: entries 1 to 25, wrapped under
    				// "list_info", with the whole wrapper passed to the repository.
    				JSONObject listInfo = new JSONObject();
    				listInfo.put("start_index", 1);
    				listInfo.put("end_index", 25);
    				getJsonDetails.put("list_info", listInfo);
    				jsonData = new PurchaseRequestRepository().getPurchaseRequestPriorityList(getJsonDetails);
    				Boolean isDataFound = Boolean.TRUE;
    				Object allTypes = jsonData.get("priority");
    				// Only an empty LinkedHashMap counts as no data; any other value under
    				// "priority" is returned as found.
    				if((allTypes instanceof LinkedHashMap) && ((LinkedHashMap) allTypes).size() <= 0) {
    					isDataFound = Boolean.FALSE;
    				}
    				if(isDataFound){
    					apiForm.noValidation();
    					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
    					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    					apiForm.addOutput(jsonData);
    				} else {
    					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.reports.ReportWOList.nodata"));
    					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    				}
    			} else {
    				getJsonDetails = apiForm.getAPIInputData();
    				if(getJsonDetails.has("list_info")){
    					// On this path only the inner list_info object is passed, not the body
    					// that contains it.
    					jsonData = new PurchaseRequestRepository().getPurchaseRequestPriorityList(getJsonDetails.getJSONObject("list_info"));
    					Boolean isDataFound = Boolean.TRUE;
        				Object allTypes = jsonData.get("priority");
        				if((allTypes instanceof LinkedHashMap) && ((LinkedHashMap) allTypes).size() <= 0) {
        					isDataFound = Boolean.FALSE;
        				}
        				if(isDataFound){
        					apiForm.noValidation();
        					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
        					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        					apiForm.addOutput(jsonData);
        				} else {
        					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.reports.ReportWOList.nodata"));
        					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        				}
    				} else {
    					messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "Key 'list_info' not found."));
    					apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    				}
    			}
    		}
    		catch(Exception e){
    			// Any failure while listing, such as a result without a "priority" key, becomes an
    			// error message built from the exception text, still under status "0".
    			e.printStackTrace();
    			messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", e.getMessage()));
    			apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    		}

    		
    	}
    	else if("delete".equals(operation)){
    		messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
			apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
    	}
    
    }
    @Override
	public Boolean isValidationNeeded() throws Exception {
		// Declares that this module needs no input validation.
		return false;
	}
    /**
     * Converts the entity ID through its string form. "12" gives 12, while "0", "-3" or "abc" give
     * null, because parse errors are caught here and never reach the caller.
     */
    private Long getPurchaseRequestTypeId(Object requestTypeId) throws Exception{
    	try{
    		Long purchaseTypeTypeId = Long.valueOf(requestTypeId.toString());
			if(purchaseTypeTypeId <= 0) return null;
    		return purchaseTypeTypeId;
    	}
    	catch(Exception e) {
    		return null;
    	}
    }
	
	@Override
	public String[] getDefaultFields() {
		// No fields are selected by default; a new empty array is returned on each call.
		String[] defaultFields = {};
		return defaultFields;
	}

	
	@Override
	public String getSingularModuleName() throws Exception {
		
		return "purchaserequestpriorities";
	}
}
