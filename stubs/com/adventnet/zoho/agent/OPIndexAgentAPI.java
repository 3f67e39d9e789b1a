/*
 * Stand-in for the maker's search service agent (another service's index, not rebuilt): the documents
 * that the product sends, kept in this process's memory by module and id (the "module" and "id" of
 * each document), for account "1", the only one the product names.
 */
package com.adventnet.zoho.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OPIndexAgentAPI {

    static final Map<String, JSONObject> DOCUMENTS = new ConcurrentHashMap<>();

    /** Adds the documents to the index, each in place of the one of the same module and id. */
    public static void notifyBulkChange(JSONArray documents) {
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            DOCUMENTS.put(document.opt("module") + "_" + document.opt("id"), document);
        }
    }
}
