/*
 * Plain stand-in for an SMS gateway (the provider's server, e.g. Clickatell or BulkSMS, that the
 * settings name), which is another server and not part of this program: it records each message it
 * is sent, to whom and through which gateway, in the log, and answers the id a gateway gives it.
 */
package smsgateway;

import java.util.UUID;
import java.util.logging.Logger;

public class SMSGateway {

    private static final Logger LOGGER = Logger.getLogger(SMSGateway.class.getName());

    private final String name;

    public SMSGateway(String name) {
        this.name = name;
    }

    /** Sends the text to the number; returns the message's id. */
    public String send(String toNumber, String text) {
        String id = UUID.randomUUID().toString();
        LOGGER.info("SMS " + id + " through " + name + " to " + toNumber + ": " + text);
        return id;
    }
}
