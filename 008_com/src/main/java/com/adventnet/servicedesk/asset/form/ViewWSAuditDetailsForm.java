package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a workstation's audit details page (the action reads nothing from it yet).
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ViewWSAuditDetailsForm extends ActionForm {
}
