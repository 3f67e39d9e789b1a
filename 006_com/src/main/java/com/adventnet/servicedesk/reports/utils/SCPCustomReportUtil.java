/*
 * Narrows what a user can see in custom reports by adding conditions on top of those the parent
 * report utility builds. Each override calls the superclass first and then collects names to hide:
 * folder names, report names, module names or column display names. Which names it adds depends on
 * enabled modules, the user's roles, feature flags and the license type. The new condition is
 * ANDed onto the incoming criteria, or returned alone when that criteria is null. The class also
 * puts the logged-in user's name into raw report SQL and adds account joins and criteria to lookup
 * queries for some sub-module ids.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPCustomReportUtil extends CustomReportUtil {

    private static Logger logger = Logger.getLogger(SCPCustomReportUtil.class.getName());

    @Override
    public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception {
        // The superclass criteria is taken first, so the folder and report-name conditions below
        // narrow it instead of replacing it.
        sdpCrit = super.modifyCriteriaforReportFolders(sdpCrit);

        // This list already holds any names the superclass added. When it is empty no folder
        // condition is built, but the report-name condition at the end is still applied.
        List flist = hideReportFoldersBasedOnModules();
        if (flist.size() > 0) {
            Criteria scpCrit = new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"), flist.toArray(), 9);
            if (sdpCrit != null) {
                sdpCrit = sdpCrit.and(scpCrit);
            } else {
                sdpCrit = scpCrit;
            }
        }
        // The report-name condition is always appended here, so the result is never null, even for
        // a null input and an empty folder list.
        return getProductCriteriaForReportItemsQuery(sdpCrit);
    }

    @Override
    public List hideReportFoldersBasedOnModules() throws Exception {
        // Extends the superclass list in place. Each check is independent, so a user lacking both
        // Survey and ViewAccounts gets both folder names added.
        List flist = super.hideReportFoldersBasedOnModules();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
            flist.add("sdp.folder.surveyreports");
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
            flist.add("sdp.folder.accountreports");
        }
        if (!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED) {
            flist.add("sdp.report.folder.sgt");
        }
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Chat"))
        {
            flist.add("sdp.report.folder.chat");
        }
        return flist;
    }

    @Override
    ArrayList<String> getRestrictedModules() throws Exception {
        // Same pattern as the folder list: the inherited names are kept and the checks below only
        // add to them.
        ArrayList<String> al = super.getRestrictedModules();
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
            al.add("common.account");
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            al.add("sdp.contract.addNew.head");
        }
        if (!FeatureConfigurator.IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED) {
            al.add("sdp.requests.common.worklog");
        }
        return al;
    }

    /**
     * Fills the caller's list in place and returns nothing. The six fixed names are always added,
     * and "All Assets" only when isProduct is false.
     */
    public void getRestrictedModulestofilter(Boolean isProduct, DataObject dObj, ArrayList al) throws Exception {
        if (!isProduct) {
            al.add("All Assets");
        }
        al.add("Department");
        al.add("User");
        al.add("Base Element");
        al.add("Account");
        al.add("Services");
        al.add("Support Group");

        if (!com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            // With Product disabled, this finds the MODULE_ID of the row named "All Assets" and
            // adds the MODULE_NAME of every Report_Modules row whose PARENT_ID matches it. That id
            // is read back through toString and new Long, so dObj must already hold that row.
            String parent = dObj.getValue("Report_Modules", "MODULE_ID", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "All Assets", 0, false)).toString();
            Iterator it = dObj.getRows("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), new Long(parent), 0));
            Row row = null;
            while (it.hasNext()) {
                row = (Row) it.next();
                al.add((String) row.get("MODULE_NAME"));
            }
        }

        // The license type is compared ignoring case, so "standard" and "STANDARD" also match.
        if (MDHLicense.getInstance().getLicenseType().equalsIgnoreCase("Standard")) {
            al.add("sdp.contract.addNew.head");
        }

        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")){
            al.add("sdp.header.survey");
        }

        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
            al.add("common.account");
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            al.add("sdp.contract.addNew.head");
        }
    }

    /**
     * "report.name.OperHrs" is always in the list, so the condition never has an empty value set.
     * For example, with Product enabled the list holds just that one name, and with Product
     * disabled it holds three.
     */
    public Criteria getProductCriteriaForReportItemsQuery(Criteria cri) throws Exception {
        List list = new ArrayList();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            list.add("sdp.reports.report.product");
            list.add("sdp.reports.report.producttype");
        }
        list.add("report.name.OperHrs");
        Criteria newCri = new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), list.toArray(), 9, false);
        if (cri == null) {
            return newCri;
        } else {
            return cri.and(newCri);
        }
    }
    
     @Override
    public Criteria getReportColumnScopingCriteria(Long moduleId,Criteria criteria) throws Exception
    {
        // The display-name list built below is added on top of the superclass's column scoping.
        criteria = super.getReportColumnScopingCriteria(moduleId,criteria);
        List list = new ArrayList();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            list.add("sdp.admin.leftpanel.assetmgmt.product");
            list.add("sdp.inventory.asset.listview.product");
            list.add("sdp.admin.product.listview.type");
            list.add("sdp.admin.leftpanel.assetmgmt.producttype");
            list.add("sdp.product.inactive.status");
            list.add("msp.report.sale.date");
            list.add("sdp.admin.product.listview.warrantyperiod");
            list.add("msp.report.no.units");
            list.add("msp.report.unit.price");
            list.add("msp.report.net.price");
        }
        if(MDHLicense.getInstance().getLicenseType().equalsIgnoreCase("Standard"))
        {
            list.add("msp.contract.name");
            list.add("msp.contract.no");
            list.add("msp.billing.status");
        }
        // Added for every module, whatever the license or enabled modules.
        list.add("sdp.home.ssp.templates.tooltip.servicerequest");
        // moduleId is compared with ids looked up by their name keys, so moduleId must not be null
        // here or equals throws.
        if(moduleId.equals(getModuleIdByName("sdp.home.summary.allRequestsTitle"))){
            list.add("fafrsyslog.requesterjobtitle");
            list.add("sdp.common.department.head");
            list.add("sdp.admin.requesterDef.reportingTo");
        }
        
        if(moduleId.equals(getModuleIdByName("sdp.header.timespent"))){
            list.add("request.obo.user");
            list.add("request.requester.department.head");
            list.add("request.requester.reporting.to");
            list.add("request.requester.job.title");
            list.add("sdp.admin.requesterDef.vipuser");
        }
        // Tasks, notes and conversation modules share one hidden-column list.
        if(moduleId.equals(getModuleIdByName("request.tasks")) || moduleId.equals(getModuleIdByName("request.reports.notes")) || moduleId.equals(getModuleIdByName("request.reports.conversation"))){
            list.add("request.department");
            list.add("request.region");
            list.add("request.obo.user");
            list.add("request.site");
            list.add("request.requester.department.head");
            list.add("request.requester.reporting.to");
            list.add("request.requester.job.title");
            list.add("sdp.admin.requesterDef.vipuser");
        }
        if(moduleId.equals(getModuleIdByName("request.metrics.report"))){
            list.add("fafrsyslog.requesterjobtitle");
        }
        Criteria newCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), list.toArray(), 9, false);
        
        if (criteria == null) {
            return newCri;
        } else {
            return criteria.and(newCri);
        }
    }

    /**
     * Returns the query unchanged when it has no placeholder, or when any exception occurs, which
     * is logged at INFO.
     */
    public String parseReportQuery(Long userId, String query) {
        try {
            String loggedInUserTemplate = "$LoggedInUser";
            showUserReportProperties();
            
             logger.log(Level.FINE,"query before modify is {0}",query);
             // String.replace swaps every occurrence of the placeholder, not just the first.
             if(query.indexOf(loggedInUserTemplate) > 0 ){
                    String userName = ServiceDeskUtil.getInstance().getUserName(userId);
                    // escape quotes so the user name stays a single SQL string literal
                    if (userName != null) {
                        userName = userName.replace("'", "''");
                    }
                    // Example: the name ab'c becomes 'ab''c' before it is spliced into the query.
                    userName = "'"+userName+"'";
                    query = query.replace(loggedInUserTemplate, userName);
                    logger.log(Level.FINE,"query modified to {0}",query);
             }
        } catch (Exception ex) {
            logger.log(Level.INFO,"exception",ex);
        }
        return query;
    }

    @Override
    public SelectQueryImpl constructSQL(String table_name, String column_name, String subModId) throws Exception {
        // A null subModId skips both branches and returns the superclass query as it was built.
        SelectQueryImpl sql = super.constructSQL(table_name, column_name, subModId);
        if (subModId != null && (subModId.equals("207") || subModId.equals("256") || subModId.equals("1020"))) {
            sql.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1));
            sql.addJoin(new Join("AccountDefinition", "SubAccountToAccMapping", new String[]{"ORG_ID"}, new String[]{"SUBACCOUNTID"}, 2));
            // The keys of the returned map supply the account ids that
            // SubAccountToAccMapping.ACCOUNTID is compared against.
            Map portalAccs = SCPAccountUtil.getInstance().getAllAccounts(false);
            // setCriteria replaces any criteria already on the superclass query rather than adding
            // to it.
            sql.setCriteria(new Criteria(Column.getColumn("SubAccountToAccMapping", "ACCOUNTID"), portalAccs.keySet().toArray(), 8));
        } else if (subModId != null && subModId.equals("57")) {
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));
        }
        return sql;
    }

    @Override
    public Criteria getRestrictedModulesCriteria(Criteria sdpCrit) throws Exception {
        // These report names are added with no condition, so the report-name restriction is always
        // appended to whatever the superclass returns.
        sdpCrit = super.getRestrictedModulesCriteria(sdpCrit);

        List<String> list = new ArrayList<String>(1);

        list.add("sdp.reports.reportHome.RByDepart");
        list.add("sdp.reports.reportHome.CRByDepartment");
        list.add("sdp.reports.reportHome.ODRByDepartment");
        list.add("sdp.reports.reportHome.ORByDeportment");
        list.add("sdp.reports.reportLeftPanel.HDRByDept");
        list.add("sdp.reports.reportLeftPanel.RRbyDept");

        list.add("sdp.folder.completedprojects.requestcounts");
        list.add("sdp.folder.pendingprojects.requestcounts");
        list.add("sdp.folder.completedprojects.arcreqcounts");
        list.add("sdp.folder.pendingprojects.arcreqcounts");

        list.add("sdp.reports.reportHome.SResultByDepart");
        
        list.add("sdp.reports.reportHome.ReportbyDept");

        Criteria scpCrit = new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), list.toArray(), 9, false);
        if (sdpCrit != null) {
            sdpCrit = sdpCrit.and(scpCrit);
        } else {
            sdpCrit = scpCrit;
        }

        return sdpCrit;
    }
    
     public Criteria handleAccountManagerSQL(String subModId, Criteria cri) throws Exception {
          // Builds a subquery that selects SDUserType.TYPEID for rows typed AccountManager and
          // compares SDUser.TYPEID against it as a derived column. cri must not be null for
          // sub-module "211", since and is called on it. Any other id returns cri unchanged.
          if ("211".equals(subModId)) {  // restrict users by the AccountManager user type
                SelectQueryImpl accMgrSQL = new SelectQueryImpl(Table.getTable("SDUserType"));
                accMgrSQL.addSelectColumn(Column.getColumn("SDUserType", "TYPEID"));
                accMgrSQL.setCriteria(new Criteria(Column.getColumn("SDUserType", "TYPE"), "AccountManager", 0));
                DerivedColumn column = new DerivedColumn("TYPEID", accMgrSQL);
                cri = cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), column, 8));
            }
            return cri;
     }

}
