/*
 * Reads third-party integration rows from the ThirdpartyIntegration table and turns them into
 * admin links, navigation entries, setup-wizard module paths and enum values, caching the whole
 * table in one DataObject held by the singleton after the first read. Module sync details come
 * from inner joins of ThirdpartyIntegration, TPModuleDetails and TPModuleSync, filtered by
 * software name. Static helpers compare the server's current port and scheme with the
 * transportReceiver entries in an Axis2 config file and rewrite that file through a DOM transform
 * when they differ. addHistory marks the thread as a common notification, updates the matching
 * MEServices row through getServiceID, records an admin audit entry and resets the mark in a
 * finally block.
 */
package com.calvodex.mspdesk.integ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Util class that provides access to integration configurations available in persistent storage
 */
public class IntegrationUtil {

	/**
	 * Shared logger; getServiceID and writeToFile write through it.
	 */
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	/**
	 * Filled once by getIntegrationDO and never reset in this class, so the list methods keep
	 * seeing the rows as they were on first read, even after setIntegrationEnabledStatus writes a
	 * new ISENABLED value.
	 */
	DataObject integDataObject = null;

	/**
	 * Private so every caller goes through getInstance and shares the one cached DataObject.
	 */
	private IntegrationUtil() {
	}

	/**
	 * The static field initializer creates the instance before any static method can run, so this
	 * never returns null.
	 */
	public static IntegrationUtil getInstance() {
		return integrationUtil;
	}
/**
 * Runs the query only on the first call, selecting all columns sorted ascending by INTEGSWID, so
 * every list method iterates rows in that id order. There is no locking, so two threads arriving
 * together may each run the query; the last assignment is kept.
 */
private DataObject getIntegrationDO() throws Exception {
		if(integDataObject == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ThirdpartyIntegration"));
			query.addSelectColumn(Column.getColumn("ThirdpartyIntegration","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ThirdpartyIntegration","INTEGSWID"),true));
			integDataObject = DataAccessUtil.getInstance().get(query);
		}
		return integDataObject;
}
	/**
	 * Builds one three-element array per row: a query-string fragment, the ICON value and the
	 * software name. Unlike the JSON, wizard and left-nav methods, it skips no row.
	 */
	public ArrayList<String[]> getAdminHomeLinks() throws Exception {
		ArrayList<String[]> integrationLinks = new ArrayList<>();

		Iterator integrationRows = getIntegrationDO().getRows("ThirdpartyIntegration");
		Row integrationRow = null;
		String[] adminRow = null;
		String softwareName = null;
		while (integrationRows.hasNext()) {
			integrationRow = (Row) integrationRows.next();
			softwareName = (String) integrationRow.get("SOFTWARENAME");
			// For a row named X this gives {"forwardTo=thirdpartyintegration&module=X", icon,
			// "X"}.
			adminRow = new String[] { "forwardTo=thirdpartyintegration&module=" + softwareName, (String) integrationRow.get("ICON"), softwareName };
			integrationLinks.add(adminRow);
		}
		return integrationLinks;

	}

	public JSONArray getAdminHomeLinksAsJSON() throws Exception {

		JSONArray configArray = new JSONArray();
		Iterator integrationRows = getIntegrationDO().getRows("ThirdpartyIntegration");
		Row integrationRow = null;
		String[] adminRow = null;
		String softwareName = null;
		while (integrationRows.hasNext()) {
			integrationRow = (Row) integrationRows.next();
			softwareName = (String) integrationRow.get("SOFTWARENAME");
			// The one name tested here is left out of the JSON. Because equals is called on
			// softwareName, a row with a null SOFTWARENAME throws NullPointerException. The id and
			// name keys both carry the software name.
			if(!(softwareName.equals("QuickBooks"))){
				JSONObject config = new JSONObject();
				config.put("id", softwareName);
				config.put("name", softwareName);
				config.put("url", "/SetUpWizard.do?forwardTo=thirdpartyintegration&module=" + softwareName);
				configArray.put(config);
			}
		}
		return configArray;
	}
			
	/**
	 * Maps each row to the enum constant whose toString equals SOFTWARENAME. Rows with no matching
	 * constant are dropped, and the result keeps the INTEGSWID order.
	 */
	public ArrayList<IntegrationSoftware> getAllIntegSoftware() throws Exception {
		Iterator integrationRows = getIntegrationDO().getRows("ThirdpartyIntegration");
		Row integrationRow = null;
		String softwareName = null;
		ArrayList<IntegrationSoftware> returnValue = new ArrayList<>();
		while (integrationRows.hasNext()) {
			integrationRow = (Row) integrationRows.next();
			softwareName = (String) integrationRow.get("SOFTWARENAME");
			for (IntegrationSoftware integ : IntegrationSoftware.values()) {
				if (softwareName.equals(integ.toString())) {
					returnValue.add(integ);
				}
			}
		}
		return returnValue;
	}

	/**
	 * The entries lack the forwardTo= prefix used by getAdminHomeLinks; the same name as in the
	 * JSON method is excluded.
	 */
	public ArrayList<String> getSetupWizardModules() throws Exception {
		ArrayList<String> modules = new ArrayList<>();
		Iterator integrationRows = getIntegrationDO().getRows("ThirdpartyIntegration");
		Row integrationRow = null;
		while (integrationRows.hasNext()) {
			integrationRow = (Row) integrationRows.next();
			if(!(((String) integrationRow.get("SOFTWARENAME")).equals("QuickBooks"))) {
				modules.add("thirdpartyintegration&module=" + (String) integrationRow.get("SOFTWARENAME"));
			}
		}
		return modules;
	}

	public ArrayList<String[]> getLeftNavLinks() throws Exception {
		ArrayList<String[]> leftNavLinks = new ArrayList<>();
		Iterator integrationRows = getIntegrationDO().getRows("ThirdpartyIntegration");
		Row integrationRow = null;
		String softwareName = null;
		while (integrationRows.hasNext()) {
			integrationRow = (Row) integrationRows.next();
			softwareName = (String) integrationRow.get("SOFTWARENAME");
			if(!(softwareName.equals("QuickBooks"))) {
				leftNavLinks.add(new String[]{softwareName, "Link", "thirdpartyintegration&module=" + softwareName});
			}
		}
		// Inserted at index 0 after the loop, so the header comes before every link even though it
		// is added last. Its first element is a resource key rather than a software name.
		leftNavLinks.add(0, new String[] { "sdp.admin.leftpanel.integrations", "Header", "" });
		return leftNavLinks;
	}

	public String getUIIncludePage(String software) throws Exception {
		// Queries the table directly instead of using the cache, so it reflects current contents.
		return (String) DBUtilities.getInstance().getResultObject("ThirdpartyIntegration", new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), software, QueryConstants.EQUAL), "UIINCLUDEPAGE");
	}

	public boolean isIntegrationEnabled(IntegrationSoftware name) throws Exception {
		// Reads ISENABLED live from the database, not from the cached DataObject, so it sees
		// changes made by setIntegrationEnabledStatus.
		return (Boolean) DBUtilities.getInstance().getResultObject("ThirdpartyIntegration", new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), name.toString(), QueryConstants.EQUAL), "ISENABLED");
	}

	public ModuleSyncDetail getModuleDetails(IntegrationSoftware name, String module) throws Exception {
		SelectQuery query = getModuleDetailsQuery(name);
		// Adds an inner join from TPModuleSync.SDPMODULEID to SDPIntegModuleDetails.MODULEID so
		// the sync rows can be filtered by module name.
		query.addJoin(new Join("TPModuleSync", "SDPIntegModuleDetails", new String[] { "SDPMODULEID" }, new String[] { "MODULEID" }, Join.INNER_JOIN));

		Criteria criteria = query.getCriteria();
		// The existing software-name criteria is read and combined with and. Calling setCriteria
		// with only the module filter would drop the software condition.
		criteria = criteria.and(new Criteria(Column.getColumn("SDPIntegModuleDetails", "MODULENAME"), module, QueryConstants.EQUAL));
		query.setCriteria(criteria);
		DataObject moduleDO = DataAccessUtil.getInstance().get(query);
		
		// No matching sync row means the table is absent and null is returned. Otherwise only the
		// first TPModuleSync row is converted.
		if (moduleDO.containsTable("TPModuleSync")) {
			return getModuleDetails(moduleDO.getRow("TPModuleSync"));
		}
		return null;
	}

	/**
	 * Returned unexecuted so callers can add joins and criteria. Rows come back ordered by
	 * MODULEORDER ascending.
	 */
	public SelectQuery getModuleDetailsQuery(IntegrationSoftware name) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ThirdpartyIntegration"));
		query.addJoin(new Join("ThirdpartyIntegration", "TPModuleDetails", new String[] { "INTEGSWID" }, new String[] { "INTEGSWID" }, Join.INNER_JOIN));
		query.addJoin(new Join("TPModuleDetails", "TPModuleSync", new String[] { "TPMODULEID" }, new String[] { "TPMODULEID" }, Join.INNER_JOIN));

		query.setCriteria(new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), name.toString(), QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("ThirdpartyIntegration", "*"));
		query.addSelectColumn(Column.getColumn("TPModuleDetails", "*"));
		query.addSelectColumn(Column.getColumn("TPModuleSync", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("TPModuleSync", "MODULEORDER"), true));

		return query;
	}

	/**
	 * Expects a row that carries the TPModuleSync columns read below, such as one produced by the
	 * query from getModuleDetailsQuery. MODULEKEY goes to the constructor; the other columns go to
	 * setters.
	 */
	public ModuleSyncDetail getModuleDetails(Row moduleRow) {
		ModuleSyncDetail moduleDetail = new ModuleSyncDetail((String) moduleRow.get("MODULEKEY"));
		moduleDetail.setModuleSyncId((Long) moduleRow.get("MODULESYNCID"));
		moduleDetail.setIntegHandlerClass((String) moduleRow.get("INTEGHANDLERCLASS"));
		moduleDetail.setUIPage((String) moduleRow.get("UIINCLUDEPAGE"));
		moduleDetail.setEnabled((Boolean) moduleRow.get("ISENABLED"));
		moduleDetail.setLastSyncTime((Long) moduleRow.get("LASTSYNCTIME"));


		return moduleDetail;
	}
	/**
	 * Fetches the row fresh rather than from the cache, sets ISENABLED and persists it through
	 * ResourcesUtil. When no row has that name, nothing is written.
	 */
	public void setIntegrationEnabledStatus(IntegrationSoftware software, boolean isEnabled) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("ThirdpartyIntegration"));
		query.addSelectColumn(Column.getColumn("ThirdpartyIntegration","*"));

		query.setCriteria(new Criteria(Column.getColumn("ThirdpartyIntegration","SOFTWARENAME"),software.toString(),QueryConstants.EQUAL));

		DataObject integDO = DataAccessUtil.getInstance().get(query);

		if(integDO.containsTable("ThirdpartyIntegration")) {
			Row thirdpartyRow = integDO.getRow("ThirdpartyIntegration");
			thirdpartyRow.set("ISENABLED",isEnabled);
			integDO.updateRow(thirdpartyRow);
			ResourcesUtil.getInstance().update(integDO);
		}
	}

	/**
	 * Returns true if any TPModuleSync row joined to this software has ISENABLED set. It returns
	 * false when the joins produce no sync rows.
	 */
	public boolean isAnyModuleEnabled(IntegrationSoftware software) throws Exception{

		SelectQuery query = new SelectQueryImpl(Table.getTable("ThirdpartyIntegration"));

		query.addJoin(new Join("ThirdpartyIntegration", "TPModuleDetails",
				new String[] {"INTEGSWID"},
				new String[]{"INTEGSWID"},
				Join.INNER_JOIN));

		query.addJoin(new Join("TPModuleDetails", "TPModuleSync",
				new String[] {"TPMODULEID"},
				new String[]{"TPMODULEID"},
				Join.INNER_JOIN));

		query.addSelectColumn(Column.getColumn("ThirdpartyIntegration","INTEGSWID"));
		query.addSelectColumn(Column.getColumn("TPModuleDetails","*"));
		query.addSelectColumn(Column.getColumn("TPModuleSync","*"));

		query.setCriteria(new Criteria(Column.getColumn("ThirdpartyIntegration","SOFTWARENAME"),software.toString(),QueryConstants.EQUAL));

		boolean isEnabled = false;
		DataObject integDO = DataAccessUtil.getInstance().get(query);

		if(integDO.containsTable("TPModuleSync")) {

			Iterator moduleIter = integDO.getRows("TPModuleSync");
			Row moduleRow = null;
			while (moduleIter.hasNext()) {
				moduleRow = (Row) moduleIter.next();
				// The non-short-circuit | visits every row. A null ISENABLED would throw on
				// unboxing.
				isEnabled = isEnabled | (Boolean) moduleRow.get("ISENABLED");
			}
		}

		return isEnabled;
	}

	
	public int getLogLevel(IntegrationSoftware software) throws Exception{
		
		// This lookup sits outside the try below, so a failure to find the INTEGSWID propagates to
		// the caller instead of falling back to the default.
		long integId = (long) DBUtilities.getInstance().getResultObject("ThirdpartyIntegration", new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), software.toString(), QueryConstants.EQUAL), "INTEGSWID");
		Criteria logLevelCriteria = new Criteria(Column.getColumn("TPIntegConfig", "INTEGSWID"), integId, QueryConstants.EQUAL);
		logLevelCriteria = logLevelCriteria.and(new Criteria(Column.getColumn("TPIntegConfig", "PARAMNAME"), "LogLevel", QueryConstants.EQUAL));
		//Default LOG Level will be 1
		int logLevel = 1;
		// Any failure here falls back to 1, whether from a missing row, a null value or
		// non-numeric text. For example, a PARAMVALUE of "3" returns 3, and "debug" returns 1.
		try {
			logLevel = Integer.parseInt((String) DBUtilities.getInstance().getResultObject("TPIntegConfig", logLevelCriteria, "PARAMVALUE"));
		} catch (Exception e) {
			logLevel = 1 ;
		}
		return logLevel;
	}

	/**
	 * The string form of each constant is the SOFTWARENAME value matched in every criteria in this
	 * class.
	 */
	public enum IntegrationSoftware {

		QuickBooks("QuickBooks"), ;

		private String stringValue;

		private IntegrationSoftware(String stringValue) {
			this.stringValue = stringValue;
		}

		public String toString() {
			return this.stringValue;
		}

	}

	/**
	 * Eager singleton returned by getInstance.
	 */
	private static IntegrationUtil integrationUtil = new IntegrationUtil();

	
	/**
	 * Returns false only when the server's port and scheme both equal those in the first
	 * transportReceiver. Otherwise it calls changePortAndSchemeforQB and returns true, ignoring
	 * that method's result. It also returns true when any exception occurs.
	 */
	public static boolean portConflict() throws Exception {
		try {
			String axisPort = "";
			String axisScheme = "";
			Document document = getAxisDocument();
			Element rootElement = document.getDocumentElement();
			NodeList nlist = rootElement.getElementsByTagName("transportReceiver");
			Node transRec = rootElement.getElementsByTagName("transportReceiver").item(0);
			// The scheme comes from the receiver's name attribute. The port comes from the text of
			// its first child node and stays empty when the element has no children.
			axisScheme = transRec.getAttributes().getNamedItem("name").getNodeValue();
			if (transRec.getChildNodes().getLength() > 0) {
				axisPort = transRec.getChildNodes().item(0).getTextContent();
			}
			String port = ((ServiceDeskUtil.getInstance()).getPort()).toString();
			String scheme = ((ServiceDeskUtil.getInstance()).getScheme());
			boolean schemePortInsync=false;
			if((port.equals(axisPort)) && (scheme.equals(axisScheme))){
				schemePortInsync = false;
				return schemePortInsync;
			}
			else {
				// For example, a server on https 8443 with a file holding http 8080 gives
				// changeScheme, schemeChanged and portChanged all true.
				boolean changeScheme = scheme.equals("https");
				boolean schemeChanged = !scheme.equals(axisScheme);
				boolean portChanged = !port.equals(axisPort);
				changePortAndSchemeforQB(port, changeScheme, schemeChanged, portChanged);
				return true;				
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true ;
		}

	}

	private static String getAxisFilePath() throws Exception {
		// Builds the path to axis2.xml under the server home directory, joining each segment with
		// the platform separator.
		return ((ServiceDeskUtil.getInstance()).getServerHomeDir()+File.separator+"applications"+File.separator+"extracted"+File.separator+"MSPDesk.eear"+File.separator+"axis.ear"+File.separator+"axis2.war"+File.separator+"WEB-INF"+File.separator+"conf"+File.separator+"axis2.xml");
	}

	private static Document getAxisDocument() throws Exception {
		File axisFile = new File(getAxisFilePath());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs while reading the config file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(axisFile);
		return document;
	}

	/**
	 * newWebPort is the server port, and isSSL says whether the server scheme is https. A scheme
	 * change takes precedence; the port-only branch runs only when the scheme is unchanged. The
	 * file is rewritten in every case, even when neither flag is set, and false is returned only
	 * on an exception.
	 */
	private static boolean changePortAndSchemeforQB(String newWebPort, boolean isSSL, boolean changeSchemeValue, boolean changePortValue) {
		try{
			String serverPort = "8443";
			Document document = getAxisDocument();
			Element rootElement = document.getDocumentElement();
			Element transportElement;
			Node httpsReceiverNode;
			NodeList nlist = rootElement.getElementsByTagName("transportReceiver");
			if (changeSchemeValue) {
				int count = nlist.getLength();
				// nlist is a live list, so removing item(0) shifts the next receiver into index 0.
				// Because count is captured before the loop, every transportReceiver is removed.
				for (int i = 0; i < count; i++) {
					Node node = nlist.item(0);
					if (node.getNodeType() == 1) {
						transportElement =(Element)document.getElementsByTagName("transportReceiver").item(0);
						node.getParentNode().removeChild(node);
					}
				}
				Node axisConfig = document.getElementsByTagName("axisconfig").item(0);
				Element httpReceiver = document.createElement("transportReceiver");
				httpReceiver.setAttribute("name", "http");
				httpReceiver.setAttribute("class", "org.apache.axis2.transport.http.AxisServletListener");
				// After the removals this http receiver is the only transportReceiver, which the
				// index lookups below rely on.
				axisConfig.appendChild(httpReceiver);
				if (isSSL) {
					Node httpReceiverNode = document.getElementsByTagName("transportReceiver").item(0);
					Element portParam = (Element)document.createElement("parameter");
					portParam.setAttribute("name", "port");
					portParam.appendChild(document.createTextNode(newWebPort));
					// The http receiver gets the server's web port as its port parameter.
					httpReceiver.appendChild(portParam);
					Node axisConfigNode = document.getElementsByTagName("axisconfig").item(0);
					Element httpsReceiver = document.createElement("transportReceiver");
					httpsReceiver.setAttribute("name", "https");
					httpsReceiver.setAttribute("class", "org.apache.axis2.transport.http.AxisServletListener");
					axisConfigNode.appendChild(httpsReceiver);
					// The https receiver always gets the fixed port 8443, not newWebPort.
					serverPort = "8443";
					// Index 1 is the https receiver just appended after the http one.
					httpsReceiverNode = document.getElementsByTagName("transportReceiver").item(1);
					Element serverPortParam = (Element)document.createElement("parameter");
					serverPortParam.setAttribute("name", "port");
					serverPortParam.appendChild(document.createTextNode(serverPort));
					httpsReceiverNode.appendChild(serverPortParam);
				}

			}else if(changePortValue){
				// In the port-only branch, the text of element children of the first receiver is
				// replaced only when the server uses https. With plain http the file is written
				// back unchanged.
				if(isSSL){
					Node transportReceiverNode = document.getElementsByTagName("transportReceiver").item(0);
					NodeList childNodes =transportReceiverNode.getChildNodes();
					for (int i = 0; i < nlist.getLength(); i++) {
						Node node = childNodes.item(i);
						if (node.getNodeType() == 1) {
							node.setTextContent(newWebPort);
						}
					}
				}
			}
			// Serialises the whole root element back over the same path it was read from.
			writeToFile(rootElement, getAxisFilePath());
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The flag is set on the thread before any database work and cleared in finally, so it is
	 * reset on success and on failure.
	 */
	public void addHistory(String operation, Boolean status, String appName)throws Exception {
		Long serviceId;
		try {
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			// getServiceID also stores status into MEServices.ISENABLED, so this call persists the
			// status as well as fetching the id. A null status fails when it is unboxed to
			// boolean.
			serviceId = getServiceID(appName, status);
			if (serviceId != null) {
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
				paramMap.put("module", "Other_Integration");
				paramMap.put("operation", operation);
				paramMap.put("entityId", serviceId);
				// The display name comes from the IntegrationUtil class in another package, not
				// this one.
				String prodName = com.calvodex.integrations.IntegrationUtil.getInstance().getProductDisplayName(appName);
				// Only the "add" operation produces diffs. For any other operation the list stays
				// empty and no audit entry is written.
				if ("add".equals(operation)) {
					fieldDiffArrayList.add(new FieldDiff("name", null, prodName));
					if (status != null){
						// The old value is recorded as the negation, so passing true logs a change
						// from false to true.
						fieldDiffArrayList.add(new FieldDiff("status", !status, status));
					}
					if ("add".equals(operation)) {
						paramMap.put("currentValue", prodName);
					}
				}
				if (fieldDiffArrayList.size() > 0) {
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
				}
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
		}
	}
	/**
	 * Reads SERVICEID and then sets ISENABLED on the MEServices row with the same APPNAME. Any
	 * failure is logged with the app name and rethrown.
	 */
	public Long getServiceID(String appName , boolean status) throws Exception {

		Long serviceID = null;

		try {
			Criteria crit = new Criteria(Column.getColumn("MEServices", "APPNAME"), appName,
					QueryConstants.EQUAL);
			serviceID = (Long) DBUtilities.getInstance().getResultObject("MEServices", crit, "SERVICEID");
			DataObject dObj = DBUtilities.getInstance().getRows("MEServices", crit);
			// Fetched with the same criteria as the id lookup above, so the update targets the row
			// whose id is returned.
			Row row = dObj.getRow("MEServices", crit);
			row.set("ISENABLED",status);
			dObj.updateRow(row);
			ResourcesUtil.getInstance().update(dObj);
			return serviceID;
		}

		catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching ID of service with name [{0}] : {1}", (new Object[] { appName, e.getMessage() }));
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Indents the output and writes it through a FileWriter. Exceptions are printed and swallowed,
	 * so changePortAndSchemeforQB still returns true when the write fails.
	 */
	private static void writeToFile(Element rootElement, String fileName) {
		FileWriter writer;
		StreamResult streamResult;
		try {
			logger.log(Level.INFO, "Writing to file");
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(rootElement);
			writer = new FileWriter(new File(fileName));
			streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
