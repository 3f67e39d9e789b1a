package com.calvodex.zrmeinteg.config;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/** The settings of the remote-management integration (its GlobalConfig category ZRMEIntegration). */
public interface ConfigurationInterface {

    /** The setting's value; null when it is not set. */
    static String getConfigDetails(String key) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "ZRMEIntegration");
    }

    /** The settings as the integration reads them (they are kept in GlobalConfig only). */
    static ConfigurationInterface getInstance() {
        return new ConfigurationInterface() {
        };
    }

    /** Sets a setting, adding it when it isn't there. */
    default void updateConfigDetails(String key, String value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(key, "ZRMEIntegration", value);
    }

    /** All the settings: name to value. */
    default HashMap getConfiguredValues() throws Exception {
        HashMap<String, String> values = new HashMap<>();
        DataObject settings = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ZRMEIntegration", 0));
        for (Iterator<?> it = settings.getRows("GlobalConfig"); it.hasNext();) {
            Row row = (Row) it.next();
            values.put((String) row.get("PARAMETER"), (String) row.get("PARAMVALUE"));
        }
        return values;
    }

    default String getZRDatabaseName() throws Exception {
        return getConfigDetails("ZRDatabaseName");
    }

    /** The database name is read from the settings each time, so nothing is kept to reset. */
    default void resetZRDatabasename() {
    }

    /** Whether the reporting service is an on-premise one (the setting ZROP). */
    default boolean isZROP() throws Exception {
        return "true".equals(getConfigDetails("ZROP"));
    }

    /** The upload tool takes the server's time zone. */
    default void updateTimeZoneCodeInUploadTool() throws Exception {
        updateConfigDetails("TimeZone", TimeZone.getDefault().getID());
    }

    /** A property of the integration (e.g. APLUS_DEMO_URL, DATA_SHEET_URL), kept as its settings are. */
    default String getPropertyValue(String key) throws Exception {
        return getConfigDetails(key);
    }

    /** The analytics client's address of a report: the on-premise reporting service serves it at that address. */
    default String getZohoAnalyticsClientURL(String reportUrl) throws Exception {
        return reportUrl;
    }

    /** Whether the integration is set up, as the integration's configurator keeps it. */
    default boolean getZRIntegrationStatus() throws Exception {
        return ZRConfigurator.getInstance().getZRIntegrationStatus();
    }
}
