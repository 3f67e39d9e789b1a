/*
 * Moves selected configuration items to another CI type, driven by a Struts form. Without a target
 * type, execute only prepares the choice: it gathers the CI types under the same top-most parent
 * as the given ciTypeId, minus the User type. With a target, software types are handled by one
 * bulk update of the software ids. Other types go through handleAllocateToSubType, which reads
 * each CI's resource, component and type rows through getResourceDetails and the target's
 * component type through getProductTypeDetails. Their changes are merged and saved in one update,
 * then depreciation and asset costs are recomputed for the affected resources and parent assets.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.ChangeTypeForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.ArrayList;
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

/**
 * Handles item(s) change from one sub-type to another sub-type. Components
 * against which the item is mapped will also be changed in the process.
 * 
 */
public final class ChangeTypeAction extends Action {

    private Logger logger = java.util.logging.Logger.getLogger(ChangeTypeAction.class.getName());

    /**
     * Whether the form carries a changeType selects between applying the change and preparing the
     * type list, and every path forwards to showSubTypeForm. Failures while applying are logged
     * and turned into a failure message instead of being thrown. Afterwards ciTypeId is cleared
     * and the refresh attribute is set.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
        ChangeTypeForm userForm = (ChangeTypeForm) form;

        // get the ci type to which the item(s) is to be changed
        String changeToType = userForm.getChangeType();

        if (changeToType != null) { // Case: Carryout the intended functionality
            // The form's ciTypeId must be numeric. new Long throws NumberFormatException
            // otherwise, and because this line sits before the try block, that exception is not
            // caught below.
            Long ciTypeId = new Long(userForm.getCiTypeId());

            try {
                // If the target type is a sub-type of software (or the parent ids contain -1),
                // only the software ci type is updated
                Long swCiTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Software"));
                Vector parentCITypeIds = CMDBUtil.getInstance().getParentCITypeIds(ciTypeId, null);
                if ((parentCITypeIds != null && parentCITypeIds.contains(swCiTypeId)) || parentCITypeIds.contains(new Long(-1L))) {

                    String swId = userForm.getSwID(); // get the software id
                    StringUtil strUtil = new StringUtil();

                    // swID is a semicolon-separated list, so '12;15' gives two ids, and all of
                    // them are updated in one call.
                    Vector v = strUtil.makeVector(swId, ";");

                    // A target of -1 is passed on to updateSwCIType as null.
                    if (ciTypeId.longValue() == -1) {
                        ciTypeId = null;
                    }

                    CMDBUtil.getInstance().updateSwCIType(v.toArray(), ciTypeId);

                    // Returns early: the software path skips handleAllocateToSubType and neither
                    // clears ciTypeId nor sets refresh.
                    request.setAttribute("updateSwCIType", "true");
                    request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.success.software.modifycitype"));
                    return mapping.findForward("showSubTypeForm");

                }

                handleAllocateToSubType(userForm);

            } catch (Exception e) {
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb.ciListviewAction.allocateToSubTypeProblemMsg");
                logger.log(Level.SEVERE, message, e);
                ServiceDeskUtil.addFailureMessage(request, message, true);
            }

            userForm.setCiTypeId(null);
            request.setAttribute("refresh", "true");

            return mapping.findForward("showSubTypeForm");
        } else { // Case: Initialization, get the ci type to which the item(s)
            // is to be changed

            // get the ci type id parameter passed
            String ciTypeId = request.getParameter("ciTypeId");
            // Without a ciTypeId parameter no type list is prepared and the form is shown as it
            // is.
            if (ciTypeId != null) {
                // get the top-most parent ci type id
                Vector parentIds = CMDBUtil.getInstance().getParentCITypeIds(new Long(ciTypeId), null);

                // Get the parent id.
                // As the parent id is in the last position in the vector.
                Long topParentId = (Long) parentIds.get(parentIds.size() - 1);

                // get the child citype ids
                Vector totalIds = CMDBUtil.getChildCITypeIds(topParentId, null);

                logger.log(Level.FINE, "parentIds : {0}", new Object[] { totalIds });

                // The criteria on CIType.TYPEID is built from every id returned for the top
                // parent, so only types inside that tree are offered.
                Criteria cr = new Criteria(Column.getColumn("CIType", "TYPEID"), totalIds.toArray(), 8);

                Map ciTypes = CMDBUtil.getInstance().getAllCITypes(cr);

                userForm.setCiTypeId(null);
                // Remove 'user' class type from the list.

                ciTypes.remove(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")));

                ServiceDeskUtil.getAsArrayList(ciTypes, request, "ciTypeList");
            }
        }

        return mapping.findForward("showSubTypeForm");
    }

    /**
     * Processes the semicolon-separated CI ids in order and skips any the user may not change. A
     * CI passes for SDAdmin users, when access is not restricted, or when the user is allowed for
     * that CI. CIs with a resource are moved by updating the resource's component definition; CIs
     * without one go through handleCITypeChange on their CI details. Workstation SystemInfo rows
     * are saved inside the loop, everything else only in the single update after it.
     */
    private void handleAllocateToSubType(ChangeTypeForm userForm) throws Exception {
        logger.log(Level.INFO, ": Inside change allocate to CI Type {0}", new Object[] { userForm });
        // getCiTypeId must be a numeric string. Long.valueOf throws otherwise, and that exception
        // reaches the catch in execute.
        Long moveToCIType = Long.valueOf(userForm.getCiTypeId());
        Long selectedCIsTypeId = null;
        Long productTypeId = null;
        Long newCompDefId = null;
        String productTypeName = null;

        // The target type's component type supplies productTypeId and productTypeName. If the join
        // returns no ComponentType row, both stay null.
        DataObject productTypeDO = getProductTypeDetails(moveToCIType);
        if (!productTypeDO.isEmpty() && productTypeDO.containsTable("ComponentType")) {
            Row productTypeRow = productTypeDO.getFirstRow("ComponentType");
            productTypeId = (Long) productTypeRow.get("COMPONENTTYPEID");
            productTypeName = (String) productTypeRow.get("COMPONENTTYPENAME");
        }

        String ciIDsStr = userForm.getCiID();
        StringUtil strUtil = new StringUtil();
        Vector ciIDSVec = strUtil.makeVector(ciIDsStr, ";");
        DataObject doToBeUpdated = ResourcesUtil.getInstance().constructDataObject();
        logger.log(Level.FINE, " dObject : {0}", new Object[] { doToBeUpdated });
        ArrayList<Long> associatedAssetIds = new ArrayList<>();
        ArrayList<Long> resourceIds = new ArrayList<>();
        for (int j = 0; j < ciIDSVec.size(); j++) {
            Long ciidL = new Long((String) ciIDSVec.get(j));

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isRestrictedAccess() || CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciidL)) {
                DataObject resourcesDO = getResourceDetails(ciidL);

                Long resourceId = null;
                // A non-empty result means the CI has a resource. The getFirstRow calls below rely
                // on the joins in getResourceDetails returning a row for each of the four tables.
                if (!resourcesDO.isEmpty()) {
                    Row compDefRow = resourcesDO.getFirstRow("ComponentDefinition");
                    Long componentId = (Long) compDefRow.get("COMPONENTID");
                    Long componentTypeId = (Long) compDefRow.get("COMPONENTTYPEID");

                    Row componentTypeRow = resourcesDO.getFirstRow("ComponentType");
                    String componentTypeName = (String) componentTypeRow.get("COMPONENTTYPENAME");

                    Row ciTypeRow = resourcesDO.getFirstRow("CIType");

                    Row resourceRow = resourcesDO.getFirstRow("Resources");
                    resourceId = (Long) resourceRow.get("RESOURCEID");
                    Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
                    // Loads the resource's full personality so updateComponentId can change it and
                    // it can be merged into doToBeUpdated.
                    DataObject assetDO = ResourcesUtil.getInstance().getForPersonality("Resources", criteria);

                    // Both lists are kept free of duplicates, so each resource is depreciated and
                    // each parent asset recosted only once, even when several CIs map to them.
                    if (resourceId != null && !resourceIds.contains(resourceId)) {
                        resourceIds.add(resourceId);
                    }
                    Long associatedAssetId = AssetUtil.getInstance().getParentResourceID(resourceId);
                    if (associatedAssetId != null && !associatedAssetIds.contains(associatedAssetId)) {
                        associatedAssetIds.add(associatedAssetId);
                    }

                    // Keep the existing component when the target type shares the same top-most parent,
                    // otherwise use the "Unknown" component of the target product type.
                    if (selectedCIsTypeId == null) {
                        // The decision is made only for the first CI that has a resource. Later
                        // CIs reuse that newCompDefId, including the first CI's componentId in the
                        // same-tree case.
                        selectedCIsTypeId = (Long) ciTypeRow.get("TYPEID");
                        Long parentOfselectedCIsTypeId = CMDBUtil.getInstance().getTopMostParentCITypeID(selectedCIsTypeId);
                        Long parentOfMoveToCIType = CMDBUtil.getInstance().getTopMostParentCITypeID(moveToCIType);
                        if (parentOfMoveToCIType.longValue() == parentOfselectedCIsTypeId.longValue()) {
                            newCompDefId = componentId;
                        } else {
                            // A target in another tree gets the component named 'Unknown '
                            // followed by the product type name; a product type 'Laptop' gives
                            // 'Unknown Laptop'.
                            newCompDefId = AssetUtil.getInstance().getComponentDefId("Unknown " + productTypeName, productTypeId);
                        }
                    }

                    // updateComponentId gets the new and old component ids and the target CI type,
                    // and applies them to the loaded resource personality.
                    CMDBUtil.getInstance().updateComponentId(assetDO, newCompDefId, componentId, moveToCIType);
                    doToBeUpdated.merge(assetDO);
                } else {
                    DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciidL);
                    CMDBUtil.getInstance().handleCITypeChange(ciidL, moveToCIType, dObject);
                    doToBeUpdated.merge(dObject);
                }

                // Update isserver for workstations
                if (resourceId != null && AssetUtil.getInstance().isWorkstation(resourceId)) {
                    Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
                    DataObject systemInfoDO = DataAccessUtil.getInstance().get("SystemInfo", c);
                    if (systemInfoDO.containsTable("SystemInfo")) {
                        Row systemInfoRow = systemInfoDO.getFirstRow("SystemInfo");
                        // ISSERVER becomes true only when the target product type's name equals
                        // the edited name of the Server product type. ISMANUALLYUPDATED is set in
                        // both cases.
                        if (productTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                            systemInfoRow.set("ISSERVER", Boolean.TRUE);
                        } else {
                            systemInfoRow.set("ISSERVER", Boolean.FALSE);
                        }
                        systemInfoRow.set("ISMANUALLYUPDATED", Boolean.TRUE);
                        systemInfoDO.updateRow(systemInfoRow);
                        logger.log(Level.INFO, "DEBUG : systemInfoRow - {0}", systemInfoRow);
                        ResourcesUtil.getInstance().update(systemInfoDO);
                    }
                }
            }
        }
        logger.log(Level.FINE, " Data Object : {0}", new Object[] { doToBeUpdated });
        // One update covers every merged change. Depreciation and cost recalculation are issued
        // only after it.
        ResourcesUtil.getInstance().update(doToBeUpdated);
        if (!resourceIds.isEmpty()) {
            for (int i = 0; i < resourceIds.size(); i++) {
                // A new DepreciationUtil is created for each resource id.
                DepreciationUtil depreciationUtil = new DepreciationUtil();
                depreciationUtil.depreciationCalculation(resourceIds.get(i));
            }
        }
        if (!associatedAssetIds.isEmpty()) {
            for (int i = 0; i < associatedAssetIds.size(); i++) {
                AssetCostUtil.getInstance().updateAssetCosts(associatedAssetIds.get(i), true);
            }
        }
    }

    /**
     * Joins Resources to ComponentDefinition on COMPONENTID, that to ComponentType on
     * COMPONENTTYPEID, and ComponentType's COMPONENTTYPEID to CIType's MAPTO. It selects all
     * columns of the four tables for the single resource whose CIID matches.
     */
    private DataObject getResourceDetails(Long ciid) throws Exception {
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        String[] componentId = { "COMPONENTID" };
        Join resourcesJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
        sqImpl.addJoin(resourcesJoin);
        String[] componentTypeId = { "COMPONENTTYPEID" };
        Join compDefJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
        sqImpl.addJoin(compDefJoin);
        String[] mapTo = { "MAPTO" };
        Join ciTypeJoin = new Join("ComponentType", "CIType", componentTypeId, mapTo, 1);
        sqImpl.addJoin(ciTypeJoin);
        Criteria cri = new Criteria(Column.getColumn("Resources", "CIID"), ciid, 0);
        sqImpl.setCriteria(cri);
        DataObject resourceDO = DataAccessUtil.getInstance().get(sqImpl);

        return resourceDO;
    }

    /**
     * Reads the CIType row whose TYPEID is the target id, joined from its MAPTO to the
     * ComponentType with that COMPONENTTYPEID. This is the same link getResourceDetails uses, seen
     * from the CI type side.
     */
    private DataObject getProductTypeDetails(Long ciTypeId) throws Exception {
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CIType"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
        sqImpl.addSelectColumn(Column.getColumn("CIType", "*"));
        String[] mapTo = { "MAPTO" };
        String[] componentTypeId = { "COMPONENTTYPEID" };
        Join ciTypeJoin = new Join("CIType", "ComponentType", mapTo, componentTypeId, 1);
        sqImpl.addJoin(ciTypeJoin);
        Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
        sqImpl.setCriteria(cri);
        DataObject productTypeDO = DataAccessUtil.getInstance().get(sqImpl);

        return productTypeDO;
    }

}
