/*
 * Stand-in for the incoming mail core's mail (the mail fetcher, a host that reads the mail servers, is not rebuilt):
 * one fetched mail as MailAPI reads and changes it, its headers, contents, attachments and what its processing
 * found, with only the members that the product's files use.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.sdpai.utils.ParserBean;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class IncomingMail {

    /** The modules whose mails may carry email commands (in the subject). */
    public static final List<String> EMAILCOMMAND_SUPPORTED_MODULES = Arrays.asList("request");

    public String module;
    public Long entityId;
    public Object moduleBean;
    public Long userId;
    public String subject;
    public String htmlContent;
    public String plainTextContent;
    public boolean hasHtml;
    public String parsingMethod = "";
    public String parentModuleForApproval;
    public HashMap approvalMap;
    public boolean isApproverReply;
    public boolean isApprovalViaZiaEnabled;
    public boolean isApprovalViaPlatformAIEnabled;
    public boolean isMailFromBCCRecipient;
    public boolean isBouncedMail;
    public Long notificationIdForReplyId;
    public DataObject notificationDO;
    public boolean canCheckInReplyToForConversation = true;
    public boolean canCheckReferencesAgainstNotification = true;
    public boolean canSendInlineStrippedNotification;
    public HashMap<String, Object> avScanDetails = new HashMap<>();
    public HashMap<String, BufferedInputStream> attachmentMap = new HashMap<>();
    public ArrayList<String> attachmentList = new ArrayList<>();
    public ArrayList<Long> attachmentIdList = new ArrayList<>();
    public HashMap<String, String> attachmentFileNameVsOriginalFileName = new HashMap<>();
    public HashMap<String, HashMap<String, String>> strippedAttachmentMap = new HashMap<>();
    public HashMap<String, JSONObject> strippedInlineImages = new HashMap<>();
    public LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<>();
    public LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<>();

    private final HashMap<String, String> headers = new HashMap<>();
    private final HashMap<String, String> contentTypes = new HashMap<>();
    private JSONObject emailCommands;
    private ParserBean parserBean;

    /** The mail's header of that name (as the server gave it), e.g. "From", "Message-ID". */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public HashMap<String, String> getAllHeaders() {
        return headers;
    }

    public String getFromAddress() {
        return headers.get("From");
    }

    public String getMessageId() {
        return headers.get("Message-ID");
    }

    public String getInReplyTo() {
        return headers.get("In-Reply-To");
    }

    public String getReferencesHeader() {
        return headers.get("References");
    }

    public String getContentTypeForAttachment(String fileName) {
        return contentTypes.get(fileName);
    }

    public void putFileNameAndContentType(String fileName, String contentType) {
        contentTypes.put(fileName, contentType);
    }

    /** An attachment taken off the mail: why (the message) by its name, with its size. */
    public void putInStrippedAttachmentMap(String message, String fileName, String size) {
        HashMap<String, String> details = new HashMap<>();
        details.put("message", message);
        details.put("size", size);
        strippedAttachmentMap.put(fileName, details);
    }

    public HashMap<String, HashMap<String, String>> getStrippedAttachmentMap() {
        return strippedAttachmentMap;
    }

    public void setEmailCommands(JSONObject emailCommands) {
        this.emailCommands = emailCommands;
    }

    public JSONObject getEmailCommands() {
        return emailCommands;
    }

    public void setParserBean(ParserBean parserBean) {
        this.parserBean = parserBean;
    }

    public ParserBean getParserBean() {
        return parserBean;
    }

    /** The mail in a line for a log: its sender, subject and message id. */
    public String getBasicDetails() {
        return "From: " + getFromAddress() + ", Subject: " + subject + ", Message-ID: " + getMessageId();
    }
}
