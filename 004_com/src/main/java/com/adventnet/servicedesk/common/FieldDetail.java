/*
 * Describes one form field as a mutable bean: it is built with name, label and type, and every
 * other property is filled through setters. Two comparators order lists of fields, one by form
 * position and one by type then position. Both share comparePositions, so fields without a
 * position sort last. clone gives each caller a copy whose allowed-values list can be refilled
 * without touching the original.
 */
package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One field of a request form (a system field such as STATUSID, or an additional field of a UDF table):
 * its name, label and type, its value and default, the allowed values of a choice field and the
 * form's constraints (viewable, editable, mandatory, position). The template utils build these,
 * cache them and hand out clones.
 */
public class FieldDetail implements Cloneable
{
	/** Sorts fields by their position on the form; a field without one goes last. */
	public static final Comparator<FieldDetail> FIELD_POSITION_ASC = new Comparator<FieldDetail>() {
		// Example: positions 3, null, 1 sort as 1, 3, null.
		public int compare(FieldDetail f1, FieldDetail f2) {
			return comparePositions(f1.getPosition(), f2.getPosition());
		}
	};

	/** Sorts additional fields by their type, then by position. */
	public static final Comparator<FieldDetail> UDF_FIELD_TYPE_ASC = new Comparator<FieldDetail>() {
		public int compare(FieldDetail f1, FieldDetail f2) {
			// A null type counts as the empty string, so untyped fields sort before any typed one;
			// fields of equal type fall back to position order.
			String t1 = f1.getType() == null ? "" : f1.getType();
			String t2 = f2.getType() == null ? "" : f2.getType();
			int cmp = t1.compareTo(t2);
			return (cmp != 0) ? cmp : comparePositions(f1.getPosition(), f2.getPosition());
		}
	};

	/**
	 * Nulls sort after any number and two nulls compare equal, which keeps the ordering consistent
	 * for sorting.
	 */
	private static int comparePositions(Integer p1, Integer p2) {
		if (p1 == null) {
			return (p2 == null) ? 0 : 1;
		}
		return (p2 == null) ? -1 : p1.compareTo(p2);
	}

	private String name;
	private String displayName;
	private String type;
	private String majorType;
	private String formName;
	private Object value;
	private String displayValue;
	private Object defaultValue;
	private ArrayList allowedValues;
	private Map listValues;
	/**
	 * Viewable and editable start true and mandatory false; the constructor sets only name, label
	 * and type, so the other fields keep these defaults until set.
	 */
	private Boolean enabled = Boolean.TRUE;
	private boolean viewable = true;
	private boolean editable = true;
	private boolean mandatory;
	private Integer position;
	private Integer rowIndex;
	private Integer columnIndex;
	/**
	 * Colspan starts at 1, and hrefURL below starts as the empty string rather than null.
	 */
	private Integer colspan = 1;
	private Integer tabIndex;
	private boolean isUDF;
	private String udfTableName;
	private String udfColName;
	private Long columnAliasId;
	private Boolean isCommonUdf;
	private Boolean isPIIField;
	private Boolean isActiveField;
	private Boolean isResource = Boolean.FALSE;
	private boolean isOptionHasCost;
	private boolean isOptionsHasImage;
	private String referEntityName;
	private String hrefURL = "";
	private boolean isReferField;
	private JSONObject udfConstraintsJson;

	public FieldDetail(String name, String displayName, String type) {
		this.name = name;
		this.displayName = displayName;
		this.type = type;
	}

	public Object clone() {
		try {
			// super.clone copies shallowly: value, defaultValue, listValues and udfConstraintsJson
			// stay the same objects as the original's, so changing them in place also changes the
			// cached field.
			FieldDetail copy = (FieldDetail) super.clone();
			// the allowed values are filled per call on the copies; the cached field keeps its own
			copy.allowedValues = (allowedValues == null) ? null : new ArrayList(allowedValues);
			return copy;
		} catch (CloneNotSupportedException e) {
			// FieldDetail implements Cloneable, so this branch is not expected to run; the checked
			// exception is wrapped so that clone declares none.
			throw new IllegalStateException(e);
		}
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getType() { return type; }
	public String getMajorType() { return majorType; }
	public String getFormName() { return formName; }
	public void setFormName(String formName) { this.formName = formName; }
	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
	public String getDisplayValue() { return displayValue; }
	public void setDisplayValue(String displayValue) { this.displayValue = displayValue; }
	public Object getDefaultValue() { return defaultValue; }
	public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
	public ArrayList getAllowedValues() { return allowedValues; }
	public void setAllowedValues(ArrayList allowedValues) { this.allowedValues = allowedValues; }
	public Map getListValues() { return listValues; }
	public void setListValues(Map listValues) { this.listValues = listValues; }
	public Boolean getEnabled() { return enabled; }
	public boolean getViewable() { return viewable; }
	/**
	 * A null or false argument sets the flag false, so passing null turns off a field that
	 * defaulted to viewable; setEditable and setMandatory below behave the same way.
	 */
	public void setViewable(Boolean viewable) { this.viewable = Boolean.TRUE.equals(viewable); }
	public boolean getEditable() { return editable; }
	public void setEditable(Boolean editable) { this.editable = Boolean.TRUE.equals(editable); }
	public void setMandatory(Boolean mandatory) { this.mandatory = Boolean.TRUE.equals(mandatory); }
	public Integer getPosition() { return position; }
	public void setPosition(Integer position) { this.position = position; }
	public void setRowIndex(Integer rowIndex) { this.rowIndex = rowIndex; }
	public void setColumnIndex(Integer columnIndex) { this.columnIndex = columnIndex; }
	public Integer getColspan() { return colspan; }
	/**
	 * Takes a primitive int, so null cannot be passed here even though the field is an Integer.
	 */
	public void setColspan(int colspan) { this.colspan = colspan; }
	public void setTabIndex(Integer tabIndex) { this.tabIndex = tabIndex; }
	public boolean getIsUDF() { return isUDF; }
	public void setIsUDF(boolean isUDF) { this.isUDF = isUDF; }
	public String getUDFTableName() { return udfTableName; }
	public void setUDFTableName(String udfTableName) { this.udfTableName = udfTableName; }
	public String getUDFColName() { return udfColName; }
	public void setUDFColName(String udfColName) { this.udfColName = udfColName; }
	public Long getColumnAliasId() { return columnAliasId; }
	public void setColumnAliasId(Long columnAliasId) { this.columnAliasId = columnAliasId; }
	public void setIs_common_udf(Boolean isCommonUdf) { this.isCommonUdf = isCommonUdf; }
	public void setIsPIIField(Boolean isPIIField) { this.isPIIField = isPIIField; }
	public void setIsActiveField(Boolean isActiveField) { this.isActiveField = isActiveField; }
	public void setIsResource(Boolean isResource) { this.isResource = isResource; }
	public void setIsOptionHasCost(boolean isOptionHasCost) { this.isOptionHasCost = isOptionHasCost; }
	public void setIsOptionsHasImage(boolean isOptionsHasImage) { this.isOptionsHasImage = isOptionsHasImage; }
	public void setReferEntityName(String referEntityName) { this.referEntityName = referEntityName; }
	public String getHrefURL() { return hrefURL; }
	public void setHrefURL(String hrefURL) { this.hrefURL = hrefURL; }
	public boolean getIsReferField() { return isReferField; }
	public void setIsReferField(boolean isReferField) { this.isReferField = isReferField; }
	public void setUdfConstraintsJson(JSONObject udfConstraintsJson) { this.udfConstraintsJson = udfConstraintsJson; }

	public String toString() {
		// Example: name STATUSID, type select, position 2, value 1 gives "STATUSID[select,
		// position 2, value 1]"; an unset position prints as null.
		return name + "[" + type + ", position " + position + ", value " + value + "]";
	}
}
