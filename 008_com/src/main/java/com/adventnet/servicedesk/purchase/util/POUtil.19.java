package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Purchase order helpers for currency, exchange rate, resource cost, vendor and
 * service association, and approval record handling.
 */
public class POUtil 
 {
	private static Logger logger = Logger.getLogger(POUtil.class.getName());
	/**
	* retrieves the currency details of the given Purchase order.
	*
	* @param poId the Long ID of the Purchase Order.
	*
	* @return Object the JSONObject.
	*/
    public JSONObject getPOCurrencyJson(Long poId) throws Exception{
        
        JSONObject object = null;
        Long poCurrencyId = null;
        String poCurrencySymbol = null;
        String poExchangeRate = null;
        
        DataObject poCurrencyDO = getPOVendorCurrencyDetails(poId);
        // With no POVendorCurrency row all three values stay null. org.json drops a key put with a
        // null value, so the result is then an empty object.
        if(poCurrencyDO.containsTable("POVendorCurrency")){
            Row row = poCurrencyDO.getFirstRow("POVendorCurrency");
            poCurrencyId = (Long) row.get("CURRENCYID");
            // The rate is returned as a string, not a number.
            poExchangeRate = ((Double)row.get("EXCHANGERATE")).toString();
            // Unlike getPOCurrencySymbol, this symbol is not HTML-encoded.
            poCurrencySymbol = new CurrencyUtil().getSymbolForCurrency(poCurrencyId);
        }
        object = new JSONObject();
        object.put("poCurrencyId", poCurrencyId);
        object.put("poCurrencySymbol", poCurrencySymbol);
        object.put("poExchangeRate", poExchangeRate);
        
        return object;
    }
 
	/**
	 * Returns the HTML-encoded symbol of the order's currency, or null when the order has no
	 * POVendorCurrency row.
	 */
	public String getPOCurrencySymbol(Long poId) throws Exception {
		String currencySymbol = null;
		 DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(poId);
		 if(poVendorCurrencyDO.containsTable("POVendorCurrency")){
			 Row row = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
			 currencySymbol = XSSEncoder.getInstance().encodeHTML(new CurrencyUtil().getSymbolForCurrency((Long)row.get("CURRENCYID")));
		 }
		return currencySymbol;
	}
    

	private DataObject getPaymentDetails(Long poId) throws Exception {
		 		 
		 SelectQueryImpl sql = new SelectQueryImpl(new Table("PaymentDetails"));
		 sql.addSelectColumn(new Column("PaymentDetails","*"));

		 Criteria cri = new Criteria(Column.getColumn("PaymentDetails","PURCHASEORDERID"),poId,QueryConstants.EQUAL);
		 sql.setCriteria(cri);

		 return DataAccessUtil.getInstance().get(sql);
	}
	
	/*
	 <PurchaseOrderItem dataObject>
	 =======================
	 |P.O Item Id| Component Id|
	 |1337000000163032|1336000000040128|
	 |1337000000163033|1336000000040003|
	  =======================
		<Resources dataObject>
		 ==================
		 |Resource Id|PO Item Id| Component Id|
		 |14|1337000000163032|1336000000040128|
		 |10|null|3|
		 |26|1337000000163033|1336000000040003|
		 ================== 
		 */
	
	private HashMap getResourcesInfoOfPO(Long poId) throws Exception {
		
		HashMap resourcesMap = new HashMap();
        
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
                
        String[] column1 = { "PURCHASEORDERITEMID" };
        Join join1 = new Join("PurchaseOrderItem","PurchaseLot",column1,column1,1);
        sql.addJoin(join1);
        
        String[] column2 = { "PURCHASELOTID" };
        Join join2 = new Join("PurchaseLot","Resources",column2,column2,1);
        sql.addJoin(join2);
        
        sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseLot","PURCHASELOTID"));
        sql.addSelectColumn(new Column("Resources","RESOURCEID"));
        sql.addSelectColumn(new Column("Resources","COMPONENTID"));
 
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		
		if(dataObject.containsTable("Resources")){
			Iterator resourcesItr = dataObject.getRows("Resources");
			while(resourcesItr.hasNext()){
				
				Row resourcesRow = (Row) resourcesItr.next();
				// Maps each resource id to its component id; the caller matches these component
				// ids against the item price map.
				resourcesMap.put(resourcesRow.get("RESOURCEID"), resourcesRow.get("COMPONENTID"));
				
			}
		}
        
		return resourcesMap;
		
	}
	
	/*
	<PurchaseOrderItem dataObject>
	===================
	|P.O Item Id|Component Id|Price|
	|1337000000163069|1336000000004001|5500.0|
	|1337000000163068|1336000000044010|400.0|
	===================
	*/
	
	private HashMap getPOExtDetails(Long poId) throws Exception {
		
		HashMap poExtMap = new HashMap();

        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        
        sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem","COMPONENTID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem","PRICE"));
 
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		
		if(dataObject.containsTable("PurchaseOrderItem")){
			Iterator poExtItr = dataObject.getRows("PurchaseOrderItem");
			while(poExtItr.hasNext()){
				
				Row poExtRow = (Row) poExtItr.next();
				// Keyed by component, so when two items on one order share a component, the price
				// of the later row replaces the earlier one.
				poExtMap.put(poExtRow.get("COMPONENTID"), poExtRow.get("PRICE"));
				
			}
		}
        
		return poExtMap;
		
	}
	
	
	/**
	 * Weighted by amount paid. Example: 100 paid at rate 1.5 and 300 paid at rate 2.0 give (150 +
	 * 600) / 400 = 1.875. Returns null when the order has no PaymentDetails rows.
	 */
	private Double getAverageExchangeRate(Long poId) throws Exception {
		 
		 Double averageExchangeRate = null;
		 Double numerator = 0.0, totalAmount = 0.0;
		 
		 DataObject paymentDeatilsDO = getPaymentDetails(poId);

		 if(paymentDeatilsDO.containsTable("PaymentDetails")) {
			 Iterator paymentItr = paymentDeatilsDO.getRows("PaymentDetails");
			 while(paymentItr.hasNext()) {
				 Row paymentRow = (Row) paymentItr.next();
				 numerator = numerator + ((Double)paymentRow.get("AMOUNTPAID") * (Double)paymentRow.get("EXCHANGERATE"));
				 totalAmount = totalAmount + (Double)paymentRow.get("AMOUNTPAID");
			 }
			 // A zero total paid makes this a floating-point division by zero, so the result is
			 // NaN or infinite rather than an exception.
			 averageExchangeRate = numerator/totalAmount;
		 }
		return averageExchangeRate;
	}
	

	
	/**
	 *<br> Description of the Method:
	 * 	this method is used to update the Resource cost based on  
	 * 	new forex rate given for the Purchase Order;
	 * @param	poId
	 * @param 	new_poExchangeRate
	 * 			new exchange rate given by the user.
	 * @param 	isPOExchangeRateChangedByEditPO
	 * 			this attribute represents whether the exchange rate is changed by edit PO(true) or add payment(false).
	 */
	
	
	public void updateResourceCostWithCurrentExchangeRate(Long poId, Double new_poExchangeRate, boolean isPOExchangeRateChangedByEditPO) throws Exception {
		
		// The edit-PO path takes the rate as given; the payment path averages over every payment
		// recorded so far.
		Double averageExchangeRate = 0.0;
		
		if(isPOExchangeRateChangedByEditPO) {
			averageExchangeRate = new_poExchangeRate;
		}
		else {
			averageExchangeRate = getAverageExchangeRate(poId);
		}
 
		HashMap resourcesHashMap = getResourcesInfoOfPO(poId);

        HashMap poExtMap = getPOExtDetails(poId);
		   
        // Only the ResourceCost row under the "Purchase Cost" factor is changed; other cost
        // factors keep their values.
        Long resourceCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

        Set resourcesSet = resourcesHashMap.entrySet();
        Iterator resourcesItr = resourcesSet.iterator();
        
        while(resourcesItr.hasNext()) {
        	
        	Map.Entry resourcesMap = (Map.Entry) resourcesItr.next();
        	
        	// Only resources whose component appears on one of this order's items are repriced;
        	// the map is keyed by component, so a resource with another component is left as it
        	// is.
        	if(poExtMap.containsKey(resourcesMap.getValue())) {
 
        		UpdateQuery uQuery = new UpdateQueryImpl("ResourceCost");

        		Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourcesMap.getKey(), QueryConstants.EQUAL);
        		criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), resourceCostFactorId, QueryConstants.EQUAL);
        		uQuery.setCriteria(criteria);

        		// Stored cost is the item price divided by the rate. Example: price 5500.0 at rate
        		// 2.0 gives cost 2750.0.
        		uQuery.setUpdateColumn("COST",((Double)poExtMap.get(resourcesMap.getValue())/averageExchangeRate));
   
        		ResourcesUtil.getInstance().update(uQuery); 
        		// Depreciation is recalculated for each resource right after its cost is written.
        		new DepreciationUtil().depreciationCalculation((Long) resourcesMap.getKey());
        	}
        }
        
        // The average must be written to POVendorCurrency before the base-currency step, because
        // that step reads EXCHANGERATE back from POVendorCurrency. The edit-PO path leaves both
        // untouched.
        if(!isPOExchangeRateChangedByEditPO) {
        	updateAverageExchangeRateForPO(poId,averageExchangeRate);
        	updatePOBaseCurrencyDetails(poId);
        }
  
	}
	
	/**
	 * Keys are purchase order ids in string form and values are approver strings. The "Contact"
	 * entry is skipped; any other key must parse as a Long, otherwise Long.valueOf throws and
	 * later entries are not processed.
	 */
	public void addApprRemindHistory(HashMap map) throws Exception {

    	
    	Iterator entries = map.entrySet().iterator();
    	PurchaseFactory purchaseFactory =  new PurchaseFactory("PurchaseOrder");

    	while (entries.hasNext()) {
	    	Map.Entry entry = (Map.Entry) entries.next();
			String key = entry.getKey().toString();


			 if(!key.equals("Contact"))
    		{
		    	String approvers = (String)entry.getValue() ;
		        // A fresh history vector per entry keeps each order's reminder record separate.
		        Vector pohistory = new Vector(1);
		
		        purchaseFactory.addToHistoryIfApplicable(pohistory, null, null, "APPROVALREMINDER", approvers,  null, "U");
		        purchaseFactory.updateHistoryInformation(Long.valueOf(key), Long.valueOf(1L), null, pohistory, new Long(System.currentTimeMillis()), "");
    		}
		 }

    }
	
	private void updateAverageExchangeRateForPO(Long poId, Double averageExchangeRate) throws Exception {
		
		UpdateQuery uQuery = new UpdateQueryImpl("POVendorCurrency");
		 
		Criteria criteria = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
		uQuery.setCriteria(criteria);
		uQuery.setUpdateColumn("EXCHANGERATE",averageExchangeRate);
			
		ResourcesUtil.getInstance().update(uQuery);  
    }
	
	/**
	 * PurchaseOrder_Fields is joined so the four UDF cost columns are read along with the order's
	 * price columns.
	 */
	private DataObject getAllPOData(Long poId) throws Exception {
        
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));
        
        String[] column1 = { "PURCHASEORDERID" };
        Join join1 = new Join("PurchaseOrder","PurchaseOrder_Fields",column1,column1,1);
        sql.addJoin(join1);
        
        sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrder","SALESTAX"));
        sql.addSelectColumn(new Column("PurchaseOrder","PRICEADJUST"));
        sql.addSelectColumn(new Column("PurchaseOrder","SHIPPINGPRICE"));
        sql.addSelectColumn(new Column("PurchaseOrder","ADDITIONALTAX"));
        sql.addSelectColumn(new Column("PurchaseOrder","DISCOUNT"));
        sql.addSelectColumn(new Column("PurchaseOrder","TOTALPRICE"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST1"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST2"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST3"));
        sql.addSelectColumn(new Column("PurchaseOrder_Fields","UDF_COST4"));
        
		Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        
        return DataAccessUtil.getInstance().get(sql);
    }
	
	/**
	 * Inserts a ComponentVendor row only for products not yet linked to this vendor; prices of
	 * existing links are not changed. Map keys are product ids, values the prices to store.
	 */
	public void associateProductAndVendor(Long vendorId, Map<Long, Double> productIdMap) throws Exception {
        List<Long> productIds = new ArrayList(productIdMap.keySet());
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ComponentVendor", "COMPONENTID"), productIds.toArray(), QueryConstants.IN);
        DataObject dObject = DataAccessUtil.getInstance().get("ComponentVendor", criteria);
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Row rowObj;
        // When the lookup returns no ComponentVendor table, no product is linked yet, so every
        // product gets a row.
        if (dObject.containsTable("ComponentVendor")) {
            for (Long productId : productIds) {
                if(dObject.getRow("ComponentVendor", new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), productId, QueryConstants.EQUAL))==null){
                    rowObj = new Row("ComponentVendor");
                    rowObj.set("VENDORID", vendorId);
                    rowObj.set("COMPONENTID", productId);
                    rowObj.set("COMPONENTPRICE", (Double)productIdMap.get(productId));
                    newDO.addRow(rowObj);
                }
            }
        } else {
            for (Long productId : productIds) {
                rowObj = new Row("ComponentVendor");
                rowObj.set("VENDORID", vendorId);
                rowObj.set("COMPONENTID", productId);
                rowObj.set("COMPONENTPRICE", (Double)productIdMap.get(productId));
                newDO.addRow(rowObj);
            }
        }
        // The add call runs only when at least one new row was built.
        if (newDO.size("ComponentVendor") > 0) {
            ResourcesUtil.getInstance().add(newDO);
        }
    }
	
	/**
	 * Same rule as associateProductAndVendor, for ServiceVendor: only missing service links are
	 * inserted, each with the comment "-".
	 */
	public void associateServiceAndVendor(Long vendorId, Map<Long, Double> serviceIdMap) throws Exception {
        List<Long> serviceIds = new ArrayList(serviceIdMap.keySet());
        Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceIds.toArray(), QueryConstants.IN);
        DataObject dObject = DataAccessUtil.getInstance().get("ServiceVendor", criteria);
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        Row rowObj;
        if (dObject.containsTable("ServiceVendor")) {
            for (Long serviceId : serviceIds) {
                if (dObject.getRow("ServiceVendor", new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceId, QueryConstants.EQUAL)) == null) {
                    rowObj = new Row("ServiceVendor");
                    rowObj.set("VENDORID", vendorId);
                    rowObj.set("SERVICEINFOID", serviceId);
                    rowObj.set("SERVICECOST", (Double)serviceIdMap.get(serviceId));
                    rowObj.set("COMMENTS", "-");
                    newDO.addRow(rowObj);
                }
            }
        } else {
            for (Long serviceId : serviceIds) {
                rowObj = new Row("ServiceVendor");
                rowObj.set("VENDORID", vendorId);
                rowObj.set("SERVICEINFOID", serviceId);
                rowObj.set("SERVICECOST", (Double)serviceIdMap.get(serviceId));
                rowObj.set("COMMENTS", "-");
                newDO.addRow(rowObj);
            }
        }
        // The add call runs only when at least one new row was built.
        if (newDO.size("ServiceVendor") > 0) {
            ResourcesUtil.getInstance().add(newDO);
        }
    }
	
	private void updatePOBaseCurrencyDetails(Long poId) throws Exception {
          
        DataObject dataObj = getPOVendorCurrencyDetails(poId);
        
        if(dataObj.containsTable("POVendorCurrency")) {
        	
            Row row = dataObj.getFirstRow("POVendorCurrency");
            
            Double exchangeRate = (Double)row.get("EXCHANGERATE");
         
            DataObject poDO = getAllPOData(poId);
            
            if(poDO.containsTable("PurchaseOrder")){
            	poDO.set("PurchaseOrder","SALESTAX", (Double)row.get("SALESTAX")/exchangeRate);
            	poDO.set("PurchaseOrder","PRICEADJUST", (Double)row.get("PRICEADJUST")/exchangeRate);
            	poDO.set("PurchaseOrder","SHIPPINGPRICE", (Double)row.get("SHIPPINGPRICE")/exchangeRate);
            	poDO.set("PurchaseOrder","ADDITIONALTAX", (Double)row.get("ADDITIONALTAX")/exchangeRate);
            	poDO.set("PurchaseOrder","DISCOUNT", (Double)row.get("DISCOUNT")/exchangeRate);
            	poDO.set("PurchaseOrder","TOTALPRICE", (Double)row.get("TOTALPRICE")/exchangeRate);
            }
            if(poDO.containsTable("PurchaseOrder_Fields")) {
            	poDO.set("PurchaseOrder_Fields","UDF_COST1", (Double)row.get("UDF_COST1")/exchangeRate);
            	poDO.set("PurchaseOrder_Fields","UDF_COST2", (Double)row.get("UDF_COST2")/exchangeRate);
            	poDO.set("PurchaseOrder_Fields","UDF_COST3", (Double)row.get("UDF_COST3")/exchangeRate);
            	poDO.set("PurchaseOrder_Fields","UDF_COST4", (Double)row.get("UDF_COST4")/exchangeRate);
            }
            ResourcesUtil.getInstance().update(poDO);
          } 
      }


	  /**
	   * For each request, sums QUANTITY and RECEIVED over its requested_items rows and sets the
	   * PurchaseRequest COMMENTS to a resource key. Changes stay in the given DataObject; nothing
	   * is written to the database here.
	   */
	  private void updatePRComments(DataObject poDO,Long[] requestIds) throws Exception{
		if (poDO.containsTable("requested_items")){
					for(Long requestId : requestIds){

					Row rowObj=null;

					Double totalQuantity = 0.00;
					Double quantityReceived = 0.00;

					Criteria criteria=new Criteria(Column.getColumn("requested_items","REQUESTID"), requestId, QueryConstants.EQUAL);

					Iterator iter=poDO.getRows("requested_items",criteria);
					while(iter.hasNext()){
						rowObj=(Row)iter.next();
						totalQuantity += (Double)rowObj.get("QUANTITY");
						quantityReceived += (Double)rowObj.get("RECEIVED");
					}

					 Criteria cri = new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"),requestId,QueryConstants.EQUAL);
					 Row prRow = (Row)poDO.getRow("PurchaseRequest",cri);

					 // Exact Double equality: the request counts as fully received only when the
					 // two sums are identical.
					 if (totalQuantity.equals(quantityReceived)){
							prRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case8");
						 }
							else{
								 prRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case7");
							 }

							poDO.updateRow(prRow);
			  }
		   }
		}

		/**
		 * Sets the approval key on the first PurchaseApprovalDetails row in approvalDo for the
		 * given approver, saves approvalDo, then links the message id to that row's APPROVALID.
		 * Nothing is written when no row matches.
		 */
		public void addApprovalMessageIdEntry(String approvalKey,String messageId,String approverId,DataObject approvalDo){
		try{
			if(approvalDo != null &&  approvalDo.containsTable("PurchaseApprovalDetails")){
				
				Criteria crit = new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL);
				Row approvalRow = approvalDo.getRow("PurchaseApprovalDetails",crit);
				
				if(approvalRow != null){
					approvalRow.set("APPROVAL_KEY",approvalKey);
					approvalDo.updateRow(approvalRow);
					// This update and the message-id insert below are separate writes, so if the
					// insert fails the approval key stays saved.
					ResourcesUtil.getInstance().update(approvalDo);
					Long approvalId = (Long)approvalRow.get("APPROVALID");
					WritableDataObject approvalMsgDob = new WritableDataObject();
					Row approvalMsgidRow = new Row("Approval_Messageid");
					approvalMsgidRow.set("POAPPROVALID",approvalId);
					approvalMsgidRow.set("MESSAGEID",messageId);
					approvalMsgDob.addRow(approvalMsgidRow);
					DataAccessUtil.getInstance().add(approvalMsgDob);
					}
					}
				}catch(Exception e){
					logger.log(Level.INFO,"Exception occurs while adding a row to Approval_messageID table : {0}",e.getMessage());
					}
	    }
		/**
		 * Returns an empty map when no approval matches; otherwise the values come from the first
		 * row of each joined table, under the keys ApproverId, oboApprId, ApprovalLevel and
		 * EntityId.
		 */
		public HashMap getPurchaseApprovalDetailsMap(Long approvalId) throws Exception{
			HashMap approvalDetails = new HashMap();
			SelectQueryImpl sql = getPurchaseApprovalQuery(approvalId);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if (!dob.isEmpty() && dob.containsTable("PurchaseApprovalDetails")){
				approvalDetails.put("ApproverId", (Long)dob.getRow("PurchaseApprovalDetails").get("APPROVERID"));
				approvalDetails.put("oboApprId", (Long)dob.getRow("PurchaseApprovalDetails").get("OBO_APPROVERID"));
				approvalDetails.put("ApprovalLevel", (Long)dob.getRow("LevelInfo").get("APPROVALLEVEL"));
				approvalDetails.put("EntityId", (Long)dob.getRow("PRLevelInfo").get("REQUESTID"));
				
			}
			return approvalDetails;
		}
		
		/**
		 * Selects the approval together with its LevelInfo and PRLevelInfo rows, joined on
		 * LEVELINFOID, for one APPROVALID.
		 */
		public SelectQueryImpl getPurchaseApprovalQuery(Long approvalId){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
			sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails","*"));
			sql.addSelectColumn(Column.getColumn("LevelInfo","*"));
			sql.addSelectColumn(Column.getColumn("PRLevelInfo","*"));
			Join join1 = new Join("PurchaseApprovalDetails","LevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},1);
			sql.addJoin(join1);
			Join join3 = new Join("LevelInfo","PRLevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},1);
			sql.addJoin(join3);
			Criteria crit = new Criteria(Column.getColumn("PurchaseApprovalDetails","APPROVALID"),(Object)approvalId,QueryConstants.EQUAL);
			sql.setCriteria(crit);
			return sql;
		}
	}
