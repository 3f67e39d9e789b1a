/*
 * Builds the query for the hidden CI type list: each type ID from
 * CMDBUtil.getHiddenCITypesListView, joined to its hierarchy row and its parent type, sorted by
 * hierarchy level and then type name. fetchAndCacheSelectQuery only logs and delegates to
 * getSelectQuery. getSelectQuery passes the query through RelationalAPI.getModifiedQuery, adds
 * site criteria for restricted-access users and returns that modified query. getTitle supplies the
 * product name as the view title.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HiddenCITypeListViewController Class fetches hidden CI Type list view
 */

public class HiddenCITypeListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(HiddenCITypeListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "Fetching select query called.");
        return getSelectQuery();
    }

    public SelectQuery getSelectQuery() throws Exception {
        // These IDs are matched against CIType.TYPEID when the criteria is set further down, and
        // that is the only row filter on the base query.
        List hiddenCITypeIds = CMDBUtil.getInstance().getHiddenCITypesListView();
        Table tb = new Table("CIType");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        String ciTypeIds[] = {"TYPEID"};
        // CIType is joined to CITypeHierarchy on TYPEID, then to CIType again under the alias
        // ParentCIType via PARENTTYPEID, so each row carries its parent type's ID as ParentTypeID.
        Join hrchyJoin = new Join("CIType", "CITypeHierarchy", ciTypeIds, ciTypeIds, 1);
        sqImpl.addJoin(hrchyJoin);
        String parentTypeIds[] = {"PARENTTYPEID"};
        Join parentJoin = new Join("CITypeHierarchy", "CIType", parentTypeIds, ciTypeIds, "CITypeHierarchy", "ParentCIType", 1);
        sqImpl.addJoin(parentJoin);

        // Rows sort by CHILDLEVEL first and by TYPENAME within a level; CHILDLEVEL is also
        // selected so each row carries its level.
        List<SortColumn> sortList = new ArrayList<>(2);
        Column col = Column.getColumn("CITypeHierarchy", "CHILDLEVEL");
        sqImpl.addSelectColumn(col);
        SortColumn sortCol = new SortColumn(col, true);
        sortList.add(sortCol);

        col = Column.getColumn("CIType", "TYPENAME");
        sortCol = new SortColumn(col, true);
        sortList.add(sortCol);
        sqImpl.addSortColumns(sortList);
        Range range = new Range(0, -1);

        sqImpl.setRange(range);
        // The type's own TYPEID is exposed under the alias PARENTCITID, while the parent's ID
        // comes out as ParentTypeID.
        sqImpl.addSelectColumn(new Column("CIType", "TYPEID", "PARENTCITID"));
        sqImpl.addSelectColumn(new Column("CIType", "TYPENAME", "Type"));
        sqImpl.addSelectColumn(new Column("CIType", "DESCRIPTION", "Description"));
        sqImpl.addSelectColumn(new Column("CIType", "IMAGEPATH", "Image"));
        sqImpl.addSelectColumn(new Column("CIType", "ICON", "CITypeIcon"));
        sqImpl.addSelectColumn(new Column("ParentCIType", "TYPEID", "ParentTypeID"));
        sqImpl.addSelectColumn(new Column("CIType", "ISVISIBLE", "ISVISIBLE"));

        Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), hiddenCITypeIds.toArray(), 8);
        sqImpl.setCriteria(cr);
        logger.log(Level.FINE, "SelectQuery framed for fetching Hidden CI types : {0}", sqImpl);

        // Later site criteria are added to this modified query qry, which is the object returned.
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        // Only restricted-access users get site criteria, added through addSiteCriteria for the
        // current user ID against the CI table.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(qry,null, ServiceDeskUtil.getInstance().getUserId(), "CI",false);
        }

        if(ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            Criteria crit = new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(-1), 0);
            sqImpl.setCriteria(crit);
        }
        logger.log(Level.FINE,
                "Hidden CITypes Query :" + RelationalAPI.getInstance().getSelectSQL(qry));
        return qry;
    }

    /**
     * Ignores the view context and always returns the product name from SDDataManager.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

}
