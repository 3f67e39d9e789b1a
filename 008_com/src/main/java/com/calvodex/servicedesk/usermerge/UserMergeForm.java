/*
 * Struts form bean for user merge; declares only a logger.
 */
package com.calvodex.servicedesk.usermerge;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class UserMergeForm extends ActionForm
{
    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.usermerge.UserMergeForm.class.getName());
}
