/*
 * Commons HttpClient socket factory whose sockets come from an SSLSocketFactory that DCCommonUtil
 * builds from its key store path and passphrase. factory() asks for it on each call and turns its
 * failures into IOException, the only checked exception these methods may throw.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The HTTPS sockets of the calls to the desktop-management server (DCAPIChannel's protocol
 * "dchttps"), which trust the server's certificate kept in DCCommonUtil's key store.
 */
public class DCSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory factory() throws IOException {
		SSLSocketFactory factory;
		try {
			factory = DCCommonUtil.getInstance().getSSLSocketFactory(DCCommonUtil.DC_KEYSTORE_PATH, DCCommonUtil.DC_KEYSTORE_PASSPHRASE);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// A null factory is reported as a missing key store at that path rather than left to fail
		// later.
		if (factory == null) {
			throw new IOException("No key store of the desktop-management server at " + DCCommonUtil.DC_KEYSTORE_PATH);//No I18N
		}
		return factory;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// No params, or a timeout of 0, takes the plain call, whose connect has no time limit; a
		// timeout of 5000 instead connects an unconnected socket and gives up after 5000 ms.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = factory().createSocket();
		// Bound before connect, so the chosen local address and port are used.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory().createSocket(socket, host, port, autoClose);
	}
}
