/*
 * Specializes the account API handler for sub-accounts. Queries are scoped by joining the
 * portal-account table when it is missing. Authorization is narrowed so technicians reach only
 * their portal's sub-accounts and requesters only their own. Saving copies
 * AccountDefinition.ORG_ID into the sub-account mapping row. Lookups for parent_id, advisory and
 * attachments resolve to ACCOUNTID, allowed sub-account values are limited to the caller's
 * accounts, and a parent_id search becomes a condition on the mapping's ACCOUNTID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SubAccountHandler extends AccountHandler {
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(SubAccountHandler.class.getName());
	public SubAccountHandler(Entity entity) {
		super(entity);
	}

	@Override
	  public void applyEntityScope(SelectQuery query)
	  {
	    // Joins only when PortalAccounts is not already in the query, so repeated scoping does not
	    // add the table twice. The join links AccountDefinition.ORG_ID to PortalAccounts.ACCOUNTID
	    // before the parent adds its own scope.
	    List<Table> tableList = query.getTableList();
	    if (!tableList.contains(Table.getTable("PortalAccounts")))
	    {
	      query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 1));
	    }
	    super.applyEntityScope(query);
	  }

	  /**
	   * The body is empty, so calling it leaves the query unchanged and adds no scoping rules
	   * here.
	   */
	  public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest)
	    throws Exception
	  {}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id)  throws Exception{    
	    SelectQuery sql = super.getSelectQueryForEntityGet(id);    
	    return sql;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Can only narrow the parent's decision: when the parent denies, false is returned without
		// further checks.
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);

		if(isAuth) {
			
			Set keySet = null;
			// The target sub-account is the bean's id when present, else the entity id from the
			// request. When both are null, technicians pass, and requesters need only to have a
			// sub-account of their own.
			Long subAccId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
			if(ServiceDeskUtil.getInstance().isTechnician()){
				// Technicians pass only if the target id is a key of the portal sub-account map.
				keySet = SCPAccountUtil.getInstance().getPortalSubAccounts(false).keySet();
				if(subAccId!=null && !keySet.contains(subAccId)){
					return !isAuth;
				}
			}else{
				Long reqSubAccId = SCPAccountUtil.getInstance().getRequesterSubAccount(ServiceDeskUtil.getInstance().getUserId());
				// Requesters are denied when they have no sub-account, or when a target is given
				// and differs. For example, a requester in 5 asking for 7 gets false, while asking
				// for 5 keeps true.
				if ((reqSubAccId == null )||(subAccId != null && !reqSubAccId.equals(subAccId))) {
					return !isAuth;
				}
			}
		}
		return isAuth;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// Both tables must be present. Only the first mapping row is updated, and it takes its
		// SUBACCOUNTID from AccountDefinition.ORG_ID.
		if (dObj.containsTable("SubAccountToAccMapping") && dObj.containsTable("AccountDefinition")) {
			Object subAccountId = dObj.getFirstValue("AccountDefinition", "ORG_ID");
			Row r = dObj.getFirstRow("SubAccountToAccMapping");
			r.set("SUBACCOUNTID", subAccountId);
			dObj.updateRow(r);
		}

		return dObj;
	}
	
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		String toReturn = super.getReferringColumnName(refField);
		// Only fills gaps the parent leaves: both parent_id and advisory fields refer to the
		// account by ACCOUNTID.
		if (toReturn == null) {
			String fieldName = refField.getName();
			if ("parent_id".equals(fieldName)) {
				toReturn = "ACCOUNTID";
			}else if("advisory".equals(fieldName)){
				toReturn = "ACCOUNTID";
			}
		}
		return toReturn;
	}
	
	@Override
	  public String getParentColumnName(Field identifierField, String parentTable, String childTable)
	  {
	    // Attachments link to their account through ACCOUNTID instead of the column the parent
	    // would derive.
	    if ("AccountAttachments".equals(childTable)) {
	      return "ACCOUNTID";
	    }
	    return super.getParentColumnName(identifierField, parentTable, childTable);
	  }
	
	@Override
	  protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
	    throws Exception
	  {
	    if ((referringField != null) && ("subaccount".equalsIgnoreCase(referringField.getName())))
	    {
	      // For the sub-account field, a missing user or the system user gets the parent's
	      // criteria unchanged. Any other user is limited to mapping rows whose ACCOUNTID is among
	      // the accounts they can read, ANDed with any incoming criteria, and the parent is not
	      // called in that path.
	      Long userID = apiRequest.userId;
	      if ((userID == null) || (userID == ServiceDeskUtil.getInstance().getSystemUser())) {
	        return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	      }	     
	      Set userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userID);	     
	      Criteria subcrit = new Criteria(Column.getColumn("SubAccountToAccMapping", "ACCOUNTID"), userAccounts.toArray(), 8);
	      
	      if (crit != null) {
	        crit = crit.and(subcrit);
	      }else {
	        crit = subcrit;
	      }
	    }
	    else
	    {
	      return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	    }
	    return crit;
	  }
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception{
		Criteria crit = super.getSearchCriteria(input, sq);
		// Only a single leaf criterion is inspected; compound criteria pass through untouched.
		if(crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null ){
			Column col = crit.getColumn();
			String tableName = col.getTableAlias();
			String columnName = col.getColumnName();
			Object value = crit.getValue();
			// A null-valued condition on SubAccountToAccMapping.ACCOUNTID is replaced by one built
			// from the parent_id search value, and if several parent_id inputs exist, the last one
			// wins. The alias is compared with the table name, so a condition under a different
			// alias is left as it is.
			if("SubAccountToAccMapping".equals(tableName) && "ACCOUNTID".equals(columnName) && value == null){
				List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
				if(searchInputs != null){
					for(ListInfo.SearchInput searchInput: searchInputs){
						String fieldName = searchInput.getFieldName();
						if("parent_id".equalsIgnoreCase(fieldName)){
							crit = new Criteria(col, searchInput.getFieldValue(), 0);
						}
					}
				}
			}
		}
		return crit;
	}
}
