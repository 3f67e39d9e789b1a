package com.calvodex.servicedesk.approval;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MLAModuleValidator {

    private static MLAModuleValidator mlaModuleValidator = null;
    public static final Logger LOGGER = Logger.getLogger(MLAModuleValidator.class.getName());
    public static MultiLevelApprovalUtil mlaUtil = null;

    static {
        try {
            mlaUtil = MultiLevelApprovalUtil.getInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error trace:",e);
        }
    }

    public static MLAModuleValidator getInstance(){
        // The instance is created on first call and reused by every later call; nothing in this
        // method synchronizes the check.
        if(mlaModuleValidator == null){
            mlaModuleValidator = new MLAModuleValidator();
        }
        return mlaModuleValidator;
    }
    /**
     * This method is invoked before adding/updating/deleting an entity <schema>_approval record .
     * You can add Module Specific 'Add, update, delete' validations to the RESTAPI for the entity XXX '_approval' record.
     * The 'XXX_approval' entity record is created for every entity record, such as Request, Purchase, task, change, that has the Approval Process configured
     * You can add your Module Specific validations for the create, update and delete action on these ‘XXX_approval’ entity records.
     *
     * @param diff          changed fields of the record
     * @param currentBean   current state of the record
     * @throws Exception
     */
    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

    }

    /**
     * This method is invoked before adding/updating/deleting an entity <schema>_approval_level record.
     * You can add Module Specific validations for the create, update, delete action on these ‘XXX_approval_level’ entity records.
     *
     * @param diff          changed fields of the record
     * @param currentBean   current state of the record
     * @throws Exception
     */
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

    }

    /**
     * This method is invoked before performing the approve/disapprove action for each XXX Approval
     *
     * @param approvalLevel      JSONObject object representing the approval level
     * @throws Exception
     */
    public void validateApprovalActions(com.calvodex.sdpod.v3api.APIRequest apiRequest, JSONObject approvalLevel) throws Exception {

    }

    /**
     * This method is invoked before sending the action on the approval to be sent for recommendation.
     *
     * @param apiRequest
     * @param module
     * @param levelId
     * @param moduleId
     * @throws Exception
     */
    public void validateSendForRecommendation(com.calvodex.sdpod.v3api.APIRequest apiRequest,String module, Long levelId, Long moduleId) throws Exception {

    }

    /**
     * This method is invoked before performing the approve/disapprove action for each XXX Approval Level
     *
     * @param approvalLevel      JSONObject object representing the approval level input
     * @throws Exception
     */
    public void validateApprovalLevelActions(com.calvodex.sdpod.v3api.APIRequest apiRequest, JSONObject approvalLevel) throws Exception {

    }

    /**
     * This method is invoked before performing the reset approval levels action for each XXX Approval
     *
     * @throws Exception
     */
    public void validateResetApprovalLevels(com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception {

    }

    public boolean validateStageId(Long stageId) throws Exception{
        // By default every stage id is rejected; modules with stages override this.
        return false;
    }

    /**
     * An implementation can override this method to return, the maximum number of allowed levels for that particular module.
     */
    public int getMaxAllowedApprovalLevels(Long moduleId) throws Exception {
        // The module comes from the MultiLevelApprovalUtil singleton, not from a parameter, so
        // only the module id is passed in.
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        if(mlaUtil.isWorkFlowApproval(module, moduleId)){
            // Workflow approvals take their limit from the global configuration; all other
            // approvals use the fixed limit of 10.
            return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedWorkFlowApprovalLevels", "ApprovalRestriction");
        }
        return 10;
    }

    /**
     * An implementation can override this method to return, the maximum number of allowed Approvals for each Approval Level
     */
    public int getMaxAllowedApprovals() throws Exception {
        return 100;
    }

    /**
     * An implementation can override this method to return, if comments are allowed to be empty.
     */
    public boolean allowEmptyComments (String approvalOperation) throws Exception {
        // Comments are required for every operation unless a module overrides this.
        return false;
    }

    /**
     * An implementation can override this method to return, if a new approval can be added to a completed(approved) level
     */
    public boolean allowApprovalAdditionToApprovedLevel(Long moduleId, Long levelID) throws Exception {
        // By default an approved level cannot take new approvals.
        return false;
    }

    /**
     * This method is invoked before adding/updating/deleting an entity <schema>_approval_clarification record .
     * You can add Module Specific 'Add, update, delete' validations to the RESTAPI for the entity XXX '_approval_clarification' record.
     * The 'XXX_approval_clarification' entity record is created for every XXX_approval record, that has the Approval Process configured
     * You can add your Module Specific validations for the create, update and delete action on these ‘XXX_approval_clarification’ entity records.
     *
     * @param diff          changed fields of the record
     * @param currentBean   current state of the record
     * @throws Exception
     */
    public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

    }
    /**
     * This method is invoked before performing the resolve/cancel action for each XXX Approval Clarification
     *
     * @param entityId              id of the clarification
     * @param convenienceOperation  action to be performed
     * @throws Exception
     */
    public void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest, String convenienceOperation) throws Exception{

    }

    /**
     * This method is to get the maximum length for comments/description.
     * @throws Exception 
     */
    public Long getMaximumCommentsLength() throws Exception{
        // The default limit is 2000 characters, and setMaximumCommentsLength does not change it.
        return 2000L;
    }

    /**
     * This method is to set the maximum length for comments.
     * @param value 
     * @throws Exception 
     */
    public void setMaximumCommentsLength(Long value) throws Exception{
    }

    /**
     * This method is to check the maximum number of the allowed clarification.
     * @return count
     */

    public int getMaxAllowedApprovalClarification() throws Exception{
        return mlaUtil.getMaxAllowedApprovalClarification();
    }

    /**
     * This method is to check the maximum number of the allowed clarification replies.
     * @return count
     */

    public int getMaxAllowedClarificationReplies() throws Exception{
        return mlaUtil.getMaxAllowedClarificationReplies();
    }

    /**
     * This method is to check the maximum number of the allowed users for clarification.
     * @return count
     */
    public int getMaxAllowedUsersForClarification(){
        // By default a clarification may be addressed to one user only.
        return 1;
    }

    public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest){
        // Collects each listed user whose id equals the requesting user's id; a repeated entry is
        // added once for each time it occurs.
        ArrayList<Long> notAllowedUsers = new ArrayList();
        for(int i=0; i< users.length(); i++){
            // optLong gives 0 for a missing id, which never equals a real user id. An entry that
            // is not an object makes optJSONObject return null and this call throw.
            Long user_id = users.optJSONObject(i).optLong("id");
            if(apiRequest.userId.equals(user_id)){
                notAllowedUsers.add(user_id);
            }
        }
        return notAllowedUsers;
    }
}
