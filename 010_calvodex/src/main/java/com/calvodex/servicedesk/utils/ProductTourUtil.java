/*
 * Decides which product tours a user should see, serves the slides of a tour, records each user's
 * progress on a tour, and runs the admin actions that publish, restore, copy and mark tours as
 * default. A single shared instance reads tour definitions from a cached TOUR_DETAILS data object
 * and matches them with the user's TOUR_PROGRESS rows. The resulting module names are filtered by
 * the user's roles and held per user in an LRU cache, which updateUserTourProgress clears for that
 * user. Slide text for module tours is pulled from HTML files on disk and kept in
 * moduleToursCache. Admin actions go through the v3 API helpers in SDPAPIUtil, with bulk slide
 * deletes sent straight through ResourcesUtil, and the ISDRAFT flag keeps draft slides apart from
 * published ones.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product Tour util class.
 *
 */
public class ProductTourUtil {

    /**
     * The one shared instance handed out by getInstance; since the constructor is private,
     * moduleToursCache is shared by every caller of this class.
     */
    private static final ProductTourUtil INSTANCE = new ProductTourUtil();
    /**
     * Name of the LRU cache that holds each user's list of tour modules, keyed by user id;
     * getUserToursToLoad fills an entry and updateUserTourProgress clears it.
     */
    private static final String USER_MODULE_TOURS = "USER_MODULE_TOURS";
    /**
     * Slide text cache: a module key such as Requests_sc maps to a map of slide name to the HTML
     * taken from that module's slides file. Only getTourSlideDetails reads and writes it, and
     * nothing in this class removes entries, so each slide is read from disk once per module key
     * for the life of the instance.
     */
    private Map moduleToursCache = new HashMap();

    private ProductTourUtil() {
    }

    public static ProductTourUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Picks the language code used to match SSP tours for a requester. With localization on, the
     * user's stored locale wins; failing that, the thread's locale, then the locale ResourcesUtil
     * holds for the user, is converted to SDP form and its language tag has hyphens turned into
     * underscores, so en-US becomes en_US. With localization off the answer is always en_US.
     */
    public String getRequesterDefaultTourLanguage(Long userId) throws Exception {
        String lang = "";
        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
            lang = ResourcesUtil.getInstance().getUserLocale(userId);
            if (lang == null) {
                Locale locale = MDHThreadLocal.getLocale();
                if (locale == null) {
                    locale = ResourcesUtil.getInstance().getLocale(userId);
                }
                lang = StringUtils.replace(ResourcesUtil.getInstance().convertLocaleForSDP(locale).toLanguageTag(), "-", "_");
            }
            // Applied after the lookup above, so when IS_OVERWRITE is the string true every user
            // gets the system LANGUAGE whatever their own locale; any other value, null included,
            // keeps the user's language.
            String is_language_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
            if ("true".equals(is_language_overwrite)) {
                lang = GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "SYSTEM");
            }
        } else {
            lang = "en_US";
        }
        return lang;
    }

    /**
     * Returns the modules whose tours should be shown to the user, cached per user.
     */
    public JSONArray getUserToursToLoad(Long userId) throws Exception {
        // Technicians keep an empty language, so only requesters can match an SSP tour by its
        // language; for them the code comes from getRequesterDefaultTourLanguage.
        JSONArray tourArray = new JSONArray();
        String lang = "";
        if (!ServiceDeskUtil.getInstance().isTechnician()) {
            lang = getRequesterDefaultTourLanguage(userId);
        }
        // A cached list is used only when it is non-empty, so an empty result is rebuilt on every
        // call. Cached lists still pass through the role filter, so a change of roles takes effect
        // without clearing the cache.
        JSONArray userModuleTours = (JSONArray) CacheUtil.getFromLRUCache(USER_MODULE_TOURS, userId);
        if (userModuleTours != null && !userModuleTours.isEmpty()) {
            return checkIfModuleAccessibleForUser(userModuleTours);
        }
        try {
            JSONArray addedToursArray = getAddedToursJSON();
            int added_tours_len = addedToursArray.length();
            if (added_tours_len > 0) {
                // All progress rows of this user, searched below once per tour.
                DataObject userTourObj = getUserTourProgressObj(userId);
                // SSP tours are not added inside the loop: these four flags record, across all SSP
                // tours, whether a tour in the user's own language or a default tour exists and
                // whether it is due, and the choice is made after the loop.
                boolean isLangTourAvailable = false;
                boolean isDefaultTourAvailable = false;
                boolean isLangTourViewable = false;
                boolean isDefaultTourViewable = false;
                for (int i = 0; i < added_tours_len; i++) {
                    JSONObject tourObj = addedToursArray.getJSONObject(i);
                    Long tourId = tourObj.getLong("id");
                    String tourModule = tourObj.getString("module");

                    // Each tour is matched to the user's progress row by TOURID; a null row means
                    // the user has never opened that tour, which picks the branches further down.
                    Criteria tourCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId, 0);
                    Row tourProgressRow = userTourObj.getRow("TOUR_PROGRESS", tourCrit);
                    if (tourProgressRow != null) {
                        String tour_state = (String) tourProgressRow.get("TOUR_STATE");
                        Long last_viewed_time = (Long) tourProgressRow.get("VIEWED_TIME");
                        Long current_time = new Long(System.currentTimeMillis());
                        if (tourModule.equals("SSP")) {
                            // An SSP tour counts only when it is published, enabled, and either in
                            // the user's language or marked default.
                            if (tourObj.getBoolean("is_published") && tourObj.getBoolean("status") && (lang.equals(tourObj.getString("lang")) || tourObj.getBoolean("is_default"))) {
                                if (!"Finished".equalsIgnoreCase(tour_state)) {
                                    // The wait between showings comes from the global config
                                    // SSP_Tour/waiting_time in milliseconds, falling back to
                                    // 604800000 when unset. A value that is not a number throws
                                    // and ends the loop through the catch below.
                                    String waitingTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "waiting_time");
                                    if (waitingTime == null) {
                                        waitingTime = "604800000";
                                    }
                                    Long waitTime = Long.parseLong(waitingTime);
                                    // Times are compared in whole seconds. With the fallback,
                                    // 604800000 / 1000 = 604800, so the tour is due once more than
                                    // 604800 seconds have passed since VIEWED_TIME. A waitTime of
                                    // -1 stops an opened, unfinished SSP tour from being offered
                                    // again; the explicit check is needed because -1 / 1000 is 0
                                    // in integer division, which any positive gap would exceed.
                                    if (((current_time - last_viewed_time) / 1000 > (waitTime / 1000)) && waitTime != -1) {
                                        if (lang.equals(tourObj.getString("lang"))) {
                                            isLangTourViewable = true;
                                        } else {
                                            isDefaultTourViewable = true;
                                        }
                                    }
                                }
                                // Availability is recorded even for finished or not yet due tours,
                                // so a finished language tour still keeps the default tour from
                                // being offered after the loop.
                                if (lang.equals(tourObj.getString("lang"))) {
                                    isLangTourAvailable = true;
                                } else {
                                    isDefaultTourAvailable = true;
                                }
                            }
                        } else {
                            // Other module tours come back when unfinished and last viewed more
                            // than 30 * 24 * 60 * 60 = 2592000 seconds ago; finished ones never
                            // come back.
                            if (!("Finished".equalsIgnoreCase(tour_state)) && ((current_time - last_viewed_time) / 1000 > (30 * 24 * 60 * 60))) {
                                // Both request variants are reported as requests, the name that
                                // checkIfModuleAccessibleForUser checks.
                                if ("Requests_inc".equals(tourModule) || "Requests_sc".equals(tourModule)) {
                                    tourModule = "requests";
                                }
                                tourArray.put((tourModule));
                            }
                        }
                    } else if (tourModule.equals("SSP")) {
                        // No progress row means the user never opened this tour, so a qualifying
                        // SSP tour is both available and due at once.
                        if (tourObj.getBoolean("is_published") & tourObj.getBoolean("status") && (lang.equals(tourObj.getString("lang")) || tourObj.getBoolean("is_default"))) {
                            if (lang.equals(tourObj.getString("lang"))) {
                                isLangTourViewable = true;
                                isLangTourAvailable = true;
                            } else {
                                isDefaultTourAvailable = true;
                                isDefaultTourViewable = true;
                            }
                        }
                    } else {
                        // A non-SSP tour the user has never opened is always offered.
                        if ("Requests_inc".equals(tourModule) || "Requests_sc".equals(tourModule)) {
                            tourModule = "requests";
                        }
                        tourArray.put(tourModule);

                    }
                }
                // A tour in the user's language takes precedence: if one qualified, only its due
                // flag matters and the default tour is ignored. The default is offered only when
                // no language tour qualified, both its flags are set and localization is
                // supported. Example: lang fr_FR with only an unopened default SSP tour sets both
                // default flags, so SSP is added.
                if (isLangTourAvailable) {
                    if (isLangTourViewable) {
                        tourArray.put("SSP");
                    }
                } else if (isDefaultTourAvailable && isDefaultTourViewable && ResourcesUtil.getInstance().isLocalizationSupported()) {
                    tourArray.put("SSP");
                }

            }
        } catch (Exception e) {
            // Any failure in the loop is only logged; the modules collected before it are still
            // cached and returned below.
            e.printStackTrace();
        }
        // The cache entry is registered against TOUR_PROGRESS and TOUR_DETAILS, the two tables its
        // content is derived from.
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("TOUR_PROGRESS");
        tableNames.add("TOUR_DETAILS");
        CacheUtil.addToLRUCache(USER_MODULE_TOURS, userId, tourArray, tableNames);
        return checkIfModuleAccessibleForUser(tourArray);
    }

    /**
     * Loads every TOUR_PROGRESS row of the user, reached through a join from TOUR_DETAILS, as one
     * data object that getUserToursToLoad searches per tour. Returns null when the query throws.
     */
    private DataObject getUserTourProgressObj(Long userId) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
            sql.addJoin(new Join("TOUR_DETAILS", "TOUR_PROGRESS", new String[]{"TOURID"}, new String[]{"TOURID"}, 1));
            sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, 0));
            return ResourcesUtil.getInstance().get(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Drops module names the user may not open: Dashboard, Release, Problems, Change, Projects,
     * Solutions, Assets, spaces, cmdb and requests each need a role or setting, while any other
     * name, such as Home or SSP, passes unchanged. The input array is left as it is; a copy is
     * filtered and returned.
     */
    private JSONArray checkIfModuleAccessibleForUser(JSONArray modules) throws Exception {
        JSONArray accessible_modules = new JSONArray(modules);
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (modules == null) {
            return modules;
        }
        ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
        int moduleCount = modules.length();
        // Walks from the end because removals are made by index on the copy, which starts in the
        // same order; removing a later index never shifts an earlier one still to be checked.
        for (int i = moduleCount - 1; i >= 0; i--) {
            String module = modules.getString(i);
            boolean shouldRemove = false;

            switch (module) {
            case "Dashboard":
                shouldRemove = !ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab();
                break;
            case "Release":
                shouldRemove = !sdutil.isUserContainsRole("ViewReleases");
                break;
            case "Problems":
                shouldRemove = !sdutil.isUserContainsRole("ViewProblems");
                break;
            case "Change":
                shouldRemove = !sdutil.isUserContainsRole("ViewChanges");
                break;
            case "Projects":
                // Projects go through checkIfUserHasRole so project roles are resolved; holding
                // any one of these four roles keeps the module.
                JSONArray roles_allowed = new JSONArray(Arrays.asList("ViewProject", "EditProject", "Project Admin", "SDAdmin"));
                Map portals = new HashMap();
                // The portal map holds only the current helpdesk, so roles held in other helpdesks
                // do not count here.
                portals.put(MDHThreadLocal.getHelpdesk(), MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
                shouldRemove = !checkIfUserHasRole(MDHThreadLocal.getUserId(), roles_allowed, portals);
                break;
            case "Solutions":
                shouldRemove = !sdutil.isUserContainsRole("ViewSolutions");
                break;
            case "Assets":
                shouldRemove = !sdutil.isUserContainsRole("ViewInventoryWS");
                break;
            case "spaces":
                // spaces is kept only in a portal whose short name is facility, and only for an
                // SDAdmin.
                shouldRemove = !"facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) || !sdUtil.isUserContainsRole("SDAdmin");
                break;
            case "cmdb":
                shouldRemove = !sdUtil.isUserContainsRole("SDAdmin");
                break;
            case "requests":
                // requests stays when the user has HelpdeskConfig or SDAdmin.
                shouldRemove = !sdUtil.isUserContainsRole("HelpdeskConfig") && !sdUtil.isUserContainsRole("SDAdmin");
                break;
            default:
                break;
            }

            if (shouldRemove) {
                accessible_modules.remove(i);
            }
        }

        return accessible_modules;
    }

    /**
     *
     * @return returns the list of modules to load
     */
    private ArrayList<String> getUserModules() {
        // Lists the TOUR_DETAILS MODULE values that apply to the logged-in user, used as the
        // filter in getAddedToursJSON. Technicians get Home, each enabled module from the map
        // below and one request variant; requesters get only SSP; any other user, or a failure,
        // gives an empty list.
        ArrayList<String> modules = new ArrayList<String>();
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            /*Tech Mode*/
            if (sdUtil.getUserType().equals("Technician") && (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.IS_HELP_VIDEOS_ENABLED)) {
                modules.add("Home");
                // Keys are tour module names and values are the module names passed to
                // isModuleEnabled. The key order of this map is not fixed, which does not matter
                // because the list is only used as a set of values.
                JSONObject mod = new JSONObject().put("Change", "ChangeModule")
                        .put("Projects", "Projects")
                        .put("Release", ServiceDeskUtil.RELEASE_MODULE)
                        .put("Dashboard", "Dashboard")
                        .put("Assets", "Assets")
                        .put("Problems", "ProblemModule")
                        .put("Solutions", "Solutions")
                        .put("cmdb", "CMDBModule")
                        .put("spaces", "Space");
                for (String module : mod.keySet()) {
                    if (sdUtil.isModuleEnabled(mod.getString(module))) {
                        modules.add(module);
                    }
                }
                // Exactly one request tour is chosen: Requests_sc when the service catalog is
                // enabled, Requests_inc otherwise.
                if (sdUtil.isModuleEnabled("Requests")) {
                    if (sdUtil.isModuleEnabled("ServiceCatalog")) {
                        modules.add("Requests_sc");
                    } else {
                        modules.add("Requests_inc");
                    }
                }
            } else if (sdUtil.isLoggedInUserRequester()) {
                /*Requester Mode*/
                modules.add("SSP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modules;
    }

    /**
     * Turns the cached tour definitions for the user's modules into JSON objects with id and
     * module. Only SSP tours also carry is_published, status (from ISENABLED), lang and
     * is_default, and getUserToursToLoad reads those fields only for SSP.
     */
    private JSONArray getAddedToursJSON() throws Exception {
        JSONArray tourArray = new JSONArray();
        DataObject tourDataObject = getTourDetailsObject();
        List<String> modules = getUserModules();
        // Narrows the cached data object in memory by MODULE against the module names above,
        // without a new query.
        tourDataObject = tourDataObject.getDataObject("TOUR_DETAILS", new Criteria(Column.getColumn("TOUR_DETAILS", "MODULE"), modules.toArray(), 8));

        if (tourDataObject != null && tourDataObject.containsTable("TOUR_DETAILS")) {
            Iterator tourItr = tourDataObject.getRows("TOUR_DETAILS");
            while (tourItr.hasNext()) {
                JSONObject tourObj = new JSONObject();
                Row tourRow = (Row) tourItr.next();
                Long tourId = (Long) tourRow.get("TOURID");
                String tourModule = (String) tourRow.get("MODULE");
                tourObj.put("id", tourId);
                tourObj.put("module", tourModule);
                if (tourModule.equals("SSP")) {
                    tourObj.put("is_published", tourRow.getBoolean("ISPUBLISHED"));
                    tourObj.put("status", tourRow.getBoolean("ISENABLED"));
                    tourObj.put("lang", tourRow.getString("LANGUAGE"));
                    tourObj.put("is_default", tourRow.getBoolean("ISDEFAULT"));
                }
                tourArray.put(tourObj);
            }
        }
        return tourArray;
    }

    /**
     * Returns all tour definitions, read once and kept in the global cache under TOUR_DETAILS,
     * registered against that table. If the query fails the error is logged and null is returned
     * without caching.
     */
    private DataObject getTourDetailsObject() throws Exception {
        DataObject tourDetailsObj = (DataObject) CacheUtil.getFromCache("TOUR_DETAILS");
        if (tourDetailsObj == null) {
            try {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
                sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID"));
                sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "MODULE"));
                sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "LANGUAGE"));
                sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISPUBLISHED"));
                sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISENABLED"));
                sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISDEFAULT"));
                tourDetailsObj = ResourcesUtil.getInstance().get(sql);
                ArrayList list = new ArrayList(1);
                list.add("TOUR_DETAILS");
                CacheUtil.addToCache("TOUR_DETAILS", tourDetailsObj, list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tourDetailsObj;
    }

    /**
     * check if a tour is the SSP (requester) tour.
     *
     * @param tour_id tour id
     * @return boolean value
     */
    public Boolean checkIfTourIsSSP(Long tour_id) {
        // Scans every tour row and keeps the TOURID of the last SSP row met, so when several SSP
        // tours exist only that one compares equal. Objects.equals accepts nulls: with no SSP row,
        // the result is true only when tour_id is null.
        Long SSPtour = null;
        try {
            DataObject tours = getTourDetailsObject();
            Iterator iter = tours.getRows("TOUR_DETAILS");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                if ("SSP".equals(row.getString("MODULE"))) {
                    SSPtour = row.getLong("TOURID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Objects.equals(SSPtour, tour_id);
    }

    /**
     * Get the slide details of a tour. Module tours take their slide content
     * from the custom slides html file of the module.
     *
     * @param tourId Tourid
     * @return JSONArray JSONArray object with slide details
     * @throws Exception
     */
    public JSONArray getTourSlideDetails(Long tourId) throws Exception {
        // The tour lookup sits outside the try, so an unknown tour id, which yields an empty
        // object, throws from getString here instead of returning an empty array.
        JSONArray slideArray = new JSONArray();
        JSONObject tour_details = validateTourIdAndGetHelpdeskId(tourId);
        // A tour bound to a helpdesk is served through the slide_detail list API, ascending by
        // order and limited to the first 100 slides, and returned as the API gives it, without the
        // role filter or file content below.
        boolean isInstanceTour = tour_details.has("helpdeskId");
        Boolean isModuleTour = tour_details.getString("description").equals("MODULE_TOUR");
        String module = tour_details.getString("module");
        try {
            if (isInstanceTour) {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "order");
                listInfo.put("sort_order", "A");
                listInfo.put("start_count", 0);
                listInfo.put("row_count", 100);

                APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, Boolean.FALSE, Boolean.FALSE).result;
                JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
                return resultJSON;
            }

            // Other tours read SLIDE_DETAILS directly, sorted by ORDERID ascending.
            SelectQueryImpl sql;
            sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
            sql.addJoin(new Join("TOUR_DETAILS", "SLIDE_DETAILS", new String[]{"TOURID"}, new String[]{"TOURID"}, 1));
            sql.addSelectColumn(Column.getColumn("SLIDE_DETAILS", "*"));

            sql.setCriteria(new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, 0));
            sql.addSortColumn(new SortColumn(Column.getColumn("SLIDE_DETAILS", "ORDERID"), true));
            DataObject slideObj = DataAccessUtil.getInstance().get(sql);
            String slide_html = "";
            if (isModuleTour) {
                String fname = "slides.html";
                if ("Requests_inc".equals(module) || "Requests_sc".equals(module)) {
                    fname = "Requests_sc".equals(module) ? "scatalog_slides.html" : "slides.html";
                    module = "Requests";
                }
                String fpath = SDDataManager.getInstance().getRootDir() + File.separator + "custom" + File.separator
                        + "ProductTour" + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(module) + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(fname);
                slide_html = CommonUtil.getInstance().readFile(fpath);
            }
            if (slideObj.containsTable("SLIDE_DETAILS")) {
                Iterator itr = slideObj.getRows("SLIDE_DETAILS");
                while (itr.hasNext()) {
                    Row slideRow = (Row) itr.next();
                    JSONObject slideJSON = new JSONObject();
                    try {
                        // Column values are copied as they are; org.json drops a key whose value
                        // is null, so a slide with no ROLES has no roles key and skips the role
                        // filter below.
                        slideJSON.put("order", slideRow.get("ORDERID"));
                        slideJSON.put("tour", new JSONObject().put("id", slideRow.get("TOURID")));
                        slideJSON.put("roles", slideRow.get("ROLES"));
                        slideJSON.put("id", slideRow.get("SLIDEID"));
                        slideJSON.put("name", slideRow.get("NAME"));
                        slideJSON.put("title", slideRow.get("TITLE"));
                        slideJSON.put("description", slideRow.get("DESCRIPTION"));
                        slideJSON.put("link", slideRow.get("LINK"));
                        slideJSON.put("is_draft", slideRow.get("ISDRAFT"));
                        slideJSON.put("type", slideRow.get("TYPE"));
                        slideJSON.put("alignment", slideRow.get("ALIGNMENT"));
                        if (slideRow.get("MEDIAID") != null) {
                            slideJSON.put("mediaid", slideRow.get("MEDIAID"));
                        }

                        // For module tours the stored DESCRIPTION is replaced by the slide's
                        // section of the HTML file, and no_header is set.
                        if (isModuleTour) {
                            slideJSON.put("no_header", true);
                            String slidename = slideRow.getString("NAME");
                            // For request tours the cache key follows the current ServiceCatalog
                            // setting, not the tour's own module value, which was changed to
                            // Requests above.
                            String cacheKey = module;
                            if ("Requests".equals(cacheKey)) {
                                cacheKey = ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") ? "Requests_sc" : "Requests_inc";
                            }
                            // The first use of a slide name reads its text from slide_html through
                            // getSlideContent and stores it; later calls reuse the stored text, so
                            // edits to the file are not seen once a slide is cached.
                            if (moduleToursCache.containsKey(cacheKey)) {
                                HashMap moduleCache = (HashMap) moduleToursCache.get(cacheKey);
                                if (moduleCache.containsKey(slidename)) {
                                    String slideContent = (String) moduleCache.get(slidename);
                                    slideJSON.put("description", slideContent);
                                } else {
                                    String slideContent = getSlideContent(slide_html, slidename);
                                    moduleCache.put(slidename, slideContent);
                                    slideJSON.put("description", slideContent);
                                }
                            } else {
                                HashMap module_slides = new HashMap();
                                String slideContent = getSlideContent(slide_html, slidename);
                                module_slides.put(slidename, slideContent);
                                moduleToursCache.put(cacheKey, module_slides);
                                slideJSON.put("description", slideContent);
                            }
                        }
                    } catch (Exception e) {
                        // A failure while filling one slide is logged, and the partly filled slide
                        // still goes through the role check below.
                        e.printStackTrace();
                    }
                    // ROLES of a module tour slide is parsed as a JSON array of role names: an
                    // empty array shows the slide to everyone, otherwise the user needs one of the
                    // roles in any portal they can access. Slides of other tours are always kept.
                    if (isModuleTour && slideJSON.has("roles")) {
                        JSONArray roles = new JSONArray(slideJSON.getString("roles"));
                        if (roles.isEmpty() || checkIfUserHasRole(MDHThreadLocal.getUserId(), roles, MDHSettings.getInstance().getAccessiblePortals(MDHThreadLocal.getUserId()))) {
                            slideArray.put(slideJSON);
                        }

                    } else {
                        slideArray.put(slideJSON);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return slideArray;
    }

    /**
     * Returns the inner HTML of the first custom-slide element whose data-slide-name equals the
     * trimmed slidename. A null name, a name over 100 characters, or no match gives an empty
     * string.
     */
    private String getSlideContent(String slide_html, String slidename) {
        if (slidename == null || slidename.length() > 100) {
            return "";
        }
        // Pattern.quote makes characters such as a dot or a bracket in the name match literally.
        String safeSlideName = Pattern.quote(slidename.trim());
        // The tag needs whitespace after custom-slide, may carry other attributes on either side
        // of data-slide-name, and the lazy group stops at the first closing tag. Example: an
        // element with class s and data-slide-name intro that wraps Hi yields Hi for the name
        // intro.
        Pattern pattern = Pattern.compile(
                "<custom-slide\\s+[^>]*data-slide-name=\"" + safeSlideName + "\"[^>]*>([\\s\\S]*?)<\\/custom-slide>",
                Pattern.DOTALL
        );

        Matcher matcher = pattern.matcher(slide_html);
        String slideContent = "";
        if (matcher.find()) {
            slideContent = matcher.group(1);
        }
        return slideContent;
    }

    /**
     * Returns true as soon as any role in roles holds for userID in any helpdesk whose id is a key
     * of portals; the map values are not read. Empty roles or portals, or any exception, give
     * false.
     */
    public Boolean checkIfUserHasRole(Long userID, JSONArray roles, Map portals) {
        Boolean result = false;
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            /*===================== Change the context if user have multiple helpdesk. ==========================================*/
            ArrayList<String> PROJECT_ROLES = new ArrayList<>(Arrays.asList("Project Admin", "Project Manager", "Team Leader", "Team Member", "ViewProject", "EditProject", "AddProject", "DeleteProject"));
            for (Object helpdeskid : portals.keySet()) {
                // The role checks below read the helpdesk from MDHThreadLocal, so it must point at
                // the portal being tested.
                MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
                for (Object roleObj : roles) {/*==== Atleast match one role.  ==============================*/
                    String role = (String) roleObj;
                    // SDOrgAdmin is answered for the organization as a whole, not for userID.
                    if ("SDOrgAdmin".equals(role)) {
                        result = MDHSettings.getInstance().isOrganizationAdmin();
                    } else if (PROJECT_ROLES.contains(role) && sdUtil.isServiceDeskBuild()) {
                        ArrayList<String> IMPLIED_ROLES = new ArrayList<>(Arrays.asList("ViewProject", "EditProject", "AddProject", "DeleteProject"));
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        // ViewProject, EditProject, AddProject and DeleteProject are permissions:
                        // the user passes if their default project role is among the roles granted
                        // that permission. A user with no default project role leaves result
                        // false, since any earlier true would already have returned.
                        if (IMPLIED_ROLES.contains(role)) {
                            ArrayList permitted_roles = sdpBridge.getRolesWithPermission(role);// Returns the list of project roles which is given permission.
                            Long user_project_role = sdpBridge.getUserDefaultProjectRole(userID);
                            if (user_project_role != null) {// if role vs user has projectroles then only return either have permission or not.
                                result = permitted_roles.contains(user_project_role);
                            }
                        } else {// else it is a role check via string.
                            // Project Admin, Project Manager, Team Leader and Team Member are
                            // compared by name with the user's default project role.
                            result = sdpBridge.getUserDefaultProjectRoleString(userID).equals(role);
                        }
                    } else {
                        result = sdUtil.isUserContainsRole(role, userID);
                    }
                    if (result) { // if equals break the loops and return result.
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, the early return included, so the caller's helpdesk context is
            // put back.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
        return false;
    }

    /**
     * get user tour progess object.
     *
     * @param tourId tour id
     * @param userId user id
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getUserTourProgessObj(Long tourId, Long userId) throws Exception {
        // Returns the user's progress on one tour as API-style JSON, or null when there is no row
        // or the query fails. current_time is sent beside viewed_time so the client can measure
        // the gap against the server clock.
        JSONObject progressObj = null;
        try {
            SelectQueryImpl sql;
            sql = new SelectQueryImpl(Table.getTable("TOUR_PROGRESS"));
            sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "*"));
            Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId, 0);
            crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, 0));
            sql.setCriteria(crit);
            DataObject userProgressObj = DataAccess.get(sql);
            if (userProgressObj.containsTable("TOUR_PROGRESS")) {
                progressObj = new JSONObject();
                Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
                progressObj.put("id", progressRow.get("PROGRESSID"));
                progressObj.put("duration", progressRow.get("DURATION"));
                progressObj.put("tour_state", progressRow.get("TOUR_STATE"));
                progressObj.put("last_slide", new JSONObject().put("id", progressRow.get("LAST_SLIDEID")));
                progressObj.put("tour", new JSONObject().put("id", progressRow.get("TOURID")));
                progressObj.put("viewed_time", SDPAPIUtil.getDateTimeObject(progressRow.get("VIEWED_TIME")));
                progressObj.put("current_time", SDPAPIUtil.getDateTimeObject(Long.valueOf(System.currentTimeMillis())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progressObj;
    }

    /**
     * Increment the view count of a tour.
     *
     * @param tourId tour_id
     */
    public void updateTourViews(Long tourId) {
        // Reads the tour through the GET API, adds one to its views, and writes back only views
        // and id through the update API tagged tour_views_edit. Failures are logged and not passed
        // on.
        try {
            JSONObject inputData = new JSONObject();
            inputData.put("id", tourId);
            APIRequest responce = SDPAPIUtil.invokeGetAPI("tour_detail", tourId, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
            JSONObject tour_detail = responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail");
            Long views;
            if (tour_detail.get("views") == null) {
                views = 1L;
            } else {
                views = tour_detail.getLong("views") + 1L;
            }
            inputData = new JSONObject();
            inputData.put("views", views);
            inputData.put("id", tourId);

            HashMap operations = new HashMap<>();
            operations.put("convenienceOperationName", "tour_views_edit");
            APIResult apiResult = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, null, inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, operations, Boolean.FALSE, Boolean.TRUE).result;
            EntityOrRelationshipResponse er = apiResult.er;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * method to publish the tour.
     *
     * @param tourId id
     * @return APIResult
     */
    public APIResult publishTour(Long tourId) {
        // Turns a tour's draft slides into its published set. The order matters: published slides
        // are deleted first, then enabled drafts are promoted, the tour is stamped, and the drafts
        // still left are deleted. Returns the update result with a success or failure message, or
        // null if anything throws.
        APIResult response = null;
        try {
            // delete the all slides which is not saved as draft.
            Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, 0);
            cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), Boolean.FALSE, 0));
            ResourcesUtil.getInstance().delete(cri);
            // Lists the enabled draft slides of this tour, ascending by order, up to 50.
            JSONObject listInfo = new JSONObject();
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "is_draft");
            searchCriteria.put("condition", "=");
            searchCriteria.put("values", true);

            JSONArray child_cri = new JSONArray();
            JSONObject tour = new JSONObject();
            tour.put("id", tourId);
            child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tour).put("logical_operator", "AND"));
            child_cri.put(new JSONObject().put("field", "is_enabled").put("condition", "=").put("value", true).put("logical_operator", "AND"));
            searchCriteria.put("children", child_cri);

            listInfo.put("search_criteria", searchCriteria);
            listInfo.put("sort_field", "order");
            listInfo.put("sort_order", "A");
            listInfo.put("start_count", 0);
            listInfo.put("row_count", 50);

            APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, Boolean.FALSE, Boolean.FALSE).result;
            JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
            int jsonlen = resultJSON.length();
            // Each listed draft becomes published and gets a gapless order from 1, so drafts at
            // orders 2, 5 and 9 end up at 1, 2 and 3.
            for (int i = 0; i < jsonlen; i++) {
                JSONObject inputData = new JSONObject();
                inputData.put("is_draft", false);
                inputData.put("order", i + 1);
                SDPAPIUtil.invokeUpdateAPI("slide_detail", Long.valueOf(resultJSON.getJSONObject(i).getLong("id")), "/tour_details/" + tourId + "/slide_details/" + resultJSON.getJSONObject(i).getLong("id"), inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE);
            }

            // The tour is marked published with no pending draft, its view count restarts at 0,
            // and the publish time and current user are recorded as small JSON objects.
            JSONObject inputData = new JSONObject();
            inputData.put("is_published", true);
            inputData.put("has_draft", false);
            inputData.put("published_time", new JSONObject("{'value':" + TimeZoneUtil.getInstance().getCurrentTimeInISTMillis() + "}"));
            inputData.put("published_by", new JSONObject("{'id':" + ServiceDeskUtil.getInstance().getUserId() + "}"));
            inputData.put("views", 0);
            inputData.put("id", tourId);
            HashMap operations = new HashMap<>();
            operations.put("convenienceOperationName", "tour_published_edit");
            APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, operations, Boolean.FALSE, Boolean.TRUE);
            EntityMessages em = new EntityMessages();
            // Promoted slides are no longer drafts, so this removes only drafts that were not
            // promoted above, such as disabled ones or those past the first 50.
            cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, 0);
            cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), Boolean.TRUE, 0));
            ResourcesUtil.getInstance().delete(cri);
            if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.home.ssp.customization.msg.publishsuccess");
            } else {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
            }
            request.er.addMessages(em);
            response = new APIResult(request.er);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Makes this tour the default of its module: a disabled tour is rejected, the current default
     * of the same module is cleared, and this tour is set. The SDPAPIException thrown for a
     * disabled tour is caught below like any failure, which attaches a failed message to the
     * current API request.
     */
    public APIResult makeTourAsDefault(Long tourId) {
        APIResult result = null;
        EntityMessages em = new EntityMessages();
        try {
            JSONObject inputData = new JSONObject();
            inputData.put("id", tourId);
            NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo;
            APIRequest responce = SDPAPIUtil.invokeGetAPI("tour_detail", tourId, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
            String module = responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getString("module");
            if (!responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getBoolean("is_enabled")) {
                throw new SDPAPIException("api.invalid.input", 4001, "is_enabled");
            }
            JSONObject listInfo = new JSONObject();
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "module");
            searchCriteria.put("condition", "is");
            searchCriteria.put("values", module);

            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "is_default").put("condition", "=").put("value", true).put("logical_operator", "AND"));
            searchCriteria.put("children", child_cri);
            listInfo.put("search_criteria", searchCriteria);

            APIResult apiresult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, Boolean.FALSE, Boolean.FALSE).result;
            JSONArray tours = apiresult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
            // Only the first default found is cleared.
            if (tours.length() > 0) {
                inputData = new JSONObject();
                inputData.put("is_default", false);
                Long defalutTourId = tours.getJSONObject(0).getLong("id");
                SDPAPIUtil.invokeUpdateAPI("tour_detail", defalutTourId, null, inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE);
            }
            inputData = new JSONObject();
            inputData.put("is_default", true);
            HashMap operations = new HashMap<>();
            operations.put("convenienceOperationName", "tour_mark_as_default_edit");
            SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, null, inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE);
            inputData = new JSONObject();
            // Success is judged by a fresh GET of the tour, not by the update calls above.
            APIRequest request = SDPAPIUtil.invokeGetAPI("tour_detail", tourId, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
            if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.updatedsuccessfully");
            } else {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
            }
            request.er.addMessages(em);
            result = new APIResult(request.er);
        } catch (Exception e) {
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
            APIRequest apirequest = APIContext.getAPIRequest();
            apirequest.er.addMessages(em);
            result = new APIResult(apirequest.er);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Restore default tours from backup(JSON file), also delete all slides which associated with tour.
     *
     * @param tourId tour id
     * @return APIResult
     */
    public APIResult restorDefault(Long tourId) {
        // Replaces every slide of the tour with the set in conf/Helpdesk/default_slides.json under
        // the root directory, then marks the tour published with no draft. Returns the update
        // result with a message, or null if any step throws.
        try {
            JSONObject listInfo = new JSONObject();
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "tour.id");
            searchCriteria.put("condition", "=");
            searchCriteria.put("values", tourId);
            listInfo.put("search_criteria", searchCriteria);
            listInfo.put("start_index", 1);
            listInfo.put("row_count", 100);
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, Boolean.FALSE, Boolean.FALSE).result;
            apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
            Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, 0);
            // Deletes every slide of the tour, draft or published, before the defaults are added.
            ResourcesUtil.getInstance().delete(cri);
            JSONArray slides = CommonUtil.getInstance().readJSONArrayFile(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "Helpdesk" + File.separator + "default_slides.json");
            int slide_len = slides.length();
            JSONObject tour = new JSONObject().put("id", tourId);
            for (int index = 0; index < slide_len; index++) {
                slides.getJSONObject(index).put("tour", tour);
                // Each default slide's link is tied to a stored media file: MediaDetails rows
                // joined with their FileInfo paths are read, and the row whose PATH is matched
                // against the link gives the MEDIAID set as slide_image. The same query runs once
                // per slide.
                SelectQuery sql = new SelectQueryImpl(Table.getTable("MediaDetails"));
                sql.addSelectColumn(Column.getColumn("MediaDetails", "FILEID"));
                sql.addSelectColumn(Column.getColumn("MediaDetails", "MEDIAID"));
                sql.addSelectColumn(Column.getColumn("FileInfo", "FILEID"));
                sql.addSelectColumn(Column.getColumn("FileInfo", "PATH"));
                sql.addJoin(new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, 1));
                DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
                Long mediaId = null;
                if (dObj.containsTable("MediaDetails")) {
                    cri = new Criteria(Column.getColumn("FileInfo", "PATH"), slides.getJSONObject(index).getString("link"), 11);
                    Row row = dObj.getRow("MediaDetails", cri);
                    mediaId = (Long) row.get("MEDIAID");
                    JSONObject slide_image = new JSONObject();
                    slide_image.put("id", mediaId);
                    slides.getJSONObject(index).put("slide_image", slide_image);
                }
            }
            NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo;
            // All default slides are added in one bulk call under the tour.
            apiResult = SDPAPIUtil.invokeBulkAddAPI("slide_detail", "tour_details/" + tourId + "/slide_details", slides, null, false, false, false, false, null, false, Boolean.TRUE).result;
            JSONObject inputData = new JSONObject();
            inputData.put("has_draft", false);
            inputData.put("is_published", true);
            HashMap operations = new HashMap<>();
            operations.put("convenienceOperationName", "tour_restore_default_edit");
            APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, operations, Boolean.FALSE, Boolean.TRUE);
            EntityMessages em = new EntityMessages();
            if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.updatedsuccessfully");
            } else {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
            }
            request.er.addMessages(em);
            return new APIResult(request.er);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Restore published slide
     *
     * @param tourId tour id
     * @return APIResult
     */
    public APIResult restorePublished(Long tourId) {
        // Discards pending edits: deletes the tour's draft slides, leaving the published ones, and
        // clears has_draft. Returns the update result with a message, or null if anything throws.
        try {
            JSONObject listInfo = new JSONObject();
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "tour");
            searchCriteria.put("condition", "is");
            searchCriteria.put("values", new JSONObject().put("id", tourId));
            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "is_draft").put("condition", "=").put("value", true).put("logical_operator", "AND"));
            searchCriteria.put("children", child_cri);

            listInfo.put("search_criteria", searchCriteria);
            listInfo.put("start_count", 0);
            listInfo.put("row_count", 50);
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, Boolean.FALSE, Boolean.FALSE).result;
            apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
            Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId, 0);
            cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), Boolean.TRUE, 0));
            ResourcesUtil.getInstance().delete(cri);

            JSONObject inputData = new JSONObject();
            inputData.put("has_draft", false);

            HashMap operations = new HashMap<>();
            operations.put("convenienceOperationName", "tour_restore_published_edit");
            APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, operations, Boolean.FALSE, Boolean.TRUE);
            EntityMessages em = new EntityMessages();
            if (SDPAPIUtil.isAPICallSuccessfull(request)) {
                em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.updatedsuccessfully");
            } else {
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.failed");
            }
            request.er.addMessages(em);
            return new APIResult(request.er);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the tour's published slides as new draft slides, ascending by order, up to 50. When
     * slideId is given that slide is left out, and when orderId is given every copied slide above
     * it moves down one place to close the gap. Example: orderId 3 with published orders 1, 2, 4
     * and 5 gives drafts at 1, 2, 3 and 4.
     */
    public void copyPublishedSlidesDraft(Long tourId, Long slideId, Long orderId, String action) {
        try {
            JSONObject listInfo = new JSONObject();
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "is_draft");
            searchCriteria.put("condition", "is");
            searchCriteria.put("values", false);
            JSONArray child_cri = new JSONArray();
            JSONObject tour = new JSONObject();
            tour.put("id", tourId);
            child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tour).put("logical_operator", "AND"));
            if (slideId != null) {
                child_cri.put(new JSONObject().put("field", "id").put("condition", "!=").put("value", slideId).put("logical_operator", "AND"));
            }
            searchCriteria.put("children", child_cri);

            listInfo.put("search_criteria", searchCriteria);
            listInfo.put("sort_field", "order");
            listInfo.put("sort_order", "A");
            listInfo.put("start_count", 0);
            listInfo.put("row_count", 50);
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, Boolean.FALSE, Boolean.FALSE).result;

            JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
            int json_len = resultJSON.length();
            for (int index = 0; index < json_len; index++) {
                resultJSON.getJSONObject(index).put("is_draft", true);
                Long publishedSlideOrderId = resultJSON.getJSONObject(index).getLong("order");
                if (orderId != null && publishedSlideOrderId > orderId) {
                    resultJSON.getJSONObject(index).put("order", publishedSlideOrderId - 1);
                }
                // A slide image that is JSON null prints as null and is skipped; otherwise its
                // content-url is removed so only the image reference goes with the new slide.
                if (resultJSON.getJSONObject(index).has("slide_image") && !("null".equals(resultJSON.getJSONObject(index).get("slide_image").toString()))) {
                    resultJSON.getJSONObject(index).getJSONObject("slide_image").remove("content-url");
                }
                // Each copy is added on its own; an exception ends the loop and leaves the copies
                // already added in place.
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("slide_detail", "/tour_details/" + tourId + "/slide_details", resultJSON.getJSONObject(index), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.TRUE);
                apiResult = apiRequest.result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads TOURID, HELPDESKID, DESCRIPTION and MODULE of one tour. The result has tourId only
     * when the tour exists and helpdeskId only when that column is set; an unknown id or a failed
     * query gives an empty object. Callers use helpdeskId to tell helpdesk-bound tours from the
     * rest.
     */
    private JSONObject validateTourIdAndGetHelpdeskId(Long tourId) throws Exception {
        JSONObject tourObj = new JSONObject();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TOUR_DETAILS"));
            sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID"));
            sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "HELPDESKID"));
            sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "DESCRIPTION"));
            sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "MODULE"));
            Criteria ct1 = new Criteria(Column.getColumn("TOUR_DETAILS", "TOURID"), tourId, 0);
            sq.setCriteria(ct1);
            DataObject dObject = DataAccess.get(sq);

            if (dObject.containsTable("TOUR_DETAILS")) {
                Row tourRow = dObject.getRow("TOUR_DETAILS");
                Long dbTourId = (Long) tourRow.get("TOURID");
                Long helpdeskId = (Long) tourRow.get("HELPDESKID");
                tourObj.put("tourId", dbTourId);
                tourObj.put("description", tourRow.getString("DESCRIPTION"));
                tourObj.put("module", tourRow.getString("MODULE"));
                if (helpdeskId != null) {
                    tourObj.put("helpdeskId", helpdeskId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tourObj;
    }

    /**
     * Saves the logged in user's progress on a tour that is not bound to a helpdesk.
     */
    public JSONObject updateUserTourProgress(HttpServletRequest request) throws Exception {

        // Request parameters tourId, last_slide, duration and tour_state arrive as strings; a
        // missing or non-numeric id, slide or duration throws a NumberFormatException, which is
        // logged and gives an empty result. Progress is saved only for a tour that exists and has
        // no helpdeskId.
        JSONObject progressObj = new JSONObject();
        try {
            String tourId = request.getParameter("tourId");
            JSONObject tourObj = validateTourIdAndGetHelpdeskId(new Long(tourId));
            if (tourObj.has("tourId") && !tourObj.has("helpdeskId")) {
                String lastSlideId = request.getParameter("last_slide");
                String duration = request.getParameter("duration");
                String tour_state = request.getParameter("tour_state");
                Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                Long currentTime = new Long(System.currentTimeMillis());
                SelectQueryImpl sql;
                sql = new SelectQueryImpl(Table.getTable("TOUR_PROGRESS"));
                sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "PROGRESSID"));
                sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "USERID"));
                sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "LAST_SLIDEID"));
                sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "VIEWED_TIME"));
                sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "DURATION"));
                sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "TOUR_STATE"));

                Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), new Long(tourId), 0);
                crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId, 0));
                sql.setCriteria(crit);
                // One row per tour and user: an existing row is updated in place, otherwise a new
                // one is added.
                DataObject userProgressObj = DataAccess.get(sql);
                if (userProgressObj.containsTable("TOUR_PROGRESS")) {
                    Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
                    progressRow.set("LAST_SLIDEID", new Long(lastSlideId));
                    // VIEWED_TIME becomes now, which restarts the waiting periods checked in
                    // getUserToursToLoad.
                    progressRow.set("VIEWED_TIME", currentTime);
                    progressRow.set("DURATION", new Long(duration));
                    progressRow.set("TOUR_STATE", tour_state);
                    userProgressObj.updateRow(progressRow);
                    SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(userProgressObj);
                    Long tourProgressId = (Long) progressRow.get("PROGRESSID");
                    progressObj.put("progressId", tourProgressId);
                } else {
                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                    Row row = new Row("TOUR_PROGRESS");
                    row.set("USERID", userId);
                    row.set("TOURID", new Long(tourId));
                    row.set("LAST_SLIDEID", new Long(lastSlideId));
                    row.set("VIEWED_TIME", currentTime);
                    row.set("DURATION", new Long(duration));
                    row.set("TOUR_STATE", tour_state);
                    dobj.addRow(row);
                    dobj = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dobj);
                    Long tourProgressId = (Long) row.get("PROGRESSID");
                    progressObj.put("progressId", tourProgressId);
                }
                ArrayList<String> tableNames = new ArrayList<String>();
                tableNames.add("TOUR_PROGRESS");
                tableNames.add("TOUR_DETAILS");
                // Setting this user's entry to null makes the next getUserToursToLoad miss the
                // cache and rebuild the list with the new progress.
                CacheUtil.updateToLRUCache(USER_MODULE_TOURS, userId, null, tableNames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progressObj;

    }

    /**
     * Finds the SSP tour to show a requester: first an enabled, published SSP tour in the user's
     * language, then, if none and localization is supported, the enabled, published default SSP
     * tour. The first match is returned, or an empty object when none is found or a call fails.
     */
    public JSONObject getRequesterTourDetails(Long userId) {
        JSONObject tourJson = new JSONObject();
        try {
            String lang = getInstance().getRequesterDefaultTourLanguage(userId);
            JSONObject listInfo = new JSONObject();
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "language");
            searchCriteria.put("condition", "is");
            searchCriteria.put("values", lang);
            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "module").put("condition", "=").put("value", "SSP").put("logical_operator", "AND"));
            child_cri.put(new JSONObject().put("field", "is_enabled").put("condition", "=").put("value", true).put("logical_operator", "AND"));
            child_cri.put(new JSONObject().put("field", "is_published").put("condition", "=").put("value", true).put("logical_operator", "AND"));
            searchCriteria.put("children", child_cri);
            listInfo.put("search_criteria", searchCriteria);
            NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo;
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, Boolean.FALSE, Boolean.FALSE).result;

            JSONArray tour_details = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
            JSONObject resultJSON = null;
            if (tour_details.length() > 0) {
                tourJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details").getJSONObject(0);
            } else {
                // With localization off the language is always en_US and only the first query
                // runs; the fallback reuses the same child criteria, so the default tour must
                // still be an enabled, published SSP tour.
                if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                    listInfo = new JSONObject();
                    searchCriteria = new JSONObject();
                    searchCriteria.put("field", "is_default");
                    searchCriteria.put("condition", "is");
                    searchCriteria.put("values", true);
                    searchCriteria.put("children", child_cri);
                    listInfo.put("search_criteria", searchCriteria);

                    apiResult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, Boolean.FALSE, Boolean.FALSE).result;
                    tour_details = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
                    if (tour_details.length() > 0) {
                        tourJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details").getJSONObject(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tourJson;
    }
}
