/*
 * Fills download data into one attachment's JSON. It adds a size object from the raw size and
 * nulls attached_on when its value is zero or below. When navigation info exists, it also adds a
 * content_url under /api/v3, plus the attachment key for entity-associated attachments under
 * orguser, user or technician parents.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class AttachmentTransformer extends EntityTransformer
{
	public AttachmentTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		Long size = entityJSON.optLong("attachmentsize");
		// optLong returns 0 for a missing size, so no size object is added in that case.
		if(size != 0L){
			JSONObject sizeJSON = AttachmentUtil.getInstance().getAttachmentSizeJSON(size);
			entityJSON.put("size", sizeJSON);
		}
		Boolean  is_entity_associated = entityJSON.optBoolean("is_entity_associated");
		if(!(entityJSON.isNull("attached_on")))
		{	
			// attached_on carries its time as a string under "value"; a time of zero or below is
			// treated as unset.
			if(Long.parseLong((entityJSON.getJSONObject("attached_on").getString("value"))) <= 0)
			{
				entityJSON.put("attached_on", JSONObject.NULL);
			}
		}
		if (navInfo != null)
		{
			String path = SDPAPIUtil.constructPath(navInfo, entity, entityJSON.getId(), "download", "", true);
			String download_url = "/api/v3"+path;
			// For a dynamic reference field, every occurrence of the field name in the URL is
			// replaced by the holder name, a slash and the field name; for example, a segment "f"
			// with holder "h" becomes "h/f".
			if(navInfo.getRefField() != null && navInfo.getRefField().isDynamicField())
			{
				DynamicField dynamicField = (DynamicField) (Object) navInfo.getRefField();

				download_url = download_url.replace(dynamicField.getName(), dynamicField.getUdfHolder().getName()+"/"+dynamicField.getName());
			}
			
			entityJSON.put("content_url", download_url);
			
			/*
			 * The attachment key is given only for entity-associated attachments
			 * under orguser, user or technician.
			 */
			
			String parentEntity = navInfo.getParentEntity().getName();
			if(is_entity_associated && ("orguser".equals(parentEntity) || "user".equals(parentEntity) || "technician".equals(parentEntity)))
			{
				entityJSON.put("attachment_key", entityJSON.getString("key"));
			}

			
		}
	}
	
}
