/*
 * Adds three extra request-action criteria codes to the parent's handling: 600 for account, 603
 * for sub-account and 605 for product. getAutoAuctionCritValues puts their labels into the
 * system-fields group of the parent's list. getSelectValue maps the matching criteria columns back
 * to the same codes, and getValueVectorForCriteria loads the display rows for them. The three
 * methods must keep the same numbers, or a saved criterion would not match its label or its
 * values.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPRequestActionExecutionUtil extends MSPRequestActionExecutionUtil {
	private static SCPRequestActionExecutionUtil instance = null;
	private static Logger logger = Logger.getLogger(SCPRequestActionExecutionUtil.class.getName());
	/**
	 * The holder class is initialised by the JVM only on the first getInstance call, so the single
	 * instance is created lazily without explicit locking.
	 */
	private static class ObjectHolder{
		public static SCPRequestActionExecutionUtil instance = new SCPRequestActionExecutionUtil();
	}
	public static SCPRequestActionExecutionUtil getInstance(){
		return ObjectHolder.instance;
	}
	@Override
	public JSONArray getAutoAuctionCritValues(HttpServletRequest request,String isEdit) throws Exception {
		JSONArray criteriaObjectJSONArray = super.getAutoAuctionCritValues(request, isEdit);
		SDResourceBundle bnd = new SDResourceBundle(request);
		for(int i=0; i<criteriaObjectJSONArray.length(); i++) {
			JSONObject fields = criteriaObjectJSONArray.getJSONObject(i);
			// Groups are matched by their localized label, so only the entry whose group_name
			// equals the system-fields text is extended; every other group is left as the parent
			// built it.
			if(fields.getString("group_name").equals(bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"))) {
				// The nested criteria object is changed in place, so the array returned below
				// already carries the three added keys.
				JSONObject criteriaObjectJSON = fields.getJSONObject("criteria");
				// 600 = account, 603 = sub-account, 605 = product
				criteriaObjectJSON.put(Integer.toString(600), bnd.getString("sdp.requests.common.account"));
				criteriaObjectJSON.put(Integer.toString(603), bnd.getString("scp.account.subaccount"));
				criteriaObjectJSON.put(Integer.toString(605), bnd.getString("sdp.admin.sla.addsla.criteria.product"));
			}
		}
		return criteriaObjectJSONArray;
	}
	@Override
	public String getSelectValue(Criteria crit) throws Exception {
		String name = crit.getColumn().getColumnName();
		if("ACCOUNTID".equals(name)) {
			return Integer.toString(600);
		}else if("SUBACCOUNTID".equals(name)) {
			return Integer.toString(603);
		}else if("PRODUCT_ID".equals(name)) {
			return Integer.toString(605);
		}
		// Any column other than the three handled here falls through to the parent's mapping.
		return super.getSelectValue(crit);
	}
	protected Vector getValueVectorForCriteria(Vector vector, int criteria) throws Exception {
		Vector vectorToReturn = new Vector();
		// Both account and sub-account codes read ORG_ID and NAME from SDOrganization. Any code
		// other than 600, 603 or 605 returns the empty Vector created above, not the parent's
		// result.
		if(criteria == 600 || criteria == 603)
		{
			vectorToReturn = DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vector);
		}
		else if(criteria == 605)
		{
			vectorToReturn = DBUtilities.getInstance().getResultVector("ComponentDefinition", null,"COMPONENTID", "COMPONENTNAME", vector);
		}
		return vectorToReturn;
	}

}
