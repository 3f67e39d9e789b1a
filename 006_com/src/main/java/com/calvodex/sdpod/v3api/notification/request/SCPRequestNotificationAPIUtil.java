/*
 * Supplies the notification-API helper for this edition and adjusts what it inherits. A single
 * shared instance is built once through a holder class. The holder prefers an implementation
 * registered with ServiceDeskUtil under a key and falls back to this class. The parent's
 * placeholder map for request notifications loses its site, department and on-behalf entries,
 * gains product entries when that module is on, and gains a sub-account entry for most
 * notification types. The parent's list of rule-driven notify types is extended with four
 * sales-rep types.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPRequestNotificationAPIUtil extends MSPRequestNotificationAPIUtil
{
  private static java.util.logging.Logger logger = Logger.getLogger(SCPRequestNotificationAPIUtil.class.getName());
  
  /**
   * Holder class: its static block runs only when getInstance first reads instance, and the JVM
   * runs it once, so the lookup is both lazy and one-time. If the lookup or the cast throws, the
   * error is logged and instance stays null, which getInstance then returns.
   */
  private static class ObjectHolder
  {
    public static SCPRequestNotificationAPIUtil instance;
    static
    {
      try
      {
        ServiceDeskUtil.getInstance();
        instance = (SCPRequestNotificationAPIUtil)ServiceDeskUtil.getUtilClassInstance("REQUESTNOTIFICAIONAPI_UTIL", null);
        if (instance == null) {
          instance = new SCPRequestNotificationAPIUtil();
        }
      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, "Unable to instantiate class for SCPRequestNotificationAPIUtil:", e);
      }
    }
  }
  
  public static SCPRequestNotificationAPIUtil getInstance()
  {
    return ObjectHolder.instance;
  }
  
  @Override
  protected HashMap addOrRemoveMSPSpecificDollarVariables(HashMap map, String notifType, ResourceBundle bnd)
  {
    try
    {
      // The parent's map is the base, and every later step only removes or adds keys on it. If a
      // later step throws, the catch returns whatever map holds at that point, which may be partly
      // edited.
      map = super.addOrRemoveMSPSpecificDollarVariables(map, notifType, bnd);
      map.remove("${site.name}");
      map.remove("${siteDescription}");
      map.remove("${siteAddress}");
      map.remove("${siteCity}");
      map.remove("${sitePostalcode}");
      map.remove("${requester.department.name}");
      map.remove("${on_behalf_of.name}");
      if (ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
        map.put("${product.name}", bnd.getString("sdp.field.product"));
        map.put("$ProductComment", bnd.getString("sdp.accounts.associateproduct.comments"));
        map.put("$producttype", bnd.getString("sdp.customer.sales.import.producttype"));
        map.put("$warrantyperiodyrs Years $warrantyperiodmths Months", bnd.getString("sdp.customer.sales.import.warrantyperiod"));
      }
      // Lowercased once so the substring checks ignore case. For example, "Solution_Approve"
      // becomes "solution_approve", contains "solution", and gets no sub-account entry. Maps that
      // already carry $TaskId are skipped the same way. A null notifType throws here and falls to
      // the catch.
      String notif_type = notifType.toLowerCase();
      if ((!notif_type.contains("solution")) && (!notif_type.contains("backupapprover")) && (!notif_type.contains("leavenotification_e-mail")) && (!notif_type.contains("announcement_notify")) && (!notif_type.contains("notify_portalowner")) && (!notif_type.contains("approval_tech_notification")) && (!map.containsKey("$TaskId"))) {
        map.put("${requester.subaccount.name}", bnd.getString("scp.account.subaccount"));
      }
      return map;
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, "Excepion occured in addOrRemoveMSPSpecificDollarVariables in SCPRequestNotificationAPIUtil", e);
    } 
    return map;
  }
  
  @Override
  public ArrayList<String> supportedNotifyTypeFromRules()
  {
    // Appends to the list the parent returns, so the four sales-rep types come after the parent's
    // entries.
    ArrayList<String> types = super.supportedNotifyTypeFromRules();
    types.add("SalesRepAck_Thread_E-Mail");
    types.add("SalesRepAck_E-Mail");
    types.add("SalesRepUpdate_E-Mail");
    types.add("SalesRepInfo_E-Mail");
    return types;
  }
}
