/*
 * Serves the v3 API entities for platform AI features. For the platform_ai entity, handleOperation
 * checks that the requested use case is enabled and builds an input object with the use-case
 * details, the user id and a prompt chosen per use case. It sends that object through
 * PlatformAIUtil.askPlatformAI and returns the reply under query_response. Three
 * platform_ai_usage_statistics operations query PlatformAI_UsageStats for token totals, distinct
 * users and distinct use cases, and get_configurations on platform_ai_vendor returns a vendor's
 * settings. All other operations go to CachedEntityHandler. The remaining overrides gate access by
 * license and a global switch, restore a vendor endpoint after a failed update, and reshape
 * audit-history diffs for use-case, configuration and model records.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches on entity name and convenience operation name, and reuses the cached base handler for
 * ordinary CRUD work.
 */
public class PlatformAIHandler extends CachedEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(PlatformAIHandler.class.getName());

    public PlatformAIHandler(Entity entity) {
        super(entity);
    }

    /**
     * Each recognised entity and operation pair builds its own response and returns early, so only
     * unmatched requests reach super.handleOperation at the end.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        Long userId = apiRequest.userId;
        SDResourceBundle bnd = new SDResourceBundle(userId);
        // For platform_ai the convenience operation name is the use-case name, and every later
        // branch matches it case-insensitively.
        if (entityName.equals("platform_ai")) {
            String usecaseName = apiRequest.convenienceOperationName;
            // A disabled use case is rejected before any input is read or any prompt is loaded.
            if(!PlatformAIUtil.isUseCaseEnabled(usecaseName)){
                throw new SDPAPIException("platformai.usecase.disabled", 4020);
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai");
            JSONObject outputData = new JSONObject();
            EntityMessages em = new EntityMessages();
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().getJSONObject("platform_ai");
            // optString returns an empty string when query is absent, so a request with no query
            // key passes the check below and sends an empty chat.
            String query = inputJSON.optString("query");

            // Only a query key that is present but blank or whitespace-only is rejected, using a
            // localized validation message built from the bundle for this user.
            if(inputJSON.has("query")&& query.trim().isEmpty())
            {
                throw new SDPAPIException(bnd.getString("common.validation" , new String[]{ bnd.getString("sdp.reports.customReport.query")}), 4001);
            }

            JSONObject inputObject = new JSONObject();
            // setUseCaseDetails fills inputObject first, and the getLong of platform_ai_vendor_id
            // below depends on it having put that key, otherwise a JSONException is thrown.
            PlatformAIUtil.setUseCaseDetails(usecaseName, inputObject);
            inputObject.put("user_id", userId);

            // An absent category becomes an empty string, which matches none of the
            // reply_assistance categories below.
            String category = inputJSON.optString("category");
            inputObject.put("platform_ai_endpoint", "chat");
            PromptManager promptManager = PlatformAIUtil.getPromptManager();

            Long vendorId = inputObject.getLong("platform_ai_vendor_id");
            PlatformAIUtil.getAIVendor(vendorId).getString("name");

            // These three use cases pass the caller's query and optional customPrompt through
            // unchanged. Only ask_ai adds the caller's chat history and the classic-bot guardrail.
            if (usecaseName.equalsIgnoreCase("ask_ai") || usecaseName.equalsIgnoreCase("template_prediction") || usecaseName.equalsIgnoreCase("solution_suggestion_curation")) {
                if (usecaseName.equalsIgnoreCase("ask_ai")) {
                    if(inputJSON.has("chat_history")){
                        inputObject.put("chat_history", inputJSON.getJSONArray("chat_history"));
                    }
                    inputObject.put("guardrails",promptManager.getGuardrail("guardrails_classicbot"));
                }
                inputObject.put("chat", query);
                if(inputJSON.has("customPrompt")){
                	inputObject.put("customPrompt", inputJSON.getString("customPrompt"));
                }
                // Every branch treats any status other than "success" as a failure and rethrows
                // the service's response text as the error message.
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                outputData.put("query_response", queryResponse.getString("response"));
            } else if (usecaseName.equalsIgnoreCase("solution_suggestion") || (usecaseName.equalsIgnoreCase("search_solution"))) {

                // The solution_suggestion prompt is loaded even when skipPrompt is sent, because
                // it is still needed as the system message of any chat history.
                String usecasePrompt = promptManager.getPrompt("solution_suggestion");
                // skipPrompt is tested for presence only, so a value of false still skips the
                // custom prompt.
                if(!inputJSON.has("skipPrompt")) {
                    inputObject.put("customPrompt", usecasePrompt);
                }
                inputObject.put("chat", query);
                if (inputJSON.has("chat_history")) {
                    JSONArray chatHistoryArray = new JSONArray();
                    // The history sent to the service starts with a system-role entry holding the
                    // use-case prompt, followed by the caller's entries in their original order.
                    chatHistoryArray.put(new JSONObject().put("role", "system").put("content", usecasePrompt));
                    chatHistoryArray.putAll(inputJSON.getJSONArray("chat_history"));
                    inputObject.put("chat_history", chatHistoryArray);
                }
                inputObject.put("guardrails",promptManager.getGuardrail("guardrails_classicbot"));
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                outputData.put("query_response", queryResponse.getString("response"));
            } else if (usecaseName.equalsIgnoreCase("approval_prediction")) {
                // The approval and reopen prediction branches work the same way and differ only in
                // the prompt key they load.
                inputObject.put("customPrompt",promptManager.getPrompt("approval_prediction"));
                inputObject.put("chat", query);
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                String responseString = queryResponse.getString("response");

                // The JSON is cut from the first "{" to the last "}". For example, the reply
                // Answer: {"result":"approve"} gives the span {"result":"approve"}, so
                // query_response becomes approve.
                int startIndex = responseString.indexOf("{");
                int endIndex = responseString.lastIndexOf("}");
                // If the span does not parse as JSON, or has no result key, the org.json calls
                // below throw and the request fails instead of falling back to the raw text.
                if (startIndex != -1 && endIndex != -1 && endIndex >= startIndex) {
                    String jsonStr = responseString.substring(startIndex, endIndex + 1);
                    JSONObject outputJSON = new JSONObject(jsonStr);
                    outputData.put("query_response", outputJSON.getString("result"));
                } else {
                    // Only a reply without a usable brace pair is returned as plain text.
                    outputData.put("query_response", responseString);
                }
            } else if (usecaseName.equalsIgnoreCase("reopen_prediction")) {
                inputObject.put("customPrompt",promptManager.getPrompt("reopen_prediction"));
                inputObject.put("chat", query);
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                String responseString = queryResponse.getString("response");

                int startIndex = responseString.indexOf("{");
                int endIndex = responseString.lastIndexOf("}");
                if (startIndex != -1 && endIndex != -1 && endIndex >= startIndex) {
                    String jsonStr = responseString.substring(startIndex, endIndex + 1);
                    JSONObject outputJSON = new JSONObject(jsonStr);
                    outputData.put("query_response", outputJSON.getString("result"));
                } else {
                    outputData.put("query_response", responseString);
                }
            } else if(usecaseName.equalsIgnoreCase("reply_assistance")) {
                // Queries longer than 3000 characters set isMaxTokensRequired on the input passed
                // to askPlatformAI.
                if (query.length() > 3000) {
                	inputObject.put("isMaxTokensRequired", true);
                }
                // Category decides which reply_assistance prompt is loaded, and "reply" maps to
                // the email_reply sub-prompt. Any other category adds neither customPrompt nor
                // chat.
                if (category.equalsIgnoreCase("rephrase")) {
                	inputObject.put("customPrompt", promptManager.getPrompt("reply_assistance", "rephrase"));
                	inputObject.put("chat", query);
                } else if (category.equalsIgnoreCase("grammar")) {
                	inputObject.put("customPrompt", promptManager.getPrompt("reply_assistance", "grammar"));
                	inputObject.put("chat", query);
                } else if (category.equalsIgnoreCase("generate")) {
                	inputObject.put("customPrompt", promptManager.getPrompt("reply_assistance", "generate"));
                	inputObject.put("chat", query);
                }else if (category.equalsIgnoreCase("reply")) {
                	inputObject.put("customPrompt", promptManager.getPrompt("reply_assistance", "email_reply"));
                	inputObject.put("chat", query);
                }
                // getBoolean throws when isRegenerate is missing, so callers of reply_assistance
                // must always send it.
                inputObject.put("isRegenerate",inputJSON.getBoolean("isRegenerate"));
                JSONObject queryResponse = PlatformAIUtil.askPlatformAI(inputObject);
                if (!queryResponse.getString("status").equals("success")) {
                    throw new SDPAPIException(queryResponse.getString("response"), 4004);
                }
                outputData.put("query_response", queryResponse.getString("response"));
                // This branch and request_summarization are the only ones that add a powered_by
                // entry to the output.
                outputData.put("powered_by", PlatformAIUtil.getPoweredBy(usecaseName));
            } else if (usecaseName.equalsIgnoreCase("request_summarization"))   {
                JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
                String languagePreference = platformAIProperties.getString("language_preference_for_summary");
                // The summary language is switched only when the configured preference is exactly
                // "locale", ignoring case, and the product supports localization.
                boolean useLocale = "locale".equalsIgnoreCase(languagePreference);
                String customPrompt = promptManager.getPrompt("request_summarization");

                if (useLocale && ResourcesUtil.getInstance().isLocalizationSupported()) {
                        String localeStr = ResourcesUtil.getInstance().getUserLocale(userId);
                        // A user without a stored locale is treated as en_US when the language
                        // name is looked up.
                        if(localeStr == null) { //default language
                            localeStr = "en_US";
                        }
                        // The language name is found by matching the locale string against the
                        // LOCALE column of LanguageDetails, and is then appended as a plain-text
                        // instruction to the prompt.
                        DataObject langDO = I18NUtil.getInstance().getLanguageDetailsDO();
                        Criteria langCriteria = new Criteria(Column.getColumn("LanguageDetails", "LOCALE"), localeStr, 0);
                        String language = langDO.getRow("LanguageDetails", langCriteria).getString("LANGUAGE");
                        customPrompt += "Please provide the summary in "+language+" language";
                    }

                inputObject.put("customPrompt", customPrompt);
                 // The incoming query is replaced here, so for summarization the caller's query
                 // text is never sent; the prompt is built only from the request's stored
                 // conversation.
                 query = "Request details: \n";
                Long workorderid = inputJSON.getLong("workorderid");
                // The three limits are stored as strings in the platform AI properties and must
                // parse as longs, or Long.valueOf throws NumberFormatException.
                Long maxConvoCount = Long.valueOf(platformAIProperties.getString("max_conversation_count"));
                Long maxNotesCount = Long.valueOf(platformAIProperties.getString("max_notes_count"));
                Long maxCharacter = Long.valueOf(platformAIProperties.getString("max_characters_for_summary"));
                // The workorder's description and conversations are collected within those count
                // and character limits. The final flag is false here and true for
                // post_incident_review.
                String requestDescAndConv = MailAPI.getInstance().getConversationDetailsForSummary(workorderid, maxConvoCount, maxNotesCount, maxCharacter, false);
                String queryResponse;
                // With nothing to summarise, a localized no-data message from the default locale
                // bundle is returned and the AI service is not called.
                if(requestDescAndConv.trim().isEmpty()){

                    queryResponse = SDResourceBundle.getDefaultLocaleResourceBundle().getString("summarize.no.data");
                }else {
                    query += requestDescAndConv;

                    inputObject.put("chat", query);
                    JSONObject queryResponseObject = PlatformAIUtil.askPlatformAI(inputObject);
                    if (!queryResponseObject.getString("status").equals("success")) {
                        String errorMsg = queryResponseObject.getString("response");
                        // In this branch and post_incident_review, the service's error text is
                        // HTML-encoded before it becomes the exception message.
                        throw new SDPAPIException(XSSEncoder.getInstance().encodeHTML(errorMsg), 4004);
                    }
                    queryResponse = queryResponseObject.getString("response");
                }

                outputData.put("query_response", queryResponse);
                outputData.put("powered_by", PlatformAIUtil.getPoweredBy(usecaseName));
            }
             else if (usecaseName.equalsIgnoreCase("post_incident_review"))   {

                 // Post-incident review follows the summarization flow, but sets its prompt only
                 // when there is conversation data and uses a different no-data message key.
                 query = "Request details:\n";
                 Long workorderid = inputJSON.getLong("workorderid");
                 JSONObject platformAIProperties = PlatformAIUtil.getPlatformAIProperties();
                 Long maxConvoCount = Long.valueOf(platformAIProperties.getString("max_conversation_count"));
                 Long maxNotesCount = Long.valueOf(platformAIProperties.getString("max_notes_count"));
                 Long maxCharacter = Long.valueOf(platformAIProperties.getString("max_characters_for_summary"));
                 String requestDescAndConv = MailAPI.getInstance().getConversationDetailsForSummary(workorderid, maxConvoCount, maxNotesCount, maxCharacter, true);
                 String queryResponse;
                 if(requestDescAndConv.trim().isEmpty()){

                     queryResponse = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.app.common.nodataavailable");
                 }else {
                     query += requestDescAndConv;
                     inputObject.put("customPrompt", promptManager.getPrompt("post_incident_review"));
                     inputObject.put("chat", query);
                     JSONObject queryResponseObject = PlatformAIUtil.askPlatformAI(inputObject);
                     if (!queryResponseObject.getString("status").equals("success")) {
                         String errorMsg = queryResponseObject.getString("response");
                         throw new SDPAPIException(XSSEncoder.getInstance().encodeHTML(errorMsg), 4004);
                     }
                     queryResponse = queryResponseObject.getString("response");
                 }

                 // No powered_by entry is added for post_incident_review.
                 outputData.put("query_response", queryResponse);

             }
            // A use case that is enabled but matched by no branch above still returns a response,
            // with empty data.
            er.setData(outputData);
            er.addMessages(em);
            return new APIResult(er);
        } else if (entityName.equals("platform_ai_usage_statistics") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_total_token_count")) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai_usage_statistics");
            JSONObject outputData = new JSONObject();
            // The list_info JSON carries the filters; these operations read only its
            // search_criteria.
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
            outputData.put("total_tokens_count", getTotalTokenCount(listInfo));
            er.setData(outputData);
            return new APIResult(er);
        } else if (entityName.equals("platform_ai_usage_statistics") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_performed_by")) {
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
            JSONArray list = getPerformedByList(listInfo);
            // The list is returned whole, with a fresh ListInfo and a count equal to its length,
            // so no paging is applied.
            ListResponse response = new ListResponse("performed_by", list, new ListInfo(), new EntityMessages(), list.length(), false);
            return new APIResult(response);
        } else if (entityName.equals("platform_ai_usage_statistics") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_usecases")) {
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
            JSONArray list = getUseCasesList(listInfo,userId);
            ListResponse response = new ListResponse("usecases", list, new ListInfo(), new EntityMessages(), list.length(), false);
            return new APIResult(response);
        } else if(entityName.equals("platform_ai_vendor") && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("get_configurations")) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai_vendor");
            JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
            er.setData(getVendorConfigurations(listInfo,userId));
            return new APIResult(er);
        }

        return super.handleOperation(apiRequest);
    }

    /**
     * Starts from the base license decision and only ever narrows it, and only for helpdesks that
     * are retired or whose license has expired.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        boolean isAllowed = super.isApiAllowedForCurrentLicense(apiRequest);
        if(isAllowed && MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())){
            // On such helpdesks the platform_ai entity itself is always denied, so no AI request
            // can be made.
            if(apiRequest.entity.getName().equals("platform_ai")){
                return false;
            }
            else if(apiRequest.entity.getEntityGroup().equals("platform_ai")) {

                // Calls not marked fromClient, which are server-side calls, keep access to the
                // other entities of the platform_ai group.
                if(!apiRequest.requestPolicy.fromClient) {
                    return true;
                }
                else {
                    EntityOperation operation = apiRequest.operation;
                    // Client calls are limited to GET, and to either no convenience operation or
                    // get_configurations. For example, a client GET with get_usecases is denied.
                    if(!operation.equals(EntityOperation.GET)){
                        return false;
                    }
                    else {
                        String convenienceOperation = apiRequest.convenienceOperationName;
                        if(convenienceOperation != null && !convenienceOperation.equals("get_configurations")){
                            return false;
                        }
                    }

                }
            }
        }

        // Entities outside the platform_ai group, and every case not denied above, keep the base
        // result.
        return isAllowed;
    }

    public void handleAPICall(APIRequest request) throws Exception {

        // parseBoolean is true only for the text "true", ignoring case, so a missing or other
        // config value leaves the API available. When it is true, every call on this handler fails
        // with an SDPAPIException before base processing starts.
        if (Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Hide_ChatGPT_Integrations", "Integrations"))) {
            throw new SDPAPIException(4007);
        }
        super.handleAPICall(request);
    }

    /**
     * Base error handling runs first. The extra step applies only to a failed UPDATE of the vendor
     * whose stored name is Azure OpenAI.
     */
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
        super.handleError(apiRequest, exception);
        try {
            if (apiRequest.operation.equals(EntityOperation.UPDATE) && apiRequest.entity.getName().equalsIgnoreCase("platform_ai_vendor")) {
                // The vendor is looked up by the request's entity id, not by a name in the input.
                String vendorName = PlatformAIUtil.getAIVendor(apiRequest.entityId).getString("name");
                if(vendorName.equalsIgnoreCase("Azure OpenAI")){
                    JSONObject inputJson = apiRequest.inputData.getInputJSON();
                    // The endpoint check runs only when the rejected input carried
                    // platform_ai_configuration.api_endpoint.
                    JSONObject platformAIConfiguration = inputJson.optJSONObject("platform_ai_vendor").optJSONObject("platform_ai_configuration");
                    if(platformAIConfiguration != null && platformAIConfiguration.has("api_endpoint")){
                        // Reads the API_ENDPOINT currently stored in PlatformAI_Configuration for
                        // this vendor id.
                        SelectQuery sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(null, Arrays.asList("PlatformAI_Configuration"));
                        sq.addSelectColumn(Column.getColumn("PlatformAI_Configuration", "API_ENDPOINT"));
                        sq.setCriteria(new Criteria(Column.getColumn("PlatformAI_Configuration", "VENDOR_ID"), apiRequest.entityId, 0));
                        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(sq, false);
                        // When no configuration row exists, a built-in default endpoint is used as
                        // the stored value.
                        String apiEndpoint = result != null && !result.isEmpty() ? (String) result.get(0)[0] : "https://test.openai.azure.com";
                        // The stored endpoint is pushed back through updateAzureOpenAIEndpoint
                        // only when it differs from the endpoint the failed update submitted.
                        if(apiEndpoint != null && !apiEndpoint.equals(platformAIConfiguration.getString("api_endpoint"))){
                            // A failure while writing the endpoint is logged on its own so that it
                            // can be told apart from a failure in the lookup.
                            try {
                                PlatformAIUtil.updateAzureOpenAIEndpoint(apiEndpoint);
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Exception in updating the apiEndpoint in azure_oai.properties file", ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception here, including the one thrown when platform_ai_vendor is absent from
            // the input, is logged and swallowed so the original error response is kept.
            LOGGER.log(Level.SEVERE, "Exception in reverting the apiEndpoint for Azure OpenAI", ex);
        }
    }

    /**
     * Here search_criteria is a single object with field and value, not the array form that the
     * usage-statistics methods read. Only field "name" is handled; anything else returns an empty
     * object.
     */
    private static JSONObject getVendorConfigurations(JSONObject listInfo, Long userId) throws Exception {
        JSONObject outputData = new JSONObject();
        if (listInfo != null && listInfo.has("search_criteria")) {
            JSONObject searchCriteria = listInfo.getJSONObject("search_criteria");
            String field = searchCriteria.getString("field");
            String value = searchCriteria.getString("value");

            if (field.equals("name")) {
                JSONObject vendor = PlatformAIUtil.getAIVendor(value);
                boolean isVendorEnabled = vendor.optBoolean("is_enabled");
                Long vendorId = vendor.getLong("id");

                // A disabled vendor reports an empty configuration object instead of its stored
                // settings.
                outputData.put("platform_ai_configuration", isVendorEnabled ? PlatformAIUtil.getAIVendorConfiguration(vendorId, true) : new JSONObject());
                outputData.put("id", vendorId);
                outputData.put("is_enabled", isVendorEnabled);
                outputData.put("name", value);

                JSONArray usecases = PlatformAIUtil.getAIUseCases(userId);
                outputData.put("platform_ai_usecases", usecases);

                // Model choices and the current model are added only for the vendor named Azure
                // OpenAI.
                if ("Azure OpenAI".equals(value)) {
                    JSONArray models = PlatformAIUtil.getAIModels(value);
                    outputData.put("models", models);
                    outputData.put("current_model", PlatformAIUtil.getCurrentModel(value));
                }

                // The two named vendors are treated as mutually exclusive. Any name other than
                // "Chat GPT" is paired with "Chat GPT", and "Chat GPT" is paired with Azure
                // OpenAI.
                if (!isVendorEnabled) {
                    // For example, asking for a disabled Azure OpenAI while Chat GPT is enabled
                    // adds a warning that uses the chatgpt.label text.
                    String mutuallyExclusiveVendor = "Chat GPT".equalsIgnoreCase(value) ? "Azure OpenAI" : "Chat GPT";
                    boolean isMEVendorEnabled = PlatformAIUtil.getAIVendor(mutuallyExclusiveVendor).optBoolean("is_enabled");
                    if(isMEVendorEnabled) {
                        SDResourceBundle bnd = new SDResourceBundle(userId);
                        String vendorKey = "Chat GPT".equals(mutuallyExclusiveVendor) ? "chatgpt.label" : "azureoai.label";
                        outputData.put("warning",bnd.getString("aivendor.enable.warning", new String[]{bnd.getString(vendorKey)}));
                    }
                    // Setting default values for use cases
                    for(Object usecaseObj : usecases) {
                        // The loop edits the same array already stored under platform_ai_usecases,
                        // so the defaults appear in the returned object.
                        JSONObject usecase = (JSONObject) usecaseObj;
                        // For a disabled vendor, each use case is shown with no vendor, and every
                        // scope except "internal" is shown as "All".
                        usecase.put("vendor_id", JSONObject.NULL);
                        if (!usecase.opt("scope").equals("internal")) {
                            usecase.put("scope","All");
                        }
                    }
                }
            }
        }
        return outputData;
    }

    /**
     * Field-diff validation is never skipped for updates on these entities.
     */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        return false;
    }

    /**
     * Add and delete operations on vendor and configuration records write no history diff rows.
     * Other entities follow the base rule.
     */
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        String entityName = entity.getName();
        if(entityName.equals("platform_ai_configuration") || entityName.equals("platform_ai_vendor")){
            return false;
        }
        return super.isHistoryDiffRowNeededForAddDeleteOper();
    }

    /**
     * Reads the entity and id from the current request in APIContext, not from navigationInfo.
     */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Entity entity = apiRequest.entity;
        Criteria criteria = super.getHistoryScopeCriteria(navigationInfo);
        // Entities are compared by reference, which relies on Entity.getByName returning the same
        // instance the request holds.
        if(Entity.getByName("platform_ai_vendor") == entity && apiRequest.entityId != null){
            // Vendor history is narrowed to AdminAuditHistory rows whose ENTITYID equals the
            // requested vendor id, and this is merged with the base scope.
            Criteria scopeCriteria = new Criteria(Column.getColumn("AdminAuditHistory","ENTITYID"), apiRequest.entityId, 0);
            return SDPAPIUtil.mergeCriteria(scopeCriteria, criteria);
        }
        return criteria;
    }

    /**
     * Edits the diff list in place before the base method writes the history row, so whatever
     * remains in historyDiffValues is what gets recorded.
     */
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // When a use-case edit records any change, the use case's INTERNAL_NAME is added as a new
        // value so the history entry names the use case. transformHistoryDiffRow later turns it
        // into a display name.
        if(entityObj.getName().equals("platform_ai_usecase") && historyDiffValues.size() > 0){
            FieldDiff fieldDiff = new FieldDiff("INTERNAL_NAME",null,newDO.getFirstValue("PlatformAI_Usecases", "INTERNAL_NAME"));
            historyDiffValues.add(fieldDiff);
        }else if(entityObj.getName().equals("platform_ai_configuration") && historyDiffValues.size() > 0){
            // Diffs to drop are collected first and removed after the loop, because removing from
            // a list while iterating it with for-each throws ConcurrentModificationException.
            List<FieldDiff> removeDiffs = new ArrayList<>();
            // Configuration history never records vendor_id or api_key changes, or any field
            // cleared to JSONObject.NULL.
            for(FieldDiff historyDiffValue : historyDiffValues){
                if(historyDiffValue.getFieldOrColName().equalsIgnoreCase("vendor_id") || historyDiffValue.getFieldOrColName().equalsIgnoreCase("api_key")){
                    removeDiffs.add(historyDiffValue);
                } else if(historyDiffValue.getNewValue().equals(JSONObject.NULL)) { //Drop fields whose new value is NULL
                    removeDiffs.add(historyDiffValue);
                }
            }
            for(FieldDiff removeDiff : removeDiffs){
                historyDiffValues.remove(removeDiff);
            }
        }else if(entityObj.getName().equals("platform_ai_model")){
            if(historyDiffValues.isEmpty()){ //No diff values were recorded, so the history record is built from the new model values when it is set as current
                APIRequest apiRequest = APIContext.getAPIRequest();
                JSONObject inputData = apiRequest.inputData.getCurrentBeanObject();
                if(inputData.optBoolean("is_current")){
                    FieldDiff fieldDiff = new FieldDiff("name", null, newDO.getFirstValue("PlatformAI_Models", "MODEL_NAME"));
                    historyDiffValues.add(fieldDiff);
                    fieldDiff = new FieldDiff("api_name", null, newDO.getFirstValue("PlatformAI_Models", "API_NAME"));
                    historyDiffValues.add(fieldDiff);
                }
            } else {
                // New name diffs are buffered and added after the loop for the same reason as the
                // configuration removals above.
                List<FieldDiff> newDiffs = new ArrayList<>();
                FieldDiff vendorIdDiff = null;
                // The name is added only when api_name is the only diff. For example, [api_name]
                // becomes [api_name, name], while [vendor_id, api_name] has two entries and so
                // becomes just [api_name].
                for(FieldDiff historyDiffValue : historyDiffValues){
                    if(historyDiffValue.getFieldOrColName().equalsIgnoreCase("vendor_id")){
                        vendorIdDiff = historyDiffValue;
                    } else if(historyDiffValues.size() == 1 && historyDiffValue.getFieldOrColName().equalsIgnoreCase("api_name")){ //The History Diff has only API name
                        FieldDiff fieldDiff = new FieldDiff("name", null, newDO.getFirstValue("PlatformAI_Models", "MODEL_NAME"));
                        newDiffs.add(fieldDiff);
                    }
                }
                // A vendor_id change is never shown in model history.
                if(vendorIdDiff != null) {
                    historyDiffValues.remove(vendorIdDiff);
                }
                // Buffered name diffs are appended after the vendor_id removal, so they do not
                // affect the size check above.
                historyDiffValues.addAll(newDiffs);
            }
        }
        // Every branch, and every other entity, ends in the base method with the list as changed
        // here.
        super.fillHistoryDiffRow(entityObj,historyDiffValues,hisDiff,newDO,oldDO,historyRow);
    }

    /**
     * Only the INTERNAL_NAME value of a platform_ai_usecase_edit entry is rewritten, into the use
     * case's display text from the default locale bundle. All other values pass through unchanged.
     */
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        if(operationName.equals("platform_ai_usecase_edit") && fieldOrColumnName.equalsIgnoreCase("INTERNAL_NAME")) {
            currentValue = PlatformAIUtil.getUseCaseDisplayValue(currentValue.toString(), SDResourceBundle.getDefaultLocaleResourceBundle());
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Returns the sum of TOTAL_TOKENS over usage rows matching the filters, or 0 when the query
     * returns no row.
     */
    public static Long getTotalTokenCount(JSONObject listInfo) throws Exception {

        Long totalTokens = 0L;

        // The query selects only two aggregates, MAX(ID) and SUM(TOTAL_TOKENS), so at most one
        // result row comes back.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PlatformAI_UsageStats"));
        // Each aggregate column is given back its table alias, column name and column alias, so
        // the result row can be read under PlatformAI_UsageStats by the plain column names.
        Column usageStatsID = Column.getColumn("PlatformAI_UsageStats", "ID").maximum();
        usageStatsID.setColumnName("ID");
        usageStatsID.setTableAlias("PlatformAI_UsageStats");
        usageStatsID.setColumnAlias("ID");
        Column totalTokenSum = Column.getColumn("PlatformAI_UsageStats", "TOTAL_TOKENS").summation();
        totalTokenSum.setColumnName("TOTAL_TOKENS");
        totalTokenSum.setTableAlias("PlatformAI_UsageStats");
        totalTokenSum.setColumnAlias("TOTAL_TOKENS");

        selectQuery.addSelectColumn(usageStatsID);
        selectQuery.addSelectColumn(totalTokenSum);

        // Without search_criteria the sum covers every row in the table.
        if (listInfo != null && listInfo.has("search_criteria")) {
            Criteria criteria = null;
            // Here search_criteria must be an array of filter objects.
            JSONArray searchCriteria = listInfo.getJSONArray("search_criteria");

            // The filters are joined with AND in array order.
            for (Object object : searchCriteria) {
                JSONObject searchCriteriaObj = (JSONObject) object;
                String field = searchCriteriaObj.getString("field");
                Object[] values;
                // A vendor filter carries one vendor name in value, which is turned into that
                // vendor's id. Every other field must carry a values array.
                if(field.equals("vendor_id.name")){
                    String vendorName = searchCriteriaObj.getString("value");
                    Long vendorId = PlatformAIUtil.getAIVendor(vendorName).getLong("id");
                    values = new Object[] {vendorId};
                } else {
                    values = searchCriteriaObj.getJSONArray("values").toList().toArray();
                }
                // completed_time, user_id and vendor_id.name map to their own columns, and any
                // other field name is treated as a use-case id filter.
                String columnName = field.equals("completed_time") ? "COMPLETED_TIME" : field.equals("user_id") ? "USER_ID" : field.equals("vendor_id.name") ? "VENDOR_ID" : "USECASE_ID";
                // completed_time uses a different comparison constant from the other fields.
                int queryConstants = field.equals("completed_time") ? 14 : 8;

                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("PlatformAI_UsageStats", columnName), values, queryConstants);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("PlatformAI_UsageStats", columnName), values, queryConstants));
                }
            }
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }

        }

        // Runs the aggregate query through DataAccessUtil.
        DataObject totalTokenDO = DataAccessUtil.getInstance().get(selectQuery);

        // The total is read only when the result holds a row for the table.
        if(totalTokenDO.size("PlatformAI_UsageStats") > 0){
            totalTokens = totalTokenDO.getFirstRow("PlatformAI_UsageStats").getLong("TOTAL_TOKENS");
        }

        return totalTokens;
    }

    /**
     * Lists each distinct user in the usage rows as an id and name pair, optionally limited to one
     * vendor, and sorted by name.
     */
    private JSONArray getPerformedByList(JSONObject listInfo) throws Exception {

        JSONArray list = new JSONArray();

        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("PlatformAI_UsageStats");

        // getSelectQueryWithoutSelectColumns gives a base query on the table, and a single
        // DISTINCT USER_ID column is added to it.
        SelectQuery sql = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
        sql.addSelectColumn(Column.getColumn("PlatformAI_UsageStats", "USER_ID").distinct());

        // Adds the vendor filter to the query when the request gives one.
        appendVendorCriteria(listInfo, sql);

        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);

        // When no rows match, the empty array is returned without sorting.
        if(resultObj.size()>0) {
            for (int i = 0; i < resultObj.size(); i++) {
                long userId = (long) resultObj.get(i)[0];
                list.put(new JSONObject().put("id", userId).put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(userId))));//No I18N
            }
            // Ordering is done in memory on the resolved names by sortObjects, not in the
            // database.
            list = sortObjects(list, "name");
        }
        return list;
    }

    /**
     * Collects the distinct use-case ids found in the usage rows, optionally for one vendor, and
     * has PlatformAIUtil fill in their details for this user.
     */
    private JSONArray getUseCasesList(JSONObject listInfo, Long userId) throws Exception {

        JSONArray list = new JSONArray();

        ArrayList<String> tableList = new ArrayList<>();
        tableList.add("PlatformAI_UsageStats");

        SelectQuery sql = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
        // DISTINCT keeps each use-case id once no matter how many usage rows it has.
        sql.addSelectColumn(Column.getColumn("PlatformAI_UsageStats", "USECASE_ID").distinct());

        appendVendorCriteria(listInfo, sql);

        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql, false);

        // An empty result skips the detail lookup and returns an empty array.
        if(resultObj.size()>0) {
            List<Long> useCaseIDs = new ArrayList<>();
            for (int i = 0; i < resultObj.size(); i++) {
                long useCaseId = (long) resultObj.get(i)[0];
                useCaseIDs.add(useCaseId);
            }
            // populateAIUseCaseDetails adds the entries to the list passed to it, and that same
            // list is returned.
            PlatformAIUtil.populateAIUseCaseDetails(userId,useCaseIDs,list);
        }
        return list;
    }

    /**
     * Applies only vendor_id.name filters, resolving the name to a vendor id. Other filter fields,
     * an absent list_info, and an empty search_criteria leave the query unfiltered.
     */
    private void appendVendorCriteria(JSONObject listInfo, SelectQuery sql) throws Exception {
        if(listInfo != null && !listInfo.isEmpty()){
            JSONArray searchCriteria = listInfo.optJSONArray("search_criteria");
            if(searchCriteria != null && !searchCriteria.isEmpty()){
                for (Object object : searchCriteria) {
                    JSONObject searchCriteriaObj = (JSONObject) object;
                    String field = searchCriteriaObj.getString("field");
                    // If more than one vendor filter is sent, each setCriteria replaces the
                    // previous one, so the last entry decides.
                    if(field.equals("vendor_id.name")){
                        String value = searchCriteriaObj.getString("value");
                        Long vendorId = PlatformAIUtil.getAIVendor(value).getLong("id");
                        Criteria criteria = new Criteria(Column.getColumn("PlatformAI_UsageStats", "VENDOR_ID"), vendorId, 0);
                        sql.setCriteria(criteria);
                    }
                }
            }
        }
    }
}
