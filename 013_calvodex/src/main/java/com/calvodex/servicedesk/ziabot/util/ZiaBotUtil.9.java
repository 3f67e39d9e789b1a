package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ZiaPluginUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ziabb.Bot;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the Zia bot: list-view setup, command and node scopes, per-portal availability, and
 * template and solution prediction through Zia or the platform AI service.
 */
public class ZiaBotUtil {

    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

    /**
     * Fills responseObject from the entity properties entry for module. The entry must exist; a
     * missing module or required key makes org.json throw.
     */
    public static void setListViewPropertiesForModule(String module, SDResourceBundle bnd, JSONObject responseObject){
        JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
        JSONObject entityObj = entityPropertiesJSON.getJSONObject(module);
        JSONObject listview_properties = new JSONObject();
        String displayName = bnd.getString(entityObj.getString("display_name"));
        String entityPluralName = entityObj.getString("entity_plural_name");
        List<Object> listViewColumns = new ArrayList<>();
        listViewColumns.addAll(entityObj.getJSONArray("list_view_fields").toList());
        // Only "request" gets status, category and mode, and it also gets fields_required with
        // that same column list.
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
        // The key being present is enough; its value is never read and true is always written.
        if(entityObj.has("column_chooser_disabled"))
        {
            listview_properties.put("column_chooser_disabled", true);
        }
        responseObject.put("icon-class", entityObj.getString("icon-class"))
                .put("listview_properties", listview_properties);
    }

    /**
     * Maps each bot command id to the "other" object of its button's PROPERTIES. If two buttons
     * share a command id, the later row wins. A failure is logged, and the scopes gathered up to
     * that row are returned.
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
                    // A PROPERTIES value without an "other" object throws here and ends the scan
                    // for all remaining rows.
                    commandScopes.put(String.valueOf(botCommandId), new JSONObject(properties).getJSONObject("other"));
                }
            } 
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving commandScopes..", e);
        }
        return commandScopes;
    }

    /**
     * id must be non-null, because the comparison below runs outside the try. It returns null on
     * any failure, including a non-numeric id, and an empty object when no button leads to the
     * node.
     */
    public static JSONObject getNodeScope(String id) {
        // The two category-selection nodes always get a fixed CreateRequests role scope, without a
        // database lookup.
        if(id.equalsIgnoreCase(getNodeIdByInternalName("select_incident_category")) || id.equalsIgnoreCase(getNodeIdByInternalName("select_service_category"))) {
            return new JSONObject("{\"other\":{\"role\":{\"roles\":[\"CreateRequests\"] }}}"); // NO I18N
        } else {
            try {
                DataObject dobj1 = getZiaBotNodeDetailsDO();
                // Two hops: first the node-details row whose NEXT_NODE is this node, then the
                // button whose NEXT_NODE is that row's ID.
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
     * Audit criteria over the entity names collected here. Action, button and embed entities pull
     * in detail and property history; detail pulls in property history. The list is empty when
     * includeCurrentEntity is false and the entity is none of these.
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
     * zia_bot_property is not part of this set.
     */
    public static boolean isZiaBotActionButtonEntity(Entity entity){
        String entityName = entity.getName();
        return "zia_bot_action".equals(entityName) || "zia_bot_button".equals(entityName) || "embed_zia_bot".equals(entityName) || "zia_bot_detail".equals(entityName);
    }

    /**
     * Returns the ids of accessible portals that are neither retired nor expired and allow
     * embedded Zia. A failure for one portal only drops that portal. A failure for the whole call
     * returns an empty list.
     */
    public static List<Long> getEmbedZiaPortals() {
        List<Long> accessiblePortals=Collections.emptyList();
        Long currentPortal = MDHThreadLocal.getHelpdesk();
        try {
            // isEmbedZiaAllowed reads the helpdesk from the thread-local, so it is switched for
            // each portal. This only works because the stream is sequential. A parallel stream
            // would run the filter on other threads.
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
            // Restores the caller's helpdesk even after an exception.
            MDHThreadLocal.setHelpdeskId(currentPortal);
        }
        return accessiblePortals;
    }

    /**
     * Keeps each portal where embedded Zia is allowed, or where live chat applies: the user is not
     * a technician and both SDP and external chat are enabled. The accessible-portal order is kept
     * through the LinkedHashMap.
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
                    // User type is resolved while the thread-local points at this portal, so it
                    // can differ from one portal to another.
                    String userType = ServiceDeskUtil.getInstance().getUserType(ServiceDeskUtil.getInstance().getUserId());
                    boolean isTechnician = "Technician".equals(userType);
                    boolean ziaBotEnabled = isEmbedZiaAllowed();
                    boolean isLiveChatEnabled = !isTechnician && ChatUtil.getInstance().getIsSDPChatEnabled() && ChatUtil.getInstance().getIsExtChatEnabled();
                    if (ziaBotEnabled || isLiveChatEnabled) {
                        // The lambda cannot assign a local, so the AtomicBoolean records whether
                        // any kept portal had Zia itself rather than only live chat.
                        atLeastOneZiaBot.set(atLeastOneZiaBot.get() | ziaBotEnabled);
                        return true;
                    }
                } catch (Exception e1){
                    e1.printStackTrace();
                }

                return false;
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(a,b)->a,LinkedHashMap::new));
            // Portals that offer only live chat are not enough. If no portal has the Zia bot,
            // nothing is returned.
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
     * Defaults to 10 when botId is null or the plugin reports 0 rows.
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
     * Tries Zia prediction first, then the platform AI. The result is always {template,
     * predictedBy}, with ZIA, GPT, or INVALID and -1 when neither gives a usable id or anything
     * throws.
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
                    // A Zia prediction of the wrong kind, service versus incident, is discarded
                    // and the platform AI is tried next.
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
                // Only up to 100 templates of the requested kind are offered to the model.
                listinfo.put("row_count", "100");
                listinfo.put("search_criteria", search_criteria);
                String urlPath = "/requests/template";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template", new JSONObject().put("list_info", listinfo).put("search_criteria", search_criteria), navInfo, null,null, ServiceDeskUtil.getInstance().getUserId(), false, false, "allowed_values", null, null, false);
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
                long status_code = statusObj.getLong("status_code");
                // If the list call does not return 2000, this stays empty, and any model reply is
                // rejected below even though the model is still called.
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
                // The base prompt is filled in order: first the template list JSON, then the
                // incident or service addition.
                templatePredictionBasePrompt = String.format(templatePredictionBasePrompt, templateList.toString(), templateAdditionalPrompt);
                String query = "Subject: " + subject;
                JSONObject inputData = new JSONObject();
                JSONObject platformAIObject = new JSONObject().put("customPrompt", templatePredictionBasePrompt).put("query", query);
                inputData.put("platform_ai", platformAIObject);
                apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, ServiceDeskUtil.getInstance().getUserId(), "template_prediction", null, false, false, false, false, null, false);
                String response = ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
                try {
                    // The reply must be a bare number. For example, "42" passes, but "Template 42"
                    // throws and templateId stays -1.
                    templateId = new Long(response);
                }catch (NumberFormatException nfe){
                    logger.log(Level.INFO,"GPT response is not a number hence proceeding with default template", nfe);
                }
                // An id the model gives that was not in the offered list is treated as no
                // prediction.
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
     * Sends the candidate chunks and query to the platform AI and returns its raw reply.
     * Exceptions propagate. Chunk ids look like "123_chunk_2", and the part before "_chunk_"
     * ("123") is the solution id.
     */
    public static String narrowDownSolutionsUsingGPT(JSONArray listOfSolutions, JSONArray alreadySuggestedSolutionIds, String query, boolean isAskForResource) throws Exception {
        JSONArray promptListOfSolutions = new JSONArray();
        for (int i = 0; i < listOfSolutions.length(); i++) {
            JSONObject promptSolution = new JSONObject();
            JSONObject solution = listOfSolutions.getJSONObject(i);
            promptSolution.put("chunk", solution.getString("chunk"));
            promptSolution.put("id", solution.getString("id"));
            String solutionId = solution.getString("id").split("_chunk_")[0];
            // alreadySuggestedSolutionIds must hold strings; a numeric 123 would not match "123",
            // and its chunks would be offered again.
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
        // When not asking for a resource, the prompt's placeholder is filled with an empty string.
        basePrompt = String.format(basePrompt, additionalBasePrompt);
        // The final query reads "Query: User query: <text>", followed by the chunk list JSON.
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
     * True only when the first metrics row for the chat has the action_completion status. It is
     * false when no row exists or on any error.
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
     * For bots other than ask_zia, the start node follows isPlatformAIInput. For ask_zia it is a
     * one-time flag: it is removed from the passed map when read, so a second call returns false.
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

    public static boolean isAskZia() throws Exception {
        return "ask_zia".equalsIgnoreCase(ZiaBotUtil.getBotType());
    }

    /**
     * Only is_full_screen is persisted, as "true" or "false" under the user id. Other keys are
     * ignored.
     */
    public static void updateBotPersonalization(JSONObject personalization, Long userId) {
        Bot bot = getBot();
        if (personalization.has("is_full_screen")) {
            bot.getMemory().save(userId.toString(), "is_full_screen", String.valueOf(personalization.getBoolean("is_full_screen")));
        }
    }

    /**
     * Returns false when there is no bot, no stored memory or no saved preference.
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
     * A null helpdeskId means every helpdesk. This only disables agent use cases where agents are
     * off and never re-enables them. An exception stops the remaining portals, but the caller's
     * helpdesk is still restored.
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

    public static String getVendorName(String usecaseInternalName){
        try{
            JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails(usecaseInternalName);
            Long vendorId = useCaseDetails.optLong("platform_ai_vendor_id");
            // An absent vendor id reads as 0 through optLong, so missing vendor details fall back
            // to the default name, as errors do.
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
