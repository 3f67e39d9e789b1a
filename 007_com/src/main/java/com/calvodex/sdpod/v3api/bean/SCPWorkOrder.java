/*
 * Extends the work order bean with a close-without-notification flag and two referenced entities,
 * subaccount and product. Each referenced entity is read and written as an ID through the
 * inherited reference-entity helpers, using the same key for both directions.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class SCPWorkOrder extends MSPWorkOrder
{
	private static Logger logger = Logger.getLogger(SCPWorkOrder.class.getName());

	public Boolean getCloseWithoutNotif()
    {
        return getBooleanValue("close_without_notif");
    }
	
	public void setCloseWithoutNotif(Boolean value)
	{
		this.setValue("close_without_notif", value);
	}
	
	public Long getSubAccountID()
	{
		return getReferEntityID("subaccount");
	}
	
	public void setSubAccountID(Long accountID)
	{
		this.setReferEntityID("subaccount", "subaccount", accountID);
	}	
	
	public Long getProductID()
	{
		return getReferEntityID("product");
	}
	
	public void setProductID(Long productID)
	{
		this.setReferEntityID("product", "product", productID);
	}
	
}
