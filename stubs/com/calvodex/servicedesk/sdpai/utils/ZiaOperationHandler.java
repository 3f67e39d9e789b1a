/*
 * Stand-in for the AI service's training (a model made or updated from a module's data set) and queries: the service
 * is another program, which this server does not reach, so a training makes no model and a query has no result.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import org.json.JSONObject;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZiaOperationHandler {

    private static final Logger LOGGER = Logger.getLogger(ZiaOperationHandler.class.getName());
    private static ZiaOperationHandler instance = null;

    public static synchronized ZiaOperationHandler getInstance() {
        if (instance == null) {
            instance = new ZiaOperationHandler();
        }
        return instance;
    }

    /** The id of the model trained: none (null). */
    public String trainData(TrainingParameter trParams) {
        LOGGER.log(Level.INFO, "The AI service is not reached: no {0} training of {1}", new Object[]{trParams.getOperation(), trParams.getActionName()});
        return null;
    }

    /** A query of an AI module (e.g. the mail parser): no result (no "result_bean"), the service is not reached. */
    public JSONObject queryData(QueryParameter qrParameter) {
        LOGGER.log(Level.INFO, "The AI service is not reached: no {0} query", qrParameter.getActionName());
        return new JSONObject();
    }
}
