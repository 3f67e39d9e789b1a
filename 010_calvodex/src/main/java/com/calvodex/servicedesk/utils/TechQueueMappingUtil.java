/*
 * Maps support groups (queues) to technicians in both directions and builds query criteria that
 * limit rows to the queues a technician belongs to. A cache miss in getGroupAndTech runs one
 * joined query over QueueDefinition and Queue_Technician. That query fills both direction maps in
 * a single pass and caches both, so a miss on one direction also fills the other. The public
 * lookups read those cached maps and hand out cloned lists, and getGroupTechModel builds a cached
 * JSON view on top of them. The criteria builders wrap a Queue_Technician subquery that selects
 * the QUEUEID values mapped to one technician.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as utility class to support queue to technician mapping based operation
 */
public class TechQueueMappingUtil {
    /**
     * Volatile so that threads passing the unlocked null check in getInstance see a fully
     * constructed instance.
     */
    private static volatile TechQueueMappingUtil techQueueMappingUtil = null;
    private static Logger logger = Logger.getLogger(TechQueueMappingUtil.class.getName());

    public static TechQueueMappingUtil getInstance() {
        // The outer check avoids locking once the instance exists, and the inner check keeps two
        // racing threads from both creating one.
        if (techQueueMappingUtil == null) {
            synchronized (TechQueueMappingUtil.class) {
                if (techQueueMappingUtil == null) {
                    techQueueMappingUtil = new TechQueueMappingUtil();
                }
            }
        }
        return techQueueMappingUtil;
    }

    /**
     * Matches tableName.columnName against the subquery of queues mapped to techID, with alias
     * GROUPID; unlike getGroupRestrictedCriteria it makes no role check, so it never returns null.
     */
    public Criteria getSupportGroupRestrictedCriteria(Long techID, String tableName, String columnName) throws Exception{
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techID, 0);
        subQuery.setCriteria(criteria);
        subQuery.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        return new Criteria(Column.getColumn(tableName, columnName), new DerivedColumn("GROUPID",subQuery), 8);
    }

    /**
     * Returns a copy of the technician's group list, or an empty list when the technician has no
     * mapping.
     */
    public ArrayList<Long> getGroupsForTechnician(Long techId) throws Exception {
        return this.getTechAssociatedGroups(techId);
    }

    /**
     * isQueueId picks the column, and type is passed through unchanged as the Criteria comparator;
     * a null isQueueId throws NullPointerException when unboxed.
     */
    public Criteria getCriteriaForQueueTechnician(Long id, Boolean isQueueId, int type) throws Exception {
        if(isQueueId) {
            return new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), id, type);
        }
        return new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), id, type);
    }
    /**
     * Builds the groupID versus related technicians JSON from the queue technician mapping, with key "0" holding all technicians
     * @return JSON of group ID versus technician IDs
     * @throws Exception
     */
    public JSONObject getGroupTechModel() throws Exception{
        // The cache key is paired with the AI-agent flag, so each mode keeps its own JSON.
        JSONObject grpTechJSON = (JSONObject) CacheUtil.getFromCache("GROUPTECHMAPPINGJSON", MDHThreadLocal.isAIAgentEnabled());
        if(grpTechJSON == null) {
            grpTechJSON = new JSONObject();
            // Key "0" holds every technician from TechSiteMappingUtil, whatever their groups.
            grpTechJSON.put("0", new JSONArray(TechSiteMappingUtil.getInstance().getAllTechnicians()));
            HashMap<Long, ArrayList<Long>> groupVsTechs = this.getGroupVsTechs();
            for(Map.Entry<Long, ArrayList<Long>> entry : groupVsTechs.entrySet()){
                Long groupId = entry.getKey();
                ArrayList<Long> techList = entry.getValue();
                // Groups become string keys; a queue with no technicians gets an empty array
                // because getGroupAndTech still records it.
                grpTechJSON.put(groupId.toString(), new JSONArray(techList));
            }
            // Compared with the list used for the mapping maps, this table list adds
            // PortalTechnicians, the source of the "0" entry.
            List<String> tableLst = Arrays.asList("Queue_Technician", "PortalTechnicians", "QueueDefinition", "ZiaAgentDefinition");
            CacheUtil.addToCache("GROUPTECHMAPPINGJSON", MDHThreadLocal.isAIAgentEnabled(), grpTechJSON, tableLst);
        }
        return grpTechJSON;
    }

    /**
     * Returns group restricted SQLCriteria for specific technician based on map in Queue_Technician table
     * @param techID
     * @param tableName
     * @param columnName
     * @return criteria, or null when the user needs no group restriction
     * @throws Exception
     */
    public Criteria getGroupRestrictedCriteria(Long techID, String tableName, String columnName) throws Exception{
        // Null (no restriction) is returned only when the user lacks ViewQueueReq, has SDAdmin,
        // and has neither Restrict site access nor SDSiteAdmin; for example, an SDAdmin who also
        // holds ViewQueueReq still gets the subquery criteria.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
            return null;
        }
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techID, 0);
        subQuery.setCriteria(criteria);
        subQuery.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        // Same subquery shape as getSupportGroupRestrictedCriteria, but with alias QUEUEID.
        Criteria returnCriteria = new Criteria(Column.getColumn(tableName, columnName), new DerivedColumn("QUEUEID", subQuery), 8);
        return returnCriteria;
    }

    /**
     * Returns the map exactly as getGroupAndTech produces it; only getTechAssociatedGroups clones
     * lists before handing them out.
     */
    public HashMap<Long, ArrayList<Long>> getQueueTechnicianCache() throws Exception {
        return this.getTechVsGroups();
    }

    public HashMap<Long, ArrayList<Long>> getGroupVsTechs() throws Exception {
        return this.getGroupAndTech(true);
    }

    private HashMap<Long, ArrayList<Long>> getTechVsGroups() throws Exception {
        return this.getGroupAndTech(false);
    }


    /**
     * The flag only picks the cache key to read and the map to return; a miss always builds and
     * caches both maps.
     */
    private HashMap<Long, ArrayList<Long>> getGroupAndTech(Boolean isGroupVsTech) throws Exception {
        String cacheKey = isGroupVsTech ? "GROUPTECHMAPPING" : "TECHGROUPMAPPING";
        HashMap<Long, ArrayList<Long>> queueAndtech = (HashMap<Long, ArrayList<Long>>) CacheUtil.getFromCache(cacheKey, MDHThreadLocal.isAIAgentEnabled());
        // An empty map counts as a miss, so an empty mapping is queried again on every call; the
        // recheck under the class lock lets only one of several concurrent misses run the query.
        if (queueAndtech == null || queueAndtech.isEmpty()) {
            synchronized (TechQueueMappingUtil.class) {
                queueAndtech = (HashMap<Long, ArrayList<Long>>) CacheUtil.getFromCache(cacheKey, MDHThreadLocal.isAIAgentEnabled());
                if (queueAndtech == null || queueAndtech.isEmpty()) {
                    HashMap<Long, ArrayList<Long>> queueVsTech = new HashMap<>();
                    HashMap<Long, ArrayList<Long>> techVsQueue = new HashMap<>();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    // The loop below expects queues without technicians to arrive as rows with
                    // technician id 0, and the log line counts such rows.
                    Join join = new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
                    sq.addJoin(join);
                    sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                    sq.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
                    // With AI agents disabled, technicians are limited to OrganizationUser-typed
                    // SDUser rows, so the two modes need separate cache entries.
                    if(!MDHThreadLocal.isAIAgentEnabled()) {
                        sq.setCriteria(getAIAgenthUserCriteria("Queue_Technician", "TECHNICIANID"));
                    }
                    MDHSettings.getInstance().updateHelpdeskCriteria(sq);
                    long startTime = System.currentTimeMillis();
                    // A one-element array, because the lambda cannot reassign a local long.
                    final long[] count = {0};

                    // Try-with-resources closes the record stream even if a row lookup throws, and
                    // then nothing is cached.
                    try (Stream<com.zoho.mickey.ds.Record> records = Records.query(sq).stream()) {
                        records.forEach(record -> {
                            Long queueId = record.getLong("QUEUEID");
                            Long techId = record.getLong("TECHNICIANID");
                            // A technician id of 0 only registers the queue, leaving techVsQueue
                            // without that queue.
                            if(techId != 0){
                                // Queue 5 with technicians 11 and 12 gives two rows, building
                                // {5:[11,12]} and {11:[5],12:[5]}; a repeated row would add a
                                // duplicate to both lists.
                                queueVsTech.computeIfAbsent(queueId, k -> new ArrayList<>()).add(techId);
                                techVsQueue.computeIfAbsent(techId, k -> new ArrayList<>()).add(queueId);
                            } else {
                                // queue without technicians still gets an entry
                                queueVsTech.computeIfAbsent(queueId, k -> new ArrayList<>());
                            }
                            count[0]++;
                        });
                        long endTime = System.currentTimeMillis();
                        logger.info("Time taken to fetch and construct queue and tech cache: " + (endTime - startTime) + " milliseconds " + "And Queue_technician + (QueueDefinition with no records) " + "Records processed: " + count[0]);
                        List<String> tableList = Arrays.asList("Queue_Technician", "QueueDefinition", "ZiaAgentDefinition");
                        // Both directions are cached regardless of which one was asked for, so the
                        // next lookup in the other direction hits the cache.
                        CacheUtil.addToCache("GROUPTECHMAPPING", MDHThreadLocal.isAIAgentEnabled(), queueVsTech, tableList);
                        CacheUtil.addToCache("TECHGROUPMAPPING", MDHThreadLocal.isAIAgentEnabled(), techVsQueue, tableList);
                    }
                    // On a miss, the newly built map is returned directly rather than read back
                    // from the cache.
                    return isGroupVsTech ? queueVsTech : techVsQueue;
                }
            }
        }
        return queueAndtech;
    }


    /**
     * Returns list of technicians associated with support groups
     * @param groupID   SupportGroup ID
     * @return  ArrayList of Technician ID associated with Support Group
     * @throws Exception
     */
    public ArrayList<Long> getGroupAssociatedTechs(Long groupID) throws Exception {
        HashMap<Long, ArrayList<Long>> groupVsTech = getGroupVsTechs();
        if(!groupVsTech.containsKey(groupID)){
            return new ArrayList<Long>();
        }
        // Cloning keeps callers from altering the cached list; an unknown group yields a new empty
        // list.
        return (ArrayList<Long>) groupVsTech.get(groupID).clone();
    }

    /**
     * Returns list of support groups associated with technician
     * @param techID   TechnicianID ID
     * @return  ArrayList of SupportGroup ID associated with Technician
     * @throws Exception
     */
    public ArrayList<Long> getTechAssociatedGroups(Long techID) throws Exception {
        HashMap<Long, ArrayList<Long>> techVsGroups = getQueueTechnicianCache();
        if(!techVsGroups.containsKey(techID)){
            return new ArrayList<Long>();
        }
        // Same cloning and empty-list rule as getGroupAssociatedTechs, applied to the
        // technician-to-groups map.
        return (ArrayList<Long>) techVsGroups.get(techID).clone();
    }

    /**
     * Returns support group restricted SQLCriteria for specific technician based on map in Queue_Technician table,
     * or the site restricted criteria when the technician cannot view scoped or queue requests;
     * null when site access is not restricted
     * @param techID
     * @return criteria or null
     * @throws Exception
     */
    public Criteria getSupportGroupRestrictedCriteriaBasedOnScope(Long techID) throws Exception{
        // Without Restrict site access the result is null. With it, a user lacking both
        // ViewScopedReq and ViewQueueReq gets site-based criteria. Otherwise the user gets the
        // queue-membership subquery.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                return TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition","SITEID");
            }
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Queue_Technician"));
            subQuery.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
            Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techID, 0);
            subQuery.setCriteria(criteria);
            DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN", subQuery);
            // Unlike the other builders, the compared column is fixed to QueueDefinition.QUEUEID
            // and the alias is SUBCOLUMN.
            return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, 8);
        }
        return null;
    }

    /**
     * Matches tableName.criteriaColumnName against the USERIDs of SDUser rows whose TYPEID equals
     * the OrganizationUser type id, so other user types are left out of the result.
     */
    public Criteria getAIAgenthUserCriteria(String tableName, String criteriaColumnName) throws Exception {
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("SDUser"));
        subquery.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        Criteria tmpCri = new Criteria(Column.getColumn("SDUser", "TYPEID"), ServiceDeskUtil.getInstance().getSDUserTypeID("OrganizationUser"), 0);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("TYPEID", subquery);
        Criteria aiAgentcriteria = new Criteria(new Column(tableName, criteriaColumnName), dc, 8);
        return aiAgentcriteria;
    }
}
