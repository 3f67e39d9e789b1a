package com.adventnet.servicedesk.product.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SCP edition's products (ComponentDefinition rows) as its customer accounts buy them, with the
 * members that the edition's files call. The edition comes with the SCP licence, which this program
 * does not have (ServiceDeskUtil.isSCPLicense), so there is no instance to hand out.
 */
public abstract class SCPProductUtil {

    public static SCPProductUtil getInstance() {
        throw new IllegalStateException("The SCP edition is not licensed");
    }

    /** The products, id to name. */
    public abstract Map getProductsAsHash() throws Exception;

    /** The products that the account bought, id to name. */
    public abstract Map getProductsAsHash(Long accountId) throws Exception;

    /** A page of the account's products whose name holds the search term, id to name. */
    public abstract Map getProductsAsHash(Long accountId, String searchTerm, int perPage, int pagesToSkip) throws Exception;

    /** The id of the account's product of that name. */
    public abstract Long getProductID(Long accountId, String productName) throws Exception;

    /** The help desk (business unit) that serves the product. */
    public abstract Long getHelpdeskIdForProduct(Long productId) throws Exception;

    /** The product as the API gives it as a referred entity. */
    public abstract JSONObject getProductJSON(Long productId) throws Exception;

    /** The product fields that an integration of the help desk may fill. */
    public abstract HashSet getProductFields(String product, Long helpdeskId) throws Exception;

    /** The sales fields that an integration of the help desk may fill. */
    public abstract HashSet getSalesFields(String product, Long helpdeskId) throws Exception;

    /** The module's additional fields, label to column. */
    public abstract HashMap getUDFMap(String module) throws Exception;

    /** Takes the product out of the request templates that name it. */
    public abstract void removeTemplateValues(Long productId) throws Exception;

    public abstract boolean isProductUsedInAccount(Long productId) throws Exception;

    public abstract boolean isProductUsedInWO(Long productId) throws Exception;

    public abstract boolean isProductUsedInSWorkOrder(Long productId) throws Exception;

    /** Records a sale of a product to a customer account (the products' CSV import). */
    public abstract void saveCustomerProductDetails(com.adventnet.servicedesk.setup.form.AssociateCustProductForm form) throws Exception;
}
