package com.calvodex.servicedesk.additionalfields;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Interface to define the functions of AdditionalFieldHandler
 */
public interface AdditionalFields {

    /**
     * Method to add the UDF
     * @return true/false
     */
    public boolean addUDF();

    /**
     * Method to fetch the UDF count
     * @return UDF count details
     */
    public JSONObject getUDFCount();
    
    /**
     * Method to update the UDF info
     * @return true/false
     */
    public boolean updateUDF();

    /**
     * Method to delete the UDF
     * @return true/false
     */
    public boolean deleteUDF();

    /**
     * Method to fetch the UDF fields
     * @return UDF details
     */
    public JSONObject getUDF(boolean active);


    /**
     * Implementations decide what altParm must contain and return true only when the access is
     * allowed.
     */
    public boolean isAuthorisedAccess(ArrayList altParm);

}
