/*
 * Provides a lazily created SCP singleton of MSPMDHSettings. It adds a helpdesk limit that takes
 * the larger of a licensed portal count and a global config value. It also widens the inherited
 * range criteria for account attachment fields while an account is being updated.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPMDHSettings extends MSPMDHSettings
{
	private static Logger out = Logger.getLogger(SCPMDHSettings.class.getName());
	
	/**
	 * The static block runs only when getInstance first touches this class. If construction
	 * throws, the error is logged and instance stays null, so every later getInstance call returns
	 * null.
	 */
	private static class ObjectHolder
	{
		public static SCPMDHSettings instance = null;

		static
		{
			try
			{
				instance = new SCPMDHSettings();
			}
			catch(final Exception e)
			{
				out.log(Level.SEVERE, "Unable to instantiate class for SCPMDHSettings:", e);
			}
		}
	}

	public static SCPMDHSettings getInstance()
	{
		return ObjectHolder.instance;
	}
	
	/**
	 * Without an MDH license the licensed count stays 1. For example, a license of 5 with a config
	 * of 3 gives 5, while no license with a config of 3 gives 3. Values that cannot be parsed
	 * throw NumberFormatException out of the method.
	 */
	public Long getMaxHelpDeskCount() throws Exception {
		
		Long portalCountByLicense = 1L;
		
		if(MDHLicense.getInstance().isMDHLicense()) {
			
			portalCountByLicense = Long.parseLong((String)Wield.getInstance().getModuleProperties("Portals").get("NoOfPortals"));
		}
		
		Long maxportalCountGC = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"));
		
		if(portalCountByLicense > maxportalCountGC) {
			
			return portalCountByLicense;
		}
		
		return maxportalCountGC;
	}
	
	public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception {
		return "blank";
	}
	
	@Override
	protected Criteria getRangeCriteria(String tabName, String colName) throws Exception
	{
		Criteria returnCrit = super.getRangeCriteria(tabName, colName);

		// Applies only when the base criteria is non-null, the table name matches ignoring case
		// and the lowercased column starts with udf_attach; otherwise the inherited criteria is
		// returned unchanged.
		if (ServiceDeskUtil.isSCPLicense() && isMDHSetup() && returnCrit != null
				&& "AccountAdditionalFields".equalsIgnoreCase(tabName) && colName != null
				&& colName.toLowerCase().startsWith("udf_attach"))
		{
			// While updating an account, attachment fields may also be empty
			APIRequest apiRequest = APIContext.getAPIRequest();
			if (apiRequest != null && apiRequest.entity != null && apiRequest.entity.getName().equals("account")
					&& apiRequest.operation == EntityOperation.UPDATE)
			{
				// OR-ing a comparison against null onto the range criteria lets a row pass either
				// the inherited range or that null test.
				returnCrit = returnCrit.or(new Criteria(Column.getColumn(tabName, colName), null, 0));
			}
		}

		return returnCrit;
	}
}
