/*
 * Describes one key of a JSON template as JAXB attributes: its name, value type, the template a
 * nested object or array must match, and the limits checked on it (regex, lengths, occurrences,
 * array size, XSS handling, secret and allow-invalid flags). getKeyForField derives these from an
 * entity field in layers: field values, then type handling in handleStringField or
 * handleBuiltInTypes, then security-attribute overrides in handleCustomAttrs, so later steps
 * overwrite earlier ones. Length limits are reconciled with the data dictionary column size in
 * getMaxLen. The occurrence setters drop "1" max and "0" min values so those attributes stay
 * absent from the output.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;

@XmlRootElement(name="url")
@XmlAccessorType(XmlAccessType.FIELD)
public class Key {
    private static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    @XmlAttribute
    String name;
    @XmlAttribute
    String template;
    @XmlAttribute
    String type;
    @XmlAttribute
    String regex;
    @XmlAttribute(name="max-len")
    String maxLen;
    @XmlAttribute(name="min-len")
    String minLen;
    @XmlAttribute
    String xss;

    @XmlAttribute(name="min-occurrences")
    String minOccurrences;
    @XmlAttribute(name="max-occurrences")
    String maxOccurrences;
    @XmlAttribute(name="array-size")
    String jsonArraySize;
    @XmlAttribute(name = "allow-invalid")
    String allowedInvalid = null;
    @XmlAttribute(name="secret")
    String secret;

    /**
     * Marked transient so JAXB does not map it; it links the key to its source field so
     * getSubTemplate can test uniqueness.
     */
    transient Field field;

    public Key(){
    }

    /**
     * Assigns attributes directly, so the occurrence and array-size setter rules are not
     * reapplied.
     */
    public Key(Key key){
        this.minOccurrences = key.getMinOccurrences();
        this.maxLen = key.getMaxLen();
        this.regex = key.getRegex();
        this.type = key.getType();
        this.template = key.getTemplateName();
        this.name = key.getName();
        this.maxOccurrences = key.getMaxOccurrences();
        this.xss = key.getXss();
        this.jsonArraySize = key.getJSONArraySize();
        this.allowedInvalid = key.getAllowedInvalid();
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getRegex() {
        return regex;
    }
    public void setRegex(String regex) {
        this.regex = regex;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
        // Changing the type away from JSONArray does not clear a size already set, and a later
        // setJSONArraySize still overrides the default.
        if(this.type != null && this.type.equals("JSONArray") && jsonArraySize == null){
            jsonArraySize = SecuritySettings.getDefaultConfig("json_array_size");
        }
    }
    public String getJSONArraySize(){
        return jsonArraySize;
    }
    public void setJSONArraySize(String size){
        jsonArraySize = size;
    }
    public String getTemplateName() {
        return template;
    }
    public void setTemplateName(String templateName){
        this.template = templateName;
    }
    public String getMaxOccurrences(){
        return this.maxOccurrences;
    }
    /**
     * A blank or "1" value also leaves any previous value in place rather than clearing it;
     * returning this lets calls chain after getNewKey.
     */
    public Key setMaxOccurrences(String maxOccurrences){
        // "1" is left unset
        if(maxOccurrences != null && !maxOccurrences.trim().isEmpty() && !"1".equals(maxOccurrences.trim()))
            this.maxOccurrences = maxOccurrences;
        return this;
    }
    public String getMinOccurrences(){
        return this.minOccurrences;
    }
    public void setMinOccurrences(String minOccurrences){
        // Like setMaxOccurrences, a null, blank or "0" value leaves the current value untouched.
        if(minOccurrences != null && !minOccurrences.trim().isEmpty() && !"0".equals(minOccurrences.trim()))
            this.minOccurrences = minOccurrences;
    }
    public String getMaxLen() {
        return maxLen;
    }
    public void setMaxLen(String maxLen) {
        this.maxLen = maxLen;
    }
    public String getMinLen() {
        return minLen;
    }
    private void setMinLen(String minLen) {
        this.minLen = minLen;
    }
    public String getXss() {
        return xss;
    }
    public void setXss(String xss) {
        this.xss = xss;
    }
    public Field getField(){
        return this.field;
    }
    public void setField(Field field){
        this.field = field;
    }
    public String getAllowedInvalid(){
        return allowedInvalid;
    }
    public void setAllowedInvalid(String allowedInvalidBoolean){
        this.allowedInvalid = allowedInvalidBoolean;
    }
    public String getSecret(){
        return secret;
    }
    public void setSecret(String secret){
        this.secret = secret;
    }

    public static Key getKeyForField(Field field) throws Exception{
        Key key = new Key();
        String name = field.getName();
        String type = field.getType();
        String regex = field.getRegex();
        String maxLen = field.getMaxLen();
        String minLen = field.getMinLen();
        key.setName(name);
        // Untyped fields get their own regex, or the settings default regex when they have none;
        // typed fields get their regex from the type handlers below.
        if(type == null && regex == null){
            key.setRegex(SecuritySettings.getDefaultConfig("regex"));
        }
        else if(type == null){
            key.setRegex(regex);
        }
        key.setMaxLen(maxLen);
        key.setMinLen(minLen);
        key.setMaxOccurrences("1");

        // Order matters: the type handlers run first and handleCustomAttrs last so security
        // attributes win. handleBuiltInTypes also overwrites the max length and regex set above,
        // clearing them to null for types that are not built in.
        if(type != null && (type.equalsIgnoreCase("string") || type.equalsIgnoreCase("html"))){
            handleStringField(key, field);
        }
        else if(type != null){
            handleBuiltInTypes(key, field);
        }
        handleCustomAttrs(key, field);
        key.field = field;
        return key;
    }

    /**
     * Copies every attribute including secret and the field link by direct assignment, bypassing
     * the setter rules.
     */
    public static Key getNewKey(Key key){
        Key newKey = new Key();
        newKey.field = key.field;
        newKey.maxLen = key.maxLen;
        newKey.minLen = key.minLen;
        newKey.maxOccurrences = key.maxOccurrences;
        newKey.minOccurrences = key.minOccurrences;
        newKey.name = key.name;
        newKey.regex = key.regex;
        newKey.template = key.template;
        newKey.type = key.type;
        newKey.xss = key.xss;
        newKey.jsonArraySize = key.jsonArraySize;
        newKey.secret = key.secret;
        newKey.allowedInvalid = key.allowedInvalid;
        return newKey;
    }

    public static Key getNewKey(String name, String type, String template, String regex, String maxLen, String maxOccurrences) throws Exception{
        Key key = new Key();
        key.setName(name);
        // Setters run in order on a new key, so a JSONArray type picks up the default array size
        // and a "1" max occurrences stays unset; object and array keys without a template throw,
        // and array keys become not allow-invalid.
        key.setType(type);
        key.setTemplateName(template);
        key.setRegex(regex);
        key.setMaxLen(maxLen);
        key.setMaxOccurrences(maxOccurrences);
        if(("JSONArray".equals(key.getType()) || "JSONObject".equals(key.getType())) && (key.getTemplateName() == null || key.getTemplateName().trim().isEmpty())){
            throw new Exception("Define template for key:"+key.getName());
        }
        if("JSONArray".equals(key.getType())){
            key.setAllowedInvalid("false");
        }
        return key;
    }

    public static Key getNewKey(String name, String type, String template, String regex) throws Exception{
        // Defaults max length to "-1" and max occurrences to "1".
        return getNewKey(name, type, template, regex, "-1", "1");
    }
    public static void handleStringField(Key key, Field field){
        String type = field.getType();
        String maxLenToSet = getMaxLen(field, field.getMaxLen());
        String regex = field.getRegex();
        // An exact "html" type leaves the key's type and regex unset and applies the default XSS
        // setting; other strings without a regex take FieldType's default key type and the default
        // regex, while a field regex is kept as is.
        if(type.equals("html")){
            type = null;
            regex = null;
            key.setXss(SecuritySettings.getDefaultConfig("xss"));
        }
        else if(regex == null){
            key.setType(FieldType.getType(type.toLowerCase()).getDefaultKeyType());
            regex = SecuritySettings.getDefaultConfig("regex");
        }
        key.setRegex(regex);
        // Max length comes from getMaxLen, which yields "-1" for html fields.
        key.setMaxLen(maxLenToSet);
    }

    public static void handleBuiltInTypes(Key key, Field field) throws Exception{
        String type = field.getType();
        String maxLen = null;
        String regex = null;
        String template = null;
        // A built-in FieldType supplies the key type, max length, regex and template; any other
        // type keeps the field's raw type with those three cleared to null.
        if(type != null && FieldType.isBuiltInType(type)){
            LOGGER.info("handle built in types : "+type);
            FieldType fieldType = FieldType.getType(type.toLowerCase());
            maxLen = fieldType.getDefaultMaxLen();
            regex = fieldType.getDefaultRegex();
            template = fieldType.getDefaultTemplate();
            type = fieldType.getDefaultKeyType();
            // Sequence-number fields must name a generator that equals the data dictionary's
            // uniquevalue_generator_name for the column, otherwise an Exception naming the field
            // and entity is thrown.
            if(fieldType.equals(FieldType.SEQUENCE_NUMBER)){
                if(field.getSequenceName() == null){
                    throw new Exception("Sequence Generator cannot be empty for field:"+field.getName()+" from entity:"+field.getEntity().getName());
                }
                String seqName = field.getSequenceName();
                String property = DataDictionaryUtil.getColumnProperty(field.getTableName(), field.getColumnName(), DataDictionaryUtil.uniquevalue_generator_name);
                if(!seqName.equals(property)){
                    throw new Exception("Sequence Name is not the same as in data-dictionary for field:"+field.getName()+" from entity:"+field.getEntity().getName());
                }
            }
        }
        key.setType(type);
        key.setMaxLen(maxLen);
        key.setRegex(regex);
        key.setTemplateName(template);
        // Boolean keys refuse invalid values by setting allow-invalid to "false".
        if(type != null && FieldType.getType(type.toLowerCase()) == FieldType.BOOLEAN){
            key.setAllowedInvalid("false");
        }
    }

    public static void handleCustomAttrs(Key key, Field field) throws Exception{
        JSONObject secAttr = field.getSecurityAttr();
        if(secAttr != null){
            // Only non-blank attributes override; org.json optString returns "" for absent names,
            // which the blank checks catch.
            String type = secAttr.optString("type");
            String template = secAttr.optString("template");
            String maxLen = secAttr.optString("max-len");
            String maxOccurrences = secAttr.optString("max-occurrences");
            String minOccurrences = secAttr.optString("min-occurrences");
            String jsonArraySize = secAttr.optString("json-array-size");
            // A custom max-len is still limited by the column size through getMaxLen.
            if(maxLen != null && !maxLen.trim().isEmpty()){
                maxLen =  getMaxLen(field, maxLen);
                key.setMaxLen(maxLen);
            }
            // A custom type clears any regex and, without a max-len, falls back to the settings
            // max_len limited by getMaxLen; e.g. a 100-character column with a larger default
            // gives "100". setType also adds the array size for JSONArray.
            if(type != null && !type.trim().isEmpty()){
                key.setType(type);
                key.setRegex(null);
                if(maxLen == null || maxLen.isEmpty()){
                    maxLen = getMaxLen(field, SecuritySettings.getDefaultConfig("max_len"));
                    key.setMaxLen(maxLen);
                }
            }
            if(template != null && !template.trim().isEmpty()){
                key.setTemplateName(template);
            }
            if(maxOccurrences != null && !maxOccurrences.trim().isEmpty()){
                key.setMaxOccurrences(maxOccurrences);
            }
            if(minOccurrences != null && !minOccurrences.trim().isEmpty()){
                key.setMinOccurrences(minOccurrences);
            }
            if(jsonArraySize != null && !jsonArraySize.trim().isEmpty()){
                key.setJSONArraySize(jsonArraySize);
            }
            String secretParam = secAttr.optString("secret");
            // Marked secret when the attribute says "true" or the field is a password or
            // encrypted, but this runs only when the field has security attributes.
            if("true".equals(secretParam) || com.calvodex.sdpod.v3api.entity.FieldType.PASSWORD == field.getFieldType() || field.isEncrypted()){
                key.setSecret("true");
            }
            if("false".equals(secAttr.optString("allow-invalid"))){
                key.setAllowedInvalid("false");
            }
        }
        // These checks run even without security attributes: object and array keys must have a
        // template or an Exception is thrown, and array or identifier keys become not
        // allow-invalid.
        if(("JSONArray".equals(key.getType()) || "JSONObject".equals(key.getType())) && (key.getTemplateName() == null || key.getTemplateName().trim().isEmpty())){
            throw new Exception("Define template for key:"+key.getName());
        }
        if("JSONArray".equals(key.getType()) || field.isIdentifier()){
            key.setAllowedInvalid("false");
        }
    }

    /**
     * HTML fields get "-1". With a data-dictionary max_size and no requested length, columns over
     * 255 give "2000" and others the column size; a requested length is cut to the column size
     * only when the column is 255 or less. E.g. column 100 with "500" requested gives "100";
     * column 4000 with "5000" keeps "5000"; column 4000 with none gives "2000".
     */
    public static String getMaxLen(Field field, String maxLenToSet){
        String type = field.getType();
        String tableName = field.getTableName();
        String colName = field.getColumnName();
        if("html".equals(type)){
            maxLenToSet = "-1";
        }
        else if(tableName != null){
                try{
                    String maxLenDBStr = DataDictionaryUtil.getColumnProperty(tableName, colName, DataDictionaryUtil.max_size);
                    if(maxLenDBStr != null){
                        int maxLenInDB = Integer.parseInt(maxLenDBStr);
                        if(maxLenToSet == null){
                            if(maxLenInDB > 255){
                                maxLenToSet = "2000";
                            }
                            else{
                                maxLenToSet = maxLenDBStr;
                            }
                        }
                        else if(maxLenDBStr != null){
                            int customLen = Integer.parseInt(maxLenToSet);
                            if(maxLenInDB <= 255 && customLen > maxLenInDB){
                                maxLenToSet = maxLenDBStr;
                            }
                        }
                    }
                }
                catch (Exception ex){
                    // A non-numeric size is only logged, and the requested value is returned
                    // unchanged, possibly null.
                    LOGGER.log(Level.INFO, "Exception in parsing meta data", ex);
                }
            }
        return maxLenToSet;
    }
}
