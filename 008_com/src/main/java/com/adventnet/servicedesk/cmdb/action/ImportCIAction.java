/*
 * Runs the CSV import of configuration items behind a Struts action. execute checks rights, puts
 * the CI type details into request attributes, and then acts on the form's operation. It can save
 * an uploaded CSV and read its header row, stream back a per-user file of failed rows, or import
 * every row through importDataFromCSV. Each row goes to addOrUpdateWSCI for workstations, servers
 * and assets, or to otherCIImportHandle for users, groups, services, departments and plain CIs,
 * chosen by the isWorkstation and isAsset request parameters. The ImportCIForm and many request
 * parameters hold column indexes as strings, "-1" meaning not mapped, and the helpers read cells
 * from the row Vector by those indexes. The failed-row files are written to the working directory
 * under names that the download operation later rebuilds.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.form.QueueDefForm;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import org.json.JSONArray;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import java.util.Objects;
import java.util.Properties;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

// Handles the request flow for importing configuration items: it resolves the CI type and tab,
// parses uploaded CSV headers, serves failed-item lists, runs the import, and picks the forward path.
public class ImportCIAction extends Action {
	private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

	/**
	 * Returns the AuthError forward when rights fail, null after it has written a failed-list file
	 * to the response, and otherwise the forward named by the local forward variable. Exceptions
	 * thrown inside the main try block are printed and swallowed, so forward keeps whatever value
	 * it had reached: "showImportCIForm" when the failure comes before any operation branch
	 * changes it. The form and mapping-page forwards get an importFrom query added at the end of
	 * the method.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		logger.log(Level.INFO, "Form passed is : {0}", form);
		String from = req.getParameter("from");
		// A user may go on when CMDB is enabled or the user holds ModifyInventoryWS; in an MDH
		// setup the SDOrgAdmin role also grants access, checked on the next lines.
		boolean canAllowUser = ((ServiceDeskUtil.getInstance().isCMDBEnabled(req)
				|| ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")));
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
		if (isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
			canAllowUser = true;
		}
		// The tab label is chosen before the rights check, so even the AuthError page gets a
		// tabName. The admin tab gives the CMDB label only when no from parameter came with the
		// request. The CMDB tab always gives it, and every other case gives the inventory label.
		if (ServiceDeskUtil.getInstance().isCMDBEnabled(req)
				&& "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) && from == null) {
			req.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(req).getString("ae.cmdb").trim());
		} else if (ServiceDeskUtil.getInstance().isCMDBEnabled(req)
				&& "CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) {
			req.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(req).getString("ae.cmdb").trim());
		} else {
			req.setAttribute("tabName",
					ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.inventory"));
		}
		if (!canAllowUser) {
			return mapping.findForward("AuthError");
		}
		logger.log(Level.INFO, "tab passed is : {0}", req.getAttribute("tabName"));
		String forward = "showImportCIForm";
		try {
			ImportCIForm sForm = (ImportCIForm) form;
			Object otherMapTo = null;
			Object mapTo = null;
			String ciTypeId = null;
			String resourceType = sForm.getResourceType();
			// The CI type block runs for every caller except the asset import with a resource type
			// other than "0" or "4". For example, from=assetImport with resourceType "1" skips it
			// and ciTypeId stays null, while resourceType "4" runs it.
			if (!"assetImport".equals(from) || "assetImport".equals(from) && resourceType == null
					|| "assetImport".equals(from) && resourceType != null
							&& (resourceType.equals("0") || resourceType.equals("4"))) {
				ciTypeId = sForm.getCiType();
				// The form's CI type wins; the ciTypeId request parameter is the fallback and is
				// written back into the form so that later steps read the same value.
				if (ciTypeId == null) {
					ciTypeId = req.getParameter("ciTypeId");
					sForm.setCiTypeId(ciTypeId);
				}
				// Importing into the edited User CI type is refused in an MDH setup unless the
				// user has SDOrgAdmin. Any other CI type needs canAllowUser, which is checked
				// again here.
				if (CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User")).toString()
						.equals(ciTypeId)) {
					if (isMDHSetup && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
						return mapping.findForward("AuthError");
					}
					ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"))
							.toString();
				} else if (!canAllowUser) {
					return mapping.findForward("AuthError");
				}
				req.setAttribute("CITYPEID", ciTypeId);
				// The literal string "null" counts as no CI type. A value that is not numeric
				// makes new Long throw, and the outer catch absorbs it.
				if (ciTypeId != null && !"null".equals(ciTypeId)) {
					req.setAttribute("CITYPEID", ciTypeId);

					// OTHERMAPTO and MAPTO of the CIType row go into request attributes so the
					// mapping page can tell what the CI type maps to; OTHERMAPTO is cast to
					// String.
					otherMapTo = DBUtilities.getInstance().getResultObject("CIType",
							new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0, false),
							"OTHERMAPTO");

					mapTo = DBUtilities.getInstance().getResultObject("CIType",
							new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0, false), "MAPTO");
				}
				if (otherMapTo != null) {
					req.setAttribute("otherMapTo", (String) otherMapTo);
				}
				if (mapTo != null) {
					req.setAttribute("mapTo", mapTo);
				}
			}
			SDAuthorizationUtil sdautil = ServiceDeskUtil.getSDAuthorizationUtil();
			String operation = sForm.getOperation();
			req.setAttribute("operation", operation);
			boolean validFile = false;
			// Reading the header needs CreateInventoryWS or ModifyInventoryWS, or an organization
			// admin coming from the ESM directory.
			if ("parseCSVHeader".equals(operation) && ((sdautil.isUserPermitted(req, "CreateInventoryWS")
					|| sdautil.isUserPermitted(req, "ModifyInventoryWS")) || ("esmDirectory".equals(from)
							&& MDHSettings.getInstance().isOrganizationAdmin()))) {
				String fileName = "";
				String filePath = "";
				// Only the first item of the MULTIPART_FORM_REQUEST list is used. When the
				// attribute is missing, validFile stays false and the request ends on the mapping
				// page with no headers.
				if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
					ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req
							.getAttribute("MULTIPART_FORM_REQUEST");
					UploadedFileItem uploadedFileItem = fileList.get(0);
					// An upload rejected for its size, extension or content type carries an error
					// code that AttachmentUtil turns into the message shown to the user.
					if (uploadedFileItem.getException() != null) {
						String str = AttachmentUtil.getInstance()
								.getErrorMessage(uploadedFileItem.getException().getErrorCode());
						req.setAttribute("operation_failed", str);
						logger.log(Level.SEVERE,
								"Restricted due to largefilesize or restricted file extention/contenttype");
					} else {
						fileName = uploadedFileItem.getFileName();
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						// The copy goes under the current working directory, in
						// ./Attachments/<userId>/csv/; for user 7 that is "./Attachments/7/csv/".
						// mkdirs creates any missing levels.
						filePath = new StringBuffer().append(".").append(File.separator).append("Attachments")
								.append(File.separator).append(userId.toString()).append(File.separator).append("csv")
								.append(File.separator).toString();
						File dir = new File(filePath);
						dir.mkdirs();
						// The name returned by checkAndUpdateFileName is used both for the copy
						// and for the csvfile attribute, which the mapping page sends back on the
						// importCIs request.
						fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(filePath, fileName);
						File file = new File(filePath, fileName);
						try {
							FileUtils.copyFile(uploadedFileItem.getUploadedFile(), file);
							req.setAttribute("csvfile", fileName);
							validFile = true;
						} catch (Exception e) {
							e.printStackTrace();
							String str = ResourcesUtil.getInstance().getResourceBundle(req)
									.getString("sdp.common.file.notmoved");
							req.setAttribute("operation_failed", str);
							logger.log(Level.SEVERE, "File cannot be moved");
						}
					}
				}
				if (validFile) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(new File(filePath, fileName));
						CSVReader reader = new CSVReader(new InputStreamReader(fis));
						// Only the first CSV line is read here, as the list of column headers
						// offered for mapping.
						Vector headers = getHeadersFromCSV(fis);
						req.setAttribute("headers", headers);
						req.setAttribute("headersLength", headers.size());
						String category = sForm.getCategory();
						Boolean isWorkStation = null;
						logger.log(Level.INFO, "the ws import=qweqweqw");
						// With a CI type, the page flags come from the CI type: workstation or
						// server, asset or component, server, and the resource category of its
						// component type.
						if (ciTypeId != null) {
							isWorkStation = (CMDBUtil.getInstance()).isWSORServerType(new Long(ciTypeId));
							Boolean isAsset = (CMDBUtil.getInstance()).isAssetOrComponent(new Long(ciTypeId));
							req.setAttribute("isWorkstation", isWorkStation.toString());
							req.setAttribute("isAsset", isAsset.toString());

							Long componentIdTemp = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(new Long(ciTypeId));
							String resourceTypeTemp = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentIdTemp);
							String resourceCategory = AssetUtil.getInstance().getResourceCategoryForComponentTypeId(componentIdTemp);
							req.setAttribute("resourceCategory", resourceCategory);
							// A CI type whose component type belongs to the Component resource
							// type forces resourceType "2" on the page and category "2" locally.
							if("Component".equals(resourceTypeTemp)){
								req.setAttribute("resourceType", "2");
								category = "2";
							}
							Boolean isServer = (CMDBUtil.getInstance()).isServerForCIType(new Long(ciTypeId));
							req.setAttribute("isServer", isServer.toString());
							Vector attVec = null;
							// Org admins read the user CI type's attributes in the org-admin context
							if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin() && "User".equals(CMDBUtil.getCITypeOtherMapTo(Long.valueOf(ciTypeId)))) {
								try {
									// The org-admin thread-local flag is set before the attributes
									// are read, so the User CI type's attributes are fetched in
									// that context. A failure is printed and attVec stays null.
									MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
									attVec = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId),
											req);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								attVec = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), req);
							}
							req.setAttribute("attVec", attVec);
							// Walks CIType to ComponentType through MAPTO and then to ResourceType
							// through RESOURCETYPEID to get the resource TYPE. Each step stops
							// when its row is missing, which leaves resType null.
							DataObject dObj = CMDBUtil.getInstance().getAllCITypesWithCompType();
							String resType = null;
							if (dObj != null) {
								Row row = dObj.getRow("CIType", (new Criteria(Column.getColumn("CIType", "TYPEID"),
										ciTypeId, 0)));
								if (row != null) {
									row = dObj.getRow("ComponentType",
											(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),
													row.get("MAPTO"), 0)));
									if (row != null) {
										row = dObj.getRow("ResourceType",
												(new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"),
														row.get("RESOURCETYPEID"), 0)));
										if (row != null) {
											resType = (String) row.get("TYPE");
										}
									}
								}
							}
							if ("Component".equals(resType)) {
								req.setAttribute("resourceType", "2");
							}
						} else {
							// Without a CI type, an asset import sets the flags from the chosen
							// resource type. "0" and "4" are IT workstations, and "4" is also
							// marked as a server.
							if ("assetImport".equals(from)) {
								logger.log(Level.INFO, "the ws import1=");
								if (resourceType != null && (resourceType.equals("0") || resourceType.equals("4"))) {
									req.setAttribute("isWorkstation", "true");
									req.setAttribute("isAsset", "true");
									req.setAttribute("resourceCategory", "IT");
									if (resourceType.equals("4")) {
										logger.log(Level.INFO, "the server import=");
										req.setAttribute("isServer", "true");
										req.setAttribute("resourceCategory", "IT");
									}
								} else {
									// Any other resource type is a plain asset. Category "1" gives
									// the Non-IT resource category and anything else gives IT; the
									// chosen type and category go to the page.
									req.setAttribute("isAsset", "true");
									req.setAttribute("category", category);
										String resourceCategory = "IT";
										if(category.equals("1")){
											resourceCategory ="Non-IT";
										}
										req.setAttribute("resourceCategory", resourceCategory);
									req.setAttribute("resourceType", resourceType);
									req.setAttribute("isServer", "false");
									req.setAttribute("isWorkstation", "false");
									logger.log(Level.INFO, "the asset import=");
								}
							}
						}
						// An empty header row only adds a message; the forward stays on the
						// mapping page.
						if (headers == null || headers.size() == 0) {
							req.setAttribute("operation_failed",
									"No header information available seems to be empty file!!!");
						}
						reader.close();
					} catch (Exception e) {
						String str = ResourcesUtil.getInstance().getResourceBundle(req)
								.getString("sdp.inventory.importAssetAction.parseFailure");
						logger.log(Level.SEVERE, str, e);
						req.setAttribute("operation_failed", str);
					} finally {
						if (fis != null) {
							fis.close();
						}
					}
				}
				forward = operation;
			} else if ("failedCI(s)listwitherrors".equals(operation) || "failedCI(s)list".equals(operation)) {
				File file = new File(operation + "_" + ServiceDeskUtil.getInstance().getLoggedInUserID(req) + ".csv");
				// For an ESM-directory org admin only the download name changes, to failedlist or
				// failedlistwitherrors; the file to read was already chosen on the line above.
				if ("esmDirectory".equals(from) && isMDHSetup && MDHSettings.getInstance().isOrganizationAdmin()) {
					if ("failedCI(s)list".equals(operation)) {
						operation = "failedlist";
					} else {
						operation = "failedlistwitherrors";
					}
				}
				InputStream is = new FileInputStream(file);
				// The buffer is sized to the file length, and the loop reads until it is full or
				// read returns -1. If the stream ends first, a message is printed and null is
				// returned without writing a response.
				byte[] bytes = new byte[(int) file.length()];
				int offset = 0;
				int numRead = 0;
				while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
					offset += numRead;
				}
				if (offset < bytes.length) {
					System.out.println("File is too large to process");
					return null;
				}
				is.close();
				// Content length, an attachment disposition named after the operation, and a zero
				// max-age are set before the bytes are written. Returning null tells Struts the
				// response is already complete.
				res.setContentLength(bytes.length);
				res.setHeader("Content-disposition", "attachment; filename=" + operation + ".csv");
				res.setHeader("Pragma", "public");
				res.setHeader("Cache-Control", "max-age=0");
				OutputStream outi = res.getOutputStream();
				outi.write(bytes);
				outi.close();
				return null;
			} else if ("importCIs".equals(operation) && (sdautil.isUserPermitted(req, "CreateInventoryWS")
					|| sdautil.isUserPermitted(req, "ModifyInventoryWS") || MDHSettings.getInstance().isOrganizationAdmin())) {
				ArrayList<String> selectedColumns = new ArrayList<>();
				String column = null;
				req.getParameter("isWorkstation");
				// Every request parameter name is gathered; operation and csvfile are then
				// removed. indexOf gives -1 for a missing name and remove(-1) throws, so both
				// parameters must be present, or the outer catch ends the request on the default
				// forward.
				Enumeration e = req.getParameterNames();
				while (e.hasMoreElements()) {
					column = (String) e.nextElement();
					selectedColumns.add(column);
				}
				String reqCITypeId = req.getParameter("ciTypeId");
				sForm.setCiTypeId(reqCITypeId);
				// The literal "null" stands for no CI type. A real CI type id has its component
				// type checked, and a Component resource type makes resourceType "2" on the page.
				if (reqCITypeId != null && "null".equals(reqCITypeId)) {
					reqCITypeId = "null";
				} else {
					Long componentIdTemp = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(new Long(reqCITypeId));
					String resourceTypeTemp = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentIdTemp);
					if("Component".equals(resourceTypeTemp)){
						req.setAttribute("resourceType", "2");
					}
				}
				// A User CI type import is refused in an MDH setup without SDOrgAdmin. With that
				// role, the org-admin thread-local flag is set for the rest of the request;
				// outside MDH nothing changes.
				if (!"null".equals(reqCITypeId) && "User".equals(CMDBUtil.getCITypeOtherMapTo(Long.valueOf(reqCITypeId)))) {
						if (MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
							return mapping.findForward("AuthError");
						}else if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
								MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
						}
				}
				req.getParameter("isWorkstation");
				req.getParameter("isAsset");
				selectedColumns.remove(selectedColumns.indexOf("operation"));
				selectedColumns.remove(selectedColumns.indexOf("csvfile"));
				String csvfile = req.getParameter("csvfile");
				Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
				// Directory traversal characters are removed from the name the client sent back,
				// and the name is then mapped to the user's temporary CSV location.
				csvfile = SecurityUtil.getInstance().removeDirectoryTraversalChars(csvfile);
				csvfile = AttachmentUtil.getInstance().getTemporaryCSVPath(loggedUserID, csvfile);
				sForm.getDateFormat();
				sForm.setDataFromCSVFile(true);
				// When the stored file exists, the rows are imported and the result page follows.
				// Otherwise the user goes back to the mapping page with a not-found message.
				if ((new File(csvfile)).exists()) {
					importDataFromCSV(csvfile, req, sForm);
					forward = "result";
				} else {
					req.setAttribute("operation_failed", "File not found error");
					forward = "parseCSVHeader";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the form page and the mapping page get an importFrom query. from becomes "" when
		// CMDB is enabled or an ESM directory is in use, and "assetImport" when it was null. For
		// example, CMDB off, no from and path "/x.jsp" gives "/x.jsp?importFrom=assetImport".
		if ("showImportCIForm".equals(forward) || "parseCSVHeader".equals(forward)) {
			ActionForward af = mapping.findForward(forward);
			String path = af.getPath();
			if (ServiceDeskUtil.getInstance().isCMDBEnabled(req)|| MDHThreadLocal.isESMDirectory()) {
				from = "";
			} else if (from == null) {
				from = "assetImport";
			}
			path = (new StringBuilder()).append(path).append("?importFrom=").append(from).toString();
			// Reads the raw from parameter, because the local from may have been blanked above.
			// ESM-directory org admins get the User CI type id added to the path and the
			// requesterImport flag; anyone else gets AuthError.
			if ("esmDirectory".equals(req.getParameter("from"))) {
				if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()) {
					Long requesterId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
					path = (new StringBuilder()).append(path).append("&ciTypeId=").append(requesterId).toString();
					af = new ActionForward(path);
					req.setAttribute("requesterImport", "true");
				} else {
					return mapping.findForward("AuthError");
				}
			} else if (MDHSettings.getInstance().isMDHSetup() == false && "requesterImport".equals(from)) {
				Long requesterId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("User"));
				path = (new StringBuilder()).append(path).append("&ciTypeId=").append(requesterId).toString();
				af = new ActionForward(path);
				req.setAttribute("requesterImport", "true");
			} else if ("assetImport".equals(from)) {
				HttpSession session = req.getSession();
				Hashtable categoryHash = AssetUtil.getInstance().getCategoryDetails();
				Hashtable resourceTypeHash = getResourceTypeDetails();
				ServiceDeskUtil.getAsArrayList(categoryHash, session, "categoryList");
				getTypeAsArrayList(resourceTypeHash, session, "resourceTypeList");
				af = new ActionForward(path);
				req.setAttribute("assetImport", "true");
			}

			// An empty from also needs a forward built from the query path. Any other from value
			// that no branch handled returns the mapping's own forward, and the built path is
			// dropped.
			if ("".equals(from)) {
				af = new ActionForward(path);
			}
			return af;
		}
		return mapping.findForward(forward);
	}

	/**
	 * Joins the cells with commas and adds no quoting, so cells "a" and "b,c" give "a,b,c". A null
	 * Vector gives "". The result is what the failed-row files record.
	 */
	protected String getStringData(Vector v) throws Exception {
		StringBuffer sb = new StringBuffer();
		if (v == null) {
			return "";
		} else {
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
	}

	/**
	 * Imports one CSV row as a workstation, server or asset, updating the resource when one
	 * already exists and creating it otherwise. The name column is the workstation name mapping,
	 * or the asset name mapping when that is null. Updating needs the ModifyInventoryWS role and
	 * creating needs CreateInventoryWS. Every exception marks the row as failed in
	 * importDataFromCSV.
	 */
	private void addOrUpdateWSCI(ImportCIForm cif, Vector data, Long loggedInUser, String dateFormat, HttpServletRequest request, boolean isWsImport) throws Exception {
		AddWorkstationForm wsForm = null;
		AssetDefForm assetForm = null;
		String tempStr = null;
		tempStr = cif.getWsName();
		if(tempStr == null) {
			tempStr = cif.getAssetName();
		}
		String from = (String) request.getParameter("from");
		// Outside the asset import, the product type comes from the CI type's MAPTO and is stored
		// on the shared ImportCIForm. updateWSForm later reads it, so the value stays the same for
		// every row.
		if(!"assetImport".equals(from)) {
          Long ciTypeId = new Long(cif.getCiTypeId());
          Long productTypeId = (Long)DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0), "MAPTO");
          if(productTypeId != null) {
            cif.setProductType(productTypeId.toString());
          }    
		}
        // These flags come from the request, not the row, so a whole file is imported as one kind
        // of resource.
        String isWorkstation = (String) request.getParameter("isWorkstation");
        String isServer = (String) request.getParameter("isServer");
        String isAsset = (String) request.getParameter("isAsset");
		
		//Check the user rights before importing
		Boolean isUpdateAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
		Boolean isCreateAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
		// A name mapping of "-1" or null fails the row with "You didn't specified the mandatory
		// field", and an empty or blank name cell fails it with "Mandatory Field is blank or
		// Null."
		if(tempStr != null && !tempStr.equals("-1")) {
			String strData = (String)data.get(Integer.parseInt(tempStr));
			if(strData != null && !"".equals(strData.trim())) {
				Long assetId = null;
				// Workstations and servers are matched through getWorkstationIdToUpdate with the
				// name and the service tag cell, which is null when no service tag is mapped.
				// Other assets are matched by RESOURCENAME.
				if (isWorkstation.equals("true") || isServer.equals("true")) {
					//Workstations and servers are looked up by the mapped service tag and the name
					String serviceTag =  cif.getServiceTag();
					
					String csvServiceTag = null;
					if(serviceTag != null && !"-1".equals(serviceTag)) {
						csvServiceTag = (String)data.get(Integer.parseInt(serviceTag));
					}
					assetId = AssetUtil.getInstance().getWorkstationIdToUpdate(null, csvServiceTag, strData,  null );
				} else {
                    assetId = (Long)DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), strData, 0, false), "RESOURCEID");	
				}
				if(assetId != null){
					if(!isUpdateAllowed) {
						throw new Exception("User does not have this permission");
					}
					//Update the existing Asset/WS
                    Row existingRow = new Row("Resources");
					existingRow.set("RESOURCEID", assetId);
					DataObject existingData = ResourcesUtil.getInstance().getForPersonality("Resources", existingRow);
					// The update order is: fill the form from the row, build the CI history,
					// change the component, save Resources, then set the CI data, update the CI,
					// recalculate depreciation and save history.
					if("true".equals(isWorkstation)) {
						wsForm = new AddWorkstationForm();
						wsForm.setDataFromCSVFile(true);
						wsForm.setWorkstationId(assetId.toString());
						if("true".equals(isServer)){
							wsForm.setIsServer("true");
						}
						wsForm = updateWSForm(cif, wsForm, request, data);
						logger.log(Level.INFO,"the isServer***="+wsForm.getIsServer());
						
						Long ciId = CMDBUtil.getInstance().getConfigurationItemID(assetId);
						
						// The history data object is built while the stored rows still hold the
						// values from before this row.
						CMDBUtil.getInstance().constructDOForCIhistoryInfo(wsForm,ciId);
						
						//Update the CI-Component relationship, when updating a workstation
						
						//to update COMPONENTID from the existing data in Resources table
						if(existingData.containsTable("Resources")) {
							// When the row names a different product, updateComponentId moves the
							// resource from the old component id to the new one. The Resources
							// data is then saved.
							Row resourceRow = existingData.getFirstRow("Resources");
							Long oldComponentId = (Long)resourceRow.get("COMPONENTID"); 
						    String proudctId = wsForm.getComponentID();
						    Long newComponentId=null;
						    if(proudctId!=null){
						        newComponentId = new Long(proudctId);
						    }						    
						    if(new Long(newComponentId).intValue() != oldComponentId.intValue()){
						        CMDBUtil.getInstance().updateComponentId(existingData, new Long(newComponentId), oldComponentId,null);
							}
							ResourcesUtil.getInstance().update(existingData);//Update Resources table with existing data/ DO 
						}
						
						// The CI name is copied from the workstation name after addUpdateCIData,
						// so the row's name value is the one updateCIDetails stores.
						wsForm = (AddWorkstationForm)addUpdateCIData(cif, data, request, dateFormat, new Long(assetId), wsForm, wsForm.getSite());
						wsForm.setCiName(wsForm.getWsName());
						DataObject importWsDO = CMDBUtil.getInstance().updateCIDetails(wsForm);
					    Row workstationRow = importWsDO.getFirstRow("Resources");
					    (new DepreciationUtil()).depreciationCalculation((Long) workstationRow.get("RESOURCEID"));	
						
						 DataObject ciHisDetailsDO = wsForm.getCiHisDetailsDO();
						 // History is added only when the data object holds both CIHistory and
						 // CIHistoryDetails rows.
						 if(ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")){
						        ResourcesUtil.getInstance().add(ciHisDetailsDO);
						 }						
						
					} else if("true".equals(isAsset)) {
						assetForm = new AssetDefForm();
						assetForm.setDataFromCSVFile(true);
						assetForm.setAssetID(assetId.toString());
						assetForm = updateAssetForm(cif, assetForm, request, data);
											
						Long ciId = CMDBUtil.getInstance().getConfigurationItemID(assetId);		
						 //CI History
							CMDBUtil.getInstance().constructDOForCIhistoryInfo(assetForm,ciId);
						
						//Update the CI-Component relationship, when updating a Asset
						if(existingData.containsTable("Resources")) {
							Row resourceRow = existingData.getFirstRow("Resources");
							Long oldComponentId = (Long)resourceRow.get("COMPONENTID"); 
							Long newComponentId = new Long(assetForm.getProductName());
							if(new Long(newComponentId).intValue() != oldComponentId.intValue()){
								// A product change is also recorded in the CI history. The list
								// holds the new component id first and the old one second, and the
								// result is merged into the form's history data object.
								CMDBUtil.getInstance().updateComponentId(existingData, new Long(newComponentId), oldComponentId,null);
									//Record the component change in CI History
								
								DataObject dObj = null;
								ArrayList array = new ArrayList();
								array.add(newComponentId);
								array.add(oldComponentId);
								dObj = CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,"ComponentDefinition",2,null,array,assetForm.getCiHistoryId());
								
								DataObject ciHisDetailsDO = assetForm.getCiHisDetailsDO();
								if(dObj != null && !dObj.isEmpty() && ciHisDetailsDO != null){
									ciHisDetailsDO.merge(dObj);
									assetForm.setCiHisDetailsDO(ciHisDetailsDO);
								}											
							}
							ResourcesUtil.getInstance().update(existingData);
						}
						
						assetForm = (AssetDefForm)addUpdateCIData(cif, data, request, dateFormat, new Long(assetId), assetForm, assetForm.getSite());
						assetForm.setCiName(assetForm.getAssetName());
						DataObject importCIDO = CMDBUtil.getInstance().updateCIDetails(assetForm);
					    
					    Row ciRow = importCIDO.getFirstRow("Resources");
					    (new DepreciationUtil()).depreciationCalculation((Long) ciRow.get("RESOURCEID"));
					    
						DataObject ciHisDetailsDO = assetForm.getCiHisDetailsDO();
						 if(ciHisDetailsDO != null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails")){
						        ResourcesUtil.getInstance().add(ciHisDetailsDO);
						 }						
					}
				} else {
					//Create the new Asset/WS
					if(!isCreateAllowed) {
						throw new Exception("User does not have this permission");
					}
					CommonAssetUtil.getInstance().getAssetStateId("In Store");
					if("true".equals(isWorkstation)) {
						//create workstation
						wsForm = new AddWorkstationForm();
						wsForm.setDataFromCSVFile(true);
						if("true".equals(isServer)){
							wsForm.setIsServer("true");
						}
						wsForm = updateWSForm(cif, wsForm, request, data);
						wsForm = (AddWorkstationForm)addUpdateCIData(cif, data, request, dateFormat, null, wsForm, wsForm.getSite());
						// handleAddCI returns the stored rows, and depreciation is calculated for
						// the new RESOURCEID only when a Resources row came back.
						DataObject importWsDO = CMDBUtil.getInstance().handleAddCI(wsForm);
					    if(importWsDO.containsTable("Resources")) {
					       Row workstationRow = importWsDO.getFirstRow("Resources");
					       (new DepreciationUtil()).depreciationCalculation((Long) workstationRow.get("RESOURCEID"));	
					    }	
						} else if("true".equals(isAsset)) {
					//create asset
					try {
					logger.log(Level.INFO, "===inside asset check=");
					assetForm = new AssetDefForm();
					assetForm.setDataFromCSVFile(true);
					assetForm = updateAssetForm(cif, assetForm, request, data);
					assetForm = (AssetDefForm)addUpdateCIData(cif, data, request, dateFormat, null, assetForm, assetForm.getSite());
					assetForm.setCiName(assetForm.getAssetName());
					DataObject daob=CMDBUtil.getInstance().handleAddCI(assetForm);
					Row assetRow = daob.getFirstRow("Resources");
								(new DepreciationUtil()).depreciationCalculation((Long) assetRow.get("RESOURCEID"));	

					logger.log(Level.INFO, "===inside asset check==" + daob);
					} catch(Exception e) {
					e.printStackTrace();
					throw e;  
					}
						}						
					}
				tempStr = cif.getProductType();
			} else {
				Exception e = new Exception("Mandatory Field is blank or Null.");
				throw e;
			}
		} else {
			throw new Exception("You didn't specified the mandatory field.");
		}
	}

	/*
	 * This method sets the  CINAME, CITypeId and SITEID 
	 */
	private AddCIForm addUpdateCIData(ImportCIForm cif, Vector data, HttpServletRequest request, String dateFormat, Long assetId, AddCIForm aciForm, String siteId) throws Exception {
		String tempStr = null;
		if(aciForm == null) {
			aciForm = new AddCIForm();
		}

		Long ciid=null;
		// With a resource id, the CI id comes from that resource; otherwise the CI id that
		// otherCIImportHandle stored on the shared form for this row is used, if any.
		if(assetId != null){
		 ciid = CMDBUtil.getInstance().getConfigurationItemID(assetId);
		 aciForm.setCiId(ciid.toString());
		}
		
		if(ciid == null){
			String cid = cif.getCiId();
			if(cid != null){
			 aciForm.setCiId(cid);
			}
		}
		
		String from = request.getParameter("from");
		// In the asset import the CI type is chosen in this order: server, then workstation, then
		// plain asset. With both isServer and isWorkstation "true", the Server CI type wins.
		if("assetImport".equals(from)) {
			//Mapping logic for Server/Workstation field.
			if("true".equals(request.getParameter("isServer"))) {
				logger.log(Level.INFO, "this is the server asset Import");
				Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));
				aciForm.setCiTypeId(ciTypeId.toString());
				tempStr = cif.getWsName();
				aciForm.setCiName((String) data.get(Integer.parseInt(tempStr)));
			} else if("true".equals(request.getParameter("isWorkstation"))) {
				logger.log(Level.INFO, "this is the workstation asset Import");
				Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
				aciForm.setCiTypeId(ciTypeId.toString());
				tempStr = cif.getWsName();
				aciForm.setCiName((String) data.get(Integer.parseInt(tempStr)));
			} else if("true".equals(request.getParameter("isAsset"))) {
				logger.log(Level.INFO, "this is the asset Import");
				tempStr = cif.getAssetName();
				aciForm.setCiName((String) data.get(Integer.parseInt(tempStr)));
				//Map the asset to the selected CI type
				aciForm.setCiTypeId(cif.getCiTypeId());
			}
		} else {
			//Set the CITypeId
			aciForm.setCiTypeId(cif.getCiTypeId());
			
		}
		//Map the asset to a child CI type given in the CSV column
		logger.log(Level.INFO, "the CINAME8="+cif.getCiName());
		String mapMultiCIType = request.getParameter("mapMultiCIType");
		// A mapMultiCIType column can name a more specific CI type for each row. An unknown name
		// fails the row. A known type that is not a child of the form's CI type is ignored, and
		// the form's type stays.
		if(("true".equals(request.getParameter("isWorkstation")) || "true".equals(request.getParameter("isServer")) || "true".equals(request.getParameter("isAsset"))) && (mapMultiCIType!=null) && (!"-1".equals(mapMultiCIType))){
  		    String ciType = (String) data.get(Integer.parseInt(mapMultiCIType));
  		    if(ciType != null && !ciType.equals("")){
  				Long ciTypeId = CMDBUtil.getInstance().getCITypeId((String) data.get(Integer.parseInt(mapMultiCIType)));
  				if(ciTypeId == null) {
  					throw new Exception("This " + (String) data.get(Integer.parseInt(mapMultiCIType)) + " CIType is not available please create the "+ (String) data.get(Integer.parseInt(mapMultiCIType)) + " and import.");
  				}
  				Vector childCITypeIdsVec = CMDBUtil.getChildCITypeIds(new Long(cif.getCiTypeId()),null);
  				if(childCITypeIdsVec.contains(ciTypeId)){
  				  	aciForm.setCiTypeId(ciTypeId.toString());
  				}	
  		    }				
		}
		
		//Find the CI name column, also for imports from other modules
		
		String otherMapTo = request.getParameter("otherMapTo");
		
		// The name column is looked up in this order: the CI name mapping, the workstation name,
		// the asset name, and then the name parameter for the otherMapTo kind (displayName,
		// serviceName, deptName or queueName).
		tempStr = cif.getCiName();
		if(tempStr == null){
			tempStr = cif.getWsName();
		}
		if(tempStr == null){
			tempStr = cif.getAssetName();
		}
		if("User".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("displayName");
		}else if("IT Service".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("serviceName");
		}else if("Department".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("deptName");
		}else if("groups".equals(otherMapTo) && tempStr == null){
			tempStr = request.getParameter("queueName");
		}		
		
		
		if(tempStr != null) {
			logger.log(Level.INFO, "the vector size="+data.size());
			// A name already set on the form, as the server, workstation and asset branches above
			// do, is kept; otherwise the name cell is read and a blank one fails the row.
			if(aciForm.getCiName() == null || "".equals(aciForm.getCiName())) {
				String ciName = (String) data.get(Integer.parseInt(tempStr));
				if("".equals(ciName.trim())){
					throw new Exception("You didn't provided CI Name");
				} else {
					aciForm.setCiName(ciName);
				}
			}
			//Set the CIVersion 
			logger.log(Level.INFO, "the value=2"+cif.getCiVersion());
			// Each optional field is read from its mapped column, and an unmapped field ("-1" or
			// null) is set to null.
			if(cif.getCiVersion() != null && !"-1".equals(cif.getCiVersion())) {
				aciForm.setCiVersion((String)data.get(Integer.parseInt(cif.getCiVersion())));
			} else {
				aciForm.setCiVersion(null);
			}
			//Set the CILabel
			if(cif.getCiLabel() != null && !"-1".equals(cif.getCiLabel())){
				aciForm.setCiLabel((String)data.get(Integer.parseInt(cif.getCiLabel())));
			} else {
				aciForm.setCiLabel(null);
			}
			//Set the CILastModified
			if(cif.getCiLastModified() != null && !"-1".equals(cif.getCiLastModified())) {
				aciForm.setCiLastModified((String)data.get(Integer.parseInt(cif.getCiLastModified())));
			} else {
				aciForm.setCiLastModified(null);
			}
			//Set the CILifeCycle
			if(cif.getCiLifeCycle() != null && !"-1".equals(cif.getCiLifeCycle())) {
				aciForm.setCiLifeCycle((String)data.get(Integer.parseInt(cif.getCiLifeCycle())));
			} else {
				aciForm.setCiLifeCycle(null);
			}
			
			//Set the SITEID
			String reqIsWorkstation = request.getParameter("isWorkstation");
			String isAsset = request.getParameter("isAsset");
			if((reqIsWorkstation != null && "true".equals(reqIsWorkstation)) || (isAsset != null && "true".equals(isAsset))) {
				aciForm.setCiSite(siteId);
			} else if(aciForm.getCiSite() != null) {
				;//Do nothing
			} else if(cif.getCiSite() != null && !"-1".equals(cif.getCiSite())){
				Long siteId1 = null;
                // Under an MSP license the site is resolved inside an account. siteSelect "1"
                // takes the account from the accountName parameter, which holds an account id; any
                // other value takes it from the accountId column. Without siteSelect the site
                // stays unset.
                if(ServiceDeskUtil.getInstance().isMSPLicense()) {
					String csvAccountName = null;
					if(request.getParameter("siteSelect") != null){
						if(!request.getParameter("siteSelect").equals("1")){ 
							csvAccountName = getSiteName(data, request, request.getParameter("accountId"));
						}
						else{
							csvAccountName =  MSPFactory.getAccountUtil().getAccountName(new Long(request.getParameter("accountName")));						
						}	
						siteId1 = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(getSiteName(data, request, cif.getCiSite()), request, csvAccountName);
					}
				} else {
					siteId1 = CMDBUtil.getInstance().getSiteIdForImport((String)data.get(Integer.parseInt(cif.getCiSite())), request);
				}
				if(siteId1 != null) {
					aciForm.setCiSite(siteId1.toString());
				}
			}
			
			//Set the CICreatedDate
			if(cif.getCiCreatedDate() != null && !"-1".equals(cif.getCiCreatedDate())) {
				String tempDate = (String)data.get(Integer.parseInt(cif.getCiCreatedDate()));
				SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
				Date date = sdfSource.parse(tempDate);
				SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
				tempDate = sdfDestination.format(date);
				aciForm.setCiCreatedDate(tempDate.toString());
			} else {
				aciForm.setCiCreatedDate(null);
			}
				//Set the CILastModified
				aciForm.setCiLastModified(null);
				
				HashMap ciDetailsHash  = getCIAttributeValuesAsHashMap(request, data, dateFormat);
				  
				aciForm.setAllCIDataHash(ciDetailsHash);
			
		} else {
			throw new Exception("You didn't provide the CI name");
		}
		return aciForm;
	}

	/*
 	* This method is used to retrieve the CI details and other details which needs to be added / updated for the CI
 	* This method return the Map with CIType Id and Attribute Name as key and CI value/ Product definition Id as value
 	*/
  public HashMap getCIAttributeValuesAsHashMap(HttpServletRequest request, Vector data, String dateFormat) throws Exception {
    HashMap returnMap = new HashMap();
    if(request != null) {
      Map map = request.getParameterMap();
      Iterator it = map.keySet().iterator();
      while(it.hasNext()) {
        String formElementName = (String)it.next();
        // A name only has to contain "CI_" somewhere, so prefixed names such as All_CI_… pass this
        // check as well.
        if(formElementName.indexOf("CI_") == -1) {
          continue;
        }
        if(request.getParameter(formElementName) != null && !request.getParameter(formElementName).equals("-1")) {
           updateCITypeAttMap(returnMap, formElementName, request, data, dateFormat);
        }
      }
      returnMap.put("CI_CI_CINAME", request.getParameter("ciName"));
      returnMap.put("CI_CI_CITYPEID", request.getParameter("ciTypeId"));
      returnMap.put("CI_CI_DESCRIPTION", request.getParameter("ciDescription"));
      returnMap.put("CI_CI_VERSION", request.getParameter("ciVersion"));
      returnMap.put("CI_CI_CREATEDDATE", request.getParameter("ciCreatedDate"));
      returnMap.put("CI_CI_LASTMODIFIED", request.getParameter("ciLastModified"));
      returnMap.put("CI_CI_LIFECYCLEGROUPIDENTIFIER", request.getParameter("ciLifeCycle"));
      returnMap.put("CI_CI_LABEL", request.getParameter("ciLabel"));
      //csv import of software details
      if(request.getParameter("isSWIns") != null){
      	 returnMap.put("isSWIns", request.getParameter("isSWIns"));
      	 returnMap.put("CI_SoftwareInfo_SOFTWAREID", request.getParameter("CI_SoftwareInfo_SOFTWAREID"));
      	 if(request.getParameter("CIWorkstationId") != null){
      	    returnMap.put("SWWorkstationId", new Long(request.getParameter("CIWorkstationId")));
	     }
      }
      if(request.getAttribute("addSrcFieldData") != null){
      	 returnMap.put("addSrcFieldData", (String) request.getAttribute("addSrcFieldData"));
      }
	  //Add CI ID
	  String ciId = request.getParameter("ciId");
		  // The CI id is added only when it is non-empty and not the literal "null".
		  if(ciId != null && !ciId.equals("null") && !ciId.trim().equals("")){
		  returnMap.put("ciId", ciId);
	  }
		
    }
    return returnMap;
  }


    @SuppressWarnings({"rawtypes", "unchecked"})
    private HashMap updateCITypeAttMap(HashMap returnMap, String formElement, HttpServletRequest req, Vector data, String dateFormat) throws Exception
    {
        // The parameter name is split on "_". "CI_Workstation_MODEL" gives the column "MODEL", and
        // with more than three parts the last two are joined, so "CI_Tab_UDF_CHAR1" gives
        // "UDF_CHAR1". The parameter value is the index of the cell to read.
        String formElementDetails[] = formElement.split("_");
        String ciTypeId = req.getParameter("ciTypeId");
        String ciTypeTabName = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0, false), "TABLENAME");
        String columnName = formElementDetails[2];
        if(formElementDetails.length > 3)
        {
            columnName = formElementDetails[formElementDetails.length-2] +"_"+formElementDetails[formElementDetails.length-1];
        }
        String dataValue = (String)data.get(Integer.parseInt(req.getParameter(formElement)));
        // An attribute linked to a source field, through SOURCEFIELDID, takes its table and column
        // from the SourceFields row, which decides whether the cell is a name to turn into an id.
        Object sourcefieldID = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "SOURCEFIELDID");
        String otherMapTos = null;
        String sourceColName = null;
        String tableName = null;
        String colName = null;
        if(sourcefieldID != null)
        {
            Row dataRow = DBUtilities.getInstance().getTheFirstRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), (Long)sourcefieldID, 0, false));
            otherMapTos = (String) dataRow.get("OTHERMAPTOS");
            sourceColName = (String) dataRow.get("COLUMNNAME");
            tableName = (String) dataRow.get("TABLENAME");
            colName = (String) dataRow.get("COLUMNNAME");
        }
        // For lookup attributes the cell is a name, and the map gets the matching id as a string:
        // impact, site, region, department or technician. An empty cell or an unmatched column
        // gets null in the final else.
        if("All".equalsIgnoreCase(otherMapTos) || "MODEL".equals(sourceColName))
        {
            logger.log(Level.INFO, "the sourceColName22=="+sourceColName);
            // Impact names are matched first by the ImpactDefinition table and NAME column; this
            // comes before the general NAME check, which would otherwise treat them as sites.
            if("ImpactDefinition".equals(tableName) && "NAME".equals(colName) && !"".equals(dataValue.trim()))
            {
                Long impactId = CMDBUtil.getInstance().getImpactId(dataValue, req);
                if(impactId != null)
                {
                    returnMap.put(formElement, impactId.toString());
                }
            }
            else if("NAME".equals(sourceColName) && !"".equals(dataValue.trim())){
                Long siteId = null;
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    String csvAccountName = null;
                    if (!req.getParameter("siteSelect").equals("1")) {
                        csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                    } else {
                        csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                    }
                    siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValue, req, csvAccountName);
                } else {
                    siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValue, req);
                }
                if(siteId != null)
                {
                    returnMap.put(formElement, siteId.toString());
                }
            }
            else if("REGIONNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                Long regionId = CMDBUtil.getInstance().getRegionIdForImport(dataValue, req);
                if(regionId != null)
                {
                    returnMap.put(formElement, regionId.toString());
                }
            }
            else if("DEPTNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                logger.log(Level.INFO, "the deptname=="+dataValue);
                logger.log(Level.INFO, "the formElement=="+formElement);
                Long deptId = null;
                Long siteId = null;
                String dataValueForSite = null;
                // A department may come with its own site column, whose index is held in the
                // parameter named "All_" plus this element's name. Without one, getDeptId is
                // called with a null site.
                if(req.getParameter("All_"+formElement) != null && !"-1".equals(req.getParameter("All_"+formElement)))
                {
                    dataValueForSite = (String) data.get(Integer.parseInt(req.getParameter("All_"+formElement)));
                }
                if(dataValueForSite != null)
                {
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String csvAccountName = null;
                        if (!req.getParameter("siteSelect").equals("1")) {
                            csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                        } else {
                            csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                        }
                        siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValueForSite, req, csvAccountName);
                    } else {                    
                        siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValueForSite, req);
                    }
                }
                deptId = CMDBUtil.getInstance().getDeptId(dataValue, siteId, req);
                returnMap.put(formElement, deptId.toString());
            }
            else if("FIRST_NAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                // A FIRST_NAME source column means a technician. A name with no AaaUser row fails
                // the row, and otherwise the USER_ID goes into the map.
                DataObject daob = CSVAssetUtil.getInstance().getTechId(dataValue);
                if(!daob.containsTable("AaaUser")){
                    throw new java.lang.Exception("Please create the Technician and the try to import this Asset.");
                }
                Long userId = (Long) daob.getFirstValue("AaaUser", "USER_ID");
                returnMap.put(formElement, userId.toString());
            }
            else if("COMPONENTNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                returnMap.put(formElement, null);
            }
            else 
            {
                returnMap.put(formElement, null);
            }
        }
        else 
        {
            // Plain attributes are checked against their datatype. DateTime cells must match the
            // user's format and are stored as yyyy-MM-dd, and blank ones become null. Long cells
            // must parse but are stored as the original text; "12a" fails with "Invalid numeric
            // value provided (12a)."
            Object dataTypeId = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "DATATYPEID");
            Object dataType = DBUtilities.getInstance().getResultObject("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), (Integer) dataTypeId, 0, false), "DATATYPE");
            if (dataType != null && dataType.equals("DateTime") && dataValue != null)
            {
                 if(!dataValue.trim().equals(""))
                 {
                     if (DateTime.isValidDateFormat(dataValue, dateFormat)) {
                         Long dataValueL = DateTime.dateInLong(dataValue, dateFormat);
                         dataValue = DateTime.longdateToString(dataValueL, "yyyy-MM-dd");
                     } else {
                         throw new java.lang.Exception("Date value should be provided in the format "+dateFormat);
                     }
                 }
                 else
                 {
                     dataValue = null;
                 }
            }
            else if(dataType != null && dataType.equals("Long") && dataValue != null && !"".equals(dataValue))
            {
                try
                {
                    new Long(dataValue);
                }
                catch(NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                    throw new java.lang.Exception("Invalid numeric value provided ("+dataValue+").");
                }
            }
            returnMap.put(formElement, dataValue);
        }
        return returnMap;
    }

    /**
     * The user-import form of updateCITypeAttMap: it puts the row's value into the API input under
     * holder "ci_<tab>_fields". The tab is "user" for People, "default" for BaseElement, and
     * otherwise the CI type's TABLENAME in lower case. Keys are udf_<kind>_<attribute id>, and
     * existing keys in the holder are kept.
     */
    private void updateCITypeAttJSON(JSONObject userInputData, String formElement, HttpServletRequest req, Vector data,String dateFormat) throws Exception
    {
        String formElementDetails[] = formElement.split("_");
        String ciTypeId = req.getParameter("ciTypeId");
        String ciTypeTabName = (String) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0, false), "TABLENAME");
        String columnName = formElementDetails[2];
        String attribute_id=null;
        String holderName=null;
        String tabName=null;
        if("People".equals(formElementDetails[1])){
        	tabName="user";
        }else if("BaseElement".equals(formElementDetails[1])){
        	tabName="default";
        }else{
        	tabName=ciTypeTabName;
        }
        holderName="ci_"+tabName.toLowerCase()+"_fields";
        // The attribute id is the fourth part of the name. For "CI_People_UDF_1001" it is "1001"
        // and the column is "UDF_1001". People's IMPACTID takes its ATTRIBUTEID from the
        // Attributes table.
        if(formElementDetails.length > 3){
        	attribute_id = formElementDetails[3];
        }else if("People".equals(ciTypeTabName) && "IMPACTID".equals(columnName)){
        	attribute_id = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "ATTRIBUTEID").toString();
        }
        String apiColumnName = "";
        if(formElementDetails.length > 3)
        {
            columnName = columnName +"_"+formElementDetails[3];
        }
        String dataValue = (String)data.get(Integer.parseInt(req.getParameter(formElement)));
        Object sourcefieldID = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "SOURCEFIELDID");
        String otherMapTos = null;
        String sourceColName = null;
        String tableName = null;
        String colName = null;
        if(sourcefieldID != null)
        {
            Row dataRow = DBUtilities.getInstance().getTheFirstRow("SourceFields", new Criteria(Column.getColumn("SourceFields", "SOURCEFIELDID"), (Long)sourcefieldID, 0, false));
            otherMapTos = (String) dataRow.get("OTHERMAPTOS");
            sourceColName = (String) dataRow.get("COLUMNNAME");
            tableName = (String) dataRow.get("TABLENAME");
            colName = (String) dataRow.get("COLUMNNAME");
        }
        Object dataObj=null;
        // Lookup attributes become udf_pickref_<id> holding {"id": …}. An empty cell or an
        // unmatched column stores an empty object.
        if("All".equalsIgnoreCase(otherMapTos) || "MODEL".equals(sourceColName))
        {
            logger.log(Level.INFO, "the sourceColName22=="+sourceColName);
            JSONObject idJSON = new JSONObject();
            if("ImpactDefinition".equals(tableName) && "NAME".equals(colName) && !"".equals(dataValue.trim()))
            {
                Long impactId = CMDBUtil.getInstance().getImpactId(dataValue, req);
                if(impactId != null)
                {
                   idJSON.put("id", impactId.toString());
                }
            }
            else if("NAME".equals(sourceColName) && !"".equals(dataValue.trim())){
                Long siteId = null;
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    String csvAccountName = null;
                    if (!req.getParameter("siteSelect").equals("1")) {
                        csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                    } else {
                        csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                    }
                    siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValue, req, csvAccountName);
                } else {                
                    siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValue, req);
                }
                if(siteId != null)
                {
                   idJSON.put("id", siteId.toString());
                }
            }
            else if("REGIONNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                Long regionId = CMDBUtil.getInstance().getRegionIdForImport(dataValue, req);
                if(regionId != null)
                {
                    idJSON.put("id", regionId.toString());
                }
            }
            else if("DEPTNAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                logger.log(Level.INFO, "the deptname=="+dataValue);
                logger.log(Level.INFO, "the formElement=="+formElement);
                Long deptId = null;
                Long siteId = null;
                String dataValueForSite = null;
                if(req.getParameter("All_"+formElement) != null && !"-1".equals(req.getParameter("All_"+formElement)))
                {
                    dataValueForSite = (String) data.get(Integer.parseInt(req.getParameter("All_"+formElement)));
                }
                if(dataValueForSite != null)
                {
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        String csvAccountName = null;
                        if (!req.getParameter("siteSelect").equals("1")) {
                            csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
                        } else {
                            csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
                        }
                        siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(dataValueForSite, req, csvAccountName);
                    }
                    else {
                        siteId = CMDBUtil.getInstance().getSiteIdForImport(dataValueForSite, req);
                    }
                }
                deptId = CMDBUtil.getInstance().getDeptId(dataValue, siteId, req);
                idJSON.put("id", deptId.toString());
            }
            else if("FIRST_NAME".equals(sourceColName) && !"".equals(dataValue.trim()))
            {
                DataObject daob = CSVAssetUtil.getInstance().getTechId(dataValue);
                if(!daob.containsTable("AaaUser")){
                    throw new java.lang.Exception("Please create the Technician and the try to import this Asset.");
                }
                Long userId = (Long) daob.getFirstValue("AaaUser", "USER_ID");
               idJSON.put("id", userId.toString());
            }
            apiColumnName = "udf_pickref_"+attribute_id;
            dataObj=idJSON;
        }
        else
        {
            Object dataTypeId = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "DATATYPEID");
            Object fieldType = DBUtilities.getInstance().getResultObject("Attributes", new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columnName, 0, false), "TYPEOFFIELD");
            Object dataType = DBUtilities.getInstance().getResultObject("Datatype", new Criteria(Column.getColumn("Datatype", "DATATYPEID"), (Integer) dataTypeId, 0, false), "DATATYPE");
            // Set when the date is stored as {"value": millis}, so the plain-string step at the
            // end does not overwrite it.
            Boolean isDateValAssigned=false;
            if (dataType != null && dataType.equals("DateTime") && dataValue != null)
            {
                 if(!dataValue.trim().equals(""))
                 {
                	 if (DateTime.isValidDateFormat(dataValue, dateFormat)) {
                		 apiColumnName = "udf_date_"+attribute_id;
                		 Long dataValueL = DateTime.dateInLong(dataValue, dateFormat);
                		 JSONObject dateJObj=new JSONObject();
                		 dateJObj.put("value", dataValueL);
                		 dataObj=dateJObj;
                		 isDateValAssigned=true;
                     } else {
                         throw new java.lang.Exception("Date value should be provided in the format "+dateFormat);
                     }
                 }
                 else
                 {
                     dataValue = null;
                 }
            }
            else if(dataType != null && dataType.equals("Long") && dataValue != null)
            {
                try
                {
                	apiColumnName ="udf_long_"+attribute_id;
                    new Long(dataValue);
                }
                catch(NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                    throw new java.lang.Exception("Invalid numeric value provided ("+dataValue+").");
                }
            }
            // For String datatypes the field type decides the key: single-line, multi-line (with
            // CRLF turned into LF) or pick-list. A field matching none of these keeps the key set
            // above, which is the empty string for types other than DateTime and Long.
            if(fieldType != null && "single-line".equals(fieldType) && dataType.equals("String")){
           	 apiColumnName="udf_sline_"+attribute_id;
           	}else if(fieldType != null && "multi-line".equals(fieldType) && dataType.equals("String")){
              	 apiColumnName="udf_mline_"+attribute_id;
              	 if(dataValue!=null){
              	 dataValue=dataValue.replaceAll("\\r\\n", "\n");
              	 }
              }else if(fieldType != null && "pick-list".equals(fieldType) && dataType.equals("String")){
             	 apiColumnName="udf_pick_"+attribute_id;
             }
            if(!isDateValAssigned){
            	dataObj=dataValue;
            }
        }
        // The holder object is reused when present, so attributes from several parameters gather
        // under the same holder.
        JSONObject jObj=new JSONObject();
        if(userInputData.has(holderName)){
        	jObj=userInputData.getJSONObject(holderName);
        }
        jObj.put(apiColumnName, dataObj);
        userInputData.put(holderName, jObj);
    }

	/**
	 * Imports one row of a non-asset CI type, chosen by the otherMapTo parameter: User goes
	 * through the API, groups, IT Service and Department use their own forms, and anything else is
	 * a plain CI. An existing match means update and none means create, each guarded by its role.
	 * Every failure is thrown, so the row is counted as failed.
	 */
	private void otherCIImportHandle(ImportCIForm cif, Vector data, Long loggedUserID, String dateFormat,
			HttpServletRequest req) throws Exception {
		JSONObject userData = new JSONObject();
		 
		cif.setDataFromCSVFile(true);
		String tempStr = cif.getCiName();
		String from = req.getParameter("from");
		String otherMapTo = req.getParameter("otherMapTo");
		// User rows are refused unless the current user is an organization admin.
		if("User".equals(otherMapTo) && !MDHSettings.getInstance().isOrganizationAdmin()){
			throw new Exception("Org admin can only import requester");
		}
		if ("User".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("displayName");
		} else if ("IT Service".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("serviceName");
		} else if ("Department".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("deptName");
		} else if ("groups".equals(otherMapTo) && tempStr == null) {
			tempStr = req.getParameter("queueName");
		}
		Long ciID = 0L;
		// The CI is matched by the name cell and CI type. The result, or null, is stored on the
		// shared form every row, so one row's match never reaches the next. With no name column,
		// Integer.parseInt(null) throws and the row fails.
		if(ServiceDeskUtil.getInstance().isCMDBEnabled(req) || !"User".equals(otherMapTo)) {
			String ciName = (String) data.get(Integer.parseInt(tempStr));
			ciID = getCIID(ciName, Long.valueOf(cif.getCiTypeId()));
			if (ciID != null) {
				cif.setCiId(ciID.toString());
			} else {
				cif.setCiId(null);
			}
		}
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		if (otherMapTo != null && "User".equals(otherMapTo)) {
			logger.log(Level.INFO, "Handling User and Technician inside ImportCIAction");
			// User rows are turned into API input. convertCSVDataToJson fills the user fields, and
			// the CI type may be narrowed by the mapMultiCIType column to a child type, as in
			// addUpdateCIData.
			JSONObject userInputData = convertCSVDataToJson(req, data, userData, dateFormat);
			userInputData.put("dataFrom", "csvImport");
			String ciTypeId = cif.getCiTypeId();
			userInputData.put("citype_id",ciTypeId);
			String mapMultiCIType = req.getParameter("mapMultiCIType");
			if (mapMultiCIType != null && !"-1".equals(mapMultiCIType)) {
				String ciType = (String) data.get(Integer.parseInt(mapMultiCIType));
				if ((ciType != null) && !ciType.equals("")) {
					Long ciTypeID = CMDBUtil.getInstance()
							.getCITypeId((String) data.get(Integer.parseInt(mapMultiCIType)));
					if (ciTypeID == null) {
						throw new Exception("This " + (String) data.get(Integer.parseInt(mapMultiCIType))
								+ " CIType is not available please create the "
								+ (String) data.get(Integer.parseInt(mapMultiCIType)) + " and import.");
					} else {
						Vector childCITypeIdsVec = CMDBUtil.getChildCITypeIds(new Long(cif.getCiTypeId()), null);
						if (childCITypeIdsVec.contains(ciTypeID)) {
							userInputData.put("citype_id",ciTypeID);
						}
					}

				}
			}
			// CI attribute parameters are added to the same input through updateCITypeAttJSON.
			if (req != null) {
				Map map = req.getParameterMap();
				Iterator it = (map.keySet()).iterator();
				while (it.hasNext()) {
					String formElementName = (String) it.next();
					if ((formElementName.indexOf("CI_") != -1) && (req.getParameter(formElementName) != null)
							&& (!("-1".equals(req.getParameter(formElementName))))) {
						updateCITypeAttJSON(userInputData, formElementName, req, data, dateFormat);
					}
				}
			}
			userInputData.put("dataFrom", "csvImport");
			// An "id" from convertCSVDataToJson means the user exists and is updated; otherwise it
			// is added. An MDH org admin works on the orguser entity, anyone else in MDH is
			// refused, and outside MDH the user entity is used.
			if(userInputData.has("id")){
				Long userId = userInputData.getLong("id");
				if(userId!=null && userId>0){
					APIRequest apiRequest = null;
					if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()){
						apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
					}else{
						if(MDHSettings.getInstance().isMDHSetup()){
							throw new Exception("User cannot be updated");
						}
						apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
					}
					// A final status other than SUCCESS logs the first API message and fails the
					// row with "User Import failed".
					if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
						logger.log(Level.INFO, "User Updation failed in CSV import");
						logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
						throw new Exception("User Import failed");
					}else{
						logger.log(Level.INFO, "User Updated successfully in CSV import");
					}		
				}
			}else{
				APIRequest apiRequest = null;
				if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()){
					apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
				}else{
					if(MDHSettings.getInstance().isMDHSetup()){
						throw new Exception("User cannot be added");
					}
					apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);
				}
				if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)){
					logger.log(Level.INFO, "User Add failed in CSV import");
					logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") );
					throw new Exception("User Import failed");
				}else{
					logger.log(Level.INFO, "User Imported(Added) successfully in CSV import");
				}
			}
			
		} else if (otherMapTo != null && ("groups".equalsIgnoreCase(otherMapTo))) {
			logger.log(Level.INFO, "iam inside groups");
			// Group rows: updateQForm fills the name, site, id and sender from the row. A site
			// whose setting 4 returns "refer" refuses new or updated groups.
			QueueDefForm form = new QueueDefForm();
			form.setDataFromCSVFile(true);
			updateQForm(form, req, data);
			String siteId = form.getQueueSITEID();
			if (!(siteId == null || "null".equals(siteId) || "-1".equals(siteId))) {
				Long siteValue = new Long(siteId);
				String siteSettingDetail = ServiceDeskUtil.getInstance().getSiteConfigSetting(siteValue,
						4);
				boolean isNotAllowed =  (("refer").equals(siteSettingDetail)); 
				if (isNotAllowed)	{
					throw new Exception("Can not create groups under refer sites.");
				}					
			}	
			
			String queueId = form.getQueueID();
			// addUpdateCIData keeps the CI site that updateQForm put on the form, because no
			// workstation or asset flag is set for this kind.
			addUpdateCIData(cif, data, req, dateFormat, null, form, null);
			if (queueId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					// An existing group is updated through the CIID stored on its QueueDefinition
					// row and needs ModifyInventoryWS; a new one needs CreateInventoryWS.
					ciID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition",
							new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new Long(queueId),
									0, false),
							"CIID");
					form.setCiId(ciID.toString());
					CMDBUtil.getInstance().updateCIDetails(form);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(form);
				}
			}
		} else if (otherMapTo != null && ("IT Service".equalsIgnoreCase(otherMapTo))) {
			logger.log(Level.INFO, "iam inside IT Service");
			ServiceDefForm form = new ServiceDefForm();
			form.setDataFromCSVFile(true);
			String csvServiceName = null;
			// Service rows need a mapped, non-blank service name; the service is matched by NAME
			// in getServiceId.
			String serviceName = req.getParameter("serviceName");
			Long serviceId = null;
			if (serviceName == null || "-1".equals(serviceName)) {
				throw new Exception("Please provice the Service Name.");
			} else {
				csvServiceName = (String) data.get(Integer.parseInt(serviceName));
				if(csvServiceName==null || "".equals(csvServiceName.trim())){
					throw new Exception("Please provice the Service Name.");
				}
				form.setServiceName(csvServiceName);
				serviceId = getServiceId(csvServiceName);
			}
			addUpdateCIData(cif, data, req, dateFormat, null, form, null);
			if (serviceId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					ciID = (Long) DBUtilities.getInstance().getResultObject("ServiceDefinition",
							new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"),
									new Long(serviceId.longValue()), 0, false),
							"CIID");
					form.setCiId(ciID.toString());
					CMDBUtil.getInstance().updateCIDetails(form, dObject);
					ResourcesUtil.getInstance().update(dObject);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(form);
					// In a service desk build, each new ServiceDefinition row gets its own table
					// through a bridge class loaded by reflection.
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) 
					{
						AeSdpBridgeInterface sdpBridge = null;
						Iterator serviceRows = dObject.getRows("ServiceDefinition");
						// create service table
						while (serviceRows.hasNext()) {
							Row servDefRow = (Row) serviceRows.next();
							Long servID = (Long) servDefRow.get("SERVICEID");
							sdpBridge = (AeSdpBridgeInterface) Class
									.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
							sdpBridge.createTableForService(servID);
						}
						// With custom sorting on, the new service gets SORTINDEX one above the
						// current maximum: with a maximum of 7 it gets 8. An empty table, or a
						// failed query that is only logged, gives 1.
						String sortEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
						if("true".equalsIgnoreCase(sortEnabled))
						{
							SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
							sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX").maximum());
							Long maxIndex = 0L;
							Connection serviceDefSortConn = null;
							DataSet serviceDefSortDS = null;
							try {
								serviceDefSortConn = DBUtilities.getInstance().getConnection("ServiceDefinitionSort maximum index");
								serviceDefSortDS = RelationalAPI.getInstance().executeQuery(sql, serviceDefSortConn);
								if(serviceDefSortDS.next()) {
									Long maxValue = (Long)serviceDefSortDS.getValue(1);
									// MAX over an empty table yields null
									if (maxValue != null) {
										maxIndex = maxValue;
									}
								}
							} catch(Exception e) {
								logger.log(Level.SEVERE, "Exception while getting maximum sort index from ServiceDefinitionSort"+e.getMessage(), e);
							} finally {
								DBUtilities.closeQuietly(serviceDefSortDS);
								DBUtilities.closeQuietly(serviceDefSortConn);
							}
							Row servDefRow = dObject.getFirstRow("ServiceDefinition");
							DataObject sortObj = ResourcesUtil.getInstance().constructDataObject();
							Row sortRow = new Row("ServiceDefinitionSort");
							sortRow.set("SERVICEID", servDefRow.get("SERVICEID"));
							sortRow.set("SORTINDEX", ++maxIndex);
							sortObj.addRow(sortRow);
							ResourcesUtil.getInstance().add(sortObj);
						}
					}
				}
			}
		} else if (otherMapTo != null && ("Department".equalsIgnoreCase(otherMapTo))) {
			logger.log(Level.INFO, "iam inside Department");
			// Department rows need ModifyDept to update and CreateDept to create; the CI id comes
			// from PortalDepartments.
			DepartmentDefForm form = new DepartmentDefForm();
			form.setDataFromCSVFile(true);
			updateDeptForm(form, req, data);
			String deptId = form.getDeptId();
			addUpdateCIData(cif, data, req, dateFormat, null, form, null);
			if (deptId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyDept")) {
					throw new Exception("User does not have this permission");
				} else {
					ciID = (Long) DBUtilities.getInstance().getResultObject("PortalDepartments",
							new Criteria(Column.getColumn("PortalDepartments", "DEPTID"), new Long(deptId),
									0, false),
							"CIID");
					form.setCiId(ciID.toString());
					CMDBUtil.getInstance().updateCIDetails(form);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateDept")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(form);
				}
			}
		} else {
			// Any other CI type uses the plain CI form. ciID comes from the name lookup above and
			// decides between update and add.
			AddCIForm aciForm = addUpdateCIData(cif, data, req, dateFormat, null, null, null);
			aciForm.setDataFromCSVFile(true);
			if (ciID != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().updateCIDetails(aciForm, dObject);
					ResourcesUtil.getInstance().update(dObject);
				}
			} else {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
					throw new Exception("User does not have this permission");
				} else {
					dObject = CMDBUtil.getInstance().handleAddCI(aciForm);
				}
			}
		}

	}

	/**
	 * Returns the CIID of the CI with this name and CI type, or null when there is none.
	 */
	private Long getCIID(String ciName, Long ciTypeId) throws Exception {
		Long ciID = null;
		Criteria cri = new Criteria(Column.getColumn("CI", "CINAME"), ciName, 0, false);
		cri = cri.and(Column.getColumn("CI", "CITYPEID"), ciTypeId, 0);
		Object ciIDd = DBUtilities.getInstance().getResultObject("CI", cri, "CIID");
		if (ciIDd != null) {
			ciID = (Long) ciIDd;
		}
		return ciID;
	}

    /**
     * Builds the API input for one user row. Each parameter read here is a column index, "-1"
     * meaning not mapped. It adds login, domain, e-mail addresses, the id of an existing user,
     * user UDFs, name parts, contact details, reporting-to, password and department. It throws
     * when no name can be formed.
     */
    protected JSONObject convertCSVDataToJson(HttpServletRequest req, Vector data, JSONObject userInputData, String dateFormat) throws Exception {
		String displayName = req.getParameter("displayName");
		String firstName = req.getParameter("firstName");
		String middleName = req.getParameter("middleName");
		String lastName = req.getParameter("lastName");
		String empId = req.getParameter("empId");
		String emailId = req.getParameter("emailId");
		String phone = req.getParameter("phone");
		String mobile = req.getParameter("mobile");
		String dept = req.getParameter("department");
		String reportingTo = req.getParameter("reportingTo");
		String reportingToEMail = req.getParameter("reportingToEMail");
		String jobTitle = req.getParameter("jobTitle");
		String site = req.getParameter("office");
		String userName = req.getParameter("userName");
		String userPwd = req.getParameter("password");
		String userDomain = req.getParameter("userDomain");
		boolean moveAssetsAlso = false;
		String csvUserName = null;
		String csvUserDomain = null;
		String csvEmailId = null;

    	if(userName!=null && !"-1".equals(userName)){
    		csvUserName = (String) data.get(Integer.parseInt(userName));
    		if(!"".equals(csvUserName)){
    			userInputData.put("login_name", csvUserName);
            }
    	}
    	// A domain cell of "-" sets the domain to JSON null. An unknown domain name adds no domain
    	// key. An unmapped domain counts as "-" for the lookup of an existing user below.
    	if (userDomain != null && !"-1".equals(userDomain)) {
    		csvUserDomain = (String) data.get(Integer.parseInt(userDomain));
    		if (!"".equals(csvUserDomain) && !"-".equals(csvUserDomain)) {
    			Long domainID = CSVAssetUtil.getInstance().getDomainId(csvUserDomain, Boolean.TRUE);
            	if(domainID!=null){
            		JSONObject domainJSON = new JSONObject();
            		domainJSON.put("id", domainID);
        			userInputData.put("domain", domainJSON);
                }
			} else if ("-".equals(csvUserDomain)) {
				userInputData.put("domain", JSONObject.NULL);
			}
        }
    	if (csvUserDomain == null) {
			csvUserDomain = "-";
		}
		String[] alternateMailList = null;
        if (emailId != null && !"-1".equals(emailId)) {
            String emailIdList = (String) data.get(Integer.parseInt(emailId));
            int i = emailIdList.indexOf(",");
            if (i != -1) {
                csvEmailId = emailIdList.substring(0, i);
                alternateMailList = emailIdList.substring(i + 1).split(",");
            }else{
            	csvEmailId = (String) data.get(Integer.parseInt(emailId));
            }
            if(csvEmailId!=null && !"".equals(csvEmailId)){
                if (!ServiceDeskUtil.getInstance().validateEmailID(csvEmailId)) {
                	logger.log(Level.INFO, "Invalid email id provided");
                	throw new Exception("Invalid email Id");
                }
            	userInputData.put("email_id", csvEmailId);
                if(alternateMailList != null && !"".equals(alternateMailList)) {
                	JSONArray jArray = new JSONArray();
                	for (String email : alternateMailList) {
    					if(!ServiceDeskUtil.getInstance().validateEmailID(email)) {
    						logger.log(Level.INFO, "Invalid email id provided");
    						throw new Exception("Invalid email Id");
    					}
    					jArray.put(email);
                	}
                	userInputData.put("secondary_emailids", jArray);
                }
            }
        }
        // Check if the user already exists

    	Long userId = UserAdminUtil.getInstance().getUserIdToUpdate(csvEmailId, csvUserName, csvUserDomain, null, "csv");
    	if (userId != null) {
    		userInputData.put("id", userId);
    	}
        // userUdfJSON maps each UDF key to a column index. udf_date keys are stored as {"value":
        // millis}, udf_mline values have CRLF turned into LF, and other keys store the cell as it
        // is. {"udf_sline_5":"3"} stores cell 3.
        String udfVector = req.getParameter("userUdfJSON");
        JSONObject finalUDFObject = new JSONObject();
        if (udfVector != null) {
            JSONObject userUdfJSON = new JSONObject(udfVector);
            Iterator it = userUdfJSON.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) userUdfJSON.get(key);
                if (value != null && !"-1".equals(value)) {
                	if(key.contains("udf_date")){
                		Long dateValueLong = DateTime.dateInLong((String) data.get(Integer.parseInt(value)), dateFormat);
                    	finalUDFObject.put(key, new JSONObject().put("value", dateValueLong));
                	}else if(key.contains("udf_mline")){
						String mlineValue = data.get(Integer.parseInt(value)).toString();
						if (mlineValue!=null) {
                            mlineValue = mlineValue.replaceAll("\\r\\n", "\n");
                        }
						finalUDFObject.put(key, mlineValue);
					}else{
                		finalUDFObject.put(key, data.get(Integer.parseInt(value)));
                	}
                }
            }
            userInputData.put("user_udf_fields", finalUDFObject);
        }
		if (req.getParameter("moveAssetsAlso") != null && "on".equals(req.getParameter("moveAssetsAlso"))) {
			moveAssetsAlso = true;
			userInputData.put("moveAssetsAlso", moveAssetsAlso);
		}
        String csvDisplayName = "";
        String csvFirstName = null;
    	String csvMiddleName = null;
    	String csvLastName = null;
    	boolean isDisplayNameGiven = true;

        // Without a display name cell, the name is built from first, middle and last name joined
        // by spaces. First "Ann" and last "Lee" give "Ann Lee". With no first name, last "Lee"
        // alone gives " Lee".
        if (displayName != null && !"-1".equals(displayName.trim())) {
            csvDisplayName = (String) data.get(Integer.parseInt(displayName));
        }

    	if(csvDisplayName == null || "".equals(csvDisplayName)){
            isDisplayNameGiven = false;
        }

    	if (firstName != null && !"-1".equals(firstName.trim())){
            csvFirstName = (String) data.get(Integer.parseInt(firstName));
            if(csvFirstName!=null && !"".equals(csvFirstName)){
            	userInputData.put("first_name", csvFirstName);
            	if(!isDisplayNameGiven){
            csvDisplayName = csvFirstName;
               }
            }
        }
    	if (middleName != null && !"-1".equals(middleName.trim())){
            csvMiddleName = (String) data.get(Integer.parseInt(middleName));
            if(csvMiddleName!=null && !"".equals(csvMiddleName)){
            	userInputData.put("middle_name", csvMiddleName);
            	if(!isDisplayNameGiven){
            csvDisplayName = csvDisplayName+" "+csvMiddleName;
            	    }
               }
        }
    	if (lastName != null && !"-1".equals(lastName.trim())){
            csvLastName = (String) data.get(Integer.parseInt(lastName));
            if(csvLastName!=null && !"".equals(csvLastName)){
            	userInputData.put("last_name", csvLastName);
            	if(!isDisplayNameGiven){
            csvDisplayName = csvDisplayName+" "+csvLastName;
            	}
        	}
        }

    	// The remaining fields are added only when a name was formed; otherwise the row fails with
    	// "You did not provide a proper name".
    	if(csvDisplayName!=null && !"".equals(csvDisplayName)){
            userInputData.put("name", csvDisplayName);
            if (empId != null && !"-1".equals(empId)) {
                String csvEmpId = (String) data.get(Integer.parseInt(empId));
                if(!"".equals(csvEmpId)){
                	userInputData.put("employee_id", csvEmpId);
                  }
            }

			if (phone != null && !"-1".equals(phone)) {
				String csvPhone = (String) data.get(Integer.parseInt(phone));
				if (!"".equals(csvPhone)) {
					userInputData.put("phone", csvPhone);
				}
            }
			if (mobile != null && !"-1".equals(mobile)) {
				String csvMobile = (String) data.get(Integer.parseInt(mobile));
				if (!"".equals(csvMobile)) {
					userInputData.put("mobile", csvMobile);
				}
            }
			if (jobTitle != null && !"-1".equals(jobTitle)) {
				String csvJobTitle = (String) data.get(Integer.parseInt(jobTitle));
				if (!"".equals(csvJobTitle)) {
					userInputData.put("jobtitle", csvJobTitle);
				}
            }
            String csvreportingTo = null;
            String csvreportingToEMail = null;
        	Long reportingToId = null;
			// Reporting-to is resolved by e-mail and name when both columns are mapped, using
			// whichever cells are non-empty, or by the one column that is mapped. An unresolved
			// manager adds no key.
			if (reportingTo != null && reportingToEMail != null && !"-1".equals(reportingTo) && !"-1".equals(reportingToEMail)) {
				csvreportingTo = (String) data.get(Integer.parseInt(reportingTo));
				csvreportingToEMail = (String) data.get(Integer.parseInt(reportingToEMail));
				if (!"".equals(csvreportingTo) && !"".equals(csvreportingToEMail)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(csvreportingToEMail, csvreportingTo);
                } else if (!"".equals(csvreportingTo)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(null, csvreportingTo);
				} else if (!"".equals(csvreportingToEMail)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(csvreportingToEMail, null);
                }
			} else if (reportingToEMail != null && !"-1".equals(reportingToEMail)) {
				csvreportingToEMail = (String) data.get(Integer.parseInt(reportingToEMail));
				if (!"".equals(csvreportingToEMail)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(csvreportingToEMail, null);
                }
			} else if (reportingTo != null && !"-1".equals(reportingTo)) {
                csvreportingTo = (String) data.get(Integer.parseInt(reportingTo));
				if (!"".equals(csvreportingTo)) {
                	reportingToId = UserAPIUtil.getInstance().getUserID(null, csvreportingTo);
                }
			}
			if (reportingToId != null) {
        		JSONObject reportingToJSON = new JSONObject();
        		reportingToJSON.put("id", reportingToId);
    			userInputData.put("reporting_to", reportingToJSON);
            }
			// A mapped password column must not be empty for any row.
			if (userPwd != null && !"-1".equals(userPwd)) {
                String csvUserPwd = (String) data.get(Integer.parseInt(userPwd));
				if ("".equals(csvUserPwd)) {
                	throw new Exception("Password cannot be empty");
                }
			userInputData.put("password", csvUserPwd);
			}
			String csvDept = null;
			String csvSite = null;
            // Department and site cells are trimmed, and blank ones become null.
            if(dept != null && !"-1".equals(dept)) {
                csvDept = (String) data.get(Integer.parseInt(dept));
                if(csvDept != null && "".equals(csvDept.trim())) {
					csvDept = null;
                } else {
                	if(csvDept != null)
                        csvDept = csvDept.trim();
                }
            }

            if(site != null && !"-1".equals(site)) {
                csvSite = (String) data.get(Integer.parseInt(site));
                if(csvSite != null && "".equals(csvSite.trim())) {
					csvSite = null;
                } else {
                	if(csvSite != null)
                        csvSite = csvSite.trim();
                }
            }

			if (csvDept != null || csvSite != null) {
				String deptId = null;
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					String account = req.getParameter("accountId");
					// With siteSelect "1", the chosen account name and site name are added to the
					// end of the row, so column indexes past the CSV's own cells reach them.
					if(req.getParameter("siteSelect").equals("1")){
					Long accountId = Long.parseLong(req.getParameter("accountName"));
					String accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
					data.addElement(accountName);
					Long siteId = Long.parseLong(req.getParameter("siteId"));
					String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
					data.addElement(siteName);
					}
					String csvAccount = null;

					if (account != null && !"-1".equals(account)) {
						csvAccount = (String) data.get(Integer.parseInt(account));
						if("".equals(csvAccount)) {
							csvAccount = null;
						}
					}

					// An existing requester must already belong to the row's account; technicians
					// skip this check.
					if (userId != null) {
						Long currentUserAccount = MSPFactory.getAccountUtil().getMSPAccountId(csvAccount);
						if (!UserAdminUtil.getInstance().isTechnician(userId)) {
							Long availableUserSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
							Long availableUserAccount = MSPFactory.getAccountUtil().getAccountForSite(availableUserSite);
							if (!availableUserAccount.equals(currentUserAccount)) {
								throw new Exception ("User is already present in another Account");
							}
						}
					}
					deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite, null, null, csvAccount);

                }else{
                    try {
                        deptId = CSVUtil.getInstance().getDepartmentID(csvDept, csvSite);
                    }catch(Exception e) {
                    	throw new Exception ("Department cannot be added in Portal or there is an issue in getting department details");
                    }
                }
			if (deptId != null) {
				JSONObject departmentJSON = new JSONObject();
            	departmentJSON.put("id", deptId);
            	userInputData.put("department", departmentJSON);
            }
		}

            return userInputData;
        } else{
             throw new Exception("You did not provide a proper name");
        	}
        }

	/**
	 * Fills a group form from the row. A mapped name cell must not be empty. The site cell is
	 * resolved, under MSP within an account, and set as both the group site and the CI site. The
	 * group id is found by name and site, and blank sender cells become null.
	 */
	private QueueDefForm updateQForm(QueueDefForm form, HttpServletRequest req, Vector data) throws Exception {
		String queueName = req.getParameter("queueName");
        String senderName = req.getParameter("senderName");
        String queueSiteId = req.getParameter("queueSiteId");
        String senderMail = req.getParameter("senderMail");
        String csvQueueName = null;
        if (queueName != null && !"-1".equals(queueName.trim())) {
            csvQueueName = (String) data.get(Integer.parseInt(queueName));
			if ("".equals(csvQueueName) && "".equals(csvQueueName)) {
                throw new Exception("You didn't provide the Group name");
            }
            form.setQueueName(csvQueueName);
        }
		if (queueSiteId != null && !"-1".equals(queueSiteId)) {
            String csvQueueSiteName = (String) data.get(Integer.parseInt(queueSiteId));
            if(!"".equals(csvQueueSiteName.trim())){
				Long siteId = null;
				if (ServiceDeskUtil.getInstance().isMSPLicense()){
					String csvAccountName = null;
					if (!req.getParameter("siteSelect").equals("1")) {
						csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
					}else{
						csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
					}
					siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(csvQueueSiteName, req, csvAccountName);
				}else{
					siteId = CMDBUtil.getInstance().getSiteIdForImport(csvQueueSiteName, req);
				}
 				form.setQueueSITEID(siteId.toString());
 				form.setCiSite(siteId.toString());
 			}else{
                form.setQueueSITEID(null);
            }
        }else{
            form.setQueueSITEID(null);
        }
		if (csvQueueName != null) {
			// The group is looked up with the resolved site, or with a null site when none was
			// given.
			Long queueId = getGroupId(csvQueueName, form.getQueueSITEID() != null? Long.valueOf(form.getQueueSITEID()) : null);
			if (queueId != null) {
				form.setQueueID(queueId.toString());
			}
        }
		if (senderName != null && !"-1".equals(senderName.trim())) {
            String csvSenderName = (String) data.get(Integer.parseInt(senderName));
			if ("".equals(csvSenderName) && "".equals(csvSenderName)) {
				form.setSenderName(null);
            }
			else {
				form.setSenderName(csvSenderName);
            }
        }
		else {
			form.setSenderName(null);
        }
		if (senderMail != null && !"-1".equals(senderMail.trim())) {
            String csvSenderMail = (String) data.get(Integer.parseInt(senderMail));
			if ("".equals(csvSenderMail) && "".equals(csvSenderMail)) {
				form.setSenderEMail(null);
            }
			else {
				form.setSenderEMail(csvSenderMail);
            }
        }
		else {
			form.setSenderEMail(null);
        }
		return form;
	}

	/**
	 * Fills a department form from the row. A mapped name cell must not be empty, the site cell is
	 * resolved into the location, and the department id comes from getDeptId with that name and
	 * site. When no name column is mapped, the id is cleared.
	 */
	private DepartmentDefForm updateDeptForm(DepartmentDefForm form, HttpServletRequest req, Vector data) throws Exception {

		String deptName = req.getParameter("deptName");
        String deptSiteId = req.getParameter("deptSiteId");
        String csvDeptName = null;
		Long siteId = null;
        if (deptName != null && !"-1".equals(deptName.trim())){
            csvDeptName = (String) data.get(Integer.parseInt(deptName));
			if ("".equals(csvDeptName) && "".equals(csvDeptName)) {
				throw new Exception("You didn't provide the Dept name");
            }
            form.setDepartmentName(csvDeptName);
        }

		if (deptSiteId != null && !"-1".equals(deptSiteId)) {
            String csvSiteName = (String) data.get(Integer.parseInt(deptSiteId));
            if(!"".equals(csvSiteName.trim())){
				
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					String csvAccountName = null;
					if (!req.getParameter("siteSelect").equals("1")) {
						csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
					}else{
						csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
					}
					siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(csvSiteName, req, csvAccountName);
				}else{
					siteId = CMDBUtil.getInstance().getSiteIdForImport(csvSiteName, req);
				}
 				form.setLocation(siteId.toString());
 			}else{
				siteId = null;
                form.setLocation(null);
            }
        }

		if (csvDeptName != null) {
			Long deptId = CMDBUtil.getInstance().getDeptId(csvDeptName, siteId, req);
			form.setDeptId(deptId.toString());
        } else {
            form.setDeptId(null);
        }
		return form;
	}

	/**
	 * Returns the cell at the given column index, or "" when the index is null or "-1"; it also
	 * reads account columns.
	 */
	protected String getSiteName(Vector data, HttpServletRequest req, String index) throws Exception {
		String siteName = "";
		if (index != null && !"-1".equals(index)) {
			siteName = (String) data.get(Integer.parseInt(index));
		}
		return siteName;
	}

	/**
	 * Finds a group by name and site. A group marked deleted is brought back by clearing ISDELETED
	 * and saving the row. When the site is null, the groups of referring sites with the same name
	 * are activated too.
	 */
	private Long getGroupId(String queueName, Long siteId) throws Exception {
		Long queueId = null;
		Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
    	groupCrit = groupCrit.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0));
        DataObject dObject = DataAccessUtil.getInstance().get("QueueDefinition", groupCrit);
        if (dObject.containsTable("QueueDefinition")) {
            Row qRow = dObject.getRow("QueueDefinition");
			queueId = (Long) qRow.get("QUEUEID");
			if (queueId != null) {
				Boolean isDeleted = (Boolean) qRow.get("ISDELETED");
				if (isDeleted) {
					qRow.set("ISDELETED", Boolean.FALSE);
					dObject.updateRow(qRow);
					ResourcesUtil.getInstance().update(dObject);
					if (siteId == null) {
						Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
						CMDBUtil.getInstance().activateReferingSiteGroups(crit);
					}
				}
			}
		}
		return queueId;
	}

	/**
	 * Returns the SERVICEID of the service with this name, or null.
	 */
	private Long getServiceId(String serviceName) throws Exception {
		Long ciID = null;
		Object ciIDd = DBUtilities.getInstance().getResultObject("ServiceDefinition",
		new Criteria(Column.getColumn("ServiceDefinition", "NAME"), serviceName, 0, false), "SERVICEID");
		if (ciIDd != null) {
			ciID = (Long) ciIDd;
		}
		return ciID;
	}

    /**
     * Maps each resource type id to its TYPE name, leaving out Software and Consumable; it is used
     * for the asset import's type list.
     */
    public Hashtable getResourceTypeDetails() throws Exception{
        String category = "";
        Long categoryId;
        Hashtable ht = new Hashtable();
        DataObject categories = DataAccessUtil.getInstance().get("ResourceType", (Criteria)null);
        if (categories.containsTable("ResourceType")) {
            Iterator it = categories.getRows("ResourceType");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                categoryId = (Long) row.get("RESOURCETYPEID");
                category = (String) row.get("TYPE");
                if(!(category.equals("Software")||category.equals("Consumable"))) {
                    ht.put(categoryId, category);
                }
            }
        }
        return ht;
    }

	/**
	 * Turns each Hashtable entry into a CommonListForm with the name and the id as a string, and
	 * stores the list in the session under arrayName. The list follows Hashtable order, not any
	 * sorted order.
	 */
	private void getTypeAsArrayList(Hashtable hash, HttpSession session, String arrayName) {
		
		Enumeration e;
		Object temp;
		String name = null;
		logger.log(Level.FINE, " hash " + hash);
		e = hash.keys();
		ArrayList arrayList = new ArrayList();
		while (e.hasMoreElements()) {
			temp = e.nextElement();
			name = (String) hash.get(temp);
			CommonListForm f = new CommonListForm();
			f.setName(name);
			f.setId(temp.toString());
			arrayList.add(f);
		}
		logger.log(Level.FINE, " arrayList " + arrayList);
		session.setAttribute(arrayName, arrayList);
	}

	/**
	 * Fills a workstation or server form from one row. The name and model columns are required.
	 * The product is resolved or created, optional fields are copied, and owner, state, lease and
	 * site are worked out in one of three cases. VM flags and UDFs come last. Unmapped fields
	 * leave the form untouched, and empty cells set null.
	 */
	private AddWorkstationForm updateWSForm(ImportCIForm cif, AddWorkstationForm wsForm, HttpServletRequest req, Vector data) throws Exception {
		String dateFormat = cif.getDateFormat();
		try {
			String wsName = cif.getWsName();
			String model = cif.getWsModel();
			String manufacturer = cif.getWsManufacturer();
			String serviceTag = cif.getServiceTag();
			String os = cif.getOsName();
			String domain = cif.getDomain();
			String processor = cif.getProcessorTypeForImport();
			String processorSpeed = cif.getProcessorSpeedForImport();
			String memory = cif.getMemoryCapacity();
			String ipAddress = cif.getIpAddressForImport();
			String hddModel = cif.getHddModel();
			String hddSerialNo = cif.getHddSerialNumber();
			String hddCapacity = cif.getHddCapacity();
			String keyboard = cif.getKeyboardType();
			String mouse = cif.getMouseType();
			String resourceTag = cif.getAssetTag();
			String assetSerialNumber = cif.getAssetSerialNo();
			String barCode = cif.getBarCode();
			String vendorName = cif.getVendorName();
			String assetCost = cif.getAssetCost();
			String acqDate = cif.getAcquisitionDate();
			String warExpDate = cif.getWarrantyDate();
			String expDate = cif.getExpiryDate();
			String location = cif.getLocation();
			String assToUser = cif.getOwnerName();
			String assToDept = cif.getDept();
			String site = cif.getSite();
            String isServer = cif.getIsServer();
            String ownerLogin = cif.getOwnerLoginName();
            String ownerDomain = cif.getOwnerDomainName();
            String assetState = cif.getAssetState();
			String wsName1 = null;
            
			if ((wsName == null) || ("-1".equals(wsName))) {
				throw new Exception("You didn't provide the Workstation name");
			}
			
			wsName1 = (String) data.get(Integer.parseInt(wsName));
			if ("".equals(wsName1.trim())) {
				throw new Exception("You didn't provided Workstation Name");
			}
			wsForm.setWsName(wsName1);
			
            Long productId = null;
			if ((model == null) || ("-1".equals(model))) {
				throw new Exception("You didn't provide the Workstation Model");
			}
			String wsModel = (String) data.get(Integer.parseInt(model));
			if ("".equals(wsModel.trim()) || ("null".equals(wsModel)) || "NULL".equals(wsModel)) {
				throw new Exception("You didn't provided Workstation Model.");
			}
            // The product type comes from the shared form, which addOrUpdateWSCI set from the CI
            // type; without one, the Server or Workstation product type is used, depending on
            // isServer.
            String productTypeId = cif.getProductType(); // given by user while import
            if(productTypeId == null){
            	if(isServer != null && isServer.equals("true")){
                    productTypeId = getProductTypeId(AssetUtil.getInstance().getEditedProductType("Server"),req,cif).toString();
            	}
            	else{
                    productTypeId = getProductTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"),req,cif).toString();
            	}
            }
            productId = null;
            try{
                // Whether the model already existed is checked before getComponentDefId runs, so
                // only a model with no earlier ComponentDefinition row gets the Desktop computer
                // group.
                Boolean isNewProduct = true;
                // if product already exists don't change any properties of the product
                SelectQuery sqlPro=new SelectQueryImpl(Table.getTable("ComponentDefinition"));
                sqlPro.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
                sqlPro.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), wsModel, 0));
                DataObject dDobPro=DataAccessUtil.getInstance().get(sqlPro);
                if(dDobPro != null && dDobPro.containsTable("ComponentDefinition")){
                    isNewProduct = false;
                }
                productId = AssetUtil.getInstance().getComponentDefId(wsModel, new Long(productTypeId));
                if(isNewProduct && productId != null){
                    UpdateQuery uqComGrp = new UpdateQueryImpl("ComponentDefinitionComputer");
                    uqComGrp.setUpdateColumn("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                    uqComGrp.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPONENTID"), productId,0));
                    DataAccessUtil.getInstance().update(uqComGrp);
                }
            }
            catch(Exception e){
                // When the model name already belongs to another component type, the row fails
                // with a message naming that type; other failures are rethrown.
                Long orgCompId = CommonAssetUtil.getInstance().getComponentID(wsModel);
                if(orgCompId != null) // the model name is already used by another component type
                {
                    String orgCompType = AssetUtil.getInstance().getComponentType(orgCompId);
                    throw new Exception(wsModel+" is a "+orgCompType+", so could not import.");
                }
                else
                    throw e;
            }
            if(productId == null)
                throw new Exception("You do not have enough permission to add new product(s).");
            
            wsForm.setWsModel(AssetUtil.getInstance().getComponentName(productId));
            wsForm.setComponentID(productId.toString());

			if ((manufacturer != null) && (!("-1".equals(manufacturer)))) {
				String csvManufacturer = (String) data.get(Integer.parseInt(manufacturer));
				if (!"".equals(csvManufacturer)) {
					wsForm.setWsManufacturer(csvManufacturer);
				} else {
					wsForm.setWsManufacturer(null);
				}
			}
			if ((serviceTag != null) && (!("-1".equals(serviceTag)))) {
				String csvServiceTag = (String) data.get(Integer.parseInt(serviceTag));
				if (!"".equals(csvServiceTag)) {
					wsForm.setServiceTag(csvServiceTag);
				} else {
					wsForm.setServiceTag(null);
				}
			}
			if ((os != null) && (!("-1".equals(os)))) {
				String csvOS = (String) data.get(Integer.parseInt(os));
				if (!"".equals(csvOS)) {
					wsForm.setOsName(csvOS);
				} else {
					wsForm.setOsName(null);
				}
			}
			if ((domain != null) && (!("-1".equals(domain)))) {
				String csvDomain = (String) data.get(Integer.parseInt(domain));
				Long domainId = null;
				if (csvDomain != null && !"".equals(csvDomain)) {
					// The domain cell is resolved through getDomainId, which creates missing
					// domains only for administrators; an unresolved domain clears the field.
					domainId = getDomainId(csvDomain, req);
				}
				if (domainId != null) {
					wsForm.setDomain(domainId.toString());
				} else {
					wsForm.setDomain(null);
				}
			}
			if ((processor != null) && (!("-1".equals(processor)))) {
				String csvProcessor = (String) data.get(Integer.parseInt(processor));
				if (!"".equals(csvProcessor)) {
					// Processor type, processor speed and IP address are stored as one-element
					// arrays.
					wsForm.setProcessorType(new String[] { csvProcessor });
				} else {
					wsForm.setProcessorType(null);
				}
			}
			if ((processorSpeed != null) && (!("-1".equals(processorSpeed)))) {
				String csvProcessorSpeed = (String) data.get(Integer.parseInt(processorSpeed));
				if (!"".equals(csvProcessorSpeed)) {
					wsForm.setProcessorSpeed(new String[] { csvProcessorSpeed });
				} else {
					wsForm.setProcessorSpeed(null);
				}
			}
			if ((memory != null) && (!("-1".equals(memory)))) {
				String csvMemory = (String) data.get(Integer.parseInt(memory));
				if (!"".equals(csvMemory)) {
					wsForm.setMemoryCapacity(csvMemory);
				} else {
					wsForm.setMemoryCapacity(null);
				}
			}
			if ((ipAddress != null) && (!("-1".equals(ipAddress)))) {
				String csvIpAddress = (String) data.get(Integer.parseInt(ipAddress));
				if (!"".equals(csvIpAddress)) {
					wsForm.setIpAddress(new String[] { csvIpAddress });
				} else {
					wsForm.setIpAddress(null);
				}
			}
			if ((keyboard != null) && (!("-1".equals(keyboard)))) {
				String csvkeyboard = (String) data.get(Integer.parseInt(keyboard));
				if (!"".equals(csvkeyboard)) {
					wsForm.setKeyboardType(csvkeyboard);
				} else {
					wsForm.setKeyboardType(null);
				}
			}
			if ((mouse != null) && (!("-1".equals(mouse)))) {
				String csvmouse = (String) data.get(Integer.parseInt(mouse));
				if (!"".equals(csvmouse)) {
					wsForm.setMouseType(csvmouse);
				} else {
					wsForm.setMouseType(null);
				}
			}
			if ((resourceTag != null) && (!("-1".equals(resourceTag)))) {
				String csvresourceTag = (String) data.get(Integer.parseInt(resourceTag));
				if (!"".equals(csvresourceTag)) {
					wsForm.setResourceTag(csvresourceTag);
				} else {
					wsForm.setResourceTag(null);
				}
			}
			if ((assetSerialNumber != null) && (!("-1".equals(assetSerialNumber)))) {
				String csvassetSerialNumber = (String) data.get(Integer.parseInt(assetSerialNumber));
				if (!"".equals(csvassetSerialNumber)) {
					wsForm.setResourceSlNo(csvassetSerialNumber);
				} else {
					wsForm.setResourceSlNo(null);
				}
			}
			if ((barCode != null) && (!("-1".equals(barCode)))) {
				String csvbarCode = (String) data.get(Integer.parseInt(barCode));
				if ("".equals(csvbarCode) && !("".equals(csvbarCode))) {
					wsForm.setBarCode(null);
				} else {
					wsForm.setBarCode(csvbarCode);
				}
			}
			if ((vendorName != null) && (!("-1".equals(vendorName)))) {
				String csvvendorName = (String) data.get(Integer.parseInt(vendorName));
				if (!"".equals(csvvendorName)) {
					// Vendors are matched by name and created when missing.
					Long vendorId = getVendorId(csvvendorName);
					wsForm.setVendor(vendorId.toString());
				} else {
					wsForm.setVendor(null);
				}
			}
			if ((acqDate != null) && (!("-1".equals(acqDate)))) {
				String csvacqDate = (String) data.get(Integer.parseInt(acqDate));
				if (!"".equals(csvacqDate)) {
					// Dates are parsed with the user's format and stored as yyyy-MM-dd, as in
					// addUpdateCIData.
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvacqDate); // parse the date string into Date object
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvacqDate = sdfDestination.format(date); // format the date into yyyy-MM-dd
					wsForm.setAcqDate(csvacqDate);
				} else {
					wsForm.setAcqDate(null);
				}
			}
			if ((warExpDate != null) && (!("-1".equals(warExpDate)))) {
				String csvwarExpDate = (String) data.get(Integer.parseInt(warExpDate));
				if (!"".equals(csvwarExpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvwarExpDate); // parse the date string into Date object
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvwarExpDate = sdfDestination.format(date); // format the date into yyyy-MM-dd
					wsForm.setWarrantyExpDate(csvwarExpDate);
				} else {
					wsForm.setWarrantyExpDate(null);
				}
			}
			if ((expDate != null) && (!("-1".equals(expDate)))) {
				String csvexpDate = (String) data.get(Integer.parseInt(expDate));
				if (!"".equals(csvexpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvexpDate); // parse the date string into Date object
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvexpDate = sdfDestination.format(date); // format the date into yyyy-MM-dd
					wsForm.setExpiryDate(csvexpDate);
				} else {
					wsForm.setExpiryDate(null);
				}
			}
			if ((location != null) && (!("-1".equals(location)))) {
				String csvLocation = (String) data.get(Integer.parseInt(location));
				if (!"".equals(csvLocation)) {
					wsForm.setLocation(csvLocation);
				} else {
					wsForm.setLocation(null);
				}
			}

			// A non-null value means the asset should take the site of its owner or parent instead
			// of the CSV site.
			String retainUserSiteToAsset = cif.getRetainUserSiteToAsset();
			
			String userName = null;
			String deptName = null;
			String siteName = null;
            String ownerLoginName = null;
            String ownerDomainName = null;
            String assetStateName = null;
            
			boolean isUpdate = false;

			siteName = getSiteName(data, req, site);

			if ((assToDept != null) && (!("-1".equals(assToDept)))) {
				deptName = (String) data.get(Integer.parseInt(assToDept));
				if (assToDept != null) {
					if ("".equals(deptName.trim())) {
						deptName = null;
					}
				}
			}
			if ((assToUser != null) && (!("-1".equals(assToUser)))) {
				userName = (String) data.get(Integer.parseInt(assToUser));
				if (assToUser != null) {
					if ("".equals(userName.trim())) {
						userName = null;
					}
				}
			}
            if((ownerDomain != null) && (!("-1".equals(ownerDomain)))){
                ownerDomainName = (String) data.get(Integer.parseInt(ownerDomain));
                if("".equals(ownerDomainName))
                    ownerDomainName = null;
            }
            
			if ((ownerLogin != null) && (!("-1".equals(ownerLogin)))) {
				ownerLoginName = (String) data.get(Integer.parseInt(ownerLogin));
                
				if (ownerLoginName != null) {
					if ("".equals(ownerLoginName.trim())) {
                        // A blank login resets ownerLogin to "-1", so the owner-login branch below
                        // does not run; a blank state does the same for assetState.
                        ownerLogin = "-1";
						ownerLoginName = null;
					}
				}
			}
            if ((assetState != null) && (!("-1".equals(assetState)))) {
				assetStateName = (String) data.get(Integer.parseInt(assetState));
				if (assetStateName != null) {
					if ("".equals(assetStateName.trim())) {
                        assetState = "-1";
						assetStateName = null;
					}
				}
			}
            
            // ownership settings of the imported state
            Long assetStateId = null;
            Boolean isOwnershipEnabled = false;
            Boolean isOwnerMandatory = false;
            if(assetStateName != null)
            {
                assetStateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
                if(assetStateId != null)
                {
                    JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(assetStateId);
                    isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
                    isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
                }
            }            
            
			String wsIdFromForm = wsForm.getWorkstationId();
			Criteria resourceTableCri = null;
			// An update already knows the resource id; otherwise the resource is matched by the
			// workstation name.
			if (wsIdFromForm != null && !("-1".equals(wsIdFromForm))) {
				resourceTableCri = new Criteria(new Column("Resources", "RESOURCEID"), new Long(wsIdFromForm), 0);
			} else {
				resourceTableCri = new Criteria(new Column("Resources", "RESOURCENAME"), wsName1, 0);
			}
			DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", resourceTableCri);
			Long assetId = null;
            Long prevAssetStateIDLong = null; // to be null if asset does not exists
            Boolean prevStateHasOwnership = false;
			if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
				isUpdate = true;
			    assetId = (Long) resourceDO.getRow("Resources").get("RESOURCEID");
                prevAssetStateIDLong = AssetUtil.getInstance().getResourceStateId(assetId);
                prevStateHasOwnership = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevAssetStateIDLong);
			}
			
            Long oldUserId = null;
            Long oldDeptId = null;
            Long leaseStart = null;
            Long leaseEnd = null;
            Boolean isOwned = false;
            Boolean isLeased = false;
            // The previous owner, department and lease are read only when the state before this
            // row maintained ownership.
            if(prevStateHasOwnership) // asset is already available and prevState has ownership
            {
                String[] resourceids = {"RESOURCEID"};
                SelectQuery sql=new SelectQueryImpl(Table.getTable("ResourceOwner"));
                sql.addJoin(new Join("ResourceOwner","ResourceLease",resourceids,resourceids,1));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));
                sql.addSelectColumn(Column.getColumn("ResourceOwner","DEPTID"));
                sql.addSelectColumn(Column.getColumn("ResourceLease","RESOURCEID"));
                sql.addSelectColumn(Column.getColumn("ResourceLease","STARTTIME"));
                sql.addSelectColumn(Column.getColumn("ResourceLease","ENDTIME"));
                sql.setCriteria(new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),assetId,0));
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if(dObject != null && dObject.containsTable("ResourceOwner"))
                {
                    Row row = dObject.getFirstRow("ResourceOwner");
                    if(row != null){
                        isOwned = true; // owner record present
                        oldUserId = (Long) row.get("USERID");
                        oldDeptId = (Long) row.get("DEPTID");
                    }
                    if(dObject.containsTable("ResourceLease")){
                        Row leaseRow = dObject.getFirstRow("ResourceLease");
                        if(leaseRow != null){
                            isLeased = true;
                            leaseStart = (Long)leaseRow.get("STARTTIME");
                            leaseEnd = (Long)leaseRow.get("ENDTIME");
                        }
                    }
                }
            }
            
			// existing asset with no state or owner values in the csv row: keep its current state and ownership
			if (isUpdate && assetStateName == null && ownerLoginName == null && userName == null && deptName == null) {
                // Preparing the wsForm for the resource
                String prevAssetStateID = prevAssetStateIDLong.toString();
                // When an existing resource comes with no state or owner cells, its state is kept.
                // An owned resource keeps its user, department and lease as an assignment, and an
                // unowned one must have a parent resource to stay associated with, or the row
                // fails.
                boolean isAssignType = false;
                boolean isAssociateType = false;
                Long oldSiteId = null;
                if(prevAssetStateID != null && prevStateHasOwnership){
                    if(isOwned){ // owner present previously
                        if(oldUserId != null)
                            wsForm.setUser(oldUserId.toString());
                        else
                            wsForm.setUser(null);
                        if(oldDeptId != null)
                            wsForm.setDepartment(oldDeptId.toString());
                        else
                            wsForm.setDepartment(null);

                        if(isLeased)
                        {
                            wsForm.setIsLeased("true");
                            wsForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseStart.longValue())));
                            wsForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseEnd.longValue())));
                        }
                        wsForm.setIsStateChange("false");
                        wsForm.setResourceState(prevAssetStateID);
                        wsForm.setAssignedType("Assign");
                        isAssignType = true;
                    }
                    else{ // in case of no user present
                        Long parentResourceId = AssetUtil.getInstance().getParentResourceID(assetId);
                        if(parentResourceId == null)	
                            throw new Exception("In this state, there are no ownership changes for this asset "+wsName1);
                        isAssociateType = true;
                        wsForm.setAssignedType("Associate");
                        wsForm.setIsStateChange("false");
                        wsForm.setResourceState(prevAssetStateID);
                        wsForm.setAsset(parentResourceId.toString());
                    }
                }
                else{
			    	wsForm.setIsStateChange("false");
				    wsForm.setResourceState(prevAssetStateID);
                }
                Long newSiteId = null;
                // The current site is recorded as the previous site before a new one is chosen.
                Long existingSiteId = AssetUtil.getInstance().getResourceSite(assetId);
                if (existingSiteId != null) {
                    wsForm.setPreviousSite(existingSiteId.toString());
                } else {
                    wsForm.setPreviousSite(null);
                }
                // With the retain option, an assigned asset takes its owner's department site when
                // that equals the current site. When they differ, a resolvable CSV site wins,
                // otherwise the current site stays. For example, current 3, owner's 5 and CSV "HQ"
                // resolving to 9 gives 9; without a CSV site it gives 3.
                if (retainUserSiteToAsset != null) {
                    // retain the user's site for assigned assets and the parent's site for associated assets;
                    // a site mentioned in the csv is taken when the sites differ.
                    
                    if(isAssignType){
                        Long userSiteIdLong = null;
                        if(oldDeptId != null){
                            userSiteIdLong = AssetUtil.getInstance().getSiteDepartment(oldDeptId);
                        }
                        if (((userSiteIdLong != null) && (existingSiteId != null) && (existingSiteId.intValue() != userSiteIdLong.intValue())) || ((userSiteIdLong != null) && (existingSiteId == null)) || ((userSiteIdLong == null) && (existingSiteId != null))) {
                            if (!"".equals(siteName) && siteName != null) {
                                // a csv site name has been mentioned
                                // update this site to the asset
                                if (!"".equals(siteName) && siteName != null) {
                                    Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
                                    if (csvSiteId == null) {
                                        newSiteId = existingSiteId;
                                    } else {
                                        newSiteId = csvSiteId;
                                    }
                                }
                            } else {
                                // older site is retained
                                newSiteId = existingSiteId;
                            }
                        } else {
                            // user site is taken
                            newSiteId = userSiteIdLong;
                        }
                        
                    }
                    else if(isAssociateType){
                        
                        // An associated asset takes its parent's site when that equals the current
                        // one, nulls included; otherwise a resolvable CSV site, or else the
                        // current site.
                        Long parentResourceId = AssetUtil.getInstance().getParentResourceID(assetId);
                        Long parentResourceSiteId = AssetUtil.getInstance().getResourceSite(parentResourceId);
                        if (Objects.equals(parentResourceSiteId, existingSiteId)) {
                            // copy from parent site
                            newSiteId = parentResourceSiteId;
                        } else if (!"".equals(siteName) && siteName != null) {
                            // a csv site name has been mentioned
                            // update this site to the asset
                            if (!"".equals(siteName) && siteName != null) {
                                Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
                                if (csvSiteId == null) {
                                    newSiteId = existingSiteId;
                                } else {
                                    newSiteId = csvSiteId;
                                }
                            }
                        } else {
                            // older site is retained
                            newSiteId = existingSiteId;
                        }
                    }
                    else{ // user less asset
                        // With the retain option, an asset that is neither assigned nor associated
                        // fails the row.
                        throw new Exception("no User present for this asset : "+wsName1);
                    }
                }
                else{
                	
                    // Without the retain option, a resolvable CSV site replaces the current one,
                    // and an unresolvable name keeps it.
                    if (!"".equals(siteName) && siteName != null) {
                        // a csv site name has been mentioned
                        // update this site to the asset
                        if (!"".equals(siteName) && siteName != null) {
                            Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
                            if (csvSiteId == null) {
                                newSiteId = existingSiteId;
                            } else {
                                newSiteId = csvSiteId;
                            }
                        }
                    } else {
                        // older site is retained
                        newSiteId = existingSiteId;
                    }
                }
                if (newSiteId != null) {
                    wsForm.setSite(newSiteId.toString());
                } else {
                    wsForm.setSite(null);
                }
            }
            
			else if((assetState != null) && (("-1".equals(assetState)) || isOwnershipEnabled))
            { // state not mapped or it maintains ownership: apply the owner details from the csv row
                // Reached when the state column is mapped and either blank or naming a state that
                // maintains ownership; the row's owner details are applied.
                String userIdStr = null;
                String deptIdStr = null;
                String deptSiteIdStr = null;
                boolean isOwnerDetailsMentioned = true;
                // An owner login takes precedence. It is matched with the domain among active
                // users, an unmatched login fails the row, and the owner's department and site
                // come with it.
                if((!"-1".equals(ownerLogin)) && ownerLoginName != null){
                    JSONObject userDetails = getUserDetailsFromLoginName(ownerLoginName,ownerDomainName);
                    if(userDetails.length() <= 0)
                        throw new Exception("the owner login Name you mentioned : "+ownerLoginName+" may not present in the domain or the domain name : "+ownerDomainName+" itself may not exist.");
                    userIdStr = userDetails.get("userId").toString();
                    if(userDetails.has("deptId"))
                        deptIdStr = userDetails.get("deptId").toString();
                    if(userDetails.has("deptSiteId"))
                        deptSiteIdStr = userDetails.get("deptSiteId").toString();
                }
                else if((assToUser.equals("-1")) && (assToDept.equals("-1")))
                {
                    // owner is unmentioned
                    if ((assToUser.equals("-1")) && (assToDept.equals("-1")) && (assetState.equals("-1"))) {
                        // No user, department or state column at all means no owner was given;
                        // such resources are moved to In Store below.
                        isOwnerDetailsMentioned = false;
                    }
                }
                else{
                    // Owner user, department and site names are resolved to ids by CSVAssetUtil,
                    // using getOwnerProperty under the retain option and getOwnerDetails
                    // otherwise.
                    Properties ownerProp = null;
                    if (retainUserSiteToAsset != null) {
                        ownerProp = CSVAssetUtil.getInstance().getOwnerProperty(userName, deptName, siteName);
                    } else {
                        ownerProp = CSVAssetUtil.getInstance().getOwnerDetails(userName, deptName, siteName);
                    }

                    userIdStr = ownerProp.getProperty("USER_ID");
                    deptIdStr = ownerProp.getProperty("DEPT_ID");
                    deptSiteIdStr = ownerProp.getProperty("DEPT_SITE_ID");
                    if ((userName == null) && (deptName == null) && (ownerLoginName == null) && (assetStateName == null)) { // owner is un-mentioned
                        isOwnerDetailsMentioned = false;
                    }
                    
                }
                wsForm.setUser(userIdStr);
                wsForm.setDepartment(deptIdStr);
                
                String wsId = wsForm.getWorkstationId();
                Long siteId = null;
                // With the retain option, the owner's department site is used. A mapped site
                // column without a department site clears the site, and with no site column the
                // CI's current site is kept.
                if (retainUserSiteToAsset != null) {
                    if (deptSiteIdStr != null) {
                        wsForm.setSite(deptSiteIdStr);
                    } else if ((deptSiteIdStr == null) && (site != null) && (!("-1".equals(site)))) {
                        wsForm.setSite(null);
                    } else if ((deptSiteIdStr == null) && (site == null || "-1".equals(site)) && (wsId != null)) {
                        Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(wsId));
                        Long existingSiteId = (Long) siteDetails.get("site");
                        if (existingSiteId != null) {
                            wsForm.setSite(existingSiteId.toString());
                        }
                    }
                } else {
					// Without the retain option, a resolvable CSV site is used. A mapped site that
					// cannot be resolved clears the site, and with no site column the CI's current
					// site is kept.
					if(!"".equals(siteName)) {
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
							String csvAccountName = null;
							if(!(req.getParameter("siteSelect").equals("1")))
								csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
							else
								csvAccountName = MSPFactory.getAccountUtil().getAccountName(new Long(req.getParameter("accountName")));
						    siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(siteName, req, csvAccountName);
						}else{
						    siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
						}
					}
                    if (siteId != null) {
                        wsForm.setSite(siteId.toString());
                    } else if ((siteId == null) && (site != null) && (!("-1".equals(site)))) {
                        wsForm.setSite(null);
                    } else if ((siteId == null) && (site == null || "-1".equals(site)) && (wsId != null)) {
                        Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(wsId));
                        Long existingSiteId = (Long) siteDetails.get("site");
                        if (existingSiteId != null) {
                            wsForm.setSite(existingSiteId.toString());
                        }
                    }
			    }
                // Without owner details, the resource goes to In Store with a state-change
                // comment.
                if(!isOwnerDetailsMentioned)
                {
                    assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                    wsForm.setIsStateChange("true");
                	wsForm.setChangeComment("state updated while importing assets from csv import");
                }
                // When no user or department id resolved, a state that requires an owner fails the
                // row; otherwise only the state changes.
                if(userIdStr == null && deptIdStr == null) // owner isn't mentioned properly
                { // error only if the state mandates ownership
                    if(isOwnerMandatory)
                        throw new Exception("Mention either the owner_login_name or user_name or department_name to which it has to be assigned while the state has mandated ownership");
                    else{
                        wsForm.setIsStateChange("true");
            			wsForm.setChangeComment("state updated while importing assets from csv import");
                    }
                }
                else // owner details present
                {
                    // Owner details with no new state keep the previous state when that one
                    // maintained ownership.
                    if(assetStateId == null && prevStateHasOwnership) // ownership change from same state
                    {
                        assetStateId = prevAssetStateIDLong;
                        isOwnershipEnabled = prevStateHasOwnership;
                    }
                    // The old lease is copied only when the state stays the same and both user and
                    // department are unchanged; a null old value matches only a null new one. For
                    // example, old user 10 and CSV user "10", both with no department, keep the
                    // lease.
                    if(isOwned && isLeased && prevAssetStateIDLong.equals(assetStateId))
                    { // previous state is retained, so copy the old lease to the asset if the owner is unchanged
                        Boolean isUserRetained = (oldUserId == null)?((userIdStr == null)?true:false):(oldUserId.toString().equals(userIdStr));
                        Boolean isDeptRetained = (oldDeptId == null)?((deptIdStr == null)?true:false):(oldDeptId.toString().equals(deptIdStr));
                        if(isUserRetained && isDeptRetained) // previous owner retained
                        {
                            wsForm.setIsLeased("true");
                            wsForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseStart.longValue())));
                            wsForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd").format(new Date(leaseEnd.longValue())));
                        }
                    }
                    // A state without ownership is replaced by "In Use", because assigning an
                    // owner needs a state that maintains ownership.
                    if(!isOwnershipEnabled){
                        // csv import marks all the new state as "In Use" with ownership.
                        assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
                    }
					wsForm.setAssignedType("Assign");
					wsForm.setChangeComment("ownership details updated while importing assets from csv import");
                }
                
				wsForm.setResourceState(assetStateId.toString());
                
            }
            else { // state without ownership: only the state and site are updated
                // imports only state alone then it has to be accepted irrespective of ownership.
                Long stateId = null;
                // States without ownership apply only the state: a named state must exist, and a
                // blank one gives In Store. The site is resolved without the MSP account path, and
                // a mapped site that cannot be resolved clears it.
                if (assetStateName != null && !"".equals(assetStateName.trim())) {
                    try {
                        stateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
                    } catch (Exception e) {
                        throw new Exception("The Asset state mentioned for this resource is not present, Kindly create the state (" + assetStateName + ")");
                    }
                } else {
                    Long inStoreState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
                    stateId = inStoreState;
                }
                if(stateId == null)
                    throw new Exception("The Asset state mentioned for this resource is not present, Kindly create the state ( "+assetStateName+" )");
                wsForm.setIsStateChange("true");
            	wsForm.setChangeComment("state updated while importing assets from csv import");
                wsForm.setResourceState(stateId.toString());
                
				String wsId = wsForm.getWorkstationId();
				Long siteId = null;
				if (!"".equals(siteName)) {
					siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
				}
				if (siteId != null) {
					wsForm.setSite(siteId.toString());
				} else if ((siteId == null) && (site != null) && (!("-1".equals(site)))) {
					wsForm.setSite(null);
				} else if ((siteId == null) && (site == null || "-1".equals(site)) && (wsId != null)) {
					Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(wsId));
					Long existingSiteId = (Long) siteDetails.get("site");
					if (existingSiteId != null) {
						wsForm.setSite(existingSiteId.toString());
					}
				}
            }
            
            if (assetCost != null && (!("-1".equals(assetCost)))) {
				String csvassetCost = (String) data.get(Integer.parseInt(assetCost));
				if (!"".equals(csvassetCost)) {

					wsForm.setAssetPrice(csvassetCost);

				} else {
					wsForm.setAssetPrice(null);
				}
			}

			// Hard disk model, serial number and capacity are stored as one-element arrays.
			if ((hddModel != null) && (!("-1".equals(hddModel)))) {
				String[] csvHddModel = { (String) data.get(Integer.parseInt(hddModel)) };

				if (!"".equals(csvHddModel)) {
					wsForm.setHardDiskModel(csvHddModel);
				} else {
					wsForm.setHardDiskModel(null);
				}
			}
			if ((hddSerialNo != null) && (!("-1".equals(hddSerialNo)))) {
				String[] csvHddSerialNo = { (String) data.get(Integer.parseInt(hddSerialNo)) };

				if (!"".equals(csvHddSerialNo)) {
					wsForm.setHardDiskSerialNumber(csvHddSerialNo);
				} else {
					wsForm.setHardDiskSerialNumber(null);
				}
			}
			if ((hddCapacity != null) && (!("-1".equals(hddCapacity)))) {
				String[] csvHddCapacity = { (String) data.get(Integer.parseInt(hddCapacity)) };

				if (!"".equals(csvHddCapacity)) {
					wsForm.setHardDiskCapacity(csvHddCapacity);
				} else {
					wsForm.setHardDiskCapacity(null);
				}
			}

			// A VM host cell of "true", in any case, becomes "on" and anything else null. The
			// allowed VM count is kept only when it parses as an integer after trimming. An
			// unmapped column sets the marker "CSV_IMPORT".
			String isVMHost = cif.getIsVMHost();
			if (isVMHost != null && (!("-1".equals(isVMHost)))) {
				String csvIsVMHost = (String) data.get(Integer.parseInt(isVMHost));
				if (csvIsVMHost != null && "true".equalsIgnoreCase(csvIsVMHost)) {
					csvIsVMHost = "on";
				} else {
					csvIsVMHost = null;
				}
				wsForm.setIsVMHost(csvIsVMHost);
				if ("on".equals(csvIsVMHost)) {
					String allowedVMs = cif.getAllowedVMs();
					if (allowedVMs != null && (!("-1".equals(allowedVMs)))) {
						String csvAllowedVMs = (String) data.get(Integer.parseInt(allowedVMs));
						if (csvAllowedVMs != null) {
							try {
								csvAllowedVMs = csvAllowedVMs.trim();
								Integer.parseInt(csvAllowedVMs);
							} catch (Exception e) {
								logger.log(Level.INFO, "DEBUG : allowed vms field is invalid - {0}", e.getCause());
								csvAllowedVMs = null;
							}
						}
						wsForm.setAllowedVMs(csvAllowedVMs);
					}
				}
			} else {
				wsForm.setIsVMHost("CSV_IMPORT");
			}
			String isVM = cif.getIsVirtualMachine();
			if (isVM != null && (!("-1".equals(isVM)))) {
				// A virtual machine cell is read the same way, and its host name is resolved
				// through SystemInfo to the host's WORKSTATIONID; an unknown host leaves the host
				// unset. An unmapped column sets "CSV_IMPORT".
				String csvIsVM = (String) data.get(Integer.parseInt(isVM));
				if (csvIsVM != null) {
					csvIsVM = csvIsVM.trim();
					if ("true".equalsIgnoreCase(csvIsVM)) {
						csvIsVM = "on";
					} else {
						csvIsVM = null;
					}
				}
				wsForm.setIsVirtualMachine(csvIsVM);
				if ("on".equals(csvIsVM)) {
					String vmHost = cif.getVmHost();
					if (vmHost != null && (!("-1".equals(vmHost)))) {
						String csvVMHost = (String) data.get(Integer.parseInt(vmHost));
						csvVMHost = csvVMHost != null ? csvVMHost.trim() : null;
						if (csvVMHost != null) {
							Long vmHostResId = (Long) DBUtilities.getInstance().getResultObject("SystemInfo",
									new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), csvVMHost,
											0, false),
									"WORKSTATIONID");
							if (vmHostResId != null) {
								wsForm.setVmHost(vmHostResId + "");
							}
						}
					}
				}
			} else {
				wsForm.setIsVirtualMachine("CSV_IMPORT");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// UDFs are filled after the main fields; an exception in the main body is printed and
		// rethrown so the row fails.
		wsForm = updateWSUDFForm(cif, wsForm, req, data);
		return wsForm;
	}

	// Fills the asset form from one CSV row; the form fields of cif hold the column indexes of the row.
	private AssetDefForm updateAssetForm(ImportCIForm cif, AssetDefForm assetForm, HttpServletRequest req, Vector data)
			throws Exception {
		// In the asset import the product type comes from a required row column, and a missing
		// type is created through getProductTypeId. Its CI type is set on both forms. Otherwise
		// the product type is the MAPTO of the CI type sent in the request.
		try {
			logger.log(Level.INFO, "===inside updating the assetForm=");
			String productType = cif.getProductType();
			String productName = cif.getProductName();
			String assetName = cif.getAssetName();
			String ipAddress = cif.getIpAddressForImport();
			String resourceTag = cif.getAssetTag();
			String assetSerialNumber = cif.getAssetSerialNo();
			String barCode = cif.getBarCode();
			String vendorName = cif.getVendorName();
			String assetCost = cif.getAssetCost();
			String acqDate = cif.getAcquisitionDate();
			String warExpDate = cif.getWarrantyDate();
			String expDate = cif.getExpiryDate();
			String location = cif.getLocation();
			String assToUser = cif.getOwnerName();
			String assToDept = cif.getDept();
			String site = cif.getSite();
			String ownerLogin = cif.getOwnerLoginName();
			String ownerDomain = cif.getOwnerDomainName();
			String assetState = cif.getAssetState();
			String dateFormat = cif.getDateFormat();
			Long productTypeId = null;
			String from = req.getParameter("from");
			if ("assetImport".equals(from)) {
				if (productType == null || "-1".equals(productType)) {
					throw new Exception("You didn't provided ProductType for Asset.");
				}
				String csvproductType = (String) data.get(Integer.parseInt(productType));
				if ("".equals(csvproductType)) {
					throw new Exception("You didn't provided ProductType for Asset.");
				}
				productTypeId = getProductTypeId(csvproductType, req, cif);
				if (productTypeId != null) {
					Long ciTypeId = (Long) DBUtilities.getInstance()
							.getResultObject("CIType",
							new Criteria(Column.getColumn("CIType", "MAPTO"), productTypeId, 0), "TYPEID");
					if (ciTypeId != null) {
						cif.setCiTypeId(ciTypeId.toString());
						assetForm.setCiTypeId(ciTypeId.toString());
					}
				}
			} else {
				Long ciTypeId = new Long(req.getParameter("ciTypeId"));
				productTypeId = (Long) DBUtilities.getInstance()
						.getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0),
						"MAPTO");
			}
			if (productName == null || "-1".equals(productName)) {
				throw new Exception("You didn't provided ProductName for Asset.");
			}
			String csvproductName = (String) data.get(Integer.parseInt(productName));
			if ("".equals(csvproductName) || "null".equals(csvproductName) || "NULL".equals(csvproductName)) {
				throw new Exception("You didn't provided ProductName for Asset.");
			}
			// The product is looked up first within that product type. If it is missing, it is
			// created through getComponentDefId; a name owned by another component type fails the
			// row with a message naming that type.
			Long productId = getComponentID(csvproductName, new Long(productTypeId.longValue()));
			if (productId == null) {
				try {
					productId = AssetUtil.getInstance()
							.getComponentDefId(csvproductName, new Long(productTypeId.longValue()));
				} catch (Exception e) {
					// the product may already exist under another component type
					Long orgCompId = CommonAssetUtil.getInstance().getComponentID(csvproductName);
					if (orgCompId != null) {
						String orgCompType = AssetUtil.getInstance().getComponentType(orgCompId);
						throw new Exception(csvproductName + " is a " + orgCompType + ", so could not import.");
					}
					throw e;
				}
				if (productId == null) {
					throw new Exception("You do not have enough permission to add new product(s).");
				}
			}
			assetForm.setProductName(productId.toString());
			assetForm.setComponentID(productId.toString());
			String csvassetName = null;
			// The asset name is required; an empty cell or the text "null" or "NULL" fails the
			// row.
			if (assetName == null || "-1".equals(assetName)) {
				throw new Exception("You didn't provided AssetName for Asset.");
			}
			csvassetName = (String) data.get(Integer.parseInt(assetName));
			if ("".equals(csvassetName) || "null".equals(csvassetName) || "NULL".equals(csvassetName)) {
				throw new Exception("You didn't provided AssetName for Asset.");
			}
			assetForm.setAssetName(csvassetName);
			if (ipAddress != null && !"-1".equals(ipAddress)) {
				String csvIpAddress = (String) data.get(Integer.parseInt(ipAddress));
				if (!"".equals(csvIpAddress)) {
					assetForm.setIpAddress(new String[]{csvIpAddress});
				} else {
					assetForm.setIpAddress(null);
				}
			}
			if (resourceTag != null && !"-1".equals(resourceTag)) {
				String csvresourceTag = (String) data.get(Integer.parseInt(resourceTag));
				if (!"".equals(csvresourceTag)) {
					assetForm.setAssetTag(csvresourceTag);
				} else {
					assetForm.setAssetTag(null);
				}
			}
			if (assetSerialNumber != null && !"-1".equals(assetSerialNumber)) {
				String csvassetSerialNumber = (String) data.get(Integer.parseInt(assetSerialNumber));
				if (!"".equals(csvassetSerialNumber)) {
					assetForm.setAssetSerialNo(csvassetSerialNumber);
				} else {
					assetForm.setAssetSerialNo(null);
				}
			}
			if (barCode != null && !"-1".equals(barCode)) {
				String csvbarCode = (String) data.get(Integer.parseInt(barCode));
				if ("".equals(csvbarCode)) {
					assetForm.setAssetBarCode(null);
				} else {
					assetForm.setAssetBarCode(csvbarCode);
				}
			}
			if (vendorName != null && !"-1".equals(vendorName)) {
				String csvvendorName = (String) data.get(Integer.parseInt(vendorName));
				if (!"".equals(csvvendorName)) {
					Long vendorId = getVendorId(csvvendorName);
					assetForm.setVendorID(vendorId.toString());
				} else {
					assetForm.setVendorID(null);
				}
			}
			if (acqDate != null && !"-1".equals(acqDate)) {
				String csvacqDate = (String) data.get(Integer.parseInt(acqDate));
				if (!"".equals(csvacqDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvacqDate);
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvacqDate = sdfDestination.format(date);
					assetForm.setAcqDate(csvacqDate);
				} else {
					assetForm.setAcqDate(null);
				}
			}
			if (warExpDate != null && !"-1".equals(warExpDate)) {
				String csvwarExpDate = (String) data.get(Integer.parseInt(warExpDate));
				if (!"".equals(csvwarExpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvwarExpDate);
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvwarExpDate = sdfDestination.format(date);
					assetForm.setWarrantyExpDate(csvwarExpDate);
				} else {
					assetForm.setWarrantyExpDate(null);
				}
			}
			if (expDate != null && !"-1".equals(expDate)) {
				String csvexpDate = (String) data.get(Integer.parseInt(expDate));
				if (!"".equals(csvexpDate)) {
					SimpleDateFormat sdfSource = new SimpleDateFormat(dateFormat);
					Date date = sdfSource.parse(csvexpDate);
					SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
					csvexpDate = sdfDestination.format(date);
					assetForm.setExpDate(csvexpDate);
				} else {
					assetForm.setExpDate(null);
				}
			}
			if (location != null && !"-1".equals(location)) {
				String csvLocation = (String) data.get(Integer.parseInt(location));
				if (!"".equals(csvLocation)) {
					assetForm.setLocation(csvLocation);
				} else {
					assetForm.setLocation(null);
				}
			}
			String retainUserSiteToAsset = cif.getRetainUserSiteToAsset();
			String userName = null;
			String deptName = null;
			String siteName = null;
			String ownerLoginName = null;
			String ownerDomainName = null;
			String assetStateName = null;
			boolean isUpdate = false;
			// Owner, department, domain, login and state cells are trimmed only for the blank
			// test; blank cells become null, and a blank state also resets assetState to "-1".
			siteName = getSiteName(data, req, site);
			if (assToDept != null && !"-1".equals(assToDept)) {
				deptName = (String) data.get(Integer.parseInt(assToDept));
				if ("".equals(deptName.trim())) {
					deptName = null;
				}
			}
			if (assToUser != null && !"-1".equals(assToUser)) {
				userName = (String) data.get(Integer.parseInt(assToUser));
				if ("".equals(userName.trim())) {
					userName = null;
				}
			}
			if (ownerDomain != null && !"-1".equals(ownerDomain)) {
				ownerDomainName = (String) data.get(Integer.parseInt(ownerDomain));
				if ("".equals(ownerDomainName.trim())) {
					ownerDomainName = null;
				}
			}
			if (ownerLogin != null && !"-1".equals(ownerLogin)) {
				ownerLoginName = (String) data.get(Integer.parseInt(ownerLogin));
				if ("".equals(ownerLoginName.trim())) {
					ownerLoginName = null;
				}
			}
			if (assetState != null && !"-1".equals(assetState)) {
				assetStateName = (String) data.get(Integer.parseInt(assetState));
				if ("".equals(assetStateName.trim())) {
					assetStateName = null;
					assetState = "-1";
				}
			}
			Long assetStateId = null;
			Boolean isOwnershipEnabled = false;
			Boolean isOwnerMandatory = false;
			// The new state's ownership flags decide which of the three cases below applies, as in
			// updateWSForm.
			if (assetStateName != null) {
				assetStateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
				if (assetStateId != null) {
					JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(assetStateId);
					isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
					isOwnerMandatory = stateJSON.optBoolean("ISOWNERSHIPMANDATORY".toLowerCase());
				}
			}
			Long resId = null;
			Long prevAssetStateIDLong = null;
			Boolean prevStateHasOwnership = false;
			// an existing resource with the same name means the row updates that asset
			Criteria resourceTableCri = new Criteria(new Column("Resources", "RESOURCENAME"), csvassetName, 0);
			DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", resourceTableCri);
			if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")) {
				isUpdate = true;
				resId = (Long) resourceDO.getRow("Resources").get("RESOURCEID");
				prevAssetStateIDLong = AssetUtil.getInstance().getResourceStateId(resId);
				prevStateHasOwnership = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(prevAssetStateIDLong);
			}
			Long oldUserId = null;
			Long oldDeptId = null;
			Long leaseStart = null;
			Long leaseEnd = null;
			Boolean isOwned = false;
			Boolean isLeased = false;
			// The previous owner and lease are read only when the resource's state before this row
			// maintains ownership.
			if (prevStateHasOwnership) {
				String[] resourceids = {"RESOURCEID"};
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceOwner"));
				sql.addJoin(new Join("ResourceOwner", "ResourceLease", resourceids, resourceids, 1));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
				sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
				sql.addSelectColumn(Column.getColumn("ResourceLease", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME"));
				sql.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME"));
				sql.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resId, 0));
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject != null && dObject.containsTable("ResourceOwner")) {
					Row row = dObject.getFirstRow("ResourceOwner");
					if (row != null) {
						isOwned = true;
						oldUserId = (Long) row.get("USERID");
						oldDeptId = (Long) row.get("DEPTID");
					}
					if (dObject.containsTable("ResourceLease")) {
						Row leaseRow = dObject.getFirstRow("ResourceLease");
						if (leaseRow != null) {
							isLeased = true;
							leaseStart = (Long) leaseRow.get("STARTTIME");
							leaseEnd = (Long) leaseRow.get("ENDTIME");
						}
					}
				}
			}
			// update without any state or owner columns: keep the existing state and ownership
			if (isUpdate && assetStateName == null && ownerLoginName == null && userName == null && deptName == null) {
				// With no state or owner cells for an existing asset, its state, owner or parent
				// and lease are kept, following the same rules as updateWSForm.
				String prevAssetStateID = prevAssetStateIDLong.toString();
				boolean isAssignType = false;
				boolean isAssociateType = false;
				Long oldSiteId = null;
				if (prevAssetStateID != null && prevStateHasOwnership) {
					if (isOwned) {
						if (oldUserId != null) {
							assetForm.setUser(oldUserId.toString());
						} else {
							assetForm.setUser(null);
						}
						if (oldDeptId != null) {
							assetForm.setDepartment(oldDeptId.toString());
						} else {
							assetForm.setDepartment(null);
						}
						if (isLeased) {
							assetForm.setIsLeased("true");
							assetForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseStart.longValue())));
							assetForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseEnd.longValue())));
						}
						assetForm.setIsStateChange("false");
						assetForm.setResourceState(prevAssetStateID);
						assetForm.setAssignedType("Assign");
						isAssignType = true;
					} else {
						Long parentResourceId = AssetUtil.getInstance().getParentResourceID(resId);
						if (parentResourceId == null) {
							throw new Exception("In this state, there are no ownership changes for this asset "
									+ csvassetName);
						}
						isAssociateType = true;
						assetForm.setAssignedType("Associate");
						assetForm.setIsStateChange("false");
						assetForm.setResourceState(prevAssetStateID);
						assetForm.setAsset(parentResourceId.toString());
					}
				} else {
					assetForm.setIsStateChange("false");
					assetForm.setResourceState(prevAssetStateID);
				}
				Long newSiteId = null;
				Long existingSiteId = AssetUtil.getInstance().getResourceSite(resId);
				if (existingSiteId != null) {
					assetForm.setPreviousSite(existingSiteId.toString());
				} else {
					assetForm.setPreviousSite(null);
				}
				// Site choice under the retain option: an assigned asset compares its owner's
				// department site with its current site, and an associated asset compares its
				// parent's site; a resolvable CSV site wins when they differ.
				if (retainUserSiteToAsset != null) {
					if (isAssignType) {
						Long userSiteIdLong = null;
						if (oldDeptId != null) {
							userSiteIdLong = AssetUtil.getInstance().getSiteDepartment(oldDeptId);
						}
						if (userSiteIdLong != null && existingSiteId != null
								&& existingSiteId.intValue() != userSiteIdLong.intValue()
								|| userSiteIdLong != null && existingSiteId == null
								|| userSiteIdLong == null && existingSiteId != null) {
							if (!"".equals(siteName) && siteName != null) {
								if (!"".equals(siteName) && siteName != null) {
									Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
									if (csvSiteId == null) {
										newSiteId = existingSiteId;
									} else {
										newSiteId = csvSiteId;
									}
								}
							} else {
								newSiteId = existingSiteId;
							}
						} else {
							newSiteId = userSiteIdLong;
						}
					} else {
						// With the retain option, an asset that is neither assigned nor associated
						// fails the row.
						if (!isAssociateType) {
							throw new Exception("no User present for this asset : " + csvassetName);
						}
						Long parentResourceId = AssetUtil.getInstance().getParentResourceID(resId);
						Long parentResourceSiteId = AssetUtil.getInstance().getResourceSite(parentResourceId);
						// Two null sites count as equal here, so a parent without a site passes
						// its null site on to a child without one.
						if (parentResourceSiteId == null ? existingSiteId == null
								: parentResourceSiteId.equals(existingSiteId)) {
							newSiteId = parentResourceSiteId;
						} else if (!"".equals(siteName) && siteName != null) {
							if (!"".equals(siteName) && siteName != null) {
								Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
								if (csvSiteId == null) {
									newSiteId = existingSiteId;
								} else {
									newSiteId = csvSiteId;
								}
							}
						} else {
							newSiteId = existingSiteId;
						}
					}
				} else if (!"".equals(siteName) && siteName != null) {
					if (!"".equals(siteName) && siteName != null) {
						Long csvSiteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
						if (csvSiteId == null) {
							newSiteId = existingSiteId;
						} else {
							newSiteId = csvSiteId;
						}
					}
				} else {
					newSiteId = existingSiteId;
				}
				if (newSiteId != null) {
					assetForm.setSite(newSiteId.toString());
				} else {
					assetForm.setSite(null);
				}
			} else if (assetState != null && ("-1".equals(assetState) || isOwnershipEnabled)) {
				String userIdStr = null;
				String deptIdStr = null;
				String deptSiteIdStr = null;
				boolean isOwnerDetailsMentioned = true;
				if (!"-1".equals(ownerLogin) && ownerLoginName != null) {
					JSONObject userDetails = getUserDetailsFromLoginName(ownerLoginName, ownerDomainName);
					if (userDetails.length() <= 0) {
						throw new Exception("the owner login Name you mentioned : " + ownerLoginName
								+ " may not present in the domain or the domain name : " + ownerDomainName
								+ " itself may not exist.");
					}
					userIdStr = userDetails.get("userId").toString();
					if (userDetails.has("deptId")) {
						deptIdStr = userDetails.get("deptId").toString();
					}
					if (userDetails.has("deptSiteId")) {
						deptSiteIdStr = userDetails.get("deptSiteId").toString();
					}
				} else if (assToUser.equals("-1") && assToDept.equals("-1")) {
					if (assToUser.equals("-1") && assToDept.equals("-1") && assetState.equals("-1")) {
						isOwnerDetailsMentioned = false;
					}
				} else {
					Properties ownerProp = null;
					if (retainUserSiteToAsset != null) {
						ownerProp = CSVAssetUtil.getInstance().getOwnerProperty(userName, deptName, siteName);
					} else {
						ownerProp = CSVAssetUtil.getInstance().getOwnerDetails(userName, deptName, siteName);
					}
					userIdStr = ownerProp.getProperty("USER_ID");
					deptIdStr = ownerProp.getProperty("DEPT_ID");
					deptSiteIdStr = ownerProp.getProperty("DEPT_SITE_ID");
					if (userName == null && deptName == null && ownerLoginName == null && assetStateName == null) {
						isOwnerDetailsMentioned = false;
					}
				}
				assetForm.setUser(userIdStr);
				assetForm.setDepartment(deptIdStr);
				String assetId = assetForm.getAssetID();
				Long siteId = null;
				if (retainUserSiteToAsset != null) {
					if (deptSiteIdStr != null) {
						assetForm.setSite(deptSiteIdStr);
					} else if (deptSiteIdStr == null && site != null && !"-1".equals(site)) {
						assetForm.setSite(null);
					} else if (deptSiteIdStr == null && (site == null || "-1".equals(site)) && assetId != null) {
						Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(assetId));
						Long existingSiteId = (Long) siteDetails.get("site");
						if (existingSiteId != null) {
							assetForm.setSite(existingSiteId.toString());
						}
					}
				} else {
					if (!"".equals(siteName)) {
						ServiceDeskUtil.getInstance();
						if (ServiceDeskUtil.isMSPLicense()) {
							String csvAccountName = null;
							if (!req.getParameter("siteSelect").equals("1")) {
								csvAccountName = getSiteName(data, req, req.getParameter("accountId"));
							} else {
								csvAccountName = MSPFactory.getAccountUtil()
										.getAccountName(new Long(req.getParameter("accountName")));
							}
							siteId = MSPFactory.getMSPCMDBUtil().getSiteIdForImport(siteName, req, csvAccountName);
						} else {
							siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
						}
					}
					if (siteId != null) {
						assetForm.setSite(siteId.toString());
					} else if (siteId == null && site != null && !"-1".equals(site)) {
						assetForm.setSite(null);
					} else if (siteId == null && (site == null || "-1".equals(site)) && assetId != null) {
						Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(assetId));
						Long existingSiteId = (Long) siteDetails.get("site");
						if (existingSiteId != null) {
							assetForm.setSite(existingSiteId.toString());
						}
					}
				}
				// Without owner details the state becomes In Store; only the change comment is set
				// at this point, and isStateChange is set below when no owner ids resolved.
				if (!isOwnerDetailsMentioned) {
					assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					assetForm.setChangeComment("state updated while importing assets from csv import");
				}
				if (userIdStr == null && deptIdStr == null) {
					if (isOwnerMandatory) {
						throw new Exception("Mention either the owner_login_name or user_name or department_name to which it has to be assigned while the state has mandated ownership");
					}
					assetForm.setIsStateChange("true");
					assetForm.setChangeComment("state updated while importing assets from csv import");
				} else {
					// Owner details with no new state keep the previous state when it maintained
					// ownership; the lease is copied when the state and both owner ids stay the
					// same.
					if (assetStateId == null && prevStateHasOwnership) {
						assetStateId = prevAssetStateIDLong;
						isOwnershipEnabled = prevStateHasOwnership;
					}
					// keep the lease only when state and owner stay the same
					if (isOwned && isLeased && prevAssetStateIDLong.equals(assetStateId)) {
						Boolean isUserRetained = oldUserId == null ? userIdStr == null
								: oldUserId.toString().equals(userIdStr);
						Boolean isDeptRetained = oldDeptId == null ? deptIdStr == null
								: oldDeptId.toString().equals(deptIdStr);
						if (isUserRetained && isDeptRetained) {
							assetForm.setIsLeased("true");
							assetForm.setLeaseStart(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseStart.longValue())));
							assetForm.setLeaseEnd(new SimpleDateFormat("yyyy-MM-dd")
									.format(new Date(leaseEnd.longValue())));
						}
					}
					// When the state does not maintain ownership, "In Use" replaces it and the
					// asset is marked as assigned.
					if (!isOwnershipEnabled) {
						assetStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
						assetForm.setAssignedType("Assign");
						assetForm.setChangeComment("state or ownership details updated while importing assets from csv import");
					}
				}
				assetForm.setResourceState(assetStateId.toString());
			} else {
				Long stateId = null;
				// A named, non-blank state must exist; with no state the asset goes to In Store.
				if (assetStateName != null && (assetStateName == null || !"".equals(assetStateName.trim()))) {
					try {
						stateId = CommonAssetUtil.getInstance().getAssetStateId(assetStateName);
					} catch (Exception e) {
						throw new Exception("The State mentioned for this resource is not present. Kindly create the state ( "
								+ assetStateName + " )");
					}
				} else {
					Long inStoreState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					stateId = inStoreState;
				}
				if (stateId == null) {
					throw new Exception("The Asset state mentioned for this resource is not present, Kindly create the state ( "
							+ assetStateName + " )");
				}
				assetForm.setIsStateChange("true");
				assetForm.setChangeComment("state updated while importing assets from csv import");
				assetForm.setResourceState(stateId.toString());
				String assetId = assetForm.getAssetID();
				Long siteId = null;
				if (!"".equals(siteName)) {
					siteId = CMDBUtil.getInstance().getSiteIdForImport(siteName, req);
				}
				if (siteId != null) {
					assetForm.setSite(siteId.toString());
				} else if (siteId == null && site != null && !"-1".equals(site)) {
					assetForm.setSite(null);
				} else if (siteId == null && (site == null || "-1".equals(site)) && assetId != null) {
					Map siteDetails = CMDBUtil.getInstance().getSiteDeptDetailsForCI(new Long(assetId));
					Long existingSiteId = (Long) siteDetails.get("site");
					if (existingSiteId != null) {
						assetForm.setSite(existingSiteId.toString());
					}
				}
			}
			// Cost is copied as text; an empty cell clears it.
			if (assetCost != null && !"-1".equals(assetCost)) {
				String csvassetCost = (String) data.get(Integer.parseInt(assetCost));
				if (!"".equals(csvassetCost)) {
					assetForm.setAssetPrice(csvassetCost);
				} else {
					assetForm.setAssetPrice(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		assetForm = updateAssetUDFForm(cif, assetForm, req, data);
		return assetForm;
	}

    // Finds the vendor by name (case-insensitive) and creates it when it is missing.
    private Long getVendorId(String vendorName) throws Exception
    {
        // An existing vendor is the SDOrganization row joined to VendorDefinition that matches the
        // name.
        Long vendorId = null;
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        Join join = new Join("SDOrganization", "VendorDefinition", new String[]
        {
            "ORG_ID"
        }, new String[]
        {
            "VENDORID"
        }, 2);
        query.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "NAME"), vendorName, 0, false);
        query.setCriteria(criteria);
        DataObject vendorDO = DataAccessUtil.getInstance().get(query);
        if (vendorDO.containsTable("SDOrganization"))
        {
            Row row = vendorDO.getRow("SDOrganization");
            vendorId = (Long) row.get("ORG_ID");
        }
        if (vendorId == null)
        {
            // A new vendor gets an organization row and a vendor row in the base currency, linked
            // through ORG_ID before both are added together; the id comes from the added
            // VendorDefinition row.
            Row aaaOrgRow = new Row("SDOrganization");
            aaaOrgRow.set("NAME", vendorName);
            aaaOrgRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            Row vendorDefinitionRow = new Row("VendorDefinition");
            vendorDefinitionRow.set("VENDORID", aaaOrgRow.get("ORG_ID"));
            vendorDefinitionRow.set("CURRENCYID", new CurrencyUtil().getBaseCurrencyID());
            DataObject vendorDO1 = ResourcesUtil.getInstance().constructDataObject();
            vendorDO1.addRow(aaaOrgRow);
            vendorDO1.addRow(vendorDefinitionRow);
            vendorDO1 = ResourcesUtil.getInstance().add(vendorDO1);
            if (vendorDO1.containsTable("VendorDefinition"))
            {
                vendorId = (Long) vendorDO1.getFirstValue("VendorDefinition", "VENDORID");
            }
        }
        return vendorId;
    }

    // Finds the domain by name; only administrators may create a missing one.
    private Long getDomainId(String domainName, HttpServletRequest req) throws Exception
    {
        // Only users with the SDAdmin permission may create a missing domain. For anyone else an
        // unknown domain gives null, which updateWSForm turns into a cleared domain.
        Long domainId = (Long) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 2, false), "DOMAINID");
        if (domainId == null && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "SDAdmin"))
        {
            Row domainInfoRow = new Row("DomainInfo");
            domainInfoRow.set("DOMAINNAME", domainName);
            DataObject domainDO = ResourcesUtil.getInstance().constructDataObject();
            domainDO.addRow(domainInfoRow);
            domainDO = ResourcesUtil.getInstance().add(domainDO);
            if (domainDO.containsTable("DomainInfo"))
            {
                domainId = (Long) domainDO.getFirstValue("DomainInfo", "DOMAINID");
            }
        }
        return domainId;
    }

    /**
     * Copies user-defined field values from a parsed CSV row onto a workstation
     * form, converting date fields to the yyyy-MM-dd format along the way.
     */

	private AddWorkstationForm updateWSUDFForm(ImportCIForm cif,AddWorkstationForm wsForm,HttpServletRequest req,Vector data) throws Exception {
		// Workstation UDF columns 1 to 44 go to the form's udfName fields, and asset UDF columns 1
		// to 44 go to its assetudfName fields. "-1" is unmapped and an empty cell clears the
		// field. Fields 9, 10, 19, 20, 33 to 36, 43 and 44 are dates and are changed from the
		// chosen format to yyyy-MM-dd.
		try {
			/** ** ** ** ** Workstation Details **  ** ** ** **/
			String wsUDF_Long1 = cif.getUdfName1();
			if(wsUDF_Long1!=null && !"-1".equals(wsUDF_Long1)){
				String csvwsUDF_Long1 = (String)data.get(Integer.parseInt(wsUDF_Long1));
				if(!"".equals(csvwsUDF_Long1)){
					wsForm.setUdfName1(csvwsUDF_Long1);
				}else{
					wsForm.setUdfName1(null);
				}
			}
			String wsUDF_Long2 = cif.getUdfName2();
			if(wsUDF_Long2!=null && !"-1".equals(wsUDF_Long2)){
				String csvwsUDF_Long2 = (String)data.get(Integer.parseInt(wsUDF_Long2));
				if(!"".equals(csvwsUDF_Long2)){
					wsForm.setUdfName2(csvwsUDF_Long2);
				}else{
					wsForm.setUdfName2(null);
				}
			}
			String wsUDF_Char1 = cif.getUdfName3();
			if(wsUDF_Char1!=null && !"-1".equals(wsUDF_Char1)){
				String csvwsUDF_Char1 = (String)data.get(Integer.parseInt(wsUDF_Char1));
				if(!"".equals(csvwsUDF_Char1)){
					wsForm.setUdfName3(csvwsUDF_Char1);
				}else{
					wsForm.setUdfName3(null);
				}
			}
			String wsUDF_Char2 = cif.getUdfName4();
			if(wsUDF_Char2!=null && !"-1".equals(wsUDF_Char2)){
				String csvwsUDF_Char2 = (String)data.get(Integer.parseInt(wsUDF_Char2));
				if(!"".equals(csvwsUDF_Char2)){
					wsForm.setUdfName4(csvwsUDF_Char2);
				}else{
					wsForm.setUdfName4(null);
				}
			}
			String wsUDF_Char3 = cif.getUdfName5();
			if(wsUDF_Char3!=null && !"-1".equals(wsUDF_Char3)){
				String csvwsUDF_Char3 = (String)data.get(Integer.parseInt(wsUDF_Char3));
				if(!"".equals(csvwsUDF_Char3)){
					wsForm.setUdfName5(csvwsUDF_Char3);
				}else{
					wsForm.setUdfName5(null);
				}
			}
			String wsUDF_Char4 = cif.getUdfName6();
			if(wsUDF_Char4!=null && !"-1".equals(wsUDF_Char4)){
				String csvwsUDF_Char4 = (String)data.get(Integer.parseInt(wsUDF_Char4));
				if(!"".equals(csvwsUDF_Char4)){
					wsForm.setUdfName6(csvwsUDF_Char4);
				}else{
					wsForm.setUdfName6(null);
				}
			}
			String wsUDF_Char5 = cif.getUdfName7();
			if(wsUDF_Char5!=null && !"-1".equals(wsUDF_Char5)){
				String csvwsUDF_Char5 = (String)data.get(Integer.parseInt(wsUDF_Char5));
				if(!"".equals(csvwsUDF_Char5)){
					wsForm.setUdfName7(csvwsUDF_Char5);
				}else{
					wsForm.setUdfName7(null);
				}
			}
			String wsUDF_Char6 = cif.getUdfName8();
			if(wsUDF_Char6!=null && !"-1".equals(wsUDF_Char6)){
				String csvwsUDF_Char6 = (String)data.get(Integer.parseInt(wsUDF_Char6));
				if(!"".equals(csvwsUDF_Char6)){
					wsForm.setUdfName8(csvwsUDF_Char6);
				}else{
					wsForm.setUdfName8(null);
				}
			}
			String dateFormat = cif.getDateFormat(); //format of the date which the user selected 
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE1 = cif.getUdfName9();
			// With the format "dd-MM-yyyy", a cell "05-03-2021" is stored as "2021-03-05"; a cell
			// that does not parse fails the row.
			if(wsUDF_DATE1!=null && !"-1".equals(wsUDF_DATE1)){
				String csvwsUDF_DATE1 = (String)data.get(Integer.parseInt(wsUDF_DATE1));
				if(!"".equals(csvwsUDF_DATE1)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE1); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE1 = sdfDestination.format(date);
					wsForm.setUdfName9(csvwsUDF_DATE1);
				}else{
					wsForm.setUdfName9(null);
				}
			}
			String wsUDF_DATE2 = cif.getUdfName10();
			if(wsUDF_DATE2!=null && !"-1".equals(wsUDF_DATE2)){
				String csvwsUDF_DATE2 = (String)data.get(Integer.parseInt(wsUDF_DATE2));
				if(!"".equals(csvwsUDF_DATE2)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE2); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE2 = sdfDestination.format(date);
					wsForm.setUdfName10(csvwsUDF_DATE2);
				}else{
					wsForm.setUdfName10(null);
				}
			}
			String wsUDF_Long3 = cif.getUdfName11();
			if(wsUDF_Long3!=null && !"-1".equals(wsUDF_Long3)){
				String csvwsUDF_Long3 = (String)data.get(Integer.parseInt(wsUDF_Long3));
				if(!"".equals(csvwsUDF_Long3)){
					wsForm.setUdfName11(csvwsUDF_Long3);
				}else{
					wsForm.setUdfName11(null);
				}
			}
			String wsUDF_Long4 = cif.getUdfName12();
			if(wsUDF_Long4!=null && !"-1".equals(wsUDF_Long4)){
				String csvwsUDF_Long4 = (String)data.get(Integer.parseInt(wsUDF_Long4));
				if(!"".equals(csvwsUDF_Long4)){
					wsForm.setUdfName12(csvwsUDF_Long4);
				}else{
					wsForm.setUdfName12(null);
				}
			}
			String wsUDF_Char7 = cif.getUdfName13();
			if(wsUDF_Char7!=null && !"-1".equals(wsUDF_Char7)){
				String csvwsUDF_Char7 = (String)data.get(Integer.parseInt(wsUDF_Char7));
				if(!"".equals(csvwsUDF_Char7)){
					wsForm.setUdfName13(csvwsUDF_Char7);
				}else{
					wsForm.setUdfName13(null);
				}
			}
			String wsUDF_Char8 = cif.getUdfName14();
			if(wsUDF_Char8!=null && !"-1".equals(wsUDF_Char8)){
				String csvwsUDF_Char8 = (String)data.get(Integer.parseInt(wsUDF_Char8));
				if(!"".equals(csvwsUDF_Char8)){
					wsForm.setUdfName14(csvwsUDF_Char8);
				}else{
					wsForm.setUdfName14(null);
				}
			}
			String wsUDF_Char9 = cif.getUdfName15();
			if(wsUDF_Char9!=null && !"-1".equals(wsUDF_Char9)){
				String csvwsUDF_Char9 = (String)data.get(Integer.parseInt(wsUDF_Char9));
				if(!"".equals(csvwsUDF_Char9)){
					wsForm.setUdfName15(csvwsUDF_Char9);
				}else{
					wsForm.setUdfName15(null);
				}
			}
			String wsUDF_Char10 = cif.getUdfName16();
			if(wsUDF_Char10!=null && !"-1".equals(wsUDF_Char10)){
				String csvwsUDF_Char10 = (String)data.get(Integer.parseInt(wsUDF_Char10));
				if(!"".equals(csvwsUDF_Char10)){
					wsForm.setUdfName16(csvwsUDF_Char10);
				}else{
					wsForm.setUdfName16(null);
				}
			}
			String wsUDF_Char11 = cif.getUdfName17();
			if(wsUDF_Char11!=null && !"-1".equals(wsUDF_Char11)){
				String csvwsUDF_Char11 = (String)data.get(Integer.parseInt(wsUDF_Char11));
				if(!"".equals(csvwsUDF_Char11)){
					wsForm.setUdfName17(csvwsUDF_Char11);
				}else{
					wsForm.setUdfName17(null);
				}
			}
			String wsUDF_Char12 = cif.getUdfName18();
			if(wsUDF_Char12!=null && !"-1".equals(wsUDF_Char12)){
				String csvwsUDF_Char12 = (String)data.get(Integer.parseInt(wsUDF_Char12));
				if(!"".equals(csvwsUDF_Char12)){
					wsForm.setUdfName18(csvwsUDF_Char12);
				}else{
					wsForm.setUdfName18(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE3 = cif.getUdfName19();
			if(wsUDF_DATE3!=null && !"-1".equals(wsUDF_DATE3)){
				String csvwsUDF_DATE3 = (String)data.get(Integer.parseInt(wsUDF_DATE3));
				if(!"".equals(csvwsUDF_DATE3)){					
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE3); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE3 = sdfDestination.format(date);
					wsForm.setUdfName19(csvwsUDF_DATE3);
				}else{
					wsForm.setUdfName19(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE4 = cif.getUdfName20();
			if(wsUDF_DATE4!=null && !"-1".equals(wsUDF_DATE4)){
				String csvwsUDF_DATE4 = (String)data.get(Integer.parseInt(wsUDF_DATE4));
				if(!"".equals(csvwsUDF_DATE4)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE4); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE4 = sdfDestination.format(date);
					wsForm.setUdfName20(csvwsUDF_DATE4);
				}else{
					wsForm.setUdfName20(null);
				}
			}
			String wsUDF_Char13 = cif.getUdfName21();
			if(wsUDF_Char13!=null && !"-1".equals(wsUDF_Char13)){
				String csvwsUDF_Char13 = (String)data.get(Integer.parseInt(wsUDF_Char13));
				if(!"".equals(csvwsUDF_Char13)){
					wsForm.setUdfName21(csvwsUDF_Char13);
				}else{
					wsForm.setUdfName21(null);
				}
			}
			String wsUDF_Char14 = cif.getUdfName22();
			if(wsUDF_Char14!=null && !"-1".equals(wsUDF_Char14)){
				String csvwsUDF_Char14 = (String)data.get(Integer.parseInt(wsUDF_Char14));
				if(!"".equals(csvwsUDF_Char14)){
					wsForm.setUdfName22(csvwsUDF_Char14);
				}else{
					wsForm.setUdfName22(null);
				}
			}
			String wsUDF_Char15 = cif.getUdfName23();
			if(wsUDF_Char15!=null && !"-1".equals(wsUDF_Char15)){
				String csvwsUDF_Char15 = (String)data.get(Integer.parseInt(wsUDF_Char15));
				if(!"".equals(csvwsUDF_Char15)){
					wsForm.setUdfName23(csvwsUDF_Char15);
				}else{
					wsForm.setUdfName23(null);
				}
			}
			String wsUDF_Char16 = cif.getUdfName24();
			if(wsUDF_Char16!=null && !"-1".equals(wsUDF_Char16)){
				String csvwsUDF_Char16 = (String)data.get(Integer.parseInt(wsUDF_Char16));
				if(!"".equals(csvwsUDF_Char16)){
					wsForm.setUdfName24(csvwsUDF_Char16);
				}else{
					wsForm.setUdfName24(null);
				}
			}
			String wsUDF_Char17 = cif.getUdfName25();
			if(wsUDF_Char17!=null && !"-1".equals(wsUDF_Char17)){
				String csvwsUDF_Char17 = (String)data.get(Integer.parseInt(wsUDF_Char17));
				if(!"".equals(csvwsUDF_Char17)){
					wsForm.setUdfName25(csvwsUDF_Char17);
				}else{
					wsForm.setUdfName25(null);
				}
			}
			String wsUDF_Char18 = cif.getUdfName26();
			if(wsUDF_Char18!=null && !"-1".equals(wsUDF_Char18)){
				String csvwsUDF_Char18 = (String)data.get(Integer.parseInt(wsUDF_Char18));
				if(!"".equals(csvwsUDF_Char18)){
					wsForm.setUdfName26(csvwsUDF_Char18);
				}else{
					wsForm.setUdfName26(null);
				}
			}
			String wsUDF_Char19 = cif.getUdfName27();
			if(wsUDF_Char19!=null && !"-1".equals(wsUDF_Char19)){
				String csvwsUDF_Char19 = (String)data.get(Integer.parseInt(wsUDF_Char19));
				if(!"".equals(csvwsUDF_Char19)){
					wsForm.setUdfName27(csvwsUDF_Char19);
				}else{
					wsForm.setUdfName27(null);
				}
			}
			String wsUDF_Char20 = cif.getUdfName28();
			if(wsUDF_Char20!=null && !"-1".equals(wsUDF_Char20)){
				String csvwsUDF_Char20 = (String)data.get(Integer.parseInt(wsUDF_Char20));
				if(!"".equals(csvwsUDF_Char20)){
					wsForm.setUdfName28(csvwsUDF_Char20);
				}else{
					wsForm.setUdfName28(null);
				}
			}
			String wsUDF_Char21 = cif.getUdfName29();
			if(wsUDF_Char21!=null && !"-1".equals(wsUDF_Char21)){
				String csvwsUDF_Char21 = (String)data.get(Integer.parseInt(wsUDF_Char21));
				if(!"".equals(csvwsUDF_Char21)){
					wsForm.setUdfName29(csvwsUDF_Char21);
				}else{
					wsForm.setUdfName29(null);
				}
			}
			String wsUDF_Char22 = cif.getUdfName30();
			if(wsUDF_Char22!=null && !"-1".equals(wsUDF_Char22)){
				String csvwsUDF_Char22 = (String)data.get(Integer.parseInt(wsUDF_Char22));
				if(!"".equals(csvwsUDF_Char22)){
					wsForm.setUdfName30(csvwsUDF_Char22);
				}else{
					wsForm.setUdfName30(null);
				}
			}
			String wsUDF_Char23 = cif.getUdfName31();
			if(wsUDF_Char23!=null && !"-1".equals(wsUDF_Char23)){
				String csvwsUDF_Char23 = (String)data.get(Integer.parseInt(wsUDF_Char23));
				if(!"".equals(csvwsUDF_Char23)){
					wsForm.setUdfName31(csvwsUDF_Char23);
				}else{
					wsForm.setUdfName31(null);
				}
			}
			String wsUDF_Char24 = cif.getUdfName32();
			if(wsUDF_Char24!=null && !"-1".equals(wsUDF_Char24)){
				String csvwsUDF_Char24 = (String)data.get(Integer.parseInt(wsUDF_Char24));
				if(!"".equals(csvwsUDF_Char24)){
					wsForm.setUdfName32(csvwsUDF_Char24);
				}else{
					wsForm.setUdfName32(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE5 = cif.getUdfName33();
			if(wsUDF_DATE5!=null && !"-1".equals(wsUDF_DATE5)){
				String csvwsUDF_DATE5 = (String)data.get(Integer.parseInt(wsUDF_DATE5));
				if(!"".equals(csvwsUDF_DATE5)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE5); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE5 = sdfDestination.format(date);
					wsForm.setUdfName33(csvwsUDF_DATE5);
				}else{
					wsForm.setUdfName33(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE6 = cif.getUdfName34();
			if(wsUDF_DATE6!=null && !"-1".equals(wsUDF_DATE6)){
				String csvwsUDF_DATE6 = (String)data.get(Integer.parseInt(wsUDF_DATE6));
				if(!"".equals(csvwsUDF_DATE6)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE6); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE6 = sdfDestination.format(date);
					wsForm.setUdfName34(csvwsUDF_DATE6);
				}else{
					wsForm.setUdfName34(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE7 = cif.getUdfName35();
			if(wsUDF_DATE7!=null && !"-1".equals(wsUDF_DATE7)){
				String csvwsUDF_DATE7 = (String)data.get(Integer.parseInt(wsUDF_DATE7));
				if(!"".equals(csvwsUDF_DATE7)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE7); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE7 = sdfDestination.format(date);
					wsForm.setUdfName35(csvwsUDF_DATE7);
				}else{
					wsForm.setUdfName35(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE8 = cif.getUdfName36();
			if(wsUDF_DATE8!=null && !"-1".equals(wsUDF_DATE8)){
				String csvwsUDF_DATE8 = (String)data.get(Integer.parseInt(wsUDF_DATE8));
				if(!"".equals(csvwsUDF_DATE8)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE8); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE8 = sdfDestination.format(date);
					wsForm.setUdfName36(csvwsUDF_DATE8);
				}else{
					wsForm.setUdfName36(null);
				}
			}
			String wsUDF_Long5 = cif.getUdfName37();
			if(wsUDF_Long5!=null && !"-1".equals(wsUDF_Long5)){
				String csvwsUDF_Long5 = (String)data.get(Integer.parseInt(wsUDF_Long5));
				if(!"".equals(csvwsUDF_Long5)){
					wsForm.setUdfName37(csvwsUDF_Long5);
				}else{
					wsForm.setUdfName37(null);
				}
			}
			String wsUDF_Long6 = cif.getUdfName38();
			if(wsUDF_Long6!=null && !"-1".equals(wsUDF_Long6)){
				String csvwsUDF_Long6 = (String)data.get(Integer.parseInt(wsUDF_Long6));
				if(!"".equals(csvwsUDF_Long6)){
					wsForm.setUdfName38(csvwsUDF_Long6);
				}else{
					wsForm.setUdfName38(null);
				}
			}
			String wsUDF_Long7 = cif.getUdfName39();
			if(wsUDF_Long7!=null && !"-1".equals(wsUDF_Long7)){
				String csvwsUDF_Long7 = (String)data.get(Integer.parseInt(wsUDF_Long7));
				if(!"".equals(csvwsUDF_Long7)){
					wsForm.setUdfName39(csvwsUDF_Long7);
				}else{
					wsForm.setUdfName39(null);
				}
			}
			String wsUDF_Long8 = cif.getUdfName40();
			if(wsUDF_Long8!=null && !"-1".equals(wsUDF_Long8)){
				String csvwsUDF_Long8 = (String)data.get(Integer.parseInt(wsUDF_Long8));
				if(!"".equals(csvwsUDF_Long8)){
					wsForm.setUdfName40(csvwsUDF_Long8);
				}else{
					wsForm.setUdfName40(null);
				}
			}
			String wsUDF_Long9 = cif.getUdfName41();
			if(wsUDF_Long9!=null && !"-1".equals(wsUDF_Long9)){
				String csvwsUDF_Long9 = (String)data.get(Integer.parseInt(wsUDF_Long9));
				if(!"".equals(csvwsUDF_Long9)){
					wsForm.setUdfName41(csvwsUDF_Long9);
				}else{
					wsForm.setUdfName41(null);
				}
			}
			String wsUDF_Long10 = cif.getUdfName42();
			if(wsUDF_Long10!=null && !"-1".equals(wsUDF_Long10)){
				String csvwsUDF_Long10 = (String)data.get(Integer.parseInt(wsUDF_Long10));
				if(!"".equals(csvwsUDF_Long10)){
					wsForm.setUdfName42(csvwsUDF_Long10);
				}else{
					wsForm.setUdfName42(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE9 = cif.getUdfName43();
			if(wsUDF_DATE9!=null && !"-1".equals(wsUDF_DATE9)){
				String csvwsUDF_DATE9 = (String)data.get(Integer.parseInt(wsUDF_DATE9));
				if(!"".equals(csvwsUDF_DATE9)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE9); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE9 = sdfDestination.format(date);
					wsForm.setUdfName43(csvwsUDF_DATE9);
				}else{
					wsForm.setUdfName43(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE10 = cif.getUdfName44();
			if(wsUDF_DATE10!=null && !"-1".equals(wsUDF_DATE10)){
				String csvwsUDF_DATE10 = (String)data.get(Integer.parseInt(wsUDF_DATE10));
				if(!"".equals(csvwsUDF_DATE10)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE10); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE10 = sdfDestination.format(date);
					wsForm.setUdfName44(csvwsUDF_DATE10);
				}else{
					wsForm.setUdfName44(null);
				}
			}
			
			//For getting values of Asset details 
			
			String assetUDF_Long1 = cif.getAssetudfName1();
			// From here the asset-level UDFs of the same row are copied onto the workstation form,
			// with the same rules and date fields.
			if(assetUDF_Long1!=null && !"-1".equals(assetUDF_Long1)){
				String csvassetUDF_Long1 = (String)data.get(Integer.parseInt(assetUDF_Long1));
				if(!"".equals(csvassetUDF_Long1)){
					wsForm.setAssetudfName1(csvassetUDF_Long1);
				}else{
					wsForm.setAssetudfName1(null);
				}
			}
			String assetUDF_Long2 = cif.getAssetudfName2();
			if(assetUDF_Long2!=null && !"-1".equals(assetUDF_Long2)){
				String csvassetUDF_Long2 = (String)data.get(Integer.parseInt(assetUDF_Long2));
				if(!"".equals(csvassetUDF_Long2)){
					wsForm.setAssetudfName2(csvassetUDF_Long2);
				}else{
					wsForm.setAssetudfName2(null);
				}
			}
			String assetUDF_Char1 = cif.getAssetudfName3();
			if(assetUDF_Char1!=null && !"-1".equals(assetUDF_Char1)){
				String csvassetUDF_Char1 = (String)data.get(Integer.parseInt(assetUDF_Char1));
				if(!"".equals(csvassetUDF_Char1)){
					wsForm.setAssetudfName3(csvassetUDF_Char1);
				}else{
					wsForm.setAssetudfName3(null);
				}
			}
			String assetUDF_Char2 = cif.getAssetudfName4();
			if(assetUDF_Char2!=null && !"-1".equals(assetUDF_Char2)){
				String csvassetUDF_Char2 = (String)data.get(Integer.parseInt(assetUDF_Char2));
				if(!"".equals(csvassetUDF_Char2)){
					wsForm.setAssetudfName4(csvassetUDF_Char2);
				}else{
					wsForm.setAssetudfName4(null);
				}
			}
			String assetUDF_Char3 = cif.getAssetudfName5();
			if(assetUDF_Char3!=null && !"-1".equals(assetUDF_Char3)){
				String csvassetUDF_Char3 = (String)data.get(Integer.parseInt(assetUDF_Char3));
				if(!"".equals(csvassetUDF_Char3)){
					wsForm.setAssetudfName5(csvassetUDF_Char3);
				}else{
					wsForm.setAssetudfName5(null);
				}
			}
			String assetUDF_Char4 = cif.getAssetudfName6();
			if(assetUDF_Char4!=null && !"-1".equals(assetUDF_Char4)){
				String csvassetUDF_Char4 = (String)data.get(Integer.parseInt(assetUDF_Char4));
				if(!"".equals(csvassetUDF_Char4)){
					wsForm.setAssetudfName6(csvassetUDF_Char4);
				}else{
					wsForm.setAssetudfName6(null);
				}
			}
			String assetUDF_Char5 = cif.getAssetudfName7();
			if(assetUDF_Char5!=null && !"-1".equals(assetUDF_Char5)){
				String csvassetUDF_Char5 = (String)data.get(Integer.parseInt(assetUDF_Char5));
				if(!"".equals(csvassetUDF_Char5)){
					wsForm.setAssetudfName7(csvassetUDF_Char5);
				}else{
					wsForm.setAssetudfName7(null);
				}
			}
			String assetUDF_Char6 = cif.getAssetudfName8();
			if(assetUDF_Char6!=null && !"-1".equals(assetUDF_Char6)){
				String csvassetUDF_Char6 = (String)data.get(Integer.parseInt(assetUDF_Char6));
				if(!"".equals(csvassetUDF_Char6)){
					wsForm.setAssetudfName8(csvassetUDF_Char6);
				}else{
					wsForm.setAssetudfName8(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE1 = cif.getAssetudfName9();
			if(assetUDF_DATE1!=null && !"-1".equals(assetUDF_DATE1)){
				String csvassetUDF_DATE1 = (String)data.get(Integer.parseInt(assetUDF_DATE1));
				if(!"".equals(csvassetUDF_DATE1)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE1); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE1 = sdfDestination.format(date);
					wsForm.setAssetudfName9(csvassetUDF_DATE1);
				}else{
					wsForm.setAssetudfName9(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE2 = cif.getAssetudfName10();
			if(assetUDF_DATE2!=null && !"-1".equals(assetUDF_DATE2)){
				String csvassetUDF_DATE2 = (String)data.get(Integer.parseInt(assetUDF_DATE2));
				if(!"".equals(csvassetUDF_DATE2)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE2); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE2 = sdfDestination.format(date);
					wsForm.setAssetudfName10(csvassetUDF_DATE2);
				}else{
					wsForm.setAssetudfName10(null);
				}
			}
			String assetUDF_Long3 = cif.getAssetudfName11();
			if(assetUDF_Long3!=null && !"-1".equals(assetUDF_Long3)){
				String csvassetUDF_Long3 = (String)data.get(Integer.parseInt(assetUDF_Long3));
				if(!"".equals(csvassetUDF_Long3)){
					wsForm.setAssetudfName11(csvassetUDF_Long3);
				}else{
					wsForm.setAssetudfName11(null);
				}
			}
			String assetUDF_Long4 = cif.getAssetudfName12();
			if(assetUDF_Long4!=null && !"-1".equals(assetUDF_Long4)){
				String csvassetUDF_Long4 = (String)data.get(Integer.parseInt(assetUDF_Long4));
				if(!"".equals(csvassetUDF_Long4)){
					wsForm.setAssetudfName12(csvassetUDF_Long4);
				}else{
					wsForm.setAssetudfName12(null);
				}
			}
			String assetUDF_Char7 = cif.getAssetudfName13();
			if(assetUDF_Char7!=null && !"-1".equals(assetUDF_Char7)){
				String csvassetUDF_Char7 = (String)data.get(Integer.parseInt(assetUDF_Char7));
				if(!"".equals(csvassetUDF_Char7)){
					wsForm.setAssetudfName13(csvassetUDF_Char7);
				}else{
					wsForm.setAssetudfName13(null);
				}
			}
			String assetUDF_Char8 = cif.getAssetudfName14();
			if(assetUDF_Char8!=null && !"-1".equals(assetUDF_Char8)){
				String csvassetUDF_Char8 = (String)data.get(Integer.parseInt(assetUDF_Char8));
				if(!"".equals(csvassetUDF_Char8)){
					wsForm.setAssetudfName14(csvassetUDF_Char8);
				}else{
					wsForm.setAssetudfName14(null);
				}
			}
			String assetUDF_Char9 = cif.getAssetudfName15();
			if(assetUDF_Char9!=null && !"-1".equals(assetUDF_Char9)){
				String csvassetUDF_Char9 = (String)data.get(Integer.parseInt(assetUDF_Char9));
				if(!"".equals(csvassetUDF_Char9)){
					wsForm.setAssetudfName15(csvassetUDF_Char9);
				}else{
					wsForm.setAssetudfName15(null);
				}
			}
			String assetUDF_Char10 = cif.getAssetudfName16();
			if(assetUDF_Char10!=null && !"-1".equals(assetUDF_Char10)){
				String csvassetUDF_Char10 = (String)data.get(Integer.parseInt(assetUDF_Char10));
				if(!"".equals(csvassetUDF_Char10)){
					wsForm.setAssetudfName16(csvassetUDF_Char10);
				}else{
					wsForm.setAssetudfName16(null);
				}
			}
			String assetUDF_Char11 = cif.getAssetudfName17();
			if(assetUDF_Char11!=null && !"-1".equals(assetUDF_Char11)){
				String csvassetUDF_Char11 = (String)data.get(Integer.parseInt(assetUDF_Char11));
				if(!"".equals(csvassetUDF_Char11)){
					wsForm.setAssetudfName17(csvassetUDF_Char11);
				}else{
					wsForm.setAssetudfName17(null);
				}
			}
			String assetUDF_Char12 = cif.getAssetudfName18();
			if(assetUDF_Char12!=null && !"-1".equals(assetUDF_Char12)){
				String csvassetUDF_Char12 = (String)data.get(Integer.parseInt(assetUDF_Char12));
				if(!"".equals(csvassetUDF_Char12)){
					wsForm.setAssetudfName18(csvassetUDF_Char12);
				}else{
					wsForm.setAssetudfName18(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE3 = cif.getAssetudfName19();
			if(assetUDF_DATE3!=null && !"-1".equals(assetUDF_DATE3)){
				String csvassetUDF_DATE3 = (String)data.get(Integer.parseInt(assetUDF_DATE3));
				if(!"".equals(csvassetUDF_DATE3)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE3); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE3 = sdfDestination.format(date);
					wsForm.setAssetudfName19(csvassetUDF_DATE3);
				}else{
					wsForm.setAssetudfName19(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE4 = cif.getAssetudfName20();
			if(assetUDF_DATE4!=null && !"-1".equals(assetUDF_DATE4)){
				String csvassetUDF_DATE4 = (String)data.get(Integer.parseInt(assetUDF_DATE4));
				if(!"".equals(csvassetUDF_DATE4)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE4); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE4 = sdfDestination.format(date);
					wsForm.setAssetudfName20(csvassetUDF_DATE4);
				}else{
					wsForm.setAssetudfName20(null);
				}
			}
			String assetUDF_Char13 = cif.getAssetudfName21();
			if(assetUDF_Char13!=null && !"-1".equals(assetUDF_Char13)){
				String csvassetUDF_Char13 = (String)data.get(Integer.parseInt(assetUDF_Char13));
				if(!"".equals(csvassetUDF_Char13)){
					wsForm.setAssetudfName21(csvassetUDF_Char13);
				}else{
					wsForm.setAssetudfName21(null);
				}
			}
			String assetUDF_Char14 = cif.getAssetudfName22();
			if(assetUDF_Char14!=null && !"-1".equals(assetUDF_Char14)){
				String csvassetUDF_Char14 = (String)data.get(Integer.parseInt(assetUDF_Char14));
				if(!"".equals(csvassetUDF_Char14)){
					wsForm.setAssetudfName22(csvassetUDF_Char14);
				}else{
					wsForm.setAssetudfName22(null);
				}
			}
			String assetUDF_Char15 = cif.getAssetudfName23();
			if(assetUDF_Char15!=null && !"-1".equals(assetUDF_Char15)){
				String csvassetUDF_Char15 = (String)data.get(Integer.parseInt(assetUDF_Char15));
				if(!"".equals(csvassetUDF_Char15)){
					wsForm.setAssetudfName23(csvassetUDF_Char15);
				}else{
					wsForm.setAssetudfName23(null);
				}
			}
			String assetUDF_Char16 = cif.getAssetudfName24();
			if(assetUDF_Char16!=null && !"-1".equals(assetUDF_Char16)){
				String csvassetUDF_Char16 = (String)data.get(Integer.parseInt(assetUDF_Char16));
				if(!"".equals(csvassetUDF_Char16)){
					wsForm.setAssetudfName24(csvassetUDF_Char16);
				}else{
					wsForm.setAssetudfName24(null);
				}
			}
			String assetUDF_Char17 = cif.getAssetudfName25();
			if(assetUDF_Char17!=null && !"-1".equals(assetUDF_Char17)){
				String csvassetUDF_Char17 = (String)data.get(Integer.parseInt(assetUDF_Char17));
				if(!"".equals(csvassetUDF_Char17)){
					wsForm.setAssetudfName25(csvassetUDF_Char17);
				}else{
					wsForm.setAssetudfName25(null);
				}
			}
			String assetUDF_Char18 = cif.getAssetudfName26();
			if(assetUDF_Char18!=null && !"-1".equals(assetUDF_Char18)){
				String csvassetUDF_Char18 = (String)data.get(Integer.parseInt(assetUDF_Char18));
				if(!"".equals(csvassetUDF_Char18)){
					wsForm.setAssetudfName26(csvassetUDF_Char18);
				}else{
					wsForm.setAssetudfName26(null);
				}
			}
			String assetUDF_Char19 = cif.getAssetudfName27();
			if(assetUDF_Char19!=null && !"-1".equals(assetUDF_Char19)){
				String csvassetUDF_Char19 = (String)data.get(Integer.parseInt(assetUDF_Char19));
				if(!"".equals(csvassetUDF_Char19)){
					wsForm.setAssetudfName27(csvassetUDF_Char19);
				}else{
					wsForm.setAssetudfName27(null);
				}
			}
			String assetUDF_Char20 = cif.getAssetudfName28();
			if(assetUDF_Char20!=null && !"-1".equals(assetUDF_Char20)){
				String csvassetUDF_Char20 = (String)data.get(Integer.parseInt(assetUDF_Char20));
				if(!"".equals(csvassetUDF_Char20)){
					wsForm.setAssetudfName28(csvassetUDF_Char20);
				}else{
					wsForm.setAssetudfName28(null);
				}
			}
			String assetUDF_Char21 = cif.getAssetudfName29();
			if(assetUDF_Char21!=null && !"-1".equals(assetUDF_Char21)){
				String csvassetUDF_Char21 = (String)data.get(Integer.parseInt(assetUDF_Char21));
				if(!"".equals(csvassetUDF_Char21)){
					wsForm.setAssetudfName29(csvassetUDF_Char21);
				}else{
					wsForm.setAssetudfName29(null);
				}
			}
			String assetUDF_Char22 = cif.getAssetudfName30();
			if(assetUDF_Char22!=null && !"-1".equals(assetUDF_Char22)){
				String csvassetUDF_Char22 = (String)data.get(Integer.parseInt(assetUDF_Char22));
				if(!"".equals(csvassetUDF_Char22)){
					wsForm.setAssetudfName30(csvassetUDF_Char22);
				}else{
					wsForm.setAssetudfName30(null);
				}
			}
			String assetUDF_Char23 = cif.getAssetudfName31();
			if(assetUDF_Char23!=null && !"-1".equals(assetUDF_Char23)){
				String csvassetUDF_Char23 = (String)data.get(Integer.parseInt(assetUDF_Char23));
				if(!"".equals(csvassetUDF_Char23)){
					wsForm.setAssetudfName31(csvassetUDF_Char23);
				}else{
					wsForm.setAssetudfName31(null);
				}
			}
			String assetUDF_Char24 = cif.getAssetudfName32();
			if(assetUDF_Char24!=null && !"-1".equals(assetUDF_Char24)){
				String csvassetUDF_Char24 = (String)data.get(Integer.parseInt(assetUDF_Char24));
				if(!"".equals(csvassetUDF_Char24)){
					wsForm.setAssetudfName32(csvassetUDF_Char24);
				}else{
					wsForm.setAssetudfName32(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE5 = cif.getAssetudfName33();
			if(assetUDF_DATE5!=null && !"-1".equals(assetUDF_DATE5)){
				String csvassetUDF_DATE5 = (String)data.get(Integer.parseInt(assetUDF_DATE5));
				if(!"".equals(csvassetUDF_DATE5)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE5); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE5 = sdfDestination.format(date);
					wsForm.setAssetudfName33(csvassetUDF_DATE5);
				}else{
					wsForm.setAssetudfName33(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE6 = cif.getAssetudfName34();
			if(assetUDF_DATE6!=null && !"-1".equals(assetUDF_DATE6)){
				String csvassetUDF_DATE6 = (String)data.get(Integer.parseInt(assetUDF_DATE6));
				if(!"".equals(csvassetUDF_DATE6)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE6); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE6 = sdfDestination.format(date);
					wsForm.setAssetudfName34(csvassetUDF_DATE6);
				}else{
					wsForm.setAssetudfName34(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE7 = cif.getAssetudfName35();
			if(assetUDF_DATE7!=null && !"-1".equals(assetUDF_DATE7)){
				String csvassetUDF_DATE7 = (String)data.get(Integer.parseInt(assetUDF_DATE7));
				if(!"".equals(csvassetUDF_DATE7)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE7); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE7 = sdfDestination.format(date);
					wsForm.setAssetudfName35(csvassetUDF_DATE7);
				}else{
					wsForm.setAssetudfName35(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE8 = cif.getAssetudfName36();
			if(assetUDF_DATE8!=null && !"-1".equals(assetUDF_DATE8)){
				String csvassetUDF_DATE8 = (String)data.get(Integer.parseInt(assetUDF_DATE8));
				if(!"".equals(csvassetUDF_DATE8)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE8); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE8 = sdfDestination.format(date);
					wsForm.setAssetudfName36(csvassetUDF_DATE8);
				}else{
					wsForm.setAssetudfName36(null);
				}
			}
			String assetUDF_Long5 = cif.getAssetudfName37();
			if(assetUDF_Long5!=null && !"-1".equals(assetUDF_Long5)){
				String csvassetUDF_Long5 = (String)data.get(Integer.parseInt(assetUDF_Long5));
				if(!"".equals(csvassetUDF_Long5)){
					wsForm.setAssetudfName37(csvassetUDF_Long5);
				}else{
					wsForm.setAssetudfName37(null);
				}
			}
			String assetUDF_Long6 = cif.getAssetudfName38();
			if(assetUDF_Long6!=null && !"-1".equals(assetUDF_Long6)){
				String csvassetUDF_Long6 = (String)data.get(Integer.parseInt(assetUDF_Long6));
				if(!"".equals(csvassetUDF_Long6)){
					wsForm.setAssetudfName38(csvassetUDF_Long6);
				}else{
					wsForm.setAssetudfName38(null);
				}
			}
			String assetUDF_Long7 = cif.getAssetudfName39();
			if(assetUDF_Long7!=null && !"-1".equals(assetUDF_Long7)){
				String csvassetUDF_Long7 = (String)data.get(Integer.parseInt(assetUDF_Long7));
				if(!"".equals(csvassetUDF_Long7)){
					wsForm.setAssetudfName39(csvassetUDF_Long7);
				}else{
					wsForm.setAssetudfName39(null);
				}
			}
			String assetUDF_Long8 = cif.getAssetudfName40();
			if(assetUDF_Long8!=null && !"-1".equals(assetUDF_Long8)){
				String csvassetUDF_Long8 = (String)data.get(Integer.parseInt(assetUDF_Long8));
				if(!"".equals(csvassetUDF_Long8)){
					wsForm.setAssetudfName40(csvassetUDF_Long8);
				}else{
					wsForm.setAssetudfName40(null);
				}
			}
			String assetUDF_Long9 = cif.getAssetudfName41();
			if(assetUDF_Long9!=null && !"-1".equals(assetUDF_Long9)){
				String csvassetUDF_Long9 = (String)data.get(Integer.parseInt(assetUDF_Long9));
				if(!"".equals(csvassetUDF_Long9)){
					wsForm.setAssetudfName41(csvassetUDF_Long9);
				}else{
					wsForm.setAssetudfName41(null);
				}
			}
			String assetUDF_Long10 = cif.getAssetudfName42();
			if(assetUDF_Long10!=null && !"-1".equals(assetUDF_Long10)){
				String csvassetUDF_Long10 = (String)data.get(Integer.parseInt(assetUDF_Long10));
				if(!"".equals(csvassetUDF_Long10)){
					wsForm.setAssetudfName42(csvassetUDF_Long10);
				}else{
					wsForm.setAssetudfName42(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE9 = cif.getAssetudfName43();
			if(assetUDF_DATE9!=null && !"-1".equals(assetUDF_DATE9)){
				String csvassetUDF_DATE9 = (String)data.get(Integer.parseInt(assetUDF_DATE9));
				if(!"".equals(csvassetUDF_DATE9)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE9); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE9 = sdfDestination.format(date);
					wsForm.setAssetudfName43(csvassetUDF_DATE9);
				}else{
					wsForm.setAssetudfName43(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE10 = cif.getAssetudfName44();
			if(assetUDF_DATE10!=null && !"-1".equals(assetUDF_DATE10)){
				String csvassetUDF_DATE10 = (String)data.get(Integer.parseInt(assetUDF_DATE10));
				if(!"".equals(csvassetUDF_DATE10)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE10); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE10 = sdfDestination.format(date);
					wsForm.setAssetudfName44(csvassetUDF_DATE10);
				}else{
					wsForm.setAssetudfName44(null);
				}
			}
			// Any failure is printed and rethrown, so the caller marks the row as failed.
			return wsForm;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The asset's twin of updateWSUDFForm: the asset's additional fields (the import's assetudfName1..44 give their
	 * columns) go to the asset form's udfName1..44, by the same rules: "-1" is unmapped, an empty cell clears the
	 * field, and a date field (9, 10, 19, 20, 33 to 36, 43, 44) is turned from the chosen format to yyyy-MM-dd.
	 */
	private AssetDefForm updateAssetUDFForm(ImportCIForm cif, AssetDefForm assetForm, HttpServletRequest req, Vector data) throws Exception {
		// Each getter and setter is found by name through reflection, so ImportCIForm needs
		// getAssetudfName1 to getAssetudfName44 and AssetDefForm needs setUdfName1 to setUdfName44
		// taking a String. A missing method throws NoSuchMethodException, and the row fails.
		java.util.List<Integer> dateFields = java.util.Arrays.asList(9, 10, 19, 20, 33, 34, 35, 36, 43, 44);
		String dateFormat = cif.getDateFormat();
		for (int i = 1; i <= 44; i++) {
			String column = (String) ImportCIForm.class.getMethod("getAssetudfName" + i).invoke(cif);
			if (column != null && !"-1".equals(column)) {
				String value = (String) data.get(Integer.parseInt(column));
				if ("".equals(value)) {
					value = null;
				} else if (dateFields.contains(i)) {
					// Date fields are converted from the chosen format to yyyy-MM-dd; with
					// "dd-MM-yyyy", "05-03-2021" becomes "2021-03-05".
					value = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat(dateFormat).parse(value));
				}
				AssetDefForm.class.getMethod("setUdfName" + i, String.class).invoke(assetForm, value);
			}
		}
		return assetForm;
	}

   /**
    * Resolves the product type by name, creating it (and its CI type) when it does not exist,
    * and stores the matching CI type id in the form.
    */
   private Long getProductTypeId(String productType, HttpServletRequest req,ImportCIForm cif)throws Exception{
       // The name is matched among visible component types. A new type takes its resource type and
       // category from the request parameters, and a CI type is created from it. Either way the CI
       // type id is written to the shared ImportCIForm, so later rows see it.
       Long productTypeId=null;
       try{
           Criteria cri=new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), productType, 2,false);
           cri = cri.and(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), 0));
           DataObject tmpObj = DataAccessUtil.getInstance().get("ComponentType", cri);
    	   if(tmpObj.containsTable("ComponentType")) {
    		   productTypeId = (Long)tmpObj.getFirstRow("ComponentType").get("COMPONENTTYPEID");
    	   }
           
           if (productTypeId == null) {
               DataObject dObject1 = ResourcesUtil.getInstance().constructDataObject();
               Row tempRow = new Row("ComponentType");
               tempRow.set("COMPONENTTYPENAME", productType);
               String resourceType =req.getParameter("resourceType");
               String resourceCategory =req.getParameter("category");
               if(resourceType!=null) {
            	 tempRow.set("RESOURCETYPEID", new Long(resourceType));  
               }
               if(resourceCategory!=null) {
            	 tempRow.set("RESOURCECATEGORYID", new Long(resourceCategory));  
               }
               dObject1.addRow(tempRow);
               dObject1 = ResourcesUtil.getInstance().add(dObject1);
               Long ciTypeId = CMDBUtil.getInstance().createCITypeFormProductType(dObject1);
               cif.setCiTypeId(ciTypeId.toString());
               tempRow = dObject1.getFirstRow("ComponentType");
               productTypeId = (Long)tempRow.get("COMPONENTTYPEID");
           }
           else{
               Row ciTypeRow = DBUtilities.getInstance().getTheFirstRow("CIType",new Criteria(Column.getColumn("CIType", "MAPTO"), productTypeId, 0));
               cif.setCiTypeId(ciTypeRow.get("TYPEID").toString());
           }
           return productTypeId;
       }catch(Exception e){
           e.printStackTrace();
           throw e;
       }
   }

   	/**
   	 * Returns the COMPONENTID of the product with this name within the given product type, or
   	 * null.
   	 */
   	private Long getComponentID(String productName, Long productTypeId) throws Exception {
		Long compID = null;
		Column coln = Column.getColumn("ComponentDefinition", "COMPONENTNAME");
		Criteria cr = new Criteria ( coln, productName , 0, false );
		cr = cr.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeId, 0));
		compID = (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", cr, "COMPONENTID");
		return compID;
	}

   /**
    * Looks up the RESOURCEID by RESOURCENAME; the siteId argument plays no part in the query.
    */
   protected Long getAssetIdToUpdate(String strData,String siteId) throws Exception { 
  	 return (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), strData, 2, false), "RESOURCEID"); 
   }

	/**
	 * Imports the CI rows of the given CSV file (the first line is the header) and writes
	 * the failed rows to per-user CSV files. The CSV file is deleted afterwards.
	 */
	protected void importDataFromCSV(String csvfile, HttpServletRequest req, ImportCIForm sForm) throws Exception {
		// Each run overwrites the user's two failure files in the working directory, one with the
		// failed rows and one with numbered messages, which the failed-list download reads later.
		CSVReader reader = null;
		BufferedWriter failedRecords = null;
		BufferedWriter failedRecordsWithError = null;
		String reqIsWorkstation = req.getParameter("isWorkstation");
		String isAsset = req.getParameter("isAsset");
		
		Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
		try 
		{
			failedRecords = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedCI(s)list_" + loggedUserID + ".csv")), "UTF8"));
			failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File("failedCI(s)listwitherrors_" + loggedUserID + ".csv")), "UTF8"));
			
			reader = new CSVReader(new InputStreamReader(new FileInputStream(csvfile)), ',', '"', true, false);
			String row = null;
			if (row != null) {
				failedRecords.write(row+"\n");
				row = null;
			}
			int totalRecord = 0;
	        int failedRecord = 0;
			// The first line read is the header. It is counted but not imported, because every
			// handler call needs totalRecord above 1. An EOFException from the reader ends the
			// loop.
			while(true){
				Vector data = null;
				try{
					data = reader.getAllFieldsInLine();
					totalRecord++;
					// Rows are imported only when the form has a CI type id; otherwise they are
					// read and counted but nothing is stored.
					if (sForm.getCiTypeId() != null) {
						String dateFormat = sForm.getDateFormat();
						if ( reqIsWorkstation != null && "true".equals(reqIsWorkstation) ){
							if(totalRecord>1){
								// userRoleBaseCheck runs before each row's handler, and its
								// exceptions mark the row as failed like any other.
								CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
								this.addOrUpdateWSCI(sForm,data,loggedUserID,dateFormat,req, true);
							}
						}
						else if (isAsset != null && "true".equals(isAsset)) {
							if(totalRecord>1){
								CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
								this.addOrUpdateWSCI(sForm,data,loggedUserID,dateFormat,req, false);
				           }
						}
						else {
							if(totalRecord>1){
				        	   CSVAssetUtil.getInstance().userRoleBaseCheck(sForm, data, loggedUserID, req);
				               this.otherCIImportHandle(sForm, data, loggedUserID, dateFormat, req);
				        }
			              }
			            }
					}catch(EOFException eof){
						break;
					}catch(Exception ex){
						// A failed row is written to both files; the error file gets entries such
						// as "2) Invalid email Id" followed by the row. A read failure other than
						// end of file leaves data null, and an empty line is written.
						failedRecord++;
						ex.printStackTrace();
						row = this.getStringData(data);
						if (row != null) {
							failedRecords.write(row+"\n");
							failedRecordsWithError.write(failedRecord+") "+ex.getMessage()+"\n"+row+"\n");
						}
						row = null;
					}
				}
			reader.close();
			failedRecords.flush();
			failedRecordsWithError.flush();
			logger.log(Level.INFO, "the record="+totalRecord);
			// the header line is not a record
			totalRecord = totalRecord-1;
			req.setAttribute("totalRecords", new Long(totalRecord));
	  	  	req.setAttribute("successRecords", new Long(totalRecord-failedRecord));
	  	  	req.setAttribute("failedRecords",  new Long(failedRecord));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (failedRecords != null) {
				failedRecords.close();
			}
			if (failedRecordsWithError != null) {
				failedRecordsWithError.close();
			}
		}
		// The uploaded CSV is deleted after the import, whether the import succeeded or not.
		File deleteFile = new File(csvfile);
    	boolean fileDeleted = deleteFile.delete();
    	logger.log(Level.INFO, "The file got deleted : {0}", ""+fileDeleted);
	}

	/**
	 * Finds an active user by login name and domain, with "-" used when no domain is given, within
	 * the MDH user criteria. It returns an empty object when there is no match, and otherwise
	 * userId plus deptId and deptSiteId when a department row exists.
	 */
	private JSONObject getUserDetailsFromLoginName(String ownerLoginName, String ownerDomainName) throws Exception
	{
		JSONObject userDetails = new JSONObject();
		if(ownerLoginName!=null && !"".equals(ownerLoginName))
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
					
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			
			sq.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("AaaLogin", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, 1));
			sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1));
		
			Criteria ownerLoginNameCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), ownerLoginName, 2, false);
			if(ownerDomainName==null || "".equals(ownerDomainName))
			{
				ownerDomainName = "-";
			}
			Criteria ownerDomainNameCriteria = new Criteria(new Column("AaaLogin", "DOMAINNAME"), ownerDomainName, 2, false);
			Criteria ownerStatusCriteria = new Criteria(new Column("SDUser", "STATUS"), "ACTIVE", 2, false);
			ownerStatusCriteria = ownerStatusCriteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			Criteria finalCriteria = ownerLoginNameCriteria.and(ownerDomainNameCriteria).and(ownerStatusCriteria);
			
			sq.setCriteria(finalCriteria);
			DataObject userDetailsDO = DataAccessUtil.getInstance().get(sq);
			if(userDetailsDO!=null && userDetailsDO.containsTable("AaaLogin"))
			{
				Row aaaLoginRow = userDetailsDO.getFirstRow("AaaLogin");
				Long userId = (Long)aaaLoginRow.get("USER_ID");
				Long deptSiteId = null;
				Long deptId = null;
				
				userDetails.put("userId", userId);
							
				if(userId!=null)
				{
					if(userDetailsDO.containsTable("UserDepartment"))
					{
						Criteria userDepartmentCriteria = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, 0);
						Row userDepartmentRow = userDetailsDO.getRow("UserDepartment", userDepartmentCriteria);
						if(userDepartmentRow!=null)
						{
							deptId = (Long) userDepartmentRow.get("DEPTID");
							if(deptId!=null)
							{
								if(userDetailsDO.containsTable("DepartmentDefinition"))
								{
									Criteria departmentDefinitionCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0);
									Row departmentDefinitionRow = userDetailsDO.getRow("DepartmentDefinition", departmentDefinitionCriteria);
									if(departmentDefinitionRow!=null)
									{
										deptSiteId = (Long)departmentDefinitionRow.get("SITEID");
									}
								}
							}
						}
						// org.json's put with a null value removes the key, so a user without a
						// department has no deptId key and callers test with has().
						userDetails.put("deptId", deptId);
						userDetails.put("deptSiteId", deptSiteId);
					}
				}
			}
		}
		return userDetails;
	}

	/**
	 * Reads only the first line of the stream into a new Vector; the header names are offered for
	 * column mapping.
	 */
	private Vector getHeadersFromCSV(InputStream stream) throws Exception
	{
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		Vector headers = new Vector();
		headers.addAll(reader.getAllFieldsInLine());
		reader.close();
		return headers;
	}
}
