/*
 * Loads web-remote gateway settings from the GatewayConf table and, when the request scheme is
 * https, from the SSL connector in conf/server.xml. The results go into two shared statics: a
 * string map read through getWebRemoteHash, and the Properties that restartWebRemote hands to
 * SparkGateway.init. loadWebRemoteConf must run before restartWebRemote, because gatewayConfProp
 * starts empty and is only replaced there. When the connector keystore type is PKCS12,
 * convertPFXtoJSK runs keytool to write a JKS copy under conf. The class also updates the stored
 * gateway port, maps remote-control method names to ids, and builds a date-grouped JSON history of
 * remote sessions for one workstation, with linked request and user data.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.toremote.gateway.SparkGateway;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebRemoteUtil {
	
	private static Logger logger = Logger.getLogger(WebRemoteUtil.class.getName());
	
	/**
	 * Lazily created by getInstance; all configuration lives in statics, so every instance sees
	 * the same state.
	 */
	private static WebRemoteUtil webRemoteUtil = null;
	
	/**
	 * Keys into webRemoteConf; the string values are what callers pass to getWebRemoteHash and
	 * updatedWebRemoteHash.
	 */
	public static String isWebRemoteRunning       = "isWebRemoteRunning";
	public static String isSSLEnabled             = "isSSLEnabled";
	public static String serverName               = "serverName";
	public static String serverPort               = "serverPort";
	public static String recordingON              = "recordingON";
	public static String webRDPEnabled            = "webRDPEnabled";
	public static String webRDPPort               = "webRDPPort";
	public static String webSSHEnabled            = "webSSHEnabled";
	public static String webSSHPort               = "webSSHPort";
	public static String restartRequired          = "restartRequired";
	public static String wrPortUsed               = "WRPortUsed";
	public static String wrPortUpdated            = "WRPortUpdated";
	/**
	 * File name of the JKS copy that convertPFXtoJSK writes under the conf directory of the root
	 * dir.
	 */
	public static String webremote_keystore       = "sdp_webremote.jks";
	
	/**
	 * Shared in-memory view of the gateway settings, filled by loadWebRemoteConf and changed by
	 * updatePort and updatedWebRemoteHash. A key is present only if a load or update wrote it; for
	 * example, without a webRDP row in GatewayConf there is no webRDPEnabled entry, so
	 * isWebRemoteEnabled returns false.
	 */
	private static HashMap<String, String> webRemoteConf = new HashMap<String, String>();
	/**
	 * Replaced as a whole at the end of loadWebRemoteConf and read by getGatewayProp and
	 * restartWebRemote.
	 */
	private static Properties gatewayConfProp = new Properties();
	
	/**
	 * Synchronized so two threads cannot both see null and each create an instance.
	 */
	public static synchronized WebRemoteUtil getInstance() {
		if(webRemoteUtil == null){
    		webRemoteUtil = new WebRemoteUtil();
    	}
    	return webRemoteUtil;
   	}
	
	/**
	 * Builds a fresh Properties for the gateway in three steps: SSL keystore settings, then one
	 * branch per GatewayConf row, then fixed settings. It stores the result in gatewayConfProp and
	 * mirrors the values that callers need into webRemoteConf. A keystore problem is only recorded
	 * in isErrorInKeyCre and thrown at the end, so the properties are still stored before the
	 * exception.
	 */
	public void loadWebRemoteConf() throws Exception {
		Properties props = new Properties();
		boolean isHTTPSEnabled = false;
		SDClientUtil sdClientUtil = new SDClientUtil();
		String scheme = SDClientUtil.getRequestScheme();
		boolean isErrorInKeyCre = false;
		// These three flags are reset to "false" on every load, so earlier updates through
		// updatedWebRemoteHash do not survive a reload.
		webRemoteConf.put(wrPortUpdated, "false");
		webRemoteConf.put(restartRequired, "false");
		webRemoteConf.put(wrPortUsed, "false");
		
		if(scheme.equalsIgnoreCase("https")) {
			isHTTPSEnabled = true;
			webRemoteConf.put(isSSLEnabled, "true");
			props.put("ssl","true");
			// Returns null if server.xml cannot be read. In that case no keystore properties are
			// set and isErrorInKeyCre stays false, so loading continues with "ssl" set but no
			// keyStore.
			Properties sslProp = getSSLConnectorProp();
			if(sslProp != null){
				String keyStoreFilePath = sslProp.getProperty("keystoreFile");
				// The connector's keystoreFile attribute is treated as relative to the install
				// root dir.
				keyStoreFilePath = SDDataManager.getInstance().getRootDir()+File.separator+keyStoreFilePath;
				File keyFile = new File(keyStoreFilePath);
				// Installs the AES-256 implementation before the keystorePass taken from
				// server.xml is decrypted below.
				CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
				if(keyFile.exists()){
					String keyStorePass = sslProp.getProperty("keystorePass");
					String keyStoreType = sslProp.getProperty("keystoreType");
					// Only a PKCS12 store is converted; any other type is passed to the gateway
					// from its original path. The decrypted password is used both for the
					// conversion and as keyStorePassword.
					if(keyStoreType != null && keyStoreType.equalsIgnoreCase("pkcs12")){
						keyStoreFilePath = convertPFXtoJSK(keyStoreFilePath, CryptoUtil.decrypt(keyStorePass));
					}
					// convertPFXtoJSK returns null on a bad alias, an exception or null input. It
					// can also return a path whose file was never written, which the exists check
					// below catches.
					if(keyStoreFilePath != null){
						keyFile = new File(keyStoreFilePath);
						if(keyFile.exists()){
							props.put("keyStore", keyStoreFilePath);
							props.put("keyStorePassword", CryptoUtil.decrypt(keyStorePass));
						} else{
							isErrorInKeyCre = true;
							logger.log(Level.INFO, "WebRemote: sdp_webremote.jsk file not exists in the given directory : {0}", keyStoreFilePath);
						}
					} else{
						isErrorInKeyCre = true;
						logger.log(Level.INFO, "WebRemote: Problem in keystore convertion : {0}", keyStoreFilePath);
					}
				} else{
					isErrorInKeyCre = true;
					logger.log(Level.INFO,
							"WebRemote: PFX keystore file not exists in the given directory : {0}", keyStoreFilePath);
				}
			}
		} else{
			webRemoteConf.put(isSSLEnabled, "false");
		}
		
		// Reads every GatewayConf row; the PARAMETER value selects a branch, and parameters not
		// listed here are ignored.
		DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria) null);
		Iterator  gatewayConfRows = gatewayConfDO.getRows("GatewayConf");
		while(gatewayConfRows.hasNext()){
			Row gatewayConfRow = (Row)gatewayConfRows.next();
			String parameter = (String) gatewayConfRow.get("PARAMETER");
			if(parameter != null && parameter.equals("serverName")){
				String serverName = (String) gatewayConfRow.get("PARAMVALUE");
				// A PARAMVALUE of "-" is replaced by the local host name. Any other value,
				// including null, is stored as "-". For example, "-" becomes the machine's host
				// name, while "gw01" becomes "-".
				if(serverName != null && serverName.equals("-")){
					try{
					 webRemoteConf.put(WebRemoteUtil.serverName, InetAddress.getLocalHost().getHostName());
					}catch (Exception ex) {
						webRemoteConf.put(WebRemoteUtil.serverName, "-");
						logger.log(Level.WARNING, "Exception while getting server name for webremote", ex);
					}
				} else{
					webRemoteConf.put(WebRemoteUtil.serverName, "-");
				}
			} else if(parameter != null && parameter.equals("serverPort")){
				String  serverPort =  (String) gatewayConfRow.get("PARAMVALUE");
				// With a null value the map reports "8083" but props get no "port" entry, so the
				// two can differ.
				if(serverPort != null){
					props.put("port", serverPort);
					webRemoteConf.put(WebRemoteUtil.serverPort, serverPort);
				} else{
					webRemoteConf.put(WebRemoteUtil.serverPort, "8083");
				}
			} else if(parameter != null && parameter.equals("sessionRecording")){
				 String sessionRecording =  (String) gatewayConfRow.get("PARAMVALUE");
				 // Recording defaults to "1" in the map only; props get "recording" just when the
				 // row has a value.
				 if(sessionRecording != null){
					 props.put("recording", sessionRecording);
					 webRemoteConf.put(WebRemoteUtil.recordingON, sessionRecording);
				 } else{
					 webRemoteConf.put(WebRemoteUtil.recordingON, "1");
				 }
			} else if(parameter != null && parameter.equals("webRDP")){
				String webRDP        =  (String) gatewayConfRow.get("PARAMVALUE");
				// webRDP and the two default ports exist only in the map and are never passed to
				// the gateway props.
				if(webRDP != null){
					webRemoteConf.put(WebRemoteUtil.webRDPEnabled, webRDP);
				} else{
					webRemoteConf.put(WebRemoteUtil.webRDPEnabled, "true");
				}
			} else if(parameter != null && parameter.equals("rdpDefaultPort")){
				String rdpDefaultPort =  (String) gatewayConfRow.get("PARAMVALUE");
				if(rdpDefaultPort != null){
					webRemoteConf.put(WebRemoteUtil.webRDPPort, rdpDefaultPort);
				} else{
					webRemoteConf.put(WebRemoteUtil.webRDPPort, "3389");
				}
			} else if(parameter != null && parameter.equals("webSSH")){
				String webSSH = (String) gatewayConfRow.get("PARAMVALUE");
				if(webSSH != null){
					props.put("ssh", webSSH);
					webRemoteConf.put(WebRemoteUtil.webSSHEnabled, webSSH);
				} else{
					webRemoteConf.put(WebRemoteUtil.webSSHEnabled, "true");
				}
			} else if(parameter != null && parameter.equals("sshDefaultPort")){
				String sshDefaultPort =  (String) gatewayConfRow.get("PARAMVALUE");
				if(sshDefaultPort != null){
					webRemoteConf.put(WebRemoteUtil.webSSHPort, sshDefaultPort);
				} else{
					webRemoteConf.put(WebRemoteUtil.webSSHPort, "22");
				}
			} else if(parameter != null && parameter.equals("credSSP")){
				String credSSP = (String) gatewayConfRow.get("PARAMVALUE");
				if(credSSP != null){
					props.put("credSSP",credSSP);
				}
			} else if(parameter != null && parameter.equals("cipherSuites")){
				String cipherSuites = (String) gatewayConfRow.get("PARAMVALUE");
				// Cipher suites and SSL protocols are passed only when the scheme is https;
				// otherwise stored values are dropped.
				if(cipherSuites != null && isHTTPSEnabled){
					props.put("cipherSuites",cipherSuites);
				}
			} else if(parameter != null && parameter.equals("sslProtocols")){
				String sslProtocols = (String) gatewayConfRow.get("PARAMVALUE");
				if(sslProtocols != null && isHTTPSEnabled){
					props.put("sslProtocols",sslProtocols);
				}
			}
			ServiceDeskUtil.getInstance().removeUserPreference(wrPortUsed, "true");
		}
		// Fixed gateway settings are added after the database rows: the license path, logging and
		// console flags, the recording directory and the html folder.
		props.put("license",  SDDataManager.getInstance().getRootDir()+File.separator+"licenses"+File.separator+"LICENSE_SPARKGATEWAY");
		props.put("logHttpHeader",  "true");
	    props.put("showMessage",  "true");
	    props.put("console",  "true");
	    // Gateway plugin given by its fully qualified class name.
	    props.put("plugin", "com.adventnet.servicedesk.asset.util.HandshakeManager");
	    props.put("recWarning", "true");
	    props.put("recdir", SDDataManager.getInstance().getRootDir()+"webremoterecordedfiles");
	    props.put("html", "html\\");
	    // Assigned before the error check, so getGatewayProp returns this load's properties even
	    // when the exception below is thrown.
	    gatewayConfProp = props;
	    if(isErrorInKeyCre){
	    	// Writes an admin system-log entry before throwing, so the failure stays visible after
	    	// the caller handles the exception.
	    	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "WebRemote", "Web remote service not started", "Problem in keystore(JSK) generation for webremote", 1, 2);
	    	throw new Exception(("Problem in keystore(JSK) generation for webremote"));
	    }
	}
	
	/**
	 * Runs GatewayThread on a new thread named "WebRemote" and returns at once.
	 */
	public void startWebRemote(){
		Thread sThread = new Thread(new GatewayThread());
		sThread.setName("WebRemote");
		sThread.start();
	}
	
	public void stopWebRemote(){
		SparkGateway.stop();
	}
	
	/**
	 * Re-initialises SparkGateway with the properties from the last loadWebRemoteConf and starts
	 * it. Any exception is logged and not rethrown, so the caller cannot detect a failed start.
	 */
	public void restartWebRemote(){
		 try{
			 logger.log(Level.INFO, "Starting Gateway Service from a new thread  ...");
			 Properties props = getGatewayProp();
			 SparkGateway.init(props);
			 SparkGateway.start();               
			}
			catch(Exception e){
				logger.log(Level.WARNING, "Exception while starting Spark Gateway Service from a new Thread", e);
			}
	}
	
	public Properties getGatewayProp(){
		return gatewayConfProp;
	}
	
	
	/**
	 * Returns null for a null or empty key, or for a key that no load or update has written. The
	 * whole map is logged on every lookup.
	 */
	public static String getWebRemoteHash(String key){
		if(key != null && !key.equals("")){
			logger.log(Level.INFO, "web remote conf key : {0} , hash : {1} ", new Object[]{key, webRemoteConf});
			return webRemoteConf.get(key);
		} else{
			return null;
		}
		
	}
	
	/**
	 * Ignores a null or empty key or value, so an entry cannot be blanked through this method.
	 */
	public static void updatedWebRemoteHash(String key, String value){
		if(key != null && !key.equals("") && value != null && !value.equals("")){
			webRemoteConf.put(key, value);
		}
	}
	
	/**
	 * Inside a user transaction, fetches all GatewayConf rows, selects the one whose PARAMETER is
	 * "serverPort", sets PARAMVALUE to the port as a string (8090 becomes "8090") and commits. The
	 * map is updated only after commit, so on any exception it keeps the old port and the error is
	 * only logged.
	 */
	public void updatePort(int portNumber){
		try{
			ResourcesUtil.getInstance().getUserTransaction().begin();
			DataObject gatewayConfDO = DataAccessUtil.getInstance().get("GatewayConf", (Criteria) null);
			Row gatewayRow = new Row();
			gatewayRow = gatewayConfDO.getRow("GatewayConf",new Criteria(Column.getColumn("GatewayConf", "PARAMETER"), "serverPort",0));
			gatewayRow.set("PARAMVALUE",Integer.toString(portNumber));
			gatewayConfDO.updateRow(gatewayRow);
			ResourcesUtil.getInstance().update(gatewayConfDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			webRemoteConf.put(serverPort,Integer.toString(portNumber));
		} catch (Exception e1) {
			logger.log(Level.WARNING, "Exception while update new port", e1);
			e1.printStackTrace();
		}
	}
	
	/**
	 * True only for the exact, case-sensitive string "true"; "TRUE", "false" or a missing key give
	 * false.
	 */
	public boolean isWebRemoteEnabled(){
		String rdp =  getWebRemoteHash(WebRemoteUtil.webRDPEnabled);
		if(rdp != null && rdp.equals("true")){
			return true;
		} else{
			return false;
		}		
	}
	
	/**
	 * Same rule as isWebRemoteEnabled, applied to the webSSHEnabled entry.
	 */
	public boolean isWebSSHEnabled(){
		String ssh =  getWebRemoteHash(WebRemoteUtil.webSSHEnabled);
		if(ssh != null && ssh.equals("true")){
			return true;
		} else{
			return false;
		}		
	}
	
	/**
	 * Parses conf/server.xml and copies keystoreFile, keystorePass and keystoreType from a
	 * Connector with scheme "https", SSLEnabled "true" and the extended HTTP/1.1 protocol class
	 * (protocol compared ignoring case). When several connectors match, the last one wins because
	 * put overwrites. When none match, the result is an empty Properties, and any exception gives
	 * null.
	 */
	public Properties getSSLConnectorProp(){
		Properties sslProp = new Properties();
		try{
			String fileName = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"server.xml";
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the connector config
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File portFile = new File(fileName);
			Document document = factory.newDocumentBuilder().parse(portFile);
			Element rootElement = document.getDocumentElement();
			NodeList nlist = rootElement.getElementsByTagName("Connector");
			Element element = null;
			for (int i = 0; i < nlist.getLength(); i++) {
				element = (Element) nlist.item(i);
				if("https".equals(element.getAttribute("scheme")) && "true".equals(element.getAttribute("SSLEnabled")) && "com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol".equalsIgnoreCase(element.getAttribute("protocol"))){
					// DOM getAttribute returns an empty string for a missing attribute, so an
					// absent keystoreType is stored as "" and is not treated as pkcs12.
					String keystoreFile = element.getAttribute("keystoreFile");
					sslProp.put("keystoreFile", keystoreFile);
					String keystorePass = element.getAttribute("keystorePass");
					sslProp.put("keystorePass", keystorePass);
					String keystoreType = element.getAttribute("keystoreType");
					sslProp.put("keystoreType", keystoreType);
				}
			}
			return sslProp;
		}catch (Exception ex) {
			return null;	
		}
	}
	
	/**
	 * Looks up the RdsMethods row with this NAME in the data object from AssetUtil. Returns null
	 * when that object is null, lacks the table or has no match.
	 */
	public Long getRDSId(String rdsMethod) throws Exception {
	    DataObject rdsDO = AssetUtil.getInstance().getRDSMethodsDO();
	    if (rdsDO != null && rdsDO.containsTable("RdsMethods")) {
	        Criteria c = new Criteria(Column.getColumn("RdsMethods", "NAME"), (Object)rdsMethod, 0);
	        Row row = rdsDO.getRow("RdsMethods", c);
	        if (row != null) {
	            return (Long)row.get("RDSID");
	        }
	    }
	    return null;
	}
	
	/**
	 * Inverse of getRDSId: finds the NAME for an RDSID, returning null in the same cases.
	 */
	public String getRDSMethod(Long rdsId) throws Exception {
	    DataObject rdsDO = AssetUtil.getInstance().getRDSMethodsDO();
	    if (rdsDO != null && rdsDO.containsTable("RdsMethods")) {
	        Criteria c = new Criteria(Column.getColumn("RdsMethods", "RDSID"), (Object)rdsId, 0);
	        Row row = rdsDO.getRow("RdsMethods", c);
	        if (row != null) {
	            return (String)row.get("NAME");
	        }
	    }
	    return null;
	}
	
	/**
	 * Works in two phases. A first query fetches this workstation's RdsSummary rows ordered by
	 * SUMMARYID descending, limited by Range(startIndex, 15). If it finds rows, the day of the
	 * earliest fetched session sets a STARTTIME criterion and a new range, and the same query is
	 * then extended with joins to build the JSON.
	 */
	public JSONObject getCompleteRemoteHistory(int startIndex, Long wsId) throws Exception {
		String rdsSummary = "RdsSummary";
		String rdpSessionRec = "RDPSessionRecordInfo";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(rdsSummary));
		sq.setRange(new Range(startIndex, 15));
		sq.addSelectColumn(Column.getColumn(rdsSummary, "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn(rdsSummary, "SUMMARYID"), false));
		Criteria c = new Criteria(Column.getColumn(rdsSummary, "WORKSTATIONID"), wsId, 0);
		sq.setCriteria(c);
		DataObject dObject1 = DataAccessUtil.getInstance().get(sq);
		if (dObject1 != null && !dObject1.isEmpty()) {
			// Re-sorted ascending so the first row is the lowest SUMMARYID in the fetched page.
			dObject1.sortRows(rdsSummary, new SortColumn[] { new SortColumn(Column.getColumn(rdsSummary, "SUMMARYID"), true) });
			Row row = dObject1.getFirstRow("RdsSummary");
			Long userId = (Long) row.get("USERID");
			Long time = (Long) row.get("STARTTIME");
			// Formatting and reparsing with yyyyMMdd truncates the start time to midnight in the
			// default time zone; a session at 14:35 yields the millis of 00:00 that day.
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
			String dateStr = df.format(time);
			Date dirDate = df.parse(dateStr);
			Long dateTime = dirDate.getTime();
			dateTime = dirDate.getTime();
			sq.setRange(new Range(startIndex, 0));
			Criteria c1 = new Criteria(Column.getColumn(rdsSummary, "STARTTIME"), dateTime, 4);
			sq.setCriteria( c.and(c1));
		}
		String[] base = new String[] { "SUMMARYID" };
		String[] derived = new String[] { "SUMMARYID" };
		// Joins each summary to its recording info on SUMMARYID.
		Join j1 = new Join(rdsSummary, rdpSessionRec, base, derived, 1);
		sq.addJoin(j1);
		sq.addSelectColumn(Column.getColumn(rdpSessionRec, "*"));
		// Outside the asset build, joins RdsSummary to WorkOrderNotesToRDSSummary, Notes,
		// WorkOrderNotes and WorkOrder so each session can show the request it was noted on.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			String[] summaryId = new String[] { "SUMMARYID" };
			Join join_wotosummary = new Join(rdsSummary, "WorkOrderNotesToRDSSummary", base, summaryId, 1);
			sq.addJoin(join_wotosummary);
			sq.addSelectColumn(Column.getColumn("WorkOrderNotesToRDSSummary", "*"));
	
			String[] notesId = new String[] { "NOTESID" };
			Join join_Notes = new Join("WorkOrderNotesToRDSSummary", "Notes", notesId, notesId, 1);
			sq.addJoin(join_Notes);
			sq.addSelectColumn(Column.getColumn("Notes", "*"));
	
			Join join_WorkOrderNotes = new Join("Notes", "WorkOrderNotes", notesId, notesId, 1);
			sq.addJoin(join_WorkOrderNotes);
			sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
	
			String[] workorderId = new String[] { "WORKORDERID" };
			Join join_WorkOrder = new Join("WorkOrderNotes", "WorkOrder", workorderId, workorderId, 1);
			sq.addJoin(join_WorkOrder);
			sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		}
		String[] user_Id = new String[] { "USER_ID" };
		String[] userId = new String[] { "USERID" };
		// Joins the user table on RdsSummary.USERID = AaaUser.USER_ID.
		Join join_aaaUser = new Join("RdsSummary", "AaaUser", userId, user_Id, 1);
		sq.addJoin(join_aaaUser);
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		
		logger.log(Level.INFO, "Remote History Audit ==> " + RelationalAPI.getInstance().getSelectSQL(sq));
		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@ Remote History DataObject - " + dObject);
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonReturnArray = new JSONArray();
		// Builds {"Remote_History_Data": [{date: [{time: session}, ...]}, ...]}. Sessions are
		// grouped by consecutive equal dates in the DataObject's row order. For example, rows on
		// days A, A, B give [{A:[s1,s2]}, {B:[s3]}], while A, B, A would put A in two groups.
		if (dObject.containsTable("RdsSummary")) {
			Iterator RDSrows = dObject.getRows("RdsSummary");
			String prevDate = "";
			JSONArray jsonRDSArray = new JSONArray();
			while (RDSrows.hasNext()) {
				Row row = (Row) RDSrows.next();
				Long startTime = (Long) row.get("STARTTIME");
				String stTime = null;
				String stDate = null;
				JSONObject rdsRowJSON = new JSONObject();
				stDate = DateTime.longdateToString(startTime, "MMM dd,yyyy");
				stTime = DateTime.longdateToString(startTime, "hh:mm a");
				// prevDate is "" only before the first row. A date change flushes the previous
				// group, if it is non-empty, and starts a new array.
				if (prevDate.equals("") || !prevDate.equals(stDate)) {
					if (!prevDate.equals("") && jsonRDSArray.length() != 0) {
						JSONObject jsonTempObj = new JSONObject();
						jsonTempObj.put(prevDate, jsonRDSArray);
						jsonReturnArray.put(jsonTempObj);
					}
					prevDate = stDate;
					jsonRDSArray = new JSONArray();
				}
				Long auditId = (Long) row.get("SUMMARYID");
				rdsRowJSON.put("RDSSummaryId", auditId);
				Long usrId = (Long) row.get("USERID");
				// The user name is resolved per row through ServiceDeskUtil, not taken from the
				// joined AaaUser columns.
				rdsRowJSON.put("TakenBy",
						ServiceDeskUtil.getInstance().getUserName(usrId));
				Long rdsId = (Long) row.get("RDSID");
				rdsRowJSON.put("RemoteControl", WebRemoteUtil.getInstance().getRDSMethod(rdsId));
				boolean status = (Boolean) row.get("ISSUCCESS");
				rdsRowJSON.put("Status", status);
				String comments = (String) row.get("COMMENTS");
				rdsRowJSON.put("Reason", comments);
				String userComments = (String) row.get("USERCOMMENT");
				rdsRowJSON.put("UserComments", userComments);
				// record PLAY
				if (dObject.containsTable("RDPSessionRecordInfo")) {
					// Finds this session's recording row by SUMMARYID together with the FILENAME
					// criterion.
					Criteria recCri = new Criteria( Column.getColumn("RDPSessionRecordInfo", "SUMMARYID"), auditId, 0);
					recCri = recCri.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "FILENAME"),null, 1));
					Row rdpRow = dObject.getRow("RDPSessionRecordInfo", recCri);
					if (rdpRow != null) {
						Long recordAuditId = (Long) rdpRow
								.get("RDPSESSIONRECORDID");
						String protocol = (String) rdpRow.get("PROTOCOL");
						String fileName = (String) rdpRow.get("FILENAME");
						// A play link is added only for a non-empty file name and a non-zero
						// record id. For example, protocol "rdp" and id 42 give
						// "WebRemote.do?action=player&protocol=rdp&auditId=42".
						if (fileName != null && !fileName.equals("") && !recordAuditId.equals(0L)) {
							String urlToPlay = "WebRemote.do?action=player&protocol="
											+ protocol
											+ "&auditId="
											+ recordAuditId;
							rdsRowJSON.put("UrlToPlay", urlToPlay);
						}
					}
				}

				// WorkOrder
				if (dObject.containsTable("WorkOrderNotesToRDSSummary")
						&& dObject.containsTable("WorkOrder")
						&& dObject.containsTable("Notes")) {
					Row WOtoRDSRow = dObject.getRow(
									"WorkOrderNotesToRDSSummary",
									new Criteria(
											Column.getColumn("WorkOrderNotesToRDSSummary", "SUMMARYID"),
											auditId, 0));
					if (WOtoRDSRow != null) {
						Long notesId = (Long) WOtoRDSRow.get("NOTESID");
						Row NotesRow = dObject.getRow(
										"WorkOrderNotes",
										new Criteria(Column.getColumn("WorkOrderNotes", "NOTESID"),
														notesId, 0));
						if (NotesRow != null) {
							Long WOId = (Long) NotesRow.get("WORKORDERID");
							Row WORow = dObject.getRow(
											"WorkOrder",
											new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),
															WOId, 0));
							if (WORow != null) {
								JSONObject WORowsJSON = new JSONObject();
								String WOtitle = (String) WORow.get("TITLE");
								WORowsJSON.put("WOId", WOId);
								WORowsJSON.put("Title", WOtitle);
								String shortTitle = null;
								// Titles longer than 25 characters are cut to their first 25 and
								// get "..."; a 30-character title becomes 28 characters.
								if (WOtitle != null && WOtitle.length() > 25) {
									shortTitle = WOtitle.substring(0,25);
									shortTitle += "...";
								} else {
									shortTitle = WOtitle;
								}
								WORowsJSON.put("ShortTitle", shortTitle);
								rdsRowJSON.put("WorkOrder", WORowsJSON);
							}
						}
					}
				}
				JSONObject rdsRowsJSON = new JSONObject();
				// Each session is wrapped in its own object keyed by "hh:mm a", so two sessions at
				// the same minute stay separate entries in the array.
				rdsRowsJSON.put(stTime, rdsRowJSON);
				jsonRDSArray.put(rdsRowsJSON);
			}// while end
			// Flushes the last date group, which the loop never flushes itself.
			if (!prevDate.equals("") && jsonRDSArray.length() != 0) {
				JSONObject jsonTempObj = new JSONObject();
				jsonTempObj.put(prevDate, jsonRDSArray);
				jsonReturnArray.put(jsonTempObj);
			}
		}// if end
		// With no sessions the method returns an empty JSONObject with no Remote_History_Data key.
		if (jsonReturnArray.length() != 0) {
			jsonObj.put("Remote_History_Data", jsonReturnArray);
		}
		logger.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@@@@@@@ Remote History DataObject - "
										+ jsonObj.toString());
		return jsonObj;
	}
	
	/**
	 * Reads PARAMVALUE from the cached GlobalConfig row with CATEGORY "WEBREMOTE" and PARAMETER
	 * "CLEANUP" and returns it unparsed.
	 */
	public String getWebRemoteCleanUpDays() throws Exception {
		DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"WEBREMOTE" , 0);
		Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"CLEANUP",0));
		Row row = gcDO.getRow("GlobalConfig",crit22);
		String param = (String)row.get("PARAMVALUE");
		return param;
	}
	
	/**
	 * Writes a JKS copy of a PKCS12 store to conf/sdp_webremote.jks using the bundled keytool. It
	 * returns that path after keytool runs, or null for null input, a store with no alias or any
	 * exception.
	 */
	public String convertPFXtoJSK(String keyStoreFilePath, String keyStorePass){
		String keyToolPath  = SDDataManager.getInstance().getRootDir() + File.separator + "jre" + File.separator + "bin" + File.separator + "keytool";
		String jksFilePath  = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + webremote_keystore;
		File keyFile = new File(jksFilePath);
			// Any earlier JKS is deleted first, so a failed conversion leaves no old file for the
			// caller's exists check to find.
			if (keyFile.exists()) {
				logger.log(Level.INFO, "deleting old sdp-_webremote.jks file");
				keyFile.delete();
			}
			
			if(keyStoreFilePath != null && keyStorePass != null){
				try{
					File file = new File(keyStoreFilePath);
					InputStream fileStream = new FileInputStream(file);
					// The store is loaded only to read its first alias, which keytool then imports
					// under the same name.
					KeyStore keystore = KeyStore.getInstance("PKCS12");
					keystore.load(fileStream, keyStorePass.toCharArray());
					Enumeration enume = keystore.aliases();
					String keyAlias = null;
					if(enume.hasMoreElements()){
						keyAlias = (String) enume.nextElement();
						// One password serves as source and destination store password and as
						// source and destination key password.
						String commad = MessageFormat.format("\"{0}\" -importkeystore -srckeystore \"{1}\"  -destkeystore \"{2}\" -srcstoretype PKCS12 -deststoretype JKS -srcstorepass \"{3}\" -deststorepass \"{3}\" -srcalias \"{4}\" -destalias \"{4}\" -srckeypass \"{3}\" -destkeypass \"{3}\" -noprompt", keyToolPath,keyStoreFilePath,jksFilePath,keyStorePass,keyAlias);
						Process proc = null;
						proc = Runtime.getRuntime().exec(commad);
						String errorOutput = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
						String line = null;
						// Reads keytool's error stream until end of stream. Any output is logged,
						// but the JKS path is still returned, so the caller relies on the file
						// existing.
						while ((line=reader.readLine()) != null ) {
							errorOutput += line + "\n";
						}
						reader.close();
						if(!errorOutput.equals("")){
							logger.log(Level.INFO,"Error occur "+errorOutput);
						}
						return jksFilePath;
					} else{
						logger.log(Level.INFO, "Error occur while fetcing alias from keystorefile");
						return null;
					}
				}catch(IOException ex){
					jksFilePath = null;
					logger.log(Level.INFO, "Exception while converting pfx keystore to jks for web remote "+ex.getMessage());
					ex.printStackTrace();
				}catch(KeyStoreException ex){
					jksFilePath = null;
					logger.log(Level.INFO, "Exception while converting pfx keystore to jks for web remote "+ex.getMessage());
					ex.printStackTrace();
				}catch(NoSuchAlgorithmException ex){
					jksFilePath = null;
					logger.log(Level.INFO, "Exception while converting pfx keystore to jks for web remote "+ex.getMessage());
					ex.printStackTrace();
				}catch(CertificateException ex){
					jksFilePath = null;
					logger.log(Level.INFO, "Exception while converting pfx keystore to jks for web remote "+ex.getMessage());
					ex.printStackTrace();
				}catch(Exception ex){
					jksFilePath = null;
					logger.log(Level.INFO, "Exception while converting pfx keystore to jks for web remote "+ex.getMessage());
					ex.printStackTrace();
				}
			} else{
				jksFilePath = null;
			} 
			return jksFilePath;
	}
	
	/**
	 * Resolves the current user's id and delegates; a null id or any exception leaves nothing done
	 * beyond a printed stack trace.
	 */
	public void closeActiveWebRemoteSessions(){
		try{
			Long userId = ServiceDeskUtil.getInstance().getUserId();	
			if(userId != null){
				closeActiveWebRemoteSessions(userId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Queries this user's RdsSummary rows matching the ENDTIME criterion, joined to recording info
	 * by SUMMARYID and filtered on SESSIONID, through MDHSettings.getAllHelpdeskData.
	 */
	public void closeActiveWebRemoteSessions(Long userId){
		if(userId != null){
			String[] summaryId = new String[]{ "SUMMARYID" };
			SelectQuery rdsQuery = new SelectQueryImpl(Table.getTable("RdsSummary"));
			Join join1 = new Join("RdsSummary", "RDPSessionRecordInfo",new String[]{"SUMMARYID"}, new String[]{"SUMMARYID"}, 1);
			rdsQuery.addJoin(join1);
			Criteria criteria = new Criteria(Column.getColumn("RdsSummary", "USERID"),userId,0);
			criteria = criteria.and(new Criteria(Column.getColumn("RdsSummary", "ENDTIME"),null,0));
			criteria = criteria.and(new Criteria(Column.getColumn("RDPSessionRecordInfo", "SESSIONID"),null,1));
			rdsQuery.setCriteria(criteria);
			rdsQuery.addSelectColumn(Column.getColumn("RdsSummary", "*"));
			rdsQuery.addSelectColumn(Column.getColumn("RDPSessionRecordInfo", "*"));
			DataObject daOb;
			try {
				daOb = MDHSettings.getInstance().getAllHelpdeskData(rdsQuery);
				if(daOb.containsTable("RdsSummary")) {
					Iterator rows = daOb.getRows("RDPSessionRecordInfo"); 
					while(rows.hasNext()){
						Row row = (Row) rows.next();
						String s = (String) row.get("SESSIONID");
					}
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
