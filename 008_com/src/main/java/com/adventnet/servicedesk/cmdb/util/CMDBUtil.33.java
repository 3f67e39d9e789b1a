package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class CMDBUtil {

    private static Logger logger;

    /**
     * Walks the CI type tree depth first in the in-memory DataObject; no query is run. Each child
     * of parentCiTypeId at the given CHILDLEVEL is added, followed at once by its own descendants.
     * The list therefore comes out in pre-order.
     */
    private void getHierarchyCITypeIds(DataObject allCITypesDO, ArrayList list, Long parentCiTypeId, long level) throws Exception {
        String[] base = {"TYPEID"};
        Join ciTypeJoin = new Join("CIType", "CITypeHierarchy", base, base, Join.INNER_JOIN);

        Criteria cr = new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"), new Long(level), QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("CITypeHierarchy", "PARENTTYPEID"), parentCiTypeId, QueryConstants.EQUAL));

        Iterator ciTypeRows = allCITypesDO.getRows("CIType", cr, ciTypeJoin);
        while (ciTypeRows.hasNext()) {
            Row ciTypeRow = (Row) ciTypeRows.next();
            Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
            String ciTypeName = (String) ciTypeRow.get("TYPENAME");
            CommonListForm clf = new CommonListForm();
            clf.setId(ciTypeId.toString());
            clf.setName(ciTypeName);
            list.add(clf);
            // Descends one level deeper under this child, so only its direct children match next.
            getHierarchyCITypeIds(allCITypesDO, list, ciTypeId, level + 1L);
        }
    }

    public static Long updateRelAttribute(HttpServletRequest request, Long attributeID, Long relationShipID) throws Exception {
        DataObject pickListDO = ResourcesUtil.getInstance().constructDataObject();
        DataObject daob = getAttributeDO(attributeID);
        Row attRow = daob.getFirstRow("Attributes");
        String prevDisplayName = (String) attRow.get("ATTRIBUTE");
        try {
            // The stored name may be a resource key. If the lookup fails, the raw stored name is
            // kept, and it is this localized name that is compared with the submitted name below.
            prevDisplayName = ResourcesUtil.getInstance().getResourceBundle(request).getString(prevDisplayName);
        } catch (Exception e) {
            //Ignore
        }
        String colName = (String) attRow.get("COLUMNNAME");
        String attributeName = request.getParameter("attributeName"); // No I18N
        String attDescription = request.getParameter("attDescription"); // No I18N
        String dataType = request.getParameter("dataType"); // No I18N
        // The stored value is replaced only when the shown name really changed, so an unchanged
        // key is not overwritten by its own translation.
        if (!prevDisplayName.equals(attributeName)) {
            attRow.set("ATTRIBUTE", attributeName);
        }
        attRow.set("DESCRIPTION", attDescription);
        String viewName = (String) DBUtilities.getInstance().getResultObject("Relationship", new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), relationShipID, QueryConstants.EQUAL), "VIEWNAME"); // No I18N
        // Both the relationship's view and its hierarchy relationship's view get the new column
        // display name.
        Long relationShipID2 = getInstance().getHierarchyRelationshipID(relationShipID);
        String viewName2 = (String) DBUtilities.getInstance().getResultObject("Relationship", new Criteria(Column.getColumn("Relationship", "RELATIONSHIPID"), relationShipID2, QueryConstants.EQUAL), "VIEWNAME"); // No I18N
        if ("pick-list".equals(dataType)) { // No I18N
            // Old pick-list values are always deleted first. If no fromList values are sent, the
            // attribute is left with none.
            deleteAttPickValues(attributeID);
            String[] pickListValues = request.getParameterValues("fromList"); // No I18N
            if (pickListValues != null) {
                for (int i = 0; i < pickListValues.length; i++) {
                    Row pickListRow = new Row("PicklistValues"); // No I18N
                    pickListRow.set("ATTRIBUTEID", attRow.get("ATTRIBUTEID")); // No I18N
                    pickListRow.set("VALUE", pickListValues[i]); // No I18N
                    pickListDO.addRow(pickListRow);
                }
            }
        }
        if (!prevDisplayName.equals(attributeName)) {
            updateMickyColDisplayNames(viewName, colName, attributeName);
            updateMickyColDisplayNames(viewName2, colName, attributeName);
        }
        daob.updateRow(attRow);
        ResourcesUtil.getInstance().update(daob);
        // pickListDO is empty unless the data type is pick-list.
        ResourcesUtil.getInstance().add(pickListDO);
        return attributeID;
    }

    /**
     * Returns true only when the workstation this software CI is installed on has the CI id
     * wsciId. Only the first matching row is checked, and the ids are compared as strings.
     */
    public boolean checkSWCheckBoxStatus(Long swciId, Long wsciId) throws Exception {
        boolean returnStatus = false;
        SelectQuery sq = new SelectQueryImpl(new Table("SoftwareInfo"));
        sq.addSelectColumn(new Column("Resources", "CIID"));
        sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
        String[] base = {"RESOURCEID"};
        String[] ref = {"WORKSTATIONID"};

        Join wsJoin = new Join("SoftwareInfo", "Resources", ref, base, Join.INNER_JOIN);
        sq.addJoin(wsJoin);
        Criteria cr = new Criteria(Column.getColumn("SoftwareInfo", "CIID"), swciId, QueryConstants.EQUAL);
        sq.setCriteria(cr);

        DataObject swDO = DataAccessUtil.getInstance().get(sq);
        if (!swDO.isEmpty() && swDO.containsTable("Resources")) {
            Row resRow = swDO.getFirstRow("Resources");
            Long resciId = (Long) resRow.get("CIID");
            if (resciId != null) {
                if (resciId.toString().equals(wsciId.toString())) {
                    return true;
                }
            }
        }
        return returnStatus;
    }

    public static boolean checkSourceFieldConfigured(Long citypeId, String srcColumnName) throws Exception {

        // Looks the source field up in the cached attributes of the type ids returned by
        // getParentCITypeIds. A match on any of them counts as configured.
        Vector parentIds = getInstance().getParentCITypeIds(citypeId, null);
        DataObject attrDO = getInstance().getCITypeAttrDOFromCache(parentIds);
        if (!attrDO.isEmpty() && attrDO.containsTable("SourceFields")) {
            Criteria srcNameCr = new Criteria(Column.getColumn("SourceFields", "COLUMNNAME"), srcColumnName, QueryConstants.EQUAL);
            Row srcRow = attrDO.getRow("SourceFields", srcNameCr);
            if (srcRow != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shortcut with isAdd and addEmailInDB both true.
     */
    public DataObject handleAddCI(AddCIForm form) throws Exception {
        return handleAddCI(form, true);
    }

    /**
     * Shortcut with addEmailInDB true.
     */
    public DataObject handleAddCI(AddCIForm form, boolean isAdd) throws Exception {
        return handleAddCI(form, isAdd, true);
    }

    /**
     * Builds the CI data for a form by CI type and, when isAdd is true, saves it in one user
     * transaction. A null ciTypeId skips everything and returns null. The form must be the
     * subclass the type maps to (AddWorkstationForm, AssetDefForm, ServiceDefForm, QueueDefForm or
     * DepartmentDefForm), or the cast throws ClassCastException.
     */
    public DataObject handleAddCI(AddCIForm form, boolean isAdd, boolean addEmailInDB) throws Exception {
        logger.log(Level.FINE, "Inside the handleAddCI : {0}", new Object[]{form});
        Map dataMap = form.getAllCIDataHash();
        logger.log(Level.FINE, " all dataHash : {0}", new Object[]{dataMap});
        String ciTypeId = form.getCiTypeId();
        boolean isSWIns = false;
        boolean isUser = false;
        boolean isAsset = false;
        boolean isDept = false;
        String userType = "";
        Long ciId2 = null;
        DataObject finalCIDo = null;

        if (ciTypeId != null) {
            SelectQuery sq = new SelectQueryImpl(new Table("CIType"));
            String[] baseCol = {"MAPTO"};
            String[] refCol = {"COMPONENTTYPEID"};
            String[] resTypeCol = {"RESOURCETYPEID"};

            // Left joins keep the CIType row even when MAPTO has no component type. The
            // ComponentType table is then absent and the OTHERMAPTO branch is taken.
            Join mapToJoin = new Join("CIType", "ComponentType", baseCol, refCol, Join.LEFT_JOIN);
            sq.addJoin(mapToJoin);

            Join resJoin = new Join("ComponentType", "ResourceType", resTypeCol, resTypeCol, Join.LEFT_JOIN);
            sq.addJoin(resJoin);

            sq.addSelectColumn(Column.getColumn("CIType", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
            sq.addSelectColumn(Column.getColumn("ResourceType", "*"));

            Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, QueryConstants.EQUAL);

            sq.setCriteria(cr);
            DataObject typeDo = DataAccessUtil.getInstance().get(sq);

            String otherMapTo = null;
            Long associatedAssetId = null;
            String user = null;
            Boolean isAssetLeased = false;
            String leaseStartStr = null;
            String leaseEndStr = null;

            if (!typeDo.isEmpty() && typeDo.containsTable("ComponentType")) {
                Row compTypeRow = typeDo.getFirstRow("ComponentType");
                String compTypeName = (String) compTypeRow.get("COMPONENTTYPENAME");

                // A ResourceType row is expected whenever a ComponentType row is present.
                Row resTypeRow = typeDo.getFirstRow("ResourceType");
                String resTypeName = (String) resTypeRow.get("TYPE");

                // Workstations and servers go through addWorkstation only in an IT helpdesk. Every
                // other mapped component type takes the generic asset path.
                if ((MDHSettings.getInstance().isITHelpdesk()) && (compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server")))) {

                    Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Workstation_Fields");
                    Vector assudfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");
                    Long userID = ServiceDeskUtil.getInstance().getUserId();
                    if (userID == null) {
                        userID = form.getCiAddedby();
                    }
                    finalCIDo = AssetUtil.getInstance().addWorkstation((AddWorkstationForm) form, udfVector, assudfVector, userID);
                    AddWorkstationForm userForm = (AddWorkstationForm) form;
                    user = userForm.getUser();
                    String department = userForm.getDepartment();

                    // "0" means nothing was selected and is treated as no user or department.
                    if ("0".equals(user)) {
                        user = null;
                    }
                    if ("0".equals(department)) {
                        department = null;
                    }

                    Long ownerUserId = null;
                    Long deptId = null;

                    // ciId2 is overwritten in order: department first, then the user, then an
                    // associated asset. The last that applies wins, so asset beats user and user
                    // beats department. The same order holds in the asset branch below.
                    if (department != null) {
                        deptId = new Long(department);
                        ciId2 = getCIIDForDepartment(deptId);
                    }
                    if (user != null) {
                        ownerUserId = new Long(user);
                        ciId2 = getCIIDForUser(ownerUserId);
                    }
                    if ("on".equals(userForm.getIsLeased())) {
                        isAssetLeased = true;
                        leaseStartStr = userForm.getLeaseStart();
                        leaseEndStr = userForm.getLeaseEnd();
                    }
                    String asset = userForm.getAsset();
                    String assignedType = userForm.getAssignedType();
                    if ("Associate".equals(assignedType)) {
                        ciId2 = getConfigurationItemID(new Long(asset));
                    }

                } else {
                    isAsset = true;
                    AssetDefForm userForm = (AssetDefForm) form;
                    user = userForm.getUser();
                    String department = userForm.getDepartment();

                    if ("0".equals(user)) {
                        user = null;
                    }
                    if ("0".equals(department)) {
                        department = null;
                    }

                    Long ownerUserId = null;
                    Long deptId = null;

                    if (department != null) {
                        deptId = new Long(department);
                        ciId2 = getCIIDForDepartment(deptId);
                    }
                    if (user != null) {
                        ownerUserId = new Long(user);
                        ciId2 = getCIIDForUser(ownerUserId);
                    }
                    String asset = userForm.getAsset();
                    String assignedType = userForm.getAssignedType();
                    if ("Associate".equals(assignedType)) {
                        ciId2 = getConfigurationItemID(new Long(asset));
                        // Only an associated asset of a Component resource type gets its costs
                        // recalculated after the add.
                        if (!"0".equals(asset) && asset != null && resTypeName.equals("Component")) {
                            associatedAssetId = new Long(asset);
                        }
                    }
                    if ("on".equals(userForm.getIsLeased())) {
                        isAssetLeased = true;
                        leaseStartStr = userForm.getLeaseStart();
                        leaseEndStr = userForm.getLeaseEnd();
                    }
                    Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");
                    Long userID = ServiceDeskUtil.getInstance().getUserId();
                    if (userID == null) {
                        userID = form.getCiAddedby();
                    }
                    finalCIDo = AssetUtil.getInstance().handleAddAsset((AssetDefForm) form, udfVector, userID);

                }
            } else if (!typeDo.isEmpty()) {
                Row ciTypeRow = typeDo.getFirstRow("CIType");
                // The Software Installation branch builds nothing here; finalCIDo stays null until
                // the overload below builds the CI data.
                if (ciTypeRow.get("OTHERMAPTO") != null) {
                    otherMapTo = (String) ciTypeRow.get("OTHERMAPTO");
                    if (otherMapTo.equals("IT Service")) {
                        finalCIDo = ResourcesUtil.getInstance().constructDataObject();
                        Row serviceRow = new Row("ServiceDefinition");
                        ServiceDefForm userform = (ServiceDefForm) form;
                        serviceRow.set("NAME", userform.getServiceName());
                        String desc = userform.getCiDescription();
                        // Falls back to the service description and writes the value back to the
                        // form, so later steps see the same text.
                        if (desc == null) {
                            desc = userform.getDescription();
                        }
                        userform.setCiDescription(desc);
                        serviceRow.set("DESCRIPTION", desc);
                        finalCIDo.addRow(serviceRow);
                    } else if (otherMapTo.equals("groups")) {
                        QueueDefForm queueForm = (QueueDefForm) form;
                        // The queue's site is taken from the CI site.
                        queueForm.setQueueSITEID(form.getCiSite());
                        finalCIDo = AdminOperationalUtil.getInstance().addQueueDefinition(queueForm, addEmailInDB);
                    } else if (otherMapTo.equals("Department")) {
                        isDept = true;
                        finalCIDo = AdminOperationalUtil.getInstance().addDepartmentInfo((DepartmentDefForm) form);
                    } else if (otherMapTo.equals("Software Installation")) {
                        isSWIns = true;
                    }
                }
            }
            logger.log(Level.FINE, " finalCIDo before : {0}", new Object[]{finalCIDo});
            finalCIDo = handleAddCI(form, finalCIDo);
            if (isUser && finalCIDo.containsTable("UserDepartment")) {
                RequesterDefForm relForm = (RequesterDefForm) form;
                String deptName = relForm.getDeptName();
                finalCIDo = getInstance().addUserDeptRelationships(finalCIDo, new Long(deptName), null);
            }
            // Owner details, including ciId2 from the branches above, are added only when the
            // built data has a ResourceOwner table.
            if (finalCIDo.containsTable("ResourceOwner")) {
                Object ciId1 = finalCIDo.getFirstValue("CI", "CIID");
                Long ciTypeId1 = new Long(ciTypeId);
                finalCIDo = getInstance().addAssetOwnerDetails(finalCIDo, ciId1, ciId2, ciTypeId1);
            }
            if (finalCIDo.containsTable("VMInfo")) {
                finalCIDo = updateVMRelationship(finalCIDo);
            }
            // When isAdd is false nothing is saved and no transaction is started; the unsaved data
            // is returned.
            if (isAdd) {
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    // In an MDH setup only the DepartmentDefinition row is saved here. The
                    // department's CI rows are created per helpdesk by addPortalDepartmentEntries
                    // after the commit.
                    if (isDept && MDHSettings.getInstance().isMDHSetup()) {
                        DataObject deptDoWOCI = DataAccessUtil.getInstance().constructDataObject();
                        Row deptRow = finalCIDo.getRow("DepartmentDefinition");
                        deptDoWOCI.addRow(deptRow);
                        finalCIDo = deptDoWOCI;
                    }
                    finalCIDo = ResourcesUtil.getInstance().add(finalCIDo);
                    if (isUser) {
                        finalCIDo = UserAdminUtil.getInstance().addUserRoleDetails((RequesterDefForm) form, userType, finalCIDo);
                        if (finalCIDo.containsTable("AaaLogin")) {
                            UserAdminUtil.getInstance().setTechnicianKeyInfo((RequesterDefForm) form, (Long) finalCIDo.getFirstValue("AaaLogin", "LOGIN_ID"));
                        }
                    }
                    // Cost recalculation runs inside the same transaction as the add.
                    if (associatedAssetId != null) {
                        AssetCostUtil.getInstance().updateAssetCosts(associatedAssetId, true);
                    }
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    // Loan and notification steps run after the commit, so they are outside the
                    // transaction that saved the CI.
                    if (user != null) {
                        Long assetID = (Long) finalCIDo.getValue("Resources", "RESOURCEID", (Criteria) null);
                        Long[] resourceIds = {assetID};
                        if (isAssetLeased) {
                            // Lease dates must be in yyyy-MM-dd form.
                            Long leaseStart = new Long(DateTime.dateInLong(leaseStartStr, "yyyy-MM-dd"));
                            Long leaseEnd = new Long(DateTime.dateInLong(leaseEndStr, "yyyy-MM-dd"));
                            Long resourceStateId = (Long) finalCIDo.getValue("Resources", "RESOURCESTATEID", (Criteria) null);
                            Long siteId = null;
                            if (finalCIDo.containsTable("ResourceLocation")) {
                                siteId = (Long) finalCIDo.getValue("ResourceLocation", "SITEID", (Criteria) null);
                            }
                            AssetLoanUtil.getInstance().addLoan(new JSONArray().put(assetID), resourceStateId, leaseStart, leaseEnd, new Long(user), siteId, form.getCiDescription());
                        } else {
                            // When a notification is sent, its id is stored on the owner history
                            // row and saved in a separate update.
                            Long notificationId = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds, new Long(user));
                            if (notificationId != null) {
                                Row ownerRow = finalCIDo.getRow("ResourceOwnerHistory");
                                if (ownerRow != null) {
                                    ownerRow.set("ASSIGNNOTIFICATIONID", notificationId);
                                    finalCIDo.updateRow(ownerRow);
                                    DataAccessUtil.getInstance().update(finalCIDo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rolls back, then rethrows so the caller sees the original failure.
                    AssetUtil.rollback();
                    e.printStackTrace();
                    throw e;
                }

                // Runs after the transaction has finished, so a failure here does not undo the
                // saved department.
                if (isDept) {
                    addPortalDepartmentEntries(finalCIDo, Long.parseLong(ciTypeId));
                }
            }
        }
        return finalCIDo;
    }

    /**
     * Creates the PortalDepartments links for a new department. With MDH, each helpdesk gets its
     * own CI for the department and a link holding that helpdesk's id.
     */
    public void addPortalDepartmentEntries(DataObject finalCIDo, Long ciTypeId) throws Exception {
        if (finalCIDo.containsTable("DepartmentDefinition") && MDHSettings.getInstance().isMDHSetup()) {
            Row deptRow = finalCIDo.getFirstRow("DepartmentDefinition");
            Long deptId = (Long) deptRow.get("DEPTID");
            String deptName = (String) deptRow.get("DEPTNAME");
            Long siteID = (Long) deptRow.get("SITEID");
            String deptDesc = (String) deptRow.get("DEPTDESC");
            String ciTypeStr = getCIType(ciTypeId);

            // The caller's helpdesk and validation flag are saved here and restored in the finally
            // block. The thread then returns to its previous helpdesk context even if a step
            // fails.
            Long oldHelpdeskID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
            Boolean skipUserValidation = com.calvodex.mdh.MDHThreadLocal.skipUserValidation();
            try {
                // User validation is turned off while rows are written into each helpdesk.
                com.calvodex.mdh.MDHThreadLocal.setUserSkipValidation(true);
                DataObject helpdeskDO = com.calvodex.mdh.MDHSettings.getInstance().getHelpDeskDetailsDOCache();
                if (helpdeskDO != null && helpdeskDO.containsTable("HelpDeskDetails")) {
                    Long helpdeskId = null;
                    Row helpdeskRow = null;
                    Criteria cri = null;
                    Object ciID = null;
                    for (Iterator it = helpdeskDO.getRows("HelpDeskDetails"); it.hasNext();) { // No I18N
                        helpdeskRow = (Row) it.next();
                        helpdeskId = (Long) helpdeskRow.get("ID");
                        cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL); // No I18N
                        DataObject portalDO = null;
                        // Helpdesks are skipped when the department id is null or the CI type name
                        // cannot be resolved.
                        if (deptId != null && ciTypeStr != null) {
                            // Switches the thread to this helpdesk so that addCIDetails and
                            // addAllHelpdeskData write into it.
                            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskId);
                            portalDO = DataAccessUtil.getInstance().constructDataObject();
                            DataObject ciDO = null;
                            logger.log(Level.INFO, "DEBUG : ciDO - {0}", ciDO); // NO I18N
                            ciDO = addCIDetails(deptName, ciTypeId, siteID);
                            ciID = ciDO.getFirstRow("CI").get("CIID"); // No I18N
                            Row ciRowForDept = ciDO.getRow("CI", new Criteria(Column.getColumn("CI", "CIID"), ciID, QueryConstants.EQUAL)); // No I18N
                            if (ciRowForDept != null) {
                                // The new CI takes the department description.
                                ciRowForDept.set("DESCRIPTION", deptDesc);
                                ciDO.updateRow(ciRowForDept);
                            }
                            portalDO.merge(ciDO);
                            Row portalRow = new Row("PortalDepartments"); // No I18N
                            portalRow.set("CIID", ciID); // No I18N
                            portalRow.set("DEPTID", deptId); // No I18N
                            portalRow.set("HELPDESKID", helpdeskId);
                            portalDO.addRow(portalRow);
                            logger.log(Level.INFO, "DEBUG : portalDO - {0}", portalDO); // NO I18N
                            com.calvodex.mdh.MDHSettings.getInstance().addAllHelpdeskData(portalDO);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                com.calvodex.mdh.MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
                com.calvodex.mdh.MDHThreadLocal.setUserSkipValidation(skipUserValidation);
            }
        }
        // Without MDH a single PortalDepartments row is written with no helpdesk id. finalCIDo
        // must then hold both CI and DepartmentDefinition rows.
        if (!MDHSettings.getInstance().isMDHSetup()) {
            DataObject portalDO = DataAccessUtil.getInstance().constructDataObject();
            Object ciID = finalCIDo.getFirstRow("CI").get("CIID"); // No I18N
            Object deptId = finalCIDo.getFirstRow("DepartmentDefinition").get("DEPTID"); // No I18N
            Row portalRow = new Row("PortalDepartments"); // No I18N
            portalRow.set("CIID", ciID); // No I18N
            portalRow.set("DEPTID", deptId); // No I18N
            portalDO.addRow(portalRow);
            logger.log(Level.INFO, "DEBUG : portalDO - {0}", portalDO); // NO I18N
            DataAccessUtil.getInstance().add(portalDO);
        }
    }

}
