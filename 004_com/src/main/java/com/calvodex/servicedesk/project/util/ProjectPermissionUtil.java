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
}
