/*
 * Declares the PII deletion hook that each area's handler implements, returning a boolean.
 */
package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;

import org.json.JSONObject;

public interface DefaultPIIHandler {

	boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds);

}
