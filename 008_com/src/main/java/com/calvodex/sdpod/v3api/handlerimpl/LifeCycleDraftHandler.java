/*
 * Saves and reads lifecycle drafts, keeping the Lifecycle table's draft flag, name and description
 * in step with the draft. On edit, a draft whose lifecycle is JSON null counts as a publish.
 * Otherwise the lifecycle JSON is normalised through a lifecycle bean, with its template
 * associations either kept inline or split out and handed to the lifecycle utility. On read, the
 * template associations are reloaded and attached to the returned draft.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleValidationUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleDraftHandler extends DefaultEntityHandler
{

	public LifeCycleDraftHandler(Entity entity)
	{
		super(entity);
	}

	private static Logger logger = Logger.getLogger(LifeCycleDraftHandler.class.getName());

	@Override
	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception
	{
		EntityBeanObject draftBean = apiRequest.inputData.getCurrentBeanObject();
		// A lifecycle of JSON null marks a publish. The name and description are captured before
		// the bean is rewritten below, so the Lifecycle row can be updated with them at the end.
		Boolean isPublish = JSONObject.NULL.equals(draftBean.get("lifecycle"));
		String newLifeCycleName = null;
		String newLifeCycleDescription = null;
		if(!isPublish)
		{
			newLifeCycleName = draftBean.getJSONObject("lifecycle").get("name").toString();
			newLifeCycleDescription = draftBean.getJSONObject("lifecycle").get("description").toString();
		}
		LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
		Boolean skipTemplateAssocitaion = transObj.getSkipTemplateAssociationOperation();
		String lifeCycleEntityName = transObj.getLifeCycleEntityName();
		// A publish, or a transient object that asks to skip template association, saves the draft
		// with its lifecycle left inline, changed only by a fresh last-updated time.
		if(isPublish || skipTemplateAssocitaion)
		{
			if(draftBean.has("lifecycle") && !draftBean.get("lifecycle").equals(JSONObject.NULL))
			{
				
				LifeCycleBean lcBean = (LifeCycleBean)EntityBeanObject.getNewBeanObject(Entity.getByName(lifeCycleEntityName));
				String lcStr = String.valueOf(draftBean.get("lifecycle"));
					lcBean.merge(new JSONObject(lcStr));
					lcBean.setLastUpdatedTime(System.currentTimeMillis());
					draftBean.put("lifecycle", lcBean.toString());
			}
			super.updateDOForEdit(apiRequest,dobj);
		}
		else
		{
			LifeCycleBean lcBean = (LifeCycleBean)EntityBeanObject.getNewBeanObject(Entity.getByName(lifeCycleEntityName));
			String lcStr = String.valueOf(draftBean.get("lifecycle"));
			lcBean.merge(new JSONObject(lcStr));
			JSONArray templateAssociationArr = lcBean.getTemplateAssociation();
			// Template associations are removed from the stored draft. After the draft is saved,
			// they are deduplicated by id and passed to handleTemplateAssociationDraft for the
			// bean's module.
			lcBean.removeTemplateAssociation();
			lcBean.setLastUpdatedTime(System.currentTimeMillis());
			draftBean.put("lifecycle", lcBean.toString());
			apiRequest.inputData.setCurrentBeanObject(draftBean);
			super.updateDOForEdit(apiRequest,dobj);
			LifeCycleValidationUtil.removeDuplicatesInJSONArray(templateAssociationArr, "id");// No I18N
			lcBean.setTemplateAssociation(templateAssociationArr);
			LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).handleTemplateAssociationDraft(lcBean);
		}
		UpdateQuery uquery = new UpdateQueryImpl("Lifecycle");// no i18n
		Criteria criteria = new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), apiRequest.entityId, QueryConstants.EQUAL);// no i18n
		uquery.setCriteria(criteria);
		// HASDRAFT is cleared on a publish and set otherwise. A name or description is written
		// only when it is present and is not the text null, which is what toString gives for a
		// JSON null, so a JSON null name leaves NAME unchanged.
		uquery.setUpdateColumn("HASDRAFT", !isPublish);// no i18n
		if(!isPublish)
		{
			if(newLifeCycleName!=null && !"null".equals(newLifeCycleName)) // No i18n
			{
				uquery.setUpdateColumn("NAME", newLifeCycleName);// no i18n
			}
			if(newLifeCycleDescription!=null && !"null".equals(newLifeCycleDescription)) // No i18n
			{
				uquery.setUpdateColumn("DESCRIPTION", newLifeCycleDescription);// no i18n
			}
		}
		ResourcesUtil.getInstance().update(uquery);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception
	{
		EntityBeanObject draftBean = super.convertToJSON(apiRequest,dobj);
		// Only a draft with a real lifecycle object is enriched. Its templates come from
		// getTemplatesForLifeCycle with true as the second argument, and the lifecycle is stored
		// back as a bean rather than as a string.
		if(draftBean.get("lifecycle")!=null&&!JSONObject.NULL.equals(draftBean.get("lifecycle")))
		{
			LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(apiRequest);
			LifeCycleBean lcBean = (LifeCycleBean)EntityBeanObject.getNewBeanObject(Entity.getByName(transObj.getLifeCycleEntityName()));
			String lcStr = String.valueOf(draftBean.get("lifecycle"));
			lcBean.merge(new JSONObject(lcStr));
			JSONArray templateArr = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getTemplatesForLifeCycle(lcBean,true);
			lcBean.setTemplateAssociation(templateArr);
				draftBean.put("lifecycle",lcBean);
		}
		return draftBean;
	}

}
