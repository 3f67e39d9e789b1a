/*
 * Turns the result flags that DiscoverNode writes into its HashMap into scan counters on a
 * ScanCountUpdater. The whole body is synchronized on the listener, so concurrent notifications
 * update the counters one at a time. If the listener was built without an updater, notifications
 * have no effect.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.discovery.ScanCountUpdater;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoverNodeListener {
    
    Logger logger = Logger.getLogger(DiscoverNodeListener.class.getName());    
    private ScanCountUpdater scu = null;

    public DiscoverNodeListener(ScanCountUpdater scu){
        this.scu = scu;
    }
    
    public DiscoverNodeListener(){
    }
    
    /**
     * Checks run in this order: SUCCESS true counts a success. Otherwise a SCANSTATUS of "stop"
     * (in any case) ends the scan, "excluded" logs an error row and counts an exclusion, and
     * anything else counts a failure using ERRORSTRING and ERRORMESSAGE.
     */
    public void notifyListener(Object obj){
        synchronized(this){
            HashMap os = (HashMap) obj;
            Boolean bool= (Boolean) os.get("SUCCESS");
            if(bool!=null && bool){
                if(scu!=null){
                    scu.upDateSuccessRequestCount((String) os.get("WORKSTATIONNAME"));
                }
            }
            else{
                String errStr=(String) os.get("ERRORSTRING");
                String errMsg=(String) os.get("ERRORMESSAGE");
                String scanStat= (String) os.get("SCANSTATUS");
                if(scu!=null){
                    if(scanStat!=null && "stop".equalsIgnoreCase(scanStat)){
                        scu.updateScanTermination();
                    }
                    else if(scanStat!=null && "excluded".equalsIgnoreCase(scanStat)){
                        DataObject errorLog = null;
                        String error = "Device excluded during scan :" + (String) os.get("WORKSTATIONNAME");
                        // If writing the error row fails, the failure is only logged, and the
                        // exclusion is still counted below.
                        try{
                            errorLog = ResourcesUtil.getInstance().constructDataObject();
                            errorLog.addRow(AssetUtil.getInstance().getErrorRow(error, "Inventory", "-"));//No I18N
                            ResourcesUtil.getInstance().add(errorLog);
                        }catch(Exception e){
                            logger.log(Level.INFO,"Exception while addRow in errorLog: {0}",e);
                        }
                        scu.upDateExcludedRequestCount((String) os.get("WORKSTATIONNAME"),false); //counted as excluded rather than failed
                    }
                    else{
                        scu.upDateFailedRequestCount((String) os.get("WORKSTATIONNAME"),errStr,errMsg);
                    }
                }
            }
        }
    }

}
