/*
 * Prepares custom notification templates for saving. This applies on ADD, or on UPDATE of a
 * template whose type starts with custom_template. It requires a name, rejects a name already used
 * in the same module, maps the module to its stored form, and rebuilds the display name and
 * notification type from the name and delivery mode. SMS templates may not carry non-empty
 * attachments or images.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;

public class NotificationTemplateValidator extends DefaultEntityValidator{
	
    public static final String CUSTOM_TEMPLATE = "custom_template";
    public static final String EMAIL =  WorkFlowConfig.NotificationModeType.E_MAIL.getAliasName();
    public static final String SMS = WorkFlowConfig.NotificationModeType.SMS.getAliasName();

    public static final String NAME = "name";
    public static final String MODULE = "module";
    /**
     * Maps lower-case API module names to stored names; only these two modules are accepted.
     */
    public static final HashMap<String,String> MODULENAMES = new HashMap<>();

    static {
        MODULENAMES.put("request","Request");
        MODULENAMES.put("release","Release");
    }
    
    public NotificationTemplateValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		super.validateAndPreProcess(oldBean, newBean);
		NotificationTemplateBean notifBean = (NotificationTemplateBean)newBean;
		NotificationTemplateBean oldNotifBean = (NotificationTemplateBean)oldBean;
		
        String notificationType = oldBean==null?null:oldNotifBean.getNotificationType();
        // On UPDATE, templates whose type lacks the custom_template prefix skip every check below.
        if(apiRequest.operation==EntityOperation.ADD || (apiRequest.operation==EntityOperation.UPDATE && notificationType.startsWith(CUSTOM_TEMPLATE))) {
        	
        	 String templateName = notifBean.getName();    	 
             String oldTemplateName = oldNotifBean==null?null:oldNotifBean.getName();
             
        	 if(templateName == null || templateName.trim().equals("")) {
                 throw new SDPAPIException(4012, "name");
             }
        	 
             // The duplicate lookup runs only for new or renamed templates, so an unchanged name
             // does not match its own row.
             if(oldTemplateName==null || !oldTemplateName.equals(templateName)) {
	        	 // The module here is the value as sent, since it is mapped to its stored form
	        	 // only further down.
	        	 Boolean isNameAlreadyExists = checkTemplateNameAvailability(templateName, notifBean.getModuleName());
	        	 
	             if(isNameAlreadyExists){
	                 throw new SDPAPIException(4008, "name");
	             }
	         }
             
             // Lower-casing lets "REQUEST" map to "Request"; a module outside the map throws 4001.
             String moduleName = MODULENAMES.get(notifBean.getModuleName().toLowerCase());
             if(moduleName==null) {
                 throw new SDPAPIException(4001, "module");
             }
             notifBean.setModuleName(moduleName);
 	        
 	        String mode = notifBean.getModeValue();
 	        String modeValue = EMAIL;
 	        // Any mode other than SMS, compared ignoring case, falls back to email, and so does a
 	        // missing mode.
 	        if(mode != null && SMS.equalsIgnoreCase(mode)){
 	        	modeValue = SMS;
 	        }
 	        // With name "Escalation" and mode "sms", this gives custom_template_Escalation_
 	        // followed by the SMS alias.
 	        String notifType = CUSTOM_TEMPLATE+"_"+notifBean.getName()+"_"+modeValue;
 	        notifBean.setDisplayName(notifBean.getName());
 	        notifBean.setNotificationType(notifType);
 	        
 	        if(SMS.equals(modeValue)) {
 	        	// Empty attachments or images arrays are allowed; only non-empty ones are refused
 	        	// for SMS.
 	        	if(notifBean.has("attachments") && !notifBean.getJSONArray("attachments").isEmpty()) {
 	        		throw new SDPAPIException(4001, "attachments");
 	        	}
 	        	
 	        	if(notifBean.has("images") && !notifBean.getJSONArray("images").isEmpty()) {
 	        		throw new SDPAPIException(4001, "images");
 	        	}
 	        }
	    }
	}

	/**
	 * Returns true when a NotificationContent row has this name and module, meaning the name is
	 * already taken.
	 */
	private boolean checkTemplateNameAvailability(String templateName, String module) throws Exception {
		Criteria nameCriteria = new Criteria(Column.getColumn("NotificationContent", "NAME"), templateName, 0, false);
		nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("NotificationContent", "MODULE"), module, 0, false));
		
		DataObject notifTemplateDO = DataAccessUtil.getInstance().get("NotificationContent", nameCriteria);
		if(notifTemplateDO != null && notifTemplateDO.containsTable("NotificationContent")) {
			return true;
		}
		return false;
	}
}
