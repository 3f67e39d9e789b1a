package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.notification.util.NotificationFactory;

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

	/** Of the announcements, those the requester may see, at most limit: no table of the schema keeps announcements, so none. */
	public java.util.ArrayList getViewableAnnounceIdsForRequester(java.util.ArrayList announceIds, int limit, Long userId) throws Exception {
		return new java.util.ArrayList();
	}
}
