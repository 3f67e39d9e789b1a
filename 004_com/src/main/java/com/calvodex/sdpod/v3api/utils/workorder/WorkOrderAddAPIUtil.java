package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * A request's add through the v3 API, after its rows are stored (WorkOrderListener): the request's history gets its
 * "CREATE" entry and the attachments given with it are taken on. The editions' add utils (MSP, SCP) extend it.
 */
public class WorkOrderAddAPIUtil extends WorkOrderAPIUtil {

    private static WorkOrderAddAPIUtil instance;

    public WorkOrderAddAPIUtil() throws Exception {
        super();
    }

    public static synchronized WorkOrderAddAPIUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new WorkOrderAddAPIUtil();
        }
        return instance;
    }

    public void invokePostDBHandlingForAdd(WorkOrder woBean, EntityEvent event) throws Exception {
        invokePostDBHandlingForAdd(woBean, getWOTransientObjFromEntityEvent(event).getDataObjectOfEntity(), event);
    }

    public void invokePostDBHandlingForAdd(WorkOrder woBean, DataObject woDO, EntityEvent event) throws Exception {
        WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
        DataObject historyDO = handleHistoryForAdd(woDO, woTransObj);
        Long workOrderId = (Long) woBean.getId();
        historyDO.addRow(createWOHistoryRow(workOrderId, event.request == null ? null : event.request.userId, "CREATE", System.currentTimeMillis(), null));
        DataAccess.add(historyDO);
        handleAttachments(workOrderId, event, woTransObj);
    }

    /** The history rows of the add, into which the editions put their own; none of its own beyond "CREATE". */
    public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
        return new WritableDataObject();
    }

    /**
     * The values a new request takes before it is stored: without a site, the site of its requester
     * (assignRequesterSite), as a request's change takes the site of its new on-behalf-of user.
     */
    public void setAddRequestPreDefaultValues(WorkOrder woBean) throws Exception {
        if (woBean.getSiteID() == null) {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            assignRequesterSite(woBean, "Requester".equals(sdUtil.getUserTypeFromAPIContext()) && !sdUtil.isSystemUserInAPI());
        }
    }

    /**
     * The request's site from its requester: for a requester's own request the site its template sets, else the
     * site of the user it is raised on behalf of, or of its requester (-1 is no site).
     */
    protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester) throws Exception {
        Long siteId = Boolean.TRUE.equals(isRequester) ? getTemplateSite(woBean.getTemplateID()) : null;
        Long userId = woBean.getOBOUserId() != null ? woBean.getOBOUserId() : woBean.getRequesterID();
        if (siteId == null && userId != null) {
            siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
        }
        if (siteId != null && !siteId.equals(-1L)) {
            woBean.setSiteID(siteId);
        }
    }
}
