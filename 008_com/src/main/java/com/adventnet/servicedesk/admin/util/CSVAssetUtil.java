/*
 * Maps one parsed CSV row, a Vector of cell strings, onto persistence Rows for asset and
 * workstation import. The import form gives each target field a column index as a string, with
 * "-1" or null meaning unmapped, and helpers such as addIfNeeded turn that index into a cell value
 * on a Row. handleAssetData fills the Resources row, resolves product and owner, writes state,
 * owner and cost rows, then calls setLocation before setSite; setWorkstationData and the
 * custom-field methods add rows to the same DataObject, and userRoleBaseCheck gates non-admin
 * imports. Many lookups create and persist missing product types, products, vendors, domains,
 * sites, departments or users at once.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.ConfirmAssetImportForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 *
 * Util class used for handling Import CSV csv file data
 */
public class CSVAssetUtil {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CSVAssetUtil.class.getName());

    // Holds the class instance
    private static CSVAssetUtil csvUtil = null;
    /**
     * Key of the MSPThreadLocal map entry holding the site id for MSP-licensed imports;
     * getSiteIdForImport returns that entry instead of resolving site names, so it has to be
     * stored on the thread before an MSP import for a site to be set.
     */
    private static final String CSV_MSP_SITEID = "CSV_SITEID";

    // Method to return a single instance of the class
    public static synchronized CSVAssetUtil getInstance() throws Exception {
        // Lazily created and synchronized, so concurrent first calls still end with one instance;
        // all per-import data is passed in as arguments rather than held in fields of the
        // instance.
        if (csvUtil == null) {
            csvUtil = new CSVAssetUtil();
        }
        return csvUtil;
    }

    /**
     * Returns the product id of the asset
     *
     * @param cif Holds the form
     * @param data Holds the data
     * @return Long
     */
    public Long getProductIdForAsset(ConfirmAssetImportForm cif, Vector data) throws Exception {

        // Category and resource type are strings holding ids; they are parsed with new Long only
        // when a missing product type has to be created, and a non-numeric value then throws
        // NumberFormatException to the caller.
        String resourceCategory = cif.getCategory();
        String resourceType = cif.getResourceType();
        Long productTypeId = null;
        Long productId = null;
        String tempStr = cif.getProductType();
        boolean isWsImport = false;
        // For a workstation import the mapped product type column is ignored in favour of the
        // edited name of the built-in Workstation type, and the product name is later taken from
        // the model column instead of the product name column.
        if (cif.getIsWorkstation() != null && "true".equals(cif.getIsWorkstation())) {
            isWsImport = true;
        }
        // When no product type column is mapped and this is not a workstation import, the method
        // returns null without reading the product name at all, so an asset added this way gets no
        // COMPONENTID.
        if ((tempStr == null || tempStr.equals("-1")) && !isWsImport) {
        } else {
            String strData;
            if (isWsImport) {
               strData = AssetUtil.getInstance().getEditedProductType("Workstation");
                System.out.println("!!!! Setting Workstation");
            } else {
               // The form value is a zero-based column index, so "3" reads the fourth cell; there
               // is no size check here, unlike addIfNeeded, so an index past the end of a short
               // CSV row throws.
               strData = (String) data.get(Integer.parseInt(tempStr));
                System.out.println("!!!!!! Setting Product Type ==> " + strData);
            }                

            // Looks up a visible ComponentType whose name matches the cell value; only the
            // COMPONENTTYPEID column of the match is read back.
            Criteria cri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), strData, 2, false);
            cri = cri.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), 0));
            productTypeId = (Long) DBUtilities.getInstance().getResultObject("ComponentType", cri, "COMPONENTTYPEID");
            // An unknown type name is created on the spot, with the form's resource type and
            // category when given, persisted through ResourcesUtil.add, and mirrored as a CMDB CI
            // type before its generated id is read from the returned DataObject.
            if (productTypeId == null) {
                DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
                Row tempRow = new Row("ComponentType");
                tempRow.set("COMPONENTTYPENAME", strData);
                if (resourceType != null) {
                    tempRow.set("RESOURCETYPEID", new Long(resourceType));
                }

                if (resourceCategory != null) {
                    tempRow.set("RESOURCECATEGORYID", new Long(resourceCategory));
                }

                dObject1.addRow(tempRow);
                dObject1 = ResourcesUtil.getInstance().add(dObject1);
                CMDBUtil.getInstance().createCITypeFormProductType(dObject1);
                tempRow = dObject1.getFirstRow("ComponentType");
                productTypeId = (Long) tempRow.get("COMPONENTTYPEID");
            }

            // tempStr is reused: from here it holds the index of the product name column, or of
            // the model column for workstations.
            if (isWsImport) {
                tempStr = cif.getWsModel();
            } else {
                tempStr = cif.getProductName();
            }

            // The log arguments already read the cell, so a bad or out-of-range index fails here,
            // before the branch below is reached.
            logger.log(Level.INFO, "Product Name value : {0}, {1}", new Object[]{tempStr, (tempStr != null && !tempStr.equals("-1")) ? data.get(Integer.parseInt(tempStr)) : null});
            strData = null;
            if (tempStr != null && !tempStr.equals("-1")) {
                strData = (String) data.get(Integer.parseInt(tempStr));
            } else if (isWsImport) {
                strData = "Unknown Workstation";
            }
            // A blank or whitespace-only name leaves productId null and nothing further is
            // created; a type created above stays in the database regardless.
            if (strData == null || "".equals(strData.trim())) {
            } else {
                // An existing product is matched by its name alone, since only strData is passed;
                // only a newly created product is placed under productTypeId.
                productId = CommonAssetUtil.getInstance().getComponentID(strData);
                if (productId == null) {
                    // Guards against a product type id that could not be obtained, because a
                    // product row cannot be added without its type.
                    if (productTypeId == null) {
                        throw new Exception("Product Type is not set.  Cannot add a Product without ProductType.");
                    }
                    DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
                    Row tempRow = new Row("ComponentDefinition");
                    tempRow.set("COMPONENTNAME", strData);
                    tempRow.set("COMPONENTTYPEID", productTypeId);
                    dObject1.addRow(tempRow);
                    dObject1 = ResourcesUtil.getInstance().add(dObject1);
                    tempRow = dObject1.getFirstRow("ComponentDefinition");
                    productId = (Long) tempRow.get("COMPONENTID");
                }
            }

        }
        return productId;
    }

    /**
     * Returns the owner property for the asset
     *
     * @param siteName Holds the site name
     * @return Properties
     */
    public Properties getOwnerProperty(String userName, String deptName, String siteName) throws Exception {
        // Returns string values under USER_ID, DEPT_ID and DEPT_SITE_ID; each key is set only when
        // its id was resolved, and an empty Properties means the asset gets no owner.
        Long deptId = null;
        Long siteId = null;
        Properties ownerProp = new Properties();
        // Three cases: no user column mapped uses the department alone; a non-blank user name
        // resolves the user and takes that user's own department; a blank user cell falls to the
        // last branch, which again uses the department alone. handleAssetData passes cell values,
        // so null here means unmapped, while "-1" is accepted too.
        if (userName == null || userName.equals("-1")) { // Checking whether no user column has been mapped
            if (deptName != null && !deptName.equals("-1")) { // Checking whether a department column has been mapped
                // getDeptIdForImport may reactivate a deleted department or create a new one when
                // the role permits, and returns null when it cannot resolve the name.
                deptId = getDeptIdForImport(deptName, siteName);
                if (deptId != null) {
                    ownerProp.setProperty("DEPT_ID", deptId + "");
                    // When the department has no site, or the site cell holds the literal text
                    // "null", the site is resolved from siteName, which can create or activate a
                    // site, and written back onto the department row. The update goes through
                    // ResourcesUtil at once, so the department's site changes even if this asset
                    // row later fails.
                    siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
					if(siteId==null || "null".equals(siteName)){
						siteId=getSiteIdForImport(siteName);
						SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
						sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
						sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
						DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
						logger.log(Level.INFO,"Depart b4 Dataobject  {0}", dobj);
						if (dobj.containsTable("DepartmentDefinition")) {
							Row deptRow = dobj.getFirstRow("DepartmentDefinition");
							deptRow.set("SITEID", siteId);
							dobj.updateRow(deptRow);
						}
						DataObject do1 = ResourcesUtil.getInstance().update(dobj);
						logger.log(Level.INFO,"depart after Dataobject  {0}", do1);
					}
                    // Concatenation turns a null siteId into the text "null"; setSite treats that
                    // text the same as a missing value.
                    ownerProp.setProperty("DEPT_SITE_ID", siteId + "");
                }
            }
        } else if (userName != null && !"".equals(userName.trim())) { // Checking whether the user name has been left empty
            Long userId = null;
            logger.log(Level.INFO, "username=" + userName + "=deptName=" + deptName + "=siteName=" + siteName);
            // The lookup combines user name, department and site and may create a requester; see
            // getUserIdForImport for the widening order.
            userId = getUserIdForImport(userName, deptName, siteName);
            ownerProp.setProperty("USER_ID", userId + "");
            // The department stored for the owner is the user's own department from the database;
            // the department cell only narrows the user lookup.
            deptId = AssetUtil.getInstance().getDepartmentIdForUser(userId);
            if (deptId != null) {
                ownerProp.setProperty("DEPT_ID", deptId + "");
                siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
				if(siteId==null || "null".equals(siteName)){
					siteId=getSiteIdForImport(siteName);
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
					
					sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
					sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
					DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
					logger.log(Level.INFO,"b4 Dataobject  {0}", dobj);
					if (dobj.containsTable("DepartmentDefinition")) {
						Row deptRow = dobj.getFirstRow("DepartmentDefinition");
						deptRow.set("SITEID", siteId);
						// This branch also clears ISDELETED on the department while moving it to
						// the resolved site; the two department-only branches leave that flag as
						// it is.
						deptRow.set("ISDELETED", Boolean.FALSE);
						dobj.updateRow(deptRow);
					}
					DataObject do1 = ResourcesUtil.getInstance().update(dobj);
					logger.log(Level.INFO,"after Dataobject  {0}", do1);
				}
                ownerProp.setProperty("DEPT_SITE_ID", siteId + "");
            }
        } else if (deptName != null && !deptName.equals("-1")) {// Checking whether a department column has been mapped
            deptId = getDeptIdForImport(deptName, siteName);
            if (deptId != null) {
                ownerProp.setProperty("DEPT_ID", deptId + "");
                siteId = AssetUtil.getInstance().getSiteIdForDepartment(deptId);
				if(siteId==null || "null".equals(siteName)){
					siteId=getSiteIdForImport(siteName);
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
					sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
					sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
					DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);
					logger.log(Level.INFO,"Depart b4 Dataobject  {0}", dobj);
					if (dobj.containsTable("DepartmentDefinition")) {
						Row deptRow = dobj.getFirstRow("DepartmentDefinition");
						deptRow.set("SITEID", siteId);
						dobj.updateRow(deptRow);
					}
					DataObject do1 = ResourcesUtil.getInstance().update(dobj);
					logger.log(Level.INFO,"depart after Dataobject  {0}", do1);					
				}
                ownerProp.setProperty("DEPT_SITE_ID", siteId + "");
            }
        }

        return ownerProp;
    }

    /**
     * Handles the asset data
     *
     * @param cif Holds the form
     * @param dObject Holds the data
     * @param data Holds the data
     * @param dateFormat Holds the date format
     * @param request Holds the HttpServletRequest object
     * @return DataObject
     */
    public DataObject handleAssetData(ConfirmAssetImportForm cif, DataObject dObject, Vector data, String dateFormat, HttpServletRequest request) throws Exception {
        // The logged-in user id is recorded as USERID on state history rows and as TASKUSERID on
        // owner history rows created below.
        Long loggedInuserID =ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        Row resourceRow = null;
        boolean addResourceRow = false;
        // An existing Resources row in dObject means an update of a known asset; otherwise a new
        // row is built, and addResourceRow later decides product lookup, cost insert versus update
        // and the default In Store state entry.
        if (dObject.containsTable("Resources")) {
            resourceRow = dObject.getFirstRow("Resources");
        } else {
            resourceRow = new Row("Resources");
            addResourceRow = true;
        }
        
        boolean isWsImport = false;
        if (cif.getIsWorkstation() != null && "true".equals(cif.getIsWorkstation())) {
            isWsImport = true;
        }

        String strData;
        String tempStr = null;

        if (isWsImport) {
            tempStr = cif.getWsName();
        } else {
            tempStr = cif.getAssetName();
        }

        // Without a name column mapped the method returns dObject untouched: no product, owner,
        // cost, location or site handling happens for that row.
        if (tempStr == null || tempStr.equals("-1")) {
        } else {
            strData = (String) data.get(Integer.parseInt(tempStr));
            resourceRow.set("RESOURCENAME", strData);
            
            
            Long productId = null;
            
            // The product is resolved only for new, non-workstation assets; an updated asset keeps
            // its product, and workstations get COMPONENTID from setWorkstationData.
            if (addResourceRow && (!isWsImport )) {
                productId = getProductIdForAsset(cif, data);
                resourceRow.set("COMPONENTID", productId);
            }
            System.out.println("@@@@@ Res Name   ==> " + strData);
            System.out.println("@@@@@ Product Id ==> " + productId);
            tempStr = cif.getAssetTag();
            // addIfNeeded silently skips a column index beyond the length of this CSV row, so
            // short rows leave the field unchanged.
            addIfNeeded(tempStr, data, resourceRow, "ASSETTAG");

            tempStr = cif.getAssetSerialNo();
            addIfNeeded(tempStr, data, resourceRow, "SERIALNO");

            tempStr = cif.getBarCode();

            if (tempStr == null || tempStr.equals("-1")) {
            } else {
                if (dObject.containsTable("Barcodes")) {
                    Row barcodeRow = dObject.getFirstRow("Barcodes");
                    barcodeRow.set("BARCODE", tempStr);
                    dObject.updateRow(barcodeRow);
                } else {
                    Row barcodeRow = new Row("Barcodes");
                    barcodeRow.set("BARCODE", tempStr);
                    resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
                    dObject.addRow(barcodeRow);
                }
            }

            tempStr = cif.getVendorName();
            Long vendorId = null;
            // The vendor is matched by organisation name in SDOrganization. A missing vendor is
            // created and persisted immediately as an SDOrganization row plus a VendorDefinition
            // row in the base currency; VENDORID is copied from the new organisation row so the
            // two rows stay linked, and the id is read back from the saved VendorDefinition.
            if (tempStr == null || tempStr.equals("-1")) {
            } else {
                strData = (String) data.get(Integer.parseInt(tempStr));
                vendorId = (Long) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), strData, 2, false), "ORG_ID");
                if (vendorId != null) // The condition check whether the vendor is already present
                {
                    resourceRow.set("VENDORID", vendorId);
                } else {
                    Row aaaOrgRow = new Row("SDOrganization");
                    aaaOrgRow.set("NAME", strData);
                    aaaOrgRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                    Row vendorDefinitionRow = new Row("VendorDefinition");
                    vendorDefinitionRow.set("VENDORID", aaaOrgRow.get("ORG_ID"));
                    vendorDefinitionRow.set("CURRENCYID", new CurrencyUtil().getBaseCurrencyID());

                    DataObject vendorDO = ResourcesUtil.getInstance().constructDataObject();
                    vendorDO.addRow(aaaOrgRow);
                    vendorDO.addRow(vendorDefinitionRow);
                    vendorDO = ResourcesUtil.getInstance().add(vendorDO);
                    if (vendorDO.containsTable("VendorDefinition")) {
                        vendorId = (Long) vendorDO.getFirstValue("VendorDefinition", "VENDORID");
                        resourceRow.set("VENDORID", vendorId);
                    }
                }
            }

            tempStr = cif.getAcquisitionDate();
            // Dates are parsed with the import's pattern into epoch milliseconds; a cell that does
            // not parse is logged and the column keeps its previous value.
            addDateIfNeeded(tempStr, data, resourceRow, "ACQUISITIONDATE", dateFormat);

            tempStr = cif.getExpiryDate();
            addDateIfNeeded(tempStr, data, resourceRow, "EXPIRYDATE", dateFormat);

            tempStr = cif.getWarrantyDate();
            addDateIfNeeded(tempStr, data, resourceRow, "WARRANTYEXPIRY", dateFormat);

            // Default state for a new asset; it is replaced by In Use below whenever an owner user
            // or department is resolved.
            Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
            Row resourceStateHistoryRow = null;
            Row resourceOwnerHistoryRow = null;
            Row resourceCostRow = null;
            boolean includeCost = false;
            String accountName = null;
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                accountName = (String) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), new Long(cif.getSite()), 0), "ORG_NAME");
            }

            // Site - Location handling
            String retainUserSiteToAsset = cif.getRetainUserSiteToAsset();
            logger.log(Level.INFO, "retainUserSiteToAsset:: {0}", retainUserSiteToAsset);
            Properties ownerProp = null;
            String tempUserStr = cif.getOwnerName();
            String tempDeptStr = cif.getDept();
            String tempSitestr = cif.getSite();
            String userName = null;
            String siteName = null;
            String deptName = null;
            // Each cell is read only when its column is mapped; unmapped fields stay null and
            // reach the owner lookup as null.
            if (tempSitestr != null && !tempSitestr.equals("-1")) {
                siteName = (String) data.get(Integer.parseInt(tempSitestr));
            }
            if (tempUserStr != null && !tempUserStr.equals("-1")) // Checking whether a user column has been mapped
            {
                userName = (String) data.get(Integer.parseInt(tempUserStr));
            }

            if (tempDeptStr != null && !tempDeptStr.equals("-1")) // Checking whether a department column has been mapped
            {
                deptName = (String) data.get(Integer.parseInt(tempDeptStr));
            }

            // With the retain flag set, getOwnerProperty also yields DEPT_SITE_ID, which setSite
            // then prefers over the site column; without it getOwnerDetails sets at most USER_ID
            // and DEPT_ID, so deptsiteIdStr is null and setSite ignores it anyway.
            if (retainUserSiteToAsset != null) {
                ownerProp = getOwnerProperty(userName, deptName, siteName);
            } else {
                ownerProp = getOwnerDetails(userName, deptName, siteName);
            }
            String userIdStr = ownerProp.getProperty("USER_ID");
            String deptIdStr = ownerProp.getProperty("DEPT_ID");
            String deptsiteIdStr = ownerProp.getProperty("DEPT_SITE_ID");
            logger.log(Level.INFO, "ownere Props : userIdStr {0} deptIdStr {1} deptsiteIdStr {2}", new Object[]{userIdStr, deptIdStr, deptsiteIdStr});
            Row resourceOwnerRow = null;
            boolean addResourceOwnerRow = false;
            // Any resolved owner, user or department, moves the asset to In Use and produces state
            // and owner history rows.
            if (userIdStr != null || deptIdStr != null) {
                Long inUseStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
                Long userId = null;
                Long deptId = null;
                // deptId is taken whenever DEPT_ID is present, with or without a user; both
                // branches treat it the same way.
                if (userIdStr != null) {
                    userId = new Long(userIdStr);
                    if (deptIdStr != null) {
                        deptId = new Long(deptIdStr);
                    }
                } else {
                    if (deptIdStr != null) {
                        deptId = new Long(deptIdStr);
                    }
                }
                // Reusing the existing ResourceOwner row makes an import replace the current owner
                // rather than add a second owner row.
                if (dObject.containsTable("ResourceOwner")) {
                    resourceOwnerRow = dObject.getFirstRow("ResourceOwner");
                } else {
                    resourceOwnerRow = new Row("ResourceOwner");
                    addResourceOwnerRow = true;
                }
                resourceOwnerRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceOwnerRow.set("USERID", userId);
                resourceOwnerRow.set("DEPTID", deptId);

                // Code to set state and owner history
                resourceStateHistoryRow = new Row("ResourceStateHistory");
                resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceStateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                resourceStateHistoryRow.set("USERID", loggedInuserID);
                resourceStateHistoryRow.set("RESOURCESTATEID", inUseStateId);
                Row resourceStateHistRow = null;
                // The open state history entry is the one whose ENDTIME is null. It is closed with
                // the current time before the comparison, so it is updated in both outcomes; the
                // new entry is dropped when the previous state already equals In Use, and
                // otherwise records the previous state.
                if (dObject.containsTable("ResourceStateHistory")) {
                    Long prevStateId = null;
                    Criteria resStateHistCr = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0);
                    resourceStateHistRow = dObject.getRow("ResourceStateHistory", resStateHistCr);
                    if (resourceStateHistRow != null) {
                        resourceStateHistRow.set("ENDTIME", new Long(System.currentTimeMillis()));
                        prevStateId = (Long) resourceStateHistRow.get("RESOURCESTATEID");                        
                        // Avoid adding a redundant state history entry when the asset is already in use
                        if (prevStateId.toString().equals(inUseStateId.toString())) { // Is the machine is already in use
                            resourceStateHistoryRow = null;
                        } else {
                            resourceStateHistoryRow.set("PREVRESOURCESTATEID", prevStateId);
                        }
                        dObject.updateRow(resourceStateHistRow);
                    }
                }
                // Overwriting resourceStateId keeps the default-state block further down from
                // putting the asset back to In Store.
                resourceStateId = inUseStateId;
                resourceRow.set("RESOURCESTATEID", inUseStateId);
                // For a known asset with an open owner history entry, a new entry is written only
                // if user or department differs. Example: the open entry has user 5 and no
                // department; the import gives user 5 and department 7, so prevDeptId is null
                // while deptId is not, a new entry starts and the old one gets ENDTIME now. Same
                // user and department leave the history untouched.
                if (addResourceRow == false && dObject.containsTable("ResourceOwnerHistory")) {
                    Long prevStateId = null;
                    Criteria resStateHistCr = new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0);
                    Row resourceOwnerHistRow = dObject.getRow("ResourceOwnerHistory", resStateHistCr);
                    if (resourceOwnerHistRow != null) {
                        Long prevUserId = (Long) resourceOwnerHistRow.get("USERID");
                        Long prevDeptId = (Long) resourceOwnerHistRow.get("DEPTID");                        
                        if ((prevUserId != null && userId ==null) || (prevUserId == null && userId != null) || (prevDeptId != null && deptId ==null) || (prevDeptId == null && deptId != null) || (prevUserId != null && !prevUserId.toString().equals(userId.toString())) || (prevDeptId != null && !prevDeptId.toString().equals(deptId.toString()))) {
                            resourceOwnerHistoryRow = new Row("ResourceOwnerHistory");
                            resourceOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                            // The new owner entry points at the new state history row or, when
                            // that row was dropped because the asset was already In Use, at the
                            // previous state row just closed above.
                            if (resourceStateHistoryRow == null) {
                                resourceOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistRow.get("STATEHISTORYID"));
                            } else {
                                resourceOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
                            }

                            resourceOwnerHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                            resourceOwnerHistoryRow.set("TASKUSERID", loggedInuserID);
                            resourceOwnerHistoryRow.set("USERID", userId);
                            resourceOwnerHistoryRow.set("DEPTID", deptId);
                            resourceOwnerHistRow.set("ENDTIME", new Long(System.currentTimeMillis()));
                            dObject.updateRow(resourceOwnerHistRow);
                        }
                    }
                }
                else {
                    // New assets, and existing ones without owner history in dObject, get a fresh
                    // owner history entry linked to the state row created above.
                    resourceOwnerHistoryRow = new Row("ResourceOwnerHistory");
                    resourceOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    resourceOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
                    resourceOwnerHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                    resourceOwnerHistoryRow.set("TASKUSERID", loggedInuserID);
                    resourceOwnerHistoryRow.set("USERID", userId);
                    resourceOwnerHistoryRow.set("DEPTID", deptId);
                }
            }

            tempStr = cif.getAssetCost();
            if (tempStr == null || tempStr.equals("-1")) { // The cost is not mandatory
            } else {
                //Added/update Cost Factor Table as well
                if (addResourceRow) {
                    resourceCostRow = new Row("ResourceCost");
                    includeCost = addDoubleIfNeeded(tempStr, data, resourceCostRow, "COST");
                    if (includeCost) {
                        resourceCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                        resourceCostRow.set("RESOURCECOSTFACTORID", CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"));
                        resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                        dObject.addRow(resourceCostRow);
                    }
                } else { // Update
                    // For an existing asset the Purchase Cost row is read from the database by
                    // resource and cost factor; a found row is updated and merged into dObject,
                    // otherwise a new row is added as for a new asset.
                    Criteria resourceCostCriteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceRow.get("RESOURCEID"), 0);
                    resourceCostCriteria = resourceCostCriteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"), 0);
                    DataObject resourceCostDO = DataAccessUtil.getInstance().get("ResourceCost", resourceCostCriteria);
                    if (resourceCostDO.containsTable("ResourceCost")) {
                        resourceCostRow = resourceCostDO.getFirstRow("ResourceCost");
                        includeCost = addDoubleIfNeeded(tempStr, data, resourceCostRow, "COST");
                        if (includeCost) {
                            resourceCostDO.updateRow(resourceCostRow);
                            dObject.merge(resourceCostDO);
                        }
                    } else {
                        resourceCostRow = new Row("ResourceCost");
                        includeCost = addDoubleIfNeeded(tempStr, data, resourceCostRow, "COST");
                        if (includeCost) {
                            resourceCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                            resourceCostRow.set("RESOURCECOSTFACTORID", CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"));
                            resourceCostRow.set("DATE", new Long(System.currentTimeMillis()));
                            dObject.addRow(resourceCostRow);
                        }
                    }
                }
            }

            // New assets without an owner get the In Store state and a first state history entry
            // here; owned assets already got one above.
            if (addResourceRow && resourceStateHistoryRow == null) // Normally used when IN_Store item is added
            {
                resourceRow.set("RESOURCESTATEID", resourceStateId);
                resourceStateHistoryRow = new Row("ResourceStateHistory");
                resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
                resourceStateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
                resourceStateHistoryRow.set("USERID", loggedInuserID);
            }
            // The Resources row is added or updated only after all its columns are set, so the
            // persistence layer sees the final values.
            if (addResourceRow) {
                dObject.addRow(resourceRow);
            } else {
                dObject.updateRow(resourceRow);
            }

            logger.log(Level.INFO, "addResourceOwnerRow : {0}, dObject : {1}", new Object[]{resourceOwnerRow, dObject});

            if (resourceOwnerRow != null) {
                if (addResourceOwnerRow) {
                    dObject.addRow(resourceOwnerRow);
                } else {
                    dObject.updateRow(resourceOwnerRow);
                }
            }

            if (resourceStateHistoryRow != null) {
                dObject.addRow(resourceStateHistoryRow);
            }

            if (resourceOwnerHistoryRow != null) {
                dObject.addRow(resourceOwnerHistoryRow);
            }
            // setLocation runs first: if it adds the ResourceLocation row, setSite finds and
            // updates that row; if the location column gave nothing, setSite creates the row
            // itself with "-" as LOCATION.
            setLocation(dObject, data, cif);
            // deptsiteIdStr may be null or the text "null"; both make setSite fall back to the
            // site column when the retain flag is set.
            setSite(dObject, data, cif,deptsiteIdStr);
        }
        return dObject;
    }

    /**
     * Handles Workstation UDF
     *
     * @param cif Holds the form
     * @param dObject Holds the data
     * @param data Holds the data
     * @param dateFormat Holds the date format
     */
    public void handleWorkstationUDF(ConfirmAssetImportForm cif, DataObject dObject, Vector data, String dateFormat) throws Exception {
        // An existing Workstation_Fields row is updated; otherwise a new one is keyed by the
        // WORKSTATIONID of the SystemInfo row, which setWorkstationData places in dObject, so that
        // method has to run first.
        Row row1 = null;
        boolean isUpdate = false;
        if (dObject.containsTable("Workstation_Fields")) {
            row1 = dObject.getFirstRow("Workstation_Fields");
            isUpdate = true;
        } else {
            row1 = new Row("Workstation_Fields");
            row1.set("WORKSTATIONID", dObject.getFirstRow("SystemInfo").get("WORKSTATIONID"));
        }
        // addRow turns true once any helper sets a value, and the ternaries keep it true
        // afterwards. Form fields 3–8 go to UDF_CHAR1–6, 13–18 to UDF_CHAR7–12, 21–32 to
        // UDF_CHAR13–24, and 1, 2, 11 and 12 to UDF_LONG1–4.
        boolean addRow = false;
        String tempStr = cif.getUdfName3();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR1") ? true : addRow;
        tempStr = cif.getUdfName4();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR2") ? true : addRow;
        tempStr = cif.getUdfName5();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR3") ? true : addRow;
        tempStr = cif.getUdfName6();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR4") ? true : addRow;
        tempStr = cif.getUdfName7();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR5") ? true : addRow;
        tempStr = cif.getUdfName8();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR6") ? true : addRow;

        tempStr = cif.getUdfName13();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR7") ? true : addRow;
        tempStr = cif.getUdfName14();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR8") ? true : addRow;
        tempStr = cif.getUdfName15();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR9") ? true : addRow;
        tempStr = cif.getUdfName16();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR10") ? true : addRow;
        tempStr = cif.getUdfName17();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR11") ? true : addRow;
        tempStr = cif.getUdfName18();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR12") ? true : addRow;

        tempStr = cif.getUdfName1();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG1") ? true : addRow;
        tempStr = cif.getUdfName2();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG2") ? true : addRow;

        tempStr = cif.getUdfName11();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG3") ? true : addRow;
        tempStr = cif.getUdfName12();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG4") ? true : addRow;

        tempStr = cif.getUdfName21();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR13") ? true : addRow;
        tempStr = cif.getUdfName22();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR14") ? true : addRow;
        tempStr = cif.getUdfName23();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR15") ? true : addRow;
        tempStr = cif.getUdfName24();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR16") ? true : addRow;
        tempStr = cif.getUdfName25();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR17") ? true : addRow;
        tempStr = cif.getUdfName26();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR18") ? true : addRow;

        tempStr = cif.getUdfName27();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR19") ? true : addRow;
        tempStr = cif.getUdfName28();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR20") ? true : addRow;
        tempStr = cif.getUdfName29();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR21") ? true : addRow;
        tempStr = cif.getUdfName30();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR22") ? true : addRow;

        tempStr = cif.getUdfName31();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR23") ? true : addRow;
        tempStr = cif.getUdfName32();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR24") ? true : addRow;

        tempStr = cif.getUdfName21();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR13") ? true : addRow;
        tempStr = cif.getUdfName22();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR14") ? true : addRow;
        tempStr = cif.getUdfName23();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR15") ? true : addRow;
        tempStr = cif.getUdfName24();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR16") ? true : addRow;
        tempStr = cif.getUdfName25();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR17") ? true : addRow;
        tempStr = cif.getUdfName26();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR18") ? true : addRow;

        tempStr = cif.getUdfName27();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR19") ? true : addRow;
        tempStr = cif.getUdfName28();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR20") ? true : addRow;
        tempStr = cif.getUdfName29();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR21") ? true : addRow;
        tempStr = cif.getUdfName30();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR22") ? true : addRow;

        tempStr = cif.getUdfName31();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR23") ? true : addRow;
        tempStr = cif.getUdfName32();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR24") ? true : addRow;

        // Date fields are read only when a date pattern is supplied; without one they are skipped
        // entirely, whereas handleUserProps attempts them regardless.
        if (dateFormat != null) {
            tempStr = cif.getUdfName9();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE1", dateFormat) ? true : addRow;
            tempStr = cif.getUdfName10();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE2", dateFormat) ? true : addRow;

            tempStr = cif.getUdfName19();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE3", dateFormat) ? true : addRow;
            tempStr = cif.getUdfName20();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE4", dateFormat) ? true : addRow;

            tempStr = cif.getUdfName33();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE5", dateFormat) ? true : addRow;
            tempStr = cif.getUdfName34();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE6", dateFormat) ? true : addRow;
            tempStr = cif.getUdfName35();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE7", dateFormat) ? true : addRow;
            tempStr = cif.getUdfName36();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE8", dateFormat) ? true : addRow;

            tempStr = cif.getUdfName43();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE9", dateFormat) ? true : addRow;
            tempStr = cif.getUdfName44();
            addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE10", dateFormat) ? true : addRow;
        }
        // The row is written only if at least one field got a value, so a workstation without
        // custom fields gets no empty Workstation_Fields row.
        if (addRow) {
            if (isUpdate) {
                dObject.updateRow(row1);
            } else {
                dObject.addRow(row1);
            }
        }
    }

    /**
     * Returns the string data
     *
     * @param v Holds the data
     * @return String
     */
    private String getStringData(Vector v) throws Exception {
        // Joins the cells with commas, with no quoting or escaping, and a null cell appears as
        // "null". Example: ["a","b",null] gives "a,b,null"; a null Vector gives "".
        StringBuffer sb = new StringBuffer();
        if (v == null) {
            return "";
        }
        int size = v.size();
        for (int i = 0; i < size; i++) {
            String data = (String) v.get(i);
            if (i != 0) {
                sb.append(",");
            }
            sb.append(data);
        }
        return sb.toString();
    }

    /**
     * Handles User Properties
     *
     * @param cif Holds the form
     * @param dObject Holds the data
     * @param data Holds the data
     * @param dateFormat Holds the date format
     * @param isUpdate Indicates whether it is an update operation
     */
    public void handleUserProps(ConfirmAssetImportForm cif, DataObject dObject, Vector data, String dateFormat, boolean isUpdate) throws Exception {
        Row row1 = null;
        // The caller decides update versus insert: with isUpdate true dObject must already hold a
        // Resource_Fields row; otherwise a new row is keyed by the RESOURCEID of the Resources row
        // that handleAssetData adds.
        if (isUpdate) {
            row1 = dObject.getFirstRow("Resource_Fields");
        } else {
            row1 = new Row("Resource_Fields");
            row1.set("RESOURCEID", dObject.getFirstRow("Resources").get("RESOURCEID"));
        }

        // Same accumulation as in handleWorkstationUDF with the same field-to-column mapping, plus
        // form fields 37–42 mapped to UDF_LONG5–10.
        boolean addRow = false;
        String tempStr = cif.getUdfName3();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR1") ? true : addRow;
        tempStr = cif.getUdfName4();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR2") ? true : addRow;
        tempStr = cif.getUdfName5();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR3") ? true : addRow;
        tempStr = cif.getUdfName6();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR4") ? true : addRow;
        tempStr = cif.getUdfName7();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR5") ? true : addRow;
        tempStr = cif.getUdfName8();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR6") ? true : addRow;

        tempStr = cif.getUdfName1();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG1") ? true : addRow;
        tempStr = cif.getUdfName2();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG2") ? true : addRow;

        // Dates are attempted even with a null pattern; SimpleDateFormat then throws
        // NullPointerException, which addDateIfNeeded catches and logs, so the field is simply
        // left unset.
        tempStr = cif.getUdfName9();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE1", dateFormat) ? true : addRow;
        tempStr = cif.getUdfName10();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE2", dateFormat) ? true : addRow;

        tempStr = cif.getUdfName13();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR7") ? true : addRow;
        tempStr = cif.getUdfName14();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR8") ? true : addRow;
        tempStr = cif.getUdfName15();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR9") ? true : addRow;
        tempStr = cif.getUdfName16();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR10") ? true : addRow;
        tempStr = cif.getUdfName17();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR11") ? true : addRow;
        tempStr = cif.getUdfName18();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR12") ? true : addRow;

        tempStr = cif.getUdfName11();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG3") ? true : addRow;
        tempStr = cif.getUdfName12();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG4") ? true : addRow;

        tempStr = cif.getUdfName19();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE3", dateFormat) ? true : addRow;
        tempStr = cif.getUdfName20();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE4", dateFormat) ? true : addRow;

        tempStr = cif.getUdfName21();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR13") ? true : addRow;
        tempStr = cif.getUdfName22();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR14") ? true : addRow;
        tempStr = cif.getUdfName23();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR15") ? true : addRow;
        tempStr = cif.getUdfName24();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR16") ? true : addRow;
        tempStr = cif.getUdfName25();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR17") ? true : addRow;
        tempStr = cif.getUdfName26();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR18") ? true : addRow;

        tempStr = cif.getUdfName27();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR19") ? true : addRow;
        tempStr = cif.getUdfName28();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR20") ? true : addRow;
        tempStr = cif.getUdfName29();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR21") ? true : addRow;
        tempStr = cif.getUdfName30();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR22") ? true : addRow;

        tempStr = cif.getUdfName31();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR23") ? true : addRow;
        tempStr = cif.getUdfName32();
        addRow = addIfNeeded(tempStr, data, row1, "UDF_CHAR24") ? true : addRow;

        tempStr = cif.getUdfName33();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE5", dateFormat) ? true : addRow;
        tempStr = cif.getUdfName34();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE6", dateFormat) ? true : addRow;
        tempStr = cif.getUdfName35();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE7", dateFormat) ? true : addRow;
        tempStr = cif.getUdfName36();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE8", dateFormat) ? true : addRow;

        tempStr = cif.getUdfName37();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG5") ? true : addRow;
        tempStr = cif.getUdfName38();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG6") ? true : addRow;
        tempStr = cif.getUdfName39();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG7") ? true : addRow;
        tempStr = cif.getUdfName40();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG8") ? true : addRow;
        tempStr = cif.getUdfName41();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG9") ? true : addRow;
        tempStr = cif.getUdfName42();
        addRow = addLongIfNeeded(tempStr, data, row1, "UDF_LONG10") ? true : addRow;

        tempStr = cif.getUdfName43();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE9", dateFormat) ? true : addRow;
        tempStr = cif.getUdfName44();
        addRow = addDateIfNeeded(tempStr, data, row1, "UDF_DATE10", dateFormat) ? true : addRow;
        // An existing row is written back only if a value was set; a new row is added only if it
        // holds at least one value.
        if (addRow) {
            if (isUpdate) {
                dObject.updateRow(row1);
            } else {
                dObject.addRow(row1);
            }
        }
    }

    /**
     * Add the column if requires
     *
     * @param tempStr Holds the temp string
     * @param data Holds the data
     * @param row Holds the row
     * @param colName Holds the column name
     */
    public boolean addIfNeeded(String tempStr, Vector data, Row row, String colName) {
        logger.log(Level.INFO, "String : {0}, Row : {1}, ColName {2}", new Object[]{tempStr, row, colName});
        // Returns false for an unmapped column, null or "-1"; any other value must be numeric,
        // else NumberFormatException reaches the caller.
        if (tempStr == null || tempStr.equals("-1")) {
            return false;
        } else {
            int tempStrInt = Integer.parseInt(tempStr);
            System.out.println("tempStrInt " + tempStrInt + " data size " + data.size());
            // A column index beyond the end of a short CSV row returns false instead of failing.
            // Example: index "2" on cells ["a","b","c"] sets "c"; index "5" returns false. The
            // value is stored as is, so an empty cell writes an empty string and still counts as
            // set.
            if (tempStrInt < data.size())
            {
                String strData = (String) data.get(tempStrInt);
                row.set(colName, strData);
                return true;
            }
            return false;
        }
    }

    /**
     * Add the double value if needed
     *
     * @param tempStr Holds the temp string
     * @param data Holds the data
     * @param row Holds the row
     * @param colName Holds the column name
     */
    public boolean addDoubleIfNeeded(String tempStr, Vector data, Row row, String colName) {
        if (tempStr == null || tempStr.equals("-1")) {
            return false;
        } else {
            // Same index rules as addIfNeeded: unmapped or beyond the row end returns false.
            int tempStrInt = Integer.parseInt(tempStr);
            if (tempStrInt < data.size())
            {
                String strData = (String) data.get(tempStrInt);
                try {
                    // Double parsing ignores surrounding whitespace and accepts forms like "1e3";
                    // text such as "1,200" or "$5" throws NumberFormatException, which is logged,
                    // leaving the column unchanged and returning false.
                    row.set(colName, new Double(strData));
                    return true;
                } catch (NumberFormatException nume) {
                    logger.log(Level.SEVERE, "Invalid numeric format for numeric field {0} : {1}", new Object[]{colName, strData});
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Add the Long value if needed
     *
     * @param tempStr Holds the temp string
     * @param data Holds the data
     * @param row Holds the row
     * @param colName Holds the column name
     */
    public boolean addLongIfNeeded(String tempStr, Vector data, Row row, String colName) {
        if (tempStr == null || tempStr.equals("-1")) {
            return false;
        } else {
            // Same index rules as addIfNeeded.
            int tempStrInt = Integer.parseInt(tempStr);
            if (tempStrInt < data.size())
            {
                String strData = (String) data.get(Integer.parseInt(tempStr));
                try {
                    // new Long accepts only an optional sign and digits, so "42" stores 42 while "
                    // 42" or "4.2" fail, are logged and return false.
                    row.set(colName, new Long(strData));
                    return true;
                } catch (NumberFormatException nume) {
                    logger.log(Level.SEVERE, "Invalid numeric format for numeric field {0} : {1}", new Object[]{colName, strData});
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Add the date if needed
     *
     * @param tempStr Holds the temp string
     * @param data Holds the data
     * @param row Holds the row
     * @param colName Holds the column name
     * @param dateFormat Holds the date format
     */
    private boolean addDateIfNeeded(String tempStr, Vector data, Row row, String colName, String dateFormat) {
        if (tempStr == null || tempStr.equals("-1")) {
            return false;
        } else {
            // Same index rules as addIfNeeded.
            int tempStrInt = Integer.parseInt(tempStr);
            if (tempStrInt < data.size())
            {
                String strData = (String) data.get(Integer.parseInt(tempStr));
                try {
                    // The cell is parsed twice, once for the log entry and once for the stored
                    // value; a parse failure in the log call already jumps to the catch.
                    logger.log(Level.INFO, "Date is : {0}, {1}", new Object[]{strData, new SimpleDateFormat(dateFormat).parse(strData)});
                    // A default SimpleDateFormat is lenient, reads the text in the JVM default
                    // time zone and may ignore text after the matched pattern; the result is
                    // stored as epoch milliseconds. Any failure, including a null or invalid
                    // pattern, is logged and returns false.
                    long date = new SimpleDateFormat(dateFormat).parse(strData).getTime();
                    row.set(colName, new Long(date));
                    return true;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while parsing date field for column {0} : {1} :  {2}.", new Object[]{colName, strData, e.toString()});
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Returns the domain id
     *
     * @param domainName Holds the domain name
     * @return Long
     */
    public Long getDomainId(String domainName) throws Exception {
        // Asset imports come through this overload, so a missing domain is created only for users
        // with the SDAdmin role.
        return getDomainId(domainName, false);
    }

    /**
     * Returns the domain id
     *
     * @param domainName Holds the domain name
     * @param isUserImport Indicates whether it is user import operation
     * @return Long
     */
    public Long getDomainId(String domainName, Boolean isUserImport) throws Exception {
        Long domainId = null;
        // A null or blank name returns null without any lookup.
        if (domainName == null || "".equals(domainName.trim()))
        {
        } else {
            DataObject domainDO = AssetUtil.getInstance().getDomainInfo(domainName);
            // An unknown domain is created, stored in upper case, when the user has SDAdmin or the
            // call is for a user import; otherwise the empty lookup result yields null. Example:
            // "corp" is saved as "CORP".
            if (domainDO.isEmpty() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || isUserImport)) {
                DataObject domDO = ResourcesUtil.getInstance().constructDataObject();
                Row domainRow = new Row("DomainInfo");
                domainRow.set("DOMAINNAME", domainName.toUpperCase());
                domDO.addRow(domainRow);
                domainDO = ResourcesUtil.getInstance().add(domDO);
            }
            if (domainDO.containsTable("DomainInfo")) {
                Row domRow = domainDO.getFirstRow("DomainInfo");
                domainId = (Long) domRow.get("DOMAINID");
            }
        }
        return domainId;
    }

    /**
     * Sets Workstation Data
     *
     * @param dObject Holds the data
     * @param data Holds the data
     * @param cif Holds the form
     * @param request Holds the HttpServletRequest object
     * @return DataObject
     */
    public DataObject setWorkstationData(DataObject dObject, Vector data, ConfirmAssetImportForm cif, HttpServletRequest request) throws Exception {
        boolean addRow = false;
        Row resourceRow = null;
        Row systemRow = null;
        Row osRow = null;
        Row proRow = null;
        Row memory = null;
        Row network = null;
        Row hdd = null;
        Row kboard = null;
        Row mouse = null;

        boolean updateResources = false;
        boolean updateSystem = false;
        boolean updateOperatingSystem = false;
        boolean updateProcessorInfo = false;
        boolean updateMemoryInfo = false;
        boolean updateNetworkInfo = false;
        boolean updateHardDiskInfo = false;
        boolean updateKeyBoardInfo = false;
        boolean updateMouseInfo = false;

        // A new resource starts In Store; an existing one keeps its current state.
        Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        if (dObject.containsTable("Resources")) {
            resourceRow = dObject.getFirstRow("Resources");
            updateResources = true;
        } else {
            resourceRow = new Row("Resources");
            resourceRow.set("RESOURCESTATEID", resourceStateId);
        }
        // A new SystemInfo row takes WORKSTATIONID from the resource row's RESOURCEID, and each
        // hardware row below copies that WORKSTATIONID, so all rows of a new workstation share the
        // resource's key. Existing rows are reused, so a re-import updates them in place.
        if (dObject.containsTable("SystemInfo")) {
            systemRow = dObject.getFirstRow("SystemInfo");
            updateSystem = true;
        } else {
            systemRow = new Row("SystemInfo");
            systemRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
        }
        if (dObject.containsTable("OsInfo")) {
            osRow = dObject.getFirstRow("OsInfo");
            updateOperatingSystem = true;
        } else {
            osRow = new Row("OsInfo");
            osRow.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }
        if (dObject.containsTable("ProcessorInfo")) {
            proRow = dObject.getFirstRow("ProcessorInfo");
            updateProcessorInfo = true;
        } else {
            proRow = new Row("ProcessorInfo");
            proRow.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }
        if (dObject.containsTable("MemoryInfo")) {
            memory = dObject.getFirstRow("MemoryInfo");
            updateMemoryInfo = true;
        } else {
            memory = new Row("MemoryInfo");
            memory.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }
        if (dObject.containsTable("NetworkInfo")) {
            network = dObject.getFirstRow("NetworkInfo");
            updateNetworkInfo = true;
        } else {
            network = new Row("NetworkInfo");
            network.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }
        if (dObject.containsTable("HardDiskInfo")) {
            hdd = dObject.getFirstRow("HardDiskInfo");
            updateHardDiskInfo = true;
        } else {
            hdd = new Row("HardDiskInfo");
            hdd.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }
        if (dObject.containsTable("KeyboardInfo")) {
            kboard = dObject.getFirstRow("KeyboardInfo");
            updateKeyBoardInfo = true;
        } else {
            kboard = new Row("KeyboardInfo");
            kboard.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }
        if (dObject.containsTable("MouseInfo")) {
            mouse = dObject.getFirstRow("MouseInfo");
            updateMouseInfo = true;
        } else {
            mouse = new Row("MouseInfo");
            mouse.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
        }

        // The workstation name goes to both SystemInfo and Resources, and the IP address column
        // below likewise fills both NetworkInfo and the Resources IP list.
        String tempStr = cif.getWsName();
        addRow = addIfNeeded(tempStr, data, systemRow, "WORKSTATIONNAME");
        addRow = addIfNeeded(tempStr, data, resourceRow, "RESOURCENAME");

        tempStr = cif.getServiceTag();
        addRow = addIfNeeded(tempStr, data, systemRow, "SERVICETAG");

        tempStr = cif.getWsModel();
        addRow = addIfNeeded(tempStr, data, systemRow, "MODEL");
        // model and manufacturer are raw cell values, null when unmapped or beyond the row end,
        // and drive the product resolution below.
        String model = getStringData(tempStr, data);

        tempStr = cif.getWsManufacturer();
        addRow = addIfNeeded(tempStr, data, systemRow, "MANUFACTURER");
        String manufacturer = getStringData(tempStr, data);

        tempStr = cif.getOsName();
        addRow = addIfNeeded(tempStr, data, osRow, "OSNAME");

        tempStr = cif.getProcessorTypeForImport();
        addRow = addIfNeeded(tempStr, data, proRow, "CPUNAME");

        tempStr = cif.getProcessorSpeedForImport();
        addRow = addIfNeeded(tempStr, data, proRow, "SPEED");

        tempStr = cif.getMemoryCapacity();
        addRow = addIfNeeded(tempStr, data, memory, "TOTALMEMORY");

        tempStr = cif.getIpAddressForImport();
        addRow = addIfNeeded(tempStr, data, network, "IPADDRESS");
        addRow = addIfNeeded(tempStr, data, resourceRow, "IPADDRESSES");

        tempStr = cif.getHddModel();
        addRow = addIfNeeded(tempStr, data, hdd, "MODELNUMBER");
        tempStr = cif.getHddSerialNumber();
        addRow = addIfNeeded(tempStr, data, hdd, "SERIALNUMBER");
        tempStr = cif.getHddCapacity();
        addRow = addIfNeeded(tempStr, data, hdd, "CAPACITY");
        tempStr = cif.getKeyboardType();
        addRow = addIfNeeded(tempStr, data, kboard, "KEYBOARDTYPE");
        tempStr = cif.getMouseType();
        addRow = addIfNeeded(tempStr, data, mouse, "MOUSETYPE");

        // Resolve the product from the model, falling back to the unknown workstation product
        String defaultType =  AssetUtil
                                .getInstance().getEditedProductType("Workstation");
        // The Workstation product type id is looked up once and passed to both product lookups
        // below.
        Long componentTypeId = AssetUtil
                .getInstance().getComponentTypeId(defaultType);
        Long componentId = null;
        // A missing, blank or "-" model maps to the "Unknown Workstation" product, applied only
        // when SystemInfo is new so an existing workstation keeps its product. A real model sets
        // the product in both cases and flags the system as a server when the product's type
        // equals the edited Server type name, ignoring case.
        if (model == null || model.trim().equals("") || model.trim().equals("-")) {
            componentId = AssetUtil
                    .getInstance().getComponentDefIdForDiscovery("Unknown Workstation", manufacturer, componentTypeId);
            if (!updateSystem) {
                resourceRow.set("COMPONENTID", componentId);
            }
        } else {
            componentId = AssetUtil
                    .getInstance().getComponentDefIdForDiscovery(model, manufacturer, componentTypeId);
            resourceRow.set("COMPONENTID", componentId);
            String compType = AssetUtil
                    .getInstance().getComponentType(componentId);

            if (compType != null && (AssetUtil
                                .getInstance().getEditedProductType("Server")).equalsIgnoreCase(compType)) {
                systemRow.set("ISSERVER", Boolean.TRUE);
            }
        }
        // Every hardware row is added or updated even when none of its columns were mapped, so a
        // new workstation gets a row in each of these tables.
        if (updateResources) {
            dObject.updateRow(resourceRow);
        } else {
            dObject.addRow(resourceRow);
        }
        if (updateSystem) {
            dObject.updateRow(systemRow);
        } else {
            dObject.addRow(systemRow);
        }
        if (updateOperatingSystem) {
            dObject.updateRow(osRow);
        } else {
            dObject.addRow(osRow);
        }
        if (updateProcessorInfo) {
            dObject.updateRow(proRow);
        } else {
            dObject.addRow(proRow);
        }
        if (updateMemoryInfo) {
            dObject.updateRow(memory);
        } else {
            dObject.addRow(memory);
        }
        if (updateNetworkInfo) {
            dObject.updateRow(network);
        } else {
            dObject.addRow(network);
        }
        if (updateHardDiskInfo) {
            dObject.updateRow(hdd);
        } else {
            dObject.addRow(hdd);
        }
        if (updateKeyBoardInfo) {
            dObject.updateRow(kboard);
        } else {
            dObject.addRow(kboard);
        }
        if (updateMouseInfo) {
            dObject.updateRow(mouse);
        } else {
            dObject.addRow(mouse);
        }

        // Domain handling uses the one-argument getDomainId, so only SDAdmin users can create a
        // new domain here; an unresolved domain leaves SystemInfoDomain unchanged.
        tempStr = cif.getDomain();
        if (tempStr == null || tempStr.equals("-1")) { // Checking whether the user has mentioned any domain
        } else {
            String domainName = getStringData(tempStr, data);
            Long domainId = getDomainId(domainName);
            if (domainId != null) {
                boolean addSystemDomainRow = false;
                Row systemDomainRow = null;
                if (dObject.containsTable("SystemInfoDomain")) {

                    systemDomainRow = dObject.getFirstRow("SystemInfoDomain");
                } else {
                    systemDomainRow = new Row("SystemInfoDomain");
                    // A new SystemInfoDomain row is keyed by the same WORKSTATIONID as the other
                    // workstation rows.
                    systemDomainRow.set("WORKSTATIONID", systemRow.get("WORKSTATIONID"));
                    addSystemDomainRow = true;
                }
                systemDomainRow.set("DOMAINID", domainId);
                if (addSystemDomainRow) {
                    dObject.addRow(systemDomainRow);
                } else {
                    dObject.updateRow(systemDomainRow);
                }
            }
        }
        return dObject;
    }

    /**
     * Gets the Site Id
     *
     * @param siteName Holds the site name
     * @return Long
     */
    public Long getSiteIdForImport(String siteName) throws Exception {
        Long siteId = null;
        logger.log(Level.INFO, "==siteName=" + siteName);
        // Under an MSP license the site name is ignored and the id stored under CSV_MSP_SITEID in
        // the thread-local map is returned, null if none was stored.
        if (ServiceDeskUtil
                 .getInstance().isMSPLicense()) {
            Map map = MSPThreadLocal.get();
            logger.log(Level.INFO, "returning mspsite as" + map.get(CSV_MSP_SITEID));
            return (Long) map.get(CSV_MSP_SITEID);
        }
        // A null or blank name returns null, meaning the asset is placed in no site.
        if (siteName == null || "".equals(siteName.trim())) {// Checking whether the user has assigned the asset to any site so that it can be left to not in any site
        } else {
            siteId = AssetUtil
                    .getInstance().getSiteId(siteName);
            logger.log(Level.INFO, "site Id =" + siteId + "==siteName=" + siteName);
            // An unknown site name is added through CSVUtil.addSite; a known site id is passed to
            // SiteUtil.autoActivateSite before being returned.
            if (siteId == null) {
                siteId = CSVUtil
                         .getInstance().addSite(siteName);
            }
            else{
                SiteUtil.getInstance().autoActivateSite(siteId);
            }
        }
        return siteId;
    }

    /**
     * Gets the Department Id
     *
     * @param deptName Holds the department name
     * @param siteName Holds the site name
     * @return Long
     */
    public Long getDeptIdForImport(String deptName, String siteName) throws Exception {
        Long deptId = null;
        // A null or blank name returns null with no lookup.
        if (deptName == null || "".equals(deptName.trim())) { // Checking whether the user wants to leave the department to none
        } else {
            DataObject deptDO1 = AssetUtil
                    .getInstance().getDepartmentDO(deptName, siteName);
            // A department found for this name and site is reactivated when marked deleted, and
            // that change is persisted at once.
            if (deptDO1.containsTable("DepartmentDefinition")) {
                Row deptRow = deptDO1.getFirstRow("DepartmentDefinition");
                deptId = (Long) deptRow.get("DEPTID");
                if (deptId != null) {
                    Boolean isDeleted = (Boolean) deptRow.get("ISDELETED");
                    if (isDeleted) {
                        deptRow.set("ISDELETED", Boolean.FALSE);
                        deptDO1.updateRow(deptRow);
                        ResourcesUtil.getInstance().update(deptDO1);
                    }
                }
            }
            System.out.println("deptid==" + deptId);
            System.out.println("siteName==" + siteName);
            // Without a site the result is replaced by a name-only lookup, which throws when the
            // name exists under several sites and none of them is site-less.
            if (siteName == null || "".equals(siteName.trim())) { // Checking whether site has been issued as none
                deptId = getDeptId(deptName);
                System.out.println("deptId bool if check" + deptId);
            }
            Long siteId = null;
            // Creation happens only with the CreateDept role: the department is added as a CI of
            // the Department CI type and placed in the named site, which getSiteIdForImport may
            // itself create. Without the role an unknown department stays null.
            if (deptId == null && ServiceDeskUtil
                     .getInstance().isUserContainsRole("CreateDept")) { // Auto department creation
                if (siteName != null) {
                    siteId = getSiteIdForImport(siteName);
                }
                Long ciTypeId = CMDBUtil
                        .getInstance().getCITypeId(CMDBUtil
                                .getInstance().getEditedCIType("Department"));
                DepartmentDefForm ciForm = new DepartmentDefForm();
                ciForm.setCiTypeId(ciTypeId.toString());
                ciForm.setCiName(deptName);
                ciForm.setDepartmentName(deptName);
                if (siteId != null) {
                    ciForm.setLocation(siteId.toString());
                }
                DataObject deptDO = CMDBUtil
                        .getInstance().handleAddCI(ciForm);
                if (deptDO != null && deptDO.containsTable("DepartmentDefinition")) {
                    Row newDeptRow = deptDO.getFirstRow("DepartmentDefinition");
                    deptId = (Long) newDeptRow.get("DEPTID");
                }
            }
        }

        return deptId;
    }

    /**
     * Gets the Owner Details
     *
     * @param userFullName Holds the user name
     * @param deptName Holds the department name
     * @param siteName Holds the site name
     * @return Properties
     */
    public Properties getOwnerDetails(String userFullName, String deptName, String siteName) throws Exception {
        // Unlike getOwnerProperty this never sets DEPT_SITE_ID, and it returns an empty Properties
        // when neither a user name nor a department name is given.
        logger.log(Level.INFO, "userFullName ::" + userFullName + "  deptName  ::" + deptName + " siteName  ::" + siteName);
        Properties ownerProp = new Properties();
        Long userId = null;
        Long deptId = null;

        // User, Dept, Site combination
        if (deptName != null && !deptName.equals("")) {
            Criteria cr1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), (java.lang.Object) (deptName), 0, false);
            DataObject deptDo = DataAccessUtil.getInstance().get("DepartmentDefinition", cr1);
            logger.log(Level.INFO, "deptDo ::" + deptDo);
            // Several departments of that name and a null user name: the department in the site
            // named siteName wins, the last match if more than one; an unknown site or no match
            // fails the row. An empty-string user name skips this case, and the single-department
            // branch below then takes the first match.
            if (!deptDo.isEmpty() && deptDo.size("DepartmentDefinition") > 1 && userFullName == null) {

                Boolean isSiteAvail = false;
                Long siteID = AssetUtil.getInstance().getSiteId(siteName);
                if (siteID != null) {
                    Iterator deptItr = deptDo.getRows("DepartmentDefinition");
                    while (deptItr.hasNext()) {
                        Row deptRow = (Row) deptItr.next();
                        if (siteID.equals((Long) deptRow.get("SITEID"))) {
                            isSiteAvail = true;
                            deptId = (Long) deptRow.get("DEPTID");
                        }
                    }
                }
                if (!isSiteAvail) {
                    throw new Exception("The department '" + deptName + "' is presented in more than one site, So please add this asset manually.");
                }
            } else if (!deptDo.isEmpty() && userFullName != null && !userFullName.equals("")) {

                // The requester is first looked up within the named department; failing that, by
                // name alone, where one match gives the user and that user's department, several
                // matches fail the row, and none creates a requester only with the CreateRequester
                // role.
                DataObject userDo = AssetUtil.getInstance().getRequesterId(userFullName, deptName, null, null);
                if (userDo.isEmpty()) {
                    userDo = AssetUtil.getInstance().getRequesterId(userFullName);
                    if (!userDo.isEmpty() && userDo.size("AaaUser") > 1) { // Checking whether more than one requester has the same name
                        throw new Exception("More than one user available with the same name (" + userFullName + "),So please add this asset manually.");
                    } else if (!userDo.isEmpty() && userDo.size("AaaUser") == 1) // If there is single user available
                    {
                        userId = (Long) userDo.getFirstValue("AaaUser", "USER_ID");
                        DataObject userDeptDO = AssetUtil.getInstance().getUserDepartment(userId, null);
                        if (userDeptDO.containsTable("DepartmentDefinition")) {
                            Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
                            deptId = (Long) deptRow.get("DEPTID");
                        }
                    } else if (userDo.isEmpty() && ServiceDeskUtil
                             .getInstance().isUserContainsRole("CreateRequester")) // auto requester creation
                    {
                        userId = getUserID(userFullName, deptName, null);
                    } else if (userDo.isEmpty() && !ServiceDeskUtil
                             .getInstance().isUserContainsRole("CreateRequester")) { // creation is unpermitted
                        throw new Exception("you do not have a privileges to add a user (" + userFullName + ").");
                    }

                } else {
                    // A match inside the department gives both the user and the department from
                    // that lookup.
                    userId = (Long) userDo.getFirstValue("AaaUser", "USER_ID");
                    if (userDo.containsTable("DepartmentDefinition")) {
                        deptId = (Long) userDo.getFirstValue("DepartmentDefinition", "DEPTID");
                    }
                }
            } else if (!deptDo.isEmpty()) { // Department is issued as Single,add this asset to the department
                deptId = (Long) deptDo.getFirstValue("DepartmentDefinition", "DEPTID");
            } else if (deptDo.isEmpty()) { // No Department is available then try to populate User as appended by department
                if (userFullName != null && !userFullName.equals("")) {
                    DataObject userDo = AssetUtil.getInstance().getRequesterId(userFullName);
                    if (!userDo.isEmpty() && userDo.size("AaaUser") > 1) { // Checking whether more than one requester has the same name
                        throw new Exception("More than one user available with the same name (" + userFullName + "),So please add this asset manually.");
                    } else if (!userDo.isEmpty() && userDo.size("AaaUser") == 1) // If there is single user available
                    {
                        userId = (Long) userDo.getFirstValue("AaaUser", "USER_ID");
                    } else if (ServiceDeskUtil
                             .getInstance().isUserContainsRole("CreateRequester")) // auto requester creation
                    {
                        userId = getUserID(userFullName, deptName, null);
                    } else if (!ServiceDeskUtil
                             .getInstance().isUserContainsRole("CreateRequester")) { // creation is unpermitted

                        throw new Exception("you do not have a privileges to add a user (" + userFullName + ").");
                    }
                } else { // No user name is available
                    deptId = getDeptIdForImport(deptName, null);
                }

            }

            if (userId != null) {
                ownerProp.setProperty("USER_ID", userId + "");
            }
            if (deptId != null) {
                ownerProp.setProperty("DEPT_ID", deptId + "");
            }
            return ownerProp;
        }
        // User only
        else if (userFullName != null && !userFullName.equals("")) {
            DataObject userDo = AssetUtil.getInstance().getRequesterId(userFullName);
            if (!userDo.isEmpty() && userDo.size("AaaUser") > 1) { // Checking whether more than one requester has the same name
                throw new Exception("More than one user available with the same name (" + userFullName + "),So please add this asset manually.");
            } else if (!userDo.isEmpty()) // If there is single user available
            {
                userId = (Long) userDo.getFirstValue("AaaUser", "USER_ID");
                DataObject userDeptDO = AssetUtil.getInstance().getUserDepartment(userId, null);
                if (userDeptDO.containsTable("DepartmentDefinition")) {
                    Row deptRow = userDeptDO.getFirstRow("DepartmentDefinition");
                    deptId = (Long) deptRow.get("DEPTID");
                }
            } else if (ServiceDeskUtil
                     .getInstance().isUserContainsRole("CreateRequester")) // auto requester creation
            {
                userId = getUserID(userFullName, null, null);
            } else if (!ServiceDeskUtil
                     .getInstance().isUserContainsRole("CreateRequester")) { // creation is unpermitted

                throw new Exception("you do not have a privileges to add a user (" + userFullName + ").");
            }
        }
        if (userId != null) {
            ownerProp.setProperty("USER_ID", userId + "");
        }
        if (deptId != null) {
            ownerProp.setProperty("DEPT_ID", deptId + "");
        }
        return ownerProp;
    }

    /**
     * Gets the User id
     *
     * @param userFullName Holds the user name
     * @param departmentName Holds the Department name
     * @param siteName Holds the site name
     * @return Long
     */
    private Long getUserID(String userFullName, String departmentName, String siteName) throws Exception {

        // Creates a requester through the user API with the given name and, when resolvable, a
        // department; getDeptIdForImport may itself create that department. The acting user is the
        // current thread's user id.
        Long toReturnID = null;
        Long deptId = null;
        if (departmentName != null) {
              deptId= getDeptIdForImport(departmentName, siteName);
        }
        JSONObject userInputData = null;
        userInputData = new JSONObject();
        userInputData.put("name", userFullName);
        if(deptId!=null){
            userInputData.put("department", new JSONObject().put("id", deptId));
        }
        APIRequest apiRequest = null;
        userInputData.put("dataFrom", "csvImport");
        apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD,
                userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
        // On success the new id is read from the "user" object of the add result; on failure the
        // first error message is logged and an exception aborts this CSV row.
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONObject status = apiRequest.er.getResultJSON(EntityOperation.ADD);
            JSONObject userResponseJSON = (JSONObject) status.opt("user");
            toReturnID = userResponseJSON.getLong("id");
            return toReturnID;
        }
        logger.log(Level.INFO, "User add failed in Asset csv Import");
        logger.log(Level.INFO, "Error while adding user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages"));
        throw new Exception("Exception occured while adding user");

    }

    /**
     * Gets the User id for Import
     *
     * @param userFullName Holds the user name
     * @param deptName Holds the Department name
     * @param siteName Holds the site name
     * @return Long
     */
    public Long getUserIdForImport(String userFullName, String deptName, String siteName) throws Exception {
        Long userId = null;
        // The lookup widens step by step: name, department and site first; then, if no site was
        // given, name and department with an empty site (check 1); then, if no department was
        // given, name alone (check 2). If still nothing matches and the CreateRequester role is
        // present, a requester is created.
        DataObject userObject = AssetUtil.getInstance().getRequesterId(userFullName, deptName, siteName, "CSVAssetUtil");
        int check = 0;

        boolean isEmptySite = (siteName == null) || (siteName != null && "".equals(siteName.trim()));
        if (userObject.isEmpty() && isEmptySite) {// No site has been provided
            userObject = AssetUtil.getInstance().getRequesterId(userFullName, deptName, "", "CSVAssetUtil");
            check = 1;
        }
        boolean isEmptyDept = (deptName == null) || (deptName != null && "".equals(deptName.trim()));
        if (userObject.isEmpty() && isEmptyDept) {// No department has been provided
            userObject = AssetUtil.getInstance().getRequesterId(userFullName, null, null, "CSVAssetUtil");
            check = 2;
        }
        if (userObject.isEmpty() && ServiceDeskUtil
                 .getInstance().isUserContainsRole("CreateRequester")) {

            userId = getUserID(userFullName, deptName, siteName);
            // After creating a requester the lookup result is cleared so the ambiguity check below
            // is skipped.
            userObject = null;
        }
        logger.log(Level.INFO, "UserDO size : {0}", userObject == null ? 0 : userObject.size("AaaUser"));

        // More than one matching user aborts the row, with a message chosen by which widening step
        // produced the match.
        if (userObject != null && userObject.size("AaaUser") > 1) { // Ambiguity occurs
            if (check == 1) {
                throw new Exception("There are same User,Department combination under different Sites,So please provide site to which this asset is associated.");
            } else if (check == 1) {
                throw new Exception("There are same multiple Users with same name under same department,So please provide site to which this asset is to be associated.");
            } else if (check == 2) {
                throw new Exception("There multiple Users with same name and having no department,So please provide appropriate data so that user can be diffrentiated.");
            }
        }
        System.out.println("##### User : " + userFullName + "  userID - " + userId);
        return userId;
    }

    /**
     * sets the Site
     *
     * @param dObject Holds the data
     * @param data Holds the data
     * @param cif Holds the form
     * @param deptSiteId Holds the id of site
     */
    public void setSite(DataObject dObject, Vector data, ConfirmAssetImportForm cif, String deptSiteId) throws Exception {
        Row locationRow = null;
        boolean addRow = false;
        Long siteId = null;
        String retainUserSiteToAsset = cif.getRetainUserSiteToAsset();
        logger.log(Level.INFO, "retainUserSiteToAsset:: {0}", retainUserSiteToAsset);
        // An existing ResourceLocation row keeps its current SITEID unless a site is resolved
        // below; a new row starts with no site.
        if (dObject.containsTable("ResourceLocation")) {
            locationRow = dObject.getFirstRow("ResourceLocation");
            siteId = (Long) locationRow.get("SITEID");
        } else {
            locationRow = new Row("ResourceLocation");
            Row resourceRow = dObject.getFirstRow("Resources");
            locationRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
            addRow = true;
        }

        String tempStr = cif.getSite();
        logger.log(Level.INFO, "siteId 1 name:: {0}", siteId);
        logger.log(Level.INFO, "deptSiteId name:: {0}", deptSiteId);

        cif.getOwnerName();
        cif.getDept();
        // With the retain flag, a real department site id from getOwnerProperty wins; otherwise,
        // as without the flag, the site cell is resolved by name, which may create a site, and an
        // empty cell resets the site to null. An unmapped site column keeps the current site.
        if (retainUserSiteToAsset != null) {
            if (deptSiteId != null && !("null".equals(deptSiteId) )){
                siteId = Long.valueOf(deptSiteId);
            }else {
                String strData = null;
                if (tempStr == null || tempStr.equals("-1")) {
                } else {
                    strData = (String) data.get(Integer.parseInt(tempStr));
                }
                if (strData != null) {
                    logger.log(Level.INFO, "site name:: {0}", strData);
                    siteId = getSiteIdForImport(strData);
                }
            }
        } else {
            String strData = null;
            if (tempStr == null || tempStr.equals("-1")) {
            } else {
                strData = (String) data.get(Integer.parseInt(tempStr));
            }
            if (strData != null) {
                logger.log(Level.INFO, "site name:: {0}", strData);
                siteId = getSiteIdForImport(strData);
            }
        }
        logger.log(Level.INFO, "siteId name:: {0}", siteId);
        locationRow.set("SITEID", siteId);
        // A new row gets "-" as LOCATION because setLocation did not add one.
        if (addRow) {

            locationRow.set("LOCATION", "-");
            dObject.addRow(locationRow);
        } else {
            dObject.updateRow(locationRow);
        }
    }

    /**
     * sets the Location
     *
     * @param dObject Holds the data
     * @param data Holds the data
     * @param cif Holds the form
     */
    public void setLocation(DataObject dObject, Vector data, ConfirmAssetImportForm cif) throws Exception {
        Row locationRow = null;
        boolean addRow = false;
        // Shares the ResourceLocation row with setSite; when the location column gives no value,
        // nothing is added or updated here.
        if (dObject.containsTable("ResourceLocation")) {
            locationRow = dObject.getFirstRow("ResourceLocation");
        } else {
            locationRow = new Row("ResourceLocation");
            Row resourceRow = dObject.getFirstRow("Resources");
            locationRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
            addRow = true;
        }

        String tempStr = cif.getLocation();
        boolean isDataAvble = addIfNeeded(tempStr, data, locationRow, "LOCATION");
        if (isDataAvble) {
            if (addRow) {

                dObject.addRow(locationRow);
            } else {
                dObject.updateRow(locationRow);
            }
        }
    }

    /**
     * Returns the string data
     *
     * @param tempStr Holds the temp string
     * @param data Holds the data
     * @return String
     */
    private String getStringData(String tempStr, Vector data) throws Exception {
        String strData = null;
        // Same index rules as addIfNeeded but returns the cell itself, or null when unmapped or
        // beyond the row end.
        if (tempStr == null || tempStr.equals("-1")) {
        } else {
            int tempStrInt = Integer.parseInt(tempStr);
            if (tempStrInt < data.size())
            {
                strData = (String) data.get(tempStrInt);
            }
        }
        return strData;
    }

    /**
     * Gets the department Id
     *
     * @param deptName Holds the department name
     * @return Long
     */
    public Long getDeptId(String deptName) throws Exception {
        Long deptId = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        // Matches the name across all sites. With several matches the one without a site is taken,
        // otherwise an exception aborts the row; example, "IT" in two sites plus a site-less copy
        // yields the site-less id, while "IT" in two sites only throws. A single match is
        // reactivated and persisted if marked deleted; the multi-match path leaves ISDELETED as it
        // is.
        sqImpl.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), (Object) deptName, 0, false));
        DataObject deptDO = DataAccessUtil.getInstance().get(sqImpl);
        if (deptDO.containsTable("DepartmentDefinition")) {
            Row deptRow = deptDO.getFirstRow("DepartmentDefinition");
            if (deptDO.size("DepartmentDefinition") > 1) // Checking whether the department exists under more than one site
            {
                Row deptSiteNullRow = deptDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
                if (deptSiteNullRow == null) {
                    throw new Exception("There is same department under different Sites,So please provide site to which this asset belongs to.");
                }
                deptId = (Long) deptSiteNullRow.get("DEPTID");
            } else {
                deptId = (Long) deptRow.get("DEPTID");
                if (deptId != null) {
                    System.out.println("test the dept id1");
                    Boolean isDeleted = (Boolean) deptRow.get("ISDELETED");
                    if (isDeleted) { // Checking whether the department is alive
                        deptRow.set("ISDELETED", Boolean.FALSE);

                        deptDO.updateRow(deptRow);
                        System.out.println("1test the dept id inside bool if check");
                        ResourcesUtil.getInstance().update(deptDO);
                    }
                }
            }

        }
        return deptId;
    }

    /**
     * Validates whether a non-admin user has the permission to add the site, department, user, domain or vendor given in the csv.
     *
     * @param cif Holds the form
     * @param data Holds the data
     * @param loggedUserID Holds the logged in user id
     * @param request Holds the HttpServletRequest object
     */
    public void userRoleBaseCheck(ConfirmAssetImportForm cif, Vector data, Long loggedUserID, HttpServletRequest request) throws Exception {
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil
                .getSDAuthorizationUtil();
        System.out.println("sdpAuthUtil.isUserPermitted===" + sdpAuthUtil.isUserPermitted(request, "SDAdmin") + "=loggedUserID==getUserName=" + ServiceDeskUtil
                 .getInstance().getUserName(loggedUserID));
        boolean isNotInAnySiteTech = false;
        // The technician may work outside sites when lacking the "Restrict site access" role, or
        // having it together with "Resources not in any site" on an asset build or with
        // "ViewRequestsNotInAnySite".
        isNotInAnySiteTech = !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access");
        if (ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            logger.log(Level.INFO, "the tech is not in any site");
            isNotInAnySiteTech = true;
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            logger.log(Level.INFO, "the tech is not in any site");
            isNotInAnySiteTech = true;
        }
        // Administrators and ESM directory requests skip every check below.
        if (!sdpAuthUtil.isUserPermitted(request, "SDAdmin") && !MDHThreadLocal.isESMDirectory()) {
            Map userSiteMap = ServiceDeskUtil
                    .getInstance().getUserSites(loggedUserID);
            // Site check
            String otherMapTo = (String) request.getParameter("otherMapTo");
            String isAsset = (String) request.getParameter("isAsset");
            String tempSitestr = cif.getSite();
            String citempSitestr = cif.getCiSite();
            // The site value falls back to the CI site column and then, under MSP, to the
            // siteSelect request parameter.
            if ((tempSitestr == null || tempSitestr.equals("-1")) && (citempSitestr != null)) {
                tempSitestr = citempSitestr;
            }
            if (ServiceDeskUtil.getInstance().isMSPLicense() && (tempSitestr == null || tempSitestr.equals("-1"))) {
                tempSitestr = (String) request.getParameter("siteSelect");
            }
            String siteName = null;
            // && binds tighter than ||, so a null site value always fails, while "-1" fails only
            // for technicians restricted to sites.
            if (tempSitestr == null || tempSitestr.equals("-1") && !isNotInAnySiteTech) {
                throw new Exception("You are not Administrator please provide proper site option in csv file.");
            }
            Long csvSiteId = null;
            if (tempSitestr != null && !tempSitestr.equals("-1")) {
                // Under MSP with siteSelect "1" the site comes from the siteId request parameter
                // instead of the CSV cell.
                if (ServiceDeskUtil.getInstance().isMSPLicense() && request.getParameter("siteSelect").equals("1")) {
                    csvSiteId = new Long(request.getParameter("siteId"));
                    siteName = ServiceDeskUtil
                            .getInstance().getSiteName(csvSiteId);
                } else {
                    siteName = (String) data.get(Integer.parseInt(tempSitestr));
                    csvSiteId = AssetUtil
                            .getInstance().getSiteId(siteName);
                }
            }
            System.out.println("the siteName==" + siteName);
            if (csvSiteId == null && !isNotInAnySiteTech) {
                throw new Exception("You are not Administrator please provide proper site name in csv file.");
            } else if (tempSitestr != null && !tempSitestr.equals("-1") && !"".equals(siteName.trim()) && !userSiteMap.containsKey(csvSiteId)) {
                throw new Exception("As you are not Administrator, You dont have permission to add/update asset of other sites.");
            }

            // Department, user, domain and vendor checks run only when the otherMapTo parameter is
            // given or isAsset is "true".
            if ((otherMapTo == null || "null".equals(otherMapTo)) && (isAsset == null || !"true".equals(isAsset))) {
                return;
            }
            String tempDeptStr = cif.getDept();

            String deptName = null;
            if (tempDeptStr != null && tempDeptStr.equals("-1") && !isNotInAnySiteTech) {
                throw new Exception("You are not Administrator, Please provide department for this asset.");
            }
            if (tempDeptStr != null && !tempDeptStr.equals("-1")) {
                deptName = (String) data.get(Integer.parseInt(tempDeptStr));
            }
            System.out.println("the deptName==" + deptName);
            if ((deptName == null || "".equals(deptName.trim())) && !isNotInAnySiteTech) {
                throw new Exception("You are not Administrator, Please provide department for this asset.");
            }
            // Restricted technicians cannot import into a department that does not yet exist in
            // that site.
            Long deptID = AssetUtil.getInstance().getDepartmentId(deptName, siteName);
            logger.log(Level.INFO, "deptID==" + deptID + "=deptName=" + deptName);
            if (deptID == null && (deptName == null || !"".equals(deptName.trim())) && !isNotInAnySiteTech) {
                throw new Exception("You are not Administrator, creating new department permission is not there for this role.");
            }
            String tempUserStr = cif.getOwnerName();

            if (tempUserStr == null || tempUserStr.equals("-1")) { // Checking whether a user column has been mapped
                if (!isNotInAnySiteTech) {
                logger.log(Level.INFO, "Need to added the asset nouser/nodep/nosite/ for not in any site tech.");
                } 
            } else {
                String userName = null;
                if (tempUserStr != null && !tempUserStr.equals("-1")) { // Checking whether user has issued empty value
                    userName = (String) data.get(Integer.parseInt(tempUserStr));
                }
                if ("".equals(userName.trim()) || userName == null) {
                    if (!isNotInAnySiteTech) {
                        System.out.println("test the user2==" + userName);
                        logger.log(Level.INFO, "Need to added the asset nouser/nodep/nosite/ for not in any site tech.");
                    } else if (!"".equals(userName.trim()) || userName == null) {
                        logger.log(Level.INFO, "test the user=3=" + userName);
                        throw new Exception("You are not Administrator, creating new user permission is not there for this role.");
                    }

                } else {
                    System.out.println("test the user==" + userName);

                    // A user not found for that name, department and site needs the
                    // CreateRequester permission.
                    DataObject userObject = AssetUtil.getInstance().getRequesterId(userName, deptName, siteName);

                    if (userObject.isEmpty() && !sdpAuthUtil.isUserPermitted(request, "CreateRequester")) {// Users with the requester creation permission can add it
                        throw new Exception("You are not Administrator, creating new user permission is not there for this role.");
                    }
                }
                System.out.println("test the user=4=" + userName);

            }
            if (cif.getIsWorkstation() != null && "true".equals(cif.getIsWorkstation())) {
                String tempDomainStr = cif.getDomain();
                if (tempDomainStr == null || tempDomainStr.equals("-1")) { // Checking whether the user has mentioned any domain
                } else {
                    String domainName = getStringData(tempDomainStr, data);

                    if (domainName == null || "".equals(domainName.trim()))
                    {
                    } else {
                        // A domain not yet known requires the SDAccountAdmin role.
                        DataObject domainDO = AssetUtil.getInstance().getDomainInfo(domainName);
                        if (domainDO.isEmpty() && !ServiceDeskUtil
                                 .getInstance().isUserContainsRole("SDAccountAdmin")) { // Creating a new domain needs the account admin role
                            throw new Exception("You are not Administrator, Please provide department/site/user for this asset.");
                        }
                    }
                }
            }

            String tempVendorStr = cif.getVendorName();
            Long vendorId = null;
            if (tempVendorStr == null || tempVendorStr.equals("-1")) // Checking whether the user has mentioned any VendorName
            {
            } else {
                String strData = (String) data.get(Integer.parseInt(tempVendorStr));
                // A vendor unknown by name requires the AddingNewVendor permission; these checks
                // match the records that handleAssetData and getDomainId would otherwise create.
                vendorId = (Long) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), strData, 2, false), "ORG_ID");
                if (vendorId == null && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AddingNewVendor")) {
                    throw new Exception("You are not Administrator, creating new vendor permission is not there for this role.");
                }
            }

        }
    }

    /**
     * Returns the technician id
     *
     * @param name Holds the name
     * @return DataObject
     */
    public DataObject getTechId(String name) throws Exception {
        // Joins AaaUser to SDUser, PortalUsers and PortalTechnicians on their user and portal ids,
        // keeping only ACTIVE portal users whose first name matches; the caller receives the whole
        // DataObject, which is empty when nothing matches.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sq.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
        Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 2, false);
        String[] base = {"USER_ID"};
        String[] derived = {"USERID"};
        Join j1 = new Join("AaaUser", "SDUser", base, derived, 2);
        sq.addJoin(j1);
        String[] base1 = {"USERID"};
        sq.addJoin(new Join("SDUser", "PortalUsers", base1, new String[]{"USERID"}, 2));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2));
        Criteria c1 = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        c = c.and(c1);
        sq.setCriteria(c);
        logger.log(Level.INFO, "Query framed to fetch user id for the string : {0}", sq);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.INFO, "Data fetched for the query : {0}", dObject);
        return dObject;
    }
}
