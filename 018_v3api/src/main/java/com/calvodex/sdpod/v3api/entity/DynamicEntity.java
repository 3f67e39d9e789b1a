/*
 * Builds module entities at runtime, in one of two ways. The first starts from a template Entity
 * and reuses its handler, personality and listeners. The second starts from a JSON definition,
 * which then serves as its own template. The JSON route, and the constructor taking a display
 * name, register the entity under the sub-module id when present and otherwise the module id.
 * Combined-unique fields can be given as names, which are resolved on demand through the entity's
 * UDF holder fields.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicEntity extends Entity
{
	private Long moduleId;

	private Long subModuleId;

	/**
	 * Points to this entity itself when it is built from JSON.
	 */
	private  Entity templateEntity;

	/**
	 * Names of the combined-unique fields. When null, the superclass list is used instead.
	 */
	private Set<String> dynamicCombinedUniqueFields;
	
	public DynamicEntity(Entity templateEntity,String name, String path, String pluralName, Long moduleId, Long subModuleId, Set<String> combinedUniqueFields,
		Map<String, JSONObject> fields)
	{
		// Listeners pass to the superclass as class names, taken from the template's listener
		// instances.
		super(name, path, templateEntity.getHandler(), templateEntity.getPersonalityName(), getListernersList(templateEntity));
		initDynamicEntity(this, templateEntity, pluralName, fields);
		this.templateEntity = templateEntity;
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
		this.dynamicCombinedUniqueFields = combinedUniqueFields;
	}

	/**
	 * A module made from a template, with its display name, registered in its portal under its id
	 * (the sub-module id when there is one).
	 */
	public DynamicEntity(Entity templateEntity, String name, String displayName, String path, String pluralName, Long moduleId, Long subModuleId, Set<String> combinedUniqueFields,
		Map<String, JSONObject> fields, String portal, boolean isDynamicEntity)
	{
		this(templateEntity, name, path, pluralName, moduleId, subModuleId, combinedUniqueFields, fields);
		setDisplayKey(displayName);
		registerDynamicEntity(this, subModuleId != null ? subModuleId : moduleId);
	}

	/**
	 * A module made from its own definition: it is its own template; registered as the one above. A module that is
	 * not dynamic (a default one, none of its fields kept in the database) takes the definition of the portal's entity
	 * of its name, read from its file, the row's keys filling what that lacks.
	 */
	public DynamicEntity(JSONObject entityJSON, Long moduleId, Long subModuleId, Boolean isDynamicEntity, String portal)
	{
		// Only modules that are not dynamic merge with the file definition. Dynamic ones use the
		// row JSON as given.
		this(isDynamicEntity ? entityJSON : withFileDefinition(entityJSON, portal), moduleId, subModuleId, portal);
	}

	private static JSONObject withFileDefinition(JSONObject entityJSON, String portal)
	{
		EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
		// The lookup uses the row's entity_name. With no holder for the portal, no entity or no
		// stored JSON, the row JSON is returned unchanged.
		Entity fileEntity = holder != null ? holder.getEntityMap().get(entityJSON.getString("entity_name")) : null;
		if(fileEntity == null || fileEntity.getEntityJson() == null)
		{
			return entityJSON;
		}
		// Copied through its text, so the merge edits a fresh object and the holder's entity JSON
		// stays as it was.
		JSONObject definition = new JSONObject(fileEntity.getEntityJson().toString());
		APIFrameworkUtil.inheritJSON(definition, entityJSON, new ArrayList<>());
		return definition;
	}

	private DynamicEntity(JSONObject entityJSON, Long moduleId, Long subModuleId, String portal)
	{
		super(entityJSON.getString("entity_name"), entityJSON.optString("path", null), entityJSON.getString("handler"), entityJSON.optString("personality", null), getListenerClasses(entityJSON));
		initDynamicEntity(this, entityJSON);
		this.templateEntity = this;
		this.moduleId = moduleId;
		this.subModuleId = subModuleId;
		registerDynamicEntity(this, subModuleId != null ? subModuleId : moduleId);
	}

	private static List<String> getListenerClasses(JSONObject entityJSON)
	{
		JSONArray listeners = entityJSON.optJSONArray("listeners");
		// A missing listeners key gives null rather than an empty list. Each entry is a simple
		// class name prefixed with the listener package, so "X" becomes
		// com.calvodex.sdpod.v3api.listener.X.
		if(listeners == null)
		{
			return null;
		}
		List<String> list = new ArrayList<>();
		for(int i = 0; i < listeners.length(); i++)
		{
			list.add("com.calvodex.sdpod.v3api.listener." + listeners.getString(i));
		}
		return list;
	}

	public DynamicEntity(Entity templateEntity,String name, String path, String pluralName, Long moduleId, Long subModuleId)
	{
		// Builds with no combined-unique names and no field map, and does not register the entity.
		this(templateEntity,name, path, pluralName, moduleId, subModuleId, null, null);
	}

	
	private static List<String> getListernersList(Entity entity)
	{
		List<String> list = null;
		try
		{
			// A failure is logged and the list built so far is returned, which is null if the
			// failure came before the list existed.
			List<EntityListener> listeners = entity.getListeners();
			if(listeners != null)
			{
				list = new ArrayList<>();
				for(EntityListener listener:listeners)
				{
					list.add(listener.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failed to initialize listener classes for DynamicEntity", e);
		}
		return list;
	}


	/**
	 * @return the moduleId
	 */
	public Long getModuleId()
	{
		return moduleId;
	}

	/**
	 * @return the subModuleId
	 */
	public Long getSubModuleId()
	{
		return subModuleId;
	}

	/**
	 * @return the templateEntity
	 */
	public Entity getTemplateEntity()
	{
		return templateEntity;
	}
	
	@Override
	public List<Field> getCombinedUniqueFields() {
		// Names that resolve to no field are skipped, so the result can be shorter than the set.
		if (this.dynamicCombinedUniqueFields != null)
		{
			ArrayList<Field> updatedFields = new ArrayList<Field>();
			for (String fieldName : this.dynamicCombinedUniqueFields)
			{
				Field field = getField(fieldName);
				if (field != null)
				{
					updatedFields.add(field);
				}
			}
			return updatedFields;
		}
		
		return super.getCombinedUniqueFields();
	}

	private Field getField(String fieldName)
	{
		// The first UDF holder that knows the name wins. Null is returned when none does.
		final List<Field> udfHolders = EntityFields.getUDFHolderFields(this);
		for(Field udfHolder : udfHolders)
		{
			Field field = UDFValueHandler.getDynamicField(udfHolder, fieldName);
			if(field != null) {
				return field;
			}
		}
		return null;
	}
	private static final Logger LOGGER = Logger.getLogger(DynamicEntity.class.getName());

}
