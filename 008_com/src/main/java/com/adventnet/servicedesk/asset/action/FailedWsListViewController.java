/*
 * Builds the query behind a paged list of workstations, filtered by the latest audit's status or
 * by how long ago they last audited successfully. fetchAndCacheSelectQuery reads the selected
 * workstation group and audit filter, from the request first and otherwise from the view's state.
 * It stores the audit filter back into that state. getCriteria turns the two selections into a
 * Criteria. getSelectQuery joins SystemInfo through audit, resource, group, location, site and
 * organization tables, adds state and disposal filters and any user site restriction, and returns
 * the modified query. getTitle supplies the product name as the view title.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailedWsListViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(FailedWsListViewController.class.getName());

    /**
     * Request attributes win over state parameters for both selections, so a value posted with
     * this request replaces the one the view remembered. The audit filter ends up non-null, so
     * getCriteria always adds an audit condition.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        logger.log(Level.INFO, "Fetching select query called.");

        // The group selection is read but never written back to state, so it persists only if
        // something else stores it.
        String wsType = (String) viewCtx.getRequest().getAttribute("SelectedWsType");
        if(wsType == null){
            wsType = (String) viewCtx.getStateParameter("SelectedWsType");
        }

        String auditFilter = (String) viewCtx.getRequest().getAttribute("SelectedAuditFilter");
        if(auditFilter == null){
            auditFilter = (String) viewCtx.getStateParameter("SelectedAuditFilter");
        }
        // With nothing selected anywhere, "0" makes the list show workstations whose latest audit
        // FAILED.
        if(auditFilter == null){
            auditFilter = "0";
        }
        // Saving the filter lets a later call without the request attribute reuse the same choice.
        if(auditFilter != null){
            viewCtx.setStateParameter("SelectedAuditFilter", auditFilter);
        }
        Criteria c = getCriteria(wsType, auditFilter);
        SelectQuery sq = getSelectQuery(c);
        logger.log(Level.INFO, "select query  : {0}", sq);
        return sq;
    }

    /**
     * wsType null or "0" means no group filter; any other value must parse as a long, or
     * Long.valueOf throws NumberFormatException. auditFilter "0" tests the latest audit's status;
     * any other non-null value builds a time-based condition. Null is returned only when both
     * inputs impose nothing.
     */
    private Criteria getCriteria(String wsType, String auditFilter) throws Exception
    {
        Criteria c = null;
        if(wsType != null && !wsType.equals("0")){
            c = new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"), Long.valueOf(wsType), QueryConstants.EQUAL);
        }
        if(auditFilter != null){
            if(auditFilter.equals("0")){
                // AuditHistory here is the join on LAST_AUDITID, so only the most recent audit's
                // status is tested.
                Criteria c1 = new Criteria(Column.getColumn("AuditHistory", "AUDITSTATUS"), "FAILED", QueryConstants.EQUAL);
                if(c == null){
                    c = c1;
                }else{
                    c = c.and(c1);
                }
            }else{
                // The cutoff is the current time with the day of month reduced. The default
                // Calendar is lenient, so negative days roll back into earlier months. Example: on
                // the 5th at 14:00, "2" sets day -25, which normalises to 30 days earlier at
                // 14:00. "1" or any other value gives 7 days.
                Calendar cal = Calendar.getInstance();
                logger.log(Level.FINE, "DAY_OF_MONTH " + cal.get(Calendar.DAY_OF_MONTH));
                if(auditFilter.equals("2")){
                    cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) - 30));
                }else{
                    cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) - 7));
                }
                long time = cal.getTimeInMillis();
                logger.log(Level.FINE, "Date : " + cal.getTime());
                System.out.println("#### timeeeeeeeeee " + time);
                // The OR keeps workstations whose LAST_SUCCESS_AUDITID is compared against null,
                // together with those whose last successful audit is older than the cutoff.
                Criteria c1 = new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, QueryConstants.EQUAL);
                // LASTSUCCESSAUDIT exists only as the alias given to the second AuditHistory join
                // in getSelectQuery. Renaming that alias breaks this condition.
                Criteria c2 = new Criteria(Column.getColumn("LASTSUCCESSAUDIT", "AUDITTIME"), new Long(time), QueryConstants.LESS_THAN);
                c1 = c1.or(c2);

                if(c == null){
                    c = c1;
                }else{
                    c = c.and(c1);
                }
            }
        }
        return c;
    }

    /**
     * Every join is added before the criteria are set. The criteria c may be null; the
     * resource-state and disposal filters are always appended, so the query never runs unfiltered
     * on those.
     */
    private SelectQuery getSelectQuery(Criteria c) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
        //select columns from SystemInfo table
        sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME", "Workstation"));

        //Join - SystemInfo ==> OsInfo
        //select columns from OsInfo table
        sq.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID", "OsInfo_WsId"));
        sq.addSelectColumn(Column.getColumn("OsInfo", "OSNAME", "OS"));
        String[] baseCol = new String[]
        {
            "WORKSTATIONID"
        };
        String[] refCol = new String[]
        {
            "WORKSTATIONID"
        };

        Join sysOsJoin = new Join("SystemInfo", "OsInfo", baseCol, refCol, 1);
        sq.addJoin(sysOsJoin);

        //Join - SystemInfo ==> LastAuditInfo
        //select columns from LastAuditInfo table
        sq.addSelectColumn(Column.getColumn("LastAuditInfo", "WORKSTATIONID", "LastAuditInfo_WsId"));
        sq.addSelectColumn(Column.getColumn("LastAuditInfo", "LAST_AUDITID"));
        sq.addSelectColumn(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"));
        baseCol = new String[]
        {
            "WORKSTATIONID"
        };
        refCol = new String[]
        {
            "WORKSTATIONID"
        };

        Join sysLastAuditJoin = new Join("SystemInfo", "LastAuditInfo", baseCol, refCol, 1);
        sq.addJoin(sysLastAuditJoin);

        //Join - LastAuditInfo ==> AuditHistory
        //select columns from AuditHistory table
        sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITID"));
        sq.addSelectColumn(Column.getColumn("AuditHistory", "WORKSTATIONID", "AuditHistory_WsId"));
        sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITTIME", "AuditTime"));
        sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITSTATUS"));
        baseCol = new String[]
        {
            "LAST_AUDITID"
        };
        refCol = new String[]
        {
            "AUDITID"
        };
        // Keying on LAST_AUDITID means the AuditHistory and AuditFailureInfo columns describe each
        // workstation's most recent audit only.
        Join lastAuditHistoryJoin = new Join("LastAuditInfo", "AuditHistory", baseCol, refCol, 1);
        sq.addJoin(lastAuditHistoryJoin);

        //Join - AuditHistory ==> AuditFailureInfo
        //select columns from AuditFailureInfo table
        sq.addSelectColumn(Column.getColumn("AuditFailureInfo", "AUDITID"));
        sq.addSelectColumn(Column.getColumn("AuditFailureInfo", "ERRORCODE"));
        baseCol = new String[]
        {
            "AUDITID"
        };
        refCol = new String[]
        {
            "AUDITID"
        };

        Join auditFailureJoin = new Join("AuditHistory", "AuditFailureInfo", baseCol, refCol, 1);
        sq.addJoin(auditFailureJoin);
        // ERRORCODE is selected a second time under the alias ErrorMessage, so the list can
        // address the same value under two names.
        sq.addSelectColumn(Column.getColumn("AuditFailureInfo", "ERRORCODE", "ErrorMessage"));

        //Join - SystemInfo ==> Resources
        //select columns from Resources table
        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("Resources", "CIID", "CI_CIID"));
        baseCol = new String[]
        {
            "WORKSTATIONID"
        };
        refCol = new String[]
        {
            "RESOURCEID"
        };
        Join sysResourcesJoin = new Join("SystemInfo", "Resources", baseCol, refCol, 1);
        sq.addJoin(sysResourcesJoin);

        //Join - Resources ==> ComponentDefinitionComputer
        //select columns from ComponentDefinitionComputer table
        sq.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"));
        baseCol = new String[]
        {
            "COMPONENTID"
        };
        // baseCol serves as both sides because the column is COMPONENTID in both tables.
        // COMPUTERGROUPID from this table is what the group filter tests.
        Join componentJoin = new Join("Resources", "ComponentDefinitionComputer", baseCol, baseCol, 1);
        sq.addJoin(componentJoin);


        //Join - LastAuditInfo ==> AuditHistory
        //select columns from LASTSUCCESSAUDIT table
        sq.addSelectColumn(Column.getColumn("LASTSUCCESSAUDIT", "AUDITID"));
        sq.addSelectColumn(Column.getColumn("LASTSUCCESSAUDIT", "AUDITTIME"));
        baseCol = new String[]
        {
            "LAST_SUCCESS_AUDITID"
        };
        refCol = new String[]
        {
            "AUDITID"
        };
        // AuditHistory is joined again under the alias LASTSUCCESSAUDIT, keyed on
        // LAST_SUCCESS_AUDITID, so its columns stay apart from the latest-audit join above.
        final Join lastSuccessJoin = new Join("LastAuditInfo", "AuditHistory", baseCol, refCol, "LastAuditInfo", "LASTSUCCESSAUDIT", 1);
        sq.addJoin(lastSuccessJoin);

        //Join - Resource ==> Resource-location
        //select columns from Resources-location table
        sq.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
        sq.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
        baseCol = new String[]
        {
            "RESOURCEID"
        };
        refCol = new String[]
        {
            "RESOURCEID"
        };
        final Join resourceLocationJoin = new Join("Resources", "ResourceLocation", baseCol, refCol, 1);
        sq.addJoin(resourceLocationJoin);

        //Join - ResourceLocation ==> SiteDefinition
        //select columns from SiteDefinition table
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        baseCol = new String[]
        {
            "SITEID"
        };
        refCol = new String[]
        {
            "SITEID"
        };
        final Join siteDefinitionJoin = new Join("ResourceLocation", "SiteDefinition", baseCol, refCol, 1);
        sq.addJoin(siteDefinitionJoin);

        //Join - SiteDefinition ==> SDOrganization
        //Select Columns from SDorganization
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));



        // Sorting uses the same aliased column object that was selected, "Workstation".
        SortColumn sc = new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME", "Workstation"), true);
        sq.addSortColumn(sc);

        final String[] baseTableColumnsSite = {"SITEID"};
        final String[] referencedTableColumnsSite = {"ORG_ID"};
        // Sites join to organizations by SITEID matching ORG_ID, which supplies the aliased "Site"
        // name column.
        final Join joinSite = new Join("SiteDefinition", "SDOrganization", baseTableColumnsSite, referencedTableColumnsSite, 1);
        sq.addJoin(joinSite);

        // An initial range of 1 and 10 is set on the query.
        sq.setRange(new Range(1, 10));


        // Only resources whose state is among the scan-enabled states are listed. When no earlier
        // filter exists, this becomes the base criterion.
        if (c != null) {
            c = c.and(Column.getColumn("Resources", "RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getScanEnabledStates(), QueryConstants.IN);
        } else {
            c = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getScanEnabledStates(), QueryConstants.IN);

        }
        // Resources matched by the disposed derived column are excluded through NOT_IN.
        Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), QueryConstants.NOT_IN);
        c=c.and(resourceCriteria);

        sq.setCriteria(c);
        // For restricted-access users, site criteria for the current user id are added after
        // setCriteria, so they apply on top of the filters above.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
        }
        // The caller gets the modified query returned by RelationalAPI, not sq itself.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        RelationalAPI.getInstance().getSelectSQL(qry);
        logger.log(Level.INFO,"SelectQuery framed for failed Workstation : {0}", RelationalAPI.getInstance().getSelectSQL(qry));
        return qry;
    }

    /**
     * The title is the product name for every view context; vc is not used.
     */
    public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
}
