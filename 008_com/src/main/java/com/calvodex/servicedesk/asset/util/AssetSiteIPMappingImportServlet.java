/*
 * Imports site-to-IP-address mappings from an uploaded .xls workbook over HTTP. It also serves the
 * sample workbook and the error logs it produces. doGet streams either the sample file or an error
 * log, and doPost either reads an upload's headers or imports its rows. The import takes two
 * requests in order: getHeaders stores the upload in a per-user SiteIPImport folder and returns
 * the stored name with its columns, then importFile receives that name plus the chosen column
 * indexes. importFile sends rows in batches through bulkAdd or bulkUpdate and writes failed rows
 * to a workbook under SiteIPImportLog, which getErrorLog serves back. Two further methods read and
 * write a GlobalConfig flag for distributed scan assets.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssetSiteIPMappingImportServlet extends HttpServlet  {

	private Logger logger = Logger.getLogger(AssetSiteIPMappingImportServlet.class.getName());
	
	/**
	 *Asset Site IPaddress Mapping Import Servlet File handler
	 *GET METHODS ONLY
	 *Usage: doGet(HttpServletRequest, HttpServletResponse)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO,"Entered Asset Site IPaddress Mapping Import - do GET");

		// The "method" parameter selects the handler; GET serves only the two downloads, and an
		// unmatched value is logged and the response is left empty.
		String method = request.getParameter("method");
		try{
			if ("getErrorLog".equals(method)) {
				getErrorLog(request,response);
			} else if ("getSampleXLS".equals(method)) {
				getSampleXLS(request,response);
			} else {
				logger.log(Level.SEVERE,"Unknown Method: Asset Site IPaddress Mapping Import - do GET");
			}
		} catch (Exception e) {
			// Handler exceptions stop here, so the client receives only what the handler had
			// written before it failed.
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured: Asset Site IPaddress Mapping Import - do GET");
		}
	}

	/**
	 *Asset Site IPaddress Mapping Import Servlet File handler
	 *POST METHODS ONLY
	 *Usage: doPost(HttpServletRequest, HttpServletResponse)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO,"Entered Asset Site IPaddress Mapping Import - do POST");

		// POST covers the two upload steps; importFile needs the stored file name that an earlier
		// getHeaders call returned.
		String method = request.getParameter("method");
		try{
			if ("getHeaders".equals(method)) {
				getHeaders(request,response);
			} else if ("importFile".equals(method)) {
				importFile(request,response);
			} else {
				logger.log(Level.SEVERE,"Unknown Method: Asset Site IPaddress Mapping Import - do POST");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occured: Asset Site IPaddress Mapping Import - do POST");
		}
	}
	/**
	 *Get Headers of the uploaded xls for mapping request
	 *Request Status
	 *----------------
	 * Success
	 * Failed -- not a MULTIPART_FORM_REQUEST
	 * Failed to process the file
	 * Failed to read the file
	 * Failed due to invalid file type -- upload xls only
	 * Failed due to largefilesize or restricted file extention/contenttype
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	@SuppressWarnings({ "rawtypes",  "unchecked"})
	public void getHeaders(HttpServletRequest req, HttpServletResponse res) throws Exception{
		logger.log(Level.INFO,"Entered Site IP Address mapping XLS Headers Getter...");

		String filePath = null;
		String fileName = null;
		String status = null;

		File xlsFile = null;
		FileInputStream getFin = null;

		// Lowercase header names the client may preselect; the match lowercases the sheet header,
		// so a column titled "IPAddress" gets auto_select_for "ipaddress".
		List autoSelect = new ArrayList();
		autoSelect.add("site");
		autoSelect.add("ipaddress");

		JSONObject returnValue=new JSONObject(); 
		JSONArray rowArr = new JSONArray();

		// Whatever branch runs, the reply is one JSON object with status, file and rows, where
		// status is one of the strings set below.
		res.setContentType("text/JSON"); 
		PrintWriter out = res.getWriter();

		try {
			// Only the first item of the MULTIPART_FORM_REQUEST list is used; any further uploaded
			// files are ignored.
			if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req.getAttribute("MULTIPART_FORM_REQUEST");
				UploadedFileItem uploadedFileItem = fileList.get(0);
				// An exception recorded on the item marks a rejected upload, and no file is stored
				// in that case.
				if (uploadedFileItem.getException() != null) {
					logger.log(Level.SEVERE,"Failed due to largefilesize or restricted file extention/contenttype");
					status = "Failed due to largefilesize or restricted file extention/contenttype";
				} else {
					fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(uploadedFileItem.getFileName());
					// The check is on the extension only and ignores case, so "Sites.XLS" is
					// accepted.
					if (fileName.toLowerCase().endsWith(".xls")) {
						// Folder is keyed on the logged-in user id; importFile and getErrorLog
						// rebuild the same pattern, so a change here must be made there too.
						filePath = "."+File.separator+"Attachments"+File.separator+ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()
								+File.separator+"SiteIPImport"+File.separator;

						new File(filePath).mkdirs();
						// The name returned by checkAndUpdateFileName is the one stored on disk
						// and sent back as file, and importFile must receive this name rather than
						// the original.
						fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
						try {
							// The upload is copied to a lasting location because importFile reads
							// it in a later, separate request.
							FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(filePath, fileName));

							XLSParser xlsParser = new XLSParser();
							xlsFile = new File(filePath+fileName);

							getFin = new FileInputStream(xlsFile);
							Sheet xls= xlsParser.getSheet(getFin);

							Vector xlsHeaders = xlsParser.getHeaders(xls); 

							// Each header becomes one selectable entry, in sheet column order.
							for(int i =0; i< xlsHeaders.size(); i++) {
								JSONObject row = new JSONObject();
								// id is the zero-based column index that importFile uses directly
								// as the site or ipaddress index, while name shows it one-based:
								// the third column gives id 2 and name "IP (col:3)".
								row.put("id", i);
								String colName = xlsHeaders.get(i).toString();
								row.put("name", colName+" (col:"+(i+1)+")");
								if(autoSelect.contains(colName.toLowerCase())) {
									row.put("auto_select_for", colName.toLowerCase());
								}
								rowArr.put(row);
							}
							logger.log(Level.SEVERE,"successfully processed the file");
							status = "Success";
						} catch(Exception e) {
							e.printStackTrace();
							logger.log(Level.SEVERE,"Failed to read the file");
							status = "Failed to read the file";
						} finally {
							// The stream is closed even when reading fails; the stored copy stays
							// on disk for importFile.
							if(getFin != null)	getFin.close();
						}
					} else {
						logger.log(Level.SEVERE,"Failed due to invalid file type -- upload xls only");
						status = "Failed due to invalid file type -- upload xls only";
					}
				}
			} else {
				logger.log(Level.SEVERE,"Failed -- not a MULTIPART_FORM_REQUEST");
				status = "Failed -- not a MULTIPART_FORM_REQUEST";
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to process the file");
			status = "Failed to process the file";
		}

		returnValue.put("status", status);
		// file stays null when the request failed before a name was read.
		returnValue.put("file", fileName);
		returnValue.put("rows", rowArr);
		out.print(returnValue);
		out.close();
	}

	/**
	 *Extracts details in the xls and import, if not Import to xls Import Log
	 *Import File Status 
	 *-------------------
	 * All the Given valid entries Successfully Imported so xls Import Log file not required
	 * Successfully Imported
	 * Failed because Input JSON not passed in JSON
	 * Failed because File name/Column names not passed in JSON
	 * Failed due to Invalid File type
	 * Successfully Imported but xls Import Log file not generated
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	@SuppressWarnings({"unused" ,"rawtypes" ,"unchecked"})
	public void importFile(HttpServletRequest req, HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IP Address mapping XLS import...");

		res.setContentType("text/JSON"); 
		PrintWriter out = res.getWriter();

		// Maps each existing site name to its SiteIPMapping ID, ignoring case, so a sheet value
		// "Chennai" matches a stored "chennai" and becomes an update.
		Map<String, Long> map = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
		Boolean validXLSFile = false;

		// totalCount holds the sheet's row count including the header row, so every reported total
		// is totalCount - 1.
		int totalCount = 0;
		int successCount = 0;
		int errorCount = 0;
		String filePath = null;
		String logFilePath = null;
		String logFileName = null;
		File logFile = null;

		// Zero-based column indexes, matching the ids getHeaders returned.
		int siteVal = 0;
		int ipVal = 0;
		JSONObject json = null;
		String status = null;
		String fileVal = null;
		String fileVal2 = null;

		try{
			// value carries JSON such as {"file":"sites.xls","site":0,"ipaddress":1}; all three
			// keys are required.
			if (req.getParameterMap().containsKey("value")) {
				json = new JSONObject(req.getParameter("value"));
				if(json.has("file") & json.has("site") & json.has("ipaddress")) {
					fileVal2 = SecurityUtil.getInstance().removeDirectoryTraversalChars(json.get("file").toString());
					// A non-numeric index makes parseInt throw, which lands in the catch below
					// with "Failed to process the Input JSON".
					siteVal = Integer.parseInt((json.get("site").toString()));
					ipVal = Integer.parseInt((json.get("ipaddress").toString()));
					filePath = "."+File.separator+"Attachments"+File.separator+ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()
							+File.separator+"SiteIPImport"+File.separator;
					// The path is rebuilt from the same per-user folder getHeaders used, so the
					// file is found only for the user who uploaded it.
					fileVal = (new StringBuffer()).append(filePath).append(fileVal2).toString();

					// A missing file is reported as removed from storage after getHeaders, per the
					// status text.
					if ((new File(fileVal)).exists()) {
						if (fileVal.toLowerCase().endsWith(".xls")){
							validXLSFile = true;
						} else {
							logger.log(Level.SEVERE,"Invalid File type");
							status = "Failed due to Invalid File type";
						}	
					} else {
						logger.log(Level.SEVERE,"The file from attachment got removed from storage after getting headers due to timeout");
						status = "Failed because File from attachment got removed from storage after getting headers due to timeout";
					}
				} else {
					logger.log(Level.SEVERE,"File Name/Column names not passed in JSON");
					status = "Failed because File name/Column names not passed in JSON";
				}
			} else {
				logger.log(Level.SEVERE,"Input JSON not passed");
				status = "Failed because Input JSON not passed in JSON";
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while processing the Input JSON",e);
			status = "Failed to process the Input JSON";

			// Early failure replies keep the same fields as the final reply, with import set to
			// "Failed".
			JSONObject row = new JSONObject();
			row.put("status", status);
			row.put("total", totalCount - 1);
			row.put("processed", (successCount + errorCount));
			row.put("success", successCount);
			row.put("error", errorCount);
			row.put("errorLog", logFileName);
			row.put("import", "Failed");
			out.print(row.toString());
			out.close();
			return;
		}
		// When validation failed, execution skips to the final reply with its status set; counts
		// stay zero and import reads "Failed" because totalCount is not above 1.
		if(validXLSFile) {
			try {
				// Loads this helpdesk's existing mappings joined to SDOrganization on SITEID =
				// ORG_ID to get each site's name.
				SelectQuery sql = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
				Join sitenamejoin = new Join("SiteIPMapping", "SDOrganization",
						new String[] { "SITEID" }, new String[] { "ORG_ID" }, 2);
				sql.addJoin(sitenamejoin);
				sql.addSelectColumn(Column.getColumn("SiteIPMapping", "ID"));
				sql.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				// Limited to the current helpdesk taken from MDHThreadLocal.
				sql.setCriteria(new Criteria(Column.getColumn("SiteIPMapping", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
				DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
				if(dob.containsTable("SDOrganization")) {
					Iterator iter =  dob.getRows("SDOrganization");
					Row r;
					while(iter.hasNext()) {
						r = (Row) iter.next();
						String alreadySites =(String) r.get("NAME");
						String alreadySiteId =((Long) r.get("ORG_ID")).toString();

						// For each organization row, the mapping row with the matching SITEID
						// supplies the mapping ID used for updates.
						Criteria c = new Criteria(Column.getColumn("SiteIPMapping", "SITEID"), alreadySiteId, QueryConstants.EQUAL);
						Row r2 = dob.getRow("SiteIPMapping", c);

						Long alreadySiteIpId =(Long) r2.get("ID");
						// If two sites have names equal apart from case, the one read later
						// replaces the earlier entry.
						map.put(alreadySites,alreadySiteIpId);
					}
				}
			}catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while obtaining already assigned Site-IP Address mappings",e);
				status = "Failed to obtain already assigned Site-IP Address mapping";

				JSONObject row = new JSONObject();
				row.put("status", status);
				row.put("total", totalCount - 1);
				row.put("processed", (successCount + errorCount));
				row.put("success", successCount);
				row.put("error", errorCount);
				row.put("errorLog", logFileName);
				row.put("import", "Failed");
				out.print(row.toString());
				out.close();
				return;
			}
			File xlsFile = null;
			Sheet xls = null;
			File xl = null;
			// Rows of the error workbook: the first is the header row, and each failed entry adds
			// [site, ipaddress, reason].
			List<List> listOfLists = new ArrayList<List>();
			JSONArray addJSONArray = new JSONArray();
			JSONArray updateJSONArray = new JSONArray();
			// Kept index-aligned with updateJSONArray; update entries carry only id and ipaddress,
			// so this copy keeps the site name for error rows.
			JSONArray localUpdateJSONArray = new JSONArray();
			List<String> head = new ArrayList<String>();
			head.add("site");
			head.add("ipaddress");
			head.add("reason");
			listOfLists.add(head);

			FileInputStream getFin = null;
			try {
				XLSParser xlsParser = new XLSParser();
				xlsFile = new File(fileVal);

				getFin = new FileInputStream(xlsFile);
				xls= xlsParser.getSheet(getFin);
				totalCount = xls.getRows(); 

				// Row 0 holds the headers, so data starts at row 1.
				for(int r = 1 ; r < totalCount ; r++) {
					ArrayList row;
					String curSite = null;
					String ip = null;
					JSONObject siteip = new JSONObject();
					try {
						// If reading the row fails, the finally block still queues an entry with
						// whatever values were read, so one entry is queued for each data row.
						row = xlsParser.getRowFromSheet(xls,r);
						curSite=row.get(siteVal).toString();
						ip = row.get(ipVal).toString();

					}catch(Exception e) {
						logger.log(Level.SEVERE,"Exception at a line: "+r, e);

					}finally{
						siteip.put("ipaddress", ip);

						// A site already in the map becomes an update addressed by mapping ID; any
						// other site becomes an add naming the site.
						if(map!=null && map.containsKey(curSite)) {
							siteip.put("id", map.get(curSite));
							updateJSONArray.put(siteip);

							JSONObject updateSite = new JSONObject();
							updateSite.put("ipaddress", ip);

							JSONObject site = new JSONObject();
							site.put("name", curSite);
							// accumulate on a key not yet present stores the value as put would,
							// giving {"ipaddress":ip,"site":{"name":...}}.
							updateSite.accumulate("site", site);

							localUpdateJSONArray.put(updateSite);

						} else {
							JSONObject site = new JSONObject();
							site.put("name", curSite);
							siteip.accumulate("site", site);

							addJSONArray.put(siteip);
						}
					}

					// A batch is sent when it reaches 100 entries or at the last row. With 250
					// data rows that are all adds (totalCount 251), batches of 100 go at the 100th
					// and 200th rows and the remaining 50 at r = 250.
					if(addJSONArray.length()==100 || ((r == totalCount-1) && addJSONArray.length()!=0) ) {
						List<List> output = bulkAdd(addJSONArray);
						listOfLists.addAll(output);
						// bulkAdd returns only failed rows, so a batch of 100 with 3 failures adds
						// 97 to successCount and 3 to errorCount.
						successCount += (addJSONArray.length() - output.size());
						errorCount += output.size();
						addJSONArray = new JSONArray();
					}

					if(updateJSONArray.length()==100 || ((r == totalCount-1) && updateJSONArray.length()!=0)) {
						// Both arrays are sent and reset together so index i refers to the same
						// row in each.
						List<List> output = bulkUpdate(updateJSONArray,localUpdateJSONArray);
						listOfLists.addAll(output);
						successCount += (updateJSONArray.length() - output.size());
						errorCount += output.size();
						updateJSONArray = new JSONArray();
						localUpdateJSONArray = new JSONArray();
					}
				}
			} catch(Exception e){
				logger.log(Level.SEVERE,"Exception while obtaining saved xls file",e);
				status = "Failed to obtain Saved XLS File";

				JSONObject row = new JSONObject();
				row.put("status", status);
				row.put("total", totalCount - 1);
				row.put("processed", (successCount + errorCount));
				row.put("success", successCount);
				row.put("error", errorCount);
				row.put("errorLog", logFileName);
				row.put("import", "Failed");
				out.print(row.toString());
				out.close();
				return;
			} finally {
				// The stored upload is deleted after the import ends either way, including after
				// the early return above, so a repeat import needs a new getHeaders upload.
				if(getFin != null) getFin.close();
				try{
					File deleteFile = new File(fileVal);
					deleteFile.delete();

				} catch(Exception e){
					logger.log(Level.SEVERE,"Exception while deleting saved SiteIPMapping import file",e);
				}
			}
			// The error workbook is written only when at least one row failed.
			if(errorCount > 0) {
				try {
					logFilePath = "."+File.separator+"Attachments"+File.separator+ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()
							+File.separator+"SiteIPImportLog"+File.separator;
					logFileName = "siteIPErrorLog.xls";

					new File(logFilePath).mkdirs();
					// The possibly adjusted name is what the reply returns as errorLog and what
					// getErrorLog must later receive.
					logFileName = AttachmentUtil.getInstance().checkAndUpdateFileName(logFilePath, logFileName);
					logFile = new File(logFilePath,logFileName);
					logFile.createNewFile();

					List list=new ArrayList();
					xl = new File(logFilePath+logFileName);
					WritableWorkbook workbook = Workbook.createWorkbook(xl);
					workbook.createSheet("Failed List", 0); 
					WritableSheet failedSheet = workbook.getSheet(0);

					// j is the sheet row and i the column; row 0 is the header row added earlier,
					// and every cell is passed through replaceVulnarableChar.
					for(int j=0; j<listOfLists.size(); j++) {
						list = listOfLists.get(j);
						for(int i=0; i<list.size(); i++) {
							Label label = new Label(i, j, StringUtil.getInstance().replaceVulnarableChar(list.get(i).toString())); 
							failedSheet.addCell(label);
						}
					}
					workbook.write();
					workbook.close();
					status = "Successfully Imported";
				}catch(Exception e) {
					logger.log(Level.SEVERE,"Error while writing log into xls ImportLog file",e);
					status = "Successfully Imported but xls Import Log file not generated";
					// errorLog is cleared so the client is not offered a log that was never
					// written.
					logFileName = null;
				}
			} else {
				status = "All the Given valid entries Successfully Imported so xls Import Log file not required";
			}
		}
		JSONObject row = new JSONObject();
		row.put("status", status);
		row.put("total", totalCount - 1);
		row.put("processed", (successCount + errorCount));
		row.put("success", successCount);
		row.put("error", errorCount);
		row.put("errorLog", logFileName);
		// The outcome is "Failed" when there are no data rows or every row failed, "Success" when
		// every row succeeded, and "Partial" otherwise. With 10 data rows (totalCount 11), 10
		// successes give Success, 4 errors give Partial and 10 errors give Failed.
		if(totalCount > 1 && errorCount != totalCount - 1 ) {
			if(successCount == totalCount - 1) {
				row.put("import", "Success");
			} else {
				row.put("import", "Partial");
			}
		} else {
			row.put("import", "Failed");
		}
		out.print(row.toString());
		out.close();

	}
	/**
	 * It will Bulk Add
	 * Error handled using list of List
	 * 
	 * @param addJSONArray
	 * @return
	 * @throws Exception
	 */
	public List<List> bulkAdd( final JSONArray addJSONArray) throws Exception {

		// Collects the batch's failed rows as [site, ipaddress, reason]; an empty list means every
		// entry was added. It is filled by whichever of execute or handle runs.
		final List<List> output = new ArrayList<List>();

		// The error handler below reports the whole batch as failed, so every entry is counted as
		// an error when the transaction fails.
		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {

			@Override
			public void execute() throws Exception {
				List<List> localListOfLists = new ArrayList<List>();

				// Sends the whole batch as site_ip_mapping entities on behalf of the current user
				// from MDHThreadLocal.
				APIRequest addRequest = SDPAPIUtil.invokeBulkAddAPI("site_ip_mapping", null, addJSONArray, MDHThreadLocal.getUserId(), true, true,true, false, null,false);

				// response_status is read as one result for each entry, in input order, so index i
				// pairs a result with addJSONArray entry i.
				JSONArray addResponse = addRequest.er.getResultJSON(EntityOperation.ADD).getJSONArray("response_status");

				// A count mismatch breaks that pairing, so the method throws and the handler marks
				// every entry failed.
				if(addResponse.length() == addJSONArray.length()) {

					for(int i=0; i < addResponse.length(); i++) {

						JSONObject temp = addResponse.getJSONObject(i);

						// An entry counts as failed when it has no status or a status other than
						// "success".
						if(!temp.has("status") || !(temp.getString("status").equals("success"))) {
							try{
								List<String> failedRow = new ArrayList<String>();

								if(addJSONArray.isNull(i)) {
									failedRow.add("-");
									failedRow.add("-");
									failedRow.add("-");
								} else {
									JSONObject failed = addJSONArray.getJSONObject(i);

									if (failed.has("site") && failed.getJSONObject("site").has("name")) {
										failedRow.add(failed.getJSONObject("site").getString("name"));
									} else {
										failedRow.add("-");
									}

									if (failed.has("ipaddress")) {
										failedRow.add(failed.getString("ipaddress"));
									} else {
										failedRow.add("-");
									}

									// The reason comes from the first message: "field - message",
									// "field - Invalid", the message alone, or "-". For example,
									// {"field":"ipaddress","message":"x"} gives "ipaddress - x".
									if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field")+" - "+temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field")+" - Invalid");
									} else if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else {
										failedRow.add("-");
									}
								}

								// The row is recorded before the throw, and that throw reaches
								// only the local catch, which logs it; the loop then continues
								// with the next entry.
								localListOfLists.add(failedRow);

								if(temp.has("messages")) {
									throw new Exception(temp.getJSONArray("messages").get(0).toString());
								} else {
									throw new Exception("Failed to add Site IP mapping");
								}
							}catch(Exception e) {
								logger.log(Level.SEVERE,"Failed to add Site IP mapping");
								e.printStackTrace();
							}
						}
					}
					output.addAll(localListOfLists);
				} else {
					logger.log(Level.SEVERE,"Failed during Add Site IP mapping import");
					throw new Exception("Failed during Add Site IP mapping import");
				}
			}
		}, new SDTxHandler.ErrorHandler() {

			@Override
			public void handle(Exception e) {
				// Every entry of the batch becomes an error row with its site and ipaddress from
				// the payload and reason "-".
				List<List> localListOfLists = new ArrayList<List>();

				for(int i=0; i < addJSONArray.length(); i++) {

					List<String> failedRow = new ArrayList<String>();

					if(addJSONArray.isNull(i)) {
						failedRow.add("-");
						failedRow.add("-");
						failedRow.add("-");
					} else {
						JSONObject failed = addJSONArray.getJSONObject(i);

						if (failed.has("site") && failed.getJSONObject("site").has("name")) {
							failedRow.add(failed.getJSONObject("site").getString("name"));
						} else {
							failedRow.add("-");
						}

						if (failed.has("ipaddress")) {
							failedRow.add(failed.getString("ipaddress"));
						} else {
							failedRow.add("-");
						}

						failedRow.add("-");
					}
					localListOfLists.add(failedRow);
				}
				output.addAll(localListOfLists);
			}
		});
		return output;
	}
	/**
	 * It will Bulk Update
	 * Error handled using list of List
	 * 
	 * @param updateJSONArray
	 * @return
	 * @throws Exception
	 */
	public List<List> bulkUpdate(final JSONArray updateJSONArray,final JSONArray localUpdateJSONArray ) throws Exception {

		// Works like bulkAdd for updates. Failed rows are described from localUpdateJSONArray at
		// the same index, because update entries carry only the mapping ID and IP address.
		final List<List> output = new ArrayList<List>();

		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {

			@Override
			public void execute() throws Exception {
				List<List> localListOfLists = new ArrayList<List>();

				// Each entry is {"id":mappingId,"ipaddress":ip}, sent as one bulk update for the
				// current user.
				APIRequest updateRequest = SDPAPIUtil.invokeBulkUpdateAPI("site_ip_mapping", null, updateJSONArray, MDHThreadLocal.getUserId(), true, true,true, false, null,false);

				JSONArray updateResponse = updateRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status");

				// As in bulkAdd, a result count different from the batch size throws, and the
				// handler then marks every entry failed.
				if(updateResponse.length() == updateJSONArray.length()) {

					for(int i=0; i < updateResponse.length(); i++) {

						JSONObject temp = updateResponse.getJSONObject(i);

						if(!temp.has("status") || !(temp.getString("status").equals("success"))) {
							try{
								List<String> failedRow = new ArrayList<String>();

								// Site and IP address are read from the aligned local copy, not
								// from the update payload.
								if(localUpdateJSONArray.isNull(i)) {
									failedRow.add("-");
									failedRow.add("-");
									failedRow.add("-");
								} else {
									JSONObject failed = localUpdateJSONArray.getJSONObject(i);

									if (failed.has("site") && failed.getJSONObject("site").has("name")) {
										failedRow.add(failed.getJSONObject("site").getString("name"));
									} else {
										failedRow.add("-");
									}

									if (failed.has("ipaddress")) {
										failedRow.add(failed.getString("ipaddress"));
									} else {
										failedRow.add("-");
									}

									if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field")+" - "+temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("field")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("field")+" - Invalid");
									} else if (temp.has("messages") && temp.getJSONArray("messages").getJSONObject(0).has("message")) {
										failedRow.add(temp.getJSONArray("messages").getJSONObject(0).getString("message"));
									} else {
										failedRow.add("-");
									}
								}

								localListOfLists.add(failedRow);

								if(temp.has("messages")) {
									throw new Exception(temp.getJSONArray("messages").get(0).toString());
								} else {
									throw new Exception("Failed to Update Site IP mapping");
								}
							}catch(Exception e) {
								logger.log(Level.SEVERE,"Failed to Update Site IP mapping");
								e.printStackTrace();
							}
						}
					}
					output.addAll(localListOfLists);
				} else {
					logger.log(Level.SEVERE,"Failed during update Site IP mapping import");
					throw new Exception("Failed during update Site IP mapping import");
				}
			}
		}, new SDTxHandler.ErrorHandler() {

			@Override
			public void handle(Exception e) {
				List<List> localListOfLists = new ArrayList<List>();

				// Iterates the local copy, which has the same length as the update batch, so each
				// sent entry yields one error row.
				for(int i=0; i < localUpdateJSONArray.length(); i++) {

					List<String> failedRow = new ArrayList<String>();

					if(localUpdateJSONArray.isNull(i)) {
						failedRow.add("-");
						failedRow.add("-");
						failedRow.add("-");
					} else {

						JSONObject failed = localUpdateJSONArray.getJSONObject(i);

						if (failed.has("site") && failed.getJSONObject("site").has("name")) {
							failedRow.add(failed.getJSONObject("site").getString("name"));
						} else {
							failedRow.add("-");
						}

						if (failed.has("ipaddress")) {
							failedRow.add(failed.getString("ipaddress"));
						} else {
							failedRow.add("-");
						}

						failedRow.add("-");
					}
					localListOfLists.add(failedRow);
				}
				output.addAll(localListOfLists);
			}
		});
		return output;
	}

	/**
	 * Provide the Site IP mapping Sample XLS
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */

	public void getSampleXLS(HttpServletRequest req, HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IP Address mapping Sample XLS downloader...");
		InputStream is = null;
		try{
			String sep = File.separator;
			// The sample workbook is read from the asset/sample folder under the application root
			// directory.
			String basePath= SDDataManager.getInstance().getRootDir()+sep;
			String sampleFilePath=basePath+sep+"asset"+sep+"sample"+sep+"sample_site_ip_address.xls"; 
			File file = new File(sampleFilePath);
			is = new FileInputStream(file);

			// The buffer is sized from the file length, so the whole file is held in memory before
			// sending.
			byte[] bytes = new byte[(int)file.length()];
			int offset = 0;
			int numRead = 0;

			// Reads until the buffer is full or the stream returns -1 at its end.
			while (offset < bytes.length
					&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			// A short read means the stream ended before the expected length; only a log entry is
			// made and nothing is sent.
			if (offset < bytes.length) {
				logger.log(Level.SEVERE,"File is too large to process");
			} else {
				// Closing here is repeated harmlessly by the finally block.
				is.close();
				res.setContentLength(bytes.length);
				// The attachment disposition makes the browser save the file as
				// sample_site_ip_address.xls.
				res.setHeader("Content-disposition", "attachment; filename=sample_site_ip_address.xls");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");

				OutputStream outi = res.getOutputStream();
				outi.write(bytes);
				outi.close();
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception: while downloading SIteIP sample file");
			e.printStackTrace();
		} finally {
			if(is != null) is.close();
		}
	}

	/**
	 * Give ImportLog
	 * xls File Name
	 * xls Stored Path
	 * xls Downloading
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	public void getErrorLog(HttpServletRequest req, HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IP Address mapping XLS ErrorLog downloader...");
		InputStream is = null;
		try{
			String errorFilePath = null;
			String errorFileName = null;

			// Without fileName the method returns and the response stays empty.
			if(!req.getParameterMap().containsKey("fileName")) {
				logger.log(Level.SEVERE,"Error: Logfile Name not received...");
				return;
			}

			// Expects the errorLog name returned by importFile.
			errorFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(req.getParameter("fileName").toString());
			// Same per-user SiteIPImportLog folder importFile writes to, so only logs created for
			// the logged-in user can be found.
			errorFilePath = "."+File.separator+"Attachments"+File.separator+ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString()
					+File.separator+"SiteIPImportLog"+File.separator;

			File file = new File(errorFilePath,errorFileName);
			is = new FileInputStream(file);

			byte[] bytes = new byte[(int)file.length()];
			int offset = 0;
			int numRead = 0;

			while (offset < bytes.length
					&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			if (offset < bytes.length) {
				logger.log(Level.SEVERE,"File is too large to process");
			} else {
				is.close();
				res.setContentLength(bytes.length);
				// The download is offered under the same name that was used to locate the file.
				res.setHeader("Content-disposition", "attachment; filename="+errorFileName);
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");

				OutputStream outi = res.getOutputStream();
				outi.write(bytes);
				outi.close();
			} 
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception: while downloading SIteIP Import ErrorLog file");
			e.printStackTrace();
		} finally {
			if(is != null) is.close();
		}
	}

	/**
	 * includeDistributed Value Reading
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void getIncludeDistributed(HttpServletRequest req,HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IPaddress mapping scan getIncludeDistributed...");
		res.setContentType("text/JSON");
		PrintWriter out = res.getWriter();
		JSONObject returnValue = new JSONObject();

		try {
			// Reads the GlobalConfig row whose PARAMETER is INCLUDE_DISTRIBUTED_SCAN_ASSETS and
			// whose CATEGORY is SITE_IP_MAP.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			Criteria sqlc =	new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"INCLUDE_DISTRIBUTED_SCAN_ASSETS",QueryConstants.EQUAL);
			sql.setCriteria(sqlc.and(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SITE_IP_MAP",QueryConstants.EQUAL))); 

			DataObject dDob = DataAccessUtil.getInstance().get(sql);

			if(dDob != null && dDob.containsTable("GlobalConfig")) {
				Row r1 = null;
				r1 = dDob.getFirstRow("GlobalConfig");

				if(r1 != null){
					// parseBoolean yields true only for "true" in any case; any other stored value
					// reads as false.
					Boolean includeDistributed = Boolean.parseBoolean(r1.get("PARAMVALUE").toString());
					returnValue.put("includeDistributed", includeDistributed);	
				}else{
					// The string "failed" takes the place of the boolean when no matching row
					// exists.
					returnValue.put("includeDistributed", "failed");
				}
			}else{
				returnValue.put("includeDistributed", "failed");
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception: while fetchinging includeDistributed");
			e.printStackTrace();
		}
		// After an exception the reply is an empty object.
		out.print(returnValue);
		out.close();
	}

	/**
	 * set includeDistributed
	 * 
	 * @param req
	 * @param res
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public void setIncludeDistributed(HttpServletRequest req,HttpServletResponse res) throws Exception {
		logger.log(Level.INFO,"Entered Site IPaddress mapping scan setIncludeDistributed...");
		res.setContentType("text/JSON");
		PrintWriter out = res.getWriter();
		JSONObject returnValue = new JSONObject();

		if(req.getParameterMap().containsKey("includeDistributed")) {

			// Any value other than "true" in any case stores false.
			Boolean includeDistributed = Boolean.parseBoolean(req.getParameter("includeDistributed").toString());

			try {
				UpdateQuery uq = new UpdateQueryImpl("GlobalConfig");
				// Only existing rows matching both criteria change; no row is inserted when none
				// matches.
				uq.setUpdateColumn("PARAMVALUE", includeDistributed);
				Criteria uqc = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"INCLUDE_DISTRIBUTED_SCAN_ASSETS",QueryConstants.EQUAL); 
				uq.setCriteria(uqc.and(new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SITE_IP_MAP",QueryConstants.EQUAL)));
				DataAccessUtil.getInstance().update(uq);
				returnValue.put("status", "success");	
			} catch(Exception e) {
				// After a failed update the reply has no status key.
				logger.log(Level.SEVERE,"Exception: while updating includeDistributed");
				e.printStackTrace();
			}
		} else {
			logger.log(Level.SEVERE,"Error: includeDistributed value not received...");
			returnValue.put("status", "failed");
		}
		out.print(returnValue);
		out.close();
	}
	
}
