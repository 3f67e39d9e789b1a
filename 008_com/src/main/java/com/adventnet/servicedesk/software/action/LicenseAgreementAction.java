/*
 * Serves the license agreement screens of the software module as a Struts action and picks its
 * work from the form's operation value. execute checks the help desk edition flag and the user's
 * create or modify permission. It then either puts attributes on the request and forwards to a
 * view named after the operation, or writes a plain text or XML body to the response and returns
 * null. The private helpers turn request parameters into Long arrays, run the site restriction
 * check on each license id where it applies, and pass the filled form to the agreement and license
 * factories. execute maps the factories' DataObjects or status codes to forwards or error
 * responses.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.LicenseAgreementFactory;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LicenseAgreementAction extends Action
{
	private Logger logger = Logger.getLogger(LicenseAgreementAction.class.getName());
	/**
	 * Separator used by fetchSoftwareLicenses to split the addedlicenses parameter.
	 */
	private String commaString = ",";
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping
	 * , org.apache.struts.action.ActionForm,
	 * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws Exception
	{
		// Every operation needs the help desk edition; otherwise AuthError is returned without the
		// form being read.
		if (MDHSettings.getInstance().isITHelpdesk())
		{
			// When the catch block below handles an exception, forward keeps its last value, which
			// is newagreement unless a branch had already changed it.
			String forward = "newagreement";
			try
			{
				req.setAttribute("tabName", (new SDResourceBundle(req)).getString("sdp.header.software"));
				LicenseAgreementForm formObj = (LicenseAgreementForm)form;
				SDAuthorizationUtil sdautil = ServiceDeskUtil.getSDAuthorizationUtil();
				String operation = formObj.getOperation();
				req.setAttribute("operation", operation);
				// Precedence groups this as (newagreement with create permission) or
				// (editagreement with modify permission). A user without the permission matches
				// none of the later branches and reaches the final else, so gets AuthError.
				if ("newagreement".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")
						|| "editagreement".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS"))
				{
					req.setAttribute("leftPanelView", "New Agreement");
					// Loads the dropdown data and the existing or default agreement values onto
					// the request before the form page is shown.
					formObj = constructViewForAgreementPage(req, formObj);
					forward = operation;
				}
				else if ("refreshlicenselist".equals(operation))
				{
					// The two license attributes are set only when the manufacturer has at least
					// one license that is not in an agreement.
					List licenses = new LicenseAgreementRepository()
							.getLicensesWithoutAgreement(formObj.getSoftwareManufacturer());
					if (licenses != null && licenses.size() > 0)
					{
						req.setAttribute("existinglicenses", licenses);
						req.setAttribute("licensesWOAgreement", Boolean.TRUE);
					}
					forward = operation;
				}
				else if ("addtoagreement".equals(operation))
				{
					Long agreementId = formObj.getAgreementId();
					// A null result means the ids passed the site check and went to the factory,
					// and the agreement id is then written as the plain text body. A non-null
					// result is the AuthError forward.
					ActionForward licenseadditionResult = addLicenseToAgreements(mapping, req, formObj);
					if (licenseadditionResult == null)
					{
						res.setContentType("text/plain");
						res.setCharacterEncoding("UTF-8");
						PrintWriter out = res.getWriter();
						out.print(agreementId);
						out.close();
						return null;
					}
					else
					{
						return licenseadditionResult;
					}
				}
				else if ("deleteLA".equals(operation))
				{
					// The factory's message is written as the body, and it is null when no
					// agreementId parameter was sent. Returning null tells Struts that the
					// response is already complete.
					String statusMessage = deleteLicenseAgreements(req, formObj);
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(statusMessage);
					out.close();
					return null;
				}
				else if ("createlicenses".equals(operation))
				{
					// createBulkLicenses merges the DataObjects of every license it added;
					// Do2XmlConverter writes that result to the response under the name data.
					DataObject dObject = createBulkLicenses(formObj, req);
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObject, res.getOutputStream(), "data", true);
					return null;
				}
				else if ("showLicenseSearchWindow".equals(operation))
				{
					req.setAttribute("swManufacturer", req.getParameter("swManufacturer"));
					forward = operation;
				}
				else if ("fetchsoftwarelicenses".equals(operation))
				{
					// fetchSoftwareLicenses sets technicianAllowed to the string false when a
					// license fails the site check, and that string is tested here to stop at
					// AuthError.
					fetchSoftwareLicenses(req);
					if ("false".equals(req.getAttribute("technicianAllowed")))
					{
						return mapping.findForward("AuthError");
					}
					forward = operation;
				}
				else if ("showlist".equals(operation))
				{
					// A missing expirydays parameter means 0. A non-numeric value makes
					// Long.valueOf throw, and the catch below turns that into a failure message.
					if (req.getParameter("expirydays") != null)
					{
						formObj.setExpirydays(Long.valueOf(req.getParameter("expirydays")));
						req.setAttribute("expirein", req.getParameter("expirydays"));
					}
					else
					{
						formObj.setExpirydays(0L);
						req.setAttribute("expirein", "0");
					}
					if (req.getParameter("mfgId") != null)
					{
						req.setAttribute("mfgId", req.getParameter("mfgId"));
					}
					req.setAttribute("leftPanelView", "License Agreements");
					forward = operation;
				}
				else if ("updateagreement".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS"))
				{
					// With restricted access, every searched license id must pass
					// AssetUtil.isUserAllowed for the current user. The first id that fails ends
					// the request with AuthError before the factory saves anything.
					if (formObj.getSearchedLicenseId() != null
							&& (ServiceDeskUtil.getInstance().isRestrictedAccess()))
					{
						Long[] licenseIds = formObj.getSearchedLicenseId();
						for (Long licenseId : licenseIds)
						{
							if (!AssetUtil.getInstance()
									.isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId))
							{
								req.setAttribute("technicianAllowed", "false");
								return mapping.findForward("AuthError");
							}
						}
					}
					// The factory reports its outcome through statusCode. Only SUCCESS goes on to
					// the view; every other code writes an error response and returns null.
					DataTransferObject dtObject = new LicenseAgreementFactory().updateLicenseAgreement(formObj);
					if (dtObject.statusCode == SoftwareConstants.SUCCESS)
					{
						DataObject dObject = dtObject.getDataObject();
						if (dObject.containsTable("LAAssociation"))
						{
							List licenseIds = new ArrayList(dObject.size("LAAssociation"));
							Iterator it = dObject.getRows("LAAssociation");
							while (it.hasNext())
							{
								licenseIds.add(((Row)it.next()).get("LICENSEID"));
							}
						}
					}
					else
					{
						if (dtObject.statusCode == SoftwareConstants.AGREEMENT_ALREADY_EXISTS)
						{
							// The localized already-exists message is sent with status 202.
							res.sendError(202, (new SDResourceBundle(req))
									.getString("sdp.license.agreement.alreadyexists"));
							return null;
						}
						else if (dtObject.statusCode == SoftwareConstants.ATTACHMENT_NOT_EXIST)
						{
							res.setContentType("text/plain");
							res.setCharacterEncoding("UTF-8");
							// The attachment failure is sent with status 203 and a plain text
							// body: the localized template, filled in with the factory's message.
							res.setStatus(203);
							PrintWriter out = res.getWriter();
							out.print((new SDResourceBundle(req)).getString("sdp.attachment.po.tempdir.failed",
									new String[] {dtObject.message}));
							out.close();
							return null;
						}
						else
						{
							res.sendError(202, dtObject.message);
							return null;
						}
					}
					// The details are reloaded using the agreement id already on the form.
					req.setAttribute("agreementDetails",
							new LicenseAgreementRepository().getLicenseAgreementDetails(formObj.getAgreementId()));
					forward = "viewagreement";
				}
				else if ("addagreement".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS"))
				{
					if (formObj.getSearchedLicenseId() != null
							&& (ServiceDeskUtil.getInstance().isRestrictedAccess()))
					{
						Long[] licenseIds = formObj.getSearchedLicenseId();
						for (Long licenseId : licenseIds)
						{
							if (!AssetUtil.getInstance()
									.isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId))
							{
								req.setAttribute("technicianAllowed", "false");
								return mapping.findForward("AuthError");
							}
						}
					}
					// Same permission and site checks as update, but guarded by create permission.
					DataTransferObject dtObject = new LicenseAgreementFactory().addLicenseAgreement(formObj);
					if (dtObject.statusCode == SoftwareConstants.SUCCESS)
					{
						DataObject dObject = dtObject.getDataObject();
						if (dObject.containsTable("LAAssociation"))
						{
							List licenseIds = new ArrayList(dObject.size("LAAssociation"));
							Iterator it = dObject.getRows("LAAssociation");
							while (it.hasNext())
							{
								licenseIds.add(((Row)it.next()).get("LICENSEID"));
							}
							// The ids of the licenses linked through the LAAssociation rows are
							// collected and passed to markExpiredLicenses.
							LicenseExpiryNotification.getInstance().markExpiredLicenses(licenseIds);
						}
						// The new agreement's id is read from the first LicenseAgreement row of
						// the saved DataObject.
						Long agreementId = (Long)dObject.getFirstRow("LicenseAgreement").get("AGREEMENTID");
						req.setAttribute("agreementDetails",
								new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId));
						forward = "viewagreement";
					}
					else
					{
						if (dtObject.statusCode == SoftwareConstants.AGREEMENT_ALREADY_EXISTS)
						{
							res.sendError(202, (new SDResourceBundle(req))
									.getString("sdp.license.agreement.alreadyexists"));
							return null;
						}
						else if (dtObject.statusCode == SoftwareConstants.ATTACHMENT_NOT_EXIST)
						{
							res.setContentType("text/plain");
							res.setCharacterEncoding("UTF-8");
							res.setStatus(203);
							PrintWriter out = res.getWriter();
							out.print((new SDResourceBundle(req)).getString("sdp.attachment.po.tempdir.failed",
									new String[] {dtObject.message}));
							out.close();
							return null;
						}
						else
						{
							res.sendError(202, dtObject.message);
							return null;
						}
					}
				}
				else if ("viewagreement".equals(operation))
				{
					if (req.getParameter("agreementId") != null)
					{
						// Without an agreementId parameter, forward stays newagreement; a
						// non-numeric value throws into the catch below.
						Long agreementId = new Long(req.getParameter("agreementId"));
						req.setAttribute("agreementDetails",
								new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId));
						forward = operation;
					}
				}
				else if ("printpreview".equalsIgnoreCase(operation))
				{
					// printpreview is matched ignoring case and is shown through the viewagreement
					// forward.
					if (req.getParameter("agreementId") != null)
					{
						Long agreementId = new Long(req.getParameter("agreementId"));
						req.setAttribute("agreementDetails",
								new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId));
						forward = "viewagreement";
					}
				}
				else
				{
					// Unknown operations end here, and so do permission-guarded operations whose
					// check failed.
					forward = "AuthError";
				}
			}
			catch (Exception e)
			{
				// Any exception from the branches above is logged with a localized message and
				// added as a failure message, and then the current forward is followed.
				String message = (new SDResourceBundle(req)).getString("sdp.asset.software.license.adderror");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(req, message, true);
			}
			return mapping.findForward(forward);
		}
		else
		{
			return mapping.findForward("AuthError");
		}
	}

	/**
	 * Converts every agreementId request parameter to a Long, stores the array on the form and
	 * returns the factory's message, or null when no such parameter is present. For agreementId=4
	 * and agreementId=9, the form receives {4, 9}. A non-numeric value throws
	 * NumberFormatException back to execute.
	 */
	private String deleteLicenseAgreements(HttpServletRequest req, LicenseAgreementForm formObj) throws Exception
	{
		String message = null;
		String[] tempAgreementIds = req.getParameterValues("agreementId");
		if (tempAgreementIds != null && tempAgreementIds.length > 0)
		{
			Long[] agreementIds = new Long[tempAgreementIds.length];
			int index = 0;
			for (String tempId : tempAgreementIds)
			{
				agreementIds[index++] = Long.valueOf(tempId);
			}
			formObj.setAgreementIds(agreementIds);
			DataTransferObject dtObject = new LicenseAgreementFactory().deleteLicenseAgreements(formObj);
			message = dtObject.message;
		}
		return message;
	}

	/**
	 * Splits the comma-separated licenseIds parameter, checks each id against the site
	 * restriction, stores the array on the form and asks the factory to link the licenses to the
	 * form's agreement. It returns the AuthError forward at the first denied id, otherwise null;
	 * for licenseIds=12,15 the form receives {12, 15}.
	 */
	private ActionForward addLicenseToAgreements(ActionMapping mapping, HttpServletRequest req, LicenseAgreementForm formObj) throws Exception
	{
		String[] tempLicenseIds = req.getParameter("licenseIds").split(",");
		if (tempLicenseIds != null)
		{
			Long[] licenseIds = new Long[tempLicenseIds.length];
			int index = 0;
			Boolean isSiteRestrictedUser = ServiceDeskUtil.getInstance().isRestrictedAccess();
			for (String tempId : tempLicenseIds)
			{
				// The check runs before the id is stored, so a denied id returns before the form's
				// license ids are set.
				if ((isSiteRestrictedUser && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(tempId))))
				{
					return mapping.findForward( "AuthError" );
				}
				licenseIds[index++] = Long.valueOf(tempId);
			}
			formObj.setLicenseIds(licenseIds);
			try{
				new LicenseAgreementFactory().addLicenseToAgreements(formObj);
			}catch(Exception exp)
			{
				exp.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Puts vendors, the organization name, software manufacturers and technicians on the request
	 * for the agreement form. It then loads the stored agreement for editagreement, or default
	 * additional field values otherwise, and finally lists licenses without an agreement for the
	 * chosen manufacturer.
	 */
	private LicenseAgreementForm constructViewForAgreementPage(HttpServletRequest req, LicenseAgreementForm formObj)
			throws Exception
	{
		String operation = formObj.getOperation();
		/* Setting values for dropdowns */
		req.setAttribute("vendorList", AssetUtil.getInstance().getAllVendor());
		req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
		DataObject manufacturerDO = new SoftwareRepository().getSoftwareManufacturerList();
		req.setAttribute("swmanufacturers", manufacturerDO.getRows("SoftwareManufacturer"));
		DataObject technicianDO = CommonAssetUtil.getInstance().getTechnicianList();
		// notifytousers is set only when the technician DataObject contains the AaaUser table.
		if (technicianDO.containsTable("AaaUser"))
		{
			req.setAttribute("notifytousers", technicianDO.getRows("AaaUser"));
		}
		if ("editagreement".equals(operation))
		{
			// For edit, the factory fills the form from the stored agreement, and its DataObject
			// is also exposed as agreementDetails.
			DataTransferObject dtObject = new LicenseAgreementFactory().updateLicenseAgreementForm(formObj);
			req.setAttribute("agreementId", formObj.getAgreementId());
			req.setAttribute("agreementDetails", dtObject.getDataObject());
		}
		else
		{
			/* Setting default values for Additional fields */
			CommonAssetUtil.getInstance().setAdditionalFields(formObj,
					SoftwareUtil.getInstance().getAdditionalFieldDefaultVaues("LicenseAgreement_Fields"),
					formObj.getClass().getSuperclass().getSuperclass());
		}
		// A manufacturer of -1 is replaced by the id of the first SoftwareManufacturer row, so the
		// license query below runs with that id.
		if (formObj.getSoftwareManufacturer() != null && formObj.getSoftwareManufacturer().longValue() == -1L)
		{
			formObj.setSoftwareManufacturer(
					(Long)manufacturerDO.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID"));
		}
		List licenses = new LicenseAgreementRepository()
				.getLicensesWithoutAgreement(formObj.getSoftwareManufacturer());
		if (licenses != null && licenses.size() > 0)
		{
			req.setAttribute("existinglicenses", licenses);
			req.setAttribute("licensesWOAgreement", Boolean.TRUE);
		}
		return formObj;
	}

	/**
	 * Creates one license per submitted row. Each row id selects request parameters carrying that
	 * id as a suffix: software_, licenseType_, licenseOption_, licenseCount_, licenseCost_ and
	 * licenseKey_. Rows whose software is -1 are skipped. The DataObjects of successful additions
	 * are merged into one result, which stays null if none succeed. For rowIds {3, 7}, software_3
	 * and software_7 are read; if only row 7 succeeds, its DataObject is returned by itself.
	 */
	private DataObject createBulkLicenses(LicenseAgreementForm agreementFormObj, HttpServletRequest req)
			throws Exception
	{
		String[] rowIds = agreementFormObj.getRowIds();
		DataObject addedLicenses = null;
		if (rowIds != null && rowIds.length > 0)
		{
			for (String rowId : rowIds)
			{
				Long softwareId = Long.valueOf(req.getParameter("software_" + rowId));
				if (softwareId.longValue() != (-1))
				{
					SoftwareLicenseForm formObj = new SoftwareLicenseForm();
					/* Setting the form object values for creating License */
					formObj.setComponentID(softwareId);
					formObj.setLicenseType(Long.valueOf(req.getParameter("licenseType_" + rowId)));
					formObj.setLicenseOption(Long.valueOf(req.getParameter("licenseOption_" + rowId)));
					// A count of Unlimited is stored as installation count 1; any other value must
					// parse as a Long.
					if ("Unlimited".equals(req.getParameter("licenseCount_" + rowId)))
					{
						formObj.setInstallationCount(1L);
					}
					else
					{
						formObj.setInstallationCount(Long.valueOf(req.getParameter("licenseCount_" + rowId)));
					}
					// Each row gives one license, and its user count and CAL count are both copied
					// from the installation count.
					formObj.setLicenseCount(1);
					formObj.setPurchaseCost(Double.valueOf(req.getParameter("licenseCost_" + rowId)));
					formObj.setLicenseKey(req.getParameter("licenseKey_" + rowId));
					formObj.setNoOfUsersAllowed(formObj.getInstallationCount());
					// Going through intValue wraps installation counts above Integer.MAX_VALUE
					// before the value is widened back to long.
					formObj.setCalLicenseCount((long)formObj.getInstallationCount().intValue());
					DataTransferObject dtObject = new SoftwareLicenseFactory().addSoftwareLicense(formObj);
					// A row whose status is not SUCCESS adds nothing to the result, and the later
					// rows are still processed.
					if (dtObject.statusCode == SoftwareConstants.SUCCESS)
					{
						if (addedLicenses != null)
						{
							addedLicenses.merge(dtObject.getDataObject());
						}
						else
						{
							addedLicenses = dtObject.getDataObject();
						}
					}
				}
			}
		}
		return addedLicenses;
	}

	/**
	 * Parses the comma-separated addedlicenses parameter into ids and checks each one against the
	 * site restriction. It then stores the details for the whole array under licenseDetails. At
	 * the first denied id it sets technicianAllowed to false and returns without loading any
	 * details.
	 */
	private void fetchSoftwareLicenses(HttpServletRequest req) throws Exception
	{
		String[] addedLicenses = req.getParameter("addedlicenses").split(commaString);
		ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
		Long[] licenseIds = new Long[addedLicenses.length];
		Boolean isSiteRestricted = sdutil.isRestrictedAccess();
		int index = 0;
		if (addedLicenses != null)
		{
			for (String tempLicenseId : addedLicenses)
			{
				// The id is stored before it is checked, so index - 1 refers to the id just
				// parsed.
				licenseIds[index++] = Long.valueOf(tempLicenseId);
				if (isSiteRestricted
						&& !AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(), licenseIds[index - 1]))
				{
					req.setAttribute("technicianAllowed", "false");
					return;
				}
			}
		}
		req.setAttribute("licenseDetails", new SoftwareLicenseRepository().getLicenseDetails(licenseIds));
	}
}
