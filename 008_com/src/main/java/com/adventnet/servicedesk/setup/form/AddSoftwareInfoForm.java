package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the software types and categories page (AddSoftwareInfoAction), which reads its values from the
 * request's parameters.
 */
public class AddSoftwareInfoForm extends ActionForm {
}
