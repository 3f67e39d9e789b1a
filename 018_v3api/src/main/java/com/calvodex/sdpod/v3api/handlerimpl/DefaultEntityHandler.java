package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The handler of an entity whose definition names no handler of its own ("DefaultEntityHandler"),
 * and the base of the entity handlers: the behaviour of {@link PreDefaultEntityHandler} as it is.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The dynamic (user-defined) fields that a holder field of this handler's entity holds, keyed by
	 * name: none here; the handler of an entity with user-defined fields (AssetEntityHandler) reads
	 * them from its tables.
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		return new LinkedHashMap<>();
	}

	/** The differences, field by field, between two states of a record of this handler's entity. */
	public List<FieldDiff> getFieldDifference(DataObject oldDO, DataObject newDO) throws Exception {
		return getDiff(oldDO, newDO);
	}
}
