/*
 * Extends the portal management handler with a role check for owner lookups and with license and
 * URL checks when a portal is validated. validatePortalData first attaches license details if
 * global tech-count licensing is on, then runs the parent validation, then rejects an alias URL
 * that clashes with existing portal URLs. A failure in either check is reported through status
 * code 11050 and the exception message in the returned object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPMDHApiHandler extends MDHApiHandler
{

    private Logger logger = Logger.getLogger(SCPMDHApiHandler.class.getName());

    public SCPMDHApiHandler(Entity entity)
    {
        super(entity);
    }


    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        //only users with the SDOrgAdmin role may access this API when it is referred from the "owners" field
        if (info.referringField!=null && "owners".equals(info.referringField.getName()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
            return false;
        }
        return super.isAuthorized(info,definedRoles, eob, apiRequest);
    }
    
    @Override
    protected DTObject validatePortalData(JSONObject portal) {
        DTObject dto = new DTObject();
        try {
            // A license failure returns at once, so the parent validation does not run.
            if (ServiceDeskUtil.isSCPGlobalTechCountLicense()) {
                addLicenseDetailsToPortal(portal);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding a portal{0}",ex);
            dto.statusCode = 11050;
            dto.message = ex.getMessage();
            return dto;
        }
        // The parent's result replaces the local object, so the URL check below writes into the
        // parent's result.
        dto = super.validatePortalData(portal);
        try {
            // A true result means the URL is not unique. The thrown exception is caught just below
            // and turned into status 11050 with its message, which overwrites any status set by
            // the parent.
            if (SCPDeskUtil.getInstance().validateCxportalAndPortalUrls(portal)) {
                throw new SDPAPIException("scp.portal.url.not.unique",portal.optString("alias_url"),11090,"alias_url");
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding a portal{0}",ex);
            dto.statusCode = 11050;
            dto.message = ex.getMessage();
        }
        return dto;
    }

    private void addLicenseDetailsToPortal(JSONObject portalJSON) throws Exception {
        JSONObject jsonResponse = MDHLicense.getInstance().getAvailableLicense();
        // Only the first license_details entry is used, and the key its iterator returns first
        // becomes the license name. A null response or an empty first entry raises the
        // exhausted-license error.
        if (jsonResponse != null && !jsonResponse.getJSONArray("license_details").getJSONObject(0).isEmpty()) {
            JSONObject firstLicenseJSON = jsonResponse.getJSONArray("license_details").getJSONObject(0);
            JSONObject licenseDetails = new JSONObject();
            licenseDetails.put("name", (Object) firstLicenseJSON.keys().next());
            portalJSON.put("license_details", licenseDetails);
        } else {
            throw new SDPAPIException("scp.mdh.newlicense.exhausted", 11222);
        }
    }
}
