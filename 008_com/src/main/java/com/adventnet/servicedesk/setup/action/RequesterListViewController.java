/*
 * Builds the select query and fetches the data for a paged list of users, used as a requester
 * list, an all-users list and a picker opened from other modules. fetchAndCacheSelectQuery gathers
 * filters from the request, falls back to the view's state parameters, and writes each value it
 * finds back to state so later renders of the same view keep them. It then passes the combined
 * criteria to getSelectQuery. getSelectQuery starts from a CI details query for the user CI type,
 * picks one of several query builders by calling module, view type and global configuration, and
 * layers site, role and status filters on top. The isAlluserListView field is set by
 * fetchAndCacheSelectQuery and read by getSelectQuery, so the former must run first on the same
 * instance, and getViewData then runs the query, optionally replacing the real row count with an
 * estimate.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequesterListViewController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(RequesterListViewController.class.getName());
	/**
	 * True only when the view's unique id is AllUserListView, in which case getSelectQuery starts
	 * with isRequesterOnly false and the active-requester filter at its end is not added. It is
	 * reassigned on every fetchAndCacheSelectQuery call, so it does not carry over from an earlier
	 * view.
	 */
	boolean isAlluserListView=false;
	@Override
	public SelectQuery fetchAndCacheSelectQuery(final ViewContext viewCtx) throws Exception
	{	
		
		// Resets the COLUMN_OBJECTS compiled data to null before the query is rebuilt.
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		logger.log(Level.FINE,"Fetching select query for requester called.");
		Criteria c =null;
		boolean search = false;
		// Each filter below is resolved the same way: the request attribute or parameter first,
		// then the value saved in the view's state, and any value found is saved back to state so
		// paging or a re-render after a form save keeps the filter.
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");	
		String uniqueId=viewCtx.getUniqueId();
		
		// The constant sits on the left of equals, and the explicit null check makes a view
		// without a unique id count as not the all-user list.
		if(uniqueId!=null &&("AllUserListView").equals(uniqueId) ){
			isAlluserListView =true;
			
		}
		else{
			isAlluserListView =false;
			}
		
		
		if (forwardedFrom == null) {
			//the request redirected to same page ex., after saving the form it renders to same page					 
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		
		if (forwardedFrom != null) {
			forwardedFrom = forwardedFrom.trim();
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
			// The search text is trimmed before it is stored and is turned into criteria by
			// AdminSelectQueryUtil.getUserSearchCriteria.
			c = getSearchCriteria(forwardedFrom);
			search = true;
		}
		logger.log(Level.INFO,"forwarded from : {0}",forwardedFrom);
				
		 String contextSearch = (String) viewCtx.getRequest().getAttribute("startsWith");	
				if (contextSearch == null) {
					//the request redirected to same page ex., after saving the form it renders to same page					 
					contextSearch = (String) viewCtx.getStateParameter("startsWith");
				}
				if (contextSearch != null) {      
					contextSearch = contextSearch.trim();
					viewCtx.setStateParameter("startsWith", XSSEncoder.getInstance().encodeJS(contextSearch));
					// Assigns rather than ANDs, so when both forwardedFrom and startsWith are
					// present only the startsWith criteria survive.
					c = getStartSearchCriteria(contextSearch);
					search = true;
				}
				
				String type = viewCtx.getRequest().getParameter("citype");
				if(type == null){
					type = (String) viewCtx.getStateParameter("citype");
				}
			// Only the citype value requester adds a condition on SDUser.IS_IN_AD against false,
			// ANDed onto any search criteria. The citype is saved to state only in this branch, so
			// other citype values are not remembered.
			if(("requester").equals(type))
				{
				if(c != null)
					{
					c  = c.and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), false, 0));
					}
				else
					{
					c = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), false, 0);
					}
				if(type != null)
					{
					viewCtx.setStateParameter("citype", type);
					}
				}
						String domainid = viewCtx.getRequest().getParameter("domainid");
		if(domainid == null){
			domainid = (String) viewCtx.getStateParameter("domainid");
		}
		// domainid goes as the raw string into an SDUser.DOMAIN_ID condition that is ANDed with
		// the earlier filters.
		if(domainid != null)
		{
			if(c != null)
					{
					c  = c.and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainid, 0));
					}
				else
					{
					c = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainid, 0);
					}
			viewCtx.setStateParameter("domainid", domainid);
		}
			
		logger.log(Level.FINE,"startsWith from : {0}",contextSearch);
		
		logger.log(Level.FINE,"startsWith from : {0}",c);
		String fromModule = (String) viewCtx.getRequest().getAttribute("fromModule");
		Criteria usergpcrt = null;
		if (fromModule == null)
		{
			fromModule = (String) viewCtx.getStateParameter("fromModule");
		}
                if(fromModule!=null){
                    viewCtx.setStateParameter("fromModule",fromModule);
                }
		// The user-group filter applies only when fromModule is UserGroupUserList. Its criteria
		// are built by a bridge implementation that is loaded reflectively by class name.
		if("UserGroupUserList".equals(fromModule)){
			 AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface) Class.forName( "com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  
			String ugcriteria = (String)viewCtx.getRequest().getAttribute("UGCRITERIA");
			if(ugcriteria == null)
			{
				ugcriteria = (String) viewCtx.getStateParameter("UGCRITERIA");
			}
                        if(ugcriteria!=null){
                            viewCtx.setStateParameter("UGCRITERIA",ugcriteria);
                        }
			String ugcondition = (String)viewCtx.getRequest().getAttribute("UGCONDITION");
			if(ugcondition == null)
			{
				ugcondition = (String) viewCtx.getStateParameter("UGCONDITION");
			}
                        if(ugcondition!=null){
                            viewCtx.setStateParameter("UGCONDITION",ugcondition);
                        }
			String ugvalue = (String) viewCtx.getRequest().getAttribute("UGVALUE");
			if(ugvalue == null)
			{
				ugvalue = (String) viewCtx.getStateParameter("UGVALUE");
			}
                        if(ugvalue!=null){
                            viewCtx.setStateParameter("UGVALUE",ugvalue);
                        }
			String ugrelation = (String) viewCtx.getRequest().getAttribute("UGRELATION");
			if(ugrelation == null)
			{
				ugrelation = (String) viewCtx.getStateParameter("UGRELATION");
			}
                        if(ugrelation!=null){
                            viewCtx.setStateParameter("UGRELATION",ugrelation);
                        }
			

			// The four values are parallel lists split on semicolons, and entry i of criteria,
			// condition and value forms one condition. The loop runs over the length of the
			// criteria array and indexes the other arrays with the same i.
			String[] criteria =ugcriteria.split(";");
			String[] condition =ugcondition.split(";");
			String[] value =ugvalue.split(";");
			String[] relation =ugrelation.split(";");
			if(criteria != null){
				int ln = criteria.length;
				for(int i =0;i<ln;i++){
					logger.log(Level.FINE, "CRITERIA = "+criteria[i]);
					logger.log(Level.FINE, "CONDITION = "+condition[i]);
					logger.log(Level.FINE, "RELATION = "+relation[i]);
					// The first entry uses relation[0], and each later entry is joined with
					// relation[i-1]. For example, with criteria a;b and relations AND;OR, step 0
					// calls getCriteria(a, c0, null, AND, v0) and step 1 calls getCriteria(b, c1,
					// result, AND, v1), so the trailing OR is not used.
					if(i ==0){
									usergpcrt = sdpBridge.getCriteria(criteria[i],condition[i],usergpcrt,relation[i],value[i]);
					}
					else{
									usergpcrt = sdpBridge.getCriteria(criteria[i],condition[i],usergpcrt,relation[i-1],value[i]);
					}       
						
				}
			}
			
		}
		String popup = viewCtx.getRequest().getParameter("pop");
		if (popup == null) { 
				popup = (String) viewCtx.getStateParameter("pop");
		}
                if(popup!=null){
                    viewCtx.setStateParameter("pop",popup);
                }
		logger.log(Level.FINE, "Pop up {0}" ,popup);
		logger.log(Level.FINE, "From module : {0}, select query criteria {1}" , new Object[]{fromModule, c});
                // The CI type id of the edited User CI type seeds the base CI details query that
                // getSelectQuery builds.
                Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
                // Outside asset builds, any non-null showUserForSite switches getSelectQuery to
                // the site-aware all-user query.
                String showUserForSite =  viewCtx.getRequest().getParameter("showUserForSite");
                if(showUserForSite == null){
                    showUserForSite = (String)viewCtx.getStateParameter("showUserForSite");
                }
                if(showUserForSite != null){
                    viewCtx.setStateParameter("showUserForSite",showUserForSite);
                }
                logger.log(Level.FINE, "showUserForSite: " + showUserForSite);
                String userViewType =  (String)viewCtx.getRequest().getAttribute("userViewType");
                if(userViewType == null)
                    {
                    userViewType =  viewCtx.getRequest().getParameter("userViewType");
                    }
                
                if(userViewType == null)
                    {
                userViewType = (String)viewCtx.getStateParameter("userViewType");
                    }
                
                // userViewType is looked up in three places (attribute, parameter, state), and
                // when none of them has a value the state parameter is set to null explicitly.
                if(userViewType != null)
                    {
                    viewCtx.setStateParameter("userViewType",userViewType);
                    }
                else
                    {
                    viewCtx.setStateParameter("userViewType",null);
                    }
                logger.log(Level.FINE, "userViewType : {0}", userViewType);
                logger.log(Level.FINE, "From module : {0}, select query criteria {1}" , new Object[]{fromModule, c});
                return getSelectQuery(c, fromModule,showUserForSite,usergpcrt,ciTypeId,userViewType);        
	}
	
	/**
	 * Appends an asterisk to the typed text, so Jo becomes Jo*, and compares it with
	 * AaaUser.FIRST_NAME using comparator 2 and the false flag. Only the first name is searched.
	 */
	private Criteria getStartSearchCriteria(String startsWith)throws Exception {
	   
	   String keyword = startsWith+"*";	
	   Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), keyword, 2, false);
	   return c1;		
	}
	/**
	 * Delegates to AdminSelectQueryUtil, with the forwardedFrom text as the search string.
	 */
	private Criteria getSearchCriteria(String forwardedFrom) throws Exception{
		return AdminSelectQueryUtil.getInstance().getUserSearchCriteria(forwardedFrom);
	}
	
	
	 /**
	  * Returns the final list query. userCrit carries the search, citype and domain filters,
	  * usergpcrt the user-group filter, and ciTypeId the CI type of the base query. Several
	  * branches discard that base query (set sq to null) before a builder creates the list query.
	  */
	 protected SelectQuery getSelectQuery(Criteria userCrit,String fromModule,String showUserForSite,Criteria usergpcrt,Long ciTypeId,String userViewType) throws Exception{
            
            // SiteDefinition, SDOrganization and RegionDefinition are passed as tables to leave
            // out of the CI details query.
            List excludeTableList = new ArrayList();
            excludeTableList.add(Table.getTable("SiteDefinition", "SiteDefinition"));
            excludeTableList.add(Table.getTable("SDOrganization", "SDOrganization"));
            excludeTableList.add(Table.getTable("RegionDefinition", "RegionDefinition"));
            SelectQuery sq = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeId, (List) excludeTableList);
            boolean isRequesterOnly = true;
            // Reads the RequesterSearch parameter under the RequesterFeatures category from the
            // cached global configuration. A value of RequesterOnly steers the builder choice
            // below, and null counts as not RequesterOnly.
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
        DataObject gblDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String userSearchFltr = (String) gblDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
        Criteria siteCriteria = null;
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
        // Site restriction for pickers opened from WorkOrder, QuickReq, Problem, WorkOrder_EMailCC
        // or reportingTo applies only outside asset builds, with sites enabled and restricted
        // SDP_REQUEST access.
        if(fromModule!=null && ("WorkOrder".equals(fromModule) || "QuickReq".equals(fromModule)|| "Problem".equals(fromModule)|| "WorkOrder_EMailCC".equals(fromModule)||"reportingTo".equals(fromModule)) && !ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
            boolean restrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST");
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            if (!restrictedAccess) {
                subQuery.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), (Object)false, 0));
            }
            else {
                // The sub-query over UserSiteMapping reads SITEID for the logged-in user's USERID
                // together with a SITEID-against-null condition. DepartmentDefinition.SITEID of
                // the listed users is then tied to that sub-query.
                subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), (Object)loggedUserID, 0).and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), (Object)null, 1)));
            }
            siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), (Object)new DerivedColumn("SITEID", subQuery), 8);
            // Users holding the ViewRequestsNotInAnySite role also see users whose department has
            // no site, through a condition ORed onto the site criteria.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                if (siteCriteria != null) {
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), (Object)null, 0));
                }
                else {
                    siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), (Object)null, 0);
                }
            }
        }
        
        if(isAlluserListView){
        	isRequesterOnly=false;
        }
            // A site admin who opens the list directly, with no fromModule and no site filter yet,
            // gets a site filter built from their own UserSiteMapping rows.
            if(fromModule == null && siteCriteria == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
            Vector sites = DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), loggedUserID, 0), "SITEID");
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
                        // A null SITEID among the admin's mappings adds departments without a
                        // site, and the null is then removed so that any remaining sites add the
                        // sub-query as an OR. For example, mappings {null, 3} give SITEID-null OR
                        // SITEID tied to the sub-query, while mappings {null} give only the null
                        // condition.
                        if(sites.contains(null)){
                            siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
                            sites.remove(null);
                            if(!sites.isEmpty()){
                                subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
                                subQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), (Object) loggedUserID, 0).and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), (Object) null, 1)));
                                siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), new DerivedColumn("SITEID", subQuery), 8));
                            }
                        }
                        else{
                            // Without a null mapping, the sub-query reads every SITEID mapped to
                            // the admin, with no null condition.
                            subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
                            subQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), (Object) loggedUserID, 0));
                            siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), new DerivedColumn("SITEID", subQuery), 8);
                        }
            }
            boolean changeModule=false;
            changeModule = (fromModule!=null && fromModule.equals("Change"));
            // Department callers without showUserForSite get the value 0, which routes them into
            // the site-aware all-user branch with a null base query.
            if ("Department".equalsIgnoreCase(fromModule) && (showUserForSite == null)) {
            showUserForSite = "0";
        }
            // Builders are tried in this order: inactive users, site-aware all-user list,
            // requester list, Intermediate_Editing, OnBehalfOf_User, then the fallback. The first
            // matching condition wins.
            if(userViewType != null && ("inactiveUsers").equals(userViewType))
                    {
                    sq = null;
                    // The inactive-users query is built from null, which drops the CI base query,
                    // and no site criteria are added in this branch.
                    sq = AdminSelectQueryUtil.getInstance().getInactiveUsersSelectQuery(userCrit,sq);
                    }
                    
        else if(!isAssetBuild && (showUserForSite != null)){
                    //getAllUserSelectQuery
                    userCrit = (userCrit != null) ? userCrit.and(siteCriteria) : siteCriteria;

            if ("Department".equalsIgnoreCase(fromModule)) {
                sq = null;
            }
                    sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(userCrit,sq);
                    logger.log(Level.FINE, "showUserForSite user sql : "+sq);
            }
            else if (!changeModule && (fromModule == null || (userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && !("reportingTo".equals(fromModule)))) ) {	

            // This requester branch is taken for a plain list with no fromModule, or when
            // RequesterSearch is RequesterOnly, except for Change and reportingTo callers. The
            // site criteria join the search criteria, and getUserSelectQuery receives the CI base
            // query.
            if(userCrit != null) {
                userCrit = userCrit.and(siteCriteria);
            }
            else {
               userCrit = siteCriteria; 
            }
            sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(userCrit,sq);
            
            }
			else if("Intermediate_Editing".equals(fromModule)){
						// Only requester-type users are narrowed, by the ShowRequesters setting
						// under RequestFeatures, which defaults to Approver when the row is
						// absent. For other user types the base query is dropped and userCrit
						// passes through unchanged.
						if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
							String filter = "Approver";
							DataObject daob = ServiceDeskUtil.getInstance().getGlobalConfigCache();
							Criteria crt1 = new Criteria(new Column("GlobalConfig","CATEGORY"),"RequestFeatures",0);
							Criteria crt2 = new Criteria(new Column("GlobalConfig","PARAMETER"),"ShowRequesters",0);
							crt1 = crt1.and(crt2);
							Row r1 = daob.getRow("GlobalConfig",crt1);
							if (r1 != null) {
									filter = (String) r1.get("PARAMVALUE");
							}
							if (filter.equalsIgnoreCase("Site")) { // No I18N
									Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
									if (reqSiteId != null && !reqSiteId.equals(0L) && !reqSiteId.equals(-1L) ) {
											// A valid requester site replaces any search criteria.
											// A null, 0 or -1 site id instead limits the list to
											// departments with a null SITEID.
											userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0);
									} else {
										   userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
									}

							} else if (filter.equalsIgnoreCase("Department")) { // No I18N
									// ANDs a DEPTID condition on the logged-in user's department
									// id onto any existing criteria.
									Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
									if (userCrit != null) {
											userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
									} else {
										   userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
									}

							} else if (filter.equalsIgnoreCase("Approver")) { // No I18N
									// Approver mode ties SDUser.USERID to the APPROVER column of
									// SRApproverDetails rows whose APPROVERSTATUS is TRUE.
									SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
									subQuery.addSelectColumn(Column.getColumn("SRApproverDetails", "APPROVER"));
									subQuery.setCriteria(new Criteria(Column.getColumn("SRApproverDetails","APPROVERSTATUS"),Boolean.TRUE,0));
									if(userCrit == null)
									{
										userCrit = new Criteria(Column.getColumn("SDUser","USERID"),new DerivedColumn("APPROVER", subQuery),8);
									}
									else
									{
										userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser","USERID"),new DerivedColumn("APPROVER", subQuery),8));
									}
							}
							
					   } else {
									sq = null;
					   }
			  // For requesters, sq still holds the CI base query here, so getAllUserSelectQuery
			  // receives it; for other user types it receives null.
			  sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(userCrit,sq);
		   	}
			else if("OnBehalfOf_User".equals(fromModule)){
						if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
							// The on-behalf-of filter comes from SHOW_OBOUSERS under
							// RequesterFeatures through GlobalConfigUtil. Unlike
							// Intermediate_Editing it has no default, and values other than Site
							// or Department add only the USERID condition below.
							String filter = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
							if (filter.equalsIgnoreCase("Site")) { // No I18N
									Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
									if (reqSiteId != null && !reqSiteId.equals(0L) && !reqSiteId.equals(-1L) ) {
											userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0);
									} else {
										   userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
									}

							} else if (filter.equalsIgnoreCase("Department")) { // No I18N
									Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
									if (userCrit != null) {
											userCrit = userCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
									} else {
										   userCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
									}

							} 
							// For requesters, a condition on SDUser.USERID against the logged-in
							// user's id is always added, either alone or ANDed onto the site or
							// department filter.
							if(userCrit == null){
								userCrit = new Criteria(Column.getColumn("SDUser","USERID"),loggedUserID,1);
							}else{
								userCrit = userCrit.and(new Criteria(Column.getColumn("SDUser","USERID"),loggedUserID,1));
							}
							
					   } 
			  sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(userCrit,sq);
		   	}
            else if (changeModule || userSearchFltr == null || !userSearchFltr.equals("RequesterOnly") || ("reportingTo".equals(fromModule)) ) {
             sq = null;
             if(fromModule!=null && (("WorkOrder".equals(fromModule)) || ("QuickReq".equals(fromModule)) || ("Problem".equals(fromModule))|| ("WorkOrder_EMailCC".equals(fromModule)) || ("reportingTo".equals(fromModule))) && !ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
            	 // Under the same site-restriction conditions as at the top, users whose USERID is
            	 // in the sub-query from getAllAssociatedTechniciansQuery for RequesterList are
            	 // ORed with the site criteria. This also turns off the active-requester filter.
            	 SelectQuery subQuery = ServiceDeskUtil.getInstance().getAllAssociatedTechniciansQuery(ServiceDeskUtil.getInstance().getUserId(),"RequesterList");
            	 Criteria viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", subQuery), 8);
               isRequesterOnly=false;
               if (viewCrit != null) {
                   siteCriteria = viewCrit.or(siteCriteria);
               }
               if(userCrit != null) {
               userCrit = userCrit.and(siteCriteria);
               }
               else {
                  userCrit=siteCriteria; 
               }
             }
            sq = AdminSelectQueryUtil.getInstance().getAllUserSelectQuery(userCrit,sq);
            }
        
            // The user-group criteria are ANDed with whatever criteria the chosen builder put on
            // the query, and the result replaces the query's criteria.
            if(usergpcrt!=null)
                {
                usergpcrt = usergpcrt.and(sq.getCriteria());
                sq.setCriteria(usergpcrt);
                }
        // By operator precedence, this runs when the view is not inactiveUsers and either the
        // caller is Change or Department, or the caller is WorkOrder, QuickReq, reportingTo or
        // Problem with a search setting other than RequesterOnly.
        if ((userViewType == null || !("inactiveUsers").equals(userViewType)) && ((userSearchFltr == null || !userSearchFltr.equals("RequesterOnly")) && fromModule != null && ("WorkOrder".equals(fromModule) || "QuickReq".equals(fromModule)||"reportingTo".equals(fromModule)|| "Problem".equals(fromModule)) || ("Change".equals(fromModule)) || ("Department".equalsIgnoreCase(fromModule)))) {
            // Joins People to PortalUsers on CIID and selects all People columns plus the
            // PortalUsers ID, USERID and CIID. Lists that get this join skip the active-requester
            // filter.
            sq.addJoin(new Join("PortalUsers", "People", new String[] { "CIID" }, new String[] { "CIID" }, 1));
            final Column col23 = Column.getColumn("People", "*");
            sq.addSelectColumn(col23);
            sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            sq.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
            isRequesterOnly = false;
        }
        // In asset builds with restricted access, site criteria for the CI module are added to the
        // query by addSiteCriteria.
        if(isAssetBuild && ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(sq,null,ServiceDeskUtil.getInstance().getUserId(),"CI",false);
        }
        // Outside asset builds, each user's project role is joined through SDUserProjectRoles, and
        // its ROLENAME is selected under the alias DefaultProjectRole.
        if (!isAssetBuild) {
            sq.addJoin(new Join("AaaUser", "SDUserProjectRoles", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
            sq.addJoin(new Join("SDUserProjectRoles", "ProjectRoles", new String[] { "PROJECTROLEID" }, new String[] { "ROLEID" }, 1));
            sq.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID"));
            sq.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME", "DefaultProjectRole"));
        }
            
           Criteria existingCri = sq.getCriteria();
          Criteria userCriteria = null;
          // isRequesterOnly is still true unless this is the AllUserListView, the associated-user
          // branch ran, or the People join was added. In that case, PortalTechnicians.ID against
          // null and PortalUsers.STATUS against ACTIVE are ANDed onto the existing criteria.
          if(isRequesterOnly ) {
              userCriteria= new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
              userCriteria = userCriteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
          }
          if(userCriteria != null )
          {
             sq.setCriteria(existingCri != null ? existingCri.and(userCriteria) : userCriteria);
          }
            // The returned query is the one produced from sq by RelationalAPI.getModifiedQuery,
            // and its SQL is logged at FINE.
            SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);                 
            logger.log(Level.FINE, "SelectQuery framed for fetching requester view : {0}",RelationalAPI.getInstance().getSelectSQL(qry));
            return qry;
	 }

   /**
    * The list title is the product name from SDDataManager, whatever the view.
    */
   public String getTitle(ViewContext vc){
             return SDDataManager.getInstance().getProductName();

        }
   /**
    * Applies the inherited range, sort and criteria setters in that order and wraps the query in a
    * CustomViewRequest. When criteriaMap is given, it is attached as template values for the
    * query.
    */
   public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
        ViewData viewData = null;
                setRange(query, viewCtx);
		setSortColumn(query, viewCtx);
		setCriteria(query, viewCtx);
                CustomViewRequest cvRequest = new CustomViewRequest(query);
                final HttpServletRequest request = viewCtx.getRequest();
                if(criteriaMap != null){
                    SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
                    cvRequest.putServiceConfiguration(serConfig);
                }
                boolean showCount = true;
                // showCount from ServiceDeskUtil decides whether the real count is used. When it
                // is off, the query is cached under WOLISTVIEW_COUNT_QUERY and TOTAL is set to an
                // estimate instead.
                showCount = ServiceDeskUtil.getInstance().getShowCountConfigForListView();
                //this block is check If the configuration is checked just return the total as count for getting the
                //performance
                if(!showCount){
                    ServiceDeskUtil.getInstance().setToLocalCache("WOLISTVIEW_COUNT_QUERY",query,request); 
                     String fromIndexStr = (String) viewCtx.getStateParameter("_FI");
                     String pageLengthStr = (String) viewCtx.getStateParameter("_PL");
                     String pageNumberStr = (String) viewCtx.getStateParameter("_PN");
                     int totalCount = 0;
                     if(fromIndexStr != null && pageLengthStr != null){
                        int fromIndex = Integer.parseInt(fromIndexStr);
                        int pageLength = Integer.parseInt(pageLengthStr);
                        // The estimate is one page past the current start, so _FI 51 and _PL 25
                        // give TOTAL 76. A non-numeric value makes parseInt throw out of this
                        // method.
                        totalCount = fromIndex + pageLength;
                        cvRequest.set("TOTAL", new Long(totalCount));
                    }
                    // without from index and page length, fall back to the configured page length
                    else{
                      try{
                           // Falls back to PAGELENGTH of ACTableViewConfig plus one, so 25 gives
                           // 26, or to 26 when no page length is set. Any exception here is only
                           // printed, and TOTAL is then left unset.
                           final Row tableRow= viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                           final Integer pageLength = (Integer)tableRow.get("PAGELENGTH");
                           if(pageLength != null){
                               //if pageLength is 25 it will show 26 rows there by making the next button active
                               //So we are calculating the +1
                               totalCount = pageLength + 1;
                               cvRequest.set("TOTAL", new Long(totalCount));
                            }
                           else{
                               cvRequest.set("TOTAL", 26L);
                           }
                      }catch(Exception ex){
                          ex.printStackTrace();
                      }
                   }
                   // The disableCount request attribute is set to true whenever the estimate path
                   // ran, even if TOTAL could not be set.
                   request.setAttribute("disableCount", "true");
                }
                // A data source name read from ACTableViewConfig sends the request to the
                // multi-data-source manager from LookUpUtil, with that single name in
                // DATASOURCE_LIST. Otherwise the cvMgr field runs the request.
                String dsname = (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11);
                if(dsname != null){
                    ArrayList dsList = new ArrayList();
                    dsList.add(dsname);
                    cvRequest.set("DATASOURCE_LIST", dsList);
                    viewData = LookUpUtil.getCVManagerForMDS().getData(cvRequest);
                    return viewData;
                }
                
                

                viewData = cvMgr.getData(cvRequest);
                return viewData;

    }
}
