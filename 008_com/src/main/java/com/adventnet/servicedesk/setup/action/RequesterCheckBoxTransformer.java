/*
 * Renders the selection column of a user or requester list view as HTML form inputs. renderHeader
 * and renderCell each read fromModule (request attribute first, then view state) and pop (request
 * parameter first, then view state), and use them to choose between a select-all or row checkbox,
 * a radio button, or a hidden placeholder. For TechnicianView, renderHeader stores the logged-in
 * user's CI id as a request attribute, and renderCell reads it back, so the header must be
 * rendered before any cell. initCellRendering fills colIndex, which getPKValue uses for each row's
 * value, and checkIfColumnRendererable decides whether the column is shown at all.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequesterCheckBoxTransformer extends SDDefaultTransformer {

    /**
     * Property index of the column alias found in the ServiceDeskTableView configuration row; it
     * is set by initCellRendering and read by getPKValue, so it is null until cell rendering has
     * been initialised.
     */
    protected Object colIndex;
    
    private static Logger logger = Logger.getLogger(RequesterCheckBoxTransformer.class.getName());
    
    public RequesterCheckBoxTransformer() {

    }

    /**
     * Sets the header's VALUE: WorkOrder_EMailCC gets a select-all checkbox bound to the
     * delUserList boxes, any other fromModule or a pop value gets a hidden placeholder, and the
     * plain list view gets the checkbox.
     */
    public void renderHeader(TransformerContext context) {
        Map map = context.getRenderedAttributes();
        String fromModule = (String) context.getViewContext().getRequest().getAttribute("fromModule");
        if (fromModule == null) {
            fromModule = (String) context.getViewContext().getStateParameter("fromModule");
        }
        String popup = context.getViewContext().getRequest().getParameter("pop");
        if (popup == null) {
            popup = (String) context.getViewContext().getStateParameter("pop");
        }
        HttpServletRequest request = context.getViewContext().getRequest();
        String dispName = context.getDisplayName();
        // The display name is treated as a resource-bundle key; if the lookup throws, the
        // untranslated key stays as the header text.
        try {
            ((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
        } catch (Exception ex) {
            System.out.println("Error !!!. Table header value not found for key - " + dispName);
        }
        if (fromModule != null) {
            if (fromModule.equals("WorkOrder_EMailCC")) {
                map.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'delUserList')\";>");
            } else {
                map.put("VALUE", "<input type='hidden' name='dummy'>");
            }
        } else if(popup != null){
            map.put("VALUE", "<input type='hidden' name='dummy'>");
        } else {
            map.put("VALUE", "<input type='checkbox' name='checkbox23' onClick=\"selectAll(this.form,'delUserList')\";>");
            
            String viewName = context.getViewContext().getUniqueId();
            
            try{
                // Only TechnicianView needs the current user's CI id, which renderCell uses to
                // hide that user's own row; a failed lookup is logged at INFO, and the header is
                // still rendered.
                if(viewName.equals("TechnicianView")){
                    request.setAttribute("loggedinuserciid", CMDBUtil.getInstance().getCIIDForUser(ServiceDeskUtil.getInstance().getUserId()).toString());//valid for only technician view of requester. No need to put always
                }
            }catch(Exception ex){
                logger.log(Level.INFO," Exception occurs while rendering headers of listview : {0}",ex.getMessage());
            }
        }
        logger.log(Level.FINE,"pop up : {0}, fromModule : {1}",new Object[] { popup, fromModule });
        return;
    }

    public void renderCell(TransformerContext context) throws Exception {

    	String multiSelect = context.getViewContext().getRequest().getParameter("multiSelect");
    	boolean multi  = false;
    	multi = multiSelect!=null && multiSelect.equals("true");
    
    	// In multi-select mode the TechCheckBox column of TechnicianView is left without any VALUE
    	// from this method.
    	if(multi){
    		String propName = (String) context.getPropertyName();
    		if (propName == null) {
    			try {
    				// Without a property name, the column alias stands in; if that lookup also
    				// fails, the cell is left unrendered.
    				propName = (String) context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
    			} catch (Exception e) {
    				logger.log(Level.FINE, "RequesterCheckBoxTransformer:renderHeader()" + e.getMessage());
                    return;
    			}
    		}

    		String viewName = context.getViewContext().getUniqueId();

    		if(viewName.equals("TechnicianView") && propName.equals("TechCheckBox") && multi){
    			return; //No need to do any thing with checkbox and to provide delete option .. so return for checkbox column
    		}
    	}

        Map map = context.getRenderedAttributes();
        HttpServletRequest request = context.getViewContext().getRequest();
        String fromModule = (String) context.getViewContext().getRequest().getAttribute("fromModule");
        if (fromModule == null) {
            fromModule = (String) context.getViewContext().getStateParameter("fromModule");
        }
        String popup = context.getViewContext().getRequest().getParameter("pop");
        if (popup == null) {
            popup = (String) context.getViewContext().getStateParameter("pop");
        }
        
        // In a popup no VALUE is set here, so no delete or update control appears.
        if(popup == null){ 
        //Popup should not have any checkbox for delete or updation of user/requester
        if(fromModule != null){
            if (fromModule.equals("WorkOrder_EMailCC")) {
                // The checkbox value comes from getPKValue, so initCellRendering must already have
                // set colIndex.
                map.put("VALUE", "<input type='checkbox' name='delUserList' value='" + getPKValue(context) + "'>");
            } else {
                // Any other calling module gets a radio button that submits its form as soon as it
                // is picked.
                map.put("VALUE", "<input type='radio' name='userList' onClick=\"this.form.submit()\" value='" + getPKValue(context) + "'>");
            }
        } else {
        	// The plain list view posts the row's CI_CIID, not the primary key, as the delete
        	// value.
        	String techCIId = context.getAssociatedPropertyValue("CI_CIID").toString();
            map.put("VALUE", "<input type='checkbox' name='delUserList' value='" + techCIId + "'>");
            String userViewType = (String) context.getViewContext().getStateParameter("userViewType");
            // Inactive users that carry an anonymization id get the hidden placeholder instead of
            // a checkbox.
            if("inactiveUsers".equals(userViewType) && context.getAssociatedPropertyValue("ANONYMIZATIONID")!=null){
            	map.put("VALUE", "<input type='hidden' name='dummy'>");
            }
            String viewName = context.getViewContext().getUniqueId();
            if(viewName.equals("TechnicianView")){
                String loginName = (String)context.getAssociatedPropertyValue("LoginName");// needed only for demo user
                // This relies on renderHeader having set loggedinuserciid for this request.
                String loggedInUserCIId = request.getAttribute("loggedinuserciid").toString();
                boolean showDelete = true;
                // Example: if the logged-in user's CI id is 15 and this row's CI_CIID is 15,
                // showDelete becomes false and the row shows no checkbox.
                if(loggedInUserCIId.equals(techCIId)){
                    showDelete = false;
                }
                // In a demo build, the account whose login is administrator, in any letter case,
                // can't be selected for deletion either.
                if(SDDataManager.getInstance().isDemoBuild() && loginName!=null && loginName.equalsIgnoreCase("administrator")){
                    showDelete = false;
                }
                if(showDelete == false){
                    map.put("VALUE", "<input type='hidden' name='dummy'>");
                }
            }
        }
        }
        logger.log(Level.FINE,"pop up : {0}, fromModule : {1}",new Object[] { popup, fromModule });
        return;
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        // The alias is read from the ServiceDeskTableView row of the view configuration and turned
        // into an index once, before the cells are rendered.
        Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
        String alias = (String) r.get("COLUMNALIAS");
        colIndex = context.getPropertyIndex(alias);
    }

    public Object getPKValue(TransformerContext context) {
        return context.getAssociatedIndexedValue(colIndex);
    }
    
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        // Column index 3 of the column configuration row is taken as the property name.
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        String userViewType = (String) tableContext.getViewContext().getStateParameter("userViewType");
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        try {
            // The checks run in order: TechCheckBox is hidden in asset builds, then inactive-user
            // views are hidden when the user GDPR status is false, and then the CheckBox column is
            // hidden when multiSelect is "true".
            if (propName.equals("TechCheckBox") && ServiceDeskUtil.getInstance().isAssetBuild()) {
                return false;
            }else if (userViewType != null && "inactiveUsers".equals(userViewType)  && !PIIUtil.getInstance().getGDPRStatus_User()) {
                return false;
            }else{
            	String multiSelect = tableContext.getViewContext().getRequest().getParameter("multiSelect");
            	boolean multi = false;
            	multi = multiSelect!=null && multiSelect.equals("true");
       
            	if(multi && propName.equals("CheckBox") ){
            		return false;
            	}else{
            		return true;
            	}
            }
        } catch (Exception e) {
            // Any exception leaves the column visible.
            e.printStackTrace();
            return true;
        }
    }
}
