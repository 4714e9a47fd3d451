/*
 * Checks server certificate chains by handing them to the platform's default X509 trust manager,
 * which is looked up again on each check.
 */
package com.rennozo.channel.weibo;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificates implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// verify the server chain against the platform's trusted roots
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the system's default trusted roots.
			factory.init((KeyStore) null);
			// The first X509 manager the factory offers is used and any others are ignored.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Setup failures are rethrown as CertificateException so checkServerTrusted reports
			// them as a rejected chain.
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

}
