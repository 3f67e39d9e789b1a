/*
 * Extends the framework's AD sync so that users and organizational units read from a domain are
 * also written into the service desk's own user data, and a summary of the run is logged at the
 * end. The domain-level initialize has to run before the object-type initialize, because the
 * object-type initialize reads domainName and domainId from it. addRow then handles each object
 * and updates the counters, the failure map and the manager lists. handleDeletedObjects moves
 * IS_DELETED through its stages, and postNativeUpdation reports the totals and clears the
 * thread-local schedule flag.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSADSyncImpl;
import com.calvodex.ads.fw.adsync.ADSyncConstants;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPADSyncImpl extends ADSADSyncImpl {

    private static Logger logger = Logger.getLogger(SDPADSyncImpl.class.getName());
    
    /**
     * Set by the object-type initialize and used by addRow to choose between organizational-unit
     * and user handling.
     */
    private String objectType = null;
    /**
     * Found by domain name once and then reused. Later calls to the domain-level initialize keep
     * it unless it is still null.
     */
    private Long domainId = null;
    private String tableName;
    private String domainName;
    private boolean isFullSync;
    /**
     * Non-null only when a base DN was given. It is then ANDed into every IS_DELETED update of
     * this run.
     */
    protected Criteria specificCriteria = null;
    private String baseDN = null;
    private ArrayList objectAttrib = new ArrayList();
    private Properties selectedProps = new Properties();
    private Boolean isMDHSetup;
    /**
     * User IDs of the domain's active users that the tech-list lookups returned. The list is
     * passed to processUserData and managerFieldUpdate.
     */
    private ArrayList<String> allTechs = new ArrayList<String>();
    private int added = 0;
    private int updated = 0;
    private int failed = 0;
    private int totalUsersCount = 0;
    /**
     * Maps a domain name to the sAMAccountNames whose import reported "failed". It is written to
     * CSV after delta syncs.
     */
    private HashMap<String, List<String>> failedUsersMap = new HashMap<>();
    /**
     * Filled together with associatedUser, so index i of one list matches index i of the other.
     */
    private ArrayList<String> managerDN = new ArrayList<>();
    private ArrayList<Long> associatedUser = new ArrayList<>();

    public void addRow(Properties objProp) {
        // Organizational units get the numeric domain ID added as a one-element list before the
        // framework stores them.
        if ("organizationalUnit".equals(objectType)) {
            List<String> domainIdList = new ArrayList<String>();
            domainIdList.add(domainId.toString());
            objProp.put("domainId", domainIdList);
            super.addRow(objProp);
        } else if ("user".equals(objectType)) {
            try {
                // The framework row is stored first. processUserData then adds or updates the
                // matching service desk user and reports "added", "updated" or "failed" in
                // userStatus.
                super.addRow(objProp);
                totalUsersCount++;
                HashMap result = ADUtil.getInstance().processUserData(objProp, domainId,domainName,selectedProps,allTechs,0L,null);
                String status = (String) result.get("userStatus");
                if ("added".equals(status)) {
                    added++;
                    logger.log(Level.FINE, "AD: User added -" + ((List) objProp.get("sAMAccountName")).get(0));
                } else if ("updated".equals(status)) {
                    updated++;
                    logger.log(Level.FINE, "AD: User updated -" + ((List) objProp.get("sAMAccountName")).get(0));
                } else if ("failed".equals(status)) {
                    failed++;
                    String samAccountName = (String) ((List) objProp.get("sAMAccountName")).get(0);
                    String domainName = (String) ((List) objProp.get("domainName")).get(0);
                    logger.log(Level.INFO, "AD: User import failed -" + samAccountName);
                    if (failedUsersMap.containsKey(domainName)) {
                        failedUsersMap.get(domainName).add(samAccountName);
                    } else {
                        List<String> ls = new ArrayList<String>();
                        ls.add(samAccountName);
                        failedUsersMap.put(domainName, ls);
                    }
                }
                // A manager is recorded only when both its DN and the resolved user ID are
                // present. This keeps the two lists the same length for managerFieldUpdate.
                if((String) result.get("manager_dn") != null && (Long) result.get("userid") != null){
                    managerDN.add((String) result.get("manager_dn"));
                    associatedUser.add((Long) result.get("userid"));
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    public void initialize(String domainName, ArrayList objects, boolean isNewlyAdded) {
        // The counters and the failure map are reset on each domain run so that postNativeUpdation
        // reports only this run.
        this.added = 0;
        this.updated = 0;
        this.failed = 0;
        this.totalUsersCount = 0;
        this.failedUsersMap.clear();
        this.domainName = domainName;
        try {
        	// With no user in the current context, the run is marked as scheduled.
        	// postNativeUpdation removes the flag in its finally block.
        	if(ServiceDeskUtil.getInstance().getUserId() == null) {
        		MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
        	}
            if (domainId == null) {
                domainId = ADUtil.getInstance().getDomainID(domainName); 
			// If the domain is unknown to the service desk, user sync is turned off in the
			// framework, using the framework's own domain ID. super.initialize still runs
			// afterwards.
			if (domainId == null) { // domain is not present in SD, so disable its user sync
                	JSONObject domainJson = ADSDomainHandler.getDomainDetails(domainName);
                	Long domainIdInFW = domainJson.getLong("DOMAIN_ID");
                	ADSyncUtil.disableSync(domainIdInFW, "user", null);
            	}
            }
            super.initialize(domainName, objects, isNewlyAdded);
        } catch (Exception e) {
        	e.printStackTrace();	
        }
    }

    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {

        tableName = ADSyncUtil.getTableNameForObjectType(objectType);
        this.isFullSync = isFullSync;
        this.baseDN = baseDN;
        this.objectAttrib = objectAttrib;
        if (baseDN != null && !baseDN.isEmpty() && tableName != null) {
            // Limits later IS_DELETED updates by comparing the DISTINGUISHED_NAME column with
            // baseDN.
            specificCriteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), baseDN, 12);
        }
        this.objectType = objectType;
        if ("user".equals(objectType)) {
            try {
                SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
                selectedProps = mapUtil.getSDADMapping(domainName);
                allTechs = new ArrayList();
                isMDHSetup = MDHSettings.getInstance().isMDHSetup();
                ArrayList allusers = new ArrayList();
                // Collects the IDs of the domain's ACTIVE users as strings. Under MDH they go
                // through ADUtil.updateList, and otherwise through UserAdminUtil.getTechList, to
                // build allTechs.
                DataObject alluserObj = DBUtilities.getInstance().getRows("SDUser", new Criteria(new Column("SDUser", "STATUS"), "ACTIVE", 0).and(new Criteria(new Column("SDUser", "DOMAIN_ID"), domainId, 0)));
                Iterator itruser = alluserObj.getRows("SDUser");
                while (itruser.hasNext()) {
                    Row userRow = (Row) itruser.next();
                    allusers.add(((Long) userRow.get("USERID")).toString());
                }
                logger.log(Level.FINE,"The allusers list is " + allusers);
                if (isMDHSetup) {
                    allTechs = ADUtil.getInstance().updateList(allusers,domainName,domainId,false);
                } else {
                    allTechs = UserAdminUtil.getInstance().getTechList(allusers);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only organizational units go through the framework's initialize. For users the caller's
        // search string is returned unchanged.
        if ("organizationalUnit".equals(objectType)) {
            return super.initialize(objectType, isFullSync, searchString, objectAttrib, baseDN);
        }
        return searchString;
    }

    public void handleDeletedObjects(String stage) throws Exception {
        // Runs only on full sync, as a mark-and-sweep. "initial" marks the domain's NOT_DELETED
        // rows as UNKNOWN, and "error" puts them back. Any other stage turns the rows still
        // UNKNOWN into DELETED.
        if (isFullSync) {
            if (stage.equalsIgnoreCase("initial")) {

                updateIsDeleted(tableName, domainId, com.calvodex.ads.fw.adsync.ADSyncConstants.NOT_DELETED, com.calvodex.ads.fw.adsync.ADSyncConstants.UNKNOWN, specificCriteria);
            } else if (stage.equalsIgnoreCase("error")) {
                updateIsDeleted(tableName, domainId, com.calvodex.ads.fw.adsync.ADSyncConstants.UNKNOWN, com.calvodex.ads.fw.adsync.ADSyncConstants.NOT_DELETED, specificCriteria);
            } else {
                // With a base DN, DELETED is set only on the objects the framework reports as
                // deleted, not on every UNKNOWN row.
                if (baseDN != null && !baseDN.isEmpty()) {
                    updateIsDeleted();
                } else {
                    updateIsDeleted(tableName, domainId, com.calvodex.ads.fw.adsync.ADSyncConstants.UNKNOWN, com.calvodex.ads.fw.adsync.ADSyncConstants.DELETED, specificCriteria);
                }
            }
        }
    }

    /**
     * Changes IS_DELETED from fromStatus to toStatus for one domain's rows of tableName, further
     * narrowed by specificCriteria. A null table name or an exception leaves the rows unchanged.
     */
    public static void updateIsDeleted(String tableName, Long domainId, Integer fromStatus, Integer toStatus, Criteria specificCriteria) {
        try {
            if (tableName != null) {
                Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAINID"), domainId, 0);

                criteria = criteria.and(Column.getColumn(tableName, "IS_DELETED"), fromStatus, 0);

                if (specificCriteria != null) {
                    criteria = criteria.and(specificCriteria);
                }
                UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                updateQuery.setUpdateColumn("IS_DELETED", toStatus);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in SDPADSyncImpl.updateIsDeleted():" + e);
        }
    }

    private void updateIsDeleted() {
        try {
            // Gets the base DNs of rows still UNKNOWN under baseDN and asks the domain which
            // object GUIDs there were deleted. Only those GUIDs become DELETED.
            List<String> baseDNList = ADSyncUtil.getUnknownObjectsBaseDN(tableName, "DISTINGUISHED_NAME", baseDN);
            if (!baseDNList.isEmpty()) {
                List<String> deletedObjGUIDS = ADSyncUtil.getDeletedObjectsGUIDs(domainName, baseDNList);
                if (deletedObjGUIDS != null && !deletedObjGUIDS.isEmpty()) {

                    Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), deletedObjGUIDS.toArray(), 8);

                    updateIsDeleted(tableName, domainId, com.calvodex.ads.fw.adsync.ADSyncConstants.UNKNOWN, com.calvodex.ads.fw.adsync.ADSyncConstants.DELETED, criteria);
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.INFO, "Exception in SDPADSyncImpl:updateIsDeleted:" + e);
        }
    }

    public void postNativeUpdation(Hashtable arg0) { 
        try {
            Boolean isFullSyncOnDomain = (Boolean) arg0.get("IS_FULL_SYNC_ATTEMPT");
            String deltaOrFullSync = "Delta sync";
            // The sync type is added to every log message, and it decides which notification is
            // raised.
            if(isFullSyncOnDomain) {
            	deltaOrFullSync = "Full sync";
            }
            // An error message replaces the summary. On a full sync it also raises a domain-error
            // notification tied to the new log entry.
            if (arg0.get("ERROR_MESSAGE") != null) {
                String errorMessage = ADUtil.getInstance().getErrorMessage((String) arg0.get("ERROR_MESSAGE"));
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "AD import failed in domain - " + domainName + "\n" + " Failure reason - " + errorMessage + "\n" + deltaOrFullSync, "", 1, 4);
                if(isFullSyncOnDomain) {
                	ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "domain-error", 0);
                }
            } else if (totalUsersCount != 0) {
                // For example, 3 added, 2 updated, 1 failed out of 6 gives "Added: 3 Updated: 2
                // Failure: 1 Total: 6".
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "Active Directory import records detail " + "DomainName : " + domainName + " Added: " + added + " Updated: " + updated + " Failure: " + failed + " Total: " + totalUsersCount + "\n" + deltaOrFullSync, "", 2, 4);
                // Failed-user notifications and the CSV of failed users are produced only on delta
                // sync. A full sync instead notifies the total user count.
                if (failed != 0 && !isFullSyncOnDomain) {
                    Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "DomainName:" + domainName + "\n" + failed + " users got failed during AD import.\n" + deltaOrFullSync, "", 2, 4);
                    ADUtil.getInstance().updateUserOpNotify(errorid, domainId, "failed-user-count", failed);
                    ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid);
                }
                if(isFullSyncOnDomain) {
                	ADUtil.getInstance().updateUserOpNotify(errorLogId, domainId, "user-count", totalUsersCount);             
                }
            }
            // Manager fields are filled after all users exist, so that a manager DN can resolve to
            // a user imported later in the same run.
            if(managerDN.size() > 0){
                ADUtil.getInstance().managerFieldUpdate(managerDN,associatedUser,objectAttrib,domainName,domainId,selectedProps,allTechs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isSchedule");
        }
    }
}
