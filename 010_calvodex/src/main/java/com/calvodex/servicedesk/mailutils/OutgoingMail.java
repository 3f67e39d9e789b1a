package com.calvodex.servicedesk.mailutils;

import java.util.List;

/** A mail to send: its recipients, title, content and type, its attachments (a system notification or a user's mail). */
public class OutgoingMail {

    final String toAddress;
    final String ccAddress;
    final String title;
    final String description;
    final String contentType;
    final List attachmentIds;
    final boolean systemNotification;

    OutgoingMail(OutgoingMailBuilder builder) {
        this.toAddress = builder.toAddress;
        this.ccAddress = builder.ccAddress;
        this.title = builder.title;
        this.description = builder.description;
        this.contentType = builder.contentType;
        this.attachmentIds = builder.attachmentIds;
        this.systemNotification = builder.systemNotification;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    /** The ids of the attachments (Attachment rows) that go with it. */
    public List getAttachmentIds() {
        return attachmentIds;
    }
}
