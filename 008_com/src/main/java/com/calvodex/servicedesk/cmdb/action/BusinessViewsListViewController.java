/*
 * Builds the query behind the business view list: relationship views joined to their creator and
 * last editor users, per-view stats, the base CI and permitted sites, filtered to what the session
 * user may see. fetchAndCacheSelectQuery reads the user ID from the session and an optional siteId
 * request parameter. It combines visibility, site and base-CI restrictions into one criteria and
 * groups rows per view. It returns the query after passing it through
 * RelationalAPI.getModifiedQuery.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies its query through the fetchAndCacheSelectQuery hook of SDTableRetrieverAction and holds
 * no state besides the logger.
 */
public class BusinessViewsListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(BusinessViewsListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // The session attribute userID is cast to Long; it feeds both the private-view creator
        // check and the site lookups below.
        Long currentUserId = (Long) viewCtx.getRequest().getSession().getAttribute("userID");
        Long siteId = null;
        // An absent or empty siteId leaves siteId null, so no single-site filter is added; a
        // non-numeric value makes Long.parseLong throw NumberFormatException out of this method.
        if(viewCtx.getRequest().getParameter("siteId")!=null && !viewCtx.getRequest().getParameter("siteId").equals("")) {
            siteId = Long.parseLong(viewCtx.getRequest().getParameter("siteId"));
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView", "RV"));
        String[] createdByUserId={"CREATEDBY"};
        
        String[] lastEditedUserId={"LASTEDITEDBY"};
        String[] userId={"USERID"};
        String[] user_Id={"USER_ID"};
        // SDUser is joined twice under the distinct aliases CREATEDUSER and LASTEDITEDUSER, each
        // with its own AaaUser alias, so creator and last editor names come from separate rows of
        // the same tables.
        Join join1 = new Join("RelationshipView", "SDUser", createdByUserId, userId,"RV", "CREATEDUSER", 1);
        sql.addJoin(join1);
        Join aaaJoin1 = new Join("SDUser", "AaaUser", userId, user_Id,"CREATEDUSER", "AAA1", 1);
        sql.addJoin(aaaJoin1);
        Join join2 = new Join("RelationshipView", "SDUser", lastEditedUserId, userId,"RV", "LASTEDITEDUSER", 1);
        sql.addJoin(join2);
        Join aaaJoin2 = new Join("SDUser", "AaaUser", userId, user_Id,"LASTEDITEDUSER", "AAA2", 1);
        sql.addJoin(aaaJoin2);
        String[] viewId1={"ID"};
        String[] viewId2={"VIEWID"};
        // Stats and CI are keyed differently: stats match RV.ID to VIEWID, while the base CI
        // matches RV.BASECIID to CI.CIID.
        Join statsJoin = new Join("RelationshipView", "BusinessViewStats", viewId1, viewId2,"RV", "BusinessViewStats", 1);
        sql.addJoin(statsJoin);
        String[] ciid={"CIID"};
        String[] baseCiid={"BASECIID"};
        Join ciJoin = new Join("RelationshipView", "CI", baseCiid, ciid,"RV", "CI", 1);
        sql.addJoin(ciJoin);

        //Join for associated site records
        Join siteJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", viewId1, viewId2,"RV", "RelationshipViewPermittedSites", 1);
        // A view with several permitted sites can join to several rows here, which is why the
        // query is grouped per view further down.
        sql.addJoin(siteJoin);

        Criteria criteria = null;
        // A private view qualifies only when its creator is the current user.
        Criteria privateCriteria = new Criteria(Column.getColumn("RV", "CREATEDBY"), currentUserId, 0);
        privateCriteria = privateCriteria.and(new Criteria(Column.getColumn("RV", "VISIBILITY"), "private", 0));

        Criteria publicCriteria = new Criteria(Column.getColumn("RV", "VISIBILITY"), "public", 0);

        Vector permittedSites=ServiceDeskUtil.getInstance().getAllUserSites(currentUserId,"cmdb");
        // Public views must have a permitted-site row whose SITEID is among the user's cmdb sites,
        // or, through the OR added next, a null SITEID.
        Criteria permittedSiteCriteria = new Criteria(Column.getColumn("RelationshipViewPermittedSites", "SITEID"),permittedSites.toArray() ,8);
        //all sites relationship views
        permittedSiteCriteria = permittedSiteCriteria.or(new Criteria(Column.getColumn("RelationshipViewPermittedSites", "SITEID"),null ,0));
        publicCriteria = publicCriteria.and(permittedSiteCriteria);
        // Resulting shape: (private AND own) OR (public AND site allowed); every later filter is
        // ANDed onto this whole expression.
        criteria = privateCriteria.or(publicCriteria);

        // Example: siteId=5 keeps only rows whose permitted site is 5, which also drops private
        // views with no site row; siteId=-1 is parsed but treated like no siteId, so all permitted
        // sites show.
        if(siteId!=null && !siteId.equals(-1L)){
            Criteria siteCriteria = new Criteria(Column.getColumn("RelationshipViewPermittedSites", "SITEID"), siteId , 0);
            criteria = criteria.and(siteCriteria);
        }
        // The base-CI site restriction applies only to users without SDAdmin who hold Restrict
        // site access; the site list is fetched again with the same arguments as above.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
            Vector userSites=ServiceDeskUtil.getInstance().getAllUserSites(currentUserId,"cmdb");
            Criteria baseCISiteCriteria = new Criteria(Column.getColumn("CI", "SITEID"),userSites.toArray() ,8);
            // With Resources not in any site, views whose base CI has no site are also kept.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                baseCISiteCriteria=baseCISiteCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
            }
            criteria = criteria.and(baseCISiteCriteria);
        }

        sql.setCriteria(criteria);

        // Grouping on RV.ID and ISEDITABLE collapses the duplicate rows from the site join into
        // one row per view, so each other selected column is wrapped by addMaxAggregateFunction.
        List<Column> list= new ArrayList<>();
        list.add(new Column("RV", "ID","Edit"));
        list.add(new Column("RV", "ISEDITABLE","isEditable"));
        sql.setGroupByClause(new GroupByClause(list));

        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RV", "BASECIID", "baseCIID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RV", "ID", "Edit")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RV", "NAME", "viewName")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RV", "DESCRIPTION", "description")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RV", "VISIBILITY", "visibility")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CREATEDUSER", "USERID", "createdUser")));
        // Unlike its neighbours, this column is added without an alias.
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("LASTEDITEDUSER", "USERID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("AAA1", "FIRST_NAME", "createdBy")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("AAA2", "FIRST_NAME", "lastEditedBy")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("RV", "LASTEDITEDAT", "lastEditedAt")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("CI", "CINAME", "baseCIName")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("BusinessViewStats", "INCIDENT", "incident")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("BusinessViewStats", "CHANGE", "change")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("BusinessViewStats", "EMERGENCYCHANGE", "emergencyChange")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("BusinessViewStats", "PROBLEM", "problem")));
        // ISEDITABLE is a grouping column, so it is selected plain, without the aggregate wrapper.
        sql.addSelectColumn(new Column("RV", "ISEDITABLE","isEditable"));

        // The query returned is the one from getModifiedQuery, not sql itself; that is the object
        // logged and handed back.
        SelectQuery modifiedQuery = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sql);

        logger.log(Level.FINE, "Query for business view listview" + modifiedQuery);

        RelationalAPI.getInstance().getSelectSQL(modifiedQuery);
        return modifiedQuery;
    }

}
