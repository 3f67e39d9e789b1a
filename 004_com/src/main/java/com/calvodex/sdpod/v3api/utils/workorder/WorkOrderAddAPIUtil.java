package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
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
}
