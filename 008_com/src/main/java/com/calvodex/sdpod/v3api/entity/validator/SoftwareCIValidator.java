/*
 * Guards and names the record that links a software to a workstation. validate refuses a ci_type
 * that is given on add or changed on update. preProcess builds the record name from the software
 * and workstation names, looked up by their ids.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Map;

public class SoftwareCIValidator extends DefaultEntityValidator {

	public SoftwareCIValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		EntityOperation op = apiRequest.operation;
		// On add any non-null ci_type fails; on update only a ci_type present in the diff does.
		if (((op.equals(EntityOperation.ADD)) && !currentBean.isNull("ci_type")) || ((op.equals(EntityOperation.UPDATE)) && diff.containsKey("ci_type"))) {
			throw new SDPAPIException("The ci_type cannot be mentioned explicitly while associating a software to a workstation. The CI type of the software is assigned to it.", 4001);
		}
		return true;
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// An id stays null when its object is absent or null, and it is passed to the name lookups
		// as null.
		Long softwareID = null, wsID = null;
		if (!currentBean.isNull("software")) {
			softwareID = currentBean.getJSONObject("software").getLong("id");
		}
		
		if (!currentBean.isNull("workstation")) {
			wsID = currentBean.getJSONObject("workstation").getLong("id");
		}
		String softwareName = CMDBApiUtil.getInstance().getSoftwareName(softwareID);
		String wsName = AssetUtil.getInstance().getAssetName(wsID);

		// For software Foo on workstation PC1 the name becomes Foo(PC1).
		currentBean.put("name", softwareName + "(" + wsName + ")");
	}

}
