/*
 * Adjusts topic and topic group lookups for callers with no account or no logged-in user, and
 * passes a non-null account to the parent class. getLeafTopics builds a null account's topics from
 * a default-solutions value. That value comes from the customer portal configuration when no user
 * id is present and from the global DEFAULT_TOPICGROUP parameter otherwise. getLeavesFromCache
 * sends callers without a user id to getLeafTopics. The cross-portal listing methods share
 * getTopicGroupSelectQuery, and getTopicGroupsJson wraps the paged listing as JSON.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPTopicUtil extends MSPTopicUtil {
  private static Logger logger = Logger.getLogger(SCPTopicUtil.class.getName());

  /**
   * Lazy holder: the singleton is built when getInstance first touches this class.
   */
  private static class ObjectHolder {
    public static SCPTopicUtil instance = new SCPTopicUtil();
  }

  public static SCPTopicUtil getInstance() {
    return ObjectHolder.instance;
  }

  @Override
  protected LinkedHashMap getLeafTopics(Long accId) throws Exception {
    // defSolutions starts as NO_SOLUTIONS, so an empty map comes back when no PortalToHelpdesk row
    // or portal_options entry supplies another value.
    if (accId == null) {
      LinkedHashMap defTopics = new LinkedHashMap();
      String defSolutions = "NO_SOLUTIONS";
      // No user id: the helpdesk held in MDHThreadLocal is mapped to its portal through
      // PortalToHelpdesk, and that portal's portal_configurations are fetched through SDPAPIUtil.
      if (ServiceDeskUtil.getInstance().getUserId() == null) {
        Long helpDeskID = MDHThreadLocal.getHelpdesk();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PortalToHelpdesk"));
        sql.addSelectColumn(new Column("PortalToHelpdesk", "*"));
        Criteria crit = new Criteria(Column.getColumn("PortalToHelpdesk",
                "HELPDESKID"), helpDeskID, 0);
        sql.setCriteria(crit);
        DataObject dbObj = DataAccessUtil.getInstance().get(sql);
        if (!dbObj.isEmpty()) {
          Long cxPortalID = (Long) dbObj.getRow("PortalToHelpdesk").get(
                  "PORTALID");
          APIRequest newRequest = SDPAPIUtil.invokeAPICall("customer_portal",
                  cxPortalID, EntityOperation.GET, null, null, "portal_configurations",
                  Boolean.valueOf(true), null, Boolean.valueOf(false), null);
          // A null response body becomes an empty object, so has() is false and the NO_SOLUTIONS
          // default stands; if portal_options is present but lacks non-logged_user_solutions,
          // org.json's getJSONObject throws.
          JSONObject responseJson = newRequest.er.getData() != null
                  ? (JSONObject) newRequest.er.getData()
                  : new JSONObject();
          if (responseJson.has("portal_options")) {
            JSONObject portalOpt = responseJson
                    .getJSONObject("portal_options");
            JSONObject solutionJson = portalOpt
                    .getJSONObject("non-logged_user_solutions");
            defSolutions = solutionJson.getString("value");
          }
        }
      } else {
        defSolutions = ServiceDeskUtil.getInstance()
                .getGlobalConfigParamValue("SOLUTION", "DEFAULT_TOPICGROUP")
                .toString();
      }
      if (defSolutions.equals("NO_SOLUTIONS")) {
        return defTopics;
      }

      ArrayList tgIds = new ArrayList();

      // ALL_SOLUTIONS and alltopics both resolve to the one group named "Default group". Any other
      // value is parsed as comma-separated ids, so "4,9" gives [4, 9].
      if (defSolutions.equals("ALL_SOLUTIONS")
              || defSolutions.equals("alltopics")) {
        Long defTgId = getTopicGroupIdForName("Default group");
        tgIds.add(defTgId);
      } else {
        String[] defTgrps = defSolutions.split(",");
        for (int i = 0; i < defTgrps.length; i++) {
          tgIds.add(new Long(defTgrps[i]));
        }
      }
      defTopics = getTopicsHashFromGroup(tgIds);
      return defTopics;
    } else {
      return super.getLeafTopics(accId);
    }
  }

  /**
   * Links a newly added topic to "Default group" by adding a TopicGroupMapping row to the same
   * DataObject, so the caller must persist the returned object. TOPICID is set to the topic row's
   * UniqueValueHolder itself rather than a resolved Long.
   */
  public DataObject handleTopicAdd(DataObject dob) throws Exception {
    Row topicRow = dob.getFirstRow("KB_Topics");
    UniqueValueHolder topicId = (UniqueValueHolder) topicRow.get("TOPICID");
    Long topicGroupId = getTopicGroupIdForName("Default group");
    Row topicMappingRow = new Row("TopicGroupMapping");
    topicMappingRow.set("TOPICGROUPID", topicGroupId);
    topicMappingRow.set("TOPICID", topicId);

    dob.addRow(topicMappingRow);
    return dob;
  }

  @Override
  public JSONObject getTopicGroupsDetailsWithAccountAsJSONObj(Long accId)
          throws Exception {
    // For a null account, ALL_SOLUTIONS lists every row of the topic group DataObject and
    // NO_SOLUTIONS leaves the array empty. Any other value is split into ids whose names are
    // looked up one by one. The array is always returned under accTopicGroups.
    if (accId == null) {
      JSONObject defTopicGrps = new JSONObject();
      JSONArray tpArray = new JSONArray();

      String defSolutions = ServiceDeskUtil.getInstance()
              .getGlobalConfigParamValue("SOLUTION", "DEFAULT_TOPICGROUP")
              .toString();

      if (defSolutions.equals("ALL_SOLUTIONS")) {
        DataObject allTgsDo = getTopicGroupsDataObject();
        if ((allTgsDo != null) && (allTgsDo.containsTable("KB_TopicGroup"))) {
          Iterator it = allTgsDo.getRows("KB_TopicGroup");
          while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject tpJSON = new JSONObject();
            tpJSON.put("id", (Long) row.get("TOPICGROUPID"));
            tpJSON.put("name", (String) row.get("GROUPNAME"));
            tpArray.put(tpJSON);
          }
        }
      } else if (!defSolutions.equals("NO_SOLUTIONS")) {
        String[] defTgrps = defSolutions.split(",");
        for (int i = 0; i < defTgrps.length; i++) {
          Long tgId = new Long(defTgrps[i]);
          JSONObject tpJSON = new JSONObject();
          tpJSON.put("id", tgId);
          String tgName = getTopicGroupNameForId(tgId);
          tpJSON.put("name", tgName);
          tpArray.put(tpJSON);
        }
      }
      defTopicGrps.put("accTopicGroups", tpArray);
      return defTopicGrps;
    }
    return super.getTopicGroupsDetailsWithAccountAsJSONObj(accId);
  }

  /**
   * Shared base query for the cross-portal methods: only id and name are selected from
   * KB_TopicGroup, sorted on GROUPNAME.
   */
  public SelectQueryImpl getTopicGroupSelectQuery() {
    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
    SortColumn sortCol = new SortColumn(Column.getColumn("KB_TopicGroup",
            "GROUPNAME"), true);
    sq.addSortColumn(sortCol);
    sq.addSelectColumn(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"));
    sq.addSelectColumn(Column.getColumn("KB_TopicGroup", "GROUPNAME"));
    return sq;
  }

  public String getTopicGroupNameForIdAcrossPortal(Long id) throws Exception {
    String topicGroupName = null;
    SelectQueryImpl sq = getTopicGroupSelectQuery();
    Criteria crit = new Criteria(Column.getColumn("KB_TopicGroup",
            "TOPICGROUPID"), id, 0);
    sq.setCriteria(crit);

    // Runs through MDHSettings.getAllHelpdeskData instead of the scoped lookup and returns null
    // when no row matches the id.
    DataObject topicgroupDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
    if (!topicgroupDO.isEmpty()) {
      Row row = topicgroupDO.getFirstRow("KB_TopicGroup");
      topicGroupName = (String) row.get("GROUPNAME");
    }
    return topicGroupName;
  }

  public LinkedHashMap getTopicGroupsAcrossPortalForCustomerPortal(
          Long portalID, String searchText, int perPage, int pagesToSkip)
          throws Exception {
    SelectQueryImpl sqImpl = getTopicGroupSelectQuery();
    Criteria criteria = null;
    // A given portal restricts HELPDESKID to the values returned by getAssociatedPortals, while a
    // null portal adds no helpdesk filter.
    if (portalID != null) {
      ArrayList businessUnits = CustomerPortalUtil.getInstance()
              .getAssociatedPortals(portalID);
      criteria = new Criteria(Column.getColumn("KB_TopicGroup", "HELPDESKID"),
              businessUnits.toArray(), 8);
    }
    if ((searchText != null) && (!searchText.isEmpty())) {
      // Backslashes are escaped before * and ?, because the reverse order would double the
      // backslashes just added for the wildcards; for example "A*b" becomes "a\*b" and is wrapped
      // as "*a\*b*".
      searchText = searchText.toLowerCase().replace("\\", "\\\\").replace("*",
              "\\*").replace("?", "\\?");
      Criteria searchCriteria = new Criteria(Column.getColumn("KB_TopicGroup",
              "GROUPNAME"), "*" + searchText + "*", 2, false);
      if (criteria != null)
        criteria = criteria.and(searchCriteria);
      else {
        criteria = searchCriteria;
      }
    }
    // The "Default group" name criterion is ANDed onto whatever portal and search filters were
    // built, or used alone.
    Criteria defCriteria = new Criteria(Column.getColumn("KB_TopicGroup",
            "GROUPNAME"), "Default group", 1, false);
    if (criteria != null)
      sqImpl.setCriteria(criteria.and(defCriteria));
    else {
      sqImpl.setCriteria(defCriteria);
    }

    // A perPage of 0 disables paging. Otherwise the offset is pagesToSkip * perPage + 1, so
    // perPage 10 with pagesToSkip 2 starts at 21.
    if (perPage != 0) {
      int offset = pagesToSkip * perPage + 1;
      Range range = new Range(offset, perPage);
      sqImpl.setRange(range);
    }
    // Keyed by topic group id, the map keeps the query's GROUPNAME order.
    LinkedHashMap hash = new LinkedHashMap();

    DataObject topicgDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
    Iterator it = topicgDO.getRows("KB_TopicGroup");
    while (it.hasNext()) {
      Row row = (Row) it.next();
      if (row != null) {
        hash.put(row.get("TOPICGROUPID"), row.get("GROUPNAME"));
      }
    }
    return hash;
  }

  public JSONArray getTopicGroupsJson(Long portalId, String searchTerm,
          int perPage, int pagesToSkip) {
    JSONArray topicGroupsJson = new JSONArray();
    // Any failure, including a failed query, is logged at INFO and yields an empty array instead
    // of propagating.
    try {
      Map map = getTopicGroupsAcrossPortalForCustomerPortal(portalId,
              searchTerm, perPage, pagesToSkip);
      topicGroupsJson = AccountUtil.getInstance().convertMapToJSON(map, "key",
              true);
    } catch (Exception e) {

      logger.log(Level.INFO, "Exception while getting topic group json {0}", e);
    }
    return topicGroupsJson;
  }

  @Override
  public LinkedHashMap getLeavesFromCache(Long accountId) throws Exception {
    // Without a user id, getLeafTopics is called directly instead of the parent's path, so the
    // portal-configured default applies.
    if (ServiceDeskUtil.getInstance().getUserId() == null) {
      return getLeafTopics(accountId);
    }
    return super.getLeavesFromCache(accountId);
  }
}
