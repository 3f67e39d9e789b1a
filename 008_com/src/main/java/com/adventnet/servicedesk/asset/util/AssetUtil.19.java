package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssetUtil
{
    



    /**
     * Returns one resource's state history with its owner history, associations, associated
     * resources, owner users and departments. SDUser and AaaUser are joined three times: for the
     * owner, for the state-history user (RSH) and for the task user (AOH).
     */
    public DataObject getResourceOwnerHistory(Long resourceId) throws Exception
    {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
        String[] base1 = new String[]{"STATEHISTORYID"};
        String[] ref = new String[]{"STATEHISTORYID"};
        Join join = new Join("ResourceStateHistory", "ResourceOwnerHistory", base1, ref, 1);
        sqImpl.addJoin(join);
        String[] baseResource = new String[]{"RESOURCESTATEID"};
        String[] referenceResource = new String[]{"RESOURCESTATEID"};
        Join join_resourceState = new Join("ResourceStateHistory", "ResourceState", baseResource, referenceResource, 1);
        sqImpl.addJoin(join_resourceState);
        String[] assetOwnerHistory = new String[]{"RESOURCEOWNERID"};
        Join join_1 = new Join("ResourceOwnerHistory", "ResourceAssociationHistory", assetOwnerHistory, assetOwnerHistory, 1);
        sqImpl.addJoin(join_1);
        String[] asstToResource = new String[]{"ASSTTORESOURCEID"};
        String[] resourceBase = new String[]{"RESOURCEID"};
        Join join_Resources = new Join("ResourceAssociationHistory", "Resources", asstToResource, resourceBase, 1);
        sqImpl.addJoin(join_Resources);
        String[] userBase = new String[]{"USERID"};
        String[] userRef = new String[]{"USERID"};
        Join join_sdUser = new Join("ResourceOwnerHistory", "SDUser", userBase, userRef, 1);
        sqImpl.addJoin(join_sdUser);
        String[] aaauserRef = new String[]{"USER_ID"};
        Join join_aaaUser = new Join("SDUser", "AaaUser", userRef, aaauserRef, 1);
        sqImpl.addJoin(join_aaaUser);
        String[] deptBase = new String[]{"DEPTID"};
        String[] deptRef = new String[]{"DEPTID"};
        Join join_dept = new Join("ResourceOwnerHistory", "DepartmentDefinition", deptBase, deptRef, 1);
        sqImpl.addJoin(join_dept);
        
        // The extra user copies need their own aliases. Each AaaUser join starts from the alias of
        // its SDUser copy, not from the plain SDUser.
        Join join_sdUserRSH = new Join("ResourceStateHistory", "SDUser", userBase, userRef, "ResourceStateHistory", "SDUserRSH", 1);
        sqImpl.addJoin(join_sdUserRSH);
        Join join_aaaUserRSH = new Join("SDUser", "AaaUser", userRef, aaauserRef, "SDUserRSH", "AAAUserRSH", 1);
        sqImpl.addJoin(join_aaaUserRSH);
        String[] userAOH = new String[]{"TASKUSERID"};
        Join join_sdUserAOH = new Join("ResourceOwnerHistory", "SDUser", userAOH, userRef, "ResourceOwnerHistory", "SDUserAOH", 1);
        sqImpl.addJoin(join_sdUserAOH);
        Join join_aaaUserAOH= new Join("SDUser", "AaaUser", userRef, aaauserRef, "SDUserAOH", "AAAUserAOH", 1);
        sqImpl.addJoin(join_aaaUserAOH);
        
        sqImpl.setCriteria(new Criteria(Column.getColumn("ResourceStateHistory","RESOURCEID"),resourceId,0));
        
        sqImpl.addSelectColumn(Column.getColumn("ResourceStateHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceState", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwnerHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceAssociationHistory", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        // Columns are selected by alias so each user copy's rows come back under its own name.
        sqImpl.addSelectColumn(Column.getColumn("SDUserRSH", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AAAUserRSH", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUserAOH", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AAAUserAOH", "*"));
               
        // Rows are ordered by state start time, then by owner start time within one state.
        SortColumn sc1 = new SortColumn(Column.getColumn("ResourceStateHistory","STARTTIME"), true); 
        SortColumn sc2 = new SortColumn(Column.getColumn("ResourceOwnerHistory","STARTTIME"), true); 
        sqImpl.addSortColumn(sc1);
        sqImpl.addSortColumn(sc2);
                
        DataObject compDO = DataAccessUtil.getInstance().get(sqImpl);
        return compDO;
    }
    
        // Manual assign asset
        public void handleOwnerChange(Long resourceId, Long resourceStateId, String user, String department,
                boolean isLease, Long startTime, Long endTime, Long userId) throws Exception {
            Long previousSite = null;
            Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
            DataObject resLDO = DataAccessUtil.getInstance().get("ResourceLocation", cr);
            if (resLDO.containsTable("ResourceLocation")) {
                previousSite = (Long) resLDO.getFirstValue("ResourceLocation", "SITEID");
            }
            Long ownerId = null;
            Long deptId = null;
            // "-1" and "" mean no user or department only for deriving the site. The raw strings
            // are passed on unchanged.
            if ((user != null) && (!user.equals("-1")) && (!user.equals(""))) {
                ownerId = new Long(user);
            }
            if ((department != null) && (!department.equals("-1")) && (!department.equals(""))) {
                deptId = new Long(department);
            }
            Long siteId = getSiteId(ownerId, deptId);
            String assetSite = null;
            if (siteId != null) {
                assetSite = siteId.toString();
            }
            handleOwnerChange(resourceId, resourceStateId, user, department, assetSite, isLease, startTime, endTime,
                    userId, previousSite, null);
        }

        public void handleOwnerChange(Long resourceId, Long resourceStateId, String user, String department,
                String assetSite, boolean isLease, Long startTime, Long endTime, Long userId, String changeComment)
                throws Exception {
            Long previousSite = null;
            Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
            DataObject resLDO = DataAccessUtil.getInstance().get("ResourceLocation", cr);
            if (resLDO.containsTable("ResourceLocation")) {
                previousSite = (Long) resLDO.getFirstValue("ResourceLocation", "SITEID");
            }

            handleOwnerChange(resourceId, resourceStateId, user, department, assetSite, isLease, startTime, endTime,
                    userId, previousSite, changeComment);
        }

        public void handleOwnerChange(Long resourceId, Long resourceStateId, String user, String department,
                String assetSite, boolean isLease, Long startTime, Long endTime, Long userId, Long previousSite,
                String changeComment) throws Exception {

            // Wraps the single resource in an array and calls the bulk method as a non-API caller,
            // so a lease here can still go to the loan flow.
            Long[] resourceIds = new Long[] { resourceId };
            handleOwnerChange(false, resourceIds, resourceStateId, user, department, assetSite, isLease, startTime,
                    endTime, userId, changeComment);

        }


        // For manual and bulk method technician,asset being available or absent
        public void handleOwnerChange(Boolean isFromAPI, Long[] resourceIds, Long resourceStateId, String user,
                String department, String assetSite, boolean isLease, Long startTime, Long endTime, Long userId, String changeComment)
                throws Exception {
            
            Boolean isOwershipMaintained = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
            //AssetOwner add for update request
            boolean hasUserChanged = false;
            //To know whether owner change details should be notify or not
            boolean toBeNotified = true;
            ArrayList<Long> notifyResouceIds = new ArrayList<Long> ();
            HashMap<Long, Long> DeassignResourceIds = new HashMap<Long, Long>();
            // A lease needs a user. The message key is thrown as the exception text.
            if(isLease && user == null)
            {
                throw new Exception("sdp.asset.loan.assets.nousererror");
            }
            // Only a non-API lease with a named user on a state that keeps ownership goes to the
            // loan flow in the else branch. Every other case is handled here. isFromAPI and
            // isOwershipMaintained are unboxed, so neither may be null.
            if(isFromAPI || !isLease || user == null || !isOwershipMaintained ){
                JSONArray ownerhistoryDetails = new JSONArray();
                Long time = System.currentTimeMillis();
                Long ownerUserId = null;
                Long deptId = null;
                // Unlike the site lookup in the first overload, "-1" and "" are not filtered here.
                // "-1" becomes id -1, and "" or any non-numeric text throws NumberFormatException.
                if (user != null) {
                    ownerUserId = new Long(user);
                }
                if (department != null) {
                    deptId = new Long(department);
                }
               Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
               for (int j = 0; j < resourceIds.length; j++){
                   Long resourceId = resourceIds[j];
                   // States without ownership only change state. No owner, location, CI or history
                   // rows are written, ownerhistoryDetails stays empty, and no notifications
                   // follow.
                   if(!isOwershipMaintained){
                       handleState(resourceId,resourceStateId,userId, true, changeComment);
                   }
                   else{
                       Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
                       // Assigning outside a lease returns any active loan first, so the loan is
                       // closed before the owner is replaced.
                       if(!isLease && loanId != null)
                       {
                           AssetLoanUtil.getInstance().returnLoanedAsset(resourceId,resourceStateId,time,userId,changeComment);
                       }
                       // The previous site must be read before updateResourceLocation rewrites
                       // ResourceLocation. Associated resources are looked up by that old site
                       // further down.
                       Long previousSite = null;
                       Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
                       DataObject resLDO = DataAccessUtil.getInstance().get("ResourceLocation",cr);
                       if (resLDO.containsTable("ResourceLocation")) {
                           previousSite = (Long) resLDO.getFirstValue("ResourceLocation", "SITEID");
                       }
                       boolean ownerChanged = false;
                       if (ownerUserId != null || deptId != null) {
                        SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceOwner"));
                        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
                        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
                        sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
                        sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
                        sql.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, 0));
                        DataObject dObject = DataAccessUtil.getInstance().get(sql);
                        
                        Long newUserId = ownerUserId == null?new Long(-1):ownerUserId;
                        Long newDeptId = deptId == null?new Long(-1):deptId;
                        Long oldUserId = new Long(-1);
                        Long oldDeptId = new Long(-1);
                        if (dObject.containsTable("ResourceOwner")) {
                            Row row = dObject.getFirstRow("ResourceOwner");
                            oldUserId = row.get("USERID") == null ? new Long(-1) : (Long)row.get("USERID");
                            oldDeptId = row.get("DEPTID") == null ? new Long(-1) : (Long)row.get("DEPTID");
                        } 
                         // A missing ResourceOwner row and a null user or department both count as
                         // -1, so clearing an owner that never existed is not a change. Example:
                         // no owner row, department "5" and no user gives new -1/5 against old
                         // -1/-1, which is an owner change but not a user change.
                         if(!(newUserId.equals(oldUserId) && newDeptId.equals(oldDeptId))){
                           // Owner changed
                             ownerChanged = true;
                             if(!newUserId.equals(oldUserId)){
                                 //AssetOwner add for update request
                                 // Owner userID changed
                                hasUserChanged = true; 
                                toBeNotified = false;
                                //Temporary store deassigned resource ids with previous user ID
                                 DeassignResourceIds.put(resourceId,oldUserId);
                             }
                         }
                        // Together with the branch above, every resource that reaches this block
                        // clears toBeNotified. It stays true only when neither user nor department
                        // is given. Like hasUserChanged, it is not reset between resources, so a
                        // value set for one resource carries into handleState and the
                        // notifications for every later resource in the batch.
                        if(newUserId.equals(oldUserId))
                        {
                            toBeNotified = false;
                        }
                       }
                        //To ensure whether both resource state and asset owner changed 
                       Long previousHistoryId = null;
                        // The open state-history row (ENDTIME null) is read before handleState
                        // runs, so its id can be compared with the one handleState returns. If
                        // several rows are open, the last one iterated wins. With no state given
                        // it stays null.
                        if(resourceStateId != null)
                        {
                           Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory","RESOURCEID"),resourceId,0);
                           criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory","ENDTIME"),null,0));
                           DataObject resoStHistoryDO = DataAccessUtil.getInstance().get("ResourceStateHistory", criteria);
                           
                           if (resoStHistoryDO.containsTable("ResourceStateHistory")) {
                               for(Iterator<Row> itr = resoStHistoryDO.getRows("ResourceStateHistory");itr.hasNext();)


                               {
                                   Row stHisRow = itr.next();
                                   previousHistoryId = (Long) stHisRow.get("STATEHISTORYID");
                               }
                           }
                       
                       }
                        // handleState receives toBeNotified, which an earlier resource in the
                        // batch may already have cleared.
                        Long stateHistoryId = handleState(isFromAPI, resourceId, resourceStateId, userId, false, changeComment, toBeNotified);
                        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
                       if(isLease)
                        {
                            Row rlRow =new Row("ResourceLease");
                            rlRow.set("RESOURCEID", resourceId);
                            rlRow.set("STARTTIME", startTime);
                            rlRow.set("ENDTIME", endTime);
                            newDO.addRow(rlRow);
                        }             
                       Row row = new Row("ResourceOwner");
                       row.set("RESOURCEID", resourceId);
                       row.set("USERID", ownerUserId);
                       row.set("DEPTID", deptId);
                       newDO.addRow(row);
                       Long siteId = null;
                       Long regionId = null;
                       // An owner-history row is logged when the owner changed. It is also logged
                       // when handleState returned a different history id than the open one read
                       // before it, so a state change alone still leaves an owner-history entry
                       // tied to the new state-history row.
                       if(ownerChanged || !Objects.equals(previousHistoryId, stateHistoryId)){
                           Long notificationId = null;
                           JSONObject json = new JSONObject();
                           json.put("RESOURCEID",resourceId);
                           json.put("STARTTIME",time);
                           json.put("STATEHISTORYID",stateHistoryId);
                           json.put("ISLEASED",isLease);
                           json.put("TASKUSERID",userId);
                           // org.json drops a key put with a null value. For a missing user,
                           // department, state history or comment, opt returns null below and that
                           // column stays null.
                           json.put("USERID",ownerUserId);
                           json.put("DEPTID",deptId);
                           json.put("COMMENTS",changeComment);
                           if(ownerUserId != null && !isFromAPI){
                            if(hasUserChanged)
                            // AssignOwner add for update request.
                                notifyResouceIds.add(resourceId);
                           }
                           json.put("ASSIGNNOTIFICATIONID", notificationId);
                           ownerhistoryDetails.put(json);
                       }
                       
                       Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
                       // The text "null" is treated like no site. Any other value must parse as a
                       // number. The region is derived from the chosen site and may be null with
                       // it.
                       Long tmpSite = (assetSite != null && !assetSite.toString().equals("null")) ? new Long(assetSite) : null;
                       Long tmpRegion = CommonAssetUtil.getInstance().getRegionID(tmpSite);
                       this.updateResourceLocation(newDO, resoLocationCriteria, tmpSite, tmpRegion, resourceId);
                      siteId = tmpSite;
                       Long ciId1 = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
                       Long ciId2 = null;
                       if(ownerUserId != null){
                           ciId2 = CMDBUtil.getInstance().getCIIDForUser(ownerUserId);
                       }
                       else{
                           ciId2 = getCIIDForDepartment(deptId);
                       }
                       // The existing link between the asset CI and the owner CI is deleted before
                       // addAssetOwnerDetails adds it, so repeating the same assignment leaves one
                       // link. With no user, the department's CI is the target.
                       Criteria crit = new Criteria(Column.getColumn("CIRelationships", "CIID"), ciId1, 0);
                       crit = crit.and(new Criteria(Column.getColumn("CIRelationships", "CIID2"), ciId2, 0));
                       ResourcesUtil.getInstance().delete(crit);
                       newDO = CMDBUtil.getInstance().addAssetOwnerDetails(newDO, ciId1, ciId2);
                       Criteria ciCri = new Criteria(Column.getColumn("CI", "CIID"), ciId1, 0);
                       DataObject ciDO = DataAccessUtil.getInstance().get("CI", ciCri);
                       // The CI's site follows the asset's new site. Merging it lets the single
                       // update below persist lease, owner, location and CI rows together.
                       if (!ciDO.isEmpty()) {
                           Row ciRow = ciDO.getFirstRow("CI");
                           ciRow.set("SITEID", siteId);
                           ciDO.updateRow(ciRow);
                           newDO.merge(ciDO);
                       }
                       ResourcesUtil.getInstance().update(newDO);
                       // Associated resources are found under the previous site, because the
                       // asset's own location row was just rewritten.
                       List associatedResources = getImmediateAssociatedResources(resourceId,previousSite);
                       
                       // Each associated resource is passed the In Use state and the new site,
                       // then given the same user and department as the parent asset.
                       for (int i = 0; i < associatedResources.size(); i++) {
                           Long rId = (Long)associatedResources.get(i);
                           handleAssociationChange(rId, resourceId.toString(),inUseStateId, userId, siteId, previousSite, null);
                           SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceOwner"));
                           sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
                           sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
                           sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
                           sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
                           sql.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), rId, 0));
                           DataObject dObject = DataAccessUtil.getInstance().get(sql);
                           if (dObject.containsTable("ResourceOwner")) {
                               Row row1 = dObject.getFirstRow("ResourceOwner");
                               row1.set("USERID", ownerUserId);
                               row1.set("DEPTID", deptId);
                               dObject.updateRow(row1);
                           }
                           ResourcesUtil.getInstance().update(dObject);
                       }
                       }
                      
               }
              // History rows for all resources are added in one call after the loop. Notifications
              // are sent only when at least one history row exists.
              if(ownerhistoryDetails.length()>0){
                  DataObject daObj = DataAccessUtil.getInstance().constructDataObject();
                 for(int i =0;i<ownerhistoryDetails.length();i++){
                  JSONObject ownerJSON = (JSONObject)ownerhistoryDetails.get(i);
                  if(ownerJSON.has("RESOURCEID")){
                 Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
                 assetOwnerHistoryRow.set("RESOURCEID",ownerJSON.opt("RESOURCEID"));
                 assetOwnerHistoryRow.set("STARTTIME",ownerJSON.opt("STARTTIME"));
                 assetOwnerHistoryRow.set("STATEHISTORYID",ownerJSON.opt("STATEHISTORYID"));
                 assetOwnerHistoryRow.set("ISLEASED",ownerJSON.opt("ISLEASED"));
                 assetOwnerHistoryRow.set("TASKUSERID",ownerJSON.opt("TASKUSERID"));
                 assetOwnerHistoryRow.set("USERID",ownerJSON.opt("USERID"));
                 assetOwnerHistoryRow.set("DEPTID",ownerJSON.opt("DEPTID"));
                 assetOwnerHistoryRow.set("COMMENTS",ownerJSON.opt("COMMENTS"));
                 daObj.addRow(assetOwnerHistoryRow);
                  }
                 }
                 ResourcesUtil.getInstance().add(daObj);
                if(DeassignResourceIds.size() > 0)
                {
                    for(Long id : DeassignResourceIds.keySet())
                    {
                        // One de-assign notification per resource, carrying its previous user id,
                        // which is -1 when it had no user.
                        Long notificationId = AssetNotificationUtil.getInstance().notifyDeAssignOwnerInfo(id, DeassignResourceIds.get(id));
                        updateNotificationIdforDeAssignOwner(id,notificationId);
                    }
                }
                // AddAssetOwner for update request
                if(notifyResouceIds.size() > 0)
                {
                // The array is sized to the list so toArray fills it. All collected resources
                // share one assign notification for the new owner.
                Long[] ids = new Long[notifyResouceIds.size()];
                Long notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(notifyResouceIds.toArray(ids), ownerUserId);
                updateNotificationIdforAssignOwner(notifyResouceIds.toArray(ids),notificationId);
                }
                
              }
            }
            else 
             {
            AssetLoanUtil.getInstance().handleLoanChange(resourceIds, resourceStateId, user, department, assetSite, isLease, startTime, endTime, userId, changeComment,System.currentTimeMillis(),false);
             }
            
        }
        
        /**
         * Updates the resource's existing location row, or adds one, only inside dObj; the caller
         * persists it. Site and region may be null. The software site update runs in both cases.
         */
        private void updateResourceLocation(DataObject dObj, Criteria resoLocationCriteria, Long siteId, Long regionId,
                Long resourceId) throws Exception {
            DataObject resoLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", resoLocationCriteria);
            if (resoLocationDO.containsTable("ResourceLocation")) {
                Row resoLocationRow = resoLocationDO.getFirstRow("ResourceLocation");
                resoLocationRow.set("SITEID", siteId);
                resoLocationRow.set("REGIONID", regionId);
                resoLocationDO.updateRow(resoLocationRow);
                dObj.merge(resoLocationDO);
            } else {
                Row resoLocationRow = new Row("ResourceLocation");
                resoLocationRow.set("RESOURCEID", resourceId);
                resoLocationRow.set("SITEID", siteId);
                resoLocationRow.set("REGIONID", regionId);
                dObj.addRow(resoLocationRow);
            }
            CMDBUtil.getInstance().updateSiteForSoftware(siteId, resourceId);
        }
        
        /**
         * The public overload logs with an empty probable cause.
         */
        public void handleSoftwareLicenses(Long resourceId, Long siteId, Long regionId) throws Exception {
            handleSoftwareLicenses(resourceId, siteId, regionId, "");
        }

        /**
         * Finds licenses on this workstation that pass the filter on the license's own
         * ResourceLocation row (LICENSEID joined to RESOURCEID). It logs each one, then clears
         * LICENSEID on all of them in one update. Nothing is updated when none match.
         */
        private void handleSoftwareLicenses(Long resourceId, Long siteId, Long regionId, String probableCause)
                throws Exception {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            sq.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));

            String[] base = { "LICENSEID" };
            String[] ref = { "RESOURCEID" };
            Join resLocation = new Join("SoftwareInfo", "ResourceLocation", base, ref, 1);
            sq.addJoin(resLocation);

            Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceId, 0);
            c = c.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);

            Criteria locationCr = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 1);
            locationCr = locationCr.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 1));

            c = c.and(locationCr);
            sq.setCriteria(c);

            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if (dObject.containsTable("SoftwareInfo")) {
                ArrayList swLicenseIds = new ArrayList();
                Row row = null;
                for (Iterator rows = dObject.getRows("SoftwareInfo"); rows.hasNext();) {
                    row = (Row) rows.next();
                    swLicenseIds.add(row.get("LICENSEID"));
                    ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Software License", "Software License :" + row.get("LICENSEID")
                            + " is deallocated from workstation : " + resourceId, probableCause, 2, 3);
                }

                UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
                uquery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), swLicenseIds.toArray(),
                        8));
                uquery.setUpdateColumn("LICENSEID", null);

                ResourcesUtil.getInstance().update(uquery);
            }
        }
    }
