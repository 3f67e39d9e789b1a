/*
 * Customises solution handling for the SCP edition on top of the MSP handler. It builds queries
 * for the topic_groups and associated_accounts collection fields and turns topic_groups filters
 * into TopicGroupMapping criteria. When list criteria mention TopicGroupMapping or
 * TopicGroupAccountMapping, it adds the joins those tables need. Non-technicians reading a single
 * solution pass a per-solution availability check. Customer portal requests are further limited to
 * approved, public solutions and, unless configured otherwise, to one topic group. History diffs
 * also drop the has_user_group entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.SCPSolutionPermissionUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SCPSolutionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.CustomerPortalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPSolutionHandler extends MSPSolutionHandler {
    private static Logger logger = Logger.getLogger(SCPSolutionHandler.class.getName());

    public SCPSolutionHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
    {
        // For topic_groups, TopicGroupMapping rows are reached from the solution's TOPICID and
        // filtered by this solution's id.
        if("topic_groups".equalsIgnoreCase(field.getName())){
        SelectQuery sq = new SelectQueryImpl(new Table("Solution"));
            sq.addJoin(new Join("Solution","TopicGroupMapping",new String[]{"TOPICID"},new String[]{"TOPICID"},2));
            sq.addSelectColumn(Column.getColumn("TopicGroupMapping","*"));
            sq.setCriteria(new Criteria(Column.getColumn("Solution","SOLUTIONID"), id, 0));
            return sq;
        }        
        else if("associated_accounts".equalsIgnoreCase(field.getName())){
             // For associated_accounts, account mappings are reached through TopicGroupMapping to
             // Solution. The criteria ORs the solution id match with rows whose TOPICGROUPID is
             // -1, so those rows are returned for every solution.
             SelectQuery sql = new SelectQueryImpl(Table.getTable("TopicGroupAccountMapping"));
            sql.addJoin(new Join("TopicGroupAccountMapping", "TopicGroupMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"},1));
            sql.addJoin(new Join("TopicGroupMapping", "Solution", new String[]{"TOPICID"}, new String[]{"TOPICID"},1));
            sql.addSelectColumn(Column.getColumn("TopicGroupAccountMapping","*")); 
            Criteria crit = new Criteria(Column.getColumn("Solution","SOLUTIONID"), id, 0);
            crit = crit.or(new Criteria(Column.getColumn("TopicGroupAccountMapping","TOPICGROUPID"), -1, 0));
            sql.setCriteria(crit);
            return sql;
        }
        return super.getSelectQueryForCollectionField(field,id);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        super.applyScopingRulesForSelectQuery(query, apiRequest); 
    }

    /**
     * Joins are added only for tables the criteria names that the query does not already hold. The
     * TopicGroupMapping join is added for either table because the TopicGroupAccountMapping join
     * is made from TopicGroupMapping, so it must come first.
     */
    protected void addAccountBasedJoinsToSelectQuery(SelectQuery query, ArrayList<String> critTableNames) throws Exception {

        Criteria criteria = query.getCriteria();

        if (criteria == null) {
            return;
        }
              
        List<Table> tables = query.getTableList();

        if ((critTableNames.contains("TopicGroupMapping") || critTableNames.contains("TopicGroupAccountMapping"))
                && !tables.contains(Table.getTable("TopicGroupMapping"))) {
            query.addJoin(
                    new Join("Solution", "TopicGroupMapping", new String[]{"TOPICID"}, new String[]{"TOPICID"},
                            2));
        }

        if (critTableNames.contains("TopicGroupAccountMapping")
                && !tables.contains(Table.getTable("TopicGroupAccountMapping"))) {
            query.addJoin(new Join("TopicGroupMapping", "TopicGroupAccountMapping", new String[]{"TOPICGROUPID"},
                    new String[]{"TOPICGROUPID"}, 2));
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)){
            return false;
        }
        // The id comes from the bean when it has one, otherwise from the request's entity id.
        Long solId = (eob != null && eob.getId() != null ) ? (Long) eob.getId() : (Long) apiRequest.entityId;
        // The availability check runs only for a known non-technician user on a single-record
        // request with a solution id. Technicians, list calls and requests without a user pass
        // once the base check passes.
        if(apiRequest.userId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !info.isGetList && solId != null){
           return SCPSolutionPermissionUtil.getInstance().checkSolutionAvailability4User(solId);
        }
        return true;
    }

    @Override
    protected Criteria getCriteriaForField(Field field,Object val,int comparator) throws Exception
    {
        if(field!= null && "topic_groups".equalsIgnoreCase(field.getName())){
           // A Criteria value carries the topic group id. For example, "42" yields
           // TopicGroupMapping.TOPICGROUPID = 42, which in turn causes the list query to gain the
           // TopicGroupMapping join. A value of -1 returns null instead of a criteria.
           if(val instanceof Criteria)
            {
                Criteria searchCrit = (Criteria) val;
                Object tgIdObj = searchCrit.getValue();
                Long tgId = Long.parseLong(tgIdObj.toString());                
                if(tgId.equals(-1l)){
                    return null;
                }
                return new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"),tgId,0);
            }
        }
       return super.getCriteriaForField(field,val,comparator);      
    }
    
    protected Criteria getAccountBasedCriteriaForSolutions(Object val,int comparator) throws Exception 
    {
    	Criteria criteria = null;

    	// For an array, any single all-topics account makes the result null. Otherwise one
    	// criteria covers the whole array of account ids.
    	if (val instanceof Object[]) {
            Object[] values = (Object[]) val;           
            for(int i=0;i<((Object[]) val).length;i++){
                if(SCPSolutionUtil.getInstance().isAllTopicsAccount(Long.valueOf(values[i].toString()))){                                      
                    return null;
                }
            }
    		criteria = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), values,8);
    	}
    	else if(val instanceof Criteria) 
            {
                    Criteria searchCrit = (Criteria) val;
                    Object critValue = searchCrit.getValue();
                    Long accId = Long.valueOf(critValue.toString());
                    if(SCPSolutionUtil.getInstance().isAllTopicsAccount(accId))
                    {
                        return null;
                    }
                    criteria = new Criteria(Column.getColumn("TopicGroupAccountMapping","ACCOUNTID"),accId,0);               
            }
            
    	return criteria;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        JSONObject returnJson = super.transformHistoryJson(historyJson, rowData);
        // Empty results, missing diffs and null diffs are returned as the base produced them.
        if(returnJson != null && !returnJson.isEmpty() && returnJson.has("diff") && !returnJson.isNull("diff")){
            JSONArray diffArr = returnJson.getJSONArray("diff");
            if(!diffArr.isEmpty()) {
                for(int i=0;i<diffArr.length();i++) {
                    JSONObject diffJson = diffArr.getJSONObject(i);
                    if(diffJson != null && !diffJson.isEmpty()) {
                        String field = diffJson.getJSONObject("field").getString("name");
                        //Removes the has_user_group entry from the SCP history diff.
                        if("has_user_group".equalsIgnoreCase(field)) {
                            diffArr.remove(i);
                            return returnJson;
                        }      
                    }
                }         
            }
        }
        return returnJson;        
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId,
            Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
        // For forward_users on the user entity, the incoming criteria and the base result are
        // ignored. The choices are portal-user criteria merged with a STATUS condition on
        // "UNAPPROVED".
        if (referEnt != null && "user".equalsIgnoreCase(referEnt.getName()) && referringField != null  && "forward_users".equalsIgnoreCase(referringField.getName())) {
            Criteria crit = UserAPIUtil.getInstance().getPortalUserCriteria(false);
            crit = APIFrameworkUtil.mergeCriteria(crit, new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
            return crit;
        }
        return super.modifyCriteriaForReferEntityAllowedValues(cri,referEnt,referringEntityId,referringField,referEntData,currentValueInDB,joins,apiRequest);
            
    }
    
    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {     
        // Base modifications run first, so joins are derived from the final criteria. The same
        // query object is returned.
        super.modifyListQuery(input, query, apiRequest);
        addAccountBasedJoinsToSelectQuery(query);
        return query;
    }

    private void addAccountBasedJoinsToSelectQuery(SelectQuery query) throws Exception {

        Criteria criteria = query.getCriteria();

        if (criteria == null) {
            return;
        }

        ArrayList<String> critTableNames = new ArrayList<>();

        // The alias of every leaf is collected, and duplicates are harmless because the list is
        // only used for contains checks.
        getTableNamesFromCriteria(criteria, critTableNames);

        addAccountBasedJoinsToSelectQuery(query, critTableNames);
    }

    private void getTableNamesFromCriteria(Criteria criteria, ArrayList<String> critTableNames) throws Exception {

        if (criteria == null) {
            return;
        }

        Criteria leftCrit = criteria.getLeftCriteria();
        Criteria rightCrit = criteria.getRightCriteria();

        // A node with neither child is a leaf, and its column's table alias is recorded.
        if (leftCrit == null && rightCrit == null) {
            critTableNames.add(criteria.getColumn().getTableAlias());
        }
        else {
            getTableNamesFromCriteria(leftCrit, critTableNames);
            getTableNamesFromCriteria(rightCrit, critTableNames);
        }
    }
    
    @Override
    public void applyEntityScope(SelectQuery query)
    {
        // The base scope is applied first, and the portal restrictions below are merged into the
        // criteria it produced.
        super.applyEntityScope(query);
        try
        {
            Criteria origCrit = query.getCriteria();
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Portal restrictions apply only when the current request resolves to a customer
            // portal id.
            Long cxPortalId = CustomerPortalUtil.getInstance().getCxPortalIdFromAPIRequest(apiRequest);
            if(cxPortalId != null)
            {
                JSONObject configJson = CustomerPortalUtil.getInstance().getPortalConfigurationsJson(cxPortalId);
                // `defSolutions` is read from the portal_options setting for non-logged users.
                // When that section is absent, the topic group check below still runs on the
                // default.
                String defSolutions = "";
                if (configJson.has("portal_options"))
                {
                    JSONObject portalOpt = configJson.getJSONObject("portal_options");
                    JSONObject solutionJson = portalOpt.getJSONObject("non-logged_user_solutions");
                    defSolutions = solutionJson.getString("value");
                }
                // Unless the setting is ALL_SOLUTIONS or alltopics (any case), results are limited
                // to the topic group equal to the configured value.
                if (!"ALL_SOLUTIONS".equalsIgnoreCase(defSolutions) && !"alltopics".equalsIgnoreCase(defSolutions))
                {
                    Criteria criteria = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), defSolutions, 0);
                    origCrit = APIFrameworkUtil.mergeCriteria(origCrit, criteria);
                }

                // The approved-status and public filters are added for every portal request,
                // whatever the topic group setting.
                Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
                Criteria approveCrit = new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, 0);
                origCrit = APIFrameworkUtil.mergeCriteria(origCrit, approveCrit);

                Criteria publicCrit = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, 0);
                origCrit = APIFrameworkUtil.mergeCriteria(origCrit, publicCrit);
                // Criteria are set only after all merges succeed, so an exception leaves the query
                // with the base scope alone.
                query.setCriteria(origCrit);
            }
        }
        catch(Exception e)
        {
            // Errors are logged and not rethrown, so the query still runs with whatever criteria
            // it had.
            logger.log(Level.SEVERE, "Error while setting scope for customer portal calls : {0}", e.getMessage());
        }
    }
}
