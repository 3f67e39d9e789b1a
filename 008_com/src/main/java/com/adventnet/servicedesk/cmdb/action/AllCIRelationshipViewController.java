/*
 * Builds the list-view query over all CI relationships, joining each relationship row to both of
 * its CIs under the aliases CI1 and CI2. It also joins each CI's type for its image path, the
 * relationship type name, and the optional attribute rows on either side. fetchAndCacheSelectQuery
 * rebuilds this query on every call and ignores the view context. For restricted technicians, site
 * criteria are added for both CI aliases before the query is rewritten by RelationalAPI.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AllCIRelationshipViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(AllCIRelationshipViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception  {
		return getSelectQuery();
	}
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	private SelectQuery getSelectQuery() throws Exception {

		SelectQuery qry = null;
		qry = new SelectQueryImpl(Table.getTable("CIRelationships"));

		String[] ciId = {"CIID"};

		// Inner joins on CIID and CIID2 drop any relationship whose first or second CI has no
		// matching CI row.
		Join ci_join1 = new Join("CIRelationships","CI",ciId,ciId,"CIRelationships","CI1",Join.INNER_JOIN);
		qry.addJoin(ci_join1);

		String[] ciId2 = {"CIID2"};

		Join ci_join2 = new Join("CIRelationships","CI",ciId2,ciId,"CIRelationships","CI2",Join.INNER_JOIN);
		qry.addJoin(ci_join2);


		String[] relationshipTypeId   = {"RELATIONSHIPTYPEID"};
		Join relType_join = new Join("CIRelationships","RelationshipType",relationshipTypeId,relationshipTypeId,Join.INNER_JOIN);
		qry.addJoin(relType_join);


		String[] ciRelBase = {"CIRELATIONSHIPID"};
		String[] ciRelDerived = {"RELDID1"};


		// These are left joins, so a relationship with no CIRelAttributes row matching RELDID1 or
		// RELDID2 still appears. For it, the AttributesAvailable1 or AttributesAvailable2 column
		// selected below is null.
		Join j2 = new Join("CIRelationships","CIRelAttributes",ciRelBase,ciRelDerived,"CIRelationships","CIRelationshipAttributes1",Join.LEFT_JOIN);
		qry.addJoin(j2);

		String[] ciRelDerived2 = {"RELDID2"};

		Join j3 = new Join("CIRelationships","CIRelAttributes",ciRelBase,ciRelDerived2,"CIRelationships","CIRelationshipAttributes2",Join.LEFT_JOIN);
		qry.addJoin(j3);

		String[] ciTypeId1 = {"CITYPEID"};
		String[] ciTypeId2 = {"TYPEID"};

		// CI.CITYPEID is matched to CIType.TYPEID separately for each CI alias, giving each end
		// its own icon path.
		Join j4 = new Join("CI","CIType",ciTypeId1,ciTypeId2,"CI1","CITYPE1",Join.INNER_JOIN);
		qry.addJoin(j4);

		Join j5 = new Join("CI","CIType",ciTypeId1,ciTypeId2,"CI2","CITYPE2",Join.INNER_JOIN);
		qry.addJoin(j5);

		Column col = new Column("CIRelationships","CIRELATIONSHIPID");
		qry.addSelectColumn(col);

		Column cc = new Column("CI1","CIID");
		cc.setColumnAlias("CIID1");
		qry.addSelectColumn(cc);

		cc = new Column("CI1" ,"CINAME");
		cc.setColumnAlias("CIName1");
		// Rows are ordered by the first CI's name, the same column that is selected as CIName1.
		SortColumn sc = new SortColumn(cc,true);
		qry.addSortColumn(sc);
		qry.addSelectColumn(cc);

		cc = new Column("CI2","CIID");
		cc.setColumnAlias("CIID2");
		qry.addSelectColumn(cc);

		cc = new Column("CI2" ,"CINAME");
		cc.setColumnAlias("CIName2");
		qry.addSelectColumn(cc);

		Column c = new Column("CIRelationshipAttributes2","PRIMARYKEYID");
		c.setColumnAlias("AttributesAvailable2");
		qry.addSelectColumn(c);

		c = new Column("CIRelationshipAttributes1","PRIMARYKEYID");
		c.setColumnAlias("AttributesAvailable1");
		qry.addSelectColumn(c);

		// CI1.CIID is selected three times, as CIID1, CI_CIID and CI1_CIID, so a view column
		// reading any of these aliases gets the first CI's id.
		cc = new Column("CI1","CIID");
		cc.setColumnAlias("CI_CIID");
		qry.addSelectColumn(cc);

		cc = new Column("CI1","CIID");
		cc.setColumnAlias("CI1_CIID");
		qry.addSelectColumn(cc);

		cc = new Column("CI2","CIID");
		cc.setColumnAlias("CI2_CIID");
		qry.addSelectColumn(cc);

		cc = new Column("CITYPE1","IMAGEPATH");
		cc.setColumnAlias("CI1_IMAGEPATH");
		qry.addSelectColumn(cc);

		cc = new Column("CITYPE2","IMAGEPATH");
		cc.setColumnAlias("CI2_IMAGEPATH");
		qry.addSelectColumn(cc);


		cc = new Column("CIRelationships","RELATIONSHIPID");
		// The relationship id is exposed under the alias ATTRIBUTES.
		cc.setColumnAlias("ATTRIBUTES");
		qry.addSelectColumn(cc);


		cc = new Column("RelationshipType","RELATIONSHIP");
		cc.setColumnAlias("RelationshipType");
		qry.addSelectColumn(cc);
		// Add site criteria for restricted technitian
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			// Site criteria are added once for CI1 and once for CI2, so both ends of a
			// relationship are filtered for the current user.
			ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI1", false);
			ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI2", false);
		}
		// The rewritten query returned by RelationalAPI replaces the original, and it is this
		// version that is both logged as SQL and returned.
		qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(qry);

		logger.log(Level.FINE, "Select query {0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(qry)});

		return qry;
	}
}
