/*
 * Serves the asset add/edit form and saves its submissions as a Struts action. Every request first
 * resolves typeId, the user-defined fields and the CI type, and checks the create or modify role.
 * When a CI type is known, Name and Description columns are added around the CI attribute vectors.
 * A set updateAsset or addAsset/addBulkAsset form property then saves the asset (vendor cost
 * conversion, CI data, depreciation) and forwards to a details page, or falls through with a
 * message. The fall-through and plain requests rebuild the form: from the stored rows when an
 * assetID parameter is present, otherwise as an empty form listing products of typeId. Any
 * exception that escapes returns to the asset list view with a failure message.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssetDefForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Kept final and stateless apart from the logger, because Struts shares one action instance across
 * requests and everything request-specific must stay in locals, the form or request attributes.
 */
public final class AssetDefAction extends Action {

	/**
	 * Used by every branch to log failures at SEVERE and, on the edit path, the loaded asset
	 * details at INFO.
	 */
	private Logger logger = Logger.getLogger(AssetDefAction.class.getName());

	/**
	 * Runs in a fixed order: tab name, typeId, user-defined fields, role check, CI resolution,
	 * shared form lists, then one of update-save, add-save or form-only. The update and add
	 * branches return a forward on success, but on a caught failure they continue into the
	 * form-building code below, so the user sees the form again with the error message.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Declared outside the try so the outer catch can still read the localized failure message
		// from it.
		SDResourceBundle bnd = null;
		
		try {
			
			bnd = new SDResourceBundle(request);
			// Defaults the header tab to the inventory label; the next check replaces it with the
			// CMDB label only when the user's tab value is CMDB or Admin and CMDB is enabled for
			// this request.
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			if (("CMDB".equals(ServiceDeskUtil.getInstance().getUserTabMapValue()) || "Admin".equals(ServiceDeskUtil.getInstance().getUserTabMapValue())) && CMDBUtil.getInstance().isCMDBEnabled(request)) {
				request.setAttribute("tabName",
						ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
			}
			AssetDefForm f = (AssetDefForm) form;
			Long id = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Long orgID = ServiceDeskUtil.getInstance().getUserOrgID(id);
			String typeId = null;
			// A typeId request attribute takes precedence over the parameter of the same name; the
			// chosen value is stored back as an attribute so later code and the page read it from
			// one place.
			if (request.getAttribute("typeId") != null) {
				typeId = (String) request.getAttribute("typeId");
			} else {
				typeId = request.getParameter("typeId"); // for add new Asset
			}
			request.setAttribute("typeId", typeId);
			Vector udfVector = null;
			// For an existing asset the custom fields come with that asset's stored values; for a
			// new one only the field definitions are loaded.
			if (request.getParameter("assetID") != null && !request.getParameter("assetID").equals("")) {
				udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Resource_Fields",
						request.getParameter("assetID"));
			} else {
				udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Resource_Fields");
			}
			// The attribute is set only when there are custom fields; the same size check later
			// decides whether stored values are copied into the form.
			if (udfVector.size() > 0) {
				request.setAttribute("UDFProp", udfVector);
			}
			// To Handle CIType (cmdb additions)
			String resId = request.getParameter("assetID");
			String ciTypeId = request.getParameter("ciTypeId");
			String ciIdStr = request.getParameter("ciId");
			// A non-empty assetID parameter means an edit and needs the modify role; otherwise the
			// create role is needed. Either failure forwards to AuthError before anything is read
			// or saved.
			if (resId != null && !"".equals(resId)) {
				boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
				if (!isPermitted) {
					return mapping.findForward("AuthError");
				}
			} else {
				boolean isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS");
				if (!isPermitted) {
					return mapping.findForward("AuthError");
				}
			}
			// The CI type can come from the parameter or, failing that, from a request attribute.
			if (ciTypeId == null) {
				ciTypeId = (String) request.getAttribute("ciTypeId");
			}
			// When an existing asset is opened without CI details, its CI id and CI type are
			// looked up from the asset. Example: asset 501 linked to CI 9001 of type 12 yields
			// ciIdStr "9001" and ciTypeId "12". If the type lookup returns null, the concatenation
			// yields the text "null", which is why the checks below compare against "null" as well
			// as null.
			if (ciTypeId == null && resId != null && ciIdStr == null && !resId.equals("")) { // existing asset without CI details in the request
				Long ciId = CMDBUtil.getInstance().getConfigurationItemID(new Long(resId));
				if (ciId != null) {
					ciIdStr = ciId + "";
					Long ciTypeIdL = CMDBUtil.getInstance().getCITypeId(ciId);
					ciTypeId = ciTypeIdL + "";
				}
			}

			boolean hideProducts = true;
			// This block runs only with a real CI type and prepares the CI attribute columns the
			// form shows.
			if (ciTypeId != null && !ciTypeId.equals("null")) {

				hideProducts = false;
				Vector ciInfo = new Vector();
				// With a CI id the attributes come with their stored values, and that CI's raw
				// InstanceAttributes rows are also put on the request.
				if (ciIdStr != null && !ciIdStr.equals("null")) {
					Long ciId = new Long(ciIdStr);
					ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), request, ciId);
					// To get the CI Instance row and set to request
					SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
					sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
					Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0);
					sqImpl.setCriteria(c);
					DataObject CIInstanceAttrDO = DataAccessUtil.getInstance().get(sqImpl);
					request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
				}
				else {
					// Without a CI id the attribute definitions are fetched for the type, passing
					// a one-element list holding "COMPONENTNAME".
					ArrayList ar = new ArrayList();
					ar.add("COMPONENTNAME");
					ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId), request, ar);
				}
				// The first attribute group holds parallel vectors indexed by position: 0 label, 1
				// data type, 2 field type, 3 source field id, 4 operator, 5 default value and 12
				// title. Each of these seven gets one entry at the front (Name) and one at the end
				// (Description), so they stay aligned. Example: a group with 3 attributes ends
				// with 5 entries per vector, Name at index 0 and Description at index 4.
				Vector ciInfoProp = (Vector) ciInfo.get(0);
				Vector nameVec = (Vector) ciInfoProp.get(0);
				nameVec.add(0, bnd.getString("sdp.common.name"));
				nameVec.add(nameVec.size(), bnd.getString("sdp.requests.common.desc"));

				Vector typeVec = (Vector) ciInfoProp.get(1);
				typeVec.add(0, "String");
				typeVec.add(typeVec.size(), "String");

				Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
				fieldTypeVec.add(0, "single-line");
				fieldTypeVec.add(fieldTypeVec.size(), "multi-line");

				Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
				srcMapIdVec.add(0, "assetName");
				srcMapIdVec.add(srcMapIdVec.size(), "ciDescription");

				Vector operatorVec = (Vector) ciInfoProp.get(4);
				operatorVec.add(0, "");
				operatorVec.add(operatorVec.size(), "");

				Vector defValueVec = (Vector) ciInfoProp.get(5);
				// The Name and Description defaults come from the ciName and ciDescription request
				// attributes, with an empty string when absent.
				defValueVec.add(0, request.getAttribute("ciName") == null ? "" : request.getAttribute("ciName"));
				defValueVec.add(defValueVec.size(),
						request.getAttribute("ciDescription") == null ? "" : request.getAttribute("ciDescription"));

				Vector titleVec = (Vector) ciInfoProp.get(12);
				titleVec.add(0, "");
				titleVec.add(titleVec.size(), "");

				request.setAttribute("CIInfoProp", ciInfo);
				// Maps form field names to the asset form properties they feed. Both ciSite and
				// SDOrganization_NAME point to "site", so either source fills the same property.
				HashMap formNameVsDBColumns = new HashMap();
				formNameVsDBColumns.put("CI_CIName", "assetName"); // ciName
				formNameVsDBColumns.put("ciSite", "site"); // site
				formNameVsDBColumns.put("DepartmentDefinition_DEPTNAME", "department"); // department
				formNameVsDBColumns.put("SDOrganization_NAME", "site"); // site under department
				HashMap formNameVsDBColumnsReq = new HashMap();
				// Builds the mapping for each attribute group from that group's source-field
				// vector (index 3). The first group replaces the empty map and later groups are
				// merged in, so for duplicate keys the later group's value wins.
				for (int index = 0; index < ciInfo.size(); index++) {
					Vector mainVec = (Vector) ciInfo.get(index);
					if (index == 0) {
						formNameVsDBColumnsReq = CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,
								(Vector) mainVec.get(3));
					} else {
						formNameVsDBColumnsReq.putAll(CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns,
								(Vector) mainVec.get(3)));
					}
				}

				request.setAttribute("formNameVsDBColumns", formNameVsDBColumnsReq);
				request.setAttribute("ciTypeName", CMDBUtil.getInstance().getCIType(new Long(ciTypeId))); // Setting ciTypeName to request
				request.setAttribute("ciTypeId", ciTypeId); // to set ciTypeId in request
				// Without a usable typeId, the component type mapped to the CI type is used
				// instead, and the request attribute is updated to match.
				if (typeId == null || "null".equals(typeId)) { // no component type given, so derive it from the CI type
					Long typeIdForCItype = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(new Long(ciTypeId));
					if (typeIdForCItype != null) {
						typeId = typeIdForCItype.toString();
						request.setAttribute("typeId", typeId);
					}
				}

				// Stored even when no CI id was resolved, in which case the attribute holds null.
				request.setAttribute("ciId", ciIdStr); // to set ciId in request

			}
			// To Handle CIType(cmdb additions) Ends

			HashMap allVendor = AssetUtil.getInstance().getAllVendor();

			String chooseVendorMsg = bnd.getString("sdp.inventory.assetDefAction.chooseVendorMsg");
			ServiceDeskUtil.getInstance().getAsArrayList(allVendor, request, "vendorList");

			// Regions go into RegionList with a placeholder entry first (see
			// setRegionDefinitions).
			setRegionDefinitions(request, "RegionList");
			// Assumes a new asset by default; only the existing-asset branch below changes this to
			// "false".
			request.setAttribute("isNewAsset", "true");
			request.setAttribute("searchModule", "Asset");

			new DepreciationUtil().setDepreciationMethodName(request);

			JSONObject selectedDataForSelect2 = new JSONObject();
			// These preselections for the searchable drop-downs are script-style object strings
			// with unquoted keys, not strict JSON. The site entry uses id -1 and the asset, user
			// and department entries use id 0. The user entry uses the key "name" while the others
			// use "text". The existing-asset branch replaces them with the stored owner,
			// department, associated asset and site.
			String selectedSiteData = "{id : -1, text : \"" + bnd.getString("sdp.admin.org.technician.organizationdefault") + "\"}";
			String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");
			String selectedAssetData = "{id : 0, text : \"" + bnd.getString("sdp.inventory.workstations.listview.selectassetmsg") + "\"}";
			String selectedUserData = "{id : 0, name : \"" + bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg") + "\"}";
			String selectedDepartmentData = "{id : 0, text : \"" + bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg") + "\"}";
			// Under an MSP license the empty-site prompt asks for an account instead.
			if (ServiceDeskUtil.isMSPLicense()) {
				defaultSiteText = bnd.getString("sdp.admin.requesterImportWiz.selectAccount");
			}	

			Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			// With restricted access, and without the role that allows resources outside any site,
			// the site preselection becomes the JSON of sites this user may choose, and the
			// empty-site text is blanked.
			if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				selectedSiteData = Select2Util.getInstance().constructJSONData(
						ServiceDeskUtil.getInstance().getAllSitesToSelect(loggedInUserId, Integer.valueOf(1), null, null, true), true);
				defaultSiteText = "";
			}

			// JSONObject keeps the string values it had at put time. The existing-asset branch
			// therefore builds a fresh object after changing the local strings, because changing
			// the locals alone would not reach this object.
			selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
			selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
			selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
			selectedDataForSelect2.put("selectedUserData", selectedUserData);
			selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData);

			// The states are published twice: as a CommonListForm list for the select and as JSON
			// for client-side use.
			setResourceState(request, "ResourceStates");
			request.setAttribute("resourceStateJSON", ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());

			// The update branch runs when the form carries updateAsset; the asset id comes from
			// the form, not from the request parameter used for the role check. Under restricted
			// access, an asset the user may not view forwards to AuthError before anything is
			// saved.
			if (f.getUpdateAsset() != null) {
				Long assetID = new Long(f.getAssetID());

				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance()
							.isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), assetID);
					if (!isUserAllowedToViewAsset) {
						return mapping.findForward("AuthError");
					}
				}
				request.setAttribute("assetID", assetID);
				try {
					// A vendor counts as chosen when it is neither null nor "0". The purchase cost
					// is then converted with that vendor's currency exchange rate before the
					// product's vendor entry is updated. Example: price "100" at rate 0.5 gives
					// 50.0; an empty price gives 0.0. Non-numeric text fails to parse and reaches
					// the generic catch below.
					String newcompVendor = f.getVendorID();
					String compId = f.getComponentID();
					String purchaseCost = f.getAssetPrice();
					String modifyCost = request.getParameter("modifycost");
					if (newcompVendor != null && !"0".equals(newcompVendor)) {
						Double Cost = 0.0;
						if (purchaseCost != null && !purchaseCost.equals("")) {
							Cost = new Double(purchaseCost);
						}
						DataObject vendorCurrencyDO = new CurrencyUtil().getVendorCurrencyDO(Long.valueOf(newcompVendor));
						Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");
						Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
						Cost = Cost * exchangeRate;
						new DepreciationUtil().updateComponentVendor(new Long(compId), new Long(newcompVendor), Cost, modifyCost);

					}
					String newComponentId = f.getComponentID();
					Long newCompId = null;

					if (newComponentId != null && !newComponentId.trim().equals("0")) {
						newCompId = new Long(newComponentId);
					}
					
					// The flag is set before the CI attribute values are collected from the
					// request. Those values travel on the form into the CI update.
					request.setAttribute("addSrcFieldData", "true");
					HashMap ciDetailsHash = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
					f.setAllCIDataHash(ciDetailsHash);
					CMDBUtil.getInstance().updateCIDetails(f);
					
					// Depreciation is saved only when the checkbox value is "on". At asset level,
					// the form's depreciation fields are stored for this asset. Otherwise product
					// level applies: any asset-level rows are deleted and the product's settings
					// are read. Either way the values are then recalculated and the asset is
					// flagged as configured.
					String enableDepreciation = request.getParameter("enableDepreciation");
					if (enableDepreciation != null && enableDepreciation.equals("on")) {
						TreeMap tm = new TreeMap();
						String depreciationLevel = request.getParameter("configureDepreciation");
						if (depreciationLevel != null && depreciationLevel.equals("assetLevel")) {
							tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
							new DepreciationUtil().saveResourceDepreciationInfo(assetID, tm);
						} else {
							String componentId = f.getComponentID();
							// product level chosen: drop any asset level depreciation details
							Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), assetID,
									0);
							DataAccessUtil.getInstance().delete(criteria);

							tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
						}
						new DepreciationUtil().depreciationCalculation(assetID, tm);
						new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, true);
					} else {
						// Depreciation disabled: delete the depreciation details of the asset and
						// disable the property in Resources table.
						Criteria cr = new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), assetID,
								0);
						// Turning depreciation off clears in order: the calculated flag, the
						// computed value rows, the asset-level settings, the configured flag. The
						// asset's costs are then recalculated with depreciation excluded.
						new DepreciationUtil().addCalculatedDepreciationEntryInResources(assetID, false);
						DataAccessUtil.getInstance().delete(cr);

						Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), assetID,
								0);
						DataAccessUtil.getInstance().delete(criteria);
						new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, false);
						AssetCostUtil.getInstance().updateAssetCosts(assetID, false);
					}

					// After the success message, the forward goes to the CI page when a CI id is
					// known and CMDB is enabled, otherwise to the asset details page. A new
					// ActionForward is built from the mapped path plus the id, so the configured
					// forward itself is left unchanged. Example: asset 501 gives the details path
					// with "?wsId=501".
					String str = bnd.getString("sdp.inventory.assetDefAction.updateSuccess");
					ServiceDeskUtil.addSuccessMessage(request, str);

					if (ciIdStr != null && CMDBUtil.getInstance().isCMDBEnabled(request)) {
						Long ciId = new Long(ciIdStr);
						ActionForward af = mapping.findForward("CI Info");
						String path = af.getPath();
						path = path + "?ciId=" + ciId;
						af = new ActionForward(path);
						return af;
					}
					ActionForward af = mapping.findForward("showWsDetails");
					String path = af.getPath();
					path = path + "?wsId=" + assetID;
					af = new ActionForward(path);
					return af;

				} catch (DataAccessException dae) {
					setResourceState(request, "ResourceStates");
					logger.log(Level.SEVERE, "Exception occurred.", dae);
					Hashtable ht = new Hashtable<Object, Object>();
					String msg_1 = bnd.getString("sdp.inventory.assetDefAction.assetAlreadyExist");
					if (f.getAssetBarCode() != null && !"".equals(f.getAssetBarCode()) && BarcodeUtil.getInstance().isBarcodeAvail(f.getAssetBarCode())) {
						msg_1 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
						if(MDHSettings.getInstance().isMDHSetup()) {
							msg_1 = bnd.getString("esm.barcode.alreadyexists");
						}
					}
					ht.put("ER_DUP_ENTRY", msg_1);

					String msg_2 = bnd.getString("sdp.inventory.assetDefAction.noRefObject");
					ht.put("ER_NO_REFERENCED_ROW", msg_2);

					String msg_3 = bnd.getString("sdp.inventory.assetDefAction.noMandatoryData");
					ht.put("ER_BAD_NULL_ERROR", msg_3);

					String msg_4 = bnd.getString("sdp.inventory.assetDefAction.dbException");
					ht.put("Default_Message", msg_4);
					AssetUtil.handleException(dae.getErrorCode(), request, ht);

				} catch (ServiceDeskException sde) {
					logger.log(Level.SEVERE, "Exception occurred.", sde);
					request.setAttribute("license_failed", "true");

				} catch (Exception e) {
					String exceptionStr = e.getMessage() != null ? e.getMessage() : "";
					String message = bnd.getString("sdp.inventory.assetDefAction.updateException");
					if (exceptionStr.indexOf("The asset details does not exist in the system.  Probably could have been deleted.") != -1) {
						message = bnd.getString("sdp.inventory.assetDefAction.noAsset");
						logger.log(Level.SEVERE, message);
					} else if (exceptionStr.indexOf("assetId is not passed along with details") != -1) {
						message = bnd.getString("sdp.inventory.assetDefAction.updateException.emptyassetId");
						logger.log(Level.SEVERE, message);
					} else if (exceptionStr.indexOf("Asset state has mandated the ownership") != -1) {
						message = bnd.getString("sdp.inventory.listview.state.ownermandatory");
						logger.log(Level.SEVERE, message);
					}
					e.printStackTrace();
					ServiceDeskUtil.addFailureMessage(request, message, false);
				}
				// Reached only when the update failed. The drop-down preselections are published
				// and execution continues into the form-building code below.
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

			} else if (f.getAddAsset() != null || f.getAddBulkAsset() != null) {
				try {
					
					if (f.getAddAsset() != null) {
						// Same vendor cost conversion as the update branch: cost times the vendor
						// currency's exchange rate, 0.0 when no price was entered.
						String newcompVendor = f.getVendorID();
						String compId = f.getComponentID();
						String purchaseCost = f.getAssetPrice();
						String modifyCost = request.getParameter("modifycost");
						if (newcompVendor != null && !"0".equals(newcompVendor)) {
							Double Cost = 0.0;
							if (purchaseCost != null && !purchaseCost.equals("")) {
								Cost = new Double(purchaseCost);
							}
							DataObject vendorCurrencyDO = new CurrencyUtil()
									.getVendorCurrencyDO(Long.valueOf(newcompVendor));
							Row vendorCurrencyRow = vendorCurrencyDO.getFirstRow("Currency");
							Double exchangeRate = (Double) vendorCurrencyRow.get("EXCHANGERATE");
							Cost = Cost * exchangeRate;
							new DepreciationUtil().updateComponentVendor(new Long(compId), new Long(newcompVendor), Cost,
									modifyCost);
						}
						request.setAttribute("addSrcFieldData", "true");
						HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
						f.setAllCIDataHash(dataMap);     
						// handleAddCI creates the asset and returns its rows; the new asset id is
						// read from the first Resources row.
						DataObject assetDo = CMDBUtil.getInstance().handleAddCI(f);
						
						Row resRow = assetDo.getFirstRow("Resources");
						Long assetID = (Long) resRow.get("RESOURCEID");
	                   
						// Same asset-level versus product-level depreciation choice as the update
						// branch, except that no rows exist yet to delete. Here the configured
						// flag is set before the calculation runs.
						String enableDepreciation = request.getParameter("enableDepreciation");
						// To configure Depreciation details while adding asset
						if (enableDepreciation != null && enableDepreciation.equals("on") && assetDo.containsTable("Resources")) {
							TreeMap tm = new TreeMap();
							String depreciationLevel = request.getParameter("configureDepreciation");
							if (depreciationLevel != null && depreciationLevel.equals("assetLevel")) {
								tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
								new DepreciationUtil().saveResourceDepreciationInfo(assetID, tm);
							} else {
								String componentId = f.getComponentID();
								tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
							}
							new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, true);
							new DepreciationUtil().depreciationCalculation(assetID, tm);
						}
	
						// When the new asset got a CI and CMDB is enabled, the response redirects
						// to the CI page with the relationship form open. The query carries
						// showAddRelationshipForm=true, the CI id and fromcmdbadd=add.
						if(assetDo.containsTable("CI") && CMDBUtil.getInstance().isCMDBEnabled(request)) { // lets the user add relationships for the new asset
							Row ciRow = assetDo.getFirstRow("CI");
							Long ciId = (Long) ciRow.get("CIID");
							ActionForward af = mapping.findForward("CI Info");
							String path = af.getPath();
							path = path + "?showAddRelationshipForm=true&ciId=" + ciId+"&fromcmdbadd=add";
							af = new ActionForward(path);
							af.setRedirect(true);
							return af;
						}
						// The TypeID attribute is set only when a component type id is found for
						// the product's type name; Type and isFirst are always set before
						// forwarding to the details page.
						f.setOwnerType(null);
						String str = bnd.getString("sdp.inventory.assetDefAction.addSuccess");
						Long componentId = new Long(f.getComponentID());
						String componentType = AssetUtil.getInstance().getComponentType(componentId);
						Long componentTypeId = AssetUtil.getInstance().getComponentTypeId(componentType);
						if (componentTypeId != null) {
							request.setAttribute("TypeID", componentTypeId.toString());
						}
						request.setAttribute("Type", componentType);
						request.setAttribute("isFirst", "true");
						ServiceDeskUtil.addSuccessMessage(request, str);
						ActionForward af = mapping.findForward("showWsDetails");
						String path = af.getPath();
						path = path + "?wsId=" + assetID;
						af = new ActionForward(path);
						return af;
					}
					// Save-and-add-new: with CMDB disabled, the request's CI values are replaced
					// by a minimal map. That map holds the CI type mapped to the chosen product
					// and a CI name equal to the asset name, and both are also set on the form, so
					// handleAddCI still receives a CI type and name.
					request.setAttribute("addSrcFieldData", "true");
					HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(request);
					boolean isCmdbEnabled = CMDBUtil.getInstance().isCMDBEnabled(request);
					if(!isCmdbEnabled) {
						dataMap = new HashMap();
						String componentId = f.getComponentID();
						Long ciTypeIdForComp = CMDBUtil.getCITypeIdForComponent(new Long(componentId));
						f.setCiName(f.getAssetName());
						f.setCiTypeId(ciTypeIdForComp+"");
						dataMap.put("CI_CI_CITYPEID", ciTypeIdForComp+"");
						dataMap.put("CI_CI_CINAME", f.getAssetName());
					}
					f.setAllCIDataHash(dataMap);
					DataObject assetDo = CMDBUtil.getInstance().handleAddCI(f);
					Row resRow = assetDo.getFirstRow("Resources");
					Long assetID = (Long) resRow.get("RESOURCEID");
					String vendorID = f.getVendorID();
					// SaveAndAddNew and the new asset's product id (compId) are exposed to the
					// form page that this path returns to.
					request.setAttribute("SaveAndAddNew", "true");
					request.setAttribute("compId", ((Long) assetDo.getFirstValue("Resources", "COMPONENTID")).toString());
					if (!"0".equals(vendorID)) {
						f.setVendorID(vendorID);
					} else {
						f.setVendorID("0");
					}
	
					// Same depreciation handling as the single add, applied to the asset just
					// created.
					String enableDepreciation = request.getParameter("enableDepreciation");
					// To configure Depreciation details while adding asset
					if (enableDepreciation != null && enableDepreciation.equals("on") && assetDo.containsTable("Resources")) {
						TreeMap tm = new TreeMap();
						String depreciationLevel = request.getParameter("configureDepreciation");
						if (depreciationLevel != null && depreciationLevel.equals("assetLevel")) {
							tm = new DepreciationUtil().getFormDepreciationInfoAsTreeMap(f);
							new DepreciationUtil().saveResourceDepreciationInfo(assetID, tm);
						} else {
							String componentId = f.getComponentID();
							tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(new Long(componentId));
						}
						new DepreciationUtil().addConfigureDepreciationEntryInResources(assetID, true);
						new DepreciationUtil().depreciationCalculation(assetID, tm);
					}
	
					// After the success message, the form's owner type is reset to "Asset" for the
					// next entry.
					f.setOwnerType(null);
					String str = bnd.getString("sdp.inventory.assetDefAction.addSuccess");
	
					ServiceDeskUtil.addSuccessMessage(request, str);
					f.setOwnerType("Asset");
					// The new asset's state is read back from Resources because it decides below
					// whether ownership fields are active.
					Long stateId = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"),
							assetID, 0), "RESOURCESTATEID");
					// If the page has not already marked a component and a CI type was given, the
					// new asset's product is checked. A component product switches the form to
					// Associate ownership.
					if (request.getAttribute("isComponent") == null && ciTypeId != null) { // checking is component and request is for using form as cis
						Long compId = (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"),
								assetID, 0), "COMPONENTID");
						if (AssetUtil.getInstance().isComponent(compId)) {
							request.setAttribute("isComponent", "true");
							f.setAssignedType("Associate");
							request.setAttribute("OwnershipType", "Associate");
						}
					}
	
					// When the state allows ownership, the form shows Assign ownership unless the
					// assigned type was already set to Associate above.
					Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
					if (isOwnershipEnabled) {
						request.setAttribute("isActive", "true");
						request.setAttribute("OwnershipType", "Assign");
						if ("Associate".equals(f.getAssignedType())) {
							request.setAttribute("OwnershipType", "Associate");
						}
					}
	
					String isLeased = f.getIsLeased();
					if (isLeased != null) {
						request.setAttribute("isLeased", "true");
					}
	
	                // getting the components of asset
					String allocatedTo = f.getOwnerType();
					// With a CI type, the product list is narrowed to the component type that CI
					// type maps to (CIType.MAPTO); otherwise comTypeId stays null.
					String comTypeId = null;
					if (ciTypeId != null) {
						comTypeId = DBUtilities.getInstance()
								.getResultObject("CIType",
										new Criteria(Column.getColumn("CIType", "TYPEID"), new Long(ciTypeId), 0), "MAPTO")
								.toString();
					}
	
					// Without a CI type the tab reverts to the inventory label.
					if (ciTypeId == null) {
						request.setAttribute("tabName",
								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
					}
	
					Hashtable allComponent = AssetUtil.getInstance().getAllComponentWithoutWorkstationAndSW(comTypeId);
	
					String chooseProdMsg = bnd.getString("sdp.inventory.assetDefAction.chooseProdMsg");
					AssetUtil.getInstance().getAsArrayList(allComponent, request, "componentArrayList");
					
					AssetUtil.getInstance().setAllocateTo(request, "allocateArrayList", orgID);
	
					// The owner drop-down entries depend on the owner type. A placeholder keyed 0
					// is always added and the form's owner is reset to "0".
					Hashtable hash = new Hashtable();
					if (allocatedTo != null && !allocatedTo.equals("")) {
						if (allocatedTo.equals("Workstation")) {
							hash = AssetUtil.getInstance().getAllWorkstation();
						} else if (allocatedTo.equals("User")) {
							hash = ServiceDeskUtil.getInstance().getAllUser();
						} else if (allocatedTo.equals("Department")) {
							hash = ServiceDeskUtil.getInstance().getOrgDepartments();
						}
						request.setAttribute("OwnerID", "toSet");
					} else {
						f.setOwnerType("0");
					}
	
					String chooseOwnerMsg = bnd.getString("sdp.inventory.assetDefAction.chooseOwnerMsg");
					hash.put(new Long(0), chooseOwnerMsg);
					f.setOwnerID("0");
	
					// The new asset's site, when it has one, is exposed so the next entry can
					// preselect it.
					Long siteID = (Long) DBUtilities.getInstance().getResultObject("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"),
							assetID, 0), "SITEID");
					if (siteID != null) {
						request.setAttribute("siteId", siteID.toString());
					}
	
					AssetUtil.getInstance().getAsArrayList(hash, request, "ownerArrayList");
					// The plain form view is used unless CMDB is enabled, in which case the
					// CI-style form is shown.
					ActionForward af = mapping.findForward("success");
					request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
					if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
						af = mapping.findForward("showFormAsCIs");
					}
					String path = af.getPath();
					path = path + "?typeId=" + typeId + "&ciTypeId=" + ciTypeId;
					return af;
				} catch (DataAccessException dae) {
	
					dae.printStackTrace();
					AssetUtil.rollback();
					logger.log(Level.SEVERE, "Exception occurred.", dae);
					Hashtable ht = new Hashtable<Object, Object>();
					String msg_1 = bnd.getString("sdp.inventory.assetDefAction.assetAlreadyExist");
					if (f.getAssetBarCode() != null && !"".equals(f.getAssetBarCode()) && BarcodeUtil.getInstance().isBarcodeAvail(f.getAssetBarCode())) {
						msg_1 = bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist");
						if(MDHSettings.getInstance().isMDHSetup()) {
							msg_1 = bnd.getString("esm.barcode.alreadyexists");
						}
					}
					ht.put("ER_DUP_ENTRY", msg_1);
					String msg_2 = bnd.getString("sdp.inventory.assetDefAction.noRefObject");
					ht.put("ER_NO_REFERENCED_ROW", msg_2);
					String msg_3 = bnd.getString("sdp.inventory.assetDefAction.noMandatoryData");
					ht.put("ER_BAD_NULL_ERROR", msg_3);
					String msg_4 = bnd.getString("sdp.inventory.assetDefAction.dbException");
					ht.put("Default_Message", msg_4);
					AssetUtil.handleException(dae.getErrorCode(), request, ht);
	
				} catch (ServiceDeskException sde) {
					AssetUtil.rollback();
					logger.log(Level.SEVERE, "Exception occurred.", sde);
					Hashtable ht = new Hashtable<Object, Object>();
					String msg = sde.getMessage();
	
					ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
					request.setAttribute("license_failed", "true");
	
				} catch (Exception e) {
					AssetUtil.rollback();
					String message = bnd.getString("sdp.inventory.assetDefAction.addException");
					if("Asset state has mandated the ownership".equals(e.getLocalizedMessage())) {
						if (AssetUtil.getInstance().isAsset(id) == false) {
							ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.listview.state.assetmandatory"), false);
						} else {
							ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.inventory.listview.state.ownermandatory"), false);
						}
					} else {
						ServiceDeskUtil.addFailureMessage(request, message, true);
					}
					logger.log(Level.SEVERE, message, e);
				}
			}

			// From here on the form is rebuilt, both for a plain request and after a failed save.
			f.setOwnerType("Asset");
			if(request.getAttribute("operation_failed") ==  null) {
			}
			
			// setting ownership type if it is updating state
			String resourceState = f.getResourceState();
			if (resourceState != null) {
				Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(new Long(resourceState));
				if (isOwnershipEnabled) {
					request.setAttribute("isActive", "true");
					if (request.getAttribute("isComponent") != null && request.getAttribute("isComponent").equals("true")) {
						request.setAttribute("isComponent", "true");
					}
				}
			}

			

			// Decides component status from the CI type alone. It joins CIType to ComponentType on
			// MAPTO = COMPONENTTYPEID and then to ResourceType. A resource type of "Component"
			// switches the form to Associate ownership and sets isComponent.
			if (request.getAttribute("isComponent") == null && ciTypeId != null) { // checking is component and request is for using form as cis
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIType"));
				String[] map2 = { "MAPTO" };
				String[] compTypeId = { "COMPONENTTYPEID" };
				Join join1 = new Join("CIType", "ComponentType", map2, compTypeId, 1);
				sql.addJoin(join1);
				String[] resTypeId = { "RESOURCETYPEID" };
				Join join2 = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, 1);
				sql.addJoin(join2);
				Criteria cri = new Criteria(Column.getColumn("CIType", "TYPEID"), ciTypeId, 0);
				sql.setCriteria(cri);
				sql.addSelectColumn(Column.getColumn("ResourceType", "*"));
				DataObject tmpDobj = DataAccessUtil.getInstance().get(sql);
				if (tmpDobj.containsTable("ResourceType")
						&& tmpDobj.getFirstRow("ResourceType").get("TYPE").toString().equals("Component")) {
					f.setAssignedType("Associate");
					request.setAttribute("OwnershipType", "Associate");
					request.setAttribute("isComponent", "true");
				}
			}
			
			// Any non-null lease value on the form keeps the lease section marked as active.
			String isLeased = f.getIsLeased();
			if (isLeased != null) {
				request.setAttribute("isLeased", "true");
			}

			// Setting the details of the existing asset
			if (request.getParameter("assetID") != null && !request.getParameter("assetID").equals("")) {
				Long assetID = new Long(request.getParameter("assetID"));

				if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), assetID);
					if (!isUserAllowedToViewAsset) {
						return mapping.findForward("AuthError");
					}
				}
				
				AssetUtil.getInstance().setAllocateTo(request, "allocateArrayList", orgID);
				
				logger.log(Level.INFO, " assetID " + assetID);
				try {
					request.setAttribute("displayCosts", "true");
					DataObject editAssetDO = AssetUtil.getInstance().getResourceDetails(assetID);
					
					logger.log(Level.INFO, "Existing Asset details : {0}", editAssetDO);
					
					Long componentTypeId = null;


					// An empty result means the asset no longer exists; the user is sent to the
					// list view with the no-asset message.
					if (editAssetDO.isEmpty()) {
						String message = bnd.getString("sdp.inventory.assetDefAction.noAsset");
						ServiceDeskUtil.addFailureMessage(request, message, false);
						logger.log(Level.SEVERE, message);
						return mapping.findForward("assetListView");
					}
					// Opening the edit form records the asset in the logged-in user's recent
					// items.
					ServiceDeskUtil.getInstance().updateRecentItemsList(assetID, "Asset",
							ServiceDeskUtil.getInstance().getLoggedInUserID(request));
					Row editAssetRow = editAssetDO.getFirstRow("Resources");

					// getting values
					String assetTag = (String) editAssetRow.get("ASSETTAG"); // asset tag
					String assetSerialNo = (String) editAssetRow.get("SERIALNO"); // asset serialno
					String assetName = (String) editAssetRow.get("RESOURCENAME");
					Long componentID = (Long) editAssetRow.get("COMPONENTID");
					Long assetStateId = (Long) editAssetRow.get("RESOURCESTATEID");
					Boolean isPersonal = (Boolean) editAssetRow.get("ISPERSONAL");
					Boolean isdepreciationConfigured = (Boolean) editAssetRow.get("ISDEPRECIATIONCONFIGURED");

					// The stored product name and id are exposed as oldComponentName and
					// oldComponentId before the form's product id is overwritten with the same id.
					String componentName = (String) DBUtilities.getInstance().getResultObject("ComponentDefinition",
							new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentID, 0), "COMPONENTNAME");
					request.setAttribute("oldComponentName", componentName);
					request.setAttribute("oldComponentId", componentID.toString());

					f.setComponentID(componentID.toString());
					f.setAssetTag(assetTag);
					f.setAssetSerialNo(assetSerialNo);
					f.setAssetName(assetName);
					if (isPersonal) {
						f.setPersonalCheckbox("on");
					}
					// The product list is limited to the asset's own component type, taken from
					// the ComponentType row of the details.
					Row componentTypeRow = editAssetDO.getFirstRow("ComponentType");
					componentTypeId = (Long) componentTypeRow.get("COMPONENTTYPEID");

					Hashtable allComponent = AssetUtil.getInstance().getAllComponentWithoutWorkstationAndSW(componentTypeId.toString());
					
					String chooseProdMsg = bnd.getString("sdp.inventory.assetDefAction.chooseProdMsg");
					AssetUtil.getInstance().getAsArrayList(allComponent, request, "componentArrayList");

					Long vendorID = null;
					if (editAssetRow.get("VENDORID") != null) {
						vendorID = (Long) editAssetRow.get("VENDORID");
					}
					// The purchase price is the COST of this asset's ResourceCost row for the
					// "Purchase Cost" factor. It defaults to 0.0, and only the first matching row
					// is read. Only a non-zero price is formatted into the form and the
					// purchaseCost attribute, so a zero price leaves the field empty.
					Double assetPrice = new Double(0.0);
					Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
					Criteria criteria_costFactor = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactorId,
							0);
					criteria_costFactor = criteria_costFactor
							.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), assetID, 0));
					DataObject costDO = DataAccessUtil.getInstance().get("ResourceCost", criteria_costFactor);

					Iterator costFactorRows = costDO.getRows("ResourceCost", criteria_costFactor);
					if (costFactorRows.hasNext()) {
						Row resourceCostRow = (Row) costFactorRows.next();
						assetPrice = (Double) resourceCostRow.get("COST");
					}

					// Stored dates are long values and are shown as yyyy-MM-dd strings; a null
					// column leaves the form field as it is.
					Long acqDateLong = null;
					if (editAssetRow.get("ACQUISITIONDATE") != null) {
						acqDateLong = (Long) editAssetRow.get("ACQUISITIONDATE");
					}
					Long expDateLong = null;
					if (editAssetRow.get("EXPIRYDATE") != null) {
						expDateLong = (Long) editAssetRow.get("EXPIRYDATE");
					}
					if (acqDateLong != null) {
						f.setAcqDate(DateTime.longdateToString(acqDateLong, "yyyy-MM-dd"));
					}
					if (expDateLong != null) {
						f.setExpDate(DateTime.longdateToString(expDateLong, "yyyy-MM-dd"));
					}

					Long warrantyExpDatelong = null;
					if (editAssetRow.get("WARRANTYEXPIRY") != null) {
						warrantyExpDatelong = (Long) editAssetRow.get("WARRANTYEXPIRY");
					}

					if (warrantyExpDatelong != null) {
						f.setWarrantyExpDate(DateTime.longdateToString(warrantyExpDatelong, "yyyy-MM-dd"));
					}

					if (assetPrice != null && assetPrice.doubleValue() != 0.0) {
						request.setAttribute("purchaseCost", AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
						f.setAssetPrice(AssetUtil.getInstance().getNumberInDecimalFormat(assetPrice));
					}

					// No vendor is shown as "0", the same value the save branches treat as no
					// vendor chosen.
					if (vendorID != null) {
						f.setVendorID(vendorID.toString());
					} else {
						f.setVendorID("0");
					}

					// Owner details are loaded only when the asset's state allows ownership and an
					// owner row exists. User, department and associated asset are checked in that
					// order, and each one present overwrites OwnershipType. So an associated asset
					// wins over a user or department.
					Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(assetStateId);
					if (isOwnershipEnabled) {
						request.setAttribute("isActive", "true");
						if (editAssetDO.containsTable("ResourceOwner")) {
							String selectedDataJSON = null;
							if (editAssetDO.containsTable("AaaUser")) {
								Row aaaUserRow = editAssetDO.getFirstRow("AaaUser");
								Long userId = (Long) aaaUserRow.get("USER_ID");

								// The user preselection becomes a JSON object with the user's id
								// and first name, replacing the placeholder built earlier.
								JSONObject userMap = new JSONObject();
								userMap.put("id", userId);
								userMap.put("name", (String) aaaUserRow.get("FIRST_NAME"));

								selectedUserData = userMap.toString();

								f.setUser(userId.toString());
								f.setAssignedType("Assign");
								request.setAttribute("OwnershipType", "Assign");
								request.setAttribute("isActive", "true");
							}

							// The department label includes its site when the site name is not
							// blank. Example: "Finance" at site "North" is shown as "Finance,
							// North".
							if (editAssetDO.containsTable("DepartmentDefinition")) {
								Row deptRow = editAssetDO.getFirstRow("DepartmentDefinition");
								Long deptId = (Long) deptRow.get("DEPTID");
								String deptName = (String) deptRow.get("DEPTNAME");
								HashMap<Long, String> selectedData = new HashMap<Long, String>();

								if (editAssetDO.containsTable("deptSite")) {
									Row deptSiteRow = editAssetDO.getFirstRow("deptSite");
									String deptSiteName = (String) deptSiteRow.get("NAME");
									if (deptSiteName != null && !"".equals(deptSiteName.trim())) {
										deptName = deptName + ", " + deptSiteName;
									}
								}

								selectedData.put(deptId, deptName);
								selectedDepartmentData = Select2Util.getInstance().constructJSONData(selectedData, true);
								f.setDepartment(deptId.toString());
								f.setAssignedType("Assign");
								request.setAttribute("OwnershipType", "Assign");
								request.setAttribute("isActive", "true");
							}

							if (editAssetDO.containsTable("AssetToAssetResource")) {
								Row assetRow = editAssetDO.getFirstRow("AssetToAssetResource");
								Long ownerRId = (Long) assetRow.get("RESOURCEID");
								String ownerRName = (String) assetRow.get("RESOURCENAME");
								f.setAsset(ownerRId.toString());
								f.setAssignedType("Associate");
								request.setAttribute("OwnershipType", "Associate");
								request.setAttribute("isActive", "true");

								HashMap<Long, String> selectedData = new HashMap<Long, String>();
								selectedData.put((Long) assetRow.get("RESOURCEID"), (String) assetRow.get("RESOURCENAME"));
								selectedAssetData = Select2Util.getInstance().constructJSONData(selectedData, true);
							}

							// A lease row marks the asset as leased and fills the lease dates that
							// are present.
							if (editAssetDO.containsTable("ResourceLease")) {

								request.setAttribute("isLeased", "true");
								Row resourceLeaseRow = editAssetDO.getFirstRow("ResourceLease");
								Long startTime = (Long) resourceLeaseRow.get("STARTTIME");
								Long endTime = (Long) resourceLeaseRow.get("ENDTIME");

								f.setIsLeased("true");

								if (startTime != null) {
									String stratTimeSt = DateTime.longdateToString(startTime, "yyyy-MM-dd");
									f.setLeaseStart(stratTimeSt);
								}
								if (endTime != null) {
									String endTimeSt = DateTime.longdateToString(endTime, "yyyy-MM-dd");
									f.setLeaseEnd(endTimeSt);
								}
							}
						}
					}

					// An asset-level settings row means the values come from this asset's
					// DepreciationDetails. Otherwise they come from the product's details further
					// below.
					if (isdepreciationConfigured) {
						if (editAssetDO.containsTable("ResourceDepreciation")) // depreciation configured at resource level
						{

							Row depRow = editAssetDO.getFirstRow("DepreciationDetails");
							request.setAttribute("isLevel", "assetLevel");
							Long depreciationTypeId = (Long) depRow.get("DEPRECIATIONTYPEID");
							if (depreciationTypeId != null) {
								request.setAttribute("enableDepreciation", "true");
								String DepreciationTypeId = depreciationTypeId.toString();
								f.setDepreciationTypeId(DepreciationTypeId);

								if (editAssetDO.containsTable("DepreciationType")) {
									Row deptRow = editAssetDO.getFirstRow("DepreciationType");
									String depreciationType = (String) deptRow.get("DEPRECIATIONTYPE");
									if ((depreciationType != null) && (!depreciationType.trim().equals(""))) {

										// The radio defaults to UsefulLife. Declining Balance with
										// a stored percent selects DeclinePercent. Straight Line
										// enters its branch even without a percent, and then keeps
										// UsefulLife while still filling the useful life. Example:
										// Straight Line with 20 percent and useful life 5 sets
										// DepreciationPercent, with "5" as the useful life.
										Double SalvageValue = (Double) depRow.get("SALVAGEVALUE");
										if (SalvageValue != null) {
											String salvageValue = SalvageValue.toString();
											f.setSalvageValue(new POUtil().format(new Double(salvageValue), 2, 2));
										}
										Long UsefulLife = (Long) depRow.get("USEFULLIFE");
										String depreciationTypeRadio = "UsefulLife";
										if (depreciationType.equals("Declining Balance")
												&& (Double) depRow.get("DEPRECIATIONPERCENT") != null) {
											Double DeclinePercent = (Double) depRow.get("DEPRECIATIONPERCENT");
											if (DeclinePercent != null) {
												String declinePercent = AssetUtil.getInstance()
														.getNumberInDecimalFormat((Double) DeclinePercent);
												depreciationTypeRadio = "DeclinePercent";
												f.setDeclinePercent(declinePercent);
											}

											if (UsefulLife != null) {
												String usefulLife = UsefulLife.toString();
												f.setUsefulLife(usefulLife);
											}

											f.setDepreciationTypeRadio(depreciationTypeRadio);
										} else if (depreciationType.equals("Straight Line")) {
											Double DepreciationPercent = (Double) depRow.get("DEPRECIATIONPERCENT");
											if (DepreciationPercent != null) {
												String depreciationPercent = AssetUtil.getInstance()
														.getNumberInDecimalFormat((Double) DepreciationPercent);
												depreciationTypeRadio = "DepreciationPercent";
												f.setDepreciationPercent(depreciationPercent);
											}
											if (UsefulLife != null) {
												String usefulLife = UsefulLife.toString();
												f.setUsefulLife(usefulLife);
											}
											f.setDepreciationTypeRadio(depreciationTypeRadio);
										} else {
											if (UsefulLife != null) {
												String usefulLife = UsefulLife.toString();
												f.setDepreciationTypeRadio(depreciationTypeRadio);
												f.setUsefulLife(usefulLife);
											}
										}
										request.setAttribute("depreciationTypeRadio", depreciationTypeRadio);
									}
								}
							}
						} else { // depreciation configured at product level
							Long resCompId = (Long) editAssetDO.getFirstValue("ComponentDefinition", "COMPONENTID");
							DataObject resourceCompDepDO = AssetUtil.getInstance().getProductDetails(resCompId);
							if (resourceCompDepDO.containsTable("ComponentDepreciation")) {

								Row depRow = resourceCompDepDO.getFirstRow("DepreciationDetails");
								request.setAttribute("isLevel", "productLevel");
								Long depreciationTypeId = (Long) depRow.get("DEPRECIATIONTYPEID");
								if (depreciationTypeId != null) {
									request.setAttribute("enableDepreciation", "true");
									String DepreciationTypeId = depreciationTypeId.toString();
									f.setDepreciationTypeId(DepreciationTypeId);

									Row deptRow = resourceCompDepDO.getFirstRow("DepreciationType");
									String depreciationType = (String) deptRow.get("DEPRECIATIONTYPE");
									if ((depreciationType != null) && (!depreciationType.trim().equals(""))) {

										Double SalvageValue = (Double) depRow.get("SALVAGEVALUE");
										if (SalvageValue != null) {
											String salvageValue = SalvageValue.toString();
											f.setSalvageValue(new POUtil().format(new Double(salvageValue), 2, 2));
										}

										Long UsefulLife = (Long) depRow.get("USEFULLIFE");
										String depreciationTypeRadio = "UsefulLife";
										if (depreciationType.equals("Declining Balance")
												&& (Double) depRow.get("DEPRECIATIONPERCENT") != null) {
											Double DeclinePercent = (Double) depRow.get("DEPRECIATIONPERCENT");
											if (DeclinePercent != null) {
												String declinePercent = AssetUtil.getInstance()
														.getNumberInDecimalFormat((Double) DeclinePercent);
												depreciationTypeRadio = "DeclinePercent";
												f.setDeclinePercent(declinePercent);
											}

											if (UsefulLife != null) {
												String usefulLife = UsefulLife.toString();
												f.setUsefulLife(usefulLife);
											}

											f.setDepreciationTypeRadio(depreciationTypeRadio);
										} else if (depreciationType.equals("Straight Line")
												&& (Double) depRow.get("DEPRECIATIONPERCENT") != null) {
											Double DepreciationPercent = (Double) depRow.get("DEPRECIATIONPERCENT");
											if (DepreciationPercent != null) {
												String depreciationPercent = AssetUtil.getInstance()
														.getNumberInDecimalFormat((Double) DepreciationPercent);
												depreciationTypeRadio = "DepreciationPercent";
												f.setDepreciationPercent(depreciationPercent);
											}
											if (UsefulLife != null) {
												String usefulLife = UsefulLife.toString();
												f.setUsefulLife(usefulLife);
											}
											f.setDepreciationTypeRadio(depreciationTypeRadio);
										} else {
											if (UsefulLife != null) {
												String usefulLife = UsefulLife.toString();
												f.setDepreciationTypeRadio(depreciationTypeRadio);
												f.setUsefulLife(usefulLife);
											}
										}
										request.setAttribute("depreciationTypeRadio", depreciationTypeRadio);
									}
								}
							}
						}
					}
					
					// isAssetAttached is exposed as the text "true" or "false" for the page.
					boolean isAssetAttached = AssetUtil.getInstance().isAssetAttached(assetID);
					request.setAttribute("isAssetAttached", String.valueOf(isAssetAttached));
					// The stored site replaces the site preselection and fills both site and
					// previousSite on the form. The location is copied when present, even without
					// a site.
					Criteria criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetID, 0);
					DataObject resourceLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", criteria);
					if (resourceLocationDO.containsTable("ResourceLocation")) {
						Row resourceLocationRow = resourceLocationDO.getFirstRow("ResourceLocation");
						Long siteId = (Long) resourceLocationRow.get("SITEID");
						if (siteId != null) {
							Criteria c2 = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0);
							DataObject sdOrgDO = DataAccessUtil.getInstance().get("SDOrganization", c2);
							Row sdOrganizationRow = sdOrgDO.getFirstRow("SDOrganization");
							String siteName = (String) sdOrganizationRow.get("NAME");
							HashMap<Long, String> selectedData = new HashMap<Long, String>();
							selectedData.put((Long) resourceLocationRow.get("SITEID"), (String) sdOrganizationRow.get("NAME"));
							selectedSiteData = Select2Util.getInstance().constructJSONData(selectedData, true);
							f.setSite(siteId.toString());
							f.setPreviousSite(siteId.toString());
							request.setAttribute("siteId", siteId);
							request.setAttribute("selectedSiteName", siteName);
						}
						String location = (String) resourceLocationRow.get("LOCATION");
						if (location != null) {
							f.setLocation(location);
						}
					}

					// Rebuilt here so the owner, department, asset and site preselections set
					// above reach the page; the object built earlier still holds the placeholders.
					selectedDataForSelect2 = new JSONObject();
					selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
					selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
					selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
					selectedDataForSelect2.put("selectedUserData", selectedUserData);
					selectedDataForSelect2.put("selectedDepartmentData", selectedDepartmentData);

					request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
					logger.log(Level.INFO, "Localsubmit param : {0}", request.getParameter("localsubmit"));

					// Custom field values are copied into the form only when custom fields exist,
					// matching the earlier check.
					if (udfVector.size() > 0) {
						ServiceDeskUtil.getInstance().setUDFColumValues("Resource_Fields", udfVector, assetID, f);
					}

					// Contract details are added as request attributes; a failure there is only
					// logged.
					this.assetContractDetails(assetID, request);

					// The form's state is set to the stored one, and the state drop-down is built
					// from every resource state.
					f.setResourceState(assetStateId.toString());
					Hashtable assetStates = getAssetStates();
					AssetUtil.getInstance().getAsArrayList(assetStates, request, "assetStateList");
					// Each ResourceCost row becomes a table of factor name, cost and description,
					// with "-" for a missing description, and the costs are summed. Example: 100.0
					// and 25.5 give a totalCost of 125.5.
					if (editAssetDO.containsTable("ResourceCost")) {
						double totalCost = 0.0;
						Vector v = new Vector();
						Iterator rows = editAssetDO.getRows("ResourceCost");
						while (rows.hasNext()) {
							Hashtable ht = new Hashtable();
							Row row = (Row) rows.next();
							String costFactor = CommonAssetUtil.getInstance()
									.getCostFactor((Long) row.get("RESOURCECOSTFACTORID"));
	
							Double cost = (Double) row.get("COST");
							String desc = (String) row.get("DESCRIPTION");
							ht.put("costFactor", costFactor);
							ht.put("cost", cost);
	
							if (desc != null) {
								ht.put("description", desc);
							} else {
								ht.put("description", "-");
							}
	
							v.add(ht);
	
							totalCost = totalCost + cost.doubleValue();
						}
						request.setAttribute("costs", v);
						request.setAttribute("totalCost", new Double(totalCost));
					}

					// A resource type of "Component" marks the form as a component form, which
					// drives the ownership choices on the page.
					if (editAssetDO.containsTable("ResourceType")) {
						// to get type of asset

						Row resourceTypeRow = editAssetDO.getFirstRow("ResourceType");
						String type = (String) resourceTypeRow.get("TYPE");
						if (type.equals("Component")) {
							request.setAttribute("isComponent", "true");
						}

					}

					if (editAssetDO.containsTable("Barcodes")) {
						f.setAssetBarCode((String) editAssetDO.getFirstValue("Barcodes", "BARCODE"));
					}

				} catch (Exception e) {
					e.printStackTrace();
					
					String logMessage = "Exception while trying to retrieve data for Asset : " + assetID;
					logger.log(Level.SEVERE, logMessage, e);
					String message = bnd.getString("sdp.inventory.assetDefAction.fetchProblem");
					ServiceDeskUtil.addFailureMessage(request, message, true);
					return mapping.findForward("assetListView");
				}

				// The edit form is marked as not new and goes to the CI-style view when CMDB is
				// enabled, otherwise to the plain view.
				request.setAttribute("assetID", assetID);
				request.setAttribute("isNewAsset", "false");
				ActionForward af = mapping.findForward("success");
				if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
					af = mapping.findForward("showFormAsCIs");
				}
				String path = af.getPath();
				path = path + "?typeId=" + typeId + "&ciTypeId=" + ciTypeId;
				return af;
				
			} else {
				// A new asset form lists only products of the requested typeId and uses the
				// placeholder drop-down preselections.
				Hashtable allComponent = AssetUtil.getInstance().getAllComponentWithoutWorkstationAndSW(typeId);
				String chooseProdMsg = bnd.getString("sdp.inventory.assetDefAction.chooseProdMsg");
				AssetUtil.getInstance().getAsArrayList(allComponent, request, "componentArrayList");
				ActionForward af = mapping.findForward("success");
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
				if(CMDBUtil.getInstance().isCMDBEnabled(request)) {
					af = mapping.findForward("showFormAsCIs");
				}
				String path = af.getPath();
				path = path + "?typeId=" + typeId + "&ciTypeId=" + ciTypeId;
				return af;
			}
		} catch (Exception ee) {
			String message = bnd.getString("sdp.inventory.assetDefAction.operationFailed");
			logger.log(Level.SEVERE, message, ee);
			ServiceDeskUtil.addFailureMessage(request, message, true);
			return mapping.findForward("assetListView");
		}

	}

	/**
	 * Loads the maintenance contract linked to one asset. The query joins Resources,
	 * ContractDetails, MaintenanceContract, the contract's maintenance vendor, and that vendor's
	 * SDOrganization row (vendor id matched to ORG_ID). Only the first contract's values are used,
	 * and expiry is formatted as yyyy-MM-dd. Nothing is set when there is no contract row. Errors
	 * are logged and swallowed so the edit form still renders.
	 */
	private void assetContractDetails(Long assetID, HttpServletRequest request) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
			String[] baseTableColumns1 = { "RESOURCEID" };
			String[] referencedTableColumns1 = { "RESOURCEID" };
			Join join1 = new Join("Resources", "ContractDetails", baseTableColumns1, referencedTableColumns1,
					2);
			sql.addJoin(join1);
			String[] baseTableColumns2 = { "CONTRACTID" };
			String[] referencedTableColumns2 = { "CONTRACTID" };
			Join join2 = new Join("ContractDetails", "MaintenanceContract", baseTableColumns2, referencedTableColumns2,
					2);
			sql.addJoin(join2);
			String[] baseTableColumns4 = { "MAINTENANCEVENDOR" };
			String[] referencedTableColumns4 = { "VENDORID" };
			Join join4 = new Join("MaintenanceContract", "VendorDefinition", baseTableColumns4, referencedTableColumns4,
					2);
			sql.addJoin(join4);
			String[] baseTableColumns5 = { "VENDORID" };
			String[] referencedTableColumns5 = { "ORG_ID" };
			Join join5 = new Join("VendorDefinition", "SDOrganization", baseTableColumns5, referencedTableColumns5,
					2);
			sql.addJoin(join5);
			sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, 0));
			sql.addSelectColumn(Column.getColumn("Resources", "*"));
			sql.addSelectColumn(Column.getColumn("ContractDetails", "*"));
			sql.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
			sql.addSelectColumn(Column.getColumn("VendorDefinition", "*"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			DataObject conDO = DataAccessUtil.getInstance().get(sql);

			if (!conDO.isEmpty() && conDO.containsTable("MaintenanceContract")) {
				String contractName = (String) conDO.getFirstValue("MaintenanceContract", "CONTRACTNAME");
				Long contractID = (Long) conDO.getFirstValue("MaintenanceContract", "CONTRACTID");
				Long conExp = (Long) conDO.getFirstValue("MaintenanceContract", "TODATE");
				Long status = (Long) conDO.getFirstValue("MaintenanceContract", "STATUSID");
				String contractVendor = (String) conDO.getFirstValue("SDOrganization", "NAME");

				request.setAttribute("contractName", contractName);
				request.setAttribute("contractID", contractID);
				request.setAttribute("contractVendor", contractVendor);
				request.setAttribute("contractExpiry", DateTime.longdateToString(conExp, "yyyy-MM-dd"));
				request.setAttribute("contractStatus", this.getStatusName(status));
			}

		} catch (Exception e) {
			String message = "Exception while trying to get details of the contract, to which the asset was associated.";
			logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Returns the STATUSNAME stored for the given contract status id; database errors propagate to
	 * the caller, where assetContractDetails logs them.
	 */
	private String getStatusName(Long statusID) throws Exception {
		String statusName = null;
		statusName = (String) DBUtilities.getInstance().getResultObject("ContractStatus",
				new Criteria(Column.getColumn("ContractStatus", "STATUSID"), statusID, 0), "STATUSNAME");
		logger.log(Level.INFO, " getStatusName " + statusName);
		return statusName;

	}

	/**
	 * Maps every resource state id to its display text. The query has no criteria, and the map
	 * stays empty when the result has no ResourceState table.
	 */
	private Hashtable getAssetStates() throws Exception {
		Hashtable ht = new Hashtable();
		DataObject assetStateDO = DataAccessUtil.getInstance().get("ResourceState", (Criteria) null);
		if (assetStateDO.containsTable("ResourceState")) {
			Iterator it = assetStateDO.getRows("ResourceState");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long assetStateId = (Long) row.get("RESOURCESTATEID");
				String stateDesc = (String) row.get("DISPLAYSTATE");
				ht.put(assetStateId, stateDesc);
			}
		}
		return ht;
	}

	/**
	 * Builds the region drop-down list: a "-- Select Region --" entry with id "0" always comes
	 * first, then one entry per region. Regions follow the Hashtable's key iteration order, which
	 * is not sorted.
	 */
	private void setRegionDefinitions(HttpServletRequest request, String arrayName) throws Exception {
		ArrayList arrayList = new ArrayList();
		CommonListForm f = new CommonListForm();
		f.setName("-- Select Region --");
		f.setId("0");
		arrayList.add(f);
		Hashtable allRegionHt = AssetUtil.getInstance().getAllRegions();
		Iterator allRegionIt = allRegionHt.keySet().iterator();
		while (allRegionIt.hasNext()) {
			Long key = (Long) allRegionIt.next();
			String name = (String) allRegionHt.get(key);
			f = new CommonListForm();
			f.setName(name);
			f.setId(key.toString());
			arrayList.add(f);
		}
		request.setAttribute(arrayName, arrayList);
	}

	/**
	 * Publishes every resource state as an id/name entry, in the order the rows are returned and
	 * without a placeholder. A second call with the same name, as in the update-failure path,
	 * replaces the earlier list.
	 */
	private void setResourceState(HttpServletRequest request, String arrayName) throws Exception {
		ArrayList arrayList = new ArrayList();
		DataObject stateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Iterator it = stateDO.getRows("ResourceState");

		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long stateId = (Long) row.get("RESOURCESTATEID");
			String state = (String) row.get("DISPLAYSTATE");
			CommonListForm f = new CommonListForm();
			f.setId(stateId.toString());
			f.setName(state);
			arrayList.add(f);
		}
		request.setAttribute(arrayName, arrayList);
	}

}
