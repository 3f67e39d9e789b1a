/*
 * After a backup-approver configuration is added or updated, notifies the affected users through
 * BackupApproverUtil. When asked to and not already done, it also moves pending approvals to the
 * backup user. A notification failure is printed and does not stop the move step. beforeDBEvent
 * does nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Logger;

public class BackupApproverListener implements EntityListener {
	
	private static Logger logger = Logger.getLogger(BackupApproverListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
			EntityBeanObject entityBean = event.new_beanobj;
			try {
				BackupApproverUtil.getInstance().notifyUsersForBackupConfig(entityBean);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Boolean isPendingApprovalsMoved = entityBean.getBoolean("is_pending_approvals_moved");
			Boolean movePendingApprovals = entityBean.getBoolean("move_pending_approvals");

			// The move runs only when move_pending_approvals is true and
			// is_pending_approvals_moved is still false, so a save of an already-moved
			// configuration does not repeat it.
			if (!isPendingApprovalsMoved && movePendingApprovals) {
				Long configId = entityBean.getLong("id");
				// The source user is the id of the "user" object, and the target is the "value"
				// field of the "from" object.
				Long fromUserId = entityBean.getJSONObject("user").getLong("id");
				Long toUserId = entityBean.getJSONObject("from").getLong("value");
				BackupApproverUtil.getInstance().movePendingIfRequired(configId, fromUserId, toUserId);
			}
		}
	}

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
