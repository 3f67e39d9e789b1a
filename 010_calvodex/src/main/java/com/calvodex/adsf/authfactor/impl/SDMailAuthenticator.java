/*
 * Mails one-time verification codes for the email two-factor method and keeps each code for later
 * checking. The two instance methods find the user the same way: a session holding
 * ADS_SESSION_LOGIN_ID means a logged-in user is enrolling themself; otherwise the login and
 * domain names come from the TFA_LOGIN_NAME and TFA_DOMAIN_NAME session attributes. Whenever a
 * code is sent, the static sentCodeToMail builds and sends the message and returns MESSAGE,
 * IS_SUCCESS, MAIL_ID and CONFIRM_CODE. Callers copy the first three into their reply and pass the
 * code to putKey. Exceptions are logged, and the reply built so far is returned.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class SDMailAuthenticator extends ADSMailAuthenticator {
	
	private static Logger logger = Logger.getLogger(SDMailAuthenticator.class.getName());
	
	/**
	 * An enrolled user in the login flow gets a fresh code mailed to the stored address. A user
	 * who is not enrolled only gets their primary address proposed, and no mail is sent.
	 * Self-enrollment returns an empty address plus the IS_SELF_ENROLLMENT flag.
	 */
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
	        boolean isSelfEnrollment = false;
	        String loginName = null;
	        String domainName = null;
	        String mailId = "";
	        if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
	        	Long loginId = ServiceDeskUtil.getInstance().getLoginId();
	        	Properties prop = CommonUtil.getUserDetails(loginId);
	        	loginName = prop.getProperty("NAME");
	        	domainName = prop.getProperty("DOMAINNAME");
	        	isSelfEnrollment = true;
	        }else {
	        	loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
		        domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
	        }
	        // Passing the factor name limits the lookup to the mail method; IS_ENROLLED and
	        // ATTRIBUTE_VALUE, the enrolled address, are read from the result.
	        JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR");
	        String key = new String();
	        if(!isSelfEnrollment) {
	        	if((boolean)userDetails.optBoolean("IS_ENROLLED")) {
		        	key = userDetails.getString("ATTRIBUTE_VALUE");
		        	details.put("AUTH_SECRET_KEY", key);
		        	JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", key);
		        	// key now holds the generated code rather than the address. After a failed
		        	// send it is "", so putKey receives an empty code.
		        	key = (String) mailJson.getString("CONFIRM_CODE");
		        	Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");
		        	details.put("IS_SUCCESS", isSuccess);
		        	details.put("MESSAGE", mailJson.get("MESSAGE"));
		        	details.put("MAIL_ID", mailJson.get("MAIL_ID"));
		        	putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
	        	}else {
	        		Long userId = AuthUtil.getUserId(loginName, domainName);
	        		String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		        		details.put("AUTH_SECRET_KEY", email);
	        	}
	        }else {
	        	// Self enrollment: the primary Email ID is not fetched here
	        	details.put("AUTH_SECRET_KEY", mailId);
	        	details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
	        }
		}catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return details;
	}
	
	/**
	 * mailId is only a suggestion in some branches. An enrolled mail user always gets their stored
	 * address, and a user enrolled with another method gets IS_SUCCESS false without a mail. A
	 * user who is not enrolled must supply exactly the primary address while the product parameter
	 * is "true". In self-enrollment, a null mailId falls back to the primary address.
	 */
	@Override
	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response,String mailId) {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
	        	Properties prop = CommonUtil.getUserDetails(loginId);
	        	loginName = prop.getProperty("NAME");
	        	domainName = prop.getProperty("DOMAINNAME");
	        	isSelfEnrollment = true;
			}else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			// No factor filter is passed, so PAMMODULE_NAME reveals which method the user enrolled
			// with.
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if(!isSelfEnrollment) {
				if(userDetails.has("PAMMODULE_NAME") && (boolean)userDetails.optBoolean("IS_ENROLLED")) {
					if(!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")) {
						details.put("IS_SUCCESS", false);
						return details;
					}else {
						mailId = userDetails.getString("ATTRIBUTE_VALUE");
					}
				}else if("true".equals(CommonUtil.getProductParamValue("USE_PRIMARY_EMAIL_IN_ENROLLMENT", true+""))) {
					Long userId = AuthUtil.getUserId(loginName, domainName);
					String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
					// MODULE_NAME ENROLLMENT makes sentCodeToMail choose the enrollment subject
					// and message templates when they exist.
					if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled() && MFAConfigurationUtil.isTFAForAdminConfigurationEnabled()) {
						request.setAttribute("MODULE_NAME","ENROLLMENT");
					}
					// Objects.equals is null-safe. A null mailId against a known primary address
					// fails with tfa.email.not.same. If both are null the check passes, and
					// sentCodeToMail then reports tfa.email.not.configured.info.
					if(!Objects.equals(mailId, email)) {		//If primary mail id and saved mail id mismatches
						details.put("IS_SUCCESS", false);
						ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
						details.put("MESSAGE", bnd.getString("tfa.email.not.same"));
						return details;
					}
				}
			}else {
				if(mailId == null) {
					Long userId = AuthUtil.getUserId(loginName, domainName);
		        	mailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
				}
			}
			// In self-enrollment mailId can still be null here if the user has no primary address;
			// sentCodeToMail turns that into a failure reply.
			JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", mailId);
			String key = (String) mailJson.getString("CONFIRM_CODE");
        	details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
        	details.put("MESSAGE", mailJson.get("MESSAGE"));
        	details.put("MAIL_ID", mailJson.get("MAIL_ID"));
        	putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
		}catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return details;
	}
	
	/**
	 * @param request
	 * @param loginName
	 * @param domainName
	 * @param modeName
	 * @param mailId
	 * @return result of sending the secret code, including the confirm code
	 * @throws Exception
	 */
	public static JSONObject sentCodeToMail(HttpServletRequest request, String loginName, String domainName,String modeName, String mailId) throws Exception
	{
		// The bundle is loaded outside the try, so it is available to the catch block's messages;
		// a failure here propagates to the caller.
		JSONObject json = new JSONObject();
		ResourceBundle rb = ResourcesUtil.getInstance().getResourceBundle(request);
		try {
            // The finally block always resets this flag to "false", even when sending throws.
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			String ranNumber = generateVerificationCode();
			String mailParamSuffix = "";
			JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
			// Both enrollment keys must exist; otherwise the empty suffix selects the plain
			// SUBJECT and MESSAGE templates.
			if("ENROLLMENT".equalsIgnoreCase((String) request.getAttribute("MODULE_NAME")) && tfaProperties.has("SUBJECT_ENROLLMENT") && tfaProperties.has("MESSAGE_ENROLLMENT")) {
				mailParamSuffix = "_ENROLLMENT";
			}else if(MFAMigrationHandler.isMFAEnabled() && "SensitiveResources".equalsIgnoreCase((String) request.getAttribute("MODULE_NAME"))) {
				JSONObject transactionData = (JSONObject) request.getAttribute("MFA_TXN_DATA");
            	JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
            	JSONObject resourceDetails = endpointProps.optJSONObject("RESOURCE_DETAILS");
            	String resourceName = resourceDetails.optString("RESOURCE_NAME");
            	// For example, a RESOURCE_NAME of "LeaveApproval" matches case-insensitively, so
            	// SUBJECT_APPROVAL and MESSAGE_APPROVAL are read.
            	Boolean isApprovalResource = resourceName.matches("(?i).*approval.*");   //To track whether it is a sensitive resource or approval resource
            	if(isApprovalResource) {
            		mailParamSuffix = "_APPROVAL";
            	}
            	else {
            		mailParamSuffix = "_SENSITIVE_RESOURCES";
            	}
			}
			// getString throws on a missing key, which sends control to the catch block with the
			// unable-to-send message.
			String mailSub = tfaProperties.getString("SUBJECT"+mailParamSuffix);
			String mailMessage = tfaProperties.getString("MESSAGE"+mailParamSuffix);
			// Names are HTML-encoded because the mail is sent as text/html. quoteReplacement keeps
			// any $ or \ in a value literal, so a login such as "a$1" is not read as a group
			// reference.
			mailMessage = RegExUtils.replaceAll(mailMessage,"\\$userName",Matcher.quoteReplacement(IAMEncoder.encodeHTML(loginName)));
			mailMessage = RegExUtils.replaceAll(mailMessage,"\\$secretCode",Matcher.quoteReplacement(ranNumber));
			mailMessage = RegExUtils.replaceAll(mailMessage,"\\$domainName",Matcher.quoteReplacement(IAMEncoder.encodeHTML(domainName)));
			// This check runs after the templates are filled. Throwing here lets the catch block
			// pick the not-configured message.
			if (mailId == null) {						//If primary mail id not configured for the account
				throw new Exception("Email Address should not be null or empty");
			}
			OutgoingMailBuilder builder = new OutgoingMailBuilder();
			OutgoingMail outgoingMail = builder.setToAddress(mailId)
					.setTitle(mailSub)
					.setDescription(mailMessage)
					.setContentType("text/html")
					.setSensitiveEmail(true)
					.build();
			NotificationFactory.getInstance().sendMail(outgoingMail);
			json.put("MESSAGE", rb.getString("ads.login.twofactor.email_code_sent_successfully"));
			json.put("IS_SUCCESS", Boolean.TRUE);
			json.put("MAIL_ID", mailId);
			json.put("CONFIRM_CODE", ranNumber);
			return json;
		}catch(Exception e) {
			// A null address gets the not-configured message, and every other failure gets the
			// generic unable-to-send message. In both cases CONFIRM_CODE is "".
			if(mailId == null) {
				json.put("MESSAGE", rb.getString("tfa.email.not.configured.info"));
			}else {
				json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			}
			json.put("IS_SUCCESS", Boolean.FALSE); 
	    	json.put("MAIL_ID",mailId);
	    	json.put("CONFIRM_CODE","");
			logger.log(Level.INFO, "", e);
			return json;
		}finally{
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
		}
		
	}
}
