/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): its configuration, kept
 * as the service desk's settings (GlobalConfig) of the category ZRMEIntegration, or of the category
 * the caller names. Without the settings the integration is not set up. Its templates and the
 * reporting database live at the reporting service, which is not reachable from here.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.zoho.client.report.ServerException;

import java.util.HashMap;

public class ZRConfigurator {

    private static final String CATEGORY = "ZRMEIntegration";
    private static final ZRConfigurator INSTANCE = new ZRConfigurator();

    public static ZRConfigurator getInstance() {
        return INSTANCE;
    }

    private static String get(String key) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, CATEGORY);
    }

    private static void set(String key, String category, String value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(key, category, value);
    }

    /** Whether the integration is set up (its reporting database copied: DBID). */
    public boolean getZRIntegrationStatus() throws Exception {
        return get("DBID") != null;
    }

    public boolean isDatabaseExists() throws Exception {
        return get("ZRDatabaseName") != null && getZRIntegrationStatus();
    }

    public void removeConfiguration(String databaseName, HashMap configData, Long helpdeskId, boolean isDeleteDatabase) throws Exception {
        set("DBID", CATEGORY, null);
    }

    public void copyTemplateZreports() throws ServerException {
        throw new ServerException(7103, "No reporting service is reachable to copy the templates to");
    }

    public void updateCopyDBIDInConfiguration(String dbId) throws Exception {
        set("DBID", CATEGORY, dbId);
    }

    public String getConfiguredRetentionPolicyMonth() throws Exception {
        String month = get("EveryMonth");
        return "None".equals(month) ? null : month;
    }

    public void updateInitialModeling(String done) throws Exception {
        set("InitialModeling", CATEGORY, done);
    }

    /** The quick setup's settings take the database's name. */
    public void updateAplusQSProps() throws Exception {
        set("AplusQSDatabaseName", CATEGORY, get("ZRDatabaseName"));
    }

    public boolean isRecordingBasedRegularSync() throws Exception {
        return "true".equals(get("RecordingBasedSync"));
    }

    public String getServerURL() throws Exception {
        return get("ServerURL");
    }

    public String getAplusVersion(String serverURL) throws ServerException {
        throw new ServerException(7103, "No reporting service is reachable at " + serverURL);
    }

    public void updateZReportsConfigurationDetails(String category, String paramName, String paramValue) throws Exception {
        set(paramName, category, paramValue);
    }

    /** Whether the administrators are asked to authorize the reporting service (OAuth): it is not reachable, so no. */
    public boolean showOAUTHAABanner() throws Exception {
        return false;
    }
}
