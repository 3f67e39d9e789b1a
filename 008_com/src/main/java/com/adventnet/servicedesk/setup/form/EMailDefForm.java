/*
 * Holds the settings of an email setup form as strings, one bean property per field. Each property
 * has a getter and a setter, which the Struts ActionForm machinery can call by property name. The
 * properties cover incoming and outgoing servers, basic logins, EWS and OAuth variants, proxy
 * flags, parsing of request data from mail content, and error folder handling. Setters mostly
 * store the argument unchanged. Many of them log the new value at FINEST, but the password setters
 * never log a value. A few setters normalize input: checkbox-style flags pass through
 * convertCheckBox, the exception list loses spaces and quotes, and an empty error folder threshold
 * falls back to "10".
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

/**
 * Neither reset nor validate is overridden here, so the only defaults are the field initializers
 * below, applied once when an instance is constructed.
 */
public class EMailDefForm extends ActionForm {

    /**
     * Shared by all instances. Setters pass each value as the {0} parameter, so the logging
     * formatter builds the message text instead of the setter concatenating strings.
     */
    private static Logger logger = Logger.getLogger(EMailDefForm.class.getName());

    /**
     * Both IDs start as null and are stored exactly as received; nothing here parses them into
     * numbers.
     */
    private String incomingServerID = null;
    private String outgoingServerID = null;

    private String incomingHost = null;
    /**
     * Port, interval and retain flag have string defaults, so their getters return "110", "1" and
     * "false" even if no setter ran. A later set call overwrites the default with whatever text
     * arrives, including an empty string.
     */
    private String incomingPort = "110";

    private String userName = null;
    /**
     * Kept as plain text in the bean; setUserPwd records that it was called but never passes this
     * value to the logger.
     */
    private String userPwd = null;

    private String toEmail = null;
    private String fetchInterval = "1";
    private String retainMailOnServer = "false";
    /**
     * Its setter runs convertCheckBox, so after any set call this holds "true", "false" or the raw
     * text of a non-checkbox value, and never null.
     */
    private String disableNewRequest = null;

    private String incomingEmailType = null;
    private String addEmailSetting = null;
    private String editEmailSetting = null;
    private String mailType = null;
    /**
     * After setExceptionList runs, this never contains a space, a single quote or a double quote.
     */
    private String exceptionList = null;
    private String enableDebug = null;

    /**
     * Default "25", held as text and not checked to be numeric.
     */
    private String outgoingPort = "25";
    private String outgoingEmailType = null;
    private String outgoingHost = null;

    private String senderName = null;
    private String fromEmail = null;

    private String altOutgoingHost = null;
    /**
     * These authentication flags and the two TLS flags below are stored raw, unlike the
     * convertCheckBox fields, so their getters may return "on", "true", null or any other
     * submitted text.
     */
    private String requireAuthentication = null;
    private String isSameLogin = null;
    private String smtpUserName = null;
    private String smtpPassword = null;
    private String tlsEnabled = null;
    private String outgoingTlsEnabled = null;

    private String parseEnabled = null;
    private String titleString = null;
    private String parseDelimiter = null;
    /**
     * Default example text for the parsing feature: one ##KEY=VALUE## entry per line, separated by
     * newline characters. setSampleContent replaces the whole text, and a null argument makes the
     * getter return null.
     */
    private String sampleContent = "##OPERATION=AddRequest##\n##CATEGORY=Printer##\n##SUBCATEGORY=Tray1##\n##ITEM=Paper Jam##\n##LEVEL=Tier 1##\n##MODE=Web Form##\n##PRIORITY=High##\n##URGENCY=High##\n##IMPACT=High##\n##GROUP=Printer##\n##REQUESTER=Guest##\n##REQUESTTYPE=Incident##\n##ASSET=Printer1##\n##TECHNICIAN=administrator##\n##REQUESTTEMPLATE=Default Request##";

    /**
     * EWS fields start as empty strings rather than null, so their getters return "" when unset,
     * while fields such as incomingHost return null. Code that tests for an absent value has to
     * handle both forms.
     */
    private String incomingEwsUrl = "";
    private String incomingEwsEmailAddress = "";

    public String getIncomingEwsEmailAddress() {
		return incomingEwsEmailAddress;
	}

	public void setIncomingEwsEmailAddress(String incomingEwsEmailAddress) {
		this.incomingEwsEmailAddress = incomingEwsEmailAddress;
	}

	/**
	 * More incoming EWS fields with the same empty-string default; they are declared after the
	 * first accessor pair.
	 */
	private String incomingEwsUsername = "";
    private String incomingEwsPassword = "";

    private String outgoingEwsUrl = "";
    private String outgoingEwsUsername = "";
    private String outgoingEwsPassword = "";
    private String ewsSendersName = "";
    private String ewsReplyAddress = "";
    /**
     * Incoming and outgoing mail option selectors start as null and are stored unchanged by their
     * setters.
     */
    private String incomingMailOption = null;
    private String outgoingMailOption = null;

    /**
     * Eight proxy flags, one for each combination of direction, Java or EWS path, and basic or
     * OAuth login. They start as null, and their setters skip convertCheckBox, so "on" stays "on".
     */
    private String incJavaBasicProxyEnabled = null;
    private String incJavaOauthProxyEnabled = null;
    private String incEwsBasicProxyEnabled = null;
    private String incEwsOauthProxyEnabled = null;
    private String outJavaBasicProxyEnabled = null;
    private String outJavaOauthProxyEnabled = null;
    private String outEwsBasicProxyEnabled = null;
    private String outEwsOauthProxyEnabled = null;

    /**
     * Both auth type selectors default to the empty string, and nothing in this class limits them
     * to a fixed set of values.
     */
    private String incAuthType = "";

    private String outAuthType = "";

    /**
     * Incoming OAuth settings for the Java mail path. Port and TLS have non-empty defaults ("993"
     * and "false"); every other field in this group defaults to "".
     */
    private String incJavaOauthHost = "";
    private String incJavaOauthUsername = "";
    private String incJavaOauthEmail = "";
    private String incJavaOauthProto = "";
    private String incJavaOauthPort = "993";
    private String incJavaOauthTls = "false";
    private String incJavaOauthClientId = "";
    private String incJavaOauthClientSecret = "";
    private String incJavaOauthAuthUrl = "";
    private String incJavaOauthTokenUrl = "";
    private String incJavaOauthScope = "";

    /**
     * Incoming EWS OAuth fields, all defaulting to "". Their setters store values without logging.
     */
    private String incEwsOauthConnectUrl = "";
    private String incEwsOauthEmail = "";
    private String incEwsOauthUsername = "";
    private String incEwsOauthClientId = "";
    private String incEwsOauthClientSecret = "";
    private String incEwsOauthAuthUrl= "";
    private String incEwsOauthTokenUrl = "";
    private String incEwsOauthScope = "";

    /**
     * Outgoing Java OAuth fields. Only TLS ("true") and port ("587") have non-empty defaults, so a
     * new form reports "true" here but "false" for incJavaOauthTls.
     */
    private String outJavaOauthHost = "";
    private String outJavaOauthAltHost = "";
    private String outJavaOauthSenderName = "";
    private String outJavaOauthEmail = "";
    private String outJavaOauthUsername = "";
    private String outJavaOauthProto = "";
    private String outJavaOauthTls = "true";
    private String outJavaOauthPort = "587";
    private String outJavaOauthClientId = "";
    private String outJavaOauthClientSecret = "";
    private String outJavaOauthAuthUrl = "";
    private String outJavaOauthTokenUrl = "";
    private String outJavaOauthScope ="";

    /**
     * Outgoing EWS OAuth fields, each defaulting to "".
     */
    private String outEwsOauthConnectUrl = "";
    private String outEwsOauthUsername = "";
    private String outEwsOauthSenderName = "";
    private String outEwsOauthEmail = "";
    private String outEwsOauthClientId = "";
    private String outEwsOauthClientSecret = "";
    private String outEwsOauthAuthUrl = "";
    private String outEwsOauthTokenUrl = "";
    private String outEwsOauthScope = "";

    /**
     * Error folder settings. Option, stop flag and notification are normalized by convertCheckBox
     * in their setters, the name is stored raw, and the threshold defaults to "10".
     */
    private String errorFolderOption= null;
    private String errorFolderName = null;
    private String stopMailFetching = null;
    private String errorFolderThreshold = "10";
    private String errorNotification = null;

    /**
     * Logs the raw value at FINEST, then assigns it. The other logging setters below follow the
     * same log-then-assign order.
     */
    public void setIncomingServerID(String incomingServerID) {
        logger.log(Level.FINEST, "setting incomingServerID...{0}", incomingServerID);
        this.incomingServerID=incomingServerID;
    }

    public String getIncomingServerID() {
        return this.incomingServerID;
    }

    public void setOutgoingServerID(String outgoingServerID) {
        logger.log(Level.FINEST, "setting outgoingServerID...{0}", outgoingServerID);
        this.outgoingServerID=outgoingServerID;
    }

    public String getOutgoingServerID() {
        return this.outgoingServerID;
    }

    public void setIncomingHost(String incomingHost) {
        logger.log(Level.FINEST, "setting incomingHost...{0}", incomingHost);
        this.incomingHost=incomingHost;
    }

    public String getIncomingHost() {
        return this.incomingHost;
    }

    public void setOutgoingHost(String outgoingHost) {
        logger.log(Level.FINEST, "setting outgoingHost...{0}", outgoingHost);
        this.outgoingHost=outgoingHost;
    }

    public String getOutgoingHost() {
        return this.outgoingHost;
    }

    public void setUserName(String userName) {
        logger.log(Level.FINEST, "setting userName...{0}", userName);
        this.userName=userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setSenderName(String senderName) {
        logger.log(Level.FINEST, "setting senderName...{0}", senderName);
        this.senderName=senderName;
    }

    public String getSenderName() {
        return this.senderName;
    }

    /**
     * The log call passes no parameter, so the password text never reaches the log output.
     */
    public void setUserPwd(String userPwd) {
        logger.log(Level.FINEST, "setting userPwd...");
        this.userPwd=userPwd;
    }

    public String getUserPwd() {
        return this.userPwd;
    }

    public void setFromEmail(String fromEmail) {
        logger.log(Level.FINEST, "setting fromEmail...{0}", fromEmail);
        this.fromEmail=fromEmail;
    }

    public String getFromEmail() {
        return this.fromEmail;
    }

    public void setToEmail(String toEmail) {
        logger.log(Level.FINEST, "setting toEmail...{0}", toEmail);
        this.toEmail=toEmail;
    }

    public String getToEmail() {
        return this.toEmail;
    }

    public void setFetchInterval(String fetchInterval) {
        logger.log(Level.FINEST, "setting fetchInterval...{0}", fetchInterval);
        this.fetchInterval=fetchInterval;
    }

    /**
     * Returns text such as the default "1"; this class never converts it to a number.
     */
    public String getFetchInterval() {
        return this.fetchInterval;
    }

    public void setRetainMailOnServer(String retainMailOnServer) {
        logger.log(Level.FINEST, "setting retainMailOnServer...{0}", retainMailOnServer);
        this.retainMailOnServer=retainMailOnServer;
    }

    public String getRetainMailOnServer() {
        return this.retainMailOnServer;
    }

    /**
     * Logs at INFO rather than FINEST, and logs the raw argument. The log may therefore show "on"
     * or null while the field receives the converted "true" or "false".
     */
    public void setDisableNewRequest(String disableNewRequest) {
        logger.log(Level.INFO, "setting disableNewRequest...{0}", disableNewRequest);
        this.disableNewRequest=convertCheckBox(disableNewRequest);
    }

    public String getDisableNewRequest() {
        return this.disableNewRequest;
    }

    public void setIncomingEmailType(String incomingEmailType) {
        logger.log(Level.FINEST, "setting incomingEmailType...{0}", incomingEmailType);
        this.incomingEmailType=incomingEmailType;
    }

    public String getIncomingEmailType() {
        return this.incomingEmailType;
    }

    public void setIncomingPort(String incomingPort) {
        logger.log(Level.FINEST, "setting incomingPort...{0}", incomingPort);
        this.incomingPort=incomingPort;
    }

    public String getIncomingPort() {
        return this.incomingPort;
    }

    public void setOutgoingPort(String outgoingPort) {
        logger.log(Level.FINEST, "setting outgoingPort...{0}", outgoingPort);
        this.outgoingPort=outgoingPort;
    }

    public String getOutgoingPort() {
        return this.outgoingPort;
    }

    public void setOutgoingEmailType(String outgoingEmailType) {
        logger.log(Level.FINEST, "setting outgoingEmailType...{0}", outgoingEmailType);
        this.outgoingEmailType=outgoingEmailType;
    }

    public String getOutgoingEmailType() {
        return this.outgoingEmailType;
    }

    public void setAltOutgoingHost(String altOutgoingHost) {
        logger.log(Level.FINEST, "setting altOutgoingHost...{0}", altOutgoingHost);
        this.altOutgoingHost=altOutgoingHost;
    }

    public String getAltOutgoingHost() {
        return this.altOutgoingHost;
    }

    public void setAddEmailSetting(String addEmailSetting) {
        logger.log(Level.FINEST, "setting addEmailSetting...{0}", addEmailSetting);
        this.addEmailSetting=addEmailSetting;
    }

    public String getAddEmailSetting() {
        return this.addEmailSetting;
    }

    public void setEditEmailSetting(String editEmailSetting) {
        logger.log(Level.FINEST, "setting editEmailSetting...{0}", editEmailSetting);
        this.editEmailSetting=editEmailSetting;
    }

    public String getEditEmailSetting() {
        return this.editEmailSetting;
    }

    public void setMailType(String mailType) {
        logger.log(Level.FINEST, "setting mailType...{0}", mailType);
        this.mailType= mailType;
    }

    public String getMailType() {
        return this.mailType;
    }
    /**
     * Stored without convertCheckBox, so getRequireAuthentication returns the text exactly as
     * submitted, for example "on" rather than "true".
     */
    public void setRequireAuthentication(String requireAuthenticationArg) {
        logger.log(Level.FINEST, "setting requireAuthentication...{0}", requireAuthenticationArg);
        this.requireAuthentication= requireAuthenticationArg;
    }

    public String getRequireAuthentication() {
        return this.requireAuthentication;
    }

    /**
     * Also stored raw, so null, "on" and "true" can all appear depending on what was submitted.
     */
    public void setIsSameLogin(String isSameLoginArg) {
        logger.log(Level.FINEST, "setting isSameLogin...{0}", isSameLoginArg);
        this.isSameLogin= isSameLoginArg;
    }

    public String getIsSameLogin() {
        return this.isSameLogin;
    }
     /**
      * Logs the SMTP user name at FINEST, while the paired setSmtpPassword below never calls the
      * logger.
      */
     public void setSmtpUserName(String smtpUserNameArg) {
        logger.log(Level.FINEST, "setting SMTP userName...{0}", smtpUserNameArg);
        this.smtpUserName= smtpUserNameArg;
    }

    public String getSmtpUserName() {
        return this.smtpUserName;
    }
    /**
     * Unlike the other credential setters, this one makes no logger call at all.
     */
    public void setSmtpPassword(String smtpPasswordArg) {
        this.smtpPassword= smtpPasswordArg;
    }

    public String getSmtpPassword() {
        return this.smtpPassword;
    }

    public String getParseEnabled() {
        return parseEnabled;
    }

    /**
     * The parse settings setters store their argument unchanged and write nothing to the log.
     */
    public void setParseEnabled(String str){
        this.parseEnabled = str;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String str){
        this.titleString = str;
    }

    public String getParseDelimiter() {
        return parseDelimiter;
    }

    public void setParseDelimiter(String str){
        this.parseDelimiter = str;
    }

    public String getSampleContent() {
        return sampleContent;
    }

    /**
     * Replaces the built-in sample text entirely; it does not merge with the default.
     */
    public void setSampleContent(String str){
        this.sampleContent = str;
    }

    public String getTlsEnabled() {
        return this.tlsEnabled;
    }

    /**
     * TLS flags are stored as received and do not pass through convertCheckBox.
     */
    public void setTlsEnabled(String str) {
        this.tlsEnabled = str;
    }

    public String getOutgoingTlsEnabled() {
        return this.outgoingTlsEnabled;
    }

    public void setOutgoingTlsEnabled(String str) {
        this.outgoingTlsEnabled = str;
    }


    /**
     * Logged at INFO with the value before cleanup, so the log shows quotes and spaces that the
     * stored field will not contain.
     */
    public void setExceptionList(String exceptionList) {
        logger.log(Level.INFO, "setting exceptionList...{0}", exceptionList);
        // The character class removes each space, single quote and double quote anywhere in the
        // string. For example, "foo, 'bar'" becomes "foo,bar". Tabs and other whitespace are kept.
        // The argument must be non-null because replaceAll is called on it directly.
        exceptionList = exceptionList.replaceAll("[ '\"]","");
        this.exceptionList=exceptionList;
    }
    public String getExceptionList() {
        return this.exceptionList;
    }


    /**
     * Converted like the other checkbox fields: "ON" is stored as "true", null as "false", and
     * "true" stays "true".
     */
    public void setEnableDebug(String enableDebug) {
        logger.log(Level.FINEST, "setting enableDebug...{0}", enableDebug);
        this.enableDebug=convertCheckBox(enableDebug);
    }
    /**
     * This is the only getter that logs; it writes the current value at FINEST on every read.
     */
    public String getEnableDebug() {
        logger.log(Level.FINEST, "getting enableDebug...{0}", enableDebug);
        return this.enableDebug;
    }
    /**
     * Stores the URL unchanged; no format check is applied.
     */
    public void setIncomingEwsUrl(String url) {
        logger.log(Level.FINEST, "setting incomingEWSurl...{0}", url);
        this.incomingEwsUrl = url;
    }

    public String getIncomingEwsUrl() {
        return this.incomingEwsUrl;
    }

    public void setIncomingEwsUsername(String username) {
        logger.log(Level.FINEST, "setting incomingEWSUsername...{0}", username);
        this.incomingEwsUsername = username;
    }

    public String getIncomingEwsUsername() {
        return this.incomingEwsUsername;
    }

    /**
     * Logs only that the password was set, never its value. setOutgoingEwsPassword below does the
     * same.
     */
    public void setIncomingEwsPassword(String pwd) {
        logger.log(Level.FINEST, "setting incomingEWSPassword...");
        this.incomingEwsPassword = pwd;
    }

    public String getIncomingEwsPassword() {
        return this.incomingEwsPassword;
    }

    public void setOutgoingEwsUrl(String url) {
        logger.log(Level.FINEST, "setting outgoingEWSurl...{0}", url);
        this.outgoingEwsUrl = url;
    }

    public String getOutgoingEwsUrl() {
        return this.outgoingEwsUrl;
    }

    public void setOutgoingEwsUsername(String username) {
        logger.log(Level.FINEST, "setting outgoingEWSUsername...{0}", username);
        this.outgoingEwsUsername = username;
    }

    public String getOutgoingEwsUsername() {
        return this.outgoingEwsUsername;
    }
    public void setOutgoingEwsPassword(String pwd) {
        logger.log(Level.FINEST, "setting OutgoingEWSPassword...");
        this.outgoingEwsPassword = pwd;
    }

    public String getOutgoingEwsPassword() {
        return this.outgoingEwsPassword;
    }
    public String getEwsSendersName() {
        return this.ewsSendersName;
    }

    /**
     * Logged under an outgoing EWS label and stored unchanged; the default is "".
     */
    public void setEwsSendersName(String name) {
        logger.log(Level.FINEST, "setting OutgoingEWS sendersname...{0}", name);
        this.ewsSendersName = name;
    }
    public String getEwsReplyAddress() {
        return this.ewsReplyAddress;
    }

    public void setEwsReplyAddress(String address) {
        logger.log(Level.FINEST, "setting OutgoingEWS replyaddress...{0}", address);
        this.ewsReplyAddress = address;
    }

    public String getIncomingMailOption() {
        return incomingMailOption;
    }

    public void setIncomingMailOption(String incomingMailoption) {
        logger.log(Level.FINEST, "setting incoming mailoption...{0}", incomingMailoption);
        this.incomingMailOption = incomingMailoption;
    }

    public String getOutgoingMailOption() {
        return this.outgoingMailOption;
    }

    public void setOutgoingMailOption(String outgoingMailoption) {
        logger.log(Level.FINEST, "setting outgoing mailoption...{0}", outgoingMailoption);
        this.outgoingMailOption = outgoingMailoption;
    }

    public String getIncJavaOauthClientId() {
        return this.incJavaOauthClientId;
    }

    /**
     * From here on, the OAuth, proxy and auth type setters store the argument unchanged and,
     * unlike the earlier basic and EWS setters, write nothing to the log. This includes the client
     * secrets.
     */
    public void setIncJavaOauthClientId(String incJavaOauthClientId){
        this.incJavaOauthClientId = incJavaOauthClientId;
    }

    public String getIncJavaOauthClientSecret() {
        return this.incJavaOauthClientSecret;
    }

    public void setIncJavaOauthClientSecret(String incJavaOauthClientSecret){
        this.incJavaOauthClientSecret = incJavaOauthClientSecret;
    }

    public String getIncJavaOauthAuthUrl() {
        return this.incJavaOauthAuthUrl;
    }

    public void setIncJavaOauthAuthUrl(String incJavaOauthAuthUrl){
        this.incJavaOauthAuthUrl = incJavaOauthAuthUrl;
    }

    public String getIncJavaOauthTokenUrl() {
        return this.incJavaOauthTokenUrl;
    }

    public void setIncJavaOauthTokenUrl(String incJavaOauthTokenUrl){
        this.incJavaOauthTokenUrl = incJavaOauthTokenUrl;
    }

    public String getIncJavaOauthScope() {
        return this.incJavaOauthScope;
    }

    public void setIncJavaOauthScope(String incJavaOauthScope){
        this.incJavaOauthScope = incJavaOauthScope;
    }

    public String getIncJavaOauthHost() {
        return this.incJavaOauthHost;
    }

    public void setIncJavaOauthHost(String incJavaOauthHost){
        this.incJavaOauthHost = incJavaOauthHost;
    }

    public String getIncJavaOauthUsername() {
        return this.incJavaOauthUsername;
    }

    public void setIncJavaOauthUsername(String incJavaOauthUsername){
        this.incJavaOauthUsername = incJavaOauthUsername;
    }

    public String getIncJavaOauthEmail() {
        return this.incJavaOauthEmail;
    }

    public void setIncJavaOauthEmail(String incJavaOauthEmail){
        this.incJavaOauthEmail = incJavaOauthEmail;
    }


    public String getIncJavaOauthProto() {
        return this.incJavaOauthProto;
    }

    public void setIncJavaOauthProto(String incJavaOauthProto){
        this.incJavaOauthProto = incJavaOauthProto;
    }

    public String getIncJavaOauthPort() {
        return this.incJavaOauthPort;
    }

    /**
     * Any text is accepted. An empty string replaces the "993" default instead of falling back to
     * it, which differs from setErrorFolderThreshold.
     */
    public void setIncJavaOauthPort(String incJavaOauthPort){
        this.incJavaOauthPort = incJavaOauthPort;
    }

    public String getIncEwsOauthConnectUrl() {
        return this.incEwsOauthConnectUrl;
    }

    public void setIncEwsOauthConnectUrl(String incEwsOauthConnectUrl){
        this.incEwsOauthConnectUrl = incEwsOauthConnectUrl;
    }


    public String getIncEwsOauthEmail() {
        return this.incEwsOauthEmail;
    }

    public void setIncEwsOauthEmail(String incEwsOauthEmail){
        this.incEwsOauthEmail = incEwsOauthEmail;
    }


    public String getIncEwsOauthUsername() {
        return this.incEwsOauthUsername;
    }

    public void setIncEwsOauthUsername(String incEwsOauthUsername){
        this.incEwsOauthUsername = incEwsOauthUsername;
    }

    public String getIncEwsOauthClientId() {
        return this.incEwsOauthClientId;
    }

    public void setIncEwsOauthClientId(String incEwsOauthClientId){
        this.incEwsOauthClientId = incEwsOauthClientId;
    }

    public String getIncEwsOauthClientSecret() {
        return this.incEwsOauthClientSecret;
    }

    public void setIncEwsOauthClientSecret(String incEwsOauthClientSecret){
        this.incEwsOauthClientSecret = incEwsOauthClientSecret;
    }

    public String getIncEwsOauthAuthUrl() {
        return this.incEwsOauthAuthUrl;
    }

    public void setIncEwsOauthAuthUrl(String incEwsOauthAuthUrl){
        this.incEwsOauthAuthUrl = incEwsOauthAuthUrl;
    }

    public String getIncEwsOauthTokenUrl() {
        return this.incEwsOauthTokenUrl;
    }

    public void setIncEwsOauthTokenUrl(String incEwsOauthTokenUrl){
        this.incEwsOauthTokenUrl = incEwsOauthTokenUrl;
    }

    public String getIncEwsOauthScope() {
        return this.incEwsOauthScope;
    }

    public void setIncEwsOauthScope(String incEwsOauthScope){
        this.incEwsOauthScope = incEwsOauthScope;
    }

    public String getOutJavaOauthHost() {
        return this.outJavaOauthHost;
    }

    public void setOutJavaOauthHost(String outJavaOauthHost){
        this.outJavaOauthHost = outJavaOauthHost;
    }

    public String getOutJavaOauthEmail() {
        return this.outJavaOauthEmail;
    }

    public void setOutJavaOauthEmail(String outJavaOauthEmail){
        this.outJavaOauthEmail = outJavaOauthEmail;
    }

    public String getOutJavaOauthProto() {
        return this.outJavaOauthProto;
    }

    public void setOutJavaOauthProto(String outJavaOauthProto){
        this.outJavaOauthProto = outJavaOauthProto;
    }

    public String getOutJavaOauthTls() {
        return this.outJavaOauthTls;
    }

    /**
     * Any text is stored, so "on", "true" or "" can all appear here. The default "true" is
     * replaced only when this setter runs.
     */
    public void setOutJavaOauthTls(String outJavaOauthTls){
        this.outJavaOauthTls = outJavaOauthTls;
    }

    public String getOutJavaOauthPort() {
        return this.outJavaOauthPort;
    }

    /**
     * Like the incoming OAuth port, "" replaces the "587" default rather than restoring it.
     */
    public void setOutJavaOauthPort(String outJavaOauthPort){
        this.outJavaOauthPort = outJavaOauthPort;
    }

    public String getOutJavaOauthClientId() {
        return this.outJavaOauthClientId;
    }

    public void setOutJavaOauthClientId(String outJavaOauthClientId){
        this.outJavaOauthClientId = outJavaOauthClientId;
    }

    public String getOutJavaOauthClientSecret() {
        return this.outJavaOauthClientSecret;
    }

    public void setOutJavaOauthClientSecret(String outJavaOauthClientSecret){
        this.outJavaOauthClientSecret = outJavaOauthClientSecret;
    }

    public String getOutJavaOauthAuthUrl() {
        return this.outJavaOauthAuthUrl;
    }

    public void setOutJavaOauthAuthUrl(String outJavaOauthAuthUrl){
        this.outJavaOauthAuthUrl = outJavaOauthAuthUrl;
    }

    public String getOutJavaOauthTokenUrl() {
        return this.outJavaOauthTokenUrl;
    }

    public void setOutJavaOauthTokenUrl(String outJavaOauthTokenUrl){
        this.outJavaOauthTokenUrl = outJavaOauthTokenUrl;
    }

    public String getOutJavaOauthScope() {
        return this.outJavaOauthScope;
    }

    public void setOutJavaOauthScope(String outJavaOauthScope){
        this.outJavaOauthScope = outJavaOauthScope;
    }

    public String getOutEwsOauthConnectUrl() {
        return this.outEwsOauthConnectUrl;
    }

    public void setOutEwsOauthConnectUrl(String outEwsOauthConnectUrl){
        this.outEwsOauthConnectUrl = outEwsOauthConnectUrl;
    }

    public String getOutEwsOauthUsername() {
        return this.outEwsOauthUsername;
    }

    public void setOutEwsOauthUsername(String outEwsOauthUsername){
        this.outEwsOauthUsername = outEwsOauthUsername;
    }

    public String getOutEwsOauthEmail() {
        return this.outEwsOauthEmail;
    }

    public void setOutEwsOauthEmail(String outEwsOauthEmail){
        this.outEwsOauthEmail = outEwsOauthEmail;
    }

    public String getOutEwsOauthClientId() {
        return this.outEwsOauthClientId;
    }

    public void setOutEwsOauthClientId(String outEwsOauthClientId){
        this.outEwsOauthClientId = outEwsOauthClientId;
    }

    public String getOutEwsOauthClientSecret() {
        return this.outEwsOauthClientSecret;
    }

    public void setOutEwsOauthClientSecret(String outEwsOauthClientSecret){
        this.outEwsOauthClientSecret = outEwsOauthClientSecret;
    }

    public String getOutEwsOauthAuthUrl() {
        return this.outEwsOauthAuthUrl;
    }

    public void setOutEwsOauthAuthUrl(String outEwsOauthAuthUrl){
        this.outEwsOauthAuthUrl = outEwsOauthAuthUrl;
    }

    public String getOutEwsOauthTokenUrl() {
        return this.outEwsOauthTokenUrl;
    }

    public void setOutEwsOauthTokenUrl(String outEwsOauthTokenUrl){
        this.outEwsOauthTokenUrl = outEwsOauthTokenUrl;
    }

    public String getOutEwsOauthScope() {
        return this.outEwsOauthScope;
    }

    public void setOutEwsOauthScope(String outEwsOauthScope){
        this.outEwsOauthScope = outEwsOauthScope;
    }

    public String getIncJavaOauthTls() {
        return this.incJavaOauthTls;
    }

    public void setIncJavaOauthTls(String incJavaOauthTls){
        this.incJavaOauthTls = incJavaOauthTls;
    }

    public String getOutJavaOauthAltHost() {
        return this.outJavaOauthAltHost;
    }

    public void setOutJavaOauthAltHost(String outJavaOauthAltHost){
        this.outJavaOauthAltHost = outJavaOauthAltHost;
    }

    public String getOutJavaOauthSenderName() {
        return this.outJavaOauthSenderName;
    }

    public void setOutJavaOauthSenderName(String outJavaOauthSenderName){
        this.outJavaOauthSenderName = outJavaOauthSenderName;
    }

    public String getOutJavaOauthUsername() {
        return this.outJavaOauthUsername;
    }

    public void setOutJavaOauthUsername(String outJavaOauthUsername){
        this.outJavaOauthUsername = outJavaOauthUsername;
    }

    public String getOutEwsOauthSenderName() {
        return this.outEwsOauthSenderName;
    }

    public void setOutEwsOauthSenderName(String outEwsOauthSenderName){
        this.outEwsOauthSenderName = outEwsOauthSenderName;
    }

    public String getIncAuthType() {
        return this.incAuthType;
    }

    /**
     * No check against a list of auth types; the empty default remains until a value is set.
     */
    public void setIncAuthType(String incAuthType){
        this.incAuthType = incAuthType;
    }

    public String getOutAuthType() {
        return this.outAuthType;
    }

    public void setOutAuthType(String outAuthType){
        this.outAuthType = outAuthType;
    }

    public String getIncJavaBasicProxyEnabled() {
        return this.incJavaBasicProxyEnabled;
    }

    /**
     * Proxy flags bypass convertCheckBox, so "on" is returned as "on" and null as null.
     */
    public void setIncJavaBasicProxyEnabled(String incJavaBasicProxyEnabled){
        this.incJavaBasicProxyEnabled = incJavaBasicProxyEnabled;
    }

    public String getIncJavaOauthProxyEnabled() {
        return this.incJavaOauthProxyEnabled;
    }

    public void setIncJavaOauthProxyEnabled(String incJavaOauthProxyEnabled){
        this.incJavaOauthProxyEnabled = incJavaOauthProxyEnabled;
    }

    public String getIncEwsBasicProxyEnabled() {
        return this.incEwsBasicProxyEnabled;
    }

    public void setIncEwsBasicProxyEnabled(String incEwsBasicProxyEnabled){
        this.incEwsBasicProxyEnabled = incEwsBasicProxyEnabled;
    }

    public String getIncEwsOauthProxyEnabled() {
        return this.incEwsOauthProxyEnabled;
    }

    public void setIncEwsOauthProxyEnabled(String incEwsOauthProxyEnabled){
        this.incEwsOauthProxyEnabled = incEwsOauthProxyEnabled;
    }

    public String getOutJavaBasicProxyEnabled() {
        return this.outJavaBasicProxyEnabled;
    }

    public void setOutJavaBasicProxyEnabled(String outJavaBasicProxyEnabled){
        this.outJavaBasicProxyEnabled = outJavaBasicProxyEnabled;
    }

    public String getOutJavaOauthProxyEnabled() {
        return this.outJavaOauthProxyEnabled;
    }

    public void setOutJavaOauthProxyEnabled(String outJavaOauthProxyEnabled){
        this.outJavaOauthProxyEnabled = outJavaOauthProxyEnabled;
    }

    public String getOutEwsBasicProxyEnabled() {
        return this.outEwsBasicProxyEnabled;
    }

    public void setOutEwsBasicProxyEnabled(String outEwsBasicProxyEnabled){
        this.outEwsBasicProxyEnabled = outEwsBasicProxyEnabled;
    }

    public String getOutEwsOauthProxyEnabled() {
        return this.outEwsOauthProxyEnabled;
    }

    public void setOutEwsOauthProxyEnabled(String outEwsOauthProxyEnabled){
        this.outEwsOauthProxyEnabled = outEwsOauthProxyEnabled;
    }

    public String getErrorFolderOption() {
        return errorFolderOption;
    }

    /**
     * Normalized, so the getter never returns null after a set call; for example, null becomes
     * "false".
     */
    public void setErrorFolderOption(String errorFolderOption) {
        this.errorFolderOption = convertCheckBox(errorFolderOption);
    }

    public String getErrorFolderName() {
        return errorFolderName;
    }

    /**
     * The folder name is stored raw; null and "" are kept as given.
     */
    public void setErrorFolderName(String errorFolderName) {
        this.errorFolderName = errorFolderName;
    }

    public String getStopMailFetching() {
        return stopMailFetching;
    }

    /**
     * Same normalization as the error folder option: "Off" in any letter case becomes "false".
     */
    public void setStopMailFetching(String stopMailFetching) {
        this.stopMailFetching = convertCheckBox(stopMailFetching);
    }

    public String getErrorFolderThreshold() {
        return errorFolderThreshold;
    }

    public void setErrorFolderThreshold(String errorFolderThreshold) {
        // Only the exact empty string falls back to "10". Null is stored as null, and whitespace
        // such as " " is kept. For example, "" gives "10" and "25" gives "25".
        this.errorFolderThreshold = "".equals(errorFolderThreshold)?"10":errorFolderThreshold ;
    }

    public String getErrorNotification() {
        return errorNotification;
    }

    /**
     * Same convertCheckBox normalization as the other error folder flags.
     */
    public void setErrorNotification(String errorNotification) {
        this.errorNotification = convertCheckBox(errorNotification);
    }

    // Maps checkbox values: "on" -> "true", "off" or null -> "false", anything else unchanged
    private String convertCheckBox(String checkbox){
        // The comparison ignores case, so "On" and "ON" also map to "true". Calling
        // equalsIgnoreCase on the literal means a null argument does not throw here.
        if("on".equalsIgnoreCase(checkbox)){
            return "true";
        } else if("off".equalsIgnoreCase(checkbox)|| checkbox == null){
            return "false";
        } else {
            // Other text passes through unchanged, so "true" stays "true", and values such as
            // "yes" or "1" are stored as given.
            return checkbox;
        }
    }


}
