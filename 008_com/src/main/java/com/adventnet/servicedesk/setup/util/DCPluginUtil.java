/*
 * Connects the service desk to an integrated desktop-management server. The main path,
 * updateMailServerSettings, first checks that the product is integrated and that its plugin-mode
 * flag is on. It then posts the outgoing-mail settings from an EMailDefForm to the product's
 * plugin servlet, whose address comes from getDCPluginServletURL, and parses the XML reply with
 * createDocument. addRequestParameter decides which values reach the POST body. The other helpers
 * read the integration state, the product's properties and a login's domain name, and getInstance
 * hands out one shared instance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCPluginUtil {

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static DCPluginUtil dcPluginUtil = null;
	private static Logger logger = Logger.getLogger(DCPluginUtil.class.getName());

	/**
	 * Protected, so outside callers go through getInstance while subclasses can still construct an
	 * instance.
	 */
	protected DCPluginUtil()
	{		
	}

	public static DCPluginUtil getInstance(){
		if(dcPluginUtil==null){
			dcPluginUtil= new DCPluginUtil();
		}
		return dcPluginUtil;
	}
	
	/**
	 * Returns without doing anything unless the product is integrated and its menu flag is "true".
	 * Any exception, including network and XML errors, is logged at WARNING and not rethrown, so
	 * the caller gets no sign of failure.
	 */
	public void updateMailServerSettings(HttpServletRequest request, EMailDefForm emailForm)  {
		boolean status = false;
		try {
			//check if DC exists and plugin enabled
			boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
			if(isDCIntegrated == false) {
				return;
			}
			// This reads the flag under "DESKTOPCENTRAL_MENU", while isDCSeverAndPluginEnabled
			// reads "DESKTOPCENTRAL". A null result or any value other than "true" in any case
			// ends the method here.
			String isShowDCMenu = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL_MENU", "DC_PLUGIN_MODE");
			if(isShowDCMenu == null || isShowDCMenu.equalsIgnoreCase("true")==false) {
				return;
			}
			
			//build the plugin servlet url
			String servletUrl = getDCPluginServletURL();
			HttpClient httpClient = new HttpClient();
			PostMethod method = new PostMethod(servletUrl);
			HttpClientParams params = new HttpClientParams();
			params.setContentCharset("UTF-8");
			httpClient.setParams(params);
			// Redirects are not followed, so the body of a redirect response is what gets parsed
			// below.
			method.setFollowRedirects(false);
			String sessoinID = request.getSession().getId();
			servletUrl = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(servletUrl, sessoinID);
			// The action value tells the servlet which operation to run on the parameters that
			// follow.
			addRequestParameter(method, "action", "updateMailSettings");
			String serverName = emailForm.getOutgoingHost();
			String port = emailForm.getOutgoingPort();
			String userName = emailForm.getSmtpUserName();
			String password = emailForm.getSmtpPassword();
			String needAuthentication = emailForm.getRequireAuthentication();
			String senderName = emailForm.getSenderName();
			String senderAddress = emailForm.getFromEmail();
			String isTLSEnabled = emailForm.getOutgoingTlsEnabled();
			String emailType = emailForm.getOutgoingEmailType();
			
			//read from emailForm
			addRequestParameter(method, "smtpHost", serverName);
			addRequestParameter(method, "smtpPort", port);
			addRequestParameter(method, "senderName", senderName);
			addRequestParameter(method, "senderAddress", senderAddress);
			addRequestParameter(method, "tlsEnabled", isTLSEnabled);
			
			// The username and password are sent only when the form's checkbox value is "on" in
			// any case. Otherwise only needAuthentication=false is posted.
			if(needAuthentication != null && needAuthentication.equalsIgnoreCase("on")) {
				addRequestParameter(method, "smtpUserName", userName);
				addRequestParameter(method, "smtpPassword", password);
				addRequestParameter(method, "needAuthentication", "true");
			} else {
				addRequestParameter(method, "needAuthentication", "false");
			}
			
			// Only the type "smtp" in any case gives smtpsEnabled=false. A null or any other type,
			// such as "smtps", gives true.
			if(emailType != null && emailType.equalsIgnoreCase("smtp")) {
				addRequestParameter(method, "smtpsEnabled", "false");
			} else {
				addRequestParameter(method, "smtpsEnabled", "true");
			}
			
			// The call blocks until the response arrives, and its status code is not checked
			// before the body is parsed.
			httpClient.executeMethod(method);
			
			//read response and parse
			Document doc = createDocument(method.getResponseBodyAsStream());
			if(doc != null) {
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("MailerStatus");
				
				// The status attribute of each MailerStatus element is read, and an exact
				// "running" sets the local flag.
				for(int i=0; i<list.getLength();i++) {
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					Node statusNode = map.getNamedItem("status");
					String statusValue = statusNode.getNodeValue();
					if(statusValue != null && statusValue.equals("running")) {
						status = true;
					}
				}
			}
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "updateMailServerSettings() Exception : ", e);
		}
	}
	
	/**
	 * Skips null names, null values and the literal text "null". For example, a port that arrived
	 * as the string "null" is left out instead of being sent.
	 */
	public void addRequestParameter(PostMethod method, String paramName, String paramValue) throws Exception {
		if(paramName != null && paramValue != null && !paramValue.equals("null")) {
			method.addParameter(paramName, paramValue);
		}
	}
	
	/**
	 * Validation is turned off, and VulnerabilityUtil's applyXXEFix builds the parser from the
	 * factory. A null stream gives an empty document, and any parse error is logged and gives
	 * null.
	 */
	public org.w3c.dom.Document createDocument(InputStream ic) {
		org.w3c.dom.Document doc = null;
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setValidating(false);
			DocumentBuilder builder = VulnerabilityUtil.getInstance().applyXXEFix(dbfactory);
			builder.getDOMImplementation();
			
			if(ic==null){
				doc = builder.newDocument();
			} else {
				doc = builder.parse(ic);
			}
		} catch(Exception ex) {
			logger.log(Level.WARNING, "createDocument() Exception : ", ex);
		}
		return doc;
	}
	
	public String getDCPluginServletURL() {
		String baseURL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
		// The servlet path is appended to the product's base URL as returned, with no separator
		// check.
		String servletUrl = baseURL+"/servlets/DCPluginServelet";
		return servletUrl;
	}
	
	/**
	 * Checks whether Desktop Central is integrated and the DC plugin mode is enabled.
	 */
	public boolean isDCSeverAndPluginEnabled() throws Exception{
		boolean isModeEnabled = false;
		boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
		String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
		// Returns true only when the product is integrated and the flag equals "true", ignoring
		// case.
		if(isDCIntegrated && isDCPluginMode.equalsIgnoreCase("true")) {
			isModeEnabled = true;
		}
		return isModeEnabled;
	}

	/**
	 * Selects every AaaLogin column for the given LOGIN_ID and returns the DOMAINNAME of the row
	 * that getRow returns. It returns null when no row matches, or when any exception occurs,
	 * after printing the stack trace.
	 */
	public String getLoginUserDomainName(Long loginID)
	{
		new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			if (userNameDO.size("AaaLogin") > 0) {
				Row aaaloginRow = userNameDO.getRow("AaaLogin");
				return (String) aaaloginRow.get("DOMAINNAME");
			}else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	/**
	 * Takes the entry stored under the "DesktopCentral" key of the product-details map and casts
	 * it to Properties.
	 */
	public Properties getDCProductDetails() {
		HashMap map = ApplicationsUtil.getInstance().getProductDetails();
		// Empty when the desktop-management server is not integrated.
		Properties prodProps = (Properties)map.get("DesktopCentral");
		return prodProps;


	}
}
