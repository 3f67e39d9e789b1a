package com.calvodex.zrmeinteg.sync;

/** The reports integration's sync as the other parts reach it: the upload's status and its stop, kept by DataSyncer. */
public class SyncOperations {

    private static final SyncOperations INSTANCE = new SyncOperations();

    public static SyncOperations getInstance() {
        return INSTANCE;
    }

    public String getUploadStatus() throws Exception {
        return DataSyncer.getInstance().getUploadStatus();
    }

    public boolean isRegualarSyncEnabled() throws Exception {
        return DataSyncer.getInstance().isRegualarSyncEnabled();
    }

    public void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        DataSyncer.getInstance().stopUploadActivities(isStopAllProcess, message, errorMessage);
    }
}
