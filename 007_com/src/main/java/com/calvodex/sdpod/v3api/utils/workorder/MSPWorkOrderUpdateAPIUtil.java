package com.calvodex.sdpod.v3api.utils.workorder;

/**
 * The MSP edition's update of a request, which no file of the tree held: the request's update, as the SCP
 * edition's SCPWorkOrderUpdateAPIUtil extends it. The files call none of its own members.
 */
public class MSPWorkOrderUpdateAPIUtil extends WorkOrderUpdateAPIUtil {

	protected MSPWorkOrderUpdateAPIUtil() throws Exception {
	}
}
