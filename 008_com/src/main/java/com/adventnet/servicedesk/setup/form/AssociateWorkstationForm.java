/*
 * A Struts form bean holding a requester id, two button fields and two arrays of workstation ids.
 * Struts fills it through the setters whose property names match the request's parameter names.
 * Every accessor stores or returns the field as it is; the arrays are neither copied nor checked.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of a requester's workstations (AssociateWorkstationAction): the requester, the workstations offered
 * and those assigned to him, and which button was pressed (associate or disassociate).
 */
public class AssociateWorkstationForm extends ActionForm {

    /**
     * Holds a value only when the request carries a parameter of this name, and stays null
     * otherwise.
     */
    private String associateWorkstations;
    private String disassociateWorkstations;
    private String userID;
    /**
     * Null until set, so a caller must check for null before iterating.
     */
    private String[] workstations;
    /**
     * Null until set, as with workstations.
     */
    private String[] assignedWS;

    public String getAssociateWorkstations() {
        return associateWorkstations;
    }

    public void setAssociateWorkstations(String associateWorkstations) {
        this.associateWorkstations = associateWorkstations;
    }

    public String getDisassociateWorkstations() {
        return disassociateWorkstations;
    }

    public void setDisassociateWorkstations(String disassociateWorkstations) {
        this.disassociateWorkstations = disassociateWorkstations;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String[] getWorkstations() {
        return workstations;
    }

    public void setWorkstations(String[] workstations) {
        this.workstations = workstations;
    }

    public String[] getAssignedWS() {
        return assignedWS;
    }

    public void setAssignedWS(String[] assignedWS) {
        this.assignedWS = assignedWS;
    }
}
