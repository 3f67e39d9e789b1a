/*
 * Manages vendors, which are stored as an SDOrganization row linked to postal address, contact
 * info and VendorDefinition rows that share its ORG_ID. On create, the organisation id is copied
 * into those link tables. On edit, any missing contact or postal link is created and pointed at an
 * existing or new address or contact row. Currency choices offered to vendors are limited to
 * frequent currencies. Delete refuses while purchase orders, purchase requests, product or service
 * vendor links, assets or maintenance contracts reference the vendor. Otherwise it runs the base
 * delete and then removes the linked contact info, postal address and organisation rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VendorEntityHandler extends AdminEntityHandler {
	public VendorEntityHandler(Entity entity) {
		super(entity);
	}

    @Override
	protected DataObject convertToDO(APIRequest apiRequest)throws Exception {
            // The base builds the DataObject from the request. The first SDOrganization ORG_ID is
            // then written into the three dependent tables so they share its key; for example,
            // ORG_ID 301 also becomes VendorDefinition VENDORID 301.
            DataObject dobj = super.convertToDO(apiRequest);
            Object orgID=dobj.getFirstValue("SDOrganization", "ORG_ID");
            dobj.set("SDOrgPostalAddr", "ORG_ID",orgID);
            dobj.set("SDOrgContactInfo", "ORG_ID",orgID);
            dobj.set("VendorDefinition", "VENDORID",orgID);
			Row timeRow = dobj.getRow("SDOrganization");
			Long createdTime = (Long)timeRow.get("CREATEDTIME");
            return dobj;
    }
	
	/**
	 * The same four tables are returned for any tableName passed in.
	 */
	public List<String> getPreRequisiteTables(String tableName) {
		ArrayList<String> listViewTables = new ArrayList<String>();
	    listViewTables.add("AaaPostalAddress");
	    listViewTables.add("SDOrgPostalAddr");
	    listViewTables.add("AaaContactInfo");
	    listViewTables.add("SDOrgContactInfo");
	    
    	return listViewTables;
	}
	 
	@Override
	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj)throws Exception{
        // The base edit is applied first, so the link repair below sees the updated DataObject.
        super.updateDOForEdit(apiRequest, dobj);

        Object orgID=dobj.getFirstValue("SDOrganization", "ORG_ID");
        Object createdTime = dobj.getFirstValue("SDOrganization", "CREATEDTIME");
        
        // A contact link is added only when the edited object has none. It points at the existing
        // AaaContactInfo row if there is one, or otherwise at a newly added empty row, and copies
        // that row's CONTACTINFO_ID.
        if(!dobj.containsTable("SDOrgContactInfo")){
            Row userContactInfoRow;
            if(!dobj.containsTable("AaaContactInfo")){
                userContactInfoRow = new Row("AaaContactInfo");
                dobj.addRow(userContactInfoRow);
            }
            else{
                userContactInfoRow = dobj.getRow("AaaContactInfo");
            }
            Row contactInfoRow = new Row("SDOrgContactInfo");
            contactInfoRow.set("ORG_ID",orgID);
            contactInfoRow.set("CONTACTINFO_ID",userContactInfoRow.get("CONTACTINFO_ID"));
            dobj.addRow(contactInfoRow);
        }
        // The postal address link follows the same pattern as the contact link, using
        // AaaPostalAddress and POSTALADDR_ID.
        if(!dobj.containsTable("SDOrgPostalAddr")){
            Row userPostalAddrRow;
            if(!dobj.containsTable("AaaPostalAddress")){
                userPostalAddrRow = new Row("AaaPostalAddress");
                dobj.addRow(userPostalAddrRow);
            }
            else{
                userPostalAddrRow = dobj.getRow("AaaPostalAddress");
            }
            Row postalAddrRow = new Row("SDOrgPostalAddr");
            postalAddrRow.set("ORG_ID",orgID);
            postalAddrRow.set("POSTALADDR_ID",userPostalAddrRow.get("POSTALADDR_ID"));
            dobj.addRow(postalAddrRow);
        }
    }
	 
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object value, Object currentValueInDB, ArrayList<Join> joins, APIRequest request) throws Exception{
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, value, currentValueInDB, joins, request);
        // For the currency entity only, FREQUENTCURRENCY = true is ANDed onto the base criteria,
        // or becomes the whole filter when the base returned null.
        if(referEnt.getName().equals("currency")){
            Criteria tmpCrit = new Criteria(Column.getColumn("Currency","FREQUENTCURRENCY"), true,QueryConstants.EQUAL);
            criteria = criteria==null ? tmpCrit : criteria.and(tmpCrit);
        }
        return criteria;
    }
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		
		// The reference checks run in order, and the first match throws with its own message key,
		// so a vendor used in several places reports only the first. ComponentVendor is checked
		// twice, as vendor and as maintenance vendor, and ServiceVendor twice, as vendor and as
		// support vendor.
		try {
			Long id = entityJSON.getId();
			
			Criteria checkPOCriteria = new Criteria(new Column("PurchaseOrder", "VENDORID"), id, QueryConstants.EQUAL);
			DataObject poDO = DataAccessUtil.getInstance().get("PurchaseOrder", checkPOCriteria);
			
			if (poDO.containsTable("PurchaseOrder")) {
				throw new SDPAPIException("ae.admin.vendor.poassociation.error", 4001);
			}
			
			
			Criteria checkPRCriteria = new Criteria(new Column("PurchaseRequest", "VENDORID"), id, QueryConstants.EQUAL);
			DataObject prDO = DataAccessUtil.getInstance().get("PurchaseRequest", checkPRCriteria);
			if (prDO.containsTable("PurchaseRequest")) {
				throw new SDPAPIException("ae.admin.vendor.prassociation.error", 4001);
			}
			
			Criteria checkProductCriteria = new Criteria(new Column("ComponentVendor", "VENDORID"), id, QueryConstants.EQUAL);
			DataObject productVendor = DataAccessUtil.getInstance().get("ComponentVendor", checkProductCriteria);
			if (productVendor.containsTable("ComponentVendor")) {
				throw new SDPAPIException("ae.admin.vendor.productassociation.error", 4001);
			}
			
			Criteria checkProductMaintainceCriteria = new Criteria(new Column("ComponentVendor", "MAINTVENDORID"), id, QueryConstants.EQUAL);
			DataObject productMaintenanceVendor = DataAccessUtil.getInstance().get("ComponentVendor", checkProductMaintainceCriteria);
			if (productMaintenanceVendor.containsTable("ComponentVendor")) {
				throw new SDPAPIException("ae.admin.vendor.productassociation.maintainancevendor.error", 4001);
			}
			
			Criteria checkServiceCriteria = new Criteria(new Column("ServiceVendor", "VENDORID"), id, QueryConstants.EQUAL);
			DataObject serviceVendor = DataAccessUtil.getInstance().get("ServiceVendor", checkServiceCriteria);
			if (serviceVendor.containsTable("ServiceVendor")) {
				throw new SDPAPIException("ae.admin.vendor.serviceassociation.error", 4001);
			}
			
			Criteria checkServiceSupportCriteria = new Criteria(new Column("ServiceVendor", "SUPPORTVENDORID"), id, QueryConstants.EQUAL);
			DataObject serviceSupport = DataAccessUtil.getInstance().get("ServiceVendor", checkServiceSupportCriteria);
			if (serviceSupport.containsTable("ServiceVendor")) {
				throw new SDPAPIException("ae.admin.vendor.supportassociation.error", 4001);
			}
			
			Criteria checkResourceCriteria = new Criteria(new Column("Resources", "VENDORID"), id, QueryConstants.EQUAL);
			DataObject resources = DataAccessUtil.getInstance().get("Resources", checkResourceCriteria);
			if (resources.containsTable("Resources")) {
				throw new SDPAPIException("ae.admin.vendor.assetassociation.error", 4001);
			}
			
			Criteria checkMaintenanceContractCriteria = new Criteria(new Column("MaintenanceContract", "MAINTENANCEVENDOR"), id, QueryConstants.EQUAL);
			DataObject maintenanceContract = DataAccessUtil.getInstance().get("MaintenanceContract", checkMaintenanceContractCriteria);
			if (maintenanceContract.containsTable("MaintenanceContract")) {
				throw new SDPAPIException("ae.admin.vendor.contractassociation.error", 4001);
			}
			
			// The base delete runs only after every reference check has passed.
			super.handleDelete(entityDO, apiRequest, entityJSON);
			
			
			// Only the first SDOrgContactInfo row for the organisation is read. Its AaaContactInfo
			// row is deleted when the id is present; with no link row or a null id, nothing is
			// deleted.
			Criteria checkSDOrgContactInfo = new Criteria(new Column("SDOrgContactInfo", "ORG_ID"), id, QueryConstants.EQUAL);
			DataObject dbContactInfoCriteria = DataAccessUtil.getInstance().get("SDOrgContactInfo", checkSDOrgContactInfo);
			Iterator iteratorPresent = dbContactInfoCriteria.getRows("SDOrgContactInfo");
			if(iteratorPresent.hasNext()){
				Row row = (Row)iteratorPresent.next();
				Long contactInfoId = (Long)row.get("CONTACTINFO_ID");
				if(contactInfoId != null){					
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL));
				}
			}
			// The postal address is handled the same way, using the first SDOrgPostalAddr row and
			// its POSTALADDR_ID.
			Criteria getPostalAddressId = new Criteria(new Column("SDOrgPostalAddr", "ORG_ID"), id, QueryConstants.EQUAL);
			DataObject dbPostalAddrCriteria = DataAccessUtil.getInstance().get("SDOrgPostalAddr", getPostalAddressId);
			Iterator iterate = dbPostalAddrCriteria.getRows("SDOrgPostalAddr");
			if(iterate.hasNext()){
				Row row1 = (Row)iterate.next();
				Long postalAddressId = (Long)row1.get("POSTALADDR_ID");
				if(postalAddressId != null){					
					ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), postalAddressId, QueryConstants.EQUAL));
				}
			}
			// The organisation row is deleted last, after its contact and postal rows.
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), id, QueryConstants.EQUAL));
			
		} catch(DataAccessException daex) {
			throw new SDPAPIException("ae.admin.vendor.association.otherportal.error", 4001, "id");
		}
		
		
	}
}
