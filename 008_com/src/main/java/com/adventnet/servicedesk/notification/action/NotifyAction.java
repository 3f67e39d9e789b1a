package com.adventnet.servicedesk.notification.action;

import org.apache.struts.action.Action;

/**
 * The base of the actions that send a record's notification by mail from its notify page (NotifyForm); a module's
 * action (PONotifyAction for purchase orders) does the sending in its own execute.
 */
public class NotifyAction extends Action {
}
