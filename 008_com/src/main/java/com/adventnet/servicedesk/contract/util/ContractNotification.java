/*
 * Sends expiry warnings for maintenance contracts and moves contract statuses along as dates pass,
 * working inside whatever helpdesk context the caller has loaded. checkForContractExpiry runs two
 * passes in order: notifyContractExpiry reads non-pending, not-yet-escalated contracts and
 * notifies each escalation target whose window has opened, then markExpiredContract switches
 * contracts to Active or Expired by comparing their dates with the clock. getContractDetails
 * builds both the list query and the single-contract query used for the notification payload. One
 * lazily created instance is shared, and its notificationIDs field carries the result of the
 * latest send.
 */
package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractNotification {
	private Logger logger =	Logger.getLogger(ContractNotification.class.getName());
	
	private static ContractNotification contractNotification = null;
        
        /**
         * Replaced by every sendNotification call, so it holds only the IDs from the most recent
         * send; those IDs are then linked to that contract through populateNotifyMCForVector.
         */
        private Vector notificationIDs = new Vector();
	
	private ContractNotification() {
		logger.log(Level.INFO, " ContractNotification instantiated ");
	}
	
	/**
	 * The first call creates the instance and later calls return that same object.
	 */
	public static ContractNotification getInstance() {
		if(contractNotification == null) {
			contractNotification = new ContractNotification();
		}
		return contractNotification;
	}
	
	/**
	 * Notifications run first, so they see each contract's STATUSID as stored before this run's
	 * expiry marking changes it.
	 */
	public void checkForContractExpiry() {
		logger.log(Level.INFO, " inside checkForContractExpiry ");

		notifyContractExpiry();
		
		markExpiredContract();
	}
	
	/**
	 * Does nothing unless the "Contract_Notification" asset notification setting is on. Each
	 * qualifying contract is notified once per configured day count: after a send, ESCALATEBEFORE
	 * moves to the next unsent DAYS value, and once no unsent value is left ISESCALATED becomes
	 * true.
	 */
	private void notifyContractExpiry() {
		try {
                        if(ServiceDeskUtil.getInstance().getAssetNotification("Contract_Notification")){
                            DataObject coDO = getContractDetails(null);
                            logger.log(Level.FINE, " coDO {0}", coDO);

                            if(!coDO.isEmpty() && coDO.containsTable("MaintenanceContract")) {				
                                    Iterator it = coDO.getRows("MaintenanceContract");
                                    while(it.hasNext()) {
                                            Row row = (Row)it.next();
                                            Long contractID = (Long)row.get("CONTRACTID");
                                            // TODATE is in milliseconds and ESCALATEBEFORE is in
                                            // seconds, and both are reduced to whole days. For
                                            // example, an ESCALATEBEFORE of 604800 gives 7, a
                                            // TODATE on day 20000 with today on day 19995 gives
                                            // 20000 <= 19995 + 7, and the contract is notified. An
                                            // ESCALATEBEFORE of 0 never notifies.
                                            Long toDate = (Long)row.get("TODATE")/(24*60*60*1000);
                                            Long notifyBefore = (Long)row.get("ESCALATEBEFORE")/(24*60*60);
                                            Integer toDateInt = toDate.intValue();
                                            Integer notifyBeforeInt = notifyBefore.intValue();
                                            logger.log(Level.INFO, " toDate {0}", toDate);
                                            logger.log(Level.INFO, " notifyBefore {0}", notifyBefore);

                                            Long currentTime = System.currentTimeMillis()/(24*60*60*1000);
                                            Integer currentTimeInt = currentTime.intValue();

                                            logger.log(Level.INFO, " currentTime {0}", currentTime);

                                            // check whether escalate before coloumn data is 0 or not
                                            // also check whether to date <= currenttime + escalate before
                                            if(notifyBeforeInt.intValue() != 0 && (toDateInt.intValue()) <= (currentTimeInt.intValue() + notifyBeforeInt.intValue())) {
                                                    logger.log(Level.FINE, " Contract to expire {0} ", contractID);
                                                    Long escalateToID = (Long)row.get("ESCALATETOID");
                                                    logger.log(Level.INFO, " escalateToID {0} ", escalateToID);
                                                    // With no escalation target nothing is sent, but the
                                                    // unchanged row is still written back below.
                                                    if(escalateToID != null) {
                                                        try {	
                                                            // Switches the thread-local context to the contract
                                                            // row's own HELPDESKID for the send, and the finally
                                                            // block clears the context afterwards.
                                                            MDHThreadLocal.loadHelpdeskDetails((Long)row.get("HELPDESKID"));
                                                            // The per-contract query adds status, details,
                                                            // resources, vendor and custom fields, which form
                                                            // the notification payload.
                                                            DataObject contractDO = getContractDetails(contractID);
                                                            notificationIDs = NotificationFactory.getInstance().sendNotification("Contract_Notification", contractDO, escalateToID);
                                                            logger.log(Level.INFO,"NOTI ======"+notificationIDs);
                                                            UpdateQuery uq = new UpdateQueryImpl("ContractNotificationSettings");
                                                            // Marks as sent the settings row for this contract
                                                            // whose DAYS equals the window that just fired.
                                                            Criteria cr = new Criteria(Column.getColumn("ContractNotificationSettings","DAYS"),notifyBeforeInt,0);
                                                            Criteria cr1 = new Criteria(Column.getColumn("ContractNotificationSettings","CONTRACTID"),contractID,0);
                                                            Criteria cr2 = cr.and(cr1);
                                                            uq.setCriteria(cr2);
                                                            uq.setUpdateColumn("ISSENT", true);
                                                            ResourcesUtil.getInstance().update(uq);
                                                            // Looks for another unsent day count for the same
                                                            // contract. The first row found becomes the new
                                                            // ESCALATEBEFORE, converted back to seconds, so DAYS
                                                            // 3 becomes 259200.
                                                            SelectQuery sq1 = new SelectQueryImpl(new Table("ContractNotificationSettings"));
                                                            sq1.addSelectColumn(new Column("ContractNotificationSettings","*"));
                                                            Criteria cr3 = cr1.and(Column.getColumn("ContractNotificationSettings","ISSENT"), false, 0);
                                                            sq1.setCriteria(cr3);
                                                            DataObject notifyDaysDO1 = DataAccessUtil.getInstance().get(sq1);
                                                            if(notifyDaysDO1.containsTable("ContractNotificationSettings")) {
                                                                Row notifyDaysRow1 = notifyDaysDO1.getFirstRow("ContractNotificationSettings");
                                                                Long day = (Long)notifyDaysRow1.get("DAYS");
                                                                row.set("ESCALATEBEFORE",(day*24*60*60));
                                                            } else {
                                                                row.set("ISESCALATED", Boolean.TRUE);
                                                            }
                                                            ServiceDeskUtil.getInstance().populateNotifyMCForVector( notificationIDs , contractID );
                                                            }catch(Exception e) {
                                                                logger.log(Level.SEVERE, "Exception while trying to work on the contracts to expire.", e);
                                                                try {
                                                                    ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
                                                                } catch(Exception se) {
                                                                    logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the contracts to expire.", se);
                                                                }
                                                            }finally {
                                                                MDHThreadLocal.remove();
                                                            }
                                                    }
                                                    // Writes this row's changes through the whole
                                                    // DataObject, and does so once per contract that
                                                    // fell inside its window.
                                                    coDO.updateRow(row);
                                                    logger.log(Level.FINE, " coDO {0}", coDO);
                                                    ResourcesUtil.getInstance().update(coDO);
                                            }
                                    }
                            }
                    }
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to get contracts to expire and work on them.", e);
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
			}catch(Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get contracts expire and work on them.", se);
			}
		}
	}
	
	/**
	 * Reads every contract whose status is not pending and compares its raw millisecond dates with
	 * the current time, unlike the day-based comparison used for notifications.
	 */
	private void markExpiredContract() {
		try {
			ContractUtil contractUtil = ContractUtil.getInstance();
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
			String[] statusJoinLeft = {"STATUSID"};
			String[] statusJoinRight = {"STATUSID"};
			Join j1 = new Join("MaintenanceContract", "ContractStatus", statusJoinLeft, statusJoinRight, 1);
			sq.addJoin(j1);
			sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
			sq.addSelectColumn(Column.getColumn("ContractStatus", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("ContractStatus", "ISPENDING"), "no", 0));
			logger.log(Level.FINE, " sq {0}", sq);
			
			DataObject coDO = DataAccessUtil.getInstance().get(sq);
			logger.log(Level.FINE, " coDO {0}", coDO);
			if(!coDO.isEmpty() && coDO.containsTable("MaintenanceContract")) {				
				Iterator it = coDO.getRows("MaintenanceContract");
				while(it.hasNext()) {
					Row row = (Row)it.next();
					Long contractID = (Long)row.get("CONTRACTID");
					long toDate = (Long)row.get("TODATE");
					long fromDate = (Long)row.get("FROMDATE");
					long statusID = (Long)row.get("STATUSID");
					logger.log(Level.FINE, " toDate {0}", toDate);
					
					long currentTime = System.currentTimeMillis();
					
					logger.log(Level.FINE, " currentTime {0}", currentTime);
					// A contract that is "Yet to be Active" becomes "Active" once FROMDATE has
					// passed and is saved right away. If TODATE has also passed, the next check
					// then overwrites the status with "Expired" in the same iteration.
					if((statusID == contractUtil.getStatusID("Yet to be Active").longValue()) && (fromDate <= currentTime)) {
						row.set("STATUSID", contractUtil.getStatusID("Active"));
						coDO.updateRow(row);
						ResourcesUtil.getInstance().update(coDO);
					}
					
					if(toDate <= currentTime) {
						logger.log(Level.FINE, " Contract Expired {0} ", contractID);
						row.set("STATUSID", contractUtil.getStatusID("Expired"));
						// Child contract IDs are read before anything is saved, and a null result
						// means there are no children to update.
						Long[] childIDs = contractUtil.getChildContractIDs(contractID);
						
						// An old contract, as ContractUtil decides it, also stops being a main
						// contract, and its children are marked non-main as well.
						if(contractUtil.isOldContract(contractID)) {
							row.set("ISMAINCONTRACT", false);
							if(childIDs != null) {
								contractUtil.updateChildAsNonMain(childIDs);
							}
						}
						coDO.updateRow(row);
						// Children are marked expired whenever the parent expires, whether or not
						// it is an old contract.
						if(childIDs != null) {
							contractUtil.updateChildAsExpired(childIDs);
						}
						logger.log(Level.FINE, " coDO {0}", coDO);
						ResourcesUtil.getInstance().update(coDO);
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to update the expired contracts.", e);
			try {
				ServiceDeskUtil.getInstance().populateErrorLog("Contract", e.getMessage(), "");
			}catch(Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception while trying to update the expired contracts.", se);
			}
		}
	}
	
	/**
	 * With a null ID, returns every contract that is not pending and not yet escalated, with only
	 * MaintenanceContract columns and the status join that the filter needs. With an ID, it
	 * narrows the result to that contract and joins its details, resources, vendor organisation
	 * and custom fields.
	 */
	private DataObject getContractDetails(Long contractId) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] statusJoinLeft = {"STATUSID"};
		String[] statusJoinRight = {"STATUSID"};
		String[] contractIdCol = {"CONTRACTID"};
		String[] resourceIdCol = {"RESOURCEID"};
		String[] vendorCol = {"MAINTENANCEVENDOR"};
		String[] orgIdCol = {"ORG_ID"};
		
		Join j1 = new Join("MaintenanceContract", "ContractStatus", statusJoinLeft, statusJoinRight, 1);
		sq.addJoin(j1);
		if(contractId != null) {
			// Resources are reached through ContractDetails by RESOURCEID, and the vendor comes
			// from matching MAINTENANCEVENDOR with SDOrganization ORG_ID.
			Join j2 = new Join("MaintenanceContract", "ContractDetails", contractIdCol, contractIdCol, 1);
			sq.addJoin(j2);
			Join j3 = new Join("ContractDetails", "Resources", resourceIdCol, resourceIdCol, 1);
			sq.addJoin(j3);
			Join j4 = new Join("MaintenanceContract", "SDOrganization", vendorCol, orgIdCol, 1);
			sq.addJoin(j4);
                        Join j5 = new Join("MaintenanceContract", "Contract_Fields", contractIdCol, contractIdCol, 1);
			sq.addJoin(j5);
		}
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		if(contractId != null) {
			sq.addSelectColumn(Column.getColumn("ContractStatus", "*"));
			sq.addSelectColumn(Column.getColumn("Contract_Fields", "*"));
			sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		}
		// ContractStatus is joined in both modes, so this pending-status filter applies to the
		// list query as well.
		Criteria c1 = new Criteria(Column.getColumn("ContractStatus", "ISPENDING"), "no", 0);
		Criteria c2 = new Criteria(Column.getColumn("MaintenanceContract", "ISESCALATED"), Boolean.FALSE, 0);
		
		Criteria finalCri = c1.and(c2);
		if(contractId != null) {
			finalCri = finalCri.and(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0);
		}
		sq.setCriteria(finalCri);
		logger.log(Level.FINE, " sq {0}", sq);
		return DataAccessUtil.getInstance().get(sq);
	}
	
}
