/*
 * Stand-in for the maker's search service agent (not rebuilt; see OPIndexAgentAPI): the callbacks
 * that the agent asks of the product.
 */
package com.adventnet.zoho.agent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SearchServiceAPI {

    /** The rows that the agent failed to index (ENTITY_ID "<pk>_<module id>"), sent again in full. */
    boolean requestForFullChanges(JSONArray requestFullChangeArray) throws Exception;

    void notifyIndexStatus(String ZSOID, List<Long> notifyIDs, int status);

    /** Of the search results, those the user may not see. */
    ArrayList<String> getInValidatedResults(JSONArray results, String userId, JSONObject jsonObject);

    /** All documents of a module sent again (the index lost). */
    boolean sendAllDocDetails(String module);
}
