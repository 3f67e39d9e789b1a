/*
 * Restricts the items offered as allowed values when MSPCSIUtil says account restriction applies
 * to the API-context user and the thread's account. Only items whose subcategory comes out of a
 * subquery over SubCategoryDefinition joined to CategoryAccountMapping on CATEGORYID are kept.
 * That restriction is ANDed onto the base criteria, or used alone when the base gives none.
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

public class MSPItemHandler extends ItemHandler {

    public MSPItemHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

        Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        Long accountID = AccountThreadLocal.getAccountId();
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        if(MSPCSIUtil.getInstance().applyAccountRestrictionForCSIAllowedValues(userId,accountID))
        {
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            Join join3 = new Join("SubCategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1);
            accmappingQuery.addJoin(join3);
            accmappingQuery.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));

            // The null-value ACCOUNTID clause is kept in both branches and ORed with either the
            // current account or the user's accounts.
            Criteria accountCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, 0);

            // A thread account of 0 is treated the same as no account. With accountID 42 the
            // second clause carries 42; with 0 or null it carries the current user's read-only
            // account list instead.
            if (accountID != null && !(Long.valueOf(0L)).equals(accountID)) {
                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),accountID, 0));
            }else{
                ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), 8));
            }
            accmappingQuery.setCriteria(accountCriteria);
            DerivedColumn categIdColumn = new DerivedColumn("SUBCATEGORYID",accmappingQuery);
            // Item rows are matched on ItemDefinition.SUBCATEGORYID against the subquery's
            // SUBCATEGORYID column.
            Criteria accMappingcrit = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), categIdColumn, 8);
            if (baseCrit != null) {
                baseCrit = baseCrit.and(accMappingcrit);
            } else {
                baseCrit = accMappingcrit;
            }
        }
        return baseCrit;
    }
}
