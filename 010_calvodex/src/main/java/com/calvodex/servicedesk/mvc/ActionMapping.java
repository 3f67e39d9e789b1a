package com.calvodex.servicedesk.mvc;

import org.json.JSONObject;

/**
 * A route's forwards (the "forwards" of its "struts" entry in ui_routes.json: a name to a page) and the web client's
 * global ones (WebClientServlet: AuthError).
 */
public class ActionMapping {

    private final JSONObject forwards;
    private final JSONObject globalForwards;

    public ActionMapping(JSONObject forwards, JSONObject globalForwards) {
        this.forwards = forwards == null ? new JSONObject() : forwards;
        this.globalForwards = globalForwards == null ? new JSONObject() : globalForwards;
    }

    /** The page of the forward of that name, the route's before the global ones; none (the action answered) for no name or an unknown one. */
    public ActionForward findForward(String name) {
        if (name == null) {
            return null;
        }
        String path = forwards.optString(name, globalForwards.optString(name, null));
        return path == null ? null : new ActionForward(path, false);
    }
}
