/*
 * Serves the virtual host list view: fetchAndCacheSelectQuery records the workstation CI type id
 * as a view state parameter, builds the query and then applies the criteria. getSelectQuery starts
 * from SystemInfo joined to resource, CI, CI type, memory and OS tables, passes it through the
 * shared workstation base query, adds the VMHosts join and its VM count columns, and fixes the
 * sort to the CI name. setCriteria narrows the rows to one server type when one is selected and
 * keeps that choice in the view state.
 */
package com.adventnet.servicedesk.asset.action;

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
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMHostsViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(VMHostsViewController.class.getName());
	
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		
		// Resolves the id of the edited Workstation CI type and stores it as a string, so "null"
		// is stored when no id is found.
		Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
		viewCtx.setStateParameter("ciTypeId", ""+ciTypeId);
		SelectQuery sq = getSelectQuery();
		setCriteria(viewCtx, sq);
		return sq;
	}
	
	public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

	private SelectQuery getSelectQuery() throws Exception {
        String tableName = "SystemInfo";
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        
        String [] resId = new String [] {"RESOURCEID"};
        String [] wsId = new String [] {"WORKSTATIONID"};
        Join resJoin = new Join("SystemInfo","Resources",wsId,resId,1);
        sqImpl.addJoin(resJoin);
        
        String [] resBase_join = new String[]{"CIID"};
        Join join_Resource = new Join("Resources", "CI", resBase_join, resBase_join, 2);
        sqImpl.addJoin(join_Resource);
        
        String[] ciTypeIdCol1 = new String[]{"CITYPEID"};
        String[] ciTypeIdCol2 = new String[]{"TYPEID"};
        Join join_ciType = new Join("CI", "CIType", ciTypeIdCol1, ciTypeIdCol2, 1);
        sqImpl.addJoin(join_ciType);
        
   
        Join join_MI = new Join("Resources","MemoryInfo",resId,wsId,1);
        sqImpl.addJoin(join_MI);
        
        Join join_OS = new Join("Resources","OsInfo",resId,wsId,1);
        sqImpl.addJoin(join_OS);
       
        sqImpl.setRange(new Range(0, 25));
        // The CI id is selected under several aliases, here and below (CPUNAME, SPEED, CAPACITY
        // and others), so each of those view columns is backed by the row's CI id.
        Column ciidcol = Column.getColumn("CI", "CIID","CI_CIID");
        sqImpl.addSelectColumn(ciidcol);
        Column cirelcol = Column.getColumn("CI", "CIID","VIEWRELATIONSHIPS");
        sqImpl.addSelectColumn(cirelcol);
				
		Column cicol = Column.getColumn("CI", "CINAME");
		sqImpl.addSelectColumn(cicol);
		
		sqImpl.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		sqImpl.addSelectColumn(Column.getColumn("MemoryInfo", "TOTALMEMORY"));
		sqImpl.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "MODEL"));
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "MANUFACTURER"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "SERIALNO"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		sqImpl.addSelectColumn(Column.getColumn("CI","CIID","CPUNAME"));
		sqImpl.addSelectColumn(Column.getColumn("CI","CIID","SPEED"));
		sqImpl.addSelectColumn(Column.getColumn("CI","CIID","PROCESSORCOUNT"));
		sqImpl.addSelectColumn(Column.getColumn("CI","CIID","CAPACITY"));
		sqImpl.addSelectColumn(Column.getColumn("CI","CIID","MACADDRESS"));
		sqImpl.addSelectColumn(Column.getColumn("CI","CIID","IPNETMASK"));
		
		
		
		// The workstation base query may rebuild the table list, so the VMHosts and MemoryInfo
		// joins below are added only after checking what it returned.
		SelectQuery sq = AssetSelectQueryUtil.getInstance().getWSBaseQuery(sqImpl);
		AssetSelectQueryUtil.getInstance().addSelectColumnList(sq);
		if(sq.getTableList().contains(Table.getTable("SystemInfo"))){
			String[] colJoin1 = new String[]{"WORKSTATIONID"};
			Join siInnerVmHost = new Join("SystemInfo","VMHosts",colJoin1,colJoin1,2);
			sq.addJoin(siInnerVmHost);
			sq.addSelectColumn(Column.getColumn("VMHosts","ALLOWEDVMS"));
			sq.addSelectColumn(Column.getColumn("VMHosts","INSTALLEDVMS"));
			if(!sq.getSelectColumns().contains("LOGICALCPUCOUNT")){
				logger.log(Level.INFO, "DEBUG : logicalcpucount column added" );
				sq.addSelectColumn(Column.getColumn("SystemInfo","LOGICALCPUCOUNT"));
			}
			
		}
		// MemoryInfo is joined from SystemInfo here only when the base query no longer holds it,
		// so TOTALMEMORY stays available in both cases.
		if(!sq.getTableList().contains(Table.getTable("MemoryInfo"))){
		
        String [] wsIdCol = new String[]{"WORKSTATIONID"};
        Join siJoinMI = new Join("SystemInfo","MemoryInfo",wsIdCol,wsIdCol,1);
        sq.addJoin(siJoinMI);
		sq.addSelectColumn(Column.getColumn("MemoryInfo", "TOTALMEMORY"));
		}	
		List sortCOlList = sq.getSortColumns();
		Iterator sortColItr = sortCOlList.iterator();
		
		// Every sort column that came with the base query is removed, so the only ordering left is
		// the ascending CI name added below.
		while(sortColItr.hasNext()){
			SortColumn sortCol = (SortColumn)sortColItr.next();
			
			sq.removeSortColumn(sortCol);
		}
		Column cc =  Column.getColumn("CI", "CINAME");
		String dbServer = ConnectionUtil.getActiveDBServer();
		// On mssql and postgres the sort column becomes the maximum of CI.CINAME, with its name,
		// alias and table alias reset to CI.CINAME so it still matches the view column.
		if(dbServer.equals("mssql") || dbServer.equals("postgres")) {
			cc = cc.maximum();
			cc.setColumnAlias("CINAME");
			cc.setColumnName("CINAME");
			cc.setTableAlias("CI");
			
		}
		sq.addSortColumn(new SortColumn(cc, true));
		logger.log(Level.INFO, "Query for VMHostView\n{0}", RelationalAPI.getInstance().getSelectSQL(sq));
		return sq;
	}

	/**
	 * Site restriction is applied to the query returned by getModifiedQuery, while the server type
	 * filter is set on sq itself.
	 */
	private void setCriteria(ViewContext viewCtx, SelectQuery sq) throws Exception{
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId());
		}

		// A request attribute wins over the stored state parameter, and "0" or no value leaves the
		// query without a server type filter.
		String vmServerType = (String)viewCtx.getRequest().getAttribute("SelectedVMHostType");
		if(vmServerType== null){
			vmServerType = (String)viewCtx.getStateParameter("SelectedVMHostType");
		}
		logger.log(Level.INFO, "DEBUG : vmServerType - {0}", vmServerType );
		if(vmServerType != null && !"0".equals(vmServerType)){
			viewCtx.setStateParameter("SelectedVMHostType", vmServerType);
			logger.log(Level.INFO, "DEBUG : setting vmservertype criteria" );
			// A value such as "3" adds a criterion on VMHosts.SERVERTYPEID with 3, ANDed onto any
			// criteria already present; a non-numeric value throws NumberFormatException.
			Criteria vmServerCriteria = new Criteria(Column.getColumn("VMHosts","SERVERTYPEID"), Long.valueOf(Long.parseLong(vmServerType)), 0);
			Criteria cri = sq.getCriteria();
			if(cri!= null){
				cri = cri.and(vmServerCriteria);
			}else{
				cri=vmServerCriteria;
			}
			sq.setCriteria(cri);
		}
		
	}

}
