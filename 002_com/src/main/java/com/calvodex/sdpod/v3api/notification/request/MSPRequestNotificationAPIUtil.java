/*
 * Adds account data to request notification templates on top of RequestNotificationAPIUtil. A
 * lazily loaded holder class supplies one shared instance. The dollar-variable map gains account
 * entries, work order beans are filled with account data before substitution, and a per-request
 * transient object is cached on the APIRequest.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestNotificationAPIUtil extends RequestNotificationAPIUtil
{	
	private static Logger logger = Logger.getLogger(MSPRequestNotificationAPIUtil.class.getName());
	/**
	 * The holder is initialised only on the first getInstance call. It prefers the util class
	 * registered under "REQUESTNOTIFICAIONAPI_UTIL" and constructs this class directly only when
	 * none is returned. Exceptions are logged instead of thrown.
	 */
	private static class ObjectHolder {
        public static MSPRequestNotificationAPIUtil instance;
        static {
                try {
                	ServiceDeskUtil.getInstance();
					instance = (MSPRequestNotificationAPIUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL", null);
					if (instance == null) {
						instance = new MSPRequestNotificationAPIUtil();
					}
                }
                catch (Exception e) {
                	logger.log(Level.SEVERE, "Unable to instantiate class for MSPRequestNotificationAPIUtil:", e);
                }
        }
    }
	
    /**
     * Gets MSPRequestNotificationAPIUtil object as singleton.
     *
     * @return reference to MSPRequestNotificationAPIUtil object.
     */
    public static MSPRequestNotificationAPIUtil getInstance() {
            return ObjectHolder.instance;
    }
    
	/**
	 * Adds account variables only when the map is non-empty and already holds "${site.name}" or
	 * "$TaskId". For example, a map with "${site.name}" gains "${account.name}", labelled from the
	 * bundle, plus whatever account fields AccountAPIUtil adds. A failure there is logged and the
	 * map is returned with only the label added.
	 */
	protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd){
		if(!map.isEmpty()){
			boolean addAccount = false;
			if(map.containsKey("${site.name}") || map.containsKey("$TaskId")){
				addAccount = true;
			}
			if(addAccount) {
				map.put("${account.name}", bnd.getString("sdp.msp.common.account"));
				try {
					AccountAPIUtil.getInstance().includeAccountFieldsInMap(bnd,map,true,true);
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Unable to add account fields in dollar variable msp :",e);
				}
			}
		}
		return map;
	}

	@Override
	public void getReplacedDollarContent(String description,String subject,WorkOrder woBean,JSONObject resultJson,String templateType,NotificationBean notifyBean,String mode) throws Exception
	{   
		// Account data is loaded into the bean only when the description or subject refers to an
		// "${account." variable, so the superclass can substitute those values.
		if(description.contains("${account.") || subject.contains("${account.")){
			AccountAPIUtil.getInstance().includeAccountDataInBean(woBean,true);
		}
		super.getReplacedDollarContent(description, subject, woBean, resultJson, templateType, notifyBean, mode);
	}
	
	/**
	 * A null request gets a fresh, unshared object. Otherwise the first call stores a new object
	 * under "mspnotification_transient_object", and later calls in the same request get that same
	 * object back.
	 */
	public static MSPNotificationTransientObject getMSPNotificationTransientObject(APIRequest apiRequest){
		MSPNotificationTransientObject notifyTrans = new MSPNotificationTransientObject();
		if(apiRequest != null) {
			notifyTrans = (MSPNotificationTransientObject) apiRequest.getTransientValue("mspnotification_transient_object");
			if(notifyTrans == null){
				notifyTrans = new MSPNotificationTransientObject();
				apiRequest.setTransientValue("mspnotification_transient_object", notifyTrans);
			} 
		}
		return notifyTrans;
	
	}

}
