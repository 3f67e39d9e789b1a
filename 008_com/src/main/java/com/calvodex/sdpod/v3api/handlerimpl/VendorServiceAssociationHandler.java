/*
 * Guards and labels the link between a vendor and a vendor service. A delete first reads the
 * association's ServiceVendor row through VendorServicesUtil. It then queries for purchase orders
 * that still use that vendor and service. It fails with an API error when any are found, and only
 * otherwise lets the parent handler delete. History labels are built from the vendor and service
 * names looked up by id. Two named operations list unassociated services or vendors, and the
 * metadata marks both service period fields as neither searchable nor sortable.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.cli.config.DataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONObject;

public class VendorServiceAssociationHandler extends AdminEntityHandler
{
	public VendorServiceAssociationHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues)
			throws Exception
	{
		// Stays null when the data object has no ServiceVendor row, so no label is produced.
		String currentValue = null;
		if (dataObject.containsTable("ServiceVendor")) {
			Row row = dataObject.getRow("ServiceVendor");
			if(row!=null)
			{
				Long vendorId = (Long) row.get("VENDORID");
				Long serviceId = (Long) row.get("SERVICEINFOID"); 
				JSONObject vendor =SDPAPIUtil.getEntityBeanObject("vendor",vendorId);
				JSONObject service =SDPAPIUtil.getEntityBeanObject("vendor_service",serviceId);
				// Both names come from bean lookups by id, and optString yields an empty string
				// for a missing name, so vendor V1 and service S1 give "Vendor : V1 - Service :
				// S1".
				currentValue = "Vendor : "+vendor.optString("name")+" - Service : "+ service.optString("name");
			}
		}
		return currentValue;
	}
	
	@Override
	protected void handleDelete(DataObject dataObject, APIRequest apiRequest, EntityBeanObject entityObj)
			throws DataAccessException, Exception
	{
		try {
			// The association is fetched by the request entity's id with the other two arguments
			// null; if the result has no ServiceVendor table, the method returns without deleting
			// or throwing.
			DataObject dObj = VendorServicesUtil.getInstance().getAssociatedVendorServiceDO(null, null, entityObj.getLong("id"));
			if (dObj.containsTable("ServiceVendor")) {
					Row row = dObj.getRow("ServiceVendor");
					// Purchase orders for this vendor and service that are neither canceled nor closed block the deletion
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
					sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
					sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
					sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
					Join piJoin = new Join("PurchaseOrder", "PurchaseOrderItem", new String[] { "PURCHASEORDERID" }, new String[] { "PURCHASEORDERID" }, 1);
					sql.addJoin(piJoin);
					Join psJoin = new Join("PurchaseOrder", "POStatus", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 1);
					sql.addJoin(psJoin);
					Criteria cri = null;
					// The vendor and service ids are taken from the stored association row, not
					// from the request, so the check matches what is actually linked.
					cri =new Criteria(Column.getColumn("PurchaseOrder", "VENDORID"), (Long) row.get("VENDORID"), 0);
					cri = cri.and(new Criteria(Column.getColumn("PurchaseOrderItem", "SERVICEINFOID"), (Long) row.get("SERVICEINFOID"), 0));
					cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", 1));
					cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", 1));
					sql.setCriteria(cri);
					DataObject poDO = DataAccessUtil.getInstance().get(sql);
					// Any PurchaseOrder row in the result means a blocking order exists, and the
					// 4001 error stops the delete before the parent handler runs.
					if (poDO.containsTable("PurchaseOrder")) {
						throw new SDPAPIException("ae.admin.vendorserviceassociation.deletepoerror", 4001, "id");
					}
					super.handleDelete(dataObject, apiRequest, entityObj);
			}
		
		} catch (DataException e) {
			// A DataException from the lookup or query becomes a generic 4001 delete error on the
			// id field; a DataAccessException is not caught here.
			throw new SDPAPIException("ae.admin.vendorassociation.delete.commonerrormeesage", 4001, "id");
		}
	}

	/**
	 * Prefers the entity's name field and falls back to its service field; returns null when
	 * neither exists.
	 */
	protected Field getNameField(Entity entityObj)
	{
		Field field = EntityFields.getFieldByName(entityObj, "name");
		if (field == null) {
			field = EntityFields.getFieldByName(entityObj, "service");
		}
		return field;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		String operationName = apiRequest.convenienceOperationName;
		// The services operation name must match exactly, while the vendors name is compared
		// ignoring case; any other operation goes to the parent handler.
		if (operationName.equals("get_unassociated_services")) {   //No I18N
			return VendorServicesUtil.getInstance().getUnassociatedServicesforVendor(apiRequest);
		
		}else if (operationName.equalsIgnoreCase("get_unassociated_vendors")) {
			return VendorServicesUtil.getInstance().getUnassociatedVendorsforService(apiRequest);
	
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		// Both service period fields must exist in the parent's field metadata, because
		// getJSONObject throws when a key is missing.
		toReturn.getJSONObject("fields").getJSONObject("service_period_years").put("searchable", false);  //NO I18N
		toReturn.getJSONObject("fields").getJSONObject("service_period_months").put("searchable", false);  //NO I18N
		toReturn.getJSONObject("fields").getJSONObject("service_period_years").put("sortable", false);
		toReturn.getJSONObject("fields").getJSONObject("service_period_months").put("sortable", false);
		return toReturn;
		
	}
}
