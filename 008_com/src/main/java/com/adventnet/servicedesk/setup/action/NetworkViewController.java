/*
 * Supplies the database query behind the network discovery list view. It returns one row per
 * DiscoveryConfiguration record, with each column aliased to the property name that the cell
 * transformer looks up.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class NetworkViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(NetworkViewController.class.getName());
	
		@Override
		public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
			// Builds a new query on every call; nothing is kept in this class between calls.
			SelectQueryImpl query = getNetworkListSelectQuery();
			return query;
		}

	public String getTitle(ViewContext vc) {
		// The title is always the product name, whatever the view context holds.
		return SDDataManager.getInstance().getProductName();
	}
	
	public SelectQueryImpl getNetworkListSelectQuery() throws Exception {
		SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));
		// NETWORKID is selected four times under different aliases because each alias is its own
		// list column. editNetwork and scanNetwork drive the edit and scan icons, NetworkId drives
		// the name link, and NetworkCheckBox is a fourth column holding the same id.
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","NETWORKID","NetworkCheckBox"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","NETWORKID","editNetwork"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","NETWORKID","scanNetwork"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","NETWORKID","NetworkId"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","NETWORKADDRESS","Name"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","DESCRIPTION","Description"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","DISCOVERYSTATUS","status"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","FROMIPADDRESS","FromIP"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","TOIPADDRESS","ToIP"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","ISRANGESCAN","IsRangeScan"));
		sq.addSelectColumn(Column.getColumn("DiscoveryConfiguration","LASTDISCOVEREDTIME","LastDiscoveredTime"));
		// Sets the row window of the returned query to Range(1,25).
		sq.setRange(new Range(1,25));
		return sq;
	}
}
