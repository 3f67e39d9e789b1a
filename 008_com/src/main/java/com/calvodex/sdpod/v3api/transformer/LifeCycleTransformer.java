/*
 * After the standard transform, attaches template associations to lifecycle beans in list
 * responses. A published lifecycle has its templates fetched with false, and an unpublished one
 * that has a draft with true. Both lookups go through LifeCycleUtil for the bean's own module.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.Map;

import org.json.JSONArray;

public class LifeCycleTransformer extends EntityTransformer {

	public LifeCycleTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		LifeCycleBean lcBean = (LifeCycleBean) entityJSON;
		// A non-null listInfo marks a list request, and a set convenienceOperationName skips the
		// step. The cast above requires entityJSON to be a LifeCycleBean.
		if(listInfo != null && APIContext.getAPIRequest().convenienceOperationName == null) { // Template associations are added only for list requests
			if(lcBean.getIsPublished()) {
				JSONArray templateAssociations = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getTemplatesForLifeCycle(lcBean, false);
				lcBean.setTemplateAssociation(templateAssociations);
			}else if(lcBean.getHasDraft()) {
				JSONArray templateAssociations = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getTemplatesForLifeCycle(lcBean, true);
				lcBean.setTemplateAssociation(templateAssociations);
			}
		}
	}

}
