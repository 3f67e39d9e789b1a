/*
 * Narrows notification template searches under an MSP license for account-based request
 * notifications. It joins NotifyRulesAccountMapping and adds an ACCOUNTID criterion, so only one
 * account's templates are returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPNotificationTemplateHandler extends NotificationTemplateHandler {

	public MSPNotificationTemplateHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(MSPNotificationTemplateHandler.class.getName());

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		Criteria cri = super.getSearchCriteria(input, query);
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            // module, notifyType and woID are transient values on the current API request. The
            // work order's own account is preferred, and the thread's account is used only when no
            // woID is set.
            APIRequest req = APIContext.getAPIRequest();
            String module = (String) req.getTransientValue("module");//No I18N
            String notifyType = (String) req.getTransientValue("notifyType");//No I18N
            Long woID = (Long) req.getTransientValue("woID");//No I18N
            Long accountId = woID != null ? MSPDeskUtil.getInstance().getWOAccountId(woID) : MSPThreadLocal.getAccountId();//No I18N

            JSONObject inputData = input.getListInfo();
            // NOTIFYLIST is copied into a list so notifyType can be tested with contains.
            ArrayList accBasedNotificationsTypes = new ArrayList(Arrays.asList(MSPDefaultConfigAction.NOTIFYLIST.toArray()));

            // All four conditions must hold, or the base criteria is returned unchanged. The join
            // is added to the caller's query object itself, so it stays on that query along with
            // the returned criterion.
            if (inputData != null && notifyType != null && "request".equals(module) && accBasedNotificationsTypes.contains(notifyType)) {
                logger.log(Level.INFO, " Account ID {0} For getting account based notification Template", accountId);
                query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, 2));//No I18N
                Criteria accCrit = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, 0, false);
                cri = cri.and(accCrit);
            }
        }
		return cri;
	}
}
