/*
 * Hides an attachment's visibility_status after the base attachment transform, unless the parent
 * module supports visibility status and the current user may view restricted attachments. Download
 * operations keep the field, and responses with no navigation info are left unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPAttachmentTransformer extends AttachmentTransformer {

	public MSPAttachmentTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(navInfo != null) {
			String entityName = navInfo.getParentEntity().getName();
			APIRequest apiRequest = APIContext.getAPIRequest();		
			if(!MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(entityName) || !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest)){
				// For a download, the method returns before the removal, so visibility_status
				// stays in the JSON.
				if("download".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
					return;
				}
				entityJSON.remove("visibility_status");
			}
		}
	}

}
