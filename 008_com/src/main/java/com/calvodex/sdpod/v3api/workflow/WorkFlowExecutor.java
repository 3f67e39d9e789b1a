/*
 * Declares authorization, pre-DB and post-DB workflow phases, each may throw any Exception.
 */
package com.calvodex.sdpod.v3api.workflow;

public interface WorkFlowExecutor {
    void executeAuthorizationFlows() throws Exception;

    void executePreDBFlows() throws Exception;
    
    void executePostDBFlows() throws Exception;
}
