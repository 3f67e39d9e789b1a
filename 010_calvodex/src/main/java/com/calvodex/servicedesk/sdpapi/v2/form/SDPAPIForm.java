package com.calvodex.servicedesk.sdpapi.v2.form;

import com.adventnet.iam.security.SecurityRequestWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request of the older API (v2) and its answer: the operation and the entity path that it names (entity,
 * parent and grandparent with their ids, and a trailing operation such as approve), its input (input_data,
 * with the records under the entity's name and the list_info), and the status of each operation it ran
 * with the output and cookies that they give.
 */
public class SDPAPIForm {

    private final JSONArray operationStatus = new JSONArray();

    private final JSONObject output = new JSONObject();

    private final List<Cookie> cookies = new ArrayList<>();

    private String operationName;
    private String entity;
    private String singularName;
    private Long entityID;
    private String parentEntity;
    private Long parentEntityID;
    private String grandParent;
    private Long grandParentId;
    private String sophisticatedOperation;
    private Long technicianID;
    private JSONObject apiInputData = new JSONObject();
    private JSONObject listInfoJson;
    private HttpServletRequest httpRequest;
    private boolean validate = true;
    private boolean systemUser;
    private boolean forMoveRequest;
    private boolean fromApproval;
    private String approvalKey;
    private List<String> fieldsRequired = new ArrayList<>();

    public SDPAPIForm() {
    }

    /** The form of a web request, its operation and entity path given, its input read from input_data. */
    public SDPAPIForm(HttpServletRequest request, String operationName, String[] entities, Long[] ids, String sophisticatedOperation, Long technicianID) {
        this.httpRequest = request;
        this.operationName = operationName;
        int last = entities.length - 1;
        this.entity = entities[last];
        this.entityID = ids[last];
        if (last >= 1) {
            this.parentEntity = entities[last - 1];
            this.parentEntityID = ids[last - 1];
        }
        if (last >= 2) {
            this.grandParent = entities[last - 2];
            this.grandParentId = ids[last - 2];
        }
        this.sophisticatedOperation = sophisticatedOperation;
        this.technicianID = technicianID;
        String input = request.getParameter("input_data");
        if (input != null && !input.trim().isEmpty()) {
            this.apiInputData = new JSONObject(input);
        }
        this.listInfoJson = apiInputData.optJSONObject("list_info");
        for (Object field : apiInputData.optJSONArray("fields_required") == null ? new JSONArray() : apiInputData.getJSONArray("fields_required")) {
            fieldsRequired.add(String.valueOf(field));
        }
    }

    /** Adds an operation's status (from MessageUtil.constructMSGForm) under its code. */
    public void addOperationStatus(String code, JSONObject status) {
        operationStatus.put(new JSONObject(status.toString()).put("code", code));
    }

    /** Adds an operation's status: a message form, each of a list of them, or a plain message. */
    public void addOperationStatus(String code, Object status) {
        if (status instanceof JSONObject) {
            addOperationStatus(code, (JSONObject) status);
        } else if (status instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) status).length(); i++) {
                addOperationStatus(code, ((JSONArray) status).get(i));
            }
        } else if (status != null) {
            addOperationStatus(code, new JSONObject().put("message", String.valueOf(status)));
        }
    }

    /** Adds the output's keys to the answer. */
    public void addOutput(Object output) {
        if (output instanceof JSONObject) {
            JSONObject json = (JSONObject) output;
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                this.output.put(key, json.get(key));
            }
        }
    }

    public void addOutput(String key, Object value) {
        output.put(key, value);
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /** The answer: the statuses (response_status), the outputs and the list_info. */
    public JSONObject getResponse() {
        JSONObject response = new JSONObject(output.toString());
        response.put("response_status", operationStatus);
        if (listInfoJson != null) {
            response.put("list_info", listInfoJson);
        }
        return response;
    }

    /** The statuses added so far. */
    public JSONArray getOperationalStatus() {
        return operationStatus;
    }

    /** The ids of the input's records (those that carry an id), in a list the caller may add to. */
    public List getEntityIDs() {
        List ids = new ArrayList();
        JSONArray records = getEntityInputArray();
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).has("id")) {
                ids.add(records.getJSONObject(i).getLong("id"));
            }
        }
        return ids;
    }

    /** Whether any operation ended in an error. */
    public boolean hasFailed() {
        for (int i = 0; i < operationStatus.length(); i++) {
            if ("error".equals(operationStatus.getJSONObject(i).optString("status"))) {
                return true;
            }
        }
        return false;
    }

    /** The records of the input: those under the entity's name (or its singular name), one or a list. */
    public JSONArray getEntityInputArray() {
        Object records = apiInputData.opt(entity);
        if (records == null && singularName != null) {
            records = apiInputData.opt(singularName);
        }
        if (records instanceof JSONArray) {
            return (JSONArray) records;
        }
        JSONArray array = new JSONArray();
        if (records instanceof JSONObject) {
            array.put(records);
        }
        return array;
    }

    /** The fields of the index'th record; none when the input has no such record. */
    public HashMap getEntityInputMap(int index) {
        JSONArray records = getEntityInputArray();
        return index < records.length() ? new HashMap(records.getJSONObject(index).toMap()) : new HashMap();
    }

    public JSONObject getAPIInputData() {
        return apiInputData;
    }

    public void setAPIInputData(JSONObject apiInputData) {
        this.apiInputData = apiInputData;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getEntity() {
        return entity;
    }

    public void setSingularModuleName(String singularName) {
        this.singularName = singularName;
    }

    public Long getEntityID() {
        return entityID;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public Long getParentEntityID() {
        return parentEntityID;
    }

    public String getGrandParent() {
        return grandParent;
    }

    public Long getGrandParentId() {
        return grandParentId;
    }

    public String getSophisticatedOperation() {
        return sophisticatedOperation;
    }

    public Long getTechnicianID() {
        return technicianID;
    }

    public JSONObject getListInfoJson() {
        return listInfoJson;
    }

    public void setListInfoJson(JSONObject listInfoJson) {
        this.listInfoJson = listInfoJson;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    /** The web request as the security layer wraps it. */
    public SecurityRequestWrapper getHttpWrapper() {
        return httpRequest instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) httpRequest : new SecurityRequestWrapper(httpRequest);
    }

    /** The input needs no checks before the operation. */
    public void noValidation() {
        validate = false;
    }

    public boolean isValidationNeeded() {
        return validate;
    }

    /** The fields that the answer is to give (input_data's fields_required); none names all. */
    public List getFieldsRequired() {
        return fieldsRequired;
    }

    public boolean getSystemUser() {
        return systemUser;
    }

    public void setSystemUser(boolean systemUser) {
        this.systemUser = systemUser;
    }

    public boolean getForMoveRequest() {
        return forMoveRequest;
    }

    public void setForMoveRequest(boolean forMoveRequest) {
        this.forMoveRequest = forMoveRequest;
    }

    public void setFromApproval(boolean fromApproval) {
        this.fromApproval = fromApproval;
    }

    public void setApprovalKey(String approvalKey) {
        this.approvalKey = approvalKey;
    }

    private boolean allowedValuesRequired;
    private boolean listInfoRequired = true;
    private final List<String> responseIncludes = new ArrayList<>();

    /** Whether the answer carries the fields' allowed values (a new record's form). */
    public void setAllowedValuesRequired(boolean allowedValuesRequired) {
        this.allowedValuesRequired = allowedValuesRequired;
        if (allowedValuesRequired && !responseIncludes.contains("allowed_values")) {
            responseIncludes.add("allowed_values");
        }
    }

    public void setListInfoRequired(boolean listInfoRequired) {
        this.listInfoRequired = listInfoRequired;
    }

    /** What the answer includes beside the record ("allowed_values"). */
    public List<String> getResponseIncludes() {
        return responseIncludes;
    }
}
