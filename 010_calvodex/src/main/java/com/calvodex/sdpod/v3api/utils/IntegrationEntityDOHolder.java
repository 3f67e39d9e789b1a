/*
 * Resolves dotted variable names against a pair of JSON snapshots, old and new, of one entity.
 * getValue(Variable) strips an optional old/new prefix and a segment equal to deviceType, then
 * builds a Field whose type comes from the name prefix. traverse then walks the remaining segments
 * through nested objects and arrays, wrapping the result as a BaseType. updateField writes only
 * into the new snapshot.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.PlaceHolderType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationEntityDOHolder implements VariableHolder {
	protected static final Logger LOGGER = Logger.getLogger(IntegrationEntityDOHolder.class.getName());
	private String deviceType;
	private final JSONObject newEntityObject;
	private final JSONObject oldEntityObject;

	/**
	 * Keeps both objects by reference, so updateField changes the caller's new object. Either
	 * argument may be null.
	 */
	public IntegrationEntityDOHolder(String deviceType, JSONObject oldobj, JSONObject newobj) {
		this.deviceType = deviceType;
		this.newEntityObject = newobj;
		this.oldEntityObject = oldobj;
	}

	/**
	 * Other Expression kinds resolve to null.
	 */
	@Override
	public BaseType<?> getValue(Expression ex) {
		if (ex instanceof Variable) {
			return getValue((Variable) ex);
		} else if (ex instanceof PlaceHolderType) {
			return getValue((PlaceHolderType) ex);
		}
		return null;
	}

	/**
	 * Trace: with deviceType "request", the name "old.request.subject" splits to [old, request,
	 * subject], old becomes true, and pos reaches 2. The name needs a segment after the optional
	 * prefixes, or the xpaths[pos] read fails.
	 */
	public BaseType getValue(Variable ex) {
		LOGGER.log(Level.FINE, "inside getValue for variable {0} ", ex);
		String vname = ex.getName();
		String[] xpaths = vname.split("\\.");
		boolean old = false;
		Object value = null;
		int pos = 0;
		if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {// NO_I18N
			old = xpaths[pos].equals("old");// NO_I18N
			pos++;
		}
		if (xpaths[pos].equals(deviceType)) {
			pos++;
		}
		// With only the old snapshot present, reads come from it even when the name says "new".
		if (newEntityObject == null && oldEntityObject != null) {
			old = true;
		}
		String fieldName = xpaths[pos];
		LOGGER.log(Level.FINE, "field name to get value {0} ", fieldName);
		Field field = getField(fieldName);
		BaseType toRet = null;
		// With no snapshots, value is still null, so the result is BaseType's value for null.
		if (oldEntityObject == null && newEntityObject == null) {
			toRet = BaseType.getBaseType(value, field);
		} else {
			toRet = traverse(xpaths, pos, field, old ? oldEntityObject : newEntityObject);
		}
		return toRet;
	}

	/**
	 * Builds a synthetic Field from the name alone; its type is null unless a known prefix
	 * matches.
	 */
	private Field getField(String fieldName) {
		JSONObject jObj = new JSONObject();
		jObj.put("name", fieldName);
		jObj.put("type", getFielType(fieldName));
		Field field = new Field(jObj);
		return field;
	}

	/**
	 * Example: "num_total" gives "long" and "date_due" gives "datetime". An unmatched name such as
	 * "subject" gives null.
	 */
	private String getFielType(String fieldName) {
		String toReturn = null;
		if (fieldName.startsWith("sline_") || fieldName.startsWith("mline_")) {
			toReturn = "string";
		} else if (fieldName.startsWith("date_")) {
			toReturn = "datetime";
		} else if (fieldName.startsWith("num_")) {
			toReturn = "long";
		}
		return toReturn;
	}

	/**
	 * An existing non-null value is replaced only when isOverrideValue is true. With no new
	 * snapshot, nothing is written.
	 */
	public void updateField(String attributeName, Object valueToSet, boolean isOverrideValue, String historyDesc) {
		if (attributeName != null && newEntityObject != null) {
			Object old = newEntityObject.opt(attributeName);
			if (old == null || old.equals(JSONObject.NULL) || isOverrideValue) {
				newEntityObject.put(attributeName, valueToSet);
			}
		}
	}

	private BaseType traverse(String[] path, int pos, Field field, JSONObject obj) {
		BaseType toRet = null;
		Object toRetObj = null;
		if (obj != null && path.length > pos) {
			String fname = path[pos++];
			// When the segment differs from the current field's name, a UDF-holder or group-holder
			// field is swapped for the sub-field named by the segment. A field with only a
			// reference entity keeps its current field.
			if (fname != null && field != null && !fname.equals(field.getName()) &&
					(field.getRefEntity() != null || field.isGroupHolder() || field.isUDFFieldHolder())) {
				if (field.isUDFFieldHolder()) {
					field = UDFValueHandler.getDynamicField(field, fname);
				} else if (field.isGroupHolder()) {
					field = EntityFields.getFieldFromGroup(field.getEntity(), field, fname);
				}	  
			}
			toRetObj = obj.opt(fname);
			// A missing key ends the walk at once, before the array, nested-object and HTML
			// handling below.
			if(toRetObj == null) {
				return BaseType.getBaseType(toRetObj, field);
			}
			// With segments remaining, each JSONObject element is resolved recursively and the
			// BaseTypes are collected. If none resolve, the original array is kept.
			if (toRetObj instanceof JSONArray) {
				toRetObj = (JSONArray) toRetObj;
				if (path.length > pos) {
					JSONArray values = new JSONArray();
					JSONArray arr = (JSONArray)toRetObj;
					for (int i=0 ; i < arr.length() ; i++) {
						Object object = arr.get(i);
						if  (object != null && object instanceof JSONObject && object != JSONObject.NULL) {
							values.put(traverse(path, pos, field, (JSONObject) (object)));
						}
					}
					if (values.length() > 0) {
						toRetObj = values;
					}
				}
			}
			// A nested object with segments left yields the recursive result, which then skips the
			// wrapping at the end. A primitive value ignores any remaining segments.
			if (path.length > pos) {
				if (toRetObj instanceof JSONObject) {
					toRet = traverse(path, pos, field, (JSONObject) toRetObj);
				}
			}
			// HTML values become plain text. On an EntityBeanObject, the text is cached as a
			// transient value under fname + "_sanitizetext"; if extraction fails, the error is
			// logged and the raw value kept.
			if (toRetObj != null && toRetObj != JSONObject.NULL && field != null && field.getFieldType().equals(FieldType.HTML)) {
				try {
					if (obj instanceof EntityBeanObject) {
						Object sHtmlString = ((EntityBeanObject)obj).getTransientValue(fname + "_sanitizetext");
						if (sHtmlString == null){
							sHtmlString = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(toRetObj));
							((EntityBeanObject)obj).setTransientValue(fname + "_sanitizetext" , sHtmlString);
						}
						toRetObj = sHtmlString;
					} else {
						LOGGER.log(Level.FINE,"Extracting text from html every time for : {0}",fname);// NO_I18N
						toRetObj = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(toRetObj));
					}
				}
				catch (Exception ex){
					LOGGER.log(Level.SEVERE,"Excepton while extracting text from  html string.",ex);// NO_I18N
				}
			}
		}
		if (toRet == null) {
			toRet = BaseType.getBaseType(toRetObj, field);
			// These flags carry the field type on the returned BaseType. With a null field, none
			// of them is set.
			if (field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME)) {
				toRet.isDateTime = true;
			} else if (field != null && field.getFieldType() == FieldType.SEQUENCE_NUMBER) {
				toRet.isSequenceNumber = true;
			}else if(field != null && field.getFieldType() == FieldType.MEMORY){
				toRet.isMemoryField = true;
			}
		}
		return toRet;
	}

	/**
	 * Returns the live object, not a copy, so updateField changes are visible here.
	 */
	public JSONObject getNewEntityObject() {
		return newEntityObject;
	}

	public JSONObject getOldEntityObject() {
		return oldEntityObject;
	}

}
