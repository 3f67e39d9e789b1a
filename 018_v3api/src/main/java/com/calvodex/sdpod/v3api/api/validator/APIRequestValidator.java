/*
 * Runs a REST API request through the security filter's rules by rebuilding its input as a proxy
 * request and checking that request. The static validate method builds a validator, which resolves
 * the URI and flattens the request's bean objects into a single "input_data" parameter. Before
 * that, preProcess removes internal fields and trims nested objects. Each ValidationType in the
 * request policy then runs against an APIRequestWrapper, and input validation writes the checked
 * data back into the request's input. The servlet request captured at construction is restored as
 * the current request after every validation step and again when processing ends.
 */
package com.calvodex.sdpod.v3api.api.validator;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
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
     * Captured when the validator is built, before any security call runs, so resetRequest can put
     * this request back as SecurityUtil's current request whatever the validation steps leave
     * there.
     */
    private HttpServletRequest currentServletRequest = SecurityUtil.getCurrentRequest();
    private APIRequest apiRequest;
    private String securityFilterContext;
    /**
     * Set by processAndValidate before validateProxyRequest reads it; while it is null no
     * validation type runs.
     */
    private String uri;

    private static final Logger LOGGER = Logger.getLogger(APIRequestValidator.class.getName());

    /**
     * Private, so instances come only from validate(APIRequest), which supplies a context that has
     * filter properties.
     */
    private APIRequestValidator(APIRequest apiRequest, String securityFilterContext) throws Exception {
        this.apiRequest = apiRequest;
        this.securityFilterContext = securityFilterContext;
    }

    private void processAndValidate() throws Exception {
        try {
            if (securityFilterContext != null) {
                EntityBeanObject[] entityJSONArr = null;
                uri = getURI();
                // A bulk request contributes all its bean objects; a single request is wrapped as
                // a one-element array so both cases share the same path.
                if (apiRequest.isBulkOperation()) {
                    entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
                } else {
                    entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
                }

                // Validation still runs with no body: validateProxyRequest gets null, the
                // parameter map stays empty, and checks such as the role check are still applied.
                if (entityJSONArr == null || entityJSONArr.length == 0) {
                    validateProxyRequest(null);
                }
                else {
                    validateProxyRequest(entityJSONArr);	
                }
            }
        } 
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Validation failed", ex);
            // Logged and rethrown unchanged; the finally block restores the current request on
            // success and failure alike.
            throw ex;
        }
        finally {
        	resetRequest();
        }
    }

    private void validateProxyRequest(EntityBeanObject[] entityJSONArr) throws Exception{
        if (uri != null) {
        	Map<String, String[]> parameterMap = getParameterMap(entityJSONArr);
        	// The wrapper carries only the URI, filter context and parameter map, with the HTTP
        	// method taken from the operation.
        	APIRequestWrapper securedRequest = new APIRequestWrapper(uri, securityFilterContext, parameterMap);
        	securedRequest.setMethod(apiRequest.operation.getHttpMethod());
        	// Validations run in the order the request policy lists them; the first one to throw
        	// stops the rest.
        	for(ValidationType validationType : apiRequest.requestPolicy.getValidations()) {
        		try {
                    validationType.validate(securedRequest, this);
                }
                finally {
                    // Restoring after each step means every later validation starts from the
                    // original current request.
                    resetRequest();
                }
        	}
        	
        }
    }

    /**
     * Entry point, which returns silently when the interface gives no context path or no filter
     * properties exist for it.
     */
    public static void validate(APIRequest apiRequest) throws Exception {
    	String contextPath = ApiInterfaceUtil.getApiInterfaceImpl().getSecurityFilterContext();
    	if(contextPath != null) {
	    	SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(contextPath);
	        if (securityFilterConfig != null) {
	        	APIRequestValidator validator = new APIRequestValidator(apiRequest, contextPath);
	        	validator.processAndValidate();
	        }
    	}
    }

    private SecurityFilterProperties getSecurityFilterProperties() {
        return SecurityFilterProperties.getInstance(securityFilterContext);
    }

    private void resetRequest() {
    	SecurityUtil.setCurrentRequest(currentServletRequest);
    }

    /**
     * Builds one "input_data" parameter whose value is a JSON string, for example
     * {"request":{...}} for a single entity named "request", or {"requests":[{...},{...}]} under
     * the plural name for bulk input. preProcess edits new JSONObjects built from each bean's
     * toMap, not the bean objects passed in.
     */
    private Map<String, String[]> getParameterMap(JSONObject[] entityJSONArr) {
        Map<String, String[]> parameterMap = new HashMap<String, String[]>();
        if (entityJSONArr != null && entityJSONArr.length != 0) {
            JSONObject inputData = new JSONObject();
            if (apiRequest.isBulkOperation()) {
            	JSONObject[] paramObj = new JSONObject[entityJSONArr.length];
            	for(int i=0; i<entityJSONArr.length;i++) {
            		paramObj[i] = new JSONObject(entityJSONArr[i].toMap());
            	}
            	preProcess(apiRequest.entity, paramObj);
                inputData.put(apiRequest.entity.getPluralName(), paramObj);
                parameterMap.put("input_data", new String[]{inputData.toString()});
            }
            else if (!apiRequest.isBulkOperation()){
                JSONObject paramObj = new JSONObject(entityJSONArr[0].toMap());
                preProcess(apiRequest.entity, paramObj);
                inputData.put(apiRequest.entity.getName(), paramObj);
                parameterMap.put("input_data", new String[]{inputData.toString()});
            }
        }
        return parameterMap;
    }

    private String getURI() {
        // Example: a uri_prefix of "${portalurl}/api/v3" and a path of "/requests" give
        // "/api/v3/requests"; without a security_conf defaults prefix, the bare path is used.
        String uri = APIFrameworkUtil.getPath(apiRequest);
        JSONObject config = APIFrameworkUtil.getAPIConfiguration();
        if (config.has("security_conf")) {
            JSONObject defaultConf = config.getJSONObject("security_conf").optJSONObject("defaults");
            if (defaultConf != null && defaultConf.has("uri_prefix")) {
                String prefix = defaultConf.getString("uri_prefix");
                prefix = prefix.replaceAll("\\$\\{portalurl\\}", "");
                uri = prefix + uri;
            }
        }
        return uri;
    }
    
    /**
     * Null-tolerant bulk form that applies the single-object preProcess to each element in place.
     */
    private void preProcess(Entity entity, JSONObject [] obj) {
    	if(entity == null || obj == null) {
    		return;
    	}
    	for(JSONObject json : obj) {
    		preProcess(entity, json);
    	}
    }
    
    /**
     * Names that match no field of the entity are left untouched. Internal fields are dropped, and
     * nested objects of reference or group-holder fields are reduced to their identifying fields.
     */
    private void preProcess(Entity entity,JSONObject obj) {
    	if(entity == null || obj == null) {
    		return;
    	}
    	Iterator keys = obj.keys();
    	// Removals are collected and applied after the loop rather than during iteration over
    	// keys.
    	List<String> keysToBeRemoved = new ArrayList<String>();
    	while(keys.hasNext()) {
    		String fieldName = keys.next().toString();
    		Field field = EntityFields.getFieldByName(entity, fieldName);
    		if(field == null) {
    			continue;
    		}
    		Entity refEntity = field.getRefEntity();
    		if(field.isInternal()) {
    			keysToBeRemoved.add(fieldName);
    		}
    		else if(refEntity != null) {
    			if(field.isCollection()) {
    				// The collection value is replaced by a new trimmed array; if the value is not
    				// an array, optJSONArray yields null, and org.json's put with null removes the
    				// key.
    				obj.put(fieldName, removeUndefinedFieldsFromCollection(obj.optJSONArray(fieldName), refEntity));
    			}
    			else {
    				JSONObject refObj = obj.optJSONObject(fieldName);
    				// Empty or non-object reference values are left exactly as sent.
    				if(refObj != null && refObj.length() > 0) {
    					removeUndefinedFields(refObj, refEntity);
    					obj.put(fieldName, refObj);
    				}
    			}
    		}
    		else if(field.isGroupHolder()) {
    			JSONObject groObj = obj.optJSONObject(fieldName);
    			if(groObj != null && groObj.length() > 0) {
    				// Group-holder members are fields of the same entity, so they are trimmed
    				// against entity itself rather than a referenced one.
    				removeUndefinedFields(groObj, entity);
    				obj.put(fieldName, groObj);
				}
    		}
    	}
    	for(String key : keysToBeRemoved) {
    		obj.remove(key);
    	}
    }
    
    /**
     * Returns a new array built from the trimmed elements, or the input unchanged when refEntity
     * is null.
     */
    private JSONArray removeUndefinedFieldsFromCollection(JSONArray arr,Entity refEntity) {
    	if(arr == null) {
    		return null;
    	}
    	if(refEntity == null) {
    		return arr;
    	}
    	int len = arr.length();
    	JSONArray toRet = new JSONArray();
    	for(int i = 0 ; i<len;i++) {
    		JSONObject obj = arr.optJSONObject(i);
    		removeUndefinedFields( obj, refEntity);
    		toRet.put(obj);
    	}
    	return toRet;
    }
    
    /**
     * Keeps a known field only when it is unique, partial or an identifier and is also plain: no
     * referenced entity, no group, not internal. Every other known field is removed, and unknown
     * names stay. Example: for {"id":1,"name":"x","foo":2} with id as identifier and name not
     * unique, only "name" is removed.
     */
    private void removeUndefinedFields(JSONObject obj, Entity entity) {
    	if(entity == null || obj == null) {
    		return;
    	}
    	Iterator keys = obj.keys();
    	List<String> keysToBeRemoved = new ArrayList<String>();
    	while(keys.hasNext()) {
    		String fieldName = keys.next().toString();
    		Field field = EntityFields.getFieldByName(entity, fieldName);
    		if(field == null) {
    			continue;    			
    		}
    		Entity refEntity = field.getRefEntity();
    		if(((field.isUnique()) || (field.isPartialField()) || (field.isIdentifier())) && (refEntity == null) && (field.getGroup() == null) && (!field.isInternal())) {
    			continue;
    		}
    		keysToBeRemoved.add(fieldName);  		
    	}
    	
    	for(String key : keysToBeRemoved) {
    		obj.remove(key);
    	}
    }
    
    /**
     * Each constant implements doValidate; validate looks up the filter properties for the
     * validator's context on every call.
     */
    public static enum ValidationType {
        INPUT_VALIDATION {

            @Override
            public void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig, APIRequestValidator validator) throws APISecurityException {
                Map<String, Map<String, ActionRule>> actionRuleLookupMap = getActionRuleLookupMap(request, securityConfig);
                // Input validation applies only when the matched URL rule defines action rules for
                // the request's upper-cased HTTP method; otherwise it passes silently.
                if (actionRuleLookupMap != null && actionRuleLookupMap.containsKey(request.getMethod().toUpperCase())) {
                    try {
                    	JSONObject inputData;
                    	APIRequest apiRequest = validator.apiRequest;
                    	// A single import request validates its raw input JSON directly against
                    	// the JSON template named after the entity. All other requests go through
                    	// SecurityUtil.validateRequest and read the parsed "input_data" back from
                    	// the SecurityRequestWrapper stored as a request attribute.
                    	if(!apiRequest.isBulkOperation() && apiRequest.requestPolicy.isImport) {
                    		inputData =  JSONTemplateRule.validateJSONObject("input_data",apiRequest.inputData.getInputJSON(),apiRequest.entity.getName());
                    	}
                		else {
	                    	SecurityUtil.validateRequest(request);
	                        SecurityRequestWrapper securityReq = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
	                        inputData = securityReq.getJSONObjectParameter("input_data");
                		}
                    	// The validated JSON replaces the request's bean objects, so later
                    	// processing sees the filtered values rather than the raw input.
                    	if(apiRequest.isBulkOperation()) {
                    		JSONArray validatedArr = inputData.getJSONArray(apiRequest.entity.getPluralName());
                    		EntityBeanObject [] arr = new EntityBeanObject[validatedArr.length()];
                    		for(int i=0; i<validatedArr.length();i++) {
                    			EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(apiRequest.entity, validatedArr.getJSONObject(i));
                    			arr[i] = ebo;
                    		}
                    		apiRequest.inputData.setEntityBeanObjects(arr);
                    	}
                    	else {
                    		EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(apiRequest.entity, inputData.getJSONObject(apiRequest.entity.getName()));
                    		apiRequest.inputData.setEntityBeanObject(ebo);
                    	}
                		
                    } 
                    catch (Exception ex) {
                    	//REMOTE_IP_LOCKED is a special case and we shouldn't set APISecurityException, even if the internal exception is thrown.
                        if(ex instanceof IAMSecurityException == false) {
                        	// Any exception that is not an IAMSecurityException becomes error 4001
                        	// with no cause attached; other IAM errors keep their message and
                        	// cause under the same code.
                        	throw new APISecurityException(4001);
                        }
                        IAMSecurityException iamEx = (IAMSecurityException) ex;
                        if(! ("REMOTE_IP_LOCKED".equals(iamEx.getErrorCode()))) {
                        	throw new APISecurityException(iamEx.getMessage(), 4001, iamEx);
                        }
                        LOGGER.log(Level.INFO, "REMOTE_IP_LOCKED: threshold exceeded", iamEx);
                        throw iamEx;
                    }
                }
            }

        },
        ROLE_CHECK {
            @Override
            public void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig, APIRequestValidator validator) throws APISecurityException {
                // No matching action rule, or a rule without roles, lets the request through
                // unchecked.
                ActionRule actionRule = getActionRule(request, securityConfig);

                if (actionRule != null && actionRule.getRoles() != null) {
                    JSONArray roles = new JSONArray(actionRule.getRoles());
                    APIRequest apiRequest = validator.apiRequest;
                    Boolean isUserInRole = Boolean.FALSE;

                    // Holding any one of the listed roles is enough; the loop stops at the first
                    // match.
                    for (int i = 0; i < roles.length(); i++) {
                        if (apiRequest.isUserInRole(roles.getString(i))) {
                            isUserInRole = Boolean.TRUE;
                            break;
                        }
                    }

                    if (!isUserInRole) {
                    	// The user and remote address come from the captured servlet request,
                    	// since the wrapper holds only the URI, method and parameters.
                    	HttpServletRequest originalRequest = validator.currentServletRequest;
                        String userPrincipalName = originalRequest.getUserPrincipal() != null ? originalRequest.getUserPrincipal().getName() : null;
                        
                        LOGGER.log(Level.SEVERE, "Unauthorised request. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}",new Object[] { userPrincipalName, request.getRequestURI(), originalRequest.getRemoteAddr(), actionRule.toString() });
                        IAMSecurityException iamEx = new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), originalRequest.getRemoteAddr(), originalRequest.getHeader("Referer"));                
                    	// Role failures are reported with code 4002, keeping the IAM exception as
                    	// the cause.
                    	throw new APISecurityException(iamEx.getMessage(), 4002, iamEx) ;
                    }
                }
            }

			
        };

        public void validate(APIRequestWrapper request, APIRequestValidator validator) throws APISecurityException {
                doValidate(request, validator.getSecurityFilterProperties(), validator);
        }

        public abstract void doValidate(APIRequestWrapper request, SecurityFilterProperties securityConfig, APIRequestValidator validator) throws APISecurityException;

        /**
         * Returns the URL rule's map from upper-case HTTP method to a map of action keys and
         * rules, or null when no rule matches the URI.
         */
        protected Map<String, Map<String, ActionRule>> getActionRuleLookupMap(APIRequestWrapper request, SecurityFilterProperties securityConfig) {
            URLRule urlRule = securityConfig.getURLRule(request.getRequestURI());
            if (urlRule != null) {
                return urlRule.getActionRuleLookupMap();
            }
            LOGGER.log(Level.INFO, "URL Rule not matched for URL: {0}", new Object[] { request.getRequestURI() }); // No I18N
            return null;
        }

        protected ActionRule getActionRule(APIRequestWrapper request, SecurityFilterProperties securityConfig) {
            URLRule urlRule = securityConfig.getURLRule(request.getRequestURI());
            if (urlRule != null) {
                Map<String, Map<String, ActionRule>> actionRuleLookupMap = urlRule.getActionRuleLookupMap();
                return getActionRule(request, urlRule, actionRuleLookupMap, securityConfig);
            }
            LOGGER.log(Level.INFO, "URL Rule not matched for URL: {0}", new Object[] { request.getRequestURI() }); // No I18N
            return null;
        }

        /**
         * The action key is the URL rule's action param name as returned by
         * SecurityUtil.getValidValue with "ZSEC_DEFAULT_OPERATION_VALUE" as the second argument. A
         * missing method entry or action key gives null, which ROLE_CHECK treats as nothing to
         * check.
         */
        protected ActionRule getActionRule(APIRequestWrapper request, URLRule urlRule, Map<String, Map<String, ActionRule>> actionRuleLookupMap, SecurityFilterProperties securityConfig) {
            if (actionRuleLookupMap.containsKey(request.getMethod().toUpperCase())) {
                Map<String, ActionRule> actionRuleMap = actionRuleLookupMap.get(request.getMethod().toUpperCase());
                String operationParam = getActionParam(urlRule);
                if (operationParam != null && actionRuleMap.containsKey(operationParam)) {
                    return actionRuleMap.get(operationParam);
                }
            }
            LOGGER.log(Level.INFO, "URL Rule not matched for URL: {0}", new Object[] { request.getRequestURI() }); // No I18N
            return null;
        }

        private String getActionParam(URLRule urlRule) {
            return SecurityUtil.getValidValue(urlRule.getActionParamName(), "ZSEC_DEFAULT_OPERATION_VALUE");
        }
    }
    
}
