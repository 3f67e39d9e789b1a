/*
 * Customizes solution API handling for account-scoped knowledge base access. Solutions link to
 * topic groups through TopicGroupMapping on TOPICID, and topic groups link to accounts through
 * TopicGroupAccountMapping. Collection fields and search criteria for topic groups and accounts
 * are translated into conditions on these mapping tables. modifyListQuery then adds joins for any
 * mapping table that the criteria reference but the query lacks. A non-technician asking for a
 * single solution is checked for per-user availability, and calls tied to a customer portal are
 * limited to approved, public solutions and, unless configured otherwise, to one topic group.
 * Metainfo and history output hide fields tied to this setup.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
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
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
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

    public SCPSolutionHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        // topic_groups returns the TopicGroupMapping rows that share the solution's TOPICID.
        if("topic_groups".equalsIgnoreCase(field.getName())) {
            SelectQuery sq = new SelectQueryImpl(new Table("Solution"));
            sq.addJoin(new Join("Solution", "TopicGroupMapping", new String[] { "TOPICID" }, new String[] { "TOPICID" }, 2));
            sq.addSelectColumn(Column.getColumn("TopicGroupMapping", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), id, 0));
            return sq;
        } else if("associated_accounts".equalsIgnoreCase(field.getName())) {
            SelectQuery sql=new SelectQueryImpl(Table.getTable("TopicGroupAccountMapping"));
            sql.addJoin(new Join("TopicGroupAccountMapping", "TopicGroupMapping", new String[] { "TOPICGROUPID" }, new String[] { "TOPICGROUPID" }, 1));
            sql.addJoin(new Join("TopicGroupMapping", "Solution", new String[] { "TOPICID" }, new String[] { "TOPICID" }, 1));
            sql.addSelectColumn(Column.getColumn("TopicGroupAccountMapping", "*"));
            Criteria crit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), id, 0);
            crit = crit.or(new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), Integer.valueOf(-1), 0));
            sql.setCriteria(crit);
            return sql;
        }
        return (super.getSelectQueryForCollectionField(field, id));
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    /**
     * Joins TopicGroupMapping from Solution when either mapping table appears in the criteria, and
     * joins TopicGroupAccountMapping from TopicGroupMapping afterwards, so the first join must
     * come before the second. A table already in the query is not joined again, and a query
     * without criteria is left unchanged.
     */
    protected void addAccountBasedJoinsToSelectQuery(SelectQuery query, ArrayList<String> critTableNames) throws Exception {
        Criteria criteria = query.getCriteria();
        if (criteria == null) {
            return;
        }
        List<Table> tables = query.getTableList();
        if ((critTableNames.contains("TopicGroupMapping") || critTableNames.contains("TopicGroupAccountMapping")) && !tables.contains(Table.getTable("TopicGroupMapping"))) {
             query.addJoin(new Join("Solution", "TopicGroupMapping", new String[] { "TOPICID" }, new String[] { "TOPICID" }, 1));
        }
        if (critTableNames.contains("TopicGroupAccountMapping") && !tables.contains(Table.getTable("TopicGroupAccountMapping"))) {
        		query.addJoin(new Join("TopicGroupMapping", "TopicGroupAccountMapping", new String[] { "TOPICGROUPID" }, new String[] { "TOPICGROUPID" }, 1));
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        // The solution id comes from the bean when it has one, otherwise from the request.
        Long solId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
        // Per-solution availability is checked only for a known non-technician user on a non-list
        // call with a resolvable id. Technicians, list calls and anonymous calls pass once the
        // parent allows them.
        if (apiRequest.userId != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !info.isGetList && solId != null) {
            return SCPSolutionPermissionUtil.getInstance().checkSolutionAvailability4User(solId);
        }
        return true;
    }

	@Override
	protected Criteria getCriteriaForField(Field field, Object val,int comparator) throws Exception {
		if(field!=null && "topic_groups".equalsIgnoreCase(field.getName())) {
			// A Criteria value contributes only its compared value, parsed as a long. The incoming
			// comparator is ignored here and equality (comparator 0) is used.
			if(val instanceof Criteria) {
				Criteria searchCrit=(Criteria)val;
				Object tgIdObj=searchCrit.getValue();
				// parseLong throws NumberFormatException on a non-numeric value, and a null value
				// fails on toString.
				Long tgId=Long.parseLong(tgIdObj.toString());
				// Group id -1 yields a null criterion instead of a topic-group condition.
				if(tgId.equals(-1L)) {
					return  null;
				}
				return new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"),tgId,0);
			} else if(val instanceof String || val instanceof Long) {
				Long tgId=Long.parseLong(val.toString());
				if(tgId.equals(-1L)) {
					return  null;
				}
				return getTopicGroupCriteria(tgId,comparator);
			} else if(val==null) {
				return getTopicGroupCriteria(null,comparator);
			}else if (val instanceof Object[]) {
				return getTopicGroupCriteria(val, comparator);
			}
		}
		return (super.getCriteriaForField(field, val, comparator));
	}

	private Criteria getTopicGroupCriteria(Object tgs, int comparator) throws Exception {
		Criteria topicCrit = null; 
		// For comparator 9 or 1 with a non-null value, the condition is widened with an OR on
		// Solution.TOPICID, compared by comparator 9 against a subquery of every TOPICID in
		// TopicGroupMapping.
		if((9 == comparator || 1 == comparator) && tgs != null) {
	        SelectQuery subQuery = new SelectQueryImpl(new Table("TopicGroupMapping"));
	        subQuery.addSelectColumn(Column.getColumn("TopicGroupMapping", "TOPICID"));
	        DerivedColumn derivedColumn = new DerivedColumn("TOPICID", subQuery);
	        topicCrit = new Criteria(Column.getColumn("Solution", "TOPICID"),derivedColumn, 9);
		}
		
		// With a null value, whatever the comparator, only this TOPICGROUPID condition is
		// returned.
		Criteria criteria = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), tgs, comparator);
		
		if (topicCrit != null) {
			 criteria = criteria.or(topicCrit);
		}
		return criteria;
	}
	
	
	/**
	 * Builds an account filter on TopicGroupAccountMapping.ACCOUNTID. An array uses comparator 8
	 * over all its ids, and a Criteria uses its value with equality. If any given account is an
	 * all-topics account, null is returned in place of a condition; a value of any other type also
	 * yields null.
	 */
	protected Criteria getAccountBasedCriteriaForSolutions(Object val,int comparator) throws Exception {
		Criteria criteria=null;
		 if(val instanceof Object[]) {
			Object[] values = (Object[])val;
			for(int i = 0; i < ((Object[])val).length; i++) {
				if(SCPSolutionUtil.getInstance().isAllTopicsAccount(Long.valueOf(values[i].toString()))) {
					return  null;
				}
			}
			criteria=new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), values, 8);
		} else if(val instanceof Criteria) {
			Criteria searchCrit=(Criteria)val;
			Object critValue=searchCrit.getValue();
			Long accId=Long.valueOf(critValue.toString());
			if(SCPSolutionUtil.getInstance().isAllTopicsAccount(accId)) {
				return  null;
			}
			criteria=new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accId, 0);
		}
		return criteria;
	}
	
	@Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
	    JSONObject returnJson = super.transformHistoryJson(historyJson, rowData);
	    // Skips results that are null or empty, or whose diff is absent or null.
	    if(returnJson!=null && !returnJson.isEmpty() && returnJson.has("diff") && !returnJson.isNull("diff")) {
	        JSONArray diffArr = returnJson.getJSONArray("diff");
	        if(!diffArr.isEmpty()) {
                for(int i=0; i<diffArr.length();i++) {
                    JSONObject diffJson = diffArr.getJSONObject(i);
                    if(diffJson!=null && !diffJson.isEmpty()) {
                        String field = diffJson.getJSONObject("field").getString("name");
                        // Removes the first has_user_group diff entry and returns immediately.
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
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri,Entity referEnt, Long referringEntityId,Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
		
		// For the forward_users field on the user entity, both the incoming criteria and the
		// parent logic are replaced: candidates are portal users whose STATUS is compared with
		// UNAPPROVED using comparator 1.
		if(referEnt != null && "user".equalsIgnoreCase(referEnt.getName()) && referringField != null && "forward_users".equalsIgnoreCase(referringField.getName())) {
			Criteria crit=UserAPIUtil.getInstance().getPortalUserCriteria(false);
			crit=APIFrameworkUtil.mergeCriteria(crit,new Criteria(Column.getColumn("SDUser", "STATUS"),"UNAPPROVED",1));
			return crit;
		}
		return super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
			}

    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        // The parent modifies the query in place, and the joins are added afterwards so they
        // reflect the final criteria.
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
        getTableNamesFromCriteria(criteria, critTableNames);
        addAccountBasedJoinsToSelectQuery(query, critTableNames);
    }

    /**
     * Collects the table alias of every leaf condition by depth-first recursion; aliases can
     * repeat, and null children are skipped.
     */
    private void getTableNamesFromCriteria(Criteria criteria, ArrayList<String> critTableNames) throws Exception {
        if (criteria != null) {
            Criteria leftCrit = criteria.getLeftCriteria();
            Criteria rightCrit = criteria.getRightCriteria();
            if (leftCrit == null && rightCrit == null) {
                critTableNames.add(criteria.getColumn().getTableAlias());
            } else {
                getTableNamesFromCriteria(leftCrit, critTableNames);
                getTableNamesFromCriteria(rightCrit, critTableNames);
            }
        }
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        try {
            Criteria origCrit = query.getCriteria();
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Only calls tied to a customer portal are narrowed further; all other calls keep the
            // parent's scope.
            Long cxPortalId = CustomerPortalUtil.getInstance().getCxPortalIdFromAPIRequest(apiRequest);
            if (cxPortalId != null) {
                JSONObject configJson = CustomerPortalUtil.getInstance().getPortalConfigurationsJson(cxPortalId);
                // If portal_options is absent, defSolutions stays empty and a topic-group
                // condition is still added with that value.
                String defSolutions = "";
                if(configJson.has("portal_options")){
                    JSONObject portalOpt = configJson.getJSONObject("portal_options");
                    JSONObject solutionJson = portalOpt.getJSONObject("non-logged_user_solutions");
                    defSolutions = solutionJson.getString("value");
                }
                // The configured value is used directly as the TOPICGROUPID to match, unless it
                // names all solutions or all topics (compared case-insensitively).
                if(!"ALL_SOLUTIONS".equalsIgnoreCase(defSolutions) && !"alltopics".equalsIgnoreCase(defSolutions)){
                    Criteria criteria = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), defSolutions, 0);
                    origCrit = APIFrameworkUtil.mergeCriteria(origCrit, criteria);
                }
                // Portal calls always require the Approved status and the public flag, each merged
                // into the existing criteria.
                Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
                Criteria approveCrit = new Criteria(Column.getColumn("Solution", "STATUSID"),approveStatus, 0);
                origCrit = APIFrameworkUtil.mergeCriteria(origCrit, approveCrit);

                Criteria publicCrit = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, 0);
                origCrit = APIFrameworkUtil.mergeCriteria(origCrit, publicCrit);
                query.setCriteria(origCrit);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while setting scope for customer portal calls : {0}", e.getMessage());
        }
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject returnJson = super.getMetaInfoFor(apiRequest);
        InputData inputData = apiRequest.inputData;
        // associated_account_groups is always removed; getJSONObject throws if the parent result
        // has no fields object.
        returnJson.getJSONObject("fields").remove("associated_account_groups");
        if (inputData != null) {
            JSONObject inputJson = inputData.getInputJSON();
            if (inputJson != null) {
                String forStr = inputJson.optString("for");

                if (forStr != null && !forStr.trim().isEmpty()) {
                    // Import requests also hide the account, topic group and user group mapping
                    // fields.
                    if ("import".equalsIgnoreCase(forStr)) {
                        returnJson.getJSONObject("fields").remove("associated_accounts");
                        returnJson.getJSONObject("fields").remove("topic_groups");
                        returnJson.getJSONObject("fields").remove("user_group_mapping");
                    }
                }
            }
        }
        return returnJson;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // topic_groups is forced into metainfo for advanced-search and list-view filter requests,
        // whatever the parent decides; every other case defers to the parent.
        if (inputData != null && field.getName().equals("topic_groups")) {
            JSONObject inputJson = inputData.getInputJSON();
            if (inputJson != null) {
                String forStr = inputJson.optString("for");

                if (forStr != null && !forStr.trim().isEmpty()) {
                    if ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr)) {
                        return true;
                    }
                }
            }
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
}
