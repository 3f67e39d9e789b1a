/*
 * Runs batches of xPath queries against a document by building an XPath from each entry's "xpath"
 * string and passing it to XPath.read, which returns a JSONArray of matches. readPaths keys each
 * result by its xPath string, while readAndGetJSONArray joins every match into one array in query
 * order. A single shared instance comes from getInstance, which asks ApiInterfaceUtil's interface
 * implementation for the default evaluator on the first call and reuses it afterwards.
 */
package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XPathEvaluator {

    private static final Logger LOGGER = Logger.getLogger(XPathEvaluator.class.getName());
    
    private static XPathEvaluator xPathEvaluator = null;

    /**
     * Caches the first non-null evaluator; if the implementation returns null, each later call
     * asks it again.
     */
    public static XPathEvaluator getInstance(){
        if(xPathEvaluator == null){
            xPathEvaluator =  ApiInterfaceUtil.getApiInterfaceImpl().getDefaultXPathEvaluator();
        }
        return xPathEvaluator;
    }

    public JSONArray read(XPath xPath, Object document) throws Exception {
        return xPath.read(document);
    }


    public HashMap<String, JSONArray> readPaths(Object document, List<String> xPathStrings) throws Exception{
        return readPaths(document, new JSONArray(xPathStrings));
    }

    /**
     * Returns null when either argument is null. An entry with no "xpath" key yields an empty
     * string, which the XPath constructor rejects with SDPAPIException.
     */
    public HashMap<String, JSONArray> readPaths(Object document, JSONArray xPaths) throws Exception{
        if(document != null && xPaths != null){
            if(!(document instanceof JSONArray) && !(document instanceof JSONObject)){
                LOGGER.severe("xPaths can be read either from JSONArray of EntityBeanObjects/JSONObjects or EntityBeanObject/JSONObject.\n");
                throw new SDPAPIException(4001, "Invalid document type.");
            }
            HashMap<String, JSONArray> resultMap  = new HashMap<>();
            String xPathString;
            XPath xPath;
            JSONArray value;
            for(Object xPathObj: xPaths){
                xPathString = ((JSONObject)xPathObj).optString("xpath");
                xPath = new XPath(xPathString);
                value = read(xPath, document);
                // A repeated xPath string overwrites the earlier result, so the map holds one
                // entry per distinct string.
                resultMap.put(xPathString, value);
            }
            return resultMap;
        }
        else{
            return null;
        }
    }

    public JSONArray readAndGetJSONArray(Object document, List<String> xPathStrings) throws Exception{
        return readAndGetJSONArray(document, new JSONArray(xPathStrings));
    }

    public JSONArray readAndGetJSONArray(Object document, JSONArray xPaths) throws Exception{
        if(document != null && xPaths != null){
            if(!(document instanceof JSONArray) && !(document instanceof JSONObject)){
                LOGGER.severe("xPaths can be read either from JSONArray of EntityBeanObjects/JSONObjects or EntityBeanObject/JSONObject.\n");
                throw new SDPAPIException(4001, "Invalid document type.");
            }
            String xPathString;
            XPath xPath;
            JSONArray values, resultArray = new JSONArray();
            for(Object xPathObj: xPaths){
                xPathString = ((JSONObject)xPathObj).optString("xpath");
                xPath = new XPath(xPathString);
                values = read(xPath, document);
                // Matches are appended one at a time, so if queries a and b return [1,2] and [3],
                // the result is [1,2,3].
                for(Object value: values){
                    resultArray.put(value);
                }
            }
            return resultArray;
        }
        else{
            return null;
        }
    }

    public void validateXPaths(JSONObject notifyTo, String entityName) throws Exception{}

    public String getXPathDisplayName(String xPathString, String module){
        return xPathString;
    }
}
