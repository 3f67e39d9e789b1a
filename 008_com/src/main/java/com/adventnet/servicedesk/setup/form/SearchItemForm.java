package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** Form bean of the item search (SearchItemAction): what is searched (requester, department, CI or technician name). */
public class SearchItemForm extends ActionForm {

    private String criteria;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}
