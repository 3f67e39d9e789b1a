/*
 * Implements the PII deletion hook for contracts by only logging the call and returning false,
 * leaving all stored data unchanged.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContractPIIHandler implements DefaultPIIHandler {
	private static Logger logger = Logger.getLogger(ContractPIIHandler.class.getName());

	@Override
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "ContractPIIHandler.handlePIIDeletion invoked.");
		return false;
	}

}
