package com.calvodex.servicedesk.additionalfields;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

/** The constants of the additional fields. */
public class AdditionalFieldConstants
{
	/** The field types whose values are chosen from options (the selectable CustomFieldTypes: Pick List, Radio, MultiSelect, CheckBox). */
	public static final Set<String> SELECTABLE_FIELD_TYPES;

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
