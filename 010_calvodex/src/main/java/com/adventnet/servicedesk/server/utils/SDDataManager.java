package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the server keeps its files and what it calls itself. Settings, as system properties:
 * servicedesk.home (the root folder, default the working folder), servicedesk.product.name, servicedesk.release
 * and servicedesk.build.number (its version, default 1.0 and 100).
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    private static boolean standAlone;

    private static boolean standaloneLicense;

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    /** The root folder, ending with the separator: its callers append names to it. */
    public String getRootDir() {
        return new File(System.getProperty("servicedesk.home", ".")).getAbsolutePath() + File.separator;
    }

    /** The root folder's conf folder, ending with the separator. */
    public String getConfDir() {
        return getRootDir() + "conf" + File.separator;
    }

    /** Whether a command runs without the server (the reindex and backup tools). */
    public static void setStandAlone(boolean isStandAlone) {
        standAlone = isStandAlone;
    }

    /** Whether such a command reads the licence on its own, without the server. */
    public static void setIsStandaloneLicense(boolean isStandaloneLicense) {
        standaloneLicense = isStandaloneLicense;
    }

    /** Whether this is the online demo, where settings are not changed: this build is not. */
    public boolean isDemoBuild() {
        return false;
    }

    public String getProductName() {
        return System.getProperty("servicedesk.product.name", "AdventNet CalvoDex Service Desk");
    }

    /** The product's name as a request's page shows it: the one name of this edition. */
    public String getProductName(javax.servlet.http.HttpServletRequest request) {
        return getProductName();
    }

    /** The release (version) of the product. */
    public String getReleaseNumber() {
        return System.getProperty("servicedesk.release", "1.0");
    }

    /** The build's number, a whole number. */
    public String getBuildNumber() {
        return System.getProperty("servicedesk.build.number", "100");
    }

    /** Whether the product runs under another brand (RebrandUtil). */
    public boolean isRebranded() throws Exception {
        return com.calvodex.servicedesk.utils.RebrandUtil.getInstance().isRebrand();
    }

    /** The bits of the machine the server runs on: "64" or "32". */
    public String getBuildArchitecture() {
        return System.getProperty("os.arch", "").contains("64") ? "64" : "32";
    }

    /** The products that the header names by their own names unless the brand renames them. */
    private static final java.util.Map<String, String> BRANDED_PRODUCTS = java.util.Map.of("OPMANAGER", "OpManager", "ADMANAGER", "ADManager Plus", "ADSELFSERVICE", "ADSelfService Plus");

    /**
     * A property of the brand the product runs under (GlobalConfig Rebrand/&lt;key&gt;, e.g. HEADERLOGO) as its
     * "name" and "value"; a product that the header names keeps its own name; null when there is neither.
     */
    public java.util.HashMap getRebrandProperties(String key) throws Exception {
        Object value = isRebranded() ? com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rebrand", key) : null;
        if (value == null) {
            value = BRANDED_PRODUCTS.get(key);
        }
        if (value == null) {
            return null;
        }
        java.util.HashMap properties = new java.util.HashMap();
        properties.put("name", value);
        properties.put("value", value);
        return properties;
    }
}
