/*
 * Manages the lifecycle of a DC server bundled with this service desk, and the data passed between
 * them. Deployment state lives in two places. One is an integer status in global config
 * (DEPLOYMENTSTATUS / DESKTOPCENTRAL), cached in the static dc_status; the other is a set of
 * string flags in the DCParameters table, read and written through getDCParameter and
 * setDCParameter. At startup, initializeDCService repairs interrupted downloads or installs and
 * starts the service through DCService.bat, and handleDCSyncForStartUp launches DCBundlingThread
 * jobs. Other methods read and write agent settings through DCAPIChannel, stream agent zips, push
 * technician accounts to the plugin servlet as XML requests with a backlog fallback, validate the
 * server and API key, and upload a license file.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.helpdesk.util.DCServiceMonitor;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton: the private constructor means every instance comes from getInstance. Nearly all state
 * is static, so the single instance carries no fields of its own.
 */
public class DCBundlingUtil {
	
	
	/**
	 * DC status possible values. 0 means yet to download 1 means downloading 2
	 * means downloaded 3 means installing -1 means error -2 means SDP version is
	 * not supported by DC plugin. Please upgrade SDP version 4 means installed
	 */
	public static final Integer DC_STATUS_YET_TO_DOWNLOAD = 0;
	public static final Integer DC_STATUS_DOWNLOADING = 1;
	public static final Integer DC_STATUS_DOWNLOADED = 2;
	public static final Integer DC_STATUS_INSTALLING = 3;
	/**
	 * isDCConfigured and isDCDeployed treat INSTALLED and SDP_UNSUPPORTED_VERSION alike as a
	 * deployed server. isDCCompatible returns false only for SDP_UNSUPPORTED_VERSION.
	 */
	public static final Integer DC_STATUS_INSTALLED = 4;
	public static final Integer DC_STATUS_SDP_UNSUPPORTED_VERSION = -2;
	public static final Integer DC_STATUS_ERROR = -1;
	/**
	 * These strings are stored as the value of the DCParameters row named by DC_STATUS.
	 * startDCService writes STARTING before launching the service, and stopDCService writes NOT
	 * RUNNING after asking it to stop.
	 */
	public static final String DC_RUNNING = "RUNNING";
	public static final String DC_STARTING = "STARTING";
	public static final String DC_NOT_RUNNING = "NOT RUNNING";
	public static final String DC_BUNDLED = "BUNDLED";
	public static final String DC_LICENSED = "LICENSED";
	public static final String DC_STATUS = "STATUS";
	/**
	 * Names the DCParameters row that the banner checks compare against "DEFAULT_AGENT",
	 * "DEPLOY_DC" and "NOT_REQUIRED". getCustomerTypeForDC maps NOT_REQUIRED to 0, DEPLOY_DC to 1
	 * and anything else to 2.
	 */
	public static final String DC_MESSAGE = "DC_MESSAGE";
	
	/* FOR INSTALL ANALYSIS */
	public static final String IS_DISK_SPACE_AVAILABLE = "IS_DISK_SPACE_AVAILABLE";
	public static final String DISK_SPACE_REQUIRED = "DISK_SPACE_REQUIRED";
	public static final String DISK_SPACE_FREE = "DISK_SPACE_FREE";
	public static final String ARE_PORTS_AVAILABLE = "ARE_PORTS_AVAILABLE";
	public static final String PORTS_REQUIRED = "REQUIRED_PORTS";
	public static final String PORTS_AVAILABLE = "PORTS_AVAILABLE";
	public static final String PORTS_NOT_AVAILABLE = "PORTS_NOT_AVAILABLE";
	public static final String INSTALLATION_TIMEOUT_VALUE = "INSTALLATION_TIMEOUT_VALUE";
	/**
	 * initializeDCService sets IS_TIMEOUT to "true" when a restart finds an install left in
	 * progress, and IS_PROCEED_MANUAL when it finds a download left in progress.
	 */
	public static final String IS_TIMEOUT = "IS_TIMEOUT";
	public static final String INTEGRATION_FAILED = "INTEGRATION_FAILED";
	public static final String IS_PROCEED_MANUAL = "IS_PROCEED_MANUAL";
	
	
	/* FOR NOTIFYING SDP ADMIN */
	public static final String OLD_WINDOWS_ASSET_COUNT = "OLD_WINDOWS_ASSET_COUNT";
	public static final String OLD_SSH_ASSET_COUNT = "OLD_SSH_ASSET_COUNT";
	
	public static final String IS_OLD_CUSTOMER = "IS_OLD_CUSTOMER";
	
	/**
	 * Cache of the last known status, set by getInstance, setDCStatus and initializeDCService.
	 * getDCStatus ignores it and reads global config on every call, so the two can differ. It
	 * stays null if the first load fails to parse.
	 */
	public static Integer dc_status;
	
	/**
	 * Created on the first getInstance call and then reused for every later call.
	 */
	private static DCBundlingUtil bundUtil = null;
	
	/**
	 * Computed once at class load from the SDDataManager root directory, so loading this class
	 * needs SDDataManager to answer getRootDir.
	 */
	public static final String DC_SETUP_FOLDER = SDDataManager.getInstance().getRootDir()+File.separator+"DC";
	 
	public static final String DC_SETUP_FILENAME = "dc_setup";
	
	/**
	 * startDCService and stopDCService run bin/DCService.bat under this folder. startDCService
	 * only runs it when the folder exists.
	 */
	public static final String DC_INSTALLED_LOCATION = SDDataManager.getInstance().getRootDir()+File.separator+"DesktopCentral_Server";
	
	public static final String DCTECHNICIAN = "administrator";
	
	private static final String DC_ERROR = "DC_ERROR";
	
	/**
	 * updateDCServerInfo reads websettings.conf from this folder to find the DC HTTP port.
	 */
	public static final String CONF_LOC = SDDataManager.getInstance().getRootDir()+"DesktopCentral_Server"+File.separator+"conf";
	
	/**
	 * getDCRolesForUser restricts its role query to these names, so it only ever returns one of
	 * them or null.
	 */
	private static final String[] DC_ROLES = {"DCAdmin", "DCGuest"};
	
	public static final String APPLICATION_DESKTOPCENTRAL = "DesktopCentral";
	
	private static final String AGENT_VERSION = "";
	public static final String DC_CODE = "DCEE";

	/**
	 * Keys used both in the license Properties and as request attributes by
	 * applyLicenseDependentPluginServers.
	 */
	public static final String STATUS = "DesktopCentral_status";

	public static final String STATUS_MESSAGE = "DesktopCentral_statusMessage";

	private static Logger logger = Logger.getLogger(DCBundlingUtil.class.getName());

	/**
	 * Process-wide overrides keyed "SERVER", "PORT" and "API_KEY". updateDCServerInfo fills them,
	 * and they stay until removeOverriddenDCConfigurationValues clears the whole map, so every
	 * caller of this class sees the same values.
	 */
	private static HashMap<String, String> dcUIConfigurationHolderForHTTPs = new HashMap<String,String>();

	
	/**
	 * Creates the single instance on first use; on that first call only, it also seeds dc_status
	 * from global config. A missing or non-numeric value is logged and leaves dc_status null
	 * instead of failing, so callers cannot assume the cache is set after this returns.
	 */
	public static DCBundlingUtil getInstance(){
		if(bundUtil == null){
			bundUtil = new DCBundlingUtil();
			try {
				dc_status = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEPLOYMENTSTATUS", "DESKTOPCENTRAL"));
			}catch(NumberFormatException e){
				logger.log(Level.WARNING, "failed to initialize dc_status. Will be loaded during first operation.");
				e.printStackTrace();
			}catch(Exception e){
				logger.log(Level.WARNING, "failed to initialize dc_status. Will be loaded during first operation.");
				e.printStackTrace();
			}
		}
		return bundUtil;
	}
	
	private DCBundlingUtil(){
		
	}
	
	/**
	 * Startup recovery keyed on the stored status. INSTALLED starts the service. INSTALLING or
	 * DOWNLOADING means the server went down mid-step: status drops back to YET_TO_DOWNLOAD, and
	 * IS_TIMEOUT or IS_PROCEED_MANUAL records which step broke so getDCErrorsIfAny can report it.
	 * Any other status is left alone, and a non-numeric stored value throws NumberFormatException
	 * before anything changes.
	 */
	public void initializeDCService() throws NumberFormatException,Exception{
		 // Refreshes the cache from config first, so the comparisons below use the persisted value
		 // and not whatever an earlier getInstance left there.
		 dc_status = getDCStatus();
		 if(dc_status.equals(DC_STATUS_INSTALLED)){
			 startDCService();
		 }
		 else if(dc_status.equals(DC_STATUS_INSTALLING)){
			 logger.log(Level.INFO, "Installation failed in last server shutdown");
			 getInstance().setDCStatus(DC_STATUS_YET_TO_DOWNLOAD);
			 getInstance().setDCParameter(DCBundlingUtil.IS_TIMEOUT, "true");
		 }
		 else if(dc_status.equals(DC_STATUS_DOWNLOADING)){
			 logger.log(Level.INFO, "Download failed in last server shutdown");
			 getInstance().setDCStatus(DC_STATUS_YET_TO_DOWNLOAD);
			 getInstance().setDCParameter(DCBundlingUtil.IS_PROCEED_MANUAL, "true");
		 }
	}
	
	
	/**
	 * Avoids a second launch. If isDCConfigured already sees the server integrated with a valid
	 * API key, it only signals down then up to DCServiceMonitor; an exception from that check is
	 * logged and treated as not running. Otherwise the script runs only while the status is still
	 * INSTALLED and the install folder exists. The child process is not waited on, so a failure
	 * after exec returns goes unseen here.
	 */
	private void startDCService() throws IOException,DataAccessException,Exception{
		logger.log(Level.INFO, "starting DC service...");
		boolean isDCRunning = false;
		
		try{
			if(isDCConfigured()){
				logger.log(Level.INFO, "DC Service already running!");
				isDCRunning = true;
				// Sends a down notification followed by an up notification, so the monitor ends in
				// the up state whatever it held before.
				DCServiceMonitor.getInstance().notifyDCServiceIsDown();
				DCServiceMonitor.getInstance().notifyDCServiceIsUp();
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in startDCService: "+e.getMessage());
		}
		if (!isDCRunning) {
			if(getDCStatus().equals(DC_STATUS_INSTALLED) && new File(DC_INSTALLED_LOCATION).exists()){
				logger.log(Level.INFO, "Starting DC service preparation");
				// STATUS is set to STARTING before the script runs; nothing in this class later
				// moves it to RUNNING.
				setDCParameter(DC_STATUS, DC_STARTING);
				// The path is wrapped in double quotes so a root directory with spaces stays one
				// argument. This start path passes -t, while stopDCService passes -p.
				String cmd = "\"" + DC_INSTALLED_LOCATION + File.separator
						+ "bin" + File.separator + "DCService.bat" + "\" -t";
				Runtime.getRuntime().exec(cmd);
			}	
		}
	}
	
	/**
	 * Writes config first and updates the cache only when that succeeds. Failures are logged and
	 * swallowed, so a caller cannot tell whether the status was saved.
	 */
	public void setDCStatus(Integer status){
		try{
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DEPLOYMENTSTATUS", "DESKTOPCENTRAL", status.toString());
			dc_status = status;
		}catch(Exception e){
			logger.log(Level.SEVERE, "failed to update DC status in global config",e);
		}
	}
	
	/**
	 * Reads config on every call and ignores dc_status. A missing value reaches Integer.parseInt
	 * as null and throws NumberFormatException, just as a non-numeric one does.
	 */
	public Integer getDCStatus() throws NumberFormatException,Exception{
		Integer status = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("DEPLOYMENTSTATUS", "DESKTOPCENTRAL"));
		return status;
	}
	
	/**
	 * Hands the URL to a DCBundlingThread started with mode "0" and returns at once, without
	 * waiting for the thread.
	 */
	public void initiateDCDeployment(String url) throws NumberFormatException,Exception{
		DCBundlingThread downloadThread = new DCBundlingThread("0");
		downloadThread.setDownloadUrl(url);
		downloadThread.start();
	}
	
	/**
	 * Builds the silent-install command line without running it. It is the quoted absolute path of
	 * DC/dc_setup.exe under the root dir, then " /a /s -f1", then the quoted absolute path of
	 * InstallDC.iss appended with no space after -f1. InstallDC.iss is resolved against the
	 * process working directory, not the root dir.
	 */
	public String  getInstallCommand(){
		File dcSetup = new File(SDDataManager.getInstance().getRootDir()+File.separator+"DC"+File.separator+DC_SETUP_FILENAME+".exe");
		String command = dcSetup.getAbsolutePath();
		command = "\""+command+"\""+" /a /s -f1";
		File issFile = new File("InstallDC.iss");
		command += "\""+issFile.getAbsolutePath()+"\"";
		logger.log(Level.INFO, "command to install DC :: "+command);
		return command;
	}
	
	/**
	 * Rewrites InstallDC.iss in the working directory so every occurrence of the literal
	 * C:\CalvoDex points at the real install folder. A missing file is only logged.
	 * content.getBytes uses the platform default charset, so the file is rewritten in that
	 * encoding.
	 */
	public void updateISSFile() throws Exception{
		File issFile = new File("InstallDC.iss");
		if(issFile.exists()){
			String content = CommonUtil.getInstance().readFile(issFile.getPath());
			String installDir = ServiceDeskUtil.getInstance().getServerHomeDir();
			// Drops the last 7 characters of the server home and appends the install folder name.
			// For example, a home of D:\SD\1234567 becomes D:\SD\ plus that name. A home shorter
			// than 7 characters throws StringIndexOutOfBoundsException.
			installDir = installDir.substring(0, (installDir.length()-7));
			installDir += "DesktopCentral_Server";
			content = content.replace("C:\\CalvoDex",installDir);
			FileOutputStream issOutput = new FileOutputStream(issFile);
			try{
			issOutput = new FileOutputStream(issFile);
			issOutput.write(content.getBytes());
			issOutput.close();
			}catch(Exception e){
				logger.log(Level.SEVERE,"failed to write the destination in installDC file");
			}finally{
				if(issOutput != null){
					issOutput.close();		
				}
			}
			logger.log(Level.INFO,"server home is "+installDir+issFile.getAbsolutePath());
		}else{
			logger.log(Level.SEVERE,"ISS file for installing DC is missing. Please contact support");
		}
	}
	
	/**
	 * Fallback when the fixed DC technician has no login. Takes the first user RoleUtils returns
	 * for the SDAdmin role, records that choice in the asset error log, and returns that user's
	 * login ID. Returns null when no SDAdmin user exists.
	 */
	public Long getLoginIDforAltAdmin()throws Exception{
		Long loginId=null;
		ArrayList<String> roleNameAL = new ArrayList<String>();
		roleNameAL.add("SDAdmin");
		ArrayList<Long> excludeList = new ArrayList<Long>();
		ArrayList<Long> userIDofSDAdmin = RoleUtils.getInstance().getAllUserForRole(roleNameAL, excludeList);
		if(userIDofSDAdmin!=null && userIDofSDAdmin.size()>0){
			Long userID = userIDofSDAdmin.get(0);
			String userName = ServiceDeskUtil.getInstance().getUserName(userID);
			String message = "User : "+userName+", user ID : "+userID+"is being used for DC integration.";
			AssetUtil.getInstance().addErrorLog(message, "Desktopcentral", "");
			logger.log(Level.INFO, message);
			loginId = getLoginIDForUserID(userID);
		}
		return loginId;
	}
	
	
	/**
	 * Always issues a fresh key, for the "administrator" account or, when that account has no
	 * login, for the first SDAdmin user. With no stored key a row is added. Otherwise the stored
	 * row's key is overwritten by the encrypted new key, with VALIDITY set to -1. The plain key is
	 * returned, and getServerConfigURL sends it to DC.
	 */
	public String getDCTechAPIKey()throws Exception{
		String apiKey = null;
		Long loginId = getLoginIDForUserID(ServiceDeskUtil.getInstance().getUserID(DCTECHNICIAN));
		if((loginId == null)){
			loginId = getLoginIDforAltAdmin();
		}
		DataObject techKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginId);
		if(techKeyDO == null || techKeyDO.isEmpty()){
			apiKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(DCTECHNICIAN, "-");
			TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(apiKey, null, loginId);
		}else{
			apiKey = TechnicianKeyUtil.getInstance().generateTechAPIKey(DCTECHNICIAN, "-");
			Hashtable<String,Object> updateValueHash = new Hashtable<String,Object> ();
			updateValueHash.put("TECHNICIANKEY", TechnicianKeyUtil.getInstance().getEncryptedTechKey(apiKey));
			updateValueHash.put("VALIDITY", new Long("-1"));
			TechnicianKeyUtil.getInstance().updateTechnicianKeyInfo(updateValueHash, techKeyDO);
		}
		return apiKey;
	}
	
	/**
	 * Upserts one DCParameters row by PARAMNAME. An empty lookup result gets a new row; otherwise
	 * the first matching row's PARAMVALUE is changed. A single DataAccessUtil.update writes either
	 * case. Values are stored as given, so callers pass flags as the strings "true" or "false".
	 */
	public void setDCParameter(String parameter,String paramValue) throws Exception{
		Criteria c = new Criteria(Column.getColumn("DCParameters", "PARAMNAME"), parameter, 0);
		DataObject dcParamDO = getInstance().getDCParameterDO(c);
		if ((dcParamDO == null) || (dcParamDO.isEmpty())) {
			Row paramRow = new Row("DCParameters");
			paramRow.set("PARAMNAME", parameter);
			paramRow.set("PARAMVALUE", paramValue);
			dcParamDO.addRow(paramRow);
		} else {
			Row paramRow = dcParamDO.getFirstRow("DCParameters");
			paramRow.set("PARAMVALUE", paramValue);
			dcParamDO.updateRow(paramRow);
		}
		DataAccessUtil.getInstance().update(dcParamDO);
	}
	
	/**
	 * Swallows lookup failures and returns null instead of throwing, so callers see a null
	 * DataObject as well as an empty one.
	 */
	private DataObject getDCParameterDO(Criteria c) throws Exception{
		DataObject dcParamDO = null;
		try{
			dcParamDO = DataAccessUtil.getInstance().get("DCParameters", c);
		} catch (Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Error occured in getting DO for DCParameter");
			return null;
		}
		return dcParamDO;
	}
	
	/**
	 * Returns the PARAMVALUE of the first row with this name, or null when no such row exists. A
	 * flag that was never written therefore reads as null, not as "false".
	 */
	public String getDCParameter(String parameter) throws Exception{
		DataObject dcParamDO = getInstance().getDCParameterDO(new Criteria(Column.getColumn("DCParameters", "PARAMNAME"), parameter, 0));
		if(dcParamDO.containsTable("DCParameters")){
			Row paramRow = dcParamDO.getFirstRow("DCParameters");
			return (String) paramRow.get("PARAMVALUE");
		}
		return null;
	}
	
	/**
	 * Asks the service to stop with DCService.bat -p without waiting, then records NOT RUNNING.
	 * The two steps sit in separate try blocks, so the status is written even when launching the
	 * script failed.
	 */
	public void stopDCService(){
		logger.log(Level.INFO, "Going to stop DC service...");
		String cmd = "\"" + DC_INSTALLED_LOCATION + File.separator
				+ "bin" + File.separator + "DCService.bat" + "\" -p";
		try{
			Runtime.getRuntime().exec(cmd);		
		}catch(Exception e){
			logger.log(Level.INFO, "Issue in stopping DC service");
			e.printStackTrace();
		}		
		try{
			setDCParameter(DC_STATUS, DC_NOT_RUNNING);
		}catch(Exception e){
			logger.log(Level.INFO, "Unable to update status");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Collects what updateSDPUserToDC sends for a technician, in three queries: AaaLogin for login
	 * ID, name and domain; the account-to-password join for hash, salt, algorithm and creation
	 * time; and the contact join for email and mobile. The returned keys match the props names
	 * updateSDPUserToDC reads.
	 */
	public Properties getTechnicianDetailsAsProperties(Long userId)throws Exception{
		final String md5                        = "MD5";
		final String bcrypt                     = "bcrypt";
		Properties props = new Properties();
		DataObject infoDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		Row infoRow =infoDO.getFirstRow("AaaLogin");
		props.put("userID",userId);
		Long loginId = (Long) infoRow.get("LOGIN_ID");
		props.put("userName", (String) infoRow.get("NAME"));
		props.put("userDomain", (String) infoRow.get("DOMAINNAME"));
		SelectQuery accQuery = new SelectQueryImpl(Table.getTable("AaaAccount"));
		accQuery.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"}, 1));
		accQuery.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] {"PASSWORD_ID"},new String[] {"PASSWORD_ID"}, 1));
		accQuery.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0));
		accQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaAccPassword", "ACCOUNT_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaAccPassword", "PASSWORD_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD_ID"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "PASSWORD"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "ALGORITHM"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "CREATEDTIME"));
		accQuery.addSelectColumn(Column.getColumn("AaaPassword", "SALT"));
		
		infoDO = DataAccessUtil.getInstance().get(accQuery);
		String processedTime = String.valueOf(System.currentTimeMillis());
		Row aaaPassRow = infoDO.getFirstRow("AaaPassword");
		// Hash fields are copied only when a password row exists, its hash is non-null, and the
		// algorithm is exactly "bcrypt" or "MD5". For any other algorithm, bpassword, bsalt and
		// algorithm are absent.
		if ((aaaPassRow != null) && (aaaPassRow.get("PASSWORD") != null) && ((bcrypt.equals(aaaPassRow.get("ALGORITHM"))) || (md5.equals(aaaPassRow.get("ALGORITHM")))) ) {
			props.put("bpassword", aaaPassRow.get("PASSWORD"));
			props.put("bsalt", aaaPassRow.get("SALT"));
			// Encodes the algorithm as the string "1" for MD5 and "2" for bcrypt, the form sent in
			// the algorithm request parameter.
			if(md5.equals(aaaPassRow.get("ALGORITHM"))){
				props.put("algorithm", "1");//normal MD5
			}else{
				props.put("algorithm", "2");  //Bcrypt
			}
		}
		// Read outside the algorithm check, so createdtime is set whenever a password row was
		// found.
		props.put("createdtime", aaaPassRow.get("CREATEDTIME"));
		
		SelectQuery contactQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		contactQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"},new String[] {"CONTACTINFO_ID"}, 1));
		contactQuery.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
		contactQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		contactQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
		
		infoDO= DataAccessUtil.getInstance().get(contactQuery);
		Row contactRow = infoDO.getFirstRow("AaaContactInfo");
		
		// A missing email or mobile becomes an empty string, not an absent key.
		props.put("email", contactRow.get("EMAILID") != null? (String)contactRow.get("EMAILID"):"");
		props.put("phNumber", contactRow.get("MOBILE") != null? (String)contactRow.get("MOBILE"):"");
		return props;
	}
	
	
	/**
	 * Returns LOGIN_ID of the first AaaLogin row for the user, or null when the user has no login
	 * row.
	 */
	private Long getLoginIDForUserID(Long userID) throws Exception{
		logger.log(Level.INFO, "getLoginIDForUserID : "+userID);
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("AaaLogin")){
			Row row = dObj.getFirstRow("AaaLogin");
			toReturn = (Long) row.get("LOGIN_ID");
		}
		logger.log(Level.INFO, "key : "+toReturn);
		return toReturn;
	}

	
	/**
	 * Merges several DC setting groups into the general-settings JSON, turning integer flags into
	 * booleans: 1 means true, except showAgentWindow, where 100 means true. The checks are nested:
	 * prompt settings, then remote-control keys, then endUserDisconnect, then idleTimeout and
	 * timeoutAction, then security details. The first missing piece throws DCAPIException with
	 * code -1, so callers get either a complete object carrying call_status "success" or an
	 * exception. A null apiKey uses the channel's own key.
	 */
	public JSONObject getAllAgentSettings(String apiKey)throws Exception{
		DCAPIChannel apiChannel = new DCAPIChannel();
		if(apiKey == null){
			apiKey = apiChannel.getAPIKeyOfDCForUser();
		}
		
		JSONObject generalSettings = apiChannel.getGeneralAgentSettings(apiKey);
		apiChannel.getMACAgentSettings(apiKey);
		JSONObject linuxSettings = apiChannel.getLinuxAgentSettings(apiKey);
		JSONObject natSettings = apiChannel.getNATSettings(apiKey);
		JSONObject promptSettings = apiChannel.getPromptSettings(apiKey);
		JSONObject remoteControlSettings = apiChannel.getRemoteControlSettings(apiKey);
		JSONObject securityJSON = apiChannel.getSecuritySettings(apiKey);
		
		logger.log(Level.INFO, "promptSettings ::"+promptSettings);
		boolean isPromptEnabled = false;
		if(promptSettings != null && promptSettings.has("isPromptEnabled") && !promptSettings.isNull("isPromptEnabled")){
			// The casts need integer JSON values; a string or boolean here throws
			// ClassCastException, not DCAPIException.
			Integer isPromptEnabledInt = (Integer) promptSettings.get("isPromptEnabled");
			isPromptEnabled = (isPromptEnabledInt != null && isPromptEnabledInt == 1)?true:false;
			generalSettings.put("remotecontrolprompt",isPromptEnabled);
			if(isPromptEnabled){
				// isAlwaysPrompt is required only when prompting is on; with prompting off it is
				// left out of the result.
				if(!promptSettings.has("isAlwaysPrompt")){
					throw new DCAPIException("show confirmation in locked and logged off option not found",-1L);
				}
				Integer isAlwaysPromptInt = (Integer) promptSettings.get("isAlwaysPrompt");
				boolean isAlwaysPrompt = (isAlwaysPromptInt != null && isAlwaysPromptInt == 1)?true:false;
				generalSettings.put("isAlwaysPrompt", isAlwaysPrompt);
			}
			
			if(remoteControlSettings != null && remoteControlSettings.has("showAgentWindow") && remoteControlSettings.has("isIdleSessionTimeout")){
				Integer showAgentWindowInt = (Integer) remoteControlSettings.get("showAgentWindow");
				// Example: showAgentWindow 100 gives notifyUser true, while 0 or 1 give false.
				boolean showAgentWindow = (showAgentWindowInt != null && showAgentWindowInt == 100)?true:false;
				generalSettings.put("notifyUser",showAgentWindow);	
				if(remoteControlSettings.has("endUserDisconnect")){
					Integer endUserDisconnectInt = (Integer) remoteControlSettings.get("endUserDisconnect");
					boolean endUserDisconnect = (endUserDisconnectInt != null && endUserDisconnectInt == 1)?true:false;
					generalSettings.put("endUserDisconnect",endUserDisconnect);
					Integer isIdleSessionTimeoutInt = (Integer) remoteControlSettings.get("isIdleSessionTimeout");
					boolean isIdleSessionTimeout = (isIdleSessionTimeoutInt != null && isIdleSessionTimeoutInt == 1)?true:false;
					generalSettings.put("isIdleSessionTimeout",isIdleSessionTimeout);
					if(remoteControlSettings.has("idleTimeout") && remoteControlSettings.has("timeoutAction")){
						generalSettings.put("idleTimeout",remoteControlSettings.get("idleTimeout"));
						generalSettings.put("timeoutAction",remoteControlSettings.get("timeoutAction"));
						// getBoolean and getString throw JSONException when these keys are missing
						// from the linux or NAT responses. That bypasses the DCAPIException
						// messages used elsewhere in this method.
						Boolean isLinuxEnabled = linuxSettings.getBoolean("isLinuxSettingsConfigured");
						generalSettings.put("isLinuxSettingsConfigured",isLinuxEnabled);
						generalSettings.put("call_status", "success");
						generalSettings.put("natAddress",natSettings.getString("natAddress"));
						
			
						// The nested linux settings are included only when linux is configured, so
						// readers check isLinuxSettingsConfigured before using them.
						if(isLinuxEnabled){
							generalSettings.put("linuxAgentSettings", linuxSettings.getJSONObject("linuxAgentSettings"));	
						}
						
					
						
						// Both flags must be present in securitySettingsDetails. If either is
						// missing, or the block itself is missing, the method throws after logging
						// the raw response.
						if(securityJSON != null && securityJSON.has("securitySettingsDetails")) {
								JSONObject securitySettings = securityJSON.getJSONObject("securitySettingsDetails");
								if(securitySettings != null && securitySettings.has("isClientCertAuthEnabled") && securitySettings.has("isStrictHttpsCommEnabled")) {
									generalSettings.put("isClientCertAuthEnabled", securitySettings.get("isClientCertAuthEnabled"));
									generalSettings.put("isStrictHttpsCommEnabled", securitySettings.get("isStrictHttpsCommEnabled"));
									
							
								}
								else {
									logger.log(Level.SEVERE, "securityJSON :: "+securityJSON);
									throw new DCAPIException("Error occurred in getting Security settings settings",-1L);
								}
							
						}
						else {
							
							logger.log(Level.SEVERE, "securityJSON :: "+securityJSON);
							throw new DCAPIException("Error occurred in getting Security settings settings",-1L);
						}
						
					}else{
						throw new DCAPIException("RemoteControl setings returned improper",-1L);
					}
					
				}else{
					throw new DCAPIException("Allow end user to disconnect details not found",-1L);
				}
			}else{
				throw new DCAPIException("RemoteControl setings returned as null",-1L);
			}
	
		}else{
			throw new DCAPIException("promptSettings returned as null",-1L);
		}
		
		return generalSettings;
	}
	
	
	/**
	 * Read-modify-write of the agent settings. It reads the merged view, strips fields not sent to
	 * the general endpoint, and overlays the caller's values. It then writes general, NAT, prompt,
	 * remote-control and security settings in that order before refreshing the agent zips. Earlier
	 * writes are not rolled back when a later one fails. DCAPIException is rethrown; any other
	 * exception, including JSONException for a key missing from updJSON, is logged and gives
	 * false.
	 */
	public Boolean updateAllAgentSettings(JSONObject updJSON)throws DCAPIException{
		Boolean status = false;
		DCAPIChannel apiChannel = new DCAPIChannel();
		try{
			String apiKey = apiChannel.getAPIKeyOfDCForUser();
			Set<String> updKeySet = updJSON.keySet();
			// Current values come from getAllAgentSettings with the same key, so fields the caller
			// omits keep their present values when posted back.
			JSONObject settingsJSON = getAllAgentSettings(apiKey);
			JSONObject natJSON = apiChannel.getNATSettings(apiKey);
			JSONObject promptSettings = apiChannel.getPromptSettings(apiKey);
			
			// Removes the fields getAllAgentSettings adds from the linux, mac and status sources,
			// so they are not posted to the general-settings endpoint.
			settingsJSON.remove("isLinuxSettingsConfigured");
			settingsJSON.remove("isMacSettingsConfigured");
			settingsJSON.remove("macAgentSettings");
			settingsJSON.remove("linuxAgentSettings");
			settingsJSON.remove("call_status");
			
			Iterator<String> updIter = updKeySet.iterator();
			while(updIter.hasNext()){
				String key = updIter.next();
				// These keys are not copied into the general payload. The prompt, remote-control
				// and security ones are written further down from updJSON through their own
				// endpoints, and the two domain keys are not sent by this method at all.
				if(("macDomainName".equals(key)) || ("linuxDomainName".equals(key)) || ("remotecontrolprompt".equals(key)) || ("isAlwaysPrompt".equals(key)) || ("notifyUser".equals(key)) || ("endUserDisconnect".equals(key)) || ("isIdleSessionTimeout".equals(key)) || ("idleTimeout".equals(key)) || ("timeoutAction".equals(key))  || ("isStrictHttpsCommEnabled".equals(key))  || ("isClientCertAuthEnabled".equals(key)) ){
					continue;
				}
				Object value = updJSON.get(key);
				settingsJSON.put(key, value);
			}
			// natAddress is required in updJSON; getString throws JSONException when it is
			// missing, which ends the method with false.
			natJSON.put("natAddress", updJSON.getString("natAddress"));
			
			// Removes fields that came from getAllAgentSettings or from the overlay loop (the loop
			// also copies natAddress), since each goes to its own endpoint.
			settingsJSON.remove("natAddress");
			settingsJSON.remove("remotecontrolprompt");
			settingsJSON.remove("isAlwaysPrompt");
			settingsJSON.remove("notifyUser");
			settingsJSON.remove("endUserDisconnect");
			settingsJSON.remove("isIdleSessionTimeout");
			settingsJSON.remove("idleTimeout");
			settingsJSON.remove("timeoutAction");
			settingsJSON.remove("isClientCertAuthEnabled");
			settingsJSON.remove("isStrictHttpsCommEnabled");
			
			
			// The NAT payload keeps only the fields not removed here, with the new natAddress and
			// isUpdateSafe set to true.
			natJSON.remove("chatPort");
			natJSON.remove("serverAddress");
			natJSON.remove("rdsPort");
			natJSON.remove("nsPort");
			natJSON.remove("httpsPort");
			natJSON.remove("fileTransferPort");
			natJSON.put("isUpdateSafe", true);
			JSONObject callStatus = apiChannel.updateGeneralAgentSettings(settingsJSON,apiKey);
			// A general-settings response without a true status stops the update before NAT,
			// prompt, remote-control and security are touched.
			if(!callStatus.getBoolean("status")){
				throw new DCAPIException("Failed to update agent settings", -1L);
			}
			JSONObject natCallStatus = apiChannel.updateNATSettings(natJSON, apiKey);
			String resStatus = natCallStatus.optString("status");
			logger.log(Level.INFO, "NatSettings update response :  "+resStatus);
			if(resStatus == null){
				throw new DCAPIException("Failed to update NAT settings", -1L);
			}
			
			// remotecontrolprompt is required and mapped to 1 or 0. isAlwaysPrompt is read and
			// written only when prompting is enabled; with prompting off, the previous
			// isAlwaysPrompt value is posted back unchanged.
			int isPromptEnabledInt = updJSON.getBoolean("remotecontrolprompt")?1:0;
			promptSettings.put("isPromptEnabled", isPromptEnabledInt);
			if(isPromptEnabledInt == 1){
				int isAlwaysPrompt = updJSON.getBoolean("isAlwaysPrompt")?1:0;
				promptSettings.put("isAlwaysPrompt", isAlwaysPrompt);
			}
			// These fields from getPromptSettings are dropped before the object is posted back.
			promptSettings.remove("osPlatformListSize");
			promptSettings.remove("isMacEnabled");
			promptSettings.remove("osIdList");
			promptSettings.remove("isLinuxEnabled");
			promptSettings.remove("osPlatformList");
			
			callStatus =  apiChannel.updatePromptSettings(promptSettings, apiKey);
			// Success is recognised only by the exact responseMessage "Saved changes
			// successfully!", compared case-insensitively. Anything else throws, after logging
			// errorMsg when present.
			if((callStatus == null) || (!callStatus.has("responseMessage")) || (!"Saved changes successfully!".equalsIgnoreCase(callStatus.getString("responseMessage")))){
				
				if((callStatus != null) && (callStatus.has("errorMsg"))){
					logger.log(Level.SEVERE, "Could not update Prompt settings to DC, Exception :: "+callStatus.getString("errorMsg"));
				}
				
				throw new DCAPIException("Failed to update prompt Settings", -1L);
				
			}
			
			
			
			// Reads the current remote-control settings fresh and changes only the fields below.
			// notifyUser true is stored as 100 and false as 0. endUserDisconnect is updated only
			// when notifyUser is true, and idleTimeout and timeoutAction only when the idle
			// session timeout is on. Otherwise their stored values are posted back unchanged.
			JSONObject remoteSettingsJSON =  apiChannel.getRemoteControlSettings(apiKey);
			
			int notifyUser = updJSON.getBoolean("notifyUser")?100:0;
			remoteSettingsJSON.put("showAgentWindow", notifyUser);
			
			if(notifyUser == 100){
				remoteSettingsJSON.put("endUserDisconnect", updJSON.getBoolean("endUserDisconnect")?1:0);
			}
			int isIdleSessionTimeout = updJSON.getBoolean("isIdleSessionTimeout")?1:0;
			remoteSettingsJSON.put("isIdleSessionTimeout", isIdleSessionTimeout);
			
			if(isIdleSessionTimeout == 1){
				remoteSettingsJSON.put("idleTimeout", updJSON.get("idleTimeout"));
				remoteSettingsJSON.put("timeoutAction", updJSON.get("timeoutAction"));
			}
			
			
			JSONObject remoteSettingsCallStatus =  apiChannel.updateRemoteControlSettings(remoteSettingsJSON,apiKey);
			
			// A null response fails the update, but an errorMsg in a non-null response is only
			// logged and the method carries on.
			if(remoteSettingsCallStatus == null){
				throw new DCAPIException("Failed to update RemoteControl Settings", -1L);
			}
			logger.log(Level.INFO, "remoteSettingsCallStatus :: "+remoteSettingsCallStatus );
			if(remoteSettingsCallStatus.has("errorMsg")){
				logger.log(Level.SEVERE, "Could not update RemoteControl settings to DC, Exception :: "+remoteSettingsCallStatus.getString("errorMsg"));
			}
			
			
	
			// Built from scratch with just the two flags, both required in updJSON.
			JSONObject securitySettings = new JSONObject();
			securitySettings.put("isClientCertAuthEnabled", updJSON.getBoolean("isClientCertAuthEnabled"));
			securitySettings.put("isStrictHttpsCommEnabled", updJSON.getBoolean("isStrictHttpsCommEnabled"));
			
			

			JSONObject securitySettingsCallStatus =  apiChannel.updateSecuritySettings(securitySettings,apiKey);
			
			// Unlike the remote-control step, an errorMsg here fails the whole update.
			if((securitySettingsCallStatus != null) && (securitySettingsCallStatus.has("errorMsg"))){
				logger.log(Level.SEVERE, "Could not update Security settings to DC, Exception :: "+securitySettingsCallStatus.getString("errorMsg"));
				throw new DCAPIException("Failed to update Security Settings",-1L);
			}else if(securitySettingsCallStatus == null){
				throw new DCAPIException("Failed to update security Settings", -1L);
			}
			// Agent zips are rebuilt with the same key after all settings are saved. Download
			// failures are swallowed inside downloadAgentsFromDC and leave the true result
			// unchanged.
			downloadAgentsFromDC(apiKey);
			status=true;
		}catch(DCAPIException dce){
			logger.log(Level.INFO, "Exception while updating agent settings : "+dce.getMessage());
			dce.printStackTrace();
			throw dce;
		}catch(Exception e){
			logger.log(Level.SEVERE, "Failed to update agent settings");
			e.printStackTrace();
			status = false;
		}
		return status;
	}
	
	/**
	 * Picks a DC plugin download URL from a JSON list of version ranges fetched over HTTP, matched
	 * against this server's numeric build number. The walk stops at the first entry whose minimum
	 * is at or below the build and whose maximum is "-" or at or above it. Failing that, the entry
	 * with the highest numeric maximum below the build wins. Example: build 11000 with entries
	 * (9000, 10500), (10600, 10900), (11500, "-") returns the second entry's URL. Returns null
	 * when nothing qualifies.
	 */
	public String getDCDownloadURL()throws DCAPIException,UnknownHostException,Exception{
		
		// A non-numeric build number throws NumberFormatException before any request is made.
		int sdpVersion = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
		String dcUrl = null;
		HttpClient client = new HttpClient();
		HttpMethod method = new GetMethod("https://patchdb.example/crs/dcpluginUpdateDetails.json");
		client.executeMethod(method);
		String responseJSON = method.getResponseBodyAsString();
		JSONObject resp = new JSONObject(responseJSON);
		JSONArray sdpBundledVersions = resp.getJSONArray("SDPBundledVersion");
		
		int max = 0;
		
		String majorFieldName = "SDP_Supported_Majorversion";
		String minorFieldName = "SDP_Supported_Minorversion";
		
		// Asset builds read the AE_ version fields instead of the SDP_ ones.
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			majorFieldName = "AE_Supported_Majorversion";
			minorFieldName = "AE_Supported_Minorversion";
		}
		
		for(int i=0;i<sdpBundledVersions.length();i++){
			JSONObject sdpBundledVersion = (JSONObject) sdpBundledVersions.get(i);
			String minReqVersion = sdpBundledVersion.getString(minorFieldName);
			String maxReqVersion = sdpBundledVersion.getString(majorFieldName);
			
			// When the maximum is "-", this branch takes every entry whose minimum fits. The next
			// branch parses the maximum only after its own minimum test passes, so "-" never
			// reaches Integer.parseInt there.
			if((Integer.parseInt(minReqVersion) <= sdpVersion) && ("-".equals(maxReqVersion))){
				// An os.arch containing "64", such as amd64, selects the 64-bit URL; anything else
				// selects the 32-bit one.
				String osArch = System.getProperty("os.arch");
				if(osArch.contains("64")){
					dcUrl = sdpBundledVersion.getString("DCPLUGIN_64bit_URL");
				}
				else{
					dcUrl = sdpBundledVersion.getString("DCPLUGIN_32bit_URL");
				}
				break;
				}
			else if((Integer.parseInt(minReqVersion) <= sdpVersion) && (Integer.parseInt(maxReqVersion) >= sdpVersion)){
				String osArch = System.getProperty("os.arch");
				if(osArch.contains("64")){
					dcUrl = sdpBundledVersion.getString("DCPLUGIN_64bit_URL");
				}
				else{
					dcUrl = sdpBundledVersion.getString("DCPLUGIN_32bit_URL");
				}
				
				break;
			}
			else if(!("-".equals(maxReqVersion)) && (max < Integer.parseInt(maxReqVersion) && Integer.parseInt(maxReqVersion) < sdpVersion)){
				max = Integer.parseInt(maxReqVersion);
				String osArch = System.getProperty("os.arch");
				if(osArch.contains("64")){
					dcUrl = sdpBundledVersion.getString("DCPLUGIN_64bit_URL");
				}
				else{
					dcUrl = sdpBundledVersion.getString("DCPLUGIN_32bit_URL");
				}
			}
		}
		// appendUniqId is applied only to a found URL; null passes through unchanged.
		return (dcUrl != null) ? appendUniqId(dcUrl) : dcUrl;
	}
	
	/**
	 * Appends "-", the local time formatted yyyy-MM-dd-HH-mm-ss, another "-", and a random integer
	 * from 10000 to 99999 inclusive. Math.random() is below 1, so 90000 times it plus 10000
	 * truncates to at most 99999; a draw of 0.5 gives 55000.
	 */
	private String appendUniqId (String dcUrl) throws Exception {
		int min = 10000;
		int max = 99999;
		int randomNum = (int) ((Math.random() * ((max - min) + 1)) + min);
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
		LocalDateTime now = LocalDateTime.now();
		
		String dcDownloadUrl = dcUrl + "-" + dtf.format(now) + "-" + randomNum;
		logger.log(Level.INFO, "Unique DC Download URL : " + dcDownloadUrl);
		return dcDownloadUrl;
	}
	
	/**
	 * Returns the same three relative links on every call; none of them is prefixed with a host.
	 */
	public JSONObject getDCAgentDownloadLinksAsJSON()throws Exception{
		JSONObject resp = new JSONObject();
		ApplicationsUtil.getInstance().getBaseProductURL(APPLICATION_DESKTOPCENTRAL);
		resp.put("windows_agent", "/DCActions.do?action=download_windows_agent");
		resp.put("linux_agent", "/DCActions.do?action=download_linux_agent");
		resp.put("mac_agent", "/DCActions.do?action=download_mac_agent");
		return resp;
	}
	
	/**
	 * Shortcut that includes the network API-key check; see isDCConfigured(boolean).
	 */
	public boolean isDCConfigured()throws Exception {
		return isDCConfigured(true);	
	}
	
	/**
	 * Two gates: the stored status must be INSTALLED or SDP_UNSUPPORTED_VERSION, then
	 * isDCIntegerated decides. Only the second gate can notify the monitor that the service is
	 * down.
	 */
	public boolean isDCConfigured(boolean checkConnectivity)throws Exception {
		Integer status = getDCStatus();
		if(!DC_STATUS_INSTALLED.equals(status) && !DC_STATUS_SDP_UNSUPPORTED_VERSION.equals(status)){
			return false;
		}
		return isDCIntegerated(checkConnectivity);
	}
	
	/**
	 * Returns false only when the status is SDP_UNSUPPORTED_VERSION or cannot be read. Every other
	 * status, including not yet downloaded, counts as compatible.
	 */
	public boolean isDCCompatible() {
		try{
		if(DC_STATUS_SDP_UNSUPPORTED_VERSION.equals(getDCStatus())){
			return false;
		}
		}catch(Exception e){
			logger.log(Level.INFO, "Error while getting dc status : "+e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * With checkConnectivity, the product must be integrated and the stored API key must validate
	 * over the network, meaning requestValidateAPIKey returns "true". Without it, integration plus
	 * DCServiceMonitor reporting reachable is enough. Every false result also notifies the monitor
	 * that the service is down; an exception propagates before that notification.
	 */
	private boolean isDCIntegerated(boolean checkConnectivity)throws Exception {
		if(checkConnectivity){
			if(ApplicationsUtil.getInstance().isProductIntegrated(APPLICATION_DESKTOPCENTRAL) && "true".equals(requestValidateAPIKey())){
				return true;
			}
		}else{
			// just check whether service is reachable
			if(ApplicationsUtil.getInstance().isProductIntegrated(APPLICATION_DESKTOPCENTRAL)){
				if(DCServiceMonitor.getInstance().isDCReachable()){
					return true;
				}
			}
		}
		// if no exception occurred till now and service is not reachable then notify service is down
		DCServiceMonitor.getInstance().notifyDCServiceIsDown();
		return false;
	}
	/**
	 * True only when DC_MESSAGE is exactly "DEFAULT_AGENT"; a missing row gives false.
	 */
	public Boolean isDCDefaultAgentNowMessageRequired()throws Exception{
		if("DEFAULT_AGENT".equals(getInstance().getDCParameter(DC_MESSAGE))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Builds the agent banner flags. isUnsupportedVersion is added for SDP_UNSUPPORTED_VERSION.
	 * new_agents_required is added when the old Windows count is above zero, or failing that when
	 * the old SSH count is. Unparseable or missing counts count as none. Any other failure is
	 * printed and returns whatever was put so far, possibly an empty object.
	 */
	public JSONObject getDefaultAgentMsgJson()throws Exception{
		JSONObject msgObject = new JSONObject();
		try{
			Integer status = getInstance().getDCStatus();
			// == compares Integer objects here. Both come from autoboxing small int values, which
			// Integer.valueOf caches in -128..127, so for these status codes it behaves like
			// equals.
			if(status == DC_STATUS_SDP_UNSUPPORTED_VERSION){
				msgObject.put("isUnsupportedVersion", true);
			}
			Long windowsCount = null;
			try{
			windowsCount = Long.parseLong(getDCParameter(OLD_WINDOWS_ASSET_COUNT));
			}catch(Exception e){
				windowsCount = null;
			}
			// The SSH count is consulted only when the Windows count is missing or not above zero;
			// either positive count sets the same flag.
			if(windowsCount != null && windowsCount > 0){
				msgObject.put("new_agents_required",true);
			}else{
				Long linuxCount = null;
				try{
				linuxCount = Long.parseLong(getDCParameter(OLD_SSH_ASSET_COUNT));
				}catch(Exception e){
					linuxCount = null;
				}
				if(linuxCount != null && linuxCount > 0){
					msgObject.put("new_agents_required",true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return msgObject;
	}
	
	public Boolean isDCDeployMessageRequired()throws Exception{
		if("DEPLOY_DC".equals(getInstance().getDCParameter(DC_MESSAGE))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Downloads Windows, then linux, then mac inside one try, so a failure stops the remaining
	 * downloads. Errors are logged and never reach the caller.
	 */
	public void downloadAgentsFromDC(String dcApiKey){
		try{
			logger.log(Level.INFO,"Going to download windows agent...");
			downloadWindowsAgentFromDC(dcApiKey);
			logger.log(Level.INFO,"Going to download linux agent...");
			downloadLinuxAgentFromDC(dcApiKey);
			logger.log(Level.INFO,"Going to download mac agent...");
			downloadMacAgentFromDC(dcApiKey);	
		}catch(Exception e){
			logger.log(Level.SEVERE,"Could not download the agent from DC");
			e.printStackTrace();
		}
	}
	
	/**
	 * A null key makes each download fetch the channel's own key.
	 */
	public void downloadAgentsFromDC(){
		downloadAgentsFromDC(null);
	}
	
	
	public void downloadWindowsAgentFromDC(String dcAPIKey)throws Exception{
		downloadWindowsAgentFromDC(dcAPIKey, null);
	}
	
	/**
	 * Fetches the Windows agent zip from the DC API, sending the key raw in the Authorization
	 * header; a null key is first replaced by the channel's key. With a servlet response, the
	 * bytes stream straight to the client as application/zip. Otherwise they overwrite
	 * agent/LocalOffice_windows.zip under the server home. Errors while copying are logged, not
	 * thrown.
	 */
	public void downloadWindowsAgentFromDC(String dcApiKey,HttpServletResponse response)throws Exception{
		String baseUrl = new DCAPIChannel().getDCBaseURL();
		logger.log(Level.INFO,"Going to download agents from DC...");
		GetMethod get = new GetMethod(baseUrl+"/dcapi/som/agents/download?branchID=1");
		HttpClient client = new HttpClient();
		get.setRequestHeader("Accept", "application/octet-stream");
		if(dcApiKey == null){
			dcApiKey = new DCAPIChannel().getAPIKeyOfDCForUser();	
		}
		get.setRequestHeader("Authorization", dcApiKey);
		client.executeMethod(get);
		get.getResponseBodyAsStream();
		
		File windowsAgent = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"agent"+File.separator+"LocalOffice_windows.zip");
		
		if(!windowsAgent.exists()){
			windowsAgent.createNewFile();
		}
		OutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		try{
			if(response != null){
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
			}else{
				fileStream = new FileOutputStream(windowsAgent);
			}
			inputStream = new BufferedInputStream(get.getResponseBodyAsStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			// read returns -1 at end of stream; each chunk of up to 1024 bytes is written as it is
			// read.
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Failed to download windows agent");
		}finally{
			try{
				fileStream.close();
				inputStream.close();
			}catch(Exception e){
				logger.log(Level.SEVERE, "Failed to close stream");
			}
		}
	}
	
	public void downloadLinuxAgentFromDC(String dcApiKey)throws Exception{
		downloadLinuxAgentFromDC(dcApiKey,null);
	}
	
	
	/**
	 * Same download flow as the Windows variant, with linuxAgent=true and target
	 * LocalOffice_linux.zip. Before downloading, if DC reports linux settings as unconfigured, it
	 * renews the channel, then sets the linux domain to "linuxosgroup" and enables linux agents.
	 */
	public void downloadLinuxAgentFromDC(String dcApiKey,HttpServletResponse response)throws Exception{
		if(dcApiKey == null){
			dcApiKey = new DCAPIChannel().getAPIKeyOfDCForUser();	
		}
		DCAPIChannel channel = new DCAPIChannel();
		String baseUrl = channel.getDCBaseURL();
		JSONObject linuxSettings = channel.getLinuxAgentSettings(dcApiKey);
		// Only an explicit false triggers the default domain; a missing flag skips it.
		if(linuxSettings.has("isLinuxSettingsConfigured") && Boolean.FALSE.equals(linuxSettings.getBoolean("isLinuxSettingsConfigured"))){
			logger.log(Level.INFO,"Linux agent has no domain, initiating upate for domain as: linuxosgroup");
			JSONObject defaultDomainJSON = new JSONObject();
			defaultDomainJSON.put("linuxDomainName","linuxosgroup");
			defaultDomainJSON.put("isLinuxEnabled",true);
			channel.renewChannel();
			channel.updateLinuxAgentSettings(defaultDomainJSON, dcApiKey);
		}
		
		logger.log(Level.INFO,"Going to download agents from DC...");
		GetMethod get = new GetMethod(baseUrl+"/dcapi/som/agents/download?branchID=1&linuxAgent=true");
		HttpClient client = new HttpClient();
		get.setRequestHeader("Accept", "application/octet-stream");
		get.setRequestHeader("Authorization", dcApiKey);
		client.executeMethod(get);
		get.getResponseBodyAsStream();
		
		File windowsAgent = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"agent"+File.separator+"LocalOffice_linux.zip");
		
		if(!windowsAgent.exists()){
			windowsAgent.createNewFile();
		}
		OutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		try{
			if(response != null){
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
			}else{
				fileStream = new FileOutputStream(windowsAgent);;	
			}
			inputStream = new BufferedInputStream(get.getResponseBodyAsStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Failed to download linux agent");
		}finally{
			try{
				fileStream.close();
				inputStream.close();
			}catch(Exception e){
				logger.log(Level.SEVERE, "Failed to close stream");
			}
		}
	}
	
	
	public void downloadMacAgentFromDC(String dcApiKey)throws Exception{
		downloadMacAgentFromDC(dcApiKey, null);
	}
	
	/**
	 * Same download flow with macAgent=true into LocalOffice_mac.zip, after first reading the mac
	 * settings with the same key.
	 */
	public void downloadMacAgentFromDC(String dcApiKey,HttpServletResponse response)throws Exception{
		if(dcApiKey == null){
			dcApiKey = new DCAPIChannel().getAPIKeyOfDCForUser();	
		}
		DCAPIChannel channel = new DCAPIChannel();
		String baseUrl = channel.getDCBaseURL();
		channel.getMACAgentSettings(dcApiKey);
		logger.log(Level.INFO,"Going to download agents from DC...");
		GetMethod get = new GetMethod(baseUrl+"/dcapi/som/agents/download?branchID=1&macAgent=true");
		HttpClient client = new HttpClient();
		get.setRequestHeader("Accept", "application/octet-stream");
		get.setRequestHeader("Authorization", dcApiKey);
		client.executeMethod(get);
		get.getResponseBodyAsStream();
		
		File windowsAgent = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"agent"+File.separator+"LocalOffice_mac.zip");
		
		if(!windowsAgent.exists()){
			windowsAgent.createNewFile();
		}
		OutputStream fileStream = null;
		BufferedInputStream inputStream = null;
		try{
			if(response != null){
				fileStream = response.getOutputStream();
				response.setContentType("application/zip");
				response.setHeader("Cache-Control", "max-age=0");
			}else{
				fileStream = new FileOutputStream(windowsAgent);;	
			}
			inputStream = new BufferedInputStream(get.getResponseBodyAsStream());
			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				fileStream.write(dataBuffer, 0, bytesRead);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Failed to download MAC agent");
		}finally{
			try{
				fileStream.close();
				inputStream.close();
			}catch(Exception e){
				logger.log(Level.SEVERE, "Failed to close stream");
			}
		}
	}
	
	
	/**
	 * DC_ERROR is private, so this is the only way for other classes to set it; resetDCParams
	 * clears it to "".
	 */
	public void setDCError(String error)throws Exception{
		setDCParameter(DC_ERROR, error);
	}
	
	/**
	 * Each branch re-reads DC_MESSAGE from the database before comparing it.
	 */
	public Integer getCustomerTypeForDC()throws Exception{
		if(getInstance().getDCParameter(DCBundlingUtil.DC_MESSAGE).equals("NOT_REQUIRED")){
			return 0;
		}else if(getInstance().getDCParameter(DCBundlingUtil.DC_MESSAGE).equals("DEPLOY_DC")){
			return 1;
		}else{
			return 2;
		}
	}
	
	/**
	 * Case-insensitive match on os.name. Any OS whose name lacks "windows", macOS included, is
	 * reported as "linux".
	 */
	public String getSDPServerOSType(){
		String os_name = System.getProperty("os.name");
		if(os_name.toLowerCase().contains("windows")){
			return "windows";
		}
		return "linux";
	}
	
	/**
	 * Status-only version of isDCConfigured: true for INSTALLED or SDP_UNSUPPORTED_VERSION,
	 * without contacting DC. A failure to read the status is logged and gives false. The ==
	 * comparison works for the same boxed-cache reason as in getDefaultAgentMsgJson.
	 */
	public boolean isDCDeployed() throws Exception{
		try{
			Integer status = getInstance().getDCStatus();
			if(status == DC_STATUS_INSTALLED || status == DC_STATUS_SDP_UNSUPPORTED_VERSION){
				return true;
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Failed to find DC status. Internal error");
			return false;
		}
	}
	
	
	
	/**
	 * Builds the error JSON from the install-analysis flags, one section per check. Each section's
	 * status is "true" when the problem exists and "false" otherwise. Messages come from the
	 * bundle for the current user ID. Flags are compared against exact strings, so any value other
	 * than "false" (or "true" for timeout and integration) reads as no error.
	 */
	public JSONObject getDCErrorsIfAny() throws Exception{
		JSONObject errorJSON = new JSONObject();
		JSONObject diskSpaceErrorJSON = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(getInstance().getDCParameter(DCBundlingUtil.IS_DISK_SPACE_AVAILABLE).equals("false")){
			diskSpaceErrorJSON.put("status", "true");
			diskSpaceErrorJSON.put("required_space",getInstance().getDCParameter(DCBundlingUtil.DISK_SPACE_REQUIRED));
			diskSpaceErrorJSON.put("free_space", getInstance().getDCParameter(DCBundlingUtil.DISK_SPACE_FREE));
			// The localized message takes the required and free space strings as its two
			// arguments, read again from the table.
			diskSpaceErrorJSON.put("error_message", bnd.getString("sdp.dc.no.diskspace.message", new Object[] {getInstance().getDCParameter(DCBundlingUtil.DISK_SPACE_REQUIRED),getInstance().getDCParameter(DCBundlingUtil.DISK_SPACE_FREE)}));
		}
		else{
			diskSpaceErrorJSON.put("status", "false");
		}
		errorJSON.put("not_enough_disk_space", diskSpaceErrorJSON);
		JSONObject portErrorJSON = new JSONObject();
		if(getInstance().getDCParameter(DCBundlingUtil.ARE_PORTS_AVAILABLE).equals("false")){
			portErrorJSON.put("status", "true");
			portErrorJSON.put("ports_available", getInstance().getDCParameter(DCBundlingUtil.PORTS_AVAILABLE));
			portErrorJSON.put("ports_not_available", getInstance().getDCParameter(DCBundlingUtil.PORTS_NOT_AVAILABLE));
			// Splits PORTS_REQUIRED at the last comma so the message can list all but the last
			// port, then the last one. "8020,8383,8027,8028" becomes "8020,8383,8027," and "8028".
			// A missing or blank value uses those same four ports. A value with no comma gives an
			// empty list part and the whole value as the last port.
			String portsRequired = getDCParameter(DCBundlingUtil.PORTS_REQUIRED);
			String lastPortRequired = null;
			if(portsRequired == null || "".equals(portsRequired.trim())){
				portsRequired = "8020,8383,8027,";
				lastPortRequired = "8028";
			}else{
				lastPortRequired = portsRequired.substring(portsRequired.lastIndexOf(",")+1);
				portsRequired = portsRequired.substring(0,portsRequired.lastIndexOf(",")+1);
			}
			portErrorJSON.put("error_message", bnd.getString("sdp.dc.ports.unavailable.message", new Object[] {portsRequired,lastPortRequired}));
		}else{
			portErrorJSON.put("status", "false");
		}
		errorJSON.put("port_not_available_error", portErrorJSON);
		
		JSONObject timeoutError = new JSONObject();
		// initializeDCService sets this when a restart finds an install left in progress.
		if(getInstance().getDCParameter(DCBundlingUtil.IS_TIMEOUT).equals("true")){
			timeoutError.put("status", "true");
		}else{
			timeoutError.put("status", "false");
		}
		errorJSON.put("timeout_error", timeoutError);
		
		JSONObject intFailedError = new JSONObject();
		if(getInstance().getDCParameter(DCBundlingUtil.INTEGRATION_FAILED).equals("true")){
			intFailedError.put("status", "true");
		}else{
			intFailedError.put("status", "false");
		}
		errorJSON.put("integration_error", intFailedError);
		return errorJSON;
	}
	
	/**
	 * Returns the two stored counts as strings. org.json's put with a null value removes the key,
	 * so a count that was never written is simply absent.
	 */
	public JSONObject getOldAssetCountForSDP() throws Exception {
		JSONObject json = new JSONObject();
		json.put("windows", getInstance().getDCParameter(OLD_WINDOWS_ASSET_COUNT));
		json.put("ssh", getInstance().getDCParameter(OLD_SSH_ASSET_COUNT));
		return json;
	}
	
	public Object getAgentVersion(){
		return AGENT_VERSION;
	}
	
	/**
	 * Runs at startup. It pushes customer details to DC when the Assets module is on and
	 * IS_OLD_CUSTOMER is "true". It then starts a DCBundlingThread in mode "3" when
	 * IS_FULL_SYNC_ENABLED is "true", or mode "5" otherwise, and always one in mode "4". The
	 * threads run concurrently and the method does not wait for them. The API key comes from
	 * getDCAPIKey, which gives "" when none is stored.
	 */
	public void handleDCSyncForStartUp() throws DataAccessException,Exception{
		String apiKey = getDCAPIKey();
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && "true".equals(getDCParameter(DCBundlingUtil.IS_OLD_CUSTOMER))){
			DCAPIChannel apiChannel = new DCAPIChannel();
			apiChannel.updateSDPCustomerDetailsToDC(apiKey);
		}
		
		if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_FULL_SYNC_ENABLED", "DESKTOPCENTRAL"))){
			DCBundlingThread synchTechThread = new DCBundlingThread("3");
			synchTechThread.start();	
		}else {
			DCBundlingThread synchBacklog = new DCBundlingThread("5");
			synchBacklog.start();
		}
		DCBundlingThread agentDownloadThread = new DCBundlingThread("4");
		agentDownloadThread.start();
	}
	
	/**
	 * Puts the install-analysis flags back to their no-error values and clears DC_ERROR;
	 * INTEGRATION_FAILED is left as it is. DC_MESSAGE becomes NOT_REQUIRED only when the status is
	 * already INSTALLED. That is why addOrUpdateDCServerSettings calls setDCStatus first.
	 */
	public void resetDCParams() throws Exception {
		setDCParameter(DC_ERROR , "");
		if(getInstance().getDCStatus().equals(DC_STATUS_INSTALLED)){
			setDCParameter(DC_MESSAGE, "NOT_REQUIRED");
		}
		setDCParameter(IS_DISK_SPACE_AVAILABLE, "true");
		setDCParameter(IS_TIMEOUT,"false");
		setDCParameter(IS_PROCEED_MANUAL,"false");
		setDCParameter(ARE_PORTS_AVAILABLE,"true");
	}
	
	/**
	 * Without a DataObject, any backlog entry is keyed by the userID in props.
	 */
	public UserCallState updateSDPUserToDC(String module,Properties props) throws Exception{
		return updateSDPUserToDC(module, props, null);
	}
	
	/**
	 * Pushes one user operation to DC's plugin servlet. If DC is not configured or not reachable
	 * (status, integration and monitor check, with no API-key request), the user goes straight to
	 * the backlog. Otherwise the parameters go into a servlet URL, the XML reply is parsed, and
	 * each DCStatus element sets the result. A reply with no DCStatus element returns null. An
	 * exception backlogs the user and is rethrown.
	 */
	public UserCallState updateSDPUserToDC(String module,Properties props,DataObject userDobj) throws Exception{
		UserCallState callState = null;
		try {
		boolean enableDCLogin = false;
		boolean hiddenUser = false;
		// A missing role marks a hidden user, sent further down as DCAdmin with isHiddenUser=true.
		String dc_role = (String) props.get("role");
		if (dc_role != null) {
			enableDCLogin = true;
		} else {
			enableDCLogin = true;
			hiddenUser = true;
		}
		
		//To check Server is running or not
		boolean isServerRunning = false;
		long beforeTime = System.currentTimeMillis();
		// Passes false, so reachability comes from DCServiceMonitor and not from an API-key
		// request; the time the check took is logged.
		isServerRunning = getInstance().isDCConfigured(false); 
		long afterTime = System.currentTimeMillis();
		logger.log(Level.WARNING,
				"Time taken for checking DCServer running :- "
						+ (afterTime - beforeTime) + " ms");

		if (!isServerRunning) {
			logger.log(Level.WARNING,
					"----------------------------------------------------");
			logger.log(Level.WARNING,
					"--    DesktopCentral Server is not running ---------");
			logger.log(Level.WARNING,
					"----------------------------------------------------");
			// The backlog entry here always uses props' userID, even when a DataObject was passed.
			callState = UserCallState.FAILURE_BACKLOG;
			UserAPIUtil.getInstance().addUserToDCBacklog(
					Long.parseLong(String.valueOf(props.get("userID"))));
			return callState;
		}else{
			DCCommonUtil dcCommUtil = DCCommonUtil.getInstance();
			String servletUrl = "/servlets/DCPluginServelet";

			// The stored app API key goes in as the apiKey parameter. Each addRequestParameter
			// call returns a new URL string that must be reassigned to keep the parameter.
			String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue(APPLICATION_DESKTOPCENTRAL);
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "apiKey",
					appApiKey);
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "action",
					"addPlugInUser");
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "operation",
					module);

			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userName",
					(String) props.get("userName"));
			String userDomain = (String) props.get("userDomain");
			// An empty or missing domain is sent as "-".
			if(userDomain != null && !userDomain.equals("")){
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain",
						userDomain);
			}else {
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userDomain",
						"-");
			}
			// Credential and profile fields are sent only for modules other than these four names,
			// compared case-insensitively. A null module skips them too, so delete-style calls
			// carry just name, domain, userID and callback.
			if(module != null && !module.equalsIgnoreCase("delete_tech_details") && !module.equalsIgnoreCase("disableLogin") && !module.equalsIgnoreCase("delete") && !module.equalsIgnoreCase("move_tech_to_requester")){
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "password",
						(String) props.get("password"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "salt",
						String.valueOf(props.get("salt")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bpassword",
						(String) props.get("bpassword"));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "bsalt",
						String.valueOf(props.get("bsalt")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "algorithm",
						String.valueOf(props.get("algorithm")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "createdtime",
						String.valueOf(props.get("createdtime")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "email",
						String.valueOf(props.get("email")));
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "phNumber",
						String.valueOf(props.get("phNumber")));
				// String.valueOf turns absent values into the text "null", whereas the casts above
				// pass null to addRequestParameter.
				servletUrl = dcCommUtil.addRequestParameter(servletUrl, "oldDomainName"
						,String.valueOf(props.get("oldDomainName")));
				if(hiddenUser){
					servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role",
							"DCAdmin");
					servletUrl = dcCommUtil.addRequestParameter(servletUrl,
							"isHiddenUser", "true");
				}else{
					servletUrl = dcCommUtil.addRequestParameter(servletUrl, "role",
							(String) props.get("role"));
				}
			}
		
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "userID",
					String.valueOf(props.get("userID")));
			// The callback points back at this server's plugin servlet with action addDCLogin and
			// the same userID.
			servletUrl = dcCommUtil.addRequestParameter(servletUrl, "CallbackURL",
					"/servlets/DCPluginServelet?action=addDCLogin&userID="
							+ props.get("userID"));

			String urlString = servletUrl;
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = DCCommonUtil
					.getInstance()
					.createSDPURLConnection(urlString, contentType, true, true, true);

			// A null document is treated like a failed reply: the user is backlogged, by
			// DataObject when one was given, and FAILURE_BACKLOG is returned.
			Document doc = dcCommUtil.createDocument(urlConn.getInputStream());
			if(doc == null) {
				logger.log(Level.WARNING,"User sync encountered an error. Adding to backlog.");
				if(userDobj == null){
					UserAPIUtil.getInstance().addUserToDCBacklog(
							Long.parseLong(String.valueOf(props.get("userID"))));
				}
				else {
					UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
				}
				callState = UserCallState.FAILURE_BACKLOG;
				return callState;
			}
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("DCStatus");
			// With several DCStatus elements, the last one with a status attribute decides the
			// result, and each failing one backlogs the user again.
			for(int i=0;i<list.getLength();i++){
				Node node = list.item(i);
				if(node.getAttributes().getNamedItem("status") != null){
					String status = node.getAttributes().getNamedItem("status").getNodeValue();
					logger.log(Level.INFO,"status :: " +status);
					// Matches the literal status value "sucess", ignoring case.
					if (status != null && status.equalsIgnoreCase("sucess")) {
						logger.log(Level.WARNING,
								"Sucrssfully Update the userdetails to   DCServer  ");

						callState = UserCallState.SUCCESS;
					} else if (status != null
							&& status.equalsIgnoreCase("failure")) {
						// A failure node without an errorcode attribute throws here and reaches
						// the outer catch, which backlogs the user and rethrows.
						String errorCode = node.getAttributes()
								.getNamedItem("errorcode").getNodeValue();
						// Error code 2002 ends with FAILURE_STOPSYNC and, unlike other failures,
						// does not backlog the user.
						if ("2002".equals(errorCode)) {
							logger.log(Level.WARNING,
									"Error code 2002. Integrated SDP to DC server, sync inturrupted.");
							callState = UserCallState.FAILURE_STOPSYNC;
						} else {
							logger.log(Level.WARNING,"User sync encountered an error. Adding to backlog.");
							if(userDobj == null){
								UserAPIUtil.getInstance().addUserToDCBacklog(
										Long.parseLong(String.valueOf(props.get("userID"))));
							}
							else {
								UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
							}
							callState = UserCallState.FAILURE_BACKLOG;
						}
					} else {
						new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
						if(userDobj == null){
							UserAPIUtil.getInstance().addUserToDCBacklog(
									Long.parseLong(String.valueOf(props.get("userID"))));
						}
						else {
							UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
						}
						callState = UserCallState.FAILURE_BACKLOG;
					}
				}
			}
		}
		} catch (Exception e) {
			// The user is backlogged before the exception is rethrown, so the backlog entry exists
			// even when the caller only sees the exception.
			logger.log(Level.WARNING,
					"Exception :: " + e.getMessage());
			e.printStackTrace();
			if(userDobj == null){
				UserAPIUtil.getInstance().addUserToDCBacklog(
						Long.parseLong(String.valueOf(props.get("userID"))));
			}
			else {
				UserAPIUtil.getInstance().addUserToDCBacklog(userDobj);
			}
			throw e;
			
		}
	 return callState;
	}
	/**
	 * Outcome of updateSDPUserToDC: SUCCESS when DC accepted the user, FAILURE_BACKLOG when the
	 * user was put in the DC backlog, and FAILURE_STOPSYNC for DC error code 2002.
	 */
	public enum UserCallState {
		SUCCESS, FAILURE_NOBACKLOG, FAILURE_BACKLOG, FAILURE_STOPSYNC
	}
	
	//DC CONFIG SETUP PROCESS
	
	public void addOrUpdateDCServerSettings(HttpServletRequest request,JSONObject dcSettings)throws Exception{
		// Expects all four keys as strings; getString throws JSONException for a missing one
		// before anything is saved. is_https must be exactly "true" to choose https.
		String serverName = dcSettings.getString("server_name");
		String port = dcSettings.getString("server_port");
		String apiKey = dcSettings.getString("api_key");
		String httpsMode = dcSettings.getString("is_https");
		String serverProtocol = "http";
		if("true".equals(httpsMode)){
			serverProtocol = "https";
		}
		// Order matters. Server info and plugin mode are saved first. Status is set to INSTALLED
		// before resetDCParams, so DC_MESSAGE becomes NOT_REQUIRED. The monitor is then cycled
		// down and up, and a mode "4" DCBundlingThread is started without waiting.
		updateSDPServerInfo(request,serverName,port,serverProtocol,apiKey);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_PLUGIN_MODE", "DESKTOPCENTRAL", "true");
		getInstance().setDCStatus(DC_STATUS_INSTALLED);
		getInstance().resetDCParams();
		
		DCServiceMonitor.getInstance().notifyDCServiceIsDown();
		DCServiceMonitor.getInstance().notifyDCServiceIsUp();
		DCBundlingThread agentDownloadThread = new DCBundlingThread("4");
		agentDownloadThread.start();
	}
	
	/**
	 * Reads APIKEY from DCPluginUtil's product details and returns "", never null, when it is not
	 * set.
	 */
	public static String getDCAPIKey(){
		Properties dcProps = DCPluginUtil.getInstance().getDCProductDetails();
		String apiKey = dcProps.getProperty("APIKEY") == null ? "" : dcProps.getProperty("APIKEY");
		return apiKey;
	}
	
	/**
	 * Asks the configured DC servlet whether the server is running, using the stored app API key.
	 * Returns false at once when the product is not integrated, and true when any ServerStatus
	 * element has status exactly "running". An SSL handshake failure is rethrown as a plain
	 * Exception carrying its message; every other failure gives false.
	 */
	public boolean testDCConnection() throws Exception {
		String servletUrl = ApplicationsUtil.getInstance()
				.getDCServletURL();
		String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue(DCBundlingUtil.APPLICATION_DESKTOPCENTRAL);
		String url = servletUrl + "?action=isServerRunning" + "&"
				+ "apiKey="+appApiKey;
		URLConnection urlConn = null;
		boolean isServerRunning = false;
		try {
			boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated(DCBundlingUtil.APPLICATION_DESKTOPCENTRAL);
			if(!isDCIntegrated){
				return isDCIntegrated;
			}
			String contentType = "text/xml; charset=\"UTF-8\"";
			urlConn = DCCommonUtil
					.getInstance()
					.createSDPURLConnection(url, contentType, true, true, true);

			Document doc = DCCommonUtil.getInstance().createDocument(
					urlConn.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("ServerStatus");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				// A ServerStatus element with no status attribute makes this throw, and the
				// generic catch turns that into false.
				String statusValue = statusNode.getNodeValue();
				if (statusValue != null && statusValue.equals("running")) {
					isServerRunning = true;
				}
			}
		} catch (SSLHandshakeException hex) {
			hex.printStackTrace();
			isServerRunning = false;
			throw new Exception(hex.getMessage());
		}

		catch (MalformedURLException malEx) {
			isServerRunning = false;
		}

		catch (ConnectException conEx) {
			isServerRunning = false;
		}

		catch (FileNotFoundException fnfEx) {
			isServerRunning = false;
		}

		catch (Exception ex) {
			ex.printStackTrace();
			isServerRunning = false;
		}

		return isServerRunning;
	}
	
	/**
	 * Checks a candidate DC server before saving it. An explicit "false" from the API-key check
	 * returns "invalid_apikey"; a null result does not stop it. The isServerRunning request then
	 * goes to the same protocol, host and port with the trimmed key. It returns "success" when a
	 * ServerStatus says "running" and "failure" otherwise. Unlike testDCConnection, network and
	 * parse errors propagate, and a null apiKey throws on trim.
	 */
	public String validateDCServerSettings(String appProtocol,String appServerName,String appServerPort,String apiKey)throws Exception{
		String isAPIValid = requestValidateAPIKey(appProtocol,appServerName,appServerPort, "/DCRequestServlet"+"?action=validateAPIkey&apiKey="+apiKey.trim());
		if (isAPIValid != null && (isAPIValid.equalsIgnoreCase("false"))) {
			return "invalid_apikey";
		}
		String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
		String url = servletUrl+"?action=isServerRunning"+"&"+"apiKey="+apiKey.trim();
		URLConnection urlConn = null;
		String statusValue = null;
		boolean isDCServerRunning = false;
		String contentType = "text/xml; charset=\"UTF-8\"";
		urlConn = DCCommonUtil.getInstance().createSDPURLConnection(appProtocol, appServerName, appServerPort , url, contentType, true, true ,true);
		Document doc = DCCommonUtil.getInstance().createDocument(
				urlConn.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("ServerStatus");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node statusNode = map.getNamedItem("status");
			statusValue = statusNode.getNodeValue();
			if (statusValue != null && statusValue.equals("running")) {
				isDCServerRunning = true;
			}
		}
		if(isDCServerRunning){
			return "success";
		}
		return "failure";
	}
	
	/**
	 * Returns "true" when the last APIStatus element says Success and "false" when it says Failed.
	 * It returns null for no reply, no such element, any other value, or any exception, which is
	 * logged at INFO. A null url builds the default validateAPIkey request from the stored app
	 * key.
	 */
	public String requestValidateAPIKey(String protocol,String host,String port,String url){
		String isVaildKey = null;
		try {
			if(url == null){
				String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue(APPLICATION_DESKTOPCENTRAL);
				url = ApplicationsUtil.getInstance().getDCServletURL() + "?action=validateAPIkey&apiKey=" + appApiKey;
			}
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(protocol, host, port , url, contentType, true, true ,true);
			Document doc = DCCommonUtil.getInstance().createDocument(
					urlConn.getInputStream());
			Element root = doc.getDocumentElement();

			NodeList list = root.getElementsByTagName("APIStatus");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				String statusValue = statusNode.getNodeValue();
				if (statusValue != null && statusValue.equalsIgnoreCase("Success")) {
					isVaildKey = "true";
				} else if (statusValue != null && statusValue.equalsIgnoreCase("Failed")) {
					isVaildKey = "false";
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO,"Exception while trying validating API Key "+ex);
		}
		return isVaildKey;
	}
	
	/**
	 * Registers this machine as the DC server. The host name comes from InetAddress, the port from
	 * http.port in websettings.conf when that file exists (default "8020"), the protocol is http,
	 * and the key is the request's apiKey parameter. The values go into the static override map
	 * before testing and are not removed here. On "success" from testConnection the info is saved
	 * and a Success result is written; otherwise a Failure result is written.
	 */
	public void updateDCServerInfo(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException,Exception {
		String serverName = InetAddress.getLocalHost().getHostName();
		File dcPortFile = new File(DCBundlingUtil.CONF_LOC
				+ File.separator + "websettings.conf");
		String serverPort = "8020";
		if (dcPortFile.exists()) {
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(dcPortFile);
				props.load(fis);
				// A file without http.port sets the port to null, which makes the success check
				// below fail.
				serverPort = props.getProperty("http.port");
				logger.log(Level.INFO,"Got ittt");
			} catch (Exception readEx) {
				logger.log(
						Level.WARNING,
						"Caught exception while reading desktop central properties from file: "
								+ dcPortFile, readEx);
				
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception closeEx) {
					closeEx.printStackTrace();
				}
			}
		}
		String serverProtocol = "http";
		String apiKey = request.getParameter("apiKey");
		
		
		overRideDCConfigurationForUIOperation("SERVER",serverName);
		overRideDCConfigurationForUIOperation("PORT",serverPort);
		overRideDCConfigurationForUIOperation("API_KEY",apiKey);
		
		String server_check = testConnection(APPLICATION_DESKTOPCENTRAL,serverName, serverPort, serverProtocol,apiKey);
		if (server_check != null && server_check.equalsIgnoreCase("success")
				&& serverName != null && serverPort != null && serverProtocol != null) {
			updateSDPServerInfo(request,serverName, serverPort, serverProtocol, apiKey);
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<Result>Success</Result>");
			out.close();
		} else {
			PrintWriter out = response.getWriter();
			response.setContentType("text/xml");
			out.print("<Result>Failure</Result>");
			out.print("<Error>Required parameters not passed</Error>");
			out.close();
		}
	}
	 
	/**
	 * Resolves the default and marketing page strings from the bundle built for the request and
	 * hands them, with the server details, to ApplicationsUtil.updateProductInfo.
	 */
	public static void updateSDPServerInfo(HttpServletRequest request,String serverName,String serverPort,String serverProtocol,String dcAPIKey) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		String defaultPage = bnd.getString("sdp.admin.dcserversettings.defaultpage");
		String marketingPage = bnd.getString("sdp.admin.dcserversettings.marketingpage");
		ApplicationsUtil.getInstance().updateProductInfo(serverName, serverPort, serverProtocol,APPLICATION_DESKTOPCENTRAL, defaultPage, marketingPage,dcAPIKey);
	}

	/**
	 * Stores the plugin-mode flag string as given, through ServiceDeskUtil.
	 */
	public static void addOrUpdateDCPluginOption(String isDCPluginMode)throws Exception {
		ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_PLUGIN_MODE", isDCPluginMode);
	}
	/**
	 * Builds the addConfig request that hands this server's address and a technician key to DC.
	 * The SD web URL is split at its last colon, so "sd.local:8080" gives serverName "sd.local"
	 * and serverPort "8080"; with no colon the port is empty. productName is SDP or AE by build
	 * type. sdpAuthKey comes from getDCTechAPIKey, so each call overwrites the stored technician
	 * key.
	 */
	public StringBuffer getServerConfigURL()throws Exception{
		String apiKey = null;
		String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue(APPLICATION_DESKTOPCENTRAL);
		String servletUrl = "/DCRequestServlet?action=addConfig&apiKey="+appApiKey;
		StringBuffer url = new StringBuffer(servletUrl);
		url.append("&serverProtocol="); 
		url.append(ServiceDeskUtil.getInstance().getScheme());
		url.append("&serverName=");
		String sdUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
		String port = "";
		if(sdUrl.lastIndexOf(":") > -1){
			port = sdUrl.substring(sdUrl.lastIndexOf(":")+1);
			sdUrl = sdUrl.substring(0,sdUrl.lastIndexOf(":"));
		}
		url.append(sdUrl);
		url.append("&serverPort="); 
		url.append(port);
		url.append("&productName=");
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
			url.append("SDP");
		}else{
			url.append("AE");
		}
		url.append("&sdpAuthKey=");
		apiKey = getInstance().getDCTechAPIKey();
		url.append(apiKey);
		return url;
	}
	
	/**
	 * Sends the addConfig URL and returns true when any ServerStatus element reports "success".
	 * Every error is logged and gives false, so false does not say which step failed.
	 */
	public static boolean updateSDPServerConfigToDC(StringBuffer url){
		URLConnection urlConn = null;
		boolean dcConfigSaved = false;
		try {
			String contentType = "text/xml; charset=\"UTF-8\"";
			urlConn = DCCommonUtil
					.getInstance()
					.createSDPURLConnection(url.toString(), contentType, true, true, true);
			Document doc = DCCommonUtil.getInstance().createDocument(
					urlConn.getInputStream());
			Element root = doc.getDocumentElement();

			NodeList list = root.getElementsByTagName("ServerStatus");
			for(int i=0;i<list.getLength();i++){
				Node node = list.item(i);
				String status = node.getAttributes().getNamedItem("status").getNodeValue();
				if(status.equals("success")){
					dcConfigSaved = true;		
				}
			}
			if(!dcConfigSaved){
				logger.log(Level.INFO, "Unknown error while trying to save SDP details in DC");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Exception while trying to save SDP details in DC "+ex.getMessage());
		}
		return dcConfigSaved;
	}

	/**
	 * For the DC application name, compared case-insensitively, runs the same API-key and
	 * isServerRunning checks as validateDCServerSettings and returns "invalid_apikey", "success"
	 * or "failure". Before that it parses conf/TrayIconInfo.xml and looks up the local host name;
	 * a failed lookup throws UnknownHostException before any check. Any other application name
	 * returns "failure".
	 */
	public String testConnection(String appName,String appServerName, String appServerPort ,String appProtocol,String apiKey) throws Exception {
		boolean isServerRunning = false;
		
		String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
		String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
		TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
		Properties sysProp = trayIconInfoParser.getSystemInfo();
		String sdpProtocol = (String) sysProp.get("RequestScheme");
		String sdpPort = (String) sysProp.get("WebPort");
		String localhostMachineName = InetAddress.getLocalHost().getHostName();
		String invokeServlet = "";
		HttpClient httpClient = null;

		/**
		 * Check whether connected successfully or not.
		 */
		if(appName.equalsIgnoreCase(APPLICATION_DESKTOPCENTRAL)){
			String isAPIValid = requestValidateAPIKey(appProtocol,appServerName,appServerPort, "/DCRequestServlet"+"?action=validateAPIkey&apiKey="+apiKey.trim());
			if (isAPIValid != null && (isAPIValid.equalsIgnoreCase("false"))) {
				return "invalid_apikey";
			}
			String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
			String url = servletUrl+"?action=isServerRunning"+"&"+"apiKey="+apiKey.trim();
			URLConnection urlConn = null;
			String statusValue = null;
			boolean isDCServerRunning = false;
			String contentType = "text/xml; charset=\"UTF-8\"";
			urlConn = DCCommonUtil.getInstance().createSDPURLConnection(appProtocol, appServerName, appServerPort , url, contentType, true, true ,true);
			Document doc = DCCommonUtil.getInstance().createDocument(
					urlConn.getInputStream());
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("ServerStatus");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status");
				statusValue = statusNode.getNodeValue();
				if (statusValue != null && statusValue.equals("running")) {
					isDCServerRunning = true;
				}
			}
			if(isDCServerRunning){
				return "success";
			}
			return "failure";
		}
		if (!"".equals(invokeServlet)) {
			httpClient = new HttpClient();
			HttpMethod method = new GetMethod(invokeServlet);
			try {
				method.setFollowRedirects(false);
				httpClient.executeMethod(method);
				String outStr = method.getResponseBodyAsString();
				logger.log(Level.FINE,
						"output string from other ME servers ::" + outStr);
				if (outStr.contains("Successfully Configured.")
						|| outStr
								.contains("Successfully connected to the server !!")
						|| outStr
								.contains("Successfully connected to the OpManagerCentral server !!")) {
					isServerRunning = true;
				}
			}
			catch (SSLHandshakeException hex) {
				hex.printStackTrace();
				isServerRunning = false;
				throw new Exception(hex.getMessage());
			}

			catch (MalformedURLException malEx) {
				isServerRunning = false;
			}

			catch (ConnectException conEx) {
				isServerRunning = false;
			}

			catch (FileNotFoundException fnfEx) {
				isServerRunning = false;
			}

			catch (Exception ex) {
				ex.printStackTrace();
				isServerRunning = false;
			}

			finally {
				method.releaseConnection();
			}
		}
		if(isServerRunning){
			return "success";
		}
		return "failure";
	}
	
	/**
	 * Gathers DC status into one JSON object. isAPIKeyValid starts as JSON null and becomes "true"
	 * or "false" when validation answers. isDCServerRunning comes from testDCConnection, and
	 * dcRole is added only when acctID is given; integration and compatibility flags follow.
	 * Failures of the two network checks are logged and leave their defaults. Any other failure
	 * adds isEnableDCLogin false and returns what was built so far.
	 */
	public JSONObject getDCLoginDetails(Long acctID){
		JSONObject toReturn = new JSONObject();
		try {
			boolean isServerRunning = false;
			String isAPIKeyValid = null;
			toReturn.put("isAPIKeyValid", JSONObject.NULL);
			try {
				isAPIKeyValid = requestValidateAPIKey();
				 isServerRunning = testDCConnection();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception ", ex);
			}
			// getUserRoles..
			String dcRole = null;
			if (acctID != null) {
				dcRole = getDCRolesForUser(Long.valueOf(acctID));
				toReturn.put("dcRole", dcRole);
			}
			boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated(DCBundlingUtil.APPLICATION_DESKTOPCENTRAL);
			toReturn.put("isDCIntegrated", isDCIntegrated);
			// A value of "Default" from showLogo is reported as "true". Other values pass through,
			// and a null is dropped by org.json's put.
			String isDCCompatable = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL","DC_COMPATABLE_BUILD");
			if ((isDCCompatable != null) && ("Default".equals(isDCCompatable))) {
				isDCCompatable = "true";
			}
			toReturn.put("isDCCompatable", isDCCompatable);

			toReturn.put("isDCServerRunning", Boolean.valueOf(isServerRunning));
			if (isAPIKeyValid != null) {
				toReturn.put("isAPIKeyValid", isAPIKeyValid);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception ", e);
			toReturn.put("isEnableDCLogin", false);
		}
		return toReturn;
	}
	
	/**
	 * All-null arguments make requestValidateAPIKey build the default URL from the stored app key.
	 */
	public String requestValidateAPIKey(){
		return requestValidateAPIKey(null,null,null,null);
	}
	
	/**
	 * Finds the DC role an account holds for this service. It joins AaaRole with SDAuthorizedRole
	 * and AaaRoleToCategory, and filters by account, service ID and the names in DC_ROLES. It
	 * returns the NAME of one matching row, or null when none matches. When an account has both DC
	 * roles, which one comes back depends on row order.
	 */
	public String getDCRolesForUser(Long acctID)throws Exception {
		logger.entering("AssociateRoleAction", "getDCRolesForUser", acctID);
		Hashtable table = new Hashtable();

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1);

		sq.addJoin(join);

		String[] baseTableColumns1 = { "ROLE_ID" };
		String[] referencedTableColumns1 = { "ROLE_ID" };

		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1, referencedTableColumns1, 1);

		sq.addJoin(join1);

		Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID, 0);
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), serviceID, 0);

		crit = crit.and(serviceIDCrit);

		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 1);
		crit = crit.and(criteria);
		
		//Restrict to the DC roles
		Criteria sdAppRoleCrit;
		sdAppRoleCrit=new Criteria(new Column("AaaRole", "NAME"), DC_ROLES, 8);
		crit=crit.and(sdAppRoleCrit);
			
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
		String roleName = null;
		if (userRoles.size("AaaRole") > 0) {
			Row row = userRoles.getRow("AaaRole");
			roleName = (String) row.get("NAME");
		}
		logger.exiting("AssociateRoleAction", "getDCRolesForUser", roleName);
		return roleName;
	}
	
	/**
	 * Entries are shared by every caller in the process and only go away through
	 * removeOverriddenDCConfigurationValues.
	 */
	public static void overRideDCConfigurationForUIOperation(String key ,String value){
		dcUIConfigurationHolderForHTTPs.put(key, value);
	}
	
	public static String getOverridenDCConfigurationForUIOperation(String key ){
		return dcUIConfigurationHolderForHTTPs.get(key);
	}
	
	public static void removeOverriddenDCConfigurationValues(){
		dcUIConfigurationHolderForHTTPs.clear();
	}
	
	/**
	 * True while any override is stored, even one whose value is null.
	 */
	public static boolean isDCConfigurationValueOverriddenForUI(){
		return !dcUIConfigurationHolderForHTTPs.isEmpty();
	}

	/**
	 * Returns the AaaLogin rows for the given user IDs, or an empty list when the DC server or
	 * plugin is disabled or the query fails. These rows are the input for deleteUserDetails.
	 */
	public List getSDPLoginName(String[] techIdArray)
	{
		List userDetailsList = new ArrayList();
		try
		{
			boolean isDCServerAndPlugInEnabled = DCPluginUtil.getInstance().isDCSeverAndPluginEnabled();
			if (!isDCServerAndPlugInEnabled) 
			{
				return userDetailsList;
			}
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techIdArray, 8);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));


			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			if (userNameDO.size("AaaLogin") > 0)
			{
				Iterator itr = userNameDO.getRows("AaaLogin");
				while (itr.hasNext())
				{
					Row aaaloginRow = (Row)itr.next();
					userDetailsList.add(aaaloginRow);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return userDetailsList;
	}


	/**
	 * Sends the given module for each login row with only userID, name and domain, so delete-type
	 * modules carry no credentials. Nothing is sent when the DC server or plugin is disabled. An
	 * exception for one user, after updateSDPUserToDC has backlogged it, is logged here and stops
	 * the loop, so later users are not processed.
	 */
	public void deleteUserDetails(List<Row> userDetailsList, String module)
	{
		try
		{
			boolean isDCServerAndPlugInEnabled = DCPluginUtil.getInstance().isDCSeverAndPluginEnabled();
			if (!isDCServerAndPlugInEnabled) 
			{
				return;
			}
			boolean isDCCompatable = getInstance().isDCCompatible();
			if (isDCCompatable) 
			{
				logger.log(Level.INFO, " deleteUserDetails DC Server incompatable found **** ");
			}
			for(int i = 0; i < userDetailsList.size(); i++)
			{
				Row aaaLogInRow = (Row)userDetailsList.get(i);
				Properties props = new Properties();
				props.put("userID", aaaLogInRow.get("USER_ID"));
				props.put("userName", aaaLogInRow.get("NAME"));
				props.put("userDomain", aaaLogInRow.get("DOMAINNAME"));

				updateSDPUserToDC(module, props);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Exception ", e);
		}
	}
	
	
	/**
	 * For the entry keyed by the DC application constant, applies the plugin license and stores
	 * the updated Properties back. Its status and message are copied into request attributes,
	 * defaulting to "true" and "Successfully upgraded" when absent. Other entries are left
	 * unchanged.
	 */
	public HashMap applyLicenseDependentPluginServers(HttpServletRequest request,HashMap map) 
	{
		logger.log(Level.INFO, "applyLicenseDependentPluginServers() map {0} ", map);
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext())
		{
			String serviceName = (String)itr.next();
			if (serviceName == APPLICATION_DESKTOPCENTRAL)
			{
				Properties prop = (Properties)map.get(serviceName);
				prop = applyPluginLicense(request,prop);
				request.setAttribute(STATUS , prop.getProperty(STATUS, "true"));
				request.setAttribute(STATUS_MESSAGE , prop.getProperty(STATUS_MESSAGE, "Successfully upgraded"));
				// Replacing the value of an existing key is not a structural change to the
				// HashMap, so the keySet iterator does not throw ConcurrentModificationException.
				map.put(serviceName, prop);
			}
		}
		return map;
	}
	
	
	/**
	 * Uploads the license file named by DCCommonUtil.DC_LICENSE_FILE to DC's applyLicense
	 * operation and fills STATUS and STATUS_MESSAGE from the XML reply. An unreachable server
	 * first sets status false and an error message, but the upload is still attempted and a parsed
	 * reply overwrites both. Any exception sets STATUS to "false". A "Connection refused" message
	 * adds a 5 second pause before returning.
	 */
	public Properties applyPluginLicense(HttpServletRequest request,Properties prop ) {
		

		  String fileName = DCCommonUtil.DC_LICENSE_FILE;


		
		String urlString = null;
		InputStream in = null;
		try 
		{
			boolean isDCServerRunning = testDCConnection();
			if (!isDCServerRunning)
			{
			      prop.setProperty("DesktopCentral_status", "false");
			      String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.dcconfig.connection.error.message");
			      prop.setProperty("DesktopCentral_statusMessage", "<li>" + message + "</li>");
			      
			    }
			String uri = "/servlets/DCOperationsServlet?operation=applyLicense&SaveLicenseFile=true&apiKey="
					+ getDCAPIKey();
			// The file name is URL-encoded as UTF-8 so it travels as a single query value.
			uri = uri + "&fileName=" + URLEncoder.encode(fileName, "UTF-8");
			
			urlString = uri ;
			DataOutputStream writer = null;
			BufferedInputStream rd = null;
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection conn = DCCommonUtil.getInstance().createSDPURLConnection(urlString, contentType, true, true, true);

			OutputStream ostr = conn.getOutputStream();

			try {
				InputStream fis = new FileInputStream(new File(fileName));
				rd = new BufferedInputStream(fis);
				writer = new DataOutputStream(ostr);
				// Copies the file in 10240-byte chunks, flushing after each one. A read or write
				// error sets STATUS to false, but the reply is still read, and a later successful
				// parse overwrites that.
				byte input[] = new byte[10240];
				for (;;) {
					int k = rd.read(input, 0, 10240);
					if (k == -1)
						break;
					writer.write(input, 0, k);
					writer.flush();
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				prop.setProperty(STATUS ,"false");
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
					if (rd != null) {
						rd.close();
					}
				} catch (Exception exce) {
					exce.printStackTrace();
				}
			}

			logger.log(Level.WARNING, " connection content length... " + conn.getHeaderField("Content-Length"));
			logger.log(Level.WARNING, " connection content ... " + conn.getContentType());

			BufferedReader rd1 = null;
			String line = "";
			try 
			{
				// Joins the reply lines with no separator, so the XML is parsed as one line.
				rd1 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String s = null;
				while ((s = rd1.readLine()) != null) 
				{
					line = line + s;
				}
				rd1.close();
			} 
			catch (Exception exec) 
			{
				exec.printStackTrace();
			} 
			finally 
			{
				if (rd1 != null) 
				{
					rd1.close();
				}
			}

			// An empty reply gives a null document in getLicenseStatus; the resulting exception
			// lands in the catch below, which sets STATUS to "false".
			prop = getLicenseStatus(line, prop);
		} 
		catch (Exception e) 
		{
			logger.log(Level.WARNING, " errorMsg... " + e.getMessage(), e);
			prop.setProperty(STATUS, "false");
			if (e.getMessage() != null && e.getMessage().indexOf("Connection refused") != -1) 
			{
				try 
				{
					Thread.sleep(5000L);
				} 
				catch (Exception te) 
				{
					te.printStackTrace();
				}
			}
		}
		finally
		{
			try 
			{
				if (in != null) 
				{
					in.close();
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}

		return prop;
	}
	
	/**
	 * Flattens leaf elements under "operation" into a name-to-text map and reads two of them.
	 * STATUS is "true" only when operationstatus is exactly "Success", and STATUS_MESSAGE is the
	 * message text. Example:
	 * <operation><operationstatus>Success</operationstatus><message>Done</message></operation>
	 * gives STATUS "true" and STATUS_MESSAGE "Done".
	 */
	private Properties getLicenseStatus(String line, Properties prop) throws Exception {
		logger.log(Level.INFO, "getLicenseStatus() properties {0} ", prop);
		logger.log(Level.INFO, "getLicenseStatus() line {0} ", line);
	    Document doc = getXMLDoc(line);
	    NodeList nodeLst = doc.getElementsByTagName("operation");
	    
	    LinkedHashMap responseDetailsMap = new LinkedHashMap();
	    getNodeList(nodeLst, responseDetailsMap, true);
	    logger.log(Level.INFO, "getLicenseStatus() responseDetailsMap {0} ", responseDetailsMap);
	    
	    String statusValue = (String)responseDetailsMap.get("operationstatus");
	    String statusMessageValue = (String)responseDetailsMap.get("message");
	    
	    boolean status = false;
	    if (statusValue != null && statusValue.equals("Success")) 
	    {
	      status = true;
	    }
	    if (status) 
	    {
	      prop.setProperty(STATUS, "true");
	    } 
	    else 
	    {
	      prop.setProperty(STATUS, "false");
	    } 
	    prop.setProperty(STATUS_MESSAGE, statusMessageValue);
	    return prop;
	  }
	
	
	/**
	 * Returns null without parsing for a null, empty or "null" (any case) string, so callers check
	 * for a null document. Otherwise it parses with the builder from SecurityUtil and rethrows any
	 * parse error after logging it.
	 */
	public Document getXMLDoc(String xmlStr) throws Exception {
		Document xmlDoc = null;
		try {
			if ((xmlStr != null) && (!"".equals(xmlStr)) && (!"null".equalsIgnoreCase(xmlStr))) {
				DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
				InputSource inputSrc = new InputSource(new StringReader(xmlStr));
				inputSrc.setEncoding("UTF-8");
				xmlDoc = builder.parse(inputSrc);
			} else {
				logger.log(Level.INFO, "No xml string data to construct xml document");
			}
			return xmlDoc;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when parsing input xml string data to construct xml document", e);

			throw e;
		}
	}

	/**
	 * Recursive flattener: a node with more than one child is descended into, and an element with
	 * at most one child stores its name and its first child's value. A later element with the same
	 * name overwrites the earlier entry. After descending into a multi-child node whose parent is
	 * named "operation", the method returns at once, skipping later siblings at that level.
	 * Exceptions are printed and the map built so far is returned.
	 */
	private static LinkedHashMap getNodeList(NodeList nodeLst, LinkedHashMap sourceMap, boolean isFirstTime) throws Exception {
		try {
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				NodeList childNodes1 = fstNode.getChildNodes();


				String nodeName = fstNode.getNodeName();
				int len = childNodes1.getLength();
				if (len > 1) {
					sourceMap = getNodeList(childNodes1, sourceMap, false);
					Node parentNode = fstNode.getParentNode();
					String parenNodeName = parentNode.getNodeName();
					if ((parenNodeName != null) && (parenNodeName.equalsIgnoreCase("operation"))) {

						return sourceMap;
					}
				} else if (fstNode.getNodeType() == 1) {
					Element fstElmnt1 = (Element)fstNode;
					NodeList lstNm = fstElmnt1.getChildNodes();

					// For an empty element, item(0) is null and getNodeValue throws, which ends
					// the walk through the catch. For an element whose single child is another
					// element, getNodeValue returns null and null is stored.
					String nodeValue = lstNm.item(0).getNodeValue();
					sourceMap.put(nodeName, nodeValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sourceMap;
	}
	 /**
	  * True only when DC passes the full configured check and its product meta reports
	  * isDefaultCredActive true. That check includes the API-key request, which notifies the
	  * monitor on failure. Any exception gives false.
	  */
	 public boolean isDCDefaultCredential() {
		try {
			
			if(!isDCConfigured(true)){
				return false;
			}
			JSONObject responseJSON = DCAPIChannel.getInstance().getProductMeta(getDCAPIKey());
			if(responseJSON != null && responseJSON.has("isDefaultCredActive") && responseJSON.getBoolean("isDefaultCredActive")){
				return true;
			}
			return false;
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in isDCDefaultCredential :: "+e.getMessage());
		}
		return false;
	}
	 
	 /**
	  * Syncs one technician with module "Save" when their implied roles include ViewInventoryWS,
	  * AERemoteControl, DCAdmin or DCGuest. DCAdmin wins over DCGuest as the role sent. With only
	  * the first two roles no role is set, so updateSDPUserToDC sends the user as a hidden
	  * DCAdmin. Returns true only for SUCCESS. A null state, returned when the reply has no
	  * DCStatus element, makes equals throw, and the catch returns false, as it does for any other
	  * failure.
	  */
	 public boolean syncTechToDC(Long userId) {
			logger.log(Level.INFO,"user id in syncTechToDC :: "+userId);
			try{
				ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
			      if ((roleList == null) || (!roleList.contains("ViewInventoryWS") && (!roleList.contains("AERemoteControl")) && (!roleList.contains("DCAdmin")) && (!roleList.contains("DCGuest")))) {
						return false;
						}
				Properties prop = getInstance().getTechnicianDetailsAsProperties(userId);
				if(roleList.contains("DCAdmin")){
					prop.put("role", "DCAdmin");
				}
				else if(roleList.contains("DCGuest")) {
					prop.put("role", "DCGuest");
				}
				UserCallState callState = getInstance().updateSDPUserToDC("Save",prop);
				logger.log(Level.INFO,"callState :: "+callState);
				if(!callState.equals(DCBundlingUtil.UserCallState.SUCCESS)){
					return false;
				}
				logger.log(Level.INFO,"User ID: "+userId+" synced successfully");
				return true;
			}catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while synching technician to DC : "+e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
	
	
}
