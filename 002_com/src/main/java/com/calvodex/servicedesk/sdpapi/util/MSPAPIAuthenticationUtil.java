/*
 * Decides how API logins are checked and which URL and method pairs an API caller may reach. The
 * "domain" request parameter chooses the login path: "Local Authentication" or an empty domain
 * turns off the AD and LDAP checks, and authenticateUserCredentials rewrites "Local
 * Authentication" to an empty domain before handing the request to the parent class. Permitted
 * endpoints are read from JSON files under the server's conf directory. The static initializer
 * loads them once into two shared arrays, and isAllowedAPI reads those arrays on every call.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAPIAuthenticationUtil extends SDPAPIAuthenticationUtil {
    private static Logger logger = Logger.getLogger(MSPAPIAuthenticationUtil.class.getName());
    /**
     * Created on the first getInstance call; the method is synchronized so two threads making that
     * first call together cannot build two instances.
     */
    private static MSPAPIAuthenticationUtil authenticationUtil = null;
    /**
     * Each element is an object with a "path" regular expression, a "method", and an optional
     * "for_mobile_app_only" flag; v1UrlsJsons is filled only under an SCP license, and anything
     * not yet assigned when loading throws stays null.
     */
    public static JSONArray v3UrlsJsons;
    public static JSONArray v1UrlsJsons;

    static {
        // Runs once when the class is loaded, so the lists exist before getInstance can hand out
        // an instance.
        loadAllowedUrls();
    }

    public static synchronized MSPAPIAuthenticationUtil getInstance() {
        if (authenticationUtil == null) {
            authenticationUtil = new MSPAPIAuthenticationUtil();
        }
        return authenticationUtil;
    }
    @Override
    protected boolean isADEnabled(HttpServletRequest request) throws Exception{
        boolean isADEnabled = false;
        String userDomain = request.getParameter("domain");
        // A missing domain parameter (null) fails both comparisons, so it still reaches the
        // parent's AD check; only "Local Authentication", in any letter case, or an empty string
        // skips it.
        if(!("Local Authentication".equalsIgnoreCase(userDomain)) && !("".equals(userDomain))){
            isADEnabled = super.isADEnabled(request);
        }
        return isADEnabled;
    }

    protected boolean isLDAPEnabled(HttpServletRequest request) throws Exception{
        boolean isLdapEnabled = false;
        String userDomain = request.getParameter("domain");
        if(!("Local Authentication".equalsIgnoreCase(userDomain)) && !("".equals(userDomain))){
            isLdapEnabled = SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled();
        }
        return isLdapEnabled;
    }

    @Override
    protected void authenticateUserCredentials(HttpServletRequest req, SDPAPIForm apiForm) throws Exception{
        String userDomain = req.getParameter("domain");
        Map domainMap = null;
        // The wrapper replaces the domain parameter with an empty string, so the parent sees the
        // same empty domain that isADEnabled and isLDAPEnabled treat as not directory-based.
        if("Local Authentication".equalsIgnoreCase(userDomain)){
            domainMap = new TreeMap();
            domainMap.put("domain", new String[]{""});
            SDPAPIServletRequestWrapper wrappedRequest = new SDPAPIServletRequestWrapper(req, domainMap);
            super.authenticateUserCredentials(wrappedRequest, apiForm);
        }
        else {
            super.authenticateUserCredentials(req, apiForm);
        }
    }

    public boolean isAllowedAPI(String urlPath,String urlMethod, boolean isV3API){
        // With a null requestFrom no caller counts as the mobile app, so entries flagged
        // mobile-only never grant access.
        return isAllowedAPI(urlPath, urlMethod, isV3API, null);
    }

    public boolean isAllowedAPI(String urlPath,String urlMethod, boolean isV3API, String requestFrom){
        JSONArray urlsJsons = new JSONArray();
        if(isV3API) {
            urlsJsons = v3UrlsJsons;
        }else{
            urlsJsons = v1UrlsJsons;
        }
        int urlsLength =urlsJsons.length();
        if(urlPath!=null && urlMethod!=null) {
            for (int i = 0; i < urlsLength; i++) {
                JSONObject urlObj = urlsJsons.getJSONObject(i);
                String path = urlObj.getString("path");
                String method = urlObj.getString("method");
                boolean forMobileAppOnly = false;
                if(urlObj.has("for_mobile_app_only")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text leaves the entry open to all callers.
                    forMobileAppOnly = Boolean.parseBoolean(urlObj.getString("for_mobile_app_only"));
                }
                // String.matches must match the whole path, so "/api/v3/requests/\\d+" accepts
                // "/api/v3/requests/12" but not "/api/v3/requests/12/notes"; the method comparison
                // ignores letter case.
                if (urlMethod.equalsIgnoreCase(method) && urlPath.matches(path)) {
                    // On v3, the three mobile client names are allowed by any matching entry,
                    // mobile-only or not. A non-mobile caller that matches a mobile-only entry is
                    // not refused; the loop goes on and a later entry can still allow it.
                    if(isV3API && ("sdpmobilenative".equalsIgnoreCase(requestFrom) || "sdpmobilenative_new".equalsIgnoreCase(requestFrom) || "sdp_mobile".equalsIgnoreCase(requestFrom))){
                        return true;
                    }else if (!forMobileAppOnly) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isRequestFromLocalhost(HttpServletRequest request) throws Exception{
        String localIP =request.getLocalAddr();
        String requestFromIP = request.getRemoteAddr();
        // True only when the address that accepted the connection and the client's address are
        // equal strings.
        if(localIP.equals(requestFromIP)){
            return true;
        }
        return false;
    }


    private static void loadAllowedUrls() {
        try {
            // The file must be <server home>/conf/allowedV3Urls.json and hold a JSON object with a
            // "urls" array.
            String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "allowedV3Urls.json";
            File file = new File(filePath);
            String fileContent = null;
            fileContent = FileUtils.readFileToString(file, "UTF-8");
            JSONObject fileJson = new JSONObject(fileContent);
            v3UrlsJsons = fileJson.getJSONArray("urls");
            if(ServiceDeskUtil.isSCPLicense()) {
                filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "allowedV1Urls.json";
                file = new File(filePath);
                fileContent = FileUtils.readFileToString(file, "UTF-8");
                fileJson = new JSONObject(fileContent);
                v1UrlsJsons = fileJson.getJSONArray("urls");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error While loading allowed Entities", e);
        }
    }
}
