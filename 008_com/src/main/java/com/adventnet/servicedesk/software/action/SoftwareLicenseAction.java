/*
 * Runs every software-license request sent to this Struts action. execute reads the form's
 * operation string and runs the matching branch, but only when the help-desk edition and the
 * Assets module are enabled and, for most branches, the user holds the named inventory permission.
 * A branch either fills request attributes and forwards to a named view, redirects to a details
 * page, or writes a short XML, text or file reply and returns null. The CSV import takes two
 * requests: parseCSVHeader stores the upload under the user's attachment folder and lists its
 * headers, then importSoftwareLicenses reads the rows and writes failed ones to per-user files
 * that the failedlicenseslist operations stream back. Private helpers turn numbered request
 * parameters into downgrade maps, look up a license key, and map workstation ids to installation
 * ids.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.dto.SoftwareDataTransferObject;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Its only field is the logger. Every other value lives in locals, the form or the request, so
 * concurrent requests handled by the same instance do not share per-request data.
 */
public class SoftwareLicenseAction extends Action {

    /**
     * Receives severe-level entries for CSV header parse failures and for exceptions caught at the
     * end of execute.
     */
    private Logger logger = Logger.getLogger(SoftwareLicenseAction.class
            .getName()); // NO I18N

    /**
     * Returns null when a branch has already written the response itself (XML, plain text, a CSV
     * download or a redirect). Otherwise it returns a forward looked up by the name in forward, or
     * an ActionForward built with a query string. Exceptions that escape a branch, including the
     * one update rethrows, reach the two catch blocks at the end, which roll back, log, add a
     * failure message and then forward to whatever view name was set up to that point.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Both checks must pass. If either fails, no branch runs and the request goes straight to
        // AuthError.
        if (MDHSettings.getInstance().isITHelpdesk()
                && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            // This is the default view name. Branches that neither return early nor change it end
            // on newForm, and so does the failure path of the closing catch blocks.
            String forward = "newForm";
            // This is the text the closing catch blocks log and show the user. The edit branch
            // swaps in the edit error key, so a failure there reports an edit error instead of an
            // add error.
            String message = ResourcesUtil.getInstance().getResourceBundle(req)
                    .getString("sdp.asset.software.license.adderror");
            try {
            	req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req)
                        .getString("sdp.header.software"));
                // The cast assumes the mapping binds a SoftwareLicenseForm. Any other form type
                // throws ClassCastException, which the closing catch turns into a failure message.
                SoftwareLicenseForm licenseForm = (SoftwareLicenseForm) form;
                SDAuthorizationUtil sdautil = ServiceDeskUtil
                        .getSDAuthorizationUtil();

                // Each branch below tests this value together with a permission. If the permission
                // check fails, the test moves on to the next branch rather than stopping, so a
                // known operation without its permission ends in the final else.
                String operation = licenseForm.getOperation();
                req.setAttribute("operation", operation);

                // Add flow. Under restricted access the target site is checked first, then the
                // license is created through the factory method that matches the license category.
                if ("add".equals(operation)	&& sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                    //UserSiteandAccess
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                       // A site of -1 is accepted only when the user holds the "Resources not in
                       // any site" role. Any other site id must be one the user can access. With
                       // no site parameter at all, the same role is required.
                       String siteIds_str = req.getParameter("site");
                       if(siteIds_str!=null){
                       // A non-numeric site value throws NumberFormatException here, which the
                       // closing catch reports with the add error message.
                       Long siteId = Long.parseLong(req.getParameter("site"));
                       if (siteId == -1 && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                            return mapping.findForward("AuthError");
                         }
                        if (siteId!=-1 && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
                            return mapping.findForward("AuthError");
                        }
                     }
                       else if(!ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
                       {
                          return mapping.findForward("AuthError");
                       }
                    }
                    // When the request comes from the software details page, the component id is
                    // taken from the softwareId parameter and overrides whatever the form carried.
                    if (req.getParameter("fromSWDetailsPage") != null) {
                        licenseForm.setComponentID(Long.parseLong(req
                                .getParameter("softwareId")));
                    }
                    Long licenseId = null;
                    // Only the standard and upgrade categories create a license. Any other
                    // category leaves licenseId null, so the forward below carries wsId=null.
                    if ("standard".equals(licenseForm.getLicenseCategory())) { // NO
                                                                               // I18N
                        Map downgradeSoftwares = getDowngradeSoftwareDetails(req);
                        licenseForm.setDowngradeSoftwares(downgradeSoftwares);
                        SoftwareDataTransferObject dtObject = (SoftwareDataTransferObject) new SoftwareLicenseFactory()
                                .addSoftwareLicense(licenseForm);
                        licenseId = dtObject.getLicenseId();
                    } else if ("upgrade".equals(licenseForm.getLicenseCategory())) { // NO
                                                                                     // I18N
                        Map downgradeSoftwares = getDowngradeSoftwareDetails(req);
                        licenseForm.setDowngradeSoftwares(downgradeSoftwares);
                        SoftwareDataTransferObject dtObject = (SoftwareDataTransferObject) new SoftwareLicenseFactory()
                                .addOtherSoftwareLicense(licenseForm);
                        licenseId = dtObject.getLicenseId();

                    }
                    // From the details page, the response is a redirect to the workstation list
                    // filtered by the software id. Null is returned because the response is
                    // already committed.
                    if (req.getParameter("fromSWDetailsPage") != null) {
                        res.sendRedirect("/SWWorkstationListView.do?criteria="
                                + req.getParameter("softwareId"));
                        return null;
                    }
                    forward = "newForm"; // NO I18N
                    // Otherwise control forwards to the details view of the license the factory
                    // just created.
                    return new ActionForward("/ViewWSDetails.do?wsId="
                            + licenseId);
                } else if ("delete".equals(operation)
                        && sdautil.isUserPermitted(req, "DeleteInventoryWS")) { // NO
                                                                                // I18N
                    Long licenseId = Long.valueOf(req.getParameter("licenseId")); // NO
                                                                                  // I18N
                    //UserSiteandAccess
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                        return mapping.findForward("AuthError");
                    }
                    // deleteLicenses takes an array, so the single id is wrapped. The result
                    // carries a status code and either a bundle key or a native error text.
                    DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(new Long[] { licenseId });
                    res.setContentType("text/xml"); // NO I18N
                    res.setCharacterEncoding("UTF-8"); // NO I18N
                    PrintWriter out = res.getWriter();
                    out.println("<data>"); // NO I18N
                    // A non-null message is treated as a resource bundle key and replaced by its
                    // localized text. If the lookup throws, the raw key is kept. A null message
                    // falls back to nativeErrorMessage.
                    if(resObj.message!=null)
                    {	
                    try{
                        resObj.message=ResourcesUtil.getInstance().getResourceBundle(req)
							.getString(resObj.message);
                    }
                    catch(Exception e){
                    	e.printStackTrace();
                    }
                    }
                    else{
                    resObj.message=resObj.nativeErrorMessage;
                    }
                    // The reply is <data><status>code</status><message>text</message></data>,
                    // returned as UTF-8 XML.
                    out.println("<status>" + resObj.statusCode + "</status>"); // NO
                                                                               // I18N
                    out.println("<message>" + resObj.message + "</message>"); // NO
                                                                              // I18N

                    out.println("</data>"); // NO I18N

                    out.close();
                    return null;
                } else if ("failedlicenseslistwitherrors"
                        .equals(operation)
                        || "failedlicenseslist".equals(operation)) { // NO
                                                                     // I18N
                    // HANDLING RECORDS WITH ERROR SEPARATELY for exporting
                    File file = new File(operation
                            + "_"
                            + ServiceDeskUtil.getInstance().getLoggedInUserID(
                                    req) + ".csv");
                    InputStream is = new FileInputStream(file);

                    // read the whole file into the byte array
                    byte[] bytes = new byte[(int) file.length()];

                    int offset = 0;
                    int numRead = 0;
                    // read may return fewer bytes than asked for, so the loop advances offset
                    // until the buffer is full or read returns -1 at end of stream.
                    while (offset < bytes.length
                            && (numRead = is.read(bytes, offset, bytes.length
                                    - offset)) >= 0) {
                        offset += numRead;
                    }

                    // Ensure all the bytes have been read in
                    if (offset < bytes.length) {
                        System.out.println("File is too large to process");
                        return null;
                    }
                    // Close the input stream and return bytes
                    is.close();

                    // The headers send the bytes as an attachment named after the operation, for
                    // example failedlicenseslist.csv, with caching limited by max-age=0.
                    res.setContentLength(bytes.length);
                    res.setHeader("Content-disposition", "attachment; filename="
                            + operation + ".csv");
                    res.setHeader("Pragma", "public");
                    res.setHeader("Cache-Control", "max-age=0");

                    OutputStream outputStream = res.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.close();

                    return null;
                } else if ("importSoftwareLicenses".equals(operation)
                        && sdautil.isUserPermitted(req, "CreateInventoryWS")) { // NO

                    // Import only runs on POST. Any other method is sent to AuthError before any
                    // file is touched.
                    if (!"POST".equals(req.getMethod())) {  
                        return mapping.findForward("AuthError");
                    }
                    // Every request parameter name is collected as a selected column. The two
                    // control parameters are then removed, which leaves only the column-mapping
                    // parameters for addOrUpdateLicense.
                    ArrayList<String> selectedColumns = new ArrayList<String>();
                    String column = null;
                    Enumeration e = req.getParameterNames();
                    while (e.hasMoreElements()) {
                        column = (String) e.nextElement();
                        selectedColumns.add(column);
                    }
                    // remove(indexOf(...)) requires both operation and csvfile to be present. A
                    // missing name gives indexOf -1, remove(-1) throws, and the request goes to
                    // the closing catch.
                    selectedColumns.remove(selectedColumns.indexOf("operation")); // NO
                                                                                  // I18N
                    selectedColumns.remove(selectedColumns.indexOf("csvfile")); // NO
                                                                                // I18N

                    String csvfile = req.getParameter("csvfile"); // NO I18N
                    Long loggedUserID = ServiceDeskUtil.getInstance()
                            .getLoggedInUserID(req);

                    // The CSV path is resolved from the logged-in user id and the csvfile name
                    // that the header step reported back.
                    String filePath = AttachmentUtil.getInstance()
                            .getTemporaryCSVPath(loggedUserID, csvfile);
                    // The import runs only when csvfile contains no path separator and is not
                    // "..", and the resolved file exists. Otherwise the user is sent back to the
                    // header step with an error.
                    if (isPlainFileName(csvfile) && new File(filePath).exists()) {
                        // failedRecord counts rows whose import threw; totalRecord counts every
                        // row read before end of file.
                        int failedRecord = 0;
                        int totalRecord = 0;
                        BufferedWriter failedRecords = null;
                        BufferedWriter failedRecordsWithError = null;

                        try {
                            // Both report files are opened fresh in the working directory for this
                            // user, so each import overwrites the previous reports. They are
                            // written as UTF-8.
                            failedRecords = new BufferedWriter(
                                    new OutputStreamWriter(new FileOutputStream(
                                            new File("failedlicenseslist_"
                                                    + loggedUserID + ".csv")),
                                            "UTF8"));
                            failedRecordsWithError = new BufferedWriter(
                                    new OutputStreamWriter(new FileOutputStream(
                                            new File(
                                                    "failedlicenseslistwitherrors_"
                                                            + loggedUserID
                                                            + ".csv")), "UTF8"));

                            // will throw file not found error
                            CSVReader reader = new CSVReader(
                                    new InputStreamReader(new FileInputStream(
                                            filePath)));
                            // The header map's keys are the column names. The same key order is
                            // used for the header line and for every failed row written below.
                            HashMap data = reader.getCSVHeaders(); // NO I18N
                                                                   // //returns
                                                                   // table
                                                                   // headers as
                                                                   // map keys
                            ;
                            // write the headers
                            String row = null;
                            // The header keys are joined with commas into the first line of the
                            // plain failed-records file. The file that includes errors gets no
                            // header line.
                            Iterator it = data.keySet().iterator();
                            while (it.hasNext()) {
                                if (row != null) {
                                    row = row + ("," + it.next());
                                } else {
                                    row = it.next().toString();
                                }

                            }
                            // Row is reset after the header line is written because the failure
                            // handler below builds its line in the same variable.
                            if (row != null) {
                                failedRecords.write(row + '\n');
                                row = null;
                            }
                            // write the headers-ends
                            while (true) {
                                try {
                                    data = reader.getNextRow();
                                    totalRecord++;
                                    // this will be updated with added or
                                    // updated in factory
                                    new SoftwareUtil().addOrUpdateLicense(data,
                                            selectedColumns, req, licenseForm);
                                } catch (EOFException eof) { // loop break
                                                             // statement
                                    data = null;
                                    break;
                                } catch (Exception ex) {
                                    failedRecord++;
                                    ex.printStackTrace();
                                    // write the data into failedrecords file
                                    it = data.keySet().iterator();
                                    while (it.hasNext()) {
                                        if (row != null) {
                                            row = row + "," + data.get(it.next());
                                        } else {
                                            row = data.get(it.next()).toString();
                                        }

                                    }
                                    if (row != null) {
                                        failedRecords.write(row + '\n');
                                        failedRecordsWithError
                                                .write(failedRecord + ") "
                                                        + ex.getMessage() + "\n"
                                                        + row + "\n");
                                        // failed
                                        // records
                                        // with
                                        // errors
                                    }
                                    // Reset so the next failed row starts a new line instead of
                                    // being appended to this one.
                                    row = null;
                                    // write the data into failedrecords file-ends
                                }
                            }
                            // The writers are flushed here, but they are closed in the finally
                            // block so they are also released when the import throws.
                            reader.close();
                            failedRecords.flush();

                            failedRecordsWithError.flush();

                            // The attributes are exposed as Long values. For example, 10 rows read
                            // with 3 failures gives toalRecords 10, successRecords 7 and
                            // failedRecords 3.
                            req.setAttribute("toalRecords", new Long(totalRecord)); // NO
                                                                                    // I18N
                            req.setAttribute("successRecords", new Long(
                                    totalRecord - failedRecord)); // NO I18N
                            req.setAttribute("failedRecords", new Long( // NO
                                                                        // I18N
                                    failedRecord)); // NO I18N

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        } // will throw IO exception
                        finally {
                            if (failedRecords != null) {
                                failedRecords.close();
                            }
                            if (failedRecordsWithError != null) {
                                failedRecordsWithError.close();
                            }
                        }

                        forward = "result"; // NO I18N
                    } else {
                        // The fixed error text and the parseCSVHeader view let the user pick the
                        // file again. forwardTo is passed on so that view keeps its mode.
                        req.setAttribute("operation_failed", "File not found error"); // NO I18N
                        forward = "parseCSVHeader"; // NO I18N

                        if (req.getParameter("forwardTo") != null) {
                            req.setAttribute("forwardTo", "true");
                        }
                    }
                } else if ("importswlicensewizard1".equals(operation)
                        && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                    // The wizard step uses the operation name itself as the view name.
                    forward = operation;
                } else if ("showLicenseTypePage".equals(operation)) {
                    // Uses the operation name as the view name, the same way as the wizard step.
                    forward = operation;
                }else if ("parseCSVHeader".equals(operation) 
                        && sdautil.isUserPermitted(req, "CreateInventoryWS")) {
                    // This is the first import step. It stores the uploaded CSV, reads its header
                    // row, and passes the column names and stored file name to the view.
                    String fileName = "";
                    String filePath = "";
                    // The uploaded files arrive as a request attribute set before this action
                    // runs. Without that attribute no file is stored, but the header read below
                    // still runs.
                    if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) { 

                        ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req
                                .getAttribute("MULTIPART_FORM_REQUEST");

                        // Only the first uploaded item is used. Any further files in the list are
                        // ignored.
                        UploadedFileItem uploadedFileItem = fileList.get(0);

                        // An upload error is turned into a message through its error code, and the
                        // user is returned to this same view without storing anything.
                        if (uploadedFileItem.getException() != null) {
                            String errorMsg = AttachmentUtil.getInstance()
                                    .getErrorMessage(uploadedFileItem.getException().getErrorCode());
                            req.setAttribute("operation_failed", errorMsg); // NO
                                                                            // I18N
                            return mapping.findForward(operation);
                        }

                        fileName = uploadedFileItem.getFileName();

                        // The target folder is ./Attachments/<session userID>/csv/, relative to
                        // the working directory. It is created with any missing parents before the
                        // copy.
                        filePath = new StringBuffer().append(".")
                                .append(File.separator).append("Attachments")
                                .append(File.separator)
                                .append(req.getSession().getAttribute("userID").toString()) // NO I18N
                                .append(File.separator).append("csv")
                                .append(File.separator).toString(); // NO I18N
                        new File(filePath).mkdirs();

                        // The returned name may differ from the uploaded one. That returned name
                        // is used for the copy, for the header read and for the csvfile attribute,
                        // so every later step refers to the stored copy.
                        fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);

                        try {
                            // If the copy fails, the localized not-moved message is shown and the
                            // header read is skipped.
                            FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
                        } catch (Exception e) {
                            e.printStackTrace();
                            req.setAttribute("operation_failed",
                                    ResourcesUtil.getInstance().getResourceBundle(req)
                                            .getString("sdp.common.file.notmoved")); // No I18N
                            return mapping.findForward(operation);
                        }

                        // This is the name the import step receives back as its csvfile parameter.
                        req.setAttribute("csvfile", fileName); // NO I18N
                    }

                    ArrayList headers = null;
                    FileInputStream fis = null;
                    try {
                        // This opens the stored file. When no upload was processed, the initial
                        // names are used and a failure here is reported through the catch below as
                        // a parse failure.
                        fis = new FileInputStream(new File(filePath, fileName)); // will throw file not found error

                        CSVReader reader = new CSVReader(new InputStreamReader(fis));
                        headers = new ArrayList();
                        // The headers keep the key order of the map returned by getCSVHeaders,
                        // which is the same order the import step uses for its failed-row lines.
                        Iterator it = reader.getCSVHeaders().keySet().iterator();
                        while (it.hasNext()) {
                            headers.add((String) it.next());
                        }
                        req.setAttribute("headers", headers); // NO I18N
                        // Headers is never null at this point. The check fires only on an empty
                        // header row, and then the JSP gets the empty-file message as well as an
                        // empty list.
                        if (headers == null || headers.size() == 0) {
                            req.setAttribute("operation_failed", "No header information available seems to be empty file!!!"); // NO I18N
                        }
                        reader.close();
                    } catch (Exception e) { // will throw IO exception
                        String parseFailureMsg = ResourcesUtil.getInstance().getResourceBundle(req).getString(
                                "sdp.inventory.importAssetAction.parseFailure"); // No I18N
                        logger.log(Level.SEVERE, parseFailureMsg, e); // No I18N
                        req.setAttribute("operation_failed", parseFailureMsg); // No I18N
                    } finally {
                        // fis is closed in finally even when the reader was not created or threw.
                        if (fis != null) {
                            fis.close();
                        }
                    }
                    if (req.getParameter("forwardTo") != null) {
                        req.setAttribute("forwardTo", "true");
                    }
                    forward = operation;
                } else if ("fetch_downgrade_licenses".equals(operation)) { // NO
                                                                           // I18N
                    Long licenseid = null;
                    if (req.getParameter("licenseId") != null) {
                        licenseid = Long.valueOf(req.getParameter("licenseId"));
                    }

                    DataObject dObj = new SoftwareUtil()
                            .getDowngradeLicenseDetails(licenseid);
                    //UserSiteandAccess
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseid)) {
                        return mapping.findForward("AuthError");
                    }
                    res.setContentType("text/xml"); // NO I18N
                    res.setCharacterEncoding("UTF-8"); // NO I18N
                    PrintWriter out = res.getWriter();

                    out.println("<data>"); // NO I18N

                    // Each downgrade row becomes one <downgrade> element. When the
                    // SoftwareLicenses table is missing, the reply is just an empty <data/> pair.
                    if (dObj.containsTable("SoftwareLicenses")) { // NO I18N

                        Row row = null;
                        Long licenseId = null;
                        Long softwareId = null;
                        Long componentId = null;
                        String licenseKey = null;
                        Boolean isAllocated = null;

                        Iterator it = dObj.getRows("SoftwareLicenses"); // NO I18N
                        while (it.hasNext()) {
                            row = (Row) it.next();
                            licenseId = (Long) row.get("RESOURCEID"); // NO I18N
                            licenseKey = (String) row.get("LICENSEKEY"); // NO
                                                                         // I18N
                            licenseKey = licenseKey == null ? "-" : licenseKey;
                            // ALLOCATED is parsed through toString, so any numeric column type
                            // works. For example, 3 gives true and 0 gives false.
                            isAllocated = Long.valueOf(
                                    row.get("ALLOCATED").toString()).longValue() > 0 ? Boolean.TRUE // NO
                                                                                                    // I18N
                                    : Boolean.FALSE;
                            // The component id comes from the Resources rows held in the same
                            // DataObject, matched on the license's resource id. The software id
                            // then comes from ComponentDefinitionSoftware, matched on that
                            // component id. Both tables must therefore be present in dObj.
                            componentId = ((Long) dObj.getRow(
                                    "Resources", // NO I18N
                                    new Criteria(Column.getColumn("Resources",
                                            "RESOURCEID"), licenseId, // NO I18N
                                            0)).get("COMPONENTID")); // NO I18N
                            softwareId = ((Long) dObj // NO I18N
                                    .getRow(
                                            "ComponentDefinitionSoftware",
                                            new Criteria(Column
                                                    .getColumn(
                                                            "ComponentDefinitionSoftware",
                                                            "COMPONENTID"),
                                                    componentId, 0))
                                    .get("SOFTWAREID")); // NO I18N
                            // Only the license key is XML-encoded. The ids are numbers and the
                            // allocated flag is a Boolean.
                            out.println("<downgrade licenseid='" // NO I18N
                                    + licenseId + "' softwareid='" + softwareId // NO
                                                                                // I18N
                                    + "' licensekey='" // NO I18N
                                    + XSSEncoder.getInstance().encodeXML(licenseKey)
                                    + "' isallocated='" + isAllocated + "'/>"); // NO
                                                                                // I18N
                        }
                    }
                    out.println("</data>"); // NO I18N
                    out.close();
                    return null;
                } else if ("addlicenseoption".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "CreateInventoryWS")) { // NO

                    // The parsed value is thrown away, but the parse still requires a numeric
                    // swmanufacturer parameter. A missing or non-numeric value throws and ends in
                    // the closing catch.
                    new Long(req.getParameter("swmanufacturer")); // dummy code
                    Long licenseType = new Long(req.getParameter("licenseType")); // NO
                                                                                  // I18N
                    String licenseOption = req.getParameter("optionName"); // NO
                                                                           // I18N
                    res.setContentType("text/xml"); // NO I18N
                    res.setCharacterEncoding("UTF-8"); // NO I18N
                    PrintWriter out = res.getWriter();
                    out.println("<data>"); // NO I18N

                    // On success the reply gives the new option id and its encoded name with
                    // status 200.
                    try {
                        long licenseOptionId = new SoftwareUtil()
                                .addSoftwareLicenseOption(licenseOption, licenseType);
                        out.println("<status>200</status>"); // NO I18N
                        out.println("<licenseOptionId>" + licenseOptionId + "</licenseOptionId>"); // NO
                                                                                                   // I18N
                        out.println("<licenseOption>" + XSSEncoder.getInstance().encodeXML(licenseOption) + "</licenseOption>"); // NO
                                                                                                                              // I18N
                    } catch (Exception e) {
                        e.printStackTrace();
                        out.println("<status>404</status>"); // NO I18N
                        out.println("<error>License option '" + XSSEncoder.getInstance().encodeXML(licenseOption)// NO I18N
                                + "' is already added.</error>"); // NO I18N
                    }
                    out.println("</data>"); // NO I18N
                    out.close();
                    return null;
                } else if ("removeCAL".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    String status = "success"; // NO I18N
                    try {
                        String[] selectedCALIds = req
                                .getParameterValues("calId"); // NO I18N

                        // All selected CAL ids are passed in one call, so a failure reports a
                        // single error for the whole set.
                        new SoftwareUtil().deleteCAL(selectedCALIds);
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = ResourcesUtil.getInstance()
                                .getResourceBundle(req)
                                .getString("sdp.cal.unable.delete.message")
                                + " : " + e.getMessage(); // NO I18N
                    }
                    res.setContentType("text/xml"); // NO I18N
                    res.setCharacterEncoding("UTF-8"); // NO I18N
                    PrintWriter out = res.getWriter();
                    out.print(status);
                    out.close();
                    return null;
                } else if ("checkForDuplicateLicenseKey".equals(operation) // NO
                                                                           // I18N
                        && sdautil.isUserPermitted(req, "ViewInventoryWS")) { // NO
                                                                               // I18N
                    String licenseKey = req.getParameter("licenseKey"); // NO
                                                                        // I18N
                    Boolean isAvailable = Boolean.FALSE;
                    if (licenseKey != null && !licenseKey.trim().equals("")) {
                        Long licenseId = new SoftwareUtil()
                                .isLicenseAlreadyAdded(licenseKey);
                        if (licenseId != null) {
                            isAvailable = Boolean.TRUE;
                        }
                    }
                    res.setContentType("text/xml"); // NO I18N
                    res.setCharacterEncoding("UTF-8"); // NO I18N
                    PrintWriter out = res.getWriter();
                    out.print(isAvailable);
                    out.close();
                    return null;
                } else if ("renew".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    Long licenseId = licenseForm.getLicenseID();
                    req.setAttribute("notFromSWDetailsPage", "yes"); // NO I18N
                    req.setAttribute("licenseId", licenseId); // NO I18N
                    req.setAttribute("swmanufacturers", new SoftwareRepository()
                            .getSoftwareManufacturerList().getRows( // NO I18N
                                    "SoftwareManufacturer")); // NO I18N

                    // The license Hashtable supplies the manufacturer id, which decides the
                    // software list and license types, and the license type id, which decides the
                    // options.
                    if (licenseId != null) {
                        Hashtable licenseHt = AssetUtil.getInstance()
                                .getLicenseInformation(licenseId, true);
                        new SoftwareUtil().setSWLicenseDetails(licenseHt,
                                licenseForm);
                        req.setAttribute("licenseCategory", // NO I18N
                                licenseHt.get("licenseCategory")); // NO I18N
                        req.setAttribute(
                                "componentArrayList", // NO I18N
                                new SoftwareUtil()
                                        .getAllManagedSoftwares((Long) licenseHt
                                                .get("softwareManufacturerId"))); // NO
                                                                                  // I18N
                        DataObject licenseTypes = new SoftwareUtil()
                                .getSoftwareLicenseType((Long) licenseHt
                                        .get("softwareManufacturerId")); // NO
                                                                         // I18N
                        req.setAttribute("licenseTypes", // NO I18N
                                licenseTypes.getRows("SoftwareLicenseTypes")); // NO
                                                                               // //NO
                                                                               // I18N
                        DataObject licenseOptions = new SoftwareUtil()
                                .getSoftwareLicenseOptions((Long) licenseHt
                                        .get("LicenseTypeID")); // NO I18N
                        // Options are exposed only when the type defines some, so the view has to
                        // handle the attribute being absent.
                        if (licenseOptions.containsTable("SoftwareLicenseOptions")) {
                            req.setAttribute("licenseOptions", // NO//I18N
                                    licenseOptions.getRows("SoftwareLicenseOptions")); // NO
                                                                                       // //NO
                                                                                       // I18N
                        }
                    }
                } else if ("edit".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    Long loggedUserID = ServiceDeskUtil.getInstance()
                            .getLoggedInUserID(req);
                    Long licenseId = licenseForm.getLicenseID();
                    SoftwareUtil sutil = new SoftwareUtil();
                    Map userSites = null;
                    // Restricted users see only their own sites, while other users see all sites.
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
                    } 
                    else {
                        userSites = AssetUtil.getInstance().getAllSites();
                    }
                    req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
                    req.setAttribute("notFromSWDetailsPage", "yes"); // NO I18N
                    req.setAttribute("licenseId", licenseId); // NO I18N
                    req.setAttribute("usersites", userSites);// NO
                                                             // I18N
                    req.setAttribute("userdepts", AssetUtil.getInstance().getSiteDeptList(loggedUserID)); // NO I18N
                    req.setAttribute("vendorList", AssetUtil.getInstance().getAllVendor()); // NO I18N

                    req.setAttribute("additionalfields", CommonAssetUtil.getInstance().getAdditionalFields("SoftwareLicense_Fields"));
                    req.setAttribute("udfpickvalues", sutil.getAdditionalFieldPickValues("SoftwareLicense_Fields")); // NO
                                                                                                                      // I18N

                    DataObject swManufacturer = new SoftwareRepository()
                            .getSoftwareManufacturerList();

                    req.setAttribute("swmanufacturers", // NO
                            swManufacturer.getRows("SoftwareManufacturer")); // NO
                                                                             // //NO
                                                                             // I18N

                    Hashtable licenseHt = null;
                    if (licenseId != null) {
                        // The license Hashtable is the single source for every detail used below.
                        // Its keys must match those produced by getLicenseInformation.
                        licenseHt = AssetUtil.getInstance().getLicenseInformation(licenseId, true);
                        req.setAttribute("deletedDeptName", licenseHt.get("department")); // NO I18N
                        req.setAttribute("deletedDeptId", licenseHt.get("deletedDeptId")); // NO I18N

                        DataObject licenseTypes = sutil.getSoftwareLicenseType((Long) licenseHt.get("softwareManufacturerId"));

                        req.setAttribute("licenseTypes", licenseTypes.getRows("SoftwareLicenseTypes")); // NO // I18N
                        DataObject licenseOptions = sutil
                                .getSoftwareLicenseOptions((Long) licenseHt.get("LicenseTypeID")); // NO I18N

                        if (licenseOptions.containsTable("SoftwareLicenseOptions")) {
                            req.setAttribute("licenseOptions", licenseOptions.getRows("SoftwareLicenseOptions")); // NO // I18N
                        }

                        req.setAttribute("installedIn", licenseHt.get("InstalledIn")); // NO // I18N

                        // For node-locked licenses the installed workstations of the licensed
                        // software in the license's site are listed. When the license upgrades
                        // another one, the earlier software's installations are merged in so both
                        // sets appear.
                        if ((Boolean) licenseHt.get("ISNODELOCKED")) { // NO I18N
                            // Need to handle if already installed in any workstations also if it is upgradation of another license
                            DataObject installedWS = sutil.getInstalledWorkstations(
                                    (Long) licenseHt.get("SoftwareId"), (Long) licenseHt.get("site"));
                            if (licenseHt.get("upgradedFromId") != null) {
                                DataObject tmpDO = sutil.getInstalledWorkstations((Long) licenseHt.get("upgradedFromId"), (Long) licenseHt
                                        .get("site")); // NO I18N
                                // The merge happens only when the earlier lookup returned
                                // Resources rows, which avoids merging an empty result.
                                if (tmpDO.containsTable("Resources")) {
                                    installedWS.merge(tmpDO);
                                }
                            }

                            req.setAttribute("installedWS", installedWS); // NO I18N

                            // A used count above zero marks an auto-allocated node-locked license
                            // as in use, which lets the view block editing.
                            Long allocatedCount = CommonAssetUtil.getInstance().getUsedLicenseCount(licenseId);
                            // For auto allocated nodelocked licenses, we have to show that its in use and cannot be edited
                            if (allocatedCount > 0) { // No I18N
                                req.setAttribute("isNodeLockedAllocated", allocatedCount); // No I18N
                            }
                        }
                        // For CAL-tracked licenses, installedWS is set to the software's
                        // installations alone, replacing any merged list set above.
                        if ("CAL".equals((String) licenseHt.get("TRACKBY"))) { // NO // I18N
                            req.setAttribute("installedWS", sutil.getInstalledWorkstations((Long) licenseHt.get("SoftwareId"),
                                    (Long) licenseHt.get("site")));
                        }
                        req.setAttribute("licenseCategory", licenseHt.get("licenseCategory")); // NO // I18N
                        req.setAttribute("componentArrayList", 
                        new SoftwareUtil().getAllManagedSoftwares((Long) licenseHt.get("softwareManufacturerId")));
                        // A downgrade license shows its base license id and that license's key on
                        // the form. Other categories get the map of downgraded software instead.
                        if ("downgrade".equals((String) licenseHt.get("licenseCategory"))) { // No I18N
                            Long baseLicenseId = Long.valueOf(licenseHt.get("baseLicenseId").toString());
                            licenseForm.setAlreadyPurchasedLicense(baseLicenseId); //No I18N
                            licenseForm.setAlreadyPurchasedLicenseKey(getLicenseKey(baseLicenseId)); // No I18N
                        } else {
                            Map downgradedSoftwareDetails = (Map) licenseHt.get("downgradedSoftwareDetails"); // No I18N
                            req.setAttribute("downgradedSoftwareDetails", downgradedSoftwareDetails);//noi18n
                        }

                        // The form is filled from the Hashtable after the downgrade fields are
                        // set, and setSWLicenseDetails receives the whole Hashtable.
                        sutil.setSWLicenseDetails(licenseHt, licenseForm);
                        if (licenseHt.get("agreementNumber") != null) { //No I18N
                            req.setAttribute("agreementNumber", licenseHt.get("agreementNumber"));
                        }
                    }
                    // How usage is reported depends on how the license is tracked. CAL licenses
                    // list their allocated users and assets, User licenses list active users of
                    // the form's site and allocated users, and any other license is checked for
                    // user-device allocation.
                    if ("CAL".equals((String) licenseHt.get("TRACKBY"))) { // NO

                        req.setAttribute("licenseUsageStatus",
                                sutil.isCALAllocated(licenseId));

                        // derive user names and asset names from cal users table

                        req.setAttribute("allocatedWS", sutil
                                .getAllocatedUserAndAsset(licenseId));
                    } else if ("User".equals((String) licenseHt.get("TRACKBY"))) { // NO
                                                                                      // I18N
                        req.setAttribute("allusers", ServiceDeskUtil.getInstance().getAllActiveUser(licenseForm.getSite())); // NO
                                                                                                     // I18N
                        req.setAttribute("licenseUsageStatus", Boolean.FALSE); // NO
                                                                               // I18N
                        licenseForm.setAllUserList(new SoftwareUtil()
                        .getLicenseAllocatedUsers(licenseForm.getLicenseID()));
                    } else {
                        req.setAttribute("licenseUsageStatus", CommonAssetUtil.getInstance().isUDLicenseAllocated(licenseId));
                    }

                    // Forward and message are set here, so a later failure in this request reports
                    // the edit error instead of the add error.
                    forward = "newForm"; // NO I18N
                    message = ResourcesUtil.getInstance().getResourceBundle(req)
                            .getString("sdp.asset.software.license.editerror");
                } else if ("removeAllocatedLicence".equals(operation)
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) {
                    // When the form also carries a software id, the ids in the form are treated as
                    // workstation ids and converted to that software's installation ids before
                    // removal.
                    Long[] installationIds = licenseForm
                            .getInstallationIds();
                    if (licenseForm.getSoftwareID() != null) {
                        installationIds = getInstallationIds(licenseForm.getSoftwareID(), installationIds);
                    }
                    // The access check runs only when there are ids. Under restricted access, each
                    // installation is mapped to its workstation, and one refused workstation stops
                    // the whole request.
                    if (installationIds != null && installationIds.length != 0) {
                        //UserSiteandAccess
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            for (Long installationId : installationIds) {
                                Long wsId = SoftwareUtil.getInstance().getWsIdForSWInstallation(installationId);
                                if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId)) {
                                    return mapping.findForward("AuthError");
                                }
                            }
                        }
                    }
                    // A null result from handleRemoveLicense is reported as failure. Any other
                    // status string is returned to the caller as is.
                    String status = new SoftwareUtil().handleRemoveLicense(installationIds, req);
                    status = status == null ? "failure" : status;
                    res.setContentType("text/plain");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter out = res.getWriter();
                    out.print(status);
                    out.close();
                    return null;
                }  else if ("autoAllocateLicense".equals(operation) // No // I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO // I18N
                    // Both ids must be numeric and present, or Long.valueOf throws and the request
                    // ends in the closing catch.
                    Long siteId = Long.valueOf(req.getParameter("selectedSiteId")); // NO // I18N
                    Long softwareId = Long.valueOf(req.getParameter("softwareId")); // NO // I18N
                    AllocateSWLicenseForm formObj = new AllocateSWLicenseForm();
                    formObj.setSiteId(siteId);
                    formObj.setSoftwareId(softwareId);
                    // The allocate option is passed through unchanged for the factory to
                    // interpret.
                    formObj.setAllocateOption(((String) req.getParameter("allocateOption"))); // NO // I18N
                    DataTransferObject dtObject = new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);

                    // On ALLOCATION_SUCCESS the factory's message is returned as is. Any other
                    // code is mapped to a bundle key and localized. When no key is mapped for the
                    // code, status becomes null and the reply is "failure".
                    String status = dtObject.message;
                    if(dtObject.statusCode != SoftwareConstants.ALLOCATION_SUCCESS){
                        status = SoftwareConstants.getInstance().getStatusMessage(dtObject.statusCode);
                        if(status != null){
                            status = ResourcesUtil.getInstance().getResourceBundle(req).getString(status);
                        }                        
                    }
                    status = status == null ? "failure" : status;
                    res.setContentType("text/plain");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter out = res.getWriter();
                    out.print(status);
                    out.close();
                    return null;                    
                } else if ("allocateLicense".equals(operation) // No
                        // I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    Long siteId = Long.valueOf(req.getParameter("selectedSiteId")); // NO // I18N
                    // Every wsId value is parsed to Long. Under restricted access, each one is
                    // checked before anything is allocated, so one refused workstation stops the
                    // whole request.
                    String[] selectedWSList = req.getParameterValues("wsId"); // NO // I18N
                    Long wsIds[] = new Long[selectedWSList.length];
                    Boolean isSiteRestrictedUser = ServiceDeskUtil.getInstance().isRestrictedAccess();
                    int index = 0;
                    for (String wsId : selectedWSList) {
                        if (isSiteRestrictedUser && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(wsId))) {
                            return mapping.findForward("AuthError");
                        }
                        wsIds[index++] = Long.valueOf(wsId);
                    }
                    Long swId = Long.valueOf(req.getParameter("softwareId")); // NO // I18N
                    // The license id comes from the form, with the licenseId parameter as a
                    // fallback when the form has none.
                    Long licenseId = licenseForm.getLicenseID();
                    if (licenseId == null && req.getParameter("licenseId") != null) {
                        licenseId = Long.valueOf(req.getParameter("licenseId")); // NO // I18N
                    }
                    AllocateSWLicenseForm formObj = new AllocateSWLicenseForm();
                    formObj.setWsId(wsIds);
                    formObj.setLicenseId(licenseId);
                    formObj.setSiteId(siteId);
                    formObj.setSoftwareId(swId);
                    // Unlike autoAllocateLicense, the option here is fixed to available, and only
                    // the listed workstations and the given license are used.
                    formObj.setAllocateOption("available");
                    DataTransferObject dtObject = new SoftwareLicenseFactory().handleAutoAssignLicense(formObj);
                    String status = dtObject.message;
                    if(dtObject.statusCode != SoftwareConstants.ALLOCATION_SUCCESS){
                        status = SoftwareConstants.getInstance().getStatusMessage(dtObject.statusCode);
                        if(status != null){
                            status = ResourcesUtil.getInstance().getResourceBundle(req).getString(status);
                        }                        
                    }

                    status = status == null ? "failure" : status;
                    res.setContentType("text/plain");
                    res.setCharacterEncoding("UTF-8");
                    PrintWriter out = res.getWriter();
                    out.print(status);
                    out.close();
                    return null;
                } else if ("allocateCAL".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    String status = "success";
                    // The access checks run inside the try, so a refusal returns AuthError before
                    // any status reply is written.
                    try {
                        ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
                        if (sdutil.isRestrictedAccess()) {
                            Long userId = sdutil.getUserId();
                            // Under restricted access the user must be allowed on the license and
                            // on every workstation in the form's list. A null list skips the
                            // workstation checks.
                            if (!AssetUtil.getInstance().isUserAllowed(userId, new Long(req.getParameter("licenseId")))) {
                                return mapping.findForward("AuthError");
                            }
                            String[] wsList = licenseForm.getAllocateToWSList();
                            if (wsList != null) {
                                for (String ws : wsList) {
                                    if (!AssetUtil.getInstance().isUserAllowed(userId, Long.parseLong(ws))) {
                                        return mapping.findForward("AuthError");
                                    }
                                }
                            }
                        }
                        // Every id and count is parsed from request parameters. A missing or
                        // non-numeric value throws and is reported through the CAL allocation
                        // error text.
                        new SoftwareUtil().allocateCAL(
                                new Long(req.getParameter("licenseId")), // NO
                                                                         // I18N
                                new Long(req.getParameter("softwareId")), // NO
                                                                          // I18N
                                new Long(req.getParameter("availableCAL")), // NO
                                                                            // I18N
                                licenseForm.getAllocateToWSList(),
                                new Long(req.getParameter("licenseOption"))); // NO
                                                                              // I18N
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = ResourcesUtil
                                .getInstance()
                                .getResourceBundle(req)
                                .getString("sdp.asset.software.license.calallocerror")
                                + " : " + e.getMessage(); // NO I18N
                    }
                    res.setContentType("text/plain"); // NO I18N
                    res.setCharacterEncoding("UTF-8"); // NO I18N
                    PrintWriter out = res.getWriter();
                    out.print(status);
                    out.close();
                    return null;
                } else if ("createrenew".equals(operation) // NO i18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    licenseForm.getLicenseID();
                    // renewLicense returns the license id to show. On SUCCESS the request forwards
                    // to the details path with that id, and on any other status control falls
                    // through to the default newForm view.
                    SoftwareDataTransferObject dtObject = (SoftwareDataTransferObject) new SoftwareLicenseFactory()
                            .renewLicense(licenseForm);
                    if (dtObject.statusCode == SoftwareConstants.SUCCESS) {
                        ActionForward af = mapping
                                .findForward("showLicenseDetails"); // NO I18N
                        forward = af.getPath() + "?wsId=" + dtObject.getLicenseId(); // NO
                                                                                     // I18N
                        return new ActionForward(forward);
                    }
                } else if ("update".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "ModifyInventoryWS")) { // NO
                                                                                // I18N
                    Long licenseId = licenseForm.getLicenseID();
                    // The user must be allowed on the license itself, and, under restricted
                    // access, on any new site given, using the same -1 and role rule as the add
                    // flow.
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                        return mapping.findForward("AuthError");
                    }

                    if (ServiceDeskUtil.getInstance().isRestrictedAccess() && req.getParameter("site") != null) {
                        Long siteId = Long.parseLong(req.getParameter("site"));
                        if (siteId == -1 && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                            return mapping.findForward("AuthError");
                        }
                        if (siteId != -1 && !ServiceDeskUtil.getInstance().isUserCanAccessSite(siteId)) {
                            return mapping.findForward("AuthError");
                        }
                    }

                    Long licenseType = licenseForm.getLicenseType();
                    Long prevLicenseType = null;

                    // The stored license type is read before the update, so the change check below
                    // compares it with the type the form submits.
                    Criteria swLicenseCr = new Criteria(new Column("SoftwareLicenses", "RESOURCEID"), licenseId, 0); // NO//I18N
                    DataObject SWDobj = DataAccessUtil.getInstance().get("SoftwareLicenses", swLicenseCr);
                    if (SWDobj.containsTable("SoftwareLicenses")) {
                        Row swliceRow = SWDobj.getFirstRow("SoftwareLicenses");
                        prevLicenseType = (Long) swliceRow.get("LICENSETYPEID");
                    }

                    // A license with no stored row is compared as type -1.
                    final long previousLicenseType = prevLicenseType == null ? -1 : prevLicenseType;

                    // The previous type's details give its tracking mode, for CAL or User, and its
                    // node-locked flag. These decide which allocations are cleared when the type
                    // changes.
                    DataObject swLicTypeDetails = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(previousLicenseType);
                    String trackBy = null;
                    if (swLicTypeDetails.containsTable("SoftwareComplianceTracking")) {
                        trackBy = (String) swLicTypeDetails.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
                    }
                    Row swlicensetyperow = swLicTypeDetails.getFirstRow("SoftwareLicenseTypes");
                    String licenseTypeName = (String) swlicensetyperow.get("LICENSETYPE");

                    try {
                        // The deallocations and the detail update run in one user transaction.
                        // Either all are committed, or all are rolled back and the exception is
                        // rethrown to the closing catch.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        // Allocations are cleared only when the type changed. For example, a
                        // stored type 5 with a submitted type 5 keeps all allocations and updates
                        // only the details.
                        if (previousLicenseType != licenseType) {
                            // Every license with a changed type loses its general allocations.
                            // CAL-tracked types also lose their CAL user entries.
                            if (!"CAL".equals(trackBy)) {
                                new SoftwareLicenseFactory().deAllocateLicenses(licenseId);
                            }
                            else if ("CAL".equals(trackBy)) {// allocations removed from calusers table
                                new SoftwareLicenseFactory().deAllocateLicenses(licenseId);
                                new SoftwareUtil().deAllocateCALLicenses(licenseId);
                            }

                            // User-tracked types also lose their user licensing rows.
                            if ("User".equals(trackBy)) {// users removed from
                                                         // userlicensings table
                                new SoftwareUtil().deAllocateUserLicenses(licenseId);
                            }

                            //Removing nodelocked allocations
                            if (swlicensetyperow.get("ISNODELOCKED") != null && (Boolean) swlicensetyperow.get("ISNODELOCKED")) {
                                new SoftwareUtil().deAllocateNodeLockedLicenses(licenseId);
                            }
                        }
                        // Passing true keeps only downgrade rows with no existing license id plus
                        // the new rows, so the update does not re-add stored downgrades.
                        Map downgradeSoftwares = getDowngradeSoftwareDetails(req, true);
                        licenseForm.setDowngradeSoftwares(downgradeSoftwares);
                        new SoftwareUtil().updateLicenseDetails(licenseForm);

                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                        ServiceDeskUtil.rollback("Exception while updating software license.");
                        throw exp;
                    }

                    // The details view of the updated license is reached through the mapping's
                    // path, with the license id as wsId.
                    ActionForward af = mapping
                            .findForward("showLicenseDetails"); // NO I18N

                    forward = af.getPath()
                            + "?wsId=" + licenseId; // NO I18N
                    return new ActionForward(forward);
                } else if ("new".equals(operation) // NO I18N
                        && sdautil.isUserPermitted(req, "CreateInventoryWS")) { // NO
                                                                                // I18N
                    req.setAttribute("leftPanelView", "New License");
                    SoftwareUtil sutil = new SoftwareUtil();
                    Long softwareId = licenseForm.getSoftwareID();
                    Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                    Map userSites = null;
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
                    } else {
                        userSites = AssetUtil.getInstance().getAllSites();
                    }
                    req.setAttribute("notFromSWDetailsPage", "yes"); // NO I18N
                    req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
                    req.setAttribute("usersites", userSites);// NO I18N
                    req.setAttribute("vendorList", AssetUtil.getInstance().getAllVendor()); // NO I18N
                    DataObject swManufacturer = new SoftwareRepository().getSoftwareManufacturerList();
                    Long swMfgId = null;
                    if (softwareId != null) { // Software present in form
                        swMfgId = new SoftwareUtil().getSoftwareManufacturer(softwareId);
                    } else {
                        swMfgId = 1L; // Default Id by Static value
                    }
                    req.setAttribute("swManufacturer", swMfgId);
                    DataObject licenseTypes = sutil.getSoftwareLicenseType(swMfgId);
                    req.setAttribute("licenseTypes", licenseTypes.getRows("SoftwareLicenseTypes")); // NO // I18N
                    req.setAttribute("swmanufacturers", swManufacturer.getRows("SoftwareManufacturer")); // NO // I18N

                    // The Individual type is preferred. When the manufacturer has none, the first
                    // type row is used instead, so the manufacturer must have at least one type.
                    Row swLicenseTypeRow = licenseTypes.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn(
                            "SoftwareLicenseTypes", "LICENSETYPE"), "Individual", 0));

                    if (swLicenseTypeRow == null) { // if there is no Individual License type found, picking default first row.
                        swLicenseTypeRow = licenseTypes.getFirstRow("SoftwareLicenseTypes");
                    }
                    // Every compliance and type flag on the form is copied from the chosen type
                    // row. The installation type is set only when the row has one.
                    licenseForm.setTrackby(sutil.getComplianceTrack((Long) swLicenseTypeRow.get("TRACKBYID")));
                    if (swLicenseTypeRow.get("INSTALLATIONTYPEID") != null) {
                        licenseForm.setInstallationType(sutil.getInstallationType((Long) swLicenseTypeRow.get("INSTALLATIONTYPEID")));
                    }
                    licenseForm.setIsperpetual((Boolean) swLicenseTypeRow.get("ISPERPETUAL"));
                    licenseForm.setIsfreelicense((Boolean) swLicenseTypeRow.get("ISFREELICENSE"));
                    licenseForm.setIsfreesupport((Boolean) swLicenseTypeRow.get("ISFREESUPPORT"));
                    licenseForm.setIscompanylicense((Boolean) swLicenseTypeRow.get("ISCOMPANYWIDE"));
                    licenseForm.setIsnodelockedlicense((Boolean) swLicenseTypeRow.get("ISNODELOCKED"));
                    licenseForm.setUserAccessType((Long) swLicenseTypeRow.get("USERACCESSTYPEID"));
                    licenseForm.setLicenseTypeName((String) swLicenseTypeRow.get("LICENSETYPE"));
                    licenseForm.setLicenseType((Long) swLicenseTypeRow.get("LICENSETYPEID"));
                    DataObject licenseOptions = sutil.getSoftwareLicenseOptions((Long) swLicenseTypeRow.get("LICENSETYPEID")); // NO I18N

                    if (licenseOptions.containsTable("SoftwareLicenseOptions")) {
                        req.setAttribute("licenseOptions", licenseOptions.getRows("SoftwareLicenseOptions")); // NO // I18N
                    }

                    HashMap swproducts = null;
                    // A positive software id preselects that software and its name, and any other
                    // value resets the component id to 0.
                    if (softwareId != null &&  !softwareId.toString().trim().equals("") && softwareId > 0) {
                        licenseForm.setComponentID(softwareId);
                        req.setAttribute("softwareId", softwareId);
                        req.setAttribute("SWNAME", CommonAssetUtil.getInstance().getSoftwareName(softwareId));
                    } else {
                        licenseForm.setComponentID(0L);
                    }
                    // Upgrade licenses pass true to getAllManagedSoftwares, so they get a
                    // different software list from standard licenses.
                    if ("upgrade".equals(licenseForm.getLicenseCategory())) { // No I18N
                        swproducts = new SoftwareUtil().getAllManagedSoftwares(swMfgId, true);
                    } else { // final else i.e falling for standard license mode.
                        swproducts = new SoftwareUtil().getAllManagedSoftwares(swMfgId);
                    }

                    licenseForm.setSoftwareManufacturer(swMfgId);
                    req.setAttribute("componentArrayList", swproducts); // NO I18N

                    req.setAttribute("additionalfields", CommonAssetUtil.getInstance().getAdditionalFields("SoftwareLicense_Fields"));
                    req.setAttribute("udfpickvalues", sutil.getAdditionalFieldPickValues("SoftwareLicense_Fields"));

                    // Additional fields on the form start from their configured default values.
                    CommonAssetUtil.getInstance().setAdditionalFields(licenseForm, sutil.getAdditionalFieldDefaultVaues("SoftwareLicense_Fields"));
                } else if ("showunlicensedinstallations".equals(operation)) {
                    return mapping.findForward("showunlicensedinstallations");
                } else {
                    // This branch is reached when no operation matched, or when a matching
                    // operation lacked its permission. For example, add without CreateInventoryWS
                    // reaches here and ends on AuthError.
                    forward = "AuthError"; // NO I18N
                }
            } catch (DataAccessException dae) {
                // Rollback is called even when no transaction was started, then the error is
                // logged and shown using message. The forward keeps whatever value it had.
                ServiceDeskUtil
                        .rollback("Exception while rolling back transaction, add new sw License form."); // NO
                                                                                                         // I18N
                dae.printStackTrace();
                logger.log(Level.SEVERE, message, dae);
                ServiceDeskUtil.addFailureMessage(req, message, true);
            } catch (Exception e) {
                ServiceDeskUtil
                        .rollback("Exception while rolling back transaction, add new sw License form."); // NO
                                                                                                         // I18N
                logger.log(Level.SEVERE, message, e);
                ServiceDeskUtil.addFailureMessage(req, message, true);
            }
            return mapping.findForward(forward);
        } else {
            return mapping.findForward("AuthError");
        }
    }

    /**
     * The add flows use this overload, passing false, so every downgrade row with a positive
     * software id is kept.
     */
    private Map getDowngradeSoftwareDetails(HttpServletRequest req) throws Exception {
        return getDowngradeSoftwareDetails(req, false);
    }

    /**
     * Builds the downgrade map from numbered parameters. Each name containing software_ gives a
     * row index after the first underscore, and the matching licenseKey_ and licenseId_ parameters
     * are read with that index. The LinkedHashMap keeps the parameter map's iteration order and
     * mixes Long software-id keys with String keys for the upgraded-from entries.
     */
    private Map getDowngradeSoftwareDetails(HttpServletRequest req,
            Boolean fetchNewlyAddedDowngradeAlone) throws Exception {
        Map inputData = req.getParameterMap();
        String paramName = null;
        String softwareParam = "software_"; // NO I18N
        String licenseIdParam = "licenseId_";
        String licenseKeyParam = "licenseKey_";
        String upgradedFromSoftware = "upgradedFromSoftware_";
        String upgradedFromSoftwareLicense = "upgradedFromSoftware_license";
        String underScore = "_";
        String softwareId = null;
        
        Long licenseRowIndex = 0l;
        Map downgradeSoftwares = new LinkedHashMap();

        Iterator it = inputData.keySet().iterator();
        while (it.hasNext()) {
            paramName = (String) it.next();
            // The match is case-sensitive, so parameters named upgradedFromSoftware_ are not
            // picked up here. Only the first value of a parameter is read.
            if (paramName.indexOf(softwareParam) >= 0) {
                softwareId = ((String[]) inputData.get(paramName))[0];
                // For software_2 the index is 2, so licenseKey_2 and licenseId_2 belong to the
                // same row.
                licenseRowIndex = Long.valueOf(paramName.split(underScore)[1]);
                // License key is added despite selected single addition radio
                // is selected.
                if (Long.valueOf(softwareId) > 0) {
                    downgradeSoftwares.put(Long.valueOf(softwareId),
                            req.getParameter(licenseKeyParam + licenseRowIndex));
                    //Check added for Edit License flow.
                    if(req.getParameter(licenseIdParam + licenseRowIndex) != null){                        
                        Long baseSoftwareId = Long.valueOf(softwareId);
                        if(baseSoftwareId>0){
                            Long licenseId = Long.valueOf(req.getParameter(licenseIdParam
                                    + licenseRowIndex));
                            // This condition is true only when fetchNewlyAddedDowngradeAlone is
                            // true and licenseId is at least 0. With true and licenseId_1=40,
                            // software 15 is removed. With licenseId_1=-1, it stays and gains
                            // upgradedFromSoftware_15 mapped to 15 and
                            // upgradedFromSoftware_license15 mapped to -1.
                            if (fetchNewlyAddedDowngradeAlone
							&& (!fetchNewlyAddedDowngradeAlone || licenseId >= 0)) {
			                    downgradeSoftwares.remove(Long.valueOf(softwareId));
							} else {
								// add fromsoftwareId and fromlicenseId
								downgradeSoftwares.put(upgradedFromSoftware + softwareId, baseSoftwareId);
								downgradeSoftwares.put(upgradedFromSoftwareLicense + softwareId, licenseId);
							}
						}
					}
				}
			}
		}
		// The map goes onto the form, and the factory or updateLicenseDetails reads it from there.
		return downgradeSoftwares;
	}

	/**
	 * Null counts as plain. A name containing a forward slash or backslash, or equal to "..", is
	 * rejected, which keeps csvfile to a single file-name segment.
	 */
	private boolean isPlainFileName(String name) {
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !"..".equals(name));
	}

	/**
	 * Reads the key of the first SoftwareLicenses row for this id. It is used to show a downgrade
	 * license's base license key.
	 */
	private String getLicenseKey(Long licenseId) throws Exception {
		return (String) DataAccessUtil
				.getInstance()
				.get("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0))
				.getFirstRow("SoftwareLicenses").get("LICENSEKEY");

	}

	/**
	 * Finds the SoftwareInfo rows for the given software on the given workstations and returns
	 * their SOFTWAREINFOID values. When no table comes back, it returns null, which the caller's
	 * null check skips before handleRemoveLicense receives it.
	 */
	private Long[] getInstallationIds(Long softwareId, Long[] workstationIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		// The workstation criterion takes the whole array and is ANDed with the software-id
		// criterion, so one query covers every selected workstation.
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, 8);
		cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long[] installationIds = null;
		if (dObj.containsTable("SoftwareInfo")) {
			// The array is sized to the number of returned rows and filled in iteration order.
			installationIds = new Long[dObj.size("SoftwareInfo")];
			int index = 0;
			Iterator it = dObj.getRows("SoftwareInfo");
			while (it.hasNext()) {
				installationIds[index++] = (Long) ((Row) it.next()).get("SOFTWAREINFOID");
			}
		}
		return installationIds;
	}
}
