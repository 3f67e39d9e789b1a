/*
 * Extends MSPRequestMaintenanceUtil so that request history also maps the account, subaccount and
 * product fields to their ID columns. A single shared instance is reached through getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPRequestMaintenanceUtil extends MSPRequestMaintenanceUtil {

	private static Logger logger = Logger.getLogger(SCPRequestMaintenanceUtil.class.getName());

	/**
	 * Thread safe Singleton implementation of SCPRequestMaintenanceUtil
	 *
	 */
	private static class ObjectHolder {
		/**
		 * Stays null if the constructor throws, and getInstance then returns null because the
		 * holder class is initialized only once.
		 */
		public static SCPRequestMaintenanceUtil instance = null;
		static {
			try {
				instance = new SCPRequestMaintenanceUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for SCPRequestMaintenanceUtil:", e);
			}
		}
	}

	public static SCPRequestMaintenanceUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	public Map<String, String> getHistoryColumnNameMap() {
		// Adds three entries to the map the parent returns, replacing any values already stored
		// under those keys.
		Map<String, String> colNameMap = super.getHistoryColumnNameMap();
		colNameMap.put("account","ACCOUNTID");
		colNameMap.put(SCPEntityNameConstants.SUBACCOUNT,"SUBACCOUNTID");
		colNameMap.put(SCPEntityNameConstants.PRODUCT,"PRODUCTID");
		return colNameMap;
	}
}
