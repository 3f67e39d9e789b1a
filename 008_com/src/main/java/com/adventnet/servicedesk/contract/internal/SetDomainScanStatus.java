/*
 * A background thread that moves domain discovery status from IN_PROGRESS to DISCOVERED. It does
 * this first in DomainInfo and then in DiscoveryConfiguration. The two updates run one after the
 * other, and an exception in the first skips the second.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

class SetDomainScanStatus extends Thread
{
    Logger logger = Logger.getLogger(SetDomainScanStatus.class.getName());

    public void run()
    {
        logger.log(Level.INFO,"Going to set Domain Scan Status.");
        try
        {
        		// Only rows whose DISCOVERYSTATUS matches IN_PROGRESS are changed, so rows already
        		// DISCOVERED are left alone.
        		UpdateQueryImpl updateQryImpObj = new UpdateQueryImpl("DomainInfo");
	            Criteria c = new Criteria(Column.getColumn("DomainInfo","DISCOVERYSTATUS"),"IN_PROGRESS",0);
	            updateQryImpObj.setCriteria(c);
	            updateQryImpObj.setUpdateColumn("DISCOVERYSTATUS", "DISCOVERED");
	            ResourcesUtil.getInstance().update(updateQryImpObj);
	            
	            // The same variables are reassigned for the second table, so this update runs only
	            // if the first one did not throw.
	            updateQryImpObj = new UpdateQueryImpl("DiscoveryConfiguration");
	            c = new Criteria(Column.getColumn("DiscoveryConfiguration","DISCOVERYSTATUS"),"IN_PROGRESS",0);
	            updateQryImpObj.setCriteria(c);
	            updateQryImpObj.setUpdateColumn("DISCOVERYSTATUS", "DISCOVERED");
	            ResourcesUtil.getInstance().update(updateQryImpObj);
	            
        }

        catch(Exception e)
        {
            // Errors are logged at SEVERE and also printed, but not rethrown, so the thread just
            // ends.
            logger.log(Level.SEVERE,"Exception while Setting Scan Status for Domain Discovery.",e);
            e.printStackTrace();
        }

    }

}
