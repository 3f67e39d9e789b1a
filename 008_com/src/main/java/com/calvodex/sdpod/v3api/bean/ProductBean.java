/*
 * Wraps product JSON data, reading product type, depreciation, software, computer group and text
 * fields from its keys, while cost, an associated software id array and a part-number modification
 * flag live in plain Java fields outside the JSON. The id and name getters read a nested object
 * first and return null when it is absent, and getComputerGroupName builds on getComputerGroupId.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class ProductBean extends EntityBeanObject {

    /**
     * Starts at 0.00, and setCost ignores null, so getCost never returns null.
     */
    private Double cost = 0.00;
    /**
     * Held outside the JSON keys; the setter stores the caller's array reference as is.
     */
    private Long associatedSoftwareList[];
    
    public JSONObject getProductType()
    {
        return optJSONObject("product_type");
    }
    
    public JSONObject getDepreciationDetails()
    {
        return optJSONObject("depreciation_detail");
    }
    
    public JSONObject getSoftware()
    {
        return optJSONObject("software");
    }
    
    
    public Long getProductTypeId()
    {
        JSONObject productTypeDetails = getProductType();
        // Returns null when there is no product_type object; when there is one, getLong needs an
        // id key that converts to long.
        return productTypeDetails != null ? productTypeDetails.getLong("id") : null;
    }
    
    public String getProductTypeName() {
        JSONObject productTypeDetails = getProductType();
        // Converts any name value to text through toString, so a numeric name comes back as
        // digits.
        return productTypeDetails != null ? productTypeDetails.get("name").toString() : null;
    }
    
    public String getComments() {
        return optString("comments");
    }
    
    public String getManufacturer()
    {
        return optString("manufacturer");
    }
    
    public String getPartNo()
    {
        return optString("part_no");
    }
    
    public String getProductName()
    {
        return optString("name");
    }
    
    public void setAssociatedSoftwareList(Long[] associatedSoftwareList)
    {
        this.associatedSoftwareList = associatedSoftwareList;
    }
    public Long[] getAssociatedSoftwareList()
    {
        return associatedSoftwareList;
    }

    public void setDepreciationChange(Boolean b)
    {
        this.put("has_depreciation_changed",b);
    }

    /**
     * Returns true without reading has_depreciation_changed, whatever setDepreciationChange
     * stored.
     */
    public boolean hasDepreciationChanged()
    {
        return true;
    }
    
    /**
     * A String flag rather than a boolean, starting as the text false and used only by the PO
     * part-number accessors.
     */
    private String modifiedElement = "false";
    public void setModifyPOPartNo(String a)
    {
        modifiedElement=a;
    }
    
    public String getModifyPOPartNo()
    {
        return modifiedElement;
    }
    
    public Double getCost() {
        return cost;
    }

    public void setCost(Double costArg) {
        if(costArg != null) {
            this.cost = costArg;
        }
    }
    public Long getProductID()
    {
        return optLong("id");
    }
    public JSONObject getComputerGroup()
    {
        return optJSONObject("computer_group");
    }
    /**
     * Returns the computer group id
     * @return
     */
    public Long getComputerGroupId()
    {
        JSONObject computerGroup = getComputerGroup();
        
        // optLong yields 0 for a missing or non-numeric id, so an id of 0 is treated as no group
        // and gives null.
        if(computerGroup != null && computerGroup.has("id") && ((long)0) != computerGroup.optLong("id"))
        {
            return computerGroup.optLong("id");
        }
        
        return null;
    }
    /**
     * Returns the computer group name
     * @return
     */
    public String getComputerGroupName()
    {
        Long cGroup = getComputerGroupId();
        
        if(cGroup != null)
        {
            // Ids 1 to 4 map to fixed labels; any other id, or no group at all, gives null.
            if(1 == cGroup)
            {
                return "Laptop";
            }
            else if(2 == cGroup)
            {
                return "Desktop";
            }
            else if(3 == cGroup)
            {
                return "Tablet";
            }
            else if(4 == cGroup)
            {
                return "Others";
            }
        }
        
        return null;
    }
    
}
