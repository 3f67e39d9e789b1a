/*
 * Parses one segment of a compound path, such as "tasks" or "tasks[?(@.owner.id == 5)]", into a
 * field name and an optional numeric equality criterion. It then reads that segment's value from a
 * JSON object or an array of them. The constructor applies three regexes in turn: the token
 * pattern splits off the name and bracketed filter, the filter pattern requires a "?(...)"
 * wrapper, and the criteria pattern extracts the field, operator and number, which RuleParser
 * turns into a criteria object. readToken resolves each object through readSingleObject, which may
 * fetch missing values via XPathUtil, then passes the result through filter. The Field[] argument
 * is a one-slot holder carried across successive tokens, so each token sees the field resolved by
 * the one before it.
 */
package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing each part of a compound xPath
 */
public class XPathToken {

    /**
     * xPathTokenString keeps the raw input for toString and log messages; entityOrFieldName stays
     * null when the token pattern finds nothing.
     */
    String xPathTokenString, entityOrFieldName;
    JSONObject searchCriteria = null;
    TokenType tokenType = TokenType.BASIC;

    private static final Logger LOGGER = Logger.getLogger(XPathToken.class.getName());
    /**
     * "field" takes the word characters; "filter" lazily takes the text up to the first closing
     * bracket.
     */
    private static final Pattern XPATHTOKENPATTERN = Pattern.compile("(?<field>[\\w]+)(\\[(?<filter>.+?)\\])?");
    private static final Pattern FILTERPATTERN = Pattern.compile("^\\s*(?<criteria>\\?\\(.+?\\))");
    /**
     * Accepts only "==" against an optionally negative integer or decimal, and the field may be
     * dotted: "?(@.priority.id == 3)" yields searchField "priority.id" and number "3".
     */
    private static final Pattern GENERALCRITERIAPATTERN = Pattern.compile("\\s*\\?\\(\\s*@\\.(?<searchField>\\w+(\\.\\w+)*)(?<condition>(\\s*==\\s*))(?<number>-?\\d+(\\.\\d+)?)\\)");
    /**
     * Maps operator text to the numeric code handed to RuleParser; "==" is the only key, matching
     * the only condition the criteria regex lets through.
     */
    private static HashMap<String, Integer> operatorMap = new HashMap<String, Integer>();
    static {
        operatorMap.put("==", 0);
    }

    public XPathToken(String tokenString) throws SDPAPIException {
        try {
            JSONObject newCriteria = null;
            // find() is unanchored, so leading non-word characters are skipped and text after the
            // first match is ignored; with no match the token stays BASIC with no criteria.
            Matcher matcher = XPATHTOKENPATTERN.matcher(tokenString.trim());
            if (matcher.find()) {
                entityOrFieldName = matcher.group("field").trim();
                String filterString = matcher.group("filter");
                if (filterString != null) {
                    filterString = filterString.trim();
                    Matcher filterMatcher = FILTERPATTERN.matcher(filterString);
                    // The filter text must begin, after whitespace, with "?(", and the captured
                    // criteria runs only to the first ")".
                    if (!filterMatcher.find()) {
                        LOGGER.severe("Invalid Filter Input.\n");
                        throw new SDPAPIException(4001);
                    } else {
                        String criteriaString = filterMatcher.group("criteria");
                        if (criteriaString != null) {
                            newCriteria = parseCriteria(criteriaString);
                        }
                    }
                }
            }
            // Fields are assigned only after every parse step succeeded.
            searchCriteria = newCriteria;
            xPathTokenString = tokenString;
        } catch (SDPAPIException ex) {
            LOGGER.log(Level.SEVERE, "Invalid input", ex);
            throw new SDPAPIException(4001);
        }
    }

    /**
     * On success this also switches tokenType to CRITERIA as a side effect, which is what later
     * enables filter.
     */
    private JSONObject parseCriteria(String criteriaString) throws SDPAPIException {
        JSONObject newCriteria = null;
        criteriaString = criteriaString.trim();
        Matcher criteriaMatcher = GENERALCRITERIAPATTERN.matcher(criteriaString);
        if (criteriaMatcher.find()) {
            newCriteria = parseEachCriteria(criteriaMatcher);
            tokenType = TokenType.CRITERIA;
            return newCriteria;
        } else {
            LOGGER.severe("Invalid Criteria Input.\n");
            throw new SDPAPIException(4001);
        }
    }

    private JSONObject parseEachCriteria(Matcher criteriaMatcher) throws SDPAPIException {
        String searchFieldString = criteriaMatcher.group("searchField").trim();
        String conditionString = criteriaMatcher.group("condition").trim();
        String numberString = criteriaMatcher.group("number");
        // The trimmed condition is always "==" here, so the lookup always yields 0.
        int operator = operatorMap.get(conditionString);
        if (numberString != null) {
            Object value;
            // A decimal point selects Double, otherwise Long: "2.5" gives 2.5D and "-7" gives -7L.
            if (numberString.contains(".")) {
                value = Double.parseDouble(numberString);
            } else {
                value = Long.parseLong(numberString);
            }
            return RuleParser.getCriteriaObject(searchFieldString, value, operator);
        } else {
            LOGGER.severe("Operators == works on numbers only.\n");
            throw new SDPAPIException(4001);
        }
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public String getEntityOrFieldName() {
        return entityOrFieldName;
    }

    public JSONObject getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Read the value of this token from given JSON.
     *
     * @param object can be EntityBeanObject or JSONArray containing EntityBeanObjects.
     */
    public Object readToken(Object object, Entity entity, Field[] field) {
        // Each array element is read on its own; array results are flattened into one array with
        // null and JSONObject.NULL dropped, while other results are appended without that check.
        // The criteria filter then runs once over the combined array, so two tickets with tasks
        // [t1,t2] and [t3] give [t1,t2,t3] before filtering.
        try {
            if (object == null) {
                LOGGER.info("Reading token from a null object will return null.\n");
                return null;
            } else if (object instanceof JSONArray) {
                JSONArray objects = (JSONArray) object;
                JSONArray children = new JSONArray();
                for (int i=0;i<objects.length();i++) {
                    JSONObject obj = objects.optJSONObject(i);
                    Object result = readSingleObject(obj, entity, field);
                    if (result instanceof JSONArray) {
                        for (int j=0;j<((JSONArray) result).length();j++) {
                            Object v = ((JSONArray) result).opt(j);
                            if(v != null && !v.equals(JSONObject.NULL)) {
                                children.put(v);
                            }
                        }
                    } else {
                        children.put(result);
                    }
                }
                return filter(children, entity);
            } else if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject) object;
                return filter(readSingleObject(obj, entity, field), entity);
            } else {
                LOGGER.severe("Invalid xPath, tokens can be read either from EntityBeanObject or from array of EntityBeanObjects.\n");
                throw new SDPAPIException(4001);
            }
        } catch (SDPAPIException e) {
            // Errors are logged and turned into a null result instead of being propagated.
            LOGGER.log(Level.SEVERE, "Error while reading xPath token: ".concat(entityOrFieldName).concat(" from object: \n".concat(object.toString()).concat("\n")), e);
            return null;
        }
    }

    private Object readSingleObject(JSONObject obj, Entity entity, Field[] previousField) {
        // The value comes from the object's own key first; if it is absent, it is fetched from a
        // standalone list URL, a full reload of the record, or an entity operation of the same
        // name.
        try {
            Object currentChildren = obj.opt(entityOrFieldName);
            Field field = entity == null ? null : EntityFields.getFieldByName(entity, entityOrFieldName);
            // After a UDF holder, this name is a dynamic field: standalone-CRUD ones are listed
            // from "<record URL>/<holder>/<name>", others are read from the holder's sub-object.
            if (previousField[0] != null && previousField[0].isUDFFieldHolder()) { // If previous field was a UDF field holder, then it is a dynamic field.
                Field dynamicField = UDFValueHandler.getDynamicField(previousField[0], entityOrFieldName);
                if (dynamicField.isStandaloneCRUD()) {
                    String url = XPathUtil.getURLFor(entity, previousField[0], obj, null);
                    url = url+"/"+entityOrFieldName;
                    currentChildren = XPathUtil.getList(dynamicField.getRefEntityName(), entityOrFieldName, url, null);
                } else {
                    currentChildren = obj.optJSONObject(previousField[0].getName()).opt(entityOrFieldName); // Read value from the UDF field holder
                }
                // Let us store the dynamic field instead of UDF holder to handle the case of follow-up dynamic field in path.
                if (dynamicField != null) {
                    field = dynamicField;
                }
            }
            // Stored before the holder check so the next token always sees this token's field, or
            // null when the name is unknown to the entity.
            previousField[0] = field; // updating previous field for the use of follow-up field
            if (field != null && field.isUDFFieldHolder()) {
                // It is UDF holder. It doesn't have its field value. Return the object itself.
                previousField[0] = field;
                // Returning the same object lets the next token read its dynamic field through the
                // holder's name.
                return obj;
            }
            if (currentChildren == null || currentChildren.equals(JSONObject.NULL)) {
                if (field != null) {
                    // The base URL is the "_url" transient value left by an earlier standalone
                    // fetch, or else the entity path; the token's criteria are also sent as the
                    // list's search criteria. Each fetched bean is stamped with its URL so that a
                    // nested standalone token builds on it.
                    if(field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()){ //  Standalone get
                        String url = (String)((EntityBeanObject) obj).getTransientValue("_url");
                        url = XPathUtil.getURLFor(entity, field, obj, url);
                        currentChildren = XPathUtil.getList(field.getRefEntityName(), field.getName(), url, this.searchCriteria);
                        for(Object value : (JSONArray) currentChildren) {
                            ((EntityBeanObject) value).setTransientValue("_url", url);
                        }
                    } else if (field.isCollection() || (!field.isPartialField() && entity != null)) {
                        // Collection fields, or non-partial fields missing from the object, cause
                        // a reload of the full record by its identifier, and the name is read
                        // again from that record.
                        obj = XPathUtil.getEntityBeanObject(entity.getName(), obj.getLong(entity.getIdentifierField().getName()));
                        currentChildren = obj.opt(entityOrFieldName);
                    }
                } else if(entity != null && (obj instanceof EntityBeanObject)) {
                    // A name that is not a field is tried as a "get" operation of the entity.
                    currentChildren = XPathUtil.checkAndGetOperation(entity, entityOrFieldName, (EntityBeanObject) obj); // Checking if it is a operation on entity fields
                }
            }
            // Two branches return the value unchanged, so the net effect is that JSONObject.NULL
            // becomes null.
            if (currentChildren instanceof JSONArray) {
                return currentChildren;
            } else if (currentChildren == null || currentChildren.equals(JSONObject.NULL)) {
                return null;
            } else {
                return currentChildren;
            }
        } catch (Exception ex) {
            // Any exception, including a failed cast when obj is not an EntityBeanObject, yields
            // null.
            LOGGER.log(Level.SEVERE, "Error while reading token: ".concat(this.toString()).concat(" from obj: ").concat(obj.toString()), ex);
            return null;
        }
    }

    /**
     * Filter "object" after applying the token's "Searchcriteria" if any.
     */
    public Object filter(Object object, Entity entity) {
        // BASIC tokens pass the value through. CRITERIA tokens keep the array elements that match,
        // or return a single object only if it matches. Anything else, such as null or a scalar,
        // is logged as an error and yields null.
        try {
            switch (this.tokenType) {
                case CRITERIA:
                    if (object instanceof JSONArray) {
                        JSONArray objects = (JSONArray) object;
                        JSONArray filteredObjects = new JSONArray();
                        for (int i = 0; i < objects.length(); i++) {
                            Object child = objects.get(i);
                            if (applyCriteria(child, entity)) {
                                filteredObjects.put(child);
                            }
                        }
                        return filteredObjects;
                    } else if (object instanceof JSONObject) {
                        if (applyCriteria(object, entity)) {
                            return object;
                        } else {
                            return null;
                        }
                    } else {
                        LOGGER.severe("Criteria can be applied either on EntityBeanObject or on array of EntityBeanObjects.\n");
                        throw new SDPAPIException(4001);
                    }
                case BASIC:
                    return object;
                default:
                    LOGGER.severe("XPathToken has no type. Cannot process token: ".concat(this.toString()).concat("\n"));
                    throw new SDPAPIException(4001);

            }
        } catch (SDPAPIException e) {
            LOGGER.log(Level.SEVERE, "Error while filtering XPathToken: ".concat(this.toString()), e);
            return null;
        }
    }

    private boolean applyCriteria(Object object, Entity entity) {
        try {
            if (tokenType != TokenType.CRITERIA) {
                return false;
            }
            // The Rule is rebuilt from searchCriteria on every call and evaluated against the
            // object wrapped in an EntityDOHolder.
            Rule rule = RuleParser.getRule(this.searchCriteria);
            EntityDOHolder holder = new EntityDOHolder(entity, null, (JSONObject) object);
            return rule.eval(holder);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Error while applying criteria on xPath token result...", ex);
            return false;
        }
    }

    @Override
    public String toString() {
        return this.xPathTokenString;
    }
}
