/*
 * Struts action that answers in plain text with the DC customer ID linked to a service-desk
 * account. Both operations first test the DC connection; if it is down they write a localized
 * "stopped" message and end. "getdccusid" finds the account by name or by ID and prints
 * "dccustomerid:<id>", or "dccustomerid:-1" when no ID is found. "getFirstCustomerID" uses the
 * given account, or the current user's first account, and prints the ID or a localized "not
 * synced" message. getDCCustomerID calls the DC plugin servlet and reads the customerId attribute
 * from its XML reply. execute always returns null, so the text written to the response is the
 * whole reply.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCMSPAction extends Action {
    private static Logger logger = Logger.getLogger(DCMSPAction.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request, HttpServletResponse response)
                  throws Exception {
      String operation = request.getParameter("operation");
      // The connection test runs before the operation is inspected, so it also runs for a missing
      // or unknown operation, which writes nothing.
      boolean isDCRunning = DCUtil.getInstance().testDCConnection();
      if (operation != null && operation.equalsIgnoreCase("getdccusid")) {
          String accountName = request.getParameter("accountName");
          if (!isDCRunning){
              PrintWriter out = response.getWriter();
              out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
              out.close();
              return null;
          }
          // When accountName is absent, accountID must hold a numeric account ID, and the name is
          // looked up from it.
          if(accountName == null) {
              String accountID = request.getParameter("accountID");
              accountName = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(accountID));
          }
          String dcCustomerID = getDCCustomerID(request, accountName);
          // getDCCustomerID returns null when DC is not compatible, when the reply has no
          // CustomerInfo element, or when the call fails; all of these print "-1".
          if (dcCustomerID != null) {
              PrintWriter out = response.getWriter();
              out.print("dccustomerid:" + dcCustomerID);
              out.close();
          }
          else{
              PrintWriter out = response.getWriter();
              out.print("dccustomerid:-1");
              out.close();
          }
      }
      else if (operation != null && operation.equalsIgnoreCase("getFirstCustomerID")) {
          if (!isDCRunning){
              PrintWriter out = response.getWriter();
              out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tech.enable_dc_login.dc_stopped"));
              out.close();
              return null;
          }
          String oldAccountId = request.getParameter("accountID");
          // An absent ID or "0" means no account was chosen, so the first key from the current
          // user's account map is used; which key comes first depends on the order of the map
          // returned by getAllAccounts.
          if(oldAccountId == null || oldAccountId.equals("0")) {
              Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
              Iterator accountIter = accountsMap.keySet().iterator();
              if (accountIter.hasNext()) {
                  oldAccountId = "" + (Long) accountIter.next();
              }
          }
          String accountName = MSPFactory.getAccountUtil().getAccountName(Long.parseLong(oldAccountId));
          String dcCustomerID = getDCCustomerID(request, accountName);
          // A DC reply of "-1" is treated like a missing ID and produces the "not synced" message.
          if(dcCustomerID!= null && !dcCustomerID.equalsIgnoreCase("-1")){
              PrintWriter out = response.getWriter();
              out.print("dccustomerid:" + dcCustomerID);
              out.close();
          }
          else{
              PrintWriter out = response.getWriter();
              out.print(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.dc.dcmenu.account_not_sync_in_dc"));
              out.close();
          }
      }
      return null;
  }


    /**
     * Returns the DC customer ID for an account name, or null when none is found.
     */
    private String getDCCustomerID(HttpServletRequest request, String accountName) {
        String customerId = null;
        try {
            // When DCCommonUtil reports the versions as not compatible, returns null without
            // contacting DC.
            if (!DCCommonUtil.getInstance().isCompatable()) {
                return customerId;
            }
            String servletUrl = DCCommonUtil.getInstance().getDCPluginServletURL();
            request.getSession().getId();
            String apiKey = DCCommonUtil.getInstance().getDCApiKey();
            // Adds action, customerName and apiKey one after another to the servlet URL through
            // DCCommonUtil, which builds the query string.
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "action", "getCustomerID");
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "customerName", accountName);
            servletUrl = DCCommonUtil.getInstance().addRequestParameter(servletUrl, "apiKey", apiKey);
            URL conn_url = new URL(servletUrl);
            String contentType = "text/xml; charset=\"UTF-8\"";
            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType,
                    true, true, true);
            Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
            if (doc != null) {
                Element root = doc.getDocumentElement();
                NodeList list = root.getElementsByTagName("CustomerInfo");
                // If the reply holds several CustomerInfo elements, each overwrites customerId, so
                // the last one's value is returned.
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    NamedNodeMap map = node.getAttributes();
                    Node customerIdNode = map.getNamedItem("customerId");
                    customerId = customerIdNode.getNodeValue();
                }
                return customerId;
            } else {
                return customerId;
            }
        }
        catch(Exception e){
            // Any failure, including a connection or XML parse error, is logged as a warning, and
            // null is returned to the caller.
            logger.log(Level.WARNING, "getDCCustomerID() Exception : ", e);
        }
        return customerId;
    }
}
