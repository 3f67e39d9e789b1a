/*
 * Keeps a service category name under the name key through its setter and getter.
 */
package com.calvodex.sdpod.v3api.bean;

public class ServiceCategoryBean extends DynamicEntityBean{
	public void setName(String name)
	{
		this.put("name", name);
	}
	
	public String getName()
	{
		return optString("name");
	}
	
	
}
