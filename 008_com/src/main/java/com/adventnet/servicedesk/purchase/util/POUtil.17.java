package com.adventnet.servicedesk.purchase.util;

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
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class POUtil {
    /**
     * Collects the stored service tags, upper-cased, of SystemInfo rows whose tag is among the
     * given ones and whose resource meets the PURCHASELOTID condition below. Stored tags that fail
     * isValidServiceTag are dropped. Returns an empty vector when nothing matches.
     */
    private Vector getAllExistingSerTagsReceivedFromPO(String[] serTagArray) throws Exception {
        Vector existingSerTagVector = new Vector<>();
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));

        String wSId[] = { "WORKSTATIONID" };
        String resId[] = { "RESOURCEID" };
        Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
        sqImpl.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), null, 1);

        criteria = criteria.and(Column.getColumn("SystemInfo", "SERVICETAG"), serTagArray, 8,
            false);
        sqImpl.setCriteria(criteria);

        DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);
        if (sysInfoDO.containsTable("SystemInfo")) {
            Iterator itr = sysInfoDO.getRows("SystemInfo");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                String serviceTag = (String)row.get("SERVICETAG");
                if (AssetUtil.getInstance().isValidServiceTag(serviceTag)) {
                    // Upper-casing here lets callers match without regard to case, as long as they
                    // upper-case their side too.
                    existingSerTagVector.add(serviceTag.toUpperCase());
                }
            }
        }
        return existingSerTagVector;

    }

    /**
     * Splits a comma list and returns each entry whose upper-cased form is already stored. Only
     * the whole string is trimmed, so " abc" is matched with its leading space. An entry listed
     * twice is reported twice, and the original casing is returned.
     */
    public Vector getAllDuplicateSerTags(String serTags) throws Exception {
        serTags = serTags.trim();
        String[] serTagArray = serTags.split(",");
        Vector duplicateSerTags = new Vector<>();
        Vector allExistingSerTagVector = getAllExistingSerTagsReceivedFromPO(serTagArray);
        for (int i = 0; i < serTagArray.length; i++) {
            if (allExistingSerTagVector.contains(serTagArray[i].toUpperCase())) {
                duplicateSerTags.add(serTagArray[i]);
            }
        }
        return duplicateSerTags;
    }

    /**
     * Keys are service tags and values are scanned workstation ids. For each key, the first
     * SystemInfo row found is paired with the scanned id in a POConflictWS row for this PO. All
     * rows go out in one update, and the update is skipped when nothing matched.
     */
    public void updatePOConflictWS(Hashtable existingSerTagWS, Long poId) throws Exception {

        Enumeration e = existingSerTagWS.keys();
        String key = null;
        Long value = null;
        DataObject sysDo = DataAccessUtil.getInstance().constructDataObject();
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            value = (Long)existingSerTagWS.get(key);
            // A fresh query per key, since both the tag and the scanned id go into the criteria.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), key,
                0, false);

            criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), value,
                1);

            sqImpl.setCriteria(criteria);

            DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

            if (sysInfoDO.containsTable("SystemInfo")) {
                Row row = sysInfoDO.getFirstRow("SystemInfo");
                Row wsRow = new Row("POConflictWS");
                wsRow.set("PURCHASEORDERID", poId);
                wsRow.set("RECEIVEDWSID", (Long)row.get("WORKSTATIONID"));
                wsRow.set("SCANNEDWSID", value);
                sysDo.addRow(wsRow);
            }
        }
        if (!sysDo.isEmpty()) {
            ResourcesUtil.getInstance().update(sysDo);
        }

    }

    /**
     * A blank tag gives null without querying. A null tag throws on trim(). If several rows match,
     * only the first row's id is used.
     */
    public Long getScannedWsIdForServiceTag(String serTag) throws Exception {
        Long wsId = null;
        if (!"".equals(serTag.trim())) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            String wSId[] = { "WORKSTATIONID" };
            String resId[] = { "RESOURCEID" };
            Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serTag,
                0, false);

            criteria = criteria.and(Column.getColumn("Resources", "PURCHASELOTID"), null, 0);

            sqImpl.setCriteria(criteria);
            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if (wsDO.containsTable("SystemInfo")) {
                Row row = wsDO.getFirstRow("SystemInfo");
                wsId = (Long)row.get("WORKSTATIONID");
            }
        }
        return wsId;
    }

    /**
     * Same lookup as getScannedWsIdForServiceTag, returning the name instead of the id.
     */
    public String getScannedWsNameForServiceTag(String serTag) throws Exception {
        String wsName = null;
        if (!"".equals(serTag.trim())) {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
            String wSId[] = { "WORKSTATIONID" };
            String resId[] = { "RESOURCEID" };
            Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
            sqImpl.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serTag,
                0, false);

            criteria = criteria.and(Column.getColumn("Resources", "PURCHASELOTID"), null, 0);

            sqImpl.setCriteria(criteria);
            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if (wsDO.containsTable("SystemInfo")) {
                Row row = wsDO.getFirstRow("SystemInfo");
                wsName = (String)row.get("WORKSTATIONNAME");
            }
        }
        return wsName;
    }

    /**
     * Returns a workstation name or one of three marker strings, checked in this order. The marker
     * "invalidServiceTag" is returned before any query runs. "alreadyReceivedFromPO" means some
     * workstation has the tag but the scanned lookup found none. "noExistence" means no
     * workstation has the tag.
     */
    public String fetchValidWsNameForServiceTag(String serviceTag) throws Exception {
        serviceTag = serviceTag.trim();
        if (!AssetUtil.getInstance().isValidServiceTag(serviceTag)) {
            return "invalidServiceTag";
        }

        String wsName = getScannedWsNameForServiceTag(serviceTag);
        if (wsName != null) return wsName;

        if (AssetUtil.getInstance().getWorkStationIdWithServiceTag(serviceTag) != null) {
            return "alreadyReceivedFromPO";
        }
        return "noExistence";
    }

    /**
     * Matches on the trimmed name. When names repeat, the first row's tag is returned, or null if
     * none match.
     */
    public String getSerTagForWSName(String wsName) throws Exception {
        String serTag = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), wsName.trim(),
            0, false);

        sqImpl.setCriteria(criteria);
        DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
        if (wsDO.containsTable("SystemInfo")) {
            Row row = wsDO.getFirstRow("SystemInfo");
            serTag = (String)row.get("SERVICETAG");
        }
        return serTag;
    }

    /**
     * Delegates to PurchaseRepository. The getNew* variants below read ApprovalStatusDefinition
     * directly instead.
     */
    public Long getPOApprovalStatusID(String statusName) throws Exception {
        return new PurchaseRepository().getPOApprovalStatusID(statusName);
    }
    public Long getNewPOApprovalStatusID(String statusName) throws Exception {
        return (Long)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition",
            new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName,
            0), "STATUSID");
    }

    public String getPOApprovalStatusName(Long statusId) throws Exception {
        return new PurchaseRepository().getPOApprovalStatusName(statusId);
    }
    
    public String getNewPOApprovalStatusName(Long statusId) throws Exception {
        return (String)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", 
            new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), statusId,
            0), "STATUSNAME");
    }

    /**
     * Alias rows that describe the PurchaseOrder_Fields columns, sorted by COLUMNNAME.
     */
    public DataObject getAdditionalFieldsInfo() throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"PurchaseOrder_Fields",0);
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), false));
		return DataAccessUtil.getInstance().get(sql);
    }
    
    /**
     * With no mail recipient, only the logged-in session user is checked for approval rights.
     */
    public void setPODetails(HttpServletRequest req, String poId, DataObject poDO, String mode) throws Exception {
    	setPODetails(req, poId, poDO, mode, null);
    }
    
    /**
     * Fills request attributes for showing or editing one PO. A caller-supplied poDO must hold the
     * same tables this query would load. POVendorCurrency is required, since its first row is read
     * without a null check.
     */
    public void setPODetails(HttpServletRequest req,String poId,DataObject poDO,String mode, Long mailRecepientId) throws Exception {
    	Long loggedUser = null;
    	if(poDO == null) { 
              // new Long(poId) throws NumberFormatException for a non-numeric id.
              SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));

              String columns[] = {"PURCHASEORDERID"};
              Join join = new Join("PurchaseOrder","POVendorCurrency",columns, columns, 1);
              sql.addJoin(join);

              Join prjoin = new Join("PurchaseOrder","PRPOAssociation",columns, columns, 1);
              sql.addJoin(prjoin);

              String requestId[] = {"REQUESTID"};
              // PRRequestedItems is joined under the alias "requested_items", and its select
              // column uses that alias.
              Join requestjoin = new Join("PRPOAssociation","PRRequestedItems",requestId,requestId,"PRPOAssociation","requested_items",1);
              sql.addJoin(requestjoin);

              Join approvalJoin = new Join("PurchaseOrder","Purchase_ApprovalLevel", new String[] {"PURCHASEORDERID"}, new String[] {"EntityID"}, 1);
              sql.addJoin(approvalJoin);

              sql.addSelectColumn(new Column("PurchaseOrder","*"));
              sql.addSelectColumn(new Column("POVendorCurrency","*"));
              sql.addSelectColumn(new Column("PRPOAssociation", "*"));
              sql.addSelectColumn(new Column("requested_items", "*"));
              sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));

              Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), new Long(poId), 0);
              sql.setCriteria(cri);
              poDO = DataAccessUtil.getInstance().get(sql);
      	}
        
    if(poDO.containsTable("PurchaseOrder")){

        Row poRow = poDO.getFirstRow("PurchaseOrder");

        Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");

        req.setAttribute("ExchangeRate",poVendorCurrencyRow.get("EXCHANGERATE"));

        String poCurrencyList[] = new String[4];

        Row row = new CurrencyUtil().getCurrencyDetails((Long)poVendorCurrencyRow.get("CURRENCYID"));
        poCurrencyList[0] = ((Long)row.get("CURRENCYID")).toString();
        poCurrencyList[1] = (String)row.get("CURRENCYNAME"); 
        poCurrencyList[2] = (String)row.get("CURRENCYCODE"); 
        poCurrencyList[3] = (String)row.get("CURRENCYSYMBOL"); 
        
        req.setAttribute("poCurrencyList",poCurrencyList);

        req.setAttribute("PURCHASEORDERID", poRow.get("PURCHASEORDERID"));

        req.setAttribute("CUSTOMPO", poRow.get("POCUSTOMID"));
        
        String poStatusName = getStatusName((Long)poRow.get("STATUSID"));
        
        // An Open PO with no approval-level rows is shown as Approved. The real status is kept in
        // PO_ORG_STATUS.
        if("Open".equals(poStatusName) && !poDO.containsTable("Purchase_ApprovalLevel")) {
        	req.setAttribute("PO_STATUS", "Approved");
        	req.setAttribute("PO_ORG_STATUS", poStatusName);
        }
        else {
        	req.setAttribute("PO_STATUS", poStatusName);
        }
        
        req.setAttribute("ISAPPROVALENABLED", (Boolean)poRow.get("ISAPPROVALENABLED"));

        Long createdBy = (Long) poRow.get("OWNERID");
        loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // Outside a session, for example when acting from a mail, the recipient stands in as the
        // user.
        if(loggedUser == null) {
            loggedUser = mailRecepientId;
        }
        if (canApprovePO(poId, loggedUser)){
            // The limit is checked against PurchaseOrder.TOTALPRICE. The displayed totalvalue
            // comes from POVendorCurrency instead. Both values are unboxed for the comparison, so
            // a null value throws.
            Double totalValue = (Double)poRow.get("TOTALPRICE");
            Double costLimit = POUtil.getApproverCostLimit(loggedUser);
            boolean hasLimit = false;
            //checking the user's limit only if he is the approver of atleast 1 level.
            req.setAttribute("LOGGED_USER_CAN_APPROVE", "true");
            // A cost limit of -1 means no limit. A limit equal to the total does not count as
            // exceeding it.
            if(costLimit != -1) {
                if (!(costLimit >= totalValue)) {   
                    req.setAttribute("APPROVER_EXCEEDS_LIMIT", "true");
                } else {
                    req.setAttribute("APPROVER_EXCEEDS_LIMIT", "false");
                }
            } else {
                req.setAttribute("APPROVER_EXCEEDS_LIMIT", "false");
            }            
        }        
        if (createdBy != null) {
            req.setAttribute("OWNER", getRequesterName(createdBy));
        } else {
            req.setAttribute("OWNER", "-");
        }
        
        req.setAttribute("PONAME", (poRow.get("PONAME") == null)?"":poRow.get("PONAME").toString());
        Object glcode = poRow.get("GLCODE");
        if (glcode != null) {
            // The value -1 means no GL code is set. View mode shows the looked-up entry keyed by
            // the id string; other modes pass the raw id on to the form.
            if (new Long(glcode.toString()).longValue() != -1L) {
                if ("view".equals(mode)) {
                    req.setAttribute("glcode", getGLCode(glcode.toString()).get(glcode.toString()));
                } else {
                    req.setAttribute("glcode", glcode.toString());
                }

            }
        }
       
        Object costcenter = poRow.get("COSTCENTER");
        if (costcenter != null) {
            // Same -1 rule as the GL code. Outside view mode the id is passed as a long.
            if (new Long(costcenter.toString()).longValue() != -1L) {
                if ("view".equals(mode)) {
                    req.setAttribute("costcenter", getCostCenter(costcenter.toString()).get(costcenter.toString()));
                } else {
                    req.setAttribute("costcenter", new Long(costcenter.toString()).longValue());
                }
            }
        }
        Long requesterId = (Long) poRow.get("REQUESTERID");
        if (requesterId != null) {
            req.setAttribute("reqName", getRequesterName(requesterId));
            req.setAttribute("reqID", requesterId);
        }
        
                        
        // Stored dates are epoch milliseconds, formatted in the JVM's default time zone. For
        // example, 86400000 gives 1970-01-02 in UTC.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        
        
        if (poRow.get("DATEREQUIRED") != null) {
            Date dt = new Date(((Long) poRow.get("DATEREQUIRED")).longValue());               
            req.setAttribute("DATEREQUIRED", sd.format(dt));          
        } else {
            req.setAttribute("DATEREQUIRED", "");
        }

        if (poRow.get("DATEORDERED") != null) {
            
            Date cDate = new Date(((Long) poRow.get("DATEORDERED")).longValue());
            req.setAttribute("CREATEDDATE", sd.format(cDate));
        }
        else {
            req.setAttribute("CREATEDDATE", "");
        }
        
        
        // A null discount counts as 0.0, so the subtraction below cannot throw on it.
        Double discount = (poVendorCurrencyRow.get("DISCOUNT") == null) ? new Double(0.0) : (Double) poVendorCurrencyRow.get("DISCOUNT");

        req.setAttribute("discountvalue",format(discount,2,2));

        Long vendorId = (Long) poRow.get("VENDORID");
        if (vendorId != null) {
            Hashtable vendor = ServiceDeskUtil.getInstance().getOrganizationDetails(vendorId);
           
            req.setAttribute("vendorId", vendorId);
            req.setAttribute("vendorName", checkEmptyValue(vendor.get("NAME")).toString());
            req.setAttribute("fax", checkEmptyValue(vendor.get("FAX")).toString());
            req.setAttribute("contactAddress", checkEmptyValue(getOrgAddress(vendor, "\n")).toString());
            req.setAttribute("phoneNumber", checkEmptyValue(vendor.get("LANDLINE")).toString());
            req.setAttribute("contactPerson", checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
            req.setAttribute("vendorEmailID", checkEmptyValue(vendor.get("EMAILID")).toString());
            
            // This call is expected to set the raw "subTotal" attribute. That value is read back
            // as a Double before being replaced with its formatted form. For example, a subtotal
            // of 150.0 and a discount of 20.0 give a totalitemvalue of 130.0.
            setPOSelectedProductInfo(Long.valueOf(poId), req, vendorId.toString());
            
            if(req.getAttribute("subTotal")!= null) {
                Double subTotal = (Double)req.getAttribute("subTotal");
                req.setAttribute("subTotal", format(subTotal, 2, 2));
                req.setAttribute("totalitemvalue", format(new Double(subTotal - discount), 2, 2));
            }
        }      
        String shipto = (String) poRow.get("SHIPTO");
        if (shipto != null) {
            req.setAttribute("shippingAddress", shipto);
        } else {
            req.setAttribute("shippingAddress", "-");
        }
        String billto = (String) poRow.get("BILLTO");
        if (billto != null) {
            req.setAttribute("billingAddress", billto);
        } else {
            req.setAttribute("billingAddress", "-");
        }
        req.setAttribute("remarks", (poRow.get("REMARKS") == null) ? "" : poRow.get("REMARKS").toString());
        req.setAttribute("signingAuthority", (poRow.get("SIGNAUTHORITY") == null) ? "" : poRow.get("SIGNAUTHORITY").toString());
        req.setAttribute("terms", (poRow.get("TERMS") == null) ? "" : poRow.get("TERMS").toString());
        // Null is shown as "0". A negative percent is shown as blank.
        if(poRow.get("DISCOUNTPERCENT") == null) {
            req.setAttribute("discount", "0");
        }
        else {
            Double disPercent = (Double)poRow.get("DISCOUNTPERCENT");
            if(disPercent < 0) {
                req.setAttribute("discount", "");
            }
            else {
                req.setAttribute("discount", disPercent.toString());
            }
        }
        
        req.setAttribute("shippingcost",format((Double)poVendorCurrencyRow.get("SHIPPINGPRICE"),2,2));
        req.setAttribute("taxratevalue", format((Double)poVendorCurrencyRow.get("SALESTAX"),2,2));
        req.setAttribute("taxrate",format((Double)poRow.get("SALESTAXPERCENT"),2,2));
        req.setAttribute("addtaxrate",format((Double)poRow.get("ADDITIONALTAXPERCENT"),2,2));
        req.setAttribute("salestax",format((Double)poVendorCurrencyRow.get("ADDITIONALTAX"),2,2));
        req.setAttribute("priceadjustment",format((Double)poVendorCurrencyRow.get("PRICEADJUST"),2,2));
        req.setAttribute("totalvalue",format((Double)poVendorCurrencyRow.get("TOTALPRICE"),2,2));

        getApproverList((Long)poRow.get("PURCHASEORDERID"), req);
        /* tax shipping setting */
        DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
        if (pcvDO.containsTable("PurchaseConfigValue")) {
            Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
            Boolean taxShipping = (Boolean)pcvRow.get("TAXSHIPPING");
            req.setAttribute("taxShipping", taxShipping);
        }     
        /* set attachment details */
        setAttachmentDetails(req,poRow.get("PURCHASEORDERID").toString());
    } else {
        // No PO row exists, so the page starts with approval enabled.
        req.setAttribute("ISAPPROVALENABLED", Boolean.TRUE);
    }
        // This runs even when no PO row exists. It needs poId to be numeric.
        if(poDO.containsTable("PRPOAssociation")) {
        	req.setAttribute("isPRCanceled", new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(poId)));
        }
        // Always runs, whether or not the PO was found.
        setApprovers(req);
    // Custom field values for this PO, kept in their own table.
    DataObject poadditionalDO = DataAccessUtil.getInstance().get("PurchaseOrder_Fields",new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poId,0));		
    if(poadditionalDO.containsTable("PurchaseOrder_Fields")){
    	Row poRow = poadditionalDO.getFirstRow("PurchaseOrder_Fields");
    	for(int i=1;i<=4;i++) {
    		req.setAttribute("long_UDF_LONG"+i,(poRow.get("UDF_LONG"+i) == null)?"":poRow.get("UDF_LONG"+i).toString());
    	}
    	for(int i=1;i<=4;i++) {
    		 // This formatter uses the default locale, unlike the Locale.US one above.
    		 req.setAttribute("date_UDF_DATE"+i, (poRow.get("UDF_DATE"+i) == null)?"":new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Long)poRow.get("UDF_DATE"+i)).longValue())));
    	}
        
    	for(int i=1;i<=4;i++) {
    		req.setAttribute("cost_UDF_COST"+i, new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2)); 
    	}
    	for(int i=1;i<=12;i++) {
    		req.setAttribute("text_UDF_CHAR"+i,(poRow.get("UDF_CHAR"+i) == null)?"": poRow.get("UDF_CHAR"+i).toString());
    	}
    	// These UDF_COST values overwrite the ones just set from PurchaseOrder_Fields, so the
    	// vendor-currency values win. Keep this loop last.
    	Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");
    	for(int i=1;i<=4;i++) {
    		req.setAttribute("cost_UDF_COST"+i, new POUtil().format((Double)poVendorCurrencyRow.get("UDF_COST"+i),2,2));
    	}
    }
    }
}
