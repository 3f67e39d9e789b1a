package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class POUtil {

	/**
	 * Builds the print-preview HTML for a purchase order: fills the template variables
	 * from the order, its vendor and the organization, then adds the i18n labels.
	 */
	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId,String htmlTmplPath,HashMap customparam,HttpServletRequest request, Long approvalLevel) throws Exception{
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		new POUtil();
		Long accountId = ServiceDeskUtil.getInstance().getUserId();
		DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(poId);
		// The order DataObject is reloaded by id only when the caller passes none. Vendor currency
		// details are always fetched by id.
		if(poDO == null){
			poDO = getPODataObject(poId);	
		}
		JDynamiTe dynamiTe = new JDynamiTe();

		dynamiTe.setInput(htmlTmplPath);
		Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
		
		Row poRow = null;
		boolean showApprovedTag = false;
		boolean isNotifyVendor = false;
		// A vendor notification suppresses every approved/rejected tag below.
		if(request !=null && request.getParameter("notifyTo") !=null && ("Vendor").equals(request.getParameter("notifyTo") )){
			isNotifyVendor =true;
		}
		if(poDO.containsTable("PurchaseOrder")){

			poRow = poDO.getFirstRow("PurchaseOrder");
			dynamiTe.setVariable("PURCHASEORDERID",poRow.get("PURCHASEORDERID").toString());
			dynamiTe.setVariable("POCUSTOMID",XSSEncoder.getInstance().encodeHTML((String)poRow.get("POCUSTOMID")));

			String postatus = new POUtil().getStatusName((Long)poRow.get("STATUSID"));
			
			dynamiTe.setVariable("PO_STATUS", postatus);
			// Approval tags appear only for internal copies (not vendor notifications) whose
			// status is one of these four. A rejected order hides the "approved by" label, and the
			// other three hide the "rejected by" label.
			if(!isNotifyVendor && ("Approved".equals(postatus) || "Rejected".equals(postatus) ||"Partially Received".equals(postatus) ||("Items Received").equals(postatus)) ){
				showApprovedTag = true;
				if("Rejected".equals(postatus)){
					customparam.put("HIDE_APPROVED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_APPROVED_BY_LABEL_END", "-->");
				}else{
					customparam.put("HIDE_REJECTED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_REJECTED_BY_LABEL_END", "-->");
				}
			}

			Date dt = new Date(((Long)poRow.get("DATEORDERED")).longValue());
			java.text.SimpleDateFormat sd = new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.US);
			String costcenter = "-";
			if(poRow.get("COSTCENTER") != null){
				String ccode = poRow.get("COSTCENTER").toString();
				costcenter = (String) getCostCenter(ccode).get(ccode);
			}
			String glcode = "-";
			if(poRow.get("GLCODE") != null){
				String glc = poRow.get("GLCODE").toString();
				glcode = (String) getGLCode(glc).get(glc);
			}
			dynamiTe.setVariable("REQUESTER_NAME", getRequesterName((Long)poRow.get("REQUESTERID")));
			getUserMailID(poRow.get("REQUESTERID").toString());
			String ownerMailId = null;
			Object owner = poRow.get("OWNERID");
			if(owner !=null){
			ownerMailId = getUserMailID(owner.toString());
			}
			// The recipient list is the owner's mail first, then approvers joined by commas. A
			// blank owner mail is replaced rather than prefixed, to avoid a leading comma.
			ArrayList mailIds = getPOApproverMailIDs(poId, approvalLevel);
			if(mailIds.size() > 0){
				String notifyto = null;
				int size = mailIds.size();
				for(int i=0;i<size;i++){
					if(notifyto == null){
						notifyto = mailIds.get(i).toString();
					}else{
						notifyto =  notifyto + "," + mailIds.get(i).toString();
					}
				}
				if(notifyto !=null){
					if(ownerMailId !=null && !ownerMailId.trim().equals("")){
						ownerMailId = ownerMailId +","+ notifyto;
					}else{
						ownerMailId =  notifyto;
					}
				}
			}
			if(ownerMailId !=null){
			dynamiTe.setVariable("PO_OWNER_MAILIDS", ownerMailId );
			}

			if(owner!=null)
				dynamiTe.setVariable("CREATEDBY",getRequesterName((Long)owner));		

			// A cost center or GL code lookup can yield null, which shows as "-" and as an empty
			// string respectively.
			dynamiTe.setVariable("COST_CENTER", (costcenter==null)?"-":XSSEncoder.getInstance().encodeHTML( costcenter ));		
			dynamiTe.setVariable("GLCODE",(glcode==null)?"":XSSEncoder.getInstance().encodeHTML(glcode));		
			dynamiTe.setVariable("POREQUESTID","-");
			Long vendorId = (Long) poRow.get("VENDORID");
			if(vendorId !=null){
				Hashtable vendor = sdUtil.getOrganizationDetails(vendorId);
				dynamiTe.setVariable("VENDOR_NAME",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("NAME"))));
				dynamiTe.setVariable("VENDOR_FAX",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("FAX"))));
				// HTML is encoded before newlines become <br>, so the inserted tags are not
				// escaped themselves.
				dynamiTe.setVariable("VENDOR_ADDRESS",XSSEncoder.getInstance().encodeHTML(( String)checkEmptyValue(getOrgAddress(vendor, "\n"))).replaceAll("\n", "<br>"));
				dynamiTe.setVariable("VENDOR_PHONE",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("LANDLINE"))));
				dynamiTe.setVariable("VENDOR_CONCAT",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("CONTACT_PERSON"))));
				dynamiTe.setVariable("VENDOR_EMAILID",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(vendor.get("EMAILID"))));
				setPOSelectedProductInfo(poId,dynamiTe,vendorId.toString());
			}
			// TMPSUBTOTAL must already hold a numeric string here, or parseDouble throws. NETTOTAL
			// is subtotal minus discount only, with shipping and taxes set separately; for
			// example, 1200.50 - 200 gives 1000.50.
			double netTotal = Double.parseDouble(dynamiTe.getVariable("TMPSUBTOTAL"));	
			// A missing discount counts as 0, so NETTOTAL equals the subtotal.
			double discount = Double.parseDouble( (poVendorCurrencyRow.get("DISCOUNT")==null)?"0":poVendorCurrencyRow.get("DISCOUNT").toString() );
			dynamiTe.setVariable("NETTOTAL", (new POUtil().format((new Double(netTotal - discount)),2,2)));
			dynamiTe.setVariable("REMARKS", (poRow.get("REMARKS")==null)?"" :
				XSSEncoder.getInstance().encodeHTML(poRow.get("REMARKS").toString()).replaceAll("\n", "<br>"));		
			dynamiTe.setVariable("TERMS", (poRow.get("TERMS")==null)?"" :
				XSSEncoder.getInstance().encodeHTML(poRow.get("TERMS").toString()).replaceAll("\n", "<br>"));		
			dynamiTe.setVariable("PONAME", (poRow.get("PONAME")==null)?"" : XSSEncoder.getInstance().encodeHTML(poRow.get("PONAME").toString()));		
			dynamiTe.setVariable("DISCOUNT", (new POUtil().format((new Double(discount)),2,2)));
			dynamiTe.setVariable("SHIPPINGPRICE", (new POUtil().format((new Double(( poVendorCurrencyRow.get("SHIPPINGPRICE")==null)?"0":poVendorCurrencyRow.get("SHIPPINGPRICE").toString())),2,2)));
			dynamiTe.setVariable("SALESTAX", (new POUtil().format((new Double(( poVendorCurrencyRow.get("SALESTAX")==null)?"0":poVendorCurrencyRow.get("SALESTAX").toString())),2,2)));
			dynamiTe.setVariable("ADDITIONALTAX", (new POUtil().format((new Double(( poVendorCurrencyRow.get("ADDITIONALTAX")==null)?"0":poVendorCurrencyRow.get("ADDITIONALTAX").toString())),2,2)));
			dynamiTe.setVariable("PRICEADJUST", (new POUtil().format((new Double(( poVendorCurrencyRow.get("PRICEADJUST")==null)?"0":poVendorCurrencyRow.get("PRICEADJUST").toString())),2,2)));
			dynamiTe.setVariable("TOTALPRICE", (new POUtil().format((new Double(( poVendorCurrencyRow.get("TOTALPRICE")==null)?"0":poVendorCurrencyRow.get("TOTALPRICE").toString())),2,2)));

			dynamiTe.setVariable("BILLTO",(poRow.get("BILLTO")==null)?"-" : 
				XSSEncoder.getInstance().encodeHTML(poRow.get("BILLTO").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("SHIPTO",(poRow.get("SHIPTO")==null)?"-" : 
				XSSEncoder.getInstance().encodeHTML(poRow.get("SHIPTO").toString()).replaceAll("\n", "<br>"));

			Object reqDate = poRow.get("DATEREQUIRED");
			if(reqDate != null){
				dynamiTe.setVariable("REQUIREDBY", ServiceDeskUtil.getDateAsString(accountId,(Long)reqDate,"N/A"));
			}
			Object createdDate = poRow.get("DATEORDERED");
			if(createdDate != null){
				dynamiTe.setVariable("CREATED_DATE", ServiceDeskUtil.getDateAsString(accountId,(Long)createdDate,"N/A"));
			}

			String signAuth = "";
			// The sign authority is shown as "<br>(name)" only when it is non-null and non-empty;
			// otherwise the variable is blank.
			if(poRow.get("SIGNAUTHORITY") !=null && !poRow.get("SIGNAUTHORITY").equals("")){
				signAuth = signAuth + "<br>(";
				signAuth = signAuth + XSSEncoder.getInstance().encodeHTML(poRow.get("SIGNAUTHORITY").toString());
				signAuth = signAuth +")";
			}
			dynamiTe.setVariable("SIGNAUTHORITY",signAuth);

			dt = new Date(((Long)poRow.get("DATEORDERED")).longValue());
			sd = new java.text.SimpleDateFormat("yyyy-MM-dd",Locale.US);

			dynamiTe.setVariable("DATEORDERED", ServiceDeskUtil.getDateAsString(accountId,(Long)poRow.get("DATEORDERED"),"N/A"));

			Hashtable details =getPOApprovalDetails(poId);
			if(details !=null){
				// Approver names come from the Hashtable keys, so they follow its enumeration
				// order, not approval order. They are filled only once the order is past Open,
				// Pending Approval and Rejected.
				if(!"Rejected".equals(postatus) && !("Pending Approval").equals(postatus) && !("Open").equals(postatus)){
					Enumeration e = details.keys();
					String approverName = null;
					while(e.hasMoreElements()){
						if(approverName == null){
							approverName = (String)e.nextElement();
						}else{
							approverName = approverName +", " + (String)e.nextElement();
						}
					}
					customparam.put("PO_APPROVED_BY", approverName);
				}

			}else{
				customparam.put("HIDE_APPROVE_COMMENTS_START", "<!--");
				customparam.put("HIDE_APPROVE_COMMENTS_END", "-->");
			}
			// For print preview, or whenever notifyTo is given, approval comments are shown even
			// if no approval details exist.
			if(request !=null && ((request.getParameter("module") !=null && request.getParameter("module").toString().equals("print_preview") ) || request.getParameter("notifyTo") != null)){
				customparam.remove("HIDE_APPROVE_COMMENTS_START");
				customparam.remove("HIDE_APPROVE_COMMENTS_END");
			}
		}

		// The customparam entries are copied into the template only here, after the PO block has
		// added its hide markers, so those markers must be put before this point.
		if(customparam !=null){
			if(!isNotifyVendor && !showApprovedTag){
				
				customparam.put("HIDE_APPROVED_BY_START", "<!--");
				customparam.put("HIDE_APPROVED_BY_END", "-->");
			}	
			Iterator it = customparam.keySet().iterator();
			while(it.hasNext()){
				String key = it.next().toString();
				dynamiTe.setVariable(key,(String)customparam.get(key));
			}
		}
		// The two criteria use the same UDF_COST* pattern and differ only in the comparator. This
		// one feeds the cost rows, and the one below feeds the other additional fields.
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),"UDF_COST*",2);//NO I18N
		HashMap addCosts = getAdditionalCost(new Long(poId.longValue()),cri);
		if(addCosts.size() > 0){
			Iterator it = addCosts.keySet().iterator();
			while(it.hasNext()){
				Object costField = it.next();
				dynamiTe.setVariable("LABEL", XSSEncoder.getInstance().encodeHTML(costField.toString()));
				dynamiTe.setVariable("COST", new POUtil().format(new Double(addCosts.get(costField).toString()),2,2));
				dynamiTe.parseDynElem("ADD_COST_DETAILS");
			}
		}
		cri = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),"UDF_COST*",3);
		HashMap otherAdd = getAdditionalFields(new Long(poId.longValue()),cri,accountId);
		if(otherAdd.size() > 0){
			// Entries at odd positions (1, 3, ...) fill the ODD block, and the second pass fills
			// the EVEN block with positions 0, 2, .... For keys A, B, C in iteration order, EVEN
			// gets A and C and ODD gets B. Both passes iterate the same unchanged HashMap, which
			// is what keeps the two halves consistent.
			int i = 0;
			Iterator it = otherAdd.keySet().iterator();
			while(it.hasNext()){
				Object costField = it.next();
				if(i%2!=0){
					dynamiTe.setVariable("ADD_LABEL_O",XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_O",(otherAdd.get(costField)==null)?"": 
						XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_ODD");
				}
				i++;
			}
			i=0;
			Iterator it1 = otherAdd.keySet().iterator();
			while(it1.hasNext()){
				Object costField = it1.next();
				if(i%2==0){
					dynamiTe.setVariable("ADD_LABEL_E",XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_E",(otherAdd.get(costField)==null)?"":
						XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_EVEN");
				}
				i++;
			}
		}
		Long orgID = sdUtil.getAvailableOrganization();
		Hashtable org = sdUtil.getOrganizationDetails(orgID);

		dynamiTe.setVariable("ORG_NAME",XSSEncoder.getInstance().encodeHTML(( String)checkEmptyValue(org.get("NAME"))) );
		dynamiTe.setVariable("ORG_ADDRESS",XSSEncoder.getInstance().encodeHTML(( String)checkEmptyValue(getOrgAddress(org, "\n"))).replaceAll("\n", "<br>"));	
		dynamiTe.setVariable("LOCATION", XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(org.get("CITY"))));
		// Exactly one of the logo cell and the spacer cell is hidden.
		if(hasCustomLogo()){
			dynamiTe.setVariable("HIDE_SPACE_TD_START", "<!--");
			dynamiTe.setVariable("HIDE_SPACE_TD_END", "-->");
		}else{
			dynamiTe.setVariable("HIDE_COMPANYLOGO_START", "<!--");
			dynamiTe.setVariable("HIDE_COMPANYLOGO_END", "-->");
		}

		// Organization contact lines with null or empty values are commented out of the template.
		if((org.get("LANDLINE") ==null) || (org.get("LANDLINE").toString().equals("") ) ){
			dynamiTe.setVariable("HIDE_LANDLINE_START", "<!--");
			dynamiTe.setVariable("HIDE_LANDLINE_END", "-->");
		}
		if((org.get("FAX") ==null) || (org.get("FAX").toString().equals("") ) ){
			dynamiTe.setVariable("HIDE_FAX_START", "<!--");
			dynamiTe.setVariable("HIDE_FAX_END", "-->");
		}
		if((org.get("EMAILID") ==null) || (org.get("EMAILID").toString().equals("") ) ){
			dynamiTe.setVariable("HIDE_EMAIL_START", "<!--");
			dynamiTe.setVariable("HIDE_EMAIL_END", "-->");
		}
		dynamiTe.setVariable("LANDLINE", XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(org.get("LANDLINE"))));
		dynamiTe.setVariable("FAX",XSSEncoder.getInstance().encodeHTML((String)checkEmptyValue(org.get("FAX"))));
		dynamiTe.setVariable("EMAILID",(String)checkEmptyValue(org.get("EMAILID")));
		dynamiTe.setVariable("WEB_URL",(String)checkEmptyValue(org.get("WEB_URL")));
		
		// The locale for labels follows the logged-in user when a request exists, and otherwise
		// the order's owner.
		Long userID = null;
		if(request != null){
			userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		}else{
			userID = (Long)poRow.get("OWNERID");
		}
		// Labels must be set before parse() so the rendered output contains them.
		i18n(dynamiTe, userID,request);
		dynamiTe.parse();
		return dynamiTe;

	}

	/**
	 * Sets every listed label as a template variable whose name is the key itself. The bundle
	 * comes from the request's locale when a request is given, otherwise from the user's locale. A
	 * key missing from the bundle makes getString throw MissingResourceException. Keys listed
	 * twice are simply set twice with the same value.
	 */
	public void i18n(JDynamiTe dynamiTe,Long userID,HttpServletRequest req)throws Exception{
		ResourceBundle bnd = null;
		if(req == null){
		   bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
		}else{
			bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(req));
		}
		String[] keys = {"sdp.purchase.printpreview.approvallink.msg","sdp.common.by","sdp.common.comments",
				"sdp.common.on","sdp.common.desc","sdp.purchase.nonlogin.approval.comentsmsg","sdp.common.mail.to",
				"sdp.common.desc","sdp.approve.action","sdp.approve.reject","sdp.header.newpo","sdp.purchase.printview.orderno",
				"sdp.purchase.listViewI.poName","sdp.reportcols.mod4.ordereddate","sdp.purchase.addNew.Pview.receivedBy","sdp.purchase.addNew.general.vendorDetail",
				"sdp.purchase.addNew.Pview.contact","sdp.purchase.addNew.Pview.ph","sdp.purchase.addNew.Pview.fax","sdp.purchase.addNew.Pview.VDetails",
				"sdp.purchase.addNew.Pview.shipAdd","sdp.purchase.addNew.Pview.billAdd","sdp.purchase.view.items.serialno","sdp.purchase.addNew.item.itemName",
				"sdp.purchase.newpo.addproduct.partno","sdp.purchase.addNew.popUpProduct.price","sdp.purchase.addNew.itemLI.quantity","sdp.purchase.addNew.itemLI.extended","sdp.purchase.addNew.item.subTotal",
				"sdp.purchase.newpo.discounttext","sdp.purchase.newpo.nettotaltext","sdp.purchase.addNew.item.shipping","sdp.purchase.addNew.item.salesTax","sdp.purchase.newpo.additionaqltax",
				"sdp.purchase.addNew.item.adjPrice","sdp.purchase.newpo.netpototaltext","sdp.purchase.newpo.generalinfo","sdp.purchase.addNew.Pview.CDate","sdp.purchase.addNew.Pview.owner",
				"sdp.purchase.newpo.requestedby","sdp.admin.addnew.costcenterlabel","sdp.admin.addnew.glcodelabel","sdp.purchase.addNew.Pview.remark",
				"sdp.purchase.addNew.Pview.terms","sdp.common.attachments","sdp.purchase.newpo.pogeneratedplace","sdp.purchase.newpo.ordereddate","sdp.purchase.addNew.Pview.signAuth",
				"sdp.reportcols.mod4.postatus","sdp.purchase.printpreview.rejectedby","sdp.purchase.addNew.item.taxRate", "sdp.purchase.approver.approvelimit.err.message","sdp.purchase.printpreview.approvedby","sdp.admin.requesterDef.phone","sdp.purchase.addNew.Pview.fax",
				"sdp.admin.vendor.listview.email",
				"sdp.admin.vendor.listview.website","sdp.common.close","sdp.common.email"};

		for(int i=0;i<keys.length;i++){
			dynamiTe.setVariable(keys[i], bnd.getString(keys[i]));
		}
	}




}
