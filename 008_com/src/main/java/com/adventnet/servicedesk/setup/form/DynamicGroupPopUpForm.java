package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** Form bean of the dynamic group's pop-up (DynamicGroupPopUpAction): the chosen criterion's number. */
public class DynamicGroupPopUpForm extends ActionForm {

    private String selVal;

    public String getSelVal() {
        return selVal;
    }

    public void setSelVal(String selVal) {
        this.selVal = selVal;
    }
}
