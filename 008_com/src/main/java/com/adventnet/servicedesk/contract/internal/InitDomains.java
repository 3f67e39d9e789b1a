/*
 * A background thread that discovers network domains and then records in the GlobalConfig table
 * that the domain list has been added. The flag either updates the existing row in the cached
 * global configuration or inserts a new row. Any exception ends the work, is logged and is not
 * rethrown, so the thread never fails loudly.
 */
package com.adventnet.servicedesk.contract.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.DomainDiscoveryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Package-private and a Thread, so callers in this package start it to run discovery without
 * blocking. All the work happens in run().
 */
class InitDomains extends Thread
{
    Logger logger = Logger.getLogger(InitDomains.class.getName());

    public void run()
    {
        logger.log(Level.INFO,"Going to discover domains.");
        try
        {
            // The elapsed time is divided by 1000 with integer division, so fractions are dropped.
            // For example, 2500 ms is logged as 2 secs.
            long time1 = System.currentTimeMillis();
            String str = null;
            DomainDiscoveryUtil.getInstance().discoverDomains();
            logger.log(Level.INFO,"Domains and workstations in domains completed in "+(System.currentTimeMillis() - time1)/1000+" secs.");


            DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
            // The row is looked up in the cached global config DataObject. The update branch
            // therefore edits that cached object in place before persisting it.
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DomainListAdded", 0, false);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DomainListAddition", 0, false);
            Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", (c.and(c1)));

            // When the flag row is found it is set to "true" and updated. Otherwise a new row is
            // built in the fresh dObject and added, so a repeated run updates rather than
            // inserting twice.
            if (globalConfigRow != null) {
                globalConfigRow.set("PARAMVALUE", "true");
                globalConfigDO.updateRow(globalConfigRow);
                ResourcesUtil.getInstance().update(globalConfigDO);
            } else {
                Row row = new Row("GlobalConfig");
                row.set("CATEGORY", "DomainListAddition");
                row.set("PARAMETER", "DomainListAdded");
                row.set("PARAMVALUE", "true");
                dObject.addRow(row);  
                ResourcesUtil.getInstance().add(dObject);
            }            
        }

        catch(Exception e)
        {
            // This log call sits after the catch, so the completion message is written whether
            // discovery succeeded or threw.
            logger.log(Level.INFO,"Exception while discovering the domains in the system.",e);
        }
        logger.log(Level.INFO,"Domain discovery completed.");
    }

}
