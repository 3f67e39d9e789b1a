/*
 * Serves the purchase-request screens and their AJAX calls as one Struts action. execute first
 * refuses every task on a remote server, then reads the task parameter and runs the matching
 * branch. Most branches either set request attributes and reach the final forward named by
 * operation, or write a plain-text, JSON or XML body themselves and return null so no page is
 * rendered. Storage and business rules live in the repositories and factories it calls; this class
 * parses input, checks module flags, roles and site permissions, and shapes the response. The
 * private helpers turn the indexed fields of the unknown-product page into maps for
 * create_product, and sendResponse wraps factory results for the notification tasks.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts normally shares one action instance across requests, so per-request data is kept in
 * locals and request attributes; the logger is the only field.
 */
public final class PurchaseRequestAction extends Action {

	/**
	 * Used only by the updatePR branch to trace the date handling around the update.
	 */
	private Logger logger = Logger.getLogger(PurchaseRequestAction.class.getName());

	/**
	 * Dispatches on the task parameter. A branch that returns null has already written the
	 * response body. A branch that completes without returning reaches the final forward, which
	 * uses the current value of operation.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
								 HttpServletResponse res) throws Exception {
		// Set before any check, so even the AuthError page gets the localized tab title.
		req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.purchase"));

		// Checked ahead of dispatch, so no task, including read-only ones, runs on a remote
		// server.
		if (CommonAssetUtil.getInstance().isRemoteServer()) {
			return mapping.findForward("AuthError");
		}
		String operation = req.getParameter("task");
		// Struts fills this form from the request parameters, and most tasks read their ids from
		// it rather than from req.
		PurchaseRequestForm formObj = (PurchaseRequestForm) form;
		try {
			// Reads the submitted purchase request as JSON and lets the factory create it. The
			// reply is a small JSON text: the new request_id on status 200, otherwise the status
			// code and the factory message.
			if ("addPR".equals(operation)) {
				PRDataTransferObject dto = new PurchaseRequestFactory().addPurchaseRequest(new DOManager().getJSONObject(req));
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				PrintWriter out = res.getWriter();
				if (dto.statusCode == 200) {
					out.print("{\"status\":\"200\", \"request_id\" : \"" + dto.getRequestId() + "\"}");
				} else {
					out.print("{\"status\" : \"" + dto.statusCode + "\", \"errorMessage\" : \"" + dto.message + "\"}");
				}
				out.close();
				return null;
			} else if ("newPR".equals(operation)) {
				// The same -1 default that editPR keeps when the request has no site.
				req.setAttribute("siteId", -1L);
				// Creating a PR from a service request needs the ServiceCatalog module on a
				// service desk build. If the request in woID cannot be associated, the page still
				// opens, with an operation_failed message. woID must parse as a long; otherwise
				// the NumberFormatException ends in the catch below.
				if ("true".equals(req.getParameter("fromRequestPage"))) {
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
						if (!(new PurchaseRequestRepository()).canAssociateSRToPR(new Long[]{Long.valueOf(req.getParameter("woID"))})) {
							req.setAttribute("operation_failed", new SDResourceBundle(req).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
						}
						return mapping.findForward("newPRForSR");
					} else {
						return mapping.findForward("AuthError");
					}
				}
				// The plain new-PR page is gated only by the purchase-request feature flag, and
				// its forward name is the task name itself.
				if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
					return mapping.findForward(operation);
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("showAssociatedSRPRs".equals(operation)) {
				return mapping.findForward(operation);
			} else if ("showUnAssociatedPRs".equals(operation)) {
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
					return mapping.findForward(operation);
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("showUnassociatedSRs".equals(operation)) {
				// Besides the module check, listing unassociated service requests needs the
				// ViewRequests permission.
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")
						&& ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ViewRequests")) {
					return mapping.findForward(operation);
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("prsettings".equals(operation)) {
				return mapping.findForward(operation);
			} else if ("editPR".equals(operation)) {
				// The PO flags are set first. Closed or canceled requests are then rejected before
				// their details are loaded.
				Long requestId = formObj.getRequestId();
				PurchaseRequestRepository repository = new PurchaseRequestRepository();
				// When a PO already exists, the edit page still opens, with an info message and
				// flags describing the PO state.
				if (repository.isPOAlreadyCreated(requestId)) {
					ServiceDeskUtil.addInfoMessage(req, new SDResourceBundle(req).getString("sdp.purchase.request.po.already.created.edit.pr"));
					req.setAttribute("isPOCreated", Boolean.TRUE);
					// Setting additional attribute flag for po item receive scenario.
					Long poId = new PurchaseRepository().getPurchaseOrderId(requestId);
					// Any positive received state sets isItemReceived; zero or below leaves it
					// false.
					int itemReceivedStatus = new POUtil().getPOReceivedState(poId);
					if (itemReceivedStatus > 0) {
						req.setAttribute("isItemReceived", Boolean.TRUE);
					} else {
						req.setAttribute("isItemReceived", Boolean.FALSE);
					}
				} else {
					req.setAttribute("isPOCreated", Boolean.FALSE);
				}
				String statusName = repository.getPurchaseRequestStatus(requestId);
				// Closed and Canceled requests cannot be edited. The response is a 404 error
				// carrying the localized warning, and returning null stops Struts from forwarding.
				if ("Closed".equals(statusName) || "Canceled".equals(statusName)) {
					String errormessage = new SDResourceBundle(req).getString("sdp.purchase.request.pr.closed.or.canceled.warn");
					ServiceDeskUtil.addFailureMessage(req, errormessage, false);
					res.sendError(404, errormessage);
					return null;
				}
				JSONObject jsonObj = null;
				PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
				// A ValidationException from the repository maps to AuthError instead of reaching
				// the generic catch.
				try {
					jsonObj = requestRepository.getPurchaseRequestDetails(requestId);
				} catch (ValidationException e) {
					return mapping.findForward("AuthError");
				}
				// An empty purchaserequests object means no such request exists.
				if (((JSONObject) jsonObj.get("purchaserequests")).length() <= 0) {
					return mapping.findForward("norequestfound");
				} else if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					// Added only when at least one service request is linked, so the key exists
					// only when there is something to show.
					Long[] associatedSRsForPR = requestRepository.getAssociatedServiceRequests(requestId);
					if (associatedSRsForPR.length > 0) {
						jsonObj.put("associatedSRsForPR", associatedSRsForPR);
					}
				}
				req.setAttribute("jsonObject", jsonObj);
				Long siteId = -1L;
				JSONObject purchaseDetails = (JSONObject) jsonObj.get("purchaserequests");
				// site may be missing, JSON null or an empty string. Only a site object supplies
				// its id; otherwise siteId stays -1. The cast expects the id to be stored as a
				// Long.
				if (purchaseDetails.has("site") && purchaseDetails.get("site") != JSONObject.NULL && !purchaseDetails.get("site").equals("")) {
					siteId = (Long) ((JSONObject) purchaseDetails.get("site")).get("id");
				}
				req.setAttribute("siteId", siteId);
			} else if ("getSimilarPurchaseRequest".equals(operation)) {
				// Without requestId, the repository's parameterless queries are used. With one,
				// the lookup uses that request's products and vendor.
				String prId = req.getParameter("requestId");
				JSONObject similarRequest = new JSONObject();
				PurchaseRequestRepository repository = new PurchaseRequestRepository();
				JSONObject sameProduct = null;
				JSONObject sameVendor = null;
				if (prId == null) {
					sameProduct = repository.getRequestsRaisedForItems();
					sameVendor = repository.getRequestsRaisedForVendor();
				} else {
					Long requestId = Long.parseLong(prId);
					sameProduct = repository.getRequestsRaisedForItems(repository.getProductsForPR(requestId), true);
					sameVendor = repository.getRequestsRaisedForVendor(repository.getPurchaseRequestVendorId(requestId), true);
				}
				// Both lists must be non-empty. For example, a request whose vendor has other
				// requests but whose products have none still gets norequestfound.
				if (sameVendor.length() == 0 || sameProduct.length() == 0) {
					return mapping.findForward("norequestfound");
				}
				similarRequest.put("requestForSameVendor", sameVendor);
				similarRequest.put("requestForSameProduct", sameProduct);
				res.setContentType("application/json");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				out.print(similarRequest.toString());
				out.close();
			} else if ("showList".equals(operation)) {
				// The list query runs only when the input carries list_info. Otherwise jsonObj
				// stays null and the failure body with code 10001 is written.
				JSONObject inputJson = new DOManager().getJSONObject(req);
				JSONObject jsonObj = null;
				if (inputJson.has("list_info")) {
					try {
						jsonObj = new PurchaseRequestRepository().getPurchaseRequestList(inputJson);

					} catch (ValidationException e) {
						return mapping.findForward("AuthError");
					}
				}
				res.setCharacterEncoding("UTF-8");
				res.setContentType("application/json");
				PrintWriter out = res.getWriter();
				if (jsonObj != null) {
					JSONObject responseObj = new JSONObject();
					responseObj.put("status", "success");
					responseObj.put("status_code", "200");
					// The success status is added to the repository result itself, so the client
					// gets the list and response_status in one object.
					jsonObj.put("response_status", responseObj);
					out.print(jsonObj);
				} else {
					out.print("{ \"response_status\" : { \"status\" : \"failure\", \"status_code\" : \"10001\", \"messages\" : [{\"message\" : \"" + new SDResourceBundle(req).getString("sdp.requests.viewrequest.noconversations") + "\"}] } }");
				}
				out.close();
				return null;
			} else if ("similarrequest".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				PrintWriter out = res.getWriter();
				// Writes the repository's similar-request data as text.
				out.print(new PurchaseRequestRepository().getSimilarRequests().toString());
			} else if ("printView".equals(operation) || "viewPR".equals(operation)) {
				JSONObject jsonObj = null;
				try {
					// Loading the details first means updateRecentItem runs only after they load
					// without a ValidationException.
					jsonObj = new PurchaseRequestRepository().getPurchaseRequestDetails(formObj.getRequestId(), true, true, true);
					new PurchaseRequestFactory().updateRecentItem(formObj.getRequestId());
				} catch (ValidationException e) {
					// When the details cannot be shown, the caller may have set
					// redirecttononloginurl to true. In that case a user who can approve this
					// request is sent to the approval page instead of AuthError.
					if ("true".equals(req.getParameter("redirecttononloginurl"))) {
						boolean canApprovePR = new PurchaseRepository().canApprovePR(formObj.getRequestId(), ServiceDeskUtil.getInstance().getUserId());
						if (canApprovePR) {
							// The redirect parameters are requestId and apprId, plus the level
							// when an approval row for this user and request is found. They are
							// encrypted into a single guid value.
							Map params = new HashMap();
							params.put("requestId", formObj.getRequestId());
							params.put("apprId", ServiceDeskUtil.getInstance().getUserId());
							QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "approval_details");
							queryObj.addFields(new String[]{"approval_level"});
							Compare compareObj = new Compare("level_request_id", formObj.getRequestId(), 0);
							compareObj = compareObj.and("approver", ServiceDeskUtil.getInstance().getUserId(), 0);
							queryObj.addCriteria(compareObj);
							DataObject dObj = new DOManager().getDataObject(queryObj);
							// No level is added when level_details is absent from the result.
							if (dObj.containsTable("level_details")) {
								Row approvalRow = dObj.getFirstRow("level_details");
								params.put("level", (Long) approvalRow.get("APPROVALLEVEL"));
							}
							SDClientUtil.getRequestScheme();
							ServiceDeskUtil.getInstance().getSDWebUrl();
							String encData = SecurityUtil.getInstance().encryptParamValues(params, null);
							// The true flag on the ActionForward makes Struts send a client
							// redirect. PORTALID is the value MDHThreadLocal holds for the current
							// thread.
							String url = "/PRApproval?operation=get&guid=" + encData + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
							return new ActionForward(url, true);
						}
					}
					return mapping.findForward("AuthError");
				}
				// Users with either the CreatePR or the ModifyPR role can delete attachments.
				Boolean candeleteAttach = ServiceDeskUtil.getInstance().isUserContainsRole("CreatePR") || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR");
				jsonObj.put("candeleteAttach", candeleteAttach);
				JSONObject purchaseDetails = (JSONObject) jsonObj.get("purchaserequests");
				String isSimilarRequest = req.getParameter("issimilarrequest");
				if (purchaseDetails == null || purchaseDetails.length() <= 0) {
					return mapping.findForward("norequestfound");
				} else {
					// The print view only sets the flag. The normal view also gets the logged-in
					// user's id under loggedUserId.
					if ("printView".equals(operation)) {
						jsonObj.put("isprintview", Boolean.TRUE);
					} else {
						jsonObj.put("isprintview", Boolean.FALSE);
						JSONObject loggedInUser = new JSONObject();
						loggedInUser.put("id", ServiceDeskUtil.getInstance().getUserId());
						jsonObj.put("loggedUserId", loggedInUser);
					}
					// The similar-request notice appears only in viewPR, and only for users who
					// can create purchase orders. It is shown unconditionally when
					// issimilarrequest is true. Otherwise it is shown for Open or Approved
					// requests that the repository reports as having similar requests.
					if ("viewPR".equals(operation) && ServiceDeskUtil.getInstance().isUserContainsRole("CreatePurchaseOrder")) {
						if (isSimilarRequest != null && Boolean.valueOf(isSimilarRequest)) {
							ServiceDeskUtil.addInfoMessage(req, new SDResourceBundle(req).getString("sdp.purchase.request.similar.found.url", new String[]{formObj.getRequestId().toString()}));
							req.setAttribute("showSimilarPR", true);
						} else if (purchaseDetails.has("request_status")) {
							JSONObject requestStatus = (JSONObject) purchaseDetails.get("request_status");
							if ("Open".equals(requestStatus.get("name")) || "Approved".equals(requestStatus.get("name"))) {
								if (new PurchaseRequestRepository().hasSimilarRequests(formObj.getRequestId())) {
									ServiceDeskUtil.addInfoMessage(req, new SDResourceBundle(req).getString("sdp.purchase.request.similar.found.url", new String[]{formObj.getRequestId().toString()}));
									req.setAttribute("showSimilarPR", true);
								}
							}
						}
					}
					req.setAttribute("jsonObject", jsonObj);
					// operation is rewritten here, so the final forward picks viewPR for a section
					// load and reloadViewPR otherwise; printView also ends on one of these two.
					if (formObj.isSectionLoad()) {
						operation = "viewPR";
					} else {
						operation = "reloadViewPR";
					}
				}
			} else if ("disableNotificationForTech".equals(operation)) {
				// These notification changes accept POST only; any other method gets AuthError.
				if (!"POST".equals(req.getMethod())) {
					return mapping.findForward("AuthError");
				}
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/json");
				// The technician ids come from the form, and sendResponse turns the factory result
				// into the response_status JSON.
				DataTransferObject dto = new PurchaseRequestFactory().disablePRNotificationForTechnicians(formObj.getTechnicianIds());
				PrintWriter out = res.getWriter();
				sendResponse(out, dto);
				out.close();
				return null;
			} else if ("updatePRCreationNotification".equals(operation)) {
				if (!"POST".equals(req.getMethod())) {// do this check in all POST only operations.
					return mapping.findForward("AuthError");
				}
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/json");
				DataTransferObject dto = new PurchaseRequestFactory().enablePRCreationNotification(formObj.isPRCreationNotificationEnabled());
				PrintWriter out = res.getWriter();
				sendResponse(out, dto);
				out.close();
				return null;
			} else if ("enableNotificationForTech".equals(operation)) {
				if (!"POST".equals(req.getMethod())) {
					return mapping.findForward("AuthError");
				}
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/json");
				DataTransferObject dto = new PurchaseRequestFactory().enablePRNotificationForTechnicians(formObj.getTechnicianIds());
				PrintWriter out = res.getWriter();
				sendResponse(out, dto);
				out.close();
				return null;
			} else if ("detachSRsFromPR".equals(operation)) {
				// Changing links from the PR side needs the ServiceCatalog module. The factory's
				// message is written back as plain text.
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
					res.setCharacterEncoding("UTF-8");
					res.setContentType("text/plain");
					DataTransferObject dto = new PurchaseRequestFactory().dissociateSRsFromPR(formObj.getRequestId(), formObj.getServiceRequestIds());
					PrintWriter out = res.getWriter();
					out.print(dto.message);
					out.close();
					return null;
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("dissociatePRsFromSR".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				// Links the form's request ids to one service request and writes the factory
				// message as plain text.
				DataTransferObject dto = new PurchaseRequestFactory().dissociatePurchaseRequestsFromSR(formObj.getServiceRequestId(), formObj.getRequestIds());
				PrintWriter out = res.getWriter();
				out.print(dto.message);
				out.close();
				return null;
			} else if ("associateSRsToPR".equals(operation)) {
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
					res.setCharacterEncoding("UTF-8");
					res.setContentType("text/plain");
					DataTransferObject dto = new PurchaseRequestFactory().associateServiceRequestsToPR(formObj.getRequestId(), formObj.getServiceRequestIds());
					PrintWriter out = res.getWriter();
					out.print(dto.message);
					out.close();
					return null;
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("associatePRsToSR".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				DataTransferObject dto = new PurchaseRequestFactory().associatePurchaseRequestsToSR(formObj.getServiceRequestId(), formObj.getRequestIds());
				PrintWriter out = res.getWriter();
				out.print(dto.message);
				out.close();
				return null;
			} else if ("addRequestsToPO".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				PrintWriter out = res.getWriter();
				PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
				// Drop the requests reported as not associated to a service request
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					DataObject dObj = requestRepository.getPRIdsNotAssociatedToSR(formObj.getPurchaseOrderId());
					if (dObj.containsTable("WOToPurchaseRequests")) {
						// For example, submitted ids 5, 7 and 9 with a WOToPurchaseRequests row
						// for 7 leave 5 and 9.
						List<Long> pr_List = new ArrayList<>(Arrays.asList(formObj.getRequestIds()));
						Iterator it = dObj.getRows("WOToPurchaseRequests");
						while (it.hasNext()) {
							pr_List.remove((Long) ((Row) it.next()).get("REQUESTID"));
						}
						formObj.setRequestIds(pr_List.toArray(new Long[0]));
						// The warning does not end the task. The steps below still run on the
						// empty id list and may append their own text.
						if (formObj.getRequestIds().length == 0) {
							out.print(new SDResourceBundle(req).getString("sdp.purchase.invalid.requestassociation.purchaseorder.message.warn"));
						}
					}
				}
				List<Long> pr_List = new ArrayList<>(Arrays.asList(formObj.getRequestIds()));
				for (int i = 0; i < pr_List.size(); i++) {
					// Under restricted access, each remaining request's site must be permitted for
					// the user. The first failure throws a ValidationException, which the outer
					// catch writes as a status 500 body, so no request is added.
					if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						Long siteId = requestRepository.getPurchaseRequestSiteId(pr_List.get(i));
						if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
							throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION);
						}
					}
				}
				// Any request whose products lack a vendor blocks the whole association. Their ids
				// follow the warning in List.toString form, for example [12, 15].
				DataObject productsWithoutVendor = requestRepository.getProductsWithoutVendor(formObj.getRequestIds());
				if (productsWithoutVendor.containsTable("PurchaseRequest")) {
					List ids = new ArrayList();
					Iterator it = productsWithoutVendor.getRows("PurchaseRequest");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						ids.add(r.get("REQUESTID"));
					}
					out.print(new SDResourceBundle(req).getString("sdp.purchase.request.similar.pr.withoutvendor.warn") + ids.toString());
				} else {
					DataTransferObject dto = new PurchaseRequestFactory().associatePurchaseRequestsToPO(formObj.getPurchaseOrderId(), formObj.getRequestIds());
					out.print(dto.message);
				}
				out.close();
				return null;
			} else if ("removeRequestsFromPO".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				PrintWriter out = res.getWriter();
				// With purchase requests disabled, the no-privilege text is written instead of
				// calling the factory.
				if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
					DataTransferObject dto = new PurchaseRequestFactory().removePurchaseRequestsFromPO(formObj.getPurchaseOrderId(), formObj.getRequestIds());
					out.print(dto.message);
				} else {
					out.println(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"));
				}
				out.close();
				return null;
			} else if ("updateNotificationTemplateStatus".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
					// The factory is scoped to PurchaseRequest. success is written only after the
					// template update returns without an exception.
					PurchaseFactory factoryObject = new PurchaseFactory("PurchaseRequest");
					factoryObject.updateNotificationTemplateStatus(formObj.getEnabledTemplates(), formObj.getDisabledTemplates());
					out.print("success");
				} else {
					out.println(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.noprivilege"));
				}
				out.close();
				return null;
			} else if ("associate_requests".equals(operation)) {
				return mapping.findForward(operation);
			} else if ("associated_purchase_details".equals(operation)) {
				// workOrderID is parsed before the module check, so a missing or bad value ends in
				// the catch even when the module is off.
				req.setAttribute("workorderId", Long.valueOf(req.getParameter("workOrderID")));
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
					if ("true".equals(req.getParameter("isarchived"))) {
						req.setAttribute("isarchivedRequest", "true");
					}
					return mapping.findForward(operation);
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("getRequestRaisedForVendor".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("application/json");
				// Passes false as the second argument, where getSimilarPurchaseRequest passes true
				// for a single request.
				JSONObject jsonObj = new PurchaseRequestRepository().getRequestsRaisedForVendor(formObj.getVendorId(), false);
				PrintWriter out = res.getWriter();
				out.print(jsonObj.toString());
				out.close();
				return null;
			} else if ("getRequestRaisedForItem".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("application/json");
				JSONObject jsonObj = new PurchaseRequestRepository().getRequestsRaisedForItems(formObj.getItemNames(), false);
				PrintWriter out = res.getWriter();
				out.print(jsonObj.toString());
				out.close();
				return null;
			} else if ("showAssociatedSR".equals(operation)) {
				if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
					return mapping.findForward(operation);
				} else {
					return mapping.findForward("AuthError");
				}
			} else if ("showHistory".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/json");
				// Same site-permission rule as addRequestsToPO, applied to a single request before
				// its history is read.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					Long siteId = new PurchaseRequestRepository().getPurchaseRequestSiteId(formObj.getRequestId());
					if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
						throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION);
					}
				}
				JSONObject jsonObj = new PurchaseRequestRepository().getPurchaseHistoryDetails(formObj.getRequestId());
				PrintWriter out = res.getWriter();
				out.print(jsonObj.toString());
				out.close();
				return null;
			} else if ("deletePR".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				// Deletes every id in the form's request id list in one factory call and writes
				// the factory's message.
				DataTransferObject dto = new PurchaseRequestFactory().deletePR(formObj.getRequestIds());
				PrintWriter out = res.getWriter();
				out.print(dto.message);
				out.close();
				return null;
			} else if ("hasSimilarRequests".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				Boolean hasSimilarRequests = new PurchaseRequestRepository().hasSimilarRequests(formObj.getRequestId());
				PrintWriter out = res.getWriter();
				// The boolean is written inside quotes, so clients receive the string true or
				// false.
				out.print("{\"status\":\"200\", \"hasSimilarRequests\" : \"" + hasSimilarRequests + "\"}");
				out.close();
				return null;
			} else if ("updatePR".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("application/json");
				JSONObject json = new DOManager().getJSONObject(req);
				// purchaserequests must be in the submitted JSON; org.json's get throws when the
				// key is missing, which ends in the generic catch.
				JSONObject purchaseRequestJSON = (JSONObject) json.get("purchaserequests");
				logger.log(Level.INFO, "####: Going to update the date string in milliseconds in UPDATE operation :####");
				// Runs on the nested object that is still part of json, before json is handed to
				// the update.
				new DOManager().getLongValueforDateData(purchaseRequestJSON);
				logger.log(Level.INFO, "####: JSON Object after changing date string in milliseconds in UPDATE operation:####" + purchaseRequestJSON);
				PRDataTransferObject dto = new PurchaseRequestFactory().updatePurchaseRequest(formObj.getRequestId(), json);
				// Boolean.valueOf gives false for a missing parameter. createNewPO is therefore
				// true only when the caller asked for it, the update returned 200, a vendor key
				// exists and canCreatePO accepts this request.
				boolean redirectToNewPOPage = Boolean.valueOf(req.getParameter("redirectToNewPOPage"));
				PrintWriter out = res.getWriter();
				if (dto.statusCode == 200) {
					if (redirectToNewPOPage && purchaseRequestJSON.get("vendor") != null && (new PurchaseRequestRepository()).canCreatePO(new Long[]{formObj.getRequestId()})) {
						out.print("{\"status\":\"200\", \"request_id\" : \"" + dto.getRequestId() + "\", \"createNewPO\" : \"true\"}");
					} else {
						out.print("{\"status\":\"200\", \"request_id\" : \"" + dto.getRequestId() + "\", \"createNewPO\" : \"false\"}");
					}
				} else {
					out.print("{\"status\" : \"" + dto.statusCode + "\", \"errorMessage\" : \"" + dto.message + "\"}");
				}
				out.close();
				return null;
			} else if ("fetchTypeId".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				// Prints the component type id that CommonAssetUtil reports for the product name;
				// no content type is set.
				String productType = formObj.getProductName();
				PrintWriter out = res.getWriter();
				out.print(CommonAssetUtil.getInstance().getComponentTypeId(productType));
				out.close();
				return null;
			} else if ("getVendorCurrency".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("text/plain");
				// vendorId must parse as a long. A vendor with no symbol falls back to the default
				// currency, and the result is HTML-encoded before output.
				String symbol = new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId")));//Get Vendor Currency symbol
				if (symbol == null) {//Get Default Currency Symbol
					symbol = ServiceDeskUtil.getInstance().getDefaultCurrency();
				}
				PrintWriter out = res.getWriter();
				out.print(XSSEncoder.getInstance().encodeHTML(symbol));
				out.close();
				return null;
			} else if ("isSoftwareType".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				Long productTypeId = formObj.getProductTypeId();
				Boolean isSoftwareProductType = false;
				// A missing, zero or negative type id answers false without a repository lookup.
				if (productTypeId != null && productTypeId > 0) {
					isSoftwareProductType = new PurchaseRequestRepository().isSoftwareType(productTypeId);
				}
				PrintWriter out = res.getWriter();
				out.print(isSoftwareProductType);
				out.close();
				return null;
			} else if ("check_for_newly_added_products".equals(operation)) {
				// Set first, so the unknown-product page, if chosen, has the purchase categories.
				req.setAttribute("purchaseCategoryItr", new POUtil().getAllPurchaseCategoryItr());
				res.setCharacterEncoding("UTF-8");
				Long[] requestIds = formObj.getRequestIds();
				PrintWriter out = res.getWriter();
				DataObject productsWithoutVendor = new PurchaseRequestRepository().getProductsWithoutVendor(requestIds);
				// Requests with products that lack a vendor are reported by id first. Otherwise,
				// unknown products open unknown_product_page with the type and
				// software-manufacturer lists. When there are no unknown products, the text No
				// unknown products is returned.
				if (productsWithoutVendor.containsTable("PurchaseRequest")) {
					List ids = new ArrayList();
					Iterator it = productsWithoutVendor.getRows("PurchaseRequest");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						ids.add(r.get("REQUESTID"));
					}
					out.print(ids.toString());
				} else {
					DataObject unknownProducts = new PurchaseRequestRepository().getUnknownProducts(requestIds);
					if (unknownProducts.containsTable("requested_items")) {
						req.setAttribute("unknownProducts", unknownProducts.getRows("requested_items"));
						DataObject productTypes = CommonAssetUtil.getInstance().getAllComponentTypes();
						if (productTypes.containsTable("ComponentType")) {
							req.setAttribute("productTypes", productTypes.getRows("ComponentType"));
						}
						DataObject manufacturerDO = CommonAssetUtil.getInstance().getSoftwareManufacturerList();
						if (manufacturerDO.containsTable("SoftwareManufacturer")) {
							req.setAttribute("swmanufacturer", manufacturerDO.getRows("SoftwareManufacturer"));
						}
						return mapping.findForward("unknown_product_page");
					} else {
						out.print("No unknown products");
						out.close();
						return null;
					}
				}
			} else if ("create_product".equals(operation)) {
				// New product item names with their component types
				Map productDetails = getProductAndTypeDetails(req);
				// Software manufacturer Details
				Map softwareDetails = getSoftwareAndManufacturerDetails(req);
				// Modified Product newProductName to oldProductName
				Map modifiedProductDetails = getModifiedProductDetails(req);
				// Requests raised for a product
				Map requestDetails = getRequestDetails(req);
				// Purchase Category
				Map categoryDetails = getCategoryDetails(req);
				// Service Type details
				Map serviceDetails = getServiceAndTypeDetails(req);
				// Every helper reads the same noOfInput count and itemName_i fields, so each map
				// is keyed by item name in form order. The XML result carries the factory's status
				// code and message.
				DataTransferObject dto = new PurchaseRequestFactory().addProducts(productDetails, softwareDetails, modifiedProductDetails, requestDetails, categoryDetails, serviceDetails);
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter out = res.getWriter();
				out.print("<result>");
				out.print("<status>" + dto.statusCode + "</status>");
				out.print("<message>" + dto.message + "</message>");
				out.print("</result>");
				out.close();
				return null;
			} else if ("getEstimatedCostforProduct".equals(operation)) {
				res.setCharacterEncoding("UTF-8");
				res.setContentType("application/json");
				PrintWriter out = res.getWriter();
				// productName is comma-separated, so A,B becomes the array [A, B] for the
				// estimate.
				out.println(new POUtil().getProductEstimatedCost(req.getParameter("vendorid"), req.getParameter("productName").split(",")));
				out.close();
				return null;
			} else if ("getAssociatedPrsForSR".equals(operation)) {
				PrintWriter out = res.getWriter();
				Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(Long.valueOf(req.getParameter("serviceRequestId")));
				// Arrays.toString gives [3, 8], and stripping the brackets leaves 3, 8; an empty
				// array prints an empty line.
				out.println(Arrays.toString(purchaseRequestIds).replace("[", "").replace("]", ""));
				out.close();
				return null;
			} else {
				// Unknown tasks, including a missing task parameter, go to AuthError.
				return mapping.findForward("AuthError");
			}
		} catch (Exception e) {
			// Any exception from a branch, including the site-permission ValidationExceptions, is
			// printed, added as a failure message and written as a status 500 JSON body. Control
			// then reaches the final forward.
			e.printStackTrace();
			ServiceDeskUtil.addFailureMessage(req, e.getMessage(), true);
			PrintWriter out = res.getWriter();
			String errorMessage = e.getMessage();
			// A null message is written as the word null, without encoding.
			if (errorMessage != null) {
				errorMessage = XSSEncoder.getInstance().encodeHTML(errorMessage);
			}
			out.print("{\"status\" : \"500\", \"errorMessage\" : \"" + errorMessage + "\"}");
		}
		// Reached by branches that only set attributes, by viewPR and printView with their
		// rewritten operation, and after the catch.
		return mapping.findForward(operation);
	}

	/**
	 * Only status 200 maps to success; any other code becomes failure with code 10001 and the
	 * factory message.
	 */
	private void sendResponse(PrintWriter out, DataTransferObject dto) throws Exception {
		if (dto.statusCode == 200) {
			out.print("{ \"response_status\" : { \"status\" : \"success\", \"status_code\" : \"200\"}}");
		} else {
			out.print("{ \"response_status\" : { \"status\" : \"failure\", \"status_code\" : \"10001\", \"messages\" : [{\"message\" : \"" + dto.message + "\"}] } }");
		}
	}

	/**
	 * Maps each new item name to its old name for indexes 0 to noOfInput-1. noOfInput must be
	 * present and numeric, or Long.valueOf throws. A repeated new name keeps the last old name.
	 */
	private Map getModifiedProductDetails(HttpServletRequest req) throws Exception {
		Map productDetails = new LinkedHashMap();
		Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
		for (int i = 0; i < noOfProduct; i++) {
			productDetails.put(req.getParameter("itemName_" + i), req.getParameter("oldItemName_" + i));
		}
		return productDetails;
	}

	/**
	 * Only indexes with an unknownItemMfg_i value contribute, mapping the item name to that
	 * manufacturer id; the value must parse as a long.
	 */
	private Map getSoftwareAndManufacturerDetails(HttpServletRequest req) throws Exception {
		Map productDetails = new LinkedHashMap();
		Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
		for (int i = 0; i < noOfProduct; i++) {
			if (req.getParameter("unknownItemMfg_" + i) != null) {
				productDetails.put(req.getParameter("itemName_" + i), Long.valueOf(req.getParameter("unknownItemMfg_" + i)));
			}
		}
		return productDetails;
	}

	/**
	 * Collects request ids per item name. A name seen once maps to a single Long, and a repeated
	 * name is widened into a List. For example, items A, A and B with request ids 10, 12 and 15
	 * give A to [10, 12] and B to 15, so readers must handle both shapes.
	 */
	private Map getRequestDetails(HttpServletRequest req) throws Exception {
		Map productDetails = new LinkedHashMap();
		Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
		Long requestId = null;
		for (int i = 0; i < noOfProduct; i++) {
			requestId = Long.valueOf(req.getParameter("itemRequestId_" + i));
			if (!productDetails.containsKey(req.getParameter("itemName_" + i))) {
				productDetails.put(req.getParameter("itemName_" + i), requestId);
			} else {
				Object existingData = productDetails.get(req.getParameter("itemName_" + i));
				List tempData = null;
				if (existingData instanceof List) {
					tempData = (List) existingData;
				} else {
					tempData = new ArrayList();
					tempData.add((Long) existingData);
				}
				tempData.add(requestId);
				productDetails.put(req.getParameter("itemName_" + i), tempData);
			}
		}
		return productDetails;
	}

	/**
	 * Only indexes with a componentTypeSelect_i value are kept, mapping the item name to its
	 * component type id.
	 */
	private Map getProductAndTypeDetails(HttpServletRequest req) throws Exception {
		Map productDetails = new LinkedHashMap();
		Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
		for (int i = 0; i < noOfProduct; i++) {
			if (req.getParameter("componentTypeSelect_" + i) != null) {
				productDetails.put(req.getParameter("itemName_" + i), Long.valueOf(req.getParameter("componentTypeSelect_" + i)));
			}
		}
		return productDetails;
	}

	/**
	 * Every index contributes, mapping the item name to the id that POUtil returns for
	 * unknownItemCategory_i; a new POUtil is created for each item.
	 */
	private Map getCategoryDetails(HttpServletRequest req) throws Exception {
		Map categoryDetails = new LinkedHashMap();
		Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
		for (int i = 0; i < noOfProduct; i++) {
			categoryDetails.put(req.getParameter("itemName_" + i), new POUtil().getPurchaseCategoryId(req.getParameter("unknownItemCategory_" + i)));
		}
		return categoryDetails;
	}

	/**
	 * Works like getProductAndTypeDetails but reads serviceTypeSelect_i, so items with no service
	 * type are left out.
	 */
	private Map getServiceAndTypeDetails(HttpServletRequest req) throws Exception {
		Map serviceDetails = new LinkedHashMap();
		Long noOfProduct = Long.valueOf(req.getParameter("noOfInput"));
		for (int i = 0; i < noOfProduct; i++) {
			if (req.getParameter("serviceTypeSelect_" + i) != null) {
				serviceDetails.put(req.getParameter("itemName_" + i), Long.valueOf(req.getParameter("serviceTypeSelect_" + i)));
			}
		}
		return serviceDetails;
	}
}
