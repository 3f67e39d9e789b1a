/*
 * Converts stored notification rows into API JSON. getSingleNotificationAsJSON loads one
 * notification's DataObject from NotificationFactory and builds the base object from the
 * Notification and NotificationToDesc rows. It then adds to and cc lists from the recipient rows,
 * adds attachments only when has_attachments is true, and wraps the result under "notifications".
 * A data access or JSON error is printed and leaves the result null.
 */
package com.calvodex.servicedesk.api.v3.util.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAPIUtil {

	/**
	 * Created lazily on the first getInstance call and shared after that.
	 */
	static NotificationAPIUtil notificationAPIUtil = null;
	
	public static NotificationAPIUtil getInstance() {
    	if(notificationAPIUtil == null) {
    		notificationAPIUtil = new NotificationAPIUtil();
    	}
    	return notificationAPIUtil;
    }
	
	public JSONObject getSingleNotificationAsJSON(String module,Long moduleId,Long notificationId, String type) throws Exception {
		JSONObject notification = null;
		JSONObject returnJSON = null;
		if((module.equalsIgnoreCase("request") || module.equalsIgnoreCase("requests")) && type.equalsIgnoreCase("INCOMING")){
            int i = 1;
		}
		else{
			try
			{
					NotificationFactory notificationFactory = null;
					
					try{ notificationFactory = NotificationFactory.getInstance();
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The notification is looked up by parent module, parent id and notification
					// id together.
					DataObject notificationDO = notificationFactory.getSingleNotificationnDO(module, moduleId, notificationId.longValue());
					Row notificationRow = null;
					Row descRow = null;
					
					notificationRow = notificationDO.getRow("Notification");
					descRow =  notificationDO.getRow("NotificationToDesc");
					notification = notificationRowToJSONObject(notificationRow,descRow,false);
					
					// Only recipient rows whose NOTIFICATIONID matches this notification are read.
					Iterator<?> notificationRecipientIterator = notificationDO.getRows("Notification_Recipients",
							new Criteria(new Column("Notification_Recipients", "NOTIFICATIONID"), 
							notificationId, 0));
				
					HashMap<String,JSONArray> toCC = notificationRecipientsToJSONArray(notificationRecipientIterator);
					
					notification.put("to", toCC.get("to"));
					notification.put("cc", toCC.get("cc"));

					// Fetching attachments
					
					Object hasAttch = (Boolean)(notification.get("has_attachments"));
					// The identity check with Boolean.TRUE holds because
					// notificationRowToJSONObject stores an autoboxed true, which is the cached
					// Boolean.TRUE.
					if(hasAttch == Boolean.TRUE)
					{
						Iterator<?> sdAttchIterator = notificationDO.getRows("SDeskAttachment");
						JSONArray attachmentJSONArray = sDeskAttachmentToJSONArray(sdAttchIterator,module, moduleId,notificationId);
						notification.put("attachments", attachmentJSONArray);
					}
					
					// append wraps the notification in an array, giving {"notifications":[{...}]}.
					returnJSON = new JSONObject().append("notifications",notification);
			}
			catch (DataAccessException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return returnJSON;
	}
	/**
	 * Converts each attachment row to an object with a content_url. For example, module "changes",
	 * parent 15, notification 3 and attachment 7 give
	 * "api/v3/changes/15/notifications/3/attachments/7".
	 */
	public JSONArray sDeskAttachmentToJSONArray(Iterator<?>  sdAttachmentIterator, String module, Long moduleId, Long notificationId){
		JSONArray attachmentJSONArray = new JSONArray();		
		while(sdAttachmentIterator.hasNext())
		{
			JSONObject attachmentJSONObject = new JSONObject();
			Row sdAttchmentRow = (Row) sdAttachmentIterator.next();
			
			Long attachmentId = (Long)sdAttchmentRow.get("ATTACHMENTID");
			String attachmentName = (String)sdAttchmentRow.get("ATTACHMENTNAME");
			String attachmentPath = (String) sdAttchmentRow.get("ATTACHMENTPATH");
			Long attachmentSize = (Long)sdAttchmentRow.get("ATTACHMENTSIZE");
			String attachmentKey = (String) sdAttchmentRow.get("ATTACHMENTKEY");
			
			try{
				attachmentJSONObject.put("id", attachmentId);
				attachmentJSONObject.put("name", attachmentName);
				attachmentJSONObject.put("size", attachmentSize);
				attachmentJSONObject.put("path", attachmentPath);
				attachmentJSONObject.put("key", attachmentKey);
				
				String contenUrl = "api/v3/"+module+"/"+moduleId.toString()+"/notifications/"+notificationId.toString()+"/attachments/"+attachmentId;
			
				attachmentJSONObject.put("content_url", contenUrl);
				
				attachmentJSONArray.put(attachmentJSONObject);
			}catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return attachmentJSONArray;
	}
	/**
	 * Title and description are added only when isConcise is false, and descRow is read only then.
	 * The raw type code is mapped through modifyNotificationType.
	 */
	public JSONObject notificationRowToJSONObject(Row row, Row descRow, boolean isConcise) throws Exception  {
		JSONObject notificationJSONObject = new JSONObject();
		try
		{
			notificationJSONObject.put("id", Long.parseLong(row.get("NOTIFICATIONID").toString()));
			if(!isConcise) {
				notificationJSONObject.put("title", row.get("NOTIFICATIONTITLE").toString());
				notificationJSONObject.put("description", descRow.get("DESCRIPTION").toString());
			}
			Long milli= new Long((Long)row.get("NOTIFICATIONDATE"));
			notificationJSONObject.put("time", milli);

			Long senderId = (Long)row.get("SENDERID");
			notificationJSONObject.put("from", senderId);
			String type = row.get("NOTIFICATIONTYPE").toString();
			type = modifyNotificationType(type);
			// A change_notify notification sent by the configured system user is relabelled
			// system_notification.
			if(senderId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && "change_notify".equals(type)) {
				type = "system_notification";
			}
			notificationJSONObject.put("type", type);

			//modifying the value of hasAttachment...
			Boolean hasAttachment=null;
			// Normalises the column into a Boolean that getSingleNotificationAsJSON can compare
			// against Boolean.TRUE.
			if((Boolean)row.get("HASATTACHMENT")){
				hasAttachment=true;
			}
			else{
				hasAttachment=false;
			}
			notificationJSONObject.put("has_attachments", hasAttachment);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return notificationJSONObject;
	}
	/**
	 * Sorts recipient emails into to and cc by a case-insensitive TO_CC_BCC value and ignores any
	 * other value. Both keys are always present, holding empty arrays when no rows match.
	 */
	public HashMap<String,JSONArray> notificationRecipientsToJSONArray(Iterator<?>notifRecipientIterator){
		HashMap<String,JSONArray> toCC = new HashMap<String,JSONArray>();
		JSONArray to = new JSONArray();
		JSONArray cc = new JSONArray();
		
		while(notifRecipientIterator.hasNext()){
			Row row = (Row)notifRecipientIterator.next();
			String x =row.get("TO_CC_BCC").toString();
			if(x.equalsIgnoreCase("TO"))
			{
				to.put(row.get("RECIPIENT_EMAIL"));
			}
			else if(x.equalsIgnoreCase("CC"))
			{
				cc.put(row.get("RECIPIENT_EMAIL"));
			}
			
		}
		toCC.put("to", to);
		toCC.put("cc", cc);
		return toCC;
	}

	/**
	 * Maps stored type codes to API names, e.g. "CHG_REPLY" to "change_reply"; any unrecognised
	 * code becomes "system_notification".
	 */
	private String modifyNotificationType(String type) {
		if(type.equalsIgnoreCase("CHG_INCOMING"))
			return "change_incoming";
		else if(type.equalsIgnoreCase("CHG_REPLY"))
			return "change_reply";
		else if(type.equalsIgnoreCase("CHG_FORWARD"))
			return "change_forward";
		else if(type.equalsIgnoreCase("REQ_APPROVAL"))
			return "approval_request";
		else if(type.equalsIgnoreCase("Notify_Change"))
			return "change_notify";
		else 
			return "system_notification";
	}
}
