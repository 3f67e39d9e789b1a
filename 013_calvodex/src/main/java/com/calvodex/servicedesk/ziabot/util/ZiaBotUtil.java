/*
 * Keeps one conversational bot per helpdesk and the database helpers around it. It builds the
 * bot's JSON definition from the node, section, button and validation tables, saves that
 * definition to a file and caches the built bot in memory. It also records per-node chat metrics,
 * renders transcripts, answers option searches typed into dynamic nodes, manages actions and
 * buttons, and calls the AI services for template and solution choices. Many methods read the
 * current helpdesk from MDHThreadLocal, so callers must set it first; the methods that loop over
 * helpdesks set it for each id and restore the caller's id in a finally block. Built bots and
 * their modes sit in two static maps keyed by helpdesk id, while per-user conversation data lives
 * in the bot's memory map under keys such as last_user_msg, last_zia_msg and reload_bot_initiated,
 * which pass data between the reply, transcript and notification methods.
 */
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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand;
import java.util.Collections;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch;
import com.calvodex.servicedesk.utils.HtmlParser;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.adventnet.ds.query.QueryConstants;
import java.io.FileWriter;
import java.util.TreeSet;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class ZiaBotUtil {
	/**
	 * Built bots keyed by helpdesk id. setBot writes entries, clearBotAndBotType removes them and
	 * getBot reads them. The map is shared by every thread that calls into this class.
	 */
	private static HashMap<Long, Bot> botMap = new HashMap<>();
	/**
	 * Mode stored alongside each cached bot: "ask_zia" for agent mode, otherwise "classic_bot".
	 * getBotType prefers this value over the BOT_TYPE column, so after setBot the in-memory mode
	 * decides the answer.
	 */
	private static final HashMap<Long, String> botTypeMap = new HashMap<>();


	/**
	 * Returns the current helpdesk's cached bot. On a miss it builds one through loadZiaBot with
	 * isBotReset set to true, which skips both the cache lookup and the saved file, regenerates
	 * the definition from the tables and rewrites the file. A build failure is only logged, so
	 * callers can receive null.
	 */
	public static Bot getBot() {
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		Bot bot = botMap.get(helpdeskId);
		if (bot == null) {
			try {
				bot = loadZiaBot(helpdeskId, true);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in loading Zia Bot for helpdeskId: " + helpdeskId, e);
			}
		}
		return bot;
	}

	/**
	 * Drops both the bot and its mode for the current helpdesk. The next getBot then rebuilds from
	 * the tables, and the next getBotType falls back to the ZiaBot_Details row until a new bot is
	 * stored.
	 */
	public static void clearBotAndBotType() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		botMap.remove(helpdeskId);
		botTypeMap.remove(helpdeskId);
	}

	/**
	 * Stores the bot under the thread-local helpdesk, not under any id passed to loadZiaBot, so
	 * that thread-local must already point at the right helpdesk. The flag becomes the mode string
	 * that getBotType and isAskZia later read back.
	 */
	public static void setBot(Bot bot, boolean isAgentMode) {
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		botMap.put(helpdeskId, bot);
		botTypeMap.put(helpdeskId, isAgentMode ? "ask_zia" : "classic_bot");
	}

	private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

	/**
	 * Resource-bundle keys that node section titles may carry, filled once by the static block
	 * below. Keys listed more than once in the array collapse to a single entry in the set.
	 */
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
		nodeSectionTitleSet = new HashSet<>(Arrays.asList(nodeSectionTitleArray));
	}
    /**
     * Parsed contents of entity_properties.json, loaded lazily by getEntityPropertiesJSON and then
     * kept for the life of the class, so later edits to the file are not seen. It stays null when
     * reading fails, and the next call then tries the file again.
     */
    private static JSONObject entityPropertiesJSON = null;
	/**
	 * Per-helpdesk table from a memory flag name to the node ids at which that flag may stay set.
	 * setFlagsMap fills it when a bot is first built, and clearFlagsInMemory reads it to drop
	 * flags that no longer apply.
	 */
	public static HashMap<Long,HashMap> flagsMap = new HashMap<Long, HashMap> ();
	
    /**
     * Builds the bot for every configured helpdesk. The thread-local is switched to each id in
     * turn because loadZiaBot, setBot and saveSDPBotJSON all read it rather than the argument. The
     * first failure stops the loop and is rethrown, and the finally block puts the caller's
     * helpdesk back either way.
     */
    public static void loadZiaBotInStartup() throws Exception {
		Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			for (Object helpdeskid : helpdeskDetails.keySet()) {
				Long helpdeskIdL = (Long) helpdeskid;
				MDHThreadLocal.setHelpdeskId(helpdeskIdL);
				// With isBotReset false this first calls getBot, which builds the bot from the
				// tables on a miss. loadZiaBot then sees a bot and takes its refresh branch, so on
				// startup the definition is generated twice for each helpdesk.
				loadZiaBot(helpdeskIdL);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in loading Zia Bot in server startup", e);
			throw e;
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
		}
	}
	
	/**
	 * Agent mode is taken from getBotType, which reads the cached mode or the details row of the
	 * thread-local helpdesk.
	 */
	public static Bot loadZiaBot(Long helpdeskid, boolean isBotReset) throws Exception {
		return loadZiaBot(helpdeskid, getBotType().equalsIgnoreCase("ask_zia"), isBotReset);
	}
	
	/**
	 * Same as the overload above with isBotReset false, so the cached bot is refreshed in place if
	 * one exists.
	 */
	public static Bot loadZiaBot(Long helpdeskid) throws Exception {
		return loadZiaBot(helpdeskid, getBotType().equalsIgnoreCase("ask_zia"), false);
	}
	
    /**
     * Builds or refreshes the bot for one helpdesk. Without a reset it first asks getBot; because
     * getBot itself builds on a miss, the first branch below runs only when that lookup returns
     * null, and only then is the sdpbot_<id>.json file under the root's ZIA/bot folder read. When
     * a bot is already in hand, the second branch regenerates the JSON from the tables, rewrites
     * the file and rebuilds while keeping the old memory and state, so users' conversations carry
     * over.
     */
    public static Bot loadZiaBot(Long helpdeskid,boolean isAgentMode,boolean isBotReset) throws Exception {
        Bot bot = null;
        if(!isBotReset){
            bot = getBot();
        }
        if(bot == null) {
            // botFile stays null on a reset, so the reset path always regenerates the definition
            // from the tables and never reads a saved file.
            File botFile = null;
            if(!isBotReset){
                String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
                String FILEPATH = APPHOMENAME + File.separator + "bot"+File.separator+"sdpbot_"+helpdeskid.toString()+".json";
                botFile = new File(FILEPATH);    
            }

            JSONObject json;
            if(botFile != null && botFile.exists()) {
                String content = "";
                // Lines are concatenated without newline separators. Whitespace between JSON
                // tokens carries no meaning, so the parse below is unaffected.
                try(FileReader fr = new FileReader(botFile);BufferedReader br = new BufferedReader(fr);) {
                    String line;
                    while((line = br.readLine()) != null) {
                        content = content + line;
                    }
                }
                // An existing but empty file is treated as an error here rather than being
                // regenerated; the exception goes back to the caller.
                if(content.isEmpty()) {
                    throw new Exception("sdp_bot.json is Empty");
                }
                json = new JSONObject(content);
            } else {
                // No saved file yet: generate the definition from the tables and write it, so a
                // later non-reset load can find it.
                json = getSDPBotJSON(isAgentMode);
                ZiaBotUtil.saveSDPBotJSON(json);
            }

            BotBuilder bb = BotBuilder.fromJSON(json);

            // A newly built bot starts with empty in-memory storage and state, so no user
            // conversation from before this point is known to it.
            BotMemory memory = new InMemoryStorage();
            BotState state = new InMemoryState();

            bot = bb.build(memory, state);
            // Registers the subroutine set under the name "sdp". That is the value the generated
            // JSON puts in every java-type validation, every fallback condition and every slash
            // command, so those entries dispatch into this subroutine set.
            bot.addSubRoutine("sdp", new SDPSubRoutines());
			DynamicBotOptions dynaOptions = new DynaBotOps();
			bot.setDynaOptions(dynaOptions);	
			setBot(bot, isAgentMode);
			// Only a newly built bot recomputes the flag-to-node table; the refresh branch below
			// keeps the entry already stored for this helpdesk.
			setFlagsMap(helpdeskid);
			logger.log(Level.INFO, "Zia Bot loaded successfully");
		} else {
			// The refresh path never reads the saved file. It always regenerates the definition
			// from the tables and overwrites the file.
			JSONObject json = getSDPBotJSON(isAgentMode);
			ZiaBotUtil.saveSDPBotJSON(json);
			BotBuilder bb = BotBuilder.fromJSON(json);
			// Reuses the previous bot's memory and state objects, so each user's stored variables
			// and current node carry over into the rebuilt definition.
			bot = bb.build(bot.getMemory(), bot.getState());
			bot.addSubRoutine("sdp", new SDPSubRoutines());
			DynamicBotOptions dynaOptions = new DynaBotOps();
			bot.setDynaOptions(dynaOptions);
			setBot(bot, isAgentMode);
			logger.log(Level.INFO, "Zia Bot updated successfully");
		}
		return bot;
	}

	/**
	 * Maps three memory flags to the nodes at which each may remain set. Node ids are looked up by
	 * internal name in the cached node table, and any name not found contributes a null entry to
	 * the list. clearFlagsInMemory later removes a flag once the user is at a node outside its
	 * list; for example is_incident_ticket_flow survives only on the six conversational nodes
	 * listed.
	 */
	public static void setFlagsMap(Long helpdeskid){
		HashMap<String, ArrayList<String>> flags = new HashMap<>();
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
		// botType is null here, so isAgentMode in the main overload is false and the bot is loaded
		// in classic mode.
		loadZiaBotAndNotifyUser(helpdeskid, true, null);
	}
	public static void loadZiaBotAndNotifyUser(Long helpdeskid, boolean isCustomization, String botType) throws Exception {
		loadZiaBotAndNotifyUser(helpdeskid, isCustomization, botType, false);
	}
	/**
	 * Rebuilds the bot in the mode named by botType and notifies every logged-in user over the
	 * websocket. The message follows a fixed precedence: customization first, then vendor switch,
	 * otherwise a mode switch naming the previous and new modes and the user who made the change.
	 * Before each send, the user's last_zia_msg and reload_bot_initiated memory entries are
	 * removed, so the next transcript restarts and isZiaBotReloadInitiated can report false once
	 * more.
	 */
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
		if (isCustomization) {
			alertMessage = bnd.getString("zia.bot.reload.msg", new String[]{ServiceDeskUtil.getInstance().getUserName(userId)});
		} else if (isVendorSwitch) {
			alertMessage = bnd.getString("zia.bot.vendor.reload.msg", new String[]{ServiceDeskUtil.getInstance().getUserName(userId)});
		} else {
			messageJSON.put("is_mode_switch", true);
			// The labels start as a switch from agent mode to classic mode and are swapped when
			// the new mode is agent mode.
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
			// Memory is keyed by the user id string. A user without stored memory still receives
			// the message.
			Map<String, String> userMemory = botMemory.load(userID);
			if (userMemory != null) {
				userMemory.remove("last_zia_msg");
				userMemory.remove("reload_bot_initiated");
			}
			NotificationServlet.sendUserMessage(userID, message);
		}
		// The plugin is told the new bot type, which is null when called through the customization
		// overload.
		ZiaPluginUtil.getInstance().askZiaToggled(botType);
	}
	
	/**
	 * Returns false exactly once for each user after the reload markers are cleared. The first
	 * caller finds no reload_bot_initiated key, sets it and gets false; later callers get true.
	 * The key is checked again inside a lock on the user's memory map, so two concurrent callers
	 * cannot both see false. A user with no memory map always gets true.
	 */
	public static boolean isZiaBotReloadInitiated(Long userId){
		boolean reloadBotInitiated = true;
		Bot bot = getBot();
		Map<String, String> memMap = bot.getMemory().load(userId.toString());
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

	/**
	 * Whole ZiaBot_Details table through the cache under a fixed key, with the table name passed
	 * alongside the cached object. Every caller reads only the first row of the result.
	 */
	private static DataObject getBotDetailsDO() throws Exception {
		List tables = new ArrayList();
		tables.add("ZiaBot_Details");
		DataObject botDO = (DataObject) CacheUtil.getFromCache("ZIABOT_DETAILS_DO");
		if(botDO == null) {
			botDO = ResourcesUtil.getInstance().get("ZiaBot_Details", (Criteria) null);
			CacheUtil.addToCache("ZIABOT_DETAILS_DO", botDO, tables);
		}
		return botDO;
	}

	/**
	 * Enabled flag from the first details row; a missing row counts as disabled. A rebranded
	 * installation always reports disabled, whatever the row says.
	 */
	public static boolean isZiaBotEnabled() throws Exception {
		Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
		boolean isEnabled = botRow == null ? false : (boolean) botRow.getBoolean("IS_ENABLED");
		if(RebrandUtil.getInstance().isRebrand()) return false;
		return isEnabled;
	}
	public static Long getBotId() throws Exception {
		// Assumes a details row exists; with an empty table botRow is null and the next call
		// throws.
		Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
		Long botId = (Long) botRow.getLong("BOT_ID");
		return botId;
	}
	/**
	 * A mode stored with a cached bot wins; otherwise the BOT_TYPE column of the details row is
	 * returned. Before any bot is cached for this helpdesk, the answer therefore comes straight
	 * from the table.
	 */
	public static String getBotType() throws Exception {
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		if( !botTypeMap.isEmpty() && botTypeMap.containsKey(helpdeskId)){
			return botTypeMap.get(helpdeskId);
		}
		Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
		return (String) botRow.getString("BOT_TYPE");
	}
		
	/**
	 * Maps a bot action status to the id of the matching ZiaBot_Status row, looked up by name in
	 * the cached status table. Any status without its own case, including "active" and
	 * "already_transferred", falls to "Active". If no row carries the mapped name, statusRow is
	 * null and reading its ID throws.
	 */
	public static Long getBotStatus(String statusname) throws Exception {
		switch(statusname){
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
		Criteria statusCri = new Criteria(Column.getColumn("ZiaBot_Status", "STATUS_NAME"), statusname, 0);
		Row statusRow = statusDO.getRow("ZiaBot_Status",statusCri);
		Long statusid = (Long) statusRow.get("ID");
		return statusid;
	}

	public static void loadMetricsData(JSONObject nodeObj) throws Exception {
		// Reads the incoming status before any mapping; status, chatid, chat_infoid, userid and
		// nodeid are required keys, and a missing one throws JSONException.
		String originalStatus = nodeObj.getString("status");
		String statusStr = originalStatus;
		// "already_transferred" is stored as the Transferred status, but the follow-up switch
		// below tests the incoming string, so it does not start another transfer.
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
		// Resolves the node id through the cached node table. An id not present there yields null,
		// which is then written as NODE_ID.
		nodeId = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeId, 0));
		metricsRow.set("NODE_ID",nodeId);
		metricsRow.set("STATUS",getBotStatus(statusStr));
		// Ratings and comments are copied only when present; addZiaReply supplies ratings and
		// addUserReply supplies feedback comments.
		if(nodeObj.has("ratings")){
			metricsRow.set("RATINGS",nodeObj.getLong("ratings"));
		}
		if(nodeObj.has("comments")){
			metricsRow.set("COMMENTS",nodeObj.getString("comments"));
		}
		metricsDO.addRow(metricsRow);
		ResourcesUtil.getInstance().add(metricsDO);
		// Follow-up on the chat's rows still marked Active: completion marks them Completed, the
		// cancellation branch closes them, and a transfer moves the chat to technicians.
		if(originalStatus.equalsIgnoreCase("action_completion")){
			completeChat(chatID);
		}else if(originalStatus.equalsIgnoreCase("action_cancellation")){
			closeChat(chatID);
		}else if(originalStatus.equalsIgnoreCase("action_transferred")){
			transferChat(chatID);
		}		
	}

	/**
	 * Marks every metrics row of the chat that is still Active as Completed in one batch update.
	 * getBotStatus("active") reaches the Active row through its default case. Rows already
	 * Completed, Cancelled or Transferred keep their status.
	 */
	public static void completeChat(Long chatID) throws Exception {
		Long completedId = getBotStatus("action_completion");
		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
		while(metricsItr.hasNext()){
			Row row = (Row) metricsItr.next();
			row.set("STATUS",completedId);
			metricsDO.updateRow(row);
		}
		ResourcesUtil.getInstance().update(metricsDO);
	}
	
	/**
	 * Flips every still-Active metrics row of the chat to Transferred and returns their chat info
	 * ids in row order. Those ids drive the message copy, the re-parenting onto a new chat and the
	 * JSON deletion in transferChat.
	 */
	public static ArrayList<Long> getTranferredList(Long chatID) throws Exception {
		ArrayList<Long> transferedList= new ArrayList<Long>();
		Long transferId = getBotStatus("action_transferred");
		Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"), getBotStatus("active"), 0);
		metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
		DataObject metricsDO = ResourcesUtil.getInstance().get("ZiaBot_Node_Metrics", metricsCri);
		Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
		while(metricsItr.hasNext()){
			Row row = (Row) metricsItr.next();
			transferedList.add(row.getLong("CHAT_INFOID"));
			row.set("STATUS",transferId);
			metricsDO.updateRow(row);
		}
		ResourcesUtil.getInstance().update(metricsDO);
		return transferedList;
	}
		
	/**
	 * Copies the plain message text of each transferred chat entry from its ChatJson row into a
	 * new ChatMessages row with the same chat info id. Nothing is written when no ChatJson rows
	 * match the ids.
	 */
	public static void moveMessages(ArrayList transferedList) throws Exception {
		Criteria crit = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        DataObject jsonDO = ResourcesUtil.getInstance().get("ChatJson",crit);
        if(!jsonDO.isEmpty()) {
            DataObject messageDO = ResourcesUtil.getInstance().constructDataObject();
            Iterator itr = jsonDO.getRows("ChatJson");
            while (itr.hasNext()) {
                Row jsonRow = (Row)itr.next();
                String json = (String) jsonRow.getString("JSON");
                JSONParser jsonParser = new JSONParser();
                // The stored JSON text is parsed with the simple parser and re-serialized into an
                // org.json object only to read its message field; a row without that field throws.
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


    /**
     * Starts a new chat for the current user whose opening message is the localized request for
     * technician help, taken from that user's bundle. The transferred chat info rows are then
     * moved onto the new chat and marked as text. The new chat id is returned for
     * transferToActiveTechs.
     */
    static public Long mapNewChatID(ArrayList transferedList) throws Exception {
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        JSONObject chat_json = ChatUtil.getInstance().startNewChat(new JSONObject().put("message",new SDResourceBundle(userid).getString("zia.bot.need.technician.assistance")), null, userid, null, null, null);
        long newChatId = chat_json.getLong("id");
        Criteria crit1 = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("Chat_Info");
        updateQuery.setCriteria(crit1);
        updateQuery.setUpdateColumn("CHATID", newChatId);
        updateQuery.setUpdateColumn("TYPE", "text");
        ResourcesUtil.getInstance().update(updateQuery);
        return newChatId;
    }

    /**
     * Removes the ChatJson rows of the transferred entries. It runs after moveMessages, so their
     * text has already been copied into ChatMessages.
     */
    public static void deleteJSON(ArrayList transferedList) throws Exception {
        Criteria crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), transferedList.toArray(), 8);
        ResourcesUtil.getInstance().delete(crit);

    }

    /**
     * The order of these steps matters: statuses are flipped and ids collected first, text is
     * copied out of ChatJson before those rows are deleted, and the new chat must exist before
     * technicians are offered it. An empty transfer list still starts a new chat.
     */
    static public void transferChat(Long chatID) throws Exception {
        ArrayList<Long> transferedList = getTranferredList(chatID);
        moveMessages(transferedList);
        Long newId = mapNewChatID(transferedList);
        deleteJSON(transferedList);
        transferToActiveTechs(newId);


    }

    /**
     * Closes a chat's still-Active metrics rows. Rows are sorted newest first by their chat info
     * time; the newest is marked Interrupted and every older one Cancelled. For example, three
     * active rows at times 10, 20 and 30 end as Cancelled, Cancelled and Interrupted respectively.
     */
    static public void closeChat(Long chatID) throws Exception{
        Long status = getBotStatus("action_cancelled");
        Long status1= getBotStatus("action_interrupted");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_Node_Metrics"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "CHAT_INFOID"));
        selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
        selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME"));
        Join chatInfoJoin = new Join("ZiaBot_Node_Metrics", "Chat_Info", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 1);
        selectQuery.addJoin(chatInfoJoin);
        Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"),getBotStatus("active"),0);
        metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
        selectQuery.setCriteria(metricsCri);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
        DataObject metricsDO = ResourcesUtil.getInstance().get(selectQuery);
        Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
        int count = 1;
        while (metricsItr.hasNext()){
            Row row = (Row) metricsItr.next();
            // count is 1 only for the first row, which the descending time sort makes the latest
            // message.
            long status_id = count == 1 ? status1 : status;
            row.set("STATUS",status_id);
            metricsDO.updateRow(row);
            count++;
        }
        ResourcesUtil.getInstance().update(metricsDO);

    }

    /**
     * Saves a user's chat message to the bot chat and returns its chat info id, or null when the
     * chat no longer exists. The stored JSON marks the sender as the user and keeps the time in
     * milliseconds, while chat_message_time is in seconds. When the chat exists, a metrics row is
     * written for the node the user answered, with any submitted feedback comment attached.
     */
    static public Long addUserReply(JSONObject messObj) throws Exception {
        String messageStr = messObj.getString("messageStr");
        Long chat_id = messObj.getLong("chatid");
        String status = messObj.getString("status");
        Long user_id = ServiceDeskUtil.getInstance().getUserId();
        JSONObject userObj = new JSONObject();
        userObj.put("id", user_id);
        Long currentTime = System.currentTimeMillis();
        JSONObject messageJSON = new JSONObject();
        messageJSON.put("message", messageStr);
        messageJSON.put("mode", "chat");
        messageJSON.put("content_type", "text");
        messageJSON.put("sender", "user");
        messageJSON.put("user", userObj).put("time", currentTime.toString());
        JSONObject inputJSON = new JSONObject();
        inputJSON.put("type", "json");
        inputJSON.put("json", messageJSON);
        inputJSON.put("message", messageStr);
        inputJSON.put("chat_message_time", String.valueOf(currentTime / 1000));
        Long chat_infoid = null;
        // The chat may have been closed in the meantime; then nothing is saved, no metrics are
        // written and chat_infoid stays null.
        if (ChatUtil.getInstance().isChatExists(chat_id)) {
            JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
            chat_infoid = chatObj.getLong("chat_infoid");

            // Load the metrics data.
            JSONObject nodeObj = new JSONObject();
            nodeObj.put("chatid", chat_id).put("chat_infoid", chat_infoid).put("userid", user_id).put("nodeid", messObj.getLong("nodeid")).put("status", status);
                Map memMap = getBot().getMemory().load(user_id.toString());
                // A pending feedback comment is attached only when the remembered action is
                // submit. The comment is removed then so it is recorded once, while the action key
                // stays in memory.
                if(memMap != null && memMap.containsKey("sad_feedback_comment")) {
                    String action = (String) memMap.get("sad_feedback_action");
                    if("submit".equalsIgnoreCase(action))
                    {
                        String feedbackComment = (String) memMap.get("sad_feedback_comment");
                        nodeObj.put("comments",feedbackComment);
                        memMap.remove("sad_feedback_comment");
                    }
                }

            loadMetricsData(nodeObj);

        }
        // The id is put into messageJSON itself, so the remembered copy under last_user_msg
        // carries the chat info id that notifyZiaBotMsg later sends as chat_id; it is stored even
        // when the chat was missing and the id is null.
        loadLastReplyIntoBotMemory(messageJSON.put("id", chat_infoid).toString(), "last_user_msg");
        return chat_infoid;
    }

    /**
     * Flattens a bot response into one plain-text chat message from the bot user, saves it and
     * records node metrics. Text parts pick their display text by message type, input parts add
     * their prompt or title, and list parts add nothing. The final action status is the last one a
     * text part set, defaulting to param_prompt. JSON errors are logged and give null, and the
     * finally block always clears the skip-validation flag.
     */
    static public Long addZiaReply(JSONObject json) throws Exception {
        try {
            // messages and chat_id are required keys; a missing one raises JSONException, which
            // the catch below turns into a null result.
            JSONArray msgarray = json.getJSONArray("messages");
            Long chat_id = json.getLong("chat_id");
            String messageStr = "";
            String displayStr = "";
            Long time = System.currentTimeMillis();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            boolean isInvalidInput = false;
            boolean isEmptyData = false;
            String actionStatus ="";
            JSONObject userObj = new JSONObject();
            // Bot replies are stored as sent by the dedicated bot user, not by the person
            // chatting; that id also goes into the metrics row.
            Long user_id = ServiceDeskUtil.getInstance().getZiaBotUser();
            userObj.put("id", user_id);
            JSONObject data = new JSONObject();
            data.put("sender", "zia");
            data.put("mode", "chat");
            data.put("content_type", "text");
            data.put("user", userObj);
            data.put("time", time.toString());

            for (int i = 0; i < msgarray.length(); i++) {
                JSONObject obj = msgarray.getJSONObject(i);
                switch (obj.getString("type")) {
                    case "text":
                        // A text part with a list carries structured message details; a text part
                        // without one is plain bot text handled in the else branch.
                        if (obj.has("list")) {
                            JSONArray list = obj.getJSONArray("list");
                            // Only the first entry of the list is read, and its message_type
                            // decides the display text.
                            JSONObject dataObj = list.getJSONObject(0);
                            JSONObject messageObj = dataObj.getJSONObject("message_details");
                            actionStatus = messageObj.optString("action_status");
                            String messType = dataObj.optString("message_type");
                            String msgText = messageObj.has("text") ? translate(messageObj.getString("text"), bnd) : null;
                            if ("text".equalsIgnoreCase(messType)) {
                                // <br> tags become newlines, and an optional link is appended on
                                // its own line after the text.
                                displayStr = msgText != null ? msgText.replace("<br>", "\n") : "";
                                String link = messageObj.optString("link");
                                if (!link.isEmpty()) {
                                    displayStr = displayStr + "\n" + link;
                                }
                            } else if ("radio".equalsIgnoreCase(messType)) {
                                displayStr = "";
                            } else if ("summary".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.summary.msg");
                            } else if ("list".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.list.msg");
                            } else if ("show_count".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.count.msg");
                            } else if ("take_action".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("sdp.approve.approval.takeAction");
                            } else if ("feedback_comment".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.feedback.form.opened");
                            } else if ("exit_bot".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.exits");
                            } else if ("open_request_slider".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.request.form.label");
                            } else if (messType.equalsIgnoreCase("invalid-input")) {
                                isInvalidInput = true;
                                displayStr = msgText;
                            } else if (messType.equalsIgnoreCase("no-data")) {
                                isEmptyData = true;
                                // no-data also discards the text gathered so far before its own
                                // message is appended.
                                messageStr="";
                                displayStr = msgText;
                            }
                            else if (dataObj.getJSONObject("message_details").has("data")) {
                                if(dataObj.getJSONObject("message_details").optJSONArray("data").isEmpty()){
                                    displayStr = dataObj.getJSONObject("message_details").optString("empty_message");
                                }
                            }

                        } else {
                            // A plain text part sets the status only if no list part already did,
                            // defaulting to action_completion; an already_transferred status is
                            // then reported as action_completion.
                            if (actionStatus.isEmpty()) {
                                actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.optString("action_status");
                            }
                            actionStatus = actionStatus.equalsIgnoreCase("already_transferred") ? "action_completion" : actionStatus;
                            displayStr = translate(obj.getString("text"), bnd);
                        }
                        // Each part's display text goes on a new line; when the running text is
                        // still empty it is replaced rather than prefixed with a newline.
                        if (messageStr.isEmpty()) {
                            messageStr = displayStr;
                        } else {
                            messageStr = messageStr + "\n" + displayStr;
                        }
                        break;
                    // Text inputs add their translated prompt unless an invalid-input or no-data
                    // part came earlier; other input types add their translated title.
                    case "input":
                        if (obj.getString("inputType").equals("text")) {
                            String msgText = translate(obj.getString("text"), bnd);
                            if (isInvalidInput || isEmptyData)
                                break;
                            if (messageStr.isEmpty()) {
                                messageStr = msgText;
                            } else
                                messageStr = messageStr + "\n" + msgText;
                        } else {
                            String msgTtitle = translate(obj.getString("title"), bnd);
                            if (messageStr.isEmpty()) {
                                messageStr = msgTtitle;
                            } else
                                messageStr = messageStr + "\n" + msgTtitle;
                        }
                        break;

                    case "list":
                        break;
                }

            }
            // With no status from any part, the reply counts as a prompt still waiting for the
            // user.
            if (actionStatus.isEmpty()) {
                actionStatus = "param_prompt";
            }
            // The full text goes into the stored JSON before any truncation; only the top-level
            // message text below is cut.
            data.put("status", actionStatus);
            data.put("message", messageStr);
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("type", "json");
            inputJSON.put("json", data);
            // Text over 2000 characters keeps its first 1997 characters plus three dots, exactly
            // 2000 in all. For example, a 2500-character reply keeps characters 0 through 1996.
            if (messageStr.length() > 2000) {
                messageStr = messageStr.substring(0, 1997) + "...";
            }
            inputJSON.put("message", messageStr);
            inputJSON.put("chat_message_time", String.valueOf(time / 1000));
            Long chat_infoid = null;
            if (ChatUtil.getInstance().isChatExists(chat_id)) {
                JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
                chat_infoid = chatObj.getLong("chat_infoid");

                // Load the metrics data.
                if (json.has("nodeid")) {
                    JSONObject nodeObj = new JSONObject();
                    nodeObj.put("chatid", chat_id).put("chat_infoid", chat_infoid).put("userid", user_id).put("nodeid", json.optLong("nodeid")).put("status", actionStatus);
                    if (json.has("user_feedback")) {
                        String feedback = json.getString("user_feedback");
                        if (feedback.equalsIgnoreCase("happy") || feedback.equalsIgnoreCase("sad")) {
                            long ratingsid = getRatingsId(feedback);
                            nodeObj.put("ratings", ratingsid);
                        }

                    }
                    // Validation is skipped for the metrics insert made on behalf of the bot user;
                    // the finally block switches it back off even after an error.
                    MDHThreadLocal.setUserSkipValidation(true);
                    loadMetricsData(nodeObj);
                }

            }
            return chat_infoid;

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error in adding Zia reply", e);

        }finally {
            MDHThreadLocal.setUserSkipValidation(false);
        }
        return null;
    }

    /**
     * Decides whether a bot option, command or node may be shown to the current user by checking,
     * in order, each property present in otherProps. The first failing check returns false, and
     * absent properties never block. Checks cover an explicit is_enabled flag, user-type scope, an
     * AI use case, a licensed module, roles, whether a listing returns at least one record for
     * field_name, chat availability, requester access to solutions, and a cap on repeated solution
     * suggestions.
     */
    public static boolean isOptionAllowed(JSONObject otherProps) throws Exception {

        if (otherProps.has("is_enabled")) { // To find whether the action is enabled or not.
            if (!otherProps.getBoolean("is_enabled")) {
                return false;
            }
        }

        if (otherProps.has("scope")) { // Options scoped to one user type are not shown to the other.
            String scope = otherProps.getString("scope");
            // Scope "all", or any value other than Requester or Technician, lets every user type
            // through; only a requester-only option seen by a technician, or the reverse, is
            // blocked.
            if (!scope.equalsIgnoreCase("all")) {
                String userType = ServiceDeskUtil.getInstance().getUserType();
                if ((scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician")) || (scope.equalsIgnoreCase("Technician") && userType.equalsIgnoreCase("Requester"))) {
                    return false;
                }
            }
        }

        // platformai_scope names an AI use case that must be enabled for the option to show.
        if (otherProps.has("platformai_scope")) {
            if(!PlatformAIUtil.isUseCaseEnabled(otherProps.getString("platformai_scope"))){
                return false;
            }
        }

        if (otherProps.has("module")) { // Check the module enabled or not.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled(otherProps.getString("module"))) {
                return false;
            }
        }

        if (otherProps.has("role")) {
            // role is an object holding a roles array of role names and an optional shouldHaveAll
            // flag, for example {"roles":["CreateRequests"]} as built by getNodeScope.
            JSONObject roleObj = otherProps.getJSONObject("role");
            JSONArray roles = roleObj.getJSONArray("roles");
            String[] rolesToHave = new String[roles.length()];
            for (int i = 0; i < roles.length(); i++) {
                rolesToHave[i] = roles.getString(i);
            }
            // optBoolean gives false when shouldHaveAll is absent.
            boolean shouldHaveAll = roleObj.optBoolean("shouldHaveAll");
            if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, ServiceDeskUtil.getInstance().getUserId(), shouldHaveAll)) {
                return false;
            }
        }

        // field_name lists at most one record as the current user, since only existence matters,
        // and the option is hidden when none comes back. request_template is listed through its
        // URL path restricted to service templates and read from the template array; other names
        // read the entity's plural array. Any status other than 2000 leaves the array empty and so
        // hides the option.
        if (otherProps.has("field_name")) {
            String fieldName = otherProps.getString("field_name");
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 1);
            JSONArray dataArray = new JSONArray();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            if (fieldName.equals("request_template")) {
                String urlPath = "/requests/template";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                listInfo.put("search_criteria", new JSONObject().put("field", "is_service_template").put("condition", "=").put("value", true));
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(fieldName, new JSONObject().put("list_info", listInfo), navInfo, null, null, userId, false, false, "allowed_values", null, null, false);
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
                if (statusObj.getLong("status_code") == 2000L) {
                    dataArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
                }
            } else {
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(fieldName, new JSONObject().put("list_info", listInfo), null, null, null, userId, false, false, null, null, null, false);
                // response_status can arrive either as an array or as a single object; both shapes
                // are read for the status code.
                Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
                long status_code;
                if (statusObj instanceof JSONArray) {
                    status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
                } else {
                    status_code = ((JSONObject) statusObj).getLong("status_code");
                }
                if (status_code == 2000L) {
                    dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                }
            }
            if (dataArray.isEmpty()) {
                return false;
            }
        }

        if (otherProps.has("additional_properties")) {
            JSONObject addiitionalProps = otherProps.getJSONObject("additional_properties");
            // is_chat_enabled needs chat enabled for the user and user type and the requester's
            // site within chat operating hours; only the key's presence matters, not its value.
            if (addiitionalProps.has("is_chat_enabled")) {
                if (!ChatUtil.getInstance().isChatEnabled(ServiceDeskUtil.getInstance().getUserId(), ServiceDeskUtil.getInstance().getUserType()) || !ChatUtil.getInstance().isChatEnabledInOperationalHours(ServiceDeskUtil.getInstance().getRequesterSite(ServiceDeskUtil.getInstance().getUserId()))) {
                    return false;
                }
            }
            // Only requesters are checked against solution access; technicians pass this check.
            if (addiitionalProps.has("can_requester_access_solution")) {
                if (("Requester").equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()) {
                    return false;
                }
            }

        }
        // When solutions were already suggested to the user (the userID in otherProps if given,
        // else the current user), the option is hidden and the stored list cleared if the onnx
        // property is false, or if more ids were suggested than retry_count. For example, with
        // retry_count 2, three stored ids hide the option and reset the list, while two keep it
        // shown.
        if(otherProps.has("retry_count"))
        {
           Map memMap = otherProps.has("userID") ? getBot().getMemory().load(otherProps.getString("userID")) : getBot().getMemory().load(ServiceDeskUtil.getInstance().getUserId().toString());
           if(memMap.containsKey("suggested_solution_ids")) {
               JSONArray alreadySuggestedSolutions=new JSONArray(memMap.get("suggested_solution_ids").toString());
               String isOnnxEnabled = AIUtil.getAIProperty("is_onnx_jar_enabled");
               if ("false".equalsIgnoreCase(isOnnxEnabled)) {
                   memMap.remove("suggested_solution_ids");
                   return false;
               }
               else {
                   if (alreadySuggestedSolutions.length() > otherProps.getInt("retry_count")) {
                       memMap.remove("suggested_solution_ids");
                       return false;
                   }
               }
           }

        }

        if(otherProps.has("retry_count"))
        {
            Map memMap = getBot().getMemory().load(ServiceDeskUtil.getInstance().getUserId().toString());
            if(memMap.containsKey("suggested_solution_ids")) {
                JSONArray alreadySuggestedSolutions=new JSONArray(memMap.get("suggested_solution_ids").toString());
                String isOnnxEnabled = AIUtil.getAIProperty("is_onnx_jar_enabled");
                if ("false".equalsIgnoreCase(isOnnxEnabled)) {
                    memMap.remove("suggested_solution_ids");
                    return false;
                }
                else {
                    if (alreadySuggestedSolutions.length() > otherProps.getInt("retry_count")) {
                        memMap.remove("suggested_solution_ids");
                        return false;
                    }
                }
            }

        }
        return true;

    }

    /**
     * Returns the user's active bot chat, or starts one when there is none. A new chat opens with
     * the localized start title as a param_prompt message and is flagged first_conversation; when
     * several chats are active the first one returned is used.
     */
    public static JSONObject getChatId(Long currentUser) throws Exception {
        JSONObject chatObj = new JSONObject();
        JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(currentUser);
        if (chatarr.isEmpty()) {
            JSONObject userObj = new JSONObject().put("id", currentUser);
            Long time = System.currentTimeMillis();
            JSONObject inputData = new JSONObject().put("sender", "zia").put("mode", "chat").put("content_type", "text").put("user", userObj).put("time", time.toString()).put("status", "param_prompt").put("message", new SDResourceBundle(currentUser).getString("zia.bot.start.title")).put("from", "zia_bot");
            JSONObject chat_json = ChatUtil.getInstance().startNewChat(inputData, null, currentUser, null, null, null);
            Long chat_id = chat_json.getLong("id");
            Criteria crit = new Criteria(new Column("Chat", "ID"), chat_id, 0);
            // The chat info row created together with the new chat is looked up by chat id so its
            // id can be returned with the chat id.
            long chat_info_id = (Long)  DBUtilities.getInstance().getResultObject("Chat_Info", crit, "CHAT_INFOID");
            chatObj.put("chat_id", chat_id).put("chat_infoid", chat_info_id).put("first_conversation", true);

        } else {

            JSONObject chatDetails = (JSONObject) chatarr.get(0);
            Long chat_id = chatDetails.getLong("chat_id");
            chatObj.put("chat_id", chat_id).put("chat_infoid", chatDetails.getLong("chat_infoid"));
        }
        return chatObj;
    }

    /**
     * Builds the transcript shown when the bot window opens. Entries come from every bot chat the
     * user sent, not only chat_id, capped at bot_history_count and read newest first, then
     * reversed to oldest first. The entry matching the remembered last bot reply is replaced by
     * the refreshed copy from memory; other entries get their id spliced into the stored JSON and
     * long text trimmed. chat_id is used only when the bot has to be restarted.
     */
    public static JSONArray getUserActiveChat(Long chat_id) throws Exception {
        JSONArray transcriptArray = new JSONArray();
        int chatEntityId = ChatUtil.getInstance().getZiaChatEntity();
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        // reProcessData true refreshes dynamic options and card data in the remembered reply
        // before display; an empty object means there is no remembered reply.
        JSONObject lastReplyMsgObj = ZiaBotUtil.getLastReplyFromBotMemory(userId, "last_zia_msg",true);
        Long lastReplyChatId = lastReplyMsgObj.has("id") ? lastReplyMsgObj.getLong("id") : null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));

        Join chatJoin = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 2);

        Join chatJsonJoin = new Join("Chat_Info", "ChatJson", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2);

        selectQuery.addJoin(chatJoin);
        selectQuery.addJoin(chatJsonJoin);
        selectQuery.addSelectColumn(new Column("Chat", "*"));
        selectQuery.addSelectColumn(new Column("ChatJson", "*"));
        selectQuery.addSelectColumn(new Column("Chat_Info", "*"));

        Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), chatEntityId, 0).and(new Criteria(new Column("Chat", "SENDERID"), userId, 0));

        selectQuery.setCriteria(crit);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
        // The range starts at row 1 and takes bot_history_count rows; that property must hold an
        // integer string or the parse throws.
        selectQuery.setRange(new Range(1, Integer.valueOf(getZiaBotProperties().getString("bot_history_count"))));

        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);

        if (!(chatObj.isEmpty())) {
            Row chatInfoRow = null;
            Row chatMsgRow = null;
            Long chatInfoId = null;
            String replaceStr = null;
            JSONObject message = null;

            for (Iterator iter = chatObj.getRows("Chat_Info"); iter.hasNext();) {
                chatInfoRow = (Row) iter.next();
                chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
                // equals against a null lastReplyChatId is simply false, so every entry then takes
                // the stored-JSON path.
                if (!chatInfoId.equals(lastReplyChatId)) {
                    crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), chatInfoId, 0);
                    chatMsgRow = chatObj.getRow("ChatJson", crit);
                    String msg = (String) chatMsgRow.get("JSON");

                    // Adds the id as the first key by replacing the opening brace. For example
                    // {"message":"hi"} with id 42 becomes {"id":42,"message":"hi"}. This relies on
                    // the stored JSON being an object with at least one key.
                    replaceStr = "{\"id\":" + chatInfoId + ",";
                    msg = replaceStr + msg.substring(1);

                    message = new JSONObject(msg);
                    String trimmedMsg = message.getString("message");
                    // Text over 500 characters keeps its first 497 plus three dots, exactly 500
                    // characters.
                    trimmedMsg = trimmedMsg.length() > 500 ? trimmedMsg.substring(0, 497) + "..." : trimmedMsg;
                    message.put("message", trimmedMsg);
                } else {
                    // The remembered copy already carries the refreshed options and card data
                    // prepared by getLastReplyFromBotMemory.
                    message = lastReplyMsgObj.getJSONObject("last_reply_msg");
                }
                transcriptArray.put(message);
            }
        }

        //Rows come newest first; newJsonArray puts them back in chronological order
        JSONArray newJsonArray = new JSONArray();

        for (int i = transcriptArray.length() - 1; i >= 0; i--) {
            newJsonArray.put(transcriptArray.get(i));
        }

        //No remembered last reply, so start a new bot conversation
        if (lastReplyChatId == null) {
            // Restarts the conversation in bot memory and saves the opening reply so it gets a
            // chat info id. isInitialTranscript marks the fresh start for the client, and
            // user_chat_id is the current time in milliseconds.
            JSONObject start = getBot().start(userId.toString());
            start.put("chat_id", chat_id);
            Long chat_infoid_ziareply = addZiaReply(start);
            start.put("isInitialTranscript", true);
            start.put("user_chat_id", System.currentTimeMillis());
            start.put("zia_chat_id", chat_infoid_ziareply);
            JSONObject responseObj = MessageFormatter.botJSONObject(start);
            newJsonArray.put(responseObj);
        }
        return newJsonArray;
    }

    /**
     * Enables the bot only for the action enable_bot in any case; every other action disables it.
     * All details rows are updated, and an admin audit entry with entity id 1 is written whose old
     * value is the opposite of the new one rather than a value read from the table.
     */
    public static void updateZiaBotStatus(String action) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_Details");
        boolean status = "enable_bot".equalsIgnoreCase(action);
        updateQuery.setUpdateColumn("IS_ENABLED", status);
        ResourcesUtil.getInstance().update(updateQuery);

        HashMap<String, Object> auditMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

        auditMap.put("entityId", 1L);
        auditMap.put("module", "zia_bot_detail");
        auditMap.put("operation", "edit");
        fieldDiffArrayList.add(new FieldDiff("is_enabled", !status, status));

        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, (EntityBeanObject) null, auditMap);
    }

    /**
     * A missing details row reads as disabled.
     */
    public static boolean isEmbedZiaEnabled() throws Exception {
        Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        return botRow != null && botRow.getBoolean("IS_EMBED_ZIA_ENABLED");
    }

    /**
     * Embedding needs both the embed flag and the general enabled check, which also fails on a
     * rebranded installation.
     */
    public static boolean isEmbedZiaAllowed() throws Exception {
        return isEmbedZiaEnabled() && isZiaBotEnabled();
    }

    /**
     * Assumes a details row exists; unlike isEmbedZiaEnabled it does not guard against an empty
     * table.
     */
    public static JSONObject getEmbedZiaDetails() throws Exception {
        JSONObject data = new JSONObject();
        Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        data.put("is_embed_zia_enabled", botRow.getBoolean("IS_EMBED_ZIA_ENABLED"));
        data.put("is_zia_enabled", isZiaBotEnabled());
        data.put("id", botRow.getLong("BOT_ID"));
        data.put("chat_snippet", ChatUtil.getInstance().getExternalChatSnippet());
        return data;
    }

    /**
     * Whole action table from the cache under ZIA_BOT_ACTIONS_DO, loaded with a select of every
     * column on a miss.
     */
    public static DataObject getZiaBotActionsDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_ActionDetails");
        DataObject ziaBotActionsDO = (DataObject) CacheUtil.getFromCache("ZIA_BOT_ACTIONS_DO", tableNames, false);

            if (ziaBotActionsDO == null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ActionDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "*"));
                ziaBotActionsDO = ResourcesUtil.getInstance().get(selectQuery);
                CacheUtil.addToCache("ZIA_BOT_ACTIONS_DO", ziaBotActionsDO, tableNames);
            }
        return ziaBotActionsDO;
    }

    /**
     * Whole button table from the cache, loaded on a miss; getCommandScopes, getNodeScope and the
     * button helpers all read it.
     */
    public static DataObject getButtonDO() throws Exception {
        List tables = new ArrayList();
        tables.add("ZiaBot_ButtonDetails");
        DataObject buttonDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_BUTTONDETAILS_DO");
        if(buttonDetailsDO==null) {
            buttonDetailsDO = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", (Criteria) null);
            CacheUtil.addToCache("ZIABOT_BUTTONDETAILS_DO", buttonDetailsDO, tables);
        }
        return buttonDetailsDO;
    }

    /**
     * Builds the action catalogue for the admin screen. Enabled default actions go to
     * default_actions; enabled custom actions go to custom_actions with their function id and
     * optional view details. Function ids of custom actions, enabled or not, are gathered so the
     * query below can exclude them when listing the remaining active functions of the bot module
     * as choices. The result also carries the selectable modules, view types and id parameters.
     */
    public static JSONObject getZiaActionsJSON(Long userId) throws Exception {
        JSONArray defaultActions = new JSONArray();
        JSONArray customActions = new JSONArray();
        List<Long> customFunctionIds = new ArrayList<>(); // Function ids of the non-default actions
        DataObject ziaBotActionDetails = ZiaBotUtil.getZiaBotActionsDO();
        // Sorted by action name, so both action lists come out in alphabetical order.
        ziaBotActionDetails.sortRows("ZiaBot_ActionDetails", new SortColumn[]{new SortColumn("ZiaBot_ActionDetails", "ACTION_NAME",true)});

        for (Iterator actionRows = ziaBotActionDetails.getRows("ZiaBot_ActionDetails"); actionRows.hasNext(); ) {
            Row actionRow = (Row) actionRows.next();
            Long id = actionRow.getLong("ID");
            String name = actionRow.getString("ACTION_NAME");
            String description = actionRow.getString("DESCRIPTION");
            Long customFunction = actionRow.getLong("CUSTOMFUNCTION_ID");
            boolean isDefault = actionRow.getBoolean("ISDEFAULT");
            boolean isEnabled = actionRow.getBoolean("ISENABLED");
            String internalName = actionRow.getString("INTERNAL_NAME");
            String viewDetails = actionRow.getString("VIEWDETAILS");

            // Disabled custom actions are not listed, but their function ids still go into the
            // list the query below filters on; disabled default actions are dropped entirely.
            if(!isEnabled && !isDefault){
                customFunctionIds.add(customFunction);
            }
            else{
                if(isEnabled){
                    JSONObject action = new JSONObject();
                    action.put("id", id);
                    action.put("name", name);
                    // A null description is sent as an empty string.
                    action.put("description", description == null ? "" : description);
                    action.put("is_default", isDefault);
                    action.put("internal_name", internalName);
                    if (isDefault) {
                        defaultActions.put(action);
                    }
                    else {
                        // View details are parsed as JSON only when the column is not blank.
                        if (viewDetails != null && viewDetails.trim().length() != 0) {
                            JSONObject viewDetailsJSON = new JSONObject(viewDetails);
                            action.put("view_details", viewDetailsJSON);
                        }
                        customFunctionIds.add(customFunction);
                        action.put("custom_function", customFunction);
                        customActions.put(action);
                    }
                }
            }
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails","FUNCTIONID"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails","NAME"));
        // Restricts the functions to those of the bot module that are active, combined with the
        // collected function ids.
        Criteria ziaModuleCriteria = new Criteria(Column.getColumn("CustomFunctionDetails","MODULE_ID"),SDModuleUtil.getEntityID("zia"),0,false);
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails","FUNCTIONID"),customFunctionIds.toArray(),9));
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "ISACTIVE"), (Boolean) true, 0));
        sq.setCriteria(ziaModuleCriteria);
        sq.addSortColumn(new SortColumn(Column.getColumn("CustomFunctionDetails","NAME"), true));

        DataObject customFunctionsDO = DataAccessUtil.getInstance().get(sq);

        // Functions found here are appended after the custom actions with only their id and name,
        // in the name order set by the query.
        for (Iterator actionRows = customFunctionsDO.getRows("CustomFunctionDetails"); actionRows.hasNext(); ) {
            Row cfRow = (Row) actionRows.next();
            Long id = cfRow.getLong("FUNCTIONID");
            String name = cfRow.getString("NAME");
            JSONObject action = new JSONObject();
            action.put("custom_function", id);
            action.put("custom_function_name", name);
            customActions.put(action);
        }

        JSONObject modulesObject = getAllowedCFModules(userId);
        JSONArray modulesArray = modulesObject.getJSONArray("allowedCFModules");
        JSONObject moduleParameter = modulesObject.getJSONObject("moduleParameter");

        JSONArray typesArray = getAllowedViewTypes();

        return new JSONObject().put("zia_actions", new JSONObject()
                .put("default_actions", defaultActions)
                .put("custom_actions", customActions)
                .put("view_modules", modulesArray)
                .put("view_types", typesArray)
                .put("module_parameter", moduleParameter)
        );
    }

    /**
     * Four fixed view types in the order list, summary, count, text, each labelled through
     * getViewTypeI18N.
     */
    public static JSONArray getAllowedViewTypes() throws Exception {
        JSONArray typesArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        typesArray.put(new JSONObject().put("id", "list").put("name", getViewTypeI18N("list", bnd)));
        typesArray.put(new JSONObject().put("id", "summary").put("name", getViewTypeI18N("summary", bnd)));
        typesArray.put(new JSONObject().put("id", "count").put("name", getViewTypeI18N("count", bnd)));
        typesArray.put(new JSONObject().put("id", "text").put("name", getViewTypeI18N("text", bnd)));

        return typesArray;
    }

    /**
     * Unknown types return an empty label.
     */
    public static String getViewTypeI18N(String type, SDResourceBundle bnd) {
        String moduleI18N = "";
        switch(type) {
            case "list":
                moduleI18N = bnd.getString("sdp.change.calendar.listview");
                break;
            case "summary":
                moduleI18N = bnd.getString("common.view",new String[] {bnd.getString("sdp.requests.viewrequest.summary")});
                break;
            case "count":
                moduleI18N = bnd.getString("common.view",new String[] {bnd.getString("sdp.reports.default.summary_count")});
                break;
            case "text":
                moduleI18N = bnd.getString("common.view",new String[] {bnd.getString("common.message")});
                break;
            default:
                break;
        }
        return moduleI18N;
    }

    /**
     * Localizes a module id from entity_properties.json. A hyphenated id such as parent-child is
     * read as a parent entity plus one of its sub entities, giving "Parent - Child" from the
     * parent's display name and the display name of the module the sub entity points to. Only the
     * first two hyphen-separated parts are used, and a null or empty id gives an empty string.
     */
    public static String getModuleI18N(String module, SDResourceBundle bnd){
        String entityDisplayName = "";
        JSONObject entityObj;
        if(module!=null && !module.isEmpty()) {
            JSONObject entityPropertiesObject = getEntityPropertiesJSON();
            if (module.contains("-")) {
                String[] entitySplit = module.split("-");
                entityObj = entityPropertiesObject.getJSONObject(entitySplit[0]);
                entityDisplayName = bnd.getString(entityObj.getString("display_name"));
                JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(entitySplit[1]);
                String subEntityModule = subEntityObj.getString("module");
                entityDisplayName += " - " + bnd.getString(entityPropertiesObject.getJSONObject(subEntityModule).getString("display_name"));
            } else {
                entityDisplayName = bnd.getString(entityPropertiesObject.getJSONObject(module).getString("display_name"));
            }
        }
        return entityDisplayName;
    }

    /**
     * Lists the bot's slash commands the current user may use, as "/name" strings sorted
     * alphabetically. Commands whose button carries a scope are checked with isOptionAllowed;
     * commands without a scope entry are always listed. Any failure is logged and the list built
     * so far is returned.
     */
    public static List getZiaBotCommands() {
        ArrayList sortedList = new ArrayList();
        try {
            List<BotSlashCommand> slashCommands = ZiaBotUtil.getBot().getSlashCommands();
            JSONObject commandScopes = getCommandScopes();
            for (BotSlashCommand slashCommand : slashCommands) {
                // Slash ids are built as "slash" plus the bot command id in getSDPBotJSON, so
                // dropping those five letters leaves the bot command id that keys
                // getCommandScopes; for example slash17 becomes 17.
                String botCommandId = slashCommand.getId().substring(5); // drops the first 5 characters of the id
                if(commandScopes.has(botCommandId) && ! isOptionAllowed((JSONObject) commandScopes.get(botCommandId))) {
                    continue;
                }
                sortedList.add("/" +slashCommand.getName());
            }
            Collections.sort(sortedList, new AlphabeticSortImpl());
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Error in getting Zia Bot commands",e);
        }
        return sortedList;
    }

    /**
     * Sample sentences are the command list numbered from 1, with the same text in sentence and
     * actual_sentence, produced only in classic mode; agent mode returns an empty array.
     */
    public static JSONArray getBotSampleSentences() throws Exception{
        JSONArray messageArray = new JSONArray();
        if(!isAskZia()) {
            List commandList = ZiaBotUtil.getZiaBotCommands();
            int count = 1;
            for (Object command : commandList) {
                JSONObject messageObj = new JSONObject();
                messageObj.put("id", count).put("sentence", command).put("actual_sentence", command);
                messageArray.put(messageObj);
                count += 1;
            }
        }
        return messageArray;
    }

    /**
     * Reports whether the user's live requester chat is still inside the idle timeout. The
     * deadline is computed from the last message time and chat_idle_timeout minutes through the
     * SLA timer, passing the requester's site, or null when the site is -1. Past the deadline the
     * chat is closed as the bot user and false is returned; having no active chat also gives
     * false.
     */
    public static boolean isRequesterChatActive(Long userId) throws Exception {
        boolean isRequesterChatActive = false;
        Long active_chat_Id = ChatUtil.getInstance().getRequesterActiveChatId(userId);
        if (active_chat_Id != null) {
            Criteria chatCriteria = new Criteria(Column.getColumn("Chat", "ID"), active_chat_Id, 0);
            DataObject dataObject = ResourcesUtil.getInstance().get("Chat", chatCriteria);
            Long lastMsgTime = (Long) dataObject.getValue("Chat", "LAST_MESG_TIME", chatCriteria);
            Long requesterSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
            requesterSite = (requesterSite == -1) ? null : requesterSite;
            HashMap escalateHashMap = new HashMap();
            escalateHashMap.put("escAfterDays", 0L);
            escalateHashMap.put("escAfterHrs", 0L);
            escalateHashMap.put("escAfterMins", Long.valueOf(getZiaBotProperties().getString("chat_idle_timeout")));
            // Days and hours are zero, so only the chat_idle_timeout minutes count; that property
            // must parse as a long.
            Long chatIdleTimeout = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, lastMsgTime, requesterSite, null, false);
            if (System.currentTimeMillis() > chatIdleTimeout) {
                logger.log(Level.INFO, "The Idle time is greater than the timeout, so zia bot will close the existing chat. CHAT ID: {0}", active_chat_Id);// No I18N
                ChatUtil.getInstance().closeChat(active_chat_Id, ServiceDeskUtil.getInstance().getZiaBotUser(), null);
            } else {
                isRequesterChatActive = true;
                logger.log(Level.INFO, "The Idle time is less than the timeout, hence zia bot will not close the chat");/// No I18N
            }
        }
        return isRequesterChatActive;
    }

    /**
     * Name-value pairs of ZiaBot_Properties as one JSON object, cached on first use. Values stay
     * strings, so callers parse numbers themselves, as getUserActiveChat and isRequesterChatActive
     * do.
     */
    public static JSONObject getZiaBotProperties() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Properties");
        JSONObject ziaBotProperties = (JSONObject) CacheUtil.getFromCache("ZIA_BOT_PROPERTIES");
        if (ziaBotProperties == null) {
            ziaBotProperties = new JSONObject();
            DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("ZiaBot_Properties", (Criteria) null);
            for (Iterator itr = ziaBotPropsDO.getRows("ZiaBot_Properties"); itr.hasNext(); ) {
                Row propRow = (Row) itr.next();
                ziaBotProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
            }
            CacheUtil.addToCache("ZIA_BOT_PROPERTIES", ziaBotProperties, tableNames);
        }
        return ziaBotProperties;
    }

    /**
     * Counts one use of an action by the current user. The action is found by internal name in the
     * cached action table, then that user's ZiaBot_Action_HitCount row is incremented, or created
     * with 1 on first use; for example NO_OF_HITS 4 becomes 5. An action name with no matching row
     * is ignored.
     */
    public static void loadActionHitCount(String action) throws Exception{
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria actionCri = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"), action, 0);
        DataObject botDO = getZiaBotActionsDO();
        Row botRow = botDO.getRow("ZiaBot_ActionDetails", actionCri);
        if (botRow != null) {
            long action_id = botRow.getLong("ID");
            Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "USER_ID"), userid, 0);
            hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "ACTION_ID"), action_id, 0));
            DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Action_HitCount", hitCri);
            if (!hitDO.isEmpty()) {
                Row hitRow = hitDO.getRow("ZiaBot_Action_HitCount");
                long hitcount = hitRow.getLong("NO_OF_HITS");
                hitcount+=1;
                hitRow.set("NO_OF_HITS", hitcount);
                hitDO.updateRow(hitRow);
                ResourcesUtil.getInstance().update(hitDO);
            } else {
                Row hitRow = new Row("ZiaBot_Action_HitCount");
                hitRow.set("NO_OF_HITS", 1);
                hitRow.set("USER_ID", userid);
                hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
                hitRow.set("ACTION_ID", action_id);
                hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                hitDO.addRow(hitRow);
                ResourcesUtil.getInstance().add(hitDO);
            }
        }
    }

    /**
     * Counts one visit to a node by the current user with the same read, increment or insert
     * pattern, after resolving the node id through the cached node table.
     */
    public static void loadNodeHitCount(long nodeid) throws Exception {
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "USER_ID"), userid, 0);
        nodeid = (Long) getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeid, 0));
        hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Node_HitCount", "NODE_ID"), nodeid, 0));
        DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Node_HitCount", hitCri);
        if (!hitDO.isEmpty()) {
            Row hitRow = hitDO.getRow("ZiaBot_Node_HitCount");
            long hitcount = (long) hitRow.getLong("NO_OF_HITS") + 1;
            hitRow.set("NO_OF_HITS", hitcount);
            hitDO.updateRow(hitRow);
            ResourcesUtil.getInstance().update(hitDO);
        } else {
            Row hitRow = new Row("ZiaBot_Node_HitCount");
            hitRow.set("NO_OF_HITS", 1);
            hitRow.set("USER_ID", userid);
            hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
            hitRow.set("NODE_ID", nodeid);
            hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            hitDO.addRow(hitRow);
            ResourcesUtil.getInstance().add(hitDO);
        }
    }

    /**
     * Whole ratings table from the cache, loaded on a miss.
     */
    public static DataObject getRatingsDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Ratings");
        DataObject ziaBotRatings = (DataObject) CacheUtil.getFromCache("ZIA_BOT_RATINGS");
        if (ziaBotRatings == null) {
            ziaBotRatings = ResourcesUtil.getInstance().get("ZiaBot_Ratings", (Criteria) null);
            CacheUtil.addToCache("ZIA_BOT_RATINGS", ziaBotRatings, tableNames);
        }
        return ziaBotRatings;
    }

    /**
     * Finds the ratings row whose RATINGS matches the feedback word, for example happy or sad, and
     * returns its RATINGS_VALUE; a word with no row makes ratingsRow null and the read throws.
     */
    public static long getRatingsId(String feedback) throws Exception {
        Criteria ratingsCri = new Criteria(Column.getColumn("ZiaBot_Ratings", "RATINGS"), feedback, 0, false);
        DataObject ratingsDO = getRatingsDO();
        Row ratingsRow = ratingsDO.getRow("ZiaBot_Ratings", ratingsCri);
        long ratingsid = ratingsRow.getLong("RATINGS_VALUE");
        return ratingsid;
    }

    /**
     * Dispatches a search typed into a dynamic bot node to the searcher for that node. The
     * incoming node id string is compared with ids looked up by internal name, branch by branch,
     * until one matches. Service and incident variants share searchCatalog and searchTemplate
     * through a flag, and list-details and list-count nodes of a request field share one search.
     * Each searcher returns objects with at least id and label; an unknown node gives an empty
     * array.
     */
    public static JSONArray getOptionSearch(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String nodeid = searchObj.getString("node_id");
        if (nodeid.equals(getNodeIdByInternalName("select_service_category"))) {
            dataArray = searchCatalog(searchObj, true);
        } else if (nodeid.equals(getNodeIdByInternalName("select_service_template"))) {
            dataArray = searchTemplate(searchObj, true);
        } else if (nodeid.equals(getNodeIdByInternalName("select_incident_category"))) {
            dataArray = searchCatalog(searchObj, false);
        } else if (nodeid.equals(getNodeIdByInternalName("select_incident_template"))) {
            dataArray = searchTemplate(searchObj, false);
        } else if (nodeid.equals(getNodeIdByInternalName("select_solutiontopic"))) {
            dataArray = searchSolutionTopic(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("selet_announcementtype"))) {
            dataArray = searchAnnouncementType(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("pendingapproval_list"))) {
            dataArray = searchPendingApproval(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("addcomment_task_2"))) {
            dataArray = searchRequestTask(searchObj, "requestid_add_taskcomments");
        } else if (nodeid.equals(getNodeIdByInternalName("updatecomment_task_2"))) {
            dataArray = searchRequestTask(searchObj, "requestid_update_taskcomments");
        } else if (nodeid.equals(getNodeIdByInternalName("updatecomment_task_3"))) {
            dataArray = searchTaskComment(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("pickup_task_2"))) {
            dataArray = searchRequestTask(searchObj, "pickuptask_requestid");
        } else if (nodeid.equals(getNodeIdByInternalName("assigntech_task_2"))) {
            dataArray = searchRequestTask(searchObj, "assigntask_requestid");
        } else if (nodeid.equals(getNodeIdByInternalName("update_notes_2"))) {
            dataArray = searchRequestNotes(searchObj);
        } else if (nodeid.equals(getNodeIdByInternalName("request_category_list_details")) || nodeid.equals(getNodeIdByInternalName("request_category_list_count"))) {
            dataArray = searchRequestFields(searchObj, "category");
        } else if (nodeid.equals(getNodeIdByInternalName("request_status_list_details")) || nodeid.equals(getNodeIdByInternalName("request_status_list_count"))) {
            dataArray = searchRequestFields(searchObj, "status");
        } else if (nodeid.equals(getNodeIdByInternalName("request_priority_list_details")) || nodeid.equals(getNodeIdByInternalName("request_priority_list_count"))) {
            dataArray = searchRequestFields(searchObj, "priority");
        } else if (nodeid.equals(getNodeIdByInternalName("request_mode_list_details")) || nodeid.equals(getNodeIdByInternalName("request_mode_list_count"))) {
            dataArray = searchRequestFields(searchObj, "mode");
        } else if (nodeid.equals(getNodeIdByInternalName("site_list"))) {
            dataArray = searchSite(searchObj);
        }
        return dataArray;
    }

    /**
     * Lists tasks of the request whose id sits in the memory_map under requestIdKey, sorted by
     * title, filtered by a like match on title when the user typed something, and capped at the
     * bot's row count. A missing memory key throws.
     */
    public static JSONArray searchRequestTask(JSONObject searchObj, String requestIdKey) throws Exception {
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String id = (String) memMap.get(requestIdKey);
        String botId = searchObj.optString("bot_id", null);
        int row_count = getrowCount(botId);
        JSONObject listInfo = new JSONObject();
        String urlPath = "/requests/" + id + "/tasks";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "title");
        listInfo.put("row_count", row_count);
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "title").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_task", new JSONObject().put("list_info", listInfo), navInfo, urlPath, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        // This endpoint's response_status is read as an array, and the tasks come from the parent
        // entity's plural name in the result.
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        Long status_code = statusObj.getLong("status_code");
        if (status_code == (long) 2000) {
            JSONArray taskArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getParentEntity().getPluralName());
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject obj = (JSONObject) taskArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("title")));
            }
        }
        return dataArray;
    }

    /**
     * Service categories that have service templates, or incident templates when isService is
     * false, matched by name when text was typed and capped at the bot's row count. Labels use
     * translated_name when present, else name.
     */
    public static JSONArray searchCatalog(JSONObject searchObj, boolean isService) throws Exception {
        String botId = searchObj.optString("bot_id", null);
        int row_count = getrowCount(botId);
        String searchStr = searchObj.optString("search_str");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        JSONObject listInfo;
        fieldsReq.put("id");
        fieldsReq.put("name");
        listInfo = new JSONObject();
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        listInfo.put("fields_required", fieldsReq);
        if (isService) {
            listInfo.put("filter_by", new JSONObject().put("name", "hasServiceTemplates"));
        } else {
            listInfo.put("filter_by", new JSONObject().put("name", "hasIncidentTemplates"));
        }
        listInfo.put("row_count", row_count);
        String urlPath = "/requests/service_category";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("service_category", new JSONObject().put("list_info", listInfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, "allowed_values", null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        Long status_code = statusObj.getLong("status_code");
        if (status_code == (long) 2000) {
            JSONArray catelogArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            int totalCount = catelogArray.length();
            for (int i = 0; i < totalCount; i++) {
                JSONObject obj = catelogArray.getJSONObject(i);
                String name = obj.has("translated_name") ? "translated_name" : "name";
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString(name)));
            }
        }
        return dataArray;
    }

    /**
     * Templates of the category picked earlier, read from the memory_map under
     * select_servicecatalog or select_incidentcatalog. For incidents a stored "-1" is sent as a
     * null category value. The criteria combine category, the service-or-incident flag and an
     * optional name match with AND.
     */
    public static JSONArray searchTemplate(JSONObject searchObj, boolean isService) throws Exception {
        JSONObject listinfo;
        JSONArray search_criteria;
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String botId = searchObj.optString("bot_id", null);
        int row_count = getrowCount(botId);
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        String service_catalog;
        fieldsReq.put("id");
        fieldsReq.put("name");
        if (isService) {
            service_catalog = (String) memMap.get("select_servicecatalog");
        } else {
            service_catalog = (String) memMap.get("select_incidentcatalog");
            if (service_catalog.equals("-1")) {
                service_catalog = null;
            }
        }
        String urlPath = "/requests/template";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        listinfo = new JSONObject();
        JSONObject children = new JSONObject().put("field", "is_service_template").put("condition", "=").put("value", isService).put("logical_operator", "AND");
        search_criteria = new JSONArray().put(new JSONObject().put("field", "service_category").put("condition", "=").put("value", service_catalog));
        search_criteria.put(children);
        if (!searchStr.isEmpty()) {
            JSONObject children1 = new JSONObject().put("field", "name").put("condition", "like").put("value", searchStr).put("logical_operator", "AND");
            search_criteria.put(children1);
        }
        listinfo.put("search_criteria", search_criteria);
        JSONArray templateArray = new JSONArray();
        listinfo.put("fields_required", fieldsReq);
        listinfo.put("row_count", row_count);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template", new JSONObject().put("list_info", listinfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, "allowed_values", null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if (status_code == (long) 2000) {
            templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
            int totalCount = templateArray.length();
            for (int i = 0; i < totalCount; i++) {
                JSONObject obj = (JSONObject) templateArray.get(i);
                String name = obj.has("translated_name") ? "translated_name" : "name";
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString(name)));
            }
        }
        return dataArray;
    }

    /**
     * Solution topics sorted by name from the first row, with solution counts requested and a like
     * match on name when text was typed. response_status may be an array or an object.
     */
    public static JSONArray searchSolutionTopic(JSONObject searchObj) throws Exception {
        String searchStr = searchObj.optString("search_str");
        String botId = searchObj.optString("bot_id", null);
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        JSONObject listInfo;
        fieldsReq.put("id");
        fieldsReq.put("name");
        fieldsReq.put("solution_count");
        listInfo = new JSONObject();
        listInfo.put("row_count", getrowCount(botId));
        listInfo.put("get_total_count", true);
        listInfo.put("start_index", 1);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "name");
        if (!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name").put("condition", "like").put("values", new JSONArray().put(searchStr));
            listInfo.put("search_criteria", searchCriteria);
        }
        JSONArray topicArray = new JSONArray();
        String urlPath = "/solutions/topic";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("topic", new JSONObject().put("list_info", listInfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, "allowed_values", null, null, false);
        Object statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if (statusObj instanceof JSONArray) {
            status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
        } else {
            status_code = ((JSONObject) statusObj).getLong("status_code");
        }
        if (status_code == (long) 2000) {
            topicArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            for (int i = 0; i < topicArray.length(); i++) {
                JSONObject obj = (JSONObject) topicArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;
    }

    /**
     * Queries AnnouncementType directly instead of the listing API. With no search text every type
     * is listed after a localized None option whose id is the string "null"; with text, literal
     * asterisks are escaped with a backslash before the text is wrapped in the *text* pattern.
     */
    public static JSONArray searchAnnouncementType(JSONObject searchObj) throws Exception {
        String searchStr = searchObj.optString("search_str");
        String botId = searchObj.optString("bot_id", null);
        JSONArray dataArray = new JSONArray();
        Criteria crit = null;
        if (!searchStr.isEmpty()) {
            if (searchStr.contains("*")) {
                searchStr = searchStr.replace("*", "\\*");
            }
            crit = new Criteria(Column.getColumn("AnnouncementType", "NAME"), "*" + searchStr + "*", 2, false);
        } else {
            dataArray.put(new JSONObject().put("id", "null").put("label", new SDResourceBundle(searchObj.getLong("user_id")).getString("common.none")));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AnnouncementType"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "ANNOUNCEMENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AnnouncementType", "NAME"), true));
        sq.setCriteria(crit);
        // The range caps the rows at the bot's row count; the None option comes on top, so an
        // empty search can return one entry more.
        sq.setRange(new Range(1, getrowCount(botId)));
        DataObject announcementDO = ResourcesUtil.getInstance().get(sq);
        if (!announcementDO.isEmpty()) {
            Iterator itr = announcementDO.getRows("AnnouncementType");
            while (itr.hasNext()) {
                Row annRow = (Row) itr.next();
                String id = annRow.get("ANNOUNCEMENTTYPEID").toString();
                String name = (String) annRow.get("NAME");
                dataArray.put(new JSONObject().put("id", id).put("label", name));
            }
        }
        return dataArray;
    }

    /**
     * Filters the user's pending approvals to one module chosen in memory: my_approval "a" means
     * requests and any other value changes, and changes return nothing when the change module is
     * off. Only approvals of the current helpdesk whose subject (requests) or title (changes)
     * contains the search text, ignoring case, are kept; for example "vpn" matches "VPN access".
     */
    public static JSONArray searchPendingApproval(JSONObject searchObj) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String botId = searchObj.optString("bot_id", null);
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String moduleOpt = (String) memMap.get("my_approval");
        String module = moduleOpt.equals("a") ? "request" : "change";
        if (module.equals("change") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            return dataArray;
        }
        JSONArray apprArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userId);
        Long portalID = MDHThreadLocal.getHelpdesk();
        for (int i = 0; i < apprArray.length(); i++) {
            JSONObject innerObj = new JSONObject();
            JSONObject dataObj = (JSONObject) apprArray.get(i);
            // Approvals whose level has no entry for the module, or a JSON null one, are skipped.
            if (dataObj.getJSONObject("approval_level").has(module) && dataObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) {
                JSONObject moduleObj = dataObj.getJSONObject("approval_level").getJSONObject(module);
                if (portalID.equals(dataObj.getLong("portal_id"))) {
                    String subject;
                    if (module.equals("request")) {
                        subject = moduleObj.getString("subject");
                    } else {
                        subject = moduleObj.getString("title");
                    }
                    String entity_id = moduleObj.get("id").toString();
                    if (searchStr.isEmpty() || subject.toLowerCase().contains(searchStr.toLowerCase())) {
                        innerObj.put("id", entity_id).put("label", subject).put("approval_level_id", dataObj.getJSONObject("approval_level").getLong("id"));
                        dataArray.put(innerObj);
                    }
                }
            }
            // Checked after each approval, so the result stops growing once it reaches the bot's
            // row count.
            if (dataArray.length() == getrowCount(botId)) {
                break;
            }
        }
        return dataArray;
    }


    /**
     * Comments of the task picked earlier, with request and task ids taken from the memory_map. A
     * like criteria on content is always sent, even for empty text. Each label is the comment's
     * plain text followed by " - <added by> <name>".
     */
    public static JSONArray searchTaskComment(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap =searchObj.getJSONObject("memory_map");
        String botId = searchObj.optString("bot_id",null);
        int row_count = getrowCount(botId);
        String id = (String) memMap.get("requestid_update_taskcomments");
        String task_id = (String) memMap.get("updatecomments_task");
        String urlPath = "/requests/"+id+"/tasks/"+task_id+"/comments";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONObject searchCriteria=new JSONObject();
        searchCriteria.put("field", "content")
        .put("condition", "like")
        .put("values", new JSONArray().put(searchStr));
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("created_by");
        fieldsReq.put("content");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("search_criteria", searchCriteria);
        listInfo.put("row_count", row_count);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("comment", new JSONObject().put("list_info", listInfo), navInfo, urlPath, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        long status_code = statusObj.getLong("status_code");
        if(status_code == 2000){
            JSONArray commentArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("comments");
            if(!commentArray.isEmpty()){
                String addedByLabel = new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("sdp.purchase.history.addedby");
                for(int i = 0; i < commentArray.length(); i++){
                    JSONObject obj =(JSONObject)commentArray.get(i);
                    String comment = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("content"));
                    String created_by = obj.getJSONObject("created_by").getString("name");
                    created_by = " - "+addedByLabel+" "+created_by;
                    // When text and author part exceed 2000 characters together, the author part
                    // gets three leading dots and the comment is cut to fit, giving exactly 2000.
                    // For example a 2100-character comment with a 15-character author part keeps
                    // 1982 characters plus the 18-character suffix.
                    if(comment.length() + created_by.length() > 2000){
                        created_by = "..."+ created_by;
                        comment = comment.substring(0,2000-created_by.length());
                    }
                    comment = comment + created_by;
                    dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", comment));
                }
           }
        }
        return dataArray;
    }

    /**
     * Notes of the request stored under updatenotes_requestid, filtered by a like match on
     * description when text was typed, labelled with the plain note text and its author exactly as
     * searchTaskComment does, including the 2000-character cut.
     */
    public static JSONArray searchRequestNotes(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String botId = searchObj.optString("bot_id",null);
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap =searchObj.getJSONObject("memory_map");
        String id = (String) memMap.get("updatenotes_requestid");
        String urlPath = "/requests/"+id+"/notes";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("added_by");
        fieldsReq.put("description");
        listInfo.put("fields_required", fieldsReq);
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria=new JSONObject();
            searchCriteria.put("field", "description")
                    .put("condition", "like")
                    .put("value", searchStr);
            listInfo.put("search_criteria", searchCriteria);
        }
        listInfo.put("row_count",  getrowCount(botId));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_note", new JSONObject().put("list_info", listInfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof JSONArray) {
            status_code = ((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
        } else{
            status_code = ((JSONObject)statusObj).getLong("status_code");
        }
        if(status_code == 2000){
            JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray notesArray = resultJSON.optJSONArray("notes");
           if(!notesArray.isEmpty()){
                String addedByLabel = new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("sdp.purchase.history.addedby");
                for(int i = 0; i < notesArray.length(); i++){
                    JSONObject obj =(JSONObject)notesArray.get(i);
                    String noteText = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("description"));
                    String addedBy = obj.getJSONObject("added_by").getString("name");
                    addedBy =" - "+addedByLabel+" "+addedBy;
                    if(noteText.length() + addedBy.length() > 2000){
                        addedBy = "..."+ addedBy;
                        noteText = noteText.substring(0,2000-addedBy.length());
                    }
                    noteText = noteText + addedBy;
                    dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", noteText));
                }
           }
        }
        return dataArray;
    }

    /**
     * Generic listing of a request field entity such as category, status, priority or mode, sorted
     * by name and capped at the bot's row count; the entity name goes straight to the listing
     * call.
     */
    public static JSONArray searchRequestFields(JSONObject searchObj, final String requestFieldEntity) throws Exception {
        JSONArray dataArray;
        String searchStr = searchObj.optString("search_str");
        String botId = searchObj.optString("bot_id",null);
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", getrowCount(botId));
        listInfo.put("get_total_count", true);
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "name");
        if(!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name");
            searchCriteria.put("condition", "like");
            searchCriteria.put("value", searchStr);
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(requestFieldEntity, new JSONObject().put("list_info", listInfo), null, null, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        dataArray = new JSONArray();
        if(statusObj.getLong("status_code") == 2000){
            JSONArray requestFieldArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            if(!requestFieldArray.isEmpty()){
                for(int i = 0 ; i < requestFieldArray.length() ; i ++){
                    JSONObject requestFieldObj = requestFieldArray.getJSONObject(i);
                    dataArray.put(new JSONObject().put("id", requestFieldObj.getString("id")).put("label", requestFieldObj.getString("name")));
                }
            }
        }
        return dataArray;
    }

    /**
     * Sites the user may pick, matched by the typed text with asterisks escaped, and capped at 10
     * whatever the bot's row count.
     */
    public static JSONArray searchSite(JSONObject searchObj) throws Exception{
        JSONArray siteArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        if (searchStr.contains("*")) {
            searchStr = searchStr.replace("*", "\\*");
        }
        Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(searchObj.getLong("user_id"), 10, searchStr, null, true);
        for (Long key : sites.keySet()) {
            siteArray.put(new JSONObject().put("id", String.valueOf(key)).put("label", sites.get(key)));
        }
        return siteArray;
    }

    /**
     * Fetches id and title of the given solutions with an in criteria, asking for as many rows as
     * there are ids; any status other than 2000 returns an empty array.
     */
    public static JSONArray listSolutions(JSONArray solutionIds, long userId) throws Exception{
        JSONArray search_criteria = new JSONArray();
        JSONObject criteria = new JSONObject();
        criteria.put("field", "id");
        criteria.put("values", solutionIds);
        criteria.put("condition", "in");
        search_criteria.put(criteria);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", solutionIds.length());
        listInfo.put("get_total_count", true);
        listInfo.put("search_criteria", search_criteria);
        listInfo.put("fields_required", fieldsReq);
        JSONArray solutionArray = new JSONArray();
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, userId, false, false, null, null, null, false);
        Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof org.json.JSONArray) {
            status_code = ((org.json.JSONArray)statusObj).getJSONObject(0).getLong("status_code");
        } else{
            status_code = ((JSONObject)statusObj).getLong("status_code");
        }
        if(status_code == 2000){
            solutionArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        }
        return solutionArray;
    }

    /**
     * Turns a free-text query into a bot list message of matching solutions. The vector search is
     * called with the arguments 0.6 and 30; each result's id is cut at "_chunk_" to get the
     * solution id, so 305_chunk_2 gives 305. Scores are stripped from the chunks before they are
     * returned. A failure in either the search or the listing is logged and returns null.
     */
    public static JSONObject getSolutionResponseFromVectorSearch(JSONObject inputObj) {
        String query = inputObj.getString("search_str");
        List<JSONObject> searchResults = null;
        try {
            searchResults = VectorSolutionSearch.getInstance().search_chunks(query, 0.6, 30);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Error while trying to search solution suggestion for Zia bot", t);
            return null;
        }
        JSONArray solutionIds = new JSONArray();
        JSONArray solutionArray;
        for (JSONObject result : searchResults) {
            String chunkId = result.getString("id");
            solutionIds.put(chunkId.split("_chunk_")[0]);
            result.remove("score");
        }
        try {
            solutionArray = listSolutions(solutionIds, inputObj.getLong("user_id"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Error while trying to list solutions for Zia bot", e);
            return null;
        }
        JSONArray search_criteria = new JSONArray();
        JSONObject criteria = new JSONObject();
        criteria.put("field", "id");
        criteria.put("values", solutionIds);
        criteria.put("condition", "in");
        search_criteria.put(criteria);
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", solutionIds.length());
        listInfo.put("get_total_count", true);
        listInfo.put("start_index", 1);
        listInfo.put("search_criteria", search_criteria);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");

        // bnd must be an SDResourceBundle the caller put into inputObj; the list_info here mirrors
        // the listing request made by listSolutions.
        JSONObject responseObject = new JSONObject().put("response_format", "json").put("module", "solution").put("show_entityid", false).put("data", solutionArray).put("solution_chunks", searchResults).put("display_columns", fieldsReq).put("list_info", listInfo).put("empty_message", ((SDResourceBundle)inputObj.get("bnd")).getString("sdp.solutions.home.popularsolutions.nosolutions"));
        setListViewPropertiesForModule("solution", (SDResourceBundle)inputObj.get("bnd"), responseObject);
        JSONObject messageObject = new JSONObject().put("message_details", responseObject).put("message_type", "list");
        return new JSONObject().put("list", new org.json.JSONArray().put(messageObject)).put("type", "list");
    }

    /**
     * Wraps the result of an add call as a bot message. On status 2000 the caller's
     * success_message is shown with the caller's action_status, plus a link to the created record
     * when link_required is set; for example link "/requests/" and new id 55 give "/requests/55".
     * On 4000 the first error message is shown without a status; any other code leaves the details
     * empty. forward_key, when given, becomes the next key.
     */
    public static JSONObject getOutputResponse(APIRequest apiRequest, JSONObject messObj) throws Exception{
        JSONObject outputObj = new JSONObject();
        JSONObject responseObj = new JSONObject();
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if(status_code == 2000){
            responseObj.put("text", messObj.getString("success_message"));
            if(messObj.has("link_required")){
                // entity names the result key that holds the created record whose id the link
                // uses.
                long entityId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject(messObj.getString("entity")).getLong("id");
                responseObj.put("link_required", messObj.getBoolean("link_required"));
                responseObj.put("link_details", new JSONObject().put("id", entityId).put("module", messObj.getString("entity")));
                if(messObj.has("link")) {
                    String href = messObj.getString("link") + entityId;
                    responseObj.put("link", href);
                }
            }
            responseObj.put("action_status", messObj.getString("action_status"));
        } else if(status_code == 4000){
            JSONObject failureMsg = (JSONObject) statusObj.getJSONArray("messages").get(0);
            responseObj.put("text", failureMsg.getString("message"));
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("message_details", responseObj).put("message_type", messObj.getString("message_type"));
        outputObj.put("list", new JSONArray().put(messageObject));
        if(messObj.has("forward_key")){
            outputObj.put("key", messObj.getString("forward_key"));
        }
        return outputObj;
    }

    /**
     * Short form for a plain message, with the key fixed to success.
     */
    public static JSONObject getOutputResponse(String msg, String msgType, String action_status){
        JSONObject msgObject = new JSONObject().put("message_details", new JSONObject().put("text", msg).put("action_status", action_status)).put("message_type", msgType);
        return new JSONObject().put("key","success").put("list", new JSONArray().put(msgObject));
    }

    /**
     * The entity id must be all digits; for requests it must also name an existing work order,
     * while other entities pass once numeric. StringUtils.isNumeric returns false for an empty
     * string, so an empty id is invalid.
     */
    public static boolean isValidInput(JSONObject inputObj) throws Exception {
        String entityId = inputObj.getString("entityid");
        boolean isValid = true;
        if(StringUtils.isNumeric(entityId)) {
            if (inputObj.getString("entity").equals("request")) {
                Long reqId = Long.valueOf(entityId);
                isValid = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", reqId) != null;
            }
        } else{
            logger.log(Level.WARNING, "The given entity id is non-numeric");
            isValid = false;
        }
        return isValid;
    }

    /**
     * The first invalid answer gets a retry prompt, worded for feedback or for a request id
     * depending on entity, under key invalid-input. Once is_retried is set, only the key is
     * returned with no message.
     */
    public static JSONObject getInvalidResponse(JSONObject inputObj) throws Exception{
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        JSONObject responseObject = new JSONObject();
        JSONObject messageObject = new JSONObject();

        if(inputObj.optBoolean("is_retried")){
            return new JSONObject().put("key", "invalid-input");
        }
        String message;
        if(inputObj.getString("entity").equalsIgnoreCase("feedback")) {
            message = bnd.getString("zia.bot.feedback.retry");
        } else {
            message = bnd.getString("zia.bot.request.id.retry");
        }
        responseObject.put("text", message).put("action_status", "param_prompt");
        messageObject.put("message_details", responseObject).put("message_type", "invalid-input");
        return new JSONObject().put("key", "invalid-input").put("list", new JSONArray().put(messageObject));
    }

    /**
     * Builds the no-data message for an empty search result. Task lists share one message, comment
     * and note lists have their own, and approvals name the requests or changes module; unlisted
     * actions give an empty text. An optional forward is passed through so the flow can move on.
     */
    public static JSONObject getEmptyResponse(JSONObject inputObj) throws Exception{
        JSONObject messageObject = new JSONObject();
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        String message = "";

        String action = inputObj.getString("action");
        JSONObject resultObj = new JSONObject();
        if(inputObj.has("forward")){
            resultObj.put("forward", inputObj.getString("forward"));
        }
        if (action.equalsIgnoreCase("addcomments_task") || action.equalsIgnoreCase("updatecomments_task") || action.equals("pickuptask_taskid") || action.equals("assigntask_listtask")) {
            message = bnd.getString("zia.bot.tasks.empty");
        } else if (action.equalsIgnoreCase("updatecomments_comment")) {
            message = bnd.getString("zia.bot.comments.empty");
        } else if (action.equalsIgnoreCase("request_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[]{bnd.getString("common.requests")});
        } else if (action.equalsIgnoreCase("change_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[]{bnd.getString("common.changes")});
        } else if (action.equals("updatenotes_noteslist")) {
            message = bnd.getString("zia.bot.notes.empty");
        }
        messageObject.put("message_details", new JSONObject().put("text", message));
        // action_status and message_type sit on the message object beside message_details rather
        // than inside it.
        messageObject.put("action_status", "action_completion");
        messageObject.put("message_type", "no-data");
        return resultObj.put("type", "list").put("list", new JSONArray().put(messageObject));
    }

    /**
     * Stores a serialized message under the given key in the current user's bot memory. A user
     * without memory is skipped, and errors, including a null bot, are only logged.
     */
    public static void loadLastReplyIntoBotMemory(final String lastReplyMsg, final String replyMsgKey)
    {
        try {
            String userBotId = ServiceDeskUtil.getInstance().getUserId().toString();
            Map<String, String> botMemoryMap = getBot().getMemory().load(userBotId);
            if (botMemoryMap != null) {
                botMemoryMap.put(replyMsgKey, lastReplyMsg);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in loading last reply into bot memory", e);
        }
    }

    public static JSONObject getLastReplyFromBotMemory(final Long userID, final String replyMsgKey) throws Exception {
        return getLastReplyFromBotMemory(userID, replyMsgKey, false);
    }

    /**
     * Reads a remembered message and returns it as last_reply_msg plus its id, or an empty object
     * when nothing is stored. With reProcessData the message is refreshed for display: option
     * cards get fresh search results for the user's current node, list and count messages become
     * short text, approval actions get current comment rules, and approval summaries no longer
     * actionable are replaced by a notice. When isStartNodeToBeShown says so, an empty object is
     * returned and the caller restarts the bot.
     */
    public static JSONObject getLastReplyFromBotMemory(Long userID,String replyMsgKey, boolean reProcessData) throws Exception
    {
        JSONObject lastReplyMsgObj = new JSONObject();
        String userBotId = userID.toString();
        Map<String, String> botMemoryMap = getBot().getMemory().load(userBotId);
        if(botMemoryMap != null) {
            String last_reply = botMemoryMap.get(replyMsgKey);
            if(last_reply != null) {
                JSONObject lastReplyMsg = new JSONObject(last_reply);
                if (reProcessData) {
                // including the options for the search botmessages if its about to be displayed
                if(lastReplyMsg.has("param")){
                        JSONArray card=lastReplyMsg.getJSONArray("card");
                        for (int i = 0; i < card.length(); i++) {
                            JSONObject cardObj=card.getJSONObject(i);
                            if(cardObj.has("options")) {
                            JSONObject searchObj = new JSONObject();
                            // The user's bot state is split on ":::" and its second part taken as
                            // the current node id, matching the "mainbot:::<id>" form used for
                            // forwards; the search runs with no search text.
                            searchObj.put("node_id", getBot().getState().getState(userBotId).split(":::")[1]).put("memory_map", botMemoryMap).put("user_id", userID);
                            cardObj.put("options", getOptionSearch(searchObj));
                            // Only the first card with options is refreshed.
                            break;
                            }
                        }
                    }
                    // taking care of data in list
                    if (lastReplyMsg.has("data")) {
                        // Data messages sit at data.data.messages, and each one is adjusted
                        // according to its message_type.
                        JSONArray messageArray = lastReplyMsg.getJSONObject("data").getJSONObject("data").getJSONArray("messages");
                        for (int i = 0; i < messageArray.length(); i++) {
                            JSONObject msgObject = messageArray.getJSONObject(i);
                            String message_type = msgObject.optString("message_type");
                            if (message_type.equals("take_action")) {
                                JSONObject message_details = msgObject.getJSONObject("message_details");
                                String module = message_details.getString("module");
                                Boolean comment_mandatory = true;
                                // Requests read both comment settings from global config. Changes
                                // set only the mandated action, "all" when approval comments are
                                // mandatory and "reject" otherwise, and leave comment_mandatory
                                // true.
                                if ("request".equals(module)) {
                                    comment_mandatory = ServiceDeskUtil.getInstance().isMandateApprovalComments();
                                    message_details.put("mandate_comments_for_approval_action", ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction","ActionNameForMandateComments").toString());
                                } else if ("change".equals(module)) {
                                    message_details.put("mandate_comments_for_approval_action", "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "MandateApprovalComments")) ? "all" : "reject");
                                }
                                message_details.put("comment_mandatory", comment_mandatory);
                            } else if (message_type.equals("list")) {
                                msgObject.put("message_details", new JSONObject().put("text",new SDResourceBundle(userID).getString("zia.bot.list.msg")))
                             .put("message_type", "text");
                            } 
                            else if(message_type.equals("show_count")){
                                msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.count.msg"))).put("message_type", "text");
                            }
                            else if(message_type.equals("text")){
                                JSONObject message_details = msgObject.getJSONObject("message_details");
                                if(isStartNodeToBeShown(botMemoryMap,message_details.has("is_platformai_input"))){
                                    return lastReplyMsgObj;
                                } 
                            }
                        }
                    }
                    // taking care of data in card
                    if (lastReplyMsg.has("card")) {
                        JSONArray card = lastReplyMsg.getJSONArray("card");
                        boolean isSummaryAllowed = false;
                        for(int i=0; i < card.length(); i++) {
                            JSONObject cardObj = card.getJSONObject(i);
                            // Only the first card decides whether the summary is still allowed: an
                            // approval summary counts only while a pending approval for that
                            // entity remains for the user.
                            if(i==0){
                                if("approval".equals(cardObj.optString("summary_type"))){
                                    JSONObject approvalObj = getApproval(userID, cardObj.getString("entity"), cardObj.getLong("entity_id"));
                                    if(!approvalObj.isEmpty()){
                                        isSummaryAllowed = true;
                                    }
                                }
                                if(cardObj.has("summary_type") && !isSummaryAllowed){
                                    cardObj.put("content",new SDResourceBundle(userID).getString("zia.bot.summary.msg"));
                                }
                                if(isStartNodeToBeShown(botMemoryMap,cardObj.has("is_platformai_input"))){
                                    return lastReplyMsgObj;
                                }
                            }
                            if(!isSummaryAllowed){
                                // don't display vcard for ineligible user
                                if(cardObj.optString("type").equals("vcard")){
                                    card.remove(i);
                            }}
                        }
                    }
                }
                lastReplyMsgObj.put("last_reply_msg", lastReplyMsg);
                lastReplyMsgObj.put("id", lastReplyMsg.getLong("id"));
            }
        }
        return lastReplyMsgObj;
    }

    /**
     * Pushes the last user message and the last bot reply, in that order, to the user's open
     * sessions. It sends only when both are remembered, and chat_id carries the chat info id of
     * the user message. Errors are only logged.
     */
    public static void notifyZiaBotMsg(Long userId)
    {
        try {
            JSONObject lastUserReplyMsg = getLastReplyFromBotMemory(userId, "last_user_msg");
            if(lastUserReplyMsg.has("id")) {
                JSONObject lastZiaReplyMsg = getLastReplyFromBotMemory(userId, "last_zia_msg");
                if (lastZiaReplyMsg.has("id")) {
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
                    messageJson.put("module", "zia-bot");
                    JSONArray lastReplyMsgArr = new JSONArray();
                    lastReplyMsgArr.put(lastUserReplyMsg.getJSONObject("last_reply_msg"));
                    lastReplyMsgArr.put(lastZiaReplyMsg.getJSONObject("last_reply_msg"));
                    messageJson.put("last_reply_msg", lastReplyMsgArr);
                    messageJson.put("chat_id", lastUserReplyMsg.getLong("id"));
                    Message mesg = new Message(messageJson.toString(),0l,null,"GeneralNotifications","zia_bot_msg",null);
                    NotificationServlet.sendUserMessage(userId.toString(), mesg);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in notifying the last user-zia chat transcripts", e);
        }
    }

    /**
     * Resolves a resource key. A key with an underscore is read as a pattern key plus one argument
     * that is itself a key; for example "common.enter.values.label_common.requestid" formats
     * common.enter.values.label with the text of common.requestid. Only the first two
     * underscore-separated parts are used, and any exception returns the input unchanged.
     */
    public static String translate(String key, SDResourceBundle bnd) {
        try {
            if (key.contains("_")) {
                String[] splitKeys = key.split("_");
                return bnd.getString(splitKeys[0],new String[]{bnd.getString(splitKeys[1])});
            }
            return bnd.getString(key);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Can't find property value from Resource bundle for the Key: {0}", key);
            return key;
        }
    }

    /**
     * Whole node details table from the cache, loaded with every column on a miss; node id lookups
     * throughout this class go through it.
     */
    public static DataObject getZiaBotNodeDetailsDO() throws Exception {
        List tables = new ArrayList();
        tables.add("ZiaBot_NodeDetails");
        DataObject nodeDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_NODEDETAILS_DO");
        if(nodeDetailsDO == null){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
            sql.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "*"));
            nodeDetailsDO =  ResourcesUtil.getInstance().get(sql);
            CacheUtil.addToCache("ZIABOT_NODEDETAILS_DO", nodeDetailsDO ,tables);
        }
        return nodeDetailsDO;
    }

    /**
     * Node id as a string for an internal name, or null when the lookup fails.
     */
    public static String getNodeIdByInternalName(String internalName)
    {
        try {
            Criteria internalNameCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), internalName, 0);
            // getRow gives null for an unknown name, and the chained call then throws into the
            // catch below, which is how an unknown name ends as null.
            return getZiaBotNodeDetailsDO().getRow("ZiaBot_NodeDetails", internalNameCriteria).getLong("ID").toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting the node id by internal name", e);
        }
        return null;
    }

    /**
     * Only technicians with restricted request access and without the ViewRequestsNotInAnySite
     * role must pick a site. With exactly one allowed site it is set on the work order directly;
     * with zero or several, the work order and site map are parked in memory for the site_list
     * node and true is returned. The site list is capped at the bot's row count, or 10 when memory
     * has no botId.
     */
    public static boolean isSiteOptionRequired(WorkOrder woBean, Long userId, Map memoryMap) throws Exception
    {
        boolean isUserSiteOptionRequired = false;
        if (ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userId)) {
            int row_count = memoryMap.containsKey("botId") ? getrowCount(memoryMap.get("botId").toString()) : 10;
            Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, row_count, null,null,true);
            if (sites.size() == 1) {
                woBean.setSiteID((Long) sites.keySet().toArray()[0]);
            } else {
                isUserSiteOptionRequired = true;
                memoryMap.put("request_properties", new JSONObject().put("workorder_bean", woBean));
                memoryMap.put("site_map", sites);
            }
        }
        return isUserSiteOptionRequired;
    }

    /**
     * Message that shows the title and forwards the flow to the site_list node of the main bot.
     */
    public static JSONObject getSiteForwardResponse(String title)
    {
        JSONObject messageObject = new JSONObject().put("message_details", new JSONObject().put("text", title).put("action_status","action_completion")).put("message_type","text");
        return new JSONObject().put("type","list").put("list", new JSONArray().put(messageObject)).put("forward","mainbot:::"+getNodeIdByInternalName("site_list"));
    }

    /**
     * Copies the template's default SITEID into messObj as defaultTemplateSite. Fields are read
     * for the current user type and the scan stops at the first SITEID field; without a default,
     * messObj is left unchanged.
     */
    public static void checkDefaultTemplateSite (JSONObject messObj, Long templateID) throws Exception
    {
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID,ServiceDeskUtil.getInstance().getUserType());
        Iterator<FieldDetail> fdIter = templateArray.iterator();

        for (; fdIter.hasNext();) {
            FieldDetail fd = fdIter.next();
            if (fd.getName().equals("SITEID"))
            {
                if(fd.getDefaultValue()!=null) {
                    messObj.put("defaultTemplateSite", (Long)fd.getDefaultValue());
                }
                break;
            }
        }
    }

    /**
     * Finds the user's pending approval on this helpdesk for one module entity, returning the
     * first match, or an empty object when none matches.
     */
    public static JSONObject getApproval(Long userID, String module, Long entityId) throws Exception
    {
        JSONArray appArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userID);
        JSONObject resultObj = new JSONObject();
        Long portalID =  MDHThreadLocal.getHelpdesk();
        for (int i =0; i < appArray.length(); i++) {
            JSONObject appObj = appArray.getJSONObject(i);
            if (appObj.getJSONObject("approval_level").has(module) && (appObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) ) {
               JSONObject moduleObj = appObj.getJSONObject("approval_level").getJSONObject(module);
                if((portalID).equals(appObj.getLong("portal_id")) && entityId.equals(moduleObj.getLong("id"))){
                    resultObj = appObj;
                break;
            }}
        }
        return resultObj;
    }

    /**
     * Removes each flag present in memory unless the current node is among the nodes listed for it
     * in flagsMap. setFlagsMap must already have run for the helpdesk.
     */
    public static void clearFlagsInMemory(String currentNodeID, Map memoryMap, Long portalId)
    {
        if(memoryMap != null) {
            HashMap<String,ArrayList<String>> flags = flagsMap.get(portalId);
            for(String flag : flags.keySet()) {
                if (memoryMap.containsKey(flag)) {
                    ArrayList<String> nodeArray = flags.get(flag);
                    if (!nodeArray.contains(currentNodeID)) {
                        memoryMap.remove(flag);
                    }
                }
            }
        }
    }

    /**
     * Removes every flag key listed for the helpdesk, whatever the current node.
     */
    public static void clearFlagsInMemory(Map memoryMap, Long portalId)
    {
        HashMap<String,ArrayList<String>> flags = flagsMap.get(portalId);
        memoryMap.keySet().removeAll(flags.keySet());
    }

    /**
     * Doubles each backslash, so a\b becomes a\\b.
     */
    public static String escapeBackslash(String escapeString)
    {
                if(escapeString.contains("\\")) {
                    escapeString = escapeString.replace("\\" , "\\\\");
                }
                return escapeString;
    }

    /**
     * For a requester only, offers the new chat to every logged-in technician other than the
     * current user, one transfer call each; technician sessions make no transfer.
     */
    public static void transferToActiveTechs (Long newChatId) throws Exception {
        if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {

            JSONObject inputJSON = new JSONObject();
            ArrayList techlist = NotificationUtil.getInstance().getLoggedInTechinicans();
            for (Object tech: techlist) {
             if(new Long(tech.toString()).compareTo(ServiceDeskUtil.getInstance().getUserId())!=0) {
                inputJSON = new JSONObject().put("technician", new Long(tech.toString()));
                ChatUtil.getInstance().performChatOperation("transfer", inputJSON, ServiceDeskUtil.getInstance().getUserId(), newChatId, null);
            }
          }
        }
    }

    /**
     * Loads the whole bot definition in two queries. The first joins node details to node types,
     * sections, section buttons, button commands, validations, validation inputs, action mappings
     * and validation types; the second reads the node connectors joined to their source node. The
     * second result is merged into the first, and getSDPBotJSON then picks rows out of this object
     * by criteria.
     */
    public static DataObject SDPBotDO() throws Exception
    {
        //Get CustomizationDO
        Table nodeDetailsTable = new Table("ZiaBot_NodeDetails");
        SelectQuery sq = new SelectQueryImpl(nodeDetailsTable);

        Column c1 = new Column("ZiaBot_NodeDetails", "*");
        Column c2 = new Column("ZiaBot_NodeSection", "*");
        Column c3 = new Column("ZiaBot_NodeValidation", "*");
        Column c4 = new Column("ZiaBot_NodeType", "*");
        Column c5 = new Column("ZiaBot_ButtonDetails", "*");
        Column c6 = new Column("ZiaBot_SectionButton_Mapping", "*");
        Column c7 = new Column("ZiaBot_SectionType", "*");
        Column c8 = new Column("ZiaBot_NodeValidation_ForInput", "*");
        Column c9 = new Column("ZiaBot_ActionDetails", "*");
        Column c10= new Column("ZiaBot_NodeAction_Mapping", "*");
        Column c11= new Column("ZiaBot_ValidationType", "*");
        Column c12= new Column("BotCommands", "*");

        ArrayList<Column> colList = new ArrayList<Column>();
        colList.add(c1);
        colList.add(c2);
        colList.add(c3);
        colList.add(c4);
        colList.add(c5);
        colList.add(c6);
        colList.add(c7);
        colList.add(c8);
        colList.add(c9);
        colList.add(c10);
        colList.add(c11);
        colList.add(c12);

        sq.addSelectColumns(colList);

        Join join1 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeType",
                new String[] {"TYPE"}, new String[] {"ID"}, 1);
        Join join2 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeSection",
                new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
        Join join3 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeValidation",
                new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
        Join join4 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionButton_Mapping",
                new String[] {"ID"}, new String[] {"SECTION_ID"}, 1);
        Join join5 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionType",
                new String[] {"TYPE"}, new String[] {"ID"}, 1);
        Join join6 = new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_ButtonDetails",
                new String[] {"BUTTON_ID"}, new String[] {"ID"}, 1);
        Join join7 = new Join("ZiaBot_ButtonDetails", "BotCommands",
                new String[] {"BOT_COMMAND_ID"}, new String[] {"BOTCOMMANDID"}, 1);
        Join join8 = new Join("ZiaBot_NodeValidation", "ZiaBot_NodeValidation_ForInput",
                new String[]{"ID"}, new String[]{"VALIDATION_ID"}, 1);
        Join join9 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping",
                new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
        Join join10 = new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails",
                new String[] {"ACTION_ID"}, new String[] {"ID"}, 1);
        Join join11 = new Join("ZiaBot_NodeValidation", "ZiaBot_ValidationType",
                new String[] {"TYPE"}, new String[] {"ID"}, 1);


        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addJoin(join3);
        sq.addJoin(join4);
        sq.addJoin(join5);
        sq.addJoin(join6);
        sq.addJoin(join7);
        sq.addJoin(join8);
        sq.addJoin(join9);
        sq.addJoin(join10);
        sq.addJoin(join11);

        DataObject botCustomizationDO =  ResourcesUtil.getInstance().get(sq);

        //Get Node connectors
        sq = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));
        Column c13 = new Column("ZiaBot_NodeConnectors", "*");
        sq.addSelectColumn(c13);

        Join join12 = new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails",
                new String[] {"SOURCE_NODE_ID"}, new String[] {"ID"}, 1);

        sq.addJoin(join12);
        DataObject connectorsDO = ResourcesUtil.getInstance().get(sq);

        botCustomizationDO.merge(connectorsDO);
        return botCustomizationDO;
    }

	/**
	 * Converts the definition tables into the JSON that BotBuilder reads. Only nodes in
	 * workflowStatementIDs are emitted: the built-in nodes named below plus those the workflow
	 * reports. Each node gets its type, validations, sections in type order and the
	 * error_assistance node as fallback. Buttons linked to bot commands become slash commands in
	 * classic mode only. The start node is the node flagged is_agent_node in agent mode or
	 * is_start_node otherwise. Failures are logged and give null.
	 */
	public static JSONObject getSDPBotJSON(boolean isAgentMode) {
		try {
			DataObject dobj = SDPBotDO();
			JSONObject jsonObject = new JSONObject();
			HashMap<String, JSONObject> jsonObjectSlashArray = new HashMap<String, JSONObject>();
			jsonObject.put("botName", "SDP Bot");
			jsonObject.put("botId", "mainbot");
			Long conditionalFallbackIdConstant = Long.valueOf(getNodeIdByInternalName("error_assistance"));
			ArrayList<JSONObject> jsonObjectNodesArray = new ArrayList<JSONObject>();
			// Ids are held as strings because the node loop below compares against
			// nodeId.toString().
			Set<String> workflowStatementIDs = new TreeSet<String>();
			
			workflowStatementIDs.add(getNodeIdByInternalName("error_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("unauthorized_action"));
			workflowStatementIDs.add(getNodeIdByInternalName("further_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("user_feedback"));
			workflowStatementIDs.add(getNodeIdByInternalName("exit_bot"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_category"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_template"));
			workflowStatementIDs.add(getNodeIdByInternalName("create_incident_template_request"));
			workflowStatementIDs.add(getNodeIdByInternalName("site_list"));
			workflowStatementIDs.add(getNodeIdByInternalName("gpt_solutions"));
			workflowStatementIDs.add(getNodeIdByInternalName("ask_gpt_for_solutions"));
			workflowStatementIDs.add(getNodeIdByInternalName("ask_gpt_for_solutions_input"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_service_category"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_service_template"));
			workflowStatementIDs.add(getNodeIdByInternalName("sad_feedback"));
			workflowStatementIDs.add(getNodeIdByInternalName("assistance_search_solutions_2"));
			workflowStatementIDs.add(getNodeIdByInternalName("no_solution_in_solutionsearch"));
			workflowStatementIDs.add(getNodeIdByInternalName("stateyourproblem_for_convbot"));
			workflowStatementIDs.add(getNodeIdByInternalName("stateyourproblem_for_convbot_2"));
			workflowStatementIDs.add(getNodeIdByInternalName("exit_gpt_node"));
			workflowStatementIDs.add(getNodeIdByInternalName("gpt_was_helpful"));
			workflowStatementIDs.add(getNodeIdByInternalName("gpt_was_not_helpful"));
			workflowStatementIDs.add(getNodeIdByInternalName("requester_interruption_node"));
			workflowStatementIDs.add(getNodeIdByInternalName("default_action_24"));
			workflowStatementIDs.add(getNodeIdByInternalName("ask_agent"));

			// Node ids the workflow reports for this definition join the fixed built-in set.
			workflowStatementIDs.addAll(ZiaBotWorkflowUtil.getWorkflowStatementIDs(dobj));
			Iterator itForNodeDetails = dobj.getRows("ZiaBot_NodeDetails");

			while (itForNodeDetails.hasNext()) {
				Row rowOfNodeDetails = (Row) itForNodeDetails.next();
				Long nodeId = (Long) rowOfNodeDetails.get("ID");
				if(workflowStatementIDs.contains(nodeId.toString())){
					JSONObject jsonObjectNode = new JSONObject();
					String nodeOptionalParams = rowOfNodeDetails.getString("OPTIONAL_PARAMS");
					JSONObject optionalParams = new JSONObject();
					if(nodeOptionalParams != null) {
						optionalParams = new JSONObject(nodeOptionalParams);
					}
					boolean isStartNode = false;
					// If several nodes carry the start flag for the mode, the last one read sets
					// startNode.
					if(isAgentMode) { //Check for agent mode
						if(optionalParams.has("is_agent_node") && optionalParams.getBoolean("is_agent_node")) {
							jsonObject.put("startNode", nodeId.toString());
							isStartNode = true;
						}
					}
					else if(optionalParams.has("is_start_node") && optionalParams.getBoolean("is_start_node")) {
						jsonObject.put("startNode", nodeId.toString());
						isStartNode = true;
					}
					
					Criteria criteriaForNodeDetailId = new Criteria(new Column("ZiaBot_NodeDetails", "ID"), nodeId, QueryConstants.EQUAL);
					
					Row rowNodeType = dobj.getRow("ZiaBot_NodeType", criteriaForNodeDetailId);
					String nodeType = (String) rowNodeType.get("NODE_TYPE");
					String nodeName = (String) rowOfNodeDetails.get("NAME");
					
					jsonObjectNode.put("name", nodeName);
					jsonObjectNode.put("id", nodeId.toString());
					jsonObjectNode.put("type", nodeType);
					
					Criteria criteriaForNodeValidationsNodeId = new Criteria(new Column("ZiaBot_NodeValidation", "NODE_ID"), nodeId, QueryConstants.EQUAL);
					Iterator itForNodeValidations = dobj.getRows("ZiaBot_NodeValidation", criteriaForNodeValidationsNodeId);
					ArrayList<JSONObject> nodeValidationsArray = new ArrayList<JSONObject>(); 
					
					while (itForNodeValidations.hasNext()) {
						JSONObject jsonObjectValidation = new JSONObject();
						Row rowOfNodeValidations = (Row) itForNodeValidations.next();
						Long nodeValidationTypeInt = (Long) rowOfNodeValidations.get("TYPE");
						Criteria criteriaForValidationType = new Criteria(new Column("ZiaBot_ValidationType", "ID"), nodeValidationTypeInt, QueryConstants.EQUAL);


						Row rowOfNodeValidationType = dobj.getRow("ZiaBot_ValidationType", criteriaForValidationType);
						String nodeValidationType = (String) rowOfNodeValidationType.get("VALIDATION_TYPE");
						
						// java validations call the sdp subroutine with the keyword and map each
						// result key to its next node; nextnode validations jump straight to
						// SUCCESS_NODE; any other type compares the node's section variable with
						// the option id.
						if(nodeValidationType.equals("java")) {
							String nodeValidationValue = "sdp";
							String nodeValidationKeyword = (String) rowOfNodeValidations.get("KEYWORD");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("value", nodeValidationValue);
							jsonObjectValidation.put("keyword", nodeValidationKeyword);
							Long nodeValidationsId = (Long) rowOfNodeValidations.get("ID");
							
							Criteria criteriaForNodeValidationInput = new Criteria(new Column("ZiaBot_NodeValidation_ForInput", "VALIDATION_ID"), nodeValidationsId, QueryConstants.EQUAL);
							Iterator itForNodeValidationInput = dobj.getRows("ZiaBot_NodeValidation_ForInput", criteriaForNodeValidationInput);
							JSONObject jsonObjectNodeValidationNextNode = new JSONObject();
							
							while (itForNodeValidationInput.hasNext()) {
								Row rowOfNodeValidationInput = (Row) itForNodeValidationInput.next();
								String keyNextNode = (String) rowOfNodeValidationInput.get("KEY");
								Long valueNextNode = (Long) rowOfNodeValidationInput.get("NODE_ID");
								jsonObjectNodeValidationNextNode.put(keyNextNode, valueNextNode.toString());
							}
							
							jsonObjectValidation.put("nextNode", jsonObjectNodeValidationNextNode);
							nodeValidationsArray.add(jsonObjectValidation);

						} else if(nodeValidationType.equals("nextnode")) {

							Long nodeValidationSuccess = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("success", nodeValidationSuccess.toString());
							nodeValidationsArray.add(jsonObjectValidation);

						} else {
							// The compared variable comes from the first section row of the node.
							Criteria criteriaForNodeSectionVariable = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), nodeId, QueryConstants.EQUAL);
							Row rowForNodeSectionVariable = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSectionVariable);
							String nodeValidationsVariable = (String) rowForNodeSectionVariable.get("VARIABLE");
							String nodeValidationsValue = (String) rowOfNodeValidations.get("OPTION_ID");
							Long nodeValidationsSuccessNodeId = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
	
							jsonObjectValidation.put("variable", nodeValidationsVariable);
							jsonObjectValidation.put("condition", "=");
							jsonObjectValidation.put("value", nodeValidationsValue);
							jsonObjectValidation.put("success", nodeValidationsSuccessNodeId.toString());
							nodeValidationsArray.add(jsonObjectValidation);
						}
						// Set again after each validation, so a node with validations carries the
						// full list and a node without any has no validations key.
						jsonObjectNode.put("validations", nodeValidationsArray);
					}
					
					Iterator itForNodeSections = dobj.getRows("ZiaBot_NodeSection", criteriaForNodeDetailId);
					String nodeSectionVariable = "";
					String nodeSectionOptionId = "";
					ArrayList<JSONObject> nodeSectionsArray = new ArrayList<JSONObject>();
					Long conditionalFallbackId = null;
		
					while (itForNodeSections.hasNext()) {
						Row rowOfNodeSection = (Row) itForNodeSections.next();
						Long sectionTypeInt = (Long) rowOfNodeSection.get("TYPE");
						Criteria criteriaForNodeSectionType = new Criteria(new Column("ZiaBot_NodeSection", "TYPE"), sectionTypeInt, QueryConstants.EQUAL);

						Row rowSectionType = dobj.getRow("ZiaBot_SectionType", criteriaForNodeSectionType);
						String nodeSectionType = (String)rowSectionType.get("SECTION_TYPE");
		
						
						JSONObject jsonObjectSection = new JSONObject();


						// single sections carry a variable, an optional title and the options
						// built from their mapped buttons.
						if (nodeSectionType.equals("single")) {
						
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
		
							jsonObjectSection.put("variable", nodeSectionVariable);
							jsonObjectSection.put("type", nodeSectionType);
		
							if (nodeSectionTitle != null && !nodeSectionTitle.isEmpty()) {
								jsonObjectSection.put("title", nodeSectionTitle);
							}
							
							// A section's CONDITIONAL_FALLBACK becomes a java condition on the sdp
							// subroutine naming the fallback node; the same block repeats for
							// every section type.
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							nodeSectionsArray.add(jsonObjectSection);
							

							Long nodeSectionId = (Long) rowOfNodeSection.get("ID");
							
							
							Criteria criteriaForSectionButtonMappingSectionId = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), nodeSectionId, QueryConstants.EQUAL);
							Iterator itForNodeSectionOptions = dobj.getRows("ZiaBot_SectionButton_Mapping", criteriaForSectionButtonMappingSectionId);
							ArrayList<JSONObject> nodeSectionOptionsArray = new ArrayList<JSONObject>();
							
							while (itForNodeSectionOptions.hasNext()) {
								JSONObject jsonObjectOptions = new JSONObject();
								Row rowOfNodeSectionOption = (Row) itForNodeSectionOptions.next();
								nodeSectionOptionId = (String) rowOfNodeSectionOption.get("OPTION_ID");
								Long nodeSectionButtonDetailsId = (Long) rowOfNodeSectionOption.get("BUTTON_ID");
								Criteria criteriaForButtonDetailsId = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), nodeSectionButtonDetailsId, QueryConstants.EQUAL);
								Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetailsId);
								String nodeSectionOptionText = (String) rowOfButtonDetails.get("NAME");
								Long botCommandID = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
								if(botCommandID != null) {
									Row botCommandRow = dobj.getRow("BotCommands", new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), botCommandID, QueryConstants.EQUAL));
									Long id = botCommandRow.getLong("BOTCOMMANDID");
									// Every slash is removed from the command, so "/new_request"
									// becomes "new_request".
									String name = StringUtils.replace(botCommandRow.getString("COMMAND"),"/","");
									String help = botCommandRow.getString("DESCRIPTION");
									// The slash command forwards to the button's next node in the
									// main bot, so a command button must have NEXT_NODE set.
									String forward = "mainbot:::"+rowOfButtonDetails.getLong("NEXT_NODE").toString();
									// Slash commands are keyed by name, so two buttons with the
									// same command keep only the last one read.
									if(!isAgentMode) { //Check Slash Mode
										JSONObject slashObject = new JSONObject();
										slashObject.put("id","slash"+id.toString());
										slashObject.put("name", name);
										slashObject.put("value", "sdp");
										slashObject.put("type", "java");
										slashObject.put("forward", forward );
										slashObject.put("help", help);
										jsonObjectSlashArray.put(name,slashObject);
									}
								}
								
								String nodeSectionOptionOther = (String) rowOfButtonDetails.get("PROPERTIES");
								jsonObjectOptions.put("id", nodeSectionOptionId);
								jsonObjectOptions.put("text", nodeSectionOptionText);
								
								JSONObject otherObj = new JSONObject();
								if(nodeSectionOptionOther != null) {
									JSONObject jsonObjectOptionsOther = new JSONObject(nodeSectionOptionOther);
									// Only the other block of the button's PROPERTIES is passed on
									// to the option.
									otherObj = jsonObjectOptionsOther.getJSONObject("other");
									jsonObjectOptions.put("other",otherObj );
								}
								// Options of the start node are tagged startnode=true in their
								// other properties, creating that object when the button has none.
								if(isStartNode) {
									otherObj.put("startnode","true");
									jsonObjectOptions.put("other",otherObj );
								}
								nodeSectionOptionsArray.add(jsonObjectOptions);
							}
							
							// Ids are compared as strings, so "10" sorts before "9".
							Collections.sort(nodeSectionOptionsArray, (it1, it2) -> ((String) it1.get("id")).compareTo((String) it2.get("id"))); // ascending order based on id

							jsonObjectSection.put("options", nodeSectionOptionsArray);
		
						} else if (nodeSectionType.equals("text")) {
		
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
	
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);


							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}



							nodeSectionsArray.add(jsonObjectSection);
						}
						else if (nodeSectionType.equals("dynamic")) {
							
							// dynamic sections carry a variable and an optional title but no
							// static options.
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");

							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}

							jsonObjectSection.put("type", nodeSectionType);

							jsonObjectSection.put("variable", nodeSectionVariable);
							if (nodeSectionTitle != null && !nodeSectionTitle.isEmpty()) {

								jsonObjectSection.put("title", nodeSectionTitle);
									
							}
							
							
							nodeSectionsArray.add(jsonObjectSection);
							

						}	
						else {
							
							// Any other section type carries text, variable and type together.
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							
							if(conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}

							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);
							jsonObjectSection.put("variable", nodeSectionVariable);
							nodeSectionsArray.add(jsonObjectSection);
		
						}

						// Sorting runs after each section is added. Ordering by position in this
						// list puts text first and input last; a type not in the list gets index
						// -1 and sorts before text.
						ArrayList<String> orderList = new ArrayList<String>();
						orderList.add("text");
						orderList.add("dynamic");
						orderList.add("single");
						orderList.add("input");
						Collections.sort(nodeSectionsArray, (it1, it2) -> new Integer(orderList.indexOf(it1.get("type"))).compareTo(new Integer(orderList.indexOf(it2.get("type")))));
						jsonObjectNode.put("sections", nodeSectionsArray);
						
					}
		
					Long nextNodeId = (Long) rowOfNodeDetails.get("NEXT_NODE");
					
					if(nextNodeId != null) {
						jsonObjectNode.put("nextNode", nextNodeId.toString());
					}
	
					jsonObjectNodesArray.add(jsonObjectNode);
					// Every node falls back to the error_assistance node and gets timeout 0.
					jsonObjectNode.put("fallback", conditionalFallbackIdConstant.toString());
					jsonObjectNode.put("timeout", 0);
				}
			}
			
			// Slash entries are the HashMap's values, so their order is not fixed; retry is set to
			// 4 for the builder.
			jsonObject.put("slash",jsonObjectSlashArray.values());
			jsonObject.put("nodes", jsonObjectNodesArray);
			jsonObject.put("retry", 4);
			return jsonObject;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getSDPBotJSON", e);
		}
		return null;
	}

	/**
	 * Writes the definition to ZIA/bot/sdpbot_<helpdesk>.json under the root folder, named after
	 * the thread-local helpdesk, overwriting any earlier file. FileWriter does not create the
	 * folder, so it must already exist.
	 */
	public static void saveSDPBotJSON(JSONObject sdpBotJSON) throws Exception { 
		String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";

		String FILEPATH = APPHOMENAME + File.separator + "bot";
		Long portalID = MDHThreadLocal.getHelpdesk();
		String fileName = "sdpbot_"+portalID.toString() + ".json";

		File path = new File(FILEPATH + File.separator + fileName);

    	try( FileWriter wr = new FileWriter(path)) {
        	wr.write(sdpBotJSON.toString());
		}
	}

    /**
     * Common methods related to entities like action, button etc.,
     */

	/**
     * Check if the action is used in the workflow.
     */
    public static String isActionInUse(long actionId){
    	
        // Returns the name of the enabled button that leads to a node using this action,
        // "internally_used" when the action's node is one of two built-in nodes, or null when the
        // action is unused or the lookup fails. Only the first button row and the first node row
        // of the result are checked.
        try{
        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
        	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"));
            
            selectQuery.addJoin(new Join("ZiaBot_NodeDetails","ZiaBot_NodeAction_Mapping", new String[]{"ID"},new String[]{"NODE_ID"},2));
            // Button rows are those whose NEXT_NODE equals the action's node, found through the
            // mapping's node id.
            selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping","ZiaBot_ButtonDetails", new String[]{"NODE_ID"},new String[]{"NEXT_NODE"}, 1));
            
            Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), actionId, 0);
            selectQuery.setCriteria(criteriaForNodeActionMapping);
            DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
            
            Row buttonRow=dobj.getRow("ZiaBot_ButtonDetails");
            Row nodeDetailsRow =dobj.getRow("ZiaBot_NodeDetails");
            // A disabled button is treated the same as no button at all.
            if(buttonRow==null || !buttonRow.getBoolean("IS_ENABLED")){
            	if(nodeDetailsRow==null) {
            		return null;
            	}else {
            		ArrayList<String> internalActionList=new ArrayList<String>();
            		internalActionList.add("default_action_22");
            		internalActionList.add("default_action_23");
            		String nodeName=(String) nodeDetailsRow.getString("INTERNAL_NAME");
            		if(internalActionList.contains(nodeName)) {
            			return "internally_used";
            		}else {
            			return null;
            		}
            		
            	}
            }else {
                return buttonRow.getString("NAME");
            }
            
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in isActionInUse", e);
            return null;
        }
    }

    /**
     * Check if the custom function used in any action and return the action object.
     */
    public static JSONObject getCustomFunctionUsedInBot(long customFunctionid){
        // Reports the action tied to a custom function and whether it is in use. actionId stays
        // null when no action uses the function, and any lookup error marks the function as in
        // use.
        boolean isActionInUse = false;
        Long actionId = null;
        try{
            Criteria customFunctionCriteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionid, 0);
            DataObject actionDetailsDO = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails", customFunctionCriteria);
            if(!actionDetailsDO.isEmpty()){
                actionId = (Long) actionDetailsDO.getValue("ZiaBot_ActionDetails", "ID", (Criteria) null);
                isActionInUse = isActionInUse(actionId) != null;
            }

        } catch (Exception ex) {
        	isActionInUse = true;
            logger.log(Level.SEVERE,"Error in getCustomFunctionUsedInBot", ex);
        }
        
        JSONObject customAction = new JSONObject();
        customAction.put("action_id", actionId);
        customAction.put("is_action_in_use",isActionInUse);
        return customAction;
    }

    /**
     * Check if the button is used in the workflow.
     */
    public static String isButtonInUse(long buttonId){
    	
        // Returns a comma-separated, quoted list of buttons that lead to the nodes showing this
        // button, for example 'Yes', 'No'. A start node's button gives an empty string, a default
        // button with no next node gives "internally_used", and a button on no node gives null.
        try{

        	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_SectionButton_Mapping"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "OPTIONAL_PARAMS"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
            selectQuery.addJoin(new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_NodeSection", new String[]{"SECTION_ID"},new String[]{"ID"},2));
            selectQuery.addJoin(new Join("ZiaBot_NodeSection", "ZiaBot_NodeDetails", new String[]{"NODE_ID"},new String[]{"ID"},2));
            selectQuery.addJoin(new Join("ZiaBot_NodeDetails","ZiaBot_ButtonDetails", new String[]{"ID"},new String[]{"NEXT_NODE"}, 1));
            Criteria criteriaForButton = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "BUTTON_ID"), buttonId, 0);
            selectQuery.setCriteria(criteriaForButton);
            DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
            
            if(dobj.isEmpty()){
                return null;
            }else{
                StringBuilder buttonList = new StringBuilder();
                Iterator itr = dobj.getRows("ZiaBot_ButtonDetails");
                while(itr.hasNext()){
                	Row buttonRow=(Row)itr.next();
                	buttonList.append("'"+buttonRow.getString("NAME")+"'").append(", ");
                }
                if(buttonList.length() == 0) { 
                	Row nodeRow=dobj.getRow("ZiaBot_NodeDetails");
                	String optionalParamsString = nodeRow.getString("OPTIONAL_PARAMS");
                	if(optionalParamsString != null){
                		JSONObject optionalParams = new JSONObject((optionalParamsString));
                		if(optionalParams.has("is_start_node")) { // buttons of the start node are reported with an empty list
                			return "";
                		}
                	}
                	JSONObject buttonObject = ZiaBotUtil.getButtonDetails(buttonId);
                	if(buttonObject.getBoolean("isDefault") && !buttonObject.has("nextNode")) {
                		return "internally_used";
                	}
                }
                // Drops the trailing comma and space. When no button row was found and neither
                // special case returned, the substring call throws and the catch returns null.
                return buttonList.substring(0, buttonList.length() - 2);
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in isButtonInUse", e);
            return null;
        }
    }

    /**
     *  delete the action row
     */
    public static void deleteZiaBotAction(long actionId) {
        // Deletion goes through updateOrDeleteAction, which removes the action's node chain and
        // its row.
        updateOrDeleteAction(actionId, "delete", false);
    }

    /**
     *  Update the view details of the action and other details
     */
    public static void updateZiaBotAction(JSONObject customFunction) throws Exception {
		
		// Pushes a renamed or redescribed custom function into its action node by saving a
		// one-statement workflow that updates that node, keeping its position, internal name and
		// view details. Nothing happens when no node uses the function.
		Long customFunctionId = customFunction.getLong("id");
		
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "OPTIONAL_PARAMS"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "VIEWDETAILS"));
		selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping", new String[]{"ID"},new String[]{"NODE_ID"},1));
		selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails", new String[]{"ACTION_ID"},new String[]{"ID"}, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionId, 0));
		DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
        if(!dataObject.isEmpty()){
    		Row actionRow = dataObject.getRow("ZiaBot_ActionDetails");
    		Row nodeRow = dataObject.getRow("ZiaBot_NodeDetails");
    		Long nodeId = nodeRow.getLong("ID");
    		// OPTIONAL_PARAMS must hold a position object and VIEWDETAILS must hold JSON, or the
    		// statement cannot be built.
    		JSONObject optionalParams = new JSONObject((nodeRow.getString("OPTIONAL_PARAMS")));
    		
    		JSONArray statementsArray = new JSONArray();
    		JSONObject statement = new JSONObject();
    		statement.put("id", nodeId.toString());
    		statement.put("custom_function_id", customFunctionId);
    		statement.put("is_default", false);
    		statement.put("name", customFunction.get("name"));
    		statement.put("description", customFunction.get("description"));
    		statement.put("internal_name", actionRow.getString("INTERNAL_NAME"));
    		statement.put("position", optionalParams.getJSONObject("position"));
    		statement.put("key", "action");
    		statement.put("view_details", new JSONObject(actionRow.getString("VIEWDETAILS")));
    		statementsArray.put(statement);
    		
    		JSONObject modifiedWorkflow = new JSONObject(); 
    		modifiedWorkflow.put("nodes_updated", new JSONArray().put(nodeId.toString()));
    		JSONObject workflowObject = new JSONObject();
    		workflowObject.put("workflow", new JSONObject().put("statements", statementsArray).put("modified_workflow", modifiedWorkflow));
    		
    		ZiaBotWorkflowUtil.saveWorkflow(workflowObject.getJSONObject("workflow"));
        }
    }

    /**
     * update or delete the action
     */
    public static void updateOrDeleteAction(long actionId, String operation,Boolean boolValue) {
        // "update" sets ISENABLED to boolValue. Any other operation deletes the action's node
        // together with the chain of nodes after it, and then the action row. Errors are logged
        // and never thrown.
        try {
            if(operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ActionDetails");
                    Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), actionId,0);
                    updateQuery.setCriteria(criteriaForActionDetails);
                    updateQuery.setUpdateColumn("ISENABLED",boolValue);
                    ResourcesUtil.getInstance().update(updateQuery);
                    
                } catch(Exception ex){
                	logger.log(Level.SEVERE,"Error in updateOrDeleteAction", ex);
                }
            } else{
            	try{

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
                    
                    selectQuery.addJoin(new Join("ZiaBot_NodeDetails","ZiaBot_NodeAction_Mapping", new String[]{"ID"},new String[]{"NODE_ID"},1));
                    selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping","ZiaBot_ActionDetails", new String[]{"ACTION_ID"},new String[]{"ID"}, 1));
                    
                    Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), actionId, 0);
                    selectQuery.setCriteria(criteriaForNodeActionMapping);
                    DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
                    // The first node mapped to the action starts the chain; with no mapped node
                    // getRow is null and the exception is logged.
                    Long startNodeId = dobj.getRow("ZiaBot_NodeDetails").getLong("ID");
                    
                    // The chain stops before the first node of the further-assistance type, which
                    // is kept.
                    List<Long> nodeIds = getConnectedNodes(startNodeId);
            		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeIds.toArray(), 8));
            		
                    Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
                    dobj.deleteRow(rowOfActionDetails);
                    ResourcesUtil.getInstance().update(dobj);

            	}catch(Exception ex){
            		logger.log(Level.SEVERE,"Error in updateOrDeleteAction", ex);
            	}

            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in updateOrDeleteAction", e);
        }
    }

    /**
     * Get the connected nodes for a node
     */
    private static List<Long> getConnectedNodes(Long startNodeId) {
    	
    	// Follows one outgoing connector from each node, collecting targets until the next target
    	// is of the further-assistance type, which is left out. For example A to B to C, with C of
    	// that type, gives [A, B]. Only the first connector row per node is followed, and a node
    	// without a connector ends the walk through the caught exception, keeping what was
    	// collected.
    	List<Long> nodeIds = new ArrayList<>();
    	nodeIds.add(startNodeId);
    	try{
            Long targetNode;
            boolean stopTraversing = false;
            Long furtherAssistanceNodeId = ZiaBotWorkflowUtil.getNodeTypeBasedOnStatement("furtherAssistance");
            while(stopTraversing==false) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "TYPE"));
                selectQuery.addJoin(new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails", new String[]{"TARGET_NODE_ID"}, new String[]{"ID"}, 1));
                
                Criteria criteriaForNodeConnectors = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"),startNodeId,0);
                selectQuery.setCriteria(criteriaForNodeConnectors);
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                targetNode = dataObject.getRow("ZiaBot_NodeConnectors").getLong("TARGET_NODE_ID");
                
                Criteria targetNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"),furtherAssistanceNodeId,0);
                Row furtherAssistanceRow = dataObject.getRow("ZiaBot_NodeDetails", targetNodeCriteria);
                if(furtherAssistanceRow==null) {
                	nodeIds.add(targetNode);
                	startNodeId = targetNode;
                }else {
                	stopTraversing = true;
                }
                
            }
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Error in getConnectedNodes", ex);
		}
    	return nodeIds; 
	}

    public static void updateOrDeleteButton(long buttonId, String operation,Boolean boolValue) {
        // "update" sets IS_ENABLED to boolValue. Otherwise the button's next node is removed from
        // the workflow, its bot command row is deleted and then the button row itself; errors are
        // logged and never thrown.
        try {
        	Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), buttonId, 0);

            if(operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ButtonDetails");
                    updateQuery.setCriteria(criteriaForButtonDetails);
                    updateQuery.setUpdateColumn("IS_ENABLED",boolValue);
                    ResourcesUtil.getInstance().update(updateQuery);
                } catch(Exception ex){
                    logger.log(Level.SEVERE,"Error in updateOrDeleteButton", ex);
                }
            } else {
            	try {
                	DataObject dobj = getButtonDO();

                	Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);
                	// The button row comes from the cached button table; its next node is removed
                	// through a workflow save with no statements.
                	Long nextNode = rowOfButtonDetails.getLong("NEXT_NODE");
                	if (nextNode != null) {
                		JSONObject modifiedWorkflow = new JSONObject(); 
                		modifiedWorkflow.put("nodes_removed", new JSONArray().put(nextNode.toString()));
                		JSONObject workflowObject = new JSONObject().put("statements", new org.json.simple.JSONArray()).put("modified_workflow", modifiedWorkflow);
                		ZiaBotWorkflowUtil.saveWorkflow(workflowObject);
                	}
                	
            		Long botCommandId = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
                	if (botCommandId != null) {
                		Criteria botCommandCriteria = new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), botCommandId, 0);
                		ResourcesUtil.getInstance().delete(botCommandCriteria);
                	}
                	
                	ResourcesUtil.getInstance().delete(rowOfButtonDetails);
            	} catch(Exception ex){
                    logger.log(Level.SEVERE,"Error in updateOrDeleteButton", ex);
            	}
            }
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in updateOrDeleteButton", e);
        }
    }

    /**
     * Retrieve {name, isDefault} for the given action ID.
     */
    public static JSONObject getActionDetails(long actionId){
        // Returns null on any failure, including an id with no row.
        try {
            Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), actionId,0);
            DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails", criteriaForActionDetails);
            Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
            String actionName = (String)rowOfActionDetails.getString("ACTION_NAME");
            boolean isActionDefault = (boolean)rowOfActionDetails.getBoolean("ISDEFAULT");
            return new JSONObject().put("name", actionName).put("isDefault", isActionDefault);
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in getActionDetails", e);
            return null;
        }
    }

    /**
     * Retrieve {name, isDefault, nextNode} for the given button ID.
     */
    public static JSONObject getButtonDetails(long buttonId){
        // nextNode is put as read and may be null; null is returned on any failure.
        try {

            DataObject dobj = getButtonDO();
            
            Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), buttonId,0);
            Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);

            String buttonName = (String)rowOfButtonDetails.getString("NAME");
            boolean isButtonDefault = (boolean)rowOfButtonDetails.getBoolean("IS_DEFAULT");
            return new JSONObject().put("name", buttonName).put("isDefault",isButtonDefault).put("nextNode",rowOfButtonDetails.get("NEXT_NODE"));
            
        } catch(Exception e){
            logger.log(Level.SEVERE, "Error in getButtonDetails", e);
            return null;
        }
    }

    /**
     * First action row for the function from the cached action table, or null when none.
     */
    public static Row getActionRowByCF(Long customFunctionID)throws Exception{

    	Criteria criteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"),customFunctionID,0);
    	return getZiaBotActionsDO().getRow("ZiaBot_ActionDetails",criteria);
    }

	/**
	 * Reads entity_properties.json from the root's ZIA/bot folder once and keeps the parsed object
	 * in the static field. On a read or parse failure the field stays null and null is returned.
	 */
	public static JSONObject getEntityPropertiesJSON() {
		if(entityPropertiesJSON==null) {
			BufferedReader br = null;
			String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
            try {
				String FILEPATH = APPHOMENAME + File.separator + "bot" + File.separator + "entity_properties.json";

            	br = new BufferedReader(new FileReader(FILEPATH));
                String line;
                StringBuilder content = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    content.append(line);
                }
                entityPropertiesJSON = new JSONObject(content.toString());
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Error in getEntityPropertiesJSON", e);
            }
			
		}
		return entityPropertiesJSON;
	}

	/**
	 * Lists the modules from entity_properties.json whose license module is enabled, each with a
	 * localized name. When sub_modules lists children for a module, they get ids like parent-child
	 * and text "Parent - Child", the child name taken from its own display_name or else from the
	 * module it points to. moduleParameter maps each allowed module to its entity_id_param.
	 */
	public static JSONObject getAllowedCFModules(Long userId) throws Exception {
		
		JSONArray allowedCFModules = new JSONArray();
		JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
		
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONArray modules = entityPropertiesJSON.getJSONArray("modules");
		JSONObject subModules = entityPropertiesJSON.getJSONObject("sub_modules");
		JSONObject moduleParameter = new JSONObject();
		for (int i = 0; i < modules.length(); i++) {
			JSONObject moduleObj = new JSONObject();
			
			String module = modules.getString(i);
			JSONObject entityObj = entityPropertiesJSON.getJSONObject(module);
			String licenseModule = entityObj.getString("license_module");
			if (ServiceDeskUtil.getInstance().isModuleEnabled(licenseModule)) {
				
				String displayName = (String) bnd.getString(entityObj.getString("display_name"));
				String entityIdParameter = (String) entityObj.getString("entity_id_param");
				
				moduleObj.put("id", module).put("text", displayName);
				moduleParameter.put(module, entityIdParameter);
				
				if (subModules.has(module)) {
					JSONArray childrenArr = new JSONArray();
					JSONArray subEntities = subModules.getJSONArray(module);
					for (int j = 0; j < subEntities.length(); j++) {
						JSONObject childrenObj = new JSONObject();
						String subEntity = subEntities.getString(j);
						JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(subEntity);
					
						String childDisplayName;
						if (subEntityObj.has("display_name")) {
							childDisplayName = bnd.getString(subEntityObj.getString("display_name"));
						}
						else {
							String subEntityModule = subEntityObj.getString("module");
							JSONObject subEntityModuleObj = entityPropertiesJSON.getJSONObject(subEntityModule);
							childDisplayName = bnd.getString(subEntityModuleObj.getString("display_name"));
						}
						childrenObj.put("id", module+ "-" + subEntity).put("text", displayName + " - " + childDisplayName);
						childrenArr.put(childrenObj);
					}
					
					moduleObj.put("children", childrenArr);
				}
				
				allowedCFModules.put(moduleObj);
			}	
		 }
		
		return new JSONObject().put("allowedCFModules", allowedCFModules).put("moduleParameter", moduleParameter);
	}


    /**
     * Adds an icon class and list view settings from entity_properties.json to a list response.
     * Requests also get status, category and mode columns and send the same columns as
     * fields_required. The personalization key is "zia_bot_" plus the entity plural name.
     */
    public static void setListViewPropertiesForModule(String module, SDResourceBundle bnd, JSONObject responseObject){
        JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
        JSONObject entityObj = entityPropertiesJSON.getJSONObject(module);
        JSONObject listview_properties = new JSONObject();
        String displayName = bnd.getString(entityObj.getString("display_name"));
        String entityPluralName = entityObj.getString("entity_plural_name");
        List<Object> listViewColumns = new ArrayList<>();
        listViewColumns.addAll(entityObj.getJSONArray("list_view_fields").toList());
        if(module.equals("request")){
            listViewColumns.add("status");
            listViewColumns.add("category");
            listViewColumns.add("mode");
            listview_properties.put("fields_required", listViewColumns);
        }
        listview_properties.put("entity_name",entityPluralName)
                .put("callback_url", entityPluralName)
                .put("list_view_columns",listViewColumns)
                .put("user_personalize_key", "zia_bot_" + entityPluralName)
                .put("display_name", displayName);
        if(entityObj.has("details_page"))
        {
            listview_properties.put("details_page", entityObj.getJSONObject("details_page"));
        }
        if(entityObj.has("column_chooser_disabled"))
        {
            listview_properties.put("column_chooser_disabled", true);
        }
        responseObject.put("icon-class", entityObj.getString("icon-class"))
                .put("listview_properties", listview_properties);
    }

    /**
     * Maps each bot command id, as a string, to the other block of its button's properties; these
     * are the scopes getZiaBotCommands checks with isOptionAllowed. Buttons without properties add
     * nothing, and a failure returns whatever was mapped so far.
     */
    public static JSONObject getCommandScopes() {
        JSONObject commandScopes = new JSONObject();
        try {
            DataObject dobj = getButtonDO();
            // Buttons that have a bot command set
            Criteria botCommandCriteria = new Criteria(new Column("ZiaBot_ButtonDetails", "BOT_COMMAND_ID"), null, 1);
            Iterator buttonRows = dobj.getRows("ZiaBot_ButtonDetails", botCommandCriteria);
            while (buttonRows.hasNext()) {
                Row buttonRow = (Row) buttonRows.next();
                Long botCommandId = buttonRow.getLong("BOT_COMMAND_ID");
                String properties = buttonRow.getString("PROPERTIES");
                if (properties != null) {
                    commandScopes.put(String.valueOf(botCommandId), new JSONObject(properties).getJSONObject("other"));
                }
            } 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving commandScopes..", e);
        }
        return commandScopes;
    }

    /**
     * Scope for a node. The two category pickers always need the CreateRequests role; other nodes
     * take the other properties of the button leading to the node whose NEXT_NODE is the given id,
     * an empty object when no button does, or null on failure.
     */
    public static JSONObject getNodeScope(String id) {
        if(id.equalsIgnoreCase(getNodeIdByInternalName("select_incident_category")) || id.equalsIgnoreCase(getNodeIdByInternalName("select_service_category"))) {
            // Fixed scope in the same shape that isOptionAllowed reads from button properties.
            return new JSONObject("{\"other\":{\"role\":{\"roles\":[\"CreateRequests\"] }}}"); // NO I18N
        } else {
            try {
                DataObject dobj1 = getZiaBotNodeDetailsDO();
                Criteria nextNodeForNodeDetails = new Criteria(new Column("ZiaBot_NodeDetails", "NEXT_NODE"), Long.parseLong(id), 0);
                Long nodeDetailsId = (Long) dobj1.getRow("ZiaBot_NodeDetails", nextNodeForNodeDetails).get("ID");
                DataObject dobj2 = getButtonDO();
                Criteria nextNodeForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "NEXT_NODE"), nodeDetailsId, 0);
                Row nextNodeButtonDetails = dobj2.getRow("ZiaBot_ButtonDetails", nextNodeForButtonDetails);
                if (nextNodeButtonDetails != null) {
                    return new JSONObject(nextNodeButtonDetails.getString("PROPERTIES")).getJSONObject("other");
                }
                return new JSONObject();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while retrieving nodeScope..", e);
                return null;
            }
        }
    }

    /**
     * Builds an audit-history criteria over related entity names: action, button and embed entries
     * also pull in detail and property entries, and detail pulls in property entries. With
     * includeCurrentEntity false, an unrelated entity yields an empty name list.
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity) {
        ArrayList<String> entities = new ArrayList<>();
        if (includeCurrentEntity) {
            entities.add(entity.getName());
        }
        if (("zia_bot_action".equals(entity.getName())) || ("zia_bot_button".equals(entity.getName())) || ("embed_zia_bot".equals(entity.getName()))) {
            entities.add("zia_bot_detail");
            entities.add("zia_bot_property");
        }
        else if ("zia_bot_detail".equals(entity.getName())) {
            entities.add("zia_bot_property");
        }
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), 8);
    }

    /**
     * True for the four entity names whose audit history getAdditionalEntityCriteria widens.
     */
    public static boolean isZiaBotActionButtonEntity(Entity entity){
        String entityName = entity.getName();
        return "zia_bot_action".equals(entityName) || "zia_bot_button".equals(entityName) || "embed_zia_bot".equals(entityName) || "zia_bot_detail".equals(entityName);
    }

    /**
     * Accessible portals that are neither retired nor license-expired and allow the embedded bot.
     * The filter sets the thread-local for each id because isEmbedZiaAllowed reads it, and the
     * finally block restores the caller's helpdesk. An error for one portal leaves it out; an
     * error for the whole listing returns an empty list.
     */
    public static List<Long> getEmbedZiaPortals() {
        List<Long> accessiblePortals=Collections.emptyList();
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        try {
            accessiblePortals= MDHSettings.getInstance().getAccessiblePortals().keySet().stream().filter(id -> {
                boolean ziaSugg;
                MDHThreadLocal.setHelpdeskId(id);
                try {
                    ziaSugg =  !MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(id) && isEmbedZiaAllowed();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                return ziaSugg;
            }).collect(Collectors.toList());
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentPortal);
        }
        return accessiblePortals;
    }

    /**
     * Accessible portals, in their listed order, where the embedded bot is allowed or, for
     * non-technicians, live and external chat are both on. If no kept portal has the bot itself,
     * the result is empty even when some have live chat. The thread-local is switched per portal
     * and restored afterwards.
     */
    public static Map<Long, String> getExternalDropdownPortals() throws Exception {
        Map<Long,String> accessiblePortals=Collections.emptyMap();
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        try {
            accessiblePortals=  MDHSettings.getInstance().getAccessiblePortals() ;
            AtomicBoolean atLeastOneZiaBot = new AtomicBoolean(false);
             accessiblePortals = accessiblePortals.entrySet().stream().filter(e -> {
                MDHThreadLocal.setHelpdeskId(e.getKey());
                try {
                    if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(e.getKey())){
                        return false;
                    }
                    String userType = ServiceDeskUtil.getInstance().getUserType(ServiceDeskUtil.getInstance().getUserId());
                    boolean isTechnician = "Technician".equals(userType);
                    boolean ziaBotEnabled = isEmbedZiaAllowed();
                    boolean isLiveChatEnabled = !isTechnician && ChatUtil.getInstance().getIsSDPChatEnabled() && ChatUtil.getInstance().getIsExtChatEnabled();
                    if (ziaBotEnabled || isLiveChatEnabled) {
                        // Records whether any kept portal qualified through the bot rather than
                        // through chat alone.
                        atLeastOneZiaBot.set(atLeastOneZiaBot.get() | ziaBotEnabled);
                        return true;
                    }
                } catch (Exception e1){
                    e1.printStackTrace();
                }

                return false;
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(a,b)->a,LinkedHashMap::new));
            if (!atLeastOneZiaBot.get()) {
                accessiblePortals = Collections.emptyMap();
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentPortal);
        }
        return accessiblePortals;
    }

    /**
     * Row count for searches: the plugin's service row count for the bot, or 10 when there is no
     * bot id or that count is 0.
     */
    private static int getrowCount(String botId){
        int row_count = 10;
        if (botId != null) {
            int servicecount = ZiaPluginUtil.getInstance().getServiceRowCount(botId);
            if (servicecount != 0) {
                row_count = servicecount;
            }
        }
        return row_count;
    }

    /**
     * Predicts a request template for a subject, trying the built-in prediction first and the
     * platform AI use case second. A built-in prediction is kept only when its template's catalog
     * kind matches isServiceTemplate. The platform route lists up to 100 templates of the right
     * kind, asks the model to choose, and accepts the answer only if it parses as a number among
     * the listed ids. Otherwise, or on error, the result is -1 with predictedBy INVALID.
     */
    public static JSONObject ziaBotTemplatePrediction(String subject, boolean isServiceTemplate) {
        JSONObject responseObject = new JSONObject();
        Long templateId = -1L;
        try {
            if (AIUtil.isZiaSuggestionEnabled("templateprediction")) {
                SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
                entity.setActionName("templateprediction");
                entity.setSubject(subject);
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
                entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                if(entity.getTemplate() != null) {
                    if (ServiceCatalogUtil.getInstance().isCatalogTemplate(entity.getTemplate()) == isServiceTemplate) {
                        templateId = entity.getTemplate();
                    }
                    if (templateId != -1) {
                        responseObject.put("template", templateId);
                        responseObject.put("predictedBy", "ZIA");
                        return responseObject;
                    }
                }
            }
            if (PlatformAIUtil.isUseCaseEnabled("template_prediction")) {
                JSONArray templateList = new JSONArray();
                JSONArray search_criteria = new JSONArray().put(new JSONObject().put("field", "is_service_template").put("condition", "is").put("value", isServiceTemplate));
                JSONObject listinfo = new JSONObject();
                listinfo.put("row_count", "100");
                listinfo.put("search_criteria", search_criteria);
                String urlPath = "/requests/template";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template", new JSONObject().put("list_info", listinfo).put("search_criteria", search_criteria), navInfo, null,null, ServiceDeskUtil.getInstance().getUserId(), false, false, "allowed_values", null, null, false);
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
                long status_code = statusObj.getLong("status_code");
                ArrayList<Long> templateIds = new ArrayList<>();
                if (status_code == 2000) {
                    JSONArray templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
                    int totalCount = templateArray.length();
                    for (int i = 0; i < totalCount; i++) {
                        JSONObject obj = (JSONObject) templateArray.get(i);
                        templateIds.add(obj.getLong("id"));
                        JSONObject templateObj = new JSONObject().put("id", obj.getLong("id")).put("name", obj.getString("name")).put("description", obj.getString("description"));
                        templateList.put(templateObj);
                    }
                }
                String templatePredictionBasePrompt = PlatformAIUtil.getPromptManager().getPrompt("template_prediction");
                String templateAdditionalPrompt;
                if (!isServiceTemplate) {
                    templateAdditionalPrompt = PlatformAIUtil.getPromptManager().getPrompt("template_prediction", "template_prediction_incident_request");
                } else {
                    templateAdditionalPrompt = PlatformAIUtil.getPromptManager().getPrompt("template_prediction", "template_prediction_service_request");
                }
                // The base prompt must take two %s slots: the template list as JSON, then the
                // incident or service addition.
                templatePredictionBasePrompt = String.format(templatePredictionBasePrompt, templateList.toString(), templateAdditionalPrompt);
                String query = "Subject: " + subject;
                JSONObject inputData = new JSONObject();
                JSONObject platformAIObject = new JSONObject().put("customPrompt", templatePredictionBasePrompt).put("query", query);
                inputData.put("platform_ai", platformAIObject);
                apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "template_prediction", null, false, false, false, false, null, false);
                String response = ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
                try {
                    // A non-numeric answer leaves templateId at -1, since the built-in route
                    // returns early whenever it finds a match.
                    templateId = new Long(response);
                }catch (NumberFormatException nfe){
                    logger.log(Level.INFO,"GPT response is not a number hence proceeding with default template", nfe);
                }
                if (!templateIds.contains(templateId)) {
                    templateId = -1L;
                }
                if (templateId != -1) {
                    responseObject.put("template", templateId);
                    responseObject.put("predictedBy", "GPT");
                    return responseObject;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in predictTemplateUsingChatGPT", e);
        }
        responseObject.put("template",-1L);
        responseObject.put("predictedBy", "INVALID");
        return responseObject;
    }

    /**
     * Asks the curation use case to choose among solution chunks and returns the raw model answer.
     * Chunks of solutions already suggested are left out. The query reads "Query: User query:
     * <text>" followed by the JSON chunk list, and the base prompt's single %s receives the
     * service-request addition or an empty string.
     */
    public static String narrowDownSolutionsUsingGPT(JSONArray listOfSolutions, JSONArray alreadySuggestedSolutionIds, String query, boolean isAskForResource) throws Exception {
        JSONArray promptListOfSolutions = new JSONArray();
        for (int i = 0; i < listOfSolutions.length(); i++) {
            JSONObject promptSolution = new JSONObject();
            JSONObject solution = listOfSolutions.getJSONObject(i);
            promptSolution.put("chunk", solution.getString("chunk"));
            promptSolution.put("id", solution.getString("id"));
            String solutionId = solution.getString("id").split("_chunk_")[0];
            // Chunks are matched on their solution-id prefix, so 305_chunk_1 is skipped when the
            // suggested list holds the string 305.
            if (!alreadySuggestedSolutionIds.toList().contains(solutionId)) {
                promptListOfSolutions.put(promptSolution);
            }
        }
        String useCaseName = "solution_suggestion_curation";
        String basePrompt = PlatformAIUtil.getPromptManager().getPrompt(useCaseName);
        String additionalBasePrompt = "";
        if(isAskForResource){
            additionalBasePrompt = PlatformAIUtil.getPromptManager().getPrompt(useCaseName, "solution_suggestion_curation_service_request");
        }
        basePrompt = String.format(basePrompt, additionalBasePrompt);
        query = "User query: " + query;
        query += "\n\nList of solution chunks in JSON: " + promptListOfSolutions;
        query = "Query: " + query;
        JSONObject inputData = new JSONObject();
        JSONObject platformAIObject = new JSONObject().put("query", query).put("customPrompt",  basePrompt);
        inputData.put("platform_ai", platformAIObject);
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), useCaseName, null, false, false, false, false, null, false);
        return ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
    }

    /**
     * True when the first metrics row for the chat info id carries the Completed status; no rows
     * or any error gives false.
     */
    public static boolean isCompletedChat(Long chatInfoId) {
        try {
            Criteria chatInfoIdCriteria =new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHAT_INFOID"), chatInfoId, 0);
            DataObject dobj = DBUtilities.getInstance().getSelectedDO("ZiaBot_Node_Metrics", chatInfoIdCriteria, "STATUS");
            if(dobj.isEmpty())
                return false;
            Long statusId = dobj.getRow("ZiaBot_Node_Metrics").getLong("STATUS");
            return (statusId.equals(getBotStatus("action_completion")));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isActiveChat", e);
            return false;
        }
    }

    /**
     * In classic mode, a message marked as platform AI input means the start node must be shown
     * again. In agent mode, a one-time is_start_node_to_be_shown marker in memory does the same
     * and is removed as it is read, so it triggers once.
     */
    private static boolean isStartNodeToBeShown(Map<String,String> botMemoryMap, boolean isPlatformAIInput) throws Exception {
        if (!ZiaBotUtil.isAskZia()) {
            if (isPlatformAIInput) {
                return true;
            }
        } else if (botMemoryMap != null) {
            if (botMemoryMap.containsKey("is_start_node_to_be_shown")) {
                botMemoryMap.remove("is_start_node_to_be_shown");
                return true;
            }
        }
        return false;
    }

    /**
     * Follows getBotType, so the cached bot's mode wins over the details row when a bot is cached.
     */
    public static boolean isAskZia() throws Exception {
        return "ask_zia".equalsIgnoreCase(ZiaBotUtil.getBotType());
    }

    /**
     * Only is_full_screen is kept, as a "true" or "false" string in the user's bot memory; other
     * keys are ignored.
     */
    public static void updateBotPersonalization(JSONObject personalization, Long userId) {
        Bot bot = getBot();
        if (personalization.has("is_full_screen")) {
            bot.getMemory().save(userId.toString(), "is_full_screen", String.valueOf(personalization.getBoolean("is_full_screen")));
        }
    }

    /**
     * Defaults to false when there is no bot, no memory or no stored flag.
     */
    public static boolean isFullScreen(Long userId) {
        Bot bot = getBot();
        if (bot != null) {
            Map<String, String> memMap = bot.getMemory().load(userId.toString());
            if (memMap != null && memMap.containsKey("is_full_screen")) {
                return Boolean.parseBoolean(memMap.get("is_full_screen"));
            }
        }
        return false;
    }

    /**
     * For one helpdesk, or for all when the id is null, disables the agent AI use cases wherever
     * agents are off. The thread-local is switched for each id and restored at the end, and the
     * first error stops the loop.
     */
    public static void checkAndHandleZiaAgents(Long helpdeskId) {
        logger.log(Level.INFO,"Inside checkAndHandleZiaAgents");
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            List<Long> helpdeskIds = new ArrayList<>();
            if(helpdeskId!= null) {
                helpdeskIds.add(helpdeskId);
            }
            else {
                helpdeskIds.addAll(MDHSettings.getInstance().getAllHelpdeskNames().keySet());
            }
            for (Long id : helpdeskIds) {
                MDHThreadLocal.setHelpdeskId(id);
                boolean isZiaAgentsEnabled = AIUtil.isZiaAgentEnabled();
                if (!isZiaAgentsEnabled) {
                    logger.log(Level.INFO,"Zia agents is disabled for portal id: {0}. Hence disabling agent use cases", id);
                    PlatformAIUtil.disableAgentUseCases();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in checkAndHandleZiaAgents",ex);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }

    /**
     * Name of the vendor set for a use case. A missing vendor id, which optLong reads as 0, or any
     * error gives the fixed default name.
     */
    public static String getVendorName(String usecaseInternalName){
        try{
            JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(usecaseInternalName);
            Long vendorId = useCaseDetails.optLong("platform_ai_vendor_id");
            if(vendorId == 0l){
                return "Chat GPT";
            }else{
                return PlatformAIUtil.getAIVendor(vendorId).optString("name");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "Chat GPT";
    }
}
