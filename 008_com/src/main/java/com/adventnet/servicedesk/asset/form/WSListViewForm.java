package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the workstations list: the buttons of its toolbar and the workstations checked.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class WSListViewForm extends ActionForm {

    private String scan = null;
    private String discover = null;
    private String add = null;
    private String delete = null;
    private String listView = null;
    private String[] checkbox = null;

    public void setScan(String scan) {
        this.scan = scan;
    }

    public String getScan() {
        return this.scan;
    }

    public void setDiscover(String discover) {
        this.discover = discover;
    }

    public String getDiscover() {
        return this.discover;
    }

    public void setAdd(String add) {
        this.add = add;
    }

    public String getAdd() {
        return this.add;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    public void setListView(String listView) {
        this.listView = listView;
    }

    public String getListView() {
        return this.listView;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }
}
