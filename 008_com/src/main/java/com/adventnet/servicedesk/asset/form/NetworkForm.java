/*
 * Holds a network page's submission, meaning the name and description along with an optional
 * address range, until the action reads it. The eight String properties have plain getters and
 * setters. No address is parsed, so fromAddress and toAddress may be blank, malformed or out of
 * order and the form still accepts them. Since reset is not overridden, a reused instance keeps
 * any value a later request omits.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a network to scan: its name, description and address range.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class NetworkForm extends ActionForm {

    /**
     * The two save button fields are independent of each other; a request may set either, both or
     * neither.
     */
    private String saveButton = null;
    private String saveAndScanButton = null;
    /**
     * specifyRange is a separate flag from the two addresses. Nothing here clears fromAddress or
     * toAddress when it is absent, so both addresses keep whatever was sent regardless of what
     * specifyRange holds.
     */
    private String specifyRange = null;
    private String isAgentMode = null;
    private String fromAddress = null;
    private String toAddress = null;
    private String name = null;
    private String description = null;

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }

    public String getSaveButton() {
        return this.saveButton;
    }

    public void setSaveAndScanButton(String saveAndScanButton) {
        this.saveAndScanButton = saveAndScanButton;
    }

    public String getSaveAndScanButton() {
        return this.saveAndScanButton;
    }

    public void setSpecifyRange(String specifyRange) {
        this.specifyRange = specifyRange;
    }

    public String getSpecifyRange() {
        return this.specifyRange;
    }

    public void setIsAgentMode(String isAgentMode) {
        this.isAgentMode = isAgentMode;
    }

    public String getIsAgentMode() {
        return this.isAgentMode;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromAddress() {
        return this.fromAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getToAddress() {
        return this.toAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }
}
