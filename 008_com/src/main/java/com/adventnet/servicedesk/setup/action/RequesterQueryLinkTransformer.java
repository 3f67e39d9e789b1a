/*
 * Builds the links, and sometimes the shown value, for each cell of a user or requester list view.
 * initCellRendering runs once per table and loads the site IDs of a logged-in user who is not
 * SDAdmin into sites, which the Edit column's permission check in renderCell reads later.
 * initLinkForActionName loads the configured menu action into actionDataObj, and renderCell builds
 * a URL from that object's ACTIONLINK and ACParams rows. Three picker modes, chosen by the
 * request's fromModule parameter, each emit a JavaScript call and return before that URL is built.
 * Otherwise the column's property name decides what goes into the LINK, ACTION_LINK and VALUE
 * rendered attributes. checkIfColumnRendererable hides the FullName column of the RequesterView
 * list.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequesterQueryLinkTransformer extends RequesterColumnTransformer {
	/**
	 * Menu item data set by initLinkForActionName; renderCell reads its WebMenuItem ACTIONLINK and
	 * ACParams rows on every non-picker path, so it must be set before those cells render.
	 */
	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(RequesterQueryLinkTransformer.class.getName());
	/**
	 * Site IDs of the logged-in user, used by the Edit column; stays null when there is no user ID
	 * or the user holds SDAdmin.
	 */
	private Vector sites = null;
	@Override
	//Override the initCellRendering method to invoke query once instead of invoking it for each cell.
	public void initCellRendering(TransformerContext context) throws Exception{
		super.initCellRendering(context);
		// Cleared on each init so sites loaded for an earlier table or user are not reused.
		sites = null;
		try{
		Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
		if(loggedUserID!=null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			// Collects the SITEID values of the UserSiteMapping rows for the logged-in user.
			sites = DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedUserID, 0), "SITEID");
			// A null site mapping becomes 0, which matches the 0 that renderCell substitutes for a
			// requester with no SITEID; for example mappings {null, 5} become {5, 0}.
			if(sites.contains(null)){
				sites.remove(null);
				sites.add(new Long("0"));
			}
		}
		}catch (Exception e){
			// A failed lookup is only printed, and rendering goes on with whatever sites holds.
			System.out.println("Exception occured while fetching sites for the user--->"+e);
		}
	}
	
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        List UserRoles=ServiceDeskUtil.getInstance().getRole();
        // Starts true for SDAdmin or SDSiteAdmin; the Edit column narrows it per row further down.
        boolean sdAdmin=false;
        if(UserRoles.contains("SDAdmin") || UserRoles.contains("SDSiteAdmin")){
            sdAdmin=true;
        }

        // Base rendering runs first; every branch below adds to or replaces entries in the same
        // rendered attributes map.
        super.renderCell(tableContext);

        String fromModule = tableContext.getViewContext().getRequest().getParameter("fromModule");
        // User group picker: criteria defaults to Name, and an Email that is blank or the text
        // "null" counts as missing, so the Email-Id criterion then gives no link at all.
        if ("UserGroups".equalsIgnoreCase(fromModule)) {
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name";
            }
            String email = (String)tableContext.getAssociatedPropertyValue("Email");
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
                email = null;
            }
            if (cr.equals("Email-Id") && email == null) {
                return;
            }
            // Phone, Job Title and Email-Id pass their own property to addSelectedUser; Name,
            // Employee Id, Mobile and any other criterion pass FullName.
            if (cr.equals("Name")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"));
            }
            else if (cr.equals("Phone")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("Phone")) + "&quot;)"));
            }
            else if (cr.equals("Job Title")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("JobTitle")) + "&quot;)"));
            }
            else if (cr.equals("Email-Id")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("Email")) + "&quot;)"));
            }
            else if (cr.equals("Employee Id")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"));
            }
            else if (cr.equals("Mobile")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"));
            }
            else{
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addSelectedUser(&quot;" + encodeForJSLink(tableContext.getAssociatedPropertyValue("FullName")) + "&quot;)"));
            }
            return;
        }else if("Intermediate_Editing".equals(fromModule)){
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name";
            }
            String email = (String)tableContext.getAssociatedPropertyValue("Email");
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
                email = null;
            }
            if (cr.equals("Email-Id") && email == null) {
                return;
            }
            if (cr.equals("Name")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addEditor(&quot;" + XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().decodeHTML((String)tableContext.getAssociatedPropertyValue("FullName"))) + "&quot;,&quot;" + tableContext.getAssociatedPropertyValue("USER_ID") + "&quot;)"));
            }
            return;
        }
        else if ("OnBehalfOf_User".equals(fromModule)) {
            String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
            if (cr == null) {
                cr = "Name";
            }
            String email = (String)tableContext.getAssociatedPropertyValue("Email");
            if (email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
                email = null;
            }
            if (cr.equals("Email-Id") && email == null) {
                return;
            }
            if (cr.equals("Name")) {
                tableContext.getRenderedAttributes().put("LINK", ("javascript:addOBOUser(&quot;" + XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().decodeHTML((String)tableContext.getAssociatedPropertyValue("FullName"))) + "&quot;,&quot;" + tableContext.getAssociatedPropertyValue("USER_ID") + "&quot;)"));
            }
            return;
        }
        String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        // The edit target defaults to the requester form; a row whose user is a technician is sent
        // to the technician form instead, and techID takes that user ID so the Edit column uses
        // the technician checks.
        String configuredLinkEdit = "RequesterDef.do?mode=edit&frm=woReq&";
        Object techID = tableContext.getAssociatedPropertyValue("TechID");
        Object userId = tableContext.getAssociatedPropertyValue("USER_ID");
        if(UserAdminUtil.getInstance().isTechnician(new Long(userId.toString()))){
	    	configuredLinkEdit = "TechnicianDef.do?mode=edit&frm=woReq&";
	    	techID = userId;
	    }
        StringBuilder linkBufEdit = new StringBuilder(configuredLinkEdit);
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        // Normalizes the configured link so parameters can be appended: "Foo.do" becomes "Foo.do?"
        // and "Foo.do?a=1" becomes "Foo.do?a=1&".
        if (configuredLink.indexOf('?') == -1) {
            linkBuf.append('?');
        }
        int lastChar = linkBuf.charAt(linkBuf.length() - 1);
        if (lastChar != '?' && lastChar != '&') {
            linkBuf.append('&');
        }

        // Each ACParams row gives a parameter NAME and, in VALUE, the name of the row property
        // whose value is appended. For NAME=id, VALUE=USER_ID and user 42, linkBuf gains "id=42&"
        // and linkBufEdit gains "id=42" with no trailing separator.
        for(Iterator ite = actionDataObj.getRows("ACParams"); ite.hasNext();)
        {
        	Row webMenuParamDetails = (Row)ite.next();
            linkBuf.append(webMenuParamDetails.get("NAME"));
            linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
            linkBufEdit.append(webMenuParamDetails.get("NAME"));
            linkBufEdit.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE")));
        }

        logger.log(Level.FINE, "Link is : {0}", linkBuf);
        // A NOLINK attribute leaves the cell as it stands, even though both links have already
        // been built.
        if(tableContext.getRenderedAttributes().get("NOLINK") != null) {
            return;
        }
        String propName = tableContext.getPropertyName();
        // Columns without a property name are identified by their COLUMNALIAS.
        if(propName == null) {
            propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }

        logger.log(Level.FINE, "Prop Name to render link : {0}", propName);

        // Only these four columns get the handling below; any other column opens the built link in
        // a popup window.
        if("FullName".equals(propName) || "Radio".equals(propName) || "Edit".equals(propName) ||  "EditReq".equals(propName)){

            String showUserForSite = tableContext.getViewContext().getRequest().getParameter("showUserForSite");

            //To check View User page is loading from User Group Module as from User Editing
            String multiSelect = tableContext.getViewContext().getRequest().getParameter("multiSelect");
            boolean multi = false;
            // Only the exact value "true" turns on multi-select.
            if(multiSelect!= null && multiSelect.equals("true")) {
                multi = true;
            }
            if("Edit".equals(propName) && multi){
                sdAdmin=false;
            }
            if("FullName".equals(propName)){
                // && binds before ||, so this is the plain list (neither fromModule nor
                // showUserForSite set) or the e-mail CC picker; every other fromModule takes the
                // selection branch.
                if( fromModule == null && showUserForSite == null || (fromModule != null && fromModule.equals("WorkOrder_EMailCC"))){
                    HashMap columnProperties = tableContext.getRenderedAttributes();
                    // Checked in order: a CI-linked user in an asset build with CMDB enabled gets
                    // the details page; otherwise a configured link containing popUserDetails=true
                    // is used as it is; otherwise a CI-linked user in a non-asset build gets a
                    // link. Users matching none of these get no LINK set here.
                    if(tableContext.getAssociatedPropertyValue("CI_CIID") != null && CMDBUtil.getInstance().isCMDBEnabled(request) && ServiceDeskUtil.getInstance().isAssetBuild())
                    {
                        String link = "ViewUserDetails.do?id="+tableContext.getAssociatedPropertyValue("USER_ID")+"&mode=showUserDetailsPage&";
                        columnProperties.put("LINK", link);
                    }
                    else if(linkBuf.toString().contains("popUserDetails=true"))
                    {
                        columnProperties.put("LINK", linkBuf.toString());
                    }
                    else if(tableContext.getAssociatedPropertyValue("CI_CIID") != null && !ServiceDeskUtil.getInstance().isAssetBuild())
                    {
                        // The all-users list edits the user in place and puts an icon before the
                        // name of organization admins; other views link to the details page.
                        if("AllUserListView".equals(tableContext.getViewContext().getUniqueId()))
                        {
                            link="javascript:showEditUser('"+tableContext.getAssociatedPropertyValue("USER_ID")+"')";
                            if(MDHSettings.getInstance().isOrganizationAdmin((Long) tableContext.getAssociatedPropertyValue("USER_ID"))){
                                	tableContext.getRenderedAttributes().put("VALUE", "<span class=\"cspr user1 icon-sm\"></span>"+tableContext.getAssociatedPropertyValue(propName));
                                }
                        }
                        else
                        {
                            link = "ViewUserDetails.do?id="+tableContext.getAssociatedPropertyValue("USER_ID")+"&mode=showUserDetailsPage&";
                        
                        }
                        columnProperties.put("LINK", link);
                        }
                }else{
                    // The fromModule parameter is appended here, but linkBuf is then replaced by
                    // the JavaScript action built below.
                    lastChar = linkBuf.charAt(linkBuf.length() - 1);
                    if (lastChar != '?' && lastChar != '&') {
                        linkBuf.append('&');
                    }
                    linkBuf.append("fromModule=").append(fromModule).append('&');
                    StringBuilder linkBufAction =  new StringBuilder();
                    if(multi)
                    {
                        // For user 7 the multi-select action reads addMultiUsrOnGui(7,TechList_7),
                        // and LINK_ATTR gives the anchor the same id.
                        String fullName=(String)tableContext.getAssociatedPropertyValue("FullName");

                        String htmlElementId = "TechList_"+userId; //No I18N
                        linkBufAction.append("javascript:addMultiUsrOnGui(") //No I18N
                        .append(userId).append(",") //No I18N
                        .append(htmlElementId).append(")");  //No I18N
                        HashMap renderedAttributes = tableContext.getRenderedAttributes();
                        renderedAttributes.put("LINK", (Object) linkBufAction);
                        renderedAttributes.put("LINK_ATTR","id="+htmlElementId);
                        logger.log(Level.INFO,"MultiuserGUI: renderAttributes value:"+renderedAttributes);
                    }else{
                        linkBufAction.append("javascript:selectUser(document.SearchUserForm,") //No I18N
                        .append(tableContext.getAssociatedPropertyValue("USER_ID"))
                        .append(")");
                    }
                    linkBuf = linkBufAction;
                    // When ACTUAL_VALUE is present the action goes into ACTION_LINK and any LINK
                    // is removed, including the one put for multi-select; otherwise LINK is
                    // overwritten with the same action.
                    if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
                    {
                        if(tableContext.getRenderedAttributes().containsKey("LINK"))
                        {
                            tableContext.getRenderedAttributes().remove("LINK");
                        }
                        tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
                    }
                    else
                    {
                        tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                    }
                }
            }
            else if("Radio".equals(propName)){
                // The radio column becomes a view-details icon that links to the requester form
                // for this USER_ID, with a localized title.
                StringBuilder linkBufAction =  new StringBuilder();
                linkBufAction.append("RequesterDef.do?popUserDetails=true&mode=edit&showBackLink=true&id=").append(tableContext.getAssociatedPropertyValue("USER_ID"));
                linkBuf = linkBufAction;
                tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                tableContext.getRenderedAttributes().put("VALUE", "<img src='/images/spacer.gif' class='viewreqstrdet' width='16' height='16' title='"+bnd.getString("sdp.common.requester.viewdetails")+"'>");
            }else if("Edit".equals(propName)  && !multi){
                // Technician rows: a site admin cannot edit a technician missing from the
                // technicians of its own sites, and only an SDAdmin can edit another SDAdmin.
                if(techID != null ){
                    boolean isTechToEditAnSDAdmin=ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",(Long)techID);
                    configuredLinkEdit="TechnicianDef.do?mode=edit&frm=woReq&";
                    if(UserRoles.contains("SDSiteAdmin") && !(ServiceDeskUtil.getInstance().getTechniciansForSites(sites,false)).containsKey(techID)){
                        sdAdmin=false;
                    }
                    else if(!(UserRoles.contains("SDAdmin")) && isTechToEditAnSDAdmin){ //SDAdmin can edit all technician. Other than SDAdmin should not be able to edit SDAdmin
                        sdAdmin=false;
                    }   
                }
                else{
                    // Requester rows: a missing SITEID is treated as site 0 to match the 0 stored
                    // for null mappings in sites.
                    Object reqSite=tableContext.getAssociatedPropertyValue("SITEID");
                    if(reqSite==null){
                        reqSite=new Long(0);
                    }
                    if(UserRoles.contains("SDSiteAdmin")  && !sites.contains((Long)reqSite)){
                        sdAdmin=false;
                    }
                    // ModifyRequester grants editing when sites is null or includes the
                    // requester's site, even to users without an admin role; for example sites {3,
                    // 0} and a requester with no site gives editing.
                    if(UserRoles.contains("ModifyRequester")  && (sites==null || sites.contains((Long)reqSite))){
                        sdAdmin=true;
                    }
                }
                // An organization admin can always edit. Both ACTUAL_VALUE cases end with
                // ACTION_LINK and LINK both set to the edit URL; only the removal of the old LINK
                // differs.
                if(sdAdmin || MDHSettings.getInstance().isOrganizationAdmin()){
                    tableContext.getRenderedAttributes().put("VALUE", "<img src='/images/spacer.gif' class='editreqstrdet' width='16' height='16' title='"+bnd.getString("sdp.common.requester.editdetails")+"'>");
                    if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
                    {
                        if(tableContext.getRenderedAttributes().containsKey("LINK"))
                        {
                            tableContext.getRenderedAttributes().remove("LINK");
                        }
                        tableContext.getRenderedAttributes().put("ACTION_LINK", linkBufEdit.toString());
                        tableContext.getRenderedAttributes().put("LINK", linkBufEdit.toString());
                    }
                    else
                    {
                        tableContext.getRenderedAttributes().put("ACTION_LINK", linkBufEdit.toString());
                        tableContext.getRenderedAttributes().put("LINK", linkBufEdit.toString());
                    }
                }
                else{
                    // Users who may not edit see the non-editable icon, and no link is added here.
                    tableContext.getRenderedAttributes().put("VALUE", "<img src='/images/spacer.gif' class='noneditreqstrdet' width='16' height='16' title='"+bnd.getString("sdp.common.requester.editdetails")+"'>");
                }
            }else {
                // EditReq cells and Edit cells in multi-select mode end up here with the
                // configured URL.
                if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
                {
                    if(tableContext.getRenderedAttributes().containsKey("LINK"))
                    {
                        tableContext.getRenderedAttributes().remove("LINK");
                    }
                    tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
                }
                else
                {
                    tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                }
            }
            logger.log(Level.FINE, "Link to be configured for column : {0} is : {1}", new Object[]{propName, linkBuf});
        }
        else {
            // Other columns open the configured URL through NewWindow with fixed window arguments.
            String href = "javascript:NewWindow('"+linkBuf.toString()+"','selectowner','450','235','yes','center')";
            tableContext.getRenderedAttributes().put("LINK", href);
        }
    }//renderCell

    private String encodeForJSLink(Object value) {
        // A null value becomes the text "null" inside the JavaScript argument.
        if (value == null) {
            return "null";
        }
        // HTML-decodes the value and then JavaScript-encodes it for use inside the quoted argument
        // of a javascript: link.
        return XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().decodeHTML(value.toString()));
    }
    /**
     * This method is responsible for getting the ACtion name from ColumnconfigurationRow and
     * passing the action name to the MenuVariablesGenerator.getCompleteMenuItemData API to
     * retrive DAtatobject.
     * @param tableContext - Transformercontext which holds the view information and the column
     * information.
     * @param columnConfigRow - Holds the columnConfiguration information for the current column.
     * @throws java.lang.Exception
     */
    @Override
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
    	// Index 8 of the column configuration row holds the action name; when it is null,
    	// actionDataObj keeps its previous value.
    	if(columnConfigRow.get(8) != null){
        	String actionName = (String)columnConfigRow.get(8);
        	actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }

    /**
     * This method is responsible for checking wheither the row value that is getting rendered is to
     * be rendered or to replace with some other value, which may result in no rendering of the row.
     * kept specifically for Requestor transformer
     * @param tableContext - Holds the information of the current row that is getting iterated over.
     * @return boolean - false for the FullName column of the RequesterView list, true otherwise.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
    	// Index 3 holds the property name and index 1 the column configuration ID.
    	String propName = (String)tableContext.getColumnConfigRow().get(3);
    	HttpServletRequest request = tableContext.getViewContext().getRequest();
    	Long configId = (Long) tableContext.getColumnConfigRow().get(1);
        try {
            String configName = ServiceDeskUtil.getInstance().getColumnConfigListName(configId);
            CMDBUtil.getInstance().isCMDBEnabled(request);
            if(propName == null) {
                propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            // Any exception, including a null configuration name, falls through to true, so the
            // column is still rendered.
            if(propName.equals("FullName") && configName.equals("RequesterView")){
                return false;
            }
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        	return true;
        }
    }
}
