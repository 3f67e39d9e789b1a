package com.calvodex.servicedesk.dashboard.action;

import org.apache.struts.action.Action;

/**
 * The MSP edition's dashboard action, which no file of the tree held (nor a core dashboard action), as the SCP
 * edition's SCPDashBoardAction extends it. The files call none of its own members.
 */
public class MSPDashBoardAction extends Action {
}
