/*
 * Copies one asset a chosen number of times when the copy form is submitted. execute checks the
 * create permission and, under restricted access, whether the user may see the asset. On a save
 * submit it loads the source asset with its cost, custom-field, network and depreciation rows
 * through getAssetDataObjectToCopy. For each copy it builds a fresh DataObject with generated IDs,
 * copies selected columns and related rows onto the new RESOURCEID and CIID, saves it, and runs
 * depreciation when configured. Errors inside the copy loop are rolled back and reported as a
 * failure message, and the request ends on the showCopyForm forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.CopyAssetForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class CopyAssetAction extends Action {

    private Logger logger = Logger.getLogger(AssetDefAction.class.getName());

    /**
     * Returns AuthError when either permission check fails; otherwise any copying happens inside a
     * try whose failures become request messages, and showCopyForm is returned.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The CreateInventoryWS permission gates both showing the form and copying, because this
        // check runs before the submit test.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")) {
            return mapping.findForward("AuthError");
        }
        CopyAssetForm f = (CopyAssetForm) form;
        String assetID = f.getAssetID();
        String assetName = "";
        // The request parameter wins over the form value; an empty or missing parameter falls back
        // to the form, and a non-null result is stored back so the redisplayed form carries it.
        String resourcePage = request.getParameter("resourcePage");
        String mode = request.getParameter("mode");
        System.out.println("ResourcePageeeeeeee " + resourcePage);
        if (resourcePage == null || resourcePage.equals("")) {
            resourcePage = f.getResourcePage();
        }
        if (resourcePage != null) {
            f.setResourcePage(resourcePage);
        }

        // Under restricted access the user must be allowed to see the source asset; new Long
        // throws NumberFormatException when the form's asset ID is not numeric.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), new Long(assetID));
            if (!isUserAllowedToViewAsset) {
                return mapping.findForward("AuthError");
            }
        }

        // Copies are made only when the submitCopy parameter is present and mode is save; any
        // other request goes straight to the forward.
        if ((request.getParameter("submitCopy") != null) && (mode.equals("save"))) {
            String noOfCopies = f.getNoOfCopies();
            // noOfCopies is parsed before the try block, so a non-numeric count throws out of
            // execute instead of becoming a failure message; zero or a negative count runs the
            // loop no times but still adds the success message.
            Integer noc = new Integer(noOfCopies);
            try {
                DataObject assetDO = getAssetDataObjectToCopy(new Long(assetID));
                logger.log(Level.INFO, "Asset Details : {0}", assetDO);
                // Without a Resources row the source asset was not found; then nothing is copied
                // and no message is added.
                if (assetDO.containsTable("Resources")) {
                    Row assetRow = assetDO.getFirstRow("Resources");
                    Row assetfRow = null;
                    Row switchRow = null;
                    Row printerRow = null;
                    Row routerRow = null;
                    Row networkRow = null;

                    // The CI type and its attribute rows are read once for the source CI and
                    // reused for every copy below.
                    Long ciTypeId = CMDBUtil.getInstance().getCITypeId((Long) assetRow.get("CIID"));
                    DataObject ciTypeDO = CMDBUtil.getInstance().getCITypesAttributesDO((Long) assetRow.get("CIID"), ciTypeId);

                    if (assetDO.containsTable("NetworkInfo")) {
                        networkRow = assetDO.getFirstRow("NetworkInfo");
                    }
                    // assetName is also used by the generic failure message in the catch below.
                    Long componentId = (Long) assetRow.get("COMPONENTID");
                    assetName = (String) assetRow.get("RESOURCENAME");
                    // Decides below whether a copy is saved through addWorkstationInTransaction or
                    // through a plain transaction on ResourcesUtil.
                    boolean isITResource = AssetUtil.getInstance().isITResource(new Long(componentId));

                    // Each pass builds and saves one complete copy in its own DataObject; for
                    // non-IT resources each copy commits separately, so a failure on a later copy
                    // leaves the earlier copies saved.
                    for (int i = 0; i < noc; i++) {
                        // fillGeneratedValues must run before anything else because the generated
                        // RESOURCEID is needed for the name and for every child row; the row is
                        // re-read from the returned DataObject to get that ID.
                        Row assetRowNew = new Row("Resources");
                        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
                        logger.log(Level.FINE, "DO before fetching generated values : {0}", tempDO);
                        tempDO.addRow(assetRowNew);
                        tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
                        logger.log(Level.FINE, "DO after fetching generated values : {0}", tempDO);
                        assetRowNew = tempDO.getFirstRow("Resources");

                        Long newAssetId = (Long) assetRowNew.get("RESOURCEID");
                        // Example: copying an asset named Printer whose copy receives RESOURCEID
                        // 42 gives the name Copy of Printer-42, so each copy's name differs by its
                        // ID.
                        String name = "Copy of " + assetName + "-" + newAssetId;
                        assetRowNew.set("RESOURCENAME", name);
                        // Only these columns are carried over, and the state is always set to In
                        // Store whatever the source asset's state is.
                        assetRowNew.set("ASSETTAG", assetRow.get("ASSETTAG"));
                        assetRowNew.set("SERIALNO", assetRow.get("SERIALNO"));
                        assetRowNew.set("ACQUISITIONDATE", assetRow.get("ACQUISITIONDATE"));
                        assetRowNew.set("EXPIRYDATE", assetRow.get("EXPIRYDATE"));
                        assetRowNew.set("WARRANTYEXPIRY", assetRow.get("WARRANTYEXPIRY"));
                        assetRowNew.set("VENDORID", assetRow.get("VENDORID"));
                        assetRowNew.set("COMPONENTID", assetRow.get("COMPONENTID"));
                        assetRowNew.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
                        tempDO.updateRow(assetRowNew);
                        Long ciID = null;
                        // A CI row is created only when the source asset has a CI type; a second
                        // fillGeneratedValues call supplies its CIID, which links the new resource
                        // to it. Without a CI type ciID stays null.
                        if (ciTypeId != null) {
                            Row newCIRow = new Row("CI");//NO I18N
                            newCIRow.set("CINAME", name);//NO I18N
                            newCIRow.set("CITYPEID", ciTypeId);//NO I18N
                            tempDO.addRow(newCIRow);
                            tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
                            ciID = (Long) tempDO.getFirstValue("CI", "CIID");
                            assetRowNew.set("CIID",ciID);
                        }

                        // Opens the state history of the copy at In Store, stamped with the
                        // current time and the logged-in user, matching the state set on the
                        // resource row.
                        Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                        Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                        Row asStateHisRow = new Row("ResourceStateHistory");

                        asStateHisRow.set("RESOURCEID", assetRowNew.get("RESOURCEID"));
                        asStateHisRow.set("RESOURCESTATEID", asStateId);
                        asStateHisRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                        asStateHisRow.set("USERID", userID);
                        tempDO.addRow(asStateHisRow);

                        // Only the first ResourceCost row whose cost factor is Purchase Cost is
                        // copied, dated now rather than with the source row's date; other cost
                        // factors are not copied.
                        if (assetDO.containsTable("ResourceCost")) {
                            Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                            Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId, 0); //NO I18N
                            Iterator costFactorRows = assetDO.getRows("ResourceCost", criteria_costFactor);//NO I18N
                            if (costFactorRows.hasNext()) {
                                Row rCostRow = (Row) costFactorRows.next();
                                Double price = (Double) rCostRow.get("COST");
                                Row resourceCostRow = new Row("ResourceCost");
                                resourceCostRow.set("RESOURCEID", assetRowNew.get("RESOURCEID"));
                                resourceCostRow.set("RESOURCECOSTFACTORID", costFactorId);
                                resourceCostRow.set("COST", price);
                                resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                                tempDO.addRow(resourceCostRow);
                            }
                        }

                        // Every ResourceToCost row of the source becomes one row for the copy,
                        // with operational cost cleared and total cost reset to the purchase cost.
                        // Example: purchase 500, current 300 and operational 50 give 500, 300,
                        // null and total 500.
                        if (assetDO.containsTable("ResourceToCost")) {
                            Iterator<?> rows = assetDO.getRows("ResourceToCost");         //NO I18N
                            while (rows.hasNext()) {

                                Row rCostRow = (Row) rows.next();
                                Double purchaseCost = (Double) rCostRow.get("PURCHASECOST");
                                Double currentCost = (Double) rCostRow.get("CURRENTCOST");


                                Row resourceToCostRow = new Row("ResourceToCost");
                                resourceToCostRow.set("RESOURCEID", assetRowNew.get("RESOURCEID"));

                                resourceToCostRow.set("PURCHASECOST", purchaseCost);
                                resourceToCostRow.set("CURRENTCOST", currentCost);

                                resourceToCostRow.set("OPERATIONALCOST", null);

                                resourceToCostRow.set("TOTALCOST", purchaseCost);
                                tempDO.addRow(resourceToCostRow);
                            }
                        }


                        // Only UDF_CHAR1 to UDF_CHAR12, UDF_LONG1 to UDF_LONG4 and UDF_DATE1 to
                        // UDF_DATE4 are copied from the first Resource_Fields row.
                        if (assetDO.containsTable("Resource_Fields")) {
                            assetfRow = assetDO.getFirstRow("Resource_Fields");
                            Row assetfRowNew = new Row("Resource_Fields");
                            assetfRowNew.set("RESOURCEID", newAssetId);

                            String udfChar = "UDF_CHAR";//NO I18N
                            for (int j = 1; j <= 12; j++) {
                                assetfRowNew.set(udfChar + j, assetfRow.get(udfChar + j));
                            }
                            String udfLong = "UDF_LONG";//NO I18N
                            for (int j = 1; j <= 4; j++) {
                                assetfRowNew.set(udfLong + j, assetfRow.get(udfLong + j));
                            }
                            String udfDate = "UDF_DATE";//NO I18N
                            for (int j = 1; j <= 4; j++) {
                                assetfRowNew.set(udfDate + j, assetfRow.get(udfDate + j));
                            }
                            tempDO.addRow(assetfRowNew);
                        }

                        // The source row's flag decides depreciation; the copy is linked to the
                        // same DEPRECIATIONID, read from the DepreciationDetails row that
                        // getAssetDataObjectToCopy joins through ResourceDepreciation.
                        Boolean isDepreciationConfigured = (Boolean) assetRow.get("ISDEPRECIATIONCONFIGURED");
                        if (isDepreciationConfigured) {
                            if (assetDO.containsTable("ResourceDepreciation")) {
                                Row depDetailRow = assetDO.getFirstRow("DepreciationDetails");
                                Row resDepRowNew = new Row("ResourceDepreciation");
                                resDepRowNew.set("RESOURCEID", newAssetId);
                                resDepRowNew.set("DEPRECIATIONID", depDetailRow.get("DEPRECIATIONID"));
                                tempDO.addRow(resDepRowNew);
                            }
                            // The flag is set on the copy even when the source has no
                            // ResourceDepreciation row.
                            assetRowNew = tempDO.getFirstRow("Resources");
                            assetRowNew.set("ISDEPRECIATIONCONFIGURED", true);
                            tempDO.updateRow(assetRowNew);
                        }

                        ServiceDeskUtil.getInstance();
                        // With an MSP license the source SITEID is written onto the new CI row and
                        // into a new ResourceLocation row for the copy.
                        if (ServiceDeskUtil.isMSPLicense()) {
                            Row CIRowToUpdateSiteId = tempDO.getFirstRow("CI");
                            CIRowToUpdateSiteId.set("SITEID", assetRow.get("SITEID"));
                            tempDO.updateRow(CIRowToUpdateSiteId);
                            Row resLoc = new Row("ResourceLocation");
                            resLoc.set("RESOURCEID", newAssetId);
                            resLoc.set("SITEID", assetRow.get("SITEID"));
                            tempDO.addRow(resLoc);
                        }
//Adding attribute rows of CI type..

                        List tableNames = ciTypeDO.getTableNames();
                        // Every row of every table in the CI type attribute DataObject is given
                        // this copy's CIID and added, so the attribute values follow the new CI;
                        // the same Row objects from ciTypeDO are modified again on each pass.
                        int tableLength = tableNames.size();
                        for (int j = 0; j < tableLength; j++) {
                            String tableName = (String) tableNames.get(j);
                            Iterator ciTypeDOItr = ciTypeDO.getRows(tableName);
                            while(ciTypeDOItr.hasNext())
                            {
                                Row ciTypeRow = (Row) ciTypeDOItr.next();
                                ciTypeRow.set("CIID",ciID);
                                tempDO.addRow(ciTypeRow);
                            }
                        }

                        logger.log(Level.FINE, "Copy asset tempDO ::::::" + tempDO);

                        // IT resources go through addWorkstationInTransaction; other assets are
                        // added inside an explicit transaction that is rolled back and rethrown on
                        // failure, so the outer catch also reports it.
                        if (isITResource) {
                            AssetUtil.getInstance().addWorkstationInTransaction(tempDO);
                        } else {
                            try {
                                ResourcesUtil.getInstance().getUserTransaction().begin();
                                ResourcesUtil.getInstance().add(tempDO);
                                ResourcesUtil.getInstance().getUserTransaction().commit();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AssetUtil.rollback();
                                throw ex;
                            }
                        }
                        // Depreciation is calculated for the new asset ID only after the copy has
                        // been saved.
                        if (isDepreciationConfigured) {
                            new DepreciationUtil().depreciationCalculation(newAssetId);
                        }
                       
                    }
                    // Added once after the loop, only when the source asset was found.
                    AssetUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.copyasset.success"));//Giving Messsage to user
                }
            } catch (ServiceDeskException sde) {
                // Only the ServiceDeskException code 18021 produces a message; any other code is
                // rolled back with no message.
                ServiceDeskUtil.rollback("Exception while trying to rollback transaction, copy asset");//No i18N
                int errorCode = sde.getErrorCode();

                if (errorCode == 18021) {
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.itasset.licViolation");
                    ServiceDeskUtil.addFailureMessage(request, message, false);
                }
            } catch (Exception e) {
                // Any other failure is rolled back, logged with the asset ID, and reported with
                // the source asset name HTML-encoded into the {0} placeholder of the message.
                ServiceDeskUtil.rollback("Exception while trying to rollback transaction, copy asset");//No i18N
                e.printStackTrace();
                logger.log(Level.SEVERE, " Exception while trying to copy Asset " + assetID);//NO I18N
                String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.itasset.licViolation");
                message = message.replace("{0}", XSSEncoder.getInstance().encodeHTML(assetName));
                ServiceDeskUtil.addFailureMessage(request, message, true);
            }
        }
        // Both the first display and every completed submit end on the copy form.
        return mapping.findForward("showCopyForm");
    }

    /**
     * Loads the source asset as one DataObject: Resources with its Resource_Fields, ResourceCost,
     * ResourceToCost and ResourceDepreciation rows on RESOURCEID, NetworkInfo on WORKSTATIONID,
     * and DepreciationDetails through DEPRECIATIONID, all columns of each.
     */
    private DataObject getAssetDataObjectToCopy(Long assetID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        String[] column = {"RESOURCEID"};
        Join j = new Join("Resources", "Resource_Fields", column, column, 1);
        sq.addJoin(j);
        j = new Join("Resources", "ResourceCost", column, column, 1);
        sq.addJoin(j);
        j = new Join("Resources", "ResourceToCost", column, column, 1);
        sq.addJoin(j);

        String[] wsId = {"WORKSTATIONID"};
        j = new Join("Resources", "NetworkInfo", column, wsId, 1);
        sq.addJoin(j);
        j = new Join("Resources", "ResourceDepreciation", column, column, 1);
        sq.addJoin(j);
        String[] depreciationId = {"DEPRECIATIONID"};
        j = new Join("ResourceDepreciation", "DepreciationDetails", depreciationId, depreciationId, 1);
        sq.addJoin(j);
        // Limits the result to the requested asset ID.
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceCost", "*"));
        sq.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
        sq.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
        sq.addSelectColumn(Column.getColumn("DepreciationDetails", "*"));
        sq.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
        return DataAccessUtil.getInstance().get(sq);
    }
}
