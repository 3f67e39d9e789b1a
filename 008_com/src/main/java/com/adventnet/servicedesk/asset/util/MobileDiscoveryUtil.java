/*
 * Turns a mobile device discovery XML document into asset records. discoverNode copies the
 * attributes of the MobilePlatform, DeviceInfo, SecurityInfo, restriction, application and
 * certificate elements into Properties objects. It then fills one DataObject with Resources,
 * MobileDevices and per-topic detail rows. A device is matched to a stored resource by UDID, then
 * by IMEI; unmatched devices get CI rows and are added through AssetUtil, and matched ones are
 * merged into their stored rows by updateAsset. The lookup helpers cache whole reference tables in
 * CacheManager, and addDeviceInfo must run before the other add methods because they read
 * RESOURCEID from its MobileDevices row.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileDiscoveryUtil {
/**
 * Lazily created single instance handed out by getInstance.
 */
private static MobileDiscoveryUtil util = null;
/**
 * Assigned by the private constructor, so it is set before any instance method can run.
 */
private static Logger logger;

private MobileDiscoveryUtil() throws Exception {

	logger = Logger.getLogger(MobileDiscoveryUtil.class.getName());
}

/**
 * Synchronized so that two threads making the first call at the same time still create only one
 * instance.
 */
public static synchronized MobileDiscoveryUtil getInstance() throws Exception {
	if (util == null) {
		util = new MobileDiscoveryUtil();
	}
	return util;
}

/**
 * Entry point for one discovered device. Each element loop below reassigns its Properties on every
 * pass, so only the attributes of the last matching element are kept: with two DeviceInfo
 * elements, the second one wins. If the MobilePlatform element has no usable UDID attribute, the
 * method throws before anything is written.
 */
public void discoverNode(Document xmlDocument) throws Exception {
NodeList mobilePlatformsList = xmlDocument.getElementsByTagName("MobilePlatform");//NO I18N
	Properties osProp = new Properties();
	Node node = null;
	if (mobilePlatformsList != null) {
		for (int i = 0; i < mobilePlatformsList.getLength(); i++) {
			node = mobilePlatformsList.item(i);
			osProp = getInfoProperty(node);
		}
	}
	// The Type attribute must be present, because os.equals is called on it further down.
	String os = (String) osProp.get("Type");//NO I18N
		NodeList deviceInfoList = xmlDocument.getElementsByTagName("DeviceInfo");//NO I18N
		Properties deviceProp = new Properties();
		if (deviceInfoList != null) {
			for (int i = 0; i < deviceInfoList.getLength(); i++) {
				node = deviceInfoList.item(i);
				deviceProp = getInfoProperty(node);
			}
		}
		
		NodeList securityInfoList = xmlDocument.getElementsByTagName("SecurityInfo");//NO I18N
		Properties securityProp = new Properties();
		if (securityInfoList != null) {
			for (int i = 0; i < securityInfoList.getLength(); i++) {
				node = securityInfoList.item(i);
				securityProp = getInfoProperty(node);
			}
		}

		NodeList restrictionsInfoList = xmlDocument.getElementsByTagName("Restrictions");//NO I18N
		// For android the restrictions come from a differently named element, which replaces the
		// Restrictions list read just above.
		if(os.equals("android")){
			restrictionsInfoList = xmlDocument.getElementsByTagName("AndoridRestrictions");//NO I18N
		}
		Properties restrictionsProp = new Properties();
		if (restrictionsInfoList != null) {
			for (int i = 0; i < restrictionsInfoList.getLength(); i++) {
				node = restrictionsInfoList.item(i);
				restrictionsProp = getInfoProperty(node);
			}
		}
		
		// Each InstalledApplicationList contributes one Properties per direct child named App,
		// compared without case; text and other child nodes are skipped by the name check.
		NodeList appInfoList = xmlDocument.getElementsByTagName("InstalledApplicationList");//NO I18N
		List appsList = new ArrayList();
		if (appInfoList != null) {
			for (int i = 0; i < appInfoList.getLength(); i++) {
				node = appInfoList.item(i);
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength(); j++) {
					Node childNode = childNodes.item(j);
					String nodeName = childNode.getNodeName();
					if (nodeName.equalsIgnoreCase("App")) {//NO I18N
						Properties appProp = getInfoProperty(childNode);
						appsList.add(appProp);
						
					}
				}
			}
		}
		
		// Certificates are gathered the same way as applications, from the direct children named
		// Certificate of each CertificateList element.
		NodeList certificateInfoList = xmlDocument.getElementsByTagName("CertificateList");//NO I18N
		List certificatesList = new ArrayList();
		if (certificatesList != null) {
			for (int i = 0; i < certificateInfoList.getLength(); i++) {
				node = certificateInfoList.item(i);
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength(); j++) {
					Node childNode = childNodes.item(j);
					String nodeName = childNode.getNodeName();
					if (nodeName.equalsIgnoreCase("Certificate")) {//NO I18N
						Properties certificateProp = getInfoProperty(childNode);
						certificatesList.add(certificateProp);
						
					}
				}
			}
		}
		
		
		// The UDID is read from the MobilePlatform attributes, not from DeviceInfo. A value that
		// is null, "--" or empty goes to the exception in the else branch.
		String devUDID = osProp.getProperty("UDID");
		logger.log(Level.INFO,"UDID Value is  :"+devUDID);
		Long resourceId = null;
		if(devUDID!=null && !"--".equals(devUDID) && !"".equals(devUDID)){
			// The IMEI lookup is only a fallback: it runs when no resource matched the UDID and
			// the IMEI is non-empty.
			resourceId = getDeviceResourceID(devUDID);
			String iMEI = deviceProp.getProperty("IMEI");
			logger.log(Level.INFO,"IMEI Value is  :"+iMEI);
			if(resourceId==null && iMEI!=null && !"".equals(iMEI)){
				resourceId = getDeviceResourceIDByIMEI(iMEI);
			}
			// addDeviceInfo has to come first, because addApplications, addSecurityInfo,
			// addCertificatesInfo and both restriction methods read the first MobileDevices row it
			// adds.
			DataObject mobileDeviceDO = ResourcesUtil.getInstance().constructDataObject();
			addDeviceInfo(osProp, deviceProp, mobileDeviceDO,resourceId);
			addApplications(appsList, mobileDeviceDO, osProp,resourceId);
			addSecurityInfo(securityProp, mobileDeviceDO);
			addCertificatesInfo(certificatesList, mobileDeviceDO);
			// Non-android restrictions go to MobileRestrictionsInfo, and android restrictions go
			// to AndroidRestrictionsInfo.
			if( ! os.equals("android")) {
				addRestrictionsInfo(restrictionsProp, mobileDeviceDO);
			}
			else {
				addAndroidRestrictionsInfo(restrictionsProp, mobileDeviceDO);
			}
			
			// A device with no stored match gets its CI rows and is added as a new workstation in
			// a transaction. A matched device is merged into its existing rows instead.
			if(resourceId==null){
				addCIInfo(mobileDeviceDO );
				AssetUtil.getInstance().addWorkstationInTransaction(mobileDeviceDO);
				
			}else{
				updateAsset(resourceId,mobileDeviceDO);
			}
		}else{
			throw new Exception("UDID not avilable");
		}

}

/**
 * Merges the rows built by discovery into the stored rows of the resource. For each table in
 * detailsDO, every new row is matched to a stored row by primary key. On a match, the non-key
 * values are copied over; with no match, the row is added. Stored rows of that table whose key
 * matches none of the new rows are deleted. The CI name is then synced and everything is saved
 * with one update.
 */
private void updateAsset(Long resourceId, DataObject detailsDO) throws Exception{
	DataObject assetDO = getMobileDeviceDetails(resourceId) ;
	// Stamps the known resource id on the new rows first, so that their RESOURCEID agrees with the
	// stored rows being compared.
	setResourceId(detailsDO,resourceId);
	if(detailsDO!=null){
		List tableNames = detailsDO.getTableNames();
	int size = tableNames.size();
	if (size > 0) {
		for (int i = 0; i < size; i++) {
			String tabName = (String) tableNames.get(i);
			TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tabName);
			PrimaryKeyDefinition primaryKeyDef = tabDef.getPrimaryKey();
			List<String> pksForTable = primaryKeyDef.getColumnList();
			Criteria criteriaUnwantedRowsInDB = null;
			Iterator tabRows = detailsDO.getRows(tabName);
			while(tabRows.hasNext()){
				Row tabRow = (Row) tabRows.next();
				Criteria pkCriteria = null;
				// Builds an AND of one condition per key column. RESOURCEID always uses the known
				// id, and the other columns use the new row's values: for a key of RESOURCEID and
				// K, the result is RESOURCEID = resourceId AND K = row's K.
				for (int j = 0; j < pksForTable.size(); j++) {
					String pkColumn = pksForTable.get(j);
					Object colValue = null;
					if (pkColumn.equals("RESOURCEID")) {
						colValue = resourceId;
					} else {
						colValue = tabRow.get(pkColumn);
					}
					if (pkCriteria == null) {
						pkCriteria = new Criteria(Column.getColumn(tabName, pkColumn), colValue, 0);
					} else {
						pkCriteria = pkCriteria
								.and(new Criteria(Column.getColumn(tabName, pkColumn), colValue, 0));
					}
					
				}
				
				if (pkCriteria != null) {
					Row dbAssetRow = (Row) assetDO.getRow(tabName, pkCriteria);
					if (dbAssetRow != null) {
						List columnsToBeUpdated = tabDef.getColumnNames();
						for(int j=0;j<columnsToBeUpdated.size();j++) {
							String columnName = (String) columnsToBeUpdated.get(j);
							// Only non-key columns are copied, and a null or empty discovered
							// value leaves the stored value alone. For example, a blank MODEL does
							// not erase a saved model.
							if(!pksForTable.contains(columnName)) {
								Object colValue = tabRow.get(columnName);
								if(colValue != null && !String.valueOf(colValue).equals("")) {
									dbAssetRow.set(columnName, colValue);
								}
							}
						}
						assetDO.updateRow(dbAssetRow);
					} else {
						// When no stored row has this key, the discovered row is added as a new
						// one.
						assetDO.addRow(tabRow);
					}

					// The negated key conditions are ANDed together. With discovered rows A and B
					// the result is NOT A AND NOT B, which selects a stored row C for deletion.
					Criteria tempCriteria = pkCriteria.negate();  //To delete the extra rows which are not present in discover network
					if(criteriaUnwantedRowsInDB == null)
					{
						criteriaUnwantedRowsInDB = tempCriteria;
					}
					else{
						criteriaUnwantedRowsInDB = criteriaUnwantedRowsInDB.and(tempCriteria);
					}	
				}
			} 
			
			// This stays null only when the table had no rows in detailsDO. Tables that detailsDO
			// does not contain at all are never visited, so their stored rows are left untouched.
			if(criteriaUnwantedRowsInDB != null) {
				Iterator toDeleteRows = assetDO.getRows(tabName, criteriaUnwantedRowsInDB);
				while(toDeleteRows.hasNext()) {
					Row toDeleteRow = (Row) toDeleteRows.next();
					assetDO.deleteRow(toDeleteRow);
				}
			}
		}
	}
	}
	
	
	// Keeps the CI name equal to the resource name, which addDeviceInfo may have just changed.
	// This assumes assetDO holds a Resources row.
	if(assetDO.containsTable("CI")) {
		Row resourceRow = assetDO.getFirstRow("Resources");
		Row ciRow = assetDO.getFirstRow("CI");
		ciRow.set("CINAME", (String)resourceRow.get("RESOURCENAME"));
		assetDO.updateRow(ciRow);
	}
	 
	 
	// A single update writes every added, changed and deleted row collected in assetDO.
	ResourcesUtil.getInstance().update(assetDO);
}

/**
 * Sets RESOURCEID through DataObject.set on each table of the given DataObject, except CI,
 * BaseElement, Tablet and SmartPhone. A null DataObject is ignored.
 */
private void setResourceId(DataObject assetDO, Long resourceId) throws Exception {
	if (assetDO != null) {
		List tableNames = assetDO.getTableNames();
		int size = tableNames.size();
        if( size >  0 ) {
        	for (int i = 0; i < size; i++) {
        		String tabName = (String) tableNames.get(i);
        		// These are the CI-side tables, which addCIInfo links through CIID rather than
        		// RESOURCEID.
        		if(!tabName.equals("CI") && !tabName.equals("BaseElement") && !tabName.equals("Tablet") && !tabName.equals("SmartPhone"))
        		{
        			assetDO.set(tabName, "RESOURCEID", resourceId);
        		}
        	}
        }
}
}

/**
 * Used only for new devices. It reads the component of the Resources row, finds the CIType whose
 * MAPTO is that component's type, and adds a CI row named after the resource. It also adds a
 * BaseElement row and a row in the table named by CIType.TABLENAME. All of them take their CIID
 * from the CI row after it is added, and Resources.CIID is set to the same value. An empty
 * DataObject is left unchanged.
 */
private void addCIInfo(DataObject mobileDeviceDO ) throws Exception {
	if (! mobileDeviceDO.isEmpty() ) {
		Row resourcesRow = mobileDeviceDO.getFirstRow("Resources"); 
        String resourceName = (String) resourcesRow.get("RESOURCENAME"); 
        Long componentId = (Long) resourcesRow.get("COMPONENTID");
         Long componentTypeId = AssetUtil.getInstance().getComponentTypeId(componentId);
        		Criteria criteria = new Criteria(new Column("CIType", "MAPTO"), componentTypeId, 0);
        		DataObject ciDO = DataAccessUtil.getInstance().get("CIType", criteria);
        		Row ciTypeRow = ciDO.getFirstRow("CIType");
        		String ciTableName = (String) ciTypeRow.get("TABLENAME");
        		Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
        		Row ciRow;
        		Row ciBaseRow;
        		 
        		ciRow = new Row("CI");
        		ciRow.set("CITYPEID", ciTypeId);
        		ciRow.set("CINAME", resourceName);
        		mobileDeviceDO.addRow(ciRow);
        		
        		Row baseCITypeRow =  new Row("BaseElement");
        		 baseCITypeRow.set("CIID", ciRow.get("CIID"));
        		mobileDeviceDO.addRow(baseCITypeRow);
        		
        		ciBaseRow = new Row(ciTableName);
        		
        		 ciBaseRow.set("CIID", ciRow.get("CIID"));
        		 resourcesRow.set("CIID", ciRow.get("CIID"));
        		 mobileDeviceDO.updateRow(resourcesRow);
        		 mobileDeviceDO.addRow(ciBaseRow);
	}
}

/**
 * Builds the device's core rows in order: Resources, a ResourceStateHistory row for new devices
 * only, MobileDevices, an optional MobileMemoryInfo row, then MobileOSInfo and MobileNetworkInfo.
 * Every child row copies RESOURCEID from the Resources row. A component id that cannot be resolved
 * leaves COMPONENTID null.
 */
private void addDeviceInfo(Properties osProp, Properties deviceProp, DataObject mobileDeviceDO,Long resourceId) throws Exception {
	String productName = (String)deviceProp.get("PRODUCT_NAME");
	Long componentId = getComponentId(productName, deviceProp, (String)osProp.get("Type"));
	Long stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
	
	Row resourceRow = new Row("Resources");
	
	// For a known resource, the stored Resources row is reused so that columns not set here keep
	// their values. If no stored row is found, a blank row is used.
	if(resourceId !=null){
		Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
		DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", criteria);
		if(!resourceDO.isEmpty()){
			resourceRow = resourceDO.getFirstRow("Resources");
			} 
	}
	
	resourceRow.set("COMPONENTID", componentId);
	 
	//resource name
	if(deviceProp.get("NAME") != null && osProp.get("UDID") != null) {
		String resourceName = deviceProp.get("NAME")+" ("+osProp.get("UDID")+")" ;
		resourceRow.set("RESOURCENAME", resourceName);
	}
	
	// Only new resources get the "In Store" state and a history row starting now. Existing
	// resources keep their current state.
	if(resourceId==null){
		resourceRow.set("RESOURCESTATEID", stateId);
	}
	
	mobileDeviceDO.addRow(resourceRow);
	
	if(resourceId == null ){
		Row asHisRow  =  new Row("ResourceStateHistory");
		asHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		asHisRow.set("RESOURCESTATEID", stateId);
		asHisRow.set("STARTTIME",new Long(System.currentTimeMillis()));
		mobileDeviceDO.addRow(asHisRow);  //Resource State History Row
	}
	
	Row mobileDeviceRow = new Row("MobileDevices");
	mobileDeviceRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
	if(deviceProp.get("IMEI")!= null) {
		mobileDeviceRow.set("IMEI", (String)deviceProp.get("IMEI"));
	}
	if(deviceProp.get("MODEL")!= null) {
		mobileDeviceRow.set("MODEL", (String)deviceProp.get("MODEL"));
	}
	if(deviceProp.get("MODEM_FIRMWARE_VERSION")!= null) {
		mobileDeviceRow.set("MODEMFIRMWAREVERSION", (String)deviceProp.get("MODEM_FIRMWARE_VERSION"));
	}
	if(deviceProp.get("SERIAL_NUMBER")!= null) {
		mobileDeviceRow.set("SERIALNUMBER", (String)deviceProp.get("SERIAL_NUMBER"));
	}
	if(osProp.get("UDID")!= null) {
		mobileDeviceRow.set("UDID", (String)osProp.get("UDID"));
	}

	
	
	mobileDeviceDO.addRow(mobileDeviceRow);
	if(deviceProp.get("DEVICE_CAPACITY") != null || deviceProp.get("AVAILABLE_DEVICE_CAPACITY") != null){
		Row mobileMemoryInfoRow = new Row("MobileMemoryInfo");
		mobileMemoryInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
		if(deviceProp.get("DEVICE_CAPACITY") != null) {
			// The capacity string is parsed as a Double and cut to a whole number before it is
			// scaled by 1024 three times. For example, "31.9" becomes 31 × 1073741824 =
			// 33285996544. A value of "--" stores null, and any other non-numeric text throws
			// NumberFormatException.
			mobileMemoryInfoRow.set("TOTALCAPACITY", deviceProp.get("DEVICE_CAPACITY") != null && !"--".equals(deviceProp.get("DEVICE_CAPACITY"))? new Long((new Double((String)deviceProp.get("DEVICE_CAPACITY"))).longValue()*1024*1024*1024):null);
		}
		
		if(deviceProp.get("AVAILABLE_DEVICE_CAPACITY") != null) {
			mobileMemoryInfoRow.set("AVAILABLECAPACITY", deviceProp.get("AVAILABLE_DEVICE_CAPACITY") != null && !"--".equals(deviceProp.get("AVAILABLE_DEVICE_CAPACITY"))?new Long((new Double((String)deviceProp.get("AVAILABLE_DEVICE_CAPACITY"))).longValue()*1024*1024*1024):null);
		}
		
		mobileDeviceDO.addRow(mobileMemoryInfoRow);
	}

	
	// Properties keys are case-sensitive, so "TYPE" is tried first and "Type" second. If no
	// MobileOSType row matches the OS, OSTYPEID is stored as null.
	String os = (String)osProp.get("TYPE");
	if(os == null) {
		os = (String)osProp.get("Type");
	}
	Long osTypeId = getOsTypeId(os);
	Row mobileOSInfoRow = new Row("MobileOSInfo");
	mobileOSInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
	mobileOSInfoRow.set("OSTYPEID", osTypeId);
	if(deviceProp.get("OS_VERSION")!= null) {
		mobileOSInfoRow.set("OSVERSION", (String)deviceProp.get("OS_VERSION"));
	}
	if(deviceProp.get("BUILD_VERSION")!= null) {
		mobileOSInfoRow.set("BUILDVERSION", (String)deviceProp.get("BUILD_VERSION"));
	}
	
	
	mobileDeviceDO.addRow(mobileOSInfoRow);
	
	Row mobileNetworkInfoRow = new Row("MobileNetworkInfo");
	mobileNetworkInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
	if(deviceProp.get("BLUETOOTH_MAC")!= null) {
		mobileNetworkInfoRow.set("BLUETOOTHMAC", (String)deviceProp.get("BLUETOOTH_MAC"));
	}
	if(deviceProp.get("WIFI_MAC")!= null) {
		mobileNetworkInfoRow.set("WIFIMAC", (String)deviceProp.get("WIFI_MAC"));
	}
	if(deviceProp.get("ICCID")!= null) {
		mobileNetworkInfoRow.set("ICCID", (String)deviceProp.get("ICCID"));
	}
	if(deviceProp.get("PHONE_NUMBER")!= null) {
		mobileNetworkInfoRow.set("PHONENUMBER", (String)deviceProp.get("PHONE_NUMBER"));
	}
	if(deviceProp.get("CURRENT_CARRIER_NETWORK")!= null) {
		mobileNetworkInfoRow.set("CURRENTCARRIERNETWORK", (String)deviceProp.get("CURRENT_CARRIER_NETWORK"));
	}
	if(deviceProp.get("CARRIER_SETTINGS_VERSION")!= null) {
		mobileNetworkInfoRow.set("CARRIERSETTINGSVERSION", (String)deviceProp.get("CARRIER_SETTINGS_VERSION"));
	}
	if(deviceProp.get("VOICE_ROAMING_ENABLED")!= null) {
		// Boolean.valueOf is true only for "true" in any case. Values such as "1" or "yes" are
		// stored as false.
		mobileNetworkInfoRow.set("VOICEROAMINGENABLED", (Boolean.valueOf((String)deviceProp.get("VOICE_ROAMING_ENABLED"))));
	}
	if(deviceProp.get("DATA_ROAMING_ENABLED")!= null) {
		mobileNetworkInfoRow.set("DATAROAMINGENABLED", (Boolean.valueOf((String)deviceProp.get("DATA_ROAMING_ENABLED"))));
	}
	if(deviceProp.get("IS_ROAMING")!= null) {
		mobileNetworkInfoRow.set("ISROAMING", (Boolean.valueOf((String)deviceProp.get("IS_ROAMING"))));
	}
	if(deviceProp.get("CELLULAR_TECHNOLOGY")!= null) {
		mobileNetworkInfoRow.set("CELLULARTECHNOLOGY", (String)deviceProp.get("CELLULAR_TECHNOLOGY"));
	}

	if(deviceProp.get("CURRENT_MCC")!= null) {
		mobileNetworkInfoRow.set("CURRENTMCC", (String)deviceProp.get("CURRENT_MCC"));
	}
	
	if(deviceProp.get("CURRENT_MNC")!= null) {
		mobileNetworkInfoRow.set("CURRENTMNC", (String)deviceProp.get("CURRENT_MNC"));
	}
	if(deviceProp.get("SUBSCRIBER_MCC")!= null) {
		mobileNetworkInfoRow.set("SUBSCRIBERMCC", (String)deviceProp.get("SUBSCRIBER_MCC"));
	}
	if(deviceProp.get("SUBSCRIBER_MNC")!= null) {
		mobileNetworkInfoRow.set("SUBSCRIBERMNC", (String)deviceProp.get("SUBSCRIBER_MNC"));
	}
	
	
	mobileDeviceDO.addRow(mobileNetworkInfoRow);

}

/**
 * Adds one MobileAppInfo row per application, with APPID resolved by getAppId, which may create
 * the application entry. For a known resource, its stored MobileAppInfo rows are first deleted
 * through ResourcesUtil. getMobileDeviceDetails does not load MobileAppInfo, so updateAsset adds
 * these rows as new ones, and the delete keeps them from accumulating.
 */
private void addApplications(List appsList, DataObject mobileDeviceDO, Properties osProp, Long resourceId) throws Exception {
	Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
	
	String os = (String)osProp.get("TYPE");
	if(os == null) {
		os = (String)osProp.get("Type");
	}
	Long osTypeId = getOsTypeId(os);
	if(resourceId != null){
		Criteria deleteAppInfoCri = new Criteria(Column.getColumn("MobileAppInfo", "RESOURCEID"), resourceId, 0);
		ResourcesUtil.getInstance().delete(deleteAppInfoCri);
	}
	
	for(int i=0;i<appsList.size();i++) {
		Properties appProp =(Properties)appsList.get(i);
		String appName = (String)appProp.get("APP_NAME");
		String appVersion = (String)appProp.get("APP_VERSION");
		String identifier = (String)appProp.get("IDENTIFIER");
		String dynamicSize  = (String)appProp.get("DYNAMIC_SIZE");
		String bundleSize  = (String)appProp.get("BUNDLE_SIZE");
		Long appId = getAppId(appName, appVersion, identifier, bundleSize, osTypeId);
		Row mobileAppInfoRow = new Row("MobileAppInfo");
		
		mobileAppInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
		mobileAppInfoRow.set("APPID", appId);
		// DYNAMIC_SIZE must be a whole number when present; a value like "12.5" throws
		// NumberFormatException.
		mobileAppInfoRow.set("DYNAMICSIZE", dynamicSize == null ? null:new Long(dynamicSize));
		mobileDeviceDO.addRow(mobileAppInfoRow);
	}
}

/**
 * Adds one MobileCertificatesInfo row per certificate. COMMONNAME comes from CERTIFICATE_NAME, and
 * ISIDENTITY is parsed with Boolean.valueOf.
 */
private void addCertificatesInfo(List certificatesList, DataObject mobileDeviceDO) throws Exception {
	Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
	
	for(int i=0;i<certificatesList.size();i++) {
		Properties certificateProp =(Properties)certificatesList.get(i);
		Row mobileCertificatesInfoRow = new Row("MobileCertificatesInfo");
		mobileCertificatesInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
		if(certificateProp.get("CERTIFICATE_NAME")!= null) {
			mobileCertificatesInfoRow.set("COMMONNAME", (String)certificateProp.get("CERTIFICATE_NAME"));
		}
		if(certificateProp.get("IDENTITY")!= null) {
			mobileCertificatesInfoRow.set("ISIDENTITY", (Boolean.valueOf((String)certificateProp.get("IDENTITY"))));
		}
		mobileDeviceDO.addRow(mobileCertificatesInfoRow);
	}
}

/**
 * Adds exactly one MobileSecurityInfo row, even when no attributes were found. Three values are
 * stored as text and PASSCODE_PRESENT as a boolean.
 */
private void addSecurityInfo(Properties securityProp, DataObject mobileDeviceDO) throws Exception {
	Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
	Row mobileSecurityInfoRow = new Row("MobileSecurityInfo");
	mobileSecurityInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
	if(securityProp.get("HARDWARE_ENCRYPTION_CAPS")!= null) {
		mobileSecurityInfoRow.set("HARDWAREENCRYPTIONSCAPS", (String)securityProp.get("HARDWARE_ENCRYPTION_CAPS"));
	}
	if(securityProp.get("PASSCODE_COMPLIANT")!= null) {
		mobileSecurityInfoRow.set("PASSCODECOMPLIANT", (String)securityProp.get("PASSCODE_COMPLIANT"));
	}
	if(securityProp.get("PASSCODE_COMPLIANT_PROFILES")!= null) {
		mobileSecurityInfoRow.set("PASSCODECOMPLIANTWITHPROFILES", (String)securityProp.get("PASSCODE_COMPLIANT_PROFILES"));
	}
	if(securityProp.get("PASSCODE_PRESENT")!= null) {
		mobileSecurityInfoRow.set("PASSCODEPRESENT", (Boolean.valueOf((String)securityProp.get("PASSCODE_PRESENT"))));
	}
	
	mobileDeviceDO.addRow(mobileSecurityInfoRow);
}

/**
 * Each restriction attribute that is present is stored as 1 when it reads "true" (any case) and as
 * 0 otherwise; an absent attribute leaves its column unset. Column names differ from attribute
 * names: ALLOW_APP_INSTALLATION maps to ALLOW_APPINSTALLATION and ALLOW_EXPLICIT_CONTENT to
 * ALLOW_EXPLICITCONTENTS.
 */
private void addRestrictionsInfo(Properties restrictionsProp, DataObject mobileDeviceDO) throws Exception {
	Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
	Row mobileRestrictionsInfoRow = new Row("MobileRestrictionsInfo");
	mobileRestrictionsInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
	if(restrictionsProp.get("ALLOW_APP_INSTALLATION")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_APP_INSTALLATION"))))){
			mobileRestrictionsInfoRow.set("ALLOW_APPINSTALLATION", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_APPINSTALLATION", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_CAMERA")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_CAMERA"))))){
			mobileRestrictionsInfoRow.set("ALLOW_CAMERA", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_CAMERA", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_FACETIME")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_FACETIME"))))){
			mobileRestrictionsInfoRow.set("ALLOW_FACETIME", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_FACETIME", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_SCREEN_CAPTURE")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_SCREEN_CAPTURE"))))){
			mobileRestrictionsInfoRow.set("ALLOW_SCREENCAPTURE", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_SCREENCAPTURE", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_SYNC_WHILE_ROAMING")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_SYNC_WHILE_ROAMING"))))){
			mobileRestrictionsInfoRow.set("ALLOW_SYNCWHILEROAMING", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_SYNCWHILEROAMING", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_VOICE_DIALING")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_VOICE_DIALING"))))){
			mobileRestrictionsInfoRow.set("ALLOW_VOICEDIALING", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_VOICEDIALING", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_INAPP_PURCHASE")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_INAPP_PURCHASE"))))){
			mobileRestrictionsInfoRow.set("ALLOW_INAPPPURCHASE", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_INAPPPURCHASE", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_MULTIPLAYER_GAMING")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_MULTIPLAYER_GAMING"))))){
			mobileRestrictionsInfoRow.set("ALLOW_MULTIPLAYERGAMING", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_MULTIPLAYERGAMING", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_ADDING_GAME_FRIENDS")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_ADDING_GAME_FRIENDS"))))){
			mobileRestrictionsInfoRow.set("ALLOW_ADDINGGAMEFRIENDS", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_ADDINGGAMEFRIENDS", 0);;
		}
	}
	if(restrictionsProp.get("FORCE_ENCRYPTED_BACKUP")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("FORCE_ENCRYPTED_BACKUP"))))){
			mobileRestrictionsInfoRow.set("FORCE_ENCRYPTEDBACKUP", 1);;
		}else{
			mobileRestrictionsInfoRow.set("FORCE_ENCRYPTEDBACKUP", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_YOUTUBE")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_YOUTUBE"))))){
			mobileRestrictionsInfoRow.set("ALLOW_YOUTUBE", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_YOUTUBE", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_ITUNES")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_ITUNES"))))){
			mobileRestrictionsInfoRow.set("ALLOW_ITUNES", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_ITUNES", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_SAFARI")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_SAFARI"))))){
			mobileRestrictionsInfoRow.set("ALLOW_SAFARI", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_SAFARI", 0);;
		}
	}
	if(restrictionsProp.get("SAFARI_ALLOW_AUTO_FILL")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ALLOW_AUTO_FILL"))))){
			mobileRestrictionsInfoRow.set("SAFARI_ALLOW_AUTOFILL", 1);;
		}else{
			mobileRestrictionsInfoRow.set("SAFARI_ALLOW_AUTOFILL", 0);;
		}
	}
	if(restrictionsProp.get("SAFARI_FORCE_FRAUD_WARNING")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("SAFARI_FORCE_FRAUD_WARNING"))))){
			mobileRestrictionsInfoRow.set("SAFARI_FORCE_FRAUDWARNING", 1);;
		}else{
			mobileRestrictionsInfoRow.set("SAFARI_FORCE_FRAUDWARNING", 0);;
		}
	}
	if(restrictionsProp.get("SAFARI_ALLOW_JAVASCRIPT")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ALLOW_JAVASCRIPT"))))){
			mobileRestrictionsInfoRow.set("SAFARI_ALLOW_JAVASCRIPT", 1);;
		}else{
			mobileRestrictionsInfoRow.set("SAFARI_ALLOW_JAVASCRIPT", 0);;
		}
	}
	if(restrictionsProp.get("SAFARI_ALLOW_POPUPS")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ALLOW_POPUPS"))))){
			mobileRestrictionsInfoRow.set("SAFARI_ALLOW_POPUPS", 1);;
		}else{
			mobileRestrictionsInfoRow.set("SAFARI_ALLOW_POPUPS", 0);;
		}
	}
	if(restrictionsProp.get("SAFARI_ACCEPT_COOKIES")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ACCEPT_COOKIES"))))){
			mobileRestrictionsInfoRow.set("SAFARI_ACCEPT_COOKIES", 1);;
		}else{
			mobileRestrictionsInfoRow.set("SAFARI_ACCEPT_COOKIES", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_EXPLICIT_CONTENT")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_EXPLICIT_CONTENT"))))){
			mobileRestrictionsInfoRow.set("ALLOW_EXPLICITCONTENTS", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_EXPLICITCONTENTS", 0);;
		}
	}
	
	mobileDeviceDO.addRow(mobileRestrictionsInfoRow);
}

/**
 * Uses the same 1/0 scheme as addRestrictionsInfo for six android attributes, written to
 * AndroidRestrictionsInfo.
 */
private void addAndroidRestrictionsInfo(Properties restrictionsProp, DataObject mobileDeviceDO) throws Exception {
	Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
	Row mobileRestrictionsInfoRow = new Row("AndroidRestrictionsInfo");
	mobileRestrictionsInfoRow.set("RESOURCEID", mobileDeviceRow.get("RESOURCEID"));
	if(restrictionsProp.get("ALLOW_CAMERA")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_CAMERA"))))){
			mobileRestrictionsInfoRow.set("ALLOW_CAMERA", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_CAMERA", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_BACKGROUND_DATA")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_BACKGROUND_DATA"))))){
			mobileRestrictionsInfoRow.set("ALLOW_BACKGROUND_DATA", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_BACKGROUND_DATA", 0);;
		}
	}
	if(restrictionsProp.get("ACTIVATE_DATA_NETWORK")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ACTIVATE_DATA_NETWORK"))))){
			mobileRestrictionsInfoRow.set("ACTIVATE_DATA_NETWORK", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ACTIVATE_DATA_NETWORK", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_BLUETOOTH")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_BLUETOOTH"))))){
			mobileRestrictionsInfoRow.set("ALLOW_BLUETOOTH", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_BLUETOOTH", 0);;
		}
	}
	if(restrictionsProp.get("ALLOW_NFC")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("ALLOW_NFC"))))){
			mobileRestrictionsInfoRow.set("ALLOW_NFC", 1);;
		}else{
			mobileRestrictionsInfoRow.set("ALLOW_NFC", 0);;
		}
	}
	
	if(restrictionsProp.get("DEVICE_ADMIN_ENABLED")!= null) {
		if(((Boolean.valueOf((String)restrictionsProp.get("DEVICE_ADMIN_ENABLED"))))){
			mobileRestrictionsInfoRow.set("DEVICE_ADMIN_ENABLED", 1);;
		}else{
			mobileRestrictionsInfoRow.set("DEVICE_ADMIN_ENABLED", 0);;
		}
	}
	
	
	mobileDeviceDO.addRow(mobileRestrictionsInfoRow);
}

/**
 * Returns null when appName is null. Otherwise it looks for a cached MobileApplications row with
 * the same IDENTIFIER, APPVERSION and OSTYPEID. If none is found, it inserts a new row and returns
 * the APPID read back from the added DataObject.
 */
private Long getAppId(String appName, String appVersion,String identifier,String bundleSize, Long osTypeId) throws Exception {
	Long appId = null;
	if(appName != null) {
		List tableNames = new ArrayList();
		tableNames.add("MobileApplications");
		// Locks the singleton, so all callers run the cache load, lookup and insert one at a time.
		synchronized (this) {
		 	DataObject mobileAppDO = (DataObject) CacheManager.getCacheRepository().getFromCache(
				"MOBILEAPPLICATIONS", tableNames, true);
			// On a cache miss, the whole MobileApplications table is loaded and cached under the
			// key used just above.
			if(mobileAppDO == null){
	     	    mobileAppDO = DataAccessUtil.getInstance().get("MobileApplications", (Criteria)null);
		        CacheManager.getCacheRepository().addToCache("MOBILEAPPLICATIONS", mobileAppDO, tableNames);
			}
			Criteria criteria = new Criteria(new Column("MobileApplications", "IDENTIFIER"), identifier, 0, false);
			criteria = criteria.and(new Criteria(new Column("MobileApplications", "APPVERSION"), appVersion, 0, false));
			criteria = criteria.and(new Criteria(new Column("MobileApplications", "OSTYPEID"), osTypeId, 0, false));
			Row mobileAppRow = mobileAppDO.getRow("MobileApplications", criteria);
			if(mobileAppRow != null) {
				appId = (Long) mobileAppRow.get("APPID");
			} else {
				DataObject mobileApplicationsDO = ResourcesUtil.getInstance().constructDataObject();
				
				mobileAppRow = new Row("MobileApplications");
				mobileAppRow.set("APPNAME",  appName);
				mobileAppRow.set("APPVERSION", appVersion);
				mobileAppRow.set("IDENTIFIER",identifier);
				mobileAppRow.set("BUNDLESIZE",bundleSize);
				mobileAppRow.set("OSTYPEID",osTypeId);
				mobileApplicationsDO.addRow(mobileAppRow);
				 
				Transaction txn1 = null;
				logger.log(Level.INFO, "Transction is being suspended to avoid dead lock .....");
				// The insert runs outside the caller's transaction. The finally block resumes that
				// transaction even when add fails, and a DataAccessException is logged rather than
				// rethrown.
				txn1 = ResourcesUtil.getInstance().getUserTransaction().suspend();
				try {
					mobileApplicationsDO = ResourcesUtil.getInstance().add(mobileApplicationsDO);
				}
				catch (DataAccessException dae) {
					logger.log(Level.SEVERE, "Exception while adding applications entry : ", mobileAppRow);
					logger.log(Level.SEVERE, "Exception while adding applications entry in MobileApplications table.", dae);
				} finally {
					if (txn1 != null) {
						ResourcesUtil.getInstance().getUserTransaction().resume(txn1);
						logger.log(Level.INFO, "Transaction is being resumed .....");
					}
				}
				
				mobileAppRow = mobileApplicationsDO.getFirstRow("MobileApplications");
				appId = (Long) mobileAppRow.get("APPID");
			}
		}
	}
		return appId;
}

/**
 * Returns the OSTYPEID of the cached MobileOSType row whose OS column matches osType. It returns
 * null when osType is null or no row matches. The whole table is loaded into the cache on the
 * first miss.
 */
private Long getOsTypeId(String osType) throws Exception {
	Long osTypeId = null;
	if(osType != null) {
		List tableNames = new ArrayList();
		tableNames.add("MobileOSType");
		DataObject mobileOSTypeDO = (DataObject)CacheManager.getCacheRepository().getFromCache(
				"MOBILEOSTYPE", tableNames, true);
		if(mobileOSTypeDO == null){
		   mobileOSTypeDO = DataAccessUtil.getInstance().get("MobileOSType", (Criteria) null);
		   CacheManager.getCacheRepository().addToCache("MOBILEOSTYPE", mobileOSTypeDO, tableNames);
		}
		Criteria criteria = new Criteria(new Column("MobileOSType", "OS"), osType, 0 , false);
		Row mobileOSTypeRow = mobileOSTypeDO.getRow("MobileOSType", criteria);
		if(mobileOSTypeRow != null) {
			osTypeId = (Long) mobileOSTypeRow.get("OSTYPEID");
		} 
	}
	return osTypeId;
}

/**
 * Resolves a component definition for the device. Product names listed in
 * MobileProductIdentification map to their GENERALNAME and COMPONENTTYPEID. Returns null when
 * productName is null.
 */
private Long getComponentId(String productName, Properties deviceProp, String os) throws Exception {
	Long componentId = null;
	if(productName != null) {
		List tableNames = new ArrayList();
		tableNames.add("MobileProductIdentification");
		DataObject mobileIdentificationDO = (DataObject)CacheManager.getCacheRepository().getFromCache(
				"MOBILEIDENTIFICATION", tableNames, true);
		if(mobileIdentificationDO == null){
			mobileIdentificationDO = DataAccessUtil.getInstance().get("MobileProductIdentification", (Criteria) null);
		     CacheManager.getCacheRepository().addToCache("MOBILEIDENTIFICATION", mobileIdentificationDO, tableNames);
		}
		Criteria criteria = new Criteria(new Column("MobileProductIdentification", "NAMEFROMDEVICE"), productName, 0  );
		Row mobileIdenRow = mobileIdentificationDO.getRow("MobileProductIdentification", criteria);
		if(mobileIdenRow != null) {
			String generalName = (String) mobileIdenRow.get("GENERALNAME");
			Long componentTypeId = (Long) mobileIdenRow.get("COMPONENTTYPEID");
			componentId = AssetUtil.getInstance().getComponentDefIdForDiscovery(generalName, null, componentTypeId);
			
		} else {
			// The first matching test picks the type. MODEL_TYPE "Smartphones" or "Tablets" is
			// checked first, then a product name containing "iPad" or "iPhone", then a MODEL_NAME
			// of "2" for Tablet; anything else becomes Smart Phone.
			Long componentTypeId = null;
			if((String)deviceProp.get("MODEL_TYPE") != null && "Smartphones".equals((String)deviceProp.get("MODEL_TYPE"))){
				componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"));
			}else if((String)deviceProp.get("MODEL_TYPE") != null && "Tablets".equals((String)deviceProp.get("MODEL_TYPE"))){
				componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"));
			}else if(productName.indexOf("iPad") >= 0){
				componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"));
			}
			else if(productName.indexOf("iPhone") >= 0){
				componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"));
			}else if((String)deviceProp.get("MODEL_NAME") != null && "2".equals((String)deviceProp.get("MODEL_NAME"))){
				componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"));
			}else{
				componentTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"));
			}
			// For iOS the product name is used as it is. For other systems a non-empty MODEL is
			// appended, so "XY" with MODEL "100" becomes "XY 100".
			if("iOS".equals(os)){
				componentId = AssetUtil.getInstance().getComponentDefIdForDiscovery(productName, null, componentTypeId);
			}else{
				if((String)deviceProp.get("MODEL") != null && !"".equals((String)deviceProp.get("MODEL"))){
					productName = productName+" "+(String)deviceProp.get("MODEL");
				}
				componentId = AssetUtil.getInstance().getComponentDefIdForDiscovery(productName, null, componentTypeId);
			}
		}
		
	}
	return componentId;
}

/**
 * Copies each attribute of the node into Properties as name to value. Child elements and text are
 * ignored, and a node with no attributes gives empty Properties.
 */
private Properties getInfoProperty(Node node) throws Exception{
	Properties prop = new Properties();
	if(node.hasAttributes()) {
		NamedNodeMap attributes = node.getAttributes();
		for(int i=0; i<attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			String attributeName = attribute.getNodeName();
			String attributeValue = attribute.getNodeValue();
			prop.setProperty(attributeName, attributeValue);
		}
	}
	return prop;
}

/**
 * Loads the Resources row for resourceId together with its CI row and the mobile detail tables.
 * This is the stored state that updateAsset merges into. MobileAppInfo is not among the joined
 * tables.
 */
public DataObject getMobileDeviceDetails(Long resourceId) throws Exception {
    SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
    String[] rId ={"RESOURCEID"};
    String[] resId ={"RESOURCEID"};
    
    String[] ciId = {"CIID"};
    Join ciJoin = new Join("Resources", "CI", ciId, ciId, 1);
	sqImpl.addJoin(ciJoin);
    
    Join mobDevicesJoin = new Join("Resources", "MobileDevices", resId, rId, 1);
    sqImpl.addJoin(mobDevicesJoin);
    
    Join mobileMemJoin = new Join("MobileDevices","MobileMemoryInfo",rId, rId, 1);
    sqImpl.addJoin(mobileMemJoin);
    
    Join mobileOSJoin = new Join("MobileDevices","MobileOSInfo",rId, rId, 1);
    sqImpl.addJoin(mobileOSJoin);
    
    String[] osTypeId = {"OSTYPEID"};
    Join osTypeJoin = new Join("MobileOSInfo","MobileOSType",osTypeId,osTypeId,1);
    sqImpl.addJoin(osTypeJoin);
   
    Join mobileNetworkInfoJoin = new Join("MobileDevices","MobileNetworkInfo",rId, rId, 1);
    sqImpl.addJoin(mobileNetworkInfoJoin);
    
    Join mobileSecurityInfoJoin = new Join("MobileDevices","MobileSecurityInfo",rId, rId, 1);
    sqImpl.addJoin(mobileSecurityInfoJoin);
    
    Join mobileCertificatesInfoJoin = new Join("MobileDevices","MobileCertificatesInfo",rId, rId, 1);
    sqImpl.addJoin(mobileCertificatesInfoJoin);
    
    Join mobileRestrictionsInfoJoin = new Join("MobileDevices","MobileRestrictionsInfo",rId, rId, 1);
    sqImpl.addJoin(mobileRestrictionsInfoJoin);
    
    Join androidRestrictionsInfoJoin = new Join("MobileDevices","AndroidRestrictionsInfo",rId, rId, 1);
    sqImpl.addJoin(androidRestrictionsInfoJoin);
   
    Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Object) resourceId, 0);

    
    sqImpl.setCriteria(criteria);
    
    sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
    sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileDevices", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileMemoryInfo", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileOSInfo", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileOSType", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileNetworkInfo", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileSecurityInfo", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileCertificatesInfo", "*"));
    sqImpl.addSelectColumn(Column.getColumn("MobileRestrictionsInfo", "*"));
    sqImpl.addSelectColumn(Column.getColumn("AndroidRestrictionsInfo", "*"));
    DataObject mobileDevicesDO = DataAccessUtil.getInstance().get(sqImpl);
    return mobileDevicesDO;
}

/**
 * Returns true only when a MobileDevices row exists for the given resource id.
 */
public boolean isMobileDevice(Long resourceId) throws Exception{
	Criteria criteria = new Criteria(new Column("MobileDevices", "RESOURCEID"), resourceId, 0);
	DataObject mobileDO = DataAccessUtil.getInstance().get("MobileDevices", criteria);
	if(mobileDO != null && mobileDO.containsTable("MobileDevices")) {
		return true;
	}

	return false;
}

/**
 * Returns the RESOURCEID of the first Resources row found with the criteria MobileDevices.UDID
 * equal to devUDID. Returns null when there is none; if several match, the first one is used.
 */
public Long getDeviceResourceID(String devUDID) throws Exception{
	Criteria cri = new Criteria(Column.getColumn("MobileDevices", "UDID"), (Object) devUDID, 0);
	DataObject dObj = DataAccessUtil.getInstance().get("Resources",cri);
	Row row;
	Long resourceID= null;
	if(dObj.containsTable("Resources")){
		row = dObj.getFirstRow("Resources");
		resourceID = (Long) row.get("RESOURCEID");
		}
	return resourceID;
}

/**
 * Same as getDeviceResourceID, but matches on MobileDevices.IMEI. discoverNode calls it only after
 * the UDID lookup finds nothing.
 */
public Long getDeviceResourceIDByIMEI(String iMEI) throws Exception{
	Criteria cri = new Criteria(Column.getColumn("MobileDevices", "IMEI"), (Object) iMEI, 0);
	DataObject dObj = DataAccessUtil.getInstance().get("Resources",cri);
	Row row;
	Long resourceID= null;
	if(dObj.containsTable("Resources")){
		row = dObj.getFirstRow("Resources");
		resourceID = (Long) row.get("RESOURCEID");
		}
	return resourceID;
}

}
