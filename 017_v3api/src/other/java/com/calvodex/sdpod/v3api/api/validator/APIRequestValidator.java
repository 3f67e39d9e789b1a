/*
 * Checks an API request against the security filter's URL, input and role rules before it is
 * handled. The static validate builds a validator only when a filter context and its
 * SecurityFilterProperties both exist, and the validator captures the servlet request current at
 * that moment. processAndValidate computes the prefixed URI, then for each input bean builds an
 * APIRequestWrapper whose only parameter is a trimmed input_data copy of that bean. It runs every
 * ValidationType in the request policy against the wrapper. After each validation, and again at
 * the end, the captured request is set back as SecurityUtil's current request, so whatever a check
 * leaves there does not outlive it.
 */
package com.calvodex.sdpod.v3api.api.validator;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIRequestValidator {
    
    /**
     * Request that was current when the validator was built; it is restored after each check, and
     * ROLE_CHECK reads its principal, remote address and Referer header.
     */
    private HttpServletRequest currentServletRequest;
    private APIRequest apiRequest;
    /**
     * Filter context name; processAndValidate does nothing when it is null.
     */
    private String securityFilterContext;
    /**
     * Prefixed request path, set once in processAndValidate; when it is null, validateProxyRequest
     * runs no checks.
     */
    private String uri;
    
    private static final Logger LOGGER = Logger.getLogger(APIRequestValidator.class.getName());
    
    /**
     * Private, so instances come only from validate, which first confirms that filter properties
     * exist for the context.
     */
    private APIRequestValidator(APIRequest apiRequest, String securityFilterContext) throws Exception {
        this.currentServletRequest = SecurityUtil.getCurrentRequest();
        this.apiRequest = apiRequest;
        this.securityFilterContext = securityFilterContext;
    }
    
    /**
     * Any exception is logged and rethrown unchanged, and the finally restores the original
     * current request even on failure.
     */
    private void processAndValidate() throws Exception {
        try {
            if (securityFilterContext!=null) {
                EntityBeanObject[] entityJSONArr = null;
                uri = getURI();

                // Bulk operations take the input array. Others wrap the single bean in a
                // one-element array, so a null bean still gives one pass, and getParameterMap
                // turns it into an empty map.
                if (apiRequest.isBulkOperation()) {
                    entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
                }
                else {
                    entityJSONArr = new EntityBeanObject[] {
                        apiRequest.inputData.getBeanObjectInInput()
                    };
                }

                // With no input beans, validation still runs once with an empty parameter map, so
                // URL and role rules apply even without a body.
                if (entityJSONArr == null || entityJSONArr.length == 0) {
                    validateProxyRequest(null);
                }
                else {
                    for (EntityBeanObject inputBean : entityJSONArr) {
                         validateProxyRequest(inputBean);
                    }
                }
            }

        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Validation failed", ex);
            throw ex;
        }
        finally {
            resetRequest();
        }
    }
    
    //Constructs the Servlet HttpRequest instance and validates
    private void validateProxyRequest(EntityBeanObject inputBean) throws Exception {
        
        // A null URI means no validation runs and no exception is thrown.
        if (uri != null) {
            Map<String, String[]> parameterMap = getParameterMap(inputBean);
             APIRequestWrapper securedRequest = new APIRequestWrapper(uri, securityFilterContext, parameterMap);
             securedRequest.setMethod(apiRequest.operation.getHttpMethod());

             // Validations run in policy order and the first one that throws ends the loop; the
             // finally restores the current request after each one, whether it passed or not.
             for (ValidationType validationType : apiRequest.requestPolicy.getValidations()) {
                 try {
                     validationType.validate(securedRequest, APIRequestValidator.this);
                 }
                 finally {
                     resetRequest();
                 }
             }
        }
    }
    
    /**
     * A new validator is built on every call, so no state is shared between requests; without a
     * context or its properties, the request is not checked at all.
     */
    public static void validate(APIRequest apiRequest) throws Exception {
        String contextPath = ApiInterfaceUtil.getApiInterfaceImpl().getSecurityFilterContext();
        
        if (contextPath != null) {
            SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(contextPath);
            
            if (securityFilterConfig!=null) {
                APIRequestValidator validator = new APIRequestValidator(apiRequest, contextPath);
                validator.processAndValidate();
            }
        }
    }
    
    /**
     * Looked up on each call rather than cached; ValidationType.validate uses it to hand the
     * properties to doValidate.
     */
    private SecurityFilterProperties getSecurityFilterProperties() {
        return SecurityFilterProperties.getInstance(securityFilterContext);
    }
    
    //Restores the current request that was set when this validator was created
    private void resetRequest() {
        SecurityUtil.setCurrentRequest(currentServletRequest);
    }

    /**
     * Re-parses the bean's string form, so preProcess trims a separate copy and the bean itself is
     * unchanged. Example: for an entity named task and bean {"title":"x"}, where title is a plain
     * field, input_data holds {"task":{"title":"x"}}.
     */
    private Map<String, String[]> getParameterMap(JSONObject entityBeanObj) {
        Map<String, String[]> parameterMap = new HashMap();
        
        if (entityBeanObj != null) {
            JSONObject paramObj = new JSONObject(entityBeanObj.toString());
            preProcess(apiRequest.entity, paramObj);
            JSONObject inputData = new JSONObject();
            inputData.put(apiRequest.entity.getName(), paramObj);
            parameterMap.put("input_data", new String[] {inputData.toString()});
        }
        
        return parameterMap;
    }

    /**
     * Without a security_conf.defaults.uri_prefix entry, the raw path is returned.
     */
    private String getURI() {
        String uri = APIFrameworkUtil.getPath(apiRequest);
        JSONObject config = APIFrameworkUtil.getAPIConfiguration();
        
        if (config.has("security_conf")) {
            JSONObject defaultConf = config.getJSONObject("security_conf")
                .optJSONObject("defaults");
            
            if (defaultConf != null &&  defaultConf.has("uri_prefix")) {
                String prefix = defaultConf.getString("uri_prefix");
                // The regex escapes the dollar sign and the braces so that the literal
                // ${portalurl} placeholder is removed. Example: prefix "${portalurl}/api/v3" and
                // path "/tasks" give "/api/v3/tasks".
                prefix = prefix.replaceAll("\\$\\{portalurl\\}", "");
                uri = prefix + uri;
            }
        }

        return uri;
    }

    /**
     * Trims the top-level copy. Internal fields are dropped, and single references and group
     * holders are reduced by removeUndefinedFields. Reference collections have each element
     * reduced the same way, and keys the entity does not define are kept as they are.
     */
    private void preProcess(Entity entity, JSONObject obj) {
        if (entity == null || obj == null) {
            return;
        }

        Iterator keys = obj.keys();
        // Removals are collected and applied after the loop rather than made while iterating obj's
        // keys.
        List<String> keysToBeRemoved = new ArrayList();
        
        while(keys.hasNext()) {
            String fieldName = keys.next().toString();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            if (field == null) {
                continue;
            }

            Entity refEntity = field.getRefEntity();

            if (field.isInternal()) {
                keysToBeRemoved.add(fieldName);
                continue;
            }
            
            if (refEntity != null) {
                if (field.isCollection()) {
                    // optJSONArray gives null for a missing or non-array value, and the helper
                    // then returns null; org.json's put with a null value removes the key.
                    obj.put(fieldName, removeUndefinedFieldsFromCollection(obj.optJSONArray(fieldName), refEntity));
                }
                else {
                    JSONObject refObj = obj.optJSONObject(fieldName);
                    
                    // Empty or non-object reference values are left untouched.
                    if (refObj != null && refObj.length() > 0) {
                        removeUndefinedFields(refObj, refEntity);
                        obj.put(fieldName, refObj);
                    }
                }
            }
            else if (field.isGroupHolder()) {
                JSONObject groObj = obj.optJSONObject(fieldName);
                
                if (groObj != null && groObj.length() > 0) {
                    // Members of a group holder are checked against the owning entity itself, not
                    // a referenced one.
                    removeUndefinedFields(groObj, entity);
                    obj.put(fieldName, groObj);
                }
            }
        }

        for (String key : keysToBeRemoved) {
            obj.remove(key);
        }
    }
    
    /**
     * Returns a new array. Elements that are not objects reach removeUndefinedFields as null, and
     * it skips them.
     */
    private JSONArray removeUndefinedFieldsFromCollection(JSONArray arr, Entity refEntity) {
        if (arr == null) {
            return null;
        }
        
        if (refEntity == null) {
            return arr;
        }
        
        int len = arr.length();
        JSONArray toRet = new JSONArray();
        
        for (int i=0; i<len; i++) {
            JSONObject obj = arr.optJSONObject(i);
            removeUndefinedFields(obj, refEntity);
            toRet.put(obj);
        }
        
        return toRet;
    }

    private void removeUndefinedFields(JSONObject obj, Entity entity) {
        if (entity == null || obj == null) {
            return;
        }

        Iterator keys = obj.keys();
        List<String> keysToBeRemoved = new ArrayList();
        while(keys.hasNext()) {
            String fieldName = keys.next().toString();
            Field field = EntityFields.getFieldByName(entity, fieldName);
            if (field==null) {
                continue;
            }

            Entity refEntity = field.getRefEntity();
            // A field is kept only if it is unique, partial or an identifier, and is not a
            // reference, grouped or internal. Example: a plain identifier id stays, while a
            // non-unique name field, or an identifier that belongs to a group, is removed.
            if ((!field.isUnique() && !field.isPartialField() && !field.isIdentifier()) ||
                    refEntity != null || field.getGroup()!= null || field.isInternal()) {
                    keysToBeRemoved.add(fieldName);
            }
        }
        
        for (String key : keysToBeRemoved) {
            obj.remove(key);
        }
    }
    
    /**
     * Each constant is one check that validateProxyRequest runs; validate looks up the validator's
     * filter properties and passes them to doValidate.
     */
    public static enum ValidationType {
        INPUT_VALIDATION {
            @Override
            public void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig,
                    APIRequestValidator validator) throws APISecurityException {
                // SecurityUtil.validateRequest runs only when the matched URL rule has actions for
                // this upper-cased HTTP method. An unmatched URL or method passes with no input
                // check.
                Map<String, Map<String, ActionRule>> actionRuleLookupMap = getActionRuleLookupMap(request,
                        securityConfig);
                if (actionRuleLookupMap != null && actionRuleLookupMap
                        .containsKey(request.getMethod().toUpperCase())) {
                    try {
                        SecurityUtil.validateRequest(request);
                    } catch (Exception ex) {
                        // Every failure becomes error 4001, and the IAM exception is kept only
                        // when the failure is one.
                        if (ex instanceof IAMSecurityException) {
                            IAMSecurityException iamEx = (IAMSecurityException) ex;
                            // A locked remote IP is additionally logged at INFO and still thrown
                            // like any other failure.
                            if ("REMOTE_IP_LOCKED".equals(iamEx.getErrorCode())) {
                                LOGGER.log(Level.INFO, "REMOTE_IP_LOCKED: threshold exceeded", ex);
                            }
                            throw new APISecurityException(iamEx.getMessage(),
                                    4001,
                                    iamEx);

                        } else {
                            throw new APISecurityException(4001);
                        }
                    }
                }
            }
        },
        ROLE_CHECK {
            @Override
            public void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig,
                    APIRequestValidator validator) throws APISecurityException {
                // With no matching action rule, or no roles on it, the role check is skipped.
                ActionRule actionRule = getActionRule(request, securityConfig);
                if (actionRule != null && actionRule.getRoles() != null) {
                    JSONArray roles = new JSONArray(actionRule.getRoles());
                    APIRequest apiRequest = validator.apiRequest;

                    // The user must hold every listed role. The first missing role is logged with
                    // user, URI, IP and rule, then thrown as 4002 around an UNAUTHORISED IAM
                    // exception.
                    for (int i=0; i<roles.length(); i++) {
                        if (!apiRequest.isUserInRole(roles.getString(i))) {
                            HttpServletRequest originalRequest = validator.currentServletRequest;
                            // An unauthenticated request has no principal and is logged with a
                            // null user.
                            String userPrincipalName = (originalRequest.getUserPrincipal()!=null) ?
                                    originalRequest.getUserPrincipal().getName() : null;
                            LOGGER.log(Level.SEVERE,
                                    "Unauthorised request. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}",
                                    new Object[]{userPrincipalName, request.getRequestURI(),
                                        originalRequest.getRemoteAddr(), actionRule.toString()});
                            IAMSecurityException iamEx
                                    = new IAMSecurityException("UNAUTHORISED", request.getRequestURI(),
                                            originalRequest.getRemoteAddr(), originalRequest.getHeader("Referer"));
                            throw new APISecurityException(iamEx.getMessage(),
                                    4002,
                                    iamEx);
                        }
                    }
                }
            }
        };

        public void validate(APIRequestWrapper request,APIRequestValidator validator) throws APISecurityException {
            doValidate(request, validator.getSecurityFilterProperties(), validator);
        }
        public abstract void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig,
                APIRequestValidator validator) throws APISecurityException;

        /**
         * Outer keys are upper-cased HTTP methods, and inner maps are keyed by action value;
         * returns null, after logging, when no URL rule matches the URI.
         */
        protected Map<String, Map<String, ActionRule>> getActionRuleLookupMap(APIRequestWrapper request,
                SecurityFilterProperties securityConfig) {
            URLRule urlRule = securityConfig.getURLRule(request.getRequestURI());
            if (urlRule != null) {
                return urlRule.getActionRuleLookupMap();
            }

            LOGGER.log(Level.INFO, "URL Rule not matched for URL: {0}", new Object[]{request.getRequestURI()});
            return null;
        }

        protected ActionRule getActionRule(APIRequestWrapper request, SecurityFilterProperties securityConfig) {
            URLRule urlRule = securityConfig.getURLRule(request.getRequestURI());
            if (urlRule != null) {
                Map<String, Map<String, ActionRule>> actionRuleLookupMap = urlRule.getActionRuleLookupMap();
                return getActionRule(request, urlRule, actionRuleLookupMap, securityConfig);
            } else {
                LOGGER.log(Level.INFO, "URL Rule not matched for URL: {0}", new Object[]{request.getRequestURI()});
                return null;
            }
        }

        /**
         * The rule needs both the request method and the URL rule's action value; if either has no
         * entry, it logs and returns null.
         */
        protected ActionRule getActionRule(APIRequestWrapper request, URLRule urlRule,
                Map<String, Map<String, ActionRule>> actionRuleLookupMap,
                SecurityFilterProperties securityConfig) {
            if (actionRuleLookupMap.containsKey(request.getMethod().toUpperCase())) {
                Map<String, ActionRule> actionRuleMap = actionRuleLookupMap.get(request.getMethod().toUpperCase());
                String operationParam = getActionParam(urlRule);
                if (operationParam != null && actionRuleMap.containsKey(operationParam)) {
                    return actionRuleMap.get(operationParam);
                }
            }
            LOGGER.log(Level.INFO, "URL Rule not matched for URL: {0}", new Object[]{request.getRequestURI()});
            return null;
        }

        private String getActionParam(URLRule urlRule) {
            // The result is the key looked up in the method's action rules, with
            // ZSEC_DEFAULT_OPERATION_VALUE passed as the default.
            return SecurityUtil.getValidValue(urlRule.getActionParamName(), "ZSEC_DEFAULT_OPERATION_VALUE");
        }
    }
}
