/*
 * Records each domain reported by WorkStationDiscoverUtil as a DomainInfo row through
 * ResourcesUtil. The class is a synchronized lazy singleton whose construction fails unless the
 * server runs on Windows, so discoverDomains can only be reached there.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainDiscoveryUtil {

	private static DomainDiscoveryUtil ddUtil;
	private static Logger logger=Logger.getLogger(DomainDiscoveryUtil.class.getName());
	
	private DomainDiscoveryUtil() throws ServiceDeskException
	{
		init();
	}
	
	private void init() throws ServiceDeskException
	{
		String osName = System.getProperty("os.name");

		// The os.name check is a substring match, so any value containing "Windows" passes. When
		// it throws, ddUtil stays null and every later getInstance call repeats the check and
		// throws again.
		if(osName.indexOf("Windows") == -1)
		{
			throw new ServiceDeskException("Currently this utility class can be used only when server is running in Windows OS.");
		}
	}
	
	
	public synchronized static DomainDiscoveryUtil getInstance() throws Exception
	{
		if(ddUtil == null)
		{
			ddUtil = new DomainDiscoveryUtil();
		}
		
		return ddUtil;
	}
	
	
	public void discoverDomains() throws Exception
	{
		logger.log(Level.INFO,"Domains discovery initiated.");
		
		String domains[] = WorkStationDiscoverUtil.getInstance().getDomains();
		
		if(domains == null || domains.length == 0)
		{
			logger.log(Level.INFO,"No domains listed.");
			return;
		}
		
		// Each domain goes into its own fresh DataObject and its own add call, so a rejected
		// insert of one domain leaves the others to be tried.
		for(int i=0; i<domains.length; i++)
		{
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			
			String domain = domains[i];
			Row row = new Row("DomainInfo");
			row.set("DOMAINNAME",domain);
			dObject.addRow(row);
			try
			{
				dObject = ResourcesUtil.getInstance().add(dObject);
			}
			catch(DataAccessException de)
			{
				logger.log(Level.INFO,"Exception while adding domain.  The Domain : {0}, might be already discovered.",domain);
			}
		}
		
	}
}
