package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import org.json.JSONObject;

/** The AI's suggestions on a request: whether one may be made, and the template suggested (AI_WOSuggestion). */
public class ZIAAPIUtil {

    /**
     * Sets the entity's scope for its action on its request: "canDoSuggestion" when the action's suggestions are on
     * and (unless an internal call) the signed-in user can see the request; "isSetRemindLater" when he asked to be
     * reminded of it later.
     */
    public static SDPAIEntity getZiaSuggestionScope(SDPAIEntity entity, boolean internalCall) throws Exception {
        Long workOrderId = entity.getWorkOrder();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        boolean canDoSuggestion = AIUtil.isZiaSuggestionEnabled(entity.optString("action_name"))
                && (internalCall || (workOrderId != null && AIUtil.isEntityInScope("request", workOrderId, userId)));
        JSONObject scope = new JSONObject();
        scope.put("canDoSuggestion", canDoSuggestion);
        scope.put("isSetRemindLater", workOrderId != null && AIUtil.isUserSetRemindLater(workOrderId, userId));
        entity.put("zia_scope", scope);
        return entity;
    }

    /** Records the template suggested for the request, replacing the one suggested before. */
    public static void recordZiaSuggestion(ZIAWOSuggestion suggestion) throws Exception {
        Long workOrderId = suggestion.getLong("workorder");
        Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        DataObject suggestionDO = ResourcesUtil.getInstance().get("AI_WOSuggestion", criteria);
        if (suggestionDO.isEmpty()) {
            Row row = new Row("AI_WOSuggestion");
            row.set("WORKORDERID", workOrderId);
            row.set("TEMPLATEID", suggestion.getLong("template"));
            suggestionDO.addRow(row);
            ResourcesUtil.getInstance().add(suggestionDO);
        } else {
            Row row = suggestionDO.getFirstRow("AI_WOSuggestion");
            row.set("TEMPLATEID", suggestion.getLong("template"));
            suggestionDO.updateRow(row);
            ResourcesUtil.getInstance().update(suggestionDO);
        }
    }
}
