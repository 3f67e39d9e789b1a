/*
 * Handles the self-service portal settings page on top of the MSP settings action: it may store
 * the account-based product setting, saves or reloads the contact topic-group choice, and then
 * lets the parent action finish the form and pick the forward. The choice is stored in global
 * config under SOLUTION/DEFAULT_TOPICGROUP as ALL_SOLUTIONS, NO_SOLUTIONS or a comma-separated id
 * list, which the form shows as -1, -2 or -3.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.mspdesk.util.SCPTopicUtil;
import com.adventnet.servicedesk.setup.form.SCPSettingsForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class SCPSettingsAction extends MSPSettingsAction{
	
	private static Logger logger = Logger.getLogger(MSPSettingsAction.class.getName());
	@Override
    public ActionForward execute(ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest request, 
    		HttpServletResponse response)throws Exception{
    	SCPSettingsForm settingsForm = (SCPSettingsForm)form;
    	
    	
    	String save = settingsForm.getSave();
		String headSubmit = settingsForm.getHeadSubmit();
		String mode = request.getParameter("mode");
		// The product setting is written on an updateESM request that did not come from the header
		// submit, or on a save when MDH is not set up; a null productSettings writes nothing.
		if(("updateESM".equals(mode) && (headSubmit == null)) || ((save != null) && !MDHSettings.getInstance().isMDHSetup())){
    		String productset = settingsForm.getProductSettings();
    		if(productset != null){
    			ServiceDeskUtil.getInstance();
    			ServiceDeskUtil.addOrUpdateGlobalConfig("PRODUCT", "ACCOUNTBASED", productset);
    		}
    	}
    	if(save != null) {
    		saveContactTopicGroupsSettings(settingsForm,request);
    		setTopicGroupDetailsInForm(settingsForm,request);	//calling the setTopicGroupDetailsInForm method after saving the helpdesk settings form to take care of refreshing the topicgroups lists when the save button is clicked	
    	} else {
    		setTopicGroupDetailsInForm(settingsForm,request);
    	}
    	// In the view modes the form is filled from the stored PRODUCT/ACCOUNTBASED value, so the
    	// page shows the current setting.
    	if("view".equals(mode) || "viewESM".equals(mode)){
    		String showProduct = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("PRODUCT", "ACCOUNTBASED");
    		settingsForm.setProductSettings(showProduct);
    	}
    	ActionForward returnValue = super.execute(mapping, form, request, response);
    	return returnValue;
    }
    
    /**
     * Turns the form code into the stored string: -1 gives ALL_SOLUTIONS, -2 gives NO_SOLUTIONS,
     * and any other code joins the checked topicGroupsForContact ids, so ids 3 and 7 become "3,7".
     */
    public void saveContactTopicGroupsSettings(SCPSettingsForm settingsForm,HttpServletRequest request) throws Exception {
    	String contactTopicGroups = settingsForm.getContactTopicGroups();
    	if("-1".equals(contactTopicGroups)) {
    		contactTopicGroups = "ALL_SOLUTIONS";
    	} else if("-2".equals(contactTopicGroups)) {
    		contactTopicGroups = "NO_SOLUTIONS";
    	} else {
    		String[] topicGroupsForContact = (String[])request.getParameterValues("topicGroupsForContact");
	    	contactTopicGroups = "";
	    	for(int i=0;i<topicGroupsForContact.length;i++){
	    		// The comma is added only once the string is non-empty, so the result never starts
	    		// with a comma.
	    		if(!contactTopicGroups.equals(""))
	    			contactTopicGroups += ",";
	    		contactTopicGroups+=topicGroupsForContact[i];
	    	}
    	}
    	ServiceDeskUtil.getInstance();
    	ServiceDeskUtil.addOrUpdateGlobalConfig("SOLUTION","DEFAULT_TOPICGROUP",contactTopicGroups);
    }
    
    /**
     * Reverse of the save: reads the stored value, sets the form code, and puts the selected
     * groups as a JSON array of id/name objects and all account-0 groups as a map into request
     * attributes.
     */
    public void setTopicGroupDetailsInForm(SCPSettingsForm settingsForm,HttpServletRequest request) throws Exception{
    	String selectedTopicGroups = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SOLUTION","DEFAULT_TOPICGROUP");
    	JSONArray jArray = new JSONArray();
    	// A missing value falls through to -2, the same as NO_SOLUTIONS, and both leave the
    	// selected array empty.
    	if(selectedTopicGroups == null || "ALL_SOLUTIONS".equals(selectedTopicGroups) || "NO_SOLUTIONS".equals(selectedTopicGroups)) {
    		if("ALL_SOLUTIONS".equals(selectedTopicGroups)) {
    			settingsForm.setContactTopicGroups("-1");
    		} else {
    			settingsForm.setContactTopicGroups("-2");
    		}
    	} else {
	    	String[] selTgs = selectedTopicGroups.split(",");
    		for(int i=0;i<selTgs.length;i++){
	    		// Each stored id must parse as a long; ids whose group name is not found are
	    		// dropped from the list.
	    		String tgName = SCPTopicUtil.getInstance().getTopicGroupNameForId(new Long(selTgs[i]));
	    		if(tgName != null){
	    			JSONObject tgJSON = new JSONObject();
	    			tgJSON.put("id", selTgs[i]);
	    			tgJSON.put("name", tgName);
	    			jArray.put(tgJSON);
	    		}
	    	}
    		settingsForm.setContactTopicGroups("-3");
    	}
    	request.setAttribute("selectedTopicGroups", jArray);
    	HashMap allTopicGroups = SCPTopicUtil.getInstance().getTopicGroupsForAccount(0L);
    	allTopicGroups.remove(SCPTopicUtil.getInstance().getTopicGroupIdForName("Default group"));		//Default group has been removed from the available group for the self service portal settings
    	request.setAttribute("allTopicGroups", allTopicGroups);
    }
    
}
