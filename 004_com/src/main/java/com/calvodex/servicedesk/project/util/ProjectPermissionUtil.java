package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;

/** Who may see the projects: the bridge's check (the Projects module on and the signed-in user a technician). */
public class ProjectPermissionUtil {

    private static final ProjectPermissionUtil INSTANCE = new ProjectPermissionUtil();

    public static ProjectPermissionUtil getInstance() {
        return INSTANCE;
    }

    public boolean isUserAllowedToViewProjectsTab() {
        return new AeSdpBridgeImpl().isUserAllowedToViewProjectsTab();
    }

    /**
     * Whether the signed-in user may view the project, or the milestone ("milestone"), of that id: he may see the
     * projects and the record (a milestone's project) exists.
     */
    public boolean canUserViewProjectOrMilestone(String module, Long moduleId) throws Exception {
        Long projectId = "milestone".equals(module) ? MileStoneUtil.getInstance().getParentProjectID(moduleId) : moduleId;
        return isUserAllowedToViewProjectsTab() && projectId != null && ProjectUtil.getInstance().getProjectDetails(projectId) != null;
    }
}
