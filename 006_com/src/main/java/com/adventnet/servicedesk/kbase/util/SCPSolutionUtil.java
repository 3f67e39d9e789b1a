/*
 * Decides which knowledge-base solutions customer-portal users may see, through a singleton that
 * extends MSPSolutionUtil. For a missing account, the allowed topic groups come from the portal's
 * "non-logged_user_solutions" option when no user is logged in, or from the
 * SOLUTION/DEFAULT_TOPICGROUP global setting otherwise. getSolutionDetails runs the same portal
 * check for anonymous viewers and throws a not-authorized exception when the solution's topic is
 * outside the allowed groups. For requester queries, setCriteriaForRequesterforSCP first adds the
 * topic-group joins and then adds the criteria that filter on those joined tables.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.SCPTopicUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPSolutionUtil extends MSPSolutionUtil
{

    private static Logger logger = Logger.getLogger(SCPSolutionUtil.class.getName());
    /**
     * Assigned only inside getInstance, so getSolutionDetails depends on getInstance having run
     * before it builds not-authorized exceptions.
     */
    protected static MessageUtil messageUtil = null;
    
    /**
     * Holder class: the JVM initializes it on the first getInstance call, so exactly one instance
     * is built, with no explicit locking.
     */
    private static class ObjectHolder 
    {
        public static SCPSolutionUtil instance = new SCPSolutionUtil();
    }

    public static SCPSolutionUtil getInstance() 
    {
         messageUtil = MessageUtil.getInstance();
        return ObjectHolder.instance;
    }
    
    /**
     * Returns solution IDs; a non-null account goes to the parent. Without an account the
     * topic-group value decides: "NO_SOLUTIONS" gives an empty set, "ALL_SOLUTIONS" or "alltopics"
     * gives {-1L}, and e.g. "3,7" gives the solutions of groups 3 and 7.
     */
    @Override
    public Set getSolutionsForAccount(Long accountId) throws Exception
    {
        Set solIds = new HashSet();
        String defTopicGroup = "NO_SOLUTIONS";
        if(accountId == null) {
            if(ServiceDeskUtil.getInstance().getUserId() == null) {
                // No logged-in user, so the helpdesk in the current thread context selects the
                // portal whose settings apply.
                Long helpDeskID = MDHThreadLocal.getHelpdesk();
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PortalToHelpdesk"));
                sql.addSelectColumn(new Column("PortalToHelpdesk", "*"));
                Criteria crit = new Criteria(Column.getColumn("PortalToHelpdesk", "HELPDESKID"), helpDeskID, 0);
                sql.setCriteria(crit);
                DataObject dbObj = DataAccessUtil.getInstance().get(sql);
                // With no portal mapped to this helpdesk, defTopicGroup stays "NO_SOLUTIONS" and
                // an empty set is returned.
                if(!dbObj.isEmpty()){
                Long cxPortalID = (Long) dbObj.getRow("PortalToHelpdesk").get("PORTALID");
                 APIRequest newRequest = SDPAPIUtil.invokeAPICall("customer_portal", cxPortalID, EntityOperation.GET, null, null, "portal_configurations", true, null, false, null);
                 // Null response data becomes an empty object, so the has check fails and the
                 // default is kept.
                 JSONObject responseJson = newRequest.er.getData() != null ? (JSONObject) newRequest.er.getData() : new JSONObject();
                 if (responseJson.has("portal_options")) {
                    JSONObject portalOpt = responseJson.getJSONObject("portal_options");
                    // org.json getJSONObject and getBoolean throw when the key is absent, so
                    // portal_options without this entry fails the call rather than falling back.
                    JSONObject solutionJson = portalOpt.getJSONObject("non-logged_user_solutions");
                    Boolean isEnabled = solutionJson.getBoolean("is_enabled");
                    if (isEnabled) {
                        defTopicGroup = solutionJson.getString("value");
                    } 
                 }
                }
            } else {
                defTopicGroup = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SOLUTION", "DEFAULT_TOPICGROUP").toString();
            }
            if (defTopicGroup.equals("NO_SOLUTIONS")) {
                return solIds;
            }
            ArrayList tgIds = new ArrayList();
                if(defTopicGroup.equals("ALL_SOLUTIONS") || defTopicGroup.equals("alltopics")) {
                // -1L is returned alone as the all-solutions marker instead of a list of real IDs.
                solIds.add(-1L);
                return solIds;
                } else {
                    String[] defTgrps = defTopicGroup.split(",");
                    for(int i=0; i<defTgrps.length; i++) {
                        // Each entry must parse as a long; "3, 7" fails on " 7" with
                        // NumberFormatException, and an empty value fails on "".
                        tgIds.add(new Long(defTgrps[i]));
                    }
                }
            if(!tgIds.isEmpty()) {
                ArrayList tgrpSols = SCPTopicUtil.getInstance().getSolutionsForTopicGroup(tgIds.toArray());
                solIds.addAll(tgrpSols);
            }
        } else {
            return super.getSolutionsForAccount(accountId);
        }
        return solIds;
    }

    /**
     * Returns at most count solutions (ID, title, description), sorted by SolutionInfo creation
     * time in the order asc gives. "All Solutions" skips the status filter, and any failure is
     * logged and yields null.
     */
    public DataObject getSolutionsForStatus(String status, int count, boolean asc) throws Exception {
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution"));
                sq.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
                sq.addSelectColumn(Column.getColumn("Solution", "TITLE"));
                sq.addSelectColumn(Column.getColumn("Solution", "DESCRIPTION"));
                Join j = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, "Solution", "SolutionInfo", 2);
                sq.addJoin(j);
                Column sortColumn = Column.getColumn("SolutionInfo", "CREATEDTIME");
                SortColumn sc = new SortColumn(sortColumn, asc);
                sq.addSortColumn(sc);
                sq.setRange(new Range(0,count));
                if(!"All Solutions".equals(status)){ 
                    // Converts the status name to its ID before it is used as the STATUSID filter.
                    Long statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId(status);
                    Criteria crt = new Criteria(Column.getColumn("Solution","STATUSID"),statusId,0);
                    sq.setCriteria(crt);
                }
            return DataAccessUtil.getInstance().get(sq);
        } catch(Exception e){
            logger.log(Level.INFO,"Exception occuered while getting solutions for status : {0}",e);
            return null;
        }

    }

    /**
     * The parent builds the form first; the access check then applies only to non-system calls
     * with no logged-in user, and it either throws or returns the form unchanged.
     */
    @Override
    protected SolutionForm getSolutionDetails(DataObject kbDO, SolutionForm solForm, Long solutionID, boolean isSystem) throws Exception
    {
        SolutionForm solutionForm = super.getSolutionDetails(kbDO,solForm,solutionID,isSystem);
        if(!isSystem && ServiceDeskUtil.getInstance().getUserId() == null) {
            Long helpDeskID = MDHThreadLocal.getHelpdesk();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PortalToHelpdesk"));
                sql.addSelectColumn(new Column("PortalToHelpdesk", "*"));
                Criteria crit = new Criteria(Column.getColumn("PortalToHelpdesk", "HELPDESKID"), helpDeskID, 0);
                sql.setCriteria(crit);
                DataObject dbObj = DataAccessUtil.getInstance().get(sql);
                if(dbObj != null && !dbObj.isEmpty()) {
                // The topic ID is taken from the KB_Topics row as a Long, so it can match the
                // topic map's keys.
                Long topicID = new Long(kbDO.getRow("KB_Topics").get("TOPICID").toString());
                String defTopicGroup = "NO_SOLUTIONS";
                Long cxPortalID = (Long) dbObj.getRow("PortalToHelpdesk").get("PORTALID");
                APIRequest newRequest = SDPAPIUtil.invokeAPICall("customer_portal", cxPortalID, EntityOperation.GET, null, null, "portal_configurations", true, null, false, null);
                JSONObject responseJson = newRequest.er.getData() != null ? (JSONObject) newRequest.er.getData() : new JSONObject();
                 if (responseJson.has("portal_options")) {
                    JSONObject portalOpt = responseJson.getJSONObject("portal_options");
                    JSONObject solutionJson = portalOpt.getJSONObject("non-logged_user_solutions");
                    Boolean isEnabled = solutionJson.getBoolean("is_enabled");
                    if (isEnabled) {
                        defTopicGroup = solutionJson.getString("value");
                    } 
                 }
                ArrayList tgIds = new ArrayList();
                // Unlike getSolutionsForAccount, "NO_SOLUTIONS" is an error here, and only
                // "alltopics" maps to the -1L marker.
                if(defTopicGroup.equals("NO_SOLUTIONS")) {
                throw messageUtil.constructNotAuthorizedSDException();
                } else if(defTopicGroup.equals("alltopics")) {
                tgIds.add(-1L);
                } else {
                String[] defTgrps = defTopicGroup.split(",");
                for(int i=0; i<defTgrps.length; i++) {
                        tgIds.add(new Long(defTgrps[i]));
                    }
                }
                if(!tgIds.isEmpty()) {
                HashMap topicMap = SCPTopicUtil.getInstance().getTopicsHashFromGroup(tgIds);
                    // For example, a solution in topic 12 is refused unless topic 12 is among the
                    // topics of the allowed groups.
                    if(!topicMap.containsKey(topicID)) {
                        throw messageUtil.constructNotAuthorizedSDException();
                    }
                }
            } else {
                // A helpdesk without a portal mapping refuses every anonymous view.
                throw messageUtil.constructNotAuthorizedSDException();
            }
        }
        return solutionForm;
    }
    
    /**
     * Technicians get the criteria back unchanged. Every other caller, anonymous ones included, is
     * limited to Approved, public solutions, and logged-in requesters also get the account
     * restriction. Each step reassigns criteria, so an exception returns whatever had been merged
     * up to that point.
     */
    public Criteria getCriteriaForRequester(Criteria criteria) {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            if(userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                return criteria;
            }
            Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
            Criteria statusCrit = new Criteria(Column.getColumn("Solution", "STATUSID"),approveStatus,0);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, statusCrit);
            Criteria publicCrit = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"),Boolean.TRUE,0);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, publicCrit);
            if(userId != null) {
                // A null result from the helper stands for no topic-group restriction.
                criteria = APIFrameworkUtil.mergeCriteria(criteria, getAccountBasedCriteriaForRequesters(userId));
            }
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception while getting approved status id: ",e);
        }
        return criteria;
    }
    
    /**
     * A requester with an account is limited by ACCOUNTID on the topic-group mapping, unless the
     * account maps to all topics. Without an account the global setting applies; these comparisons
     * ignore case, unlike those in getSolutionsForAccount.
     */
    private Criteria getAccountBasedCriteriaForRequesters(Long userId) throws Exception {
        Criteria criteria = null;
        Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
        if(accId != null) {
            if(isAllTopicsAccount(accId)) {
                return null;
            }
            Criteria accCrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"),accId,0);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, accCrit);
        } else {
            String solsForReqsWithoutAccount = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SOLUTION", "DEFAULT_TOPICGROUP").toString();
            if ("ALL_SOLUTIONS".equalsIgnoreCase(solsForReqsWithoutAccount)) {
                return null;
            } else if(!"NO_SOLUTIONS".equalsIgnoreCase(solsForReqsWithoutAccount)) {
                String[] tgIds = solsForReqsWithoutAccount.split(",");
                // IDs stay as strings, e.g. "3,7" becomes ["3","7"], and are matched against
                // TOPICGROUPID of the joined mapping table.
                Criteria tgCrit = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"),tgIds,8);
                criteria = APIFrameworkUtil.mergeCriteria(criteria, tgCrit);
            } else {
                // The "NO_SOLUTIONS" setting pins SOLUTIONID to -1L.
                Criteria noSolutionsCriteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"),-1L,0);
                criteria = APIFrameworkUtil.mergeCriteria(criteria, noSolutionsCriteria);
            }
        }
        return criteria;
    }
    
    /**
     * True when the account's topic-group map holds the -1L all-topics key.
     */
    public boolean isAllTopicsAccount(Long accountId) throws Exception {
        HashMap tgmap = SCPTopicUtil.getInstance().getTopicGroupsForAccount(accountId);
        if(tgmap.containsKey(-1L)) {
            return true;
        }
        return false;
    }

    /**
     * Joins are added first because the requester criteria refer to TopicGroupMapping and
     * TopicGroupAccountMapping columns. The merged criteria then replace any criteria already on
     * the query.
     */
    public SelectQuery setCriteriaForRequesterforSCP(SelectQuery query, Criteria crit) throws Exception
    {
        query = addAccountBasedJoinsToSelectQuery(query,crit);
        crit = getCriteriaForRequester(crit);
        query.setCriteria(crit);
        return query;
    }
    
    protected SelectQuery addAccountBasedJoinsToSelectQuery(SelectQuery query,Criteria crit) throws Exception
    {
        List<Table> tables = query.getTableList();
        // Each join is added only when its table is not already in the query, so a query that
        // already has it is not joined twice.
        if(!tables.contains(Table.getTable("TopicGroupMapping"))) {
            query.addJoin(new Join("Solution","TopicGroupMapping",new String[]{"TOPICID"},new String[]{"TOPICID"},2));
        }
        if(!tables.contains(Table.getTable("TopicGroupAccountMapping"))) {
            // Chains from TopicGroupMapping on TOPICGROUPID, so it depends on the
            // Solution-to-TopicGroupMapping join being present.
            query.addJoin(new Join("TopicGroupMapping","TopicGroupAccountMapping",new String[]{"TOPICGROUPID"},new String[]{"TOPICGROUPID"},2));
        }
        return query;
    }
}
