/*
 * Plain stand-in for the Deluge engine's runner of an integration task's service desk API calls (the task's
 * package path, e.g. <portal>.<module>.<action>, with its input). The engine is not part of this program and is not
 * rebuilt (see OnPremiseDelugeUtil): a task is answered as not run ("failed", with the reason).
 */
package com.calvodex.deluge.integration;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class CFIntegTaskSDPAPIExecutor {

    public static Map<String, Object> executeSDPAPIs(LinkedList<String> packageTokens, Map params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("result", "failed");
        result.put("message", "Integration tasks need the Deluge script engine, which this server does not have: " + String.join(".", packageTokens));
        return result;
    }
}
