/*
 * Listens for persistence change notifications and fans each one out to compliance tracking,
 * indexing, workflow field checks, role caches and default-account password flags. The constructor
 * looks up the persistence bean and hands it to the shared NotificationServiceUtil, and start then
 * reads the compliance switch and subscribes, so messages arrive only after both have run.
 * onMessage takes one of two paths: an add/update path when the DataObject names tables, and a
 * delete path over operation rows otherwise. The Synchronizer class and updateNotificationData
 * repeat the compliance step behind a lock built from monitor, tempList and
 * isPreviousTransactionCompleted, which all instances of that class share with this service.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.transaction.Synchronization;

public class NotificationService implements  NotificationServiceMBean, MessageListener {

    private Logger logger = Logger.getLogger(NotificationService.class.getName());
    /**
     * A message counts as coming from a scan when the current thread's name contains this text
     * anywhere, not only as a prefix.
     */
    private String threadName="WorkerThread-Asset";
    private Persistence proxy = null;
    private NotificationServiceUtil utilObj=null;
    /**
     * Read once in start; when false, onMessage skips every updateModifiedDetails call on both the
     * update and delete paths.
     */
    private boolean isComplianceCalculationEnabled = true;
    /**
     * Cleared when a Synchronizer claims the turn and set again in its afterCompletion; together
     * with tempList it lets only one thread at a time run the compliance update.
     */
    private boolean isPreviousTransactionCompleted = true;
    /**
     * Both the table name and its alias are checked, because a deleted row may report either as
     * its original table name.
     */
    private String poTableName= "PRPOAssociation";//No I18N
    private String poTableAlias= "purchase_orders";//No I18N
    /**
     * Lock object held for the whole wait-and-claim step in Synchronizer.beforeCompletion, so
     * waiting threads line up on it one at a time.
     */
    private Object monitor = new Object();
    /**
     * Holds the names of the threads that currently own the compliance turn; a name is added in
     * beforeCompletion and removed in afterCompletion.
     */
    private List tempList = new ArrayList();

    /**
     * If init throws, the exception is only printed and construction still finishes, with proxy
     * and utilObj left null.
     */
    public NotificationService() {
        logger.log(Level.INFO,"Inside Notification Service constructor ");
        try {
            init();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The null check on proxy keeps a second call from looking up the bean again or resetting the
     * utility's persistence object.
     */
    private void init() throws Exception {
        if(proxy==null) {
            proxy = (Persistence) BeanUtil.lookup("Persistence");
            utilObj = NotificationServiceUtil.getInstance();
            utilObj.setPersistenceObject(proxy);
        }
    }


    /**
     * The compliance status is captured here once, so a later change to that setting takes effect
     * only when start runs again.
     */
    public void start() {
       logger.log(Level.INFO,"Inside Notification Service");
       try {
           isComplianceCalculationEnabled = ComplianceCalculationUtil.getInstance().getComplianceCalculationStatus();
           logger.log(Level.INFO,"========================================================================================="); //NO I18N
           logger.log(Level.INFO,"*AUTOMATIC SOFTWARE COMPLIANCE CALCULATION* : "+isComplianceCalculationEnabled); //NO I18N
           logger.log(Level.INFO,"=========================================================================================");//NO I18N
           registerListener();
       }
       catch (Exception exp) {
           exp.printStackTrace();
       }
    }

    /**
     * Lifecycle hooks from the service interface; stop, create and destory only log, and the
     * subscription made in start stays in place.
     */
    public void stop() {
        logger.log(Level.INFO,"Inside stopService");


    }

    public void create(DataObject serviceDO) {
        logger.log(Level.INFO,"Inside createService");
    }

    public void destory() {
        logger.log(Level.INFO,"Inside destoryService");
    }

    /**
     * Any subscription failure is printed and swallowed, so start completes even when no messages
     * will ever be delivered.
     */
    private void registerListener() throws NamingException {
            try {
                Messenger.subscribe("PersistenceTopic",this,true,null);    //No I18N
            }  catch (Exception exp) {
                exp.printStackTrace();
            }
    }

    /**
     * Handles one change notification; the message is assumed to be an OperationInfo, and any
     * other type fails the cast and reaches the rethrow at the end.
     */
    public void onMessage(Object message) {
        try {
            boolean isScanThread = false;
            if (Thread.currentThread().getName().indexOf(threadName) >= 0){
                isScanThread = true;
            }
            OperationInfo notificationOInfo = (OperationInfo) message;
            DataObject dObj = notificationOInfo.getDataObject();


        // A null DataObject or one with no operations ends the call before any handler or cache is
        // touched.
        if(dObj == null || dObj.getOperations().isEmpty()){
            // No operations present, so nothing to handle
            return;
        }
        	 
            // A non-empty table list marks an add/update; an empty one means the operations carry
            // only deleted rows, handled by the else branch further down.
            List involvedTables = dObj.getTableNames();
            //Listening to only for the involved tables
            if (involvedTables.size() > 0){
                if (isComplianceCalculationEnabled) {
                    utilObj.updateModifiedDetails(dObj, involvedTables, null, null, isScanThread);
                }
                // Recording, index updates and every bridge call run only when the build is not an
                // asset-only build.
                if (!(ServiceDeskUtil.getInstance().isAssetBuild())){
                    DataRecorder.getInstance().recordModifiedZRData(dObj,null,ZRMEHandlerConstant.OPERATION_UPDATE);
                    LuceneIndexUtil.getInstance().addToIndexRecord(dObj);

                    // The bridge is loaded by class name and a new instance is created for every
                    // message, so a missing class shows up here as an exception that the method
                    // rethrows.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
                    sdpBridge.workOrderAssessment(dObj);

                    sdpBridge.unmarkFCRStatus(dObj);
                    
                    // Each lookup table below is passed with a field key, its table name, id
                    // column and name column; for example a change to CategoryDefinition calls the
                    // check with category, CATEGORYID and CATEGORYNAME.
                    if (involvedTables.contains("CategoryDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("category",dObj,"CategoryDefinition","CATEGORYID","CATEGORYNAME");
                    }
                    if (involvedTables.contains("SubCategoryDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("subcategory",dObj,     "SubCategoryDefinition","SUBCATEGORYID","NAME");
                    }
                    if (involvedTables.contains("ImpactDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("impact",dObj,         "ImpactDefinition","IMPACTID","NAME");
                    }
                    if (involvedTables.contains("UrgencyDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("urgency",dObj,    "UrgencyDefinition","URGENCYID","NAME");
                    }
                    if (involvedTables.contains("PriorityDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("priority",dObj,    "PriorityDefinition","PRIORITYID","PRIORITYNAME");
                    }
                    if (involvedTables.contains("ChangeTypeDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("change_type",dObj,    "ChangeTypeDefinition","CHANGETYPEID","NAME");
                    }
                    if (involvedTables.contains("Change_ClosureCode")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("change_closure_code",dObj,    "Change_ClosureCode","ID","NAME");
                    }
                    if (involvedTables.contains("SDOrganization")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("site",dObj,  "SDOrganization","ORG_ID","NAME");
                    }
                    if (involvedTables.contains("QueueDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("support_group",dObj,     "QueueDefinition","QUEUEID","QUEUENAME");
                    }
                    if (involvedTables.contains("ItemDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("item",dObj,     "ItemDefinition","ITEMID","NAME");
                    }
                    if (involvedTables.contains("RiskDefinition")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("risk",dObj,     "RiskDefinition","RISKID","NAME");
                    }
                    if (involvedTables.contains("ReasonForChangeDetails")){
                        sdpBridge.CheckAndHandleInactiveFieldForWF("reason_for_change",dObj,     "ReasonForChangeDetails","ID","NAME");
                    }

                    if (involvedTables.contains("ServiceDefinition")) {
                        sdpBridge.CheckAndHandleInactiveFieldForWF("service_category", dObj, "ServiceDefinition", "SERVICEID", "NAME"); //No I18N
                    }

                    if (involvedTables.contains("Change_StageDefinition")) {
                        sdpBridge.CheckAndHandleInactiveFieldForWF("change_stage", dObj,"Change_StageDefinition", "WFSTAGEID", "NAME"); //No I18N
                    }

                    if (involvedTables.contains("ChangeTemplate")) {
                        sdpBridge.CheckAndHandleInactiveFieldForWF("change_template", dObj,"ChangeTemplate", "TEMPLATEID", "NAME"); //No I18N
                    }

                    if (involvedTables.contains("ClosureCode")) {
                        sdpBridge.CheckAndHandleInactiveFieldForWF("closure_code", dObj,"ClosureCode", "CLOSURECODEID", "CLOSURECODENAME"); //No I18N
                    }

                    // Any change that touches work orders, changes, purchase orders or purchase
                    // requests also triggers the bridge's deleteZiaNotification step.
                    if(involvedTables.contains("WorkOrder") || involvedTables.contains("ChangeDetails") || involvedTables.contains("PurchaseOrder") || involvedTables.contains("PurchaseRequest"))
                    {
                             sdpBridge.deleteZiaNotification(dObj);
                    }                    
                }
                //pwd check 
                if (!(involvedTables.contains("currentPass") || involvedTables.contains("AaaPassword"))) {
                    if(involvedTables.contains("AaaLogin")){
                            checkDefaultAccountsLogin(dObj);
                    }else if(involvedTables.contains("PasswordInfo")) {// Track whether the default backup password has been changed
                                                             // Any result other than true or false, including
                                                             // null, leaves the static isBackupPwdChanged flag as
                                                             // it was.
                                                             String isPwdChanged = ServiceDeskUtil.getInstance().isDefaultBackupPwdChanged(dObj);
                            if(isPwdChanged != null && "true".equalsIgnoreCase(isPwdChanged)){ //No I18N
                                ServiceDeskUtil.isBackupPwdChanged = Boolean.TRUE;
                            }else if(isPwdChanged != null && "false".equalsIgnoreCase(isPwdChanged)){ //No I18N
                                ServiceDeskUtil.isBackupPwdChanged = Boolean.FALSE;
                            }

                    }
                }
                else {
                    // Only operations whose row comes from AaaPassword are examined; the login
                    // name and password row are gathered differently for updates and inserts.
                    List operations = dObj.getOperations();
                    for (Object obj : operations) {
                        ActionInfo actinfo = (ActionInfo) obj;
                        Row involvedRow = actinfo.getValue();

                            if(involvedRow.getOriginalTableName().equals("AaaPassword")){
                                String loginName = null;
                                Row passwordRow = null;
                                // operation index 2: update, 1: insert
                                if(involvedRow.getOperationIndex() == 2) {
                                    if( dObj.containsTable("currentPass") ) {
                                        passwordRow = dObj.getFirstRow("currentPass");
                                        // For an update the login name is found through the
                                        // PASSWORD_ID of the currentPass row, since an AaaPassword
                                        // update does not carry the login.
                                        loginName = ServiceDeskUtil.getInstance().getLogiNameFromPasswordId((Long)passwordRow.get("PASSWORD_ID")); // NO I18N
                                    }
                                }else if(involvedRow.getOperationIndex() == 1){
                                    // For an insert the login name and password row are taken
                                    // straight from the AaaLogin and AaaPassword rows in the same
                                    // DataObject.
                                    if(dObj.containsTable("AaaLogin")){
                                        Row loginRow = dObj.getRow("AaaLogin");
                                        loginName = (String)loginRow.get("NAME"); // NO I18N
                                    }
                                    if(dObj.containsTable("AaaPassword")){
                                        passwordRow = dObj.getRow("AaaPassword"); // NO I18N
                                    }
                                }

                                // When either value is missing, as in an update without a
                                // currentPass table, the row is skipped.
                                if(loginName != null && passwordRow != null) {
                                    String passwordFromDb = (String)passwordRow.get("PASSWORD");  //No I18N
                                    String salt = (String)passwordRow.get("SALT");  //No I18N
                                    String algorithm = (String)passwordRow.get("ALGORITHM");  //No I18N
                                    // The stored hash is compared with the default password hashed
                                    // under the same salt and algorithm; for guest, a match means
                                    // the password is still the default and the flag becomes
                                    // false.
                                    if( "guest".equals(loginName) ){
                                        String guestEncPassword = AuthUtil.getEncryptedPassword("guest", salt, algorithm);
                                        if(passwordFromDb.equals(guestEncPassword)) {
                                            // The flag and the SECURITY config value change only
                                            // when the state differs, so repeated saves of the
                                            // same password do not rewrite the config.
                                            if (ServiceDeskUtil.isGuestAccountPasswordChanged == true) {
                                                ServiceDeskUtil.isGuestAccountPasswordChanged = false;
                                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "false");
                                            }
                                        }else {
                                            if (ServiceDeskUtil.isGuestAccountPasswordChanged == false) {
                                                ServiceDeskUtil.isGuestAccountPasswordChanged = true;
                                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                            }
                                        }

                                    }else if( "administrator".equals( loginName )) {
                                        // Same comparison as for guest, using the administrator
                                        // default password and its own flag and config key.
                                        String adminEncPassword = AuthUtil.getEncryptedPassword("administrator", salt, algorithm);
                                        if (passwordFromDb.equals(adminEncPassword)) {
                                            if (ServiceDeskUtil.isAdministratorAccountPasswordChanged == true) {
                                                ServiceDeskUtil.isAdministratorAccountPasswordChanged = false;
                                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "false");
                                            }
                                        } else {
                                            if (ServiceDeskUtil.isAdministratorAccountPasswordChanged == false) {
                                                ServiceDeskUtil.isAdministratorAccountPasswordChanged = true;
                                                GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                            }
                                        }
                                    }

                                }
                            }
                        }
                }

                // These handlers sit outside both password branches, so they run on every
                // add/update message that names their table.
                if(involvedTables.contains("ColumnAliases")){
                    utilObj.updateAdditionalFieldsInListview(dObj);
                }

                if(involvedTables.contains("WorkOrderStates")){
                    utilObj.techTimerUpdate(dObj);
                }

                if(involvedTables.contains("SDAuthorizedRole"))
                {
                    MDHUsers.getInstance().updateUserDynamicRoles(dObj);
                }


            }else { // No tables involved, only deleted rows
                // Delete path: each operation is inspected, and only rows with operation index 3
                // are acted on.
                List operations = dObj.getOperations();
                for (Object obj : operations) {
                    ActionInfo actinfo = (ActionInfo) obj;
                    Row involvedRow = actinfo.getValue();
                    // operation index 3: delete
                    if (involvedRow.getOperationIndex()== 3) {
                        if (isComplianceCalculationEnabled) {
                            // On this path the compliance update gets the single row plus the full
                            // operation list instead of a DataObject and table list.
                            utilObj.updateModifiedDetails(null, null, involvedRow, operations, isScanThread);
                        }
                        String involvedTable = involvedRow.getOriginalTableName();
                        boolean isAdditionalFieldChanges=involvedTable.equals("ColumnAliases");
                        boolean isPODeleted=(involvedTable.equals(poTableAlias)||involvedTable.equals(poTableName));
                        // A deleted SDAuthorizedRole row evicts that account's roles for its own
                        // HELPDESKID from the cached role map.
                        if("SDAuthorizedRole".equals(involvedTable))
                        {
                            MDHUsers.getInstance().removeUserRolesFromLRU((Long)involvedRow.get("ACCOUNT_ID"), (Long)involvedRow.get("HELPDESKID"));
                        }
                        else if("AaaAuthorizedRole".equals(involvedTable))
                        {
                            //Removing the User from Corresponding roles from the map
                            if(!MDHSettings.getInstance().isMDHSetup())
                            {
                               MDHUsers.getInstance().removeUserRolesFromLRU((Long)involvedRow.get("ACCOUNT_ID"), MDHSettings.getInstance().getDefaultHelpdeskId());
                            }
                            else
                            {
                                MDHUsers.getInstance().removeUserRolesFromLRU((Long)involvedRow.get("ACCOUNT_ID"), null); 
                            }
                          
                        }
                        if (isPODeleted){
                            utilObj.updatePurchaseRequestHistory(involvedRow);
                        }
                        if(isAdditionalFieldChanges){
                            utilObj.updateAdditionalFieldsInListview(involvedRow);
                        }
                        if (!(ServiceDeskUtil.getInstance().isAssetBuild())){
                            DataRecorder.getInstance().recordModifiedZRData(dObj,involvedRow,ZRMEHandlerConstant.OPERATION_DELETE);
                            LuceneIndexUtil.getInstance().deleteFromIndexRecord(involvedRow);
                            // A deleted WorkOrder_Queue row causes the group information of its
                            // WORKORDERID to be assessed again.
                            if(involvedRow.getOriginalTableName().equals("WorkOrder_Queue")){
                                Long woId = (Long)involvedRow.get("WORKORDERID"); //No I18N
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N

                                sdpBridge.updateGroupInfoAssessment(woId);
                            }
                            // Every deleted row, whatever its table, is passed to the bridge to
                            // check workflow references to deleted fields.
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
                            sdpBridge.CheckAndHandleDeletedFieldForWF(involvedTable,involvedRow);
                        }
                        // Deleting the guest or administrator login sets that account's
                        // password-changed flag to true and stores it, but only if it was false.
                        if (involvedTable.equals("AaaLogin")) {
                            String loginName = (String)involvedRow.get("NAME");
                            if( loginName != null ){
                                if ("guest".equals(loginName) && !ServiceDeskUtil.isGuestAccountPasswordChanged) {
                                    ServiceDeskUtil.isGuestAccountPasswordChanged = true;
                                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                }else if ("administrator".equals(loginName) && !ServiceDeskUtil.isAdministratorAccountPasswordChanged){
                                    ServiceDeskUtil.isAdministratorAccountPasswordChanged = true;
                                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                                }
                            }
                        }
                    }
                }
            }
        }

        catch(Exception exc) {
            exc.printStackTrace();
            logger.log(Level.WARNING, exc.getMessage(), exc);
            throw new RuntimeException(exc.getMessage(), exc);
        }  
    }

    /**
     * Transaction hook that runs the compliance update just before commit, one thread at a time,
     * and releases the turn after completion.
     */
    private class Synchronizer implements Synchronization {
        private DataObject dObj = null;

        public Synchronizer(DataObject dObj){
            this.dObj = dObj;
        }
        public void beforeCompletion() {
            // A thread that already holds the turn runs the update straight away, so a second
            // registration on the same thread cannot wait on itself.
            if (tempList.contains(Thread.currentThread().getName())) {
                try{
                    logger.log(Level.WARNING, "Instant compliance calculation is disabled for all format of scan."); // No I18N
                    updateNotificationData(dObj,true);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                return;
            }
            try {
                synchronized (monitor) {
                    // The loop sleeps in 200 ms steps while holding monitor, so later threads
                    // block on the lock until the current owner's afterCompletion clears the flag
                    // and empties tempList.
                    while (!isPreviousTransactionCompleted || tempList.size()>0) {
                        Thread.sleep(200);
                    }
                    isPreviousTransactionCompleted = false;
                    tempList.add(Thread.currentThread().getName());
                    updateNotificationData(dObj,true);
                }
            }catch (Exception exp){
                exp.printStackTrace();
            }
        }
        /**
         * Only the owning thread releases the turn; the completion status is ignored, so a
         * rollback frees it the same way as a commit.
         */
        public void afterCompletion(int status) {
            if(tempList.contains(Thread.currentThread().getName())) {
                tempList.remove(Thread.currentThread().getName());
                isPreviousTransactionCompleted = true;
            }
        }
    }
    /**
     * Runs the compliance update in the same two shapes as onMessage: the whole DataObject when
     * tables are named, otherwise each deleted row with the operation list.
     */
    private void updateNotificationData(DataObject dObj, boolean isScanThread) throws Exception{
        List involvedTables = dObj.getTableNames();
            if(involvedTables.size()>0) {
                logger.log(Level.INFO,"===================================================================================================");//No I18N
                logger.log(Level.INFO, "NOTIFIED DO (ADD / UPDATE) = " + dObj); //No I18N
                logger.log(Level.INFO,"===================================================================================================");//No I18N
                utilObj.updateModifiedDetails(dObj, involvedTables, null, null,isScanThread);
            }
            else{
                logger.log(Level.INFO,"===================================================================================================");//No I18N
                logger.log(Level.INFO,"NOTIFIED DO (DELETE) = " +dObj);//No I18N
                logger.log(Level.INFO,"===================================================================================================");//No I18N
                List operations = dObj.getOperations();
                for (Object obj : operations) {
                    ActionInfo actinfo = (ActionInfo) obj;
                    Row involvedRow = actinfo.getValue();
                    // operation index 3: delete
                    if (involvedRow.getOperationIndex()== 3) {
                        utilObj.updateModifiedDetails(null, null, involvedRow, operations, isScanThread);
                    }
                }
            }
    }


    public void destroy() throws Exception {

    }

    /**
     * For each updated AaaLogin row whose NAME changed, toggles the default-credential banner; the
     * second argument is true for guest and false for administrator.
     */
    private void checkDefaultAccountsLogin(DataObject dObj){
        Iterator<Row> it = dObj.getUpdatedRows("AaaLogin");
        if( it != null ){
            try{
                String guest = "guest";
                String admin="administrator";
                ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String userName = (String)row.get("NAME");
                    String oldUserName = (String) row.getOriginalValue("NAME");

                    // Renaming guest to helpdesk calls toggleDefaultCredentialBanner(false, true,
                    // null); renaming a login to guest calls it with true and that row's LOGIN_ID.
                    if(!oldUserName.equals(userName)){
                        if(guest.equals(userName)){
                            sdutil.toggleDefaultCredentialBanner(true, true, (Long)row.get("LOGIN_ID"));
                        }else if(guest.equals(oldUserName)) {
                            sdutil.toggleDefaultCredentialBanner(false, true, null);
                        }

                        if(admin.equals(userName)){
                            sdutil.toggleDefaultCredentialBanner(true, false, (Long)row.get("LOGIN_ID"));
                        } else if(admin.equals(oldUserName)) {
                            sdutil.toggleDefaultCredentialBanner(false, false, null);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }


}
