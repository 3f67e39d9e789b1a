package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the import of Windows workstations from uploaded scan files.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ImportWindowsWSForm extends ActionForm {

    private String checkSubmit = null;

    public void setCheckSubmit(String checkSubmit) {
        this.checkSubmit = checkSubmit;
    }

    public String getCheckSubmit() {
        return this.checkSubmit;
    }
}
