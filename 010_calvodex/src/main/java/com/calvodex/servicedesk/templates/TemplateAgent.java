package com.calvodex.servicedesk.templates;

import java.util.List;

import org.json.JSONArray;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/** What decides, for a category of templates, the roles of a user and the layouts a user may use. */
public interface TemplateAgent {

    List<String> getUserRoles(Long userId) throws Exception;

    /** The roles of the user of the request, for the record. */
    List<String> getUserRoles(EntityBeanObject record, APIRequest apiRequest) throws Exception;

    /** Of the template's layouts, those the user of the request may use for the record. */
    JSONArray getLayouts(EntityBeanObject record, APIRequest apiRequest, JSONArray layouts) throws Exception;
}
