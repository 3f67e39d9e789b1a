/*
 * Serves sub-accounts on top of the account handler and keeps requesters to their own sub-account.
 * Queries are joined to PortalAccounts. For requesters who are neither the system user nor a
 * technician, queries are filtered on AccountDefinition.ORG_ID equal to their sub-account, and
 * authorization applies the same rule to one record. Writes copy ORG_ID into the
 * SubAccountToAccMapping row, and the parent_id search and metadata are adjusted. History diffs
 * are produced when this entity or its parent entity needs history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubAccountHandler extends SCPAccountHandler {
	private static Logger logger = Logger.getLogger(SubAccountHandler.class.getName());

	public SubAccountHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyEntityScope(SelectQuery query) {

		List<Table> tableList = query.getTableList();

		// Checked first so the join is not added twice; it links each account definition to its
		// portal account (ORG_ID to ACCOUNTID) before the parent scope runs.
		if (!tableList.contains(Table.getTable("PortalAccounts"))) {
			query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
		}

		super.applyEntityScope(query);
	}

	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

		/*
		 * Without an apiRequest all records are included
		 */
		if (apiRequest == null) {
			return;
		}

		// system user gets ALL
		if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return;
		}

		if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			return; // return ALL for tech
		}

		// The ORG_ID match is merged with any criteria already on the query, so earlier filters
		// still apply.
		Long reqSubAccId = SCPAccountUtil.getInstance().getRequesterSubAccount(apiRequest.userId);

		Criteria origCrit = query.getCriteria();
		Criteria subAccCrit = new Criteria(new Column("AccountDefinition", "ORG_ID"), reqSubAccId, QueryConstants.EQUAL);
		origCrit = APIFrameworkUtil.mergeCriteria(origCrit, subAccCrit);

		query.setCriteria(origCrit);
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {

		SelectQuery sql = super.getSelectQueryForEntityGet(id);

		return sql;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);

		if (isAuth) {
			Set keySet = null;
			// The record id comes from the bean when it has one, else from the request; a null id
			// passes both checks below.
			Long subAccId = (eob == null || eob.getId() == null) ? apiRequest.entityId : eob.getId();
			// Technicians may reach any sub-account in getPortalSubAccounts(false); requesters
			// need a known sub-account equal to the record id.
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				keySet = SCPAccountUtil.getInstance().getPortalSubAccounts(false).keySet();
				if (subAccId == null || keySet.contains(subAccId)) {
					return isAuth;
				}
			} else {
				Long reqSubAccId = SCPAccountUtil.getInstance().getRequesterSubAccount(apiRequest.userId);
				if (reqSubAccId != null && (subAccId == null || reqSubAccId.equals(subAccId))) {
					return isAuth;
				}
			}

			// Reached only when isAuth is true and no check matched, so this returns false.
			return !isAuth;

		}

		return isAuth;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// Keeps the mapping's SUBACCOUNTID equal to the first account definition's ORG_ID when
		// both tables are present.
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
		// Used only when the parent finds no column: parent_id and advisory both map to ACCOUNTID,
		// and other fields stay null.
		if (toReturn == null) {
			String fieldName = refField.getName();
			if ("parent_id".equals(fieldName)) {
				toReturn = "ACCOUNTID"; // no i18n
			} else if ("advisory".equals(fieldName)) {
				toReturn = "ACCOUNTID";
			}
		}
		return toReturn;
	}

	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Sub-account attachments join on ACCOUNTID; other child tables follow the parent's rule.
		if ("AccountAttachments".equals(childTable)) {
			return "ACCOUNTID"; // No I18N

		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		// For the subaccount field, a non-system caller with a user id gets choices limited to
		// mappings whose ACCOUNTID is in their accounts, ANDed with any incoming criteria, and the
		// parent is skipped; every other case goes to the parent.
		if (referringField != null && "subaccount".equalsIgnoreCase(referringField.getName())) {
			Long userID = apiRequest.userId;
			if (userID != null && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
				Set userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userID);
				Criteria subcrit = new Criteria(Column.getColumn("SubAccountToAccMapping", "ACCOUNTID"), userAccounts.toArray(), QueryConstants.IN);
				if (crit != null) {
					crit = crit.and(subcrit);
				} else {
					crit = subcrit;
				}
				return crit;
			}
		}
		return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria crit = super.getSearchCriteria(input, sq);
		// Only a single condition, with no left or right parts, is inspected.
		if ((crit != null) && (crit.getLeftCriteria() == null) && (crit.getRightCriteria() == null))
		{
			Column col = crit.getColumn();
			String tableName = col.getTableAlias();
			String columnName = col.getColumnName();
			Object value = crit.getValue();
			// A null-valued condition on SubAccountToAccMapping.ACCOUNTID is rebuilt from the
			// parent_id search input, so a parent_id search for 42 becomes ACCOUNTID = 42; if
			// several parent_id inputs exist, the last one wins.
			if ("SubAccountToAccMapping".equals(tableName) && "ACCOUNTID".equals(columnName) && value == null) {
				List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
				if (searchInputs != null){
					for (ListInfo.SearchInput searchInput : searchInputs) {
						String fieldName = searchInput.getFieldName();
						if ("parent_id".equalsIgnoreCase(fieldName)){
							crit = new Criteria(col, searchInput.getFieldValue(), QueryConstants.EQUAL);;
						}
					}
				}
			}
		}
		return crit;
	}

	@Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject returnObj = super.getMetaInfoFor(apiRequest);
        // Each level is checked for presence and emptiness, so a missing fields or parent_id entry
        // leaves the metadata unchanged; otherwise parent_id is marked read-only.
        if(returnObj != null && returnObj != JSONObject.NULL && !returnObj.isEmpty()) {
            if(returnObj.has("fields") && !returnObj.isNull("fields")) {
                JSONObject fields = returnObj.getJSONObject("fields");
                if(fields != null && fields != JSONObject.NULL && !fields.isEmpty()) {
                    if(fields.has("parent_id") && !fields.isNull("parent_id")) {
                        JSONObject parentObj = fields.getJSONObject("parent_id");
                        if(parentObj != null && parentObj != JSONObject.NULL && !parentObj.isEmpty()) {
                            parentObj.put("read_only",true);
                            fields.put("parent_id",parentObj);
                            returnObj.put("fields",fields);
                        }
                    }
                }
            }
        }
        return returnObj;
    }
	 
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = null;
         // Diffs are built when this entity keeps history or when the call runs under a parent
         // entity that does; the HTML-field pass works on the same list, and otherwise null is
         // returned, not an empty list.
         if(entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean,olddo,newBean,newdo,historyDiffValues);
        }
        return historyDiffValues;
    }
	
	

}
