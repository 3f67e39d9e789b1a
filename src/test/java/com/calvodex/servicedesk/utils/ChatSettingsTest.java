package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The chat settings of the MSP and SCP editions' chat utils (002, 007) on the core ChatUtil's tables. */
@Tag("server")
class ChatSettingsTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		update("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?), (?, ?)", 951, "Ann", 952, "Bob");
		update("INSERT INTO UserGroups (ID, NAME) VALUES (?, ?)", 61, "Chat group");
		update("INSERT INTO UserGroupMembers (USERGROUPID, USERID) VALUES (?, ?)", 61, 951);
	}

	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	static JSONObject save(String criteria, JSONArray accounts) throws Exception {
		JSONObject settings = new JSONObject().put("is_sdp_chat_enabled", true).put("include_exclude_criteria", criteria)
				.put("exclude_include_user_groups", new JSONArray().put(new JSONObject().put("id", 61)).put(new JSONObject().put("id", 999)))
				.put("exclude_include_accounts", accounts);
		return MSPChatUtil.getInstance().addChatSettings(new JSONArray().put(settings), 2L).getJSONObject("chat_settings");
	}

	@Test
	void chatIsKeptFromTheExcludedAccountsOnlyWhileTheIncludeAndGroupFeaturesAreOff() throws Exception {
		MSPChatUtil chat = MSPChatUtil.getInstance();
		assertFalse(chat.isChatEnabled(952L, "Technician"), "chat is off until it is set on");

		// the features of an include list and of user groups are off (FeatureConfigurator): the settings keep EXCLUDE and no group
		JSONObject kept = save("INCLUDE", new JSONArray());
		assertEquals("EXCLUDE", kept.getString("include_exclude_criteria"), kept.toString());
		assertEquals(0, kept.getJSONArray("exclude_include_user_groups").length(), kept.toString());
		assertEquals(0, kept.getJSONArray("exclude_include_accounts").length());

		assertTrue(chat.isChatEnabled(952L, "Technician"));
		assertTrue(ChatUtil.getInstance().isChatEnabled(951L, "Requester"), "no group is excluded");
		assertTrue(ChatUtil.getInstance().isChatEnabled(952L, "Requester"));
		assertTrue(chat.isChatEnabledForTheAccount(5L), "EXCLUDE: an account not listed has chat");
		assertTrue(chat.isChatEnabledForTheAccount(null));
		// a requester's account and a listed account are the MSP edition's, which is not licensed
		assertThrows(IllegalStateException.class, () -> chat.isChatEnabled(951L, "Requester"));
		assertThrows(IllegalStateException.class, () -> save("EXCLUDE", new JSONArray().put(new JSONObject().put("id", 5))));
		// the SCP edition's chat also needs the Chat module, which the program has no licence for
		assertFalse(SCPChatUtil.getInstance().getIsSDPChatEnabled());
	}
}
