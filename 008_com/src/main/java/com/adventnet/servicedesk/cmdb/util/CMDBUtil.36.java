package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CMDBUtil {

    private static Logger logger;

    /**
     * The id is tried first as a parent and then as a child, returning the opposite end of the
     * first matching row. Null means the id appears on neither side. Any further matches are
     * ignored.
     */
    public Long getHierarchyRelationshipID(Long givenId) throws Exception {
        logger.log(Level.FINE, " In getHierarchyRelationshipID method the given id{0}", new Object[]{givenId});
        Long returnId = null;
        String table = "RelationshipHierarchy";
        Criteria c = new Criteria(Column.getColumn(table, "PARENTRID"), givenId, 0);

        DataObject dO = DataAccessUtil.getInstance().get(table, c);
        if (dO.containsTable(table)) {
            Row row = dO.getFirstRow(table);
            returnId = (Long) row.get("CHILDRID");
        } else {
            c = new Criteria(Column.getColumn(table, "CHILDRID"), givenId, 0);
            dO = DataAccessUtil.getInstance().get(table, c);
            if (dO.containsTable(table)) {
                Row row = dO.getFirstRow(table);
                returnId = (Long) row.get("PARENTRID");
            }
        }
        return returnId;
    }

    /**
     * Selected CI ids come from every value of each "checkbox" parameter and from only the first
     * value of each "RadioOf" parameter.
     */
    public HashMap getRelAttrDetails(HttpServletRequest request) throws Exception {
        HashMap returnMap = new HashMap();
        Map map = request.getParameterMap();
        String relationshipId = request.getParameter("relationshipId");
        String ciId = request.getParameter("ciId");
        String relationshipTypeId = request.getParameter("relationshipTypeId");
        String isSWIns = request.getParameter("isSWIns");
        logger.log(Level.FINE, " isSWIns111 :{0}", isSWIns);
        // Only the exact string "true" enables software-installation mode; anything else,
        // including null, stores "false".
        if (isSWIns != null && "true".equals(isSWIns)) {
            returnMap.put("isSWIns", "true");
        } else {
            returnMap.put("isSWIns", "false");
        }
        Vector CIIDsSelected = new Vector();
        int i = 0;
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String formElementName = (String) it.next();
            if (formElementName.indexOf("checkbox") != -1) {
                String value[] = (String[]) (String[]) map.get(formElementName);
                if (value != null) {
                    for (int j = 0; j < value.length; j++) {
                        logger.log(Level.FINE, "selected check box value++" + value[j]);
                        CIIDsSelected.add(value[j]);
                        i++;
                    }
                }
                continue;
            }
            if (formElementName.indexOf("RadioOf") != -1) {
                String value[] = (String[]) (String[]) map.get(formElementName);
                if (value != null) {
                    logger.log(Level.FINE, "selected Radio button value++" + value[0]);
                    CIIDsSelected.add(value[0]);
                    i++;
                }
            }
        }
        // relationshipId must be a numeric string; a missing or non-numeric value throws
        // NumberFormatException here.
        Vector RelDetailsVec = getInstance().getRelAttributeDetails(new Long(relationshipId));
        logger.log(Level.FINE, " relAttributeVec : {0}relationshipTypeId : {1} relationshipId :{2}", new Object[]{RelDetailsVec, relationshipTypeId, relationshipId});
        String tableName = null;
        String colName = null;
        Vector colNamesVec = new Vector();
        Vector ciIdsVec = new Vector();
        if (RelDetailsVec != null) {
            // Index 7 holds the attribute table name and index 4 the column names. If the
            // relationship has no details, tableName stays null, no attributes are copied, and
            // only isSWIns is returned.
            tableName = (String) ((Vector) RelDetailsVec.get(7)).get(0);
            colNamesVec = (Vector) RelDetailsVec.get(4);
        }
        for (int ii = 0; ii < CIIDsSelected.size(); ii++) {
            // Browsers submit "on" for a checkbox that has no value attribute, so that entry is
            // not a CI id and is skipped.
            if (!"on".equals((String) CIIDsSelected.get(ii))) {
                String selectedCiId = (String) CIIDsSelected.get(ii);
                for (int colItr = 0; colItr < colNamesVec.size(); colItr++) {
                    colName = (String) colNamesVec.get(colItr);
                    for (Iterator it1 = map.keySet().iterator(); it1.hasNext();) {
                        String formElementName = (String) it1.next();
                        // A parameter is copied only if its name contains the selected CI id and
                        // contains the column name after position 0. It must also not be a control
                        // field. Both tests are substring matches.
                        if (formElementName.indexOf("checkbox") == -1 && !formElementName.equals("action") && !formElementName.equals("submit") && !formElementName.equals("relationshipId") && !formElementName.equals("ciId") && !formElementName.equals("relationshipTypeId") && formElementName.indexOf(selectedCiId) != -1 && formElementName.indexOf(colName) > 0 && tableName != null) {
                            String value[] = (String[]) (String[]) map.get(formElementName);
                            returnMap.put(formElementName, value[0]);
                        }
                    }
                }
            }
        }
        logger.log(Level.FINE, " relationship attributes map :{0}", returnMap);
        return returnMap;
    }

    /**
     * Access to either end CI is enough to allow the relationship. An unknown relationship id
     * returns false.
     */
    public Boolean isUserAllowedOnRelationshipID( Long ciRelID, Long userID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("CIRelationships"));
        sql.addSelectColumn(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"));
        sql.addSelectColumn(Column.getColumn("CIRelationships", "CIID"));
        sql.addSelectColumn(Column.getColumn("CIRelationships", "CIID2"));
        sql.setCriteria(new Criteria(
                Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), ciRelID, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("CIRelationships")) {
            Row row = dObj.getFirstRow("CIRelationships");
            if (getInstance().isUserAllowedForCI(userID, new Long(row.get("CIID").toString()))
                    || getInstance().isUserAllowedForCI(userID, new Long(row.get("CIID2").toString()))) {
                    return true;
            }
        }

        return false;
    }

    public void deleteRelationship(AddRelationshipForWSForm form) throws Exception {

        try {
            Boolean isSiteRes = ServiceDeskUtil.getInstance().isRestrictedAccess();
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            Vector selectedCIRelationshipID = new Vector();
            String values[] = form.getCheckbox();
            long[] selectedArray = new long[values.length];
            HashMap relAttrMap = form.getAllAttrDataHash();
            boolean isSWIns = false;
            if (relAttrMap.containsKey("isSWIns") && "true".equals(relAttrMap.get("isSWIns"))) {
                isSWIns = true;
            }
            // Every id is permission-checked before the transaction starts; one refused id aborts
            // the whole call and nothing is deleted.
            for (int i = 0; i < values.length; i++) {
                logger.log(Level.FINE, "selected check box value++" + values[i]);
                if (isSiteRes && !isUserAllowedOnRelationshipID(new Long(values[i]), userID)) {
                    throw new Exception("User does not have this permission");
                }
                selectedCIRelationshipID.add(values[i]);
                selectedArray[i] = new Long(values[i]);
            }
            // View ids are read before the transaction and before any row is removed, because the
            // lookup is keyed by the relationship ids that the delete below makes disappear; the
            // stats refresh at the end depends on this list.
            List<Long> viewIds = BusinessViewUtil.getInstance().getViewsContainingRelationship(selectedArray);
            ResourcesUtil.getInstance().getUserTransaction().begin();

            // Both helpers read CIRelationshipsHierarchy rows keyed by the selected relationship
            // ids, so they must run before those relationships are deleted or their queries find
            // nothing.
            updateResourceStateIfNeeded(selectedArray);
           
            if(!MDHSettings.getInstance().isMDHSetup()){
		updateCISiteIfNeeded(selectedArray);
	    }

            // The criteria uses the original string ids from the form, not the parsed long array.
            Criteria c1 = new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), values, 8);
            Vector softwareModifiedCIIds = new Vector();
            // In this branch the software CIs come from CIID2 of the selected relationships, and
            // no delete is issued on c1 here.
            if (isSWIns) {
                DataObject ciRelDo = DataAccessUtil.getInstance().get("CIRelationships", c1);
                if (!ciRelDo.isEmpty()) {
                    Iterator ciRelItr = ciRelDo.getRows("CIRelationships");
                    while (ciRelItr.hasNext()) {
                        Row ciRelRow = (Row) ciRelItr.next();
                        softwareModifiedCIIds.add((Long) ciRelRow.get("CIID2"));
                    }
                }
                if(softwareModifiedCIIds.size() > 0){
                    DataObject dObject = DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo","CIID"),softwareModifiedCIIds.toArray(),8));
                    if(dObject.containsTable("SoftwareInfo")){
                        // LinkedHashMap groups installations per workstation in query order, so
                        // deleteSoftwareForWs runs once per workstation. For example, rows (ws 5,
                        // sw 10), (ws 5, sw 11), (ws 7, sw 12) give {5=[10, 11], 7=[12]}.
                        Map<Long,List> installDetails = new LinkedHashMap<Long,List>();
                        Long installedWorkstationId = null;
                        Long installedSoftwareInfoId = null;
                        List listObj = null;
                        Row tempRow = null;

                        Iterator it = dObject.getRows("SoftwareInfo");
                        while(it.hasNext()){
                            tempRow = (Row)it.next();
                            installedWorkstationId = (Long)tempRow.get("WORKSTATIONID");
                            installedSoftwareInfoId = (Long)tempRow.get("SOFTWAREINFOID");
                            if(installDetails.containsKey(installedWorkstationId)){
                                listObj = installDetails.get(installedWorkstationId);
                            }else{
                                listObj = new ArrayList();
                            }
                            listObj.add(installedSoftwareInfoId);
                            // The put is needed only for a newly created list; for an existing key
                            // it stores the same list again.
                            installDetails.put(installedWorkstationId, listObj);
                        }
                        it = installDetails.keySet().iterator();
                        while(it.hasNext()){
                            installedWorkstationId = (Long)it.next();
                            AssetUtil.getInstance().deleteSoftwareForWs(installedWorkstationId,installDetails.get(installedWorkstationId));
                        }
                    }
                }
                logger.log(Level.FINE, "Updating the Software Compliance while deleting Relationship: {0}", new Object[]{});
            } else {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("CIRelationships"));
                String[] ciId2 = {"CIID2"};
                String[] ciId = {"CIID"};

                // The first alias chain starts from CIID (software) and CIID2 (resource, then its
                // SystemInfo). The second alias chain looks for software on CIID2, so either
                // orientation of a software relationship is found.
                Join software_1 = new Join("CIRelationships", "SoftwareInfo", ciId, ciId, "CIRelationships", "SOFTWAREINFO_1", 1);
                sql.addJoin(software_1);
                Join resources_1 = new Join("CIRelationships", "Resources", ciId2, ciId, "CIRelationships", "RESOURCES_1", 1);
                sql.addJoin(resources_1);
                String[] resourceId = {"RESOURCEID"};
                String[] workstationId = {"WORKSTATIONID"};
                Join systemInfo_1 = new Join("Resources", "SystemInfo", resourceId, workstationId, "RESOURCES_1", "SYSTEMINFO_1", 1);
                sql.addJoin(systemInfo_1);

                Join software_2 = new Join("CIRelationships", "SoftwareInfo", ciId2, ciId, "CIRelationships", "SOFTWAREINFO_2", 1);
                sql.addJoin(software_2);
                Join resources_2 = new Join("CIRelationships", "Resources", ciId2, ciId, "CIRelationships", "RESOURCES_2", 1);
                sql.addJoin(resources_2);
                Join systemInfo_2 = new Join("Resources", "SystemInfo", resourceId, workstationId, "RESOURCES_2", "SYSTEMINFO_2", 1);
                sql.addJoin(systemInfo_2);

                sql.addSelectColumn(Column.getColumn("CIRelationships", "*"));
                sql.addSelectColumn(Column.getColumn("SOFTWAREINFO_1", "*"));
                sql.addSelectColumn(Column.getColumn("SOFTWAREINFO_2", "*"));
                sql.addSelectColumn(Column.getColumn("SYSTEMINFO_1", "*"));
                sql.addSelectColumn(Column.getColumn("SYSTEMINFO_2", "*"));
                sql.setCriteria(c1);

                DataObject softwareDO = DataAccessUtil.getInstance().get(sql);

                // Software CIs are deleted only when a software alias and its matching system-info
                // alias both came back.
                if ((softwareDO.containsTable("SOFTWAREINFO_1") && softwareDO.containsTable("SYSTEMINFO_1"))
                        || (softwareDO.containsTable("SOFTWAREINFO_2") && softwareDO.containsTable("SYSTEMINFO_2"))) {
                    Vector ciIds = new Vector();
                    Iterator swInfoItr = softwareDO.getRows("SOFTWAREINFO_1");
                    while (swInfoItr.hasNext()) {
                        Row swInfoRow = (Row) swInfoItr.next();
                        ciIds.add((Long) swInfoRow.get("CIID"));
                    }
                    swInfoItr = softwareDO.getRows("SOFTWAREINFO_2");
                    while (swInfoItr.hasNext()) {
                        Row swInfoRow = (Row) swInfoItr.next();
                        ciIds.add((Long) swInfoRow.get("CIID"));
                    }
                    if (ciIds.size() > 0) {
                        Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ciIds.toArray(), 8);
                        ResourcesUtil.getInstance().delete(criteria);
                    }
                }
                // Under MDH, users without the SDOrgAdmin role keep USER_DEPARTMENT relationships.
                // The null case is added explicitly because a SQL comparison against a value never
                // matches a null RELATIONSHIPTEXT.
                if (MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
                    Criteria cri = new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), "USER_DEPARTMENT", 1);
                    cri = cri.or(new Criteria(Column.getColumn("CIRelationships", "RELATIONSHIPTEXT"), null, 0));

                    c1 = c1.and(cri);
                }
                ResourcesUtil.getInstance().delete(c1);
                
                // Business view stats are refreshed only outside the asset build, using the ids
                // captured before deletion.
                if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                	BusinessViewUtil.getInstance().updateBusinessViewStats(viewIds.toArray(new Long[viewIds.size()]));
                }
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception dae) {
            dae.printStackTrace();
            ServiceDeskUtil.rollback("Exception while rolling back transaction, While deleting relationship.");
            logger.log(Level.SEVERE, "Exception while rolling back transaction, While deleting relationship.", dae);
            throw new Exception("Error : " + dae.getMessage());
        }

    }
    /**
     * Clears the site of portal-user CIs linked through the hierarchy of the selected
     * relationships; it is called only outside an MDH setup.
     */
    protected void updateCISiteIfNeeded(long[] selectedCIRelId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationshipsHierarchy"));

        sq.addJoin(new Join("CIRelationshipsHierarchy", "CIRelationships", new String[]{"CIRELATIONSHIPID"}, new String[]{"CIRELATIONSHIPID"}, "CIRelationshipsHierarchy", "CIRel1", 1));
        sq.addJoin(new Join("CIRelationshipsHierarchy", "CIRelationships", new String[]{"CIRELATIONSHIPID2"}, new String[]{"CIRELATIONSHIPID"}, "CIRelationshipsHierarchy", "CIRel2", 1));
        sq.addJoin(new Join("CIRelationships", "PortalUsers", new String[]{"CIID"}, new String[]{"CIID"}, "CIRel1", "PortalUsers1", 1));
        sq.addJoin(new Join("CIRelationships", "PortalUsers", new String[]{"CIID2"}, new String[]{"CIID"}, "CIRel2", "PortalUsers2", 1));
        sq.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, "PortalUsers1", "SDUser1", 1));
        sq.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, "PortalUsers2", "SDUser2", 1));
        sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, "SDUser1", "UserDepartment1", 1));
        sq.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, "SDUser2", "UserDepartment2", 1));

        sq.addSelectColumn(Column.getColumn("PortalUsers1", "CIID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers2", "CIID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers1", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers2", "ID"));

         Criteria cr = new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID"), selectedCIRelId, 8);
        cr = cr.or(new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID2"), selectedCIRelId, 8));
        // Both ends must be ACTIVE portal users; a hierarchy row with only one active end
        // contributes nothing.
        cr = cr.and(new Criteria(Column.getColumn("PortalUsers1", "STATUS"), "ACTIVE", 0));
        cr = cr.and(new Criteria(Column.getColumn("PortalUsers2", "STATUS"), "ACTIVE", 0));

         sq.setCriteria(cr);
         DataObject ownerDO = DataAccessUtil.getInstance().get(sq);

         // Any user-department row on either side blocks the delete for non-SDOrgAdmin users under
         // MDH; the exception rolls back the caller's transaction.
         if ((ownerDO.containsTable("UserDepartment1") || ownerDO.containsTable("UserDepartment2") || ownerDO.containsTable("UserDepartment"))
		&& MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
		throw new Exception("User Department relationship cannot be deleted inside the portal");
	 }

	if (!ownerDO.isEmpty()) {
		Iterator itr = null;
		Vector CIIDsSelected = new Vector();
		// Only one side is used: PortalUsers1 rows if present, otherwise PortalUsers2. Their CIs
		// get SITEID cleared.
		if (ownerDO.containsTable("PortalUsers1")) {
		    itr = ownerDO.getRows("PortalUsers1");
		} else if (ownerDO.containsTable("PortalUsers2")) {
		    itr = ownerDO.getRows("PortalUsers2");
		}
		if (itr != null) {
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        CIIDsSelected.add((Long) row.get("CIID"));
                    }
		}
		UpdateQuery uq = new UpdateQueryImpl("CI");
                uq.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), CIIDsSelected.toArray(), 8));
                uq.setUpdateColumn("SITEID", null);
                ResourcesUtil.getInstance().update(uq);
	}
    }

    private void updateResourceStateIfNeeded(long[] selectedCIRelId) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // The state id is looked up by its display name "In Store", so that name must exist as an
        // asset state.
        Long stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        logger.log(Level.FINE, " updating the resource state22 :{0}", selectedCIRelId);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CIRelationshipsHierarchy"));
        String[] ciRelId1 = new String[]{"CIRELATIONSHIPID"};
        Join resourceOwnerJoin1 = new Join("CIRelationshipsHierarchy", "ResourceOwner", ciRelId1,
                ciRelId1, "CIRelationshipsHierarchy", "ResourceOwner1", 1);
        sq.addJoin(resourceOwnerJoin1);

        String[] ciRelId2 = new String[]{"CIRELATIONSHIPID2"};
        Join resourceOwnerJoin2 = new Join("CIRelationshipsHierarchy", "ResourceOwner", ciRelId2,
                ciRelId1, "CIRelationshipsHierarchy", "ResourceOwner2", 1);
        sq.addJoin(resourceOwnerJoin2);

        sq.addSelectColumn(Column.getColumn("CIRelationshipsHierarchy", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceOwner2", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceOwner1", "*"));

        Criteria cr = new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID"), selectedCIRelId, 8);
        cr = cr.or(new Criteria(Column.getColumn("CIRelationshipsHierarchy", "CIRELATIONSHIPID2"), selectedCIRelId, 8));
        sq.setCriteria(cr);

        DataObject ownerDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, " ownerDO :{0}", ownerDO);
        logger.log(Level.FINE, " sql :{0}", RelationalAPI.getInstance().getSelectSQL(sq));
        // Only one owner alias is processed: ResourceOwner2 if present, otherwise ResourceOwner1.
        // Each owned resource is moved to the "In Store" state.
        if (!ownerDO.isEmpty()) {
            Iterator itr = null;
            if (ownerDO.containsTable("ResourceOwner2")) {
                itr = ownerDO.getRows("ResourceOwner2");
            } else if (ownerDO.containsTable("ResourceOwner1")) {
                itr = ownerDO.getRows("ResourceOwner1");
            }
            if (itr != null) {
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long assetID = (Long) row.get("RESOURCEID");
                    AssetUtil.getInstance().handleState(assetID, new Long(stateId), userID, true, null);
                }
            }
        }else{
            logger.log(Level.INFO, " no need to update the resource state ");
        }
    }
}
