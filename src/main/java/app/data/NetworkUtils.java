/*
 * Offers two ways to reach the network, each using the proxy from the app's global settings.
 * openConnection returns an HttpURLConnection, routed through an HTTP proxy when a proxy host is
 * set, whose HTTPS sockets trust only two CA certificates bundled as raw resources and whose host
 * check accepts only the requested host. fetch runs a GET through a given HttpClient and adds the
 * proxy, plus preemptive basic proxy credentials, when they are set. openConnection also replaces
 * the process-wide default Authenticator on every call.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;

import app.resources.RawIds;
import app.resources.CsMobileApp;

import com.sytenor.csmobile.base.core.GlobalSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.ChallengeState;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.AuthCache;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.impl.auth.BasicScheme;
import cz.msebera.android.httpclient.impl.client.BasicAuthCache;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

public class NetworkUtils {

    /**
     * A new trust setup is built on each call, and the returned connection has not connected yet,
     * so the caller can still configure it.
     */
    public static HttpURLConnection openConnection(final String urlString, final Context context) throws IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException, CertificateException {
        final GlobalSettings settings = CsMobileApp.getInstance().getGlobalSettings();

        URL url = new URL(urlString);

        Proxy proxy = null;

        // An empty proxy host means a direct connection; the default Authenticator is cleared so
        // that credentials from an earlier proxy setup are not offered.
        if (settings.getProxyHost().isEmpty()) {
            Authenticator.setDefault(null);
        }
        else {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getProxyHost(), settings.getProxyPort()));

            // The default Authenticator is process-wide, so these credentials can be offered to
            // other URL connections that get an authentication challenge, not only this one.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    // Settings are read when a challenge arrives, not when the Authenticator is
                    // installed.
                    return new PasswordAuthentication(settings.getProxyUsername(), settings.getProxyPassword().toCharArray());
                }
            });
        }

        // The key store is built even for plain http URLs, so a certificate resource that fails to
        // load makes every call fail.
        KeyStore keyStore = buildKeyStore(context, RawIds.caCertificate);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A trust manager built from this key store accepts only chains that end in one of the
        // bundled certificates, not the system CAs.
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers no client certificate is presented; a null random source selects
        // the default.
        sslContext.init(null, tmf.getTrustManagers(), null);

        HttpURLConnection connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
        // Allows 30 seconds to connect; the read timeout is left at its default.
        connection.setConnectTimeout(30000);

        // Only HTTPS connections get the custom socket factory and host check; for http URLs they
        // go unused.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());

            // Accepts only the host of the requested URL, with a certificate issued for that host.
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    try {
                        // Exact, case-sensitive comparison; if the URL string fails to parse,
                        // every host is rejected. The certificate's names are then matched by the
                        // platform's verifier.
                        return hostname.equals(new URI(urlString).getHost()) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                    } catch (URISyntaxException e) {
                        return false;
                    }
                }
            });
        }

        return connection;
    }

    /**
     * The caller owns the returned response and must close it. Proxy settings are read again on
     * each call.
     */
    public static CloseableHttpResponse fetch(CloseableHttpClient client, String url) throws IOException {
        GlobalSettings settings = CsMobileApp.getInstance().getGlobalSettings();

        HttpRequestBase request = new HttpGet(url);

        // With no proxy host, the request goes out directly.
        if (settings.getProxyHost().isEmpty()) {
            return client.execute(request);
        }

        HttpHost proxy = new HttpHost(settings.getProxyHost(), settings.getProxyPort());

        request.setConfig(RequestConfig.custom().setProxy(proxy).build());

        // A proxy without a username is used with no credentials.
        if (settings.getProxyUsername().isEmpty()) {
            return client.execute(request);
        }

        // Preemptive authentication against the proxy.
        CredentialsProvider credentials = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy's host and port only.
        credentials.setCredentials(new AuthScope(settings.getProxyHost(), settings.getProxyPort()), new UsernamePasswordCredentials(settings.getProxyUsername(), settings.getProxyPassword()));

        AuthCache authCache = new BasicAuthCache();
        // Caching a Basic scheme for the proxy host makes the client send Proxy-Authorization on
        // the first request instead of waiting for a 407 challenge.
        authCache.put(proxy, new BasicScheme(ChallengeState.PROXY));

        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentials);
        context.setAuthCache(authCache);

        return client.execute(request, context);
    }

    private static Certificate loadCertificate(Context context, int resId) throws CertificateException, IOException {
        Resources resources = context.getResources();
        InputStream caInput = resources.openRawResource(resId);

        // The finally block closes the stream even when parsing fails.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Reads one X.509 certificate from the raw resource.
            return cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
    }

    private static KeyStore buildKeyStore(Context appContext, int caCertificateId) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store; entries cannot be set before load has run.
        keyStore.load(null, null);

        // Each certificate needs its own alias, since setting an existing alias replaces its
        // entry.
        keyStore.setCertificateEntry("ca_sytenor", loadCertificate(appContext, caCertificateId));
        keyStore.setCertificateEntry("ca_ngrok", loadCertificate(appContext, RawIds.ngrokCertificate));

        return keyStore;
    }
}
