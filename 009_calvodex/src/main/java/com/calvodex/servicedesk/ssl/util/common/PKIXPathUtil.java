package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates that a module (such as the mail server's OAuth, "mail") trusts for its own
 * connections, when the server's certificate chain does not lead to a trusted root: kept for each
 * help desk as CUSTOM_TRUSTSTORE_PATH/&lt;help desk id&gt;/&lt;module&gt;.crt (X.509, PEM or DER, one
 * or more).
 */
public class PKIXPathUtil {

	public static final String CUSTOM_TRUSTSTORE_PATH = SDDataManager.getInstance().getRootDir() + "custom_truststore";//No I18N

	private static final PKIXPathUtil INSTANCE = new PKIXPathUtil();

	public static PKIXPathUtil getInstance() {
		return INSTANCE;
	}

	public boolean isCustomTrustStoreConfigured(String moduleName) {
		return getTrustStoreFile(moduleName).isFile();
	}

	/** Sockets that trust exactly the module's certificates. */
	public SSLSocketFactory getSocketFactoryForModule(String moduleName) throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		try (InputStream in = new FileInputStream(getTrustStoreFile(moduleName))) {
			int i = 0;
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {//No I18N
				trustStore.setCertificateEntry(moduleName + "-" + (i++), cert);
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");//No I18N
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/** The kinds of SSL handshake failure looked for: a certificate path not leading to a trusted root, or any. */
	public enum ErrorCode {
		PKIX_FAILED, UNKNOWN_ERROR
	}

	/**
	 * Whether the failure is an SSL handshake failure of that kind (under FIPS the providers raise them as plain
	 * exceptions, so their messages are read too), the failure's causes too when asked.
	 */
	public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCode, boolean checkCauses, Exception failure) {
		for (Throwable cause = failure; cause != null; cause = checkCauses ? cause.getCause() : null) {
			String message = String.valueOf(cause.getMessage()).toLowerCase();
			boolean pkix = cause instanceof java.security.cert.CertPathBuilderException || cause instanceof java.security.cert.CertPathValidatorException || message.contains("pkix");//No I18N
			if (pkix || (errorCode == ErrorCode.UNKNOWN_ERROR && (cause instanceof javax.net.ssl.SSLException || message.contains("handshake")))) {//No I18N
				return true;
			}
		}
		return false;
	}

	/** The kind of SSL handshake failure that the failure (or a cause) is under FIPS: PKIX_FAILED, UNKNOWN_ERROR, else null. */
	public ErrorCode checkForSSLHandshakeExceptionInFIPSMode(Exception failure) {
		if (detectSSLHandshakeErrorFIPS(ErrorCode.PKIX_FAILED, true, failure)) {
			return ErrorCode.PKIX_FAILED;
		}
		return detectSSLHandshakeErrorFIPS(ErrorCode.UNKNOWN_ERROR, true, failure) ? ErrorCode.UNKNOWN_ERROR : null;
	}

	/**
	 * Trusts for the module the certificates that the server at the host and port presents (all of its chain, or its
	 * own only when wholeChain is false), in place of those kept before. The history details are logged.
	 */
	public void addorUpdateCustomTrustStoreForModule(String moduleName, String host, int port, boolean wholeChain, org.json.JSONObject historyDetails) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");//No I18N
		context.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
			}

			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[0];
			}
		}}, null);
		Certificate[] chain;
		try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(host, port)) {
			socket.startHandshake();
			chain = socket.getSession().getPeerCertificates();
		}
		StringBuilder pem = new StringBuilder();
		for (int i = 0; i < (wholeChain ? chain.length : Math.min(1, chain.length)); i++) {
			pem.append("-----BEGIN CERTIFICATE-----\n").append(java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(chain[i].getEncoded())).append("\n-----END CERTIFICATE-----\n");//No I18N
		}
		File file = getTrustStoreFile(moduleName);
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), pem.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		java.util.logging.Logger.getLogger(PKIXPathUtil.class.getName()).log(java.util.logging.Level.INFO, "Certificates of {0}:{1} trusted for {2}: {3}", new Object[] {host, port, moduleName, historyDetails});//No I18N
	}

	/** Stops trusting the certificates kept for the module in the help desk. The history details are logged. */
	public void removeCustomTrustStore(String moduleName, Long helpdeskId, org.json.JSONObject historyDetails) {
		File file = new File(CUSTOM_TRUSTSTORE_PATH + File.separator + (helpdeskId == null ? "" : helpdeskId + File.separator) + moduleName + ".crt");//No I18N
		if (file.delete()) {
			java.util.logging.Logger.getLogger(PKIXPathUtil.class.getName()).log(java.util.logging.Level.INFO, "Certificates trusted for {0} removed: {1}", new Object[] {moduleName, historyDetails});//No I18N
		}
	}

	private File getTrustStoreFile(String moduleName) {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		return new File(CUSTOM_TRUSTSTORE_PATH + File.separator + (helpdeskId == null ? "" : helpdeskId + File.separator) + moduleName + ".crt");//No I18N
	}
}
