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

}
