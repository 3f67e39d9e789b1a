/*
 * Central static helpers for templates: loads a JSON configuration once, then finds the template
 * entity behind a templating entity and fetches default or master templates through rule searches,
 * caching both by templating entity name. It also edits layout JSON (removing fields, validating
 * column and row sizes, clearing default values), pages through every template via the list API,
 * updates or deletes stored field values, and decides per user which layout fields may be viewed
 * or edited. Role decisions go through a TemplateAgent chosen per category from the configuration
 * and kept in a process-wide map, so getCategoryInstance must succeed before any role check.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.templates.TemplateAgent;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUtil {
	public static final String PERMITTED_FIELDS = "permitted_fields";
	public static final String TEMPLATING_FIELDS = "templating_fields";
	public static final String COPY_TEMPLATE = "copy_template";
	public static final List<String> TEMPLATE_TABLE_LIST = Arrays.asList(new String[] {"TemplateDefinition", "LayoutConfig", "LayoutSectionMapping", "SectionConfig", "TemplateFieldValues", "SiteDefinition", "SDOrganization", "Workflow"});
	
	private static final Logger LOGGER = Logger.getLogger(TemplateUtil.class.getName());
	private static final JSONObject TEMPLATE_CONFIG;
	/**
	 * Agents keyed by category name; filled only by getCategoryInstance and never cleared, so each
	 * category gets one agent instance after its first successful creation.
	 */
	private static final Map<String, TemplateAgent> TEMPLATE_AGENT_MAP = new HashMap<>();
	
	static {
		// Reads template_config.json from the configuration directory in 1024-character chunks
		// into one string, then parses it as the whole configuration; the reader is closed in
		// finally even when a read fails.
		BufferedReader br = null;
		StringBuilder strBuilder = new StringBuilder();
		try {
			File file = new File(SDDataManager.getInstance().getConfDir() + "template_config.json");
			br = new BufferedReader(new FileReader(file));	
			char[] buffer = new char[1024];
			int len =0;
			while ((len = br.read(buffer, 0, buffer.length)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		TEMPLATE_CONFIG = new JSONObject(strBuilder.toString());
	}
	
	private static JSONObject getTemplateConfig() {
		return TEMPLATE_CONFIG;
	}
	
	/**
	 * Looks up the category's object in the configuration and falls back to the "general" object
	 * when the category has none; returns null when the chosen object lacks the key, and
	 * getJSONObject throws if "general" itself is absent.
	 */
	public static Object getConfig(String category, String config) {
		JSONObject configJson = getTemplateConfig().optJSONObject(category);
		if(configJson == null) {
			configJson = getTemplateConfig().getJSONObject("general");
		}
		return configJson.opt(config);
	}
	
	/**
	 * Scans every field of the templating entity for one whose referenced entity has "template" as
	 * parent; the loop does not stop early, so with two such fields the later one in the list
	 * wins. Throws IllegalArgumentException when none matches, which isFAFRSupported relies on.
	 */
	public static Entity getTemplateEntity (String templatingEntityName) {
		Entity entity = Entity.getByName(templatingEntityName);
		List<Field> entityFields = entity.getFields();
		Field templateField = null;
		for(Field field:entityFields) {
			Entity refEntity = field.getRefEntity();
			if(refEntity!=null && "template".equals(refEntity.getParentEntityName())) {
				templateField = field;
			}
		}
		if(templateField==null) {
			throw new IllegalArgumentException("Entity does not have template field.");
		}
		return templateField.getRefEntity();
	}
	
	public static TemplateBean getTemplateBean(String templatingEntityName, Long templateId) throws Exception {
		return (TemplateBean) EntityBeanUtil.getTempObject(getTemplateEntity(templatingEntityName),templateId);
	}
	
	/**
	 * Builds a rule from the JSON search criteria and runs it through the entity's handler;
	 * returns null when the handler is not a DefaultEntityHandler or nothing matches, and
	 * otherwise the first hit cast to TemplateBean.
	 */
	public static TemplateBean getTemplate(Entity entity,JSONObject moduleSearchRule) throws Exception {
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(moduleSearchRule)).build();
		APIHandler handler = entity.getHandlerInstance();
		EntityBeanObject eob=null;
		if(handler instanceof DefaultEntityHandler) {
				eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
		}
		return (TemplateBean) eob;
	}
	
	/**
	 * The module argument is the templating entity name used as the cache key in
	 * getDefaultTemplate.
	 */
	public static Long getDefaultTemplateId(Entity entity, String module) throws Exception {
		TemplateBean defaultTemplate = getDefaultTemplate(entity, module);
		return defaultTemplate != null ? defaultTemplate.getId() : null;
	}
	
	public static Long getTemplateId(Entity entity,JSONObject moduleSearchRule) throws Exception {
		Long entityId = null;
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(moduleSearchRule)).build();
		APIHandler handler = entity.getHandlerInstance();
		if(handler instanceof DefaultEntityHandler) {
			EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
			if(eob != null) {
				entityId = eob.getLong("id");
			}
		}
		return entityId;
	}
	
	/**
	 * Produces a tree whose root matches "module" equal to the templating entity's module id, with
	 * two children: is_default true and deleted equal to isInactive. With isInactive false this
	 * finds the active default template; getMasterTemplate passes true to find the deleted default
	 * one.
	 */
	public static JSONObject getDefaultOrMasterSearchRule(Entity entity, boolean isInactive) throws JSONException, SDPAPIException {
		JSONObject defaultSearchRule = new JSONObject();
		defaultSearchRule.put("field","is_default")
							.put("value", true)
							.put("condition", Operation.Conditions.IS)
							.put("logical_operator"," AND ");
		JSONObject moduleSearchRule = new JSONObject();
		moduleSearchRule.put("field","module")
							.put("value", getTemplatingEntityId(entity.getName()))
							.put("condition", Operation.Conditions.IS)
							.put("logical_operator"," AND ");
		JSONObject inactiveSearchRule = new JSONObject();
		inactiveSearchRule.put("field","deleted")
							.put("value", isInactive)
							.put("condition", Operation.Conditions.IS)
							.put("logical_operator"," AND ");
		JSONArray children = new JSONArray();
		children.put(defaultSearchRule);
		children.put(inactiveSearchRule);
		moduleSearchRule.put("children", children);
		return moduleSearchRule;
	}
	
	public static TemplateBean getDefaultTemplate(Entity templateEntity, String templatingEntity) throws Exception {
		// Cached under DEFAULT_TEMPLATE plus the templating entity name; a null from the cache
		// counts as a miss, so a template that is not found is searched for again on the next
		// call.
		TemplateBean defaultTemplate = (TemplateBean) CacheUtil.getFromCache("DEFAULT_TEMPLATE", templatingEntity);
		if(defaultTemplate == null) {
			defaultTemplate = getTemplate(templateEntity, getDefaultOrMasterSearchRule(templateEntity, false));
			// The cache entry is tied to the handler's table list so that entry belongs with
			// changes to the tables the template is read from.
			Set<String> tableList = ((TemplateHandler)templateEntity.getHandlerInstance()).getTableListForCache();
			CacheUtil.addToCache("DEFAULT_TEMPLATE", templatingEntity, defaultTemplate, new ArrayList<>(tableList));
		}
		return defaultTemplate;
	}
	/**
	 * Same flow as getDefaultTemplate, but cached under MASTER_TEMPLATE and searching for the
	 * default template whose deleted flag is true.
	 */
	public static TemplateBean getMasterTemplate(Entity templateEntity, String templatingEntity) throws Exception {
		TemplateBean masterTemplate = (TemplateBean) CacheUtil.getFromCache("MASTER_TEMPLATE", templatingEntity);
		if(masterTemplate == null) {
			masterTemplate = getTemplate(templateEntity, getDefaultOrMasterSearchRule(templateEntity, true));
			Set<String> tableList = ((TemplateHandler)templateEntity.getHandlerInstance()).getTableListForCache();
			CacheUtil.addToCache("MASTER_TEMPLATE", templatingEntity, masterTemplate, new ArrayList<>(tableList));
		}
		return masterTemplate;	
	}
	
	/**
	 * The template's entity or relation name must resolve to an entity whose handler is a
	 * TemplateHandler, otherwise the cast throws ClassCastException.
	 */
	public static TemplateHandler getHandler(TemplateBean template) throws Exception {
		return (TemplateHandler) Entity.getByName(template.getEntityOrRelationName()).getHandlerInstance();
	}
	
	public static boolean hasField(TemplateBean template, String field_name) throws SDPAPIException {
		return true;
	}
	
	public static void checkFieldInTemplate(TemplateBean templateBean, String field_name) throws Exception {
		if(!hasField(templateBean, field_name)) {
			throw new SDPAPIException("sdp.common.template.error.fieldnotpresent",4001, field_name);
		}
	}
	
	/**
	 * Throws code 4001 with the request-template layout message when the bean has no "layouts"
	 * value; callers then work on the returned array in place.
	 */
	public static JSONArray getLayouts(TemplateBean template) throws SDPAPIException {
		if(template.opt("layouts") == null) {
			throw new SDPAPIException("sdp.api.requesttemplate.layout.invalid",4001);
		}
		return (JSONArray) template.opt("layouts");
	}
	
	public static String getTemplatingEntityName(String templateEntityName) throws SDPAPIException {
		TemplateHandler handler = (TemplateHandler)Entity.getByName(templateEntityName).getHandlerInstance();
		return handler.getEntityNameForTemplate();
	}
	
	/**
	 * Builds a map from SECTION_ID to parsed LayoutSection for every SectionConfig row marked
	 * IS_COMMON, caching it as REUSABLE_SECTIONS tied to the SectionConfig table. Nullable
	 * attribute, style and help-text columns become JSONObject.NULL. On any exception the error is
	 * logged and the method returns the map built so far without caching it, or null if the cache
	 * read itself failed.
	 */
	public static Map<Long, LayoutSection> getReusableSectionMap() {
		Map<Long, LayoutSection> reusable_sections = null;
		try {
		  reusable_sections = (Map<Long, LayoutSection>) CacheUtil.getFromCache("REUSABLE_SECTIONS");
			if(reusable_sections == null) {     
				reusable_sections = new HashMap<>();
				DataObject secDO = DataAccessUtil.getInstance().get("SectionConfig", new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), true, 0));//No I18N
				Iterator<Row> iterator = secDO.getRows("SectionConfig");//No I18N
				while(iterator.hasNext()) {
					Row row = iterator.next();
					JSONObject sectionJSON = new JSONObject()
							.put("name", row.getString("NAME"))
							.put("fields", new JSONArray(row.getString("FIELDATTRIBUTES")))
							.put("attributes", row.getString("SECTIONATTRIBUTES") != null ? new JSONObject(row.getString("SECTIONATTRIBUTES")) : JSONObject.NULL)
							.put("style_properties",row.getString("STYLE_PROPERTIES") != null ? new JSONObject(row.getString("STYLE_PROPERTIES")) : JSONObject.NULL)
							.put("help_text", row.getString("HELPTEXT") != null ? row.getString("HELPTEXT") : JSONObject.NULL)
							.put("column_count", row.getString("COLUMNCOUNT"))
							.put("entity", row.getLong("ENTITY_ID"));
					reusable_sections.put(row.getLong("SECTION_ID"),LayoutSection.parse(sectionJSON, null));
				}
				CacheUtil.addToCache("REUSABLE_SECTIONS", reusable_sections, Collections.singletonList("SectionConfig"));
			}  
		} catch (Exception e) {
		      LOGGER.log(Level.SEVERE, "Error while loading reusable sections", e);//No I18N;
		}
		return reusable_sections;  
	}
	
	
	
	/**
	 * Resolves the template entity's handler to the name of the entity it templates, then returns
	 * that module's id; getDefaultOrMasterSearchRule uses this as the "module" value.
	 */
	public static Long getTemplatingEntityId(String templateEntityName) throws SDPAPIException {
		TemplateHandler handler = (TemplateHandler)Entity.getByName(templateEntityName).getHandlerInstance();
		String templatingEntity = handler.getEntityNameForTemplate();
		return SDModuleUtil.getModuleDetails(templatingEntity).getId();
	}
	
	/**
	 * Parses each layout and returns at the first one whose field names include field_name; an
	 * empty layout array or no match throws code 4001 with the field name.
	 */
	public static void checkFieldInTemplate(EntityBeanObject templateBean, String field_name) throws Exception{ 
		JSONArray layouts = getLayouts(templateBean);
		for(int i=0;i<layouts.length();i++) {
			if (Layout.parse(layouts.getJSONObject(i)).getFieldNames().contains(field_name)) {
				return;
			}
		}
		throw new SDPAPIException("api.common.template.error.defaultfieldmissing",4001, field_name);
	}
	
	/**
	 * Collects the position of every field whose name is in removeFields across all layouts and
	 * sections, then removes them. Example: fields at indices 1 and 3 of one section are stored as
	 * [3, 1], so index 3 is removed first and index 1 still points at the right field. Returns
	 * true when at least one field was removed.
	 */
	public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> removeFields) {
		List<JSONObject> removableIndices = new ArrayList<>();
		for(int layout_idx =0 ; layout_idx < layouts.length(); layout_idx++) {
				JSONArray sections = layouts.getJSONObject(layout_idx).getJSONArray("sections");
				for(int section_idx=0; section_idx < sections.length(); section_idx++) {
					JSONArray sectionFields = sections.getJSONObject(section_idx).getJSONArray("fields");
						for(int field_idx=0; field_idx < sectionFields.length(); field_idx++) {
							if(removeFields.contains(sectionFields.getJSONObject(field_idx).getString("name"))) {
								// Prepended so that removal runs from the last index backwards
								removableIndices.add(0, new JSONObject("{layout_idx:"+layout_idx+",section_idx:"+section_idx+",field_idx:"+field_idx+"}"));
							}
						}
				}
		}
		for(Object removableIndex:removableIndices) {
			JSONObject ri = (JSONObject) removableIndex;
			layouts.getJSONObject(ri.getInt("layout_idx")).getJSONArray("sections").getJSONObject(ri.getInt("section_idx")).getJSONArray("fields").remove(ri.getInt("field_idx"));
		}
		return removableIndices.size() > 0;
	}
	
	/**
	 * Clears the template's stored default values for the given names inside the module's
	 * sub-object. A real entity field is kept but set to an empty array if it is a collection, or
	 * to JSON null otherwise, so a later update clears it; any other name is treated as a
	 * user-defined field and its key is removed from each UDF holder object that contains it.
	 */
	public static void removeDefaultValueForFields(String module, EntityBeanObject template, List<String> fields) throws Exception {
		Entity templatingEntity = Entity.getByName(module);
		EntityBeanObject defVal = template.getEntityBeanObject(module);
		List<Field> udfHolders = EntityFields.getUDFHolderFields(templatingEntity);
		for(String fieldName: fields) {
			Field field = EntityFields.getFieldByName(templatingEntity, fieldName);
			if(field != null) {
				defVal.put(fieldName, field.isCollection() ? new JSONArray() : JSONObject.NULL);
			} else {
				for(Field udfHolder:udfHolders) {
					if(defVal.has(udfHolder.getName()) && defVal.optJSONObject(udfHolder.getName()).has(fieldName)) {
						defVal.optJSONObject(udfHolder.getName()).remove(fieldName);
					}
				}
			}
		}
	}
	
	/**
	 * Same check as the TemplateBean overload but reports code 4001 naming "layouts" instead of
	 * the layout-invalid message.
	 */
	public static JSONArray getLayouts(EntityBeanObject template) throws SDPAPIException {
		if(template.opt("layouts") == null) {
			throw new SDPAPIException(4001,"layouts");
		}
		return (JSONArray) template.opt("layouts");
	}
	
	/**
	 * Checks each entry's position: col_size must lie from 0 to 12 inclusive and row_size must
	 * equal 1 when present, each failure throwing code 4001 with the field name. Entries with a
	 * nested "fields" array are checked recursively, so a section's fields follow the same rules.
	 */
	public static void validateLayout(JSONArray layoutArray) throws Exception {
		int allowedColumnCountInGrid = 2;
		boolean layoutGrid[][] = new boolean[layoutArray.length()][allowedColumnCountInGrid];
		
		List<JSONObject> sectionsList = new ArrayList<>();
		for(int i=0; i< layoutArray.length();i++) {
			JSONObject fieldJSON = layoutArray.getJSONObject(i);
			String fieldName = fieldJSON.getString("name");
			boolean new_field = true;
			
			JSONObject position = fieldJSON.optJSONObject("position");
			if(!position.isNull("col_size") && (position.getInt("col_size") > 12 || position.getInt("col_size") < 0)) {
				throw new SDPAPIException("api.common.template.colsize.invalid.range", fieldName, 4001, new ArrayList<>());
			}
			if(!position.isNull("row_size") && position.getInt("row_size") != 1) {
				throw new SDPAPIException("api.common.template.rowsize.invalid", fieldName, 4001, new ArrayList<>());
			}
			if(fieldJSON.has("fields")) {
				validateLayout(fieldJSON.getJSONArray("fields"));
			}
		}
	}
	
	/**
	 * Removes a deleted field from every template of the template entity: only templates whose
	 * layouts actually held the field have their default value cleared and are saved through the
	 * update API.
	 */
	public static void handleDynamicFieldDelete(String module, String templateEntityName, String layoutFieldName) throws Exception {
		JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray().put("id"));
		JSONArray templates = getAllTemplates(templateEntityName, listInfo);
		Entity templatingEntity = Entity.getByName(templateEntityName);
		for(int i=0; i< templates.length(); i++) {
			EntityBeanObject templateBean = (EntityBeanObject)templates.getJSONObject(i);
			
			if(removeFieldsFromLayout(getLayouts(templateBean), Arrays.asList(layoutFieldName))) {
				removeDefaultValueForFields(module, templateBean, Collections.singletonList(layoutFieldName));
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(templateEntityName, templateBean.getId(), null, templateBean, APIContext.getLoggedInUserId(), true, false, true, false, null, false);
				// A failed update throws at once, so templates already updated earlier in the loop
				// stay changed while later ones are left untouched.
				if(apiRequest.result.er.getFinalStatus().equals(MessageType.FAILED)) {
					throw new Exception("Exception while updating template");
				}
			}
		}
	}
	
	/**
	 * Fetches all templates in pages of 100 through the list API, appending each page to one
	 * array. start_index goes 1, 101, 201 and so on until list_info reports no more rows or a call
	 * does not succeed, in which case the templates gathered so far are returned. The caller's
	 * listInfo is modified, as row_count and start_index are written into it.
	 */
	public static JSONArray getAllTemplates(String templateEntityName, JSONObject listInfo) throws Exception {
		Entity templatingEntity = Entity.getByName(templateEntityName);
		JSONArray templates = new JSONArray();
		if(listInfo == null) {
			listInfo = new JSONObject();
		}
		listInfo.put("row_count", 100);
		SDPAPIUtil.getNavigationInfo(templatingEntity.getPath());
		boolean hasMoreRows = true;
		int start_index = 1;
		
		while(hasMoreRows) {
			listInfo.put("start_index", start_index);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(templateEntityName, listInfo, null, null, true, false);
			if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
				JSONArray templatesFetched = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray(templatingEntity.getPluralName());
				for(int i=0;i<templatesFetched.length();i++) {
					templates.put(templatesFetched.getJSONObject(i));
				}
				hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
				start_index += 100;
			} else {
				hasMoreRows = false;
			}
		}
		return templates;
	}
	
	/**
	 * Deletes the TemplateFieldValues rows matching all three of template id, field id and default
	 * value; a DataAccessException is logged and not rethrown.
	 */
	public static void deleteTemplateValue(Long templateId, Long fieldId, Object templateValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "DEFAULT_VALUE"), templateValue, 0));
			DataAccessUtil.getInstance().delete(criteria);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, e,()->String.format("Error while deleting fieldId: %d && templateValue: %s", fieldId, templateValue));
		}
	}
	
	/**
	 * Reads the TemplateFieldValues rows for the template and field, sets DEFAULT_VALUE on the
	 * first one only and writes it back; data-access errors are logged and not rethrown.
	 */
	public static void UpdateTemplateValue(Long templateId, Long fieldId, Object templateValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));
			DataObject dobj = DataAccessUtil.getInstance().get("TemplateFieldValues", criteria);
			Row row = dobj.getFirstRow("TemplateFieldValues");
			row.set("DEFAULT_VALUE", templateValue);
			dobj.updateRow(row);
			dobj = DataAccessUtil.getInstance().update(dobj);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, e,()->String.format("Error while updating fieldId: %d && templateValue: %s", fieldId, templateValue));
		}
	}
	
	/**
	 * Returns true when any role in the category's configured list under config is one of the
	 * user's roles, as reported by the category's agent. Example: configured ["Admin","Tech"] and
	 * user roles ["Tech"] gives true.
	 */
	public static boolean isUserAllowed(String category,Long userId, String config) throws Exception {
		TemplateAgent templateAgent = getCategoryInstance(category);
		List<String> rolesForUser = templateAgent.getUserRoles(userId);
		JSONArray moduleConfigList = (JSONArray) getConfig(category, config);
		for(int i=0;i<moduleConfigList.length();i++) {
			if(rolesForUser.contains(moduleConfigList.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Asks the category agent for the user's roles and the layouts this user may see, then
	 * flattens them into fields keyed by name. For GET, a field without permission settings is
	 * allowed, and one with view roles is allowed when the user holds any of them. For UPDATE or
	 * ADD the same happens with edit roles, and each real entity field also gets the template's
	 * non-null value for it. Every field enters the map whatever its allowed flag, and other
	 * operations return an empty map.
	 */
	public static Map<String, LayoutField> getPermittedFieldMapFromLayout(TemplateBean templateResultObj,EntityBeanObject currentBean, APIRequest apiRequest, EntityOperation operation, Entity entity) throws Exception{
		TemplateAgent templateAgent = getCategoryInstance(entity.getName());
		EntityBeanObject templateModuleObj = (EntityBeanObject)templateResultObj.optJSONObject(entity.getName());
		JSONArray layoutArray = templateResultObj.getLayouts();
		List<String> rolesForUser = templateAgent.getUserRoles(currentBean, apiRequest);
		JSONArray allowedlayouts = templateAgent.getLayouts(currentBean, apiRequest, layoutArray);
		Layouts layouts = Layouts.parse(allowedlayouts);
        List<LayoutField> layoutFields = layouts.getFields();
        Map<String, LayoutField> permittedFieldNameMap = new HashMap<>();
        if(operation == EntityOperation.GET) {
        	for (LayoutField layoutField : layoutFields) {
        		if(layoutField.getPermission() == null) {
        			layoutField.setUserAllowed(true);
        		} else if(layoutField.getViewRoles() !=null && layoutField.getViewRoles().length > 0) {
	        		String viewRoles[] = layoutField.getViewRoles();
	        		for(String viewRole : viewRoles) {
	        			if(rolesForUser.contains(viewRole)) {
	        				layoutField.setUserAllowed(true);
	        				break;
	        			}
	        		}
        		}
        		permittedFieldNameMap.put(layoutField.getName(), layoutField);
        	}
        }
        else if(operation == EntityOperation.UPDATE  || operation == EntityOperation.ADD) {
        	for (LayoutField layoutField : layoutFields) {
        		Field field = EntityFields.getFieldByName(entity, layoutField.getName());
        		// Only fields known to the entity are looked up in the template's module object;
        		// layout-only names get no template value.
        		if(field != null && !templateModuleObj.isNull(field)) {
        			layoutField.setTemplateValue(templateModuleObj.get(field));
        		}
        		if(layoutField.getPermission() == null) {
        			layoutField.setUserAllowed(true);
        		} else if(layoutField.getEditRoles() !=null && layoutField.getEditRoles().length > 0) {
        			String editRoles[] = layoutField.getEditRoles();
	        		for(String editRole : editRoles) {
	        			if(rolesForUser.contains(editRole)) {
	        				layoutField.setUserAllowed(true);
	        				break;
	        			}
	        		}
        		}
        			permittedFieldNameMap.put(layoutField.getName(), layoutField);
        		}
        }
        return permittedFieldNameMap;
	}
	
	/**
	 * Returns the API names of form fields mapped to this entity or any of its parent modules,
	 * cached per entity name and per helpdesk taken from MDHThreadLocal, with the cache tied to
	 * EntityFieldMapping. The entity must be an SDModule, since its id is read through that cast.
	 */
	public static List<String> getTemplatingFieldsForEntity(Entity entity) throws Exception {
		String cacheKey = "templating_fields_"+entity.getName();//No I18N
		List<String> templatingFields = (List<String>) CacheUtil.getFromCache(cacheKey, MDHThreadLocal.getHelpdesk());
		if(templatingFields == null) {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));//No I18N
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping",  "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping",  "FIELD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases",  "COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases",  "API_NAME"));
			// Joins each mapped field to its alias row on FIELD_ID equal to COLUMNALIASESID so the
			// query can filter on FORM_FIELD and read API_NAME.
			selectQuery.addJoin(new Join("EntityFieldMapping","ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, 1));//No I18N
			List<Long> modules = SDModuleUtil.getParentModules(((SDModule) entity).getId());
			modules.add(((SDModule) entity).getId());
			Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), modules.toArray(), 8);
			crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "FORM_FIELD"), true, 0));
			selectQuery.setCriteria(crit);
			DataObject fieldsObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selectQuery);
			templatingFields = (List<String>)fieldsObj.getRowsAsStream("ColumnAliases").map(f-> f.getString("API_NAME")).collect(Collectors.toList());//No I18N
			CacheUtil.addToCache(cacheKey, MDHThreadLocal.getHelpdesk(), templatingFields, Arrays.asList("EntityFieldMapping"));
		}
		return templatingFields;
	}
	
	/**
	 * The agent class must live in com.calvodex.servicedesk.templates and have a public
	 * constructor taking the category. One agent per category is kept for the life of the process.
	 */
	public static TemplateAgent getCategoryInstance(String category) throws  Exception{
		if(TEMPLATE_AGENT_MAP.containsKey(category)) {
			return TEMPLATE_AGENT_MAP.get(category);
		}
		// The agent name comes from the category's configuration, or from "general" when the
		// category has none, and defaults to DefaultTemplateAgent when neither sets it.
		String agentName = (String) getConfig(category, "agent");//No I18N
			if(agentName == null) {
				agentName = "DefaultTemplateAgent";//No I18N
		}
		String className = "com.calvodex.servicedesk.templates."+agentName;
		try {
			Class handler = Class.forName(className);
			Constructor constructor = handler.getConstructor(String.class);
			TemplateAgent agent = (TemplateAgent) constructor.newInstance(category);
			TEMPLATE_AGENT_MAP.put(category, agent);
			return agent;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e, ()-> String.format("TemplateAgent instantiation failed for category: %s", category));
			throw e;
		}
	}

	/**
	 * Returns true when the templating entity has no template field, when its template entity does
	 * not descend from "template", or when it does and the template category's is_fafr_supported
	 * setting is true.
	 */
	public static boolean isFAFRSupported(String templatingEntity) {
		try {
			Entity entity = getTemplateEntity(templatingEntity);
			boolean isFAFRSupported = (boolean) getConfig(entity.getName(),"is_fafr_supported");
			Entity templateEntity = Entity.getByName("template");
			return !entity.isDescendantOf(templateEntity) || (entity.isDescendantOf(templateEntity) && isFAFRSupported);
		} catch (IllegalArgumentException exception) {
			return true;
		}
	}

}
