/*
 * Turns an error into the standard JSON response: the exception overload and the short overload
 * both pass through to the six-argument form. That form flattens an optional validation trace into
 * a dotted path such as order_line_items[0].amount, wraps the message in EntityMessages inside an
 * unnamed EntityOrRelationshipResponse, renders it as a GET result and adds hip_digest when one is
 * given.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.iam.security.JSONTemplateRule;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JSONResponseUtil
{
    public static JSONObject getJSONResponse(SDPAPIException ex)
    {
        // Always reports FAILED, taking the code, text and input field from the exception.
        return getJSONResponse(MessageType.FAILED, ex.getErrorCode(), ex.getMessage(), ex.getInputField());
    }

    public static JSONObject getJSONResponse(MessageType messageType, int errorCode, String errorMessage, String paramName)
    {
        // Passes null for both the digest and the trace, so the message has no path and the
        // response has no hip_digest.
        return getJSONResponse(messageType, errorCode, errorMessage, paramName, null, null);
    }
    
    /**
     * To get the JSON Response for validation exception which are represented in JSONException
     * @param jsonExceptionTrace trace of the actual JSONObject in the document whose validation fails. for example order_line_items[0].amount implies first element of the order_line_items array has amount field whose validation fails
     */
    public static JSONObject getJSONResponse(MessageType messageType, int errorCode, String errorMessage, String paramName, String hipDigest, List<JSONObject> jsonExceptionTrace)
    {
        // Stays null when no trace is supplied, so Message gets no path; an empty list instead
        // yields an empty string.
        String pathStr = null;
        if (jsonExceptionTrace != null)
        {
            StringBuilder path = new StringBuilder(""); 
            Iterator<JSONObject> traceItr = jsonExceptionTrace.iterator();
            while (traceItr.hasNext())
            {
                JSONObject traceObj = traceItr.next(); 
                String type = traceObj.getString(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name());
                if (JSONTemplateRule.JSON_ELEMENT_TYPE_INDICATOR.KEY.name().equals(type))
                {
                    // Only a key at list position 0 has no leading dot. Example: KEY
                    // order_line_items, INDEX 0, KEY amount gives order_line_items[0].amount.
                    if (jsonExceptionTrace.indexOf(traceObj) != 0)
                    {
                        path.append(".");
                    }
                    path.append(traceObj.get(JSONTemplateRule.JSON_EXCEPTION_TRACE.VALUE.name()));
                }
                else if (JSONTemplateRule.JSON_ELEMENT_TYPE_INDICATOR.INDEX.name().equals(type))
                {
                    // Indexes attach straight to the preceding key with no dot; trace entries of
                    // any other type add nothing.
                    path.append("[" + traceObj.get(JSONTemplateRule.JSON_EXCEPTION_TRACE.VALUE.name()) + "]");
                }
            }
            pathStr = path.toString();
        }
        Message message = new Message(messageType, errorCode, errorMessage, paramName, pathStr);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("");
        EntityMessages em = new EntityMessages();
        em.addMessageObj(message);
        er.addMessages(em);
        JSONObject resultJSON = er.getResultJSON(EntityOperation.GET);
        if (hipDigest != null)
        {
            resultJSON.put("hip_digest", hipDigest);
        }
        return resultJSON;
    }
}
