package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetUtil {
	private static Logger logger;

	public int getFailedWSCount (String wsType, String days) throws Exception {
		int wsCount = 0;

		Criteria criteria = null;
		// A null wsType applies no computer group filter.
		if(wsType !=null ) {
			criteria = new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"), ComputerGroupAssigner.getIdBasedOnComputerGroup(wsType), 0 );
		}

		// A non-null days switches the meaning of the count. It counts workstations with no
		// successful audit, or whose last success is compared against the cutoff. With days null,
		// it counts workstations whose latest audit is FAILED.
		if((days != null)) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			logger.log(Level.FINE, "DAY_OF_MONTH "+cal.get(java.util.Calendar.DAY_OF_MONTH));
			if(days.equals("30")) {
				// Any value other than "30" falls back to a 7-day window. The lenient Calendar
				// rolls a negative day back into the previous month. On the 5th, 5 - 30 = -25
				// lands about 30 days earlier, with the time of day kept.
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 30);
			}
			else {
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 7);
			}
			long time = cal.getTimeInMillis();
			logger.log(Level.FINE, "Date : "+cal.getTime());
			Criteria noAuditCriteria = new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, 0);
			
			Criteria auditTimeCriteria =  new Criteria(Column.getColumn("LASTSUCCESSAUDIT", "AUDITTIME"), new Long(time), 7);
			
			noAuditCriteria = noAuditCriteria.or(auditTimeCriteria);
			
			if(criteria == null) {
				criteria = noAuditCriteria;
			}
			else {
				criteria = criteria.and(noAuditCriteria);
			}
		}
		else {
			Criteria failedCriteria = new Criteria(Column.getColumn("AuditHistory", "AUDITSTATUS"), "FAILED", 0);
			if(criteria == null) {
				criteria = failedCriteria;
			}
			else {
				criteria = criteria.and(failedCriteria);
			}
		}
		

		SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		
		String baseCol[] = {"WORKSTATIONID"};
		String refCol[] = {"WORKSTATIONID"};
		Join osInfoJoin = new Join("SystemInfo", "OsInfo", baseCol, refCol, 1);
		sq.addJoin(osInfoJoin);
		
		baseCol = new String[] {"WORKSTATIONID"};
		refCol = new String[] {"WORKSTATIONID"};
		
		Join lastAuditJoin = new Join("SystemInfo", "LastAuditInfo", baseCol, refCol, 1);
		sq.addJoin(lastAuditJoin);
		
		baseCol = new String[] {"LAST_AUDITID"};
		refCol = new String[] {"AUDITID"};
		
		Join auditHistoryJoin = new Join("LastAuditInfo", "AuditHistory", baseCol, refCol, 1);
		sq.addJoin(auditHistoryJoin);
		
		baseCol = new String[] {"AUDITID"};
		refCol = new String[] {"AUDITID"};
		
		Join auditFailureJoin = new Join("AuditHistory", "AuditFailureInfo", baseCol, refCol, 1);
		sq.addJoin(auditFailureJoin);
		
		baseCol = new String[]{"WORKSTATIONID"};
		refCol = new String[]{"RESOURCEID"};
		
		Join resourcesJoin = new Join( "SystemInfo", "Resources", baseCol, refCol, 1);
		sq.addJoin(resourcesJoin);
		
		baseCol = new String[]{"COMPONENTID"};
		refCol = new String[]{"COMPONENTID"};
				
		Join componentJoin = new Join("Resources", "ComponentDefinitionComputer", baseCol, refCol, 1);
		sq.addJoin(componentJoin);
		
		baseCol = new String[] {"LAST_SUCCESS_AUDITID"};
		refCol = new String[] {"AUDITID"};
		
		// AuditHistory joined a second time under the alias LASTSUCCESSAUDIT for the last successful scan
		Join lastSuccessAuditJoin = new Join("LastAuditInfo", "AuditHistory", baseCol, refCol, "LastAuditInfo", "LASTSUCCESSAUDIT", 1);
		// The audit time criteria built above refers to this alias, so removing this join breaks
		// that query.
		sq.addJoin(lastSuccessAuditJoin);
			if(criteria != null) {
				// The count only includes resources in the scan-enabled states.
				criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getScanEnabledStates(), 8);
			}
			else {
				criteria = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getScanEnabledStates(), 8);
			}
			
			sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID").count());
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				ServiceDeskUtil.getInstance().addSiteTables(sq, "RESOURCEID", "Resources");
				ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
			}
			Criteria resourceCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),AssetApiUtil.getInstance().getDisposedDerivedColumn(),9);
      criteria = (criteria==null? resourceCriteria : criteria.and(resourceCriteria));
			// The site criteria added above is merged in here, because setCriteria replaces
			// whatever the query already holds. Moving setCriteria earlier would drop the site
			// restriction.
			if(sq.getCriteria() != null) {
				criteria = criteria.and(sq.getCriteria());
			}
			sq.setCriteria(criteria);
			CVTableModel model = null;
			CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
			
			ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
			model = (CVTableModel) viewData.getModel();
			logger.log(Level.INFO, "model : {0}", model);
			if(model != null) {
				// The query selects a single count, so the value sits at row 0, column 0. A null
				// model gives 0.
				wsCount = (Integer)model.getValueAt(0, 0);
			}
			
		return wsCount;
	}
	
	public long getWorstationsScannedSuccessfully () throws  Exception {
		long wsCount = 0; 
				
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
		
		 String baseCol[] = {"WORKSTATIONID"};
		Join lastAuditJoin = new Join("SystemInfo", "LastAuditInfo", baseCol, baseCol, 2);
		sq.addJoin(lastAuditJoin);
		Criteria criteria = new Criteria(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, 1); 
		sq.addJoin(new Join("SystemInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"},1));
		Criteria resourceCriteria = new Criteria(Column.getColumn("Resources","RESOURCEID"),AssetApiUtil.getInstance().getDisposedDerivedColumn(),9);
        criteria = criteria.and(resourceCriteria);
		sq.setCriteria(criteria); 
		
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteTables(sq, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId());
		}
		sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		
		// Every matching SystemInfo row is loaded and counted in memory.
		DataObject wsDo = DataAccessUtil.getInstance().get(sq);
				
			// With no matching rows the table is absent and the count stays 0.
			if(wsDo.containsTable("SystemInfo"))
			{
				wsCount = wsDo.size("SystemInfo");
			}
		
		return wsCount;
	}

	/**
	 * The argument is matched against Resources.RESOURCEID. Returns -1 when the resource has no
	 * purchase order item. With several rows, only the first is used.
	 */
	private Long getPONumber(Long licenseId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		String poLotId[] = {"PURCHASELOTID"};		
		Join purchaseLot = new Join("Resources","PurchaseLot",poLotId,poLotId,1);
		sql.addJoin(purchaseLot);
		
		String poItemId[] = {"PURCHASEORDERITEMID"};	
		Join purchaseExtId = new Join("PurchaseLot","PurchaseOrderItem",poItemId,poItemId,1);
		sql.addJoin(purchaseExtId);
		
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"),licenseId,0));
		
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("PurchaseOrderItem")){
			return (Long) dObject.getFirstRow("PurchaseOrderItem").get("PURCHASEORDERID");
		}
		return -1L;
	}

	private String getPOCustomNumber(Long poID) throws Exception {
		String poCusNumber = "";
		// Null, -1 and other non-positive ids skip the lookup and return the empty string.
		if(poID!=null && poID !=-1 && poID > 0) {
			DataObject dObj = null;
				
			dObj = DataAccessUtil.getInstance().get("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0) );
				
			if(dObj != null && !dObj.isEmpty() && dObj.containsTable("PurchaseOrder")) {
				// POCUSTOMID is returned as stored, so this may be null when the row has no value.
				poCusNumber = (String) dObj.getFirstRow("PurchaseOrder").get("POCUSTOMID");
			}
		}
		return poCusNumber;
	}

}
