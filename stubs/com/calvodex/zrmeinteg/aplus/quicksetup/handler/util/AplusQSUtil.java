/*
 * Stand-in for the reports integration's quick setup utility (com.calvodex.zrmeinteg.aplus.quicksetup): the state of
 * the quick setup that downloads, installs and joins the analytics server, another program that is not rebuilt. The
 * state is a set of attributes kept in <server home>/meaplus/aplus_quicksetup.json; the analytics server is installed
 * under <server home>/meaplus/AnalyticsPlus and reached at the reports integration's server URL (ZRConfigurator).
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class AplusQSUtil {

    public String successMessage = "";
    public String supportZipMsg = "";
    public int syncInterval = 1;

    private final JSONObject attributes;

    private AplusQSUtil(JSONObject attributes) {
        this.attributes = attributes;
    }

    /** The quick setup's state as last saved. */
    public static AplusQSUtil getInstance() throws Exception {
        File file = stateFile();
        return new AplusQSUtil(file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject());
    }

    private static File stateFile() {
        return new File(getServiceDeskHomeDir() + "meaplus" + File.separator + "aplus_quicksetup.json");
    }

    public void addAplusAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAplusAttribute(String name) {
        attributes.remove(name);
    }

    /** The attribute as text; null when it is not set. */
    public String getString(String name) {
        Object value = attributes.opt(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    public boolean isIsIntegInitiated() {
        return getBoolean("isIntegInitiated");
    }

    public void saveToJsonFile() throws Exception {
        File file = stateFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), attributes.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "windows", "linux", or the operating system's own name. */
    public static String getOSType() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.startsWith("windows") ? "windows" : os.contains("linux") ? "linux" : os;
    }

    /** The server's home folder, with a separator at its end. */
    public static String getServiceDeskHomeDir() {
        return new File(System.getProperty("server.dir", System.getProperty("user.dir"))).getAbsolutePath() + File.separator;
    }

    public static String getAplusHomeDir() {
        return getServiceDeskHomeDir() + "meaplus" + File.separator + "AnalyticsPlus";
    }

    /** The host that the analytics server runs on: this one. */
    public static String getPluginHostName() throws Exception {
        return java.net.InetAddress.getLocalHost().getHostName();
    }

    public static void deleteAPlusDir() throws Exception {
        FileUtils.deleteDirectory(new File(getAplusHomeDir()));
    }

    public boolean isAPlusExist() {
        return new File(getAplusHomeDir()).isDirectory();
    }

    /** The analytics server's URL, the reports integration's server URL. */
    public String getAPlusURL() throws Exception {
        return ZRConfigurator.getInstance().getServerURL();
    }

    public String getAplusAdminEmail() {
        return getString("aplusAdminEmail");
    }

    /** The analytics server's answer to a request of its URL: its status code; an exception when it does not answer. */
    public int getRequestResponseCode() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getAPlusURL()).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new java.io.IOException("The analytics server answers " + code);
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }

    /** The reporting database that the integration copied (DBID); "" when none is. */
    public String getDBIDZRConfigurationTable() throws Exception {
        String dbId = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("DBID", "ZRMEIntegration");
        return dbId == null ? "" : dbId;
    }

    /** What the trust store's history records of a certificate trusted for the quick setup. */
    public JSONObject generateJSONForCustomTrustHistory() {
        return new JSONObject().put("module", "aplusInteg").put("operation", "quicksetup");
    }
}
