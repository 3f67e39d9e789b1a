/*
 * Imports contracts from an uploaded spreadsheet in steps chosen by the form's operation value.
 * "parseCSVHeader" copies the upload under ./Attachments/<user>/csv/ and exposes its header row.
 * "importContracts" maps each data row to those headers and passes it, with the chosen columns, to
 * ContractUtil.addOrUpdateContract; rows that throw are copied into a per-user failed .xls and an
 * error .csv in the working directory. The two failedContracts operations stream those files back.
 * The import steps need create or modify contract permission, and any other request forwards to
 * AuthError.
 */
package com.calvodex.servicedesk.contract.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*
 * import multiple contracts
 */
public final class ImportContractAction extends Action {

    /** The logger. */
    private Logger logger = Logger.getLogger(ImportContractAction.class.getName());

    /**
     * The execute method is responsible for performing action based on the operation requested.
     *
     * @param mapping  The mapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * (if any)
     * @param req The HTTP request we are processing
     * @param res The HTTP response we are creating
     *
     * @exception Exception if IO errors or servlet exceptions occur
     */
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
        // bnd resolves user-facing text; message is the generic add error used by the outer catch
        // and by the short-read log below.
        SDResourceBundle bnd=new SDResourceBundle(req);
        // "default" is kept when the outer catch fires before a branch has chosen a forward.
        String forward="default";
        String message = bnd.getString("sdp.contract.import.adderror");
        XLSParser xlsParser=new XLSParser();
        try
        {
            req.setAttribute("tabName", bnd.getString("sdp.header.contracts"));
            ImportContractForm f= (ImportContractForm) form;
            SDAuthorizationUtil sdautil=ServiceDeskUtil.getSDAuthorizationUtil();
            String operation = f.getOperation();
            req.setAttribute("operation",operation );
            // These downloads are not permission-checked here; they write the response directly
            // and return null, so Struts performs no forward.
            if("failedContractsListWithErrors".equals(operation) || "failedContractsList".equals(operation)){
                String extention = ".xls";
                if("failedContractsListWithErrors".equals(operation)){
                    extention = ".csv";
                }
                // The name matches what the import step writes, e.g. failedContractsList_42.xls
                // for user 42, resolved against the working directory.
                File file=new File(operation+"_"+ServiceDeskUtil.getInstance().getLoggedInUserID(req)+extention);
                InputStream is = new FileInputStream(file);

                // The buffer is sized to the file length when it is opened; the int cast limits it
                // to files under 2 GB.
                byte[] bytes = new byte[(int) file.length()];

                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than asked, so the loop advances offset until the
                // buffer is full or read reports end of stream with -1.
                while(((offset < bytes.length)) && ((numRead = is.read(bytes, offset, bytes.length-offset)) >= 0))  {
                    offset += numRead;
                }
                // A short count means the file ended before its recorded length, and the request
                // ends with no body written.
                if (offset < bytes.length) {
                    logger.log(Level.INFO, message, "File is too large to process");
                    return null;
                }
                is.close();
                res.setContentLength(bytes.length);
                // The attachment disposition makes the browser save the bytes under the operation
                // name, e.g. failedContractsList.xls.
                res.setHeader("Content-disposition", "attachment; filename="+operation+extention);
                res.setHeader("Pragma", "public");
                res.setHeader("Cache-Control", "max-age=0");
                OutputStream outi = res.getOutputStream();
                outi.write(bytes);
                outi.close();
                return null;
            }
            if("importContracts".equals(operation) && (sdautil.isUserPermitted(req, "ModifyContract") || sdautil.isUserPermitted(req, "CreateContract")))
            {
                // Every parameter name other than operation and csvfile is taken as a selected
                // column name.
                ArrayList<String> selectedColumns = new ArrayList<String>();
                String column = null;
                Enumeration e = req.getParameterNames();
                while (e.hasMoreElements()) {
                    column = (String) e.nextElement();
                    selectedColumns.add(column);
                }

                // indexOf returns -1 when a parameter is absent, and remove(-1) then throws,
                // sending the request to the outer catch.
                selectedColumns.remove(selectedColumns.indexOf("operation"));
                selectedColumns.remove(selectedColumns.indexOf("csvfile"));

                String csvfile = req.getParameter("csvfile");
                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
                String filePath = AttachmentUtil.getInstance().getTemporaryCSVPath(loggedUserID, csvfile);

                // isPlainFileName rejects csvfile values that carry a separator, a dot segment or
                // NUL before the file is read.
                if(isPlainFileName(csvfile) && new File(filePath).exists()){
                    BufferedWriter WritableException = null;
                    try {


                        // The failed workbook is first written with only the header row and
                        // closed, then reopened below as a writable copy to which failed rows are
                        // appended.
                        File failedRecords =new File("failedContractsList_"+loggedUserID+".xls");
                        WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
                        workbook.createSheet("Failed List", 0);
                        WritableSheet excelSheet = workbook.getSheet(0);
                        // The UTF-8 error file gets one numbered entry per failed row: the
                        // exception message, then the row's cells joined by commas.
                        WritableException = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedContractsListWithErrors_"+loggedUserID+".csv")),"UTF8"));
                        Sheet xlsSheet = xlsParser.getSheet(new FileInputStream(filePath));
                        ArrayList headers = new ArrayList(xlsParser.getHeaders(xlsSheet));
                        String row =null;
                        for(int i=0;i<headers.size();i++){
                            Label factLabel = new Label(i,0,headers.get(i).toString());
                            excelSheet.addCell(factLabel);
                        }
                        workbook.write();
                        workbook.close();
                        int failedRecord = 0;
                        // Row 0 holds the headers, so a sheet with 6 rows gives rowCount 5, read
                        // at indexes 1 to 5.
                        int rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) -1;
                        // This maps the header row onto itself; the value is replaced in the first
                        // loop pass and is only kept when there are no data rows.
                        HashMap data = xlsParser.getRowFromSheet(xlsParser.getRowFromSheet(xlsSheet, 0),headers);
                        File xls = new File("failedContractsList_"+loggedUserID+".xls");
                        Workbook wb = Workbook.getWorkbook(xls);
                        // Workbook.createWorkbook(file, wb) copies the just-written header sheet
                        // into a new writable workbook over the same file.
                        WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls,wb);
                        WritableSheet failedSheet=failedWorkbook.getSheet(0);

                        // The copied sheet has only the header row, so failedRows starts at 0 and
                        // is raised before each write, putting the first failed row at row 1.
                        int failedRows = failedSheet.getRows()-1;
                        for(int j=1;j<=rowCount;j++){
                            try{
                                // Any exception from mapping or saving a row marks it failed, and
                                // the loop goes on with the next row.
                                data = xlsParser.getRowFromSheet(xlsParser.getRowFromSheet(xlsSheet, j),headers);
                                ContractUtil.getInstance().addOrUpdateContract(data,selectedColumns,req,f);
                            }catch(Exception ex){
                                failedRows++;
                                failedRecord++;
                                ex.printStackTrace();
                                ArrayList failedRow = xlsParser.getRowFromSheet(xlsSheet, j);
                                // Example: if data rows 2 and 4 fail, their cells go to
                                // failed-sheet rows 1 and 2, and the csv gets entries numbered 1)
                                // and 2).
                                for(int i=0;i<failedRow.size();i++){
                                    Label factLabel = new Label(i,failedRows,failedRow.get(i).toString());
                                    failedSheet.addCell(factLabel);
                                    if(row!=null){
                                        row= row+","+failedRow.get(i).toString();
                                    }else{
                                      row=failedRow.get(i).toString();
                                    }
                                }
                                // row stays null for a row with no cells; no csv entry is then
                                // written, although the row is still counted.
                                if(row!=null){
                                    WritableException.write(failedRecord+") "+ ex.getMessage()+"\n"+row+"\n");
                                }
                                // Reset so the next failed row's text does not include this one.
                                row= null;
                            }
                        }
                        data=null;
                        WritableException.flush();
                        failedWorkbook.write();
                        failedWorkbook.close();
                        // Totals for the result page; the success count is data rows minus
                        // failures, e.g. 5 rows with 2 failures gives 3.
                        req.setAttribute("toalRecords",new Long(rowCount));
                        req.setAttribute("successRecords", new Long(rowCount-failedRecord));
                        req.setAttribute("failedRecords",new Long(failedRecord));
                    }
                    catch (Exception e1) {
                        // Failures while building the files are only printed, and the request
                        // still forwards to result, without the count attributes if the loop never
                        // finished.
                        e1.printStackTrace();
                    }finally{
                            if(WritableException!=null){
                                // Closing here covers both normal completion and a failure after
                                // the writer was opened.
                                WritableException.close();
                            }
                    }
                    forward = "result";
                }else{
                    // Reached for a csvfile that is not a bare file name or does not exist; the
                    // header page is shown again with an error.
                    req.setAttribute("operation_failed", "File not found error");
                    forward = "parseCSVHeader";
                    if(req.getParameter("forwardTo")!=null){
                        req.setAttribute("forwardTo", "true");
                    }
                }
            } else if("importContractWizard1".equals(operation) && (sdautil.isUserPermitted(req, "ModifyContract") || sdautil.isUserPermitted(req, "CreateContract")))
            {
                forward = operation;
            } else if("parseCSVHeader".equals(operation) && (sdautil.isUserPermitted(req, "ModifyContract") || sdautil.isUserPermitted(req, "CreateContract")))
            {
                String fileName="";
                String filePath="";
                Long userId = ServiceDeskUtil.getInstance().getUserId();

                // Without a multipart upload, fileName and filePath keep their empty defaults and
                // the parse below uses them as they are.
                if(req.getAttribute("MULTIPART_FORM_REQUEST")!=null)
                {
                    ArrayList<UploadedFileItem> fileList = (ArrayList) req.getAttribute("MULTIPART_FORM_REQUEST");
                    // Only the first uploaded item is used.
                    UploadedFileItem uploadedFileItem = fileList.get(0);

                    // An upload error is turned into a message from its error code, and the header
                    // page is shown without parsing.
                    if(uploadedFileItem.getException() != null){
                        String  str = AttachmentUtil.getInstance().getErrorMessage((uploadedFileItem.getException()).getErrorCode());
                        req.setAttribute("operation_failed", str);
                        return mapping.findForward(operation);
                    }

                    fileName = uploadedFileItem.getFileName();

                    // Builds ./Attachments/<userId>/csv/ relative to the working directory; mkdirs
                    // creates any missing directories.
                    filePath=new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append(userId.toString()).append(File.separator).append("csv").append(File.separator).toString();
                    File f1= new File(filePath);
                    f1.mkdirs();
                    // The name returned by checkAndUpdateFileName is the one copied to, parsed and
                    // published as csvfile.
                    fileName= AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);

                    try
                    {
                        FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
                    }
                    catch(Exception e )
                    {
                        e.printStackTrace();
                        req.setAttribute("operation_failed", bnd.getString("sdp.common.file.notmoved"));
                        return mapping.findForward(operation);
                    }
                    req.setAttribute("csvfile", fileName);
                }

                FileInputStream fis = null;
                String str = "";
                try {
                    fis = new FileInputStream(new File(filePath, fileName));
                    Sheet xlsSheet = xlsParser.getSheet(fis);
                    Vector<String> headerVec = xlsParser.getHeaders(xlsSheet);
                    ArrayList<String> headers = new ArrayList<String>(headerVec);
                    req.setAttribute("headers",headers);
                    // A sheet with no header cells still forwards to the header page, with the
                    // noHeader message.
                    if(headers ==null || headers.size() == 0){
                        req.setAttribute("operation_failed", bnd.getString("sdp.contract.import.noHeader"));
                    }
                }
                catch (Exception e) {
                    // Parse failures are logged and shown as a message rather than passed to the
                    // outer catch.
                    str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                    logger.log(Level.SEVERE, str, e);
                    req.setAttribute("operation_failed", str);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                // forwardTo is passed through to the view as a flag.
                if(req.getParameter("forwardTo")!=null){
                    req.setAttribute("forwardTo", "true");
                }
                forward = operation;
            }
            else
            {
                // Reached for an unknown operation and for an import step without create or modify
                // contract permission.
                forward ="AuthError";
            }
        }
        catch (Exception e) {
            // Exceptions not handled inside a branch roll back the transaction, log the cause and
            // add the generic add error message before forwarding.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, import contract.");
            logger.log(Level.SEVERE,message,  e);
            ServiceDeskUtil.addFailureMessage(req, message, true);
        }
        return mapping.findForward(forward );
    }

    /**
     * Returns true only for a single path segment: it rejects null, empty, "." and "..", any
     * forward slash, backslash or NUL, and names that File.getName would shorten. For example,
     * data.xls passes, while ../data.xls and a/b.xls fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && new File(name).getName().equals(name);
    }
}
