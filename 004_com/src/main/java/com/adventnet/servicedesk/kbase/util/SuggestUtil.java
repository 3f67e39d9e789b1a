package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The solutions (and announcements) suggested while a request is typed or submitted: the approved solutions whose
 * title holds the typed words, their details, and the time at which a requester last left such a suggestion.
 */
public class SuggestUtil {
    private static final SuggestUtil INSTANCE = new SuggestUtil();

    public static SuggestUtil getInstance() {
        return INSTANCE;
    }

    /** The ids, comma separated, of at most limit approved solutions whose title holds a word of the search; "null" for none. */
    public String getSolutionIds(String from, String searchstr, Integer limit, Long userId) throws Exception {
        StringBuilder ids = new StringBuilder();
        ArrayList<Long> found = new ArrayList<>();
        for (String word : searchstr.trim().split("\\s+")) {
            Criteria criteria = new Criteria(Column.getColumn("Solution", "TITLE"), word, QueryConstants.CONTAINS, false)
                    .and(new Criteria(Column.getColumn("Solution", "STATUSID"), approvedStatusId(), QueryConstants.EQUAL));
            Iterator rows = DataAccess.get("Solution", criteria).getRows("Solution");
            while (rows.hasNext() && found.size() < limit) {
                Long id = (Long) ((Row) rows.next()).get("SOLUTIONID");
                if (!found.contains(id)) {
                    found.add(id);
                    ids.append(ids.length() == 0 ? "" : ",").append(id);
                }
            }
        }
        return found.isEmpty() ? "null" : ids.toString();
    }

    /** {"solutions": [{id, title, description}]} for the given solution ids. */
    public JSONObject getSolutionDetailsAsJSON(ArrayList ids, Long userId) throws Exception {
        JSONArray solutions = new JSONArray();
        if (!ids.isEmpty()) {
            DataObject dobj = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), ids.toArray(), QueryConstants.IN));
            Iterator rows = dobj.getRows("Solution");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                solutions.put(new JSONObject().put("id", row.get("SOLUTIONID")).put("title", row.get("TITLE")).put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION")));
            }
        }
        return new JSONObject().put("solutions", solutions);
    }

    /** The ids of at most limit announcements whose title or message holds the search text. */
    public ArrayList<Long> getAnnouncementIds(String searchstr, Integer limit, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Announcement", "TITLE"), searchstr.trim(), QueryConstants.CONTAINS, false)
                .or(new Criteria(Column.getColumn("Announcement", "MESSAGE"), searchstr.trim(), QueryConstants.CONTAINS, false));
        ArrayList<Long> found = new ArrayList<>();
        Iterator rows = DataAccess.get("Announcement", criteria).getRows("Announcement");
        while (rows.hasNext() && found.size() < limit) {
            found.add((Long) ((Row) rows.next()).get("ANNOUNCEID"));
        }
        return found;
    }

    /** {"announcements": [{id, title, message}]} for the given ids; brief leaves out the message. */
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList ids, boolean brief) throws Exception {
        JSONArray announcements = new JSONArray();
        if (!ids.isEmpty()) {
            Iterator rows = DataAccess.get("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), ids.toArray(), QueryConstants.IN)).getRows("Announcement");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JSONObject announcement = new JSONObject().put("id", row.get("ANNOUNCEID")).put("title", row.get("TITLE"));
                announcements.put(brief ? announcement : announcement.put("message", row.get("MESSAGE") == null ? "" : row.get("MESSAGE")));
            }
        }
        return new JSONObject().put("announcements", announcements);
    }

    /** Notes the time at which the module's suggestions were last left without submitting (global config, SuggestCancellation). */
    public boolean setRequestCancellationTime(Long time, String module) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(module.toLowerCase(), "SuggestCancellation", String.valueOf(time));
        return true;
    }

    private Long approvedStatusId() throws Exception {
        return (Long) DataAccess.get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), "Approved", QueryConstants.EQUAL)).getFirstRow("SolutionStatus").get("STATUSID");
    }
}
