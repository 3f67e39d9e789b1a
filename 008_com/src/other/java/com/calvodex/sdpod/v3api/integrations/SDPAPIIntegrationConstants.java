/*
 * String keys for reading and writing integration JSON: services, their actions, and request and
 * response configurations with headers, parameters, payloads, fields and authentication details.
 * Several constants share one value, so at runtime they are interchangeable and only the
 * constant's name tells which context it serves.
 */
package com.calvodex.sdpod.v3api.integrations;

public class SDPAPIIntegrationConstants {
    public static final String INTEGRATIONS = "integrations";
    public static final String SERVICEID = "id";
    public static final String SERVICENAME = "name";
    public static final String SERVICEDESC = "description";
    /**
     * ACTIONSARRAY and ACTIONS both hold "actions".
     */
    public static final String ACTIONSARRAY = "actions";
    public static final String ACTIONS = "actions";
    public static final String ACTIONID = "id";
    public static final String ACTIONNAME = "name";
    public static final String ACTIONDESC = "description";
    public static final String REQUESTCONFIGS = "request_configs";
    public static final String RESPONSECONFIGS = "response_configs";
    public static final String REQUESTHEADERS = "request_headers";
    public static final String REQUESTPARAMS = "request_params";
    public static final String URLPARAMS = "url_params";
    public static final String AUTHDETAILS = "auth_details";
    public static final String REQUESTPAYLOAD = "request_payload";
    public static final String REQUESTFIELDS = "request_fields";
    /**
     * encrypt_me and is_encrypted are separate keys, so data written under one is not found under
     * the other.
     */
    public static final String ENCRYPTME = "encrypt_me";
    public static final String RESPONSEFIELDS = "response_fields";
    public static final String RESPONSESCRIPT = "response_script";
    public static final String HTTP_METHOD = "http_method";
    /**
     * PAYLOADTYPE, FIELDTYPE and STATUSTYPE all map to "type", and SERVICEID, ACTIONID and FIELDID
     * all map to "id".
     */
    public static final String PAYLOADTYPE = "type";
    public static final String PAYLOADDATA = "data";
    public static final String FIELDID = "id";
    public static final String FIELDLABEL = "label";
    public static final String FIELDDEFAULTVALUE = "default_value";
    public static final String FIELDTYPE = "type";
    public static final String STATUS = "status";
    public static final String STATUSMSG = "message";
    public static final String STATUSTYPE = "type";
    public static final String URL = "url";
    public static final String PARAM_KEY = "param_key";
    public static final String PARAM_VALUE = "param_value";
    public static final String PARAM_TYPE = "param_type";
    public static final String IS_ENCRYPTED = "is_encrypted";
    public static final String AUTH_MECHANISM = "auth_mechanism";
    public static final String PAYLOAD_PARAMS = "payload_params";
    public static final String RESPONSE = "response";
    public static final String EXECUTEACTION = "execute_actions";
    public static final String RESPONSE_FORMAT = "response_format";
    /**
     * These keys use camelCase rather than the snake_case used above. Keys are matched exactly, so
     * changing their case would break lookups of data stored under them.
     */
    public static final String IS_ENABLED = "isEnabled";
    public static final String SERVICECONFIG = "configuration";
    public static final String USERID = "userID";
    public static final String FIELDSDATAID = "fieldsDataID";
    public static final String MODULEID = "moduleID";
    public static final String VALUE = "value";
    public static final String PASSWORD = "password";
    public static final String ACCESSTOKEN = "accesstoken";
}
