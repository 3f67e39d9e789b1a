/*
 * Builds the JAXB-mapped JSON templates that describe which keys an entity's request payloads may
 * carry in the security configuration. getNewJSONTemplate produces the "<entity>_base" template
 * from the entity's top-level fields. getGroupHolderTemplate adds one "<entity>_<holder>_template"
 * per grouped field set, and getSubTemplate narrows the base keys to an "<entity>_unique"
 * template. The wrapper methods add outer keys that point at these templates by name. Keys refer
 * to other templates only through name strings, so the naming formats here and in
 * getKeyForChildField must stay in step; getBaseTemplateWrapper also reads the operations already
 * stored in SecurityGen.ENTITY_OPERATIONS for the entity.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jsontemplate")
@XmlAccessorType(XmlAccessType.FIELD)
public class JSONTemplate {
    static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");
    @XmlAttribute
    String name;
    @XmlAttribute(name="disable-extra-key")
    String disableExtraKey = SecuritySettings.getDefaultConfig("disable_extra_key");
    @XmlElement(name="key")
    ArrayList<Key> keys = new ArrayList<Key>();

    public JSONTemplate(){
    }

    /**
     * Shares the source's key list instead of copying it, so adding a key to either template
     * changes both; disable-extra-key keeps this instance's own default.
     */
    public JSONTemplate(JSONTemplate template) {
        this.name = template.getName();
        this.keys = template.getKeys();
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public ArrayList<Key> getKeys() {
        return keys;
    }
    public void setKeys(ArrayList<Key> keys) {
        this.keys = keys;
    }
    public void addKeys(ArrayList<Key> keys){
        this.keys.addAll(keys);
    }
    public void addKey(Key key){
        if(key == null)
            return;
        this.keys.add(key);
    }

    public static JSONTemplate getNewJSONTemplate(Entity entity) throws Exception{
        JSONTemplate template = new JSONTemplate();
        List<Field> entityFields = EntityFields.getFields(entity);
        boolean hasHTMLField = false;
        // Only top-level fields (no group) that are not internal become keys here; grouped fields
        // go into the holder templates built by getGroupHolderTemplate.
        for(Field field : entityFields){
            if(field.getGroup() == null && !field.isInternal()){
                Key key = null;
                if(field.isGroupHolder()){
                    // When the holder has security attributes, the key takes its type and template
                    // from them; otherwise it points at "<entity>_<field>_template", the name
                    // getGroupHolderTemplate gives the template it builds for this holder.
                    if(field.getSecurityAttr() != null && field.getSecurityAttr().optString("template") != null && field.getSecurityAttr().optString("type") != null) {
                        key = Key.getNewKey(field.getName(), field.getSecurityAttr().getString("type"), field.getSecurityAttr().getString("template"), null);
                    }
                    else{
                        key = Key.getNewKey(field.getName(), "JSONObject", entity.getName() + "_" + field.getName() + "_template", null);
                    }
                }
                else if(field.getRefEntity() != null){
                    // Reference fields point at the child entity's unique or base template; the
                    // field is attached so getSubTemplate can later test it for uniqueness.
                    key = getKeyForChildField(entity, field.getRefEntity(), field);
                    key.setField(field);
                }
                else if(field.isImage()){
                    // Image fields point at "image_template", as an array for collections, with
                    // max length "-1" and max occurrences "1", which setMaxOccurrences leaves
                    // unset.
                    if(field.isCollection())
                        key = Key.getNewKey(field.getName(),"JSONArray", "image_template", null, "-1", "1");
                    else
                        key = Key.getNewKey(field.getName(),"JSONObject", "image_template", null, "-1", "1");
                    key.setField(field);
                }
                else
                    key = Key.getKeyForField(field);
                template.addKey(key);
                if(field.isHtml())
                    hasHTMLField = true;
            }
        }
        // However many HTML fields exist, one "images" object key using "inline_img_template" is
        // added after all field keys.
        if(hasHTMLField){
            template.addKey(Key.getNewKey("images", "JSONObject", "inline_img_template", null, "-1", "1"));
        }
        template.setName(entity.getName()+"_"+"base");
        return template;
    }

    /**
     * Returns null, not an empty list, when the entity has no grouped fields, so callers must
     * check before iterating.
     */
    public static List<JSONTemplate> getGroupHolderTemplate(Entity entity) throws Exception{
        List<JSONTemplate> groupHolderTemplates = null;
        Map<String, ArrayList<Field>> groupHolderMap = EntityFields.getGroupFieldsWithGroupName(entity);
        if(!groupHolderMap.isEmpty()) {
            groupHolderTemplates = new ArrayList<JSONTemplate>();
            for (Map.Entry<String, ArrayList<Field>> entry : groupHolderMap.entrySet()) {
                Field groupHolderField = EntityFields.getFieldByName(entity, entry.getKey());
                // Holders with no member fields, or whose security attributes name their own
                // template, are skipped; in that case getNewJSONTemplate points the holder key at
                // the named template instead.
                if(entry.getValue() == null || entry.getValue().isEmpty() || (groupHolderField.getSecurityAttr() != null && groupHolderField.getSecurityAttr().optString("template") != null))
                    continue;
                JSONTemplate jsonTemplate = new JSONTemplate();
                jsonTemplate.setName(entity.getName() + "_" + entry.getKey() + "_" + "template");
                List<Field> fields = entry.getValue();
                for(Field field: fields){
                    if(field.isInternal())
                        continue;
                    // Member reference fields become child keys; unlike the base template, the
                    // key's field link is not set here.
                    if(field.getRefEntity() != null){
                        jsonTemplate.addKey(getKeyForChildField(entity, field.getRefEntity(), field));
                        continue;
                    }
                    Key key = Key.getKeyForField(field);
                    jsonTemplate.addKey(key);
                }
                groupHolderTemplates.add(jsonTemplate);
            }
        }
        return groupHolderTemplates;
    }

    public static JSONTemplate getSubTemplate(Entity entity, JSONTemplate baseTemplate) throws Exception{
        // Relation entities and entities without an identifier field get no unique template, and
        // null is returned.
        if(entity.isRelationEntity() || entity.getIdentifierField() == null){
            return null;
        }

        JSONTemplate subTemplate = new JSONTemplate();
        subTemplate.setName(entity.getName()+"_"+"unique");

        ArrayList<Key> keys = baseTemplate.getKeys();
        List<Field> combinedUniqueFields = entity.getCombinedUniqueFields();
        for(Key key : keys){
            Field field = key.getField();
            // A base key is copied when its field is unique, the identifier or partial, or when
            // its field is listed among the entity's combined unique fields.
            if(field != null && (field.isUnique() || field.isIdentifier() || field.isPartialField()) || (combinedUniqueFields != null && combinedUniqueFields.contains(field))){
                subTemplate.addKey(Key.getNewKey(key));
            }
        }
        // A unique template that would be empty or hold only an "id" key (compared ignoring case)
        // is dropped; e.g. an entity whose only unique-type field is "id" gets null.
        if(subTemplate.getKeys().isEmpty() || (subTemplate.getKeys().size() == 1 && subTemplate.getKeys().get(0).getName().equalsIgnoreCase("id"))){
            return null;
        }
        return subTemplate;
    }

    public static JSONTemplate getSubTemplateWrapper(Entity entity) throws Exception{
        JSONTemplate template = new JSONTemplate();
        template.setName(entity.getName()+"_"+"unique_wrapper");
        // The single key is named after the entity and refers to the "<entity>_unique" template by
        // name.
        Key key = Key.getNewKey(entity.getName(), "JSONObject", entity.getName()+"_"+"unique", null).setMaxOccurrences("1");
        template.addKey(key);
        return template;
    }

    public static JSONTemplate getBaseTemplateWrapper(Entity entity, JSONTemplate baseTemplate) throws Exception{
        JSONTemplate template = new JSONTemplate();
        // The wrapper is named after the entity itself, while its keys point at the base template
        // by that template's name.
        template.setName(entity.getName());

        List<String> paths = entity.getPaths();
        ArrayList<String> keyNames = new ArrayList<String>();
        String inputTemplateType = "JSONObject";
        // Settings entities that have a settings name accept an array of base objects instead of a
        // single object.
        if(Entity.EntityType.SETTINGS == entity.getEntityType()){
            SettingsEntity settingsEntity = (SettingsEntity)entity;
            if(settingsEntity.getSettingsName() != null){
                inputTemplateType = "JSONArray";
            }
        }
        if(paths != null && !paths.isEmpty()) {
            for (String path : paths) {
                // Only the first segment of each path is used, converted to its singular form, as
                // a key name; e.g. path "a/b/c" yields a key from "a". Each is an object key of
                // max length "-1" with max occurrences left unset.
                StringTokenizer tokens = new StringTokenizer(path, "/");
                if(tokens.hasMoreTokens()){
                    String token = tokens.nextToken();
                    String keyName = APIFrameworkUtil.getConvertedSingularName(token);
                    template.addKey(Key.getNewKey(keyName, inputTemplateType, baseTemplate.getName(), null, "-1", "1").setMaxOccurrences("1"));
                    keyNames.add(keyName);
                }
            }
        }
        else{
            // Without paths the entity name itself becomes the only wrapper key.
            template.addKey(Key.getNewKey(entity.getName(), inputTemplateType, baseTemplate.getName(), null, "-1", "1").setMaxOccurrences("1"));
            keyNames.add(entity.getName());
        }

        ArrayList<SecurityOperation> parentOperations = SecurityGen.ENTITY_OPERATIONS.get(entity.getName());
        List<URL> bulkOperationURLs = new ArrayList<URL>();
        List<URL> addOrEditOperationURLs = new ArrayList<URL>();
        // Each add or edit operation using post or put overwrites addOrEditOperationURLs, so the
        // last one scanned wins unless a bulk match ends the loop. The first bulk match also
        // supplies bulkOperationURLs and stops the scan, but for a relation entity a bulk edit
        // stops it without setting them.
        for(SecurityOperation op : parentOperations){
            if((op.getName().equalsIgnoreCase("add") || op.getName().equalsIgnoreCase("edit")) && (op.getMethod().equals("post") || op.getMethod().equals("put"))){
                addOrEditOperationURLs = op.getURLs();
                if(!op.isBulk())
                    continue;
                if(entity.isRelationEntity() && op.getName().equalsIgnoreCase("add")){
                    bulkOperationURLs = op.getURLs();
                }
                else if(!entity.isRelationEntity()){
                    bulkOperationURLs = op.getURLs();
                }
                break;
            }
        }
        // With neither list filled the wrapper keeps only the path-derived keys.
        if(bulkOperationURLs.isEmpty() && addOrEditOperationURLs.isEmpty()){
            return template;
        }
        for(URL url : bulkOperationURLs){
            String path = new String(url.getPath());
            // The literal "(\d+)" text in the URL pattern is replaced with digits and
            // "${portalurl}" is removed so EntityLocator can parse the path.
            path = path.replaceAll("\\(\\\\d\\+\\)", "111111111");
            if("uploads".equals(url.getOperationName())){
                continue;
            }
            try {
                path = path.replaceAll("\\$\\{portalurl\\}", "");
                URIParseResult uriResult = EntityLocator.getURIParseResult(path);
                NavigationInfo navInfo = uriResult.navigationInfo;
                String name = APIFrameworkUtil.getPluralName(navInfo, entity, uriResult.firstTokenInPath);
                // Bulk URLs add one plural-named array key per distinct name; keyNames stops a
                // name already added from a path or earlier URL being added twice. Parse failures
                // are logged only at FINE, so a bad URL adds no key.
                if(!keyNames.contains(name)){
                    Key key = Key.getNewKey(name, "JSONArray", baseTemplate.getName(), null);
                    key.setMaxOccurrences("1");
                    template.addKey(key);
                    keyNames.add(name);
                }
            }
            catch (Exception ex){
                LOGGER.log(Level.FINE, "Exception while adding keys to JSONTemplate for bulk operations", ex);
            }
        }

        // Add/edit URLs add singular-named object keys; because bulk keys are added first, a name
        // produced by both stays an array key.
        for(URL url : addOrEditOperationURLs){
            String path = new String(url.getPath());
            path = path.replaceAll("\\(\\\\d\\+\\)", "111111111");
            if("uploads".equals(url.getOperationName())){
                continue;
            }
            try {
                path = path.replaceAll("\\$\\{portalurl\\}", "");
                URIParseResult uriResult = EntityLocator.getURIParseResult(path);
                NavigationInfo navInfo = uriResult.navigationInfo;
                String name = APIFrameworkUtil.getSingularName(navInfo, entity, uriResult.firstTokenInPath);
                if(!keyNames.contains(name)){
                    template.addKey(Key.getNewKey(name, "JSONObject", baseTemplate.getName(), null, "-1", "1").setMaxOccurrences("1"));
                    keyNames.add(name);
                }
            }
            catch (Exception ex){
                LOGGER.log(Level.FINE, "Exception while adding keys to JSONTemplate", ex);
            }
        }
        return template;
    }

    public static Key getKeyForChildField(Entity parentEntity, Entity childEntity, Field relField) throws Exception{
        String templateName = null;

        // The child key points at "<child>_unique" when add-ref-entity is not enabled on the
        // relation field and the child is not a relation entity, otherwise at "<child>_base";
        // these match the names set by getSubTemplate and getNewJSONTemplate.
        if(!relField.isAddRefEntityEnabled() && !childEntity.isRelationEntity()){
            templateName = childEntity.getName() + "_" + "unique";
        }
        else{
            templateName = childEntity.getName() + "_" + "base";
        }

        String keyName = relField.getName();
        String keyType = null;
        if(relField.isCollection()){
            keyType = "JSONArray";
        }
        else{
            keyType = "JSONObject";
        }
        Key key = Key.getNewKey(keyName, keyType, templateName, null);
        // Security attributes on the relation field may still override type, template and limits,
        // and handleCustomAttrs throws if a container type ends up without a template.
        Key.handleCustomAttrs(key, relField);
        return key;
    }

    public static void addChildTemplates(Entity entity, JSONTemplate baseTemplate) throws Exception{
        // Appends a child key for each top-level, non-internal reference field, the same selection
        // getNewJSONTemplate uses; a null or empty field list leaves the template unchanged.
        List<Field> fields = EntityFields.getRefEntityFields(entity);
        if(fields == null || fields.isEmpty()){
            return;
        }
        for(Field field : fields){
            if(field.getGroup() == null && !field.isInternal()){
                Key childKey = getKeyForChildField(entity, field.getRefEntity(), field);
                baseTemplate.addKey(childKey);
            }
        }
    }
}
