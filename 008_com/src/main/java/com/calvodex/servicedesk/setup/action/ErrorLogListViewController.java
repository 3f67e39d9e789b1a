/*
 * Builds the database query behind a paged list of error log entries, each joined to the owning
 * user's first name and sorted newest first. The list framework calls fetchAndCacheSelectQuery,
 * which works out an optional keyword, turns it into a filter and passes it to getErrorLogQuery to
 * assemble the query. The keyword is kept in the view's state parameters so that later requests
 * for the same view reuse it. getTitle supplies the product name as the view title.
 */
package com.calvodex.servicedesk.setup.action;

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
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ErrorLogListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(ErrorLogListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		// Optional keyword filter passed on by the referring page
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		// A request attribute takes precedence; the stored state parameter is only the fallback
		// when the request carries none.
		if (forwardedFrom == null) {
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
		}
		if (forwardedFrom != null) {
			// Storing the keyword back into state keeps the filter alive on follow-up requests
			// that no longer carry the attribute.
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
		}
		if (forwardedFrom == null) {
			return getErrorLogQuery(viewCtx,null);
		}else {
			// The keyword is wrapped in asterisks, e.g. "disk" becomes "*disk*", and the same
			// pattern is tested on three columns.
			String keyword = "*" + forwardedFrom + "*";
			Criteria c1 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), keyword, 2, false);
			Criteria criteria = c1;
			Criteria c2 = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), keyword, 2, false);
			// Chaining with or means a row matches if any one of message, module or probable cause
			// matches.
			criteria = criteria.or(c2);
			Criteria c3 = new Criteria(Column.getColumn("ErrorLog", "PROBABLECAUSE"), keyword, 2, false);
			criteria = criteria.or(c3);
			
			return getErrorLogQuery(viewCtx,criteria);
		}
	}

	private SelectQuery getErrorLogQuery(ViewContext viewCtx,Criteria criteria) throws Exception {

			String tableName = "ErrorLog";
			Table tb = Table.getTable(tableName);
			SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

			// Join
			String[] baseColumns = { "OWNERID" };
			String[] derivedColumns = { "USER_ID" };
			// Joins each error row to AaaUser through OWNERID = USER_ID so the owner's first name
			// can be shown as Performed_By.
			Join join2 = new Join("ErrorLog", "AaaUser", baseColumns, derivedColumns, 1);
			sqImpl.addJoin(join2);

			// Sort
			sqImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, "OCCURREDTIME"), false));
			Range range = new Range(1, 10);
			sqImpl.setRange(range);

			// Select Columns
			sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORLOGID","Error_ID"));
			sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE","Error_Message"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORMODULE","Error_Module"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "SUBERRORMODULE","Sub_Error_Module"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "ACTION","Action"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "TYPE","Type"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "OCCURREDTIME","Occurred_At"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "PROBABLECAUSE","Probable_Cause"));
            sqImpl.addSelectColumn(Column.getColumn(tableName, "HASATTACHMENT","HasAttachments"));
            sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OWNERID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","Performed_By"));

			// Keyword filter
            if (criteria != null) {
                sqImpl.setCriteria(criteria);
            }
			// Non-admins only see logs that belong to a helpdesk
			if (!MDHSettings.getInstance().isOrganizationAdmin()) {
				Criteria cr =new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"),null,1);
				// setCriteria replaces what was set above, so the keyword filter is ANDed with the
				// helpdesk condition rather than dropped.
				sqImpl.setCriteria(criteria != null ? criteria.and(cr) : cr);
			}

			SelectQuery errorLogQuery = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sqImpl);
			RelationalAPI.getInstance().getSelectSQL(errorLogQuery);
			// The returned query carries a range of 1 to 25, not the 1 to 10 set on sqImpl.
			errorLogQuery.setRange(new Range(1, 25));

			return errorLogQuery;

	}

	/**
	 * The ViewContext argument is not used.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
}
