package com.calvodex.servicedesk.framework.util;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

/** The status messages of the older API: a status and its message, the key's text with its parameters. */
public class MessageUtil {

    private static final MessageUtil INSTANCE = new MessageUtil();

    public static MessageUtil getInstance() {
        return INSTANCE;
    }

    public StatusMessageForm constructMSGForm(String status, String messageKey, List params) {
        String message = params == null ? SDResourceBundle.getDefaultLocaleResourceBundle().getString(messageKey)
                : SDResourceBundle.getDefaultLocaleResourceBundle().getString(messageKey, params.toArray());
        StatusMessageForm form = new StatusMessageForm();
        form.put("status", status).put("message", message);
        return form;
    }

    public StatusMessageForm constructMSGForm(String status, String messageKey) {
        return constructMSGForm(status, messageKey, (List) null);
    }

    /**
     * A status with its code; the message is the text of the first parameter's key (a text without a key
     * reads as itself) with the other parameters.
     */
    public StatusMessageForm constructMSGForm(String status, String statusCode, Object[] params) {
        String key = params.length == 0 ? statusCode : String.valueOf(params[0]);
        List rest = params.length > 1 ? Arrays.asList(params).subList(1, params.length) : null;
        StatusMessageForm form = constructMSGForm(status, key, rest);
        form.put("status_code", statusCode);
        return form;
    }

    /** The key's text with its parameters, and the status code where one is given. */
    public StatusMessageForm constructMSGForm(String status, String messageKey, String statusCode, List params) {
        StatusMessageForm form = constructMSGForm(status, messageKey, params);
        if (statusCode != null) {
            form.put("status_code", statusCode);
        }
        return form;
    }

    /** The service desk's failure with the key's text and its parameters, its status form ("failed") carrying the same message. */
    public com.adventnet.servicedesk.ServiceDeskException getSDException(String messageKey, Object... params) {
        com.adventnet.servicedesk.ServiceDeskException exception = constructSDException(messageKey, Arrays.asList(params));
        exception.setStatusMessageForm(constructMSGForm("failed", messageKey, Arrays.asList(params)));
        return exception;
    }

    /** The service desk's failure with the key's text (a text without a key reads as itself) and its parameters. */
    public com.adventnet.servicedesk.ServiceDeskException constructSDException(String messageKey, List params) {
        return new com.adventnet.servicedesk.ServiceDeskException(params == null ? SDResourceBundle.getDefaultLocaleResourceBundle().getString(messageKey)
                : SDResourceBundle.getDefaultLocaleResourceBundle().getString(messageKey, params.toArray()));
    }

    public com.adventnet.servicedesk.ServiceDeskException constructSDException(String messageKey) {
        return constructSDException(messageKey, null);
    }

    /** Hands the message form on with the request, as its StatusMessage. */
    public void appendMessageForm(SDRequestWrapper request, JSONObject messageForm) {
        request.setAttribute("StatusMessage", messageForm);
    }

    /** The failure of a user who may not do what he asked. */
    public com.adventnet.servicedesk.ServiceDeskException constructNotAuthorizedSDException() {
        com.adventnet.servicedesk.ServiceDeskException sde = constructSDException("sdp.common.operation.autherror");
        sde.setStatusMessageForm(constructMSGForm("error", "sdp.common.operation.autherror"));
        return sde;
    }

    /** The failure's message goes with the request: its own message form, else an error with its text. */
    public void handleServiceDeskException(SDRequestWrapper request, Exception e) {
        StatusMessageForm form = e instanceof com.adventnet.servicedesk.ServiceDeskException
                ? ((com.adventnet.servicedesk.ServiceDeskException) e).getStatusMessageForm() : null;
        if (form == null) {
            form = new StatusMessageForm();
            form.put("status", "error").put("message", String.valueOf(e.getMessage()));
        }
        setErorrMessageForm(request, form);
    }

    /** An error's message goes with the request, as its StatusMessage. */
    public void setErorrMessageForm(SDRequestWrapper request, StatusMessageForm messageForm) {
        appendMessageForm(request, messageForm);
    }
}
