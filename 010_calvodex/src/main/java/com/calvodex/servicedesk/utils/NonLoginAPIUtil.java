/*
 * Decides whether a request from a user who is not logged in may reach a custom module, and trims
 * what that user sends and sees. CMAuthorizedForNonLogin is the gate. It reads the module's
 * "nonlogin" feature configuration and hands off to per-operation validators for add, captcha,
 * allowed values and list input. Those validators depend on short-lived POST keys that
 * createAuthToken puts in the "nonLoginPOSTKey" LRU cache. Before a list query, modifyCMListInfo
 * adds the configured filters and stores their count in thread-local additional info;
 * modifyCMInstanceResponse reads that afterwards to remove them again and to strip each record
 * down to its allowed fields. Module metadata and layout are pruned the same way, and public form
 * URLs are mapped to random access keys kept in the DYNAMIC_URLS table.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SimpleCaptchaUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.CaptchaGenerator;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.common.otp.EmailOTPService;
import com.calvodex.servicedesk.common.otp.SmsOTPService;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.security.util.HashUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class NonLoginAPIUtil {

    public static final Pattern EMAIL_ID_PATTERN = Pattern.compile("^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$");
    /**
     * Phone check used for every OTP type other than "email". It allows one or more digits,
     * letters, hyphens, parentheses, spaces or plus signs, so "+1 (200) 300-4000" passes; it
     * checks characters only, not length or digit count.
     */
    public static final Pattern MOBILE_NUMBER_PATTERN = Pattern.compile("^([0-9A-Za-z\\-\\(\\)\\ \\+])+$");
    private static final Logger LOGGER = Logger.getLogger(NonLoginAPIUtil.class.getName());

    /**
     * Returns true only when the current helpdesk is neither retired nor license-expired and the
     * module found for the id exists, is active, is not a draft and has "nonlogin" enabled. Any
     * failed condition leaves the default false.
     */
    public static boolean isAllowedForNonLogin (final Long entityId) throws Exception {
        Boolean isAuthorized = false;
        if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            SDModule module = SDModuleUtil.getModuleDetails(entityId);
            if (module != null && module.isActive() && !module.isDraft() && module.isFeatureEnabled("nonlogin")) {
                isAuthorized = true;
            }
        }
        return isAuthorized;
    }

    /**
     * Cuts one record down for a non-login caller in place and returns the same bean. A null bean
     * raises 4001 and a trashed one raises 4002. Only "id" and the configured non-login field
     * names are kept. Every attachment value, recognised by an "attached_by" key, gets "/sd" put
     * in front of content_url, so "/api/x" becomes "/sd/api/x". This covers top-level reference
     * values, the "attachments" array and values inside sub-form rows.
     */
    public static EntityBeanObject modifyInstanceResponseForNonLoginUsers(EntityBeanObject eob, Entity entity, APIRequest apiRequest, Long id, Boolean isImageTokenNeeded) throws Exception {
        if (eob == null) {
            throw new SDPAPIException(4001);
        }
        if (eob.has("is_trashed") && eob.getBoolean("is_trashed")) {
            throw new SDPAPIException(4002);
        }

        //Remove the non allowed fields
        SDModule module = SDModuleUtil.getModuleDetails(eob.getEntityOrRelationName());
        // Values in this bidirectional map are field names, so the containsValue check below looks
        // up by name, not by id.
        BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(module.getId());
        // Keys are read from a clone because removing entries from eob while walking eob's own key
        // iterator could break the iteration.
        EntityBeanObject clonedBeanObject = (EntityBeanObject) eob.clone();

        Iterator<String> keys = clonedBeanObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // "id" is kept even when it is not a configured field, so the client can still address
            // the record.
            if (!nonLoginFieldsMap.containsValue(key) && !"id".equals(key)) {
                eob.remove(key);
            }
        }

        //Construct attachment url
        Iterator<String> cmKeys = eob.keys();
        while (cmKeys.hasNext()) {
            String key = cmKeys.next();
            // Matches on the simple class name, so only nested EntityBeanObject values, meaning
            // single reference or attachment objects, are rewritten here; arrays of attachments
            // are handled in the next block.
            if (!eob.isNull(key) && eob.get(key).getClass().getSimpleName().equals("EntityBeanObject")) {
                if (eob.getEntityBeanObject(key).has("attached_by")) {
                    String contentUrl = eob.getEntityBeanObject(key).getString("content_url");
                    eob.getEntityBeanObject(key).put("content_url","/sd"+ contentUrl);
                }
            }
        }

        if (eob.has("attachments")) {
            JSONArray attachmentsArray = eob.getJSONArray("attachments");
            for(int i=0; i<attachmentsArray.length(); i++){
                JSONObject attachmentObj = attachmentsArray.getJSONObject(i);
                String contentUrl = attachmentObj.getString("content_url");
                attachmentObj.put("content_url","/sd"+ contentUrl);
            }
            eob.put("attachments",attachmentsArray);
        }

        // modifyCMInstanceResponse passes true only for single-record and add responses, so list
        // rows never get an image_token. The cast assumes the entity's handler is a
        // DynamicEntityHandler.
        if (isImageTokenNeeded) {
            Object imageToken = ((DynamicEntityHandler) entity.getHandlerInstance()).generateImageToken(entity.getName(), id, apiRequest, false);
            eob.put("image_token", imageToken);
        }

        // Sub-form fields are those whose display type is "Sub Form". Each value is an array of
        // row objects, and attachment values in those rows get the same "/sd" prefix as top-level
        // ones.
        BidiMap<Long, String> SubFormMap = getSubFormDetailsOfModule(module.getId());
        for (Map.Entry<Long,String> fieldValue : SubFormMap.entrySet() ) {
            String subFormName = fieldValue.getValue();
            if (eob.has(subFormName)) {
                JSONArray subFormValuesArray = eob.getJSONArray(subFormName);
                for (int iterator = 0; iterator <subFormValuesArray.length(); iterator++) {
                    JSONObject subFormObj = subFormValuesArray.getJSONObject(iterator);
                    Iterator<String> subformKeys = subFormObj.keys();
                    while (subformKeys.hasNext()) {
                        String subFormKey = subformKeys.next();
                        if (!subFormObj.isNull(subFormKey) && (subFormObj.get(subFormKey) instanceof JSONObject)) {
                            if (subFormObj.getJSONObject(subFormKey).has("attached_by")) {
                                String contentUrl = subFormObj.getJSONObject(subFormKey).getString("content_url");
                                subFormObj.getJSONObject(subFormKey).put("content_url", "/sd" + contentUrl);
                            }
                        }
                    }
                }
            }
        }
        return eob;
    }

    /**
     * Returns true right away when no non-login filters are configured. Otherwise the filter JSON
     * is parsed into a Rule, converted to a Criteria and merged into the handler's single-record
     * GET query. If the result lacks the identifier field's table, the record is outside the
     * filtered scope and the method returns false.
     */
    public static boolean checkEntityIdUnderNonLoginScope(final Entity entity,final Long id) throws Exception{
        JSONArray originalArray = getNonLoginViewFilters(entity);
        if(originalArray.length() > 0) {
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            Rule searchRule = RuleParser.getRule(originalArray, new EntityRuleValidator(entity, null));
            Criteria criteria = searchRule.getAsCriteria(handler.new EntityCriteriaRuleConvertor(entity, null, new EntityDOHolder(entity, null, null)));
            SelectQuery query = handler.getSelectQueryForEntityGet(id);
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
            DataObject instanceDO = ResourcesUtil.getInstance().get(query);
            if(instanceDO == null || !instanceDO.containsTable(entity.getIdentifierField().getTableName())){
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the meta info "fields" map and keeps only entries whose "id" is a configured
     * non-login field id, leaving out deleted_time and any entry without an "id". When forPost is
     * true, fields shown as Attachment are dropped and attachment fields inside sub forms are
     * filtered out. HTML editors are limited for these users. The sub_entities key is removed, and
     * the same metaInfo object is changed and returned.
     */
    public static JSONObject modifyNonLoginInstanceMetaInfo (final JSONObject metaInfo, final Long parentEntityId, final boolean forPost) throws Exception {

        // Field names that stay hidden even when an admin lists them as non-login fields.
        List<String> NON_LOGIN_NOT_ALLOWDED_FIELDS = Arrays.asList("deleted_time");

        if (metaInfo.has("fields")) {
            JSONObject udfFieldsObj = metaInfo.getJSONObject("fields");
            // An empty "fields" object is left as it is instead of being replaced.
            if(!udfFieldsObj.isEmpty()){
                JSONObject modifiedUdfFieldsObj = new JSONObject();
                BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(parentEntityId);
                for (String key : udfFieldsObj.keySet()) {
                    if (!NON_LOGIN_NOT_ALLOWDED_FIELDS.contains(key) && udfFieldsObj.getJSONObject(key).has("id")) {
                        Long fieldId = udfFieldsObj.getJSONObject(key).getLong("id");

                        if (nonLoginFieldsMap.containsKey(fieldId) || "id".equals(key)) {
                            // A form built for submission (forPost) leaves out fields whose
                            // display_type is Attachment. optString with default "null" treats a
                            // missing display_type as not an attachment.
                            if(!forPost || !"Attachment".equals(udfFieldsObj.getJSONObject(key).optString("display_type","null"))){
                                modifiedUdfFieldsObj.put(key, udfFieldsObj.getJSONObject(key));
                            }
                            // has(key) is checked because the step above may have skipped this
                            // field, in which case there is nothing to adjust.
                            if (modifiedUdfFieldsObj.has(key) && modifiedUdfFieldsObj.getJSONObject(key).has("type")
                                    && "html".equals(modifiedUdfFieldsObj.getJSONObject(key).getString("type"))) {
                                modifiedUdfFieldsObj.getJSONObject(key).put("buttonsToHide", new JSONArray().put("spellcheckwithoutdropdown"));
                                //Drop the images_api key from the editor of non login users
                                if (modifiedUdfFieldsObj.getJSONObject(key).has("images_api")) {
                                    modifiedUdfFieldsObj.getJSONObject(key).remove("images_api");
                                    modifiedUdfFieldsObj.getJSONObject(key).put("toolbar", "generalToolbar");
                                }
                            }
                            //sub form attachment related stuff removing here.
                            if (forPost  && udfFieldsObj.has(key) && !"Attachment".equals(udfFieldsObj.getJSONObject(key).optString("display_type","null")) && "sub_form".equals(udfFieldsObj.getJSONObject(key).optString("type","null"))) {
                                JSONObject subFormFields = udfFieldsObj.getJSONObject(key).getJSONObject("fields");
                                JSONObject modifiedSubformFields = new JSONObject();
                                for(String subformKey : subFormFields.keySet()){
                                    if(!"Attachment".equals(subFormFields.getJSONObject(subformKey).optString("display_type","null"))){
                                        modifiedSubformFields.put(subformKey,subFormFields.getJSONObject(subformKey));
                                    }
                                }
                                // The filtered sub-form fields are written into the original
                                // entry. org.json stores a JSONObject by reference, so that is the
                                // same object already copied into modifiedUdfFieldsObj, and the
                                // change shows in the result.
                                udfFieldsObj.getJSONObject(key).put("fields",modifiedSubformFields);
                            }
                        }
                    }
                }
                // Replaces the whole map, so any field not copied above disappears from the
                // returned meta info.
                metaInfo.put("fields", modifiedUdfFieldsObj);
            }
        }
        //sub entities are not exposed to non login users
        if (metaInfo.has("sub_entities")) {
            metaInfo.remove("sub_entities");
        }
        return metaInfo;
    }

    /**
     * Builds an id-to-name map of the fields listed under "non_login_fields" in the module's
     * "nonlogin" configuration, looking up each name in the module's field id/name map. If the
     * feature, its configuration or the list is missing, the map is empty. Because the map works
     * both ways, each name maps back to one id.
     */
    public static BidiMap<Long, String> getNonLoginFields( Long entityID ) {
        BidiMap<Long, String> fieldsMap = new DualHashBidiMap();
        SDModule module = SDModuleUtil.getModuleDetails(entityID);
        BidiMap<Long, String> moduleFieldsMap = CustomModuleUtil.getFieldIdNameMap(entityID);
        if (module.getFeatureMap() != null && module.getFeatureMap().get("nonlogin") != null && ((SDFeature) module.getFeatureMap().get("nonlogin")).getConfigurations() != null && ((SDFeature) module.getFeatureMap().get("nonlogin")).getConfigurations().has("non_login_fields")) {
            JSONArray nonLoginFieldsArray = ((SDFeature) module.getFeatureMap().get("nonlogin")).getConfigurations().getJSONArray("non_login_fields");
            for (int i = 0; i < nonLoginFieldsArray.length(); i++) {
                Long fieldId = nonLoginFieldsArray.getLong(i);
                fieldsMap.put(fieldId, moduleFieldsMap.get(fieldId));
            }
        }
        return fieldsMap;
    }

    /**
     * Makes sure the parent module's primary field is in the bean's non_login_fields list before
     * saving. A blank configuration raises INVALID_FIELD_VALUE. The primary field name on the
     * parent bean is resolved to an id; if no id is found, the configuration is left alone. For
     * example, [11,12] with primary id 10 becomes [11,12,10], and [10,11] stays unchanged.
     */
    public static void updatePrimaryFieldAsNonLoginField (APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        String configJSONStr = currentBean.optString("configuration");
        if (configJSONStr != null && !"".equals(configJSONStr)) {
            JSONObject configJSON = null;
            if (configJSONStr != null && !configJSONStr.isEmpty()) {
                configJSON = new JSONObject(configJSONStr);
            }
            Long primaryFieldId = CustomModuleUtil.getFieldId(apiRequest.navigationInfo.getParentId(), apiRequest.navigationInfo.getParentBean().getString("primary_field"));
            if (primaryFieldId != null) {
                // When the key is absent, the default creates a new empty array, so the primary
                // field becomes the only entry.
                JSONArray nonLoginFieldArray = configJSON.optJSONArray("non_login_fields", new JSONArray());
                Boolean isNeedToUpdateField = true;
                for (int i = 0; i < nonLoginFieldArray.length(); i++) {
                    Long fieldId = nonLoginFieldArray.getLong(i);
                    if (fieldId.equals(primaryFieldId)) {
                        isNeedToUpdateField = false;
                        break;
                    }
                }
                if (isNeedToUpdateField) {
                    nonLoginFieldArray.put(primaryFieldId);
                    configJSON.put("non_login_fields", nonLoginFieldArray);
                    // The configuration is written back as a JSONObject, not as the original
                    // string.
                    currentBean.put("configuration", configJSON);
                }
            }
        } else {
            throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode());
        }
    }

    /**
     * Returns the "non_login_filters" array when the feature is enabled, or an empty array when it
     * is not or when no filters are set. A non-empty list is checked against the entity's current
     * meta info, and only filter objects whose "field" still exists there are kept, so filters on
     * removed fields are skipped silently.
     */
    public static JSONArray getNonLoginViewFilters (Entity entity) throws Exception {
        JSONArray nonLoginFilterArray = new JSONArray();
        SDModule module = SDModuleUtil.getModuleDetails(((SDModule)entity).getModuleId());
        if(module.isFeatureEnabled("nonlogin")) {
            JSONObject nonLoginFeatureJson = ((SDFeature) module.getFeatureMap().get("nonlogin")).getConfigurations();
            if(nonLoginFeatureJson.has("non_login_filters")) {
                nonLoginFilterArray = nonLoginFeatureJson.getJSONArray("non_login_filters");
            }
        }
        JSONArray nonLoginFilterArrayNew = new JSONArray();
        if(nonLoginFilterArray.length() > 0) {
            // Runs an internal GET of /<plural name>/metainfo to get the entity's current field
            // definitions.
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null, "/" + entity.getPluralName() + "/metainfo", EntityOperation.GET, null, null, "metainfo", null, true, true, false, true, null);
            JSONObject metaInfo = (JSONObject) apiRequest.result.er.getData();
            JSONObject metaFields = metaInfo.getJSONObject("fields");
            for(int i=0;i<nonLoginFilterArray.length();i++) {
                if(metaFields.has(nonLoginFilterArray.getJSONObject(i).getString("field"))) {
                    nonLoginFilterArrayNew.put(nonLoginFilterArray.getJSONObject(i));
                }
            }
        } else {
            // With no filters, the empty source array is returned directly; callers that add to
            // it, such as modifyCMListInfo, first make their own copy.
            nonLoginFilterArrayNew = nonLoginFilterArray;
        }
        return nonLoginFilterArrayNew;
    }

    /**
     * Main authorization gate for non-login custom-module calls. It returns false for retired or
     * expired helpdesks. It checks the feature flags needed by captcha and OTP requests and
     * resolves which module governs the call. It then applies the module-level view check, the
     * record scope check and post-only limits. Finally it runs at most one operation-specific
     * validator and, for list GETs, checks the list_info input.
     */
    public static boolean CMAuthorizedForNonLogin(URIParseResult uriParseResult, Long entityId, Boolean isFromAttachment, EntityOperation operation, InputData inputData, Boolean isAllowedValueCall, HttpServletRequest request, Boolean isSubFormReference) throws Exception {
        Entity entity  = uriParseResult.entity;
        boolean isNonLoginEnabled = false;
        if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk()))
            return false;
        // Captcha and OTP requests need post_support, and captcha also needs captcha_support. For
        // example, post_support true with captcha_support false rejects _get_captcha but lets
        // _sendOTP continue.
        if (uriParseResult.convenienceOperationName != null && ("_get_captcha".equals(uriParseResult.convenienceOperationName) || "_sendOTP".equals(uriParseResult.convenienceOperationName))){
            SDModule module = SDModuleUtil.getModuleDetails(entity.getName());
            boolean postSupportEnabled = false;
            if (module != null && module.isFeatureEnabled("nonlogin")) {
                JSONObject featureConfig = ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations();
                postSupportEnabled = featureConfig != null && featureConfig.optBoolean("post_support", false);
                if(postSupportEnabled && "_get_captcha".equals(uriParseResult.convenienceOperationName)) {
                    postSupportEnabled = featureConfig.optBoolean("captcha_support",false);
                }
            }
            if (!postSupportEnabled) {
                return false;
            }
        }
        Long moduleId;
        // A plain call uses the entity as its own module. Attachment downloads and allowed-values
        // lookups come in on a child URI, so the module is taken from the parent entity, or from
        // the grandparent when the reference sits inside a sub form.
        if (!isFromAttachment && !isAllowedValueCall) {
            moduleId = ((SDModule)entity).getModuleId();
        } else {
            String entityName = "";
            entityName = isSubFormReference ? uriParseResult.navigationInfo.getGrandParentInfo().getParentEntity().getName() : uriParseResult.navigationInfo.getParentEntity().getName();
            moduleId = SDModuleUtil.getModuleDetails(entityName).getId();
            // An attachment is served only when the field that holds it is itself a non-login
            // field.
            if (isFromAttachment) {
                Long refFieldId = isSubFormReference ? uriParseResult.navigationInfo.getGrandParentInfo().getRefField().getId() : uriParseResult.navigationInfo.getRefField().getId();
                BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(moduleId);
                if (!nonLoginFieldsMap.containsKey(refFieldId)) {
                    return false;
                }
            }
        }
        isNonLoginEnabled = isCMAllowdedForView(moduleId, uriParseResult, entityId, operation);
        // For a specific record, the record must match the non-login filters. A form-only setup,
        // with post_support on and get_list off, also rejects reading single records.
        if (isNonLoginEnabled && entityId != null) {
            isNonLoginEnabled = checkEntityIdUnderNonLoginScope(entity, entityId);
            SDModule module = SDModuleUtil.getModuleDetails(moduleId);
            JSONObject featureConfig = ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations();;
            if (featureConfig.has("post_support") && featureConfig.getBoolean("post_support") && !featureConfig.optBoolean("get_list", false)) {
                isNonLoginEnabled = false;
            }
        }
        // Only the first matching validator runs: ADD first, then captcha, then allowed values. An
        // ADD carrying "_sendOTP" goes through validateAddOperation, which passes it on to
        // validateSendOTP.
        if (isNonLoginEnabled) {
            if (EntityOperation.ADD == operation) {
                isNonLoginEnabled = validateAddOperation(entity, inputData, moduleId, request, uriParseResult);
            } else if (uriParseResult.convenienceOperationName != null && "_get_captcha".equals(uriParseResult.convenienceOperationName)) {
                isNonLoginEnabled = validateAuthTokenForGetCaptcha(inputData, moduleId, request);
            } else if (isAllowedValueCall) {
                isNonLoginEnabled = validateAllowedValuesCall(entity, inputData, moduleId, request, uriParseResult, isSubFormReference);
            }
        }
        // Plain list GETs with input data also have their list_info keys, criteria, requested
        // fields and sort field checked against the allowed fields.
        if (isNonLoginEnabled && EntityOperation.GET == operation && inputData != null && entityId == null &&  uriParseResult.convenienceOperationName == null) {
            isNonLoginEnabled = validateNonLoginListViewInputData(inputData, moduleId);
        }
        return isNonLoginEnabled;
    }

    /**
     * For a plain POST, post_support is required, plus an input object named after the entity and
     * a "key" that validates as a POST token for this module. A bad token raises error 4002 with a
     * localized refresh-the-page message instead of returning false. Captcha and verification
     * checks follow and also throw on failure. Last, every submitted field must be a non-login
     * field. A _sendOTP call goes to validateSendOTP, and any other convenience operation keeps
     * true.
     */
    public static boolean validateAddOperation(Entity entity, InputData inputData, Long moduleId, HttpServletRequest request, URIParseResult uriParseResult) throws Exception {
        boolean isNonLoginEnabled = true;
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        JSONObject featureConfig = ((SDFeature)(module.getFeatureMap().get("nonlogin"))).getConfigurations();
        boolean postSupportEnabled = featureConfig != null && featureConfig.optBoolean("post_support", false);
        if (uriParseResult.convenienceOperationName == null) {
            if (postSupportEnabled) {
                if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().getJSONObject(entity.getName()) != null) {
                    if (!inputData.getInputJSON().has("key")) {
                        return false;
                    }
                    String authKey = inputData.getInputJSON().getString("key");
                    if (!isValidAuthToken(authKey, module.getName(), module.getId(), true, request)) {
                        SDResourceBundle bnd = new SDResourceBundle(request);
                        throw new SDPAPIException(bnd.getString("custom.nonlogin.refresh.the.page"), 4002);
                    }
                    if (featureConfig.optBoolean("captcha_support", false)) {
                        validatePostRequestCaptcha(inputData, moduleId, request);
                    }
                    if (featureConfig.has("verification_check")) {
                        validateVerificationCheck(inputData, featureConfig, moduleId, entity);
                    }
                    // Runs last, after the token, captcha and verification checks have passed or
                    // thrown.
                    isNonLoginEnabled = validateNonLoginFields(inputData, entity);
                } else {
                    isNonLoginEnabled = false;
                }
            } else {
                isNonLoginEnabled = false;
            }
        } else if (uriParseResult.convenienceOperationName != null && "_sendOTP".equals(uriParseResult.convenienceOperationName)) {
            isNonLoginEnabled = validateSendOTP(featureConfig, moduleId, inputData, request, module);
        }
        return isNonLoginEnabled;
    }

    /**
     * Returns true only when the input has a non-empty "key" that validates as a POST token for
     * this module. isValidAuthToken may still throw 4001 for a key it cannot read.
     */
    public static boolean validateAuthTokenForGetCaptcha(InputData inputData, Long moduleId, HttpServletRequest request) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        if (inputData != null && inputData.getInputJSON() != null && !inputData.getInputJSON().isEmpty() && inputData.getInputJSON().has("key")) {
            if (!isValidAuthToken(inputData.getInputJSON().getString("key"), module.getName(), moduleId, true, request)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * An allowed-values lookup passes only when four checks hold: the POST token is valid,
     * post_support is on, the reference field is not created_by or updated_by, and the field's
     * name is among the non-login fields. For sub-form references, the reference field is taken
     * from the grandparent navigation info.
     */
    public static boolean validateAllowedValuesCall(Entity entity, InputData inputData, Long moduleId, HttpServletRequest request, URIParseResult uriParseResult, Boolean isSubFormReference) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        if (inputData != null && inputData.getInputJSON() != null) {
            if (inputData.getInputJSON().has("key") ) {
                String authKey = inputData.getInputJSON().getString("key");
                if (!isValidAuthToken(authKey, module.getName(), module.getId(), true, request)) {
                    return false;
                }
                JSONObject featureConfig = ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations();
                boolean postSupportEnabled = featureConfig != null && featureConfig.optBoolean("post_support", false);
                if (!postSupportEnabled) {
                    return false;
                }
                String refFieldName = isSubFormReference ? uriParseResult.navigationInfo.getGrandParentInfo().getRefField().getName() : uriParseResult.navigationInfo.getRefField().getName();
                if ("created_by".equals(refFieldName) || "updated_by".equals(refFieldName)) {
                    return false;
                } else {
                    BidiMap<Long, String> fieldsMap = getNonLoginFields(moduleId);
                    if (!fieldsMap.containsValue(refFieldName)) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs only for "email_verification" or "sms_verification". It applies when the channel is set
     * up, meaning outgoing mail or an SMS gateway, and the configured field is a non-login field
     * still present on the entity. The input must then carry verification.<email|sms> with
     * captcha_text and digest. Any missing part or failed check raises the EMAIL_VERIFICATION
     * code, even for SMS.
     */
    public static void validateVerificationCheck(InputData inputData, JSONObject featureConfig, Long moduleId, Entity entity) throws Exception {
        if ("email_verification".equals(featureConfig.getString("verification_check")) || "sms_verification".equals(featureConfig.getString("verification_check"))) {
            String verificationType = "email_verification".equals(featureConfig.getString("verification_check")) ? "email" : "sms";
            // The SMS bridge class is loaded by reflection and a new instance is made on each
            // call.
            boolean validationNeeded = "email".endsWith(verificationType) ? ServiceDeskUtil.getInstance().isOutgoingMailConfigured() : ((AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).isSMSGatewayConfigured();
            // Reads "verification_email" or "verification_sms", depending on the type worked out
            // above.
            Long verificationFieldId = featureConfig.getLong("verification_"+verificationType);
            BidiMap<Long, String> nonLoginFieldMap = getNonLoginFields(moduleId);
            validationNeeded = validationNeeded && verificationFieldId != null && nonLoginFieldMap.containsKey(verificationFieldId) && verifyFieldAvailability(entity, verificationFieldId);
            if (validationNeeded) {
                if(!inputData.getInputJSON().has("verification") || !inputData.getInputJSON().getJSONObject("verification").has(verificationType)
                        || !inputData.getInputJSON().getJSONObject("verification").getJSONObject(verificationType).has("captcha_text")
                        || !inputData.getInputJSON().getJSONObject("verification").getJSONObject(verificationType).has("digest")) {
                    throw new SDPAPIException(APICodes.CodeEnum.EMAIL_VERIFICATION.getCode());
                }
                JSONObject verificationObj = inputData.getInputJSON().getJSONObject("verification").getJSONObject(verificationType);
                String digestParam = verificationObj.getString("digest");
                String captcha_text = verificationObj.getString("captcha_text");
                boolean isVerified = false;
                if (!StringUtils.isEmpty(digestParam) && featureConfig.has("verification_" + verificationType)) {
                    // The digest looks up the cached OTP entry. A missing entry becomes the string
                    // "null", which splits into one part and so fails the length check instead of
                    // throwing.
                    String cacheString = String.valueOf(CacheUtil.getFromLRUCache("APP_OTP_LIST",digestParam));
                    String[] params = cacheString.split(":");
                    // An entry of the form p:v:q yields v as the address or number the OTP was
                    // sent to.
                    if (params.length == 3) {
                        String verificationEmail = params[1];
                        JSONObject cmInputJSON = inputData.getInputJSON().getJSONObject(entity.getName());
                        // The OTP is checked only when v exactly equals the value submitted for
                        // the verification field, so an OTP sent to one address cannot verify a
                        // different one.
                        if (cmInputJSON.has(nonLoginFieldMap.get(verificationFieldId)) && verificationEmail.equals(cmInputJSON.getString(nonLoginFieldMap.get(verificationFieldId)))) {
                            isVerified = "email".equals(verificationType) ? EmailOTPService.getInstance().validate(digestParam, captcha_text) : SmsOTPService.getInstance().validate(digestParam, captcha_text);
                        }
                    }
                }
                if (!isVerified) {
                    throw new SDPAPIException(APICodes.CodeEnum.EMAIL_VERIFICATION.getCode());
                }
            }
        }
    }

    /**
     * Needs verification.captcha with captcha_text and digest, checked by SimpleCaptchaUtil
     * against the request. Missing parts or a wrong answer raise CAPTCHA_VERIFICATION; on success
     * the method simply returns.
     */
    public static void validatePostRequestCaptcha(InputData inputData, Long moduleId, HttpServletRequest request) throws Exception {
        if (inputData.getInputJSON().has("verification") && inputData.getInputJSON().getJSONObject("verification").has("captcha") && inputData.getInputJSON().getJSONObject("verification").getJSONObject("captcha").has("captcha_text")
                && inputData.getInputJSON().getJSONObject("verification").getJSONObject("captcha").has("digest")) {
            JSONObject captchaObj = inputData.getInputJSON().getJSONObject("verification").getJSONObject("captcha");
            String digestParam = captchaObj.getString("digest");
            String captcha_text = captchaObj.getString("captcha_text");
            boolean isVerified = SimpleCaptchaUtil.verifyCAPTCHA(request, digestParam, captcha_text);
            if (!isVerified) {
                throw new SDPAPIException(APICodes.CodeEnum.CAPTCHA_VERIFICATION.getCode());
            }
        } else {
            throw new SDPAPIException(APICodes.CodeEnum.CAPTCHA_VERIFICATION.getCode());
        }
    }

    /**
     * Every key in the submitted entity object must be a configured non-login field name, and an
     * empty object passes. Unlike reads, "id" is not allowed automatically here.
     */
    public static boolean validateNonLoginFields (InputData inputData, Entity entity) {
        JSONObject fieldsJSON = inputData.getInputJSON().getJSONObject(entity.getName());
        BidiMap<Long, String> fieldsMap = getNonLoginFields(((SDModule)entity).getId());
        for(String fieldName : fieldsJSON.keySet()) {
            if(!fieldsMap.containsValue(fieldName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows an OTP request only when the configuration has an email or SMS verification check.
     * The matching field must be a non-login field present on the entity, and the input must carry
     * value, key and type. The key must validate as a POST token. The value is then matched
     * against the email pattern when type is "email" and the mobile pattern otherwise; a mismatch
     * raises 4001 with the type as detail.
     */
    public static boolean validateSendOTP(JSONObject featureConfig, Long moduleId, InputData inputData, HttpServletRequest request, SDModule module) throws Exception {
        boolean isNonLoginEnabled = true;
        if (featureConfig.has("verification_check") &&
                ("email_verification".equals(featureConfig.getString("verification_check")) || "sms_verification".equals(featureConfig.getString("verification_check"))) &&
                (featureConfig.has("verification_email") || featureConfig.has("verification_sms"))) {
            if ("email_verification".equals(featureConfig.getString("verification_check"))) {
                Long verificationMailFieldId = featureConfig.getLong("verification_email");
                BidiMap<Long, String> nonLoginFieldMap = getNonLoginFields(moduleId);
                if(!nonLoginFieldMap.containsKey(verificationMailFieldId) || !verifyFieldAvailability(Entity.getById(moduleId), verificationMailFieldId)) {
                    isNonLoginEnabled = false;
                }
            } else if ("sms_verification".equals(featureConfig.getString("verification_check")))  {
                Long verificationMailFieldId = featureConfig.getLong("verification_sms");
                BidiMap<Long, String> nonLoginFieldMap = getNonLoginFields(moduleId);
                if (!nonLoginFieldMap.containsKey(verificationMailFieldId) || !verifyFieldAvailability(Entity.getById(moduleId), verificationMailFieldId)) {
                    isNonLoginEnabled = false;
                }
            }
        } else {
            isNonLoginEnabled = false;
        }

        if (isNonLoginEnabled && inputData != null && inputData.getInputJSON() != null && !inputData.getInputJSON().isEmpty()
                && inputData.getInputJSON().has("value") && inputData.getInputJSON().has("key") && inputData.getInputJSON().has("type")) {
            if (!isValidAuthToken(inputData.getInputJSON().getString("key"), module.getName(), moduleId, true, request)) {
                isNonLoginEnabled = false;
            } else {
                String value = inputData.getInputJSON().getString("value");
                Pattern pattern = "email".equals(inputData.getInputJSON().getString("type")) ? EMAIL_ID_PATTERN : MOBILE_NUMBER_PATTERN;
                Matcher matcher = pattern.matcher(value);
                if (!matcher.matches()) {
                    throw new SDPAPIException(4001, inputData.getInputJSON().getString("type"));
                }
            }
        } else {
            isNonLoginEnabled = false;
        }
        return isNonLoginEnabled;
    }

    /**
     * Requires "nonlogin" to be enabled with a configuration holding non_login_fields, and the
     * module to be active. Metainfo requests without an id skip the draft check. Other id-less
     * requests reject drafts, and plain list GETs also need list mode. With an id, drafts are
     * rejected. For example, a metainfo request on an active draft module returns true.
     */
    public static boolean isCMAllowdedForView(Long moduleId, URIParseResult uriParseResult, Long id, EntityOperation operation) throws Exception {
        Boolean isNonLoginEnabled = true;
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        if (module.isFeatureEnabled("nonlogin") && ((SDFeature)(module.getFeatureMap().get("nonlogin"))).getConfigurations() != null && ((SDFeature)(module.getFeatureMap().get("nonlogin"))).getConfigurations().has("non_login_fields") ) {
            if (module.isActive()) {
                if (id == null) {
                    if (uriParseResult.convenienceOperationName == null || !"metainfo".equals(uriParseResult.convenienceOperationName)) {
                        if (module.isDraft()) {
                            isNonLoginEnabled = false;
                        }
                        if (EntityOperation.GET == operation && uriParseResult.convenienceOperationName == null) {
                            if(!(isURLSupportedForNonLogin(module, "list"))) {
                                isNonLoginEnabled = false;
                            }
                        }
                    }
                } else {
                    if (module.isDraft()) {
                        isNonLoginEnabled = false;
                    }
                }
            } else {
                isNonLoginEnabled = false;
            }
        } else {
            isNonLoginEnabled = false;
        }
        return isNonLoginEnabled;
    }

    /**
     * Walks search_criteria recursively through arrays and "children". It rejects the whole tree
     * if any node has logical_operator "OR", in any case, and collects every "field" value it
     * sees. Values that are neither arrays nor objects are accepted. For example,
     * [{field:a},{field:b, children:[{field:c}]}] gives {a,b,c} and true.
     */
    private static boolean validateAndCollectCriteriaFields(Object criteria, Set<String> fields) {
        if (criteria instanceof JSONArray arr){
            for(int i = 0; i < arr.length(); i++){
                if(!validateAndCollectCriteriaFields(arr.get(i), fields)){
                    return false;
                }
            }
        } else if (criteria instanceof JSONObject obj){
            if("OR".equalsIgnoreCase(obj.optString("logical_operator"))){
                return false;
            }
            if(obj.has("field")){
                fields.add(obj.getString("field"));
            }
            if(obj.has("children")){
                if(!validateAndCollectCriteriaFields(obj.get("children"), fields)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when neither list_info nor a top-level fields_required is present. Otherwise
     * every list_info key must be in the non-login template set. Fields used in criteria, both
     * fields_required arrays and sort_field must each be allowed, either by full name or by the
     * part before the first dot. The allowed names are the non-login field names plus "id".
     */
    private static boolean validateNonLoginListViewInputData(InputData inputData, Long moduleId) throws Exception {
        ListInfo listInfo = inputData.getListInfo();
        JSONObject inputJSON = inputData.getInputJSON();
        JSONArray fieldsRequiredOutsideListInfo = inputJSON != null ? inputJSON.optJSONArray("fields_required") : null;
        if(listInfo == null && fieldsRequiredOutsideListInfo == null){
            return true;
        }

        JSONObject listInfoJSON = listInfo != null ? listInfo.getListInfo() : null;
        if(listInfoJSON == null && fieldsRequiredOutsideListInfo == null){
            return true;
        }

        if(listInfoJSON != null){
            for(String key : listInfoJSON.keySet()){
                if(!CustomModuleConstants.NON_LOGIN_LIST_INFO_TEMPLATE.contains(key)){
                    return false;
                }
            }
        }

        BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(moduleId);
        Set<String> allowedFieldNames = new HashSet<>(nonLoginFieldsMap.values());
        allowedFieldNames.add("id");

        if(listInfoJSON != null && listInfoJSON.has("search_criteria")){
            Set<String> usedFields = new HashSet<>();
            if(!validateAndCollectCriteriaFields(listInfoJSON.get("search_criteria"), usedFields)){
                return false;
            }
            for(String fieldName : usedFields){
                // For example, "owner.name" passes when "owner" is an allowed field, even if
                // "owner.name" itself is not listed.
                String rootField = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
                if(!allowedFieldNames.contains(fieldName) && !allowedFieldNames.contains(rootField)){
                    return false;
                }
            }
        }

        JSONArray fieldsRequiredInListInfo = listInfoJSON != null ? listInfoJSON.optJSONArray("fields_required") : null;
        // Checks fields_required both inside list_info and at the top of the input JSON; an array
        // that is missing is skipped.
        for(JSONArray fieldsRequired : new JSONArray[]{fieldsRequiredInListInfo, fieldsRequiredOutsideListInfo}) {
            if (fieldsRequired != null) {
                for (int i = 0; i < fieldsRequired.length(); i++) {
                    String fieldName = fieldsRequired.optString(i);
                    String rootField = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
                    if (!allowedFieldNames.contains(fieldName) && !allowedFieldNames.contains(rootField)) {
                        return false;
                    }
                }
            }
        }

        if(listInfoJSON != null && listInfoJSON.has("sort_field")){
            String sortField = listInfoJSON.optString("sort_field");
            // An empty sort_field is ignored and does not cause rejection.
            if(!sortField.isEmpty()){
                String rootField = sortField.contains(".") ? sortField.substring(0, sortField.indexOf('.')) : sortField;
                if(!allowedFieldNames.contains(sortField) && !allowedFieldNames.contains(rootField)){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds the configured non-login filters to the list request. The copy keeps the configured
     * array itself unchanged. The caller's own search_criteria object is appended as the last
     * element and the combined array replaces search_criteria. The filter count and a flag are
     * always stored in thread-local additional info under "cm_non_login_values" for
     * modifyCMInstanceResponse. For example, 2 filters plus user criteria give an array of 3 with
     * filterArrayLength 2.
     */
    public static void modifyCMListInfo (ListInfo listInfo, Entity entity) throws Exception{
        boolean isNonLoginCriteriaApplied = false;
        JSONArray originalArray1 = getNonLoginViewFilters(entity);
        // Converting through toList builds new JSON objects, so adding to this copy does not
        // change the array from the module configuration.
        JSONArray originalArray = new JSONArray(originalArray1.toList());
        int originalArrayLength = originalArray.length();
        if(originalArrayLength > 0) {
            isNonLoginCriteriaApplied = true;
            if(listInfo.getListInfo().has("search_criteria")){
                JSONObject searchCriteriaObj = listInfo.getListInfo().getJSONObject("search_criteria");
                // The caller's criteria go last on purpose; modifyCMInstanceResponse relies on
                // that position when it removes the filters.
                originalArray.put(searchCriteriaObj);
            }
            listInfo.getListInfo().put("search_criteria",originalArray);
        }
        Map<String, Object> cmValuesMap = new HashMap<>();
        cmValuesMap.put("filterArrayLength", originalArrayLength);
        cmValuesMap.put("isNonLoginCriteriaApplied", isNonLoginCriteriaApplied);
        MDHThreadLocal.setAdditionalInfo("cm_non_login_values", cmValuesMap);
    }

    /**
     * For plain list GETs, trims each row without an image token, then restores the list_info
     * criteria seen by the caller. For single records and adds, trims with an image token, and a
     * successful plain add triggers processAfterPostSuccess. A "metadata" convenience call has its
     * metadata pruned instead.
     */
    public static void modifyCMInstanceResponse (URIParseResult uriParseResult, APIRequest apiRequest, InputData inputData, Long id) throws Exception {
        Entity entity  = uriParseResult.entity;
        if(uriParseResult.convenienceOperationName == null) {
            if (id == null && apiRequest.operation != EntityOperation.ADD) {
                JSONObject[] jsonObjects = (JSONObject[]) apiRequest.result.er.getData();
                JSONObject[] modifiedJsonObjects = new JSONObject[jsonObjects.length];
                for (int i = 0; i < jsonObjects.length; i++) {
                    EntityBeanObject eob = modifyInstanceResponseForNonLoginUsers((EntityBeanObject) jsonObjects[i], entity, apiRequest, id, false);
                    modifiedJsonObjects[i] = eob;
                }
                // Reads the values stored by modifyCMListInfo earlier on the same thread, so the
                // list must have gone through that method first.
                Map<String,Object> nonLoginValueMap = (Map<String,Object>)MDHThreadLocal.getAdditionalInfo("cm_non_login_values");
                final boolean isNonLoginCriteriaApplied = (Boolean)nonLoginValueMap.get("isNonLoginCriteriaApplied");
                final int originalArrayLength = (Integer)nonLoginValueMap.get("filterArrayLength");
                if(isNonLoginCriteriaApplied) {
                    JSONObject resultJson = apiRequest.result.er.getResultJSON(EntityOperation.GET);
                    JSONArray searchCriteriaArray = resultJson.getJSONObject("list_info").getJSONArray("search_criteria");
                    int searchCriteriaLength = searchCriteriaArray.length();
                    // If the length equals the filter count, no user criteria were added and the
                    // key is removed completely. Otherwise the first length-1 entries are removed
                    // from index 0; for example, 3 entries with 2 filters loses two, leaving only
                    // the caller's criteria.
                    if(originalArrayLength == searchCriteriaLength) {
                        resultJson.getJSONObject("list_info").remove("search_criteria");
                    } else {
                        for(int i = 0; i < searchCriteriaLength - 1; i++) {
                            searchCriteriaArray.remove(0);
                        }
                    }
                }
            } else {
                EntityBeanObject eob = (EntityBeanObject) apiRequest.result.er.getData();
                if (eob != null) {
                    modifyInstanceResponseForNonLoginUsers(eob, entity, apiRequest, id, true);
                    if (apiRequest.operation == EntityOperation.ADD && apiRequest.convenienceOperationName == null) {
                        processAfterPostSuccess(inputData, eob);
                    }
                }
            }
        } else if ("metadata".equals(apiRequest.convenienceOperationName)) {
            modifyInstanceMetaData(apiRequest, entity, inputData);
        }
    }

    /**
     * Removes the used POST key from the cache so it no longer validates for another submission.
     * If email or SMS verification is configured, the channel is set up and the field is valid, it
     * sends the "CustomModule_Nonlogin_Acknowledgement" template to the submitted address or
     * number. $EntityID, $ProductName and $ModuleName in the template are filled in first.
     */
    public static void processAfterPostSuccess(InputData inputData, EntityBeanObject eob) throws Exception {
        CacheUtil.removeFromLRUCache("nonLoginPOSTKey",inputData.getInputJSON().getString("key"));
        SDModule module = SDModuleUtil.getModuleDetails(eob.getEntityOrRelationName());
        JSONObject featureConfig = ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations();
        if (featureConfig.has("verification_check") && ("email_verification".equals(featureConfig.getString("verification_check")) || "sms_verification".equals(featureConfig.getString("verification_check")))) {
            String verificationType = "email_verification".equals(featureConfig.getString("verification_check")) ? "email" : "sms";
            boolean isEmailOrSmsValidationEnabled = "email".endsWith(verificationType) ? ServiceDeskUtil.getInstance().isOutgoingMailConfigured() : ((AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).isSMSGatewayConfigured();
            Long verificationFieldId = featureConfig.getLong("verification_"+verificationType);
            BidiMap<Long, String> nonLoginFieldMap = getNonLoginFields(module.getId());
            isEmailOrSmsValidationEnabled = isEmailOrSmsValidationEnabled && verificationFieldId != null && nonLoginFieldMap.containsKey(verificationFieldId) && verifyFieldAvailability(module, verificationFieldId);
            if (isEmailOrSmsValidationEnabled) {
                String acknowledgeField = nonLoginFieldMap.get(verificationFieldId);
                eob.getString(nonLoginFieldMap.get(verificationFieldId));
                String recipientAddress = eob.getString(acknowledgeField);
                String productName = SDDataManager.getInstance().getProductName();
                JSONObject notificationContentObj = getNotificationContent("CustomModule_Nonlogin_Acknowledgement");
                String message = notificationContentObj.getString("content");
                String delimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module.getName());
                String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
                // With module delimiter "CM", base delimiter "##" and id 42, this gives
                // "##CM-42##". Without a module delimiter it gives "## 42 ##".
                String recordID = (delimiter != null && !delimiter.equals("")) ? baseDelimiter+ delimiter +"-"+eob.getId()+baseDelimiter : baseDelimiter+" "+eob.getId()+" "+baseDelimiter;
                message = StringUtils.replace(message, "$EntityID", recordID);
                message = StringUtils.replace(message, "$ProductName", productName);
                // The placeholder is replaced with the text "Module Name:" followed by the
                // module's plural display name.
                if (message.contains("$ModuleName")) {
                    message = StringUtils.replace(message, "$ModuleName", "Module Name:"+module.getDisplayPluralName());
                }
                if ("email".equals(verificationType)) {
                    NotificationFactory.getInstance().sendMailNotification(recipientAddress, "Confirmation of Data Submission", message, null, "text/html");
                } else {
                    // For SMS, the recipient is the value submitted in the verification field, as
                    // in the email branch.
                    NotificationFactory.getInstance().sendSMSNotification(null, null, recipientAddress, "Confirmation of Data Submission", message, null);
                }
            }
        }
    }

    /**
     * Only "solution" can return true. The global flag is parsed with Boolean.valueOf, so "true"
     * in any case gives true and anything else, or null, gives false.
     */
    public static boolean isNonLoginSupported(String moduleName) throws Exception {
        Boolean isNonLoginSupported = false;
        if ("solution".equals(moduleName)) {
            isNonLoginSupported = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN"));
        }
        return isNonLoginSupported;
    }

    /**
     * Generates a captcha digest bound to the request and the captcha text derived from that
     * digest, then renders it as an image. It returns {digest, image_url} as a "captcha" response;
     * the client sends the digest back with the typed text, and validatePostRequestCaptcha checks
     * it.
     */
    public static APIRequest getCaptcha(APIRequest apiRequest, Entity entity, HttpServletRequest request) throws Exception {
        JSONObject resultJSON = new JSONObject();
        String digest = SimpleCaptchaUtil.generateCAPTCHA(request);
        String captchaStr = new CaptchaGenerator().getCaptchaString(digest);
        String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaStr);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("captcha");
        resultJSON.put("digest", digest);
        resultJSON.put("image_url", captchaImage);
        er.setData(resultJSON);
        apiRequest.setResult(new APIResult(er));
        return apiRequest;
    }

    /**
     * For "list" and "details", access is allowed when post_support is off, meaning a read-only
     * setup, or when get_list is on. "add" needs post_support. Any other mode returns false. For
     * example, post_support true with get_list false allows add but not list.
     */
    public static Boolean isURLSupportedForNonLogin(SDModule module, String mode){
        Boolean isPostSupported = ((SDFeature)(module.getFeatureMap().get("nonlogin"))).getConfigurations().optBoolean("post_support", false);
        Boolean isAllowed = false;
        switch (mode) {
            case "list":
            case "details":
                isAllowed = isPostSupported ? ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations().optBoolean("get_list", false) : true;
                break;
            case "add":
                isAllowed = isPostSupported;
                break;
        }
        return isAllowed;
    }

    /**
     * Checks and normalizes the "nonlogin" configuration string before it is saved. get_list,
     * captcha_support and any verification_check other than "none" all need post_support. Email or
     * SMS checks need their field key, and stale verification keys are removed.
     * post_success_message is dropped without post support; otherwise it is cleaned, limited to
     * 1000 visible characters, or set to a default. A missing or empty configuration raises
     * INVALID_FIELD_VALUE.
     */
    public static void validateNonLoginFeatureConfiguration(APIRequest apiRequest, EntityBeanObject currentBean) throws SDPAPIException {
        JSONObject configJSON = null;
        String configJSONStr = currentBean.optString("configuration");
        if (configJSONStr != null && !configJSONStr.isEmpty()) {
            configJSON = new JSONObject(configJSONStr);
        }
        if (configJSON != null && !configJSON.isEmpty()) {
            if (configJSON.optBoolean("get_list", false) && !configJSON.optBoolean("post_support", false)) {
                throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"get_list");
            }
            if (configJSON.optBoolean("captcha_support", false) && !configJSON.optBoolean("post_support", false)) {
                throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"captcha_support");
            }
            String verificationCheck = configJSON.optString("verification_check", "none");
            if (!"none".equals(verificationCheck)) {
                if (!configJSON.optBoolean("post_support", false) ) {
                    throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"verification_check");
                }
                if ("email_verification".equals(verificationCheck)) {
                    if (!configJSON.has("verification_email")) {
                        throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"email_verification");
                    }
                } else if ("sms_verification".equals(verificationCheck)) {
                    if (!configJSON.has("verification_sms")) {
                        throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"sms_verification");
                    }
                }
            }
            if (!"email_verification".equals(verificationCheck) && configJSON.has("verification_email")) {
                configJSON.remove("verification_email");
            }
            if (!"sms_verification".equals(verificationCheck) && configJSON.has("verification_sms")) {
                configJSON.remove("verification_sms");
            }
            if (!configJSON.optBoolean("post_support", false)) {
                configJSON.remove("post_success_message");
            } else if (configJSON.has("post_success_message") && configJSON.getString("post_success_message") != null && !configJSON.getString("post_success_message").isEmpty()) {
                // If HTML cleaning leaves nothing, error 4012 is raised instead of saving an empty
                // message.
                String successMessage = StringUtil.getInstance().getCleanHTML(configJSON.getString("post_success_message"));
                if (successMessage == null || successMessage.isEmpty()) {
                    throw new SDPAPIException(4012,"post_success_message");
                }
                configJSON.put("post_success_message", successMessage);
                // The length is measured on the visible text extracted by Jsoup, so markup does
                // not count; "<b>hi</b>" counts as 2.
                successMessage = Jsoup.parse(successMessage).text();
                if (successMessage.length() > 1000) {
                    throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"Post Success Message : more then 1000 characters");
                }
            } else {
                // The default message carries the ${Entity ID} placeholder for the reference
                // number.
                configJSON.put("post_success_message", "<div class=\"sdp-ze-default-wrapper\" style=\"font-family:Roboto, Arial;font-size:10pt;\" ><div style=\"text-align: center;\" class=\"align-center\"><span class=\"size\" style=\"font-size:16px\">Thanks for your response.</span><br></div><div style=\"text-align: center;\" class=\"align-center\">Reference ID : ${Entity ID}<br></div></div>");
            }
            // A form-only setup does not list records, so stored list filters are removed.
            if(configJSON.optBoolean("post_support") && !configJSON.optBoolean("get_list")) {
                configJSON.remove("non_login_filters");
            }
            currentBean.put("configuration", configJSON);
        } else {
            throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(),"Non login");
        }
    }

    /**
     * Builds "name,id,clientIP". For POST it appends an expiry of the current time plus 300000 ms.
     * The key is the SHA-512 hash of that string. Only POST keys are cached, mapping key to the
     * plain string so isValidAuthToken can read its parts back, for example
     * "tasks,101,<ip>,<now+300000>".
     */
    public static String createAuthToken(String entityName, Long entityId, boolean isPostCall, HttpServletRequest request) throws Exception {
        StringBuilder paramValue = new StringBuilder(entityName + "," + entityId + "," + SDPAPIUtil.getClientIP(request));
        if (isPostCall) {
            long expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
            paramValue.append("," + expiryTime);
        }
        String key = HashUtil.SHA512(paramValue.toString());
        if (isPostCall) {
            CacheUtil.addToLRUCache("nonLoginPOSTKey", key, paramValue.toString(), null);
        }
        return key;
    }

    /**
     * Returns false for a blank key. Otherwise the cached string, or "null" when absent, must
     * split into exactly four comma-separated parts, so unknown or evicted keys raise 4001 instead
     * of returning false. A different client IP or non-numeric parts also raise 4001. The result
     * is true when the token has not expired, the ids are equal and the names match ignoring case.
     */
    public static boolean isValidAuthToken(String key, String entityName, Long entityId, boolean isPostCall, HttpServletRequest request) throws Exception {
        if (StringUtils.isEmpty(key)) {
            return false;
        }

        String paramValue = String.valueOf(CacheUtil.getFromLRUCache("nonLoginPOSTKey", key));
        String params[] = paramValue.split(",");
        if (params.length != 4) {
            throw new SDPAPIException(4001);
        }
        // Part 2 is the client IP recorded when the key was made, so a key only works from that
        // IP.
        if (!params[2].equals(SDPAPIUtil.getClientIP(request))) {
            throw new SDPAPIException(4001);
        }
        String entityInParam = params[0];
        Long entityIdInParam;
        boolean isTokenExpired = false;
        try {
            entityIdInParam = Long.parseLong(params[1]);
            if (isPostCall) {
                Long expiryTime = Long.parseLong(params[3]);
                isTokenExpired = expiryTime < System.currentTimeMillis();
            }
        } catch (NumberFormatException e) {
            throw new SDPAPIException(4001);
        }

        return !isTokenExpired && entityIdInParam.equals(entityId) && entityInParam.equalsIgnoreCase(entityName);
    }

    /**
     * Reads the input from the request again. It sends an OTP with the
     * "CustomModule_Nonlogin_Form_OTP" template by email when type is "email" and by SMS
     * otherwise. It returns the digest and value as an "otp" response, and a null digest raises
     * 4001. The client later sends the digest with the OTP under verification, where
     * validateVerificationCheck checks it.
     */
    public static APIRequest checkAndSendOTP(APIRequest apiRequest, URIParseResult uriParseResult, HttpServletRequest request) throws Exception {
        InputData inputData = InputData.constructInputData(uriParseResult, request, true);
        JSONObject resultJSON = new JSONObject();
        String type = inputData.getInputJSON().getString("type");
        String digest = "email".equals(type) ? EmailOTPService.getInstance().sendOTP(inputData.getInputJSON().getString("value"),"CustomModule_Nonlogin_Form_OTP") : SmsOTPService.getInstance().sendOTP(inputData.getInputJSON().getString("value"), "CustomModule_Nonlogin_Form_OTP");
        if(digest != null) {
            resultJSON.put("digest", digest);
            resultJSON.put("value", inputData.getInputJSON().getString("value"));
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("otp");
            er.setData(resultJSON);
            apiRequest.setResult(new APIResult(er));
        } else {
            throw new SDPAPIException(4001);
        }
        return apiRequest;
    }

    public static JSONObject getNotificationContent(String notificationType) throws Exception {
        // Templates are loaded once and then served from the cache under
        // "NON_LOGIN_NOTIFICATION_TEMPLATE", keyed by type; an unknown type returns null.
        Map<String, JSONObject> notificationContentMap = (HashMap)CacheUtil.getFromCache("NON_LOGIN_NOTIFICATION_TEMPLATE");
        if (notificationContentMap == null) {
            notificationContentMap = new HashMap<>();
            JSONObject list = new JSONObject();
            list.put("start_index",1);
            JSONArray childArray = new JSONArray();
            JSONObject childCriteria = new JSONObject();
            childCriteria.put("field","type");
            childCriteria.put("condition","contains");
            // Matches templates whose type contains any of the three non-login and OTP types.
            childCriteria.put("values",new JSONArray().put("Common_OTP").put("CustomModule_Nonlogin_Form_OTP").put("CustomModule_Nonlogin_Acknowledgement"));
            childArray.put(childCriteria);
            list.put("search_criteria",childCriteria);
            list.put("fields_required",new JSONArray().put("id").put("type").put("subject").put("content"));
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("notification_template",list,null,null,true,false);
            JSONArray resultArray = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("notification_templates");
            for (final Object result : resultArray) {
                final JSONObject obj = (JSONObject) result;
                // Keyed by "type", so if two templates share a type the later one overwrites the
                // earlier.
                notificationContentMap.put(obj.getString("type"), obj);
            }
            CacheUtil.addToCache("NON_LOGIN_NOTIFICATION_TEMPLATE",notificationContentMap, null);
        }
        return notificationContentMap.get(notificationType);
    }

    /**
     * Prunes a "metadata" response for non-login clients. It strips unsupported module details,
     * filters the meta info, then rebuilds the layout sections from what is left. It adds an image
     * token and copies the nonlogin feature flags onto module_details before removing "features".
     */
    public static void modifyInstanceMetaData(APIRequest apiRequest, Entity entity, InputData inputData) throws Exception {
        // Reads the first "for" parameter value: "?for=post" gives true, and any other value or no
        // parameter gives false.
        boolean forPost = inputData.getParams() != null && !inputData.getParams().isEmpty() && inputData.getParams().containsKey("for") ? String.valueOf(((String[]) inputData.getParams().get("for"))[0]).equals("post") : false;
        JSONObject metaDataResponse = (JSONObject) apiRequest.result.er.getData();
        JSONObject entityJSON = metaDataResponse.getJSONObject("module_details");
        JSONArray entityLayout = metaDataResponse.getJSONArray("layout");
        JSONObject metainfo = metaDataResponse.getJSONObject("metainfo");
        for (String fieldName : CustomModuleConstants.NON_LOGIN_NOT_SUPPORTED_FIELDS) {
            if (entityJSON.has(fieldName)) {
                entityJSON.remove(fieldName);
            }
        }
        // Must run before the layout is pruned, because the section filters below check names
        // against the pruned meta info fields.
        modifyNonLoginInstanceMetaInfo(metainfo, entityJSON.getLong("id"), forPost);
        BidiMap<Long, String> nonLoginFieldMap = getNonLoginFields(entityJSON.getLong("id"));

        if (entityLayout != null && !entityLayout.isEmpty() && entityLayout.getJSONObject(0).has("sections")) {
            JSONArray sectionArray = new JSONArray();
            int sectionArrayLength = entityLayout.getJSONObject(0).getJSONArray("sections").length();
            JSONObject metainfoFields = metainfo.getJSONObject("fields");
            for (int i = 0; i < sectionArrayLength; i++) {
                JSONObject jsonObject = entityLayout.getJSONObject(0).getJSONArray("sections").getJSONObject(i);
                if (!jsonObject.optBoolean("is_subform")) {
                    if (jsonObject.has("fields")) {
                        JSONArray fieldsArray = jsonObject.getJSONArray("fields");
                        JSONArray newFieldArray = new JSONArray();
                        int fieldArrayLength = fieldsArray.length();
                        for (int j = 0; j < fieldArrayLength; j++) {
                            // A field stays only if it is a non-login field and also survived meta
                            // info pruning, so an attachment field removed for a post form is also
                            // removed from the layout.
                            if (nonLoginFieldMap.containsKey(fieldsArray.getJSONObject(j).getLong("id")) && metainfoFields.has(fieldsArray.getJSONObject(j).getString("name"))) {
                                newFieldArray.put(fieldsArray.getJSONObject(j));
                            }
                        }

                        entityLayout.getJSONObject(0).getJSONArray("sections").getJSONObject(i).put("fields", newFieldArray);
                        // Sections left with no fields are dropped from the result.
                        if(!newFieldArray.isEmpty()) {
                            sectionArray.put(entityLayout.getJSONObject(0).getJSONArray("sections").getJSONObject(i));
                        }
                    }
                } else {
                    String subFormName = jsonObject.getString("referrer");
                    // A sub-form section stays only when its referrer names a non-login sub-form
                    // field that is still in the meta info.
                    if (subFormName != null && !subFormName.isEmpty() && (nonLoginFieldMap.containsValue(subFormName)) && metainfoFields.has(subFormName)) {
                        if (jsonObject.has("fields")) {
                            JSONArray subFormFieldsArray = jsonObject.getJSONArray("fields");
                            JSONArray modifiedSubformFieldsArray =  new JSONArray();
                            int subFormFieldsArrayLength = subFormFieldsArray.length();
                            if (subFormFieldsArrayLength > 0) {
                                JSONObject subFormMetaInfoFields = metainfo.getJSONObject("fields").getJSONObject(subFormName).getJSONObject("fields");
                                for (int j = 0; j < subFormFieldsArrayLength; j++) {
                                    if (subFormMetaInfoFields.has(subFormFieldsArray.getJSONObject(j).getString("name"))) {
                                        modifiedSubformFieldsArray.put(subFormFieldsArray.getJSONObject(j));
                                    }
                                }
                            }
                            jsonObject.put("fields", modifiedSubformFieldsArray);
                            // A kept sub-form section is added even if its filtered field list is
                            // empty; a section with no "fields" key is dropped.
                            sectionArray.put(jsonObject);
                        }
                    }
                }
            }
            // Replaces the sections with the kept ones, in their original order.
            entityLayout.getJSONObject(0).put("sections", sectionArray);
        }
        // The image token is created for the "module" entity through the module handler, keyed by
        // this module's id.
        Object imageToken = ((DefaultEntityHandler) Entity.getByName("module").getHandlerInstance()).generateImageToken("module", entityJSON.getLong("id"), apiRequest, false);
        entityJSON.put("image_token", imageToken);

        //post_success_message modification for nonlogin
        JSONObject featuresJSON = entityJSON.getJSONObject("features");
        JSONObject featureConfig = featuresJSON.getJSONObject("nonlogin").getJSONObject("configuration");
        Boolean postSupported = featureConfig.optBoolean("post_support", false);
        String verificationCheck = featureConfig.optString("verification_check","none");
        boolean listviewSupported = featureConfig.optBoolean("get_list",false);
        boolean captchaSupported = featureConfig.optBoolean("captcha_support",false);
        entityJSON.put("verification_check", verificationCheck);
        entityJSON.put("listviewSupported", listviewSupported);
        entityJSON.put("captchaSupported", captchaSupported);
        if (postSupported) {
            // Uses the same default message that validateNonLoginFeatureConfiguration stores when
            // none is set.
            entityJSON.put("postSuccessMessage",featureConfig.optString("post_success_message","<div class=\"sdp-ze-default-wrapper\" style=\"font-family:Roboto, Arial;font-size:10pt;\" ><div style=\"text-align: center;\" class=\"align-center\"><span class=\"size\" style=\"font-size:16px\">Thanks for your response.</span><br></div><div style=\"text-align: center;\" class=\"align-center\">Reference ID : ${Entity ID}<br></div></div>"));
        }
        // 0 means no field is configured, matching the optLong defaults below.
        long verificationField=0;
        if ("email_verification".equals(verificationCheck)) {
            verificationField = featureConfig.optLong("verification_email",0);
            // emailVerificationField is added only when outgoing mail is set up and the field is
            // configured, non-login and present, so its presence tells the client whether to ask
            // for verification.
            if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && verificationField !=0 && nonLoginFieldMap.containsKey(verificationField) && verifyFieldAvailability(entity, verificationField)) {
                entityJSON.put("emailVerificationField", verificationField);
            }
        } else if ("sms_verification".equals(verificationCheck) ) {
            verificationField = featureConfig.optLong("verification_sms",0);
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            if (sdpBridge.isSMSGatewayConfigured() && verificationField != 0 && nonLoginFieldMap.containsKey(verificationField)&& verifyFieldAvailability(entity, verificationField)) {
                entityJSON.put("smsVerificationField", verificationField);
            }
        }
        entityJSON.put("nonLoginPostSupported", postSupported);
        // "features" is removed only after its flags have been copied onto entityJSON, so the raw
        // configuration is not returned.
        entityJSON.remove("features");
    }

    /**
     * Returns "/sd/public/<ACCESS_KEY>" for a module and operation. An existing row's key is
     * reused; otherwise a row with a random 20-length key is inserted. Because the key is random,
     * it can only be resolved back to the module by looking it up in the table, as decryptUrl
     * does.
     */
    public static String getEncryptedUrl(final Long moduleId, final String action) throws Exception {
        String url = "";
        Criteria criteria = new Criteria(new Column("DYNAMIC_URLS", "MODULE_ID"), moduleId, 0);
        criteria = criteria.and(new Criteria(new Column("DYNAMIC_URLS", "OPERATION"), action, 0));
        DataObject urlObj = DataAccessUtil.getInstance().get("DYNAMIC_URLS", criteria);
        if (urlObj.containsTable("DYNAMIC_URLS")) {
            Row row = urlObj.getFirstRow("DYNAMIC_URLS");
            url = "/sd/public/" + row.getString("ACCESS_KEY");
        } else {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("DYNAMIC_URLS");
            String accessKey = PersistenceUtil.generateRandomValue(20);
            rowObj.set("MODULE_ID", moduleId);
            rowObj.set("ACCESS_KEY", accessKey);
            rowObj.set("OPERATION", action);
            dObj.addRow(rowObj);
            DataAccessUtil.getInstance().add(dObj);
            url = "/sd/public/" + accessKey;
        }
        return url;
    }

    /**
     * Looks up the access key through the read-only persistence for all portals and switches the
     * thread's helpdesk and APIContext portal to the row's portal. It returns
     * "apiPluralName,operation,portalId", for example "tasks,add,5", only for "add" on a published
     * module with nonlogin and post_support enabled. Any other case, or an exception, which is
     * logged at fine level, returns an empty string.
     */
    public static String decryptUrl(final String value) throws Exception {
        String decryptedValue = "";
        Criteria criteria = new Criteria(new Column("DYNAMIC_URLS", "ACCESS_KEY"), value, 0);
        DataObject urlObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("DYNAMIC_URLS", criteria);
        if (urlObj != null && urlObj.containsTable("DYNAMIC_URLS")) {
            Row row = urlObj.getFirstRow("DYNAMIC_URLS");
            if (row != null) {
                try {
                    String operation = row.getString("OPERATION");
                    Long moduleId = row.getLong("MODULE_ID");
                    Long portalID = row.getLong("HELPDESKID");
                    // The portal is set before the module lookup so the lookup runs in the row's
                    // portal; the setting stays in place even when the checks below fail.
                    MDHThreadLocal.setHelpdeskId(portalID);
                    APIContext.storeCurrentPortal(String.valueOf(portalID));
                    SDModule module = SDModuleUtil.getModuleDetails(moduleId);
                    if (module != null && "published".equals(CustomModuleUtil.getStatusName(module.getStatusId())) && module.isFeatureEnabled("nonlogin") ) {
                        if ("add".equals(operation) && ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations() != null && ((SDFeature) (module.getFeatureMap().get("nonlogin"))).getConfigurations().optBoolean("post_support", false)) {
                            decryptedValue = module.getApiPluralName()+","+operation+","+portalID;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.fine("Error while decrypt the dynamic url:"+e.getMessage());
                }
            }
        }
        return decryptedValue;
    }

    /**
     * Sets LAST_ACCESSED_TIME to the current time in milliseconds for rows with this access key;
     * if there is no such row, nothing changes.
     */
    public static void updateUrlsLastAccessedTime(String accessKey) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DYNAMIC_URLS", "ACCESS_KEY"), accessKey, 0);
        UpdateQuery updateQuery = new UpdateQueryImpl("DYNAMIC_URLS");
        updateQuery.setCriteria(criteria);
        updateQuery.setUpdateColumn("LAST_ACCESSED_TIME", System.currentTimeMillis());
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Maps id to name for each module field whose display type is exactly "Sub Form"; the map is
     * empty when there are none.
     */
    public static BidiMap<Long, String> getSubFormDetailsOfModule (Long moduleId) throws Exception {
        BidiMap<Long, String> subFormMap = new DualHashBidiMap();
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        List<Field> fields = module.getFields();
        for(Field field : fields) {
            if ( field.getDisplayType()!= null && "Sub Form".equals(field.getDisplayType())) {
                subFormMap.put(field.getId(), field.getName());
            }
        }
        return subFormMap;
    }

    /**
     * Scans the entity's current field list for the id. Any exception is logged at fine level and
     * treated as false, and a null id also gives false because equals(null) is false.
     */
    public static boolean verifyFieldAvailability(Entity entity, Long fieldId) {
        try {
            List<Field> fields = EntityFields.getFields(entity);
            for (Field field : fields) {
                if (field.getId().equals(fieldId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.fine("Error while verifying the field availability:"+e.getMessage());
        }
        return false;
    }
}
