package com.calvodex.servicedesk.templates;

import java.util.List;

import org.json.JSONArray;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/** The agent of a category that names none: a user's roles are the user's own, and every layout is open. */
public class DefaultTemplateAgent implements TemplateAgent {

    public DefaultTemplateAgent(String category) {
    }

    @Override
    public List<String> getUserRoles(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getRolesOfUser(userId);
    }

    @Override
    public List<String> getUserRoles(EntityBeanObject record, APIRequest apiRequest) throws Exception {
        return getUserRoles(apiRequest.userId);
    }

    @Override
    public JSONArray getLayouts(EntityBeanObject record, APIRequest apiRequest, JSONArray layouts) {
        return layouts;
    }
}
