package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;

/**
 * The fail-over service (FOS) as the server sees it: the service leaves its start marker fos/SDPFosStart.txt beside
 * the server's folder when it started the server (the marker that MonitorReplFilesSchedule replicates under).
 */
public class FOSUtils {

    private static final FOSUtils INSTANCE = new FOSUtils();

    public static FOSUtils getInstance() {
        return INSTANCE;
    }

    /** Whether the fail-over service started this server (its start marker is there). */
    public boolean isStartedViaFOSService() {
        return new File(ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "fos" + File.separator + "SDPFosStart.txt").exists();
    }
}
