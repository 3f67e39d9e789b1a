/*
 * A singleton portal-settings provider whose getMaxHelpDeskCount combines the licensed portal
 * count with the ESM global config MAX_HELPDESK_COUNT.
 */
package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPMDHSettings extends MSPMDHSettings{
	
	private static Logger out = Logger.getLogger(SCPMDHSettings.class.getName());

	private static class ObjectHolder
	{
		public static SCPMDHSettings instance = null;

		static
		{
			try
			{
				instance = new SCPMDHSettings();
			}
			catch (final Exception e)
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
	 * The license wins when larger; otherwise config applies, capped at 30. License 50, config 40
	 * gives 50; license 10, config 40 gives 30; license 10, config 20 gives 20. Without an MDH
	 * license the licensed count is 1.
	 */
	public Long getMaxHelpDeskCount() throws Exception {
		Long portalCountByLicense = MDHLicense.getInstance().isMDHLicense() ? Long.parseLong((String) Wield.getInstance().getModuleProperties("Portals").get("NoOfPortals")) : 1;
		final Long maxportalCountGC =  Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"));
		if (portalCountByLicense > maxportalCountGC) {
			return portalCountByLicense;
		} else if (maxportalCountGC > 30l) {
			return 30l;
		} else {
			return maxportalCountGC;
		}
	}
}
