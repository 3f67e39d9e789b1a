/*
 * Serves the manage-groups page. It checks view permission, optionally deletes one group, then
 * loads the groups visible to the current user into the "groups" request attribute for the
 * viewManageGroups forward. Deletion runs before the listing, so a group removed in this request
 * does not appear in the list. With restricted access, the group query is filtered by creator and
 * the creator's sites; otherwise every group is listed, ordered by GROUPNAME.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ManageGroupsAction extends Action {

    private Logger logger = Logger.getLogger(ManageGroupsAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS")) {
                return mapping.findForward("AuthError");
        }
        String delete = request.getParameter("delete");
        String mode = request.getParameter("mode");
        SDResourceBundle bnd = new SDResourceBundle(request);
        System.out.println("delete " + delete);
        // Deletion needs mode "delete", delete "true" and the DeleteInventoryWS permission.
        // Without that permission, deletion is skipped silently and the groups are just listed.
        if("delete".equals(mode) && delete != null && delete.equals("true") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteInventoryWS")){
            String groupId = request.getParameter("groupId");
            System.out.println("groupId " + groupId);
            // A missing or non-numeric groupId makes the Long constructor throw
            // NumberFormatException, which escapes execute.
            deleteGroup(groupId);
            request.setAttribute("operation_success", bnd.getString("sdp.inventory.creategroups.success.delete"));
        }
        Long currentUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        Vector groups = getAllGroupDetails(currentUser);
        request.setAttribute("groups", groups);
        return mapping.findForward("viewManageGroups");
    }

    /**
     * Removes the rows that match a criteria on ResourceGroup.GROUPID, through
     * ResourcesUtil.delete.
     */
    private void deleteGroup(String groupId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), 0);
        ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * Builds one map per ResourceGroup row with the keys groupId, groupName, isStaticGroup and
     * groupDescription, keeping the query's GROUPNAME order.
     */
    private Vector getAllGroupDetails(Long loggedUser) throws Exception {
        Vector groups = new Vector();
        DataObject groupDO = null;
        // Filtering applies only when restricted access is on and a logged-in user id was found; a
        // null user falls through to the unfiltered query.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()&& loggedUser != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
            sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
            Column col = Column.getColumn("ResourceGroup", "GROUPNAME");
            SortColumn sortCol = new SortColumn(col, true);
            sql.addSortColumn(sortCol);

            // Restricted users see groups they created or groups created by users of their sites
            String[] base = { "CREATEDBY" };
            String[] ref = { "USERID" };
            // The join links each group's CREATEDBY to that creator's UserSiteMapping rows, so the
            // site condition below refers to the creator's sites.
            Join join = new Join("ResourceGroup", "UserSiteMapping", base, ref, 1);
            sql.addJoin(join);
            Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"), loggedUser, 0);
            Map usersites = AssetUtil.getInstance().getUserSites(loggedUser);
            // If the user has no sites, only the creator condition applies.
            if (usersites != null && usersites.size() > 0) {
                cri = cri.or(Column.getColumn("UserSiteMapping", "SITEID"), usersites.keySet().toArray(), 8);
            }
            sql.setCriteria(cri);
            groupDO = DataAccessUtil.getInstance().get(sql);
        }
        else {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
            sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
            Column col = Column.getColumn("ResourceGroup", "GROUPNAME");
            SortColumn sortCol = new SortColumn(col, true);
            sql.addSortColumn(sortCol);
            groupDO = DataAccessUtil.getInstance().get(sql);
        }
        // When no rows match, the table is absent from the data object and an empty vector is
        // returned.
        if (groupDO.containsTable("ResourceGroup")) {
            Iterator resourceGroupRows = groupDO.getRows("ResourceGroup");
            while (resourceGroupRows.hasNext()) {
                Row resourceGroupRow = (Row) resourceGroupRows.next();
                Long groupId = (Long) resourceGroupRow.get("GROUPID");
                String groupName = (String) resourceGroupRow.get("GROUPNAME");
                String groupDescription = (String) resourceGroupRow.get("GROUPDESCRIPTION");
                Boolean isStaticGroup = (Boolean) resourceGroupRow.get("ISSTATICGROUP");
                HashMap hm = new HashMap();
                hm.put("groupId", groupId);
                hm.put("groupName", groupName);
                hm.put("isStaticGroup", isStaticGroup);
                hm.put("groupDescription", groupDescription);
                groups.add(hm);
            }
        }
        return groups;
    }
}
