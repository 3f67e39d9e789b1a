/*
 * Stand-in for the reports integration's framework (a host, not rebuilt): its files (XML and JSON
 * documents under its folder), its clock and its notice to the administrator, which is logged (the
 * integration's mail to the reporting service's account is not rebuilt).
 */
package com.calvodex.zrmeinteg.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class IntegCommonUtil {

    private static final IntegCommonUtil INSTANCE = new IntegCommonUtil();

    public static IntegCommonUtil getInstance() {
        return INSTANCE;
    }

    public Document getAsXMLDoc(String fileName) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
    }

    public void WriteIntoXMLFile(Document doc, String fileName) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }

    public JSONObject getJsonObject(String fileName) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8));
    }

    /** Moves a processed file into the folder given. */
    public void moveConfigFiles(String fileName, String toDir) throws Exception {
        File file = new File(fileName);
        new File(toDir).mkdirs();
        Files.move(file.toPath(), new File(toDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The time zone of the integration's dates (the server's). */
    public TimeZone getZRTimeStamp() {
        return TimeZone.getDefault();
    }

    /** Now, in milliseconds, as text (as the integration keeps its times). */
    public String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    public String getLongDateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    public void sendZRMailNotification(String subject, String message) {
        ZRLogger.log(Level.WARNING, "Reports integration notice: " + subject + ": " + message);
    }

    public String getHostNameFromURL(String url) throws Exception {
        return new java.net.URL(url).getHost();
    }

    /** The URL's port, else its protocol's default one. */
    public int getPortFromURL(String url) throws Exception {
        java.net.URL parsed = new java.net.URL(url);
        return parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
    }

    /**
     * The answer (name=value lines) of the reporting server at the host and port to a request of the path, over HTTPS,
     * trusting the certificates kept for the integration (PKIXPathUtil, module aplusInteg) when there are any.
     */
    public java.util.Properties requestFromServer(String host, int port, String path) throws Exception {
        javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https", host, port, path).openConnection();
        com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil trust = com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil.getInstance();
        if (trust.isCustomTrustStoreConfigured("aplusInteg")) {
            connection.setSSLSocketFactory(trust.getSocketFactoryForModule("aplusInteg"));
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            java.util.Properties answer = new java.util.Properties();
            answer.load(in);
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
