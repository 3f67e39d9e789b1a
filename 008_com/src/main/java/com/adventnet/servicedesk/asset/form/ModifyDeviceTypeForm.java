package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the device type (product) of workstations.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ModifyDeviceTypeForm extends ActionForm {

    private String save = null;
    private String wsId = null;
    private String resourceIds = null;
    private String componentId = null;

    public void setSave(String save) {
        this.save = save;
    }

    public String getSave() {
        return this.save;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setResourceIds(String resourceIds) {
        this.resourceIds = resourceIds;
    }

    public String getResourceIds() {
        return this.resourceIds;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentId() {
        return this.componentId;
    }
}
