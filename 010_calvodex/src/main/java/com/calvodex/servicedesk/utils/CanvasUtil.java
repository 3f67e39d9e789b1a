/*
 * Manages canvas layouts for service desk records. It reads the CanvasSdpMap table, which links
 * records to canvas ids, modules, names, creators and accessibility levels, and the CanvasSharing
 * table, which grants canvases to users, roles and groups. It also builds CanvasDetails objects
 * and removes canvas views through CanvasViewUtil. fetchInstanceLayouts and deleteInstanceLayouts
 * share a list stored on the current APIRequest under "canvasIds", so the fetch has to run first
 * in the same request. isLayoutAccessibile and getUserAccessCriteria apply one access rule, with
 * getUserSharedIds supplying the shared canvas ids. Except for validateCanvasDesign, these methods
 * print exceptions and return a default value instead of throwing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.canvas.pojo.CanvasDetails;
import com.zoho.canvas.pojo.CanvasParameters;
import com.zoho.canvas.process.CanvasKeyValidation;
import com.zoho.canvas.util.CanvasViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is its only state, and validateCanvasDesign is the only
 * method that uses it.
 */
public class CanvasUtil {
    private static final Logger LOGGER = Logger.getLogger(CanvasUtil.class.getName());
    /**
     * Picks a cleanup by entity_type. A web_tab removes every canvas view whose tab id is the
     * entity id. A sub_form or sub_entity is removed from static related lists on canvases. Any
     * other type does nothing, and any failure is only printed.
     */
    public static void deleteModuleLayouts(EntityBeanObject entityJSON) {
        try {
            if (entityJSON.optString("entity_type").equals("web_tab")) {
                CanvasParameters param = new CanvasParameters();
                param.setTabId(entityJSON.getId());
                CanvasViewUtil.deleteCanvasViews(param);
            }
            else if (entityJSON.optString("entity_type").equals("sub_form") || entityJSON.optString("entity_type").equals("sub_entity")) {
                CanvasParameters param = new CanvasParameters();
                List<String> ids = new ArrayList<>();
                // A sub_form is identified by its name and a sub_entity by its api_plural_name.
                // For example, a sub_form named "items" produces the list ["items"].
                ids.add(entityJSON.optString("entity_type").equals("sub_form") ? entityJSON.optString("name") : entityJSON.optString("api_plural_name"));
                CanvasViewUtil.deleteStaticRelatedListFromCanvas(ids);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First half of instance cleanup. It collects the CANVAS_ID of every CanvasSdpMap row whose
     * HELPDESKID equals instanceId and parks the list on the request for deleteInstanceLayouts.
     */
    public static void fetchInstanceLayouts(Long instanceId) {
        APIRequest currentAPI = APIContext.getAPIRequest();
        List<Long> canvasIds = new ArrayList<>();
        try {
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            select.addSelectColumn(Column.getColumn("CanvasSdpMap", "ID"));
            select.addSelectColumn(Column.getColumn("CanvasSdpMap", "CANVAS_ID"));
            Column helpdeskColumn=Column.getColumn("CanvasSdpMap", "HELPDESKID");
            select.addSelectColumn(helpdeskColumn);
            Criteria helpdeskCrc=new Criteria(helpdeskColumn, instanceId, QueryConstants.EQUAL);
            select.setCriteria(helpdeskCrc);

            DataObject data = DataAccessUtil.getInstance().get(select);
            Iterator it = data.getRows("CanvasSdpMap");
            while (it.hasNext()) {
                Row row= (Row) it.next();
                canvasIds.add((Long) row.getLong("CANVAS_ID"));
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // The list is stored even when the query fails, so the later delete step then sees an
        // empty or partly filled list rather than a missing one.
        currentAPI.setTransientValue("canvasIds", canvasIds);
    }

    /**
     * Counts the CanvasSdpMap rows for a module and compares the count with the limit. For
     * example, 5 rows and a limit of 5 give true, because the check is >=. If the count query
     * fails the count stays 0, so the result is true only when moduleLimit is 0 or less.
     */
    public static Boolean hasModuleLimitReached(Long moduleId, Long moduleLimit) {
        Boolean isLimitReached = false;
        Long recoredsCount = new Long(0);
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("CanvasSdpMap"));
        Criteria moduleCrit = new Criteria(Column.getColumn("CanvasSdpMap", "MODULE"), moduleId, QueryConstants.EQUAL);
        selectQuery.setCriteria(moduleCrit);
        selectQuery.addSelectColumn(Column.getColumn("CanvasSdpMap", "ID").count());
        try{
            recoredsCount = DButilities.getInstance().executeAndGetCountFromDB(selectQuery,1);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // moduleLimit must be non-null, because this comparison unboxes both Long values.
        if(recoredsCount >= moduleLimit){
            isLimitReached = true;
        }
        return isLimitReached;
    }
    /**
     * Access rule: accessibility 2 opens the layout to everyone, and accessibility 1 opens it to
     * its creator. Failing both, the layout is open only if id appears among the CANVAS_ID values
     * shared with the current user. A private layout owned by someone else can therefore still
     * pass through sharing.
     */
    public static Boolean isLayoutAccessibile(Long id, Long accessibility, Long created_by) {
        Long userId = MDHThreadLocal.getUserId();
        if (accessibility.equals(new Long(2))) {
            return true;
        }
        else if (accessibility.equals(new Long(1)) && created_by.equals(userId)) {
            return true;
        }
        // The sharing lookup runs several queries, so it is reached only after the two cheap
        // checks above have failed.
        List<Long> sharedIds = getUserSharedIds(userId);
        if (sharedIds.indexOf(id) != -1) {
            return true;
        }
        return false;
    }
    /**
     * Second half of instance cleanup. It deletes, in one call, all canvas views whose ids
     * fetchInstanceLayouts stored on this request, and it skips the call when that list is empty.
     */
    public static void deleteInstanceLayouts() {
        APIRequest currentAPI = APIContext.getAPIRequest();
        List<Long> canvasIds=(List<Long>)currentAPI.getTransientValue("canvasIds");
        try{
            if(!canvasIds.isEmpty()){
                CanvasParameters param = new CanvasParameters();
                param.setCanvasIds(canvasIds);
                CanvasViewUtil.deleteCanvasViews(param);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Generic single-value lookup: it returns fetchComlumn from the first row whose baseColumn
     * equals id. For example, (7L, "ID", "CANVAS_ID") returns the canvas id of the row with ID 7.
     * It returns null when no row matches or the query fails.
     */
    public static Long getCanvasIdFromMapTable(Long id, String baseColumn, String fetchComlumn) {
        Long canvasId = null;
        try {
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column bColumn = Column.getColumn("CanvasSdpMap", baseColumn);
            select.addSelectColumn(bColumn);
            select.addSelectColumn(Column.getColumn("CanvasSdpMap", fetchComlumn));
            // Makes sure the ID column is always among the selected columns, even when neither
            // requested column is ID.
            if (!baseColumn.equals("ID") && !fetchComlumn.equals("ID")) {
                select.addSelectColumn(Column.getColumn("CanvasSdpMap", "ID"));
            }
            Criteria crc = new Criteria(bColumn, id, QueryConstants.EQUAL);
            select.setCriteria(crc);
            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Iterator it = dataObject.getRows("CanvasSdpMap");
            while (it.hasNext()) {
                Row row = (Row)it.next();
                // Checks the row value against id again, so only a row that truly matches supplies
                // the result.
                if (row.getLong(baseColumn).equals(id)) {
                    canvasId = row.getLong(fetchComlumn);
                    break;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return canvasId;
    }

    /**
     * Loads one CanvasSdpMap row by ID into a JSON object with the keys module, accessibility,
     * canvas_id, name and created_by. When no row matches or the query fails, it returns an empty
     * object, so callers must test for keys rather than for null.
     */
    public static JSONObject getCanvasRecordFromMapTable(Long id) {
        JSONObject record = new JSONObject();
        try {
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column idColumn = Column.getColumn("CanvasSdpMap", "ID");
            Column moduleColumn = Column.getColumn("CanvasSdpMap", "MODULE");
            Column accessibilityColumn = Column.getColumn("CanvasSdpMap", "ACCESSIBILITY");
            Column canvasIdColumn = Column.getColumn("CanvasSdpMap", "CANVAS_ID");
            Column nameColumn = Column.getColumn("CanvasSdpMap", "NAME");
            Column createdByColumn = Column.getColumn("CanvasSdpMap", "CREATEDBY");
            select.addSelectColumn(idColumn);
            select.addSelectColumn(moduleColumn);
            select.addSelectColumn(accessibilityColumn);
            select.addSelectColumn(canvasIdColumn);
            select.addSelectColumn(nameColumn);
            select.addSelectColumn(createdByColumn);
            Criteria crc = new Criteria(idColumn, id, QueryConstants.EQUAL);
            select.setCriteria(crc);
            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Iterator it = dataObject.getRows("CanvasSdpMap");
            while (it.hasNext()) {
                Row row = (Row)it.next();
                if (row.getLong("ID").equals(id)) {
                    record.put("module", row.getLong("MODULE"));
                    record.put("accessibility", row.getLong("ACCESSIBILITY"));
                    record.put("canvas_id", row.getLong("CANVAS_ID"));
                    record.put("name", row.getString("NAME"));
                    record.put("created_by", row.getLong("CREATEDBY"));
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return record;
    }
    /**
     * Builds the CanvasDetails that the canvas library needs for a create (isNew true) or an
     * update. The name comes from data, and canvas_id is set only when present, which lets an
     * update target an existing canvas.
     */
    public static CanvasDetails getCanvasDetailsObj(JSONObject data, Boolean isNew) {
        CanvasDetails details = new CanvasDetails(data.optString("name"));
        if (data.has("canvas_id")) {
            details.setCanvasId(data.optLong("canvas_id"));
        }
        details.setCanvasName(data.optString("name"));
        // A canvas counts as ESM when a new payload sets isEsmCanvas, or when a payload named
        // "ESMCanvas" has a null or absent module. An ESM canvas gets tab id 0 instead of a
        // module's id.
        Boolean isEsmCanvas = ( data.optBoolean("isEsmCanvas") && isNew ) || ( data.optString("name").equals("ESMCanvas") && data.isNull("module") );
        if (isEsmCanvas) {
            details.setTabId(0L);
        }
        else {
            // module holds a JSON object serialized as a string. Its api_plural_name is resolved
            // to the SDModule whose id becomes the tab id, so a non-ESM payload needs a module
            // value that parses as a JSON object.
            SDModule moduleDetail = SDModuleUtil.getModuleDetailByApiPluralName(new JSONObject(data.optString("module")).optString("api_plural_name"));
            details.setTabId(moduleDetail.getId());
        }
        details.setFeatureType(data.optInt("view_type"));
        details.setStatus(1);
        details.setLayoutId(new Long(0));
        
        // A create stamps the creator and creation time, and an update stamps the modifier and
        // modification time. In both cases the current user and the current epoch milliseconds are
        // used.
        if (isNew) {
            details.setCreatedBy(MDHThreadLocal.getUserId());
            details.setCreatedTime(System.currentTimeMillis());
        }
        else {
            details.setModifiedBy(MDHThreadLocal.getUserId());
            details.setModifiedTime(System.currentTimeMillis());
        }

        // The design is parsed only when the layout content is being supplied. design is a JSON
        // string whose children array and ui object are passed through; if either key is missing,
        // the opt call yields null.
        if(isEsmCanvas || data.has("module")) {
            JSONObject design = new JSONObject(data.optString("design"));
            details.setChildrenInfo(design.optJSONArray("children"));
            details.setUiDetails(design.optJSONObject("ui"));
            details.setSource(0);
            details.setCanvasProps(new JSONObject());
            details.setParseNeed(true);
        }
        return details;
    }
    /**
     * Finds the module filter in a list request's search_criteria and returns its value. For
     * example, [{"field":"module.api_plural_name","value":"changes"}] gives "changes". If several
     * entries match, the last one wins; if none match, the result is "".
     */
    public static String getModulePluralName(ListInfo listInfo) {
        JSONArray sC = listInfo.getListInfo().optJSONArray("search_criteria");
        String apiPluralName = "";
        int sCLength = sC.length();
        for (int i=0; i<sCLength; i++) {
            JSONObject crc = sC.getJSONObject(i);
            String field = crc.optString("field");
            if (field.equals("module.api_plural_name")) {
                apiPluralName = crc.optString("value");
            }
        }
        return apiPluralName;
    }

    /**
     * Linear search of the web-tab custom modules for a matching module id. An id that is absent
     * from that list gives false.
     */
    public static boolean isModuleAccessible(Long id) {
        boolean isAccessible = false;
        List<SDModule> accessibleModules = SDModuleUtil.getWebTabCustomModules(false);
        int modulesLength = accessibleModules.size();
        for (int i=0; i<modulesLength; i++) {
            SDModule module = accessibleModules.get(i);
            if (module.getModuleId().equals(id)) {
                isAccessible = true;
                break;
            }
        }
        return isAccessible;
    }

    /**
     * Reports whether another CanvasSdpMap row already uses exactly this name. For an "update" the
     * row's own id is excluded, so saving a layout under its current name is not treated as a
     * duplicate. A failed query reports false.
     */
    public static Boolean isDuplicateName(String name, String operation, Long id) {
        Boolean isDuplicate = false;
        try {
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column idCol = Column.getColumn("CanvasSdpMap", "ID");
            Column nameCol = Column.getColumn("CanvasSdpMap", "NAME");
            select.addSelectColumn(idCol);
            select.addSelectColumn(nameCol);
            Criteria crc = new Criteria(nameCol, name, QueryConstants.EQUAL);

            if (operation.equals("update")) {
                Criteria idCrc = new Criteria(idCol, id, QueryConstants.NOT_EQUAL);
                crc = crc.and(idCrc);
            }
            select.setCriteria(crc);
            DataObject data = DataAccessUtil.getInstance().get(select);
            if (!data.isEmpty()) {
                isDuplicate = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isDuplicate;
    }

    /**
     * Collects the user's role ids, user group ids, support group ids and organization role ids.
     * It then returns each distinct CANVAS_ID from CanvasSharing whose reference matches the user
     * directly or any of those ids. On failure it returns what was collected so far, which is
     * empty unless the failure happens while reading rows.
     */
    public static List<Long> getUserSharedIds(Long userId) {
        List<Long> sharedIds = new ArrayList<>();
        try {
            Hashtable userRoleMap = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
            // The bridge implementation is loaded by class name at run time and created through
            // its no-argument constructor.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            ArrayList<Long> userGroupIds = sdpBridge.getUserGroupsForUser(userId);
            // A null group list is replaced with an empty one, so the IN criterion below always
            // receives an array.
            if (userGroupIds == null) {
                userGroupIds = new ArrayList<Long>();
            }
            Object[] supObj = sdpBridge.getUserQueueIDs(userId);
            ArrayList<Long> supportGroups = new ArrayList<Long>();
            for(Object obj: supObj) {
                supportGroups.add((Long)obj);
            }
            ArrayList<Long> orgIds = new ArrayList<Long>();
            JSONObject getJson=sdpBridge.getOrgRolesForUserId(userId, false);
            // Organization roles sit one level down: each role entry carries a role_details array
            // whose items supply the ids. A missing orgroles array simply adds no ids.
            JSONArray orgroles=getJson.optJSONArray("orgroles");
            if(orgroles != null) {
                int orgRolesCount = orgroles.length();
                for(int i=0;i<orgRolesCount;i++){
                    JSONObject role=orgroles.optJSONObject(i);
                    if(role !=null){
                        JSONArray roleDetails = role.optJSONArray("role_details");
                        int rolesCount=roleDetails.length();
                        for(int j=0;j<rolesCount;j++){
                            // optLong yields 0 for a detail that has no id, so such an entry adds
                            // the id 0.
                            long id=roleDetails.optJSONObject(j).optLong("id");
                            orgIds.add(id);
                        }
                    }
                }
            }
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("CanvasSharing"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "ID"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "CANVAS_ID"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "REFERENCE_ID"));
            select.addSelectColumn(Column.getColumn("CanvasSharing", "REFERENCE_TYPE"));
            Column refType = Column.getColumn("CanvasSharing", "REFERENCE_TYPE");
            Criteria refType_tech= new Criteria(refType, "user", QueryConstants.EQUAL);
            Criteria refType_role = new Criteria(refType, "userRole", QueryConstants.EQUAL);
            Criteria refType_supGrp = new Criteria(refType, "supportGroup", QueryConstants.EQUAL);
            Criteria refType_orgRole = new Criteria(refType, "orgRole", QueryConstants.EQUAL);
            Criteria refType_userGrp = new Criteria(refType, "userGroup", QueryConstants.EQUAL);
            Column refId = Column.getColumn("CanvasSharing", "REFERENCE_ID");
            Criteria refId_tech = new Criteria(refId, userId, QueryConstants.EQUAL);
            Criteria refId_role = new Criteria(refId, userRoleMap.keySet().toArray(), QueryConstants.IN);
            Criteria refId_supGrp = new Criteria(refId, supportGroups.toArray(), QueryConstants.IN);
            Criteria refId_orgRole = new Criteria(refId, orgIds.toArray(), QueryConstants.IN);
            Criteria refId_userGrp = new Criteria(refId, userGroupIds.toArray(), QueryConstants.IN);
            // Each sharing type must be paired with its own id set. For example, user 42 in
            // support group 9 matches rows (user, 42) and (supportGroup, 9) but not (userGroup,
            // 9).
            Criteria refTypeId = refType_tech.and(refId_tech).or(refType_role.and(refId_role)).or(refType_supGrp.and(refId_supGrp)).or(refType_orgRole.and(refId_orgRole)).or(refType_userGrp.and(refId_userGrp));
            select.setCriteria(refTypeId);

            DataObject dataObject = DataAccessUtil.getInstance().get(select);
            Iterator it = dataObject.getRows("CanvasSharing");
            while (it.hasNext()) {
                Row row = (Row)it.next();
                long canvasId = row.getLong("CANVAS_ID");
                // A canvas shared through several references, such as both a role and a group,
                // would otherwise appear more than once.
                if (!sharedIds.contains(canvasId)) {
                    sharedIds.add(canvasId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sharedIds;
    }

    /**
     * Builds the list-filter form of the isLayoutAccessibile rule: a shared ID, or accessibility
     * 2, or accessibility 1 created by userId. It returns null only if building the criteria
     * throws.
     */
    public static Criteria getUserAccessCriteria(APIRequest apiRequest, List<Long> sharedIds, Long userId) {
        Criteria finalCrc = null;
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CanvasSdpMap"));
            Column accessibilityColumn = Column.getColumn("CanvasSdpMap", "ACCESSIBILITY");
            Column createdbyColumn = Column.getColumn("CanvasSdpMap", "CREATEDBY");
            Column idColumn = Column.getColumn("CanvasSdpMap", "ID");
            Column typeColumn=Column.getColumn("CanvasSdpMap","TYPE");
            Column moduleColumn=Column.getColumn("CanvasSdpMap","MODULE");
            Column nameColumn=Column.getColumn("CanvasSdpMap","NAME");
            selectQuery.addSelectColumn(idColumn);
            selectQuery.addSelectColumn(nameColumn);
            selectQuery.addSelectColumn(accessibilityColumn);
            selectQuery.addSelectColumn(createdbyColumn);
            selectQuery.addSelectColumn(moduleColumn);
            selectQuery.addSelectColumn(typeColumn);
            // Accessibility is compared with the string values "2" and "1" here, while
            // isLayoutAccessibile compares Long values.
            Criteria publicCrc = new Criteria(accessibilityColumn, "2", QueryConstants.EQUAL);
            Criteria privateCrc = new Criteria(accessibilityColumn, "1", QueryConstants.EQUAL);
            Criteria selfCrc = new Criteria(createdbyColumn, userId, QueryConstants.EQUAL);
            Criteria idsCrc = new Criteria(idColumn, sharedIds.toArray(), QueryConstants.IN);
            finalCrc = idsCrc.or(publicCrc).or( privateCrc.and(selfCrc));

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return finalCrc;
    }

    /**
     * Checks a canvas design against CanvasKeyDefinitions.json in the conf directory beside the
     * working directory, reached through "..". Unlike the other helpers, it logs the failure and
     * rethrows it, so an invalid design stops the caller.
     */
    public static void validateCanvasDesign(JSONObject canvasJson) throws Exception {
        try {
            String filePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "CanvasKeyDefinitions.json";
            CanvasKeyValidation.canvasValidation(canvasJson, filePath);
        } catch(Exception ex) {
            LOGGER.severe("Canvas design validation failed: "+ex.getMessage());
            throw ex;
        }
    }
}
