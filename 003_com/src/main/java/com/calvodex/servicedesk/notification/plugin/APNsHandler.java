/*
 * Sends push notifications to the APNs HTTP endpoint, authenticating with a PKCS12 client
 * certificate. Each constructed handler builds its OkHttp client immediately and registers itself
 * in a static map keyed by bundle ID, from which getInstance retrieves it. initClient swaps in a
 * client that uses given proxy details. The destroy methods shut the client down, and
 * destroyInstance also removes the handler from the registry. Sending is asynchronous, and
 * outcomes are only logged.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APNsHandler {

    /**
     * Registry keyed by bundle ID; a later constructor call with the same ID replaces the entry.
     */
    private static final Map<String, APNsHandler> HANDLERS = new ConcurrentHashMap<>();
    private OkHttpClient apnsHttpClient = null;
    private String apnsHost = null;
    private String bundleId = null;
    private String p12FilePath = null;
    private String p12Password = null;

    private static final String PRODUCTION_APNS_HOST = "https://api.push.apple.com";
    private static final String DEVELOPMENT_APNS_HOST = "https://api.sandbox.push.apple.com";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final Logger LOGGER = Logger.getLogger(APNsHandler.class.getName());

    /**
     * Returns null when no handler was constructed for the bundle ID.
     */
    public static APNsHandler getInstance(String bundleId) {
        return HANDLERS.get(bundleId);
    }

    public static void destroyInstance(String bundleId) {
        APNsHandler handler = HANDLERS.remove(bundleId);
        if (handler != null) {
            handler.destroyClient();
        }
    }

    public static void destroyAllInstances() {
        HANDLERS.forEach((id, handler) -> handler.destroyClient());
        HANDLERS.clear();
    }

    /**
     * The client is built before registration, so an unreadable file or wrong password throws and
     * leaves the registry unchanged.
     */
    public APNsHandler(String p12FilePath, String p12Password, String bundleId, boolean isProduction) throws Exception {
        this.p12FilePath = p12FilePath;
        this.p12Password = p12Password;
        this.bundleId = bundleId;
        this.apnsHost = isProduction ? PRODUCTION_APNS_HOST : DEVELOPMENT_APNS_HOST;
        apnsHttpClient = buildApnsHttpClient(null);
        HANDLERS.put(bundleId, this);
    }

    /**
     * Stops the old client's executor and evicts its pooled connections before replacing it. A
     * null map makes the builder fall back to the system-wide proxy settings.
     */
    public void initClient(HashMap proxyDetails) throws Exception{
        if (apnsHttpClient != null) {
            apnsHttpClient.dispatcher().executorService().shutdown();
            apnsHttpClient.connectionPool().evictAll();
        }
        apnsHttpClient = buildApnsHttpClient(proxyDetails);
    }

    public void pushToAppleDevice(String deviceToken, String payload){
        try{
            if (apnsHttpClient == null) {
                LOGGER.log(Level.SEVERE, "APNs HTTP client is not initialized");
                return;
            }

            String token = sanitizeDeviceToken(deviceToken);
            // The cleaned token goes into the "/3/device/" path on the host chosen at
            // construction.
            String url = apnsHost + "/3/device/" + token;

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, payload))
                    .addHeader("apns-topic", bundleId)
                    .build();

            // enqueue returns at once, so callers never see the result; both outcomes are only
            // logged from the callback.
            apnsHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            LOGGER.log(Level.INFO, "Apple Push notification sent successfully");
                        } else {
                            // A rejection's body is read for the log, and finally closes the
                            // response so its connection is released.
                            String body = response.body() != null ? response.body().string() : "no body";
                            LOGGER.log(Level.INFO, "Notification rejected by APNs. Status: {0}, Body: {1}",
                                    new Object[]{response.code(), body});
                        }
                    } finally {
                        response.close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    LOGGER.log(Level.SEVERE, "Exception sending APNs notification: {0}", e.getMessage());
                }
            });
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception in pushToAppleDevice", e);
        }
    }

    public void destroyClient(){
        try{
            if (apnsHttpClient != null) {
                apnsHttpClient.dispatcher().executorService().shutdown();
                apnsHttpClient.connectionPool().evictAll();
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while destroying APNs client: {0}", e.getMessage());
        }
    }

    private OkHttpClient buildApnsHttpClient(HashMap proxyDetails) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream p12Stream = new FileInputStream(new File(p12FilePath))) {
            // The same password unlocks both the PKCS12 file and the private key below.
            keyStore.load(p12Stream, p12Password.toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, p12Password.toCharArray());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        X509TrustManager trustManager = null;
        // OkHttp's sslSocketFactory overload needs the X509TrustManager matching the socket
        // factory, so the first one found is passed along.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
                break;
            }
        }

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager);

        // When no explicit details are given but a system proxy is configured, the fetched values
        // are copied under the upper-case keys read below.
        if (proxyDetails == null && ProxySettingsUtil.getInstance().isProxyConfigured()) {
            proxyDetails = HttpClientUtil.fetchProxyDetails();
            proxyDetails.put("HOST", proxyDetails.get("proxyHost"));
            proxyDetails.put("PORT", proxyDetails.get("proxyPort"));
            proxyDetails.put("USERNAME", proxyDetails.get("proxyUsername"));
            proxyDetails.put("PASSWORD", proxyDetails.get("proxyPassword"));
        }

        if (proxyDetails != null) {
            Proxy proxy = new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(proxyDetails.get("HOST").toString(), Integer.parseInt(proxyDetails.get("PORT").toString()))
            );

            clientBuilder.proxy(proxy);

            final String username = proxyDetails.get("USERNAME") != null ? proxyDetails.get("USERNAME").toString() : "";
            final String password = proxyDetails.get("PASSWORD") != null ? proxyDetails.get("PASSWORD").toString() : "";

            // The authenticator is installed only when both username and password are non-empty;
            // it answers the proxy's challenge with Basic credentials in Proxy-Authorization.
            if (!username.isEmpty() && !password.isEmpty()) {
                Authenticator proxyAuthenticator = (route, response) -> {
                    String credential = Credentials.basic(username, password);
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                };
                clientBuilder.proxyAuthenticator(proxyAuthenticator);
            }
        }

        return clientBuilder.build();
    }

    private static String sanitizeDeviceToken(String token) {
        if (token == null) {
            return null;
        }
        // Removes whitespace, angle brackets and hyphens, so "<ab cd-ef>" becomes "abcdef"; a null
        // token stays null.
        return token.replaceAll("[\\s<>-]", "");
    }
}
