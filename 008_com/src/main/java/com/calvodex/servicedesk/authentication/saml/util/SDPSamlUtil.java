package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.saml.action.SamlAction;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.math.BigInteger;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SAML single sign-on's service provider: the address at which each portal (e.g. "SSP", the self-service portal)
 * answers its identity provider follows the server's alias URL. Its settings, as the SAML settings page keeps them: the
 * identity providers (SamlIdPDetails; the first added is the primary one), the service provider's self-signed
 * certificate with its key (SamlSPCertificate, the key encrypted), whether SAML sign-in is on and whether the login
 * form is hidden (GlobalConfig category SAML), and the history of these changes (SystemLog, component saml_auth).
 */
public class SDPSamlUtil {

    private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();

    private final Map<String, URI> spUrls = new ConcurrentHashMap<>();

    public static SDPSamlUtil getInstance() {
        return INSTANCE;
    }

    /** The portal's service provider address becomes the server's scheme with that host (the alias URL). */
    public void updateCorrectSPDetails(String host, String portal) {
        spUrls.put(portal, URI.create(ServiceDeskUtil.getInstance().getScheme() + "://" + host));
    }

    private static final String CATEGORY = "SAML";
    private static final String HISTORY = "saml_auth";
    /** The identity provider's settings as the page posts them: request parameter, column. */
    private static final String[][] IDP_FIELDS = {{"name", "NAME"}, {"entityId", "ENTITY_ID"}, {"loginUrl", "LOGIN_URL"},
            {"logoutUrl", "LOGOUT_URL"}, {"idpCertificate", "CERTIFICATE"}};

    /** The id of the identity provider that a request names (spId), else the primary one's. */
    public Long getIdFromRequest(HttpServletRequest request) throws Exception {
        String id = request.getParameter("spId");
        return id == null || id.trim().isEmpty() ? getPrimaryIdpId() : Long.valueOf(id.trim());
    }

    /** The primary identity provider's id; 0 when none is configured. */
    public static long getPrimaryIdpId() throws Exception {
        Object id = DBUtilities.getInstance().getResultObject("SamlIdPDetails", new Criteria(Column.getColumn("SamlIdPDetails", "IS_PRIMARY"), true, 0), "IDPID");
        return id == null ? 0L : ((Number) id).longValue();
    }

    /**
     * Adds an identity provider, or edits the one that spId names, from the request's settings (IDP_FIELDS; its sign-in
     * address and entity id are required, an https or http URL), and answers it (status, message, the settings).
     */
    public void addIdP(HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String loginUrl = request.getParameter("loginUrl");
        if (request.getParameter("entityId") == null || request.getParameter("entityId").trim().isEmpty() || loginUrl == null || !loginUrl.trim().matches("(?i)https?://\\S+")) {
            throw new ServiceDeskException(bnd.getString("saml.idp.details.invalid"));
        }
        String spId = request.getParameter("spId");
        DataObject idps = spId == null ? new WritableDataObject()
                : DataAccess.get("SamlIdPDetails", new Criteria(Column.getColumn("SamlIdPDetails", "IDPID"), Long.valueOf(spId), 0));
        Row idp = idps.getRow("SamlIdPDetails");
        if (spId != null && idp == null) {
            throw new ServiceDeskException(bnd.getString("saml.idp.details.invalid"));
        }
        boolean isNew = idp == null;
        if (isNew) {
            idp = new Row("SamlIdPDetails");
            idp.set("IS_PRIMARY", getPrimaryIdpId() == 0L);
        }
        for (String[] field : IDP_FIELDS) {
            String value = request.getParameter(field[0]);
            idp.set(field[1], value == null ? null : value.trim());
        }
        if (isNew) {
            idps.addRow(idp);
            DataAccess.add(idps);
        } else {
            idps.updateRow(idp);
            DataAccess.update(idps);
        }
        addHistory((isNew ? "Identity provider added: " : "Identity provider edited: ") + idp.get("ENTITY_ID"));
        JSONObject answer = new JSONObject().put("status", "success").put("message", bnd.getString("saml.idp.update.success"))
                .put("samlidp", getSamlProperties(((Number) idp.get("IDPID")).longValue(), bnd));
        SamlAction.writeResponse(response, answer);
    }

    /**
     * Whether the service provider has its certificate ("true" or "false"); with "getCertificateContent", the
     * certificate itself (PEM), or "" without one.
     */
    public String checkForCertificateExists(String what) throws Exception {
        Row certificate = DBUtilities.getInstance().getTheFirstRow("SamlSPCertificate", null);
        if ("getCertificateContent".equals(what)) {
            return certificate == null ? "" : (String) certificate.get("CERTIFICATE");
        }
        return String.valueOf(certificate != null);
    }

    /** Makes the service provider's key pair (RSA 2048) and its self-signed certificate (SHA-256, ten years), named after the server. */
    public void generateCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + URI.create(getSPBaseUrl()).getHost());
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now), new Date(now + 3650L * 24 * 3600 * 1000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        Base64.Encoder pem = Base64.getMimeEncoder(64, new byte[]{'\n'});
        DataObject spCertificate = new WritableDataObject();
        Row row = new Row("SamlSPCertificate");
        row.set("CERTIFICATE", "-----BEGIN CERTIFICATE-----\n" + pem.encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        row.set("PRIVATE_KEY", CryptoUtil.encrypt(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())));
        row.set("CREATEDTIME", now);
        spCertificate.addRow(row);
        DataAccess.add(spCertificate);
        addHistory("Service provider certificate generated");
    }

    /** The service provider as the identity provider (that id) must know it: its entity id, address and whether it has its certificate. */
    public JSONObject getSPProperties(SDResourceBundle bnd, Long idpId) throws Exception {
        return new JSONObject().put("idp_id", idpId).put("entity_id", getSPBaseUrl()).put("url", getSPBaseUrl())
                .put("certificate_exists", Boolean.parseBoolean(checkForCertificateExists(null)));
    }

    /** The identity provider's settings (by the page's names) with the service provider's, and whether SAML sign-in is on. */
    public JSONObject getSamlProperties(long idpId, SDResourceBundle bnd) throws Exception {
        JSONObject properties = new JSONObject();
        Row idp = DBUtilities.getInstance().getTheFirstRow("SamlIdPDetails", new Criteria(Column.getColumn("SamlIdPDetails", "IDPID"), idpId, 0));
        if (idp != null) {
            properties.put("id", idp.get("IDPID")).put("is_primary", idp.get("IS_PRIMARY"));
            for (String[] field : IDP_FIELDS) {
                properties.put(field[0], idp.get(field[1]));
            }
        }
        return properties.put("samlsp", getSPProperties(bnd, idpId)).put("enabled", isSamlEnabled())
                .put("hideLoginForm", "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HIDE_LOGIN_FORM", CATEGORY)));
    }

    /** Turns SAML sign-in on: refused (status failure) until a primary identity provider is configured. */
    public void enableSaml(HttpServletRequest request, JSONObject status) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        if (getPrimaryIdpId() == 0L) {
            status.put("status", "failure").put("message", bnd.getString("saml.idp.notconfigured"));
            return;
        }
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_SAML_ENABLED", CATEGORY, "true");
        addHistory("SAML sign-in enabled");
        status.put("status", "success").put("message", bnd.getString("saml.enable.success"));
    }

    /** Turns SAML sign-in off. */
    public void disableSaml(HttpServletRequest request, JSONObject status) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_SAML_ENABLED", CATEGORY, "false");
        addHistory("SAML sign-in disabled");
        status.put("status", "success").put("message", new SDResourceBundle(request).getString("saml.disable.success"));
    }

    /** Whether SAML sign-in is on. */
    public boolean isSamlEnabled() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SAML_ENABLED", CATEGORY));
    }

    /** What the administrator should know of the settings as they stand: SAML on without the service provider's certificate. */
    public JSONObject getInfoWarningMessages() throws Exception {
        JSONObject messages = new JSONObject();
        if (isSamlEnabled() && !Boolean.parseBoolean(checkForCertificateExists(null))) {
            messages.put("warning", new JSONArray().put(SDResourceBundle.getDefaultLocaleResourceBundle().getString("saml.certificate.none")));
        }
        return messages;
    }

    /** Hides (or shows again) the login form of the sign-in page, where SAML sign-in stands instead. */
    public void setHideLoginForm(boolean hide, HttpServletRequest request) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HIDE_LOGIN_FORM", CATEGORY, String.valueOf(hide));
        addHistory("Login form " + (hide ? "hidden" : "shown"));
    }

    /** The history of the settings of that component (e.g. saml_auth), oldest first unless sort_order is "desc". */
    public JSONObject getHistoryForModule(String component, String sortOrder) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SystemLog"));
        query.addSelectColumn(Column.getColumn("SystemLog", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SystemLog", "COMPONENT"), component, 0));
        query.addSortColumn(new SortColumn(Column.getColumn("SystemLog", "LOGID"), !"desc".equalsIgnoreCase(sortOrder)));
        JSONArray history = new JSONArray();
        for (Iterator<?> rows = DataAccess.get(query).getRows("SystemLog"); rows.hasNext();) {
            Row row = (Row) rows.next();
            history.put(new JSONObject().put("message", row.get("MESSAGE")).put("time", row.get("LOGTIME")));
        }
        return new JSONObject().put("history", history);
    }

    private void addHistory(String message) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", HISTORY, message, "", 2, 2);
    }

    /** The service provider's address: the self-service portal's, as the alias URL sets it, else the server's. */
    private String getSPBaseUrl() {
        URI portal = spUrls.get("SSP");
        return portal != null ? portal.toString() : ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
    }

    /**
     * After the login page is customized, the SAML sign-in's style must stand in it: this program signs in through
     * its stand-in with no SAML provider set up, so there is no SAML sign-in to style.
     */
    public void checkSamlCssInCustomizedLoginPage() {
    }
}
