package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * The reactions of a record: an entity takes them when its definition has a "reactions" field, whose entity holds
 * the reactions under the record.
 */
public class ReactionUtil {

    private static final ReactionUtil INSTANCE = new ReactionUtil();

    public static ReactionUtil getInstance() {
        return INSTANCE;
    }

    public boolean isReactionSupportedForEntity(Entity entity, NavigationInfo navInfo, APIRequest apiRequest) {
        Field reactions = EntityFields.getFieldByName(entity, "reactions");
        return reactions != null && reactions.getRefEntity() != null;
    }

    /** The record's reactions, listed through the reaction entity's own handler under the record. */
    public void appendReactions(Field reactionField, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        Entity reactionEntity = reactionField.getRefEntity();
        NavigationInfo underRecord = new NavigationInfo(reactionField.getEntity(), entityJSON.getId(), reactionField, null);
        APIRequest listed = SDPAPIUtil.invokeAPICall(reactionEntity.getName(), null, EntityOperation.GET, new JSONObject(), underRecord, true, null);
        JSONObject result = listed.er.getResultJSON(EntityOperation.GET);
        if (result.has(reactionEntity.getPluralName())) {
            entityJSON.put(reactionField.getName(), result.getJSONArray(reactionEntity.getPluralName()));
        }
    }
}
