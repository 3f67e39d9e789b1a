package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * The methods here collect additional cost and field values for purchase
 * orders, format numbers and postal addresses, and push purchase order item
 * details into either a web request or a template engine.
 */
public class POUtil {

/**
 * Returns signed cost aliases mapped to their POVendorCurrency values for one purchase order, in
 * the order the aliases were read.
 */
public HashMap getAdditionalCost(Long poId , Criteria addCriteria) throws Exception{

    HashMap addCosts = new LinkedHashMap();
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    
    sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields" , 0);
    if(addCriteria!=null){
     cri = cri.and(addCriteria);
    }
    sql.setCriteria(cri);
    
    DataObject dObj =  DataAccessUtil.getInstance().get(sql);
    if(dObj.containsTable("ColumnAliases")) {
        HashMap addColumns = new LinkedHashMap();
    	Iterator rows = dObj.getRows("ColumnAliases");
    	while(rows.hasNext()) {
            Row row = (Row)rows.next();
    		String alias = row.get("ALIASNAME").toString();
    		String config_json = (String)row.get("CONFIG_JSON");
    		JSONObject config = new JSONObject(config_json);
    		String field_type = config.get("OPERATION").toString();
    		// Only these two stored operation values are kept, and they are compared exactly as
    		// spelled.
    		if((field_type.equals("ADD") || field_type.equals("SUBSTRACT"))){
    			if(field_type.equals("ADD")){
    				alias = "+ "+alias;
    			}
    			if(field_type.equals("SUBSTRACT")){
    				alias = "- "+alias;
    			}
    			addColumns.put(row.get("COLUMNNAME"),alias);
    		}
    	}
        if(addColumns.size() > 0){
            sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));
            sql.addSelectColumn(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"));
            Iterator it = addColumns.keySet().iterator();
            while(it.hasNext()) {
                sql.addSelectColumn(Column.getColumn("POVendorCurrency",it.next().toString()));
            }
            cri = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId , 0);
            sql.setCriteria(cri);
            dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("POVendorCurrency")) {
            	rows = dObj.getRows("POVendorCurrency");
                // Only the first matching row is read. If no alias or row matches, the map stays
                // empty.
                if(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    it = addColumns.keySet().iterator();
                    while(it.hasNext()) {
                        Object udfcost = it.next();
                        // Keys carry the "+ " or "- " sign, and values are the raw unsigned column
                        // values. Two columns with the same signed alias collapse into one entry.
                        addCosts.put(addColumns.get(udfcost), row.get(udfcost.toString()));
                    }
                }
            }
        }
    }
    return addCosts;
}
/**
 * Same lookup as getAdditionalCost, but over every PurchaseOrder_Fields alias and reading from
 * PurchaseOrder_Fields.
 */
public HashMap getAdditionalFields(Long poId , Criteria addCriteria, Long accountId) throws Exception{

    HashMap additionalFields = new LinkedHashMap();
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    
    sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
    Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields" , 0);
    if(addCriteria!=null){
     cri = cri.and(addCriteria);
    }
    sql.setCriteria(cri);
    
    DataObject dObj =  DataAccessUtil.getInstance().get(sql);
    if(dObj.containsTable("ColumnAliases")) {
        HashMap addColumns = new LinkedHashMap();
    	Iterator rows = dObj.getRows("ColumnAliases");
        
    	while(rows.hasNext()) {
            Row row = (Row)rows.next();
    		String alias = row.get("ALIASNAME").toString();
    		row.get("FIELD_TYPE").toString();
			addColumns.put(row.get("COLUMNNAME"),alias);
    	}
        
        if(addColumns.size() > 0){
            sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"));
            Iterator it = addColumns.keySet().iterator();
            while(it.hasNext()) {
                sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields",it.next().toString()));
            }
            cri = new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poId , 0);
            sql.setCriteria(cri);
            dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj.containsTable("PurchaseOrder_Fields")) {
            	rows = dObj.getRows("PurchaseOrder_Fields");
                if(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    it = addColumns.keySet().iterator();
                    while(it.hasNext()) {
                        Object udfFields = it.next();
                        // Any column name containing UDF_DATE is treated as a Long date and
                        // formatted for the account.
                        if(udfFields.toString().indexOf("UDF_DATE") >=0 ){
                             additionalFields.put(addColumns.get(udfFields), ServiceDeskUtil.getDateAsString(accountId, (Long)row.get(udfFields.toString()),"N/A"));
                            }
                        else{
                             additionalFields.put(addColumns.get(udfFields), row.get(udfFields.toString()));
                            }
                    }
                }
            }
        }
    }
    return additionalFields;
}

public String format(Double d , int maxf , int minf){
    // A null value is formatted as zero.
    if(d == null) d = new Double(0);
    NumberFormat nf = NumberFormat.getInstance(Locale.US);
  	nf.setMaximumFractionDigits(maxf);
    nf.setMinimumFractionDigits(minf);
    // Locale.US fixes the decimal point as ".", and removing the grouping commas keeps the result
    // parseable. For example, 1234.5 with (2,2) gives "1,234.50" and then "1234.50".
    return nf.format(d).replaceAll(",", "");
}
private String encodeLines(String text){
    // The -1 limit keeps trailing empty lines, so "a\n\nb\n" becomes "a<br><br>b<br>". Each line
    // is encoded on its own so the inserted <br> tags stay markup.
    String[] lines = text.split("\n", -1);
    StringBuilder html = new StringBuilder();
    for(int i = 0; i < lines.length; i++){
        if(i > 0){
            html.append("<br>");
        }
        html.append(XSSEncoder.getInstance().encodeHTML(lines[i]));
    }
    return html.toString();
}
public Object checkEmptyValue(Object data){
    // Whitespace-only values become "-", and any other value is returned as given, untrimmed.
    if(data==null || data.toString().trim().equals("")){
	     data="-";
    }
	return data;
}

/**
 * Every present value must be a String, or the cast throws. Blank parts are skipped, and an
 * all-blank address yields "-".
 */
public String getOrgAddress(Hashtable hash,String sep){
	String address="";
	
	Object doorName=hash.get("DOOR_NO");
	if(doorName!=null && !((String)doorName).equals("")){
		address=(String)doorName;
	}
	Object street=hash.get("STREET");
	if(street!=null && !((String)street).equals("")){
        if(address.trim().equals("")){
		    address=(String)street;
        }else{
            address=address+sep+(String)street;
        }
	}
		
	Object landMark=hash.get("LANDMARK");
	if(landMark!=null && !((String)landMark).equals("")){
		if(address.trim().equals("")){
		    address=(String)landMark;
        }else{
            address=address+sep+(String)landMark;
        }
	}
		
	Object city=hash.get("CITY");
	if(city!=null && !((String)city).equals("")){
		if(address.trim().equals("")){
		    address=(String)city;
        }else{
            address=address+sep+(String)city;
        }
	}
		

	Object postalCode=hash.get("POSTALCODE");
	if(postalCode!=null && !((String)postalCode).equals("")){
		if(address.trim().equals("")){
		    address=(String)postalCode;
        }else{
            // The postal code is joined with " - " rather than sep. For example, door "12", street
            // "Main St", city "Springfield", code "12345" and sep ", " give "12, Main St,
            // Springfield - 12345".
            address=address+" - "+(String)postalCode;
        }
	}
	Object state=hash.get("STATE");
	if(state!=null && !((String)state).equals("")){
		if(address.trim().equals("")){
		    // A state that comes first is followed by a trailing sep.
		    address=state+sep;
        }else{
            address=address+sep+state;
        }
    }
			
	Object country=hash.get("COUNTRY");
	if(country!=null && !((String)country).equals("")){
		// Country is always preceded by sep, even when nothing came before it.
		address=address+sep+(String)country;
	}
	
	if(address.trim().equals("")){
		address="-";
	}
	
	return address;
	
}


/**
 * Fills either request attributes or template variables, depending on the runtime type of
 * response. Any other type is left untouched. Items come in ascending SERIALNO order.
 */
public void setPOSelectedProductInfo(Long poId, Object response, String vendorId ) throws Exception{

		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
        Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(c);

        String[] column11 = {"PURCHASEORDERITEMID"};
        Join join1 = new Join("PurchaseOrderItem","PurchaseLot", column11,column11, 1);
        sql.addJoin(join1);  
        String[] column12 = {"CATEGORYID"};
        Join join2 = new Join("PurchaseOrderItem","PurchaseCategory", column12,column12, 1);
        sql.addJoin(join2);

        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
        sql.addSelectColumn(Column.getColumn("PurchaseCategory", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"), true));
        DataObject poitemDO =	DataAccessUtil.getInstance().get(sql);
        String isAlreadyPartial = "false";
        if(poitemDO.containsTable("PurchaseOrderItem")) {
            Iterator rows = poitemDO.getRows("PurchaseOrderItem");
            String tmp_ids = null;
            if(response instanceof HttpServletRequest){
                HttpServletRequest req = (HttpServletRequest)response;
                HashMap selected_product = new LinkedHashMap();
                ItemList list=null;
                Row row=null;
                double subTotal = 0.0;
                while(rows.hasNext()){
            		 row = (Row)rows.next();

                    list = new ItemList();
            		 list.ID = row.get("ITEMNAME").toString();
                    list.serviceinfoid = row.get("SERVICEINFOID") != null?row.get("SERVICEINFOID").toString():"";
                    list.componentid = row.get("COMPONENTID") != null?row.get("COMPONENTID").toString():"";
                    list.componenttype = row.get("COMPONENTTYPEID") != null?AssetUtil.getInstance().getComponentTypeByName((Long)row.get("COMPONENTTYPEID")):"";
                    list.componenttypeid = row.get("COMPONENTTYPEID") != null?row.get("COMPONENTTYPEID").toString():"";

            		 list.description = row.get("DESCRIPTION")!=null? encodeLines(row.get("DESCRIPTION").toString()):"-";
            		 list.partno = row.get("PARTNO")!=null?row.get("PARTNO").toString():"-";
                     list.PRICE = new POUtil().format((Double)row.get("PRICE"),2,2).toString();
                     list.taxrate = new POUtil().format((Double)row.get("TAXRATE"),2,2).toString();
            		 // A zero quantity is shown as an empty string. A null quantity throws a
            		 // NullPointerException.
            		 list.QUANTITYORDERED = ((Double)row.get("QUANTITYORDERED")).doubleValue() != 0.0 ? row.get("QUANTITYORDERED").toString() : "";
                    
                    Row purCategory = poitemDO.getRow("PurchaseCategory", new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYID"), row.get("CATEGORYID"), 0));
                    if(purCategory != null){
                        list.category = purCategory.get("CATEGORYNAME").toString();
                    }
                    
                    Row purLot = poitemDO.getRow("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), row.get("PURCHASEORDERITEMID"), 0));
                    if(purLot != null)
                      {
                        list.quantityreceived = purLot.get("QUANTITYRECEIVED").toString();
                        // This becomes true once any item has a lot row and never resets.
                        isAlreadyPartial = "true";
                      }
                    else
                      {
                        list.quantityreceived = "0";
                      }
            		 // Items are keyed by ITEMNAME. A repeated name keeps its first position but
            		 // holds the later item, while both items still count in the subtotal.
            		 selected_product.put(list.ID, list);
        
                            Double quantityForCalculation = (Double) row.get("QUANTITYORDERED");
                            
                            // an unset quantity counts as one item in the subtotal
                            if(quantityForCalculation.doubleValue() == 0.0){
                                quantityForCalculation = 1.0;
                            }
        
                            // This uses the price as already rounded to two decimals by format(),
                            // which only parses back because format() drops grouping commas.
                            double itemTotal = quantityForCalculation * Double.valueOf(list.PRICE);
                            // Tax is a percentage on top of the line total. For example, quantity
                            // 2, price 10.00 and tax 5.00 give 20 + 1 = 21.
                            subTotal += itemTotal + (itemTotal * Double.parseDouble(list.taxrate) / 100);
                        
                }
                
                req.setAttribute("isAlreadyPartial" ,isAlreadyPartial);
                // The subtotal is stored unrounded.
                req.setAttribute("subTotal",new Double(subTotal));
               req.setAttribute("selected_vendorItems",selected_product);
            }
            else if(response instanceof JDynamiTe){
                JDynamiTe dynamiTe = (JDynamiTe) response;
                int i = 1;
                double subTotal = 0;
                double productPrice = 0;
                double productRate=0;
                double itemTotal=0;
                Double productOrdered = 0.0;
                while(rows.hasNext()){
            		Row row = (Row)rows.next();
                        dynamiTe.setVariable("INDEX",new Integer(i++).toString());
                        dynamiTe.setVariable("NAME",XSSEncoder.getInstance().encodeHTML((String)row.get("ITEMNAME")) );
                        dynamiTe.setVariable("DESCRIPTION",row.get("DESCRIPTION")!=null?XSSEncoder.getInstance().encodeHTML(row.get("DESCRIPTION").toString()):"_");
                        dynamiTe.setVariable("PARTNO",XSSEncoder.getInstance().encodeHTML((String)row.get("PARTNO")) );
                        
                        // Unlike the request branch, this uses the unrounded price, and a zero
                        // quantity adds nothing to the subtotal. A null PRICE, QUANTITYORDERED or
                        // TAXRATE throws a NullPointerException.
                        productPrice=Double.parseDouble(row.get("PRICE").toString());
                        productOrdered=Double.parseDouble(row.get("QUANTITYORDERED").toString());
                        itemTotal=productOrdered*productPrice;
                        
                        dynamiTe.setVariable("PRICE",new POUtil().format( new Double(productPrice) ,2,2));
                        // The pattern strips a decimal part made only of zeros, so "3.00" becomes
                        // "3", while "2.50" keeps its decimals.
                        dynamiTe.setVariable("QUANTITYORDERED",String.valueOf(format(productOrdered,2,2) ).replaceAll("\\.0*$", ""));
                        productRate=Double.parseDouble(row.get("TAXRATE").toString());
                        dynamiTe.setVariable("TOTALPRODUCTPRICE", new POUtil().format( new Double( itemTotal+((itemTotal*productRate)/100)) ,2,2));       		
                        dynamiTe.setVariable("TAXRATE", new POUtil().format( new Double( productRate) ,2,2));
            		 
                        // All variables for the row must be set before this call, since it renders
                        // the element with the current values.
                        dynamiTe.parseDynElem ("PRODUCT_DETAILS");
                        subTotal += (itemTotal+((itemTotal*productRate)/100));
                }
                
                // Double.toString is unformatted and switches to exponent form from 10^7 upward,
                // e.g. 12345678.9 gives "1.23456789E7". SUBTOTAL below is the rounded form.
                dynamiTe.setVariable("TMPSUBTOTAL",Double.toString(subTotal));
                dynamiTe.setVariable("SUBTOTAL",new POUtil().format( new Double( subTotal) ,2,2));
            }
        }

}

}
