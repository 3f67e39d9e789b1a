/*
 * Turns a descriptor's fields into a map keyed by field name and adds it to the entity template as
 * "fields". Each value is an ordered map of string metadata: type, display type, flags, lengths,
 * precision and range. LinkedHashMap keeps both the field order and the key order, so the rendered
 * output follows declaration order. Standalone CRUD sub-entities without add-ref enabled are left
 * out.
 */
package com.calvodex.sdpod.apitools.codegeneration.js;

import com.calvodex.sdpod.apitools.codegeneration.FieldGenerator;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.List;

import org.stringtemplate.v4.ST;

public class JSFieldGenerator<V extends JSEntityDescriptor> extends FieldGenerator<JSEntityDescriptor> {

    private ST protoTemplate = null;

    public JSFieldGenerator(V entityDescriptor) {
        super(entityDescriptor);
    }

    public JSFieldGenerator(ST template, V entityDescriptor) {
        this(entityDescriptor);
        this.protoTemplate = template;
    }

    @Override
    public void generate() {

    }

    /**
     * The field list must be non-null, since it is iterated directly.
     */
    public void generate(ST entityTemplate) {
        List<Field> fields = entityDescriptor.getFields();
        int i =0;
        ST st = null;
        LinkedHashMap<String, LinkedHashMap<String,String>> m = new LinkedHashMap<String, LinkedHashMap<String,String>>();
        for (Field field : fields) {
            LinkedHashMap<String, String> lms = new LinkedHashMap<String, String>();
            if (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) {
                // standalone CRUD sub-entities are not rendered as fields
            } else {

                field.getFieldType().name();
                field.getRefEntity();

                lms.put("_name",field.getName());
                // The type is the enum constant name in lower case, e.g. REFERED_FIELD becomes
                // "refered_field".
                lms.put("type",field.getFieldType().name().toLowerCase());
                lms.put("display_type",field.getDisplayType());
                // Identifier fields are reported read-only even when not marked read-only.
                lms.put("read_only",String.valueOf(field.isReadOnly() || field.isIdentifier()));
                lms.put("editable",String.valueOf(field.isEditable()));
                lms.put("searchable",String.valueOf(field.isSearchableColumn()));
                lms.put("sortable",String.valueOf(field.isSortableColumn()));
                // "mandatory" is simply the inverse of nullable.
                lms.put("mandatory",String.valueOf(!field.isNullable()));
                lms.put("multiple",String.valueOf(field.isCollection()));
                lms.put("identifier",String.valueOf(field.isIdentifier()));
                lms.put("form_field",String.valueOf(field.isFormField()));
                // If either of these getters returns null, String.valueOf stores the text "null"
                // rather than a null value.
                lms.put("depends_on",String.valueOf(field.getDependsOnFields()));
                // Length and precision values are stored as returned, without conversion.
                lms.put("max_length",field.getMaxLen());
                lms.put("min_length", field.getMinLen());
                lms.put("max_precision", field.getMaxPrecision());
                lms.put("min_precision", field.getMinPrecision());
                lms.put("range",String.valueOf(field.getRange()));
                // A duplicate field name replaces the earlier entry's metadata but keeps that
                // entry's original position.
                m.put(field.getName(),lms);
            }
        }
        entityTemplate.add("fields", m);
    }

}
