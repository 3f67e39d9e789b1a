/*
 * String keys for notification data, held in an interface whose fields are all implicitly public
 * static final. Most are lower-case snake_case field names. EMAIL and SMS are mixed-case words,
 * and several pairs repeat one value under two names, such as NOTIFY_TYPE and TYPE, which both
 * hold type.
 */
package com.calvodex.sdpod.v3api.notification;

public interface NotificationConstants {

    String ID = "id";
    String SUBJECT = "subject";
    String MODE = "mode";
    String DESCRIPTION = "description";
    String IS_SYSTEM_USER = "is_system_user";
    String IS_TECHNICIAN = "is_technician";
    String NOTIFY_TYPE = "type";
    String EMAIL_ID = "email_id";
    /**
     * These lower-case values equal ConversationConstants.TO_ADDRESS and CC_ADDRESS, not the
     * upper-case ConversationConstants.TO and CC.
     */
    String TO = "to";
    String CC = "cc";
    String REPLY_TEMPLATES = "reply_templates";
    String NOTIFICATION_TEMPLATES = "notification_templates";
    String MESSAGE_ID = "message_id";
    String CONTENT_TYPE = "content_type";
    String CONTENT = "content";
    String NAME = "name";
    String FROM = "from";
    /**
     * sent_time is the same string as ConversationConstants.CREATED_TIME.
     */
    String SENT_TIME = "sent_time";
    String SENDER = "sender";
    String RECIPIENT = "recipient";
    String PERFORMED_BY = "performed_by";
    String PERFORMED_ON = "performed_on";
    String OPERATION = "operation";
    String MERGED_REQUEST_ID = "merged_request_id";
    String NOTIFICATION_HISTORY = "notification_history";
    /**
     * The *_STRING keys sit beside TO, CC and BCC with distinct values such as to_string, so each
     * address list and its string form take separate keys.
     */
    String TO_STRING = "to_string";
    String CC_STRING = "cc_string";
    String ATTACHMENTS = "attachments";
    String IS_PUBLIC = "is_public";
    String NOTIFICATION_TRANSIENT_OBJECT = "notification_transient_object";
    String REPLY_TYPE = "reply_type";
    String RECOMMNED_TEMPLATE_ID = "recommned_template_id";
    String IMAGES = "images";
    String IS_DRAFT = "is_draft";
    String MODULE = "module";
    /**
     * TYPE repeats the value of NOTIFY_TYPE, so both constants address the same key.
     */
    String TYPE = "type";
    String INLINE_ATTACHMENTS = "inline_attachments";

    String RECOMMEND_TEMPLATE = "recommend_template";
    String ZIA_RECOMMEND_TEMPLATE = "zia_recommend_template";

    /**
     * EMAIL and SMS are mixed case, with a hyphen in E-Mail, so a case-sensitive comparison
     * against lower-case input such as email fails.
     */
    String EMAIL = "E-Mail";
    String SMS = "SMS";
    String BCC = "bcc";
    String BCC_STRING = "bcc_string";
    String IS_BCC_REPLY = "is_bcc_reply";
    String CONVERSATION = "conversation";
    String REPLY = "reply";
    String FORWARD = "forward";
    String RESEND = "resend";
    String INCOMING = "incoming";
    String OUTGOING = "outgoing";
    String SYSTEM_NOTIFICATION = "system_notification";
    String HAS_ATTACHMENTS = "has_attachments";
   String IS_SYSTEM_NOTIFICATION = "is_system_notification";
    String CM_MAX_RECORD_LIMIT = "cm_notification_max_records_limit";  
    String SENTIMENT = "sentiment";
}
