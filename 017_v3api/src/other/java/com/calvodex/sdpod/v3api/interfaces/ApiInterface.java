/*
 * Host-side services the API framework calls: credentials, module and build flags, i18n messages,
 * value conversion for files, dates, doubles and time differences, HTML description files,
 * caching, encryption and persistence handles. ApiInterfaceUtil.getApiInterfaceImpl chooses and
 * creates the implementation, so each method here is behaviour that class must supply.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ApiInterface {
    public ApiCredential getApiCredential();
    public boolean isModuleEnabled(String moduleName);
    public boolean isDevelopmentBuild();
    public String extractTextFromHTML(String htmlContent) throws Exception;
    /**
     * Resolves a placeholder string into a field value for the given operation.
     */
    public Object getPlaceHolderReplaceValue(String placeholder, Field field, EntityOperation operation) throws Exception;
    public String getI18nMsg(String toInternationalize);
    /**
     * Overload that also passes an argument array along with the message key.
     */
    public String getI18nMsg(String toInternationalize, Object[] params);
    public Object getFileObject(Object input, Entity entity);
    public Object getDateOrDateTimeObject(Object input, Field field) throws Exception;
    public Object getDoubleObject(Object input);
    public Object getTimeDiffObject(Object input);
    public String getDescriptionFromFile(String descFile, String descPath, Long workOrderId) throws Exception;
    public String getHTMLContentFromFile(Entity entity, Long workspaceId, Field field) throws Exception;
    public void storeHTMLContentInFile(Entity entity, Long workOrderId, Field field, EntityBeanObject existBean) throws Exception;
    public void deleteHTMLFile(Entity entity, Long workspaceId, Field field) throws Exception;
    /**
     * Turns a millisecond timestamp into a JSON object rather than a plain value.
     */
    public JSONObject getDateTimeObject(Object dateInMillis) throws Exception;
    public void addNotiticationJob(HashMap trigJobDetails);
    /**
     * Looks up an entity instance by id; the return type is Object, so callers must cast the
     * result.
     */
    public Object getFromCache(Entity entity, Long id);
    public void handleCache(Entity entity, Object id, Long workspaceId, EntityOperation operation) throws Exception;
    public Object encrypt(String token) throws Exception;
    public Object decrypt(String encryptedToken) throws Exception;
    /**
     * Read-write, read-only and cached handles; the cached one is typed ReadOnlyPersistence, so
     * write calls cannot be made through it.
     */
    public Persistence getPersistence() throws Exception;
    public Persistence getReadOnlyPersistence() throws Exception;
    public ReadOnlyPersistence getCachedPersistence() throws Exception;
    public DynamicField getDynamicField(Field field, EntityBeanObject bean);
    public Object getFromDOCache(Object id, String entityName);
    /**
     * CachePersistence is typed Object, so the implementation must cast it itself.
     */
    public void addToCache(Object entityId, Object CachePersistence, String entityName, List createdData) throws Exception;
    public Long getMandatoryUserID() throws Exception;
    /**
     * Returns the dynamic fields for a field, keyed by name.
     */
    public Map<String, Field> getDynamicFields(Field field) throws Exception;
    public boolean hasValueForOperation(String displayValue, EntityOperation operation);
    public boolean validateDynamicFieldValue(DynamicField dynamicField, Object newValue);
}
