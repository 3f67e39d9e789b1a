package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlCriteria;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CIExecutor {

	private static Logger logger = Logger.getLogger(CIExecutor.class.getName());
	
	/**
	 * Marker value a client sends to clear a field. The name check ignores case, while the
	 * description and site checks compare it exactly.
	 */
	private String emptyValue = "(empty)";
	
	private Long technicianId = -1L;

	private Locale locale = null;
    private APIResourceBundle bnd = null;
	
	/**
	 * Returns true only when the string resolves to an Inet6Address. Any lookup failure returns
	 * false rather than throwing. A host name may trigger a DNS lookup here.
	 */
	public static boolean isIpv6Address(String address) {
		try {
			InetAddress inetAddr = InetAddress.getByName(address);
			return inetAddr instanceof Inet6Address;
		} catch (final Exception exp) {
			return false;
		}
	}
	
	/**
	 * Only the first network entry is read. Only its IP and MAC address are written to the map;
	 * further entries are ignored.
	 */
	private void addNetworkDetails(ArrayList noOfnetwork, Map<String,String> ciDetailsMap) throws Exception {
		if(noOfnetwork != null && noOfnetwork.size() > 0) {
			String nicName = bnd.getString("sdp.inventory.detailWS.nic");
			String networkName = bnd.getString("sdp.inventory.detailWS.networkTitle");
			String macAddress = bnd.getString("sdp.inventory.detailWS.macAddress");
			String iPAddress = bnd.getString("sdp.inventory.detailWS.ipAddress");
			String dhcpServer = bnd.getString("sdp.inventory.wsDetailView.hw.dhcpServer");
			String dnsServer = bnd.getString("sdp.inventory.detailWS.dnsServerName");
			String defGateWay = bnd.getString("sdp.inventory.detailWS.defGateway");
		
			int networkSize = noOfnetwork.size();
			String[] ipAddresses = new String[networkSize];
			String[] nicNames = new String[networkSize];
			String[] macAddresses = new String[networkSize];
			String[] networks = new String[networkSize];
			String[] dhcpServers = new String[networkSize];
			String[] isDhcpServers = new String[networkSize];
			String[] dnsServers = new String[networkSize];
			String[] gateWays = new String[networkSize];
			Properties prop = null;
			int i= 0;
			if(networkSize > 0) {
				prop = (Properties) noOfnetwork.get(i);
				ipAddresses[i] =  prop.getProperty(iPAddress);
				nicNames[i] =  prop.getProperty(nicName);
				macAddresses[i] =  prop.getProperty(macAddress);
				networks[i] =  prop.getProperty(networkName);
				// The address must pass AssetUtil's IP check or parse as IPv6, otherwise the
				// request fails with 3020.
				if(!(AssetUtil.getInstance().isValidIp(ipAddresses[i])) && !isIpv6Address(ipAddresses[i])){
					throw new SDPAPIException(bnd.getString("sdp.admin.api.data.invalid", new String[] {iPAddress}), 3020);
				}
				if(prop.getProperty(dhcpServer) != null) {
					dhcpServers[i] =  prop.getProperty(dhcpServer);
					isDhcpServers[i] = "true";
				}else {
					dhcpServers[i] =  null;
				}
				dnsServers[i] =  prop.getProperty(dnsServer);
				gateWays[i] =  prop.getProperty(defGateWay);
			}
			ciDetailsMap.put("CI_NetworkInfo_IPADDRESS", ipAddresses[i]);
			ciDetailsMap.put("CI_NetworkInfo_MACADDRESS", macAddresses[i]);
		}	
	}
	
	/**
	 * Merges the update request over the stored CI row. Request values win, and stored values fill
	 * any gaps. SDPAPIExceptions pass through unchanged; any other failure becomes code 3001.
	 */
	private void updateCommonCIFormDetails(AddCIForm form, DataObject dObj) throws SDPAPIException{
		try {
			Map<String, String> data = form.getAllCIDataHash();
			String ciTypeName = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType");
			// The CI type can never be changed by an update. Any supplied value is rejected with
			// 3022.
			if(data.get(ciTypeName) != null) {
				Object[] param = new Object[1];
				param[0] = data.get(ciTypeName)+"";
				throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.cannot.change", param), 3022);
			}
			// The data object must already hold a CI row, or the next line fails and is reported
			// as 3001.
			Row cirow = dObj.getFirstRow("CI");
			form.setCiTypeId(cirow.get("CITYPEID").toString());
			String ciNameLabel = bnd.getString("sdp.common.name").trim();
            String ciName = (String)cirow.get("CINAME");
			// The name is looked up under the trimmed common name label first, then under the CI
			// name column label. It falls back to the stored name.
			if(data.get(ciNameLabel) != null) {
				ciName = data.get(ciNameLabel);
			} else {
				ciNameLabel = bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName");
				if(data.get(ciNameLabel) != null) {
					ciName = data.get(ciNameLabel);
				}
			}
			if(emptyValue.equalsIgnoreCase(ciName)){
				throw new SDPAPIException(bnd.getString("sdp.admin.api.ciname.cannot.change"), 3022);
			}
			form.setCiId(cirow.get("CIID").toString());
			form.setCiName(ciName);
			String descLabel = bnd.getString("sdp.common.desc");
            String desc = (String)cirow.get("DESCRIPTION");
			if(data.get(descLabel) != null) {
				desc = data.get(descLabel);
			}
			// "(empty)" leaves the form description unset instead of storing the marker text.
			if(!emptyValue.equals(desc)) {
				form.setCiDescription(desc);
			}
			
			String siteLabel = bnd.getString("sdp.inventory.workstation.listview.site");
			// A site name that does not resolve to an id is an error (3020), except "(empty)",
			// which leaves the form site unset. When no site is sent, the stored SITEID is kept.
			if(data.get(siteLabel) != null) {
				Long siteId = AssetUtil.getInstance().getSiteId(data.get(siteLabel));
				if(siteId != null) {
					form.setCiSite(siteId.toString());
				}else if (!emptyValue.equals(data.get(siteLabel))) {
					Object[] param = new Object[1];
					param[0] = data.get(siteLabel)+"";
					throw new SDPAPIException(bnd.getString("sdp.admin.api.site.notfound", param), 3020);
				}
			}else {
				if(cirow.get("SITEID") != null) {
					form.setCiSite(cirow.get("SITEID").toString());
				}
			}
 		}catch (SDPAPIException sdex) {
			throw sdex;
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
	}
	
    /**
     * Synchronized so that calls on this executor run one at a time while they configure the
     * designer object.
     */
    private synchronized SelectQuery getSelectQuery(String moduleName, Document inputXML,Map<String,String> returnColumnList) throws SDPAPIException{
		try{
			Long moduleId = SDPAPIUtil.getInstance().getModuleID(moduleName);
			ArrayList<XmlCriteria> criterias = SDPAPIXMLUtil.getInstance().getCriterias(inputXML);
			
			CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
			// The criteria are parsed and the designer is fetched before this check, so parse
			// errors surface before an unknown module does.
			if (moduleId == null) {
				throw new SDPAPIException("No rows found for the module ["+moduleName+"]", 3000);
			}
			crd.setModuleID(moduleId);
			if(criterias.size() > 0) {
				crd.setCriteriaDetails(SDPAPIUtil.getInstance().getCriteriaColumns(moduleId,criterias,locale));
			}else {
				// Explicitly clears criteria so none left on the designer from an earlier query
				// apply.
				crd.setCriteriaDetails(null);
			}
			// Only the keys of returnColumnList are used, in the map's iteration order.
			ArrayList updateColumn = new ArrayList(returnColumnList.size());
			Iterator it = returnColumnList.keySet().iterator();
			while(it.hasNext()) {
				updateColumn.add(it.next());
			}
			crd.setDisplayColumnList(SDPAPIUtil.getInstance().getReturnColumnIDs(moduleId,updateColumn,locale));
			
			Hashtable sqlinfo=null;
			try{
					sqlinfo=crd.getQuery(locale,false);
			}catch(Exception e){
					// The designer's "no select columns" failure is mapped to 3025 with the
					// requested column names. Other failures are rethrown.
					if(e.getMessage().indexOf("Select columns not given")>=0) {
						Object[] param = new Object[1];
						param[0] = updateColumn.toString();
						throw new SDPAPIException(bnd.getString("sdp.api.column.not.found", param),3025);
					}else {
						throw e;
					}
			}

			SelectQuery sql=(SelectQuery)sqlinfo.get("select_query_object");
			logger.log(Level.INFO,"Executing SelectQuery For CI with site criteria {0}",RelationalAPI.getInstance().getSelectSQL(sql));

			return sql;
		}catch (SDPAPIException sdex) {
			throw sdex;
		}catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
    }
	
	/**
	 * Exactly one <newvalue> element is required. None, or a null document, gives 3021; two or
	 * more give 3006.
	 */
	private void xmlValidation(Document doc) throws SDPAPIException{
		if(doc != null && doc.getElementsByTagName("newvalue").item(0) != null){
			if (doc.getElementsByTagName("newvalue").getLength() > 1){
				Object[] param = new Object[1];
				param[0] = "<newvalue>";
				throw new SDPAPIException(bnd.getString("sdp.admin.api.xml.unsupported.operation", param), 3006);
			}
		}else{
			throw new SDPAPIException(bnd.getString("sdp.admin.api.xml.nofields.toupdate"), 3021);
		}	
	}

	/**
	 * Adds each record independently, so one failure does not stop the rest. Both result maps are
	 * keyed, so a repeated CI name in failures replaces the earlier entry. In that case success
	 * plus failed can be less than total.
	 */
	public String add(Document inputXML) throws SDPAPIException{
		try{
			ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, bnd);
			
			Map<Object, Object> success = new LinkedHashMap();
			Map<Object, Object> failed = new LinkedHashMap();
			String ciName = bnd.getString("sdp.common.name").trim();
			DataObject dObj = null;
			for(XmlRecordDetails record : records) {
				try{
					dObj = addCI(record);
					// With MDH setup and a department row, the department's CI id and name are
					// reported instead of the CI row's.
					if(MDHSettings.getInstance().isMDHSetup() && dObj.containsTable("DepartmentDefinition")){
						Long deptId = (Long)dObj.getFirstRow("DepartmentDefinition").get("DEPTID");
						Long deptCiID = CMDBUtil.getInstance().getCIIDForDepartment(deptId);
						success.put(deptCiID, dObj.getFirstRow("DepartmentDefinition").get("DEPTNAME"));
					}else{
						success.put(dObj.getFirstRow("CI").get("CIID"), dObj.getFirstRow("CI").get("CINAME"));
					}
				}catch (Exception ex) {
					ex.printStackTrace();
					// The failure is keyed by the name field, trying the common name label and
					// then the CI name column. The key may be null; the output shows the
					// mandatory-field message for it.
					if(record.getRecords().get(ciName) != null) {
						failed.put(record.getRecords().get(ciName),ex.getMessage());
					}else {
						failed.put(record.getRecords().get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIName")),ex.getMessage());
					}
				}
			}
			Element apitag = (Element)inputXML.getElementsByTagName("API").item(0);
			// The input records element is removed so that the response reuses the request
			// document.
			apitag.removeChild((Element)inputXML.getElementsByTagName("records").item(0));
			SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
			// All succeeded gives a plain success. A mix gives 3002 (partially added). Everything
			// else, including zero records, gives 3016.
			if(failed.size() == 0 && success.size() > 0) {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("ae.cmdb.addRelForWs.success"), locale, technicianId);
			}else if(success.size() > 0 && failed.size() > 0) {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.failed"), locale, technicianId,"3002",bnd.getString("sdp.admin.api.partiallyadded"));
			}else {
				SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.error.message"), locale, technicianId,"3016",bnd.getString("sdp.common.failed"));
			}
			Element detailsTag = inputXML.createElement("Details");
			apitag.appendChild(detailsTag);
			Element recordsTag = inputXML.createElement("records");
			recordsTag.setAttribute("failed", failed.size()+"");
			recordsTag.setAttribute("success", success.size()+"");
			recordsTag.setAttribute("total", records.size()+"");
			
			if(success.size() > 0) {
				Element successTag = inputXML.createElement("success");
				Object ciId = null;
				Iterator it = success.keySet().iterator();
				while(it.hasNext()) {
					ciId = it.next();
					Element ciElement = inputXML.createElement("ci");
					ciElement.setAttribute("id",ciId.toString());
					ciElement.appendChild(inputXML.createTextNode(success.get(ciId).toString()));
					successTag.appendChild(ciElement);
				}
				recordsTag.appendChild(successTag);
			}
			
			if(failed.size() > 0) {
				Element failedTag = inputXML.createElement("failed");
				Object ciNameValue = null;
				Iterator it = failed.keySet().iterator();
				while(it.hasNext()) {
					ciNameValue = it.next();
					Element ciElement = inputXML.createElement("ci");
					Element ciNameEle = inputXML.createElement("name");
					if(ciNameValue == null) {
						ciNameEle.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
					}else {
						ciNameEle.appendChild(inputXML.createTextNode(ciNameValue.toString()));
					}
					ciElement.appendChild(ciNameEle);
					Element ciError = inputXML.createElement("error");
					if(ciNameValue == null || failed.get(ciNameValue) == null) {
						ciError.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
					}else {
						ciError.appendChild(inputXML.createTextNode(failed.get(ciNameValue).toString()));
					}
					ciElement.appendChild(ciError);
					failedTag.appendChild(ciElement);
				}
				recordsTag.appendChild(failedTag);
			}
			detailsTag.appendChild(recordsTag);
			Element operationTag = (Element)inputXML.getElementsByTagName("operation").item(0);
			// Appending moves the Details element from the API element to the operation element,
			// because a DOM node has only one parent.
			operationTag.appendChild(detailsTag);
		}catch (SDPAPIException sdpex) {
			throw sdpex;
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(ex.getMessage(),3001);
		}
		return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }
	
}
