package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;

/** What the MSP edition's desk util answers of its customer accounts' notification templates. */
public interface MSPDeskUtilStub {

    /** The column (subject or content) of the notification template as the account has it. */
    String getNotificationContent(String notificationType, Column column, Long accountId) throws Exception;
}
