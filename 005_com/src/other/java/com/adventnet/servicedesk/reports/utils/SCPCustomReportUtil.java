/*
 * Adjusts custom reporting for the SCP edition by extending CustomReportUtil. Each override takes
 * the parent's list, criteria or query and then adds to or changes it. Modules, columns and report
 * names are added or combined according to the caller's roles, enabled modules, license type and a
 * feature flag. Generated queries are reshaped for account-related sub-modules, and report SQL
 * gets the logged-in user's name substituted as a quoted literal.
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

    /**
     * Entries are message keys. Each missing role, or the disabled worklog enhancement flag, adds
     * its module key to the list the parent returned.
     */
    ArrayList<String> getRestrictedModules() throws Exception {
        ArrayList<String> al = super.getRestrictedModules();
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
            al.add("common.account");
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            al.add("sdp.contract.addNew.head");
        }
        if(!FeatureConfigurator.IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED) {
        	al.add("sdp.requests.common.worklog");
        }
        return al;
    }

    /**
     * Fills the caller's list in place. The fixed names are always added, and when the Product
     * module is off, every child of "All Assets" found in dObj's Report_Modules rows is added by
     * MODULE_NAME.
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
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            // MODULE_ID is read as text and parsed back to a Long, so dObj must already hold the
            // "All Assets" row for the PARENT_ID lookup to work.
            String parent = dObj.getValue("Report_Modules", "MODULE_ID", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "All Assets", 0, false)).toString();
            Iterator it = dObj.getRows("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), new Long(parent), 0));
            Row row = null;
            while (it.hasNext()) {
                row = (Row) it.next();
                al.add((String) row.get("MODULE_NAME"));
            }
        }
        // The contract key can be added both here and by the SDAdmin check below, so the list may
        // hold it twice.
        if (MDHLicense.getInstance().getLicenseType().equalsIgnoreCase("Standard")) {
            al.add("sdp.contract.addNew.head");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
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
     * Collects product column keys when Product is off and contract/billing keys on a Standard
     * license. Callers without ViewAccountInfo get the MSP account scoping criteria first, and
     * then a DISPLAY_NAME criterion on the collected keys is AND-ed on, or returned alone when no
     * criteria exist.
     */
    public Criteria getReportColumnScopingCriteria(Long moduleId, Criteria criteria) throws Exception {
        criteria = super.getReportColumnScopingCriteria(moduleId, criteria);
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
        if (MDHLicense.getInstance().getLicenseType().equalsIgnoreCase("Standard")) {
            list.add("msp.contract.name");
            list.add("msp.contract.no");
            list.add("msp.billing.status");
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo")) {
            criteria = MSPCustomReportUtil.getInstance().getViewAccountInfoRoleCriteria(moduleId, criteria);
            criteria = MSPCustomReportUtil.getInstance().getRestrictedColumnsCriteria(moduleId, MSPCustomReportUtil.accAdditionalFieldSubModuleIds, criteria, "SUBMODULE_ID");
        }
        Criteria newCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), (Object[]) list.toArray(), 9, false);
        if (criteria == null) {
            return newCri;
        }
        return criteria.and(newCri);
    }

    /**
     * Any exception is logged at INFO and the query is returned as it stood at that point, so the
     * caller always gets a string back.
     */
    public String parseReportQuery(Long userId, String query) {
        try {
            String loggedInUserTemplate = "$LoggedInUser";
            showUserReportProperties();
            logger.log(Level.FINE, "query before modify is {0}", query);
            // Every occurrence is replaced. Example: a user name a'b makes each $LoggedInUser
            // become 'a''b'.
            if (query.indexOf(loggedInUserTemplate) > 0) {
                String userName = ServiceDeskUtil.getInstance().getUserName(userId);
                // Escape quotes so the user name stays a single SQL string literal
                userName = "'" + (userName == null ? null : userName.replace("'", "''")) + "'";
                query = query.replace(loggedInUserTemplate, userName);
                logger.log(Level.FINE, "query modified to {0}", query);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "exception", ex);
        }
        return query;
    }

    /**
     * The sub-module checks win over the table-name branch. The first two branches replace the
     * parent's criteria outright, while the AccountDefinition branch wraps the existing criteria
     * through addSCPCriteria.
     */
    public SelectQueryImpl constructSQL(String table_name, String column_name, String subModId) throws Exception {
        SelectQueryImpl sql = super.constructSQL(table_name, column_name, subModId);
        if (subModId != null && (subModId.equals("207") || subModId.equals("256")|| subModId.equals("1020"))) {
            sql.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1));
            sql.addJoin(new Join("AccountDefinition", "SubAccountToAccMapping", new String[]{"ORG_ID"}, new String[]{"SUBACCOUNTID"}, 2));
            // getAllAccounts(false) supplies the account ids whose keys form the value set for the
            // sub-account's parent ACCOUNTID.
            Map portalAccs = SCPAccountUtil.getInstance().getAllAccounts(false);
            sql.setCriteria(new Criteria(Column.getColumn("SubAccountToAccMapping", "ACCOUNTID"), portalAccs.keySet().toArray(), 8));
        } else if (subModId != null && subModId.equals("57")) {
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1));
        }
        // For queries on "AccountDefinition", add the SCP account criteria
        else if ("AccountDefinition".equals(table_name)) {
            Criteria crit = sql.getCriteria();
            sql.setCriteria(SCPAccountUtil.getInstance().addSCPCriteria(crit));
        }
        return sql;
    }

    /**
     * The department-based and project request-count report names are combined into one
     * REPORT_NAME criterion and AND-ed onto the parent's result, or used alone when that result is
     * null.
     */
    public Criteria getRestrictedModulesCriteria(Criteria sdpCrit) throws Exception {
        sdpCrit = super.getRestrictedModulesCriteria(sdpCrit);
        List<String> l = new ArrayList(1);
        l.add("sdp.reports.reportHome.RByDepart"); //No I18N
        l.add("sdp.reports.reportHome.CRByDepartment"); //No I18N
        l.add("sdp.reports.reportHome.ODRByDepartment"); //No I18N
        l.add("sdp.reports.reportHome.ORByDeportment"); //No I18N
        l.add("sdp.reports.reportLeftPanel.HDRByDept"); //No I18N
        l.add("sdp.reports.reportLeftPanel.RRbyDept"); //No I18N
        l.add("sdp.folder.completedprojects.requestcounts");//No I18N
        l.add("sdp.folder.pendingprojects.requestcounts");//No I18N
        l.add("sdp.folder.completedprojects.arcreqcounts");//No I18N
        l.add("sdp.folder.pendingprojects.arcreqcounts");//No I18N
        l.add("sdp.reports.reportHome.SResultByDepart");//No I18N
        l.add("sdp.reports.reportHome.ReportbyDept");//No I18N
        Criteria scpCrit = new Criteria(Column.getColumn("CustomReport_Details", "REPORT_NAME"), l.toArray(), 9, false);
        if (sdpCrit != null) {
            sdpCrit = sdpCrit.and(scpCrit);
        } else {
            sdpCrit = scpCrit;
        }
        return sdpCrit;
    }

    public Criteria handleAccountManagerSQL(String subModId, Criteria cri) throws Exception {
        // Only sub-module "211" is changed. SDUser.TYPEID is tied to a subquery selecting the
        // TYPEID of the "AccountManager" user type, so cri must be non-null here; any other id
        // returns cri untouched.
        if ("211".equals(subModId)) {
            SelectQueryImpl accMgrSQL = new SelectQueryImpl(Table.getTable("SDUserType"));
            accMgrSQL.addSelectColumn(Column.getColumn("SDUserType", "TYPEID"));
            accMgrSQL.setCriteria(new Criteria(Column.getColumn("SDUserType", "TYPE"), "AccountManager", 0));
            DerivedColumn column = new DerivedColumn("TYPEID", accMgrSQL);
            cri = cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), column, 8));
        }
        return cri;
    }
}
