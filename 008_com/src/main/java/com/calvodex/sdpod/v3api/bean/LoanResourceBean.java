/*
 * Reads a loaned resource entry stored as JSON, covering its time window, comments, asset, loan
 * and return details, and sets its state and comments.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import org.json.JSONObject;

public class LoanResourceBean extends EntityBeanObject {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(LoanResourceBean.class.getName());

    public JSONObject getLoanStart() throws Exception {
        return optJSONObject("start_time");
    }


    public JSONObject getLoanEnd() throws Exception {
        return optJSONObject("end_time");
    }

    /**
     * Start and end values come from the inherited getDateTimeValue on the same keys that the JSON
     * getters above read.
     */
    public Long getLoanStartDateValue(){
        return getDateTimeValue("start_time");
    }

    public Long getLoanEndDateValue(){
        return getDateTimeValue("end_time");
    }

    public String getComments()
    {

        return optString("comments");
    }

    public JSONObject getAsset(){

        return optJSONObject("asset");
    }

    /**
     * Falls back to an empty string when there is no asset object, and optString also yields an
     * empty string when the asset has no name.
     */
    public String getAssetName(){
        String assetName="";
        JSONObject assetJSON = getAsset();
        if(assetJSON != null && assetJSON != JSONObject.NULL){
            assetName = optJSONObject("asset").optString("name");
        }

        return assetName;
    }

    /**
     * A missing is_returned reads as false.
     */
    public boolean getIsReturned(){
        return optBoolean("is_returned");
    }


    public JSONObject getLoan(){
        return optJSONObject("asset_loan");
    }

    public JSONObject getReturnedBy(){
        return optJSONObject("returned_by");
    }

    public void setResourceState(Long stateId)
    {
        if(stateId == null)
        {
            put( "state", JSONObject.NULL );
        }
        // A failure while building the state reference is printed to standard error and swallowed,
        // so the state key keeps whatever it held before.
        try
        {
            put( "state", EntityBeanUtil.getTempObject( "state", stateId ));
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public void setComments(String comments){
        put("comments",comments);
    }


}
