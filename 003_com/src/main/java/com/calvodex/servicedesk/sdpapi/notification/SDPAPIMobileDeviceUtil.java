/*
 * Keeps in-memory lists of registered mobile push devices in two maps, production and sandbox,
 * keyed by user id, separator and device type. loadCache fills both maps from MobileNotifications
 * rows selected by ISREGISTERED. registerDevice and unregisterDevice write the table and then
 * rebuild both maps through initMobileDevicesCache. Getters read only the maps, so they show the
 * table as it was at the last rebuild. The singleton is built lazily under a class lock, and its
 * constructor performs the first load.
 */
package com.calvodex.servicedesk.sdpapi.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SDPAPIMobileDeviceUtil {
	private static final MessageUtil MESSAGE_UTIL = MessageUtil.getInstance();
	private static SDPAPIMobileDeviceUtil mobileDeviceUtil = null;
	/**
	 * Constant names become part of cache keys via string concatenation, e.g. user 42 on iOS gives
	 * "42####----####apple".
	 */
	public static enum DeviceType {
		apple,android
	}

	// userId + separator + deviceType -> device info list
	private Map<String, ArrayList<DeviceInfo>> prodUserDeviceCache = null;
	// userId + separator + deviceType -> device info list
	private Map<String, ArrayList<DeviceInfo>> sandboxUserDeviceCache = null;

	private final String separator = "####----####";

	/**
	 * Pairs a push token with the app bundle it was registered from; both fields are final.
	 */
	public static class DeviceInfo {
		public final String deviceToken;
		public final String bundleId;

		public DeviceInfo(String deviceToken, String bundleId) {
			this.deviceToken = deviceToken;
			this.bundleId = bundleId;
		}
	}

	private static Logger logger = Logger.getLogger(SDPAPIMobileDeviceUtil.class.getName());

	private SDPAPIMobileDeviceUtil() {
		initMobileDevicesCache();
	}

	/**
	 * Replaces both maps with new empty ones, then reloads, so each call rebuilds from the table.
	 * Code still holding an old map reference keeps the stale copy. Load errors are only printed,
	 * leaving the maps empty or partly filled.
	 */
	public void initMobileDevicesCache() {
		// With access order true, a get also moves a key to the newest position. After a put takes
		// the size to 1001, the least recently used key is dropped.
		prodUserDeviceCache = new LinkedHashMap<String, ArrayList<DeviceInfo>>(1001, 0.75F, true) { // access-ordered, keeps at most 1000 entries
			private static final long serialVersionUID = 1L;

			@Override
			public boolean removeEldestEntry(Map.Entry eldest) {
				return size() > 1000;
			}
		};
		// The wrapper synchronizes single calls; iterating it still needs a lock on the map.
		prodUserDeviceCache = Collections.synchronizedMap(prodUserDeviceCache);
		sandboxUserDeviceCache = new LinkedHashMap<String, ArrayList<DeviceInfo>>(101, 0.75F, true) { // access-ordered, keeps at most 100 entries
			private static final long serialVersionUID = 1L;

			@Override
			public boolean removeEldestEntry(Map.Entry eldest) {
				return size() > 100;
			}
		};
		sandboxUserDeviceCache = Collections.synchronizedMap(sandboxUserDeviceCache);

		try {
			loadCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void loadCache() throws Exception {
		Criteria registeredDevicesCrit = new Criteria(Column.getColumn("MobileNotifications", "ISREGISTERED"), true, 0);
		DataObject dataObject = DataAccessUtil.getInstance().get("MobileNotifications", registeredDevicesCrit);
		// No matching rows means no table in the result, and both maps stay empty.
		if (!dataObject.containsTable("MobileNotifications")) {
			return;
		}
		Iterator mobileRows = dataObject.getRows("MobileNotifications");
		while (mobileRows.hasNext()) {
			Row mobileRow = (Row) mobileRows.next();
			boolean isProduction = (boolean) mobileRow.get("ISPRODUCTION");
			Long userId = (Long) mobileRow.get("USERID");
			DeviceType deviceType = getDeviceType((String) mobileRow.get("OS"));
			String bundleId = (String) mobileRow.get("BUNDLE_ID");
			DeviceInfo deviceInfo = new DeviceInfo((String) mobileRow.get("DEVICEID"), bundleId);
			// Get-then-put appends to an existing list, so devices accumulate. Example: two
			// production iOS rows for user 7 give "7####----####apple" a list of two entries.
			ArrayList<DeviceInfo> devices = isProduction ? prodUserDeviceCache.get(userId + separator + deviceType)
					: sandboxUserDeviceCache.get(userId + separator + deviceType);
			if (devices == null) {
				devices = new ArrayList<>();
			}
			if (isProduction) {
				devices.add(deviceInfo);
				prodUserDeviceCache.put(userId + separator + deviceType, devices);
			} else {
				devices.add(deviceInfo);
				sandboxUserDeviceCache.put(userId + separator + deviceType, devices);
			}
		}
	}

	public static synchronized SDPAPIMobileDeviceUtil getInstance() {
		if (mobileDeviceUtil == null) {
			mobileDeviceUtil = new SDPAPIMobileDeviceUtil();
		}
		return mobileDeviceUtil;
	}

	/**
	 * The existing row is found by device id alone, so a known device is reassigned to userId and
	 * marked registered again; otherwise a new row is added. Properties is a Hashtable, so a null
	 * key or value in inputMap throws. Returns the row's UID.
	 */
	public Long registerDevice(Map inputMap, Long userId, SDPAPIForm apiForm) throws Exception {
		Properties props = new Properties();
		props.putAll(inputMap);
		logger.log(Level.INFO, "registering device ---> " + props + " userid ---> " + userId);
		DataObject deviceDO = getDeviceDO((String) props.getProperty("deviceid"), null);
		if (deviceDO.containsTable("MobileNotifications")) {
			Row deviceRow = deviceDO.getRow("MobileNotifications");
			setDevicePropsInRow(deviceRow, props, userId);
			deviceDO.updateRow(deviceRow);
			ResourcesUtil.getInstance().update(deviceDO);
		} else {
			Row deviceRow = new Row("MobileNotifications");
			setDevicePropsInRow(deviceRow, props, userId);
			deviceDO.addRow(deviceRow);
			ResourcesUtil.getInstance().add(deviceDO);
		}
		initMobileDevicesCache();
		// adding the success status to response
		if (apiForm != null) {
			apiForm.addOperationStatus("0", MESSAGE_UTIL.constructMSGForm("success", "sdp.api.notification.device.register.success")); // No I18N
		}
		return (Long) deviceDO.getFirstValue("MobileNotifications", "UID"); // No I18N
	}

	/**
	 * Matches on device id and user, and sets ISREGISTERED false rather than deleting the row.
	 * Returns null, with no status added to apiForm, when no row matches.
	 */
	public Long unregisterDevice(Map inputMap, Long userId, SDPAPIForm apiForm) throws Exception {
		Properties props = new Properties();
		props.putAll(inputMap);
		DataObject deviceDO = getDeviceDO((String) props.getProperty("deviceid"), userId);
		Row deviceRow = null;
		if (deviceDO.containsTable("MobileNotifications")) {
			deviceRow = deviceDO.getRow("MobileNotifications");
			deviceRow.set("ISREGISTERED", false);
			deviceDO.updateRow(deviceRow);
			ResourcesUtil.getInstance().update(deviceDO);
			initMobileDevicesCache();

			// adding the success status to response
			if (apiForm != null) {
				apiForm.addOperationStatus("0", deviceRow != null
						? MESSAGE_UTIL.constructMSGForm("success", "sdp.api.notification.device.unregister.success")
						: MESSAGE_UTIL.constructMSGForm("failure", "sdp.api.notification.device.failure")); // No I18N
			}
			return (Long) deviceRow.get("UID"); // No I18N
		}
		return null;
	}

	private void setDevicePropsInRow(Row deviceRow, Properties props, Long userId) {
		deviceRow.set("DEVICEID", props.get("deviceid")); // No I18N
		deviceRow.set("USERID", userId); // No I18N
		deviceRow.set("OS", props.get("os")); // No I18N
		deviceRow.set("OSVERSION", props.get("osversion")); // No I18N
		deviceRow.set("MODEL", props.get("model")); // No I18N
		// Accepts a Boolean or a string; Boolean.parseBoolean gives true only for "true" in any
		// case, and false for a missing value.
		deviceRow.set("ISPRODUCTION", props.get("isproduction") instanceof Boolean ? props.get("isproduction") : Boolean.parseBoolean((String) props.get("isproduction"))); // No I18N
		deviceRow.set("BUNDLE_ID", props.get("bundle_id")); // No I18N
		deviceRow.set("ISREGISTERED", true); // No I18N
	}

	private DataObject getDeviceDO(String deviceId, Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("MobileNotifications", "DEVICEID"), deviceId, 0); // No I18N
		if (userId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("MobileNotifications", "USERID"), userId, 0));
		}
		return DataAccessUtil.getInstance().get("MobileNotifications", criteria); // No I18N
	}

	/**
	 * Only the exact "iOS" and "Android" in any case are recognised; any other value returns null.
	 */
	private DeviceType getDeviceType(String os) {
		if ("iOS".equals(os)) {
			return DeviceType.apple;
		} else if ("Android".equalsIgnoreCase(os)) {
			return DeviceType.android;
		}
		return null;
	}

	/**
	 * Returns the cached list itself, not a copy, or null when the user has no such devices.
	 */
	public ArrayList<DeviceInfo> getAppleDevices(Long userId, boolean isProduction) {
		if (isProduction) {
			return prodUserDeviceCache.get(userId + separator + DeviceType.apple);
		} else {
			return sandboxUserDeviceCache.get(userId + separator + DeviceType.apple);
		}
	}

	/**
	 * Builds a new list holding only the tokens; bundle ids are dropped.
	 */
	public ArrayList<String> getAndroidDevices(Long userId, boolean isProduction) {
		Map<String, ArrayList<DeviceInfo>> cache = isProduction ? prodUserDeviceCache : sandboxUserDeviceCache;
		ArrayList<DeviceInfo> devices = cache.get(userId + separator + DeviceType.android);
		if (devices == null) {
			return null;
		}
		return devices.stream()
				.map(d -> d.deviceToken)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Returns the live synchronized map, so iterating it needs a lock on the map.
	 */
	public Map<String, ArrayList<DeviceInfo>> mobileRegisteredUsers(boolean isProduction) {
		if (isProduction) {
			return prodUserDeviceCache;
		} else {
			return sandboxUserDeviceCache;
		}
	}
}
