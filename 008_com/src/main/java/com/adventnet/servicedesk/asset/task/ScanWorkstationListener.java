/*
 * Its one callback, notifyListener, writes a single INFO log entry and does nothing else.
 */
package com.adventnet.servicedesk.asset.task;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanWorkstationListener {
		Logger logger = Logger.getLogger(ScanWorkstationListener.class
				.getName());
		
		public void notifyListener() {
			logger.log(Level.INFO, "Notify listener called.");
		}
}
