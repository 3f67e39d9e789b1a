/*
 * Discovers a Cisco IP phone over HTTP and records it as a configuration item and asset, with an
 * audit entry. handleCiscoIPPhoneDiscovery picks a reachable host name and, when credentials are
 * given, probes the port using their port and timeout. It then reads the DeviceInformationX XML,
 * which parseDeviceXMLResponse flattens into a Hashtable keyed by lowercased tag name. The MAC
 * address from that table is looked up among existing resources: a match is updated through
 * CMDBUtil, otherwise a new CI is added. Both paths then write an AuditHistory row and point
 * LastAuditInfo at it. setFormData turns the table into the form, calling NetworkConfigurationX
 * separately for the IP address.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CiscoIPPhoneAuditUtil {
	
	/**
	 * Lazily created shared instance returned by getInstance; the class has no instance fields, so
	 * one object serves every caller.
	 */
	private static CiscoIPPhoneAuditUtil ciscoIPPhoneAuditUtilObject=null;
	private static Logger logger= Logger.getLogger(CiscoIPPhoneAuditUtil.class.getName());
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized CiscoIPPhoneAuditUtil getInstance(){
		if (ciscoIPPhoneAuditUtilObject == null) {
			ciscoIPPhoneAuditUtilObject=new CiscoIPPhoneAuditUtil();
		}
		return ciscoIPPhoneAuditUtilObject;
	}
	
	/**
	 * Returns the DataObject produced by the CMDB update or add, or null when disObj is null.
	 * Failures surface as ServiceDeskException, and the ping, port-probe and hidden-product-type
	 * failures are also stored on disObj through setExInCiscoScan. Only the first Properties entry
	 * of ciscoCredList is read.
	 */
	public DataObject handleCiscoIPPhoneDiscovery(DiscoveryObject disObj,ArrayList ciscoCredList,Long siteId) throws Exception {
	
		Long resId=null;
		boolean isAdd=false;
		DataObject dob=null;
		if (disObj != null) {
			String deviceName=disObj.getDeviceName();
			logger.log(Level.INFO, "device name to be scanned : " + deviceName);
			if (deviceName != null) {
				// A reachable device is addressed by its pingable name; otherwise the IP stored
				// for its device id is preferred, and the original name is kept when there is
				// none.
				if (disObj.isReachable()) { // No i18n
					deviceName=disObj.getPingableName();
				}
				else {
					Long deviceId=disObj.getDeviceId();
					if (deviceId != null) {
						String ipAddress=AssetUtil.getInstance().getIpAddress(deviceId);
						if (ipAddress != null) {
							deviceName=ipAddress;
						}
						logger.log(Level.INFO, "IP Address of the device - " + deviceName); // No i18n
					}
				}
				IpUtil ipUtilObj=new IpUtil();
				// A null result from isReachable is treated as no answer and ends the scan before
				// any HTTP request is made.
				if ((ipUtilObj.isReachable(deviceName)) == null) {
					ServiceDeskException se=new com.adventnet.servicedesk.ServiceDeskException("The device is not reachable from the server."); // No i18n
					se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_RESPONSE_FOR_PING")); // No i18n
					disObj.setExInCiscoScan(se);
					throw se;					
				}
				
			}
			boolean isPortOpen=false;
			// Defaults are port 80 and 60000 ms. Without credentials these are used as is and no
			// port probe is made.
			int port=getPort();
			int timeout=getTimeOut();
			if (ciscoCredList != null && ciscoCredList.size() > 0) {
				Properties credProp=(Properties) ciscoCredList.get(0);
				String postStr=credProp.getProperty("CISCO_HTTP_PORT");
				String timeOutStr=credProp.getProperty("CISCO_TIMEOUT");
				// CISCO_TIMEOUT is in seconds and is multiplied by 1000 below: "30" becomes 30000
				// ms, which is used for both connect and read. A non-numeric value makes parseInt
				// throw NumberFormatException.
				port=postStr != null ? Integer.parseInt(postStr) : getPort();
				timeout=timeOutStr != null ? Integer.parseInt(timeOutStr) : getTimeOut();
				timeout=timeout * 1000;
				try {
					// A failed probe is recorded on disObj, tagged with the HTTP-connection error
					// code and rethrown, so no inventory request follows.
					isPortOpen=isPortOpenForDevice(deviceName,port,timeout);
				}
				catch (ServiceDeskException sde) {
					logger.log(Level.INFO, "Cisco IP Phone scan fails with the error {0}", sde.getMessage());// No i18n
					disObj.setExInCiscoScan(sde);
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED")); // No i18n
					throw sde;
				}
			}
			// getInventoryData throws on connection or parse failure. An empty table means the
			// DeviceInformation element had no child elements with text.
			Hashtable outputTable=getInventoryData(deviceName,port,timeout);
			if(outputTable.size() < 1){
			    ServiceDeskException sde = new ServiceDeskException("Discovery information is empty, Device may not be a Cisco IP phone");
			    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED")); // No i18n
			    throw sde;
			}
			if (outputTable != null) {
				String mac_address=(String) outputTable.get("macaddress");
				// The key is "macaddress" because parseDeviceXMLResponse lowercases tag names. A
				// null result means no existing resource matches, so the device is added.
				resId=getResourceIDUsingMacAddress(mac_address);
			}
			if (resId == null) {
				isAdd=true;
			}
			// The IP Phone product type may have been renamed, so the edited name is resolved
			// first. A null component type id means the type is hidden, and the scan stops with
			// ER_PRODUCTTYPE_HIDDEN.
			String ipPhone=AssetUtil.getInstance().getEditedProductType("IP Phone");
			Long componentTypeId=null;
			if (ipPhone != null) {
				componentTypeId=AssetUtil.getInstance().getComponentTypeId(ipPhone);
			}
			if(componentTypeId==null)
			{
				String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message", new Object[]{"IP Phone"});
				ServiceDeskException se=new com.adventnet.servicedesk.ServiceDeskException(err); 
				se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PRODUCTTYPE_HIDDEN")); // No i18n
				disObj.setExInCiscoScan(se);
				throw se;
			}
			AssetDefForm form=new AssetDefForm();
			Object ciId=null;
			// Update path for a phone already known by its MAC address.
			if (!isAdd) {
				Long ciID=CMDBUtil.getInstance().getConfigurationItemID(resId);
				// Under an MSP license, the site comes from the existing CI and replaces the
				// siteId argument.
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					siteId=AssetUtil.getInstance().getSiteId(ciID);
				}
				setFormData(outputTable,deviceName,siteId,form);
				form.setAssetID(resId.toString());
				form.setCiId(ciID.toString());
				// setResourceState(null) clears the In Store state that setFormData sets, so the
				// update path passes no state.
				form.setUpdateCiChanges(false);
				form.setUpdateAsset("true");//No I18N
				form.setResourceState(null);
				
				dob=CMDBUtil.getInstance().updateCIDetails(form);
				// Fetches this resource's LastAuditInfo row. The new AuditHistory row is added to
				// the same DataObject so that one update call persists both.
				DataObject auditDO = DataAccessUtil.getInstance().get("LastAuditInfo", new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), resId, 0));
				Row auditHistoryRow = new Row("AuditHistory");
				auditHistoryRow.set("WORKSTATIONID", resId);
				auditHistoryRow.set("AUDITTIME", System.currentTimeMillis());
				auditHistoryRow.set("AUDITSTATUS", "SUCCESS");
				auditDO.addRow(auditHistoryRow);
				// An existing pointer row gets the new AUDITID as both its last audit and its last
				// successful audit; a resource never audited before gets a new pointer row.
				if(auditDO.containsTable("LastAuditInfo")){
					Row lastAuditInfoRow = auditDO.getFirstRow("LastAuditInfo");
					lastAuditInfoRow.set("LAST_AUDITID", auditHistoryRow.get("AUDITID"));
					lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditHistoryRow.get("AUDITID"));
					auditDO.updateRow(lastAuditInfoRow);
				}
				else{
					Row lastAuditInfoRow = new Row("LastAuditInfo");
					lastAuditInfoRow.set("WORKSTATIONID", resId);
					lastAuditInfoRow.set("LAST_AUDITID", auditHistoryRow.get("AUDITID"));
					lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditHistoryRow.get("AUDITID"));
					auditDO.addRow(lastAuditInfoRow);
				}
				DataAccessUtil.getInstance().update(auditDO);
				logger.log(Level.INFO, "Resourceid of the updated device is  {0}", resId); // No i18n
				return dob;
			}
			// Add path: the form is built the same way, but the In Store state is kept and no
			// asset or CI id is set.
			setFormData(outputTable,deviceName,siteId,form);
			dob=CMDBUtil.getInstance().handleAddCI(form);
			ciId=dob.getFirstRow("CI").get("CIID");
			
			if (ciId != null) {
				// Audit rows are written only when the add result contains a Resources row;
				// otherwise the CI is returned without audit history.
				if(dob.containsTable("Resources")){
					DataObject auditDO = DataAccessUtil.getInstance().constructDataObject();
					Row auditHistoryRow = new Row("AuditHistory");
					Row resourceRow = dob.getFirstRow("Resources");
					auditHistoryRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
					auditHistoryRow.set("AUDITTIME", System.currentTimeMillis());
					auditHistoryRow.set("AUDITSTATUS", "SUCCESS");
					auditDO.addRow(auditHistoryRow);
					Row lastAuditInfoRow = new Row("LastAuditInfo");
					lastAuditInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
					lastAuditInfoRow.set("LAST_AUDITID", auditHistoryRow.get("AUDITID"));
					lastAuditInfoRow.set("LAST_SUCCESS_AUDITID", auditHistoryRow.get("AUDITID"));
					auditDO.addRow(lastAuditInfoRow);
					DataAccessUtil.getInstance().add(auditDO);
				}
				logger.log(Level.FINE, "Debug:Jar CIID of the newly added device is  {0}", ciId); // No i18n
				return dob;
			}
		}
		// Reached when disObj is null or when the added CI has no CIID.
		return dob;
	}
	
	/**
	 * Fills the form with names, CI type, component, state, site and the CI attribute map. It
	 * throws ER_CISCOAPI_NOT_AVAILABLE when the XML had no modelnumber tag.
	 */
	private void setFormData(Hashtable outputTable,String deviceName,Long siteId,AssetDefForm form) throws Exception {
		
		Long componentTypeId=AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("IP Phone"));
		// Prefers the Cisco IP Phone CI type and falls back to the generic IP Phone type when the
		// former does not resolve.
		Long ciTypeId=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Cisco IP Phone"));
		if (ciTypeId == null) {
			ciTypeId=CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("IP Phone"));
		}
		HashMap dataMap=getDefaultAttribtesMapForForm(outputTable,ciTypeId);
		if (siteId != null) {
			form.setCiSite(siteId.toString());
		}
		String hostName=(String) outputTable.get("hostname");
		// An empty hostname tag falls back to the name the device was scanned by.
		form.setAssetName(!"".equals(hostName) ? hostName : deviceName);
		form.setCiName(!"".equals(hostName) ? hostName : deviceName);
		// This generic component id is replaced below by the model-specific component definition
		// once modelnumber is checked.
		form.setComponentID(componentTypeId.toString());
		form.setCiTypeId(ciTypeId.toString());
		form.setResourceState(CommonAssetUtil.getInstance().getAssetStateId("In Store").toString());
		if (siteId != null) {
			form.setSite(siteId.toString());
		}
		
		String modelNumber=(String) outputTable.get("modelnumber");
		logger.log(Level.INFO, "Debug:Message modelnumber {0}", modelNumber); // No i18n
		if(modelNumber==null){
			ServiceDeskException sde = new ServiceDeskException("Device "+deviceName+" not supported for DeviceInformationX"); //No I18N
    	    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_CISCOAPI_NOT_AVAILABLE"));//No I18N
    	    throw sde;
		}
		
		// Resolves the component definition for this model under vendor "Cisco" within the IP
		// Phone component type.
		Long componentId=AssetUtil.getInstance().getComponentDefIdForDiscovery(modelNumber,"Cisco",componentTypeId);
		form.setComponentID(componentId.toString());
		String macAddress=(String) outputTable.get("macaddress");
		// A MAC address without colons is prefixed with "0x" and formatted by
		// LinuxDiscoveryParser. getResourceIDUsingMacAddress applies the same normalization, so
		// the stored value and the looked-up value agree.
		if ("".equals(macAddress) == false && macAddress.indexOf(":") == -1) {
			LinuxDiscoveryParser parserObject=LinuxDiscoveryParser.getInstance();
			macAddress=parserObject.formatMacAddress("0x" + macAddress);
		}
		dataMap.put("CI_NetworkInfo_MACADDRESS",macAddress);
		// A separate HTTP request on the default port and timeout. A null or invalid IP leaves the
		// IPADDRESS key out of the map.
		String ipAddress=getIPAddress(deviceName);
		if (ipAddress != null && AssetUtil.getInstance().isValidIp(ipAddress) == true) {
			dataMap.put("CI_NetworkInfo_IPADDRESS",ipAddress);
		}
		dataMap.put("addSrcFieldData","true");
		String serialNumber=(String) outputTable.get("serialnumber");
		dataMap.put("CI_Resources_SCANSERIALNUMBER",serialNumber);
		form.setAllCIDataHash(dataMap);
		logger.log(Level.INFO, "Debug:Message dataMap {0}", dataMap); // No i18n
	}
	
	/**
	 * Builds CI attribute entries by matching each attribute's lowercased COLUMNNAME to an XML
	 * tag. For example, column MODELNUMBER with tag modelnumber becomes key "CI_" + table +
	 * "_MODELNUMBER". Empty or null values are skipped.
	 */
	private HashMap getDefaultAttribtesMapForForm(Hashtable outputTable,Long ciTypeId) throws Exception {
		HashMap dataMap=new HashMap();
		String tableName=CMDBUtil.getInstance().getCITypeTableName(ciTypeId);
		Criteria cri=new Criteria(Column.getColumn("Attributes","COLUMNNAME"),null,1);
		DataObject dObj=CMDBUtil.getInstance().getCITypeAttributesDo(ciTypeId,cri);
		if (dObj.containsTable("Attributes")) {
			Iterator vals=dObj.getRows("Attributes");
			while (vals.hasNext()) {
				Row row=(Row) vals.next();
				String columnName=(String) row.get("COLUMNNAME");
				String tagName=columnName.toLowerCase();
				if (outputTable.containsKey(tagName)) {
					String key="CI_"+tableName+"_"+columnName;
					String value=(String) outputTable.get(tagName);
					if (("".equals(value) == false) && (value != null)) {
						dataMap.put(key,value);
					}
				}
			}
		}
		return dataMap;
	}
	
	/**
	 * Ignores the credential port and timeout and uses the defaults. It returns the trimmed text
	 * of an ipaddress child, matched case-insensitively, of the first NetworkConfiguration
	 * element. Any failure is logged and yields null instead of throwing, so the scan can continue
	 * without an IP.
	 */
	private String getIPAddress(String deviceName) throws Exception{
		String ipAddress=null;
		HttpURLConnection connection=null;
		StringBuffer buffer=new StringBuffer();
		int portNo=getPort();
		int timeout=getTimeOut();
		String urlStr="http://"+deviceName+":"+portNo+"/NetworkConfigurationX";
		logger.log(Level.INFO,"Debug:Message urlStr to get IP Address  {0}",urlStr); // No i18n
		
		try {
			connection=openConnection(urlStr,timeout);
			new URL(urlStr);
			BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line=reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			String xmlResponse=buffer.toString();
			Document document=SDPAPIUtil.getInstance().getXMLDoc(xmlResponse);
			if (document != null) {
				// Skips "#text" nodes, such as whitespace between elements, so only element
				// children are examined.
				String emptyTagValue="#text"; // No i18n
				NodeList nodelist=document.getElementsByTagName("NetworkConfiguration");
				if (nodelist != null) {
					NodeList nlist=(nodelist.item(0)).getChildNodes();
					int nodeLength=nlist.getLength();
					if (nodeLength > 0) {
						for (int i=0; i < nodeLength; i++) {
							Node node=(Node) nlist.item(i);
							if (node.getNodeName().equals(emptyTagValue) == false) {
								String nodeName=node.getNodeName();
								if (node.getFirstChild() != null) {
									String nodeValue=node.getFirstChild().getNodeValue();
									if (nodeValue != null) {
										// If several children match, the last one wins.
										if ((nodeName.toLowerCase().trim()).equals("ipaddress")) {
											ipAddress=nodeValue.trim();
										}
										logger.log(Level.FINE,"Debug:Message Node Name {0} -- NodeValue {1}",new Object[]{nodeName,nodeValue}); // No i18n
									}
								}
							}
						}
					}
				}
				else {
					logger.log(Level.INFO,"NetworkConfiguration tag not found in the xml, either not a valid xml or null  "); // No i18n
				}
			}
		}
		catch (Exception e) {
			closeConnection(connection);
			logger.log(Level.SEVERE,"Device {0} is not reachable in {1} to get IP Address details ",new Object[]{deviceName,portNo}); // No i18n
		}
		return ipAddress;
	}
	
	/**
	 * Reads the whole body with line breaks dropped and parses it. Every failure, including a
	 * parse failure, is rethrown as a ServiceDeskException with ER_HTTP_CONNECTION_FAILED, and the
	 * finally block disconnects on both paths.
	 */
	private Hashtable getInventoryData(String deviceName,int portNo,int timeout) throws Exception{
		Hashtable outputTable=new Hashtable();
		HttpURLConnection connection=null;
		StringBuffer buffer=new StringBuffer(); 
		String urlStr="http://"+deviceName+":"+portNo+"/DeviceInformationX";
		logger.log(Level.INFO,"Debug:Message urlStr {0}",urlStr); // No i18n
		try {
			connection=openConnection(urlStr,timeout);
			new URL(urlStr);
			BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while((line=reader.readLine())!=null){
				buffer.append(line);
			}
			reader.close();
			String xmlResponse=buffer.toString();
			Document document=SDPAPIUtil.getInstance().getXMLDoc(xmlResponse);
			outputTable=parseDeviceXMLResponse(document);
		}
		catch (Exception e) {
			e.printStackTrace();
			closeConnection(connection);
			logger.log(Level.SEVERE,"Device {0} is not reachable in {1}",new Object[]{deviceName,portNo}); // No i18n
			logger.log(Level.SEVERE,"Device {0} is not reachable in {1}",new Object[]{deviceName,portNo}); // No i18n
    	    ServiceDeskException sde = new ServiceDeskException("Device "+deviceName+" is not reachable in port "+portNo);//No I18N
    	    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));//No I18N
    	    throw sde;
		}
		finally {
			closeConnection(connection);
		}
		return outputTable;
	}
	
	/**
	 * Reads only the first DeviceInformation element. Each child element with a first child
	 * holding text becomes an entry with lowercased, trimmed key and trimmed value: <HostName>
	 * desk1 </HostName> gives "hostname" → "desk1". Empty elements are omitted, and a null
	 * document throws.
	 */
	private Hashtable parseDeviceXMLResponse(Document document) throws Exception{
		Hashtable outputTable=new Hashtable();
		if (document != null) {
			String emptyTagValue="#text"; // No i18n
			NodeList nodelist=document.getElementsByTagName("DeviceInformation");
			if (nodelist != null) {
				NodeList nlist=(nodelist.item(0)).getChildNodes();
				int nodeLength=nlist.getLength();
				if (nodeLength > 0) {
					for (int i=0; i < nodeLength; i++) {
						Node node=(Node) nlist.item(i);
						// Text nodes between elements are skipped; only element children are
						// turned into entries.
						if (node.getNodeName().equals(emptyTagValue) == false) {
							String nodeName=node.getNodeName();
							if (node.getFirstChild() != null) {
								String nodeValue=node.getFirstChild().getNodeValue();
								if (nodeValue != null) {
									outputTable.put(nodeName.toLowerCase().trim(),nodeValue.trim());
									logger.log(Level.FINE,"Debug:Message Node Name {0} -- NodeValue {1}",new Object[]{nodeName,nodeValue}); // No i18n
								}
							}
						}
					}
				}
			}
			else {
				throw new Exception("XML tag DeviceInformation is not found, Not a valid XML response"); // No i18n
			}
		}
		else {
			throw new Exception("XML Response is null, Error occurred while parsing XML response"); // No i18n
		}
		return outputTable;
	}
	
	/**
	 * Sends a GET to the device root, and only an HTTP 200 counts as open. Every failure, whether
	 * an exception or another status, leaves as a ServiceDeskException tagged
	 * ER_HTTP_CONNECTION_FAILED. Returns true otherwise.
	 */
	private boolean isPortOpenForDevice(String deviceName,int portNo,int timeout) throws Exception{
		boolean isDeviceExists=false;
		HttpURLConnection connection=null;
		String url="http://"+deviceName+":"+portNo;
		try {
			try {
				connection=openConnection(url,timeout);
				if(connection==null){
					return false;
				}
				// If reading the status times out, respCode stays 0, which fails the 200 check
				// below.
				int respCode=0;
				try {
					respCode=connection.getResponseCode();
				}
				catch(SocketTimeoutException ste){
					ste.printStackTrace();
				}
				if(respCode!=HttpURLConnection.HTTP_OK){
					logger.log(Level.SEVERE,"Device {0} is not reachable in {1}",new Object[]{deviceName,portNo}); // No i18n
		    	    ServiceDeskException sde = new ServiceDeskException("Device "+deviceName+" is not reachable in port "+portNo);//No I18N
		    	    sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));//No I18N
		    	    closeConnection(connection);
		    	    throw sde;
				}
			}
			catch (Exception e) {
				String errorMsg=e.getMessage();
				ServiceDeskException sde=new ServiceDeskException(errorMsg);
				sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_HTTP_CONNECTION_FAILED"));//No I18N
				closeConnection(connection);
				throw sde;
			}
			isDeviceExists=true;
		}
		finally {
			closeConnection(connection);
		}
		return isDeviceExists;
	}
	
	/**
	 * Only configures the connection. The request goes out when getResponseCode or getInputStream
	 * is first called, and the timeout applies separately to connecting and to reading.
	 */
	private HttpURLConnection openConnection(String urlStr,int timeout) throws Exception {
		URL urlObj=new URL(urlStr);
		HttpURLConnection connection=(HttpURLConnection) urlObj.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("GET"); // No i18n
		connection.setRequestProperty("Accept","application/xml"); // No i18n
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return connection;
	}
	
	/**
	 * Accepts null, so it can be called both from catch blocks and finally blocks, even when the
	 * connection was never opened.
	 */
	private void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
			connection=null;
		}
	}
	
	private int getPort() {
		int port=80;
		return port;
	}
	
	/**
	 * 60 seconds expressed in milliseconds, matching what HttpURLConnection timeouts take.
	 */
	private int getTimeOut() {
		int timeout=60 * 1000;
		return timeout;
	}
	
	/**
	 * Finds an existing resource by MAC address, normalizing a colon-less value the same way
	 * setFormData does. The query joins Resources to NetworkInfo, BaseElement, CI and
	 * CiscoIPPhone. It returns the first matching RESOURCEID, or null when there is none.
	 */
	private Long getResourceIDUsingMacAddress(String macAddress) throws Exception {
		
		LinuxDiscoveryParser parserObject=LinuxDiscoveryParser.getInstance();
		logger.log(Level.INFO,"Mac Address of the Device " + macAddress); // No i18n
		if (macAddress.indexOf(":") == -1) {
			macAddress=parserObject.formatMacAddress("0x" + macAddress);
		}
		logger.log(Level.INFO,"Mac Address of the Device after formatting : " + macAddress); // No i18n
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("Resources")); // No i18n
		Join join=new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},1); // No i18n
		sqImpl.addJoin(join);
		Join join1=new Join("Resources","BaseElement",new String[]{"CIID"},new String[]{"CIID"},1); // No i18n
		sqImpl.addJoin(join1);
		Join join2=new Join("BaseElement","CI",new String[]{"CIID"},new String[]{"CIID"},1); // No i18n
		sqImpl.addJoin(join2);
		Join join3=new Join("CI","CiscoIPPhone",new String[]{"CIID"},new String[]{"CIID"},1); // No i18n
		sqImpl.addJoin(join3);
		sqImpl.addSelectColumn(Column.getColumn("Resources","RESOURCEID")); // No i18n
		sqImpl.addSelectColumn(Column.getColumn("NetworkInfo","NETWORKID")); // No i18n
		sqImpl.addSelectColumn(Column.getColumn("NetworkInfo","MACADDRESS")); // No i18n
		
		Criteria criteria=new Criteria(Column.getColumn("NetworkInfo","MACADDRESS"),macAddress,0);
		sqImpl.setCriteria(criteria);
		DataObject dObj=DataAccessUtil.getInstance().get(sqImpl);
		// The SQL is logged after the query has run, and only at FINE level.
		logger.log(Level.FINE,"Query to get the Cisco IP Phone ID  " + RelationalAPI.getInstance().getSelectSQL(sqImpl)); // No i18n
		if (dObj.containsTable("Resources")) {
			Row row=dObj.getFirstRow("Resources");
			return (Long) row.get("RESOURCEID");
		}
		return null;
	}
}
