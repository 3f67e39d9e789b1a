package com.calvodex.sdpod.v3api.bean;

/** What the AI predicted from an approver's mail reply (ZIA_ApprovalPrediction; entity "zia_approval_prediction"). */
public class ZIAApprovalPrediction extends EntityBeanObject {

    public void setMailContent(String content) {
        put("mail_content", content);
    }

    public void setPrediction(String prediction) {
        put("prediction", prediction);
    }

    public void setActionDate(long actionDate) {
        setDateTimeValue("action_date", actionDate);
    }

    public void setApprovalId(Long approvalId) {
        put("approval_id", approvalId);
    }

    public void setVerifiedBy(Long userId) {
        put("verified_by", userId);
    }

    public void setVerifiedOn(long verifiedOn) {
        setDateTimeValue("verified_on", verifiedOn);
    }

    public void setModuleId(long moduleId) {
        put("module_id", moduleId);
    }

    /** The prediction's index entry of its module's record (ZIAModuleMapper.addPredictionIndex). */
    public void setZid(Long zid) {
        put("zid", zid);
    }
}
