/*
 * Struts action that runs a multi-step import of organization roles from an .xls spreadsheet, open
 * only to users holding the SDOrgAdmin role. The operation parameter picks the step: step1 just
 * shows the upload form, step2 stores the upload in a per-user Attachments folder and reports its
 * headers and per-sheet row counts, and step3 re-reads that stored file and passes the chosen
 * sheet, the first sheet's headers and the submitted column mapping to RoleUtils.addRolesFromXLS.
 * The failedRolesList, failedRolesListWithErrors and sampleXLS operations stream a file from the
 * shared importxls/roles folder, building the sample workbook on first request. step3 depends on
 * step2 having stored the file for the same user, because getXLSFileName rebuilds the path from
 * the user id.
 */
package com.adventnet.servicedesk.orgroles.action;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class ImportRoleAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse res) throws Exception {
		// Users without SDOrgAdmin are redirected, and null tells Struts the response is already
		// handled.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
			res.sendRedirect("/jsp/AuthError.jsp");
			return null;
		}
		// A missing or unrecognised operation leaves forward as AuthError.
		String forward = "AuthError";
		String message = "Error Importing xls";
		String userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request).toString();
		XLSParser xlsParser = new XLSParser();
		SDResourceBundle bnd = new SDResourceBundle(request);
		try {
			String operation = request.getParameter("operation");
			if ("step1".equals(operation)) {
				forward = operation;
			} else if ("step2".equals(operation)) {
				String fileName = "", filePath = "";
				// Clears this user's earlier upload folder first, so step3 later reads only the
				// file stored in this step.
				cleanup(userID);
				// File Upload..
				if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
					// Only the first uploaded item is used; an upload error becomes a message from
					// AttachmentUtil and sends the user back to step1.
					ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
					UploadedFileItem uploadedFileItem = fileList.get(0);
					if (uploadedFileItem.getException() != null) {
						String str = AttachmentUtil.getInstance()
								.getErrorMessage(uploadedFileItem.getException().getErrorCode());
						request.setAttribute("operation_failed_simple", str);
						return mapping.findForward("step1");
					}
					// The file goes under ./Attachments/ImportOrgRolesAdmin/ in a folder named by
					// the user id; the name returned by checkAndUpdateFileName is the one written
					// and published as xlsfile.
					fileName = "ImportOrgRoles_" + userID + ".xls";
					filePath = new StringBuffer().append(".").append(File.separator).append("Attachments")
							.append(File.separator).append("ImportOrgRolesAdmin").append(File.separator).append(userID)
							.append(File.separator).toString();
					new File(filePath).mkdirs();
					fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
					try {
						FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));
					} catch (Exception e) {
						e.printStackTrace();
						request.setAttribute("operation_failed_simple", bnd.getString("sdp.common.file.notmoved"));
						return mapping.findForward("step1");
					}
					request.setAttribute("xlsfile", fileName);
				}
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(new File(filePath, fileName));
					Sheet xlsSheet = xlsParser.getSheet(fis);
					Vector headerVecClone = xlsParser.getHeaders(xlsSheet);
					Vector headerVec;
					// Without a header row the step falls back to step1 with a message.
					if (headerVecClone == null || headerVecClone.isEmpty()) {
						operation = "step1";
						request.setAttribute("operation_failed_simple", bnd.getString("sdp.request.import.noHeader"));
					}
					// Blank header cells are removed from a copy so the loop can walk the
					// original; e.g. headers [Name, "", Email] leave [Name, Email].
					headerVec = (Vector) headerVecClone.clone();
					for (Object s : headerVecClone) {
						StringBuffer emptyHeaders = new StringBuffer();
						emptyHeaders.append(s);
						if ("".equals(s.toString())) {
							headerVec.remove(s.toString());
						}
						emptyHeaders.append(",");
					}
					ArrayList headers = new ArrayList(headerVec);
					StringBuffer rowCountMap = new StringBuffer();
					fis = new FileInputStream(new File(filePath, fileName));
					// The sheet count is read from XLSParser's static field right after the parse
					// above; each sheet is then opened from the stored file to count its rows.
					int totalSheetCount = XLSParser.xlsSheetCount;
					int rowCount = 0;
					for (int i = 0; i < totalSheetCount; i++) {
						Workbook workbook = Workbook.getWorkbook(new File(filePath, fileName));
						Sheet sheet = workbook.getSheet(i);
						rowCount = xlsParser.getCurrentSheetRowCount(sheet);
						// Builds a 1-based sheet=rows list, e.g. two sheets with 10 and 4 rows
						// give "1=10,2=4,".
						rowCountMap.append(i + 1);
						rowCountMap.append('=');
						rowCountMap.append(rowCount);
						rowCountMap.append(',');
					}
					request.setAttribute("totalsheetcount", totalSheetCount);
					request.setAttribute("rowcount", rowCountMap);
					request.setAttribute("headers", headers);
				} catch (BiffException e) {
					String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
					operation = "step1";
					request.setAttribute("operation_failed_simple", str);
				} catch (Exception e) {
					bnd.getString("sdp.inventory.importAssetAction.parseFailure");
					operation = "step1";
					request.setAttribute("operation_failed_simple", e);
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
				// forward is step2 on success or step1 after any error above.
				request.setAttribute("forward", operation);
				forward = operation;
			} else if ("step3".equals(operation)) {
				Properties importProp = new Properties();
				String column = null, value = null;
				ObjectOutputStream oos = null;
				// Every request parameter except operation and chooseXLS goes into the mapping
				// passed to addRolesFromXLS, sheetcount included.
				Enumeration e = request.getParameterNames();
				while (e.hasMoreElements()) {
					column = (String) e.nextElement();
					if (!"operation".equals(column) && !"chooseXLS".equals(column)) {
						value = request.getParameter(column);
						importProp.put(column, value);
					}
				}
				try {
					String xlsfile = getXLSFileName(userID);
					int sheetNo = 0;
					// sheetcount is 1-based from the form, with -1 meaning none chosen; e.g. 2
					// becomes index 1, while -1 keeps sheet 0.
					if (!"-1".equals(request.getParameter("sheetcount").toString())) {
						sheetNo = Integer.parseInt(request.getParameter("sheetcount").toString());
						--sheetNo;
					}
					Sheet sheetHeader = xlsParser.getSheet(new FileInputStream(xlsfile), 0);
					Sheet xlsSheet = xlsParser.getSheet(new FileInputStream(xlsfile), sheetNo);
					// Headers come from the first sheet, while the rows come from the selected
					// sheet.
					ArrayList headers = new ArrayList(xlsParser.getHeaders(sheetHeader));
					RoleUtils ru = RoleUtils.getInstance();
					// The forward name is whatever RoleUtils returns; if anything in this try
					// throws, forward stays AuthError.
					forward = ru.addRolesFromXLS(request, xlsfile, sheetNo, xlsSheet, headers,
							importProp);

				} catch (Exception ex) {
					ex.printStackTrace();
					bnd.getString("sdp.inventory.importAssetAction.parseFailure");

				} finally {
					if (oos != null)
						oos.close();
				}
			} 
			else if ("failedRolesListWithErrors".equals(operation) || "failedRolesList".equals(operation)
					|| "sampleXLS".equals(operation)) {
				// Only the error list is served as CSV; e.g. failedRolesList serves
				// ../importxls/roles/failedRolesList.xls.
				String extension =".xls";
				if ("failedRolesListWithErrors".equals(operation)) {
					extension =".csv";
				}
				File file = new File(new StringBuffer().append("..").append(File.separator)
						.append("importxls").append(File.separator).append("roles").append(File.separator).append(operation)
						.append(extension).toString());
				// The sample workbook is built only while the file is absent, with a header row, a
				// help row and three example rows; later requests reuse it.
				if ("sampleXLS".equals(operation) && !file.exists()) {
					String filePath = new StringBuffer().append("..").append(File.separator).append("importxls")
							.append(File.separator).append("roles").append(File.separator).toString();
					File inputPath = new File(filePath);
					inputPath.mkdirs();
					WritableWorkbook workbook = Workbook.createWorkbook(file);
					workbook.createSheet("Sample Roles", 0);
					WritableSheet excelSheet = workbook.getSheet(0);
					ArrayList headers = new ArrayList();
					headers.add(bnd.getString("sdp.admin.orgrole.import.key1"));
					headers.add(bnd.getString("sdp.admin.orgrole.import.key2"));
					headers.add(bnd.getString("sdp.admin.orgrole.import.xlsheader3"));
					headers.add(bnd.getString("sdp.admin.orgrole.import.xlsheader4"));
					// Header labels go in row 0, one column each.
					for (int i = 0; i < headers.size(); ++i) {
						Label label = new Label(i, 0, headers.get(i).toString());
						excelSheet.addCell(label);
					}
					ArrayList<String> fisrtRow = new ArrayList();
					ArrayList<String> secondRow = new ArrayList();
					ArrayList<String> thirdRow = new ArrayList();
					ArrayList<String> fourthRow = new ArrayList();
					fisrtRow.add(bnd.getString("sdp.admin.orgrole.import.key1help"));
					fisrtRow.add(bnd.getString("sdp.admin.orgrole.import.key2help"));
					fisrtRow.add(bnd.getString("sdp.admin.orgrole.import.key3help"));
					fisrtRow.add(bnd.getString("sdp.admin.orgrole.import.key4help"));
					secondRow.add("CEO");
					secondRow.add("ceo@company.example");
					secondRow.add("");
					secondRow.add("");
					thirdRow.add("Site Incharge");
					thirdRow.add("site.incharge@company.example");
					thirdRow.add("New York");
					thirdRow.add("");
					fourthRow.add("Department Incharge");
					fourthRow.add("department.incharge@company.example");
					fourthRow.add("Administration");
					fourthRow.add("Chicago");
					// Rows 1 to 4 are filled column by column; all four lists hold four entries,
					// so their indexes line up with the headers.
					for (int i = 0; i < fisrtRow.size(); ++i) {
						Label label1 = new Label(i, 1, fisrtRow.get(i).toString());
						Label label2 = new Label(i, 2, secondRow.get(i).toString());
						Label label3 = new Label(i, 3, thirdRow.get(i).toString());
						Label label4 = new Label(i, 4, fourthRow.get(i).toString());
						excelSheet.addCell(label1);
						excelSheet.addCell(label2);
						excelSheet.addCell(label3);
						excelSheet.addCell(label4);
					}
					workbook.write();
					workbook.close();
				}
				InputStream is = new FileInputStream(file);
				// Reads the whole file into memory; if the stream ends before file.length() bytes,
				// the exception sends the outer catch to step1.
				byte[] bytes = new byte[(int) file.length()];
				int offset = 0;
				int numRead = 0;
				while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
					offset += numRead;
				}
				if (offset < bytes.length) {
					throw new Exception("file too large.");
				}
				is.close();
				// These headers make the browser save the bytes as operation plus extension, e.g.
				// sampleXLS.xls; null is returned because the response is already written.
				res.setContentLength(bytes.length);
				res.setHeader("Content-disposition", "attachment; filename=" + operation+extension);
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");
				OutputStream outi = res.getOutputStream();
				outi.write(bytes);
				outi.close();
				return null;
			}
		} catch (Exception e) {
			// Any other failure falls back to step1.
			forward = "step1";
			e.printStackTrace();
		}
		return mapping.findForward(forward);
	}

	/**
	 * Rebuilds the step2 path from the user id and parses the file once to check that it reads;
	 * returns the relative path, or null if opening or parsing fails.
	 */
	public String getXLSFileName(String userID) throws IOException {
		File xlsFile = null;
		String fileName = "ImportOrgRoles_" + userID + ".xls";
		String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments")
				.append(File.separator).append("ImportOrgRolesAdmin").append(File.separator).append(userID)
				.append(File.separator).toString();
		FileInputStream fis = null;
		XLSParser xlsParser = new XLSParser();
		try {
			File path = new File(filePath);
			xlsFile = new File(path, fileName);
			fis = new FileInputStream(xlsFile);
			xlsParser.getSheet(fis);
			return filePath + fileName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Removes this user's ImportOrgRolesAdmin folder and everything in it.
	 */
	public void cleanup(String userID) throws Exception {
		String path = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator)
				.append("ImportOrgRolesAdmin").append(File.separator).append(userID).toString();
		delete(new File(path));
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory; a missing path
	 * makes delete return false without throwing.
	 */
	public void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}
}
