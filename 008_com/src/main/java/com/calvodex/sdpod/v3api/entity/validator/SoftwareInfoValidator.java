/*
 * Adds a workstation-state check to the base validation of software records. On add, a workstation
 * that AssetUtil reports as expired or disposed is refused, with a message built from the current
 * user's resource bundle.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SoftwareInfoValidator extends DefaultEntityValidator {

	public SoftwareInfoValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		// The request comes from the API context because this method receives only the old and new
		// beans.
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Base validation runs before the workstation check, so its failures surface first.
		super.validateAndPreProcess(oldBean, newBean);
		
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			
			// workstation must be present and be an EntityBeanObject, or this get or cast fails.
			EntityBeanObject ws = (EntityBeanObject)newBean.get("workstation");
			// optLong yields 0 when there is no numeric id, and that value is what the state
			// lookup receives.
			Long wsID = ws.optLong("id");
			boolean expiredWS = AssetUtil.getInstance().isWSInExpiredDisposedState(wsID);
			
			if (expiredWS) {
				String i18nmsg = bnd.getString("ae.cmdb.source.ws") + " " + bnd.getString("sdp.asset.loan.status.expired");
				throw new SDPAPIException(i18nmsg, 4001);
			}
		}
	}

}
