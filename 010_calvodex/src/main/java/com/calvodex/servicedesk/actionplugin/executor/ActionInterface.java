package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/** A class that an external action of type "execute class" runs; it answers with the action's result. */
public interface ActionInterface {

    JSONObject execute(ExternalActionExecutorData executorData) throws Exception;
}
