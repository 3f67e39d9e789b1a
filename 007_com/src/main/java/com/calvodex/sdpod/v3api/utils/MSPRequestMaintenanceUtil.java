package com.calvodex.sdpod.v3api.utils;

import java.util.Map;

/**
 * The MSP edition's request maintenance, which no file of the tree held (nor a core class of it), as the SCP
 * edition's SCPRequestMaintenanceUtil extends it. The edition comes with the MSP licence, which this program
 * does not have: its member refuses, as the edition's AccountUtil does.
 */
public class MSPRequestMaintenanceUtil {

	protected MSPRequestMaintenanceUtil() {
	}

	/** The history's column of each field of a request maintenance. */
	public Map<String, String> getHistoryColumnNameMap() {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
