/*
 * Enriches a bell notification's JSON for the current user. It builds the display message from the
 * sender, module and notification type and adds the client date and time. It also attaches the
 * module's helpdesk with an owner flag, name and status. On MDH setups it appends the helpdesk
 * name to messages that are not common notifications. It does not call the parent's
 * transformEntityJSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class UserBellNotificationTransformer extends com.calvodex.sdpod.v3api.handler.EntityTransformer{
    public UserBellNotificationTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
        Long userId=ServiceDeskUtil.getInstance().getUserId();
        Long moduleId=entityJSON.optLong("module_id");
        // getString throws when type is missing, so every notification needs one; module_id falls
        // back to 0 through optLong.
        String notifyType = entityJSON.getString("type");
        String senderName = "-";
        // The sender stays "-" when owner is absent, null, or JSON null, whose toString is "null".
        if(entityJSON.has("owner") && entityJSON.get("owner") != null && !("null".equals(entityJSON.get("owner").toString()))){
            senderName = entityJSON.getJSONObject("owner").getString("name");
        }
        Long helpdeskId=MDHSettings.getInstance().getHelpdeskId(moduleId);
        Boolean isHelpdeskOwner=MDHSettings.getInstance().isPortalOwnerForHelpdesk(helpdeskId,userId);
        JSONObject data = TechnicianSpaceUtil.getInstance().getDisplayMessage(senderName, moduleId, notifyType, userId);
        String display_message = data.getString("display_message");
        // time must be an object holding a long value; otherwise getJSONObject or getLong throws.
        JSONObject timeobj=getClientDateTimeObjForUserNotification(entityJSON.getJSONObject("time").getLong("value"));
        JSONObject clientTime = new JSONObject();
        clientTime.put("date", timeobj.getString("date"));
        clientTime.put("time", timeobj.getString("time"));
        JSONObject helpdesk = new JSONObject();
        helpdesk.put("is_owner",isHelpdeskOwner);
        helpdesk.put("name",MDHSettings.getInstance().getHelpdeskName(helpdeskId));
        helpdesk.put("status",MDHSettings.getInstance().getHelpdeskStatus(helpdeskId));
        helpdesk.put("id",helpdeskId);
        entityJSON.put("helpdesk", helpdesk);
        entityJSON.put("client_time", clientTime);
        DataObject notifAttrDO = TechnicianSpaceUtil.getInstance().getNotificationAttributesDO();
        Row notifAtrrRow =notifAttrDO.getRow("NotificationAttributes", new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), notifyType, 0));
        // Example: on an MDH setup with helpdesk "IT", a non-common message "X assigned" becomes
        // "X assigned - IT".
        if(MDHSettings.getInstance().isMDHSetup() && !notifAtrrRow.getBoolean("ISCOMMONNOTIFICATION")){
            display_message = display_message + " - " + MDHSettings.getInstance().getHelpdeskName(helpdeskId);
        }
        entityJSON.put("display_message", display_message);
        // Only account-locked notifications copy this flag, and getBoolean requires the display
        // data to carry it for that type.
        if("account-locked".equals(notifyType)) {
            entityJSON.put("is_account_locked", data.getBoolean("is_account_locked"));
        }
        // A module_id returned with the display data replaces the original and is written as a
        // string.
        if(data.has("module_id")){
            entityJSON.put("module_id", data.get("module_id").toString());
        }
    }

    /**
     * Labels a timestamp with the localized "today" or "yesterday" text when it falls inside the
     * inclusive range DateTime reports for that day. Otherwise it uses the client-formatted date.
     * The time part is always the client-formatted time, and the value may be any object whose
     * toString parses as a long.
     */
    public static JSONObject getClientDateTimeObjForUserNotification(Object value) throws Exception{
        JSONObject jsonObject=new JSONObject();
        Long date=new Long(value.toString());
        Hashtable today = DateTime.determine_From_To_Times("today");
        long todayfromdate = (Long) today.get("date1");
        long todaytodate = (Long) today.get("date2");
        Hashtable yesterday = DateTime.determine_From_To_Times("yesterday");
        long yesterdayfromdate = (Long) yesterday.get("date1");
        long yesterdaytodate = (Long) yesterday.get("date2");

        String formatedDate=null;
        // Example: if today's range is [1000, 1999], 1999 is labeled today, while 999 moves on to
        // the yesterday check.
        if(date>=todayfromdate && date<=todaytodate) {
            formatedDate=CustomFilterUtil.getInstance().getI18NValueForPlaceHolders("today");
        }
        else if(date>=yesterdayfromdate && date<=yesterdaytodate) {
            formatedDate=CustomFilterUtil.getInstance().getI18NValueForPlaceHolders("yesterday");
        }
        else {
            formatedDate=SDPAPIUtil.getClientDate(date);
        }

        jsonObject.put("date", formatedDate);
        jsonObject.put("time", SDPAPIUtil.getClientTime(new Long(value.toString())));
        return jsonObject;
    }
}
