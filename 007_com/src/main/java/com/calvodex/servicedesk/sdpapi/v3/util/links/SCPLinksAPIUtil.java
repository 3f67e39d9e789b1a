/*
 * Adds a close-without-notification action to the request links built by the parent class. The
 * action is offered to technicians who may modify requests, and only while the request is not
 * closed. The single instance is built in a static block, and the constructor is private.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.logging.Logger;

import org.json.JSONArray;

public class SCPLinksAPIUtil
  extends MSPLinksAPIUtil
{
  private static final Logger LOGGER = Logger.getLogger(SCPLinksAPIUtil.class.getName());
  
  private static SCPLinksAPIUtil util = null;
  
  public static synchronized SCPLinksAPIUtil getInstance()
  {
    return util;
  }
  
  static
  {
    util = new SCPLinksAPIUtil();
  }
  
  private SCPLinksAPIUtil() {}
  
  public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean)
    throws Exception
  {
    JSONArray requestLinks = super.getRequestLinksDetails(woId, isTech, userId, woDO, woBean);
    // These checks look at the current session's user through ServiceDeskUtil. A null list from
    // the parent is returned unchanged.
    if ((requestLinks != null) && (ServiceDeskUtil.getInstance().isTechnician()) && (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")))
    {
      // woDO must carry a WorkOrderStates row, because the status id read here is turned into the
      // internal status name.
      Long reqStatusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
      String status = SDUtil.getInstance().getStatusInternalName(reqStatusId, null);
      if (!"Closed".equals(status)) {
        addEntryForJSONObject("close_without_notif", "post", requestLinks);
      }
    }
    return requestLinks;
  }
}
