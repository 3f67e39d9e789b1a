package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class POUtil {

	 public HashMap getPOItemDetails(String poID) throws Exception{
		// The insertion-ordered map keeps the summary keys in the order they are put.
		HashMap item_details = new LinkedHashMap(3); 
    	try{
    		//JOIN purchase order,item,software,componentdef,compdefsoft, lot, ServiceInfo and PRRequestedItems tables
    		SelectQuery sq = new SelectQueryImpl(
                    Table.getTable("PurchaseOrder"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrder","*"));
            sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
            sq.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            sq.addSelectColumn(Column.getColumn("SoftwareList", "SWMANUFACTURERID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "ITEMID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "REQUESTID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "ITEMNAME"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "QUANTITY"));
            sq.addSelectColumn(Column.getColumn("PRRequestedItems", "RECEIVED"));
            sq.addSelectColumn(Column.getColumn("ServiceInfo", "*"));
			String[] columns = {"PURCHASEORDERID"};
            String[] columns1 = {"PURCHASEORDERITEMID"};
            String[] columns2 = {"COMPONENTID"};
            String[] columns3 = {"SOFTWAREID"};
            String[] columns4 = {"REQUESTID"};
            String[] columns5 = {"SERVICEINFOID"};
            sq.addJoin(new Join("PurchaseOrder","PurchaseOrderItem",columns,columns,1));
            sq.addJoin(new Join("PurchaseOrderItem","PurchaseLot",columns1,columns1,1));
            sq.addJoin(new Join("PurchaseOrderItem","ComponentDefinition",columns2,columns2,1));
            sq.addJoin(new Join("ComponentDefinition","ComponentDefinitionSoftware",columns2,columns2,1));
            sq.addJoin(new Join("ComponentDefinitionSoftware","SoftwareList",columns3,columns3,1));
            sq.addJoin(new Join("PurchaseOrder","PRPOAssociation",columns,columns,1));
            sq.addJoin(new Join("PRPOAssociation","PRRequestedItems",columns4,columns4,1));
            sq.addJoin(new Join("PurchaseOrderItem","ServiceInfo",columns5,columns5,1)); //NO I18N
            // A non-numeric poID throws NumberFormatException before any query runs.
            sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), new Long(poID), 0));
			// The joins load all related rows into this one DataObject, and the item, lot,
			// software and request lookups below filter it rather than query again.
			DataObject poDO = DataAccessUtil.getInstance().get(sq);
			Row poRow = poDO.getFirstRow("PurchaseOrder");
	
			
			String poCustomId = (String)poRow.get("POCUSTOMID");
			Boolean isServicePresent = false;
            Boolean isOtherPresent = false;
            Boolean isSoftwareLicensePresent = false;
            Boolean isAssetPresent = false;
            Boolean isWorkstationPresent = false;
            
            Hashtable items = new Hashtable();
            SoftwareUtil sutil = new SoftwareUtil();
			Iterator poIt = poDO.getRows("PurchaseOrderItem");
			while(poIt.hasNext()){
                Properties prop = new Properties();
                Boolean isService = false;
                Boolean isOther = false;
                Boolean isSWLicense = false;
                Boolean isAsset = false;
                Boolean isWorkstation = false;

				Row poItemRow = (Row)poIt.next();
                Double quanOrdered = (Double)poItemRow.get("QUANTITYORDERED");
                double tempQuanOrdered = quanOrdered;
				Long poItemId = (Long)poItemRow.get("PURCHASEORDERITEMID");
				Long compId = (Long)poItemRow.get("COMPONENTID");
				String categoryName = getPurchaseCategory((Long)poItemRow.get("CATEGORYID"));
                prop.put("purchaseorderitemid",poItemId);
				String itemName = (String)poItemRow.get("ITEMNAME");
				prop.put("ItemName",itemName);
				// A null category, or one other than these three, leaves every type flag false,
				// but the item is still listed.
				if(categoryName!=null && "Services".equals(categoryName))
				{
                    isService = true;
					prop.put("serviceId",(Long)poItemRow.get("SERVICEINFOID"));
				}
                else if(categoryName!=null && "Others".equals(categoryName))
                {
                    isOther = true;
                }
				else if(categoryName!=null && "Assets".equals(categoryName))
				{
					// Under Assets, a linked software definition marks the item as a software
					// license; otherwise it is classed as a workstation or a plain asset.
					Row compDefSoftRow = poDO.getRow("ComponentDefinitionSoftware",new Criteria(Column.getColumn("ComponentDefinitionSoftware","COMPONENTID"),compId,0));
					if(compDefSoftRow!=null)
					{
                        isSWLicense = true;

						Row swRow = poDO.getRow("SoftwareList",new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),compDefSoftRow.get("SOFTWAREID"),0));
						prop.put("softwareId",compDefSoftRow.get("SOFTWAREID"));
						if(swRow!=null)
						{
							prop.put("licenseTypes",sutil.getSoftwareLicenseType((Long)swRow.get("SWMANUFACTURERID")));
							prop.put("SWMANUFACTURERID",(Long)swRow.get("SWMANUFACTURERID"));
						}
					}
					else
					{
						//checking for workstation or server component types
                        Criteria cri=new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0);
                        // Outside IT helpdesk mode, no workstation check is made and every
                        // non-software asset counts as a plain asset.
                        if(MDHSettings.getInstance().isITHelpdesk()){

                            Criteria c = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")),0);
                            // A component whose type is either Workstation or Server counts as a
                            // workstation here.
                            c = c.or(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")),0));
                            cri=cri.and(c);

                            Row compDefWSRow = poDO.getRow("ComponentDefinition",cri);
							if(compDefWSRow!=null)
							{
                            	isWorkstation = true;
							}
							else
							{
                            	isAsset = true;
							}
                        }
                        else
                        {
                            isAsset = true;
                        }
					}
				}
					
                prop.put("isService",isService);
                prop.put("isOther",isOther);
                prop.put("isSWLicense",isSWLicense);
                prop.put("isAsset",isAsset);
                prop.put("isWorkstation",isWorkstation);
                prop.put("quanOrdered",quanOrdered);
				// Only one lot row is read per item, matched on the item id, and its
				// QUANTITYRECEIVED alone is compared with the ordered amount.
				Row poLotRow = poDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
				if(poLotRow != null)
				{
                    Double quanReceived = (Double)poLotRow.get("QUANTITYRECEIVED");
                    // Unboxing throws NullPointerException if the lot has no QUANTITYRECEIVED
                    // value; the same holds for QUANTITYORDERED above.
                    double tempQuanReceived = quanReceived;
					if(tempQuanReceived<tempQuanOrdered)
					{
						// Only the outstanding amount is offered. For example, 10 ordered with 4
						// received gives a quantity of 6.0.
						double diff = tempQuanOrdered-tempQuanReceived;
						prop.put("quantity",diff);
						prop.put("tempQuanReceived",tempQuanReceived);
					}
					else
					{
						// An item whose lot shows it fully received is dropped here: it gets no
						// entry in ITEMS and does not set any of the presence flags below.
						continue;
					}		
				}
				else
				{
					// With no lot row, nothing counts as received, so the whole ordered amount is
					// outstanding.
					prop.put("quantity",tempQuanOrdered);
					prop.put("tempQuanReceived",0.0);
				}
				if(poDO.containsTable("PRRequestedItems")) 
				{
					// Request rows are matched by item name, not item id, so items sharing a name
					// get the same request list.
					prop.put("prdetails",getPurchaseRequestDetails(poDO,itemName));												
				}
                // ITEMS is keyed by the item id as a string.
                items.put(""+poItemId,prop);
                // The summary flags reflect only items that are still outstanding, because fully
                // received items skipped the loop body earlier.
                if(isAsset)isAssetPresent = true;
                if(isSWLicense)isSoftwareLicensePresent = true;
                if(isWorkstation)isWorkstationPresent = true;
                if(isService)isServicePresent = true;
                if(isOther)isOtherPresent = true;
			}
            item_details.put("isServicePresent",isServicePresent);
            item_details.put("isOtherPresent",isOtherPresent);
    		item_details.put("isAssetPresent",isAssetPresent);
    		item_details.put("isWorkstationPresent",isWorkstationPresent);
            item_details.put("isSoftwareLicensePresent",isSoftwareLicensePresent);
            item_details.put("ITEMS",items);
            item_details.put("poCustomId",poCustomId);
		}
		catch(Exception e)
        {
			// The error is logged and rethrown, so callers never receive a partly filled map.
			e.printStackTrace();
			throw e;
		}
        return item_details;
     }
    /**
	 * <p> Method get the PR Information from Purchase Table like quantity and Received values . </p>  
	 * <p>ListFormat.</p>
	 * @param purchaseDO - DataObject
	 * @param itemName - String
	 * @return listObj
	 */
	private List getPurchaseRequestDetails(DataObject purchaseDO, String itemName) throws Exception{
		List listObj = new ArrayList();
		try{
		Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "ITEMNAME"),itemName, 0, false);
		Row prRow  = null;
		Iterator it = purchaseDO.getRows("PRRequestedItems", criteria);
		while(it.hasNext()){
			prRow = (Row)it.next();
			Map prdetails = new LinkedHashMap();
			prdetails.put("REQUESTID",(Long)prRow.get("REQUESTID"));
			prdetails.put("QUANTITY",(Double)prRow.get("QUANTITY"));
			prdetails.put("RECEIVED",(Double)prRow.get("RECEIVED"));
			listObj.add(prdetails);
			}
		}catch(Exception exp){
			// Errors are only logged, so the caller may get a partial or empty list.
			exp.printStackTrace();
		}
		
		return listObj;
	}

}
