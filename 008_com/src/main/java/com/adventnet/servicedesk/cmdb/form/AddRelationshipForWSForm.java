/*
 * Holds what the relationship page posts for one CI: the relationship's id, text and type id, the
 * ticked ids and a map of attribute data. Each getter returns the stored object itself, so
 * changing a returned map or array changes the form.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

import java.util.HashMap;

/** A relationship of a CI to others as the relationship page gives it. */
public class AddRelationshipForWSForm extends ActionForm {

    private HashMap allAttrDataHash;
    /**
     * Holds one entry for each value of the repeated checkbox parameter; it is null, not empty,
     * when nothing is ticked, because unticked boxes are not sent.
     */
    private String[] checkbox;
    private String relationshipId;
    private String relationshipText;
    private String relationshipTypeId;
    private String ciId;

    public HashMap getAllAttrDataHash() {
        return allAttrDataHash;
    }

    public void setAllAttrDataHash(HashMap allAttrDataHash) {
        this.allAttrDataHash = allAttrDataHash;
    }

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(String relationshipId) {
        this.relationshipId = relationshipId;
    }

    public String getRelationshipText() {
        return relationshipText;
    }

    public void setRelationshipText(String relationshipText) {
        this.relationshipText = relationshipText;
    }

    public String getRelationshipTypeId() {
        return relationshipTypeId;
    }

    public void setRelationshipTypeId(String relationshipTypeId) {
        this.relationshipTypeId = relationshipTypeId;
    }

    /**
     * The lower-case c after get still gives the bean property ciId, because JavaBeans keeps a
     * first letter that is already lower case.
     */
    public String getciId() {
        return ciId;
    }

    public void setciId(String ciId) {
        this.ciId = ciId;
    }
}
