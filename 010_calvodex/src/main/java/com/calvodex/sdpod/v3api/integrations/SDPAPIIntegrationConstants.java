/*
 * Holds string constants naming JSON keys and values used across the integrations services:
 * service and action descriptors, request and response configuration, HTTP parameters and auth
 * details, payload and field descriptors, status messages, and asset-state settings. Several names
 * share one value, such as SERVICEID, ACTIONID and FIELDID, which are all "id", and ACTIONSARRAY
 * and ACTIONS, which are both "actions". Such names resolve to the same key in any JSON lookup,
 * even though they describe different objects.
 */
package com.calvodex.sdpod.v3api.integrations;

/**
 * All The Constants used in the Integrations Services
 */
public class SDPAPIIntegrationConstants {

    /**
     * Keys of a service entry under "integrations"; a service's actions sit under ACTIONSARRAY.
     */
    public final static String INTEGRATIONS = "integrations";
    public final static String SERVICEID = "id";
    public final static String SERVICENAME = "name";
    public final static String SERVICEDESC = "description";
    public final static String ACTIONSARRAY = "actions";


    public final static String ACTIONS = "actions";
    public final static String ACTIONID = "id";
    public final static String ACTIONNAME = "name";
    public final static String ACTIONDESC = "description";

    /**
     * Each action's configuration is split into a request part and a response part under these two
     * keys.
     */
    public final static String REQUESTCONFIGS = "request_configs";
    public final static String RESPONSECONFIGS = "response_configs";

    public final static String REQUESTHEADERS = "request_headers";
    public final static String REQUESTPARAMS = "request_params";
    public final static String URLPARAMS = "url_params";
    public final static String AUTHDETAILS = "auth_details";

    /**
     * ENCRYPTME and IS_ENCRYPTED are different keys, "encrypt_me" and "is_encrypted", so each
     * reader must use the one its JSON was written with.
     */
    public final static String REQUESTPAYLOAD = "request_payload";
    public final static String REQUESTFIELDS = "request_fields";
    public final static String ENCRYPTME = "encrypt_me";
    public final static String RESPONSEFIELDS = "response_fields";
    public final static String RESPONSESCRIPT = "response_script";
    public static final String HTTP_METHOD = "http_method";


    /**
     * PAYLOADTYPE, FIELDTYPE and STATUSTYPE all equal "type", so the same key means different
     * things depending on the enclosing object.
     */
    public final static String PAYLOADTYPE = "type";
    public final static String PAYLOADDATA = "data";

    public final static String FIELDID = "id";
    public final static String FIELDLABEL = "label";
    public final static String FIELDDEFAULTVALUE = "default_value";
    public final static String FIELDTYPE = "type";



    public final static String STATUS = "status";
    public final static String STATUSMSG = "message";
    public final static String STATUSTYPE = "type";


    public static final String URL = "url";
    /**
     * Keys of one header or parameter entry: its key, value, type and encryption flag.
     */
    public static final String PARAM_KEY = "param_key";
    public static final String PARAM_VALUE = "param_value";
    public static final String PARAM_TYPE = "param_type";
    public static final String IS_ENCRYPTED = "is_encrypted";

    public static final String AUTH_MECHANISM = "auth_mechanism";
    public static final String PAYLOAD_PARAMS = "payload_params";
    public static final String RESPONSE = "response";

    public final static String EXECUTEACTION = "execute_actions";
    public final static String RESPONSE_FORMAT = "response_format";

    /**
     * IS_ENABLED, USERID, FIELDSDATAID, MODULEID and GLOBALCONFIG are camelCase, unlike the
     * snake_case keys around them, and must be matched with that exact spelling.
     */
    public static final String IS_ENABLED = "isEnabled";

    public final static String SERVICECONFIG = "configuration";
    public final static String USERID = "userID";



    public final static String FIELDSDATAID = "fieldsDataID";
    public final static String MODULEID = "moduleID";
    public final static String VALUE = "value";

    public final static String  PASSWORD = "password";
    public final static String  ACCESSTOKEN = "accesstoken";
    public final static String  ISREQMENUENABLED = "req_menu_enabled";
    public final static String  ISTECHMENUENABLED = "tech_menu_enabled";
    public final static String  GLOBALCONFIG = "globalConfig";
    public final static String  SYNC_TO = "sync_to" ;
    public final static String  DELETE_INSTANCE = "delete_instance" ;


    public static final String ASSET_STATE = "asset_state";
    public static final String ASSET_STATES = "asset_states";
    /**
     * These three are state values rather than keys, written with capitals and spaces, so
     * comparisons against them must keep that exact form.
     */
    public static final String IN_STORE = "In Store";
    public static final String EXPIRED = "Expired";
    public static final String DISPOSED = "Disposed";
    public static final String ADD_ATTRIBUTE_IF_NOT_EXISTS = "add_attribute_if_not_exists";
    public static final String ENABLE_DEBUG_PRINTS = "enable_debug_prints";
    public static final String AUTO_CONFIGURE_SYNC_RULE = "auto_configure_sync_rule";
}
