package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class CIExecutor {

	private String emptyValue = "(empty)";
	private APIResourceBundle bnd = null;

	/**
	 * The arrays are sized from the table row count and filled in iterator order, so index i
	 * always refers to the same monitor row.
	 */
	private void addMonitorDetails(DataObject monitorDetails, AddWorkstationForm form) throws Exception {
		int monitorSize = monitorDetails.size("MonitorInfo");
		String monitorType[] = new String[monitorSize];
		String monitorManufacturer[] = new String[monitorSize];
		String monitorSerialNumber[] = new String[monitorSize];
		Row moniinfo = null;
		int i = 0;
		Iterator it = monitorDetails.getRows("MonitorInfo");
		while (it.hasNext())
		{
			moniinfo = (Row) it.next();
			monitorType[i] = (String) moniinfo.get("MONITORTYPE");
			monitorManufacturer[i] = (String) moniinfo.get("MANUFACTURER");
			monitorSerialNumber[i] = (String) moniinfo.get("SERIALNUMBER");
			i++;
		}
		form.setMonitorType(monitorType);
		form.setMonitorManufacturer(monitorManufacturer);
		form.setMonitorSerialNumber(monitorSerialNumber);
	}

	private void addMonitorDetails(ArrayList noOfMonitor, AddWorkstationForm form) throws Exception {
		if(noOfMonitor!=null && noOfMonitor.size()>0){
			// The Properties are keyed by bundle label text, so callers must use the labels that
			// bnd returns. bnd must be set before any of the Properties-based methods run.
			String monitorType = bnd.getString("sdp.inventory.wsDetailView.hw.monitorType");
			String monitorManufacturer = bnd.getString("sdp.inventory.detailWS.monitorMan");
			String monitorSerialNumber = bnd.getString("sdp.inventory.detailWS.monitorSN");

			int monitorSize = noOfMonitor.size();
			String monitorTypeArr[] = new String[monitorSize];
			String monitorManufacturerArr[] = new String[monitorSize];
			String monitorSerialNumberArr[] = new String[monitorSize];

			Properties prop = null;
			for(int i=0;i<monitorSize;i++){
				prop = (Properties) noOfMonitor.get(i);
				monitorTypeArr[i] = prop.getProperty(monitorType);
				monitorManufacturerArr[i] = prop.getProperty(monitorManufacturer);
				monitorSerialNumberArr[i] = prop.getProperty(monitorSerialNumber);
			}

			form.setMonitorType(monitorTypeArr);
			form.setMonitorManufacturer(monitorManufacturerArr);
			form.setMonitorSerialNumber(monitorSerialNumberArr);
		}
	}

	private void addNetworkDetails(DataObject networkDetails, AddWorkstationForm form) throws Exception {
		int networkSize = networkDetails.size("NetworkInfo");
		String ipAddresses[] = new String[networkSize];
		String nicNames[] = new String[networkSize];
		String macAddresses[] = new String[networkSize];
		String networks[] = new String[networkSize] ;
		String dhcpServers[] = new String[networkSize];
		String isDhcpServers[] = new String[networkSize];
		String dnsServers[] = new String[networkSize];
		String gateWays[] = new String[networkSize];
		Row ninfo = null;
		int i = 0;
		Iterator it = networkDetails.getRows("NetworkInfo");
		while (it.hasNext())
		{
			ninfo = (Row) it.next();
			ipAddresses[i] = (String) ninfo.get("IPADDRESS");
			nicNames[i] = (String) ninfo.get("NICNAME");
			macAddresses[i] = (String) ninfo.get("MACADDRESS");
			networks[i] = (String) ninfo.get("NETWORK");
			// ISDHCP is compared as text. Only the exact string "true" fills the DHCP server;
			// anything else records "false" with no server.
			if(ninfo.get("ISDHCP").toString().equals("true")){
				isDhcpServers[i] = "true";
				dhcpServers[i] = (String) ninfo.get("DHCPSERVER");
			}else{
				dhcpServers[i] = null;
				isDhcpServers[i] = "false";
			}
			gateWays[i] = (String) ninfo.get("GATEWAY");
			i++;
		}
		form.setIpAddress(ipAddresses);
		form.setNicInfo(nicNames);
		form.setMacAddress(macAddresses);
		form.setNetAddress(networks);
		form.setDnsServer(dnsServers);
		form.setDhcpEnabled(isDhcpServers);
		form.setDhcpServer(dhcpServers);
		form.setGateway(gateWays);
	}

	private void addProcessorDetails(ArrayList noOfProcessor, AddWorkstationForm form) throws SDPAPIException {
		if(noOfProcessor!=null && noOfProcessor.size()>0){
			String processorCount = bnd.getString("sdp.inventory.detailWS.processorCount");
			String processorType = bnd.getString("sdp.inventory.dynamicgroups.processortype");
			String processorSpeed = bnd.getString("sdp.inventory.assetImport.stepTwo.processorspeed");
			String processorMfg = bnd.getString("sdp.inventory.detailWS.processorvendor");

			int size = noOfProcessor.size();
			String count[] = new String[size];
			String type[] = new String[size];
			String speed[] = new String[size];
			String mfg[] = new String[size];

			Properties prop = null;
			for(int i=0; i < size; i++ ){
				prop = (Properties) noOfProcessor.get(i);
				try{
					// equalsIgnoreCase(null) is false, so a missing property comes here, and the
					// null check keeps new Integer from seeing it. A count of zero or less leaves
					// the entry null without an error. Text that is not numeric fails with 3020.
					if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorCount))){
						if(prop.getProperty(processorCount)!=null && new Integer(prop.getProperty(processorCount)) > 0){
							count[i] = prop.getProperty(processorCount);
						}
					}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorCount))){
						count[i] = null;
					}
				}catch(Exception ex){
					Object[] param = new Object[2];
					param[0] = bnd.getString("sdp.inventory.detailWS.processorCount");
					param[1] = prop.getProperty(processorCount)+"";
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",param),3020);
				}
				if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorType))){
					type[i] = prop.getProperty(processorType);
				}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorType))){
					type[i] = null;
				}
				try{
					// Speed follows the same rules as count, but is parsed as a Double. For
					// example, "2.4" is kept, and "0" leaves the entry null.
					if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorSpeed))){
						if(prop.getProperty(processorSpeed)!=null && new Double(prop.getProperty(processorSpeed)) > 0.0){
							speed[i] = prop.getProperty(processorSpeed);
						}
					}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorSpeed))){
						speed[i] = null;
					}
				}catch(Exception ex){
					Object[] param = new Object[2];
					param[0] = bnd.getString("sdp.inventory.assetImport.stepTwo.processorspeed");
					param[1] = prop.getProperty(processorSpeed)+"";
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid",param),3020);
				}
				if(!emptyValue.equalsIgnoreCase(prop.getProperty(processorMfg))){
					mfg[i] = prop.getProperty(processorMfg);
				}else if(emptyValue.equalsIgnoreCase(prop.getProperty(processorMfg))){
					mfg[i] = null;
				}
			}
			form.setProcessorType(type);
			form.setProcessorManufacturer(mfg);
			form.setProcessorCore(count);
			form.setProcessorSpeed(speed);
		}
	}

	private void addNetworkDetails(ArrayList noOfnetwork, AddWorkstationForm form) throws Exception {
		if(noOfnetwork!=null && noOfnetwork.size()>0){
			String nicName = bnd.getString("sdp.inventory.detailWS.nic");
			String networkName = bnd.getString("sdp.inventory.detailWS.networkTitle");
			String macAddress = bnd.getString("sdp.inventory.detailWS.macAddress");
			String iPAddress = bnd.getString("sdp.inventory.detailWS.ipAddress");
			String dhcpServer = bnd.getString("sdp.inventory.wsDetailView.hw.dhcpServer");
			String dnsServer = bnd.getString("sdp.inventory.detailWS.dnsServerName");
			String defGateWay = bnd.getString("sdp.inventory.detailWS.defGateway");

			int networkSize = noOfnetwork.size();
			String ipAddresses[] = new String[networkSize];
			String nicNames[] = new String[networkSize];
			String macAddresses[] = new String[networkSize];
			String networks[] = new String[networkSize] ;
			String dhcpServers[] = new String[networkSize];
			String isDhcpServers[] = new String[networkSize];
			String dnsServers[] = new String[networkSize];
			String gateWays[] = new String[networkSize];

			Properties prop = null;
			// Entry i of every array describes the same network card. Setters receive parallel
			// arrays.
			for(int i=0;i<networkSize;i++){
				prop = (Properties) noOfnetwork.get(i);
				ipAddresses[i] = prop.getProperty(iPAddress);
				nicNames[i] = prop.getProperty(nicName);
				macAddresses[i] = prop.getProperty(macAddress);
				networks[i] = prop.getProperty(networkName);
				// isDhcpServers is marked "true" only when a DHCP server is given. Otherwise its
				// entry stays null, not "false".
				if(prop.getProperty(dhcpServer)!=null){
					dhcpServers[i] = prop.getProperty(dhcpServer);
					isDhcpServers[i] = "true";
				}else{
					dhcpServers[i] = null;
				}
				dnsServers[i] = prop.getProperty(dnsServer);
				gateWays[i] = prop.getProperty(defGateWay);
			}

			form.setIpAddress(ipAddresses);
			form.setNicInfo(nicNames);
			form.setMacAddress(macAddresses);
			form.setNetAddress(networks);
			form.setDnsServer(dnsServers);
			form.setDhcpEnabled(isDhcpServers);
			form.setDhcpServer(dhcpServers);
			form.setGateway(gateWays);
		}
	}

	private void addAdditionalFields(AddCIForm form,Map mainColumns, String tableName,boolean appendPrefix) throws SDPAPIException {
		// Without ciDetails, missing values are not filled from stored data.
		addAdditionalFields(form, mainColumns, tableName, appendPrefix, null);
	}

	private void addAdditionalFields(AddCIForm form,Map mainColumns, String tableName,boolean appendPrefix, DataObject ciDetails) throws SDPAPIException {
		try {
			Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
			cri = cri.and(Column.getColumn("ColumnAliases", "ALIASNAME"), mainColumns.keySet().toArray(), 8);
			DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases", cri);

			if(dObj.containsTable("ColumnAliases")){
				Row row = null;
				Integer index = null;
				String columnName =null;
				// the UDF setters are declared two levels above the concrete form class
				Class c = form.getClass().getSuperclass().getSuperclass();
				Class[] param_types = new Class[] {Class.forName("java.lang.String")};
				Object[] param_values = new Object[1];

				String udfName = "UdfName";
				Row addRow = null;
				// With ciDetails, the stored row supplies values for aliases the caller did not
				// send, so an update does not blank them. The Resource_Fields row below replaces
				// the Workstation_Fields row.
				if(ciDetails != null) {
					if(ciDetails.containsTable("Workstation_Fields")) {
						addRow = ciDetails.getFirstRow("Workstation_Fields");
					}
				}
				// Resource_Fields with appendPrefix switches the setters and stored-column names
				// to the "AssetudfName" prefix.
				if("Resource_Fields".equals(tableName) && appendPrefix){
					udfName =  "AssetudfName";
					if(ciDetails != null) {
						addRow = ciDetails.getFirstRow("Resource_Fields");
					}
				}
				String udfChar = "UDF_CHAR";
				String udfLong = "UDF_LONG";
				String udfDate = "UDF_DATE";
				String pickList = "Pick List";

				Iterator it = dObj.getRows("ColumnAliases");
				while(it.hasNext()){
					row = (Row) it.next();
					columnName = (String) row.get("COLUMNNAME");
					// Every prefix the loop handles ("UDF_CHAR", "UDF_LONG", "UDF_DATE") is 8
					// characters long, so the slot number follows it. For example, "UDF_CHAR7"
					// gives 7. A suffix that is not numeric throws NumberFormatException, which
					// the outer catch rethrows as SDPAPIException 3001.
					index = new Integer(columnName.substring(8));

					// Alias slots are renumbered into the form's one numbered setter series. CHAR
					// 1-6 becomes 3-8, CHAR 7-12 becomes 13-18 and CHAR 13-24 becomes 21-32. DATE
					// 1-2 becomes 9-10 and DATE 3-4 becomes 19-20. LONG 1-2 stays 1-2 and LONG 3-4
					// becomes 11-12. For example, UDF_CHAR7 calls setUdfName13. The offsets must
					// stay in step with that layout, or values land in the wrong field. Indexes
					// outside these ranges set nothing.
					if(columnName.indexOf(udfChar) >= 0){
						if(index.intValue() >=1 && index.intValue() <= 6){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 2));
							}
							// The regex matches the literal text backslash-r backslash-n and turns
							// it into a real CR LF line break. Only CHAR slots 1-6 get this
							// conversion. If there is no value from the map or from addRow,
							// toString() throws, and that ends as SDPAPIException 3001.
							param_values[0] = param_values[0].toString().replaceAll("\\\\r\\\\n", "\r\n");
							// The "(empty)" marker clears the field to "". Any other pick-list
							// value must pass validatePickListData first.
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}else if(pickList.equals((String) row.get("FIELD_TYPE"))){
								param_values[0] = validatePickListData(tableName, columnName, (String) param_values[0],(String)row.get("ALIASNAME"));
							}
							// getDeclaredMethod looks only at methods declared on c itself, so the
							// setter must be declared on that exact class.
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 2), param_types).invoke(form, param_values);
						}else if(index.intValue() >= 7 && index.intValue() <= 12){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 6));
							}

							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}else if(pickList.equals((String)row.get("FIELD_TYPE"))){
								param_values[0] = validatePickListData(tableName, columnName, (String) param_values[0],(String)row.get("ALIASNAME"));
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 6), param_types).invoke(form, param_values);
						}else if(index.intValue() >= 13 && index.intValue() <= 24){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 8));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}else if(pickList.equals((String)row.get("FIELD_TYPE"))){
								param_values[0] = validatePickListData(tableName, columnName, (String) param_values[0],(String)row.get("ALIASNAME"));
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 8), param_types).invoke(form, param_values);
						}
					}else if(columnName.indexOf(udfDate) >= 0){
						if(index.intValue() >=1 && index.intValue() <=2){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 8));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 8), param_types).invoke(form, param_values);
						}else if(index.intValue() >=3 && index.intValue() <=4){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 16));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 16), param_types).invoke(form, param_values);
						}
					}else if(columnName.indexOf(udfLong) >= 0){
						if(index.intValue() >= 1 && index.intValue() <=2){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + index.intValue());
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							// The value is parsed only to validate it. The form still receives the
							// original string.
							try {
								if(param_values[0] != null && param_values[0] != "") {
									new Long(param_values[0].toString());
								}
							} catch(Exception ex) {
								Object[] param = new Object[1];
				 				param[0] = (String)row.get("ALIASNAME");
								throw new SDPAPIException(bnd.getString("sdp.admin.api.input.invalid",param),3020);
							}
							c.getDeclaredMethod("set"+udfName + index.intValue(), param_types).invoke(form, param_values);
						}else if(index.intValue() >= 3 && index.intValue() <=4){
							param_values[0] =  mainColumns.get((String)row.get("ALIASNAME"));
							if(param_values[0] == null && addRow != null) {
								param_values[0] = addRow.get(udfName + (index.intValue() + 8));
							}
							if(emptyValue.equals(param_values[0])){
								param_values[0] = "";
							}
							try {
								if(param_values[0] != null && param_values[0] != "") {
									new Long(param_values[0].toString());
								}
							} catch(Exception ex) {
								Object[] param = new Object[1];
				 				param[0] = (String)row.get("ALIASNAME");
								throw new SDPAPIException(bnd.getString("sdp.admin.api.input.invalid",param),3020);
							}
							c.getDeclaredMethod("set"+udfName + (index.intValue() + 8), param_types).invoke(form, param_values);
						}
					}
					// Each matched alias is removed from the caller's map, even when its index is
					// outside every range. Only keys that matched no ColumnAliases row are left
					// afterwards.
					mainColumns.remove((String)row.get("ALIASNAME"));
				}
			}
		} catch(SDPAPIException sdex) {
			throw sdex;
		} catch(Exception ex) {
			throw new SDPAPIException(ex.getMessage(),3001);
		}
	}

	/**
	 * The result is true when at least one Resources row has this name.
	 */
	private boolean isAlreadyAvailable(String ciName) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources","RESOURCENAME"),ciName,0,false));
		if(dObj.containsTable("Resources")){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	private Long getVendor(String vendorName) throws Exception{
		Long vendorId = null;
		// A null or blank name returns null without a query. If no organization matches, the
		// result is also null. With several matches, the first row's ORG_ID is returned.
		if(vendorName!=null && !vendorName.trim().equals("")){
			DataObject vendorObj = DataAccessUtil.getInstance().get("SDOrganization",new Criteria(Column.getColumn("SDOrganization", "NAME"), vendorName, 0, true));
			if(vendorObj.containsTable("SDOrganization")){
				Row row = vendorObj.getFirstRow("SDOrganization");
				return (Long) row.get("ORG_ID");
			}
		}
		return vendorId;
	}

	private void checkForUnknownColumns(HashMap mainColumns,Long ciTypeId,String ciName) throws SDPAPIException{
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
			String[] attrId = {"ATTRIBUTEID"};
			Join attr = new Join("CITypeAttribute", "Attributes", attrId, attrId, 1);
			sql.addJoin(attr);

			sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTEID"));
			sql.addSelectColumn(Column.getColumn("Attributes", "ATTRIBUTE"));

			// Attributes of the CI type's parents count as known, as well as its own.
			Criteria cri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null).toArray(), 8);
			sql.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			ArrayList list = new ArrayList();
			String columnName = null;
			String addSrcFieldData = "addSrcFieldData";
			// If no attributes come back, every supplied key except addSrcFieldData is reported as
			// unknown.
			if(dObj.containsTable("Attributes")){
				Row row = null;
				Iterator it = mainColumns.keySet().iterator();
				while(it.hasNext()){
					columnName = (String) it.next();
					row = dObj.getRow("Attributes",new Criteria(Column.getColumn("Attributes","ATTRIBUTE"),columnName,0));
					if(row == null){
						if(!columnName.equals(addSrcFieldData)){
							list.add(columnName);
						}
					}
				}
			}else{
				Iterator it = mainColumns.keySet().iterator();
				while(it.hasNext()){
					columnName = (String) it.next();
					if(!columnName.equals(addSrcFieldData)){
						list.add(columnName);
					}
				}
			}
			// These keys are accepted even though they are not type attributes, so they are never
			// reported.
			if(list.size() > 0){
				list.remove("isSWIns");
				
				list.remove("SWWorkstationId");
				list.remove("CI_SoftwareInfo_SOFTWAREID");
				list.remove("CI_SoftwareInfo_LOCATION");
				list.remove("CI_SoftwareInfo_FILEVERSION");
				list.remove("CI_SoftwareInfo_FILECREATEDTIME");
				list.remove("CI_SWInstallationKeyInfo_PRODUCTKEY");
				list.remove("CI_ITService_DEPARTMENTID");
				list.remove("CI_ITService_MANAGEDBY");
				list.remove("CI_SupportGroup_OWNEDBY");
				list.remove("CI_BusinessService_OWNEDBY");
				list.remove("CI_NetworkInfo_IPADDRESS");
				list.remove("CI_NetworkInfo_MACADDRESS");
				
			}
			if(list.size() > 0){
				// The name entry is added to the caller's map before the exception is thrown, so
				// the error path leaves mainColumns changed.
				String ciNameLabel = bnd.getString("sdp.common.name").trim();
				mainColumns.put(ciNameLabel, ciName);
				Object[] param = new Object[1];
 				param[0] = list.toString();
				throw new SDPAPIException(bnd.getString("sdp.admin.api.column.invalid",param),3025);
			}
		}catch(SDPAPIException sdex) {
			throw sdex;
		} catch(Exception ex){
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
	}
}
