/*
 * Reads and writes user data as JSON keys: profile text, domain, cost per hour, associated site
 * and role arrays, and approver, admin, VIP and login flags. The flag getters return false when a
 * key is absent, and the array and dc_role getters return null, while isDepartmentChanged lives in
 * a Java field outside the JSON. getDomainName passes getDomain's object to
 * getDomainNameForRefEntity, which casts it to JSONObject.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBean extends EntityBeanObject {
    private static final Logger LOGGER = Logger.getLogger(UserBean.class.getName());

    public Object getDomain()
    {
        return optJSONObject("domain");
    }
    public void setDomain(JSONObject jObj)
    {
        this.put("domain",jObj);
    }
    public String getEmail()
    {
        return optString("email_id");
    }
    public String getLoginName()
    {
        return optString("login_name");
    }
    public String getPassword()
    {
        return optString("password");
    }
    public String getDomainName()
    {
        return getDomainNameForRefEntity(getDomain());
    }
    /**
     * Returns null for null input; otherwise it casts to JSONObject and returns the id, with
     * optLong giving 0 when the id is missing.
     */
    public Long getIDForRefEntity(Object bean) {
        if(bean == null) {
            return null;
        }
        return ((JSONObject)bean).optLong("id");
    }
    public String getDomainNameForRefEntity(Object bean) {
        if(bean == null) {
            return null;
        }
        return ((JSONObject)bean).optString("name");
    }
    public String getName()
    {
        return optString("name");
    }
    public String getDataFrom()
    {
        return optString("from");
    }
    public void setName(String name)
    {
        this.put("name",name);
    }
    public Double getCostPerHour()
    {
        return optDouble("cost_per_hour");
    }
    /**
     * Writes the same cost_per_hour key that getCostPerHour reads.
     */
    public void setCostPerHout(Double val)
    {
        this.put("cost_per_hour",val);
    }
    public JSONArray getAssociatedSites()
    {
        JSONArray toReturn = null;
        
        // Null rather than an empty array when associated_sites is absent.
        if (this.has("associated_sites"))
        {
            toReturn = this.optJSONArray("associated_sites");
        }
        
        return toReturn;
    }
    /**
     * Sets site list object
     * @param siteList
     */
    public void setAssociatedSites(JSONArray siteList)
    {
        this.put("associated_sites", siteList);
    }
    public JSONArray getAssociatedRoles()
    {
        JSONArray toReturn = null;
        
        if (this.has("associated_roles"))
        {
            toReturn = this.optJSONArray("associated_roles");
        }
        
        return toReturn;
    }
    /**
     * Sets role list object
     * @param roleList
     */
    public void setAssociatedRoles(JSONArray roleList)
    {
        this.put("associated_roles", roleList);
    }

    public Boolean isLoginEnabled()
    {
        Boolean toReturn = false;
        
        // Login counts as enabled whenever login_name is present and not JSON null, even if it is
        // empty text.
        if (this.has("login_name") && (!this.isNull("login_name")))
        {
            toReturn = true;
        }
        
        return toReturn;
    }

    public Boolean isPOApprover()
    {
        Boolean toReturn = false;
        
        if(this.has("purchase_approver"))
        {
            toReturn = this.optBoolean("purchase_approver");
        }
        
        return toReturn;
    }


    public void setEnableDCLogin(Boolean isDCLogin)
    {
        // Stored under enableDCLogin, the key getEnableDCLogin reads; that getter returns false
        // when the key was never set.
        this.put("enableDCLogin", isDCLogin);
        
    }

    public Boolean getEnableDCLogin()
    {
        Boolean toReturn = false;
        
        if(this.has("enableDCLogin"))
        {
            toReturn = this.optBoolean("enableDCLogin");
        }
        
        return toReturn;
    }

    public void setDCRole(String dcRole)
    {
        this.put("dc_role", dcRole);
    }

    public String getDCRole()
    {
        String toReturn = null;
        
        if(this.has("dc_role"))
        {
            // Null when dc_role was never set, unlike the boolean getters, which default to false.
            toReturn = this.optString("dc_role");
        }
        
        return toReturn;
    }

    public Boolean isServiceApprover()
    {
        Boolean toReturn = false;
        
        if(this.has("service_request_approver"))
        {
            toReturn = this.optBoolean("service_request_approver");
        }
        
        return toReturn;
    }

    public Boolean isOrgAdmin()
    {
        Boolean toReturn = false;
        
        if(this.has("is_org_admin"))
        {
            String text = this.optString("is_org_admin");
            
            if((text != null) && (text != JSONObject.NULL) && (!text.isEmpty()))
            {
                // Any non-empty text other than false counts as admin: true gives true, yes gives
                // true and false gives false, while an absent key or empty text gives false.
                if(("true".equals(text)) || !"false".equals(text))
                {
                    toReturn = true;
                }
            }
        }
        
        return toReturn;
    }

    public Boolean isVipUser()
    {
        Boolean toReturn = false;
        
        if(this.has("is_vipuser") && !this.isNull("is_vipuser"))
        {
            // Reached only when is_vipuser is present and not null; the value itself then decides.
            if(this.getBoolean("is_vipuser"))
            {
                toReturn = true;
            }
        }
        
        return toReturn;
    }

    /**
     * Kept in memory only, never written to the JSON, and false until setIsDepartmentChanged is
     * called.
     */
    Boolean isDepartmentChanged = false;

    public void setIsDepartmentChanged(Boolean param){
        isDepartmentChanged = param;
    }

    public Boolean getIsDepartmentChanged(){
        return isDepartmentChanged;
    }
}
