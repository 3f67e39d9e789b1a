package com.calvodex.sdpod.v3api.bean;

/**
 * A prediction (action) of the AI platform as set for a module (name) of a portal: a row of
 * Zia_Module_Prediction_Mapping with its ZIA_PREDICTIONS internal name (entity "zia_module_prediction").
 */
public class ZiaPredictionModule extends EntityBeanObject {

    public static final String NAME = "name";
    public static final String ACTION = "action";
    public static final String ACTION_ENABLED = "action_enabled";
    public static final String PORTAL_ID = "portal_id";

    /** Read by AIModuleDAO from its table, not through a v3 entity: its id is its "id" key. */
    @Override
    public Long getId() {
        return has("id") ? Long.valueOf(optLong("id")) : super.getId();
    }

    public String getName() {
        return optString(NAME, null);
    }

    public String getAction() {
        return optString(ACTION, null);
    }

    public boolean getActionEnabled() {
        return optBoolean(ACTION_ENABLED);
    }

    /** The portal (helpdesk) the prediction is set for; null when it holds for every portal. */
    public Long getPortalId() {
        return isNull(PORTAL_ID) ? null : optLong(PORTAL_ID);
    }
}
