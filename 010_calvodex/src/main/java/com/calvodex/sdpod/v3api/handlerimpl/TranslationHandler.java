/*
 * Serves the localization API entity, whose records are TranslationDetails rows that carry a
 * translation status for each enabled language. Access is limited to admin roles, and to org
 * admins inside an ESM directory. Named convenience operations are dispatched to enable
 * translation, list candidate languages and entities, preview translated records, import or export
 * files, and report status per entity. Status reporting and edits read the data object cached by
 * the "localization" entity's handler. List queries and history output hide subcategory, item and
 * option descendants, plus helpdesk-scoped data when an MDH setup runs outside an ESM directory.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler for the "localization" entity; it builds on the cached-entity list, edit and history
 * machinery of its parent and overrides parts of each.
 */
public class TranslationHandler extends CachedEntityHandler {
    public TranslationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        // Starts from the parent's decision and can only narrow it, never widen it. A caller
        // outside the web client keeps the parent's result only when counted as admin; a non-admin
        // web client caller also keeps it.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
        // Admin means the SDAdmin or HelpdeskConfig role. SDOrgAdmin counts as admin only when the
        // current directory is ESM.
        boolean isAdmin = apiRequest.isUserInRole("SDAdmin") || apiRequest.isUserInRole("HelpdeskConfig");
        boolean isESM = MDHThreadLocal.isESMDirectory();
        boolean isOrgAdmin = apiRequest.isUserInRole("SDOrgAdmin");
        if (isESM && isOrgAdmin) {
            isAdmin = true;
        }
        if (!apiRequest.isFromWebClient() && !isAdmin) {
            isAuthorized = false;
        }

        return isAuthorized;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        boolean isAdmin = apiRequest.isUserInRole("SDAdmin") || apiRequest.isUserInRole("HelpdeskConfig");
        boolean isESM = MDHThreadLocal.isESMDirectory();
        boolean isOrgAdmin = apiRequest.isUserInRole("SDOrgAdmin");
        if (isESM && isOrgAdmin) {
            isAdmin = true;
        }
        // Stricter than isAuthorized: a non-admin is rejected whatever the client. A non-web
        // caller passes only when the "for_conf" transient value is set. For example, an admin
        // calling from a script without for_conf gets exception 4002.
        if (((apiRequest.getTransientValue("for_conf") == null && !apiRequest.isFromWebClient()) || !isAdmin)) {
            throw new SDPAPIException(4002);
        }

        // Any operation name not matched here falls through to the parent handler.
        switch (apiRequest.convenienceOperationName) {
            case "enable_localization": {
                APIResult result = null;
                InputData inputData = apiRequest.inputData;
                JSONObject inputJSON = inputData.getInputJSON();
                // The body picks the mode: "languages" enables languages, and "entity" enables
                // translation for one entity. With neither key, result stays null and null is
                // returned.
                if (inputJSON.has("languages")) {
                    result = TranslationUtil.getInstance().enableTranslation(apiRequest, inputData);
                } else if (inputJSON.has("entity")) {
                    // An explicit JSON null is treated like a missing name and rejected with the
                    // same "entity" error.
                    String entityName = inputJSON.isNull("entity") ? null : inputJSON.getString("entity");
                    if (entityName == null) {
                        throw new SDPAPIException(4001, "entity");
                    }
                    Entity translateEntity = Entity.getByName(entityName);
                    // The target must be an SDModule with at least one translated field; otherwise
                    // the same "entity" error is raised.
                    if (!(translateEntity instanceof SDModule) || EntityFields.getTranslatedFields(translateEntity).isEmpty()) {
                        throw new SDPAPIException(4001, "entity");
                    }
                    // A custom module is accepted only if translation is already enabled for it or
                    // its status name is "published"; only when both checks fail is the request
                    // rejected.
                    if (((SDModule) translateEntity).isCustomModule() && !TranslationUtil.getInstance().isTranslationEnabled(null, entityName, false) && !"published".equals(CustomModuleUtil.getStatusName(((SDModule) translateEntity).getStatusId()))) {
                        throw new SDPAPIException(4001, "entity");
                    }
                    // The boolean tells the utility whether the request came through the for_conf
                    // path.
                    TranslationUtil.getInstance().enableEntityTranslation(entityName, apiRequest.getTransientValue("for_conf") != null);
                    EntityMessages em = new EntityMessages();
                    apiRequest.er.addMessages(em);
                    result = new APIResult(apiRequest.er);
                }
                return result;
            }
            case "languages":
                return getAllLanguages(apiRequest);
            case "entities":
                return getEntities(apiRequest);
            case "localized_languages":
                // Lists the enabled languages with display names, reusing getTranslatedLanguages.
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("languages");
                er.setData(getTranslatedLanguages());
                er.addMessages(new EntityMessages());
                return new APIResult(er);
            case "localized_entities":
                er = new EntityOrRelationshipResponse("entities");
                // Starts from every translation-enabled entity and filters in three passes: user
                // scope, then site, department and ESM configurations in a non-ESM MDH setup, then
                // canBeExclude.
                JSONObject[] translationEnabledEntities = TranslationUtil.getInstance().getTranslationEnabledEntities();
                // The array is copied into an ArrayList because the list from Arrays.asList is
                // fixed-size, and removeIf would throw on it when removing.
                ArrayList<JSONObject> entityList = new ArrayList<>(Arrays.asList(translationEnabledEntities));
                entityList.removeIf(jsonObject -> !TranslationUtil.getInstance().userHasScope(apiRequest, Entity.getByName(jsonObject.getString("id"))));
                if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
                    entityList.removeIf(jsonObject -> jsonObject.getString("id").equals("site") || jsonObject.getString("id").equals("department") || jsonObject.getBoolean("isESMConf"));
                }
                entityList.removeIf(jsonObject -> canBeExclude(jsonObject.getString("id")));
                translationEnabledEntities = entityList.toArray(new JSONObject[0]);
                er.setData(translationEnabledEntities);
                er.addMessages(new EntityMessages());
                return new APIResult(er);

            case "export":
                return TranslationUtil.getInstance().exportTranslationFile(apiRequest);
            case "import":
                return TranslationUtil.getInstance().importTranslationFile(apiRequest);
            case "preview":
                er = new EntityOrRelationshipResponse("preview_data");
                // Preview input is nested under this entity's name and gives the
                // TranslationDetails record id ("entity") and a language key.
                JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName());
                Long entityId = inputJson.getLong("entity");
                String languageKey = inputJson.getString("language");
                // The thread locale is switched so the nested list call returns values in the
                // requested language. The finally block restores it even when the call throws.
                Locale origLocale = MDHThreadLocal.getLocale();
                APIResult returnObj;
                try {
                    // The key is split as two language letters plus whatever follows one separator
                    // character, e.g. "fr_FR" gives Locale("fr", "FR"). A key shorter than three
                    // characters makes substring(3) throw.
                    MDHThreadLocal.setLocale(new Locale(languageKey.substring(0, 2), languageKey.substring(3)));
                    Row firstRow = getEntityDO(entityId).getFirstRow("TranslationDetails");
                    String entityName = firstRow.getString("ENTITY");
                    String module = firstRow.getString("MODULE");
                    JSONObject inputData = new JSONObject();
                    // MODULE is set only for module-scoped records. If the utility returns input
                    // data for that module, it replaces the empty input object.
                    if (module != null) {
                        JSONObject moduleInputData = TranslationUtil.getInstance().getInputDataForTranslation(entityName, module);
                        if (moduleInputData != null) {
                            inputData = moduleInputData;
                        }
                    }

                    JSONObject listInfoJSON = apiRequest.inputData.getListInfoJSON();

                    Entity localizedEntity = Entity.getByName(entityName);
                    HashMap<String, Object> transObject = new HashMap<>();
                    transObject.put("with_translation", true);
                    transObject.put("for_preview", true);
                    // Additional-field records also pass their module so the list call can scope
                    // the fields.
                    if (entityName.equals("udf_field")) {
                        transObject.put("udf_module", module);
                    }
                    // The first translated field of the target entity becomes both the only
                    // requested field and the sort field.
                    String translated_fieldName = ((Field) EntityFields.getTranslatedFields(localizedEntity).get(0)).getName();
                    listInfoJSON.put("fields_required", new JSONArray().put(translated_fieldName));
                    listInfoJSON.put("sort_field", translated_fieldName);
                    er.addMessages(new EntityMessages());
                    inputData.put("list_info", listInfoJSON);
                    APIRequest result = SDPAPIUtil.invokeListAPICall(entityName, inputData, null, null, null, SDPAPIUtil.getLoggedInUser(), Boolean.valueOf(true), Boolean.valueOf(false), null, null, transObject, Boolean.valueOf(false));
                    // Rows come from the nested request's result under the entity's plural name.
                    // Row count and has_more_rows come from the nested list info, while the
                    // caller's own list info is echoed back.
                    returnObj = new APIResult(new ListResponse(entityName, result.er.getResultJSON(EntityOperation.GET).getJSONArray(localizedEntity.getPluralName()), apiRequest.inputData.getListInfo(), new EntityMessages(), result.inputData.getListInfo().getRowCount(), result.inputData.getListInfoJSON().getBoolean("has_more_rows")));
                } finally {
                    MDHThreadLocal.setLocale(origLocale);
                }
                return returnObj;

            case "localization_status":
                return getTranslationLanguageWithStatus(apiRequest);
            default:
                return super.handleOperation(apiRequest);

        }

    }

    /**
     * Pairs each enabled language code with its display name from the selected-languages map,
     * keeping the order of getEnabledLanguages. A code missing from that map gets a null name, so
     * org.json leaves out the "name" key.
     */
    public JSONObject[] getTranslatedLanguages() throws Exception {
        HashMap<String, String> languages = ServiceDeskUtil.getInstance().getSelectedLanguages();
        List<String> translatedLanguages = TranslationUtil.getInstance().getEnabledLanguages();
        JSONObject[] localeList = new JSONObject[translatedLanguages.size()];
        Iterator<String> itr = translatedLanguages.iterator();
        int i = 0;
        while (itr.hasNext()) {
            String key = itr.next();
            JSONObject obj = new JSONObject();
            obj.put("id", key);
            obj.put("name", languages.get(key));
            localeList[i++] = obj;
        }
        return localeList;
    }

    public APIResult getTranslationLanguageWithStatus(APIRequest apiRequest) throws Exception {
        JSONObject languageAndStatus = new JSONObject();
        // When localization is unsupported, an empty object is returned as data.
        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
            Rule searchRule = apiRequest.inputData.getListInfo().getSearchRule();
            // The search rule is turned into a Criteria through the localization handler's own
            // rule converter, so column names resolve against TranslationDetails.
            CachedEntityHandler handlerInstance = (CachedEntityHandler) Entity.getByName("localization").getHandlerInstance();
            Criteria moduleCriteria = searchRule != null ? searchRule.getAsCriteria(handlerInstance.new EntityCriteriaRuleConvertor(apiRequest.entity, null, null, new EntityDOHolder(apiRequest.entity, null, null))) : null;
            DataObject cacheObject = handlerInstance.getFromCache();
            if (moduleCriteria != null) {
                // With a criteria, only matching rows of the cached object are reported; without
                // one, every cached row is.
                cacheObject = cacheObject.getDataObject("TranslationDetails", moduleCriteria);
            }
            languageAndStatus = getLanguageAndStatus(cacheObject);
        }
        EntityMessages em = new EntityMessages();
        apiRequest.er.addMessages(em);
        apiRequest.er.setData(languageAndStatus);
        return new APIResult(apiRequest.er);
    }

    /**
     * Builds an object keyed by entity plural name, or by module name for udf_field rows. Each
     * value maps a status label to a comma-joined list of language names. Example: a row with
     * FR_FR "draft", DE_DE "draft" and ES_ES "published" gives {"Draft": "French, German",
     * "Published": "Spanish"}. The order of names within a label follows HashMap iteration.
     */
    public JSONObject getLanguageAndStatus(DataObject dobj) throws Exception {
        JSONObject[] translatedLanguages = getTranslatedLanguages();
        Map<String, String> localeMap = new HashMap<>();
        for (JSONObject json : translatedLanguages) {
            // Keys are uppercased because each row's status columns are read by the uppercased
            // language id, e.g. "fr_FR" becomes column FR_FR.
            localeMap.put(json.getString("id").toUpperCase(), json.getString("name"));
        }
        Iterator<Row> rows = dobj.getRows("TranslationDetails");
        JSONObject returnObj = new JSONObject();

        while (rows.hasNext()) {
            Map<String, List<String>> langToStatus = new HashMap<>();
            Row row = rows.next();
            String entityName = row.getString("ENTITY");
            // Rows for entities whose parent is "option" produce no entry at all.
            if (Entity.getByName(entityName).getParentEntityName() != null && Entity.getByName(entityName).getParentEntityName().equals("option")) {
                continue;
            }
            // Additional-field rows are keyed by their module. When two rows map to the same key,
            // the later row overwrites the earlier one.
            if (entityName.equals("udf_field")) {
                entityName = row.getString("MODULE");
            } else {
                entityName = Entity.getByName(entityName).getPluralName();
            }
            for (Iterator<String> iterator = localeMap.keySet().iterator(); iterator.hasNext(); ) {
                String col = iterator.next();
                String status = row.getString(col);

                // A null status means the language has no entry for this row. Status strings other
                // than the four below are ignored.
                if (status == null || JSONObject.NULL.equals(status))
                    continue;

                switch (status) {
                    case "draft":
                        addToStatus(langToStatus, "Draft", localeMap.get(col));
                        break;
                    case "published":
                        addToStatus(langToStatus, "Published", localeMap.get(col));
                        break;
                    case "admin":
                        addToStatus(langToStatus, "Admin", localeMap.get(col));
                        break;
                    case "outdated":
                        addToStatus(langToStatus, "Outdated", localeMap.get(col));
                        break;
                }
            }

            JSONObject languageJson = new JSONObject();
            // An entity with no recognised status still gets an empty object, so it appears in the
            // result.
            if (!langToStatus.isEmpty()) {
                // Extract values in one loop
                for (Map.Entry<String, List<String>> entry : langToStatus.entrySet()) {
                    List<String> items = entry.getValue();
                    if (items != null && !items.isEmpty()) {
                        languageJson.put(entry.getKey(), String.join(", ", items));
                    }
                }
            }
            returnObj.put(entityName, languageJson);
            // Request template statuses are also exposed under "servicecatalog", sharing the same
            // JSON object.
            if (entityName.equals("request_template")) {
                returnObj.put("servicecatalog", languageJson);
            }
        }

        return returnObj;
    }

    /**
     * Groups a language name under a status label, creating the list on first use.
     */
    private void addToStatus(Map<String, List<String>> langToStatus, String key, String value) {
        langToStatus.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Lists languages that can be enabled. Without list info the response wraps a null
     * ListResponse.
     */
    public APIResult getAllLanguages(APIRequest apiRequest) throws Exception {
        ListResponse er = null;
        ListInfo listInfo = apiRequest.inputData.listInfoObj;

        if (listInfo != null) {
            JSONArray languageArray = new JSONArray();
            HashMap<String, String> languages = ServiceDeskUtil.getInstance().getSelectedLanguages();
            Set<Map.Entry<String, String>> entries = languages.entrySet();
            // The source set can be narrowed twice. Rebranding limits it to the allowed languages,
            // and a non-ESM MDH setup then replaces it with the globally enabled languages. When
            // both apply, the global list wins rather than being intersected.
            if (RebrandUtil.getInstance().isRebrand()) {
                String[] allowedLanguages = RebrandUtil.getInstance().getAllowedLanguages();
                HashMap<String, String> rebrandLanguages = new HashMap<>();
                for (String lang : allowedLanguages) {
                    rebrandLanguages.put(lang, languages.get(lang));
                }
                entries = rebrandLanguages.entrySet();
            }
            if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
                HashMap<String, String> esmLanguages = new HashMap<>();
                List<String> globalLanguages = TranslationUtil.getInstance().getGloballyEnabledLanguages();
                for (String lang : globalLanguages) {
                    esmLanguages.put(lang, languages.get(lang));
                }
                entries = esmLanguages.entrySet();
            }
            if (listInfo.getSearchRule() != null) {
                // Only the first value of the first search criterion is used, as a
                // case-insensitive substring of the display name; e.g. "FRE" matches "French".
                String searchValue = listInfo.getListInfo().getJSONArray("search_criteria").getJSONObject(0).getJSONArray("values").getString(0);
                searchValue = searchValue.toLowerCase();
                for (Map.Entry<String, String> entry : entries) {
                    if ((entry.getValue().toLowerCase().contains(searchValue))) {
                        // en_US is never offered, whether or not a search is given.
                        if (!"en_US".equals(entry.getKey())) {
                            JSONObject language = new JSONObject();
                            language.put("name", entry.getValue());
                            language.put("id", entry.getKey());
                            languageArray.put(language);
                        }
                    }
                }
            } else {
                for (Map.Entry<String, String> entry : entries) {
                    if (!"en_US".equals(entry.getKey())) {
                        JSONObject language = new JSONObject();
                        language.put("name", entry.getValue());
                        language.put("id", entry.getKey());
                        languageArray.put(language);
                    }
                }
            }
            // Sorted by display name with the natural, case-sensitive String order. The whole list
            // is returned at once, so has_more_rows is false and the count equals the array
            // length.
            List<JSONObject> sortedArray = IntStream.range(0, languageArray.length()).mapToObj(languageArray::getJSONObject).sorted(Comparator.comparing(obj -> obj.getString("name"))).collect(Collectors.toList());
            er = new ListResponse("languages", new JSONArray(sortedArray), listInfo, new EntityMessages(), languageArray.length(), false);
        }
        return new APIResult(er);

    }

    private APIResult getEntities(APIRequest apiRequest) throws Exception {
        List<String> entities = new ArrayList<>();
        // In an ESM directory of an MDH setup, the candidates are department, site and ESM modules
        // that have a translated field. Otherwise they are all translated entities outside the
        // option hierarchy.
        if (MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isESMDirectory()) {
            entities.add("department");
            entities.add("site");
            EntityMetaDataHolder.getEntityNameMap().values().forEach(entity -> {
                boolean hasTranslation = entity.getFields().stream().anyMatch(Field::isTranslatedField);
                if (hasTranslation && entity instanceof SDModule && ((SDModule) entity).isESMModule()) {
                    entities.add(entity.getName());
                }
            });
        } else {
            EntityMetaDataHolder.getEntityNameMap().values().forEach(entity -> {
                boolean hasTranslation = entity.getFields().stream().anyMatch(Field::isTranslatedField);
                if (hasTranslation && !entity.getName().equals("option") && !Entity.getByName(entity.getName()).isDescendantOf(Entity.getByName("option"))) {
                    // Custom modules are skipped when the user lacks scope or the module belongs
                    // to ESM. The return ends only this lambda call, so iteration continues with
                    // the next entity.
                    if (entity instanceof SDModule && ((SDModule) entity).isCustomModule() && (!TranslationUtil.getInstance().userHasScope(apiRequest, entity) || ((SDModule) entity).isESMModule())) {
                        return;
                    }
                    entities.add(entity.getName());
                }
            });
            // These three are never offered as standalone choices; subcategory and item are also
            // covered by canBeExclude.
            entities.remove("subcategory");
            entities.remove("item");
            entities.remove("transition");
            if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
                entities.remove("site");
                entities.remove("department");
            }
        }
        ListResponse er = null;
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        if (listInfo != null) {
            JSONArray entityArray = new JSONArray();
            boolean needTotalList = true;
            // Criteria are applied in order. A "neq" criterion removes its values from the
            // candidate names. Any other condition rebuilds the array from the current names
            // filtered by its first value, so the last such criterion wins. A "neq" that comes
            // after it no longer affects that array.
            if (listInfo.getSearchRule() != null) {
                JSONArray searchCriteria = listInfo.getListInfo().getJSONArray("search_criteria");
                for (int i = 0; i < searchCriteria.length(); i++) {
                    JSONObject searchObject = searchCriteria.getJSONObject(i);
                    if (searchObject.getString("condition").equals("neq")) {
                        JSONArray excludeValues = searchObject.getJSONArray("values");
                        for (Object excludeEntity : excludeValues) {
                            entities.remove(excludeEntity.toString());
                        }
                    } else {
                        needTotalList = false;
                        String searchValue = searchObject.getJSONArray("values").getString(0);
                        searchValue = searchValue.toLowerCase();
                        entityArray = getEntityArrays(entities, searchValue);
                    }
                }
            }
            // With no matching criterion, every remaining candidate is listed.
            if (needTotalList) {
                entityArray = getEntityArrays(entities, null);
            }

            // Sorted by display name; the count is taken from the unsorted array of the same size.
            List<JSONObject> jsonObjects = IntStream.range(0, entityArray.length()).mapToObj(entityArray::getJSONObject).sorted(Comparator.comparing(a -> a.getString("name"))).collect(Collectors.toList());
            JSONArray newArray = new JSONArray(jsonObjects);
            er = new ListResponse("entities", newArray, listInfo, new EntityMessages(), entityArray.length(), false);
        }
        return new APIResult(er);
    }

    /**
     * Each name is cast to SDModule. An entity is skipped when it is a configuration-type custom
     * entity whose status id is not 2, when it has no display value, or when a search value is
     * given and its lowercased display value does not contain it. Because && binds tighter than
     * ||, the status check applies only to configuration-type entities. A null search value
     * disables the text filter.
     */
    private JSONArray getEntityArrays(List<String> entities, String searchValue) {
        JSONArray entityArray = new JSONArray();
        for (String entityName : entities) {
            Entity entity = Entity.getByName(entityName);
            SDModule module = (SDModule) entity;
            if (module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION) && module.getStatusId() != 2L || entity.getDisplayValue() == null || (searchValue != null && !entity.getDisplayValue().toLowerCase().contains(searchValue))) {
                continue;
            }
            JSONObject entityObj = new JSONObject();
            entityObj.put("name", entity.getDisplayValue());
            entityObj.put("id", entity.getName());
            entityArray.put(entityObj);
        }
        return entityArray;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The standard JSON-to-row conversion runs first, so the row read next already holds the
        // edited statuses.
        JSONDOConverter.updateDOForEdit(apiRequest, dobj);
        Row row = dobj.getFirstRow("TranslationDetails");
        String translatedEntityName = row.getString("ENTITY");
        // Each dynamic field under the localization entity's first UDF holder stands for one
        // language column.
        Field udfHolder = (Field) EntityFields.getUDFHolderFields(Entity.getByName("localization")).get(0);
        Map<String, Field> languageFields = UDFValueHandler.getDynamicFields(udfHolder);
        // A clone of the cached data object is merged in, so rows for related entities exist in
        // dobj and can be updated. The cached object itself is not the merge target.
        DataObject translationObj = (DataObject) ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getFromCache().clone();
        dobj.merge(translationObj);
        updateStatusForSubEntities(translatedEntityName, languageFields, dobj, row);
    }

    /**
     * Copies every language status column from the edited row onto related rows. For category,
     * subcategory or item records, that means all rows of those three entities, the edited row
     * included.
     */
    private void updateStatusForSubEntities(String translatedEntityName, Map<String, Field> languageFields, DataObject dobj, Row row) throws Exception {
        Criteria updateCriteria = null;
        if (translatedEntityName.equals("category") || translatedEntityName.equals("subcategory") ||
                translatedEntityName.equals("item")) {
            String[] subEntityNames = {"category", "subcategory", "item"};
            updateCriteria = new Criteria(new Column("TranslationDetails", "ENTITY"), subEntityNames, 8);
        } else if (translatedEntityName.equals("udf_field")) {
            // For additional fields, the target is the option entity tied to the category of the
            // record's module. Every loop pass derives it from the same MODULE value, so the
            // criteria ends up matching that one option entity. With no translated sub-entity
            // fields, no criteria is set and nothing is copied.
            List<Field> subFields = EntityFields.getTranslatedSubEntityFields(Entity.getByName("udf_field"));
            JSONObject[] subEntities = new JSONObject[subFields.size()];
            for (int i = 0; i < subEntities.length; i++) {
                Long categoryId = ((PreDefaultEntityHandler) Entity.getByName("module").getHandlerInstance()).get(((SDModule) Entity.getByName(row.getString("MODULE"))).getId()).getEntityBeanObject("category").getId();
                Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(new JSONObject().put("id", categoryId));
                updateCriteria = new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), optionEntity.getName(), 0);
            }
        }
        if (updateCriteria != null) {
            Iterator<Row> rows = dobj.getRows("TranslationDetails", updateCriteria);
            while (rows.hasNext()) {
                Row r = rows.next();
                for (Map.Entry<String, Field> entry : languageFields.entrySet()) {
                    String columnName = entry.getValue().getColumnName();
                    r.set(columnName, row.getString(columnName));
                }
                // The row is passed back through updateRow so the data object records the change
                // for the edit.
                dobj.updateRow(r);
            }
        }
    }

    @Override
    protected boolean isNewUDFFlow() {
        return true;
    }

    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        // Only a query that has no criteria yet gets the default exclusions; a query that already
        // has one is passed straight to the parent.
        if (query.getCriteria() == null) {
            List<String> entityLists = new ArrayList<>();
            List<Entity> customConfigurations = new ArrayList<>();
            // Collects custom modules that have a translated field; they are candidates for
            // exclusion below.
            EntityMetaDataHolder.getEntityNameMap().values().forEach(entity1 -> {
                boolean hasTranslation = entity1.getFields().stream().anyMatch(Field::isTranslatedField);
                if (hasTranslation && entity1 instanceof SDModule && ((SDModule) entity1).isCustomModule()) {
                    customConfigurations.add(entity1);
                }
            });
            entityLists.add("subcategory");
            entityLists.add("item");
            // A non-ESM MDH setup also hides site and department, and any custom configuration
            // whose helpdesk id is below 1.
            if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
                entityLists.add("site");
                entityLists.add("department");
                for (Entity entity : customConfigurations) {
                    if (((SDModule) entity).getHelpdeskId() < 1L) {
                        entityLists.add(entity.getName());
                    }
                }
            }
            if (!MDHThreadLocal.isESMDirectory()) {
                // Outside ESM, configurations the user has scope for are dropped from this
                // candidate list. Only configurations without scope end up excluded.
                customConfigurations.removeIf(entity1 -> TranslationUtil.getInstance().userHasScope(apiRequest, entity1));
                if (!customConfigurations.isEmpty()) {
                    for (Entity ent : customConfigurations) {
                        entityLists.add(ent.getName());
                    }
                }
            }
            // An ENTITY condition on the "_option" text is ANDed with a condition against the
            // assembled exclusion list, and the parent's modifications are then applied on top.
            Criteria criteria = new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), "_option", 23);
            criteria = criteria.and(new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), entityLists.toArray(new String[0]), 9));
            query.setCriteria(criteria);
        }
        query = super.modifyListQuery(input, query, apiRequest);
        return query;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // Replaces the localized entity's internal name with its display value, prefixed by the
        // module's display value when present. For example, module "Problem" and entity
        // "Additional Field" give "Problem Additional Field". Unknown entity names are left as
        // they are.
        JSONObject localizationJson = historyJson.optJSONObject("localization");
        if (localizationJson != null) {
            String translatedEntityName = localizationJson.getString("name");
            if (Entity.getByName(translatedEntityName) != null) {
                String displayValue = Entity.getByName(translatedEntityName).getDisplayValue();
                if (localizationJson.has("module")) {
                    displayValue = Entity.getByName(localizationJson.getString("module")).getDisplayValue() + " " + displayValue;
                }
                localizationJson.put("name", displayValue);
            }
        }
        // The diff array is read from the incoming JSON before the parent transforms it. The
        // filtered array is then put back into the returned object.
        JSONArray diffObjects = historyJson.has("diff") ? historyJson.getJSONArray("diff") : null;
        JSONObject returnJson = super.transformHistoryJson(historyJson, historyRowData);
        if (diffObjects == null) {
            return returnJson;
        }
        if ((historyJson.getString("operation").equals("add"))) {
            // For "add" entries, the diff about the "localization" field itself is dropped. The
            // iterator's own remove is used so deleting while looping is allowed.
            Iterator<Object> iterator = diffObjects.iterator();
            while (iterator.hasNext()) {
                JSONObject diffObject = (JSONObject) iterator.next();
                if (diffObject.getJSONObject("field").getString("name").equals("localization")) {
                    iterator.remove();
                }
            }
            returnJson.put("diff", diffObjects);
        }
        for (Object json : diffObjects) {
            JSONObject fdObj = ((JSONObject) json).getJSONObject("field");
            // Fields without a display name are taken as language codes and labelled with that
            // language's selected display name.
            if (fdObj.has("name") && !fdObj.has("display_name")) {
                String displayName = ServiceDeskUtil.getInstance().getSelectedLanguages().get(fdObj.getString("name")).toString();
                fdObj.put("display_name", displayName);
            }
        }
        return returnJson;
    }

    @Override
    protected String getTransformedNameFieldValueForHistory(Row row, String entityName) {
        Entity localizedEntity = Entity.getByName(entityName);
        String displayValue;
        if(canBeExclude(entityName)) {
            return null;
        }
        if (row.getString("MODULE") != null) {
            displayValue = Entity.getByName(row.getString("MODULE")).getDisplayValue() + " " + localizedEntity.getDisplayValue();
        } else {
            displayValue = localizedEntity != null ? localizedEntity.getDisplayValue() : entityName;
        }
        return displayValue;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffs = new ArrayList<>();
        // Excluded entities record no history at all; an empty diff list is returned without
        // calling the parent.
        if(canBeExclude(newBean.getString("name"))) {
            return fieldDiffs;
        }
        fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // On add, each language entry in udf_fields becomes one AdminAuditHistoryDiff row with
        // only a current value. The row is tied to the HISTORYID of the first AdminAuditHistory
        // row, which the parent call has to have added to newdo.
        if (operation.equals("add")) {
            Row historyRow = newdo.getFirstRow("AdminAuditHistory");
            JSONObject udfFields = newBean.getJSONObject("udf_fields");
            for (Map.Entry<String, Object> languageKey : udfFields.toMap().entrySet()) {
                Row row = new Row("AdminAuditHistoryDiff");
                row.set("HISTORYID", historyRow.get("HISTORYID"));
                row.set("COLUMNNAME", languageKey.getKey());
                row.set("CURRENT_VALUE", languageKey.getValue());
                newdo.addRow(row);
            }
        }
        return fieldDiffs;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria returnCriteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
            // In a non-ESM MDH setup, history is further limited by a HELPDESKID condition with a
            // null value, merged with the parent's criteria.
            returnCriteria = APIFrameworkUtil.mergeCriteria(returnCriteria, new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, 1));
        }
        return returnCriteria;
    }

    @Override
    protected Criteria getCriteriaForHistoryRecords() {
        // Applies the same HELPDESKID restriction to TranslationDetails records when history is
        // gathered.
        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
            return new Criteria(Column.getColumn("TranslationDetails", "HELPDESKID"), null, 1);
        }
        return super.getCriteriaForHistoryRecords();
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // Raw status codes are shown as labels in history, e.g. "admin" becomes "Only to Admin"
        // here but "Admin" in the status report. Values not in the map pass through unchanged.
        HashMap<String, String> statusMap = new HashMap<>();
        statusMap.put("draft", "Draft");
        statusMap.put("admin", "Only to Admin");
        statusMap.put("published", "Published");
        statusMap.put("outdated", "Outdated");
        JSONObject returnObject = super.transformHistoryDiffJson(histDiff);
        Object curVal = returnObject.get("current_value");
        Object oldVal = returnObject.get("previous_value");
        if (statusMap.containsKey(curVal)) {
            returnObject.put("current_value", statusMap.get(curVal));
        }
        if (statusMap.containsKey(oldVal)) {
            returnObject.put("previous_value", statusMap.get(oldVal));
        }
        return returnObject;
    }

    /**
     * True for subcategory and item, and for any entity that descends from "option". The list and
     * history code above use it to hide these entities.
     */
    public boolean canBeExclude(String entityName) {
        List<String> excludeList = new ArrayList<>();
        excludeList.add("subcategory");
        excludeList.add("item");
        return excludeList.contains(entityName) || Entity.getByName(entityName).isDescendantOf(Entity.getByName("option"));
    }
}
