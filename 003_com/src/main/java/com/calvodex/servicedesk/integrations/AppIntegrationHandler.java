package com.calvodex.servicedesk.integrations;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A service's handler of the calls that an integrated application makes to the program (the links to
 * "/AppIntegrations?serviceName=…" that MSUtil and CustomFunctionUtil give out): the request, its body and the call's
 * type in, the answer out. Written from its implementation CalendarIntegrationUtil; no file of the tree holds the
 * dispatcher that hands a call to it.
 */
public interface AppIntegrationHandler {

    JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception;
}
