package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Exchanges data with a central server through its RemoteDataServlet and records push and import
 * status in the RemoteDataInfo and CentralDataInfo tables. Failures reported by that server arrive
 * as marker text inside response header values, not as distinct status codes.
 */
public class ExportImportUtil {

    private static Logger logger;
    private ResourcesUtil persistenceRemote = null;

    // Translates the failure markers sent back in the central server's response headers into exceptions
    private void sendErrorMessage(HttpURLConnection connection, String message, int resp) throws Exception {

        Map headerFields = connection.getHeaderFields();
        logger.log(Level.INFO, "Connection headers  {0} ", new Object[]{headerFields});
        String headerValue = null;
        String headerName = null;
        int headerFieldSize =  headerFields.size();
        // Index 0 of getHeaderField(int) is the status line, so scanning starts at 1. The map size
        // also counts that status entry, so the last index may be past the end and return null,
        // which the null check skips.
        for (int i = 1 ; i <= headerFieldSize ; i++) {

            headerValue = connection.getHeaderField(i);
            System.out.println("headerValue " + headerValue);
            if (headerValue != null) {
                // The first header that contains a known marker decides the exception. If none
                // matches, the generic failure below is thrown, so this method never returns
                // normally.
                if (headerValue.indexOf("Authentication Failed") != -1) {

                    throw new Exception(
                            "Authentication failed while trying to login in to central server with the credentials provided.");
                }
                else if (headerValue.indexOf("Not enough privilege to add") != -1) {
                    throw new Exception("SD Admin privilege is required to perform this action!!!");
                }

                else if (headerValue.indexOf("Site Not Available") != -1) {

                    throw new Exception("The site configured is not available in the central server.");
                }
                 else if (headerValue.indexOf("Illegal Access") != -1) {
                    throw new Exception("AssetExplorer server is denied to import the data because of illegal access.");
                }
                 else if (headerValue.indexOf("compliance running") != -1) {
                    throw new Exception("Calculating software compliance is in progress in central server. so please try again after some time.");
                }
                 else if (headerValue.indexOf("API Key Missing") != -1) {
                    throw new Exception("API Key not found in the request.");
                }
                else if (headerValue.indexOf("Build doesnt match, upgrade remote") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade remote");
                    // The marker is 34 characters long, so offset 35 also skips one character
                    // after it. If the header ends at the marker or one character after it,
                    // substring throws StringIndexOutOfBoundsException instead of the intended
                    // message.
                    String centralBuildNumber = headerValue.substring((beginIndex + 35));
                    System.out.println("buildNumberString " + centralBuildNumber);
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();

                    String failureMessage = "Remote server is in a older version(" + remoteBuildNumber + ").Kindly upgrade to the version compatible with central server(" + centralBuildNumber + ").";
                    throw new Exception(failureMessage);

                }
                else if (headerValue.indexOf("Build doesnt match, upgrade central") != -1) {
                    int beginIndex = headerValue.indexOf("Build doesnt match, upgrade central");
                    // This marker is 35 characters long, so offset 37 skips two characters after
                    // it before the central build number is read.
                    String centralBuildNumber = headerValue.substring((beginIndex + 37));
                    String remoteBuildNumber = SDDataManager.getInstance().getBuildNumber();
                    String failureMessage = "Central server is in a older version(" + centralBuildNumber + ").Kindly upgrade to the version compatible with remote server(" + remoteBuildNumber + ").";
                    throw new Exception(failureMessage);
                }

                else if (headerValue.indexOf("Writing to file failed") != -1) {

                    throw new Exception("Pushing the file to the central server failed.");
                }
            }
        }
        throw new Exception("Pushing the file to the central server failed.");
    }

    // Returns HttpURLConnection object which is opened to central server
    private HttpURLConnection getHttpConnection(Properties serverProps, String operation) throws Exception {
        String serverName = (String) serverProps.get("ServerName");
        String serverPort = (String) serverProps.get("ServerPort");
        String serverProtocol = (String) serverProps.get("ServerProtocol");
        String apiKey = (String)serverProps.get("apiKey");
        String site = (String) serverProps.get("Site");
        String siteName = (String) serverProps.get("SiteName");
        String param = null;
        // A null or empty key fails before any connection is opened. This includes the case where
        // getServerProps(false) returned empty properties because no configuration exists.
        if(apiKey == null || "".equals(apiKey)){
            throw new Exception("API Key Missing");
        }

        // Only apiKey and siteName go through URLEncoder, which turns spaces into '+'. The other
        // parts, such as the host, site id and operation, rely on the space-to-%20 replacement
        // below.
        param = "?apiKey=" + URLEncoder.encode(apiKey) + "&operation=" + operation;
        if (siteName != null) {
            param += "&siteName=" + URLEncoder.encode(siteName);
        }
        if (site != null) {
            param += "&siteId=" + site;
        }
        param += "&buildnumber=" + SDDataManager.getInstance().getBuildNumber();
        param += "&PORTALID=" + MDHSettings.getInstance().getDefaultHelpdeskId();
        String urlString = serverProtocol + "://" + serverName + ":" + serverPort + "/discoveryServlet/RemoteDataServlet";

        urlString += param;
        urlString = urlString.replaceAll(" ", "%20");

        HttpURLConnection connection = getHttpURLConnection(urlString, serverProps);
        // The boundary is derived from the current time, for example "===1700000000000===". Only
        // PushData requests are declared as multipart.
        String boundary = "===" + System.currentTimeMillis() + "===";
        if ("PushData".equalsIgnoreCase(operation)) {
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        } else {
            connection.setRequestProperty("Content-Type", "plain/text");
        }
        return connection;
    }

    //returns a HttpUrlConnection or a HttpsUrlConnection based on the URL passed
    public HttpURLConnection getHttpURLConnection(String urlString, Properties serverProps) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        // The cast only asserts that an https URL yields an HttpsURLConnection. Both branches open
        // through the same proxy choice.
        if (urlString.startsWith("https")) {
            connection = (HttpsURLConnection) url.openConnection(getProxy(serverProps));
        } else {
            connection = (HttpURLConnection) url.openConnection(getProxy(serverProps));
        }

        connection.setDoInput(true);
        // With output enabled, HttpURLConnection switches to POST once a body is written.
        // getRemoteSites also sets POST explicitly.
        connection.setDoOutput(true);
        
        return connection;
    }

    //properties of Central server stored in ServerConfiguration table
    public Properties getServerProps(boolean throwException) throws Exception {
        Properties prop = new Properties();
        Iterator serverConfigRows;
        DataObject serverConfigDO = DataAccessUtil.getInstance().get("ServerConfiguration", (Criteria) null);

        if (serverConfigDO.containsTable("ServerConfiguration")) {
            serverConfigRows = serverConfigDO.getRows("ServerConfiguration");
            while (serverConfigRows.hasNext()) {
                Row serverConfigRow = (Row) serverConfigRows.next();
                String serverParameter = (String) serverConfigRow.get("SERVERPARAMETER");
                String value = (String) serverConfigRow.get("VALUE");

                // Properties is a Hashtable, so a row with a null parameter or value makes put
                // throw NullPointerException.
                prop.put(serverParameter, value);
            }
        } else if (throwException) {
            throw new Exception("Central Server Settings is not configured. This needs to be configured for pushing data to the central server");
        }
        return prop;
    }

    private void close(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    //Returns a NO_PROXY instance in case of direct connection
    private Proxy getProxy(Properties serverProps) throws Exception {
        // Only the exact string "true" enables the proxy. If the proxy host is null, the request
        // goes direct even when the proxy is enabled.
        if ("true".equals(serverProps.get("IsProxyEnabled"))) {
            ProxySettingsForm psf = ProxySettingsUtil.getInstance().getProxyDetails();
            Proxy proxyVal = null;
            String proxyServerName = psf.getProxyHost();
            String proxyServerPort = psf.getProxyPort();
            String proxyUserName = psf.getProxyUserName();
            String proxyPassword = psf.getProxyPassword();
            if (proxyServerName != null) {

                final String proxyUsername = proxyUserName;
                final String proxypassword = proxyPassword;
                String proxyServer = proxyServerName;
                // A null or non-numeric port throws NumberFormatException here.
                int proxyPort = (new Integer(proxyServerPort)).intValue();
                SocketAddress sockAddress = new InetSocketAddress(proxyServer, proxyPort);
                proxyVal = new Proxy(Proxy.Type.HTTP, sockAddress);

                if (proxyUsername != null && proxyPassword != null) {
                    // Authenticator.setDefault is JVM-wide, so these credentials answer
                    // authentication requests for every connection in the process. If either the
                    // user name or the password is null, the existing default authenticator is
                    // left in place.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {

                            return new PasswordAuthentication(proxyUsername, proxypassword.toCharArray());
                        }
                    });
                }
                return proxyVal;
            }
        }
        return Proxy.NO_PROXY;
    }

    public void populateRemoteStatus(String status, String message) throws Exception {
        DataObject remoteDataInfoDO = ResourcesUtil.getInstance().constructDataObject();
        Row remoteDataInfoRow = new Row("RemoteDataInfo");
        remoteDataInfoRow.set("DATAPUSHEDDATE", System.currentTimeMillis());
        remoteDataInfoRow.set("DATAPUSHSTATUS", status);
        remoteDataInfoRow.set("DATAPUSHCOMMENTS", message);
        remoteDataInfoDO.addRow(remoteDataInfoRow);
        ResourcesUtil.getInstance().add(remoteDataInfoDO);
    }

    /**
     * Records a received file with status "Received" and does not return the stored object. Use
     * populateCentralDO when the record must be updated later.
     */
    public void populateCentralDetails(String fileName, Long siteId) throws Exception {
        DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
        centralDataInfoDetailsRow.set("DATA", fileName);
        centralDataInfoDetailsRow.set("SITEID", siteId);
        centralDataInfoDetailsRow.set("RECEIVEDTIME", System.currentTimeMillis());
        centralDataInfoDetailsRow.set("IMPORTSTATUS", "Received");
        centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
        ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
    }

    /**
     * Same row as populateCentralDetails but with status "Processing". It returns the object
     * produced by add, which callers pass to updateCentralDataStatus or updateCentralDataFileName.
     */
    public DataObject populateCentralDO(String fileName, Long siteId) throws Exception {
        DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
        centralDataInfoDetailsRow.set("DATA", fileName);
        centralDataInfoDetailsRow.set("SITEID", siteId);
        centralDataInfoDetailsRow.set("IMPORTSTATUS", "Processing");
        centralDataInfoDetailsRow.set("RECEIVEDTIME", System.currentTimeMillis());
        centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
        centralDataInfoDetailsDO = ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
        return centralDataInfoDetailsDO;
    }

    /**
     * Re-reads the record by CENTRALDATAID before updating it. A null row, or an id with no stored
     * record, is silently ignored.
     */
    public void updateCentralDataStatus(Row centralDataRow, String status, String message) throws Exception {
        if (centralDataRow != null) {
            Long centralDataId = (Long) centralDataRow.get("CENTRALDATAID");
            Criteria criteria = new Criteria(new Column("CentralDataInfo", "CENTRALDATAID"), centralDataId, QueryConstants.EQUAL);
            DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
            if (cdsDO.containsTable("CentralDataInfo")) {
            updateCentralDataStatus(cdsDO, status, message);
            }
        }
    }

    /**
     * Only the first CentralDataInfo row is changed. IMPORTEDTIME is reset on every status change,
     * not just on completion.
     */
    public void updateCentralDataStatus(DataObject centralDataDo, String status, String message) throws Exception {
        Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
        centralInfoRow.set("IMPORTSTATUS", status);
        centralInfoRow.set("COMMENTS", message);
        centralInfoRow.set("IMPORTEDTIME", System.currentTimeMillis());
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
    }
    
    public void updateCentralDataFileName(DataObject centralDataDo, String fileName) throws Exception {
        Row centralInfoRow = centralDataDo.getFirstRow("CentralDataInfo");
        centralInfoRow.set("DATA", fileName);
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
    }

    //Returns department id of attached user department
    //In case no department is attached, then return general department id
    private Long getDepartmentId(DataObject scannedDO, Long siteId, Object user_Id, boolean isUserAlreadyAvailable) throws Exception {
        Long returnDeptId = null;
        Row userDepartmentRow = new Row("UserDepartment");
        userDepartmentRow.set("USERID", user_Id);

        // The user's department is resolved only from rows carried in scannedDO, not from the
        // local database.
        userDepartmentRow = scannedDO.findRow(userDepartmentRow);
        Row deptDefRow = null;
        if (userDepartmentRow != null) {
            Object deptId = userDepartmentRow.get("DEPTID");
            deptDefRow = new Row("DepartmentDefinition");
            deptDefRow.set("DEPTID", deptId);
            deptDefRow = scannedDO.findRow(deptDefRow);
        }
        logger.log(Level.INFO, "After transaction " + ResourcesUtil.getInstance().getUserTransaction().getStatus());
        if (!isUserAlreadyAvailable) {
            if (deptDefRow != null) {
                String deptName = (String) deptDefRow.get("DEPTNAME");
                Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
                if (siteId != null) {
                    deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                } else {
                    // A null siteId restricts the match to departments that have no site.
                    deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
                }
                DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
                if (!deptDO.containsTable("DepartmentDefinition")) {
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                    DepartmentDefForm form = new DepartmentDefForm();
                    form.setDepartmentName(deptName);
                    form.setDescription("");
                    form.setCiTypeId(ciTypeId.toString());
                    form.setCiName(deptName);
                    if (siteId != null) {
                        form.setLocation(siteId.toString());
                        form.setCiSite(siteId.toString());
                    }
                    DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                    return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
                }
                return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
            } else if (deptDefRow == null && siteId != null) {
                // For users not yet available, the "General" lookup goes through DataAccessUtil.
                // The branch for existing users uses persistenceRemote instead.
                SelectQuery sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
                sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
                Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                sql.setCriteria(deptCriteria);
                DataObject deptDO = DataAccessUtil.getInstance().get(sql);
                if (deptDO.containsTable("DepartmentDefinition")) {
                    return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
                } else {
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                    DepartmentDefForm form = new DepartmentDefForm();
                    form.setDepartmentName("General");
                    form.setDescription("");
                    form.setCiTypeId(ciTypeId.toString());
                    form.setCiName("General");
                    if (siteId != null) {
                        form.setLocation(siteId.toString());
                        form.setCiSite(siteId.toString());
                    }
                    DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                    return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
                }


            }
        } else if (deptDefRow != null) {
            String deptName = (String) deptDefRow.get("DEPTNAME");
            Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
            if (siteId != null) {
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            } else {
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, QueryConstants.EQUAL));
            }
            DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
            if (!deptDO.containsTable("DepartmentDefinition")) {
                Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                DepartmentDefForm form = new DepartmentDefForm();
                form.setDepartmentName(deptName);
                form.setDescription("");
                form.setCiTypeId(ciTypeId.toString());
                form.setCiName(deptName);
                if (siteId != null) {
                    form.setLocation(siteId.toString());
                    form.setCiSite(siteId.toString());
                }
                DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
            }
            return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
        } else if (deptDefRow == null && siteId != null) {
            
                Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL);
                deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
                DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
                Row deptRow = null;
                if (!deptDO.containsTable("DepartmentDefinition")) {
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
                    DepartmentDefForm form = new DepartmentDefForm();
                    form.setDepartmentName("General");
                    form.setDescription("");
                    form.setCiTypeId(ciTypeId.toString());
                    form.setCiName("General");
                    if (siteId != null) {
                        form.setLocation(siteId.toString());
                        form.setCiSite(siteId.toString());
                    }
                    DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
                    return (Long) departmentDo.getFirstValue("DepartmentDefinition", "DEPTID");
                }
                return (Long) deptDO.getFirstValue("DepartmentDefinition", "DEPTID");
            

        }
        logger.log(Level.INFO, "returnDeptId ....." + returnDeptId);
        return returnDeptId;
    }

    /**
     * Returns the "number" attribute of the first BUILD element in the file. If there is no BUILD
     * element or no such attribute, a NullPointerException is thrown.
     */
    private String getBuildNumber(String fileName) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
        Document doc = docBuilder.parse(fileName);
        return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
    }

    /**
     * Returns null on any failure, including connection errors and server-side failure markers.
     * Callers must null-check the result. The computed message is only kept locally.
     */
    public JSONObject getRemoteSites() throws Exception {
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        try {

            Properties serverProps = getServerProps(true);
            // This removes SiteName only from this call's fresh copy, so the GetSites request is
            // not scoped to a site name.
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps, "GetSites");
            connection.setRequestMethod("POST");
            // Reading the response message sends the request, so the request method must be set
            // before this line.
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            if (resp != HttpURLConnection.HTTP_OK) {
                // sendErrorMessage always throws, so a non-200 response ends in the catch block
                // with a null result.
                sendErrorMessage(connection, message, resp);
            }
            // reading data
            connection.getHeaderField("SiteList");
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The site list is expected as a single JSON line. Any further lines are ignored, and
            // an empty body makes the JSONObject constructor throw.
            JSONObject jobj = new JSONObject(bstream.readLine());
            return jobj;
        } catch (Exception e) {
            if (e instanceof UnknownHostException) {
                message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
            } else if (e instanceof ConnectException) {
                message = "Unable to connect the central server, please check the host name and port number!!!";
            } else {
                message = e.getMessage();
            }

            e.printStackTrace();
            return null;
        } finally {
            if (bstream != null) {
                try {
                    bstream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The connection is disconnected whether the call succeeds or fails, after the reader
            // is closed.
            close(connection);
        }
    }
}
