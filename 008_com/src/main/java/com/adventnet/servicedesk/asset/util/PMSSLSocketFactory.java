/*
 * Builds TLS sockets that trust only the certificates in three keystore files in the user
 * directory: current, old and SHA1. The constructor loads each file into its own
 * TrustManagerFactory and SSLContext, so one missing or unreadable file makes construction fail,
 * and getInstance then prints the error and returns null. Server sockets always use the current
 * context. Client sockets use the current or old context depending on a flag, or the SHA1 context
 * through their own method, and are limited to configured protocols and ciphers when agent TCP
 * settings are enabled.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.util.AgentSettingsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PMSSLSocketFactory {
	
	private static final String AGENT_CERTIFICATE = ResourcesUtil.getUserDir() + File.separator + "pqagent.cert";
	
	private static final String AGENT_CERTIFICATE_OLD = ResourcesUtil.getUserDir() + File.separator + "pqagent_old.cert";
	
	private static final String AGENT_CERTIFICATE_SHA1 = ResourcesUtil.getUserDir() + File.separator + "pqagent_sha1.cert";
	
	private static final String SERVER_KEY_STORE_TYPE = "JKS";//No I18N
	
	private static final String PROTOCOL = "TLS";//No I18N
	
	private static final String PROVIDER = "SunX509";//No I18N
	
	/**
	 * These field initializers run before the constructor body, so an unknown algorithm or
	 * keystore type makes construction throw.
	 */
	private SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
	
	private SSLContext sslContextOld = SSLContext.getInstance(PROTOCOL);
	
	private SSLContext sslContextSHA1 = SSLContext.getInstance(PROTOCOL);
	
	private KeyStore agentCerts = KeyStore.getInstance(SERVER_KEY_STORE_TYPE);
	
	private KeyStore agentCertsOld = KeyStore.getInstance(SERVER_KEY_STORE_TYPE);
	
	private KeyStore agentCertsSHA1 = KeyStore.getInstance(SERVER_KEY_STORE_TYPE);
	
	private static PMSSLSocketFactory pmSSLSocketFactory = null;

	/**
	 * For each store, loading comes before the TrustManagerFactory init, which comes before the
	 * context init. Key managers and the random source are passed as null, so only trust material
	 * is configured and the default random source is used.
	 */
	PMSSLSocketFactory() throws Exception {
		
		// A null password loads the store without an integrity check.
		agentCerts.load(new FileInputStream(AGENT_CERTIFICATE), null);

		TrustManagerFactory t = TrustManagerFactory.getInstance(PROVIDER);

		t.init(agentCerts);

		sslContext.init(null, t.getTrustManagers(), null);
		
		agentCertsOld.load(new FileInputStream(AGENT_CERTIFICATE_OLD), null);

		TrustManagerFactory t1 = TrustManagerFactory.getInstance(PROVIDER);

		t1.init(agentCertsOld);	

		sslContextOld.init(null, t1.getTrustManagers(), null);
		
		agentCertsSHA1.load(new FileInputStream(AGENT_CERTIFICATE_SHA1), null);

		TrustManagerFactory t2 = TrustManagerFactory.getInstance(PROVIDER);

		t2.init(agentCertsSHA1);	

		sslContextSHA1.init(null, t2.getTrustManagers(), null);
		

	}

	/**
	 * Creates the instance lazily. After a failed construction the field stays null, so the next
	 * call tries to construct it again.
	 */
	public static PMSSLSocketFactory getInstance() {

		try {
			if (pmSSLSocketFactory == null) {
				pmSSLSocketFactory = new PMSSLSocketFactory();
			}
			return pmSSLSocketFactory;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ServerSocket createSSLServerSocket(int port) throws Exception {

		SSLServerSocketFactory sf = sslContext.getServerSocketFactory();
		
		return (ServerSocket) sf.createServerSocket(port);

	}
	
	/**
	 * blog is passed to the server socket factory as the backlog.
	 */
	public ServerSocket createSSLServerSocket(int port, int blog) throws Exception {

		SSLServerSocketFactory sf = sslContext.getServerSocketFactory();

		return sf.createServerSocket(port, blog);

	}

	public Socket createSSLClientSocket(String host, int port, boolean isNewCert) throws Exception {
		SSLSocketFactory sf = null;
		// true selects trust in the current certificate, and false selects trust in the old one.
		if(isNewCert)
		{
			sf = sslContext.getSocketFactory();
		}
		else
		{
			sf = sslContextOld.getSocketFactory();
		}

		SSLSocket clientSocket = (SSLSocket) sf.createSocket(host, port);
		
		// When agent TCP settings are on, the socket is limited to the configured protocols and
		// cipher suites before it is returned; otherwise the JSSE defaults apply.
		if (AgentSettingsUtil.getInstance().isTCPSettingsEnabled()) {
			clientSocket.setEnabledProtocols(AgentSettingsUtil.getInstance().getEnabledTCPProtocols());
			clientSocket.setEnabledCipherSuites(AgentSettingsUtil.getInstance().getEnabledTCPCipherSuites());
		}

		return clientSocket;

	}
	
	public Socket createSHA1SSLClientSocket(String host, int port) throws Exception {
		SSLSocketFactory sf = null;

		sf = sslContextSHA1.getSocketFactory();

		SSLSocket clientSocket = (SSLSocket) sf.createSocket(host, port);
		
		if (AgentSettingsUtil.getInstance().isTCPSettingsEnabled()) {
			clientSocket.setEnabledProtocols(AgentSettingsUtil.getInstance().getEnabledTCPProtocols());
			clientSocket.setEnabledCipherSuites(AgentSettingsUtil.getInstance().getEnabledTCPCipherSuites());
		}

		return clientSocket;

	}
	
	/**
	 * Opens an unconnected socket from the current context only to read the supported lists. They
	 * are stored under "CIPHERS" and "PROTOCOLS", and the socket is closed afterwards.
	 */
	public HashMap<String, String[]> getAllSupportedProtocolsAndCiphers() throws Exception {
		HashMap<String, String[]> all = new HashMap<String, String[]>();
		SSLSocketFactory sf = (SSLSocketFactory) sslContext.getSocketFactory();
		SSLSocket dummySocket = (SSLSocket) sf.createSocket();
		String[] supportedSuites = dummySocket.getSupportedCipherSuites();
		String[] supportedProtocols = dummySocket.getSupportedProtocols();
		all.put("CIPHERS", supportedSuites);
		all.put("PROTOCOLS",supportedProtocols);
		
		dummySocket.close();
		
		return all;
		
	}
}
