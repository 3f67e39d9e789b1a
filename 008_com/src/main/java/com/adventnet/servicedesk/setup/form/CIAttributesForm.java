/*
 * Holds the fields of one attribute of a CI type as the attribute page submits them, through plain
 * getters and setters that Struts fills; the fieldType value can be read and written under two
 * property names.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** An attribute of a CI type as the attribute page gives it. */
public class CIAttributesForm extends ActionForm {

    private String attributeDesc;
    private String attributeName;
    private String dataType;
    private String fieldType;
    /**
     * The setter keeps the caller's array itself rather than a copy, so later changes to that
     * array show through the getter.
     */
    private String[] fromList;
    private String sourceFieldID;
    /**
     * Under the JavaBeans naming rules these accessors expose the property as "CITypeID", because
     * the name's first two letters are capitals.
     */
    private String cITypeID;

    public String getAttributeDesc() {
        return attributeDesc;
    }

    public void setAttributeDesc(String attributeDesc) {
        this.attributeDesc = attributeDesc;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String[] getFromList() {
        return fromList;
    }

    public void setFromList(String[] fromList) {
        this.fromList = fromList;
    }

    public String getSourceFieldID() {
        return sourceFieldID;
    }

    public void setSourceFieldID(String sourceFieldID) {
        this.sourceFieldID = sourceFieldID;
    }

    public String getCITypeID() {
        return cITypeID;
    }

    public void setCITypeID(String cITypeID) {
        this.cITypeID = cITypeID;
    }

    /**
     * Reads and writes the same fieldType field as getFieldType, so the request parameters
     * "fieldtype" and "fieldType" both set it, and whichever is set last wins.
     */
    public String getFieldtype() {
        return fieldType;
    }

    public void setFieldtype(String fieldtype) {
        this.fieldType = fieldtype;
    }
}
