/*
 * Pushes service desk settings, such as sites and the outgoing mail server, to an integrated
 * desktop-management server, and queries that server over HTTP or HTTPS, reading its XML replies.
 * Callers get the shared instance through getInstance, which may build a subclass named in
 * GlobalConfig. The site and mail sync methods check isCompatable before sending anything.
 * Requests are either query-string URLs built with addRequestParameter and opened by
 * createSDPURLConnection, or form POSTs built on a PostMethod. Replies are parsed by
 * createDocument and scanned for a status attribute on elements such as DCStatus, ServerStatus,
 * APIStatus or VersionInfo. For HTTPS, each connection first rewrites a local keystore with the
 * server's certificate and then takes its socket factory from that keystore.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.action.EMailDefAction;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.setup.util.SecureSocketFactory;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class have the util methods to update the data from cc to dc
 */
public class DCCommonUtil{
	
	/**
	 * Static and shared by every instance, subclasses included; the first constructor call fills
	 * it from dc_conf.properties, and getValue reads it without loading it again.
	 */
	private static Properties dcConfProperty = null;
	/**
	 * Fallback minimum server build, used by getDCCompatableBuildNumber when
	 * dc.compatible.buildnumber is absent or blank.
	 */
	public static final int DC_COMPATABLE_BUILD_NUMBER = 101212102;
	/**
	 * Keystore under <root dir>/conf that handleKeystoreFile rewrites and getSSLSocketFactory then
	 * reads; both go through setSSLFactoryforConnection.
	 */
	public static final String DC_KEYSTORE_PATH = SDDataManager.getInstance().getRootDir() + java.io.File.separator + "conf"
			+ java.io.File.separator + "dc_keystore.keystore";

	/**
	 * Passphrase used both to store the keystore in handleKeystoreFile and to load it and init the
	 * key manager in getSSLSocketFactory, so both places must use the same value.
	 */
	public static final char[] DC_KEYSTORE_PASSPHRASE = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
	/**
	 * Relative path; createSDPURLConnection or getDCPluginServletURL puts the server's base URL in
	 * front of it.
	 */
	public static final String DC_PLUGIN_URL = "/servlets/DCPluginServelet";

	/**
	 * Falls back to <user dir>/.. when the server.home system property is unset.
	 */
	private static String getServerHome() {
		String serverHome = System.getProperty("server.home");
		if (serverHome == null) {
			serverHome = ResourcesUtil.getUserDir() + File.separator + ".." ;
		}
		return serverHome;
	}

	/**
	 * Resolved once, when the class is loaded, as <server
	 * home>/licenses/temp_license/desktopcrentral.xml under the server.home rules above.
	 */
	public static final String DC_LICENSE_FILE = getServerHome() + File.separator + "licenses" + File.separator + "temp_license"
			+ File.separator + "desktopcentral.xml";

	/**
	 * Protected so that a subclass named in GlobalConfig can be created by reflection in
	 * getInstance; only the first construction loads the properties file.
	 */
	protected DCCommonUtil() {
		if(dcConfProperty==null){
			getDCProsFromFile();
		}
	}

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(DCCommonUtil.class.getName());
	private static DCCommonUtil dcCommonUtil = null;

	/**
	 * Lazily creates one shared instance. If GlobalConfig holds a row with CATEGORY
	 * "UtilClassInstance" and PARAMETER "DCCommonUtil", its trimmed PARAMVALUE is loaded as a
	 * class and created through its no-arg constructor; that class must extend DCCommonUtil or the
	 * cast fails. With no such row, a plain DCCommonUtil is built. The check-then-assign has no
	 * locking.
	 */
	public static DCCommonUtil getInstance() throws Exception{
		if(dcCommonUtil == null){
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig","*"));
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"UtilClassInstance",QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DCCommonUtil",QueryConstants.EQUAL));
			sq.setCriteria(crit);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(!dObj.isEmpty()){
				Row row = dObj.getRow("GlobalConfig");
				String utilClassName = row.get("PARAMVALUE").toString().trim();
				dcCommonUtil = (DCCommonUtil)Class.forName(utilClassName).newInstance();
			}else{
				dcCommonUtil = new DCCommonUtil();
			}
		}
		return dcCommonUtil;
	}

	/**
	 * True only when the server is registered as an integrated product and the
	 * DESKTOPCENTRAL/DC_PLUGIN_MODE setting equals "true" in any case.
	 */
	public boolean isDCSeverAndPluginEnabled() throws Exception{
		boolean isModeEnabled  = false;
		boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
		String isDCPluginMode  = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
		if(isDCIntegrated && isDCPluginMode.equalsIgnoreCase("true")){
			isModeEnabled = true;
		}
		return isModeEnabled;
	}

	/**
	 * Update all the sites to DC
	 * @param request
	 * @return
	 */
	public boolean syncronizeAllSitestoDC(HttpServletRequest request){
		// Starts true, so when the integration is off the method reports success without sending
		// anything; only an exception turns it false.
		boolean status = true;
		try{
			if(isCompatable()){
				DataObject siteData =  ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
				syncSiteData(siteData,null);
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING, "syncronizeAllSitestoDC() Exception : ", e);
			status=false;
		}
		return status;
	}

	/**
	 * For each SDOrganization row, sends one addRemoteOffice request, rebuilding the URL from
	 * DC_PLUGIN_URL each time. The first failing site throws, which stops the loop and leaves the
	 * later sites unsent.
	 */
	private void syncSiteData(DataObject siteData,String oldSiteName) throws Exception{
		Iterator siteRowItr = siteData.getRows("SDOrganization");
		String servletUrl = DC_PLUGIN_URL;
		while(siteRowItr.hasNext()){
			Row sitesRow = (Row)siteRowItr.next();
			String siteName = (String)sitesRow.get("NAME");
			// For site "New York" this gives "/servlets/DCPluginServelet?action=addRemoteOffice&",
			// then "...&remoteOfficeName=New+York&".
			servletUrl = addRequestParameter(DC_PLUGIN_URL,"action", "addRemoteOffice");
			servletUrl = addRequestParameter(servletUrl,"remoteOfficeName", siteName);
			// When oldSiteName is set, it is added to every row's request, so a rename call
			// expects a single-row DataObject.
			if(oldSiteName!=null){
				servletUrl = addRequestParameter(servletUrl,"oldRemoteOfficeName", oldSiteName);
			}
			String contentType = "text/xml; charset=\"UTF-8\"";
			// A relative URL with no protocol, host or port, so the base comes from the server's
			// configured product URL. isItForDataPost=true skips the response-code check; the
			// request goes out when getResponseStatus reads the input stream.
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(servletUrl, contentType, true, true, true);
			getResponseStatus(urlConn);
		}
	}

	/**
	 * Get the response status from the newly configured DCPluginServelet
	 * @param httpClient
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public boolean getResponseStatus(HttpClient httpClient,PostMethod method) throws Exception{
		// Sends the POST itself, so callers must add every parameter to the method before calling
		// this.
		httpClient.executeMethod(method);
		boolean status = false;
		// A parse failure makes createDocument log and return null, which leads to false below.
		Document doc = createDocument(method.getResponseBodyAsStream());
		if(doc==null){
			return status;
		}
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("DCStatus");
		// Any DCStatus element whose status is exactly "success" (case-sensitive) makes the result
		// true; a DCStatus element without a status attribute throws a NullPointerException to the
		// caller.
		for(int i=0; i<list.getLength();i++){
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String statusValue = statusNode.getNodeValue();
			if(statusValue!=null && statusValue.equals("success")){
				status = true;
			}
		}
		return status;
	}

	/**
	 * Get the response status from the given DC connection
	 * @param urlConn
	 * @return
	 * @throws Exception
	 */
	public boolean getResponseStatus(URLConnection urlConn) throws Exception{
		// Same scan as the HttpClient overload, but the reply comes from an open URLConnection;
		// reading its input stream is what sends the request.
		Boolean status = false;
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		if(doc==null){
			return status;
		}
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("DCStatus");
		for(int i=0; i<list.getLength();i++){
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			String statusValue = statusNode.getNodeValue();
			if(statusValue!=null && statusValue.equals("success")){
				status = true;
			}
		}
		return status;
	}

	/**
	 * Configure the given site on DC
	 * @param siteData
	 * @return
	 */
	public boolean syncronizeSiteToDC(DataObject siteData){
		// As with the other sync methods, an inactive integration still returns true.
		boolean status = true;
		try {
			if(isCompatable()){
				syncSiteData(siteData,null);
			}			
		} catch (Exception e) {
			logger.log(Level.WARNING, "syncronizeSiteToDC() Exception : ", e);
			status=false;
		}
		return status;
	}

	/**
	 * Used for both new and renamed sites; oldSiteName becomes the oldRemoteOfficeName parameter.
	 */
	public boolean updateSitesToDC(DataObject siteData,String oldSiteName){
		boolean status = true;
		try {
			if(isCompatable()){
				syncSiteData(siteData,oldSiteName);
			}			
		} catch (Exception e) {
			logger.log(Level.WARNING, "updateSitesToDC() Exception : ", e);
			status=false;
		}
		return status;
	}
	
	/** A site added or renamed (from oldSiteName; null for a new one) as its SDOrganization row. */
	public boolean updateSitesToDC(String siteName, String oldSiteName, long siteId) throws Exception {
		// Loads the site's SDOrganization row by ORG_ID and goes through the DataObject overload,
		// so the same compatibility check and error handling apply.
		return updateSitesToDC(DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0)), oldSiteName);
	}

	/**
	 * Absolute form of DC_PLUGIN_URL, built from the integrated product's base URL.
	 */
	public String getDCPluginServletURL(){
		String baseURL=ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
		String servletUrl = baseURL + DC_PLUGIN_URL;
		return servletUrl;		
	}
	
	/** The server's servlet that takes the service desk's actions (ApplicationsUtil's, as getDCBuildNumber reads it). */
	public String getDCServletURL() {
		return ApplicationsUtil.getInstance().getDCServletURL();
	}

	/**
	 * Skips a null name, a null value or the literal string "null", so optional settings that are
	 * missing are left out of the POST.
	 */
	public void addRequestParameter(PostMethod method, String paramName, String paramValue) throws Exception {
		if (paramName == null || paramValue == null || paramValue.equals("null")) {
			return;
		}
		method.addParameter(paramName, paramValue);
	}

	/**
	 * Gate used by every sync method here; a subclass may override it to add further checks.
	 */
	public boolean isCompatable() throws Exception{
		return isDCSeverAndPluginEnabled();
	}

	/**
	 * Update the mail server setting to DC
	 * @param request
	 * @return
	 */
	public boolean updateMailServerSettings(HttpServletRequest request){
		boolean status = true;
		try {
			if(isCompatable()){
				String servletUrl = getDCPluginServletURL();
				// A new client per call with UTF-8 content charset; redirects are turned off so
				// the reply is read from the first response.
				HttpClient httpClient = new HttpClient();
				PostMethod method = new PostMethod(servletUrl);  
				HttpClientParams params=new HttpClientParams();
				params.setContentCharset("UTF-8");
				httpClient.setParams(params);
				method.setFollowRedirects(false);
				//Get the outgoing server details from CC
				getOutgoingMailServerDetails(method);
				status = getResponseStatus(httpClient, method);
			}		
		} catch (Exception e) {
			logger.log(Level.WARNING, "updateMailServerSettings() Exception : ", e);
			status=false;
		}
		return status;
	}

	/**
	 * Get the outgoing mail server details from CC
	 * @param method
	 * @throws Exception
	 */
	public void getOutgoingMailServerDetails(PostMethod method) throws Exception{
		EMailDefAction emailDefAction = new EMailDefAction();
		SelectQuery sq = emailDefAction.getOutgoingQuery();
		DataObject outgoing = DataAccessUtil.getInstance().get(sq);
		addRequestParameter(method,"action","updateMailSettings");
		if(outgoing.containsTable("OutgoingMailServer")){
			String serverName = (String)outgoing.getFirstValue("OutgoingMailServer","HOSTNAME");
			// The port row is found by the outgoing server's PORTID; a missing TLSENABLED or PORT
			// value throws a NullPointerException when unboxed.
			DataObject portDetDO = emailDefAction.getPortDetails((Long)outgoing.getFirstValue("OutgoingMailServer","PORTID"));
			String emailType = (String)portDetDO.getFirstValue("MailPortDetails","EMAILTYPE");
			String isTLSEnabled = ((Boolean)portDetDO.getFirstValue("MailPortDetails","TLSENABLED")).toString();
			String port = ((Long)portDetDO.getFirstValue("MailPortDetails","PORT")).toString();
			addRequestParameter(method,"smtpHost",serverName);
			addRequestParameter(method,"smtpPort",port);
			addRequestParameter(method,"tlsEnabled",isTLSEnabled);
			// Only an email type of "smtp" (any case) sends smtpsEnabled=false; any other type, or
			// null, sends true.
			if(emailType!=null && emailType.equalsIgnoreCase("smtp"))
				addRequestParameter(method,"smtpsEnabled","false");
			else
				addRequestParameter(method,"smtpsEnabled","true");
		}
		if(outgoing.containsTable("OutgoingMailAliases")){
			String senderName = (String)outgoing.getFirstValue("OutgoingMailAliases","SENDERNAME");
			String senderAddress = (String)outgoing.getFirstValue("OutgoingMailAliases","FROMEMAILID");	
			addRequestParameter(method,"senderName",senderName);
			addRequestParameter(method,"senderAddress",senderAddress);
		}
		if(outgoing.containsTable("SMTPAuthLoginInfo")){
			String userName = (String)outgoing.getFirstValue("SMTPAuthLoginInfo","LOGINNAME");
			addRequestParameter(method,"smtpUserName",userName);
		}
		if(outgoing.containsTable("PasswordInfo")){
			String password = (String)outgoing.getFirstValue("PasswordInfo","DOMAINPASSWORD");
			addRequestParameter(method,"smtpPassword",password);
		}
		if(MailUtilities.getInstance().isSMTPAuthRequired()){
			addRequestParameter(method,"needAuthentication","true");
		}
		else{
			addRequestParameter(method,"needAuthentication","false");
		}
	}

	/**
	 * A null stream gives an empty document instead of a parse. Any exception is logged and null
	 * is returned, so callers must handle a null document.
	 */
	public Document createDocument(InputStream ic) {
		Document doc = null;
		try {
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			if(ic == null) {
				doc = builder.newDocument();
			} else {
				doc = builder.parse(ic);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "createDocument() Exception : ", ex);
		}
		return doc;
	}

	/**
	 * Returns the DOMAINNAME of the AaaLogin row for this login ID, or null when there is no row
	 * or the lookup fails.
	 */
	public String getLoginUserDomainName(Long loginID){
		try{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			// An empty result means there is no such login.
			if (userNameDO.size("AaaLogin") <= 0) {
				return null;
			}
			Row aaaloginRow = userNameDO.getRow("AaaLogin");
			return (String)aaaloginRow.get("DOMAINNAME");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A missing file gives an empty Properties object; a read error is logged and whatever was
	 * loaded so far is returned. Closing twice, here and in finally, is harmless for a
	 * FileInputStream.
	 */
	public static Properties getProperties(String confFileName) {
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			if ((new File(confFileName)).exists()) {
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}
		} catch (Exception ex) {

			logger.log(Level.WARNING, "getProperties() Exception : ", ex);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception exp) {
				logger.log(Level.WARNING, "getProperties() fis.close() Exception : ", exp);
			}
		}
		return props;
	}
	/**
	 * Reads <server home>/conf/Asset/dc_conf.properties into the shared static field; failures are
	 * logged and leave the field as it was.
	 */
	private void getDCProsFromFile() {
		try {
			String fs = File.separator;
			String home = ServiceDeskUtil.getInstance().getServerHomeDir();
			String dcConfFileName = home + fs + "conf" + fs + "Asset"
					+ fs + "dc_conf.properties";
			dcConfProperty = getProperties(dcConfFileName);
			logger.log(Level.WARNING, "dcConfProperty : {0} ", dcConfProperty);
		} catch (Exception e) {
			logger.log(Level.WARNING, " getDCProsFromFile() Exception  ", e);
		}
	}
	/**
	 * Example: dc.compatible.buildnumber=101300000 returns 101300000; an absent key returns
	 * 101212102. A non-numeric value throws NumberFormatException.
	 */
	public int getDCCompatableBuildNumber() {
		String buildNumber = getValue("dc.compatible.buildnumber");
		int dcbuildNumber = DCCommonUtil.DC_COMPATABLE_BUILD_NUMBER;	
		// getValue turns a missing key into "", and the string "null" is treated as unset too.
		if(buildNumber != null && !"null".equalsIgnoreCase(buildNumber) && !"".equalsIgnoreCase(buildNumber)){
			dcbuildNumber = Integer.parseInt(buildNumber);
		}
		return dcbuildNumber;
	}
	/**
	 * Needs dcConfProperty to be loaded, which the constructor does; never returns null.
	 */
	public String getValue(String key) {
		String value = (String) dcConfProperty.get(key);
		if (value == null){
			value = "";
		}	
		return value;
	}

	/**
	 * Asks the server's action servlet whether it is running, and returns true when any
	 * ServerStatus element reports status "running".
	 */
	public boolean testDCConnection() throws Exception{
		String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
		String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		String url = servletUrl + "?action=isServerRunning&apiKey="+appApiKey;
		boolean isServerRunning = false;
		try{
			String contentType = "text/xml; charset=\"UTF-8\"";
			// The full absolute URL is passed as the relative part, so createSDPURLConnection adds
			// it to the product base URL, with a "/" between them.
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true, true, true);
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("ServerStatus");
			for(int i=0; i<list.getLength();i++){
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				String statusValue = statusNode.getNodeValue();
				if(statusValue!=null && statusValue.equals("running")){
					isServerRunning = true;
				}
			}
		}
		catch(SSLHandshakeException hex){
                hex.printStackTrace();
				isServerRunning = false;
				throw new Exception(hex.getMessage());
		}
		catch(Exception ex){
				ex.printStackTrace();
				isServerRunning = false;
		}
		return isServerRunning;	
	}

	/**
	 * Sets the request attributes isDCIntegrated and isServerRunning and creates an authentication
	 * ticket before testing the connection. Returns true only when the server is integrated and
	 * reports running; when it is integrated but not reachable, a combined
	 * saved-but-cannot-connect message is added to the request.
	 */
	public boolean getDCIntegrationParams(HttpServletRequest request,HttpServletResponse response) throws Exception {
		boolean isIntegrationCompatble = false;
		SDResourceBundle bnd = new SDResourceBundle(request);
		boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
		request.setAttribute("isDCIntegrated", isDCIntegrated);
		SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request,response);
		if(isDCIntegrated){
			boolean isServerRunning = false;
			boolean isCertError =false;
			try{
				isServerRunning = testDCConnection();
			}
			catch(Exception ex){
				if(ex.getMessage().indexOf("PKIX")>=0){
					isCertError =true;
				}
			}
			request.setAttribute("isServerRunning", isServerRunning);
			if(!isServerRunning){
				isIntegrationCompatble = false;
				ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
			}
			else{
				isIntegrationCompatble = true;
			}
		}

		return isIntegrationCompatble;
	}	
	/**
	 * Uses the configured minimum build, or the built-in constant.
	 */
	public boolean checkDCBuildCompatability() throws Exception{
		return checkDCBuildCompatability(getDCCompatableBuildNumber());
	}
	/**
	 * Fetches VersionInfo and reads only its first element. The server counts as compatible when
	 * its build number is at least builNumber and isMSP is "false" in any case; e.g. build
	 * 101212105 against 101212102 with isMSP "false" is compatible. Only then is the licenseType
	 * stored. The result is always written to DESKTOPCENTRAL/DC_COMPATABLE_BUILD, which
	 * isDCCombatable reads later.
	 */
	public boolean checkDCBuildCompatability(int builNumber) throws Exception {
		String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
		String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		String url = servletUrl + "?action=getVersionDetails&apiKey="+appApiKey;
		String licenseType="";
		String contentType = "text/xml; charset=\"UTF-8\"";
		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("VersionInfo");
		boolean isDCCompable = false;
		// A reply without VersionInfo, or without the buildnumber or isMSP attribute, ends in an
		// exception thrown to the caller.
		Node node = list.item(0);
		NamedNodeMap map = node.getAttributes();
		Node licenseNode = map.getNamedItem("licenseType");
		if(licenseNode !=null) {
			licenseType = licenseNode.getNodeValue();
		}
		
		Node buildNumber = map.getNamedItem("buildnumber");
		String bn = buildNumber.getNodeValue();
		Node isMSP = map.getNamedItem("isMSP");
		String isMSPValue = isMSP.getNodeValue();
		logger.log(Level.SEVERE, "DC Build Compatability build No {0}  : licenseType {1}",new Object[] { bn,licenseType });
		int bnValue = Integer.parseInt(bn);
		if((bnValue>=builNumber) && isMSPValue !=null && isMSPValue.equalsIgnoreCase("false")){
			isDCCompable	= true;
			updateDCLicenseToGlobalConfig(licenseType);
		}
		logger.log(Level.SEVERE, "DC Build Compatability status   : {0}",isDCCompable);
		ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD", String.valueOf(isDCCompable));
		return isDCCompable;
	}
	
	/**
	 * Sends the same getVersionDetails request as checkDCBuildCompatability but only returns the
	 * parsed build number, without storing anything.
	 */
	public int getDCBuildNumber() throws Exception {
		String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
		String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		String url = servletUrl + "?action=getVersionDetails&apiKey="+appApiKey;
		String licenseType="";
		String contentType = "text/xml; charset=\"UTF-8\"";
		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("VersionInfo");
		boolean isDCCompable = false;
		Node node = list.item(0);
		NamedNodeMap map = node.getAttributes();
		Node licenseNode = map.getNamedItem("licenseType");
		if(licenseNode !=null) {
			licenseType = licenseNode.getNodeValue();
		}
		
		Node buildNumber = map.getNamedItem("buildnumber");
		String bn = buildNumber.getNodeValue();
		Node isMSP = map.getNamedItem("isMSP");
		String isMSPValue = isMSP.getNodeValue();
		logger.log(Level.SEVERE, "DC Build Compatability build No {0}  : licenseType {1}",new Object[] { bn,licenseType });
		int bnValue= 0;
		if(buildNumber != null) {
			bnValue = Integer.parseInt(bn);
		}
		return bnValue;
		
	}
	
	/**
	 * Starts from the home-page path. Only when checkDCBuildCompatability succeeds, which makes a
	 * network call and stores the flag, is it replaced by the remote-desktop URL from the bundle
	 * key sdp.dc.rds.dcrdsurl, with computer, domain, prompt flag, a millisecond timestamp,
	 * workstation id, user id and an optional workOrderId. Any exception keeps the path built so
	 * far.
	 */
	public String getDCRemoteControlURL(HttpServletRequest request,HttpServletResponse response) throws Exception {
		String dcServerURL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
		String url = "homePage.do?actionToCall=homePageDetails";
		String sessionID = request.getSession().getId();
		try {
			boolean isDCCompatable = checkDCBuildCompatability();
			if (isDCCompatable) {
				request.setAttribute("isDisableHeader",false);
				String wsIdStr = request.getParameter("wsId");
				String workOrderId = request.getParameter("workOrderId");
				// A missing or non-numeric wsId throws here, and the catch below keeps the
				// home-page path.
				Long wsId = new Long(wsIdStr);
				SDResourceBundle bnd = new SDResourceBundle(request);
				String domainName = AssetUtil.getInstance().getDomainNameForWSid(wsId);
				String computerName = request.getParameter("wsName");
				Boolean isPromptUser = AssetUtil.getInstance().getIsPromptUser(wsId);
				String dcrdsBaseURL = bnd.getString("sdp.dc.rds.dcrdsurl");
				Long userId =ServiceDeskUtil.getInstance().getUserId();
				url = dcrdsBaseURL + "&computerName=" + computerName + "&dName="
						+ domainName + "&isPromptUser=" + isPromptUser+"&uid=" + System.currentTimeMillis()+"&wsIdStr="+wsIdStr+"&userId="+userId;
				if(workOrderId != null) {
					url += "&workOrderId="+workOrderId;
				}
			}
			request.setAttribute("isDisableHeader",true);
			request.setAttribute("isDCCompatable",isDCCompatable);
		} catch(Exception e){
			e.printStackTrace();
		}
        // The path is joined to the server's base URL with "/", and integrationMode=true is always
        // added before the session's ticket is appended.
        String finalURL = dcServerURL + "/" + url+"&integrationMode=true";
        finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(finalURL,sessionID);
        return finalURL;
	}
	
	public String getDCPluginOption() throws Exception{
		String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
		return isDCPluginMode;
	}
	/**
	 * Reads only the stored flag that checkDCBuildCompatability writes, with no network call;
	 * errors count as not compatible.
	 */
	public boolean isDCCombatable(){//true only when the stored DC build compatibility flag is "true"
		boolean isCombatable = false;
		try {
			String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD");
			if(isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")){
				isCombatable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.SEVERE, "isDCCombatable() DC Build Compatability status   : {0}",isCombatable);
		return isCombatable;
	}
	
	/**
	 * The three checks run in order and stop at the first false, so the connection test and the
	 * compatibility flag are checked only once the API key passes. The prompt flag, domain and
	 * computer name go as query parameters on a path relative to the base URL; success means a
	 * ServerStatus element with status "success". Failures are only logged.
	 */
	public void updateRdsPromptSettingsToDC(HttpServletRequest request, HttpServletResponse response,boolean isPrompt,String wsIdStr) {
		try {
			if(validateAPIKey(request,response) && getDCIntegrationParams(request,response) && isDCCombatable()){
				String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
				String servletUrl = "/DCRequestServlet?action=updateRdsPromptSettings&apiKey="+appApiKey;
				StringBuffer url = new StringBuffer(servletUrl);
				url.append("&isPromptEnabled=");
				if (isPrompt) {
					url.append("true");
				} else {
					url.append("false");
				}
				Long wsId = new Long(wsIdStr);
				url.append("&wsDomainName=");
				String domainName = AssetUtil.getInstance().getDomainNameForWSid(wsId);
				url.append(domainName);
				url.append("&computerName=");
				String computerName = AssetUtil.getInstance().getWorkstationName(wsId);
				url.append(computerName);
				logger.log(Level.INFO, " updateRdsPromptSettingsToDC DCCCC url : "+url.toString().replaceAll("apiKey=[^&]*", "apiKey=*****"));
				String contentType = "text/xml; charset=\"UTF-8\"";
				URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url.toString(), contentType, true, true, true);
				
				Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("ServerStatus");
				boolean dcConfigSaved = false;
				for(int i=0; i<list.getLength();i++){
					Node node = list.item(i);
					String status=node.getAttributes().getNamedItem("status").getNodeValue();
					if(status.equals("success")){
						dcConfigSaved=true;
					}
				}
				if(!dcConfigSaved){
					logger.log(Level.INFO, "Unknown error while trying to save SDP details in DC");
				}
			}
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception while trying to save SDP details in DC " + ex.getMessage());
		}
	}
	
	/**
	 * A null license type is ignored; otherwise DESKTOPCENTRAL/DC_LICENSE is added or overwritten.
	 */
	public void updateDCLicenseToGlobalConfig(String licenseType) {
		try {
			if (licenseType != null) {
				logger.log(Level.INFO, "Update DClicense type in Global config..DClicenseType-> " + licenseType);
				ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_LICENSE", licenseType);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while trying to update DC license " + e);
		}
	}
	
	/**
	 * Reads the license that updateDCLicenseToGlobalConfig wrote, from the cached GlobalConfig;
	 * returns "" when it is not set or cannot be read.
	 */
	public String getDCLicense(){
		String license = "";
		try{
			DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"DESKTOPCENTRAL",QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"DC_LICENSE",QueryConstants.EQUAL));
			Row row = globalConfigDO.getRow("GlobalConfig", crit);
			if(row!=null){
				license = row.get("PARAMVALUE").toString();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return license;
	}
	
	/**
	 * False when the server is not integrated. When it is integrated, only an explicit "false"
	 * from requestValidateAPIKey fails; null, whether from no APIStatus, another status or an
	 * error, counts as valid. The answer is also kept in the isAPIvalid request attribute.
	 */
	public boolean validateAPIKey(HttpServletRequest request,HttpServletResponse response) {
		boolean isIntegrationCompatble = false;
		try {
			SDResourceBundle bnd = new SDResourceBundle(request);
			boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
			request.setAttribute("isDCIntegrated", isDCIntegrated);
			if(isDCIntegrated) {
				String isAPIValid = requestValidateAPIKey();
				request.setAttribute("isAPIvalid", isAPIValid);
				if(isAPIValid!=null && isAPIValid.equalsIgnoreCase("false")) {
					isIntegrationCompatble = false;
					ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save")+". "+bnd.getString("sdp.admin.dcconfig.connection.api_valid"));
				} else {
					isIntegrationCompatble = true;
				}
			}
			
		} catch(Exception ex) {
			logger.log(Level.INFO, "Exception while trying validating API Key " + ex);
			request.setAttribute("isAPIvalid", null);
		}
		return isIntegrationCompatble;
		
	}
	
	/**
	 * Returns "true" for status Success and "false" for Failed, ignoring case. With several
	 * APIStatus elements, the last one carrying either value wins; other values leave the result
	 * as it was.
	 */
	public String requestValidateAPIKey() {
		String isVaildKey = null;
		try {
			String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
			String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
			String url = servletUrl + "?action=validateAPIkey&apiKey="+appApiKey;
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true, true, true);
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("APIStatus");
			for(int i=0; i<list.getLength();i++){
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				String statusValue = statusNode.getNodeValue();
				if(statusValue!=null && statusValue.equalsIgnoreCase("Success")){
					isVaildKey = "true" ;
				} else if(statusValue!=null && statusValue.equalsIgnoreCase("Failed")) {
					isVaildKey = "false" ;
				}
			}
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception while trying validating API Key " + ex);
		}
		return isVaildKey;
	}
	
	/**
	 * A blank string gives an empty document; otherwise DocumentBuilder.parse(String) reads the
	 * string as a URI to fetch, not as XML text. Errors, including a null argument, are logged and
	 * return null.
	 */
	public Document createDocument(String op) {
        Document doc = null;
        try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();	
			dbfactory.setValidating(false);
			DocumentBuilder builder = VulnerabilityUtil.getInstance().applyXXEFix(dbfactory);
			builder.getDOMImplementation();
			if (op.trim().isEmpty()) {
                doc = builder.newDocument();
            } else {
                doc = builder.parse(op);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "createDocument() Exception : ", ex);
        }
        return doc;
    }
	
	/** URL connection creating util
	 * @param url
	 * @param isItForDataPost True - If its to POST data
	 * @return
	 */
	public URLConnection createSDPURLConnection(String url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost) throws Exception {
		// All-null protocol, host and port make the 8-argument overload take the base from the
		// integrated product's URL.
		return createSDPURLConnection(null, null, null, url, contentType, doInput, doOutput, isItForDataPost);
	}

	/** A connection to a whole address (protocol, host, port, path and query). */
	public URLConnection createSDPURLConnection(URL url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost) throws Exception {
		String port = String.valueOf(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		return createSDPURLConnection(url.getProtocol(), url.getHost(), port, url.getFile(), contentType, doInput, doOutput, isItForDataPost);
	}

	/** The API key that the desktop-management server gave the service desk. */
	public String getDCApiKey() {
		return ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
	}

	/**
	 * With protocol, host and port all given, the base is built from them: only "https" in any
	 * case selects TLS, and any other protocol becomes "http". Otherwise the configured product
	 * base URL is used. Returns null when url is null or the base is empty. With isItForDataPost
	 * false, the request is sent at once and a 404 becomes FileNotFoundException.
	 */
	public URLConnection createSDPURLConnection(String protocol, String host, String port, String url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost) throws Exception {
		boolean isHttps = false;
		StringBuilder base = null;
		if (protocol != null && host != null && port != null) {
			//port validation
			Long.parseLong(port);
			StringBuilder sb = new StringBuilder();
			if ("https".equalsIgnoreCase(protocol.toString())) {
				isHttps = true;
				sb.append("https");
			} else {
				sb.append("http");
			}

			sb.append("://");
			String hostStr = host;
			hostStr = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(hostStr);
			sb.append(hostStr);
			sb.append(":");
			sb.append(port);
			base = sb;
		} else {
			String baseString = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
			if (baseString != null && baseString.startsWith("https")) {
				isHttps = true;
			}
			base = new StringBuilder(baseString);
		}
		if (url != null && base.length() > 0) {
			// Inserts the separating slash only when it is missing, so "x" and "/x" give the same
			// URL.
			if (!url.startsWith("/")) {
				base.append("/");
			}
			base.append(url);
			url = base.toString();
			// The apiKey value is masked in the log.
			Logger.getLogger(DCCommonUtil.class.getName()).log(Level.INFO, "url :: " + url.replaceAll("apiKey=[^&]*", "apiKey=*****"));
			URL conn_url = new URL(url);
			if (isHttps) {
				// Proxy.NO_PROXY makes the connection go directly, ignoring any system proxy
				// settings.
				HttpsURLConnection uc = (HttpsURLConnection) conn_url.openConnection(Proxy.NO_PROXY);
				SSLSocketFactory sf = uc.getSSLSocketFactory();
				List<String> enabledCiphers = new ArrayList<String>();
				String supportedChiper[] = sf.getSupportedCipherSuites();
				//Excluding Ciphers which contains DHE or DH
				String exludedCipherSuites[] = {"_DHE_", "_DH_"};
				// Drops every supported suite whose name contains "_DHE_" or "_DH_"; the rest are
				// passed to SecureSocketFactory.
				for (int i = 0; i < supportedChiper.length; i++) {
					String cipher = supportedChiper[i];
					boolean exclude = false;
					if (exludedCipherSuites != null) {
						for (int j = 0; j < exludedCipherSuites.length && !exclude; j++) {
							exclude = cipher.contains(exludedCipherSuites[j]);
						}
					}
					if (!exclude) {
						enabledCiphers.add(cipher.toString());
					}
				}
				Arrays.toString(exludedCipherSuites);
				String cArray[] = new String[enabledCiphers.size()];
				enabledCiphers.toArray(cArray);
				sf = new SecureSocketFactory(sf, cArray);
				uc.setSSLSocketFactory(sf);
				// Rewrites the keystore from the server's current certificate and sets a socket
				// factory built from it, which means an extra TLS connection to the server before
				// this request.
				setSSLFactoryforConnection(uc);
				uc.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});

				// Request properties and the doInput/doOutput flags must be set before
				// getResponseCode, which connects; after that they can no longer change.
				if (contentType != null) {
					uc.setRequestProperty("Content-Type", contentType);
				}
				uc.setDoOutput(doOutput);
				uc.setDoInput(doInput);
				uc.addRequestProperty("User-Agent", "Desktopcentral");
				// Only lookups (isItForDataPost false) send the request here; POST callers get an
				// unconnected connection and can still write a body.
				if (isItForDataPost == false && uc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new FileNotFoundException();
				}
				return uc;
			} else {
				HttpURLConnection uc = (HttpURLConnection) conn_url.openConnection(Proxy.NO_PROXY);
				if (contentType != null) {
					uc.setRequestProperty("Content-Type", contentType);
				}
				uc.setDoOutput(doOutput);
				uc.setDoInput(doInput);
				uc.addRequestProperty("User-Agent", "Desktopcentral");
				if (isItForDataPost == false && uc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new FileNotFoundException();
				}
				return uc;
			}
		}
		return null;
	}
	
	/**
	 * Returns the URL unchanged for a null name, a null value or the value "null". Adds "?" only
	 * when there is none yet, and always leaves a trailing "&", so calls can be chained. Values
	 * are URL-encoded in UTF-8, e.g. "a b" becomes "a+b".
	 */
	public String addRequestParameter(String url, String paramName, String paramValue) throws Exception {
		StringBuffer buffer = new StringBuffer(url);
		if (paramName == null || paramValue == null || paramValue.equals("null")) {
			return buffer.toString();
		}
		if (url.indexOf("?") < 0) {
			buffer = buffer.append("?");
		}
		buffer.append(paramName);
		buffer.append("=");
		buffer.append(URLEncoder.encode(paramValue, "UTF-8"));
		buffer.append("&");
		return buffer.toString();
	}
	/**
	 * Both branches leave an empty keystore and a freshly created file, so any earlier entries are
	 * gone. It then handshakes with the host through SDPTrustManager, wrapping the default trust
	 * manager over that empty store, and saves the first certificate that tm reports under
	 * certificateAlias. Every error is logged, not thrown, except one from closing the output
	 * stream.
	 */
	public void handleKeystoreFile(String host, int port, String keyStoreFilePath, char[] keyStorePassPhrase, String certificateAlias) throws Exception {
		OutputStream out = null;
		try {
			File file = new File(keyStoreFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.exists() && file.length() != 0) {
				FileAccessAPI.getInstance().deleteFile(keyStoreFilePath);
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keyStore.load(null, keyStorePassPhrase);
			} else {
				FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
				keyStore.load(null, keyStorePassPhrase);
			}
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
			context.init(null, new TrustManager[]{tm}, null);
			SSLSocketFactory factory = context.getSocketFactory();

			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[]{host, port});
			SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
			// Reads on the probe socket time out after 10000 ms, that is 10 seconds.
			socket.setSoTimeout(10000);
			try {
				logger.log(Level.INFO, "Starting SSL handshake...");
				socket.startHandshake();
				socket.close();
				logger.log(Level.INFO, "No errors, certificate is already trusted");
			} catch (SSLException iap) {
				logger.log(Level.WARNING, "Exception in Handshake - " + iap.getMessage());
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception in Handshake {0}", ex);
			}
			X509Certificate[] chain = tm.getCertificateChain();
			// An empty or null chain throws here; the outer catch logs it and the keystore file
			// stays as created above.
			X509Certificate cert = chain[0];
			keyStore.setCertificateEntry(certificateAlias, cert);
			out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);
			keyStore.aliases();
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
		} catch (Exception ex) {

			logger.log(Level.WARNING, "Exception while creating keystore file {0}", ex.getMessage());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	/**
	 * Takes host and port from the UI override when one is active, otherwise from the
	 * DESKTOPCENTRAL product details. It then rewrites the keystore and sets a socket factory
	 * built from that file. A non-numeric PORT throws NumberFormatException to the caller.
	 */
	public HttpsURLConnection setSSLFactoryforConnection(HttpsURLConnection ucl) throws Exception {
		String host = null;
		int dcPort = 0;
		String keyStorePath = DC_KEYSTORE_PATH;
		char[] keystorePassphrase = DC_KEYSTORE_PASSPHRASE;
		if (DCBundlingUtil.isDCConfigurationValueOverriddenForUI()) {
			host = DCBundlingUtil.getOverridenDCConfigurationForUIOperation("SERVER");
			dcPort = Integer.parseInt(DCBundlingUtil.getOverridenDCConfigurationForUIOperation("PORT"));
		} else {
			HashMap map = ApplicationsUtil.getInstance().getProductDetails();
			Properties prodProps = (Properties) map.get("DesktopCentral");
			host = (String) prodProps.get("SERVER");
			dcPort = Integer.parseInt((String) prodProps.get("PORT"));
		}
		handleKeystoreFile(host, dcPort, DC_KEYSTORE_PATH, DC_KEYSTORE_PASSPHRASE, "desktopcentral");
		SSLSocketFactory sdpSSLSocketFactory = getSSLSocketFactory(keyStorePath, keystorePassphrase);
		ucl.setSSLSocketFactory(sdpSSLSocketFactory);
		return ucl;
	}
	/**
	 * Uses the one keystore both as key material and as trust anchors for a TLS context. Any error
	 * is logged and null is returned; passing that null to HttpsURLConnection.setSSLSocketFactory
	 * throws IllegalArgumentException.
	 */
	public SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath, char[] keyStorePassPhrase) {
		SSLSocketFactory sdpSSLSocketFactory = null;
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(new FileInputStream(keyStoreFilePath), keyStorePassPhrase);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, keyStorePassPhrase);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			TrustManager[] tm = tmf.getTrustManagers();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tm, null);
			sdpSSLSocketFactory = sslContext.getSocketFactory();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in initating SSL socket factory");
			ex.printStackTrace();
		}
		return sdpSSLSocketFactory;
	}
}
