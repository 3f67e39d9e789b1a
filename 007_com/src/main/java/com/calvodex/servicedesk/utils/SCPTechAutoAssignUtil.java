/*
 * Creates a single instance in a holder's static initializer, which runs when getInstance first
 * reaches ObjectHolder.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Level;

public class SCPTechAutoAssignUtil extends MSPTechAutoAssignUtil {

	private SCPTechAutoAssignUtil() throws Exception {

	}

	private static class ObjectHolder {
		public static SCPTechAutoAssignUtil instance = null;
		
		static{
			// If construction throws, the error is logged and instance stays null, so getInstance
			// returns null from then on.
			try {
				if (instance == null) {
					instance = new SCPTechAutoAssignUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for "+SCPTechAutoAssignUtil.class.getSimpleName()+":",e);
			}
		}
		
	}

	public static SCPTechAutoAssignUtil getInstance() {
		return ObjectHolder.instance;
	}

}
