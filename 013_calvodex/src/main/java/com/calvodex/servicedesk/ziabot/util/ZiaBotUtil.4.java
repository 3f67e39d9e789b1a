package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotUtil {

    public static void loadNodeHitCount(long nodeid) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "USER_ID"), userid, 0);
        // The id is re-read from the node details DataObject, so only an id present in
        // ZiaBot_NodeDetails can be counted. If the lookup yields no value, unboxing into the
        // primitive long throws before any hit row is touched.
        nodeid = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeid, 0));
        hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "NODE_ID"), nodeid, 0));
        DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Node_HitCount", hitCri);
        // Counts are kept per user and node pair. An existing row is incremented, for example 4
        // becomes 5, and a missing row is created starting at 1.
        if (!hitDO.isEmpty()) {
            Row hitRow = hitDO.getRow("ZiaBot_Node_HitCount");
            long hitcount = (long) hitRow.getLong("NO_OF_HITS") + 1;
            hitRow.set("NO_OF_HITS", hitcount);
            hitDO.updateRow(hitRow);
            ResourcesUtil.getInstance().update(hitDO);
        } else {
            Row hitRow = new Row("ZiaBot_Node_HitCount");
            hitRow.set("NO_OF_HITS", 1);
            hitRow.set("USER_ID", userid);
            hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
            hitRow.set("NODE_ID", nodeid);
            // The helpdesk comes from the current thread, so this must run inside a request that
            // has one bound.
            hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            hitDO.addRow(hitRow);
            ResourcesUtil.getInstance().add(hitDO);
        }
    }

    public static DataObject getRatingsDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Ratings");
        // All ratings rows are loaded once, with a null criteria, and cached under ZIA_BOT_RATINGS
        // against the ZiaBot_Ratings table. Later calls return the cached DataObject without
        // querying.
        DataObject ziaBotRatings = (DataObject) CacheUtil.getFromCache("ZIA_BOT_RATINGS");
        if (ziaBotRatings == null) {
            ziaBotRatings = ResourcesUtil.getInstance().get("ZiaBot_Ratings", (Criteria) null);
            CacheUtil.addToCache("ZIA_BOT_RATINGS", ziaBotRatings, tableNames);
        }
        return ziaBotRatings;
    }

    public static long getRatingsId(String feedback) throws Exception {
        Criteria ratingsCri = new Criteria(Column.getColumn("ZiaBot_Ratings", "RATINGS"), feedback, 0, false);
        DataObject ratingsDO = getRatingsDO();
        Row ratingsRow = ratingsDO.getRow("ZiaBot_Ratings", ratingsCri);
        // The value returned is RATINGS_VALUE of the row whose RATINGS matches the feedback text,
        // not the row's own key.
        long ratingsid = ratingsRow.getLong("RATINGS_VALUE");
        return ratingsid;
    }

    public static JSONArray getOptionSearch(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String nodeid = searchObj.getString("node_id");
        // Each branch resolves a node id from its internal name and compares the strings. A node
        // id that matches none of them returns an empty array.
        if (nodeid.equals(getNodeIdByInternalName("select_service_category"))) {
            dataArray = searchCatalog(searchObj, true);
        } else if (nodeid.equals(getNodeIdByInternalName("select_service_template"))) {
            dataArray = searchTemplate(searchObj, true);
        } else if (nodeid.equals(getNodeIdByInternalName("select_incident_category"))) {
            dataArray = searchCatalog(searchObj, false);
        } else if (nodeid.equals(getNodeIdByInternalName("select_incident_template"))) {
            dataArray = searchTemplate(searchObj, false);
        } else if (nodeid.equals(getNodeIdByInternalName("select_solutiontopic"))) {
            dataArray = searchSolutionTopic(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("selet_announcementtype"))) {
            dataArray = searchAnnouncementType(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("pendingapproval_list"))) {
            dataArray = searchPendingApproval(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("addcomment_task_2"))) {
            dataArray = searchRequestTask(searchObj, "requestid_add_taskcomments");
        } else if (nodeid.equals(getNodeIdByInternalName("updatecomment_task_2"))) {
            dataArray = searchRequestTask(searchObj, "requestid_update_taskcomments");
        } else if (nodeid.equals(getNodeIdByInternalName("updatecomment_task_3"))) {
            dataArray = searchTaskComment(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("pickup_task_2"))) {
            dataArray = searchRequestTask(searchObj, "pickuptask_requestid");
        } else if (nodeid.equals(getNodeIdByInternalName("assigntech_task_2"))) {
            dataArray = searchRequestTask(searchObj, "assigntask_requestid");
        } else if (nodeid.equals(getNodeIdByInternalName("update_notes_2"))) {
            dataArray = searchRequestNotes(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("request_category_list_details")) || nodeid.equals(getNodeIdByInternalName("request_category_list_count"))) {
            dataArray = searchRequestFields(searchObj, "category");
        } else if (nodeid.equals(getNodeIdByInternalName("request_status_list_details")) || nodeid.equals(getNodeIdByInternalName("request_status_list_count"))) {
            dataArray = searchRequestFields(searchObj, "status");
        } else if (nodeid.equals(getNodeIdByInternalName("request_priority_list_details")) || nodeid.equals(getNodeIdByInternalName("request_priority_list_count"))) {
            dataArray = searchRequestFields(searchObj, "priority");
        } else if (nodeid.equals(getNodeIdByInternalName("request_mode_list_details")) || nodeid.equals(getNodeIdByInternalName("request_mode_list_count"))) {
            dataArray = searchRequestFields(searchObj, "mode");
        } else if (nodeid.equals(getNodeIdByInternalName("site_list"))) {
            dataArray = searchSite(searchObj);
        }
        return dataArray;
    }

    public static JSONArray searchRequestTask(JSONObject searchObj, String requestIdKey) throws Exception {
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        // The caller names which memory_map key holds the request id, because each task flow
        // stores it under a different key.
        String id = (String) memMap.get(requestIdKey);
        String botId = searchObj.optString("bot_id", null);
        int row_count = getrowCount(botId);
        JSONObject listInfo = new JSONObject();
        String urlPath = "/requests/" + id + "/tasks";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "title");
        listInfo.put("row_count", row_count);
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "title").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_task", new JSONObject().put("list_info", listInfo), navInfo, urlPath, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        // Here response_status is read as an array and only its first element is checked.
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        Long status_code = statusObj.getLong("status_code");
        // Only a 2000 status fills the list. Any other status returns an empty array rather than
        // throwing.
        if (status_code == (long) 2000) {
            // Tasks are read from the er result under the parent entity's plural name, not from
            // result.
            JSONArray taskArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getParentEntity().getPluralName());
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject obj = (JSONObject) taskArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("title")));
            }
        }
        return dataArray;
    }

    public static JSONArray searchCatalog(JSONObject searchObj, boolean isService) throws Exception {
        String botId = searchObj.optString("bot_id", null);
        int row_count = getrowCount(botId);
        String searchStr = searchObj.optString("search_str");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        JSONObject listInfo;
        fieldsReq.put("id");
        fieldsReq.put("name");
        listInfo = new JSONObject();
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        listInfo.put("fields_required", fieldsReq);
        if (isService) {
            // Only categories that have templates of the requested kind, service or incident, are
            // offered.
            listInfo.put("filter_by", new JSONObject().put("name", "hasServiceTemplates"));
        } else {
            listInfo.put("filter_by", new JSONObject().put("name", "hasIncidentTemplates"));
        }
        listInfo.put("row_count", row_count);
        String urlPath = "/requests/service_category";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("service_category", new JSONObject().put("list_info", listInfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, "allowed_values", null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        Long status_code = statusObj.getLong("status_code");
        if (status_code == (long) 2000) {
            JSONArray catelogArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            int totalCount = catelogArray.length();
            for (int i = 0; i < totalCount; i++) {
                JSONObject obj = catelogArray.getJSONObject(i);
                // A translated name, when present, is preferred for the label.
                String name = obj.has("translated_name") ? "translated_name" : "name";
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString(name)));
            }
        }
        return dataArray;
    }

    public static JSONArray searchTemplate(JSONObject searchObj, boolean isService) throws Exception {
        JSONObject listinfo;
        JSONArray search_criteria;
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String botId = searchObj.optString("bot_id", null);
        int row_count = getrowCount(botId);
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        String service_catalog;
        fieldsReq.put("id");
        fieldsReq.put("name");
        if (isService) {
            service_catalog = (String) memMap.get("select_servicecatalog");
        } else {
            service_catalog = (String) memMap.get("select_incidentcatalog");
            // For incidents, a memory value of "-1" is sent as a null category. This matches
            // templates with no service category. The service path passes the value through
            // unchanged.
            if (service_catalog.equals("-1")) {
                service_catalog = null;
            }
        }
        String urlPath = "/requests/template";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        listinfo = new JSONObject();
        // The first criteria entry carries no logical_operator. Every later entry is joined to it
        // with AND.
        JSONObject children = new JSONObject().put("field", "is_service_template").put("condition", "=").put("value", isService).put("logical_operator", "AND");
        search_criteria = new JSONArray().put(new JSONObject().put("field", "service_category").put("condition", "=").put("value", service_catalog));
        search_criteria.put(children);
        if (!searchStr.isEmpty()) {
            // This entry uses the singular key "value", unlike the "values" array used by the
            // other searches.
            JSONObject children1 = new JSONObject().put("field", "name").put("condition", "like").put("value", searchStr).put("logical_operator", "AND");
            search_criteria.put(children1);
        }
        listinfo.put("search_criteria", search_criteria);
        JSONArray templateArray = new JSONArray();
        listinfo.put("fields_required", fieldsReq);
        listinfo.put("row_count", row_count);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template", new JSONObject().put("list_info", listinfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, "allowed_values", null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if (status_code == (long) 2000) {
            templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
            int totalCount = templateArray.length();
            for (int i = 0; i < totalCount; i++) {
                JSONObject obj = (JSONObject) templateArray.get(i);
                String name = obj.has("translated_name") ? "translated_name" : "name";
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString(name)));
            }
        }
        return dataArray;
    }

    public static JSONArray searchSolutionTopic(JSONObject searchObj) throws Exception {
        String searchStr = searchObj.optString("search_str");
        String botId = searchObj.optString("bot_id", null);
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        JSONObject listInfo;
        fieldsReq.put("id");
        fieldsReq.put("name");
        fieldsReq.put("solution_count");
        listInfo = new JSONObject();
        listInfo.put("row_count", getrowCount(botId));
        listInfo.put("get_total_count", true);
        listInfo.put("start_index", 1);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "name");
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        JSONArray topicArray = new JSONArray();
        String urlPath = "/solutions/topic";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("topic", new JSONObject().put("list_info", listInfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, "allowed_values", null, null, false);
        // response_status can come back as either an array or a single object, so both shapes are
        // accepted.
        Object statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if (statusObj instanceof JSONArray) {
            status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
        } else {
            status_code = ((JSONObject) statusObj).getLong("status_code");
        }
        if (status_code == (long) 2000) {
            topicArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            for (int i = 0; i < topicArray.length(); i++) {
                JSONObject obj = (JSONObject) topicArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;
    }

    public static JSONArray searchAnnouncementType(JSONObject searchObj) throws Exception {
        String searchStr = searchObj.optString("search_str");
        String botId = searchObj.optString("bot_id", null);
        JSONArray dataArray = new JSONArray();
        Criteria crit = null;
        if (!searchStr.isEmpty()) {
            // A literal asterisk typed by the user is escaped, so only the added asterisks act as
            // wildcards.
            if (searchStr.contains("*")) {
                searchStr = searchStr.replace("*", "\\*");
            }
            // Wrapping the text in asterisks matches it anywhere in NAME.
            crit = new Criteria(Column.getColumn("AnnouncementType", "NAME"), "*" + searchStr + "*", 2, false);
        } else {
            // With no search text, a "None" option with the string id "null" is put first. The
            // range below limits only the query, so the result can hold one more entry than the
            // row count.
            dataArray.put(new JSONObject().put("id", "null").put("label", new SDResourceBundle(searchObj.getLong("user_id")).getString("common.none")));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AnnouncementType"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "ANNOUNCEMENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AnnouncementType", "NAME"), true));
        sq.setCriteria(crit);
        // The range starts at 1 and takes at most the bot's row count.
        sq.setRange(new Range(1, getrowCount(botId)));
        DataObject announcementDO = ResourcesUtil.getInstance().get(sq);
        if (!announcementDO.isEmpty()) {
            Iterator itr = announcementDO.getRows("AnnouncementType");
            while (itr.hasNext()) {
                Row annRow = (Row) itr.next();
                String id = annRow.get("ANNOUNCEMENTTYPEID").toString();
                String name = (String) annRow.get("NAME");
                dataArray.put(new JSONObject().put("id", id).put("label", name));
            }
        }
        return dataArray;
    }

    public static JSONArray searchPendingApproval(JSONObject searchObj) throws Exception {
        // Approvals are fetched for the session user from ServiceDeskUtil, not for the user_id in
        // searchObj.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String botId = searchObj.optString("bot_id", null);
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String moduleOpt = (String) memMap.get("my_approval");
        // Only "a" selects requests. Any other value selects changes.
        String module = moduleOpt.equals("a") ? "request" : "change";
        // The change list is empty when the change module is disabled.
        if (module.equals("change") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return dataArray;
        }
        JSONArray apprArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userId);
        Long portalID = MDHThreadLocal.getHelpdesk();
        for (int i = 0; i < apprArray.length(); i++) {
            JSONObject innerObj = new JSONObject();
            JSONObject dataObj = (JSONObject) apprArray.get(i);
            // An approval is skipped when its level lacks the module key or holds JSON null there.
            if (dataObj.getJSONObject("approval_level").has(module) && dataObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) {
                JSONObject moduleObj = dataObj.getJSONObject("approval_level").getJSONObject(module);
                // Only approvals belonging to the helpdesk bound to the current thread are listed.
                if (portalID.equals(dataObj.getLong("portal_id"))) {
                    String subject;
                    if (module.equals("request")) {
                        subject = moduleObj.getString("subject");
                    } else {
                        subject = moduleObj.getString("title");
                    }
                    String entity_id = moduleObj.get("id").toString();
                    // Matching is a case-insensitive substring test done here in memory, after all
                    // pending approvals have been fetched.
                    if (searchStr.isEmpty() || subject.toLowerCase().contains(searchStr.toLowerCase())) {
                        innerObj.put("id", entity_id).put("label", subject).put("approval_level_id", dataObj.getJSONObject("approval_level").getLong("id"));
                        dataArray.put(innerObj);
                    }
                }
            }
            // The check runs after every approval, matched or not, and stops once the list reaches
            // exactly the row count. For example, with a count of 10 the eleventh match is never
            // added.
            if (dataArray.length() == getrowCount(botId)) {
                break;
            }
        }
        return dataArray;
    }
}
