/*
 * Runs a multi-step spreadsheet import of CI relationships as a Struts action, choosing its step
 * from the "operation" request parameter. The parseHeaders step saves the upload as
 * ./Attachments/CMDB/<userID>/CIRelationships_<userID>.xls. Later steps reread that file through
 * getXLS, so the steps share state only through the file system, and parseHeaders must run before
 * getFieldHeaderMap or addRelationship. addRelationship maps spreadsheet headers to fields and
 * imports each row through handleXLS and parseRow. It writes failed rows to Errors_<userID>.xls,
 * which getErrorXLS later streams back, and records a summary in the system log.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.cmdb.form.ImportCIRelationshipsForm;
import com.adventnet.servicedesk.cmdb.util.ImportCIRelationshipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.XLSImportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class ImportCIRelationshipsAction extends Action {

	private Logger logger = Logger.getLogger(ImportCIRelationshipsAction.class.getName());
	/**
	 * Assigned at the start of each execute call after the permission checks; handleXLS reads it
	 * for the error column header, so it depends on execute having set it first.
	 */
	SDResourceBundle bnd=null;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {

		String time = req.getParameter("time");
		boolean isParamsValid = true;
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB"))	{
			isParamsValid = false;
		}
		try {
			if (time != null)	{
				// The parsed value is thrown away; the call only rejects a non-numeric "time"
				// parameter, which sends the user to AuthError.jsp.
				Long.valueOf(Long.parseLong(time));
			}
		}
		catch (Exception ex)	{
			isParamsValid = false;
		}

		if (!isParamsValid)	{
			res.sendRedirect("/jsp/AuthError.jsp");
			// Returning null after the redirect stops Struts from forwarding as well.
			return null;
		}

		ImportCIRelationshipsForm f = (ImportCIRelationshipsForm) form;
		String forward = null;
		bnd=new SDResourceBundle(req);
		req.setAttribute("tabName", bnd.getString("sdp.header.cmdb"));		
		String userID = ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString();

		// A second role check against the logged-in user's ID; on failure this one forwards to the
		// AuthError mapping instead of redirecting.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"EnableCMDB", "ModifyInventoryWS"}, new Long(userID), true)) {
			return mapping.findForward("AuthError");
		}
		String operation = null;
		logger.log(Level.INFO, req.getParameter("operation"));
		// A missing operation and "openCIRelImport" both fall back to "getXLS", which only shows
		// the first wizard page.
		if (req.getParameter("operation") != null && !"openCIRelImport".equals(req.getParameter("operation")))	{
			operation = req.getParameter("operation");
		} else{
			operation = "getXLS";
		}

		if (operation.equals("getXLS")){  		 
			forward = "importWizard1";
		}
		else if (operation.equals("parseHeaders")){ 	
			// Deletes the whole ./Attachments/CMDB tree before the new upload is stored.
			cleanup(userID);
			if(req.getAttribute("MULTIPART_FORM_REQUEST") != null ){
				// Only the first uploaded item is used; if the multipart attribute is absent,
				// forward stays null.
				ArrayList<UploadedFileItem> fileList=(ArrayList) req.getAttribute("MULTIPART_FORM_REQUEST");
				UploadedFileItem uploadedFileItem = fileList.get(0);

				if(uploadedFileItem.getException() != null) {
					String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
					req.setAttribute("operation_failed_simple", str);
					forward="importWizard1";
				} else {
					long fileSize = uploadedFileItem.getFileSize();
					// A fixed name per user means each upload overwrites the last, and later steps
					// find it from the user ID alone.
					String fileName = "CIRelationships_" + userID + ".xls";
					String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).toString();
					new File(filePath).mkdirs();
					try {
						// A failed copy sets the forward but does not stop execution; the header
						// read below still runs and can replace that forward.
						FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath,fileName));
					} catch (Exception e) {
						e.printStackTrace();
						req.setAttribute("operation_failed_simple",bnd.getString("sdp.common.file.notmoved"));
						forward="importWizard1";
					}
					Sheet xls = getXLS(userID);
					ArrayList headers = XLSImportUtil.getInstance().getXLSHeaders(xls);

					// The size check runs after the file has been copied and parsed; the limit is
					// 10 * 1024 * 1024 = 10,485,760 bytes.
					if (fileSize > 1024*1024*10) 
					{
						req.setAttribute("file_size_limit_exceeded", bnd.getString("ae.cmdb.importcirelationships.error.maxfilesize"));
						forward = "importWizard1";
					}
					else if (headers == null || headers.size() == 0)
					{
						req.setAttribute("operation_failed_simple", bnd.getString("sdp.contract.import.noHeader"));
						forward = "importWizard1";
					} 
					else
					{
						forward = "importWizard2";
					}
				}
			}
		}
		else if (operation.equals("getFieldHeaderMap")){ 	

			// Writes the JSON straight to the response and leaves forward null.
			Sheet xls = getXLS(userID);
			ArrayList headers = XLSImportUtil.getInstance().getXLSHeaders(xls);
			LinkedHashMap map =  XLSImportUtil.getInstance().getFieldHeaderMap("ImportCIRelationships");
			String data = XLSImportUtil.getInstance().getFieldHeaderMapAsJSON(map,headers);
			res.setContentType("application/json");
			res.getWriter().write(data);
		}
		else if (operation.equals("addRelationship")){ 	

			// The JSON maps field keys such as "ae.cmdb.importcirelationships.ci1" to the header
			// text the user picked; handleXLS and parseRow look up exactly these keys.
			JSONObject mapJson = new JSONObject(req.getParameter("fieldHeaderMap"));
			HashMap fieldHeaderMap = new HashMap();
			Iterator e = mapJson.keys();

			while (e.hasNext()) {
				String field = (String) e.next();
				String header=(String)mapJson.get(field);
				fieldHeaderMap.put(field, header);
			}
			// Saved under the same name that getFieldHeaderMap is called with.
			XLSImportUtil.getInstance().saveHeaders("ImportCIRelationships",fieldHeaderMap);

			Sheet xls = getXLS(userID);

			String status = handleXLS(xls,userID,fieldHeaderMap);
			req.setAttribute("status",status);

			// Assumes handleXLS returned its JSON summary; the three counts fill the placeholders
			// of the log message.
			JSONObject statusobj = new JSONObject(status);
			String message = bnd.getString("ae.cmdb.importcirelationships.statusmsg",new String[]{statusobj.get("total").toString(), statusobj.get("successCount").toString(),statusobj.get("failureCount").toString()});

			ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Import CI Relationships", message, "", 2, 2);

			forward = "result";
		}
		else if (operation.equals("getErrorXLS"))
		{  

			try{
				// The same path that handleXLS writes failed rows to; any read failure is only
				// logged.
				String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).append("Errors_").append(userID).append(".xls").toString();
				File file = new File(filePath);
				byte[] bytes = FileUtils.readFileToByteArray(file);				
				res.setContentLength(bytes.length);					
				res.setHeader("Content-disposition", "attachment; filename=Failed_Rows.xls");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");				
				OutputStream outi = res.getOutputStream();
				outi.write(bytes);
				outi.close();

			}catch(Exception e){
				logger.log(Level.SEVERE, "Error reading error file", e);
			}

		}        	
		else if (operation.equals("getSampleXLS"))
		{  

			try{
				String sep = File.separator;
				String basePath = SDDataManager.getInstance().getRootDir() + sep;
				// The sample workbook is read from cmdb/files under the data manager's root
				// directory.
				String filePath = basePath + sep + "cmdb" +sep + "files" + sep + "sample_ci_relationships.xls";
				File file = new File(filePath);
				byte[] bytes = FileUtils.readFileToByteArray(file);				
				res.setContentLength(bytes.length);					
				res.setHeader("Content-disposition", "attachment; filename=sample_ci_relationships.xls");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");				
				OutputStream outi = res.getOutputStream();
				outi.write(bytes);
				outi.close();

			}catch(Exception e){
				logger.log(Level.SEVERE, "Error reading sample file", e);
			}

		}

		return (mapping.findForward(forward));               
	}  

	/**
	 * Removes the entire ./Attachments/CMDB directory tree, every user's folder included, through
	 * delete.
	 */
	public void cleanup(String userID) throws Exception 
	{
		String path = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").toString();
		delete(new File(path));

	}

	/**
	 * Deletes depth-first, so each directory is already empty when its own delete runs; a path
	 * that does not exist is simply not removed.
	 */
	void delete(File f) 
	{
		if (f.isDirectory()) 
		{
			for (File c : f.listFiles()) 
				delete(c);
		}
		f.delete();
	}


	/**
	 * Opens the saved upload, for example ./Attachments/CMDB/5/CIRelationships_5.xls for user 5,
	 * and returns its parsed sheet; any failure is logged and yields null, and the stream is
	 * closed in finally.
	 */
	public Sheet getXLS(String userID) throws IOException{
		File xlsFile =null;
		XLSParser xlsParser = new XLSParser();

		String fileName = "CIRelationships_" + userID + ".xls";    
		String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).toString();
		FileInputStream fis=null;
		try{

			File path = new File(filePath);
			xlsFile = new File(path,fileName);
			fis = new FileInputStream(xlsFile);
			Sheet xls =  xlsParser.getSheet(fis);
			return xls;

		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception obtaining saved xls file", e);
		}finally{
			if(fis!=null){
				fis.close();
			}
		}
		return null;
	}

	/**
	 * Imports every data row and returns a JSON summary, or null on any exception. Row 0 is the
	 * header row, so total starts at rowCount - 1 and drops by one per "EMPTYROW" result. Example:
	 * 11 rows, 2 empty and 3 failing, gives total 8, successCount 5, failureCount 3.
	 */
	public String handleXLS(Sheet xls,String userID, HashMap fieldHeaderMap){
		XLSParser xlsParser = new XLSParser();
		List<List> errorRows = new ArrayList<List>();

		String errorFilexls = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("CMDB").append(File.separator).append(userID).append(File.separator).append("Errors_").append(userID).append(".xls").toString();
		int errorCount = 0;
		int successCount = 0;
		int total = 0;

		try{
			int rowCount = xlsParser.getCurrentSheetRowCount(xls);
			ArrayList headers = XLSImportUtil.getInstance().getXLSHeaders(xls);
			ArrayList selectedHeaders= new ArrayList();

			// The error workbook's columns are the user's CI1, relationship type and CI2 headers
			// plus a localized error column; a missing map key throws and ends the import with
			// null.
			selectedHeaders.add(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci1").toString());
			selectedHeaders.add(fieldHeaderMap.get("ae.cmdb.admin.relationship.type").toString());
			selectedHeaders.add(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci2").toString());
			selectedHeaders.add(bnd.getString("ae.cmdb.importcirelationships.errordesc"));

			XLSImportUtil.getInstance().writeHeadersToXls(errorFilexls,selectedHeaders);
			total = rowCount - 1;
			for(int i=1;i<rowCount;i++){

				ArrayList row  = xlsParser.getRowFromSheet(xls,i);
				HashMap data = xlsParser.getRowFromSheet(row,headers);

				HashMap ciData = parseRow(data,fieldHeaderMap);

				String result = null;
				List<String> errors = new ArrayList<String>();
				String ci1Type = ciData.get("CI1 Type")!=null ? ciData.get("CI1 Type").toString() : null;
				String ci2Type =  ciData.get("CI2 Type")!=null ? ciData.get("CI2 Type").toString() : null;
				// The result is "SUCCESS", "EMPTYROW" or some other string, and that other string
				// becomes the row's error description.
				result = ImportCIRelationshipUtil.getInstance().addRelationship(ciData.get("CI1").toString(), ciData.get("CI2").toString(),ciData.get("RelationshipType").toString(),ci1Type, ci2Type);

				if(result.equals("EMPTYROW")){
					total--;
				}else if(!result.equals("SUCCESS")){
					errorCount++;
					// The CI name and its type are joined back with "##" so a failed row reads in
					// the same form parseRow accepts.
					if(ci1Type!=null&&!ci1Type.isEmpty()){
						errors.add(ciData.get("CI1").toString()+"##"+ci1Type);
					}else{
						errors.add(ciData.get("CI1").toString());
					}			
					errors.add(ciData.get("RelationshipType").toString());
					if(ci2Type!=null&&!ci2Type.isEmpty()){
						errors.add(ciData.get("CI2").toString()+"##"+ci2Type);
					}else{
						errors.add(ciData.get("CI2").toString());			
					}
					errors.add(result);
					errorRows.add(errors);

				}else{
					successCount++;
				}

				if(errors.size()>500){
					XLSImportUtil.getInstance().writeRowsToXls(errorFilexls,errorRows);   
					errorRows.clear();
				}
			}

			// With no failures, the header-only error workbook is deleted.
			if(errorCount!=0){
				XLSImportUtil.getInstance().writeRowsToXls(errorFilexls,errorRows);
			}else{
				File errorXls = new File(errorFilexls);
				errorXls.delete();
			}

			String status = new JSONStringer().object().
					key("total").value(total).
					key("successCount").value(successCount).
					key("failureCount").value(errorCount).
					endObject().toString();
			return status;

		}catch(Exception e){
			logger.log(Level.SEVERE,"Cannot add relationship",e);
		}
		return null;
	}

	/**
	 * Splits each CI cell of the form "name##type". "Server1 ## Workstation" gives CI1 "Server1"
	 * and type "Workstation". "Server1##" splits to one element, because split drops trailing
	 * empty strings, so the type stays "". Cells without "##" are left untrimmed, and the
	 * relationship type is never trimmed.
	 */
	public HashMap parseRow(HashMap data, HashMap fieldHeaderMap){

		HashMap ciData = new HashMap();
		String ci1Type="";
		String ci2Type="";
		// A CI cell may carry its type as "name##type"
		String ci1 = data.get(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci1").toString()).toString();
		if(ci1.trim().contains("##")){
			String[] ci1Data = ci1.split("##");
			if(ci1Data.length>1){
				ci1Type = ci1Data[1].trim();
			}
			ci1=ci1Data[0].trim();
		}
		String ci2 = data.get(fieldHeaderMap.get("ae.cmdb.importcirelationships.ci2").toString()).toString();
		if(ci2.trim().contains("##")){
			String[] ci2Data = ci2.split("##");
			if(ci2Data.length>1){
				ci2Type = ci2Data[1].trim();
			}
			ci2=ci2Data[0].trim();		
		}
		String relationshipType = data.get(fieldHeaderMap.get("ae.cmdb.admin.relationship.type").toString()).toString();

		ciData.put("CI1",ci1);
		ciData.put("CI2",ci2);
		ciData.put("RelationshipType",relationshipType);
		ciData.put("CI1 Type",ci1Type);
		ciData.put("CI2 Type",ci2Type);
		return ciData;
	}
}
