package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the assets that can be attached to a workstation: the search.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AssetListViewForWSForm extends ActionForm {

    private String search = null;
    private String searchText = null;
    private String ciId = null;

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSearch() {
        return this.search;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return this.searchText;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiId() {
        return this.ciId;
    }
}
