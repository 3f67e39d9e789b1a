/*
 * A singleton license provider that counts technicians globally instead of per helpdesk when the
 * global technician-count license is on, and otherwise defers to the parent. Both the count and a
 * per-user portal tally come from the same query: active organization users of type
 * OrganizationUser, joined from AaaUser through SDUser, AaaLogin and PortalUsers to
 * PortalTechnicians. Each result is cached under its own key and registered with SDUser,
 * PortalTechnicians and AaaLogin as dependent tables. License details in global mode also carry
 * the NoOfUsers license property.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.SCPUserAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPMDHLicense extends MDHLicense
{
	private static Logger logger = Logger.getLogger(MDHLicense.class.getName());

	/**
	 * Holder idiom: the instance is built when getInstance first touches this class, and if the
	 * constructor throws, the error is logged and getInstance returns null from then on.
	 */
	private static class ObjectHolder
	{
		public static SCPMDHLicense instance = null;

		static
		{
			try
			{
				instance = new SCPMDHLicense();
			}
			catch (final Exception e)
			{
				logger.log(Level.SEVERE, "Unable to instantiate class for SCPMDHLicense:", e);
			}
		}
	}

	public static SCPMDHLicense getInstance()
	{
		return ObjectHolder.instance;
	}

	/**
	 * In global mode helpdeskID is ignored and the count spans all helpdesks. It is the number of
	 * SDUser rows the query returns, so three matching users cache "3" and return 3.
	 */
	@Override
	public int getTechnicianCount(final Long helpdeskID) throws Exception {
		if (!ServiceDeskUtil.isSCPGlobalTechCountLicense()) {
			return super.getTechnicianCount(helpdeskID);
		}
		final SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		final ArrayList<String> dependentTables = new ArrayList<String>();
		dependentTables.add("SDUser");
		dependentTables.add("PortalTechnicians");
		dependentTables.add("AaaLogin");

		// The count is cached as a String and parsed on return, so a cache hit skips the query
		// entirely.
		String orgLoginCount  = (String) cacheRepository.getFromCache("ORGUSER_LOGIN_COUNT");

		if (orgLoginCount == null) {
			final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));

			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));

			sqImpl.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			sqImpl.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
			sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 2));
			sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 2));

			Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), SCPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), 0));
			sqImpl.setCriteria(cri);

			final DataObject techDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
			int size = techDO.size("SDUser");
			if(size < 0) {
				orgLoginCount = "0";
			}
			orgLoginCount = Integer.toString(size);
			// Stored with the dependent tables so the cache entry is tied to the tables the count
			// is read from.
			cacheRepository.addToCache("ORGUSER_LOGIN_COUNT",orgLoginCount, dependentTables);
		}

		return Integer.parseInt(orgLoginCount);
	}

	/**
	 * Not gated by the global-license flag, unlike the overrides here. The cached map is keyed by
	 * PortalTechnicians USERID, and each value is how many PortalTechnicians rows that user has.
	 */
	public HashMap<Long, Long> getTechniciansToNumberOfPortalsAvailable() throws Exception {
		final SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		final ArrayList<String> dependentTables = new ArrayList<String>();
		dependentTables.add("SDUser");
		dependentTables.add("PortalTechnicians");
		dependentTables.add("AaaLogin");

		HashMap<Long, Long> loginTechIdToPortalCount  = (HashMap<Long, Long>) cacheRepository.getFromCache("ORGUSER_LOGIN_TECHS_TO_PORTAL_COUNT");

		// An empty cached map counts as a miss, so when no technicians match, the query runs again
		// on every call.
		if (loginTechIdToPortalCount == null || loginTechIdToPortalCount.isEmpty())
		{
			final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));

			sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));

			sqImpl.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
			sqImpl.addJoin(new Join("AaaUser", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
			sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" }, new String[] { "USERID" }, 2));
			sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 2));

			Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), SCPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), 0));
			sqImpl.setCriteria(cri);

			loginTechIdToPortalCount = new HashMap<>();

			final DataObject techDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
			// With no PortalTechnicians rows the map stays empty and is still cached.
			if (techDO.containsTable("PortalTechnicians")) {
				Iterator itr = techDO.getRows("PortalTechnicians");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long userId = row.getLong("USERID");
					// Each row adds one to its user's tally; rows with USERID 5, 5 and 7 give
					// {5=2, 7=1}.
					loginTechIdToPortalCount.put(userId, loginTechIdToPortalCount.getOrDefault(userId, 0L) + 1);
				}
			}

			cacheRepository.addToCache("ORGUSER_LOGIN_TECHS_TO_PORTAL_COUNT", loginTechIdToPortalCount, dependentTables);
		}
		return loginTechIdToPortalCount;
	}

	/**
	 * In global mode the parent's details are kept, and NoOfUsers is overwritten with the license
	 * property only when that property exists.
	 */
	@Override
	public JSONObject getLicenseDetails(String key, Long helpdeskID) {
		if (!ServiceDeskUtil.isSCPGlobalTechCountLicense()) {
			return super.getLicenseDetails(key, helpdeskID);
		}
		JSONObject licenseDetails = super.getLicenseDetails(key, helpdeskID);
		ConcurrentHashMap licenseProps = getLicenseProperties();
		if (licenseProps.containsKey("NoOfUsers")) {
			licenseDetails.put("NoOfUsers", licenseProps.get("NoOfUsers"));
		}
		return licenseDetails;
	}
}
