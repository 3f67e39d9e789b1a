/*
 * Decides whether the logged-in user passes a workflow step by role. It first turns the configured
 * role IDs into role names and asks ServiceDeskUtil whether the user holds them. If that fails, it
 * checks whether the user is among the users that each org role maps to for the current entity.
 * Success on either path makes evaluate return true, and the result is false only when both come
 * up short.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserRoleCondition implements WorkFlowCondition {

    private static final WFLogger WF_LOGGER= WFLogger.getLogger(UserRoleCondition.class.getSimpleName());


    protected List<Long> userRoles= new ArrayList<>();
    protected List<Long> orgRoles= new ArrayList<>();
    protected boolean shouldHaveAll=false;


    /**
     * shouldHaveAll is passed straight to isUserContainsRole as its last argument alongside the
     * resolved role names.
     */
    public UserRoleCondition(List<Long> userRoles, boolean shouldHaveAll) {
        this.userRoles = userRoles;
        this.orgRoles = orgRoles;
        this.shouldHaveAll = shouldHaveAll;
    }

    /**
     * Leaves userRoles as the empty initial list, so evaluate skips the role-name check and tests
     * org roles only.
     */
    public UserRoleCondition(List<Long> orgRoles) {
        this.orgRoles = orgRoles;
    }

    @Override
    public boolean evaluate(WorkFlowExecutionIO workFlowExecutionIO, VariableHolder bindings) throws Exception {


        // A role whose name lookup throws is logged and becomes a null entry in the name array;
        // the lookup failure does not abort the evaluation.
        if(! userRoles.isEmpty()){
            List<String> userRoleNames=  userRoles.stream().map(role -> {
                try {
                    return WorkFlowInternalBridge.getInstance().getRoleName(role);
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception while fetching role name.", e);
                    return null;
                }
            }).collect(Collectors.toList());
            if(ServiceDeskUtil.getInstance() .isUserContainsRole(userRoleNames.toArray(new String[0]), workFlowExecutionIO.loginUserID, shouldHaveAll)){
                return true;
            }

        }

        for (Long orgRole : orgRoles) {
            // bindings must be an EntityDOHolder here or the cast throws; user IDs are fetched
            // once per org role, and the loop stops at the first role whose list contains the
            // logged-in user.
            List<Long> userIDs= ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get()).getUserIdsForOrgRole(orgRole,(EntityDOHolder) bindings,workFlowExecutionIO);
            if(userIDs.contains(workFlowExecutionIO.loginUserID)){
                return true;
            }

        }

        return false;
    }

    @Override
    public WorkFlowCondition markAsReadOnly(boolean readonly) {
        return this;
    }

    /**
     * Always reports read-only, and markAsReadOnly ignores its flag and returns the same instance.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<Long> getUserRoles() {
        return userRoles;
    }

    public List<Long> getOrgRoles() {
        return orgRoles;
    }

    public boolean isShouldHaveAll() {
        return shouldHaveAll;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
