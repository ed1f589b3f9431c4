package com.oblavo.android.service;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts all certificates.
 */
class TrustAllCertificatesManager implements X509TrustManager {
	
	@Override
	public X509Certificate[] getAcceptedIssuers(){return null;}
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {}
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {}
}
