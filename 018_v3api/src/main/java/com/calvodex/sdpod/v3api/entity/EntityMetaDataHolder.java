/*
 * Keeps the entity metadata of each portal in its own holder, found through a static map from
 * portal name to holder that init builds. A holder keeps entities by name and by path, entity
 * names by group, and per entity its handler, cached field lists per property, validator, global
 * listeners, event hooks and table relation. Most static methods first find the current portal's
 * holder through APIFrameworkUtil.getCurrentPortal, so they act on whichever portal the calling
 * context names. Instance methods act on a holder got from getHolderForPortal. init must run
 * before any lookup.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.collections.LRUCache;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityMetaDataHolder {
	
	/**
	 * Keyed by Entity.getName(); getEntityMap and getEntityNameMap hand out this same map
	 * instance, so callers see and share later changes.
	 */
	private Map<String, Entity> entityNameMap = new HashMap<>();
	/**
	 * Several paths may point at one entity, which is why removeEntity scans the values instead of
	 * removing a single key.
	 */
	private Map<String, Entity> entityPathMap = new HashMap<>();
	private Map<String, List<String>> entityHierarchyMap = new HashMap<>();
	private Map<String, List<String>> entityGroupMap = new HashMap<>();
	private Map<Entity, APIHandler> entityHandlerMap = new HashMap<>();
	//Hold upto 10000 entity field properties per portal
	private Map<Entity, Map<String, List<Field>>> entityFieldPropertyMap = new LRUCache<>(10000);
	private Map<Entity, EntityValidator> entityValidatorMap = new HashMap<>();
	private Map<Entity, List<EntityGlobalListener>> globalListenersMap = new HashMap<>();
	/**
	 * For each entity, each listener with its set of strings; filled by callers through the map
	 * that getEntityEventHookMap returns.
	 */
	private Map<Entity,HashMap<EntityListener,HashSet<String>>> entityEventHookMap = new HashMap<>(2);
	private Map<Entity,EntityTableRelation> entityTableRelations = new HashMap<>();
	/** The portal's dynamic entities (the program's modules) by their id. */
	public final Map<Long, Entity> entityIdMap = new HashMap<>();
	
	/**
	 * A portal not passed to init has no holder here, and getHolderForPortal returns null for it.
	 */
	private static final Map<String, EntityMetaDataHolder> PORTAL_MAP = new HashMap<>();
	
	protected static void init(List<String> portals) {
		// Clearing first means a repeat call drops every holder and all metadata already
		// registered; a portal named twice in the list ends with one empty holder.
		PORTAL_MAP.clear();
		for(String portal : portals) {
			PORTAL_MAP.put(portal, new EntityMetaDataHolder());
		}
	}
	
	/**
	 * Returns null when the current portal was never registered by init; getEntityNameMap passes
	 * that null on to its caller.
	 */
	private static EntityMetaDataHolder getEntityMetaDataHolder() {
		String portal = APIFrameworkUtil.getCurrentPortal();
		return getHolderForPortal(portal);
	}

	public static EntityMetaDataHolder getHolderForPortal(String portal) {
		return PORTAL_MAP.get(portal);
	}
	
	private EntityMetaDataHolder() {}
	
	public Map<String, Entity> getEntityMap() {
		return entityNameMap;
	}
	
	protected void addToEntityNameMap(Entity entity) {
		entityNameMap.put(entity.getName(), entity);
	}

	public static Map<String, Entity> getEntityNameMap() {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder!=null ? holder.getEntityMap() : null;
	}
	
	public static Entity getEntityByName(String name) {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.getEntityMap().get(name);
	}
	
	public static Entity getEntityByPath(String path) {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.entityPathMap.get(path);
	}
	
	protected void removeEntity(Entity entity) {
		entityNameMap.remove(entity.getName());
		// Removes every path key bound to this exact instance (compared with ==), because one
		// entity can sit under several paths.
		entityPathMap.values().removeIf(e -> e == entity);
	}
	
	protected void addToEntityPathMap(String path, Entity entity) {
		entityPathMap.put(path, entity);
	}
	
	public Map<String, List<String>> getEntityHierarchyMap() {
		return entityHierarchyMap;
	}

	public static Map<String, List<String>> getHierarchyMap() {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.getEntityHierarchyMap();
	}

	protected static Map<String, List<String>> getEntityGroupMap() {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.entityGroupMap;
	}
	
	protected void addEntityToGroup(String groupName, String entityName) {
		// Appends when the group already has a list; a missing or null entry is replaced by a new
		// one-element list. A name added twice appears twice.
		if(entityGroupMap.containsKey(groupName) && entityGroupMap.get(groupName) != null) {
			entityGroupMap.get(groupName).add(entityName);
		}
		else {
			List<String> temp = new ArrayList<>();
			temp.add(entityName);
			entityGroupMap.put(groupName, temp);
		}
	}

	protected static APIHandler getApiHandler(Entity entity) {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.entityHandlerMap.get(entity);
	}

	protected static void addToHandlerMap(Entity entity, APIHandler handler) {
		// Dynamic entities are not registered, so getApiHandler finds no handler for them here.
		if(entity.isDynamicEntity()) {
			return;
		}
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		holder.entityHandlerMap.put(entity, handler);
	}

	protected static void addToFieldPropertyMap(Entity entity, String property, List<Field> fields) {
		if(entity.isDynamicEntity()) {
			return;
		}
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		// Creates the entity's inner map on first use, then stores the field list for the
		// property, replacing any earlier list.
		if(!holder.entityFieldPropertyMap.containsKey(entity)) {
			Map<String, List<Field>> fieldPropertyMap = new HashMap<>();
			holder.entityFieldPropertyMap.put(entity, fieldPropertyMap);
		}
		holder.entityFieldPropertyMap.get(entity).put(property, fields);
	}

	protected static List<Field> getFromFieldPropertyMap(Entity entity, String property) {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		// Returns null both when the entity has no cached map and when the map has no entry for
		// the property.
		if(holder.entityFieldPropertyMap.containsKey(entity)) {
			return holder.entityFieldPropertyMap.get(entity).get(property);
		}
		return null;
	}
	
	public static void addEntityValidatorInstanceToMap(Entity entity, EntityValidator validator) {
		if(entity.isDynamicEntity()) {
			return;
		}
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		holder.entityValidatorMap.put(entity, validator);
	}
	
	public static EntityValidator getEntityValidatorFromMap(Entity entity) {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.entityValidatorMap.get(entity);
	}
	
	public static void addToGlobalListenerMap(Entity entity, EntityGlobalListener listener) {
		if(entity.isDynamicEntity()) {
			return;
		}
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		List<EntityGlobalListener> listenerList = holder.globalListenersMap.get(entity);
		// The list is made on first use; listeners keep their registration order, and the same
		// listener added twice is kept twice.
		if(listenerList == null) {
			listenerList = new ArrayList<>();
			holder.globalListenersMap.put(entity, listenerList);
		}
		listenerList.add(listener);
	}
	
	public static List<EntityGlobalListener> getFromGlobalListenerMap(Entity entity) {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.globalListenersMap.get(entity);
	}
	
	
	public static Map<Entity, HashMap<EntityListener, HashSet<String>>> getEntityEventHookMap() {
		EntityMetaDataHolder holder = getEntityMetaDataHolder();
		return holder.entityEventHookMap;
	}
	
	protected static Set<String> getPortalTypes() {
		// The key set is a live view of PORTAL_MAP, so it changes when init runs again.
		return PORTAL_MAP.keySet();
	}
	
	public EntityTableRelation getEntityTableRelations(Entity entity) {
		// A dynamic entity reads its template's relation; this matches setEntityTableRelations,
		// which stores relations only for non-dynamic entities.
		if(entity.isDynamicEntity()) {
			entity = ((DynamicEntity)entity).getTemplateEntity();
		}
		return entityTableRelations.get(entity);
	}
	
	public void setEntityTableRelations(Entity entity, EntityTableRelation tableRelations) {
		if(entity.isDynamicEntity()) {
			return;
		}
		entityTableRelations.put(entity, tableRelations);
	}
	
	public void removeEntityTableRelation(Entity entity) {
		entityTableRelations.remove(entity);
	}
	
	public void finalizeEntityTableRelation() {
		// After this call, setEntityTableRelations and removeEntityTableRelation throw
		// UnsupportedOperationException, because the field now holds an unmodifiable view.
		entityTableRelations = Collections.unmodifiableMap(entityTableRelations);
	}

	public static EntityTableRelation getEntityTableRelation(Entity entity) {
		return getEntityMetaDataHolder().getEntityTableRelations(entity);
	}

}
