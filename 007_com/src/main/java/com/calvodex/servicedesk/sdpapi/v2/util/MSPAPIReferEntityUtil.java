package com.calvodex.servicedesk.sdpapi.v2.util;

/**
 * The MSP edition's referred entities of the older API, which no file of the tree held: the referred entities,
 * as the SCP edition's SCPAPIReferEntityUtil extends them. The files call none of its own members.
 */
public class MSPAPIReferEntityUtil extends APIReferEntityUtil {

	protected MSPAPIReferEntityUtil() {
	}
}
