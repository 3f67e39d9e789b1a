/*
 * Loads entity definitions from the EntityDefinition table into SDModule objects held in
 * per-portal registries. It also rebuilds a module together with its child modules when its
 * definition changes, and answers lookups and filtered listings over those registries. Startup
 * runs initializeSDModule(), which walks every definition row for every portal. Later,
 * resetSDModule unregisters a module subtree and reloads it by name. Each module build swaps the
 * thread-local portal, helpdesk and user, and restores them in a finally block. The remaining
 * helpers build or delete ColumnAliases, EntityFieldMapping and OperationDefinition rows and
 * compose permission and licence predicates.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TemplateEntity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SDOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for fetching details of the dynamic module,
 *  reloading their dynamic entities 
 *  and creating a SDModule instance for each modules.
 */
public class SDModuleUtil {
	
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SDModuleUtil.class.getName());
	
	/**
	 * Cache name under which getDefaultLayout stores one layout JSON per module id.
	 */
	public static final String DEFAULT_LAYOUT = "DEFAULT_LAYOUT";
	
	/**
	 * Keeps dynamic modules that pass the licence check. Custom modules are checked under the
	 * shared key "custom_module" rather than under their own name.
	 */
	private static final Predicate<SDModule> IS_DYNAMIC_ENTITY = sdModule -> sdModule.isDynamicEntity() && 
			SDPAPIUtil.validateLicenseForEntity(sdModule.isCustomModule() ? "custom_module" : sdModule.getName());

	/**
	 * Three exclusive cases decide visibility. Inside an ESM directory, only ESM modules that have
	 * a primary field pass. In an MDH setup outside an ESM directory, only non-ESM modules pass.
	 * Without an MDH setup, non-ESM modules and default modules pass.
	 */
	private static final Predicate<SDModule> ESM_PREDICATE = sdModule -> (MDHThreadLocal.isESMDirectory() && sdModule.isESMModule() && sdModule.getPrimaryField() != null) ||
	(MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory() && !sdModule.isESMModule()) || 
	(!MDHSettings.getInstance().isMDHSetup() && (!sdModule.isESMModule() || sdModule.isDefault()));
	
	/**
	 * Prefers the name of an already registered entity. Otherwise it reads API_NAME from the
	 * EntityDefinition row, and any exception on the way is logged and rethrown as SDPAPIException
	 * code 4004.
	 */
	public static String getEntityNameFromDB(Long entityId) throws SDPAPIException {
		if(Entity.getById(entityId) != null) {
			return Entity.getById(entityId).getName();
		}
		String name = null;          
        try {
            Criteria crit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            DataObject obj = DataAccess.get("EntityDefinition", crit);
            Row r = obj.getFirstRow("EntityDefinition");
            name = (String) r.get("API_NAME");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching refer entity from DB" + e);
            throw new SDPAPIException(4004);
        }
        return name;
    }
	/**
	 * A registered entity counts only when it is an SDModule, and then its CustomEntityType enum
	 * name is returned. Any other case falls back to the raw ENTITY_TYPE column text, so casing
	 * can differ between the two paths.
	 */
	public static String getEntityTypeFromDB(Long entityId) throws SDPAPIException {
		Entity entity = Entity.getById(entityId);
		if(entity != null && entity instanceof SDModule) {
			return ((SDModule) Entity.getById(entityId)).getCustomEntityType().name();
		}
		String type = null;          
        try {
            Criteria crit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            DataObject obj = DataAccess.get("EntityDefinition", crit);
            Row r = obj.getFirstRow("EntityDefinition");
            type = (String) r.get("ENTITY_TYPE");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching refer entity from DB" + e);
            throw new SDPAPIException(4004);
        }
        return type;
	}

	/**
	 * Returns the registered module's primary field when the id is registered, otherwise the
	 * PRIMARY_FIELD column. Read failures become SDPAPIException 4004.
	 */
	public static String getPrimaryFieldNameFromDB(Long entityId) throws SDPAPIException {
	    String name = null;          
	    if(Entity.getById(entityId) != null) {
	    	return ((SDModule)Entity.getById(entityId)).getPrimaryField();
	    }
        try {
            Criteria crit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
            DataObject obj = DataAccess.get("EntityDefinition", crit);
            Row r = obj.getFirstRow("EntityDefinition");
            name = (String) r.get("PRIMARY_FIELD");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching refer entity from DB" + e);
            throw new SDPAPIException(4004);
        }
        return name;
    }

	
	/*
	 * Construct and return entityJSON from entity row.
	 */
	private static JSONObject getEntityJSON (Row entityRow, String portal, JSONObject parentEntityJson) throws SDPAPIException {
		String entityName = (String) entityRow.get("API_NAME");
		String pluralName = (String) entityRow.get("API_PLURAL_NAME");
		// A row is dynamic when it loads from the DB or is not a default entity. Only dynamic rows
		// get a fields array built from AdditionalFieldUtil below.
		boolean isDynamicEntity = entityRow.getBoolean("LOAD_FROM_DB") || !entityRow.getBoolean("IS_DEFAULT");
		Long entityId = (Long) entityRow.get("ENTITY_ID");
		String handler = (String) entityRow.get("HANDLER");
		JSONObject toRet = entityRow.getAsJSON();
		// Both values are read here because the key removal just below strips primary_field and
		// entity_type from the JSON.
		String primaryField = toRet.optString("primary_field", null);
		String entityType = toRet.optString("entity_type",null);
		
		//Removing Unwanted keys
		List<String> keysToBeRemoved = Arrays.asList("entity_id", "display_plural_name", "created_by", "created_time", "updated_by", "updated_time",
				"category_id", "description", "icon", "entity_type", "can_be_referred", "is_default", "status_id", "can_associate", "primary_field", 
				"helpdeskid", "load_from_db", "is_customizable");
		// Drops columns that are bookkeeping or already captured above, so they do not reach the
		// entity JSON that SDModule is built from.
		JSONUtil.removeKeysFromJSONObject(toRet, keysToBeRemoved);

		//Add/Modify the keys - Ex: Id
		toRet.put("id", entityId);
		toRet.put("entity_name", entityName);
		// A row is a custom module when its category resolves to "custom_module". Custom
		// sub_entity and sub_form rows get no path key, so they are not reachable at a top-level
		// URL. For example, a custom row with type "sub_form" stays pathless, while a non-custom
		// "sub_form" row still gets "/" plus its plural name.
		boolean isCustomModule = (entityRow.getLong("CATEGORY_ID") != null) && "custom_module".equals(CustomModuleUtil.getCategoryName(entityRow.getLong("CATEGORY_ID")));
		if(!isCustomModule || (!"sub_entity".equals(entityType) && !"sub_form".equals(entityType))) {
			toRet.put("path", "/" + pluralName);
		}
		toRet.put("display_key", entityRow.getString("DISPLAY_NAME"));
		toRet.put("handler", handler);

		// These columns hold JSON as text and are turned into real objects or arrays. Empty or
		// non-JSON values remove the key.
		convertAndReplaceIntoJSON(toRet,"listeners");
		convertAndReplaceIntoJSON(toRet,"unique");
		convertAndReplaceIntoJSON(toRet,"error_codes");
		convertAndReplaceIntoJSON(toRet,"tuple_properties");
		convertAndReplaceIntoJSON(toRet,"write_protect_rules");
		// The boolean column is written back as the text "true" or "false".
		toRet.put("log_subentity_history", String.valueOf(toRet.getBoolean("log_subentity_history")));
	   // The parent id is resolved to the parent's API name under extends_all, which may need a DB
	   // read when the parent is not registered yet.
	   if (toRet.has("parent_id") && !toRet.isNull("parent_id")) {
		  toRet.put("extends_all",  getEntityNameFromDB(toRet.getLong("parent_id")));
	   }
	   // The SUPPORTED_PORTALS text, a JSON array, moves under scope.portals and the flat key is
	   // removed.
	   if(toRet.has("supported_portals")) {
		   toRet.put("scope", new JSONObject().put("portals", new JSONArray(toRet.getString("supported_portals"))));
		   toRet.remove("supported_portals");
	   }

		try {
			JSONArray fieldsArray = null;
			if (isDynamicEntity) {
				fieldsArray = AdditionalFieldUtil.constructFieldsArray(entityName, portal, entityId, entityRow.getLong("CATEGORY_ID"));
			}
			// Marks the field named as primary field as partial_field. The first array entry with
			// that name is used, and nothing happens when no field matches.
			if (fieldsArray != null && primaryField != null) {
				JSONObject primaryFieldJSON = null;
				for (Object json : fieldsArray) {
					if (((JSONObject) json).getString("name").equals(primaryField)) {
						primaryFieldJSON = (JSONObject) json;
						break;
					}
				}
				if (primaryFieldJSON != null) {
					primaryFieldJSON.put("partial_field", true);
				}
			}
			toRet.put("fields", fieldsArray);
			// Operations are loaded for this entity and portal from the OperationDefinition
			// tables.
			toRet.put("operations", getEntityOperations(entityId, portal));
			// A parent's JSON is merged in after the entity's own keys are set. Keys in
			// Entity.EXCLUDE_KEY_LIST are passed as exclusions.
			if (parentEntityJson != null) {
				APIFrameworkUtil.inheritJSON(toRet, parentEntityJson, Entity.EXCLUDE_KEY_LIST);
			}
			// org.json's put with a null value removes the key, so a row without HANDLER leaves
			// the key absent. Inheritance can then supply a handler, and DefaultEntityHandler is
			// used only when nothing did.
			if (toRet.isNull("handler")) {
				toRet.put("handler","DefaultEntityHandler");
			}
			return toRet;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Dynamic Entity JSON conversion error" + e);
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Matches by id only. Portal selection of the row happens in the Criteria overload.
	 */
	public static SDModule initializeAndGetSDModule(Long entityId, String portal) throws SDPAPIException {
		Criteria crit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
		return initializeAndGetSDModule(crit, portal);
	}
	
	/*
	 *   Reloading the dynamic entity modules.
	 */
	public static void resetSDModule(Long moduleId) throws SDPAPIException {
		// The name comes from the current registry, so the id must already be registered there for
		// the reload to find its definition by name.
		resetSDModule(getEntityName(moduleId));
	}
	
	public static void resetSDModule(String name) throws SDPAPIException {

		// Skip reloading while a helpdesk is being created.
		if(MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
			return;
		}

		Entity module = Entity.getByName(name);

		// Static entities are never reloaded. An unknown name still falls through to reloadModule,
		// so a newly added definition gets loaded.
		if(module != null && !module.isDynamicEntity()) {
			return;
		}

		// Reload the module along with its child modules in the module's portal.
		String portal = APIFrameworkUtil.getCurrentPortal();
		Set<SDModule> childModules = new HashSet<>();

		// A registered module is first unlinked from its parent and then unregistered with its
		// whole subtree. Its own portal replaces the current one. Its child set is read after
		// removeModule, which only unregisters entries, so the same children can be rebuilt below.
		if(module != null) {
			Entity parentEntity = module.getParentEntity();
			if (parentEntity instanceof SDModule) {
				((SDModule) parentEntity).removeChildEntity((SDModule) module);
			}
			removeModule((SDModule) module);
			portal = module.getPortal();
			childModules = ((SDModule) module).getChildEntities();
		}

		// Reloads from the DB, then passes the name and the caller tag to AELoadbalancerUtil.
		reloadModule(name, portal, childModules);
		AELoadbalancerUtil.getInstance().reloadDynamicEnity(name,"resetSDModule");

	}
	
	/**
	 * Unlike resetSDModule, this ignores helpdesk creation, does not unregister the existing
	 * module, and reloads no children. It always rebuilds in fw_default with no helpdesk filter on
	 * the row query.
	 */
	public static void resetSDModuleToESM(String name) throws SDPAPIException {
		Entity module = Entity.getByName(name);
		if(module != null && !module.isDynamicEntity()) {
			return;
		}
		Set<SDModule> childModules = new HashSet<>();
		reloadModule(name, "fw_default", childModules);

		AELoadbalancerUtil.getInstance().reloadDynamicEnity(name,"resetSDModuleToESM");
	}
	
	private static void reloadModule(String moduleName, String portal, Set<SDModule> childModules) throws SDPAPIException {

		// Rows are matched by API_NAME. For a specific portal, rows are further restricted to that
		// helpdesk or to shared rows. For example, portal "5" gives API_NAME = name AND
		// (HELPDESKID = 5 OR HELPDESKID IS NULL). fw_default adds no helpdesk filter.
		Criteria crit = new Criteria(new Column("EntityDefinition", "API_NAME"), moduleName, QueryConstants.EQUAL);
		if(portal != null && !portal.equals("fw_default")) {
			Criteria portalCrit = new Criteria(new Column("EntityDefinition", "HELPDESKID"), portal, QueryConstants.EQUAL);
			portalCrit = portalCrit.or(new Criteria(new Column("EntityDefinition", "HELPDESKID"), null, QueryConstants.EQUAL));
			crit = crit.and(portalCrit);
		}

		// The parent is rebuilt before its children. Each child then recurses with its own portal
		// and its own child set, so the whole tree is rebuilt depth-first.
		initializeAndGetSDModule(crit, portal);
		for(SDModule element : childModules) {
			reloadModule(element.getName(), element.getPortal(), element.getChildEntities());
		}
	}
	
	/**
	 * Works post-order: descendants are unregistered before the module itself. The module is
	 * removed from the dynamic-entity registry and from its portal's id map.
	 */
	private static void removeModule (SDModule module) {

		String portal = module.getPortal();
		for(SDModule element : module.getChildEntities()) {
			removeModule(element);
		}

		Entity.removeDynamicEntity(module);
		EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
		holder.entityIdMap.remove(module.getId());
	}
	
	/*
	 *  Create a SDModule instance from module rows.
	 */
	private static SDModule initializeAndGetSDModule(Criteria crit, String portal) throws SDPAPIException {

		LOGGER.log(Level.INFO, "Dynamic Entity initializing for criteria " + crit);
		SDModule module = null;

		try {
			if (crit == null) {
				return null;
			}

			// Every matching row is examined, and the module built from the last qualifying row is
			// returned. The result is null when no row qualifies.
			DataObject dobj = DataAccess.get("EntityDefinition", crit);
			if (dobj.containsTable("EntityDefinition")) {
				Iterator rows = dobj.getRows("EntityDefinition");
				while (rows.hasNext()) {
					Row entityRow = (Row) rows.next();
					// String.valueOf on a null Long gives "null", which is why shared rows are
					// detected by string comparison.
					String helpDeskId = String.valueOf(entityRow.getLong("HELPDESKID"));
					String entityType = entityRow.getString("ENTITY_TYPE");
					String category = CustomModuleUtil.getCategoryName(entityRow.getLong("CATEGORY_ID"));

					// A shared row loads when the portal is in its supported list. A
					// helpdesk-specific row loads only in its own helpdesk.
					if((helpDeskId.equals("null") && isSupportedPortal(entityRow, portal)) || (!helpDeskId.equals("null") && helpDeskId.equals(portal))) {
						module = initializeSDModule(entityRow, portal);
					} else if(entityType != null && entityType.toUpperCase().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION.name()) && category.equals("custom_module")) {
						// A CONFIGURATION custom module from another helpdesk is built in
						// fw_default. The reassigned portal stays in effect for the remaining rows
						// of this loop.
						portal = (helpDeskId.equals(portal)) ? portal : "fw_default";
						module = initializeSDModule(entityRow, portal);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while initializing the module.", e);
			throw new SDPAPIException(4004);
		}
		return module;
	}

	/*
	 *  Create SDModule object for dynamic modules.
	 */
	public static void initializeSDModule() throws Exception {

		LOGGER.log(Level.INFO, "Dynamic Entities to be initilaized.");
		try {  
			// All columns are selected, ordered by PARENT_ID and then ENTITY_ID.
			SelectQuery selectQuery = new SelectQueryImpl(new Table("EntityDefinition"));
			selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "*"));

			List<SortColumn> sortColumns = new ArrayList<>();
			sortColumns.add(new SortColumn("EntityDefinition", "PARENT_ID", true, false, true));
			sortColumns.add(new SortColumn("EntityDefinition", "ENTITY_ID", true, false, true));
			selectQuery.addSortColumns(sortColumns);

			DataObject dobj = DataAccess.get(selectQuery);
			Iterator itr = dobj.getRows("EntityDefinition");
			while (itr.hasNext()) {
				Row entityRow = (Row)itr.next();
				// Each row is tried against every portal. A shared default row is built once per
				// supported portal, while a helpdesk-specific row is built only in the portal
				// equal to its HELPDESKID. For example, with portals ["fw_default","5"], a row
				// with HELPDESKID 5 is built once, in "5".
				List<String> portals = ApiInterfaceUtil.getApiInterfaceImpl().getPortals();
				for(String portal : portals) {
					String helpDeskId = String.valueOf(entityRow.getLong("HELPDESKID"));
						if((helpDeskId.equals("null") && isDefaultEntity(entityRow) && isSupportedPortal(entityRow, portal)) || (!helpDeskId.equals("null") && helpDeskId.equals(portal))) {
							Object[] logParams = new Object[]{entityRow.getString("API_NAME"), entityRow.getLong("ENTITY_ID"), helpDeskId.equals("null") ? portal : helpDeskId};
							try {
								LOGGER.log(Level.INFO, "Going to initialize Dynamic Entity : {0} [entity_id : {1}, portal : {2}]", logParams);
								initializeSDModule(entityRow, helpDeskId.equals("null") ? portal : helpDeskId);
								LOGGER.log(Level.INFO, "Dynamic Entity initialized for : {0} [entity_id : {1}, portal : {2}]", logParams);
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE, String.format("Error while initializing Entity : %s [entity_id : %s, portal : %s]", logParams), e);
								throw e;
							}
						}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception arisen while initializing Dynamic Entities", e);
			throw new SDPAPIException(4004);
		}

	}
	
	private static boolean isDefaultEntity (Row entityRow){
		
		// Startup builds a shared row only when its name is unregistered or registered as a
		// DEFAULT-type entity. This skips names already held by other entity types.
		Entity existingEntity = Entity.getByName(entityRow.getString("API_NAME"));
		//Initialize only default entities
		return existingEntity == null || existingEntity.getEntityType().equals(Entity.EntityType.DEFAULT);
	}
	private static boolean isSupportedPortal(Row entityRow, String portal) throws DataAccessException {
		DataObject obj =  MDHSettings.getInstance().getHelpDeskDetailsDOCache();

		// A row counts as customizable only when it both loads from the DB and is marked
		// customizable.
		boolean isCustomizable = entityRow.getBoolean("LOAD_FROM_DB") && entityRow.getBoolean("IS_CUSTOMIZABLE");
		
		if(entityRow.get("SUPPORTED_PORTALS") == null) {
			// Without a supported list, customizable rows go to every helpdesk portal and other
			// rows only to fw_default. For example, a non-customizable row with portal "5" returns
			// false.
			return (!isCustomizable && portal.equals("fw_default")) || (isCustomizable && !portal.equals("fw_default"));
		}		
		
		// Each entry is a helpdesk type short name. fw_default matches only the fw_default portal
		// directly. Any other entry resolves to a type id, and the portal matches when a cached
		// HelpDeskDetails row of that type has that ID. The first match returns true.
		JSONArray supportedPortals = new JSONArray(entityRow.getString("SUPPORTED_PORTALS"));

		for(int i=0; i<supportedPortals.length(); i++) {
			String supportedPortal = supportedPortals.getString(i);
			if(supportedPortal.equals("fw_default") && portal.equals("fw_default")) {
				return true;
			}

			Criteria criteria = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), supportedPortal, QueryConstants.EQUAL);
			Object helpDeskTypeId = obj.getValue("HelpDeskTypeDefinition", "ID", criteria);

			criteria = new Criteria(Column.getColumn("HelpDeskDetails", "TYPEID"), helpDeskTypeId, QueryConstants.EQUAL);

			Stream<Row> rowStream = obj.getRowsAsStream("HelpDeskDetails", criteria);
			boolean exists = rowStream.map(r -> r.get("ID").toString()).anyMatch(id  -> id.equals(portal));
			if(exists) {
				return true;
			}
		}

		return false;
	}	

	private static SDModule initializeSDModule(Row entityRow, String portal) throws Exception {
		Long entityId = entityRow.getLong("ENTITY_ID");
		Boolean isDynamicEntity = entityRow.getBoolean("LOAD_FROM_DB") || !entityRow.getBoolean("IS_DEFAULT");
		Long categoryId = entityRow.getLong("CATEGORY_ID");

		SDModule module;
		SDModule parentModule = null;
		Long parentId = (Long) entityRow.get("PARENT_ID");

		// The caller's portal, helpdesk and user are captured so the finally block can restore
		// them whatever happens during the build.
		String origPortalId = APIFrameworkUtil.getCurrentPortal();
		Long originalHelpDesk = MDHThreadLocal.getHelpdesk();
		Long originalUserId  = MDHThreadLocal.getUserId();
		boolean isDefaultPortal = "fw_default".equals(portal);
		try{
			// The default portal runs with no user and no helpdesk. Any other portal must be a
			// numeric helpdesk id, because it is parsed with Long.parseLong.
			if(isDefaultPortal){
				MDHThreadLocal.setUserId(null);
				MDHThreadLocal.setHelpdeskId(null);
			}
			else{
				MDHThreadLocal.setHelpdeskId(Long.parseLong(portal));
			}
			APIContext.storeCurrentPortal(portal);
			// Only rows with a category can use a template entity. A category without a registered
			// TemplateEntity also yields null.
			TemplateEntity templateEntity = categoryId != null ? getTemplateEntity(categoryId, portal) : null;
			if(parentId != null) {
				// The parent is looked up or built in this portal first, then in fw_default, so a
				// portal-specific child can hang under a shared parent.
				parentModule = getParentModule(parentId, portal);
				if (parentModule == null ) {
					parentModule = getParentModule(parentId, "fw_default");
				}
			}
			if(templateEntity != null) {
				// For child rows, the module id passed to SDModule is the id of the registry root
				// above the parent. For example, entity 30 under 20 under 10 gets module id 10 and
				// entity id 30.
				Long moduleId = entityId;
				if (entityRow.getLong("PARENT_ID") != null) {
					SDModule rootModule = getRootModuleDetails((Long) entityRow.getLong("PARENT_ID"));
					moduleId = rootModule.getId();
				}
				String pluralName = entityRow.getString("API_PLURAL_NAME");
				String path = pluralName == null ? null : "/" + pluralName;
				String name = entityRow.getString("API_NAME");
				String parent = getParentName(templateEntity, CustomModuleUtil.getCategoryName(entityRow.getLong("CATEGORY_ID")), entityId, name);
				templateEntity.setParentEntityName(parent);
				// Extra non-template fields come from the DB. The handler decides whether they are
				// fetched, and the result may be null.
				Map<String, JSONObject> fields = fetchFieldsFromDB(templateEntity, name, entityId, parentId, portal);

				module = new SDModule(templateEntity, name, path, pluralName, moduleId, entityId, null, fields, portal, entityRow, isDynamicEntity);
			}
			else {	
				// An entity already present in this portal's id map is reused instead of rebuilt.
				// A new one is built from the entity JSON and inherits from the parent's JSON when
				// there is a parent.
				module = (SDModule) EntityMetaDataHolder.getHolderForPortal(portal).entityIdMap.get(entityId);
				if(module == null) {
					module = new SDModule(getEntityJSON(entityRow, portal, parentModule != null ? parentModule.getEntityJson() : null), entityId, null, isDynamicEntity, entityRow, portal);
				}
			}
			// Parent and child are linked both ways. This is the link that resetSDModule and
			// removeModule later walk.
			if(parentId != null && parentModule != null) {
				module.setParentEntity(parentModule);
				parentModule.addChildEntities(module);
			}

		}finally{
			APIContext.storeCurrentPortal(origPortalId);
			MDHThreadLocal.setHelpdeskId(originalHelpDesk);
			// The user id was changed only for the default portal, so it is restored only in that
			// case. Helpdesk and portal are always restored.
			if(isDefaultPortal){
				MDHThreadLocal.setUserId(originalUserId);
			}
		}
		return module;
	}

	private static SDModule getParentModule(Long parentId, String portal) throws SDPAPIException{
		// A missing parent is built from the DB. This can recurse up the chain of ancestors
		// through initializeAndGetSDModule.
		SDModule module = (SDModule) EntityMetaDataHolder.getHolderForPortal(portal).entityIdMap.get(parentId);
		return module != null ? module : initializeAndGetSDModule(parentId, portal);
	}

	private static String getParentName(TemplateEntity templateEntity, String categoryName, Long id, String apiName) {
		try {
			// The template's handler is expected to be a DynamicEntityHandler. An SDPAPIException
			// from it is swallowed and the result is null.
			DynamicEntityHandler handler = (DynamicEntityHandler) templateEntity.getHandlerInstance();
			return handler.getParentNameForGivenModule(categoryName, id, apiName);
		} catch (SDPAPIException e) {
		}
		return null;
	}
	
	public static Optional<Field> getFieldFromParentEntity(EntityBeanObject moduleBean, String fieldApiName, long moduleId) {
		Field field = null;
		// Lookup order: the template entity's own field, then the field of the template parent
		// named by its handler, then the field of the parent module named in the bean. The first
		// non-null field wins.
		EntityBeanObject categoryJson = moduleBean.getEntityBeanObject("category");
		EntityBeanObject parentModule = moduleBean.getEntityBeanObject("parent");
		Entity parent = parentModule != null ? Entity.getByName(parentModule.getString("name")) : null;

		// The category id is taken from the bean when present, otherwise resolved from the
		// category name.
		Long categoryId = categoryJson.getId() == null ? CustomModuleUtil.getCategoryId(categoryJson.getString("name")) : categoryJson.getId();
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
		// The portal argument is the helpdesk map's value for the current thread's helpdesk.
		TemplateEntity templateEntity = getTemplateEntity(categoryId, helpdeskMap.get(helpdeskId));
		if(templateEntity != null){
			field = templateEntity.getFieldByName(fieldApiName);
			if(field == null){
				Entity templateParent = Entity.getByName(getParentName(templateEntity, categoryJson.getString("name"), moduleId, moduleBean.getString("name")));
				if(templateParent != null) {
					field = templateParent.getFieldByName(fieldApiName);
				}
			}
		}
		if(field == null && parent != null){
			field = EntityFields.getFieldByName(parent, fieldApiName);
		}

		return Optional.ofNullable(field);
	}
	
	public static TemplateEntity getTemplateEntity(Long categoryId, String portal){
		try{
			// Reads the TEMPLATE_ENTITY name for the category. The method returns the registered
			// entity only when it is a TemplateEntity. Any failure is logged and yields null.
			Criteria crit = new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			SelectQuery query = QueryConstructor.get("EntityCategories", crit, new String[] {"CATEGORY_ID", "TEMPLATE_ENTITY"});
			String templateEnt = (String) DataAccessUtil.getInstance().get(query).getFirstValue("EntityCategories", "TEMPLATE_ENTITY");
			return templateEnt != null ? Entity.getByName(templateEnt) instanceof TemplateEntity ? (TemplateEntity) Entity.getByName(templateEnt) : null : null;
		} catch (Exception e){
			LOGGER.severe("Unable to get the template entity for the category with id : " + categoryId);
			e.printStackTrace();
		}
		return null;
	}

	private static Map<String, JSONObject> fetchFieldsFromDB(TemplateEntity templateEntity, String module, Long moduleId, Long parentId, String portalId) {

		try {

			Map<String, JSONObject> fields = new HashMap<>();
			if(templateEntity != null){
				DynamicEntityHandler handler = (DynamicEntityHandler) templateEntity.getHandlerInstance();

				// The template handler decides per module whether extra field definitions are
				// read.
				boolean fetchFromDB = handler.fetchFieldsFromDB(module);

				if(fetchFromDB) {

					// The id list runs from the registry root down through the ancestors, then
					// parentId, then the module itself.
					List<Long> parentModules = getParentModules(parentId);
					parentModules.add(parentId);
					parentModules.add(moduleId);

					// The query selects non-UDF fields not already defined on the template that
					// are mapped to any id in the list. For helpdesk portals it also requires the
					// mapping's HELPDESKID to match.
					Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), templateEntity.getFieldMap().keySet().toArray(), QueryConstants.NOT_IN));
					crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentModules.toArray(), QueryConstants.IN));
					List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
					if(!portalId.equals("fw_default")){
						crit = crit.and(new Criteria( Column.getColumn("EntityFieldMapping", "HELPDESKID"), Long.parseLong(portalId), QueryConstants.EQUAL));
					}
					DataObject dob = DataAccess.get(tableNames, crit);
					dob.getRows("ColumnAliases");
					// Rows are read id by id in list order, so a field name mapped at several
					// levels ends with the closest definition. For example, "cost" mapped on 10
					// and on 30, with list [10,20,30], keeps entity 30's JSON.
					for (Long parentModule : parentModules) {
						Iterator<Row> entityFieldMappingIterator = dob.getRows("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentModule, QueryConstants.EQUAL));
						while (entityFieldMappingIterator.hasNext()) {
							Row row = entityFieldMappingIterator.next();
							Long fieldId = (Long) row.get("FIELD_ID");
							Row columnAliasesRow = dob.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL));
							JSONObject fieldJson = AdditionalFieldUtil.getFieldJSONFromRow(module, null, columnAliasesRow, row);
							fields.put(fieldJson.getString("name"), fieldJson);
						}
					}
				}
			}
			// An empty map and any exception both return null. SDModule therefore receives null
			// rather than an empty map.
			if(fields.isEmpty()){
				return null;
			}
			return fields;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurs while fetching fields from ColumnAliases for Dynamic Entity", ex);
		}
		return null;
	}

	/**
	 * Reads the entity registered under this id.
	 */
	private static Entity getModuleDetail(Long id) {
		return Entity.getById(id);
	}

	private static Entity getModuleDetail(String name, boolean plural) {
		// The portal's registry only: Entity.getByName asks ApiImpl for a name it does not hold, and ApiImpl asks here.
		return plural ? EntityMetaDataHolder.getEntityByPath("/" + name) : EntityMetaDataHolder.getEntityByName(name);
	}


	/* Getting all parent modules of the given module id, root first.
	 */
	public static List<SDModule> getAllParentDetails (Long moduleId) {

		List<SDModule> parentModules = new ArrayList<>();
		// Recurses upward and appends each parent after its own ancestors, so the root comes
		// first. For example, 30 under 20 under 10 yields [10, 20]. A root or unregistered id
		// yields an empty list.
		SDModule parentEntity = getParentModule(moduleId);
		if (parentEntity != null) {
			List<SDModule> parents = getAllParentDetails(parentEntity.getId());
			parentModules.addAll(parents);
			parentModules.add(parentEntity);
		}
		return parentModules;
	}

	/* Get all module details of children module list
	 */
	public static List<SDModule> getAllChildren (Long moduleId) {

		// Direct children are added first, then each child's descendants. For example, 10 with
		// children {20, 21} and 30 under 20 yields 20 and 21 in set order, followed by 30.
		List<SDModule> childModules = new ArrayList<>();
		Set<SDModule> childEntities = ((SDModule)getModuleDetail(moduleId)).getChildEntities();
		childModules.addAll(childEntities);

		if (childEntities == null || childEntities.isEmpty()) {
			return childModules;
		}
		for (SDModule entity : childEntities) {
			List<SDModule> children = getAllChildren(entity.getId());
			childModules.addAll(children);
		}
		return childModules;
	}

	private static List<Entity> getAllModuleDetails() {
		// A fresh list over the current name map's values, so callers may filter it freely.
		return new ArrayList<>(EntityMetaDataHolder.getEntityNameMap().values());
	}
	
	public static List<SDModule> getAllModulesWithReportsEnabled() {
		// Custom WEB_TAB modules that support reports and carry a module permission.
		Predicate<SDModule> predicate = m -> m.isCustomModule() && m.isReportSupported() && 
				m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && m.getModulePermission() != null;
		return getAllModuleListByPredicate(predicate);
	}

	public static Long getEntityID(String entityName) {
		SDModule moduleDetail = getModuleDetails(entityName);
		return moduleDetail != null ? moduleDetail.getId() : null;
	}

	public static SDModule getModuleDetails(String name) {
		// Entities that are not SDModule instances are treated as not found.
		return getModuleDetail(name, false) instanceof SDModule ? (SDModule)getModuleDetail(name, false) : null;
	}

	public static SDModule getModuleDetails(Long moduleId) {
		return getModuleDetail(moduleId) instanceof SDModule ? (SDModule)getModuleDetail(moduleId) : null;
	}

	public static SDModule getModuleDetailByApiPluralName(String pluralName) {
		return getModuleDetail(pluralName, true) instanceof SDModule ? (SDModule)getModuleDetail(pluralName, true) : null;
	}

	public static SDModule getRootModuleDetails(Long currentModuleId) {

		// Walks up the parent links until a module has none. Returns the module itself when it is
		// already a root, and null when the id is unregistered.
		SDModule parentModule = getParentModule(currentModuleId);
		if (parentModule == null) {
			return (SDModule) getModuleDetails(currentModuleId);
		}
		return getRootModuleDetails(parentModule.getId());

	}

	/* Fetch parent module ids from id.
	 */
	public static ArrayList<Long> getParentModules(Long moduleId) {
		// Ids of all ancestors, root first. fetchFieldsFromDB appends to this list.
		return (ArrayList)getAllParentDetails(moduleId).stream().map(SDModule::getId).collect(Collectors.toList());
	}

	public static SDModule getParentModule(Long moduleId) {
		// A parent is returned only when both the module and its parent are SDModule instances.
		SDModule entity = getModuleDetail(moduleId) instanceof SDModule ? (SDModule)getModuleDetail(moduleId) : null;
		if (entity != null) {
			return entity.getParentEntity() instanceof SDModule ? (SDModule) entity.getParentEntity() : null;
		}
		return null;
	}

	/* Fetch all children module ids.
	 */
	public static ArrayList<Long> getChildModules(Long moduleId) {
		return (ArrayList) getAllChildren(moduleId).stream().map(SDModule::getId).collect(Collectors.toList());
	}

	/* Fetch the operations of the module
	 */
	private static JSONArray getEntityOperations(Long id, String portalId) throws SDPAPIException {

		JSONArray operations = new JSONArray();
		try {
			List<String> tables = Arrays.asList("OperationDefinition", "OperationAttributes", "OperationFieldAttributes");

			// All three tables are left-joined, so operations without attribute rows are still
			// returned.
			boolean[] isLeftJoins = new boolean[tables.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery query = QueryConstructor.get(tables, isLeftJoins, new Criteria(Column.getColumn("OperationDefinition", "ENTITY_ID"), id, QueryConstants.EQUAL));
			Criteria helpdeskCrit = null;
			if(!portalId.equals("fw_default")) {
				helpdeskCrit = new Criteria(Column.getColumn("OperationDefinition", "HELPDESKID"), Long.parseLong(portalId), QueryConstants.EQUAL);
			}

			// The criteria set here replace the one given to QueryConstructor. Helpdesk portals
			// add HELPDESKID equality, and fw_default filters by entity only.
			if(helpdeskCrit != null) {
				query.setCriteria(helpdeskCrit.and(new Criteria( new Column("OperationDefinition", "ENTITY_ID"),id, QueryConstants.EQUAL)));
			}
			else {
				query.setCriteria(new Criteria( new Column("OperationDefinition", "ENTITY_ID"),id, QueryConstants.EQUAL));
			}
			DataObject dobj = DataAccess.get(query);

			Iterator<Row> rows = dobj.getRows("OperationDefinition");
			while (rows.hasNext()){
				Row row = rows.next();
				Long operationId = (Long) row.getLong("OPERATION_ID");
				JSONObject operJson = row.getAsJSON();
				convertAndReplaceIntoJSON(operJson,"roles");
				convertAndReplaceIntoJSON(operJson,"constraints");
				// The attribute row's columns, except operation_id, are copied onto the operation
				// JSON and overwrite any key of the same name.
				Row attrRow = dobj.getRow("OperationAttributes", new Criteria(Column.getColumn("OperationAttributes", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
				if(attrRow != null){
					JSONObject attrJson = attrRow.getAsJSON();
					attrJson.remove("operation_id");

					for(String key : attrJson.keySet()){
						operJson.put(key, attrJson.get(key));
					}
				}
				// Field attribute rows lose their ids and are attached as field_attributes only
				// when at least one exists.
				Iterator<Row> fieldRows = dobj.getRows("OperationFieldAttributes", new Criteria(Column.getColumn("OperationFieldAttributes", "OPERATION_ID"), operationId, QueryConstants.EQUAL));
				JSONArray fieldArray = new JSONArray();
				while(fieldRows.hasNext()){
					Row fieldRow = fieldRows.next();
					JSONObject fieldJson = fieldRow.getAsJSON();
					fieldJson.remove("attribute_id");
					fieldJson.remove("operation_id");
					fieldArray.put(fieldJson);
				}
				if(!fieldArray.isEmpty()){
					operJson.put("field_attributes", fieldArray);
				}
				operations.put(operJson);
			}
		} catch(Exception ex){
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
		return operations;
	}

	/* Replaces the string value of the key with its parsed JSON object or array;
	 * the key is dropped when the value is empty or not JSON.
	 */
	private static void convertAndReplaceIntoJSON(JSONObject json, String key){
		// isNull is true for a missing key as well as for JSON null, so absent keys are left
		// alone. For example, "{}" drops the key and "[\"a\"]" becomes a one-element array.
		if(!json.isNull(key)){
			String value = json.remove(key).toString();
			if(JSONUtil.isJSONObjectString(value)){
				JSONObject obj = new JSONObject(value);
				if(!obj.isEmpty()){
					json.put(key, obj);
				}
			}
			else if(JSONUtil.isJSONArrayString(value)){
				JSONArray arr = new JSONArray(value);
				if(!arr.isEmpty()){
					json.put(key, arr);
				}
			}
		}
	}
	
	/**
	 * Returns SDModule List by the given predicate <br>
	 * NOTE: Pass Entity Type as the condition based only on important facts for example: <br> portal based condition - Client side passes the portal based details<br> module status - active)
	 * @param predicate
	 * @return
	 */
	public static List<SDModule> getAllModuleListByPredicate(Predicate<SDModule> predicate) {
		// Filters every entity in the registry's name map, keeping only SDModule instances that
		// pass the predicate.
		return getAllModuleDetails().stream()
				.filter(x -> x instanceof SDModule)
				.map(SDModule.class::cast)
				.filter(predicate).collect(Collectors.toList());
	}
	
	/**
	 * Returns only the Web Tab type modules by default for which the user have at least one permission
	 * @param skipPermissionCheck
	 * @return
	 */
	public static List<SDModule> getWebTabCustomModules(boolean skipPermissionCheck) {
		Long userId = SDPAPIUtil.getLoggedInUser();
		// && binds tighter than ||, so a module qualifies when it is active and published, or when
		// the user created it. The module also needs a module permission and a GET permission
		// unless the check is skipped. For example, a draft created by the current user is listed.
		Predicate<SDModule> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB
				&& (m.isActive() && !m.isDraft() || (m.getCreatedBy().equals(userId))) && m.getModulePermission() != null &&
						(skipPermissionCheck || CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, userId));
		return getAllModuleListByPredicate(predicate);
	}

	public static Map<String, List<SDModule>> getPortalWebTabMap() {
		Map<String, List<SDModule>> modulesMap = new HashMap<>();
		Map<Long, String> portals = MDHSettings.getInstance().getHelpdeskDetails();
		Long currentHelpDesk = MDHThreadLocal.getHelpdesk();
		try {
			for(Long portalId : portals.keySet()) {
				// The thread's helpdesk is switched to each portal while that portal's holder is
				// read, and the original helpdesk is restored in finally. Keys are portal ids as
				// text. No status or user permission filter applies here.
				MDHThreadLocal.setHelpdeskId(portalId);
				EntityMetaDataHolder holderForPortal = EntityMetaDataHolder.getHolderForPortal(String.valueOf(portalId));
				Predicate<SDModule> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && m.getModulePermission() != null;
				List<SDModule> modules = holderForPortal.getEntityMap().values().stream()
						.filter(x -> x instanceof SDModule)
						.map(SDModule.class::cast)
						.filter(predicate).collect(Collectors.toList());
				
				modulesMap.put(portalId.toString(), modules);
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDesk);
		}
		return modulesMap;
	}


	/**
	 * Returns only the configuration type modules by default for which the user have at least one permission
	 * @param skipPermissionCheck
	 * @return
	 */
	public static List<SDModule> getCustomConfigurations(boolean skipPermissionCheck) {
		Long userId = SDPAPIUtil.getLoggedInUser();
		// Same rule as the web tab listing, applied to CONFIGURATION modules.
		Predicate<SDModule> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION
				&& (m.isActive() && !m.isDraft() || (m.getCreatedBy().equals(userId))) && m.getModulePermission() != null &&
				(skipPermissionCheck || CustomPermissionUtil.isUserAllowed(m.getName(), EntityOperation.GET, null, userId));
		return getAllModuleListByPredicate(predicate);
	}
	

	/**
	 * Returns all the default customizable configurations
	 * @return
	 */
	public static List<SDModule> getDefaultCustomizableConfigurations() {
		// Dynamic default modules of CONFIGURATION type, with no permission filter.
		return getAllModuleListByPredicate(m -> m.isDynamicEntity() && m.isDefault() && m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION);
	}
	
	/*
	 * Returns the custom function enabled modules, using the default list of custom function enabled modules.
	 */
	public static List<SDModule> getAllCustomFunctionEnabledModules(boolean skipPermissionCheck, Long userId) throws Exception {
		// Uses CustomFunctionUtil's list of default enabled module names for the non-custom
		// branch.
		return getCustomFunctionEnabledModules(skipPermissionCheck, userId, CustomFunctionUtil.CF_ENABLED_MODULES);
	}

	/**
	 *  Return all the custom function enabled modules and nonCustomentity which are customizable for which the user has at least 1 permission
	 * @param skipPermissionCheck
	 * @return
	 * @throws Exception 
	 */
	public static List<SDModule> getCustomFunctionEnabledModules(boolean skipPermissionCheck, Long userId, ArrayList<String> defaultModules) throws Exception {

		Predicate<SDModule> mcpModuleFilter;
		
		// Skipping the permission check leaves only the licence, ESM and type filter. Otherwise a
		// synthetic GET request on the "module" entity is built with context "for"="admin" and the
		// operation get_all_modules, so the permission filter sees the admin context and auth info
		// for that operation.
		if (skipPermissionCheck) {
			mcpModuleFilter = getAuthorisationFilter();
		} else {
			JSONObject contextParam = new JSONObject();
			contextParam.put("for", "admin");
			InputData inputData = InputData.getInputDataForCustomOperation(contextParam, Entity.getByName("module"), null);
			APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
			apiRequest.convenienceOperationName = "get_all_modules";
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(Entity.getByName("module"), apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			apiRequest.authInfo = authInfo;
			mcpModuleFilter = getAuthorisationFilter(userId, apiRequest);
		}
		
		// Suspended and retired custom modules are dropped. The custom_function feature is
		// required, except for configurations with pre_hook or post_hook enabled. For example, a
		// configuration with only post_hook passes, and a web tab without custom_function fails.
		mcpModuleFilter = mcpModuleFilter.and(module -> { 
			if(module.isCustomModule()) {
				String status = CustomModuleUtil.getStatusName(module.getStatusId());
				if("suspended".equals(status) || "retired".equals(status)) {
					return false;
				}
			}
			
			if(!module.isFeatureEnabled("custom_function")) {
				// do not check for pre post event if it is not a configuration
				if(!module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION) || (!module.isFeatureEnabled("pre_hook") && 
					!module.isFeatureEnabled("post_hook"))) {
					return false;
				}
			}
			return true;
		});
		// Second branch, OR'd with the first: modules named in defaultModules that pass the
		// licence check and, unless skipped, the user permission check. A permission check that
		// throws counts as not permitted.
		Predicate<SDModule> nonMCPModuleFilter = module -> {
			String moduleName = module.getName();
			if(defaultModules.contains(moduleName)) {
				if(!SDPAPIUtil.validateLicenseForEntity(moduleName)){
					return false;
				}
				if(skipPermissionCheck) {
					return true;
				}
				try {
					return CustomFunctionUtil.isUserPermitted(moduleName, null, false, userId);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while checking permission of {0} for integration function ---> {1}", new Object[] {moduleName, e});
					return false;
				}
			}
			return false;
		};
		
		List<SDModule> modules = getAllModuleListByPredicate(mcpModuleFilter.or(nonMCPModuleFilter));
		return modules;
	}

	/**
	 * returns a list of ids of modules(webTabs and configurations) with automations enabled
	 * @return
	 */
	public static ArrayList<Long> getModulesWithAutomationsEnabled() {
		ArrayList<Long> list = new ArrayList<>();
		Long userId = SDPAPIUtil.getLoggedInUser();
		// Unlike the other listings, a draft qualifies only when the current user created it. The
		// feature key is the lower-cased WORKFLOW enum name.
		Predicate<SDModule> predicate = m -> (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB ||
				m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION)
				&& (m.isActive() && !m.isDraft() || m.isDraft() && (m.getCreatedBy().equals(userId))) && m.getModulePermission() != null;
		List<SDModule> moduleList = getAllModuleListByPredicate(predicate);

		for (SDModule module : moduleList) {
			if (module.isFeatureEnabled(SDFeatureEnum.WORKFLOW.name().toLowerCase())) {
				list.add(module.getId());
			}
		}
		return list;
	}

	/**
	 * Return true if the given module has automations enabled
	 * @param moduleID
	 * @return
	 */
	public static boolean isAutomationsEnabled(Long moduleID) {
		// Rebuilds the full list of enabled module ids on every call.
		ArrayList<Long> ids = getModulesWithAutomationsEnabled();
		return ids.contains(moduleID);
	}

	
	public static List<SDModule> getSubEntities(List<Long> subEntitiesCategoryIds) {
		// Active, published SUB_ENTITY or SUB_FORM modules whose category id is in the given list.
		Predicate<SDModule> predicate = m -> (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) 
				&& m.isActive() && !m.isDraft() && subEntitiesCategoryIds.contains(m.getCategoryId());
		return getAllModuleListByPredicate(predicate);
	}

	/**
	 * Return the default layout present in the given module
	 * @param entity
	 * @param moduleId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getDefaultLayout(Entity entity, Long moduleId) throws Exception {
		// The first layout returned by the list API is cached per module id together with the
		// three layout tables. An empty object is cached when there is none, so a module without
		// layouts is not queried again.
		JSONObject layout = (JSONObject) CacheUtil.getFromLRUCache(DEFAULT_LAYOUT, moduleId);
		if(layout == null) {
			List<String> tableList = Arrays.asList("LayoutConfig", "LayoutSectionMapping", "SectionConfig");
			String reqPath = entity.getPath() + "/" + moduleId + "/layouts";
			APIRequest req = SDPAPIUtil.invokeListAPICall("layout", null, reqPath, null, Boolean.TRUE, Boolean.FALSE);
			layout = !req.result.getResultJSON(EntityOperation.GET).getJSONArray("layouts").isEmpty() ? req.result.getResultJSON(EntityOperation.GET).getJSONArray("layouts").getJSONObject(0) : new JSONObject();
			CacheUtil.addToLRUCache(DEFAULT_LAYOUT, moduleId, layout , tableList);
		}
		// JSONObject.getNames returns null for an empty object, so this early return also keeps
		// the copy constructor below from getting null names.
		if(layout == null || layout.isEmpty()){
			return layout;
		}
		// Callers get a copy instead of the cached instance: a clone for bean objects, a top-level
		// key copy otherwise.
		if (layout instanceof EntityBeanObject) {
			return (JSONObject) ((EntityBeanObject)layout).clone();
		} else {
			return new JSONObject(layout, JSONObject.getNames(layout));
		}
	}

	public static List<String> getNonRemovableFieldNames(Long entityId) {

		// The result is cached per entity id. A failure, including an unregistered module, is
		// logged and returns the names gathered so far without caching them.
		List<String> nonRemovableFields = (List<String>) CacheUtil.getFromCache("NON_REMOVABLE_FIELD_NAMES_"+entityId);
		if(nonRemovableFields == null){
			nonRemovableFields = new ArrayList<String>();
			try {
				SDModule module = getModuleDetails(entityId);
				List<String> tableNames = Arrays.asList("ColumnAliases", "EntityFieldMapping");
				// Selects form fields of the module's category mapped to this entity as
				// non-removable and having no holder type.
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), module.getCategoryId(), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "FORM_FIELD"), true, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "HOLDER_TYPE"), null, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(tableNames, crit);

				Iterator<Row> iter = dob.getRows("ColumnAliases");

				while (iter.hasNext()) {
					Row row = iter.next();
					nonRemovableFields.add(row.getString("API_NAME"));
				}
				CacheUtil.addToCache("NON_REMOVABLE_FIELD_NAMES_"+entityId,nonRemovableFields,tableNames);
			} catch (Exception e) {
				LOGGER.info("Error while fetching field ID/Name map for entity" + entityId);
				e.printStackTrace();
			}
		}
		return nonRemovableFields;
	}

	public static String getEntityName(Long entityId) {
		// Name from the current registry, or null when the id is not a registered SDModule.
		SDModule moduleDetail = getModuleDetails(entityId);
		return moduleDetail !=null ? moduleDetail.getName() : null;
	}
	
	public static List<SDModule> getFeatureEnabledModules(String featureName) {
		// WEB_TAB or CONFIGURATION modules with a module permission that have the named feature
		// enabled.
		Predicate<SDModule> predicate = m -> (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB ||
				m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION) && m.getModulePermission() != null && m.isFeatureEnabled(featureName);
		return getAllModuleListByPredicate(predicate);
	}

	public static void deleteFieldEntryAndMapping(List<Long> fieldIds) throws Exception {
		// A null or empty list does nothing. Otherwise ColumnAliases rows are deleted by id in a
		// single IN delete.
		if(fieldIds == null || fieldIds.isEmpty()){
			return;
		}
		DataAccessUtil.getInstance().delete(
				new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN)
		);
	}

	public static void addFieldAndMapping(DataObject dataObject, Object entityId, Long categoryId, Map<ApiFieldPropertyConstants, Object> fieldProperties, String tableName, String fieldColumnName, String holderType) throws Exception{
		Row fieldRow = new Row("ColumnAliases");
		// Only non-null properties are written. Properties stored in MISC_PROPERTIES are merged
		// into one JSON text. For example, properties a=1 and b=2 mapped there give {"a":1,"b":2}.
		for(Map.Entry<ApiFieldPropertyConstants, Object> entry : fieldProperties.entrySet()) {
			ApiFieldPropertyConstants property = entry.getKey();
			Object value = entry.getValue();
			if (value != null) {
				String columnName = property.getColumnName();
				if ("MISC_PROPERTIES".equals(columnName)) {
					JSONObject jsonObject = new JSONObject();
					String miscJsonString = fieldRow.getString(columnName);
					if (StringUtils.isNotEmpty(miscJsonString)) {
						jsonObject = new JSONObject(miscJsonString);
					}
					jsonObject.put(property.getName(), value);
					fieldRow.set(columnName, jsonObject.toString());
				} else {
					fieldRow.set(columnName, value);
				}
			}
		}
		// These columns are set after the loop, so they override any property mapped to the same
		// columns.
		fieldRow.set("IS_UDF",false);
		fieldRow.set("CATEGORY_ID",categoryId);
		fieldRow.set("TABLENAME",tableName);
		fieldRow.set("COLUMNNAME",fieldColumnName);
		fieldRow.set("HOLDER_TYPE",holderType);
		// Rows are only added to the caller's data object here, and the caller has to persist it.
		dataObject.addRow(fieldRow);
		
		Row mappingRow = new Row("EntityFieldMapping");
		mappingRow.set("ENTITY_ID", entityId);
		// The mapping row takes the field row's COLUMNALIASESID as read after that row was added.
		// Mappings made here are non-removable.
		mappingRow.set("FIELD_ID", fieldRow.get("COLUMNALIASESID"));
		mappingRow.set("IS_REMOVABLE",false);
		dataObject.addRow(mappingRow);
	}

	@Deprecated
	public static void addFieldAndMapping (DataObject dobj,String pkTable, Object entityID, Long categoryId, boolean isIdentifier, String apiName, String aliasName, String columnName, String fieldType, String defaultValue, Long referenceEntityID, boolean listViewDefault, boolean isPartailField, boolean isFormField, boolean editable, boolean isNullable, boolean isReadOnly, String displayType) throws DataAccessException {
		Row fieldRow = new Row("ColumnAliases");
		fieldRow.set("API_NAME",apiName);
		fieldRow.set("ALIASNAME",aliasName);
		fieldRow.set("TABLENAME",pkTable);
		fieldRow.set("COLUMNNAME",columnName);
		fieldRow.set("IS_UDF",false);
		fieldRow.set("DEFAULT_VALUE",defaultValue);
		fieldRow.set("CATEGORY_ID",categoryId);
		fieldRow.set("IDENTIFIER",isIdentifier);
		fieldRow.set("LISTVIEW_DEFAULT",listViewDefault);
		fieldRow.set("PARTIAL_FIELD",isPartailField);
		fieldRow.set("FORM_FIELD",isFormField);
		fieldRow.set("NULLABLE",isNullable);
		fieldRow.set("EDITABLE", editable);
		if(fieldType != null){
			fieldRow.set("API_FIELD_TYPE",fieldType);
		}
		if(displayType != null){
			fieldRow.set("FIELD_TYPE",displayType);
		}
		// Only reference fields get FILL_ALLOWED_VALUES, set to the inverse of the read-only flag.
		if(referenceEntityID != null){
			fieldRow.set("REFERENCE_ENTITY_ID",referenceEntityID);
			fieldRow.set("FILL_ALLOWED_VALUES", (!isReadOnly));
		}
		fieldRow.set("READONLY",isReadOnly);
		dobj.addRow(fieldRow);

		Row mappingRow = new Row("EntityFieldMapping");
		mappingRow.set("ENTITY_ID",entityID);
		mappingRow.set("FIELD_ID", fieldRow.get("COLUMNALIASESID"));
		mappingRow.set("IS_REMOVABLE",false);
		dobj.addRow(mappingRow);
	}
	
	/**
	 * Create an Entity Operation JSON using the below information
	 * @param name  - name of the operation
	 * @param method - http method supported - GET/POST/PUT
	 * @param isBulk - bulk operation or not
	 * @param isDefault - default operation or not
	 * @param withoutId - called without an id or not
	 * @param params - query params supported as separated by comma
	 * @return operation JSON
	 */
	public static JSONObject createOperation(String name, String method, boolean isBulk, boolean isDefault, boolean withoutId, String params) {
		// The display name is the operation name, and params holds the raw comma-separated text.
		JSONObject operation = new JSONObject();
		operation.put("name", name);
		operation.put("display_name", name);
		operation.put("method", method);
		operation.put("bulk", isBulk);
		operation.put("is_default", isDefault);
		operation.put("without_id", withoutId);
		operation.put("params", params);
		return operation;
	}
	
	public static Criteria getUsersListCriteria(APIRequest apiRequest, String moduleName) throws SDPAPIException {
		// The module's permission rule is turned into criteria over a SDAuthorizedRole ROLE_ID
		// query by the user entity's handler. The result is null when that handler is not a
		// DefaultEntityHandler.
		Rule rule = CustomPermissionUtil.getPermissionAsRule(getEntityID(moduleName), apiRequest);
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
		selectQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
		Entity userEntity = Entity.getByName("user");
		APIHandler userHandler = (APIHandler) userEntity.getHandlerInstance();
		Criteria ruleAsCriteria = null;
		if (userHandler instanceof DefaultEntityHandler) {
			ruleAsCriteria = ((DefaultEntityHandler) userHandler).getCriteria(rule, selectQuery);
		}
		return ruleAsCriteria;
	}
	
	public static boolean isDefaultOperation(String entityName, String operationName) {
		// True only when the registered module defines the operation and marks it default.
		Map<String, SDOperation> operationMap = SDModuleUtil.getModuleDetails(entityName).getOperationMap();
		if(operationMap != null && !operationMap.isEmpty() && operationMap.containsKey(operationName)) {
			SDOperation operationObj = operationMap.get(operationName);
			return operationObj.isDefault();
		}
		return false;
	}

	public static void deleteOrphanCustomOperations() {
		try {
			// Deletes non-default OperationDefinition rows that have no OperationFieldAttributes
			// rows and no OperationAttributes rows. Errors are only logged.
			DeleteQuery deleteQuery = new DeleteQueryImpl("OperationDefinition");
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("OperationFieldAttributes"));
			subQuery.addSelectColumn(new Column("OperationFieldAttributes", "OPERATION_ID"));
			DerivedColumn derivedColumn = new DerivedColumn("OPERATION_ID", subQuery);
			Criteria criteria = new Criteria(new Column("OperationDefinition", "OPERATION_ID"), derivedColumn, QueryConstants.NOT_IN);
			subQuery = new SelectQueryImpl(Table.getTable("OperationAttributes"));
			subQuery.addSelectColumn(new Column("OperationAttributes", "OPERATION_ID"));
			derivedColumn = new DerivedColumn("OPERATION_ID", subQuery);
			criteria = criteria.and(new Column("OperationDefinition", "OPERATION_ID"), derivedColumn, QueryConstants.NOT_IN);
			criteria = criteria.and(new Criteria(new Column("OperationDefinition", "IS_DEFAULT"), false, QueryConstants.EQUAL));
			deleteQuery.setCriteria(criteria);
			DataAccessUtil.getInstance().delete(deleteQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurs in deleteOrphanCustomOperations", e);
		}
	}

	/**
	 * returns a filter for the modules which satisfy the following
	 * <li>eSM</li>
	 * <li>License validation</li>
	 * <li>Web tab or configuration type</li>
	 */

	private static Predicate<SDModule> getAuthorisationFilter() {
		// Limits results to WEB_TAB or CONFIGURATION types.
		Predicate<SDModule> entityTypeFilter = module -> module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB || module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION;
		// A local predicate that checks the licence through the module handler with no request.
		// Non-dynamic modules and handler failures give false.
		Predicate<SDModule> IS_DYNAMIC_ENTITY = sdModule -> {
			if(!sdModule.isDynamicEntity()) {
				return false;
			}
			try {
				return ((PreDefaultEntityHandler) sdModule.getHandlerInstance()).isApiAllowedForCurrentLicense(null);
			} catch (Exception exception) {
				LOGGER.log(Level.WARNING, "Error while checking license for the {0} module.", new Object[] {sdModule.getName()});
				return false;
			}
		};
		return IS_DYNAMIC_ENTITY.and(ESM_PREDICATE).and(entityTypeFilter);
	}

	public static Predicate<SDModule> getAuthorisationFilter(Long userId, APIRequest apiRequest) {
		// The context param and SDAdmin role are read once and captured by the predicates below.
		String context = apiRequest.inputData.getContextParam();
		boolean isSDAdmin = apiRequest.isUserInRole("SDAdmin");
		Predicate<SDModule> IS_DYNAMIC_ENTITY = sdModule -> {
			if(!sdModule.isDynamicEntity()) {
				return false;
			}
			try {
				return ((PreDefaultEntityHandler) sdModule.getHandlerInstance()).isApiAllowedForCurrentLicense(apiRequest);
			} catch (Exception exception) {
				LOGGER.log(Level.WARNING, "Error while checking license for the {0} module.", new Object[] {sdModule.getName()});
				return false;
			}
		};
		Predicate<SDModule> hasPermission = sdModule -> {
			// Only WEB_TAB and CONFIGURATION pass, and configurations are excluded in the
			// "widgets" context. The creator is then always allowed, and everyone else needs a
			// published module. Custom modules admit SDAdmin users in the "admin" context or users
			// with GET permission. Other modules defer to the handler's isAuthorized.
			if((!CustomModuleConstants.CustomEntityType.WEB_TAB.equals(sdModule.getCustomEntityType()) && !CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(sdModule.getCustomEntityType())) || (CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(sdModule.getCustomEntityType()) && "widgets".equals(context))) {
				return false;
			}
			if(sdModule.getCreatedBy().equals(userId)) {
				return true;
			}
			if(!"published".equals(CustomModuleUtil.getStatusName(sdModule.getStatusId()))) {
				return false;
			}
			if(sdModule.isCustomModule()) {
				if("admin".equals(context) && isSDAdmin) {
					return true;
				}
				return CustomPermissionUtil.isUserAllowed(sdModule.getName(), EntityOperation.GET, null, userId);
			}
			try {
				return ((PreDefaultEntityHandler) sdModule.getHandlerInstance()).isAuthorized(apiRequest.authInfo, null, null, apiRequest);
			} catch (Exception exception) {
				LOGGER.log(Level.WARNING, "Error while checking the permission for the {0} module.", new Object[] {sdModule.getName()});
				return false;
			}
		};
		return IS_DYNAMIC_ENTITY.and(ESM_PREDICATE).and(hasPermission);
	}

	public static Predicate<SDModule> getCustomModuleTobeExcluded(Long userId) {
		// True means exclude. Non-custom modules are never excluded. Unlicensed, non-WEB_TAB or
		// non-reporting custom modules always are. Creators keep their own modules. Others need a
		// published module with GET permission.
		return sdModule -> {
			if(!sdModule.isCustomModule()) {
				return false;
			}
			if(!SDPAPIUtil.validateLicenseForEntity(sdModule.getName()) || !CustomModuleConstants.CustomEntityType.WEB_TAB.equals(sdModule.getCustomEntityType()) || !sdModule.isReportSupported()) {
				return true;
			}
			if(sdModule.getCreatedBy().equals(userId)) {
				return false;
			}
			if(!"published".equals(CustomModuleUtil.getStatusName(sdModule.getStatusId()))) {
				return true;
			}
			return !CustomPermissionUtil.isUserAllowed(sdModule.getName(), EntityOperation.GET, null, userId);
		};
	}

	public static void addUserAuditLogEntryForCustomAPIOperation(APIRequest apiRequest) {
		try {
			String convenienceOperationName = apiRequest.convenienceOperationName;
			EntityOperation apiOperation = apiRequest.operation;
			// Only external ADD and UPDATE calls are logged.
			if (!apiRequest.isInternalCall() && (apiOperation.equals(EntityOperation.ADD) || apiOperation.equals(EntityOperation.UPDATE))) {
				JSONObject userAuditObject = new JSONObject();
				userAuditObject.put("action", convenienceOperationName);
				userAuditObject.put("module", apiRequest.entity.getName());
				// Updates use the request's entity id, and adds use the id of the created bean.
				Long entityId = apiRequest.operation.equals(EntityOperation.UPDATE) ? apiRequest.entityId: apiRequest.er.getData() != null ?
						((EntityBeanObject)apiRequest.er.getData()).getId() : null;
				if (entityId != null) {
					userAuditObject.put("module_id", entityId);
					UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
				} else {
					// Without a single id, one log entry is written per input id, reusing the same
					// JSON with module_id overwritten.
					Long[] entityIds = apiRequest.inputData.getEntityIDs();
					if(entityIds != null) {
						for (int i = 0; i < entityIds.length; i++) {
							userAuditObject.put("module_id", entityIds[i]);
							UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
						}
					}
				}
			}
		}catch(Exception e) {
			// Failures never reach the API caller. They are only logged.
			LOGGER.log(Level.SEVERE,"Exception while adding user audit log entry for API convenience operation", e);
		}
	}

	public static void insertOperationDefinition(Long entityId, String name, String displayName, String method, String roles, String params, String constraints, boolean withoutId, boolean bulk, boolean isPrivate, boolean isDefault) throws Exception{
		// Builds one OperationDefinition row and adds it to the DB right away.
		Row row = new Row("OperationDefinition");
		row.set("ENTITY_ID", entityId);
		row.set("NAME", name);
		row.set("DISPLAY_NAME", displayName);
		row.set("METHOD", method);
		row.set("ROLES", roles);
		row.set("PARAMS", params);
		row.set("CONSTRAINTS", constraints);
		row.set("WITHOUT_ID", withoutId);
		row.set("BULK", bulk);
		row.set("PRIVATE", isPrivate);
		row.set("IS_DEFAULT", isDefault);

		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);

		DataAccessUtil.getInstance().add(dobj);
	}

	public static void deleteOperationDefinition(Long entityId, String[] name) throws Exception{
		// Deletes this entity's operations whose names are in the array.
		Criteria criteria = new Criteria(Column.getColumn("OperationDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("OperationDefinition", "NAME"), name, QueryConstants.IN));
		DataAccessUtil.getInstance().delete(criteria);
	}
}
