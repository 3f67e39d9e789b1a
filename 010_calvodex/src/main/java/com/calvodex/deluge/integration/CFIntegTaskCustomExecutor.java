/*
 * Runs dotted integration-task package strings. executeDynamicIntegrationFunction splits the
 * string on dots and passes the tokens with the params to CFIntegTaskSDPAPIExecutor.
 * fetchGlobalVariable drops the first token and resolves a portal, either from params' portalID or
 * from the next token as a short name. It then switches the thread's helpdesk to that portal just
 * long enough to read the variable.
 */
package com.calvodex.deluge.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class CFIntegTaskCustomExecutor {
    
    public static Map executeDynamicIntegrationFunction (String packageDetail, Map params) throws Exception {
        // Element to get the Integration task action details to execute with Input Params.
        LinkedList<String> packageTokens= new LinkedList<>(Arrays.asList(packageDetail.split("\\.")));
        // For example, "a.b.c" becomes the tokens [a, b, c], in order.
        Map<String,Object> returnMap = CFIntegTaskSDPAPIExecutor.executeSDPAPIs(packageTokens,params);
        return returnMap;
    }
    
    public static String fetchGlobalVariable (String packageDetail, Map params) throws Exception {
    	LinkedList<String> packageTokens = new LinkedList<>(Arrays.asList(packageDetail.split("\\.")));
    	// Drops the leading token, so the next one is the portal short name when params has no
    	// portalID.
    	packageTokens.poll();
    	Long portalID = getPortalID(packageTokens, params);
    	// Saved so the finally block can restore the caller's helpdesk even when the lookup
    	// throws.
    	Long currentPortalID = MDHThreadLocal.getHelpdesk();
    	String varNameInput = params.get("globalVariableName").toString();
    	// "Finance.Tax" gives group Finance and variable Tax; "a.b.c" or a name without a dot is
    	// rejected. A missing globalVariableName makes toString throw NullPointerException.
    	String[] varNameElements = varNameInput.split("\\.");
		if (varNameElements.length != 2) {
			throw new Exception("Global variable not mentioned in a proper format. "
					+ "Kindly provided it as <group_name>.<variable_name> ");
		}
		String groupName = varNameElements[0];
		String variableName = varNameElements[1];
		try {
			// Set inside the try so the finally block always undoes it.
			MDHThreadLocal.setHelpdeskId(portalID);
			JSONObject gvJSON = GlobalVariablesUtil.getGVJoinJSON();
			gvJSON = gvJSON.getJSONObject("global_variable_group");
			String value = GlobalVariablesUtil.getValue(groupName, variableName, "", gvJSON,true,false);
			// An empty string is treated the same as a missing variable.
			if(value == null || value.isEmpty()) {
				throw new Exception("Global variable not found: "+params.get("globalVariableName"));
			}
			return value;
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currentPortalID);
		}
    	
    }
    /**
     * Three cases: with no portalID key, the next token is consumed as a short name; a null
     * portalID gives the default helpdesk; otherwise the value must parse as a long and be a valid
     * helpdesk. A non-numeric ID and an unknown ID raise the same message.
     */
    public static Long getPortalID(LinkedList<String> packageTokens, Map params) throws Exception {
    	if(!params.containsKey("portalID")) {
    		return getPortalIDfromShortName(packageTokens.poll());
    	}
    	else {
    		if(params.get("portalID") == null)
    		{
    			return MDHSettings.getInstance().getDefaultHelpdeskId();
    		}
    		Long portalID;
    		try {
    			portalID = Long.parseLong(params.get("portalID").toString());
    		}
    		catch(NumberFormatException numberFormatException) {
    			throw new Exception("Invalid portal ID for the integration task");
    		} 
    		if(!MDHSettings.getInstance().isValidHelpdeskId(portalID)) {
    			throw new Exception("Invalid portal ID for the integration task");
    		}
    		return portalID;
    	} 
    }
    public static Long getPortalIDfromShortName(String shortName) throws Exception  {
    	DataObject dob = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
    	// Matches the upper-cased short name against the cached helpdesk details, so "it" and "IT"
    	// find the same portal.
    	Row row = dob.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "SHORT_NAME"), shortName.toUpperCase(), QueryConstants.EQUAL));
    	if(row == null) {
    		throw new Exception("Invalid portal name mentioned in Integration Task");
    	}
    	Long helpdeskID = row.getLong("HELPDESKID");
    	return helpdeskID;
    }
}
