/*
 * Wraps one HttpURLConnection at a time. openConnection stores the connection it opens, and every
 * other instance method forwards to that stored connection, so openConnection must be called first
 * or they throw NullPointerException. The constructor is private, so outside code gets instances
 * only through newInstance, which also raises a static counter. setSSLBypass(true) replaces the
 * process-wide default HTTPS socket factory with one built from the platform's default trust
 * managers.
 */
package vn.obvato.android.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class URLConnectionPooler {

	/**
	 * Public and static; in this code it is only ever incremented, by newInstance.
	 */
	public static int TOTAL_INSTANCES = 0;
	private HttpURLConnection mHttpConnection;
	private boolean mShouldSSLBypass = false;

	public static URLConnectionPooler newInstance()
			throws KeyManagementException, NoSuchAlgorithmException {
		TOTAL_INSTANCES++;
		return new URLConnectionPooler();
	}

	private URLConnectionPooler() throws KeyManagementException,
			NoSuchAlgorithmException {
	}

	public void setRequestMethod(String method) throws ProtocolException {
		mHttpConnection.setRequestMethod(method);
	}

	// The default socket factory is only reinstalled when a bypass is explicitly requested.
	public void setSSLBypass(boolean bypass) throws KeyManagementException,
			NoSuchAlgorithmException {
		if (bypass) {
			disableSSLCertificateChecking();
		}
	}

	public HttpURLConnection openConnection(URL url) throws IOException {
		// Replaces the stored reference, so the methods that follow act only on the most recently
		// opened connection.
		mHttpConnection = (HttpURLConnection) url.openConnection();
		return mHttpConnection;
	}

	public void connect() throws IOException {
		mHttpConnection.connect();
	}

	public void disconnect() {
		mHttpConnection.disconnect();
	}

	public void setRequestProperty(String header, String value) {
		mHttpConnection.setRequestProperty(header, value);
	}

	public void setDoInput(boolean input) {
		mHttpConnection.setDoInput(input);
	}

	public void setDoOutput(boolean output) {
		mHttpConnection.setDoOutput(output);
	}

	public HttpURLConnection getHttpURLConnection() {
		return mHttpConnection;
	}

	public int getResponseCode() throws IOException {
		return mHttpConnection.getResponseCode();
	}

	public InputStream getInputStream() throws IOException {
		return mHttpConnection.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return mHttpConnection.getOutputStream();
	}

	public InputStream getErrorStream() {
		return mHttpConnection.getErrorStream();
	}

	private void disableSSLCertificateChecking()
			throws KeyManagementException, NoSuchAlgorithmException {

		// Use the platform's default trust managers to validate certificate chains
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		try {
			// A null KeyStore makes the factory load the platform's default trust store; a
			// KeyStoreException is wrapped so that the method throws only what it declares.
			tmf.init((KeyStore) null);
		} catch (KeyStoreException e) {
			throw new KeyManagementException(e);
		}

		SSLContext sc = SSLContext.getInstance("TLS");

		// Null key managers mean no client certificate is offered.
		sc.init(null, tmf.getTrustManagers(), new SecureRandom());

		// The setter is static, so it changes the factory for every HttpsURLConnection opened
		// after this call, not just this instance's.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

	}
}
