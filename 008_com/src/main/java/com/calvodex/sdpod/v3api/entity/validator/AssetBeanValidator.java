/*
 * Validates and normalises asset beans for API add and update requests. It checks barcode and name
 * uniqueness, the ownership rules that depend on the asset state, purchase cost against salvage
 * value, IT-asset license limits and network adapter data. Each method reads the operation and a
 * diff map of changed fields, then either throws SDPAPIException or edits the bean in place.
 * validate can add a synthetic "state" entry to the diff and sets the "depreciationConfigChange"
 * and "isStateChange" transient values on the request; preProcess can also set
 * "depreciationConfigChange". Both validate and preProcess return at once when the request policy
 * skips basic validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds asset-specific rules on top of the default entity validator. Failures use code 4001 for
 * invalid input, 4008 for duplicate barcode or name, 4012 for a missing owner and 7001 for the
 * IT-asset license limit.
 */
public class AssetBeanValidator extends DefaultEntityValidator {
    public AssetBeanValidator(Entity entity) {
        super(entity);
    }

    /**
     * Deletes each named key so the field is absent from the bean. updateNull instead keeps the
     * key with a JSON null; preProcess uses that form on update so the stored value is cleared,
     * and this form on add.
     */
    protected void removeFields(final EntityBeanObject currentBean, String... fields) {
        for (String field : fields) {
            currentBean.remove(field);
        }
    }

    /**
     * Writes straight into the bean's map with no validation; updateNull goes through here.
     */
    public void set(final EntityBeanObject currentBean, String field, Object value) {
        currentBean.put(field, value);
    }

    /**
     * Keeps each key present but sets it to JSONObject.NULL, so a later isNull check on it returns
     * true while the key still signals an explicit clear.
     */
    protected void updateNull(final EntityBeanObject currentBean, String... fields) {
        for (String field : fields) {
            set(currentBean, field, JSONObject.NULL);
        }
    }

    /**
     * Validates a field's uniqueness based on the operation performed.
     */
    @Override
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
        // Barcode and name are handled here; every other unique field, and the cases that fall out
        // of these branches, go to the default check at the end.
        if (field.isUnique() && field.getName().equals("barcode")) {
            // On update, a null, empty or "-" barcode falls through to the parent check. A real
            // barcode is looked up only when it changed in this request, so re-saving an asset
            // with its own barcode does not collide with itself.
            if (oper == EntityOperation.UPDATE) {
                String barcode = ((AssetBean) currentBean).getBarCode();
                if (barcode != null && !"".equals(barcode) && !"-".equals(barcode)) {
                    // isBarcodeAvail returning true is treated as the barcode already being used
                    // by another asset.
                    if (diff.containsKey("barcode") && BarcodeUtil.getInstance().isBarcodeAvail(barcode)) {
                        throw new SDPAPIException("Given field is not unique : " + barcode, 4008, "barcode", Boolean.TRUE);
                    }
                    return true;
                }
            } else if (oper.equals(EntityOperation.ADD)) {
                // On add there is no blank check; the barcode is looked up exactly as sent.
                String barcode = ((AssetBean) currentBean).getBarCode();
                if (BarcodeUtil.getInstance().isBarcodeAvail(barcode)) {
                    throw new SDPAPIException("Given field is not unique : " + barcode, 4008, "barcode", Boolean.TRUE);
                }
                return true;
            }
        } else if (field.isUnique() && field.getName().equals("name")) {
            final AssetApiUtil assetUtil = AssetApiUtil.getInstance();
            if (oper.equals(EntityOperation.ADD)) {
                final String assetName = ((AssetBean) currentBean).getAssetName();
                if (assetUtil.isAssetExist(assetName)) {
                    throw new SDPAPIException("Given field is not unique : " + assetName, 4008, "name", Boolean.TRUE);
                }
                return true;
            } else if (oper.equals(EntityOperation.UPDATE)) {
                final String assetName = ((AssetBean) currentBean).getAssetName();
                if (assetName != null && !"".equals(assetName) && !"-".equals(assetName)) {
                    if (diff.containsKey("name") && assetUtil.isAssetExist(assetName)) {
                        throw new SDPAPIException("Given field is not unique : " + assetName, 4008, "name", Boolean.TRUE);
                    }
                    return true;
                }
            }
        }
        // Reached for non-special fields, for an update with a blank or "-" value, and for
        // operations other than add or update.
        return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        final AssetBean bean = (AssetBean) currentBean;
        // Skips every check below, including the parent's validation, and reports success.
        if (req.requestPolicy.skipBasicValidation) {
            return true;
        }
        // The parent's result is held in valid and returned at the end. The ownership and network
        // adapter checks further down run only when it is true; the checks in between run either
        // way.
        final boolean valid = super.validate(diff, currentBean, req);
        final EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
        final EntityOperation op = req.operation;
        // Resource bundle for the current user, used to build localised error messages.
        final SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (op.equals(EntityOperation.ADD)) {
            // On add with no state given, the default depends on ownership: no department and no
            // user gives "In Store", otherwise "In Use".
            if (bean.optJSONObject("state") == null) {
                if (bean.getDepartment() == null && bean.getUser() == null) {
                    bean.setState(AssetApiUtil.getAssetStateId("In Store"));
                } else {
                    bean.setState(AssetApiUtil.getAssetStateId("In Use"));
                }
            }
        }
        // Sending an explicit null state on update is rejected, instead of leaving the asset
        // stateless.
        if (op.equals(EntityOperation.UPDATE) && diff.containsKey("state") && bean.optJSONObject("state") == null) {
            throw new SDPAPIException("The asset state cannot be assigned a null value.", 4001);
        }
        // When the owner changes but the state does not, an asset whose current state is in
        // neither owner list is moved to "In Use". A diff entry is then recorded so later checks
        // see the change; for example, an in-store asset assigned to a user gets a diff from the
        // old state id to the "In Use" id.
        if (op.equals(EntityOperation.UPDATE) && (diff.containsKey("user") || diff.containsKey("department")) && !diff.containsKey("state")) {
            JSONObject stateObj = bean.getAssetState();
            // The id goes through toString so it parses whether the JSON holds it as a number or a
            // string.
            Long stateId = Long.valueOf(stateObj.get("id").toString());
            ArrayList<Long> mandateOwnershipStates = AssetApiUtil.getOwnerMandatoryStates(false);
            ArrayList<Long> justOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
            if (!mandateOwnershipStates.contains(stateId) && !justOwnershipIDs.contains(stateId)) {
                bean.setState(AssetApiUtil.getAssetStateId("In Use"));
                FieldDiff stateDiff = new FieldDiff("state", stateId, AssetApiUtil.getAssetStateId("In Use"));
                diff.put("state", stateDiff);
            }
        }
        if (op.equals(EntityOperation.ADD)) {
            // On add, collection fields that allow creating referenced entities inline must hold
            // only new objects; any element carrying an "id" fails for that field.
            final List fields = req.entity.getFields();
            for (int ind = 0; ind < fields.size(); ind++) {
                final Field field = (Field) fields.get(ind);
                if (field.isAddRefEntityEnabled() && field.isCollection() && bean.has(field)) {
                    final JSONArray refEntity = bean.optJSONArray(field);
                    for (int index = 0; index < refEntity.length(); index++) {
                        final JSONObject refObject = refEntity.optJSONObject(index);
                        if (refObject != null) {
                            if (refObject.has("id")) {
                                throw new SDPAPIException(4001, field.getName());
                            }
                        }
                    }
                }
            }
            // A device type is rejected when the product is a component.
            if (!bean.isNull("device_type")) {
                final Long productId = bean.getProductId();
                if (AssetUtil.getInstance().isComponent(productId)) {
                    throw new SDPAPIException(4001, "device_type");
                }
            }
        }
        // The association-change flag is set on update only when none of user, department or
        // used_by_asset is in the diff.
        if (op.equals(EntityOperation.UPDATE) && !diff.containsKey("user") && !diff.containsKey("department") && !diff.containsKey("used_by_asset")) {
            bean.setAssociationChange(true);
        }
        // A department change without a user change must resolve to a department id.
        if (op.equals(EntityOperation.UPDATE) && !diff.containsKey("user") && diff.containsKey("department")) {
            final Long deptId = bean.getDepartmentID();
            if (deptId == null) {
                throw new SDPAPIException(4001, "department");
            }
        }
        // On add, explicit null loan dates are rejected; absent keys pass.
        if (op.equals(EntityOperation.ADD) && ((bean.has("loan_start") && bean.isNull("loan_start")) || (bean.has("loan_end") && bean.isNull("loan_end")))) {
            throw new SDPAPIException(4001, "loan_start/loan_end");
        }
        // Marks the request so depreciation settings are recalculated after a cost or acquisition
        // date change.
        if (op.equals(EntityOperation.UPDATE) && (diff.containsKey("purchase_cost") || diff.containsKey("acquisition_date"))) {
            req.setTransientValue("depreciationConfigChange", true);
        }
        // Cross-checks the purchase cost when either "purchase_cost" or the "costs" sub-entity
        // changed. The *Present flags record which route was used, the *Check flags record a
        // non-zero amount, and poCost holds the value compared against salvage.
        if (op.equals(EntityOperation.UPDATE) && (diff.containsKey("purchase_cost") || diff.containsKey("costs"))) {
            Long resourceId = bean.getLong("id");
            boolean poFieldCheck = false;
            boolean poCostFieldCheck = false;
            boolean poFieldPresent = false;
            boolean poCostFieldPresent = false;
            Double poCost = 0.0;
            // CMDB entities carry a CI id, which is mapped to the resource id before depreciation
            // lookup.
            if ("cmdb".equals(req.entity.getGroup())) {
                resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
            }
            if (diff.containsKey("purchase_cost")) {
                poFieldPresent = true;
            }
            if (diff.containsKey("purchase_cost") && !bean.isNull("purchase_cost") && bean.getPurchaseCost().doubleValue() != 0.0) {
                poFieldCheck = true;
                poCost = bean.getPurchaseCost();
            }
            if (diff.containsKey("costs")) {
                JSONArray costsArr = bean.optJSONArray("costs");
                for (int ind = 0; ind < costsArr.length(); ind++) {
                    JSONObject costObj = costsArr.optJSONObject(ind);
                    // The cost factor is taken by name when given, otherwise resolved from the
                    // factor id, and only "Purchase Cost" matters.
                    if (!costObj.isNull("cost_factor")) {
                        String costFactor = costObj.getJSONObject("cost_factor").optString("name");
                        if (costFactor == null || "".equals(costFactor)) {
                            Long costFactorId = costObj.getJSONObject("cost_factor").optLong("id");
                            costFactor = CommonAssetUtil.getInstance().getCostFactor(costFactorId);
                        }
                        if ("Purchase Cost".equals(costFactor)) {
                            poCostFieldPresent = true;
                            Double amt = costObj.optDouble("amount");
                            if (amt != null && amt.doubleValue() != 0.0) {
                                poCostFieldCheck = true;
                                poCost = amt;
                            }
                            // Stops at the first purchase-cost entry even if its amount is zero,
                            // so later entries are not considered.
                            break;
                        }
                    } else {
                        // An entry without a cost factor is matched through its existing cost
                        // record id to find the factor.
                        Long costId = costObj.optLong("id");
                        if (costId != null) {
                            Long costFactorId = AssetApiUtil.getCostFactorIdForResourceCostId(costId);
                            String costFactor = CommonAssetUtil.getInstance().getCostFactor(costFactorId);
                            if ("Purchase Cost".equals(costFactor)) {
                                poCostFieldPresent = true;
                                Double amt = costObj.optDouble("amount");
                                if (amt != null && amt.doubleValue() != 0.0) {
                                    poCostFieldCheck = true;
                                    poCost = amt;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Setting the purchase cost both ways in one request is rejected. Otherwise only a
            // non-zero new cost is compared against the salvage value.
            if (poCostFieldPresent && poFieldPresent) {
                throw new SDPAPIException("Please do not modify the purchase cost using both \"purchase_cost\" and the sub entity costs in the same operation.", 4001);
            } else if (poFieldCheck || poCostFieldCheck) {
                Long productId = bean.getProductId();
                TreeMap depreciationMap;
                TreeMap productMap;
                Double salvageValue;
                String salvageValueStr;
                // Salvage from the asset's own depreciation is preferred; the product's value is
                // used only when the asset map is missing or lacks the key. With salvage "500", a
                // cost of 500 fails because the test is <=, while 501 passes. An empty or "-"
                // salvage skips the check.
                depreciationMap = new DepreciationUtil().getResourceDepreciationInfoAsTreeMap(resourceId);
                if (depreciationMap != null && depreciationMap.containsKey("SalvageValue")) {
                    salvageValueStr = (String) depreciationMap.get("SalvageValue");
                    if (salvageValueStr != null && (!"".equals(salvageValueStr)) && (!"-".equals(salvageValueStr))) {
                        salvageValue = new Double(salvageValueStr);
                        if (poCost <= salvageValue) {
                            throw new SDPAPIException(bnd.getString("sdp.assetAddForm.compare.salvageAndcost"), 4001);
                        }
                    }
                } else {
                    // asset depreciation salvage value is not there.Check with product one.
                    productMap = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(productId);
                    if (productMap != null && productMap.containsKey("SalvageValue")) {
                        salvageValueStr = (String) productMap.get("SalvageValue");
                        if (salvageValueStr != null && (!"".equals(salvageValueStr)) && (!"-".equals(salvageValueStr))) {
                            salvageValue = new Double(salvageValueStr);
                            if (poCost <= salvageValue) {
                                throw new SDPAPIException(bnd.getString("sdp.assetAddForm.compare.salvageAndcost"), 4001);
                            }
                        }
                    }
                }
            }
        }
        // On add, a non-empty barcode already in use is rejected here with a localised message;
        // the unique check above may already have raised code 4008 for the same case.
        String barcode = bean.getBarCode();
        if (barcode != null && !"".equals(barcode) && op.equals(EntityOperation.ADD) && BarcodeUtil.getInstance().isBarcodeAvail(barcode)) {
            throw new SDPAPIException(bnd.getString("ae.barcode.assetDefAction.barcodeAlreadyExist"), 4001);
        }
        else if (barcode != null && ("".equals(barcode) || barcode.equalsIgnoreCase("null")) && op.equals(EntityOperation.ADD) && bean.has("barcode") || (EntityOperation.UPDATE.equals(op) && diff.containsKey("barcode") && (inputJSON.opt("barcode").equals("") || inputJSON.opt("barcode").equals("null")))) {
            // Reached on add when a barcode key was sent as empty or the text "null", or on update
            // when the raw input barcode in the diff is "" or "null". A barcode can be left out
            // but not blanked.
            throw new SDPAPIException(4001, "barcode");
        }
        // Product-dependent checks run only when the bean has a product.
        final JSONObject product = bean.getProduct();
        if (product != null) {
            final Long prodTypeId = AssetUtil.getInstance().getComponentTypeId(product.optLong("id"));
            // The personal flag survives only on IT helpdesk setups for Smart Phone or Tablet
            // product types; anywhere else it is forced to false.
            if (prodTypeId != null && (!(MDHSettings.getInstance().isITHelpdesk()) ||
                    (!prodTypeId.equals(AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"))) && !prodTypeId.equals(AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"))))) && bean.getIsPersonal()) {
                bean.setIsPersonal(false);
            }
            final boolean isITResource = AssetUtil.getInstance().isITResource(product.getLong("id"));
            Long resourceStateId = bean.getAssetStateId();
            // On add, an IT resource in any state other than "Expired" counts toward the licensed
            // workstation limit.
            if (op.equals(EntityOperation.ADD) && isITResource && !resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Expired")) && !AssetUtil.getInstance().isLicenseCountAvailable()) {
                throw new SDPAPIException("Your license type does not allow you to add or discover more than " + AssetUtil.getInstance().getWorkstationCount() + " IT assets.", 7001);
            } else if (op.equals(EntityOperation.UPDATE)) {
                // On update with a state change, moving out of "Expired" or "Disposed" into any
                // other state counts the IT asset again. For example, Disposed to In Use fails
                // with 7001 when the license is full, while Disposed to Expired never does.
                if (diff.containsKey("state")) {
                    req.setTransientValue("isStateChange", true);
                    final Long prevAssetId = (Long) diff.get("state").getOldValue();
                    final Long newStateId = (Long) diff.get("state").getNewValue();
                    if ((prevAssetId.equals(CommonAssetUtil.getInstance().getAssetStateId("Expired")) || prevAssetId.equals(CommonAssetUtil.getInstance().getAssetStateId("Disposed"))) && (!newStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Disposed")) && !newStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("Expired"))) && isITResource && !AssetUtil.getInstance().isLicenseCountAvailable()) {
                        throw new SDPAPIException("Your license type does not allow you to add or discover more than " + AssetUtil.getInstance().getWorkstationCount() + " IT assets.", 7001);
                    }
                } else if (diff.containsKey("product")) {
                    // A product change is checked only when the state did not change; switching
                    // from a non-IT to an IT product counts toward the license.
                    final Long oldProductId = (Long) diff.get("product").getOldValue();
                    final Long newProductId = (Long) diff.get("product").getNewValue();
                    if (AssetUtil.getInstance().isITResource(newProductId) && !AssetUtil.getInstance().isITResource(oldProductId) && !AssetUtil.getInstance().isLicenseCountAvailable()) {
                        throw new SDPAPIException("Your license type does not allow you to add or discover more than " + AssetUtil.getInstance().getWorkstationCount() + " IT assets.", 7001);
                    }
                }
            }
        }
        // Components cannot have is_loanable changed on update. On add the flag is silently reset
        // to false instead.
        if (op.equals(EntityOperation.UPDATE) && diff.containsKey("is_loanable") && AssetUtil.getInstance().isComponent(product.optLong("id"))) {
            throw new SDPAPIException(bnd.getString("sdp.assets.ownership.loanable.check"), 4001, "is_loanable");
        }
        if (op.equals(EntityOperation.ADD) && bean.optBoolean("is_loanable") && AssetUtil.getInstance().isComponent(product.optLong("id"))) {
            bean.setLoanable(false);
        }
        // Ownership rules depend on which group the final state falls in: states where an owner is
        // mandatory, states that just keep ownership, or any other state.
        if (valid) {
            final JSONObject resourceState = bean.getAssetState();
            if (resourceState != null) {
                final ArrayList<Long> activeStateIDs = AssetApiUtil.getOwnerMandatoryStates(false);
                final ArrayList<Long> justOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
                final Long resourceStateId = resourceState.getLong("id");
                // In states from neither list, other than "In Repair", any loan dates are removed
                // from the bean.
                if (!activeStateIDs.contains(resourceStateId) && (justOwnershipIDs != null && !justOwnershipIDs.contains(resourceStateId)) && !resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("In Repair")) && (!bean.isNull("loan_start") || !bean.isNull("loan_end"))) {
                    bean.remove("loan_start");
                    bean.remove("loan_end");
                }
                // Mandatory-owner states: the asset must be owned through a parent asset or
                // through a user or department.
                if (activeStateIDs.contains(resourceStateId)) {
                    final boolean isComponent = AssetUtil.getInstance().isComponent(bean.getProductId());
                    if (isComponent) {
                        // A component without a parent is tolerated on update only when neither
                        // state nor parent changed; it is flagged as a product change. Otherwise a
                        // component needs a parent, and its user and department are dropped
                        // because ownership comes through that parent.
                        if (bean.isNull("used_by_asset") && op.equals(EntityOperation.UPDATE) && !diff.containsKey("state") && !diff.containsKey("used_by_asset")) {
                            bean.setProductChange(true);
                        } else {
                            if (bean.isNull("used_by_asset")) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.component.ownership.error"), 4001, "used_by_asset");
                            } else {
                                bean.remove("user");
                                bean.remove("department");
                            }
                        }
                    }
                    final JSONObject usedByAsset = bean.getUsedByAsset();
                    if (usedByAsset != null) {
                        Long assetId = null;
                        // For the CI entities "assetci" and "workstationci" the asset id sits in
                        // "asset_id"; for other entities it is the bean id.
                        if ("assetci".equals(req.entity.getName()) || "workstationci".equals(req.entity.getName())) {
                            assetId = bean.optLong("asset_id");
                        } else {
                            assetId = bean.getId();
                        }
                        // An asset cannot be set as its own parent.
                        if (op.equals(EntityOperation.UPDATE) && assetId != null && assetId.equals(bean.getUsedByAssetID())) {
                            throw new SDPAPIException(bnd.getString("sdp.resource.self.association.error"), 4001);
                        }
                        final JSONObject usedBy = bean.getUser();
                        final JSONObject department = bean.getDepartment();
                        // On add, a parent asset excludes both a user and a department.
                        if (EntityOperation.ADD.equals(op)) {
                            if (usedBy == JSONObject.NULL || usedBy == null) {

                            } else {
                                throw new SDPAPIException(bnd.getString("sdp.assets.ownership.user.constraint"), 4001, "user");
                            }
                            if (department == JSONObject.NULL || department == null) {

                            } else {
                                throw new SDPAPIException(bnd.getString("sdp.assets.ownership.department.constraint"), 4001, "department");
                            }
                        } else if (EntityOperation.UPDATE.equals(op) && diff != null) {
                            // On update, changing the parent together with setting a user or
                            // department in the same request is rejected.
                            if (diff.containsKey("used_by_asset") && ((diff.containsKey("department") && bean.getDepartment() != null) || (diff.containsKey("user") && bean.getUser() != null))) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.ownership.user.dept.check"), 4001, "user");
                            }
                        }
                        final Long id = bean.getUsedByAssetID();
                        // The parent id must refer to an existing asset.
                        if (!AssetUtil.getInstance().isAsset(id)) {
                            throw new SDPAPIException(bnd.getString("sdp.assets.ownership.association"), 4001, "used_by_asset");
                        }
                        // With a parent set, null or present loan dates are removed from the bean.
                        if (bean.isNull("loan_start") || bean.isNull("loan_end") || bean.getLoanStart() != null || bean.getLoanEnd() != null) {
                            bean.remove("loan_start");
                            bean.remove("loan_end");
                        }
                        // before update to different asset, the previous asset association should be removed. Otherwise it's not allowed
                        if (op.equals(EntityOperation.UPDATE)) {
                            // On update, an asset that itself has resources associated to it
                            // cannot be given a parent.
                            final List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(assetId, true);
                            if (associatedResources.size() != 0) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.parent.association.check"), 4001);
                            }
                        }
                        final Long associatedAssetId = bean.getUsedByAssetID();
                        // Unless this resource is a component, the parent must appear in the site
                        // asset list offered for selection.
                        if (!AssetApiUtil.getInstance().isComponentByResourceId(assetId)) {
                            final Map allowedAssets = AssetUtil.getInstance().getSiteAssetListToSelect(null, null, null, null, null);
                            if (!allowedAssets.containsKey(associatedAssetId)) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.association.error", new Long[]{associatedAssetId}), 4001, "used_by_asset");
                            }
                        }
                    } else {
                        // No parent: the owner is a user and/or department, and each given one
                        // must be selectable by the logged-in user.
                        final JSONObject usedBy = bean.getUser();
                        final JSONObject department = bean.getDepartment();
                        if (department != null) {
                            Long deptId = null;
                            if (department.has("id")) {
                                deptId = department.optLong("id");
                            }
                            Map departmentMap = new LinkedHashMap<>();
                            // Departments are limited to the sites associated with the logged-in
                            // user; a department without an id fails as well.
                            departmentMap = ServiceDeskUtil.getInstance().getAllDepartmentsToSelect(ServiceDeskUtil.getInstance().getAssociatedSites(APIContext.getLoggedInUserId()).toArray(), null, null, null, true, 0);
                            if (deptId == null || (!departmentMap.containsKey(deptId))) {
                                throw new SDPAPIException(4001, bnd.getString("sdp.users.department.access.error"));
                            }
                        }
                        if (usedBy != null) {
                            Long userId = null;
                            if (usedBy.has("id")) {
                                userId = usedBy.optLong("id");
                            }
                            final ArrayList<String> userFields = new ArrayList();
                            userFields.add("name");
                            // Fetches the selectable users and scans them linearly for the
                            // requested id; a user object without an id skips the scan.
                            final JSONArray userArr = ServiceDeskUtil.getInstance().getAllUserToSelect(null, null, 0, -1, null, null, true, "Asset", userFields, false, null, null, null, true);
                            if (userId != null) {
                                boolean isPresent = false;
                                for (int ind = 0; ind < userArr.length(); ind++) {
                                    final JSONObject userObject = userArr.getJSONObject(ind);
                                    if (!userObject.isNull("id")) {
                                        final Long user_id = Long.valueOf(userObject.optLong("id"));
                                        if (user_id.equals(userId)) {
                                            isPresent = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isPresent) {
                                    throw new SDPAPIException(4001, bnd.getString("sdp.users.user.access.error"));
                                }
                            }
                        }
                        // A mandatory-owner state with neither user nor department fails with
                        // 4012.
                        if (bean.isNull("user") && bean.isNull("department")) {
                            throw new SDPAPIException(bnd.getString("sdp.assets.ownership.user.dept.check"), 4012, "used_by_asset");
                        } else {
                            final JSONObject lease_startdate = bean.getLoanStart();
                            final JSONObject lease_enddate = bean.getLoanEnd();
                            // Loan dates come as a pair: giving one without the other names the
                            // missing field.
                            if (lease_startdate != null || lease_enddate != null) {
                                if (lease_startdate == null) {
                                    throw new SDPAPIException(bnd.getString("sdp.inventory.assignownertoWS.jserror1"), 4001, "loan_start");
                                }
                                if (lease_enddate == null) {
                                    throw new SDPAPIException(bnd.getString("sdp.inventory.assignownertoWS.jserror2"), 4001, "loan_end");
                                }
                            }
                        }
                        // A loan needs a user: it fails with a parent asset, with only a
                        // department, or with no user at all.
                        if (!bean.isNull("loan_start")) {
                            if (!bean.isNull("used_by_asset")) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.loan.user.error"), 4001);  //'loan_start' can't be associated to 'used_by_asset'
                            } else if (!bean.isNull("department") && bean.isNull("user")) {
                                // 'department' should be associated with 'user'  for 'loan_start' association
                                throw new SDPAPIException(bnd.getString("sdp.assets.loan.department.error"), 4001);
                            } else if (bean.isNull("user")) {
                                // 'loan_start' should be associated with 'user'
                                throw new SDPAPIException(bnd.getString("sdp.assets.loan.user.nousererror"), 4001, "user");
                            }
                        }
                    }
                } else if (justOwnershipIDs != null && justOwnershipIDs.contains(resourceStateId)) {
                    // Ownership-keeping states allow no owner, but a parent asset cannot be
                    // combined with a user or department.
                    final JSONObject department = bean.getDepartment();
                    final JSONObject usedByAsset = bean.getUsedByAsset();
                    final JSONObject usedBy = bean.getUser();
                    final Long assetId = bean.optLong("asset_id");
                    if (op != null) {
                        if (op.equals(EntityOperation.ADD)) {
                            if (usedByAsset != null && usedBy != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001, "state");
                                //"Resources associated with an asset cannot be associated with a user."
                            } else if (usedByAsset != null && department != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001, "state");
                            }
                        } else if (op.equals(EntityOperation.UPDATE)) {
                            // On update, the combination is checked only when both fields changed
                            // in this request.
                            if (diff.containsKey("used_by_asset") && diff.containsKey("user")) {
                                if (usedByAsset != null && usedBy != null) {
                                    throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001, "state");
                                    //"Resources associated with an asset cannot be associated with a user."
                                }
                            }
                            if (diff.containsKey("used_by_asset") && diff.containsKey("department")) {
                                if (usedByAsset != null && department != null) {
                                    throw new SDPAPIException(bnd.getString("sdp.assets.ownership.combination.error"), 4001, "state");
                                }
                            }
                        }
                    }
                    // Self-association uses "asset_id" here, whatever the entity.
                    if (op.equals(EntityOperation.UPDATE) && assetId != null && assetId.equals(bean.getUsedByAssetID())) {
                        throw new SDPAPIException(bnd.getString("sdp.resource.self.association.error"), 4001);
                    }
                } else {
                    // States from neither list allow no owner at all. On add any owner fails; on
                    // update only fields changed in this request are checked, with parent first,
                    // then user, then department.
                    final JSONObject department = bean.getDepartment();
                    final JSONObject usedByAsset = bean.getUsedByAsset();
                    final JSONObject usedBy = bean.getUser();
                    if (op != null && (op.equals(EntityOperation.ADD) || (op.equals(EntityOperation.UPDATE) && diff != null && (diff.containsKey("department") || diff.containsKey("used_by_asset") || diff.containsKey("user"))))) {
                        if (op.equals(EntityOperation.UPDATE)) {
                            if (diff.containsKey("used_by_asset") && usedByAsset != null) {
                                // current resource state doesn't support 'used_by_asset' association
                                throw new SDPAPIException(bnd.getString("sdp.assets.state.parentasset.error"), 4001, "state");
                            } else if (diff.containsKey("user") && usedBy != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.state.user.error"), 4001, "state");
                            } else if (diff.containsKey("department") && department != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.state.department.error"), 4001, "state");
                            }
                        } else {
                            if (usedByAsset != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.state.parentasset.error"), 4001, "state");
                            } else if (usedBy != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.state.user.error"), 4001, "state");
                            } else if (department != null) {
                                throw new SDPAPIException(bnd.getString("sdp.assets.state.department.error"), 4001, "state");
                            }
                        }
                    }
                }
            }
            // Adapters are validated on add when sent, and on update when changed.
            if ((bean.has("network_adapters") && op.equals(EntityOperation.ADD)) || (op.equals(EntityOperation.UPDATE) && diff.containsKey("network_adapters"))) {
                final JSONObject productJSON = bean.optJSONObject("product");
                final Long prodId = productJSON.optLong("id");
                final Long comTypeId = AssetUtil.getInstance().getComponentTypeId(prodId);
                // The product's component type decides whether network adapters may be attached at
                // all.
                final boolean isAdaptersAllowed = AssetApiUtil.isNWAdapterAllowed(comTypeId);
                if (!isAdaptersAllowed) {
                    throw new SDPAPIException(bnd.getString("sdp.asset.network.adapters.error"), 4001, "network_adapters");
                }
                final JSONArray networkInfo = bean.getNetworkInfo();
                final ArrayList<String> networkInfoList = new ArrayList<String>();
                for (int ind = 0; ind < networkInfo.length(); ind++) {
                    final JSONObject networkAdapter = networkInfo.optJSONObject(ind);
                    String ip_address = networkAdapter.optString("ip_address");
                    boolean validIP = false;
                    if (ip_address.contains(",")) {
                        final String ipv4 = ip_address.split(",")[0];
                        final String ipv6 = ip_address.split(",")[1];
                        validIP = AssetUtil.getInstance().isValidIp(ipv4) && AssetApiUtil.isIpv6Address(ipv6);
                    } else {
                        validIP = AssetUtil.getInstance().isValidIp(ip_address) || AssetApiUtil.isIpv6Address(ip_address);
                    }
                    // A missing ip_address reads as an empty string and fails here as well.
                    if (networkAdapter.isNull("ip_address") || !validIP) {
                        throw new SDPAPIException(bnd.getString("sdp.asset.invalid.ip.address", new String[]{ip_address}), 4001, "ip_address");
                    }
                    if (!networkAdapter.isNull("dhcp")) {
                        final String isDHCP = networkAdapter.optString("dhcp");
                        // dhcp accepts the localised yes/no picklist values, or yes, no, true and
                        // false in any case.
                        if (isDHCP.equals(bnd.getString("sdp.common.picklistvalues.yes")) || isDHCP.equals(bnd.getString("sdp.common.picklistvalues.no")) || isDHCP.equalsIgnoreCase("Yes") || isDHCP.equalsIgnoreCase("No") || isDHCP.equalsIgnoreCase("true") || isDHCP.equalsIgnoreCase("false")) {
                            // no exception
                        } else {
                            throw new SDPAPIException(bnd.getString("sdp.asset.network.adapter.dhcp.restriction"), 4001, "dhcp");
                        }
                    }
                    networkInfoList.add(ip_address);
                }
                // The collected addresses are combined into the bean's IP address field.
                final String ipAddresses = AssetApiUtil.getInstance().getCombinedIPAddress(networkInfoList);
                bean.setIPAddresses(ipAddresses);
            }
        }
        // Returns the parent's verdict; the checks above signal failure only by throwing.
        return valid;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        final AssetBean bean = (AssetBean) currentBean;
        // The operation and request come from the API context instead of parameters.
        final EntityOperation op = APIContext.getAPIRequest().operation;
        final APIRequest apiReq = APIContext.getAPIRequest();
        // Like validate, all normalisation is skipped when basic validation is skipped.
        if (apiReq.requestPolicy.skipBasicValidation) {
            return;
        }
        new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        // The false and true forms give the mandatory-owner states and the ownership-keeping
        // states respectively.
        final ArrayList<Long> activeStateIDs = AssetApiUtil.getOwnerMandatoryStates(false);
        final ArrayList<Long> maintainOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
        final JSONObject resourceState = bean.getAssetState();
        Long resourceStateId = bean.getAssetStateId();
        // A product change counts as a product modification only when the component type differs,
        // not for another product of the same type.
        if (op.equals(EntityOperation.UPDATE) && diff.containsKey("product")) {
            final Long oldProductId = (Long) diff.get("product").getOldValue();
            final Long newProductId = (Long) diff.get("product").getNewValue();
            String oldProductType = AssetUtil.getInstance().getComponentType(oldProductId);
            String newProductType = AssetUtil.getInstance().getComponentType(newProductId);
            if (oldProductType != null && !oldProductType.equals(newProductType)) {
                bean.setProductChange(Boolean.TRUE);
                //Setting is_product_modified value to true in AssetBean...
            }
        }
        /* Default is_product_modified to false when it is not set */
        if (bean.isNull("is_product_modified")) {
            bean.setProductChange(Boolean.FALSE);
        }
        // Owner fields are cleared for states outside both lists other than "In Repair": set to
        // null on update so stored values are wiped, removed on add. "In Repair" with a user and a
        // loan date nulls them; "In Repair" otherwise removes them.
        if (resourceStateId != null) {
            final Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
            if ((!activeStateIDs.contains(resourceStateId) && (maintainOwnershipIDs == null || (maintainOwnershipIDs != null && !maintainOwnershipIDs.contains(resourceStateId)))) && !resourceStateId.equals(inRepairStateId)) {
                if (op.equals(EntityOperation.UPDATE)) {
                    this.updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
                } else {
                    this.removeFields(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
                }
            } else if (resourceStateId.equals(inRepairStateId) && bean.getUser() != null && (bean.getLoanEnd() != null || bean.getLoanStart() != null)) {
                this.updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
            } else if (resourceStateId.equals(inRepairStateId)) {
                this.removeFields(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
            }
        }
        // In owner states without a state change, choosing one kind of owner clears the other: a
        // new parent clears user and department, and a new user or department clears the parent.
        if (diff != null && !diff.containsKey("state") && (activeStateIDs.contains(resourceState.optLong("id")) || (maintainOwnershipIDs != null && maintainOwnershipIDs.contains(resourceState.optLong("id"))))) {
            /* Consider used by user or asset or department only in case of mandatory state */
            if (diff.containsKey("used_by_asset") && !bean.isNull("used_by_asset")) {
                bean.setUser(null);
                bean.setDepartmentId(null);
            } else if ((diff.containsKey("user") && !bean.isNull("user")) || (diff.containsKey("department") && !bean.isNull("department"))) {
                bean.setUsedByAssetID(null); // clearing used by Asset
            }
        }
        // Changing only the department on update drops the user.
        if (op.equals(EntityOperation.UPDATE) && diff != null && diff.containsKey("department") && !diff.containsKey("user")) {
            final Long currentDeptId = bean.getDepartmentID();
            if (currentDeptId != null) {
                bean.setUser(null);
            }
        }
        // Changing only the user keeps the department only if it matches the user's own
        // department; otherwise the department is cleared.
        if (op.equals(EntityOperation.UPDATE) && diff != null && diff.containsKey("user") && !diff.containsKey("department") && !bean.isNull("department")) {
            final Long userid = bean.getUserID();
            Long currentDeptId = bean.getDepartmentID();
            if (userid != null) {
                final Long deptId = AssetUtil.getInstance().getDepartmentIdForUser(userid);
                if (currentDeptId != null && !currentDeptId.equals(deptId)) {
                    bean.setDepartmentId(null);
                }
            }
        }
        // When both change, the department must match the user's department or the request fails.
        // With no user, the current department is written back.
        if (op.equals(EntityOperation.UPDATE) && diff != null && diff.containsKey("user") && diff.containsKey("department") && !bean.isNull("department")) {
            final Long userid = bean.getUserID();
            Long currentDeptId = bean.getDepartmentID();
            if (userid != null) {
                final Long deptId = AssetUtil.getInstance().getDepartmentIdForUser(userid);
                if (currentDeptId != null && !currentDeptId.equals(deptId)) {
                    throw new SDPAPIException(4001, "department");
                }
            } else if (userid == null && currentDeptId != null) {
                bean.setDepartmentId(currentDeptId);
            }
        }
        // A parent set on update always clears user and department, whatever state the asset is
        // in.
        if (op.equals(EntityOperation.UPDATE) && diff != null && diff.containsKey("used_by_asset") && bean.getUsedByAsset() != null) {
            bean.setUser(null);
            bean.setDepartmentId(null);
        }
        // A user without a department inherits the user's department when one exists, and the
        // parent key is dropped.
        if (!bean.isNull("user") && bean.isNull("department")) {
            final Long userid = bean.getUserID();
            final Long deptId = AssetUtil.getInstance().getDepartmentIdForUser(userid);
            if (deptId != null) {
                bean.setDepartmentId(deptId);
            }
            bean.remove("used_by_asset");
        }
        // Restricted-access users without the "Resources not in any site" role must give a site.
        if (bean.isNull("site") && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            /* Throwing Exception for restricted users */
            throw new SDPAPIException(4001, "site");
        }
        if (!bean.isNull("department") && bean.isNull("site")) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                throw new SDPAPIException(4001, "site");
            }
            // A department owner with no site drops the parent key.
            currentBean.remove("used_by_asset");
        }
        // On update, an asset owned by a parent takes the parent's site unless the site changed in
        // this request or the retain flag is set.
        if (!bean.isNull("used_by_asset") && op.equals(EntityOperation.UPDATE) && !diff.containsKey("site") && !bean.getRetainUserSite()) {
            final Long siteId = CommonAssetUtil.getInstance().getAssetSiteId(bean.getUsedByAssetID());
            bean.setSite(siteId);
        }
        // An empty-string purchase cost is dropped instead of being stored.
        if (!bean.isNull("purchase_cost") && bean.get("purchase_cost").equals("")) {
            bean.remove("purchase_cost");
        }
        // On add, null loan keys are removed so they are treated as absent.
        if (op.equals(EntityOperation.ADD)) {
            if (bean.isNull("loan_start")) {
                bean.remove("loan_start");
            }
            if (bean.isNull("loan_end")) {
                bean.remove("loan_end");
            }
            JSONObject udfFields = new JSONObject();
            if (!bean.isNull("udf_fields")) {
                udfFields = bean.optJSONObject("udf_fields");
            }
            // On add with both user and department, the department must be the user's own.
            if (!bean.isNull("user") && !bean.isNull("department")) {
                final Long userId = bean.getUserID();
                Long currentDeptId = bean.getDepartmentID();
                final Long deptId = AssetUtil.getInstance().getDepartmentIdForUser(userId);
                if (currentDeptId != null && !currentDeptId.equals(deptId)) {
                    throw new SDPAPIException(4001, "department");
                }
            }
        }
        // Detects whether an add request carries a non-zero purchase cost, either directly or as a
        // "Purchase Cost" entry in costs.
        boolean isPurchaseCostPresent = false;
        if (op.equals(EntityOperation.ADD)) {
            if (!bean.isNull("purchase_cost") && bean.getDouble("purchase_cost") != 0) {
                isPurchaseCostPresent = true;
            } else {
                JSONArray costs = bean.optJSONArray("costs");
                if (costs != null) {
                    for (int index = 0; index < costs.length(); index++) {
                        JSONObject costObj = costs.optJSONObject(index);
                        JSONObject cost_factor = costObj.optJSONObject("cost_factor");
                        Long purchaseCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
                        if (!cost_factor.isNull("id")) {
                            // A cost entry matches by cost factor id when one is given, otherwise
                            // by the factor name.
                            if (purchaseCostFactorId != null && purchaseCostFactorId == cost_factor.optLong("id")) {
                                isPurchaseCostPresent = true;
                            }
                        } else {
                            String costFactor = cost_factor.optString("name");
                            if ("Purchase Cost".equals(costFactor)) {
                                isPurchaseCostPresent = true;
                            }
                        }
                    }
                }
            }
        }
        // The vendor's price becomes the purchase cost when no cost was given. On update this
        // applies when the vendor changed and the purchase cost is null or zero; on add it applies
        // when a vendor is set and no purchase cost is present anywhere.
        if ((op.equals(EntityOperation.UPDATE) && diff.containsKey("vendor") && (bean.isNull("purchase_cost") || bean.optDouble("purchase_cost") == 0)) || (op.equals(EntityOperation.ADD) && !bean.isNull("vendor") && !isPurchaseCostPresent)) {
            final JSONObject vendor = bean.optJSONObject("vendor");
            final JSONObject product = bean.optJSONObject("product");
            if (vendor != null && vendor.has("id")) {
                final Long vendorId = vendor.optLong("id");
                final Long productId = product.optLong("id");
                Double price = AssetApiUtil.getPriceForVendor(vendorId, productId);
                final CurrencyUtil currencyUtil = new CurrencyUtil();
                JSONObject currencyDetails = currencyUtil.getVendorCurrencyInfo(vendorId);
                Double exchangeRate = currencyDetails.optDouble("currencyExchangeRate");
                // A non-zero exchange rate divides the price: 1000 at a rate of 50 gives 20.
                if (exchangeRate != null && exchangeRate != 0.0d && price != null) {
                    price = price / exchangeRate;
                }
                if (price != null) {
                    // On update, setting the price also marks depreciation settings for
                    // recalculation, as in validate.
                    bean.setPurchaseCost(price.toString()); // Purchase cost is taken from the vendor's price
                    if (op.equals(EntityOperation.UPDATE)) {
                        apiReq.setTransientValue("depreciationConfigChange", true);
                    }
                }
            }
        }
    }
}
