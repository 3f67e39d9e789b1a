/*
 * Post-processes the JSON built for API responses before it is returned. For outside callers it
 * fills display values into criteria fields, adds an image token when any HTML field has a value,
 * reshapes embedded attachments and appends reactions. It also gives every media object, direct,
 * nested or in a collection, a "content-url" built from the request path or navigation info. For
 * report lists, initListRendering runs one query per mapping table, stores referred ids per record
 * as a request transient value, and transformEntityJSON later turns those ids into partial data,
 * so the list step must come before the per-record step.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.ReactionUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default transformer for entities; subclasses can change how criteria entities are found, how
 * unmatched refer ids are shown, how criteria display names are built and how report collection
 * data is queried and loaded.
 */
public class DefaultEntityTransformer extends EntityTransformer {

    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityTransformer.class.getName());
    /**
     * Maps a referred entity's name to the fields inside it that hold a media object.
     * putInJSONObject reads it to add a content-url to images nested one level down, such as a
     * technician's profile picture.
     */
    private static final Map<String, List<String>> ENTITY_VS_IMG_FIELDS = new HashMap<String, List<String>>();

    static {
        ENTITY_VS_IMG_FIELDS.put("user", Arrays.asList("profile_pic"));
        ENTITY_VS_IMG_FIELDS.put("orguser", Arrays.asList("profile_pic"));
        ENTITY_VS_IMG_FIELDS.put("technician", Arrays.asList("profile_pic"));
        ENTITY_VS_IMG_FIELDS.put("space_amenity", Arrays.asList("icon_name"));
        ENTITY_VS_IMG_FIELDS.put("product_type", Arrays.asList("icon_name"));
        ENTITY_VS_IMG_FIELDS.put("space_criticality", Arrays.asList("icon_name"));
        ENTITY_VS_IMG_FIELDS.put("room_layout", Arrays.asList("icon_name"));
        ENTITY_VS_IMG_FIELDS.put("module", Arrays.asList("icon"));
        ENTITY_VS_IMG_FIELDS.put("service_category", Arrays.asList("icon_name"));
    }

    public DefaultEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Metrics requests return the JSON untouched.
        if (apiRequest != null && "metrics".equals(apiRequest.convenienceOperationName)) {
            return;
        }
        if (apiRequest != null) {
            // Criteria display values and the base transformation run only for outside requests;
            // internal calls keep the raw stored values.
            if (!apiRequest.isInternalReq) {
                List<Field> criteriaFields = EntityFields.getFieldsByType(this.entity, FieldType.CRITERIA);
                criteriaFields.forEach(field -> transformCriteriaField(field, entityJSON));
                super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
            }

            boolean isGetList = apiRequest.authInfo != null ? apiRequest.authInfo.isGetList : false;

            // An image token is added for outside, non-import, non-list requests, or for list
            // requests whose include list names "image_token".
            if (((!apiRequest.requestPolicy.isImport) && !apiRequest.isInternalReq && !isGetList) || (isGetList && apiRequest.inputData != null && apiRequest.inputData.getInclude() != null && apiRequest.inputData.getInclude().contains("image_token"))) {

                List<Field> htmlFields = null;
                String templateEntityName = null;
                // Template entities have no HTML fields of their own, so the HTML fields come from
                // the entity the template is built for.
                if (this.entity.isDescendantOf(Entity.getByName("template"))) {
                    templateEntityName = ((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate();
                    htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName));
                } else {
                    htmlFields = EntityFields.getHtmlFields(this.entity);
                }
                if (!htmlFields.isEmpty()) {
                    boolean hasHtmlFieldValue = false;
                    for (Field field : htmlFields) {
                        if (entityJSON.has(field) && !entityJSON.isNull(field)) {
                            hasHtmlFieldValue = true;
                            break;
                        }
                    }
                    // The token is generated once per record, and only when at least one HTML
                    // field is present and not null.
                    if (hasHtmlFieldValue) {
                        entityJSON.put("image_token", ((DefaultEntityHandler) this.entity.getHandlerInstance()).generateImageToken(this.entity.getName(), entityJSON.getId(), apiRequest, false));
                    }
                }
            }
        }

        // For report lists with chosen fields, the ids gathered by initListRendering are turned
        // into partial data of the referred entity.
        if (apiRequest != null && apiRequest.requestPolicy.fromReport && listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().isEmpty()) {
            Map<Field, Map<Long, ArrayList<Long>>> value = (Map<Field, Map<Long, ArrayList<Long>>>) apiRequest.getTransientValue("COLLECTION_FIELD_VALUES_FOR_REPORT");
            if (value != null) {
                for (Map.Entry<Field, Map<Long, ArrayList<Long>>> entry : value.entrySet()) {
                    Field field = entry.getKey();
                    Map<Long, ArrayList<Long>> idVsReferId = entry.getValue();
                    // A record with no stored ids gets an empty array for that field. A record
                    // with ids but an uncached referred entity keeps its current value, since the
                    // lookup then returns null.
                    if (idVsReferId != null && idVsReferId.containsKey(entityJSON.getId())) {
                        ArrayList<Long> refIds = idVsReferId.get(entityJSON.getId());
                        JSONArray array = getPartialDataForCollectionFieldsForReports(field.getRefEntity(), refIds);
                        if (array != null) {
                            entityJSON.put(field, array);
                        }
                    } else {
                        entityJSON.put(field, new JSONArray());
                    }
                }
            }
        }

        // Only embedded attachments are reshaped here: refer fields and refer UDF fields pointing
        // at "attachment" that are not standalone CRUD.
        if (apiRequest != null && !apiRequest.isInternalReq) {
            List<Field> attachmentReferFields = null;
            List<Field> referEntityField = new ArrayList<Field>(EntityFields.getRefEntityFields(this.entity));
            referEntityField.addAll(UDFValueHandler.getReferEntityUDFFields(this.entity));
            attachmentReferFields = referEntityField.stream().filter(field -> !field.isStandaloneCRUD() && "attachment".equals(field.getRefEntityName())).collect(Collectors.toList());
            for (Field field : attachmentReferFields) {
                if (!entityJSON.isNull(field)) {
                    JSONArray jsonArray;
                    // A single attachment is wrapped in a one-element array so both shapes share
                    // the same loop.
                    if (field.isCollection()) {
                        jsonArray = entityJSON.getJSONArray(field);
                    } else {
                        jsonArray = new JSONArray();
                        jsonArray.put(entityJSON.getEntityBeanObject(field));
                    }
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        // Each attachment gets navigation info rooted at this record and field, so
                        // its URLs point under the parent record.
                        AttachmentAPIUtil.getTransformedResponse((EntityBeanObject) jsonArray.getJSONObject(i), new NavigationInfo(this.entity, entityJSON.getId(), field, apiRequest.navigationInfo), field);
                    }
                }
            }
        }
        // Reactions are appended only where ReactionUtil allows them for this entity, navigation
        // and request.
        if (ReactionUtil.getInstance().isReactionSupportedForEntity(this.entity, navInfo, apiRequest)) {
            Field reactionField = EntityFields.getFieldByName(this.entity, "reactions");
            ReactionUtil.getInstance().appendReactions(reactionField, entityJSON, apiRequest);
        }
    }

    /**
     * Adds display values to one criteria field, stored either as a single criteria object or as
     * an array of them. Any failure is logged at info level and swallowed, so a bad criteria never
     * fails the whole response.
     */
    private void transformCriteriaField(Field field, EntityBeanObject entityJSON) {
        try {
            Entity referredEntity = getEntityForCriteriaTransformation(field, entityJSON);
            Object fieldVal = entityJSON.get(field.getName());
            if (fieldVal instanceof JSONArray) {
                JSONArray criteriaArray = (JSONArray) fieldVal;
                for (Object criteria : criteriaArray) {
                    JSONObject criteriaJSON = (JSONObject) criteria;
                    getTransformedCriteriaValue(criteriaJSON.getString("field"), criteriaJSON, referredEntity);
                }
            } else if (fieldVal instanceof JSONObject) {
                JSONObject criteriaJSON = (JSONObject) fieldVal;
                getTransformedCriteriaValue(criteriaJSON.getString("field"), criteriaJSON, referredEntity);
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    /**
     * Finds the entity whose fields the criteria paths are resolved against, as the entity handler
     * reports it for this record. Subclasses can override this to resolve the entity another way.
     */
    protected Entity getEntityForCriteriaTransformation(Field field, EntityBeanObject entityJSON) throws SDPAPIException {
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        Entity referredEntity = handler.getRefferedEntity(entityJSON);
        return referredEntity;
    }

    /**
     * Resolves fieldString into a chain of fields, writes a "display_value" for the path, recurses
     * into "children", and then rewrites the criteria values: epoch dates become date objects,
     * placeholders become display JSON, and numeric refer ids become full refer objects. Errors
     * are logged and swallowed.
     */
    public void getTransformedCriteriaValue(String fieldString, JSONObject criteriaJSON, Entity referredEntity) {

        try {
            List<Field> fields = SDPAPIUtil.parseFieldsFromXPath(referredEntity, fieldString);
            // The last field in the path is the one whose type decides how values are handled; an
            // empty path leaves the criteria unchanged.
            Field field = fields.size() > 0 ? fields.get(fields.size() - 1) : null;
            if (field == null) {
                return;
            }

            // The first field's entity supplies the transformer, so a subclass of that entity can
            // give its own display name for the whole path.
            final EntityTransformer transformer = fields.get(0).getEntity().getTransformer();

            if(transformer instanceof DefaultEntityTransformer){
                criteriaJSON.put("display_value", ((DefaultEntityTransformer)transformer).getDisplayNameForCriteriaField(fieldString, criteriaJSON, fields));
            } else{
                criteriaJSON.put("display_value", getDisplayNameForCriteriaField(fieldString, criteriaJSON, fields));
            }
            Object valueObject = RuleParser.getValueFromRule(criteriaJSON);

            // Children are handled before the null-value check, so nested criteria get display
            // values even when the parent has no value.
            if (criteriaJSON.has("children")) {
                criteriaJSON.getJSONArray("children").forEach(childCriteria -> {
                    JSONObject childCriteriaJSON = (JSONObject) childCriteria;
                    getTransformedCriteriaValue(childCriteriaJSON.getString("field"), (JSONObject) childCriteria, referredEntity);
                });
            }

            if (valueObject == null) {
                return;
            }
            if ((field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME)) && valueObject instanceof JSONArray) {
                // Convert epoch values of date criteria into date objects
                final JSONArray valuesArray = (JSONArray) valueObject;
                final String condition = criteriaJSON.getString("condition");
                // Range conditions hold a start and an end; both are converted only when exactly
                // two values are present, DATE fields to date objects and DATETIME fields to
                // date-time objects.
                if (condition.equalsIgnoreCase("between") || condition.equalsIgnoreCase("not between") || condition.equalsIgnoreCase("on") || condition.equalsIgnoreCase("not on")) {
                    if (valuesArray.length() == 2) {
                        final Long startingTime = valuesArray.getLong(0);
                        final Long endingTime = valuesArray.getLong(1);
                        JSONUtil.clearJSONArray(valuesArray);
                        if (field.getFieldType().equals(FieldType.DATE)) {
                            valuesArray.put(SDPAPIUtil.getDateObject(startingTime));
                            valuesArray.put(SDPAPIUtil.getDateObject(endingTime));
                        } else {
                            valuesArray.put(SDPAPIUtil.getDateTimeObject(startingTime));
                            valuesArray.put(SDPAPIUtil.getDateTimeObject(endingTime));
                        }
                    }
                } else {
                    // Other conditions use only the first value. Unless it is a placeholder, the
                    // array is cleared and refilled with that one converted value, so any extra
                    // entries are dropped.
                    final String val = valuesArray.get(0).toString();
                    if (!PlaceHolderUtil.isPlaceholder(val)) {
                        JSONUtil.clearJSONArray(valuesArray);
                        valuesArray.put(SDPAPIUtil.getDateObject(Long.parseLong(val)));
                    }
                }
            }

            // Values may arrive as a JSONArray or as a string holding a JSON array; both are
            // handled entry by entry.
            if (valueObject instanceof JSONArray || JSONUtil.isJSONArrayString((String) valueObject)) {
                JSONArray valuesArray;
                if (valueObject instanceof JSONArray) {
                    valuesArray = (JSONArray) valueObject;
                } else {
                    valuesArray = new JSONArray((String) valueObject);
                }
                BidiMap<Integer, Object> referValues = new DualHashBidiMap();
                for (int i = 0; i < valuesArray.length(); i++) {
                    String value = valuesArray.get(i).toString();
                    if (PlaceHolderUtil.isPlaceholder(value)) {
                        valuesArray.put(i, PlaceHolderUtil.getDisplayJSON(value));
                    } else if (field.getFieldType().equals(FieldType.REFERED_FIELD)) {
                        Long referEntityId = null;
                        try {
                            referEntityId = Long.parseLong(value);
                            // A BidiMap keeps each id once, so if the same id appears at two
                            // indexes only the later index stays mapped.
                            referValues.put(i, referEntityId);
                        } catch (NumberFormatException e) {
                            valuesArray.put(i, new JSONObject(value));
                        }
                    }
                }
                if (!referValues.isEmpty()) {
                    // After the lookup each queued index holds either the fetched refer object or
                    // what transformReferEntityId returned for an id that was not found, and that
                    // result is written back at the same index.
                    transformReferEntityIds(fields, field, referValues);
                    referValues.forEach((k, v) -> {
                        valuesArray.put(k, v);
                    });
                }
            } else {
                String value = (String) valueObject;
                if (PlaceHolderUtil.isPlaceholder(value)) {
                    criteriaJSON.put("value", PlaceHolderUtil.getDisplayJSON(value));
                }
            }
        } catch (Exception e) {
            LOGGER.info("Exception occurred while transforming Criteria" + e.getMessage());
        }
    }

    /**
     * Replaces the queued ids in values with refer objects fetched through the allowed_values
     * convenience operation, in batches of up to 100 ids per call.
     */
    private void transformReferEntityIds(List<Field> fields, Field field, BidiMap<Integer, Object> values) throws Exception {
        // Number of batches, rounded up: 100 ids give 1, 101 give 2, 250 give 250/100 + 1 = 3.
        final int valuesLength = values.size() <= 100 ? 1 : (values.size() % 100 == 0 ? values.size() / 100 : (values.size() / 100) + 1);
        JSONArray valueArr = new JSONArray();
        List<Object> valuesList = new ArrayList();
        valuesList.addAll(values.values());
        for (int i = 0; i < valuesLength; i++) {
            List<Object> tempList = new ArrayList<>();
            // Batch i looks up map keys i*100 to i*100+99. Keys are array indexes, so indexes
            // without a queued id are skipped.
            for (int j = i * 100; j < i * 100 + 100; j++) {
                if (values.get(j) != null) {
                    tempList.add(values.get(j));
                }
            }
            // Each call searches the referred entity by id IN the batch, includes inactive values,
            // and asks for at most 100 rows, matching the batch size.
            final JSONObject defaultSearchRule = new JSONObject().put("field", "id").put("values", tempList).put("condition", Operation.Conditions.IN);
            final JSONObject input = new JSONObject().put("for", this.entity.getName()).put("include_inactive_value", true).put("list_info", new JSONObject().put("search_criteria", defaultSearchRule).put("row_count", 100));
            APIRequest req = SDPAPIUtil.invokeConvenienceOperation(field.getRefEntityName(), null, SDPAPIUtil.constructPath(fields), EntityOperation.GET, input, null, "allowed_values", null, true, true, false, true, null, false);
            if (valueArr.isEmpty()) {
                valueArr = (JSONArray) req.result.getResultJSON(EntityOperation.GET).getJSONArray(field.getName());
            } else {
                ((JSONArray) req.result.getResultJSON(EntityOperation.GET).getJSONArray(field.getName())).forEach(valueArr::put);
            }
        }

        valueArr.forEach(obj -> {
            // Each fetched object goes back to the index that held its id, found through the
            // reverse side of the BidiMap.
            values.put((Integer) values.getKey(((JSONObject) obj).getLong("id")), obj);
        });
        // Entries still holding a Long had no match and are passed to transformReferEntityId.
        values.forEach((k, v) -> {
            if (v instanceof Long) {
                values.put(k, transformReferEntityId((Long) v));
            }
        });

    }

    /**
     * Shows a refer id that the lookup did not return. The default keeps the bare id; subclasses
     * can return something else.
     */
    protected Object transformReferEntityId(Long referEntityId) {
        return referEntityId;
    }

    /**
     * Joins the localized display values of each field in the path with " > ". Fields Requester
     * then Department give "Requester > Department". The separator is added even for a field
     * without a display key, so such a field leaves an empty slot between separators.
     */
    protected String getDisplayNameForCriteriaField(String fieldString, JSONObject criteriaJSON, List<Field> fields) {
        StringBuilder displayName = new StringBuilder();
        for (Field field : fields) {
            if (displayName.length() > 0) {
                displayName.append(" > ");
            }
            if (field.getDisplayKey() != null) {
                displayName.append(SDPAPIUtil.getI18NString(field.getDisplayValue()));
            }
        }
        return displayName.toString();
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        super.putInJSONObject(entityJSON, field, value, listInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        Entity refEntity = field.getRefEntity();
        // When accessible portals are requested, the identifier field of the requested entity
        // switches the thread's helpdesk to that id's helpdesk and adds that portal's partial
        // data.
        if (!(MDHThreadLocal.getAdditionalInfo("get_accessible_portals") == null)) {
            if (apiRequest.entity.getName().equals(field.getEntity().getName()) && EntityFields.getIdentifierField(field.getEntity()).getName().equalsIgnoreCase(field.getName())) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getHelpdeskId(Long.valueOf(value.toString())));
                entityJSON.put("portal", ((PreDefaultEntityHandler) (Entity.getByName("portal").getHandlerInstance())).getPartialData(MDHThreadLocal.getHelpdesk()));
            }
        }
        if (refEntity != null && apiRequest != null && !apiRequest.requestPolicy.fromReport) {
            if (Entity.getByName("media").equals(refEntity)) {
                if(value != null && value != JSONObject.NULL) {
                    final EntityBeanObject mediaObj = entityJSON.getEntityBeanObject(field);
                    // Fields with a cache-control config get a cached content URL instead of one
                    // built from the request path.
                    if(InlineImageUtil.getCacheControlConfig(field.getEntity().getName(), field.getName()) != null){
                        mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(field.getEntity().getPath(), entityJSON.getId(), mediaObj.getId()));
                    } else{
                        String contentUrl =  apiRequest.reqPath;
                        if (StringUtils.isEmpty(contentUrl)) {
                            contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                        }
                        // For allowed_values_for_fields requests that segment is removed, and the
                        // relationship field name plus this record's id are appended, so the URL
                        // points at the related record.
                        if (StringUtils.isNotEmpty(contentUrl) && contentUrl.contains("allowed_values_for_fields")) {
                            contentUrl = contentUrl.replace("/allowed_values_for_fields", "");
                            Field relationalField = EntityFields.getRelationshipField(apiRequest.entity, field.getEntity());
                            contentUrl += (isSlashNeeded(contentUrl) ? "/" : "") + relationalField.getName() + "/" + entityJSON.getId();
                        }
                        // The record id is added when the path does not already end with one: list
                        // requests other than allowed_values, or allowed_values without a
                        // parameter.
                        if ((apiRequest.entityId == null && !"allowed_values".equals(apiRequest.convenienceOperationName)) || ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.convenienceOperationParam == null)) {
                            contentUrl += (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId();
                        }
                        // With reqPath "/requests", no entityId, record 12 and media 34, the
                        // result is "/api/v3/requests/12/images/34".
                        contentUrl = "/api/v3" + contentUrl + (isSlashNeeded(contentUrl) ? "/images/" : "images/") + mediaObj.getId();
                        mediaObj.put("content-url", contentUrl);
                    }
                } else if(field.getDefaultValue() != null && !apiRequest.isInternalReq) {
                    constructDefaultMediaObj(entityJSON, field);
                }
            } else {
                if (value != null && value != JSONObject.NULL) { //Need not add content-url for null image entry
                    List<String> imageFields = ENTITY_VS_IMG_FIELDS.get(refEntity.getName());
                    if (imageFields != null) {
                        JSONArray jsonArray;
                        if (field.isCollection()) {
                            jsonArray = entityJSON.getJSONArray(field);
                        } else {
                            EntityBeanObject entityBeanObject = entityJSON.getEntityBeanObject(field);
                            jsonArray = new JSONArray();
                            if (entityBeanObject != null) {
                                jsonArray.put(entityBeanObject);
                            }
                        }
                        // A single referred object is wrapped in an array so single and collection
                        // fields share one loop; a missing bean gives an empty array.
                        for (int index = 0; index < jsonArray.length(); index++) {
                            EntityBeanObject valueBean = (EntityBeanObject) jsonArray.getJSONObject(index);
                            for (String imageField : imageFields) {
                                Field field1 = EntityFields.getFieldByName(refEntity, imageField);
                                JSONObject mediaObj = null;
                                // Only media objects that carry an id get a URL; an empty image
                                // falls back to the field's default, if it has one.
                                if (valueBean.has(field1) && !valueBean.isNull(field1)) {
                                    mediaObj = valueBean.optJSONObject(field1);
                                }
                                if (mediaObj != null && mediaObj.has("id")) {
                                    if(InlineImageUtil.getCacheControlConfig(field1.getEntity().getName(), field1.getName()) != null){
                                        mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(field1.getEntity().getPath(), valueBean.getId(), mediaObj.getLong("id")));
                                    } else{
                                        String contentUrl = apiRequest.reqPath;
                                        if (StringUtils.isEmpty(contentUrl)) {
                                            contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                                        }
                                        if (apiRequest.entityId == null) {
                                            contentUrl += (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId();
                                        }
                                        // With reqPath "/requests", no entityId, record 12, field
                                        // "technician", referred id 7 and media 9, this gives
                                        // "/api/v3/requests/12/technician/7/images/9".
                                        contentUrl = "/api/v3" + contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + field.getName() + "/" + valueBean.getId()
                                                + "/images/" + mediaObj.get("id");
                                        mediaObj.put("content-url", contentUrl);
                                    }
                                } else if(field1.getDefaultValue() != null && !apiRequest.isInternalReq) {
                                    constructDefaultMediaObj(valueBean, field1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && "media".equals(refEntity.getName())) {
            final EntityBeanObject mediaObj = entityJSON.getEntityBeanObject(currentField);
            // A null value with a default value, for an outside request, gets the placeholder
            // media object instead of a URL.
            if ((value == JSONObject.NULL || value == null) && (currentField.getDefaultValue() != null)  && !apiRequest.isInternalReq){
                constructDefaultMediaObj(entityJSON, currentField);
            }

            else if (value != null) { // if value is null, the image has not been set.
                if(InlineImageUtil.getCacheControlConfig(currentField.getEntity().getName(), currentField.getName()) != null){
                    mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(currentField.getEntity().getPath(), entityJSON.getId(), mediaObj.getId()));
                    return;
                }
                String contentUrl = apiRequest.reqPath;
                if (StringUtils.isEmpty(contentUrl)) {
                    contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                }
                if (StringUtils.isNotEmpty(contentUrl) && contentUrl.contains("allowed_values_for_fields")) {
                    // Here the bare segment name is removed, without its leading slash;
                    // isSlashNeeded then avoids doubling the slash.
                    contentUrl = contentUrl.replace("allowed_values_for_fields", "");
                }
                // When the media field belongs to a related entity, the relationship field name is
                // put into the path. With no relationship between the two entities no URL is
                // added.
                if (!apiRequest.entity.equals(currentField.getEntity())) {
                    Field relationshipField = EntityFields.getRelationshipField(apiRequest.entity, currentField.getEntity());
                    if (relationshipField == null) {
                        return;
                    }
                    String slash = isSlashNeeded(contentUrl) ? "/" : "";
                    contentUrl += slash + relationshipField.getName();
                }

                String slash = isSlashNeeded(contentUrl) ? "/" : "";
                // With reqPath "/requests", a related field named "tasks", record 12 and media 34,
                // this gives "/api/v3/requests/tasks/12/images/34".
                contentUrl = "/api/v3" + contentUrl + slash + entityJSON.getId() + "/images/" + mediaObj.getId();
                mediaObj.put("content-url", contentUrl);
            }
        }
    }

    @Override
    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        super.putInJSONArray(entityJSON, field, value, listInfo);
        if (field.getRefEntity() != null && "media".equals(field.getRefEntity().getName())) {
            final JSONArray mediaArray = new JSONArray();
            final APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest != null) {
                final JSONArray valueArray = entityJSON.optJSONArray(field);
                if (valueArray == null || valueArray.length() == 0) {
                    return;
                }
                // A cache-control config gives every item its cached URL, and the path-based URL
                // is skipped.
                if(InlineImageUtil.getCacheControlConfig(field.getEntity().getName(), field.getName()) != null){
                    for(int index = 0; index < valueArray.length(); index++){
                        final EntityBeanObject mediaObj = (EntityBeanObject) valueArray.getJSONObject(index);
                        mediaObj.put("content-url", InlineImageUtil.getInstance().getCacheContentURL(field.getEntity().getPath(), entityJSON.getId(), mediaObj.getId()));
                        mediaArray.put(mediaObj);
                    }
                    return;
                }
                String contentUrl =  apiRequest.reqPath;
                if (StringUtils.isEmpty(contentUrl)) {
                    contentUrl = getContentURLUsingNavigationInfo(apiRequest);
                }
                if ((apiRequest.entityId == null && !"allowed_values".equals(apiRequest.convenienceOperationName)) || ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.convenienceOperationParam == null)) {
                    contentUrl += (isSlashNeeded(contentUrl) ? "/" : "") + entityJSON.getId();
                }
                // The shared prefix ends in "images/", so each item only appends its own id:
                // "/requests/12" gives "/api/v3/requests/12/images/34" for media 34.
                contentUrl += (isSlashNeeded(contentUrl) ? "/" : "") + "images/";
                for(int index = 0; index < valueArray.length(); index++) {
                    final EntityBeanObject mediaObj = (EntityBeanObject) valueArray.getJSONObject(index);
                    mediaObj.put("content-url", "/api/v3" + contentUrl + mediaObj.getId());
                    mediaArray.put(mediaObj);
                }
            }
        }
    }

    /**
     * Replaces the field value with a new media bean whose content-url is "/images/" followed by
     * the field's default value.
     */
    private void constructDefaultMediaObj(EntityBeanObject entityJSON, Field field) throws Exception {
        EntityBeanObject mediaObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        mediaObj.put("content-url", "/images/"+field.getDefaultValue());
        entityJSON.put(field, mediaObj);
    }

    /**
     * True only for a non-empty path that does not end with "/": "/requests/5" gives true, while
     * "/requests/" and "" give false.
     */
    protected boolean isSlashNeeded(String contentUrl) {
        return StringUtils.isNotEmpty(contentUrl) && ((contentUrl.lastIndexOf("/") + 1 != contentUrl.length()));
    }

    /**
     * Rebuilds the request path from navigation info when reqPath is empty. For attachment
     * requests the parent's refer field name is appended, so image URLs sit under that field.
     */
    private String getContentURLUsingNavigationInfo(APIRequest apiRequest) {
        String contentUrl = SDPAPIUtil.constructPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId, "", "", false);
        if (apiRequest.entity.getName().equals("attachment")) {
            contentUrl = contentUrl + (isSlashNeeded(contentUrl) ? "/" : "") + apiRequest.navigationInfo.getRefField().getName();
        }
        return contentUrl;
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        ArrayList<Long> ids = new ArrayList<>(resultObj.keySet());
        // remove on an int literal drops the list's first element by position, not a key equal to
        // zero.
        ids.remove(0);
        if (apiRequest.requestPolicy.fromReport && listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().isEmpty() && !ids.isEmpty()) {
            HashMap<String, Map<String, Field>> mappingTableVsFields = new HashMap<String, Map<String, Field>>();
            for (String name : listInfo.getRequiredFields()) {
                Field field = SDPAPIUtil.getFieldForXPath(this.entity, name);
                // Only embedded collection refer fields are gathered: standalone CRUD fields and
                // those whose refer entity is added "after" are left out.
                if (field != null && field.getRefEntity() != null && field.isCollection() && !field.isStandaloneCRUD() && !"after".equals(field.getAddRefEntity())) {
                    // Fields stored in the same table share one query, keyed by table name.
                    String key = field.getTableName();
                    if (!mappingTableVsFields.containsKey(key)) {
                        mappingTableVsFields.put(key, new HashMap<>());
                    }
                    mappingTableVsFields.get(key).put(field.getName(), field);
                }
            }
            if (mappingTableVsFields.isEmpty()) {
                return;
            }
            Map<Field, Map<Long, ArrayList<Long>>> valueMap = new HashMap<Field, Map<Long, ArrayList<Long>>>();
            for (Map.Entry<String, Map<String, Field>> entry : mappingTableVsFields.entrySet()) {
                Map<String, Field> fieldNameVsField = entry.getValue();
                List<Field> fields = new ArrayList<Field>(entry.getValue().values());
                String tableName = entry.getKey();
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                String referColName = constructQueryAndReturnReferringColumn(query, tableName, fields, ids);
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                // Each field of the table gets a map up front, so a field with no rows still
                // yields empty arrays later.
                fields.forEach(f -> {
                    valueMap.put(f, new HashMap<Long, ArrayList<Long>>());
                });
                try (Stream<com.zoho.mickey.ds.Record> records = Records.query(query).stream()) {
                    records.forEach(record -> {
                        // Each record holds the referring column plus one column per field,
                        // aliased by field name, so the column name finds its field.
                        for (String fieldName : record.getColumnNames()) {
                            if (!fieldName.equals(referColName)) {
                                Long colValue = record.getLong(fieldName);
                                // Zero values are skipped, so no zero id is ever stored as a
                                // reference.
                                if (colValue == 0) {
                                    continue;
                                }
                                Long refColValue = record.getLong(referColName);
                                Field field = fieldNameVsField.get(fieldName);
                                Map<Long, ArrayList<Long>> colvsid = valueMap.get(field);
                                // Ids are gathered per owning record: rows (12, 5) and (12, 8) for
                                // one field give 12 → [5, 8].
                                if (!colvsid.containsKey(refColValue)) {
                                    valueMap.get(field).put(refColValue, new ArrayList<Long>(Arrays.asList(colValue)));
                                } else {
                                    colvsid.get(refColValue).add(colValue);
                                    valueMap.put(field, colvsid);
                                }
                            }
                        }
                    });
                }
            }
            apiRequest.setTransientValue("COLLECTION_FIELD_VALUES_FOR_REPORT", valueMap);
        }
    }

    /**
     * Adds the referring column and each field's column, aliased by the field name, to the query,
     * and limits rows to the given ids. The referring column is taken from the first field, so all
     * fields in the list must share a table. The column name is returned so the caller can tell it
     * apart from the field columns.
     */
    protected String constructQueryAndReturnReferringColumn(SelectQuery sql, String tableName, List<Field> fields, List<Long> ids) throws Exception {
        String refColumnName = ((PreDefaultEntityHandler) this.entity.getHandlerInstance()).getReferringColumnName(fields.get(0));
        sql.addSelectColumn(Column.getColumn(tableName, refColumnName));
        for (Field f : fields) {
            sql.addSelectColumn(Column.getColumn(tableName, f.getColumnName(), f.getName()));
        }
        sql.setCriteria(new Criteria(Column.getColumn(tableName, refColumnName), ids.toArray(), 8));
        return refColumnName;
    }

    /**
     * Returns partial data for the given ids only when the referred entity's data is cached, and
     * null otherwise, which makes the caller keep the field's current value.
     */
    protected JSONArray getPartialDataForCollectionFieldsForReports(Entity refEntity, List<Long> ids) throws Exception {
        if (APIFrameworkUtil.isEntityDataCached(refEntity)) {
            return APIFrameworkUtil.getRefEntityPartialData(refEntity, ids.toArray(new Long[ids.size()]));
        }
        return null;
    }
}
