/*
 * Deletes a vendor service together with its vendor associations. PO and PR data for the service
 * id are checked for use. When either is in use, only the ServiceVendor rows for the service are
 * deleted and the service itself is kept; otherwise those rows are deleted and then the parent
 * handler deletes the service.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class VendorServiceHandler extends CachedEntityHandler
{
	public VendorServiceHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		try {
			// A one-element id array feeds both usage lookups and the ServiceVendor delete
			// criteria.
			String[] serviceInfoIds = {entityJSON.getId().toString()};
			DataObject poData = VendorServicesUtil.getInstance().getPOData(serviceInfoIds);
			DataObject prData = VendorServicesUtil.getInstance().getPRData(serviceInfoIds);
			boolean isUsedInActivePO = VendorServicesUtil.getInstance().isServicesUsedInActivePO(poData, "InActive");
			if (isUsedInActivePO || VendorServicesUtil.getInstance().isServicesUsedInActivePR(prData, "InActive")) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceInfoIds, 8));
			} else {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceInfoIds, 8));
				// The associations are removed before the parent removes the service itself; a
				// DataAccessException from any step becomes the 4001 error on id.
				super.handleDelete(entityDO, apiRequest, entityJSON);
			}
		} catch (DataAccessException daex) {
			throw new SDPAPIException("ae.admin.vendorservice.delete.commonerrormeesage", 4001, "id");
		}
	}

	
}
