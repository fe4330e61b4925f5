/*
 * Wraps one HttpURLConnection. create() builds an instance, open() must then be called to make the
 * connection, and the remaining methods delegate to it. Every construction installs a fresh TLS
 * context as the process-wide default HTTPS socket factory.
 */
package app.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpConnection {
    /**
     * Incremented once per create() call.
     */
    public static int instanceCount;
    private HttpURLConnection connection = null;
    private boolean connected = false;

    private HttpConnection() throws KeyManagementException, NoSuchAlgorithmException {
        initSsl();
    }

    public static HttpConnection create() throws KeyManagementException, NoSuchAlgorithmException {
        instanceCount = 1 + instanceCount;
        return new HttpConnection();
    }

    private void initSsl() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers select the platform's default certificate validation
        sslContext.init(null, null, new SecureRandom());
        // The setter is static, so it changes the factory for every HttpsURLConnection opened
        // afterwards in the process, not only this wrapper's.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Null until open() is called. Before then, every delegating method below throws
     * NullPointerException.
     */
    public HttpURLConnection getConnection() {
        return this.connection;
    }

    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    public HttpURLConnection open(URL url) throws IOException {
        // The cast throws ClassCastException for URLs whose scheme does not yield an
        // HttpURLConnection, such as file:. Calling open() again replaces the held connection.
        this.connection = ((HttpURLConnection) url.openConnection());
        return this.connection;
    }

    public void setDoInput(boolean enabled) {
        this.connection.setDoInput(enabled);
    }

    public void setDoOutput(boolean enabled) {
        this.connection.setDoOutput(enabled);
    }

    public void setRequestMethod(String method) throws ProtocolException {
        this.connection.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }
}
