/*
 * Adjusts the cells of a requester list after the default rendering, overwriting VALUE and LINK
 * according to the column's property name and the request context. LoginName is wrapped in an
 * identifiable span when a subModule parameter is present. FullName gets a VIP icon and a link to
 * CI details or user details, depending on the build and citype. When the list serves as a picker
 * (fromModule UserGroups or Intermediate_Editing), the link becomes a JavaScript call that passes
 * the field chosen by the criteria parameter. The inactive-user view then strips the FullName
 * links, and values are passed through escapeHtml for markup and escapeJsArg for script arguments.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequesterColumnTransformer extends SDDefaultTransformer {
    
    
    
    private static Logger logger = Logger.getLogger(RequesterColumnTransformer.class.getName());
    public RequesterColumnTransformer() {

    }

    public void renderCell(TransformerContext tableContext) throws Exception {
        String popup = tableContext.getViewContext().getRequest().getParameter("pop");
        if (popup == null) {
            popup = (String) tableContext.getViewContext().getStateParameter("pop");
        }
        // Here fromModule is read from tableContext's own request, while pop comes from the view
        // context's request.
        String fromModule = (String) tableContext.getRequest().getAttribute("fromModule");
        if (fromModule == null) {
            fromModule = (String) tableContext.getViewContext().getStateParameter("fromModule");
        }
        String userViewType = (String) tableContext.getViewContext().getStateParameter("userViewType");
        boolean isInactiveUserView = userViewType!=null && "inactiveUsers".equals(userViewType);
        logger.log(Level.FINE,"Pop up : {0}, fromModule : {1}",new Object[] { popup, fromModule });
        String propName = tableContext.getPropertyName();
        // The column alias stands in when no property name is set; unlike the checkbox
        // transformer, a failure here propagates.
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // The default rendering runs first, so every put below overrides what it produced.
        super.renderCell(tableContext);
        
        if(propName.equals("LoginName")){
            String subModule = (String) tableContext.getRequest().getParameter("subModule");//NO i18N
            if (subModule!= null) {
                // Example: USER_ID 42 and login Tom<b> give <span id='Div_42'>Tom&lt;b&gt;</span>.
                StringBuffer value = new StringBuffer("<span id='Div_");//  NO I18N
                value.append(escapeHtml(tableContext.getAssociatedPropertyValue("USER_ID")));// NO I18N
                value.append("'>");
                value.append(escapeHtml(tableContext.getPropertyValue()));// NO I18N
                value.append("</span>");
                tableContext.getRenderedAttributes().put("VALUE", value);

            }
        }
        // VIP Icon should be shown in requester list view...But in asset, it should be disabled
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            if(propName.equals("FullName")){
                if(!isInactiveUserView){ //VIP icon is not shown in the inactive users view
                	UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
                }
                
                // A citype of requester, taken from the parameter or the view state, links the
                // name to the deleted user's CI details.
                if("requester".equals(tableContext.getViewContext().getRequest().getParameter("citype")) || "requester".equals(tableContext.getViewContext().getStateParameter("citype"))){
                    logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester1"); //NO I18N
                    String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";//NO I18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }
            }
        }
        // This block runs in every build, so in non-asset builds the requester CI link may be set
        // a second time, with the same value.
        if(propName.equals("FullName")){
            // On a remote setup a FullName that is not of requester citype links to the user
            // details page, keyed by USER_ID.
            if(AssetUtil.isRemote){
                if("requester".equals(tableContext.getViewContext().getRequest().getParameter("citype")) || "requester".equals(tableContext.getViewContext().getStateParameter("citype"))){
                    logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester"); //NO I18N
                    String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";//NO I18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }else{
                    String link = "ViewUserDetails.do?id=" + tableContext.getAssociatedPropertyValue("USER_ID") + "&mode=showUserDetailsPage&";//NO i18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }
            }else{
                if("requester".equals(tableContext.getViewContext().getRequest().getParameter("citype")) || "requester".equals(tableContext.getViewContext().getStateParameter("citype"))){
                    logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester1"); //NO I18N
                    String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";//NO I18N
                    tableContext.getRenderedAttributes().put("LINK", link);
                }
            }
        }
        // In the UserGroups picker, clicking a row passes one field to addSelectedUser; a missing
        // criteria counts as Name.
        if ("UserGroups".equalsIgnoreCase(fromModule)) {// NO I18N
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name";// NO I18N
            }
            String email = (String) tableContext.getAssociatedPropertyValue("Email");// NO I18N
            // An email counts as absent when it is null, the literal text null in any case, or
            // blank.
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {// NO I18N
                email = null; // NO I18N
            }
            // Rows without an email get no picker link under Email-Id, and returning here also
            // skips the inactive-view link removal below.
            if (cr.equals("Email-Id") && email == null) { // NO I18N
                return;
            }
            // Phone, Job Title and Email-Id pass their own field; Name, Employee Id, Mobile and
            // any other criterion pass FullName.
            if (cr.equals("Name")) { // NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)");// NO I18N
            } else if (cr.equals("Phone")) { // NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("Phone")) + "&quot;)");// NO I18N
            } else if (cr.equals("Job Title")) { // NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("JobTitle")) + "&quot;)");// NO I18N
            } else if (cr.equals("Email-Id")) {// NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("Email")) + "&quot;)");
            } else if (cr.equals("Employee Id")) {// NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)");// NO I18N
            } else if (cr.equals("Mobile")) {// NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)");// NO I18N
            } else {
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addSelectedUser(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)");// NO I18N
            }
        } else if ("Intermediate_Editing".equals(fromModule)) {// NO I18N
            // In the Intermediate_Editing picker only the Name criterion gets a link, passing both
            // the name and the USER_ID to addEditor.
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name";
            }
            String email = (String) tableContext.getAssociatedPropertyValue("Email");
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) { // NO I18N
                email = null;
            }
            if (cr.equals("Email-Id") && email == null) {// NO I18N
                return;
            }
            if (cr.equals("Name")) {// NO I18N
                tableContext.getRenderedAttributes().put("LINK",
                        "javascript:addEditor(&quot;" + escapeJsArg(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;,&quot;" // NO I18N
                                +  escapeJsArg(tableContext.getAssociatedPropertyValue("USER_ID")) + "&quot;)"); // NO I18N
            } 
        }
        // This runs after all the link setting above, so an inactive user's name is shown as plain
        // text.
        if(isInactiveUserView){
        	if ("FullName".equals(propName)) {
        		tableContext.getRenderedAttributes().remove("LINK");
        		tableContext.getRenderedAttributes().remove("ACTION_LINK");
        	} 
        }
        return;
    }

    /**
     * Escapes the five HTML-significant characters; a null value becomes the text "null". Example:
     * Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsArg(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '@' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
