/*
 * Stand-in for the AI service's approval prediction (whether an approver's mail reply approves): the service holds
 * the model and the data it was trained on. It is another program, which this server does not reach: it holds no
 * data here, so its data sets are empty and no portal's labels are merged into its model.
 */
package com.calvodex.servicedesk.sdpai.utils;

public class ApprovalPrediction {

    private static ApprovalPrediction instance = null;

    public static synchronized ApprovalPrediction getInstance() {
        if (instance == null) {
            instance = new ApprovalPrediction();
        }
        return instance;
    }

    /** The rows of the model's default data set. */
    public Long getDefaultDataSize() {
        return 0L;
    }

    /** The rows of the default data set with those the portals added. */
    public Long getTotalDataSize() {
        return 0L;
    }

    public boolean isMergedLabelDataPresentForPortal(long portalId) {
        return false;
    }
}
