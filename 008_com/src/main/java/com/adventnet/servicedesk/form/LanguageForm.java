package com.adventnet.servicedesk.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean base of the settings pages: the language chosen and the save button that submitted the page (null when
 * the page is only shown).
 */
public class LanguageForm extends ActionForm {

    private String chooseLanguage;

    private String save;

    public String getChooseLanguage() {
        return chooseLanguage;
    }

    public void setChooseLanguage(String chooseLanguage) {
        this.chooseLanguage = chooseLanguage;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }
}
