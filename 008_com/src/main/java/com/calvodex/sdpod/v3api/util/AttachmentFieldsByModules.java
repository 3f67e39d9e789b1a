/*
 * Base type for module-specific attachment-field hooks, resolved by entity name through a lazily
 * built name-to-class registry whose single entry is the release module implementation. Callers
 * obtain an instance from getAttachmentFieldsImpl and then call its abstract hooks for
 * authorization, list query scoping, data-object filling, sub-entity history, validation and
 * before/after DB events.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class AttachmentFieldsByModules {
    /**
     * Built on the first lookup and shared by all later callers.
     */
    private static HashMap<String, Class> attachmentFieldsMap = null;
    /**
     * Calls the registered class's static no-argument getInstance reflectively; unregistered names
     * return null, so callers must check. Class.forName runs on the first call and throws
     * ClassNotFoundException if the class is not on the classpath.
     */
    public static final AttachmentFieldsByModules getAttachmentFieldsImpl(String entityName) throws Exception {
        if(attachmentFieldsMap == null) {
            attachmentFieldsMap = new HashMap<String, Class>();
            attachmentFieldsMap.put("release_attachment_field", Class.forName("com.calvodex.servicedesk.release.utils.ReleaseAttachmentFieldsImpl"));
        }
        if(attachmentFieldsMap.containsKey(entityName)) {
            Class attachmentFieldImplClass = attachmentFieldsMap.get(entityName);
            Method getInstanceMethod = attachmentFieldImplClass.getDeclaredMethod("getInstance");
            return (AttachmentFieldsByModules) getInstanceMethod.invoke(null, null);
        }
        return null;
    }
    public abstract boolean isAuthorized(AuthInfo authInfo, JSONArray attachmentFieldArray, EntityBeanObject attachmentData, APIRequest apiRequest) throws Exception ;
    public abstract void scopeListData(APIRequest apiRequest, SelectQuery listdataquery, ListInfo listInfo, JSONArray attachmentFieldArr) throws Exception;
    public abstract void addDetailsInDO(APIRequest apiRequest, DataObject dataObj);
    public abstract void handleHistoryForSubEntity (Long entityId, Entity entity, String parentEntityName, String attachmentFieldEntityName, EntityBeanObject attachmentFieldJSON, DataObject attachmentFieldDO, Map<String, Long> subEntityFieldsHistMap) throws Exception;
    public abstract boolean validate(Map<String, FieldDiff> fieldsMap, EntityBeanObject attachmentData, APIRequest apiRequest);
    public abstract void afterDBEvent(EntityEvent event);
    public abstract void beforeDBEvent(EntityEvent event);
}
