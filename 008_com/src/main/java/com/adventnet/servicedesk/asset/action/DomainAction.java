/*
 * Serves the admin screen for Windows domain records. It first checks the caller's admin rights.
 * Then the "id" and "mode" request parameters choose one action: show a domain for editing, start
 * a domain scan, delete a domain, update one, or add a new one. handleSave and handleAdd build
 * DataObjects from DomainInfo, DomainLoginInfo, PasswordInfo and SDActiveDirectoryInfo rows, write
 * them inside a user transaction and record a system log entry. Results return to the page through
 * request attributes, form fields and success or failure messages, and the form's divToShow
 * chooses between the list and detail views.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.DomainDiscovery;
import com.adventnet.servicedesk.asset.form.DomainForm;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action whose only static state is the logger, so each request works through the form, the
 * request and the utility singletons.
 */
public class DomainAction extends Action {
	private static Logger logger = Logger.getLogger(DomainAction.class
			.getName());

	/**
	 * This is the main action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param form
	 *            The optional ActionForm bean for this request.
	 * @param request
	 *            The HTTP Request we are processing.
	 * @param response
	 *            The HTTP Response we are processing.
	 */
	public ActionForward execute(
	ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, Exception {
		// The screen is served only when MDHSettings reports the IT help desk setting; otherwise
		// control falls to the AuthError forward at the end.
		if (MDHSettings.getInstance().isITHelpdesk()) {
			ServiceDeskUtil.getInstance();
			// Under an MSP license either SDAdmin or SDSiteAdmin permission is enough; without it
			// only SDAdmin passes.
			if (ServiceDeskUtil.isMSPLicense()) {
				if ((!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(
						request, "SDAdmin"))
						&& (!ServiceDeskUtil.getSDAuthorizationUtil()
								.isUserPermitted(request, "SDSiteAdmin"))) {
					return mapping.findForward("AuthError");
				}
			} else {
				if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(
						request, "SDAdmin")) {
					return mapping.findForward("AuthError");
				}
			}
			request.setAttribute("tabName", ResourcesUtil.getInstance()
					.getResourceBundle(request).getString("sdp.header.admin"));
			// The mapping must supply a DomainForm, otherwise this cast throws ClassCastException
			// before any branch runs.
			DomainForm userForm = (DomainForm) form;
			// Each submit button's value is read and logged at FINEST; cancel, addNew and
			// addAndAddNew decide branches further down.
			String updateButton = userForm.getUpdateButton();
			logger.log(Level.FINEST, "updateButton : {0}", updateButton);
			String updateAndAddNew = userForm.getUpdateAndAddNew();
			logger.log(Level.FINEST, "updateAndAddNew : {0}", updateAndAddNew);
			String cancel = userForm.getCancel();
			logger.log(Level.FINEST, "cancel : {0}", cancel);
			String addButton = userForm.getAddButton();
			logger.log(Level.FINEST, "addButton : {0}", addButton);
			String addAndAddNew = userForm.getAddAndAddNew();
			logger.log(Level.FINEST, "addAndAddNew : {0}", addAndAddNew);
			String addNew = userForm.getAddNew();
			logger.log(Level.FINEST, " addNew : {0}", addNew);
			// The list view is the default; branches that must show one domain switch this to
			// detView.
			String divToShow = "listView";
			String domain = request.getParameter("id");
			String mode = request.getParameter("mode");
			// A non-blank id selects the existing-domain branches (edit, scan, delete, save);
			// without an id only an add through "save", a cancel, or a plain visit apply.
			if ((domain != null) && (!("".equals(domain.trim())))) {
				if (mode.equals("edit")) {
					try {
						// A non-numeric id makes new Long throw NumberFormatException, which the
						// outer catch turns into a failure message while the list view stays.
						DataObject dObject = AssetUtil.getInstance()
								.getDomainInfo(new Long(domain));

						// An empty result means the domain is gone, so a failure message is shown
						// and the list view stays.
						if (!dObject.isEmpty()) {
							divToShow = "detView";
							if (dObject.containsTable("DomainInfo")) {
								Row row = dObject.getFirstRow("DomainInfo");
								userForm.setId(row.get("DOMAINID").toString());
								userForm.setName((String) row
										.get("DOMAINNAME"));
								userForm.setDescription((String) row
										.get("COMMENTS"));
								Row siteRow = null;
								// A null ISPUBLIC column counts as public; the form stores the
								// flag as the text "true" or "false".
								boolean isPublicDomain  = true;
								if(row.get("ISPUBLIC")!= null ){
									isPublicDomain =  (Boolean) row.get("ISPUBLIC") ;
								}
								userForm.setIsPublicDomain(isPublicDomain+"");
								request.setAttribute("domainID",
										(Long) row.get("DOMAINID"));
								request.setAttribute("domainName",
										(String) row.get("DOMAINNAME"));
							}
							if (dObject.containsTable("SDActiveDirectoryInfo")) {
								Row row1 = dObject
										.getFirstRow("SDActiveDirectoryInfo");
								userForm.setDomainController((String) row1
										.get("SERVER_NAME"));
							}
							if (dObject.containsTable("DomainLoginInfo")) {
								Row row2 = dObject
										.getFirstRow("DomainLoginInfo");

								userForm.setLoginName((String) row2
										.get("DOMAINLOGINNAME"));
							}
							// Only the presence of a stored password is passed to the page as
							// hasPassword; the password value is not copied onto the form.
							if (dObject.containsTable("PasswordInfo")) {
								request.setAttribute("hasPassword", true);
							}
							// Domains from getOtherDomains go to the page as CommonListForm name
							// and id pairs under domainArrayList. If this fetch fails the view
							// falls back to the list, but the form fields filled above stay set.
							try {
								DataObject dObject1 = AssetUtil.getInstance()
										.getOtherDomains(new Long(domain));

								if (!dObject1.isEmpty()) {
									logger.log(
											Level.FINE,
											"Domain entries obtained from Domain table : {0}",
											dObject1);
									Iterator iterator = dObject1
											.getRows("DomainInfo");
									ArrayList arrayList = new ArrayList();
									while (iterator.hasNext()) {
										Row row = (Row) iterator.next();
										String domainName = (String) row
												.get("DOMAINNAME");
										Long domainId = (Long) row
												.get("DOMAINID");
										CommonListForm userListForm = new CommonListForm();
										userListForm.setName(domainName);
										userListForm.setId(domainId.toString());
										arrayList.add(userListForm);
									}
									request.setAttribute("domainArrayList",
											arrayList);
								}
							} catch (Exception ee) {
								logger.log(
										Level.SEVERE,
										"Exception while fetching other domain details. {0}",
										ee);
								divToShow = "listView";
							}
						} else {
							ServiceDeskUtil
									.addFailureMessage(
											request,
											"Domain details is not available in the server.  Probabaly could be deleted.",
											false);
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occurred : ", e);
						ServiceDeskUtil.addFailureMessage(request,
								"Exception while fetching domain details.",
								true);
					}
				} else if (mode.equals("scan")) {
					try {
						// DomainDiscovery takes an array of domain ids, so the single id is
						// wrapped.
						String[] domains = { domain };
						// This throws ServiceDeskException before any message or discovery starts
						// when the domain is missing or lacks a login name and password, and the
						// catch below maps those codes to text.
						checkDomainValidity(domain);
						String message = "Windows domain scan started.  You can view scanned workstations under inventory module.";
						// The success message is queued before discovery begins, so it reports the
						// start of the scan and not its outcome.
						ServiceDeskUtil.addSuccessMessage(request, message);
						// Discovery receives the current user's credential, the user id and the
						// raw "sites" parameter.
						Credential cred = AuthUtil.getUserCredential();
						DomainDiscovery dd = new DomainDiscovery(domains, null,
								null, null, null, request.getParameter("sites"),
								null, ServiceDeskUtil.getInstance().getUserId(),
								cred);
						dd.start();
					} catch (ServiceDeskException sde) {
						logger.log(Level.SEVERE, "Exception : ", sde);
						// The table maps error-code names to messages for
						// AssetUtil.handleException and carries a Default_Message entry as well.
						Hashtable ht = new Hashtable();
						ht.put(
								"ER_NO_DATA_EXISTS",
								"The domain invoked for scan currently does not exist in the system."
										+ "  Probably it could have been deleted.");
						ht.put(
								"ER_INVALID_ARGUMENT",
								"Domain login name and password are not configured for the "
										+ "domain invoked for scan.  Please configure domain login name and pasword to scan the domain.");
						ht
								.put("Default_Message",
										"Exception while assigning owner with the Workstation.");
						AssetUtil.handleException(sde.getErrorCode(), request,
								ht);
					} catch (Exception e) {
						logger.log(Level.SEVERE,
								"Issue while discovering the domains.", e);
						ServiceDeskUtil.addFailureMessage(request,
								"Issue while starting domain discovery.", true);
					}
				} else if (mode.equals("delete")) {
					// Deletion is accepted only through POST; any other method is sent to
					// AuthError.
					if (!"POST".equals(request.getMethod())) {
						return (mapping.findForward("AuthError"));
					}
					// This flag lets the generic catch tell a domain that still has users apart
					// from other failures, so that case shows an info message instead of a
					// failure.
					Boolean isUserExistInDomain=false;
					try {
						Long domainID = new Long(domain);
						// The name is looked up before deleteDomains runs, so it is still at hand
						// for ADSDomainHandler.deleteCredentials afterwards.
						String domainName = ServiceDeskUtil.getInstance().getDomainName(domainID);
						//check if domain contains any user
							if(UserAPIUtil.getInstance().isUserExistInDomain(domainID))
							{
								isUserExistInDomain=true;
								// A plain Exception is thrown on purpose so the generic catch
								// below shows the sdp.exception.user.domain.used text.
								throw new Exception("The Domain cannot be deleted as some users are associated with them.");
							}
						
						// This may throw ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED before anything is
						// removed; the ServiceDeskException catch maps it to the public-domain
						// error text.
						checkIfPublicDomainRemovable(domainID);
						
						// Removal order: AD authentication and OU data first, then the domain
						// rows, then the stored credentials looked up by name.
						deleteOUInfoForDomain(domainID);
						ArrayList list = new ArrayList();
						list.add(domainID);
						AssetUtil.getInstance().deleteDomains(list);
						ADSDomainHandler.deleteCredentials(domainName);
						ServiceDeskUtil
								.addSuccessMessage(
										request,
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.domain.updated"));
					} 
					catch(ServiceDeskException se)
					{
						Hashtable ht = new Hashtable();
						ht
								.put(
										"ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED",
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.domainscan.delete.publicdomain.error"));
						ht.put("Default_Message",
								"Exception while deleting the Domain.");
						AssetUtil.handleException(se.getErrorCode(), request,
								ht);
					}
					catch (Exception e) {
						// The info message replaces the generic failure text only when the
						// users-in-domain check triggered.
						String message="Issue while deleting the domains.";
						if(isUserExistInDomain){
						 message= ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.exception.user.domain.used");
						ServiceDeskUtil.addInfoMessage(request,message);
					}
					else{
							ServiceDeskUtil.addFailureMessage(request,
								message, true);
					}
					logger.log(Level.SEVERE,
								message, e);
					}
				} else if ("save".equals(mode)) {
					
					// Updating is accepted only through POST.
					if (!"POST".equals(request.getMethod())) {
						return (mapping.findForward("AuthError"));
					}
					logger.log(Level.FINE, "Save domain is invoked.");
					try {
						handleSave(userForm, request);
						// The form is cleared only after handleSave returns without error; on
						// failure the entered values stay for the detail view.
						setFormValuesNull(userForm);
						
								// When isDCConfigured reports false, the request goes straight to
								// domainPage with show_dc_popup set, skipping the success message
								// and the list model loading below.
								if (!DCBundlingUtil.getInstance().isDCConfigured()) {
									request.setAttribute("show_dc_popup", true);
									return mapping.findForward("domainPage");
								}
							
						ServiceDeskUtil
								.addSuccessMessage(
										request,
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.common.domaindetailsupdated.message"));
					} catch (ServiceDeskException se) {
						logger.log(Level.SEVERE, "Exception occured .", se);
						Hashtable ht = new Hashtable();
						ht
								.put(
										"ER_NO_DATA_EXISTS",
										"The Domain currently does not exist in the system.  Probably it could have been deleted.");
						ht
								.put(
										"ER_PASSWORD_ENCRYPT_FAILED",
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"ae.admin.invalid.password"));
						ht
								.put(
										"ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED",
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.domainscan.delete.publicdomain.error"));
						ht.put("Default_Message",
								"Exception while updating the Domain.");
						AssetUtil.handleException(se.getErrorCode(), request,
								ht);
						divToShow = "detView";
						// On a ServiceDeskException the request goes to /EditDomain.do in edit
						// mode for the same id.
						return new ActionForward("/EditDomain.do?mode=edit&id="+domain);
					} catch (DataAccessException dae) {
						logger.log(Level.SEVERE, "Exception : ", dae);
						Hashtable ht = new Hashtable();
						ht
								.put(
										"ER_DUP_ENTRY",
										ResourcesUtil
												.getInstance()
												.getResourceBundle(request)
												.getString(
														"sdp.admin.domain.domainmsg.exist"));
						ht
								.put(
										"ER_NO_REFERENCED_ROW",
										"One of the referred value does not exist. Hence cannot update the domain");
						ht
								.put(
										"ER_BAD_NULL_ERROR",
										"One of the Domain attribute which is mandatory is set as NULL."
												+ "  Hence cannot update domain.");
						ht
								.put("Default_Message",
										"Database exception while updating domain.");
						AssetUtil.handleException(dae.getErrorCode(), request,
								ht);
						// Database errors keep the detail view open with the values the user
						// entered.
						divToShow = "detView";
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception occured .", e);
						ServiceDeskUtil.addFailureMessage(request,
								"Issue while updating the Domain details.",
								true);
						divToShow = "detView";
					}
					// The update button values are cleared so a re-rendered page does not carry
					// them forward.
					userForm.setUpdateButton(null);
					userForm.setUpdateAndAddNew(null);
				}
			} else if ("save".equals(mode)) {
				if (!"POST".equals(request.getMethod())) {
					return (mapping.findForward("AuthError"));
				}
				logger.log(Level.FINE, "Add domain is invoked.");
				try {
					// handleAdd returns the stored DataObject, from which the new DOMAINID and
					// DOMAINNAME are read below.
					DataObject dObject = handleAdd(userForm);
					ServiceDeskUtil
							.addSuccessMessage(
									request,
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.common.domaindetailsadded.message"));
					Long domID = (Long) dObject.getFirstValue("DomainInfo",
							"DOMAINID");
					String name = (String) dObject.getFirstValue("DomainInfo",
							"DOMAINNAME");
					// As in the update path, a false DC check forwards to domainPage with
					// show_dc_popup, returning before the popup and ScanNow handling.
					if (!DCBundlingUtil.getInstance().isDCConfigured(false)) {
										request.setAttribute("show_dc_popup",
												true);
										return mapping
												.findForward("domainPage");
									}
					// addNew "true" marks the popup flow: the new id is set on the form and the
					// popup page is told to close its window.
					if ((addNew != null) && (addNew.equals("true"))) {
						userForm.setId(domID.toString());
						request.setAttribute("popup", true);
						request.setAttribute("closeWindow", "true");
						return mapping.findForward("domainPopUpPage");
					}
					// After "add and add new", the page receives ScanNow with the new domain's
					// name and id, and mode "domain".
					if (addAndAddNew != null) {
						request.setAttribute("ScanNow", "true");
						request.setAttribute("mode", "domain");
						request.setAttribute("name", name);
						request.setAttribute("ID", domID + "");
					}
					setFormValuesNull(userForm);
				} catch (DataAccessException dae) {
					logger.log(Level.SEVERE, "Exception : ", dae);
					Hashtable ht = new Hashtable();
					ht
							.put(
									"ER_DUP_ENTRY",
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"sdp.admin.domain.domainmsg.exist"));
					ht
							.put(
									"ER_BAD_NULL_ERROR",
									"One of the Domain attribute which is mandatory is set as NULL."
											+ "  Hence cannot add domain.");
					ht.put("Default_Message",
							"Database exception while adding domain.");
					AssetUtil.handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE,
							"Going to set operation as add on DB exception");
					// Operation "Add" keeps the detail view in add mode after a failed insert.
					request.setAttribute("Operation", "Add");
					divToShow = "detView";
					// In the popup flow the popup page is shown again with addNew still set on the
					// form.
					if ((addNew != null) && (addNew.equals("true"))) {
						userForm.setAddNew("true");
						request.setAttribute("popup", true);
						return mapping.findForward("domainPopUpPage");
					}
				} catch (ServiceDeskException sde) {
					logger.log(Level.SEVERE, "Exception : ", sde);
					Hashtable ht = new Hashtable();
					ht
							.put(
									"ER_INVALID_ARGUMENT",
									"Domain login name and password are not configured for the domain "
											+ "invoked for scan.  Please configure domain login name and pasword to scan the domain.");
					ht
							.put(
									"ER_PASSWORD_ENCRYPT_FAILED",
									ResourcesUtil
											.getInstance()
											.getResourceBundle(request)
											.getString(
													"ae.admin.invalid.password"));
					ht.put("Default_Message", "Error while adding a domain.");
					AssetUtil.handleException(sde.getErrorCode(), request, ht);
					divToShow = "detView";
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception : ", e);
					ServiceDeskUtil.addFailureMessage(request,
							"Issue while adding Domain details.", true);
					logger.log(Level.SEVERE,
							"Going to set operation as add on exception");
					request.setAttribute("Operation", "Add");
					divToShow = "detView";
				}
				userForm.setUpdateButton(null);
				userForm.setUpdateAndAddNew(null);
			} else if (cancel != null) {
				userForm.setCancel(null);
				setFormValuesNull(userForm);
			} else {
				// A plain visit with no id, save or cancel starts with the public-domain flag on.
				userForm.setIsPublicDomain("true");
			}
			// Whatever branch ran, its view choice is stored on the form before the list model is
			// loaded.
			userForm.setDivToShow(divToShow);
			try {
				// The "domain" list model is always loaded for the page. FROM_INDEX and TO_INDEX
				// come from request attributes, not parameters, and when they are absent the
				// model's own start and end indexes are used.
				CVTableModelImpl model = (CVTableModelImpl) AssetSelectQueryUtil
						.getInstance().getCVModel("domain");
				logger.log(Level.FINE, "Model : {0} ", model);
				request.setAttribute("domainModel", model);
				String startIndex = (String) request.getAttribute("FROM_INDEX");
				String endIndex = (String) request.getAttribute("TO_INDEX");
				if (startIndex != null) {
					model.showRange(new Long(startIndex), new Long(endIndex));
				} else {
					model
							.showRange(model.getStartIndex(), model
									.getEndIndex());
				}
			} catch (Exception e) {
				logger
						.log(Level.SEVERE,
								"Exception occurred while fetching domain list. ",
								e);
				ServiceDeskUtil.addFailureMessage(request,
						"Problem while fetching domains list from system.",
						true);
			}
			return (mapping.findForward("domainPage"));
		} else {
			return (mapping.findForward("AuthError"));
		}

	}

	/**
	 * Invokes database entry for domain update
	 * 
	 * @param df
	 * @param request
	 * @throws Exception
	 */
	public void handleSave(DomainForm df, HttpServletRequest request)
			throws Exception {
		// The first id is the domain being edited and receives the name, description and
		// public-flag changes. Every id, including ids added from selectedList, receives the
		// login, password and controller changes. Each domain is written in its own transaction.
		String id = df.getId();
		StringBuffer updateDomain = new StringBuffer();
		// A changePwd value other than null, "" or "false" makes the form password replace the
		// stored one.
		String pwdChanged = request.getParameter("changePwd");
		logger.log(Level.INFO, "Domain Id to be saved : {0}", id);
		if (id != null) {
			logger.log(Level.INFO, "Domain Id to be saved : {0}", id);
			String tableName = "DomainInfo";
			String tableName1 = "DomainLoginInfo";
			String tableName2 = "PasswordInfo";
			String tableName3 = "SDActiveDirectoryInfo";
			String tableName4 = "AaaLogin";
			String domainName = df.getName();
			String domainController = df.getDomainController();
			String loginName = df.getLoginName();
			String password = df.getPassword();
			Long pwdId = null;
			DataObject dObject1 = null;
			String domainPassword = null;
			ArrayList list = new ArrayList();
			// The edited domain's id goes first, and the loop relies on that through its i == 0
			// checks; a non-numeric id in selectedList throws NumberFormatException here.
			list.add(new Long(id));
			String[] selectedList = df.getSelectedList();
			if ((selectedList != null) && (selectedList.length != 0)) {
				for (int i = 0; i < selectedList.length; i++) {
					list.add(new Long(selectedList[i]));
				}
			}
			for (int i = 0; i < list.size(); i++) {
				Long domainID = (Long) list.get(i);
				DataObject dObject = AssetUtil.getInstance().getDomainInfo(
						domainID);
				dObject = (DataObject) dObject.clone();
				if (!dObject.isEmpty()) {
					Row row = dObject.getFirstRow(tableName);
					Object domainNameOld = (Object) row.get("DOMAINNAME");
					// Name, description, public flag and the AaaLogin rename apply only to the
					// first, edited domain.
					if (i == 0) {
						if (domainNameOld != null) {
							// AaaLogin rows whose DOMAINNAME equals the old name are renamed in
							// dObject1. The same transaction then writes dObject1 together with
							// the domain, which keeps login accounts tied to the renamed domain.
							SelectQuery sq = new SelectQueryImpl(new Table(
									tableName4));
							sq.addSelectColumn(new Column(tableName4,
									"LOGIN_ID"));
							sq.addSelectColumn(new Column(tableName4,
									"DOMAINNAME"));
							Criteria c1 = new Criteria(new Column(tableName4,
									"DOMAINNAME"), domainNameOld,
									0);
							sq.setCriteria(c1);
							dObject1 = DataAccessUtil.getInstance().get(sq);
							if (!dObject1.isEmpty()) {
								dObject1.set(tableName4, "DOMAINNAME",
										domainName);
							}
						}
						row.set("DOMAINNAME", domainName);
						row.set("COMMENTS", df.getDescription());
						updateDomain.append("Windows Domain Updated - Id: "
								+ id);
						updateDomain.append(", Name: " + domainName);
						updateDomain.append(", Description: "
								+ df.getDescription());
						// Any non-null checkbox value means public. Unchecking runs
						// checkIfPublicDomainRemovable first, so that check can stop the save
						// before anything is written.
						String publicDomain = null;
					 	if(df.getIsPublicDomain()!=null){
					 			publicDomain= "true";
						}
						else{
								publicDomain= "false";
								 checkIfPublicDomainRemovable(domainID);
						}
						Boolean isPublic = new Boolean(publicDomain);
						row.set("ISPUBLIC", isPublic);
						updateDomain.append(", IsPublic: " + isPublic);
						// The audit text always records agent scanning as true.
						updateDomain.append(", Scan using agent: " + Boolean.TRUE);
					}
					// Login and password rows change only for a non-empty login name, which is
					// first normalised by removeDomainPrefix.
					if ((loginName != null) && (!(loginName.equals("")))) {
						loginName = AssetUtil.getInstance().removeDomainPrefix(
								loginName);
						Row row2 = null;
						// Without a password change, an existing PasswordInfo row is kept and its
						// id saved in pwdId for later. If no row exists, one with an empty
						// password is added so DomainLoginInfo has a PASSWORDID to reference.
						if (((pwdChanged == null) || (pwdChanged == "") || pwdChanged.equals("false"))) { // Handles
																					// Login
																					// Name
																					// change
																					// but
																					// not
																					// the
																					// password.
							if (dObject.containsTable(tableName2)) {
								row2 = dObject.getFirstRow(tableName2);
								pwdId = (Long) row2.get("PASSWORDID");

							} else {
								row2 = new Row("PasswordInfo");
								row2.set("DOMAINPASSWORD", "");
								dObject.addRow(row2);
							}

							if (dObject.containsTable(tableName1)) {
								Row row1 = dObject.getFirstRow(tableName1);
								row1.set("DOMAINLOGINNAME", loginName);
								dObject.updateRow(row1);
							} else {
								Row row1 = new Row(tableName1);
								row1.set("DOMAINLOGINNAME", loginName);
								row1.set("PASSWORDID", row2.get("PASSWORDID"));
								row1.set("DOMAINID", row.get("DOMAINID"));
								dObject.addRow(row1);
							}
							// domainPassword holds the stored password and is passed later to
							// addOrUpdateDomainDetailsInFWTable.
							domainPassword = (String) row2.get("DOMAINPASSWORD");
						} else { // Password is changed.
							// With a password change, the trimmed form password overwrites the
							// existing PasswordInfo row or goes into a new one; a null password
							// leaves PasswordInfo untouched.
							if (password != null) {
								password = password.trim();
								if (dObject.containsTable(tableName2)) {
									row2 = dObject.getFirstRow(tableName2);
									row2.set("DOMAINPASSWORD", password);
									dObject.updateRow(row2);
								} else {
									row2 = new Row("PasswordInfo");
									row2.set("DOMAINPASSWORD", password);
									dObject.addRow(row2);
								}
							}
							if (dObject.containsTable(tableName1)) {
								Row row1 = dObject.getFirstRow(tableName1);
								row1.set("DOMAINLOGINNAME", loginName);
								dObject.updateRow(row1);
							} else {
								Row row1 = new Row(tableName1);
								row1.set("DOMAINLOGINNAME", loginName);
								row1.set("PASSWORDID", row2.get("PASSWORDID"));
								row1.set("DOMAINID", row.get("DOMAINID"));
								dObject.addRow(row1);
							}
							domainPassword = password;
						}
						updateDomain.append(", Login Name: " + loginName);
						updateDomain.append(", Password Changed: " + pwdChanged);
					}
					// Clearing the controller of a domain that has one is checked by
					// checkIfPublicDomainRemovable first, then its SDActiveDirectoryInfo row is
					// deleted.
					if (dObject.containsTable(tableName3)
							&& domainController.equals("")) {
						checkIfPublicDomainRemovable(domainID);
						Row row3 = dObject.getFirstRow(tableName3);
						dObject.deleteRow(row3);
					}
					// A non-empty controller updates the existing SDActiveDirectoryInfo row or
					// adds one linked through DOMAIN_ID.
					if ((domainController != null)
							&& (!(domainController.equals("")))) {
						if (dObject.containsTable(tableName3)) {
							Row row3 = dObject.getFirstRow(tableName3);
							row3.set("SERVER_NAME", domainController);
							dObject.updateRow(row3);
						} else {
							Row row3 = new Row(tableName3);
							row3.set("SERVER_NAME", domainController);
							row3.set("DOMAIN_ID", row.get("DOMAINID"));
							dObject.addRow(row3);
						}
						updateDomain.append(", Controller: " + domainController);
					}

					// The DomainInfo row is marked updated only after all related rows are set, so
					// one update call writes them together.
					dObject.updateRow(row);

					String oldDomainName = (String) domainNameOld;
					// The AD framework table is updated only for a domain name that
					// ADSDomainHandler already knows. When the name changed, OU names are updated
					// as well, and all of this runs before the transaction below begins.
					if (ADSDomainHandler.checkDomainExists(oldDomainName)) {
						ADUtil.getInstance()
								.addOrUpdateDomainDetailsInFWTable(domainName,
										df.getLoginName(), domainPassword,
										df.getDomainController(), oldDomainName);
						if (oldDomainName != null
								&& !oldDomainName.equals(domainName)) {
							ADUtil.getInstance()
									.updateOUNameOnDomainNameChange(
											oldDomainName, domainName, domainID);
						}
					}
					// The domain rows, the enrollment handling for the old and new names, and the
					// AaaLogin rename are committed together.
					try {
						ResourcesUtil.getInstance().getUserTransaction()
								.begin();
						dObject = ResourcesUtil.getInstance().update(dObject);
						JSONObject tfaArguments = new JSONObject();
						tfaArguments.put("domainNameOld", domainNameOld);
						tfaArguments.put("domainName", domainName);
						SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("domainUpdate", tfaArguments);
						ResourcesUtil.getInstance().update(dObject1);
						ResourcesUtil.getInstance().getUserTransaction()
								.commit();
						// After commit, the canonical name is refreshed only when a controller and
						// a login name are both present. The stored password is read by pwdId only
						// when the form password was blank and pwdId was recorded; every other
						// case passes an empty string.
						if ((domainController != null)
								&& (!"".equals(domainController))) {
							if ((loginName != null) && (!"".equals(loginName))) {
								if (((password == null) || ("".equals(password)))
										&& (pwdId != null)) {
									password = (String) dObject
											.getValue(
													"PasswordInfo",
													"DOMAINPASSWORD",
													new Criteria(
															Column
																	.getColumn(
																			"PasswordInfo",
																			"PASSWORDID"),
															pwdId,
															0));
								} else {
									password = "";
								}
								AssetUtil.getInstance()
										.updateDomainCanonicalName(domainName,
												domainController, loginName,
												password, null);
							}
						}
						ServiceDeskUtil.getInstance().populateSystemLog(
								"Admin", "Window Domain Scan",
								updateDomain.toString(), "", 2, 2);
					} catch (Exception e) {
						// A failure rolls back. For the first domain it is logged to the system
						// log and rethrown so execute reports it; failures for selectedList
						// domains are dropped and the loop goes on.
						AssetUtil.rollback();
						if (i == 0) {
							ServiceDeskUtil
									.getInstance()
									.populateSystemLog(
											"Admin",
											"Window Domain Scan",
											"Error while updating windows domain.",
											e.toString(), 1, 2);
							throw e;
						}
					}
					// ScanNow attributes are set on every pass, so with selectedList ids they end
					// up holding the last processed domain's id and name.
					String updateAndAddNew = df.getUpdateAndAddNew();
					logger.log(Level.FINEST, "updateAndAddNew : {0}",
							updateAndAddNew);
					if (updateAndAddNew != null) {
						Long domId = (Long) dObject.getFirstValue("DomainInfo",
								"DOMAINID");
						String name = (String) dObject.getFirstValue(
								"DomainInfo", "DOMAINNAME");
						request.setAttribute("ScanNow", "true");
						request.setAttribute("mode", "domain");
						request.setAttribute("name", name);
						request.setAttribute("ID", domId + "");
					}
				} else {
					// A missing edited domain raises ER_NO_DATA_EXISTS, which execute maps to a
					// message; missing selectedList domains are only logged.
					if (i == 0) {
						ServiceDeskException sde = new ServiceDeskException(
								"Data does not exist.");
						sde
								.setErrorCode(ServiceDeskUtil
										.getInstance()
										.getAdventNetErrorCode(
												"ER_NO_DATA_EXISTS"));
						throw sde;
					} else {
						logger
								.log(Level.SEVERE,
										"Domain details does not exist for the domain with id : {0}",
										list.get(i));
					}
				}
			}
			return;
		} else {
			throw new Exception("Domain id not available in the request.");
		}
	}

	/**
	 * Invokes database entry for domain creation.
	 * 
	 * @param df
	 * @return com.adventnet.persistence.DataObject
	 * @throws Exception
	 */
	public DataObject handleAdd(DomainForm df) throws Exception {
		String tableName = "DomainInfo";
		String tableName1 = "DomainLoginInfo";
		String tableName2 = "PasswordInfo";
		String tableName3 = "SDActiveDirectoryInfo";
		StringBuffer domainAdd = new StringBuffer();
		String domainName = df.getName();
		String domainController = df.getDomainController();
		String loginName = df.getLoginName();
		String password = df.getPassword();
		// A new DataObject receives a DomainInfo row and, where given, controller, password and
		// login rows. The related rows take DOMAINID and PASSWORDID from the rows added here, and
		// all are inserted in one add call.
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row(tableName);
		row.set("DOMAINNAME", domainName);
		row.set("COMMENTS", df.getDescription());
		domainAdd.append("Windows Domain Added - \n");
		domainAdd.append(" Name: " + domainName);
		domainAdd.append(", Description: " + df.getDescription());
		dObject.addRow(row);
		
		// Any non-null checkbox value marks the domain public, so an unchecked box saves false.
		String publicDomain = (df.getIsPublicDomain() != null)? "true": "false";
		
		Boolean isPublic = new Boolean(publicDomain);
		row.set("ISPUBLIC", isPublic);
		domainAdd.append(", IsPublic: " + isPublic);
		domainAdd.append(", Scan using agent: " + Boolean.TRUE);

		// The controller row is added only for a non-empty controller name.
		if ((domainController != null) && (!(domainController.equals("")))) {

			Row row3 = new Row(tableName3);
			row3.set("SERVER_NAME", domainController);
			row3.set("DOMAIN_ID", row.get("DOMAINID"));
			dObject.addRow(row3);
			domainAdd.append(", Controller: " + domainController);
		}
		// Login and password rows are created only when a login name is given and the password is
		// not null; otherwise neither row is stored.
		if ((loginName != null) && (!(loginName.equals("")))) {
			Row row2 = null;
			if (password != null) {
				password = password.trim();
				row2 = new Row("PasswordInfo");
				row2.set("DOMAINPASSWORD", password);
				dObject.addRow(row2);

				Row row1 = new Row(tableName1);
				loginName = AssetUtil.getInstance()
						.removeDomainPrefix(loginName);

				row1.set("DOMAINLOGINNAME", loginName);
				row1.set("PASSWORDID", row2.get("PASSWORDID"));
				row1.set("DOMAINID", row.get("DOMAINID"));
				dObject.addRow(row1);
				domainAdd.append(", LoginName: " + loginName);
			}
		}
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			// add returns the stored object, which execute uses to read the new domain's id and
			// name.
			dObject = ResourcesUtil.getInstance().add(dObject);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// The canonical name is refreshed after commit only when a controller and a login name
			// are both present, using the trimmed password.
			if ((domainController != null) && (!"".equals(domainController))) {
				if ((loginName != null) && (!"".equals(loginName))) {
					AssetUtil.getInstance().updateDomainCanonicalName(
							domainName, domainController, loginName, password,
							null);
				}
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Windows Domain Scan", domainAdd.toString(), "", 2, 1);
			return dObject;
		} catch (Exception e) {
			// Any failure, including one from the canonical name or log steps after commit, leads
			// to a rollback call, an error log entry and a rethrow to execute.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Windows Domain Scan", "Error while adding new domain.",
					e.toString(), 1, 1);
			throw e;
		}
	}

	/**
	 * Clearing the id makes the next render a blank form; public defaults to true and agent mode
	 * to false.
	 */
	private void setFormValuesNull(DomainForm f) {
		f.setId(null);
		f.setName(null);
		f.setDomainController(null);
		f.setLoginName(null);
		f.setPassword(null);
		f.setDescription(null);
		f.setSelectedList(null);
		f.setDivToShow(null);
		f.setIsPublicDomain("true");
		f.setIsAgentMode("false");
	}

	/**
	 * A scan needs the domain to exist and to have both PasswordInfo and DomainLoginInfo rows; the
	 * two error codes match keys in execute's scan branch.
	 */
	private void checkDomainValidity(String domain) throws Exception {
		DataObject dObject = AssetUtil.getInstance().getDomainInfo(
				new Long(domain));
		if (dObject.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException(
					"Data does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance()
					.getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		} else if (!(dObject.containsTable("PasswordInfo") && dObject
				.containsTable("DomainLoginInfo"))) {
			ServiceDeskException sde = new ServiceDeskException(
					"Login name, password is not configured for the doamin.");
			sde.setErrorCode(ServiceDeskUtil.getInstance()
					.getAdventNetErrorCode("ER_INVALID_ARGUMENT"));
			throw sde;
		}
	}

	/**
	 * The check applies only on hosts whose os.name contains "Windows" and only when AD
	 * authentication is enabled; otherwise it returns without querying.
	 */
	private void checkIfPublicDomainRemovable(Long domainID) throws Exception{
		if (System.getProperty("os.name").indexOf("Windows") != -1) {

			ADAuthenticationUtil authUtil = null;
			authUtil = ADAuthenticationUtil.getInstance();

			boolean isADAuthentication = authUtil.isADAuthenticationEnabled();
			if (isADAuthentication) {
				
				String tableName = "DomainInfo";
				String tableName1 = "SDActiveDirectoryInfo";

				// DomainInfo is joined to SDActiveDirectoryInfo on DOMAINID = DOMAIN_ID, so only
				// domains that have a controller row can satisfy the query.
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				sq.addSelectColumn(Column.getColumn(tableName, "DOMAINID"));
				sq.addSelectColumn(Column.getColumn(tableName, "ISPUBLIC"));

				sq.addSelectColumn(Column.getColumn(tableName1, "AD_ID"));
				sq.addSelectColumn(Column.getColumn(tableName1, "DOMAIN_ID"));
				sq.addSelectColumn(Column.getColumn(tableName1, "SERVER_NAME"));

				String[] baseColumns = { "DOMAINID" };
				String[] referenceColumns = { "DOMAIN_ID" };
				Join j1 = new Join(tableName, tableName1, baseColumns,
						referenceColumns, 2);
				sq.addJoin(j1);
				Boolean isPublic = new Boolean("true");

				// The filter combines ISPUBLIC = true with a DOMAINID condition on the given id.
				// Callers run it before deleting a domain, unmarking it public, or removing its
				// controller.
				Criteria c1 = new Criteria(Column.getColumn("DomainInfo",
						"ISPUBLIC"), isPublic, 0);
				Criteria c2 = new Criteria(Column.getColumn("DomainInfo",
						"DOMAINID"), domainID, 1);
				c1 = c1.and(c2);
				sq.setCriteria(c1);
				DataObject dObject = DataAccessUtil.getInstance().get(sq);
				if (dObject.isEmpty()) // At least one public Domain required for AD Auth.
				{
					ServiceDeskException sde = new ServiceDeskException(
							"Atleast one Public Domain required.");
					sde.setErrorCode(ServiceDeskUtil.getInstance()
							.getAdventNetErrorCode(
									"ER_ADAUTH_PUBLIC_DOMAIN_REQUIRED"));
					throw sde;
				}
			}
		}
	}
	
	/**
	 * Removes a domain's AD authentication rows and its organizational units. Relation rows in
	 * ADOUsRelationInfo are deleted before the OU rows they point to.
	 */
	private void deleteOUInfoForDomain(Long domainID) throws Exception
	{
		Criteria adCrit0 = new Criteria(Column.getColumn("ADAuthenticationInfo", "DOMAIN_ID"), domainID,0);
		ResourcesUtil.getInstance().delete(adCrit0);
		Criteria adCrit1 = new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainID,0);
		DataObject ouDataObj = DataAccessUtil.getInstance().get("ADOrganizationalUnits",adCrit1);
		
		if(!ouDataObj.isEmpty())
		{
			Iterator dataItr = ouDataObj.get("ADOrganizationalUnits", "OUID");
		
		// The array is sized from the OU row count, so each OUID returned by the iterator fits.
		int size = ouDataObj.size("ADOrganizationalUnits");
		long[] ouIdArray = new long[size];
		int idx = 0;
			while(dataItr.hasNext())
			{
				Long l = (Long)dataItr.next();
				ouIdArray[idx++] = l;
		
			}
		
			// Relation rows are removed for all collected OU ids in one delete call.
			Criteria ouRelCrit = new Criteria(Column.getColumn("ADOUsRelationInfo", "OUID"), ouIdArray,8);
			ResourcesUtil.getInstance().delete(ouRelCrit);
			
		}
		
			// OU rows for the domain are deleted last, and this also runs when none were found.
			ResourcesUtil.getInstance().delete(adCrit1);
		
	}

}
