package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: Moves CIs to another CI type: the CIs (ids separated by ";"), their type, the type to change to and the software.
 */
public class ChangeTypeForm extends ActionForm {

    private String changeType = null;

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return this.changeType;
    }

    private String ciTypeId = null;

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public String getCiTypeId() {
        return this.ciTypeId;
    }

    private String ciID = null;

    public void setCiID(String ciID) {
        this.ciID = ciID;
    }

    public String getCiID() {
        return this.ciID;
    }

    private String swID = null;

    public void setSwID(String swID) {
        this.swID = swID;
    }

    public String getSwID() {
        return this.swID;
    }
}
