package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Announcements: mailing an announcement (its title and content) to users. */
public class AnnouncementUtil {

	private static final AnnouncementUtil INSTANCE = new AnnouncementUtil();

	public static AnnouncementUtil getInstance() {
		return INSTANCE;
	}

	/** Mails the announcement to each of the addresses, one mail each; none when no address is given. */
	public void mailUser(JSONArray emailIds, JSONObject announcement) throws Exception {
		for (int i = 0; emailIds != null && i < emailIds.length(); i++) {
			NotificationFactory.getInstance().sendMailNotification(emailIds.getString(i), announcement.optString("title"),
					announcement.optString("content"), null, "text/html");
		}
	}

	/** Of the announcements, those that are kept, at most limit, in the given order (each is shown to every requester). */
	public ArrayList getViewableAnnounceIdsForRequester(ArrayList announceIds, int limit, Long userId) throws Exception {
		ArrayList viewable = new ArrayList();
		DataObject kept = DataAccess.get("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announceIds.toArray(), QueryConstants.IN));
		for (Object id : announceIds) {
			if (viewable.size() < limit && kept.getRow("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), id, QueryConstants.EQUAL)) != null) {
				viewable.add(id);
			}
		}
		return viewable;
	}
}
