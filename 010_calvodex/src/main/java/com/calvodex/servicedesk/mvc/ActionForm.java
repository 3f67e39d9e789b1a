package com.calvodex.servicedesk.mvc;

/**
 * The web client's form: the default form of a route of ui_routes.json that names none (WebClientServlet). A route's own
 * form extends it with reset(ActionMapping, HttpServletRequest) and populateFormValues(HttpServletRequest,
 * HttpServletResponse), which the servlet calls before the action.
 */
public class ActionForm {
}
