/*
 * Stand-in for the maker's repository framework (com.calvodex.framework, not served by any
 * registry): the base of the objects that carry a module's values between its actions and its
 * repository.
 */
package com.calvodex.framework.dto;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/** The outcome (statusCode: 200, or the code of its failure; message) is the platform's DTObject's, which callers cast it to. */
public class DataTransferObject extends com.calvodex.common.dto.DTObject {

    /** The database's own code and message of a failure. */
    public int nativeErrorCode;
    public String nativeErrorMessage;

    private DataObject dataObject;
    private JSONObject responseJSON;

    /** The rows the operation read or wrote. */
    public DataObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    private Object actionForm;

    public void setActionForm(Object actionForm) {
        this.actionForm = actionForm;
    }

    /** The JSON answered for the operation, which the operation fills; empty until then. */
    public JSONObject getResponseJSON() {
        if (responseJSON == null) {
            responseJSON = new JSONObject();
        }
        return responseJSON;
    }
}
