/*
 * Narrows request templates by account for API callers. When allowed values are listed, users who
 * are neither SDAdmin holders nor the system user see only templates mapped to one of their
 * readable accounts or to no account. Filtering on the associated_accounts field is rebuilt the
 * same way, as a TEMPLATEID match against a subquery over ReqtempAccountMapping. Both paths build
 * the subquery the same way, so a change to one usually belongs in the other.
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
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestTemplateHandler extends RequestTemplateHandler {

    private static Logger logger = Logger.getLogger(MSPRequestTemplateHandler.class.getName());

    public MSPRequestTemplateHandler(Entity entity) {
        super(entity);
    }

    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception{
        SelectQuery query=super.getSelectQueryWithoutSelectColumns();
        // The account comes from the thread-local; null and zero are both treated as no account.
        Long accountID= AccountThreadLocal.getAccountId();
        if(accountID!=null && !Long.valueOf(0).equals(accountID)) {
            new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        }
        return query;
    }

    /**
     * Adds a template-account filter to the parent's allowed-values criteria unless the API user
     * holds the SDAdmin role or is the system user, who keep the parent's result unchanged.
     */
    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws  Exception{
           Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit,referringEntity,referringField,referringEntityId,thisEntityJSON,currentValueInDB,apiRequest);
           boolean isViewAll =  ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");//No I18N
           if(!isViewAll && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) { //No I18N
               // Readable accounts of the user ID taken from the API context; their IDs become the
               // match set for the subquery below.
               Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
               //Templates associated with accounts user has access to
               SelectQuery accmappingQuery=new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
               Join join3 = new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
               accmappingQuery.addJoin(join3);
               accmappingQuery.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATEID"));
               // Matches the mapping's ACCOUNTID against the user's account IDs, or against null,
               // so templates with no account stay available alongside the account-specific ones.
               Criteria accountCriteria = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), accountList.toArray(), 8);
               accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, 0));//No I18N
               accmappingQuery.setCriteria(accountCriteria);
               // The subquery is wrapped as a derived column so the outer criteria can compare
               // RequestTemplate_List.TEMPLATEID with the set of template IDs it returns.
               DerivedColumn templateIdColumn = new DerivedColumn("TEMPLATEID",accmappingQuery);
               Criteria accMappingcrit=new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateIdColumn,8);
               // ANDed with the parent's criteria when there is one, so the filter only narrows
               // the allowed values; when the parent gives null it stands alone.
               if (baseCriteria != null) {
                    baseCriteria = baseCriteria.and(accMappingcrit);
               }
               else{
                   baseCriteria=accMappingcrit;
               }
           }
           return baseCriteria;
        }

    /**
     * For any field other than associated_accounts the parent's criteria is returned unchanged.
     */
    protected Criteria getCriteriaForField(Field field,Object val,int comparator) throws Exception{
         Criteria crit=super.getCriteriaForField(field,val,comparator);
         if("associated_accounts".equals(field.getName())) { //templates of the given accounts plus templates with no account
             SelectQuery accmappingQuery=new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
             Join join3 = new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
             accmappingQuery.addJoin(join3);
             accmappingQuery.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATEID"));
             // The filter value is used directly as the account operand. The parent's criteria and
             // the comparator argument take no part in the replacement built here.
             Criteria accountSpecificTemplatesCrit = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), val, 8);
             Criteria nullaccountCriteria = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, 0);//No I18N
             accmappingQuery.setCriteria(accountSpecificTemplatesCrit.or(nullaccountCriteria));
             DerivedColumn templateIdColumn = new DerivedColumn("TEMPLATEID",accmappingQuery);
             Criteria accMappingcrit=new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateIdColumn,8);
             // The parent's criteria is dropped entirely in favour of the subquery match.
             crit=accMappingcrit;
         }
         return crit;
    }
}
