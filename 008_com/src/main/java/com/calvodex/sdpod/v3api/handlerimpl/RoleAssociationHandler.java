/*
 * Handles the role association entities: region, site, department, organization and support group
 * associations. Asset builds are refused at authorization, and support group custom operations are
 * refused when handled. For support group associations, users without SDAdmin only get records
 * whose queue is in one of their sites and not deleted. Grouped total counts depend on call order:
 * handleSortField stores the grouped query on the current APIRequest as the transient value
 * "for_total_count", and getMetrics later reads that query back to count the grouped rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RoleAssociationHandler extends AdminEntityHandler {

    public RoleAssociationHandler(Entity entity)
    {
        super(entity);
    }
    private static Logger logger = Logger.getLogger(RoleAssociationHandler.class.getName());

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray permissions, EntityBeanObject entityBeanObject,APIRequest apiRequest) throws Exception {
        if(ServiceDeskUtil.getInstance().isAssetBuild()){
            return false;
        }
        if(("support_group_role_association").equals(entity.getName())
                && (("metainfo").equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName))
                && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))) {
            return false;
        }
        return super.isAuthorized( authInfo,permissions,entityBeanObject, apiRequest);
    }

    @Override
    protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria crit, Entity referringEntity, Long  referringEntityId, Field referringField, Object id, Object dbFieldValue,  ArrayList<Join> joinList, APIRequest apiRequest) throws Exception {
        String orgRolecatgory=null;
        if(("org_role").equals(referringField.getName())){
            String currentEntity = entity.getName();
            if(("region_role_association").equals(currentEntity)){
                orgRolecatgory="REGION";
            }
            else if(("site_role_association").equals(currentEntity)){
                orgRolecatgory="SITE";
            }
            else if(("department_role_association").equals(currentEntity)){
                orgRolecatgory="DEPARTMENT";
            }
            else if(("organization_role_association").equals(currentEntity)){
                orgRolecatgory="ORG";
            }
        }
        else if(("group_role").equals(referringField.getName()) && ("support_group_role_association").equals(entity.getName())){
            orgRolecatgory="GROUP";
            }
        // The category condition is ANDed onto the existing criteria, or becomes the whole
        // criteria when none was passed in.
        if(orgRolecatgory!=null){
            if (crit == null) {
                crit = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), orgRolecatgory, 2);
            } else {
                crit = crit.and(new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), orgRolecatgory, 2));
            }

        }
        return crit;
    }


    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);

        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ("support_group_role_association").equals(entity.getName())) {
            Criteria crit = query.getCriteria();
            // The sites come from the logged-in user in APIContext, whereas the listing path below
            // uses apiRequest.userId.
            Vector sites = ServiceDeskUtil.getInstance().getSites(APIContext.getLoggedInUserId(), null);
            Join join1 = new Join( "QueueRoleToUserMapping","QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
            query.addJoin(join1);
            Criteria siteCrit=new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), 8);
            siteCrit = siteCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
            // The parent's criteria is kept, and the site filter is ANDed onto it.
            crit = crit == null ? siteCrit : crit.and(siteCrit);
            query.setCriteria(crit);
        }

        return query;
    }

    @Override
    public void applyScopingRulesForSelectQuery(final SelectQuery query, APIRequest apiRequest) throws Exception {
        // The parent's scoping runs first, so the site and deleted-queue filter is added on top of
        // whatever criteria it set.
        super.applyScopingRulesForSelectQuery(query,apiRequest);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ("support_group_role_association").equals(entity.getName())) {
            Vector sites=ServiceDeskUtil.getInstance().getSites(apiRequest.userId, null);
            Criteria crit = query.getCriteria();
            Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
            query.addJoin(join1);
            Criteria siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), 8);
            siteCrit = siteCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
            crit = crit == null ? siteCrit : crit.and(siteCrit);
            query.setCriteria(crit);
        }

    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        if(("support_group_role_association").equals(apiRequest.entity.getName()) && apiRequest.convenienceOperationName != null)
        {
            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                throw new SDPAPIException(4002);
            }
            if("remove_grouproletouser_associations".equals(apiRequest.convenienceOperationName)) {
                return RoleAssociationUtil.getInstance().deleteSupportGroupRoleToUserAssociations(apiRequest);
            }
            else if ("get_unassociated_supportgroups".equals(apiRequest.convenienceOperationName)) {
                return RoleAssociationUtil.getInstance().getUnassociatedSupportGroups(apiRequest);
            }
            
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void handleSortField(ListInfo listInfo, SelectQuery query) throws Exception {
        // The extra work happens only for support group associations when a total count is asked
        // for with group-by fields. It reads the group-by clause that the parent's query already
        // carries.
        super.handleSortField(listInfo, query);
        if( ("support_group_role_association").equals(entity.getName())) {
             if (listInfo.getTotalCount() && listInfo.getGroupByFields() != null) {

            // Sort columns must be part of the group-by clause
            List<Column> groupByColumns = query.getGroupByClause().getGroupByColumns();

            List<SortColumn> sortColumns = query.getSortColumns();
            // Every sort column missing from the group-by list is appended, and columns already
            // there are not duplicated. For example, grouping by one column and sorting by another
            // leaves two group-by columns.
            for (int i = 0; i < sortColumns.size(); i++) {
                if (!groupByColumns.contains(sortColumns.get(i).getColumn())) {
                    groupByColumns.add(sortColumns.get(i).getColumn());
                }
            }
            query.setGroupByClause(new GroupByClause(groupByColumns));

            APIRequest apiRequest = APIContext.getAPIRequest();
            // getMetrics reads this exact query back, so handleSortField must run before
            // getMetrics for the same request.
            apiRequest.setTransientValue("for_total_count", query);
        }
        }
       
    }

    @Override
    public ListResponse getMetrics(ListInfo listInfo,APIRequest apiRequest ) {
        // For grouped support group lists, the parent's total count is replaced by the number of
        // rows the grouped query returns. With three groups, count becomes 3.
        ListResponse response = super.getMetrics( listInfo,apiRequest );
        if( ("support_group_role_association").equals(entity.getName())) {
         if (listInfo.getTotalCount() && listInfo.getGroupByFields() != null) {
            Long count = null;
            SelectQuery query = (SelectQuery) apiRequest.getTransientValue("for_total_count");
            try {

                // Count the grouped rows without the paging range
                Range queryRange = query.getRange();
                // After the rows are read, the original range is put back, so the stored query
                // keeps its paging.
                query.setRange(null);
                List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(query, false);
                count = Long.valueOf(result.size());
                query.setRange(queryRange);
            } catch (Exception e) {
                // A missing transient query or a failed execution lands here. count then stays
                // null, and the parent's total count is returned unchanged.
                logger.log(Level.INFO, "Exception in getting total_count for " + entity.getName() + " entity getlist call.");
            }
            if (count != null) {
                response.setTotalCount(count);
            }
        }
        }
       
        return response;
    }

}
