package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import org.json.JSONObject;

/** The AI service's predictions asked for a request's records. */
public class AIQueryUtil {

    private static final AIQueryUtil INSTANCE = new AIQueryUtil();

    public static AIQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether a requester's reply to a closed request should reopen it: the AI service's "reopen" query on the reply's
     * text. isZiaPredicted is true only when the service answered a prediction (reopenPrediction, with its mode).
     */
    public JSONObject doZiaReopenPrediction(DataObject requestDO, String conversationDesc, boolean isHtml, Long userId) throws Exception {
        JSONObject answer = ZiaOperationHandler.getInstance().queryData(new QueryParameter().setActionName("reopen").setQueryString(conversationDesc));
        JSONObject result = new JSONObject();
        boolean predicted = answer != null && answer.has("reopenPrediction");
        result.put("isZiaPredicted", predicted);
        if (predicted) {
            result.put("reopenPrediction", answer.getString("reopenPrediction"));
            result.put("mode", answer.optString("mode", "zia"));
        }
        return result;
    }
}
