package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for asset views. setWSDetails gathers everything the workstation or resource detail page
 * shows and publishes it as request attributes.
 */
public class AssetUtil {

	/**
	 * Collects the hardware, user, ownership, lease and audit details of a
	 * workstation or resource and sets them up as request attributes.
	 *
	 * @param wsId
	 *            Workstation id to be processed
	 * @param request
	 *            Servlet request to be used in the method to set up the
	 *            attributes.
	 * @throws Exception
	 *             any error occurred in this method
	 */
	public void setWSDetails(Long wsId, HttpServletRequest request) throws Exception{
		HashMap wsDetailsHash = new HashMap();
		
		// The caller must set the "isWorkstation" attribute before this runs. Unboxing a missing
		// attribute throws a NullPointerException.
		boolean isWorkstation = (Boolean) request.getAttribute("isWorkstation");

		DataObject currentHWData = null;
		DataObject lastAuditData = null;
		
		if(isWorkstation){
			currentHWData = AssetUtil.getInstance().getWorkstationInfo(wsId);
			// VM host and guest rows are merged into the hardware data, so the VMHosts and VMInfo
			// checks below see them.
			DataObject vmDO = getHWInfo(new String[]{"VMHosts","VMInfo"},wsId);
			if(!vmDO.isEmpty()){
				currentHWData.merge(vmDO);
			}
		} // end of workstation details
		else {
			// For a plain resource, the hardware data is the resource details object itself, which
			// is reused as resourceDetailsDO further down.
			currentHWData = AssetUtil.getInstance().getResourceDetails(wsId);
		}

		request.setAttribute("currentHWData", currentHWData);
		// The same DataObject is published under two attribute names, "currentHWData" and
		// "wsdetails".
		request.setAttribute("wsdetails", currentHWData);
		String name=null; // Workstation Name
		//====== System details ==========
		String mbRamMemory = "-";
		String mbVirtualMemory = "-";
		String address = null;
		String product = null;
		String state = null;
		String resourceTag = null;
		String resourceSlNo = null;
		String barCode = null;
		String vendorName = null;
		String acqDate = null;
		String expDate = null;
		String warrantyExpDate = null;
		String partno = null;
		String POnumber = null;
		String leaseStart = null;
		String leaseEnd = null;
		String region = null;
		String site = null;
		String location = null;
		String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
		String currentAssetValue = null;
		String componentTypeStr = null;
		String osName = "-";
		String ownerDetails = null;
		String scanStatus = null;
		String agentVersion = "-";
		String domainNameForSummary = "-";
		String loggedUser = "-";

		String cpuName = "";
		String serviceTag = "";
		String scanTime = "";
		String errorString = null;
		String errorMessage = null;

		String ownerType = null;
		String ownerName = null;
		String ownerId = null;
		String vmHostName=null;
		String scanType = "-"; //NO I18N
		String scanMode = "-"; //NO I18N

		// ===== end of system details ======
		
                Double currentBookValue = ((Double) AssetCostUtil.getInstance().getAssetCostsAsHashMap(wsId).get("CurrentCost"));

		boolean displayPONo = false;
		boolean displayLocation = false;
		boolean isAssociated = false;
		boolean isWSInExpiredDisposedState = false;
		boolean isServer = false;
		boolean isAgentInstalled = false;
		boolean isHost= false;
		boolean isSoftware = false;
		boolean isPersonal = false;
		boolean isVirtual = false;
		boolean isDelta = false;
		boolean isScanEnabled = false;
		
		
		Long poId = null;
		Long componentTypeID = null;
		Long siteId = null;
		Long userId = null;
		Long componentId = null;
		Long vmHostId = null ;
		Row resourceRow = null;
		
		Row systemInfoRow = null;
		Row memoryInfoRow = null;
		Row processorInfoRow = null;
		Row keyboardInfoRow = null;
		Row monitorInfoRow = null;
		Row networkDomainInfoRow = null;
		Row resourceLeaseRow = null;
		Row componentTypeRow = null;
		Row osInfoRow = null;

		if (currentHWData.containsTable("SystemInfo")) {
			systemInfoRow = currentHWData.getFirstRow("SystemInfo");
			// ISSERVER and ISAGENTINSTALLED are unboxed directly, so a SystemInfo row with either
			// value null throws.
			isServer = ((Boolean) systemInfoRow.get("ISSERVER")).booleanValue();
			isAgentInstalled = ((Boolean) systemInfoRow.get("ISAGENTINSTALLED")).booleanValue();
			loggedUser = (String) systemInfoRow.get("LOGGEDUSER");
			serviceTag = (String) systemInfoRow.get("SERVICETAG");
		} // end of systeminfo table

		if (currentHWData.containsTable("ComponentType")) {
			componentTypeRow = currentHWData.getFirstRow("ComponentType");
			componentTypeStr = (String) componentTypeRow.get("COMPONENTTYPENAME");
			componentTypeID = (Long) componentTypeRow.get("COMPONENTTYPEID");
		} // end of Component Type table

		if (currentHWData.containsTable("OsInfo")) {
			osInfoRow = currentHWData.getFirstRow("OsInfo");
			osName = (String) osInfoRow.get("OSNAME");
		} // end of OsInfo Table
		
		if(currentHWData.containsTable("VMHosts")){
			isHost=true;
		}
		if(currentHWData.containsTable("VMInfo")){
			isVirtual = true;
			vmHostId = (Long) currentHWData.getFirstValue("VMInfo", "HOSTID");
			if(vmHostId != null){
				// Looks up the host's workstation name by the HOSTID of this virtual machine. A
				// guest with no host id keeps vmHostName null.
				vmHostName = (String) DBUtilities.getInstance().getResultObject("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"),vmHostId,0), "WORKSTATIONNAME");
			}
		}
		
		if (currentHWData.containsTable("MemoryInfo")) {
			memoryInfoRow = currentHWData.getFirstRow("MemoryInfo");
			Long ramMemory = (Long) memoryInfoRow.get("TOTALMEMORY");
			// A null memory value keeps the "-" placeholder instead of a converted string.
			if(ramMemory != null) {
			    mbRamMemory = convertKilobyteIntoDisplayString(ramMemory);
			    }
			
			ramMemory = (Long) memoryInfoRow.get("VIRTUALMEMORY");			
			if(ramMemory != null) {
			    mbVirtualMemory = convertKilobyteIntoDisplayString(ramMemory);
			    }
		} // end of memoryinfo table

		if (currentHWData.containsTable("ProcessorInfo")) {
			processorInfoRow = currentHWData.getFirstRow("ProcessorInfo");
			cpuName = (String)processorInfoRow.get("CPUNAME");
		} // end of ProcessorInfo
		
		if (currentHWData.containsTable("KeyboardInfo")) {
			keyboardInfoRow = currentHWData.getFirstRow("KeyboardInfo");
		} // end of KeyBoardInfo

		if (currentHWData.containsTable("MonitorInfo")) {
			monitorInfoRow = currentHWData.getFirstRow("MonitorInfo");
		} // end of MonitorInfo

		if (currentHWData.containsTable("NetworkDomainInfo")) {
			networkDomainInfoRow = currentHWData.getFirstRow("NetworkDomainInfo");
			
		} // end of NetworkDomainInfo Table

		DataObject driveInfo = currentHWData.getRows("DriveInfo");

		DataObject physicalDriveInfo = currentHWData.getRows("PhysicalDriveInfo");

		DataObject hardDiskInfo = currentHWData.getRows("HardDiskInfo");

		DataObject mouseInfo = currentHWData.getRows("MouseInfo");

		DataObject networkInfo = currentHWData.getRows("NetworkInfo");

		DataObject networkDNSInfo = currentHWData.getRows("NetworkDnsInfo");

		DataObject userData = AssetUtil.getInstance().getUserInfoForWS(wsId);
		Row userRow = null;
		Row userContactRow = null;
		if(userData.containsTable("AaaUser")){
			userRow = userData.getFirstRow("AaaUser");
			userId = (Long) userRow.get("USER_ID");
		}
		if(userData.containsTable("AaaContactInfo")){
			userContactRow = userData.getFirstRow("AaaContactInfo");
		}
		Row userInfoRow = null;
		if(userData.containsTable("SystemUserInfo")){
			userInfoRow = userData.getFirstRow("SystemUserInfo");
		}
		Row deptRow = null;
		if(userData.containsTable("DepartmentDefinition")){
			deptRow = userData.getFirstRow("DepartmentDefinition");
		}
		Row domainRow = null;
		if(currentHWData.containsTable("SystemInfoDomain")){
			domainRow = currentHWData.getFirstRow("SystemInfoDomain");
			// The SystemInfoDomain row only supplies the domain id. domainRow is then reset to the
			// DomainInfo row, or left null when no domain data is found.
			Long domainId = (Long) domainRow.get("DOMAINID");
			DataObject domainDo = AssetUtil.getInstance().getDomainInfo(domainId);
			domainRow = null;
			if(!domainDo.isEmpty()){
				domainRow = domainDo.getFirstRow("DomainInfo");
			}
		}
		
		Row computerGroupRow = null;
		String computerGroup = "-"; //no i18n
		if(currentHWData.containsTable("ComputerGroups")){
			computerGroupRow = currentHWData.getFirstRow("ComputerGroups");
			computerGroup = computerGroupRow.getString("NAME");
		}

		DataObject resourceDetailsDO = null;
		
		// A workstation's hardware data holds no resource tables, so they are fetched separately.
		// A non-workstation reuses the object loaded above.
		if(isWorkstation){
			resourceDetailsDO = AssetUtil.getInstance().getResourceDetails(wsId);
		}
		else {
			resourceDetailsDO = currentHWData;
		}
		Long resourceId = null;
		Long ciId = null;
		if (resourceDetailsDO.containsTable("Resources")) {
			resourceRow = resourceDetailsDO.getFirstRow("Resources");
			name = (String) resourceRow.get("RESOURCENAME");
			componentId = (Long) resourceRow.get("COMPONENTID");
			product = (String) resourceDetailsDO.getFirstValue("ComponentDefinition",
					"COMPONENTNAME");
			partno = (String) resourceDetailsDO.getFirstValue("ComponentDefinition","PARTNO");
			ciId = (Long)resourceRow.get("CIID");
			Long ciTypeid = CMDBUtil.getInstance().getCITypeId(ciId);
			request.setAttribute("ciTypeId",ciTypeid);
			if(partno == null) {
				partno = "-";
			    }
			state = (String) resourceDetailsDO.getFirstValue("ResourceState",
					"DISPLAYSTATE");
			// ISSCANENABLED is unboxed directly, so a resource without a ResourceState row throws
			// here.
			isScanEnabled = ((Boolean) resourceDetailsDO.getFirstValue("ResourceState",
					"ISSCANENABLED")).booleanValue();
			resourceId = (Long) resourceRow.get("RESOURCEID");
			resourceTag = (String) resourceRow.get("ASSETTAG");
			if(resourceTag == null || resourceTag.equals("")) {
				resourceTag = "-";
			    }
			resourceSlNo = (String) resourceRow.get("SERIALNO");
			if(resourceSlNo == null || resourceSlNo.equals("")) {
				resourceSlNo = "-";
			    }
			Long barCodeId = (Long) resourceRow.get("BARCODEID");
			if(barCodeId != null) {
				barCode = (String) resourceDetailsDO.getFirstValue("Barcodes", "BARCODE");
			    }
			if(barCode == null || barCode.equals("")) {
				barCode = "-";
			    }
			Long vendorId = (Long) resourceRow.get("VENDORID");
			if(vendorId != null) {
			vendorName = (String) AssetUtil.getInstance().getResultObject("SDOrganization", "NAME", "ORG_ID", vendorId);
			}
			else {
			vendorName = "-";
			}
			Long acqDateLong = (Long) resourceRow.get("ACQUISITIONDATE");
			// A stored date of 0 counts as unset and is shown as "-", the same as null.
			if(acqDateLong != null && acqDateLong.longValue() != 0) {
				acqDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil
								.getInstance().getUserId(), acqDateLong, "N/A");
			}
			else {
				acqDate = "-";
			}
			Long expiryDateLong = (Long) resourceRow.get("EXPIRYDATE");
			if (expiryDateLong != null && expiryDateLong.longValue() != 0) {
				expDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil
						.getInstance().getUserId(), expiryDateLong, "N/A");
			}
			else {
				expDate =  "-";
			}
			Long warrantyExpDatelong = (Long) resourceRow.get("WARRANTYEXPIRY");
			if (warrantyExpDatelong != null && warrantyExpDatelong.longValue() != 0) {
				warrantyExpDate = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), warrantyExpDatelong, "N/A"); //no i18n
			} else {
				warrantyExpDate = "-";
			}
			if (resourceDetailsDO.containsTable("ResourceOwner")) {
				ownerDetails = AssetUtil.getInstance().getOwnerDetails(resourceDetailsDO,request);
			}
			// ISPERSONAL is unboxed directly and must not be null.
			isPersonal = ((Boolean) resourceRow.get("ISPERSONAL")).booleanValue();
			address = (String) resourceRow.get("IPADDRESSES");
		}

		if (resourceDetailsDO.containsTable("PurchaseOrder")) {
			POnumber = (String) resourceDetailsDO.getFirstValue("PurchaseOrder", "POCUSTOMID");
			poId = (Long) resourceDetailsDO.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
			displayPONo = true;
		}
		// The purchase order number is shown only when both the custom number and the order id are
		// present. Otherwise the display flag is cleared.
		if (POnumber == null || poId == null) {
			displayPONo = false;
			POnumber = "-";
		}

		if (resourceDetailsDO.containsTable("ResourceLease")) {
			resourceLeaseRow = resourceDetailsDO.getFirstRow("ResourceLease");
			Long leaseStartLong = (Long) resourceLeaseRow.get("STARTTIME");
			// Unlike the acquisition, expiry and warranty dates, a lease time of 0 is still
			// formatted. Only null becomes "-".
			if(leaseStartLong != null) {
				leaseStart = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), leaseStartLong, "N/A");
			}
			else {
				leaseStart = "-";
			}
			Long leaseEndLong = (Long) resourceLeaseRow.get("ENDTIME");
			if(leaseEndLong != null) {
				leaseEnd = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), leaseEndLong, "N/A");
			}
			else {
				leaseEnd = "-";
			}
		}
		if (resourceDetailsDO.containsTable("ResourceLocation")) {
			Row resourceLocationRow = resourceDetailsDO.getFirstRow("ResourceLocation");
			if(resourceLocationRow.get("LOCATION") != null)
			{
			location = (String) resourceLocationRow.get("LOCATION"); //No I18N
			}
			// Location turns on the location display only when it holds a real value. Empty text,
			// the literal "null" and "-" do not count.
			if(location != null && !"".equals(location) && !location.equals("null") && !location.equals("-")) { //No I18N
				displayLocation = true;
			}
		}
		if (resourceDetailsDO.containsTable("RegionDefinition")) {
			region = (String) resourceDetailsDO.getFirstValue("RegionDefinition", "REGIONNAME");
			// Region and site turn on the location display whenever their table is present, even
			// if the name turns out empty.
			displayLocation = true;
			
		}
		if (resourceDetailsDO.containsTable("SDOrganization")) {
			site = (String) resourceDetailsDO.getFirstValue("SDOrganization", "NAME");
			siteId = (Long) resourceDetailsDO.getFirstValue("SDOrganization","ORG_ID");
			displayLocation = true;			
		}
		// Placeholders are filled in only after displayLocation is decided, so a "-" set here
		// never turns the display on.
		if(region == null || region.equals("")) {
			region = "-";
			}
		if(site == null || site.equals("")) {
			site = "-";
			}
		if(location == null || location.equals("")) {
			location = "-";
			}
		if (resourceDetailsDO.containsTable("ResourceAssociation")) {
			isAssociated = true;
		}

		if (currentBookValue != null && currentBookValue.doubleValue() != 0) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
			// A fixed US-symbol pattern always gives a dot decimal separator, no grouping and two
			// decimals. For example, 1234.5 becomes "1234.50" whatever the user's locale.
			NumberFormat nf = new DecimalFormat("############0.00", dfs);
			currentAssetValue = nf.format(new Double(currentBookValue.toString()));
		}
		else {
			currentAssetValue = "-";
			}
		
		if(currentHWData.containsTable("AgentInfo")){
			Row aiRow =  currentHWData.getFirstRow("AgentInfo");
			agentVersion = (String) aiRow.get("AGENTVERSION");
			if(agentVersion == null){
				agentVersion = "-";
			}
		}
		if(currentHWData.containsTable("SystemInfoDomain")){
			Row systemDomainRow = currentHWData.getFirstRow("SystemInfoDomain");
			Long domainId = (Long)systemDomainRow.get("DOMAINID");
			if(domainId != null){
				DataObject domainDO = AssetUtil.getInstance().getDomainInfo(domainId);
				if(!domainDO.isEmpty() && domainDO.containsTable("DomainInfo")){
					domainNameForSummary = (String) domainDO.getFirstValue("DomainInfo","DOMAINNAME");
				}
			}
		}
		
		// Owner fields are overwritten in order: department, then user, then parent asset. When
		// several tables are present, the last one wins.
		if (resourceDetailsDO.containsTable("DepartmentDefinition")) {
			Row depRow = resourceDetailsDO.getFirstRow("DepartmentDefinition");
			ownerName = (String)depRow.get("DEPTNAME");
			ownerId = (((Long)depRow.get("DEPTID")).toString());
			ownerType = "Dept";
		}

		if (resourceDetailsDO.containsTable("AaaUser")) {
			Row aaaUserRow = resourceDetailsDO.getFirstRow("AaaUser");
			ownerName = (String)aaaUserRow.get("FIRST_NAME");
			// The VIP flag is recorded only outside the asset build, and only when an SDUser row
			// exists.
			if(!ServiceDeskUtil.getInstance().isAssetBuild() && resourceDetailsDO.containsTable("SDUser")){
				Row sdRow = resourceDetailsDO.getFirstRow("SDUser");				
				Boolean isVIPUser = (Boolean) sdRow.get("ISVIPUSER");
				wsDetailsHash.put("ISVIPUSER", isVIPUser);
			}
			ownerId = (((Long)aaaUserRow.get("USER_ID")).toString());
			ownerType = "user";
		}
		
		if (resourceDetailsDO.containsTable("AssetToAssetResource")) {
			Row assetRow = resourceDetailsDO.getFirstRow("AssetToAssetResource");
			ownerName = (String)assetRow.get("RESOURCENAME");
			ownerId = (((Long)assetRow.get("RESOURCEID")).toString());
			ownerType = "Asset";
		}
		
		boolean isITAsset = false;
		if(resourceDetailsDO.containsTable("ResourceType") && resourceDetailsDO.containsTable("ResourceCategory")){
			Row resourceTypeRow = resourceDetailsDO.getFirstRow("ResourceType");
			String resourceType = (String) resourceTypeRow.get("TYPE");
			Row resourceCategoryRow = resourceDetailsDO.getFirstRow("ResourceCategory");
			String resourceCategory = (String) resourceCategoryRow.get("CATEGORY");
			// Both TYPE and CATEGORY must be non-null when their tables are present, because
			// equals is called on them.
			if(resourceType.equals("Asset") && resourceCategory.equals("IT")){
				isITAsset = true;
			}
		}
		
		// Audit history is loaded only for IT assets. For anything else, lastAuditData stays null
		// and the audit fields keep their defaults.
		if(isITAsset){
			lastAuditData = AuditUtil.getInstance().getLastAuditHistory(wsId);
		}
		
		if(lastAuditData!=null && !lastAuditData.isEmpty() && lastAuditData.containsTable("AuditHistory"))
		{
			Row auditHistoryRow = lastAuditData.getRow("AuditHistory");
			scanStatus = (String) auditHistoryRow.get("AUDITSTATUS");
			errorMessage = (String) auditHistoryRow.get("COMMENTS");
			scanTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) auditHistoryRow.get("AUDITTIME"), "N/A");
			Object temp = auditHistoryRow.get("ISDELTASCAN");//No I18N
			// A missing ISDELTASCAN value counts as a full scan (false).
			isDelta = (temp != null)?((Boolean)temp).booleanValue():false;
			if(lastAuditData.containsTable("discovertype")){
				Row scanTypeRow = lastAuditData.getRow("discovertype");
				scanType= (String) scanTypeRow.get("TYPENAME");
			}
			if(lastAuditData.containsTable("discovermode")){
				Row scanModeRow = lastAuditData.getRow("discovermode");
				scanMode = (String) scanModeRow.get("TYPENAME");
				// Turns the stored mode name into display text. For example, "Wmi mode" becomes
				// "Wmi scan" and then "WMI scan". replaceAll treats its first argument as a
				// regular expression.
				scanMode = scanMode.replaceAll("mode", "scan");//no i18n
				scanMode = scanMode.replaceAll("Wmi", "WMI");
			}

		}
		if(lastAuditData!=null && !lastAuditData.isEmpty() && lastAuditData.containsTable("AuditFailureInfo"))
		{
			Row errorRow = lastAuditData.getRow("AuditFailureInfo");
			// ERRORCODE is unboxed as an Integer and must be present on any AuditFailureInfo row.
			int errorCode = ((Integer) errorRow.get("ERRORCODE")).intValue();

			errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
			// The audit COMMENTS text takes priority. The message looked up by error code is used
			// only when no comment was recorded.
			if(errorMessage == null) {
				errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
			    }
		}
		request.setAttribute("lastAuditData", lastAuditData);
		
		// state comes only from the Resources branch above. Without a Resources row it is null,
		// and this line throws.
		isWSInExpiredDisposedState = state.equals("Expired") || state.equals("Disposed");

		String tableName = "Workstation_Fields";
		
		if(!isWorkstation){
			tableName = "Resource_Fields";
		}
		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields(tableName);
		if(udfVector.size() > 0) {
				TreeMap udfTreeMap = new TreeMap(new CompareImpl());
				// The comparator map created on the line above is replaced by the one returned
				// here, so its ordering is not applied to the result.
				udfTreeMap = ServiceDeskUtil.getInstance().getUDFColumValues(tableName, udfVector, wsId);
				if(udfTreeMap.size() > 0) {
					request.setAttribute("UDFViewProp", udfTreeMap); //NO I18N
					}
				}
				// A workstation is also a resource, so it shows both its workstation fields and
				// the resource-level user-defined fields, under separate attributes.
				if(isWorkstation){
				tableName = "Resource_Fields";
				Vector assetudfVector = ServiceDeskUtil.getInstance().getUserDefinedFields(tableName);
				if(assetudfVector.size() > 0) {
						TreeMap assetudfTreeMap = new TreeMap(new CompareImpl());
						assetudfTreeMap = ServiceDeskUtil.getInstance().getUDFColumValues(tableName, assetudfVector, wsId);
						if(assetudfTreeMap.size() > 0) {
							request.setAttribute("AssetUDFViewProp", assetudfTreeMap); //NO I18N
							}
						}
				} // for depreciation
				DepreciationUtil depUtilObj = new DepreciationUtil();
				if(depUtilObj.isSwOrConsumableType(componentId)) {
					isSoftware = true;
				}
				String clientOS = request.getHeader("User-Agent"); //NO I18N
				// The remote desktop choices depend on both the browser's User-Agent and the
				// target's OS name.
				ArrayList rdsList = getRDSMethods(clientOS, osName);
				request.setAttribute("rdsOptions", rdsList); //NO I18N
				request.setAttribute("webRDSId", WebRemoteUtil.getInstance().getRDSId("Web Remote")); //NO I18N
				
				// Readers of the "wsDetailsHash" attribute look these keys up by name, so a key
				// cannot be renamed here alone.
				wsDetailsHash.put("name", name);
				wsDetailsHash.put("mbRamMemory", mbRamMemory);
				wsDetailsHash.put("mbVirtualMemory", mbVirtualMemory);
				wsDetailsHash.put("address", address);
				wsDetailsHash.put("product", product);
				wsDetailsHash.put("state", state);
				wsDetailsHash.put("resourceTag", resourceTag);
				wsDetailsHash.put("resourceSlNo", resourceSlNo);
				wsDetailsHash.put("barCode", barCode);
				wsDetailsHash.put("acqDate", acqDate);
				wsDetailsHash.put("expDate", expDate);
				wsDetailsHash.put("warrantyExpDate", warrantyExpDate);
				wsDetailsHash.put("isPersonal", isPersonal);
				wsDetailsHash.put("partno", partno);
				wsDetailsHash.put("POnumber", POnumber);
				wsDetailsHash.put("leaseStart", leaseStart);
				wsDetailsHash.put("leaseEnd", leaseEnd);
				wsDetailsHash.put("region", region);
				wsDetailsHash.put("vendorName", vendorName);
				wsDetailsHash.put("site", site);
				wsDetailsHash.put("location", location);
				wsDetailsHash.put("currency", currency);
				wsDetailsHash.put("currentAssetValue", currentAssetValue);
				wsDetailsHash.put("displayPONo", displayPONo);
				wsDetailsHash.put("displayLocation", displayLocation);
				wsDetailsHash.put("isAssociated", isAssociated);
				// The software or consumable flag is published under the key
				// "isSWLicenseForAction", not "isSoftware".
				wsDetailsHash.put("isSWLicenseForAction", isSoftware);
				wsDetailsHash.put("isWSInExpiredDisposedState", isWSInExpiredDisposedState);
				wsDetailsHash.put("isServer", isServer);
				wsDetailsHash.put("isHost", isHost);
				wsDetailsHash.put("isAgentInstalled", isAgentInstalled);
				wsDetailsHash.put("poId", poId);
				wsDetailsHash.put("siteId", siteId);
				wsDetailsHash.put("userId", userId);
				wsDetailsHash.put("osName", osName);
				wsDetailsHash.put("componentTypeStr", componentTypeStr);
				wsDetailsHash.put("componentTypeID", componentTypeID);
				wsDetailsHash.put("ownerDetails", ownerDetails);
				wsDetailsHash.put("scanStatus", scanStatus);
				wsDetailsHash.put("agentVersion", agentVersion);
				wsDetailsHash.put("domainNameForSummary", domainNameForSummary);
				wsDetailsHash.put("loggedUser", loggedUser);
				wsDetailsHash.put("cpuName", cpuName);
				wsDetailsHash.put("serviceTag", serviceTag);
				wsDetailsHash.put("scanTime", scanTime);
				wsDetailsHash.put("errorString", errorString);
				wsDetailsHash.put("errorMessage", errorMessage);
				wsDetailsHash.put("ownerName", ownerName);
				wsDetailsHash.put("ownerId", ownerId);
				wsDetailsHash.put("ownerType", ownerType);
				wsDetailsHash.put("isITAsset", isITAsset);
				wsDetailsHash.put("isVirtual",isVirtual);
				wsDetailsHash.put("vmHostName",vmHostName);
				wsDetailsHash.put("vmHostId",vmHostId);
				wsDetailsHash.put("scanType",scanType);//No I18N
				wsDetailsHash.put("scanMode",scanMode);//No I18N
				wsDetailsHash.put("isDelta",isDelta);//No I18N
				wsDetailsHash.put("isScanEnabled",isScanEnabled);//No I18N

				request.setAttribute("wsDetailsHash", wsDetailsHash);
				request.setAttribute("resourceDetailsDO", resourceDetailsDO);
				request.setAttribute("ciId",ciId);
				request.setAttribute("computerGroup",computerGroup);
	}

}
