/*
 * This is the problem-module version of the note mention flow. It supplies problem template names
 * and loads a note together with its problem, so that problem placeholders can resolve. It expands
 * those placeholders and problem links before handing the text to the parent's replacement, and
 * drops mentions of users who cannot view the problem. Separately, updateNotesPresent keeps the
 * problem's NOTESPRESENT flag in line with its note count. It does this by calling the notes-count
 * API and writing the flag only when the value changes. getInstance returns a lazily created
 * single instance.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProblemNotesAPIUtil extends NotesAPIUtil {

    private static ProblemNotesAPIUtil probNotesAPIUtil;

    private final Logger logger = Logger.getLogger(ProblemNotesAPIUtil.class.getName());

    public static ProblemNotesAPIUtil getInstance() {
        if (probNotesAPIUtil == null) {
            probNotesAPIUtil = new ProblemNotesAPIUtil();
        }
        return probNotesAPIUtil;
    }

    /**
     * A non-success API status or any exception is only logged, so callers never see a failure
     * from this method.
     */
    public void updateNotesPresent(Long probId) {
        try {
            // The problem's notes are counted through the internal API, called as the current
            // user, rather than by querying note rows here.
            APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("problem_note", null, "problems/" + probId + "/notes/_total_count", EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), true, true, null, null, false, false, null, Boolean.FALSE);
            EntityOrRelationshipResponse er = apiReq.result.er;
            if (er.getFinalStatus().equals(MessageType.SUCCESS)) {
                // optLong yields 0 when "notes" is absent, which makes the flag false.
                Long notesCount = ((JSONObject) er.getData()).optLong("notes");
                DataObject dob = DataAccessUtil.getInstance().get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), probId, 0));
                Row probRow = dob.getFirstRow("Problem");
                // The row is written only on a change. A count of 3 with NOTESPRESENT already true
                // skips the update; a count of 0 with the flag true flips it to false and saves
                // the row.
                if (!probRow.getBoolean("NOTESPRESENT").equals(notesCount > 0)) {
                    probRow.set("NOTESPRESENT", notesCount > 0);
                    dob.updateRow(probRow);
                    DataAccessUtil.getInstance().update(dob);
                }
            } else {
                logger.log(Level.SEVERE, "Problem while retrieving total notes count");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating problem NotesPresent", e);
        }
    }

    public String getEmailNotificationTemplate() {
        return "Problem_Notes_Mention";
    }

    public String getNotificationPreferenceTemplate() {
        return "prob-note-mention";
    }

    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        return "prob-note-mention";
    }

    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Problem";
    }

    @Override
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
        // The problem's rows are merged into the note's data object, so that later placeholder
        // replacement can read problem fields from this one object.
        DataObject notesDO = super.getNotesDOForNotification(noteId, parentEntityId, entity);
        DataObject probDO = ProblemManagementUtil.getInstance().getProblemDO(parentEntityId.toString());
        notesDO.merge(probDO);
        return notesDO;
    }

    @Override
    public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {
        // The parent's validation is not called here, and mentionsMap must be non-null because get
        // is called on it directly.
        ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
        ArrayList<String> noScopeUsers = new ArrayList();

        if (userMentions != null && userMentions.size() > 0) {
            for (String userID : userMentions) {
                Long userId = userID != null && !userID.equals("null") && !userID.isEmpty() ? Long.valueOf(Long.parseLong(userID)) : null;
                // The problem ID comes from the bean's problem object; optLong gives 0 when the id
                // is missing.
                Long problemId = bean.getJSONObject("problem").optLong("id");
                // A mention is kept only when the user holds the ViewProblems role and passes the
                // site restriction for this problem. Failing either check strips the mention from
                // the note and marks it for removal.
                if (!ServiceDeskUtil.getInstance().getRolesForUser(userId).contains("ViewProblems") || !ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", problemId, userId)) {
                    noScopeUsers.add(userId.toString());
                    note = removeInvalidMention("user", userId, note);
                }
            }
            // Removal waits until after the loop so the list is not changed while it is being
            // iterated. Because the list is edited in place, the change also reaches the caller's
            // mentionsMap.
            userMentions.removeAll(noScopeUsers);
        }
        return note;
    }

    public Boolean canSendNotificationUsingAPI() {
        return Boolean.TRUE;
    }

    @Override
    public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
        // Problem placeholders are resolved against the merged note-and-problem object from
        // getNotesDOForNotification. Links to the problem are then inserted, and the result goes
        // to the parent's replacement.
        title = NotificationUtil.getInstance().getReplacedString(title, notesDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
        description = NotificationUtil.getInstance().getReplacedString(description, notesDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
        title = ProblemAndChangeUtil.getInstance().replaceLink(title, parentEntityId, "Problem");
        description = ProblemAndChangeUtil.getInstance().replaceLink(description, parentEntityId, "Problem");

        return super.replaceNotificationPlaceHoldersForMentions(notesDO, title, description, baseTable, parentEntityId, entity);
    }
}
