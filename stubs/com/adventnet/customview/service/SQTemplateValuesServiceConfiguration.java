/*
 * Stand-in for the maker's custom view framework (com.adventnet.customview.service): the values of a
 * view's select query templates: a criteria value ${NAME} of the query is run as the value the map
 * holds for NAME (CustomViewManager fills them in).
 */
package com.adventnet.customview.service;

import com.adventnet.ds.query.Criteria;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQTemplateValuesServiceConfiguration implements ServiceConfiguration {

    private static final Pattern TEMPLATE = Pattern.compile("\\$\\{(\\w+)\\}");

    private final Map templateValues;

    public SQTemplateValuesServiceConfiguration(Map templateValues) {
        this.templateValues = templateValues;
    }

    @Override
    public String getServiceName() {
        return "SQTemplateValues";
    }

    /** Fills the templates of the criteria's values in place. */
    public void fill(Criteria criteria) {
        if (criteria == null) {
            return;
        }
        if (criteria.getColumn() == null) {
            fill(criteria.getLeftCriteria());
            fill(criteria.getRightCriteria());
            return;
        }
        if (criteria.getValue() instanceof String) {
            Matcher m = TEMPLATE.matcher((String) criteria.getValue());
            if (m.matches() && templateValues.containsKey(m.group(1))) {
                criteria.setValue(templateValues.get(m.group(1)));
            }
        }
    }
}
