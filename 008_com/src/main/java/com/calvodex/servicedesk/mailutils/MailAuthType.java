package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server account signs in: with its user name and password (BASIC) or with an OAuth token
 * (OAUTH). The mail server rows keep it as AUTHTYPEID (1 and 2); the settings page sends its name.
 */
public enum MailAuthType {

    BASIC(1L), OAUTH(2L);

    private final Long id;

    MailAuthType(Long id) {
        this.id = id;
    }

    /** The type that the page's value names (basic or oauth, in any case), or whose id it is. */
    public static MailAuthType fromValue(String value) {
        for (MailAuthType type : values()) {
            if (type.name().equalsIgnoreCase(value.trim()) || type.id.toString().equals(value.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown mail authentication type: " + value);
    }

    public static Long getId(MailAuthType type) {
        return type.id;
    }

    public static Long basicId() {
        return BASIC.id;
    }

    public static Long oauthId() {
        return OAUTH.id;
    }
}
