/*
 * Recomputes item amounts and totals of a purchase order after the superclass transform. Each
 * item's price plus its tax percentage, times the whole ordered quantity, feeds a subtotal, and
 * the discount, when set, is subtracted from it to give the net total. Prices and amounts are
 * rewritten in the base currency using the order's exchange rate for list responses or for the
 * get_in_base_currency convenience operation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderTransformer extends EntityTransformer {

	public PurchaseOrderTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		PurchaseOrderBean poBean = (PurchaseOrderBean)entityJSON;
		APIRequest req = APIContext.getAPIRequest();
		// Stays empty when there is no request in context, so then only a non-null listInfo can
		// trigger currency conversion.
		String convenienceOper = "";
		if (req != null) {
			convenienceOper = req.convenienceOperationName;
		}
		Double fx = poBean.getExchangeRate();
		JSONArray poItems = poBean.getItems();
		if(poItems!=null)
		{
			double subtotalprice=0;
			for(int i=0; i<poItems.length(); i++)
			{
				JSONObject jobj=(JSONObject)poItems.get(i);
				double price = jobj.getDouble("price");
				double quantity = jobj.getDouble("ordered_quantity");
				double taxRate = jobj.getDouble("tax_rate");
				if("get_in_base_currency".equalsIgnoreCase(convenienceOper) || listInfo!=null)
				{
					price = PurchaseOrderAPIUtil.getCostInDefaultCurrency(price, fx);
					jobj.put("price", PurchaseOrderAPIUtil.getDoubleInString(price));
					// Example: price 10, tax rate 5 and quantity 3 give (10 + 0.5) * 3 = 31.5. The
					// long cast drops any fraction of the quantity, so 2.9 counts as 2.
					double amount = (price+(price * taxRate * 0.01)) * (long)quantity;
					jobj.put("amount", PurchaseOrderAPIUtil.getDoubleInString(amount));
				}
				// Uses the converted price when conversion took place, so the subtotal is in the
				// same currency as the rewritten item amounts.
				subtotalprice+=(price+(price * taxRate * 0.01)) * (long)quantity;
			}
			poBean.setSubTotal(PurchaseOrderAPIUtil.getDouble2Dec(subtotalprice));
			double discountValue = 0;
			if (!poBean.isNull("discount")) {
				discountValue = poBean.getDiscount().doubleValue();
			}
			double netTotalPrice = subtotalprice - discountValue;
			poBean.setNetTotal(PurchaseOrderAPIUtil.getDouble2Dec(netTotalPrice));
		}
	}
}
