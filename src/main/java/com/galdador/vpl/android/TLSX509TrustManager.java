/*
 * Checks TLS certificate chains by wrapping the platform's default X509 trust manager, built from
 * a given keystore. Client checks and the accepted-issuer list are delegated directly. Server
 * checks add further rules around the delegate. The chain and auth type must be non-empty, the
 * first certificate must be within its validity period, and its subject organization field must
 * contain a fixed marker string. Every certificate is also logged and checked for validity.
 */
package com.galdador.vpl.android;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TLSX509TrustManager implements X509TrustManager {

	/**
	 * Assigned once in the constructor; all three interface methods rely on it.
	 */
	private X509TrustManager standardTrustManager = null;
	protected static final String logTag = "TLSX509TrustManager";
		
	public TLSX509TrustManager(KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		Log.d(logTag, "getInstance");
		// With a null keystore the factory falls back to the system's default trust store.
		factory.init(keystore);
		Log.d(logTag, "factory.init(keystore)");
		
		TrustManager[] trustmanagers = factory.getTrustManagers();
		Log.d(logTag, "getTrustManagers");
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager the factory returns is used, cast to the X509 interface.
		this.standardTrustManager = (X509TrustManager) trustmanagers[0];

	}

	 public void checkClientTrusted(X509Certificate[] certificates, String s)
     throws CertificateException {
		 standardTrustManager.checkClientTrusted(certificates, s);
	 }

	 public void checkServerTrusted(X509Certificate[] certificates, String s)
			 throws CertificateException {
		// Holds any failure from the extra checks so it can be rethrown once, wrapped.
		Exception x = null;
		String certName = "O=";
		String acerCertName = "ACER ";
		int iCount = 0;

		Log.d(logTag, String.valueOf(certificates == null ? 0 : certificates.length));
		if (null == certificates || certificates.length==0 ||
			null == s || s.length()==0) {
			x = new CertificateException("Authentication is non.");
			Log.e(logTag, "Authentication is non", x);
			throw new CertificateException(x);
		}

		try {
			standardTrustManager.checkServerTrusted(certificates, s);
		} catch (CertificateException a) {
			Log.e(logTag, "Certificate error", a);
			throw new CertificateException(a);
		}
		finally {
			// Runs even after the delegate rejects the chain; an exception thrown from this block
			// replaces the delegate's. This check sits outside the try, so its exception
			// propagates directly.
			certificates[0].checkValidity();

			try {
				for (X509Certificate cert:certificates) {
					Log.d(logTag, "Server Certificate Details:");
					Log.d(logTag, "---------------------------");
					Log.d(logTag, "IssuerDN: " + cert.getIssuerDN().toString());
					Log.d(logTag, "SubjectDN: " + cert.getSubjectDN().toString());

					Log.d(logTag, "Serial Number: " + cert.getSerialNumber());

					Log.d(logTag, "Version: " + cert.getVersion());

					Log.d(logTag, "Not before: " + cert.getNotBefore().toString());
					Log.d(logTag, "Not after: " + cert.getNotAfter().toString());

					Log.d(logTag, "SigAlgName: " + cert.getSigAlgName().toString());

					Log.d(logTag, "SigAlgOID: " + cert.getSigAlgOID().toString());
					Log.d(logTag, "---------------------------");

					cert.checkValidity();

					// Only the first (server) certificate must carry the expected organization name
					if (iCount == 0) {
						// For the uppercased DN "CN=A, O=B, C=D", iIndexStart is 6, iIndexEnd is
						// 9, and the slice checked is "O=B".
						String astrRootCAName = cert.getSubjectDN().toString().toUpperCase();

						int iIndexStart = astrRootCAName.indexOf(certName);
						int iIndexEnd = astrRootCAName.indexOf(",", iIndexStart);

						// If "O=" or a following comma is missing, an index is -1 and substring
						// throws, which the catch below turns into a CertificateException.
						String astrRootCAStatus = astrRootCAName.substring(
								iIndexStart, iIndexEnd);

						// The slice always begins with "O=", so any match of the marker sits at
						// index 2 or later.
						if (iIndexStart > 0 && iIndexEnd > 0 &&
								astrRootCAStatus.indexOf(acerCertName) > 0) {
							Log.d(logTag, "success:" +acerCertName);
							iCount++;
						} else {
							Log.d(logTag, "fail!! Not found Certificate name");
							throw new CertificateException(
									"Error! Not found Certificate name");
						}
					}

				}
			} catch (CertificateExpiredException b) {
				x = b;
			} catch (CertificateNotYetValidException c) {
				x = c;
			} catch (Exception all) {
				x = all;
			}

			// Expiry, not-yet-valid, a missing marker and any other exception all end here as one
			// wrapped CertificateException.
			if (null != x) {
				Log.e(logTag, "Certificate error", x);
				throw new CertificateException(x);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The issuer list comes straight from the keystore-backed delegate.
		return standardTrustManager.getAcceptedIssuers();
	}
}
