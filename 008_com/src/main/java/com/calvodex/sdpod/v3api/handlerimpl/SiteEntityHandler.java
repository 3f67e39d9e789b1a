/*
 * Serves the site entity of the v3 API by adjusting the list, single-get, allowed-value, add and
 * delete behaviour of PartialDataHandler. Reads keep soft-deleted sites out, narrow site admins to
 * their mapped sites and join SiteConfigSettings so that each site's per-configuration modes
 * appear as a "settings" object. Allowed-value lookups add or keep a synthetic id -1 "not in any
 * site" entry. Deletes and modify_association runs are serialised by two static flags that every
 * instance shares. The flags are set at the start of a run and reset in finally blocks. Each site
 * in a delete is processed in the order preprocess, handle, postprocess, and gets its own
 * messages.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Like;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEntityHandler extends PartialDataHandler{ 
	
	public SiteEntityHandler(Entity entityName) {
		super(entityName);
	}
	/**
	 * Boolean.valueOf returns the canonical Boolean instances, so the != and == checks on the
	 * status flags below work by identity against these two constants.
	 */
	private static final Boolean STARTED = Boolean.valueOf(false);
    private static final Boolean COMPLETED = Boolean.valueOf(true);

    /**
     * Static, so one modify_association run at a time is allowed across all handler instances in
     * the JVM; a second caller gets a failure message instead of running.
     */
    private static Boolean executionStatus = COMPLETED;
    /**
     * Guards delete the same way; modify_association also ends up in delete, so both flags are set
     * during such a run.
     */
    private static Boolean deleteExecutionStatus = COMPLETED;
	public static final String TECHNICIANS = "technicians";
	public static final String OPERATIONAL_HOURS = "operational_hours";
	public static final String HOLIDAYS = "holidays";
	public static final String DEPARTMENTS = "departments";
	public static final String GROUPS = "groups";
	public static final String SLA = "sla";
	public static final String RULES = "business_rules";

	/**
	 * Keys and mode values of the per-configuration JSON built by constructConfigurationModeJSON.
	 */
	public static final String MODE_KEY = "mode";
	public static final String REFER_MODE = "refer";
	public static final String COPY_MODE = "copy";
	public static final String CUSTOM_MODE = "custom";
	
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray,
			ArrayList<Long> currentValuesInDB) throws Exception {
		// Index of the id -1 "not in any site" entry, or null when there is none or the referring
		// field is not technician.associated_sites.
		Integer notAssociatedSiteObjIndex = null;
		if("technician".equals(referringEntity.getName())) {
			String fieldName = referringField.getName();
			if(fieldName != null && "associated_sites".equals(fieldName)) {
				for(int index = 0; index < thisEntityJSONArray.length(); index++) {
					JSONObject jsonObject = thisEntityJSONArray.getJSONObject(index);
					// The scan stops at the first object without an id, so a -1 entry placed after
					// such an object is not found and goes to the superclass unchanged.
					if (!jsonObject.has("id")) {
						break;
					}
					
					if (jsonObject.getLong("id") == -1) {
						notAssociatedSiteObjIndex = index;
						break;
					}
				}
				
				if(notAssociatedSiteObjIndex != null) {
					thisEntityJSONArray.remove(notAssociatedSiteObjIndex); //Removing from json array
				}
			}
		}
		// Without a -1 entry the superclass validates the array as given.
		if(notAssociatedSiteObjIndex == null) {
			return super.checkAllowedValuesAndGetIDs(referringEntity,referringField,referringEntityId,thisEntityJSONArray,currentValuesInDB);
		}
		JSONArray jsonArray;
		// When -1 was the only entry the array is now empty, and the superclass is skipped. For
		// example [{id:-1}] returns just the temp -1 object, and [{id:5},{id:-1}] validates
		// [{id:5}] and then has -1 appended.
		if (thisEntityJSONArray.length() == 0) {
			jsonArray = new JSONArray();
		} else {
			jsonArray = super.checkAllowedValuesAndGetIDs(referringEntity,referringField,referringEntityId,thisEntityJSONArray,currentValuesInDB);
		}		
		jsonArray.put(EntityBeanUtil.getTempObject(entity, Long.valueOf(-1))); //Adding back the "not in any site" entry
		return jsonArray;
	}
	
	/**
	 * Starts from the superclass filter and always ANDs a criterion on SiteDefinition.ISDELETED
	 * with false, so soft-deleted sites are not listed.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
	    Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
	    try {
		    if(cri != null) {
	    		cri = cri.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
	    	}
		    else {
	    		cri = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0);
		    }
	    	// A user with the SDSiteAdmin role and a site restriction is further limited to the
	    	// site ids in their cached user-site mapping.
	    	if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()) {
				Vector sites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
				// The first null entry is removed before the vector is turned into the id array
				// for the criterion.
				sites.remove(null);
				if(cri != null)	{
					cri = cri.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8));
				}
				else {
					cri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8);
				}
			}
			return cri;
		}catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);		}
		}
	
	
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField,
			Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		// When technicians or users look up sites, SiteConfigSettings is joined on SITEID.
		if("technician".equals(referringEntity.getName()) || "user".equals(referringEntity.getName())) {
			sql.addJoin(new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"},1));
		}
		
		return sql;
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray toReturn = super.converToJSONArray(apiRequest, query, listInfo);
		return toReturn;
	}
	/**
	 * Lets the superclass fill the allowed values, then may put a {"id":"-1","name":<localized
	 * no-site label>} entry first in the list.
	 */
	@Override
	public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList,ListInfo info) {
		super.appendAllowedValues(referringEntity, referringField, allowedValuesList,info);
		try {
			String contextParam = null;
			if((APIContext.getAPIRequest() != null) && (APIContext.getAPIRequest().inputData != null)) {
				contextParam = APIContext.getAPIRequest().inputData.getContextParam();
			}
			//Whether the "not in any site" value is allowed for the release module.
			boolean isNASassociatedFORReleaseModule = false;
			if((referringEntity != null) && ("release".equals(referringEntity.getName()))) {
				if(ServiceDeskUtil.getInstance().isTechnician()) {
					isNASassociatedFORReleaseModule = !ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction() || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
				}else {
					Long userSiteID = ServiceDeskUtil.getInstance().getRequesterSite(APIContext.getAPIRequest().userId);
					isNASassociatedFORReleaseModule = (userSiteID.longValue() == -1);
				}
			}
			// The entry is only added on the page starting at index 1, so later pages do not
			// repeat it.
			if (info.getStartIndex() != 1) {
			    return;
			}
			// The request.site field gets no extra entry when SiteUtil reports param support for
			// request rules.
			if( referringEntity != null && referringField != null && "request".equals(referringEntity.getName()) && "site".equals(referringField.getName())){
				if(SiteUtil.getInstance().isSupportedForParamForRequestRules()){
					return;
				}
				
			}	
			// Because of operator precedence this reads (not site_sys_attribute and not the
			// workflow context and not site_ip_mapping and (SDAdmin or "Resources not in any
			// site")) or the release flag, so the release flag alone is enough to add the entry.
			if (!"site_sys_attribute".equals(referringField.getName()) && !"workflow".equals(contextParam)&&!"site_ip_mapping".equals(referringEntity.getName())&& (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || isNASassociatedFORReleaseModule) {  //No I18N
				Rule searchRule = info.getSearchRule();
				String searchValue = null;
				if(searchRule != null) {
					// The search rule's first expression is cast to Like, and its right operand
					// text becomes the search value.
					Like searchCondition = (Like)(searchRule.getExpressions().get(0)); //Here there will not be any condition as Name is Like. ex. Rule = "name LIKE "%Corporate"
					searchValue = searchCondition.getRightOperand().toString();
				}
				// With a search, the entry is kept only if the lower-cased localized label
				// contains the lower-cased search text. For example a search for "SITE" matches
				// any label containing "site".
				if(searchRule == null || SDResourceBundle.getI18nMsg("common.site.nosite").toLowerCase().contains(searchValue.toLowerCase()))
				{
				HashMap hMap = new HashMap();
				hMap.put("id", "-1");
				hMap.put("name", SDResourceBundle.getI18nMsg("common.site.nosite"));
				allowedValuesList.addFirst(hMap);
				}
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes one site or a bulk set. All ids are checked first and one entity-movement map is
	 * built for the whole set, then each id is processed separately so one failure does not stop
	 * the rest.
	 */
	public APIResult delete(APIRequest apiRequest) {
		try {
			// An overlapping call fails at once. The outer catch turns this into a single failure
			// message, and the finally block resets the flag.
			if(deleteExecutionStatus != COMPLETED) {
				throw new Exception(SDResourceBundle.getI18nMsg("sdp.admin.previous.request.on.progress"));
			}
			deleteExecutionStatus = STARTED;
			// A bulk request carries its ids in the input data; otherwise the single path id is
			// used.
			Long[] ids = apiRequest.isBulkOperation() ? apiRequest.inputData.getEntityIDs() : new Long[]{apiRequest.entityId};
			// Throws unless every id matches a site in the expected deleted state. Any failure
			// before the loop produces one failure message that carries no site id.
			isValidEntityForDelete(ids);
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			HashMap<String, Object> entityMovementHashMap = SiteUtil.getInstance().validateAndModifyInputToEntityMovementHashMap(inputJSON , ids);
			for (Long id : ids) {
				// The current entity id is set before each step so that the SiteUtil calls work on
				// this site.
				apiRequest.inputData.setCurrentEntityID(id);
				EntityMessages messages = new EntityMessages(id);
				try {
					SiteUtil.getInstance().preprocessSiteDelete(apiRequest,entityMovementHashMap);
					SiteUtil.getInstance().handleSiteDelete(apiRequest,messages);
				} catch (Exception e) {
					// API exceptions are recorded as they are. Other errors are logged and
					// reported with code 4005, carrying the message and the site's name.
					if(e instanceof SDPAPIException) {
						messages.addFailure(e);
					} else {
						LOGGER.log(Level.SEVERE, e.getMessage(),e);
						JSONObject returnJSON = new JSONObject();
						returnJSON.put("message",e.getMessage());
						returnJSON.put("name",ServiceDeskUtil.getInstance().getSiteName(id));
						messages.addMessageObject(MessageType.FAILED, 4005, returnJSON);
					}
				} finally {
					// Postprocessing runs for every id, even after a failure. Its own errors are
					// only logged, so the site's messages are still added.
					try{
						SiteUtil.getInstance().postprocessSiteDelete(apiRequest);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, e.getMessage(),e);
					}
					apiRequest.er.addMessages(messages);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unknown Error in v3 api" , e.getMessage());
			EntityMessages messages = new EntityMessages();
			messages.addFailure(e);
			apiRequest.er.addMessages(messages);
		} finally {
			deleteExecutionStatus = COMPLETED;
		}
		return new APIResult(apiRequest.er);
	}
	/**
	 * Dispatches on the convenience operation name and falls back to the superclass for names it
	 * does not handle.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		if("valid_sites_for_modify_association".equals(operation)){
			getValidSiteForDelete(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if("modify_association".equals(operation)){
			try{
				// modify_association runs only when no other run holds the flag. Otherwise a
				// failure message is added to the response.
				if(executionStatus == COMPLETED) {
					executionStatus = STARTED;
					modifyAssociation(apiRequest);
				} else {
					Exception e = new Exception(SDResourceBundle.getI18nMsg("sdp.admin.previous.request.on.progress"));
					EntityMessages messages = new EntityMessages();
					messages.addFailure(e);
					apiRequest.er.addMessages(messages);
				}
			} finally {
				executionStatus = COMPLETED;
			}
			return new APIResult(apiRequest.er);
		}else if("referring_sites".equals(operation)){
			return getReferringSitesBasedOnSetting(apiRequest);
		}
		
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Lists sites with refer-mode settings pointing at the site in the request. The rows are
	 * narrowed by the referring_sites branch of applyScopingRulesForSelectQuery.
	 */
	private APIResult getReferringSitesBasedOnSetting(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("referring_sites");
		try{
			// Without an entity id nothing is listed, and an empty "referring_sites" response is
			// returned.
			Long siteId = apiRequest != null ? apiRequest.entityId:null;
			if(siteId != null){
				JSONObject inputJSON = apiRequest != null ? (apiRequest.inputData != null ?apiRequest.inputData.getInputJSON() : null): null;
				// In org.json, NULL.equals is also true for a Java null, so missing input JSON
				// fails with 4001 too.
				if (JSONObject.NULL.equals(inputJSON)) {
					throw new SDPAPIException(4001);
				}
				ListInfo listInfo = apiRequest.inputData.getListInfo();
				// Defaults are 100 rows from index 1, and the fields id, name and deleted when
				// none are requested.
				if(listInfo == null){
					listInfo = new ListInfo();
					listInfo.setRowCount(100);
					listInfo.setStartIndex(1);
				}
				List<String> fieldRequired = listInfo.getRequiredFields();
				if (fieldRequired == null || fieldRequired.size() == 0) {
					fieldRequired = new ArrayList<String>();
					fieldRequired.add("id");
					fieldRequired.add("name");
					fieldRequired.add("deleted");
					listInfo.setFieldsRequired(fieldRequired);
				}
				
				apiRequest.inputData.setListInfo(listInfo);
				return new APIResult(getList(apiRequest.inputData.getListInfo(), apiRequest));
			}
		}catch(Exception e){
			em.addFailure(e);
		}
		finally{
			er.addMessages(em);
		}
		
		return new APIResult(er);
	}
	
	/**
	 * Reports which sites may receive a deleted site's associated entities and configuration
	 * references. The results come back as a success message with code 4101.
	 */
	private void getValidSiteForDelete(APIRequest apiRequest) throws Exception {
		InputData inputData = apiRequest.inputData;
		Long[] ids = inputData.getEntityIDs();
		JSONObject inputJSON = inputData.getInputJSON();
		DataObject siteDO = SiteUtil.getInstance().getBaseSiteDOForDelete(ids , null);
		JSONObject validSiteList = new JSONObject();
		EntityMessages message = new EntityMessages();
		
		JSONArray validSiteForAssociatedEntity = new JSONArray();
		JSONObject validSiteForConfigEntity = new JSONObject();
		// input_needed_for is matched by substring, so one value can contain both
		// "AssociatedEntities" and "ReferringEntities". Without the key both lists are computed,
		// and with the key but neither word neither is.
		if(inputJSON != null && inputJSON.has("input_needed_for")) {
			String inputString = inputJSON.getString("input_needed_for");
			if(inputString.contains("AssociatedEntities")){
				validSiteForAssociatedEntity = SiteUtil.getInstance().getValidSiteForAssociatedEntity(siteDO);
			}
			if(inputString.contains("ReferringEntities")) {
				validSiteForConfigEntity = SiteUtil.getInstance().getValidSiteForConfigEntity(siteDO);
			}
		}else {
			validSiteForAssociatedEntity = SiteUtil.getInstance().getValidSiteForAssociatedEntity(siteDO);
			validSiteForConfigEntity = SiteUtil.getInstance().getValidSiteForConfigEntity(siteDO);
		}
		
		// Empty results are left out of the message object.
		if(validSiteForAssociatedEntity.length() != 0){
			validSiteList.put("input_for_assocaited_entity", validSiteForAssociatedEntity);
		}
		if(validSiteForConfigEntity.length() != 0){
			validSiteList.put("input_for_configuration_entity", validSiteForConfigEntity);
		}
		message.addMessageObject(MessageType.SUCCESS, 4101, validSiteList);
		apiRequest.er.addMessages(message);
		
	}
	
	/**
	 * Runs only when MDHSettings reports the setup; otherwise an "sdp.api.unauthorized" failure is
	 * added. It then reuses delete, which reads the movement input from the request JSON.
	 */
	private void modifyAssociation(APIRequest apiRequest) throws Exception{
		if(!MDHSettings.getInstance().isMDHSetup()){
			EntityMessages messages = new EntityMessages();
			messages.addLocalizedMesasge(MessageType.FAILED, "sdp.api.unauthorized"); //No I18N
			apiRequest.er.addMessages(messages);
		} else {
			delete(apiRequest);
		}
	}
	/**
	 * Counts matching site rows and throws SDPAPIException 4001, naming the identifier field,
	 * unless the count equals the number of ids. Duplicates therefore fail: ids {3,3} count 1 row
	 * against a length of 2.
	 */
	private void isValidEntityForDelete(Long[] ids) throws Exception {
		try {
			Field idField = EntityFields.getIdentifierField(entity);
			String table = idField.getTableName();
			String columnName = idField.getColumnName();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			// The count column is given the id column's name and table alias, so
			// getFirstValue(table, columnName) can read the count back.
			Column column = Column.getColumn(table,columnName).count();
			column.setColumnName(columnName);
			column.setTableAlias(table); //validating only with IDs.
			sq.addSelectColumn(column);
			Criteria crit = new Criteria(Column.getColumn(table, columnName), ids, 8);
			boolean isDeleted = false;
			// With the MDH setup and the SDAdmin role, only sites whose ISDELETED is true count;
			// otherwise only sites whose ISDELETED is false count.
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				isDeleted = true;
			}
			crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), isDeleted, 0));
			sq.setCriteria(crit);
			if(((Integer)DataAccessUtil.getInstance().get(sq).getFirstValue(table, columnName)) != ids.length){
				throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
			}
				
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * A JSON null input gives a criterion comparing the site column with null. A "name" input is
	 * resolved to that site's id through getPartialData, and any other input goes to the
	 * superclass.
	 */
	@Override
	protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field field, Field dependantField) throws Exception {
		if (JSONObject.NULL.equals(input)) {
			return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, 0);
		}
		if (input.has("name")) {
			EntityBeanObject siteBean = getPartialData(input.getString("name"), "name");
			return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), siteBean.getId(), 0);
		}
		return super.getRefEntityCriteriaForAllowedValues(input, field, dependantField);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Only the referring_sites operation adds the join and the refer-mode criteria below.
		if(apiRequest != null && apiRequest.convenienceOperationName != null && "referring_sites".equals(apiRequest.convenienceOperationName) ){
			List<Join> queryJoins = query.getJoins();
			Join siteConfigSettingsJoin = new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"},1);
			if (!queryJoins.contains(siteConfigSettingsJoin)){
		    	query.addJoin(siteConfigSettingsJoin);
		    }
			
			
			// Selects refer-mode settings whose REFER_TO_SITE_ID is the requested id, or is null
			// when the id is 0.
			Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"),"refer",0);
			if(apiRequest.entityId == 0) {
				cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),null,0));
			}
			else {
				cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings","REFER_TO_SITE_ID"),apiRequest.entityId,0));
			}
			JSONObject inputJSON = apiRequest != null ? (apiRequest.inputData != null ?apiRequest.inputData.getInputJSON() : null): null;
			// An optional non-empty "for" names one configuration. A config id of 0 from that
			// lookup adds no CONFIGID filter, so all configurations are kept.
			if (!JSONObject.NULL.equals(inputJSON) && inputJSON.has("for")) {
				String forAttribute = inputJSON.optString("for");
				if (forAttribute != null && !"".equals(forAttribute)) {
						int configId = SiteUtil.getInstance().getConfigIdForName(forAttribute);
						if (configId != 0) {
							cri = cri.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),configId,0));
						}
				}
			}
			// The new criteria are ANDed onto whatever scoping the superclass already set.
			cri = query.getCriteria() != null ? (query.getCriteria().and(cri)):cri;
			query.setCriteria(cri);
		}
	}
	
	@Override
	public  SelectQuery getSelectQueryForEntityGet(Long id) throws Exception { 
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		// Outside asset builds the SiteConfigSettings columns and join are added, so the fetched
		// DataObject holds the rows that convertToJSON turns into "settings".
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));  
			query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));        
			query.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
			query.addSelectColumn(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"));
			query.addSelectColumn(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"));
			Join siteConfigSettingsJoin = new Join("SiteDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"},1);
			query.addJoin(siteConfigSettingsJoin);
		}
		return query;
	}
	
	/**
	 * A site added outside a several-portal setup (where SiteEntityListener adds them per portal) keeps the settings
	 * its input gives, the others referring to the default's, as SiteConfigSettings rows of the new site.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		if (apiRequest.operation == com.calvodex.sdpod.v3api.EntityOperation.ADD && !MDHSettings.getInstance().isMDHSetup()) {
			// The site id is read from the DataObject that the superclass built, so the merged
			// settings rows refer to the new site.
			dobj.merge(SiteUtil.getInstance().getSiteRelatedSettingsDOForAddOperation(
					apiRequest.inputData.getCurrentBeanObject().optJSONObject("settings"), dobj.getFirstValue("SiteDefinition", "SITEID")));
		}
		return dobj;
	}

	@Override
 	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject siteBeanObject = super.convertToJSON(apiRequest, dobj);
		if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
			JSONObject siteConfigJSON = new JSONObject();
			Map<Integer,String> settingsMap = getSettingsKeyMap();
			// Only SiteConfigSettings rows that pass this criterion against CONFIGID 8 are read.
			Criteria globalSettingExclusionCriteria = new Criteria(new Column("SiteConfigSettings", "CONFIGID"), Integer.valueOf(8), 1);
			Iterator iter = dobj.getRows("SiteConfigSettings",globalSettingExclusionCriteria);
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				Integer configId = (Integer)r.get("CONFIGID");
				String mode = (String)r.get("SETTINGDETAIL");
				Long referringSiteId = (Long)r.get("REFER_TO_SITE_ID");
				String configuration_name = settingsMap.get(configId);
				siteConfigJSON.put(configuration_name, constructConfigurationModeJSON(mode,referringSiteId));
			  }
			 siteBeanObject.put("settings",siteConfigJSON);
		}
		return siteBeanObject;
	}
	
	/**
	 * Returns null for a null or empty mode. Putting null into an org.json object removes the key,
	 * so such a configuration is left out of "settings".
	 */
	private JSONObject constructConfigurationModeJSON(String mode,Long referringSite) throws Exception{
		JSONObject modeJSON = null;
		if((mode != null) && !(mode.isEmpty())){
			modeJSON = new JSONObject();
			modeJSON.put(MODE_KEY, mode);
		}
		// Only refer mode with a referenced site id gets the nested site object, holding the id as
		// a string and the site name.
		if(REFER_MODE.equals(mode) && referringSite != null){
			JSONObject siteDetailsJSON = new JSONObject();
			siteDetailsJSON.put("id", referringSite.toString());
			siteDetailsJSON.put("name",ServiceDeskUtil.getInstance().getSiteName(referringSite));
			modeJSON.put("site",siteDetailsJSON);
			
		}
		return modeJSON;
	}
	
	/**
	 * Maps CONFIGID values to setting keys; for example 7 maps to "technicians" and 5 to
	 * "business_rules".
	 */
	private HashMap<Integer,String> getSettingsKeyMap(){
		HashMap<Integer,String> settingsMap = new HashMap<Integer, String>();
		settingsMap.put(1,OPERATIONAL_HOURS);
		settingsMap.put(2,HOLIDAYS);
		settingsMap.put(7,TECHNICIANS);
		settingsMap.put(4,GROUPS);
		settingsMap.put(3,DEPARTMENTS);
		settingsMap.put(5,RULES);
		settingsMap.put(6,SLA);
		return settingsMap;
	}
}
