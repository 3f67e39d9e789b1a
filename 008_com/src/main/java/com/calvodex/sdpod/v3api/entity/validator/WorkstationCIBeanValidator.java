/*
 * Validates and normalizes workstation CI beans for the v3 API, on top of the parent workstation
 * validation. validate runs the parent checks first and then adds CI-specific checks. It rejects
 * ci_type changes on update and records a changed VM host on the bean. For virtual or host
 * devices, the CI type must map to the component type named "Server", and the CI type's topmost
 * parent must be the Server type or match the product's CI type. preProcess clears the three sys
 * fields for CIs under the Workstation or Server types.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationCIBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import java.util.Map;

public class WorkstationCIBeanValidator extends WorkstationBeanValidator {

	public WorkstationCIBeanValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req)
			throws Exception {
		// The parent result is returned unchanged at the end; the checks below only throw
		// exceptions or set flags on the bean.
		boolean valid = super.validate(diff, currentBean, req);
		WorkstationCIBean wsBean = (WorkstationCIBean) currentBean;
		EntityOperation op = req.operation;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// On update, any ci_type entry in the diff is rejected with code 4001, ahead of every
		// other check.
		if (op.equals(EntityOperation.UPDATE) && diff.containsKey("ci_type")) {
			throw new SDPAPIException(4001, "ci_type");
		}
		if (op.equals(EntityOperation.UPDATE) && diff.containsKey("ci_type")) {
			wsBean.setCITypeChange(true);
		}
		// The host-change flag is set only when an old host existed and differs. For example, old
		// 5 and new null sets the flag and keeps 5 as the old host id, while old null is ignored.
		if (op.equals(EntityOperation.UPDATE) && diff.containsKey("vm_host")) {
			Long oldHostId = (Long) diff.get("vm_host").getOldValue();
			Long newHostId = (Long) diff.get("vm_host").getNewValue();
			if (oldHostId != null) {
				if (!oldHostId.equals(newHostId)) {
					wsBean.setVMHostChange(true);
					wsBean.setOldHostId(oldHostId);
				}
			}
		}
		// Runs on every add, but on update only when vm_type is in the diff.
		if (op.equals(EntityOperation.ADD)
				|| (op.equals(EntityOperation.UPDATE) && diff.containsKey("vm_type"))) {
			Integer device_type = wsBean.getDeviceType();
			Integer vmId = 1; // devicetype=1-> virtual machine
			Integer vmHostId = 2; // devicetype=2-> host machine
			// Device type 1 or 2, or a request transient isVirtualDevice equal to "true", triggers
			// the component-type check.
			if (vmHostId.equals(device_type) || vmId.equals(device_type)
					|| "true".equals(req.getTransientValue("isVirtualDevice"))) {
				Long ciTypeId = currentBean.getJSONObject("ci_type").getLong("id");
				DataObject ciTypeObj = CMDBUtil.getInstance().getCITypeData(ciTypeId);
				if (ciTypeObj != null) {
					if (ciTypeObj.containsTable("CIType")) {
						Row row = ciTypeObj.getFirstRow("CIType");
						// MAPTO links the CI type to a component type id. The loop finds the first
						// InternalComponentType row with that id and requires its name to be
						// "Server". If no row matches, or MAPTO is null, nothing is thrown.
						Long mapTo = (Long) row.get("MAPTO");
						DataObject componentTypes = AssetUtil.getInstance().getComponentTypes();
						if (componentTypes != null) {
							if (componentTypes.containsTable("InternalComponentType")) {
								Iterator it = componentTypes.getRows("InternalComponentType");
								while (it.hasNext()) {
									Row typeRow = (Row) it.next();
									Long typeId = (Long) typeRow.get("COMPONENTTYPEID");
									String typeName = (String) typeRow.get("COMPONENTTYPENAME");
									if (mapTo != null && mapTo.equals(typeId)) {
										if (!"Server".equals(typeName)) {
											throw new SDPAPIException(bnd.getString("sdp.vm.type.error"),
													4001, "ci_type");
										}
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		Long givenTopMostParentCITypeID = null;
		Long productCITypeID = null;
		if(!currentBean.isNull("ci_type")) {
			givenTopMostParentCITypeID = CMDBUtil.getInstance().getTopMostParentCITypeID(currentBean.getJSONObject("ci_type").getLong("id"));
		}
		if(!currentBean.isNull("product")) {
			Long productID = currentBean.getJSONObject("product").getLong("id");
			productCITypeID = CMDBUtil.getInstance().getCITypeIdForComponent(productID);
		}
		// This passes when no ci_type is given, when its topmost parent is the Server CI type, or
		// when it equals the product's CI type. A missing product leaves productCITypeID null, so
		// that last comparison fails.
		if(givenTopMostParentCITypeID != null && !(givenTopMostParentCITypeID.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")))) && ! (givenTopMostParentCITypeID.equals(productCITypeID))) {
			throw new SDPAPIException("sdp.api.cmdb.notmatch.productcitype.and.citypeid", 4001);
		}
		return valid;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		WorkstationCIBean bean = (WorkstationCIBean) currentBean;
		Long ciType = bean.optJSONObject("ci_type").optLong("id");
		// The topmost parent CI type, not the direct type, decides whether the sys fields are
		// cleared.
		Long topmostCITypeId = CMDBUtil.getInstance().getTopMostParentCITypeID(ciType);
		if ((!(bean.isNull("sys_name")) || !(bean.isNull("sys_location")) || !(bean.isNull("sys_uptime")))
				&& (topmostCITypeId
						.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")))
						|| topmostCITypeId.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"))))) {
			// All three fields are nulled together, even if only one of them was set.
			bean.put("sys_name", (Object) null);
			bean.put("sys_location", (Object) null);
			bean.put("sys_uptime", (Object) null);
		}
	}

}
