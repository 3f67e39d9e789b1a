/*
 * Struts action for the contract screens that checks that the Contracts module is on and what the
 * user may do, then branches on the contractMode request parameter. It can save an update or a new
 * contract, fill the form for edit or renewal, show, print or change a contract, return a parent
 * contract's vendor as plain text, or set up a blank new-contract form. Each branch leaves lists
 * and flags in request attributes and in the ContractDefForm bean for the JSP named by the
 * returned forward. Modes that match no branch, and failures outside the edit branch, end at
 * contractListView. Two file helpers, copy and deleteFiles, are not called from execute.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
 * Holds the shared helpers, fetched once when the action is built, and one organisation id field
 * that execute sets on each call.
 */
public class ContractDefAction extends Action {

    private static Logger logger = Logger.getLogger(ContractDefAction.class.getName());

    /**
     * These helpers are filled by the constructor through their getInstance methods, so the null
     * starting values never reach execute.
     */
    private DBUtilities dbUtil = null;
    private AssetUtil assetUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private ContractUtil contractUtil = null;
    private StringUtil strUtil = new StringUtil();
    /**
     * Set in execute from the logged-in user's organisation and not read again in this class.
     */
    private Long orgID = null;

    /**
     * If any getInstance call throws, the exception leaves the constructor and the action is not
     * created.
     */
    public ContractDefAction() throws Exception {
        this.dbUtil = DBUtilities.getInstance();
        this.sdUtil = ServiceDeskUtil.getInstance();
        this.assetUtil = AssetUtil.getInstance();
        this.contractUtil = ContractUtil.getInstance();
    }

    /**
     * Checks run in a fixed order: the module gate, then the renew permission, then UDF and
     * currency setup, then the mode branches in the order written, so the first branch whose test
     * passes wins. Edit and renew also need create or modify permission, and viewing needs
     * ViewContract. A branch whose permission fails is skipped, and control falls through to the
     * later tests and finally to contractListView.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Runs before any parameter is read, so a disabled module always gives AuthError.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            return mapping.findForward("AuthError");
        }
        String contractMode = request.getParameter("contractMode");
        logger.log(Level.FINE, " mode " + contractMode);
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contracts"));

        // Both flags are read once here and reused by every branch below.
        boolean canCreate = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateContract");
        boolean canModify = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyContract");
        // Renewal builds a new contract, so both the renew form (renewCO) and its submission
        // (renewedCO) need create permission, not modify.
        if (("renewCO".equals(contractMode) || "renewedCO".equals(contractMode)) && !canCreate) {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("searchModule", "Contract");
        try {
            logger.log(Level.INFO, " contractID "+ request.getParameter("contractID"));
            Vector udfVector = null;
            // With a cID the UDF vector carries that contract's stored values. Without one it
            // holds only the field definitions, as for a new contract.
            if(request.getParameter("cID")!=null && !request.getParameter("cID").equals(""))
            {
                udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields",request.getParameter("cID"));
            }else{
                udfVector = sdUtil.getUserDefinedFields("Contract_Fields");
            }
            // UDFProp is set only when custom fields exist, so the JSP sees no attribute rather
            // than an empty list.
            if (udfVector.size() > 0) {
                request.setAttribute("UDFProp", udfVector);
            }
            request.setAttribute("currency",sdUtil.getDefaultCurrency());
            ContractDefForm f = (ContractDefForm) form;
            Long userID = sdUtil.getLoggedInUserID(request);

            // Current date string for the form, such as the default date on a new contract.
            String curTimeStr = DateTime.dateString();
            logger.log(Level.FINE, " curTimeStr "+curTimeStr);
            f.setCurrentDate(curTimeStr);
            orgID = sdUtil.getUserOrgID(userID);

            // The update runs only when the form came back with its update marker set and the user
            // may modify. Without the marker, an updateContract request falls through to the later
            // tests.
            if ("updateContract".equals(contractMode)
                    && f.getUpdateContract() != null && canModify) {
                return mapping.findForward(contractUtil.updateContract(f,
                        request, "Form"));
            } else if (("addContract".equals(contractMode) || "renewedCO"
                    .equals(contractMode))
                    && f.getAddContract() != null && canCreate) {
                return mapping.findForward(contractUtil
                        .addContract(f, request, "Form"));
            } else if (contractMode != null
                    && (("editCO".equals(contractMode) && canModify) || ("renewCO"
                            .equals(contractMode) && canCreate))) {
                logger.log(Level.INFO, " Edit Contract ");
                Long contractID = null;
                // cID wins over oldContractID when both are sent.
                if (request.getParameter("cID") != null) {
                    contractID = new Long(request.getParameter("cID"));
                } else if (request.getParameter("oldContractID") != null) {
                    contractID = new Long(request
                            .getParameter("oldContractID"));
                }
                DataObject users = CommonAssetUtil.getInstance()
                        .getTechnicianList();
                if (users.containsTable("AaaUser")) {
                    request.setAttribute("columnNames1", users
                            .getRows("AaaUser"));
                }

                // Vendor, parent-contract and status lists feed the form's drop-downs. Here the
                // parent list is built with the current contract's id.
                ServiceDeskUtil.getAsArrayList(assetUtil.getAllVendor(),
                        request, "vendorList");

                ServiceDeskUtil.getAsArrayList(contractUtil
                        .getParentContracts(contractID), request, "parentList");
                ServiceDeskUtil.getAsArrayListTM(contractUtil
                        .getAllContractStatus(), request, "statusArrayList");
                // A failure in this block adds a failure message naming the contract id, but the
                // branch still forwards to success.
                try {
                    Row editContractRow;
                    Criteria c = new Criteria(Column.getColumn(
                            "MaintenanceContract", "CONTRACTID"), contractID,
                            0);

                    SelectQueryImpl sqi = contractUtil
                            .getMCSelectQuery(c);

                    // The DataObject holds the MaintenanceContract row and, when there are any,
                    // its ContractDetails rows used for the asset list below.
                    DataObject editContractDO = DataAccessUtil
                            .getInstance().get(sqi);
                    editContractRow = editContractDO
                            .getFirstRow("MaintenanceContract");

                    // Users linked to the contract's ESCALATETOID. If there are none the notify
                    // checkbox is cleared, otherwise it is ticked and the checkbox attribute is
                    // set.
                    Hashtable dummyHash = contractUtil.getNotifyUsers((Long) editContractRow.get("ESCALATETOID"));
                    if(dummyHash.size()<= 0){
                         f.setCheckboxNotify(null);
                    } else {
                        request.setAttribute("checkbox", "checkbox");
                        f.setCheckboxNotify("on");
                    }
                    ServiceDeskUtil.getAsArrayList(dummyHash, request,
                            "columnNames2");

                    // Only active categories are listed. If the contract's own category is not
                    // among them it is added by name, so the form can still show it as selected.
                    HashMap<Long, String> catgoryMap = contractUtil.getAllActiveCategory();
                    Long categoryID = (Long)editContractRow.get("CATEGORYID");
                    if(!catgoryMap.containsKey(categoryID)){
                        catgoryMap.put(categoryID, contractUtil.getContractCategoryName(categoryID));
                    }
                    ServiceDeskUtil.getAsArrayList(catgoryMap, request, "categoryList");

                    String contractName = (String)editContractRow.get("CONTRACTNAME");
                    String supportDetails = (String) editContractRow.get("SUPPORT");
                    String comments = (String) editContractRow.get("COMMENTS");
                    Long status = (Long) editContractRow.get("STATUSID");
                    Long escalateBefore = (Long) editContractRow.get("ESCALATEBEFORE");
                    Long vendorID = (Long) editContractRow.get("MAINTENANCEVENDOR");
                    Long creID = (Long) editContractRow.get("CREATEDBY");
                    Long createdTime = (Long) editContractRow.get("CREATEDDATE");
                    Long fromLong = (Long)editContractRow.get("FROMDATE");
                    Long toLong = (Long) editContractRow.get("TODATE");
                    Double totalPrice = (Double)editContractRow.get("TOTALPRICE");
                    Boolean isRenewed = (Boolean)editContractRow.get("ISRENEWED");
                    String custContractID = (String)editContractRow.get("CUSTOMCONTRACTID");
                    // Maps each linked asset id to its asset name for selAssetArrayList. It stays
                    // empty when the contract has no ContractDetails rows.
                    Hashtable assetList = new Hashtable();

                    if (editContractDO.containsTable("ContractDetails")) {
                        Row cdRow;
                        Iterator it = editContractDO
                                .getRows("ContractDetails");
                        while (it.hasNext()) {
                            cdRow = (Row) it.next();
                            Long assetID = (Long) cdRow.get("RESOURCEID");
                            assetList.put(assetID, assetUtil
                                    .getAssetName(assetID));
                        }
                    }
                    ServiceDeskUtil.getAsArrayList(assetList, request,
                            "selAssetArrayList");
                    f.setNotifyMailIds(contractUtil.getNotificationMailIds(contractID));

                    // seconds to days
                    escalateBefore = new Long(escalateBefore / (24 * 60 * 60 ));
                    // Copies the stored values into the form bean as strings, which the JSP uses
                    // as field values.
                    f.setContractID(contractID.toString());
                    f.setContractName(contractName);
                    f.setCustContractID(custContractID);
                    f.setSupportDetails(supportDetails);
                    f.setStatus(status.toString());
                    f.setComments(comments);
                    // Reads the notification rows for this contract whose ISSENT is false, so
                    // reminders already sent are left out.
                    SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationSettings"));
                    sq.addSelectColumn(new Column("ContractNotificationSettings", "*"));
                    Criteria cr = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"),contractID, 0);
                    cr = cr.and(new Criteria(Column.getColumn("ContractNotificationSettings", "ISSENT"),false, 0));
                    sq.setCriteria(cr);
                    DataObject notifyDaysDO = DataAccessUtil.getInstance().get(sq);
                    if(!notifyDaysDO.isEmpty()&&notifyDaysDO.containsTable("ContractNotificationSettings"))
                    {
                        // Array length equals the number of pending rows, and the DAYS values go
                        // in iteration order. For example, unsent reminders at 30, 15 and 7 days
                        // give a three-element notifyBeforeDays array.
                        Long[] beforeDays = new Long[notifyDaysDO.size("ContractNotificationSettings")];
                        int i=0;
                        Row row;
                        Iterator it1 = notifyDaysDO
                                .getRows("ContractNotificationSettings");
                        while (it1.hasNext()) {
                            row = (Row) it1.next();
                            beforeDays[i]=(Long)row.get("DAYS");
                            i++;
                        }
                        request.setAttribute("notifyBeforeDays", beforeDays);
                    }

                    // A SubContract row with this contract as child gives its parent. Only the
                    // first such row is used to fill parentID.
                    SelectQuery subSq = new SelectQueryImpl(new Table("SubContract"));
                    subSq.addSelectColumn(new Column("SubContract", "*"));
                    Criteria subCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"),contractID, 0);
                    subSq.setCriteria(subCriteria);
                    DataObject subContractDO = DataAccessUtil.getInstance().get(subSq);

                    if(!subContractDO.isEmpty()&&subContractDO.containsTable("SubContract")){
                        Row subContractRow = subContractDO.getFirstRow("SubContract");
                        Long parentID = (Long)subContractRow.get("PARENTCONTRACTID");
                        f.setParentID(parentID.toString());
                    }

                    f.setVendorID(vendorID.toString());
                    f.setCategoryID(categoryID.toString());
                    // Total price is turned into the decimal text used by AssetUtil before it goes
                    // into the form.
                    f.setTotalPrice(AssetUtil.getInstance().getNumberInDecimalFormat(totalPrice));
                    // Created date is shown as yyyy-MM-dd. From and to dates below use the same
                    // pattern.
                    f.setCreatedTime(DateTime.longdateToString(createdTime, "yyyy-MM-dd"));

                    // Only sets the checkbox. A contract not renewed leaves the form's existing
                    // value as it is.
                    if(isRenewed){
                        f.setRenewCheckbox("on");
                    }

                    // Renewal clears the from and to dates and the custom id so a new term is
                    // entered, and sets mode renewedCO so the next submit reaches the add branch.
                    // Editing keeps the dates, exposes cID and sets mode updateContract.
                    if (contractMode.equals("renewCO")) {
                        f.setFromDate(null);
                        f.setToDate(null);
                        f.setCustContractID(null);
                        f.setContractMode("renewedCO");
                        f.setRenewCheckbox("on");
                        request.setAttribute("renewCO", "renewCO");
                    } else {
                        request.setAttribute("cID", contractID);
                        f.setContractMode("updateContract");
                        f.setFromDate(DateTime.longdateToString(fromLong, "yyyy-MM-dd"));

                        f.setToDate(DateTime.longdateToString(toLong, "yyyy-MM-dd"));
                    }
                    // Custom field values are copied into the form only when the contract module
                    // has custom fields.
                    if (udfVector.size() > 0) {
                            sdUtil.setUDFColumValues("Contract_Fields", udfVector, contractID,f);
                    }

                } catch (Exception e) {
                        // The contract id is appended to the localized failure text, and the
                        // exception is logged with it.
                        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.retriveFailure");
                        message = message+contractID;
                        logger.log(Level.SEVERE, message,e);
                        ServiceDeskUtil.addFailureMessage(request, message,true);
                }
               // Returned both after a normal fill and after the inner catch above.
               return mapping.findForward("success");
            } else if (request.getParameter("contractID") != null
                    && !request.getParameter("contractID").equals("")&& ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewContract")) {

                // View branch: loads the contract into request attributes. If
                // setContractFormValues reports failure, the user goes back to the list view.
                Long contractID = new Long(request.getParameter("contractID"));
                logger.log(Level.INFO, " View Contract ");
                if(!contractUtil.setContractFormValues(contractID,request,udfVector))
                {
                    return mapping.findForward("contractListView");
                }

                // Records the contract in the user's recent items before any sub-mode action
                // below.
                sdUtil.updateRecentItemsList(contractID, "Contract", userID);
                request.setAttribute("viewMode", "viewMode");
                // Makes the contracts ticked in singleCheckbox children of the viewed contract.
                // This needs modify permission and runs after the view values were loaded.
                if (contractMode != null
                        && contractMode.equals("addSubContract") && canModify) {
                    Long parentID = Long.valueOf(request
                            .getParameter("contractID"));
                    String[] childIDs = request
                            .getParameterValues("singleCheckbox");
                    contractUtil.addAsSubContract(parentID, childIDs);
                }
                // Print mode forwards to the print view with PrintPrev set. Other sub-modes go to
                // viewContract.
                if (contractMode != null && contractMode.equals("printCO")) {
                    request.setAttribute("PrintPrev", "true");
                    return mapping.findForward("contractPrintView");
                } else if (contractMode != null
                        && contractMode.equals("deleteAsset") && canModify) {
                    // Asset ids come from the form's checkbox array. After they are removed, a
                    // localized success message is added.
                    String[] assetIDs = f.getCheckbox();
                    contractUtil.removeSelectedAssets(contractID, assetIDs);
                    String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.assetList.removeSuccess");
                    ServiceDeskUtil.addSuccessMessage(request, addSuc);
                    return mapping.findForward("viewContract");
                }
                return mapping.findForward("viewContract");
            } else if (contractMode != null
                    && contractMode.equals("get_parent_vendor")) {
                // Writes the parent contract's vendor straight into the response and returns null,
                // so Struts forwards nowhere.
                Long parentID = Long.valueOf(request.getParameter("parentID"));
                PrintWriter pout = response.getWriter();
                pout.print(contractUtil.getParentVendor(parentID));
                pout.close();
                return null;
            } else if (canCreate && contractMode != null
                    && "newContract".equals(contractMode)) {
                logger.log(Level.INFO, " New Contract ");
                Hashtable dummyHash = new Hashtable();
                DataObject users = CommonAssetUtil.getInstance()
                        .getTechnicianList();
                if (users.containsTable("AaaUser")) {
                    request.setAttribute("columnNames1", users
                            .getRows("AaaUser"));
                }

                ServiceDeskUtil.getAsArrayList(dummyHash, request,
                        "columnNames2");

                HashMap allVendor = assetUtil.getAllVendor();
                ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
                // The parent list here is built without a contract id, unlike the edit branch.
                ServiceDeskUtil.getAsArrayList(contractUtil.getParentContracts(),
                        request, "parentList");

                ServiceDeskUtil.getAsArrayList(contractUtil
                        .getAllActiveCategory(), request, "categoryList");

                f.setVendorID("0");
                ServiceDeskUtil.getAsArrayListTM(contractUtil
                        .getAllContractStatus(), request, "statusArrayList");

                Hashtable assetList = new Hashtable();
                ServiceDeskUtil.getAsArrayList(assetList, request,
                        "selAssetArrayList");

                f.setContractMode("addContract");
                return mapping.findForward("success");
            }

        } catch (Exception e) {
            // Catches failures from every branch except those inside the edit block, logs them
            // with a localized message and shows it to the user.
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.opFailure");
            logger.log(Level.SEVERE, message,e);
            ServiceDeskUtil.addFailureMessage(request, message,true);
        }
        // Reached when no branch returned, such as an unknown mode or a failed permission check,
        // and after the outer catch.
        return mapping.findForward("contractListView");
    }


 /**
  * Maps the whole source file read-only into memory and writes that buffer to dest in a single
  * write call. FileOutputStream creates dest or truncates it first.
  */
 public void copy(File source, File dest)
    throws IOException {
    FileChannel in = null, out = null;
    try {
    in = new FileInputStream(source).getChannel();
    out = new FileOutputStream(dest).getChannel();

    long size = in.size();
    // Size is taken once, so the mapping covers the file as it was when mapped.
    MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
    out.write(buf);

    } finally {
    // Each channel is closed only if it was opened. If opening dest fails, the source channel is
    // still closed here.
    if (in != null)
    in.close();
    if (out != null)
    out.close();
    }
    }

    /**
     * Deletes only the direct entries of dirPath, without going into subdirectories. listFiles
     * returns null when the path is not a readable directory, and then nothing happens.
     * File.delete returns false for non-empty subdirectories, and that result is not checked.
     */
    public void deleteFiles(String dirPath) {
        try {
            File file = new File(dirPath);
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File completefile = files[i];
                    completefile.delete();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and not rethrown, so callers see no failure.
            e.printStackTrace();
        }
    }
}
