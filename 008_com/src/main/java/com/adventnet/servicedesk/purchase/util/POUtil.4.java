package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

	private static Logger	logger		= Logger.getLogger(POUtil.class.getName());

	public LinkedHashMap getPOApproverDetails(Long approverId) throws Exception
	{
		// Keys are USER_ID strings and values are POApprover objects, inserted in ascending
		// FIRST_NAME order. Any exception is printed and whatever was gathered up to that point is
		// returned.
		LinkedHashMap data = new LinkedHashMap();
		try {
			SelectQuery sq = null;
			sq = (SelectQuery) new SelectQueryImpl(Table.getTable("POApproverDetails"));
			String[] col1 = {"APPROVER"};
			String[] col2 = {"USER_ID"};
			Join j1 = new Join("POApproverDetails", "AaaUser", col1, col2, 1);
			sq.addJoin(j1);
			
			String[] col3 = {"USER_ID"};
			String[] col4 = {"USERID"};
			Join j2 = new Join("AaaUser", "UserDepartment", col3, col4, 1);
			sq.addJoin(j2);
			
			String[] col5 = {"DEPTID"};
			String[] col6 = {"DEPTID"};
			Join j3 = new Join("UserDepartment", "DepartmentDefinition", col5, col6, 1);
			sq.addJoin(j3);
			
			String[] column1 = {"USER_ID"};
			String[] column2 = {"USER_ID"};
			Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column2, 1);
			sq.addJoin(join1);

			String[] column3 = {"CONTACTINFO_ID"};
			String[] column4 = {"CONTACTINFO_ID"};
			Join join2 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column4, 1);
			sq.addJoin(join2);
			
			String[] column11 = {"USER_ID"};
			String[] column21 = {"USER_ID"};
			Join join11 = new Join("AaaUser", "AaaLogin", column11, column21, 1);
			sq.addJoin(join11);
			
			String[] column31 = {"LOGIN_ID"};
			String[] column41 = {"LOGIN_ID"};
			Join join21 = new Join("AaaLogin", "AaaAccount", column31, column41, 1);
			sq.addJoin(join21);
			
			String[] column51 = {"ACCOUNT_ID"};
			String[] column61 = {"ACCOUNT_ID"};
			Join join31 = new Join("AaaAccount", "SDAuthorizedRole", column51, column61, 1);
			sq.addJoin(join31);
			
			column11 = new String[] {"USER_ID"};
			column21 = new String[] {"USERID"};
			Join join32 = new Join("AaaUser", "SDUser", column11, column21, 1);
			sq.addJoin(join32);

			// Only active users who are enabled approvers qualify, further narrowed by the user
			// criteria from MDHSettings.
			Criteria c = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			Criteria c1 = null;
			c = c.and(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), Boolean.valueOf(true), 0);
			c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			// A given approverId restricts the result to that one approver. Without one, an
			// MSP-licensed user lacking the SDAdmin role sees only approvers whose department is
			// in one of that user's sites. Anyone else sees every approver.
			if (approverId != null){
				c1 = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0);
			}
			else if(ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isUserContainsRole(("SDAdmin"))){
				Long userid = ServiceDeskUtil.getInstance().getUserId();			
				 c1 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), ServiceDeskUtil.getInstance().getUserSites(userid).keySet().toArray(), 8);
			}
			if(c1 != null){
				c = c.and(c1);
			}
			sq.setCriteria(c);
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("AaaUser")) {
				Iterator rows = dObj.getRows("AaaUser");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					POApprover pApp = new POApprover();
					pApp.name = (String) row.get("FIRST_NAME");
					// The key is the string form of USER_ID. The contact-info and approver-details
					// loops below look entries up by USER_ID.toString() and APPROVER.toString(),
					// so all three must use the same form.
					pApp.id = (String) ((row.get("USER_ID")).toString());
					data.put(pApp.id, pApp);
				}
			}
			if (dObj.containsTable("AaaUserContactInfo")) {
				Iterator rows = dObj.getRows("AaaUserContactInfo");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Long contactId = (Long) row.get("CONTACTINFO_ID");
					// Each contact-info row is matched to its AaaContactInfo row by CONTACTINFO_ID
					// within the fetched DataObject, not by a new query.
					Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, 0);
					String userID = row.get("USER_ID").toString();
					POApprover pApp = (POApprover) data.get(userID);
					String mail = (String) dObj.getRow("AaaContactInfo", cri).get("EMAILID");
					pApp.mailId = mail;
					data.put(userID, pApp);
				}
			}
			if (dObj.containsTable("POApproverDetails")) {
				Iterator rows = dObj.getRows("POApproverDetails");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					POApprover pApp = (POApprover) data.get(row.get("APPROVER").toString());
					// CEILINGLIMIT is read as a Double and stored on the approver as its toString
					// form.
					Double costLimit = (Double) row.get("CEILINGLIMIT");
					pApp.costLimit = costLimit.toString();
					data.put(row.get("APPROVER").toString(), pApp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	/*
	 * Deletes the Invoice corresponding to invDetID
	 */
	public void deleteInvoice(String invDetID) throws Exception {
		// A value that is not a number fails in Long.valueOf with NumberFormatException instead of
		// this message.
		if ((invDetID == null) || (invDetID.equals("")))
			throw new Exception("Invoice Not exists");
		else {
			Criteria criteria = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), Long.valueOf(invDetID), 0);
			ResourcesUtil.getInstance().delete(criteria);
		}
	}
	/*
	 * Deletes the Payment corresponding to PaymentDetID.
	 */
	public void deletePayment(String paymentDetID) throws Exception {
		if ((paymentDetID == null) || (paymentDetID.equals("")))
			throw new Exception("Payment Not exists");
		else {
			Criteria criteria = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), Long.valueOf(paymentDetID), 0);
			ResourcesUtil.getInstance().delete(criteria);
		}
	}
	/*
	 * Deletes the given PurchaseOrders along with their approval levels.
	 */
	public void deletePurchaseOrder(String[] po_id) throws Exception {
		// Each id must parse as a Long. An empty array skips the loop and leaves criteria null for
		// the final delete.
		if (po_id == null)        
			throw new Exception("No PurchaseOrder selected to delete!!!");
		else {
			Criteria criteria = null;
			Criteria approval_cri = null;
			Long poIds[] = new Long[po_id.length];
			for (int i = 0; i < po_id.length; i++) {
				JSONArray approvallevels = getApprovalLevels(Long.valueOf(po_id[i]));
				Long level_Ids[] = new Long[approvallevels.length()];
				for (int j = 0; j < approvallevels.length(); j++) {
					JSONObject obj = approvallevels.optJSONObject(j);
					level_Ids[j] = obj.optLong("id");
					// The criteria is rebuilt with the whole array on each pass, so after the loop
					// it covers every approval level of this purchase order.
					approval_cri = new Criteria(Column.getColumn("ApprovalLevel", "id"), level_Ids, 8);
				}
				Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), Long.valueOf(po_id[i]), 0);
				if (criteria != null) {
					criteria = criteria.or(c);
				} else {
					criteria = c;
				}
				poIds[i] = Long.valueOf(po_id[i]);
				// Approval levels are deleted one purchase order at a time, before any
				// PurchaseOrder row is removed.
				ResourcesUtil.getInstance().delete(approval_cri);
			}

			// The history event is recorded before the delete below, while the purchase order rows
			// still exist.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				WOToPOCommonUtil.getInstance().addPODeleteEventToWOHistory(poIds);
			}
			// One delete removes all selected purchase orders through the OR of their id criteria.
			ResourcesUtil.getInstance().delete(criteria);
		}
	}
	public DataObject getVendorProductDetails(String componentName, Long componenTypeId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentDefinition"));
		sql.addSelectColumn(new Column("ComponentDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componenTypeId, 0));
		sql.setCriteria(criteria);
		DataObject productDO = DataAccessUtil.getInstance().get(sql);
		return productDO;
	}
	public String addNewProduct(String componentName, String description, String manufacturer, String componentType, String wsType, String partNo, String isSoftwareSelected, Long[] softwareList, String price, Long vendorID, String taxRate) throws Exception
	{
		// Returns a message key, not an exception, for invalid input. An empty or negative price
		// is rejected, and a given tax rate must not be negative.
		if(price.equals("")){ 
            return "sdp.api.errormessage.invalid.inputdata";
        }
        else if(price != null && Double.parseDouble(price) < 0) {
            return "sdp.api.errormessage.invalid.inputdata";
        }
        if(taxRate != null && !taxRate.equals("") && Double.parseDouble(taxRate) < 0){
            return "sdp.api.errormessage.invalid.inputdata";
        }
        DataObject productDO = getVendorProductDetails(componentName, new Long(componentType));
        Long componentId = null;
        String addedComponentName = null;
        String message = null;
        DataObject addProdDO = null;
        // A product with the same name and type is reused as is. Only the vendor association below
        // is written for it.
        if(!productDO.containsTable("ComponentDefinition"))
        {
        	DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        	Row componentRow = new Row("ComponentDefinition");
        	componentRow.set("COMPONENTNAME", componentName);
        	componentRow.set("MANUFACTURERNAME", manufacturer);
        	componentRow.set("COMPONENTTYPEID", new Long(componentType));
        	componentRow.set("PARTNO", partNo);
        	componentRow.set("COMMENTS", description);
        	if(MDHSettings.getInstance().isITHelpdesk()){
        		String wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")).toString();
        		String serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")).toString();
        		// Only in IT Helpdesk mode, and only for the Workstation or Server product types,
        		// is a computer group row added.
        		if(componentType != null && (componentType.equals(wsComponentId) || componentType.equals(serverComponentId)))
        		{
        			// A wsType of "-1" means no group was chosen, so the Desktop group is used.
        			if(wsType != null && !wsType.equals("-1")){
        				Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
        				componentDefComputerRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
        				componentDefComputerRow.set("COMPUTERGROUPID", Long.valueOf(wsType));
        				dObject.addRow(componentDefComputerRow);
        			}
        			else {
        				Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
        				componentDefComputerRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
        				componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
        				dObject.addRow(componentDefComputerRow);
        			}
        		}
        	}
        	dObject.addRow(componentRow);
        	if(isSoftwareSelected != null && isSoftwareSelected.equals("true")){
        		Row componentSoftwareRow = new Row("ComponentDefinitionSoftware");
        		componentSoftwareRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
        		// Only the first entry of softwareList is linked.
        		componentSoftwareRow.set("SOFTWAREID",softwareList[0]);
        		dObject.addRow(componentSoftwareRow);
        	}
        	try{
        		ResourcesUtil.getInstance().getUserTransaction().begin();
        		addProdDO = ResourcesUtil.getInstance().add(dObject);
        		ResourcesUtil.getInstance().getUserTransaction().commit();
        	}catch(DataAccessException ex){
    			ex.printStackTrace();
    			// ER_DUP_ENTRY is turned into the key "duplicate_product". Any other failure
    			// returns the raw exception message, so callers receive either a key or free text.
    			if("ER_DUP_ENTRY".equals(ex.getErrorString())){
    				message="duplicate_product";
    				return message;
    			}else{
    				message = ex.getMessage();
    				return message;
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    			message = e.getMessage();
    			return message;
    		}
        	finally {
        		// This rollback call runs on every path, including after a successful commit.
        		ServiceDeskUtil.rollback("Rolling back transaction while creating new item from a PurchaseOrder.");
        	}
        	if(addProdDO.containsTable("ComponentDefinition"))
        	{
        		Row row = dObject.getFirstRow("ComponentDefinition");
        		componentId = (Long) row.get("COMPONENTID");
        		addedComponentName = (String) row.get("COMPONENTNAME");
        	}
        	
        }
        else{
        	Row row = productDO.getFirstRow("ComponentDefinition");
    		componentId = (Long) row.get("COMPONENTID");
    		addedComponentName = (String) row.get("COMPONENTNAME");
        }
        // Without a vendor, or without a component id, no association is written, yet the method
        // still returns "SuccessfullyAssociated".
        if(vendorID != null && componentId != null)
        {
        	DataObject compVendorDO = ResourcesUtil.getInstance().constructDataObject();
        	Row compVendorRow = new Row("ComponentVendor");
        	compVendorRow.set("COMPONENTID", componentId);
        	compVendorRow.set("VENDORID", vendorID);
        	// Price and tax rate are stored only when non-empty, and each is passed through
        	// getDouble2Dec first.
        	if(price != null && !price.equals("")){
        		compVendorRow.set("COMPONENTPRICE", ServiceDeskUtil.getDouble2Dec(new Double(price)));
        	}
        	if(taxRate != null && !taxRate.equals("")){
        		compVendorRow.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(new Double(taxRate)));
        	}
        	compVendorDO.addRow(compVendorRow);
        	try{
        		ResourcesUtil.getInstance().getUserTransaction().begin();
        		ResourcesUtil.getInstance().add(compVendorDO);
        		ResourcesUtil.getInstance().getUserTransaction().commit();
        	}catch(DataAccessException ex){
    			ex.printStackTrace();
    			// Here a duplicate means the component is already linked to this vendor.
    			if("ER_DUP_ENTRY".equals(ex.getErrorString())){
    				message="duplicate_association";
    				return message;
    			}else{
    				message = ex.getMessage();
    				return message;
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    			message = e.getMessage();
    			return message;
    		}finally {
    			ServiceDeskUtil.rollback("Rolling back transaction while creating new item from a PurchaseOrder.");
    		}
        }
        message = "SuccessfullyAssociated";
        return message;
	}
	public Long getPOStatusId(String statusName) throws Exception{
		return new PurchaseRepository().getStatusID(statusName);
	}
	public String getStatusName(Long statusId) throws Exception{
		return new PurchaseRepository().getPOStatusName(statusId);
	}
	/*
	 * Checks the whether the PO can be approved or not 
	 * Checks whether the PO owner id and login id are same
	 * Returns boolean based on it.
	 */
	public Boolean canApprovePO(String poID, Long user_id) throws Exception
	{
		DataObject dObject = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
		if(dObject.containsTable("PurchaseOrder")){
			// poOwnerId is a primitive long, so == unboxes user_id and compares the values. A null
			// user_id throws NullPointerException here.
			long poOwnerId =(Long) (dObject.getFirstRow("PurchaseOrder")).get("OWNERID");
			// The owner is refused only when owner approval is disabled. Every other user, and any
			// poID that matches no purchase order, gets true.
			if(user_id == poOwnerId && !canOwnerApprove()){
				logger.log(Level.INFO,">>>> User Id and PO Owner are same, BUT CANOWNERAPPROVESTATUS is SET to FALSE   >>>>>>>  ");
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}
	public boolean isAlreadyApproved(Long poId){
		
		// Returns true only when this purchase order currently has the Approved status. Any error
		// yields false.
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		    sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		    Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),poId, 0);
		    cri = cri.and(Column.getColumn("PurchaseOrder", "STATUSID"), new PurchaseRepository().getStatusID("Approved"), 0);
		    sq.setCriteria(cri);
		    DataObject dObj = DataAccessUtil.getInstance().get(sq);
		    if(!dObj.containsTable("PurchaseOrder")){
		    	return false;
		    }
		    Iterator rows = dObj.getRows("PurchaseOrder");
		    if(!rows.hasNext()){
		    	return false;
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public boolean isAlreadySubmitForApproval(Long poId){
		
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("POHistory"));
			String[] column1 = { "HISTORYID" };
			// A POHistory entry is kept only if it has a diff row for STATUSID, so only status
			// changes are considered.
			Join join1 = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
			sq.addJoin(join1);
		    sq.addSelectColumn(Column.getColumn("POHistory", "*"));
		    sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
		    Criteria cri = new Criteria(Column.getColumn("POHistory", "PURCHASEORDERID"),poId, 0);
		    cri = cri.and(Column.getColumn("POHistory", "NOTIFICATIONID"), null, 1);
		    cri = cri.and(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
		    sq.setCriteria(cri);
		    // History is sorted by OPERATIONTIME descending, and the check below reads the first
		    // POHistoryDiff row.
		    sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), false));
		    DataObject dObj = DataAccessUtil.getInstance().get(sq);
		    if(!dObj.containsTable("POHistoryDiff")){
		    	return false;
		    }
		    Row poRow = dObj.getFirstRow("POHistoryDiff");
		    String status_id = (String)poRow.get("CURRENT_VALUE");
		    // CURRENT_VALUE is stored as text, so it is compared with the string form of the
		    // Pending Approval status id.
		    if(poRow == null || status_id == null || !status_id.equals(new PurchaseRepository().getStatusID("Pending Approval").toString())){
		    	return false;
		    }
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	//===============================ATTACHMENT STARTS===============================
	/*
	 * Returns all the attachments associated with a particular PO id 
	 * 
	 	HashMap 
		    HashMap ( Attachment ID, Array (Attachment Name, Attachment Description, Attachment Path)
	 */
	public HashMap getAttachments(String poId) throws Exception {
		// Keys are ATTACHMENTID strings in query order. Each value is a list holding the name, the
		// description and the path.
		HashMap details = new LinkedHashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderAttachment"));
			String[] column1 = { "ATTACHMENTID" };
			String[] column2 = { "ATTACHMENTID" };
			Join join1 = new Join("PurchaseOrderAttachment", "SDeskAttachment", column1, column2, 1);
			sq.addJoin(join1);
		    sq.addSelectColumn(Column.getColumn("PurchaseOrderAttachment", "*"));
		    sq.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
			// With a null poId no criteria is set, and attachments of all purchase orders are
			// returned.
			if (poId != null) {
				Criteria cri = new Criteria(Column.getColumn("PurchaseOrderAttachment", "POID"), poId, 0);
				sq.setCriteria(cri);
			}
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("SDeskAttachment")) {
				Iterator rows = dObj.getRows("SDeskAttachment");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					dObj.getRow("PurchaseOrderAttachment", row);
					ArrayList attDetails = new ArrayList();
					attDetails.add(row.get("ATTACHMENTNAME").toString());
					String desc = "";
					if (row.get("DESCRIPTION") != null) {
						// A description such as "quote" becomes "( quote )". Without a
						// description, an empty string keeps the list at three entries.
						desc = "( " + (String) row.get("DESCRIPTION") + " )";
					}
					attDetails.add(desc);
					attDetails.add(row.get("ATTACHMENTPATH").toString());
					details.put(row.get("ATTACHMENTID").toString(), attDetails);
				}
			}
		} catch (Exception e) {
			// Errors are printed and a partial or empty map is returned.
			e.printStackTrace();
		}
		return details;
	}
	
	public DataObject getPODataObject(Long poID) throws Exception{
		return DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
	}
	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId, String htmlTmplPath,HashMap customparam,HttpServletRequest request) throws Exception{
		return this.getPrintPreviewHTML(poDO, poId, htmlTmplPath, customparam, request,null);
	}
}
