/*
 * String keys and values shared by the notification code: JSON field names of notification
 * payloads and results, notification type names, and recipient type markers.
 */
package com.calvodex.sdpod.v3api.notification;

public interface NotificationConstants {

  public static final String ID = "id";
  public static final String SUBJECT = "subject";
  public static final String DESCRIPTION = "description";

  public static final String FORWARD = "RequestForward_E-Mail";
  public static final String REPLY = "RequestReply_E-Mail";
  public static final String EMAIL_TECH = "ReqTechNotify_E-Mail";

  public static final String REQREPLY = "REQREPLY";
  public static final String REQCONVERSATION = "REQCONVERSATION";

  public static final String IS_SYSTEM_USER = "is_system_user";
  public static final String IS_TECHNICIAN = "is_technician";
  public static final String NOTIFY_TYPE = "type";
  /**
   * Key of each address object that emailsFormatter builds, e.g. {"email_id": "a@x"}.
   */
  public static final String EMAIL_ID = "email_id";

  /**
   * Used both as JSON keys of the recipient lists and, compared without case, as the TO_CC_BCC
   * values read back from the recipients table.
   */
  public static final String TO = "to";
  public static final String CC = "cc";
  public static final String REPLY_TEMPLATES = "reply_templates";
  public static final String NOTIFICATION_TEMPLATES = "notification_templates";

  public static final String MESSAGE_ID = "message_id";
  public static final String CONTENT_TYPE = "content_type";
  public static final String CONTENT = "content";
  public static final String NAME = "name";
  public static final String FROM = "from";



  public static final String SENT_TIME = "sent_time";
  public static final String SENDER = "sender";
  public static final String PERFORMED_BY = "performed_by";
  public static final String PERFORMED_ON = "performed_on";
  public static final String OPERATION = "operation";
  public static final String CHILD_WOID = "child_workorder_id";
  public static final String NOTIFICATION_HISTORY = "notification_history";
  public static final String TO_STRING="to_string";
  public static final String CC_STRING = "cc_string";
  /**
   * Holds an array of {"id": …} objects when a system notification is sent with attachments.
   */
  public static final String ATTACHMENTS="attachments";
  public static final String IS_PUBLIC="is_public";


}
