/*
 * Module handler for workstation records, created by reflection in PIIHandler per right-to-forget
 * user. It logs the call and returns a status that PIIHandler ANDs into the user's result, so
 * false ends as ERROR.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkstationPIIHandler implements DefaultPIIHandler {
    
    private static Logger logger = Logger.getLogger(WorkstationPIIHandler.class.getName());

    @Override
    public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
        logger.log(Level.INFO, "WorkstationPIIHandler.handlePIIDeletion invoked.");
        boolean workstationPIIHandleStatus = false;
        /**
         * Implement PII handling for user in workstation module here
         */
        return workstationPIIHandleStatus;
    }
    
}
