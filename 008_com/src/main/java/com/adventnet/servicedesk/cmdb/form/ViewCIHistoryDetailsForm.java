/*
 * Empty Struts form that carries no fields for the item history view.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

public class ViewCIHistoryDetailsForm extends ActionForm{}
