/*
 * Serves the import wizard: every GET or POST runs doOperation, which resolves an ImportAgent for
 * the module parameter, checks that the caller may view the wizard (optionally scoped to a parent
 * entity and id), stores the tab name and upload path as request attributes, and then dispatches
 * on the submitaction parameter. Handlers either forward to a JSP (input file, mapping, summary),
 * stream a file download, or write JSON (sheet names, import results, history). Uploaded
 * spreadsheets are read from temporary attachment files that the handlers delete when done.
 * History and summary entries come from ImportHistory rows, which getOutputJson turns into JSON.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state in fields, only the static logger, so every input travels through
 * parameters and one instance can serve concurrent requests.
 */
public class ImportServlet extends HttpServlet {
    
    /** Logger declaration **/
    private static Logger logger = Logger.getLogger(ImportServlet.class.getName());
    
    /**
     * GET and POST take the same path, so the submitaction parameter, not the HTTP method, selects
     * the operation.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
        doOperation(request, response);
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doOperation(request, response);
    }
    /**
     * Common entry point: validates access once, prepares shared attributes and inputs, then hands
     * off to exactly one handler per submitaction value.
     */
    @SuppressWarnings("unchecked")
    private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String module = request.getParameter("module");
            String parentEntity = null;
            Long parentEntityId = null;
            // Parent scoping needs both parameters; with only one present, parentEntity and
            // parentEntityId stay null and the agent checks access without a parent.
            Boolean isParentDetailsPresent = request.getParameterMap().containsKey("parentEntity")
                    && request.getParameterMap().containsKey("parentEntityId");
            if (isParentDetailsPresent) {
                parentEntity = (String) request.getParameter("parentEntity");
                // A non-numeric parentEntityId throws NumberFormatException, which the outer catch
                // turns into a forward to the input page with an error key.
                parentEntityId = Long.parseLong(request.getParameter("parentEntityId"));
            }
            ImportAgent importAgent;
            // Any failure while resolving the agent or checking access, such as an unknown module,
            // is handled like a denied check and redirects to AuthError.jsp.
            try {
                importAgent = ImportUtil.getModuleInstance(module);
                if (!importAgent.isAllowedToViewImportWizard(module, parentEntity, parentEntityId)) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return;
                }
            } catch (Exception e) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
            
            SDResourceBundle bnd = new SDResourceBundle(request);
            request.setAttribute("tabName", importAgent.getModuleDisplayName(bnd));
            
            // input_data is optional JSON; starting from an empty object keeps later optString
            // lookups returning empty strings instead of failing.
            JSONObject inputData = new JSONObject();
            if(request.getParameter("input_data")!=null){
                inputData = new JSONObject(request.getParameter("input_data"));
            }
            
            String entity = request.getParameter("entity");
            
            // The entity request parameter wins; input_data's entity is only a fallback and
            // becomes an empty string when neither is set.
            if( entity == null || entity.isEmpty() ) {
                entity = inputData.optString("entity");
            }
            
            // uploadTo is passed raw to handlers that check attachment access against uploadTo +
            // "_import", while the agent's derived request path is what pages receive as
            // upload_to.
            String uploadTo = importAgent.getUrlToUploadFile(module, entity);
            String uploadReqPath = importAgent.getReqPathForConvenienceOperation(uploadTo,parentEntity, parentEntityId, "upload");
            request.setAttribute("upload_to",  uploadReqPath);
            
            // Each case returns right after its handler; an unmatched action falls to default and
            // writes no response body. A null submitaction makes the string switch throw
            // NullPointerException, which lands in the outer catch.
            switch (request.getParameter("submitaction")) {
                case "loadImportTab":
                    loadImportTab(request, response);
                    return;
                case "getAdditionalFieldsFromMpp":
                    getAdditionalFieldsFromMpp(request, response);
                    return;
                case "importMpp":
                    importMpp(request, response, inputData);
                    return;
                case "getSheetDetails":
                    getSheetDetails(request, response, uploadTo);
                    return;
                case "saveFileDetails":
                    loadMappingPage(request, response, inputData, uploadTo, module);
                    return;
                case "import":
                    performImport(response, inputData, importAgent, parentEntity, parentEntityId);
                    return;
                case "SampleXLSFile":
                    sendFileAsResponse(request, response, module, bnd, false, inputData);
                    return;
                case "download_results_file":
                    sendFileAsResponse(request, response, module, bnd, true, inputData);
                    return;
                case "import_summary":
                    getImportSummary(request, response, module);
                    return;
                case "import_history":
                    getImportHistory(parentEntity, parentEntityId, inputData, module, response);
                    return;
                default:
                // Do nothing
            }
        } catch (Exception ex) {
            // Any failure not handled inside a handler is logged and shown on the input file page
            // through the operation_failed message key.
            logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
            request.setAttribute("operation_failed", "sdp.admin.testmail.incoming.30");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
            return;
        }
    }
    
    /**
     * Load 'Get Input File' Page
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    private void loadImportTab(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A file_type of exactly "mpp" opens the project import page; any other value, or none,
        // opens the generic input file page.
        if (request.getParameter("file_type") != null && "mpp".equals(request.getParameter("file_type"))) {
            request.getRequestDispatcher("/project/ImportProject.jsp").forward(request, response);
        } else {
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }
    
    
    /**
     * This method is used to get name of sample file of corresponding module
     * @param module
     * @param entityName
     * @return
     */
    private String getSampleFileName(String module, String entityName) {
        // Entity-level configuration takes priority: if the entity's config has sample_file_name
        // it is used, otherwise the module-level sample_file_name is used, also when entityName is
        // null or empty.
        if (entityName != null && !entityName.isEmpty()) {
            JSONObject entityConfig = ImportUtil.getInstance().getEntityConfig(module, entityName);
            
            if (entityConfig.has("sample_file_name")) {
                return entityConfig.optString("sample_file_name");
            }
        }
        return ImportUtil.getConfig(module, "sample_file_name").toString();
    }
    
    /**
     * Send the file as response
     * @param request
     * @param response
     * @param module
     * @param bnd
     * @param isResultsFile
     * @param inputData
     * @throws Exception 
     */
    private void sendFileAsResponse(HttpServletRequest request, HttpServletResponse response, String module, SDResourceBundle bnd, Boolean isResultsFile, JSONObject inputData) throws Exception {
        // module, results_path and the sample file name are each passed through
        // removeDirectoryTraversalChars before being joined into a path under server.dir.
        module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
        InputStream resultsIs;
        File file;
        String operation = "import result";
        if (isResultsFile) {
            String folderName = SecurityUtil.getInstance().removeDirectoryTraversalChars(inputData.optString("results_path"));
            // Results live at
            // server.dir/ImportResults/<instance>/<module>/<results_path>/Results.xls, where
            // instance is the helpdesk id, or "esm_dir" when the id is -1; for helpdesk 5 and
            // module "Assets" this gives ImportResults/5/Assets/<folder>/Results.xls.
            String instance = MDHThreadLocal.getHelpdesk() != -1 ? MDHThreadLocal.getHelpdesk().toString(): "esm_dir";
            String filePath = System.getProperty("server.dir") + File.separator + "ImportResults" + File.separator + instance + File.separator + module + File.separator + folderName + File.separator + "Results.xls";
            file = new File(filePath);
        } else if (request.getParameter("file_type") != null && "mpp".equals(request.getParameter("file_type"))) {
            file = new File(System.getProperty("server.dir") + File.separator + "importmpp" + File.separator + "sampleProjectMpp.mpp");
            operation = "sample mpp file";
        } else {
            String sampleFileLocation = System.getProperty("server.dir") + File.separator + "import" + File.separator + module + File.separator;
            if (ImportUtil.isDynamicEntity(module) && "custom_module".equals(module)) {
                sampleFileLocation = System.getProperty("server.dir") + File.separator + "import" + File.separator + "custom_module" + File.separator;
            }
            String entity = request.getParameter("entity");

            String fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(getSampleFileName(module, entity));
            file = new File(sampleFileLocation + fileName);
            operation = "sample xls/csv file";
        }
        
        // A missing file, whether a bad results_path or an absent sample, is answered with the
        // same AuthError redirect as a denied check.
        try {
            resultsIs = new FileInputStream(file);
        } catch (FileNotFoundException io) {
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        // The buffer is sized from file.length() cast to int, and the loop keeps reading into the
        // remaining space until it is full or read returns -1 at end of stream.
        byte[] resBytes = new byte[(int) file.length()];
        int resOffset = 0;
        int resNumRead = 0;
        while (resOffset < resBytes.length
                && (resNumRead = resultsIs.read(resBytes, resOffset, resBytes.length
                - resOffset)) >= 0) {
            resOffset += resNumRead;
        }
        // If the stream ends before the buffer fills, the file shrank after its length was read;
        // only a log line is written and no download is sent.
        if (resOffset < resBytes.length) {
            logger.log(Level.INFO, bnd.getString("sdp.request.import.adderror"), "File is too large to process");
        } else {	// Do this only if a file of atleast 0 byte is fetched successfully
            // Headers must be set before the output stream is written; content length equals the
            // buffer size and the attachment name is the file's own name on disk.
            resultsIs.close();
            response.setContentLength(resBytes.length);
            response.setHeader("Content-disposition", "attachment; filename=" + file.getName());
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "max-age=0");
            OutputStream outi = response.getOutputStream();
            outi.write(resBytes);
            outi.close();
            // Each completed download is audited with the request path, file name, size, folder,
            // user, operation label and client IP.
            SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request), file.getName(), file.length(), file.getParent(), ServiceDeskUtil.getInstance().getUserId(), operation, SDPAPIUtil.getClientIP(request), false);
        }
    }
    
    /**
     * Imports the records from file to database
     * @param response
     * @throws Exception 
     */
    
    private void performImport(HttpServletResponse response, JSONObject inputData, ImportAgent importAgent, String parentEntity, Long parentEntityId) throws Exception {
        
     
        // getString throws if entity or module is missing from input_data; doOperation's catch
        // then shows the generic error page.
        String entityName = inputData.getString("entity");
        //module is already put inputData
        String module = inputData.getString("module");
        // The import operation expects import_module and import_entity instead of module and
        // entity, plus the parent scope, so the keys are renamed before the call.
        inputData.remove("module");
        inputData.remove("entity");
        inputData.put("import_module", module);
        inputData.put("import_entity", entityName);
        inputData.put("parentEntity", parentEntity);
        inputData.put("parentEntityId", parentEntityId);
        
        String convenienceOperationName = "import";
        String reqPath = importAgent.getReqPathForConvenienceOperation(entityName, parentEntity, parentEntityId,convenienceOperationName);
        
        // Runs the import as an internal ADD convenience operation for the current user against
        // the agent's request path, with the shown flag values passed through unchanged.
        APIRequest internalRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, null, reqPath, EntityOperation.ADD, inputData, ServiceDeskUtil.getInstance().getUserId(), convenienceOperationName,
                null, true, false, true, false, null, false);
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=xlsImportResult.json");
        // The ADD result JSON is returned as an attachment named xlsImportResult.json.
        response.getWriter().print(internalRequest.result.getResultJSON(EntityOperation.ADD).toString());
    }
    
    /**
     * Retrieve the sheet details from the uploaded file and send it as a response
     * Once we fetch all the details then we send the response.
     * @param request
     * @param response
     * @param uploadTo
     * @throws Exception 
     */
    
    private void getSheetDetails(HttpServletRequest request, HttpServletResponse response, String uploadTo) throws Exception {
        // A non-numeric attachment_id throws before the access check and is handled by
        // doOperation's catch.
        Long attachmentID = Long.valueOf(request.getParameter("attachment_id"));
        if (!ImportUtil.getInstance().hasAccessToAttachment(new String[]{attachmentID.toString()}, uploadTo + "_import")) {
            response.sendRedirect("/jsp/AuthError.jsp");
            return;
        }
        Workbook workbook = null;
        File file = null;
        FileInputStream inp = null;
        try {
            // The uploaded attachment is materialised as a temporary file for the current user and
            // read as an Excel workbook by WorkbookFactory.
            file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentID, ServiceDeskUtil.getInstance().getUserId());
            inp = new FileInputStream(file);
            
            workbook = WorkbookFactory.create(inp);
            JSONObject sheetNames = new JSONObject();
            // Keys are zero-based sheet indexes as strings, so a workbook with sheets Sheet1 and
            // Data yields {"sheetDetails":{"0":"Sheet1","1":"Data"}}.
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                sheetNames.put(String.valueOf(i), workbook.getSheetName(i));
            }
            
            response.setContentType("application/json; charset=UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=sheetDetails.json");
            PrintWriter pout1 = response.getWriter();
            pout1.print(new JSONObject().put("sheetDetails", sheetNames));
            pout1.close();
        } catch (Exception e) {
            // A stream that is neither of the two Excel container formats is answered with status
            // 415 so the client can report an unsupported file.
            if ("Your InputStream was neither an OLE2 stream, nor an OOXML stream".equals(e.getMessage())) {
                response.setStatus(415);
            } 
        } finally {
            // Runs on success and failure alike: closes the input stream, deletes the temporary
            // file and closes the workbook.
            if (inp != null) {
                inp.close();
            }
            if (file != null) {
                AttachmentAPIUtil.deleteTmpFile(file);
            }
            if (workbook != null) {
               workbook.close();
            }
        }
    }
      
    /**
     * Import the mpp file and sending the response 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException 
     */
    
    private void importMpp(HttpServletRequest request, HttpServletResponse response, JSONObject inputData) throws ServletException, IOException {
        // Delegates the whole MPP import to ImportUtil using input_data and writes its result as a
        // JSON attachment.
        try {
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=mppImportResults.json");
            PrintWriter pout1 = response.getWriter();
            pout1.print(ImportUtil.getInstance().handleMppImport(inputData));
            pout1.close();
        } catch (SDPAPIException e) {
            // SDPAPIException is reported as an authorization error; any other failure shows the
            // input page with the no-file message key.
            response.sendRedirect("/jsp/AuthError.jsp");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
            request.setAttribute("operation_failed", "sdp.import.error.nofile");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }
    
    /**
     * Used to get additional fields from mpp file
     * @param request
     * @param response
     * @throws Exception 
     */
    private void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The bridge implementation is loaded by class name on each call; a load or instantiation
        // failure propagates to doOperation's catch.
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        sdpBridge.getAdditionalFieldsFromMpp(request, response);
    }
    
    /**
     * Load the header field names from the file
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException 
     */
    private void loadMappingPage(HttpServletRequest request, HttpServletResponse response, JSONObject inputData, String uploadTo, String module) throws ServletException, IOException {
        try {
            // A missing or non-numeric attachment_id fails here, outside the inner try, and
            // reaches the outer catch with the no-file message key.
            Long attachmentId = Long.valueOf(inputData.optString("attachment_id"));
            if (!ImportUtil.getInstance().hasAccessToAttachment(new String[]{attachmentId.toString()}, uploadTo + "_import")) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
            File file = null;
            ImportFileReader reader = null;
            InputStream in = null;
            InputStreamReader inputStreamReader = null;
            try {
                String fileFormat = inputData.optString("file_format");
                file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId, ServiceDeskUtil.getInstance().getUserId());
                JSONObject fileInfo = new JSONObject();
                String entityName = inputData.optString("entity");
                fileInfo.put("entity", entityName);
                fileInfo.put("module", (String) module);
                fileInfo.put("file_format", fileFormat);
                // sheet_no arrives one-based and is stored zero-based: "3" becomes 2, and the
                // default "0" becomes -1. CSV files ignore it.
                int sheetNo = Integer.parseInt(inputData.optString("sheet_no", "0")) - 1;
                fileInfo.put("sheet_no", "" + sheetNo);
                fileInfo.put("attachment_id", attachmentId);
                fileInfo.put("import_action", inputData.optString("import_action"));
                request.setAttribute("file_info", fileInfo);
                
                // The list starts with the selected entity, and ImportUtil returns the list of
                // entities the mapping page offers for this import.
                ArrayList entityList = new ArrayList<>();
                entityList.add(entityName);
                entityList = ImportUtil.getInstance().getEntitiesToImportWith(entityList, entityName, (String) module);
                request.setAttribute("entityList", entityList);
                
                Vector headers = new Vector();
                in = new FileInputStream(file);
                // FileType.valueOf throws IllegalArgumentException for an unknown file_format,
                // which the generic inner catch reports as an unknown exception.
                ImportUtil.FileType fileType = ImportUtil.FileType.valueOf(fileFormat);
                if ((fileType == ImportUtil.FileType.XLS) || (fileType == ImportUtil.FileType.XLSX)) {
                    reader = new ExcelReader(in, sheetNo);
                } else {
                    // CSV input is validated before parsing, then read as UTF-8 with ',' as
                    // separator and '"' as quote.
                    ImportUtil.getInstance().validateCSVFile(file);
                    inputStreamReader = new InputStreamReader(in, Charset.forName("UTF-8"));
                    reader = new ImportCSVReader(inputStreamReader, ',', '"', true, true);
                }
                // Only the first line is read, giving the column headers the mapping page lists.
                headers.addAll(reader.getAllFieldsInLine());
                request.setAttribute("headers", headers);
                ImportAgent importAgent = ImportUtil.getModuleInstance((String) module);
                // Forwards to the module-specific mapping page, with file_info, entityList and
                // headers already set as request attributes.
                request.getRequestDispatcher(importAgent.getMappingUrl()).forward(request, response);
            } catch (ExcelException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                String errMsg = "sdp.vulnerability.error.unknownexception.msg";
                // Reader error codes 5001 and 5002 map to specific message keys; any other code
                // keeps the unknown exception key.
                if (ex.getErrorCode() == 5001) {
                    errMsg = "sdp.import.error.importsheet";
                } else if (ex.getErrorCode() == 5002) {
                    errMsg = "sdp.import.error.filemismatch";
                }
                request.setAttribute("operation_failed", errMsg);
                request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
            } catch (Exception etn) {
                String str = "sdp.vulnerability.error.unknownexception.msg";
                // An UNMATCHED_FILE_CONTENT_TYPE message means the content does not match the
                // declared format and gets the file mismatch key.
                if ("UNMATCHED_FILE_CONTENT_TYPE".equals(etn.getMessage())) {
                    str = "sdp.import.error.filemismatch";
                }
                logger.log(Level.SEVERE, str, etn);
                request.setAttribute("operation_failed", str);
                request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
            } finally {
                // The reader, the raw stream and the CSV reader wrapper are each closed if opened;
                // an IOException on close is ignored, and the temporary file is deleted afterwards
                // in any case.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                } catch (IOException ex) {
                    //ignore
                }
                if (file != null) {
                    AttachmentAPIUtil.deleteTmpFile(file);
                }
            }
        } catch (Exception ex) {
            // Catches failures before the inner try, such as a bad attachment_id or a failed
            // access check.
            logger.log(Level.SEVERE, "Unexpected error has occurred.", ex);
            request.setAttribute("operation_failed", "sdp.import.error.nofile");
            request.getRequestDispatcher("/import/GetInputFile.jsp").forward(request, response);
        }
    }
    
    /**
     * Method to get the latest imported entity summary
     * @param request
     * @param response
     * @param module
     * @throws Exception
     */
    private void getImportSummary(HttpServletRequest request, HttpServletResponse response, String module) throws Exception {
        String entityName = request.getParameter("entity");
        JSONObject summary = new JSONObject();
        Boolean isAllowedToViewSummary = false;
        // The entity parameter must be one of the keys of the module's user-allowed entities;
        // otherwise the summary page shows an empty summary.
        for (Iterator itr = ImportUtil.getInstance().userAllowedEntities(module).keySet().iterator(); itr.hasNext();) {
            String key = (String) itr.next();
            if (entityName.equals(key)) {
                isAllowedToViewSummary = true;
                break;
            }
        }
        if (isAllowedToViewSummary) {
            // A subquery selects the maximum IMPORTEDTIME in ImportHistory, which the main query
            // compares IMPORTEDTIME against.
            SelectQueryImpl importMaxTime = new SelectQueryImpl(Table.getTable("ImportHistory"));
            importMaxTime.addSelectColumn(Column.getColumn("ImportHistory", "IMPORTEDTIME").maximum());
            DerivedColumn getMaxImportTime = new DerivedColumn("ImportHistory", importMaxTime);
            SelectQueryImpl importSummary = new SelectQueryImpl(Table.getTable("ImportHistory"));
            importSummary.addSelectColumn(Column.getColumn("ImportHistory", "*"));
            // The time condition is combined with a FILENAME condition on ".mpp" and an ENTITY
            // condition on the requested entity.
            Criteria criteria = new Criteria(Column.getColumn("ImportHistory", "IMPORTEDTIME"), getMaxImportTime, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", 13));
            criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "ENTITY"), entityName, 0));
            importSummary.setCriteria(criteria);
            
            try {
                DataObject dob = DataAccessUtil.getInstance().get(importSummary);
                // If several rows match, each overwrites summary, so the last row returned is the
                // one shown.
                for (Iterator iter = dob.getRows("ImportHistory"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    summary = getOutputJson(row, module);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected error has occurred.", e);
            }
        }
        
        // summary stays an empty object when the entity is not allowed, no row matches or the
        // query fails.
        request.setAttribute("summary", summary);
        request.setAttribute("module", module);
        request.getRequestDispatcher("/import/ImportSummary.jsp").forward(request, response);
    }
    
    /**
     * Method to get the import history of the particular module
     * @param parentEntityName
     * @param parentEntityId
     * @param inputData
     * @param module
     * @param response
     * @throws Exception
     */
    private void getImportHistory(String parentEntityName, Long parentEntityId, JSONObject inputData, String module, HttpServletResponse response) throws Exception {
        
        JSONArray historyArray = null;
        JSONObject importHistory = new JSONObject();
        
        // list_info carries the paging values; start_index defaults to 1 and row_count to 25,
        // computed from end_index = start_index + 24.
        JSONObject listInfoJson = inputData.optJSONObject("list_info");
        
        int start_index = (listInfoJson.has("start_index") && listInfoJson.get("start_index") != null) ? listInfoJson.getInt("start_index") : 1;
        int end_index = (start_index + 24);
        int row_count = (end_index - start_index) + 1;
        if (listInfoJson.has("row_count") && listInfoJson.get("row_count") != null) {
            // row_count may arrive as a string or a number; a string is parsed, anything else is
            // read as a long and narrowed to int.
            row_count = (listInfoJson.get("row_count") instanceof String) ? Integer.parseInt((String) listInfoJson.get("row_count")) : (int) listInfoJson.getLong("row_count");
        }
        
        // row_count is capped at 100, so a request for 500 is treated as 100.
        row_count = row_count > 100 ? 100 : row_count;
        // The range asks for one more row than row_count, so with row_count 25 up to 26 rows are
        // fetched starting at start_index.
        Range range = new Range(start_index, row_count + 1);
        SelectQueryImpl historyQuery = new SelectQueryImpl(Table.getTable("ImportHistory"));
        
        String fileFormat = inputData.optString("file_format");
        response.setHeader("Content-Type", "application/json");
        response.setCharacterEncoding("UTF-8");
        
        // For file_format "mpp", only the Projects module returns history; other modules get an
        // empty JSON object.
        if ("mpp".equalsIgnoreCase(fileFormat)) {
            if (!"Projects".equals(module)) {
                response.getWriter().print(new JSONObject());
                return;
            }
            historyQuery.setCriteria(new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", 21, false));
        } else {
            Criteria criteria = new Criteria(Column.getColumn("ImportHistory", "FILENAME"), ".mpp", 13);
            // Restricts ENTITY to the entity names the user may import in this module.
            Criteria moduleCriteria = new Criteria(Column.getColumn("ImportHistory", "ENTITY"), ImportUtil.getInstance().userAllowedEntities(module).keySet().toArray(), 8);
            // Projects combines the FILENAME condition with the entity restriction; other modules
            // use the entity restriction alone.
            if ("Projects".equals(module)) {
                criteria = criteria.and(moduleCriteria);
            } else {
                criteria = moduleCriteria;
            }
            
            // Parent entity and id filters are added independently, so either may be applied
            // without the other.
            if (parentEntityName != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "PARENTENTITY"), parentEntityName, 0));
            }
            
            if (parentEntityId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImportHistory", "PARENTENTITYID"), parentEntityId, 0));
            }
            historyQuery.setCriteria(criteria);
        }
        // Under an MSP license, a user who may not view all projects only sees Projects imports
        // they performed.
        if (ServiceDeskUtil.isMSPLicense() && "Projects".equals(module) && !MSPFactory.getMSPDeskUtil().checkAccessForViewAllProjects()) {
            historyQuery.setCriteria(historyQuery.getCriteria().and(new Criteria(Column.getColumn("ImportHistory", "IMPORTEDBY"), ServiceDeskUtil.getInstance().getUserId(), 0)));
        }
        
        // Sorting by IMPORTEDTIME descending lists the newest imports first within the requested
        // range.
        DataAccessUtil.setRangeWithSort(historyQuery, range, new SortColumn(Column.getColumn("ImportHistory", "IMPORTEDTIME"), false));
        
        historyQuery.addSelectColumn(Column.getColumn("ImportHistory", "*"));
        
        String view_more = "disable";
        try {
            DataObject dob = DataAccessUtil.getInstance().get(historyQuery);
            int fetchedRowCount = 0;
            Iterator iter = dob.getRows("ImportHistory");
            historyArray = new JSONArray();
            // Rows are added until row_count - 1 entries are kept; if another row remains,
            // view_more becomes "enable". With row_count 25, 24 entries are returned and a 25th
            // fetched row enables view_more.
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject outputJson = getOutputJson(row, module);
                if (outputJson != null) {
                    historyArray.put(outputJson);
                    fetchedRowCount++;
                    if (fetchedRowCount == (row_count - 1)) {
                        if (iter.hasNext()) {
                            view_more = "enable";
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error has occurred.", e);
        }
        // If the query failed, historyArray is still null and org.json's put with a null value
        // leaves import_history out of the response.
        importHistory.put("import_history", historyArray);
        importHistory.put("view_more", view_more);
        response.getWriter().print(importHistory);
    }
    
    /**
     * The method is used to get the row values of the Import History table
     * @param row
     * @param module
     * @return
     * @throws Exception
     */
    private JSONObject getOutputJson(Row row, String module) throws Exception{
        // Builds one history entry from an ImportHistory row: entity and its display name,
        // importer name, file name, time and parsed status.
        JSONObject outputJson = new JSONObject();
        String entityName = (String) row.getString("ENTITY");
        // getString throws when the entity config has no display_name, which aborts this row and,
        // in the history loop, the remaining rows too.
        String entityDisplayName = ImportUtil.getInstance().getEntityConfig(module, entityName).getString("display_name");
        outputJson.put("entity", entityName);
        outputJson.put("entityDisplayName", entityDisplayName);
        outputJson.put("imported_by", ServiceDeskUtil.getInstance().getUserName((Long) row.get("IMPORTEDBY")));
        outputJson.put("file_name", row.get("FILENAME"));
        outputJson.put("imported_time", row.get("IMPORTEDTIME"));
        // IMPORTSTATUS is stored as JSON text and returned as the result object.
        JSONObject importStatus = new JSONObject(row.get("IMPORTSTATUS").toString());
        // optLong yields 0 when project_id is absent, so only a nonzero id triggers the existence
        // check.
        if ((importStatus.optJSONObject("message") != null) && (importStatus.getJSONObject("message").optLong("project_id") != 0)) {
            Long projectId = importStatus.getJSONObject("message").optLong("project_id");
            JSONObject search = RuleParser.getCriteriaObject("id", projectId, 0);
            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
            try {
                // Only entities whose handler is a DefaultEntityHandler are checked; for them, a
                // search by id that finds nothing marks the message with isDeleted true.
                APIHandler handler = Entity.getByName(entityName).getHandlerInstance();
                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob == null) {
                        importStatus.getJSONObject("message").put("isDeleted", true);
                    }
                }
            } catch (Exception ex){
                // A failed lookup is logged at INFO and the status is returned without isDeleted.
                logger.log(Level.INFO, ex.getMessage());
            }
        }
        outputJson.put("result", importStatus);
        return outputJson;
    }
}
