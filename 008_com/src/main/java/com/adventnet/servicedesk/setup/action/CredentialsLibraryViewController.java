/*
 * Builds the list query for the credentials library by selecting from Credentials joined to
 * Protocols on PROTOCOLID, limited to the first 25 rows. fetchAndCacheSelectQuery returns a new
 * query from getCredentialsLibrarySelectQuery on each call, and getTitle supplies the product name
 * as the page title.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

public class CredentialsLibraryViewController extends SDTableRetrieverAction{
  @Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQueryImpl query = getCredentialsLibrarySelectQuery();
		return query;
	}
 public String getTitle(ViewContext vc){
	 return SDDataManager.getInstance().getProductName();
   }  
  public SelectQueryImpl getCredentialsLibrarySelectQuery()throws Exception {
	SelectQueryImpl credentialslibraryDetailsQuery = new SelectQueryImpl(Table.getTable("Credentials"));
	// Both tables are matched on PROTOCOLID, so each credential row carries the name of its
	// protocol; the final argument selects the join type.
	credentialslibraryDetailsQuery.addJoin(new Join("Credentials", "Protocols", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"},1));
	
		// CREDENTIALID is selected twice under different aliases, so the checkbox column and the
		// edit column each bind to the same key.
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID","CredentialCheckBox"));
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Credentials", "CREDENTIALID","editCredential"));
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Credentials", "NAME","Name"));
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Credentials", "DESCRIPTION","Description"));
		// PROTOCOLID is taken from both sides of the join under separate aliases, so the view can
		// read either side's value.
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Credentials", "PROTOCOLID","Protocolid"));
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Protocols", "PROTOCOLID","Protocolid1"));
		credentialslibraryDetailsQuery.addSelectColumn(Column.getColumn("Protocols", "PROTOCOLNAME","Protocol"));
	
 // The range starts at index 1 and holds 25 rows, giving one page of the list.
 credentialslibraryDetailsQuery.setRange(new Range(1, 25)); 
 return credentialslibraryDetailsQuery;
 }
}
