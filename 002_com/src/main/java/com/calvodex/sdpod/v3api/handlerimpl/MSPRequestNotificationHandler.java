/*
 * Prepares a request notification's address lists before the inherited conversion turns the bean
 * into a DataObject. Under an MSP license it can append the request's account managers to CC. For
 * conversations it moves CC into TO. It then hands TO, CC and BCC to getNonBlockedEmailIdsOnly.
 * Conversion continues only if TO still has an address or the transient notification object allows
 * skipping base validation; otherwise an SDPAPIException is thrown.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestNotificationHandler extends RequestNotificationHandler {

  public MSPRequestNotificationHandler(Entity entity) {
    super(entity);
  }
  private static Logger logger = Logger.getLogger(MSPRequestNotificationHandler.class.getName());

  /**
   * The step order matters: account managers are added to CC first, so for a conversation they end
   * up in TO along with the rest of CC.
   */
  protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    NotificationBean notifyBean = (NotificationBean)apiRequest.inputData.getCurrentBeanObject();
    if(ServiceDeskUtil.getInstance().isMSPLicense()){
      // Needs the flag present and true plus a request object; the request's id gives the
      // work-order account whose managers are looked up.
      if(notifyBean.has("sendAccManagersEnabled") && notifyBean.getBoolean("sendAccManagersEnabled") &&  notifyBean.has("request")){
        Long woID=notifyBean.getJSONObject("request").getLong("id");
        Long accountID=MSPDeskUtil.getInstance().getWOAccountId(woID);
        Hashtable accManagers=AccountUtil.getInstance().getAccManagersForAccount(new Long(accountID.longValue()));
        if(!accManagers.isEmpty()){
          // Starts from the caller's CC list, or an empty one, so manager addresses are appended
          // rather than replacing addresses already given.
          JSONArray ccArray = notifyBean.getEmailCC()!=null?notifyBean.getEmailCC():new JSONArray();
          Iterator accmgrs= accManagers.keySet().iterator();
          while (accmgrs.hasNext()){
            Long reqId= (Long) accmgrs.next();
            ArrayList userDetails= (ArrayList) accManagers.get(reqId);
            // Each map value is cast to a list whose third element (index 2) is the email;
            // managers with a null entry there are skipped.
            String emailId= (String) userDetails.get(2);
            if(emailId!=null){
              JSONObject accEmailList=new JSONObject();
              accEmailList.put("email_id",emailId);
              ccArray.put(accEmailList);
            }
          }
          notifyBean.setEmailCC(ccArray);
        }
      }
    }
    //if conversation, move the CC-ed address to TO:
    if(notifyBean.getNotificationType()!=null && "conversation".equals(notifyBean.getNotificationType())){//No I18N
      JSONArray ccArray = notifyBean.getEmailCC();
      if(ccArray != null && !ccArray.equals("")){//No I18N
        // The whole CC list becomes TO and CC is reset to empty, so any TO addresses the caller
        // supplied are replaced.
        notifyBean.setEmailTO(ccArray);
        notifyBean.setEmailCC(new JSONArray());
      }
    }

    HashMap<String, Object> allMailIdMap = new HashMap<String, Object>();
    allMailIdMap.put("TO", notifyBean.getEmailTO());
    // CC and BCC default to empty arrays so the map holds no null for them; TO is put in as is and
    // may be null.
    allMailIdMap.put("CC", notifyBean.getEmailCC()!=null?notifyBean.getEmailCC():new JSONArray());//No I18N
    allMailIdMap.put("BCC", notifyBean.getEmailBCC()!=null?notifyBean.getEmailBCC():new JSONArray());//No I18N
    MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(allMailIdMap);
    // A null or empty TO is rejected with code 4001 against the to field, unless the transient
    // object says base validation can be skipped.
    if((notifyBean.getEmailTO()!=null && notifyBean.getEmailTO().length()>=1) || NotificationV3APIUtil.getNotificationTransientObject(apiRequest).getCanSkipNotifyBaseValidation()) {
      return super.convertToDO(apiRequest);
    }else{
        throw new SDPAPIException("TO Address is blocked",4001,"to");//No I18N
    }

  }
}
