/*
 * Creates and reads notifications. On create, the input bean is prepared and the mail is sent,
 * then a data object is built with recipient rows. On read, queries get notification scoping, the
 * fetched data object has its description filled through readDescriptionFromFile, and GETs of
 * non-public notifications are refused to non-technicians. convertToDO fixes the create order:
 * type replacement and visibility hooks, which do nothing here beyond a log line, surround the
 * mail send. The description is then trimmed, the superclass builds the data object, and TO and CC
 * recipients are added to it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NotificationHandler extends DefaultEntityHandler {
	
	private static java.util.logging.Logger logger = Logger.getLogger(NotificationHandler.class.getName());
	
	
	public NotificationHandler(Entity entity) {
		super(entity);
	}
	
	protected void replaceNotificationTypes(NotificationBean notifyBean){
		
	}
	
	/**
	 * Recipients are added per key present in the bean: to gives TO rows, cc gives CC rows, and
	 * neither key gives no rows.
	 */
	protected void addRecipientDetails(DataObject notifyDO,NotificationBean notifyBean)throws Exception{
		if (notifyBean.has("to")){
			NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("Notification","Notification_Recipients",notifyBean,
				notifyDO,"TO");
		}
		if (notifyBean.has("cc")){
			NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("Notification","Notification_Recipients",notifyBean,
				notifyDO,"CC");
		}
	}
	
	/**
	 * Any failure is logged with its stack trace and rethrown as an SDPAPIException carrying the
	 * mail-sending-failed code. This stops convertToDO before any data object is built.
	 */
	protected void sendMailNotification(NotificationBean notifyBean)throws Exception{
		try{
			NotificationV3APIUtil.getInstance().sendMailNotification(notifyBean);
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw new SDPAPIException("sdp.common.mail.failNote" ,APICodes.CodeEnum.MAIL_SENDING_FAILED.getCode());
		}
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
		NotificationV3APIUtil.getInstance().applyScopingRulesForSelectQuery(query,"Notification");
	}
	
	protected void setVisibilityMode(NotificationBean notifyBean) throws Exception{
		logger.log(Level.FINE,"Inside setVisibilityMode");
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		NotificationBean notifyBean = (NotificationBean)apiRequest.inputData.getCurrentBeanObject();
		
		replaceNotificationTypes(notifyBean);
		
		// The mail is sent before trimming and before the data object exists. It therefore carries
		// the untrimmed description, and it has already gone out if a later step fails.
		sendMailNotification(notifyBean);
		
		setVisibilityMode(notifyBean);
		
		trimDescription(notifyBean);
		
		DataObject notifyDO = super.convertToDO(apiRequest);
		addRecipientDetails(notifyDO,notifyBean);
		
		return notifyDO;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		boolean isAuthorized = true;
		NotificationBean notifyBean = (NotificationBean)eob;
		if(EntityOperation.GET.equals(apiRequest.operation) && notifyBean != null){
			Boolean isPublic =notifyBean.optBoolean("is_public");
			if(isPublic != null && !isPublic && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()){
				isAuthorized = false;
			}
			else{
				isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
			}
		}
		else{
			isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
		}

		return isAuthorized;
	}
	
	/**
	 * The limit comes from the CONVNOTIFDESCSIZE value in the Conversation config, falling back to
	 * 65535 when it cannot be read or parsed. A description shorter than the limit is kept as is.
	 * One at or over the limit is replaced by getUnHTMLTrimmedString with that limit; with a limit
	 * of 1000, a 1000-character description is trimmed.
	 */
	protected void trimDescription(NotificationBean notifyBean) throws Exception{
		String notifyDesc = notifyBean.getDescription();
		int convLength;
		try{
			convLength = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVNOTIFDESCSIZE","Conversation"));
		}catch(Exception e){
			convLength = 65535;
		}
                //TRUNCATE THE DESCRIPTION IF IT REACHES THE CONFIGURED MAXIMUM LENGTH.
                if(notifyDesc.length() < convLength){
                    return;
                }
                notifyBean.setDescription(StringUtil.getInstance().getUnHTMLTrimmedString(notifyDesc, convLength));
	}

	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		DataObject notifyDO = super.getEntityDO(id);
		NotificationV3APIUtil.getInstance().readDescriptionFromFile("NotificationToDesc", notifyDO, "DESCRIPTION");
		
		return notifyDO;
	}
	
	

}
