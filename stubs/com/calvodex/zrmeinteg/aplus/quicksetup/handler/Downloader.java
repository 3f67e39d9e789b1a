/*
 * Stand-in for the reports integration's quick setup download (com.calvodex.zrmeinteg.aplus.quicksetup): the analytics
 * server's installer comes from its maker's site, which this server does not reach; a download is recorded as failed.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;

public class Downloader {

    private static final Downloader INSTANCE = new Downloader();

    public static Downloader getInstance() {
        return INSTANCE;
    }

    /** Forgets the attributes of the last download. */
    public void removeDownloadSpecificAttributes() throws Exception {
        AplusQSUtil state = AplusQSUtil.getInstance();
        state.removeAplusAttribute("download_status");
        state.removeAplusAttribute("executablePath");
        state.saveToJsonFile();
    }

    /** Records that the installer could not be downloaded. */
    public static void initiateDownload() throws Exception {
        AplusQSUtil state = AplusQSUtil.getInstance();
        state.addAplusAttribute("download_status", "ERROR");
        state.saveToJsonFile();
    }
}
