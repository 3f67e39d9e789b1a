/*
 * Tracks in one shared instance whether the DC service is reachable, starting as unreachable; the
 * up and down notices change that flag and act only when the state changes.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCServiceMonitor {

    private static Logger logger = Logger.getLogger(DCServiceMonitor.class.getName());
    private static DCServiceMonitor serviceMonitor = null;
    private boolean isDCReachable = false;
    private boolean isBacklogSyncing = false;

    private DCServiceMonitor() {

    }

    public static DCServiceMonitor getInstance() {
        if(serviceMonitor == null) {
            serviceMonitor = new DCServiceMonitor();
        }
        return serviceMonitor;
    }

    public void initMonitoring() {
    }

    public boolean isDCReachable() throws Exception {
        logger.log(Level.INFO, "isDCReachable :: " + isDCReachable);
        return isDCReachable;
    }

    public void notifyDCServiceIsUp() throws Exception {
        notifyDCServiceIsUp(true);
    }

    public void notifyDCServiceIsUp(Boolean isSyncRequired) throws Exception {

        // Only a change from unreachable to reachable starts the startup sync and writes the
        // system log entry; the flag is set first, so later up notices do nothing, even if this
        // sync throws.
        if (!isDCReachable) {
            isDCReachable = true;
            DCBundlingUtil.getInstance().handleDCSyncForStartUp();
            try {
            AssetUtil.getInstance().addErrorLog("DC serve is up", "Inventory", "");
            } catch(Exception e) {
                logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }
        }
    }

    /**
     * A down notice is logged only when the service was up, but the flag is cleared in every case.
     */
    public void notifyDCServiceIsDown() {
        if (isDCReachable) {
            try {
            AssetUtil.getInstance().addErrorLog("DC serve is down", "Inventory", "");
            } catch(Exception e) {
                logger.log(Level.INFO, "Error in updating dc server down to systemlog");
            }
        }
        isDCReachable = false;
    }



}
