/*
 * Module handler for software agreement records, loaded by class name from the handler map in
 * PIIHandler. It logs the invocation and returns a status; PIIHandler ANDs that status into the
 * user's result, and false yields ERROR.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoftwareAgreementPIIHandler implements DefaultPIIHandler {
    
    private static Logger logger = Logger.getLogger(SoftwareAgreementPIIHandler.class.getName());

    @Override
    public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
        logger.log(Level.INFO, "SoftwareAgreementPIIHandler.handlePIIDeletion invoked.");
        boolean softwareAgreementPIIHandleStatus = false;
        /**
         * Implement PII handling for user in software agreement module here
         */
        return softwareAgreementPIIHandleStatus;
    }
    
}
