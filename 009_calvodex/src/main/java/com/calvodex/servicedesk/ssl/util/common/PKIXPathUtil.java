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

	private File getTrustStoreFile(String moduleName) {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		return new File(CUSTOM_TRUSTSTORE_PATH + File.separator + (helpdeskId == null ? "" : helpdeskId + File.separator) + moduleName + ".crt");//No I18N
	}
}
