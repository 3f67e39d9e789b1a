/*
 * Stand-in for the AI service's vector search of the solutions (the service is another program, which this server does
 * not reach): no chunk of a solution matches.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VectorSolutionSearch {

    private static final VectorSolutionSearch INSTANCE = new VectorSolutionSearch();

    public static VectorSolutionSearch getInstance() {
        return INSTANCE;
    }

    /** The solutions' chunks like the query above the threshold, at most count of them: none, the service is not reached. */
    public List<JSONObject> search_chunks(String query, double threshold, int count) {
        return new ArrayList<>();
    }
}
