/*
 * Runs an entity's life cycle, a graph of nodes joined by transitions, around an add or update,
 * through three phases the caller invokes in order on one instance: authorization, pre-DB and
 * post-DB. Each phase reads the old and new beans from the execution IO to find the source and
 * target nodes, loads the life cycle for the entity's template, and picks the transition between
 * the two nodes. The phases then run checks and rule actions in turn: before-checks on roles and
 * old data, mandatory fields and during-rules, and after-rules once saved. Failures become negate
 * exceptions, or revert the entity to its old node when that is allowed. Instance fields carry the
 * chosen transition and phase results from one phase to the next, and the two test methods run the
 * same checks, recording pass or fail in flags instead of throwing.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.MandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.condition.PlaceHolderUserRoleCondition;
import com.calvodex.sdpod.v3api.workflow.config.LifeCycleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is meant to serve one entity operation, because the pre-DB phase leaves
 * currentTransition, isEndOfLifeCycle and isDuringSuccessful on the instance and the post-DB phase
 * reads them without reloading them.
 */
public class LifeCycleExecutor implements WorkFlowExecutor {

    private static Logger logger = Logger.getLogger(LifeCycleExecutor.class.getName());
    
    /**
     * Source of the operation, bindings, login user and entity workflow config; the config is cast
     * to LifeCycleConfig wherever node, transition or life-cycle fields are read.
     */
    protected WorkFlowExecutionIO workFlowExecutionIO = null;
    /**
     * Null until set by the constructor or loaded by one of the init methods; every phase treats
     * null as "no life cycle applies" and does nothing.
     */
    protected LifeCycleInstanceData lifeCycleData = null;
    /**
     * Node the entity is leaving: the old bean's node on update, or the start node on add or when
     * no old bean exists.
     */
    protected Long sourceNodeEntityID = null;
    /**
     * Node the entity is moving to, read from the new bean; the validate and ignore methods may
     * overwrite it with the template default or the old node.
     */
    protected Long targetNodeEntityID = null;
    /**
     * Holds the old and new entity beans; the new bean is written to directly when the life cycle,
     * the node or the current transition ID is stored.
     */
    protected EntityDOHolder entityData = null;
    protected String module = null;
    protected EntityOperation currentEntityOperation = null;
    /**
     * Transition chosen for the source and target pair; null means no transition applies, and all
     * checks and rules are then skipped.
     */
    protected TransitionBean currentTransition = null;
    protected String actionExecutorModuleName = null;
    /**
     * Compared with the system user, whose operations skip authorization checks and
     * before-condition tests.
     */
    public Long loggedInUserID = null;
    
    /**
     * Marks which phase or test is running; only EXECUTE_AFTER changes behaviour here, by making
     * external actions run in schedule and by letting executeEndTransition log.
     */
    protected static enum TRANSITION_STATE {EXECUTE_BEFORE, EXECUTE_DURING, EXECUTE_AFTER, TEST_BEFORE_CONDITIONS, TEST_DURING_CONDITIONS};
    /**
     * Set at the start of each phase or test and cleared to null in its finally block.
     */
    protected TRANSITION_STATE currentStateOfTransition = null;
    
    /**
     * When set, a source and target pair with no transition resets the entity to the template's
     * default node instead of negating the operation.
     */
    public Boolean canResetToDefaultForInvalidTransition = false;
    /**
     * Set by initLifeCycleInstanceData when a template change moves the entity to a different life
     * cycle, so the transition is taken from the start node.
     */
    public Boolean resetLifeCycle = false;
    public Boolean skipMandatoryValidation = false;
    public Boolean skipDuringRulesValidation = false;
    public Boolean skipBeforeRoleValidation = false;
    public Boolean skipBeforeRuleValidation = false;
    /**
     * When set, a failed transition on update reverts the entity to its old node and the operation
     * goes on instead of failing.
     */
    public Boolean ignoreNewValueForInvalidTransition = false;
    public Boolean skipLifeCycle = false;
    public Boolean persistLifeCycleHistory = false;
    
    //These flags tells which stage reached for the test operations.
    protected Boolean isNodeEntityIdResetToStart = false;
    /**
     * Set once the target has been replaced by the old node, so callers can tell the user's node
     * change was dropped.
     */
    protected Boolean isNodeEntityIdChangeIgnored = false;
    protected Boolean isBeforeRoleCriteriaSatisfied = false;
    protected Boolean isBeforeConditionsSatisfied = false;
    protected Boolean isDuringMandatoryFieldsFilled = false;
    protected Boolean isDuringConditionsSatisfied = false;
    //Set once the during stage of the transition completes successfully.
    protected Boolean isDuringSuccessful = false;
    /**
     * Filled from the mandatory-field condition; starts empty and keeps its last value when a
     * transition lists no mandatory fields.
     */
    protected ArrayList<String> failedMandatoryFields = new ArrayList<>();
    protected Boolean isEndOfLifeCycle = false;
    
    /**
     * Use this form when the life-cycle data is already loaded; the other fields are copied from
     * the execution IO once, so later changes to the IO are not seen unless
     * initWorkFlowExecutionIO is called.
     */
    public LifeCycleExecutor(WorkFlowExecutionIO workFlowExecutionIO, LifeCycleInstanceData lifeCycleData) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        currentEntityOperation = workFlowExecutionIO.entityOperation;
        this.lifeCycleData = lifeCycleData;
        module = workFlowExecutionIO.baseEntityName;
        loggedInUserID = workFlowExecutionIO.loginUserID;
        entityData = workFlowExecutionIO.bindings;
    }
    
    /**
     * Leaves lifeCycleData null, so hasLifeCycle returns false until a phase loads the data from
     * the entity's template.
     */
    public LifeCycleExecutor(WorkFlowExecutionIO workFlowExecutionIO) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        currentEntityOperation = workFlowExecutionIO.entityOperation;
        module = workFlowExecutionIO.baseEntityName;
        loggedInUserID = workFlowExecutionIO.loginUserID;
        entityData = workFlowExecutionIO.bindings;
    }
    
    public LifeCycleInstanceData getLifeCycleInstanceData(){
	return this.lifeCycleData;
    }
    
    public Boolean getIsNodeEntityIdResetToStart(){
        return this.isNodeEntityIdResetToStart;
    }
    
    public Boolean getIsNodeEntityIdChangeIgnored(){
        return this.isNodeEntityIdChangeIgnored;
    }
    
    public Boolean getIsBeforeRoleCriteriaSatisfied(){
        return this.isBeforeRoleCriteriaSatisfied;
    }
    
    public Boolean getIsBeforeConditionsSatisfied(){
        return this.isBeforeConditionsSatisfied;
    }
    
    public Boolean getIsDuringMandatoryFieldsFilled(){
        return this.isDuringMandatoryFieldsFilled;
    }
    
    public Boolean getIsDuringConditionsSatisfied(){
        return this.isDuringConditionsSatisfied;
    }
    
    /**
     * Returns the live list, not a copy; validateMandatoryFields may replace it with a new list on
     * a later call.
     */
    public ArrayList getFailedMandatoryFields(){
        return this.failedMandatoryFields;
    }
    
    public Boolean getIsEndOfLifeCycle(){
	return this.isEndOfLifeCycle;
    }

    /**
     * Answers true only when the life cycle is not skipped, data is loaded, and its bean is both
     * published and enabled; an unpublished or disabled life cycle counts as none.
     */
    public Boolean hasLifeCycle(){
        if (skipLifeCycle || lifeCycleData == null) {
            return false;
        }
        LifeCycleBean lifeCycleBean = lifeCycleData.getLifeCycleBean();
        if ((lifeCycleBean != null) && lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Loads the life cycle for the entity, stores its reference on the new bean and registers a
     * LIFE_CYCLE operation on the execution IO; does nothing to the bean when entityData is null.
     */
    protected void initLifeCycleInstanceData() throws SDPAPIException, Exception {
        if (entityData != null) {
            // On add the life cycle comes straight from the new template; on update it comes from
            // the bean unless the template changed.
            Long newTemplateID = getTemplateID((EntityBeanObject)entityData.getNewEntityObject());
            if (currentEntityOperation == EntityOperation.ADD) {
                lifeCycleData = LifeCycleUtil.getInstance(module).getLifeCycleInstanceDataForTemplate(newTemplateID);
            }
            else if (currentEntityOperation == EntityOperation.UPDATE) {
                // On update the bean's current life cycle is kept unless the template changed;
                // then the new template's life cycle wins, or none if the template has none.
                Long oldTemplateID = null;
                Long lifeCycleID = null;
                Long newLifeCycleID = null;
                lifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleID(entityData.getNewEntityObject());
                oldTemplateID = getTemplateID((EntityBeanObject)entityData.getOldEntityObject());
                // For example, template T1 with life cycle L1 changed to T2 with L2: lifeCycleID
                // becomes L2 and resetLifeCycle is set, so the transition later starts from the
                // start node.
                if (!newTemplateID.equals(oldTemplateID)) {
                    newLifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleForTemplate(newTemplateID);
                    //If newLifeCycleID is null, it means the new template has no life cycle so, reset the instance data
                    if (newLifeCycleID == null) {
                        // Loading with a null ID is how the life cycle is cleared, and
                        // storeLifeCycleToEntity then writes a null reference to the bean.
                        lifeCycleID = null;
                    }
                    else if (!newLifeCycleID.equals(lifeCycleID)) {
                        lifeCycleID = newLifeCycleID;
                        resetLifeCycle = true;
                    }
                }
                lifeCycleData = LifeCycleUtil.getInstance(module).getLifeCycleInstanceData(lifeCycleID);
            }
            // Only for the "request" module: a target node outside the loaded life cycle is
            // refused unless a reset is under way or resetting to default is allowed. For example,
            // a node taken from another life cycle with both flags false negates with
            // LIFE_CYCLE_NEGATE.
            if (!resetLifeCycle && lifeCycleData != null && !lifeCycleData.getAllNodeEntityIDs().contains(targetNodeEntityID) && !canResetToDefaultForInvalidTransition && module.equals("request")) {
                throwNegateException("lifecycle.instance.status.notfound", null, APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode());
            }
            // Runs even when lifeCycleData is null, so a removed life cycle also clears the bean's
            // reference.
            storeLifeCycleToEntity();
        }
        // Registers the operation so later history and failure records can read its details
        // through getWorkFlowOperationInfo.
        if ((lifeCycleData != null) && (workFlowExecutionIO != null)) {
                WorkFlowOperationInfo info = new WorkFlowOperationInfo(workFlowExecutionIO.entityID, workFlowExecutionIO.baseEntityName, workFlowExecutionIO.entityOperation);
                // Copies the API convenience operation name and parameter from the current
                // request, if any, into the operation info.
                if ((APIContext.getAPIRequest() != null) && (APIContext.getAPIRequest().convenienceOperationName != null)) {
                    info.setAPIConvenienceOperation(APIContext.getAPIRequest().convenienceOperationName, APIContext.getAPIRequest().convenienceOperationParam);
                }
                info.addOperationInfo(WorkFlowConfig.WorkFlowType.LIFE_CYCLE, "lifecycle", lifeCycleData.getLifeCycleBean().getLifeCycleID(), lifeCycleData.getLifeCycleBean().getLifeCycleName(), WorkFlowConfig.WorkFlowType.LIFE_CYCLE.toString(), Optional.empty());
                workFlowExecutionIO.setWorkFlowOperationInfo(Optional.of(info));
        }
    }
    
    /**
     * Fixes the source and target nodes and picks currentTransition, negating, resetting or
     * reverting when the pair has no transition. It must run after initLifeCycleInstanceData,
     * because it reads the operation info that method registers.
     */
    protected void validateAndInitTransition() throws SDPAPIException, Exception {
        if (lifeCycleData != null) {
            if (resetLifeCycle) {
                // On a life-cycle change the entity starts over: the source becomes the start
                // node, and a target the start node cannot reach is replaced by the template
                // default. For example, if the start connects only to Open and the target is
                // Resolved, the target becomes the template default.
                sourceNodeEntityID = LifeCycleUtil.getStartNode().getLong("entity_id");
                if (!lifeCycleData.getNextConnectedNodeEntityIds(sourceNodeEntityID).contains(targetNodeEntityID)) {
                    targetNodeEntityID = getDefaultNodeEntityID();
                }
                // Both the authorization and pre-DB phases call this method on one instance, so
                // the flag keeps the node reset from being written to the bean a second time.
                if (!isNodeEntityIdResetToStart) {
                    resetEntityToNodeEntityID(targetNodeEntityID);
                    isNodeEntityIdResetToStart = true;
                }
            }
            LifeCycleBean lifeCycleBean = lifeCycleData.getLifeCycleBean();
            // Replaces the additional info with action info naming the source and target nodes, so
            // any failure logged during validation reports them.
            if (workFlowExecutionIO != null) {
                HashMap actionInfo = new HashMap<>();
                actionInfo.put("ACTION_INFO_JSON", this.fetchActionInfo());
                workFlowExecutionIO.getWorkFlowOperationInfo().get().setWorkFlowAdditionalInfo(new JSONObject(actionInfo));
            }
            // A null target means the bean has no node, and then no transition is chosen.
            if (lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled() && targetNodeEntityID != null) {
                // A changed node needs a configured transition for the exact source and target
                // pair; an unchanged node only matters on update, where a stored transition may be
                // kept.
                if (!targetNodeEntityID.equals(sourceNodeEntityID)) {
                    Long transitionID = lifeCycleData.getTransitionIDForNodePair(sourceNodeEntityID, targetNodeEntityID);
                    if (transitionID == null) {
                        // Falls back to start to template default; if even that pair has no
                        // transition the operation is negated with both node names as parameters.
                        if (canResetToDefaultForInvalidTransition) {
                            sourceNodeEntityID = LifeCycleUtil.getStartNode().getLong("entity_id");
                            targetNodeEntityID = getDefaultNodeEntityID();
                            resetEntityToNodeEntityID(targetNodeEntityID);
                            isNodeEntityIdResetToStart = true;
                            // Looks up the pair again from the start node because
                            // sourceNodeEntityID was just set to that node; the lookup uses the
                            // new default target.
                            transitionID = lifeCycleData.getTransitionIDForNodePair(LifeCycleUtil.getStartNode().getLong("entity_id"), targetNodeEntityID);
                            if (transitionID == null) {
                                throwNegateException("lifecycle.instance.transition.notfound", new JSONArray().put(lifeCycleData.getNodeDisplayName(sourceNodeEntityID)).put(lifeCycleData.getNodeDisplayName(targetNodeEntityID)), APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode());
                            }
                            currentTransition = lifeCycleData.getTransitionBeanFromMap(transitionID);
                        }
                        else {
                            // On update with the ignore flag, the failure is recorded in history
                            // with both node names and the entity goes back to its old node
                            // instead of failing.
                            if (ignoreNewValueForInvalidTransition && currentEntityOperation == EntityOperation.UPDATE) {
                                addFailureToHistory("lifecycle.instance.transition.notfound", new JSONArray().put(lifeCycleData.getNodeDisplayName(sourceNodeEntityID)).put(lifeCycleData.getNodeDisplayName(targetNodeEntityID)), null);
                                ignoreNewValueAndSetOldNodeEntityID();
                            }
                            else {
                                // Negates with the display names of both nodes, so the message can
                                // name the move that is not allowed.
                                throwNegateException("lifecycle.instance.transition.notfound", new JSONArray().put(lifeCycleData.getNodeDisplayName(sourceNodeEntityID)).put(lifeCycleData.getNodeDisplayName(targetNodeEntityID)), APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode());
                            }
                        }
                    }
                    else {
                        currentTransition = lifeCycleData.getTransitionBeanFromMap(transitionID);
                    }
                }
                else if (currentEntityOperation == EntityOperation.UPDATE) {
                    // A transition stored on the bean is kept only while it still ends at the
                    // current node; otherwise it is cleared on the bean and here.
                    currentTransition = getCurrentTransitionForEntity();
                    if (currentTransition != null && !currentTransition.getTargetNodeEntityID().equals(targetNodeEntityID)) {
                        storeCurrentTransitionToEntity(null);
                        currentTransition = null;
                    }
                }
            }
        }
    }
    
    /**
     * Reverts the new bean to the node it had before and reselects the stored transition, marking
     * the change as ignored; it does nothing on add, and it logs any exception instead of throwing
     * it.
     */
    protected void ignoreNewValueAndSetOldNodeEntityID() {
        try {
            if (currentEntityOperation == EntityOperation.UPDATE) {
                // A source equal to the start node comes from a reset, not from the entity, so the
                // real old node is read from the old bean instead.
                if (sourceNodeEntityID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
                    sourceNodeEntityID = getOldNodeEntityIDFromEntityData();
                }
                // Making target equal to source means no transition runs, and the post-DB phase
                // later skips after-rules, because it finds the node unchanged.
                targetNodeEntityID = sourceNodeEntityID;
                resetEntityToNodeEntityID(targetNodeEntityID);
                currentTransition = getCurrentTransitionForEntity();
                isNodeEntityIdChangeIgnored = true;
                if (currentTransition != null && !currentTransition.getTargetNodeEntityID().equals(targetNodeEntityID)) {
                    storeCurrentTransitionToEntity(null);
                    currentTransition = null;
                }
            }
        }
        catch (Exception e) {
            // Swallowed so that a fallback chosen in place of a failure cannot itself fail the
            // operation.
            logUnknownException(e);
        }
    }

    /**
     * Loads life-cycle data the way the update path does, but neither negates nor writes to the
     * bean, so the tests leave the entity unchanged; does nothing when entityData is null.
     */
    protected void initLifeCycleInstanceDataForTest() throws SDPAPIException, Exception {
        if (entityData != null) {
            Long newTemplateID = null;
            Long oldTemplateID = null;
            Long lifeCycleID = null;
            Long newLifeCycleID = null;
            newTemplateID = getTemplateID((EntityBeanObject)entityData.getNewEntityObject());
            lifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleID(entityData.getNewEntityObject());
            oldTemplateID = getTemplateID((EntityBeanObject)entityData.getOldEntityObject());
            if (!newTemplateID.equals(oldTemplateID)) {
                newLifeCycleID = LifeCycleUtil.getInstance(module).getLifeCycleForTemplate(newTemplateID);
                //If newLifeCycleID is null, it means the new template has no life cycle so, set the instance data as null
                if (newLifeCycleID == null) {
                    lifeCycleData = null;
                }
                else if (!newLifeCycleID.equals(lifeCycleID)) {
                    lifeCycleID = newLifeCycleID;
                }
            }
            // Whatever was assigned above, the data is reloaded here from lifeCycleID, so a new
            // template without a life cycle keeps the bean's current life-cycle ID.
            lifeCycleData = LifeCycleUtil.getInstance(module).getLifeCycleInstanceData(lifeCycleID);
        }
    }
    
    /**
     * Picks a transition only when the pair has one; unlike validateAndInitTransition it never
     * resets, reverts or negates, so a missing transition just leaves currentTransition as it was.
     */
    protected void initTransitionForTest() throws SDPAPIException, Exception {
        if (skipLifeCycle || lifeCycleData == null) {
            return;
        }
        LifeCycleBean lifeCycleBean = lifeCycleData.getLifeCycleBean();
        if (lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled() && targetNodeEntityID != null && !targetNodeEntityID.equals(sourceNodeEntityID)) {
            Long transitionID = lifeCycleData.getTransitionIDForNodePair(sourceNodeEntityID, targetNodeEntityID);
            if (transitionID != null) {
                currentTransition = lifeCycleData.getTransitionBeanFromMap(transitionID);
            }
        }
    }
    
    /**
     * Called at the start of every execute phase, so source and target always reflect the beans as
     * they are at that moment, including any node reset a previous phase wrote.
     */
    protected void initSourceAndTargetNodes() throws Exception {
        // The old bean is used only outside add and only when present; otherwise the entity is
        // treated as entering the life cycle from the start node.
        if ((currentEntityOperation != EntityOperation.ADD) && (workFlowExecutionIO.bindings.getOldEntityObject() != null)) {
            sourceNodeEntityID = getNodeEntityID((EntityBeanObject)workFlowExecutionIO.bindings.getOldEntityObject());
        }
        else {
            sourceNodeEntityID = LifeCycleUtil.getStartNode().getLong("entity_id");
        }
        // Target always comes from the new bean, so a node reset by an earlier phase is seen here
        // as the target.
        targetNodeEntityID = getNodeEntityID((EntityBeanObject)workFlowExecutionIO.bindings.getNewEntityObject());
    }
    
    /**
     * Runs the before-checks of the transition: the user's placeholder roles, then the before-rule
     * on old data. It acts only on updates that change the node, and it skips the system user.
     */
    @Override
    public void executeAuthorizationFlows() throws Exception {
        // Nodes are read before the skip check, so source and target are set even when the life
        // cycle is skipped.
        this.initSourceAndTargetNodes();
        if (skipLifeCycle || currentEntityOperation != EntityOperation.UPDATE || targetNodeEntityID == null) {
            return;
        }
        if (targetNodeEntityID.equals(sourceNodeEntityID)) {
            return;
        }
        try {
            currentStateOfTransition = TRANSITION_STATE.EXECUTE_BEFORE;
            // The system user returns before any life-cycle data is loaded, so nothing is stored
            // on the entity in this phase for that user.
            if (loggedInUserID.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                return;
            }
            this.initLifeCycleInstanceData();
            this.validateAndInitTransition();
            if (workFlowExecutionIO != null) {
                // Set after initialisation, so any negate raised while loading or choosing a
                // transition is dispatched under the invocation type already on the IO.
                workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION;
            }
            if (currentTransition != null) {
                try {
                    // Roles are checked before the criteria, so a user without the role gets the
                    // no-privilege negate even when the criteria would also fail.
                    if (!skipBeforeRoleValidation) {
                        this.validateUserRoles();
                    }
                    if (!skipBeforeRuleValidation) {
                        this.validateBeforeCriteria();
                    }
                }
                catch (SDPAPIException sdAPIe) {
                    throw sdAPIe;
                }
                catch (WorkFlowException wfe) {
                    throw wfe;
                }
                catch (Exception e) {
                    // Any unexpected failure of a check is logged and turned into a no-privilege
                    // negate, so an error cannot let the transition through.
                    this.logUnknownException(e);
                    throwNegateException("sdp.common.noprivilege", null, APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode());
                }
            }
        }
        catch (SDPAPIException sdAPIe) {
            // A refused transition is dropped in favour of the old node only when the ignore flag
            // is set; otherwise the API exception reaches the caller.
            if (ignoreNewValueForInvalidTransition) {
                ignoreNewValueAndSetOldNodeEntityID();
            }
            else {
                throw sdAPIe;
            }
        }
        catch (WorkFlowException wfe) {
            // A WorkFlowException is rethrown only when it carries an exception to be thrown;
            // otherwise it is logged, and the operation goes on.
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe;
            }
            this.logUnknownException(wfe);
            wfe.printStackTrace();
        }
        catch (Exception e) {
            this.logUnknownException(e);
            e.printStackTrace();
        }
        finally {
            currentStateOfTransition = null;
            if (this.workFlowExecutionIO != null) {
                // Clears the ongoing operations on the operation info, if any, whatever the
                // outcome, so the next phase starts without them.
                this.workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
    }

    /**
     * Reports whether the user may start the transition from the given source to the given target;
     * it returns true only when both the role flag and the before-condition flag are true.
     */
    public Boolean testBeforeConditions(Long sourceNodeEntityID, Long targetNodeEntityID) throws SDPAPIException {
        if (skipLifeCycle) {
            return false;
        }
        try {
            currentStateOfTransition = TRANSITION_STATE.TEST_BEFORE_CONDITIONS;
            this.sourceNodeEntityID = sourceNodeEntityID;
            this.targetNodeEntityID = targetNodeEntityID;
            // The test variants of init neither negate nor write to the bean, so testing leaves
            // the entity as it was.
            this.initLifeCycleInstanceDataForTest();
            this.initTransitionForTest();
            if (workFlowExecutionIO != null) {
                workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION;
            }
            // For the system user or with no transition, neither check runs, so the flags keep
            // their earlier values, which start as false.
            if (currentTransition != null && !loggedInUserID.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                if (!skipBeforeRoleValidation) {
                    try {
                        this.validateUserRoles();
                        // A check that is skipped never sets its flag, so with
                        // skipBeforeRoleValidation set the method returns false unless an earlier
                        // call already set the flag.
                        isBeforeRoleCriteriaSatisfied = true;
                    }
                    catch (SDPAPIException sde) {
                        isBeforeRoleCriteriaSatisfied = false;
                    }
                }
                if (!skipBeforeRuleValidation) {
                    try {
                        this.validateBeforeCriteria();
                        isBeforeConditionsSatisfied = true;
                    }
                    catch (SDPAPIException sde) {
                        isBeforeConditionsSatisfied = false;
                    }
                }
            }
            if (isBeforeConditionsSatisfied && isBeforeRoleCriteriaSatisfied) {
                return true;
            }
        }
        catch (WorkFlowException wfe) {
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe;
            }
            this.logUnknownException(wfe);
            wfe.printStackTrace();
        }
        catch (Exception e) {
            // Any other failure counts as "not satisfied": it is logged at FINE level and the
            // method returns false.
            logger.log(Level.FINE, "Exception occured in testBeforeConditions");
        }
        finally {
            // entityData is cleared after every test, so a later test on the same instance skips
            // reloading life-cycle data, and logUnknownException omits the entity ID.
            entityData = null;
            currentStateOfTransition = null;
            if (this.workFlowExecutionIO != null) {
                this.workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
        return false;
    }

    /**
     * Runs the during stage before saving: mandatory fields, during-rules, storing the chosen
     * transition on the bean and detecting the end of the life cycle. Unlike authorization, it
     * also runs on add and for the system user.
     */
    @Override
    public void executePreDBFlows() throws Exception {
        if (skipLifeCycle) {
            return;
        }
        try {
            currentStateOfTransition = TRANSITION_STATE.EXECUTE_DURING;
            // Loading and validation are repeated here; the reset flag keeps the bean from being
            // reset twice when authorization already did so.
            this.initSourceAndTargetNodes();
            this.initLifeCycleInstanceData();
            this.validateAndInitTransition();
            if (workFlowExecutionIO != null) {
                workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.PRE_DB;
            }
            if (currentTransition != null) {
                if (!skipMandatoryValidation) {
                    // Passing true makes missing mandatory fields throw error 4012 with the field
                    // list, which stops the transition.
                    this.validateMandatoryFields(true);
                }
                if (!skipDuringRulesValidation) {
                    // During-rules run against the new data; a negate action in a matching rule
                    // stops the operation.
                    JSONArray rulesArr = currentTransition.getDuringRules();
                    this.applyWFRules(rulesArr);
                }
                // The chosen transition ID is written to the bean, so a later update that leaves
                // the node unchanged can find it through getCurrentTransitionForEntity.
                this.storeCurrentTransitionToEntity(currentTransition);
                // End detection needs an actual node change; the result stays on the instance for
                // the post-DB phase.
                if (sourceNodeEntityID != null && !targetNodeEntityID.equals(sourceNodeEntityID)) {
                    ArrayList<Long> nodeEntityIdsConnectedToEnd = lifeCycleData.getNodeEntityIdsConnectedToEnd();
                    isEndOfLifeCycle = nodeEntityIdsConnectedToEnd.contains(targetNodeEntityID);
                }
                if (isEndOfLifeCycle) {
                    // While in EXECUTE_DURING the call only checks the state, so the end is logged
                    // later, when post-DB calls it again.
                    this.executeEndTransition(sourceNodeEntityID, targetNodeEntityID);
                }
            }
            // Also set when no transition applies; the post-DB phase checks currentTransition
            // separately.
            isDuringSuccessful = true;
        } 
        catch (SDPAPIException sdAPIe) {
            // If the ignore path handles the exception, isDuringSuccessful stays false, so the
            // post-DB phase skips the after-rules.
            if (ignoreNewValueForInvalidTransition) {
                ignoreNewValueAndSetOldNodeEntityID();
            }
            else {
                throw sdAPIe;
            }
        }
        catch (WorkFlowException wfe) {
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe;
            }
            this.logUnknownException(wfe);
            wfe.printStackTrace();
        }
        catch (Exception e) {
            this.logUnknownException(e);
            e.printStackTrace();
        }
        finally {
            currentStateOfTransition = null;
            if (this.workFlowExecutionIO != null) {
                this.workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
    }

    /**
     *
     * @param sourceNodeEntityID
     * @param targetNodeEntityID
     * @return A Boolean value is returned that tells if mandatory fields filled, and if the given conditions satisfied.
     */
    public Boolean testDuringConditions(Long sourceNodeEntityID, Long targetNodeEntityID) throws SDPAPIException {
        // Reports whether the mandatory fields are filled and the during-rules pass for the given
        // pair; as in the before test, a skipped or unrun check leaves its flag false, and the
        // result is false.
        if (skipLifeCycle) {
            return false;
        }
        try {
            currentStateOfTransition = TRANSITION_STATE.TEST_DURING_CONDITIONS;
            this.sourceNodeEntityID = sourceNodeEntityID;
            this.targetNodeEntityID = targetNodeEntityID;
            this.initLifeCycleInstanceDataForTest();
            this.initTransitionForTest();
            if (workFlowExecutionIO != null) {
                workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.PRE_DB;
            }
            if (currentTransition != null) {
                if (!skipMandatoryValidation) {
                    try {
                        // Passing false makes the validator return false instead of throwing when
                        // fields are missing; failedMandatoryFields is left holding their names
                        // for the caller.
                        if (this.validateMandatoryFields(false)) {
                            isDuringMandatoryFieldsFilled = true;
                        }
                    }
                    catch (SDPAPIException sde) {
                        isDuringMandatoryFieldsFilled = false;
                    }
                }
                if (!skipDuringRulesValidation) {
                    try {
                        JSONArray rulesArr = currentTransition.getDuringRules();
                        this.applyWFRules(rulesArr);
                        isDuringConditionsSatisfied = true;
                    }
                    catch (SDPAPIException sde) {
                        isDuringConditionsSatisfied = false;
                    }
                }
            }
            // The result comes only from the flags; any failure not caught inside the checks falls
            // through to return false.
            if (isDuringConditionsSatisfied && isDuringMandatoryFieldsFilled) {
                return true;
            }
        }
        catch (WorkFlowException wfe) {
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe;
            }
            this.logUnknownException(wfe);
            wfe.printStackTrace();
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Exception occured in testDuringConditions");
        }
        finally {
            currentStateOfTransition = null;
            if (this.workFlowExecutionIO != null) {
                this.workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
        return false;
    }
    
    /**
     * Runs the after-rules once the entity is saved, and logs the end of the life cycle when the
     * pre-DB phase found it. It depends on the pre-DB phase having run on this instance.
     */
    @Override
    public void executePostDBFlows() throws Exception {
        try {
            currentStateOfTransition = TRANSITION_STATE.EXECUTE_AFTER;
            // Nodes are read again from the saved beans; currentTransition is not reselected but
            // carried over from the pre-DB phase.
            this.initSourceAndTargetNodes();
            if (this.workFlowExecutionIO != null) {
                this.workFlowExecutionIO.invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;
            }
            // The skip check comes after invocationType is set, so the IO reports POST_DB even
            // when the life cycle is skipped.
            if (skipLifeCycle) {
                return;
            }
            // After-rules run only for a real node change after a successful during stage; a
            // reverted or failed change skips them.
            if (currentTransition != null && sourceNodeEntityID != null && !sourceNodeEntityID.equals(targetNodeEntityID) && isDuringSuccessful) {
                if (this.persistLifeCycleHistory) {
                    this.persistLifeCycleHistory();
                }
                // After-rules run with state EXECUTE_AFTER, so any script, custom function or
                // webhook they fire is executed in schedule.
                JSONArray afterRulesJSONArr = currentTransition.getAfterRules();
                this.applyWFRules(afterRulesJSONArr);
                // Now in EXECUTE_AFTER, so the call logs the end of the life cycle.
                if (isEndOfLifeCycle) {
                    this.executeEndTransition(sourceNodeEntityID, targetNodeEntityID);
                }
            }
        }
        catch (WorkFlowException wfe) {
            if (wfe.hasExceptionToBeThrown()) {
                throw wfe;
            }
            this.logUnknownException(wfe);
            wfe.printStackTrace();
        }
        catch (Exception e) {
            this.logUnknownException(e);
            e.printStackTrace();
        }
        finally {
            currentStateOfTransition = null;
            if (this.workFlowExecutionIO != null) {
                this.workFlowExecutionIO.getWorkFlowOperationInfo().ifPresent(opInfo -> opInfo.clearOnGoingOperations());
            }
        }
    }

    /**
     * Checks that the user holds one of the transition's before placeholder roles; with no
     * placeholders configured, or an empty list, every user passes.
     */
    protected void validateUserRoles() throws SDPAPIException, Exception {
        JSONArray placeHolders = currentTransition.getBeforePlaceHolders();
        if (placeHolders != null) {
            if (placeHolders.length() <= 0) {
                return;
            }
            List placeHoldersList = new ArrayList();
            for (int i = 0; i < placeHolders.length(); ++i) {
                JSONObject placeHolder = (JSONObject)placeHolders.get(i);
                String placeHolderName = ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolder.getLong("id"), "NAME");
                // Placeholder IDs are resolved to names, and names that do not match a known
                // PlaceHolderUserRole are dropped before the condition is built.
                if (WorkFlowConfig.PlaceHolderUserRole.getValueForString(placeHolderName) == null) continue;
                placeHoldersList.add(WorkFlowConfig.PlaceHolderUserRole.getValueForString(placeHolderName));
            }
            // Any role that is not satisfied negates the operation with the no-privilege message.
            if (!new PlaceHolderUserRoleCondition(placeHoldersList).evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings)) {
                throwNegateException("sdp.common.noprivilege", null, APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode());
            }
        }
    }
    
    protected void validateBeforeCriteria() throws SDPAPIException, Exception {
        WFRuleBean beforeRule = currentTransition.getBeforeRule();
        if (beforeRule != null) {
            // Passing false makes the criteria run on the old bean, so the before-rule judges the
            // entity as it was before this change.
            if (!applyCriteria(beforeRule, false)) {
                throwNegateException("lifecycle.instance.before.notsatisfied", null, APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode());
            }
        }
    }
    
    /**
     * Builds the config's mandatory-field condition from the transition's field names and
     * evaluates it; it returns true when nothing is missing. With throwExceptionForFailure set, it
     * throws error 4012 with the missing fields instead of returning false.
     */
    protected Boolean validateMandatoryFields(Boolean throwExceptionForFailure) throws SDPAPIException, Exception {
        JSONArray mandatoryFieldsArr = currentTransition.getDuringMandatoryFields();
        if (mandatoryFieldsArr != null) {
            if (mandatoryFieldsArr.length() > 0) {
                List<String> mandatoryFieldsList = new ArrayList<String>();
                for (int i = 0; i < mandatoryFieldsArr.length(); i++) {
                    mandatoryFieldsList.add((String) mandatoryFieldsArr.get(i));
                }
                // The condition class comes from the entity workflow config and must have a public
                // constructor that takes a List.
                MandatoryFieldsCondition condition = (MandatoryFieldsCondition) workFlowExecutionIO.entityWorkFlowConfig.getMandatoryFieldConditionClass().getConstructor(List.class).newInstance(mandatoryFieldsList);
                condition.evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings);
                // Evaluating the condition does not report the missing fields itself; they are
                // fetched from the execution IO for that condition.
                failedMandatoryFields = workFlowExecutionIO.getFailedMandatoryFieldsForCondition(condition);
            }
        }
        // With no mandatory fields configured, the previous list is checked here, and it starts
        // empty, so the method returns true.
        if ((failedMandatoryFields != null) && (failedMandatoryFields.size() > 0)) {
            if (throwExceptionForFailure) {
                throw new SDPAPIException("api.validation.mandatory", 4012, failedMandatoryFields);
            }
            return false;
        }
        return true;
    }
    
    /**
     * Walks the rules in order, runs all actions of each rule whose criteria match the new data,
     * and stops after the first matching rule that is not cascade. For example, with rules A (no
     * match), B (match, not cascade) and C, only B's actions run and C is never evaluated.
     */
    protected void applyWFRules(JSONArray rulesArr) throws SDPAPIException, Exception {
        if (rulesArr == null) {
            return;
        }
        for (int i = 0; i < rulesArr.length(); ++i) {
            WFRuleBean wfRule = (WFRuleBean)rulesArr.get(i);
            // Null entries are skipped, so a gap in the array does not stop the walk.
            if (wfRule == null) continue;
            if (this.applyCriteria(wfRule, true)) {
                JSONArray actionJSONArr = wfRule.getActions();
                for (int j = 0; j < actionJSONArr.length(); ++j) {
                    WFActionBean action = (WFActionBean)actionJSONArr.get(j);
                    this.applyAction(wfRule, action);
                }
                // Rules that do not match never stop the loop; only a matching rule whose cascade
                // flag is off ends the walk.
                if (!wfRule.getIsCascade()) break;
            }
        }
    }
    
    /**
     * Converts the workflow rule into a Rule through the life-cycle data and evaluates it as field
     * criteria; applyOnNewData false makes it evaluate against the old bean.
     */
    protected boolean applyCriteria(WFRuleBean wfRule, Boolean applyOnNewData) throws Exception {
        Rule rule = lifeCycleData.getRuleFromWFRule(wfRule);
        return new FieldCriteria(rule, false).setApplyOnOldBean(!applyOnNewData).evaluate(workFlowExecutionIO, workFlowExecutionIO.bindings);
    }
    
    protected void applyAction(WFRuleBean wfRule, WFActionBean wfAction) throws Exception {
        WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(wfAction.getActionType());
        // Unknown action types are ignored and do not stop the remaining actions.
        if (actionType == null) {
            return;
        }
        // Action info naming the running rule is set before each action, so dispatchers and
        // failure history can tell which rule fired it.
        if (workFlowExecutionIO != null) {
            HashMap actionInfo = new HashMap<>();
            actionInfo.put("ACTION_INFO_JSON", this.fetchActionInfo(wfRule.getRuleName()));
            workFlowExecutionIO.getWorkFlowOperationInfo().get().setWorkFlowAdditionalInfo(new JSONObject(actionInfo));
        }
        switch (actionType) {
            case FIELD_UPDATE: {
                this.executefieldUpdateAction(wfRule, wfAction);
                break;
            }
            case SCRIPT: {
                this.executeScriptAction(wfRule, wfAction);
                break;
            }
            case CUSTOM_FUNCTION:
                this.executeDelugeAction(wfRule, wfAction);
                break;
            case NEGATE: {
                // A negate action passes its configured reason with no parameters and no error
                // code.
                this.throwNegateException(wfAction.getNegateActionReason(), null, null);
                break;
            }
            case NOTIFICATION: {
                this.scheduleNotificationActions(wfRule, wfAction);
                break;
            }
            case WEBHOOK: {
                this.executeWebhook(wfRule, wfAction);
                break;
            }
        }
    }
    
    /**
     * Fires a script action through the dispatcher class configured for SCRIPT and the current
     * invocation type, registering every return operation the config supports for that invocation
     * type.
     */
    protected void executeScriptAction(WFRuleBean wfRule, WFActionBean wfAction) throws Exception {
        ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail(this.module, WorkFlowConfig.ActionType.SCRIPT, workFlowExecutionIO.entityWorkFlowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.SCRIPT, workFlowExecutionIO.invocationType));
        for (WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : workFlowExecutionIO.entityWorkFlowConfig.getSupportedExternalReturnOperations(workFlowExecutionIO.invocationType)) {
            actionDetail.addReturnOperationDetail(returnOperationType.name(), workFlowExecutionIO.entityWorkFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, workFlowExecutionIO.invocationType).getName());
            // A return operation with an alias is registered under both its name and its alias,
            // both pointing at the same dispatcher class.
            if (!returnOperationType.hasAlias()) continue;
            actionDetail.addReturnOperationDetail(returnOperationType.getAlias(), workFlowExecutionIO.entityWorkFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, workFlowExecutionIO.invocationType).getName());
        }
        // Only in the after phase is the script run in schedule; before save it runs at once, so
        // its results can affect the operation.
        actionDetail.setScriptActionDetail(wfAction.getId(), wfAction.getName(), wfAction.getEntityOrRelationName(), wfAction.getScriptActionCommand()).setExecuteInSchedule(currentStateOfTransition == TRANSITION_STATE.EXECUTE_AFTER).fire(workFlowExecutionIO);
    }
    
    protected void executeDelugeAction(WFRuleBean wfRule, WFActionBean wfAction) throws Exception {
        // Inactive custom functions are skipped without error.
        if (!LifeCycleUtil.isActiveCustomFunction(wfAction)) {
            return;
        }
        ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail(this.module, WorkFlowConfig.ActionType.CUSTOM_FUNCTION, workFlowExecutionIO.entityWorkFlowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION, workFlowExecutionIO.invocationType));
        for (WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : workFlowExecutionIO.entityWorkFlowConfig.getSupportedExternalReturnOperations(workFlowExecutionIO.invocationType)) {
            actionDetail.addReturnOperationDetail(returnOperationType.name(), workFlowExecutionIO.entityWorkFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, workFlowExecutionIO.invocationType).getName());
            if (!returnOperationType.hasAlias()) continue;
            actionDetail.addReturnOperationDetail(returnOperationType.getAlias(), workFlowExecutionIO.entityWorkFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, workFlowExecutionIO.invocationType).getName());
        }
        // As with scripts, the custom function runs in schedule only in the after phase.
        actionDetail.setCustomFunctionActionDetail(wfAction.getId(), wfAction.getName(), wfAction.getEntityOrRelationName(), new Long(wfAction.getCustomFunctionDetailId())).setExecuteInSchedule(currentStateOfTransition == TRANSITION_STATE.EXECUTE_AFTER).fire(workFlowExecutionIO);
    }
    
    /**
     * Sends the notification action by e-mail, always, with its template, to the listed users,
     * placeholders and organisation roles for To and CC.
     */
    protected void scheduleNotificationActions(WFRuleBean wfRule, WFActionBean wfAction) throws Exception {
        WFNotificationBean wfNotifBean = wfAction.getNotificationAction();
        new WorkFlowNotificationActionDispatcher.NotificationActionDetail(this.module, workFlowExecutionIO.entityWorkFlowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NOTIFICATION, workFlowExecutionIO.invocationType)).setNotificationDetails(wfNotifBean.getId(), wfAction.getName(), wfAction.getEntityOrRelationName(), WorkFlowConfig.NotificationModeType.E_MAIL, wfNotifBean.getNotificationTemplateID()).setUserList(this.jsonArrayToList(wfNotifBean.getNotifyToUserIds()), this.jsonArrayToList(wfNotifBean.getNotifyCCUserIds())).setPlaceHolderList(this.jsonArrayToList(wfNotifBean.getNotifyToPlaceHolderIds()), this.jsonArrayToList(wfNotifBean.getNotifyCCPlaceHolderIds())).setOrgRolesList(this.jsonArrayToList(wfNotifBean.getNotifyToOrgRoleIds()), this.jsonArrayToList(wfNotifBean.getNotifyCCOrgRoleIds())).fire(workFlowExecutionIO);
    }
    
    /**
     * Uses the config's default webhook class rather than a dispatcher chosen by invocation type,
     * and registers no return operations.
     */
    protected void executeWebhook(WFRuleBean wfRule, WFActionBean wfAction) throws Exception {
        ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail(this.module, WorkFlowConfig.ActionType.WEBHOOK, workFlowExecutionIO.entityWorkFlowConfig.defaultWebhookActionClass());
        actionDetail.setWebhookActionDetail(wfAction.getId(), wfAction.getName(), wfAction.getEntityOrRelationName(), new Long(wfAction.getWebhookId())).setExecuteInSchedule(currentStateOfTransition == TRANSITION_STATE.EXECUTE_AFTER).fire(workFlowExecutionIO);
    }

    /**
     * Copies array items as they are, without conversion; a null array gives null, not an empty
     * list.
     */
    private List jsonArrayToList(JSONArray jsonArr) {
        if (jsonArr != null) {
            List list = new ArrayList();
            for (int i = 0; i < jsonArr.length(); ++i) {
                list.add(jsonArr.get(i));
            }
            return list;
        }
        return null;
    }

    /**
     * Collects each name and value pair of the action into one field-update detail and fires it
     * once, applying the action's override setting.
     */
    protected void executefieldUpdateAction(WFRuleBean wfRuleBean, WFActionBean wfActionBean) throws Exception {
        FieldUpdateActionDispatcher.FieldUpdateDetail actionDetail = new FieldUpdateActionDispatcher.FieldUpdateDetail(this.module, workFlowExecutionIO.entityWorkFlowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FIELD_UPDATE, workFlowExecutionIO.invocationType));
        JSONArray fieldUpdateActionArr = wfActionBean.getFieldUpdateActions();
        for (int i = 0; i < fieldUpdateActionArr.length(); ++i) {
            EntityBeanObject fieldActionBean = (EntityBeanObject) fieldUpdateActionArr.getJSONObject(i);
            // Each update entry must be an EntityBeanObject with "name" and "value" keys; the
            // value is passed on untouched.
            actionDetail.addFieldValueToUpdate((String) fieldActionBean.get("name"), fieldActionBean.get("value"));
        }
        actionDetail.setIsOverride(wfActionBean.getIsOverride()).setActionEntityName("wffieldupdateaction").setName(wfActionBean.getName()).fire(workFlowExecutionIO);
    }
    
    /**
     * Dispatches a negate for the given message key, parameters and code. If the dispatcher raises
     * a WorkFlowException that carries an exception, that inner exception is thrown; otherwise the
     * negate is only printed, and the caller goes on.
     */
    protected void throwNegateException(String negateReason, JSONArray reasonParams, Integer errorCode) throws SDPAPIException, Exception {
        try {
            // The dispatcher class comes from the config for NEGATE under the current invocation
            // type, so the negate can be handled differently in each phase.
            new NegateActionDispatcher.NegateActionDetail(this.module, workFlowExecutionIO.entityWorkFlowConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NEGATE, workFlowExecutionIO.invocationType)).setNegateReasonI18NStr(negateReason).setNegateReasonParams(reasonParams).setErrorCode(errorCode).fire(workFlowExecutionIO);
        }
        catch (WorkFlowException wfe) {
            if (wfe.hasExceptionToBeThrown()) {
                throw (Exception)wfe.getException().get();
            }
            wfe.printStackTrace();
            wfe.getException().ifPresent(e -> e.printStackTrace());
        }
    }
    
    protected JSONObject fetchActionInfo() {
        return this.fetchActionInfo(null);
    }
    
    /**
     * Builds the info attached to life-cycle actions: the operation marker, any rule name under
     * EXECUTED_RULE_NAME, node display names, the life cycle's ID and name, and the transition
     * name when one is chosen.
     */
    protected JSONObject fetchActionInfo(String transitionName) {
        JSONObject actionInfo = new JSONObject();
        actionInfo.put("OPERATION_INVOKE", "life_cycle");
        if (transitionName != null) {
            actionInfo.put("EXECUTED_RULE_NAME", transitionName);
        }
        if (lifeCycleData != null) {
            // Node names are added only when life-cycle data is loaded; the transition name is
            // added whenever a transition is chosen.
            actionInfo.put("source_node", lifeCycleData.getNodeDisplayName(sourceNodeEntityID));
            actionInfo.put("target_node", lifeCycleData.getNodeDisplayName(targetNodeEntityID));
            if (lifeCycleData != null && lifeCycleData.getLifeCycleBean() != null) {
                actionInfo.put("life_cycle", new JSONObject().put("id", lifeCycleData.getLifeCycleBean().getId()).put("name", lifeCycleData.getLifeCycleBean().getLifeCycleName()));
            }
        }
        if (currentTransition != null) {
            actionInfo.put("EXECUTED_TRANSITION_NAME", currentTransition.getName());
        }
        return actionInfo;
    }

    /**
     * Builds one SEVERE log line from the module, the entity ID, the action info and the exception
     * message. It never throws, because a failure while logging is caught and printed.
     */
    protected final void logUnknownException(Exception ex) {
        try {
            StringBuilder messageBuilder = new StringBuilder("Unknown error occurred. ");
            JSONObject actionInfoMap = this.fetchActionInfo();
            messageBuilder.append("Life Cycle. Module : ").append(this.module).append(". ");
            // The entity ID is read from the IO but appended only while entityData is set, so
            // after testBeforeConditions clears it the ID is left out.
            if (entityData != null) {
                Long entityID = workFlowExecutionIO.entityID;
                if (entityID != null) {
                    messageBuilder.append("Entity ID : ").append(entityID.toString()).append(". ");
                }
            }
            if (actionInfoMap != null && !actionInfoMap.isEmpty()) {
                messageBuilder.append("Action info : ").append(actionInfoMap.toString()).append(". ");
            }
            if (ex != null && ex.getMessage() != null) {
                messageBuilder.append("Exception message : ").append(ex.getMessage());
            }
            logger.log(Level.SEVERE, messageBuilder.toString());
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while logging the exception");
            e.printStackTrace();
        }
    }
    
    /**
     * Asks the life cycle for the default node of the new bean's template; it returns null when
     * there is no template or no default node with an entity_id.
     */
    protected Long getDefaultNodeEntityID() throws Exception {
        Long templateID = getTemplateID((EntityBeanObject)entityData.getNewEntityObject());
        if (templateID != null) {
            JSONObject obj = LifeCycleUtil.getInstance(module).getDefaultNodeEntityValueInTemplate(templateID);
            if (obj != null && obj.has("entity_id")) {
                return obj.getLong("entity_id");
            }
        }
        return null;
    }
    
    /**
     * Records a life-cycle failure in workflow history when history is enabled; it does nothing
     * otherwise.
     */
    protected void addFailureToHistory(String reasonI18Nkey, JSONArray params, JSONObject actionResultJSON) {
        if (workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
            WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().isPresent() ? workFlowExecutionIO.getWorkFlowOperationInfo().get() : null;
            // When operation info exists, the result of the most recent operation is marked failed
            // and reused; otherwise a fresh result is created.
            ActionResult failureResult = operationInfo != null ? operationInfo.getRecentWorkFlowOperation().getOperationResult() : new ActionResult();
            failureResult.isActionFailed = true;
            failureResult.actionResultJSON = actionResultJSON;
            failureResult.additionalInfo.put("ACTION_INFO_JSON", this.fetchActionInfo());
            failureResult.additionalInfo.put("LIFE_CYCLE_FAILURE_REASON", reasonI18Nkey);
            if (params != null && params.length() > 0) {
                failureResult.additionalInfo.put("LIFE_CYCLE_FAILURE_REASON_PARAMS", params);
            }
            // The recent operation detail goes along with the result, so the history entry is tied
            // to the operation that failed.
            Optional<WorkFlowOperationInfo.OperationDetail> operationDetail = Optional.ofNullable(operationInfo != null ? operationInfo.getRecentWorkFlowOperation() : null);
            workFlowExecutionIO.getWorkFlowHistory().get().handleHistoryForAction(workFlowExecutionIO.entityID, null, true, failureResult, Optional.of(workFlowExecutionIO), operationDetail);
        }
    }
    
    /**
     * Reads the template reference through the config's template field; opt gives null when the
     * field is absent, and the method then returns null.
     */
    protected Long getTemplateID(EntityBeanObject bean) {
        Object template = bean.opt(workFlowExecutionIO.entityWorkFlowConfig.getTemplate_field());
        if (template != null) {
            return EntityBeanObject.class.cast(template).getId();
        }
        return null;
    }
    
    /**
     * Writes the loaded life cycle's ID, or a null reference when none is loaded, into the new
     * bean's associated-life-cycle field.
     */
    protected void storeLifeCycleToEntity() throws Exception {
        Long lifeCycleID = (lifeCycleData != null) ? lifeCycleData.getLifeCycleBean().getId() : null;
        EntityBeanObject bean = (EntityBeanObject)entityData.getNewEntityObject();
        Field associatedLifeCycleField = ((LifeCycleConfig)workFlowExecutionIO.entityWorkFlowConfig).getAssociatedLifeCycle_field();
        setReferEntityIdToBean(bean, associatedLifeCycleField, lifeCycleID);
    }
    
    /**
     * Points a reference field of the bean at the entity with the given ID, or at JSON null when
     * the ID is null.
     */
    protected void setReferEntityIdToBean(EntityBeanObject bean, Field field, Long id) throws Exception {
        if (id == null) {
            bean.put(field, JSONObject.NULL);
        }
        else {
            try {
                // The field is replaced only when it is empty or refers to a different ID, so an
                // unchanged reference keeps its existing object.
                if (bean.isNull(field) || !id.equals(EntityBeanObject.class.cast(bean.get(field)).getId())) {
                    bean.put(field, EntityBeanUtil.getTempObject(field.getRefEntity(), id));
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Stores the transition's plain ID, not a reference object, in the bean's current-transition
     * field; null clears it.
     */
    protected void storeCurrentTransitionToEntity(TransitionBean currentTransition) throws Exception {
        Long currentTransitionID = (currentTransition != null) ? currentTransition.getId() : null;
        Field currTransitionField = ((LifeCycleConfig)workFlowExecutionIO.entityWorkFlowConfig).getCurrentTransitionID_field();
        EntityBeanObject bean = (EntityBeanObject)entityData.getNewEntityObject();
        bean.put(currTransitionField, currentTransitionID);
    }
    
    /**
     * Reads the current-transition ID back from the new bean as text and looks it up in the loaded
     * life cycle; an absent or empty value gives null.
     */
    protected TransitionBean getCurrentTransitionForEntity() throws Exception {
        EntityBeanObject bean = (EntityBeanObject)entityData.getNewEntityObject();
        Field currentTransitionIDField = ((LifeCycleConfig)workFlowExecutionIO.entityWorkFlowConfig).getCurrentTransitionID_field();
        if (bean.has(currentTransitionIDField) && !bean.get(currentTransitionIDField).toString().isEmpty()) {
            return lifeCycleData.getTransitionBeanFromMap(new Long(bean.get(currentTransitionIDField).toString()));
        }
        return null;
    }
    
    /**
     * Writes the given node into the new bean's node field; the later phases read this back as the
     * target node.
     */
    protected void resetEntityToNodeEntityID(Long newNodeEntityID) throws Exception {
        setReferEntityIdToBean(EntityBeanObject.class.cast(entityData.getNewEntityObject()), ((LifeCycleConfig)workFlowExecutionIO.entityWorkFlowConfig).getNodeEntity_field(), newNodeEntityID);
    }
    
    /**
     * Returns the old bean's node ID, or null when there is no old bean or its node field is null.
     */
    protected Long getOldNodeEntityIDFromEntityData() throws Exception {
        if (entityData.getOldEntityObject() != null) {
            Object nodeEntityField = EntityBeanObject.class.cast(entityData.getOldEntityObject()).get(((LifeCycleConfig)workFlowExecutionIO.entityWorkFlowConfig).getNodeEntity_field());
            if (nodeEntityField != null) {
                return EntityBeanObject.class.cast(nodeEntityField).getId();
            }
        }
        return null;
    }
    
    /**
     * Same as the old-node read, but for any bean; a null node field gives null.
     */
    protected Long getNodeEntityID(EntityBeanObject bean) throws Exception {
        Object nodeEntityField = bean.get(((LifeCycleConfig)workFlowExecutionIO.entityWorkFlowConfig).getNodeEntity_field());
        if (nodeEntityField != null) {
            return EntityBeanObject.class.cast(nodeEntityField).getId();
        }
        return null;
    }
    
    /**
     * Only logs, at INFO with the new bean's ID, and only in EXECUTE_AFTER, so the call made in
     * the pre-DB phase does nothing.
     */
    protected void executeEndTransition(Long oldNodeEntityID, Long newNodeEntityID) throws Exception {
	if(currentStateOfTransition == TRANSITION_STATE.EXECUTE_AFTER){
            Long id = ((EntityBeanObject) entityData.getNewEntityObject()).getId();
            logger.log(Level.INFO, "Entity {0} has reached the end of its life cycle.", id);
        }
    }

    protected void persistLifeCycleHistory() {
        return;
    }

    /**
     * Rebinds the executor to a new execution IO; it leaves lifeCycleData, the chosen transition
     * and all flags as they were.
     */
    public void initWorkFlowExecutionIO(WorkFlowExecutionIO wfIO) {
        this.workFlowExecutionIO = wfIO;
        entityData = wfIO.bindings;
        currentEntityOperation = wfIO.entityOperation;
        module = wfIO.baseEntityName;
        loggedInUserID = wfIO.loginUserID;
    }
}
