package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that keeps the certificate chain that a server showed, whether or not the trust
 * manager it hands on to trusts it (DCCommonUtil stores the desktop-management server's certificate
 * from it).
 */
public class SDPTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;
	private X509Certificate[] chain;

	public SDPTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public X509Certificate[] getCertificateChain() {
		return chain;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		trustManager.checkClientTrusted(certs, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		this.chain = certs;
		trustManager.checkServerTrusted(certs, authType);
	}
}
