/*
 * Plain data holder for one purchase line item. Every field is a public String that starts as
 * null, so price, quantity and tax rate are kept as text.
 */
package com.adventnet.servicedesk.purchase.util;

public class ItemList {
	public String ID=null;
	public String NAME=null;
	public String description=null;
	public String PRICE=null;
	public String QUANTITYORDERED=null;
	public String partno = null;
	public String taxrate = null;
	public String quantityreceived = null;
	public String componentName = null;
	public String receiveWsName = null;
	public String serviceTag = null;
	public String scannedWsName = null;
	public String category = null;
	public String componenttype = null;
	public String componenttypeid = null;
	public String componentid = null;
	public String serviceinfoid = null;
	
}
