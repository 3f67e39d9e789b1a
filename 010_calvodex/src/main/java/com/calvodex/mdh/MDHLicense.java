package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The help desks' licence: which edition the product's licence names. Without the product's own
 * licence data (see MDHSettings) no edition is licensed.
 */
public class MDHLicense {

    private static final MDHLicense INSTANCE = new MDHLicense();

    public static MDHLicense getInstance() {
        return INSTANCE;
    }

    /** The technicians of the help desk (its portal technicians; every one while help desks share their data). */
    public int getTechnicianCount(Long helpdeskId) throws Exception {
        com.adventnet.ds.query.Criteria criteria = helpdeskId == null || !MDHSettings.getInstance().isMDHSetup() ? null
                : new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, 0);
        return com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultVector("PortalTechnicians", criteria, "USERID").size();
    }

    /** What the named licence allows the help desk (NoOfUsers: technicians) and its Edition; without the licence data, none. */
    public org.json.JSONObject getLicenseDetails(String licenseName, Long helpdeskId) {
        org.json.JSONObject details = new org.json.JSONObject();
        details.put("NoOfUsers", 0);
        details.put("Edition", "");
        return details;
    }

    /** The licence's properties (ServiceDeskUtil's: none without the licence data). */
    public java.util.concurrent.ConcurrentHashMap getLicenseProperties() {
        return ServiceDeskUtil.getInstance().getLicenseProperties();
    }

    /** The licences still free to give a help desk (ServiceDeskUtil's: none without the licence data). */
    public org.json.JSONObject getAvailableLicense() throws Exception {
        return ServiceDeskUtil.getInstance().getAvailableLicense();
    }

    /** The type of the licence (ServiceDeskUtil's: none without the licence data). */
    public String getLicenseType() {
        return ServiceDeskUtil.getInstance().getLicenseType();
    }

    /** Whether the product's licence is one for several help desks: without its licence data, it is not. */
    public boolean isMDHLicense() {
        return false;
    }

    /** Whether the licence is an MSP or SCP edition's; as ServiceDeskUtil, without its data, answers. */
    public static boolean isMSPOrSCP() {
        return ServiceDeskUtil.isMSPOrSCP();
    }
}
