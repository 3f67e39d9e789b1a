/*
 * String keys for conversation and notification data, gathered in an interface so that every field
 * is implicitly public static final and any implementing class can use the names unqualified. They
 * cover JSON field names, paging and sort keys, include filters, upper-case column names, and
 * names whose values are camel-case or mixed-case words. Some constants share one value under
 * different names, and some names read differently from their values, so go by the string value
 * when matching.
 */
package com.calvodex.sdpod.v3api.notification;

public interface ConversationConstants {

    String ID = "id";
    /**
     * The creation-time key is the string sent_time, the same value as
     * NotificationConstants.SENT_TIME.
     */
    String CREATED_TIME = "sent_time";
    String HAS_ATTACHMENTS = "has_attachments";
    String SENTIMENTID = "SENTIMENTID";
    String SENTIMENT = "sentiment";
    /**
     * The value is show_to_requester, not is_public as in NotificationConstants.IS_PUBLIC, so the
     * two public flags are not interchangeable.
     */
    String IS_PUBLIC = "show_to_requester";
    String TYPE = "type";
    String PERFORMED_BY = "performed_by";
    String PERFORMED_TIME = "performed_time";
    String TITLE = "title";
    String ENTITY_ID = "entity_id";
    String FROM = "from";
    String RECIPIENT = "recipient";
    /**
     * TO, CC and BCC hold upper-case strings, while TO_ADDRESS and CC_ADDRESS hold lower-case
     * ones; String.equals is case-sensitive, so "TO" never matches "to".
     */
    String TO = "TO";
    String CC = "CC";
    String BCC = "BCC";
    String TO_ADDRESS = "to";
    String CC_ADDRESS = "cc";
    String DESCRIPTION = "description";
    /**
     * URL and CONTENT_URL hold the same string content_url, so either yields the same key.
     */
    String URL = "content_url";
    String ATTACHMENTS = "attachments";
    String SIZE = "size";
    String FILE_NAME = "file_name";
    String CONVERSATION = "conversation"; //Singular
    String CONVERSATIONS = "conversations"; //Plural

    String NOTIFICATIONS = "notifications";

    String REQUEST_CONVERSATION = "Conversation";

    String IS_SYSTEM_USER = "is_system_user";
    String MERGED_BY = "merged_by";
    String MERGED_ON = "merged_on";
    String CREATED_BY = "created_by";
    String TIME = "time";
    String LIST_INFO = "list_info";
    /**
     * START, ROW, HAS_MORE and SORT_ORDER follow LIST_INFO and take the values start_index,
     * row_count and has_more_rows; ASC and DESC are the sort-order values.
     */
    String START = "start_index";
    String ROW = "row_count";
    String HAS_MORE = "has_more_rows";
    String SORT_ORDER = "sort_order";
    String ASC = "asc";
    String DESC = "desc";

    String INCLUDE_SYS_NOTIFICATIONS = "system_notifications";
    String INCLUDE_NOTES = "notes";
    String INCLUDE_EMAIL = "email";
    String REQ_NOTIFICATION = "notification";
    String NOTE = "note";

    // CUSTOM STATIC COLUMN
    String ID_COL = "ID";
    String CREATED_BY_COL = "CREATED_BY";
    String DATE_COL = "ROW_NUM";

    String ISPUBLIC_COL = "ISPUBLIC";
    String TYPE_COL = "TYPE";

    String CONTENT_URL = "content_url";

    String SYS_NOTIFICATION = "system_notification";
    String INCLUDE_TOTAL = "get_total_count";

    String MAIN_CONVERSATION_TABLE = "conversationTable";
    String MODULE_MAPPING_TABLE = "moduleMappingTable";
    String MODULE_MAPPED_INSTANCE_COLUMN = "mappingColumn";
    String MODULE_MAPPED_CONVERSATION_COLUMN = "mappedConversationColumn";
    String DESC_TABLE = "descTableName";
    String IS_TECH = "is_Tech";
    
    String INPUT_DATA = "input_data";
    String ENTITY = "entity";

    String REQUESTNOTIFICATION = "RequestNotification";
    String CHANGETONOTIFICATION = "Notify_Change";
    String REQUESTTONOTIFICATION = "Notify_WorkOrder";
    String PROBLEMTONOTIFICATION = "Notify_Problem";
}
