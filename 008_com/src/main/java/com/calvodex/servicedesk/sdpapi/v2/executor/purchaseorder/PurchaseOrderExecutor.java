/*
 * Answers purchase order API calls, and only a GET with an entity ID ever returns data.
 * performOperation turns each input entry into a request wrapper and hands it to
 * invokeServerLogic. That method checks the viewing role, prunes association includes the user may
 * not see, runs a list-view query scoped to the parsed primary key, and records a status message
 * and any output on the shared apiForm. Add, GET_ALL, delete and update get a "not supported"
 * error.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaseorder;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(PurchaseOrderExecutor.class.getName());
    /**
     * One shared MessageUtil for all instances; each outcome appends a message form to the request
     * wrapper, then reads its StatusMessage attribute back into the form's operation status.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public PurchaseOrderExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Calls the server logic once per input entry, and still once with entry 0 when the array is
     * empty. Results collect on apiForm, so the return value is always null.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        JSONArray inputData = this.apiForm.getEntityInputArray();
        if (inputData.length() == 0) {
            this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm));
        } else {
            for (int i = 0; i < inputData.length(); ++i) {
                this.invokeServerLogic(this.apiForm, SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(i), this.apiForm));
            }
        }
        return null;
    }

    /**
     * Only GET with a non-null entity ID and the four named unsupported operations record a
     * status; any other operation name, or a GET without an ID, leaves apiForm untouched.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        if ("GET".equals(apiForm.getOperationName())) {
            if (apiForm.getEntityID() != null) {
                // A non-numeric or non-positive ID such as "abc" or "0" parses to null and falls
                // through to the not-found branch below.
                Long primarykeyColumnValue = this.getPrimaryKeyColumnValue(apiForm.getEntityID());
                String subEntityName = null;
                // For a sophisticated operation the entity must appear in its own module's table
                // details; otherwise the call ends here with a sub-entity error.
                if (apiForm.getSophisticatedOperation() != null) {
                    subEntityName = apiForm.getEntity();
                    if (AQBManager.getInstance().getModuleDetails(apiForm.getEntity()).tableDetails.get(subEntityName) == null) {
                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.purchase.request.api.subentity.not.found"));
                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        return;
                    }
                }
                try {
                    // Throwing here sends control to the UnauthorizedAccessException handler,
                    // which reports an authorization failure.
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                        throw new UnauthorizedAccessException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
                    } else {
                        if (primarykeyColumnValue != null) {
                            JSONObject jsonData = null;
                            Boolean isDataFound = Boolean.TRUE;
                            // The input must be non-empty and name at least one of list_info,
                            // include or fields_required; empty input or input without these keys
                            // is treated as no data found.
                            if (apiForm.getAPIInputData().length() > 0) {
                                JSONObject jsonFilter = apiForm.getAPIInputData();
                                if (!jsonFilter.has("list_info") && !jsonFilter.has("include") && !jsonFilter.has("fields_required")) {
                                    isDataFound = Boolean.FALSE;
                                } else {
                                    // Guarantees the filter passed to getListViewData always
                                    // carries a list_info object, empty if the caller sent none.
                                    if (!jsonFilter.has("list_info")) {
                                        jsonFilter.put("list_info", new JSONObject());
                                    }

                                    // Filtered fetches are refused once a sub-entity name has been
                                    // set.
                                    if (subEntityName != null) {
                                        messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
                                        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                                        return;
                                    }

                                    // Association includes are kept only if the user may view them
                                    JSONArray updatelistViewInclude = new JSONArray();
                                    boolean isDataForassociationList = false;
                                    if (jsonFilter.has("include")) {
                                        JSONArray listViewIncludes = jsonFilter.getJSONArray("include");

                                        // Only prassociation, service_requests and
                                        // archieved_requests count as associations. For example,
                                        // include ["prassociation","notes"] from a user without
                                        // ViewPR becomes [], because the whole array is replaced.
                                        // An include with no association entry, such as ["notes"],
                                        // is left as sent.
                                        for (int i = 0; i < listViewIncludes.length(); ++i) {
                                            if ("prassociation".equals(listViewIncludes.get(i))) {
                                                isDataForassociationList = true;
                                                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
                                                    updatelistViewInclude.put("prassociation");
                                                }
                                            } else if ("service_requests".equals(listViewIncludes.get(i)) || "archieved_requests".equals(listViewIncludes.get(i))) {
                                                isDataForassociationList = true;
                                                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                                                    updatelistViewInclude.put(listViewIncludes.get(i));
                                                }
                                            }
                                        }
                                    }

                                    if (isDataForassociationList) {
                                        jsonFilter.put("include", updatelistViewInclude);
                                    }

                                    // The query is scoped to the single primary key, and rows come
                                    // back in an array keyed by the entity name. That array is
                                    // replaced by its first element, so the output holds one
                                    // object rather than a list.
                                    jsonData = (new APIUtil()).getListViewData(jsonFilter, apiForm.getEntity(), subEntityName, primarykeyColumnValue);
                                    JSONArray returnedDatas = (JSONArray) jsonData.get(apiForm.getEntity());
                                    if (returnedDatas.length() <= 0) {
                                        isDataFound = Boolean.FALSE;
                                    } else {
                                        jsonData.put(apiForm.getEntity(), returnedDatas.get(0));
                                    }
                                }
                            } else {
                                isDataFound = Boolean.FALSE;
                            }

                            // Clearing validation and adding the output happen only on a hit, so a
                            // miss produces no output from this branch.
                            if (isDataFound) {
                                apiForm.noValidation();
                                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                                apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                                apiForm.addOutput(jsonData);
                            } else {
                                // Resetting the key routes a miss into the shared not-found
                                // handling below, the same path an unparseable ID takes.
                                primarykeyColumnValue = null;
                            }
                        }

                        if (primarykeyColumnValue == null) {
                            // A sub-entity name that differs from the entity yields a success with
                            // an empty object under that name; every other miss reports no data
                            // found.
                            if (!apiForm.getEntity().equals(subEntityName) && subEntityName != null) {
                                apiForm.noValidation();
                                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                                JSONObject jsonData = new JSONObject();
                                jsonData.put(subEntityName, new JSONObject());
                                apiForm.addOutput(jsonData);
                            } else {
                                messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.api.errormessage.no.data.dound"));
                            }

                            // The status code is "0" for success and error alike; only the
                            // appended message tells them apart.
                            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                        }

                        return;
                    }
                } catch (ValidationException ve) {
                    // The exception's error code becomes the message key and its text the message
                    // argument.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", ve.getErrorCode() + "", new Object[]{ve.getMessage()}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    return;
                } catch (UnauthorizedAccessException unAuth) {
                    // Authorization failures use the purchase module's fixed failure key, with the
                    // resource bundle text from the role check as the argument.
                    messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", PRConstants.AUTHORIZATION_FAILURE + "", new Object[]{unAuth.getMessage()}));
                    apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
                    return;
                }
            }
        } else if ("add".equals(apiForm.getOperationName()) || "GET_ALL".equals(apiForm.getOperationName()) || "delete".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName())) {
            messageUtil.appendMessageForm(sdRequest, messageUtil.constructMSGForm("error", "sdp.api.errormessage.operation.notsupported"));
            apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        }
    }

    /**
     * Any exception while parsing, including a null ID or text like "4.2", yields null, as do zero
     * and negatives. For example, "42" gives 42L and "-5" gives null.
     */
    private Long getPrimaryKeyColumnValue(Object requestedId) throws Exception {
        try {
            Long keyColumnValue = Long.valueOf(requestedId.toString());
            if (keyColumnValue <= 0L) {
                return null;
            } else {
                return keyColumnValue;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This executor never asks the framework to validate input.
     */
    public Boolean isValidationNeeded() throws Exception {
        return Boolean.FALSE;
    }

    /**
     * Returns a new empty array on each call, so no default fields are added.
     */
    public String[] getDefaultFields() {
        String[] defaultFields = new String[0];
        return defaultFields;
    }

    public String getSingularModuleName() throws Exception {
        return "purchaseorders";
    }
}
