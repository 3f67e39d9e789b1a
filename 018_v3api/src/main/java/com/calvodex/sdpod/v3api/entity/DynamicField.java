/*
 * Wraps one user-defined field of an entity as a Field, reading its id, description, criteria,
 * lookup reference, extra JSON and udf_type from a JSON definition together with the holder field
 * it belongs to. getMetaInfo builds on the parent's meta info and then rewrites type and href
 * depending on whether the field is selectable, a lookup or has allowed values. The five boolean
 * checks (nullable, unique, internal, read-only, editable) use a value from the field's own
 * constraints map when one is present and otherwise defer to Field. Equality and hashing add the
 * holder to the parent's comparison, so the same definition under two different holders gives two
 * distinct fields.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Criteria;

import java.util.Map;

import org.json.JSONArray;

import org.json.JSONObject;

public class DynamicField extends Field {
	private static final String CRITERIA = "criteria";
	
	/**
	 * Compared in equals, hashed in hashCode and used in allowed-value hrefs; the single-argument
	 * constructor leaves it null.
	 */
	private Field udfHolder = null;
	
	/**
	 * getMetaInfo calls toString on this value, so it has to be set before meta info is built.
	 */
	private Long id = null;
	private String description = null;
	private Criteria criteria = null;
	private JSONObject additionalAttributes = null;
	private Long referFieldId = null;
	private JSONObject additionalInfo = null;
	/**
	 * Set only by the five-argument constructor or the setter; the other constructors leave it
	 * null.
	 */
	private String udf_type = null;
	
	public DynamicField(Field udfHolder, JSONObject fieldJSON, Long id)
	{
		// The field is built on the holder's entity, so getEntity later answers with that entity.
		super(udfHolder.getEntity(), fieldJSON);
		this.isDynamicField = true;
		this.udfHolder = udfHolder;
		this.id = id;
		this.description = fieldJSON.optString("description");
		
		if(fieldJSON.has("additional_attributes"))
		{
			// The value is read as a string and parsed, so the definition must hold JSON text
			// here, not a nested object.
			this.additionalAttributes = new JSONObject(fieldJSON.getString("additional_attributes"));
		}
		//criteria
		if(fieldJSON.has(CRITERIA))
		{
			// The value is cast, not parsed, so the caller must already have put a Criteria object
			// into the JSON.
			this.criteria = (Criteria) fieldJSON.get(CRITERIA);
		}
		if(fieldJSON.has("refer_field_id"))
		{
			this.referFieldId = fieldJSON.getLong("refer_field_id");
		}
		if(fieldJSON.has("additional_info"))
		{
			this.additionalInfo = fieldJSON.getJSONObject("additional_info");
		}
	}
	/**
	 * Only marks the field as dynamic; holder, id and all optional attributes stay null.
	 */
	public DynamicField(JSONObject fieldJSON) {
		super(fieldJSON);
		this.isDynamicField = true;
	}
	
	public Long getId() {
		return id;
	}
	
	public Field getUdfHolder() {
		return udfHolder;
	}
	
	public JSONObject getAdditionalAttributes() {
		return additionalAttributes;
	}
	public Long getReferFieldId()
	{
		return this.referFieldId;
	}
	public JSONObject getAdditionalInfo()
	{
		return this.additionalInfo;
	}
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public JSONObject getMetaInfo(String apiReqFieldPath) throws Exception {
		// Ensures exactly one trailing slash, e.g. "api/v3/requests" becomes "api/v3/requests/",
		// so later href concatenation needs no separator.
		String hrefPath = !apiReqFieldPath.endsWith("/") ? apiReqFieldPath+"/" : apiReqFieldPath;
		
		JSONObject udf = super.getMetaInfo(hrefPath);
		// Replaces whatever the parent wrote under "name" with the display value.
		udf.put(EntityFieldConstants.FIELD_NAME, this.getDisplayValue());
		
		udf.put("description", this.getDescription());
		udf.put("id", this.getId().toString());
		udf.put(EntityFieldConstants.TYPE, this.getType());
		udf.put(EntityFieldConstants.DISPLAY_TYPE, this.getDisplayType());
		
		JSONObject constraints = this.getConstraintsForMetaInfo();
		if(constraints!=null && constraints.length()>0)
		{
			udf.put(EntityFieldConstants.CONSTRAINTS, constraints);
		}
		
		udf.put("is_encrypted", this.isEncrypted());
		
		// The branches below run in order and each may overwrite type and href, so the last
		// matching one wins; a lookup field that also has allowed values ends with type "string"
		// while keeping lookup_entity.
		if(this.isSelectable())
		{
			udf.put(EntityFieldConstants.TYPE, "string");
			udf.put("href", hrefPath+this.getName());
		}
		if(this.getRefEntity()!=null)
		{
			udf.put(EntityFieldConstants.TYPE, "lookup");
			udf.put("lookup_entity", this.getRefEntityName());
			String reference_field=this.getReferenceField();
			// Falls back to "name" when no reference field is configured.
			reference_field= reference_field!=null?reference_field:"name";
			udf.put("lookup_field", reference_field);
			
			if(this.isCollection())
			{
				udf.put("multiple", "true");
			}
		}
		if(this.getAllowedValues()!=null)
		{
			udf.put(EntityFieldConstants.TYPE, "string");
			if(this.getEntity().isDynamicEntity())
			{
				// With holder "udf_fields", name "txt_code" and id 301 under "x/", dynamic
				// entities get "x/udf_fields/txt_code" and others "x/udf_fields/301".
				udf.put("href", hrefPath+this.getUdfHolder().getName()+"/"+this.getName());
			}
			else
			{
				udf.put("href", hrefPath+this.getUdfHolder().getName()+"/"+this.getId());
			}
		}
		if(FieldType.SEQUENCE_NUMBER.equals(this.getFieldType()))
		{
			udf.put("read_only", true);
		}
		return udf;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
    {
			return true;
    }
    // The parent's comparison runs first; only fields it already treats as equal get the class and
    // holder checks.
    if (!super.equals(obj))
    {
			return false;
    }
    if (getClass() != obj.getClass())
    {
			return false;
    }
    DynamicField other = (DynamicField) obj;
    if (this.udfHolder == null)
    {
			if (other.udfHolder != null)
	    {
				return false;
	    }
    }
    else if (!this.udfHolder.equals(other.udfHolder))
    {
			return false;
    }
    return true;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
    int result = super.hashCode();
    // Mixes in the holder so that fields equal under equals also hash alike.
    result = prime * result + ((this.udfHolder == null) ? 0 : this.udfHolder.hashCode());
    return result;
	}
	public Criteria getCriteria() {
		return criteria;
	}

	// Returns the value of the given constraint if this field defines one, otherwise null
	private Object getFieldConstraintValue(Constraint.FieldConstraint fieldConstraint) {
		// Null is returned both when the map is absent and when the constraint exists with a null
		// value, so callers fall back in either case.
		Object returnObj = null;
		Map<String,Constraint> constraintsMap = this.getConstraints();
		if(constraintsMap!=null) {
			Constraint constraint = constraintsMap.get(fieldConstraint.getName());
			if(constraint!=null && constraint.getValue()!=null) {
				returnObj = constraint.getValue();
			}
		}
		return returnObj;
	}

	@Override
	public boolean isNullable() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.NULLABLE);
		// A constraint value must be a Boolean; any other type fails the cast with
		// ClassCastException.
		return constraintValue!=null ? (boolean)constraintValue : super.isNullable();
	}

	@Override
	public boolean isUnique() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.UNIQUE);
		return constraintValue!=null ? (boolean)constraintValue : super.isUnique();
	}

	@Override
	public boolean isInternal() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.INTERNAL);
		return constraintValue!=null ? (boolean)constraintValue : super.isInternal();
	}
	@Override
	public boolean isReadOnly() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.READONLY);
		return constraintValue!=null ? (boolean)constraintValue : super.isReadOnly();
	}

	@Override
	public boolean isEditable() {
		Object constraintValue = getFieldConstraintValue(Constraint.FieldConstraint.EDITABLE);
		return constraintValue!=null ? (boolean)constraintValue : super.isEditable();
	}
	
	

	/**
	 * A dynamic field of a user-defined field type (udf_type, e.g. "Pick List"); given allowed values
	 * become the field's allowed_values.
	 */
	public DynamicField(Field udfHolder, JSONObject field, JSONArray allowedValues, Long id, String udf_type) {
		// JSONObject.put changes the caller's JSON in place and returns it, so allowed values
		// become part of the passed definition; with null allowed values any existing
		// "allowed_values" key is left as is.
		this(udfHolder, allowedValues != null ? field.put("allowed_values", allowedValues) : field, id);
		this.udf_type = udf_type;
	}

	public String getUdf_type() {
		return udf_type;
	}

	public void setUdf_type(String udf_type) {
		this.udf_type = udf_type;
	}

	/**
	 * The order in which the field's allowed values are listed, from "sort_order" in its definition
	 * (the list_info form): descending for "desc", ascending otherwise.
	 */
	public boolean isAscending() {
		// Ascending when there is no definition or no sort_order (optString gives ""); the
		// comparison is case-sensitive, so "DESC" also yields ascending.
		return getFieldJSON() == null || !"desc".equals(getFieldJSON().optString("sort_order"));
	}
}
