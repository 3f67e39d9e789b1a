/*
 * Builds the select query behind the technician list view from request parameters, request
 * attributes and view state. It first assembles an optional filter on SDUser by domain, by support
 * group for the COTECH role, by site for non-asset builds, and by holders of the SDCM role. It
 * then fetches the CI-detail query for the user CI type and applies the filter through
 * AdminSelectQueryUtil. It adds edit, delete, project-role and status columns, and RelationalAPI
 * produces the query that is returned. fromModule, domainid and techViewName are saved as state
 * parameters, so later requests that omit them reuse the earlier choice.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianListViewController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(TechnicianListViewController.class.getName());
    /**
     * viewCrit starts null and is only set by the branches below, so it may still be null when it
     * is handed to getTechSelectQuery.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE, "Fetching select query for requester called.");
       

        Criteria viewCrit = null;
        // The request attribute is tried first, then view state; a found value is written back to
        // state for later requests on the same view.
        String fromModule = (String)viewCtx.getRequest().getAttribute("fromModule");
        if(fromModule == null)
        {
            fromModule = (String)viewCtx.getStateParameter("fromModule");
        }
        if(fromModule != null)
        {
            viewCtx.setStateParameter("fromModule",fromModule);
        }
        String roleName         = viewCtx.getRequest().getParameter("roleName");
        String groupID          = viewCtx.getRequest().getParameter("groupID");
        String type = viewCtx.getRequest().getParameter("citype");
        if(type == null)
        {
            type = (String)viewCtx.getStateParameter("citype");
        }
        boolean deletedTechview = false;
        
        // Same request-then-state lookup; a present domainid restricts SDUser rows to that
        // DOMAIN_ID.
        String domainid = viewCtx.getRequest().getParameter("domainid");
        if(domainid == null)
        {
            domainid = (String)viewCtx.getStateParameter("domainid");
        }
        if(domainid != null)
        {
            if(viewCrit == null)
            {
                viewCrit = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainid, 0);
            }
            else
            {
                viewCrit = viewCrit.and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainid, 0));
            }
            viewCtx.setStateParameter("domainid",domainid);
        }

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        // A missing groupID, "0" and the literal string "null" all skip the group filter, and "-1"
        // is excluded inside, so it adds no filter either.
        if ("COTECH".equals(roleName) && !"0".equals(groupID) && !"null".equalsIgnoreCase(groupID) && groupID != null) {
            if(!"-1".equals(groupID) && groupID != null)
            {
                subQuery = new SelectQueryImpl(Table.getTable("Queue_Technician"));
                subQuery.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
                Criteria groupCriteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupID, 0);
                subQuery.setCriteria(groupCriteria);

                // Lists only technicians whose USERID is returned by the Queue_Technician subquery
                // for that QUEUEID; for example, groupID "5" keeps technicians assigned to queue
                // 5.
                viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("TECHNICIANID", subQuery),8);
            }
        } else {
            // Together the two halves mean a non-asset build whose roleName is not "SDCM", a null
            // roleName included; asset builds never get a site filter here.
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && roleName == null || !ServiceDeskUtil.getInstance().isAssetBuild() && !roleName.equals("SDCM")){
                String viewName         = (String)viewCtx.getRequest().getAttribute("techViewName");
                String referSiteID 		= (String)viewCtx.getStateParameter("referSiteID");

                // The view name is looked up in order: request attribute, request parameter, view
                // state, then the user's ADMIN_SITEPREFERENCE.
                if(viewName == null)
                {
                    viewName      = viewCtx.getRequest().getParameter("techViewName");
                    if(viewName == null)
                    {
                        viewName = (String)viewCtx.getStateParameter("techViewName");
                    }
                    if(viewName == null)
                    {
                        viewName      = ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(), "ADMIN_SITEPREFERENCE");
                        if(viewName != null)
                        {
                            // The stored preference must be numeric or new Long throws
                            // NumberFormatException; it is mapped through getReferedSiteID, and a
                            // null result leaves no view name.
                            Long temp =  AdminOperationalUtil.getInstance().getReferedSiteID(new Long(viewName),7);
                            if(temp != null)
                            {
                                viewName = temp.toString();
                            }
                            else
                            {
                                viewName = null;
                            }
                        }
                    }
                }
                logger.log(Level.INFO,"ViewName--->"+viewName);
                // If there is still no view name and the request is not from the Change module,
                // "-1" is used.
                if(viewName == null && (fromModule == null || !fromModule.equals("Change")) || deletedTechview)
                {
                    viewName = "-1";
                }

                // Skipped only when the view is "-1" and the user holds SDAdmin, so an
                // administrator on "-1" gets no site filter, while a non-admin on "-1" is still
                // restricted.
                if(!("-1".equals(viewName)) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
                {
                    if(!("-1".equals(viewName)))
                    {

                        Criteria siteCriteria = null;
                        // View "0" builds the SITEID criteria with a null value; any other view
                        // name is matched as the SITEID itself.
                        if("0".equals(viewName))
                        {
                            siteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0);
                        }
                        else
                        {
                            siteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), viewName, 0);
                        }

                        subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
                        subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
                        subQuery.setCriteria(siteCriteria);
                    }
                    else
                    {
                        // A non-admin on "-1" gets the technicians associated with the current
                        // user in the "Admin" context; like the site subquery, it exposes USERID
                        // for the criteria below.
                        subQuery= ServiceDeskUtil.getInstance().getAllAssociatedTechniciansQuery(ServiceDeskUtil.getInstance().getUserId(),"Admin");
                    }
                    viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", subQuery),8);
                    // The preference is saved for the next visit: a referSiteID from view state
                    // wins, "-1" or "0" clear it, and any other view name is stored as is.
                    if(referSiteID != null && !referSiteID.equals("null") )
                    {
                        ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "ADMIN_SITEPREFERENCE", new Long(referSiteID));
                    }
                    else if(("-1".equals(viewName)) || ("0".equals(viewName)))
                    {
                        ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "ADMIN_SITEPREFERENCE", (Long)null);
                    }
                    else
                    {
                        ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "ADMIN_SITEPREFERENCE", viewName);
                    }
                }
                viewCtx.setStateParameter("techViewName", viewName);
			}
        }

        //Criteria in both ASSET and SD Builds to get SDCM
        if(roleName != null && roleName.equals("SDCM")) {
            // The subquery selects AaaUser.USER_ID for accounts holding the SDCM role, going from
            // AaaAuthorizedRole to AaaAccount to AaaLogin to AaaUser.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"),ServiceDeskUtil.getInstance().getSDCMRoleID(),0);
            String[] joinCol1	= {"ACCOUNT_ID"};
            String[] joinCol2	= {"ACCOUNT_ID"};
            Join j1 	= new Join("AaaAuthorizedRole","AaaAccount",joinCol1,joinCol2,Join.INNER_JOIN);
            sq.addJoin(j1);
            String[] joinCol21	= {"LOGIN_ID"};
            String[] joinCol22	= {"LOGIN_ID"};
            Join j2 	= new Join("AaaAccount","AaaLogin",joinCol21,joinCol22,Join.INNER_JOIN);
            sq.addJoin(j2);
            String[] joinCol31	= {"USER_ID"};
            String[] joinCol32	= {"USER_ID"};
            Join j3 	= new Join("AaaLogin","AaaUser",joinCol31,joinCol32,Join.LEFT_JOIN);
            sq.addJoin(j3);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.setCriteria(crit);
            Criteria loginCriteria   = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new DerivedColumn("USER_ID", sq), 8);

            // The SDCM filter is ANDed onto an existing filter, or becomes the only filter.
            if(viewCrit != null) {
                viewCrit = viewCrit.and(loginCriteria);
            }
            else {
                viewCrit = loginCriteria;
            }
        }

        Long ciTypeId =null;
        logger.log(Level.FINE,"typeId : {0}", viewCtx.getRequest().getParameter("ciTypeId"));
        // A ciTypeId parameter must parse as a long; without it, the type comes from the edited CI
        // type for "User".
        if(viewCtx.getRequest().getParameter("ciTypeId") != null){
            ciTypeId =new Long(viewCtx.getRequest().getParameter("ciTypeId"));
        }
        if(ciTypeId==null)
        {
            ciTypeId=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
        }
        // These three tables are passed to getCIDetailsSQLForView to be left out of the CI-detail
        // query.
        List excludeTableList = new ArrayList();
        excludeTableList.add(Table.getTable("SiteDefinition"));
        excludeTableList.add(Table.getTable("SDOrganization"));
        excludeTableList.add(Table.getTable("RegionDefinition"));
        SelectQuery sql = CMDBUtil.getInstance().getCIDetailsSQLForView(ciTypeId,excludeTableList);

        // The result of getTechSelectQuery replaces sql for all later additions.
        sql = AdminSelectQueryUtil.getInstance().getTechSelectQuery(viewCrit,sql);
        // USERID is selected twice, under the aliases DeleteTech and EditTech, which
        // TechnicianColumnTransformer matches to blank their headers.
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID","DeleteTech"));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID","EditTech"));

        // Site criteria for the current user are added only when access is restricted and the
        // build is an asset build.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isAssetBuild())
        {
            ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId(),"CI" ,false);
        }
        // Non-asset builds left-join project roles and TechnicianStatus, so technicians without a
        // role or status still appear, with DefaultProjectRole and technicianStatus empty.
        if(!ServiceDeskUtil.getInstance().isAssetBuild()){
            sql.addJoin(new Join("AaaUser", "SDUserProjectRoles", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("SDUserProjectRoles", "ProjectRoles", new String[] {"PROJECTROLEID"}, new String[] {"ROLEID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("PortalTechnicians","TechnicianStatus",new String[]{"ID"},new String[]{"TECHNICIANID"},Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID"));
            sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME","DefaultProjectRole"));
            sql.addSelectColumn(Column.getColumn("TechnicianStatus", "STATUS","technicianStatus"));
        }
            
        
        logger.log(Level.FINE,"TechnicianListview Querry : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        
        // The returned query is the one from getModifiedQuery, not sql itself.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
        RelationalAPI.getInstance().getSelectSQL(qry);
      
        return qry;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
