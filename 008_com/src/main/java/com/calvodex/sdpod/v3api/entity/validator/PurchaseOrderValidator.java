/*
 * Validates a purchase order before it is added or updated, and fills in or recomputes its money
 * fields in place on the same bean. After the base checks pass, a vendor change first zeroes the
 * price fields the client did not send. Currency and exchange rate are then set, add-only defaults
 * are filled, and every line item is checked and priced to rebuild the sub total. The other
 * figures then cascade in a fixed order: discount, net total, price adjustment, additional tax,
 * shipping, sales tax, UDF cost and total price, each with a base-currency copy. A single
 * isTotalPriceUpdated flag carries through these stages to trigger the later ones, and it is
 * stored on the request at the end.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds purchase-order rules to the default entity checks. validate changes the bean it is given,
 * so after a true return that bean holds the computed totals.
 */
public class PurchaseOrderValidator extends DefaultEntityValidator {

    public PurchaseOrderValidator(Entity entity) {
        super(entity);
    }

    /**
     * Returns false only when the base validation fails; every other rejection is thrown as an
     * SDPAPIException. A null diff makes most money stages below run unconditionally, so the whole
     * price chain is rebuilt.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The base checks run before this method touches any field, so a false result leaves the
        // bean as this method received it.
        if (!super.validate(diff, currentBean, apiRequest)) {
            return false;
        }
        PurchaseOrderBean poBean = (PurchaseOrderBean) currentBean;
        // Set by each stage that changes a figure. Later stages read it to decide whether to
        // recompute, and it is published on the request before returning.
        boolean isTotalPriceUpdated = false;
        // A vendor change is detected only from the diff; with a null diff it is false.
        boolean isVendorChanged = diff != null && diff.containsKey("vendor");
        if (isVendorChanged) {
            // Once the order has a received date, its vendor can no longer be changed.
            if (!poBean.isNull("received_date")) {
                throw new SDPAPIException("sdp.purchase.update.vendor.already.received.error.msg", 4001, "vendor");
            }
            // The items must be sent again on a vendor change, because each line is re-priced
            // below against the new vendor's product or service associations.
            if (!poBean.isUserGivenField("items")) {
                throw new SDPAPIException("sdp.admin.items.norows", 4001, "items");
            }
            // Any amount the client did not send is zeroed and its base_ copy dropped, so the
            // figures are rebuilt from the new vendor's items rather than carried over. Rates not
            // sent are removed, so the later stages fall into their branch for a missing rate.
            if (!poBean.isUserGivenField("sub_total")) {
                poBean.setSubTotal(0d);
            }
            if (!poBean.isUserGivenField("discount")) {
                poBean.setDiscount(0d);
                poBean.remove("base_discount");
            }
            if (!poBean.isUserGivenField("discount_rate")) {
                poBean.remove("base_discount");
                poBean.remove("discount_rate");
            }
            if (!poBean.isUserGivenField("net_total")) {
                poBean.setNetTotal(0d);
            }
            if (!poBean.isUserGivenField("shipping_price")) {
                poBean.setShippingPrice(0d);
                poBean.remove("base_shipping_price");
            }
            if (!poBean.isUserGivenField("sales_tax")) {
                poBean.setSalesTax(0d);
                poBean.remove("base_sales_tax");
            }
            if (!poBean.isUserGivenField("sales_tax_rate")) {
                poBean.remove("sales_tax_rate");
            }
            if (!poBean.isUserGivenField("additional_tax")) {
                poBean.setAdditionalTax(0d);
                poBean.remove("base_additional_tax");
            }
            if (!poBean.isUserGivenField("additional_tax_rate")) {
                poBean.remove("additional_tax_rate");
            }
            if (!poBean.isUserGivenField("price_adjustment")) {
                poBean.setPriceAdjustment(0d);
                poBean.remove("base_price_adjustment");
            }
            if (!poBean.isUserGivenField("total_price")) {
                poBean.setTotalPrice(0d);
                poBean.remove("base_total_price");
            }
            // The vendor_udf_cost keys are always cleared on a vendor change. The UDF stage then
            // compares against its 0 default and stores any cost that is sent as new.
            if (!poBean.isUserGivenField("udf_fields")) {
                poBean.remove("udf_fields");
            }
            poBean.remove("vendor_udf_cost1");
            poBean.remove("vendor_udf_cost2");
            poBean.remove("vendor_udf_cost3");
            poBean.remove("vendor_udf_cost4");
        }
        // Fetched once and read for the sales tax rate, the custom id, the text defaults, the cost
        // center, the addresses and the shipping-tax flag.
        EntityBeanObject purchaseDefaultValueJObj = (EntityBeanObject) PurchaseOrderAPIUtil.getPurchaseDefaultValue();
        boolean isInBase = true;
        // On an add or a vendor change, the currency always comes from the vendor, and the vendor
        // is required.
        if (EntityOperation.ADD == apiRequest.operation || isVendorChanged) {
            Long vendorID = poBean.getVendorID();
            if (vendorID == null) {
                throw new SDPAPIException(4001, "vendor");
            }
            JSONObject vendorCurrencyJObj = PurchaseOrderAPIUtil.getVendorCurrency(poBean.getVendorID());
            poBean.setCurrency(vendorCurrencyJObj);
            // Base-currency orders are fixed at rate 1. Foreign-currency orders take the vendor's
            // rate unless the client sent one, and that rate is checked after the item stage.
            if (!PurchaseOrderAPIUtil.isPOInBaseCurrency(poBean)) {
                if (!poBean.isUserGivenField("exchange_rate")) {
                    poBean.setExchangeRate(vendorCurrencyJObj.getDouble("exchange_rate"));
                }
            } else {
                poBean.setExchangeRate(1d);
            }
            // Uses the default tax rate when no sales tax rate is set, or 0 when the defaults have
            // none.
            if (poBean.isNull("sales_tax_rate")) {
                poBean.setSalesTaxRate(purchaseDefaultValueJObj.optDouble("tax_rate", 0d));
            }
            // Forces the discount, tax and total stages below to recompute for the new vendor or
            // the new order.
            isTotalPriceUpdated = true;
        }
        if (EntityOperation.ADD == apiRequest.operation) {
            // A numeric custom id below the default is raised to it. For example, "5" with a
            // default of 12 becomes "12", while "20" stays "20". A non-numeric id is kept as sent.
            if (poBean.has("custom_po_id") && com.adventnet.servicedesk.common.StringUtil.isNumeric(poBean.getCustomPOId())) {
                Long poCustomID = Long.parseLong(poBean.getCustomPOId());
                Long poDefaultCustomID = purchaseDefaultValueJObj.optLong("custom_po_id");
                if (poCustomID < poDefaultCustomID) {
                    poBean.setCustomPOId(poDefaultCustomID.toString());
                } else {
                    poBean.setCustomPOId(poCustomID.toString());
                }
            } else if (poBean.has("custom_po_id")) {
                poBean.setCustomPOId(poBean.getCustomPOId());
            } else if(!poBean.has("custom_po_id") || "".equals(poBean.getCustomPOId())){
                // Reached only when the key is absent; the default number is stored as text.
                Long customID = purchaseDefaultValueJObj.optLong("custom_po_id");
                poBean.setCustomPOId(customID.toString());
            }
            // These text defaults are copied only when the client left the key out and the default
            // is non-empty.
            if (!poBean.has("signing_authority") && !"".equals(purchaseDefaultValueJObj.optString("signing_authority"))) {
                poBean.setSignAuthority(purchaseDefaultValueJObj.optString("signing_authority"));
            }
            if (!poBean.has("terms") && !"".equals(purchaseDefaultValueJObj.optString("terms"))) {
                poBean.setTerms(purchaseDefaultValueJObj.optString("terms"));
            }
            if (!poBean.has("remarks") && !"".equals(purchaseDefaultValueJObj.optString("remarks"))) {
                poBean.setRemarks(purchaseDefaultValueJObj.optString("remarks"));
            }
            // Only the id of the default cost center is stored on the order.
            if (!poBean.has("cost_center") && !purchaseDefaultValueJObj.isNull("cost_center")) {
                poBean.setCostCenter(purchaseDefaultValueJObj.optJSONObject("cost_center").optLong("id"));
            }

            // An add needs a shipping address, either from the request or from the defaults; with
            // neither, the add is rejected. Billing below follows the same rule.
            if (!poBean.has("shipping_address")) {
                if (purchaseDefaultValueJObj.isNull("shipping_address")) {
                    throw new SDPAPIException("sdp.purchase.newpo.shippingaddress.errmsg", 4001, "shipping_address");
                }
                String addr = purchaseDefaultValueJObj.optJSONObject("shipping_address").optString("name");
                if (addr == null) {
                    throw new SDPAPIException("sdp.purchase.newpo.shippingaddress.errmsg", 4001, "shipping_address");
                }
                poBean.setShipAddress(addr);
            }

            if (!poBean.has("billing_address")) {
                if (purchaseDefaultValueJObj.isNull("billing_address")) {
                    throw new SDPAPIException("sdp.purchase.newpo.billingaddress.errmsg", 4001, "billing_address");
                }
                String addr = purchaseDefaultValueJObj.optJSONObject("billing_address").optString("name");
                if (addr == null) {
                    throw new SDPAPIException("sdp.purchase.newpo.billingaddress.errmsg", 4001, "billing_address");
                }
                poBean.setBillAddress(addr);
            }
        }
        // Because && binds tighter than ||, the last three terms form one condition: items sent
        // and also listed in the diff. The item stage also runs on an add, on a vendor change, or
        // when total_price was sent.
        if (EntityOperation.ADD == apiRequest.operation || isVendorChanged || poBean.isUserGivenField("total_price") ||
                poBean.isUserGivenField("items") && diff != null && diff.containsKey("items")) {
            JSONArray poItems = poBean.getItems();
            // More than 200 lines are rejected before any line is examined.
            if (poItems.length() > 200) {
                throw new SDPAPIException("sdp.purchase.item.limit.error.msg", Integer.valueOf(200), 4001, "items");
            }
            Double subTotalPrice = 0d;
            // Product ids and service ids already seen in this request, used to reject a repeated
            // item across lines.
            HashSet<Long> addedComponent = new HashSet<>();
            HashSet<Long> addedService = new HashSet<>();
            // ------ For editing PO ------- //
            HashMap<Long, JSONObject> orderedItems = getOrderedItemsMap(poBean.getId());
            String categoryName = null;
            for (int i = 0; i < poItems.length(); i++) {
                JSONObject jobj = (JSONObject) poItems.get(i);
                JSONObject category = jobj.optJSONObject("category");
                JSONObject product = jobj.optJSONObject("product");
                JSONObject service = jobj.optJSONObject("service");
                // Serial numbers are rewritten from array position starting at 1, so the request's
                // order sets the numbering.
                jobj.put("serial_no", i + 1);

                if (category == null) {
                    throw new SDPAPIException("sdp.purchase.newpo.category.errmsg", 4001, "category");
                }
                // The category name match is exact and case-sensitive. New "Assets" lines need a
                // product and new "Services" lines need a service; other categories need neither.
                categoryName = category.optString("name");
                if (categoryName.equals("Assets")) {
                    if (jobj.isNull("id") && product == null) {
                        throw new SDPAPIException("sdp.purchase.newpo.product.errmsg", 4001, "product");
                    }
                } else if (categoryName.equals("Services")) {
                    if (jobj.isNull("id") && service == null) {
                        throw new SDPAPIException("sdp.purchase.newpo.service.errmsg", 4001, "service");
                    }
                }
                JSONObject prodVendJson = null;
                JSONObject serVendJson = null, poItemJson = null;
                Boolean isEditOper = false;
                Long componentID = null, serviceId = null, componentTypeID = null;
                String ItemName = null;
                // A line without an id is new, so its vendor association is resolved here.
                if (jobj.isNull("id")) {
                    if (product != null) {
                        // A supplied association is kept only if it belongs to the order's vendor,
                        // and then its product replaces the line's product. Otherwise it is
                        // discarded and looked up again from the vendor and the product.
                        if (!jobj.isNull("product_vendor_association") && jobj.optJSONObject("product_vendor_association").length() != 0) {
                            prodVendJson = SDPAPIUtil.getEntityBeanObject("product_vendor_association", jobj.optJSONObject("product_vendor_association").optLong("id"));
                            if (prodVendJson != null && poBean.getVendorID() == prodVendJson.optJSONObject("vendor").optLong("id")) {
                                jobj.put("product", prodVendJson.get("product"));
                            } else {
                                prodVendJson = null;
                            }
                        }
                        if (prodVendJson == null) {
                            prodVendJson = PurchaseOrderAPIUtil.getInstance().getProductVendor(poBean.getVendor(), jobj.optJSONObject("product"));
                        }
                        if (prodVendJson == null) {
                            throw new SDPAPIException("sdp.admin.productvendor.listview.norows", 4001, "product");
                        }
                        // The id, name and type come from the association rather than from the
                        // request. The stored association reference is reduced to its id.
                        componentID = prodVendJson.optJSONObject("product").optLong("id");
                        ItemName = prodVendJson.optJSONObject("product").optString("name");
                        componentTypeID = prodVendJson.optJSONObject("product").optJSONObject("product_type").optLong("id");
                        jobj.put("item_name", ItemName);
                        jobj.put("typeid", componentTypeID);
                        jobj.put("product_vendor_association",Entity.getBeanObject("product_vendor_association", new JSONObject().put("id", prodVendJson.get("id"))));
                    } else if (service != null) {
                        if (!jobj.isNull("vendor_service_association") && jobj.optJSONObject("vendor_service_association").length() != 0) {
                            serVendJson = SDPAPIUtil.getEntityBeanObject("vendor_service_association", jobj.optJSONObject("vendor_service_association").optLong("id"));
                            if (serVendJson != null && poBean.getVendorID() == serVendJson.optJSONObject("vendor").optLong("id")) {
                                jobj.put("vendor_service", serVendJson.get("vendor_service"));
                            } else {
                                serVendJson = null;
                            }
                        }
                        if (serVendJson == null) {
                            serVendJson = PurchaseOrderAPIUtil.getInstance().getServiceVendor(poBean.getVendor(), jobj.optJSONObject("service"));
                        }
                        if (serVendJson == null) {
                            throw new SDPAPIException("sdp.admin.servicevendor.listview.norows", 4001, "service");
                        }
                        serviceId = serVendJson.optJSONObject("vendor_service").optLong("id");
                        ItemName = serVendJson.optJSONObject("vendor_service").optString("name");
                        jobj.put("item_name", ItemName);
                        jobj.put("vendor_service_association",Entity.getBeanObject("vendor_service_association", new JSONObject().put("id", serVendJson.get("id"))));
                    }
                } else {
                    // An existing line must be one of the order's stored items. Its product or
                    // service id and name come from the stored row, so the duplicate check uses
                    // the stored identity.
                    poItemJson = orderedItems.get(jobj.optLong("id"));
                    if (poItemJson == null) {
                        throw new SDPAPIException("sdp.admin.items.norows", 4001, "items");
                    }
                    if (product != null) {
                        componentID = poItemJson.optJSONObject("product").optLong("id");
                        ItemName = poItemJson.optJSONObject("product").optString("name");
                    } else if (service != null) {
                        serviceId = poItemJson.optJSONObject("service").optLong("id");
                        ItemName = poItemJson.optJSONObject("service").optString("name");
                    }
                    isEditOper = true;
                }
                // The same product twice, or the same service twice, is rejected, naming the item.
                // Lines with neither are not checked.
                if (product != null) {
                    if (addedComponent.contains(componentID)) {
                        throw new SDPAPIException("sdp.purchase.item.duplicate.error.msg", ItemName, 4001, "items");
                    }
                    addedComponent.add(componentID);
                } else if (service != null) {
                    if (addedService.contains(serviceId)) {
                        throw new SDPAPIException("sdp.purchase.item.duplicate.error.msg", ItemName, 4001, "items");
                    }
                    addedService.add(serviceId);
                }
                // A price in the request wins. Otherwise an existing line takes its stored price,
                // and a new Assets or Services line takes the association price; any other new
                // line stays at 0. The chosen price is written back onto the line.
                Double price = 0d;
                if (jobj.has("price")) {
                    price = jobj.getDouble("price");
                } else {
                    if (isEditOper) {
                        price = poItemJson.getDouble("price");
                        jobj.put("price", price);
                    } else {
                        if (categoryName.equals("Assets")) {
                            price = prodVendJson.getDouble("product_price");
                        } else if (categoryName.equals("Services")) {
                            price = serVendJson.getDouble("service_price");
                        }
                        jobj.put("price", price);
                    }
                }
                if (price < 0) {
                    throw new SDPAPIException("sdp.purchase.common.invalidcost.errmsg", 4001, "price");
                }
                // The line tax rate is a percentage, defaults to 0, and must not be negative.
                Double taxRate = 0d;
                if (jobj.has("tax_rate")) {
                    taxRate = jobj.getDouble("tax_rate");
                }
                if (taxRate < 0) {
                    throw new SDPAPIException("ae.admin.vendorassociation.validtaxrate.message", taxRate, 4001, "tax_rate");
                }
                // Asset quantities must be whole numbers, so 2.5 is rejected for Assets but
                // allowed for Services. Every quantity must be above 0.
                double quantity = 0.0;
                if (jobj.has("ordered_quantity")) {
                    quantity = jobj.getDouble("ordered_quantity");
                }
                if (categoryName.equals("Assets")) {
                    if ((quantity % 1) != 0) {
                        throw new SDPAPIException("ae.po.invalidquantity.errmsg", 4001, "ordered_quantity");
                    }
                }
                if (quantity == 0d || quantity <= 0) {
                    throw new SDPAPIException("ae.po.invalidquantity.errmsg", 4001, "ordered_quantity");
                }
                // The ordered quantity cannot drop below what has already been received, which is
                // read as a whole number.
                double recQty = jobj.optLong("total_received_quantity");
                if (quantity < recQty) {
                    throw new SDPAPIException("sdp.purchase.partialpo.orderedquan.errmsg", 4001, "ordered_quantity");
                }
                // Each line adds (price + price × taxRate / 100) × quantity. For example, price
                // 100 at 5% with quantity 3 gives (100 + 5) × 3 = 315.
                subTotalPrice += ((price + price * taxRate * 0.01) * quantity);
            }
            // The sum is rounded to two decimals. A sub_total sent by the client must equal it
            // exactly, or the request is rejected.
            subTotalPrice = getDouble2Dec(subTotalPrice);
            if (poBean.isUserGivenField("sub_total") && subTotalPrice.doubleValue() != poBean.getSubTotal().doubleValue()) {
                throw new SDPAPIException("sdp.purchase.price.subtotal.invalid.msg", 4001, "sub_total");
            }
            poBean.setSubTotal(subTotalPrice);
            isTotalPriceUpdated = true;
        }
        // Any rate that is set must be positive, and base-currency orders must have exactly 1. A
        // missing rate becomes 1, so the currency conversions below always have a value.
        Double exchangeRate = poBean.getExchangeRate();
        if (exchangeRate != null && (exchangeRate <= 0 || (PurchaseOrderAPIUtil.isPOInBaseCurrency(poBean)
                && exchangeRate != 1.0))) {
            throw new SDPAPIException("ae.exchangeRate.validation.jserr",
                    exchangeRate,
                    4001, "exchange_rate");
        }
        if (exchangeRate == null) {
            exchangeRate = 1d;
            poBean.setExchangeRate(1.0);
        }

        // The rate wins over the amount. A rate from 0 to 100 gives discount = rate × subTotal /
        // 100, rounded, so 10% of 315 is 31.5. A bare amount must not be negative. With neither on
        // an add, both are zeroed; on an update, the stored rate is reapplied without rounding.
        if (diff == null || isTotalPriceUpdated || diff.containsKey("discount") || diff.containsKey("discount_rate")) {
            if (poBean.isUserGivenField("discount_rate")) {
                if (poBean.getDiscountRate() < 0) {
                    throw new SDPAPIException("sdp.purchase.discount.rate.invalid.msg", poBean.getDiscountRate(), 4001, "discount_rate");
                }
                if (poBean.getDiscountRate() > 100) {
                    throw new SDPAPIException("sdp.purchase.common.invaliddiscount.errmsg", poBean.getDiscountRate(), 4001, "discount_rate");
                }
                poBean.setDiscount(getDouble2Dec(poBean.getDiscountRate() * poBean.getSubTotal() * 0.01));
            } else if (poBean.isUserGivenField("discount")) {
                if (poBean.getDiscount() < 0) {
                    throw new SDPAPIException("sdp.purchase.discount.invalid.msg", poBean.getDiscount(), 4001, "discount");
                }
            } else {
                if (EntityOperation.ADD == apiRequest.operation) {
                    poBean.setDiscountRate(0.0);
                    poBean.setDiscount(0.0);
                } else if (!poBean.isNull("discount_rate")) {
                    poBean.setDiscount(poBean.getDiscountRate() * poBean.getSubTotal() * 0.01);
                }
            }
            // The base copy is discount / exchange rate, rounded, and it is stored before the
            // check that the discount does not exceed the sub total.
            poBean.put("base_discount", getCostInDefaultCurrency(poBean.getDiscount(), exchangeRate));
            if (poBean.getDiscount() > poBean.getSubTotal()) {
                throw new SDPAPIException("sdp.purchase.common.invalidsubtotal.errmsg", 4001, "discount");
            }
            isTotalPriceUpdated = true;
        }
        // Net total = sub total − discount, rounded; with 315 and 31.5 this gives 283.5. A
        // net_total sent by the client must match.
        if (isTotalPriceUpdated || poBean.isUserGivenField("net_total")) {      //Net price
            Double netTotalPrice = poBean.getSubTotal() - poBean.getDiscount();
            netTotalPrice = getDouble2Dec(netTotalPrice);
            if (poBean.isUserGivenField("net_total") && (poBean.getNetTotal().doubleValue() != netTotalPrice.doubleValue())) {
                throw new SDPAPIException("sdp.purchase.price.nettotal.invalid.msg", 4001, "net_total");
            }
            poBean.setNetTotal(netTotalPrice);
        }
        // A negative adjustment may not exceed the net total in size. With a net of 283.5, −300 is
        // rejected and −50 is accepted.
        if (diff == null || diff.containsKey("price_adjustment")) {
            double adjustPrice = poBean.optDouble("price_adjustment", 0.0);
            if (adjustPrice < 0 && -adjustPrice > poBean.getNetTotal()) {
                throw new SDPAPIException("sdp.purchase.priceadjustment.errormsg", 4001, "price_adjustment");
            }
            poBean.put("base_price_adjustment", getCostInDefaultCurrency(adjustPrice, exchangeRate));
            isTotalPriceUpdated = true;
        }
        // This follows the same pattern as the discount, based on the net total, and the rate has
        // no upper limit. It runs after the net total so that it uses the new value.
        if (diff == null || isTotalPriceUpdated || diff.containsKey("additional_tax_rate") || diff.containsKey("additional_tax")) {//additional price
            if (poBean.isUserGivenField("additional_tax_rate")) {
                if (poBean.getAdditionalTaxRate() < 0) {
                    throw new SDPAPIException("sdp.purchase.newpo.additionaltaxrate.errmsg", poBean.getAdditionalTaxRate(), 4001, "additional_tax_rate");
                }
                poBean.setAdditionalTax(getDouble2Dec(poBean.getAdditionalTaxRate() * poBean.getNetTotal() * 0.01));
            } else if (poBean.isUserGivenField("additional_tax")) {
                if (poBean.getAdditionalTax() < 0) {
                    throw new SDPAPIException("sdp.purchase.newpo.additionaltaxvalue.errmsg", poBean.getAdditionalTax(), 4001, "additional_tax");
                }
            } else {
                if (EntityOperation.ADD == apiRequest.operation) {
                    poBean.setAdditionalTaxRate(0.0);
                    poBean.setAdditionalTax(0.0);
                } else if (!poBean.isNull("additional_tax_rate")) {
                    poBean.setAdditionalTax(poBean.getAdditionalTaxRate() * poBean.getNetTotal() * 0.01);
                }
            }
            poBean.put("base_additional_tax", getCostInDefaultCurrency(poBean.getAdditionalTax(), exchangeRate));
            isTotalPriceUpdated = true;
        }

        // Shipping defaults to 0 when absent and must not be negative. It is always written back,
        // so the key exists for the stages below.
        if (diff == null || diff.containsKey("shipping_price")) {
            double shipPrice = poBean.optDouble("shipping_price", 0.0);
            if (shipPrice < 0) {
                throw new SDPAPIException("sdp.purchase.shipping.price.invalid.msg", shipPrice, 4001, "shipping_price");
            }
            poBean.put("base_shipping_price", getCostInDefaultCurrency(shipPrice, exchangeRate));
            poBean.setShippingPrice(shipPrice);
            isTotalPriceUpdated = true;
        }

        // The tax base is the net total, plus shipping when the defaults' is_shipping_tax_included
        // is true. For example, (283.5 + 16.5) × 10% = 30. The result is not rounded here. With no
        // rate or tax sent, it is recomputed only from a stored non-zero rate; otherwise the
        // current sales_tax is kept.
        if (diff == null || isTotalPriceUpdated || diff.containsKey("sales_tax") || diff.containsKey("sales_tax_rate")) {  //sales tax
            if (poBean.isUserGivenField("sales_tax_rate")) {
                if (poBean.getSalesTaxRate() < 0) {
                    throw new SDPAPIException("sdp.purchase.newpo.salestaxrate.errmsg", poBean.getSalesTaxRate(), 4001, "sales_tax_rate");
                }
                if (purchaseDefaultValueJObj.getBoolean("is_shipping_tax_included")) {
                    poBean.setSalesTax((poBean.getNetTotal() + poBean.getShippingPrice()) * poBean.getSalesTaxRate() * 0.01);
                    poBean.setIsShippingInclude(true);
                } else {
                    poBean.setSalesTax(poBean.getNetTotal() * poBean.getSalesTaxRate() * 0.01);
                    poBean.setIsShippingInclude(false);
                }
            } else if (poBean.isUserGivenField("sales_tax")) {
                if (poBean.getSalesTax() < 0) {
                    throw new SDPAPIException("sdp.purchase.newpo.salestaxvalue.errmsg", poBean.getSalesTax(), 4001, "sales_tax");
                }
            } else {
                if (!poBean.isNull("sales_tax_rate") && (poBean.getSalesTaxRate() != 0.0)) {
                    if (purchaseDefaultValueJObj.getBoolean("is_shipping_tax_included")) {
                        poBean.setSalesTax((poBean.getNetTotal() + poBean.getShippingPrice()) * poBean.getSalesTaxRate() * 0.01);
                        poBean.setIsShippingInclude(true);
                    } else {
                        poBean.setSalesTax(poBean.getNetTotal() * poBean.getSalesTaxRate() * 0.01);
                        poBean.setIsShippingInclude(false);
                    }
                }
            }
            poBean.put("base_sales_tax", getCostInDefaultCurrency(poBean.getSalesTax(), exchangeRate));
            isTotalPriceUpdated = true;
        }

        /*
         *calculate the UDF Cost
         */
        Double udfCost = 0d;
        // udfCost stays 0 unless udf_fields was sent. Each field type entry maps to the key
        // "udf_decimal_<id>". The first key of the entry, in lower case, names the vendor_ copy;
        // its value "ADD" adds the cost and any other value subtracts it.
        if (poBean.isUserGivenField("udf_fields")) {
            JSONObject udfFields = poBean.optJSONObject("udf_fields");
            HashMap<Long, Object> udf_fields = PurchaseOrderAPIUtil.getInstance().getFieldType();
            if(udf_fields == null){
                throw new SDPAPIException("sdp.admin.udf.noUserDefinedFields",4001,"udf_fields");
            }
            for (Map.Entry<Long, Object> entry : udf_fields.entrySet()) {
                String Key = "udf_decimal_" + entry.getKey().toString();
                JSONObject ob = (JSONObject) entry.getValue();
                String udfKey = ob.keySet().toArray()[0].toString().toLowerCase();
                if (udfFields.has(Key)) {
                    Double cost = udfFields.optDouble(Key);
                    if (ob.get(udfKey.toUpperCase()).equals("ADD")) {
                        udfCost = udfCost + cost;
                    } else {
                        udfCost = udfCost - cost;
                    }
                    /*
                     *Setting vendor_udfcost if udf cost is changed during creation/edit
                     */
                    if(apiRequest.operation == EntityOperation.ADD || cost != poBean.optDouble("vendor_" + udfKey,0d)) {
                        poBean.put("vendor_" + udfKey, cost);
                        udfFields.put(Key, (PurchaseOrderAPIUtil.getCostInDefaultCurrency(cost, exchangeRate)).toString());
                        isTotalPriceUpdated=true;
                    }
                } else {
                    // Fields left out of the request are set to 0, so every known UDF key is
                    // present afterwards.
                    udfFields.put(Key, 0d);
                }
            }
        }
        // Total = net + shipping + sales tax + additional tax + adjustment + UDF cost, rounded.
        // For example, 283.5 + 16.5 + 30 = 330. A total_price sent by the client must match, and
        // the final amount is the total converted to base currency.
        if (isTotalPriceUpdated || diff == null || diff.containsKey("total_price")) {  //total price
            Double expectedTotalPrice = poBean.optDouble("net_total", 0d) +
                    poBean.optDouble("shipping_price", 0d) +
                    poBean.optDouble("sales_tax", 0d) +
                    poBean.optDouble("additional_tax", 0d) +
                    poBean.optDouble("price_adjustment", 0d) + udfCost;
            expectedTotalPrice = getDouble2Dec(expectedTotalPrice);
            if (poBean.isUserGivenField("total_price") && (expectedTotalPrice.doubleValue() != poBean.getTotalPrice().doubleValue())) {
                throw new SDPAPIException("sdp.purchase.price.total.invalid.msg", 4001, "total_price");
            }
            poBean.setTotalPrice(expectedTotalPrice);
            poBean.setFinalAmount(getCostInDefaultCurrency(poBean.getTotalPrice(), exchangeRate));
        }
        if (EntityOperation.ADD == apiRequest.operation) {
            // A new order's comments hold the requesting user id and the open-state key, separated
            // by ":::".
            poBean.setComments(apiRequest.userId+":::ae.purchase.order.listview.tooltip.open.state");
        }
        // On a client update that changed any price or the exchange rate, an order whose status is
        // not "Open" is moved to "Pending Approval".
        if (apiRequest.requestPolicy.fromClient && EntityOperation.UPDATE == apiRequest.operation) {
            if ((isTotalPriceUpdated || diff.containsKey("exchange_rate")) && !poBean.getStatus().equals("Open")) {
                EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
                poBean.put("status", status);
            }
        }
        // Lets later processing of this request know whether any figure was recomputed.
        apiRequest.setTransientValue("isTotalPriceUpdated", isTotalPriceUpdated);
        return true;
    }

    /**
     * Rounds half up to two decimals by scaling by 100, rounding and dividing back. For example,
     * 31.456 → 3145.6 → 3146 → 31.46. A null argument throws on unboxing.
     */
    public static Double getDouble2Dec(Double doub) {
        double d = doub;
        d = d * 100;
        d = Math.round(d);
        d = d / 100;
        return new Double(d);
    }

    /**
     * A rate of 0 or 1 only rounds the cost. Any other rate divides by it before rounding, so 330
     * at rate 1.1 gives 300.0.
     */
    public static Double getCostInDefaultCurrency(Double cost, Double exchRate) {
        if (exchRate == 0 || exchRate == 1) {
            return getDouble2Dec(cost);
        }
        double d = cost / exchRate;
        return getDouble2Dec(new Double(d));
    }

    /**
     * Maps the order's stored items by id. The map is empty for a null order id or when no item
     * array comes back.
     */
    private HashMap<Long, JSONObject> getOrderedItemsMap(Long poID) throws Exception {
        HashMap<Long, JSONObject> map = new HashMap<Long, JSONObject>();
        if (poID == null) {
            return map;
        }
        JSONArray array = null;
        array = PurchaseOrderAPIUtil.getInstance().getPOItems(poID);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jobj = (JSONObject) array.get(i);
                map.put(jobj.optLong("id"), jobj);
            }
        }
        return map;
    }
}
