/*
 * An SSLSocketFactory that hands each socket request to the wrapped factory and then, through
 * restrict, enables on the socket just the cipher suites given at construction. It reports those
 * suites as its defaults, while the supported suites stay the wrapped factory's.
 */
package com.calvodex.servicedesk.setup.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sockets of another factory with only the given cipher suites enabled (DCCommonUtil leaves out the
 * Diffie-Hellman ones for the desktop-management server).
 */
public class SecureSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory factory;
	private final String[] enabledCipherSuites;

	public SecureSocketFactory(SSLSocketFactory factory, String[] enabledCipherSuites) {
		this.factory = factory;
		// Copied, so a later change to the caller's array does not alter the suites of sockets
		// made afterwards.
		this.enabledCipherSuites = enabledCipherSuites.clone();
	}

	private Socket restrict(Socket socket) {
		// A socket that is no SSLSocket is handed back unchanged; on an SSLSocket, a suite it does
		// not support makes setEnabledCipherSuites throw IllegalArgumentException.
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledCipherSuites(enabledCipherSuites);
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// A copy again, so a caller that edits the returned array cannot change the suites that
		// get enabled.
		return enabledCipherSuites.clone();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// The socket layered over an already connected one is restricted too.
		return restrict(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException {
		return restrict(factory.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return restrict(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return restrict(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return restrict(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return restrict(factory.createSocket(address, port, localAddress, localPort));
	}
}
