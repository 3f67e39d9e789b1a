/*
 * Provides the contract-specific helpers behind the v3 API: the date and status rules for
 * contracts, list-view filters, the link list shown for a contract, and the mail and renewal
 * actions reached through convenience operations. getContractConvenienceOperations names the
 * actions, and handleContractConvenienceOperation sends each request by operation and name to the
 * mail content, mail send or renewal method. Renewal creates the new contract through the generic
 * add API inside the caller's transaction, then records the renewal, links the new contract under
 * the right parent and updates the old row. Delete handling reads the same RenewedContract rows to
 * move the main-contract flag back to an earlier contract.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractApiUtil {
	/**
	 * Assigned only inside getInstance, so an instance built any other way finds this null until
	 * getInstance has run once.
	 */
	private static Logger logger;

	private static ContractApiUtil util = null;

	/**
	 * Lazily builds one shared instance, first asking ServiceDeskUtil for whatever is registered
	 * under CONTRACT_API_UTIL (cast to this class, so a subclass may override methods such as
	 * renewContract) and falling back to a plain instance when that returns null. Later calls
	 * return the cached object without another lookup.
	 */
	public static ContractApiUtil getInstance() throws Exception {
        if (util == null) {
        	 util = (ContractApiUtil)ServiceDeskUtil.getUtilClassInstance("CONTRACT_API_UTIL", null);
        	 if(util == null){
        		 util = new ContractApiUtil();
        	 }
             logger = Logger.getLogger(ContractApiUtil.class.getName());
        }

        return util;
    }
	
	/**
	 * @param contractTypeId
	 * @return DataObject corresponding to the contract type
	 * @throws Exception
	 */
	public DataObject getContractDOForContractType(Long contractTypeId) throws Exception {
		// Only the id, category and status columns are loaded, so callers can read these fields
		// but no others from the returned rows.
		SelectQueryImpl sql = new SelectQueryImpl(new Table("MaintenanceContract"));
        sql.addSelectColumn(new Column("MaintenanceContract", "CONTRACTID"));
        sql.addSelectColumn(new Column("MaintenanceContract", "CATEGORYID"));
        sql.addSelectColumn(new Column("MaintenanceContract", "STATUSID"));
		// Matches every contract whose CATEGORYID is the given type id, so the result holds one
		// MaintenanceContract row per contract of that type.
		Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "CATEGORYID"), contractTypeId, 0);
        sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * @param contractTypeId Contract Type Id
	 * @throws Exception
	 */
	public void updateContractTypeAsDeleted(Long contractTypeId) throws Exception {
		// The type is flagged through the generic update API rather than removed, so existing
		// contracts keep their CATEGORYID reference.
		JSONObject input = new JSONObject().put("is_deleted", true);
		SDPAPIUtil.invokeAPICall("contract_type", contractTypeId, EntityOperation.UPDATE, input, null, Boolean.valueOf(true), null);
	}
	
	/**
	 * Moves a timestamp to the last second of its calendar day in the JVM default time zone while
	 * keeping its milliseconds, so 10:15:30.250 becomes 23:59:59.250 on the same date.
	 */
	public Long toDateManipulation(Long toDate) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(toDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		return calendar.getTimeInMillis();
	}

	/**
	 * Moves a timestamp to 00:59:01 of its calendar day in the default time zone while keeping its
	 * milliseconds, so 18:40:12.500 becomes 00:59:01.500 on the same date.
	 */
	public Long fromDateManipulation(Long fromDate) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(fromDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 1);
		return calendar.getTimeInMillis();

	}
	
	/**
	 * Both dates must be non-null because they are unboxed in the comparisons. The boundaries
	 * count as Active: with fromDate 100, toDate 200 and a current time of 200 neither strict test
	 * holds, so the Active status id is returned.
	 */
	public Long setContractStatus(Long fromDate, Long toDate) throws Exception{
		
		Long statusId = null;
		Long curDate = DateTime.dateInLong();
		
		if(curDate > toDate)
		{
			statusId = ContractUtil.getInstance().getStatusID("Expired");
		}
		else if(curDate < fromDate)
		{
			statusId = ContractUtil.getInstance().getStatusID("Yet to be Active");
		}
		else{
			statusId = ContractUtil.getInstance().getStatusID("Active");
		}
		
		return statusId;
	}
	
	public List<String> getContractConvenienceOperations(EntityOperation operation) throws Exception
	{
		List<String> convenienceOperations = new ArrayList<String>();
		// The names returned here must match the strings tested in
		// handleContractConvenienceOperation. Any operation other than GET or ADD gets an empty
		// list.
		if(EntityOperation.GET == operation) {
			convenienceOperations.add("owner_email_content");
			convenienceOperations.add("vendor_email_content");
		} else if (EntityOperation.ADD == operation) {
			convenienceOperations.add("email_owner");
			convenienceOperations.add("email_vendor");
			convenienceOperations.add("renew_contract");
		}
		return convenienceOperations;
	}
	
	/**
	 * Returns null when the operation and name pair matches none of the five known actions. An
	 * SDPAPIException passes through unchanged, while any other exception is logged and replaced
	 * by SDPAPIException 4004, so callers see only API errors.
	 */
	public APIResult handleContractConvenienceOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		try {
			if(apiRequest.operation == EntityOperation.ADD) {
				if("email_owner".equals(operationName)) {
					return SendContractMail(apiRequest, "email_owner");
				} else if("email_vendor".equals(operationName)) {
					return SendContractMail(apiRequest, "email_vendor");
				} else if("renew_contract".equals(operationName)) {
					return renewContract(apiRequest, "renew_contract");
				}
			} else if(apiRequest.operation == EntityOperation.GET) {
				if("owner_email_content".equals(operationName)) {
					return getContractMailContent(apiRequest, "owner_email_content");
				} else if("vendor_email_content".equals(operationName)) {
					return getContractMailContent(apiRequest, "vendor_email_content");
				}
			} 
			return null;
		} catch (Exception e) {
			if(e instanceof SDPAPIException) {
				throw e;
			} else {
				logger.log(Level.SEVERE, e.getMessage(), e);
				throw new SDPAPIException(4004);
			}
		}
	}
	
	

	/**
	 * Builds a preview of the contract mail for GET, filling subject, description and recipient
	 * without sending anything. The contract id comes from the already loaded oldBean in the
	 * request's auth info.
	 */
	private APIResult getContractMailContent(APIRequest apiRequest,String operation) throws Exception{
		
		// if outgoing mail is not configured then throw an error
		if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			throw new SDPAPIException("sdp.puchase.POStatusChange.mailNotif1", 4004);
		}

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		EntityBeanObject contractBean = apiRequest.authInfo.oldBean;
		Long contractId = contractBean.getLong("id");
		EntityMessages em = new EntityMessages();
		
		String toAddress = null;
		
		JSONObject notifyObj = new JSONObject(); 
		
		
		try{
			// The template list is read by position: index 0 is the subject and index 1 the body.
			ArrayList<String> contractTemplateData = NotificationFactory.getInstance().getContractContent("Contract", "E-Mail", contractId);
			notifyObj.put("subject", contractTemplateData.get(0).toString());
			notifyObj.put("description", contractTemplateData.get(1).toString());
			
			if("owner_email_content".equals(operation)) {
				// Owner mail comes from the contract's Owner notify address for the E-Mail
				// channel, while vendor mail comes from the vendor organization's mail id.
				toAddress = NotificationFactory.getInstance().getNotifyToAddress(NotificationFactory.getInstance().getFromContract(contractId, "Owner"), "E-Mail");
			} else if("vendor_email_content".equals(operation)) {
				toAddress = NotificationFactory.getInstance().getOrganizationMailId(NotificationFactory.getInstance().getFromContract(contractId, "Vendor"));
			} 
			
			notifyObj.put("to", toAddress);
			er.setData(notifyObj);
			er.addMessages(em);
		}catch(Exception ex){
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		
		return new APIResult(er);

	}
	
	
	
	
	/**
	 * Sends the owner or vendor mail for ADD. The recipient is resolved and validated first, then
	 * the input's notification object supplies an optional subject, an extra body text and cc
	 * addresses. After a send, a notification row and a contract link are written when possible.
	 */
	private APIResult SendContractMail(APIRequest apiRequest,String operation) throws Exception{
		
		// if outgoing mail is not configured then throw an error
		if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			throw new SDPAPIException("sdp.puchase.POStatusChange.mailNotif1", 4004);
		}

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		EntityBeanObject contractBean = apiRequest.authInfo.oldBean;
		Long contractId = contractBean.getLong("id");
		Long userID = apiRequest.userId;
		EntityMessages em = new EntityMessages();
		
		String toAddress = null;
		String ccAddress = null;
		String description = null;
		String subject = null;
		
		JSONObject notifyObj = new JSONObject(); 
		
		try{
			
			JSONObject inputNotifyJSON = apiRequest.inputData.getInputJSON();
			
			// An empty or missing vendor or owner address ends the request with 4001 before any
			// input is read or mail sent.
			if("email_vendor".equals(operation)) {
				toAddress = NotificationFactory.getInstance().getOrganizationMailId(NotificationFactory.getInstance().getFromContract(contractId, "Vendor"));
				if(toAddress == null || "".equals(toAddress)) {
					throw new SDPAPIException("sdp.api.contract.vendor.mailid.validation", 4001);
				}
			}
			
			if("email_owner".equals(operation)) {
				toAddress = NotificationFactory.getInstance().getNotifyToAddress(NotificationFactory.getInstance().getFromContract(contractId, "Owner"), "E-Mail");
			
				if(toAddress == null || "".equals(toAddress)) {
					throw new SDPAPIException("sdp.api.contract.owner.mailid.validation", 4001);
				}
			}
			// A request with no input body at all is refused with 4001 "Invalid Input".
			if(inputNotifyJSON != null) {
				inputNotifyJSON = inputNotifyJSON.optJSONObject("notification");
			} else {
				throw new SDPAPIException(4001, "Invalid Input");
			}
			ArrayList<String> contractTemplateData = NotificationFactory.getInstance().getContractContent("Contract", "E-Mail", contractId);
			if("email_owner".equals(operation) || "email_vendor".equals(operation)) {
				// A null or absent subject in the input falls back to the template subject at
				// index 0.
				if(inputNotifyJSON.isNull("subject") || (inputNotifyJSON.optString("subject") == null)) {
					subject = contractTemplateData.get(0).toString();
				} else {
					subject = inputNotifyJSON.optString("subject");
				}
				notifyObj.put("subject", subject);
				// optString yields an empty string for a missing description, so with no input
				// text the body becomes "<BR><BR>" followed by the template body.
				description = inputNotifyJSON != null ? inputNotifyJSON.optString("description") : "";
				description = description+"<BR><BR>"+contractTemplateData.get(1).toString(); // Grabbing the template data and adding with input if it has any
				notifyObj.put("description", description);
			} 
			if(inputNotifyJSON.has("cc")) {
				// The cc JSON array is flattened into one string by SDPAPIJSONUtil and passed
				// as-is to the mail sender and the notification row.
				ccAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(inputNotifyJSON.getJSONArray("cc"));
			} 
			// Read back from notifyObj so the send and the notification row use exactly the values
			// placed there above.
			subject = notifyObj.optString("subject");
			description = notifyObj.optString("description");
			{
				String attachSize="", notificationType = null;
				String[] attFiles = null;
				// Sent as HTML with no attachments. A null message id adds no message at all, so
				// the response then carries neither a success nor a failure note.
				String messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, subject, description, ccAddress, "text/html",attFiles);	
				if(messageId != null){
				Long notificationId = null;
					// A notification row is written only when the request carries a user id, which
					// is used as both sender and recipient user. Its type is Owner or Vendor by
					// operation.
					if(userID!= null) {
						if("email_owner".equals(operation)) {
							notificationType = "Owner";
						} else if("email_vendor".equals(operation)) {
							notificationType = "Vendor";
						}
						notificationId = NotificationFactory.getInstance().populateNotificationTable(userID, userID, subject,  description, notificationType, messageId, toAddress, ccAddress, attachSize, "PONotifications");
					}
					
					if(notificationId != null) {
			        	try {
			        		// Links the notification to the contract. If that throws
			        		// ServiceDeskException, the mail stays sent, no success note is added,
			        		// and the error goes to the log and the Contract error log instead.
			        		ServiceDeskUtil.getInstance().populateNotifyMC(notificationId,contractId);
			        		em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.mail.successNote");
			        	} catch (ServiceDeskException sde) {
			        		String msg = "Exception while trying to populate table NOTIFY_CONTRACT, for notification sent for Contract ID : "+contractId;
				        	logger.log(Level.SEVERE, msg);
				        	ServiceDeskUtil.getInstance().populateErrorLog("Contract", msg+" " +sde.getMessage(),"");
			        	}
			        } else {
			        	// Reached whenever no notification row was recorded, including when the
			        	// request had no user id even though the mail was sent.
			        	em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.failNote");
			        }
				}
			 }
		
		}catch(ServiceDeskException sde){
			em.addMessageInEnglish(MessageType.FAILED, sde.getMessage());
		}
		catch(Exception ex){
			em.addFailure(ex);
		}finally{
			er.addMessages(em);
		}
		
		return new APIResult(er);

	}
		
	 

	/**
	 * Renews a contract in order: refuse a contract that was already renewed, refuse one whose
	 * parent has expired without renewal, require a contract object with is_renewed true and the
	 * same vendor id as the old contract, then add the new contract. Every refusal uses code 4012
	 * with the field it concerns.
	 */
	protected APIResult renewContract(APIRequest apiRequest,String operation) throws Exception {
		APIRequest apiReq = null;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		EntityBeanObject contractBean = apiRequest.authInfo.oldBean;
		Long oldContractId = contractBean.getId();
		EntityMessages em = new EntityMessages();
		try{
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			
			if(ContractUtil.getInstance().isOldContract(oldContractId)) {
				throw new SDPAPIException("sdp.api.contract.alreadyrenewed", 4012, "renewed_contract");
			}

			if(ContractUtil.getInstance().isParentContractExpired(oldContractId) && !ContractUtil.getInstance().isParentContractRenewed(oldContractId)) {
				throw new SDPAPIException("sdp.api.contract.expiredparent", 4012, "parent_contract_expired");
			}
			
			// isNull is true both when the key is absent and when it holds JSON null.
			if(inputData.isNull("contract")) {
				throw new SDPAPIException("sdp.api.contract.field.missing", 4012, "contract");
			} else {
				JSONObject contractJSON = inputData.optJSONObject("contract");
				
				if(!contractJSON.has("is_renewed") || contractJSON.isNull("is_renewed") || !contractJSON.getBoolean("is_renewed")) {
					throw new SDPAPIException("sdp.api.contract.isrenewed", 4012, "is_renewed");
				}
				// A contract object without a vendor object or id throws here, and the catch below
				// turns that into a failure message.
				long newVendorId = contractJSON.getJSONObject("vendor").getLong("id");
				long oldVendorId = contractBean.getJSONObject("vendor").getLong("id");
				if(newVendorId != oldVendorId) {
					throw new SDPAPIException("sdp.api.contract.renewcontract.vendorchange", 4012, "Vendor not same");
				}
				// The transaction begins only after all checks pass. It is committed only when the
				// add succeeds, and the finally block ends it on every path, so a failed add or a
				// later exception leaves the new rows uncommitted.
				apiRequest.beginTxn();
				apiReq = SDPAPIUtil.invokeAddAPI("contract", null, contractJSON, null, true, true, true, false,null,false,false);
				if(apiReq.result.er.getFinalStatus() == MessageType.SUCCESS) {
					EntityBeanObject newBean = (EntityBeanObject)apiReq.result.er.getData();
					Long newContractId = newBean.getId();
					// These three writes run inside the same transaction as the add, so they
					// commit or are dropped together with the new contract.
					addContractRenewal(newContractId, oldContractId, apiRequest.userId);
					JSONObject parentJSON = updateParentContract(newContractId, oldContractId);
					// Adds the renewed or original parent's id and name to the GET form of the add
					// result so the caller sees where the new contract was placed. It stays null
					// when the old contract has no parent or the parent was not renewed.
					apiReq.result.getResultJSON(EntityOperation.GET).getJSONObject("contract").put("parent_contract", parentJSON);
					updateOldContract(contractBean);
					apiRequest.commitTxn();
				}
			}
			// On success the add API's own response is returned with internal fields removed,
			// instead of this method's er.
			apiReq.result.removeInternalFields(apiReq.entity);
			return new APIResult(apiReq.result.er);
		}catch(Exception ex){
			em.addFailure(ex);
		}finally{
			er.addMessages(em);
			apiRequest.endTxn();
		}
		return new APIResult(er);
	}

	
	/**
	 * If a RenewedContract row already has the old contract as OLDCONTRACTID, the rows whose
	 * NEWCONTRACTID is the old contract are repointed to the new contract with the renewing user
	 * and current time. Otherwise one contract_renewal record is added through the API, linking
	 * the new contract to the old one.
	 */
	public void addContractRenewal(Long newContractId, Long oldContractId, Long userId) throws Exception {
		JSONObject renewalJSON = null;
		if(isRenewedEntryExist(oldContractId)) {
			UpdateQuery uq = new UpdateQueryImpl("RenewedContract");
			uq.setCriteria(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), oldContractId, 0));
			uq.setUpdateColumn("NEWCONTRACTID", newContractId);
			uq.setUpdateColumn("RENEWEDBY", userId);
			uq.setUpdateColumn("RENEWEDDATE", DateTime.dateInLong());
			ResourcesUtil.getInstance().update(uq);	
		} else {
			renewalJSON = new JSONObject().put("renewed_contract", new JSONObject().put("id", newContractId))
                        								.put("old_contract", new JSONObject().put("id", oldContractId));
			SDPAPIUtil.invokeAddAPI("contract_renewal", null, renewalJSON, null, true, true, true, false,null,false,false);
		}
		renewalJSON = new JSONObject().put("renewed_contract", new JSONObject().put("id", newContractId))
                .put("old_contract", new JSONObject().put("id", newContractId));
        SDPAPIUtil.invokeAddAPI("contract_renewal", null, renewalJSON, null, true, true, true, false,null,false,false);
	}

	/**
	 * True when at least one RenewedContract row lists the contract as OLDCONTRACTID.
	 * containsTable is false when the select found no rows.
	 */
	private boolean isRenewedEntryExist(Long contractId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
		sq.addSelectColumn(new Column("RenewedContract","*"));
		Criteria cr = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), contractId, 0);
		sq.setCriteria(cr);
		DataObject oldDO = DataAccessUtil.getInstance().get(sq);
		return oldDO.containsTable("RenewedContract");
	}

	/**
	 * Marks the old contract after renewal. ISESCALATED is set to true every time, while
	 * ISMAINCONTRACT is cleared only when the bean's status name is Expired, so an Active or Yet
	 * to be Active contract keeps its main flag.
	 */
	private void updateOldContract(EntityBeanObject oldContractBean) throws Exception {
		Long contractId = oldContractBean.getId();
		UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
		uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0));
		if("Expired".equals(oldContractBean.getJSONObject("status").get("status"))) {
			uq.setUpdateColumn("ISMAINCONTRACT", false);
		}
		uq.setUpdateColumn("ISESCALATED", true);
		ResourcesUtil.getInstance().update(uq);
	}
	
	/**
	 * Finds the old contract's parent through SubContract, reading only the first row if several
	 * match, and adds a SubContract row making the new contract a child. With a parent 7 that was
	 * renewed as 12, the new row has PARENTCONTRACTID 12. If 7 was not renewed, it has 7.
	 */
	private JSONObject updateParentContract(Long renewedContractId, Long oldContractId) throws Exception {
		JSONObject parentJSON = null;
		Long parentId = null;
		Long renewedParentId = null;
		SelectQuery subSq = new SelectQueryImpl(new Table("SubContract"));
        subSq.addSelectColumn(new Column("SubContract", "*"));
		Criteria subCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"),oldContractId, 0);
        subSq.setCriteria(subCriteria);

        DataObject subContractDO = DataAccessUtil.getInstance().get(subSq);
        if (!subContractDO.isEmpty() && subContractDO.containsTable("SubContract")) {
        	Row subContractRow = subContractDO.getFirstRow("SubContract");
        	parentId = (Long)subContractRow.get("PARENTCONTRACTID");
        }
        // A contract with no SubContract row as a child gets no parent row, and null is returned.
        if(parentId != null) {
        	parentJSON = getRenewedParent(parentId);
        	// the parent may not have been renewed
        	renewedParentId = parentJSON != null ? parentJSON.optLong("id") : null;
        	DataObject dObj =  DataAccessUtil.getInstance().constructDataObject();
			Row subContractRow = new Row("SubContract");
			if(renewedParentId != null) {
				subContractRow.set("PARENTCONTRACTID", renewedParentId);
			} else {
				subContractRow.set("PARENTCONTRACTID", parentId);
			}
			subContractRow.set("CHILDCONTRACTID", renewedContractId);
			dObj.addRow(subContractRow);
			DataAccessUtil.getInstance().add(dObj);
        }
		return parentJSON;
	}
	
	/**
	 * Returns the ids of the contracts eligible to become a child of the given contract,
	 * or null if there are none.
	 */
	public Long[] getEligibleChildContractArray(Long contractId) throws Exception {
		// Returns null, not an empty array, when no contract qualifies. Otherwise the array size
		// equals the row count, and ids fill it in row order.
		Long[] childIDs = null;
		
		DataObject contractDObject = ContractUtil.getInstance().eligibleToBecomeChild(contractId);
		if(contractDObject.containsTable("MaintenanceContract"))
		{
			int i=0;
			childIDs = new Long[contractDObject.size("MaintenanceContract")];
			Iterator childRows = contractDObject.getRows("MaintenanceContract");
			while(childRows.hasNext())
			{
				Row childRow = (Row) childRows.next();
				childIDs[i] = (Long)childRow.get("CONTRACTID");
				i++;
			}
			
		}
		
		return childIDs;
	}
	
	/**
	 * Removes the edit and renew links that don't apply to the contract in its current state.
	 */

	public static JSONArray getContractLinks(APIRequest apiRequest, EntityBeanObject ebo, JSONArray superLinks) throws Exception {
		// A null bean returns the links untouched. Otherwise the passed array is changed in place
		// and returned, so the caller's array loses the removed entries too.
		if(ebo != null) 
		{
			Long contractId = ebo.getId();
			String status = ebo.optJSONObject("status").optString("status");
			//removing the edit link from a contract which is expired and renewed OR
			//removing edit link from a contract whose parent contract is expired
			for(int i=0;i<superLinks.length();i++)
			{
				JSONObject action = (JSONObject)superLinks.get(i);
				String name = action.optString("name");
				// Edit is removed for an expired contract that has already been renewed, or for
				// any contract whose parent has expired. Renew is removed for any renewed contract
				// or one with an expired parent, whatever its own status.
				if((name.equals("edit") && status.equals("Expired") && ContractUtil.getInstance().isOldContract(contractId)) || (name.equals("edit") && ContractUtil.getInstance().isParentContractExpired(contractId)))
				{
					superLinks.remove(i);
					// Stepping back after a removal makes the loop read the entry that shifted
					// into the same slot. Removing index 0 of [edit, renew_contract, delete] sets
					// i to -1, and the increment brings it back to 0, now holding renew_contract.
					i--;
				} else if((name.equals("renew_contract") && ContractUtil.getInstance().isOldContract(contractId)) || (name.equals("renew_contract") && ContractUtil.getInstance().isParentContractExpired(contractId))){
					superLinks.remove(i);
					i--;
				}
				
			}
		}
		return superLinks;
	}

	/**
	 * 
	 * @param filter
	 * @return Methods returns the custom criteria based on the filter passed from UI
	 * @throws Exception 
	 */
	
	public static Criteria getContractListViewCriteria(String filter) throws Exception
	{
		Criteria criteria = null;
		// A null filter and any name not listed below both return null.
		if (filter == null) {
			return null;
		}
//		Filter if contract is in active state
		else if ("Active".equals(filter)) {
			Long statusID = ContractUtil.getInstance().getStatusID("Active");
			criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
		}
//		Filter if contract is in expired state
		else if ("Expired".equals(filter)) {
			Long statusID = ContractUtil.getInstance().getStatusID("Expired");
			criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
		}
//		Filter if contract is yet to be active
		else if("Yet to be Active".equals(filter)) {
			Long statusID = ContractUtil.getInstance().getStatusID("Yet to be Active");
			criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 0);
		}
//		Filter if contract expired within the last 7 days
		else if("ExpiredInLast7".equals(filter)) {
			// Calendar is lenient, so subtracting days past the start of the month rolls back into
			// the previous month: 3 March gives 24 February in a non-leap year. The time of day
			// stays at now.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-7);
			long time = cal.getTimeInMillis();
			criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), ContractUtil.getInstance().getStatusID("Expired"), 0);
			// The bound is paired with the Expired status id, so only expired contracts whose
			// TODATE compares with a point seven days before now under the given operator are
			// matched.
			Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), 4);
			criteria = criteria.and(criteria1);
		}
//		Filter if to-date is within 7 days ahead of current date
		else if("ExpiredInNext7".equals(filter)) {
			Calendar cal = Calendar.getInstance();
			// The 7- and 30-day filters pair the Active status id with a TODATE bound seven or
			// thirty days ahead of now. Adding days past month end rolls into the next month the
			// same way.
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+7);
			long time = cal.getTimeInMillis();
			criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), ContractUtil.getInstance().getStatusID("Active"), 0);
			Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), 7);
			criteria = criteria.and(criteria1);
		}
//		Filter if to-date is within 30 days ahead of current date
		else if("ExpiredInNext30".equals(filter)) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)+30);
			long time = cal.getTimeInMillis();
			criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), ContractUtil.getInstance().getStatusID("Active"), 0);
			Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), 7);
			criteria = criteria.and(criteria1);
		}		
		return criteria;
	}
	
	/**
	 * @param contractId
	 * @return Get Last Renewed Contract DataObject for a contract
	 * @throws Exception
	 */
	
	public DataObject getLastRenewedContractDataObject(Long contractId) throws Exception {
		// Matches rows where the contract is on either side of a renewal, so the result covers
		// both the renewal that produced it and any renewal of it.
		SelectQuery sql = new SelectQueryImpl(new Table("RenewedContract"));
        sql.addSelectColumn(new Column("RenewedContract", "*"));
		Criteria cri = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), contractId, 0);
        cri = cri.or(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), contractId, 0));
		sql.setCriteria(cri);
		DataObject renewedDO = DataAccessUtil.getInstance().get(sql);
		return renewedDO;
	}
	
	/**
	 * @param contractId
	 * @return Long contractId of last renewed contract
	 * @throws Exception
	 */
	public Long getLastRenewedContractId(Long contractId) throws Exception {
		// Takes NEWCONTRACTID from the first row returned for the contract, or null when the
		// contract appears in no renewal row.
		Long lastRenewedContractId=null;
		DataObject renewedDO = getLastRenewedContractDataObject(contractId);
		if (renewedDO.containsTable("RenewedContract")) {
			Row renewedRow = renewedDO.getFirstRow("RenewedContract");
			lastRenewedContractId = (Long)renewedRow.get("NEWCONTRACTID");
		}
		return lastRenewedContractId;
	}
	
	/**
	 * Only builds the query. The caller runs it, getting the contract's ESCALATETOID and all
	 * EscalateToN columns through the EscalateToMediator link.
	 */
	public SelectQuery getSelectQueryForNotifyUser(Long contractId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
        sq.addSelectColumn(Column.getColumn("EscalateToMediator", "ESCALATETOID"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        Join join1 =  new Join("MaintenanceContract", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, 1);
        Join join2 =  new Join("EscalateToMediator", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, 1);
		sq.addJoin(join1);
		sq.addJoin(join2);
		Criteria baseCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, 0);
		sq.setCriteria(baseCriteria);
		
		
		return sq;
	}
	
	/**
	 * Returns the id and name of the contract that renewed the given parent contract,
	 * or null if it has not been renewed.
	 */
	private JSONObject getRenewedParent(Long parentID) throws Exception{

		JSONObject renewedParentJSON =null;
		SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
		// Joining on NEWCONTRACTID means the MaintenanceContract row read below is the contract
		// that renewed the parent, not the parent itself.
		Join join =  new Join("RenewedContract", "MaintenanceContract", new String[]{"NEWCONTRACTID"}, new String[]{"CONTRACTID"}, 1);
		sq.addJoin(join);
		sq.addSelectColumn(new Column("RenewedContract","*"));
		sq.addSelectColumn(new Column("MaintenanceContract","*"));
		Criteria cr = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), parentID, 0);
		sq.setCriteria(cr);
		DataObject DOObj = DataAccessUtil.getInstance().get(sq);
		if (DOObj.containsTable("MaintenanceContract")) {
			renewedParentJSON = new JSONObject();
			Row row = DOObj.getFirstRow("MaintenanceContract");
			renewedParentJSON.put("id", (Long)row.get("CONTRACTID"));
			renewedParentJSON.put("name", (String)row.get("CONTRACTNAME"));
		}
		return renewedParentJSON;
	}
	
	/**
	 * Change renewed contract detail based on delete action.
	 */
	public void handleRenewedDataForDelete(Long contractId) throws Exception{
		// Refused with 4001 unless the contract is a main contract that has not been renewed, so
		// only the latest contract in a renewal chain gets past this check.
		if(!getInstance().isEligibleToDelete(contractId)) {
			throw new SDPAPIException("sdp.api.contract.deleteeligibility.failedmessage", 4001);
		}
		Long lastContractId = null;
		boolean isKeepRenewedDetail = true;
		DataObject renewalDO = getInstance().getLastRenewedContractDataObject(contractId);
		// Collects every OLDCONTRACTID other than the contract itself from the rows that mention
		// it and picks the largest. Rows (3→9), (5→9) and (9→9) for contract 9 give candidates 3
		// and 5, so 5 is chosen.
		if (renewalDO != null && !renewalDO.isEmpty() && renewalDO.containsTable("RenewedContract")){
			Long cId = null;
			ArrayList<Long> oldContractList = new ArrayList<>();
			Iterator rows = renewalDO.getRows("RenewedContract");
			while (rows.hasNext()) {
				Row  row = (Row) rows.next();
				cId = (Long) row.get("OLDCONTRACTID");
				if(cId.compareTo(contractId) != 0) {
					oldContractList.add(cId);
				}
			}
			if(!oldContractList.isEmpty()) {
				lastContractId = Collections.max(oldContractList);
			}
			// With at most two rows the renewal rows are left as they are. With more, rows
			// pointing to the deleted contract as NEWCONTRACTID are repointed to the chosen
			// contract.
			if(renewalDO.size("RenewedContract") <= 2) {
				isKeepRenewedDetail = false;
			}
		}
		if(lastContractId != null) {
			UpdateQuery uq = null;
			if(isKeepRenewedDetail) {
				uq = new UpdateQueryImpl("RenewedContract");
				uq.setCriteria(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), contractId, 0));
				uq.setUpdateColumn("NEWCONTRACTID", lastContractId);
				ResourcesUtil.getInstance().update(uq);
			}
			// The chosen earlier contract becomes the main contract again, so the chain keeps a
			// main entry after the delete. Nothing changes when no other old contract was found.
			uq = new UpdateQueryImpl("MaintenanceContract");
			uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), lastContractId, 0));
			uq.setUpdateColumn("ISMAINCONTRACT", true);
			ResourcesUtil.getInstance().update(uq);
		}
	}
	
	/**
	 * True only if contract is a Main Contract and has not been renewed.
	 */
	public Boolean isEligibleToDelete(Long contractId) throws Exception{
		// Both checks must pass: a non-main contract, or one already renewed into a newer
		// contract, yields FALSE.
		Boolean isEligibleToDelete = Boolean.FALSE;
		if(ContractUtil.getInstance().isMainContract(contractId) && !ContractUtil.getInstance().isOldContract(contractId)) {
			isEligibleToDelete = Boolean.TRUE;
		}
		return isEligibleToDelete;
	}
}
