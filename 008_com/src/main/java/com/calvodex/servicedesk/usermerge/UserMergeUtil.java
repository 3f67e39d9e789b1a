/*
 * Supports merging duplicate user accounts. It builds the queries and JSON an admin uses to find
 * active users who share a login name or email across two domains, validates the chosen
 * parent/child pairs, stores them in a UserMergeDetails row and schedules a task. That task runs
 * mergeUsers, which finds every column referencing AaaUser.USER_ID or CI.CIID through foreign-key
 * metadata and repoints the child's rows to the parent inside a transaction. It then merges
 * attributes through the entity API, deletes the child and records progress and CSV rows. Per-pair
 * CI and portal lists live on the shared instance: getCIIDPairs fills them before later steps read
 * them.
 */
package com.calvodex.servicedesk.usermerge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CSVWriteUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NOTES :
 * 1) This utility class provides methods to perform user merge feature.
 * 2) This class also handles all the data construction and related queries for
 * the GUI operation of user merge feature.
 */
public class UserMergeUtil {
    private static Logger logger = Logger.getLogger(UserMergeUtil.class.getName());
    /**
     * Lazily created shared instance returned by getInstance. The per-pair CI and portal lists
     * below are instance fields, so every caller of getInstance works on the same lists.
     */
    private static UserMergeUtil umUtil = null;
    /**
     * Created by reflection in the static block, and only when the build is not an asset build.
     * Every use of it in this class is guarded by the same isAssetBuild check, so in asset builds
     * it stays null and is never called.
     */
    private static AeSdpBridgeInterface userMergeServicedeskUtil = null;
    /**
     * Status values stored in UserMergeDetails.STATUS. sanitizeAndPersistUserData writes a new
     * merge as Started, and mergeUsers sets Partial when the first pair is recorded. Completed is
     * the value canAllowMerge requires of the latest row before a new merge may start.
     */
    public static final String USERMERGESTATUS_STARTED = "Started";
    public static final String USERMERGESTATUS_PARTIAL = "Partial";
    public static final String USERMERGESTATUS_COMPLETED = "Completed";
    /**
     * success and failure are the values under the status key of the result maps, and also the
     * mode argument of getCSVUtilObject. errorMsg is both the failure message key in result maps
     * and the extra column key of the failure CSV, which constructAttachmentData fills on the
     * child's map.
     */
    public static final String MERGE_SUCCESS = "success";
    public static final String MERGE_FAILURE = "failure";
    public static final String MERGE_STATUS_STRING = "status";
    public static final String MERGE_FAILURE_MESSAGE = "errorMsg";
    public static final String MODULENAME = "user-merge";
    /**
     * Keys inside the MERGEDATA JSON. selected_users holds the pairs still to process as
     * [parentId, childId] arrays. updateMergeData moves each processed pair into
     * success_users_list or failure_users_list, so the stored row always shows what is left to do.
     */
    private static final String MERGEDATA_SELECTED_USERS = "selected_users";
    private static final String MERGEDATA_INITIATOR_VIEW = "initiator_view";
    private static final String MERGEDATA_SELECTED_DOMAINS = "selected_domains";
    private static final String MERGEDATA_SUCCESS_LIST = "success_users_list";
    private static final String MERGEDATA_FAILURE_LIST = "failure_users_list";
    private static final String USERMERGE_SCHEDULE = "UserMergeSchedule";
    /**
     * Template name that initiateUserMergeSchedule resolves to a task class before handing it to
     * the task engine.
     */
    private static final String USERMERGE_TEMPLATE = "UserMergeTemplate";
    /**
     * The {mergeid} placeholder is replaced by the merge id in getCSVUtilObject, so merge 42 gets
     * the base name userMerge_42_success.
     */
    private static final String CSV_BASEFILENAME_SUCCESS = "userMerge_{mergeid}_success";
    private static final String CSV_BASEFILENAME_FAILURE = "userMerge_{mergeid}_failure";
    /**
     * CSV_KEYS and CSV_HEADERS pair up by index. The keys are the userData key names produced by
     * constructUserDataJSON plus isParent, so the maps from getUserPropertiesHashMap fill each
     * column directly.
     */
    private static final String[] CSV_KEYS = {"userId", "firstName", "middleName", "lastName", "loginName", "loginId", "primaryEmail",
        "domainName", "department", "isParent"};
    private static final String[] CSV_HEADERS = {"User Id", "Name", "Middle Name", "Last Name", "Login Name", "Login Id", "Email ID",
        "Domain", "Department", "Parent / Child"};
    /**
     * Classification that getRelatedTables gives each dependent column and updateDependentTables
     * dispatches on. GENERAL moves every child row. Single-column PK or UK moves rows only when
     * the parent has none. Multi-column PK or UK goes through the combined-key handlers with the
     * other key columns.
     */
    private static final String DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL = "SINGLE_COLUMN_GENERAL";
    private static final String DEPENDANT_COLUMNS_SINGLE_COLUMN_PK = "SINGLE_COLUMN_PK";
    private static final String DEPENDANT_COLUMNS_SINGLE_COLUMN_UK = "SINGLE_COLUMN_UK";
    private static final String DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK = "MULTIPLE_COLUMN_PK";
    private static final String DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK = "MULTIPLE_COLUMN_UK";
    /**
     * Keys of each entry map in a dependency map. COMBINEDKEYCOLUMNS lists the other column names
     * of a multi-column key and is present only when that list has entries.
     */
    private static final String DEPENDENCY_MAP_KEY_TABLENAME = "TABLENAME";
    private static final String DEPENDENCY_MAP_KEY_COLUMNNAME = "COLUMNNAME";
    private static final String DEPENDENCY_MAP_KEY_COLUMNTYPE = "COLUMNTYPE";
    private static final String DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS = "COMBINEDKEYCOLUMNS";
    /**
     * Key names, in order, of the JSON built by getMergeDetailsAsJSON: merge id, error log id,
     * initiator name and formatted initiation time.
     */
    private static final String[] MERGEDETAILSJSON_KEYS = {"mergeId", "errorLogId", "initiator", "initiationTime"};
    /**
     * Read by populateUIRenderer from the static block. Static initializers run in textual order,
     * so this field is set before the block runs. Moving the block above this declaration would
     * make the file read see null.
     */
    private static final String USERMERGEUIJSON_FILEPATH = SDDataManager.getInstance().getConfDir() + "userMergeRenderer.json";
    /**
     * Merge rules per attribute. COPY takes the child's value only when the parent has none.
     * COMPARE keeps the higher of two present values and also takes the child's value when the
     * parent has none.
     */
    public static final String COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE = "COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE";
    public static final String COMPARE_AND_RETAIN_HIGHER_VALUE = "COMPARE_AND_RETAIN_HIGHER_VALUE";
    /**
     * Filter choices by index: criteria 0 is login name and 1 is email, matching OPTIONS_LOGINNAME
     * and OPTIONS_EMAILID. OPTIONSLISTKEYS holds the resource keys getOptions localizes, in the
     * same order, so the index the UI returns picks the right field.
     */
    private static final String[] OPTIONSLIST = {"Login Name", "Email ID"};
    private static final String[] OPTIONSLISTKEYS = {"sdp.admin.user.loginname", "sdp.admin.usermerge.display.emailid"};
    private static final int OPTIONS_LOGINNAME = 0;
    private static final int OPTIONS_EMAILID = 1;
    /**
     * Output key names for one user row. USERDATA_KEYMAPPING maps each source column to its index
     * here, and the header and column-length arrays follow the same order, e.g. index 5 is
     * primaryEmail for AaaContactInfo EMAILID.
     */
    private static final String[] USERDATA_KEYS = {"loginName", "firstName", "middleName", "lastName", "loginId", "primaryEmail",
        "domainName", "department", "userId"};
    /**
     * Filled by populateUIRenderer from the renderer JSON or from its defaults, with one entry per
     * USERDATA_KEYS index. getUserMergeListViewHeaders and getUserMergeColumnLenList copy them for
     * each response.
     */
    private static Integer[] userData_ColumnMaxLen;
    private static String[] userData_Headers;
    private static final Map<String, Integer> USERDATA_KEYMAPPING;
    /**
     * Attribute name to merge rule, for the org-level entity (ORGUSER_JSON) and the user entity
     * (USER_JSON). USER_DATATYPE gives the type that compareAndRetrieveValue needs for the COMPARE
     * attributes.
     */
    private static final Map<String, String> USER_JSON;
    private static final Map<String, String> ORGUSER_JSON;
    private static final Map<String, String> USER_DATATYPE;
    /**
     * Per-pair working state, replaced by getCIIDPairs for every pair. parentCIID and childCIID
     * are index-aligned CI pairs for helpdesks where both users are ACTIVE, and portalID holds the
     * parent's helpdesk at the same index. childPortalID lists every helpdesk of the child.
     * newlyAddedParentPortalID lists helpdesks where the parent was added only for this merge.
     */
    private ArrayList<Long> parentCIID = new ArrayList<>();
    private ArrayList<Long> childCIID = new ArrayList<>();
    private ArrayList<Long> portalID = new ArrayList<>();
    private ArrayList<Long> childPortalID = new ArrayList<>();
    private ArrayList<Long> newlyAddedParentPortalID = new ArrayList<>();
    /**
     * Names of nested additional fields, written as attribute.key, already compared in the current
     * pass. A field handled through ORGUSER_JSON is therefore not compared again through USER_JSON
     * for the same record.
     */
    private ArrayList<String> commonAdditionFields = new ArrayList<>();

    static {
        // Runs first so the header and length arrays exist before any list view is built.
        populateUIRenderer();
        USERDATA_KEYMAPPING = new HashMap<>();
        USER_JSON = new HashMap<>();
        ORGUSER_JSON = new HashMap<>();
        USER_DATATYPE = new HashMap<>();
        // The string form of each column is the lookup key used by populateUserDataObject and
        // getUserMergeListViewHeaders. The indexes 0 to 8 follow USERDATA_KEYS exactly, e.g.
        // AaaLogin NAME maps to 0, which is loginName.
        USERDATA_KEYMAPPING.put(Column.getColumn("AaaLogin", "NAME").toString(), 0);
        USERDATA_KEYMAPPING.put(Column.getColumn("SDUser", "FIRSTNAME").toString(), 1);
        USERDATA_KEYMAPPING.put(Column.getColumn("SDUser", "MIDDLENAME").toString(), 2);
        USERDATA_KEYMAPPING.put(Column.getColumn("SDUser", "LASTNAME").toString(), 3);
        USERDATA_KEYMAPPING.put(Column.getColumn("AaaLogin", "LOGIN_ID").toString(), 4);
        USERDATA_KEYMAPPING.put(Column.getColumn("AaaContactInfo", "EMAILID").toString(), 5);
        USERDATA_KEYMAPPING.put(Column.getColumn("DomainInfo", "DOMAINNAME").toString(), 6);
        USERDATA_KEYMAPPING.put(Column.getColumn("DepartmentDefinition", "DEPTNAME").toString(), 7);
        USERDATA_KEYMAPPING.put(Column.getColumn("AaaUser", "USER_ID").toString(), 8);
        ORGUSER_JSON.put("user_udf_fields", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
        ORGUSER_JSON.put("phone", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
        ORGUSER_JSON.put("mobile", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
        ORGUSER_JSON.put("is_vipuser", COMPARE_AND_RETAIN_HIGHER_VALUE);
        USER_JSON.put("user_udf_fields", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
        USER_JSON.put("ci_user_fields", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
        USER_JSON.put("project_roles", COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE);
        USER_JSON.put("service_request_approver", COMPARE_AND_RETAIN_HIGHER_VALUE);
        USER_JSON.put("purchase_approval_limit", COMPARE_AND_RETAIN_HIGHER_VALUE);
        USER_JSON.put("purchase_approver", COMPARE_AND_RETAIN_HIGHER_VALUE);
        USER_JSON.put("cost_per_hour", COMPARE_AND_RETAIN_HIGHER_VALUE);
        USER_JSON.put("requester_allowed_to_view", COMPARE_AND_RETAIN_HIGHER_VALUE);
        // Only COMPARE attributes need a type. compareAndRetrieveValue returns null for a type it
        // does not handle, so a COMPARE attribute without an entry here never changes the parent
        // when both users hold values.
        USER_DATATYPE.put("is_vipuser", "Boolean");
        USER_DATATYPE.put("service_request_approver", "Boolean");
        USER_DATATYPE.put("purchase_approver", "Boolean");
        USER_DATATYPE.put("purchase_approval_limit", "Double");
        USER_DATATYPE.put("cost_per_hour", "Double");
        USER_DATATYPE.put("requester_allowed_to_view", "Long");

        try {
            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                // Created by class name, so only the interface is referenced at compile time. Any
                // failure is only logged and leaves the field null.
                userMergeServicedeskUtil = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to initialize static members : {0}", e.getMessage());
        }
    }

    /**
     * Loads the header keys and column maximum lengths for the user list. It reads the cache
     * first, then the configuration file, and falls back to built-in defaults when reading fails
     * or the JSON cannot be used.
     */
    private static void populateUIRenderer() {
        JSONObject uiJson = null;
        // Set by any read or parse failure. When true, the defaults below replace whatever was
        // partly filled.
        boolean setDefaultVal = false;

        try {
            uiJson = (JSONObject) CacheUtil.getFromCache("USERMERGE_UIRENDERERJSON");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to read UI renderer values from cache. Going to read from file.");
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
        }

        if (uiJson == null) {
            logger.log(Level.INFO, "UI renderer values unavailable in cache. Going to read from configuration file.");

            try {
                uiJson = CommonUtil.getInstance().readJSONFile(USERMERGEUIJSON_FILEPATH);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to read UI renderer values from configuration file : {0}", e.getMessage());
                logger.log(Level.SEVERE, "", e.fillInStackTrace());
                setDefaultVal = true;
            }

            // The value is cached even if uiJson is null.
            try {
                CacheUtil.addToCache("USERMERGE_UIRENDERERJSON", uiJson, null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while caching UI renderer values : {0}", e.getMessage());
                logger.log(Level.SEVERE, "", e.fillInStackTrace());
            }
        }

        if (uiJson != null) {
            try {
                // Both arrays are read by the same index up to the header count. The length array
                // must have at least as many entries as the header array, or get throws and the
                // defaults are used.
                JSONArray uiHeaders = (JSONArray) uiJson.get("userdata_headers");
                JSONArray uiColumnLen = (JSONArray) uiJson.get("userdata_columnmaxlen");

                if (uiHeaders.length() > 0) {
                    userData_Headers = new String[uiHeaders.length()];
                    userData_ColumnMaxLen = new Integer[uiHeaders.length()];
                    Arrays.fill(userData_ColumnMaxLen, -1);

                    for (int i = 0; i < uiHeaders.length(); i++) {
                        userData_Headers[i] = (String) uiHeaders.get(i);
                        userData_ColumnMaxLen[i] = (Integer) uiColumnLen.get(i);
                    }
                } else {
                    // An empty header list is treated like a parse failure, so the defaults apply.
                    throw new Exception("Empty list values obtained for headers.");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to read UI renderer values from JSON : {0}", e.getMessage());
                logger.log(Level.SEVERE, "", e.fillInStackTrace());
                setDefaultVal = true;
            }
        }

        if (setDefaultVal) {
            logger.log(Level.INFO, "Setting default values for UI renderer. : {0}", setDefaultVal);
            userData_Headers = new String[]{"sdp.admin.user.loginname", "sdp.admin.requesterDef.name", "sdp.admin.requesterDef.middleName",
                "sdp.admin.requesterDef.lastName", "sdp.admin.usermerge.display.loginid", "sdp.admin.usermerge.display.emailid",
                "sdp.admin.user.domainname", "sdp.admin.requesterDef.deptName", "sdp.admin.requesterDef.userID"};
            // Nine entries, one for each USERDATA_KEYS index, in the same order as the default
            // header keys above.
            userData_ColumnMaxLen = new Integer[]{22, 40, 22, 22, -1, 32, 22, 22, -1};
        }
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static UserMergeUtil getInstance() {
        if (umUtil == null) {
            umUtil = new UserMergeUtil();
        }
        return umUtil;
    }

    /**
     * Allows a new merge only when the latest UserMergeDetails row has status Completed. With no
     * rows at all, getLastMergeStatus reports Completed, so the first merge is always allowed.
     */
    public boolean canAllowMerge() throws Exception {
        String status = getLastMergeStatus();

        if (status != null && status.equals(UserMergeUtil.USERMERGESTATUS_COMPLETED)) {
            return true;
        }
        return false;
    }

    private String getLastMergeStatus() throws Exception {
        // Defaults to Completed so that an empty table reads as having no pending merge.
        String status = UserMergeUtil.USERMERGESTATUS_COMPLETED;
        Row r = getLastMergeRow();

        if (r != null) {
            status = (String) r.get("STATUS");
        }
        return status;
    }

    /**
     * Reads the latest merge row from the common cache, whose entry depends on the
     * UserMergeDetails table. On a miss it queries the table and fills both caches through
     * updateUserMergeCache.
     */
    private Row getLastMergeRow() throws Exception {
        String userMergeCacheName = "USERMERGE_DETAILS";
        ArrayList cacheDependentTables = new ArrayList();
        cacheDependentTables.add("UserMergeDetails");
        Row r = (Row) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache(userMergeCacheName, cacheDependentTables, true);

        if (r == null) {
            // Cache miss. Hence fetch value from DB and update value in cache.
            r = updateUserMergeCache();
        }
        return r;
    }
    
    /**
     * Refreshes both caches from the table. When the table is empty nothing is cached, so later
     * calls keep going to the database until a row exists.
     */
    private Row updateUserMergeCache() throws Exception {
        // Fetch value from DB and update value in cache.
        Row r = getLastRowUserMergeDetails();

        if (r != null) {
            String cacheName = "USERMERGE_DETAILS";
            ArrayList cacheDependentTables = new ArrayList();
            cacheDependentTables.add("UserMergeDetails");
            CacheUtil.addToCache(cacheName, r, cacheDependentTables);
            ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache(cacheName, r, cacheDependentTables);
        }
        return r;
    }

    /**
     * Returns the last Row from UserMerge Details table ordered by initiation time.
     * @return last Row from UserMergeDetails table with latest initiation time if the table is not empty. Null otherwise.
     */
    public Row getLastRowUserMergeDetails() {
        Row row = null;
        // Sorted by INITIATION_TIME descending, so with this range the row read first is the most
        // recent merge.
        SelectQuery sq = getUserMergeDetailsSQWithSort(false);
        sq.setRange(new Range(1, 1));
        
        try {
            // Read through getAllHelpdeskData, the same path sanitizeAndPersistUserData writes
            // through with addAllHelpdeskData.
            DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sq);

            if (!dObject.isEmpty()) {
                row = dObject.getFirstRow("UserMergeDetails");
            }
        } catch (Exception e) {
            // Any query failure is logged and null is returned. getLastMergeStatus then reports
            // Completed.
            logger.log(Level.SEVERE, "DataAccessException : {0}", e);
        }
        return row;
    }

    /**
     * Returns an empty JSON when the lookup throws, and null when no merge row exists, because
     * getMergeDetailsAsJSON returns null for a null row.
     */
    public org.json.JSONObject getLastMergeAsJSON() {
        org.json.JSONObject lastMerge = new org.json.JSONObject();
        
        try {
            lastMerge = getMergeDetailsAsJSON(getLastMergeRow());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch last merge details : {0}", e.getMessage());
        }
        logger.log(Level.FINE, "prevMerge : {0}", new Object[]{lastMerge});
        return lastMerge;
    }

    private org.json.JSONObject getMergeDetailsAsJSON(Row r) {
        if (r != null) {
            org.json.JSONObject mergeDetailsJSON = new org.json.JSONObject();

            try {
                // All four values are read before the first put. Any failure while reading, for
                // example a null ERRORLOGID, therefore leaves the returned JSON empty rather than
                // partly filled.
                String mergeId = ((Long) r.get("MERGEID")).toString();
                String initiatedBy = ServiceDeskUtil.getInstance().getUserName((Long) r.get("INITIATOR"));
                // The initiation time is formatted for the current user's id, with "-" passed as
                // the fallback text.
                String initiationTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) r.get("INITIATION_TIME"), "-");

                String errorLogId = ((Long) r.get("ERRORLOGID")).toString();
                mergeDetailsJSON.put(UserMergeUtil.MERGEDETAILSJSON_KEYS[0], mergeId);
                mergeDetailsJSON.put(UserMergeUtil.MERGEDETAILSJSON_KEYS[1], errorLogId);
                mergeDetailsJSON.put(UserMergeUtil.MERGEDETAILSJSON_KEYS[2], initiatedBy);
                mergeDetailsJSON.put(UserMergeUtil.MERGEDETAILSJSON_KEYS[3], initiationTime);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while converting usermergedetails row object to readable string : {0}", e.getMessage());
                logger.log(Level.SEVERE, "", e.fillInStackTrace());
            }
            return mergeDetailsJSON;
        }
        return null;
    }

    /**
     * Used by enableUserMergeSchedule(true) to resume work. Any latest status other than
     * Completed, such as Started or Partial, counts as unfinished.
     */
    public boolean continueLastMerge() throws Exception {
        // Returns true if lastmerge != Completed. Else false.
        return !canAllowMerge();
    }

    /**
     * Returns {options: [...], domains: [...]}: localized filter names in index order, then the
     * sorted domain names with the localized none label appended last.
     */
    public org.json.JSONObject getFilters(SDResourceBundle bnd) throws Exception {
        org.json.JSONObject filterObject = new org.json.JSONObject();
        org.json.JSONObject tempObj = getOptions(bnd);
        org.json.JSONArray tempList = (org.json.JSONArray) tempObj.get("options");
        filterObject.put("options", tempList);

        tempObj = getDomains(bnd);
        tempList = (org.json.JSONArray) tempObj.get("domains");
        filterObject.put("domains", tempList);
        return filterObject;
    }

    /**
     * Returns true only the first time a user opens the filter page since the visitor list was
     * cached. The first caller creates the list with its own id; later callers are added to the
     * list returned by the cache. An id already present, or any error, gives false.
     */
    public boolean showMergeWorkflowDiagramOnFilterLoad() {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            ArrayList userList = (ArrayList) CacheUtil.getFromCache("USERMERGE_FILTERVISITORIDS");

            if (userList == null) {
                userList = new ArrayList();
                userList.add(userId);
                CacheUtil.addToCache("USERMERGE_FILTERVISITORIDS", userList, null);
                return true;
            } else {
                if (userList.contains(userId)) {
                    return false;
                }
                userList.add(userId);
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to check and update filter first visit information. : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
        }
        return false;
    }

    /**
     * Localized labels in OPTIONSLIST order, so the position the UI sends back as criteria matches
     * OPTIONS_LOGINNAME or OPTIONS_EMAILID.
     */
    private org.json.JSONObject getOptions(SDResourceBundle bnd) throws Exception {
        org.json.JSONObject filterOptionList = new org.json.JSONObject();
        ArrayList tempList = new ArrayList();

        for (int i = 0; i < OPTIONSLIST.length; i++) {
            tempList.add(bnd.getString(OPTIONSLISTKEYS[i]));
        }
        filterOptionList.put("options", tempList);
        return filterOptionList;
    }

    @SuppressWarnings({"CollectionWithoutInitialCapacity", "UseOfObsoleteCollectionType"})
    private org.json.JSONObject getDomains(SDResourceBundle bnd) throws Exception {
        org.json.JSONObject filterDomainList = new org.json.JSONObject();
        ArrayList domainList = new ArrayList();
        String val = null;
        // Keys come out in TreeMap order, so domain names are sorted. Null keys are skipped.
        TreeMap tm = AssetUtil.getInstance().getAllDomainForLogin(false);
        Set set = tm.keySet();
        Iterator it = set.iterator();

        while (it.hasNext()) {
            val = (String) it.next();

            if (val != null) {
                domainList.add(val);
            }
        }
        // The localized none label is always appended after the real domains.
        domainList.add(bnd.getString("common.none"));
        filterDomainList.put("domains", domainList);
        return filterDomainList;
    }

    @SuppressWarnings({"ConvertToStringSwitch", "BoxedValueEquality", "UseOfObsoleteCollectionType"})
    public boolean checkFilterOptions(org.json.JSONObject filterObject) {
        Boolean domain1IsPublic = Boolean.TRUE;
        Boolean domain2IsPublic = Boolean.TRUE;

        try {
            int criteria = Integer.parseInt((String) filterObject.get("criteria"));

            if (criteria < 0 || criteria >= OPTIONSLIST.length) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            org.json.JSONObject domainObject = (org.json.JSONObject) filterObject.get("domainOptions");
            String domain1 = (String) domainObject.get("domain1");
            String domain2 = (String) domainObject.get("domain2");

            // Rejects a missing domain and a domain chosen twice, e.g. None and None.
            if (domain1 == null || domain2 == null || domain1 != null && domain2 != null && domain1.equals(domain2)) {
                return false;
            }

            if (!("None".equals(domain1))) {
                DataObject domain_1 = AssetUtil.getInstance().getDomainInfo(domain1);

                if (domain_1 == null) {
                    return false;
                }
                domain1IsPublic = (Boolean) ((Boolean) domain_1.getFirstValue("DomainInfo", "ISPUBLIC"));
            }

            if (!("None".equals(domain2))) {
                DataObject domain_2 = AssetUtil.getInstance().getDomainInfo(domain2);

                if (domain_2 == null) {
                    return false;
                }
                domain2IsPublic = (Boolean) ((Boolean) domain_2.getFirstValue("DomainInfo", "ISPUBLIC"));
            }
        } catch (Exception e) {
            return false;
        }
        filterObject.put("domain1IsPublic", domain1IsPublic);
        filterObject.put("domain2IsPublic", domain2IsPublic);
        return true;
    }

    private SelectQuery getUserMergeDetailsSQWithSort(boolean isAscending) {
        SortColumn sc = new SortColumn(Column.getColumn("UserMergeDetails", "INITIATION_TIME"), isAscending);
        return getUserMergeDetailsSQ(null, sc);
    }

    /**
     * Selects every UserMergeDetails column. Both the criteria and the sort are optional and
     * skipped when null.
     */
    private SelectQuery getUserMergeDetailsSQ(Criteria c, SortColumn sc) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserMergeDetails"));
        sq.addSelectColumn(Column.getColumn("UserMergeDetails", "*"));

        if (c != null) {
            sq.setCriteria(c);
        }

        if (sc != null) {
            sq.addSortColumn(sc);
        }
        return sq;
    }

    public SelectQuery getUserMergeDetailsSQWithCriteria(Criteria c) {
        return getUserMergeDetailsSQ(c, null);
    }

    /**
     * Returns the user list query with crit added: active SDUser rows joined to login, domain,
     * department and contact tables. Returns null when crit is null or building fails. The base
     * query is built once and cached, and each call adds crit to a clone rather than to the cached
     * query.
     */
    public SelectQuery getUserMergeListViewQuery(Criteria crit) throws Exception {
        if (crit == null) {
            return null;
        }
        SelectQuery sql = null;
        SelectQuery sql2 = null;

        try {
            sql = (SelectQuery) CacheUtil.getFromCache("USERMERGE_LISTVIEW_QUERY");

            if (sql == null) {
                sql2 = new SelectQueryImpl(Table.getTable("AaaUser"));
                Join join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
                sql2.addJoin(join);
                join = new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, 1);
                sql2.addJoin(join);
                join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                sql2.addJoin(join);
                join = new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 1);
                sql2.addJoin(join);
                join = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1);
                sql2.addJoin(join);
                join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                sql2.addJoin(join);
                join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
                sql2.addJoin(join);

                // Only ACTIVE requesters are listed. This criterion is what the caller's crit is
                // ANDed onto below, so getCriteria is non-null there.
                Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
                sql2.setCriteria(cr);

                // Every selected column except AaaUser USER_ID is paired with a
                // USERDATA_KEYMAPPING entry, and USER_ID also has one. constructUserDataJSON looks
                // each handled column up there, so a new column here needs a mapping and a branch
                // there.
                sql2.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                sql2.addSelectColumn(Column.getColumn("AaaLogin", "NAME")); // loginName
                sql2.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME")); // firstName
                sql2.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME")); // middleName
                sql2.addSelectColumn(Column.getColumn("SDUser", "LASTNAME")); // lastName
                sql2.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID")); // loginId
                sql2.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID")); // emailId
                sql2.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME")); // domainName
                sql2.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME")); // deptName

                CacheUtil.addToCache("USERMERGE_LISTVIEW_QUERY", sql2, null);
                sql = (SelectQuery) sql2.clone();
            } else {
                sql = (SelectQuery) sql.clone();
            }
            sql.setCriteria(sql.getCriteria().and(crit));
            return sql;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception which generating base query : {0}", e);
            return null;
        }
    }

    @SuppressWarnings("rawtypes")
    public SelectQuery setCustomCriteria(SelectQuery sq, org.json.JSONObject selFilter, String searchValue) {
        try {
            int groupByClause = Integer.parseInt((String) selFilter.get("criteria"));
            Criteria criteria = sq.getCriteria();
            int compare = 2;
            String value = "*" + searchValue + "*";
            Criteria crit = null;

            if (groupByClause == UserMergeUtil.OPTIONS_LOGINNAME) {
                crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), value, compare, false);
            } else if (groupByClause == UserMergeUtil.OPTIONS_EMAILID) {
                crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), value, compare, false);
            }

            if (criteria != null) {
                criteria = criteria.and(crit);
            } else {
                criteria = crit;
            }
            sq.setCriteria(criteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to set custom sort : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
        }
        return sq;
    }

    @SuppressWarnings("rawtypes")
    public SelectQuery setCustomSort(SelectQuery sq, org.json.JSONObject selFilter, boolean isAscending, boolean includeDomainSort) {
        try {
            int groupByChoice = Integer.parseInt((String) selFilter.get("criteria"));

            List sortColumns = sq.getSortColumns();

            for (int i = 0; i < sortColumns.size(); i++) {
                sq.removeSortColumn(0);
            }

            switch (groupByChoice) {
                case UserMergeUtil.OPTIONS_LOGINNAME:
                    sq.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), isAscending));

                    if (includeDomainSort) {
                        sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
                    }
                    break;
                case UserMergeUtil.OPTIONS_EMAILID:
                    sq.addSortColumn(new SortColumn(Column.getColumn("AaaContactInfo", "EMAILID"), isAscending));

                    if (includeDomainSort) {
                        sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
                    }
                    break;
                default:
                    logger.log(Level.INFO, "Incorrect filter value. Hence not applying custom sort.");
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to set custom sort : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
        }
        return sq;
    }

    /**
     * Builds the domain filter for SDUser.DOMAIN_ID. With two real domains the id must be one of
     * their two ids. With None on one side the id must be null or the other domain's id. Unknown
     * names resolve to -1 through getDomainId. Returns null if building throws.
     */
    private Criteria getDomainIdCriteria(String domain1, String domain2) {
        Criteria cr = null;

        try {
            if (!("None".equals(domain1)) && !("None".equals(domain2))) {
                Long[] domainList = new Long[2];
                domainList[0] = getDomainId(domain1);
                domainList[1] = getDomainId(domain2);
                cr = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainList, 8);
            } else {
                // e.g. domain1 None and domain2 D2 gives: DOMAIN_ID null, or DOMAIN_ID equal to
                // the id of D2.
                String domain = ("None".equals(domain1)) ? domain2 : domain1;
                cr = new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), null, 0);
                cr = cr.or(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), getDomainId(domain), 0));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch domainCriteria : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
        }
        return cr;
    }

    /**
     * Detail query for the merge view: users of the two chosen domains, sorted by the chosen field
     * and then by domain name. That order puts the users sharing a login name or email next to
     * each other, which constructListViewObject relies on when it reads rows in pairs.
     */
    public SelectQuery getUserMergeListViewQueryForMergeView(org.json.JSONObject selFilter) throws Exception {
        org.json.JSONObject domainChoice = (org.json.JSONObject) selFilter.get("domainOptions");
        Criteria cr = getDomainIdCriteria((String) domainChoice.get("domain1"), (String) domainChoice.get("domain2"));
        SelectQuery sq = getUserMergeListViewQuery(cr);
        sq.setRange(new Range(1, 0));
        return setDefaultSort(sq, selFilter);
    }

    @SuppressWarnings("rawtypes")
    private SelectQuery setDefaultSort(SelectQuery sq, org.json.JSONObject selFilter) throws Exception {
        int groupByChoice = Integer.parseInt((String) selFilter.get("criteria"));
        SortColumn sc = null;

        switch (groupByChoice) {
            case UserMergeUtil.OPTIONS_LOGINNAME:
                sc = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
                sq.addSortColumn(sc);
                sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
                break;
            case UserMergeUtil.OPTIONS_EMAILID:
                sc = new SortColumn(Column.getColumn("AaaContactInfo", "EMAILID"), true);
                sq.addSortColumn(sc);
                sq.addSortColumn(new SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
                break;
            default:
                logger.log(Level.INFO, "Incorrect filter value. Hence not applying any sort.");
                break;
        }
        return sq;
    }

    /**
     * Builds the grouped query that returns one row per login name or email found among active
     * users of the two domains. The grouped base query is cached per filter choice. Each call adds
     * the domain criteria, the technician exclusion and, for email, the group clause to a clone.
     * Returns null on any failure, including an unknown criteria.
     */
    public SelectQuery getUserMergeListViewDuplicateQuery(org.json.JSONObject selFilter) {
        try {
            int groupByChoice = Integer.parseInt((String) selFilter.get("criteria"));
            org.json.JSONObject domainChoice = (org.json.JSONObject) selFilter.get("domainOptions");
            String domain1 = (String) domainChoice.get("domain1");
            String domain2 = (String) domainChoice.get("domain2");
            // True when either side is None. It changes the domain-count condition of the email
            // grouping below.
            boolean isNullDomainSelected = domain1.equals("None") || domain2.equals("None");
            SelectQuery sql = null;
            SelectQuery sql2 = null;
            List groupByList = new ArrayList(1);

            switch (groupByChoice) {
                case UserMergeUtil.OPTIONS_LOGINNAME: {
                    sql = (SelectQuery) CacheUtil.getFromCache("USERMERGE_DUPLICATE_QUERY_LOGINNAME");

                    if (sql == null) {
                        sql2 = new SelectQueryImpl(Table.getTable("AaaLogin"));
                        Join join = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
                        sql2.addJoin(join);

                        sql2.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));

                        Column c = new Column("AaaLogin", "NAME").count();
                        groupByList.add(Column.getColumn("AaaLogin", "NAME"));
                        // The group criterion uses the value 2, matching constructListViewObject,
                        // which later reads the detail rows two at a time as one pair.
                        GroupByClause gbc = new GroupByClause(groupByList, new Criteria(c, 2, 0));
                        sql2.setGroupByClause(gbc);

                        Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
                        sql2.setCriteria(cr);

                        CacheUtil.addToCache("USERMERGE_DUPLICATE_QUERY_LOGINNAME", sql2, null);
                        sql = (SelectQuery) sql2.clone();
                    } else {
                        sql = (SelectQuery) sql.clone();
                    }
                    Criteria domainCr = getDomainIdCriteria(domain1, domain2);

                    if (domainCr != null) {
                        sql.setCriteria(sql.getCriteria().and(domainCr));
                    }
                    break;
                }
                case UserMergeUtil.OPTIONS_EMAILID: {
                    sql = (SelectQuery) CacheUtil.getFromCache("USERMERGE_DUPLICATE_QUERY_EMAIL");

                    if (sql == null) {
                        sql2 = new SelectQueryImpl(Table.getTable("AaaUser"));
                        Join join = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1);
                        sql2.addJoin(join);
                        join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                        sql2.addJoin(join);
                        join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                        sql2.addJoin(join);
                        join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
                        sql2.addJoin(join);

                        sql2.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

                        Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
                        Criteria c2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1);
                        c2 = c2.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1));
                        cr = cr.and(c2);
                        sql2.setCriteria(cr);

                        CacheUtil.addToCache("USERMERGE_DUPLICATE_QUERY_EMAIL", sql2, null);
                        sql = (SelectQuery) sql2.clone();
                    } else {
                        sql = (SelectQuery) sql.clone();
                    }

                    // The domain condition differs by case. With None on one side, one member of
                    // the pair has a null DOMAIN_ID, which COUNT skips, so one counted domain id
                    // is expected. With two real domains, two distinct domain ids are expected,
                    // one user in each.
                    int groupByDomainCount = (isNullDomainSelected ? 1 : 2);
                    Column c = new Column("AaaContactInfo", "EMAILID").count();
                    Criteria gbCr = new Criteria(c, 2, 0);
                    c = (isNullDomainSelected ? new Column("SDUser", "DOMAIN_ID").count() : new Column("SDUser", "DOMAIN_ID").distinct().count());
                    gbCr = gbCr.and(new Criteria(c, groupByDomainCount, 0));
                    groupByList.add(Column.getColumn("AaaContactInfo", "EMAILID"));
                    GroupByClause gbc = new GroupByClause(groupByList, gbCr);
                    sql.setGroupByClause(gbc);

                    Criteria domainCr = getDomainIdCriteria(domain1, domain2);

                    if (domainCr != null) {
                        sql.setCriteria(sql.getCriteria().and(domainCr));
                    }
                    break;
                }
                default:
                    throw new Exception("Incorrect filter choice");
            }
            // Technicians and other org admins are excluded for both filter choices, after the
            // per-choice criteria have been added.
            sql.setCriteria(sql.getCriteria().and(getExcludeTechnicianCriteria()));
            sql.setRange(new Range(1, 0));
            return sql;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while constructing secondary query : {0}", e);
            return null;
        }
    }

    /**
     * Returns header keys in USERDATA_KEYS order, built from a copy so the static array keeps its
     * plain values. The chosen field gets a _Filter1 suffix and, when a filter is given, the
     * domain column gets _Filter2. With the default headers, criteria 0 turns index 0 into
     * sdp.admin.user.loginname_Filter1 and index 6 into sdp.admin.user.domainname_Filter2.
     */
    public ArrayList getUserMergeListViewHeaders(org.json.JSONObject selFilter) throws Exception {
        ArrayList selColumnsList = new ArrayList();
        String[] userMergeHeaders = Arrays.copyOf(userData_Headers, userData_Headers.length);

        int groupByChoice = (selFilter != null ? Integer.parseInt((String) selFilter.get("criteria")) : -1);
        int index = -1;

        if (groupByChoice == UserMergeUtil.OPTIONS_LOGINNAME) {
            index = USERDATA_KEYMAPPING.get(Column.getColumn("AaaLogin", "NAME").toString());
            userMergeHeaders[index] = userMergeHeaders[index] + "_Filter1";
        } else if (groupByChoice == UserMergeUtil.OPTIONS_EMAILID) {
            index = USERDATA_KEYMAPPING.get(Column.getColumn("AaaContactInfo", "EMAILID").toString());
            userMergeHeaders[index] = userMergeHeaders[index] + "_Filter1";
        }

        if (selFilter != null) { // selFilter is available only when merge list view is constructed.
            index = USERDATA_KEYMAPPING.get(Column.getColumn("DomainInfo", "DOMAINNAME").toString());
            userMergeHeaders[index] = userMergeHeaders[index] + "_Filter2";
        }
        selColumnsList.addAll(Arrays.asList(userMergeHeaders));
        return selColumnsList;
    }

    public ArrayList getUserMergeListViewKeys() throws Exception {
        ArrayList keyList = new ArrayList();
        keyList.addAll(Arrays.asList(UserMergeUtil.USERDATA_KEYS));
        return keyList;
    }

    public ArrayList getUserMergeColumnLenList() throws Exception {
        ArrayList lenList = new ArrayList();
        lenList.addAll(Arrays.asList(userData_ColumnMaxLen));
        return lenList;
    }

    /**
     * Public form used without a filter, so no header gets a _Filter suffix.
     */
    public org.json.JSONObject populateHeadersAndKeys(org.json.JSONObject userData, HttpServletRequest request) throws Exception {
        return populateHeadersAndKeys(userData, request, null);
    }

    /**
     * Attaches uiData, holding headers, keys and column lengths, to userData. Nothing is added
     * when either argument is null.
     */
    private org.json.JSONObject populateHeadersAndKeys(org.json.JSONObject userData, HttpServletRequest request, org.json.JSONObject selFilter) throws Exception {
        if (userData != null && request != null) {
            org.json.JSONObject uiData = new org.json.JSONObject();
            ArrayList headerList = getUserMergeListViewHeaders(selFilter);
            ArrayList keyList = getUserMergeListViewKeys();
            ArrayList columnLenList = getUserMergeColumnLenList();

            if (!(CMDBUtil.getInstance().isCMDBEnabled(request))) {
                // The three lists are index-aligned, so an entry is removed from each of them at
                // the same index.
                if (keyList.contains("ciId")) {
                    int index = keyList.indexOf("ciId");
                    keyList.remove(index);
                    headerList.remove(index);
                    columnLenList.remove(index);
                }
            }
            uiData.put("userMergeHeaders", headerList);
            uiData.put("userMergeKeys", keyList);
            uiData.put("userMergeLenList", columnLenList);
            userData.put("uiData", uiData);
        }
        return userData;
    }

    /**
     * The model holds the grouped duplicate values, login names or emails, in column 0. Those
     * values restrict the detail query, technicians and org admins are excluded, and the detail
     * rows are read two at a time into [user1, user2] arrays. The query must therefore order rows
     * so that the two users of each value are adjacent. With no grouped rows, userData is set to
     * an empty string.
     */
    public org.json.JSONObject constructListViewObject(SelectQuery query, CVTableModelImpl model, org.json.JSONObject selFilter, HttpServletRequest request) throws Exception { // selected list query
        org.json.JSONObject listViewData = new org.json.JSONObject();
        org.json.JSONArray userData = new org.json.JSONArray();
        int groupByChoice = (selFilter != null ? Integer.parseInt((String) selFilter.get("criteria")) : -1);
        ArrayList<String> criteriaVal = new ArrayList<>(1);
        int i = -1;

        if (model != null) {
            for (i = 0; i < model.getRowCount(); i++) {
                String val = (String) model.getValueAt(i, 0);
                criteriaVal.add(val);
            }
        }

        if (i > 0) { // i > 0 means that user has selected at least one group of users. i.e. complete selection query returns atleast one row.
            if (model != null) {
                String[] criteriaVals = criteriaVal.toArray(new String[criteriaVal.size()]);
                Criteria c = query.getCriteria();

                if (groupByChoice == UserMergeUtil.OPTIONS_LOGINNAME) {
                    // The grouped values are added as a list criterion on the same field the
                    // grouping used.
                    c = c.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), criteriaVals, 8));
                } else if (groupByChoice == UserMergeUtil.OPTIONS_EMAILID) {
                    c = c.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), criteriaVals, 8, false));
                }
                query.setCriteria(c.and(getExcludeTechnicianCriteria()));

                model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(query);

                /*
                 * The below block of code handles the iteration through selquery
                 * and translates it into a JSONArray of user pairs. All users'
                 * details are returned regardless of pages.
                 */
                if (model != null) {
                    // The index advances twice per pass, so each inner array in userData holds the
                    // two consecutive rows of one duplicate value.
                    for (i = 0; i < model.getRowCount();) {
                        org.json.JSONArray currentData = new org.json.JSONArray();
                        org.json.JSONObject userData1 = constructUserDataJSON((HashMap) model.getRow(i++));
                        org.json.JSONObject userData2 = constructUserDataJSON((HashMap) model.getRow(i++));
                        currentData.put(userData1);
                        currentData.put(userData2);
                        userData.put(currentData);
                    }
                    listViewData.put("userData", userData);
                }
            }
        } else {
            listViewData.put("userData", "");
        }
        listViewData = populateHeadersAndKeys(listViewData, request, selFilter);
        return listViewData;
    }

    @SuppressWarnings("rawtypes")
    private Criteria getExcludeTechnicianCriteria() throws Exception {
        // Excludes users who are technicians in any portal (PortalUsers joined with PortalTechnicians).
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        // The subquery selects a single distinct user id column, renamed to ID under the
        // PortalUsers alias, and is wrapped as a derived column for the SDUser.USERID criterion
        // below.
        Column columnObj = Column.getColumn("PortalUsers", "USERID").distinct();
        columnObj.setTableAlias("PortalUsers");
        columnObj.setColumnName("ID");
        subQuery.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
        subQuery.addSelectColumn(columnObj);

        DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);
        Criteria exclude_technicianCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), subColumn, 9);
        //Adding other Org Admins to Exclude criteria
        exclude_technicianCriteria = exclude_technicianCriteria.and(
                new Criteria(Column.getColumn("SDUser", "USERID"), (Long[]) MDHSettings.getInstance().getAllOrganizationAdmins().toArray(new Long[0]), 9));
        return exclude_technicianCriteria;
    }

    private org.json.JSONObject constructUserDataJSON(HashMap rowValues) throws Exception {
        return constructUserDataJSON(rowValues, false);
    }

    private org.json.JSONObject constructUserDataJSON(HashMap rowValues, boolean encodeValues) throws Exception {
        return constructUserDataJSON(rowValues, encodeValues, false);
    }

    /**
     * Turns one row map of Column to value into the user JSON. Only the columns listed below are
     * handled; others are ignored. Every value is stored as a string, with "-" for empty or null
     * values except USER_ID. With isGDPRCompliance, names, login name, department, email and
     * domain become "-", and LOGIN_ID becomes null, which then also prints as "-".
     */
    private org.json.JSONObject constructUserDataJSON(HashMap rowValues, boolean encodeValues, boolean isGDPRCompliance) throws Exception {
        org.json.JSONObject uDataObj = new org.json.JSONObject();
        Iterator it = rowValues.keySet().iterator();
        // Index 0 is String and index 1 is Long. The chosen type tells populateUserDataObject how
        // to convert the value.
        String[] permittedDataTypes = new String[]{"String", "Long"};

        while (it.hasNext()) {
            Column key = (Column) it.next();
            String tableName = key.getTableAlias();
            String columnName = key.getColumnName();
            Object value = rowValues.get(key);

            if (tableName.equals("AaaUser")) {
                if (columnName.equals("USER_ID")) {
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[1], false, encodeValues);
                }
            } else if (tableName.equals("SDUser")) {
                if (columnName.equals("FIRSTNAME")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                } else if (columnName.equals("MIDDLENAME")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                } else if (columnName.equals("LASTNAME")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                }
            } else if (tableName.equals("AaaLogin")) {
                if (columnName.equals("LOGIN_ID")) {
                    value = isGDPRCompliance ? null : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[1], true, encodeValues);
                } else if (columnName.equals("NAME")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                }
            } else if (tableName.equals("DepartmentDefinition")) {
                if (columnName.equals("DEPTNAME")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                }
            } else if (tableName.equals("AaaContactInfo")) {
                if (columnName.equals("EMAILID")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                }
            } else if (tableName.equals("DomainInfo")) {
                if (columnName.equals("DOMAINNAME")) {
                    value = isGDPRCompliance ? "-" : value;
                    populateUserDataObject(key.toString(), value, uDataObj, permittedDataTypes[0], true, encodeValues);
                }
            }
        }
        return uDataObj;
    }

    /**
     * Looks up the output key through USERDATA_KEYMAPPING, so tableColumn must be a mapped column
     * string, or unboxing the null index throws. For strings, with checkNull an empty or null
     * value becomes "-"; otherwise the value is stored, HTML-encoded when encodeValues is set.
     * Longs are stored as their decimal string, so every value written is a string.
     */
    private void populateUserDataObject(String tableColumn, Object value, org.json.JSONObject userData, String dataType, boolean checkNull, boolean encodeValues) throws Exception {
        String key = UserMergeUtil.USERDATA_KEYS[UserMergeUtil.USERDATA_KEYMAPPING.get(tableColumn)];

        if ("String".equals(dataType)) {
            if (checkNull && (value == null || ((String) value).equals(""))) {
                userData.put(key, "-");
            } else if (encodeValues) {
                userData.put(key, XSSEncoder.getInstance().encodeHTML((String) value));
            } else {
                userData.put(key, (String) value);
            }
        } else if ("Long".equals(dataType)) {
            if (checkNull && value == null) {
                userData.put(key, "-");
            } else if (encodeValues) {
                userData.put(key, XSSEncoder.getInstance().encodeHTML(((Long) value).toString()));
            } else {
                userData.put(key, ((Long) value).toString());
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public HashMap convertJSONToHashMap(org.json.JSONObject json) throws Exception {
        HashMap hashmap = new HashMap();
        Iterator it = json.keys();

        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) json.get(key);
            hashmap.put(key, value);
        }
        return hashmap;
    }

    /**
     * The below methods check whether a user is active in SDUser (optionally within the given domain)
     * and is not a technician in any portal. When a user data object is provided, the check is done against it
     * instead of querying the database.
     */
    private boolean userExists(Long userId, DataObject userDataObject) throws Exception {
        return userExists(userId, false, null, userDataObject);
    }

    private boolean userExists(String userId, DataObject userDataObject) throws Exception {
        return userExists(Long.parseLong(userId), false, null, userDataObject);
    }

    private boolean userExists(Long userId, Long domainId, DataObject userDataObject) throws Exception {
        return userExists(userId, true, domainId, userDataObject);
    }

    private boolean userExists(String userId, Long domainId, DataObject userDataObject) throws Exception {
        return userExists(Long.parseLong(userId), true, domainId, userDataObject);
    }

    /**
     * Without a data object, queries SDUser for an ACTIVE row with this id, and with the domain
     * when requested. With a data object, only looks for an SDUser row in it, so the ACTIVE and
     * technician filters of the query that built it do the rest. Either way, a portal technician
     * in any helpdesk gives false, and query failures also give false.
     */
    private boolean userExists(Long userId, boolean isDomainAvailable, Long domainId, DataObject userDataObject) throws Exception {
        if (userDataObject == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser"));

            Criteria cr = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            cr = cr.and(new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0));

            if (isDomainAvailable) {
                cr = cr.and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, 0));
            }
            sq.setCriteria(cr);
            sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

            try {
                DataObject dObject = DataAccessUtil.getInstance().get(sq);

                if (dObject.isEmpty() || (MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "DataAccessException : {0}", e);
                return false;
            }
        } else {
            Criteria userCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0);

            if (isDomainAvailable) {
                userCriteria = userCriteria.and(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, 0);
            }
            Row userRow = userDataObject.getRow("SDUser", userCriteria);
            logger.log(Level.FINE, "userRow for userId {1} and domain {2} : {0}", new Object[]{userRow, userId, domainId});

            if (userRow == null || (MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))) {
                return false;
            }
            return true;
        }
    }

    /**
     * Collects parentid and childid from each pair object and loads existence rows limited to the
     * two domain ids. Returns null for a null or empty array.
     */
    public DataObject getUserExistenceDataObject(org.json.JSONArray selData, Long parentDomain, Long childDomain, int filterChoice) throws Exception {
        if (selData == null || selData.length() == 0) {
            logger.log(Level.SEVERE, "NULL or empty parameters provided to generate user existence data. Hence, unable to provide the user data.");
            return null;
        }
        ArrayList userIdList = new ArrayList();

        for (int i = 0; i < selData.length(); i++) {
            org.json.JSONObject uData = (org.json.JSONObject) selData.get(i);
            // Ids are read through Number because parsed JSON can hold them as Integer or Long.
            userIdList.add(((Number) uData.get("parentid")).longValue());
            userIdList.add(((Number) uData.get("childid")).longValue());
        }

        ArrayList domainList = new ArrayList();
        // A None domain arrives here as a null id, which sanitize1to1Mapping passes for that side.
        domainList.add(parentDomain);
        domainList.add(childDomain);
        return getUserExistenceDataObjectGenerator(userIdList, domainList, filterChoice);
    }

    /**
     * Flattens either nested [[p, c], ...] pairs or a flat id list into one id list, then loads
     * existence rows for those ids without any domain filter.
     */
    public DataObject getUserExistenceDataObject(org.json.JSONArray userIds, boolean isNested) throws Exception {
        if (userIds == null || userIds.length() < 0) {
            logger.log(Level.SEVERE, "NULL or empty parameters provided to generate user existence data. Hence, unable to provide the user data.");
            return null;
        }
        ArrayList userIdList = new ArrayList();

        if (isNested) {
            // Provided list of userids is in the format [[uid1, uid2], [uid3, uid4]]
            for (int i = 0; i < userIds.length(); i++) {
                org.json.JSONArray currentUserPair = (org.json.JSONArray) userIds.get(i);
                userIdList.add(((Number) currentUserPair.get(0)).longValue());
                userIdList.add(((Number) currentUserPair.get(1)).longValue());
            }
        } else {
            // Provided list of userids is in the format [uid1, uid2, uid3, uid4, ...]
            for (int i = 0; i < userIds.length(); i++) {
                userIdList.add(((Number) userIds.get(i)).longValue());
            }
        }
        return getUserExistenceDataObjectGenerator(userIdList);
    }

    private DataObject getUserExistenceDataObjectGenerator(ArrayList userIdList) throws Exception {
        return getUserExistenceDataObjectGenerator(userIdList, null, -1);
    }

    /**
     * Loads active, non-technician users joined to SDUser. Without domains, the ids themselves
     * restrict the rows. With domains, rows are limited to the two domains and to users whose
     * login name or email is one of the values held by the given ids. Other users sharing those
     * values are therefore loaded too, which canMergeUserPair counts.
     */
    private DataObject getUserExistenceDataObjectGenerator(ArrayList userIdList, ArrayList domainList, int filterChoice) throws Exception {
        if (userIdList == null) {
            logger.log(Level.SEVERE, "No userid list provided to generate user existence data. Hence returning.");
            return null;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        // SDUser.USERID is selected so that userExists can find SDUser rows in the result.
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

        Criteria cr = getExcludeTechnicianCriteria();
        cr = cr.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));

        if (domainList == null) {
            cr = cr.and(new Criteria(Column.getColumn("SDUser", "USERID"), (Long[]) userIdList.toArray(new Long[0]), 8));
        } else {
            if (domainList.size() > 0) {
                // DOMAIN_ID is selected so that userExists can apply its domain check against the
                // loaded rows.
                sq.addSelectColumn(Column.getColumn("SDUser", "DOMAIN_ID"));
                cr = cr.and(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), (Long[]) domainList.toArray(new Long[0]), 8));

                if (filterChoice == UserMergeUtil.OPTIONS_LOGINNAME) {
                    Join join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                    sq.addJoin(join);
                    sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
                    sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
                    sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));

                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                    subQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME").distinct());
                    subQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Long[]) userIdList.toArray(new Long[0]), 8));
                    DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);

                    // Matches on the name rather than on the ids, which pulls in every user in the
                    // two domains with the same login name.
                    cr = cr.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), subColumn, 8));
                } else if (filterChoice == UserMergeUtil.OPTIONS_EMAILID) {
                    Join join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
                    sq.addJoin(join);
                    join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
                    sq.addJoin(join);

                    sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
                    sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
                    sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
                    subQuery.addJoin(join);
                    subQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID").distinct());
                    subQuery.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), (Long[]) userIdList.toArray(new Long[0]), 8));
                    DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", subQuery);

                    cr = cr.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), subColumn, 8, false));
                }
            }
        }
        sq.setCriteria(cr);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "Final dataobject from userexistencegenerator : {0}", dObject);
        return dObject;
    }

    /**
     * A pair qualifies only when both users carry the same login name, or the same email ignoring
     * case, and exactly two loaded users carry it. Since the data object holds every user with
     * that value in the chosen domains, a third match makes the pair ambiguous and it is dropped.
     * Missing rows or an unknown filter give false.
     */
    private boolean canMergeUserPair(DataObject userDataObject, Long parentId, Long childId, int filterChoice) throws Exception {
        if (userDataObject == null) {
            logger.log(Level.SEVERE, "NULL parameter passed to check for user pair equivalence. Hence, unable to check the same.");
            return false;
        }

        Criteria parentCr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), parentId, 0);
        Criteria childCr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), childId, 0);

        if (filterChoice == UserMergeUtil.OPTIONS_LOGINNAME) {
            Join join = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
            Row parentRow = userDataObject.getRow("AaaLogin", parentCr, join);
            Row childRow = userDataObject.getRow("AaaLogin", childCr, join);

            if (parentRow != null && childRow != null) {
                String parentLoginName = (String) parentRow.get("NAME");
                String childLoginName = (String) childRow.get("NAME");

                if (parentLoginName != null && childLoginName != null
                        && (parentLoginName.equals(childLoginName))) {
                    Criteria commonCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), parentLoginName, 0);
                    Iterator rowIterator = userDataObject.getRows("AaaLogin", commonCriteria);
                    // e.g. parent and child both named x, plus a third user x in either domain,
                    // gives three rows, so the pair is refused.
                    return rowCountMatchesRequiredCount(rowIterator, 2);
                }
            } else {
                logger.log(Level.WARNING, "User equivalence check failed for user pair (parent, child) : ({0}, {1}) and filter : loginname", new Object[]{parentId, childId});
            }
        } else if (filterChoice == UserMergeUtil.OPTIONS_EMAILID) {
            Join join = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
            Row parentRow = userDataObject.getRow("AaaUserContactInfo", parentCr, join);
            Row childRow = userDataObject.getRow("AaaUserContactInfo", childCr, join);

            if (parentRow != null && childRow != null) {
                Long parentContactInfoId = (Long) parentRow.get("CONTACTINFO_ID");
                Long childContactInfoId = (Long) childRow.get("CONTACTINFO_ID");

                // The email lives on AaaContactInfo, reached through each user's CONTACTINFO_ID
                // from AaaUserContactInfo.
                parentCr = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), parentContactInfoId, 0);
                childCr = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), childContactInfoId, 0);

                parentRow = userDataObject.getRow("AaaContactInfo", parentCr);
                childRow = userDataObject.getRow("AaaContactInfo", childCr);

                if (parentRow != null && childRow != null) {
                    String parentEmail = (String) parentRow.get("EMAILID");
                    String childEmail = (String) childRow.get("EMAILID");

                    if (parentEmail != null && childEmail != null
                            && parentEmail.equalsIgnoreCase(childEmail)) {
                        Criteria commonCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), parentEmail, 0, false); // case insensitive
                        Iterator rowIterator = userDataObject.getRows("AaaContactInfo", commonCriteria);
                        return rowCountMatchesRequiredCount(rowIterator, 2);
                    }
                }
            } else {
                logger.log(Level.WARNING, "User equivalence check failed for user pair (parent, child) : ({0}, {1}) and filter : emailid", new Object[]{parentId, childId});
            }
        } else {
            logger.log(Level.WARNING, "No filter choice provided. User equivalence check failed for user pair (parent, child) : ({0}, {1})", new Object[]{parentId, childId});
        }
        return false;
    }

    @SuppressWarnings("empty-statement")
    private boolean rowCountMatchesRequiredCount(Iterator rows, int requiredCount) {
        if (rows != null) {
            int rowCounter = 0;

            while (rows.hasNext()) {
                rowCounter++;
                rows.next();
            }

            if (rowCounter == requiredCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the DOMAINID of the first DomainInfo row for the name, or -1 for a null name, an
     * unknown domain or any error. The -1 is passed on unchanged by getDomainIdCriteria into the
     * domain criteria.
     */
    public long getDomainId(String domainName) {
        if (domainName == null) {
            return -1;
        }
        try {
            DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);

            if (dObject == null) {
                return -1;
            }
            Iterator iter = dObject.getRows("DomainInfo");

            if (!iter.hasNext()) {
                return -1;
            }
            Row row = (Row) iter.next();
            long domainId = (Long) row.get("DOMAINID");
            return domainId;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "getDomainId : {0}", e);
            return -1;
        }
    }

    /**
     * Formats [[1,2],[3,4]] as "(1, 2), (3, 4)". Any element error yields an empty string.
     */
    public String getJSONArrayUserPairListAsString(org.json.JSONArray userList) {
        StringBuffer userListStr = new StringBuffer();

        try {
            for (int i = 0; i < userList.length(); i++) {
                org.json.JSONArray userPair = (org.json.JSONArray) userList.get(i);
                userListStr.append("(").append(userPair.get(0)).append(", ").append(userPair.get(1)).append(")");

                if (i < userList.length() - 1) {
                    userListStr.append(", ");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while converting user pair list to string : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
            userListStr = new StringBuffer();
        }
        return userListStr.toString();
    }

    /**
     * Defaults: key columns are kept and the result is ordered with the deepest dependents first.
     */
    public LinkedHashMap getRelatedTables(String baseTable, String colName, HashMap excludeColumnAndDependants, HashMap excludeColumns) throws Exception {
        return getRelatedTables(baseTable, colName, excludeColumnAndDependants, excludeColumns, false, false);
    }

    /**
     * Finds every column that references baseTable.colName directly or through a chain of foreign
     * keys, using the ColumnDetails, TableDetails, FKDefinition and FKColumnDefinition metadata,
     * and classifies each column by its key role. The result maps column id to an entry holding
     * table, column, type and, for multi-column keys, the other key columns.
     * excludeColumnAndDependants cuts off a column and everything reached through it;
     * excludeColumns drops only the column itself.
     */
    public LinkedHashMap getRelatedTables(String baseTable, String colName, HashMap excludeColumnAndDependants, HashMap excludeColumns, boolean skip_UK_PK_columns, boolean isTopDown) throws Exception {
        if (baseTable == null || colName == null) {
            logger.log(Level.SEVERE, "Invalid entries passed as parameters. Table : {0}, Column : {1}", new Object[]{baseTable, colName});
            return null;
        }
        ArrayList columnID = new ArrayList();
        ArrayList tempID = new ArrayList();
        LinkedHashMap dependencyMap = new LinkedHashMap();
        // The TableDetails have the table name, ColumnDetails have the columnName and both are joined with Table_ID to get ColumnDetail. Based on the column details, the referred columnID are fetched.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        Join join = new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1);
        sqImpl.addJoin(join);

        Criteria cr = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), new String[]{baseTable}, 8);
        cr = cr.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), new String[]{colName}, 8));
        sqImpl.setCriteria(cr);
        sqImpl.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
        DataObject idDO = DataAccessUtil.getInstance().get(sqImpl);

        if (idDO.containsTable("ColumnDetails")) {
            Row row = idDO.getFirstRow("ColumnDetails");
            Long id = (Long) row.get("COLUMN_ID");

            if (id == null || id <= 0) {
                logger.log(Level.SEVERE, "No Id found for given Table : {0} and Column : {1}", new Object[]{baseTable, colName});
                return null;
            }
            tempID.add(id);
        }
        // Column ids whose dependents are not to be traversed.
        ArrayList<Long> skipIds = new ArrayList();

        if (excludeColumnAndDependants != null && !excludeColumnAndDependants.isEmpty()) {
            Set keySet = excludeColumnAndDependants.keySet();
            Iterator it = keySet.iterator();

            while (it.hasNext()) {
                String tName = (String) it.next();
                ArrayList colList = (ArrayList) excludeColumnAndDependants.get(tName);

                for (int i = 0; i < colList.size(); i++) {
                    String cName = (String) colList.get(i);
                    sqImpl = new SelectQueryImpl(Table.getTable("ColumnDetails"));
                    join = new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1);
                    sqImpl.addJoin(join);
                    sqImpl.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));

                    // The base column itself is never treated as a skip column, even when it is
                    // listed.
                    if (baseTable.equals(tName) && colName.equals(cName)) {
                        continue;
                    } else {
                        cr = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), new String[]{tName}, 8);
                        cr = cr.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), new String[]{cName}, 8));
                    }
                    sqImpl.setCriteria(cr);
                    idDO = DataAccessUtil.getInstance().get(sqImpl);

                    if (idDO.containsTable("ColumnDetails")) {
                        Row row = idDO.getFirstRow("ColumnDetails");
                        Long id = (Long) row.get("COLUMN_ID");

                        if (id == null || id <= 0) {
                            logger.log(Level.SEVERE, "No Id found for given Table : {0} and Column : {1}", new Object[]{baseTable, colName});
                            return null;
                        }
                        // A skipped id is neither added to the result nor used as the next
                        // frontier, so its dependents are never reached through it.
                        skipIds.add(id);
                    }
                }
            }
        }
        // The following loop will traverse the foreign key table till no new dependents are found. It fetches the columns which are dependents of the given table and column and adds them to a list.
        boolean exitLoop = false;

        // Breadth-first walk. tempID is the current frontier of referenced column ids; each pass
        // finds the local columns of foreign keys pointing at them and keeps the ones not yet seen
        // and not skipped, as results and as the next frontier. The seen check keeps cycles from
        // repeating. e.g. if B.x references A.id and C.y references B.x, pass one yields B.x and
        // pass two yields C.y.
        do {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("FKDefinition"));
            Join join1 = new Join("FKDefinition", "FKColumnDefinition", new String[]{"FK_CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"}, 1);
            sq.addJoin(join1);

            Criteria cr2 = new Criteria(Column.getColumn("FKColumnDefinition", "FK_REF_COL_ID"), tempID.toArray(new Long[]{}), 8);
            sq.setCriteria(cr2);
            sq.addSelectColumn(Column.getColumn("FKColumnDefinition", "*"));
            DataObject fkidDO = DataAccessUtil.getInstance().get(sq);
            // Cleared before refilling, so the next pass searches only the ids found in this one.
            tempID.clear();

            if (fkidDO.containsTable("FKColumnDefinition")) {
                Iterator rows = fkidDO.getRows("FKColumnDefinition");

                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long id = (Long) row.get("FK_LOCAL_COL_ID");

                    if (id != null && id > 0 && !columnID.contains(id) && !skipIds.contains(id)) {
                        columnID.add(id);
                        tempID.add(id);
                    }
                }
            } else {
                exitLoop = true;
            }
        } while (!exitLoop);

        // The following query converts the columnID list to the tableID list.
        SelectQuery derivedSq = new SelectQueryImpl(Table.getTable("TableDetails"));
        Join derivedJoin = new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 1);
        derivedSq.addJoin(derivedJoin);
        derivedSq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));

        Criteria derivedCriteria = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), columnID.toArray(new Long[]{}), 8);
        derivedSq.setCriteria(derivedCriteria);
        Column tableIdList = new DerivedColumn("TableIdList", derivedSq);
        // The following query selects the necessary columns of the tables (columnID's table name, columnID's column name, PKDefinition's columns and unique keys via UniqueKeyDefinition).
        SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        sq1.addJoin(join);
        sq1.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
        sq1.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
        sq1.addSelectColumn(Column.getColumn("ColumnDetails", "TABLE_ID"));
        sq1.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
        sq1.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_NAME"));
        cr = new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), tableIdList, 8);
        // PK and unique-key definitions are joined per column, so each column's key membership is
        // available in the loaded data object without further queries.
        sq1.addJoin(new Join("ColumnDetails", "PKDefinition", new String[]{"COLUMN_ID"}, new String[]{"PK_COLUMN_ID"}, 1));
        sq1.addJoin(new Join("ColumnDetails", "UniqueKeyDefinition", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        sq1.addSelectColumn(Column.getColumn("PKDefinition", "PK_COLUMN_ID"));
        sq1.addSelectColumn(Column.getColumn("PKDefinition", "PK_ID"));
        sq1.addSelectColumn(Column.getColumn("UniqueKeyDefinition", "COLUMN_ID"));
        sq1.addSelectColumn(Column.getColumn("UniqueKeyDefinition", "UNIQUE_CONS_ID"));
        sq1.setCriteria(cr);
        sq1.setRange(new Range(1, 0));
        SortColumn sc = new SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), isTopDown);
        sq1.addSortColumn(sc);
        DataObject metaDataObject = DataAccessUtil.getInstance().get(sq1);

        if (metaDataObject == null) {
            return null;
        }

        // Without isTopDown the discovery order is reversed, so dependents found last come first
        // in the map. updateDependentTables then updates them first, since it follows map order.
        if (!isTopDown) {
            columnID = reverseArrayList(columnID);
        }

        for (int i = 0; i < columnID.size(); i++) {
            Long currentColumnId = (Long) columnID.get(i);
            Criteria columnIdCriteria = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), currentColumnId, 0);
            Row tableDetailsRow = metaDataObject.getRow("TableDetails", columnIdCriteria, join);
            Row columnDetailsRow = metaDataObject.getRow("ColumnDetails", columnIdCriteria);
            String tableName = (String) tableDetailsRow.get("TABLE_NAME");
            String columnName = (String) columnDetailsRow.get("COLUMN_NAME");

            // Columns in excludeColumns stop here, after the traversal, so their own dependents
            // are still in the map.
            if (canAddToRelatedTableList(excludeColumns, tableName, columnName)) {
                // Get PK IDs related to the given column
                Long pkId = (Long) metaDataObject.getValue("PKDefinition", "PK_ID", new Criteria(Column.getColumn("PKDefinition", "PK_COLUMN_ID"), currentColumnId, 0));
                Iterator pkIterator = metaDataObject.getRows("PKDefinition", new Criteria(Column.getColumn("PKDefinition", "PK_ID"), pkId, 0));
                ArrayList pkColumns = new ArrayList();

                while (pkIterator.hasNext()) {
                    Row currentRow = (Row) pkIterator.next();
                    Long currentVal = (Long) currentRow.get("PK_COLUMN_ID");
                    pkColumns.add(currentVal);
                }

                // A one-column PK is the column itself. At most one row can hold a given value, so
                // it is moved only when the parent has none.
                if (pkColumns.size() == 1) {
                    if (!skip_UK_PK_columns) {
                        dependencyMap.put(currentColumnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_PK));
                    }
                } else {
                    if (pkColumns.size() > 0) {
                        if (!skip_UK_PK_columns) {
                            ArrayList tempList = new ArrayList();
                            Iterator tempIterator = metaDataObject.getRows("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), pkColumns.toArray(new Long[0]), 8));

                            while (tempIterator.hasNext()) {
                                Row tempRow = (Row) tempIterator.next();
                                String tempVal = (String) tempRow.get("COLUMN_NAME");

                                // The column's own name is dropped and the rest become
                                // COMBINEDKEYCOLUMNS, e.g. a PK of (USERID, GROUPID) seen from
                                // USERID gives [GROUPID].
                                if (!tempVal.equals(columnName)) {
                                    tempList.add(tempVal);
                                }
                            }
                            dependencyMap.put(currentColumnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK, tempList));
                        }
                    } else {
                        Long ukId = (Long) metaDataObject.getValue("UniqueKeyDefinition", "UNIQUE_CONS_ID", new Criteria(Column.getColumn("UniqueKeyDefinition", "COLUMN_ID"), currentColumnId, 0));
                        Iterator ukIterator = metaDataObject.getRows("UniqueKeyDefinition", new Criteria(Column.getColumn("UniqueKeyDefinition", "UNIQUE_CONS_ID"), ukId, 0));
                        ArrayList ukColumns = new ArrayList();

                        while (ukIterator.hasNext()) {
                            Row currentRow = (Row) ukIterator.next();
                            Long currentVal = (Long) currentRow.get("COLUMN_ID");
                            ukColumns.add(currentVal);
                        }

                        if (ukColumns.size() == 1) {
                            if (!skip_UK_PK_columns) {
                                dependencyMap.put(currentColumnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_UK));
                            }
                        } else {
                            if (ukColumns.size() > 0) {
                                if (!skip_UK_PK_columns) {
                                    ArrayList tempList = new ArrayList();
                                    Iterator tempIterator = metaDataObject.getRows("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"), ukColumns.toArray(new Long[0]), 8));
                                    while (tempIterator.hasNext()) {
                                        Row tempRow = (Row) tempIterator.next();
                                        String tempVal = (String) tempRow.get("COLUMN_NAME");
                                        if (!tempVal.equals(columnName)) {
                                            tempList.add(tempVal);
                                        }
                                    }
                                    dependencyMap.put(currentColumnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK, tempList));
                                }
                            } else {
                                // A column in neither a PK nor a unique key is GENERAL. GENERAL
                                // columns are added even when skip_UK_PK_columns is set.
                                dependencyMap.put(currentColumnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL));
                            }
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, "Final Map of related columns for given parentTable ({0}) and parentColumn ({1}) : {2}", new Object[]{baseTable, colName, dependencyMap});
        return dependencyMap;
    }

    private HashMap constructDependencyMapEntry(String tableName, String columnName, String columnType) {
        return constructDependencyMapEntry(tableName, columnName, columnType, null);
    }

    /**
     * Returns null if any of the three strings is empty. The combined-key list is stored only when
     * it has entries.
     */
    private HashMap constructDependencyMapEntry(String tableName, String columnName, String columnType, ArrayList combinedKeyColumnsList) {
        if (!"".equals(tableName) && !"".equals(columnName) && !"".equals(columnType)) {
            HashMap entryMap = new HashMap();
            entryMap.put(DEPENDENCY_MAP_KEY_TABLENAME, tableName);
            entryMap.put(DEPENDENCY_MAP_KEY_COLUMNNAME, columnName);
            entryMap.put(DEPENDENCY_MAP_KEY_COLUMNTYPE, columnType);

            if (combinedKeyColumnsList != null && combinedKeyColumnsList.size() > 0) {
                entryMap.put(DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS, combinedKeyColumnsList);
            }
            return entryMap;
        }
        return null;
    }

    /**
     * Returns a new reversed list. A null or empty list is returned as it was passed in.
     */
    private ArrayList reverseArrayList(ArrayList customList) throws Exception {
        if (customList == null || customList.size() == 0) {
            return customList;
        }
        ArrayList reverseList = new ArrayList();

        for (int i = customList.size() - 1; i >= 0; i--) {
            reverseList.add(customList.get(i));
        }
        return reverseList;
    }

    /**
     * Returns true unless skipMap lists the column under its table.
     */
    private boolean canAddToRelatedTableList(HashMap skipMap, String tableName, String columnName) {
        if (skipMap == null || skipMap.isEmpty()) {
            return true;
        }

        if (skipMap.containsKey(tableName)) {
            ArrayList columnList = (ArrayList) skipMap.get(tableName);

            if (columnList.contains(columnName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds explicitly requested columns to the mapping as GENERAL entries keyed by column id,
     * looking up the ids of all requested tables in one ColumnDetails query. Unknown tables or
     * columns are only logged. A null mapping is replaced by a new map, so the method never
     * returns null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private LinkedHashMap appendTableColumns(LinkedHashMap tableColumnMapping, HashMap tableColumnsToAdd) throws Exception {
        if (tableColumnMapping == null) {
            tableColumnMapping = new LinkedHashMap();
        }

        if (tableColumnsToAdd == null || tableColumnsToAdd.isEmpty()) {
            return tableColumnMapping;
        }
        Iterator it = tableColumnsToAdd.keySet().iterator();
        ArrayList tableList = new ArrayList();

        while (it.hasNext()) {
            String tableName = (String) it.next();
            tableList.add(tableName);
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        sql.addJoin(new Join("ColumnDetails", "TableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 2));

        Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableList.toArray(new String[0]), 8);
        sql.setCriteria(c);

        sql.addSelectColumn(Column.getColumn("TableDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
        sql.setRange(new Range(1, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        if (dob != null && !dob.isEmpty()) {
            it = tableColumnsToAdd.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry currentEntry = (Map.Entry) it.next();
                String tableName = (String) currentEntry.getKey();
                ArrayList currentValue = (ArrayList) currentEntry.getValue();

                for (int i = 0; i < currentValue.size(); i++) {
                    String columnName = (String) currentValue.get(i);
                    Criteria c2 = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, 0);
                    Row r = dob.getRow("TableDetails", c2);

                    if (r != null) {
                        Long tableId = (Long) r.get("TABLE_ID");
                        Criteria c3 = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, 0);
                        c3 = c3.and(new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableId, 0));
                        r = dob.getRow("ColumnDetails", c3);

                        if (r != null) {
                            Long columnId = (Long) r.get("COLUMN_ID");
                            // Explicitly added columns are not checked for dependents or key constraints, so they are added directly.
                            tableColumnMapping.put(columnId, constructDependencyMapEntry(tableName, columnName, DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL));
                        } else {
                            logger.log(Level.SEVERE, "No row found for given tableName : {0} and columnName : {1}", new Object[]{tableName, columnName});
                        }
                    } else {
                        logger.log(Level.SEVERE, "No row found for given tableName : {0}", new Object[]{tableName});
                    }
                }
            }
        } else {
            logger.log(Level.INFO, "DataObject is empty in addTableColumnToHashMap()");
        }
        return tableColumnMapping;
    }

    /**
     * Runs a stored merge. It builds the dependency maps for AaaUser.USER_ID and CI.CIID once,
     * then merges each [parent, child] pair in its own transaction. Each processed pair is moved
     * out of selected_users into the success or failure list and the row is saved, so the stored
     * row always lists only the unprocessed pairs. The overall status is success whenever the maps
     * were built, even if single pairs failed; those appear in the failure CSV.
     */
    public HashMap mergeUsers(Long mergeId, org.json.JSONObject mergeData, CSVWriteUtil csvWriteSuccess, CSVWriteUtil csvWriteFailure) {
        HashMap mergeResultMap = new HashMap();
        // True until the first pair is recorded. Only that first update also sets the status to
        // Partial.
        boolean markPartial = true;

        try {
            LinkedHashMap<String, LinkedHashMap> dependencyMap = new LinkedHashMap<>();
            // The AaaUser map is inserted first, so updateDependentTables handles user columns
            // before CI columns.
            LinkedHashMap aaauserRelatedTableColumns = getTableColumnForUserMerge("AaaUser", "USER_ID");
            dependencyMap.put("AaaUser", aaauserRelatedTableColumns);

            LinkedHashMap ciRelatedTableColumns = getTableColumnForUserMerge("CI", "CIID");
            dependencyMap.put("CI", ciRelatedTableColumns);

            org.json.JSONArray selValues = getSelectedValuesIfExists(mergeData);

            if (aaauserRelatedTableColumns != null && ciRelatedTableColumns != null) {
                String initiator_view = null;

                if (mergeData.has(MERGEDATA_INITIATOR_VIEW)) {
                    initiator_view = (String) mergeData.get(MERGEDATA_INITIATOR_VIEW);
                }
                // Attribute values are merged only for merges started from the merge list view.
                boolean canMergeAttributeValues = "mergeList".equals(initiator_view);
                // Existence rows for all pairs are loaded once and then checked in memory for each
                // pair.
                DataObject userExistenceDataObject = getUserExistenceDataObject(selValues, true);

                for (int i = 0; i < selValues.length(); i++) {
                    org.json.JSONArray val = (org.json.JSONArray) selValues.get(i);
                    Long parentId = ((Number) val.get(0)).longValue();
                    Long childId = ((Number) val.get(1)).longValue();

                    if (userExists(parentId.toString(), userExistenceDataObject) && userExists(childId.toString(), userExistenceDataObject)) {
                        logger.log(Level.INFO, "************** U M T - S T A R T S *************");
                        logger.log(Level.INFO, "**************    {0}/{1}  *************", new Object[]{(i + 1), selValues.length()});
                        logger.log(Level.INFO, "To merge Parent, child : {0}, {1}", new Object[]{parentId, childId});
                        // The child's CSV details are masked when the system-wide GDPR status is
                        // on; the parent's details never are.
                        boolean isGDPRCompliance = PIIUtil.getInstance().getGDPRStatus_System();
                        // Properties are captured before the merge because the child is deleted
                        // during it, and the CSV still needs the child's details.
                        HashMap parentProperties = getUserPropertiesHashMap(parentId, true,false);
                        HashMap childProperties = getUserPropertiesHashMap(childId, false,isGDPRCompliance);

                        String mergeStatus = MERGE_FAILURE;
                        String mergeMsg = "";

                        try {
                            // Fills the per-pair CI and portal lists that updateTablesForMerge
                            // reads. It runs before the transaction begins.
                            getCIIDPairs(parentId, childId);
                            preprocessorForUserMerge(parentId, childId);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            HashMap mergeResult = updateTablesForMerge(parentId, childId, dependencyMap, canMergeAttributeValues);
                            // updateTablesForMerge reports failure in its result map instead of
                            // throwing. The failure is rethrown here so it reaches the rollback
                            // below, with the message kept for the CSV.
                            if (MERGE_FAILURE.equals((String) mergeResult.get(MERGE_STATUS_STRING))) {
                                mergeMsg = (String) mergeResult.get("message");
                                throw new Exception(mergeMsg);
                            }
                            logger.log(Level.INFO, "Merge Result HashMap for (Parent, child) <=> ({0}, {1}) is : {2}", new Object[]{parentId, childId, mergeResult});
                            // The progress update is written inside the same transaction as the
                            // merge, so it is committed or rolled back together with that pair's
                            // changes.
                            mergeData = updateMergeData(mergeData, selValues, i, MERGE_SUCCESS);

                            if (markPartial) {
                                updateUserMergeDetails(mergeId, USERMERGESTATUS_PARTIAL, mergeData);
                                markPartial = false;
                            } else {
                                updateUserMergeDetails(mergeId, mergeData);
                            }
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                            mergeStatus = MERGE_SUCCESS;
                        } catch (Exception e) {
                            // After the rollback, the pair is recorded as failed in a separate
                            // update.
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                            mergeData = updateMergeData(mergeData, selValues, i, MERGE_FAILURE);
                            if (markPartial) {
                                updateUserMergeDetails(mergeId, USERMERGESTATUS_PARTIAL, mergeData);
                                markPartial = false;
                            } else {
                                updateUserMergeDetails(mergeId, mergeData);
                            }
                        } finally {
                            // Runs for success and failure alike, so every processed pair gets
                            // exactly one entry in the matching CSV.
                            addEntryToAttachment(parentProperties, childProperties, mergeStatus, mergeMsg, csvWriteSuccess, csvWriteFailure);
                        }
                        logger.log(Level.INFO, "************** U M T - E N D S  *************");
                    } else {
                        String erMsg = "User Ids not present in the system";
                        // Pairs where either user was not found get only an id-only failure entry.
                        // No updateMergeData call is made for them here.
                        addEntryToAttachmentHandler(parentId, childId, MERGE_FAILURE, erMsg, csvWriteSuccess, csvWriteFailure);
                    }
                }
                mergeResultMap.put(MERGE_STATUS_STRING, MERGE_SUCCESS);
            } else {
                mergeResultMap.put(MERGE_STATUS_STRING, MERGE_FAILURE);
                logger.log(Level.SEVERE, "No tables found when trying to get list of tables to update.");
                mergeResultMap.put("errorMsg", "No tables found when trying to get list of tables to update.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in mergeUsers method : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
            mergeResultMap.put(MERGE_STATUS_STRING, MERGE_FAILURE);
            mergeResultMap.put(MERGE_FAILURE_MESSAGE, e.getMessage());
        }
        return mergeResultMap;
    }

    /**
     * Performs one pair's changes in this order: repoint dependent columns, merge attributes
     * through the API, handle CI relationships and other special cases, remove the parent's
     * details from helpdesks it was added to only for this merge, delete the child through the
     * entity API, then remove orphan rows. Any exception is caught and returned as failure with
     * its message, leaving the rollback to mergeUsers.
     */
    private HashMap updateTablesForMerge(Long parentId, Long childId, LinkedHashMap dependencyMap, boolean canMergeAttributeValues) throws Exception {
        HashMap mergeResult = new HashMap();
        String entityName=null;
        Boolean isMDH=MDHSettings.getInstance().isMDHSetup();
        
        try {
            updateDependentTables(parentId, childId, dependencyMap);            
            handleUserApiAttributes(parentId, childId, canMergeAttributeValues);
            handleSpecialCasesForUserMerge(parentId, childId);
            
            // Remove the parent's user details from the portals it was newly added to, then delete the child user.
            entityName=isMDH?"orguser":"user";
            
            for(int i=0;i<newlyAddedParentPortalID.size();i++){
                try {
                    // Each removal runs with the helpdesk id and org-admin flag set on the thread.
                    // The finally block clears both even if the call throws, so later calls do not
                    // inherit them.
                    MDHThreadLocal.setHelpdeskId(newlyAddedParentPortalID.get(i));
                    MDHThreadLocal.setOrgAdminOperation(true);
                    UserAPIUtil.getInstance().deleteUserDetails1(parentId, "SDUser", 1L, false);
                } finally {             
                        MDHThreadLocal.setHelpdeskId(null);
                        MDHThreadLocal.setOrgAdminOperation(false);
                   
                }
                 
            }

            logger.log(Level.INFO, "Delete User call initiated for the UserId - {0} (childId));", new Object[]{String.valueOf(childId)});
            try {
                MDHThreadLocal.setOrgAdminOperation(true);
                // The org-admin flag is held only for the delete call. Any response other than
                // success throws with the API's first message.
                checkApiResponse(getJSONObjectForEntity(entityName, childId, EntityOperation.DELETE, null).getJSONObject("response_status"));
            } finally {
                MDHThreadLocal.setOrgAdminOperation(false);
            }

            
            // Runs after the child is deleted and works on the child's id.
            deleteOrphanEntriesForRequester(childId);
            mergeResult.put(MERGE_STATUS_STRING, MERGE_SUCCESS);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update tables for merge. Will rollback current transaction.");
            e.printStackTrace();
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
            mergeResult.put(MERGE_STATUS_STRING, MERGE_FAILURE);
            mergeResult.put("message", e.getMessage());
        }
        return mergeResult;
    }

    /**
     * Walks each base table's dependency map in insertion order and repoints the child's value in
     * each listed column. For the CI map the update repeats for every aligned (parentCIID,
     * childCIID) pair; for AaaUser it uses the user ids. GENERAL moves all child rows,
     * single-column keys move only when the parent has none, and multi-column keys use
     * updateTables_MultipleColumns with the other key columns.
     */
    @SuppressWarnings({"rawtypes", "unchecked", "UseOfObsoleteCollectionType"})
    private void updateDependentTables(Long parentId, Long childId, LinkedHashMap dependencyMap) throws Exception {
        if (dependencyMap == null || dependencyMap.isEmpty()) {
            logger.log(Level.WARNING, "Empty dependency map provided for update operation. Hence, no action is performed.");
            return;
        }
        Iterator dependencyItr = dependencyMap.entrySet().iterator();

        while (dependencyItr.hasNext()) {
            Map.Entry dependencyEntry = (Map.Entry) dependencyItr.next();
            String baseTable = (String) dependencyEntry.getKey();
            LinkedHashMap dependencyMapForTable = (LinkedHashMap) dependencyEntry.getValue();

            if (dependencyMapForTable == null || dependencyMapForTable.isEmpty()) {
                logger.log(Level.WARNING, "Empty dependency map provided for {0} table update operation. Hence, no action is performed.");
            }
            Iterator dependencyMapItr = dependencyMapForTable.entrySet().iterator();

            while (dependencyMapItr.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) dependencyMapItr.next();
                HashMap tableColumnEntry = (HashMap) mapEntry.getValue();
                String tableName = (String) tableColumnEntry.get(DEPENDENCY_MAP_KEY_TABLENAME);
                String columnName = (String) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COLUMNNAME);
                String columnType = (String) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COLUMNTYPE);

                if (baseTable.equals("CI")) {
                    for (int i = 0; i < parentCIID.size(); i++) {
                        if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL)) {
                            updateTables_SingleColumn(tableName, columnName, parentCIID.get(i), childCIID.get(i), false);
                        } else if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_PK)) {
                            updateTables_SingleColumn(tableName, columnName, parentCIID.get(i), childCIID.get(i), true);
                        } else if (columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK)) {
                            ArrayList commonColumnList = (ArrayList) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS);
                            updateTables_MultipleColumns(tableName, columnName, parentCIID.get(i), childCIID.get(i), commonColumnList);
                        }
                    }
                } else {
                    if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_GENERAL)) {
                        updateTables_SingleColumn(tableName, columnName, parentId, childId, false);
                    } else if (columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_SINGLE_COLUMN_PK)) {
                        updateTables_SingleColumn(tableName, columnName, parentId, childId, true);
                    } else if (columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_UK) || columnType.equals(DEPENDANT_COLUMNS_MULTIPLE_COLUMN_PK)) {
                        ArrayList commonColumnList = (ArrayList) tableColumnEntry.get(DEPENDENCY_MAP_KEY_COMBINEDKEYPARTICIPANTCOLUMNS);
                        updateTables_MultipleColumns(tableName, columnName, parentId, childId, commonColumnList);
                    }
                }
            }
        }
    }

    /**
     * Resets the shared per-pair lists and fills them from both users' PortalUsers rows. For each
     * helpdesk where the child has a row, the helpdesk goes into childPortalID. If the parent has
     * no row there, parent CI details are added for that helpdesk and it is recorded as newly
     * added. If both rows are ACTIVE, their CIIDs are stored as an aligned pair with the parent's
     * helpdesk. Other cases store no pair.
     */
    private void getCIIDPairs(Long parentId, Long childId) throws Exception {
        // For a master child ciid, there are many portal ciids possible which belong to various helpdesks. We need to get the pairs (parentciid, childciid).
        parentCIID = new ArrayList();
        childCIID = new ArrayList();
        portalID = new ArrayList();
        childPortalID = new ArrayList();
        newlyAddedParentPortalID = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
        Criteria cr = new Criteria(Column.getColumn("PortalUsers", "USERID"), new Long[]{parentId, childId}, 8);
        sql.setCriteria(cr);
        DataObject portalUsers = DataAccessUtil.getInstance().get(sql);
        Iterator itr = portalUsers.getRows("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), childId, 0));

        while (itr.hasNext()) {
            Row childRow = (Row) itr.next();
            childPortalID.add(Long.parseLong(childRow.get("HELPDESKID").toString()));
            Criteria cr1 = new Criteria(Column.getColumn("PortalUsers", "USERID"), parentId, 0);
            cr1 = cr1.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), childRow.get("HELPDESKID"), 0));
            Row parentRow = portalUsers.getRow("PortalUsers", cr1);
            if (parentRow == null) {
                try {
                    Long helpdeskid = Long.parseLong(childRow.get("HELPDESKID").toString());
                    // The add runs in the context of that helpdesk with the org-admin flag set.
                    // Both are cleared in finally.
                    MDHThreadLocal.setHelpdeskId(helpdeskid);
                    MDHThreadLocal.setOrgAdminOperation(true);
                    ResourcesUtil.getInstance().getPersistenceLite().add(UserAPIUtil.getInstance().addUserCIDetails(parentId, helpdeskid));
                    newlyAddedParentPortalID.add(helpdeskid);
                } finally {
                    MDHThreadLocal.setHelpdeskId(null);
                    MDHThreadLocal.setOrgAdminOperation(false);
                }
            } else if (parentRow.get("STATUS").equals("ACTIVE") && childRow.get("STATUS").equals("ACTIVE")) {
              
                parentCIID.add(Long.parseLong(parentRow.get("CIID").toString()));
                childCIID.add(Long.parseLong(childRow.get("CIID").toString()));
                  //portal id of the parent for MDH Update
                    portalID.add(Long.parseLong(parentRow.get("HELPDESKID").toString()));
            }
        }
    }

    private void preprocessorForUserMerge(Long parentId, Long childId) throws Exception {
        // Currently no preprocessing is required.
    }

    /**
     * Deletes rows in each listed table whose column holds the given user id; the list holds only
     * PurchaseApprovalDetails.APPROVERID. Outside asset builds it then delegates further cleanup
     * for the same id.
     */
    private void deleteOrphanEntriesForRequester(Long userId) throws Exception {
        LinkedHashMap toDeleteMap = new LinkedHashMap();
        toDeleteMap.put("PurchaseApprovalDetails", "APPROVERID");

        Iterator itr = toDeleteMap.keySet().iterator();

        while (itr.hasNext()) {
            String tableName = (String) itr.next();
            String columnName = (String) toDeleteMap.get(tableName);
            Criteria delCriteria = new Criteria(Column.getColumn(tableName, columnName), userId, 0);
            ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
        }

        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            userMergeServicedeskUtil.deleteOrphanEntriesForRequester(userId);
        }
    }
   
    
    
    
    /**
     * Merges attributes through the entity API. When the child has a primary email, it becomes the
     * parent's primary or is added to the parent's secondaries. With canMergeAttributeValues,
     * ORGUSER_JSON rules, plus USER_JSON rules outside MDH, build one update for the parent. With
     * MDH, USER_JSON rules are then applied per helpdesk in portalID using that helpdesk's user
     * records. Any failed API response throws.
     */
    private void handleUserApiAttributes(Long parentId, Long childId, boolean canMergeAttributeValues) throws Exception {
        Boolean isMDH=MDHSettings.getInstance().isMDHSetup();
        ArrayList<String> tempCommonAdditionFields=null;
        
        try {
            JSONObject updateJson = new JSONObject();
            String parentEmailid = null;
            String childEmailid = null;
            JSONArray parentEmailids = null;
            JSONArray childEmailids = null;
            String entityName = null;
            JSONObject parentJSON = null;
            JSONObject childJSON = null;

            if (!isMDH) {
                entityName = new String("user");
            } else {
                entityName = new String("orguser");
            }
            // Both records are fetched before any update, so the org-level comparisons use the
            // values as they were before this pair's changes.
            parentJSON = getJSONObjectForEntity(entityName, parentId, EntityOperation.GET).getJSONObject(entityName);
            childJSON = getJSONObjectForEntity(entityName, childId, EntityOperation.GET).getJSONObject(entityName);
            
            if (parentJSON == null || childJSON == null) {
                throw new Exception("Failed to Get ORG USER JSON");
            }
            logger.log(Level.INFO, "PARENTJSON: (parentId-{2});\n-------> API NAME {1}: Received PARENTJSON = {0}", new Object[]{parentJSON.toString(), entityName, String.valueOf(parentId)});
            logger.log(Level.INFO, "CHILDJSON: (childId-{2});\n-------> API NAME {1}: Received CHILDJSON = {0}", new Object[]{childJSON.toString(), entityName, String.valueOf(childId)});

            if (childJSON.has("email_id")) {
                // The literal string null or a blank value becomes null, so an empty child email
                // skips email merging entirely.
                childEmailid = (String) getAbsoluteValue(childJSON.get("email_id"));
                if (childEmailid != null) {
                    if (parentJSON.has("email_id")) {
                        parentEmailid = (String) getAbsoluteValue(parentJSON.get("email_id"));
                    }

                    if (parentJSON.has("secondary_emailids")) {
                        parentEmailids = parentJSON.getJSONArray("secondary_emailids");
                    }

                    if (childJSON.has("secondary_emailids")) {
                        childEmailids = childJSON.getJSONArray("secondary_emailids");
                    }
                    handleEmailFields(updateJson, parentEmailid, parentEmailids, childEmailid, childEmailids);
                }
            }
            if (canMergeAttributeValues) {
                // Reset for each pair, since the shared instance keeps the list between pairs.
                commonAdditionFields = new ArrayList<>();
                updateAttributesInJson(ORGUSER_JSON, updateJson, parentJSON, childJSON);
                // USER_JSON fields are merged on this record only outside MDH. With MDH they are
                // merged per helpdesk below.
                if(!isMDH)
                    updateAttributesInJson(USER_JSON, updateJson, parentJSON, childJSON);
                // Keep a copy of the additional fields handled so far, restored for every portal below.
                tempCommonAdditionFields = (ArrayList<String>) commonAdditionFields.clone();
            }
            if (updateJson.length() != 0) {
                logger.log(Level.INFO, "Merging User Common Attributes for the given pair (parentId-{2}, childId-{3});\n---> API NAME {1}: constructed JSON = {0}", new Object[]{updateJson.toString(), entityName, String.valueOf(parentId), String.valueOf(childId)});
                checkApiResponse(getJSONObjectForEntity(entityName, parentId, EntityOperation.UPDATE, updateJson).getJSONObject("response_status"));
            }
            
            //Updating the User Attributes for other helpdesks based on the common merge attributes
            if (canMergeAttributeValues && isMDH) {
                // Each helpdesk pass starts a new update from that helpdesk's user records.
                // commonAdditionFields is restored from the snapshot after each pass, so every
                // helpdesk skips the same nested fields.
                for (int i = 0; i < portalID.size(); i++) {
                    MDHThreadLocal.setHelpdeskId(portalID.get(i));
                    MDHThreadLocal.setOrgAdminOperation(true);
                    updateJson = new JSONObject();
                    parentJSON = getJSONObjectForEntity("user", parentId, EntityOperation.GET).getJSONObject("user");
                    childJSON = getJSONObjectForEntity("user", childId, EntityOperation.GET).getJSONObject("user");
                    if (parentJSON == null || childJSON == null) {
                        throw new Exception("Failed to Get USER JSON");
                    }
                    updateAttributesInJson(USER_JSON, updateJson, parentJSON, childJSON);
                    if (updateJson.length() != 0) {
                        logger.log(Level.INFO, "Merging Portal Specific Attributes for the given pair (parentId-{2}, childId-{3}, portalID-{4});\n---> API NAME {1}: constructed JSON = {0}", new Object[]{updateJson.toString(), "user", String.valueOf(parentId), String.valueOf(childId), portalID.get(i)});
                        checkApiResponse(getJSONObjectForEntity("user", parentId, EntityOperation.UPDATE, updateJson).getJSONObject("response_status"));
                    }
                    commonAdditionFields = (ArrayList<String>) tempCommonAdditionFields.clone();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Clears the thread-local helpdesk and org-admin flag whatever happens, since the loop
            // above sets them without a finally of its own.
            MDHThreadLocal.setHelpdeskId(null);
            MDHThreadLocal.setOrgAdminOperation(false);
        }
    }

    private JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName) throws Exception {
        return getJSONObjectForEntity(entityName, entityID, operationName, null);
    }

    /**
     * Calls the entity API internally and returns its result JSON for the operation. Callers read
     * either the entity object or response_status from it.
     */
    private JSONObject getJSONObjectForEntity(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, null, Boolean.TRUE, null);
        return apiRequest.er.getResultJSON(operationName);
    }

    /**
     * Applies each rule in userJSON when the child has a non-empty value and the parent's record
     * has the key. Keys already in updateJson are skipped, which keeps the email values and the
     * results of an earlier rule map.
     */
    private void updateAttributesInJson(Map<String, String> userJSON, JSONObject updateJson, JSONObject parentJSON, JSONObject childJSON) throws Exception {
        Iterator itr = userJSON.keySet().iterator();

        while (itr.hasNext()) {
            String key = (String) itr.next();

            if (updateJson.has(key)) {
                continue;
            }
            Object child = null;

            if (childJSON.has(key)) {
                child = getAbsoluteValue(childJSON.get(key));
                // A key missing from the parent's record is never copied, even under the copy
                // rule.
                if (child != null && parentJSON.has(key)) {
                    compareAndUpdateFinalJson(updateJson, getAbsoluteValue(parentJSON.get(key)), child, userJSON.get(key), key);
                }
            }
        }
    }

    /**
     * Success requires status to equal success. Otherwise the first API message, or a generic
     * text, is thrown, which aborts the pair.
     */
    private void checkApiResponse(JSONObject response) throws Exception {
        if (response.has("status") && response.getString("status").equals("success")) {
            return;
        }
        if (response.has("messages")) {
            throw new Exception(response.getJSONArray("messages").get(0).toString());
        }
        throw new Exception("Failed during Attribute merge / delete user");
    }

    /**
     * Builds the email updates. A parent without a primary email takes the child's as primary;
     * otherwise the parent's secondaries and the child's primary are collected. The child's
     * secondaries are always added, and any address equal to the final primary, ignoring case, is
     * dropped. e.g. parent P with [S] and child C with [p] gives secondary_emailids [S, C] and
     * email_id P, since p matches P.
     */
    private void handleEmailFields(JSONObject updateJson, String parentPrimary, JSONArray parentSecondary, String childPrimary, JSONArray childSecondary) throws Exception {
        ArrayList secondaryEmailList = new ArrayList();
        if (parentPrimary == null) {
            updateJson.put("email_id", childPrimary);
            parentPrimary = childPrimary;
        } else {
            if (parentSecondary != null) {
                for (int i = 0; i < parentSecondary.length(); i++) {
                    secondaryEmailList.add(parentSecondary.getString(i));
                }
            }
            secondaryEmailList.add(childPrimary);
        }

        if (childSecondary != null) {
            for (int i = 0; i < childSecondary.length(); i++) {
                secondaryEmailList.add(childSecondary.getString(i));
            }
        }

        for (int i = 0; i < secondaryEmailList.size(); i++) {
            String childEmailValue = (String) secondaryEmailList.get(i);
            if (parentPrimary.equalsIgnoreCase(childEmailValue)) {
                continue;
            }
            // append creates the array on first use and adds to it afterwards.
            updateJson.append("secondary_emailids", childEmailValue);
        }
        // Sends the primary alongside the secondaries whenever the secondaries are updated.
        if ((updateJson.has("secondary_emailids")) && !(updateJson.has("email_id"))) {
            updateJson.put("email_id", parentPrimary);
        }
    }

    private void compareAndUpdateFinalJson(JSONObject updateJson, Object parentAttribute, Object childAttribute, String useCase, String attribute) throws Exception {
        compareAndUpdateFinalJson(updateJson, parentAttribute, childAttribute, useCase, attribute, false);
    }

    /**
     * Decides one attribute. For a top-level *_fields object, each key of the parent's object is
     * compared recursively unless already in commonAdditionFields, and any results are grouped
     * under the attribute name. When both values exist, only the compare rule can change the
     * parent, through compareAndRetrieveValue. When only the child has a value, both rules copy
     * it, with project_roles reduced to its id. Nested fields look up their type by the inner
     * name.
     */
    private void compareAndUpdateFinalJson(JSONObject updateJson, Object parentAttribute, Object childAttribute, String useCase, String attribute, boolean isRecursive) throws Exception {
        if (attribute.endsWith("_fields") && !isRecursive) {
//Deciding on either to update or not the nested additional fields present in child's json based on the common additional fields present in both the json's.
//Picking the additional fields present in parent only to compare with child.

            if (parentAttribute != null && ((JSONObject) parentAttribute).length() != 0) {
                JSONObject additionalFields = new JSONObject();
                JSONArray keys = ((JSONObject) parentAttribute).names();
                for (int i = 0; i < keys.length(); i++) {
                    String internalAttribute = keys.getString(i);
                    String tempInternalAttribute = attribute + "." + internalAttribute;
                    // Records attribute.key, e.g. user_udf_fields.udf_x, so a later rule map or
                    // pass skips the same nested field.
                    if (commonAdditionFields.size() != 0 && commonAdditionFields.contains(tempInternalAttribute)) {
                        continue;
                    }
                    commonAdditionFields.add(tempInternalAttribute);
                    // Only keys of the parent's object are compared. A key that only the child has
                    // is not copied.
                    if (((JSONObject) childAttribute).has(internalAttribute)) {
                        compareAndUpdateFinalJson(additionalFields, getAbsoluteValue(((JSONObject) parentAttribute).get(internalAttribute)), getAbsoluteValue(((JSONObject) childAttribute).get(internalAttribute)), useCase, internalAttribute, true);
                    }
                }
                if (additionalFields.length() != 0) {
                    updateJson.put(attribute, additionalFields);
                }
            }
        } else if (parentAttribute != null && childAttribute != null) {
            if (COMPARE_AND_RETAIN_HIGHER_VALUE.equals(useCase)) {
                Object result = compareAndRetrieveValue(parentAttribute, childAttribute, USER_DATATYPE.get(attribute));
                if (result != null) {
                    updateJson.put(attribute, result);
                }
            }
        } else if (childAttribute != null && (COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE.equals(useCase) || COMPARE_AND_RETAIN_HIGHER_VALUE.equals(useCase))) {
            if (attribute.equals("project_roles")) {
                childAttribute = new JSONObject().put("id", ((JSONObject) childAttribute).get("id"));
            }
            updateJson.put(attribute, childAttribute);
        }
    }

    /**
     * Normalizes empty values. A non-array whose string form is null, as JSONObject.NULL prints,
     * or is blank becomes null. Arrays are kept as they are.
     */
    private Object getAbsoluteValue(Object value) throws Exception {
        if (value != null && !(value instanceof JSONArray) && (value.toString().equals("null") || value.toString().trim().equals(""))) {
            value = null;
        }
        return value;
    }

    /**
     * Handles CI relationships for each aligned CI pair, then, outside asset builds, passes the
     * pair and the child's helpdesks on for further handling.
     */
    private void handleSpecialCasesForUserMerge(Long parentId, Long childId) throws Exception {
        logger.log(Level.INFO, "Special Case Handling begins for (parent, child) : ({0}, {1})", new Object[]{parentId, childId});

        for (int i = 0; i < parentCIID.size(); i++) {
            handleCiRelationshipsMerge(parentId, parentCIID.get(i), childId, childCIID.get(i));
        }

        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            userMergeServicedeskUtil.handleSpecialCasesForUserMerge(parentId, childId, childPortalID);
        }
        logger.log(Level.INFO, "Special Case Handling ends for (parent, child) : ({0}, {1})", new Object[]{parentId, childId});
    }

    /**
     * Moves the child CI's relationship rows in both column orientations, each time adding the
     * criterion built on the other column against the parent CI. Then it transfers asset ownership
     * relationships and repoints ResourceOwner rows.
     */
    private void handleCiRelationshipsMerge(Long parentId, Long parentCiId, Long childId, Long childCiId) throws Exception {
        // ciid related relationships
        Criteria excludeParentCr = new Criteria(Column.getColumn("CIRelationships", "CIID2"), parentCiId, 1);
        // e.g. rows where CIID is the child CI, and whose CIID2 value is related to only one of
        // the two CIs, move to the parent CI.
        handleCombinedUniqueKeyColumnMerge_Size2("CIRelationships", "CIID", "CIID2", parentCiId, childCiId, excludeParentCr);

        // ciid2 related relationships
        excludeParentCr = new Criteria(Column.getColumn("CIRelationships", "CIID"), parentCiId, 1);
        handleCombinedUniqueKeyColumnMerge_Size2("CIRelationships", "CIID2", "CIID", parentCiId, childCiId, excludeParentCr);

        // Asset Ownership Handler
        swapAssetOwnershipHandler(parentId, parentCiId, childId, childCiId);
        updateTables_SingleColumn("ResourceOwner", "USERID", parentId, childId, false);
    }

    /**
     * Returns the CIIDs of resources owned by the user, or null when the user owns none.
     */
    public ArrayList getAssetCiidsOwnedByUser(Long userId) throws Exception {
        ArrayList assetCiidList = null;
        SelectQuery assetCiidQuery = new SelectQueryImpl(Table.getTable("Resources"));
        Join assetCiidJoin = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        assetCiidQuery.addJoin(assetCiidJoin);
        assetCiidQuery.addSelectColumn(Column.getColumn("Resources", "CIID"));

        assetCiidQuery.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, 0));
        assetCiidQuery.setRange(new Range(1, 0));
        CVTableModelImpl assetModel = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(assetCiidQuery);

        if (assetModel != null && assetModel.getRowCount() > 0) {
            assetCiidList = new ArrayList();

            for (int i = 0; i < assetModel.getRowCount(); i++) {
                Long currentCiid = (Long) assetModel.getValueAt(i, 0);
                assetCiidList.add(currentCiid);
            }
        }
        return assetCiidList;
    }

    /**
     * Exchanges relationship rows for the assets the child owns, in both column orientations. When
     * the child owns no assets, nothing is done.
     */
    private void swapAssetOwnershipHandler(Long parentId, Long parentCiId, Long childId, Long childCiId) throws Exception {
        ArrayList assetCiidsList = getAssetCiidsOwnedByUser(childId);

        if (assetCiidsList == null || assetCiidsList.size() == 0) {
            logger.log(Level.INFO, "No assets owned by child user {0}.", childId);
            return;
        }
        Long[] assetCiidsOwnedByChildUser = (Long[]) assetCiidsList.toArray(new Long[]{});
        logger.log(Level.FINE, "Assets' ciids owned by child : {0}", new Object[]{assetCiidsList});

        swapAssetOwnership("CIID", "CIID2", parentCiId, childCiId, assetCiidsOwnedByChildUser);
        swapAssetOwnership("CIID2", "CIID", parentCiId, childCiId, assetCiidsOwnedByChildUser);
        logger.log(Level.INFO, "Asset Ownership transfer from user {0} to user {1} completed.", new Object[]{childId, parentId});
    }

    /**
     * For each child-owned asset related to both CIs, swaps which CI the two rows point to. The
     * child's row is first set to the asset's own CIID as a marker. Then the parent's rows for
     * those assets move to the child. Finally rows whose asset and user columns are equal, the
     * marked ones, move to the parent. The marker keeps the original child rows apart from the
     * parent rows just moved to the child.
     */
    private void swapAssetOwnership(String assetColumnName, String userColumnName, Long parentId, Long childId, Long[] assetCiidsOwnedByChildUser) throws Exception {
        Long[] userIds = new Long[]{parentId, childId};
        boolean isUpdated = false;
        Criteria assetCriteria = new Criteria(Column.getColumn("CIRelationships", assetColumnName), assetCiidsOwnedByChildUser, 8);

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationships"));
            Criteria cr = new Criteria(Column.getColumn("CIRelationships", userColumnName), userIds, 8);
            cr = cr.and(assetCriteria);
            sq.setCriteria(cr);
            sq.addSelectColumn(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"));
            sq.addSelectColumn(Column.getColumn("CIRelationships", assetColumnName));
            sq.addSelectColumn(Column.getColumn("CIRelationships", userColumnName));
            DataObject assetDO = DataAccessUtil.getInstance().get(sq);
            Criteria parentUserCriteria = new Criteria(Column.getColumn("CIRelationships", userColumnName), parentId, 0);
            Criteria childUserCriteria = new Criteria(Column.getColumn("CIRelationships", userColumnName), childId, 0);
            ArrayList toSwapAssetCiidList = new ArrayList();

            for (Long assetCiid : assetCiidsOwnedByChildUser) {
                Criteria currentAssetCriteria = new Criteria(Column.getColumn("CIRelationships", assetColumnName), assetCiid, 0);
                Row parentRow = assetDO.getRow("CIRelationships", parentUserCriteria.and(currentAssetCriteria));
                Row childRow = assetDO.getRow("CIRelationships", childUserCriteria.and(currentAssetCriteria));

                if (childRow != null && parentRow != null) {
                    // Both parent and child relate to the asset. Temporarily mark the child row with the asset ciid.
                    toSwapAssetCiidList.add(assetCiid);
                    childRow.set(userColumnName, assetCiid);
                    assetDO.updateRow(childRow);
                    if (!isUpdated) {
                        isUpdated = true;
                    }
                }
            }

            if (isUpdated) {
                ResourcesUtil.getInstance().getPersistenceLite().update(assetDO);
                // Move the parent's relationships of the swapped assets to the child.
                Criteria tempCr = new Criteria(Column.getColumn("CIRelationships", userColumnName), parentId, 0);
                tempCr = tempCr.and(new Criteria(Column.getColumn("CIRelationships", assetColumnName), toSwapAssetCiidList.toArray(new Long[]{}), 8));
                Iterator rowIterator = assetDO.getRows("CIRelationships", tempCr);

                while (rowIterator.hasNext()) {
                    Row currentRow = (Row) rowIterator.next();
                    currentRow.set(userColumnName, childId);
                    assetDO.updateRow(currentRow);
                }
                ResourcesUtil.getInstance().getPersistenceLite().update(assetDO);
                // Move the marked rows (asset column equal to user column) to the parent.
                rowIterator = assetDO.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", assetColumnName), Column.getColumn("CIRelationships", userColumnName), 0));

                while (rowIterator.hasNext()) {
                    Row currentRow = (Row) rowIterator.next();
                    currentRow.set(userColumnName, parentId);
                    assetDO.updateRow(currentRow);
                }
                ResourcesUtil.getInstance().getPersistenceLite().update(assetDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to transfer asset ownership from user {0} to user {1} : {2}", new Object[]{childId, parentId, e.fillInStackTrace()});
            throw e;
        }
    }

    /**
     * Loads one user's list-view row and converts it to a string map for the CSV, adding isParent
     * as Parent or Child. Returns null when no model is returned.
     */
    private HashMap getUserPropertiesHashMap(Long userId, boolean isParent, boolean isGDPRCompliance) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("SDUser", "USERID"), new Long[]{userId}, 8);
        SelectQuery sq = getUserMergeListViewQuery(cr);
        sq.setRange(new Range(1, 1));
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);

        if (model != null) {
            HashMap dataMap = convertJSONToHashMap(constructUserDataJSON((HashMap) model.getRow(0L), false,isGDPRCompliance));

            if (isParent) {
                dataMap.put("isParent", "Parent");
            } else {
                dataMap.put("isParent", "Child");
            }
            return dataMap;
        }
        return null;
    }

    /**
     * Columns whose dependents are also left out of the dependency search: PortalUsers.USERID for
     * every base table, plus the listed AaaUser tables.
     */
    private HashMap getExcludeColumnAndDependants(String baseTable) {
        HashMap excludeColumnAndDependants = new HashMap();
        ArrayList<String> tempList = new ArrayList<>();

        // Please note : The tables added here will check for the given table name and all of its dependents.
        tempList.add("USERID");
        excludeColumnAndDependants.put("PortalUsers", tempList);


        if (!"".equals(baseTable) && baseTable.equals("AaaUser")) {
            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSBusinessHours", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSExportPasswords", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSPersonalizeSettings", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSPromotionAudit", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSSearchHistory", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSTFAEnrollment", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSUsersVsRunQueryOperations", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSUserVsLocale", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumnAndDependants.put("ADSUserVsNotification", tempList);
               
        }
        return excludeColumnAndDependants;
    }

    /**
     * Columns dropped from the dependency map while their own dependents are still followed, for
     * AaaUser or CI. Outside asset builds, userMergeServicedeskUtil adds further AaaUser columns;
     * putAll replaces the list of any table it also names.
     */
    private HashMap getExcludeColumns(String baseTable) throws Exception {
        HashMap excludeColumns = new HashMap();

        if (!"".equals(baseTable) && baseTable.equals("AaaUser")) {
            ArrayList<String> tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("SDUser", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumns.put("AaaUserStatus", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumns.put("AaaLogin", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("RememberMeDetails", tempList);

            tempList = new ArrayList<>();
            tempList.add("USER_ID");
            excludeColumns.put("AaaUserContactInfo", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("UserDepartment", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("UserSiteMapping", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("RequesterEMailIDs", tempList);

            tempList = new ArrayList<>();
            tempList.add("APPROVER");
            excludeColumns.put("POApproverDetails", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            // ResourceOwner.USERID is updated separately in handleCiRelationshipsMerge.
            excludeColumns.put("ResourceOwner", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("PortalTechnicians", tempList);

            tempList = new ArrayList<>();
            tempList.add("INSTANCE_ID");
            excludeColumns.put("UserAdditionalFields", tempList);

            tempList = new ArrayList<>();
            tempList.add("USERID");
            excludeColumns.put("UserDeptHistory", tempList);

            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                excludeColumns.putAll(userMergeServicedeskUtil.getExcludeColumns(baseTable));
            }
        } else if (!"".equals(baseTable) && baseTable.equals("CI")) {
            ArrayList<String> tempList = new ArrayList<>();
            tempList.add("CIID");
            excludeColumns.put("PortalUsers", tempList);

            tempList = new ArrayList<>();
            tempList.add("CIID");
            excludeColumns.put("CIHistory", tempList);

            tempList = new ArrayList<>();
            tempList.add("CIID");
            tempList.add("CIID2");
            // Both CIID columns of CIRelationships are moved by handleCiRelationshipsMerge instead
            // of the generic update.
            excludeColumns.put("CIRelationships", tempList);

            tempList = new ArrayList<>();
            tempList.add("CIID");
            excludeColumns.put("People", tempList);
        }
        return excludeColumns;
    }

    /**
     * Extra columns added to the AaaUser map as GENERAL entries after the foreign-key search.
     * Outside asset builds, userMergeServicedeskUtil can add more.
     */
    private HashMap getAppendColumns(String baseTable) throws Exception {
        HashMap appendColumns = new HashMap();
        ArrayList<String> tempList = new ArrayList<>();

        if (!"".equals(baseTable) && baseTable.equals("AaaUser")) {
            tempList.add("REPORTINGTO");
            appendColumns.put("SDUser", tempList);

            tempList = new ArrayList<>();
            tempList.add("OPERATIONOWNERID");
            appendColumns.put("POHistory", tempList);

            if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                appendColumns.putAll(userMergeServicedeskUtil.getAppendColumns(baseTable));
            }
        }
        return appendColumns;
    }

    /**
     * Builds one base column's dependency map in three steps: exclusions, foreign-key traversal,
     * then appended columns.
     */
    private LinkedHashMap getTableColumnForUserMerge(String parentTableName, String parentColumnName) throws Exception {
        HashMap excludeColumnAndDependants = getExcludeColumnAndDependants(parentTableName);
        HashMap excludeColumns = getExcludeColumns(parentTableName);
        HashMap appendColumns = getAppendColumns(parentTableName);
        LinkedHashMap relatedTablesMap = getRelatedTables(parentTableName, parentColumnName, excludeColumnAndDependants, excludeColumns);
        relatedTablesMap = appendTableColumns(relatedTablesMap, appendColumns);
        logger.log(Level.INFO, "Dependency map for tableName: {0}, columnName : {1} >> {2}", new Object[]{parentTableName, parentColumnName, relatedTablesMap});
        return relatedTablesMap;
    }

    /**
     * Returns the pending pairs, or null when the key is absent or the array is empty.
     */
    public org.json.JSONArray getSelectedValuesIfExists(org.json.JSONObject mergeData) throws Exception {
        if (mergeData.has(UserMergeUtil.MERGEDATA_SELECTED_USERS)) {
            org.json.JSONArray selValues = (org.json.JSONArray) mergeData.get(UserMergeUtil.MERGEDATA_SELECTED_USERS);

            if (selValues.length() > 0) {
                return selValues;
            }
        }
        return null;
    }

    /**
     * Builds the requester list view entries for the given user ids, with values HTML-encoded.
     * Returns null when no row matches.
     */
    public org.json.JSONObject getUserMergeListViewObjectForRequesterListView(Long[] useridList) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("SDUser", "USERID"), useridList, 8);
        SelectQuery sq = getUserMergeListViewQuery(cr);
        sq.setRange(new Range(1, 0));
        return constructListViewObjectForRequesterListView(sq);
    }

    @SuppressWarnings({"rawtypes", "UseOfObsoleteCollectionType"})
    private org.json.JSONObject constructListViewObjectForRequesterListView(SelectQuery q) throws Exception { // single query selected multiple users
        org.json.JSONObject listViewData = new org.json.JSONObject();
        org.json.JSONArray userData = new org.json.JSONArray();
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(q);

        if (model != null && model.getRowCount() > 0) {
            for (int i = 0; i < model.getRowCount();) {
                org.json.JSONObject currentData = constructUserDataJSON((HashMap) model.getRow(i++), true);
                userData.put(currentData);
            }
            listViewData.put("userData", userData);
        } else {
            return null;
        }
        return listViewData;
    }

    /**
     * Moves child rows to the parent for a key spanning the user column and several other columns.
     * For each child row, the parent row with the same values in the other key columns is looked
     * up in the loaded data. Only when none exists is the child row repointed, which keeps the key
     * unique. All changes are written in one update.
     */
    public void handleCombinedUniqueKeyColumnMerge_SizeN(String tableName, String userIdColumn, ArrayList commonColumn, Long parentId, Long childId) throws Exception {
        Long[] userIds = new Long[]{parentId, childId};
        Criteria parentIdCriteria = new Criteria(Column.getColumn(tableName, userIdColumn), parentId, 0);
        Criteria childIdCriteria = new Criteria(Column.getColumn(tableName, userIdColumn), childId, 0);
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable(tableName));
        sQuery.addSelectColumn(Column.getColumn(tableName, "*"));
        sQuery.setCriteria(new Criteria(Column.getColumn(tableName, userIdColumn), userIds, 8));
        DataObject parentChildObject = DataAccessUtil.getInstance().get(sQuery);

        boolean canContinue = false;

        if (parentChildObject != null) {
            Row childRow = parentChildObject.getRow(tableName, childIdCriteria);
            if (childRow != null) {
                canContinue = true;
            }
        }

        if (!canContinue) {
            logger.log(Level.FINE, "No rows associated with userId : {0} in table : {1}", new Object[]{childId, tableName});
            return;
        }
        Iterator itr = parentChildObject.getRows(tableName, childIdCriteria);
        boolean isUpdated = false;

        while (itr.hasNext()) {
            Criteria checkCriteria = null;
            Row childRow = (Row) itr.next();

            // Construct a check criteria which tests whether the parent already has a row with the same values in the common columns, to avoid key constraint issues during the update.
            for (Object columnNameObj : commonColumn) {
                String columnName = (String) columnNameObj;
                Object currentVal = childRow.get(columnName);
                if (checkCriteria == null) {
                    checkCriteria = new Criteria(Column.getColumn(tableName, columnName), currentVal, 0);
                } else {
                    checkCriteria = checkCriteria.and(new Criteria(Column.getColumn(tableName, columnName), currentVal, 0));
                }
            }
            Row parentRow = parentChildObject.getRow(tableName, checkCriteria.and(parentIdCriteria));

            if (parentRow == null) {
                childRow.set(userIdColumn, parentId);
                parentChildObject.updateRow(childRow);

                if (!isUpdated) {
                    isUpdated = true;
                }
            } // else the child row remains in the system.
        }

        if (isUpdated) {
            ResourcesUtil.getInstance().getPersistenceLite().update(parentChildObject);
            logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName, userIdColumn});
        }
    }

    public void handleCombinedUniqueKeyColumnMerge_Size2(String tableName, String userIdColumn, String commonColumn, Long parentId, Long childId) throws Exception {
        handleCombinedUniqueKeyColumnMerge_Size2(tableName, userIdColumn, commonColumn, parentId, childId, null);
    }

    /**
     * Moves the child's rows to the parent for those common column values which only one of the two users has,
     * using update queries with IN conditions in batches. Ex. ciid,ciid2 in CIRelationships
     */
    private void handleCombinedUniqueKeyColumnMerge_Size2(String tableName, String userIdColumn, String commonColumn, Long parentId, Long childId, Criteria additionalCriteria) throws Exception {
        // e.g. parent values {10, 11} and child values {11, 12}: grouping both users' rows by the
        // common column gives 10, 11 and 12 with counts 1, 2 and 1, so the list is [10, 12]. The
        // update only touches child rows, so only the child's 12 row moves, and the child's 11 row
        // stays.
        Long[] userIds = new Long[]{parentId, childId};
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, commonColumn));
        Criteria cr = new Criteria(Column.getColumn(tableName, userIdColumn), userIds, 8);
        sq.setCriteria(cr);

        Column countColumn = new Column(tableName, userIdColumn).count();
        ArrayList groupByList = new ArrayList(1);
        groupByList.add(Column.getColumn(tableName, commonColumn));
        // The group criterion uses the value 1 on the user-column count, which selects the values
        // that only one of the two users has.
        GroupByClause innerGbc = new GroupByClause(groupByList, new Criteria(countColumn, 1, 0));
        sq.setGroupByClause(innerGbc);

        sq.setRange(new Range(1, 0));
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);

        if (model != null && model.getRowCount() > 0) {
            ArrayList updateList = new ArrayList();
            UpdateQuery uq = new UpdateQueryImpl(tableName);
            // One update query is reused, and only its criteria change for each batch.
            uq.setUpdateColumn(userIdColumn, parentId);

            for (int i = 0; i < model.getRowCount(); i++) {
                Long id = (Long) model.getValueAt(i, 0);
                updateList.add(id);

                // Values are applied in batches of 999, with the remainder handled after the loop.
                // Each batch update is limited to the child's rows and, when given, to
                // additionalCriteria.
                if (updateList.size() == 999) {
                    Criteria c = new Criteria(Column.getColumn(tableName, userIdColumn), childId, 0);
                    c = c.and(new Criteria(Column.getColumn(tableName, commonColumn), updateList.toArray(new Long[]{}), 8));

                    if (additionalCriteria != null) {
                        c = c.and(additionalCriteria);
                    }
                    uq.setCriteria(c);
                    logger.log(Level.FINE, "Update query to handle combined unique key : {0}", uq.toString());
                    ResourcesUtil.getInstance().getPersistenceLite().update(uq);
                    updateList = new ArrayList();
                }
            }

            if (updateList.size() > 0) {
                Criteria c = new Criteria(Column.getColumn(tableName, userIdColumn), childId, 0);
                c = c.and(new Criteria(Column.getColumn(tableName, commonColumn), updateList.toArray(new Long[]{}), 8));

                if (additionalCriteria != null) {
                    c = c.and(additionalCriteria);
                }
                uq.setCriteria(c);
                logger.log(Level.FINE, "Update query to handle combined unique key2 : {0}", uq.toString());
                ResourcesUtil.getInstance().getPersistenceLite().update(uq);
                logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName, userIdColumn});
            }
        }
    }

    /**
     * Repoints columnName from child to parent in tableName. Without the flag, all child rows
     * move. With it, both users' rows are loaded, and nothing moves if the parent already has any
     * row, which keeps a single-column key from gaining a second row with the parent's id.
     * Failures are logged and rethrown.
     */
    private void updateTables_SingleColumn(String tableName, String columnName, Long parentId, Long childId, boolean updateChildOnlyIfParentHasNoEntry) throws Exception {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));

            Criteria parentIdCriteria = new Criteria(Column.getColumn(tableName, columnName), parentId, 0);
            Criteria childIdCriteria = new Criteria(Column.getColumn(tableName, columnName), childId, 0);

            if (updateChildOnlyIfParentHasNoEntry) {
                sq.setCriteria((parentIdCriteria.or(childIdCriteria)));
            } else {
                sq.setCriteria(childIdCriteria);
            }
            DataObject dObject = DataAccessUtil.getInstance().get(sq);

            if (!dObject.isEmpty()) {
                if (updateChildOnlyIfParentHasNoEntry) {
                    Row parentRow = dObject.getRow(tableName, parentIdCriteria);
                    if (parentRow != null) {
                        logger.log(Level.INFO, "Parent user with id {0} contains entries for table : {1}. Hence, update is not feasible.", new Object[]{parentId, tableName});
                        return;
                    }
                }
                Iterator rows = dObject.getRows(tableName, childIdCriteria);

                while (rows.hasNext()) {
                    Row r = (Row) rows.next();
                    r.set(columnName, parentId);
                    dObject.updateRow(r);
                }
                ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
                logger.log(Level.INFO, "Update completed for tablename : {0} columnname : {1}", new Object[]{tableName, columnName});
            } else {
                logger.log(Level.FINE, "No DataObject found for the given child id : {0}, table : {1}, column : {2}", new Object[]{childId, tableName, columnName});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while merging parent and child ids ({0}, {1}) with id type as -> {2} : {3}", new Object[]{parentId, childId, tableName.concat(".").concat(columnName), e.getMessage()});
            throw e;
        }
    }

    /**
     * A key with one other column uses the grouped batch update. Keys with more columns use the
     * row-by-row check.
     */
    private void updateTables_MultipleColumns(String tableName, String columnName, Long parentId, Long childId, ArrayList commonColumnList) throws Exception {
        try {
            if (commonColumnList.size() == 1) {
                handleCombinedUniqueKeyColumnMerge_Size2(tableName, columnName, (String) commonColumnList.get(0), parentId, childId);
            } else {
                handleCombinedUniqueKeyColumnMerge_SizeN(tableName, columnName, commonColumnList, parentId, childId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update tables (multiple column) for {0} : {1}", new Object[]{tableName.concat(".").concat(columnName), e.getMessage()});
            logger.log(Level.SEVERE, "Exception trace : {0}", e.fillInStackTrace());
            throw e;
        }
    }

    /**
     * Returns the value to write to the parent, or null when the parent keeps its own. Boolean:
     * true wins, so parent false and child true gives true, and parent true and child false gives
     * null. Long: the larger wins, so 5 and 9 give 9, and 9 and 5 give null. Double: the larger
     * wins, with the -1 rule below, so 100 and -1 give -1. Equal values and unknown types give
     * null.
     */
    private Object compareAndRetrieveValue(Object parentValue, Object childValue, String dataType) throws Exception {
        if (parentValue == null && childValue == null) {
            return parentValue;
        }

        if (parentValue == null && childValue != null) {
            return childValue;
        }

        if ("boolean".equalsIgnoreCase(dataType)) {
            boolean val1 = (boolean) parentValue;
            boolean val2 = (boolean) childValue;
            if (val1 != val2) {
                boolean val = val1 || val2;
                return (val != val1) ? val : null;
            }
            // Both values are similar or same. Hence, do nothing.
        } else if ("long".equalsIgnoreCase(dataType)) {
            long val1 = Long.valueOf(parentValue.toString());
            long val2 = Long.valueOf(childValue.toString());
            if (val1 != val2) {
                long val = (val1 > val2) ? val1 : val2;
                return (val != val1) ? val : null;
            }
            // Both values are similar or same. Hence, do nothing.
        } else if ("double".equalsIgnoreCase(dataType)) {
            double val1 = Double.valueOf(parentValue.toString());
            double val2 = Double.valueOf(childValue.toString());
            if (val1 != val2) {
                // -1 is treated as the maximum possible value.
                double val = (val1 == -1 || val2 == -1) ? -1 : (val1 > val2) ? val1 : val2;
                return (val != val1) ? val : null;
            }
            // Both values are similar or same. Hence, do nothing.
        }
        return null;
    }

    /**
     * Validates a submission from the requester list view (one parent, many children) or the merge
     * list view (pairs). It stores the submission as a new UserMergeDetails row with status
     * Started, the initiator, the current time, the initiator view and empty success and failure
     * lists, then refreshes the cache and schedules the task. Returns false for an unknown module,
     * a sanitizing error, no valid pairs or a storage failure.
     */
    public boolean sanitizeAndPersistUserData(org.json.JSONObject userData, String module) throws Exception {
        org.json.JSONObject sanitizedUserData = null;
        String initiator_view = null;

        if (module == null || "".equals(module)) {
            logger.log(Level.SEVERE, "Module name is empty. Hence, not sanitizing the submitted data.");
            return false;
        }

        if ("listView".equals(module)) {
            // User submitted in Requester List View
            try {
                sanitizedUserData = sanitize1toNMapping(userData);
                initiator_view =  "requesterList";
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while sanitizing 1toN userData : {0}", e.getMessage());
                logger.log(Level.SEVERE, "", e.fillInStackTrace());
                return false;
            }
        } else if ("mergeView".equals(module)) {
            // User submitted in Merge List View
            try {
                sanitizedUserData = sanitize1to1Mapping(userData);
                initiator_view =  "mergeList";
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while sanitizing 1to1 userData : {0}", e.getMessage());
                logger.log(Level.SEVERE, "", e.fillInStackTrace());
                return false;
            }
        } else {
            logger.log(Level.SEVERE, "Module name is incorrect -> {0}. Hence, not sanitizing the submitted data.", module);
            return false;
        }

        try {
            if (sanitizedUserData != null) {
                sanitizedUserData.put(MERGEDATA_INITIATOR_VIEW, initiator_view);
                sanitizedUserData.put(MERGEDATA_SUCCESS_LIST, new JSONArray());
                sanitizedUserData.put(MERGEDATA_FAILURE_LIST, new JSONArray());
                Row row = new Row("UserMergeDetails");
                row.set("STATUS", USERMERGESTATUS_STARTED);
                row.set("INITIATOR", ServiceDeskUtil.getInstance().getUserId());
                row.set("INITIATION_TIME", new Date().getTime());
                row.set("ERRORLOGID", null);
                row.set("MERGEDATA", sanitizedUserData.toString());
                DataObject dob = new WritableDataObject();
                dob.addRow(row);

                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Written through addAllHelpdeskData, matching how getLastRowUserMergeDetails
                // reads the table.
                MDHSettings.getInstance().addAllHelpdeskData(dob);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The cache is refreshed after the commit, so canAllowMerge sees the new Started
                // row at once.
                updateUserMergeCache();
                // Schedules without checking the previous status, since the row just written is
                // the pending merge.
                enableUserMergeSchedule(false);
                return true;
            } else {
                logger.log(Level.SEVERE, "No users obtained after sanitization. Original selected users : {0}", userData);
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while persisting user merge data in database : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            // Refreshed after the rollback so the cache matches the table again.
            updateUserMergeCache();
        }
        return false;
    }

    /**
     * Validates merge-view pairs. Domains are HTML-decoded, must be non-empty and must differ
     * ignoring case; None becomes a null domain id. A pair is kept when the ids differ, each user
     * exists in its domain, and canMergeUserPair finds exactly these two sharing the value. A pair
     * that throws is skipped. Returns null when no pair survives; any other error is rethrown as a
     * generic exception.
     */
    private org.json.JSONObject sanitize1to1Mapping(org.json.JSONObject userData) throws Exception {
        String parentDomain = null;
        String childDomain = null;
        org.json.JSONObject sanitizedUserData = new org.json.JSONObject();

        try {
            int filterChoice = userData.getInt("criteria");
            org.json.JSONObject domainObject = (org.json.JSONObject) userData.get("domains");
            // The domain object is stored as submitted, before decoding, and
            // getMergeDetailsAsString later prints its parent and child values.
            sanitizedUserData.put(MERGEDATA_SELECTED_DOMAINS,domainObject);
            parentDomain = XSSEncoder.getInstance().decodeHTML((String) domainObject.get("parent"));
            childDomain = XSSEncoder.getInstance().decodeHTML((String) domainObject.get("child"));

            if (parentDomain == null || "".equals(parentDomain) || childDomain == null || "".equals(childDomain)) {
                throw new Exception("Domain is empty");
            }

            if (parentDomain.equalsIgnoreCase(childDomain)) {
                throw new Exception("Parent and child domain values are same.");
            }

            if ("None".equals(parentDomain)) {
                parentDomain = null;
            }

            if ("None".equals(childDomain)) {
                childDomain = null;
            }
            Long parentDomainId = (parentDomain != null ? getDomainId(parentDomain) : null);
            Long childDomainId = (childDomain != null ? getDomainId(childDomain) : null);

            org.json.JSONArray selData = (org.json.JSONArray) userData.get(MERGEDATA_SELECTED_USERS);

            if (selData.length() < 1) {
                throw new Exception("Selected value array is empty.");
            }
            DataObject userExistenceDataObject = getUserExistenceDataObject(selData, parentDomainId, childDomainId, filterChoice);
            org.json.JSONArray selValues = new org.json.JSONArray();

            for (int i = 0; i < selData.length(); i++) {
                try {
                    org.json.JSONObject uData = (org.json.JSONObject) selData.get(i);
                    Long parentId = ((Number) uData.get("parentid")).longValue();
                    Long childId = ((Number) uData.get("childid")).longValue();

                    if (!parentId.equals(childId) && userExists(parentId, parentDomainId, userExistenceDataObject) && userExists(childId, childDomainId, userExistenceDataObject)) {
                        if (canMergeUserPair(userExistenceDataObject, parentId, childId, filterChoice)) {
                            org.json.JSONArray selVal = new org.json.JSONArray();
                            selVal.put(parentId);
                            selVal.put(childId);
                            selValues.put(selVal);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while sanitizing user pairs in 1to1 mapping.");
                    logger.log(Level.SEVERE, "", e.fillInStackTrace());
                }
            }

            if (selValues.length() > 0) {
                sanitizedUserData.put(MERGEDATA_SELECTED_USERS, selValues);
                return sanitizedUserData;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
            throw new Exception("Exception while fetching domains from JSON.");
        }
        return null;
    }

    /**
     * Validates a requester-list submission: a non-zero parentid and a non-empty childids array.
     * The parent must exist, and each child that differs from the parent and exists is paired with
     * it. Returns null when the parent is missing or no child qualifies.
     */
    private org.json.JSONObject sanitize1toNMapping(org.json.JSONObject userData) throws Exception {
        org.json.JSONObject sanitizedUserData = new org.json.JSONObject();

        try {
            // Requester-list merges store an empty domain object.
            sanitizedUserData.put(MERGEDATA_SELECTED_DOMAINS, new org.json.JSONObject());
            Long parentId = ((Number) userData.get("parentid")).longValue();

            if (parentId == 0) {
                throw new Exception("Parent User ID not specified.");
            }

            org.json.JSONArray childIds = (org.json.JSONArray) userData.get("childids");

            if (childIds == null || childIds.length() < 1) {
                throw new Exception("Child User IDs not specified");
            }
            org.json.JSONArray selValues = new org.json.JSONArray();
            org.json.JSONArray userIdList = childIds;
            // userIdList and childIds are the same array, so the parent id is appended to childIds
            // itself.
            userIdList.put(parentId);
            DataObject userExistenceDataObject = getUserExistenceDataObject(userIdList, false);

            if (!(userExists(parentId, userExistenceDataObject))) {
                return null;
            }

            // The parent id appended last to the list is skipped.
            for (int i = 0; i < childIds.length() - 1; i++) {
                Long childId = ((Number) childIds.get(i)).longValue();
                if (!parentId.equals(childId) && userExists(childId, userExistenceDataObject)) {
                    // User equivalence is not checked here.
                    org.json.JSONArray selVal = new org.json.JSONArray();
                    selVal.put(parentId);
                    selVal.put(childId);
                    selValues.put(selVal);
                }
            }

            if (selValues.length() > 0) {
                sanitizedUserData.put(MERGEDATA_SELECTED_USERS, selValues);
                return sanitizedUserData;
            }
        } catch (Exception e) {
            throw e;
        }
        return null;
    }

    /**
     * Saves merge data only and keeps the status.
     */
    public void updateUserMergeDetails(Long mergeId, org.json.JSONObject mergeData) throws Exception {
        updateUserMergeDetails(mergeId, null, mergeData, true, null);
    }

    /**
     * Changes the status only and leaves the merge data as stored.
     */
    public void updateUserMergeDetails(Long mergeId, String status) throws Exception {
        updateUserMergeDetails(mergeId, status, null, false, null);
    }

    public void updateUserMergeDetails(Long mergeId, String status, Long errorLogId) throws Exception {
        updateUserMergeDetails(mergeId, status, null, false, errorLogId);
    }

    public void updateUserMergeDetails(Long mergeId, String status, org.json.JSONObject mergeData) throws Exception {
        updateUserMergeDetails(mergeId, status, mergeData, true, null);
    }

    /**
     * Loads the merge row by id and changes only what is requested: STATUS when status is
     * non-null, MERGEDATA when updateMergeData is set (a null mergeData then writes null), and
     * ERRORLOGID when non-null. The cache is refreshed after each write so the latest-merge checks
     * see it. An unknown id is only logged.
     */
    private void updateUserMergeDetails(Long mergeId, String status, org.json.JSONObject mergeData, boolean updateMergeData, Long errorLogId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("UserMergeDetails", "MERGEID"), mergeId, 0);
        SelectQuery sq = getUserMergeDetailsSQWithCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);

        if (!dObject.isEmpty()) {
            Row r = dObject.getRow("UserMergeDetails");
            logger.log(Level.FINE, "Old row : {0}", r);

            if (status != null) {
                r.set("STATUS", status);
            }
            if(updateMergeData) {
                r.set("MERGEDATA", mergeData != null ? mergeData.toString() : mergeData);
            }
            if (errorLogId != null) {
                r.set("ERRORLOGID", errorLogId);
            }
            logger.log(Level.FINE, "Updated row : {0}", r);
            dObject.updateRow(r);
            ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
            updateUserMergeCache();
        } else {
            logger.log(Level.INFO, "Empty DataObject found for the given mergeid : {0}", mergeId);
        }
    }

    /**
     * Records the outcome of the pair at index. selected_users becomes the pairs after index, and
     * the key is removed when none remain; the pair is appended to the success or failure list.
     * e.g. pairs [[1,2],[3,4],[5,6]] at index 0 with success make selected_users [[3,4],[5,6]] and
     * add [1,2] to success_users_list. mergeData is changed in place and returned.
     */
    @SuppressWarnings({"rawtypes", "AssignmentToMethodParameter", "UseOfObsoleteCollectionType"})
    private org.json.JSONObject updateMergeData(org.json.JSONObject mergeData, org.json.JSONArray selValues, int index, String status) throws Exception {
        org.json.JSONArray newSelValues = new org.json.JSONArray();

        // Slicing the original array from index + 1 also drops earlier pairs that were passed over
        // without an update.
        for (int i = index + 1; i < selValues.length(); i++) {
            newSelValues.put(selValues.get(i));
        }

        if (mergeData.has(UserMergeUtil.MERGEDATA_SELECTED_USERS)) {
            mergeData.remove(UserMergeUtil.MERGEDATA_SELECTED_USERS);
        }

        if (newSelValues.length() > 0) {
            mergeData.put(UserMergeUtil.MERGEDATA_SELECTED_USERS, newSelValues);
        }
        org.json.JSONArray toUpdate = new org.json.JSONArray();
        org.json.JSONArray curValue = (org.json.JSONArray) selValues.get(index);

        if (UserMergeUtil.MERGE_SUCCESS.equals(status)) {
            if (mergeData.has(UserMergeUtil.MERGEDATA_SUCCESS_LIST)) {
                toUpdate = (org.json.JSONArray) mergeData.get(UserMergeUtil.MERGEDATA_SUCCESS_LIST);
                mergeData.remove(UserMergeUtil.MERGEDATA_SUCCESS_LIST);
            }
            toUpdate.put(curValue);
            mergeData.put(UserMergeUtil.MERGEDATA_SUCCESS_LIST, toUpdate);
        } else if (UserMergeUtil.MERGE_FAILURE.equals(status)) {
            if (mergeData.has(UserMergeUtil.MERGEDATA_FAILURE_LIST)) {
                toUpdate = (org.json.JSONArray) mergeData.get(UserMergeUtil.MERGEDATA_FAILURE_LIST);
                mergeData.remove(UserMergeUtil.MERGEDATA_FAILURE_LIST);
            }
            toUpdate.put(curValue);
            mergeData.put(UserMergeUtil.MERGEDATA_FAILURE_LIST, toUpdate);
        }
        return mergeData;
    }

    public void enableUserMergeSchedule() throws Exception {
        enableUserMergeSchedule(true);
    }

    /**
     * With the check, the task is scheduled only when the latest merge is not Completed. Without
     * it, the task is scheduled unconditionally.
     */
    public void enableUserMergeSchedule(boolean checkIncompleteMergeExists) throws Exception {
        if (checkIncompleteMergeExists) {
            if (continueLastMerge()) {
                logger.log(Level.INFO, "Previous incomplete merge available. Hence, adding incomplete merge as schedule task");
                initiateUserMergeSchedule();
            } else {
                logger.log(Level.INFO, "No merge data available. Hence, not adding schedule task.");
            }
        } else {
            logger.log(Level.INFO, "New merge data available. Adding to schedule task.");
            initiateUserMergeSchedule();
        }
    }

    /**
     * Hands the merge template's task class to the task engine for asynchronous execution.
     */
    public void initiateUserMergeSchedule() throws Exception {
        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        Scheduler schedulerObj = resourcesUtil.getTaskEngine();
        schedulerObj.executeAsynchronously(resourcesUtil.getTaskClassName(UserMergeUtil.USERMERGE_TEMPLATE), 10L, null, null, new Integer(-1), null, "AssetNotification");
    }

    /**
     * Builds the system log text for a merge row. Status is Failure when nothing succeeded,
     * something failed and no pairs remain; otherwise Partial if any pair failed, Success if any
     * succeeded, else Undefined. Any error yields an empty string.
     */
    private String getMergeDetailsAsString(Row r) {
        StringBuffer mergeDetails = new StringBuffer();
        String endLineStr = ";\n";

        try {
            String mergeId = ((Long) r.get("MERGEID")).toString();
            String initiatedBy = ServiceDeskUtil.getInstance().getUserName((Long) r.get("INITIATOR"));
            String initiationTime = new Date((Long) r.get("INITIATION_TIME")).toString();
            org.json.JSONObject mergeData = new org.json.JSONObject((String) r.get("MERGEDATA"));
            String initiator_view = "";
            org.json.JSONArray success_list = null;
            org.json.JSONArray failure_list = null;
            String statusString = "";

            if (mergeData.has(MERGEDATA_INITIATOR_VIEW)) {
                initiator_view = (String) mergeData.get(MERGEDATA_INITIATOR_VIEW);
            }

            if (mergeData.has(MERGEDATA_SUCCESS_LIST)) {
                success_list = (org.json.JSONArray) mergeData.get(MERGEDATA_SUCCESS_LIST);
            }

            if (mergeData.has(MERGEDATA_FAILURE_LIST)) {
                failure_list = (org.json.JSONArray) mergeData.get(MERGEDATA_FAILURE_LIST);
            }

            mergeDetails.append("Merge Id : ").append(mergeId).append(endLineStr);

            // e.g. success [], failure [[1,2]] and no selected_users gives Failure; success
            // [[3,4]] with failure [[1,2]] gives Partial.
            if (success_list != null && success_list.length() == 0
                    && failure_list != null && failure_list.length() > 0
                    && !(mergeData.has(MERGEDATA_SELECTED_USERS))) {
                statusString = "Failure";
            } else if (failure_list != null && failure_list.length() > 0) {
                statusString = "Partial";
            } else if (success_list != null && success_list.length() > 0) {
                statusString = "Success";
            } else {
                statusString = "Undefined";
            }
            
            mergeDetails.append("Status : ").append(statusString).append(endLineStr);
            
            mergeDetails.append("Initiated By : ").append(initiatedBy).append(endLineStr);
            mergeDetails.append("Initiation Time : ").append(initiationTime).append(endLineStr);
            mergeDetails.append("Initiator View : "); // ...ending does not have a endLineStr. Same is continued in next if blocks.

            if ("mergeList".equals(initiator_view)) {
                mergeDetails.append("Merge List View").append(endLineStr);
                if (mergeData.has(MERGEDATA_SELECTED_DOMAINS)) {
                    org.json.JSONObject selDomains = (org.json.JSONObject) mergeData.get(MERGEDATA_SELECTED_DOMAINS);
                    String parentDomain = "";
                    String childDomain = "";

                    if (selDomains != null) {
                        parentDomain = (String) selDomains.get("parent");
                        childDomain = (String) selDomains.get("child");
                    }
                    mergeDetails.append("Selected Domains (parent, child) : ").append(((selDomains != null) ? ("(" + String.valueOf(parentDomain) + ", " + String.valueOf(childDomain) + ")") : "Undefined")).append(endLineStr);
                }
            } else if ("requesterList".equals(initiator_view)) {
                mergeDetails.append("User List View").append(endLineStr);
            }

            if (success_list != null && success_list.length() > 0) {
                mergeDetails.append("Successfully merged users Id list (parent, child) : ").append(getJSONArrayUserPairListAsString(success_list).toString()).append(endLineStr);
            }

            if (failure_list != null && failure_list.length() > 0) {
                mergeDetails.append("Failed to merge users Id list (parent, child) : ").append(getJSONArrayUserPairListAsString(failure_list).toString()).append(endLineStr);
            }
            mergeDetails.append("Please refer to the attached files to view the details of the users.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while converting usermergedetails row object to readable string : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e.fillInStackTrace());
            mergeDetails = new StringBuffer();
        }
        return mergeDetails.toString();
    }

    /**
     * Appends the error message to the log text on failure and writes a system log entry. Returns
     * its id, or null when writing fails.
     */
    public Long populateSystemLog(HashMap mergeResultMap, Row r) throws Exception {
        String message = getMergeDetailsAsString(r);
        String status = (String) mergeResultMap.get(MERGE_STATUS_STRING);

        if (MERGE_FAILURE.equals(status)) {
            String errorMsg = (String) mergeResultMap.get(MERGE_FAILURE_MESSAGE);
            message += "\nError Message : " +  errorMsg;
        }
        Long errorLogId = null;
        try {
           errorLogId=ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "UserMerge", message, "UserMerge", 2, 4, 1L);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to populate System Log : {0}", e.getMessage());
            e.printStackTrace();
        }
       return errorLogId;
    }

    /**
     * Builds id-only parent and child maps for pairs whose users were not found, so the failure
     * CSV still lists them.
     */
    @SuppressWarnings({"rawtypes", "UseOfObsoleteCollectionType"})
    private void addEntryToAttachmentHandler(Long parentId, Long childId, String status, String message, CSVWriteUtil csvWriteSuccess, CSVWriteUtil csvWriteFailure) throws Exception {
        HashMap parentMap = new HashMap();
        HashMap childMap = new HashMap();
        parentMap.put(UserMergeUtil.CSV_KEYS[0], parentId.toString());
        parentMap.put("isParent", "Parent");

        childMap.put(UserMergeUtil.CSV_KEYS[0], childId.toString());
        childMap.put("isParent", "Child");
        addEntryToAttachment(parentMap, childMap, status, message, csvWriteSuccess, csvWriteFailure);
    }

    @SuppressWarnings("rawtypes")
    private void addEntryToAttachment(HashMap parentProperties, HashMap childProperties, String status, String message, CSVWriteUtil csvWriteSuccess, CSVWriteUtil csvWriteFailure) throws Exception {
        ArrayList attachmentData = constructAttachmentData(parentProperties, childProperties, status, message);

        if (MERGE_SUCCESS.equals(status)) {
            csvWriteSuccess.write(attachmentData);
        } else {
            csvWriteFailure.write(attachmentData);
        }
    }
    
    /**
     * On failure the message goes on the child's map under errorMsg, the extra key the failure CSV
     * is set up with. The parent entry always comes first.
     */
    private ArrayList constructAttachmentData(HashMap parentProperties, HashMap childProperties, String status, String message) {
        ArrayList attachmentData = new ArrayList();

        if (UserMergeUtil.MERGE_FAILURE.equals(status)) {
            childProperties.put(MERGE_FAILURE_MESSAGE, message);
        }
        attachmentData.add(parentProperties);
        attachmentData.add(childProperties);
        return attachmentData;
    }

    /**
     * Creates a CSV writer for one merge. The base name gets the merge id, and the failure writer
     * gets the extra errorMsg column with its Error Message header. A mode other than success or
     * failure returns the writer uninitialized. isMergePartial selects the CSVWriteUtil(true)
     * constructor.
     */
    @SuppressWarnings({"rawtypes", "UseOfObsoleteCollectionType"})
    public CSVWriteUtil getCSVUtilObject(Long mergeId, String mode, boolean isMergePartial) throws Exception {
        ArrayList csvKeys = new ArrayList(Arrays.asList(UserMergeUtil.CSV_KEYS));
        ArrayList csvHeaders = new ArrayList(Arrays.asList(UserMergeUtil.CSV_HEADERS));

        CSVWriteUtil csvObject;
        if (isMergePartial) {
            csvObject = new CSVWriteUtil(true);
        } else {
            csvObject = new CSVWriteUtil();
        }

        if (UserMergeUtil.MERGE_SUCCESS.equals(mode)) {
            csvObject.initializeObject(UserMergeUtil.CSV_BASEFILENAME_SUCCESS.replace("{mergeid}", mergeId.toString()), "SystemLog", csvHeaders, csvKeys);
        } else if (UserMergeUtil.MERGE_FAILURE.equals(mode)) {
            csvKeys.add(MERGE_FAILURE_MESSAGE); // For failures, encountered error will also be added to csv.
            csvHeaders.add("Error Message");
            csvObject.initializeObject(UserMergeUtil.CSV_BASEFILENAME_FAILURE.replace("{mergeid}", mergeId.toString()), "SystemLog", csvHeaders, csvKeys);
        }
        return csvObject;
    }
}
