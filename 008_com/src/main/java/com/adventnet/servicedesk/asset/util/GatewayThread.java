/*
 * Starts the web remote gateway on a background thread. It picks the first free port from the
 * configured one onward and records the outcome as string flags in WebRemoteUtil's shared hash. It
 * then initializes and starts SparkGateway with the gateway properties.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.toremote.gateway.SparkGateway;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GatewayThread implements Runnable {

	private static Logger logger = Logger.getLogger(GatewayThread.class.getName());
	@Override
	public void run() {
		try{
			logger.log(Level.INFO, "Starting Gateway Service from a new thread ...");
			Properties props=WebRemoteUtil.getInstance().getGatewayProp();
			// The running flag is set to true before any port is checked, and each failure path
			// below resets it to false.
			WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.isWebRemoteRunning, "true");    		
			boolean isPortFree          = false;
			int count                   = 0;
			// A non-numeric stored port makes parseInt throw; that lands in the catch block, which
			// clears the running flag.
			int currentPort             = Integer.parseInt(WebRemoteUtil.getWebRemoteHash(WebRemoteUtil.serverPort));
			int tempPort                = currentPort;
			// probe the configured port and up to 24 following ones
			while(count<25 && !isPortFree) {
				isPortFree = PortCheckerUtil.getInstance().checkPortAvailability(tempPort);
				if(isPortFree) { break; }
				count++;
				tempPort++;
			}
			if(!isPortFree) {
				logger.log(Level.WARNING, "Web Remote gateway : default port and next 25 ports are occupied. ");
				WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.isWebRemoteRunning, "false");
				WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.wrPortUsed, "true");
				return;
			}
			else {
				logger.log(Level.INFO, "Web Remote gateway : web Remote starting with port {0}", tempPort);
				// A moved port is saved through updatePort and written into props, so
				// SparkGateway.init receives the new port rather than the configured one.
				if (currentPort != tempPort) {
					WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.wrPortUpdated, "true");
					WebRemoteUtil.getInstance().updatePort(tempPort);
					props.put("port", Integer.toString(tempPort));
				}
			}
			SparkGateway.init(props);
			SparkGateway.start();
		}
		catch(Exception e){
		WebRemoteUtil.updatedWebRemoteHash(WebRemoteUtil.isWebRemoteRunning, "false");
		logger.log(Level.WARNING,"Exception while starting Spark Gateway Service from a new Thread",e);
		}
		
	}

}
