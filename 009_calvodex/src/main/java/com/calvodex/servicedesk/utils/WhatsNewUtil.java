package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the utilities for the What's New feature
 *
 */
public class WhatsNewUtil {
    private static WhatsNewUtil instance = null;
    private static Boolean isMigratedSetup = false;
    private static Boolean build_has_whatsnew = null;
    private static JSONObject whats_new_progressObj = null;
    /**
     * Tour files live under this root as one folder per build number, each holding whats_new.json
     * and UserProgress.json.
     */
    private static final String WHATSNEW_PATH = SDDataManager.getInstance().getRootDir() + "custom"  + File.separator + "ProductTour"+File.separator+"WhatsNew";
    private static final String CURRENT_BUILD_NUMBER = SDDataManager.getInstance().getBuildNumber();
    private static JSONArray tours_to_load = null;
    private static Long firstversion = null;
    private static final ArrayList<String> PROJECT_ROLES = new ArrayList<>(Arrays.asList("Project Admin", "Project Manager", "Team Leader", "Team Member"));
    /**
     * Entries are matched as strings against the build number and parsed with Long.valueOf in
     * getToursToDisplay, so each must be a plain number.
     */
    private static final ArrayList<String> WHATS_NEW_VERSIONS = new ArrayList<>(Arrays.asList("14700", "14710", "14810", "14900", "15100", "15200", "16000")); //No I18N
    private static final ArrayList<String> WHATS_NEW_AE_VERSIONS = new ArrayList<>(Arrays.asList("8000")); //No I18N
    private static final String AE_LATEST_VERSION = "8000"; //No I18N
    private static final String SDP_LATEST_VERSION = "16000"; //No I18N

    private WhatsNewUtil() {
    }

    /**
     * The only access point of the WhatsNewUtil class
     *
     * @return {@link WhatsNewUtil} WhatsNewUtil
     */
    public static WhatsNewUtil getInstance() {
        if (instance == null) {
            instance = new WhatsNewUtil();
            checkForMigratedSetup();
        }
        return instance;
    }

    /**
     * This method checks if the What's New tour is applicable for the user
     *
     * @param userID
     * @return {@link Boolean} displayTour
     * @throws Exception
     */
    public Boolean isWhatsNewTourRequired(Long userID) throws Exception {
        Boolean isrequired = false;
        // build_has_whatsnew is null until the first check and false afterwards if the current
        // build has no tour, so later calls return at once.
        if (!isMigratedSetup || (build_has_whatsnew != null && !build_has_whatsnew)) {
            return isrequired;
        }
        JSONObject progressObj = whats_new_progressObj;

        // The progress cache is reloaded on the first call, after dropProgressCacheObj, or while
        // it is still an empty object.
        if (progressObj == null || progressObj.isEmpty()) {
            if (getWhatsNewVersions().isEmpty() || !getWhatsNewVersions().contains(CURRENT_BUILD_NUMBER)) {
                build_has_whatsnew = false;
            } else {
                build_has_whatsnew = true;
                String buildPath = WHATSNEW_PATH + File.separator + CURRENT_BUILD_NUMBER + File.separator;
                File progressJSON = new File(buildPath + "UserProgress.json"); //No I18N
                if (progressJSON.exists()) {
                    progressObj = CommonUtil.getInstance().readJSONFile(buildPath + "UserProgress.json"); //No I18N
                    whats_new_progressObj = progressObj;
                } else if (progressJSON.createNewFile()) {
                    progressObj = new JSONObject();
                    CommonUtil.getInstance().writeFile(buildPath + "UserProgress.json", String.valueOf(new JSONObject()), buildPath); //No I18N
                    whats_new_progressObj = progressObj;
                }
            }
        }
        // Progress is keyed by the user ID as a string, so a user is due the tour until an entry
        // with their ID is stored.
        if (progressObj != null && !progressObj.has(String.valueOf(userID))) {
            isrequired = true;
        }
        return isrequired;
    }

    /**
     * This method returns the buildnumbers for which tours are avaliable
     *
     * @return {@link JSONArray} JSONArray
     * @throws Exception
     */
    public JSONArray getToursToDisplay() throws Exception {
        if (ServiceDeskUtil.getInstance().isRemoteServer()) {
            return new JSONArray();
        }
        if (tours_to_load == null) {
            JSONArray tours = new JSONArray();
            // A non-migrated setup returns before caching, so tours_to_load stays null.
            if (!isMigratedSetup) {
                return tours;
            }
            Long current_build = Long.valueOf(CURRENT_BUILD_NUMBER);
            for (String obj : getWhatsNewVersions()) {
                Long version = Long.valueOf(obj);
                // Only builds after the upgrade's starting build, up to the current build,
                // qualify. With firstversion 14710 and current build 15100, the result is 14810,
                // 14900 and 15100.
                if (firstversion < version && version <= current_build) {
                    tours.put(String.valueOf(version));
                }
            }
            tours_to_load = tours;
        }
        return tours_to_load;
    }

    /**
     * This method checks if the setup is migrated or not. and fetches the base
     * build number of the migrated setup
     *
     */
    private static void checkForMigratedSetup() {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory")); //No I18N
            sql.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID")); //No I18N
            sql.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM")); //No I18N
            // Only upgrade rows with STATUSID 7 are considered.
            sql.setCriteria(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), 7L, 0)); //No I18N
            // Ascending by UPGRADEID and limited to one row, so the earliest such upgrade is
            // taken.
            DataAccessUtil.getInstance().setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"), true)); //No I18N
            DataObject dobj = DataAccessUtil.getInstance().get(sql);

            isMigratedSetup = !dobj.isEmpty();
            // Without an upgrade row, firstversion equals the current build, so no version passes
            // the range check in getToursToDisplay. If the query throws, isMigratedSetup stays
            // false.
            firstversion = dobj.isEmpty() ? Long.valueOf(CURRENT_BUILD_NUMBER) : (Long) dobj.getFirstRow("UpgradeHistory").get("FROM"); //No I18N

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method returns role based slides for the user
     *
     * @param slides the whole set of slides to be displayed
     * @param userID
     * @return {@link JSONArray} JSONArray
     * @throws Exception
     */
    public JSONArray getRoleBasedSlides(JSONArray slides, Long userID) throws Exception {
        JSONArray tour = new JSONArray();
        ServiceDeskUtil.getInstance();
        Map<Long, String> portals = MDHSettings.getInstance().getAccessiblePortals(userID);
        // Admin status is checked once, across every portal the user can access, and is reused for
        // all slides.
        Boolean isAdmin = checkForUserRolesinESM(new JSONArray().put("SDAdmin"), userID, "", portals, false);
        int sl_len = slides.length();
        for (int i = 0; i < sl_len; i++) {
            JSONObject slide = slides.getJSONObject(i);
            String type = slide.optString("type"); //No I18N
            Boolean add;
            // Only "group" slides are kept. Other types are dropped, and each group's "data" in
            // the caller's array is replaced by the filtered list.
            if ("group".equals(type)) { //No I18N
                JSONArray group = new JSONArray();
                JSONArray data = slide.getJSONArray("data"); //No I18N
                int dt_len = data.length();
                for (int j = 0; j < dt_len; j++) {
                    JSONObject groupslide = data.getJSONObject(j);

                    // SDAdmin defaults to true. A slide marked false is hidden from admins even
                    // when its roles match.
                    Boolean sdAdmin = groupslide.optBoolean("SDAdmin", true); //No I18N
                    JSONArray roles = groupslide.has("roles") ? (JSONArray) groupslide.get("roles") : null; //No I18N
                    // A slide with no "roles" is shown to everyone, subject only to the SDAdmin
                    // rule.
                    add = roles == null;
                    String module = groupslide.optString("module", ""); //No I18N
                    if (roles != null) {
                        add = checkForUserRolesinESM(roles, userID, module, portals, false);
                    }
                    if (!sdAdmin && isAdmin) {
                        add = false;
                    }

                    if (add) {
                        group.put(groupslide);
                    }

                }
                slide.remove("data"); //No I18N
                slide.put("data", group); //No I18N
                tour.put(slide);
            }
        }
        return tour;
    }

    /**
     * This method returns the boolean value by matching user roles with esm roles
     *
     * @param roles esm roles list
     * @param userID
     * @param module ex SDModule
     * @param portals
     * @param checkforTech
     * @return {@link Boolean} Boolean
     */
    public Boolean checkForUserRolesinESM(JSONArray roles, Long userID, String module, Map portals, Boolean checkforTech) {
        // Returns true as soon as any portal grants a match. An empty portal map or a swallowed
        // exception yields the last result, normally false.
        Boolean result = false;
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            for (Object helpdeskid : portals.keySet()) {
                // Role checks read the helpdesk from the thread-local, so it is switched to each
                // portal in turn and restored in finally.
                MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
                // With checkforTech set, roles are never read, which is why callers pass null
                // roles then.
                if (checkforTech) {
                    result = sdUtil.isTechnician();
                    if (result) {
                        return result;
                    }
                } else {
                    for (Object role : roles) {
                        // A role counts only in portals where the module is enabled.
                        if (sdUtil.isModuleEnabled(module)) {
                            if ("SDOrgAdmin".equals(role)) { //No I18N
                                result = MDHSettings.getInstance().isOrganizationAdmin();
                            } else if (PROJECT_ROLES.contains(role) && sdUtil.isServiceDeskBuild()) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
                                result = sdpBridge.getUserDefaultProjectRoleString(userID).equals(role);
                            } else {
                                result = sdUtil.isUserContainsRole((String) role, userID);
                            }

                            if (result) {
                                return result;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
        return result;
    }

    /**
     * This method returns the Latest jsons build number to get the latest lastSlide of the user
     *
     * @return {@link String} BuildNumber
     * @throws Exception
     */
    public String getWhatsNewLatestVersion() throws Exception {
        return ServiceDeskUtil.getInstance().isServiceDeskBuild() ? SDP_LATEST_VERSION : AE_LATEST_VERSION;
    }

    /**
     * Clearing the shared cache makes the next isWhatsNewTourRequired call reread
     * UserProgress.json.
     */
    public Boolean dropProgressCacheObj() {
        whats_new_progressObj = null;
        return true;
    }

    /**
     * This method returns the complete tour details json
     *
     * @param session
     * @param version BuildNumber of the slide request
     * @return {@link JSONObject} JSONObject
     * @throws Exception
     */
    public JSONObject getWhatsNewTour(HttpSession session, String version) throws Exception {
        if (!isMigratedSetup) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        
        Long userId = sdUtil.getUserId();
        // The technician check is cached in the session, so a role change takes effect only in a
        // new session.
        if (session.getAttribute("IS_USER_TECH_INANYPORTAL") == null) {
            Map<Long, String> portals = MDHSettings.getInstance().getAccessiblePortals(userId);
            session.setAttribute("IS_USER_TECH_INANYPORTAL", checkForUserRolesinESM(null, userId, "", portals, true));
        }
        Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
        if (!isTech) {//Other than techs cant ues this feature..so sending as normal response without tour.
            return null;
        }
        CommonUtil cmUtil = CommonUtil.getInstance();
        String userID = String.valueOf(userId);

        String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "WhatsNew" + File.separator + version + File.separator;
        File buildDir = new File(buildPath);
        // An unsupported version or a missing folder gives an empty slide list without lastSlide.
        if (getWhatsNewVersions().contains(version) && buildDir.exists() && buildDir.isDirectory()) {
            JSONArray slides = cmUtil.readJSONArrayFile(buildPath + "whats_new.json");
            // Users with no saved progress start at slide "0".
            String lastSlide = "0";
            File file = new File(buildPath + "UserProgress.json"); //No I18N
            if (file.exists()) {
                JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json"); //No I18N
                if (progress.has(userID)) {
                    lastSlide = progress.getJSONObject(userID).getString("lastSlide"); //No I18N
                }
            }
            
            JSONArray roleslides = getRoleBasedSlides(slides, Long.valueOf(userID));
            JSONObject slideObj = new JSONObject().put("slides", roleslides).put("lastSlide", lastSlide); //No I18N
            return slideObj;
        }
        return new JSONObject().put("slides", new JSONArray()); //No I18N
    }

    /**
     * This method updates user progress json by updating the exited slide number
     *
     * @param session
     * @param slideID
     * @param version BuildNumber
     * @return {@link Boolean} Boolean
     */
    public Boolean updateLastSlide(HttpSession session, String slideID, String version) {
        try {
            if (!isMigratedSetup) {
                // null, not false, signals a non-migrated setup or an unsupported version. false
                // means the user is not a technician or the write failed.
                return null;
            }
            if (!getWhatsNewVersions().contains(version)) {
                return null;
            }
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            CommonUtil cmUtil = CommonUtil.getInstance();
            Long userId = sdUtil.getUserId();
            if (session.getAttribute("IS_USER_TECH_INANYPORTAL") == null) {
                Map<Long, String> portals = MDHSettings.getInstance().getAccessiblePortals(userId);
                session.setAttribute("IS_USER_TECH_INANYPORTAL", checkForUserRolesinESM(null, userId, "", portals, true));
            }
            Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
            if (!isTech) {//Other than techs cant ues this feature..so sending as normal response without tour.
                return false;
            }

            String userID = String.valueOf(userId);
            String version_path = SecurityUtil.getInstance().removeDirectoryTraversalChars(version);
            String buildPath = SDDataManager.getInstance().getRootDir() + "custom"+File.separator+"ProductTour"+File.separator+"WhatsNew"+File.separator + version_path + File.separator;
            File buildDir = new File(buildPath);
            if (!buildDir.exists() || !buildDir.isDirectory()) {
                return false;
            }
            File file = new File(buildPath + "UserProgress.json");//No I18N
            if (!file.exists()) {
                // When the file is new, or the user has no entry, "0" is stored instead of
                // slideID. slideID is recorded only once an entry exists.
                JSONObject userData = new JSONObject()
                        .put("lastSlide", "0"); //No I18N
                JSONObject data = new JSONObject()
                        .put(userID, userData);
                cmUtil.writeFile(buildPath + "UserProgress.json", String.valueOf(data), buildPath); //No I18N
            } else {
                JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json"); //No I18N

                if (progress.has(userID)) {
                    progress.getJSONObject(userID).put("lastSlide", slideID); //No I18N
                } else {
                    progress.put(userID, new JSONObject().put("lastSlide", "0")); //No I18N

                }
                cmUtil.writeFile(buildPath + "UserProgress.json", String.valueOf(progress), buildPath); //No I18N
                // The cache is dropped so the user's new entry is seen and the tour is no longer
                // reported as required.
                dropProgressCacheObj();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This method returns the WhatsNewVersions build numbers supported for the setup os AE or SDP
     *
     * @return {@link ArrayList} - list of BuildNumbers
     */
    private ArrayList<String> getWhatsNewVersions() {
        // Falls back to an empty list if the build type cannot be read. Otherwise the shared
        // static list is returned, so callers must not modify it.
        ArrayList getWhatsNewVersions = new ArrayList<>();
        try {
            getWhatsNewVersions = ServiceDeskUtil.getInstance().isServiceDeskBuild() ? WHATS_NEW_VERSIONS : WHATS_NEW_AE_VERSIONS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getWhatsNewVersions;

    }
}
