package com.calvodex.servicedesk.sdpai.builder;

/**
 * What a query to an AI module is given (ZiaOperationHandler.queryData): the action asked (e.g. "parser") and the
 * text it reads. Its setters return it.
 */
public class QueryParameter {

    private String actionName;
    private String queryString;

    public String getActionName() {
        return actionName;
    }

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getQueryString() {
        return queryString;
    }

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }
}
