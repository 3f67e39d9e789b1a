/*
 * Adjusts notification template handling for the SCP edition. `getAllowedVariables` takes the base
 * list of template variables and renames entries found in `SCPDeskUtil.FIELDS_NAME_MAP`. It drops
 * a fixed set of ignored variables, adds product variables when the Product module is enabled, and
 * always appends a sub-account variable, with display names taken from a resource bundle for the
 * logged-in user. For the users_to_notify field, the allowed-values criteria tree is walked
 * recursively so that a filter on the Contact user type also admits organization users.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPNotificationTemplateHandler extends NotificationTemplateHandler{

	private static final String NAME = "name";

	private static final String DISPLAY_NAME = "display_name";
	
	private static final String ALLOWED_VARIABLES = "allowed_variables";
	
	/**
	 * These template variables are removed from the allowed list whenever they appear in the base
	 * result.
	 */
	private static final ArrayList<String> IGNORED_VARIABLES = new ArrayList<String>();
	
	static {
		IGNORED_VARIABLES.add("$Site");
		IGNORED_VARIABLES.add("$siteDescription");
		IGNORED_VARIABLES.add("$siteAddress");
		IGNORED_VARIABLES.add("$siteCity");
		IGNORED_VARIABLES.add("$sitePostalcode");
		IGNORED_VARIABLES.add("$OBOUserName");
		IGNORED_VARIABLES.add("$RequesterDepartment");
	}

	public SCPNotificationTemplateHandler(Entity entity) 
	{
		super(entity);
	}

	@Override
	protected JSONArray getAllowedVariables(String forModule) throws Exception
	{
		JSONArray allowedVariables = super.getAllowedVariables(forModule);
		// The bundle is created for the logged-in user, so the appended display names are
		// localised for that user.
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId()); 
		for (int i = 0; i < allowedVariables.length(); i++)
		{
			String toReplaceName = allowedVariables.getJSONObject(i).getString(NAME);
			// Mapped variables keep their display name, and only NAME is replaced by the option
			// name.
			if (SCPDeskUtil.FIELDS_NAME_MAP.containsKey(toReplaceName)) {
				allowedVariables.getJSONObject(i).put(NAME, SCPDeskUtil.getInstance().getOptionName(toReplaceName));
			}
			else if(IGNORED_VARIABLES.contains(toReplaceName)) {
				// Decrementing `i` re-examines the element that shifts into the removed slot. For
				// example, removing index 2 moves index 3 to 2, and the loop's increment brings
				// `i` back to 2.
				allowedVariables.remove(i--);
			}
		}		
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
			allowedVariables.put(new JSONObject().put(NAME, "$product_name").put(DISPLAY_NAME, bnd.getString("sdp.field.product")));
			allowedVariables.put(new JSONObject().put(NAME, "$ProductComment").put(DISPLAY_NAME, bnd.getString("sdp.accounts.associateproduct.comments")));
			allowedVariables.put(new JSONObject().put(NAME, "$producttype").put(DISPLAY_NAME, bnd.getString("sdp.customer.sales.import.producttype")));
			// A single entry names two variables separated by a space, so the warranty period
			// appears as one choice.
			allowedVariables.put(new JSONObject().put(NAME, "$warrantyperiodyrs $warrantyperiodmths").put(DISPLAY_NAME, bnd.getString("sdp.customer.sales.import.warrantyperiod")));
		}
		// The sub-account variable is appended whether or not the Product module is enabled.
		allowedVariables.put(new JSONObject().put(NAME, "$SubAccountName").put(DISPLAY_NAME, bnd.getString("scp.account.subaccount")));
		return allowedVariables;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId,
			Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
			throws Exception
	{
		Criteria returnCri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId,referringField, referEntJSON, currentValueInDB, apiRequest);
		String refname = referringField.getName();
		// Only the users_to_notify reference field is rewritten; other fields keep the base
		// criteria.
		if ("users_to_notify".equals(refname)) {
			returnCri = processCriteria(returnCri);
		}
		return returnCri;
	}

	private Criteria processCriteria(Criteria cri) throws Exception 
	{
		// When organization users already count as contacts, the tree is returned untouched at
		// every level of the recursion.
		if (MSPUserAPIUtil.getInstance().isOrganizationUserAsContact()) {
			return cri;
		}
		// For a compound node, both sides are processed first. A side that reduces to null is
		// dropped and the other side kept. The sides are rejoined with OR only when the operator
		// is "or" (any case); any other operator rejoins them with AND.
		if (cri != null && cri.getOperator() != null) {
			String operator = cri.getOperator().trim();
			Criteria left_criteria = processCriteria(cri.getLeftCriteria());
			Criteria right_criteria = processCriteria(cri.getRightCriteria());
			if (left_criteria == null && right_criteria == null) {
				cri = null;
			}
			else if (left_criteria == null) {
				cri = right_criteria;
			}
			else if (right_criteria == null) {
				cri = left_criteria;
			}
			else if (operator.equalsIgnoreCase("or")) {
				cri = left_criteria.or(right_criteria);
			}
			else {
				cri = left_criteria.and(right_criteria);
			}
		}
		else if(cri != null && cri.getColumn() !=null && cri.getColumn().getColumnAlias().equals("TYPEID") && cri.getValue() !=null ){
			Long contactSDUserTypeID = MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact");
			// Only a value equal to the Contact type id is replaced, becoming Contact OR
			// OrganizationUser on SDUser.TYPEID.
			if(contactSDUserTypeID.equals(cri.getValue())) {
				Criteria contactCrit = new Criteria(Column.getColumn("SDUser",	"TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact"), 0);
				Criteria orgUserCrit = new Criteria(Column.getColumn("SDUser",	"TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), 0);
				cri =  contactCrit.or(orgUserCrit);
			}
		}
		return cri;
	}

}
