/*
 * Stand-in for the client of the privileged access managers: servers that open remote sessions on other machines,
 * which this program does not reach. Every call answers that the service is not reached.
 */
package com.calvodex.servicedesk.integrations;

import org.json.JSONObject;

public class PAMUtil {
    private static final PAMUtil INSTANCE = new PAMUtil();

    public static PAMUtil getInstance() {
        return INSTANCE;
    }

    private JSONObject unreached(String serviceName) {
        return new JSONObject().put("status", "failure").put("message", serviceName + " is not reached");
    }

    public JSONObject getResourceRDPAccounts(String resourceName, String serviceName) throws Exception {
        return unreached(serviceName);
    }

    public JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId, String serviceName) throws Exception {
        return unreached(serviceName);
    }

    public JSONObject revokePamAPIKey(String serviceName) throws Exception {
        return unreached(serviceName);
    }
}
