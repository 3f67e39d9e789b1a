/*
 * Stand-in for the reports integration client's settings form (com.calvodex.zrmeinteg.client.form): what the
 * integration with the reporting service is set up with. The reporting service is another program, not rebuilt.
 */
package com.calvodex.zrmeinteg.client.form;

/**
 * Holds settings a caller sets one by one; only the URL can be read back, and initDataSync puts it
 * into the message of the refused sync.
 */
public class ZRConfigurationDefForm {

    private boolean zrop;
    private String url;
    private String rootUserEmailID;
    private String clientID;
    private String clientSecret;
    private boolean oauth;
    private boolean resetATKey;
    private String accountsURL;
    private String templateEmailId;
    private String zrDatabaseName;
    private long fromDate;

    public void setZROP(boolean zrop) {
        this.zrop = zrop;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setRootUserEmailID(String rootUserEmailID) {
        this.rootUserEmailID = rootUserEmailID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setOauth(boolean oauth) {
        this.oauth = oauth;
    }

    public void setResetATKey(boolean resetATKey) {
        this.resetATKey = resetATKey;
    }

    public void setAccountsURL(String accountsURL) {
        this.accountsURL = accountsURL;
    }

    public void setTemplateEmailId(String templateEmailId) {
        this.templateEmailId = templateEmailId;
    }

    public void setZrDatabaseName(String zrDatabaseName) {
        this.zrDatabaseName = zrDatabaseName;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }
}
