/*
 * Serves the SAML settings screen as a Struts action that only writes responses itself and never
 * forwards to a view. execute first rejects callers lacking the required admin roles or running
 * without the SAML feature flag, then branches on the HTTP verb and the "method" request
 * parameter. POST operations change IdP, certificate, SAML on/off and login-form settings; GET
 * operations return the certificate file, the settings and the change history. The work is
 * delegated to the SDPSamlUtil singleton, and each result is written back through writeResponse as
 * JSON or plain text.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Every branch of execute writes its own body, so the returned ActionForward is always null.
 */
public class SamlAction extends Action{

	private static Logger logger = Logger.getLogger(SamlAction.class.getName());	
	
	/**
	 * Module key passed to getHistoryForModule so only SAML authentication history is returned.
	 */
	private static final String SAMLENTITY = "saml_auth";
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO,"SamlAction invoked");
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		String requestMethod = request.getMethod();
		
		// Responds 403 unless the caller has the SDOrgAdmin role, also has SDAdmin when an MSP
		// license is active, and the SAML feature flag is on.
		if(((ServiceDeskUtil.isMSPLicense() && !request.isUserInRole("SDAdmin")) || !request.isUserInRole("SDOrgAdmin")) || !FeatureConfigurator.IS_SAML_ENABLED){
			response.sendError(403,"UNAUTHORISED");
			request.setAttribute("ErrorMsg",bnd.getString("sdp.common.header.autherror"));
			return null;
		}
		
		if(!FeatureConfigurator.IS_SAML_ENABLED) {
			JSONObject status = new JSONObject();
			status.put("status", "failure");
			status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
			SamlAction.writeResponse(response, status);
			return null;
		}
		
		if("POST".equalsIgnoreCase(requestMethod)) {
			if("addIDP".equals(request.getParameter("method"))) {
				logger.log(Level.INFO,"Inside SamlAction - addIdPDetails");
				JSONObject idp = new JSONObject();
				try {
					// addIdP receives the response and writes the success output itself, so this
					// branch writes only on failure.
					SDPSamlUtil.getInstance().addIdP(request, response);
				}
				catch(Exception ex) {
					idp.put("status", "failure");
					// ServiceDeskException messages are shown to the user as they are, while any
					// other exception gets a generic localized failure text followed by a hint to
					// check the logs.
					if(ex instanceof ServiceDeskException) {
						idp.put("message", ex.getMessage());
					}
					else {
						idp.put("message", bnd.getString("saml.idp.update.failure") + ". "+ bnd.getString("common.referlogs"));
					}
					ex.printStackTrace();
					logger.log(Level.SEVERE,"Exception in addIDPDetails() method while trying to add/update idp");
					SamlAction.writeResponse(response, idp);
				}
			}
			else if("generateCertificate".equals(request.getParameter("method"))) {
				
				logger.log(Level.INFO,"Inside SAMLAction - generateCertificate");

				JSONObject certi = new JSONObject();
				// Called with null, checkForCertificateExists returns a string that is parsed as a
				// boolean here; any value other than "true" (ignoring case) leads to generation.
				if(Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null))) {
					certi.put("status", "failure");
					certi.put("message", bnd.getString("saml.certificate.duplicate"));
				}
				else {
					try {
						// The id is read before the certificate is generated, so the SP properties
						// returned afterwards can be looked up for that same id.
						Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
						SDPSamlUtil.getInstance().generateCertificate();
						certi.put("status", "success");
						certi.put("message", bnd.getString("saml.certificate.success"));
						certi.put("samlsp",SDPSamlUtil.getInstance().getSPProperties(bnd, id));
					}
					catch(Exception e) {
						if(e instanceof ServiceDeskException) {
							certi.put("message", e.getMessage());
						}
						else {
							certi.put("message", bnd.getString("saml.certificate.failure") + ". "+ bnd.getString("common.referlogs"));
						}
					certi.put("status", "failure");
					}
				}
				SamlAction.writeResponse(response, certi);
			}
			else if("setSamlStatus".equals(request.getParameter("method"))) {
				logger.log(Level.INFO,"Inside SamlAction - setSamlStatus");
				String toEnable = request.getParameter("status");
				// Only the exact, case-sensitive value "enable" turns SAML on; a missing parameter
				// or any other value, such as "Enable", takes the disable path.
				boolean enableSaml = "enable".equals(toEnable);
				JSONObject status = new JSONObject();
				if(enableSaml) {
					SDPSamlUtil.getInstance().enableSaml(request,status);
				}else {
					SDPSamlUtil.getInstance().disableSaml(request,status);
				}
				// Warnings gathered by the util are attached only when there is at least one, so
				// the key is absent otherwise.
				JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
				if(infoMessages.length() > 0) {
					status.put("infoMessages", infoMessages);
				}
				SamlAction.writeResponse(response, status);
				logger.log(Level.INFO,"status of setsamlstatus ::"+status);
			}
			else if("setHideLoginForm".equals(request.getParameter("method"))) {
				logger.log(Level.INFO,"Inside SamlAction - setHideLoginForm");
				String value = request.getParameter("value");
				boolean hideLoginForm = "enable".equals(value);
				JSONObject resultJson = new JSONObject();
				try {
					SDPSamlUtil.getInstance().setHideLoginForm(hideLoginForm, request);
					JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
					if(infoMessages.length() > 0) {
						resultJson.put("infoMessages", infoMessages);
					}
					resultJson.put("status", "success");
					// The message key is built as loginform.collapse.on or loginform.collapse.off
					// from the same boolean that was saved.
					resultJson.put("message", bnd.getString("loginform.collapse."+(hideLoginForm ? "on" : "off")));
					
				}catch (Exception e) {
					e.printStackTrace();
					resultJson.put("status", "failure");
					resultJson.put("message", bnd.getString("sdp.api.errormessage.unknownerror") + ". "+ bnd.getString("common.referlogs"));
				}
				SamlAction.writeResponse(response, resultJson);
				logger.log(Level.INFO,"status of setHideLoginForm ::"+resultJson);
			}
			else {
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
				SamlAction.writeResponse(response, status);
			}
		}
		else if("GET".equalsIgnoreCase(requestMethod)) {
			if("getCertificate".equals(request.getParameter("method"))){
				logger.log(Level.INFO,"Inside SamlAction - getCertificate");
				// With this argument the call returns the certificate text itself; an empty result
				// takes the plain-text "none" branch below.
				String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
				if(!"".equals(getCertificateContent)) {
					// Records a file-download audit entry before streaming; the size passed is the
					// string's character count.
					SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), "saml sp certificate", (long) getCertificateContent.length(), "SAMLSP.CERTIFICATE", ServiceDeskUtil.getInstance().getUserId(), "saml", SDPAPIUtil.getClientIP(request), false);
					// Makes the browser save the body as sdp_public.cer instead of displaying it.
					response.setHeader("Content-Disposition", "attachment; filename=sdp_public.cer");
					OutputStream os = response.getOutputStream();
					os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
					os.close();
				}
				else {
					SamlAction.writeResponse(response,bnd.getString("saml.certificate.none"));
				}
			}
			else if("samlSettings".equals(request.getParameter("method"))){
				logger.log(Level.INFO,"Inside SamlAction - samlSettings");
				try {
					long spId = 0L;
					// Without spId the primary IdP's id is used; a non-numeric spId makes
					// Long.valueOf throw, which is only logged below, and no body is written in
					// that case.
					if(request.getParameter("spId") != null) {
						spId = Long.valueOf(request.getParameter("spId"));
					}
					else {
						spId = SDPSamlUtil.getPrimaryIdpId();
					}
					JSONObject samlObj = SDPSamlUtil.getInstance().getSamlProperties(spId,bnd);
					SamlAction.writeResponse(response,samlObj);
				}
				catch(Exception ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE,"Exception occured while getting saml settings");
				}
				
			}
			else if("getHistory".equals(request.getParameter("method"))) {
				logger.log(Level.INFO,"Inside SamlAction - getHistory");
				String sort_order = request.getParameter("sort_order");
				// sort_order is passed on unchanged and is null when the parameter is absent.
				JSONObject historyJSON = SDPSamlUtil.getInstance().getHistoryForModule(SAMLENTITY,sort_order);
				SamlAction.writeResponse(response, historyJSON);
			}
			else {
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
				SamlAction.writeResponse(response, status);
			}
		}
		// Verbs other than POST and GET reach here with no body written.
		return null;
	}
	
	
	
	/**
	 * A JSONObject is sent as an application/json attachment named response.txt; any other object
	 * is sent as text/plain using its string form.
	 */
	public static void writeResponse (HttpServletResponse response, Object status) {
		
		
		try
		{
			if(status instanceof JSONObject) {
				response.setContentType("application/json");
				response.setHeader("Content-disposition","attachment; filename=response.txt");
			}
			else
			{
				response.setContentType("text/plain");
			}
			// The encoding must be set before getWriter is called, since the servlet API ignores
			// it once the writer exists, and the JSON text would then not be encoded as UTF-8.
			response.setCharacterEncoding("UTF-8");
			
			PrintWriter out = response.getWriter();
			out.print(status);
			// Closing the writer commits the response; any I/O failure is printed and swallowed,
			// so callers are never told that the write failed.
			out.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();;
		}
	}
	
}
