/*
 * Servlet filter that decides whether a request for an approval or admin action must go through
 * its parent filter's two-factor step before it continues down the chain. For an MFA preauth call
 * on an approval resource, it first sets the thread's helpdesk id from a number in the endpoint
 * access rule's display name. It then reads the ids-url-id attribute of the matched URL action
 * rule. Approval actions are checked per entity and portal, with the thread-local helpdesk and
 * user ids swapped during the check and restored afterwards. Other actions are handed to the
 * parent when admin TFA is on, and SAML sessions on the two-factor action path get login details
 * copied into the session.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.wsmfw.ids.core.client.filters.IDSFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class TfaOperationFilter extends IDSFilter{
	private static final String IDS_URL_ID="ids-url-id";
	private static final String TRUE="true";
	private static final String SAML="saml";
	private static final Logger LOGGER = Logger.getLogger(TfaOperationFilter.class.getPackage().getName());
	/**
	 * Matches anywhere in the name and ignores case, so "Operation_TFA_42" yields the group "42".
	 */
	private static final Pattern OPERATION_TFA_PATTERN = Pattern.compile("(?i)operation_tfa_(\\d+)");
	/**
	 * Keys are approval entity names and values are ids-url-id action names; three purchase keys
	 * share one value. The default branch also uses these values to compare against the incoming
	 * action name.
	 */
	private static final Map<String, String> APPROVAL_ENTITY_VS_TFA_ACTION_NAME = new HashMap<>();

	static {
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("request", "Approval_Action_Request");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("incident_request", "Approval_Action_Incident");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("service_request", "Approval_Action_Service");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("change", "Approval_Action_Change");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("release", "Approval_Action_Release");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("purchase_order", "Approval_Action_Purchase");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("purchase_request", "Approval_Action_Purchase");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("purchase", "Approval_Action_Purchase");
		APPROVAL_ENTITY_VS_TFA_ACTION_NAME.put("custom_module", "Approval_Action_Custom");
	}


	

	/**
	 * Returns right after handing the request to the parent filter, or after writing an error
	 * response when the approval check throws; every other path falls through to the chain at the
	 * end.
	 */
	@Override
	public void doFilter(ServletRequest req,ServletResponse res,FilterChain fc) throws IOException, ServletException {
		HttpServletRequest httprequest = (HttpServletRequest) req;
		String reqUri = httprequest.getRequestURI();
		// The helpdesk lookup only runs for the MFA preauth endpoint whose resource parameter
		// begins with "approval_action" in any letter case.
		if ("/ids-authn/v1/wc/mfa/preauthn".equals(reqUri) && (httprequest.getParameter("resource") != null)
				&& httprequest.getParameter("resource").toLowerCase().startsWith("approval_action")) {
			/*
			 * Resolve the helpdesk id from the display name of the endpoint access rule
			 * before the preauth call is handled.
			 */
			MDHThreadLocal.getHelpdesk();
			// Any failure here, such as a non-numeric access_rule_id or a query error, is logged
			// and the request goes on with whatever helpdesk the thread already had.
			try {
				String accessRuleId = httprequest.getParameter("access_rule_id");
					// An absent or empty access_rule_id gives null, which skips the query.
					Long accessRule_Id=(accessRuleId != null && !accessRuleId.equals("")) ? Long.valueOf(accessRuleId) :null;
					if (accessRule_Id != null) {
						SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
						endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
						endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"));
						endpointAccessRuleQuery.setCriteria(new Criteria(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"),accessRule_Id,0));
						DataObject endpointAccessRuleDO = DataAccess.get(endpointAccessRuleQuery);
						if (!endpointAccessRuleDO.isEmpty()) {
							String accessRuleDisplayName = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").getString("DISPLAY_NAME");
							Matcher matcher = OPERATION_TFA_PATTERN.matcher(accessRuleDisplayName);
							if (matcher.find()) {
								// A display name such as "operation_tfa_42" binds helpdesk 42 to
								// this thread; a digit run too long for a long throws into the
								// catch below.
								long number = Long.parseLong(matcher.group(1));
								MDHThreadLocal.setHelpdeskId(number);
							}
						}
					}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while performing preauth for an approval action ::: {0} ", e);
			}
		}
		HttpServletRequest request = (HttpServletRequest) req;
		// The cast requires the container to have wrapped the request in a SecurityRequestWrapper.
		ActionRule actionRule = ((SecurityRequestWrapper) request).getURLActionRule(); //this can be null
		if(actionRule != null && actionRule.getCustomAttribute(IDS_URL_ID) != null) {
			LOGGER.log(Level.INFO, "TfaOperationFilter Parent called");
			String tfaActionName = actionRule.getCustomAttribute(IDS_URL_ID);
			// For approval actions the parent is called only when the per-entity check returns
			// true; otherwise the request falls through to the chain without a TFA step.
			if (tfaActionName.startsWith("Approval_Action_")) {
				// Saved because the check rebinds these ids to the entity's portal; the finally
				// block restores them on every exit, including after the parent filter returns.
				Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
				Long currentUserId = MDHThreadLocal.getUserId();
				try {
					boolean isApprovalResourceTFAEnabled = TFAFilterCheckForApprovalAction(request,res,tfaActionName,currentHelpdeskId,currentUserId);
					if(isApprovalResourceTFAEnabled) {
							boolean callFromMobileApp = AuthenticationUtil.isRequestFromMobileApp(request);
							// SDP mobile clients below the minimum version get an error response
							// with code 4510 through the catch below, instead of a TFA prompt.
							if (callFromMobileApp && !isMobileAppCompatible(request)) {
								throw new SDPAPIException("sdp.api.v2.version.notcompatible", 4510);
							}
							super.doFilter(request, res, fc);
							return;
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "TfaOperationFilter exception while evaluating Approval actions", e);
					AuthenticationUtil.writeResponse((HttpServletResponse) res, e);
					return;
				}
				finally {
					MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
					MDHThreadLocal.setUserId(currentUserId);
				}

			}
			else if(MFAConfigurationUtil.isTFAForAdminConfigurationEnabled()) {
				super.doFilter(request, res, fc);
				return;
			}
		}
		else if(TRUE.equalsIgnoreCase((String)request.getSession().getAttribute(SAML)) && actionRule != null && actionRule.getPath().equals("/RestAPI/WC/TwoFactorAction") &&  MFAConfigurationUtil.isTFAForAdminConfigurationEnabled()) {
			try {
				HttpSession session = request.getSession();
				// Only the first pass copies the login details; later calls keep the stored
				// values, and an empty domain name is stored as "-".
				if(session.getAttribute("TFA_LOGIN_NAME") == null) {
					session.setAttribute("TFA_LOGIN_NAME", session.getAttribute("loginName"));
					session.setAttribute("TFA_DOMAIN_NAME", session.getAttribute("domainName").equals("")?"-":session.getAttribute("domainName"));
					session.setAttribute("ADS_SESSION_LOGIN_ID", ServiceDeskUtil.getInstance().getLoginId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached when there is no action rule, when TFA is not required, or after the SAML
		// session setup.
		fc.doFilter(request, res);	
	} 
	
	/**
	 * An Android SDP app needs 6.4.10, and any other SDP app needs 6.4.7, checked with
	 * isNewerVersion against the reported app version; non-SDP apps have no target and pass.
	 */
	private boolean isMobileAppCompatible(HttpServletRequest request) throws SDPAPIException {
		String targetVersionStr = null;
		if (AuthenticationUtil.isAndroidApp(request)) {
			if (AuthenticationUtil.isSdpApp(request)) {
				targetVersionStr = "6.4.10";
			}
		} else {
			if (AuthenticationUtil.isSdpApp(request)) {
				targetVersionStr = "6.4.7";
			}
		}
		
		if (targetVersionStr != null) {
			String currentVersionStr = AuthenticationUtil.getMobileAppVersion(request);
			return AuthenticationUtil.isNewerVersion(currentVersionStr, targetVersionStr);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Returns whether the approval action needs a TFA prompt. Most branches rebind the
	 * thread-local ids to the entity's portal before reading settings and leave the restore to the
	 * caller. The bulk and default branches answer with the admin setting in the caller's original
	 * context when they fail.
	 */
	private boolean TFAFilterCheckForApprovalAction(HttpServletRequest request, ServletResponse res, String tfaActionName, Long currentHelpdeskId,	Long currentUserId) throws Exception {
			switch (tfaActionName) {
			// The entity comes from the grandparent navigation info: a parent entity named X gives
			// the key "Approval_Action_X", and no navigation info gives "Approval_Action_".
			// Boolean.valueOf is false for null or any value other than "true".
			case "Approval_Action_Custom": {
				HttpServletResponse response = (HttpServletResponse) res;
				APIRequest apiRequest= APIRequest.getInstance(request,response,EntityOperation.UPDATE);
				NavigationInfo navInfo = apiRequest.navigationInfo.getGrandParentInfo();
				Long entityId = navInfo != null ? navInfo.getParentId() : null;
				String entityName = navInfo != null && navInfo.getParentEntity()!=null ? navInfo.getParentEntity().getName() : "";
				String approvalActionName = "Approval_Action_"+entityName;
				return Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue(approvalActionName , "ApprovalMFAConfig"));
			}
			case "Approval_Action_Zia": {
				// The bridge is loaded by class name, so a loading failure propagates to
				// doFilter's catch, which writes an error response.
				AeSdpBridgeInterface sdpBridge =  (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				HashMap<String, String> entityMap = sdpBridge.getEntityMapForZiaApprovalAction(request);
				String module = entityMap.get("entity");
				// Request approvals depend on the work order type, change approvals on the change
				// action's protection, and any other module breaks out to return false.
				if("request".equals(module)) {
					return isRequestApprovalResourceEnabled(Long.valueOf(entityMap.get("entityId")));
				}
				else if("change".equals(module)) {
					return MFAConfigurationUtil.isTFAProtectedAction(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("change"));
				}
				break;
			}
			case "Approval_Action_Bulk": {
				// Parsing input_data and the loop's reads of "module" and "module_id" sit outside
				// the inner try, so bad or missing JSON propagates to doFilter's catch.
				JSONObject inputData = new JSONObject(request.getParameter("input_data"));
				JSONArray approvalsArray = inputData.getJSONArray("approval");
				
				// Returns true at the first approval whose portal requires TFA; portals with admin
				// TFA off are skipped, and if none qualifies the loop ends and false is returned.
				for (int i = 0; i < approvalsArray.length(); i++) {
					JSONObject approvalObj = approvalsArray.getJSONObject(i);
					String entity = inputData.getString("module");
					Long entityId = approvalObj.getLong("module_id");
					try {
						// Clears the bound ids before the portal lookup, then binds the entity's
						// portal with the original user.
						if(MDHThreadLocal.getHelpdesk() != null) {
							MDHThreadLocal.setHelpdeskId(null);
							MDHThreadLocal.setUserId(null);
						}
						Long entityHelpdeskId = MultiLevelApprovalUtil.getInstance().getPortalId(entity, entityId);
						MDHThreadLocal.setHelpdeskId(entityHelpdeskId);
						MDHThreadLocal.setUserId(currentUserId);
						if(!MFAConfigurationUtil.isTFAForAdminConfigurationEnabled()) {
							continue;
						}
						boolean isResourceEnabled = false;
						// For requests, both the request action must be protected and the work
						// order's incident or service setting must be on.
						if("request".equals(entity)) {
							//If request action is not protected TFA is not enabled for this action
							isResourceEnabled = MFAConfigurationUtil.isTFAProtectedAction(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("request")) && isRequestApprovalResourceEnabled(entityId);
						}
						else {
							/*
							 * For other approval types, check just for the action
							 */
							isResourceEnabled = MFAConfigurationUtil.isTFAProtectedAction(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get(entity));
						}
						
						if(isResourceEnabled) {
							return true;
						}
					}catch (Exception e) {
						LOGGER.log(Level.SEVERE, "TFAFilterCheckForApprovalAction exception while evaluating Approval_Action_Bulk", e);
						// A failed item restores the caller's ids and answers with the admin
						// setting, so the check ends on the first error.
						return isTFARequiredWhenUnresolved(currentHelpdeskId, currentUserId);
					}
	        } 
			break;
			}
			default:
				try {
					// Form-style calls are recognized by parameters: poID, requestId or id for
					// purchase; KEY for change; ITEMID for request.
					if(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("purchase_order").equals(tfaActionName) && (request.getParameter("poID")!= null || request.getParameter("requestId")!=null || request.getParameter("id") != null))
					{
						return MFAConfigurationUtil.isTFAForAdminConfigurationEnabled();
					}
					else if(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("change").equals(tfaActionName) && request.getParameter("KEY")!=null)
					{
						return MFAConfigurationUtil.isTFAForAdminConfigurationEnabled();
					}
					else if(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("request").equals(tfaActionName) && request.getParameter("ITEMID")!=null)
					{
						// A non-numeric ITEMID throws into the catch below and falls back to the
						// admin setting.
						Long entityId = Long.valueOf(request.getParameter("ITEMID"));
						if(MDHThreadLocal.getHelpdesk() != null) {
							MDHThreadLocal.setHelpdeskId(null);
							MDHThreadLocal.setUserId(null);
						}
						Long entityHelpdeskId = MultiLevelApprovalUtil.getInstance().getPortalId("request", entityId);
						MDHThreadLocal.setHelpdeskId(entityHelpdeskId);
						MDHThreadLocal.setUserId(currentUserId);
						return MFAConfigurationUtil.isTFAForAdminConfigurationEnabled() && isRequestApprovalResourceEnabled(entityId);
					}
					else {
						// API-style calls take the entity from the grandparent navigation info, as
						// the custom case does; without it the portal is looked up with an empty
						// name and a null id.
						HttpServletResponse response = (HttpServletResponse) res;
						APIRequest apiRequest= APIRequest.getInstance(request,response,EntityOperation.UPDATE);
						NavigationInfo navInfo = apiRequest.navigationInfo.getGrandParentInfo();
						Long entityId = navInfo != null ? navInfo.getParentId() : null;
						String entityName = navInfo != null && navInfo.getParentEntity()!=null ? navInfo.getParentEntity().getName() : "";
						if(MDHThreadLocal.getHelpdesk() != null) {
							MDHThreadLocal.setHelpdeskId(null);
							MDHThreadLocal.setUserId(null);
						}
						Long entityHelpdeskId = MultiLevelApprovalUtil.getInstance().getPortalId(entityName, entityId);
						MDHThreadLocal.setHelpdeskId(entityHelpdeskId);
						MDHThreadLocal.setUserId(currentUserId);
						// Only the request action adds the work order check; every other action
						// depends on the admin setting of the entity's portal alone.
						if(APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("request").equals(tfaActionName))
						{
							return MFAConfigurationUtil.isTFAForAdminConfigurationEnabled() && isRequestApprovalResourceEnabled(entityId);
						}
						return MFAConfigurationUtil.isTFAForAdminConfigurationEnabled();
					}
				}catch (Exception e) {
					LOGGER.log(Level.SEVERE, "TFAFilterCheckForApprovalAction exception",e);
					return isTFARequiredWhenUnresolved(currentHelpdeskId, currentUserId);
				}
		}
		// Reached by Zia actions on other modules and by bulk actions where no item required TFA.
		return false;
	}

	/**
	 * Restores the caller's ids first, so the admin setting is read for the original portal and
	 * user rather than a partly switched one.
	 */
	private boolean isTFARequiredWhenUnresolved(Long currentHelpdeskId, Long currentUserId) {
		MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		MDHThreadLocal.setUserId(currentUserId);
		return MFAConfigurationUtil.isTFAForAdminConfigurationEnabled();
	}
	
	/**
	 * Reads IS_CATALOG_TEMPLATE of the work order. For example, a catalog-template work order
	 * reads the ApprovalMFAConfig value of Approval_Action_Service, and any other reads
	 * Approval_Action_Incident. A null result makes the unboxing throw, and the callers' catch
	 * blocks handle that.
	 */
	private Boolean isRequestApprovalResourceEnabled(Long entityId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, 0);
		Object value = DBUtilities.getInstance().getResultObject("WorkOrder", crit, "IS_CATALOG_TEMPLATE");
		String requestType = ((Boolean) value) ? APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("service_request"): APPROVAL_ENTITY_VS_TFA_ACTION_NAME.get("incident_request");
		return Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue(requestType, "ApprovalMFAConfig"));
	}
}
