/*
 * Supplies TLS sockets to Apache HttpClient as a layered socket factory. One SSLContext is built
 * lazily on first use, with default key and trust managers, and every socket this instance makes
 * shares it. connectSocket and the layered createSocket both check the peer's host name with a
 * browser-compatible verifier before returning, and they close the socket if the check fails.
 */
package com.rennozo.channel.weibo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.rennozo.util.CommonUtils;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 为HttpClient提供https连接的SSL套接字工厂
 * */
public class MySSLSocketFactory implements LayeredSocketFactory {
	private SSLContext sslcontext = null;
	private final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

	/**
	 * Closes the socket before rethrowing when the verifier rejects the host, so a socket that
	 * failed the check is not handed back open.
	 */
	private void verifyHostname(Socket sslsock, String host) throws IOException {
		try {
			hostnameVerifier.verify(host, (SSLSocket) sslsock);
		} catch (IOException e) {
			try {
				sslsock.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	/**
	 * On NoSuchAlgorithmException the stack trace is printed and null is returned, which leaves
	 * sslcontext null so getSSLContext tries again on its next call.
	 */
	private SSLContext createSSLContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// 使用系统默认的证书校验
			sslContext.init(null,
					null,
					new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sslContext;
	}

	private SSLContext getSSLContext() {
		if (this.sslcontext == null) {
			this.sslcontext = createSSLContext();
		}
		return this.sslcontext;
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		Socket sslsock = null;

		SocketFactory sf = getSSLContext().getSocketFactory();
		// With a zero connect timeout the factory creates and connects the socket in one call.
		// Otherwise the socket is created unconnected, so bind and connect can apply connTimeout
		// and the read timeout can be set afterwards.
		if (connTimeout == 0) {
			sslsock = sf.createSocket(host, port, localAddress, localPort);
		} else {
			sslsock = sf.createSocket();
			InetSocketAddress localaddr = new InetSocketAddress(localAddress,
					localPort);
			InetSocketAddress remoteaddr = new InetSocketAddress(host, port);
			try {
				sslsock.bind(localaddr);
				sslsock.connect(remoteaddr, connTimeout);
				sslsock.setSoTimeout(soTimeout);
			} catch (IOException e) {
				// Closes the half-open socket before rethrowing, so a failed bind or connect does
				// not leave it open.
				CommonUtils.closeQuietly(sslsock);
				throw e;
			}
		}
		verifyHostname(sslsock, host);
		return sslsock;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket socket) {
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		SSLSocketFactory sf = getSSLContext().getSocketFactory();
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		Socket sslsock = sf.createSocket(socket, host, port, autoClose);
		verifyHostname(sslsock, host);
		return sslsock;
	}
}
