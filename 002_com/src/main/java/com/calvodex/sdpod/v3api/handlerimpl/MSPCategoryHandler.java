/*
 * Adds per-account scoping to categories, which is stored as rows in CategoryAccountMapping. On
 * add and edit, an all_accounts input, which counts as true when omitted, drops those mapping
 * rows. On output, all_accounts is reported false exactly when the data object contains the
 * mapping table. Both allowed-value lookups and filters on associated_accounts become a CATEGORYID
 * criterion against a subquery over CategoryDefinition joined to CategoryAccountMapping. In that
 * subquery, a null-value ACCOUNTID clause is ORed with the account clause.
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSPCategoryHandler extends CategoryHandler {

    public MSPCategoryHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Mapping cleanup runs after the base conversion, so it acts on the data object that
        // conversion built, including any mapping rows in it.
        DataObject dobj = super.convertToDO(apiRequest);
        handleCategAccMapping(apiRequest,dobj);
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The order matches the add path: the base edit updates the data object first, then
        // mapping rows are dropped if all_accounts is in effect.
        super.updateDOForEdit(apiRequest, dobj);
        handleCategAccMapping(apiRequest,dobj);
    }
    /**
     * Reads the category object from the input and does nothing when that object is absent.
     * all_accounts defaults to true, so {"category":{"name":"X"}} triggers deleteRows on
     * CategoryAccountMapping with a null criteria, while "all_accounts": false leaves the rows in
     * place.
     */
    private void handleCategAccMapping(APIRequest apiRequest,DataObject dobj) throws Exception{
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(inputData != null && inputData.has("category")){
            JSONObject categData = inputData.getJSONObject("category");
            boolean isAllAcc = categData.optBoolean("all_accounts",true);
            if(isAllAcc && dobj.containsTable("CategoryAccountMapping"))
            {
                dobj.deleteRows("CategoryAccountMapping",(Criteria) null);
            }
        }

    }

    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);

        // The flag depends on whether the table is present in the data object, not on its
        // contents: any CategoryAccountMapping table gives false, and none gives true.
        if(dobj.containsTable("CategoryAccountMapping"))
        {
            bean.put("all_accounts", false);
        }else{
            bean.put("all_accounts", true);
        }
        return bean;
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        // The thread's account ID and the API-context user only decide whether the restriction
        // applies. The filter itself uses the accounts of ServiceDeskUtil's current user, copied
        // into an ArrayList so they can be turned into an array.
        Long accountID = AccountThreadLocal.getAccountId();
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if(MSPCSIUtil.getInstance().applyAccountRestrictionForCSIAllowedValues(userId,accountID))
        {
            ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            Join join3 = new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1);
            accmappingQuery.addJoin(join3);
            accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            // The ACCOUNTID condition is a null-value clause ORed with a clause against the user's
            // account IDs, and the subquery returns the category IDs that satisfy it.
            Criteria accountCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, 0);
            accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), 8));
            accmappingQuery.setCriteria(accountCriteria);
            DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID",accmappingQuery);
            // Allowed categories are matched on CategoryDefinition.CATEGORYID against the
            // subquery's CATEGORYID column. This criterion is ANDed onto the base criteria when
            // there is one and used alone when there is not.
            Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn, 8);
            if (baseCrit != null) {
                baseCrit = baseCrit.and(accMappingcrit);
            } else {
                baseCrit = accMappingcrit;
            }
        }
        return baseCrit;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // Only associated_accounts is handled here; every other field falls through to the base
        // criteria.
        if("associated_accounts".equals(field.getName()))
        {
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            Join join3 = new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1);
            accmappingQuery.addJoin(join3);
            accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            Criteria accCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, 0);

            // With a null val, the subquery keeps only the null-value ACCOUNTID clause. When val
            // is itself a Criteria, its value and comparator are pulled out and reused on
            // CategoryAccountMapping.ACCOUNTID.
            if (val != null) {
                if(val instanceof Criteria){
                 Object[] valAndComparator = setValAndComparatorForCriteriaObj(val,comparator);
                 val = valAndComparator[0];
                 comparator = (Integer) valAndComparator[1];
                }
                accCriteria = accCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), val,  comparator));
            }
            accmappingQuery.setCriteria(accCriteria);

            DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID",accmappingQuery);

            Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn, 8);

            return accMappingcrit;
        }
        return super.getCriteriaForField(field, val,comparator);
    }

    /**
     * Looks for a value first on the criteria itself, then on its left sub-criterion, then on its
     * right one. It returns the first non-null value as {value, comparator}. For example, a
     * compound criteria with no value of its own, whose left side carries 7, yields {7, left
     * side's comparator}.
     */
    protected Object[] setValAndComparatorForCriteriaObj(Object val,int comparator) throws Exception {
        if(((Criteria) val).getValue() != null)
        {
            return new Object[]{((Criteria) val).getValue(),((Criteria) val).getComparator()};
        }else if(((Criteria) val).getLeftCriteria().getValue() != null){
            return new Object[]{((Criteria) val).getLeftCriteria().getValue(),((Criteria) val).getLeftCriteria().getComparator()};
        }else if(((Criteria) val).getRightCriteria().getValue() != null){
            return new Object[]{((Criteria) val).getRightCriteria().getValue(),((Criteria) val).getRightCriteria().getComparator()};
        }
        return new Object[]{};
    }
}
