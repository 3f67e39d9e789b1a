// Stand-in for the security layer (com.adventnet.iam.security): the rule of one request parameter,
// its name, and the JSON template (JSONTemplateRule) that a JSON value must fit.
package com.adventnet.iam.security;

public class ParameterRule {

    private final String paramName;
    private String jsonTemplate;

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
}
