/*
 * Builds signed adaptive-card HTML for outbound notification mail, carries out the card's actions
 * (note, resolution, resolve, pick up, clarification) against requests, and validates bearer and
 * ID tokens on incoming calls. getAdaptiveCardJSONStr loads card templates from a cached JSON
 * file, fills i18n and content placeholders, substitutes request values, signs the card as an
 * RS256 JWT and places it in a script tag ahead of the mail body. The perform methods switch the
 * MDH thread-local user and helpdesk, call the v3 API, restore the thread-local and map the
 * response_status to a status/display_message pair. The token checks get signing keys from OpenID
 * metadata and keep them per key set in instance maps that are mirrored into the external cache
 * under MSPUBLIC_KEYS and MSTENANT_PUBLICKEYS, while validateIDToken also matches a nonce read
 * from MSNONCE_MAP.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through getInstance. Whenever the external cache returns a copy of a key or nonce map,
 * the instance field is replaced with it before use, so the fields serve as the fallback when the
 * cache holds no entry.
 */
public class MSUtil {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MSUtil msUtil;
    private Logger logger;
    /**
     * Source of service enablement, service IDs, the configuration (appKey, tenantID, privateKey,
     * originator, appIDURI) and the hosted domain used throughout.
     */
    private IntegrationUtil integrationUtil = IntegrationUtil.getInstance();
    /**
     * Static, and also mirrored under SELECTED_SERVICE_NAME by setServiceName, so the key resolver
     * in validateIDToken, which runs later inside the parser, can read it back through
     * getServiceName. The constructor resets it to null.
     */
    private static String serviceName;

    //To store PublicKeys
    private Map<String, Map<String, PublicKey>> msPublicKeys;
    
    //To store tenant PublicKeys
    private Map<String, Map<String, PublicKey>> mstenantPublicKeys;
    
    //To store the nonce string in temp memory
    private Map<String, Map<String, JSONObject>> msnonceMap;

    /**
     * Matches ${key} where the key holds letters, digits, dots and underscores, with group 1
     * giving the key, e.g. "${module_id}" gives "module_id"; a token with a space or dash inside
     * is left unmatched.
     */
    private static final Pattern CONTENTPATTERN = Pattern.compile("[$][{]([a-zA-Z0-9._]+)[}]");
    /**
     * Same key syntax as CONTENTPATTERN but introduced by "$i{", marking a resource-bundle key to
     * localize.
     */
    private static final Pattern I18NPATTERN = Pattern.compile("[$][i][{]([a-zA-Z0-9._]+)[}]");
    /**
     * Metadata document for tokens whose issuer does not start with the Entra prefix, and the
     * default metadata for the outlookOffice service in getPublicKeys(String).
     */
    private static final String OUTLOOK_OFFICE_SUBSTRATE_METADATA_URL = "https://substrate.office.com/sts/common/.well-known/openid-configuration";
    /**
     * Exact issuer value that non-Entra outlookOffice tokens must carry.
     */
    private static final String OUTLOOK_OFFICE_SUBSTRATE_ISSUER = "https://substrate.office.com/sts/";
    /**
     * Issuer prefix that marks an outlookOffice token as Entra; the full expected issuer is this
     * prefix, the tenant id and a trailing slash.
     */
    private static final String OUTLOOK_OFFICE_ENTRA_ISSUER_PREFIX = "https://sts.windows.net/";
    /**
     * Value the appid claim of an Entra token must equal for validateIncomingRequest to accept it.
     */
    private static final String OUTLOOK_OFFICE_ACTIONABLE_MESSAGES_APP_ID = "48af08dc-f6d2-435f-b2a7-069abd99c086";

    /**
     * Private so only getInstance creates it; every map starts empty and is filled lazily by the
     * fetch methods or taken over from the external cache.
     */
    private MSUtil() throws Exception {
        logger = Logger.getLogger(MSUtil.class.getName());
        serviceName = null;
        msPublicKeys = new HashMap<>();
        mstenantPublicKeys = new HashMap<>();
        msnonceMap = new HashMap<>();
     }

    /**
     * Lazily builds the single instance on first use and returns that same object on later calls.
     */
    public static MSUtil getInstance() throws Exception {
        if (msUtil == null) {
            msUtil = new MSUtil();
        }
        return msUtil;
    }

    /**
     * Replaces every $i{key} with the bundle value for that key. When the lookup throws, the value
     * stays the key itself, so "$i{sdp.title}" becomes "sdp.title"; when it returns null, the
     * placeholder is left in place. The matcher scans the original string while replaceAll
     * rewrites every copy of the same token at once, so a repeated token found again later is a
     * no-op.
     */
    private String fillValuesForI18nKeys(String cardContent, SDResourceBundle sdbnd) {

        Matcher match = I18NPATTERN.matcher(cardContent);
        while (match.find()) {
            String group = match.group();
            String key = match.group(1);
            String value = key;
            try {
                value = sdbnd.getString(key);
            } catch (Exception e) {}
            if (value != null) {
                // Quoting both sides keeps the $ and braces in the token, and any $ or backslash
                // in the value, literal instead of being read as regex syntax.
                cardContent = cardContent.replaceAll(Pattern.quote(group), Matcher.quoteReplacement(value));
            }
        }
        return cardContent;
    }

    /**
     * Returns the mail content unchanged when the service or the notification type is disabled,
     * when no template exists for the type, when signing yields null, or when any step throws;
     * otherwise returns an HTML document whose head carries the signed card and whose body holds
     * the original content.
     */
    public String getAdaptiveCardJSONStr(String content, Long userId, DataObject entityObj, String serviceName, JSONObject entityInfoObj) throws Exception {
        String connectorCardContent = null ;
        try {
            if (!integrationUtil.getIsIntegrationServiceEnabled(serviceName)) {
                logger.log(Level.FINE, "{0} Is not enabled", new Object[] {
                    serviceName
                });
                return content;
            }
            // notify_type is required; if it is missing, getString throws, the catch below prints
            // it and the original content is returned.
            String notificationType = entityInfoObj.getString("notify_type");
            Long serviceId = integrationUtil.getIntegrationServiceID(serviceName);
            // isActionableCardNotifEnabled answers true when no table row exists for this service
            // and type, so only an explicit disabled row stops the card.
            if(!isActionableCardNotifEnabled(serviceId, notificationType)){
                logger.log(Level.FINE, "{0} Is not enabled", new Object[] {
                    notificationType
                });
                return content;
            }
            JSONObject connectorCardJson = getConnectorCardJson();
            if(connectorCardJson != null && connectorCardJson.has(notificationType)){
                logger.log(Level.FINE, "Notification type for the service::: {0} is:: {1}} and the userId is:: {2}", new Object[] {
                    serviceName, notificationType, userId
                });
                // The client key is fixed, so of each notification type's templates only the
                // "Office365" entry is ever read.
                String connectorCardMailClient = "Office365";// No I18N
                JSONObject notificationTypeJson = connectorCardJson.getJSONObject(notificationType);
                if(connectorCardMailClient != null && notificationTypeJson.has(connectorCardMailClient)){
                    JSONObject cardJson = notificationTypeJson.getJSONObject(connectorCardMailClient);
                    if (cardJson != null) {
                        // Round-tripping through a string gives a deep copy, so the edits below
                        // never change the template held in the cache.
                        cardJson = new JSONObject(cardJson.toString());
                        String module = entityInfoObj.getString("module");
                        // For requests with no DataObject passed in, the request is loaded by
                        // module_id so the later value substitution has data to read.
                        if(entityObj == null && "request".equals(module)){ //No I18N
                            String request_id = entityInfoObj.getString("module_id");//No I18N
                            entityObj = WorkOrderUtil.getInstance().getRequestNotificationDO(new Long(request_id), userId, notificationType);
                        }
                        // The card itself sits under adaptiveCardSerialized; hideOriginalBody
                        // comes from the table and defaults to true when no row matches.
                        JSONObject adaptiveCardJSON = cardJson.getJSONObject("adaptiveCardSerialized");
                        adaptiveCardJSON.put("hideOriginalBody", isHideOrginalBody(serviceId, notificationType));
                        String cardContent = adaptiveCardJSON.toString();

                        //User notifications use the user's bundle, the others the default locale
                        if(! "TechIntimation_E-Mail".equals(notificationType) && (userId != null)){
                            // A submitted_on inside the request's resolution means a resolution
                            // already exists, so the "Add Resolution" action is dropped from the
                            // card.
                            JSONObject requestDetails =  PluginHandler.getInstance().getRequestDetails(Long.valueOf(entityInfoObj.optString("module_id")));
                            SDResourceBundle userbnd = new SDResourceBundle(userId);
                            cardContent = fillValuesForI18nKeys(cardContent, userbnd);
                            if(requestDetails.optJSONObject("resolution").has("submitted_on")){
                                JSONObject cardContentObj = new JSONObject(cardContent);
                                JSONArray actions = cardContentObj.getJSONArray("actions");
                                int len = actions.length();
                                // Walking backwards keeps unvisited indexes stable after a
                                // removal; only the first match is removed. For [Pick Up, Add
                                // Resolution, Add Note], i=2 misses, i=1 matches, leaving [Pick
                                // Up, Add Note].
                                for (int i = len - 1; i >= 0; i--) {
                                    JSONObject action = actions.getJSONObject(i);
                                    if (action.has("title") && "Add Resolution".equals(action.getString("title"))) {//No I18N
                                        actions.remove(i);
                                        break;
                                    }
                                }
                                cardContent = cardContentObj.toString();
                            }
                        }else{
                            Locale locale = Locale.getDefault();  
                            SDResourceBundle bnd = new SDResourceBundle(locale);
                            cardContent = fillValuesForI18nKeys(cardContent, bnd);
                        }
                        // Runs after localization so ${...} tokens that arrive through localized
                        // text are also filled.
                        cardContent = fillvaluesForContent(cardContent,entityInfoObj,serviceId);
                        // Request cards get two passes: TextBlock texts and FactSet values are
                        // parsed per element by replaceRequestDollarValues, then the whole
                        // serialized card goes through the notification string parser once more.
                        if("request".equals(module)){
                            JSONObject cardContentObj = new JSONObject(cardContent);
                            cardContentObj = replaceRequestDollarValues(entityObj, cardContentObj, userId, notificationType);
                            cardContent = cardContentObj.toString();
                            cardContent = NotificationStringParser.getInstance().getNotificationString(entityObj, cardContent, false, userId, notificationType);
                            // For approval requests where the user lacks access to the request,
                            // every Action.OpenUrl found under body, then columns, then items of
                            // type ActionSet, then actions, has its url swapped for the entity's
                            // htmlURL.
                            if (entityInfoObj.optString("notify_type").equals("Approval_Request")) {
                                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(entityInfoObj.optLong("module_id")),entityObj, userId)) {
                                	cardContentObj = new JSONObject(cardContent);
                                    JSONArray bodyArray = cardContentObj.getJSONArray("body");
                                    for (int i = 0; i < bodyArray.length(); i++) {
                                        JSONObject bodyObject = bodyArray.getJSONObject(i);
                                        if(bodyObject.has("columns")) {
                                        	JSONArray columnsArray = bodyObject.getJSONArray("columns");
                                        	for(int j = 0; j < columnsArray.length(); j++) {
                                        		JSONObject columnObject = columnsArray.getJSONObject(j);
                                        		if(columnObject.has("items")) {
                                        			JSONArray itemsArray = columnObject.getJSONArray("items");
                                        			for(int k = 0; k < itemsArray.length(); k++) {
                                        				JSONObject itemObject = itemsArray.getJSONObject(k);
                                        				if(itemObject.has("type") && itemObject.getString("type").equals("ActionSet")) {
                                        					JSONArray actionsArray = itemObject.getJSONArray("actions");
                                        					for(int l = 0; l < actionsArray.length(); l++) {
                                        						JSONObject actionObject = actionsArray.getJSONObject(l);
                                        						if(actionObject.has("type") && actionObject.getString("type").equals("Action.OpenUrl")) {
                                        							actionObject.put("url", entityInfoObj.optString("htmlURL"));
                                        						}
                                        					}
                                        				}
                                        			}
                                        		}
                                        	}
                                        }
                                    }
                                    cardContent = cardContentObj.toString();
                                }
                            }
                        }
                        // The service record supplies the configuration block that holds the
                        // originator and the private signing key.
                        JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
                        cardContent = getEncodedSignedCard(cardContent, serviceObject, userId, notificationType, module);
                        // The result is a head script of type application/AdaptiveCard+json
                        // holding {"type":"SignedAdaptiveCard","signedAdaptiveCard":<jwt>},
                        // followed by the original content as the body.
                        if(cardContent != null) {
                            connectorCardContent = "<html><head>";
                            connectorCardContent = connectorCardContent + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
                            connectorCardContent = connectorCardContent + "<script type=\"application/AdaptiveCard+json\">";
                            cardContent = replaceEncodedMessage(cardContent);
                            connectorCardContent = connectorCardContent + cardContent;
                            connectorCardContent = connectorCardContent + "</script></head><body>";
                            connectorCardContent = connectorCardContent + content;
                            connectorCardContent = connectorCardContent + "</body></html>";
                            content = connectorCardContent;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only printed; content still holds the caller's original text because
            // it is reassigned only after the wrapper is complete.
            e.printStackTrace();
        }

        return content;
    }
    /**
     * Wraps the compact JWT in the SignedAdaptiveCard envelope that is placed inside the script
     * tag.
     */
    private static String replaceEncodedMessage(String cardContent) throws Exception{
        JSONObject signedMessageCard = new JSONObject();
        signedMessageCard.put("type", "SignedAdaptiveCard"); // No I18N
        signedMessageCard.put("signedAdaptiveCard", cardContent);
        return signedMessageCard.toString();
    }
    
    /**
     * Reads ConnectorCard.json from the integration/conf folder one level above the working
     * directory (for user.dir /srv/app/bin the path is
     * /srv/app/bin/../integration/conf/ConnectorCard.json) and caches it under
     * OUTLOOK_CONNECTORCARD_JSON with an empty table list. A read failure is logged and null is
     * returned, which the caller treats as no template.
     */
    private JSONObject getConnectorCardJson() {
        JSONObject connectorCardJSON = (JSONObject) CacheUtil.getFromCache("OUTLOOK_CONNECTORCARD_JSON");// No I18N
        try {
            if (connectorCardJSON == null) {
                connectorCardJSON = new JSONObject();
                String file_path = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "conf" + File.separator + "ConnectorCard.json";// No I18N
                connectorCardJSON = CommonUtil.getInstance().readJSONFile(file_path);
                ArrayList list = new ArrayList();
                CacheUtil.addToCache("OUTLOOK_CONNECTORCARD_JSON", connectorCardJSON, list);// No I18N
            }
            return connectorCardJSON;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on Reading the ConnectorCard.json for connector card configurations : ", new Object[] {
                e
            });
            return null;
        }
    }
    /**
     * Fills ${key} tokens: office_link becomes the outlookOffice hosted domain plus
     * "/AppIntegrations?serviceName=outlookOffice&appKey=" and the service's appKey, so host "h"
     * with appKey "k" gives "h/AppIntegrations?serviceName=outlookOffice&appKey=k". module_id,
     * level_number, approval_id and user_id come from entityInfoObj when present; any other key,
     * or a key absent from entityInfoObj, stays unreplaced.
     */
    private String fillvaluesForContent(String cardContent, JSONObject entityInfoObj, Long serviceID) throws Exception{
        
        Matcher match = CONTENTPATTERN.matcher(cardContent);
        
        while (match.find()) {
            String group = match.group();
            String key = match.group(1);
            String value = null;
            if("office_link".equals(key)){
                JSONObject serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
                String appKey = serviceConfigObject.getString("appKey");
                String hostedDomain = integrationUtil.getIntegrationServiceHostedDomain("outlookOffice");
                value = hostedDomain+"/AppIntegrations?serviceName=outlookOffice&appKey="+appKey;
            }else if("module_id".equals(key) && entityInfoObj.has("module_id")){
                value = entityInfoObj.getString("module_id");
            }else if("level_number".equals(key) && entityInfoObj.has("level_number")){
                value = entityInfoObj.getString("level_number");
            }else if("approval_id".equals(key) && entityInfoObj.has("approval_id")){
                value = entityInfoObj.getString("approval_id");
            }else if("user_id".equals(key) && entityInfoObj.has("user_id")){
                value = entityInfoObj.getString("user_id");
            }
            if(value != null) {
                cardContent = cardContent.replaceAll(Pattern.quote(group), Matcher.quoteReplacement(value));
            }
        }
        return cardContent;
    }
    
    /**
     * Returns the email under outgoing_address from the outgoing mail settings, or null when that
     * entry is absent; the value becomes the JWT's sender claim.
     */
    private static String getSenderEmailId() throws Exception {
        JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
        if (outgoingMailDetailsObj.has("outgoing_address")) {
            return outgoingMailDetailsObj.getJSONObject("outgoing_address").getString("email");
        }
        return null;

    }
    /**
     * Builds an RS256 JWT whose claims are sender, originator, the card as a string, iat as a
     * string of epoch seconds, and recipientsSerialized as a JSON array string such as
     * ["a@host","b@host"]. Signing uses the service's configured private key, given as Base64
     * PKCS#8 RSA.
     */
    private static String getEncodedSignedCard(String adaptiveCardStr, JSONObject serviceObject, Long userId,
            String notificationType, String module) throws Exception {
        Map<String, Object> header = new HashMap<String, Object>();
        header.put("alg", "RS256");
        header.put("typ", "JWT"); //No I18N
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("sender", getSenderEmailId()); //No I18N
        body.put("originator", serviceObject.getJSONObject("configuration").getString("originator")); //No I18N
        body.put("adaptiveCardSerialized", adaptiveCardStr); //No I18N
        body.put("iat", Long.toString((Instant.now().getEpochSecond())));
        JSONArray userEmailsArray = new JSONArray();
        // With no user id, the recipient list starts empty.
        if(userId != null){
            String userEmailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            userEmailsArray.put(userEmailId);
        }
        // Technician intimation mails on requests also list every address returned for the
        // configured escalate-to target under the E-Mail channel.
        if("request".equals(module) && "TechIntimation_E-Mail".equals(notificationType)){//No I18N
            Long escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");//No I18N
            Hashtable userEmailHash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");//No I18N
            for(Enumeration en = userEmailHash.keys();en.hasMoreElements();){
                Long temp = (Long)en.nextElement();
                String userEmailId = (String) userEmailHash.get(temp);
                userEmailsArray.put(userEmailId);
            }  
        }
        body.put("recipientsSerialized", userEmailsArray.toString());//No I18N
            
        // A missing privateKey or a key that does not decode as PKCS#8 RSA makes this method
        // throw, and the caller falls back to the unsigned original content.
        String privateKey1 = serviceObject.getJSONObject("configuration").getString("privateKey");//No I18N

        // decode the Base64 PKCS#8 encoded key
        byte[] pkcs8EncodedBytes = Base64.decodeBase64(privateKey1);
        // create private key
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");//No I18N
        PrivateKey privKey = (PrivateKey)kf.generatePrivate(keySpec);
        SignatureAlgorithm sAlgorithm = SignatureAlgorithm.RS256;
        // setClaims replaces the whole claim set with the map above, so every claim must already
        // be in body at this point.
        String jwtoken = Jwts.builder().setHeader(header).setClaims(body).signWith(sAlgorithm, privKey).compact();
        return jwtoken;
    }
    /**
     * Points the thread-local user and helpdesk at the acting user and the request's portal; the
     * perform methods call it after saving the previous values.
     */
    public void setMDHThreadLocal(Long userId, Long portalId) {
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setHelpdeskId(portalId);
    }

    /**
     * Restores the values saved before setMDHThreadLocal, setting helpdesk before user; the
     * perform methods call it from finally so it runs even after a failure.
     */
    public void reSetMDHThreadLocal(Long userId, Long portalId) {
        MDHThreadLocal.setHelpdeskId(portalId);
        MDHThreadLocal.setUserId(userId);
    }
    /**
     * Adds a requester-visible note to the request. The request's own helpdesk is set on the
     * thread-local for the API call and the previous values are put back afterwards. A blank note
     * returns status 400 with a localized message and makes no call; on an exception the returned
     * object stays empty.
     */
    public JSONObject performAddNoteOperation(Long userId, String workorderId, String note_desc, String mode) throws Exception{
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            JSONObject inputData = new JSONObject();
            StringUtil strUtil = new StringUtil();
            String replaced_note_desc = strUtil.replaceSomeString(note_desc, "\\n", " ");//No I18N
            // Blankness is tested after replaceSomeString has turned the \\n markers into spaces,
            // so a note made only of such markers counts as empty.
            if ("".equals(replaced_note_desc.trim())) {
                SDResourceBundle userbnd = new SDResourceBundle(userId);
                returnObj.put("status", 400);
                returnObj.put("display_message", userbnd.getString("sdp.request.notes.addnotes.jserror"));
            } else {
                // The note is HTML-escaped before \\n markers become <br>, so user text cannot add
                // markup while its line breaks are kept.
                inputData.put("description", strUtil.replaceSomeString(StringEscapeUtils.escapeHtml4(note_desc), "\\n", "<br>"));//No I18N
                inputData.put("show_to_requester", true);
                String urlPath = "/requests/" + workorderId + "/notes";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                // Posts to /requests/{id}/notes through the request_note entity as the given user;
                // the ADD result's response_status decides the returned status.
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputData, navInfo, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), userId, Boolean.valueOf(false), null,Boolean.valueOf(false));
                JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
                returnObj = getReturnObjFromAPIResponse(responseObj, mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reSetMDHThreadLocal(previousUserId, previousPortalID);
        }
        return returnObj;
        
    }
    
    /**
     * Adds a resolution to the request with the same thread-local handling as the note method. The
     * text is escaped first, then both the literal two-character \n and real newlines become <br>,
     * so "a" newline "b" is stored as "a<br>b". Blank text returns 400 with a localized message;
     * an exception leaves the return empty.
     */
    public JSONObject performAddResolutionAction(Long userId, String workorderId, String resolution_comment, String mode) throws Exception{
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            JSONObject inputData = new JSONObject();
            StringUtil strUtil = new StringUtil();
            String replacedResolution = StringEscapeUtils.escapeHtml4(resolution_comment);
            replacedResolution = replacedResolution.replace("\\n", "<br>");//No I18N
            replacedResolution = replacedResolution.replace("\n", "<br>");//No I18N
            
            if ("".equals(replacedResolution.trim())) {
                SDResourceBundle userbnd = new SDResourceBundle(userId);
                returnObj.put("status", 400);
                returnObj.put("display_message", userbnd.getString("sdp.requests.resolution.emptyResolutionAsSolution"));
            }else{
            
                JSONObject contentObj = new JSONObject();
                contentObj.put("content", replacedResolution);
                inputData.put("resolution", contentObj);

                // The convenience operation targets /requests/{id}/resolutions with the content
                // nested under "resolution".
                APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", Long.valueOf(workorderId), "/requests/" + workorderId + "/resolutions", EntityOperation.ADD, inputData, userId, "resolutions", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
                JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
                returnObj = getReturnObjFromAPIResponse(responseObj, mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reSetMDHThreadLocal(previousUserId, previousPortalID);
        }
        return returnObj;
        
    }
    
    /**
     * Sets the request's status to the ID looked up for "Resolved" and passes the comment as
     * status_change_comments. The comment may be empty, since no blank check exists here; an
     * exception leaves the returned object empty.
     */
    public JSONObject performResolveRequestAction(Long userId, String workorderId, String status_change_comment, String mode) throws Exception{
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            JSONObject inputData = new JSONObject();
            StringUtil strUtil = new StringUtil();
            status_change_comment = strUtil.replaceSomeString(status_change_comment, "\\n", " ");//No I18N
            Long resolved_statusId = HdServiceDeskUtil.getInstance().getStatusID("Resolved");//No I18N
            // org.json accepts the single-quoted literal, producing {"id":"<resolved id>"} with
            // the ID held as a string.
            inputData.put("status", new JSONObject("{'id':'"+resolved_statusId+"'}"));//No I18N
            inputData.put("status_change_comments", status_change_comment);
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(workorderId), EntityOperation.UPDATE, inputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), userId, Boolean.valueOf(false), null,Boolean.valueOf(false));
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            returnObj = getReturnObjFromAPIResponse(responseObj, mode);
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reSetMDHThreadLocal(previousUserId, previousPortalID);
        }
        return returnObj;
    }
    
    /**
     * Assigns the request to the acting user by setting the technician id to userId. Unlike the
     * note and resolution methods, an exception here returns status 400 with a fixed English
     * message.
     */
    public JSONObject performPickUpAction(Long userId, String workorderId,String mode) throws Exception{
        JSONObject returnObj = new JSONObject();
        Long previousUserId = MDHThreadLocal.getUserId();
        Long previousPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(workorderId));
            setMDHThreadLocal(userId, rangePortalId);
            SDResourceBundle userbnd = new SDResourceBundle(userId);
            JSONObject inputData = new JSONObject();
            inputData.put("technician", new JSONObject("{'id':'"+userId+"'}"));//No I18N
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", new Long(workorderId), EntityOperation.UPDATE, inputData, null, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), userId, Boolean.valueOf(false), null,Boolean.valueOf(false));
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            returnObj = getReturnObjFromAPIResponse(responseObj, mode);
        } catch (Exception e) {
            e.printStackTrace();
            returnObj.put("status", 400);
            returnObj.put("display_message", "Exception while performing the operation");//No I18N
        } finally {
            reSetMDHThreadLocal(previousUserId, previousPortalID);
        }
        return returnObj;
    }

    /**
     * Posts a clarification comment on an approval level. approval_id and level_number come from
     * the servlet request parameters; if either is missing or not numeric, parseLong throws and
     * the catch returns 400. Blank comments return 400 with a localized message. No thread-local
     * switch happens here.
     */
    public JSONObject performClarificationAction(Long userId, String requestId, String comments, String mode, HttpServletRequest request) throws Exception{
        JSONObject returnObj = new JSONObject();
        try {
            String approvalId = request.getParameter("approval_id");         //No I18N
            String levelNumber = request.getParameter("level_number");       //No I18N
            if (comments == null || "".equals(comments.trim())){
                SDResourceBundle userbnd = new SDResourceBundle(userId);

                returnObj.put("status", 400);
                returnObj.put("display_message", userbnd.getString("sdp.changedetails.comments.emptyalert"));
                return returnObj;
            }
            
            JSONObject appObject = new JSONObject();
            appObject.put("appID", Long.parseLong(approvalId));   //No I18N
            appObject.put("appLevelID", Long.parseLong(levelNumber));//No I18N
            appObject.put("entityID", Long.parseLong(requestId));//No I18N
            appObject.put("userID", userId);//No I18N
            appObject.put("comment", comments);//No I18N
            appObject.put("mode", "Outlook");//No I18N
            
            JSONObject response = PluginHandler.getInstance().handleApprovalClarification(appObject);

            // Whether or not status_code is 2000, the response is mapped through
            // getReturnObjFromAPIResponse, which makes the success or error distinction itself.
            if(response != null && response.has("response_status") && response.getJSONObject("response_status").getLong("status_code") == 2000){//No I18N
                returnObj = getReturnObjFromAPIResponse(response, mode);
            }else{
                returnObj = getReturnObjFromAPIResponse(response, mode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            returnObj.put("status", 400);
            returnObj.put("display_message", "Exception while performing the operation");//No I18N
        }
        return returnObj;
    }

    /**
     * Status code 2000 maps to status 200 with the action's success message. Anything else maps to
     * 400 with the first message, followed by the fields array text and then the field name when
     * present, e.g. {"message":"Invalid value","field":"status"} gives "Invalid value status". A
     * null or malformed response is printed and an empty object returned.
     */
    private JSONObject getReturnObjFromAPIResponse(JSONObject responseObj, String action) throws Exception{
        JSONObject returnObj = new JSONObject();
        try{
            if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {//No I18N
                returnObj.put("status", 200);
                returnObj.put("display_message", getActionSuccessMesg(action));
            } else {
                JSONArray error_message_array = responseObj.getJSONObject("response_status").getJSONArray("messages");//No I18N
                JSONObject error_message_obj = error_message_array.getJSONObject(0);
                //SHOW FIRST ERROR MESSAGE IN CASE OF MULTIPLE ERRORS
                String error_message = error_message_obj.getString("message");//No I18N
                if(error_message_obj.has("fields")){//No I18N
                    JSONArray fields_array = error_message_obj.getJSONArray("fields");//No I18N
                    error_message = error_message + " " + fields_array.toString();
                }
                if(error_message_obj.has("field")){//No I18N
                    String field =     error_message_obj.getString("field");//No I18N
                    error_message = error_message + " " + field;
                }
                returnObj.put("status", 400);
                returnObj.put("display_message", error_message);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * Maps add_note, mark_as_resolved, pick_up, add_resolution and need_clarity to success texts
     * from the default-locale bundle; any other action name leaves the message null.
     */
    private String getActionSuccessMesg(String action){
        String message = null;
        SDResourceBundle bnd =null;
        try{
            Locale locale = Locale.getDefault();
            bnd = new SDResourceBundle(locale);
        }catch(Exception e){
            e.printStackTrace();
        }
        switch(action){
            case "add_note":
                message = bnd.getString("sdp.app.request.note.add.success");
                break;
            case "mark_as_resolved":
                message = bnd.getString("sdp.request.viewrequest.resolved.success");
                break;
            case "pick_up":
                message = bnd.getString("sdp.requests.viewrequest.pickupsuccessmsg");
                break;
            case "add_resolution":
                message = bnd.getString("sdp.requests.viewrequest.resolutionsuccessmsg");
                break;
            case "need_clarity":
                message = bnd.getString("api.approval.clarification.operation.add");
                break;
        }
        return message;
    }

    /**
     * Looks up the stored mapping whose objectID field equals the given object id.
     */
    private JSONObject getUserObject(String objectID, String serviceName) {
        return integrationUtil.getFieldsData(serviceName, "user", "objectID", objectID);//No I18N
    }

    /**
     * Looks up the stored user mapping under the SDP user id, which mapSDPUser uses to check for
     * an existing link.
     */
    private JSONObject getUserObject(Long userID, String serviceName) {
        return integrationUtil.getFieldsData(serviceName, "user", userID.toString());//No I18N
    }

    /**
     * Links an SDP user to an external object id. An existing mapping for the user means no save:
     * the pending nonce for the object id is dropped and false returned. Otherwise the objectID is
     * saved under the user id, and on success the nonce entry is removed and true returned. Any
     * failure returns false.
     */
    public Boolean mapSDPUser(String serviceName, String objectID, Long userID) throws Exception {
        try {
            JSONObject userObject = getUserObject(userID, serviceName);
            // The cached nonce map, when present, replaces the local one so nonces stored by other
            // instances are seen.
            Map<String, Map<String, JSONObject>> msnonceMapCache = (HashMap<String, Map<String, JSONObject>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSNONCE_MAP");//No I18N
            if (msnonceMapCache != null) {
                msnonceMap = msnonceMapCache;
            }
            HashMap serviceNonceMap = (HashMap) msnonceMap.get(serviceName);
            if (userObject != null) {
                logger.info("SDP User already mapped with another outlook office user");
                serviceNonceMap.remove(objectID);
            } else {
                JSONObject valueObject = (new JSONObject()).put("objectID", objectID);//No I18N
                if (integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", userID.toString(),valueObject.toString())) {
                    serviceNonceMap.remove(objectID);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Verifies an ID token for the service and returns its oid claim only when the signature, any
     * msTeams audience check and the nonce stored for that oid all pass; every other outcome
     * returns null. Keys come from the cached tenant set, fetched first when the set is missing or
     * empty.
     */
    public String validateIDToken(String serviceName, String idToken) {
        // Stored before parsing because the anonymous resolver cannot see this parameter directly
        // and reads the name back through getServiceName.
        setServiceName(serviceName);
        Map<String, Map<String, PublicKey>> mstenantPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSTENANT_PUBLICKEYS");
        if (mstenantPublicKeysCache != null) {
            mstenantPublicKeys = mstenantPublicKeysCache;
        }
        // Short-circuit: keys are fetched only when no non-empty set exists, and a failed fetch
        // skips verification and returns null.
        if((mstenantPublicKeys.containsKey(serviceName) && !mstenantPublicKeys.get(serviceName).isEmpty()) || getTenantPublicKeys(serviceName)){
            SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
                @Override
                public Key resolveSigningKey(JwsHeader header, Claims claims) {
                    String keyId = header.getKeyId();
                    Map<String, Map<String, PublicKey>> mstenantPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSTENANT_PUBLICKEYS");//No I18N
                    if (mstenantPublicKeysCache != null) {
                        mstenantPublicKeys = mstenantPublicKeysCache;
                    }
                    if (mstenantPublicKeys.get(getServiceName()).containsKey(keyId)) {
                        HashMap<String, PublicKey> tenantPublicKeys = (HashMap<String, PublicKey>) mstenantPublicKeys.get(getServiceName());
                        return (PublicKey) tenantPublicKeys.getOrDefault(keyId, null);
                    }
                    getTenantPublicKeys(getServiceName());
                    mstenantPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSTENANT_PUBLICKEYS");//No I18N
                    if (mstenantPublicKeysCache != null) {
                        mstenantPublicKeys = mstenantPublicKeysCache;
                    }
                    HashMap<String, PublicKey> tenantPublicKeys = (HashMap<String, PublicKey>) mstenantPublicKeys.get(getServiceName());
                    return (PublicKey) tenantPublicKeys.getOrDefault(keyId, null);
                }

                @Override
                public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
                    return null;
                }

            };

            try {
                Claims claims;
                try {
                    // Allowing 300 seconds of clock skew tolerates up to five minutes of drift on
                    // the expiry and not-before checks.
                    claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(idToken).getBody();
                } catch (UnsupportedJwtException | SignatureException e) {
                    // On a signature or unsupported-token failure, the service's key set is
                    // cleared and reloaded, then parsing is tried once more; a second failure
                    // falls to the outer catch and null.
                    logger.info("JWT verification failed. Attempting to refresh tenant public keys for "+serviceName);
                    if (mstenantPublicKeys.containsKey(serviceName)) {
                        mstenantPublicKeys.get(serviceName).clear();
                    }
                    getTenantPublicKeys(serviceName);
                    claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(idToken).getBody();
                }
                // Only msTeams tokens must list the configured app ID in their audience.
                if("msTeams".equals(serviceName)){
                    String appID = integrationUtil.getIntegrationServiceAppID(serviceName);
                    if(!claims.getAudience().contains(appID)){
                        logger.log(Level.FINE, "{0} appID doesn't match in user IDToken", new Object[] {
                            serviceName
                        });
                        return null;
                    }
                }
                // The oid selects the nonce entry stored earlier under this service; the token's
                // nonce claim must equal that entry's nonce exactly.
                String objectId = claims.get("oid").toString();
                Map<String, Map<String, JSONObject>> msnonceMapCache = (HashMap<String, Map<String, JSONObject>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSNONCE_MAP");//No I18N
                if (msnonceMapCache != null) {
                    msnonceMap = msnonceMapCache;
                }
                HashMap serviceNonceMap = (HashMap) msnonceMap.get(serviceName);
                JSONObject nonceObj = (JSONObject) serviceNonceMap.get(objectId);
                String nonce = nonceObj.optString("nonce");
                if(claims.get("nonce").toString().equals(nonce)) {
                    return objectId;
                }else {
                    logger.log(Level.FINE, "{0} nonce string doesn't match in IDToken", new Object[] {
                        serviceName
                    });
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        
        }
        return null;
    }

    /**
     * Loads ID-token signing keys for the service's configured tenant: the v2.0 metadata at
     * login.microsoftonline.com/<tenantID>/v2.0/.well-known/openid-configuration gives jwks_uri,
     * and each key's first x5c certificate supplies the public key stored under its kid. The
     * service's set is replaced whole and the full map written to the cache. Any failure (missing
     * tenantID, HTTP or parse error, a key without x5c) returns false.
     */
    private boolean getTenantPublicKeys(String serviceName) {

        try {
            HashMap connectionDetails = new HashMap();
            JSONObject serviceConfiguration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
            String tenantID = serviceConfiguration.getString("tenantID");
            String url = "https://login.microsoftonline.com/"+tenantID+"/v2.0/.well-known/openid-configuration";//No I18N
            connectionDetails.put("url", url);
            connectionDetails.put("ishttps", true);
            connectionDetails.put("requestType", "get");//No I18N
            String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            JSONObject responseObject = new JSONObject(response);
            String keysUrl = responseObject.getString("jwks_uri");
            connectionDetails = new HashMap();
            connectionDetails.put("url", keysUrl);//No I18N
            connectionDetails.put("ishttps", true);
            connectionDetails.put("requestType", "get");//No I18N
            response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            responseObject = new JSONObject(response);
            JSONArray keysArray = responseObject.getJSONArray("keys");//No I18N
            HashMap<String, PublicKey> tenantPublicKeys= new HashMap<>();
            for (int iterate = 0; iterate < keysArray.length(); iterate++) {
                JSONObject keyObject = keysArray.getJSONObject(iterate);
                String x5c = keyObject.getJSONArray("x5c").getString(0);//No I18N
                byte[] keyBytes = java.util.Base64.getDecoder().decode(x5c);
                CertificateFactory fact = CertificateFactory.getInstance("X.509");//No I18N
                X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
                PublicKey pub = cer.getPublicKey();
                String kId = keyObject.getString("kid"); //No I18N
                tenantPublicKeys.put(kId, pub);   
            }
            mstenantPublicKeys.put(serviceName, tenantPublicKeys);
            ExternalCacheRepositoryImpl.getInstance().addToCache("MSTENANT_PUBLICKEYS", mstenantPublicKeys);            
            return true;
        }catch (Exception e) {
            logger.info("Microsoft Teams: Exception while fetching tenant public keys");
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Keeps the name both statically and in the external cache so the key resolver, and code on
     * other nodes sharing the cache, read the same value.
     */
    private void setServiceName(String name) {    
        serviceName = name;
        ExternalCacheRepositoryImpl.getInstance().addToCache("SELECTED_SERVICE_NAME", serviceName);
    }
    
    /**
     * The cached name wins over the static field when present.
     */
    private String getServiceName() {
        String serviceNameCache = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache("SELECTED_SERVICE_NAME");
        if (serviceNameCache != null) {
            serviceName = serviceNameCache;
        }
        return serviceName;
    }
        
    /**
     * Checks a Bearer token on an incoming action call and returns is_valid_request, plus userid
     * and userEmail when those claims are found. outlookOffice tokens are first read unverified to
     * choose the key set and metadata, then verified and checked per token type. Other services
     * use the key set named after the service and only the signature and time checks.
     */
    public JSONObject validateIncomingRequest(String serviceName, HttpServletRequest request) throws Exception {
        JSONObject incomingObj = new JSONObject();
        boolean is_valid_request = true;
        setServiceName(serviceName);
        String AuthToken = request.getHeader("Authorization");
        if (AuthToken != null && AuthToken.startsWith("Bearer ")) {
            // Takes the text after "Bearer " as the compact JWT.
            AuthToken = AuthToken.split(" ")[1];
        } else {
            logger.info("Outlook Office: incoming request auth token invalid");
            is_valid_request = false;
        }
        
        boolean isEntraToken = false;
        String tenantId = null;
        String publicKeyCacheKey = serviceName;
        String metadataUrl = null;
        // For outlookOffice, an issuer starting with the Entra prefix selects that tenant's
        // metadata and key set, e.g. iss ".../abc/" with tid "abc" gives key set
        // "outlookOffice_entra_abc". Any other issuer selects the substrate metadata and key set
        // "outlookOffice_substrate". An Entra issuer without tid makes the request invalid.
        if (is_valid_request && "outlookOffice".equals(serviceName)) {
            try {
                // The payload is read without any signature check only to choose which keys to
                // load; the signature is verified by the parser further down.
                JSONObject decodedPayload = getUnsignedJWTPayload(AuthToken);
                String tokenIssuer = decodedPayload.optString("iss", null);
                tenantId = decodedPayload.optString("tid", null);
                String tokenVersion = decodedPayload.optString("ver", null);
                isEntraToken = tokenIssuer != null && tokenIssuer.startsWith(OUTLOOK_OFFICE_ENTRA_ISSUER_PREFIX);
                if (isEntraToken) {
                    if (tenantId == null || tenantId.isEmpty()) {
                        logger.info("Outlook Office: tenant id missing in Entra token");
                        is_valid_request = false;
                    } else {
                        metadataUrl = "https://login.microsoftonline.com/" + tenantId + "/.well-known/openid-configuration";
                        publicKeyCacheKey = serviceName + "_entra_" + tenantId;
                    }
                } else {
                    metadataUrl = OUTLOOK_OFFICE_SUBSTRATE_METADATA_URL;
                    publicKeyCacheKey = serviceName + "_substrate";
                }
                logger.info("Outlook Office: tokenType=" + (isEntraToken ? "entra" : "substrate") + ", iss=" + tokenIssuer + ", tid=" + tenantId + ", ver=" + tokenVersion + ", metadataUrl=" + metadataUrl);
            } catch (Exception e) {
                logger.info("Outlook Office: failed to decode incoming JWT payload");
                e.printStackTrace();
                is_valid_request = false;
            }
        }
        
        Map<String, Map<String, PublicKey>> msPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSPUBLIC_KEYS");//No I18N
        if (msPublicKeysCache != null) {
            msPublicKeys = msPublicKeysCache;
        }
        // Keys are fetched only when the chosen set is missing or empty; a fetch failure marks the
        // request invalid.
        if (is_valid_request && (!msPublicKeys.containsKey(publicKeyCacheKey) || msPublicKeys.get(publicKeyCacheKey).isEmpty())) {
            try {
                if ("outlookOffice".equals(serviceName)) {
                    getPublicKeys(publicKeyCacheKey, metadataUrl);
                } else {
                    getPublicKeys(serviceName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("Outlook office  could not fetch public keys");
                is_valid_request = false;
            }
        }
        // An invalid request returns here carrying only is_valid_request=false, with no user
        // fields.
        if (!is_valid_request) {
            incomingObj.put("is_valid_request", false);
            return incomingObj;
        }
        // Effectively final copies so the anonymous resolver and the retry block can capture the
        // values chosen above.
        String selectedPublicKeyCacheKey = publicKeyCacheKey;
        String selectedMetadataUrl = metadataUrl;
        boolean selectedIsEntraToken = isEntraToken;
        String selectedTenantId = tenantId;
        // Reads the selected key set from the cache on each call and returns the key for the
        // header's kid, or null when the set or kid is missing; it never fetches keys itself.
        SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
            @Override
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                String keyId = header.getKeyId();
                Map<String, Map<String, PublicKey>> msPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSPUBLIC_KEYS");//No I18N
                if (msPublicKeysCache != null) {
                    msPublicKeys = msPublicKeysCache;
                }
                HashMap<String, PublicKey> publicKeys = (HashMap<String, PublicKey>) msPublicKeys.get(selectedPublicKeyCacheKey);
                if (publicKeys == null) {
                    return null;
                }
                return (PublicKey) publicKeys.getOrDefault(keyId, null);
            }

            @Override
            public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
                return null;
            }

        };

        try {
            Claims claims;
            try {
                claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(AuthToken).getBody();
            } catch (UnsupportedJwtException | SignatureException e) {
                // Only outlookOffice tokens with a chosen metadata URL get a refetch and retry;
                // others rethrow into the outer catch, which marks the request invalid.
                if (!"outlookOffice".equals(serviceName) || selectedMetadataUrl == null) {
                    throw e;
                }
                logger.info("Outlook Office: JWT verification failed. Attempting to refresh public keys for "+selectedPublicKeyCacheKey);
                // The refetch overwrites the selected key set, which picks up rotated keys before
                // the single second parse.
                getPublicKeys(selectedPublicKeyCacheKey, selectedMetadataUrl);
                claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(AuthToken).getBody();
            }
            // Entra tokens must pass four checks: configured tenantID equals the token's tid, the
            // configured appIDURI is among the audiences, the issuer equals the prefix plus tid
            // plus "/", and appid equals the fixed app ID. Each failure is logged and clears the
            // flag without returning early, so every failing check is reported.
            if (selectedIsEntraToken) {
                JSONObject serviceConfiguration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
                String configuredTenantId = serviceConfiguration.optString("tenantID", null);
                if (configuredTenantId == null || configuredTenantId.isEmpty()) {
                    logger.info("Outlook Office: tenantID is not saved");
                    is_valid_request = false;
                } else if (!configuredTenantId.equals(selectedTenantId)) {
                    logger.info("Outlook Office: tenantID does not match");
                    is_valid_request = false;
                }

                String appIDURI = serviceConfiguration.optString("appIDURI", null);
                Set<String> audiences = claims.getAudience();
                if (appIDURI == null || appIDURI.isEmpty()) {
                    logger.info("Outlook Office: appIDURI is not saved");
                    is_valid_request = false;
                } else if (audiences == null || !audiences.contains(appIDURI)) {
                    logger.info("Outlook Office: Entra audience does not match");
                    is_valid_request = false;
                }

                String expectedIssuer = OUTLOOK_OFFICE_ENTRA_ISSUER_PREFIX + selectedTenantId + "/";
                if (!expectedIssuer.equals(claims.getIssuer())) {
                    logger.info("Outlook Office: issuer claim doesn't match for Entra token");
                    is_valid_request = false;
                }

                Object appIdClaimObject = claims.get("appid");
                String appIdClaim = (appIdClaimObject != null) ? appIdClaimObject.toString() : null;
                if (!OUTLOOK_OFFICE_ACTIONABLE_MESSAGES_APP_ID.equals(appIdClaim)) {
                    logger.info("Outlook Office: appid claim doesn't match");
                    is_valid_request = false;
                }
            } else {
                // Other outlookOffice tokens must list the hosted domain, with any ":port"
                // removed, among their audiences, e.g. "sd.host:8443" becomes "sd.host", and must
                // carry the substrate issuer exactly.
                String[] hosteddomain = integrationUtil.getIntegrationServiceHostedDomain(serviceName).split(":[0-9]+");
                String host = hosteddomain[0];
                if (claims.getAudience() == null || !claims.getAudience().contains(host)) {
                    logger.info("Outlook Office: Hosted domain does not match");
                    is_valid_request = false;
                }
                if (!OUTLOOK_OFFICE_SUBSTRATE_ISSUER.equals(claims.getIssuer())) {
                    logger.info("Outlook Office: issuer claim doesn't match");
                    is_valid_request = false;
                }
            }
            
            // The user id is oid, else sub; for Entra tokens still lacking one, upn and then
            // unique_name are tried.
            Object userIdObject = claims.get("oid");
            String userId = (userIdObject != null) ? userIdObject.toString() : claims.getSubject();   //No I18N
            if (selectedIsEntraToken && (userId == null || userId.isEmpty())) {
                Object upnObject = claims.get("upn");
                userId = (upnObject != null) ? upnObject.toString() : null;
                if (userId == null || userId.isEmpty()) {
                    Object uniqueNameObject = claims.get("unique_name");
                    userId = (uniqueNameObject != null) ? uniqueNameObject.toString() : null;
                }
            }
            // The email is upn, else unique_name, for Entra tokens, and sub for the others.
            String userEmail;
            if (selectedIsEntraToken) {
                Object upnObject = claims.get("upn");
                userEmail = (upnObject != null) ? upnObject.toString() : null;
                if (userEmail == null || userEmail.isEmpty()) {
                    Object uniqueNameObject = claims.get("unique_name");
                    userEmail = (uniqueNameObject != null) ? uniqueNameObject.toString() : null;
                }
            } else {
                Object subObject = claims.get("sub");
                userEmail = (subObject != null) ? subObject.toString() : null;
            }
            // A missing id or email makes the request invalid, though the other of the two may
            // still have been added.
            if (userId == null || userId.isEmpty()) {
                logger.info("Outlook Office: user id claim is missing");
                is_valid_request = false;
            } else {
                incomingObj.put("userid", userId);
            }
            
            if (userEmail == null || userEmail.isEmpty()) {
                logger.info("Outlook Office: user identity claim is missing");
                is_valid_request = false;
            } else {
                incomingObj.put("userEmail", userEmail);
            }
        } catch (Exception e) {
            // Any other failure (expired token, unknown kid, cache or config error) marks the
            // request invalid.
            e.printStackTrace();            
            is_valid_request =  false;
        }
        // userid and userEmail can be present even when a claim check failed, so callers must read
        // is_valid_request before using them.
        incomingObj.put("is_valid_request", is_valid_request);
        return incomingObj;
    }

    /**
     * Derives the throttling key from the caller's token: it chooses keys like
     * validateIncomingRequest, verifies signature and timing only, and returns the oid claim, or
     * sub when oid is absent. The empty string is returned when no token verifies.
     */
    public String getDynamicThrottleKey(String serviceName, HttpServletRequest request) {
        String AuthToken = request.getHeader("Authorization");
        String objectID = "";
        if(AuthToken != null && AuthToken.startsWith("Bearer ")){
            AuthToken = AuthToken.split(" ")[1];
        }else{
            logger.info("Microsoft Teams: incoming request auth token invalid");
        }

        String publicKeyCacheKey = serviceName;
        String metadataUrl = null;
        // Unlike validateIncomingRequest, an Entra issuer without a tid falls back to the
        // substrate key set instead of failing.
        if (AuthToken != null && "outlookOffice".equals(serviceName)) {
            try {
                JSONObject decodedPayload = getUnsignedJWTPayload(AuthToken);
                String tokenIssuer = decodedPayload.optString("iss", null);
                String tenantId = decodedPayload.optString("tid", null);
                if (tokenIssuer != null && tokenIssuer.startsWith(OUTLOOK_OFFICE_ENTRA_ISSUER_PREFIX) && tenantId != null && !tenantId.isEmpty()) {
                    metadataUrl = "https://login.microsoftonline.com/" + tenantId + "/.well-known/openid-configuration";
                    publicKeyCacheKey = serviceName + "_entra_" + tenantId;
                } else {
                    metadataUrl = OUTLOOK_OFFICE_SUBSTRATE_METADATA_URL;
                    publicKeyCacheKey = serviceName + "_substrate";
                }
            } catch (Exception e) {
                logger.info("Outlook Office: failed to decode incoming JWT payload for throttle key");
                e.printStackTrace();
            }
        }

        Map<String, Map<String, PublicKey>> msPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSPUBLIC_KEYS");//No I18N
        if (msPublicKeysCache != null) {
            msPublicKeys = msPublicKeysCache;
        }
        // A failed key fetch is only logged; the parse below then fails and the empty ID is
        // returned.
        if (!msPublicKeys.containsKey(publicKeyCacheKey) || msPublicKeys.get(publicKeyCacheKey).isEmpty()) {
            try {
                if ("outlookOffice".equals(serviceName)) {
                    getPublicKeys(publicKeyCacheKey, metadataUrl);
                } else {
                    getPublicKeys(serviceName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("Outlook office could not fetch public keys");
            }
        }
        String selectedPublicKeyCacheKey = publicKeyCacheKey;
        String selectedMetadataUrl = metadataUrl;
        SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
            @Override
            public Key resolveSigningKey(JwsHeader header, Claims claims) {
                String keyId = header.getKeyId();
                Map<String, Map<String, PublicKey>> msPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSPUBLIC_KEYS");//No I18N
                if (msPublicKeysCache != null) {
                    msPublicKeys = msPublicKeysCache;
                }
                HashMap<String, PublicKey> publicKeys = (HashMap<String, PublicKey>) msPublicKeys.get(selectedPublicKeyCacheKey);
                if (publicKeys == null) {
                    return null;
                }
                return (PublicKey) publicKeys.getOrDefault(keyId, null);
            }

            @Override
            public Key resolveSigningKey(JwsHeader jwsHeader, byte[] bytes) {
                return null;
            }

        };

        try{
            Claims claims;
            try {
                claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(AuthToken).getBody();
            } catch (UnsupportedJwtException | SignatureException e) {
                if (!"outlookOffice".equals(serviceName) || selectedMetadataUrl == null) {
                    throw e;
                }
                logger.info("Outlook Office: JWT verification failed. Attempting to refresh public keys for "+selectedPublicKeyCacheKey);
                getPublicKeys(selectedPublicKeyCacheKey, selectedMetadataUrl);
                claims = Jwts.parser().setAllowedClockSkewSeconds(300).setSigningKeyResolver(signingKeyResolver).build().parseClaimsJws(AuthToken).getBody();
            }
            Object oidObject = claims.get("oid");
            objectID = (oidObject != null) ? oidObject.toString() : claims.getSubject();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the derived ID at SEVERE level on every call, including when it is empty.
        logger.log(Level.SEVERE, "DEBUG.Sending MS UserID -> ", new Object[] { objectID }); // Debugging MSTeams userId
        return objectID;
    }
    /**
     * Fetches keys into the set named after the service, using the bot framework metadata by
     * default and the substrate metadata for outlookOffice.
     */
    private void getPublicKeys(String serviceName) throws Exception{
        String url = "https://login.botframework.com/v1/.well-known/openidconfiguration";
        if("outlookOffice".equals(serviceName)){
            url = OUTLOOK_OFFICE_SUBSTRATE_METADATA_URL;
        }
        getPublicKeys(serviceName, url);
        
    }

    /**
     * Fetches the metadata document, follows its jwks_uri and converts each JWK into a public key
     * under its kid. The map is reloaded from the cache before the set is stored, so sets written
     * by other instances are kept, and the whole map is then written back.
     */
    private void getPublicKeys(String cacheKey, String metadataUrl) throws Exception{
        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", metadataUrl);//No I18N
        connectionDetails.put("ishttps", true);
        connectionDetails.put("requestType", "get");//No I18N
        String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
        JSONObject responseObject = new JSONObject(response);
        String keysUrl = responseObject.getString("jwks_uri");//No I18N
        connectionDetails = new HashMap();
        connectionDetails.put("url", keysUrl);//No I18N
        connectionDetails.put("ishttps", true);
        connectionDetails.put("requestType", "get");//No I18N
        response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
        responseObject = new JSONObject(response);
        JSONArray keysArray = responseObject.getJSONArray("keys");//No I18N
        HashMap<String, PublicKey> publicKeysMap= new HashMap<>();
        for (int iterate = 0; iterate < keysArray.length(); iterate++) {
            JSONObject keyObject = keysArray.getJSONObject(iterate);
            PublicKey pub = getPublicKeyFromJWK(keyObject);
            String kId = keyObject.getString("kid"); //No I18N
            publicKeysMap.put(kId, pub);
        }

        Map<String, Map<String, PublicKey>> msPublicKeysCache = (HashMap<String, Map<String, PublicKey>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("MSPUBLIC_KEYS");//No I18N
        if (msPublicKeysCache != null) {
            msPublicKeys = msPublicKeysCache;
        }
        msPublicKeys.put(cacheKey, publicKeysMap);
        ExternalCacheRepositoryImpl.getInstance().addToCache("MSPUBLIC_KEYS", msPublicKeys);//No I18N
    }

    /**
     * Prefers the first x5c certificate's key; without one, builds an RSA key from the base64url n
     * and e as unsigned big-endian integers, e.g. e "AQAB" decodes to bytes 01 00 01 and so to
     * 65537. A JWK with neither throws IllegalArgumentException, which aborts the whole fetch.
     */
    private PublicKey getPublicKeyFromJWK(JSONObject keyObject) throws Exception {
        JSONArray x5cArray = keyObject.optJSONArray("x5c"); //No I18N
        if (x5cArray != null && x5cArray.length() > 0) {
            String x5c = x5cArray.getString(0);//No I18N
            byte[] keyBytes = java.util.Base64.getDecoder().decode(x5c);
            CertificateFactory fact = CertificateFactory.getInstance("X.509");//No I18N
            X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
            return cer.getPublicKey();
        }

        String modulus = keyObject.optString("n", null); //No I18N
        String exponent = keyObject.optString("e", null); //No I18N
        if (modulus == null || exponent == null || modulus.isEmpty() || exponent.isEmpty()) {
            throw new IllegalArgumentException("JWK does not contain x5c or RSA key material");
        }

        BigInteger modulusInt = new BigInteger(1, java.util.Base64.getUrlDecoder().decode(modulus));
        BigInteger exponentInt = new BigInteger(1, java.util.Base64.getUrlDecoder().decode(exponent));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulusInt, exponentInt)); //No I18N
    }

    /**
     * Splits the compact token on dots and base64url-decodes the second part as UTF-8 JSON,
     * without any signature check; fewer than two parts throws IllegalArgumentException.
     */
    private JSONObject getUnsignedJWTPayload(String jwtToken) throws Exception {
        String[] tokenParts = jwtToken.split("\\.");
        if (tokenParts.length < 2) {
            throw new IllegalArgumentException("Invalid JWT token");
        }

        String payload = new String(java.util.Base64.getUrlDecoder().decode(tokenParts[1]), StandardCharsets.UTF_8);
        return new JSONObject(payload);
    }
    /**
     * Takes size before weight and text, but forwards them in the full builder's text, weight,
     * size order; the block is left-aligned and not subtle.
     */
    private JSONObject constructTextBlock(String size, String weight, String text, Boolean wrap){
        return constructTextBlock(text, weight, size, "left", wrap, false);
    }
    /**
     * Default weight and size, left-aligned, with caller-chosen wrap and subtle flags.
     */
    private JSONObject constructTextBlock(String text, Boolean wrap, Boolean isSubtle){
        return constructTextBlock(text, "default", "default", "left", wrap, isSubtle);
    }

    /**
     * Default weight with no wrap and not subtle; only size and alignment vary.
     */
    private JSONObject constructTextBlock(String text, String size, String horizontalAlignment){
        return constructTextBlock(text, "default", size, horizontalAlignment, false, false);
    }
    /**
     * Every TextBlock property is written explicitly, so a null argument is passed straight to
     * org.json.
     */
    private JSONObject constructTextBlock(String text, String weight, String size, String horizontalAlignment, Boolean wrap, Boolean isSubtle){
        JSONObject item = new JSONObject();
        item.put("type", "TextBlock"); //No I18N
        item.put("text", text); //No I18N
        item.put("size", size); //No I18N
        item.put("weight", weight); //No I18N
        item.put("horizontalAlignment", horizontalAlignment); //No I18N
        item.put("wrap", wrap); //No I18N
        item.put("isSubtle", isSubtle); //No I18N
        return item;
    }
    /**
     * An Action.OpenUrl entry, the same type whose url the approval branch overwrites.
     */
    private JSONObject constructActionUrl(String title, String url) {
        JSONObject action = new JSONObject();
        action.put("type", "Action.OpenUrl");//No I18N
        action.put("title", title);//No I18N
        action.put("url", url);//No I18N
        return action;
    }
    /**
     * A card frame declaring schema version 1.0 around the given body and actions.
     */
    private JSONObject constructAdaptiveCard(JSONArray body, JSONArray actions){
        JSONObject cardFrame = new JSONObject();
        cardFrame.put("type", "AdaptiveCard");//No I18N
        cardFrame.put("body", body);//No I18N
        cardFrame.put("actions", actions);//No I18N
        cardFrame.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");//No I18N
        cardFrame.put("version", "1.0");//No I18N
        return cardFrame;
    }
    
    /**
     * Rebuilds the card body: a TextBlock keeps only type, wrap and its parsed text, so other
     * properties such as size are dropped; a FactSet keeps each fact's title and parsed value; any
     * other element is copied as is. The body is replaced only after the loop, so on an exception
     * the card comes back unchanged.
     */
    private JSONObject replaceRequestDollarValues(DataObject requestObj, JSONObject cardContentObj , Long userId, String notificationType) throws Exception{
        try{
            JSONArray bodyArray =  new JSONArray();
            if(cardContentObj.has("body")){//No I18N
                bodyArray = cardContentObj.getJSONArray("body");//No I18N
            }
            JSONArray newBodyArray = new JSONArray();
            int body_len = bodyArray.length();
            for(int i=0; i< body_len ; i++){
                JSONObject bodyObj = bodyArray.getJSONObject(i);
                String bodyType = bodyObj.getString("type");//No I18N
                if("TextBlock".equals(bodyType)){//No I18N
                    JSONObject newBodyObj = new JSONObject();
                    newBodyObj.put("type", bodyType);
                    if(bodyObj.has("wrap")){//No I18N
                        newBodyObj.put("wrap", bodyObj.getBoolean("wrap"));//No I18N
                    }
                    newBodyObj.put("text" , NotificationStringParser.getInstance().getNotificationString(requestObj,bodyObj.getString("text"),false,userId , notificationType));//No I18N
                    newBodyArray.put(newBodyObj);
                }else if("FactSet".equals(bodyType)){
                    JSONArray bodyFacts = bodyObj.getJSONArray("facts");//No I18N
                    JSONObject newBodyObj =  new JSONObject();
                    newBodyObj.put("type" , bodyType);
                    int bodyFactsLen = bodyFacts.length();
                    JSONArray newFactsArray = new JSONArray();
                    for(int j=0 ; j< bodyFactsLen ; j++){
                        JSONObject factObj = bodyFacts.getJSONObject(j);
                        JSONObject newFactObj = new JSONObject();
                        newFactObj.put("title",factObj.getString("title"));//No I18N
                        newFactObj.put("value" , NotificationStringParser.getInstance().getNotificationString(requestObj,factObj.getString("value"),false,userId,notificationType));//No I18N
                        newFactsArray.put(newFactObj);
                    }
                    newBodyObj.put("facts",newFactsArray);//No I18N
                    newBodyArray.put(newBodyObj);
                }else {
                    newBodyArray.put(bodyObj);
                }
            }
            cardContentObj.put("body", newBodyArray);//No I18N
        }catch(Exception e){
            e.printStackTrace();
        }
        return cardContentObj;
    }

    /**
     * Loads every ACTIONABLECARD_NOTIFICATIONS row and caches it with that table named in the
     * dependency list. A query failure is printed and null returned, which makes the callers fall
     * back to their defaults.
     */
    private DataObject getActionableCardNotifTypeObj() throws Exception {
        DataObject cardObj = (DataObject) CacheUtil.getFromCache("ACTIONABLECARD_NOTIFICATIONS_OBJ");//No I18N
        if (cardObj == null) {
            try {
                SelectQueryImpl sq = new SelectQueryImpl(new Table("ACTIONABLECARD_NOTIFICATIONS"));//No I18N
                sq.addSelectColumn(Column.getColumn("ACTIONABLECARD_NOTIFICATIONS", "*"));//No I18N
                cardObj = (DataObject) DataAccessUtil.getInstance().get(sq);
                ArrayList list = new ArrayList(1);
                list.add("ACTIONABLECARD_NOTIFICATIONS");//No I18N
                CacheUtil.addToCache("ACTIONABLECARD_NOTIFICATIONS_OBJ", cardObj, list);//No I18N
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cardObj;
    }

    /**
     * Finds the row for this service and notification type and returns its ISENABLED flag; a
     * missing row or any error yields true.
     */
    private boolean isActionableCardNotifEnabled(Long serviceId, String notificationType) throws Exception{
        boolean isEnabled = true;
        try{
            DataObject cardObj = getActionableCardNotifTypeObj();
            Criteria crit = new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "SERVICEID"), serviceId, 0); //No I18N
            crit = crit.and(new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "NOTIFY_TYPE"), notificationType, 0));//No I18N
            Row cardRow =  cardObj.getRow("ACTIONABLECARD_NOTIFICATIONS",crit);//No I18N
            if(cardRow != null){
                isEnabled = (boolean) cardRow.getBoolean("ISENABLED");
            } 
        }catch(Exception e){
            e.printStackTrace();
        } 
        return isEnabled;
    }

    /**
     * Same row lookup as isActionableCardNotifEnabled but reads HIDE_ORGINAL_BODY, again
     * defaulting to true when no row matches or an error occurs.
     */
    private boolean isHideOrginalBody(Long serviceId, String notificationType) throws Exception{
        boolean isHide = true;
        try{
            DataObject cardObj = getActionableCardNotifTypeObj();
            Criteria crit = new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "SERVICEID"), serviceId, 0); //No I18N
            crit = crit.and(new Criteria(new Column("ACTIONABLECARD_NOTIFICATIONS", "NOTIFY_TYPE"), notificationType, 0)); //No I18N
            Row cardRow =  cardObj.getRow("ACTIONABLECARD_NOTIFICATIONS",crit);//No I18N
            if(cardRow != null){
                isHide = (boolean) cardRow.getBoolean("HIDE_ORGINAL_BODY");
            } 
        }catch(Exception e){
            e.printStackTrace();
        }

        return isHide;
    }
}
