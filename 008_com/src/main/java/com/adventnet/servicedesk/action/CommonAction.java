package com.adventnet.servicedesk.action;

import org.apache.struts.action.Action;

/**
 * The base of the Struts actions that call {@code super.execute(mapping, form, request, response)} before their own
 * work (PurchaseOrderAction, QueueDefAction, ServiceDefAction): nothing of theirs is shared beyond Struts' Action.
 */
public class CommonAction extends Action {
}
