/*
 * Runs the compliance cleanup for users marked for PII handling, in batches fetched from PIIUtil
 * until a fetch returns no user ids. For each user it runs the configured module handlers when
 * right-to-forget applies, removes the user's CMDB item through UserPIIHandler, anonymizes email
 * references when allowed, and then records COMPLETED or ERROR. Email and field configuration is
 * read once per instance and reused across batches. Any exception ends the whole run.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIHandler {
    
    private static Logger logger = Logger.getLogger(PIIHandler.class.getName());
    private static PIIUtil piiUtil = PIIUtil.getInstance();
    private static EmailPIIHandler emailHandlerObj = new EmailPIIHandler();
    
    private JSONObject emailConfig = null;
    private JSONArray piiFieldsForModules = null;
    private Map piiHandlerMap = null;
    
    /**
     * Batch size passed to PIIUtil on each fetch of marked users.
     */
    private int numberOfEntriesProcessedPerIteration = 50; //Number of entries to be selected for PII Handling & processed in each iteration of the while loop
    
    /**
     * Hold user ids from every batch of this instance; entries are only appended, never cleared.
     */
    private ArrayList successfulProcessingList = null;
    private ArrayList failedProcessingList = null;
    
    public PIIHandler() {
        successfulProcessingList = new ArrayList();
        failedProcessingList = new ArrayList();
    }
    
    public void handlePIIDeletion() {
        try {
            // Exits only when a fetch yields no user ids or when an exception reaches the outer
            // catch.
            while(true) {
                
                DataObject userDOMarkedForCompliance = piiUtil.getUserDOForComplianceHandling(numberOfEntriesProcessedPerIteration);
                ArrayList userIds = piiUtil.getUserIdsForPIIHandling(userDOMarkedForCompliance);
                
                boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();
                // Reset on each batch. On asset builds the module handlers and email anonymization
                // are skipped, and only the CMDB cleanup runs.
                boolean handlePIIFields = !isAssetBuild;
                
                if(userIds.size() == 0) {
                    logger.log(Level.INFO, "No users marked for PII handling.");
                    break;
                }

                logger.log(Level.INFO, "User Id list : {0}", userIds);

                HashMap userEmailMapping = piiUtil.getUserEmailMapping(userIds);
                
                // Configuration is loaded lazily, once per instance, so later batches reuse the
                // same email config, field list and handler map.
                if(!isAssetBuild) {
                    if(emailConfig == null) {
                        emailConfig = piiUtil.getEmailConfigJSONFromConfigFile();
                    }
                    
                    if(piiFieldsForModules == null) {
                        JSONObject piiFieldsInfoAsJSON = piiUtil.getPIIFieldsInfoAsJSON(false);
                        piiFieldsForModules = (JSONArray)piiFieldsInfoAsJSON.get("PII_FIELDS");
                        piiHandlerMap = piiUtil.getPiiHandlerMap();

                        logger.log(Level.FINE, "PII fields per module : {0}", piiFieldsForModules);
                        logger.log(Level.FINE, "PII Handler Map : {0}", piiHandlerMap);
                        
                        // A missing handler map aborts the whole run, including the CMDB cleanup,
                        // because the exception is caught only outside the loop.
                        if(piiHandlerMap == null || piiHandlerMap.isEmpty()) {
                            logger.log(Level.SEVERE, "The handler configuration is not available. Hence, NOT handling PII fields.");
                            throw new Exception("The handler configuration is not available. Hence, NOT handling PII fields.");
                        }
                        
                        // With no fields configured, module handlers are skipped for this batch,
                        // while the CMDB cleanup and email anonymization still run.
                        if(piiFieldsForModules == null || piiFieldsForModules.length() == 0) {
                            logger.log(Level.INFO, "No PII fields marked for deletion. Going to handle default fields only.");
                            handlePIIFields = false;
                        }
                    }
                }
                
                // Runs before any user in the batch is processed; on asset builds the field list
                // passed here is still null.
                piiUtil.populateSystemLogForComplianceSchedule(userIds, piiFieldsForModules);
                
                for(int i =0;i<userIds.size(); i++) {
                    Long userId = (Long) userIds.get(i);
                    // Users absent from the email mapping get a null list, and that null is passed
                    // on to every handler.
                    ArrayList emailList = userEmailMapping.containsKey(userId) ? (ArrayList) userEmailMapping.get(userId) : null;

                    // Starts true and is ANDed with each step. Because &= always evaluates its
                    // right side, a false from one handler does not stop the later ones. For
                    // example, results true, false, true give false, and the user is marked ERROR.
                    boolean userProcessingStatus = true;
                    
                    if(!isAssetBuild) {
                        boolean isRightToForgetMarkedForUser = piiUtil.isRTFEnabledForUser(userId, userDOMarkedForCompliance);
                        if(isRightToForgetMarkedForUser) {
                            if(handlePIIFields) {
                                Iterator moduleItr = piiHandlerMap.entrySet().iterator();
                                while(moduleItr.hasNext()) {
                                    Map.Entry moduleEntry = (Map.Entry) moduleItr.next();
                                    String moduleName = (String) moduleEntry.getKey();

                                    String moduleHandler = (String) moduleEntry.getValue();

                                    JSONObject moduleObject = piiUtil.getJSONObjectForModule(piiFieldsForModules, moduleName);

                                    logger.log(Level.FINE, "moduleName : {0}, moduleHandler : {1}, moduleObject : {2}", new Object[]{moduleName, moduleHandler, moduleObject});
                                    // A new handler is created by reflection for each user and
                                    // module. The class must implement DefaultPIIHandler; a load
                                    // or cast failure aborts the run.
                                    DefaultPIIHandler handlerObject = (DefaultPIIHandler) Class.forName(moduleHandler).newInstance();

                                    logger.log(Level.FINE, "Invoking : {0}", moduleHandler);
                                    userProcessingStatus &= handlerObject.handlePIIDeletion(userId, moduleObject, emailList);
                                }
                            }
                        }
                        else {
                            logger.log(Level.INFO, "Right to Forget compliance is not applied for userId : {0}", userId);
                        }
                    }
                    
                    // The CMDB cleanup runs for every user, whether or not right-to-forget
                    // applies.
                    userProcessingStatus &= UserPIIHandler.handleUser(userId);

                    if(!isAssetBuild) {
                        boolean canAnonymizeEmailAddresses = piiUtil.canAnonymizeEmailReferencesForUser(userId, userDOMarkedForCompliance);
                        if(canAnonymizeEmailAddresses) {
                            userProcessingStatus &= emailHandlerObj.handlePIIDeletion(userId, emailConfig, emailList);
                        }
                        else {
                            logger.log(Level.INFO, "Email anonymization is not applied for userId : {0}", userId);
                        }
                    }
                    
                    // Runs whatever the user's status is at this point.
                    piiUtil.resetUserAssociationInEmailRetention(userId, null);
                    
                    if(userProcessingStatus) {
                        successfulProcessingList.add(userId);
                        piiUtil.updateUserStatus(userId, "COMPLETED");
                    }
                    else {
                        failedProcessingList.add(userId);
                        piiUtil.updateUserStatus(userId, "ERROR");
                    }

                }
            }
        }
        catch(Exception e) {
            // A failure ends processing of the remaining users and batches; users already updated
            // keep their recorded status.
            logger.log(Level.SEVERE, "Exception while handling PII deletion : {0}", e.getMessage());
            e.printStackTrace();
        }        
    }
}
