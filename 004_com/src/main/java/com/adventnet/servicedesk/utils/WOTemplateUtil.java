package com.adventnet.servicedesk.utils;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil.TemplateChangeType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.util.Hashtable;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import java.util.TreeMap;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.text.MessageFormat;
import java.util.Date;
import org.json.JSONArray;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import com.adventnet.ds.query.DerivedColumn;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.MissingResourceException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import org.json.JSONException;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import org.apache.commons.collections4.BidiMap;

public class WOTemplateUtil {
    
	private static WOTemplateUtil woTemplateUtil = null;
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    protected static final List<String> REQUEST_TEMPLATE_TABLE_NAMES;


    private static WorkOrderUtil woUtil = null;
    private static SDAuthorizationUtil sdAuthUtil = null;

    public static final String DEFAULTTEMPLATE = "Default Request";
	public static final String DEFAULTSERVICEITEM = "Default Service Item";
    public static final String DISPLAYNAME = "label";				//NO I18N
    public static final String POSITION = "position";				//NO I18N
    public static final String REQUESTER_SET = "requester_can_set";	//NO I18N
    public static final String REQUESTER_VIEW = "requester_can_view";//NO I18N
    public static final String MANDATORY = "is_mandatory";			//NO I18N
    public static final String FIELDNAME = "field_name";			//NO I18N
    public static final String FORM_NAME = "form_name";				//NO I18N
    public 	static final String RESOURCE_NAME = "resource_name";	//No I18N
    public 	static final String QUESTION_NAME = "question_name";	//No I18N
    public static final String LAYOUT = "layout";
    public static final String FIELDTYPE = "display_type";			//NO I18N
    public static final String COLSPAN = "colspan";					//NO I18N
    public static final String ROWSPAN = "rowspan";					//NO I18N
    public static final String REQUESTER_DETAILS = "requester_details";
    public static final String ROW = "row_id";						//NO I18N
    public static final String COLUMN = "column_id";				//NO I18N
	public static final String SINGLE_LINE = "single_line";			//NO I18N
    public static final String MULTI_LINE = "multi_line";			//NO I18N
	public static final String MULTI_SELECT = "multi_select";		//NO I18N
    public static final String PICK_LIST = "pick_list";				//NO I18N
	public static final String NUMERIC = "numeric";					//NO I18N		
    public static final String DATE_FIELD = "datetime";				//NO I18N
	public static final String DECIMAL = "decimal";					//NO I18N
	public static final String LABEL = "Label";						//NO I18N
	public static final String CHECKBOX = "check_box";				//NO I18N
	public static final String SIMPLE_QUESTION = "simple_question";	//NO I18N
	public static final String TEXT_AREA = "text_area";				//NO I18N
	public static final String FAFR_KEY = "fafr_key";				//NO I18N
	public static final String DESCRIPTION = "description";			//NO I18N
	public static final String IS_PII = "is_pii";		//NO I18N

    static {
        ArrayList<String> tempRequestTemplateTableNames = new ArrayList<String>(19);
        tempRequestTemplateTableNames.add("LevelDefinition");
        tempRequestTemplateTableNames.add("StatusDefinition");
        tempRequestTemplateTableNames.add("ModeDefinition");
        tempRequestTemplateTableNames.add("PriorityDefinition");
        tempRequestTemplateTableNames.add("CategoryDefinition");
        tempRequestTemplateTableNames.add("UrgencyDefinition");
        tempRequestTemplateTableNames.add("ImpactDefinition");
        tempRequestTemplateTableNames.add("RequestTypeDefinition");
        tempRequestTemplateTableNames.add("RequestTemplate_List");
        tempRequestTemplateTableNames.add("RequestTemplate_Fields");
        tempRequestTemplateTableNames.add("RequestTemplate_UDF");
        tempRequestTemplateTableNames.add("Form_Customizer");
        tempRequestTemplateTableNames.add("ColumnAliases");
        tempRequestTemplateTableNames.add("Request_UDF_PickListValues");
        tempRequestTemplateTableNames.add("ServiceDefinition");
        REQUEST_TEMPLATE_TABLE_NAMES = Collections.unmodifiableList(tempRequestTemplateTableNames);
    }

	/**
	 * Lazily builds one shared instance under the class lock. A util class registered as
	 * "WOTEMPLATE_UTIL" takes precedence, and this class is the fallback when none is returned.
	 */
	public static synchronized WOTemplateUtil getInstance() throws Exception {
        if (woTemplateUtil == null) {
			ServiceDeskUtil.getInstance();
			woTemplateUtil = (WOTemplateUtil) ServiceDeskUtil.getUtilClassInstance("WOTEMPLATE_UTIL",null);//NO I18N
            if (woTemplateUtil == null) {
                woTemplateUtil = new WOTemplateUtil();
            }

            // A failure here is only logged: the instance is still returned with these helpers
            // left null, and they are never retried because the instance is already set.
            try {
                woUtil = WorkOrderUtil.getInstance();
                sdAuthUtil = HdServiceDeskUtil.getSDAuthorizationUtil();
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception Getting Instance of WOTemplateUtil ");
            }
        }
        return woTemplateUtil;
    }

	
	public String getTemplateName(Long tempId) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");

        // The cached map is keyed by template id with the name as value, and is stored against the
        // RequestTemplate_List table name.
        HashMap templateNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL", tableNames, false); //No I18N
        if (templateNameMap == null) {
            HashMap hm = null;

            // Under an MSP license the thread-local is swapped for an empty map while the map is
            // built, so the lookup covers every template. The finally block restores the caller's
            // value even if building fails.
            try {
				ServiceDeskUtil.getInstance();
				if (ServiceDeskUtil.isMSPLicense()) {
                    hm = MSPThreadLocal.get();
                    MSPThreadLocal.set(new HashMap());
                }

                templateNameMap = setTemplateMap(true);
            } finally {
				ServiceDeskUtil.getInstance();
				if (ServiceDeskUtil.isMSPLicense())
				{
					MSPThreadLocal.set(hm);
				}
            }
            CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames); //NO I18N
        }

        // Returns null for an unknown id, and logs the whole map to help trace the miss.
        String tempName = (String) templateNameMap.get(tempId);
        if (tempName == null) {
            logger.log(Level.INFO,"getTemplateName >> tempId : {0} >>  templateNameMap : {1}",new Object[]{tempId,templateNameMap});
        }
        return tempName;
    }

	/**
	 * Returns null rather than an empty object when the id has no template. The id is stored as a
	 * string.
	 */
	public JSONObject getTemplateNameAsJSON(Long tempId) throws Exception {
        JSONObject reqTemObj =null;
        if(getTemplateName(tempId) != null){
            reqTemObj = new JSONObject();
            reqTemObj.put("id", ""+tempId); //NO I18N
            reqTemObj.put("name", getTemplateName(tempId)); //NO I18N
        }
		return reqTemObj;
    }

    public Boolean isRequestTemplateIdExists(Long requestTemplateId) throws Exception {
        // Goes through getInstance so that a subclass supplied at startup answers the lookup.
        return getInstance().getTemplateName(requestTemplateId) != null;
    }

	/**
	 * The map is id to name, so this is a linear scan. The name match ignores case, the first
	 * match wins, and null means no template has that name.
	 */
	public  Long getTemplateId(String tempName) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");

        HashMap templateIdMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames, false); //No I18N
        if (templateIdMap == null) {
            templateIdMap = setTemplateMap(true);
            CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);//NO I18N
        }

        Long tempId = null;
        Iterator iter = templateIdMap.keySet().iterator();
        String name = null;
        while (iter.hasNext()) {
            tempId = (Long) iter.next();
            name = (String) templateIdMap.get(tempId);
            if (name.equalsIgnoreCase(tempName)) {
                break;
            }
            tempId = null;
        }
        return tempId;
    }

	
	/**
	 * A true order gives id to name; false or null gives name to id. Rows with a duplicate key
	 * overwrite earlier ones, so in name mode the last row with a given name wins.
	 */
	public HashMap setTemplateMap(Boolean order) throws Exception {
        DataObject rtlDO = getDOForTemplateMap();

        Iterator rtRows = rtlDO.getRows("RequestTemplate_List"); //NO I18N
        Row rtr = null;

        HashMap templateMap = new HashMap(10);
        while (rtRows.hasNext()) {
            rtr = (Row) rtRows.next();
            if (order != null && order.equals(true)) {
                templateMap.put(rtr.get("TEMPLATEID"), rtr.get("TEMPLATENAME"));//NO I18N
            } else {
                templateMap.put(rtr.get("TEMPLATENAME"), rtr.get("TEMPLATEID"));//NO I18N
            }
        }
        return templateMap;
    }
	
	 public DataObject getDOForTemplateMap() throws Exception {
        return  RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

    public Long getDefaultTemplateID() throws Exception {
        return getTemplateId(DEFAULTTEMPLATE);
    }

    public String getDefaultTemplateName() throws Exception {
        return DEFAULTTEMPLATE;
    }

    /**
     * Anything that parses as a Long is treated as an id, so a template whose name is all digits
     * cannot be found by name here.
     */
    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List")); //NO I18N
        Join defFldVals = new Join("RequestTemplate_List","RequestTemplate_Fields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1 ); //NO I18N
        Join actions = new Join("RequestTemplate_List","TemplateActions",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1 ); //NO I18N

        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;

        try {
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempID, 0);//NO I18N
        } catch (NumberFormatException nfe) {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), tempName, 0);//NO I18N
        }

        logger.log(Level.FINE,"getRequestTemplateSQL >> rtcr crit {0}", rtcr);

        sql.addJoin(defFldVals);
        sql.addJoin(actions);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        
        
        return sql;
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception
    {
        return getWorkOrderFieldDetails(request,  requestTemplate,  userType,  woID,  mode,  woPersonality,false);
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode) throws Exception {
        return getWorkOrderFieldDetails(request,  requestTemplate,  userType,  woID,  mode,  woPersonality,isArchiveMode,false);
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode, boolean fromFAFR) throws Exception {
        logger.log(Level.FINE,"in getWorkOrderFieldDetails >> RequestTemplate:{0} userType:{1} woID:{2} mode:{3} isArchiveMode:{4}",new Object[]{requestTemplate,userType,woID,mode,isArchiveMode});

        // A null or empty template falls back to the default template name.
        if (requestTemplate == null || requestTemplate.equals("")) {
            requestTemplate = DEFAULTTEMPLATE;
        }
        if(userType == null || userType.equals("")) {
            try {
                userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            } catch (Exception utexp) {
                logger.log(Level.SEVERE,"Could not fetch user type from login. UserType will be set as Requester. ", utexp.getCause());//NO I18N
                userType = "Requester";
            }
        }
        // Reached when the cache returns null without throwing. The user-type checks below ignore
        // case, so "requester" and "Requester" behave the same.
        if (userType == null) {
            userType = "requester";//NO I18N
        }
        ArrayList fields = null;
        // Technicians get the full field set. Other users in View mode get only requester-visible
        // fields, and in any other mode the editor check below applies.
        if ("Technician".equalsIgnoreCase(userType)) { //No I18N
            fields = getTemplateFieldDetails(request,requestTemplate.toString(),userType,fromFAFR);
        } else if ("View".equalsIgnoreCase(mode)) { //No I18N
            fields = getRequesterTemplateFields(request,requestTemplate.toString());
        } else {
			fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);
            if (mode!=null && fields != null && fields.size() > 0) {
					// An editor does not get the EDITORID field
					if( woID != null && HdSDAuthorizationUtil.getInstance().isEditor(new Long(woID))) {
						// Only the first EDITORID field is removed. The woID must be numeric or
						// new Long throws.
						for (int fieldCount=0 ; fieldCount< fields.size(); fieldCount++) {
							FieldDetail field = (FieldDetail)fields.get(fieldCount);
							if (field.getName().equalsIgnoreCase("EDITORID")) { //NO I18N
								fields.remove(field);
								break;
							}
						}
					}
			}
        }
        // Sorting first lets the extra fields be appended after the highest template position. For
        // example, a max position of 12 numbers the extras from 13.
        Collections.sort(fields, FieldDetail.FIELD_POSITION_ASC);
        if (mode != null) {
            Integer maxIndex = getMaxPosition(fields);
            fields.addAll(getWOExtraFields(mode, userType, ++maxIndex));
        }
        if(woID != null) {
            if (mode != null) {
                // On this path the template must be a numeric id. A template name, including the
                // default one, makes Long.valueOf throw NumberFormatException.
                ArrayList createOnlyFields = getCreateOnlyFields(Long.valueOf(requestTemplate.toString()), woPersonality);
                if (createOnlyFields != null) {
                   fields = removeFields(fields, createOnlyFields);
                }
            }
            // Archived work orders read their values through a separate path.
            if (!isArchiveMode) {
                setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate.toString());
            } else {
                setArcWorkOrderValues(fields, woID, woPersonality);
            }
        }

        if("View".equalsIgnoreCase(mode)) //No I18N
        {
            // View mode requires a numeric woID, because parseLong throws on null or on
            // non-digits.
            Long lWoid = Long.parseLong(woID);
            if (!isArchiveMode) {
                fields = getRequiredFields(fields, mode, lWoid, woPersonality);
            } else {
                fields = getRequiredFieldsForArcWO(fields, mode);
            }
        }
        return fields;
    }


    /**
     * Fills work order form fields from a template and its stored values, and trims field lists by
     * position, mode and viewability.
     */

    /** 
     * This method sets the values of all the Field Details for a workorder.
     * 
     * @param fields The ArrayList of field details.
     * @param woID The Unique ID of the workorder.
     */     
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception
    {
        logger.log(Level.FINE, "in setWorkOrderValues for woID {0}. Field Size is {1}", new Object[]{woID, fields.size()});
        // When no DataObject is passed, the work order is fetched by woID.
        if(woPersonality == null){
        	
            logger.log(Level.FINE, "WO personality is null, hence fetching the object");
        	SelectQuery sql = getWorkOrderSQL(woID); 
        	woPersonality = DataAccessUtil.getInstance().get(sql);
		}
        boolean templateChanged=false;
        TemplateChangeType templateConversionType= TemplateChangeType.NONE;
        Object woTemplate=woPersonality.getValue("WorkOrder","TEMPLATEID",(Criteria)null);
        // Unboxing cast: the column must hold a Boolean.
        boolean isServiceTemplate=(Boolean)woPersonality.getValue("WorkOrder", "IS_CATALOG_TEMPLATE",(Criteria) null);
        Object statusID=woPersonality.getValue("WorkOrderStates", "STATUSID",(Criteria)null);
        logger.log(Level.FINE, "template passed: {0} workorder tmeplate in DB: {1}", new Object[]{requestTemplate, woTemplate});
        HashMap<String, FieldDetail> oldTemplateFieldsMap=new HashMap<String, FieldDetail>();
        // requestTemplate must be non-null. It is compared with the stored TEMPLATEID as text, so
        // "12" against a stored 12L counts as unchanged.
        if(!requestTemplate.equals(woTemplate.toString())){
        	templateChanged=Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
        	for(int fieldCount = 0; fieldCount < fields.size(); fieldCount++)
            {
                FieldDetail field = (FieldDetail)fields.get(fieldCount);
                // The lookup map is built from the same fields list this method walks, so a later
                // field with a duplicate name replaces an earlier one.
                oldTemplateFieldsMap.put(field.getName(),field);
            }
        	// Catalog status of the stored and requested templates gives one of four conversion
        	// types. A non-numeric requestTemplate throws NumberFormatException here.
        	boolean isNewTempIsServiceReq=ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.valueOf(requestTemplate));
            boolean isOldTempIsServiceReq=ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)woTemplate);
            if (isOldTempIsServiceReq){
            	templateConversionType=isNewTempIsServiceReq?TemplateChangeType.SERVICE_TO_SERVICE:TemplateChangeType.SERVICE_TO_INCIDENT;
            }
            else{
            	templateConversionType=isNewTempIsServiceReq?TemplateChangeType.INCIDENT_TO_SERVICE:TemplateChangeType.INCIDENT_TO_INCIDENT;
            }

        }
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        for (Iterator fdIter=fields.iterator();fdIter.hasNext() ; ) 
        {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
            if(fd.getIsUDF())
            {
            
                tableName.append(fd.getUDFTableName());
                columnName.append(fd.getUDFColName());
            }
            else{
                // For non-UDF fields, setTableColumn fills the buffers from the field name. Fresh
                // buffers per field keep one field's names out of the next.
                setTableColumn(tableName, columnName, fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is {0} tableName: {1}", new Object[]{fieldName, tableName});
         
            try {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria) null);
                if (columnName.indexOf("LAST_TECH_UPDATE")>=0){
                    value= SDUtil.getTimeAsString((Long)value, " ");
                }
                else if (value!=null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE")>=0 || columnName.indexOf("TIME")>=0) && !(value.equals(new Long("0"))) && !(value.equals(new Long("-1")))){
                    Long date = (Long)value;
                    value = date.longValue() + ""; //No I18N
                }

                // Turns the &#39; entity in the display name back into an apostrophe.
                if (fieldName.equals("RESPONDEDTIME")){
                	String respondedTime = (String)fd.getDisplayName();
                	if(respondedTime.contains("&#39;")){
                		respondedTime = respondedTime.replaceAll("&#39;","'");
                		fd.setDisplayName(respondedTime);
                	}
                }
                // CIID is handled only when a request is present. The value becomes the list of
                // associated asset maps and the display is their names joined by commas, so A and
                // B give "A,B". An empty or null list leaves the column value in place.
                if("CIID".equals(fieldName) && request != null){
                	ArrayList<HashMap<String,Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(new Long(woID), (request.getHeader("User-Agent")));
                	if(ciList != null && !ciList.isEmpty()){
                		value = ciList;
                		String dispVal = "";
                		StringBuffer buff = new StringBuffer();
                		for (HashMap<String,Object> itr : ciList) {
                			String ciName = (String)itr.get("ASSETNAME");
                			buff.append(ciName);
                			buff.append(",");
						}
                		if(buff.length()>0){
                			dispVal = buff.substring(0, buff.length()-1);
                		}
	                	fd.setDisplayValue(dispVal);
	                	fd.setListValues(null);
                	}
                }
                // After a template change, the order of these tests decides which value wins. A
                // valid template value, still in fd before setValue runs, is kept when there is no
                // same-named field, either field is not editable, the stored value fails
                // validation, or the field is SITEID. This check runs before the conversion rules,
                // so those cases keep the template value even in a cross-type conversion.
                if (templateChanged){
                	FieldDetail oldTemplateFieldDetail=oldTemplateFieldsMap.get(fieldName);
                	if(isValidTemplateFieldValue(fd,fd.getValue())&&(oldTemplateFieldDetail==null||!oldTemplateFieldDetail.getEditable()|| !fd.getEditable()||!isValidTemplateFieldValue(fd,value)||"SITEID".equals(fieldName))){
                		fieldValues.put(fd.getFormName(), fd.getValue());
                	}
                	else if(templateConversionType==TemplateChangeType.SERVICE_TO_INCIDENT && "SERVICE".equals(fieldName)){
                		fieldValues.put(fd.getFormName(), fd.getValue());
                	}
                	else if(templateConversionType==TemplateChangeType.SERVICE_TO_INCIDENT || templateConversionType==TemplateChangeType.INCIDENT_TO_SERVICE){
                		if("DUEBYDATE".equals(fieldName) || "FR_DUETIME".equals(fieldName)){
                			fd.setValue(0L);
                   			fieldValues.put(fd.getFormName(), 0L);
                		}
                    	else{
                    		fd.setValue(value);
                       		fieldValues.put(fd.getFormName(), value);
                    	}               			
                	}
                	else{
                		fd.setValue(value);
               			fieldValues.put(fd.getFormName(), value);
                	}
                }
                else{
                		fd.setValue(value);
                 		fieldValues.put(fd.getFormName(), value);               		
                }
            }
            catch(Exception se) {
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        //Override the dropdown values
        if(HdServiceDeskUtil.getInstance().getUserId() != null)
        {
	        for (Iterator fdIter=fields.iterator();fdIter.hasNext() ; ) 
	        {	
	            FieldDetail fd = (FieldDetail)fdIter.next();
	    		String fieldName = fd.getName();
	    		if(!fd.getIsUDF()){
		    		Object val = fieldValues.get(fd.getFormName());
                    logger.log(Level.FINE, "{0}:-----:{1}", new Object[]{fd.getName(), val});
	    			if(val != null){
	    				if(fieldName.equals("URGENCYID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("IMPACTID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("REQUESTTYPEID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("PRIORITYID")){ //No I18N
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("LEVELID")){
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("MODEID")){
	    					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
	    				}
	    				else if(fieldName.equals("STATUSID")){ //No I18N
	    					Hashtable allowedStatuses = null;
	    					if(request!=null){
		    					allowedStatuses = WorkOrderUtil.getInstance().statusDefinitionFGA(request,new Long(val.toString()));
	    					}
	    					else{
	    						allowedStatuses = WorkOrderUtil.getInstance().statusDefinition();
	        					Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled"); //No I18N
                                Long statusId=Long.valueOf(val.toString());
	        					if(cancelStatusId != null && !cancelStatusId.equals(statusId)){
	    	        				if(!HdServiceDeskUtil.getInstance().getIsPending(statusId) || !ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) //No I18N
	    	        				{
	    	        					allowedStatuses.remove(cancelStatusId);
	    	        				}
	    	        			}
	    					}
                            ArrayList allowedStatusesInWorkFlow=null;
                            // An existing work order is loaded as the system user and its flow is
                            // used. A new one (woID null) uses the template's workflow with an
                            // empty bean. In both cases statusID is the WorkOrderStates value read
                            // at the start, not val.
                            if(woID!=null){
                                WorkOrder woBean=(WorkOrder)InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),new Long(woID)).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
                                Long wfID=woBean.getFlowID();
                                if(wfID!=null){
                                    allowedStatusesInWorkFlow=(ArrayList)RequestFlowBuilderUtil.getInstance().getValidStateIdsFromBuilder(woBean, (Long)statusID, null, wfID, true, null);
                                }
                            }
                            else{
                                Long wfID=RequestFlowBuilderUtil.getInstance().getWorkFlowIDFromTemplate(new Long(requestTemplate));
                                if(wfID!=null){
                                    allowedStatusesInWorkFlow=(ArrayList)RequestFlowBuilderUtil.getInstance().getValidStateIdsFromBuilder(EntityBeanObject.getNewBeanObject(Entity.getByName("request")), (Long)statusID, null, wfID, true, null);
                                }
                            }
	    					if(allowedStatusesInWorkFlow!=null){
                                // retainAll on the key set removes entries from the Hashtable
                                // itself.
                                allowedStatuses.keySet().retainAll(allowedStatusesInWorkFlow);
                            }
                            if(allowedStatuses != null) {
	    						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
	    					}
	    				}
						else if(fieldName.equals("CATEGORYID")){
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
						}
						else if(fieldName.equals("CLOSURECODEID")){
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
						}																	
						else if(!isServiceTemplate && fieldName.equals("SERVICE")){
	        				if(ServiceDeskUtil.getInstance().isMSPLicense()){
	        					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
	        				}else{
	        					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
	        				}
						}
						
	    			}
	    		}
	        }
        }
        return fieldValues;
    }

    /**
     * This method gets the fields to be present in a Form.
     * @param fields The fields which are in the template.
     * @param mode The mode in which the fields need to be present.
     * @param woID The Unique ID of the workorder.
     * @return ArrayList The ArrayList of field details needed for the mode.
     */
    protected ArrayList getRequiredFields(ArrayList fields,String mode, Long woID, DataObject woDO) throws Exception
    {
        logger.log(Level.FINE, "in getRequiredFields for mode {0}", mode);
        // This is a shallow copy. Removals touch only the copy, so iterating the original is safe,
        // but display values and renames below change the caller's FieldDetail objects.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        
        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent = true;
        if(woDO == null){
        	 userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else{
        	 if(woDO.containsTable("WorkOrder"))
         		userID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
        }
       
        FieldDetail fd ; 	
        while(fdIter.hasNext())
        {
            fd = (FieldDetail)fdIter.next();
            Integer pos=fd.getPosition();
            // Fields with a null or negative position are dropped in every mode. The checks below
            // apply only in view mode.
            if(pos==null||pos<0){//Fields without a position are dropped
                logger.log(Level.FINE, "getRequiredFields >> removing field {0}", fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if("view".equals(mode))
            {
                if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName))
                {
                    posFields.remove(fd);
                }
                else if ("CREATEDBYID".equals(fieldName)){
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("DEPTID".equals(fieldName))
                {
                    displayVal = (fd.getValue() == null)?"-":(HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue()));
                    fd.setDisplayValue(displayVal);
                }
                else if ("SLAID".equals(fieldName))
                {
                    displayVal = (fd.getValue() == null)?"-":(WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue()));
                    fd.setDisplayValue(displayVal);
                }
                else if ("TEMPLATEID".equals(fieldName))
                {
                    displayVal = getTemplateName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
            
                else if ("SUBCATEGORYID".equals(fieldName))
                {
                    Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long)null, (new Boolean(true)).booleanValue());
                    if (fd.getValue() != null)
                    {
                        displayVal = (String)hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                    
                }
                else if ("ITEMID".equals(fieldName))
                {
                    Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long)null, (new Boolean(true)).booleanValue());
                    if (fd.getValue() != null)
                    {
                        displayVal = (String)hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                    
                }
                else if ("GROUPID".equals(fieldName))
                {
                    // Renames the shared FieldDetail, so later lookups by the old name miss it.
                    fd.setName("QUEUEID"); //No I18N
                }
                else if ("TECHNICIANID".equals(fieldName))
                {
                    fd.setName("OWNERID"); //No I18N
                }
                else if ("IMPACTDETAILS".equals(fieldName))
                {       
                    fd.setDisplayValue((String)fd.getValue());
                }
                else if ("CLOSURECOMMENTS".equals(fieldName))
                {       
                    fd.setDisplayValue((String)fd.getValue());
                }
                else if ("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName)){	

                    // Kept only when the time is set and nonzero.
                    if (!(fd.getValue() != null && !(fd.getValue()).equals(new Long("0")))){
                        posFields.remove(fd);
                    }
                }
                
                else if ("STATUSID".equals(fieldName))
                {
                    // status, removeTimeSpent and displayVal carry over between iterations.
                    // TIMESPENTONREQ, CLOSURECODEID and CLOSURECOMMENTS see the status only if the
                    // STATUSID field comes earlier in the list, and once removeTimeSpent turns
                    // false it stays false.
                    status  = SDUtil.getStatusInternalName((Long)fd.getValue(),"null"); //No I18N 
                } 
                else if ("SERVICE".equals(fieldName))
                {
                	Hashtable hash = SDUtil.serviceDefinition((Long)null, (new Boolean(true)).booleanValue());
                	if (fd.getValue() != null)
                	{
                		displayVal = (String)hash.get(fd.getValue());
                	}
                	fd.setDisplayValue(displayVal);

                }
                
                if ("TIMESPENTONREQ".equals(fieldName)){
                    Long timeSpent;
                    if(fd.getValue() != null){
                        timeSpent = (Long)fd.getValue();
                        fd.setDisplayValue(WorkOrderUtil.getDisplayTime(timeSpent));
                    }
                }
                if ("Closed".equalsIgnoreCase(status)||"Resolved".equalsIgnoreCase(status)){
                	removeTimeSpent = false;
                }
                if ("TIMESPENTONREQ".equals(fieldName) && removeTimeSpent){
                	posFields.remove(fd);
                }
                if ("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)){
                	// Closure fields stay only for Closed with the ClosingRequest role, or for
                	// Resolved with the ResolvingRequest role and aging enabled.
                	if(!(("Closed".equalsIgnoreCase(status) && ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) || 
                			(ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") && "Resolved".equalsIgnoreCase(status) && WorkOrderUtil.getInstance().isAgingEnabled())))  //No I18N
                	{
                        posFields.remove(fd);
                    }
                }
                if ("EMAILCC".equals(fieldName)){
                	String emailCC = (String)fd.getValue();
                	if(emailCC != null && !"".equals(emailCC)){
                		// A line break follows each comma for display, so "a,b" becomes "a,<br>b".
                		// A null or empty value drops the field.
                		emailCC = emailCC.replaceAll(",",",<br>");
                		fd.setValue(emailCC);
                		fd.setDisplayValue(emailCC);
                	}
                	else{
                		posFields.remove(fd);
                	}
                }
        
                // Shows the editor's user name. The field is dropped when no editor is set.
                if ("EDITORID".equals(fieldName)){ //No I18N
                	Long editor = (Long)fd.getValue();
                	if(editor != null && !"".equals(editor)){
                		String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                		fd.setDisplayValue(editorName);
                	}
                	else{
                		posFields.remove(fd);
                	}
                }
                
            }
        }
        return posFields;
    } 

    /**
     * This method gets the viewable fields.
     * @param fields The fields which are in the template.
     * @return ArrayList The ArrayList of field details with viewable property.
     */
    protected ArrayList getViewableFields(ArrayList fields) throws Exception
    {
        
        // Shallow copy with non-viewable fields removed. Order is kept.
        ArrayList viewFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        
        while(fdIter.hasNext())
        {
            FieldDetail fd=(FieldDetail)fdIter.next();
            boolean view = fd.getViewable();
            if (!view)
            {
                viewFields.remove(fd);
            }
        }
        return viewFields;
    }   

    /** 
     * This method gets the Field Details ArrayList for a workorder.
     * 
     * @param requestTemplate The template for this workorder.
     * @param user The user to whom the fields have to be returned.
     * @return ArrayList The ArrayList of field details.
     */     
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception
    {
        // No request is passed.
        return getTemplateFieldDetails(null, requestTemplate, user);
    }

    /** 
     * This method gets the Field Details ArrayList for a workorder.
     * 
     * @param request The current request.
     * @param requestTemplate The template for this workorder.
     * @param user The user to whom the fields have to be returned.
     * @return ArrayList The ArrayList of field details.
     */     
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user) throws Exception
    {
        return getTemplateFieldDetails(request, requestTemplate, user, null);
    }

    /** 
     * This method gets the Field Details ArrayList for a workorder.
     * 
     * @param request The current request.
     * @param requestTemplate The template for this workorder.
     * @param user The user to whom the fields have to be returned.
     * @return ArrayList The ArrayList of field details.
     */     
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, String from) throws Exception
    {
    	// Passes false for the flag.
    	return getTemplateFieldDetails(request,requestTemplate,user,from,Boolean.FALSE);
    }

    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, boolean fromFAFR) throws Exception{
    	
    	// Passes null for from.
    	return getTemplateFieldDetails(request,requestTemplate,user,null,fromFAFR);
    }

	public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, String from, boolean fromFAFR) throws Exception{
		long startTime,endTime;
		startTime=System.nanoTime();
		String reqTemplate="";
		Long requestTemplateID=null;
		// A call counts as FAFR when the URI contains "FieldFormRule" or the action parameter is
		// "getFieldJson". The outer null check guards both tests.
		Boolean isFAFR = request != null && (request.getRequestURI() != null && request.getRequestURI().contains("FieldFormRule") || "getFieldJson".equalsIgnoreCase(request.getParameter("action")));
		logger.log(Level.FINE,"in getTemplateFieldDetails >> requestTemplate:{0} userType:{1}",new Object[]{requestTemplate,user});
		if (fromFAFR) {
			isFAFR = true;
		}
		// These thread-local flags are set only for a live request that is not FAFR, and they are
		// removed again just before the normal return.
		if (request != null && !fromFAFR) {
			APIContext.getThreadLocal().put("isFromRequestForm", true);
			APIContext.getThreadLocal().put("ignore_operation", true);
		}
		if(requestTemplate != null && !requestTemplate.equals(""))
		{
			try
			{
				// A non-numeric template value is caught below and used as the template name. Its
				// id is then looked up by that name.
				requestTemplateID = new Long(requestTemplate.toString());

				boolean isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);

				// "Default Service Item" is always routed as a service template. Its fields are
				// also rebuilt on every call further down, because the cache check is skipped for
				// it.
				if("Default Service Item".equals(getTemplateName(requestTemplateID))) {
					isServiceTemplate = true;
				}

				// Id -1 is the global FAFR scope and is never handed to the other template util.
				if(requestTemplateID != -1) {
// A service template is handled by service utils, a plain template by request utils.
// In MSP/SCP the instance may be forwarded to a subclass implementing the same method.
					if (isServiceTemplate && (getClass().getName().equals("com.adventnet.servicedesk.utils.WOTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && getClass().getName().equals("com.adventnet.servicedesk.utils.MSPWOTemplateUtil")))) {
						return ServiceTemplateUtil.getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					} else if(!isServiceTemplate && (getClass().getName().equals("com.calvodex.servicedesk.utils.ServiceTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && getClass().getName().equals("com.calvodex.servicedesk.utils.MSPServiceTemplateUtil")))) {
						return getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}
				}

				// For -1 the name becomes "global_fafr". It is reset to "" before the customizer
				// data is loaded.
				reqTemplate = getTemplateName(requestTemplateID);
				if (requestTemplateID == -1) {
					reqTemplate = "global_fafr";
				}
			}catch(NumberFormatException nfe){
				reqTemplate=requestTemplate.toString();
			}catch (Exception ue){
				logger.log(Level.SEVERE,"UnKnown exception in getTemplateFieldDetails :{0}  {1}", new Object[]{requestTemplate, ue});
			}
		}else{
			reqTemplate=	"Default Request";
		}
		logger.log(Level.FINE,"reqTemplate is {0}",reqTemplate);
		// The id is still null when a name was passed or parsing failed, so it is resolved from
		// the name.
		if(requestTemplateID == null)
			requestTemplateID = getTemplateId(reqTemplate);

// The SDP cache is one per template per user type (requester vs technician) and is
// kept across requests. The suffix keeps both variants cached independently.

		String usr;
		// Any user value other than "requester", including null, is cached under the technician
		// variant.
		if("requester".equalsIgnoreCase(user))
			usr = "_REQ";
		else
			usr = "_TCH";
		// For example, template 5, a requester and a FAFR call give
		// "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ_FAFR".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_" + requestTemplateID.toString() + usr;

// Template id -1 is the global FAFR scope; its cache key is taken from the module
// parameter, or a static key when there is no request.

		if(requestTemplateID == -1){
			if(request != null){
				// The module parameter is appended as-is, so a missing parameter yields
				// "..._null_TCH" or "..._null_REQ".
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+request.getParameter("module")+usr;
			}else{
				cacheName  = "REQUEST_TEMPLATE_FIELD_DETAILS_SERVICE"+usr;
			}
		}

		if(isFAFR){
			cacheName += "_FAFR";
		}

		logger.log(Level.FINE,"getting templateFieldDetails from cache {0}", cacheName);

		Long serviceId = null;
		try
		{
			// A serviceId parameter takes precedence over the template's parent service. A
			// non-numeric value throws here, which skips the parent lookup and leaves serviceId
			// null.
			if(request != null)
      {
				String serviceIdStr = request.getParameter("serviceId");

				if(serviceIdStr != null) {
					serviceId = new Long(serviceIdStr);
				}
      }

			if(serviceId == null && requestTemplateID != -1) {
				serviceId =  getParentService(requestTemplateID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception @ getTemplateFieldDetails(...) - {0}", e);
		}

// getTemplateFieldDetails() does not take the service id as an argument, so it is
// passed on to the field loaders through SDPThreadLocal.

		if(serviceId != null || requestTemplateID == -1){
			HashMap temp = new HashMap();
			temp.put("SERVICEID", serviceId);
			SDPThreadLocal.set(temp);
		}

		// An empty cached list is treated as a miss and rebuilt.
		ArrayList fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName, REQUEST_TEMPLATE_TABLE_NAMES, false);
		if (fields == null || fields.size() == 0 || "Default Service Item".equals(reqTemplate)){
			logger.log(Level.FINE,"Creating {0} Cache form scratch for template {1}", new Object[]{cacheName,requestTemplateID});
            // The build order matters: default fields, then UDF fields, then default values, then
            // constraints. Only then are requester-only removals applied.
            fields = new ArrayList(25);
            fields.addAll(getDefaultFields());
            logger.log(Level.FINE,"getTemplateFieldDetails >>  default field size {0} fields are :{1}",new Object[]{fields.size(), fields});
						// FAFR loads the same UDF tables and differs only in the isFAFR flag
						// passed to the loader.
						if(isFAFR){
							fields.addAll(getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false), true));
						} else {
							fields.addAll(getUDFFields());
						}
			logger.log(Level.FINE,"getTemplateFieldDetails >>  total field size {0}",fields.size());
				if (requestTemplateID == -1 && reqTemplate.equals("global_fafr")) {
					reqTemplate = "";
				}
				DataObject fcDO = getCustomizerDataForTemplate(reqTemplate);
				setTemplateDefaultValues(fields, reqTemplate, fcDO);
				setFieldConstraints(fields, reqTemplate, user, fcDO);

				if("requester".equalsIgnoreCase(user))
				{
					fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
				}
				logger.log(Level.FINE,"adding templateFieldDetails to cache {0}",cacheName);
				// ArrayList.clone is shallow, so the cache shares the FieldDetail objects. That
				// sharing is why each one is cloned again below before it is changed.
				CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), REQUEST_TEMPLATE_TABLE_NAMES);
			}

			// As the pick list values are getting added for UDF fields, that change will affect the template in the cache.
			// To avoid problems in the cache, we do a clone of all the fields instead of caching the same.
		ArrayList clonedFields = new ArrayList(fields.size());
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fdIter.next();

			FieldDetail fdCloned = (FieldDetail) fd.clone();
			switch(fdCloned.getName())
			{
				case "TECHNICIANID":
				case "SITEID":
				case "GROUPID":
					// Technician, site and group choices are computed per call and never stored in
					// the cache.
					addSGTAllowedValuesForFeildDetails(fdCloned, isFAFR);
					break;
				case "STATUSID":
					// With a request, status choices come from statusDefinitionFGA, given the id
					// of the "Open" status. Without one, the plain status definition is used.
					if(request != null){
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"))));
					}else{
						fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinition()));
					}
				break;
				case "MODEID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().modeDefinition()));
				break;
				case "LEVELID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().levelDefinition()));
				break;
				case "PRIORITYID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().priorityDefinition()));
				break;
				case "CATEGORYID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().categoryDefinition()));
				break;
				case "REQUESTTYPEID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
				break;
				case "IMPACTID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
				break;
				case "URGENCYID":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
				break;
				case "SERVICE":
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
				break;
				case "CONFIGURATION_ITEMS":
					if (!HdServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))
					continue;
				break;
			}
			String type=fdCloned.getType();
			// This runs after the switch. An option-type field without an href URL therefore gets
			// its allowed values from its own options, replacing any set above.
			if ((type.equals("Pick List") || type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")) && fd.getHrefURL().isEmpty())
			{
				fdCloned.setAllowedValues(getOptionAllowedValues(fdCloned));
			}

			// MSP/SCP adjustments apply only to technician views of a real template, never to the
			// global scope.
			if(ServiceDeskUtil.isMSPOrSCP() && requestTemplateID != -1)
			{
				if(!"requester".equalsIgnoreCase(user)) {
					modifyFieldDetails(fdCloned);
				}
			}

			clonedFields.add(fdCloned);

		}
		APIContext.getThreadLocal().remove("isFromRequestForm");
		APIContext.getThreadLocal().remove("ignore_operation");
		return clonedFields;
	}

	protected void setTemplateDefaultValues(ArrayList fields,String reqTemplate,DataObject fcDO) throws Exception
	{
		// The ColumnAliases lookup is restricted to the UDF tables in this list.
		String[] s = RequestUDFUtil.getInstance().getUDFTableList(false, false, true, false).toArray(new String[0]);
		Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),s,8);
		setTemplateDefaultValues(fields, reqTemplate, fcDO, gdcr);
	}

	/**
	 * 
	 * @param fields FieldDetails for all the fields
	 * @param reqTemplate Template name
	 * @param fcDO DataObject for Form_Customizer and RequestTemplate_Fields
	 * @param udfTableCrit Criteria for selecting the UDF tables whose default values are used
	 * @throws Exception
	 */
	protected void setTemplateDefaultValues(ArrayList fields,String reqTemplate,DataObject fcDO, Criteria udfTableCrit) throws Exception
	{
		Object defValue=null;
        DataObject rtDO=null;
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO =getCustomizerDataForTemplate(reqTemplate);
		}
        if(fcDO.containsTable("RequestTemplate_Fields")){
            rtDO = fcDO;
        }
        else{
            SelectQuery sql = getRequestTemplateSQL(reqTemplate);
            rtDO=DataAccessUtil.getInstance().get(sql);
        }
        DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases", udfTableCrit);
        logger.log(Level.FINE,"rtDO : {0}",rtDO);
        Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
		 	FieldDetail fd = (FieldDetail) fldIter.next();
			String fldName = fd.getName();
			Long udf_id		= fd.getColumnAliasId();
			String defValTable = null;
			String columnName = null;
			if (fd.getIsUDF())
			{
				columnName = fd.getName();
				fldName = fd.getDisplayName();
            }
            else
            {
				defValTable = "RequestTemplate_Fields";
				columnName = fd.getName();
				// A system field's name is lowercased and cut at its first "id", e.g. "PRIORITYID"
				// becomes "priority". Here it is used only for logging.
				fldName = fd.getName().toLowerCase();
				int idx = fldName.indexOf("id");
				fldName = (idx>=0) ? fldName.substring(0,idx) : fldName;
			}
			try
			{
				if (fd.getIsUDF())
				{
					// UDF defaults come from the Form_Customizer row keyed by the dynamic field
					// name. The column-alias default is used only when that lookup returns null.
					String api_key = getDynamicFieldName(fd.getType(), udf_id);
					Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),api_key, 0);
					defValue = fcDO.getValue("Form_Customizer","DEFAULT_VALUE",fldCrit);
				}
				else
				{
					if("SERVICE".equals(columnName))
					{
						// System defaults are read from the template's RequestTemplate_Fields row
						// without a filter, and the service default is stored as SERVICEID.
						defValue = rtDO.getValue(defValTable, "SERVICEID",(Criteria)null);
						//service can be null
	                }
					else if("STATUSID".equals(columnName))
					{
						defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
						// A stored status that is not a current status definition falls back to
						// "Open".
						if (!woUtil.getInstance().statusDefinition().containsKey(defValue))
						{
                            defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
                        }
					}
					else if("APPROVERS".equals(columnName))
					{
						defValue = "";
                    }
                    else
                    {
						defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
					}
				}
				logger.log(Level.FINE,"setTemplateDefaultValues >>> fieldName: {0} default value: {1}",new Object[]{fldName,defValue});                                
				// Date/Time UDF defaults are normalised to a numeric string, while 0 and -1 are
				// left unchanged. A non-numeric value throws, and the field keeps its earlier
				// value.
				if(defValue != null && !defValue.equals("") && fd.getIsUDF() && fd.getType().equalsIgnoreCase("Date/Time") && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1")))
				{
					Long date =new Long(defValue.toString());
					defValue = ""+date.longValue();
				}
				if(defValue==null && fd.getIsUDF())
				{
				    Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), udf_id, 0));
                    logger.log(Level.FINE,"setTemplateDefaultValues >>> new Crieria is {0}",newCR);
                    defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",newCR);
				}
				fd.setValue(defValue);
				fd.setDefaultValue(defValue);
			}
			catch(Exception er)
			{
			    // Failures for these four columns are ignored without logging.
			    if (columnName.equals("REQUESTERDETAILS") || columnName.equals("REQUESTER_NAME") || columnName.equals("SPACEID") || columnName.equals("CONFIGURATION_ITEMS")) {

			    } else {
                    logger.log(Level.SEVERE,"Exception fetching default value for " + columnName,er);
                }
			}
		}
	}

	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception
	{
		setFieldConstraints(fields,reqTemplate,user,null);
	}

	/**
	 * Applies the customizer's mandatory, editable and viewable flags and the position to each
	 * field. Requesters get INDEX_REQ, everyone else INDEX_TECH.
	 */
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user,DataObject fcDO) throws Exception
	{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){

		fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
		 	FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName=null;

			if (fd.getIsUDF())
			{
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}
			else
			{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if (idx >= 0)
				{
					fieldName = fieldName.substring(0,idx);
				}
			}
			// The key is built the same way as in setTemplateDefaultValues, e.g. "STATUSID"
			// becomes "status".
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName, 0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			Boolean mand=false, edit=true, view=true;
			Integer pos=-1, rid=-1, cid=-1;
			if(mevRow !=  null)
			{
				mand =(Boolean)mevRow.get("MANDATORY");
				edit =(Boolean)mevRow.get("EDIT");
				view =(Boolean)mevRow.get("VIEWABLE");
				if(user !=null && user.toLowerCase().equals("requester"))
				{
					pos  =(Integer)mevRow.get("INDEX_REQ");
				}
				else
				{
					pos  =(Integer)mevRow.get("INDEX_TECH");
				}

			}else{
				logger.log(Level.SEVERE,"FORM_CUSTOMIZER entry is null for the field :: {0}",fieldName);
				// Without a customizer row, title and status become mandatory at position 10 and
				// description becomes optional at position 10. Every other field stays optional,
				// editable and viewable at -1.
				if(fieldName.equals("title")||fieldName.equals("description")||fieldName.equals("status")){
					mand = true;
					edit = true;
					view = true;
					pos = 10;
					if(fieldName.equals("description")){
						mand = false;
					}
				}
			}
			// Null columns fall back to the same defaults. Row and column indexes are never read
			// from the row, so they always stay -1.
			if (mand!=null)
			{
				fd.setMandatory(mand);
			}
			else
			{
				fd.setMandatory(false);
			}

			if (edit!=null)
			{
				fd.setEditable(edit);
			}
			else
			{
				fd.setEditable(true);
			}

			if (view!=null)
			{
				fd.setViewable(view);
			}
			else
			{
				fd.setViewable(true);
			}
			if (pos!=null)
			{
				fd.setPosition(pos);
			}
			else
			{
				fd.setPosition(-1);
			}
			if (rid!=null)
			{
				fd.setRowIndex(rid);
			}
			else
			{
				fd.setRowIndex(-1);
			}
			if (cid!=null)
			{
				fd.setColumnIndex(cid);
			}
			else
			{
				fd.setColumnIndex(-1);
			}
		}
	}

	/**
	 * Keeps only fields whose customizer INDEX_TECH is 0 or more. A field with no customizer row
	 * or a null index is dropped.
	 */
	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user,DataObject fcDO) throws Exception
	{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		// Removals go to a copy, so iterating the original list cannot fail. remove(fd) deletes
		// the first element equal to fd.
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName=null;

			if (fd.getIsUDF())
			{
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}
			else
			{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if (idx >= 0)
				{
					fieldName = fieldName.substring(0,idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName, 0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			Integer pos=-1;
			if(mevRow !=  null)
			{
				pos  =(Integer)mevRow.get("INDEX_TECH");
			}
			if(pos!=null && pos>=0)
			{
				continue;
			}
			else{
				posFields.remove(fd);
			}
		}
		return posFields;
	}

	public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) throws Exception
	{
		// The technician field set is filtered down to viewable fields. Removing from the clone
		// keeps the iteration over fields valid.
		ArrayList fields = getTemplateFieldDetails(request,reqTemplate,"technician");
		ArrayList reqFields  =(ArrayList) fields.clone();
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fldIter.next();
			if(!fd.getViewable())
			{
				reqFields.remove(fd);
			}
		}
		logger.log(Level.FINE,"reqFields : {0}",reqFields);
		return reqFields;
	}

	public ArrayList getUDFFields() throws Exception
	{
		return getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false), false);
	}

	public ArrayList getUDFFields(ArrayList<String> udfTables, Boolean isFAFR) throws Exception
	{
		ArrayList udfFields = new ArrayList();
		for(String tableName : udfTables)
		{
			udfFields.addAll(getUDFFields(tableName, isFAFR));
		}
		return udfFields;
	}

	public ArrayList getTemplateSpecificQuestionFieldDetails(Long templateId) throws Exception {
		DataObject templateDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId,true);
		ArrayList associatedResourceFieldDetails=new ArrayList();
		Iterator columnAliasesIterator=templateDO.getRows("ColumnAliases");
		ArrayList<String> uniqueTables = new ArrayList<>();
		while(columnAliasesIterator.hasNext())
		{
			Row columnAliasesRow = (Row)columnAliasesIterator.next();
			String tableName = (String) columnAliasesRow.getString("TABLENAME");
			// Each UDF table is loaded once, in order of its first appearance among the
			// ColumnAliases rows.
			if(!uniqueTables.contains(tableName)){
				associatedResourceFieldDetails.addAll(getUDFFields(tableName, false));
				uniqueTables.add(tableName);
			}
		}
		return associatedResourceFieldDetails;
	}

    /**
     * Builds the field lists for work order templates: custom (UDF) fields from ColumnAliases, the
     * fixed default and extra fields, and insertion of a field relative to another one.
     */

    /**
     * Reads the custom fields of udfTable, from cache when present. The cache key combines the
     * translation key, the table name and an "_FAFR" suffix, so each language, table and FAFR flag
     * gets its own entry.
     */
    protected ArrayList getUDFFields(String udfTable,Boolean isFAFR) throws Exception{
    	logger.log(Level.FINE,"in WOTemplateUtil.getUDFFields for table {0}",udfTable);    	
        Map<String, Field> udfFieldDetails = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"),"udf_fields"));
        ArrayList tableNames=new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("Request_UDF_PickListValues");
        String fafrCacheName = "";
        if(isFAFR){
            fafrCacheName = "_FAFR";
        }
        // The base entity is "request" only when the thread context carries isFromRequestForm. It
        // feeds both the cache key and the translated column choice, so the two stay consistent.
        String baseEntityName = (APIContext.getThreadLocal().get("isFromRequestForm") != null) ? "request" : null;
        String languageKey = TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName,"request_option");
        // The same tableNames list is passed here and to addToCache below, so reads and writes
        // name the same tables.
        ArrayList ufl=(ArrayList)CacheManager.getCacheRepository().getFromCache("UDF_FIELD_DETAILS_"+ languageKey+udfTable+fafrCacheName,tableNames,true);
        logger.log(Level.FINE,"From UDF_FIELD_DETAILS_"+udfTable+fafrCacheName+" CACHE:"+ufl);
        if(ufl==null){
        	Long productReferId = SDModuleUtil.getEntityID("product");
            ufl=new ArrayList();
      		Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),udfTable,0);
    		
    		DataObject udfDO =DataAccessUtil.getInstance().get("ColumnAliases",fieldCriteria);
    		Iterator rows =udfDO.getRows("ColumnAliases");
    		while(rows.hasNext()){
    			Row urow = (Row) rows.next();
    			Long refEntityID = (Long) urow.get("REFERENCE_ENTITY_ID");
    			Boolean isRefField = (refEntityID != null)? true : false;
    			String colName= (String)urow.get("COLUMNNAME");
    			String tableName= (String)urow.get("TABLENAME");
    			String name = (String)urow.get("ALIASNAME");
    			String type = (String)urow.get("FIELD_TYPE");
    			String default_val =(String)urow.get("DEFAULT_VALUE");
    			Boolean is_common = (Boolean) urow.get("IS_COMMON");
    			String fieldGroup = (String) urow.get("FIELD_GROUP");
    			// A field counts as active only when its STATUS equals the id of the "published"
    			// status.
    			Boolean isActiveField = ((Long)urow.get("STATUS")).longValue()==AdditionalFieldUtil.getFieldStatusId("published");
    			Boolean is_pii = (Boolean) urow.get("IS_PII");
    			Long columnAliasId = (Long)urow.get("COLUMNALIASESID");
    			CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(type);
    			String apiKey = urow.getString("API_NAME");
    			FieldDetail fd=null;
    			fd=new FieldDetail(apiKey,name,type);
    			fd.setIsUDF(true);
    			fd.setFormName(apiKey);
    			fd.setColspan(1);
    			fd.setDefaultValue(default_val);
    			fd.setIs_common_udf(is_common);
    			fd.setIsPIIField(is_pii);
    			fd.setIsActiveField(isActiveField);
    			if(fieldGroup != null && "resources".equalsIgnoreCase(fieldGroup)){
    				fd.setIsResource(Boolean.TRUE);
    				String configStr = (String) urow.get("CONFIG_JSON");
    				if(configStr!=null && !"".equals(configStr)){
    				    JSONObject configJson = new JSONObject(configStr);
						if(configJson.has("enable_cost")){
							fd.setIsOptionHasCost(configJson.optBoolean("enable_cost"));
						}
    				    if(configJson.has("enable_image")){
    				        fd.setIsOptionsHasImage(configJson.optBoolean("enable_image"));
                        }
                    }
					
    				// Any reference entity other than the product entity is labelled "software".
    				if(refEntityID != null){
    					if(refEntityID.equals(productReferId)){
    			        	fd.setReferEntityName("product");
    			        }else{
    			        	fd.setReferEntityName("software");	
    			        }
    				}
    			}
    			
    			ArrayList pickListValues = new ArrayList();
    			HashMap listVlaues = new LinkedHashMap();
    			// Options are loaded only for choice-type fields that do not refer to another
    			// entity. Reference fields get empty option lists.
    			if((type.equals("Pick List")||type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")) && refEntityID == null){
    				SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
    				pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
    				final Column translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, Entity.getByName("request_option"), (Field)EntityFields.getTranslatedFields(Entity.getByName("request_option")).get(0));
    				pickSQL.addSelectColumn(translatedColumn);
    				// The translated column can differ from VALUE, and VALUE is then selected as
    				// well.
    				if(!translatedColumn.getColumnName().equals("VALUE")) {
    					pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
    				}
    				Criteria plCR = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), columnAliasId, 0);
    				// Deleted options are excluded, and the rest are sorted by VALUE_INDEX
    				// ascending.
    				plCR = plCR.and(new Criteria(new Column("Request_UDF_PickListValues", "IS_DELETED"), false, 0));
    				pickSQL.setCriteria(plCR);
    				pickSQL.addSortColumn(new SortColumn("Request_UDF_PickListValues", "VALUE_INDEX", true));
    				// Final aliases are needed because the anonymous transformer can capture only
    				// final locals.
    				final ArrayList pickListValues1 = pickListValues;
    				final HashMap listVlaues1 = listVlaues;
    				SDQueryExecutor.execQuery(pickSQL, new SDQueryExecutor.SDDataSetTransformer<Object>() {
                         public Object transform(DataSet ds) throws SQLException {
                           while(ds.next()) {
                               String val =(String)ds.getAsString(translatedColumn.getColumnAlias());
                               Long optionID =(Long)ds.getAsLong("PickListID");
                               pickListValues1.add(val);
                               // listVlaues is a LinkedHashMap, so its keys keep the VALUE_INDEX
                               // order. If two options share a label, the list keeps both but the
                               // map keeps only the id of the later one.
                               listVlaues1.put(val, optionID);
                           }	         
                           return null;
                       }
                    });
    			}
    			fd.setAllowedValues(pickListValues);
    			fd.setListValues(listVlaues);
    			fd.setColumnAliasId(columnAliasId);
    			if (isRefField) {
    				fd.setHrefURL("/requests/" + apiKey);
    				// In FAFR mode the reference flag is left unset instead of being set to false.
    				if (!isFAFR) {
    					fd.setIsReferField(true);
    				}
    			}
    			else fd.setIsReferField(false);
    			fd.setUDFColName(colName);
    			fd.setUDFTableName(tableName);

    			// Constraints are attached only when the API metadata has a field with this API
    			// name.
    			if(udfFieldDetails.get(apiKey) != null){
    				fd.setUdfConstraintsJson(udfFieldDetails.get(apiKey).getConstraintsForMetaInfo());
    			}
    			
    			ufl.add(fd);
    		}
    		logger.log(Level.FINE,"adding to chache UDF_FIELD_DETAILS :{0}\n{1}",new Object[]{ufl.size(),ufl});
    		// ArrayList.clone is shallow, so the cache holds the same FieldDetail objects as ufl.
    		CacheManager.getCacheRepository().addToCache("UDF_FIELD_DETAILS_"+ languageKey+udfTable+fafrCacheName,ufl.clone(),tableNames);
        }
        // Callers get a clone of each FieldDetail rather than the instances held in the cache.
        // This applies both when the list was just built and when it came from cache.
        ArrayList clonedFields = new ArrayList(ufl.size());
        Iterator fdIter = ufl.iterator();
        while(fdIter.hasNext()) {
        	FieldDetail fd = (FieldDetail) fdIter.next();
        	FieldDetail fdCloned = (FieldDetail) fd.clone();
        	clonedFields.add(fdCloned);
        }
        
        return clonedFields;
    }

    /**
     * Builds the fixed request fields from parallel arrays. Id, name, type and form arrays must
     * have the same length and line up by index. The base set has 21 entries, and the variant
     * below has 20.
     */
    public ArrayList getDefaultFields() throws Exception{
									/* 0 				1 			2 				3 			4 				5 				6 				7 				8 			9 				10 			11 				12 				13 					14		15 				16 				17				18			19 		20 						*/
    	String[] baseFLId 		= 	{"STATUSID",	"MODEID",	"LEVELID",		"PRIORITYID",	"TECHNICIANID",	"GROUPID", 		"CATEGORYID",	"SUBCATEGORYID","ITEMID",	"TITLE",		"SITEID",	"DESCRIPTION",	"REQUESTERDETAILS",	"RESOLUTION",		"EMAILCC",	"REQUESTTYPEID", "REQUESTER_NAME", "IMPACTID",	"IMPACTDETAILS","URGENCYID",	"CONFIGURATION_ITEMS"};
    	String[] itilFLId		=	{"SERVICE"};
    	String[] spaceFLId		=	{"SPACEID"};
    	String[] baseFLName 	= 	{"sdp.requests.common.status",	"sdp.requests.common.mode",	"sdp.requests.common.level",	"sdp.requests.common.priority",	"sdp.requests.common.technician",	"sdp.requests.common.queue",	"sdp.requests.common.category",	"sdp.common.subcategory","sdp.common.item",	"sdp.requests.common.title",	"sdp.requests.common.site",	"sdp.requests.common.desc",	"sdp.requests.viewrequest.requesterdetails",	"sdp.requests.viewrequest.resolution",	"sdp.requests.newrequest.emailcc",	"sdp.requests.common.requesttype", "sdp.requests.newrequest.name", "sdp.problem.impact",	"sdp.problem.impactdetails","sdp.itil.common.urgency",	"ae.cmdb.search.cis"};
		String[] itilFLName		=	{"sdp.request.serviceaffected"};
		String[] spaceFLName	=	{"space.field"};		
		String[] baseFLType 	= 	{"status",		"mode",		"level",		"priority",		"technician",		"group",		"category",		"subCategory",	"item",		"Subject",		"site",		"Description",	"RequesterDetails",				"resolution",		"emailcc",	"requestType",	"requester_name", "impact",		"Multi Line",	"urgency",		"configuration_items"};
		String[] itilFLType		=	{"service"};
		String[] spaceFLType	=	{"space"};
											/* 0		1		2				3			4			5			6			7			8		9		10		11			12				13				14			15		16			17				18			19	20 					*/
		String[] baseFLForm 	= 	{"status",	"modeID",	"level",		"priority",	"technician","group",	"category",	"subCategory",	"item",	"title","siteID",		"description",	"noProperty",			"resolution",		"emailCC",	"requestType",	"requester_name",	"impact",		"impactDetails","urgency",	"configuration_items"};
		String[] itilFLForm		=	{"incidentService"};
		String[] spaceFLForm	=	{"space"};
		// With no sites, or on MSP/SCP with sites disabled, the variant arrays drop the SITEID
		// entry from all four arrays at the same index.
		if(HdServiceDeskUtil.getInstance().getAllSite().size() <=0 || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSiteEnabled() == false)){
			baseFLId 	= 	new String[]{"STATUSID",	"MODEID",	"LEVELID",		"PRIORITYID",	"TECHNICIANID",	"GROUPID", 		"CATEGORYID",	"SUBCATEGORYID","ITEMID",	"TITLE",		"DESCRIPTION",	"REQUESTERDETAILS",	"RESOLUTION",		"EMAILCC",	"REQUESTTYPEID", "REQUESTER_NAME", "IMPACTID",	"IMPACTDETAILS","URGENCYID",	"CONFIGURATION_ITEMS"};
			baseFLName 	= 	new String[]{"sdp.requests.common.status",	"sdp.requests.common.mode",	"sdp.requests.common.level",	"sdp.requests.common.priority",	"sdp.requests.common.technician",	"sdp.requests.common.queue",	"sdp.requests.common.category",	"sdp.common.subcategory","sdp.common.item",	"sdp.requests.common.title",	"sdp.requests.common.desc",	"sdp.requests.viewrequest.requesterdetails",	"sdp.requests.viewrequest.resolution",	"sdp.requests.newrequest.emailcc",	"sdp.requests.common.requesttype", "sdp.requests.newrequest.name", "sdp.problem.impact",	"sdp.problem.impactdetails","sdp.itil.common.urgency",	"ae.cmdb.search.cis"};
			baseFLType 	= 	new String[]{"status",		"mode",		"level",		"priority",		"technician",		"group",		"category",		"subCategory",	"item",		"Subject",		"Description",	"RequesterDetails",				"resolution",		"emailcc",	"requestType",	"requester_name", "impact",		"Multi Line",	"urgency",		"configuration_items"};
			baseFLForm 	= 	new String[]{"status",	"modeID",	"level",		"priority",	"technician",	"group",	"category",	"subCategory",	"item",	"title",		"description",	"noProperty",			"resolution",		"emailCC",	"requestType",	"requester_name",	"impact",		"impactDetails","urgency",	"configuration_items"};
		}
		ArrayList fldList=null;
		fldList = new ArrayList();		
		FieldDetail fd	= null;
		for(int i=0;i<baseFLId.length;i++){
			fd=new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
			String fieldName = fd.getName();
			// Title, description, requester details, resolution and requester name take two
			// columns; every other base field takes one.
			if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
				fd.setColspan(2);
			}else{
				fd.setColspan(1);
			}			
			fd.setFormName(baseFLForm[i]);
			fldList.add(fd);
		}
		for(int k=0; k<itilFLId.length; k++){
			fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);
			String fieldName = fd.getName();
			fd.setColspan(1);
			fd.setFormName(itilFLForm[k]);
			fldList.add(fd);
		}
		// Space fields are added only when the Space module is enabled and the helpdesk portal
		// short name is "facility". Their colspan is not set here.
		if((HdServiceDeskUtil.getInstance().isModuleEnabled("Space")) && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
			for(int k=0; k<spaceFLId.length; k++){
				fd = new FieldDetail(spaceFLId[k], spaceFLName[k], spaceFLType[k]);
				fd.setFormName(spaceFLForm[k]);
				fldList.add(fd);
			}
		}	
       logger.log(Level.FINE,"returnning default fields DEFAULT_FIELD_DETAILS {0}\n{1}",new Object[]{fldList.size(),fldList});
        return fldList;
   }

    /**
     * Returns the mode and user-type dependent extra fields, numbered from startPos upward. mode
     * is expected to be "add", "edit" or "view".
     */
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception{
           logger.log(Level.FINE,"in getWOExtraFields >> mode: {0}, userType:{1} startPos:{2}",new Object[]{mode,userType,startPos});
           // An odd start is rounded up, for example 5 becomes 6.
           if(startPos%2 !=0) startPos++;
           // start position is always even
           String baseFLId[] = null, baseFLName[] = null,  baseFLType[] = null,  baseFLForm[] = null;

           if("add".equals(mode)){
                   baseFLId    =  new String[]{"ATTACHMENT"};
                   baseFLName     =  new String[]{"sdp.common.attachments"};
                   baseFLType       =  new String[]{"attachment"};
                   baseFLForm       =  new String[]{"attachments"};
           } else if("edit".equals(mode)){
                // Technicians get the date, SLA-time and reason fields in edit mode. Other users
                // get only attachments and reason.
                if(userType.toLowerCase().equals("technician")){
                    baseFLId    = new String[] {"CREATEDDATE","RESPONDEDDATE","DUEBYDATE","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","RESOLVEDDATE","COMPLETEDDATE","FR_DUETIME","ATTACHMENT","REASON"};
                    baseFLName      = new String[] {"sdp.requests.common.createddate","sdp.requests.viewrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.common.scheduledstarttime","sdp.change.scheduledendtime","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate","sdp.request.details.responsetime","sdp.common.attachments","sdp.request.edit.reason"};
                    baseFLType       = new String[] {"createddate","respondeddate","duebydate","scheduled_start_time","scheduled_end_time","resolveddate","completeddate","frduebydate","attachment","reason"}; 
                    baseFLForm     = new String[] {"createdTime",  "respondedTime",  "dueByDate","scheduled_start_time","scheduled_end_time" ,"resolvedTime","completedTime"  , "frDueByDate",    "attachments",    "memo"};
                }
                else{
                   baseFLId     = new String[] {"ATTACHMENT"   , "REASON"};
                   baseFLName    = new String[] {"sdp.common.attachments", "sdp.request.edit.reason"};
                   baseFLType      = new String[] {"attachment",   "reason"}; 
                   baseFLForm      = new String[] {"attachments",   "memo"};
                }
           }
           else if("view".equals(mode)){
                   if(userType.toLowerCase().equals("technician")){
                        baseFLId    = new String[] {"CIID", "CREATEDBYID",  "DEPTID", "SLAID", "TEMPLATEID", "CREATEDTIME",  "RESPONDEDTIME",       "DUEBYTIME", "SCHEDULEDSTARTTIME",  "SCHEDULEDENDTIME",      "RESOLVEDTIME",         "COMPLETEDTIME",       "TIMESPENTONREQ", "FR_DUETIME",  "CLOSURECODEID", "CLOSURECOMMENTS","LAST_TECH_UPDATE"};
                        baseFLName      = new String[] {"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.sla.title", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate","sdp.common.scheduledstarttime","sdp.change.scheduledendtime", "sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate"  ,   "sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime", "sdp.request.closurecode"        ,   "sdp.request.closurecomments","sdp.requests.common.lastUpdateTime"};
                        baseFLType       = new String[] {"workstationid","createdby",       "department",     "sla",      "templateName",              "createddate",               "respondedtime",                           "duebydate","scheduled_start_time","scheduled_end_time", "resolvedtime"               , "completedtime"               ,           "timespenttoreq",     "frduebydate",  "closurecode"          ,"closurecomments", "lasttechupdate"};
                        baseFLForm      = new String[] {"workstationID","createdByID",     "department",     "sla",     "templateName",             "createdTime",               "respondedTime",                           "dueByDate","scheduled_start_time","scheduled_end_time", "resolvedTime"                 ,"completedTime"                    ,           "timeSpentToReq", "frDueByDate",  "closureCode"          ,"closureComments", "lastTechUpdate"};
                   }
                   else{
                        baseFLId    = new String[] {"CIID", "CREATEDBYID",  "DEPTID", "TEMPLATEID", "CREATEDTIME",  "RESPONDEDTIME",       "DUEBYTIME", "RESOLVEDTIME",         "COMPLETEDTIME",       "TIMESPENTONREQ", "LAST_TECH_UPDATE"};
                        baseFLName      = new String[] {"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby", "sdp.requests.common.dept","sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate","sdp.reportcols.mod1.timespent","sdp.requests.common.lastUpdateTime"};
                        baseFLType       = new String[] {"workstationid","createdby","department","templateName","createddate","respondedtime","duebydate","resolvedtime","completedtime","timespenttoreq","lasttechupdate"};
                        baseFLForm     = new String[] {"workstationID","createdByID",  "department","templateName", "createdTime",   "respondedTime",  "dueByDate","resolvedTime", "completedTime","timeSpentToReq","lastTechUpdate"};
                   }
            }
        ArrayList fldList = new ArrayList();
        FieldDetail fd = null;
        for(int i=0; i<baseFLId.length; i++){
            // Under an SCP license the department field is skipped. Positions are consumed only by
            // added fields, so no gap is left.
            if(!(ServiceDeskUtil.isSCPLicense() && "DEPTID".equals(baseFLId[i]))){
                fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
                // Reason and attachment take two columns.
                if(fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")){
                    fd.setColspan(2);
                }else{
                    fd.setColspan(1);
                }
                fd.setFormName(baseFLForm[i]);
                fd.setPosition(startPos++);
                // Every field gets an empty allowed-values list. Only the closure code field gets
                // its values filled in.
                fd.setAllowedValues(new ArrayList());
                if(fd.getName().equals("CLOSURECODEID")){
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
                }
                fldList.add(fd);
            }
        }
       return fldList;
   }

   /**
    * Inserts newField relative to the first field whose name equals referenceFieldID. Returns
    * false and leaves the list unchanged when no such field exists.
    */
   public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
    	logger.log(Level.FINE,"in insertField >>> referenceFieldID: {0} beforeAfter: {1} numBefAft: {2}",new Object[]{referenceFieldID,beforeAfter,numBefAft});
		int pos = 0;
		FieldDetail fd = null;
		Iterator<FieldDetail> fdIter = null;
		boolean found = false;
		// A count below 1 is treated as 1.
		if(numBefAft<1) numBefAft=1;
		for(fdIter = fieldList.iterator();fdIter.hasNext();){
			fd = fdIter.next();
			if(fd.getName().equals(referenceFieldID)){
				// Here pos is the index of the reference field. With "before" and count n, the
				// field goes n-1 slots earlier, clamped at 0: reference at 5 with n=3 gives index
				// 3, and n=1 gives index 5, directly in front of the reference.
				if("before".equalsIgnoreCase(beforeAfter)) pos = Math.max(0, pos - (numBefAft-1));
				else if("after".equalsIgnoreCase(beforeAfter)) pos += numBefAft;
				logger.log(Level.FINE,"inserting new field {0} at {1}",new Object[]{newField.getName(),pos});
				fieldList.add(pos,newField);
				found = true;				
				// The list is changed while iterating, so the loop must stop right after the
				// insert, before the iterator is used again.
				break;
			}
			pos++;			
		}
		return found;
	}

	/**
	 * Returns the last position used by the given fields, counting a field spanning two columns as taking the next position too.
	 */
	protected Integer getMaxPosition(ArrayList fields) {
		Integer maxPos = 0;
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			Integer pos = fd.getPosition();
			if(pos.intValue() > maxPos.intValue()){
				// A field spanning two columns also takes the next position. For example, fields
				// at 1, and at 3 with colspan 2, give 4. Only a position above the current maximum
				// is considered. An empty list gives 0, and a null position fails on unboxing.
				maxPos = (fd.getColspan() == 2) ? pos.intValue() + 1 : pos.intValue();
			}
		}
		return maxPos;
	}

	public String getSetter(String property) {
		StringBuffer setter = new StringBuffer("set");
		// The property must be non-empty, or substring throws. For example, "status" gives
		// "setStatus".
		setter.append(property.substring(0, 1).toUpperCase());
		setter.append(property.substring(1, property.length()));
		return setter.toString();
	}

	public String getGetter(String property) {
		StringBuffer getter = new StringBuffer("get");
		// The property must be non-empty, or substring throws. For example, "status" gives
		// "getStatus".
		getter.append(property.substring(0, 1).toUpperCase());
		getter.append(property.substring(1, property.length()));
		return getter.toString();
	}

	public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception{
		logger.log(Level.FINE, "in setTemplateTasks for template {0}  woid {1}", new Object[]{reqtemplate, woid});
		DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
		if(templateTaskDO.containsTable("TaskTemplateDetails")){
			request.setAttribute("TemplateTasksPresent", "true");
			DataObject woTTaskDO=null;
			if(woid != null){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
				// woid and reqtemplate must be numeric strings, or new Long throws
				// NumberFormatException.
				Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),0);
				cr=cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(reqtemplate),0));
				sql.setCriteria(cr);
				sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
				woTTaskDO = DataAccessUtil.getInstance().get(sql);
				if(woTTaskDO.containsTable("WO_Template_Tasks")){
					request.setAttribute("tasksForTemplate", reqtemplate);
				}
			}
			Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
			ArrayList taskList = new ArrayList();
			while(iter.hasNext()){
				Vector taskDetails = new Vector();
				Row ttRow = (Row)iter.next();
				// Each entry is a Vector holding the template task id, its title, and "true" or
				// "false" for the selection, in that order.
				taskDetails.add(ttRow.get("TEMPLATEID"));
				taskDetails.add(ttRow.get("TITLE"));
				// Without a work order id every template task starts selected. woTTaskDO is
				// queried only when an id is given, so the else branch never sees it null.
				if(woid==null){
					taskDetails.add("true");
				}
				else{
					if(woTTaskDO.containsTable("WO_Template_Tasks")){
						// A task counts as selected when a saved row's TEMPLATE_TASKID equals the
						// template task's TEMPLATEID.
						Row wttRow=(Row)woTTaskDO.getRow("WO_Template_Tasks",new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"), 0));
						if(wttRow==null){
							taskDetails.add("false");
						}
						else{
							taskDetails.add("true");
						}
					}
					else{
						// When no selection has been saved for this work order, the default comes
						// from selectAll. It must then be non-null, or unboxing fails.
						if(selectAll){
							taskDetails.add("true");
						}
						else{
							taskDetails.add("false");
						}
					}
				}
				taskList.add(taskDetails);
			}
			request.setAttribute("TaskList", taskList);
			// The tasks are shown only to technician users, compared ignoring case. The task list
			// itself is set for every user.
			if("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
				request.setAttribute("ShowTemplateTasks", "true");
			}
		}
	}

	/**
	 * Returns the SQL object to find the details of a work order including its UDF values
	 * @throws Exception
	 */
	protected SelectQuery getWorkOrderSQL(String woID) throws Exception{
		return getWorkOrderSQL(woID, RequestUDFUtil.getInstance().getUDFTableList(Boolean.valueOf(false), Boolean.valueOf(false), true, false));
	}

	/**
	 * Returns the SQL object to find the details of a work order including the values of the given UDF tables
	 * @throws Exception
	 */
	protected SelectQuery getWorkOrderSQL(String woID, ArrayList<String> udfTableList) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] woColumnName = {"WORKORDERID"};
		Join join_WO_States = new Join("WorkOrder","WorkOrderStates", woColumnName,woColumnName, 2);
		Join join_Resolution=new Join("WorkOrder","RequestResolution",woColumnName,new String[]{"REQUESTID"},1);
		Join join_Group =new Join("WorkOrder","WorkOrder_Queue",woColumnName, new String[]{"WORKORDERID"},1);
		Join join_Desc =new Join("WorkOrder","WorkOrderToDescription",woColumnName,woColumnName,1);
		Join joinWorkFlowFields= new Join("WorkOrder","WorkOrderToFlowInstance",woColumnName,new String[]{"ENTITY_ID"},1);
		Criteria wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), 0);
		sql.setCriteria(wocr);
	    sql.addJoin(join_WO_States);
	    sql.addJoin(join_Resolution);
		sql.addJoin(join_Group);
		sql.addJoin(join_Desc);
		sql.addJoin(joinWorkFlowFields);
		
		Join join_udfFields = null;
		// Each UDF table is joined on WORKORDERID and all of its columns are selected. An empty
		// list adds no UDF joins.
		for(String udfTableName : udfTableList){
			join_udfFields = new Join("WorkOrder", udfTableName, woColumnName, woColumnName, 1);
			sql.addJoin(join_udfFields);
			sql.addSelectColumn(Column.getColumn(udfTableName, "*"));
		}
		sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
		// Only these columns of RequestResolution and WorkOrder_Queue are selected. A new mapping
		// in setTableColumn to another column of these tables needs a matching select column here.
		sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
		sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderToFlowInstance", "*"));
		logger.log(Level.FINE, "getWorkOrderSQL >>> {0}", sql);
		return sql;
	}

	/**
	 * Sets the tablename and column name for the given field name argument
	 */
	protected void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception {
		// Appends to the caller's buffers, so they must be empty on entry. Field aliases map onto
		// stored columns: GROUPID to QUEUEID, TECHNICIANID to OWNERID, SERVICE to SERVICEID, and
		// each *DATE name to its *TIME column.
		if("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
			tableName.append("WorkOrder_Queue");
			columnName.append("QUEUEID");
		}		
		else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)){
			tableName.append("WorkOrderStates");
			columnName.append("OWNERID");
		}		
		else if("RESOLUTION".equals(fieldName)){
			tableName.append("RequestResolution");
			columnName.append("RESOLUTION");
		}		
		else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
			tableName.append("WorkOrder");
			columnName.append("REQUESTERID");
		}
		else if("TITLE".equals(fieldName)
				|| "MODEID".equals(fieldName)
				|| "CREATEDBYID".equals(fieldName)
				|| "CREATEDTIME".equals(fieldName)
				|| "RESPONDEDTIME".equals(fieldName)
				|| "DUEBYTIME".equals(fieldName)
				|| "COMPLETEDTIME".equals(fieldName)
				|| "RESOLVEDTIME".equals(fieldName)
				|| "WORKSTATIONID".equals(fieldName)
				|| "TIMESPENTONREQ".equals(fieldName)
				|| "SITEID".equals(fieldName)
				|| "TEMPLATEID".equals(fieldName)
				|| "SLAID".equals(fieldName)
				|| "DEPTID".equals(fieldName)
				|| "SERVICE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			if("SERVICE".equals(fieldName)) {
				columnName.append("SERVICEID");
			}
			else {
				columnName.append(fieldName);
			}
		}
		else if("DESCRIPTION".equals(fieldName)) {
			tableName.append("WorkOrderToDescription");
			columnName.append("FULLDESCRIPTION");
		}
		else if("CATEGORYID".equals(fieldName)
				|| "SUBCATEGORYID".equals(fieldName)
				|| "ITEMID".equals(fieldName)
				|| "PRIORITYID".equals(fieldName)
				|| "LEVELID".equals(fieldName)
				|| "STATUSID".equals(fieldName)
				|| "REQUESTTYPEID".equals(fieldName)
				|| "IMPACTDETAILS".equals(fieldName)
				|| "IMPACTID".equals(fieldName)
				|| "URGENCYID".equals(fieldName)
				|| "CLOSURECODEID".equals(fieldName)
				|| "CLOSURECOMMENTS".equals(fieldName)
				|| "LAST_TECH_UPDATE".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append(fieldName);
		}
		else if("EMAILCC".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EMAIL_CC");
		}
		else if("EDITORID".equals(fieldName))
		{
			tableName.append("WorkOrderStates");
			columnName.append("EDITORID");
		}
		else if("CREATEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("CREATEDTIME");
		}
		else if("DUEBYDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("DUEBYTIME");
		}
		else if("FR_DUETIME".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("FR_DUETIME");
		}
		else if("RESOLVEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESOLVEDTIME");
		}
		else if("COMPLETEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("COMPLETEDTIME");
		}
		else if("RESPONDEDDATE".equals(fieldName))
		{
			tableName.append("WorkOrder");
			columnName.append("RESPONDEDTIME");
		}
		else if("SCHEDULEDSTARTTIME".equals(fieldName)) {
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDSTARTTIME");
		}
		else if("SCHEDULEDENDTIME".equals(fieldName)) {
			tableName.append("WorkOrder");
			columnName.append("SCHEDULEDENDTIME");
		}
		else
		{
			// An unknown field leaves both buffers empty, and callers can detect this by their
			// length.
			logger.log(Level.WARNING, "No column found for  Field {0}", fieldName);
		}
	}

	/**
	 * To set the attribute values to the WorkorderForm bean object through reflection api from the given field details list.
	 */
	public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception{
		java.util.Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			fd.getName();
			String beanName = fd.getFormName(); 
			String value = ( fd.getValue() != null ) ? fd.getValue().toString() : "";
			Method method = null;
	    	// Null or empty values are skipped, so an empty value never clears a bean property.
	    	// The form name "noProperty" marks fields that have no bean property.
	    	if( !"".equals(value) && !"noProperty".equals(beanName) ) {
	    		try {
	    			String methodName = getSetter(beanName);
	    			// Only a public setter taking one String is found. A failure for one field is
	    			// logged and the remaining fields are still set.
	    			method = woForm.getClass().getMethod(methodName, "String".getClass());
	    			method.invoke(woForm, value);
	    			logger.log(Level.FINE, "invoked method {0} with value {1}", new Object[]{method, value});
	    		} catch(Exception ce) {
	    			logger.log(Level.SEVERE, "setWorkorderFormValues >> Unable to set value: {0} for Bean Property: {1} through method {2}.\n{3}", new Object[]{value, beanName, method, ce.getMessage()});
	    		}
			}
		}
	}

	/**
	 * Method to get the set of fields configured in the given template
	 * @param reqTemplateName
	 * @throws Exception
	 */
	public Set getTemplateFieldSet(String reqTemplateName) throws Exception {
		return getTemplateFieldSet(reqTemplateName, (String) null);
	}

	/**
	 * Method to get the set of fields configured in the given template, only the viewable ones for the requester
	 * @param reqTemplateName
	 * @param userType user type for filtering required fields
	 * @throws Exception
	 */
	public Set getTemplateFieldSet(String reqTemplateName, String userType) throws Exception {		
		ArrayList tableNames = new ArrayList(2);
		tableNames.add("Form_Customizer");
		tableNames.add("ColumnAliases");
		
		// A null template name throws on concat before any lookup.
		String cacheName = reqTemplateName.concat("_FCDO");
		Set templateFieldSet = new HashSet();
		
		String formName = "WorkOrder_"+reqTemplateName;
		Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
		// The cached data object holds every Form_Customizer row of the form, fetched with the
		// FORM_NAME criterion alone. A miss, or a cached object without that table, reloads it and
		// stores it again under the template name plus "_FCDO".
		DataObject fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, Boolean.TRUE.booleanValue());
		if( fcDO == null || !fcDO.containsTable("Form_Customizer") ) {
			fcDO  = DataAccessUtil.getInstance().get("Form_Customizer", crit);
			CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
		}
		
		// The INDEX_TECH and VIEWABLE conditions are added only after the fetch and applied to the
		// cached rows in memory. This lets one cached object serve every user type. Moving them
		// before the fetch would cache a filtered set for all callers.
		crit = crit.and(new Criteria(Column.getColumn("Form_Customizer","INDEX_TECH"), Integer.valueOf(-1), 1));
		// The match is exact and case sensitive. A null user type, as passed by the one-argument
		// overload, skips the VIEWABLE filter.
		if("Requester".equals(userType)) {
			crit = crit.and( new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"), Boolean.TRUE, 0));
		}
		
		Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
		while(fcRows.hasNext()) {
			Row fcRow = (Row) fcRows.next();
			String fieldName = (String) fcRow.get("FIELD_NAME");
			templateFieldSet.add(fieldName);
		}
		
		logger.log(Level.FINE, "templatefield set for {0} is {1}", new Object[]{userType, templateFieldSet});
		return templateFieldSet;
	}

	public Set getAllTemplateFieldSet() throws Exception{
		Set allFieldSet = new HashSet();
		// These lower-case names are the ones resetRemovedTemplateFields checks, not the
		// upper-case names used by setTableColumn.
		String[] basefieldList = {"status","mode","level","priority","technician","group","category","subcategory","item","requesttype","impact","impactdetails","urgency","service"};
		for(int i=0;i<basefieldList.length;i++){
			allFieldSet.add(basefieldList[i]);
		}
		return allFieldSet;
	}

	public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception{
		ArrayList fieldNameList = new ArrayList(25);
		// Keeps the order of the field details, and duplicates are kept.
		Iterator fdIter = fieldDetails.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			fieldNameList.add(fd.getName());			
		}			
		return fieldNameList;
	}

	/**
	 * Returns the field details of the given work order based on mode(add/edit).
	 * @param mode
	 * @throws Exception
	 */
	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode) throws Exception{	
		boolean isArchiveMode = false;
		return getWOFieldDetails(request, woID, mode, isArchiveMode);	
	}

	/**
	 * Returns the field details of the given work order, or of the archived one, based on mode(add/edit).
	 * @param mode
	 * @param isArchiveMode
	 * @throws Exception
	 */
	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode, boolean isArchiveMode) throws Exception{	
		DataObject woDO =null;
		Object templateId =null;
		if( !isArchiveMode ){
			woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
			templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
			
		}else{
			// Archived work orders keep their template id in Arc_WorkOrder rather than WorkOrder.
			woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID), true);
			templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");			
		}
		String userType = HdServiceDeskUtil.getInstance().getUserType();
		return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO, isArchiveMode);	
	}

	/**
	 * Returns the ArrayList of the fields of the old template that are not in the new template.
	 * @param oldReqTemplateID
	 * @param newReqTemplateID
	 * @throws Exception
	 */
	public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception{
		
		ArrayList unUsedFields = new ArrayList(5);
		String oldReqTemplateName = getTemplateName(oldReqTemplateID);
		String newReqTemplateName = getTemplateName(newReqTemplateID);
		
		Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
		Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
		// The set from getTemplateFieldSet is built fresh on each call, so removing from it leaves
		// the cache untouched. The same template on both sides gives an empty list. The order of
		// the result follows the HashSet, so it is not fixed.
		oldFieldSet.removeAll(newFieldSet);
		Iterator setIter = oldFieldSet.iterator();
		
		while(setIter.hasNext()){
			unUsedFields.add(setIter.next().toString());
		}
		
		return unUsedFields;
	}

	/**
	 * Resets the field values in DB, or in the given data object when present, for the specified list of fields in the array list.
	 * @param woIDs
	 * @param fieldNames
	 * @throws Exception
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception{
		
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields {0}", fieldNames);
		// A null or empty list returns before anything is changed, including UDF fields.
		if( fieldNames == null || fieldNames.size() == 0) {
			return;
		}
		// Missing tables are only logged and processing continues, so the caller must supply
		// WorkOrder and WorkOrderStates rows for the fields it resets.
		if(dobj != null && (!dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates"))) {
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables {0}", dobj);
		}
		
		//Reset Group
		if ( fieldNames.contains("group") ) {
			// Without a data object the change is written straight to the database for all given
			// ids. With one, only that object's rows are changed and the ids are not used. The
			// group is held as a separate WorkOrder_Queue row, so it is reset by deleting the row
			// rather than nulling a column.
			if(dobj == null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs, 8));
			}
			else {
				Row groupRow = dobj.getRow("WorkOrder_Queue");
				if(groupRow != null) {
					dobj.deleteRow(groupRow);
				}
			}
		}
		
		//Reset Mode
		if ( fieldNames.contains("mode") ) {
			if(dobj == null) {
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
				updateQuery.setCriteria(getWOs);
				updateQuery.setUpdateColumn("MODEID", null);
				ResourcesUtil.getInstance().update(updateQuery);
			}
			else {
				Row woRow = dobj.getRow("WorkOrder");
				woRow.set("MODEID", null);
				dobj.updateRow(woRow);
			}
		}
		
		if ( fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") 
				|| fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician")
				|| fieldNames.contains("impact") || fieldNames.contains("impactdetails")|| fieldNames.contains("urgency") 
				|| fieldNames.contains("requesttype")
				) {
			
			//Update Column values in WorkorderStates
			if(dobj == null) {
				// One update statement nulls every requested column together. The enclosing
				// condition guarantees at least one column is set.
				Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs, 8);				
				UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
				updateQuery.setCriteria(getWOs);
				
				if ( fieldNames.contains("category") ) {
					updateQuery.setUpdateColumn("CATEGORYID", null);
				}
				if ( fieldNames.contains("subcategory") ) {
					updateQuery.setUpdateColumn("SUBCATEGORYID", null);
				}
				if ( fieldNames.contains("item") ) {
					updateQuery.setUpdateColumn("ITEMID", null);
				}
				if ( fieldNames.contains("priority") ) {
					updateQuery.setUpdateColumn("PRIORITYID", null);
				}
				if ( fieldNames.contains("level") ) {
					updateQuery.setUpdateColumn("LEVELID", null);
				}
				if ( fieldNames.contains("technician") ) {
					updateQuery.setUpdateColumn("OWNERID", null);
				}
				if ( fieldNames.contains("impact") ) {
					updateQuery.setUpdateColumn("IMPACTID", null);
				}
				if ( fieldNames.contains("impactdetails") ) {
					updateQuery.setUpdateColumn("IMPACTDETAILS", null);
				}
				if ( fieldNames.contains("urgency") ) {
					updateQuery.setUpdateColumn("URGENCYID", null);
				}
				if ( fieldNames.contains("requesttype") ) {
					updateQuery.setUpdateColumn("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES {0}", updateQuery);
				DataAccessUtil.getInstance().update(updateQuery);
			}
			else {
				Row wosRow = dobj.getRow("WorkOrderStates");
				if ( fieldNames.contains("category") ) {
					wosRow.set("CATEGORYID", null);
				}
				if ( fieldNames.contains("subcategory") ) {
					wosRow.set("SUBCATEGORYID", null);
				}
				if ( fieldNames.contains("item") ) {
					wosRow.set("ITEMID", null);
				}
				if ( fieldNames.contains("priority") ) {
					wosRow.set("PRIORITYID", null);
				}
				if ( fieldNames.contains("level") ) {
					wosRow.set("LEVELID", null);
				}
				if ( fieldNames.contains("technician") ) {
					wosRow.set("OWNERID", null);
				}
				if ( fieldNames.contains("impact") ) {
					wosRow.set("IMPACTID", null);
				}
				if ( fieldNames.contains("impactdetails") ) {
					wosRow.set("IMPACTDETAILS", null);
				}
				if ( fieldNames.contains("urgency") ) {
					wosRow.set("URGENCYID", null);
				}
				if ( fieldNames.contains("requesttype") ){
					wosRow.set("REQUESTTYPEID", null);
				}
				logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES {0}", wosRow);
				dobj.updateRow(wosRow);
			}					
		}
		
		// UDF fields
		resetUDFFields(woIDs, fieldNames, dobj);
	}

	/**
	 * @param woIDs
	 * @param fieldNames
	 * @param dobj: Can be null.
	 * @throws Exception
	 */
	protected void resetUDFFields(Long []woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
		logger.log(Level.FINE,"in resetUDFFields for fields : {0}",fieldNames);
		Iterator fnIter = fieldNames.iterator();

		// without a data object the UDF columns are cleared through update queries, one per UDF table
		if(dobj == null)
		{
			Map<String, UpdateQuery> updateQueryMap = new HashMap();
			UpdateQuery updateQuery = null;
			while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();

				// The name may contain "udf_" anywhere. The third "_"-separated part must parse as
				// a long, or the conversion throws.
				if(fName.indexOf("udf_") >= 0)
				{
					String arr[] = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
					logger.log(Level.FINE, "Checking UDF field {0}", columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
					if(udfObj != null)
					{
						String tableName = (String)udfObj.get("table_name").toString();
						String colName = (String)udfObj.get("column_name").toString();
						String aliasName = (String)udfObj.get("alias_name").toString();

						// One update query per UDF table collects every column to clear, so each
						// table is updated once for all woIDs.
						updateQuery = updateQueryMap.get(tableName);
						if(updateQuery == null)
						{
							//WORKORDERS
							Criteria cri = new Criteria(Column.getColumn(tableName, "WORKORDERID"), woIDs, 8);                                
							updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(cri);
							updateQueryMap.put(tableName, updateQuery);
						}
						updateQuery.setUpdateColumn(colName, null);						
					}
				}
			}
			Iterator updateQueryIter = updateQueryMap.keySet().iterator();
			while(updateQueryIter.hasNext())
			{				
				String key = (String) updateQueryIter.next();
				ResourcesUtil.getInstance().update(updateQueryMap.get(key));
			}

		}
		else
		{
			Map<String, Row> updateUDFRowMap = new HashMap();
			Row udfRow = null;
			while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();

				if(fName.indexOf("udf_") >= 0)
				{
					String arr[] = fName.split("_");
					Long columnAliasId = new Long(arr[2]);	
					logger.log(Level.FINE, "Checking UDF field {0}", columnAliasId);								
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);
					if(udfObj != null)
					{
						String tableName = (String)udfObj.get("table_name").toString();
						String colName = (String)udfObj.get("column_name").toString();
						String aliasName = (String)udfObj.get("alias_name").toString();

						// Each table's row is fetched from the data object once and updated once
						// after all its columns are cleared.
						udfRow = updateUDFRowMap.get(tableName);
						if(udfRow == null && dobj.containsTable(tableName))
						{
							udfRow = dobj.getRow(tableName);
							updateUDFRowMap.put(tableName, udfRow);
						}
						udfRow.set(colName, null);
					}
				}
			}

			Iterator updateRowIter = updateUDFRowMap.keySet().iterator();
			while(updateRowIter.hasNext())
			{				
				String key = (String) updateRowIter.next();
				dobj.updateRow(updateUDFRowMap.get(key));
			}
		}					
	}

	public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception
	{		
		logger.log(Level.FINE, "in batchResetRemovedFields >>>  removedFields : {0}",removedFields);

		//getting the woID's
		ArrayList<Long> woIDs = getWoidsToChange(templateID,removedFields);
		// size is batch size - dividing the woID's to 100 and processing it
		ArrayList<Long> processList = new ArrayList<Long>(100+1);
		int cnt = 0;
		int size = woIDs.size();
		int loops = 0 ;
		long t1 = System.currentTimeMillis();
		logger.log(Level.INFO, "batchResetRemovedFields >> fetched {0} items ",size);
		// Each pass resets the fetched work orders in batches of 100. The next fetch starts again
		// at offset 0, so it only moves forward if work orders already reset no longer match the
		// query. The loop ends when a fetch comes back empty.
		while(size>0){
			for(;cnt<size;cnt++){
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				if(processList.size() == 100){
					logger.log(Level.FINE, "processList size is {0} processList first is {1}",new Object[]{new Integer(processList.size()),processList.get(0)});
					long t2 = System.currentTimeMillis();
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null);
					logger.log(Level.FINE, "resetRemovedTemplateFields took {0}",(System.currentTimeMillis()-t2));
					processList.clear();
					loops++;
				}
			}
			// A size divisible by 100 means every id went out in a full batch and more may be
			// waiting, so fetch again. For example, 50000 ids make 500 batches and trigger a
			// re-fetch. 250 ids make 2 batches and leave 50, which are flushed below before the
			// loop exits.
			if(size%100 == 0)
			{
				logger.log(Level.FINE, "batchResetRemovedFields :: get next lot of data");
				woIDs = getWoidsToChange(templateID,removedFields);
				size = woIDs.size();
				logger.log(Level.INFO, "batchResetRemovedFields >> fetched {0} items ", size);
				cnt = 0;
			}
			else
			{
				logger.log(Level.FINE, "batchResetRemovedFields >> not divisible by 100");
				if(processList.size()>0 ){
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields,null);
				}
				logger.log(Level.INFO, "batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}
		logger.log(Level.INFO, "batchResetRemovedFields took {0} in {1} loops",new Object[]{(System.currentTimeMillis()-t1),loops});
		logger.log(Level.FINE, "batchResetRemovedFields >> processList last batch size is {0}",processList.size());
		woIDs = null;
	}

	private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields) throws Exception{
		long t1 = System.currentTimeMillis();
		// Kept a multiple of the batch size of 100, so a full fetch always lands on the re-fetch
		// branch of batchResetRemovedFields.
		int FETCH_SIZE = 50000;  
		SelectQuery woSql = getOptimizedFetchListquery(templateID,removedFields);                
		//setting the range
		Range range = new Range(0,FETCH_SIZE);
		woSql.setRange(range);
		CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);        
		long t4 = System.currentTimeMillis();
		long totalCnt=mdl.getTotalRecordsCount();
		boolean allFetched  = false;
		int loop = 0;
		ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
		int cnt = 0;
		logger.log(Level.FINE,"range is {0}",range);
		long t2 = System.currentTimeMillis();
		// Reads at most FETCH_SIZE ids and stops at the first null. loop stays 0, so the count
		// fetched is simply cnt.
		for(;cnt<FETCH_SIZE;cnt++)
		{
			Long id = (Long)mdl.getValueAt(cnt,0);
			if(id==null){
				logger.log(Level.INFO, "id is null breaking loop at {0}",cnt);
				break;
			}
			woIDs.add(id);						
		}
		logger.log(Level.INFO, "added {0} wo till now to list in {1} ms",new Object[]{(loop*FETCH_SIZE+cnt),System.currentTimeMillis()-t2});
		allFetched = (loop*FETCH_SIZE+cnt) >= totalCnt; //loop*FETCH_SIZE+cnt is number of records currently fetched.

		logger.log(Level.FINE, "time taken set list of length :{0} time: {1}",new Object[]{(loop*FETCH_SIZE+cnt),(System.currentTimeMillis()-t1)});
		logger.log(Level.FINE, "first data set fetched in {0} ms",(t4-t1));
		logger.log(Level.FINE, " all data fetched in {0} loops. ",loop);
		logger.log(Level.INFO," woids to change {0}",woIDs.size());
		return woIDs;
	}

	private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields) throws Exception
	{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria crit = null;
		Join joinWos = new Join("WorkOrder", "WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 2);
		Join joinWOQ_inner = new Join("WorkOrder", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 2);
		Join joinWOQ_left = new Join("WorkOrder", "WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
		// With a single removed field, only that field's condition is used, so at most one colName
		// assignment applies. A field outside these lists adds no condition and matches on
		// template alone.
		if (removedFields.size() == 1)// To optimize the query if there was a single field removed
		{
			if(removedFields.contains("category") || removedFields.contains("subcategory") || 
					removedFields.contains("item") ||  removedFields.contains("priority") || removedFields.contains("level") || removedFields.contains("technician")
					|| removedFields.contains("impact") || removedFields.contains("impactdetails") || removedFields.contains("urgency")
					|| removedFields.contains("requesttype"))
			{
				woSql.addJoin(joinWos);
				String colName = null;
				if (removedFields.contains("category"))
				{
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory"))
				{
					colName = "SUBCATEGORYID";
				}
				if (removedFields.contains("item"))
				{
					colName = "ITEMID";
				}
				if (removedFields.contains("priority"))
				{
					colName = "PRIORITYID";
				}
				if (removedFields.contains("level"))
				{
					colName = "LEVELID";
				}
				if (removedFields.contains("technician"))
				{
					colName = "OWNERID";
				}
				if (removedFields.contains("impact"))
				{
					colName = "IMPACTID";
				}
				if (removedFields.contains("impactdetails"))
				{
					colName = "IMPACTDETAILS";
				}
				if (removedFields.contains("urgency"))
				{
					colName = "URGENCYID";
				}
				if (removedFields.contains("requesttype"))
				{
					colName = "REQUESTTYPEID";
				}
				crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);                

			}
			else if (removedFields.contains("mode"))
			{
				crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"), null, 1);                

			}
			else if (removedFields.contains("group"))
			{
				// For group alone there is no column condition. The joinWOQ_inner join itself
				// limits the rows.
				woSql.addJoin(joinWOQ_inner);
			}
		}
		else
                {
			// With several fields the per-field conditions are ORed together. Group uses the
			// joinWOQ_left join so that other conditions can still match work orders without a
			// queue row.
			woSql.addJoin(joinWos);

			if (removedFields.contains("group"))
			{
				woSql.addJoin(joinWOQ_left);
				String colName = "QUEUEID";
				if(crit == null)
				{
					crit = new Criteria(Column.getColumn("WorkOrder_Queue", colName), null, 1);
				}
				else
				{
					crit = crit.or(Column.getColumn("WorkOrder_Queue", colName), null, 1);
				}
			}

			if (removedFields.contains("mode"))
			{
				String colName = "MODEID";

				if(crit == null)
				{
					crit = new Criteria(Column.getColumn("WorkOrder", colName), null, 1);
				}
				else
				{
					crit = crit.or(Column.getColumn("WorkOrder", colName), null, 1);
				}                                        
			}

			Iterator iter = removedFields.iterator();
			while (iter.hasNext())
			{
				String fldName = (String) iter.next();
				String colName = "";

				if(fldName.equals("category"))
				{
					colName = "CATEGORYID";
				}
				if(fldName.equals("subcategory"))
				{
					colName = "SUBCATEGORYID";
				}
				if(fldName.equals("item"))
				{
					colName = "ITEMID";
				}
				if(fldName.equals("priority"))
				{
					colName = "PRIORITYID";
				}
				if(fldName.equals("level"))
				{
					colName = "LEVELID";
				}
				if(fldName.equals("technician"))
				{
					colName = "OWNERID";
				}
				if(fldName.equals("impact"))
				{
					colName = "IMPACTID";
				}
				if(fldName.equals("impactdetails"))
				{
					colName = "IMPACTDETAILS";
				}
				if(fldName.equals("urgency"))
				{
					colName = "URGENCYID";
				}
				if(fldName.equals("requesttype"))
				{
					colName = "REQUESTTYPEID";
				}
                                logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : {0} colName : {1}",new Object[]{fldName,colName});
				// Names with no column mapping, such as UDFs, add no condition.
				if(!colName.equals("")){
					if(crit == null)
					{
						crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);
					}
					else
					{
						crit = crit.or(Column.getColumn("WorkOrderStates", colName), null, 1);
					}
				}
			}                         
		}
		// Every variant is restricted to the given template. templateID must be numeric, or
		// Long.valueOf throws.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), Long.valueOf(templateID), 0);

		if(crit != null){
		logger.log(Level.FINE, "1112224344 criteria is {0}",crit);
		finalCrit = finalCrit.and(crit);
		}
		woSql.setCriteria(finalCrit);                
		// The SQL string is built only for logging.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE,"optimized select obj {0}",woSql);
		logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query {0}",query);           
		return woSql;
	}

	public ArrayList getWOBulkEditFields() throws Exception
	{
		return getWOBulkEditFields(null);
	}

	// to get list of static field string for field position
	protected String[] getBaseFLId() throws Exception{
		String[] baseFLId=null;
		if((HdServiceDeskUtil.getInstance().getAllSite()).size()>0){
			// Array order defines field positions. The site list adds SITEID and SERVICE, Assets
			// alone adds SERVICE, and GROUPID, ITEMID and TECHNICIANID shift accordingly.
			String[] temp = {"REQUESTTYPEID","STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID","PRIORITYID","LEVELID","CATEGORYID","SITEID","SUBCATEGORYID","GROUPID","ITEMID","TECHNICIANID","SERVICE"};
			baseFLId = temp;
		}
		else if (HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			String[] temp = {"REQUESTTYPEID","STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID","PRIORITYID","LEVELID","CATEGORYID","GROUPID","SUBCATEGORYID","TECHNICIANID","ITEMID","SERVICE"};
			baseFLId = temp;
		}
		else{
			String[] temp = {"REQUESTTYPEID","STATUSID","IMPACTID","IMPACTDETAILS","URGENCYID","MODEID","PRIORITYID","LEVELID","CATEGORYID","GROUPID","SUBCATEGORYID","TECHNICIANID","ITEMID"};
			baseFLId = temp;
		}
		return baseFLId;
	}

	// uniform wo bulk edit field list
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception
	{
		ArrayList fields = getDefaultFields();
		String[] baseFLId = getBaseFLId();
		sdAuthUtil.isUserPermitted(request,"AssigningTechnician");
		HashMap hash = new HashMap();
		for(int i=0;i<baseFLId.length;i++) {
			hash.put(baseFLId[i],i);
		}
		// The list is cloned shallowly, so fields can be dropped from posFields while iterating
		// fields. Allowed values and positions set on a FieldDetail still reach the returned list.
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		int strLength=baseFLId.length;
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail)fdIter.next();
			if(fd.getName().equals("STATUSID")){
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));                        
			}
			String fieldName = fd.getName();

			if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName)
					|| "REQUESTERDETAILS".equals(fieldName) || "EMAILCC".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)) {
				posFields.remove(fd);
			} else {
				// The position is the field's index in getBaseFLId. Names missing from that array
				// get a null position.
				fd.setPosition((Integer)hash.get(fieldName));
			}
			if("SERVICE".equals(fieldName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				posFields.remove(fd);
			}
			if(fd.getName().equals("SITEID")){
				Map sites = WorkOrderUtil.getInstance().siteDefinition();
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));                        
			}
			ServiceDeskUtil.getInstance();
			// groups keep their values on MSP-only licenses; otherwise technician and group get the SGT allowed values
			if(!((ServiceDeskUtil.isMSPLicense() && !ServiceDeskUtil.isSCPLicense()) && fd.getName().equals("GROUPID")) &&
					(fd.getName().equals("TECHNICIANID") || fd.getName().equals("GROUPID"))){			
				addSGTAllowedValuesForFeildDetails(fd,false);
			}
		}
		Collections.sort(posFields, FieldDetail.FIELD_POSITION_ASC);
		fields = getUDFFields();
		ArrayList posFields1 = (ArrayList)fields.clone();
		Iterator fdIter1 = fields.iterator();
		while(fdIter1.hasNext())
		{
			FieldDetail fd = (FieldDetail)fdIter1.next();
			// UDF positions continue after the static fields. With 13 base ids, the UDFs get 14,
			// 15 and so on. After sorting by type they are appended after the static fields.
			strLength++;
			fd.setPosition(strLength);
		}
		Collections.sort(posFields1, FieldDetail.UDF_FIELD_TYPE_ASC);
		posFields.addAll(posFields1);
		return posFields;
	}

	// methods to check whether the field is to be renderable in the list or not
	public Boolean templateColRenderable(String templateID, String fieldName) throws Exception
	{
		String userType = HdServiceDeskUtil.getInstance().getUserType();

		return templateColRenderable(templateID,fieldName,userType);
	}

	public Boolean templateColRenderable(String templateID, String fieldName, String userType) throws Exception
	{
		Set allFieldSet = getAllTemplateFieldSet();
		String templateName = getTemplateName(new Long(templateID));
		Set templateFieldSet = getTemplateFieldSet(templateName, userType);
		// a field that is neither a template field nor a UDF is always renderable
		if(!allFieldSet.contains(fieldName.toLowerCase()) && fieldName.indexOf("UDF")<0){
			return true;
		}
		else
		{
			if((fieldName.indexOf("UDF")>=0)){
				// A UDF column name is mapped to its field name before checking the template set.
				HashMap udfMap = getDynamicFieldNameMap();
				fieldName = udfMap.get(fieldName).toString();     
			}
			fieldName = fieldName.toLowerCase();
			if(!templateFieldSet.contains(fieldName)){
				return false;
			}
			else{
				return true;
			}
		}

	}

	protected ArrayList getRequiredFieldsForArcWO(ArrayList fields, String mode) throws Exception{
		// The method iterates the original list and removes from a shallow clone, so removals
		// cannot disturb the iteration. The display values set on each FieldDetail are shared by
		// both lists.
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		String displayVal=null;
		String status=null;
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail)fdIter.next();
			Integer pos = fd.getPosition();
			// Fields without a non-negative position are dropped, but they are still processed
			// below. Removing them again is a no-op.
			if(pos == null || pos <0)
			{
				posFields.remove(fd);
			}

			String fieldName = fd.getName();	
			if("view".equals(mode)){

				if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName)
						|| "REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)) {
					posFields.remove(fd);
				}

				else if ("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName)
						|| "OWNERID".equals(fieldName)) {
					displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if ("CLOSURECODEID".equals(fieldName)) {
					fd.setDisplayValue((String)fd.getValue());
				}
				else if ("CLOSURECOMMENTS".equals(fieldName)) {
					fd.setDisplayValue((String)fd.getValue());
				}
				else if("STATUSID".equals(fieldName)){
					// status is known only once STATUSID has been visited. Fields that come before
					// it in the list see null and count as not Closed or Resolved.
					status = fd.getDisplayValue();
				}

				else if ("TEMPLATEID".equals(fieldName)) {
					displayVal = getTemplateName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}

				else if ("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null) {
					fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
				}

				if (("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName))
						&& (fd.getValue() == null || fd.getValue().equals(new Long("0")))) {
					posFields.remove(fd);
				}
				if (("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName))
						&& !"Closed".equalsIgnoreCase(status)) {
					posFields.remove(fd);
				}
				// closure fields are shown only to users allowed to close or resolve the request in its current status
				if (("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))
						&& (!"Closed".equalsIgnoreCase(status) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))
						&& (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")
						|| !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled())) {
					posFields.remove(fd);
				}

				if ("EDITORID".equals(fieldName)) {
					Long editor = (Long)fd.getValue();
					// A missing editor hides the field and skips the name lookup.
					if (editor == null || "".equals(editor)) {
						posFields.remove(fd);
						continue;
					}
					String editorName = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
					fd.setDisplayValue(editorName);
				} 
			}
		}
		return posFields;
	}

    /**
     * Template helpers for work orders: reads archived work order values into template fields, and
     * answers template questions from cached table snapshots.
     */

	/*
	* This method is called from any place where get/edit action is to be performed to get the data from the DB for the fields specified in the template.
	*/
	public HashMap setArcWorkOrderValues(ArrayList fields,String woID, DataObject woPersonality) throws Exception{
		logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality);
		logger.log(Level.FINE, "in setArcWorkOrderValues for woID {0}. Field Size is {1}", new Object[]{woID, fields.size()});
		HashMap fieldValues = new HashMap(25);
		StringBuffer tableName = null;
		StringBuffer columnName = null;
		Object value = null;
		Map locals = SDPThreadLocal.get();
		locals.get("SERVICEID");
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			tableName = new StringBuffer();
			columnName = new StringBuffer();
			FieldDetail fd = (FieldDetail)fdIter.next();
			String fieldName = fd.getName();
			if(fd.getIsUDF()){ // construct the column name
					// UDF values are read from the archive copy of the dynamic table, named with
					// the "Arc_" prefix.
					tableName.append("Arc_"+MDHSettings.getInstance().getDynamicTableName(fd.getUDFTableName()));
					columnName.append(fd.getUDFColName());
			}else{
				// If the field has no mapping, both buffers stay empty and the lookup below still
				// runs with empty names.
				setArcTableColumn(tableName, columnName, fieldName); // No I18N  
			}
			try{
				value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria)null);
				logger.log(Level.FINE, "tableName : {0}", tableName);
				logger.log(Level.FINE, "columnName : {0}", columnName);
				logger.log(Level.FINE, "value : {0}", value);
				/* date and time values come as a Long */
				if(columnName.indexOf("LAST_TECH_UPDATE")>=0){
					value = SDUtil.getTimeAsString((Long) value, " "); // No I18N  
				}
				else if(value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >=0 || columnName.indexOf("TIME") >=0)){ // No I18N
					// Values 0 and -1 stay as Long objects. Any other Long becomes its decimal
					// string, e.g. 1500L -> "1500". Callers therefore see either a Long or a
					// String for these fields.
					if(!value.equals(new Long("0")) && !value.equals(new Long("-1"))){ // No I18N
						Long date = (Long) value;
						value = ""+date.longValue();
					}
				}
				// The display name may hold the HTML entity for an apostrophe. It is decoded on
				// the shared FieldDetail, so the change persists for later users of fd.
				if(fieldName.equals("RESPONDEDTIME")){
					String respondedTime = fd.getDisplayName();
					if(respondedTime.contains("&#39;")){
						respondedTime = respondedTime.replaceAll("&#39;", "\'");
						fd.setDisplayName(respondedTime);
					}
				}
				if("CIID".equals(fieldName)){
					StringBuffer assetNames = new StringBuffer();
					try{
						if(woPersonality.containsTable("Arc_WorkOrderToAsset")){ // No I18N
							Iterator rows = woPersonality.getRows("Arc_WorkOrderToAsset"); // No I18N
							while(rows.hasNext()){
								com.adventnet.persistence.Row temp = (com.adventnet.persistence.Row)rows.next();
								String assetName = temp.get("RESOURCENAME").toString(); // No I18N
								assetNames.append(assetName);
								assetNames.append(", "); // No I18N 
							}
						}
						if(woPersonality.containsTable("Arc_WOToDeletedAsset")){ // No I18N
							Iterator deletedCIRows = woPersonality.getRows("Arc_WOToDeletedAsset"); // No I18N
							while(deletedCIRows.hasNext()){
								com.adventnet.persistence.Row deletedCIRow = (com.adventnet.persistence.Row) deletedCIRows.next();
								String assetName = (String)deletedCIRow.get("ASSETNAME"); // No I18N
								assetNames.append(assetName);
								assetNames.append(", "); // No I18N 
							}
						}
						// Trims the trailing ", " left by the loop: "A, B, " (length 6) becomes
						// "A, B". With no asset rows the buffer is empty, substring(0, -2) throws,
						// and the empty catch leaves value as read from the CIID column lookup.
						value = assetNames.substring(0, assetNames.length() - 2);   				
					}catch (Exception e){
					}
				}
				if("SPACEID".equals(fieldName)){
					StringBuffer spaceNames =new StringBuffer();
					try{
						if(woPersonality.containsTable("Arc_SpaceToWorkOrderMapping")){ // No I18N
							Iterator rows = woPersonality.getRows("Arc_SpaceToWorkOrderMapping");
							while(rows.hasNext()){
								 com.adventnet.persistence.Row temp = (com.adventnet.persistence.Row)rows.next();
								String spaceName = temp.get("INSTANCE_NAME").toString();
								spaceNames.append(spaceName);
								spaceNames.append(", ");
							 }
						}
						// Same trailing ", " trim as for assets. With no space rows the substring
						// throws and value stays as read from the column.
						value = spaceNames.substring(0, spaceNames.length() - 2);   				
					}catch (Exception e){
					}
				}
				if("CONFIGURATION_ITEMS".equals(fieldName)){
					StringBuffer ciNames = new StringBuffer();
					try{
						 if(woPersonality.containsTable("Arc_WorkOrderToCI")){ // No I18N
							Iterator rows = woPersonality.getRows("Arc_WorkOrderToCI"); //No I18N
							while(rows.hasNext()){
								com.adventnet.persistence.Row temp = (com.adventnet.persistence.Row)rows.next();
								String ciName = temp.get("CINAME").toString(); //No I18N
								ciNames.append(ciName);
								ciNames.append(", ");
							}
						}	
						// Same trailing ", " trim. With no CI rows the empty catch keeps the
						// column value.
						value = ciNames.substring(0, ciNames.length() - 2);   				
					}catch (Exception e){
					}
				}
				logger.log(Level.FINE, "value of {0} is {1}", new Object[]{fd.getName(), value});
				// The FieldDetail is updated in place, so the caller's list carries the values as
				// well as the returned map.
				fd.setValue(value);
				if(value != null){
					fd.setDisplayValue(value.toString());
				}
				// Keyed by the form name, not the field name. A null value is still put into the
				// map.
				fieldValues.put(fd.getFormName(), value);
			}catch(Exception se){
				logger.log(Level.SEVERE,"setWorkOrderValuesForArc: Exception setting value ["+value+"] for field:"+fieldName+ " from table:"+tableName+" and column:"+columnName,se);
			}
		}
		logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues);
		return fieldValues;
	}

	/*
	Map the form fields with the column names in the archive tables. eg. fieldName "QUEUEID" will map to Arc_WorkOrder.QUEUENAME. 
	But, for certain fields, there is separate logic :
	eg. 1. values of the "GROUPID" and "QUEUEID" fields map to the "QUEUENAME" column, "TECHNICIANID" and "OWNERID" map to the "OWNERID" column
	2. values in the field RESOLUTION will be got from the separate resolution table
	<param>
	StringBuffer tableName - Empty StringBuffer
	StringBuffer columnName - Empty StringBuffer.
	String fieldName - the value of name attribute in the fd. eg. fd.getName
	</params>
	Returns the tableName and ColumnName in the StringBuffer params
	*/
	protected void setArcTableColumn(StringBuffer tableName,StringBuffer columnName,String fieldName) throws Exception{
		// Both buffers are appended to, so they must be empty on entry or the names get
		// concatenated.
		if("GROUPID" .equals (fieldName) || "QUEUEID" .equals (fieldName) ) {
			tableName.append("Arc_WorkOrder");
			columnName.append("QUEUENAME");
		}else if("TECHNICIANID".equals(fieldName)||"OWNERID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("OWNERID");
		}else if("RESOLUTION".equals(fieldName)){
			tableName.append("Arc_RequestResolution");
			columnName.append("RESOLUTION");
		}else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("REQUESTERID");
		}else if("TEMPLATEID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("TITLE".equals(fieldName)|| "DESCRIPTION".equals(fieldName)|| "CREATEDBYID".equals(fieldName)|| "CREATEDTIME".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("RESPONDEDTIME".equals(fieldName)||"DUEBYTIME".equals(fieldName)||"RESOLVEDTIME".equals(fieldName)
											||"COMPLETEDTIME".equals(fieldName)||"TIMESPENTONREQ".equals(fieldName)||"IMPACTDETAILS".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("MODEID".equals(fieldName)||"SITEID".equals(fieldName)||"CATEGORYID".equals(fieldName)||"SUBCATEGORYID".equals(fieldName)||
							"ITEMID".equals(fieldName)||"LEVELID".equals(fieldName)||"STATUSID".equals(fieldName)||"PRIORITYID".equals(fieldName)||
							"URGENCYID".equals(fieldName)||"IMPACTID".equals(fieldName)||"SLAID".equals(fieldName)||"DEPTID".equals(fieldName)||
							"CLOSURECODEID".equals(fieldName)||"CLOSURECOMMENTS".equals(fieldName)||"SERVICEID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			// Every "ID" in the name is replaced, giving e.g. CATEGORYID -> CATEGORYNAME,
			// SUBCATEGORYID -> SUBCATEGORYNAME, SLAID -> SLANAME. CLOSURECOMMENTS has no "ID" and
			// is used unchanged.
			String newColumnName = fieldName.replace("ID","NAME");		
			columnName.append(newColumnName);
		}else if("SERVICE".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("SERVICENAME");
		}else if("REQUESTTYPEID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("REQUESTTYPE");
		}else if("FR_DUETIME".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append(fieldName);
		}else if("EMAILCC".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("EMAIL_CC");
		}else if("EDITORID".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("EDITORID");
		}else if("LAST_TECH_UPDATE".equals(fieldName)){
			tableName.append("Arc_WorkOrder");
			columnName.append("LAST_TECH_UPDATE");
		}		
		else if("HASPROJECT".equals(fieldName)) {
			tableName.append("Arc_WorkOrder");
			columnName.append("HASPROJECT");
		}else{
			// no archive column is mapped for this field
			logger.log(Level.WARNING, "No column found for  Field {0}", fieldName);
		}
	}

	/*
	* This method will return the template id of the workorder.
	* @params woID. workorderid
	* @return Long - Template ID of Workorder
	*/
	public Long getTemplateForWorkOrder(String woID){
		try{
			Long templateID = null;
			// Null or empty IDs return null. A non-numeric ID makes parseLong throw, and the catch
			// below logs it and returns null.
			if(woID==null || woID.equals("")){
				return null;
			}
			Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(Long.parseLong(woID)), QueryConstants.EQUAL); // No I18N  
			DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
			if(woDO.isEmpty()){
				return null;
			}
			Row woRow = woDO.getRow("WorkOrder"); // No I18N  
			// Null when the work order has no template set.
			templateID = (Long) woRow.get("TEMPLATEID"); // No I18N  

			return templateID;
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while fetching templateid for WorkorderID: "+woID+ " is", ex);
			return null;
		}
	}

	public DataObject getCustomizerDataForTemplate(String templateName) throws Exception{
		DataObject fcDO = null;
		ArrayList arr = new ArrayList(1);
		arr.add("Form_Customizer");

		// Empty names get a fresh DataObject that is not cached. A null name throws before this
		// point.
		if(templateName.isEmpty()){
			fcDO = ResourcesUtil.getInstance().constructDataObject();
			return fcDO;
		}
		String cacheName = "FORM_CUSTOMIZER_DETAILS_" + templateName.toString(); // No I18N
		logger.log(Level.FINE, "getting templateFieldDetails from cache {0}",cacheName);
		// The entry is tied to the Form_Customizer table through arr, and a cached empty
		// DataObject is treated as a miss and reloaded.
		fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, arr, false);

		if((fcDO == null) || (fcDO.isEmpty())){
		// Form names are stored as "WorkOrder_" plus the template name, e.g. "WorkOrder_Default".
		Criteria fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_" + templateName), QueryConstants.EQUAL, false); // No I18N
		logger.log(Level.FINE, "crit {0}", fccr);
		fcDO = DataAccessUtil.getInstance().get("Form_Customizer",fccr); //No I18N
		CacheManager.getCacheRepository().addToCache(cacheName, fcDO, arr);
		}
		return fcDO;
	}

	/*
	* Check if Software installed is enbled for the selected template.
	* @param templateId
	* @return boolean
	*/
	public boolean isSwInstallEnabled(Long templateId)throws Exception{
		boolean isEnabled = false;
		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");

		// All TemplateActions rows are cached under one key shared with isRunScriptEnabled, then
		// filtered in memory per template.
		DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if(daob ==null){
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
		}
		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,QueryConstants.EQUAL);
			// ACTIONNAME must match "Software Install" exactly.
			installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",QueryConstants.EQUAL));
		Row installRow = daob.getRow("TemplateActions",installCrit);
		if(installRow != null){
			isEnabled = true;
		}

		return isEnabled;
	}

	/*
	* Check if Run Script is enbled for the selected template.
	* @param templateId
	* @return boolean
	*/
	public boolean isRunScriptEnabled(Long templateId)throws Exception{
		boolean isEnabled = false;
		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");

		DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if(daob ==null) {
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
		}
		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,QueryConstants.EQUAL);
			// ACTIONNAME must match "Run Script" exactly.
			installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",QueryConstants.EQUAL));
		Row installRow = daob.getRow("TemplateActions",installCrit);
		if(installRow != null) {
			isEnabled = true;
		}

		return isEnabled;
	}

	/*
	* Gives all the Request Template details
	* @param none
	* @return DataObject of RequestTemplate_List table in RequestTemplate Form.
	*/
	public DataObject getRequestTemplateListDO() throws Exception{
		// The cached DataObject holds only these four columns, so readers of it cannot rely on any
		// other RequestTemplate_List column.
		Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
		DataObject stdo = null;
		if (cacheObj != null) {
			stdo = (DataObject)cacheObj;
		} else {
			SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"));

			stdo = DataAccessUtil.getInstance().get(sqlimpl);

			ArrayList tNames = new ArrayList(2);
			tNames.add("RequestTemplate_List");
			SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE",stdo,tNames);
		}
		return stdo;
	}

	/*
	* Gives the parent service of the corresponding Template id. passed
	* @param Object. Contains the templateName or templateID
	* @return Long. Throws an exception for an empty value, when the template list is missing,
	* or when a catalog template has no parent service.
	*/
	public Long getParentService(Object templateNameOrID) throws Exception{
		if (templateNameOrID == null || "".equals(templateNameOrID.toString())){
			throw new Exception("Invalid template ID or Name - " + templateNameOrID);
		}

		Long serviceID = null;
		String templateName = null;
		Long templateID = null;
		Criteria templateCrit = null;
		try {
			// Any value that parses as a long is treated as a template ID, so a template whose
			// name is all digits is looked up by ID, not by name.
			templateID = new Long (Long.parseLong(templateNameOrID.toString()));
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
		}catch(NumberFormatException nfe){
			templateName = templateNameOrID.toString();
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL);
		}

		DataObject stdo = getRequestTemplateListDO();

		if(stdo.containsTable("RequestTemplate_List")){
			Row r = stdo.getRow("RequestTemplate_List", templateCrit);
			serviceID = (Long) r.get("PARENT_SERVICE");
			String serviceName = (String) r.get("TEMPLATENAME");
			Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
			// Unboxing needs IS_CATALOG_TEMPLATE to be non-null. A catalog template must have a
			// parent service or this throws.
			if (isCatalogTemplate && serviceID == null){
				throw new Exception("No Parent service for this template  "+ serviceName +":"+ templateID);
			}
			return serviceID;
		}else{
			throw new Exception("No Template Entry found for this ID/Name: "+ templateNameOrID);
		}
	}

/*
* Gives isCatalogTemplate boolean value of the corresponding Template id. passed
* @param Object. Contains the templateName or templateID
* @return boolean. Throws an exception for an empty value, when the template list is missing,
* or when a catalog template has no parent service.
*/
	public boolean isCatalogTemplate(Object templateNameOrID) throws Exception{
		if (templateNameOrID == null || "".equals(templateNameOrID.toString())){
			throw new Exception("Invalid template ID or Name - " + templateNameOrID);
		}

		Boolean isCatalogTemplate = null;
		String templateName = null;
		Long templateID = null;
		Criteria templateCrit = null;
		try {
			templateID = new Long (Long.parseLong(templateNameOrID.toString()));
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
		}catch(NumberFormatException nfe){
			templateName = templateNameOrID.toString();
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL);
		}

		DataObject stdo = getRequestTemplateListDO();

		if(stdo.containsTable("RequestTemplate_List")){
			Row r = stdo.getRow("RequestTemplate_List", templateCrit);
			Long serviceID = (Long) r.get("PARENT_SERVICE");
			String serviceName = (String) r.get("TEMPLATENAME");
			isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
			// Same rule as getParentService: a catalog template without a parent service throws
			// instead of returning true.
			if (isCatalogTemplate && serviceID == null){
				throw new Exception("No Parent service for this template  "+ serviceName +":"+ templateID);
			}
			return isCatalogTemplate;
		}else{
			throw new Exception("No Template Entry found for this ID/Name: "+ templateNameOrID);
		}
	}

	/* 
	* Returns whether a field is present in a template.
	* @params fieldList. ArrayList of Fielddetails
	* @params fieldToCheck. String of the field name to be checked.
	* @returns boolean. true or false
	*/
	public boolean isFieldPresent(java.util.List<FieldDetail> fieldList , String fieldToCheck){
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		return fd!=null;
	}

	/* 
	* Returns the Position of a field in a template.
	* @params fieldList. ArrayList of Fielddetails
	* @params fieldToCheck. String of the field name to be checked.
	* @returns int. Position of the field. -1 if the field is not present.
	*/
	public int getFieldPosition(java.util.List<FieldDetail> fieldList , String fieldToCheck){		
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		if(fd != null){
			// Position as stored in the FieldDetail. -1 is reserved for an absent field.
			return fd.getPosition();		
		}
		return -1;
	}

	/* 
	* Returns the entered value of a field in a template.
	* @params fieldList. ArrayList of Fielddetails
	* @params fieldName. String of the field name to be checked.
	* @returns String. Value present in the fieldName. Null if Value is not present for the field.
	*/
	public String getFieldValue(java.util.List<FieldDetail> fieldList , String fieldName){		
		FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
		if(fd != null){
			// A present field with no value and a missing field both give null, so callers cannot
			// tell them apart.
			if(fd.getValue() != null){
				return fd.getValue().toString();		
			}else{
				return null;				
			}
		}
		return null;
	}

	/* 
	* Finds the Field Detail with the given name in the list.
	* @param fieldList. List of the fields of the template.
	* @params fieldToCheck. String of field name to be checked.
	* @return FieldDetail Object. Null if the field is not present.
	*/	
	protected FieldDetail getFieldDetailObject(java.util.List<FieldDetail> fieldList , String fieldToCheck){
		Iterator<FieldDetail> fIter = fieldList.iterator();
		while(fIter.hasNext()){
			FieldDetail fd = fIter.next();
			// fieldToCheck must be non-null. If names repeat, the first matching field in list
			// order is returned.
			if(fieldToCheck.equals(fd.getName())){
					return fd;
			}
		}
		return null;
	}

	/*
	* This method is to get the create Only fields. Returns null here.
	*/
	protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO){
		// Always null here, so callers must handle a null list.
		return null;
	}

	/**
	 * Returns a copy with every field whose name is in fieldsToRemove dropped. Order is kept, and
	 * the input list is left unchanged.
	 */
	protected ArrayList removeFields(ArrayList fields, ArrayList fieldsToRemove){
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			if(fieldsToRemove.contains(fieldName)){
				posFields.remove(fd); // clone is used because concurrentModifiedException will be thrown if values are removed in loop
			}
		}
		return posFields;
	}

 	private void addSGTAllowedValuesForFeildDetails(FieldDetail fd, Boolean isFAFR) throws Exception{
		// The previous thread-local flag is saved so the finally block restores it on every exit
		// path, including the early return for a null fd and any exception.
		boolean prev = com.calvodex.mdh.MDHThreadLocal.isAIAgentEnabled();
		try {
			// The flag is changed only when isFAFR is false. isFAFR must be non-null, because
			// unboxing happens before the fd null check.
			if(!isFAFR)
				com.calvodex.mdh.MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
			if (fd == null)
				return;
			String fieldName = fd.getName();
			if("SITEID".equals(fieldName)){
					Map sites = HdServiceDeskUtil.getInstance().getAllSite();
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
					// The full site list is set first and then replaced by an empty list for
					// non-technicians, unless the MSP license is on and the user holds the
					// SDAccountManager role.
					if(!ServiceDeskUtil.getInstance().isTechnician() && !(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))){
						fd.setAllowedValues(new ArrayList());
					}
				}	
			else if("TECHNICIANID".equals(fieldName))
				{
					TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
				}
			else if("GROUPID".equals(fieldName))
				{
					Map groupHash = QueueUtil.getInstance().getAllQueues();
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
				}
		}
		catch (Exception e) {
			throw e;
		}finally{
			com.calvodex.mdh.MDHThreadLocal.setAIAgentEnabled(prev);
		}
	}

    /**
     * Helpers for request templates and for the system log and admin audit history of Field & Form
     * Rules (FAFR).
     */

    /**
     * Returns false when no row matches templateId or ISDELETED is null, so an unknown id reads as
     * not deleted.
     */
    public Boolean isTemplateDeleted(Long templateId) throws Exception {
        Boolean isDeleted = false;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if (stdo != null && stdo.containsTable("RequestTemplate_List")) {
            // The query filters on one TEMPLATEID, so only the first row is read.
            isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
            isDeleted = (isDeleted == null ? false : isDeleted);
        }

        return isDeleted;
    }

    /**
     * Any STATUS other than exactly "ACTIVE" (case-sensitive) counts as disabled. A missing row or
     * a null STATUS returns false.
     */
    public Boolean isTemplateDisabled(Long templateId) throws Exception {
        Boolean isDisabled = false;
        SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));

        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "STATUS"));
        sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
        DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
        if (stdo != null && stdo.containsTable("RequestTemplate_List")) {
            String status = (String) stdo.getFirstValue("RequestTemplate_List", "STATUS");
            if (status != null) {
                if (status.equals("ACTIVE")) {
                    isDisabled = false;
                } else {
                    isDisabled = true;
                }
            }
        }

        return isDisabled;
    }

    /**
     * Writes a readable system log entry for a rule change, then the audit history. Every
     * exception, including one from populateHistory after the log is already written, is caught
     * and logged here, so callers never see a failure.
     */
    public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause, String ruleName, JSONObject ruleObject) {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle resourceBundle = new SDResourceBundle(userId);

            // Maps internal field ids, including dotted ones like REQUESTER.JOBTITLE, to localized
            // labels for the log text. Ids not listed here appear raw.
            JSONObject fieldNames = new JSONObject();
            fieldNames.put("ROLES", resourceBundle.getString("fafrsyslog.loginuserroles"));
            fieldNames.put("USERNAME", resourceBundle.getString("fafrsyslog.loginusername"));
            fieldNames.put("REQUESTER.JOBTITLE", resourceBundle.getString("fafrsyslog.requesterjobtitle"));
            fieldNames.put("REQUESTER.EMAILID", resourceBundle.getString("fafrsyslog.requesteremailaddress"));

            fieldNames.put("EMAILCC", resourceBundle.getString("ae.contract.multiNotification.mailsToNotify"));
            fieldNames.put("TECHNICIAN", resourceBundle.getString("sdp.common.technician"));
            fieldNames.put("APPROVALSTATUS", resourceBundle.getString("sdp.approve.apprstatus"));
            fieldNames.put("CREATEDDATE", resourceBundle.getString("sdp.leave.apply.createddate"));
            fieldNames.put("DUEBYDATE", resourceBundle.getString("sdp.change.details.duebydate"));
            fieldNames.put("GROUP", resourceBundle.getString("sdp.inventory.creategroups.group"));
            fieldNames.put("IMPACTDETAILS", resourceBundle.getString("sdp.problem.impactdetails"));
            fieldNames.put("LOGINNAME", resourceBundle.getString("sdp.admin.network.listview.loginname"));
            fieldNames.put("LOGGEDIN_USERID", resourceBundle.getString("sdp.requests.fieldFormRules.actions.userId"));

            fieldNames.put("REQUESTER.DEPARTMENT", resourceBundle.getString("sdp.admin.notificationrules.customize.notify.template.department"));

            fieldNames.put("REQUESTER", resourceBundle.getString("sdp.requests.MergeReq.requester"));
            fieldNames.put("IMPACT", resourceBundle.getString("sdp.problem.impact"));
            fieldNames.put("CATEGORY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.category"));
            fieldNames.put("ITEM", resourceBundle.getString("sdp.common.item"));
            fieldNames.put("LEVEL", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.level"));
            fieldNames.put("MODE", resourceBundle.getString("sdp.requests.common.mode"));
            fieldNames.put("PRIORITY", resourceBundle.getString("sdp.reports.priority"));
            fieldNames.put("REASON", resourceBundle.getString("sdp.request.edit.reason"));
            fieldNames.put("REQUESTTYPE", resourceBundle.getString("sdp.requests.common.requesttype"));
            fieldNames.put("SERVICECATEGORY", resourceBundle.getString("sdp.itil.common.service.category"));
            fieldNames.put("STATUS", resourceBundle.getString("sdp.itil.common.service.item.status"));
            fieldNames.put("SUBCATEGORY", resourceBundle.getString("sdp.common.subcategory"));
            fieldNames.put("SUBJECT", resourceBundle.getString("sdp.puchase.POStatusChange.subject"));
            fieldNames.put("URGENCY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.urgency"));

            String msg, moduleName;

            // -1 and 0 both mean a global rule with no template, so no template details are looked
            // up.
            if (!templateId.equals(-1L) && !templateId.equals(0L)) {
                JSONObject templateDetails = getSubModuleDetails(module, templateId);
                moduleName = module + " - FAFR";
                // Assumes getSubModuleDetails returns both keys; a missing key throws and the
                // whole entry is skipped.
                String templateName = templateDetails.get("templateName").toString();
                String templateComment = templateDetails.get("templateComment").toString();
                msg = "Template Name: " + templateName + "\nComment: " + templateComment + "\n";
            } else {
                msg = "Global FAFR \n";
                if ("PAGESCRIPT".equals(module)) {
                    msg = "PAGE SCRIPT \n";
                }
                moduleName = module + " - FAFR";
            }
            if (ruleName != null) {
                msg += "Rule Name: " + ruleName + "\n";
            }
            // Script rules log only their code, with line breaks removed so it stays on one line.
            // All other rules log their settings below.
            if (ruleObject != null && ruleObject.has("type") && ruleObject.get("type").toString().equals("SCRIPT_UPDATE")) {
                msg += "Script: " + ruleObject.get("jsCode").toString().replaceAll("\n", "") + "\n";
            } else if (ruleObject != null) {
                if (ruleObject.has("USERTYPE")) {
                    msg += MessageFormat.format("Applies to: {0}", ruleObject.get("USERTYPE").toString().replace("_", " ")) + "\n";
                }

                if (ruleObject.has("OPERATIONTYPE")) {
                    msg += MessageFormat.format("Rule Execution: {0}", ruleObject.get("OPERATIONTYPE").toString().replace("_", " ").toUpperCase()) + "\n";
                }

                if (ruleObject.has("RuleEvent")) {
                    if (ruleObject.has("FIELDID")) {
                        msg += MessageFormat.format("Event: {0}, {1}", ruleObject.get("RuleEvent").toString().replace("_", " "), ruleObject.get("FIELDID").toString()) + "\n\n";
                    } else {
                        msg += MessageFormat.format("Event: {0}", ruleObject.get("RuleEvent").toString().replace("_", " ")) + "\n\n";
                    }
                }

                if (ruleObject.has("CRITERIAS")) {
                    // CRITERIAS is reparsed from its string form, so it may be stored as a
                    // JSONArray or as JSON text.
                    JSONArray criteria = new JSONArray(ruleObject.get("CRITERIAS").toString());
                    String criteriaMsg = "";
                    for (int c = 0; c < criteria.length(); c++) {
                        JSONObject node = criteria.getJSONObject(c);
                        String fieldName = node.get("FIELDID").toString();
                        // Nodes missing CONDITION, OPERATOR or VALUES are left out of the message.
                        if (node.has("FIELDID") && node.has("CONDITION") && node.has("OPERATOR") && node.has("VALUES")) {
                            JSONArray values = node.getJSONArray("VALUES");

                            //Manage the values to a readable format
                            String valueNames = getValueNames(fieldName, values);
                            // The label replaces the id only after getValueNames, which switches
                            // on the raw id, not the label.
                            if (fieldNames.has(fieldName)) {
                                fieldName = fieldNames.get(fieldName).toString();
                            }
                            // Each criterion becomes one line, e.g. "AND PRIORITY is High, Low"
                            // (with PRIORITY shown as its label).
                            criteriaMsg += MessageFormat.format(
                                    "{0} {1} {2} {3} ",
                                    node.get("OPERATOR").toString(),
                                    fieldName,
                                    node.get("CONDITION").toString(),
                                    valueNames) + "\n";
                        }
                    }
                    msg += MessageFormat.format("Conditions: {0}", criteriaMsg) + "\n";
                }

                if (ruleObject.has("ACTIONS")) {
                    JSONArray actions = new JSONArray(ruleObject.get("ACTIONS").toString());
                    String actionMsg = "";
                    for (int a = 0; a < actions.length(); a++) {
                        JSONObject node = actions.getJSONObject(a);
                        if (node.has("ACTIONTYPE") && node.has("FIELDS")) {
                            // The action type becomes readable text. For example
                            // "execute_script_action" becomes "execute script ".
                            actionMsg += node.get("ACTIONTYPE").toString().replaceAll("_", " ").replace("action", "");
                            JSONArray fields = node.getJSONArray("FIELDS");
                            for (int f = 0; f < fields.length(); f++) {
                                JSONObject fieldNode = fields.getJSONObject(f);
                                String fieldName = fieldNode.get("FIELDID").toString();
                                if (fieldNode.has("VALUES")) {
                                    String valueNames = getValueNames(fieldName, fieldNode.getJSONArray("VALUES"));

                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg += MessageFormat.format(" {0} = {1}", fieldName, valueNames);
                                    // Fields with values are joined by " and ". Fields without
                                    // values are joined by ",". No separator follows the last
                                    // field.
                                    if (f < fields.length() - 1) {
                                        actionMsg += " and ";
                                    }
                                } else {
                                    if (fieldNames.has(fieldName)) {
                                        fieldName = fieldNames.get(fieldName).toString();
                                    }
                                    actionMsg += " " + fieldName;
                                    if (f < fields.length() - 1) {
                                        actionMsg += ",";
                                    }
                                }
                            }
                            if (node.get("ACTIONTYPE").toString().equals("execute_script_action")) {
                                // The script comes from the rule object, not the action node. Here
                                // line breaks become spaces.
                                actionMsg += ": " + ruleObject.get("jsCode").toString().replaceAll("\n", " ");
                            }
                            // Actions are separated by a new line starting with "and ".
                            if (a < actions.length() - 1) {
                                actionMsg += "\nand ";
                            }
                        }
                    }
                    msg += MessageFormat.format("Actions: {0}", actionMsg) + "\n\n";
                }
            }

            if (message != null) {
                msg += MessageFormat.format("Result: {0}", message);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
            // History runs after the system log. Its exceptions are caught above, so a history
            // failure never removes the log entry.
            populateHistory(new JSONObject().put("module", module).put("templateId", templateId).put("action", action).put("ruleObject", ruleObject).put("ruleName", ruleName));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding system error log of Field & Form Rules for template Id ::" + templateId + " of module :: " + module, e);
        }
    }

    /**
     * Records admin audit history for one rule, or for each id in ruleIds. Rule names and event
     * types are read from the current stored rules, not from ruleObject.
     */
    private void populateHistory(JSONObject data) throws Exception {
        JSONObject ruleObject = data.optJSONObject("ruleObject");
        int action = data.getInt("action");
        String submodule = "";
        Long templateId = data.optLong("templateId");
        String module = data.optString("module");
        // optLong gives 0 when templateId is absent. 0 is sent as "-1", the global rules key.
        JSONObject itrRules = getRulesObject(module, (templateId == 0 ? "-1" : templateId.toString()), "", "");
        Iterator<String> keys = itrRules.keys();
        JSONObject rules = new JSONObject();

        // Flattens the grouped rule lists into one map keyed by RULEID. A repeated RULEID keeps
        // the last entry.
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray ruleList = itrRules.optJSONArray(key);
            for (int i = 0; i < ruleList.length(); i++) {
                rules.put(ruleList.getJSONObject(i).get("RULEID").toString(), ruleList.getJSONObject(i));
            }
        }
        if (ruleObject != null) {
            String ruleId = ruleObject.optString("RULEID");
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            JSONArray actionMap = new JSONArray();
            actionMap.put("add");
            actionMap.put("edit");
            actionMap.put("delete");
            Map paramap = new HashMap<>();
            paramap.put("module", "ffr");
            // action must be 1, 2 or 3 (add, edit, delete). Any other value throws from getString.
            paramap.put("operation", actionMap.getString(action - 1));
            paramap.put("previousValue", "");
            // "cm" in any case gives "cmffr". Other modules give "<module>_ffr", e.g. "Request"
            // gives "request_ffr".
            paramap.put("subEntityModule", ((module.equalsIgnoreCase("cm")) ? module.toLowerCase() + "ffr" : module.toLowerCase() + "_ffr"));
            // Template rules whose RULETYPE is not "2" get the template id in the module name. For
            // example module "Request", template 5 and EVENTTYPE "ONLOAD" give "request_5_onload".
            if (templateId != 0 && templateId != -1 && !ruleObject.optString("RULETYPE").equals("2")) {
                submodule = module + "_" + templateId + "_";
            } else {
                submodule = module + "_";
            }

            if (ruleObject.has("ruleIds")) {
                // ruleIds must be a Java String[] placed directly in the JSONObject. A JSONArray
                // here fails the cast.
                String[] ruleIds = (String[]) ruleObject.get("ruleIds");
                for (int i = 0; i < ruleIds.length; i++) {
                    // The diff list is fresh for each rule. paramap is shared across iterations,
                    // so keys set in an earlier pass, such as userAuditParams, stay unless
                    // overwritten.
                    fieldDiffArrayList = new ArrayList<>();
                    // getJSONObject throws if the id is not among the fetched rules, which stops
                    // the remaining ids.
                    paramap.put("moduleName", (submodule + rules.getJSONObject(ruleIds[i]).optString("EVENTTYPE")).toLowerCase());
                    String ruleName = rules.getJSONObject(ruleIds[i]).optString("RULENAME");
                    paramap.put("currentValue", ruleName);
                    paramap.put("entityId", new Long(ruleIds[i]));
                    // For a delete the name moves from currentValue to previousValue.
                    if ("delete".equals(paramap.get("operation"))) {
                        paramap.remove("currentValue");
                        paramap.put("previousValue", ruleName);
                    }
                    // The previous enabled state is taken as the inverse of the new one.
                    if ("edit".equals(paramap.get("operation")) && ruleObject.has("enable")) {
                        fieldDiffArrayList.add(new FieldDiff("is_enabled", !ruleObject.getBoolean("enable"), ruleObject.getBoolean("enable")));
                    }
                    fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
                    // "change" matches in any case, while "CM" must match exactly.
                    if ("change".equalsIgnoreCase(module)) {
                        Map<String, Object> userAuditParams = new HashMap<>();
                        userAuditParams.put("module", "change_template");
                        userAuditParams.put("sub_module", "change_fafr");
                        userAuditParams.put("module_id", templateId);
                        userAuditParams.put("sub_module_id", new Long(ruleIds[i]));
                        userAuditParams.put("name", ruleName);
                        userAuditParams.put("operation", paramap.get("operation"));
                        userAuditParams.put("mode", "application");
                        paramap.put("userAuditParams", userAuditParams);
                    } else if (module.equals("CM")) {
                        Map<String, Object> userAuditParams = new HashMap<>();
                        userAuditParams.put("module", "ffr");
                        userAuditParams.put("sub_module", "cmffr");
                        userAuditParams.put("module_id", new Long(ruleIds[i]));
                        userAuditParams.put("name", ruleName);
                        userAuditParams.put("operation", paramap.get("operation"));
                        userAuditParams.put("mode", "application");
                        paramap.put("userAuditParams", userAuditParams);
                    }
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
                }
            } else {
                submodule = submodule + rules.getJSONObject(ruleId).optString("EVENTTYPE");
                paramap.put("moduleName", submodule.toLowerCase());
                String ruleName = rules.getJSONObject(ruleId).optString("RULENAME");
                paramap.put("currentValue", ruleName);
                paramap.put("name", ruleName);
                paramap.put("entityId", new Long(ruleId));
                fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
                if ("change".equalsIgnoreCase(module)) {
                    Map<String, Object> userAuditParams = new HashMap<>();
                    userAuditParams.put("module", "change_template");
                    userAuditParams.put("sub_module", "change_fafr");
                    userAuditParams.put("module_id", templateId);
                    userAuditParams.put("sub_module_id", ruleId);
                    userAuditParams.put("name", ruleName);
                    userAuditParams.put("operation", paramap.get("operation"));
                    userAuditParams.put("mode", "application");
                    paramap.put("userAuditParams", userAuditParams);
                }
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
            }
        }
    }

    /**
     * Turns stored ids into display names for the log. The raw JSON text of values is returned
     * when an exception occurs, or when no value maps (fields not listed below, such as SUBJECT).
     */
    private String getValueNames(String fieldName, JSONArray values) {
        String finalValues = values.toString(); //to return if an exception is caught
        final String NOT_SPECIFIED = "Not Specified";
        try {
            JSONArray valueNames = new JSONArray();
            for (int v = 0; v < values.length(); v++) {
                // Quotes are removed so values stored as quoted strings can still be parsed as
                // numbers.
                String value = values.get(v).toString().replaceAll("\"", "");
                if (fieldName.equals("MODE")) {
                    // This parse only rejects a non-numeric MODE value before the name lookup.
                    Long.parseLong(value); //sanity
                    String modeName = SDUtil.getModeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(modeName);
                } else if (!value.isEmpty() && (fieldName.equals("DUEBYDATE") || fieldName.equals("CREATEDDATE"))) {
                    Date date = new Date(Long.parseLong(value));
                    valueNames.put(date.toString());
                } else if (fieldName.equals("CATEGORY")) {
                    String categoryName = SDUtil.getCategoryName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(categoryName);
                } else if (fieldName.equals("IMPACT")) {
                    long impactId = Long.parseLong(value);
                    // Id 0 means no impact was chosen.
                    if (impactId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String impactName = (String) SDUtil.impactDefinition(impactId).get(impactId);
                        valueNames.put(impactName);
                    }
                } else if (fieldName.equals("ITEM")) {
                    long itemId = Long.parseLong(value);
                    if (itemId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String itemName = SDUtil.getItemName(itemId, value);
                        Long subCategoryId = SDUtil.getSubCategoryId(itemId);
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        // Shown as item>>subcategory>>category, with empty text for a missing
                        // subcategory or category name.
                        valueNames.put(MessageFormat.format("{0}>>{1}>>{2}", itemName, subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("LEVEL")) {
                    String levelName = SDUtil.getLevelName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(levelName);
                } else if (fieldName.equals("PRIORITY")) {
                    String priorityName = SDUtil.getPriorityName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(priorityName);
                } else if (fieldName.equals("REQUESTTYPE")) {
                    String requestTypeName = SDUtil.getRequestTypeName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(requestTypeName);
                } else if (fieldName.equals("SERVICECATEGORY")) {
                    long sericeId = Long.parseLong(value);
                    if (sericeId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String sericeName = (String) SDUtil.serviceDefinition(sericeId).get(sericeId);
                        valueNames.put(sericeName);
                    }
                } else if (fieldName.equals("STATUS")) {
                    // An unknown status falls back to the raw id text.
                    String statusName = SDUtil.getStatusName(Long.parseLong(value), value);
                    valueNames.put(statusName);
                } else if (fieldName.equals("SUBCATEGORY")) {
                    Long subCategoryId = Long.parseLong(value);
                    if (subCategoryId == 0) {
                        valueNames.put(NOT_SPECIFIED);
                    } else {
                        String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
                        Long categoryId = SDUtil.getCategoryId(subCategoryId);
                        String categoryName = SDUtil.getCategoryName(categoryId, "");
                        valueNames.put(MessageFormat.format("{0}>>{1}", subCategoryName, categoryName));
                    }
                } else if (fieldName.equals("TECHNICIAN")) {
                    String techName = SDUtil.getTechName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(techName);
                } else if (fieldName.equals("URGENCY")) {
                    String urgencyName = SDUtil.getUrgencyName(Long.parseLong(value), NOT_SPECIFIED);
                    valueNames.put(urgencyName);
                } else if (fieldName.equals("APPROVALSTATUS")) {
                    // An unknown approval status shows as "-".
                    String approvalStatus = ApprovalUtil.getInstance().getApprStatusName(Long.parseLong(value), "-");
                    valueNames.put(approvalStatus);
                }
            }
            if (valueNames.length() > 0) {
                // Joins the names as plain text, e.g. ["High","Low"] becomes "High, Low". Quotes
                // inside names are removed too.
                finalValues = valueNames.toString().replaceAll("\",\"", ", ").replaceAll("\"", "");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getNames & adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", new Object[]{values});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return finalValues;
    }

	public boolean IsRuleExistWithSameName(Long templateId, String module, String ruleName, Long eventType,
			String ruleId) {
		
		Boolean ruleExistsWithSameName = false;
		try {
			ruleName = ruleName.trim();
			// Names are trimmed and capped at 250 characters before comparing, so a 300-character
			// name matches an existing rule on its first 250 characters.
			int maxLength = ruleName.length() < 250 ? ruleName.length() : 250;
			ruleName = ruleName.substring(0, maxLength);
			// A template id of -1 checks names across the module's RuleData rows instead of one
			// template's own rules.
			if (templateId != -1) {
				JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", "templateSpecific");
				Iterator eventRulesItr = rulesObject.keys();
				while (eventRulesItr.hasNext()) {
					String event = (String) eventRulesItr.next();
					// Iterate through all the rules of a given event
					JSONArray eventRulesArray = rulesObject.getJSONArray(event);
					for (int i = 0; i < eventRulesArray.length(); i++) {
						String existingName = eventRulesArray.getJSONObject(i).get("RULENAME").toString();
						String ruleid = eventRulesArray.getJSONObject(i).get("RULEID").toString();
						// A match whose RULEID equals ruleId is the rule being edited, so it is
						// not a clash. A null ruleId makes any match count.
						if ((ruleName != null) && ruleName.equals(existingName) && ((ruleId == null) || !ruleId.equals(ruleid))) {
							ruleExistsWithSameName = true;
							break;
						}
					}
					if (ruleExistsWithSameName) {
						break;
					}
				}
				
			} else {
				Criteria findRuleCrit;
				// PAGESCRIPT checks only rule type 3. Other modules also include rule type 2.
				if("PAGESCRIPT".equals(module)){
					findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0)
							.and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, 0))
							.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
				}
				else {
					findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"),
							Integer.valueOf(2), 0)
							.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0))
						    .and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, 0))
			                .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
				}
			
				String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit,
						"RULENAME");
				Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");

				// ruleid is compared as a string because ruleId arrives as a string.
				if ((rulename != null) && ((ruleId == null) || !ruleId.equals(ruleid.toString()))) {
					ruleExistsWithSameName = true;
				}
			}
		} catch (Exception e) {
			// On any failure this logs and returns the flag as set so far, which is normally
			// false.
			logger.log(Level.SEVERE, "Exception in checking if rule with a given name already exist for given template", e);
		}
		return ruleExistsWithSameName;
	}

	/**
	 * Appends " (n)" to the original name until the name is free. If "Rule" and "Rule (1)" are
	 * taken, this returns "Rule (2)", never "Rule (1) (2)".
	 */
	public String getSuccessiveName(Long templateId, String module, String ruleName, Long eventType, String ruleId) {
		boolean isNameUnique = false;
		String newRuleName = ruleName;
		Integer appendage = 1;
		do {
			if (IsRuleExistWithSameName(templateId, module, newRuleName, eventType, ruleId)) {
				newRuleName = ruleName + " (" + Integer.toString(appendage++) + ")";
			} else {
				isNameUnique = true;
			}
		} while (!isNameUnique);

		return newRuleName;
	}

	/**
	 * Rules of RULETYPE 1 are copied into the new template. All other rules go to
	 * associateGlobalRulesToTemplate, which links only type 2. INCIDENTTOSERVICE reads INCIDENT
	 * rules and copies them as SERVICE rules.
	 */
	public JSONArray CopyAllRulesToTemplates(Long originalTemplateId, Long newTemplateId, String module) {
		JSONArray result = new JSONArray();
		try {
			JSONArray tempRulesArray = new JSONArray();
			JSONArray globalRulesArray = new JSONArray();
			JSONObject rulesObject = new JSONObject();
			if (module.equals("INCIDENTTOSERVICE")) {
				rulesObject = getRulesObject("INCIDENT", originalTemplateId.toString(), "copy_rule");
			} else {
				rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule", "all");
			}

			Iterator eventRulesItr = rulesObject.keys();
			while (eventRulesItr.hasNext()) {
				String event = (String) eventRulesItr.next();
				// Iterate through all the rules of a given event
				JSONArray eventRulesArray = rulesObject.getJSONArray(event);
				for (int i = 0; i < eventRulesArray.length(); i++) {
					if ("1".equals(eventRulesArray.getJSONObject(i).get("RULETYPE")
							.toString())) {
						tempRulesArray.put(eventRulesArray.get(i));
					} else {
						globalRulesArray.put(eventRulesArray.get(i));
					}
				}
			}

			if (module.equals("INCIDENTTOSERVICE")) {
				result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId, "INCIDENT",
						"SERVICE");
			} else {
				result = copySelectedRulesToTemplate(tempRulesArray, originalTemplateId, newTemplateId, module, module);
			}
			
			// Linking runs only after the copy returns. An exception while copying skips it.
			associateGlobalRulesToTemplate(globalRulesArray, newTemplateId, module);
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",
					new Object[] { originalTemplateId, newTemplateId, module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Copies only the rules of eventType whose RULEID is in ruleIds. Duplicate ids count once. The
	 * result has one entry per target template, in the order given.
	 */
	public JSONArray CopyRulesArrayToTemplates(Long originalTemplateId, String[] templateIds, String module, String eventType,
			String[] ruleIds) {
		JSONArray result = new JSONArray();
		try {
			JSONObject rulesObject = getRulesObject(module, originalTemplateId.toString(), "copy_rule");
			JSONArray rules = rulesObject.getJSONArray(eventType);

			JSONArray rulesToCopy = new JSONArray();
			// Put ruleIds into a HashSet for faster lookups
			Set<String> ruleIdsSet = new HashSet<>();
			for (int i = 0; i < ruleIds.length; i++) {
				ruleIdsSet.add(ruleIds[i]);
			}
			for (int i = 0; i < rules.length(); i++) {
				JSONObject ruleObj = rules.getJSONObject(i);
				String ruleId = ruleObj.get("RULEID").toString();
				if (ruleIdsSet.contains(ruleId)) {
					rulesToCopy.put(ruleObj);
				}
			}

			for (int i = 0; i < templateIds.length; i++) {
				// A non-numeric template id throws here and ends the loop. The result keeps the
				// templates already processed.
				JSONObject templateDetails = getSubModuleDetails(module, new Long(templateIds[i]));
				String templateName = templateDetails.get("templateName").toString();
				JSONArray message = copySelectedRulesToTemplate(rulesToCopy, originalTemplateId, new Long(templateIds[i]),
						module, module);
				JSONObject tempresult = new JSONObject();
				tempresult.put("templateName",
						module.equals("RELEASE") ? message.getJSONObject(0).getString("template") : templateName);
				tempresult.put("message", message);
				result.put(tempresult);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}",
					new Object[] { ruleIds.toString(), originalTemplateId, templateIds.toString(), module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * A rule can become global only if no field id in its own field, criteria or action fields
	 * contains "RES_", "templateTask" or "ServiceReq". The match is by substring. If the check
	 * fails with an exception, the rule counts as valid.
	 */
	public boolean isValidGlobalRule(DataObject tempRulesDO, String ruleId, String templateId) {
		try {
			JSONObject ruleObj = getRuleDataForRuleID(tempRulesDO, Long.parseLong(ruleId), "get_rules", templateId, null);
			String[] incompatibleFields = new String[]{"RES_", "templateTask", "ServiceReq"};

			for (String field : incompatibleFields) {
				if (ruleObj.has("FIELDID") && ruleObj.get("FIELDID").toString().contains(field)) {
					return false;
				}

				if (ruleObj.has("CRITERIAS") && ruleObj.optJSONArray("CRITERIAS").length() > 0) {
					JSONArray critArr = ruleObj.optJSONArray("CRITERIAS");
					for (int i = 0; i < critArr.length(); i++) {
						String criteriaField = critArr.optJSONObject(i).get("FIELDID").toString();
						if (criteriaField.contains(field)) {
							return false;
						}
					}
				}

				if (ruleObj.has("ACTIONS")) {
					JSONArray actionArr = ruleObj.optJSONArray("ACTIONS");
					for (int i = 0; i < actionArr.length(); i++) {
						JSONArray actionFields = actionArr.optJSONObject(i).optJSONArray("FIELDS");
						for (int j = 0; j < actionFields.length(); j++) {
							if (actionFields.optJSONObject(j).optString("FIELDID").contains(field)) {
								return false;
							}
						}

					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in checking if rule is a valid global rule for ruleId ::{0} in template ::{1}",
					new Object[] { ruleId, templateId });
			logger.log(Level.SEVERE, e.getMessage(), e);
			return true;
		}

		return true;
	}

	/**
	 * Acts only when the new rule type is not 1. For type 1 the result is an empty object. Rules
	 * that fail isValidGlobalRule are skipped and left out of the message.
	 */
	public JSONObject changeRuleType(String[] templateIds, String module, String[] ruleIds, String ruleTypeStr, String templateId) {
		JSONObject result = new JSONObject();

		try {
			Integer ruleType = Integer.parseInt(ruleTypeStr);
			if (ruleType.intValue() != 1) {

				ArrayList dependentTables = new ArrayList();
				dependentTables.add("RuleData");
				dependentTables.add("RuleActionsMap");
				dependentTables.add("RuleActionFieldsMap");
				dependentTables.add("RuleCriteriaMap");
				dependentTables.add("RuleCriteriaFieldValues");
				dependentTables.add("RuleTemplatesMap");

				Criteria findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateId), 0)
				        .and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(1), 0))
                        .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
				
				// Holds the template-specific rules of templateId, which isValidGlobalRule
				// searches for each rule id.
				DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);

				List<String> convertedRuleNameList = new ArrayList<>();
				for (int i = 0; i < ruleIds.length; i++) {

					if (isValidGlobalRule(ffDO, ruleIds[i], templateId)) {
						DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
						Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleIds[i]), 0);
						dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);

						Row ruleDataRow = dobj.getRow("RuleData");
						String ruleName = (String) ruleDataRow.get("RULENAME");

						ruleDataRow.set("RULETYPE", ruleType);

						// The rule is renamed only if another global rule in the module has the
						// same name. Its own id is excluded from the check.
						if (IsRuleExistWithSameName(-1L, module, ruleName, null, ruleIds[i])) {
							String newRuleName = getSuccessiveName(-1L, module, ruleName, null, ruleIds[i]);
							ruleDataRow.set("RULENAME", newRuleName);
						}

						dobj.updateRow(ruleDataRow);
						if (ruleType.intValue() == 2) {
							for (int j = 0; j < templateIds.length; j++) {
								if (!isRequestTemplateIdExists(Long.parseLong(templateIds[j]))) {
									// An unknown template id aborts the whole call only when it is
									// the only target. With several targets it is skipped.
									if (templateIds.length == 1) {
										throw new Exception("Invalid template ID or Name - " + templateIds[j]);
									}
								} else {
									Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
									ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
									ruleTemplatesMapRow.set("TEMPLATEID", templateIds[j]);
									dobj.addRow(ruleTemplatesMapRow);
								}
							}
						}
						
						try {
							Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleIds[i]), 0);
							ResourcesUtil.getInstance().getUserTransaction().begin();
							// Existing template mappings are deleted before the update adds the
							// new ones. Without this, the rule would keep its link to the source
							// template. Both steps share one transaction.
							ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
							ResourcesUtil.getInstance().update(dobj);
							ResourcesUtil.getInstance().getUserTransaction().commit();
						} catch (Exception e) {
							ResourcesUtil.getInstance().getUserTransaction().rollback();
						}
						
						populateHistory(new JSONObject().put("module", module).put("templateId", 0).put("action", "2")
								.put("ruleObject", new JSONObject().put("RULEID", ruleIds[i])).put("ruleName", ruleName));
						logger.log(Level.INFO, "The rule {0} has been converted to a global rule.", new Object[] { ruleName });
						// Names are HTML-encoded because the message is HTML. For names A and B it
						// reads "title<br> - A<br> - B".
						convertedRuleNameList.add(XSSEncoder.getInstance().encodeHTML(ruleName));
					}
				}

				Long userId = ServiceDeskUtil.getInstance().getUserId();
				SDResourceBundle bnd = new SDResourceBundle(userId);
				String messageTitle = bnd.getString("sdp.requests.fieldFormRules.convertedToGlobalRule");
				String convertedRules = String.join("<br> - ", convertedRuleNameList);
				String resultMessage = messageTitle + "<br> - " + convertedRules;

				result.put("message", resultMessage);
				result.put("ruleIds", ruleIds);
				result.put("ruleType", ruleType);
				result.put("templateIds", templateIds);

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in changing rule type of ruleIds ::{0} to ruleType ::{1} in module ::{2}",
					new Object[] { ruleIds.toString(), ruleTypeStr, module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Maps each resource key to "CATEGORY>>TITLE" and each ResourceID to its category. For key q1,
	 * category Hardware, title Laptop and ResourceID 5, this gives
	 * {"q1":"Hardware>>Laptop","5":"Hardware"}. IMAGE_TOKEN is skipped.
	 */
	public JSONObject getOldResourceFields(Long templateId) throws Exception {

		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			if (!"IMAGE_TOKEN".equals(key)) {
				String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>"
						+ resourceObject.getJSONObject(key).get("TITLE").toString();
				String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();
                  
				fields.put(key, title);
				fields.put(ResourceID, resourceObject.getJSONObject(key).get("CATEGORY").toString());
			}
		}

		return fields;
	}

	/**
	 * Inverse of getOldResourceFields. The same example gives
	 * {"Hardware":"5","Hardware>>Laptop":"q1"}. When two resources share a category, the later one
	 * overwrites the earlier.
	 */
	public JSONObject getNewResourceFields(Long templateId) throws Exception {

		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			if (!"IMAGE_TOKEN".equals(key)) {
				String title = resourceObject.getJSONObject(key).get("CATEGORY").toString() + ">>"
						+ resourceObject.getJSONObject(key).get("TITLE").toString();
				String ResourceID = resourceObject.getJSONObject(key).get("ResourceID").toString();
				
				fields.put(resourceObject.getJSONObject(key).get("CATEGORY").toString(), ResourceID);
				fields.put(title, key);
			}
		}
		
		return fields;
	}

	/**
	 * Looks for the form field in fieldFormDO, then dobj, then newRulesDO. A new RuleFormField row
	 * is created only if none of them has it, so each field name gets one row.
	 */
	public void copyTaskResource(String actionfieldName, DataObject fieldFormDO, DataObject dobj, DataObject newRulesDO,
			String listener, JSONObject fieldDetails, Row newRuleActionMapRow) {
		try {
			Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, 0);
			Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
			if (fieldFormRow == null) {
				fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
				if (fieldFormRow == null) {
					fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
					if (fieldFormRow == null) {
						fieldFormRow = new Row("RuleFormField");
						fieldFormRow.set("FIELDNAME", actionfieldName);
						fieldFormRow.set("LISTENER", listener);
						dobj.addRow(fieldFormRow);
					}
				}
			}
			Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
			newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
			newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
			// VALUES is optional. Without it the action field is stored with no value.
			if (fieldDetails.has("VALUES")) {
				newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
			}
			dobj.addRow(newRuleActionFieldsRow);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Only rules of type "2" get a template mapping. Others are ignored. The success message is
	 * returned even when nothing was mapped, and an empty string is returned on failure.
	 */
	public String associateGlobalRulesToTemplate(JSONArray rulesToAssociate, Long templateId, String module) {
		String message = "";
		try {
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			for (int i = 0; i < rulesToAssociate.length(); i++) {
				JSONObject ruleData = rulesToAssociate.getJSONObject(i);
				Long ruleId = ruleData.getLong("RULEID");
				String ruleType = ruleData.get("RULETYPE").toString();
				if ("2".equals(ruleType)) {
					Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
					newRuleTemplatesMapRow.set("RULEID", ruleId);
					newRuleTemplatesMapRow.set("TEMPLATEID", templateId);
					dobj.addRow(newRuleTemplatesMapRow);
				}
			}
			ResourcesUtil.getInstance().add(dobj);
			message = bnd.getString("sdp.requests.globalfafr.ruleassociation.success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in associating global rules to the template ID ::{0} of module ::{1}",
					new Object[] { templateId, module });
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return message;
	}

    /**
     * Utility for copying field and form rules between work order templates. Each rule is rebuilt
     * against the target template's own field, resource, task and checklist keys.
     */

	/**
	 * Copies the given field and form rules from one template to another and
	 * returns the success and failure messages for each rule.
	 */
	public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module,String toModule) {
		// Rule names that were copied. Entries may still have missing fields, which are reported
		// in ruleMissingFields.
		ArrayList successfull = new ArrayList();
		ArrayList failed1 = new ArrayList();
		// Rules whose on-field-change trigger field could not be matched in the target template.
		ArrayList failed2 = new ArrayList();
		// Rules that passed the trigger check but ended up with no actions and no criteria, so
		// nothing was saved for them.
		ArrayList failed3 = new ArrayList();
		JSONArray result = new JSONArray();
                String logMessage="";
		try {
			String templateName = "";
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        SDResourceBundle bnd = new SDResourceBundle(userId);
                        // When the thread-local holds a request under "locale", messages come from
                        // that request's bundle instead of the user's bundle.
                        if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                            bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
                        }
			// Collects every accepted rule. It is written once, in a single transaction, after the
			// loop.
			DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();
			Map<String,ArrayList> ruleMissingFields = new HashMap<String,ArrayList>();
                        try {
				DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
				// Event types are cached under "FAFR_RULEEVENT_TYPE", and the cache entry is tied
				// to the RuleEventTypes table.
				DataObject ruleEventTypeDO = (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
				if(ruleEventTypeDO==null){
					ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
					CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", ruleEventTypeDO,Arrays.asList(new String[]{"RuleEventTypes"}));
					
				}

				
				DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);

				// Login and requester detail fields are merged into both field maps below. This
				// makes them always count as present in both the source and target templates.
				JSONObject loginDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("LOGINDETAILS");
				JSONObject requesterDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("REQUESTERDETAILS");
				JSONObject oldfieldJson = new JSONObject();
				JSONObject fieldJson = new JSONObject();

				// Release templates are read through the release_template API, keyed by "release".
				// templateName is set only on this path, and messages include it only for RELEASE.
				if ("RELEASE".equals(module)) {
					JSONObject releaseTempDetails = (JSONObject)SDPAPIUtil.invokeGetAPI("release_template", newTemplateId, null, null, true, true, false, null).er.getData();
					oldfieldJson = ((JSONObject)SDPAPIUtil.invokeGetAPI("release_template", oldTemplateId, null,null,true, true, false, null).er.getData()).getJSONObject("release");
					fieldJson = releaseTempDetails.getJSONObject("release");
					templateName = releaseTempDetails.getString("name");
				}
				else {
					oldfieldJson =  getFieldJSON(module,oldTemplateId, null, Boolean.TRUE.booleanValue()).getJSONObject("FIELDOBJECT");
					fieldJson =  getFieldJSON(toModule, newTemplateId, null, Boolean.TRUE.booleanValue()).getJSONObject("FIELDOBJECT");
				}

				JSONObject oldResourceJson = new JSONObject();

				// Resource fields exist only for SERVICE templates. For other modules the empty
				// JSON makes every resource check fail.
				if (module.equals("SERVICE")) {
					oldResourceJson = getOldResourceFields(oldTemplateId);
				}
				JSONObject taskJson = new JSONObject();
				JSONObject newTask = new JSONObject();
				JSONObject checklistJson = new JSONObject();
				JSONObject newChecklist = new JSONObject();
				// Tasks and checklists are matched by title, not by key. For example, source task
				// key 5 titled "Approve" gives taskJson {"templateTask5":"Approve"}. Target key 9
				// with the same title gives newTask {"Approve":"templateTask9"}, so an action on
				// templateTask5 is rewritten to templateTask9. If two target tasks share a title,
				// the later put wins.
				if(!module.equals("RELEASE")){
				JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);
				JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);
				Iterator keyTaskItr = newTaskJson.keys();
				while (keyTaskItr.hasNext()) {
					String relEntity = (String) keyTaskItr.next();
					String value = (String) newTaskJson.get(relEntity);
					newTask.put(value, "templateTask"+relEntity);
				}

				Iterator oldTaskItr = oldTaskJson.keys();
				while (oldTaskItr.hasNext()) {
					String relEntity = (String) oldTaskItr.next();
					String value = (String) oldTaskJson.get(relEntity);
					taskJson.put("templateTask"+relEntity, value);
				}
				// Checklists are mapped only for INCIDENT and SERVICE, using the same title-based
				// scheme with the "templateChecklist" prefix.
				if("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)){
				JSONArray newChecklistson = ChecklistUtil.getInstance().getTemplateChecklists(newTemplateId);
				JSONArray oldChecklistJson = ChecklistUtil.getInstance().getTemplateChecklists(oldTemplateId);
				for (int newChecklistItr = 0; newChecklistItr < newChecklistson.length();newChecklistItr++) {
					JSONObject relEntity = newChecklistson.getJSONObject(newChecklistItr);
					String value = relEntity.getString("name");
					newChecklist.put(value, "templateChecklist"+relEntity.getLong("id"));
				}
				for (int oldChecklistItr = 0; oldChecklistItr < oldChecklistJson.length();oldChecklistItr++) {
					JSONObject relEntity = oldChecklistJson.getJSONObject(oldChecklistItr);
					String value = relEntity.getString("name");
					checklistJson.put("templateChecklist"+relEntity.getLong("id"), value);
				}
				}
				
				}
				
				// Entries put here replace any field of the same key already in fieldJson and
				// oldfieldJson.
				Iterator<String> keyItr = loginDetails.keys();
				while (keyItr.hasNext()) {
					String relEntity = keyItr.next();
					JSONObject value = (JSONObject) loginDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);

				}
				Iterator<String> keysItr = requesterDetails.keys();
				while (keysItr.hasNext()) {
					String relEntity = keysItr.next();
					JSONObject value = (JSONObject) requesterDetails.get(relEntity);
					fieldJson.put(relEntity, value);
					oldfieldJson.put(relEntity, value);

				}

				JSONObject resourceJson = new JSONObject();
				if (module.equals("SERVICE")) {
					resourceJson = getNewResourceFields(newTemplateId);
				}

				// Set when the source and target catalog templates sit under different
				// PARENT_SERVICE values. In that case a field key present in both must also carry
				// the same TITLE to be copied.
				Boolean isDifferCategory = false;
				if (module.equals("SERVICE")) {
					Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							oldTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
					Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),
							newTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
					Long oldServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							originalTemplateCrit, "PARENT_SERVICE");
					Long newServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
							newTemplateCrit, "PARENT_SERVICE");
					if (!oldServiceCategory.equals(newServiceCategory)) {
						isDifferCategory = true;
					}
				}
				// Each rule is built in its own DataObject and merged into newRulesDO only when it
				// succeeds. A rejected rule therefore leaves no rows behind.
				for (int i = 0; i < rulesToCopy.length(); i++) {
					DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
					ArrayList fieldsNotFoundList = new ArrayList();
					boolean error = false;
					JSONObject ruleData = rulesToCopy.getJSONObject(i);
					String ruleName = ruleData.getString("RULENAME");
					String newRuleName="";
					Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleData
							.get("EVENTTYPE").toString(), QueryConstants.EQUAL);

					Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
					String fieldName=null,listener=null;
					// Only onfield_change rules carry a trigger field, so only they can fail the
					// trigger check below.
					if (ruleData.has("FIELDID") && "onfield_change".equals(ruleData.getString("EVENTTYPE"))) {
						fieldName = ruleData.get("FIELDID").toString();
					}
					Long fieldId=null;
					// On a name clash in the target template, the rule is saved under the
					// successive name. An empty newRuleName means no clash.
					if(IsRuleExistWithSameName(newTemplateId,toModule,ruleName,ruleTypeID,null)){
						newRuleName=getSuccessiveName(newTemplateId, module, ruleName, ruleTypeID, null);
					}
					Boolean isResource = false;
					if (!error && fieldName != null) {
						
						// A resource trigger is mapped from source key to title (oldResourceJson),
						// then from title to target key (resourceJson).
						if (oldResourceJson.has(fieldName)) {
							isResource = true;
						}
						if (isResource) {
							String oldResourceTitle = oldResourceJson.get(fieldName).toString();
							if (resourceJson.has(oldResourceTitle)) {
								listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),fieldName,QueryConstants.EQUAL));
								fieldName = resourceJson.get(oldResourceTitle).toString();
							}
							else{
								fieldsNotFoundList.add(oldResourceTitle);
								error = true;
							}
							if (error) {
								failed2.add(ruleName);
							}
						}
						else if (!fieldJson.has(fieldName) && !module.equals("RELEASE")) {
							if (oldfieldJson.has(fieldName)) {
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							}
							else {
								if (module.equalsIgnoreCase("release")) {
									if (fieldName.indexOf("udf_fields") != -1) {
										fieldName = fieldName.split("\\.")[1];
										fieldName = EntityFields.getFieldByName(Entity.getByName("release"), fieldName) != null ?
												EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getDisplayKey() : fieldName;
									}
									else {
										String displayKey = EntityFields.getFieldByName(Entity.getByName("release"), fieldName) != null ?
												EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getDisplayKey() : fieldName;
										if (!fieldName.equals(displayKey)) {
											fieldName = bnd.getString(displayKey);
										}
									}
								}
								fieldsNotFoundList.add(fieldName);
							}
							error = true;
						}
						else if(isDifferCategory){
							String fieldTitle1 = fieldJson.getJSONObject(fieldName).get("TITLE").toString();
							String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).get("TITLE").toString();
							if (!fieldTitle1.equals(fieldTitle2)) {
								error = true;
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
							}
						}
						if (error) {
							failed2.add(ruleName);
						} else {

							// The target FIELDID is looked up by field name in the RuleFormField
							// snapshot loaded before the loop.
							fieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column
									.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL, Boolean.TRUE
									.booleanValue()));
						}
					}

					if (!error) {
						String jsCode = null;
						if (ruleData.has("JSCODE")) {
							jsCode = ruleData.get("JSCODE").toString();
						}
                        Row newRuleDataRow = new Row("RuleData");
                        if("".equals(newRuleName)){
                        	newRuleDataRow.set("RULENAME", ruleName);
                        }else{
                        	 newRuleDataRow.set("RULENAME", newRuleName);
                        }
						newRuleDataRow.set("MODULE", toModule);
						newRuleDataRow.set("JSCODE", jsCode);
						newRuleDataRow.set("USERTYPE", ruleData.get("USERTYPE").toString());
						newRuleDataRow.set("ISENABLED", ruleData.getBoolean("ISENABLED"));
						newRuleDataRow.set("FORMTYPE", ruleData.get("OPERATIONTYPE").toString());
						newRuleDataRow.set("RULETYPE", ruleData.get("RULETYPE").toString());
						newRuleDataRow.set("RULETYPEID", ruleTypeID);
						// A resource field reuses an existing RuleFormField row. The search order
						// is stored rows, then this rule's rows, then rows of rules already
						// accepted. A new row is created only if none matches, so one FIELDNAME
						// never gets two rows in the batch.
						if(isResource){
							Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL);
							Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
							if(fieldFormRow==null){
								fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
								if(fieldFormRow == null) {
									fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
									if (fieldFormRow == null) {
										fieldFormRow = new Row("RuleFormField");
										fieldFormRow.set("FIELDNAME", fieldName);
										fieldFormRow.set("LISTENER", listener);
										dobj.addRow(fieldFormRow);
									}
								}
							}
							// For a newly created row, FIELDID is read back from the unsaved Row
							// object.
							newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						}
						else {
							newRuleDataRow.set("FIELDID", fieldId);
						}
						dobj.addRow(newRuleDataRow);

						Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
						// RULEID is read from the unsaved RuleData row so that map rows link to it
						// inside the same DataObject.
						newRuleTemplatesMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
						newRuleTemplatesMapRow.set("TEMPLATEID", newTemplateId);
						dobj.addRow(newRuleTemplatesMapRow);

						int ruleActionAdded = 0;
						int ruleCriteriasAdded = 0;
						// The target's resource fields are keyed like oldResourceJson. A resource
						// action or criterion is copied only when the same key exists in both
						// templates.
						JSONObject newResourceJson = module.equals("RELEASE")?new JSONObject():getOldResourceFields(newTemplateId);
						JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
						for (int j = 0; j < actionsArray.length(); j++) {
							JSONObject actionObj = actionsArray.getJSONObject(j);
							String actionType = actionObj.get("ACTIONTYPE").toString();
							Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),
									actionType, QueryConstants.EQUAL);
							Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID",
									actionTypeCrit);

							Row newRuleActionMapRow = new Row("RuleActionsMap");
							newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
							newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
							JSONArray fields = actionObj.getJSONArray("FIELDS");
							int fieldsAddedToAction = 0;
							// Script actions have no field list to map. They count as one copied
							// field so the action is still kept.
							if(!(actionType.equals("execute_script_action"))) {
							for (int k = 0; k < fields.length(); k++) {
								JSONObject fieldDetails = fields.getJSONObject(k);
								String actionfieldName = fieldDetails.get("FIELDID").toString();
								boolean canCopy = true;
								Boolean isResourceField = false;
								Boolean isTaskField =false;
								Boolean isChecklistField=false;
								// A field counts as a resource if the source has it as a resource
								// or its key starts with "RES_". Task and checklist checks apply
								// only to keys that are not resources.
								if (oldResourceJson.has(actionfieldName) || actionfieldName.startsWith("RES_")) {
									isResourceField = true;
								}
								else if(taskJson.has(actionfieldName)){
									isTaskField = true;
								}	
								else if(checklistJson.has(actionfieldName))
								{isChecklistField=true;
									}
								// The listener is taken from the source field's RuleFormField row
								// so that a new row created in copyTaskResource keeps it.
								if (isTaskField) {
									
							
										String oldTaskTitle = taskJson.get(actionfieldName).toString();
										if (newTask.has(oldTaskTitle)) {
											listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL));
											actionfieldName=newTask.get(oldTaskTitle).toString();
											
										}
										else{
											fieldsNotFoundList.add(oldTaskTitle);
											canCopy = false;
										}
										if(canCopy){
										copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
										fieldsAddedToAction++;
										}
										
								}
								else if (isResourceField) {
		
									if (oldResourceJson.has(actionfieldName) && newResourceJson.has(actionfieldName)) {
											String oldResourceTitle = oldResourceJson.get(actionfieldName).toString();
											listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL));
											actionfieldName = resourceJson.get(oldResourceTitle).toString();
										}
									else{
										fieldsNotFoundList.add(actionfieldName);
										canCopy = false;
									}
									if(canCopy){	
										copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
										fieldsAddedToAction++;
										}
							
								}
								else if(isChecklistField){
									String oldChecklistTitle = checklistJson.get(actionfieldName).toString();
									if(newChecklist.has(oldChecklistTitle)){
									listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL));
									actionfieldName=newChecklist.get(oldChecklistTitle).toString();
									}
									else{
										fieldsNotFoundList.add(oldChecklistTitle);
										canCopy = false;
									}
									if(canCopy){	
									copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
									fieldsAddedToAction++;
									}
								}
								else if (!fieldJson.has(actionfieldName) && (!module.equals("RELEASE") || actionfieldName.indexOf("udf_fields") == -1 || fieldJson.optJSONObject("udf_fields") == null || 
										!fieldJson.optJSONObject("udf_fields").has((actionfieldName.split("\\.")[1])))) {
									
									if (oldfieldJson.has(actionfieldName) && !module.equals("RELEASE")) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
									}
									else {
										// For release fields, the reported name is the entity
										// field's display label resolved through the bundle. It
										// falls back to the bare key when the entity has no such
										// field.
										if (module.equalsIgnoreCase("release")) {
											if (actionfieldName.indexOf("udf_fields") != -1) {
												actionfieldName = actionfieldName.split("\\.")[1];
												actionfieldName = EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName).getDisplayKey() : actionfieldName;
											}
											else {
												String displayKey = EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), actionfieldName).getDisplayKey() : actionfieldName;
												if (!actionfieldName.equals(displayKey)) {
													actionfieldName = bnd.getString(displayKey);
												}
											}
										}
										fieldsNotFoundList.add(actionfieldName);
									}
									
								}else{
									if(isDifferCategory && !module.equals("RELEASE")){
										String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
										String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
										if (!fieldTitle1.equals(fieldTitle2)) {
											fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
											canCopy = false;
										}
									}
									if(canCopy){
									// The action field's FIELDID comes from the stored
									// RuleFormField rows matched by name.
									Long actionFieldId = (Long)fieldFormDO.getDataObject("RuleFormField", new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),actionfieldName,QueryConstants.EQUAL,Boolean.TRUE.booleanValue())).getFirstRow("RuleFormField").get("FIELDID");										

									Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
									newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
									newRuleActionFieldsRow.set("FIELDID", actionFieldId);
									// VALUES is stored as its JSON string form; an action field
									// without VALUES gets no FIELDVALUE.
									if (fieldDetails.has("VALUES")) {
										newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
									}
									dobj.addRow(newRuleActionFieldsRow);
									fieldsAddedToAction++;
									}
								}
							}
							}else{
							fieldsAddedToAction++;
							}
							// An action with no copied fields is dropped, and it does not count
							// toward ruleActionAdded.
							if (fieldsAddedToAction != 0) {
								dobj.addRow(newRuleActionMapRow);
								ruleActionAdded++;
							}
						}
						// Criteria follow the same mapping rules as actions, but each copied
						// criterion counts on its own.
						JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
						for (int j = 0; j < criteriasArray.length(); j++) {
							JSONObject criteriaObj = criteriasArray.getJSONObject(j);
							String criteriaField = criteriaObj.get("FIELDID").toString();
							boolean canCopy =true;
							Boolean isResourceField = false;
							if (oldResourceJson.has(criteriaField) || criteriaField.startsWith("RES_")) {
								isResourceField = true;
							}

							if (isResourceField) {
								if (oldResourceJson.has(criteriaField) && newResourceJson.has(criteriaField)) {
										String oldResourceTitle = oldResourceJson.get(criteriaField).toString();
										listener=(String)fieldFormDO.getValue("RuleFormField","LISTENER",new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),criteriaField,QueryConstants.EQUAL));
										criteriaField = resourceJson.get(oldResourceTitle).toString();
									}
									else{
										fieldsNotFoundList.add(criteriaField);
										canCopy = false;
									}
									if(canCopy){
										Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL);
										Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
								if(fieldFormRow==null){
										fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
										if(fieldFormRow==null){
											fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
											if(fieldFormRow==null){
												fieldFormRow = new Row("RuleFormField");
												fieldFormRow.set("FIELDNAME", criteriaField);
												fieldFormRow.set("LISTENER", listener);
												dobj.addRow(fieldFormRow);
											}
										}
								}

								Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
								newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
								newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
								newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
								newRuleCriteriaMapRow
										.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
								// Resource criterion values are stored as their string form
								// without unwrapping.
								JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
								for (int k = 0; k < fieldValues.length(); k++) {
									String value = fieldValues.get(k).toString();
								
									Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
									newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow
											.get("RULECRITERIAID"));
									newCriteriaFieldValuesRow.set("FIELDVALUE", value);
									dobj.addRow(newCriteriaFieldValuesRow);
								}
									dobj.addRow(newRuleCriteriaMapRow);
								ruleCriteriasAdded++;
						}
									
								}
							else {
								if (!fieldJson.has(criteriaField) && (!module.equals("RELEASE") || criteriaField.indexOf("udf_fields") == -1 || fieldJson.optJSONObject("udf_fields") == null || !fieldJson.optJSONObject("udf_fields").has(criteriaField.split("\\.")[1]))) {
									if (oldfieldJson.has(criteriaField) && !module.equals("RELEASE")) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
									}
									else {
										if (module.equalsIgnoreCase("release")) {
											if (criteriaField.indexOf("udf_fields") != -1) {
												criteriaField = criteriaField.split("\\.")[1];
												criteriaField = EntityFields.getFieldByName(Entity.getByName("release"), criteriaField) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), criteriaField).getDisplayKey() : criteriaField;
											}
											else {
												String displayKey = EntityFields.getFieldByName(Entity.getByName("release"), criteriaField) != null ?
														EntityFields.getFieldByName(Entity.getByName("release"), criteriaField).getDisplayKey() : criteriaField;
												if (!criteriaField.equals(displayKey)) {
													criteriaField = bnd.getString(displayKey);
												}
											}
										}
										fieldsNotFoundList.add(criteriaField);
									}
								}else{
									if(isDifferCategory && !module.equals("RELEASE")){
										String fieldTitle1 = fieldJson.getJSONObject(criteriaField).get("TITLE").toString();
										String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString();
										if (!fieldTitle1.equals(fieldTitle2)) {
											canCopy = false;
											fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
										}
									}
									if(canCopy){
									
									Long critFieldId = (Long) fieldFormDO.getDataObject("RuleFormField", new Criteria(Column.getColumn("RuleFormField","FIELDNAME"),criteriaField,QueryConstants.EQUAL,Boolean.TRUE.booleanValue())).getFirstRow("RuleFormField").get("FIELDID");
									Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID", critFieldId);
									newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
									newRuleCriteriaMapRow
											.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
									JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										String value = "";
										// Object values contribute only their "id". Other values
										// are stored as their string form.
										if (fieldValues.get(k) instanceof JSONObject) {
											value = fieldValues.getJSONObject(k).get("id").toString();
										} else {
											value = fieldValues.get(k).toString();
										}
										Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow
												.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE", value);
										dobj.addRow(newCriteriaFieldValuesRow);
								}
									dobj.addRow(newRuleCriteriaMapRow);
								ruleCriteriasAdded++;
							}
						}
						}
						}
						// A rule with neither actions nor criteria left is not merged, even though
						// its trigger passed.
						if (ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
							failed3.add(ruleName);
						}
						else {
							newRulesDO.merge(dobj);
							successfull.add(ruleName);
						}
					}
				 // Recorded for every rule, including partial successes. The messages below read
				 // this map by rule name, so a later rule with the same name replaces the earlier
				 // entry.
				 ruleMissingFields.put(ruleName,fieldsNotFoundList);

				}
				
				// All accepted rules are written in one transaction. A DataAccessException rolls
				// back the whole batch.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().add(newRulesDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
                        } 
                        catch (DataAccessException dae) {
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                            logger.log(Level.SEVERE, dae.getMessage(),dae);
                        }
			// The success message lists the missing fields only when some actions or criteria were
			// skipped.
			if(!successfull.isEmpty()){
			for (int i = 0; i < successfull.size(); i++) {
				String rule_name = (String) successfull.get(i);
				ArrayList fieldList = ruleMissingFields.get(rule_name);
				if (fieldList.isEmpty()) {
					// Messages are concatenated into JSON text. The rule names and field lists
					// placed in them are HTML-encoded first.
					result.put(new JSONObject("{\"type\":\"success\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name)})+"\"}"));
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log", new Object[]{rule_name});

				}
				else {
					result.put(new JSONObject("{\"type\":\"success\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML(fieldList.toString())})+"\"}"));
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log", new Object[]{rule_name,fieldList.toString()});
				}
				// The "template" key is kept only for RELEASE results.
				if (!module.equals("RELEASE")) {
					result.getJSONObject(result.length()-1).remove("template");
				}
			}
			}
			if (!failed1.isEmpty()) {
				if (module.equals("RELEASE")) {
					result.put(new JSONObject("{\"type\":\"failure\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
				}
				else {
					result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
				}
                                
                                logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log", new Object[]{failed1.toString()});
			}
			if (!failed2.isEmpty()) {
				for (int i = 0; i < failed2.size(); i++) {
					String rule_name = (String) failed2.get(i);
					if (module.equals("RELEASE")) {
						// Only the first missing field is shown for a trigger failure.
						result.put(new JSONObject("{\"type\":\"failure\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(0))})+"\"}"));
					}
					else {
						result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(0))})+"\"}"));
					}
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log", new Object[]{rule_name,ruleMissingFields.get(rule_name).get(0)});
				}

			}
			if (!failed3.isEmpty()) {
				for (int i = 0; i < failed3.size(); i++) {
 
					String rule_name = (String) failed3.get(i);
					ArrayList encodedValList=new ArrayList();
					// Each missing field is HTML-encoded separately before the list goes into the
					// message.
					for(int ecount=0;ecount<ruleMissingFields.get(rule_name).size();ecount++) { 
				        String encodeVal = XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(ecount));
						encodedValList.add(encodeVal);
					}
					if (module.equals("RELEASE")) {
						result.put(new JSONObject("{\"type\":\"failure\",\"template\":\""+templateName+"\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList})+"\"}")); 
					}
					else {
						result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList})+"\"}"));
					}
                                        
                                        logMessage=logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log", new Object[]{rule_name,ruleMissingFields.get(rule_name)});
				}
			}
                        // The system log entry is written under the target template, with a cause
                        // naming the source. For RELEASE it uses templateName from the release
                        // API.
                        JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
                        String oldTemplateName = module.equals("RELEASE")?templateName:oldTemplateDetails.get("templateName").toString();
                        String cause = "Rule copied from template: "+oldTemplateName;
                        ServiceDeskUtil.getInstance();
                        ServiceDeskUtil.getInstance();
                        populateFieldFormRuleSystemLog(toModule, newTemplateId, logMessage, 2, 1, cause, null, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}",new Object[]{oldTemplateId,newTemplateId,module});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

    /**
     * Creates a rule when ruleId is null; otherwise clears its action, criteria and template
     * mappings and rebuilds them from ruleObject. Returns the saved RULEID, or null when the save
     * fails.
     */
    public Long saveRuleData(JSONObject ruleObject,String tempId,String module,String jsCode,String ruleId){
        Long ruleid = null;
        try{
            //deleting the existing rule mappings before the rule is updated
            if(ruleId!=null){
                Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                // The old mappings are removed in their own transaction, committed before the rule
                // is saved in the second transaction below.
                try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(ruleActionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleConditionsCriteria);
                    ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                } catch (Exception e) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            
            //preparing the actual rule to be created/updated
            String ruleName = ruleObject.get("RULENAME").toString();
            // The name is cut to at most 250 characters: a 300-character name keeps its first 250,
            // and shorter names stay as they are.
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0,maxLength);
            boolean result = true;
            // All RuleFormField rows are loaded once and reused for every field lookup below.
            DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField",(Criteria)null);
            DataObject dobj =  ResourcesUtil.getInstance().constructDataObject();
            if(ruleId!=null){
                Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                dobj = DataAccessUtil.getInstance().get("RuleData",ruleCriteria);
            }
            try{
                String fieldIdName = null,listener = null;
                if(ruleObject.has("FIELDID")){
                    fieldIdName = ruleObject.get("FIELDID").toString();
                    listener = ruleObject.get("LISTENER").toString();
                }
                String ruleEvent = ruleObject.get("RuleEvent").toString();
                // A missing key among these throws JSONException, caught below as a failed save.
                JSONArray ruleCriterias = new JSONArray(ruleObject.get("CRITERIAS").toString());
                JSONArray ruleActions = new JSONArray(ruleObject.get("ACTIONS").toString());
                Boolean isEnabled = ruleObject.getBoolean("ISENABLED");
                String userType = ruleObject.get("USERTYPE").toString();
                String operationType = ruleObject.get("OPERATIONTYPE").toString();
                JSONArray tempIds = new JSONArray(ruleObject.get("TEMPLATEIDS").toString());
                Integer ruleType = ruleObject.getInt("RULETYPE");
                
                Row ruleDataRow = new Row("RuleData");
                if(ruleId != null){
                    ruleDataRow = dobj.getRow("RuleData");
                }
                ruleDataRow.set("RULENAME", ruleName);
                ruleDataRow.set("USERTYPE", userType);
                ruleDataRow.set("JSCODE", jsCode);
                ruleDataRow.set("ISENABLED", isEnabled);
                ruleDataRow.set("FORMTYPE", operationType);
                ruleDataRow.set("RULETYPE", ruleType);
                // FIELDID is cleared first, so an update whose input has no FIELDID drops the
                // earlier link.
                ruleDataRow.set("FIELDID", null);
                if(fieldIdName != null){
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),fieldIdName, QueryConstants.EQUAL,true);
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);
                    if(fieldFormRow == null){
                        fieldFormRow =new Row("RuleFormField");
                         fieldFormRow.set("FIELDNAME", fieldIdName);
                         fieldFormRow.set("LISTENER",listener);
                         // The new field row goes into dobj, so it is stored in the same
                         // transaction as the rule that refers to it.
                         dobj.addRow(fieldFormRow);
                    }
                    ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                }
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
                // Event types are cached under this key and reloaded from the table on a cache
                // miss.
                DataObject ruleEventTypeDO =  (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                if(ruleEventTypeDO == null){
                    ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes",(Criteria)null);
                    CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", ruleEventTypeDO, Arrays.asList("RuleEventTypes"));
                }
                // An unknown RuleEvent makes getRow return null; the call on it throws, ending in
                // the catch below with result false and a rollback.
                Long ruleTypeId = (Long)ruleEventTypeDO.getRow("RuleEventTypes",ruleTypeCriteria).get("RULETYPEID");
                ruleDataRow.set("RULETYPEID", ruleTypeId);
                ruleDataRow.set("MODULE", module);
                if(ruleId != null){
                    dobj.updateRow(ruleDataRow);
                }else{
                    dobj.addRow(ruleDataRow);
                }
  
                // All action types are loaded once, ordered by RULEACTIONTYPEID, and searched per
                // action.
                DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes",null,"RULEACTIONTYPEID",true,-1);
                //Getting all the action fields
                if(ruleActions.length() != 0){
                     for(int i=0;i<ruleActions.length();i++){
                        JSONObject fieldAct = ruleActions.getJSONObject(i);
                        String actionType = fieldAct.get("ACTIONTYPE").toString();
                        Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),actionType, QueryConstants.EQUAL); 
                        Iterator itr = actionRowDO.getRows("RuleActionTypes", crit1);
                        // An ACTIONTYPE with no matching RuleActionTypes row makes next() throw,
                        // ending in the catch below.
                        Row row= (Row) itr.next();
                        String actionTypeId = row.get("RULEACTIONTYPEID").toString();
                        Row ruleActionMapRow = new Row("RuleActionsMap");
                        ruleActionMapRow.set("RULEID",ruleDataRow.get("RULEID"));
                        ruleActionMapRow.set("RULEACTIONTYPEID",new Long(actionTypeId));
                        dobj.addRow(ruleActionMapRow);

                        // Action type id 7 reads no FIELDS array and gets no RuleActionFieldsMap
                        // rows.
                        if(!actionTypeId.equals("7")){
                            JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");
                            for(int j=0;j<fieldArray.length();j++){
                                JSONObject fieldDet = fieldArray.getJSONObject(j);
                                String fieldId = fieldDet.get("FIELDID").toString();
                                String listen = fieldDet.get("LISTENER").toString();
                                Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
                                // The field rows link to the action map row added just above
                                // through its RULEACTIONID.
                                ruleActionFieldsRow.set("RULEACTIONID",ruleActionMapRow.get("RULEACTIONID"));
                                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),fieldId, QueryConstants.EQUAL,true);
                                Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);
                                // A name missing from the stored fields is looked up among rows
                                // added earlier in this call, so a new field name used twice gets
                                // a single RuleFormField row.
                                if(fieldFormRow == null){
                                    fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                                    if(fieldFormRow == null){
                                       fieldFormRow =new Row("RuleFormField");
                                       fieldFormRow.set("FIELDNAME", fieldId);
                                       fieldFormRow.set("LISTENER",listen);
                                       dobj.addRow(fieldFormRow); 
                                    }
                                        
                            }
                            ruleActionFieldsRow.set("FIELDID",fieldFormRow.get("FIELDID"));
                            
                            // VALUES is optional here. It must parse as a JSON array and is stored
                            // as that array's string form.
                            if(fieldDet.has("VALUES")){
                                String values = fieldDet.get("VALUES").toString();
                                JSONArray valuesArray = new JSONArray(values);
                                ruleActionFieldsRow.set("FIELDVALUE",valuesArray.toString());
                            }
                               
                            dobj.addRow(ruleActionFieldsRow); 
                            }
                        }
                    }
                }
                
               //Getting the conditions
              if(ruleCriterias.length() != 0){
                    for (int i=0;i< ruleCriterias.length();i++){
                         JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                         Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
                         ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                         String operator = ruleCriteria.get("OPERATOR").toString();
                         String condition = ruleCriteria.get("CONDITION").toString();
                         String critField = ruleCriteria.get("FIELDID").toString();
                         String critListener = ruleCriteria.get("LISTENER").toString();
                         Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),critField, QueryConstants.EQUAL,true);
                         Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);
                         if(fieldFormRow == null){
                             fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                             if(fieldFormRow == null){
                                    fieldFormRow =new Row("RuleFormField");
                                    fieldFormRow.set("FIELDNAME", critField);
                                    fieldFormRow.set("LISTENER",critListener);
                                    dobj.addRow(fieldFormRow);   
                             }
                               
                         } 
                         ruleCriteriaMapRow.set("FIELDID",fieldFormRow.get("FIELDID"));
                         ruleCriteriaMapRow.set("OPERATOR_STRING",operator);
                         ruleCriteriaMapRow.set("CONDITION_STRING",condition);
                         // VALUES is required on every condition; one RuleCriteriaFieldValues row
                         // is added per element, e.g. ["a","b"] gives two rows.
                         JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");
                         if(valuesArray.length() != 0){
                             for(int j=0;j<valuesArray.length();j++){
                                Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                String fieldVal = valuesArray.get(j).toString();
                                criteriaFieldValuesRow.set("RULECRITERIAID",ruleCriteriaMapRow.get("RULECRITERIAID"));
                                criteriaFieldValuesRow.set("FIELDVALUE",fieldVal);
                                dobj.addRow(criteriaFieldValuesRow); 
                             }
                        }
                        dobj.addRow(ruleCriteriaMapRow);

                    }
                }
                // Rule type 3 never gets template mappings, even when TEMPLATEIDS is non-empty.
                if(tempIds.length() != 0 && ruleType != 3){
                    for(int i=0;i<tempIds.length();i++){
                        Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                        ruleTemplatesMapRow.set("RULEID",ruleDataRow.get("RULEID"));
                        ruleTemplatesMapRow.set("TEMPLATEID",tempIds.get(i));
                        dobj.addRow(ruleTemplatesMapRow);                                         
                    }
                }
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if(ruleId != null){
                    ResourcesUtil.getInstance().update(dobj); 
                }else{
                    ResourcesUtil.getInstance().add(dobj);   
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // RULEID is read only after the commit succeeded.
                ruleid = (Long) ruleDataRow.get("RULEID");
                // Page scripts are regenerated only after the commit, so the rebuilt files include
                // the saved rule.
                if(module.equals("PAGESCRIPT"))
                   constructPSJSfile();
            }
            catch(Exception e){
                result = false;
                logger.log(Level.SEVERE,e.getMessage(),e);
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
                String cause = null;
                String msg = null;
                int infotype,action;
                // infotype is 2 on success and 1 on failure; action is 1 for a create and 2 for an
                // update.
                if(result){
                    infotype = 2;
                    if(ruleId == null){
                         msg = "Rule is successfully created";
                    }else{
                        msg = "Rule is successfully updated";
                    }
                }
                else{
                    infotype = 1;
                    msg = "Error in creation/updation  rule";
                    cause = "Exception thrown";
                }
                if(ruleId ==  null)
                    action = 1;
                else
                    action = 2;
                // jsCode, and RULEID only when the save succeeded, are put into ruleObject before
                // it is logged.
                ruleObject.put("jsCode", jsCode);
                if(module.equals("CHANGE")){
                    // A null or non-numeric tempId throws here and skips the system log below.
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dobj, dobj, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_template", Long.valueOf(tempId), null));
                }   
                if(ruleid != null)
                    ruleObject.put("RULEID", ruleid);
                
                // Only the first template id is logged. An empty TEMPLATEIDS array throws here, so
                // the system log is skipped, though a committed rule id is still returned.
                populateFieldFormRuleSystemLog(module,ruleObject.getJSONArray("TEMPLATEIDS").getLong(0),msg, infotype, action,cause,ruleName,ruleObject);
        
        }catch(Exception e){
           // Only tempId and module are logged here, not the exception.
           logger.log(Level.SEVERE,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
        }
        return ruleid;
   }

     /**
      * Groups enabled PAGESCRIPT rules by OPERATIONTYPE and writes one JavaScript file per page
      * key. Returns false if any write fails.
      */
     public Boolean constructPSJSfile()
    {
        try
        {
            JSONObject commonRules = new JSONObject();
            JSONObject mapFileName = new JSONObject();
  
            mapFileName.put("rdp_page", "ps_request_details");
            mapFileName.put("rlv_page", "ps_request_listview");
            mapFileName.put("all_page","CustomScripts");
            String fileData="";
            try
            {
                
                // If loading the rules fails, the error is logged and the files below are still
                // written, each holding an empty array, e.g. "var rdp_page=[]".
                JSONObject rulesObject = getRulesObject("PAGESCRIPT","-1","get_rules","all");
              
                   Iterator<String> eventTypeItr = rulesObject.keys();
                    while(eventTypeItr.hasNext()){
                      String event = eventTypeItr.next();
                      JSONArray rulesArray = rulesObject.getJSONArray(event);
                      for( int i=0;i<rulesArray.length();i++)
                        {
                            JSONObject ruleJson = rulesArray.getJSONObject(i);
                            Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                            String operation = ruleJson.get("OPERATIONTYPE").toString();
                            JSONArray tempArray = new JSONArray();
                            // Disabled rules are left out of the files.
                            if (isEnabled)
                            {
                                    if (commonRules.has(operation))
                                    {                                           
                                        tempArray = (JSONArray) commonRules.get(operation);
                                    }
                                tempArray.put(ruleJson);
                                commonRules.put(operation, tempArray);
                            }
                        }
                    }             
             }
            catch (Exception e)
            {
                logger.log(Level.SEVERE,"Exception while writing rule",e); 
            }
            
            Iterator<String> eventTypeItr = mapFileName.keys();
                while(eventTypeItr.hasNext())
                {
                    String operation = eventTypeItr.next();
                                            
                    // Only the three keys of mapFileName are written. An operation with no enabled
                    // rule still gets a file with an empty array, and OPERATIONTYPE values outside
                    // these keys never reach a file.
                    JSONArray rulesArray = new JSONArray();
                    if(commonRules.has(operation)){
                        rulesArray = commonRules.getJSONArray(operation);
                    }
                   
                   // Each file holds one variable named after the key, e.g. var rlv_page=[{...}].
                   fileData = "var "+operation+"="+rulesArray.toString();
                  
                    //File writting
                    String filename = "../custom/scripts/"+mapFileName.get(operation)+"_PORTALID_"+MDHThreadLocal.getHelpdesk()+".js";
                    File file = new File(filename);

                    // if file doesn't exists, then create it
                    if (!file.exists()) {
                            file.createNewFile();
                    }
                    // FileWriter without append truncates the file, so each run replaces the whole
                    // content.
                    FileWriter fr= new FileWriter(file.getAbsoluteFile());
                    BufferedWriter br = new BufferedWriter(fr);
                    fr.write(fileData);
                    fr.close();

                }
          // The timestamp changes only after all three files are written; any failure before it
          // returns false.
          GlobalConfigUtil.getInstance().updateGlobalConfigValue("timestamp", "pagescript", ""+System.currentTimeMillis());
           
        }
        catch (Exception e)
        {
          
                    return false;
        }
        return true;
       
    }

    /**
     * ORs one FIELDID equality per id. Returns null for an empty vector. A non-Long element is
     * logged, and the criteria built so far are returned.
     */
    public Criteria getFieldsCriteria(Vector fieldIds,String tableName){
        Criteria resultFieldCriteria = (Criteria)null;
        try{
            for(int i=0;i<fieldIds.size();i++){
                Long fieldId = (Long) fieldIds.get(i);
                if(resultFieldCriteria == null)
                 resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"),fieldId, QueryConstants.EQUAL);
                else
                 resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"),fieldId, QueryConstants.EQUAL));
        }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resultFieldCriteria;
    }

    public void deleteRowsFromTableWithRowIds(String tableName,String primaryKeyName, ArrayList primaryKeysList)throws Exception {
        // An empty list deletes nothing; a delete failure is logged, not rethrown.
        if(!primaryKeysList.isEmpty()){
            Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName), primaryKeysList.toArray(), 8);
            try{
                ResourcesUtil.getInstance().delete(removedRows);
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception in deleting rows from table with a given list pf primary key ids ::",e);
            }
        }
    }

     public void handleRulesForRemovedQuestions(Long templateId,Long resourceId,ArrayList questionIds)throws Exception{
         ArrayList fieldList = new ArrayList();
          if(!questionIds.isEmpty())
                {     
                     for(int i=0; i<questionIds.size(); i++)
                     {
                           // Each name takes the form RES_<resourceId>_QUS_<questionId>, e.g.
                           // resource 5 and question 12 give RES_5_QUS_12.
                           fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));
                     }
                      deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE",fieldList,false);
               }
     }

    /**
     * The list starts as a copy of newFieldSet. Each old field name is taken out of it, and an old
     * dynamic field that has a getUdfHolder and is absent from the new set is added as holder name
     * plus field name. Example: new {a,b}, old {b,c}, with c dynamic and holder h, gives [a, h.c].
     */
    public void deleteRulesForRemovedFieldsInFWTemplates(String module,long templateId,Set<String> oldFieldSet,Set<String> newFieldSet)throws Exception{
        ArrayList<String> fieldToBeDeleted = new ArrayList<>(newFieldSet);
        for (String fieldName : oldFieldSet) {
            Field field = EntityFields.getFieldByName(Entity.getByName(module), fieldName);
            if ((field == null || !field.isDynamicField() || fieldToBeDeleted.contains(fieldName))){
                 fieldToBeDeleted.remove(fieldName);
            }
            else{
               if(((DynamicField)field).getUdfHolder() != null){
                   fieldToBeDeleted.add(((DynamicField)field).getUdfHolder().getName()+"."+fieldName);
                   fieldToBeDeleted.remove(fieldName);
               }
            }
        }
        if(!fieldToBeDeleted.isEmpty()){
           // This query only checks that some rule of this module is mapped to the template; the
           // deletion below gets the same criteria again.
           SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RuleData"));
           Join rulesAndTemplates = new Join("RuleData", "RuleTemplatesMap", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
           sql.addJoin(rulesAndTemplates);
           sql.addSelectColumn(new Column("RuleData", "*"));
           sql.addSelectColumn(new Column("RuleTemplatesMap", "*"));
           sql.setCriteria(new Criteria(new Column("RuleData","MODULE"),module,QueryConstants.EQUAL).and(new Criteria(new Column("RuleTemplatesMap","TEMPLATEID"),templateId,QueryConstants.EQUAL)));
           DataObject fafrDO = DataAccessUtil.getInstance().get(sql);
            if(fafrDO.size("RuleData")>0)
                deleteRuleDetailsForRemovedFieldsForRule(new Criteria(new Column("RuleData","MODULE"),module,QueryConstants.EQUAL)
                            .and(new Criteria(new Column("RuleTemplatesMap","TEMPLATEID"),templateId,QueryConstants.EQUAL)),fieldToBeDeleted); 
        }
       
    }

	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds) {
		
	}

	/**
	 * Builds the RuleFormField names for the removed fields and hands them on; any failure is
	 * logged and swallowed.
	 */
	public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds, String tableName) { // No I18N
		try {
			ArrayList fieldNames = new ArrayList();
			// Category 0 or CHANGE module passes field ids through unchanged, otherwise each id is
			// prefixed with the table name, e.g. tableName "T" and id 12 give "T_12".
			if((serviceCategoryId != null && (serviceCategoryId == 0)) || module.equals("CHANGE")) {
				fieldNames = fieldIds;
			} else {
				Iterator fieldIter = fieldIds.iterator();
				while(fieldIter.hasNext()) {
					String field = tableName + "_"+fieldIter.next();	// No I18N
					fieldNames.add(field);
				}
			}
			deleteRuleDetailsForRemovedFieldFromAllTemplates(module, serviceCategoryId, fieldNames);
		} catch(Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	/**
	 * Limits the cleanup to rules of the module, further narrowed to rules mapped to catalog
	 * templates of the given parent service when serviceCategoryId is non-null. When no such
	 * template exists, the module-wide criteria is kept.
	 */
	public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds){
		Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL);
		try {
			if (serviceCategoryId != null) {
				Criteria templatesCrit = new Criteria (Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceCategoryId, QueryConstants.EQUAL).and(new Criteria (Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
				Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List", templatesCrit, "TEMPLATEID");
				if (!templateIds.isEmpty()) {
					Criteria	ruleRowCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), templateIds.toArray(), QueryConstants.IN);
					if (ruleRowCrit != null) {
						findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
					}
				}
			}
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit, fieldIds);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Removes rule parts that refer to the removed fields, then deletes whole rules left with no
	 * criteria and no field-bearing actions. Returns at once on an empty list.
	 */
	public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit,ArrayList fieldIds) {
		if(fieldIds.size() == 0){
			return;
		}
		try{
			ArrayList criteriaRowIds = new ArrayList();
			ArrayList actionFieldRowIds = new ArrayList();
			ArrayList actionRowIds = new ArrayList();
			ArrayList ruleRowIds = new ArrayList();
			
			Criteria	fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), QueryConstants.IN, Boolean.TRUE);
			
			Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
			
			Criteria	ruleFieldCrit   = getFieldsCriteria(fieldIdVec, "RuleData");
			Criteria	actionFieldCrit = getFieldsCriteria(fieldIdVec, "RuleActionFieldsMap");
			Criteria	criteriaFieldCrit = getFieldsCriteria(fieldIdVec, "RuleCriteriaMap");
			
			// With no RuleData criteria for the fields, nothing is read or deleted.
			if(ruleFieldCrit != null) {
				DataObject templateRulesDO = getRulesDO(findTemplateRulesCrit);
				
				// Ids are gathered before the rows are removed from templateRulesDO below, since
				// the removed rows can no longer be read from it.
				Iterator criteriaFieldRows = templateRulesDO.getRows("RuleCriteriaMap",criteriaFieldCrit);
				while(criteriaFieldRows.hasNext()){
					Row criteriaRow = (Row)criteriaFieldRows.next();
					criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
				}
				
				Iterator actionFieldRows = templateRulesDO.getRows("RuleActionFieldsMap",actionFieldCrit);
				while(actionFieldRows.hasNext()){
					Row actionFieldRow = (Row)actionFieldRows.next();
					actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
				}
				
				Iterator ruleFieldRows = templateRulesDO.getRows("RuleData",ruleFieldCrit);
				while(ruleFieldRows.hasNext()){
					Row ruleRow = (Row)ruleFieldRows.next();
					ruleRowIds.add(ruleRow.get("RULEID"));
				}
				
				// Logs once per directly affected rule, each entry carrying the whole id list
				// gathered so far. A template id of -1 is passed to the log for these rules.
				Iterator onChangeEventTypeRows = templateRulesDO.getRows("RuleData",ruleFieldCrit);
				while(onChangeEventTypeRows.hasNext()){
					Row ruleRow = (Row)onChangeEventTypeRows.next();
					String ruleName = (String)ruleRow.get("RULENAME");
					String module = (String)ruleRow.get("MODULE");
					Long noTemplateId = -1L;
					populateFieldFormRuleSystemLog(module,noTemplateId,"Rule deleted",2,3,"due to field on which rule is applied is deleted from template",ruleName, new JSONObject().put("ruleIds", ruleRowIds)); // No I18N
				}
				
				// Removing these rows from templateRulesDO first lets the scan below see each
				// remaining rule without the dropped criteria and action fields.
				templateRulesDO.deleteRows("RuleCriteriaMap",criteriaFieldCrit);
				templateRulesDO.deleteRows("RuleActionFieldsMap",actionFieldCrit);
				templateRulesDO.deleteRows("RuleData",ruleFieldCrit);
					
				Iterator templateRules = templateRulesDO.getRows("RuleData");
					
				while(templateRules.hasNext()){
					Row templateRuleRow = (Row)templateRules.next();
					Long ruleId = (Long)templateRuleRow.get("RULEID");
					String module = (String)templateRuleRow.get("MODULE");
					String ruleName = (String)templateRuleRow.get("RULENAME");
					boolean noActions = false;
					boolean noCriterias = false;
					
					Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap","RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleCriterias = templateRulesDO.getRows("RuleCriteriaMap",findRuleCriterias);
					if(!ruleCriterias.hasNext()){
						noCriterias = true;
					}
					
					Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RuleActionsMap","RULEID"),ruleId,QueryConstants.EQUAL);
					Iterator ruleActions = templateRulesDO.getRows("RuleActionsMap",findRuleActionsCrit);
					int totalActionCnt = 0;
					int removedActionCnt = 0;
					while(ruleActions.hasNext()){
						Row ruleAction = (Row)ruleActions.next();
						Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
						Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
						totalActionCnt++;
						// Actions of type 7 are never checked for fields and never count as
						// removed, so a rule holding one keeps noActions false and survives.
						if(!ruleTypeId.equals(7L)){
							Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RuleActionFieldsMap","RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
							Iterator actionFields = templateRulesDO.getRows("RuleActionFieldsMap",findActionFieldsCrit);	
							// An action left without fields is queued for deletion even when its
							// rule is kept.
							if(!actionFields.hasNext()){
								removedActionCnt++;
								actionRowIds.add(ruleActionId);
							}
						}
					}
					
					// A rule with no actions at all gives 0 == 0 and counts as having none. With 3
					// actions, one of type 7 and two emptied, 2 of 3 are removed and the rule
					// stays.
					if(totalActionCnt == removedActionCnt){
						noActions = true;
					}
					
					// A rule is deleted only when both its criteria and its effective actions are
					// gone.
					if(noActions && noCriterias){
						ruleRowIds.add(ruleId);
						Long noTemplateId = -1L;
						populateFieldFormRuleSystemLog(module,noTemplateId,"Rule deleted",2,3,"due to some fields are deleted from template",ruleName, new JSONObject().put("ruleIds", ruleRowIds)); // No I18N
					}
				}
				
				// Child rows are deleted before the RuleActionsMap and RuleData rows whose ids
				// they carry.
				deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
				deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
				deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception in removing field from rules which are deleted from template", e); //No I18N
		}
	}

	/**
	 * Covers only rule type 1 rules of this template and module; requester forms further restrict
	 * to USERTYPE "Requester". A non-numeric templateId fails in new Long and is logged.
	 */
	public void deleteRuleDetailsForRemovedField(String templateId, String module,ArrayList fieldIds, Boolean isRequester){
		try{
			Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData", "RULETYPE"),1,QueryConstants.EQUAL));
			if(isRequester){
				findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "USERTYPE"),"Requester",QueryConstants.EQUAL));
			}
			deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit, fieldIds);
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}",new Object[]{templateId,module}); //No I18N
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Deletes the template's rules: type 1 rules always, type 2 rules only when mapped to at most
	 * this one template; other types are left alone.
	 */
	public void deleteTemplateRules(String templateId,String module){
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData","RuleData"));
			String[] joinCol1 = {"RULEID"};
			String[] joinCol2 = {"RULEID"};
			Join join = new Join("RuleData","RuleTemplatesMap",joinCol1,joinCol2, "RuleData", "RuleTemplatesMap", 1);
			sql.addJoin(join);
			
			Criteria templateRulesCriteria  = new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL));
			sql.setCriteria(templateRulesCriteria);
			sql.addSelectColumn(Column.getColumn("RuleData","*"));
			sql.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
			DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
			ArrayList ruleDataIds = new ArrayList();
			Iterator ruleDataRows = templateRulesDO.getRows("RuleData");
			while(ruleDataRows.hasNext()){
				Row ruleDataRow = (Row)ruleDataRows.next();
				String ruleType = ruleDataRow.get("RULETYPE").toString();
				Long ruleId = Long.parseLong(ruleDataRow.get("RULEID").toString());
				if("1".equals(ruleType)){
					ruleDataIds.add(ruleDataRow.get("RULEID"));
				}
				else if("2".equals(ruleType)){	
					ArrayList<String> templatesAssociatedToRule = getTemplatesAssociatedToRule(null, ruleId);
					// A type 2 rule still mapped to other templates is kept so those templates do
					// not lose it.
					if(templatesAssociatedToRule.size() <= 1){
						ruleDataIds.add(ruleId);
					}
				}
			}
			
			Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL);
				ruleTemplatesCriteria = ruleTemplatesCriteria.and(new Criteria(Column.getColumn("RuleTemplatesMap","RULEID"), ruleDataIds,QueryConstants.IN));
			try{
				deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleDataIds);
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// The mapping delete runs only when there are rule ids, avoiding an IN clause over
				// an empty list.
				if(ruleDataIds.size() > 0){
					ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				
				// The module code is swapped for a readable label used only in the system log
				// entry.
				if(module.equals("INCIDENT")){ // No I18N
					module = "Request Template";
				}
				else if(module.equals("SERVICE")){
					module = "Service Template";
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, "All rules of template for template Id: "+ templateId +" are deleted","Template is removed", 2, 3); //No I18N //No I18N //No I18N //No I18N
			}catch(Exception e){
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}",new Object[]{templateId, module}); //No I18N
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public JSONObject getRulesObject(String module,String templateId, String fromMode){
		return getRulesObject(module, templateId, fromMode, "templateSpecific"); //No I18N
	}

	/**
	 * Returns rules grouped by event name, read from the cache unless fromMode is "copy_rule".
	 * rulesRequired picks the cache suffix: "global", "templateSpecific" or, for any other value,
	 * "_all".
	 */
	public JSONObject getRulesObject(String module,String templateId, String fromMode, String rulesRequired){
		JSONObject rulesObject = new JSONObject();
		try{
			// For module "INCIDENT", template "5" and "templateSpecific" the key becomes
			// "FIELD_FORM_RULES_INCIDENT_5_tempSpec".
			String cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_all";
			if("global".equals(rulesRequired)){ //No I18N
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_global";
			}else if("templateSpecific".equals(rulesRequired)){ //No I18N
				cacheName = "FIELD_FORM_RULES_"+module+"_"+templateId+"_tempSpec";
			}
			if(ServiceDeskUtil.isMSPLicense()) {
				cacheName = getModifiedCacheName(cacheName, templateId, module, rulesRequired);
			}
			
			// copy_rule always rebuilds from the tables, yet the rebuilt object is still written
			// to the cache below.
			if(fromMode.equals("copy_rule")){ //No I18N
				rulesObject = null;
			}else{
				rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
			}
			if(rulesObject == null){
				// These tables are passed as the cache entry's dependencies when the rebuilt
				// object is stored.
				ArrayList dependentTables = new ArrayList();
				dependentTables.add("RuleData"); // No I18N
				dependentTables.add("RuleActionsMap");  // No I18N
				dependentTables.add("RuleActionFieldsMap");  // No I18N
				dependentTables.add("RuleCriteriaMap");  // No I18N
				dependentTables.add("RuleCriteriaFieldValues"); // No I18N
				dependentTables.add("RuleTemplatesMap");
				if(ServiceDeskUtil.isMSPLicense()) {
					modifyDependentTables(dependentTables, cacheName);
				}
				Criteria findTemplateEventRulesCrit;
				
				// Template "-1" selects rules by type and module alone, whatever rulesRequired is;
				// PAGESCRIPT takes only type 3 rules.
				if("-1".equals(templateId)){ //No I18N
					if(module.equals("PAGESCRIPT")){ // No I18N
						findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL)); 
					}else{
						findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData","RULETYPE"),2,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
					}
				}else if("templateSpecific".equals(rulesRequired)){
					findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","RULETYPE"),1,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
				}else if("global".equals(rulesRequired)){
					findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","RULETYPE"),2,QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
				}else{
					findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RuleData","RULETYPE"),3,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL));
				}
				if(ServiceDeskUtil.isMSPLicense()){
					findTemplateEventRulesCrit = modifyTemplateEventRulesCriteria(cacheName, findTemplateEventRulesCrit);
				}
				DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);
					
				rulesObject =  new JSONObject();
				if(ffDO!= null ){
					DataObject eventDO = (DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");  //No I18N
						if(eventDO == null) {
							eventDO = DataAccessUtil.getInstance().get("RuleEventTypes",(Criteria)null);  //No I18N
							CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", eventDO, Arrays.asList("RuleEventTypes"));  //No I18N
						}
						JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");  //No I18N
						Iterator eventIter = eventTypes.keys();
						while(eventIter.hasNext()){
							String eventType = eventIter.next().toString();
							String event = (String)eventTypes.get(eventType);
							Criteria ruleEventCriteria = new Criteria(Column.getColumn("RuleData","RULETYPEID"),eventType,QueryConstants.EQUAL); // No I18N
							//Rules of each event are collected by rule type in this order
							Integer[] ruleExecutionOrder = {3,2,1};
							// Every event type gets a key, with an empty array when it has no
							// matching rules.
							JSONArray rulesArray = new JSONArray();
							for(int i=0;i<ruleExecutionOrder.length;i++){
								Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleData","RULETYPE"),ruleExecutionOrder[i],QueryConstants.EQUAL); // No I18N
								Criteria ruleCriteria = ruleEventCriteria.and(ruleTypeCriteria);
								Iterator rulesIterator = ffDO.getRows("RuleData",ruleCriteria); // No I18N
								while(rulesIterator.hasNext()){
									Row ruleRow = (Row) rulesIterator.next();
									Long ruleId = (Long)ruleRow.get("RULEID");
									JSONObject ruleObject = getRuleDataForRuleID(ffDO, ruleId, fromMode, templateId, rulesRequired);
									rulesArray.put(ruleObject);
								}
							}
							rulesObject.put(event, rulesArray);
						}
						CacheUtil.addToCache(cacheName, rulesObject,dependentTables);
					}
				}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1} and rulesRequired:: {2}",new Object[] {module, templateId, rulesRequired});  //No I18N
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return rulesObject;
	}

	/**
	 * Default leaves the criteria unchanged; reached only under an MSP license, so a subclass can
	 * narrow the query there.
	 */
	protected Criteria modifyTemplateEventRulesCriteria(String cacheName, Criteria findTemplateEventRulesCrit) {
		return findTemplateEventRulesCrit;
	}

	/**
	 * Default adds no dependencies; reached only under an MSP license.
	 */
	protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {
		
	}

	/**
	 * Default keeps the key as built; reached only under an MSP license, letting a subclass
	 * separate cache entries.
	 */
	protected String getModifiedCacheName(String cacheKey, String templateId, String module, String rulesRequired) {
		return cacheKey;
	}

    /**
     * Helpers that build rule-related query criteria and select queries, look up
     * cached rule action types, and assemble the JSON describing a rule's actions
     * and their fields.
     */

	/**
	 * A templateId of "-1" selects rules by type and module alone and ignores rulesRequired. Any
	 * other templateId must parse as a long.
	 */
	public Criteria getTemplateRuleCrit(String cacheName,String templateId,String module,String rulesRequired,SelectQueryImpl sql){
		Criteria findTemplateEventRulesCrit;
		if("-1".equals(templateId)){
			if(module.equals("PAGESCRIPT")){
				// PAGESCRIPT takes only rule type 3; other modules take types 2 and 3.
				findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
			}else{
				findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(2), 0).or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(3), 0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"), module, 0));
			}
		}else if("templateSpecific".equals(rulesRequired)){
			findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateId),0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(1),0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module, 0));
		}else if("global".equals(rulesRequired)){
			findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateId),0).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(2),0)).or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(3),0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module, 0));
		}else{
			findTemplateEventRulesCrit=new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateId),0).or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"), Integer.valueOf(3), 0)).and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module, 0));
		}
		return findTemplateEventRulesCrit;
	}

	public JSONObject getRuleActionType(String table,String row1,String row2){
		// Each table's id to name map is cached under the table name plus "Cache" and registered
		// against that table.
		JSONObject ffrjson=(JSONObject)CacheUtil.getFromCache((table+"Cache"));
		DataObject ffrDO=null;
		if(ffrjson==null){
			try{

				// Rule event types may already be held as a data object under its own cache key;
				// the database is read only if that is absent.
				if(table.equals("RuleEventTypes")){
					ffrDO=(DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
				}


				if(ffrDO ==null ||  !table.equals("RuleEventTypes")){
					SelectQueryImpl sq=new SelectQueryImpl(new Table(table));
					sq.addSelectColumn(Column.getColumn(table,row1));
					sq.addSelectColumn(Column.getColumn(table,row2));
					ffrDO=(DataObject)DataAccessUtil.getInstance().get(sq);
				}
				Iterator ffrIter=ffrDO.getRows(table);
				ffrjson=new JSONObject();

				while(ffrIter.hasNext()){
					Row ffrRow=(Row)ffrIter.next();
					String id=ffrRow.get(row1).toString();
					String name=ffrRow.get(row2).toString();
					// A repeated id overwrites the earlier name.
					ffrjson.put(id, name);
				}
				ArrayList tableList=new ArrayList();
				tableList.add(table);
				CacheUtil.addToCache((table+"Cache"),ffrjson,tableList);
			}
			catch(Exception e){
				
			}


		}
		return ffrjson;
	}

	/**
	 * Loads the matching rules with their template mappings, then their actions and criteria, and
	 * merges all three into one data object.
	 */
	public DataObject getRulesDO(Criteria crit) throws Exception{
		DataObject rulesDO=null;
		// This query selects only the ids of rules matching crit; the action and criteria queries
		// below filter on it, so they cover exactly the rules loaded here.
		SelectQueryImpl baseCritQuery=new SelectQueryImpl(new Table("RuleData"));
		baseCritQuery.addSelectColumn(Column.getColumn("RuleData","RULEID"));
		String[] joinbaseCol={"RULEID"};
		String[] joinrefCol={"RULEID"};
		Join basejoin=new Join("RuleData","RuleTemplatesMap",joinbaseCol,joinrefCol,1);
		baseCritQuery.addJoin(basejoin);
		baseCritQuery.setCriteria(crit);
		SelectQueryImpl sq=new SelectQueryImpl(new Table("RuleData"));
		sq.addSelectColumn(Column.getColumn("RuleData","*"));
		sq.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
		Column ruleIdCol=Column.getColumn("RuleData","RULENAME");
		// Rules are sorted by RULENAME, ascending.
		SortColumn sc=new SortColumn(ruleIdCol,true);
		sq.addSortColumn(sc);
		String[] joinCol61={"RULEID"};
		String[] joinCol62={"RULEID"};
		Join join6=new Join("RuleData","RuleTemplatesMap",joinCol61,joinCol62,1);
		sq.addJoin(join6);
		sq.setCriteria(crit);
		rulesDO=(DataObject)DataAccessUtil.getInstance().get(sq);

		sq=new SelectQueryImpl(new Table("RuleActionsMap"));
		sq.addSelectColumn(Column.getColumn("RuleActionsMap","*"));
		sq.addSelectColumn(Column.getColumn("RuleActionFieldsMap","*"));
		String[] joinCol11={"RULEACTIONID"};
		String[] joinCol12={"RULEACTIONID"};
		Join join1=new Join("RuleActionsMap","RuleActionFieldsMap",joinCol11,joinCol12,1);
		sq.addJoin(join1);
		DerivedColumn derivedColumn=new DerivedColumn("RULEID", baseCritQuery);
		sq.setCriteria(new Criteria(Column.getColumn("RuleActionsMap","RULEID"),derivedColumn,8));
		Column actionColumnId=Column.getColumn("RuleActionsMap","RULEACTIONID");
		sc=new SortColumn(actionColumnId,true);
		sq.addSortColumn(sc);
		DataObject actionsMapDO=(DataObject)DataAccessUtil.getInstance().get(sq);

		sq=new SelectQueryImpl(new Table("RuleCriteriaMap"));
		sq.addSelectColumn(Column.getColumn("RuleCriteriaMap","*"));
		sq.addSelectColumn(Column.getColumn("RuleCriteriaFieldValues","*"));
		String[] joinCol21={"RULECRITERIAID"};
		String[] joinCol22={"RULECRITERIAID"};
		Join join2=new Join("RuleCriteriaMap","RuleCriteriaFieldValues",joinCol21,joinCol22,1);
		sq.addJoin(join2);
		sq.setCriteria(new Criteria(Column.getColumn("RuleCriteriaMap","RULEID"),derivedColumn,8));
		Column criteriaColumnId=Column.getColumn("RuleCriteriaMap","RULECRITERIAID");
		// Criteria are ordered by id and then by field value id, so each criterion's values come
		// out in a fixed order.
		sc=new SortColumn(criteriaColumnId,true);
		sq.addSortColumn(sc);
		Column criteriaFieldValueColumnId=Column.getColumn("RuleCriteriaFieldValues","RULECRITERIAFIELDVALUESID");
		sc=new SortColumn(criteriaFieldValueColumnId,true);
		sq.addSortColumn(sc);

		DataObject criteriaMapDO=(DataObject)DataAccessUtil.getInstance().get(sq);

		// Action and criteria rows are merged into the rules object so callers can find every
		// table of a rule in one data object.
		rulesDO.merge(actionsMapDO);
		rulesDO.merge(criteriaMapDO);
		return rulesDO;
	}

	/**
	 * Builds one query joining rules to actions, criteria and template mappings; each table is
	 * aliased to its own name, so criteria can use plain table names.
	 */
	public SelectQueryImpl getRulesSelectQuery()
	{
		SelectQueryImpl sqi=new SelectQueryImpl(new Table("RuleData","RuleData"));
		try
		{
			String[] joinCol31={"RULEID"};
			String[] joinCol32={"RULEID"};
			Join join3=new Join("RuleData","RuleActionsMap",joinCol31,joinCol32,"RuleData","RuleActionsMap",1);
			sqi.addJoin(join3);
			String[] joinCol33={"RULEACTIONID"};
			String[] joinCol34={"RULEACTIONID"};
			Join join31=new Join("RuleActionsMap","RuleActionFieldsMap",joinCol33,joinCol34,"RuleActionsMap","RuleActionFieldsMap",1);
			sqi.addJoin(join31);
			String[] joinCol41={"RULEID"};
			String[] joinCol42={"RULEID"};
			Join join4=new Join("RuleData","RuleCriteriaMap",joinCol41,joinCol42,"RuleData","RuleCriteriaMap",1);
			sqi.addJoin(join4);
			String[] joinCol43={"RULECRITERIAID"};
			String[] joinCol44={"RULECRITERIAID"};
			Join join41=new Join("RuleCriteriaMap","RuleCriteriaFieldValues",joinCol43,joinCol44,"RuleCriteriaMap","RuleCriteriaFieldValues",1);
			sqi.addJoin(join41);

			String[] joinCol61={"RULEID"};
			String[] joinCol62={"RULEID"};
			Join join6=new Join("RuleData","RuleTemplatesMap",joinCol61,joinCol62,"RuleData","RuleTemplatesMap",1);
			sqi.addJoin(join6);

			Column ruleId=Column.getColumn("RuleData","RULENAME");
			SortColumn sc=new SortColumn(ruleId,true);
			sqi.addSortColumn(sc);
			Column criteriaColumnId=Column.getColumn("RuleCriteriaMap","RULECRITERIAID");
			sc=new SortColumn(criteriaColumnId,true);
			sqi.addSortColumn(sc);
			Column actionColumnId=Column.getColumn("RuleActionsMap","RULEACTIONID");
			sc=new SortColumn(actionColumnId,true);
			sqi.addSortColumn(sc);
			Column criteriaFieldValueColumnId=Column.getColumn("RuleCriteriaFieldValues","RULECRITERIAFIELDVALUESID");
			sc=new SortColumn(criteriaFieldValueColumnId,true);
			sqi.addSortColumn(sc);

			sqi.addSelectColumn(Column.getColumn("RuleData","*"));
			sqi.addSelectColumn(Column.getColumn("RuleActionsMap","*"));
			sqi.addSelectColumn(Column.getColumn("RuleActionFieldsMap","*"));
			sqi.addSelectColumn(Column.getColumn("RuleCriteriaMap","*"));
			sqi.addSelectColumn(Column.getColumn("RuleCriteriaFieldValues","*"));
			sqi.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));

		}
		catch(Exception e)
		{
			// If building fails the partly built query is still returned.
			logger.log(Level.SEVERE,"Exception in getting select query for rules",e);
		}
		return sqi;
	}

	/**
	 * Builds one JSON object per action of the rule, with its type name, id and fields, and with
	 * stored values turned into id and name pairs unless fromMode is "copy_rule".
	 */
	public JSONArray getActionsOfRule(DataObject ruleListDO,Long ruleId,String fromMode){
		JSONObject formFieldJSON = (JSONObject)getRuleActionType("RuleFormField","FIELDID","FIELDNAME");
		JSONObject actionTypes=(JSONObject)getRuleActionType("RuleActionTypes","RULEACTIONTYPEID","ACTIONNAME");
		JSONArray ruleActionArray=new JSONArray();
		Boolean isMobileApp = Boolean.FALSE;
		if(APIContext.getAPIRequest()!=null){
			isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
		}
		try{
			Long userId=ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A request stored in the thread local under "locale" takes precedence over the user's
			// own bundle for localized labels.
			if(SDPThreadLocal.get()!=null){
				if(SDPThreadLocal.get().containsKey("locale")){
					bnd=new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
				}
			}
			Criteria findRuleActions=new Criteria(Column.getColumn("RuleActionsMap","RULEID"),ruleId,0);
			Iterator ruleActions=ruleListDO.getRows("RuleActionsMap",findRuleActions);
			// A rule id not present in ruleListDO leaves moduleRow null, and the outer catch
			// returns an empty array.
			Row moduleRow = ruleListDO.getRow("RuleData",new Criteria(Column.getColumn("RuleData","RULEID"), ruleId, 0));
			String module = (String)moduleRow.get("MODULE");
			while(ruleActions.hasNext()){
				JSONObject actionData=new JSONObject();
				Row ruleActionRow=(Row)ruleActions.next();
				String actionTypeId=ruleActionRow.get("RULEACTIONTYPEID").toString();
				Long ruleActionId=(Long)ruleActionRow.get("RULEACTIONID");
				Criteria findFieldsCrit=new Criteria(Column.getColumn("RuleActionFieldsMap","RULEACTIONID"),ruleActionId,0);
				Iterator ruleActionFields=ruleListDO.getRows("RuleActionFieldsMap",findFieldsCrit);
				JSONArray fieldsArray=new JSONArray();
				while(ruleActionFields.hasNext()){
					JSONObject fieldDetails=new JSONObject();
					Row actionDataRow=(Row)ruleActionFields.next();
					String fieldFormId=actionDataRow.get("FIELDID").toString();
					String fieldName=(String)formFieldJSON.get(fieldFormId);
					fieldDetails.put("FIELDID", fieldName);
					Object value = actionDataRow.get("FIELDVALUE");
					if(value != null){
						String vals = (String)actionDataRow.get("FIELDVALUE");
						// FIELDVALUE holds a JSON array string; a value that does not parse aborts
						// the whole method through the outer catch.
						JSONArray values = new JSONArray(vals);
						JSONArray valArr = new JSONArray();
						// A rule being copied keeps its stored ids as they are, with no lookups.
						if(! "copy_rule".equals(fromMode))
						{
							String apiKey = fafrKeyConversion(fieldName);
							for (int j = 0; j < values.length(); j++) {
								JSONObject valueObj = new JSONObject();
								valueObj.put("id", values.get(j));
								Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
								if("CM".equals(module))
								{
									// For CM rules the mapped template id is used as an entity id
									// when resolving the field's reference entity.
									Long templateId = (Long)ruleListDO.getRow("RuleTemplatesMap",new Criteria(Column.getColumn("RuleTemplatesMap","RULEID"), ruleId, 0)).get("TEMPLATEID");
									if (SDModuleUtil.getEntityName(templateId) != null && EntityFields.getFieldByName(Entity.getById(templateId), apiKey).getRefEntity() != null) {
										JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getById(templateId), apiKey).getRefEntity(),valueObj.getLong("id"));
										if(partialData!=null){
											if(udfReferField!=null){
												String primaryField = udfReferField.getReferenceField();
												values.put(j, new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString(primaryField)));
											}else{
												values.put(j, new JSONObject().put("id", partialData.get("id").toString()).put("name",partialData.getString("name")));
											}
										}else{
											values.put(j, new JSONObject().put("id", valueObj.getLong("id")).put("name","("+SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")"));
										}
									}
								}
								else if("RELEASE".equals(module))
								{
									String fieldValue = apiKey;
									if(fieldValue.contains("udf_")){
										// Udf keys carry a prefix before the dot; only the part
										// after the first dot is looked up on the release entity.
										fieldValue = fieldValue.split("[.]")[1];
									}
									if(EntityFields.getFieldByName(Entity.getByName("release"), fieldValue).getRefEntity() != null)
									{
										JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(
										EntityFields.getFieldByName(Entity.getByName("release"), fieldValue).getRefEntity(),
										valueObj.getLong("id"));
										try {
											if(fieldValue.equals("status")||fieldValue.equals("subcategory")||fieldValue.equals("item")){
												if(fieldValue.equals("status")){
													JSONObject stageObj = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), "stage").getRefEntity(), partialData.getJSONObject("stage").getLong("id"));
													values.put(j, new JSONObject().put("id", partialData.getLong("id")).put("name", partialData.getString("name")).put("display_name", partialData.getString("name")+" >> "+stageObj.getString("name")));
												}
												else {
													// Display name chains the value with its parent subcategory and category names
													Long childID = Long.valueOf(values.get(j).toString());
													try {
														if(apiKey.equals("item")){
															// From here on childID holds the item's subcategory
															// id, so the category lookup below climbs one level
															// more for items.
															childID = SDUtil.getSubCategoryId(childID);
															String itemName = partialData.getString("name");
															itemName = itemName + ">>" + SDUtil.getSubCategoryName(childID, "");
															values.put(j, new JSONObject().put("id", partialData.get("id")).put("name", partialData.getString("name")).put("display_name", itemName));
														}
														Long categoryId = SDUtil.getCategoryId(childID);
														// For an item, the display name built above is
														// extended with the category, giving e.g.
														// "Mouse>>Peripherals>>Hardware"; a subcategory gets
														// only "Peripherals>>Hardware".
														String subCatName = (String)(apiKey.equals("item") ? values.getJSONObject(j).get("display_name") : partialData.get("name"));
														subCatName = subCatName + ">>" + SDUtil.getCategoryName(categoryId, "");
														values.put(j, new JSONObject().put("id", partialData.get("id")).put("name", partialData.getString("name")).put("display_name", subCatName));
													}catch(Exception e){
														values.put(j, values.getString(j));
													}
												}
											}
											else {
												values.put(j,new JSONObject().put("id",partialData.getLong("id")).put("name",partialData.getString("name")));
											}
										}catch(Exception e){
											logger.log(Level.SEVERE,"Exception in getting option data of field ::",apiKey);
										}
									}
									else{
										values.put(j, values.getString(j));
									}
								} else if (! (apiKey.equals("group") || apiKey.equals("site")) && !"null".equals(values.getString(j)) && !"0".equals(values.getString(j)) && apiKey.indexOf("udf") == -1 && (Entity.getByName("request").getFieldByName(apiKey) != null && Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null)) {
									try {
										EntityBeanObject eobj = ((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(values.getLong(j));
										valArr.put(new JSONObject().put("id",eobj.getLong("id")).put("name",eobj.getString("name")));
									} catch (Exception e) {
										logger.log(Level.SEVERE, "FAFR : Exception while getting referEntity",ruleId);
									}
								} else if (!isMobileApp && apiKey.indexOf("udf") != -1 && (udfReferField != null && udfReferField.getRefEntity() != null && !("request_option").equalsIgnoreCase(udfReferField.getRefEntity().getName()))){
									try {
										JSONObject valuObject = APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(),valueObj.getLong("id"));
										if(valuObject!=null && !"0".equals(values.getString(j))){
											String primaryField = udfReferField.getReferenceField();
											values.put(j, new JSONObject().put("id", valueObj.get("id")).put("name", APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(),valueObj.getLong("id")).getString(primaryField)));
										}else{
											values.put(j, new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
										}
									} catch (Exception e) {
										values.remove(j);
										logger.log(Level.SEVERE, "FAFR : Exception while getting referEntity",ruleId);
									}
								}
							}
						}
						// valArr is filled only by the request reference branch; once it holds
						// anything it replaces values entirely, so the raw entries are dropped.
						if(valArr.isEmpty()){
							fieldDetails.put("VALUES", values);
						}else{
							fieldDetails.put("VALUES", valArr);
						}
					}
					fieldsArray.put(fieldDetails);
				}
				// An action type id with no entry in the cached name map throws here, ending the
				// loop; the caller gets only the actions built so far.
				String actionType=actionTypes.get(actionTypeId).toString();
				actionData.put("ACTIONTYPE", actionType);
				actionData.put("FIELDS", fieldsArray);
				actionData.put("ID", (Long)ruleActionRow.get("RULEACTIONID"));
				ruleActionArray.put(actionData);
			}
		}
		catch(Exception e){
			// Any failure is only logged, so the result may be empty or hold only the actions read
			// before the failure.
			logger.log(Level.SEVERE,"Exception in getting actions array of rule  Id :: {0}",ruleId);
		}
		return ruleActionArray;
	}

	/**
	 * Maps a field rule criteria key to its API field path. Fixed keys are checked first, then
	 * resource keys, then custom field keys.
	 */
	public String fafrKeyConversion(String ffr_key) throws Exception {
		JSONObject fafrKeys = new JSONObject();
		
		fafrKeys.put("SLA", "sla");
		fafrKeys.put("SERVICECATEGORY", "service_category");
		fafrKeys.put("TEMPLATE", "template");
		fafrKeys.put("CREATEDDATE", "created_time");
		fafrKeys.put("DUEBYDATE", "due_by_time");
		fafrKeys.put("STATUS", "status");
		fafrKeys.put("MODE", "mode");
		fafrKeys.put("LEVEL", "level");
		fafrKeys.put("PRIORITY", "priority");
		fafrKeys.put("TECHNICIAN", "technician");
		fafrKeys.put("GROUP", "group");
		fafrKeys.put("CATEGORY", "category");
		fafrKeys.put("SUBCATEGORY", "subcategory");
		fafrKeys.put("ITEM", "item");
		fafrKeys.put("SITE", "site");
		fafrKeys.put("DESCRIPTION", "description");
		fafrKeys.put("SUBJECT", "subject");
		fafrKeys.put("EMAILCC", "email_ids_to_notify");
		fafrKeys.put("REQUESTTYPE", "request_type");
		fafrKeys.put("IMPACT", "impact");
		fafrKeys.put("IMPACTDETAILS", "impact_details");
		fafrKeys.put("URGENCY", "urgency");
		fafrKeys.put("EDITOR", "editor");
		fafrKeys.put("APPROVERS", "service_approvers");
		fafrKeys.put("APPROVALSTATUS", "approval_status");
		fafrKeys.put("ASSET", "assets");
		fafrKeys.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
		fafrKeys.put("SCHEDULEDENDTIME", "scheduled_end_time");
		fafrKeys.put("REASON", "update_reason");
		fafrKeys.put("LOGINNAME", "login_name");
		fafrKeys.put("REQUESTER", "user");
		fafrKeys.put("ROLES", "roles");

		fafrKeys.put("REQUESTER.DEPARTMENT", "user.department");
		fafrKeys.put("REQUESTER.JOBTITLE", "user.jobtitle");
		fafrKeys.put("REQUESTER.EMAILID", "user.email_id");
		fafrKeys.put("REQUESTER.ASSETS", "user.assets");
		
		fafrKeys.put("CONFIGURATION_ITEMS", "configuration_items");
	
		
		String apiKey = "";
		if(!fafrKeys.has(ffr_key)){
			String tableName = "";
			// RES is tested before UDF because resource keys with a question also contain "_UDF_"
			// and would otherwise fall into the custom field branch.
			if(ffr_key.startsWith("RES")){
				//criteria key for resource/question : RES_RESOURCEID_QUESTIONID / RES_RESOURCEID_UDF_OPTIONID / RES_RESOURCEID
				//apiKey : "resource.resourceId.qstn_<answer type>_<question id>" / "resource.resourceId.qstn_option/multiselect_<question id>"/ "resource.resourceId
				String [] keys = ffr_key.split("_");
				// Two parts means the key names only a resource, so "RES_12" becomes
				// "resource.res_12". Any other length reads keys[3], so the key must have at least
				// four parts.
				if(keys.length == 2 ){
					//keys[0] - RES , keys[1] - resource id
					apiKey = "resource."+"res_"+keys[1];	
				}else{
					//keys[1] - resource id ,keys[2] - UDF , keys[3] - option id	
					JSONObject resource = ServiceCatalogUtil.getInstance().getQuestionDetails(new Long(keys[3]));
					String ques_type = resource.getString("answerType");
					if("checkbox".equalsIgnoreCase(ques_type) && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isFromMobileClient()) {
						ques_type = "check";
					}
					// Example: "RES_12_UDF_34" with answer type "checkbox" gives
					// "resource.res_12.qstn_checkbox_34", or "qstn_check_34" for a mobile client.
					apiKey = "resource."+"res_"+keys[1]+".qstn_"+ques_type+"_"+keys[3];
				}
			}else if(ffr_key.indexOf("UDF") != -1){
				tableName = MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields");
				// GUDF keys keep the dynamic ServiceCatalog_Fields table. Other keys take the text
				// before "_UDF_" as the table name and drop "<table>_" from the key, so "X_UDF_Y"
				// looks up "UDF_Y" in table "X".
				if(!ffr_key.startsWith("GUDF")){
					tableName = ffr_key.split("_UDF_")[0];
					ffr_key = ffr_key.split(tableName+"_")[1];	
				}
				try{
					apiKey = "udf_fields." + (getInstance().getDynamicFieldNameFromColumnAliasName(ffr_key, tableName)); 
				}catch(Exception e){
					apiKey = null;
				}
				
			}
		}else{
			apiKey = fafrKeys.getString(ffr_key);
		}
		// A key that matches no branch leaves apiKey empty, so the input key is returned as it is.
		if(apiKey != null && apiKey.length() == 0){
			apiKey = ffr_key;
		}
		return apiKey;
		
	}

	/**
	 * Builds one JSON object per RuleCriteriaMap row of the rule, using only rows already held in
	 * ruleListDO. The catch sits outside the loop, so an exception returns only the criteria built
	 * before it.
	 */
	public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId)
	  {
		JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
	    JSONArray ruleCriteriasArray = new JSONArray();
	    Boolean isMobileApp = Boolean.valueOf(false);
	    if(APIContext.getAPIRequest() != null){
	    	isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
	    }
	    try {
	      Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), ruleId, 0);
	      Iterator ruleCriterias = ruleListDO.getRows("RuleCriteriaMap", findRuleCriterias);
	      while (ruleCriterias.hasNext()) {
	        JSONObject criteriaObj = new JSONObject();
	        Row ruleCriteriaRow = (Row)ruleCriterias.next();
	        String condition = (String)ruleCriteriaRow.get("CONDITION_STRING");
	        String operator = (String)ruleCriteriaRow.get("OPERATOR_STRING");
	        String fieldFormId = ruleCriteriaRow.get("FIELDID").toString();
	        // A FIELDID that is missing from the form field map throws here and ends the whole
	        // loop.
	        String fieldName = formFieldJSON.get(fieldFormId).toString();
	        if(fieldName.startsWith("RES_")){
	        	// A RES_ field name must hold the question id in its fourth underscore part.
	        	// ISMANUALOPTION is true when the question's referenceBy is 0.
	        	Long questionId = Long.parseLong(fieldName.split("_")[3]);
	        	JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
	        	criteriaObj.put("ISMANUALOPTION", questionJSON.getLong("referenceBy")==0);
	        }
	        Long ruleCriteriaRowId = (Long)ruleCriteriaRow.get("RULECRITERIAID");
	        Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RuleCriteriaFieldValues", "RULECRITERIAID"), ruleCriteriaRowId, 0);
	        Iterator criteriaFieldValues = ruleListDO.getRows("RuleCriteriaFieldValues", criteriaFieldValuesCrit);
	        JSONArray fieldValuesArray = new JSONArray();
	        while (criteriaFieldValues.hasNext()) {
	          Row criteriaFieldValuesRow = (Row)criteriaFieldValues.next();
	          Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
			  // On non-mobile clients, custom fields that reference an entity other than
			  // request_option become id/name objects. A value whose lookup throws is silently
			  // left out of VALUES.
			  if (!isMobileApp && (fieldName.indexOf("udf") != -1 && udfReferField != null && udfReferField.getRefEntity() != null && !("request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())))){
				  try{
					  String fieldVal = criteriaFieldValuesRow.get("FIELDVALUE").toString();
					  // The custom field id is the number after the last underscore of the field
					  // name.
					  Long resId =Long.valueOf(fieldName.substring(fieldName.lastIndexOf("_")+1));
					  if("resources".equalsIgnoreCase(RequestUDFUtil.getInstance().getRequestDynamicFieldObject(resId).getFieldGroup())){
						  fieldValuesArray.put(fieldVal); // If the dynamic field references resources as option
					  }else{
						  String primaryField = udfReferField.getReferenceField();
						  fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), Long.valueOf(fieldVal)).getString(primaryField)));
					  }
							    	  
				  }catch(Exception e){}
				  
			  } else{ 
	        	//criteria possible fieldValue : fieldId , group_id.userId , csge_id.group_id,userId , Q_DYNAMIC.valId
	        	String module = ruleListDO.getFirstRow("RuleData").getString("MODULE");
	            String fieldVal = (String)criteriaFieldValuesRow.get("FIELDVALUE");
	            // Non-mobile release rules resolve reference fields to id/name pairs, except site
	            // and group. All other cases go to the module check below.
	            if(!(isMobileApp) && "RELEASE".equals(module) && (!fieldName.equalsIgnoreCase("site")) && (!fieldName.equalsIgnoreCase("group"))){
	            	//In case of release template all the option related fields except site and group can be converted to api directly
	            	if(!fieldVal.isEmpty() && EntityFields.getFieldByName(Entity.getByName("release"), fieldName) != null && EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getRefEntity() != null){
	            		try{
		            		if(fieldVal.equalsIgnoreCase("") || fieldVal.equalsIgnoreCase("null") || fieldVal.equalsIgnoreCase("0")){
		            			if(fieldVal.equalsIgnoreCase("-1") || fieldVal.equalsIgnoreCase("0")){
		            				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		            				fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
		            			}else{
		            				JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getRefEntity(), Long.valueOf(fieldVal));									
		            				fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", partialData.getString("name")));
		            			}
		            		}else{
		            			JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), fieldName).getRefEntity(), Long.valueOf(fieldVal));
		            			if(!fieldName.equals("status") && !fieldName.equals("subcategory") && !fieldName.equals("item")){
		            				fieldValuesArray.put(new JSONObject().put("id", fieldVal).put("name", partialData.getString("name")));
		            			}else if(fieldName.equals("status")){
		            				// Status values show both names, for example "Open >> Build",
		            				// using the stage the status belongs to.
		            				JSONObject stageObj = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName("release"), "stage").getRefEntity(), Long.valueOf(partialData.getJSONObject("stage").getLong("id")));
		            				fieldValuesArray.put(new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString("name")+" >> "+stageObj.getString("name")));
		            			}else{
		            				Long childID=Long.valueOf(fieldVal);
		            				JSONObject itemObj = new JSONObject();
		            				/*
		            					Category					->Category
		            					Subcategory					->SubCategory
		            					Item						->Item >> SubCategory
		            					Subcategory > Item			->Item >> SubCategory >> Category
		            				 */
		            				try{
		            					if(fieldName.equals("item")){
		            						// For an item, move to its parent subcategory so the
		            						// category lookup below goes one level further up.
		            						// Item A in subcategory B under category C shows as
		            						// "A>>B>>C".
		            						childID = SDUtil.getSubCategoryId(childID);
			            					String itemName = partialData.getString("name");
										    itemName=itemName+">>"+SDUtil.getSubCategoryName(childID,"");
		            						itemObj.put("id", partialData.get("id")).put("name", itemName);
		            					}
		            					Long categoryId = SDUtil.getCategoryId(childID);
		            					String subCatName = (String)(fieldName.equals("item") ? itemObj.get("name") : partialData.get("name"));
		            					subCatName = subCatName+">>"+SDUtil.getCategoryName(categoryId,"");
		            					fieldValuesArray.put(new JSONObject().put("id", partialData.get("id")).put("name", subCatName));
		            				}catch(Exception ex){
		            					// If the category chain cannot be resolved, the raw value
		            					// string is kept.
		            					fieldValuesArray.put(fieldVal);
		            				}
		            			}
		            		}
	            		}catch(Exception ex){
	            			logger.log(Level.SEVERE,"Exception in getting option data of field ::",fieldName);
		            	}
	            	}else{
	            		fieldValuesArray.put(fieldVal);
	            	}
	            }else{
	            	if("CM".equals(module)){
	            		// For custom modules, the rule's TEMPLATEID is used as the entity id when
	            		// resolving field references.
	            		Long templateId = (Long)ruleListDO.getRow("RuleTemplatesMap", new Criteria(Column.getColumn("RuleTemplatesMap","RULEID"), ruleId, 0)).get("TEMPLATEID");
	            		if(SDModuleUtil.getEntityName(templateId) != null && EntityFields.getFieldByName(Entity.getById(templateId), fieldName) != null && EntityFields.getFieldByName(Entity.getById(templateId), fieldName).getRefEntity() != null){
	            			
	            			// Values "", "null" and "0" skip the lookup. "0" is later shown as
	            			// "not specified", and the other two are passed on raw.
	            			JSONObject partialData = ((!fieldVal.equalsIgnoreCase("")) && (!fieldVal.equalsIgnoreCase("null")) && (!fieldVal.equalsIgnoreCase("0")) ) ? (APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getById(templateId), fieldName).getRefEntity(), Long.valueOf(Long.parseLong(fieldVal)))) : null;

									if(partialData != null){
										
										// A custom field takes the display name from its own
										// reference field. Other fields use "name".
										if(udfReferField != null) {
											String primaryField = udfReferField.getReferenceField();
											fieldValuesArray.put(new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString(primaryField)));
			            			}else {
									fieldValuesArray.put(new JSONObject().put("id", partialData.get("id").toString()).put("name", partialData.getString("name")));
									}
									
	            				}else{
	            					if((EntityFields.getFieldByName(Entity.getById(templateId), fieldName).getRefEntity() != null) && ("0".equals(fieldVal))){
	            						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
										fieldValuesArray.put(new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
	            					}else{
	            						fieldValuesArray.put(fieldVal);	
	            					}
	            				}
	            		}else{
	            			fieldValuesArray.put(fieldVal);
	            		}
	            	}else{
	            		fieldValuesArray.put(fieldVal);
	            	}
	            	
	            	
	            }
	        	}
	        }
	        criteriaObj.put("OPERATOR", operator);
	        criteriaObj.put("CONDITION", condition);
	        criteriaObj.put("FIELDID", fieldName);
	        criteriaObj.put("VALUES", fieldValuesArray);
	        criteriaObj.put("ID", (Long)ruleCriteriaRow.get("RULECRITERIAID"));
	        ruleCriteriasArray.put(criteriaObj);
	      }
	    }
	    catch (Exception e) {
	      logger.log(Level.SEVERE, "Exception in getting criterias array of rule Id ::", ruleId);
	    }
	    return ruleCriteriasArray;
	  }

	/**
	 * Returns the rule's template ids as strings, or an empty list on error. When ruleListDO is
	 * null, the mapping rows are read from the database instead.
	 */
	public ArrayList<String> getTemplatesAssociatedToRule(DataObject ruleListDO, Long ruleId)
	  {
	    ArrayList<String > templateArray = new ArrayList<>();
	    try {
	      Criteria findRuleTemplates = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
	      Iterator ruleTemplates;
	      if(ruleListDO != null){
	    	  ruleTemplates = ruleListDO.getRows("RuleTemplatesMap", findRuleTemplates);
	      }else{

			  	SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData","RuleData"));
			  	String [] joinCol1={"RULEID"};
			  	String [] joinCol2={"RULEID"};
			  	Join join=new Join("RuleData","RuleTemplatesMap",joinCol1,joinCol2,"RuleData","RuleTemplatesMap",1);
			  	sql.addJoin(join);
			  	Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData","RULEID"), new Long(ruleId.longValue()),0);
			  	sql.setCriteria(templateRulesCriteria);
			  	sql.addSelectColumn(Column.getColumn("RuleData","*"));
			  	sql.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
			  	DataObject ruleTemplatesDO = (DataObject)ResourcesUtil.getInstance().get(sql);
			  	// The same RULEID criteria filters the rows that were fetched.
			  	ruleTemplates = ruleTemplatesDO.getRows("RuleTemplatesMap", findRuleTemplates);
	      }
	      while (ruleTemplates.hasNext()) {
	        Row ruleTemplatesRow = (Row)ruleTemplates.next();
	        String template = String.valueOf((Long)ruleTemplatesRow.get("TEMPLATEID"));
	        templateArray.add(template);
	      }
	    }
	    catch (Exception e) {
	      logger.log(Level.SEVERE, "Exception in getting templates associated to rule Id ::", ruleId);
	    }
	    return templateArray;
	  }

	/**
	 * Exceptions are logged and return whatever keys were already put. Rules with no criteria or
	 * actions still get empty arrays.
	 */
	public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId, String rulesRequired){
		JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
		    JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");
		    JSONObject ruleJson = new JSONObject();
		    try
		    {
		      Criteria findRule = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, 0);
		      Row ruleDataRow = ruleListDO.getRow("RuleData", findRule);
		      String ruleName = (String)ruleDataRow.get("RULENAME");
		      String userType = (String)ruleDataRow.get("USERTYPE");
		      Boolean isEnabled = (Boolean)ruleDataRow.get("ISENABLED");
		      String operationType = (String)ruleDataRow.get("FORMTYPE");
		      String eventType = ruleDataRow.get("RULETYPEID").toString();
		      Integer ruleType = (Integer)ruleDataRow.get("RULETYPE");
		      String ruleEventType = (String)eventTypes.get(eventType);
		      JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId, fromMode);
		      JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);
		      String scriptCode = (String)ruleDataRow.get("JSCODE");
		      ruleJson.put("RULENAME", ruleName);
		      ruleJson.put("USERTYPE", userType);
		      ruleJson.put("OPERATIONTYPE", operationType);
		      ruleJson.put("CRITERIAS", criteriasArray);
		      ruleJson.put("ACTIONS", actionsArray);
		      ruleJson.put("RULEID", ruleId);
		      ruleJson.put("ISENABLED", isEnabled);
		      ruleJson.put("EVENTTYPE", ruleEventType);
		      ruleJson.put("RULETYPE", ruleType);
		      ruleJson.put("MODULE", ruleDataRow.get("MODULE"));
		      // Only rules with RULETYPE 2 carry TEMPLATEIDS.
		      if (ruleType.intValue() == 2){
		    	ArrayList templateIds;
		    	// Only templateId "-1" reads templates from the supplied ruleListDO. Any other
		    	// value queries the database.
		    	if(("-1").equals(templateId)){
			        templateIds = getTemplatesAssociatedToRule(ruleListDO, ruleId);
		    	}
		        else{
		        	templateIds = getTemplatesAssociatedToRule(null, ruleId);
		        }
		        ruleJson.put("TEMPLATEIDS", templateIds);
		      }
		      // Empty or null script code is left out. In copy_rule mode the script is copied
		      // unchanged. Otherwise each double quote is escaped with a backslash, so a"b becomes
		      // a\"b.
		      if ((scriptCode == null) || (scriptCode.equals("")) || (fromMode.equals("copy_rule"))){
		        if ((scriptCode != null) && (!scriptCode.equals(""))){
		          ruleJson.put("JSCODE", scriptCode);
		        }
		      }
		      else{
		    	  ruleJson.put("JSCODE", scriptCode.replaceAll("\"", "\\\\\""));
		      }
		      Long fieldId = (Long)ruleDataRow.get("FIELDID");
		      String fieldName = null;
		      String listener = null;
		      // FIELDID and the "change" listener are set only for rules tied to a form field.
		      if (fieldId != null){
		        fieldName = formFieldJSON.get(fieldId.toString()).toString();
		        listener = "change";
		        ruleJson.put("FIELDID", fieldName);
		        ruleJson.put("LISTENER", listener);
		      }
		    }
		    catch (Exception e) {
		      logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
		      logger.log(Level.SEVERE, e.getMessage(), e);
		    }
		    return ruleJson;
	}

	/**
	 * Custom module rules need add or update permission on that module. Other modules go straight
	 * to getTemplateRules.
	 */
	public JSONObject getTemplateRulesAction(HttpServletRequest request){
		JSONObject rule = new JSONObject();
		String module = request.getParameter("module");
    	// A missing or non-numeric templateId throws here, before any permission check.
    	Long templateId = Long.parseLong(request.getParameter("templateId"));
    	String userType=request.getParameter("sdUserType");
 	    String operationType=request.getParameter("mode");
 	    String rulesRequired = "all";
 	    // Without a ruleRequired parameter, all rules are requested.
 	    if(request.getParameter("ruleRequired")!=null){//Check if required for all rules or specifically for General/Template rules.
 	    	rulesRequired=request.getParameter("ruleRequired");
    	}
		// For custom modules this stays false until the permission check passes. A failed check,
		// or an exception during it, returns the preset failure response.
		boolean permitted = !"CM".equals(module);
		try{
			if("CM".equals(module)){
				//Only users allowed to add or update records of the custom module may fetch its rules.
				rule.put("status", "failure");
				// The failure status is set before the check so that the early return below
				// carries it.
				rule.put("message", "unauthorised access");
				SDModule modules = SDModuleUtil.getModuleDetails(templateId);
				Boolean userAdd = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("post"), null, ServiceDeskUtil.getInstance().getUserId());
				Boolean userUpdate = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("put"), null,ServiceDeskUtil.getInstance().getUserId());
				if(!userAdd && !userUpdate){
					return rule;
				}
				permitted = true;
			}
			
		}catch(Exception e){
			logger.log(Level.INFO ,"Exception in getting Rules JsonObject for custom module :: {0} and template Id:: {1} and rulesRequired:: {2}" , new Object[]{module , templateId , rulesRequired});
		    logger.log(Level.SEVERE, e.getMessage(),e); 
		}
		if(!permitted){
			return rule;
		}
 	    rule = getTemplateRules(templateId, module, userType,operationType,rulesRequired);
		return rule;
	}

	/**
	 * This overload asks for template-specific rules only, while the request-based entry point
	 * defaults to all rules.
	 */
	public JSONObject getTemplateRules(Long templateId, String module, String userType,String operationType){
		return getTemplateRules(templateId, module, userType, operationType, "templateSpecific");
	}

    /**
     * Builds and updates field and form rules for templates. Lookup failures are logged and turned
     * into empty or partial results rather than thrown.
     */

	public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType, String rulesRequired) {
		JSONObject templateRules = new JSONObject();
		logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});
		try {
			// Under the SCP license, INCIDENT and SERVICE rules need the AutomationBundle module,
			// and PAGESCRIPT rules need page script to be enabled; otherwise an empty object is
			// returned.
			if (ServiceDeskUtil.isSCPLicense() && ((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") && ("INCIDENT".equals(module) || "SERVICE".equals(module))) || ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isPageScriptEnabled()))){
				return templateRules;
			}
			JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", rulesRequired);
			Iterator<String> eventTypeItr = rulesObject.keys();
			while (eventTypeItr.hasNext()) {
				String event = (String)eventTypeItr.next();
				JSONArray rulesArray = rulesObject.getJSONArray(event);
				JSONArray eventRulesArray = new JSONArray();

				for (int i = 0; i < rulesArray.length(); ++i) {
					JSONObject ruleJson = rulesArray.getJSONObject(i);
					Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
					String user = ruleJson.get("USERTYPE").toString();
					String operation = ruleJson.get("OPERATIONTYPE").toString();
					// A rule is kept only if it is enabled, its USERTYPE is the caller's or
					// "all_users", and its OPERATIONTYPE is the caller's or "all".
					if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || (operation.equals("all")))) {
						eventRulesArray.put(ruleJson);
					}
				}

				// Event types with no matching rules are left out of the result rather than mapped
				// to an empty array.
				if (eventRulesArray.length() != 0) {
					templateRules.put(event, eventRulesArray);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return templateRules;
	}

	public JSONObject getNoOfTemplateRules(Long templateId, String module) {
		JSONObject tempRules = new JSONObject();
		try {
			JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules", "all");
			
			int totalRulesCount = 0;
			// getJSONArray throws if any of the three event keys is missing; the counts are only
			// put afterwards, so the result is then an empty object.
			JSONArray onform_load_rules = rulesObject.getJSONArray("onform_load");
			JSONArray onfield_changes_rules = rulesObject.getJSONArray("onfield_change");
			JSONArray onform_submit_rules = rulesObject.getJSONArray("onform_submit");
			int onform_load_rules_count = getEnabledRulesCount(onform_load_rules);
			int onfield_change_rules_count = getEnabledRulesCount(onfield_changes_rules);
			int onform_submit_count = getEnabledRulesCount(onform_submit_rules);

			totalRulesCount = onform_load_rules_count + onfield_change_rules_count + onform_submit_count;
			tempRules.put("total_count", totalRulesCount);
			tempRules.put("on_form_load", onform_load_rules_count);
			// This key holds the onfield_change count even though its name says form change.
			tempRules.put("on_form_change", onfield_change_rules_count);
			tempRules.put("on_form_submit", onform_submit_count);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
		return tempRules;
	}

	public int getEnabledRulesCount(JSONArray setOfRules) throws Exception {
		int count = 0;
		for(int k = 0; k < setOfRules.length(); k++){
			JSONObject ruleObj = setOfRules.getJSONObject(k);
			// getBoolean throws when ISENABLED is missing or not boolean, and the caller sees that
			// exception.
			Boolean is_enabled = ruleObj.getBoolean("ISENABLED");
			if(is_enabled){
				count = count + 1;
			} 
		}
		return count;
	}

	/**
	 * Returns null when the rules object has no event types, and the first event type seen when
	 * none of them has rules.
	 */
	public String getValidEventType(Long templateId, String module) {
		String event = null;

		try {
			JSONObject rulesObject = this.getRulesObject(module, templateId.toString(), "get_rules");
			Iterator<String> eventTypeItr = rulesObject.keys();

			// first event type that has rules; falls back to the first event type seen
			String eventType;
			JSONArray rulesArray;
			do {
				if (!eventTypeItr.hasNext()) {
					return event;
				}

				eventType = (String)eventTypeItr.next();
				rulesArray = rulesObject.getJSONArray(eventType);
				if (event == null) {
					event = eventType;
				}
			} while(rulesArray.length() == 0);

			event = eventType;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting valid event type  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return event;
	}

	/**
	 * Sets ISENABLED on every RuleData row in the object and returns the rule names as a list
	 * string, e.g. "[R1, R2]". The names are returned even when the save fails and is rolled back.
	 */
	public String updateRuleStatus(DataObject rulesDO, boolean status) {
		ArrayList rules = new ArrayList();
		try {
			Iterator templatesRules = rulesDO.getRows("RuleData");

			while (templatesRules.hasNext()) {
				Row templateRuleRow = (Row) templatesRules.next();
				rules.add((String) templateRuleRow.get("RULENAME"));
				templateRuleRow.set("ISENABLED", Boolean.valueOf(status));
				rulesDO.updateRow(templateRuleRow);
			}

			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(rulesDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating rules status enable/disable", e);
		}

		return rules.toString();
	}

	/**
	 * Does nothing for an empty array. The module, the rule type and the template are read from
	 * the first id only, and the same values are used for the log entry of all ids.
	 */
	public void changeStatusRulesArray(String[] ruleIds, boolean status) {
		try {
			if (ruleIds.length > 0) {
				Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0], 0);
				String module = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
				Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds, 8);
				DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
				String rules = this.updateRuleStatus(rulesDO, status);
				String msg = "";
				Integer ruleType = (Integer)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "RULETYPE");
				// -1 marks a rule without a template; only rule type 1 is looked up in
				// RuleTemplatesMap.
				Long templateId = -1L;

				// ruleType is unboxed, so a missing RULETYPE throws and the log entry is not
				// written, although the status update has already been saved.
				if (ruleType == 1) {
					Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleIds[0], 0);
					templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
				}

				if (!status) {
					msg = "Following rule(s) successfully disabled \n";
				} else {
					msg = "Following rule(s) successfully enabled \n";
				}

				msg = msg + "Rules : " + rules;


				// Page script rules are served from a generated JS file, so it is rebuilt after
				// any status change.
				if (module.equals("PAGESCRIPT")) {
					this.constructPSJSfile();
				}

				ServiceDeskUtil.getInstance();
				ServiceDeskUtil.getInstance();
				this.populateFieldFormRuleSystemLog(module, templateId, msg, 2, 2, (String)null, (String)null, new JSONObject().put("ruleIds", ruleIds).put("operation", "update").put("enable", status));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}", new Object[]{ruleIds.toString(), status});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	/**
	 * Returns false only when reading the rule or logging fails; a failed save is rolled back and
	 * still returns true.
	 */
	public boolean updateRuleScript(Long ruleId, String jsCode) {
		Boolean result = true;
		try {
			Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
			DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
			Row ruleRow = ruleDataDO.getRow("RuleData");
			String ruleName = (String)ruleRow.get("RULENAME");
			String module = (String)ruleRow.get("MODULE");
			Integer ruleType = (Integer)ruleRow.get("RULETYPE");
			ruleRow.set("JSCODE", jsCode);
			ruleDataDO.updateRow(ruleRow);
			Long templateId = -1L;
			if (ruleType.equals(1)) {
				Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
				templateId = (Long)DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");
			}

			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().update(ruleDataDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}

			JSONObject ruleObject = new JSONObject();
			ruleObject.put("RULEID", ruleId);
			ruleObject.put("jsCode", jsCode);
			ruleObject.put("type", "SCRIPT_UPDATE");
			if (module.equals("PAGESCRIPT")) {
				this.constructPSJSfile();
			}

			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			this.populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2, 2, (String)null, ruleName, ruleObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating script of rule Id ::", ruleId);
			result = false;
		}

		return result;
	}

	public JSONObject getRuleDetailsJSON(String module, Long templateId) {
		JSONObject ruleDetailsJSON = new JSONObject();

		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			// A locale request stored in the thread-local replaces the user's bundle for action
			// titles.
			if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
				bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
			}

			JSONObject conditionOperatorObj = new JSONObject();
			conditionOperatorObj.put("isSelectable", true);
			JSONObject conditionCriteriaObj = new JSONObject();
			conditionCriteriaObj.put("isSelectable", true);
			JSONObject conditionData = new JSONObject();
			conditionData.put("operator", conditionOperatorObj);
			conditionData.put("criteria", conditionCriteriaObj);
			ruleDetailsJSON.put("conditionData", conditionData);
			JSONArray actionColumnData = new JSONArray();
			DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", (Criteria)null, "RULEACTIONTYPEID", true, -1);
			Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
			Map<String,String> actionTypeMap = new HashMap<>();
			actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
			actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
			actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
			actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
			actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
			actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
			actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
			actionTypeMap.put("add_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
			actionTypeMap.put("remove_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
			actionTypeMap.put("set_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
			actionTypeMap.put("clear_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
			actionTypeMap.put("set_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
			actionTypeMap.put("unset_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
			actionTypeMap.put("show_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
			actionTypeMap.put("hide_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
			actionTypeMap.put("show_task_action",bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
			actionTypeMap.put("hide_task_action",bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));
			actionTypeMap.put("set_checklist_action", bnd.getString("set.checklist"));
            actionTypeMap.put("unset_checklist_action", bnd.getString("unset.checklist"));
            actionTypeMap.put("show_checklist_action", bnd.getString("show.checklist"));
            actionTypeMap.put("hide_checklist_action", bnd.getString("hide.checklist"));
			Boolean addScriptAction = false;
			JSONObject ob = new JSONObject();
			ArrayList changeModuleActions = new ArrayList();
			changeModuleActions.add("enable_action");
			changeModuleActions.add("disable_action");
			changeModuleActions.add("show_action");
			changeModuleActions.add("hide_action");
			changeModuleActions.add("mandate_action");
			changeModuleActions.add("non_mandate_action");
			ArrayList cm_actions = new ArrayList(changeModuleActions);
			cm_actions.add("add_options_action");
			cm_actions.add("remove_options_action");
			cm_actions.add("set_field_action");
			cm_actions.add("clear_field_action");

			// Example: with a template, INCIDENT allows 6 + 4 + 8 = 18 actions and SERVICE 20;
			// without one (templateId -1) both allow 10, CHANGE allows 6, CM and RELEASE 10. An
			// action appears only if its row exists in RuleActionTypes, and the script action is
			// added on top.
			ArrayList incidentModuleActions = new ArrayList(changeModuleActions);
			incidentModuleActions.add("add_options_action");
			incidentModuleActions.add("remove_options_action");
			incidentModuleActions.add("set_field_action");
			incidentModuleActions.add("clear_field_action");

			// templateId is unboxed here, so a null templateId throws and the catch returns
			// whatever has been built so far.
			if (templateId != -1L) {
				incidentModuleActions.add("set_task_action");
				incidentModuleActions.add("unset_task_action");
				incidentModuleActions.add("show_task_action");
				incidentModuleActions.add("hide_task_action");
				incidentModuleActions.add("set_checklist_action");
				incidentModuleActions.add("unset_checklist_action");
                incidentModuleActions.add("show_checklist_action");
                incidentModuleActions.add("hide_checklist_action");
			}

			ArrayList serviceModuleActions = new ArrayList(incidentModuleActions);
			if (templateId != -1L) {
				serviceModuleActions.add("show_resource_action");
				serviceModuleActions.add("hide_resource_action");
			}

			// The execute_script_action row breaks out of the inner loop without any module check,
			// so the script action is offered for every module, including ones that match none of
			// the lists above, and it is added once after all other rows.
			actionLoop:
			while(true) {
				Row actionTypeRow;
				Long actionId;
				String actionType;
				JSONObject actionObj;
				while(true) {
					if (!actionTypesRow.hasNext()) {
						break actionLoop;
					}

					actionTypeRow = (Row)actionTypesRow.next();
					actionId = (Long)actionTypeRow.get("RULEACTIONTYPEID");
					actionType = (String)actionTypeRow.get("ACTIONNAME");
					actionObj = new JSONObject();
					actionObj.put("VALUE", actionType);
					actionObj.put("TITLE", actionTypeMap.get(actionType));
					if (actionType.equals("execute_script_action")) {
						break;
					}

					// Add options, remove options and set field take a two-column value editor;
					// every other action, clear field included, is a multiselect.
					if (!actionType.equals("add_options_action") && !actionType.equals("remove_options_action") && !actionType.equals("set_field_action")) {
						actionObj.put("TYPE", "multiselect");
					} else {
						actionObj.put("TYPE", "custom_fafr_two_column");
					}

					if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
						actionColumnData.put(actionObj);
					} else if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
						actionColumnData.put(actionObj);
					} else if (serviceModuleActions.contains(actionType) && module.equals("SERVICE")) {
						actionColumnData.put(actionObj);
					} else if (cm_actions.contains(actionType) && module.equals("CM")) {
						actionColumnData.put(actionObj);
					} else if (cm_actions.contains(actionType) && module.equals("RELEASE")) {
						actionColumnData.put(actionObj);
					}
				}

				// the script action is appended after all other actions
				ob.put("TYPE", "script");
				ob.put("VALUE", actionType);
				ob.put("TITLE", actionTypeMap.get(actionType));
				addScriptAction = true;
			}

			if (addScriptAction) {
				actionColumnData.put(ob);
			}

			JSONObject actionOperatorObj = new JSONObject();
			actionOperatorObj.put("isSelectable", false);
			JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);
			JSONObject actionCriteriaObj = new JSONObject();
			actionCriteriaObj.put("isSelectable", false);
			JSONObject actionData = new JSONObject();
			actionData.put("operator", actionOperatorObj);
			actionData.put("columnData", actionDataList);
			actionData.put("criteria", actionCriteriaObj);
			ruleDetailsJSON.put("actionData", actionData);
			Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
			// showToRequester is looked up only for request modules; other modules return without
			// that key.
			if (module.equals("INCIDENT") || module.equals("SERVICE")) {
				Boolean showToRequester = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
				ruleDetailsJSON.put("showToRequester", showToRequester);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return ruleDetailsJSON;
	}

	/**
	 * INCIDENT, SERVICE and PAGESCRIPT share one field map, CHANGE has its own, and any other
	 * module gets an empty map. A null module throws.
	 */
	public Map<String, String> getFieldMapForModule(String module){
		Map<String, String> fieldMap = new HashMap();
		if (!module.equals("INCIDENT") && !module.equals("SERVICE") && !module.equals("PAGESCRIPT")) {
			if (module.equals("CHANGE")) {
					fieldMap.put("INITIATORID", "INITIATOR");
					fieldMap.put("TECHNICIANID", "TECHNICIAN");
                    fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
					fieldMap.put("SITEID", "SITE");
					fieldMap.put("GROUPID", "GROUP");
					fieldMap.put("CHANGETYPEID", "CHANGETYPE");
					fieldMap.put("CATEGORYID", "CATEGORY");
					fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
					fieldMap.put("ITEMID", "ITEM");
                    fieldMap.put("IMPACTID", "IMPACT");
                    fieldMap.put("URGENCYID", "URGENCY");
                    fieldMap.put("PRIORITYID", "PRIORITY");
					fieldMap.put("RISKID", "RISK");
					fieldMap.put("WFSTAGEID", "STAGE");
					fieldMap.put("WFSTATUSID", "STATUS");
                    fieldMap.put("SERVICEID", "SERVICE");
					fieldMap.put("ASSETID", "ASSET");
					fieldMap.put("CIID", "CI");
					fieldMap.put("TITLE", "TITLE");
					fieldMap.put("REASONFORCHANGEID","REASONFORCHANGE");
                    fieldMap.put("SCHEDULEDSTARTTIME","SCHEDULEDSTARTTIME");
                    fieldMap.put("SCHEDULEDENDTIME","SCHEDULEDENDTIME");
					fieldMap.put("CREATEDTIME","CREATEDTIME");
					fieldMap.put("COMPLETEDTIME","COMPLETEDTIME");
					fieldMap.put("WORKFLOW","WORKFLOW");
					fieldMap.put("TEMPLATE","TEMPLATE");
					fieldMap.put("ISRETROSPECTIVE","ISRETROSPECTIVE");
			}
		}else {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
			fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
			fieldMap.put("PRIORITYID", "PRIORITY");
			fieldMap.put("CATEGORYID", "CATEGORY");
			fieldMap.put("URGENCYID", "URGENCY");
			fieldMap.put("IMPACTID", "IMPACT");
			fieldMap.put("STATUSID", "STATUS");
			fieldMap.put("EMAILCC", "EMAILCC");
			// For request modules TITLE maps to SUBJECT, not TITLE.
			fieldMap.put("TITLE", "SUBJECT");
			fieldMap.put("LEVELID", "LEVEL");
			fieldMap.put("GROUPID", "GROUP");
			fieldMap.put("MODEID", "MODE");
			fieldMap.put("SITEID", "SITE");
			fieldMap.put("ITEMID", "ITEM");
			fieldMap.put("SPACEID", "SPACE");
		}
		return fieldMap;
	}

	  public Map<String, String> getFieldTypeMap() {
			
			Map<String, String> fieldType = new HashMap<String, String>();
			fieldType.put("Pick List","multiselect");
		    fieldType.put("Multiple","multiselect");
		    fieldType.put("Chooser","multiselect");
		    fieldType.put("status","multiselect");
		    fieldType.put("mode","multiselect");
		    fieldType.put("level","multiselect");
		    fieldType.put("priority","multiselect");
		    fieldType.put("technician","multiselect");
		    fieldType.put("group","multiselect");
		    fieldType.put("category","multiselect");
		    fieldType.put("subCategory","multiselect");
		    fieldType.put("item","multiselect");
		    fieldType.put("site","multiselect");
		    fieldType.put("emailcc","multiselect");
		    fieldType.put("Boolean","multiselect");
		    fieldType.put("Single Line","text");
		    fieldType.put("Multi Line","textarea");
		    fieldType.put("Description","textarea");
		    fieldType.put("Subject","text");
		    fieldType.put("reason","textarea");
		    fieldType.put("Text","text");  
		    fieldType.put("Numeric Field","number");
		    fieldType.put("Numeric","number");
		    fieldType.put("Decimal","number");
		    fieldType.put("Decimal Field","number");
			fieldType.put("Date/Time Field","date");
			fieldType.put("Date/Time","date");
			fieldType.put("createddate","date");
			fieldType.put("respondeddate","date");
			fieldType.put("duebydate","date");
			fieldType.put("completeddate","date");
			fieldType.put("resolveddate","date");
			fieldType.put("frduebydate","date");
			fieldType.put("Not Editable","text");
			fieldType.put("MultiSelect","multipleselect");
			fieldType.put("CheckBox","checkbox");
			fieldType.put("RichText","textarea");
			fieldType.put("Radio","radio");
			fieldType.put("Rich Text Area","textarea");
		    return fieldType;
		}

	  public JSONObject getTemplateTaskJSON(Long templateId){
		  JSONObject tasksJson = new JSONObject();
		  try {
			DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
			if(templateTaskDO.containsTable("TaskTemplateDetails")){
				Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
		 		    		 	while(iter.hasNext()) {
		 		    		 		Row taskRow = (Row)iter.next();
		 			 		 		Long taskId = ((Long)taskRow.get("TEMPLATEID"));	
		 			 		 		String taskTitle = ((String)taskRow.get("TITLE"));	
		 			 		 		tasksJson.put(taskId.toString(), taskTitle);
			 			 	}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		  return tasksJson;
	  }

	  public JSONObject getResourceAllowedValues(JSONArray options, boolean isManualOptions) {
			JSONObject allowedOptions = new JSONObject();
			try {
				int len = options.length();
				for(int i=0;i<len;i++) {
					JSONObject option = options.getJSONObject(i);
					String key = option.get("id").toString();
					JSONObject newOption = new JSONObject();
					newOption.put("value", option.get("name"));
					if(option.has("translated_name")) {
						newOption.put("translated_name", option.get("translated_name"));
					}
					if(option.has("cost")) {
						newOption.put("cost", option.get("cost"));
					}
					if(option.has("images")) {
						newOption.put("images", option.getJSONArray("images"));
					}
					if(option.getString("id")!=null) {
						newOption.put("id",option.getString("id"));
					}
					newOption.put("sort_index", i+1);//added sort index
					allowedOptions.put(key, newOption);
				}
			}
			catch(Exception ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
			
			return allowedOptions;
		}

	  public JSONArray getResourceAllowedValuesAsArray(JSONArray options, boolean isManualOptions, JSONArray allowedOptions) {
			int len = options.length();
			for (int i = 0; i < len; i++) {
				JSONObject option = options.getJSONObject(i);
					String key = isManualOptions ? option.get("name").toString() : option.get("id").toString();
					JSONObject newOption = new JSONObject();
					newOption.put("value", option.get("name"));
					if (option.has("translated_name")) {
						newOption.put("translated_name", option.get("translated_name"));
					}
					if (option.has("cost")) {
						newOption.put("cost", option.get("cost"));
					}
					if (option.has("images")) {
						newOption.put("images", option.getJSONArray("images"));
					}
					if (option.getString("id") != null) {
						newOption.put("id", option.getString("id"));
					}
					newOption.put("sort_index", i+1);// added sort index
					
					allowedOptions.put(newOption);
				}
			return allowedOptions;
		}

	  public JSONObject getResourcesJsonAction(HttpServletRequest request) {
          JSONObject resourceJson = new JSONObject();
          try {
              String woIDstr = request.getParameter("woID");
              String requiredFormat = request.getParameter("requiredFormat");
              boolean isArrayFormat = (requiredFormat!=null && "array".equalsIgnoreCase(requiredFormat));
                if(woIDstr!=null){
                	Long woID  = Long.parseLong(woIDstr);
    		         Boolean isUserAllowedForAccess  = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                    if(!isUserAllowedForAccess) {
                    	resourceJson.put("status", "failure");
                    	SDResourceBundle bnd = new SDResourceBundle(request);
                    	resourceJson.put("message",bnd.getString("sdp.common.noprivilege"));
                    }
                    else {
                    	Long templateID = getInstance().getTemplateForWorkOrder(woID.toString());
                    	resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat);
                    	 
                     }
                }
                else if(request.getParameter("templateId") != null){
                	Long templateID  = Long.parseLong(request.getParameter("templateId"));
                	resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat);
                }
                else{
                	resourceJson.put("status", "failure");
                	resourceJson.put("message", "woID is missing");
                }
          }
          catch(Exception ex){
              logger.log(Level.SEVERE, ex.getMessage(), ex);
          }
          return resourceJson;
      }

	 public JSONObject getTemplateResourcesJSON(Long templateId) { 
		 return getTemplateResourcesJSON(templateId, false);
	 }

public JSONObject getTemplateResourcesJSON(Long templateId, boolean optionsAsArray) {
		  JSONObject resourceJson = new JSONObject();
		  try {
			  ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
			  Long userId = ServiceDeskUtil.getInstance().getUserId();
			  SDResourceBundle bnd = new SDResourceBundle(userId);
			  if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
                	 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			  }
		       SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
		       Join resTemplate =new Join("CatalogResource","ResourceTemplateMapping",new String[]{"UID"},new String[]{"RESOURCEID"},1);
		        sql.addJoin(resTemplate); 
		        Criteria crit =new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"),templateId,0);
		        Criteria inactiveAsscnCrit =new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"),false,0);
		        Criteria inactiveResCrit =new Criteria(Column.getColumn("CatalogResource", "ISDELETED"),false,0);
		        sql.setCriteria(crit.and(inactiveAsscnCrit).and(inactiveResCrit));
		        sql.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
		        sql.addSelectColumn(Column.getColumn("CatalogResource", "TITLE"));
		 		sql.addSelectColumn(Column.getColumn("CatalogResource", "FIXED"));//NO I18N
		        DataObject crDO = DataAccessUtil.getInstance().get(sql);
		        if(crDO.containsTable("CatalogResource")) {
		        	boolean isImageEnableForAnyQstn = false;
		        	Iterator iter = crDO.getRows("CatalogResource");
			 		while(iter.hasNext()) {
			 			Row resRow = (Row)iter.next();
				 		Long resourceId = ((Long)resRow.get("UID"));	
				 		String resourceTitle = ((String)resRow.get("TITLE"));	
				 		Boolean fixed = (Boolean) resRow.get("FIXED");
				 		if(!fixed) {
				 			SelectQuery sql2 = new SelectQueryImpl(Table.getTable("Resource_Question"));
							sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
							sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
							sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
							Join questionjoin = new Join("Resource_Question", "ColumnAliases",new String[] { "QUESTIONID" }, new String[] { "COLUMNALIASESID" }, 1);
							sql2.addJoin(questionjoin);
							Criteria cri = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0);
							cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
							cri = cri.and(new Criteria(Column.getColumn("ColumnAliases","STATUS"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), 0));
							sql2.setCriteria(cri);
							DataObject qDO = DataAccessUtil.getInstance().get(sql2);
							Iterator qiter = qDO.getRows("Resource_Question");
							while(qiter.hasNext()) {
								Row qR = (Row) qiter.next();
								Long qid = ((Long)qR.get("QUESTIONID"));
								JSONObject question = sCatalogUtil.getQuestionDetails(qid, true);
								isImageEnableForAnyQstn = isImageEnableForAnyQstn || question.optBoolean("hasImages",false);
								String questionTitle = question.get("question").toString();
								String answerType = question.get("answerType").toString();
								String questionType = "multiselect";
								if (answerType.matches("Single Line")) {
									questionType = "text";
								}
								else if(answerType.matches("Radio")) {
									questionType = "radio";
								}
								else if (answerType.equals("CheckBox")) {
									questionType = "multicheckbox";
								}
								JSONArray options = question.getJSONArray("options");
								JSONObject allowedValues = null;
								JSONArray allowedValuesArray = null;
								
								if(optionsAsArray) {
									allowedValuesArray = new JSONArray();
									if(options.length()!=0) {
										allowedValuesArray.put(new JSONObject().put("id", "0").put("name",bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));//NO I18N
									}
									allowedValuesArray = getResourceAllowedValuesAsArray(options,"0".equals(question.get("referenceBy").toString()), allowedValuesArray);
								}
								else {
									allowedValues = getResourceAllowedValues(options,"0".equals(question.get("referenceBy").toString()));
									if(options.length()!=0) {
										allowedValues.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));//NO I18N
									}
								}
								String resourceQuestionId = question.optString("fieldName");
								JSONObject updatedResource = new JSONObject();
								updatedResource.put("VALUE", resourceQuestionId);
								updatedResource.put("TITLE", questionTitle);
								updatedResource.put("TYPE", questionType);
								updatedResource.put("CATEGORY", resourceTitle);
								updatedResource.put("ResourceID", "RES_"+resourceId);
								updatedResource.put("AllowedValues", optionsAsArray ? allowedValuesArray : allowedValues);
								resourceJson.put(resourceQuestionId, updatedResource);
							}
				 		}
				 	}
			 		if(isImageEnableForAnyQstn && !resourceJson.isEmpty()) {
			 			String imageToken = InlineImageUtil.getInstance().getImageToken("request", null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext());
			 			resourceJson.put("IMAGE_TOKEN", imageToken);
			 		}
		        }
		  }
		  catch(Exception ex) {
			  logger.log(Level.SEVERE, ex.getMessage(), ex);
		  }
		  return resourceJson;
	  }

	 public JSONObject getApproverAllowedValues()
	 {
		 JSONObject allowedValues=new JSONObject();
		 JSONObject rallowedValues=new JSONObject();
		 JSONObject allowedValuesObject=new JSONObject();
		 try{
			 Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
			 Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
			 for(Map.Entry<String, HashMap> entry : entrySet){
				 JSONObject approverDetails = new JSONObject();
				 String apprverId             = (String) entry.getKey();
				 HashMap apprverDetails       = (HashMap) entry.getValue();
				 String apprverName           = (String) apprverDetails.get("NAME");
				 approverDetails.put("name", apprverName);
				 String details               = (String) apprverDetails.get("EMAIL");
				 approverDetails.put("info", details);
				 allowedValues.put(apprverId, approverDetails);
				 rallowedValues.put(entry.getValue().get("NAME").toString(), apprverId);
			}
			 allowedValuesObject.put("allowedValues",allowedValues);
			 allowedValuesObject.put("rallowedValues", rallowedValues);
		 }catch (Exception e) {
			 logger.log(Level.SEVERE, e.getMessage(), e);
		}
		 return allowedValuesObject;
	 }

	 public void getApprovalDetails(JSONObject fieldObject ,JSONObject reversefieldObject){
		 JSONObject allowedValuesAppr=new JSONObject();
		 try{
			 ApprovalUtil appUtil=ApprovalUtil.getInstance();
			 HashMap statusMap=ApprovalUtil.getApprStatusMap();
			 
			 Long userId = ServiceDeskUtil.getInstance().getUserId();
			 SDResourceBundle bnd = new SDResourceBundle(userId);
			 if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
                	 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			  }
			 
			 Set<Map.Entry<Long, String>> entrySet=statusMap.entrySet();
			 for(Map.Entry<Long , String> entry : entrySet){
				 allowedValuesAppr.put(entry.getKey().toString(), entry.getValue());
			 }
			 ArrayList<String> title = new ArrayList<String>();
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
			 

			 ArrayList<String> approval=new ArrayList<String>();
			 approval.add("APPROVALSTATUS");

			 Iterator itrApproval=approval.iterator();
			 Iterator itrTitle = title.iterator();
			 String category =bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
			 while(itrApproval.hasNext()){
				 JSONObject obj=new JSONObject();
				 String value =(String) itrApproval.next();
				 String tit = (String) itrTitle.next();
				 if(value == "APPROVALSTATUS"){
					 obj.put("AllowedValues",allowedValuesAppr);
					 obj.put("TYPE","multiselect");
				 }
				 obj.put("VALUE", value);
				 obj.put("TITLE", tit);
				 obj.put("CATEGORY", category);
				 fieldObject.put(value, obj);
				 reversefieldObject.put(value, obj);
			 }
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Approval Details" , e);
		 }
	 }

	 public JSONObject getRequesterDetails(JSONObject reversefieldObject ,String module){
		 JSONObject allowedValues=new JSONObject();
		 JSONObject requesterDetails = new JSONObject();
		 try{
        	Long userId = ServiceDeskUtil.getInstance().getUserId();
        	SDResourceBundle bnd = new SDResourceBundle(userId);
        	if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
               	 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
        	}
        	
			ArrayList<String> requester = new ArrayList<String>();
			requester.add("REQUESTER");
				requester.add("REQUESTER.JOBTITLE");
			 if(!ServiceDeskUtil.isSCPLicense()) {
				 requester.add("REQUESTER.DEPARTMENT");
			 }
			requester.add("REQUESTER.EMAILID");
			
			if(!ServiceDeskUtil.isMSPOrSCP()||ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {	
			requester.add("REQUESTER.ASSETS");
			}
			ArrayList<String> title = new ArrayList<String>();
			title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
					title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
				
			 if(!ServiceDeskUtil.isSCPLicense()) {
				 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
			 }
			title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
			
			if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {	
			title.add(bnd.getString("sdp.helpdesk.common.cis"));
			}
			String category = bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
			Boolean showOBOUserField=false;
			try{
				String showOBO = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
				showOBOUserField = Boolean.valueOf(showOBO);
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Exception in getting showOBO inside Field Form Rules Action -->> Requester Details", e);
			}
			
			if(showOBOUserField){
				requester.add("REQUESTER.OBO");
				title.add(bnd.getString("sdp.request.view.details.onbehalfof"));
			}
			Iterator itrValue=requester.iterator();
			Iterator itrTitle=title.iterator();
			while(itrValue.hasNext()){
				JSONObject obj = new JSONObject();
				String value =(String) itrValue.next();
				String tit = (String) itrTitle.next();
				obj.put("VALUE", value);
				obj.put("TITLE", tit);
				obj.put("TYPE", "text");
				obj.put("AllowedValues", allowedValues);
				obj.put("CATEGORY", category);
				if(value.equals("REQUESTER") || value.equals("REQUESTER.OBO")){
					obj.put("TYPE", "text_notEmpty");
				}
				requesterDetails.put(value, obj);
				reversefieldObject.put(value, obj);
			}
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Requester Details" , e);
		 }
		 return requesterDetails;
	 }

	 public JSONObject getLoginDetails(JSONObject reversefieldObject){
		 JSONObject allowedValues = new JSONObject();
		 JSONObject loginDetails = new JSONObject();
		 try{
			 JSONObject rolesList = getRoleList();
			 Long userId = ServiceDeskUtil.getInstance().getUserId();
			 SDResourceBundle bnd = new SDResourceBundle(userId);
			 if(SDPThreadLocal.get()!=null &&  SDPThreadLocal.get().containsKey("locale")){
                 bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
			 }
			ArrayList<String>  loginValue=new ArrayList<String>();
			loginValue.add("LOGGEDIN_USERID");
			loginValue.add("USERNAME");
			loginValue.add("LOGINNAME");
			loginValue.add("ROLES");

			 ArrayList<String> title = new ArrayList<String>();
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName"));
			 title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
			 title.add(bnd.getString("common.roles"));
				
				String category = bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
				
				 Iterator itrVal=loginValue.iterator();
				 Iterator itrTit=title.iterator();
				 while(itrVal.hasNext()){
					 String value = (String) itrVal.next();
					 String tit = (String) itrTit.next();
					 JSONObject obj = new JSONObject();
					 obj.put("VALUE", value);
					 obj.put("TITLE",tit);
					if(value.equals("ROLES")){
						obj.put("TYPE","multiselect_notEmpty");
						obj.put("AllowedValues", rolesList);
					}
					else if(value.equals("LOGGEDIN_USERID")){
						obj.put("TYPE", "number_notEmpty");
						obj.put("AllowedValues",allowedValues);
					}
					else{
						obj.put("TYPE", "text_notEmpty");
						obj.put("AllowedValues", allowedValues);
					}
					obj.put("CATEGORY", category); 
					loginDetails.put(value,obj);
					reversefieldObject.put(value, obj);
				 }
		 }
		 catch(Exception e){
			 logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> login Details",e);
		 }
		 return loginDetails;
	 
	 }

    /**
     * Builds the field and template lists used by field-and-form rules for request, service, change
     * and related modules.
     */

    public JSONObject getFieldJsonAction(HttpServletRequest request){
        JSONObject fieldJson = new JSONObject();
        // A missing or non-numeric templateId throws here, outside the try, and reaches the
        // caller.
        Long templateId =Long.parseLong(request.getParameter("templateId"));
        String module =request.getParameter("module");
        try{
           // getJSONObject throws when REVFIELDOBJECT is absent. The catch then returns the empty
           // object built above.
           fieldJson = getFieldJSON(module,templateId,request).getJSONObject("REVFIELDOBJECT");                
        }catch(Exception e){
            logger.log(Level.SEVERE , e.getMessage(),e);
        }
        return fieldJson;
    }

    public JSONObject getFieldJSON(String module, Long templateId,HttpServletRequest request){
        return getFieldJSON(module,templateId,request,Boolean.FALSE);
    }

    /**
     * Returns LOGINDETAILS, REQUESTERDETAILS (not for CM), FIELDOBJECT (field name to type, title
     * and allowed values) and REVFIELDOBJECT (the same fields with allowed values keyed by display
     * name). Any exception is logged and whatever was built so far is returned.
     */
    public JSONObject getFieldJSON(String module, Long templateId,HttpServletRequest request,boolean fromFAFR){    
        JSONObject resultFieldObject = new JSONObject();
        JSONObject fieldObject = new JSONObject(); 
        JSONObject reversefieldObject = new JSONObject(); 
        Map<String,String> fieldType = getFieldTypeMap();
        Map<String,String> fieldMap = getFieldMapForModule(module);
        List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();
        boolean isArrayFormat = false;
        try{
            // These helpers write into reversefieldObject and fieldObject. The field loop later
            // writes into the same objects by field name, so a field with a matching name replaces
            // their entry.
            JSONObject loginJson = getLoginDetails(reversefieldObject); 
            JSONObject requesterJson = getRequesterDetails(reversefieldObject, module); 
            getApprovalDetails(fieldObject,reversefieldObject);
            resultFieldObject.put("LOGINDETAILS",loginJson);
            if(!module.equals("CM")){
                resultFieldObject.put("REQUESTERDETAILS",requesterJson);
            }
            Long userId = null;
            // userId is only used for CHANGE. Without a request it comes from ServiceDeskUtil.
            if(request != null){
               userId = (Long)request.getSession().getAttribute("userID");
            }else{
               userId = ServiceDeskUtil.getInstance().getUserId();
            }
            if(request != null){
                String requiredFormat = request.getParameter("requiredFormat");
                if(requiredFormat != null && "array".equalsIgnoreCase(requiredFormat)){
                    isArrayFormat = true;
                }
            }
            SDResourceBundle bnd = new SDResourceBundle(request);
            // A "locale" entry in SDPThreadLocal replaces the request's bundle. The value must be
            // an HttpServletRequest.
            if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")){
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            ArrayList fieldDetails = null;
            Boolean revertWFStatusCutDown = false;
            if(module.equals("INCIDENT") || module.equals("PAGESCRIPT")){
                fieldDetails = getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false,fromFAFR);
                revertWFStatusCutDown = true;
            } else if(module.equals("SERVICE")){
                fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false,fromFAFR);
                revertWFStatusCutDown = true;
            } else if(module.equals("CHANGE")){
                fieldDetails = ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId,userId);
            } else if(module.equals("CM")){
                fieldDetails = new ArrayList();
            } else if(module.equals("RELEASE")){
                fieldDetails = new ArrayList();
            }
            
            // Restrict the status allowed values to the states of the template's workflow
            if(revertWFStatusCutDown && fieldDetails != null && request != null){
                Long wfID = RequestFlowBuilderUtil.getInstance().getWorkFlowIDFromTemplate(templateId);
                if(wfID != null){ 
                ArrayList<Long> wfNodes = RequestFlowBuilderUtil.getInstance().getAllStateIds(EntityBeanObject.getNewBeanObject(Entity.getByName("request")), wfID);
                if(wfNodes != null && !wfNodes.isEmpty()){
                  for(int i = 0; i<fieldDetails.size(); i++) {
                    FieldDetail fieldDetail = (FieldDetail)fieldDetails.get(i);
                    if(fieldDetail.getName().equals("STATUSID")) {
                        Hashtable allowedValues = woUtil.statusDefinitionFGA(request,HdServiceDeskUtil.getInstance().getStatusID("Open"));
                        // Trimming the key set removes those status entries from the Hashtable
                        // itself. Only statuses whose ids are states of the template's workflow
                        // stay. A match needs the Hashtable keys to be Long, like the workflow
                        // node ids.
                        allowedValues.keySet().retainAll(wfNodes); 
                        fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedValues)); 
                        break;
                      }
                   }
                  }
                }
            }

            JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();

            JSONObject subCategoryJSON = new JSONObject();
            JSONObject itemAllowedValues = new JSONObject();
            JSONObject SubCategoryJSONOld = new JSONObject();
            JSONObject ItemAllowedValuesOld = new JSONObject();

            // Each CSI entry is read as [name, {serviceKey: [name, {itemKey: [name, ...]}]}].
            // Labels chain child to parent: item "Laptop" under service "Hardware" in category
            // "Desktop" becomes "Laptop>>Hardware>>Desktop". The *Old maps keep the bare names.
            // Keys are merged across categories, so a key repeated in another category keeps the
            // last label.
            Iterator<String> keys = CSI.keys();
            while(keys.hasNext()) {
                String categorykey = keys.next();
                JSONArray category = CSI.getJSONArray(categorykey);
                JSONObject serviceObject = category.getJSONObject(1);

                String categoryVal = category.get(0).toString();
                Iterator<String> servicekeys = serviceObject.keys();
                while(servicekeys.hasNext()){
                    String servicekey = servicekeys.next();
                    JSONArray service = serviceObject.getJSONArray(servicekey);
                    String serviceVal = service.get(0).toString();
                    SubCategoryJSONOld.put(servicekey, serviceVal);
                    serviceVal = serviceVal+ ">>" + categoryVal;
                    subCategoryJSON.put(servicekey,serviceVal);
                    JSONObject itemObject = service.getJSONObject(1);
                    Iterator<String> itemkeys = itemObject.keys();
                    while(itemkeys.hasNext()){
                        String itemkey = itemkeys.next();
                        JSONArray item = itemObject.getJSONArray(itemkey);
                        String itemVal = item.get(0).toString();
                        ItemAllowedValuesOld.put(itemkey, itemVal);
                        itemVal = itemVal+ ">>" + serviceVal;
                        itemAllowedValues.put(itemkey, itemVal);
                    }
                }

            }

            JSONObject changeStatusJSONOrig = new JSONObject();
            Iterator fdIter = fieldDetails.iterator();
            while(fdIter.hasNext()){
                JSONObject fieldJSON = new JSONObject();
                JSONObject allowedValuesObj = new JSONObject();
                ArrayList<JSONObject> allowedValuesArray = new ArrayList<JSONObject>();
                JSONArray sortedKeyArr = new JSONArray(); //Keys of the additional field's allowed values, in their order
                JSONObject reversefieldJSON = new JSONObject();
                JSONObject reverseAllowedValues = new JSONObject();                                          
                FieldDetail fd = (FieldDetail)fdIter.next();
                Boolean isUDF = fd.getIsUDF();
                String href = fd.getHrefURL();
                String viewId =fd.getName();  
                String title = fd.getDisplayName();                
                // Depends only on the request, so every field gets the same value: true for
                // FieldFormRule URIs or action=getFieldJson.
                Boolean isFAFR = request != null && ((request.getRequestURI() != null && request.getRequestURI().contains("FieldFormRule")) || "getFieldJson".equalsIgnoreCase(request.getParameter("action")));//NO I18N
                // Reads as (reference field and not FAFR) or (CHANGE and an unwanted change
                // field).
                if(fd.getIsReferField() && !isFAFR || ((module.equals("CHANGE")) && (unwantedChangeFields.contains(viewId)))){//Reference fields are only shown for FAFR, not for request form
                    continue;
                }
                // From here on every check uses the mapped name, not the FieldDetail name.
                if(fieldMap.containsKey(viewId)){
                    viewId = fieldMap.get(viewId);
                }
                String fieldtype;
                // Additional fields use their own type. System fields prefer the major type, and
                // the overrides apply only when a major type exists. The result is then normalised
                // through getFieldTypeMap.
                if(isUDF){
                   fieldtype = fd.getType();
                }else{
                    fieldtype = fd.getMajorType();
                    if(fieldtype == null){
                       fieldtype = fd.getType();
                    }else if(viewId.equals("ASSET") && module.equals("CHANGE")){
                       fieldtype = "MultiSelect";
                    }else if(viewId.equals("COMPLETEDTIME")){
                       fieldtype = "date";
                    }else if(viewId.equals("SERVICE")&& module.equals("CHANGE")){
                       fieldtype = "MultiSelect";
                    }else if(viewId.equals("CI")&& module.equals("CHANGE")){
                       fieldtype = "MultiSelect";
                    }
                }
                if(fieldType.containsKey(fieldtype)){
                    fieldtype = fieldType.get(fieldtype);
                }

                // Only system field titles are resource keys. A missing key keeps the raw title.
                if(!isUDF){
                    try{
                        title = bnd.getString(title);
                    }
                    catch(MissingResourceException ex){
                        logger.log(Level.FINE, "field title not i18n-ed");
                    }
                        
                }
                if(fd.getAllowedValues()!=null && fd.getAllowedValues().size()>0){
                        Iterator iter =  fd.getAllowedValues().iterator();
                    if("SITE".equals(viewId)&&("INCIDENT".equals(module) || "SERVICE".equals(module))){

                        // The thread-local flags are set only for request-form calls and are
                        // cleared once the site list is loaded.
                        if(request != null && !isFAFR){
                            APIContext.getThreadLocal().put("isFromRequestForm", true);
                            APIContext.getThreadLocal().put("ignore_operation", true);
                        }

                        Map sites = getSitesToLoadAllowedValues(request);
                        iter = HdServiceDeskUtil.getAsArrayList(sites).iterator();

                        APIContext.getThreadLocal().remove("isFromRequestForm");
                        APIContext.getThreadLocal().remove("ignore_operation");
                    }
                    String val,key;
                    while(iter.hasNext()){
                       // Additional field values are display strings. Their key is the list value
                       // id, except in CHANGE, where the text itself is the key. sorted_order and
                       // the array format from this loop are filled only for additional fields.
                       if(isUDF){
                            val = iter.next().toString();
                            if(module.equals("CHANGE")){
                                key = val;
                            }else{
                                key = ((Long)fd.getListValues().get(val)).toString();
                            }
                            if(isArrayFormat){
                              JSONObject tempObj = new JSONObject();
                              tempObj.put("id", key);
                              tempObj.put("name", val);
                              allowedValuesArray.add(tempObj);
                            }
                            sortedKeyArr.put(key);
                        }else{
                          CommonListForm f =(CommonListForm) iter.next();
                          key = f.getId();
                          val = f.getName();               
                        }
                        allowedValuesObj.put(key,val);
                        // Keyed by display name, so when two values share a name the later id
                        // wins.
                        reverseAllowedValues.put(val,key);
                    }
                    // The five kept values are taken from reverseAllowedValues, which is keyed by
                    // display name. Values that share a name have already collapsed to one. The
                    // order follows JSONObject key iteration, not the source list. The reverse map
                    // still holds every value.
                    if(viewId.equals("GROUP") || viewId.equals("SITE")){ //To send only the 1st 5 group or site values as part of the JSON
                        allowedValuesObj =  new JSONObject();
                        Iterator<String> allowedKeys = reverseAllowedValues.keys();
                        for(int i=0; allowedKeys.hasNext() && i<5 ; i++){
                            String value = allowedKeys.next();
                            allowedValuesObj.put(reverseAllowedValues.get(value).toString(),value);   
                        }
                    }
                }
                if(viewId.equals("APPROVERS")){
                    fieldtype = "multipleselect";
                    JSONObject approversAllowedValues = new JSONObject();
                    approversAllowedValues = getApproverAllowedValues();
                    allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
                    reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
                }
                if(viewId.equals("SPACE")){
                    fieldtype = "multipleselect";
                }
                // SUBCATEGORY and ITEM use the chained CSI labels. GROUP and TECHNICIAN get no
                // reverse allowed values.
                if(viewId.equals("SUBCATEGORY")){
                    allowedValuesObj = subCategoryJSON;
                    fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                }
                else if(viewId.equals("ITEM")){
                    allowedValuesObj = itemAllowedValues;
                    fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                }
                else if(viewId.equals("GROUP")||viewId.equals("TECHNICIAN")){
                }
                else{
                    reversefieldJSON.put("AllowedValues",reverseAllowedValues);
                }
                if(module.equals("CHANGE") && viewId.equals("STATUS")){
                    fieldJSON.put("ALLOWEDVALUESOLD",changeStatusJSONOrig);
                }
                reversefieldJSON.put("TITLE",title);
                // Applied before both TYPE entries, so INCIDENT and SERVICE date fields show as
                // datetime in both outputs.
                fieldtype = ((("date".equalsIgnoreCase(fieldtype))&&(("INCIDENT".equals(module) || "SERVICE".equals(module)))) ? "datetime" : fieldtype );
                reversefieldJSON.put("TYPE", fieldtype);
                if(isArrayFormat){
                    if(!isUDF){
                        // For GROUP and SITE this converts the five-value subset.
                        allowedValuesArray = getArrayFromObject(allowedValuesObj);
                    }
                   fieldJSON.put("AllowedValues", allowedValuesArray);               
                }else{
                   fieldJSON.put("AllowedValues", allowedValuesObj);
                }
                fieldJSON.put("sorted_order",sortedKeyArr);
	        ArrayList fieldsList = new ArrayList();
	        fieldsList.add("REQUESTERDETAILS");
                fieldsList.add("REQUESTER_NAME");
	        fieldsList.add("EDITORID");
	        fieldsList.add("COMPLETEDDATE");
	        fieldsList.add("RESOLVEDDATE");
	        fieldsList.add("RESPONDEDDATE");
	        fieldsList.add("FR_DUETIME");
	        if(module.equals("PAGESCRIPT")){
	            fieldsList.add("ATTACHMENT");
	        }
	        // With no template (-1) the resolution field is excluded as well.
	        if(templateId==-1){
	            fieldsList.add("RESOLUTION");
	        }
	        Collections.sort(fieldsList);
                // A field is listed only when no template is given or the field has a position on
                // the template, and when it is not in the excluded list.
                if(templateId == -1 || fd.getPosition() != -1){
                  if(!fieldsList.contains(viewId)){
                    ArrayList systemFields = new ArrayList();
                    systemFields.add("STATUS");
                    systemFields.add("GROUP");
                    systemFields.add("SITE");
                    // Compared after type normalisation and case-sensitively. STATUS, GROUP and
                    // SITE never get the "not specified" option.
                    if((fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)){
                       // The "0" option is added after AllowedValues was stored. In object format
                       // the stored JSONObject is this same instance, so it picks up the entry. In
                       // array format org.json copies a collection into a new JSONArray on put, so
                       // the list is stored again below.
                       allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                       JSONObject notSepcifiedObject = new JSONObject(); 
                       notSepcifiedObject.put("id","0");
                       notSepcifiedObject.put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                       allowedValuesArray.add(0,notSepcifiedObject);
                       if(isArrayFormat){
                       fieldJSON.put("AllowedValues", allowedValuesArray);  
                       }
                    }
                    fieldJSON.put("TITLE",title);
                    fieldJSON.put("IsUDF",isUDF);
                    fieldJSON.put("TYPE", fieldtype);
                    fieldJSON.put("VALUE", viewId);
                    fieldJSON.put("HREF", href);
                    if(isUDF){
                      fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
                    }else{
                      fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
                    }
                    // Keyed by the mapped name, so a later field with the same mapped name
                    // replaces an earlier one.
                    fieldObject.put(viewId, fieldJSON);
                    reversefieldObject.put(viewId, reversefieldJSON);
                    }
                }
                // Both keys are written only inside the loop. When fieldDetails is empty (CM and
                // RELEASE always give an empty list), neither key is set, and getFieldJsonAction
                // then falls back to an empty object.
                resultFieldObject.put("FIELDOBJECT", fieldObject);
                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);

                }
            }catch(Exception e){
             logger.log(Level.INFO , "Exception in getting fields JSON  for template Id ::{0} of module :: {1}",new Object[]{templateId,module});
             logger.log(Level.SEVERE , e.getMessage(),e);
            }
        return resultFieldObject;
    }

    /**
     * Groups templates for a picker. SERVICE gives one category per active service, even a service
     * with no templates. INCIDENT gives one "Incident Templates" category. CHANGE gives one
     * category with no name, excluding templateid. Other modules give an empty array.
     */
    public JSONArray getAllTemplatesOfModule(String module, String templateid){
        JSONArray templates = new JSONArray();
        try{
        if(module.equals("SERVICE") || module.equals("INCIDENT")){
                boolean isCatalog = false;
                if(module.equals("SERVICE")){
                    isCatalog = true;
                    
                }
                ServiceDeskUtil.getInstance().getUserId();
                // Only used by the INCIDENT branch. The SERVICE branch builds its own criteria per
                // service.
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL);
                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                // Fails on a non-numeric template id
                new Long(templateid);
                if(isCatalog){
                   DataObject dob= ServiceCatalogUtil.getInstance().getActiveServicesDO();
                   Iterator rowIter = dob.getRows("ServiceDefinition");
                   while(rowIter.hasNext()){
                       Row serviceRow = (Row) rowIter.next();
                       Long serviceId =(Long) serviceRow.get("SERVICEID");
                       String serviceName = (String)serviceRow.get("NAME");
                       JSONArray serviceTemplates = new JSONArray();
                       Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceId,QueryConstants.EQUAL);
                       Criteria getServiceTemplatesCrit =new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),(Object)Boolean.TRUE,QueryConstants.EQUAL);
                       Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                       serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                       Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List",serviceCategoryCrit);
                       while(templateRowItr.hasNext()){
                          Row templateRow = (Row)templateRowItr.next();
                          Long templateId = (Long)templateRow.get("TEMPLATEID");
                          String templateName = (String)templateRow.get("TEMPLATENAME");
                          // Matched by exact name, so a renamed default item is listed.
                          if(!templateName.equals("Default Service Item")){
                              serviceTemplates.put(new JSONObject().put("VALUE",templateId).put("TITLE",templateName));
                              }
                       }
                       JSONObject serviceCategory =new JSONObject();
                       serviceCategory.put("CATEGORY", serviceName);
                       serviceCategory.put("TEMPLATES", serviceTemplates);
                       templates.put(serviceCategory);
                   }
                }else{  
                    JSONArray incidentTemplates = new JSONArray();
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL);
                    Criteria crt = crit.and(templateCriteria);
                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while(ruleFieldTemplates.hasNext() ){
                       Row templateRow = (Row)ruleFieldTemplates.next();
                       Long templateId = (Long)templateRow.get("TEMPLATEID");
                       String templateName = (String)templateRow.get("TEMPLATENAME");
                       if(!templateName.equals("Default Service Item")){
                        incidentTemplates.put(new JSONObject().put("VALUE",templateId).put("TITLE",templateName));
                        }
                    }
                    JSONObject templatesCategory =new JSONObject();
                    templatesCategory.put("CATEGORY", "Incident Templates");
                    templatesCategory.put("TEMPLATES", incidentTemplates);  
                    templates.put(templatesCategory);
                } 
            }else if(module.equals("CHANGE")){
                 // A non-numeric templateid throws and yields an empty array. Exclusion relies on
                 // Long.equals, so the map keys must be Long.
                 Long tempId = new Long(templateid);
                 JSONArray changeTemplates = new JSONArray();
                 ReadOnlyMap<Long,String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();
                 for(Object templateId:changeTemplatesMap.keySet()){
                     if(!templateId.equals(tempId)){
                         String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                         changeTemplates.put(new JSONObject().put("VALUE",templateId).put("TITLE",templateName));
                     }
                 }
                JSONObject templatesCategory =new JSONObject();
                templatesCategory.put("TEMPLATES", changeTemplates);
                templates.put(templatesCategory);
            }

        }catch(Exception e){
            logger.log(Level.INFO , "Exception in getting templates list  for  module :: {0}",module);
            logger.log(Level.SEVERE , e.getMessage(),e);
        }
          
      return templates;
    }      

       /**
        * Only SERVICE and INCIDENT are handled. Any other module gives an empty array. Inactive
        * templates are those with ISDELETED true.
        */
       public JSONArray getInactiveTemplatesOfModule(String module){
                JSONArray inactiveTemplates = new JSONArray();
                try{
                    if(module.equals("SERVICE") || module.equals("INCIDENT")){
                                boolean isCatalog = false;
                                if(module.equals("SERVICE")){
                                    isCatalog = true;
                                }
                                ServiceDeskUtil.getInstance().getUserId();
                                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),isCatalog,0);
                                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                                // Catalog templates are collected service by service, and only
                                // under services returned as active. The template named Default
                                // Service Item is always left out.
                                if(isCatalog){
                                     DataObject dob = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                                     java.util.Iterator rowIter = dob.getRows("ServiceDefinition");
                                     while(rowIter.hasNext()){
                                        Row serviceRow = (Row) rowIter.next();
                                        Long serviceId =(Long)serviceRow.get("SERVICEID");
                                        String serviceName =(String)serviceRow.get("NAME");
                                        JSONArray templates = new JSONArray();
                                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),serviceId,0);
                                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.TRUE,0);
                                         Criteria crit=new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0);
                                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);
                                        java.util.Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                                        while(templateRowItr.hasNext()){
                                            Row templateRow = (Row)templateRowItr.next();
                                            Long templateId = (Long)templateRow.get("TEMPLATEID");
                                            String templateName = (String)templateRow.get("TEMPLATENAME");
                                            if(!templateName.equals("Default Service Item")){
                                                inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                                            }
                                        }
                                    }
                                }
                                else{
                                     Criteria crit=new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0);
                                     Criteria crt = crit.and(templateCriteria);
                                     java.util.Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List",crt);
                                     while(ruleFieldTemplates.hasNext()) {
                                          Row templateRow = (Row)ruleFieldTemplates.next();
                                          Long templateId = (Long)templateRow.get("TEMPLATEID");
                                          String templateName = (String)templateRow.get("TEMPLATENAME");
                                            if(!templateName.equals("Default Service Item")){
                                                inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                                            }
                                   }
                                }
                    }
                
                }catch(Exception e){
                        logger.log(Level.INFO,"Exception in getting inactive templates list  for  module :: {0}",module);
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                 
             return inactiveTemplates;
       }

       /**
        * Replaces the module code with its display label, and the log message below reports that
        * label. An unknown module keeps its code and gets empty name and comment. Any failure logs
        * the error, and since the puts come last, the result is then empty.
        */
       public JSONObject getSubModuleDetails(String module, Long templateId){
            JSONObject templateDetails = new JSONObject();
            try{
                String templateName = "";
                String templateComment = "";
                if (module.equals("INCIDENT")){
                    module = "Request Template";
                    Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,0));
                    Row templateRow =DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                    templateName =(String)templateRow.get("TEMPLATENAME");
                    templateComment = (String)templateRow.get("COMMENTS");
                }
                else if(module.equals("SERVICE")){
                    module = "Service Template";
                    Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true,0));
                    Row templateRow =DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                    templateName =(String)templateRow.get("TEMPLATENAME");
                    templateComment = (String)templateRow.get("COMMENTS");
                 }
                else if(module.equals("CHANGE")){
                    module = "Change Template";
                    Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"),templateId,0);
                    DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();
                    templateName = (String) changeTpltDO.getValue("ChangeTemplate","NAME",moduleCriteria);
                    templateComment = (String) changeTpltDO.getValue("ChangeTemplate","COMMENTS" ,moduleCriteria);
                }
                templateDetails.put("module", module);
                templateDetails.put("templateName", templateName);
                templateDetails.put("templateComment", templateComment);
            }catch(Exception e){
                    logger.log(Level.INFO,"Exception in getting sub module details  for template Id ::{0} of module :: {1}",new Object[]{templateId, module});
                    logger.log(Level.SEVERE, e.getMessage(), e);
                 }
            return templateDetails;
            
        }

           public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields){
        ArrayList<FieldDetail> newFdList = new ArrayList<FieldDetail>();
        ArrayList<FieldDetail> evenArray = new ArrayList<FieldDetail>();
        int fieldsCnt = fields.size();
        Integer oddIndex = 1;
        Integer evenIndex = 2;
        Integer currentPosition = 0;
                    // Fields at even positions form the first column and get odd tab indexes 1, 3,
                    // 5 and so on. Fields at odd positions are gathered separately, get even tab
                    // indexes 2, 4, 6 and so on, and are appended after the first column. Example:
                    // positions 0, 1, 2, 3 come out in the order 0, 2, 1, 3 with tab indexes 1, 3,
                    // 2, 4.
                    for(int cnt=0; cnt<fieldsCnt; cnt++){
            FieldDetail fd = fields.get(cnt);
            try{
               String name = fd.getName();
               // CIID is kept only when the Assets module is enabled. Fields with position -1 are
               // left out of the result.
               if(!("CIID".equals(name)) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                  Integer pos = fd.getPosition();
                  if(pos != -1){                                    
                      if(pos%2 == 0){    
                           newFdList.add(fd);
                           // The tab index is set on the caller's FieldDetail objects themselves.
                           fd.setTabIndex(oddIndex);
                           oddIndex = oddIndex + 2;
                      }
                      else{
                           evenArray.add(fd);
                           fd.setTabIndex(evenIndex);
                           evenIndex = evenIndex + 2;
                      }
                  // Records the slot after the last placed field, so a field that fails below
                  // carries on the sequence.
                  currentPosition = pos + 1;
                 }                
               }
            }catch(Exception e){
                     // If reading a field fails, it gets the next sequential position and is
                     // placed by the parity of its loop index rather than its position.
                     fd.setPosition(currentPosition);
                     if(cnt%2 == 0){
                           newFdList.add(fd);
                           fd.setTabIndex(oddIndex);
                           oddIndex = oddIndex + 2;
                      }
                      else{
                           evenArray.add(fd);
                           fd.setTabIndex(evenIndex);
                           evenIndex = evenIndex + 2;
                      }
                    currentPosition = currentPosition + 1;
            }
        }
        if(!evenArray.isEmpty()){   
            Iterator<FieldDetail> evenItr = evenArray.iterator();
            while(evenItr.hasNext()){
                newFdList.add(evenItr.next());
            }
        }        
        return newFdList;
    }

       public void deleteFromTemplateGroupMapping(String queueName){
            try {
                DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
                Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"),queueName, 0);
                java.util.Iterator queuesIterator = queuesDO.getRows("QueueDefinition",queueNameCrit);            
                // Mappings are cleared only once no queue with this name is left.
                if(!queuesIterator.hasNext()){
                    Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"),queueName, 0);            
                    ResourcesUtil.getInstance().delete(deleteCriteria);
                    // This runs after the delete, so the subquery lists only the template ids that
                    // still have a mapping. HAS_GROUP is reset only on templates that currently
                    // have it set to true.
                    SelectQuery tempGrpMapSQL = (SelectQuery) new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
                    Column templateIDcol = Column.getColumn("TemplateToGroupMapping","TEMPLATEID").distinct();
                    tempGrpMapSQL.addSelectColumn(templateIDcol);
                    UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List");
                    Criteria hasGroup = new Criteria(new Column("RequestTemplate_List", "HAS_GROUP"), true, 0);
                    hasGrpUpdateQry.setCriteria(hasGroup.and(new Criteria(new Column("RequestTemplate_List", "TEMPLATEID"),new DerivedColumn("DerivedColAlias",tempGrpMapSQL), 9)));
                    hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", Boolean.FALSE);
                    ResourcesUtil.getInstance().update(hasGrpUpdateQry);
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE,ex.getMessage(), ex);
            }
                   
        }

        public JSONObject getRoleList(){
            JSONObject rolesList = new JSONObject();
            try{
                Map roles = UserAdminUtil.getInstance().getUserRoles();
                Iterator rolesIter = roles.entrySet().iterator();
                while(rolesIter.hasNext()){
                    Map.Entry roleEntry = (Map.Entry)rolesIter.next();
                    // Each role's value is used as both key and value, so roles with the same
                    // value collapse into one entry.
                    rolesList.put(roleEntry.getValue().toString(), roleEntry.getValue().toString());
                }
            }
            catch(Exception e){
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            return rolesList;
        }

        //Templates Related Methods
        public Hashtable getTemplatesHash(Long templateID, Boolean selectAll) throws Exception{
                List tableNames = new ArrayList();
                tableNames.add("RequestTemplate_List");
                tableNames.add("ServiceDefinition");
                // Active-only and all-template maps are cached under separate keys. Either one is
                // tied to changes in RequestTemplate_List and ServiceDefinition.
                String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
                Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
                if (templateHash == null) {
                    // Double-checked: only one thread per instance builds the map after a cache
                    // miss.
                    synchronized (this) {
                        templateHash = (Hashtable) CacheUtil.getFromCache(key);
                        if (templateHash == null) {
                            DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
                            Iterator templateIter = templateDO.getRows("RequestTemplate_List");
                            templateHash = new Hashtable();
                            while (templateIter.hasNext()) {
                                Row row = (Row) templateIter.next();
                                templateHash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
                            }
                            CacheUtil.addToCache(key, templateHash, tableNames);
                        }
                    }
                }
                // A requested id missing from the map is looked up among deleted definitions, so a
                // removed template can still be named.
                if(templateID != null && templateHash.get(templateID)== null){
                    templateHash = (Hashtable)woUtil.getDeletedDefinition(templateHash,"RequestTemplate_List","TEMPLATEID", "TEMPLATENAME", templateID );
                }
                return templateHash;
            }

            public Long getRequestTemplateId(String name, Long currentTemplateId) throws Exception {
                // selectAll is true, so inactive template names also resolve. Passing the current
                // id lets the name of a deleted current template resolve as well.
                return (Long)SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId, true), name);
            }

      /**
       * Returns null when templateId is null or is not in the map. The id is written as a string.
       */
      public JSONObject getRequestTemplateAsJSON(Long templateId, Boolean selectAll) throws Exception {
        JSONObject templateJSON = null;
        if (templateId != null) {
            Hashtable templateHash = getTemplatesHash(null, selectAll);
            if (templateHash.containsKey(templateId)) {
                templateJSON = new JSONObject().put("id", templateId.toString()).put("name", templateHash.get(templateId));
            }
        }
        return templateJSON;
    }

      /**
       * Resolves the user type from userId. On any failure it logs the error and returns an empty
       * object.
       */
      public JSONObject getTemplateFieldsJSON(Long templateId,Long userId,String mode){
                JSONObject returnJson = new JSONObject();
                try{
                    String userType = ServiceDeskUtil.getInstance().getUserType(userId);
                    returnJson = getTemplateFieldsJSON(templateId, userId, mode, userType);
                }
                catch(Exception ex){
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                return returnJson;
            }

     public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, String userType) {
                JSONObject returnJson = new JSONObject();
                try{
                    JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);
                    SDResourceBundle bnd = new SDResourceBundle(userId);
                    // A locale request stored on the thread takes precedence over the user's own
                    // resource bundle.
                    if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")){
                        bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
                    }
                    Iterator<String> fieldsIterator = fieldsJson.keys();
                    while(fieldsIterator.hasNext()){
                        String fieldKey = fieldsIterator.next();
                        JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
                        // The field is cloned through its string form, so translating the label
                        // leaves the source JSON unchanged.
                        JSONObject modifiedJson = new JSONObject(fieldJson.toString());
                        // Keys starting with udf_ or res_ keep their label as stored. All other
                        // labels are treated as resource-bundle keys.
                        if(fieldJson.has("label") && !fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")){                //No I18N
                            modifiedJson.put("label", bnd.getString((String)fieldJson.get("label")));                //No I18N
                        }
                       returnJson.put(fieldKey, modifiedJson);
                    }
                }
                catch(Exception ex){
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                return returnJson;
            }

        public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws JSONException {
            JSONObject templateFieldsJson = null;
            try {
                
                // One LRU cache per user type and mode, keyed by template id. Entries depend on
                // the tables listed below, so the cache ties them to changes in those tables.
                String cacheName = getTemplateFieldsCacheName(userType, mode);
                ArrayList tableNames = new ArrayList();
                tableNames.add("Form_Customizer");
                tableNames.add("ColumnAliases");
                tableNames.add("CatalogResource");
                tableNames.add("Resource_Question");
                tableNames.add("SiteDefinition");
                tableNames.add("ResourceTemplateMapping");
                templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
                // An empty cached object counts as a miss, so it is rebuilt. The second read
                // inside the lock stops two threads from building the same entry.
                if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
                    long time = System.currentTimeMillis();
                    synchronized (this) {
                        templateFieldsJson = (JSONObject) CacheUtil.getFromLRUCache(cacheName, templateId);
                        if (templateFieldsJson == null || templateFieldsJson.length() == 0) {
                            templateFieldsJson = new JSONObject();
                            String templateName = getTemplateName(templateId);
                            DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
                            Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                            HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
                            // User-defined fields are added after the defaults, so a user-defined
                            // field with the same key replaces the default entry.
                            allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));
                            
                            // The second argument is true for technicians or in view mode.
                            ArrayList templateQuestionDetails = ServiceCatalogUtil.getInstance().getTemplateResourceQuestionsList(templateId, "Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode));
                            int position = 0;
                            if (formCustomizerDO.containsTable("Form_Customizer")) {
                                Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");
                                int oddPos = 1;
                                int evenPos = 0;
                                while (formCustIter.hasNext()) {
                                    Row formCustRow = (Row) formCustIter.next();
                                    String fieldName = (String) formCustRow.get("FIELD_NAME");
                                    // Form_Customizer field names are lower-cased to match keys in
                                    // the default and user-defined field map. Fields missing from
                                    // that map are skipped.
                                    JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
                                    if (fieldJSON != null) {
                                        fieldJSON.put("requester_can_set", formCustRow.get("EDIT"));
                                        fieldJSON.put("requester_can_view", formCustRow.get("VIEWABLE"));
                                        fieldJSON.put("is_mandatory", formCustRow.get("MANDATORY"));
                                        int templatePos = 0;
                                        // Requesters use INDEX_REQ. Technicians, and anyone in
                                        // view mode, use INDEX_TECH.
                                        if (!userType.equalsIgnoreCase("Technician") && !mode.equals("view")) {
                                            templatePos = (int) formCustRow.get("INDEX_REQ");
                                        } else {
                                            templatePos = (int) formCustRow.get("INDEX_TECH");
                                        }
                                        // Subject and description never get a position. Every
                                        // other field goes into the even or odd column by the
                                        // parity of its template index, and takes that column's
                                        // next free slot.
                                        if (!"subject".equals(fieldName) && !"description".equals(fieldName)) {
                                            if (templatePos % 2 == 0) {
                                                fieldJSON.put("position", evenPos);
                                                evenPos += 2;
                                            } else {
                                                fieldJSON.put("position", oddPos);
                                                oddPos += 2;
                                            }
                                        }
                                        templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
                                    }
                                }
                                // The next free position after the customised fields, which is
                                // passed on to addRequestExtraFields. Example: template indexes 3,
                                // 4 and 6 give positions 1, 0 and 2, leaving oddPos 3 and evenPos
                                // 4, so position is 3.
                                position = (oddPos > evenPos ? oddPos : evenPos)-1;
                            }
                            addRequestExtraFields(userType,templateFieldsJson,position,isCatalogTemplate,mode);
                            for(int i=0;i<templateQuestionDetails.size();i++){
                                String apiName = (String)templateQuestionDetails.get(i);
                                JSONObject fieldJSON = (JSONObject)allDefaultFields.get(apiName.toLowerCase());
                                templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
                            }
                            CacheUtil.addToLRUCache(cacheName, templateId, templateFieldsJson, tableNames);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }

            // Return a copy so that callers cannot change the cached object.
            return new JSONObject(templateFieldsJson.toMap());
        }

        public JSONObject getTemplateFieldsJSONForOperation(Long templateId, boolean isServiceRequest, String operationType, String userType) throws Exception {
            JSONObject templateFields;
            templateFields = getTemplateFieldsJSON(templateId, operationType, userType);
            if (isServiceRequest) {
                // Questions from removed template sections are dropped only for technicians
                // outside view mode. The removal applies to the copy returned by
                // getTemplateFieldsJSON.
                if (!"view".equalsIgnoreCase(operationType) && "Technician".equalsIgnoreCase(userType)) {
                    ArrayList removedSectionQuestions = ServiceCatalogUtil.getInstance().getRemovedTemplateSectionQuestions(templateId);
                    for (Object obj : removedSectionQuestions) {
                        String questionKey = (String) obj;
                        if (templateFields.has(questionKey)) {
                            templateFields.remove(questionKey);
                        }
                    }
                }
            }
            return templateFields;
        }

	/**
	 * Builds the default request-template fields keyed by an internal name. The key is not always
	 * the field_name. For example, "title" maps to field_name "subject" and "emailcc" maps to
	 * "email_ids_to_notify". Each entry carries a label key, a display type, a form name and a
	 * fafr_key. A null isCatalogTemplate throws on unboxing at the catalog check, and the
	 * exception propagates to the caller.
	 */
	public HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception {
		HashMap defaultFields = new HashMap();
		defaultFields.put("status", new JSONObject().put("field_name", "status").put("label", "sdp.requests.common.status").put("display_type", "pick_list").put("form_name", "status").put("fafr_key", "STATUS"));
		defaultFields.put("mode", new JSONObject().put("field_name", "mode").put("label", "sdp.requests.common.mode").put("display_type", "pick_list").put("form_name", "modeID").put("fafr_key", "MODE"));
		defaultFields.put("level", new JSONObject().put("field_name", "level").put("label", "sdp.requests.common.level").put("display_type", "pick_list").put("form_name", "level").put("fafr_key", "LEVEL"));
		defaultFields.put("priority", new JSONObject().put("field_name", "priority").put("label", "sdp.requests.common.priority").put("display_type", "pick_list").put("form_name", "priority").put("fafr_key", "PRIORITY"));
		defaultFields.put("technician", new JSONObject().put("field_name", "technician").put("label", "sdp.requests.common.technician").put("display_type", "pick_list").put("form_name", "technician").put("fafr_key", "TECHNICIAN"));
		defaultFields.put("group", new JSONObject().put("field_name", "group").put("label", "sdp.requests.common.queue").put("display_type", "pick_list").put("form_name", "group").put("fafr_key", "GROUP"));
		defaultFields.put("category", new JSONObject().put("field_name", "category").put("label", "sdp.requests.common.category").put("display_type", "pick_list").put("form_name", "category").put("fafr_key", "CATEGORY"));
		defaultFields.put("subcategory", new JSONObject().put("field_name", "subcategory").put("label", "sdp.common.subcategory").put("display_type", "pick_list").put("form_name", "subCategory").put("fafr_key", "SUBCATEGORY"));
		defaultFields.put("item", new JSONObject().put("field_name", "item").put("label", "sdp.common.item").put("display_type", "pick_list").put("form_name", "item").put("fafr_key", "ITEM"));

		// site is offered only when at least one site exists.
		if (!(HdServiceDeskUtil.getInstance().getAllSite().isEmpty())) {
			defaultFields.put("site", new JSONObject().put("field_name", "site").put("label", "sdp.requests.common.site").put("display_type", "pick_list").put("form_name", "siteID").put("fafr_key", "SITE"));
		}
		defaultFields.put("description", new JSONObject().put("field_name", "description").put("label", "sdp.requests.common.desc").put("display_type", "text_area").put("form_name", "description").put("fafr_key", "DESCRIPTION"));
		defaultFields.put("title", new JSONObject().put("field_name", "subject").put("label", "sdp.requests.common.title").put("display_type", "single_line").put("form_name", "title").put("fafr_key", "SUBJECT"));
		defaultFields.put("emailcc", new JSONObject().put("field_name", "email_ids_to_notify").put("label", "sdp.requests.newrequest.emailcc").put("display_type", "multi_select").put("form_name", "emailCC").put("fafr_key", "EMAILCC"));
		defaultFields.put("requesttype", new JSONObject().put("field_name", "request_type").put("label", "sdp.requests.common.requesttype").put("display_type", "pick_list").put("form_name", "requestType").put("fafr_key", "REQUESTTYPE"));
		defaultFields.put("impact", new JSONObject().put("field_name", "impact").put("label", "sdp.problem.impact").put("display_type", "pick_list").put("form_name", "impact").put("fafr_key", "IMPACT"));
		defaultFields.put("impactdetails", new JSONObject().put("field_name", "impact_details").put("label", "sdp.problem.impactdetails").put("display_type", "multi_line").put("form_name", "impactDetails").put("fafr_key", "IMPACTDETAILS"));
		defaultFields.put("urgency", new JSONObject().put("field_name", "urgency").put("label", "sdp.itil.common.urgency").put("display_type", "pick_list").put("form_name", "urgency").put("fafr_key", "URGENCY"));
		// Non-catalog templates get service; catalog templates get editor and approvers instead.
		// approvers is the one default field with an empty fafr_key.
		if (!(isCatalogTemplate)) {
			defaultFields.put("service", new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "pick_list").put("form_name", "incidentService").put("fafr_key", "SERVICECATEGORY"));
		}
		else {
			defaultFields.put("editor", new JSONObject().put("field_name", "editor").put("label", "sdp.requests.newrequest.editor").put("display_type", "Label").put("form_name", "editorName").put("fafr_key", "EDITOR"));
			defaultFields.put("approvers", new JSONObject().put("field_name", "service_approvers").put("label", "sdp.requests.newrequest.approvers").put("display_type", "multi_select").put("form_name", "approvers").put("fafr_key", ""));
		}
		// All three conditions must hold for space. The helpdesk thread-local is checked before
		// the portal short name is looked up.
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && MDHThreadLocal.getHelpdesk() != null && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
			defaultFields.put("space", new JSONObject().put("field_name", "space").put("label", "space.field").put("display_type", "multi_select").put("form_name", "space").put("fafr_key", "SPACE"));
		}
		// configuration_items is offered only while the CMDB module is enabled.
		if (HdServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			defaultFields.put("configuration_items", new JSONObject().put("field_name", "configuration_items").put("label", "ae.cmdb.search.cis").put("display_type", "multi_select").put("form_name", "configuration_items").put("fafr_key", "CONFIGURATION_ITEMS"));
		}
		return defaultFields;
	}

	/**
	 * Collects the request user-defined fields from every UDF table, keyed by the dynamic field
	 * name. A later field with the same name replaces an earlier one. Any exception is logged and
	 * the map collected so far is returned, so one failure drops the remaining rows of that table
	 * and all later tables.
	 */
	private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate) {
		HashMap udfFields = new HashMap();
		try {
			ArrayList udfTableNames = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
			for (int i = 0; i < udfTableNames.size(); ++i)
			{
				DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache().getDataObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableNames.get(i).toString(), 0));

				// A table with no cached alias rows is skipped.
				if (udfDO == null) {
					continue;
				}
				Iterator udfIter = udfDO.getRows("ColumnAliases");

				while (udfIter.hasNext()) {
					Row udfRow = (Row)udfIter.next();
					Long columnAliasID = (Long)udfRow.get("COLUMNALIASESID");
					String columnName = (String)udfRow.get("COLUMNNAME");
					String aliasName = (String)udfRow.get("ALIASNAME");
					String fieldType = (String)udfRow.get("FIELD_TYPE");
					String tableName = (String)udfRow.get("TABLENAME");
					// Strip the trailing " Field" suffix from the stored field type
					if (fieldType.indexOf(" Field") > 0) {
						fieldType = fieldType.substring(0, fieldType.indexOf(" Field"));
					}
					JSONObject fieldJSON = new JSONObject();
					String fieldName = getDynamicFieldName(fieldType, columnAliasID);
					fieldJSON.put("field_name", fieldName);
					fieldJSON.put("label", aliasName);
					fieldJSON.put("display_type", getFieldType(fieldType));
					// form_name and fafr_key share the same value: the table name and column name
					// joined by an underscore, e.g. "T" and "C" give "T_C".
					fieldJSON.put("form_name", tableName + "_" + columnName);
					fieldJSON.put("fafr_key", tableName + "_" + columnName);
					udfFields.put(fieldName, fieldJSON);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return udfFields;
	}

	/**
	 * Appends the extra request fields to fieldsJSON. Each field takes the current position and
	 * then advances it, so the assigned positions are consecutive. For example, starting at 10
	 * with Assets enabled and a Technician user, assets gets 10, created_by 11, department 12 and
	 * sla 13. Which fields appear depends on the Assets module, userType, isCatalogTemplate and
	 * mode, so adding, removing or reordering a field shifts every later position.
	 */
	protected void addRequestExtraFields(String userType, JSONObject fieldsJSON, Integer position, Boolean isCatalogTemplate, String mode)
	{
		// Any failure is logged and swallowed, leaving fieldsJSON with the fields added before it.
		// A null position fails at its first unboxing, before any positioned field is added. A
		// null userType fails at the sla check, after assets, created_by and department are
		// already in. A null isCatalogTemplate fails on unboxing at the catalog check.
		try {
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				JSONObject assetsJSON = new JSONObject().put("field_name", "assets").put("label", "sdp.helpdesk.common.cis").put("display_type", "multi_select");
				int assetsPosition = position;
				// Incrementing a boxed Integer rebinds only this local parameter, so this method
				// never changes the caller's position value.
				++position;
				fieldsJSON.put("assets", assetsJSON.put("position", Integer.valueOf(assetsPosition)).put("is_mandatory", false).put("requester_can_set", Boolean.valueOf(true)).put("requester_can_view", Boolean.valueOf(true)));
			}
			JSONObject createdByJSON = new JSONObject().put("field_name", "created_by").put("label", "sdp.requests.viewrequest.createdby").put("display_type", "Label");
			int createdByPosition = position;
			++position;
			fieldsJSON.put("created_by", createdByJSON.put("position", Integer.valueOf(createdByPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject departmentJSON = new JSONObject().put("field_name", "department").put("label", "sdp.requests.common.dept").put("display_type", "Label");
			int departmentPosition = position;
			++position;
			fieldsJSON.put("department", departmentJSON.put("position", Integer.valueOf(departmentPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			if (userType.equalsIgnoreCase("Technician")) {
				JSONObject slaJSON = new JSONObject().put("field_name", "sla").put("label", "sdp.admin.sla.title").put("display_type", "Label").put("fafr_key", "SLA");
				int slaPosition = position;
				++position;
				fieldsJSON.put("sla", slaJSON.put("position", Integer.valueOf(slaPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
			}
			// Only catalog templates get service_category and service_sla here. service_sla is the
			// one entry with no label.
			if (isCatalogTemplate) {
				JSONObject serviceCategoryJSON = new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "service").put("fafr_key", "SERVICECATEGORY");
				int serviceCategoryPosition = position;
				++position;
				fieldsJSON.put("service_category", serviceCategoryJSON.put("position", Integer.valueOf(serviceCategoryPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));

				JSONObject serviceSlaJSON = new JSONObject().put("field_name", "service_sla").put("display_type", "service_sla");
				int serviceSlaPosition = position;
				++position;
				fieldsJSON.put("service_sla", serviceSlaJSON.put("position", Integer.valueOf(serviceSlaPosition)).put("is_mandatory", false).put("requester_can_set", Boolean.valueOf(true)).put("requester_can_view", Boolean.valueOf(true)));
			}

			JSONObject templateJSON = new JSONObject().put("field_name", "template").put("label", "sdp.admin.requesttemplate.template").put("display_type", "Label").put("fafr_key", "TEMPLATE");
			int templatePosition = position;
			++position;
			fieldsJSON.put("template", templateJSON.put("position", Integer.valueOf(templatePosition)).put("is_mandatory", false).put("requester_can_set", Boolean.valueOf(true)).put("requester_can_view", Boolean.valueOf(true)));

			JSONObject createdTimeJSON = new JSONObject().put("field_name", "created_time").put("label", "sdp.requests.common.createddate").put("display_type", "datetime").put("fafr_key", "CREATEDDATE");
			int createdTimePosition = position;
			++position;
			fieldsJSON.put("created_time", createdTimeJSON.put("position", Integer.valueOf(createdTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject respondedTimeJSON = new JSONObject().put("field_name", "responded_time").put("label", "sdp.requests.newrequest.respondeddate").put("display_type", "datetime");

			int respondedTimePosition = position;
			++position;
			fieldsJSON.put("responded_time", respondedTimeJSON.put("position", Integer.valueOf(respondedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject dueByTimeJSON = new JSONObject().put("field_name", "due_by_time").put("label", "sdp.requests.newrequest.duebydate").put("display_type", "datetime").put("fafr_key", "DUEBYDATE");
			int dueByTimePosition = position;
			++position;
			fieldsJSON.put("due_by_time", dueByTimeJSON.put("position", Integer.valueOf(dueByTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject resolvedTimeJSON = new JSONObject().put("field_name", "resolved_time").put("label", "sdp.requests.viewrequest.resolveddate").put("display_type", "datetime");
			int resolvedTimePosition = position;
			++position;
			fieldsJSON.put("resolved_time", resolvedTimeJSON.put("position", Integer.valueOf(resolvedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject completedTimeJSON = new JSONObject().put("field_name", "completed_time").put("label", "sdp.requests.viewrequest.completeddate").put("display_type", "datetime");
			int completedTimePosition = position;
			++position;
			fieldsJSON.put("completed_time", completedTimeJSON.put("position", Integer.valueOf(completedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject timeElapsedJSON = new JSONObject().put("field_name", "time_elapsed").put("label", "sdp.reportcols.mod1.timespent").put("display_type", "Label");
			int timeElapsedPosition = position;
			++position;
			fieldsJSON.put("time_elapsed", timeElapsedJSON.put("position", Integer.valueOf(timeElapsedPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject totalUnassignedTimeJSON = new JSONObject().put("field_name", "total_unassigned_time").put("label", "sdp.request.reports.unassigned.time").put("display_type", "Label");
			int totalUnassignedTimePosition = position;
			++position;
			fieldsJSON.put("total_unassigned_time", totalUnassignedTimeJSON.put("position", Integer.valueOf(totalUnassignedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject ageAfterViolationJSON = new JSONObject().put("field_name", "age_after_violation").put("label", "request.violation.age").put("display_type", "Label");
			int ageAfterViolationPosition = position;
			++position;
			fieldsJSON.put("age_after_violation", ageAfterViolationJSON.put("position", Integer.valueOf(ageAfterViolationPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			JSONObject onholdTimeJSON = new JSONObject().put("field_name", "onhold_time").put("label", "request.onhold.time").put("display_type", "Label");
			int onholdTimePosition = position;
			++position;
			fieldsJSON.put("onhold_time", onholdTimeJSON.put("position", Integer.valueOf(onholdTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			// These technician-only fields, like sla above, are marked requester_can_view false.
			if ("Technician".equalsIgnoreCase(userType)) {
				JSONObject firstResponseDueByTimeJSON = new JSONObject().put("field_name", "first_response_due_by_time").put("label", "sdp.request.details.responsetime").put("display_type", "datetime");
				int firstResponseDueByTimePosition = position;
				++position;
				fieldsJSON.put("first_response_due_by_time", firstResponseDueByTimeJSON.put("position", Integer.valueOf(firstResponseDueByTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject slaViolatedGroupJSON = new JSONObject().put("field_name", "sla_violated_group").put("label", "sla.violated.group").put("display_type", "Label");
				int slaViolatedGroupPosition = position;
				++position;
				fieldsJSON.put("sla_violated_group", slaViolatedGroupJSON.put("position", Integer.valueOf(slaViolatedGroupPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject slaViolatedTechnicianJSON = new JSONObject().put("field_name", "sla_violated_technician").put("label", "sla.violated.technician").put("display_type", "Label");
				int slaViolatedTechnicianPosition = position;
				++position;
				fieldsJSON.put("sla_violated_technician", slaViolatedTechnicianJSON.put("position", Integer.valueOf(slaViolatedTechnicianPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject frSlaViolatedGroupJSON = new JSONObject().put("field_name", "fr_sla_violated_group").put("label", "fr.sla.violated.group").put("display_type", "Label");
				int frSlaViolatedGroupPosition = position;
				++position;
				fieldsJSON.put("fr_sla_violated_group", frSlaViolatedGroupJSON.put("position", Integer.valueOf(frSlaViolatedGroupPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject frSlaViolatedTechnicianJSON = new JSONObject().put("field_name", "fr_sla_violated_technician").put("label", "fr.sla.violated.technician").put("display_type", "Label");
				int frSlaViolatedTechnicianPosition = position;
				++position;
				fieldsJSON.put("fr_sla_violated_technician", frSlaViolatedTechnicianJSON.put("position", Integer.valueOf(frSlaViolatedTechnicianPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject closureCodeJSON = new JSONObject().put("field_name", "closure_code").put("label", "sdp.request.closurecode").put("display_type", "pick_list");
				int closureCodePosition = position;
				++position;
				fieldsJSON.put("closure_code", closureCodeJSON.put("position", Integer.valueOf(closureCodePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject closureCommentsJSON = new JSONObject().put("field_name", "closure_comments").put("label", "sdp.request.closurecomments").put("display_type", "multi_line");
				int closureCommentsPosition = position;
				++position;
				fieldsJSON.put("closure_comments", closureCommentsJSON.put("position", Integer.valueOf(closureCommentsPosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
			}
			// Technicians get this field in any mode; other users get it only in view mode.
			if (("Technician".equalsIgnoreCase(userType)) || ("view".equalsIgnoreCase(mode))) {
				JSONObject lastUpdatedTimeJSON = new JSONObject().put("field_name", "last_updated_time").put("label", "sdp.requests.common.lastUpdateTime").put("display_type", "datetime");
				int lastUpdatedTimePosition = position;
				++position;
				fieldsJSON.put("last_updated_time", lastUpdatedTimeJSON.put("position", Integer.valueOf(lastUpdatedTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			}

			// resolution gets no position and does not consume one, so the fields after it keep
			// consecutive numbers.
			if (("Technician".equalsIgnoreCase(userType)) || ("view".equalsIgnoreCase(mode))) {
				fieldsJSON.put("resolution", new JSONObject().put("field_name", "resolution").put("label", "sdp.requests.viewrequest.resolution").put("display_type", "text_area").put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", Boolean.valueOf(true)));
			}
			if ("Technician".equalsIgnoreCase(userType)) {
				JSONObject scheduledStartTimeJSON = new JSONObject().put("field_name", "scheduled_start_time").put("label", "sdp.common.scheduledstarttime").put("display_type", "datetime");
				int scheduledStartTimePosition = position;
				++position;
				fieldsJSON.put("scheduled_start_time", scheduledStartTimeJSON.put("position", Integer.valueOf(scheduledStartTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
				JSONObject scheduledEndTimeJSON = new JSONObject().put("field_name", "scheduled_end_time").put("label", "sdp.change.scheduledendtime").put("display_type", "datetime");
				int scheduledEndTimePosition = position;
				++position;
				fieldsJSON.put("scheduled_end_time", scheduledEndTimeJSON.put("position", Integer.valueOf(scheduledEndTimePosition)).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	public void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON){
		
		try {
			if (catalogResources.has("resources")) {
				JSONArray resourcesArray = catalogResources.getJSONArray("resources");
				for (int i = 0; i < resourcesArray.length(); i++) {
					JSONObject resourcesJSON = resourcesArray.getJSONObject(i);
					Long resourceID = resourcesJSON.getLong("id");
					Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");
					JSONObject resJson = new JSONObject();
					resJson.put("field_name", "res_" + resourceID);
					resJson.put("label", resourcesJSON.get("title").toString());
					resJson.put("description", resourcesJSON.optString("description"));
					JSONArray questionsArray = resourcesJSON.getJSONArray("questions");
					for (int j = 0; j < questionsArray.length(); j++) {
						JSONObject questionJson = questionsArray.getJSONObject(j);
						JSONObject quesJSON = new JSONObject();
						String name = questionJson.get("question").toString();
						String fieldType = questionJson.get("answerType").toString();
						Long quesId = questionJson.getLong("qid");
						Long row = questionJson.getLong("quesorder");
						Long col = questionJson.getLong("quescolumn");
						String fieldName = questionJson.optString("fieldName");
						String referenceBy = questionJson.get("referenceBy").toString();
						// referenceBy is parsed before the "0" test, so a non-numeric value throws
						// here and the catch below abandons this and every later resource.
						// Resources already added to fieldsJSON stay.
						Long referenceValue = Long.valueOf(referenceBy);
						if (referenceBy.equals("0")) {
							quesJSON.put("product_type", JSONObject.NULL);
						} else {
							JSONObject prodType = new JSONObject();
							prodType.put("id", referenceBy);
							prodType.put("name", AssetModuleEntityUtil.getInstance().getDisplayName(referenceValue));
							prodType.put("is_software", ProductTypeEntityUtil.getInstance().isSoftwareHierarchy(referenceValue));
							quesJSON.put("product_type", prodType);
						}
						quesJSON.put("label", name);
						quesJSON.put("display_type", this.getFieldType(fieldType));
						quesJSON.put("row_id", row);
						quesJSON.put("column_id", col);
						// For example, resource 7 and question 3 give "RES_7_QUS_3".
						quesJSON.put("fafr_key", "RES_" + resourceID + "_QUS_" + quesId);
						quesJSON.put("is_pii", questionJson.optBoolean("isPII"));
						quesJSON.put("has_images", questionJson.optBoolean("hasImages"));
						quesJSON.put("has_cost", questionJson.optBoolean("isCostEnabled"));
						// optString gives "" when fieldName is absent, so questions without one
						// share the "" key and only the last survives.
						resJson.put(fieldName, quesJSON);
					}
					resJson.put("position", resourcesJSON.getLong("resorder"));
					// Expendable resources span two columns, and all others span one.
					if (isexpendable) {
						resJson.put("colspan", new Long(2));
					} else {
						resJson.put("colspan", new Long(1));
					}
					// Keys are "res_" plus the resource id, so a repeated id replaces the earlier
					// entry.
					fieldsJSON.put(resJson.get("field_name").toString(), resJson);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	/**
	 * The order of tests matters because the first prefix match wins. For example, "Pick List"
	 * becomes "pick list" and then pick_list, and "Date/Time" becomes datetime. Unmatched types
	 * come back lower-cased. A null type throws.
	 */
	public String getFieldType(String fieldType){

		fieldType = fieldType.toLowerCase();
		if (fieldType.startsWith("single") || fieldType.equals("text")) {
			return("single_line");
		} else if (fieldType.startsWith("multi line")) {
			return("multi_line");
		} else if (fieldType.startsWith("pick") || fieldType.equals("select")) {
			return("pick_list");
		} else if (fieldType.startsWith("multiselect")) {
			return("multi_select");
		} else if (fieldType.startsWith("numeric")) {
			return("numeric");
		} else if (fieldType.startsWith("date")) {
			return("datetime");
		} else if (fieldType.startsWith("decimal")) {
			return("decimal");
		} else if (fieldType.startsWith("checkbox")) {
			return("check_box");
		} else if (fieldType.startsWith("simple")) {
			return("simple_question");
		}
		return(fieldType);
	}

	public Long getColumnAliasId(String tableName,String columnName){
		// Stays null when there is no UDF data object, no ColumnAliases table or no matching row,
		// or on any exception.
		Long columnAliasId=null;
		try{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO != null && udfDO.containsTable("ColumnAliases")){
				Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases",columnCriteria);
				if(udfRow!=null){
					columnAliasId = (Long)udfRow.get("COLUMNALIASESID");
				}
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return columnAliasId;
	}

	/**
	 * The form name is "WorkOrder_" plus templateName. Technicians and requester "view" sort on
	 * INDEX_TECH, and "view" also requires VIEWABLE. Other requester modes sort on INDEX_REQ.
	 * These branches match the three names in getTemplateFieldsCacheName. Here mode is compared
	 * case-sensitively and is not read for technicians.
	 */
	public DataObject getFormCustomizerDO(String templateName,String userType,String mode) throws Exception{
		SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
		formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
		Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),new String("WorkOrder_"+templateName), 0);
		if(userType.equalsIgnoreCase("Technician")){
			templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),new Long(-1), 1));
			formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
		}else{
			if(mode.equals("view")){
				templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),new Long(-1), 1));
				templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"),Boolean.TRUE, 0));
				formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
			}else{
				templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"),new Long(-1), 1));
				formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
			}
		}
		formCustSQL.setCriteria(templateCrit);
		DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);
		return fcDO;
	}

	private String getTemplateFieldsCacheName(String userType, String mode) {
		if ("Technician".equalsIgnoreCase(userType)) {
			return "REQUEST_TEMPLATE_FIELDS_TECH";
		} else if ("view".equalsIgnoreCase(mode)) {
			return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
		} else {
			return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
		}
	}

	/**
	 * The lookup uses only columnAliasesId against the request field map. An unknown id yields
	 * null.
	 */
	public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception{

		BidiMap<Long,String> fieldIDVsName		= CustomModuleUtil.getFieldIdNameMap(SDModuleUtil.getEntityID("request"));
		return fieldIDVsName.get(columnAliasesId);
	}

	/**
	 * For example, "Select" with id 42 gives "qstn_select_42". Unlisted types give "".
	 */
	public String getResourceQuestionKey(String fieldType,Long questionID) throws Exception{
		
		String apiKey = "";

		if (fieldType.equalsIgnoreCase("text")) {
			apiKey = "qstn_text_" + questionID;
		} else if (fieldType.equalsIgnoreCase("select")) {
			apiKey = "qstn_select_" + questionID;
		} else if (fieldType.equalsIgnoreCase("checkbox")) {
			apiKey = "qstn_check_" + questionID;
		} else if (fieldType.equalsIgnoreCase("simple")) {
			apiKey = "qstn_simple_" + questionID;
		} else if (fieldType.equalsIgnoreCase("radio")) {
			apiKey = "qstn_radio_" + questionID;
		}
		return apiKey;
	}

	/**
	 * udfTypes is read by the same index as udfIds, so it must be at least as long.
	 * Form_Customizer rows whose FIELD_NAME matches a collected name are deleted from every
	 * template.
	 */
	public void deleteTemplateInfoForRemovedUDFFromAllTemplates(ArrayList udfIds,ArrayList udfTypes){
		try{
			ArrayList udf_udfIds = new ArrayList(udfIds.size());
			for(int i=0;i<udfIds.size();i++){
				Long udf_id = (Long)udfIds.get(i);
				String udf_type = (String)udfTypes.get(i);
				udf_udfIds.add(getDynamicFieldName(udf_type,udf_id));
			}

			Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), udf_udfIds.toArray(), 8);
			ResourcesUtil.getInstance().delete(crit);
		}catch(Exception ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	protected String getUDFTableName(String colName) throws Exception{
		return WorkOrderUtil.getInstance().getCommonUDFTableName(colName,false);
	}

	public String getDynamicFieldNameFromColumnAliasName(String columnName,String tableName) throws Exception{
		if(tableName != null){
			DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			// If no alias row matches, the get on the next line throws, and the exception reaches
			// the caller.
			Row columnAliasRow = columnAliasDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));
			Long columnAliasID = (Long) columnAliasRow.get("COLUMNALIASESID");
			String columnFieldType = (String) columnAliasRow.get("FIELD_TYPE");
			return getDynamicFieldName(columnFieldType, columnAliasID);
		}else{
	    	return "";
	    }
	}

	/**
	 * With a null table name, the two-argument form always returns "".
	 */
	public String getDynamicFieldNameFromColumnAliasName(String columnName) throws Exception{
		return getDynamicFieldNameFromColumnAliasName(columnName, null);
	}

	/**
	 * Names are keyed by COLUMNNAME, so the same column name in two tables keeps only the later
	 * one. On failure, the entries gathered so far are returned.
	 */
	public HashMap getDynamicFieldNameMap(){
		HashMap map=new HashMap();
		try{
			String[] tableNames = new String[]{};
	    	DataObject udfDO =ServiceDeskUtil.getInstance().getUDFDO(null);
	    	Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
	    	if(udfDO != null){
	    		Iterator it = udfDO.getRows("ColumnAliases",nameCrit);
				while(it.hasNext()){
					Row udfRow = (Row)it.next();
	                String dynamicName = getDynamicFieldName((String)udfRow.get("FIELD_TYPE"), (Long)udfRow.get("COLUMNALIASESID"));
	                map.put((String)udfRow.get("COLUMNNAME"), dynamicName);
				}
	    	}
	    }catch(Exception ex){
	    	logger.log(Level.WARNING,"Exception in getting getDynamicFieldNameMap : {0}",ex);
	    }
	    return map;
	}

	public String getColumnNameForColumnAliasId(Long columnAliasId) throws Exception{
		String column = "";
		try {
			DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
			// If the table or the row is missing, or anything fails, "" is returned. Otherwise the
			// result is "TABLENAME.COLUMNNAME".
			if(colAliasDO.containsTable("ColumnAliases")) {
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId,0);
				Row colAlisRow = colAliasDO.getRow("ColumnAliases", crit);
				String tableName = (String)colAlisRow.get("TABLENAME");
				String columnName = (String)colAlisRow.get("COLUMNNAME");
				column = tableName+"."+columnName;
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return column;
	}

	private boolean isValidTemplateFieldValue(FieldDetail fd, Object value) throws Exception {

		if (value == null) {
			return false;
		} 
		String valueStr = value.toString();
		// "&nbsp;" is stripped first, so a value of only spaces and &nbsp; entities counts as
		// empty.
		if ("".equals(valueStr.replaceAll("&nbsp;", "").trim())) {
			return false;
		}

		// For UDF date/time and pick-list fields, "0" means no value was set.
		if (fd.getIsUDF() && "0".equals(valueStr) && ("Date/Time".equals(fd.getType()) || "Pick List".equals(fd.getType()))) {
			return false;
		}
		return true;
	}

	protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
		return HdServiceDeskUtil.getInstance().getAllSite(true);
	}

	/**
	 * Does nothing here. Subclasses may override it to adjust a cloned field detail.
	 */
	protected void modifyFieldDetails(FieldDetail fdCloned) throws Exception {
		
	}

	/**
	 * Each key becomes "id" and is followed by the child's fields, so a child "id" replaces the
	 * key. For example, {"5":{"name":"A"},"6":"B"} gives
	 * [{"id":"5","name":"A"},{"id":"6","name":"B"}]. A null input gives an empty list.
	 */
	public ArrayList<JSONObject> getArrayFromObject(JSONObject jObj) {
		
		ArrayList<JSONObject> arrObj = new ArrayList<JSONObject>();
		if (jObj != null) {
			Iterator<String> keys = jObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = jObj.get(key);
				JSONObject toAdd = new JSONObject();
				toAdd.put("id", key);
				if (value instanceof JSONObject) {
					JSONObject childObj = (JSONObject) value;
					Iterator<String> childKeys = childObj.keys();
					while (childKeys.hasNext()) {
						String childObjectKey = childKeys.next();
						Object chileObjvalue = childObj.get(childObjectKey);
						toAdd.put(childObjectKey, chileObjvalue);
					}
				} else {
					toAdd.put("name", value);
				}
				arrObj.add(toAdd);
			}
		}
		return arrObj;
	}

	public String getDisplayNameForUdfName(String apiFieldName) throws Exception {
		try {
			// The name needs at least three underscore-separated parts, the third numeric. For
			// example, "udf_pick_301" gives id 301. Any failure returns the input unchanged.
			Long columnAliasesId = Long.parseLong(apiFieldName.split("_")[2]);
			DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
			if (!colAliasDO.containsTable("ColumnAliases")) {
				return apiFieldName;
			}
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0);
			return colAliasDO.getRow("ColumnAliases", crit).getString("ALIASNAME");
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return apiFieldName; 
	}

	public JSONObject getTemplateIconDetails(Long mediaID) throws Exception {
		
		JSONObject mediaJson = new JSONObject().put("id", mediaID);
		return mediaJson;
	}

	public ArrayList getOptionAllowedValues(FieldDetail fieldDetail) throws Exception{
		Long columnAliasId = fieldDetail.getColumnAliasId();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("Request_UDF_PickListValues");
		String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
		String languageKey = TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName ,"request_option");
		// The language key is part of both cache names, so each translation gets its own option
		// list and value map. Both are registered against the two tables so that changes to them
		// clear these entries.
		ArrayList fromCache = (ArrayList)CacheManager.getCacheRepository().getFromCache("UDF_FIELD_OPTION_"+columnAliasId+languageKey, tableNames, true); //No I18N
		if(fromCache != null){
			fieldDetail.setListValues((HashMap)CacheManager.getCacheRepository().getFromCache("LIST_VALUES_"+columnAliasId+languageKey, tableNames, true )); //No I18N
			return fromCache;
		}
		final ArrayList pickListValues = new ArrayList();
		// LinkedHashMap keeps the VALUE_INDEX order. A repeated value keeps one map entry with the
		// later id but appears twice in pickListValues.
		final HashMap listValues = new LinkedHashMap();
		SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
		pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
		final Column translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,Entity.getByName("request_option"),(Field) EntityFields.getTranslatedFields(Entity.getByName("request_option")).get(0));
		pickSQL.addSelectColumn(translatedColumn);
		if(!translatedColumn.getColumnName().equals("VALUE")){ //When a translated column is used, still fetch the untranslated value too
			pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
		}
		Criteria plCR = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), columnAliasId, 0);
		plCR = plCR.and(new Criteria(new Column("Request_UDF_PickListValues", "IS_DELETED"), Boolean.valueOf(false), 0));
		pickSQL.setCriteria(plCR);
		pickSQL.addSortColumn(new SortColumn("Request_UDF_PickListValues", "VALUE_INDEX", true));
		SDQueryExecutor.execQuery(pickSQL, new SDQueryExecutor.SDDataSetTransformer<Object>() {
			@Override
			public Object transform(DataSet ds) throws SQLException {
				while (ds.next()) {
					// The value is read through the translated column's alias because that column
					// may not be VALUE.
					String val = ds.getAsString(translatedColumn.getColumnAlias());
					Long optionID = ds.getAsLong("PickListID");
					pickListValues.add(val);
					listValues.put(val, optionID);
				}
				return null;
			}
		});
		fieldDetail.setListValues(listValues);
		CacheManager.getCacheRepository().addToCache("LIST_VALUES_"+columnAliasId+languageKey,listValues,tableNames); 
		CacheManager.getCacheRepository().addToCache("UDF_FIELD_OPTION_"+columnAliasId+languageKey,pickListValues,tableNames); 
		return pickListValues;
	}
}
