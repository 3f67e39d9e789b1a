/*
 * Holds the state of a CI type's list page: the type id, the delete trigger and three arrays of
 * ticked ids for CIs, users and departments. Struts fills the arrays separately, so one can be
 * null while another holds ids.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: The CI list of a CI type, with the CIs, users and departments checked for deletion.
 */
public class CMDBListViewForm extends ActionForm {

    private String ciTypeId = null;

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getCiTypeId() {
        return this.ciTypeId;
    }

    private String delete = null;

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    /**
     * Holds the value of each ticked CI box; it is null, not empty, when none is ticked, so
     * callers must test for null before looping.
     */
    private String[] checkbox = null;

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }

    private String[] delUserList = null;

    public void setDelUserList(String[] delUserList) {
        this.delUserList = delUserList;
    }

    public String[] getDelUserList() {
        return this.delUserList;
    }

    private String[] delDepList = null;

    public void setDelDepList(String[] delDepList) {
        this.delDepList = delDepList;
    }

    public String[] getDelDepList() {
        return this.delDepList;
    }
}
