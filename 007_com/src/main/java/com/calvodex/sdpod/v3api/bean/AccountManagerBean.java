/*
 * Wraps an account manager's JSON and keeps the domain as a nested object under "domain". The
 * domain name is read from that object's "name" key, and getDomainName returns null when no domain
 * is set.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class AccountManagerBean extends EntityBeanObject{
	
	public Object getDomain()
	{
		return this.optJSONObject("domain");
	}

	public void setDomain(JSONObject jObj)
	{
		put("domain", jObj);
	}
	
	public String getDomainName()
	{
		return getDomainNameForRefEntity(getDomain());
	}
	
	public String getDomainNameForRefEntity(Object bean)
	{
		if(bean==null)
			return null;
		return ((JSONObject)bean).optString("name");
	}

}
