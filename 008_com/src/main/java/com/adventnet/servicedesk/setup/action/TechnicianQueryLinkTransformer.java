/*
 * Renders the cells of a technician list view, rewriting each cell's rendered attributes (VALUE,
 * LINK, CSSCLASS, LINK_ATTR) according to the column's property name, the build type, multi-select
 * mode and the viewer's permissions. initLinkForActionName loads the menu-item data for the
 * column's action into actionDataObj. renderCell then builds a base link from that data's
 * ACTIONLINK and ACParams rows and picks edit, delete, name or plain links from it.
 * checkIfColumnRendererable decides beforehand whether the EditTech and DeleteTech columns appear
 * at all.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TechnicianQueryLinkTransformer extends TechnicianColumnTransformer
{

	/**
	 * Menu-item data for the column's action; only initLinkForActionName assigns it, and
	 * renderCell dereferences it directly, so it must be loaded before any cell is rendered or
	 * renderCell fails with a NullPointerException.
	 */
	DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(TechnicianQueryLinkTransformer.class.getName());
	private static final Long STATUS_ONLINE=new Long(1);

	public void renderCell(TransformerContext tableContext) throws Exception
	{
		super.renderCell(tableContext);
		final String configuredLink = (String) this.actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
		final StringBuilder linkBuf = new StringBuilder(configuredLink);
		// Ensures the link ends in '?' or '&' so parameters can be appended: "ViewTech.do" becomes
		// "ViewTech.do?", and "ViewTech.do?a=1" becomes "ViewTech.do?a=1&".
		if (configuredLink.indexOf('?') == -1) {
			linkBuf.append('?');
		}
		final int lastChar = linkBuf.charAt(linkBuf.length() - 1);
		// 63 is '?' and 38 is '&'.
		if ((lastChar != 63) && (lastChar != 38)) {
			linkBuf.append('&');
		}
		String tech_id = null;
		// Appends NAME=value& for each ACParams row, resolving the row's VALUE as an associated
		// property of the current row. For example, NAME "id" and VALUE "USER_ID" with user 5
		// append "id=5&", leaving a trailing '&'. The value of the parameter named "id" is also
		// kept as tech_id for the JavaScript handlers below.
		final Iterator ite = this.actionDataObj.getRows("ACParams");
		while (ite.hasNext())
		{
			final Row webMenuParamDetails = (Row) ite.next();
			linkBuf.append(webMenuParamDetails.get("NAME"));
			linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE")))
			.append('&');
			if (webMenuParamDetails.get("NAME").toString().equals("id")) {
				tech_id=tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE")).toString();
			}
		}
		HashMap renderedAttributes=tableContext.getRenderedAttributes();
		// tabName is only used in the edit link further down; if neither the attribute nor the
		// fromTab parameter exists, String.valueOf turns it into "null" there.
		Object tabName=tableContext.getViewContext().getRequest().getAttribute("tabName");
		if(tabName == null){
			tabName = tableContext.getViewContext().getRequest().getParameter("fromTab");
		}
		logger.log(Level.FINE, "Link is : {0}", linkBuf);
		// A NOLINK attribute skips every rewrite below, so the cell keeps whatever
		// super.renderCell produced.
		if(tableContext.getRenderedAttributes().get("NOLINK") == null){
			String propName = tableContext.getPropertyName();
			if(propName == null){
				propName = (String)(tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS"));
			}
			String multiSelect = tableContext.getViewContext().getRequest().getParameter("multiSelect");
			boolean multi=false;
			if(multiSelect!=null && multiSelect.equals("true")){
				multi = true;
			}
			logger.log(Level.FINE, "Prop Name to render link : {0}", propName);
			if(!multi && propName.equals("EditTech")){
				if(!ServiceDeskUtil.getInstance().isAssetBuild()){
					tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
					tableContext.getRenderedAttributes().put("VALUE","<A HREF='#' onclick=\"javascript:editTechnician("+tech_id+");return false;\"></a>");
				}else{
					tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
					tableContext.getRenderedAttributes().put("VALUE","<A HREF='"+linkBuf+"' class=\"editicon\"></a>");
				}
			}else if(propName.equals("FullName")){
				// When availability marking is enabled, the name is wrapped with a status icon. A
				// technicianStatus of 1 shows online, any other non-null value shows offline, and
				// null shows the logged-out title. If VALUE is an empty string, TRIMMED_VALUE is
				// decorated instead.
				String isTechAvailabilityEnabled =GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled","Tech_availability_marking");
				if(isTechAvailabilityEnabled != null && isTechAvailabilityEnabled.equalsIgnoreCase("true")){
					String attrKey = "VALUE";
					String techName = (String) tableContext.getRenderedAttributes().get("VALUE");
					if("".equals(techName)){
						techName = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
						attrKey = "TRIMMED_VALUE";
					}
					ResourceBundle bnd = ResourcesUtil.getInstance().
							getResourceBundle(tableContext.getViewContext().getRequest());
					if(tableContext.getAssociatedPropertyValue("technicianStatus")!=null){
						Long techStatus=(Long)tableContext.getAssociatedPropertyValue("technicianStatus");
						if(techStatus.equals(STATUS_ONLINE)){
							tableContext.getRenderedAttributes().put(attrKey,"<div><span title='"+bnd.getString("sdp.techMarking.online")+"'"+
									" class='onlineicon mr5 btn-success'></span>" + techName + "</div>");
						}else{
							tableContext.getRenderedAttributes().put(attrKey,"<div><span title='"+bnd.getString("sdp.techMarking.offline")+"' "+
									"class='offlineicon mr5 btn-secondary'></span>" + techName +"</div>");
						}

					}else{
						tableContext.getRenderedAttributes().put(attrKey,"<div><span title='"+bnd.getString("sdp.techMarking.logout")+"' class='logedicon mr5'></span> " +techName + "</div>");
					}								
				}
				// In single-select mode the link depends on the build. In asset builds with CMDB
				// enabled and not remote, it uses the base link, replaced by a CI details link
				// when CI_CIID is present (with deletedUser=true if citype is "technician"). In
				// remote asset builds, LINK is set only when CI_CIID is present and citype is not
				// "technician". In other asset builds it uses the base link, replaced by the user
				// details page when CI_CIID is present. In non-asset builds a link is set only
				// when CI_CIID is present.
				if(!multi)
				{
					if(ServiceDeskUtil.getInstance().isAssetBuild())
					{
						if (CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest()) || AssetUtil.isRemote) {
							if (!AssetUtil.isRemote) {
								tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
								if ((tableContext.getAssociatedPropertyValue("CI_CIID") != null)) {
									String link;
									if ((!"technician".equals(tableContext.getViewContext().getRequest().getParameter("citype"))) && (!"technician".equals(tableContext.getViewContext().getStateParameter("citype")))) {
										link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&";
										tableContext.getRenderedAttributes().put("LINK", link);
									}
									else {
										link ="ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";
										tableContext.getRenderedAttributes().put("LINK", link);
									}
								}
							}
							else if (tableContext.getAssociatedPropertyValue("CI_CIID") != null) {
								if ((!"technician".equals(tableContext.getViewContext().getRequest().getParameter("citype"))) && (!"technician".equals(tableContext.getViewContext().getStateParameter("citype")))) {
									tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
								}
							}
						}else{
							tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
							if ((tableContext.getAssociatedPropertyValue("CI_CIID") != null)) {
								String link = "ViewUserDetails.do?id="+tableContext.getAssociatedPropertyValue("USER_ID")+"&mode=showUserDetailsPage&";
								tableContext.getRenderedAttributes().put("LINK", link);
							}
						}
					}else{
						if ((tableContext.getAssociatedPropertyValue("CI_CIID") != null)){
							if ((!"technician".equals(tableContext.getViewContext().getRequest().getParameter("citype"))) && (!"technician".equals(tableContext.getViewContext().getStateParameter("citype")))) {
								String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&";
								tableContext.getRenderedAttributes().put("LINK", link);
							}
							else {
								String link ="ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";
								tableContext.getRenderedAttributes().put("LINK", link);
							}
						}
					}
				}else{
					// In multi-select mode the name instead calls a JavaScript adder. The element
					// id passed to it matches LINK_ATTR, so user 7 gives
					// "javascript:addMultiUsrOnGui(7,TechList_7)" and "id=TechList_7".
					StringBuilder linkBufAction = new StringBuilder();
					String fullName=(String)tableContext.getAssociatedPropertyValue("FullName");
					Object userId=(Object)tableContext.getAssociatedPropertyValue("USER_ID");
					String htmlElementId="TechList_"+userId;
					linkBufAction.append("javascript:addMultiUsrOnGui(").append(userId).
					append(",").append(htmlElementId).append(")");
					renderedAttributes.put("LINK", linkBufAction);
					renderedAttributes.put("LINK_ATTR","id="+htmlElementId);
					logger.log(Level.INFO, "MultiuserGUI: renderAttributes value:"+renderedAttributes);
				}
			}else if(!multi && !propName.equals("DeleteTech")){
				tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
			}
			final String loginName=(String)tableContext.getAssociatedPropertyValue("LoginName");
			String fromSession=ServiceDeskUtil.getInstance().getLoginName();
			if(propName.equals("DeleteTech")){
				// Deletion is offered unless the row's login equals the session login, ignoring
				// case. In demo builds it is also withheld for "administrator".
				boolean showDelete = (loginName==null) || (loginName!=null && !loginName.equalsIgnoreCase(fromSession));
				final boolean demoRestrict = SDDataManager.getInstance().isDemoBuild() && loginName!=null && loginName.equalsIgnoreCase("administrator");
				if(demoRestrict){
					showDelete = false ;
				}
				// In non-asset builds both branches render the same techDelConfirm link, so
				// showDelete only changes the output in asset builds. There, an SDAdmin user gets
				// a delete handler: deleteTechFromListForAD when citype is "technician", otherwise
				// deleteTech with the base link.
				if(!showDelete){
					if(!ServiceDeskUtil.getInstance().isAssetBuild()){
						tableContext.getRenderedAttributes().put("CSSCLASS", "deleteicon");
						tableContext.getRenderedAttributes().put("VALUE","<A HREF='#' onclick=\"javascript:techDelConfirm("+tech_id+");return false;\">&nbsp;</a>");
					}else{
						tableContext.getRenderedAttributes().put("CSSCLASS", "nodeleteicon");
						tableContext.getRenderedAttributes().put("VALUE","<A HREF='#' class=\"nodeleteicon\"></a>");
					}
				}else{
					if(!ServiceDeskUtil.getInstance().isAssetBuild()){
						tableContext.getRenderedAttributes().put("CSSCLASS", "deleteicon");
						tableContext.getRenderedAttributes().put("VALUE","<A HREF='#' onclick=\"javascript:techDelConfirm("+tech_id+");return false;\">&nbsp;</a>");
					}else if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "SDAdmin"))
					{
						if("technician".equals(tableContext.getViewContext().getRequest().getParameter("citype")) || "technician".equals(tableContext.getViewContext().getStateParameter("citype"))){
							tableContext.getRenderedAttributes().put("CSSCLASS", "deleteicon");
							tableContext.getRenderedAttributes().put("VALUE","<A HREF='#'  onClick=\"deleteTechFromListForAD('"+tech_id+"')\" class=\"deleteicon\"></a>");
						}else{
							tableContext.getRenderedAttributes().put("CSSCLASS", "deleteicon");
							tableContext.getRenderedAttributes().put("VALUE","<A HREF='#'  onClick=\"deleteTech('"+linkBuf+"')\" class=\"deleteicon\"></a>");
						}                    	
					}
					else{
						tableContext.getRenderedAttributes().put("CSSCLASS", "nodeleteicon");
						tableContext.getRenderedAttributes().put("VALUE","<A HREF='javascript:void(0);' class=\"nodeleteicon\"></a>");
					}
				}
			}

			// Runs after the branches above, so the VALUE it puts and its removal of LINK take
			// precedence over what they set. For EditTech, SDAdmin users outside the demo
			// restriction get the TechnicianDef edit link with the URL-encoded tab; everyone else
			// gets a no-edit icon. For a demo-restricted FullName cell, VALUE is reset to the
			// plain property value, dropping any status icon markup.
			if((!multi && (propName.equals("EditTech") || propName.equals("FullName")))){
				final boolean demoRestrict = SDDataManager.getInstance().isDemoBuild() && loginName!=null && loginName.equalsIgnoreCase("administrator");
				if(propName.equals("EditTech")){
					if(!demoRestrict && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(tableContext.getViewContext().getRequest(), "SDAdmin")){
						String link1 = "/TechnicianDef.do?mode=edit&id="+tableContext.getAssociatedPropertyValue("USER_ID")+"&fromTab="+URLEncoder.encode(String.valueOf(tabName), "UTF-8");
						tableContext.getRenderedAttributes().put("VALUE","<a href='" + link1 + "' class=\"editicon\"></a>");
					}else{
						tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
						tableContext.getRenderedAttributes().put("VALUE","<a href='javaScript:void(0);' class=\"noediticon\"></a>");
					}
				}else if(propName.equals("FullName") && demoRestrict){
					tableContext.getRenderedAttributes().put("VALUE",tableContext.getPropertyValue());
				}
				if(demoRestrict){
					tableContext.getRenderedAttributes().remove("LINK");
				}
			}
			logger.log(Level.FINE, "Link to be configured for column : {0} is : {1}", new Object[] {propName,linkBuf });
		}
	}

	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception
	{
		// Index 8 of the column configuration row holds the action name. When it is null,
		// actionDataObj keeps whatever it held before.
		if(columnConfigRow.get(8)!= null)
		{
			String actionName = (String)columnConfigRow.get(8);
			this.actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}

	/**
	 * Returns false to hide EditTech in multi-select mode, EditTech whenever a citype is present
	 * in the request or state parameters, and DeleteTech in non-asset builds. The property name
	 * comes from index 3 of the column configuration row, falling back to COLUMNALIAS. Any
	 * exception is printed and the column is shown.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
	{
		String propName = (String)(tableContext.getColumnConfigRow().get(3));
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		try{
			boolean cmdb_enabled = CMDBUtil.getInstance().isCMDBEnabled(request);
			if(propName == null){
				propName = (String)(tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS"));
			}
			logger.log(Level.FINE, "Propname : {0}, view name : {0}", new Object[] {propName} );
			String multiSelect = tableContext.getViewContext().getRequest().getParameter("multiSelect");
			String moduleName = tableContext.getViewContext().getRequest().getParameter("fromModule");
			boolean multi=false;
			if(multiSelect!=null && multiSelect.equals("true")){
				multi = true;
			}
			if(multi && propName.equals("EditTech"))
			{
				return false;
			}
			String citype = tableContext.getViewContext().getRequest().getParameter("citype");
			if (citype == null) {
				citype = (String)tableContext.getViewContext().getStateParameter("citype");
			}
			if ((citype != null) && (propName.equals("EditTech")))
			{
				return false;
			}

			if(propName.equals("DeleteTech") && !ServiceDeskUtil.getInstance().isAssetBuild())
			{
				return false;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
