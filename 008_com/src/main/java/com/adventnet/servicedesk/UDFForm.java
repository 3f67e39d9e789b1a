package com.adventnet.servicedesk;

import org.apache.struts.action.ActionForm;

/**
 * The form of a screen whose record may carry additional (user-defined) fields; the forms of
 * purchase requests, contracts, assets and CIs extend it.
 */
public class UDFForm extends ActionForm {
}
