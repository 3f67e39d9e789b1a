/*
 * Checks outgoing notification payloads and, when a notification is created as a copy, re-creates
 * its attachments for the new record. validate runs the base checks, requires outgoing mail to be
 * configured, drops an empty cc list and rejects an empty to list or a blank first recipient.
 * validateAndPreProcess acts only on ADD: it reads the copied_from source, swaps the attachment
 * list for copies made through the attachment API, then runs the base preprocessing. The
 * navigation details for fetching and copying come from getModuleNavInfo.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationValidator extends DefaultEntityValidator {

    public NotificationValidator(Entity entity) {
        super(entity);
    }
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    	 // The cast assumes the bean passed in is a NotificationBean; any other bean type fails
    	 // here with ClassCastException.
    	 NotificationBean notifyBean = (NotificationBean)currentBean;
    	 if(!super.validate(diff, currentBean, apiRequest)) {
    		 return false;
    	 }
    	 if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
        	// Thrown before any recipient check, so no notification passes validation while
        	// outgoing mail is unconfigured.
        	throw new SDPAPIException("mail.warning", "", 4001, new ArrayList());
         }
    	 
    	 if(notifyBean.has("cc") && notifyBean.getEmailCC().isEmpty()) {
    		 // An empty cc list is removed rather than rejected, so the request goes on with no cc
    		 // field.
    		 notifyBean.remove("cc");
    	 }
    	 
    	 // A missing to field passes; a present one fails when the list is empty or its first
    	 // entry is an empty object.
    	 if(notifyBean.has("to")){
    		 if(notifyBean.getEmailTO().isEmpty()) {
    			 return false;
    		 } else if(notifyBean.getEmailTO().getJSONObject(0).isEmpty()) {
    			 return false;
    		 }
    	 }
    	 
		return true;
    }
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Only ADD is handled; for other operations neither the attachment copy nor the base
        // preprocessing runs here.
        if(EntityOperation.ADD == apiRequest.operation){

            Long parentDraftID = null;
            String module = null;
            JSONObject copiedFromObj =  newBean.optJSONObject("copied_from");
            if (copiedFromObj != null) {
                // optLong and optString return defaults rather than null, so both values are
                // non-null whenever copied_from is present.
                parentDraftID = copiedFromObj.optLong("id");
                module = copiedFromObj.optString("module");
            }
            // The parent id from the URL is the target record the copies are made for.
            Long moduleID = apiRequest.navigationInfo.getParentId();
            Long userID = apiRequest.userId;

            if (parentDraftID != null && moduleID != null && module != null) {
                JSONArray attachArray = newBean.optJSONArray("attachments");
                if (attachArray!=null && attachArray.length()>0) {
                    attachArray = getNewAttachmentIdsForCopy(attachArray, moduleID, parentDraftID, userID, module);
                    newBean.put("attachments", attachArray);
                }
            }
            super.validateAndPreProcess(oldBean, newBean);
        }
    }
    /**
     * Fetches each listed attachment through the source's navigation path and copies those it can
     * read. It returns beans holding the new ids, followed by the ids it could not fetch,
     * unchanged. For ids [5, 7] where 7 cannot be read under the source, the result is [new id of
     * 5, 7].
     */
    private JSONArray getNewAttachmentIdsForCopy(JSONArray  attachArray, Long moduleID, Long parentNotificationID, Long loggedInUserID, String module) throws Exception {
        JSONArray newArrayForCopy = new JSONArray();
        ArrayList newAttrList;
        ArrayList failedList = new ArrayList();
        HashMap moduleNavMap = new HashMap();
        for(int i=0; i< attachArray.length() ;i++){
            JSONObject attachJson = (JSONObject)attachArray.get(i);
            Long attachmentId = attachJson.getLong("id");
            // Called outside the try, so an exception here aborts the whole copy instead of
            // marking one attachment as failed.
            moduleNavMap = getModuleNavInfo(moduleID, parentNotificationID, attachmentId, module);
            try {
                NavigationInfo navInfo = (NavigationInfo) moduleNavMap.get("navInfo");
                APIFrameworkUtil.validateURL(navInfo, Entity.getByName("attachment"), new Long[]{attachmentId});
                APIRequest newAPIRequest = SDPAPIUtil.invokeAPICall("attachment", attachmentId, EntityOperation.GET, null, navInfo, null, null, false, false, false, loggedInUserID, false, null, false);
                JSONObject attachmentInfo = newAPIRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("attachment");
                newArrayForCopy.put(attachmentInfo);
            } catch (Exception e) {
                // A failed fetch is not copied; its original id is passed through as is after the
                // copied ones.
                failedList.add(attachmentId);
                e.printStackTrace();
            }
        }
        // A call without an attachment id supplies urlPath, whose navigation info is handed to the
        // copy.
        moduleNavMap = getModuleNavInfo(moduleID, parentNotificationID, null, module);
        String urlPath = (String)moduleNavMap.get("urlPath");
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        newAttrList = AttachmentUtil.getInstance().copyAttachmentsUsingAPIReturnsAttachmentIds(newArrayForCopy, navInfo);
        newArrayForCopy = new JSONArray();
        for(int i=0; i < newAttrList.size(); i++){
            Long attachmentId = (Long)newAttrList.get(i);
            EntityBeanObject attachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
            attachBean.setId(attachmentId);
            newArrayForCopy.put(attachBean);
        }
        for(int i=0; i < failedList.size(); i++) {
            Long notFromParentAttachmentId = (Long) failedList.get(i);
            EntityBeanObject notFromParentAttachBean = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
            notFromParentAttachBean.setId(notFromParentAttachmentId);
            newArrayForCopy.put(notFromParentAttachBean);
        }
        return newArrayForCopy;
    }
    /**
     * Called once per attachment with its id, and once more with a null attachment id for the
     * copy's url path.
     */
    protected HashMap getModuleNavInfo(Long moduleID, Long parentNotificationID, Long attachmentID, String module) throws Exception{
        // Supplies the "navInfo" and "urlPath" entries of the copy source; the base version has none
        return null;
    }

}
