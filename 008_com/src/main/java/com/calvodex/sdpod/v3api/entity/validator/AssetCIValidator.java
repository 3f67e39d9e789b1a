/*
 * Adds CI rules to the asset bean checks. validate runs the base validator first. For delete and
 * update it refuses CIs whose type is software or doesn't map to an Asset or component resource
 * type, and on update it refuses any ci_type change. It then requires the top-most parent of the
 * given ci_type to match the product's CI type, with Server also allowed for Workstation or Server
 * products. preProcess, unless basic validation is skipped, nulls the sys_name, sys_location and
 * sys_uptime fields on CIs whose top-most type is Workstation or Server.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetCIBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class AssetCIValidator extends AssetBeanValidator {

	public AssetCIValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		super.validate(diff, currentBean, apiRequest);

		Long topMostParentCITypeID = null;
		Long givenTopMostParentCITypeID = null;

		// The Workstation and Server type ids are resolved up front because the product check
		// below compares against both.
		Long wsCITypeId = CMDBUtil.getInstance()
				.getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
		Long serverTypeId = CMDBUtil.getInstance()
				.getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));

		EntityOperation op = apiRequest.operation;
		// Delete and update fail with 4001 for a software CI type, for a type that maps to no
		// component type, and for a component whose resource category is neither Asset nor
		// component, case ignored.
		if (op.equals(EntityOperation.DELETE) || op.equals(EntityOperation.UPDATE)) {
			Long ci_typeId = CMDBUtil.getInstance().getCITypeId(currentBean.getId());
			if (CMDBUtil.checkIfCITypeIsSoftware(ci_typeId)) {
				throw new SDPAPIException(4001);
			}
			Long componentId = CMDBUtil.getCITypeMapToId(ci_typeId);
			if (componentId == null) {
				throw new SDPAPIException(4001);
			}
			String category = AssetUtil.getInstance().getResourceTypeForComponentTypeId(componentId);
			if (!(category.equalsIgnoreCase("Asset") || category.equalsIgnoreCase("component"))) {
				throw new SDPAPIException(4001);
			}
		}
		// A CI's type is fixed once created: any ci_type entry in the update diff is rejected.
		if (op.equals(EntityOperation.UPDATE) && diff.containsKey("ci_type")) {
			throw new SDPAPIException(4001, "ci_type");
		}

		if (!currentBean.isNull("ci_type")) {
			givenTopMostParentCITypeID = CMDBUtil.getInstance()
					.getTopMostParentCITypeID(currentBean.getJSONObject("ci_type").getLong("id"));
		}

		if (!currentBean.isNull("product")) {
			Long productID = currentBean.getJSONObject("product").getLong("id");
			topMostParentCITypeID = CMDBUtil.getInstance().getCITypeIdForComponent(productID);
		}

		// Given Workstation with product Server throws here. Given Server with product Workstation
		// passes both tests. With no product the product type stays null, so only a Server ci_type
		// gets through.
		if (null != givenTopMostParentCITypeID && !(givenTopMostParentCITypeID.equals(topMostParentCITypeID)
				|| givenTopMostParentCITypeID.equals(serverTypeId))) {
			throw new SDPAPIException("sdp.api.cmdb.notmatch.productcitype.and.citypeid", 4001);
		} else if (null != givenTopMostParentCITypeID
				&& (givenTopMostParentCITypeID.equals(serverTypeId) && null != topMostParentCITypeID
				&& !(topMostParentCITypeID.equals(wsCITypeId) || topMostParentCITypeID.equals(serverTypeId)))) {
			throw new SDPAPIException("sdp.api.cmdb.notmatch.productcitype.and.citypeid", 4001);
		}

		return true;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		APIRequest request = APIContext.getAPIRequest();
		// When basic validation is skipped, the system fields are kept as sent.
		if (request.requestPolicy.skipBasicValidation) {
			return;
		}
		AssetCIBean bean = (AssetCIBean) currentBean;
		Long ciType = bean.optJSONObject("ci_type").optLong("id");
		Long topmostCITypeId = CMDBUtil.getInstance().getTopMostParentCITypeID(ciType);
		// There is nothing to clear if all three system fields are already null.
		if (bean.isNull("sys_name") && bean.isNull("sys_location") && bean.isNull("sys_uptime")) {
			return;
		}
		// The top-most parent type decides: Workstation and Server CIs get all three system fields
		// nulled.
		if(topmostCITypeId.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")))
				||topmostCITypeId.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")))) {
			bean.put("sys_name", (Object) null);
			bean.put("sys_location", (Object) null);
			bean.put("sys_uptime", (Object) null);
		}

	}

}
