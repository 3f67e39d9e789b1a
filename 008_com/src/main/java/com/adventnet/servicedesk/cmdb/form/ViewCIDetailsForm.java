package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: The details page of a CI.
 */
public class ViewCIDetailsForm extends ActionForm {
}
