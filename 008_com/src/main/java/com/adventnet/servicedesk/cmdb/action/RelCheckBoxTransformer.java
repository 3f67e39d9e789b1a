/*
 * Renders the checkbox column for several CMDB list views. The header cell gets its localized name
 * and is then replaced with a select-all checkbox. Each body cell's checkbox HTML is picked by the
 * list view the column configuration belongs to. That view name is looked up from the
 * configuration's CONFIGNAME value.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.action.SDCheckBoxTransformer;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RelCheckBoxTransformer extends SDCheckBoxTransformer {
	private static Logger logger = Logger.getLogger(RelCheckBoxTransformer.class.getName());
	
	
	public void renderHeader(TransformerContext context){
		HttpServletRequest request= context.getViewContext().getRequest();
		String dispName = context.getDisplayName();  
		try{
			((DefaultTransformerContext)context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}catch(Exception ex){
			// If the key is missing, the raw display name is kept.
			logger.log(Level.INFO, " Error !!!. Table header value not found for key - "+dispName);
		}
        // Overwritten below, since headerProperties is this same rendered-attributes map.
        context.getRenderedAttributes().put("VALUE",context.getDisplayName());
	        	        
		Map headerProperties = context.getRenderedAttributes();      
        ArrayList listViews=new ArrayList();
		listViews.add("RelationshipTypesListView");
		listViews.add("HiddenCITypesListView");
		listViews.add("CIRelationshipViews");
		listViews.add("CIRelationshipListAttView");
		        	        	
		Long configId = (Long)context.getColumnConfigRow().get("CONFIGNAME");
		String viewName="";
		try{
			viewName = ServiceDeskUtil.getInstance().getColumnConfigListName(configId);
		}catch(Exception e){
			// If the lookup fails, viewName stays "" and falls into the selectNEnableAll branch.
			e.printStackTrace();
		}
		// The match is exact here, while renderCell matches by substring; views outside these four
		// get selectNEnableAll, which pairs with the enableRow checkboxes of the default cell
		// branch.
		if(!listViews.contains(viewName))
        {
        	headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectNEnableAll(this.form,'checkbox')\";>");
        }
		else{
        	headerProperties.put("VALUE","<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'checkbox')\";>");
        }

	}
	
	public void renderCell(TransformerContext tableContext)throws Exception {
		// The parent renders first; each branch below then replaces its VALUE.
		super.renderCell(tableContext);
		HttpServletRequest req= tableContext.getViewContext().getRequest();
				
		HashMap columnProperties = tableContext.getRenderedAttributes();
    	String isSWIns =  (String)req.getAttribute("isSWIns");
		Long ciId = (Long)tableContext.getAssociatedPropertyValue("CIRELATIONSHIPID");
		logger.log(Level.FINE, "the propname ciId=="+ciId);
		logger.log(Level.FINE, "hiiii==="+this.viewName);
		
    	Long configId = (Long)tableContext.getColumnConfigRow().get("CONFIGNAME");
		String viewName = ServiceDeskUtil.getInstance().getColumnConfigListName(configId);
     	// Substring tests run in this order, and the first match wins.
     	if(viewName!=null && viewName.contains("CIRelationshipViews")){
     		
     		String ciIdStr = req.getParameter("ciId");
     		String disable = "";
			// Only when a ciId request parameter is present does CMDBUtil decide whether this
			// row's checkbox is disabled.
			if(ciIdStr != null){
				Long ci_Id = (Long)tableContext.getAssociatedPropertyValue("CI_CIID");
				boolean status = CMDBUtil.getInstance().checkSWCheckBoxStatus(new Long(ciIdStr),ci_Id);
				if(status){
					disable = "disabled";
				}
			}       		
     		String value="<INPUT "+disable+" type=checkbox  class=formcheckbox value='"+ciId+"' name='checkbox'>";
	        columnProperties.put("VALUE",value);
     		
     	}
		else if(viewName!=null && viewName.contains("CIRelationshipListAttView")){
			
			boolean isDeletable = (Boolean)tableContext.getAssociatedPropertyValue("ISDELETABLE");
			ciId = (Long)tableContext.getAssociatedPropertyValue("ATTRIBUTEID");
			String disable = "";
			String name = "checkbox";
			// Non-deletable attributes are renamed "checkbox_disabled", so they fall outside the
			// "checkbox" name the header passes to selectAll.
			if(!isDeletable){
	     		disable = "disabled";
				name = "checkbox_disabled";
			}
     		String value="<INPUT "+disable+" type=checkbox  class=formcheckbox value='"+ciId+"' name='"+name+"'>";
	        columnProperties.put("VALUE",value);
			
		}
     	else if(viewName!=null && viewName.contains("RelationshipTypesListView")){
     		// The value is the parent type ID, and default types are disabled the same way as
     		// non-deletable attributes.
     		Long parentID = (Long)tableContext.getAssociatedPropertyValue("PARENTRTID");
     		boolean isDefault = (Boolean)tableContext.getAssociatedPropertyValue("IsDefault");
     		String disable = "";
     		String name = "checkbox";
     		if(isDefault){
     			disable = "disabled";
     			name = "checkbox_disabled";
     		}
     		String value="<INPUT "+disable+" type=checkbox  class=formcheckbox value='"+parentID+"' name='"+name+"'>";
	        columnProperties.put("VALUE",value);
     	}
     	else if(viewName!=null && viewName.contains("HiddenCITypesListView")){
     		ciId = (Long)tableContext.getAssociatedPropertyValue("PARENTCITID");
     		// Checkboxes are disabled by default and enabled only for types whose ISVISIBLE is
     		// false.
     		String value="<input type='checkbox' name='checkbox_disabled' class='formcheckbox' disabled value='"+ciId+"'>&nbsp;";
     		Boolean isvisible=(Boolean)tableContext.getAssociatedPropertyValue("ISVISIBLE");
	        if(!isvisible){
	        	 value="<input type='checkbox' name='checkbox' class='formcheckbox' value='"+ciId+"'>&nbsp;";
		        } 
	        columnProperties.put("VALUE",value);
     	}
	    else{
	    	ciId = (Long)tableContext.getAssociatedPropertyValue("CI_CIID");
     		// In all other views each checkbox gets the id key_<ciId> and calls enableRow when
     		// clicked.
     		String value="<INPUT id='key_"+ciId+"' type=checkbox onClick='enableRow(this);' class=formcheckbox value='"+ciId+"' name='checkbox'>";
     		columnProperties.put("VALUE",value);
     	}
	}

}
