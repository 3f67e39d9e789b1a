/*
 * Handles department administration requests posted from a Struts form: adding, updating, loading
 * for edit and deleting departments, which are written and read as configuration items through
 * CMDBUtil. execute first checks roles and picks the tab label. It then resolves the department
 * ID, CI ID and CI type from parameters, the form or database lookups, and builds the attribute
 * view with updateAdditionalAttributes before branching on the form buttons or the "mode"
 * parameter. Add and update apply organization-role associations parsed from the form's JSON after
 * the CI write. Edit fills the form through setDepartmentInfoInForm, which pages through the
 * role-association list API. Delete writes a JSON or XML result straight to the response; in the
 * multi-helpdesk org-admin case it skips departments that still have users and notifies every
 * helpdesk through notifyPortalAdmins.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action whose execute method serves every department admin operation; Struts shares one
 * Action instance across requests, so the instance field below is shared state.
 */
public class DepartmentDefAction extends Action 
{
	private static Logger logger = Logger.getLogger(DepartmentDefAction.class.getName());

	private StringBuffer deptBuf = new StringBuffer();

	/**
	 * The branches are tried in a fixed order: add button or mode "add", then save button or mode
	 * "update", then mode "edit", then mode "delete". Anything else falls to the default forward
	 * at the end. The delete branch returns null because it has already written the response
	 * itself.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// True only in a multi-helpdesk setup for an org admin. It sends add, update and edit
		// straight back to "departmentPage", keeps the Admin tab label and skips the CI history
		// and the CI lookup for edit-by-department.
		boolean esmDirectoryFlag = (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"));
		String mode = request.getParameter("mode");
		// Since && binds tighter than ||, this reads as "none of SDOrgAdmin, SDAdmin or
		// SDSiteAdmin-with-at-least-one-header-site" OR "remote server". On a remote server every
		// user gets AuthError, whatever their roles.
		if (!request.isUserInRole("SDOrgAdmin") && !request.isUserInRole("SDAdmin") && !(request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()) || ServiceDeskUtil.getInstance().isRemoteServer())
		{
			return mapping.findForward("AuthError");
		}
		String tab = request.getParameter("tab");
		if (tab != null && tab.equals("Admin"))
		{
			ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
		}
		boolean isCMDBTab = false;
		// Grouped the same way: the CMDB tab applies when CMDB is enabled for a user without
		// SDAdmin, MSP account admin or SDSiteAdmin permission, or whenever the stored tab value
		// is "CMDB". For an org admin in the multi-helpdesk setup the label stays Admin and
		// isCMDBTab stays false, so later forwards avoid addDeptUnderCMDB.
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAccountAdmin")) && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDSiteAdmin") && CMDBUtil.getInstance().isCMDBEnabled(request) || "CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()))
		{
			if (!esmDirectoryFlag)
			{
				request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
				isCMDBTab = true;
			}
			else
			{
				request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			}
		}
		else
		{
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		}
		DepartmentDefForm userForm = (DepartmentDefForm) form;
		// The deptID request parameter takes priority; the form value is used only when the
		// parameter is absent.
		String deptId = request.getParameter("deptID");
		if (deptId == null)
		{
			deptId = userForm.getDeptId();
		}
		Long siteID = null;
		String message = null;
		String status = null;
		String ciTypeId = request.getParameter("ciTypeId");
		if (ciTypeId == null)
		{
			ciTypeId = (String) request.getAttribute("ciTypeId");
		}
		Long ciId = null;
		String ciIdStr = request.getParameter("ciId");
		// The literal text "null" counts as a missing CI ID. Non-numeric text makes new Long throw
		// NumberFormatException, which leaves execute uncaught.
		if ((ciIdStr != null) && (!ciIdStr.equals("null")))
		{
			ciId = new Long(ciIdStr);
			// Under restricted access, a CI the logged-in user may not see ends the request with
			// AuthError before any CI data is read.
			if (ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				if (ciId != null)
				{
					boolean isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId);
					if (!isUserAllowedToViewAsset)
					{
						return mapping.findForward("AuthError");
					}
				}
			}
		}
		// With only a CI ID, the department and its site are found by joining DepartmentDefinition
		// to PortalDepartments on DEPTID and filtering on the CI. Only the first row is used. The
		// site later becomes the default value of the Site field in updateAdditionalAttributes;
		// with no match, deptId stays null.
		if ((ciId != null) && (deptId == null))
		{
			Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciId, 0);
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			query.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[] {"DEPTID"}, new String[] {"DEPTID"}, 1));
			query.addSelectColumn(Column.getColumn("PortalDepartments", "ID"));
			query.addSelectColumn(Column.getColumn("PortalDepartments", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
			query.setCriteria(c);
			DataObject dO = DataAccessUtil.getInstance().get(query);
			if (dO.containsTable("DepartmentDefinition"))
			{
				Row ciRow = dO.getFirstRow("DepartmentDefinition");
				deptId = ((Long) ciRow.get("DEPTID")).toString();
				siteID = (Long) ciRow.get("SITEID");
			}
		}
		// The CI's own type overrides any ciTypeId sent by the request.
		if (ciId != null)
		{
			Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
			ciTypeId = ciTypeIdL.toString();
		}
		// Without a CI or a usable request value, the type falls back to the one returned for the
		// "Department" entity.
		if ((ciTypeId == null) || (ciTypeId.equals("null")))
		{
			Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
			ciTypeId = ciTypeIdL.toString();
		}
		logger.log(Level.FINE, new StringBuilder().append("ciTypeIdL").append(ciTypeId).toString());
		if ((ciTypeId != null) && (!ciTypeId.equals("null")))
		{
			request.setAttribute("ciTypeId", ciTypeId);
			Vector ciInfo = new Vector();
			// Only mode "edit" with a CI ID reaches here; the branch below runs the same
			// InstanceAttributes query for it as well, so CIInstanceAttrDO ends up holding that
			// second result.
			if ((mode != null) && (mode.equals("edit")) && (ciId != null))
			{
				SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
				sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
				Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
				sqImpl.setCriteria(c);
				DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
				request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
			}
			// For "edit" and "editCI" on a known CI, the attribute definitions come back with the
			// CI's stored values.
			if ((ciId != null) && (mode != null) && ((mode.equals("edit") || mode.equals("editCI"))))
			{
				ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId);
				SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
				sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
				Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
				sqImpl.setCriteria(c);
				DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
				request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
			}
			else if (!esmDirectoryFlag && (deptId != null) && (!"".equals(deptId)) && ("edit".equals(mode)))
			{
				ciId = CMDBUtil.getInstance().getCIIDForDepartment(new Long(deptId));
				if (ciId != null)
				{
					ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId);
				}
			}
			else
			{
				// Add or plain view: attribute definitions without values.
				ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request);
			}
			// Element 0 of ciInfo holds the parallel property vectors. updateAdditionalAttributes
			// extends them with the fixed Name, Site and Description fields before the whole
			// structure goes to the request as CIInfoProp.
			Vector ciInfoProp = (Vector) ciInfo.get(0);
			updateAdditionalAttributes(request, ciInfoProp, siteID);
			if (ciInfo.size() > 0)
			{
				logger.log(Level.FINE, new StringBuilder().append("ciInfo").append(ciInfo).toString());
				request.setAttribute("CIInfoProp", ciInfo);
			}
		}
		// Add branch. It accepts only POST and requires the CreateDept permission; every other
		// outcome is reported through message, status and request messages rather than thrown.
		if (userForm.getAddButton() != null || "add".equals(mode))
		{
			if (!("POST".equals(request.getMethod())))
			{
				return mapping.findForward("AuthError");
			}
			if (!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateDept")))
			{
				return mapping.findForward("AuthError");
			}
			DataObject addCatgDO = null;
			try
			{
				Long siteId = null;
				String location = userForm.getLocation();
				// The values "-1", "null", "None", "" and "undefined" (after trimming) all mean no
				// site; anything else is parsed, e.g. "5" gives siteId 5. Non-numeric text throws
				// NumberFormatException, which the generic catch below turns into a rollback and
				// the default error.
				if ((location != null) && (!location.equals("-1")) && (!location.equals("null")) && (!"None".equals(location)) && (!"".equals(location)) && (!location.trim().equals("undefined")))
				{
					siteId = new Long(location);
				}
				// A user without SDAdmin under restricted access may add a site-less department
				// only with the "Resources not in any site" role. A chosen site must be a key of
				// that user's site map.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					if ((siteId == null) && !(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")))
					{
						return mapping.findForward("AuthError");
					}
					else if (siteId != null)
					{
						Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
						if (!(siteDetails.containsKey(siteId)))
						{
							return mapping.findForward("AuthError");
						}
					}
				}
				// The posted CI attribute values are put on the form before handleAddCI, which
				// works from the form.
				HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
				userForm.setAllCIDataHash(dataMap);
				ArrayList ciIds = new ArrayList();
				// The returned DataObject is used three times later: its DEPTID for roles, its
				// DEPTNAME for copying to reference sites and its CI row for the redirect.
				addCatgDO = CMDBUtil.getInstance().handleAddCI(userForm);
				//Set orgroles
				if(!ServiceDeskUtil.getInstance().isAssetBuild())
				{
					// The form's role JSON must hold a non-empty "orgroles" array; the
					// "role_details" of its first element are sent as "role_associations". Any
					// failure here, including an empty array, is caught locally and does not abort
					// the add.
					try
					{
						logger.log(Level.FINE, "adding orgroles current site.");
						String roleObj = userForm.getRoleDetails();
						JSONObject roleJson = new JSONObject(roleObj);
						Long itemID=(Long) addCatgDO.getFirstValue("DepartmentDefinition", "DEPTID");
						JSONArray inputArr = roleJson.getJSONArray("orgroles");
						if(inputArr.length()>0)
						{
							inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
							JSONObject deptJson = new JSONObject();
							deptJson.put("role_associations", inputArr);
							RoleUtils.getInstance().updateAdminEntity("department", itemID, deptJson);
						}
						else
						{
							throw new Exception("Error while updating organization roles assignment.");
						}
					}
					catch (Exception e)
					{
						message = "error while parsing JSON";
						status = "400";
					}
				}
				
				// A department added without a site, outside asset builds and multi-helpdesk
				// setups, is also created in each site from getCopyDefaultSettingsSites. A
				// DataAccessException for one site is logged and the loop continues. Any other
				// exception, including an empty orgroles array, leaves the loop for the outer
				// catch, which rolls back.
				if ((siteId == null) && (!ServiceDeskUtil.getInstance().isAssetBuild()) && (!MDHSettings.getInstance().isMDHSetup()))
				{
					ArrayList refSites = AdminOperationalUtil.getInstance().getCopyDefaultSettingsSites(new Integer(3));
					for (int siteIndex = 0; siteIndex < refSites.size(); ++siteIndex)
					{
						String deptToBeAddedTo = refSites.get(siteIndex).toString();
						// The form's location is overwritten for every copy, so after the loop it
						// holds the last site processed.
						userForm.setLocation(deptToBeAddedTo);
						try
						{
							DataObject ciDo = CMDBUtil.getInstance().handleAddCI(userForm);
							ciIds.add(ciDo.getFirstValue("CI", "CIID"));
							//Set orgroles
							logger.log(Level.FINE, "adding orgroles reffered site.");
							String roleObj = userForm.getRoleDetails();
							JSONObject roleJson = new JSONObject(roleObj);
							// Each copy gets its own department ID, resolved from the CI that was
							// just created for it.
							Long itemID=RoleUtils.getInstance().getDeptIdFromCiid((Long) ciDo.getFirstValue("CI", "CIID"));
							JSONArray inputArr = roleJson.getJSONArray("orgroles");
							if(inputArr.length()>0)
							{
								inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
								JSONObject deptJson = new JSONObject();
								deptJson.put("role_associations", inputArr);
								RoleUtils.getInstance().updateAdminEntity("department", itemID, deptJson);
							}
							else
							{
								throw new Exception("Error while updating organization roles assignment.");
							}
						}
						catch (DataAccessException dae)
						{
							logger.log(Level.INFO, "Department may be already available in the copy site.", dae);
						}
					}
					// The original department and the CI IDs of its copies are registered together
					// as configuration shared with the referred sites, matched by department name.
					Criteria crit1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), addCatgDO.getFirstValue("DepartmentDefinition", "DEPTNAME"), 0);
					AdminOperationalUtil.getInstance().addConfigToReferedSites(addCatgDO, "Department", crit1, ciIds);
				}
				logger.log(Level.FINE, new StringBuilder().append("data Obj =").append(addCatgDO).toString());
				logger.exiting("DepartmentDefAction", "addDepartmentInfo", addCatgDO);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", new StringBuilder().append("Adding department : ").append(userForm.getDepartmentName()).toString(), "", 2, 1);
				logger.log(Level.FINE, "inside add operation1 ");
				SDResourceBundle bnd = new SDResourceBundle(request);
				message = bnd.getString("sdp.admin.department.adddepartment.success");
				status = "200";
				logger.log(Level.FINE, "success");		
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.success")));
			}
			catch (DataAccessException dae)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Department.");
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"));
				// Before lookup in the table above, error code -9999 is remapped to 1003.
				// handleException then picks the request message by that code, with
				// Default_Message as the table's fallback entry.
				int errorCode = dae.getErrorCode();
				if (errorCode == -9999)
				{
					errorCode = 1003;
				}
				ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
				logger.log(Level.SEVERE, "Exception while adding the department details ", dae);
				// The response message is always the duplicate-entry text, whatever the error
				// code. It is added as a failure message only when the exception text is exactly
				// "Duplicate entry for key".
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.duplicate");
				status = "400";
				if (dae.getMessage().equals("Duplicate entry for key"))
				{
					ServiceDeskUtil.getInstance();
					ServiceDeskUtil.addFailureMessage(request, message, false);
				}
			}
			catch (Exception e)
			{
				// Any other failure, such as a bad location or an empty orgroles array during
				// copying, rolls back and reports the default add error.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Department.");
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"), true);
				logger.log(Level.SEVERE, " Exception while adding the department details : ", e);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.new.errormessage");
				status = "400";
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", new StringBuilder().append("Exception while adding the Department :").append(request.getParameter("NAME")).toString(), e.toString(), 1, 1);
			}
			// Forwarding happens whether or not the add succeeded. An org admin in the
			// multi-helpdesk setup always returns to the department page.
			if (esmDirectoryFlag)
			{
				return mapping.findForward("departmentPage");
			}
			ActionForward af = mapping.findForward("CI Info");
			String path = af.getPath();
			// With CMDB enabled and a CI created, the browser is redirected to CI Info with the
			// relationship form open. The separator depends on the mapped path: for "/ci.do" and
			// CI 42 the result is "/ci.do?showAddRelationshipForm=true&ciId=42&fromcmdbadd=add".
			if (CMDBUtil.getInstance().isCMDBEnabled(request))
			{
				if ((addCatgDO != null) && (addCatgDO.containsTable("CI")))
				{
					Row userRow = addCatgDO.getFirstRow("CI");
					ciId = (Long) userRow.get("CIID");
					if (path.contains("?"))
					{
						path = new StringBuilder().append(path).append("&showAddRelationshipForm=true&ciId=").append(ciId).append("&fromcmdbadd=add").toString();
					}
					else
					{
						path = new StringBuilder().append(path).append("?showAddRelationshipForm=true&ciId=").append(ciId).append("&fromcmdbadd=add").toString();
					}
					af = new ActionForward(path);
					af.setRedirect(true);
					return af;
				}
			}
			else
			{
				if (MDHSettings.getInstance().isOrganizationAdmin())
				{
					return mapping.findForward("departmentPage");
				}
			}
			// Add paths that return nothing here, neither CMDB tab nor org admin, fall through to
			// the shared forward at the end of execute.
			if (isCMDBTab)
			{
				af = mapping.findForward("addDeptUnderCMDB");
				path = af.getPath();
				path = new StringBuilder().append(path).append("?ciTypeId=").append(ciTypeId).append("&task=department").append("&forwardTo=department").toString();
				af = new ActionForward(path);
				return af;
			}
			else
			{
				if (MDHSettings.getInstance().isOrganizationAdmin())
				{
					return mapping.findForward("departmentPage");
				}
			}
		}
		else if ((userForm.getSaveButton() != null) || ("update".equals(mode)))
		{
			if (!("POST".equals(request.getMethod())))
			{
				logger.log(Level.INFO, "Error Thrown for Get Request");
				return mapping.findForward("AuthError");
			}
			if (!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyDept")))
			{
				return mapping.findForward("AuthError");
			}
			try
			{
				Long siteId = null;
				String location = userForm.getLocation();
				if ((location != null) && (!location.equals("-1")) && (!location.equals("null")) && (!"None".equals(location)) && (!"".equals(location)) && (!location.trim().equals("undefined")))
				{
					siteId = new Long(location);
				}
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					if ((siteId == null) && !(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")))
					{
						return mapping.findForward("AuthError");
					}
					else if (siteId != null)
					{
						Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
						if (!(siteDetails.containsKey(siteId)))
						{
							return mapping.findForward("AuthError");
						}
					}
				}
				// A missing deptId makes new Long throw NumberFormatException, which lands in the
				// generic catch below. The departmentName attribute is read before updateCIDetails
				// runs, so it holds the stored name.
				DataObject depDO = CMDBUtil.getInstance().getDepartmentDetails(new Long(deptId), request);
				if (depDO.containsTable("DepartmentDefinition"))
				{
					request.setAttribute("departmentName", (String) depDO.getFirstValue("DepartmentDefinition", "DEPTNAME"));
				}
				HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
				userForm.setAllCIDataHash(dataMap);
				// The history DataObject is built on the form before updateCIDetails. It is read
				// back afterwards and stored only when it has both CIHistory and CIHistoryDetails
				// tables.
				if ((ciId != null) && (!esmDirectoryFlag))
				{
					CMDBUtil.getInstance().constructDOForCIhistoryInfo(userForm, ciId);
				}
				CMDBUtil.getInstance().updateCIDetails(userForm);
				DataObject ciHisDetailsDO = userForm.getCiHisDetailsDO();
				if ((ciHisDetailsDO != null) && (!ciHisDetailsDO.isEmpty()) && (ciHisDetailsDO.containsTable("CIHistory")) && (ciHisDetailsDO.containsTable("CIHistoryDetails")))
				{
					ResourcesUtil.getInstance().add(ciHisDetailsDO);
				}
				// Roles are updated outside asset builds when the setup is not multi-helpdesk or
				// the user is an org admin there. Unlike add, an empty "orgroles" array throws
				// into the generic catch, which rolls the update back.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && (!MDHSettings.getInstance().isMDHSetup() || esmDirectoryFlag))
				{
					logger.log(Level.FINE, "updating OrgRoles");
					String roleObj = userForm.getRoleDetails();
					JSONObject roleJson = new JSONObject(roleObj);
					JSONArray inputArr = roleJson.getJSONArray("orgroles");
					if(inputArr.length()>0)
					{
						inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
						JSONObject deptJson = new JSONObject();
						deptJson.put("role_associations", inputArr);
						RoleUtils.getInstance().updateAdminEntity("department", Long.valueOf(deptId), deptJson);
					}
					else
					{
						throw new Exception("Error while updating organization roles assignment.");
					}
				}
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.success"));
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.success");
				status = "200";
				request.setAttribute("operation_success", message);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", new StringBuilder().append("Updating Department : ").append(userForm.getDepartmentName()).toString(), "", 2, 2);
			}
			catch (ServiceDeskException sde)
			{
				ServiceDeskUtil.rollback(new StringBuilder().append("Exception while rolling back transaction, updation of Department : ").append(deptId).toString());
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.nodata"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.defaulterror"));
				// handleException chooses the request message from this table by the exception's
				// error code.
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the department.", sde);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.autoassign.successmsg");
				status = "400";
			}
			catch (DataAccessException dae)
			{
				ServiceDeskUtil.rollback(new StringBuilder().append("Exception while rolling back transaction, updation of Department : ").append(deptId).toString());
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.defaulterror"));
				// Same code-to-message lookup as in the add branch, but with save messages and no
				// -9999 remapping.
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the department details ", dae);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.duplicate");
				status = "400";
				if (dae.getMessage().equals("Duplicate entry for key"))
				{
					ServiceDeskUtil.getInstance();
					ServiceDeskUtil.addFailureMessage(request, message, false);
				}
			}
			catch (Exception e)
			{
				ServiceDeskUtil.rollback(new StringBuilder().append("Exception while rolling back transaction, updation of Department : ").append(deptId).toString());
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.savedepartment.failure.defaulterror"), true);
				logger.log(Level.SEVERE, " Exception while saving the department details : ", e);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.save.errormessage");
				status = "400";
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Department", new StringBuilder().append("Exception while adding the Department :").append(request.getParameter("NAME")).append("DepartId:").append(deptId).toString(), e.toString(), 1, 2);
			}
			if (esmDirectoryFlag)
			{
				return mapping.findForward("departmentPage");
			}
			// With CMDB enabled, the update returns to CI Info for the CI resolved earlier,
			// choosing "?" or "&" the same way as after an add.
			if (CMDBUtil.getInstance().isCMDBEnabled(request))
			{
				ActionForward af = mapping.findForward("CI Info");
				String path = af.getPath();
				if (path.contains("?"))
				{
					path = new StringBuilder().append(path).append("&ciId=").append(ciId).toString();
				}
				else
				{
					path = new StringBuilder().append(path).append("?ciId=").append(ciId).toString();
				}
				af = new ActionForward(path);
				return af;
			}
			return mapping.findForward("departmentPage");
		}
		else if ("edit".equals(mode))
		{
			String departmentID;
			if (!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyDept")))
			{
				return mapping.findForward("AuthError");
			}
			departmentID = request.getParameter("deptID");
			Long deptIdL = null;
			if ((departmentID == null) && (ciId != null))
			{
				Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciId, 0);
				DataObject dO = DataAccessUtil.getInstance().get("PortalDepartments", c);
				if (dO.containsTable("PortalDepartments"))
				{
					Row ciRow = dO.getFirstRow("PortalDepartments");
					deptIdL = (Long) ciRow.get("DEPTID");
				}
			}
			else
			{
				deptIdL = new Long(departmentID);
			}
			HashMap hM = new HashMap();
			try
			{
				hM = setDepartmentInfoInForm(deptIdL, request, userForm);
				status = "200";
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.asset.autoassign.successmsg");
			}
			catch (ServiceDeskException sde)
			{
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.nodata"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while fetching the department details ", sde);
				status = "400";
				message = new StringBuilder().append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.fetch.errormessage")).append(sde).toString();
			}
			catch (DataAccessException dae)
			{
				Hashtable ht = new Hashtable();
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while fetching the department details ", dae);
				status = "400";
				message = new StringBuilder().append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.fetch.errormessage")).append(dae).toString();
			}
			catch (Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.editdepartment.failure.defaulterror"), true);
				logger.log(Level.SEVERE, " Exception while trying to get the department details : ", e);
				status = "400";
				message = new StringBuilder().append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.fetch.errormessage")).append(e).toString();
			}
			// On the CMDB tab, the CI's own type wins over the type returned for "Department" when
			// a CI ID is known.
			if (isCMDBTab)
			{
				ActionForward af = mapping.findForward("addDeptUnderCMDB");
				String path = af.getPath();
				Long ciTypeIdL = null;
				ciTypeIdL = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
				if (ciId != null)
				{
					ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
				}
				path = new StringBuilder().append(path).append("?ciTypeId=").append(ciTypeIdL.toString()).append("&task=department").append("&forwardTo=department").toString();
				af = new ActionForward(path);
				return af;
			}
			// The wizard view appends its parameters with "&", so the mapped departmentPage path
			// must already carry a query string.
			ActionForward af = mapping.findForward("departmentPage");
			request.setAttribute("showWizard", "true");
			String path = af.getPath();
			path = new StringBuilder().append(path).append("&forwardTo=department").append("&task=department").toString();
			af = new ActionForward(path);
			return af;
		}
		else if ("delete".equals(mode))
		{
			if (!("POST".equals(request.getMethod())))
			{
				return mapping.findForward("AuthError");
			}
			if (!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteDept")))
			{
				return mapping.findForward("AuthError");
			}
			String deptIDs[] = request.getParameterValues("deptID");
			new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			// Org admins in a multi-helpdesk setup get a JSON result, e.g.
			// {"department":{"success":[...],"failure":[...],"inactive":[...]}}. "failure" lists
			// departments skipped because users belong to them; "inactive" lists deletions whose
			// message reports a problem.
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				JSONObject result = new JSONObject();
				JSONArray successDepts = new JSONArray();
				JSONArray failedDepts = new JSONArray();
				JSONArray inActiveDepts = new JSONArray();
				ArrayList<Long> deptToDelete = new ArrayList<Long>();
				for (int i = 0; i < deptIDs.length; ++i)
				{
					deptToDelete.add(new Long(deptIDs[i]));
				}
				if(deptToDelete.size()>0)
				{
					ArrayList userDepts = getUserDepartments(deptIDs);
					// removeAll works because getUserDepartments returns Long DEPTID values, and
					// Long equality compares values, so 7L from the query removes 7L parsed from
					// the request.
					deptToDelete.removeAll(userDepts);
					
					for(int i=0;i < userDepts.size(); i++)
					{
						failedDepts.put(new JSONObject().put("id",userDepts.get(i)).put("name",ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long)userDepts.get(i))));
					}
				}	
				
				ArrayList notifyDepts = new ArrayList();
				
				for(int i=0; i < deptToDelete.size(); i++)
				{
					message = CMDBUtil.getInstance().deleteDept(deptToDelete.get(i), request);
					
					Long failedDeptId = deptToDelete.get(i);
					String deptName = ServiceDeskUtil.getInstance().getDepartmentName(failedDeptId);
					JSONObject dept = new JSONObject();
					dept.put("id", failedDeptId);
					dept.put("name", deptName);
					dept.put("message",message);
					
					// A deletion counts as a problem when its message contains "Exception" after
					// the first character or equals the "referenced" failure text. Those
					// department names are collected so every helpdesk can be told about them.
					if ((message.indexOf("Exception") > 0) || (message.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced"))))
					{
						inActiveDepts.put(dept);	
						notifyDepts.add(deptName);
					}
					else
					{
						successDepts.put(dept);
					}
				}
				notifyPortalAdmins(notifyDepts);
				result.put("success",successDepts);
				result.put("failure",failedDepts);
				result.put("inactive",inActiveDepts);
				
				JSONObject departments = new JSONObject();
				departments.put("department", result);
				
				// The JSON is written directly and null is returned, so Struts performs no
				// forward.
				response.setContentType("text/json");
	   			response.setCharacterEncoding("UTF-8");
				PrintWriter pout = response.getWriter();
				pout.print(departments);
				pout.close();
				deptBuf.setLength(0);
				return null;
			}
			
			// Outside that case, the departments are deleted one at a time and status and message
			// are overwritten on each pass. The XML therefore reports only the last ID: deleting 3
			// then 4, where 3 fails and 4 succeeds, yields STATUS 200.
			for (int i = 0; i < deptIDs.length; ++i)
			{
				// Under restricted access, an ID that fails the permission check is skipped with
				// the delete error message and status 400.
				if (ServiceDeskUtil.getInstance().isRestrictedAccess())
				{
					if (!(CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getLoggedInUserID(request), new Long(deptIDs[i]))))
					{
						message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.department.delete.errormessage");
						status = "400";
					}
					else
					{
						message = CMDBUtil.getInstance().deleteDept(new Long(deptIDs[i]), request);
						status = "200";
						if ((message.indexOf("Exception") > 0) || (message.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced"))))
						{
							status = "400";
						}
					}
				}
				else
				{
					message = CMDBUtil.getInstance().deleteDept(new Long(deptIDs[i]), request);
					status = "200";
					if ((message.indexOf("Exception") > 0) || (message.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.deletedepartment.failure.referenced"))))
					{
						status = "400";
					}
				}
			}
			// The response is "<result><STATUS>…</STATUS><MESSAGE>…</MESSAGE></result>", and null
			// is returned so no forward follows.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			pout.print("<result>");
			pout.print(new StringBuilder().append("<STATUS>").append(status).append("</STATUS>").toString());
			pout.print(new StringBuilder().append("<MESSAGE>").append(message).append("</MESSAGE>").toString());
			pout.print("</result>");
			pout.close();
			deptBuf.setLength(0);
			return null;
		}
		// Shared exit for requests that match no action and for add paths that did not return
		// earlier.
		if (isCMDBTab)
		{
			ActionForward af = mapping.findForward("addDeptUnderCMDB");
			String path = af.getPath();
			path = new StringBuilder().append(path).append("?ciTypeId=").append(ciTypeId).append("&task=department").append("&forwardTo=department").toString();
			af = new ActionForward(path);
			return af;
		}
		else
		{
			return mapping.findForward("departmentPage");
		}
	}
	
	/**
	 * Returns the distinct DEPTID values among the given IDs that have at least one UserDepartment
	 * row, in first-seen order. It returns an empty list when none do.
	 */
	private ArrayList getUserDepartments(String[] deptIds) throws Exception
	{
		ArrayList result = new ArrayList();
		
       	SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
        query.addSelectColumn(Column.getColumn("UserDepartment","USERID"));       
        query.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));       
		// The string ID array is passed as the value compared against DEPTID in a single query,
		// instead of one query per department.
		query.setCriteria(new Criteria(Column.getColumn("UserDepartment","DEPTID"),deptIds,8));
		
       	DataObject userDeptDO = DataAccessUtil.getInstance().get(query);
       	
       	if(userDeptDO != null && userDeptDO.containsTable("UserDepartment"))
       	{
       		Iterator itr = userDeptDO.getRows("UserDepartment");
       		while(itr.hasNext())
       		{
       			Row row = (Row)itr.next();
       			Long deptId = (Long)row.get("DEPTID");
       			// Several users can share a department, so the contains check keeps each ID once;
       			// e.g. rows (u1,5), (u2,5), (u3,9) give [5, 9].
       			if(deptId != null && !result.contains(deptId))
       			{
       				result.add(deptId);
       			}
       		}
       	}
       	return result;
	}

	/**
	 * Copies one department's stored fields into the form and into the returned map under deptID,
	 * NAME, DEPTHEADID, DEPTHEADNAME, DESCRIPTION, SITE and isDeleted, then loads its role
	 * associations. A null ID returns a map holding only ERROR.
	 */
	private HashMap setDepartmentInfoInForm(Long departmentID, HttpServletRequest request, DepartmentDefForm userForm) throws Exception
	{
		HashMap deptHM = new HashMap();
		logger.entering("DepartmentDefAction", "setDepartmentInfoInForm", new Object[] {departmentID, request});
		if (departmentID != null)
		{
			DataObject depDO = CMDBUtil.getInstance().getDepartmentDetails(departmentID, request);
			logger.log(Level.FINEST, "The department details : {0}", depDO);
			if (depDO.containsTable("DepartmentDefinition"))
			{
				deptHM.put("deptID", departmentID.toString());
				userForm.setDeptId(departmentID.toString());
				String name = (String) depDO.getFirstValue("DepartmentDefinition", "DEPTNAME");
				deptHM.put("NAME", name);
				Object deptHeadID = depDO.getFirstValue("DepartmentDefinition", "DEPTHEADID");
				String deptHeadName = null;
				if (deptHeadID != null)
				{
					deptHM.put("DEPTHEADID", deptHeadID.toString());
					// The head's name is the AaaUser FIRST_NAME in the same DataObject, so only
					// the first name is shown.
					deptHeadName = (String) depDO.getFirstValue("AaaUser", "FIRST_NAME");
					deptHM.put("DEPTHEADNAME", deptHeadName);
					userForm.setDepartmentHeadID(deptHeadID.toString());
					userForm.setDepartmentHead(deptHeadName);
				}
				else
				{
					// A missing head or description becomes "", and a missing site becomes "-1",
					// the same no-site value the add and update location checks ignore.
					deptHM.put("DEPTHEADID", "");
					deptHM.put("DEPTHEADNAME", "");
				}
				userForm.setDepartmentName(name);
				if (depDO.getFirstValue("DepartmentDefinition", "DEPTDESC") != null)
				{
					String description = (String) depDO.getFirstValue("DepartmentDefinition", "DEPTDESC");
					deptHM.put("DESCRIPTION", description);
					userForm.setDescription(description);
				}
				else
				{
					userForm.setDescription("");
					deptHM.put("DESCRIPTION", "");
				}
				if (((Long) depDO.getFirstValue("DepartmentDefinition", "SITEID")) != null)
				{
					deptHM.put("SITE", ((Long) depDO.getFirstValue("DepartmentDefinition", "SITEID")).toString());
					Long siteId = (Long) depDO.getFirstValue("DepartmentDefinition", "SITEID");
					userForm.setLocation(siteId.toString());
					// The loaded site is also kept as previousSiteId, so a later update can see
					// which site the department had before editing.
					userForm.setPreviousSiteId(siteId.toString());
					String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
					userForm.setSiteName(siteName);
				}
				else
				{
					deptHM.put("SITE", "-1");
				}
				Boolean isDeleted = (Boolean) depDO.getFirstValue("DepartmentDefinition", "ISDELETED");
				deptHM.put("isDeleted", isDeleted.toString());
				logger.log(Level.FINE, "isDeleted : {0}", isDeleted.toString());
				// Soft-deleted departments are flagged on both the request and the form.
				if (isDeleted)
				{
					request.setAttribute("isDeleted", "true");
					userForm.setIsDeleted("true");
				}
				request.setAttribute("departmentName", (String) depDO.getFirstValue("DepartmentDefinition", "DEPTNAME"));
			}
			
			// Role associations are read through the list API, filtered on department.id and
			// sorted by role name, 100 per page. After each page, start_index advances by the
			// row_count the response reports, and the loop repeats while has_more_rows is true.
			// With reported counts 100, 100 and 30, start_index goes 0, 100, 200, 230 and three
			// pages are merged.
			if(!ServiceDeskUtil.getInstance().isAssetBuild())
			{
				logger.log(Level.FINE, "setting orgroles in form.");
				JSONObject ipJson = new JSONObject();
				Long start_index=0L;
				Boolean hasMoreRows=false;
				JSONObject search_criteria= new JSONObject();
				search_criteria.put("field", "department.id");
				search_criteria.put("condition", "is");
				search_criteria.put("value", departmentID);
				JSONObject list_info= new JSONObject();
				list_info.put("row_count", 100);
				list_info.put("start_index", start_index);
				list_info.put("search_criteria", search_criteria);
				list_info.put("sort_field", "org_role.name");
				ipJson.put("list_info", list_info);
				JSONArray associationArray=null;
				do
				{
				
					APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("department_role_association", list_info, null, null, true, false);
					if(apiRequest.result.er.getFinalStatus()==MessageType.SUCCESS)
					{
						if(associationArray==null)
						{
							// The first page's array becomes the accumulator, and later pages are
							// appended to it element by element.
							associationArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
						}
						else
						{
							JSONArray respArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
							for(int i=0; i< respArray.length(); i++)
							{
								associationArray.put(respArray.get(i));
							}
						}
						start_index = start_index + apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
						list_info.put("start_index", start_index);
						hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
					}
					else
					{
						// A failed page aborts the whole load; the edit branch's generic catch
						// reports it.
						throw new Exception ("Error in fetching role association details");
					}
				}while(hasMoreRows);
				
				// The do-while runs at least once and throws unless it succeeds, so the array is
				// set here. An empty result is stored as "[]" so the form always carries valid
				// JSON.
				if(associationArray.length() > 0)
				{
					userForm.setRoleDetails(associationArray.toString());
					request.setAttribute("roleDetails", associationArray);
				}
				else
				{
					userForm.setRoleDetails("[]");
					request.setAttribute("roleDetails", new JSONArray());
				}
			}
			logger.exiting("DepartmentDefAction", "setDepartmentInfoInForm");
		}
		else
		{
			deptHM.put("ERROR", "SiteID is not present.");
		}
		return deptHM;
	}

	/**
	 * Adds the fixed Name, Site and Description fields to each parallel property vector: two
	 * entries at the front and one at the end of vectors 0–5 and 12. This keeps every index
	 * aligned across those vectors, and vector 6 gets the Site pick list.
	 */
	private void updateAdditionalAttributes(HttpServletRequest request, Vector ciInfoProp, Long siteID) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		Vector nameVec = (Vector) ciInfoProp.get(0);
		nameVec.add(0, bnd.getString("sdp.requests.common.site"));
		// Site is inserted at 0 first and Name at 0 afterwards, so names [A, B] become [Name,
		// Site, A, B, Description]; every other vector follows the same order.
		nameVec.add(0, bnd.getString("sdp.common.name"));
		nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));

		Vector typeVec = (Vector) ciInfoProp.get(1);
		typeVec.add(0, "String");
		typeVec.add(0, "String");
		typeVec.add(typeVec.size(), "String");

		Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
		fieldTypeVec.add(0, "pick-list");
		fieldTypeVec.add(0, "single-line");
		fieldTypeVec.add(fieldTypeVec.size(), "multi-line");

		Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
		srcMapIdVec.add(0, "location");
		srcMapIdVec.add(0, "ciName");
		srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");

		Vector operatorVec = (Vector) ciInfoProp.get(4);
		operatorVec.add(0, "");
		operatorVec.add(0, "");
		operatorVec.add(operatorVec.size(), "");

		Vector defValueVec = (Vector) ciInfoProp.get(5);
		// The Site default is the department's site from the CI lookup in execute, or "-1" for
		// none. Name and Description defaults come from the ciName and ciDescription request
		// attributes, or "".
		if (siteID == null)
		{
			defValueVec.add(0, "-1");
		}
		else
		{
			defValueVec.add(0, siteID.toString());
		}
		defValueVec.add(0, request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName"));
		defValueVec.add(defValueVec.size(), request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription"));

		Vector titleVec = (Vector) ciInfoProp.get(12);
		titleVec.add(0, "");
		titleVec.add(0, "");
		titleVec.add(titleVec.size(), "");

		Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Map userSites = null;
		// Under restricted access the Site pick list offers only the user's own sites; otherwise
		// it offers all sites. The map is sorted and stored under the localized Site label used in
		// the name vector.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			userSites = AssetUtil.getInstance().getUserSites(loggedUserID);
		}
		else
		{
			userSites = AssetUtil.getInstance().getAllSites();
		}
		Map pickListValues = (Map) ciInfoProp.get(6);
		pickListValues.put(bnd.getString("sdp.requests.common.site"), ServiceDeskUtil.getInstance().getSortedHash(userSites));
	}

	/**
	 * For each helpdesk, it switches the thread's helpdesk context, writes a system log listing
	 * the departments and registers a "dept-association" notification with that log's ID. It does
	 * nothing when the list is empty.
	 */
	private void notifyPortalAdmins(ArrayList notifyDepts) throws Exception 
	{
		if(notifyDepts.size()>0)
		{
			Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
			Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			for(Object helpdeskid : helpdeskDetails.keySet())
			{
				try
				{
					// Validation is skipped so the log and notification can be written in a
					// helpdesk other than the user's current one.
					MDHThreadLocal.setHelpdeskId(((Long)helpdeskid)); 
					MDHThreadLocal.setUserSkipValidation(true);
					StringBuffer message = new StringBuffer("The below listed departments have been deleted and will not be listed under instances.");
					for(int i=0;i<notifyDepts.size();i++)
					{
						message.append("\n"+notifyDepts.get(i));
					}
					message.append("\nThese department(s) are being used in this instance. Move the pending configurations to another department.\nBulk Movement can be performed from Department list view");
					Long errorLogId=ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Department", message.toString(), "Unable to delete "+notifyDepts+" since its being used inside the instances",2,3,ServiceDeskUtil.getInstance().getUserId());
					ADUtil.getInstance().updateUserOpNotify(errorLogId,null,"dept-association",ServiceDeskUtil.getInstance().getUserId().intValue());
				}
				finally
				{
					// The finally block restores the helpdesk that was active before the loop even
					// if writing fails. It resets skip-validation to false, not to its earlier
					// value.
					MDHThreadLocal.setHelpdeskId(oldHelpDeskID); 
					MDHThreadLocal.setUserSkipValidation(false);
				}
			}
		}
	}
}
