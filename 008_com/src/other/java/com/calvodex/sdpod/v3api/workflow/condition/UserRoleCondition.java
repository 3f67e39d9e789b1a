/*
 * Checks the logged-in user of a workflow run against a list of role names. The check is delegated
 * to ServiceDeskUtil.isUserContainsRole, which also receives the shouldHaveAll flag.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.List;

public class UserRoleCondition implements WorkFlowCondition {

    protected List<String> userRoles = new ArrayList<>();
    protected boolean shouldHaveAll = false;

    public UserRoleCondition(List<String> userRoles, boolean shouldHaveAll) {
        // The caller's list reference replaces the empty default, so it is not copied here.
        this.userRoles = userRoles;
        this.shouldHaveAll = shouldHaveAll;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {

        // The list is turned into an array on every evaluation, so changes made to it later are
        // still seen.
        return ServiceDeskUtil.getInstance().isUserContainsRole(userRoles.toArray(new String[]{}), workFlowExecutionIO.loginUserID, shouldHaveAll);
    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<String> getUserRoles() {
        return userRoles;
    }

    public boolean isShouldHaveAll() {
        return shouldHaveAll;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
