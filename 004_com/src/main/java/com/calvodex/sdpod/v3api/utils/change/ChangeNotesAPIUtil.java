/*
 * This is the change-module version of the note mention-notification flow. It supplies
 * change-specific template names and loads the note row. It expands change placeholders and links
 * in notification titles and descriptions, and records each sent notification against the change.
 * It also strips mentions of users who have no access to the change. DataAccessUtil and
 * AccessTheChange are fetched once in a static block and reused by the query, insert and
 * access-check calls; callers get the single instance from getInstance.
 */
package com.calvodex.sdpod.v3api.utils.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeNotesAPIUtil extends NotesAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(ChangeNotesAPIUtil.class.getName());

    /**
     * This is created lazily by getInstance. The private constructor leaves getInstance as the
     * only way to obtain an instance.
     */
    private static ChangeNotesAPIUtil notesUtil = null;
    private static DataAccessUtil dataAccUtil;
    private static AccessTheChange chgAccess;

    static {
        // If either lookup throws, the exception is logged and the field that was not yet assigned
        // stays null.
        try {
            dataAccUtil = DataAccessUtil.getInstance();
            chgAccess = AccessTheChange.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
        }
    }

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static ChangeNotesAPIUtil getInstance() {
        if (notesUtil == null) {
            notesUtil = new ChangeNotesAPIUtil();
        }
        return notesUtil;
    }

    private ChangeNotesAPIUtil() {
    }

    public String getEmailNotificationTemplate() {
        return "Change_Notes_Mention";
    }

    public String getNotificationPreferenceTemplate() {
        return "change-notes-mention";
    }

    @Override
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
        // Only the note itself is loaded: every SDPNotes column for the row whose NOTESID matches
        // noteId. parentEntityId and entity are not used here.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDPNotes"));
        sql.addSelectColumn(Column.getColumn("SDPNotes", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SDPNotes", "NOTESID"), noteId, 0);
        sql.setCriteria(criteria);
        DataObject notesDO = (DataObject) dataAccUtil.get(sql);
        return notesDO;
    }

    @Override
    public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {
        // The parent sends the notification. When it yields an ID, a Notify_Change row linking
        // that notification to the change (parentEntityId) is inserted. A null ID leaves nothing
        // recorded and is returned as is.
        Long notificationId = super.sendImmediateMentionNotification(template, toAddress, notificationMode, notesDO, extraParams, parentEntity, parentEntityId, baseTable, entity);
        if (notificationId != null) {
            DataObject dObj = dataAccUtil.constructDataObject();
            Row notRow = new Row("Notify_Change");
            notRow.set("CHANGEID", parentEntityId);
            notRow.set("NOTIFICATIONID", notificationId);
            dObj.addRow(notRow);
            dataAccUtil.add(dObj);
        }
        return notificationId;
    }

    @Override
    public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
        return super.replaceNotificationPlaceHoldersForMentions(notesDO, title, description, baseTable, parentEntityId, entity);
    }

    @Override
    public HashMap<String, String> replaceParentEntityDetails(Long parentEntityId, String title, String description) throws Exception {
        // This loads the change the note belongs to and expands change placeholders in the
        // description and title against it. The last flag differs: true for the description, false
        // for the title.
        SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery("Change", parentEntityId);
        DataObject dObject = DataAccessUtil.getInstance().get(sqlWO);
        description = ChangeManagementUtil.getInstance().getReplacedString(description, dObject, NotificationUtil.getInstance().getReplaceListForChange(), null, true);
        title = ChangeManagementUtil.getInstance().getReplacedString(title, dObject, NotificationUtil.getInstance().getReplaceListForChange(), null, false);
        // replaceLink returns a table whose "subject" and "content" entries become notify_title
        // and notify_description in the returned map.
        Hashtable ht = ChangeManagementUtil.getInstance().replaceLink(title, description, -1L, parentEntityId);
        HashMap<String, String> notificationDetails = new HashMap<String, String>();
        notificationDetails.put("notify_title", (String) ht.get("subject"));
        notificationDetails.put("notify_description", (String) ht.get("content"));
        return notificationDetails;
    }

    public Boolean canSendNotificationUsingAPI() {
        return Boolean.TRUE;
    }

    /**
     * Only "user" mentions are accepted for change notes.
     */
    public ArrayList<String> validMentionTypes() {
        ArrayList<String> validMentionTypes = new ArrayList<>(1);
        validMentionTypes.add("user");
        return validMentionTypes;
    }

    @Override
    public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
        // The parent's validation runs first, and the note it returns is what the loop below
        // filters further.
        note = super.validateMentions(bean, mentionsMap, transObj, note);
        if (mentionsMap != null && mentionsMap.containsKey("user")) {
            // The bean must carry a change object with an id. The ID stays a string for the access
            // checks, and is converted only for the site check.
            String changeID = bean.getJSONObject("change").getString("id");
            // The list is cast to ArrayList and edited in place, so rejected mentions also
            // disappear from the caller's mentionsMap.
            ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
            ArrayList<String> noScopeUserMentions = new ArrayList<>();

            for (String mention : userMentions) {
                // A mention of "null" or empty gives a null userIdLong. The removal condition
                // below then never matches, so such a mention is not removed.
                Long userIdLong = (!"null".equals(mention) && !mention.isEmpty()) ? Long.valueOf(Long.parseLong(mention)) : null;
                ArrayList roles = AccessTheChange.getInstance().getChangeRoleIDsOfUser(mention, changeID);
                Boolean isApprover = chgAccess.isUserChangeApproverForStage(mention, changeID, null);
                Boolean viewChangePerm = (ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", Long.valueOf(mention)) && chgAccess.changeAndUserSiteCheck(new Long(changeID), Long.parseLong(mention), null));

                // A user is kept if any one of these holds: a role on this change, approver status
                // for a stage, or the ViewChanges role together with a passing site check. For
                // example, a user with no change role, who is not an approver and lacks
                // ViewChanges, is stripped from the note and queued for removal.
                if (userIdLong != null && roles.isEmpty() && !isApprover && !viewChangePerm) {
                    note = removeInvalidMention("user", userIdLong, note);
                    noScopeUserMentions.add(mention);
                }
            }
            // Removal waits until after the loop, because removing from userMentions while
            // iterating over it would break the for-each iteration.
            if (noScopeUserMentions.size() > 0) {
                userMentions.removeAll(noScopeUserMentions);
            }
            return note;
        }
        return note;
    }

    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Change";
    }

    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        return "change-notes-mention";
    }

}
