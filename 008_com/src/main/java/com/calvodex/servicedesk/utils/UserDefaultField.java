package com.calvodex.servicedesk.utils;

/** The default fields of a user's v3 API input (UserImportUtil), by the names the user entity takes them under. */
public enum UserDefaultField {
    LOGIN_NAME("login_name"),
    DISPLAY_NAME("name"),
    PASSWORD("password"),
    DOMAIN("domain"),
    DEPARTMENT("department"),
    SITE("site"),
    ACCOUNT("account");

    private final String fieldName;

    UserDefaultField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }
}
