// Stand-in for the security layer (com.adventnet.iam.security): the rule of one request parameter,
// its name, the JSON template (JSONTemplateRule) that a JSON value must fit, and the pattern and
// length that a plain value must keep. A pattern is a regex or the name of one ("filename").
package com.adventnet.iam.security;

public class ParameterRule {

    private static final java.util.Map<String, String> NAMED_REGEX = java.util.Map.of(
            "filename", "[^\\\\/:*?\"<>|\\p{Cntrl}]+"); // No I18N

    private final String paramName;
    private String jsonTemplate;
    private String allowedValueRegex;
    private int maxLength = -1;

    public ParameterRule() {
        this(null, "String");
    }

    public ParameterRule(String paramName, String type) {
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    public void setJSONTemplate(String templateName) {
        this.jsonTemplate = templateName;
    }

    public String getJSONTemplate() {
        return jsonTemplate;
    }

    public void setAllowedValueRegex(String allowedValueRegex) {
        this.allowedValueRegex = allowedValueRegex;
    }

    public String getAllowedValueRegex() {
        return allowedValueRegex;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Refuses a value longer than the rule's length or off its pattern. */
    public void validate(String name, String value) {
        if (maxLength >= 0 && value.length() > maxLength) {
            throw new IAMSecurityException("MORE_THAN_MAX_LENGTH", name, this);
        }
        if (allowedValueRegex != null && !value.matches(NAMED_REGEX.getOrDefault(allowedValueRegex, allowedValueRegex))) {
            throw new IAMSecurityException("PATTERN_NOT_MATCHED", name, this);
        }
    }
}
