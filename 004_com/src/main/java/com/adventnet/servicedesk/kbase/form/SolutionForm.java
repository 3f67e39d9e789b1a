/*
 * Holds one knowledge-base solution as plain fields with getters and setters, so callers fill and
 * read it freely without any call order. Setters that take an Object turn a row value into text,
 * and the Boolean setters for public and user-group flags fold null into false. A few getters read
 * beyond the fields: the approval status name and the viewing checks ask the service-desk
 * utilities at call time. getSolutionFormAsJSON picks named fields into JSON, deriving a
 * markup-free excerpt of the description.
 */
package com.adventnet.servicedesk.kbase.form;

import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * A knowledge-base solution as the solutions' forms and SolutionUtil hand it on: the properties that
 * SolutionUtil's "Table:COLUMN" map (getSolutionDBTOJForm) fills through SDFormUtil, and the request's
 * own values (attachments, owners, user groups, comment, operation).
 */
public class SolutionForm {

    private Long topic;
    private Long solutionID;
    private String title;
    private String description;
    private Long approvalStatusID;
    private String solutionType;
    private Boolean hasAttahments;
    private Long createdBy;
    private Long lastModifiedBy;
    private String keywords;
    private Long reviewDate;
    private Long expiryDate;
    private Boolean reviewNotified;
    private Boolean expiryNotified;
    /**
     * Kept as a primitive, so it is false until setIsPublic receives Boolean.TRUE.
     */
    private boolean isPublic;
    private Long createdTime = -1L;
    /**
     * Like createdTime, starts at -1, so updatedon in getSolutionFormAsJSON gives -1 for a form
     * that was never given a time.
     */
    private Long updatedTime = -1L;
    private Long viewCount;
    /**
     * Primitive like isPublic; setHasSolutionHaveUG maps null and FALSE to false.
     */
    private boolean hasSolutionHaveUG;
    /**
     * These three setters store the caller's array itself, so later changes to that array show
     * through the getters.
     */
    private String[] attId;
    private String[] solutionOwnerID;
    private String[] selectedUserGroupsId;
    private String comment;
    private String operation;
    /**
     * Starts as TRUE, unlike the primitive flags below, which start false; the setter accepts
     * null, so a reader must allow for it.
     */
    private Boolean isNotificationRequired = Boolean.TRUE;
    private boolean isUpdateAttachmentStatus;
    private boolean isUpdateViewCount;
    private Long problemID;
    private Long requestID;

    public Long getTopic() { return topic; }
    public void setTopic(Long topic) { this.topic = topic; }
    public Long getSolutionID() { return solutionID; }
    public void setSolutionID(Long solutionID) { this.solutionID = solutionID; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /** A value read from a row (a request's title), as text. */
    public void setTitle(Object title) { this.title = title == null ? null : title.toString(); }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    /** A value read from a row (a resolution), as text. */
    public void setDescription(Object description) { this.description = description == null ? null : description.toString(); }
    public Long getApprovalStatusID() { return approvalStatusID; }
    public void setApprovalStatusID(Long approvalStatusID) { this.approvalStatusID = approvalStatusID; }
    public String getSolutionType() { return solutionType; }
    public void setSolutionType(String solutionType) { this.solutionType = solutionType; }
    public Boolean getHasAttahments() { return hasAttahments; }
    public void setHasAttahments(Boolean hasAttahments) { this.hasAttahments = hasAttahments; }
    public Long getCreatedBy() { return createdBy; }
    public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }
    public Long getLastModifiedBy() { return lastModifiedBy; }
    public void setLastModifiedBy(Long lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }
    public String getKeywords() { return keywords; }
    public void setKeywords(String keywords) { this.keywords = keywords; }
    public Long getReviewDate() { return reviewDate; }
    public void setReviewDate(Long reviewDate) { this.reviewDate = reviewDate; }
    public Long getExpiryDate() { return expiryDate; }
    public void setExpiryDate(Long expiryDate) { this.expiryDate = expiryDate; }
    public Boolean getReviewNotified() { return reviewNotified; }
    public void setReviewNotified(Boolean reviewNotified) { this.reviewNotified = reviewNotified; }
    public Boolean getExpiryNotified() { return expiryNotified; }
    public void setExpiryNotified(Boolean expiryNotified) { this.expiryNotified = expiryNotified; }
    public boolean getIsPublic() { return isPublic; }
    /**
     * Boolean.TRUE.equals gives false for both null and FALSE, e.g. setIsPublic(null) makes
     * getIsPublic() return false.
     */
    public void setIsPublic(Boolean isPublic) { this.isPublic = Boolean.TRUE.equals(isPublic); }
    /** -1 until a time is given (SolutionUtil.addSolutionDetails then stamps the add's time). */
    public Long getCreatedTime() { return createdTime; }
    public void setCreatedTime(Long createdTime) { this.createdTime = createdTime; }
    public Long getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(Long updatedTime) { this.updatedTime = updatedTime; }
    public Long getViewCount() { return viewCount; }
    public void setViewCount(Long viewCount) { this.viewCount = viewCount; }
    public boolean getHasSolutionHaveUG() { return hasSolutionHaveUG; }
    public void setHasSolutionHaveUG(Boolean hasSolutionHaveUG) { this.hasSolutionHaveUG = Boolean.TRUE.equals(hasSolutionHaveUG); }
    public String[] getAttId() { return attId; }
    public void setAttId(String[] attId) { this.attId = attId; }
    public String[] getSolutionOwnerID() { return solutionOwnerID; }
    public void setSolutionOwnerID(String[] solutionOwnerID) { this.solutionOwnerID = solutionOwnerID; }
    public String[] getSelectedUserGroupsId() { return selectedUserGroupsId; }
    public void setSelectedUserGroupsId(String[] selectedUserGroupsId) { this.selectedUserGroupsId = selectedUserGroupsId; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public Boolean getIsNotificationRequired() { return isNotificationRequired; }
    public void setIsNotificationRequired(Boolean isNotificationRequired) { this.isNotificationRequired = isNotificationRequired; }
    public boolean getIsUpdateAttachmentStatus() { return isUpdateAttachmentStatus; }
    public void setIsUpdateAttachmentStatus(boolean isUpdateAttachmentStatus) { this.isUpdateAttachmentStatus = isUpdateAttachmentStatus; }
    public boolean getIsUpdateViewCount() { return isUpdateViewCount; }
    public void setIsUpdateViewCount(boolean isUpdateViewCount) { this.isUpdateViewCount = isUpdateViewCount; }
    public Long getProblemID() { return problemID; }
    public void setProblemID(Long problemID) { this.problemID = problemID; }
    public Long getRequestID() { return requestID; }
    public void setRequestID(Long requestID) { this.requestID = requestID; }

    /** The approval status's name (SolutionStatus), e.g. "Approved". */
    public String getDisp_ApprovalStatus() throws Exception {
        // A form with no approval status returns null without a lookup.
        return approvalStatusID == null ? null : SolutionDetailsUtil.getInstance().getSolutionStatusName(approvalStatusID);
    }

    /** The user who saves the solution as Approved approves it himself: he holds the SolutionsApprove role. */
    public Boolean getisUserSelfApprover() throws Exception {
        // Depends only on the current user's roles, not on this solution's fields, so every form
        // gives the same answer for one user.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove");
    }

    /**
     * A technician views solutions with the ViewSolutions role; anyone else only an approved public solution
     * that SolutionPermissionUtil lets him reach (its user groups).
     */
    public boolean isSolutionViewable() throws Exception {
        // Whether the caller is a technician decides which rule applies; the two rules are never
        // combined.
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            // A technician without ViewSolutions gets false even for a solution that the
            // permission check below would allow.
            return ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
        }
        // A form with no solution id, such as one not yet saved, is never viewable for a
        // non-technician, and the permission check is skipped.
        return solutionID != null && SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(solutionID);
    }

    /**
     * The named fields of the solution: id, title, description, trimmeddescription (the description's text
     * without its markup, at most 250 characters), topic, views, updatedon.
     */
    public JSONObject getSolutionFormAsJSON(String[] fields) {
        JSONObject json = new JSONObject();
        // A null fields array throws NullPointerException here; an empty array gives an empty
        // object.
        for (String field : fields) {
            switch (field) {
                // org.json's put with a null value removes the key, so a field that is null is
                // left out of the result rather than written as null.
                case "id": json.put(field, solutionID); break;
                case "title": json.put(field, title); break;
                case "description": json.put(field, description); break;
                case "trimmeddescription":
                    // Jsoup drops the tags and joins the text, so "<p>Reset <b>the</b>
                    // password</p>" becomes "Reset the password"; a null description gives "".
                    String text = description == null ? "" : Jsoup.parse(description).text();
                    // Only the length after stripping counts: a 300-character text keeps its first
                    // 250 characters, and a text of exactly 250 is kept whole.
                    json.put(field, text.length() > 250 ? text.substring(0, 250) : text);
                    break;
                case "topic": json.put(field, topic); break;
                case "views": json.put(field, viewCount); break;
                case "updatedon": json.put(field, updatedTime); break;
                // A name not in this list, such as a misspelt one, is skipped silently rather than
                // raising an error.
                default: break;
            }
        }
        return json;
    }
}
