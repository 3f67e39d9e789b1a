package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;

public class AJaxServlet extends HttpServlet{

	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	
    /**
     * Builds the user lookup for active users, optionally filtered by a first-name prefix and
     * sorted by first name. RequesterSearch config, caller type and site restrictions decide the
     * extra filters.
     */
    private SelectQuery getMatchingUsersSQL(String searchText, boolean isForTech, String module) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria criteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"RequesterFeatures",0);
        criteria=criteria.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"RequesterSearch",0));
        String userSearchFltr = (String) globalConfigDO.getValue("GlobalConfig", "PARAMVALUE",criteria);
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        // Null or empty search text adds no name filter, so every user passing the other criteria
        // is returned.
        if(searchText != null && !searchText.equals("") ) {
            // The text is trimmed and gets a trailing "*", e.g. "  jo" becomes "jo*".
            searchText =searchText.trim() + "*";
            Criteria nameCriteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,2,false);
            c1 = c1.and(nameCriteria);
        }

        String[] joinCol1   = {"USER_ID"};
        String[] joinCol2   = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        Join userJoin = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(userJoin);

        String[] joinCol21   = {"USER_ID"};
        String[] joinCol22   = {"USER_ID"};
        Join contactJoin = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
        sq.addJoin(contactJoin);

        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join contactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
        sq.addJoin(contactInfoJoin);

        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USERID"};
        Join deptJoin = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);
        sq.addJoin(deptJoin);

        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));

        String[] joinCol51 = {"DEPTID"};
        String[] joinCol52 = {"DEPTID"};
        Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(deptDefJoin);

        Criteria siteCriteria = null;
        // Site scoping applies only when all of these hold: not an asset build, sites enabled,
        // SDP_REQUEST access restricted, and the module is not "Change".
        if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") &&!"Change".equals(module)){
            siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID,"DepartmentDefinition","SITEID","SDP_REQUEST");
            // Holders of ViewRequestsNotInAnySite also get users whose department has no SITEID.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                if(siteCriteria != null){
                    siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID") , null ,  0));
                }else{
                    siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition","SITEID") , null , 0);
                }
            }
            logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
        }
        Criteria viewCrit = null; 
        // "RequesterOnly" for non-technician callers drops users with a PortalTechnicians row,
        // whose joined ID is null otherwise.
        if(userSearchFltr!=null && userSearchFltr.equals("RequesterOnly") && !isForTech) {
            String[] joinCol61   = {"USERID"};
            sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
            Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
            c1 = c1.and(techCriteria);
            techCriteria = null;
            // Only the Request module adds the logged-in user back, so users can pick themselves
            // even when they are technicians.
            if("Request".equals(module)){
                techCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), loggedUserID, 0);//Adding logged user
                }
            if(techCriteria != null){
                c1 = c1.or(techCriteria);
            }
            // Site criteria are ANDed after the logged-in user is ORed in, so the site filter also
            // applies to that user's row.
            c1=c1.and(siteCriteria);
        }
        else {
            // In this branch the MDH user criteria on SDUser apply.
            c1 = c1.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && !"Change".equals(module)) {
                ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long)null,"RequesterList");
                // viewCrit is set only when at least one associated technician exists.
                if(techList.size() != 0) {
                     viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), 8);
                }
                if(siteCriteria != null){
                    // Admits users in a permitted site or in the associated technician list.
                    c1 = c1.and((siteCriteria).or(viewCrit));
                } else {
                    c1 = c1.and(viewCrit);
                }
            }
        }
        //Select Columns
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        logger.log(Level.FINE,"getMatchingUsersSQL >>> Select query is "+sq);
        return sq;
    }

    /**
     * With no OBO requester, the site, department and user filters use the logged-in user.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText,boolean isFormSubmit) throws Exception {
        return this.getMatchingOBOUsersSQL(searchText,isFormSubmit,null);
    }

    /**
     * Builds the on-behalf-of user lookup: active non-technicians sorted by first name, scoped by
     * the SHOW_OBOUSERS setting to the requester's site or department. The requester is oboReqID
     * when given, otherwise the logged-in user.
     */
    private SelectQuery getMatchingOBOUsersSQL(String searchText,boolean isFormSubmit,String oboReqID) throws Exception {
        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
        String userSearchFltr = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        if(searchText != null && !searchText.equals("") ) {
            Criteria nameCriteria = null;
            // A form submit matches the trimmed name exactly, while typed text becomes a prefix
            // pattern, e.g. " jo " becomes "jo*".
            if(isFormSubmit){ //No i18N
                searchText = searchText.trim(); //No i18N
                nameCriteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,0); //No i18N
            }
            else{
                // Escaping runs before the trailing "*" is appended, so the appended character is
                // never touched by the escaping.
                searchText = JSUtil.getEscapedString(searchText); //No i18N 

                searchText =searchText.trim() + "*"; //No i18N
                nameCriteria = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),searchText,2,false);
            }
            c1 = c1.and(nameCriteria);
        }

        String[] joinCol1   = {"USER_ID"};
        String[] joinCol2   = {"USERID"};
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));

        Join userJoin = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
        sq.addJoin(userJoin);

        String[] joinCol21   = {"USER_ID"};
        String[] joinCol22   = {"USER_ID"};
        Join contactJoin = new Join("AaaUser", "AaaUserContactInfo", joinCol21, joinCol22, 1);
        sq.addJoin(contactJoin);

        String[] joinCol31 = {"CONTACTINFO_ID"};
        String[] joinCol32 = {"CONTACTINFO_ID"};
        Join contactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol31, joinCol32, 1);
        sq.addJoin(contactInfoJoin);

        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USERID"};
        Join deptJoin = new Join("SDUser", "UserDepartment", joinCol41, joinCol42, 1);
        sq.addJoin(deptJoin);

        String[] joinCol51 = {"DEPTID"};
        String[] joinCol52 = {"DEPTID"};
        Join deptDefJoin = new Join("UserDepartment", "DepartmentDefinition", joinCol51, joinCol52, 1);
        sq.addJoin(deptDefJoin);

        String[] joinCol61 = {"USERID"};
        String[] joinCol62 = {"USERID"};
        sq.addJoin(new Join("SDUser", "PortalUsers", joinCol61, joinCol62, 1));
        // Technicians are excluded here whatever the configuration.
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        c1 = c1.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0));


        if(userSearchFltr.equalsIgnoreCase("Site")){
          Long reqSiteId = null;
          // oboReqID must be a numeric string; anything else makes Long.parseLong throw
          // NumberFormatException.
          if(oboReqID != null){// No I18N
          reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(Long.parseLong(oboReqID));
            }
          else{
          reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
            }

          // A site id of null, 0 or -1 counts as no site, and then only users whose department has
          // no SITEID are matched.
          if(reqSiteId != null && !(reqSiteId.equals(0L))&& !reqSiteId.equals(-1L)){ //No I18N
              c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), reqSiteId, 0));
              }
              else{
              c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
              }
        }
            else if(userSearchFltr.equalsIgnoreCase("Department")){
                Long deptId = null;
                if(oboReqID != null){// No I18N
                deptId = ServiceDeskUtil.getInstance().getUserDeptID(Long.parseLong(oboReqID));
                }
                else{
                deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedUserID);
                }

                c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
            
        }
                 // Compares SDUser.USERID with the same requester used for the site or department
                 // lookup above.
                 if(oboReqID != null){// No I18N
                 c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), Long.valueOf(Long.parseLong(oboReqID)) , 1));
             }
              else{
                 c1 = c1.and(new Criteria(Column.getColumn("SDUser", "USERID"), loggedUserID, 1));
             }

        //Select Columns
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));

        sq.setCriteria(c1);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

        return sq;
    }

}
