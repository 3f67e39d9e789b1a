/*
 * Serves the purchase type API module in the same way as the priority executor, but reads and
 * returns data under the "purchase_type" key. performOperation calls invokeServerLogic per entity
 * input, and that method dispatches on the operation name. GET fetches one purchase type by ID,
 * GET_ALL fetches a page of types bounded by list_info, and add and delete report that they are
 * unsupported. Each outcome is recorded by appending a message to the request wrapper and then
 * copying its StatusMessage attribute into the form's operation status.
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

public class PurchaseRequestTypeExecutor extends SDPAPIV2ModuleExecutor {
	private static final Logger LOGGER = Logger.getLogger(PurchaseRequestTypeExecutor.class.getName());
	/**
	 * Shared message helper that builds the message forms appended in every reporting branch.
	 */
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public PurchaseRequestTypeExecutor(SDPAPIForm apiForm) {

		super(apiForm);
	}

	@Override
	public Boolean isValidationNeeded() throws Exception {
		// Declares that this module needs no input validation.
		return false;
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		// An empty input array still triggers one call, using entity input map 0; otherwise there
		// is one call per element, all writing into the same apiForm.
		JSONArray inputData = this.apiForm.getEntityInputArray();
		if (inputData.length() == 0) {
			this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm));
		} else {
			for (int i = 0; i < inputData.length(); i++) {
				this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(i), this.apiForm));
			}
		}
		return null;
	}

	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
		String operation = apiForm.getOperationName();
		// Only the exact names "GET", "add", "GET_ALL" and "delete" are handled. Other names, or a
		// GET with no entity ID, produce no status at all.
		if("GET".equals(operation)) {
			if(apiForm.getEntityID() != null){
				Long requestTypeId = getPurchaseRequestTypeId(apiForm.getEntityID());
				if(requestTypeId != null) {
					JSONObject jsonData = new PurchaseRequestRepository().getPurchaseTypeDetails(requestTypeId);
					// The details come back with a list under "purchase_type", which is swapped
					// below for its first entry so that a single object is returned.
					ArrayList purchaseTypes = (ArrayList) jsonData.get("purchase_type");
					// An empty result resets requestTypeId to null, routing it into the not-found
					// message.
					if(jsonData.length() > 0){
						apiForm.noValidation();
						jsonData.put("purchase_type", purchaseTypes.get(0));
						messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
						apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
						apiForm.addOutput(jsonData);
					} else requestTypeId = null;
				}
				// Reached for a bad ID and for an empty lookup alike; the status code stays "0",
				// as on success.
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
				JSONObject jsonData, getJsonDetails = null;
				if(apiForm.getAPIInputData().length() <= 0){
					// no input given: fetch the first 25 entries
					getJsonDetails = new JSONObject();
					JSONObject listInfo = new JSONObject();
					// Without a request body, the first 25 entries (indexes 1 to 25) are
					// requested, and the repository receives the outer object holding list_info.
					listInfo.put("start_index", 1);
					listInfo.put("end_index", 25);
					getJsonDetails.put("list_info", listInfo);
					jsonData = new PurchaseRequestRepository().getPurchaseRequestTypeList(getJsonDetails);
					Boolean isDataFound = Boolean.TRUE;
					Object allTypes = jsonData.get("purchase_type");
					// Data is treated as missing only when "purchase_type" holds an empty
					// LinkedHashMap; other types, whatever their contents, pass as found.
					if((allTypes instanceof LinkedHashMap) && ((LinkedHashMap) allTypes).size() <= 0) {
    					isDataFound = Boolean.FALSE;
    				}
					if(isDataFound){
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
						// With a body, the repository receives just the inner list_info object,
						// and a body without that key gets the error below instead.
						jsonData = new PurchaseRequestRepository().getPurchaseRequestTypeList(getJsonDetails.getJSONObject("list_info"));
						Boolean isDataFound = Boolean.TRUE;
        				Object allTypes = jsonData.get("purchase_type");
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
				// Errors during listing, including a JSON lookup of an absent key, are reported as
				// an error message made from the exception text.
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
	private Long getPurchaseRequestTypeId(Object requestTypeId) throws Exception{
		try{
			// Parses the ID from its string form. For example, "5" gives 5, and "0" or "x1" give
			// null, so callers get null rather than an exception for bad input.
			Long purchaseTypeTypeId = Long.valueOf(requestTypeId.toString());
			if(purchaseTypeTypeId <= 0) return null;
			return purchaseTypeTypeId;
		}
		catch(Exception e) {
			return null;
		}
	}
	public String[] getDefaultFields() {
		// No default fields; each call returns a fresh empty array.
		String[] defaultFields = {};
		return defaultFields;
	}

}
