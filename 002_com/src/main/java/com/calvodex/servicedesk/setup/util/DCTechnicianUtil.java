package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.utils.DCException;

import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A technician's sync with the desktop-management server (a host reached through DCCommonUtil), as
 * DCBundlingUtil syncs one: the technician's login, password and mail (DCBundlingUtil's properties) with his DC
 * role, sent to the server's plug-in servlet (action addPlugInUser, the operation "Save" or "delete"); the
 * server answers a DCStatus, whose message on a failure is the status message, "" on success.
 */
public class DCTechnicianUtil {

    private static final Logger LOGGER = Logger.getLogger(DCTechnicianUtil.class.getName());
    private static final DCTechnicianUtil INSTANCE = new DCTechnicianUtil();

    /** The properties that the server takes, as DCBundlingUtil sends them. */
    private static final String[] PARAMS = {"userName", "userDomain", "password", "salt", "bpassword", "bsalt", "algorithm",
            "createdtime", "email", "phNumber", "oldDomainName", "role", "isHiddenUser", "userID"};

    public static DCTechnicianUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the server is integrated in plug-in mode and of a build that the service desk supports. */
    public boolean isIntegrationCompatable() throws Exception {
        return DCCommonUtil.getInstance().isCompatable() && DCBundlingUtil.getInstance().isDCCompatible();
    }

    /** Sends a new technician (the user of userDO, with the form's DC role) to the server; the status message. */
    public String convertUserDetailsToProps(DataObject userDO, TechnicianDefForm f) throws Exception {
        Properties props = getTechnicianProps(userDO, f);
        return getResponseData(getParamsValues("Save", props), props);
    }

    /** Sends a changed technician, with the domain he had, to the server; the status message. */
    public String getUpdateUserProps(String oldDomainName, DataObject userDO, TechnicianDefForm f, String module) throws Exception {
        Properties props = getTechnicianProps(userDO, f);
        if (oldDomainName != null) {
            props.put("oldDomainName", oldDomainName);
        }
        return getResponseData(getParamsValues(module, props), props);
    }

    private Properties getTechnicianProps(DataObject userDO, TechnicianDefForm f) throws Exception {
        Properties props = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties((Long) userDO.getFirstValue("AaaUser", "USER_ID"));
        String dcLogin = f.getIsEnableDCLogin();
        if (f.getDcRole() != null && ("on".equalsIgnoreCase(dcLogin) || "true".equalsIgnoreCase(dcLogin))) {
            props.put("role", f.getDcRole());
        } else {
            props.put("isHiddenUser", "true");
        }
        return props;
    }

    /** Tells the server of the deleted technician whose login (an AaaLogin row) is the i-th of the list; the status message. */
    public String getUserProps(List userDetailsList, int i) throws Exception {
        Row login = (Row) userDetailsList.get(i);
        Properties props = new Properties();
        props.put("userID", login.get("USER_ID"));
        props.put("userName", login.get("NAME"));
        props.put("userDomain", login.get("DOMAINNAME") == null ? "-" : login.get("DOMAINNAME"));
        return getResponseData(getParamsValues("delete", props), props);
    }

    /** Sends a technician's properties to the server, when it is integrated; the status message. */
    public String updateSDPUserToDC(DataObject dObj, EntityBeanObject inputJSON, EntityBeanObject oldBean, String module, Properties props) {
        try {
            return isIntegrationCompatable() ? getResponseData(getParamsValues(module, props), props) : "";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The technician could not be sent to the desktop-management server", e);
            return "";
        }
    }

    /** The plug-in servlet's address for the operation, with the server's API key and the technician's properties. */
    public String getParamsValues(String module, Properties props) throws Exception {
        DCCommonUtil dc = DCCommonUtil.getInstance();
        String url = dc.addRequestParameter(DCCommonUtil.DC_PLUGIN_URL, "apiKey", dc.getDCApiKey());
        url = dc.addRequestParameter(url, "action", "addPlugInUser");
        url = dc.addRequestParameter(url, "operation", module);
        for (String param : PARAMS) {
            if (props.get(param) != null) {
                url = dc.addRequestParameter(url, param, String.valueOf(props.get(param)));
            }
        }
        return url;
    }

    /**
     * Calls the server (posting the customer names that the properties hold, a JSON array) and reads its DCStatus:
     * "" on success, else its message.
     */
    public String getResponseData(String servletUrl, Properties props) throws Exception {
        Object customers = props.get("customerNames");
        URLConnection conn = DCCommonUtil.getInstance().createSDPURLConnection(servletUrl, "text/xml; charset=\"UTF-8\"", true, true, true);
        if (customers != null) {
            try (OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                out.write(customers.toString());
            }
        }
        Document doc = DCCommonUtil.getInstance().createDocument(conn.getInputStream());
        if (doc == null) {
            throw new DCException("Unable to update User details .", 0);
        }
        String message = null;
        NodeList list = doc.getDocumentElement().getElementsByTagName("DCStatus");
        for (int i = 0; i < list.getLength(); i++) {
            NamedNodeMap attributes = list.item(i).getAttributes();
            String status = attributes.getNamedItem("status") == null ? null : attributes.getNamedItem("status").getNodeValue();
            if (status != null && !"sucess".equalsIgnoreCase(status) && !"success".equalsIgnoreCase(status)) {
                message = attributes.getNamedItem("message") == null ? status : attributes.getNamedItem("message").getNodeValue();
            }
        }
        return getValidStatusMessage(message);
    }

    /** A status message to show: "" for none or for the server's success. */
    public String getValidStatusMessage(String statusMessage) {
        if (statusMessage == null || "sucess".equalsIgnoreCase(statusMessage.trim()) || "success".equalsIgnoreCase(statusMessage.trim())) {
            return "";
        }
        return statusMessage.trim();
    }
}
