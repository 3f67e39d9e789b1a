/*
 * Implements the PII deletion hook for CMDB by only logging the call and returning false, without
 * touching any data.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CMDBPIIHandler implements DefaultPIIHandler{
	
	private static Logger logger = Logger.getLogger(CMDBPIIHandler.class.getName());

	@Override
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "CMDBPIIHandler.handlePIIDeletion invoked.");
		return false;
	}
	
}
