/*
 * Carries the CI type id and the logo-save trigger of the CI type utilities page.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: A CI type's utilities (its logo).
 */
public class CITypeUtilsForm extends ActionForm {

    private String ciTypeId = null;

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getCiTypeId() {
        return this.ciTypeId;
    }

    /**
     * Stays null unless the submit sends saveCITypeLogo, which tells saving a logo from showing
     * the page.
     */
    private String saveCITypeLogo = null;

    public void setSaveCITypeLogo(String saveCITypeLogo) {
        this.saveCITypeLogo = saveCITypeLogo;
    }

    public String getSaveCITypeLogo() {
        return this.saveCITypeLogo;
    }
}
