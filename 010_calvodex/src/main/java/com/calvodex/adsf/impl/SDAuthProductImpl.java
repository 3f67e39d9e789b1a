/*
 * Supplies product-specific hooks to the MFA framework. The hooks are an audit callback that only
 * logs the data, access-rule criteria for the SensitiveResources module alone, and a lookup of
 * which user a request acts for.
 */
package com.calvodex.adsf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.MFAProductInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SDAuthProductImpl implements MFAProductInterface{

	private static final Logger LOGGER = Logger.getLogger(SDAuthProductImpl.class.getName());
	
	@Override
	public void onAuthnAttemptCompletion(JSONObject authnData) {
		LOGGER.log(Level.FINE, "Audit Data:: ", authnData);
	}
	
	@Override
	public Criteria getAccessRuleSpaceCriteria(Long userId, String moduleName, String resourceName, HttpServletRequest request) {
		// Every other module gets null.
		if("SensitiveResources".equals(moduleName)) {
			Long accessRuleId = MFAConfigurationUtil.getAccessRuleID();
			Criteria criteria = AccessRuleUtil.getRuleIdSpaceCriteria(0, accessRuleId, null, null, false);
			return criteria;
		}
		return null;
	}
	
	@Override
	public JSONObject getUserDetailsForRequest(HttpServletRequest req, String actionName, String permissionName) {
		JSONObject userDetails = new JSONObject();
		Long userId = null;
		String loginName = "";
		String domainName = "";
		if(MDHThreadLocal.getUserId()!=null) {
			userId = MDHThreadLocal.getUserId();
		}
		else if(req.getParameter("KEY")!=null && !("null").equals(req.getParameter("KEY"))) {
			String approvalKey = req.getParameter("KEY");
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
	        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
	        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
	        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0));
	        DataObject dObj = null;
	        try {
	        	dObj = DataAccessUtil.getInstance().get(sql);
	            // Only the first matching row is used. If nothing matches, the exception is logged
	            // and userId stays null.
	            userId = (Long) dObj.getFirstRow("ApprovalDetails").get("APPROVERID");
	        }catch(Exception e) {
	        	LOGGER.log(Level.SEVERE, "getUserDetailsForRequest - Exception while fetching approver id : ",e);
	        }
		}
		else {
			userId = (Long) req.getAttribute("USER_ID");
		}
		try {
			domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
			loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, " getUserDetailsForRequest - Exception while fetching user details: ",e);
		}
		// With org.json, putting a null value removes the key, so an unresolved user yields no
		// user_id entry at all.
		userDetails.put("user_id", userId);
		userDetails.put("login_name", loginName);
		userDetails.put("domain_name", domainName);
		return userDetails;
	}
	
}
