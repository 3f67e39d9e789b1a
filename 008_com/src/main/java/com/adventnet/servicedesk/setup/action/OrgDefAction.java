/*
 * Struts action that serves the organization settings page, and only to organization admins. On a
 * POST with mode=update, it writes the submitted name, description, postal address and contact
 * details into the organization DataObject. It can also store an uploaded logo image on disk, sets
 * the logo display flag in the SDOrgDetail row, and persists all of it in one update call. Whether
 * or not an update ran, it then reloads the stored organization data into the same form and
 * forwards to orgPage. getOrgDetailConfigDO supplies the SDOrgDetail data to both the save pass
 * and the reload pass.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.OrgDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.devlib.schmidt.imageinfo.ImageInfo;

public class OrgDefAction extends Action {

	private static Logger logger = Logger.getLogger(OrgDefAction.class.getName());

	private static final int BUF_LEN = 1024;

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Non-admins are redirected and null is returned, so Struts does no forward of its own and
		// nothing else in the request is read.
		if (!MDHSettings.getInstance().isOrganizationAdmin()) {
			response.sendRedirect("/jsp/AuthError.jsp");
			return null;
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		OrgDefForm orgForm = (OrgDefForm) form;
		String organizationName = orgForm.getOrganizationName();
		logger.log(Level.FINEST, "organizationName .. {0}", organizationName);
		String organizationDesc = orgForm.getOrganizationDesc();
		logger.log(Level.FINEST, "organizationDesc .. {0}", organizationDesc);
		String doorNumber = orgForm.getDoorNumber();
		logger.log(Level.FINEST, "doorNumber .. {0}", doorNumber);
		String street = orgForm.getStreet();
		logger.log(Level.FINEST, "street .. {0}", street);
		String landmark = orgForm.getLandmark();
		logger.log(Level.FINEST, "landmark .. {0}", landmark);
		String city = orgForm.getCity();
		logger.log(Level.FINEST, "city .. {0}", city);
		String postalCode = orgForm.getPostalCode();
		logger.log(Level.FINEST, "postalCode .. {0}", postalCode);
		String state = orgForm.getState();
		logger.log(Level.FINEST, "state .. {0}", state);
		String country = orgForm.getCountry();
		logger.log(Level.FINEST, "country .. {0}", country);
		String organizationEmail = orgForm.getOrganizationEmail();
		logger.log(Level.FINEST, "organizationEmail .. {0}", organizationEmail);
		String organizationPhone = orgForm.getOrganizationPhone();
		logger.log(Level.FINEST, "organizationPhone .. {0}", organizationPhone);
		String organizationFax = orgForm.getOrganizationFax();
		logger.log(Level.FINEST, "organizationFax .. {0}", organizationFax);
		String organizationUrl = orgForm.getOrganizationUrl();
		logger.log(Level.FINEST, "organizationUrl .. {0}", organizationUrl);
		String olSubmit = orgForm.getOrganizationLogoSubmit();
		boolean imageSelect = orgForm.getImageSelect();
		logger.log(Level.FINEST, "organizationLogoSubmit .. {0}", olSubmit);
		// Summary of every submitted value, built before any save; it reaches the common system
		// log only after the update call succeeds.
		StringBuffer orgBuf = new StringBuffer();
		orgBuf.append("Organizational Details ::");
		orgBuf.append("OrganizationName:" + organizationName + ",");
		orgBuf.append("Desc:" + organizationDesc + ",");
		orgBuf.append("Door No:" + doorNumber + ",");
		orgBuf.append("Street:" + street + ",");
		orgBuf.append("Landmark:" + landmark + ",");
		orgBuf.append("City:" + city + ",");
		orgBuf.append("PostalCode:" + postalCode + ",");
		orgBuf.append("State:" + state + ",");
		orgBuf.append("Country:" + country + ",");
		orgBuf.append("OrgEmai:" + organizationEmail + ",");
		orgBuf.append("OrgPhone:" + organizationPhone + ",");
		orgBuf.append("OrgFax:" + organizationFax + ",");
		orgBuf.append("OrgUrl:" + organizationUrl + ",");
		orgBuf.append("Logo:" + olSubmit + ",");
		orgBuf.append("IsImageSelect:" + imageSelect);
		String updateButton = orgForm.getUpdateButton();
		logger.log(Level.INFO, "updateButton : {0}", updateButton);
		String returnPage = "orgPage";
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
		// Only mode=update triggers a save; any other mode, or none, falls straight through to the
		// read-back below.
		if ("update".equals(request.getParameter("mode"))) { // No I18N
			// A mode=update request that is not a POST goes to the AuthError forward before
			// anything is changed.
			if (!"post".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			DataObject updateOrgDO = null;
			// Stays true unless the logo upload is rejected or fails to copy; it only decides
			// whether the success message is shown, since the other fields are saved either way.
			boolean imageImported = true;
			try {
				DataObject orgDO = ServiceDeskUtil.getInstance().getOrganizationDO();
				DataObject orgDetailConfig = getOrgDetailConfigDO();
				// The first SDOrgDetail row holds the logo display flag that is set further down.
				Row orgDetailRow = orgDetailConfig.getFirstRow("SDOrgDetail");
				// An empty organization DO, or one without SDOrganization, has nothing to update,
				// so only the nodata failure message is added.
				if (!orgDO.isEmpty() && orgDO.containsTable("SDOrganization")) {
					Row r_org = orgDO.getFirstRow("SDOrganization");
					r_org.set("NAME", organizationName);
					r_org.set("DESCRIPTION", organizationDesc);
					orgDO.updateRow(r_org);

					// Each related table follows the same pattern: reuse the first existing row or
					// create a new one, set its columns, then update or add it depending on
					// whether the table was already in the DO.
					Row r_address = null;
					if (orgDO.containsTable("AaaPostalAddress")) {
						r_address = orgDO.getFirstRow("AaaPostalAddress");
					} else {
						r_address = new Row("AaaPostalAddress");
					}
					r_address.set("DOOR_NO", doorNumber);
					r_address.set("STREET", street);
					r_address.set("CITY", city);
					r_address.set("LANDMARK", landmark);
					r_address.set("POSTALCODE", postalCode);
					r_address.set("STATE", state);
					r_address.set("COUNTRY", country);
					if (orgDO.containsTable("AaaPostalAddress")) {
						orgDO.updateRow(r_address);
					} else {
						orgDO.addRow(r_address);
					}

					Row r_org_address = null;
					if (orgDO.containsTable("SDOrgPostalAddr")) {
						r_org_address = orgDO.getFirstRow("SDOrgPostalAddr");
					} else {
						r_org_address = new Row("SDOrgPostalAddr");
					}
					// Copies ORG_ID and POSTALADDR_ID so this link row joins the organization row
					// to the address row.
					r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
					r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
					if (orgDO.containsTable("SDOrgPostalAddr")) {
						orgDO.updateRow(r_org_address);
					} else {
						orgDO.addRow(r_org_address);
					}

					Row r_contact = null;
					if (orgDO.containsTable("AaaContactInfo")) {
						r_contact = orgDO.getFirstRow("AaaContactInfo");
					} else {
						r_contact = new Row("AaaContactInfo");
					}
					r_contact.set("EMAILID", organizationEmail);
					r_contact.set("LANDLINE", organizationPhone);
					r_contact.set("FAX", organizationFax);
					r_contact.set("WEB_URL", organizationUrl);
					if (orgDO.containsTable("AaaContactInfo")) {
						orgDO.updateRow(r_contact);
					} else {
						orgDO.addRow(r_contact);
					}

					Row r_org_contact = null;
					if (orgDO.containsTable("SDOrgContactInfo")) {
						r_org_contact = orgDO.getFirstRow("SDOrgContactInfo");
					} else {
						r_org_contact = new Row("SDOrgContactInfo");
					}
					// Same linking as for the address, here joining the organization to its
					// contact info row through CONTACTINFO_ID.
					r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
					r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
					if (orgDO.containsTable("SDOrgContactInfo")) {
						orgDO.updateRow(r_org_contact);
					} else {
						orgDO.addRow(r_org_contact);
					}

					// A non-null logo submit value forces the display flag to true even if the
					// image is then rejected; without it the flag follows the imageSelect
					// checkbox.
					if (olSubmit != null) {
						// Files are read from the MULTIPART_FORM_REQUEST request attribute; when
						// it is absent no file is handled, but the flag still becomes true.
						if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
							ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
							// Only the first uploaded item is considered.
							UploadedFileItem uploadedFileItem = fileList.get(0);
							// An upload error is turned into a user-facing message through its
							// error code, and no file is written.
							if (uploadedFileItem.getException() != null) {
								imageImported = false;
								String errorMessage = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
								ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
							} else {
								ImageInfo imgInfo = new ImageInfo();
								logger.log(Level.FINE, " Inside Logo Submit .......... ");
								// The logo is always saved as CompanyLogo.gif in
								// custom/customimages under the root directory, whatever its real
								// format.
								String fileName = SDDataManager.getInstance().getRootDir() + File.separator + "custom" + File.separator + "customimages" + File.separator
										+ "CompanyLogo.gif";
								logger.log(Level.FINE, "Path.................:" + fileName + File.separator);
								InputStream stream = uploadedFileItem.getDiskFileItem().getInputStream();
								logger.log(Level.FINE, "Stream.................:" + stream);
								imgInfo.setInput(stream);
								// ImageInfo reads the stream header; check() returns false for
								// content it does not recognize as an image, which gives the
								// invalid format message.
								boolean imgTest = imgInfo.check();
								if (imgTest) {
									String format = imgInfo.getFormatName();
									String mime = imgInfo.getMimeType();
									int height = imgInfo.getHeight();
									int width = imgInfo.getWidth();
									logger.log(Level.FINE, "Format : {0} \n MimeType : {1}\t\n Width : {2} \n Height : {3}", new Object[] { format, mime, width, height });
									stream.close();
									// Only png, jpeg and gif are kept, compared
									// case-insensitively; any other format ImageInfo recognizes is
									// rejected with the invalid format message.
									if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("gif")) {
										// The current logo is deleted before the copy; a failed
										// copy sets imageImported to false and adds the not-moved
										// message.
										new File(fileName).delete();
										try {
											FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(fileName));
										} catch (Exception e) {
											e.printStackTrace();
											imageImported = false;
											ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved"), false);
										}
									} else {
										imageImported = false;
										logger.log(Level.FINE, "not an accepted image format");
										ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"), false);
									}

								} else {
									imageImported = false;
									logger.log(Level.FINE, "Invalid image file format");
									ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"), false);
								}
							}
						}
						orgDetailRow.set("DISPLAYLOGOINPO", Boolean.TRUE);
					} else {
						orgDetailRow.set("DISPLAYLOGOINPO", Boolean.valueOf(imageSelect));
					}

					// The flag change is recorded in the config DO and then merged into the
					// organization DO, so the single update call below persists both.
					orgDetailConfig.updateRow(orgDetailRow);
					orgDO.merge(orgDetailConfig);

					// All updated and added rows are stored together; an exception here goes to
					// the catch below, which shows the default error.
					updateOrgDO = ResourcesUtil.getInstance().update(orgDO);
					if (imageImported) {
						ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.success"));
					}

					// Written only after the update call returns, carrying the summary built at
					// the start.
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Settings", orgBuf.toString(), "", 2, 2);
				} else {
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"), false);
				}
			} catch (Exception e) {
				// A failure anywhere in the save path is logged, shown as the default failure
				// message and written to the system log, and the method then still continues to
				// the read-back.
				logger.log(Level.SEVERE, "Exception while adding the Organization : ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"), true);
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Settings", "Exception while adding the Organization : ", e.toString(), 1, 2);
			}
		}
		// Read-back runs for every request past the admin and POST checks, including after an
		// update, so the form shows stored values rather than the submitted ones.
		try {
			DataObject orgDO = ServiceDeskUtil.getInstance().getOrganizationDO();
			DataObject orgDetailConfig = getOrgDetailConfigDO();
			Row orgDetailConfigRow = orgDetailConfig.getFirstRow("SDOrgDetail");
			if (!orgDO.isEmpty() && orgDO.containsTable("SDOrganization")) {
				Row r_org = orgDO.getFirstRow("SDOrganization");
				orgForm.setOrganizationName((String) r_org.get("NAME"));
				orgForm.setOrganizationDesc((String) r_org.get("DESCRIPTION"));

				if (orgDO.containsTable("AaaPostalAddress")) {
					Row r_address = orgDO.getFirstRow("AaaPostalAddress"); // No I18N
					orgForm.setDoorNumber((String) r_address.get("DOOR_NO"));
					orgForm.setStreet((String) r_address.get("STREET"));
					orgForm.setCity((String) r_address.get("CITY"));
					orgForm.setLandmark((String) r_address.get("LANDMARK"));
					orgForm.setPostalCode((String) r_address.get("POSTALCODE"));
					orgForm.setState((String) r_address.get("STATE"));
					orgForm.setCountry((String) r_address.get("COUNTRY"));
				}
				if (orgDO.containsTable("AaaContactInfo")) {
					Row r_contact = orgDO.getFirstRow("AaaContactInfo"); // No I18N
					orgForm.setOrganizationEmail((String) r_contact.get("EMAILID"));
					orgForm.setOrganizationPhone((String) r_contact.get("LANDLINE"));
					orgForm.setOrganizationFax((String) r_contact.get("FAX"));
					orgForm.setOrganizationUrl((String) r_contact.get("WEB_URL"));
					// The display flag is copied only inside the contact info branch, so without
					// AaaContactInfo the form keeps whatever imageSelect it already had.
					orgForm.setImageSelect((Boolean) orgDetailConfigRow.get("DISPLAYLOGOINPO"));
				}
				// This path is relative to the working directory, unlike the root-directory path
				// used when saving; isImagePresent is set only if a file exists here.
				String fileName = ".." + File.separator + "custom" + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
				File file = new File(fileName);
				if (file.exists()) {
					request.setAttribute("isImagePresent", "true");
				}
			} else {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"), false);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding the Organization : ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"), true);
		}
		// Every path that gets past the admin and POST checks ends here with showWizard set and
		// the orgPage forward.
		request.setAttribute("showWizard", "true");
		return mapping.findForward(returnPage);
	}

	/**
	 * Fetches the SDOrgDetail table with null criteria, so no filter is applied; both callers use
	 * only its first row.
	 */
	private DataObject getOrgDetailConfigDO() throws Exception {

		List list = new ArrayList();
		list.add("SDOrgDetail");
		DataObject orgDetailConfigDO = DataAccessUtil.getInstance().get(list, (Criteria) null);
		return orgDetailConfigDO;
	}
}
