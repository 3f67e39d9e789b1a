/*
 * Holds the fields of the form that defines a CI type: its name, parent type, description, the
 * type it maps to and the save trigger. Each is a plain string that stays null until Struts sets
 * it from a request parameter of the same name.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: A CI type's form: its name, parent type, description and the component type it maps to.
 */
public class CITypesForm extends ActionForm {

    private String ciType = null;

    public void setCiType(String ciType) {
        this.ciType = ciType;
    }

    public String getCiType() {
        return this.ciType;
    }

    private String parentCIType = null;

    public void setParentCIType(String parentCIType) {
        this.parentCIType = parentCIType;
    }

    public String getParentCIType() {
        return this.parentCIType;
    }

    private String description = null;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    private String mapTo = null;

    public void setMapTo(String mapTo) {
        this.mapTo = mapTo;
    }

    public String getMapTo() {
        return this.mapTo;
    }

    /**
     * Stays null on a plain display and is set only when the submit includes the save parameter.
     */
    private String save = null;

    public void setSave(String save) {
        this.save = save;
    }

    public String getSave() {
        return this.save;
    }
}
