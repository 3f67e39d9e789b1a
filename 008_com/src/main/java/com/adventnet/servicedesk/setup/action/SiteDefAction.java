/*
 * Struts action for the site administration screen. Each execute call reads the mode request
 * parameter and then lists, reactivates, updates, adds, cancels, loads for edit, reports
 * association data for, or deletes sites. Form-driven modes finish by loading the refer-site list
 * and forwarding to sitePage. The siteassoc and delete modes write a JSON body to the response and
 * return null. Saves go through AdminOperationalUtil and SiteUtil and then push role associations
 * through RoleUtils, while edit fills the SiteDefForm through setSiteInfoInForm, which pages
 * through the site_role_association list API and reads SiteConfigSettings. Results reach the page
 * as request attributes and success, warning or failure messages, and setFormValueNull clears the
 * main form fields after saves and cancels.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
 * Handles every site definition request; its only field is the shared logger, so per-request data
 * lives in locals, the request and the SiteDefForm.
 */
public class SiteDefAction extends Action {

   private static Logger logger = Logger.getLogger(SiteDefAction.class.getName());

	/**
	 * This is the entry point to the SiteDefAction. This method will handle
	 * actions like Mark as active, Update, Add, Cancel, Edit, Site association
	 * and Delete for Site Definition
	 *
	 * @param mapping
	 *            The ActionMapping object
	 * @param form
	 *            The ActionForm Object
	 * @param request
	 *            The HttpServletRequest Object
	 * @param response
	 *            The HttpServletResponse Object
	 *
	 * @exception java.lang.Exception
	 *
	 * @see javax.servlet.ServletRequest
	 * @see javax.servlet.http.HttpServletResponse
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logger.log(Level.INFO, "Inside SiteDefAction ......... "  );

                // Lets the request through when the user has SDOrgAdmin or SDAdmin, or has
                // SDSiteAdmin and the header site list from getSites is non-empty; anyone else
                // goes to AuthError before any form value or parameter is read.
                if (!((request.isUserInRole("SDOrgAdmin") || request.isUserInRole("SDAdmin"))
			|| (request.isUserInRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()))
                   ) {
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

		/* Get the properties from the form */
		SiteDefForm f = (SiteDefForm) form;
		f.getUpdateButton();
		String saveAddButton = f.getUpdateAndAddNew();
		f.getCancel();
		f.getAddButton();
		String addAddButton = f.getAddAndAddNew();
		String divToShow = "listView";
		String viewPage = "sitePage";
		// The id parameter drives edit and single-site delete, and the checkbox values drive
		// siteassoc and multi-site delete; whether either is present decides which of the two big
		// branches below runs.
		String siteID = request.getParameter("id");
		String mode = request.getParameter("mode");
		String siteFrom = request.getParameter("sitesfrom");
		String[] siteIds = request.getParameterValues("checkbox");
		
		// With no checkbox values, a comma-separated sites parameter is used instead, so sites=4,9
		// gives {"4","9"}; values are not trimmed.
		if (siteIds == null && request.getParameter("sites") != null) {
		    String sites = request.getParameter("sites");
		    siteIds = sites.split(",");
		}

		/* to get the regions List */
		try {
			// Region and time-zone lists are put on the request for every mode; a failure here
			// only adds a failure message and a log entry, and the requested mode still runs.
			ServiceDeskUtil.getInstance().getAsArrayList(ServiceDeskUtil.getInstance().getOrgRegion(), request, "regionArrayList");
	
			request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
        } catch(Exception dae) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listregions.failure"), true);
            logger.log(Level.SEVERE, " Exception while trying to get the regions List.", dae);
        }
        
		// Reactivation needs POST and, without an MDH setup, SDAdmin; with an MDH setup the user
		// must hold SDOrgAdmin instead. It takes its ids from the siteID parameter values, not
		// from id or checkbox.
		if(mode != null && "markAsActiveSite".equals(mode)) {
			if (!"post".equalsIgnoreCase(request.getMethod())) {
		                return mapping.findForward("AuthError");
		   	}
			
			if(!((request.isUserInRole("SDAdmin")&& !MDHSettings.getInstance().isMDHSetup()) || (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")))){
			    return mapping.findForward("AuthError");
			}
			String[] siteIDS = request.getParameterValues("siteID");
			logger.log(Level.FINE,"siteID is calling after {0}",siteID);
			// Sets ISDELETED to false on every SiteDefinition row whose SITEID is in siteIDS, then
			// passes a criteria on SiteAssociation.ASSOCIATED_SITEID over the same ids to
			// deleteAllHelpdeskData, and writes a system log entry naming the ids. Afterwards
			// execution carries on into the branch selection below with the same mode.
			UpdateQueryImpl uql = new UpdateQueryImpl("SiteDefinition");
			Criteria cri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIDS ,QueryConstants.IN);
			uql.setCriteria(cri);
			uql.setUpdateColumn("ISDELETED", false);
			ResourcesUtil.getInstance().update(uql);
			MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("SiteAssociation", "ASSOCIATED_SITEID"), siteIDS ,QueryConstants.IN));
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "Selected siteid's "+Arrays.toString(siteIDS)+" moved to active state.", "-", 2, 1);
		}

		/** Site Details Begin * */
		if ((siteID == null && siteIds == null) || mode == null) {

		if (mode != null && "update".equals(mode)) {
			if (!"post".equalsIgnoreCase(request.getMethod())) {
                                return mapping.findForward("AuthError");
                	}
			Boolean isAddnew = false;
			// The site to update comes from the form's itemID, not the id parameter; the
			// permission check uses that id, and an MSP license skips the refusal.
			siteID = f.getItemID();
			logger.log(Level.FINEST, "siteID : {0}", siteID);
			if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteID, "SITEDEF")) {
				if(!ServiceDeskUtil.getInstance().isMSPLicense()){
					return mapping.findForward("AuthError");
				}
			}
			// The update-and-add-new button keeps the detail view open for entering another site.
			if (saveAddButton != null) {
				divToShow = "detView";
				viewPage = "nextPage";
				isAddnew = true;
			}

			try {
				// The current rows are loaded before the transaction starts; the CI type additions
				// and updateSiteInfo then run between begin and commit, so a failure in any of
				// them lands in a catch that calls rollback.
				DataObject depDO = AdminOperationalUtil.getInstance().getSiteDetails(new Long(siteID));
				if(depDO.containsTable("SDOrganization")){
				    request.setAttribute("siteName", (String) depDO.getFirstValue("SDOrganization", "NAME"));
				}
				ResourcesUtil.getInstance().getUserTransaction().begin();
				Long siteId = (Long) depDO.getFirstValue("SiteDefinition", "SITEID");
				SiteUtil.getInstance().addCITypeForGrp((SiteDefForm)form, siteId, "update");
				SiteUtil.getInstance().addCITypeForDept((SiteDefForm)form, siteId, "update");
				logger.log(Level.FINE, "going to invoke AdminOperationalUtil to update the site..");
				DataObject dep_saved = AdminOperationalUtil.getInstance().updateSiteInfo((SiteDefForm) form, depDO, request);
				Row siteRow = dep_saved.getFirstRow("SiteDefinition");
                                Long regionId = null;
                                if(siteRow.get("REGIONID") != null) {
                                   regionId =  (Long) siteRow.get("REGIONID");
                                }
				ResourcesUtil.getInstance().getUserTransaction().commit();
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.success"));

				// Role associations are written only in a non-asset build, and then only when MDH
				// is not set up or the user holds SDOrgAdmin; this runs after the transaction has
				// committed. roleDetails must look like {"orgroles":[{"role_details":[...]}]};
				// only the first orgroles entry is read and its array is sent as
				// role_associations. An empty orgroles array throws, which the generic catch turns
				// into the default failure message with the detail view.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() &&
				    ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || !MDHSettings.getInstance().isMDHSetup())){
						String roleObj = f.getRoleDetails();
						JSONObject roleJson = new JSONObject(roleObj);
						JSONArray inputArr = roleJson.getJSONArray("orgroles");
						if(inputArr.length() > 0) {
						    inputArr = inputArr.getJSONObject(0).getJSONArray("role_details"); 

						    JSONObject siteJson = new JSONObject();
						    siteJson.put("role_associations", inputArr);
						    RoleUtils.getInstance().updateAdminEntity("site", Long.valueOf(siteID), siteJson);
						}
						else {
						    throw new Exception("Error while updating organization roles assignment.");
						}
			    }
		
				// The form is cleared only on success, so on failure the entered values stay on
				// the form for the detail view.
				setFormValueNull(f);

			} catch (ServiceDeskException sde) {
			    // Every failure path rolls back, maps the exception's error code to a localized
			    // message through the hashtable passed to handleException, and switches to the
			    // detail view.
			    ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : " + siteID);
                Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.nodata"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the site.", sde);
				divToShow = "detView";

			} catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : " + siteID);
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while saving the site details ", dae);
				// Unlike the ServiceDeskException path, this path and the generic one also put
				// siteID on the request.
				request.setAttribute("siteID", siteID);
				divToShow = "detView";

			} catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Site : " + siteID);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.savesite.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while saving the site details : ", e);
                request.setAttribute("siteID", siteID);
                divToShow = "detView";
                viewPage = "sitePage";
			}
			// Both update buttons are reset after the try, whatever its outcome.
			f.setUpdateButton(null);
			f.setUpdateAndAddNew(null);

		} else if (mode != null && "add".equals(mode)) {
			if (!"post".equalsIgnoreCase(request.getMethod())) {
                                return mapping.findForward("AuthError");
                   	}

			// Adds a new site for the logged-in user; add-and-add-new keeps the detail view open
			// as in update.
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Boolean isAddnew = false;
			if (addAddButton != null) {
				divToShow = "detView";
				viewPage = "nextPage";
				isAddnew = true;
			}

			DataObject addedCatg = null;
                        try {
				/* Add the Site */
                                addedCatg = SiteUtil.getInstance().addSiteDetails(form, userID);

				// The new site's id is the ORG_ID of its SDOrganization row and is the entity id
				// for the role update below, which follows the same JSON rules and role conditions
				// as the update branch.
				String itemID = addedCatg.getFirstRow("SDOrganization").get("ORG_ID").toString();
			    if(!ServiceDeskUtil.getInstance().isAssetBuild() &&
			    ((ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && MDHSettings.getInstance().isMDHSetup()) || !MDHSettings.getInstance().isMDHSetup())){
					
					String roleObj = f.getRoleDetails();
					JSONObject roleJson = new JSONObject(roleObj);
					JSONArray inputArr = roleJson.getJSONArray("orgroles");
						if(inputArr.length() > 0) {
							inputArr = inputArr.getJSONObject(0).getJSONArray("role_details");
							JSONObject siteJson = new JSONObject();
							siteJson.put("role_associations", inputArr);
							RoleUtils.getInstance().updateAdminEntity("site", Long.valueOf(itemID), siteJson);
						}
						else {
							throw new Exception("Error while updating organization roles assignment.");
						}           
				}
				// The success message is added only for a non-empty result; a null result would
				// already have failed when ORG_ID was read above and gone to the generic catch.
				if (addedCatg != null && !addedCatg.isEmpty()) {
                                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.success"));
                                }

			} catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Site.");
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.duplicate"));
				ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.nullvalue"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while adding the site details ", dae);
				divToShow = "detView";

			} catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new SIte.");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.addsite.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while adding the site details : ", e);
                divToShow = "detView";
                viewPage = "sitePage";
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "Add new site : Exception while rolling back transaction", e.toString(), 1, 1);
            }
			
			// Unlike update, add clears the form fields and both add buttons on failure as well as
			// on success.
			setFormValueNull(f);
			f.setAddButton(null);
			f.setAddAndAddNew(null);

		} else if (mode != null && "cancel".equals(mode)) {
			// Cancel also requires POST, and only resets the cancel flag and the main form fields.
			if (!"post".equalsIgnoreCase(request.getMethod())) {
                                return mapping.findForward("AuthError");
                   	}
			f.setCancel(null);
			setFormValueNull(f);
		}

		} else {
		    // In this branch only edit may arrive by GET; siteassoc, delete and any other mode
		    // need POST. The permission check uses the id parameter, which is null when only
		    // checkboxes were sent, and an MSP license again skips the refusal.
		    if (!"post".equalsIgnoreCase(request.getMethod()) && !"edit".equals(mode)) {
                		return mapping.findForward("AuthError");
		    }
		    if(!ServiceDeskUtil.getInstance().isUserPermittedForSite(siteID, "SITEDEF")) {
				if(!ServiceDeskUtil.getInstance().isMSPLicense()){    
			  		return mapping.findForward("AuthError");
				}
	            }

		if (mode.equals("edit")) {
                 // Site edit permission is already checked.
			request.setAttribute("siteID", siteID);

			try {
				// setSiteInfoInForm fills the form from the stored site; the detail view is chosen
				// only when it returns without error, otherwise the list view stays with the
				// mapped error message.
				setSiteInfoInForm(new Long(siteID), form, request);
				divToShow = "detView";
			} catch (ServiceDeskException sde) {
				Hashtable ht = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.nodata"));
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while fetching the site details ", sde);
			} catch (DataAccessException dae) {
				Hashtable ht = new Hashtable();
				ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.SEVERE, "Exception while fetching the site details ", dae);
			} catch (Exception e) {
			    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.editsite.failure.defaulterror"), true);
			    logger.log(Level.SEVERE, " Exception while trying to get the site details : ", e);
			}
		}
			else if(mode.equals("siteassoc"))
			{
				// Builds the JSON answer for the site association popup, starting from
				// getSiteAssocDetails for the selected ids.
				JSONObject config = SiteUtil.getInstance().getSiteAssocDetails(siteIds);
				List<Long> siteList = new ArrayList<Long>();
				// Each id is parsed to Long; a value that does not parse is logged and skipped, so
				// siteList may be shorter than siteIds.
				for(int i = 0 ; i< siteIds.length ; i++)
				{
					try
					{
						siteList.add(new Long(siteIds[i]));
					}
					catch(Exception e)
					{	
						logger.log(Level.INFO, "Exception occurred in modifying stringarray to list:",e);
					}
				}
				JSONObject reqJson = null;
				boolean siteAssocConfigAlone = true;
				// In a non-asset build, a non-null parent site list switches to the full answer:
				// site details and config, the refer-count JSON, and three maps from
				// getSitesForSiteConfig for config ids 1, 2 and 5. A null list, or an asset build,
				// leaves siteAssocConfigAlone true and only the association config is sent.
				if(!ServiceDeskUtil.getInstance().isAssetBuild()){
					List<Long> parentSiteList = SiteUtil.getInstance().returnParentSiteList(siteList);
					if(parentSiteList != null){
						siteAssocConfigAlone = false;
						reqJson = SiteUtil.getInstance().getSiteDetailsAndConfig(parentSiteList);
						JSONObject siteReferCountJSON = SiteUtil.getInstance().getReferSiteCountLink(parentSiteList);
						Map operHourSiteReferMap = AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long) null,1);
						Map holiSiteReferMap = AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long) null,2);
						Map restSiteReferMap = AdminOperationalUtil.getInstance().getSitesForSiteConfig((Long) null,5);
						// The selected sites are removed from each map's keys; keySet().removeAll
						// changes the maps themselves. For example, selecting 4 and 9 from a map
						// keyed 4, 7, 9 leaves only 7.
						operHourSiteReferMap.keySet().removeAll(siteList);
						holiSiteReferMap.keySet().removeAll(siteList);
						restSiteReferMap.keySet().removeAll(siteList);
						reqJson.put("assocConfig", config);
						// The association key and value arrays are added only when the config has
						// entries; index i of the key array pairs with index i of the value array,
						// in the map's insertion order.
						if(config.length() != 0)
						{
							Map associatedMap = returnAssocConfigSites(request, siteIds);
							reqJson.put("assocConfigSiteMapLength",associatedMap.size());
							JSONArray assocConfigSiteKeyArray = new JSONArray();
							JSONArray assocConfigSiteValueArray = new JSONArray();
							Iterator entriesIter = associatedMap.entrySet().iterator();
							while (entriesIter.hasNext()) {
								Map.Entry entry = (Map.Entry) entriesIter.next();
								Long key = (Long)entry.getKey();
								Object value = entry.getValue();
								assocConfigSiteKeyArray.put(key);
								assocConfigSiteValueArray.put(value);
							}
							reqJson.put("assocConfigSiteKeyArray",assocConfigSiteKeyArray);
							reqJson.put("assocConfigSiteValueArray",assocConfigSiteValueArray);
						}

						// Each refer map is flattened the same way into two parallel JSON arrays,
						// with its size sent in the matching Length field.
						JSONArray parentOperHourSiteReferKeyArray = new JSONArray();
						JSONArray parentOperHourSiteReferValueArray = new JSONArray();
						Iterator entries = operHourSiteReferMap.entrySet().iterator();
						while (entries.hasNext()) {
							Map.Entry entry = (Map.Entry) entries.next();
							Long key = (Long)entry.getKey();
							Object value = entry.getValue();
							parentOperHourSiteReferKeyArray.put(key);
							parentOperHourSiteReferValueArray.put(value);
						}
						JSONArray parentHoliSiteReferKeyArray = new JSONArray();
						JSONArray parentHoliSiteReferValueArray = new JSONArray();
						Iterator entries1 = holiSiteReferMap.entrySet().iterator();
						while (entries1.hasNext()) {
							Map.Entry entry = (Map.Entry) entries1.next();
							Long key = (Long)entry.getKey();
							Object value = entry.getValue();
							parentHoliSiteReferKeyArray.put(key);
							parentHoliSiteReferValueArray.put(value);
						}
						JSONArray parentRestSiteReferKeyArray = new JSONArray();
						JSONArray parentRestSiteReferValueArray = new JSONArray();
						Iterator entries2 = restSiteReferMap.entrySet().iterator();
						while (entries2.hasNext()) {
							Map.Entry entry = (Map.Entry) entries2.next();
							Long key = (Long)entry.getKey();
							Object value = entry.getValue();
							parentRestSiteReferKeyArray.put(key);
							parentRestSiteReferValueArray.put(value);
						}
						reqJson.put("parentOperHourSiteReferKeyArray",parentOperHourSiteReferKeyArray);
						reqJson.put("parentOperHourSiteReferValueArray",parentOperHourSiteReferValueArray);
						reqJson.put("parentHoliSiteReferKeyArray",parentHoliSiteReferKeyArray);
						reqJson.put("parentHoliSiteReferValueArray",parentHoliSiteReferValueArray);
						reqJson.put("parentRestSiteReferKeyArray",parentRestSiteReferKeyArray);
						reqJson.put("parentRestSiteReferValueArray",parentRestSiteReferValueArray);
						reqJson.put("parentOperHourSiteReferLength",operHourSiteReferMap.size());
						reqJson.put("parentHoliSiteReferLength",holiSiteReferMap.size());
						reqJson.put("parentRestSiteReferLength",restSiteReferMap.size());
						reqJson.put("siteReferCountJSON",siteReferCountJSON);
					}
				}

				// The reduced answer carries the same association fields plus parentSiteCount 0.
				if(siteAssocConfigAlone)
				{
					reqJson = new JSONObject();
					reqJson.put("assocConfig", config);
					if(config.length() != 0)
					{
						Map associatedMap = returnAssocConfigSites(request, siteIds);
						reqJson.put("assocConfigSiteMapLength",associatedMap.size());
						JSONArray assocConfigSiteKeyArray = new JSONArray();
						JSONArray assocConfigSiteValueArray = new JSONArray();
						Iterator entriesIter = associatedMap.entrySet().iterator();
						while (entriesIter.hasNext()) {
							Map.Entry entry = (Map.Entry) entriesIter.next();
							Long key = (Long)entry.getKey();
							Object value = entry.getValue();
							assocConfigSiteKeyArray.put(key);
							assocConfigSiteValueArray.put(value);
						}
						reqJson.put("assocConfigSiteKeyArray",assocConfigSiteKeyArray);
						reqJson.put("assocConfigSiteValueArray",assocConfigSiteValueArray);
					}
					reqJson.put("parentSiteCount",0);
				}
				reqJson.put("sitesfrom",siteFrom);
				// The body is written directly as text/json in UTF-8, and execute later returns
				// null for this mode, so Struts does not forward.
				response.setContentType("text/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pout = response.getWriter();
				pout.print(reqJson);
				pout.close();
			}
			else if(mode.equals("delete"))
			{
				request.getParameter("params");
				request.getParameter("sites");
				request.getParameter("reqdeptid");
				request.getParameter("assetsite");
				request.getParameter("reqtempsite");
				request.getParameter("pmtasksite");
				// When outputjson is sent, the sites flagged in it are dropped from siteIds before
				// deleting.
				if(request.getParameter("outputjson") != null)
				{
				    siteIds = removeUnselectedSites(request, siteIds);
				}
				// handleSiteDelete reports only through request messages; the reply takes the
				// first of operation_success, operation_warning and operation_failed found on the
				// request, e.g. {"status":"operation_warning","message":...}, and is an empty
				// object if none is set.
				handleSiteDelete(siteIds, request, siteID);
				JSONObject reqJson = new JSONObject();
                                if(request.getAttribute("operation_success") != null) {
                                    reqJson.put("status","operation_success");
                                    reqJson.put("message",request.getAttribute("operation_success"));
                                }
                                else if(request.getAttribute("operation_warning") != null) {
                                    reqJson.put("status","operation_warning");
                                    reqJson.put("message",request.getAttribute("operation_warning"));
                                }
                                else if(request.getAttribute("operation_failed") != null) {
                                    reqJson.put("status","operation_failed");
                                    reqJson.put("message",request.getAttribute("operation_failed"));
                                }
                                response.setContentType("text/json");
                                response.setCharacterEncoding("UTF-8");
                                PrintWriter pout = response.getWriter();
                                pout.print(reqJson);
                                pout.close();
			}
		}
		/** Site Details End * */

		f.setDivToShow(divToShow);
		// For every mode except siteassoc and delete, divToShow picks the list or detail section,
		// the refer-site list (non-asset builds only) and the site CV data are put on the request,
		// and sitePage is forwarded; a failure loading them only adds a failure message.
		if(!"siteassoc".equalsIgnoreCase(mode) && !"delete".equalsIgnoreCase(mode))
		{
		    try {
                if(!ServiceDeskUtil.getInstance().isAssetBuild()) { 
                    SiteUtil.getInstance().setFormReferSiteList(request);
                }
                AdminUtil.getInstance().setCVToRequest("site", request);
            } catch (Exception dae) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.listview.failure"), true);
                logger.log(Level.SEVERE, " Exception while trying to get the sites List.", dae);
            }
			return mapping.findForward("sitePage");
		}
		else
		{
			return null;
		}

	}

        /**
         * outputjson must be a JSON object keyed by site id whose values are objects. Each key
         * whose object has a CHECKED member is removed from the list, whatever CHECKED holds, and
         * ids absent from outputjson stay. Example: siteIds {"3","8"} with outputjson
         * {"8":{"CHECKED":true},"3":{}} returns {"3"}. Keys are compared as strings, so "08" would
         * not remove "8".
         */
        private String[] removeUnselectedSites(HttpServletRequest request, String[] siteIds) throws Exception {
            ArrayList<String> siteArrayList = new ArrayList<String>(Arrays.asList(siteIds));
            String outputJson = request.getParameter("outputjson");
            JSONObject jObject = new JSONObject(outputJson.trim());
            Iterator keys = jObject.keys();
            while(keys.hasNext()){
                String key = (String) keys.next();
                JSONObject siteRow = (JSONObject) jObject.get(key);
                if(siteRow.has("CHECKED")){
                    siteArrayList.remove(key);
                    logger.log(Level.INFO, "Site not considered for deletion, because it is unselected in site association popup. siteid:{0}",key);
                }
            }
            siteIds = siteArrayList.toArray(new String[siteArrayList.size()]);
            return siteIds;
        }

	/**
	 * Deletes the site given by siteID or, when siteID is null, works from siteIds alone; siteIds
	 * is passed in both cases. Any exception from deleteSite is caught inside and reported as a
	 * warning with the referenced-site message rather than a failure. Only errors outside that
	 * inner block reach the outer catches, which log and set a failure message. Without an error
	 * the delete success message is added.
	 */
	private void handleSiteDelete(String[] siteIds,HttpServletRequest request,String siteID) throws Exception {
		/* Delete Site */
		try {
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			String erormsg = null;
			try{
				if(siteID != null) {
					 SiteUtil.getInstance().deleteSite(new Long(siteID), userID, siteIds);
				} else {
					SiteUtil.getInstance().deleteSite(null, userID, siteIds);
				}
			}
			catch(Exception e)
			{
				if(erormsg == null){
					erormsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.referenced");
				}
			}
			if(erormsg != null){
				ServiceDeskUtil.addWarningMessage(request,erormsg);
			} else{
				ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.success"));
			}

		} catch (DataAccessException dae) {
		    logger.log(Level.SEVERE,"Exception occurred while deleting site.",dae);
			Hashtable ht = new Hashtable();
			ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.nodata"));
			ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.referenced"));
			ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.defaulterror"));
			ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(), request, ht);
		} catch (Exception e) {
		    logger.log(Level.SEVERE,"Exception occurred while deleting site.",e);
		    ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.site.deletesite.failure.defaulterror"), true);
		    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Site", "Error while Deleting Site siteid:"+siteID, e.toString(), 1, 3);
                }
	}

	/**
	 * This method is used to fill the form properties with the current
	 * Site information
	 *
	 * @param siteID
	 *            Site ID of the Site which is to be edited.
	 * @param form
	 *            The SiteDef Form object
	 * @param request
	 *            The HttpServletRequest Object
	 *
	 * @see com.adventnet.servicedesk.setup.form.SiteDefForm
	 */
	private void setSiteInfoInForm(Long siteID, ActionForm form, HttpServletRequest request) throws Exception {
		logger.entering("SiteDefAction","setSiteInfoInForm", new Object[] { siteID, form, request });
		SiteDefForm f = (SiteDefForm) form;
		// itemID is set before loading, so it is on the form even when the site is not found; the
		// update branch later reads it back as the site to save.
		f.setItemID(siteID.toString());
			DataObject depDO = AdminOperationalUtil.getInstance().getSiteDetails(siteID);
		logger.log(Level.FINEST, "The site details : {0}", depDO);

		// Form fields are filled only when the DataObject is non-empty and has an SDOrganization
		// row, otherwise a no-data failure message is added. REGIONID and TIMEZONEID are copied as
		// strings only when present.
		if (!depDO.isEmpty() && depDO.containsTable("SDOrganization"))  {
				Row r_org = depDO.getFirstRow("SDOrganization");
				f.setSiteName((String) r_org.get("NAME"));
				f.setDescription((String) r_org.get("DESCRIPTION"));
                
                if((Long) depDO.getFirstValue("SiteDefinition", "REGIONID") != null){
				f.setRegion(((Long) depDO.getFirstValue("SiteDefinition", "REGIONID")).toString());
				}
                
                // ISDELETED goes to the request as sitedelete and to the form as text.
                Boolean isDeleted =(Boolean) depDO.getFirstValue("SiteDefinition", "ISDELETED");
                request.setAttribute("sitedelete", isDeleted);
				f.setSiteisDeleted(isDeleted.toString());
                if (depDO.getFirstValue("SiteDefinition", "TIMEZONEID") != null) {
                f.setTimeZone(depDO.getFirstValue("SiteDefinition", "TIMEZONEID").toString());
				}
				
                request.setAttribute("siteName", depDO.getFirstValue("SDOrganization", "NAME"));
				// Address and contact fields come from optional tables and keep their previous
				// form values when the table is absent.
				if (depDO.containsTable("AaaPostalAddress")){
				Row r_address = depDO.getFirstRow("AaaPostalAddress");
				f.setDoorNumber((String) r_address.get("DOOR_NO"));
				f.setStreet((String) r_address.get("STREET"));
				f.setCity((String) r_address.get("CITY"));
				f.setLandmark((String) r_address.get("LANDMARK"));
				f.setPostalCode((String) r_address.get("POSTALCODE"));
				f.setState((String) r_address.get("STATE"));
				f.setCountry((String) r_address.get("COUNTRY"));


				}
				if (depDO.containsTable("AaaContactInfo")){
				Row r_contact = depDO.getFirstRow("AaaContactInfo");
				f.setOrganizationEmail((String) r_contact.get("EMAILID"));
				f.setOrganizationPhone((String) r_contact.get("LANDLINE"));
				f.setOrganizationFax((String) r_contact.get("FAX"));
				f.setOrganizationUrl((String) r_contact.get("WEB_URL"));

				}	

				if(!ServiceDeskUtil.getInstance().isAssetBuild()){
					
					// Fetch the site's role associations page by page
					JSONObject ipJson = new JSONObject();
					// Role associations are read through the list API 100 rows at a time, filtered
					// on site.id and sorted by org_role.name. start_index advances by the
					// row_count each response reports, so 230 associations give calls at 0, 100
					// and 200, and the loop stops when has_more_rows is false. The same list_info
					// object is changed and reused for every call.
					Long start_index=0L;
					Boolean hasMoreRows=false;
					
					JSONObject search_criteria = new JSONObject();
					search_criteria.put("field", "site.id");
					search_criteria.put("condition", "is");
					search_criteria.put("value",siteID);
					
					JSONObject list_info = new JSONObject();
					list_info.put("row_count", 100);
					list_info.put("start_index",start_index);
					list_info.put("search_criteria",search_criteria);
					list_info.put("sort_field","org_role.name");
					ipJson.put("list_info",list_info);
					JSONArray associationArray = null;
					do {
						APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("site_role_association", list_info, null, null, true, false);
						// Any non-success status aborts the whole edit load with an exception,
						// which execute turns into the default edit failure message.
						if(apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS){
							throw new Exception("Error in fetching role association details");
						}
						// The first page's array is kept and later pages are appended to it one
						// element at a time.
						if(associationArray==null){
							associationArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
						}
						else{
							JSONArray respArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(apiRequest.entity.getPluralName());
							for(int i=0;i<respArray.length();i++){
								associationArray.put(respArray.get(i));
							}
						}
						
						start_index = start_index + apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("row_count");
						list_info.put("start_index",start_index);
						hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
					}
					while(hasMoreRows);
					// roleDetails is always set, to the collected array or to an empty one, both
					// as text on the form and as a JSONArray on the request.
					if(associationArray!=null){
						f.setRoleDetails(associationArray.toString());
						request.setAttribute("roleDetails", associationArray);
					}
					else{
						f.setRoleDetails("[]");
						request.setAttribute("roleDetails", new JSONArray());
					}
				}
			}
                    else {
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"), false);
                }

				// Site config settings are read for SDAdmin users in a non-asset build, even when
				// the site rows were not found above. Each setter gets the SETTINGDETAIL of the
				// row with one CONFIGID between 1 and 8, and toString is called on it.
				if(!ServiceDeskUtil.getInstance().isAssetBuild() && MDHUsers.getInstance().isUserContainsRole("SDAdmin")){
					DataObject siteConfigDO = DataAccessUtil.getInstance().get("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, QueryConstants.EQUAL));
						f.setRelatedSettings(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(8), QueryConstants.EQUAL)).toString());
						f.setOperationalHoursSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(1), QueryConstants.EQUAL)).toString());
						f.setDepartmentsSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(3), QueryConstants.EQUAL)).toString());
						f.setHolidaysSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(2), QueryConstants.EQUAL)).toString());
						f.setGroupsSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(4), QueryConstants.EQUAL)).toString());
						f.setRulesSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(5), QueryConstants.EQUAL)).toString());
						f.setSlaSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(6), QueryConstants.EQUAL)).toString());
						f.setAssocTechSetting(siteConfigDO.getValue("SiteConfigSettings", "SETTINGDETAIL", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(7), QueryConstants.EQUAL)).toString());
						// REFER_TO_SITE_ID is read from the rows with CONFIGID 5, 1 and 2, the
						// same ids execute passes to getSitesForSiteConfig.
						Long setSiteRefer = (Long)siteConfigDO.getValue("SiteConfigSettings", "REFER_TO_SITE_ID", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(5), QueryConstants.EQUAL));
						Long setSiteReferOper = (Long)siteConfigDO.getValue("SiteConfigSettings", "REFER_TO_SITE_ID", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(1), QueryConstants.EQUAL));
						Long setSiteReferHoli = (Long)siteConfigDO.getValue("SiteConfigSettings", "REFER_TO_SITE_ID", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), new Integer(2), QueryConstants.EQUAL));
				
						// Each request attribute holds the referred site id only when that id is
						// not a key of getAllSite(true); when it is found there, or the id is
						// null, the attribute is null. The form fields always get the raw ids.
						request.setAttribute("setSiteRefer", setSiteRefer!=null && ServiceDeskUtil.getInstance().getAllSite(true).get(setSiteRefer) != null ? null : setSiteRefer);
						request.setAttribute("setSiteReferOper", setSiteReferOper!=null && ServiceDeskUtil.getInstance().getAllSite(true).get(setSiteReferOper) != null ? null : setSiteReferOper);
						request.setAttribute("setSiteReferHoli", setSiteReferHoli!=null && ServiceDeskUtil.getInstance().getAllSite(true).get(setSiteReferHoli) != null ? null : setSiteReferHoli);
						f.setSiteRefer(setSiteRefer);
						f.setSiteReferOper(setSiteReferOper);
						f.setSiteReferHoli(setSiteReferHoli);

				}
		logger.exiting("SiteDefAction","setSiteInfoInForm");
	}

	/**
	 * Clears only name, item id, region and description; address, contact, role and setting fields
	 * keep their values.
	 */
	private void setFormValueNull(SiteDefForm f) {

		f.setSiteName(null);
		f.setItemID(null);
		f.setRegion(null);
        f.setDescription(null);
	}

	/**
	 * Builds an ordered map of the given sites that are not deleted, from site
	 * id to the name shown for it in the site association popup
	 */
	private Map returnAssocConfigSites(HttpServletRequest request, String[] siteIds) throws Exception {
	    // A LinkedHashMap keeps insertion order, which becomes the order of the key and value
	    // arrays sent to the popup. Without an MSP license an entry for key 0 with a
	    // default-setting label comes first; with an MSP license no such entry is added.
	    LinkedHashMap<Long,String> assocConfigSiteMap = new LinkedHashMap<Long,String>();
	    DataObject daob = null;
	    String accountName = "";
		
	    if(ServiceDeskUtil.getInstance().isMSPLicense()){
		    daob = MSPFactory.getMSPDeskUtil().getNotDeletedSites(siteIds);
		    String accountId = (String) request.getSession().getAttribute("persistentAccountId");
		    
		    if("0".equals(accountId)) {   // All accounts is selected. So we have to show the account name along with site
			    // The account name is looked up for the last id in siteIds only and prefixed to
			    // every site name, e.g. account A and site S give "A, S".
			    accountName = MSPFactory.getAccountUtil().getAccountName(MSPFactory.getAccountUtil().getAccountForSite(new Long(siteIds[siteIds.length - 1]))) + ", ";
		    }	
	    }
	    else {
	        daob = SiteUtil.getInstance().getNotDeletedSites(siteIds);
	        if(ServiceDeskUtil.getInstance().isAssetBuild()){
	        	assocConfigSiteMap.put(new Long("0"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.org.technician.organizationdefault"));
	        }
	        else{
	        	assocConfigSiteMap.put(new Long("0"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.defaultsetting"));
	        }
    	} 
        // Adds one entry per SDOrganization row, mapping ORG_ID to the prefixed NAME; the builder
        // is reset after each row so prefixes do not pile up, and a repeated ORG_ID replaces the
        // earlier label.
        Iterator siteIter = daob.getRows("SDOrganization");
        StringBuilder sb = new StringBuilder();
        while(siteIter.hasNext())
        {
            Row row1 = (Row)siteIter.next();
            sb.append(accountName);
            sb.append(row1.get("NAME"));
            assocConfigSiteMap.put( (Long) row1.get("ORG_ID"), sb.toString());
            sb.setLength(0);
        }
        return assocConfigSiteMap;
        
	}
}
