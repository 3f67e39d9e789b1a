/*
 * Restricts hardware listings and fills in missing workstation ids on USB controller records. When
 * a listing is reached from a workstation CI, the filter turns the CI id into the matching
 * resource id and builds the relationship criteria as if the parent were a workstation. Other
 * navigation uses the inherited filter. When input is converted to a data object, USB controller
 * rows without a workstation id take one from the navigation context.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

public class HardwareEntityHandler extends DefaultEntityHandler
{
	
	public HardwareEntityHandler(Entity entity)
	{
		super(entity);
		
	}
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{
		// Only navigation under a workstation CI parent needs the translation below, because the
		// parent id there is a CI id and not a resource id.
		if(navigationInfo!=null && navigationInfo.getParentEntity()==Entity.getByName("workstationci"))
		{
			Entity referringEntity = Entity.getByName("workstation");
			Long referringEntityId = navigationInfo.getParentId();
			Entity currentEntity = navigationInfo.getRefField().getRefEntity();
			
			Field refField =EntityFields.getRelationshipField(referringEntity, currentEntity);
			Long resourceId=null;
			try
			{
				
				// Reads RESOURCEID from the Resources row whose CIID equals the parent id. If the
				// lookup fails for any reason, the trace is printed and resourceId stays null, and
				// that null is passed on as it is.
				resourceId = (Long)DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources","CIID"),referringEntityId,QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			Criteria crit = getCriteriaForRelationship(sq, referringEntity, resourceId, refField);
			return crit;
		}
		else
		{
			return super.getFilterCriteria(sq, input, navigationInfo);
		}
	}
	@Override
	protected DataObject convertToDO(APIRequest apiRequest)
	        throws Exception {
		DataObject dObj=super.convertToDO(apiRequest);
		String entityName = apiRequest.entity.getName();
		if(entityName!=null && "workstation_usb_controller".equals(entityName))// No I18N
		{
			if(apiRequest.navigationInfo!=null)
			{
				if(dObj!=null && dObj.containsTable("UsbInfo"))
				{
					Long parentId=apiRequest.navigationInfo.getParentId();
					// When the parent belongs to the cmdb group, the parent id is replaced by the
					// workstation id stored as the request's transient value wsId.
					if("cmdb".equals(apiRequest.navigationInfo.getParentEntity().getGroup()))
					{
					 parentId = (Long) apiRequest.getTransientValue("wsId");
					}
					Iterator it =  dObj.getRows("UsbInfo");
					while(it.hasNext())
					{
						Row row = (Row) it.next();
						// Rows that already carry a workstation id are left unchanged. Only empty
						// ones are filled and written back with updateRow.
						if(row.get("WORKSTATIONID")==null)
						{
							row.set("WORKSTATIONID", parentId);
							dObj.updateRow(row);
						}
					}
				}
			}
		}
		return dObj;
	}
}
