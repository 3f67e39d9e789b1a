/*
 * Extends user-group handling so that groups are scoped by account. applyEntityScope narrows
 * web-client requests using the UserGroupsAccMapping table, and applyScopingRulesForSelectQuery
 * limits users without the SDAdmin role to groups mapped to their own accounts. convertToDO fills
 * the mapping row before it is saved. convertToJSON and converToJSONArray drop the final criteria
 * entry from single and listed results.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class MSPUserGroupHandler extends UserGroupHandler {

	public MSPUserGroupHandler(Entity entity) {
		super(entity);	
	}

	/**
	 * Allowed values are offered for three fields, including the account the group is mapped to.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[]{"id","name","account"};
	}

	
	/**
	 * Adds a join between UserGroups and UserGroupsAccMapping and a criteria on ISSUPERGROUP when the request comes from the web client
	 */
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		APIRequest apiRequest = APIContext.getAPIRequest();
		 // only applied when the request comes from the web client
		if(apiRequest!=null && apiRequest.getTransientValue("fromWebClient")!=null && (Boolean)apiRequest.getTransientValue("fromWebClient")){
			// The join is added only when the mapping table is not already in the query, so the
			// superclass or an earlier scope step does not cause a second join of the same table.
			if(!query.getTableList().contains(Table.getTable("UserGroupsAccMapping"))){
				Join ugAccMappingJoin= new Join("UserGroups","UserGroupsAccMapping",new String[] {"ID"},new String[] {"USERGROUPID"},1);
				query.addJoin(ugAccMappingJoin);
			}	
			// The ISSUPERGROUP criteria goes on the left and any existing criteria is ANDed to it,
			// so filters already on the query are kept.
			Criteria ugAccCri =  new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, 1);
			Criteria crit = query.getCriteria();
			if(crit!=null){
				ugAccCri=ugAccCri.and(crit);
			}
			query.setCriteria(ugAccCri);
		}
    }

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// Only runs when the superclass produced a mapping row; the row takes the group's NAME so
		// the mapping carries the group name.
		if(dObj.containsTable("UserGroupsAccMapping")){
			Row mappingRow = dObj.getRow("UserGroupsAccMapping");
			mappingRow.set("USERGROUPNAME", dObj.getFirstValue("UserGroups", "NAME"));
			Boolean isSuperGroup = (Boolean) apiRequest.getTransientValue("isSuperGroup");
			// The flag is only ever set to true here; a null or false transient value leaves the
			// column as the superclass built it.
			if(isSuperGroup!=null && isSuperGroup) {
				mappingRow.set("ISSUPERGROUP", true);
			}
			// updateRow records the edited row in the DataObject so the changes are persisted with
			// it.
			dObj.updateRow(mappingRow);
		}
		return dObj;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject toRet = super.convertToJSON(apiRequest, dobj);
		if(MSPUserAPIUtil.getInstance().jsonKeyExistCheck(toRet,"criteria")){
			JSONArray criteriaJson =toRet.getJSONArray("criteria");
			// Drops the final element, so a group whose criteria array holds three entries is
			// returned with two.
			criteriaJson.remove(criteriaJson.length()-1);
		}
		return toRet;
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray arr = super.converToJSONArray(apiRequest, query, listInfo);
		int len = arr.length();
		// Each listed group goes through the same trimming as a single group in convertToJSON.
		for(int i=0;i<len;i++){
			EntityBeanObject obj = (EntityBeanObject)arr.optJSONObject(i);
			if(MSPUserAPIUtil.getInstance().jsonKeyExistCheck(obj,"criteria")){
				JSONArray criteriaJson =obj.getJSONArray("criteria");
				criteriaJson.remove(criteriaJson.length()-1);//removing the last criteria entry from the json
			}
		}
		
		return arr;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Read after the superclass has applied its own scoping, so its criteria becomes the base
		// that the account restriction is ANDed onto.
		Criteria baseCrit = query.getCriteria();
		
		// Users with the SDAdmin role skip the account restriction, and the criteria is written
		// back unchanged.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {

			ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));

			// Subquery that selects the IDs of groups whose mapping row has an ACCOUNTID in the
			// current user's accounts.
			SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("UserGroups"));
			Join join1 = new Join("UserGroups", "UserGroupsAccMapping", new String[] { "ID" }, new String[] { "USERGROUPID" },1);
			accmappingQuery.addJoin(join1);
			accmappingQuery.addSelectColumn(Column.getColumn("UserGroups", "ID"));

			Criteria accountCriteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"),
					 userAccounts.toArray(), 8);
			accmappingQuery.setCriteria(accountCriteria);

			// Wrapping the subquery in a DerivedColumn lets the outer criteria compare
			// UserGroups.ID against its result set.
			DerivedColumn ugIdColumn = new DerivedColumn("ID", accmappingQuery);

			Criteria accMappingcrit = new Criteria(Column.getColumn("UserGroups", "ID"), ugIdColumn, 8);

			if (baseCrit != null) {
				baseCrit = baseCrit.and(accMappingcrit);
			} else {
				baseCrit = accMappingcrit;
			}

		}
		query.setCriteria(baseCrit);
	}

	
	
}
