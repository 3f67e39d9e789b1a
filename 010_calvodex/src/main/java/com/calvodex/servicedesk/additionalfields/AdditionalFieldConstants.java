package com.calvodex.servicedesk.additionalfields;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

/** The constants of the additional fields. */
public class AdditionalFieldConstants
{
	/** The field types whose values are chosen from options (the selectable CustomFieldTypes: Pick List, Radio, MultiSelect, CheckBox). */
	public static final Set<String> SELECTABLE_FIELD_TYPES;

	/** The columns of an option kept for the additional attributes of its field's options, taken in this order. */
	public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = List.of("ATTRIBUTE_1", "ATTRIBUTE_2", "ATTRIBUTE_3", "ATTRIBUTE_4", "ATTRIBUTE_5");

	/** The names of a foreign key's delete rule, by the rule's number (0 none: restrict, 1 cascade, 2 set null), as DynamicMetaDataUtil.addForeignKey takes it. */
	public static final List<String> FK_CONSTRAINTS = List.of("restrict", "cascade", "set_null");

	static {
		Set<String> types = new LinkedHashSet<String>();
		for (CustomFieldType type : CustomFieldType.values()) {
			if (type.isSelectable()) {
				types.add(type.getFieldName());
			}
		}
		SELECTABLE_FIELD_TYPES = Collections.unmodifiableSet(types);
	}
}
