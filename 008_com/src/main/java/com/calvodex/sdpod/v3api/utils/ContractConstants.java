/*
 * Declares fixed string values for the contract side of the API: status labels, expiry filter
 * names, JSON field keys, entity, operation and role names. The class has only public static final
 * String fields, with no methods and no state. Every value is a compile-time constant, so Java
 * copies it into each class that reads it. A changed value therefore reaches those classes only
 * after they are recompiled too.
 */
package com.calvodex.sdpod.v3api.utils;

public class ContractConstants {

    /**
     * The status labels are mixed-case phrases with spaces, so a match done with equals must use
     * exactly this spelling and case.
     */
    public static final String STATUS_ACTIVE = "Active";
    public static final String STATUS_YET_TO_BE_ACTIVE = "Yet to be Active";
    public static final String STATUS_EXPIRED = "Expired";

    /**
     * Each filter name joins a direction word with a day count; the day count is part of the
     * string and is not held anywhere as a number.
     */
    public static final String FILTER_LAST7 = "ExpiredInLast7";
    public static final String FILTER_NEXT7 = "ExpiredInNext7";
    public static final String FILTER_NEXT30 = "ExpiredInNext30";

    /**
     * Most field keys are lower snake case, but a few further down break that pattern, so check
     * each value rather than assuming the style from the constant's name.
     */
    public static final String FIELD_IS_DELETED = "is_deleted";
    public static final String FIELD_NOTIFICATION = "notification";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TO = "to";
    public static final String FIELD_CC = "cc";
    /**
     * Despite the FIELD_ prefix, this holds the MIME type text/html and not a field key.
     */
    public static final String FIELD_CONTENT_TYPE = "text/html";
    /**
     * FIELD_VENDOR and FIELD_SMALL_CASE_VENDOR differ only by the case of the first letter, so
     * equals treats them as different while equalsIgnoreCase treats them as equal.
     */
    public static final String FIELD_OWNER = "Owner";
    public static final String FIELD_VENDOR = "Vendor";
    public static final String FIELD_SMALL_CASE_VENDOR = "vendor";

    public static final String FIELD_ID = "id";
    public static final String FIELD_IDS = "ids";
    public static final String FIELD_CUSTOM_CONTRACT_ID = "custom_contract_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_COMMENTS = "comments";
    public static final String FIELD_FROM_DATE = "from_date";
    public static final String FIELD_TO_DATE = "to_date";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_DISPLAY_VALUE = "display_value";
    public static final String FIELD_VALUE = "value";
    /**
     * FIELD_NA is a display placeholder value, not a key, unlike the FIELD_ constants around it.
     */
    public static final String FIELD_NA = "N/A";
    public static final String FIELD_PRE_RENEWAL_CONTRACT = "pre_renewal_contract_id";
    public static final String FIELD_RENEWED_FROM = "contract_renewed_from";
    public static final String FIELD_RENEWED_CONTRACT = "renewed_contract";
    public static final String FIELD_IS_RENEWED = "is_renewed";
    public static final String FIELD_IS_MAIN_CONTRACT= "is_main_contract";
    public static final String FIELD_NOTIFY_BEFORE = "notify_before";
    public static final String FIELD_CONTRACT_NOTIFY_BEFORE_DAYS = "contract_notify_before_days";
    public static final String FIELD_ASSETS = "assets";
    public static final String FIELD_IS_ESCALATED = "is_escalated";
    /**
     * This has the same string value as ENTITY_CONTRACT_RELATIONSHIP, so the two constants compare
     * equal with equals even though they sit in different groups.
     */
    public static final String FIELD_CONTRACT_RELATIONSHIP = "contract_relationship";

    /**
     * The child and parent keys come as a pair, and FIELD_PARENT_CONTRACT_DETAILS further down is
     * a separate key.
     */
    public static final String FIELD_CHILD_CONTRACT = "child_contract";
    public static final String FIELD_PARENT_CONTRACT = "parent_contract";

    public static final String FIELD_METHOD = "method";
    public static final String FIELD_KEY = "key";
    public static final String FIELD_NOTIFY_USER = "notify_users";
    public static final String FIELD_NOTIFICATION_EMAIL = "notification_email";
    public static final String FIELD_ESCALATE_BEFORE = "escalate_before";

    public static final String FIELD_ACQUISITION_DATE = "acquisition_date";
    public static final String FIELD_ASSET_TAG = "asset_tag";
    public static final String FIELD_ORG_SERIAL_NUMBER = "org_serial_number";
    public static final String FIELD_BARCODE = "barcode";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_PRODUCT_TYPE = "product_type";
    public static final String FIELD_SERVICE_TAG = "service_tag";
    public static final String FIELD_CUSTOM_ID = "custom_id";
    public static final String FIELD_PURCHASE_ORDER = "purchase_order";
    public static final String FIELD_DEPARTMENT = "department";
    public static final String FIELD_USER = "user";
    public static final String FIELD_PARENT_CONTRACT_DETAILS = "parent_contract_details";
    public static final String FIELD_SITE = "site";
    public static final String FIELD_IS_IN_CONTRACT = "is_in_contract";

    /**
     * MODULE_CONTRACT and ENTITY_CONTRACT differ only in the case of the first letter.
     */
    public static final String MODULE_CONTRACT = "Contract";

    public static final String NOTIFY_TYPE_PO_NOTIFICATION = "PONotifications";
    public static final String NOTIFY_INVALID_INPUT = "Invalid Input";

    public static final String ENTITY_CONTRACT = "contract";
    public static final String ENTITY_CONTRACT_TYPE = "contract_type";
    public static final String ENTITY_RENEWAL = "contract_renewal";
    public static final String ENTITY_CONTRACT_RELATIONSHIP = "contract_relationship";
    public static final String ENTITY_ASSET = "asset";

    /**
     * These four basic operation names are single lower-case verbs, while the named operations
     * below use snake case.
     */
    public static final String OPERATION_GET = "get";
    public static final String OPERATION_ADD = "add";
    public static final String OPERATION_EDIT = "edit";
    public static final String OPERATION_DELETE = "delete";

    public static final String OPERATION_OWNER_EMAIL_CONTENT = "owner_email_content";
    public static final String OPERATION_VENDOR_EMAIL_CONTENT = "vendor_email_content";
    public static final String OPERATION_EMAIL_OWNER = "email_owner";
    public static final String OPERATION_EMAIL_VENDOR = "email_vendor";
    /**
     * OPERATION_EMAIL is the one operation value with a capital letter and a hyphen, so it does
     * not follow the snake-case pattern of its neighbours.
     */
    public static final String OPERATION_EMAIL = "E-Mail";
    public static final String OPERATION_ASSOCIATE_CHILD = "associate_child";
    public static final String OPERATION_CHILD_LIST_TO_ASSOCIATE = "child_list_to_associate";
    public static final String OPERATION_RENEW_CONTRACT = "renew_contract";
    public static final String OPERATION_PARENT_LIST_TO_ASSOCIATE = "parent_list_to_associate";

    public static final String OPERATION_PRINT_PREVIEW = "print_preview";
    public static final String OPERATION_ATTACH_DOCUMENT = "attach_document";

    public static final String OPERATION_GET_ASSOCIATED_ASSET_LIST = "get_associated_asset_list";
    public static final String OPERATION_ASSOCIATE_ASSET = "associate_asset";
    public static final String OPERATION_DELETE_ASSET_ASSOCIATION = "delete_asset_association";

    /**
     * Role names are written in upper camel case without separators, unlike the field and
     * operation values.
     */
    public static final String ROLE_VIEW_CONTRACT = "ViewContract";
    public static final String ROLE_CREATE_CONTRACT = "CreateContract";
    public static final String ROLE_MODIFY_CONTRACT = "ModifyContract";
    public static final String ROLE_DELETE_CONTRACT = "DeleteContract";
    public static final String ROLE_SDADMIN = "SDAdmin";

}
