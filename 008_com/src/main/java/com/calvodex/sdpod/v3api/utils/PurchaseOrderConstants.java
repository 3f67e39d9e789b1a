/*
 * Gathers the string keys, status labels, operation names and numeric limits used by the purchase
 * order API as public static final constants. The class has no methods and no mutable state.
 * Different groups use different spellings: entity, field and operation keys are lower_snake_case,
 * permission-style names are PascalCase, and statuses are capitalised words with spaces. A value
 * from one group generally cannot stand in for a similar one from another.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Purchase Order Constants
 */
public class PurchaseOrderConstants {
    
    /**
     * Entity
     */
    public static final String ENTITY_PURCHASE_ORDER = "purchase_order";

    /**
     * Default exchange rate
     */
    public static final Double DEFAULT_EXCHANGE_RATE = 1.0;

    /**
     * Max approval stages for approval workflow
     */
    public static final int MAX_APPROVAL_STAGES = 5;;
    /**
     * Stage numbering starts at 1, so counting from here up to MAX_APPROVAL_STAGES covers five
     * stages, numbered 1 through 5.
     */
    public static final int FIRST_APPROVAL_STAGE = 1;

    /**
     * Max PO array size
     */
    public static final int MAX_ITEMS = 200;


    /**
     * URLS
     */
    public static final String URL_PURCHASE_ORDER = "/purchase_orders/";
    /**
     * These names use PascalCase with no separators. Java string comparison is case-sensitive, so
     * "createPurchaseOrder" would not match this value.
     */
    public static final String CREATEPURCHASEORDER="CreatePurchaseOrder";
    public static final String  VIEWPURCHASEORDER="ViewPurchaseOrder";
    public static final String  MODIFYPURCHASEORDER="ModifyPurchaseOrder";
    public static final String  DELETEPURCHASEORDER="DeletePurchaseOrder";
    public static final String CANCELPURCHASEORDER="CancelPurchaseOrder";
    public static final String  VIEWINVENTORYWS="ViewInventoryWS";

    /**
     * Purchase Status
     */
    public static final String STATUS_OPEN = "Open";
    /**
     * Status labels are title-cased words that may contain spaces. They are not interchangeable
     * with the operation keys below: STATUS_PARTIALLY_RECEIVED is "Partially Received" while
     * OPERATION_PARTIALLY_RECEIVED is "partially_received".
     */
    public static final String STATUS_CANCELED ="Canceled";
    public static final String STATUS_CLOSED = "Closed";
    public static final String STATUS_APPROVED = "Approved";
    public static final String STATUS_ORDERED = "Ordered";
    public static final String STATUS_REJECTED = "Rejected";
    /**
     * Holds a space between the words, so any code that splits or builds keys from statuses must
     * keep the whole label intact.
     */
    public static final String STATUS_PARTIALLY_RECEIVED = "Partially Received";
    public static final String STATUS_PENDING_APPROVAL = "Pending Approval";
    public static final String STATUS_ITEMS_RECEIVED = "Items Received";
    public static final String STATUS_PAYMENT_DONE = "Payment Done";
    public static final String STATUS_INVOICE_RECEIVED = "Invoice Received";
    public static final String STATUS_TO_BE_SENT = "To Be Sent";

    /** 
     * Multi Entity 
     */
    public static final String ENTITY_PO_ITEM = "po_item";
    /**
     * Entity names share some values with field keys further down. ENTITY_CURRENCY and
     * FIELD_CURRENCY are both "currency", and ENTITY_GL_CODE and FIELD_GL_CODE are both "gl_code",
     * so a string alone does not tell you which role it plays.
     */
    public static final String ENTITY_PURCHASE_STATUS = "purchase_status";
    public static final String ENTITY_APPROVAL_LEVEL = "approval_level";
    public static final String ENTITY_APPROVAL = "approval";
    public static final String ENTITY_CURRENCY = "currency";
    public static final String ENTITY_PURCHASE_DEFAULT_VALUE = "purchase_default_value";
    public static final String ENTITY_WORKSTATION = "workstation";
    public static final String ENTITY_PO_INVOICE = "po_invoice";
    public static final String ENTITY_PO_PAYMENT = "po_payment";
    public static final String ENTITY_PRODUCT = "product";
    /**
     * The key here is "po_attachment", not "attachment", even though the constant is named
     * ENTITY_ATTACHMENT.
     */
    public static final String ENTITY_ATTACHMENT = "po_attachment";
    public static final String ENTITY_GL_CODE = "gl_code";
    /**
     * Same value as FIELD_PRODUCT_VENDOR_ASSOC, and ENTITY_VENDOR_SERVICE_ASSOCIATION likewise
     * equals FIELD_VENDOR_SERVICE_ASSOC.
     */
    public static final String ENTITY_PRODUCT_VENDOR_ASSOCIATION = "product_vendor_association";
    public static final String ENTITY_VENDOR_SERVICE_ASSOCIATION = "vendor_service_association";

    /**
     * Fields of Purchase Orders
     */
    public static final String FIELD_ID = "id";
    /**
     * Two separate id keys, "custom_po_id" and "custom_id", sit beside the plain "id". They are
     * distinct strings, so lookups must use the exact one needed.
     */
    public static final String FIELD_CUSTOM_PO_ID = "custom_po_id";
    public static final String FIELD_CUSTOM_ID = "custom_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PURCHASE_CATEGORY = "category";
    public static final String FIELD_REQUESTED_BY = "requested_by";
    public static final String FIELD_STATUS = "status";

    /**
     * Category values are capitalised plurals such as "Assets", unlike the lower-case key
     * "category" they sit beside.
     */
    public static final String CATEGORY_ASSET = "Assets";
    public static final String CATEGORY_SERVICE = "Services";
    public static final String CATEGORY_OTHERS = "Others";

    public static final String FIELD_VENDOR = "vendor";
    public static final String FIELD_SHIP_ADDRESS = "shipping_address";
    public static final String FIELD_BILL_ADDRESS = "billing_address";
    public static final String FIELD_CREATED_DATE = "created_date";
    public static final String FIELD_REQUIRED_DATE = "required_date";
    public static final String FIELD_RECEIVED_DATE = "received_date";
    public static final String FIELD_ORDERED_DATE = "ordered_date";
    /**
     * Same string as ENTITY_CURRENCY.
     */
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_EXCHANGE_RATE = "exchange_rate";
    /**
     * The base-currency constants further down are built from these names. "sales_tax" pairs with
     * BASE_SALES_TAX, "discount" with BASE_DISCOUNT, "shipping_price" with BASE_SHIPPING_PRICE,
     * "additional_tax" with BASE_ADDITIONAL_TAX, "price_adjustment" with BASE_PRICE_ADJUSTMENT and
     * "total_price" with BASE_TOTAL_PRICE.
     */
    public static final String FIELD_SUB_TOTAL = "sub_total";
    public static final String FIELD_DISCOUNT = "discount";
    /**
     * Each monetary field has a separate rate key: discount and discount_rate, sales_tax and
     * sales_tax_rate, additional_tax and additional_tax_rate.
     */
    public static final String FIELD_DISCOUNT_RATE = "discount_rate";
    public static final String FIELD_NET_TOTAL = "net_total";
    public static final String FIELD_SHIPPING_PRICE = "shipping_price";
    public static final String FIELD_SALES_TAX = "sales_tax";
    public static final String FIELD_IS_SHIPPING_INCLUDE = "is_shipping_include";
    public static final String FIELD_IS_OVERDUE_NOTIFIED = "is_shipping_include";
    public static final String FIELD_SALES_TAX_RATE = "sales_tax_rate";
    public static final String FIELD_ADDITIONAL_TAX = "additional_tax";
    public static final String FIELD_ADDITIONAL_TAX_RATE = "additional_tax_rate";
    public static final String FIELD_PRICE_ADJUSTMENT = "price_adjustment";
    public static final String FIELD_TOTAL_PRICE = "total_price";
    

    public static final String FIELD_SERIAL_NO = "serial_no";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_COST_CENTER = "cost_center";
    /**
     * Same string as ENTITY_GL_CODE.
     */
    public static final String FIELD_GL_CODE = "gl_code";
    public static final String FIELD_REMARKS = "remarks";
    public static final String FIELD_TERMS = "terms";
    public static final String FIELD_ATTACHMENTS = "attachments";
    public static final String FIELD_SIGN_AUTHORITY = "signing_authority";

    /**
     * Fields for Approvals
     */
    public static final String FIELD_APPROVAL_LEVELS = "approval_levels";
    /**
     * Keys for approval configuration. Approval levels are capped by MAX_APPROVAL_STAGES above.
     */
    public static final String FIELD_AUTO_APPROVAL_NOTIFY = "auto_approval_notify";
    public static final String FIELD_ALL_SHOULD_APPROVE = "all_should_approve";
    public static final String FIELD_UDF_FIELDS = "udf_fields";
    public static final String FIELD_PO_APPROVAL = "po_approval";

    /**
     * Fields for PO Item
     */
    public static final String FIELD_ITEM_NAME = "item_name";
    /**
     * The key is "typeid", with no underscore, unlike the snake_case keys around it.
     */
    public static final String FIELD_TYPEID = "typeid";
    public static final String FIELD_PRODUCT_PRICE = "product_price";
    public static final String FIELD_SERVICE_PRICE = "service_price";
    /**
     * Same string as ENTITY_PURCHASE_ORDER.
     */
    public static final String FIELD_PURCHASE_ORDER = "purchase_order";

    /**
     * Nested arrays
     */
    public static final String FIELD_ITEMS = "items";
    /**
     * The invoices, payments and requests keys name nested arrays, like items, whose size limit
     * MAX_ITEMS sits above.
     */
    public static final String FIELD_INVOICES = "invoices";
    public static final String FIELD_PAYMENTS = "payments";
    public static final String FIELD_REQUESTS = "requests";
    /**
     * The four cost keys follow one pattern, udf_cost1 to udf_cost4. Adding UDF_KEY_PFX in front
     * of each gives the matching VENDOR_UDF_COST constant.
     */
    public static final String FIELD_UDF_COST1 = "udf_cost1";
    public static final String FIELD_UDF_COST2 = "udf_cost2";
    public static final String FIELD_UDF_COST3 = "udf_cost3";
    public static final String FIELD_UDF_COST4 = "udf_cost4";
    public static final String FIELD_RECEIVED_ITEM_INFO = "received_item_info";
    public static final String FIELD_INVOICE_ID = "invoice_id";
    public static final String FIELD_NOTF_TECH = "notify_technicians";
    public static final String FIELD_AMOUNT_PAID = "amount_paid";
    public static final String FIELD_ATTACHMENT_NAME = "attachment_name";
    /**
     * Uses the generic key "email" for an approver's address, so it matches any field named
     * "email".
     */
    public static final String FIELD_APPROVER_EMAIL = "email";
    public static final String FIELD_COMMENTS = "comments";
    public static final String FIELD_HISTORY_COMMENTS = "history_comments";

    /**
     * For multi currency
     */
    public static final String FIELD_IS_IN_BASE_CURRENCY = "is_in_base_currency";
    /**
     * Each value equals BASE_KEY_PFX plus a price field key. Example: "base_" + "sales_tax" gives
     * "base_sales_tax". If you rename a price field, this constant must change with it, or the two
     * go out of step.
     */
    public static final String BASE_SALES_TAX = "base_sales_tax";
    public static final String BASE_PRICE_ADJUSTMENT = "base_price_adjustment";
    public static final String BASE_SHIPPING_PRICE = "base_shipping_price";
    public static final String BASE_ADDITIONAL_TAX = "base_additional_tax";
    public static final String BASE_DISCOUNT = "base_discount";
    /**
     * "base_" + FIELD_TOTAL_PRICE ("total_price") gives this value.
     */
    public static final String BASE_TOTAL_PRICE = "base_total_price";

    /**
     * Vendor custom cost fields
     */
    public static final String VENDOR_UDF_COST1 = "vendor_udf_cost1";
    /**
     * Each value equals UDF_KEY_PFX plus the matching udf cost key. Example: "vendor_" +
     * "udf_cost2" gives "vendor_udf_cost2".
     */
    public static final String VENDOR_UDF_COST2 = "vendor_udf_cost2";
    public static final String VENDOR_UDF_COST3 = "vendor_udf_cost3";
    public static final String VENDOR_UDF_COST4 = "vendor_udf_cost4";

    /**
     * Dummy field
     */
    public static final String DUMMY_UDF_FIELDS = "dummy_udf_fields";
    
    /**
     * These prefixes produce the VENDOR_UDF_COST and BASE_ constants above. Changing either one
     * leaves those constants out of step with what the prefix produces.
     */
    public static final String UDF_KEY_PFX = "vendor_";
    public static final String BASE_KEY_PFX = "base_";

    /**
     * Product/Vendor associations
     */
    public static final String FIELD_PRODUCT_TYPE = "product_type";
    /**
     * Key values repeat entity values: "product" is also ENTITY_PRODUCT, and the two association
     * keys equal the ENTITY_ association names.
     */
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_SERVICE = "service";
    public static final String FIELD_VENDOR_SERVICE = "vendor_service";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_PRODUCT_VENDOR_ASSOC = "product_vendor_association";
    public static final String FIELD_VENDOR_SERVICE_ASSOC = "vendor_service_association";
    public static final String FIELD_TAX_RATE = "tax_rate";
    /**
     * Three quantity keys: ordered_quantity, received_quantity and total_received_quantity. Each
     * is a separate string, with no shared prefix to derive one from another.
     */
    public static final String FIELD_ORDERED_QUANTITY = "ordered_quantity";
    public static final String FIELD_RECEIVED_QUANTITY = "received_quantity";
    public static final String FIELD_TOTAL_RECEIVED_QUANTITY = "total_received_quantity";

    /**
     * Authorizations
     */
    public static final String FIELD_CAN_OWNER_APPROVE = "can_owner_approve_po";

    /**
     * Operations
     */
    public static final String OPERATION_GET_IN_BASE_CURRENCY = "get_in_base_currency";
    /**
     * Operation keys are lower_snake_case. They are not the same strings as the status labels:
     * OPERATION_CANCEL is "cancel" while STATUS_CANCELED is "Canceled".
     */
    public static final String OPERATION_CLOSE = "close";
    public static final String OPERATION_CANCEL = "cancel";
    public static final String OPERATION_ORDER = "order";
    public static final String OPERATION_RECEIVE_INVOICE = "receive_invoice";
    public static final String OPERATION_PAYMENT_DONE = "payment_done";
    public static final String OPERATION_REJECT = "reject";
    public static final String OPERATION_SEND_NOTIFICATION = "send_notification";
    public static final String OPERATION_SUBMIT_APPROVAL = "submit_approval";
    /**
     * "approval" and "approve" are separate operations that differ by one word ending.
     * OPERATION_APPROVAL also shares its value with ENTITY_APPROVAL.
     */
    public static final String OPERATION_APPROVAL = "approval";
    public static final String OPERATION_APPROVE = "approve";
    public static final String OPERATION_RECONCILE = "reconcile";
    public static final String OPERATION_UPLOADS = "uploads";
    public static final String OPERATION_ASSOCIATED_ASSETS = "associated_assets";
    public static final String OPERATION_ASSOCIATED_SOFTWARES = "associated_softwares";
    public static final String OPERATION_RECEIVE_ITEMS = "receive_items";
    public static final String OPERATION_EMAIL_VENDOR = "email_vendor";
    public static final String OPERATION_EMAIL_OWNER = "email_owner";
    public static final String OPERATION_GET_ORG_DETAILS = "get_org_details";
    /**
     * Same words as STATUS_PARTIALLY_RECEIVED but in snake_case, so the two never compare equal.
     */
    public static final String OPERATION_PARTIALLY_RECEIVED = "partially_received";
    public static final String OPERATION_PRINT_PREVIEW = "print_preview";

    /**
     * Notifications
     */
    public static final String NOTIFY_TYPE = "Notification Type";
    /**
     * The two recipient values "owner" and "vendor" are the same strings as FIELD_OWNER and
     * FIELD_VENDOR.
     */
    public static final String NOTIFY_OWNER = "owner";
    public static final String NOTIFY_VENDOR = "vendor";
    public static final String NOTIFY_TYPE_CANCELED = "POCanceledNotification" ;
    /**
     * Approved and rejected share the prefix "ApproveAction_" and differ only by their suffixes,
     * "Approved_Purchase" and "Denied_Purchase".
     */
    public static final String NOTIFY_TYPE_APPROVED = "ApproveAction_Approved_Purchase" ;
    public static final String NOTIFY_TYPE_REJECTED = "ApproveAction_Denied_Purchase" ;
    public static final String NOTIFY_TYPE_SUBMIT_APPROVAL = "Approval_Purchase" ;
    /**
     * "Ordered" and "Closed" are the same strings as STATUS_ORDERED and STATUS_CLOSED.
     */
    public static final String NOTIFY_TYPE_ORDERED = "Ordered" ;
    public static final String NOTIFY_TYPE_CLOSED = "Closed" ;

    /**
     * History
     */
    public static final String HISTORY_APPROVAL_CONFIG = "Approval_Config";
    /**
     * History column names are upper case, such as "INVOICE" and "PAYMENT", while most history
     * operation names below are lower case.
     */
    public static final String HISTORY_COLUMN_INVOICE = "INVOICE";
   
    public static final String HISTORY_COLUMN_PAYMENT = "PAYMENT";

    public static final String HISTORY_COLUMN_ATTACHMENT = "ATTACHMENT";
    /**
     * Attach and detach are upper case, unlike the lower-case approval operations that follow.
     */
    public static final String HISTORY_OPERATION_ATTACH = "ATTACH";
    public static final String HISTORY_OPERATION_DETACH = "DETACH";
    public static final String HISTORY_OPERATION_APPROVAL_ADD = "approvaladd";
    public static final String HISTORY_OPERATION_APPROVAL_DELETE = "approvaldelete";
    public static final String HISTORY_OPERATION_APPROVAL_UPDATE = "approvalupdate";
    public static final String HISTORY_OPERATION_REQ_PO_ASSOC = "request_po_association";
    public static final String HISTORY_COLUMN_APPROVER_EMAIL = "APPROVERID";
    /**
     * This history column is lower-case "approval_level", the same string as
     * ENTITY_APPROVAL_LEVEL.
     */
    public static final String HISTORY_COLUMN_APPROVAL_LEVEL = "approval_level";
    public static final String HISTORY_COLUMN_APPROVAL_MAIL_SENT = "APPROVAL_MAIL_SENT";
    public static final String HISTORY_COLUMN_REQ_PO_ASSOC = "APPROVAL_MAIL_SENT";

    /**
     * Criteria
     */
    public static final String CRITERIA_IS_NOT_EQUAL = "IS_NOT";
    
    /**
     * Unlike the other keys, this one is camelCase.
     */
    public static final String IS_VENDOR_CHANGED = "isVendorChanged";

    public static final String PO_ITEM_ADD = "po_item_add";

    


}
