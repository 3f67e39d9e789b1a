/*
 * Builds StringTemplate instances for the methods of a generated Java entity class. generate()
 * walks the descriptor's fields and routes each through generate(Field). A field yields either a
 * getter/setter template or a sub-entity CRUD block. When proto sources are enabled, generate()
 * then adds a serialize method that sets each non-grouped field on a proto object. Results collect
 * in methodTemplates, which callers read through getMethodTemplates after generate() has run.
 * getFieldType normalises types first, so UNKNOWN holder fields become JSONOBJECT before both the
 * accessor switch and the serializer switch pick Java types and setter templates.
 */
package com.calvodex.sdpod.apitools.codegeneration.java;

import com.calvodex.sdpod.apitools.codegeneration.MethodGenerator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.NameResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stringtemplate.v4.ST;

/**
 * The type parameter V only constrains the constructor argument; the superclass is always
 * parameterised with JavaEntity.
 */
public class MemberMethodGenerator<V extends JavaEntity> extends MethodGenerator<JavaEntity> {

    /**
     * Holds rendered methods in the order generate() produces them: field accessors and sub-entity
     * blocks first, then serialize last.
     */
    private List<ST> methodTemplates = new ArrayList<>();

    private List<ST> staticMethodTemplates = new ArrayList<>();

    private List<ST> builderSetters = new ArrayList<>();

    private List<ST> beanSetters = new ArrayList<>();

    private List<ST> builderSettersPartial = new ArrayList<>();

    private List<ST> beanSettersPartial = new ArrayList<>();

    MemberMethodGenerator(V entityDescriptor) {
        super(entityDescriptor);
    }

    @Override
    public void generate() {
        List<Field> fields = entityDescriptor.getFields();
        // A null field list yields no templates and no imports at all, not even serialize.
        if (fields != null) {
            for (Field field : fields) {
                generate(field);
            }
            // serialize is built only after the per-field loop, so it is appended as the final
            // entry in methodTemplates.
            if (JavaFileGenerator.isProtoSourceNeeded()) {
                ST serializeMethod = JavaCodeGenerator.STGROUP.getInstanceOf("serialize");
                // The proto class name is the entity class name plus "Proto", e.g. class Request
                // gives RequestProto; the object name is built from the raw entity name instead.
                serializeMethod.add("protoClassName", entityDescriptor.getEntityClassName() + "Proto");
                serializeMethod.add("protoObjectName", entityDescriptor.getEntity().getName() + "Proto");

                List<ST> fieldSetterTemplates = getFieldSetterTemplates(fields);

                serializeMethod.add("fieldSetters", fieldSetterTemplates);

                methodTemplates.add(serializeMethod);

                // The serialize body refers to the nested types of the entity's ProtoOuter class
                // and to FieldType, so both imports are registered alongside it.
                entityDescriptor.addImportStatement("com.calvodex.sdpod.v3api.proto." + entityDescriptor.getEntityClassName() + "ProtoOuter.*");
                entityDescriptor.addImportStatement("com.calvodex.sdpod.v3api.entity.FieldType");
            }
        }
    }

    public List<ST> getStaticMethodTemplates() {
        return staticMethodTemplates;
    }

    public List<ST> getMethodTemplates() {
        return methodTemplates;
    }

    /**
     * Standalone CRUD fields without add-ref enabled never get accessors; they yield a sub_crud
     * block only when CRUD operations are required, and nothing otherwise. Every other field,
     * including a standalone CRUD field with add-ref enabled, gets a getter/setter template.
     */
    private void generate(Field field) {
        if (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) {
            if (JavaFileGenerator.isCRUDOperationsRequired()) {
                generateMethodsForSubEntity(field);
            }
        } else {
            generateMethodsForField(field);
        }
    }

    private void generateMethodsForSubEntity(Field field) {
        // A standalone field with no referenced entity produces no template at all.
        if (field.isStandaloneCRUD() && field.getRefEntity() != null) {
            // Reuses the descriptor registered for the referenced entity so the sub-entity block
            // names its generated class.
            JavaEntity refJavaEntity = (JavaEntity) JavaEntity.getDescriptor(field.getRefEntityName());
            String methodName = NameResolver.toCamelCase(field.getName());
            String fieldName = field.getName();
            ST subEntityTemplate = JavaCodeGenerator.STGROUP.getInstanceOf("sub_crud");
            subEntityTemplate.add("subClassName", refJavaEntity.getEntityClassName());
            subEntityTemplate.add("methodName", methodName);
            subEntityTemplate.add("fieldName", fieldName);
            // The enum constant name is the raw field name upper-cased, e.g. "notes" gives
            // "NOTES".
            subEntityTemplate.add("fieldEnumName", field.getName().toUpperCase());
            methodTemplates.add(subEntityTemplate);
        }
    }

    /**
     * UNKNOWN becomes JSONOBJECT only for UDF or group holder fields; every other type passes
     * through unchanged, including UNKNOWN on an ordinary field.
     */
    private FieldType getFieldType(Field field) {
        FieldType type = field.getFieldType();
        if (type == FieldType.UNKNOWN && (field.isUDFFieldHolder() || field.isGroupHolder())) {
            return FieldType.JSONOBJECT;
        }
        return type;
    }

    private void generateMethodsForField(Field field) {
        ST template = JavaCodeGenerator.STGROUP.getInstanceOf("getterAndSetterTemplate");
        String fieldName = field.getName();
        // Grouped fields are named by group, '$' and field name, e.g. group "udf" and field "x"
        // give "udf$x". That combined name drives the camel-case, enum and variable names below.
        if (field.getGroup() != null) {
            fieldName = field.getGroup() + '$'+ fieldName;
        }
        template.add("fieldCamelCaseName", NameResolver.toCamelCase(fieldName));
        template.add("fieldEnumName", fieldName.toUpperCase());
        template.add("fieldVariableName", NameResolver.toCamelCaseIgnoreFirstChar(fieldName));
        template.add("isCollection", field.isCollection());
        template.add("isRefField", field.getRefEntityName() != null);
        // Collections get their "type" here, and the switch below adds "type" only for
        // non-collections, so the attribute is set exactly once. "fieldType" still receives the
        // element type.
        if (field.isCollection()) {
            template.add("type", "JSONArray"); // If field type is collection, set the type of the field as org.json.JSONArray irrespective of the actual field type
        }
        FieldType fieldType = getFieldType(field);
        template.add("genericType", getGenericType(fieldType));
        // REFERED_FIELD and ATTACHMENT use the camel-cased name of the referenced entity, so
        // getRefEntity() must be non-null for them. UNKNOWN and CRITERIA map to Object, and every
        // other type is looked up in JavaEntity.FIELDTYPES.
        switch (fieldType) {
            case REFERED_FIELD:
                if (!field.isCollection()) {
                    template.add("type", NameResolver.toCamelCase(field.getRefEntity().getName()));
                }
                template.add("fieldType", NameResolver.toCamelCase(field.getRefEntity().getName()));
                break;
            case ATTACHMENT:
                if (!field.isCollection()) {
                    template.add("type", NameResolver.toCamelCase(field.getRefEntity().getName()));
                }
                template.add("fieldType", NameResolver.toCamelCase(field.getRefEntity().getName()));
                break;
            case UNKNOWN:
            case CRITERIA:
                if (!field.isCollection()) {
                    template.add("type", "Object");
                }
                template.add("fieldType", "Object");
                break;
            default:
                if (!field.isCollection()) {
                    template.add("type", JavaEntity.FIELDTYPES.get(fieldType));
                }
                template.add("fieldType", JavaEntity.FIELDTYPES.get(fieldType));
        }

        methodTemplates.add(template);
    }

    /**
     * Returns flags for the template. A primitive INT gets only isInteger, a primitive BOOLEAN
     * gets no flag, and any other primitive gets isPrimitive. A non-primitive date type gets
     * isDateTime. Any other type yields an empty map.
     */
    private Map<String, Boolean> getGenericType(FieldType fieldType) {
        boolean isPrimitive = FieldType.isPrimitive(fieldType);
        Map<String, Boolean> genericTypeMap = new HashMap<>();
        if (isPrimitive) {
            if (FieldType.BOOLEAN.equals(fieldType) || FieldType.INT.equals(fieldType)) {
                // Boolean and Integer are not flagged as primitive
            } else {
                genericTypeMap.put("isPrimitive", true);
            }
            if (FieldType.INT.equals(fieldType)) {
                genericTypeMap.put("isInteger", true);
            }
        } else if (FieldType.isDate(fieldType)) {
            genericTypeMap.put("isDateTime", true);
        }
        return genericTypeMap;
    }

    /**
     * Builds one baseFieldSetterTemplate per field for serialize. Grouped fields are skipped here
     * entirely, so they appear only as accessors. Each base template wraps an inner setter
     * template chosen from the field type and the collection flag.
     */
    private List<ST> getFieldSetterTemplates(List<Field> fields) {
        List<ST> setters = new ArrayList<>();
        for (Field field : fields) {
            if (field.getGroup() != null) {
                continue;
            }
            ST fieldBaseTemplate = JavaCodeGenerator.STGROUP.getInstanceOf("baseFieldSetterTemplate");

            fieldBaseTemplate.add("fieldEnumName", field.getName().toUpperCase());
            fieldBaseTemplate.add("fieldProtoName", NameResolver.toCamelCaseIgnoreFirstChar(field.getName()));
            fieldBaseTemplate.add("fieldCamelCaseName", NameResolver.toCamelCase(field.getName()));

            ST setterTemplate = null;
            FieldType fieldType = getFieldType(field);
            switch (fieldType) {
                // CRITERIA and the JSON types use the bytes setters and receive no "type"
                // attribute. All other types pass their Java type from FIELDTYPES and use the
                // collection or simple setter.
                case CRITERIA:
                case JSONOBJECT:
                case JSONARRAY:
                    if (field.isCollection()) {
                        setterTemplate = JavaCodeGenerator.STGROUP.getInstanceOf("bytesCollectionSetterTemplate");
                    } else {
                        setterTemplate = JavaCodeGenerator.STGROUP.getInstanceOf("bytesSetterTemplate");

                    }
                    break;
                default:
                    fieldBaseTemplate.add("type", JavaEntity.FIELDTYPES.get(fieldType));
                    if (field.isCollection()) {
                        setterTemplate = JavaCodeGenerator.STGROUP.getInstanceOf("collectionSetterTemplate");

                    } else {
                        setterTemplate = JavaCodeGenerator.STGROUP.getInstanceOf("simpleSetterTemplate");

                    }
                    break;
            }
            fieldBaseTemplate.add("setterTemplate", setterTemplate);
            setters.add(fieldBaseTemplate);
        }
        return setters;
    }
}
