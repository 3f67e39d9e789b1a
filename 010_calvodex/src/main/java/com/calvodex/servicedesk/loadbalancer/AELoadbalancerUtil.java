package com.calvodex.servicedesk.loadbalancer;

import org.json.JSONObject;

/**
 * The service desk's app servers behind a load balancer, which tell each other of cache changes,
 * reloaded entities and sessions. This program runs as one app server alone: the balancing is not
 * enabled, this server is the primary, and there is no other server to tell.
 */
public class AELoadbalancerUtil {

    private static final AELoadbalancerUtil INSTANCE = new AELoadbalancerUtil();

    public static AELoadbalancerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isPrimary() {
        return true;
    }

    /** As the load balancer's settings give it to a command run without the server: not enabled, as above. */
    public boolean isEnabledFromFile() {
        return isEnabled();
    }

    /** As the load balancer's settings give it to a command run without the server: the primary, as above. */
    public boolean isPrimaryFromFile() {
        return isPrimary();
    }

    /** Tells the other app servers of a cache change; with no other server there is none to tell. */
    public void notifyCacheSyncToOtherAppServer(String operation, JSONObject params) {
    }

    /** Has the other app servers reload a dynamic entity; with no other server there is none to tell. */
    public void reloadDynamicEnity(String entityName, String operation) {
    }

    /** Tells the other app servers of a session added or removed; with no other server there is none to tell. */
    public void syncActiveSessionsToOtherAppServer(String ssoId, String operation) {
    }

    /** Has the other app servers run a schedule (by its template's name); with no other server there is none to tell. */
    public void invokeScheduleToAppServer(String templateName) {
    }

    /** This app server's details: its NAME, the host it runs on. */
    public JSONObject getCurrentServerDetails() throws Exception {
        return new JSONObject().put("NAME", java.net.InetAddress.getLocalHost().getHostName());
    }

    /** Has the other app servers reload the tables of a help desk made or deleted; with no other server there is none to tell. */
    public void reloadMetaDataForLB(String operation, java.util.Map<String, String> dynamicTables) {
    }

    /** Has the other app servers reload their caches after a help desk is made, changed or deleted; none to tell. */
    public void reloadCacheAfterInstanceCUD() {
    }

    /** Sends the other app servers the configuration files that help desks add; none to send to. */
    public void syncDynamicConfigFilesForLB() {
    }

    /** A setting of the load balancer (conf/nginx_config.properties); null when it is not set. */
    public String getLoadbalancerPropertyValue(String key) throws Exception {
        return loadbalancerConfig().getProperty(key);
    }

    /** Sets a setting of the load balancer in conf/nginx_config.properties. */
    public void updateLoadbalancerConfigProp(String key, String value) throws Exception {
        java.util.Properties config = loadbalancerConfig();
        config.setProperty(key, value);
        try (java.io.OutputStream out = new java.io.FileOutputStream(loadbalancerConfigFile())) {
            config.store(out, null);
        }
    }

    /** Takes the cluster's settings out of a copy of the server's files; this server runs alone and keeps none. */
    public void removeClusterConfig(boolean isRestore, String folder) {
    }

    private java.io.File loadbalancerConfigFile() {
        return new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getConfDir(), "nginx_config.properties");
    }

    private java.util.Properties loadbalancerConfig() throws Exception {
        java.util.Properties config = new java.util.Properties();
        java.io.File file = loadbalancerConfigFile();
        if (file.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                config.load(in);
            }
        }
        return config;
    }
}
