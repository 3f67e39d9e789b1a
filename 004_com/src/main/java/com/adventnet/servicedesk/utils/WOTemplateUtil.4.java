package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds the field lists for work order templates: custom (UDF) fields from ColumnAliases, the
 * fixed default and extra fields, and insertion of a field relative to another one.
 */
public class WOTemplateUtil {

	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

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
    			int fieldType = CustomModuleConstants.CustomFieldType.getFieldType(type);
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
   }
