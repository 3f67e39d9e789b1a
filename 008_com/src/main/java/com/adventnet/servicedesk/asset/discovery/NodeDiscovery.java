package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.SDPDCScanBundle;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The scan of one device: the kinds of scan (DiscoveryTypeConstants), what is known of a device
 * (discovered workstations and networks, its ids in other applications), the device that could not
 * be scanned, and the desktop-management server's bulk scan.
 * The scanners that read a device over the network (WMI, SSH or telnet, SNMP, VMware) are outside
 * code that is not in the build, so a scan of a device answers ER_DISCOVERY_FAILURE and records the
 * device as failed; a scan whose data came in a file (XML) is read by XMLUtil.
 */
public class NodeDiscovery {

	private static final Logger LOGGER = Logger.getLogger(NodeDiscovery.class.getName());
	private static final NodeDiscovery INSTANCE = new NodeDiscovery();

	/** Whether the software of Solaris, AIX and Linux machines is scanned (set by the scan settings' action). */
	public static boolean scan_sw_linux = false;

	public static NodeDiscovery getInstance() {
		return INSTANCE;
	}

	/** The id of a kind of scan by its name, such as "DC Agent"; null for an unknown name. */
	public static Long getDiscoveryTypeConstant(String typeName) {
		try {
			return (Long) DBUtilities.getInstance().getResultObject("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), typeName, QueryConstants.EQUAL), "TYPEID");//No I18N
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "No scan type " + typeName, e);
			return null;
		}
	}

	/** The name of a kind of scan by its id. */
	public String getDiscoveryConstantString(Long typeId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPEID"), typeId, QueryConstants.EQUAL), "TYPENAME");//No I18N
	}

	/** The asset's id in the application that scanned it (the scan type named), or null. */
	public Long getOtherAppIdForAsset(Long resourceId, String scanTypeName) throws Exception {
		Criteria c = new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), resourceId, QueryConstants.EQUAL);//No I18N
		c = c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), getDiscoveryTypeConstant(scanTypeName), QueryConstants.EQUAL));//No I18N
		DataObject mapDO = DataAccessUtil.getInstance().get("Resources_OtherAppsMap", c);//No I18N
		return mapDO.containsTable("Resources_OtherAppsMap") ? (Long) mapDO.getFirstValue("Resources_OtherAppsMap", "OTHERAPPID") : null;//No I18N
	}

	/** The asset that has the id in the application that scanned it (the scan type named), or null. */
	public Long getResourceIdForOtherAppId(Long otherAppId, String scanTypeName) throws Exception {
		Criteria c = new Criteria(Column.getColumn("Resources_OtherAppsMap", "OTHERAPPID"), otherAppId, QueryConstants.EQUAL);//No I18N
		c = c.and(new Criteria(Column.getColumn("Resources_OtherAppsMap", "SCANTYPE"), getDiscoveryTypeConstant(scanTypeName), QueryConstants.EQUAL));//No I18N
		DataObject mapDO = DataAccessUtil.getInstance().get("Resources_OtherAppsMap", c);//No I18N
		return mapDO.containsTable("Resources_OtherAppsMap") ? (Long) mapDO.getFirstValue("Resources_OtherAppsMap", "RESOURCEID") : null;//No I18N
	}

	/** The CI of the asset that another application (a scan type, e.g. "DC Agent") knows by that id; null for none. */
	public Long getCIIDForOtherAppId(Long otherAppId, String scanTypeName) throws Exception {
		Long resourceId = getResourceIdForOtherAppId(otherAppId, scanTypeName);
		return resourceId == null ? null : com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getCIIDForResourceId(resourceId);
	}

	/** Scans the discovered workstations (those with system details) again, each on its own; a failed one is kept as failed. */
	public void rediscoverWorkstations() throws Exception {
		DataObject wsDO = DataAccessUtil.getInstance().get("SystemInfo", (Criteria) null);//No I18N
		java.util.Iterator<?> rows = wsDO.getRows("SystemInfo");//No I18N
		String auditToken = "REDISCOVER_" + System.currentTimeMillis();//No I18N
		while (rows.hasNext()) {
			Long wsId = (Long) ((com.adventnet.persistence.Row) rows.next()).get("WORKSTATIONID");//No I18N
			try {
				scanDevice(wsId, true, auditToken, null, "Rediscover");//No I18N
			} catch (ServiceDeskException e) {
				LOGGER.log(Level.INFO, "Workstation {0} not rediscovered: {1}", new Object[]{wsId, e.getMessage()});//No I18N
			}
		}
	}

	/** A scan of a known workstation (scan now, a scheduled scan): the device's name and kind are read from its id. */
	public void scanDevice(Long wsId, boolean isScheduledScan, String auditToken, javax.servlet.http.HttpServletRequest request, String scanType) throws Exception {
		scanDevice(new DiscoveryObject(wsId), (Long) null, null, null, null, false, true, auditToken, scanType);
	}

	public boolean isNodeAlreadyDiscovered(String nodeName) throws Exception {
		return AssetUtil.getInstance().getWorkstationId(nodeName, null, Boolean.FALSE) != null;
	}

	public boolean isNetworkAlreadyDiscovered(String networkName) throws Exception {
		return DBUtilities.getInstance().getResultObject("DiscoveryConfiguration", new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKADDRESS"), networkName, QueryConstants.EQUAL), "NETWORKID") != null;//No I18N
	}

	/**
	 * The SQL Server editions of a workstation's software are read by the WMI scan, which is not in
	 * the build; the scanned list stays as the scan gave it.
	 */
	public void updateSQLEditions(DataObject scannedSwInfo, DataObject swInfo, String workstationName) {
		LOGGER.log(Level.FINE, "No SQL Server editions read for {0}", workstationName);
	}

	/** A scan of the device over the network (domain, network or list view scan), with the credential chosen, if any. */
	public void scanDevice(DiscoveryObject disObj, Long credentialId, Long domainId, Long networkId, Long siteId, boolean isNetworkScan, boolean isRescan, String auditToken, String scanType) throws Exception {
		failScan(disObj, domainId, networkId, siteId, auditToken, scanType);
	}

	/**
	 * A scan whose data came as an XML document (stand-alone audit, script scan, scan at boot, an agent's scan): its
	 * hardware and software, as XMLUtil reads them, update the workstation that AssetUtil.handleScanData finds for it, or are
	 * added as a new workstation (which meets the licence's device count). A software already known by its name keeps its id;
	 * a new one goes into the software list with the workstation's add or update, so a refused device leaves none.
	 */
	public void scanDevice(DiscoveryObject disObj, Document xmlDocument, Long siteId, String auditToken, String scanType) throws Exception {
		XMLUtil xmlUtil = XMLUtil.getInstance();
		boolean isDelta = xmlUtil.isDeltaData(xmlDocument);
		DataObject wsDO = DiscoveryUtil.getInstance().constructDataObject(xmlUtil.getHardwareInfo(xmlDocument), disObj.getDeviceName(), siteId, isDelta);
		DataObject swDO = DataAccessUtil.getInstance().fillGeneratedValues(DiscoveryUtil.getInstance().getSoftwareInfo(xmlDocument, null));
		Iterator<?> swRows = swDO.getRows("SoftwareList");//No I18N
		while (swRows.hasNext()) {
			Row listRow = (Row) swRows.next();
			Long swId = SoftwareUtil.getInstance().getSoftwareId((String) listRow.get("SOFTWARENAME"));//No I18N
			if (swId != null) {
				swDO.deleteRow(listRow);
				swDO.set("SoftwareInfo", "SOFTWAREID", swId, new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), listRow.get("SOFTWAREID"), QueryConstants.EQUAL));//No I18N
			}
		}
		wsDO.merge(swDO);
		wsDO.set("SoftwareInfo", "WORKSTATIONID", wsDO.getFirstValue("SystemInfo", "WORKSTATIONID"));//No I18N
		Long scanTypeId = getDiscoveryTypeConstant(scanType);
		Hashtable<String, Object> deltaHash = new Hashtable<String, Object>();
		deltaHash.put("AGENTTASKINFO", wsDO);//No I18N
		Row auditRow = new Row("AuditHistory");//No I18N
		auditRow.set("AUDITTIME", System.currentTimeMillis());//No I18N
		auditRow.set("AUDITSTATUS", "SUCCESS");//No I18N
		Vector<?> changes = AssetUtil.getInstance().handleScanData(wsDO, siteId == null ? null : siteId.toString(), auditToken, auditRow, isDelta, deltaHash, scanTypeId, null, false,
				xmlUtil.getOtherAppMachineId(xmlDocument));
		Long deviceId = (Long) wsDO.getFirstValue("SystemInfo", "WORKSTATIONID");//No I18N
		disObj.setDeviceId(deviceId);
		if (changes == null && !isDelta) {
			AssetUtil.getInstance().addAudit(deviceId, "SUCCESS", null, auditToken, 0, scanTypeId, null);//No I18N
		}
	}

	private void failScan(DiscoveryObject disObj, Long domainId, Long networkId, Long siteId, String auditToken, String scanType) throws Exception {
		ServiceDeskException sde = new ServiceDeskException("No scanner for the scan type " + scanType + " in this build");//No I18N
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DISCOVERY_FAILURE"));//No I18N
		Long deviceId = addUpdateFailedDevices(disObj, domainId, networkId, siteId, sde);
		DataObject auditDO = AssetUtil.getInstance().addAudit(deviceId, "FAILED", sde.getMessage(), auditToken, sde.getErrorCode(), getDiscoveryTypeConstant(scanType), null);//No I18N
		if (auditDO != null && auditDO.containsTable("AuditHistory")) {//No I18N
			disObj.setAuditId((Long) auditDO.getFirstValue("AuditHistory", "AUDITID"));//No I18N
		}
		throw sde;
	}

	/**
	 * Keeps the device that could not be scanned (added as a workstation when it is new, in store, of the Workstation
	 * product type's unknown model, as a discovery adds one); its id.
	 */
	public Long addUpdateFailedDevices(DiscoveryObject disObj, Long domainId, Long networkId, Long siteId, ServiceDeskException sde) throws Exception {
		Long deviceId = disObj.getDeviceId();
		DataObject wsDO = ResourcesUtil.getInstance().constructDataObject();
		if (deviceId == null) {
			wsDO.addRow(new Row("Resources"));//No I18N
			wsDO = DataAccessUtil.getInstance().fillGeneratedValues(wsDO);
			Row resourceRow = wsDO.getFirstRow("Resources");//No I18N
			resourceRow.set("RESOURCENAME", disObj.getDeviceName());//No I18N
			resourceRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));//No I18N
			AssetUtil assetUtil = AssetUtil.getInstance();
			resourceRow.set("COMPONENTID", assetUtil.getComponentDefIdForDiscovery("Unknown Workstation", null, assetUtil.getComponentTypeId(assetUtil.getEditedProductType("Workstation"))));//No I18N
			wsDO.updateRow(resourceRow);
			Row siRow = new Row("SystemInfo");//No I18N
			siRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));//No I18N
			siRow.set("WORKSTATIONNAME", disObj.getDeviceName());//No I18N
			wsDO.addRow(siRow);
		}
		DataObject added = AssetUtil.getInstance().addOrUpdateFaieldWS(wsDO, disObj.getDeviceName(), deviceId, siteId);
		if (deviceId == null && added != null && added.containsTable("Resources")) {//No I18N
			deviceId = (Long) added.getFirstValue("Resources", "RESOURCEID");//No I18N
			disObj.setDeviceId(deviceId);
		}
		LOGGER.log(Level.INFO, "Device {0} could not be scanned: {1}", new Object[]{disObj.getDeviceName(), sde.getMessage()});//No I18N
		return deviceId;
	}

	/** Asks the desktop-management server to scan the bundle's computers. */
	public void launchBulkScanInDC(SDPDCScanBundle bundle) throws Exception {
		List<Long> dcResourceIds = bundle.getAllDCResourceIds();
		if (dcResourceIds == null || dcResourceIds.isEmpty()) {
			return;
		}
		JSONObject response = new DCAPIChannel().initiateBulkWorkstationScan(dcResourceIds, bundle.getApiKey());
		if (response != null && response.has("errorMsg")) {//No I18N
			throw new ServiceDeskException(response.optString("errorMsg"));//No I18N
		}
	}

	/**
	 * The credential's rows: Credentials with its password (PasswordInfo) and the rows of its protocol (SSH/Telnet,
	 * SNMP with its community string, SNMP v3 with its authentication and encryption passwords, HTTP, remote desktop,
	 * SCCM), the password rows under the aliases CommunityString, AuthenticationPwd and EncryptionPwd; empty for none.
	 */
	public DataObject getCredentialsDataObject(long credentialId) throws Exception {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("Credentials"));
		String[] id = {"CREDENTIALID"};
		query.addJoin(new com.adventnet.ds.query.Join("Credentials", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		for (String table : new String[]{"SshTelnetCredentials", "SnmpCredentials", "SnmpV3Credentials", "HttpCredentials", "RdsCredentials", "SCCMCredentials"}) {
			query.addJoin(new com.adventnet.ds.query.Join("Credentials", table, id, id, com.adventnet.ds.query.Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.addJoin(new com.adventnet.ds.query.Join(com.adventnet.ds.query.Table.getTable("SnmpCredentials"), com.adventnet.ds.query.Table.getTable("PasswordInfo", "CommunityString"), new String[]{"COMMUNITYSTRINGID"}, new String[]{"PASSWORDID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join(com.adventnet.ds.query.Table.getTable("SnmpV3Credentials"), com.adventnet.ds.query.Table.getTable("PasswordInfo", "AuthenticationPwd"), new String[]{"AUTHENTICATIONPWD"}, new String[]{"PASSWORDID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join(com.adventnet.ds.query.Table.getTable("SnmpV3Credentials"), com.adventnet.ds.query.Table.getTable("PasswordInfo", "EncryptionPwd"), new String[]{"ENCRYPTIONPWD"}, new String[]{"PASSWORDID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		for (String table : new String[]{"Credentials", "PasswordInfo", "CommunityString", "AuthenticationPwd", "EncryptionPwd"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), credentialId, QueryConstants.EQUAL));
		return DBUtilities.getInstance().getRows(query);
	}
}
