/*
 * Handles network adapters. When adapters are listed under an assetci or workstationci parent, the
 * parent's CI id is turned into the matching Resources RESOURCEID, and the list is filtered
 * through the asset's relationship to network_adapter. Deletes under a parent resolve both the
 * resource id and the CI id and reject the request with error 4013 when no CI id is found. When
 * the deleted adapter was the asset's only one, that workstation's NetworkDnsInfo rows are merged
 * into entityDO after the inherited delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NWEntityHandler extends DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(NWEntityHandler.class.getName());
	public NWEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{
		// The parent id is treated as a CIID; if the lookup throws, for example because no
		// Resources row matches, the error is printed and a null resourceId is passed to
		// getCriteriaForRelationship.
		if(navigationInfo != null && (navigationInfo.getParentEntity() == Entity.getByName("assetci") || navigationInfo.getParentEntity() == Entity.getByName("workstationci")))
		{
			Entity referringEntity=Entity.getByName("asset");
			 Long referredId = navigationInfo.getParentId();
		 	 Field refField = EntityFields.getRelationshipField(referringEntity, Entity.getByName("network_adapter"));
		 	Long resourceId = null;
			try {
				 resourceId = (Long) DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources",
						"CIID"),referredId,QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
			} catch (Exception e) {
				e.printStackTrace();
			}
			 Criteria crit= getCriteriaForRelationship(sq, referringEntity, resourceId, refField);
			 return crit;
		}
			return super.getFilterCriteria(sq, input, navigationInfo);
		
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		
		if(apiRequest.navigationInfo!=null) {	//Take care here asset can employ network adapter without associating it with an ci in such case there is no ciid in the mapping table

			// For an assetci parent the parent id is a CI id, so it becomes ciId and the resource
			// id is looked up from it; for any other parent the parent id is taken as the resource
			// id and the CI id is derived from it.
			long resId = apiRequest.navigationInfo.getParentId();
			String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
			Long ciId = CMDBUtil.getInstance().getCIIDForResourceId(resId);
			if ("assetci".equals(parentEntity)) {
				ciId = resId;
				resId=CMDBUtil.getInstance().getResourceID(ciId);
			}

		// The count is read before the delete, so a value of 1 means this delete removes the
		// asset's last adapter.
		int adapterCount= AssetApiUtil.networkAdapterCount(resId);
		if(ciId==null) {

			LOGGER.log(Level.SEVERE, "Null value has been fetched for the ciId of this asset. Possible case of data inconsistency.");
			throw new SDPAPIException(4013);
		}
		else {
			super.handleDelete(entityDO, apiRequest, entityJSON);
			
			
		if(adapterCount==1)
		{
			Criteria dnsCriteria = new Criteria(Column.getColumn("NetworkDnsInfo","WORKSTATIONID"), resId, QueryConstants.EQUAL);
			DataObject dobj= DataAccessUtil.getInstance().get("NetworkDnsInfo",dnsCriteria);
			entityDO.merge(dobj);
		}
		}
		}
		else {
			
		
		// Without navigation info the inherited delete runs with no CI check.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		}
		
	}


}
