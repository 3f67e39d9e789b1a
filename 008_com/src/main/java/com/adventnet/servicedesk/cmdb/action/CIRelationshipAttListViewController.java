/*
 * Builds the query for the list of attributes attached to a relationship. The relationshipID
 * request parameter is parsed to a Long, or left null when it is missing or the string "null". It
 * is passed to getSelectQuery, which joins Attributes to RelationshipAttributes, Datatype and
 * SourceFields. The query keeps rows whose RELATIONSHIPID or RELATIONSHIPID2 equals the id and
 * sorts them by attribute name. It is then passed through RelationalAPI's getModifiedQuery, and
 * for restricted access the current user's site criteria are added before it is returned.
 */
package com.adventnet.servicedesk.cmdb.action;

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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CIRelationshipAttListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(CIRelationshipAttListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO,"Fetching select query called.");
        Long relationshipID = null;
        logger.log(Level.INFO,"relationshipID===" + viewCtx.getRequest().getParameter("relationshipID"));
        String id = viewCtx.getRequest().getParameter("relationshipID");
        // The literal "null" is handled like a missing parameter, so new Long is never called on
        // it.
        if ((id == null) || ("null").equals(id)) {
            return getSelectQuery(relationshipID);
        } else {
            relationshipID = new Long(viewCtx.getRequest().getParameter("relationshipID"));
            return getSelectQuery(relationshipID);
        }
    }

    /**
     * The list title is always the product name from SDDataManager, whatever the relationship.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    private SelectQuery getSelectQuery(Long relationshipID) throws Exception {
        // Attributes is the base table, and each join below matches one identically named column
        // in the child table.
        Table tb = new Table("Attributes");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Range range = new Range(1, 25);
        sqImpl.setRange(range);
        //Join join_0
        String[] baseTableColumns0 = new String[] {"ATTRIBUTEID"};
        String[] childTableColumns0 = new String[] {"ATTRIBUTEID"};
        Join join_0 = new Join("Attributes", "RelationshipAttributes", baseTableColumns0, childTableColumns0, "Attributes", "RelationshipAttributes", 2);
        sqImpl.addJoin(join_0);
        //Join join_1
        String[] baseTableColumns1 = new String[] {"DATATYPEID"};
        String[] childTableColumns1 = new String[] {"DATATYPEID"};
        Join join_1 = new Join("Attributes", "Datatype", baseTableColumns1, childTableColumns1, "Attributes", "Datatype", 1);
        sqImpl.addJoin(join_1);
        //Join join_2
        String[] baseTableColumns2 = new String[] {"SOURCEFIELDID"};
        String[] childTableColumns2 = new String[] {"SOURCEFIELDID"};
        Join join_2 = new Join("Attributes", "SourceFields", baseTableColumns2, childTableColumns2, "Attributes", "SourceFields", 1);
        sqImpl.addJoin(join_2);
        Criteria cr = new Criteria(new Column("RelationshipAttributes", "RELATIONSHIPID"), relationshipID, 0);
        // The id is compared with both relationship columns, so an attribute linked through either
        // column appears in the list.
        cr = cr.or(new Criteria(new Column("RelationshipAttributes", "RELATIONSHIPID2"), relationshipID, 0));
        sqImpl.setCriteria(cr);
        Column cc;
        //Selected Columns
        cc = new Column("Attributes", "ATTRIBUTEID", "ATTRIBUTEID");
        cc.setColumnName("ATTRIBUTEID");
        sqImpl.addSelectColumn(cc);
        cc = new Column("Attributes", "ATTRIBUTE", "Attribute");
        cc.setColumnName("ATTRIBUTE");
        sqImpl.addSelectColumn(cc);
        cc = new Column("RelationshipAttributes", "ATTRIBUTEID", "ATTRIBUTEID");
        cc.setColumnName("ATTRIBUTEID");
        sqImpl.addSelectColumn(cc);
        cc = new Column("Datatype", "DATATYPE", "DataType");
        cc.setColumnName("DATATYPE");
        sqImpl.addSelectColumn(cc);
        cc = new Column("Attributes", "TYPEOFFIELD", "FieldType");
        cc.setColumnName("TYPEOFFIELD");
        sqImpl.addSelectColumn(cc);
        cc = new Column("Attributes", "COLUMNNAME", "Values");
        cc.setColumnName("COLUMNNAME");
        sqImpl.addSelectColumn(cc);
        cc = new Column("Attributes", "ISDELETABLE", "ISDELETABLE");
        // ISDELETABLE is selected through minimum(), so the query returns that aggregate instead
        // of the raw column value.
        cc.minimum();
        cc.setColumnName("ISDELETABLE");
        sqImpl.addSelectColumn(cc);

        //sort Columns
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("Attributes", "ATTRIBUTE"), true));
        System.out.println("sqImpl--- " + sqImpl);
        // getModifiedQuery runs first, so the site restriction below is added to the modified
        // query rather than to sqImpl.
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // For a user with restricted access, site criteria for the current user id and the
            // "CI" module are added to the query in place.
            ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
        }
        System.out.println("qryyyyyyyyyyyyyy " + RelationalAPI.getInstance().getSelectSQL(qry));
        return qry;
    }
}
