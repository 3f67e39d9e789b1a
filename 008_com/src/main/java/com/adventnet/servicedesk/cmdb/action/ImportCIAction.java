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

// Handles the request flow for importing configuration items: it resolves the CI type and tab,
// parses uploaded CSV headers, serves failed-item lists, runs the import, and picks the forward path.
public class ImportCIAction extends Action {
	private Logger logger = Logger.getLogger(ImportCIAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		logger.log(Level.INFO, "Form passed is : {0}", form);
		String from = req.getParameter("from");
		boolean canAllowUser = ((ServiceDeskUtil.getInstance().isCMDBEnabled(req)
				|| ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")));
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
		if (isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) {
			canAllowUser = true;
		}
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
			if (!"assetImport".equals(from) || "assetImport".equals(from) && resourceType == null
					|| "assetImport".equals(from) && resourceType != null
							&& (resourceType.equals("0") || resourceType.equals("4"))) {
				ciTypeId = sForm.getCiType();
				if (ciTypeId == null) {
					ciTypeId = req.getParameter("ciTypeId");
					sForm.setCiTypeId(ciTypeId);
				}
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
				if (ciTypeId != null && !"null".equals(ciTypeId)) {
					req.setAttribute("CITYPEID", ciTypeId);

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
			if ("parseCSVHeader".equals(operation) && ((sdautil.isUserPermitted(req, "CreateInventoryWS")
					|| sdautil.isUserPermitted(req, "ModifyInventoryWS")) || ("esmDirectory".equals(from)
							&& MDHSettings.getInstance().isOrganizationAdmin()))) {
				String fileName = "";
				String filePath = "";
				if (req.getAttribute("MULTIPART_FORM_REQUEST") != null) {
					ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) req
							.getAttribute("MULTIPART_FORM_REQUEST");
					UploadedFileItem uploadedFileItem = fileList.get(0);
					if (uploadedFileItem.getException() != null) {
						String str = AttachmentUtil.getInstance()
								.getErrorMessage(uploadedFileItem.getException().getErrorCode());
						req.setAttribute("operation_failed", str);
						logger.log(Level.SEVERE,
								"Restricted due to largefilesize or restricted file extention/contenttype");
					} else {
						fileName = uploadedFileItem.getFileName();
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						filePath = new StringBuffer().append(".").append(File.separator).append("Attachments")
								.append(File.separator).append(userId.toString()).append(File.separator).append("csv")
								.append(File.separator).toString();
						File dir = new File(filePath);
						dir.mkdirs();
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
						Vector headers = getHeadersFromCSV(fis);
						req.setAttribute("headers", headers);
						req.setAttribute("headersLength", headers.size());
						String category = sForm.getCategory();
						Boolean isWorkStation = null;
						logger.log(Level.INFO, "the ws import=qweqweqw");
						if (ciTypeId != null) {
							isWorkStation = (CMDBUtil.getInstance()).isWSORServerType(new Long(ciTypeId));
							Boolean isAsset = (CMDBUtil.getInstance()).isAssetOrComponent(new Long(ciTypeId));
							req.setAttribute("isWorkstation", isWorkStation.toString());
							req.setAttribute("isAsset", isAsset.toString());

							Long componentIdTemp = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(new Long(ciTypeId));
							String resourceTypeTemp = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentIdTemp);
							String resourceCategory = AssetUtil.getInstance().getResourceCategoryForComponentTypeId(componentIdTemp);
							req.setAttribute("resourceCategory", resourceCategory);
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
				if ("esmDirectory".equals(from) && isMDHSetup && MDHSettings.getInstance().isOrganizationAdmin()) {
					if ("failedCI(s)list".equals(operation)) {
						operation = "failedlist";
					} else {
						operation = "failedlistwitherrors";
					}
				}
				InputStream is = new FileInputStream(file);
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
				Enumeration e = req.getParameterNames();
				while (e.hasMoreElements()) {
					column = (String) e.nextElement();
					selectedColumns.add(column);
				}
				String reqCITypeId = req.getParameter("ciTypeId");
				sForm.setCiTypeId(reqCITypeId);
				if (reqCITypeId != null && "null".equals(reqCITypeId)) {
					reqCITypeId = "null";
				} else {
					Long componentIdTemp = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(new Long(reqCITypeId));
					String resourceTypeTemp = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentIdTemp);
					if("Component".equals(resourceTypeTemp)){
						req.setAttribute("resourceType", "2");
					}
				}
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
				csvfile = SecurityUtil.getInstance().removeDirectoryTraversalChars(csvfile);
				csvfile = AttachmentUtil.getInstance().getTemporaryCSVPath(loggedUserID, csvfile);
				sForm.getDateFormat();
				sForm.setDataFromCSVFile(true);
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
		if ("showImportCIForm".equals(forward) || "parseCSVHeader".equals(forward)) {
			ActionForward af = mapping.findForward(forward);
			String path = af.getPath();
			if (ServiceDeskUtil.getInstance().isCMDBEnabled(req)|| MDHThreadLocal.isESMDirectory()) {
				from = "";
			} else if (from == null) {
				from = "assetImport";
			}
			path = (new StringBuilder()).append(path).append("?importFrom=").append(from).toString();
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

			if ("".equals(from)) {
				af = new ActionForward(path);
			}
			return af;
		}
		return mapping.findForward(forward);
	}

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
}
