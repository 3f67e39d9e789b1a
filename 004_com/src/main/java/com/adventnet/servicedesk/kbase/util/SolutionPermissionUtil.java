package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Who may do what with the solutions: the operations' roles, a requester's reach by user groups. */
public class SolutionPermissionUtil {

    /** The role each operation of the solutions' forms asks for. */
    private static final Map<String, String> OPERATION_ROLES = new HashMap<>();

    static {
        OPERATION_ROLES.put("ViewSolution", "ViewSolutions");
        OPERATION_ROLES.put("AddSolution", "CreateSolutions");
        OPERATION_ROLES.put("UpdateSolution", "ModifySolutions");
        OPERATION_ROLES.put("DeleteSolution", "ModifySolutions");
    }

    private static class ObjectHolder {
        public static SolutionPermissionUtil instance = new SolutionPermissionUtil();
    }

    public static SolutionPermissionUtil getInstance() {
        return ObjectHolder.instance;
    }

    /** Throws the not-authorized failure unless the user holds the operation's role. */
    public void checkIfUserAuthorized(String operation) throws Exception {
        String role = OPERATION_ROLES.get(operation);
        if (role == null || !ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
            throw MessageUtil.getInstance().constructNotAuthorizedSDException();
        }
    }

    /**
     * Viewing a solution: a technician needs the ViewSolutions role; anyone else, a signed-in requester or a
     * non-login user, the solution's own openness to him.
     */
    public void checkIfUserAuthorized(String operation, Long solutionId) throws Exception {
        if (ServiceDeskUtil.getInstance().isTechnician() || !"ViewSolution".equals(operation)) {
            checkIfUserAuthorized(operation);
        } else if (solutionId == null || !(ServiceDeskUtil.getInstance().getUserId() == null
                ? SolutionDetailsUtil.getInstance().isSolutionAuthorizedForNonLogin(solutionId) : isUserPermittedForSolutionForward(solutionId))) {
            throw MessageUtil.getInstance().constructNotAuthorizedSDException();
        }
    }

    /** Expiring a solution needs a comment that says why (4012, the mandatory field, without one). */
    public void checkExpireCallHaveComments(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        JSONObject solution = input == null ? null : input.optJSONObject("solution");
        String comments = solution == null ? null : solution.optString("comments", null);
        if (comments == null || comments.trim().isEmpty()) {
            throw new SDPAPIException(4012, "comments");
        }
    }

    /**
     * A requester reaches (and may forward) an approved public solution not in trash that is kept to no user
     * group, or to one of his.
     */
    public boolean isUserPermittedForSolutionForward(Long solutionId) throws Exception {
        DataObject dobj = SolutionDetailsUtil.getInstance().getSolutionDataObject(solutionId);
        if (!dobj.containsTable("SolutionInfo")) {
            return false;
        }
        Row info = dobj.getFirstRow("SolutionInfo");
        Long approved = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        if (!Boolean.TRUE.equals(info.get("ISPUBLIC")) || info.get("DELETEDTIME") != null || approved == null || !approved.equals(dobj.getFirstValue("Solution", "STATUSID"))) {
            return false;
        }
        if (!Boolean.TRUE.equals(info.get("HAS_USER_GROUP"))) {
            return true;
        }
        ArrayList groups = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
        return !groups.isEmpty() && !com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SolutionUGMapping",
                new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solutionId, 0)
                        .and(new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), groups.toArray(), 8))).isEmpty();
    }

    /** The solutions kept to one of these user groups, as a subquery of SolutionUGMapping. */
    public DerivedColumn getUserPermittedSolutions(ArrayList userGroups) throws Exception {
        return HdSelectQueryUtil.getDerivedColumn("SolutionUGMapping", "SOLUTIONID", "USERGROUPID", userGroups.toArray(), 8);
    }
}
