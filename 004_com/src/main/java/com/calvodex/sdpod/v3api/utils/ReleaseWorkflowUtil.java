package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

/** The workflows of releases: a release's workflow may drive its stages, allowing only those it names. */
public class ReleaseWorkflowUtil {

    private static ReleaseWorkflowUtil instance = null;

    public static synchronized ReleaseWorkflowUtil getInstance() {
        if (instance == null) {
            instance = new ReleaseWorkflowUtil();
        }
        return instance;
    }

    /** Whether the release's workflow names the stages it allows (ReleaseUtil.getAllowedStageIds). */
    public boolean isWFDrivenStageEnabled(EntityBeanObject release) throws Exception {
        return !ReleaseUtil.getInstance().getAllowedStageIds(release).isEmpty();
    }
}
