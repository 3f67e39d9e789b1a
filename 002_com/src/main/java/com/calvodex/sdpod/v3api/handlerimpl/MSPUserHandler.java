/*
 * Extends user handling with account-aware behaviour. handleOperation sends three convenience
 * operations to MSPUserAPIUtil and passes every other request to the superclass.
 * getCriteriaForField turns operation_type values into fixed criteria, and both select-query
 * builders join PortalAccounts whenever AccountDefinition is present. The allowed-values hooks add
 * the account field and narrow the choices for roles, all_domain and department.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MSPUserHandler extends UserHandler {

	public MSPUserHandler(Entity entity) throws Exception {
		super(entity);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// The literal is compared first, so a null convenienceOperationName matches none of the
		// three branches and reaches the superclass.
		if ("approve".equals(apiRequest.convenienceOperationName) ) {
			return MSPUserAPIUtil.getInstance().approveUsers(apiRequest);
		}
		else if("move_to_spam".equals(apiRequest.convenienceOperationName)) {
			return MSPUserAPIUtil.getInstance().moveToSpam(apiRequest);
		}
		else if("block_user".equals(apiRequest.convenienceOperationName)){
			return MSPUserAPIUtil.getInstance().blockUnblockRequester(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}


	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception { 
		if("operation_type".equals(field.getName())){
			// This is substring containment in the literal, not equality: after lowercasing,
			// "UnApproved" or a fragment such as "unapp" selects this branch, and it is tested
			// before "registered".
			if ("unapproved".contains(val.toString().toLowerCase())) {
				return MSPUserAPIUtil.getInstance().getCriteriaForUnApproved();
			} else if("registered".contains(val.toString().toLowerCase())){
				return MSPUserAPIUtil.getInstance().getCriteriaForRegistered();
			} else if("user_suggestions".equals(val.toString().toLowerCase())){
				// The superclass criteria for the field is kept and further restricted by SDUser
				// TYPEID against the id looked up for the "Contact" type.
				Criteria cri =super.getCriteriaForField(field, val, comparator);
				cri=cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact"), 0));
				return cri;
			}else if("technician_suggestions".equals(val.toString().toLowerCase())){
				// Unlike user suggestions, this starts from the UserAPIUtil suggestion criteria
				// rather than the superclass, restricted to the "OrganizationUser" type id.
				Criteria cri =UserAPIUtil.getInstance().getCriteriaForUserSuggestion();
				cri = cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), 0));
				return cri;
			}
		}
		// Other fields, and operation_type values that match none of the branches, use the
		// superclass criteria.
		return super.getCriteriaForField(field, val, comparator);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Delegates unchanged to the superclass.
		DataObject dObj = super.convertToDO(apiRequest);
		return dObj;
	}


	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql =  super.getSelectQueryWithoutSelectColumns();
		List list =sql.getTableList();	
		// PortalAccounts is joined through ORG_ID to ACCOUNTID only when the superclass query
		// already includes AccountDefinition; otherwise the join would have no table to attach to.
		if(list.contains(Table.getTable("AccountDefinition"))) {
			sql.addJoin(new Join("AccountDefinition", "PortalAccounts",new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},1));
		}
		return sql;
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql =  super.getSelectQueryForEntityGet(id);
		List list =sql.getTableList();	
		// Same conditional PortalAccounts join as the list query, applied to the single-record
		// query.
		if(list.contains(Table.getTable("AccountDefinition"))) {
			sql.addJoin(new Join("AccountDefinition", "PortalAccounts",new String[]{"ORG_ID"},new String[]{"ACCOUNTID"},1));
		}
		return sql;
	}
	
	

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		// Delegates unchanged to the superclass.
		super.updateDOForEdit(apiRequest, dObj);
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] allowedValueFields= super.getFieldsForAllowedValues();
		Field deletedField = APIFrameworkUtil.getInactiveField(entity);
		if(deletedField==null && "user".equals(entity.getName())){ // without an inactive field, the user entity also offers allowed values for account
			// The array is copied into a list because arrays are fixed-length, and "account" is
			// appended after the superclass fields.
			ArrayList<String> allowedValueFieldsList = new ArrayList<String>(Arrays.asList(allowedValueFields));
			allowedValueFieldsList.add("account");
			allowedValueFields = allowedValueFieldsList.toArray(new String[allowedValueFieldsList.size()]);
		}
		return allowedValueFields;
	}
	

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		// Applies when the referring field is associated_roles on the user entity and the user is
		// new (null id) or is a portal requester; the eleven role names below are ORed together.
		if("associated_roles".equals(referringField.getName()) && "user".equals(entity.getName()) && (id==null || MDHUsers.getInstance().isPortalRequester(id))){//if it is requester
			Criteria explicitAllowedValueCriteria= new Criteria(Column.getColumn("AaaRole", "NAME"),"ViewWorkLog",0);
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewProblems", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewChanges", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewInventoryWS", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewReports", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ModifyReports", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "CreateReports", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "DeleteReports", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDPointOfContact", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountManager", 0));
			explicitAllowedValueCriteria=explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0));

			// For ADD and UPDATE, the left part of the superclass criteria is kept and ANDed with
			// the role list; this relies on baseCrit being a compound criteria. Other operations
			// replace the criteria with the role list alone.
			if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)){
				baseCrit= ((Criteria)baseCrit.getLeftCriteria()).and(explicitAllowedValueCriteria);		
			}else{
				baseCrit=explicitAllowedValueCriteria;		
			}			
		}else if("all_domain".equals(referringField.getName())){
			// For all_domain, the criteria is rebuilt entirely by MSPUserAPIUtil.
			baseCrit = MSPUserAPIUtil.getInstance().modifyCriteriaForAllDomainAllowedValues(baseCrit);
		}else if("department".equals(referringField.getName())){ /*Only accounts which has site associated(atlest one account) should come in allowed values*/
			// A null-valued criteria on AccountSiteMapping.ACCOUNTID is merged into the base
			// through APIFrameworkUtil.mergeCriteria.
			Criteria nullAccountRestrictCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), null, 1);
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit, nullAccountRestrictCriteria);
		}
		// Fields outside these three branches return the superclass criteria unchanged.
		return baseCrit;
	}

	

	

}
