/*
 * Builds the query behind the relationship type list. RelationshipTypeHierarchy is joined twice to
 * RelationshipType: once on PARENTRTID, and once on CHILDRTID under the alias
 * ChildRelationshipType, so each row carries both the parent and child relationship names.
 * fetchAndCacheSelectQuery ignores the view context and builds a new query on every call.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationshipTypeListViewController extends SDTableRetrieverAction{
	private static Logger logger = Logger.getLogger(RelationshipTypeListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
    	return getSelectQuery();
    }
    private SelectQuery getSelectQuery() throws Exception{
    	Table tb = new Table("RelationshipTypeHierarchy");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		// A fixed range that does not depend on the view context.
		Range range = new Range(1,25);
		sqImpl.setRange(range);

		String[] baseTableColumns1 = {"PARENTRTID"};
		String[] referencedTableColumns1 = {"RELATIONSHIPTYPEID"};
		Join join_1 = new Join("RelationshipTypeHierarchy","RelationshipType",baseTableColumns1, referencedTableColumns1,1);

		sqImpl.addJoin(join_1);

		String[] baseTableColumns2 = {"CHILDRTID"};
		String[] referencedTableColumns2 = {"RELATIONSHIPTYPEID"};
		// The alias lets the second join to the same table coexist with the first, and the child's
		// columns are selected through it.
		Join join_2 = new Join("RelationshipTypeHierarchy","RelationshipType",baseTableColumns2,referencedTableColumns2,"RelationshipTypeHierarchy","ChildRelationshipType",1);

		sqImpl.addJoin(join_2);

		sqImpl.addSelectColumn(new Column("RelationshipTypeHierarchy","PARENTRTID"));
		// The column aliases are the names cell renderers read; RelCheckBoxTransformer reads
		// PARENTRTID and IsDefault for the RelationshipTypesListView.
		sqImpl.addSelectColumn(new Column("RelationshipType","RELATIONSHIP","ParentRelationshipType"));
		sqImpl.addSelectColumn(new Column("RelationshipType","DESCRIPTION","Description"));
		sqImpl.addSelectColumn(new Column("RelationshipType","ISEDITABLE"));
		sqImpl.addSelectColumn(new Column("ChildRelationshipType","RELATIONSHIP","ChildRelationshipType"));
		sqImpl.addSelectColumn(new Column("RelationshipType","ISDEFAULT","IsDefault"));

        logger.log(Level.FINE,"SelectQuery framed for fetching reltionship types : {0}",sqImpl);
		// The query returned by getModifiedQuery is what the caller receives, not sqImpl.
		SelectQuery qry =  (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		System.out.println("qryyyyyyyyyyyyyy "+RelationalAPI.getInstance().getSelectSQL(qry));
		return qry;
    	
    }
    /**
     * The list title is the product name, not a view-specific label.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
