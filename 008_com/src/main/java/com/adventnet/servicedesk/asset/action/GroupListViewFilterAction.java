/*
 * Serves the inventory screen that lists one resource group's members, and also handles creating a
 * group, adding resources to a group and removing them from it. The group id comes first from the
 * Group request parameter, then from the form, then from a request attribute, and every later step
 * uses it. An add-to-group submission writes to the database and forwards to dispMsgAddToGroup
 * straight away. Otherwise the action may add or delete memberships, loads the group name and, for
 * a dynamic group, a paged table model, and then forwards to groupListView. Any exception is
 * logged and shown to the user as a failure message instead of being thrown.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.GroupListViewFilterForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class GroupListViewFilterAction extends Action {

private Logger logger = Logger.getLogger(GroupListViewFilterAction.class.getName());
private StringUtil strUtil = new StringUtil();
    /**
     * Returns one of three forwards: dispMsgAddToGroup once an add-to-group form is saved,
     * addToGroup when the group picker is requested, and groupListView in every other case,
     * including after a caught failure.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

	request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
	logger.log(Level.FINE,"formmmmmmmmmmmmmmmmm is "+form);
	GroupListViewFilterForm f = (GroupListViewFilterForm) form;
        logger.log(Level.INFO,"Form passed is : {0}",f);
        request.setAttribute("searchModule","Asset");
        try {
            String group=request.getParameter("Group");
            logger.log(Level.FINE,"typee1111 "+group);
            // The request parameter wins over the form value, and the form value wins over an
            // attribute that an earlier action may have set; the resolved value is published as
            // both leftPanelView and groupId.
            if(group==null)
            {
                group=f.getGroup();
                logger.log(Level.FINE,"typee2222 "+group);
            }
            if(group==null)
            {
                group=(String)request.getAttribute("Group");
            }
            request.setAttribute("leftPanelView", group);
            request.setAttribute("groupId", group);



            //for add group
            String addResourcesToGroup=f.getAddResourcesToGroup();
            logger.log(Level.FINE,"addResourcesToGrouppppppppppp "+addResourcesToGroup);
            // A non-null addResourcesToGroup field marks a submission from the add-to-group form,
            // and this branch ends the request whatever happens inside it.
            if(addResourcesToGroup!=null){
                String groupType=f.getGroupType();
                boolean hasAddOperationFailed = false;
                logger.log(Level.FINE,"groupTypeeeeeeeeee "+groupType);
                // For NewGroup the group name comes from the form and is checked for an exact
                // match before anything is written. For any other type the members are appended to
                // the group whose id the form carries.
                if(groupType.equals("NewGroup")){
                    group=f.getNewGroup();
                    String groupDescription=f.getNewGroupDescription();

                    // A duplicate name writes nothing and only sets the failure flag, which picks
                    // the error text below instead of the success text.
                    if(doesGroupExist(group))   //Check if the group name exists
                    {
                        hasAddOperationFailed=true;
                    }
                    else{
                    addNewGroup(group,groupDescription,f,request);
                    }
                }
                else{
                    group =f.getGroup();
                    addResourcesToGroup(f,group);
                  }
                if(hasAddOperationFailed){
                    request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.creategroups.jserrormessage"));
                }
                else{
                    request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assign.resources.group"));
                }
              return mapping.findForward("dispMsgAddToGroup");
            }
            //over add group

            String groupIds = f.getGroupIds();
            logger.log(Level.FINE,"groupIds "+groupIds);
            String popUp = f.getPopUp();
            if(popUp==null)
            {
                popUp=request.getParameter("popup");
            }
            if(popUp==null)
            {
                popUp=(String)request.getAttribute("popup");
            }
            logger.log(Level.FINE,"popUpppppppppppppppppppp "+popUp);
            // Any non-empty popup value, from the form, the popup parameter or a request
            // attribute, is normalised to "true" in both the request and the form. A null or empty
            // value clears the attribute so the page renders outside popup mode.
            if(popUp!=null && !popUp.equals("")){
                request.setAttribute("popup", "true");
                f.setPopUp("true");
                logger.log(Level.FINE," popup settttttttttt");
            }
            else{
                request.setAttribute("popup",null);
            }

            // groupIds is a semicolon-separated list. For example, "12;15;20" yields three ids;
            // under restricted access each one is checked for the current user, and only the
            // permitted ones reach addToGroup. Here the ids are stored as RESOURCEID values as
            // they are, with no CI-to-resource translation.
            if(groupIds != null) {
                Vector v=new Vector();
                String tmp[]=groupIds.split(";");

                for(int i=0;i<tmp.length;i++){
                    boolean isUserAllowedToViewAsset = true;
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), new Long(tmp[i]));
                    }
                    if(isUserAllowedToViewAsset) {
                        v.add(tmp[i]);
                    }
                }





                logger.log(Level.FINE,"vvvvvvvvvv "+v);
                addToGroup(v,group);
                request.setAttribute("popup", "true");
                f.setPopUp("true");
            }


            // The mere presence of the addToGroup parameter shows the picker. The group table is
            // turned into the resourceGroups request attribute, and the form is preset to
            // ExistingGroup.
            String addToGroup = request.getParameter("addToGroup");
            logger.log(Level.FINE,"addToGroupppppppppppppp "+addToGroup);
            if(addToGroup != null){
                Hashtable ht = getGroups(request);
                ServiceDeskUtil.getAsArrayList(ht, request, "resourceGroups");
                f.setGroupType("ExistingGroup");
                return mapping.findForward("addToGroup");
            }

            String delete = f.getDelete();
            if(delete != null) {

                // The selected checkbox ids are filtered by the asset permission check under
                // restricted access, and the survivors are copied into a new array sized to fit.
                // For example, if two of three ids pass, the array has length two.
                String deleteArray[]=(String[])f.getCheckbox();
                if(deleteArray!=null){
                    Vector v=new Vector();
                    for(int i=0;i<deleteArray.length;i++){
                        boolean isUserAllowedToViewAsset = true;
                        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(deleteArray[i]));
                        }
                        if(isUserAllowedToViewAsset) {
                            v.add(deleteArray[i]);
                        }
                    }
                    deleteArray=new String[v.size()];

                    for(int i=0;i<v.size();i++){
                        deleteArray[i]=(String)v.get(i);
                    }
                }





                logger.log(Level.FINE,"deleteArray "+deleteArray);
                deleteResourcesFromGroup(deleteArray, group);
            }


            if(group != null) {
                request.setAttribute("Group", group);
                String groupName = getGroupName(group);
                request.setAttribute("groupName", groupName);
                logger.log(Level.FINE,"typee3333 "+group);
            }
            SelectQueryUtil sqUtil = SelectQueryUtil.getInstance();
            CVTableModelImpl model = null;
            // The group id has to parse as a Long here. A null or non-numeric id throws, and the
            // catch below turns that into the failure message.
            if(isStaticGroup(group)) {
                Criteria criteria = new Criteria(Column.getColumn("StaticGroup", "GROUPID"), new Long(group), 0);
                 logger.log(Level.FINE,"criteriaaaaaaaaaaa "+criteria);
                logger.log(Level.FINE, "Criteria to fetch assets : {0}", criteria);
              logger.log(Level.FINE, "Modeeeeel : {0}", model);

            }
            else {
               // A dynamic group keeps only the criteria of its saved query, taken after
               // RelationalAPI has modified it. Those criteria are put onto the query built by
               // createDynamicGroupSQLByGroup. With no saved query id, a fixed Resources query is
               // used so that a model is still built.
               Long queryId = getQueryId(group);
                SelectQuery sq = null;
                if(queryId != null) {
                    sq = QueryUtil.getSelectQuery(queryId);
                    sq = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
                    Criteria cri = sq.getCriteria();
                    sq = AssetUtil.getInstance().createDynamicGroupSQLByGroup();
                    if(cri!=null){
                        sq.setCriteria(cri);
                    }
                }
                else {
                    sq = getDataLessSelectQuery();
                }
                model = (CVTableModelImpl)sqUtil.getTableModel(sq);
                request.setAttribute("isDyanmicGroup", "true");
                logger.log(Level.FINE,"Modeeeeel "+model);
            }
            if (model != null) {
                request.setAttribute("groupResources", model);
                //Setting the range for all the filters where the model is involved
                String startIndex = (String) request.getAttribute("FROM_INDEX");
                String endIndex = (String) request.getAttribute("TO_INDEX");
                if (startIndex == null) {
                    startIndex = request.getParameter("fromIndex");
                    endIndex = request.getParameter("toIndex");
                }

                // With fromIndex=26 and toIndex=50, showRange receives 26 and 50. With no start
                // index, the model's own current start and end are applied again.
                if(startIndex!= null && !startIndex.equals("")) {
                    logger.log(Level.FINE,"Setting range  : {0} <-> {1}",new Object[]{startIndex, endIndex});
                    model.showRange(new Long(startIndex), new Long(endIndex));
                }
                else {
                    logger.log(Level.FINE,"startIndex - {0}" , ""+model.getStartIndex());
                    logger.log(Level.FINE,"endIndex - {0}" , ""+model.getEndIndex());
                    model.showRange(model.getStartIndex(), model.getEndIndex());
                  }
            }
                 logger.log(Level.FINE,"modelllllllllllllllllllllll "+model);
        }
        catch (Exception e) {
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.assetListViewAction.problemMsg");
            logger.log(Level.SEVERE,message,e);
            AssetUtil.addFailureMessage(request, message);
        }
      // These page-size choices are set outside the try block, so the list view gets them even
      // after a failure.
      ArrayList ar=new ArrayList();
      ar.add("25");
      ar.add("50");
      ar.add("100");
      ar.add("200");
      request.setAttribute("optionsList", ar);
      return mapping.findForward("groupListView");
    }




//Helper methods

    private Hashtable getGroups(HttpServletRequest request) throws Exception {

        // The picker's Hashtable maps group id to group name. Key 0 holds a localized "select
        // group" placeholder entry, and only rows with ISSTATICGROUP true are fetched.
        Hashtable ht = new Hashtable();
        ht.put(new Long("0"),"--"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.selectgroup")+"--");
        DataObject groupDO =null;
        Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "ISSTATICGROUP"), new Boolean(true), 0);

        Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // Under restricted access with a known user, groups are joined to UserSiteMapping through
        // CREATEDBY and USERID. A group is kept if the user created it, or if the joined SITEID is
        // one of the keys of the user's site map. If the user id is null, the unrestricted query
        // is used instead.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && loggedUser!=null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceGroup"));
            sql.addSelectColumn(Column.getColumn("ResourceGroup", "*"));
            String[] base = {"CREATEDBY"};
            String[] ref = {"USERID"};
            Join join = new Join("ResourceGroup", "UserSiteMapping", base, ref, 1);
            sql.addJoin(join);

            Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"), loggedUser, 0);
            Map usersites = AssetUtil.getInstance().getUserSites(loggedUser);
            if(usersites!=null && usersites.size()>0)
            {
                cri =cri.or(Column.getColumn("UserSiteMapping", "SITEID"), usersites.keySet().toArray(),8);
            }


            criteria = criteria.and(cri);
            sql.setCriteria(criteria);

        groupDO = DataAccessUtil.getInstance().get(sql);
        }
        else {
        groupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
        }
        // Each returned group row adds one id-to-name entry, so the result holds the placeholder
        // plus one entry per group. A Hashtable keeps no order.
        if(groupDO.containsTable("ResourceGroup") ) {
            Iterator it = groupDO.getRows("ResourceGroup");
            while(it.hasNext()) {
                Row groupRow = (Row)it.next();
                Long groupId = (Long)groupRow.get("GROUPID");
                String groupName = (String)groupRow.get("GROUPNAME");
                ht.put(groupId, groupName);
            }
        }

        return ht;
    }

    /**
     * Fetches the StaticGroup rows that already link this group to the given resources, then
     * queues only the missing pairs and saves them in one add. For example, if v is ["5","7"] and
     * 5 is already a member, only the row for 7 is written.
     */
    private void addToGroup(Vector v, String groupId) throws Exception {
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Long grId = new Long(groupId);
        Long[] resourceId = getResourcesArray(v);
        Criteria criteria = new Criteria(Column.getColumn("StaticGroup","GROUPID"), grId, 0);
        criteria = criteria.and( new Criteria(Column.getColumn("StaticGroup", "RESOURCEID"), resourceId, 8));
        DataObject groupDO = DataAccessUtil.getInstance().get("StaticGroup", criteria);
        for(int i = 0; i < v.size(); i++) {
            Long rId = new Long((String)v.get(i));
            Row staticGroupRow = new Row("StaticGroup");
            staticGroupRow.set("GROUPID", grId);
            staticGroupRow.set("RESOURCEID", rId);
            Row newRow = groupDO.findRow(staticGroupRow);
            if(newRow==null) {
                newDO.addRow(staticGroupRow);
            }
        }
        ResourcesUtil.getInstance().add(newDO);
    }

    /**
     * Parses each string id into a Long in the same order. Any non-numeric entry throws
     * NumberFormatException.
     */
    private Long[] getResourcesArray(Vector v) {
        Long resourceArray[] = new Long[v.size()];

        for(int i = 0; i < v.size(); i++) {
            String resourceId = (String)v.get(i);
            resourceArray[i] = new Long(resourceId);
        }
        return resourceArray;
    }

    /**
     * Joins the ids with ";", splits them back into a Vector, and maps those CI ids to resource
     * ids through CMDBUtil. It then deletes each group and resource StaticGroup row with its own
     * delete call.
     */
    private void deleteResourcesFromGroup(String[] deleteArray, String group) throws Exception {
        Long groupId = new Long(group);
        StringUtil strUtil = new StringUtil();
    StringBuffer strbuf = new StringBuffer();
    for(int i=0; i< deleteArray.length; i++) {
        if(i != 0) {
            strbuf.append(";");
        }
        strbuf.append(deleteArray[i]);
    }
    Vector ciIds = strUtil.makeVector(strbuf.toString(), ";");
    Vector resIds = CMDBUtil.getInstance().getResourceIDVec(ciIds);
    for (Object resourceId : resIds) {
        Row staticGroupRow = new Row("StaticGroup");
        staticGroupRow.set("GROUPID", groupId);
        staticGroupRow.set("RESOURCEID", new Long(resourceId + ""));
        ResourcesUtil.getInstance().delete(staticGroupRow);
    }
    }

    /**
     * Returns the GROUPNAME of the first matching ResourceGroup row, or null when no row has this
     * id. The id must parse as a Long.
     */
    private String getGroupName(String group) throws Exception {
        String groupName = null;
         Long groupId = new Long(group);
         Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), groupId, 0);
        DataObject groupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
        if(groupDO.containsTable("ResourceGroup") ) {
            Row groupRow = groupDO.getFirstRow("ResourceGroup");
            groupName = (String)groupRow.get("GROUPNAME");
        }
        return groupName;
    }


//For Add group

// A method to check if a group with the same name already exists

    private boolean doesGroupExist(String groupName) throws Exception {
     // Any ResourceGroup row whose name matches the given name exactly counts as a duplicate.
     DataObject dObj = DataAccessUtil.getInstance().get("ResourceGroup",new Criteria(Column.getColumn("ResourceGroup","GROUPNAME"),groupName, 0) );
     if(dObj != null && dObj.containsTable("ResourceGroup")) {
         return true;
     }
     return false;
    }

     /**
      * Builds the new ResourceGroup row as a static group, recording the logged-in user as
      * CREATEDBY. The membership rows are placed in the same DataObject, and everything is written
      * in the single add at the end.
      */
     private void addNewGroup(String groupName, String groupDescription, GroupListViewFilterForm f, HttpServletRequest request) throws Exception {
        String groupId = null;
        //insert into ResourceGroup
        DataObject newGroupDO = ResourcesUtil.getInstance().constructDataObject();
        Row newGroupRow = new Row("ResourceGroup");
        newGroupRow.set("GROUPNAME", groupName);
        newGroupRow.set("GROUPDESCRIPTION", groupDescription);
        newGroupRow.set("ISSTATICGROUP",new Boolean(true));
        newGroupRow.set("CREATEDBY",ServiceDeskUtil.getInstance().getLoggedInUserID(request));
        newGroupDO.addRow(newGroupRow);
        //over insert into ResourceGroup

       String groupIds = f.getGroupIds();
        Vector v=new Vector();
         // Uses the same semicolon split and CI permission filter as the other add paths, so only
         // ids the current user may see become members.
         if(groupIds != null) {
                 String tmp[]=groupIds.split(";");

                    for(int i=0;i<tmp.length;i++){
                        boolean isUserAllowedToViewAsset = true;
                        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(),new Long(tmp[i]));
                        }
                        if(isUserAllowedToViewAsset) {
                            v.add(tmp[i]);
                        }
                    }


                }
        //insert into StaticGroup
                Vector resourcesIDs = CMDBUtil.getInstance().getResourceIDVec(v);
                for(int i=0;i<resourcesIDs.size();i++){
                    Long rId=new Long((String)resourcesIDs.get(i));
                    Row staticGroupRow=new Row("StaticGroup");
                    staticGroupRow.set("GROUPID",newGroupRow.get("GROUPID"));
                    staticGroupRow.set("RESOURCEID",rId);
                    newGroupDO.addRow(staticGroupRow);
                }
                //over insert into StaticGroup

                ResourcesUtil.getInstance().add(newGroupDO);
    }

//over for add group
       private boolean isStaticGroup(String group) throws Exception {
        // Returns false when no ResourceGroup row has this id; otherwise it returns that row's
        // ISSTATICGROUP value.
        boolean isStatic = false;
        Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(group), 0);
        logger.log(Level.FINE,"criteria "+criteria);
        DataObject staticGroupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);
        logger.log(Level.FINE,"staticGroupDO "+staticGroupDO);
        if(staticGroupDO.containsTable("ResourceGroup")) {
            Row resourceGroupRow = staticGroupDO.getFirstRow("ResourceGroup");
            isStatic = ((Boolean)resourceGroupRow.get("ISSTATICGROUP")).booleanValue();
        }
        System.out.println("isStatic "+isStatic);
    return isStatic;
    }

    /**
     * Returns the QUERYID of the group's DynamicGroup row, or null when the group has none, which
     * makes execute fall back to the fixed query.
     */
    private Long getQueryId(String group) throws Exception {
        Long queryId = null;
        Criteria criteria = new Criteria(Column.getColumn("DynamicGroup", "GROUPID"), new Long(group), 0);
        DataObject dynamicGroupDO = DataAccessUtil.getInstance().get("DynamicGroup", criteria);

        if(dynamicGroupDO.containsTable("DynamicGroup")) {
            queryId = (Long)dynamicGroupDO.getFirstValue("DynamicGroup", "QUERYID");
        }
        return queryId;
    }


 /**
  * Loads every current StaticGroup row of the group once. It then filters the form's CI ids by
  * permission, maps them to resource ids, and queues only the pairs that are not already present,
  * all saved in one add.
  */
 private void addResourcesToGroup(GroupListViewFilterForm f, String groupId) throws Exception {
        Long groupID = new Long(groupId);
        Criteria criteria = new Criteria(Column.getColumn("StaticGroup", "GROUPID"), groupID, 0);
        DataObject staticGroupDO = DataAccessUtil.getInstance().get("StaticGroup", criteria);
        DataObject groupDO = ResourcesUtil.getInstance().constructDataObject();
                String groupIds = f.getGroupIds();
        Vector v=new Vector();
        if(groupIds != null) {
                 String tmp[]=groupIds.split(";");
                    for(int i=0;i<tmp.length;i++){
                        boolean isUserAllowedToViewAsset = true;
                        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(),new Long(tmp[i]));
                        }
                        if(isUserAllowedToViewAsset) {
                            v.add(tmp[i]);
                        }
                    }
                }
        Vector resourcesID = CMDBUtil.getInstance().getResourceIDVec(v);
                logger.log(Level.FINE,"the resources Vector="+resourcesID.toString());
                logger.log(Level.FINE,"the CIIDs Vector="+v.toString());


                // A resource that is already in the group matches an existing row through findRow
                // and is skipped, so resubmitting the same ids writes nothing new.
                for(int i=0;i<resourcesID.size();i++){
                    Long rId=new Long((String)resourcesID.get(i));
                    Row staticGroupRow=new Row("StaticGroup");
                    staticGroupRow.set("GROUPID",groupID);
                    staticGroupRow.set("RESOURCEID",rId);
                    if(staticGroupDO.findRow(staticGroupRow)==null) {
                        groupDO.addRow(staticGroupRow);
                    }
                }
                logger.log(Level.FINE,"groupDO "+groupDO);
                ResourcesUtil.getInstance().add(groupDO );
    }


 /**
  * Selects every Resources column, filtered on RESOURCEID against the value 0.
  */
 private SelectQuery getDataLessSelectQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), new Long(0), 0));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        return sq;
    }

}
