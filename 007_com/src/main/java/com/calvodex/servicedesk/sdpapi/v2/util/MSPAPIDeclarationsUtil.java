package com.calvodex.servicedesk.sdpapi.v2.util;

/**
 * The MSP edition's declarations of the older API's referred entities, which no file of the tree held: the
 * declarations, as the SCP edition's SCPAPIDeclarationsUtil extends them. The files call none of its own
 * members.
 */
public class MSPAPIDeclarationsUtil extends APIDeclarationsUtil {

	protected MSPAPIDeclarationsUtil() {
	}
}
