package com.calvodex.servicedesk.mailutils;

import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A request made from a mail, which no file of the tree held: written from its caller (MailAPI). The mail's email
 * commands are "field=value" pairs, each between the command markers (EmailCommandConfig's subject marker), which
 * set the request's fields; the reason a request of the MSP edition got its account is kept for the request's add,
 * on the thread that processes the mail.
 */
public class RequestMailUtil {

    private static final RequestMailUtil INSTANCE = new RequestMailUtil();

    private static final ThreadLocal<JSONObject> REQUEST_ACCOUNT_REASON = new ThreadLocal<>();

    public static RequestMailUtil getInstance() {
        return INSTANCE;
    }

    public void setRequestAccountReason(JSONObject reason) {
        REQUEST_ACCOUNT_REASON.set(reason);
    }

    public JSONObject getRequestAccountReason() {
        return REQUEST_ACCOUNT_REASON.get();
    }

    /** The email commands of the mail's text put on the request's bean (by the field each names). */
    public void getEntityBeanObjectForWorkOrder(String mailContent, WorkOrder bean, Long userId) throws Exception {
        if (mailContent == null) {
            return;
        }
        String marker = Pattern.quote(EmailCommandConfig.getEmailCommandConfig().getEmailCommandSubjectId());
        Matcher command = Pattern.compile(marker + "\\s*([\\w.]+)\\s*=\\s*(.*?)\\s*" + marker).matcher(mailContent);
        while (command.find()) {
            bean.put(command.group(1).toLowerCase(), command.group(2));
        }
    }
}
