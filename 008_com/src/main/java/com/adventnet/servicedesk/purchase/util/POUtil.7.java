package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Purchase order persistence, including item reconciliation, custom PO numbering and approver
 * notification.
 */
public class POUtil{
	
	private static Logger logger=Logger.getLogger(POUtil.class.getName());
	
	/**
	 * Creates a PO when module is "add_new_po" or updates one for "update_po". Item rows are
	 * matched by name, then by serial number, and changes are recorded as history. Approval levels
	 * and notifications follow after the commit.
	 */
	public DataObject updatePurchaseOrder(String module,HttpServletRequest req,String po_id,Long loggedUser,PurchaseOrderForm form) throws Exception{
		
		// A PO whose linked purchase request was cancelled cannot be changed. This check throws
		// before any data is touched.
		if("add_new_po"!=module && new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(po_id))){
			throw new Exception(new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
		}
		
		SDResourceBundle bnd=new SDResourceBundle(req);
		Long poID=null;
		Long userId=loggedUser;
		PurchaseFactory purchaseFactory=new PurchaseFactory("PurchaseOrder");
		// A missing or non-numeric exchangeRate parameter throws before any data is read. Every
		// amount entered in the vendor currency is divided by this rate before it is stored.
		double exchangeRate = Double.parseDouble(req.getParameter("exchangeRate"));
		boolean isItemsDetailsUpdated = false;
		boolean isApprovalDetailsUpdated = false;
		boolean updateProductdetails=true;
		DataObject poDO=null;
		Vector history_objs=null;
		Row poRow=null;
		DataObject poVendorCurrencyDO = null;
		Row poVendorCurrencyRow = null;
		
		try{
    	        ServiceDeskUtil.getInstance();
                
				if("add_new_po"==module){
					poDO=ResourcesUtil.getInstance().constructDataObject();
					poRow=new Row("PurchaseOrder");
				}
				else{
					poVendorCurrencyDO = getPOVendorCurrencyDetails(Long.valueOf(po_id));
					poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
					poDO = getPurchaseOrderDO(new String[]{po_id});
					poRow=poDO.getFirstRow("PurchaseOrder");
					
					history_objs=new Vector();
					
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PONAME",form.getPurchaseOrderName(),poRow.get("PONAME"),"U");
					// A null column and an empty form field both become "-", so they are treated
					// as the same value.
					if((poRow.get("TERMS")==null) && ("".equals(form.getTerms()))){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TERMS","-","-","U");
					}
					else{
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TERMS",form.getTerms(),poRow.get("TERMS"),"U");
					}					
				    if((poRow.get("REMARKS")==null) && ("".equals(form.getRemarks()))){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REMARKS","-","-","U");
				    }
					else{
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REMARKS",form.getRemarks(),poRow.get("REMARKS"),"U");
					}
					if((poRow.get("SIGNAUTHORITY")==null) && ("".equals(form.getSigningAuthority()))){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SIGNAUTHORITY","-","-","U");
				    }
					else{
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SIGNAUTHORITY",form.getSigningAuthority(),poRow.get("SIGNAUTHORITY"),"U");
					}

					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REQUESTERID",form.getReqID(),poRow.get("REQUESTERID"),"U");
					// "-1" is treated as no selection for GL code, cost center and vendor, and it
					// clears the column.
					if((form.getGlcode()!=null)&&(!form.getGlcode().trim().equals("-1"))){
						String GLName = null;
						if(poRow.get("GLCODE") != null){
							GLName = getGLCodeName((Long)poRow.get("GLCODE"));
						}
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"GLCODE",getGLCodeName(Long.valueOf(form.getGlcode())),GLName,"U");
					}
					else if(((form.getGlcode()==null)||(form.getGlcode().trim().equals("-1")))&&(poRow.get("GLCODE")!=null)){
							purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"GLCODE",null,getGLCodeName((Long)poRow.get("GLCODE")),"U");
					}
					if((form.getCostcenter()!=null)&&(!form.getCostcenter().trim().equals("-1"))){
						String CostCenterName = null;
						if(poRow.get("COSTCENTER") != null){
							CostCenterName = getCostCenterName((Long)poRow.get("COSTCENTER"));
						}							
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"COSTCENTER",getCostCenterName(Long.valueOf(form.getCostcenter())),CostCenterName,"U");
					}
					else if(((form.getCostcenter()==null)||(form.getCostcenter().trim().equals("-1")))&&(poRow.get("COSTCENTER")!=null)){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"COSTCENTER",null,getCostCenterName((Long)poRow.get("COSTCENTER")),"D");
					}
					if((form.getVendor()!=null)&&(!form.getVendor().trim().equals("-1"))){						
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"VENDORID",form.getVendor(),poRow.get("VENDORID"),"U");
					}
					else if(((form.getVendor()==null)||(form.getVendor().trim().equals("-1")))&&(poRow.get("VENDORID")!=null)){			
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"VENDORID",null,poRow.get("VENDORID"),"D");
					}

					if((form.getRequiredBy()!=null)&&(!form.getRequiredBy().equals(""))){
						// History is written only when a stored date exists and its formatted
						// value differs from the submitted string.
						String requiredDate = ServiceDeskUtil.getInstance().convertLongToDate((Long)poRow.get("DATEREQUIRED"));
						if(requiredDate!=null && !requiredDate.equals(form.getRequiredBy())){						
							purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEREQUIRED",getDayEndTime(DateTime.dateInLong(form.getRequiredBy(),"yyyy-MM-dd")),poRow.get("DATEREQUIRED"),"U");
						}	
					}
					else if((form.getRequiredBy()==null)||(form.getRequiredBy().trim().equals(""))){						
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEREQUIRED",null,poRow.get("DATEREQUIRED"),"U");
					}

					if((form.getCreatedDate()!=null)&&(!form.getCreatedDate().equals(""))){
						String createdDate = ServiceDeskUtil.getInstance().convertLongToDate((Long)poRow.get("DATEORDERED"));
						if(createdDate!=null && !createdDate.equals(form.getCreatedDate())){						
							purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEORDERED",getDayEndTime(DateTime.dateInLong(form.getCreatedDate(),"yyyy-MM-dd")),poRow.get("DATEORDERED"),"U");
						}	
					}
					else if((form.getCreatedDate()==null)||(form.getCreatedDate().trim().equals(""))){						
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEORDERED",null,poRow.get("DATEORDERED"),"U");
					}
				}
		
				// When the PO is built from purchase requests, the vendor and cost center are not
				// taken from the form. They are set from the purchase request further down.
				if(form.getRequestIds()!= null&&("update_po".equals(module)||"add_new_po".equals(module))){
					updateProductdetails = false;
				}

				poRow.set("REQUESTERID",new Long(form.getReqID()));
				// The approval flag from the form is honoured only when approveCondition_1 is
				// posted. Otherwise approval is switched off.
				if(req.getParameter("approveCondition_1")!=null){
					poRow.set("ISAPPROVALENABLED",form.isPoApprovalEnabled());
				}
				else{	
					poRow.set("ISAPPROVALENABLED",Boolean.valueOf(false));
				}
				if(form.getVendor()!=null && !form.getVendor().trim().equals("-1") && updateProductdetails){				
					poRow.set("VENDORID",new Long(form.getVendor()));
				}
				
				// Dates from the form use yyyy-MM-dd and are stored as the end of that day.
				if(form.getRequiredBy()!=null && !form.getRequiredBy().equals("")){		
					Long requiredTime=getDayEndTime(DateTime.dateInLong(form.getRequiredBy(),"yyyy-MM-dd"));
					poRow.set("DATEREQUIRED",new Long(requiredTime.longValue()));
				}
				
				if(form.getCreatedDate()!=null && !form.getCreatedDate().equals("")){
					Long createdTime=getDayEndTime((DateTime.dateInLong(form.getCreatedDate(),"yyyy-MM-dd")));
					poRow.set("DATEORDERED",new Long(createdTime.longValue()));
				}

				boolean isPOExchangeRateChanged = false;
				Double new_poExchangeRate = 0.0;
				Double old_poExchangeRate = 0.0;
				if("update_po"==module){
					String shipCost = form.getShippingcost();
					if(shipCost!=null){
						// The previous values come from the POVendorCurrency row, which is in the
						// vendor currency, while the PO row itself holds the converted amounts.
						Double prevValueDbl = (Double)poVendorCurrencyRow.get("SHIPPINGPRICE");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SHIPPINGPRICE",shipCost,preValStr,"U");
					}

					String priceAdjust = form.getPriceadjustment();
					if(priceAdjust!=null){
						Double prevValueDbl = (Double)poVendorCurrencyRow.get("PRICEADJUST");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PRICEADJUST",priceAdjust,preValStr,"U");
					}
					String totalVal = form.getTotalvalue();
					if(totalVal!=null){
						Double prevValueDbl = (Double)poVendorCurrencyRow.get("TOTALPRICE");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);

						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TOTALPRICE",totalVal,preValStr,"U");
					}

					String addTaxRate = form.getAddtaxrate();
					if(addTaxRate!=null){
						Double prevValueDbl = (Double)poRow.get("ADDITIONALTAXPERCENT");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"ADDITIONALTAXPERCENT",addTaxRate,preValStr,"U");
						poRow.set("ADDITIONALTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(addTaxRate)));
					}
					String salesTaxRate = form.getTaxrate();
					if(salesTaxRate!=null){
						Double prevValueDbl = (Double)poRow.get("SALESTAXPERCENT");
						String preValStr = ServiceDeskUtil.getDouble2DecStr(prevValueDbl);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SALESTAXPERCENT",salesTaxRate,preValStr,"U");
						poRow.set("SALESTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(salesTaxRate)));
					}

					// The rate change is detected with Double.equals on the stored and submitted
					// values. A change is recorded in history and later triggers the resource cost
					// recalculation.
					old_poExchangeRate = (Double)poVendorCurrencyRow.get("EXCHANGERATE");
					new_poExchangeRate = new Double(req.getParameter("exchangeRate"));
					logger.log(Level.INFO,":: old_poExchangeRate ::> "+old_poExchangeRate);
					logger.log(Level.INFO,":: new_poExchangeRate ::> "+new_poExchangeRate);
					if(!old_poExchangeRate.equals(new_poExchangeRate)){
						isPOExchangeRateChanged = true;
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"EXCHANGERATE",new_poExchangeRate,old_poExchangeRate,"U");
					}
				}

				// Shipping of 100.0 at rate 2.0 is stored as 50.0. A rate of 0.0 does not throw;
				// it stores Infinity, or NaN for an amount of 0.
				if(form.getShippingcost() != null && !"".equals(form.getShippingcost())){
					poRow.set("SHIPPINGPRICE", new Double((Double.parseDouble(form.getShippingcost()))/exchangeRate));	
				}
				if(form.getSalestax() != null && !"".equals(form.getSalestax())){
					poRow.set("ADDITIONALTAX", new Double(((Double.parseDouble(form.getSalestax()))/exchangeRate)));
				}
				if(form.getPriceadjustment() != null && !"".equals(form.getPriceadjustment())){
					poRow.set("PRICEADJUST", new Double(((Double.parseDouble(form.getPriceadjustment()))/exchangeRate)));
				}
				if(form.getTotalvalue() != null && !"".equals(form.getTotalvalue())){					
				    poRow.set("TOTALPRICE", new Double(((Double.parseDouble(form.getTotalvalue()))/exchangeRate)));
			    }

				poRow.set("SIGNAUTHORITY", form.getSigningAuthority());

			    if(form.getDiscountvalue() != null && !"".equals(form.getDiscountvalue())){					
				    poRow.set("DISCOUNT", new Double(((Double.parseDouble(form.getDiscountvalue()))/exchangeRate)));
			    }
			    else{					
				    // An empty discount amount or percent is stored as 0 rather than left
				    // unchanged.
				    poRow.set("DISCOUNT",ServiceDeskUtil.getDouble2Dec(new Double("0.0")));
			    }
			    if(form.getDiscount() != null && !"".equals(form.getDiscount())){					
				    poRow.set("DISCOUNTPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(form.getDiscount())));
			    }
			    else{					
				    poRow.set("DISCOUNTPERCENT",ServiceDeskUtil.getDouble2Dec(new Double("0.0")));
			    }
			    if(form.getTaxratevalue() != null && !"".equals(form.getTaxratevalue())){					
				    poRow.set("SALESTAX", new Double(((Double.parseDouble(form.getTaxratevalue()))/exchangeRate)));
			    }
				// These two assignments overwrite the tax percents set in the update block. Both
				// form values must be numeric strings, and a null throws NullPointerException,
				// which fails the save.
				poRow.set("SALESTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(form.getTaxrate())));
				poRow.set("ADDITIONALTAXPERCENT",ServiceDeskUtil.getDouble2Dec(new Double(form.getAddtaxrate())));
				if("add_new_po"==module){
					poRow.set("OWNERID",userId);
					// COMMENTS stores the user id and a resource key separated by ":::".
					poRow.set("COMMENTS",loggedUser+":::ae.purchase.order.listview.tooltip.open.state");   //Sets Initial Status
				}
				if((form.getGlcode() != null)&&(!form.getGlcode().trim().equals("-1")))
					poRow.set("GLCODE", new Long(form.getGlcode()));
				else
					poRow.set("GLCODE",null);
					
				if(updateProductdetails){
					if((form.getCostcenter() != null)&&(!form.getCostcenter().trim().equals("-1")))
						poRow.set("COSTCENTER", new Long(form.getCostcenter()));
					else
						poRow.set("COSTCENTER",null);
				}
				poRow.set("REMARKS",form.getRemarks());

				String shipto=form.getShippingAddress();
				if(shipto!=null){
					if("update_po"==module){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SHIPTO",shipto,poRow.get("SHIPTO"),"U");
					}
					poRow.set("SHIPTO", shipto);
				}
				String billTo=form.getBillingAddress();
				if(billTo!=null){
					if("update_po"==module){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"BILLTO",billTo,poRow.get("BILLTO"),"U");
					}
					poRow.set("BILLTO", billTo);
				}
				String poCustomID=form.getPurchaseOrderID();
				if("update_po"==module){
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"POCUSTOMID",poCustomID,poRow.get("POCUSTOMID"),"U");
				}
				poRow.set("POCUSTOMID", poCustomID);
				poRow.set("PONAME", form.getPurchaseOrderName());
				poRow.set("INCLUDESHIPPING", new Boolean(getDefaultTaxShipping()));
				poRow.set("TERMS",form.getTerms());
				
				if("update_po"==module){
					poDO.updateRow(poRow);
				}
				else {
					poDO.addRow(poRow);
				}
				// Every exception from here to the commit reaches the catch below, which rolls
				// back and rethrows.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// poItems must be present; a missing parameter throws NullPointerException.
				String[] poItems = req.getParameterValues("poItems");
				int itemRowCount=poItems.length;				
				HashMap old_item_details=null;
				HashMap old_price_details=null;
				HashMap old_taxrate_details=null;
				HashMap old_partno_details=null;
				HashMap old_description_details=null;
				HashMap old_itemcategory_details=null;
                HashMap old_itemSerialNum_details = null;
				HashMap old_itemReceivedQuantity_details =null;
				DataObject product_dobj=null;

				// The old item maps are keyed by ITEMNAME and keep database order. If two stored
				// items share a name, the later row overwrites the earlier one in every map.
				if("update_po"==module){
					old_item_details=new LinkedHashMap();
					old_price_details=new LinkedHashMap();
					old_taxrate_details=new LinkedHashMap();
					old_partno_details=new LinkedHashMap();
					old_description_details=new LinkedHashMap();
					old_itemcategory_details=new LinkedHashMap();
					old_itemSerialNum_details = new LinkedHashMap();
					old_itemReceivedQuantity_details = new LinkedHashMap();
					product_dobj=getPurchaseOrderItemDetails(Long.valueOf(po_id));
					Iterator rows=product_dobj.getRows("PurchaseOrderItem");
					Row row=null;

					Row plRow;
					while(rows.hasNext()){
						row = (Row)rows.next();
						old_item_details.put((String)row.get("ITEMNAME"),(row.get("QUANTITYORDERED")).toString());
						old_price_details.put((String)row.get("ITEMNAME"),(row.get("PRICE")).toString());
						old_taxrate_details.put((String)row.get("ITEMNAME"),(row.get("TAXRATE")).toString());
						old_partno_details.put((String)row.get("ITEMNAME"),(String)row.get("PARTNO"));
						old_description_details.put((String)row.get("ITEMNAME"),(String)row.get("DESCRIPTION"));
						old_itemcategory_details.put((String)row.get("ITEMNAME"),(row.get("CATEGORYID")).toString());
						// SERIALNO and CATEGORYID are read with toString, so a stored item with a
						// null in either column throws here.
						old_itemSerialNum_details.put((String)row.get("ITEMNAME"),(row.get("SERIALNO")).toString());
						
						// Received quantities are only known when PurchaseLot rows were loaded.
						// Without them the received-quantity check below is skipped.
						if(product_dobj.containsTable("PurchaseLot")){
							plRow = product_dobj.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),QueryConstants.EQUAL));
							if(plRow != null){
								old_itemReceivedQuantity_details.put((String)row.get("ITEMNAME"),(plRow.get("QUANTITYRECEIVED")).toString());
							}
						}
					}
					int oldItemsDetailsLength = old_item_details.size();
					// A change in item count alone is enough to count as an item update.
					if(itemRowCount != oldItemsDetailsLength){
						isItemsDetailsUpdated=true;
					}
				}
				
				Map<String,Double> priceDetails = null;
				Map<String,Double> taxDetails = null;
				Map<String,String> itemDesc = null;
				Map<String,String> itemPartNum = null;
				Map<String,Long> itemSerialNum = null;
				
				// These maps exist only for a PO built from purchase requests. They carry the
				// submitted price, tax, description, part number and serial number by item name,
				// to be applied to the request's items.
				if(form.getRequestIds()!=null){
					priceDetails = new LinkedHashMap();
					taxDetails = new LinkedHashMap();
					itemDesc = new LinkedHashMap();
					itemPartNum = new LinkedHashMap();
					itemSerialNum = new LinkedHashMap();
				}
				if("add_new_po".equals(module)||"update_po"==module){

					for(int i=0;i<itemRowCount;i++){
						// Each poItems entry holds 14 fields separated by "_,": category,
						// component type, component, asset description, service, service
						// description, other item, other description, part number, price, tax
						// rate, quantity, amount and serial number. String.split drops trailing
						// empty fields, so an entry with an empty serial number has fewer parts,
						// and reading it throws ArrayIndexOutOfBoundsException.
						String[] tmp=poItems[i].split("_,");
						
						String itemCategory=tmp[0];
						String componentType=tmp[1];
						String componentName=tmp[2];
						String assetDescription=tmp[3];
						String serviceName=tmp[4];
						String serviceDescription=tmp[5];
						String otherItem=tmp[6];
						String otherDescription=tmp[7];
						String itemPartNo=tmp[8];
						String itemPrice = tmp[9];
						String itemTaxRate = tmp[10];
						String itemQuantity = tmp[11];
						String itemAmount = tmp[12];
                        String itemSerialNo = tmp[13];
						String itemName=null;
						
						if("Assets".equals(itemCategory)){
							itemName=componentName;
							if(form.getRequestIds()!=null){
								itemDesc.put(itemName,assetDescription);
							}
						} else if("Services".equals(itemCategory)){
							itemName=serviceName;
							if(form.getRequestIds()!=null){
								itemDesc.put(itemName,serviceDescription);
							}
						} else if("Others".equals(itemCategory)){
							itemName=otherItem;
							if(form.getRequestIds()!=null){
								itemDesc.put(itemName,otherDescription);
							}
						}
						if(form.getRequestIds()!=null){
							priceDetails.put(itemName,ServiceDeskUtil.getDouble2Dec(new Double(itemPrice)));
							taxDetails.put(itemName,ServiceDeskUtil.getDouble2Dec(new Double(itemTaxRate)));
							itemPartNum.put(itemName,itemPartNo);
                            itemSerialNum.put(itemName, Long.valueOf(itemSerialNo));
						}
						if(old_item_details!=null){
							if(old_item_details.containsKey(itemName)){
								String quantity_ordered=(String)old_item_details.get(itemName);
								String old_price=(String)old_price_details.get(itemName);
								String old_taxrate=(String)old_taxrate_details.get(itemName);
								logger.log(Level.INFO,"newItemQuan :--> "+itemQuantity+"  quantity_ordered :--> "+quantity_ordered+"  newItemPrice :--> "+itemPrice+"  old_price :--> "+old_price+"  newItemTaxRate :--> "+itemTaxRate+"  old_taxrate :--> "+old_taxrate);
								// Quantity, price and tax rate are compared as exact doubles. Any
								// difference rewrites the row and marks the items as updated,
								// which feeds the reapproval decision.
								if((Double.parseDouble(itemQuantity))!=Double.parseDouble(quantity_ordered) || (Double.parseDouble(itemPrice))!=Double.parseDouble(old_price) || (Double.parseDouble(itemTaxRate))!=Double.parseDouble(old_taxrate)){
									if(old_itemReceivedQuantity_details != null && old_itemReceivedQuantity_details.containsKey(itemName)){
										logger.log(Level.INFO,"receivedQuantity :--> "+old_itemReceivedQuantity_details.get(itemName));
										// Rule: the ordered quantity may not drop below what was
										// already received. With 5 received, changing the order to
										// 3 throws, and the transaction is rolled back.
										if(Double.parseDouble((String)old_itemReceivedQuantity_details.get(itemName))>Double.parseDouble(itemQuantity)){
											throw new Exception(bnd.getString("sdp.purchase.partialpo.orderedquan.errmsg"));
										}
									}
									logger.log(Level.INFO,"######:: Item Details Updated Need to go for Reapproval ::######");				
									Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","ITEMNAME"),itemName,QueryConstants.EQUAL);
									Row row=product_dobj.getRow("PurchaseOrderItem",c);
									row.set("PRICE",ServiceDeskUtil.getDouble2Dec(new Double(itemPrice)));
									row.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
									row.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(new Double(itemTaxRate)));
									product_dobj.updateRow(row);
									poDO.merge(product_dobj);
									if((Double.parseDouble(itemQuantity))!=Double.parseDouble(quantity_ordered)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"QUANTITYORDERED",ServiceDeskUtil.getDouble2DecStr(Double.parseDouble(itemQuantity)),ServiceDeskUtil.getDouble2DecStr(Double.parseDouble(quantity_ordered)),"U");
									}
									if((Double.parseDouble(itemPrice))!=Double.parseDouble(old_price)){
										String preValStr = ServiceDeskUtil.getDouble2DecStr(new Double(old_price));
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"PRICE",ServiceDeskUtil.getDouble2DecStr(new Double(itemPrice)),preValStr,"U");
									}
									if((Double.parseDouble(itemTaxRate))!=Double.parseDouble(old_taxrate)){
										String preValStr = ServiceDeskUtil.getDouble2DecStr(new Double(old_taxrate));
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"TAXRATE",ServiceDeskUtil.getDouble2DecStr(new Double(itemTaxRate)),preValStr,"U");
									}
									isItemsDetailsUpdated=true;
								}
								
								
								String old_partno=(String)old_partno_details.get(itemName);
								String old_description=(String)old_description_details.get(itemName);
								String old_itemCategory=(String)old_itemcategory_details.get(itemName);
                                String old_itemSerialNo = (String)old_itemSerialNum_details.get(itemName);
								
								logger.log(Level.INFO , "old_partno :--> "+old_partno + "  old_description :--> "+old_description + "  old_itemCategory :--> "+old_itemCategory + " old_itemSerialNo :-->"+ old_itemSerialNo + "  new_assetDescription :--> "+assetDescription + "  new_serviceDescription :--> "+serviceDescription + "  new_otherDescription :--> "+otherDescription +"  new_itemPartNo :--> "+itemPartNo + " new_serialNo :--> "+itemSerialNo);

                                // This second check covers serial number, part number and
                                // description. The description is compared against the field that
                                // matches the stored category, not the newly submitted category.
                                if((!old_itemSerialNo.equals(itemSerialNo))||
								   (((old_partno!=null) && (!old_partno.equals(itemPartNo)))) || 
                                   (((old_description!=null) && "Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) && 
								    (!old_description.equals(assetDescription))) || 
                                   (((old_description!=null) && "Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) && 
								    (!old_description.equals(serviceDescription))) || 
                                   (((old_description!=null) && "Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) && 
								   (!old_description.equals(otherDescription)))){
									Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","ITEMNAME"),itemName,QueryConstants.EQUAL);
									Row row=product_dobj.getRow("PurchaseOrderItem",c);
									if("Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))){
										row.set("DESCRIPTION", assetDescription);
									} else if("Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))){
										row.set("DESCRIPTION", serviceDescription);
									}else if("Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))){
										row.set("DESCRIPTION", otherDescription);
									}
									if(!old_partno.equals(itemPartNo)) {
									    row.set("PARTNO",itemPartNo);
									}
                                    if(!old_itemSerialNo.equals(itemSerialNo)) {
                                        row.set("SERIALNO",Long.valueOf(itemSerialNo));
                                    }
									product_dobj.updateRow(row);
									poDO.merge(product_dobj);
									if("Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(assetDescription)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",assetDescription,old_description,"U");
									}
									else if("Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(serviceDescription)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",serviceDescription,old_description,"U");
									}
									else if("Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(otherDescription)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",otherDescription,old_description,"U");
									}
									if(!old_partno.equals(itemPartNo)){
										purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"PARTNO",itemPartNo,old_partno,"U");
									}
                                    if(!old_itemSerialNo.equals(itemSerialNo)){
                                        purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"SERIALNO",itemSerialNo,old_itemSerialNo,"U");
                                    }
								}
								//item is still on the order, so it must not be deleted below
								old_item_details.remove(itemName);
							}else{
                                //unknown item name: replace the item with the same serial number, or add it as a new item
                                Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","SERIALNO"),Long.valueOf(itemSerialNo),QueryConstants.EQUAL);
				// Matching by serial number renames the existing row in place, so it keeps its
				// PURCHASEORDERITEMID. History records this as a delete of the old name plus a
				// create of the new one.
				Row row=product_dobj.getRow("PurchaseOrderItem",c);
                String oldItemName = null;
                if(row != null){
                  oldItemName = (String)row.get("ITEMNAME");
								}
                // With no row for this serial number, or one whose name already equals this
                // item's, a new row is added instead.
                if(oldItemName != null && !itemName.equals(oldItemName)){
                // Only the id column for the new category is filled and the others are cleared, so
                // the row never points at both a component and a service.
                row.set("CATEGORYID",getPurchaseCategoryId(itemCategory));
                               if("Assets".equals(itemCategory)){
									row.set("ITEMNAME",componentName);
									Long componentId=CommonAssetUtil.getInstance().getComponentID(componentName);
									if(componentId == null){
									    throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
									}
									row.set("COMPONENTID",componentId);
									row.set("COMPONENTTYPEID",Long.valueOf(componentType));
									row.set("DESCRIPTION", assetDescription);
									row.set("SERVICEINFOID",null);
								}
								else if("Services".equals(itemCategory)){
									row.set("ITEMNAME",serviceName);
									Long serviceInfoId=VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
									if(serviceInfoId == null){
									    throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
									}
									row.set("SERVICEINFOID",serviceInfoId);
									row.set("DESCRIPTION", serviceDescription);
									row.set("COMPONENTID",null);
									row.set("COMPONENTTYPEID",null);
								}
								else if("Others".equals(itemCategory)){
									row.set("ITEMNAME",otherItem);
									row.set("DESCRIPTION", otherDescription);
									row.set("COMPONENTID",null);
									row.set("COMPONENTTYPEID",null);
									row.set("SERVICEINFOID",null);
								}
								row.set("PARTNO",itemPartNo);
								row.set("PRICE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
								row.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
								row.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
								product_dobj.updateRow(row);
								poDO.merge(product_dobj);
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",null,oldItemName,"D");
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",itemName,null,"C");
								isItemsDetailsUpdated=true;
								// Removing the old name keeps the renamed row out of the deletion
								// pass that runs after the loop.
								old_item_details.remove(oldItemName);
                                }else{
                                    Row newRow = new Row("PurchaseOrderItem");
                                    newRow.set("SERIALNO",Long.valueOf(itemSerialNo));
				    newRow.set("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
                                    newRow.set("CATEGORYID",getPurchaseCategoryId(itemCategory));
                                    if("Assets".equals(itemCategory)){
										newRow.set("ITEMNAME",componentName);
                                        Long componentId=CommonAssetUtil.getInstance().getComponentID(componentName);
                                        if(componentId == null){
                                            throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
										}
                                        newRow.set("COMPONENTID",componentId);
                                        newRow.set("COMPONENTTYPEID",Long.valueOf(componentType));
                                        newRow.set("DESCRIPTION", assetDescription);
									} else if("Services".equals(itemCategory)){
										newRow.set("ITEMNAME",serviceName);
                                        Long serviceInfoId=VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
                                        if(serviceInfoId == null){
                                            throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
										}
                                        newRow.set("SERVICEINFOID",serviceInfoId);
                                        newRow.set("DESCRIPTION", serviceDescription);
									} else if("Others".equals(itemCategory)){
										newRow.set("ITEMNAME",otherItem);
										newRow.set("DESCRIPTION", otherDescription);
                                    }
                                    newRow.set("PARTNO",itemPartNo);
                                    newRow.set("PRICE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
                                    newRow.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
                                    newRow.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
                                    poDO.addRow(newRow);
                                    purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",itemName,null,"C");
                                    isItemsDetailsUpdated=true;
                                }
							}
						}else if(form.getRequestIds()==null){
							Row newRow=new Row("PurchaseOrderItem");
                            newRow.set("SERIALNO",Long.valueOf(itemSerialNo));
							newRow.set("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
							newRow.set("CATEGORYID",getPurchaseCategoryId(itemCategory));
							if("Assets".equals(itemCategory)){
								newRow.set("ITEMNAME",componentName);
								Long componentId=CommonAssetUtil.getInstance().getComponentID(componentName);
								if(componentId == null){
									throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
								}
								newRow.set("COMPONENTID",componentId);
								newRow.set("COMPONENTTYPEID",Long.valueOf(componentType));
								newRow.set("DESCRIPTION", assetDescription);
							} else if("Services".equals(itemCategory)){
								newRow.set("ITEMNAME",serviceName);
								Long serviceInfoId=VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
								if(serviceInfoId == null){
									throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message",new String[] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
								}
								newRow.set("SERVICEINFOID",serviceInfoId);
								newRow.set("DESCRIPTION", serviceDescription);
							} else if("Others".equals(itemCategory)){
								newRow.set("ITEMNAME",otherItem);
								newRow.set("DESCRIPTION", otherDescription);
							}
							newRow.set("PARTNO",itemPartNo);
							newRow.set("PRICE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
							newRow.set("TAXRATE",ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
							newRow.set("QUANTITYORDERED",Double.valueOf(itemQuantity));
							poDO.addRow(newRow);
						}
					}
				}
				DataObject prDO=null;
				// A cost center on the purchase request overrides the form's choice. Without one,
				// the form value is used, and "-1" clears the column.
				if(("update_po".equals(module)||"add_new_po"==module) && form.getRequestIds()!= null){
					prDO=new PurchaseRepository().getProducts(form.getRequestIds());					
					if(prDO.containsTable("PurchaseRequest")){
						Long costCenterId = (Long)prDO.getFirstRow("PurchaseRequest").get("COSTCENTERID");
						if(costCenterId!=null){
							poRow.set("COSTCENTER",costCenterId);
						}
						else{
							if((form.getCostcenter() != null)&&(!form.getCostcenter().trim().equals("-1")))
								poRow.set("COSTCENTER", new Long(form.getCostcenter()));
							else
								poRow.set("COSTCENTER",null);
						}
					}
				}
				// A new PO from purchase requests takes its vendor and items from the first
				// request row. A null vendor or no requested_items throws, and everything is
				// rolled back.
				if("add_new_po"==module && form.getRequestIds()!= null){		
					Long vendorId=null;
					if(prDO.containsTable("PurchaseRequest")){
						vendorId=(Long)prDO.getFirstRow("PurchaseRequest").get("VENDORID");
						poRow.set("VENDORID",vendorId);
					}
					if(vendorId!=null && prDO.containsTable("requested_items")){
						Row prRow=null;
						Iterator it=prDO.getRows("requested_items");
						while(it.hasNext()){
							prRow=(Row)it.next();
							Row newRow=new Row("PurchaseOrderItem");
							Long prItemCategoryId=(Long)prRow.get("CATEGORYID");
							String prItemCategory=getPurchaseCategory(prItemCategoryId);							
							// Submitted details are looked up by the request item's name. A name
							// not present in poItems yields null for that column.
							newRow.set("SERIALNO",itemSerialNum.get((String)prRow.get("ITEMNAME")));
				newRow.set("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
							newRow.set("CATEGORYID",prItemCategoryId);
							newRow.set("ITEMNAME", prRow.get("ITEMNAME"));
							newRow.set("DESCRIPTION", itemDesc.get((String)prRow.get("ITEMNAME")));
							newRow.set("PARTNO",itemPartNum.get((String)prRow.get("ITEMNAME")));
							newRow.set("PRICE",priceDetails.get((String)prRow.get("ITEMNAME")));
							Double getTaxRate = taxDetails.get((String)prRow.get("ITEMNAME"));
							// The conditional has type double, so a missing tax rate is stored as
							// the Double 0.0.
							newRow.set("TAXRATE",getTaxRate==null? 0 : getTaxRate);
							// The quantity comes from the purchase request, not from the submitted
							// entry.
							newRow.set("QUANTITYORDERED",prRow.get("QUANTITY"));
				if("Assets".equals(prItemCategory)){
					newRow.set("COMPONENTID",prRow.get("COMPONENTID"));
					newRow.set("COMPONENTTYPEID",prRow.get("COMPONENTTYPEID"));
				}
				else if("Services".equals(prItemCategory)){
					newRow.set("SERVICEINFOID",prRow.get("SERVICEINFOID"));
				}
							poDO.addRow(newRow);
						}
					}else{
					   throw new Exception("No items available for the PR #"+form.getRequestIds()[0]);
				   }
				}
				// Names still left in old_item_details were not submitted again. They are deleted
				// from the database directly by PO id and item name and logged with "D".
				if(old_item_details!=null && old_item_details.size()>0){
					Iterator it=old_item_details.keySet().iterator();
					while(it.hasNext()){
						String oldItemName=(String)it.next();
						Criteria c=new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),poRow.get("PURCHASEORDERID"),QueryConstants.EQUAL);
						c=c.and(new Criteria(Column.getColumn("PurchaseOrderItem","ITEMNAME"),oldItemName,QueryConstants.EQUAL));
						ResourcesUtil.getInstance().delete(c);
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",null,oldItemName,"D");
					}
				}

				Long openStatusId=new PurchaseRepository().getStatusID("Open");
				
				if("add_new_po".equals(module)){					
					poRow.set("STATUSID",openStatusId);
					poRow.set("COMMENTS", loggedUser+":::ae.purchase.order.listview.tooltip.open.state");
				}
				DataObject pcvDO=DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
				// CUSTOMPOID holds the next custom PO number to hand out. This block keeps it
				// ahead of every numeric POCUSTOMID, and a POCUSTOMID of "-" skips the whole step.
				if(pcvDO.containsTable("PurchaseConfigValue") && !"-".equals(form.getPurchaseOrderID())){
					Row pcvRow=pcvDO.getFirstRow("PurchaseConfigValue");
					long custId=-1;
					if("add_new_po"==module){
						logger.log(Level.INFO,"Operation = add_new_po");
						try{
							// For a new PO the counter becomes the entered number plus one. If the
							// entered number is below the counter, the PO takes the counter's
							// value instead. For example, counter 120 and entered 100 gives the PO
							// 120 and the counter 121, while entered 130 gives a counter of 131.
							custId=Long.parseLong(poCustomID)+1;							
							if(Long.parseLong(poCustomID)<(Long)pcvRow.get("CUSTOMPOID")){
								logger.log(Level.INFO,"POCustomId value is less than in PURCHASECONFIGVALUE.CUSTOMPOID, So setting the POCustomId value from PURCHASECONFIGVALUE.CUSTOMPOID");
								poRow.set("POCUSTOMID",pcvRow.get("CUSTOMPOID"));
								poDO.updateRow(poRow);
								custId=(Long)pcvRow.get("CUSTOMPOID")+1;								
							}							
						}catch(Exception e){
							// A POCUSTOMID that does not parse as a long still uses up one counter
							// value, so 120 becomes 121.
							logger.log(Level.INFO,"POCustomId contains alpha numeric value, So need to increase the value by one in PURCHASECONFIGVALUE.CUSTOMPOID");
							custId=(Long)pcvRow.get("CUSTOMPOID")+1;
							e.printStackTrace();
						}
						pcvRow.set("CUSTOMPOID",Long.valueOf(custId));
						pcvDO.updateRow(pcvRow);
						ResourcesUtil.getInstance().update(pcvDO);						
					}
					else{						
						logger.log(Level.INFO,"Operation = update_po");
						try{
							// On update the counter only moves forward. With counter 120, entering
							// 125 makes it 126, entering 110 leaves it alone, and a non-numeric id
							// changes nothing.
							if(Long.parseLong(poCustomID)>=(Long)pcvRow.get("CUSTOMPOID")){
								logger.log(Level.INFO,"User set POCustomId value higher than in PURCHASECONFIGVALUE.CUSTOMPOID, So going to increase the value in PURCHASECONFIGVALUE.CUSTOMPOID");
								custId=Long.parseLong(poCustomID)+1;								
								pcvRow.set("CUSTOMPOID",Long.valueOf(custId));
								pcvDO.updateRow(pcvRow);
								ResourcesUtil.getInstance().update(pcvDO);								
							}	
						}catch(Exception e){
							logger.log(Level.INFO,"POCustomId contains alpha numeric value, So no need to do any operation in PURCHASECONFIGVALUE table.");
						}
					}
				}

				if("update_po"==module){
                    // Custom field and vendor currency rows are deleted and then rebuilt from the
                    // form in the next two calls, so nothing stale survives an update.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),po_id,QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"),po_id,QueryConstants.EQUAL));
				}				
				addAdditionalFields(form,poRow,poDO,exchangeRate);                                
				addPOVendorCurrencyDetails(poDO,poRow,req,form);

				if("update_po"==module){
					ResourcesUtil.getInstance().update(poDO);
					logger.log(Level.INFO,":: isPOExchangeRateChanged ::> "+isPOExchangeRateChanged);
					if(isPOExchangeRateChanged){
						// This runs after the PO update, so the recalculated costs use the newly
						// stored rate.
						updateResourceCostWithCurrentExchangeRate(Long.valueOf(po_id),new_poExchangeRate,isPOExchangeRateChanged);
					}
				}
				else{
					poDO = ResourcesUtil.getInstance().add(poDO);
				}			
				ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch(Exception ex){
			ServiceDeskUtil.rollback("Exception while rolling back transaction, add new PurchaseOrder.");
			throw ex;
		}
		Row potRow=null;
		try{
				// The PO is already committed at this point. Approval levels are handled
				// afterwards, and the collected update history is passed along with them.
				isApprovalDetailsUpdated=addApprovalLevel(module,req,loggedUser,form,poDO,isItemsDetailsUpdated,history_objs);
				potRow=null;
				String message=null;
				String notify=null;
		}catch(Exception ex){
				ServiceDeskUtil.rollback("Exception while add approval level of a PurchaseOrder.");
				throw ex;
		}
		// Failures from here on are only logged. The saved PO is still returned.
		try{
   				potRow=poDO.getFirstRow("PurchaseOrder");
   				poID=(Long)poRow.get("PURCHASEORDERID");
   				
   				ServiceDeskUtil.getInstance().updateRecentItemsList(poID, "PurchaseOrder", userId);
   				if("add_new_po"==module){   					
   					Vector pohobjs=new Vector(1);
					POHistory poh=new POHistory();
					poh.columnName="PURCHASEORDERID";
					poh.current_value=poID.toString();
					poh.operation="C";
					pohobjs.add(poh);
					// Only a new PO gets a creation history entry here.
					purchaseFactory.updateHistoryInformation(poID,userId,(Long)null,pohobjs,new Long(System.currentTimeMillis()),"");
				}
				
		        // Only first-level approvers are notified. Their mail ids are joined with commas,
		        // so three ids give a string with two commas.
		        if(req.getParameter("notifyToApprover")!=null){
		   			Long approvalLevel=1L;
		   			ArrayList mailIds=getPOApproverMailIDs(poID,approvalLevel);
			    	getPOApproverInfo(poID,approvalLevel);
			    	if(mailIds.size()>0){
			    		String notifyto=null;
			    		int size=mailIds.size();
			    		for(int i=0;i<size;i++){
			      			if(notifyto==null){
			        			notifyto=mailIds.get(i).toString();
			      			}else{
			        			notifyto=notifyto+","+mailIds.get(i).toString();
			      			}
			    		}
			    		String poDesc = bnd.getString("sdp.purchase.update.desc",new Object[]{poRow.get("POCUSTOMID"),getRequesterName(loggedUser)});
		    			if("add_new_po".equals(module)){
				    		poDesc = bnd.getString("sdp.purchase.added.desc",new Object[]{poRow.get("POCUSTOMID"),getRequesterName(loggedUser)});
				    	}
			    		POUtil putil=new POUtil();
			    		String protocol=req.getScheme();
	                    String webUrl=ServiceDeskUtil.getInstance().getSDWebUrl();
			    		// For an update, approvers are only notified when the approval details
			    		// changed. For a new PO they are always notified, using the current status
			    		// name.
			    		if(("update_po"==module)&&(isApprovalDetailsUpdated)){
				    		// "$" is escaped because replaceAll treats its pattern as a regular
				    		// expression. The $Link placeholder becomes the view URL built from
				    		// the request scheme and the configured web URL.
				    		sendTOApprove(poID,"Pending Approval",req,loggedUser,poDesc,notifyto,NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",(putil.getPurchaseOrderDetails(new Long(poID.longValue()))))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID),req.getScheme(),true,approvalLevel,null);
				    	}
			    		if("add_new_po".equals(module)){
				    		sendTOApprove(poID,getStatusName((Long)poRow.get("STATUSID")),req,loggedUser,poDesc,notifyto,NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",(putil.getPurchaseOrderDetails(new Long(poID.longValue()))))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID),req.getScheme(),true,approvalLevel,null);
				    	}	
					}
				}
		}catch(Exception srilExp){
			logger.log(Level.SEVERE, "Exception while setting recent item list",srilExp);  
		}
		return poDO;
	}
}
