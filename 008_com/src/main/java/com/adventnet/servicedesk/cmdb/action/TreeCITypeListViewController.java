/*
 * Supplies the list view of CI types with a query that joins each type to its hierarchy row, its
 * parent type and its mapped component type. The query is sorted by hierarchy level and then by
 * name. Site criteria are added for restricted access, and a criteria on TYPEID -1 is set for
 * users without the SDAdmin role. A fresh query is built on every fetch, and setRange replaces the
 * paging with one wide range.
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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TreeCITypeListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(TreeCITypeListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.INFO, "Fetching select query called.");
		return getSelectQuery();
	}

	private SelectQuery getSelectQuery() throws Exception {
		Table tb = new Table("CIType");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		String[] baseTableColumns = { "TYPEID" };
		// Links CIType to CITypeHierarchy on TYPEID, which supplies CHILDLEVEL and PARENTTYPEID.
		Join join_1 = new Join("CIType", "CITypeHierarchy", baseTableColumns, baseTableColumns, 1);
		sqImpl.addJoin(join_1);
		String[] baseTableColumns1 = { "PARENTTYPEID" };
		String[] referencedTableColumns = { "TYPEID" };
		// Joins CIType a second time under the alias ParentCIType, which the ParentType and
		// ParentTypeID columns read from.
		Join join_2 = new Join("CITypeHierarchy", "CIType", baseTableColumns1, referencedTableColumns, "CITypeHierarchy", "ParentCIType", 1);
		sqImpl.addJoin(join_2);
		String[] baseTableColumns3 = { "MAPTO" };
		String[] referencedTableColumns3 = { "COMPONENTTYPEID" };
		// Joins MAPTO to ComponentType, which supplies the MapsTo column.
		Join join_3 = new Join("CIType", "ComponentType", baseTableColumns3, referencedTableColumns3, 1);
		sqImpl.addJoin(join_3);
		List sortList = new ArrayList(3);
		Column col = Column.getColumn("CITypeHierarchy", "CHILDLEVEL");
		// CHILDLEVEL is added to the select list as well as used as the first sort key, with
		// TYPENAME as the tiebreak.
		sqImpl.addSelectColumn(col);
		SortColumn sortCol = new SortColumn(col, true);
		sortList.add(sortCol);
		col = Column.getColumn("CIType", "TYPENAME");
		sortCol = new SortColumn(col, true);
		sortList.add(sortCol);
		sqImpl.addSortColumns(sortList);
		Range range = new Range(0, -1);
		sqImpl.setRange(range);
		sqImpl.addSelectColumn(new Column("CIType", "TYPEID", "PARENTCITID"));
		sqImpl.addSelectColumn(new Column("CIType", "TYPENAME", "Type"));
		sqImpl.addSelectColumn(new Column("CIType", "DESCRIPTION", "Description"));
		// IMAGEPATH is selected twice under two aliases, so the view can bind it to two separate
		// columns.
		sqImpl.addSelectColumn(new Column("CIType", "IMAGEPATH", "Image"));
		sqImpl.addSelectColumn(new Column("CIType", "IMAGEPATH", "ImagePath"));
		sqImpl.addSelectColumn(new Column("CIType", "ISDEFAULT", "IsDefault"));
		sqImpl.addSelectColumn(new Column("CIType", "ICON", "CITypeIcon"));
		sqImpl.addSelectColumn(new Column("ParentCIType", "TYPENAME", "ParentType"));
		sqImpl.addSelectColumn(new Column("ParentCIType", "TYPEID", "ParentTypeID"));
		sqImpl.addSelectColumn(new Column("ComponentType", "COMPONENTTYPENAME", "MapsTo"));
		Criteria cr = new Criteria(Column.getColumn("CIType", "TYPENAME"), (Object) "Base Element", 1, false);
		// The two conditions are combined with and, so a row must meet both.
		cr = cr.and(new Criteria(Column.getColumn("CIType", "ISVISIBLE"), (Object) Boolean.valueOf(true), 0));
		sqImpl.setCriteria(cr);
		logger.log(Level.FINE, "SelectQuery framed for fetching CI types : {0}", sqImpl);
		// From here on the modified query is the one that gets changed and returned.
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// Adds site criteria for the current user under the "CI" module.
			ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId(), "CI", false);
		}
		// Non-admin users get a criteria on TYPEID -1, which matches no CI type
		if (ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			Criteria crit = new Criteria(Column.getColumn("CIType", "TYPEID"), (Object) new Long(-1L), 0);
			sqImpl.setCriteria(crit);
		}
		logger.log(Level.FINE, "qryyyyyyyyyyyyyy " + RelationalAPI.getInstance().getSelectSQL(qry));
		return qry;
	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	@Override
	public void setRange(SelectQuery query, ViewContext viewCtx) {
		// Overrides the list view's paging with a start of 1 and a count one below
		// Integer.MAX_VALUE, so the whole result is fetched at once.
		Range range = new Range(1, 2147483646);
		query.setRange(range);
	}

}
