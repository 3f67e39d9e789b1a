package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil {
	private static Logger logger = Logger.getLogger(POUtil.class.getName());

	/**
	 * To receive the selected items from a PO.
	 * Returns "Items Received" if all the items of the PO are received, "Partially Received" otherwise,
	 * or a failure message if the number of IT assets allowed by the license is exceeded.
	 */
	public String receiveItems(HttpServletRequest request, ServiceDeskUtil sdUtil, Long userID) throws Exception {
    	boolean isLicenseViolated = false;
    	double totalReceivedQuantity = 0;
    	double totalActualReceivedQuantity = 0;
		Map map = request.getParameterMap();
		String poID = request.getParameter("poID");
		StringUtil strUtil = new StringUtil();
		Vector assetIds = new Vector();
		Hashtable<String, Long> existingSerTagWS = new Hashtable<String, Long>();
    	String[] enableSerTagAsBarcode = null;
    	// By default the boolean value is set as true.
    	boolean isPOReceived = true;
		try
		{
			DataObject poDO = getPODataObject(new Long(poID));
			Row poRow = poDO.getFirstRow("PurchaseOrder");
			Long currentStatusId = (Long)poRow.get("STATUSID");
			Long dateReceived = new Long(System.currentTimeMillis());
			Long vendorID = (Long)poRow.get("VENDORID");
			poRow.set("DATERECEIVED",dateReceived);
			DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(Long.valueOf(poID));
			Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
			Double poExchangeRate = (Double)poVendorCurrencyRow.get("EXCHANGERATE");
			// The transaction starts only after the PO and currency rows are read. Everything from
			// here until the commit is undone by the rollback in the catch blocks.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			DataObject poItemDO = DataAccessUtil.getInstance().get("PurchaseOrderItem", new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),new Long(poID),0));
			int countforLicenseCheck = 0;
			String[] prodExtIDs = request.getParameterValues("productextid");
			// A receive with nothing ticked fails through the generic catch, so it also rolls back
			// and adds the update-failure message.
			if(prodExtIDs == null)
			{
				throw new Exception("No items were selected to receive");
			}
			// Each selection value has the form "<purchaseOrderItemId>_<requestId>", with
			// requestId 0 for quantity not tied to a purchase request. Both membership checks
			// below rely on this format.
			String prodExtStr = strUtil.makeString(prodExtIDs);
			Vector prodExtVector = strUtil.makeVector(prodExtStr, ",");
			boolean isItemsReceived = false;
			DataObject prDO = null;
			// Maps each purchase request raised for this PO to a site id. That site id later
			// becomes the asset location and the license site.
			Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(new Long(poID));
			Long[] requestIds = getRequestIds(requestDetails);
			// With no linked requests, the single sentinel 0 stands for "no PR". Later checks on
			// requestIds[0] != 0 depend on this.
			if(requestIds == null)
			{
				requestIds = new Long[1];
				requestIds[0] = 0L;
			}
			else
			{
				// Receiving against PR-linked items also changes the requests' received counts, so
				// the ModifyPR role is required up front.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR")){
					throw new Exception(new SDResourceBundle(request).getString("ae.purchase.receive.items.for.pr.associated.nomodifyrole"));
				}
				prDO = new PurchaseRepository().getProducts(requestIds, false);
			}
			//Requests whose items are received here, to notify their users
			List<Long> receivedRequestIds = new ArrayList<Long>();
			Iterator it = poItemDO.getRows("PurchaseOrderItem");
			while(it.hasNext())
			{
				DataObject plDO = ResourcesUtil.getInstance().constructDataObject();
				Row poItemRow = (Row)it.next();
				Double quantityOrdered = (Double)poItemRow.get("QUANTITYORDERED");
				Double price = (Double)poItemRow.get("PRICE");
				// Divides the item price by the PO exchange rate, and the divided value becomes
				// the asset and license cost. For example, 100 at rate 2 gives 50. The rate must
				// be present, since unboxing a null fails.
				price = (price)/poExchangeRate;
				String poItemName = (String)poItemRow.get("ITEMNAME");
				Long poItemExtId = (Long)poItemRow.get("PURCHASEORDERITEMID");
				double quantityToCheck = ((Double)poItemRow.get("QUANTITYORDERED")).doubleValue();
				Long compId = null;
				 Long component = null;
	             String resrcType = null;
	             boolean isITResource = false;
	             boolean isWorkstation = false;
	             boolean isSWLicense = false;
	             boolean isServer = false;
	             // Only the Assets category resolves a component type and resource type. For other
	             // categories all flags stay false, and the per-unit branch below is skipped.
	             String itemCategory = getPurchaseCategory((Long)poItemRow.get("CATEGORYID"));
	             if("Assets".equals(itemCategory)){
	             	// CompId is used for software product type
	             	compId = (Long)poItemRow.get("COMPONENTID");
	             	component = (Long) poItemRow.get("COMPONENTID");
	             	DataObject compDO = DataAccessUtil.getInstance().get("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),compId,0));
	             	Row compRow = compDO.getFirstRow("ComponentDefinition");
	             	Long compTypeId = (Long)compRow.get("COMPONENTTYPEID");
	             	DataObject comTypeDo = DataAccessUtil.getInstance().get("ComponentType",new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),compTypeId,0));
	             	Row comptypeRow = comTypeDo.getFirstRow("ComponentType");
	             	Long resrcTypeId = (Long)comptypeRow.get("RESOURCETYPEID");
	             	DataObject resrcDo = DataAccessUtil.getInstance().get("ResourceType",new Criteria(Column.getColumn("ResourceType","RESOURCETYPEID"),resrcTypeId,0));
	             	Row resrcRow = resrcDo.getFirstRow("ResourceType");
	             	resrcType = (String)resrcRow.get("TYPE");
	             	isITResource = AssetUtil.getInstance().isITResource(component);
	             	String compType = getComponentType(component);
	             	if(compType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))){
			           	isWorkstation = true;
			        }else if(compType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
			           	isServer = true;
			        }else if(compType.equals(AssetUtil.getInstance().getEditedProductType("Software")))
			        {
				     	isSWLicense = true;
			        }
	             }
	             // One purchase lot is kept per PO item and reused across receipts. Its
	             // QUANTITYRECEIVED is the running total already received.
	             DataObject tempPlDO = DataAccessUtil.getInstance().get("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), poItemExtId, 0));
	             Double partialReceivedQuan = 0.0;
	            
	            Double receiveQuantity = 0.0;
				Row plRow = null;
	             if(tempPlDO.containsTable("PurchaseLot"))
	             {
	            	 plRow = tempPlDO.getFirstRow("PurchaseLot");
	            	 partialReceivedQuan = (Double) plRow.get("QUANTITYRECEIVED");
	             }
	             else 
	             {
	            	 plRow = new Row("PurchaseLot");
	            	 plRow.set("PURCHASEORDERITEMID", (Long)poItemRow.get("PURCHASEORDERITEMID"));
	            	 partialReceivedQuan = (Double) plRow.get("QUANTITYRECEIVED");
	            	 tempPlDO.addRow(plRow);
	             }
	             double actualReceivedQuantity = 0;	
	             double totalQuanReceived = 0;
	             // HashMap contains the quantity received for the PR items which belongs to a PO!
	             Map<String, Double> itemsReceivedForRequests = null;
	             if(requestIds[0]!=0){
	            	 itemsReceivedForRequests = new LinkedHashMap<String, Double>();
	             }
	             Long[] newRequestIds = null; 
	             // If the PO is PR-linked but the user also ticked the non-PR share of this item
	             // ("_0"), request 0 is appended so that share gets its own pass.
	             if(requestIds[0]!=0 && prodExtVector.contains(poItemExtId+"_"+0)){
	            	 newRequestIds = Arrays.copyOf(requestIds, requestIds.length+1);
	            	 newRequestIds[requestIds.length] = 0L;
	             }else{
	            	 newRequestIds = Arrays.copyOf(requestIds, requestIds.length);
	             }
	             for(Long requestId : newRequestIds)
	             {
	            	 	boolean isUpdatePRItemReceiveQuantity = false;
	             		if(!prodExtVector.contains(poItemExtId+"_"+requestId))
		     			{
		     				logger.log(Level.INFO,"PO Ext ID not selected to receive ::: "+poItemExtId);
		     				continue;
		     			}
	             			// Parameter names follow the same "<field>_<itemId>_<requestId>"
	             			// suffix as the selection values.
	             			String [] quanForItem = (String []) ((String [])map.get("quantity_"+poItemExtId+"_"+requestId));
	             			if(quanForItem!=null){
	             				//requestId could be zero if item is not coming from PR---> That's why condition is used!
		             			if(requestId > 0 && !receivedRequestIds.contains(requestId)){
		             				receivedRequestIds.add(requestId);
		             			}
		             			double prItemActualReceiveQuantity = 0;
		            			if(quanForItem!=null)
		            			{
		            				 receiveQuantity = Double.parseDouble(quanForItem[0]);
		            				 // Caps the receipt at what is still outstanding. For example,
		            				 // ordered 10 with 7 already received and 5 entered gives 3.
		            				 if(receiveQuantity + partialReceivedQuan > quantityOrdered){
		            					 receiveQuantity = quantityOrdered - partialReceivedQuan;
		            				 }
		            				 //In case of PR items, the PR's received column has to be updated too.
		            				 if(requestId!=0){
		            					 itemsReceivedForRequests.put(requestId+"_"+poItemName, receiveQuantity);
		            				 }
		            			}
		            			int serTagArrayLength = 0, serTagCnt = 0;
		            			Vector existingSerTagVector= new Vector();
		            			String[] serviceTagArray=null;
			            		if(isWorkstation || isServer){
			                		enableSerTagAsBarcode = (String[])map.get("enableSerTagAsBarcode_"+ poItemExtId+"_"+requestId);
			            			if(map.get("servicetag_"+ poItemExtId+"_"+requestId) != null){
			            				String [] serviceTag = (String[])((String [])map.get("servicetag_"+ poItemExtId+"_"+requestId));
			            				// Service tags arrive as one comma-separated string. Blank
			            				// entries are dropped so they don't use up a unit. Tags
			            				// are then handed out to created workstations in order,
			            				// and units beyond the tag count get none.
			            				serviceTagArray = serviceTag[0].split(",");
			            				//Remove blank entries
			            				ArrayList<String> list = new ArrayList<String>();
			            			    for (String s : serviceTagArray) {
			            			        if(!"".equals(s.trim())){
			            			        	list.add(s); 
			            			        }
			            			    }
			            			    if(list.size()>0)
			            			    {
				            			    serviceTagArray = list.toArray(new String[list.size()]);
				            			    existingSerTagVector = getAllConFlictedServiceTags(serviceTagArray);
				            			    serTagArrayLength = serviceTagArray.length;
			            			    }	
			            				
			            			}
				             	}
			            		if(isITResource){
			            			// Counts units the user asked to receive for IT resources. The
			            			// difference from totalActualReceivedQuantity is reported as
			            			// the licence failure count.
			            			totalReceivedQuantity += receiveQuantity;
			            		}
		            			ConcurrentHashMap licenseProps= ServiceDeskUtil.getInstance().getLicenseProperties();
		    					String allowedWS = (String) licenseProps.get("NoOfDevices");
		    					long wsCount=0;
		    					// The device count is read once per item/request pass and not
		    					// refreshed. Units added earlier in this call are tracked through
		    					// countforLicenseCheck instead.
		    					wsCount = AssetUtil.getInstance().getWorkstationCount();
		    					
			            		int quantCnt = 1;
			            		// The counter starts at the quantity already received, so asset
			            		// numbering continues from earlier receipts. For example, 3
			            		// already received and 2 now gives names ending [4] and [5]. A
			            		// fractional quantity runs ceil times: 2.5 gives three iterations.
			            		for(double i=partialReceivedQuan; i<receiveQuantity+partialReceivedQuan; i++)
			        			{	
			        				if("Assets".equals(itemCategory))
			            			{
			            				String [] license = {""};
			            				//to get the license key..
			            				if(isSWLicense){
				            			String [] licenseKeys = (String []) (map.get("key_"+ poItemExtId+"_"+requestId));
				            			String keyArray[] = licenseKeys[0].split(",");
				            			if(keyArray.length>0){
				            				license[0] = keyArray[0];
				            			}else{
				            				license[0]="";
				            			}
			            				quantCnt++;
			            				}
			            				DataObject daob =ResourcesUtil.getInstance().constructDataObject();
						    			String assetName = null;
						    			if(isITResource){
					    						if(!allowedWS.equalsIgnoreCase("unlimited"))
					    						{
					    							long allowedWSCount=Long.parseLong(allowedWS);
					    							// The limit is reached once existing devices plus
					    							// units added in this call equal the allowance. For
					    							// example, with an allowance of 100 and 98 devices,
					    							// two more are accepted and the third is refused. A
					    							// refused unit skips the rest of the loop body, so
					    							// it is not counted as received.
					    							if(allowedWSCount<=wsCount+countforLicenseCheck)
					    							{
					    								isLicenseViolated = true;
					    								// Marks this pass so the PR received quantity is
					    								// later overwritten with the units actually created
					    								// rather than the requested amount.
					    								isUpdatePRItemReceiveQuantity = true;
					    								continue;
					    							}
					    							else{
					    								countforLicenseCheck++;
					    							}
					    						}
					    					 //used for PR items receive quantity information ::: Add only those items which are successfully added..
					    			    	prItemActualReceiveQuantity += 1;
				    			    		totalActualReceivedQuantity += 1;
				    			    	}   
						    			Row resourceRow = AssetUtil.getInstance().getResourceRow();
						    			resourceRow.set("COMPONENTID",component);
						    			resourceRow.set("PURCHASELOTID",plRow.get("PURCHASELOTID"));
						    			String componentName = AssetUtil.getInstance().getComponentName(component);
						    			String poCustomID = (String) poRow.get("POCUSTOMID");
						    			// Strips a trailing ".0" from the double counter. For
						    			// example, 4.0 becomes "4".
						    			String nameAddition = String.valueOf(i+1.0).replaceAll("\\.0*$", ""); 
						    			if(requestId == 0L)
						    			{
						    				assetName = componentName+" - PO# "+poCustomID+"["+nameAddition+"]";
						    			}
						    			else
						    			{
						    				assetName = componentName+" - PO# "+poCustomID+"["+nameAddition+"] - PR# "+requestId;
						    			}
						    			resourceRow.set("RESOURCENAME", assetName);
						    			resourceRow.set("VENDORID",vendorID);
						    			resourceRow.set("ACQUISITIONDATE",dateReceived);
						    			// Under an MSP licence the site comes from the request
						    			// parameter. Otherwise it comes from the linked PR, so
						    			// non-PR units (request 0) get no location row.
						    			if(ServiceDeskUtil.getInstance().isMSPLicense())
						    		    {
						    		      if (!resrcType.equals("Consumable") && !isSWLicense)
						    		      {
						    		        String siteId = request.getParameter("siteId");
						    		        if ((siteId != null) && (!"null".equals(siteId)))
						    		        {
						    		          resourceRow.set("SITEID", siteId);
						    		        }
						    		        Row resLoc = new Row("ResourceLocation");
						    		        // The location row is keyed by the new resource row's
						    		        // RESOURCEID so the two are persisted together.
						    		        resLoc.set("RESOURCEID", resourceRow.get("RESOURCEID"));
						    		        resLoc.set("LOCATION", "-");
						    		        resLoc.set("SITEID", siteId);
						    		        tempPlDO.addRow(resLoc);
						    		      }
						    		    }
						    			 else if(!"Consumable".equals(resrcType) && requestDetails.get(requestId) != null && !isSWLicense){
							    				 Row resLoc = new Row("ResourceLocation");
									     		 resLoc.set("RESOURCEID", resourceRow.get("RESOURCEID"));
									     		 resLoc.set("LOCATION", "-");
									     		 resLoc.set("SITEID", requestDetails.get(requestId));
									     		 tempPlDO.addRow(resLoc);
							    		 }
						    			Long swwarrantyExpiry=null;
						    			if(component!=null && vendorID!=null)
						    			{
						    				Criteria compVendorCriteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), component, 0);
						    				compVendorCriteria.and(new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorID, 0));
						    				DataObject compVendorDO = DataAccessUtil.getInstance().get("ComponentVendor", compVendorCriteria);
						    				if(compVendorDO.containsTable("ComponentVendor"))
						    				{
						    					Row row = compVendorDO.getFirstRow("ComponentVendor");
						    					java.lang.Long warrYears = (java.lang.Long)row.get("WARRANTYPERIODYRS");
						    					java.lang.Long warrMonths = (java.lang.Long)row.get("WARRANTYPERIODMTHS");
						    					if(warrYears==null){
						    						warrYears = 0L;
						    					}
						    					if(warrMonths==null){
						    						warrMonths = 0L;
						    					}
						    					// Zero or missing warranty leaves the expiry null,
						    					// and the software license then also gets no
						    					// warranty expiry.
						    					if(warrYears==0 && warrMonths==0)
						    					{
						    						resourceRow.set("WARRANTYEXPIRY", null);
						    					}else{
						    					Calendar c1 = Calendar.getInstance(Locale.US);
						    		            c1.setTimeInMillis(dateReceived);
						    		            // Fields 1 and 2 are Calendar.YEAR and
						    		            // Calendar.MONTH. For example, receipt on 31 January
						    		            // plus one month lands on the last day of February.
						    		            c1.add(1, (int)warrYears.longValue());
						    		            c1.add(2, (int)warrMonths.longValue());
						    		            resourceRow.set("WARRANTYEXPIRY", c1.getTimeInMillis());
						    		            swwarrantyExpiry=new Long(c1.getTimeInMillis());
						    					}
						    				}	
						    			}
						    			Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
						    			resourceRow.set("RESOURCESTATEID", asStateId);
						    			//Adding default values for additional fields
		    				            HashMap<String, String> fieldMap = AssetUtil.getInstance().getDefaultValuesForAdditionalFields("Resource_Fields");
		    				            if(!fieldMap.isEmpty())
		    				            {
		    				                Row resourceFieldRow = new Row("Resource_Fields");
		    				                Set columns = fieldMap.keySet();
		    				                Iterator colIterator = columns.iterator();
		    				                int index = 0;
		    				                while(colIterator.hasNext())
		    				                {
		    				                    // The key column is set once, before the first
		    				                    // default value, so the row is keyed only when
		    				                    // defaults exist.
		    				                    if(index++==0){
		    				                        resourceFieldRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
		    				                    }
		    				                    String columnName = (String)colIterator.next();
		    				                    String value = fieldMap.get(columnName);
		    				                    resourceFieldRow.set(columnName, value );
		    				                }
		    				                daob.addRow(resourceFieldRow);
		    				            }
						    			if(isWorkstation || isServer){
						    				Row systemInfoRow = new Row("SystemInfo");
						    				systemInfoRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
						    				systemInfoRow.set("WORKSTATIONNAME", assetName);
						    				if(isServer)
						    					systemInfoRow.set("ISSERVER", true);
						    				systemInfoRow.set("ISMANUALLYUPDATED", true); 
						    				// Tags are consumed one per unit through serTagCnt, so
						    				// tag N goes to the Nth unit created in this pass.
						    				if(serTagArrayLength!= 0 && serTagCnt<serTagArrayLength)
						    					{
						    						systemInfoRow.set("SERVICETAG",serviceTagArray[serTagCnt]);
						    						//If barcode has to be added add row!
						    						 if(enableSerTagAsBarcode!=null && "on".equals(enableSerTagAsBarcode[0])){
						    							 Row barcodeRow = new Row("Barcodes"); 
						    							 barcodeRow.set("BARCODE", serviceTagArray[serTagCnt]); 
						    							 // The resource points at the new barcode row's
						    							 // generated id, so both rows must stay in the same
						    							 // data object.
						    							 resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID")); 
						    							 daob.addRow(barcodeRow);
						    						 }
						    						 Long scannedWSId = getScannedWsIdForServiceTag(serviceTagArray[serTagCnt]);
						    						 //Keep conflicting service tags with the scanned workstation to reconcile later
						    						 if(existingSerTagVector.contains(serviceTagArray[serTagCnt].toUpperCase()) && AssetUtil.getInstance().isValidServiceTag(serviceTagArray[serTagCnt]) && scannedWSId != null)
						    						 {
						    							 existingSerTagWS.put(serviceTagArray[serTagCnt],scannedWSId);
						    						 }
						    						 serTagCnt++;
						    					}
						    				daob.addRow(systemInfoRow);
						    				
						    				//Adding default values for additional fields
		    				                HashMap<String, String> wsFieldMap = AssetUtil.getInstance().getDefaultValuesForAdditionalFields("Workstation_Fields");
		    				                if(!wsFieldMap.isEmpty())
		    				                {
		    				                    Row wsFieldRow = new Row("Workstation_Fields");
		    				                    Set columns = wsFieldMap.keySet();
		    				                    Iterator colIterator = columns.iterator();
		    				                    int index = 0;
		    				                    while(colIterator.hasNext())
		    				                    {
		    				                        if(index++==0){
		    				                            wsFieldRow.set("WORKSTATIONID", resourceRow.get("RESOURCEID"));
		    				                        }
		    				                        String columnName = (String)colIterator.next();
		    				                        String value = wsFieldMap.get(columnName);
		    				                        wsFieldRow.set(columnName, value );
		    				                    }
		    				                    daob.addRow(wsFieldRow);
		    				                } 
						    			}
						    			if(isSWLicense){	
								    		String typeOfLicense = request.getParameter("typeOfLicense_"+ poItemExtId+"_"+requestId);
								    		if("standard".equals(typeOfLicense)){
								    			String[] licenseType = (String[])((String [])map.get("licenseType_"+ poItemExtId+"_"+requestId));
								    			String[] licenseOption = (String[])((String [])map.get("licenseOption_"+ poItemExtId+"_"+requestId));
								    			String[] noOfIns = (String[])((String [])map.get("licenseCount_"+ poItemExtId+"_"+requestId));
								    		//kept warrantyExpiry,site,vendor
								    			if(noOfIns[0]!= null && !"".equals(noOfIns[0])){
								    				String licType = null;
								    				if(licenseType!=null){
								    					licType = licenseType[0];
								    				}
								    				String licOption = null;
								    				if(licenseOption!=null){
								    					licOption = licenseOption[0];
								    				}
							    					SoftwareUtil sutil = new SoftwareUtil();
							    					Long swId = sutil.getSoftwareId(compId);
								    				SoftwareLicenseForm f = new SoftwareLicenseForm();
										    		f.setComponentID(swId);
										    		f.setSite(requestDetails.get(requestId));
										    		if(licType!=null){
										    			f.setLicenseType(new Long(licType));
										    		}
										    		if(licOption!=null){
										    			f.setLicenseOption(new Long(licOption));
										    		}
										    		
										    		f.setVendorID(vendorID);
										    		f.setPurchaseDate(dateReceived.toString());
										    		f.setWarrentyExpiryDate(swwarrantyExpiry);
										    		Long noOfInstallations = null;
										    		// "Unlimited" installations are stored as a null
										    		// installation count, and users allowed stays null
										    		// as well.
										    		if("Unlimited".equals(noOfIns[0])){
										    		    f.setInstallationCount(null);
										    		}else{
										    			 noOfInstallations = new Long(noOfIns[0]);
										    			 f.setInstallationCount(noOfInstallations);
										    		}
										    		// One license record is created per received unit,
										    		// each with count 1 and the per-unit price.
										    		f.setLicenseCount(new Integer(1));
										    		f.setPurchaseCost(ServiceDeskUtil.getDouble2Dec(price));
										    		f.setLicenseKey(license[0]);
										    		f.setNoOfUsersAllowed(noOfInstallations);
										    		if(noOfInstallations!=null){
										    		    f.setCalLicenseCount(noOfInstallations);
										    		}
									    			new SoftwareRepository().getComponentDetails(swId);
									    			DataObject swLicTypeDetails = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(f.getLicenseType());
									    			String swInstallationType = null;
									    			if(swLicTypeDetails.containsTable("SoftwareInstallationTypes")){
									    				swInstallationType = (String)swLicTypeDetails.getFirstRow("SoftwareInstallationTypes").get("NAME");
									    			}
									    			String trackBy = null;
									    			if(swLicTypeDetails.containsTable("SoftwareComplianceTracking")){
									    				trackBy = (String)swLicTypeDetails.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
									    			}	
									    			f.setPurchaseLotId(plRow.get("PURCHASELOTID"));
									    			f.setPOCustomID(poCustomID);
									    			daob = new SoftwareLicenseFactory().addSoftwareLicense(f, false);
									    			tempPlDO.merge(daob);
								    			}
								    			else{
								    				continue;
								    			}
								    		}
								    		else if("upgrade".equals(typeOfLicense)){
								    			SoftwareUtil sutil = new SoftwareUtil();
				    					    	Long swId = sutil.getSoftwareId(compId);
								    			daob = addUpgradeLicenses(request,swId,requestId,poItemExtId,price,plRow.get("PURCHASELOTID"),poCustomID,tempPlDO,vendorID);
								    			// A null result from the upgrade step stops
								    			// receiving further units for this item/request
								    			// pass. The units created so far still count.
								    			if(daob==null){break;}
								    			tempPlDO.merge(daob);
								    		}
						    			}
						    			
						    			
				    		 			long currentTime = System.currentTimeMillis();
					    		 			Row asStateHisRow  = null;
				    		 			if(!isSWLicense){
				    		 				asStateHisRow  = new Row("ResourceStateHistory");
					   				 		asStateHisRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
					   				 		asStateHisRow.set("RESOURCESTATEID",asStateId);
					   				 		asStateHisRow.set("STARTTIME",new Long(currentTime));
					    		 			asStateHisRow.set("USERID",userID);
				    		 			}
					    		 		Row resourceCostRow = null;
					    		 		Row resourceToCostRow = null;
				    		 			if(!isSWLicense){
					    		 			resourceCostRow = new Row("ResourceCost");
					    		 			resourceCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
					    		 			resourceCostRow.set("RESOURCECOSTFACTORID",CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"));
					    		 			resourceCostRow.set("COST",ServiceDeskUtil.getDouble2Dec(price));
					    		 			resourceCostRow.set("DATE",new Long(currentTime));
					    		 			resourceToCostRow = new Row("ResourceToCost");
					    		 			resourceToCostRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			     				 			resourceToCostRow.set("PURCHASECOST", ServiceDeskUtil.getDouble2Dec(price));
			     				 			resourceToCostRow.set("CURRENTCOST", null);
			     				 			resourceToCostRow.set("OPERATIONALCOST", null);
			     				 			resourceToCostRow.set("TOTALCOST", ServiceDeskUtil.getDouble2Dec(price));
				    		 			}
					    		 		// Consumables and software licenses add no Resources, cost
					    		 		// or state-history rows, and get no CI. They are still
					    		 		// counted as received units.
					    		 		if(!resrcType.equals("Consumable") && !isSWLicense)
					    		 		{
						    		 		daob.addRow(resourceRow);
						    		 		daob.addRow(resourceCostRow);
						    		 		daob.addRow(asStateHisRow);
						    		 		daob.addRow(resourceToCostRow);
					    		 		}
					    		 		if(!resrcType.equals("Consumable") && !isSWLicense)
					    		 		{
					    		 			AddCIForm form = new AddCIForm();
					    		 			Row resourceRow1 = null;
					    		 			if(daob.containsTable("Resources")){
					    		 				resourceRow1 = daob.getFirstRow("Resources");
					    		 			}
					    		 			Long componentId = (Long)resourceRow1.get("COMPONENTID");
					    		 			SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
					    		 			String[] tabColumns = {"COMPONENTTYPEID"};
					    		 			// Resolves the CI type mapped to the component's type,
					    		 			// taking the hierarchy entry with CHILDLEVEL 1. If
					    		 			// nothing matches, the CI is added without a type id.
					    		 			Join j1 = new Join("ComponentDefinition","ComponentType",tabColumns,tabColumns,1);
					    		 			sq.addJoin(j1);
					    		 			String[] compTypes = {"MAPTO"};
					    		 			Join j2 = new Join("ComponentType","CIType",tabColumns,compTypes,1);
					    		 			sq.addJoin(j2);
					    		 			String[] ciTypes = {"TYPEID"};
					    		 			Join j3 = new Join("CIType","CITypeHierarchy",ciTypes,ciTypes,1);
					    		 			sq.addJoin(j3);
					    		 			Criteria wsCrit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
					    		 			wsCrit = wsCrit.and(new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"), 1, 0));
					    		 			sq.setCriteria(wsCrit);
					    		 			sq.addSelectColumn(new Column("CIType", "*"));
					    		 			DataObject ciDO = DataAccessUtil.getInstance().get(sq);
					    		 			String resourceName = (String)resourceRow1.get("RESOURCENAME");
					    		 			form.setCiName(resourceName);
					    		 			Long resourceId = (Long)resourceRow1.get("RESOURCEID");
					    		 			if(!ciDO.isEmpty()){
					    		 				Row ciTypeRow = ciDO.getFirstRow("CIType");
					    		 				String ciTableName = (String)ciTypeRow.get("TABLENAME");
					    		 				Long ciTypeId = (Long) ciTypeRow.get("TYPEID");
					    		 				form.setCiTypeId(ciTypeId.toString());
					    		 			}
					    		 			daob = CMDBUtil.getInstance().handleAddCI(form,daob);
					    		 			tempPlDO.merge(daob);
					    		 		}
			            			}
			            			actualReceivedQuantity += 1;
			        			}	
			            		//For Services and Others categories the received quantity may be fractional
			            		if(("Services".equals(itemCategory)|| "Others".equals(itemCategory)) && actualReceivedQuantity == Math.ceil(receiveQuantity)){
			            			actualReceivedQuantity = receiveQuantity;
			            		}
			            		// The lot row is re-read from tempPlDO after the merges above so
			            		// the update applies to the row that data object holds.
			            		plRow = tempPlDO.getFirstRow("PurchaseLot");
								if(partialReceivedQuan == null){
									totalQuanReceived = actualReceivedQuantity;
								}
								else{
									totalQuanReceived = actualReceivedQuantity+partialReceivedQuan;
								}
								if(requestId!=0 && isUpdatePRItemReceiveQuantity){
									logger.log(Level.INFO,"prItemActualReceiveQuantity >>>> "+prItemActualReceiveQuantity);
									logger.log(Level.INFO,"itemsReceivedForRequests >>>> "+itemsReceivedForRequests);
									itemsReceivedForRequests.put(requestId+"_"+poItemName, prItemActualReceiveQuantity);
									logger.log(Level.INFO,"itemsReceivedForRequests >>>> "+itemsReceivedForRequests);
			            		}	
							if(totalQuanReceived < quantityOrdered)
			    			{
			    				logger.log(Level.INFO," isPOReceived [ totalQuanReceived < quanOrdered ] ");
			    				logger.log(Level.INFO," totalQuanReceived = "+totalQuanReceived);
			    				logger.log(Level.INFO," quanOrdered = "+quantityOrdered);
			    				logger.log(Level.INFO," actualReceivedQuantity = "+actualReceivedQuantity);
			    				
			    			}
			            	logger.log(Level.INFO,">>>> ACTUALRECEIVEDQUANTITY ACTUALRECEIVEDQUANTITY    >>>>>>>  "+actualReceivedQuantity);
		            	}  
	             }
	             if(actualReceivedQuantity > 0)
	             {
		            logger.log(Level.INFO,">>>> actualReceivedQuantity should be greate than 0 :::  >>>>>>>  "+totalQuanReceived);
					plRow.set("DATERECEIVED",dateReceived);
					// The lot keeps the cumulative total, while PurchaseLotExt records only this
					// receipt. For example, 3 earlier plus 2 now gives lot 5 and ext 2.
					plRow.set("QUANTITYRECEIVED",new Double(totalQuanReceived));
	            	tempPlDO.updateRow(plRow);
	 				Row purchaseLotExtRow = new Row("PurchaseLotExt");
	 				purchaseLotExtRow.set("PURCHASELOTID", plRow.get("PURCHASELOTID"));
	 				purchaseLotExtRow.set("PURCHASEORDERITEMID", plRow.get("PURCHASEORDERITEMID"));
	 				purchaseLotExtRow.set("DATERECEIVED",dateReceived);
	 				purchaseLotExtRow.set("QUANTITYRECEIVED",new Double(actualReceivedQuantity));
					tempPlDO.addRow(purchaseLotExtRow);
					plDO.merge(tempPlDO);
					//Do History update
						Vector history_objs = new Vector(1);
						POHistory history = new POHistory();
						history.relativeColumn = "PURCHASEORDERITEMID";
						history.relativeColumnValue = poItemName;
						history.columnName = "QUANTITYRECEIVED";
							// The history entry records the ordered quantity as the previous value
							// and this receipt's quantity as the current value.
							history.prev_value = format(quantityOrdered,2,2);
						history.current_value = format(actualReceivedQuantity,2,2);
						history.operation="U";
						history_objs.add(history);
						new PurchaseFactory("PurchaseOrder").updateHistoryInformation(new Long(poID),userID,null,history_objs,dateReceived,"");
					isItemsReceived = Boolean.TRUE;
					// Adds this receipt to each linked request's RECEIVED column. Keys with no
					// matching requested_items row are passed over.
					if(requestIds[0]!=0 && itemsReceivedForRequests.size()>0){
						String[] itemRequest = null;
						String itemName = null;
						Long requestId = null;
						Double quantityReceived = 0.0;
						Criteria criteria = null;
						for(Iterator prdetails = itemsReceivedForRequests.keySet().iterator(); prdetails.hasNext();){
							// Item names may contain "_", so split only at the first one
							itemRequest = ((String)prdetails.next()).split("_", 2);
							requestId = Long.valueOf(itemRequest[0]);
							itemName = itemRequest[1];
							// Rebuilds the original key from both parts to read the quantity back.
							quantityReceived = itemsReceivedForRequests.get(itemRequest[0]+"_"+itemRequest[1]);
							criteria = new Criteria(Column.getColumn("requested_items", "REQUESTID"), requestId, 0);
							criteria = criteria.and(Column.getColumn("requested_items", "ITEMNAME"), itemName, 0);
							Row rowObj = prDO.getRow("requested_items", criteria);
							if(rowObj!=null)
							{
								quantityReceived = quantityReceived +((Double)rowObj.get("RECEIVED")).doubleValue();
								rowObj.set("RECEIVED", quantityReceived.doubleValue());
								prDO.updateRow(rowObj);
							}
						}
						poDO.merge(prDO);
					}
					poDO.merge(plDO);
	             }
			}
		// Request comments are written before the single update, so they commit with the receipt.
		updatePRComments(poDO,requestIds);
		poDO = ResourcesUtil.getInstance().update(poDO);
		ResourcesUtil.getInstance().getUserTransaction().commit();
		// Full or partial receipt is decided from the stored lots after commit, across all items
		// of the PO, not just the ones in this request.
		isPOReceived = getPOReceivedStatus(Long.valueOf(poID)); 	
		Long statusID = null;
		// The status, comments and PO/PR notifications change only when at least one unit was
		// actually received. Otherwise statusID stays null.
		if(isItemsReceived){
			// If all the items in a PO are received
			if(isPOReceived)
			{
				statusID = new PurchaseRepository().getStatusID("Items Received");
			}
			// If a PO is partially received
			else
			{
				statusID = new PurchaseRepository().getStatusID("Partially Received");
				poRow.set("ISOVERDUENOTIFIED",Boolean.FALSE);	
			}
		poRow = poDO.getFirstRow("PurchaseOrder");
		poRow.set("STATUSID",statusID);
		if(isPOReceived)
			poRow.set("COMMENTS",System.currentTimeMillis()+":::"+"ae.purchase.order.listview.tooltip.received.state");
		else
			poRow.set("COMMENTS",System.currentTimeMillis()+":::"+"ae.purchase.order.listview.tooltip.partiallyreceived.state");
		poRow.set("RECEIVEDDATE", Long.valueOf(System.currentTimeMillis()));
		}
		// This update runs after the commit, so it is not part of the receive transaction.
		poDO.updateRow(poRow);
		poDO = ResourcesUtil.getInstance().update(poDO);
		if(isPOReceived)
		sendNotificationToAssociatedTechnicians("Items Received", Long.valueOf(poID),"");
		else
		sendNotificationToAssociatedTechnicians("Partially Received", Long.valueOf(poID),"");
		if(statusID !=null)
		{
			sendNotificationToPOUsers(statusID,userID,Long.valueOf(poID));
			if(receivedRequestIds.size() >0)
			{
				for(Long requestId : receivedRequestIds)
				{
					sendNotificationToPRUsers(statusID,userID,requestId);
				}
			}
		}	
		new DepreciationUtil().depreciationCalculation(poDO);
		Row serviceRow = poDO.getFirstRow("PurchaseOrder");
		//Code to associate the Service tag with Workstation!
		if(existingSerTagWS != null && existingSerTagWS.size() > 0 ){
			    updatePOConflictWS(existingSerTagWS,(Long)serviceRow.get("PURCHASEORDERID"));
				request.setAttribute("openReconcileWindow", "true");
    			request.setAttribute("countOfConflictWS", existingSerTagWS.size());
		} 
	}
	catch(DataAccessException dae){
		// Database errors are mapped to readable messages by error code before rethrowing. The
		// generic catch below handles everything else.
		ServiceDeskUtil.rollback("Exception while rolling back transaction, receive all items from a PurchaseOrder.");
		logger.log(Level.SEVERE, " Exception while trying to receive all items from a PurchaseOrder.",dae);
		Hashtable ht = new Hashtable();
		ht.put("ER_NO_REFERENCED_ROW", "One of the value with which the PurchaseOrder generated depends on another Object which does not exist."+
										"  Hence cannot receive the items from this PurchaseOrder.");
		ht.put("ER_BAD_NULL_ERROR","One of the value for the receiving items from a PurchaseOrder which is mandatory is set as NULL."+
										"  Hence cannot receive the items from this PurchaseOrder.");
		ht.put("Default_Message", "Database exception while trying to receive the items from this PurchaseOrder.");
		sdUtil.handleException(dae.getErrorCode(), request, ht);
		throw new Exception("Error : "+dae.getMessage());
	}
	
	catch(Exception dae){
		ServiceDeskUtil.rollback("Exception while rolling back transaction, receive all items from a PurchaseOrder.");
		String fmessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.puchase.POAct.updateFail");
		logger.log(Level.SEVERE, fmessage,dae);
		ServiceDeskUtil.addFailureMessage(request, fmessage, true);
		throw new Exception("Error : "+dae.getMessage());
	}
	
	if(isLicenseViolated){
	    request.setAttribute( "license_failed" , "true" );	
    	// For example, 5 IT units asked for and 3 created gives "Failed to receive 2 Item(s)",
    	// with trailing ".0" removed from both counts.
    	double failedQuantity = totalReceivedQuantity -totalActualReceivedQuantity;
    	request.setAttribute("licensefailed" ,String.valueOf(failedQuantity).replaceAll("\\.0*$", "") );
    	request.setAttribute("totalCount" ,String.valueOf(totalReceivedQuantity).replaceAll("\\.0*$", "") );
    	request.setAttribute( "license_failed" , "true" );
    	return "Failed to receive "+String.valueOf(failedQuantity).replaceAll("\\.0*$", "")+" Item(s) as the Max Number of IT Assets exceeds the license!!!";
    	}
    if(!isPOReceived){
    	return "Partially Received";
    }	
    return "Items Received";
		
	}
}
