/*
 * Implements the PII deletion hook for assets by only logging the call and returning false,
 * without changing any data.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetPIIHandler implements DefaultPIIHandler{
	private static Logger logger = Logger.getLogger(AssetPIIHandler.class.getName());

	@Override
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "AssetPIIHandler.handlePIIDeletion invoked.");
		return false;
	}

}
