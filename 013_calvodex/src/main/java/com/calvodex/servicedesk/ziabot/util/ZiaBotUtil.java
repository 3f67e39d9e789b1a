package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.ziabot.subroutines.SDPSubRoutines;
import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.bot.BotBuilder;
import com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ZiaBotUtil {
	/**
	 * Both maps are keyed by the helpdesk id taken from MDHThreadLocal.
	 */
	private static HashMap<Long, Bot> botMap = new HashMap<>();
	private static final HashMap<Long, String> botTypeMap = new HashMap<>();


	public static Bot getBot() {
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		Bot bot = botMap.get(helpdeskId);
		if (bot == null) {
			try {
				// Passing true skips the getBot() call inside loadZiaBot, which would recurse
				// here, and ignores the saved bot file. On failure the error is logged and null is
				// returned.
				bot = loadZiaBot(helpdeskId, true);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in loading Zia Bot for helpdeskId: " + helpdeskId, e);
			}
		}
		return bot;
	}

	public static void clearBotAndBotType() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		botMap.remove(helpdeskId);
		botTypeMap.remove(helpdeskId);
	}

	public static void setBot(Bot bot, boolean isAgentMode) {
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		botMap.put(helpdeskId, bot);
		botTypeMap.put(helpdeskId, isAgentMode ? "ask_zia" : "classic_bot");
	}

	private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

	public static Set<String> nodeSectionTitleSet;

	static {
		String[] nodeSectionTitleArray = { "zia.bot.start.title", "zia.bot.enter.request.details",
				"zia.bot.recommended.solution", "zia.bot.recommended.kbarticles",
				"zia.bot.solution.helpful.reply", "sdp.admin.formcustom.removefield.confirmation.msz5",
				"zia.bot.rate.label", "sdp.searchitem.select_common.servicecatalog",
				"common.select.a.value_common.service.template.smallcase",
				"zia.bot.enter.requirement", "zia.bot.select.choices",
				"zia.bot.search.input", "zia.bot.select.topic", "zia.bot.search.input",
				"zia.bot.choose.announcement.type", "zia.bot.assist.title",
				"common.enter.values.label_common.requestid",
				"zia.bot.request.filter.title", "sdp.requests.newrequest.category.select",
				"sdp.requests.viewrequest.selectstatus", "sdp.requests.newrequest.priority.select",
				"sdp.searchitem.select_sdp.requests.common.mode", "zia.bot.request.filter.title",
				"sdp.requests.newrequest.category.select", "sdp.requests.viewrequest.selectstatus",
				"sdp.requests.newrequest.priority.select", "sdp.searchitem.select_sdp.requests.common.mode",
				"common.choose.label_sdp.reports.tasks.module", "zia.bot.approval.title",
				"sdp.approve.approval.takeAction", "zia.bot.approve.or.reject",
				"zia.bot.approval.title", "sdp.approve.approval.takeAction",
				"zia.bot.approve.or.reject", "zia.bot.operation.select",
				"zia.bot.select.preference", "common.enter.values.label_common.requestid",
				"common.enter.values.label_common.requestid", "zia.bot.tech.assign",
				"zia.bot.operation.select", "common.enter.values.label_common.requestid",
				"zia.bot.enter.task.details", "common.enter.values.label_common.requestid",
				"zia.bot.select.task.add.comments", "sdp.request.resolution.addurcomments",
				"common.enter.values.label_common.requestid", "zia.bot.select.task.update.comments",
				"zia.bot.choose.update_sdp.common.comment", "sdp.request.resolution.addurcomments",
				"common.enter.values.label_common.requestid", "zia.bot.select.task.pickup",
				"common.enter.values.label_common.requestid", "zia.bot.select.task.assign.tech",
				"zia.bot.tech.assign", "zia.bot.operation.select", "common.enter.values.label_common.requestid",
				"common.enter.values.label_sdp.common.notes", "common.enter.values.label_common.requestid",
				"zia.bot.choose.update_common.note.smallcase", "common.add.value_sdp.common.notes",
				"zia.bot.assist.title", "zia.bot.assist.title",
				"common.select.an.value_common.incident.template.smallcase", "zia.bot.error", "sdp.common.operation.autherror" };
		// Repeated keys in the array collapse into one set entry.
		nodeSectionTitleSet = new HashSet<>(Arrays.asList(nodeSectionTitleArray));
	}
    private static JSONObject entityPropertiesJSON = null;
	public static HashMap<Long,HashMap> flagsMap = new HashMap<Long, HashMap> ();
	
    public static void loadZiaBotInStartup() throws Exception {
		Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			for (Object helpdeskid : helpdeskDetails.keySet()) {
				Long helpdeskIdL = (Long) helpdeskid;
				// getBot, setBot and getBotType all key on the thread's helpdesk, so it is
				// switched to each helpdesk in turn and restored in finally. The first failure
				// stops the loop and is rethrown.
				MDHThreadLocal.setHelpdeskId(helpdeskIdL);
				loadZiaBot(helpdeskIdL);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in loading Zia Bot in server startup", e);
			throw e;
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
		}
	}
	
	public static Bot loadZiaBot(Long helpdeskid, boolean isBotReset) throws Exception {
		// The mode comes from getBotType(), which reads the helpdesk set on the thread, not
		// helpdeskid. Callers must set the thread's helpdesk first.
		return loadZiaBot(helpdeskid, getBotType().equalsIgnoreCase("ask_zia"), isBotReset);
	}
	
	public static Bot loadZiaBot(Long helpdeskid) throws Exception {
		return loadZiaBot(helpdeskid, getBotType().equalsIgnoreCase("ask_zia"), false);
	}
	
    public static Bot loadZiaBot(Long helpdeskid,boolean isAgentMode,boolean isBotReset) throws Exception {
        Bot bot = null;
        if(!isBotReset){
            // getBot() builds a bot by itself on a cache miss, so this stays null only when that
            // build failed. Otherwise the else branch rebuilds over the existing memory and state.
            bot = getBot();
        }
        if(bot == null) {
            File botFile = null;
            if(!isBotReset){
                String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
                // For helpdesk 5 this is <root>/ZIA/bot/sdpbot_5.json. The file is read only when
                // not resetting.
                String FILEPATH = APPHOMENAME + File.separator + "bot"+File.separator+"sdpbot_"+helpdeskid.toString()+".json";
                botFile = new File(FILEPATH);    
            }

            JSONObject json;
            if(botFile != null && botFile.exists()) {
                String content = "";
                try(FileReader fr = new FileReader(botFile);BufferedReader br = new BufferedReader(fr);) {
                    String line;
                    while((line = br.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined directly. The JSON
                        // content does not depend on them.
                        content = content + line;
                    }
                }
                // An existing but empty file is an error, not a cue to regenerate the definition.
                if(content.isEmpty()) {
                    throw new Exception("sdp_bot.json is Empty");
                }
                json = new JSONObject(content);
            } else {
                json = getSDPBotJSON(isAgentMode);
                ZiaBotUtil.saveSDPBotJSON(json);
            }

            BotBuilder bb = BotBuilder.fromJSON(json);

            // A fresh build starts with empty per-user memory and state.
            BotMemory memory = new InMemoryStorage();
            BotState state = new InMemoryState();

            bot = bb.build(memory, state);
            // The subroutine and dynamic options are attached to every built bot, fresh or
            // rebuilt.
            bot.addSubRoutine("sdp", new SDPSubRoutines());
			DynamicBotOptions dynaOptions = new DynaBotOps();
			bot.setDynaOptions(dynaOptions);	
			setBot(bot, isAgentMode);
			// Flags are set only on a fresh build. The rebuild path keeps the helpdesk's previous
			// entry.
			setFlagsMap(helpdeskid);
			logger.log(Level.INFO, "Zia Bot loaded successfully");
		} else {
			JSONObject json = getSDPBotJSON(isAgentMode);
			ZiaBotUtil.saveSDPBotJSON(json);
			BotBuilder bb = BotBuilder.fromJSON(json);
			// Reusing the old memory and state keeps every user's conversation data across a
			// rebuild. Only the bot definition is replaced.
			bot = bb.build(bot.getMemory(), bot.getState());
			bot.addSubRoutine("sdp", new SDPSubRoutines());
			DynamicBotOptions dynaOptions = new DynaBotOps();
			bot.setDynaOptions(dynaOptions);
			setBot(bot, isAgentMode);
			logger.log(Level.INFO, "Zia Bot updated successfully");
		}
		return bot;
	}

	public static void setFlagsMap(Long helpdeskid){
		HashMap<String, ArrayList<String>> flags = new HashMap<>();
		// Both catalog flags list the same four node ids.
		flags.put("is_incident_catalog_shown", new ArrayList<>(Arrays.asList(
				getNodeIdByInternalName("solution_recommendation"),
				getNodeIdByInternalName("select_incident_category"),
				getNodeIdByInternalName("select_incident_template"),
				getNodeIdByInternalName("create_incident_template_request")
		)));
		flags.put("is_template_id_selected", new ArrayList<>(Arrays.asList(
				getNodeIdByInternalName("solution_recommendation"),
				getNodeIdByInternalName("select_incident_category"),
				getNodeIdByInternalName("select_incident_template"),
				getNodeIdByInternalName("create_incident_template_request")
		)));
		flags.put("is_incident_ticket_flow", new ArrayList<>(Arrays.asList(
				getNodeIdByInternalName("stateyourproblem_for_convbot"),
				getNodeIdByInternalName("gpt_solutions"),
				getNodeIdByInternalName("stateyourproblem_for_convbot_2"),
				getNodeIdByInternalName("default_options_menu_2"),
				getNodeIdByInternalName("default_options_menu_16"),
				getNodeIdByInternalName("create_request_in_solution_suggest")
		)));
		flagsMap.put(helpdeskid, flags);
	}

	public static void loadZiaBotAndNotifyUser(Long helpdeskid) throws Exception {
		loadZiaBotAndNotifyUser(helpdeskid, true, null);
	}
	public static void loadZiaBotAndNotifyUser(Long helpdeskid, boolean isCustomization, String botType) throws Exception {
		loadZiaBotAndNotifyUser(helpdeskid, isCustomization, botType, false);
	}
	public static void loadZiaBotAndNotifyUser(Long helpdeskid, boolean isCustomization, String botType, boolean isVendorSwitch) throws Exception {
		boolean isAgentMode = "ask_zia".equalsIgnoreCase(botType);
		Bot bot = loadZiaBot(helpdeskid, isAgentMode, false);
		BotMemory botMemory = bot.getMemory();
		ArrayList loggedInUsers = NotificationUtil.getInstance().getLoggedInUsers();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONObject messageJSON = new JSONObject();
		messageJSON.put("portal_id", helpdeskid);
		String alertMessage;
		// The customization message wins over the vendor-switch one. Only when both are false is
		// this treated as a mode switch, with the previous and current labels derived from the new
		// mode.
		if (isCustomization) {
			alertMessage = bnd.getString("zia.bot.reload.msg", new String[]{ServiceDeskUtil.getInstance().getUserName(userId)});
		} else if (isVendorSwitch) {
			alertMessage = bnd.getString("zia.bot.vendor.reload.msg", new String[]{ServiceDeskUtil.getInstance().getUserName(userId)});
		} else {
			messageJSON.put("is_mode_switch", true);
			String previousMode = "zia.bot.type.askzia";
			String currentMode = "zia.bot.type.classic";
			if (isAgentMode) {
				previousMode = "zia.bot.type.classic";
				currentMode = "zia.bot.type.askzia";
			}
			alertMessage = bnd.getString("zia.bot.mode.switch.msg", new String[]{bnd.getString(previousMode), bnd.getString(currentMode), ServiceDeskUtil.getInstance().getUserName(userId)});
		}
		messageJSON.put("message", alertMessage);
		Message message = new Message(messageJSON.toString(), 0L, null, "GeneralNotifications", "zia_bot_reload", null);
		for (Object user : loggedInUsers) {
			String userID = (String) user;
			Map<String, String> userMemory = botMemory.load(userID);
			if (userMemory != null) {
				// Removing reload_bot_initiated lets isZiaBotReloadInitiated return false once
				// more for each user after this reload.
				userMemory.remove("last_zia_msg");
				userMemory.remove("reload_bot_initiated");
			}
			NotificationServlet.sendUserMessage(userID, message);
		}
		// This runs on every path. The one-argument overload passes a null botType, which also
		// selects classic mode above.
		ZiaPluginUtil.getInstance().askZiaToggled(botType);
	}
	
	public static boolean isZiaBotReloadInitiated(Long userId){
		boolean reloadBotInitiated = true;
		Bot bot = getBot();
		Map<String, String> memMap = bot.getMemory().load(userId.toString());
		// The unlocked first check skips the lock once the flag is set. The second check under the
		// lock lets exactly one caller see false. A user with no memory counts as already
		// initiated.
		if(memMap!=null && !memMap.containsKey("reload_bot_initiated")){
			synchronized (memMap){
				if(!memMap.containsKey("reload_bot_initiated")){
					reloadBotInitiated = false;
					memMap.put("reload_bot_initiated", "true");
				}
			}
		}
		return reloadBotInitiated;
	}

	private static DataObject getBotDetailsDO() throws Exception {
		List tables = new ArrayList();
		tables.add("ZiaBot_Details");
		DataObject botDO = (DataObject) CacheUtil.getFromCache("ZIABOT_DETAILS_DO");
		if(botDO == null) {
			botDO = ResourcesUtil.getInstance().get("ZiaBot_Details", (Criteria) null);
			// The cache entry is registered against the ZiaBot_Details table name.
			CacheUtil.addToCache("ZIABOT_DETAILS_DO", botDO, tables);
		}
		return botDO;
	}

	public static boolean isZiaBotEnabled() throws Exception {
		Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
		// A missing row means disabled, and a rebranded install is always disabled.
		boolean isEnabled = botRow == null ? false : (boolean) botRow.getBoolean("IS_ENABLED");
		if(RebrandUtil.getInstance().isRebrand()) return false;
		return isEnabled;
	}
	public static Long getBotId() throws Exception {
		Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
		Long botId = (Long) botRow.getLong("BOT_ID");
		return botId;
	}
	public static String getBotType() throws Exception {
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		// A type cached by setBot takes priority over the stored BOT_TYPE column.
		if( !botTypeMap.isEmpty() && botTypeMap.containsKey(helpdeskId)){
			return botTypeMap.get(helpdeskId);
		}
		Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
		return (String) botRow.getString("BOT_TYPE");
	}
		
	public static Long getBotStatus(String statusname) throws Exception {
		switch(statusname){
			// Event names map to status names, e.g. action_cancelled to Cancelled. Anything else,
			// including "active", maps to Active.
			case "action_completion" : statusname = "Completed";
										break;
			case "param_prompt" : statusname = "Active";
										break;									
			case "action_cancelled" : statusname = "Cancelled";
										break;								
			case "action_interrupted" : statusname = "Interrupted";
										break;
			case "action_transferred" : statusname = "Transferred";
										break;
			default : statusname = "Active";
		}
		List tableNames = new ArrayList();
		tableNames.add("ZiaBot_Status");
		DataObject statusDO = (DataObject) CacheUtil.getFromCache("ZIABOT_STATUS_DO");
		if(statusDO == null) {
			statusDO = ResourcesUtil.getInstance().get("ZiaBot_Status", (Criteria) null);
			CacheUtil.addToCache("ZIABOT_STATUS_DO", statusDO,tableNames);
		}
		// The matching status row is looked up in the cached ZiaBot_Status data object, not in the
		// database.
		Criteria statusCri = new Criteria(Column.getColumn("ZiaBot_Status", "STATUS_NAME"), statusname, 0);
		Row statusRow = statusDO.getRow("ZiaBot_Status",statusCri);
		Long statusid = (Long) statusRow.get("ID");
		return statusid;
	}

	public static void loadMetricsData(JSONObject nodeObj) throws Exception {
		String originalStatus = nodeObj.getString("status");
		String statusStr = originalStatus;
		// already_transferred is stored as Transferred. The follow-up below is chosen from the
		// original status, so transferChat does not run again for it.
		if(originalStatus.equalsIgnoreCase("already_transferred"))
			statusStr = "action_transferred";
		Long chatID = nodeObj.getLong("chatid");
		DataObject metricsDO = ResourcesUtil.getInstance().constructDataObject();
		Row metricsRow = new Row("ZiaBot_Node_Metrics");
		metricsRow.set("CHATID",chatID);
		metricsRow.set("CHAT_INFOID",nodeObj.getLong("chat_infoid"));
		metricsRow.set("USERID",nodeObj.getLong("userid"));
		metricsRow.set("HELPDESKID",MDHThreadLocal.getHelpdesk());
		Long nodeId = nodeObj.getLong("nodeid");
		// The node ID is read back from the node-details data object by matching on ID.
		nodeId = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeId, 0));
		metricsRow.set("NODE_ID",nodeId);
		metricsRow.set("STATUS",getBotStatus(statusStr));
		if(nodeObj.has("ratings")){
			metricsRow.set("RATINGS",nodeObj.getLong("ratings"));
		}
		if(nodeObj.has("comments")){
			metricsRow.set("COMMENTS",nodeObj.getString("comments"));
		}
		// The new row is inserted before the chat-wide updates. With action_completion it is
		// already Completed, so completeChat changes only the chat's earlier Active rows.
		metricsDO.addRow(metricsRow);
		ResourcesUtil.getInstance().add(metricsDO);
		if(originalStatus.equalsIgnoreCase("action_completion")){
			completeChat(chatID);
		}else if(originalStatus.equalsIgnoreCase("action_cancellation")){
			closeChat(chatID);
		}else if(originalStatus.equalsIgnoreCase("action_transferred")){
			transferChat(chatID);
		}		
	}

	public static void completeChat(Long chatID) throws Exception {
		Long completedId = getBotStatus("action_completion");
		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
		while(metricsItr.hasNext()){
			Row row = (Row) metricsItr.next();
			// All Active rows of the chat become Completed, written in one update.
			row.set("STATUS",completedId);
			metricsDO.updateRow(row);
		}
		ResourcesUtil.getInstance().update(metricsDO);
	}
	
	public static ArrayList<Long> getTranferredList(Long chatID) throws Exception {
		ArrayList<Long> transferedList= new ArrayList<Long>();
		Long transferId = getBotStatus("action_transferred");
		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
		while(metricsItr.hasNext()){
			Row row = (Row) metricsItr.next();
			// Each transferred row's CHAT_INFOID is returned. With no Active rows for the chat,
			// the list is empty and nothing is changed.
			transferedList.add(row.getLong("CHAT_INFOID"));
			row.set("STATUS",transferId);
			metricsDO.updateRow(row);
		}
		ResourcesUtil.getInstance().update(metricsDO);
		return transferedList;
	}
		
	public static void moveMessages(ArrayList transferedList) throws Exception {
		Criteria crit = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        DataObject jsonDO = ResourcesUtil.getInstance().get("ChatJson",crit);
        // Rows are added only when at least one ChatJson entry matched.
        if(!jsonDO.isEmpty()) {
            DataObject messageDO = ResourcesUtil.getInstance().constructDataObject();
            Iterator itr = jsonDO.getRows("ChatJson");
            while (itr.hasNext()) {
                Row jsonRow = (Row)itr.next();
                String json = (String) jsonRow.getString("JSON");
                JSONParser jsonParser = new JSONParser();
                // The stored JSON is parsed with json-simple and turned back into an org.json
                // object via toString. Each entry must contain a message key.
                Object messObj = jsonParser.parse(json);
                JSONObject messageObj = new JSONObject(messObj.toString());
				String message = messageObj.getString("message");
				Long chatinfoid = jsonRow.getLong("CHAT_INFOID");
				Row messageRow = new Row("ChatMessages");
				messageRow.set("CHAT_INFOID",chatinfoid);
				messageRow.set("MESSAGE",message);
				messageDO.addRow(messageRow);                
            }
            ResourcesUtil.getInstance().add(messageDO);
        }
	}
}
