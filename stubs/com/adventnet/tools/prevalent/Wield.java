/*
 * Stand-in for the maker's licence tool (com.adventnet.tools.prevalent.Wield), which reads the
 * product's licence: not rebuilt, and as a licence server's stand-in it always refuses: with no
 * licence data the product is its free edition (user type "F").
 */
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The licence's user type: "F", the free edition, as there is no licence data. */
    public String getUserType() {
        return "F";
    }

    /** The evaluation's end: the free edition has none. */
    public String getEvaluationExpiryDate() {
        return "never";
    }

    /** A licensed module's properties (LicenseDetails, ...): none without licence data. */
    public java.util.Properties getModuleProperties(String module) {
        return new java.util.Properties();
    }

    /** The licence holder's company and name: none without licence data. */
    public String getCompanyName() {
        return "";
    }

    public String getUserName() {
        return "";
    }

    /** Whether the licence holds the module (AMS, ...): no module without licence data. */
    public boolean isModulePresent(String module) {
        return false;
    }

    /** The days left of a module's licence: none is held, so none are left. */
    public int getRemainingDaysForModule(String module) {
        return 0;
    }

    /** The licence's edition in words: the free edition, as there is no licence data (user type "F"). */
    public String getLicenseTypeString() {
        return "Free";
    }

    /** Where and in which language the tool would read its licence data: this stand-in reads none. */
    public void setLocale(String language, String country) {
    }

    public void setBundleName(String bundle) {
    }

    public void setSearchPath(String path) {
    }

    /** The licence's check before a tool runs: with no licence data it refuses. */
    public boolean validateInvoke(String agreement, String home, boolean showAgreement, String libDir, boolean silent) {
        return false;
    }

    /** The licensed product's name: none without licence data. */
    public String getProductName() {
        return null;
    }
}
