/*
 * Carries an API error code with optional extras: an i18n key and its parameters, one or more
 * offending input fields, related fields, and a JSON details object. Each constructor fills a
 * different subset of these and leaves the rest null. getMessage resolves the key through the API
 * interface implementation, unless noI18N is set or no key was given; in those cases it falls back
 * to the plain Exception message. getLocalizedMessage returns the same text.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.List;

import org.json.JSONObject;

public class SDPAPIException extends Exception {

    /**
     * Any int is accepted; the constants below are the named values, and nothing checks that a
     * code is one of them.
     */
    private int errorCode;
    private String i18nKey = null;
    private Object params[] = null;
    private String inputField = null;
    /**
     * Raw List, filled only by the two constructors that take a list of input fields rather than
     * related fields.
     */
    private List inputFields = null;
    private List<String> relatedFields = null;
    /**
     * Only the English-message constructor sets this; when true, getMessage returns that literal
     * text even if an i18n key were present.
     */
    private boolean noI18N = false;
    private JSONObject details = null;

    public static final String ERROR_CODE = "error_code";
    public static final String INPUT_FIELD = "input_field";
    public static final String RELATED_FIELDS = "related_fields";

    /**
     * These two values sit apart from the four- and five-digit error ranges that follow.
     */
    public static final int STOP_AND_CONSUME_EXECUTION = 1;
    public static final int ETAG_NOT_SUPPORTED_FOR_ENTITY = 2;

    public static final int INVALID_INPUT = 4001;
    public static final int UNAUTHORIZED = 4002;
    public static final int CLOSURE_RULE_VIOLATION = 4003;
    public static final int INTERNAL_ERROR = 4004;
    public static final int REFERENCE_EXISTS = 4005;
    public static final int INVALID_URL = 4007;
    public static final int NOT_UNIQUE = 4008;
    public static final int NON_EDITABLE_FIELDS_GIVEN = 4009;
    public static final int TRYING_TO_EDIT_INTERNAL_FIELD = 4010;
    public static final int NO_SUCH_FIELD = 4011;
    public static final int VALUE_NOT_PROVIDED = 4012;
    public static final int UNSUPPORTED_CONTENT_TYPE = 4013;
    public static final int TRYING_TO_EDIT_READONLY_FIELD = 4014;
    public static final int HIP_REQUIRED = 4015;
    public static final int ALREADY_IN_TRASH = 4016;
    public static final int NOT_IN_TRASH = 4017;

    public static final int PARTIAL_SUCCESS = 4101;

    public static final int ABORT = 4510;

    public static final int DEPENDENCY_ADD_STATUS_ERROR = 5001;
    public static final int DEPENDENCY_TASK_CLOSE_ERROR = 5002;
    public static final int DEPENDENCY_TASK_OPEN_ERROR = 5003;

    // Permission
    public static final int MORE_THAN_ONE_MEMBER_VIEW_PERMISSION = 6001;
    public static final int MEMBER_VIEW_PERMISSION_IS_NOT_ADEQUATE = 6002;
    public static final int NO_MEMBER_VIEW_PERMISSION = 6003;
    
    public static final int NOT_ALLOWED_AS_PER_CURRENT_LICENSE = 7001;

    public static final int TRIGGER_CHILD_TASKS_ERROR = 8001;
    public static final int TRIGGER_CLOSED_TASKS_ERROR = 8002;
    
    public static final int REMOTE_FILE_OVER_SIZED = 9001;
    public static final int REMOTE_FILE_ZERO_BYTES = 9002;

    public static final int UDF_LIMIT_EXCEEDED = 16000;
    public static final int UNABLE_TO_GET_UDF_DETAIL = 16001;
    public static final int UDF_ALREADY_PRESENT = 16002;
    public static final int DATATYPE_CHANGE_NOT_ALLOWED = 16003;
    public static final int UDF_COST_FIELD_IN_USE = 16004;

    /**
     * Only INTERNAL_ERROR and UNAUTHORIZED get a default key here. Any other code leaves i18nKey
     * null and passes no text to Exception, so getMessage returns null.
     */
    public SDPAPIException(int errorCode) {
        this.errorCode = errorCode;
        if(errorCode == INTERNAL_ERROR){
            i18nKey = "sdp.api.internalerror";
        }
        else if(errorCode == UNAUTHORIZED) {
            i18nKey = "sdp.api.unauthorized";
        }
    }
    public SDPAPIException(String i18nKey, int errorCode) {
        // The cast picks the JSONObject-details overload; a bare null would match several
        // four-argument constructors and the call would be ambiguous.
        this(i18nKey, null, errorCode, (JSONObject)null);
    }
    public SDPAPIException(String i18nKey, int errorCode, JSONObject detailsToSend) {
        this(i18nKey, null, errorCode, detailsToSend);
    }
    public SDPAPIException(String i18nKey, Object[] params, int errorCode, JSONObject detailsToSend) {
        this.i18nKey = i18nKey;
        this.params = params;
        this.errorCode = errorCode;
        this.details = detailsToSend;
    }
    
    public SDPAPIException(String i18nKey, int errorCode, String inputField) {
        // Here null matches Object[] more specifically than Object, so the array overload runs and
        // params stays null. It is not wrapped into a one-element array, and getMessage takes the
        // no-parameter lookup.
        this(i18nKey, null, errorCode, inputField);
    }
    public SDPAPIException(int errorCode, String inputField) {
        this.errorCode = errorCode;
        this.inputField = inputField;
    }
    public SDPAPIException(int errorCode, List inputFields) {
        this.errorCode = errorCode;
        this.inputFields = inputFields;
    }
    
    /**
     * The text given to super is what getMessage returns when noI18N is true.
     */
    public SDPAPIException(String msgInEnglish, int errorCode, String inputField, boolean noI18N) {
        super(msgInEnglish);
        this.errorCode = errorCode;
        this.inputField = inputField;
        this. noI18N = noI18N;
    }
    public SDPAPIException(String i18nKey, Object param, int errorCode, String inputField) {
        this.i18nKey = i18nKey;
        // A single parameter is wrapped into an array, so even a null param gives a one-element
        // array and getMessage uses the parameterised lookup.
        this.params = new Object[]{param};
        this.errorCode = errorCode;
        this.inputField = inputField;
    }
    public SDPAPIException(String i18nKey, Object[] params, int errorCode, String inputField) {
        this.i18nKey = i18nKey;
        this.params = params;
        this.errorCode = errorCode;
        this.inputField = inputField;
    }
    public SDPAPIException(String i18nKey, int errorCode, List<String> inputFields) {
        this.i18nKey = i18nKey;
        this.errorCode = errorCode;
        this.inputFields = inputFields;
    }
    public SDPAPIException(String i18nKey, Object param, int errorCode, List<String> relatedFields) {
        this.i18nKey = i18nKey;
        this.params = new Object[]{param};
        this.errorCode = errorCode;
        this.relatedFields = relatedFields;
    }
    public SDPAPIException(String i18nKey, Object[] params, int errorCode, List<String> relatedFields) {
        this.i18nKey = i18nKey;
        this.params = params;
        this.errorCode = errorCode;
        this.relatedFields = relatedFields;
    }

    public SDPAPIException(int errorCode, JSONObject messageObject) {
    	this.errorCode = errorCode;
    	this.details = messageObject;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
    public String getInputField() {
        return this.inputField;
    }
    public List getInputFields() {
        return this.inputFields;
    }
    public List<String> getRelatedFields() {
        return this.relatedFields;
    }
    @Override
    public String getMessage() {
        // The lookup needs both a key and noI18N false. Example: key "sdp.api.unauthorized" with
        // params null calls getI18nMsg(key) only.
        if(!(noI18N) && i18nKey != null){
            if(params == null){
                return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(i18nKey);
            }else{
                return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(i18nKey, params);
            }
        } 
        return super.getMessage();
    }

    /**
     * To show exception details messages
     * @return Object
     */
    public Object getDetails() {
        return this.details;
    }
    /**
     * No i18n key is set, so the message stays null; callers read the input field and details
     * instead.
     */
    public SDPAPIException(int errorCode, String inputField, JSONObject messageObject) {
        this.errorCode = errorCode;
        this.inputField = inputField;
        this.details = messageObject;
    }

	@Override
	public String getLocalizedMessage(){
	  // Delegating keeps the localized and plain message identical, both going through the i18n
	  // lookup.
	  return getMessage();
	}
}
