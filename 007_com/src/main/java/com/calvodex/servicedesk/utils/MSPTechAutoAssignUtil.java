package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;

/**
 * The MSP edition's technician auto-assign, which no file of the tree held (nor a core class of that name: the
 * request's auto-assign runs in WorkOrderAPIUtil), as the SCP edition's SCPTechAutoAssignUtil extends it. The
 * files call none of its own members.
 */
public class MSPTechAutoAssignUtil {
	protected static Logger logger = Logger.getLogger(MSPTechAutoAssignUtil.class.getName());

	protected MSPTechAutoAssignUtil() throws Exception {
	}
}
