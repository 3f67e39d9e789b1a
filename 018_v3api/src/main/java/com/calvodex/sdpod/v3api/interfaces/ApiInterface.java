/*
 * Contract that the host application implements so the API layer can reach host services: message
 * texts, encryption, persistence and JDBC connections, caches, file-stored descriptions and HTML
 * content, and the field, entity and constraint metadata used during validation. Most methods are
 * abstract, so every implementation must supply them. The default methods give fallback behaviour:
 * new evaluator and utility instances, a connection from the relational API singleton, portals
 * from the API configuration, and no-op or permissive answers for security, experimental features,
 * broadcasting and pick-list transforms. An implementation is obtained through ApiInterfaceUtil
 * and shared by every caller of that utility.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.xpath.XPathEvaluator;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Methods to be implemented by the host application for using the sdp-model classes.
 * The implementation class is loaded through ApiInterfaceUtil.
 */
public interface ApiInterface {

    ApiCredential getApiCredential();

    boolean isModuleEnabled(String name);

    boolean isDevelopmentBuild();

    String extractTextFromHTML(String value) throws Exception;
    
    /**
     * Supplies the value that replaces a named placeholder in a field, and may depend on whether
     * the operation is an add, update or delete.
     */
    public Object getPlaceHolderReplaceValue(String placeHolderName, Field f,EntityOperation operation) throws Exception;

    String getI18nMsg(String i18nKey);

    String getI18nMsg(String i18nKey, Object[] args);

    /**
     * Two getFileObject overloads exist: this one takes the raw value and its entity, and the
     * other takes the field first and returns a FileObject.
     */
    public Object getFileObject(Object value,Entity entity);

    public Object getDateOrDateTimeObject(Object recodValue,Field field) throws Exception;

    public Object getDoubleObject(Object recodValue);

    public Object getTimeDiffObject(Object recodValue);

    /**
     * Two description-file readers exist: this one resolves the file through a data object,
     * relative path and character set, and the other takes a file name, path and work-order id.
     */
    String getDescriptionFromFile(DataObject dataObject, Field f, String relativePath, String charSet, Long parentID) throws Exception;

    public String getDescriptionFromFile(String descFile, String descPath, Long workOrderId) throws Exception;

    String getHTMLContentFromFile(Entity entity, Long recordId, Field field) throws Exception;

    void storeHTMLContentInFile(Entity entity, Long recordId, Field field, EntityBeanObject bean) throws Exception;

    void deleteHTMLFile(Entity entity, Long recordId, Field field) throws Exception;

    public JSONObject getDateTimeObject(Object recodValue) throws Exception;

    public void addNotiticationJob(HashMap jobDetails);

    public Object getFromCache(Entity e, Long resourceId);

    void handleCache(Entity entity,Object json,Long resourceId,EntityOperation operation) throws Exception;

    public String encrypt(String strToEncrypt) throws Exception;
    
    public String decrypt(String strToDecrypt) throws Exception ;

    /**
     * The field-aware encrypt and decrypt overloads let an implementation vary the handling by
     * field, unlike the single-argument pair above.
     */
    String encrypt(String strToEncrypt,Field field) throws Exception;

    String decrypt(String strToDecrypt,Field field) throws Exception;

    public com.adventnet.persistence.Persistence getPersistence() throws Exception;

    public com.adventnet.persistence.Persistence getReadOnlyPersistence() throws Exception;

    public com.adventnet.persistence.ReadOnlyPersistence getCachedPersistence() throws Exception;

    /**
     * The evaluator of xpaths over entity beans; an implementation may give its own.
     */
    public default XPathEvaluator getDefaultXPathEvaluator() {
        return new XPathEvaluator();
    }

    public default DButilities getDBUtilitiesInstance() {
        return new DButilities();
    }

    /**
     * The default takes a pooled connection from the relational API singleton, and the caller owns
     * it and must close it.
     */
    public default Connection getConnection() throws java.sql.SQLException {
        return com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
    }

    /**
     * The default falls back to getConnection, so read-only callers share the same connection
     * source unless an implementation overrides this.
     */
    default Connection getROConnection() throws java.sql.SQLException {
        return getConnection();
    }

    public DynamicField getDynamicField(Field f, EntityBeanObject bean);

    public String longdateToString(long date, String format);

    public Object getFromDOCache(Object recordId, String cacheName);

    public void addToCache(Object recordId, Object beanOrDO, String cacheName, List moduleCheckFieldName) throws Exception;

    public Long getMandatoryUserID() throws Exception;

    public boolean hasValueForOperation(String fieldName, EntityOperation operation);
    
    public FileObject getFileObject(Field field,Object value) throws Exception;
    
    public String getDisplayValue(Field field,Object value) throws Exception;
    
    /**
     * Parses the value's text as epoch milliseconds, for example "1700000000000" becomes a Date
     * when the column holds a date and a Long otherwise; a non-numeric value throws
     * NumberFormatException and a null value throws NullPointerException.
     */
    public default Object getDateTimeValueToStore(Field field, Object value) throws Exception {
        if(SDPMetaDataUtil.isDateInDBColumn(field)) {
            return new Date(Long.parseLong(value.toString()));
        }else {
            return Long.parseLong(value.toString());
        }
    }
    
    public String getContextSpecificSequenceName(String beaninfoName);

    public Map<String, Field> getDynamicFields(Field field) throws Exception;

    /** The portals of the API's configuration. */
    public default List<String> getPortals() {
        return APIConfiguration.getPortals();
    }

    /**
     * The default reports the same fixed portal type for every request.
     */
    public default String getCurrentPortalType() {
        return "fw_default";
    }
    
    /**
     * The default returns -1 for every tuple; implementations may return a per-tuple limit.
     */
    public default long getTupleLimit(TupleProperty tuple) {
        return -1;
    }

    Object getFormattedValueForValidation(Field field, Object value, Object context) throws SDPAPIException;
    
    public Map<String, Constraint> getFieldConstraints(Field field);

    public Entity getEntityByName(String name);

    public Entity getEntityByPath(String name);

    public Entity getDynamicEntity(String entityName, Entity parentEntity);

    void validateDynamicFieldValue(DynamicField field,Object value,Object context) throws Exception;

    /**
     * The default gives no security filter context, so callers must handle a null result.
     */
    public default String getSecurityFilterContext() throws Exception{
        return null;
    }
    
    /**
     * The default neither checks nor throws, so no request is refused unless an implementation
     * overrides this.
     */
    public default void authorizeOperation(APIRequest apiRequest) throws Exception{
        
    }
    
    /**
     * The default reports every experimental feature as disabled for every entity.
     */
    public default boolean isExperimentalFeatureEnabled(ExperimentalFeature expFeature, Entity entity){
        return false;
    }

    /**
     * The default drops the event without passing it anywhere.
     */
    public default void broadcast(QEvent event) {
    }

    public String getMessageForErrorCode(int reasonCode);

    /**
     * The default leaves the JSON unchanged on both the input and output paths.
     */
    default void transformInputUDFPickListValue(Field udfField, JSONObject json) throws Exception {};

    default void transformOutputUDFPickListValue(Field udfField, JSONObject json) {}

    /** The entity of the options of a pick-list user-defined field: the option entity of the field's category. */
    Entity getOptionEntityByUDFFieldId(long udfFieldId) throws Exception;
}
