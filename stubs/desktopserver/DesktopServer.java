/*
 * Stand-in for the paired desktop server, which the app asks for its classifieds search pages (the
 * real server can't be had here). SearchWorker asks <url>/craigslistConnection?secret=...&requestUrl=
 * <search URL> and ConnectionTestTask asks <url>/status. This one answers /status with "ok" and builds
 * each results page from the rows of listings.tsv, filtered by what the search URL asks for, in the
 * page layout that ListingParser reads. It also runs an HTTP proxy on loopback for the thumbnails:
 * it answers CONNECT images.craigslist.org:443 itself (TLS with a key made at start) and serves a small
 * solid-colour image for each image id. It never connects anywhere but loopback.
 *
 * By hand, in the project folder: java stubs/desktopserver/DesktopServer.java [port [proxyPort [file]]]
 */
package desktopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves two loopback endpoints from one table of listings: an HttpServer whose handler checks the
 * path and secret and renders filtered, paged results HTML, and a socket proxy that logs each
 * request line, ends the images host's CONNECT tunnel with its own TLS context, and forwards plain
 * requests only to loopback. The constructor loads and ranks the rows, and start() opens the
 * search server. startProxy() creates the key folder, so getCertificatePem() and trustImageHost()
 * work only after it. Worker threads add to copy-on-write logs that the getters copy out. stop()
 * closes both sockets and restores any trust-store properties it replaced.
 */
public class DesktopServer
{
    /** The secret that the app sends (SearchWorker, ConnectionTestTask). */
    public static final String SECRET = "YOUR_DESKTOP_SERVER_SECRET";
    public static final String IMAGE_HOST = "images.craigslist.org";
    private static final int PAGE_SIZE = 120;
    private static final String PASSWORD = "standin";
    private static final String[] TRUST_PROPERTIES = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };

    private final List<Row> rows;
    private final HttpServer server;
    private final List<String> requestedUrls = new CopyOnWriteArrayList<>();
    private final List<String> proxiedRequests = new CopyOnWriteArrayList<>();
    private ServerSocket proxySocket;
    private SSLContext tlsContext;
    private Path certDir;
    private String[] savedTrust;

    /** Reads stubs/desktopserver/listings.tsv (relative to the working folder); port 0 = a free port. */
    public DesktopServer(int port) throws IOException
    {
        this(port, Paths.get("stubs/desktopserver/listings.tsv"));
    }

    public DesktopServer(int port, Path listings) throws IOException
    {
        rows = readRows(listings);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(DesktopServer::daemon));
    }

    public DesktopServer start()
    {
        server.start();
        return this;
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The desktop server URL to put in the app's settings. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    /** The search URLs asked for through /craigslistConnection, decoded, in order. */
    public List<String> getRequestedUrls()
    {
        return new ArrayList<>(requestedUrls);
    }

    /** "CONNECT host:port", "GET https://images.craigslist.org/<path>" (inside the tunnel), "GET http://..." (plain). */
    public List<String> getProxiedRequests()
    {
        return new ArrayList<>(proxiedRequests);
    }

    /** Makes the images host's key and certificate and starts the proxy; port 0 = a free port. Returns the port. */
    public int startProxy(int port) throws IOException
    {
        tlsContext = makeTlsContext();
        proxySocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() ->
        {
            while (!proxySocket.isClosed())
            {
                try
                {
                    Socket socket = proxySocket.accept();
                    daemon(() -> serveProxy(socket)).start();
                }
                catch (IOException e)
                {
                    // closed by stop()
                }
            }
        }).start();
        return proxySocket.getLocalPort();
    }

    /** The images host's certificate in PEM (for curl --cacert); set by startProxy. */
    public Path getCertificatePem()
    {
        return certDir.resolve("images.pem");
    }

    /** Points the JVM's trust store (and so HttpClient's default SSL context) at the images host's certificate; stop() restores it. */
    public void trustImageHost()
    {
        savedTrust = new String[TRUST_PROPERTIES.length];
        String[] values = { certDir.resolve("trust.p12").toString(), PASSWORD, "PKCS12" };
        for (int i = 0; i < TRUST_PROPERTIES.length; i++)
        {
            savedTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
            System.setProperty(TRUST_PROPERTIES[i], values[i]);
        }
        forgetCachedTrust();
    }

    /** Conscrypt (the SSL provider under Robolectric) keeps the first trust manager it built; dropping it makes the trust-store setting count. */
    private static void forgetCachedTrust()
    {
        try
        {
            for (String name : new String[] {"defaultX509TrustManager", "defaultParameters"})
            {
                java.lang.reflect.Field field = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            // no Conscrypt here: the JVM's own provider reads the setting each time
        }
    }

    public void stop()
    {
        server.stop(0);
        try
        {
            if (proxySocket != null)
            {
                proxySocket.close();
            }
        }
        catch (IOException e)
        {
            // already closed
        }
        for (int i = 0; savedTrust != null && i < TRUST_PROPERTIES.length; i++)
        {
            if (savedTrust[i] == null)
            {
                System.clearProperty(TRUST_PROPERTIES[i]);
            }
            else
            {
                System.setProperty(TRUST_PROPERTIES[i], savedTrust[i]);
            }
        }
        if (savedTrust != null)
        {
            forgetCachedTrust();
        }
        savedTrust = null;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int proxyPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        DesktopServer stub = args.length > 2 ? new DesktopServer(port, Paths.get(args[2])) : new DesktopServer(port);
        stub.start();
        proxyPort = stub.startProxy(proxyPort);
        System.out.println("desktop server " + stub.getUrl() + " (secret " + SECRET + "), image proxy 127.0.0.1:" + proxyPort
                + ", certificate " + stub.getCertificatePem());
        Thread.currentThread().join();
    }

    // ---- desktop server ----

    private void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        Map<String, String> params = parseQuery(uri.getRawQuery());
        int status = 200;
        String type = "text/plain; charset=utf-8";
        String body;
        if (!uri.getPath().equals("/status") && !uri.getPath().equals("/craigslistConnection"))
        {
            status = 404;
            body = "not found";
        }
        else if (!SECRET.equals(params.get("secret")))
        {
            status = 403;
            body = "wrong secret";
        }
        else if (uri.getPath().equals("/status"))
        {
            body = "ok";
        }
        else
        {
            String requestUrl = params.get("requestUrl");
            requestedUrls.add(requestUrl);
            try
            {
                body = resultsPage(new URI(requestUrl));
                type = "text/html; charset=utf-8";
            }
            catch (URISyntaxException | NullPointerException e)
            {
                status = 400;
                body = "bad requestUrl";
            }
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** https://<site>/search/[<sub-area>/]<category>?...query=&srchType=T&hasPic=1&postedToday=1&min_price=&max_price=&s= */
    private String resultsPage(URI search)
    {
        Map<String, String> p = parseQuery(search.getRawQuery());
        String path = search.getPath() == null ? "" : search.getPath();
        String[] segments = path.startsWith("/search/") ? path.substring(8).split("/") : new String[0];
        String category = segments.length > 0 ? segments[segments.length - 1] : null;
        String subarea = segments.length > 1 ? segments[segments.length - 2] : null;
        Set<String> words = words(p.getOrDefault("query", ""));
        boolean titlesOnly = "T".equals(p.get("srchType"));
        Integer min = number(p.get("min_price"));
        Integer max = number(p.get("max_price"));

        List<Row> found = new ArrayList<>();
        for (Row row : rows)
        {
            if (row.site.equalsIgnoreCase(search.getHost()) && (subarea == null || subarea.equals(row.subarea))
                    && row.categories.contains(category)
                    && words(titlesOnly ? row.title : row.title + " " + row.location).containsAll(words)
                    && (!"1".equals(p.get("hasPic")) || row.imageId != null)
                    && (!"1".equals(p.get("postedToday")) || row.daysAgo == 0)
                    && (min == null || row.price != null && row.price >= min)
                    && (max == null || row.price != null && row.price <= max))
            {
                found.add(row);
            }
        }

        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>").append(escape(search.getHost()))
                .append(" search</title></head><body>\n");
        if (found.isEmpty())
        {
            html.append("<div class=\"cl-no-results\">Nothing found for that search.</div>\n");
        }
        else
        {
            Integer s = number(p.get("s"));
            int from = s == null ? 0 : Math.max(0, Math.min(s, found.size()));
            int to = Math.min(from + PAGE_SIZE, found.size());
            html.append("<div class=\"cl-search-paginator\"><span class=\"cl-page-number\">").append(from + 1).append(" - ")
                    .append(to).append(" of ").append(found.size()).append("</span></div>\n<ol class=\"cl-static-search-results\">\n");
            long now = System.currentTimeMillis();
            for (Row row : found.subList(from, to))
            {
                appendItem(html, row, now);
            }
            html.append("</ol>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    private static void appendItem(StringBuilder html, Row row, long now)
    {
        // Newest first: rows are held by days ago, then by file order, one minute apart (never before that day).
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.add(Calendar.DAY_OF_MONTH, -row.daysAgo);
        long time = day.getTimeInMillis() - row.rank * 60000L;
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date date = new Date(Math.max(time, day.getTimeInMillis()));
        String slug = row.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String url = "https://" + row.site + "/" + (row.subarea == null ? "" : row.subarea + "/")
                + row.categories.get(row.categories.size() - 1) + "/d/" + (slug.isEmpty() ? "listing" : slug) + "/" + row.id + ".html";

        html.append("<li class=\"cl-search-result cl-search-view-mode-gallery\" data-pid=\"").append(row.id).append("\">\n");
        if (row.imageId != null)
        {
            html.append(" <img src=\"https://").append(IMAGE_HOST).append("/").append(escape(row.imageId)).append("_300x300.jpg\">\n");
        }
        html.append(" <div class=\"title-blob\"><a href=\"").append(escape(url)).append("\" class=\"titlestring\">")
                .append(escape(row.title)).append("</a></div>\n <div class=\"meta\"><span title=\"")
                .append(new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z (zzzz)", Locale.US).format(date)).append("\">")
                .append(new SimpleDateFormat("M/d", Locale.US).format(date)).append("</span></div>\n");
        if (row.price != null)
        {
            html.append(" <span class=\"priceinfo\">$").append(String.format(Locale.US, "%,d", row.price)).append("</span>");
        }
        html.append("<div class=\"supertitle\">").append(escape(row.location)).append("</div></li>\n");
    }

    // ---- image proxy ----

    private void serveProxy(Socket socket)
    {
        try (Socket client = socket)
        {
            client.setSoTimeout(60000);
            // Unbuffered: after CONNECT the same stream carries the TLS handshake.
            List<String> head = readHead(client.getInputStream());
            if (head == null)
            {
                return;
            }
            String[] request = head.get(0).split(" ");
            proxiedRequests.add(request[0] + " " + request[1]);
            OutputStream out = client.getOutputStream();
            if (request[0].equals("CONNECT") && request[1].equalsIgnoreCase(IMAGE_HOST + ":443"))
            {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) tlsContext.getSocketFactory().createSocket(client, IMAGE_HOST, 443, true);
                tls.setUseClientMode(false);
                InputStream tlsIn = new BufferedInputStream(tls.getInputStream());
                List<String> inner;
                while ((inner = readHead(tlsIn)) != null)
                {
                    String[] line = inner.get(0).split(" ");
                    proxiedRequests.add(line[0] + " https://" + IMAGE_HOST + line[1]);
                    serveImage(line[1], tls.getOutputStream());
                }
            }
            else if (!request[0].equals("CONNECT") && isLoopback(URI.create(request[1]).getHost()))
            {
                forward(URI.create(request[1]), request[0], head, out);
            }
            else
            {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
            }
        }
        catch (IOException | RuntimeException e)
        {
            // the client went away
        }
    }

    private static void serveImage(String path, OutputStream out) throws IOException
    {
        Matcher m = Pattern.compile("/([^/]+)_(\\d+)x(\\d+)c?\\.jpg").matcher(path);
        if (!m.matches())
        {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
            return;
        }
        int width = Math.max(1, Math.min(600, Integer.parseInt(m.group(2))));
        int height = Math.max(1, Math.min(600, Integer.parseInt(m.group(3))));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(m.group(1).hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(ISO_8859_1));
        jpeg.writeTo(out);
        out.flush();
    }

    /** A plain request through the proxy, only ever to loopback (e.g. this server, when the app's proxy is set). */
    private static void forward(URI target, String method, List<String> head, OutputStream out) throws IOException
    {
        try (Socket upstream = new Socket(target.getHost(), target.getPort() == -1 ? 80 : target.getPort()))
        {
            StringBuilder request = new StringBuilder(method).append(' ').append(target.getRawPath())
                    .append(target.getRawQuery() == null ? "" : "?" + target.getRawQuery()).append(" HTTP/1.0\r\n");
            for (String header : head.subList(1, head.size()))
            {
                String name = header.toLowerCase(Locale.ROOT);
                if (!name.startsWith("proxy-") && !name.startsWith("connection:"))
                {
                    request.append(header).append("\r\n");
                }
            }
            upstream.getOutputStream().write(request.append("Connection: close\r\n\r\n").toString().getBytes(ISO_8859_1));
            upstream.getInputStream().transferTo(out);
        }
    }

    private static boolean isLoopback(String host)
    {
        return host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"));
    }

    /** Request line and headers, or null at the end of the stream. */
    private static List<String> readHead(InputStream in) throws IOException
    {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read())
        {
            if (c != '\n')
            {
                line.append((char) c);
            }
            else if (!line.toString().trim().isEmpty())
            {
                lines.add(line.toString().trim());
                line.setLength(0);
            }
            else if (!lines.isEmpty())
            {
                return lines;
            }
        }
        return null;
    }

    private SSLContext makeTlsContext() throws IOException
    {
        try
        {
            certDir = Files.createTempDirectory("desktopserver");
            Path keys = certDir.resolve("images.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", IMAGE_HOST, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                    "-dname", "CN=" + IMAGE_HOST, "-ext", "SAN=dns:" + IMAGE_HOST, "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), UTF_8);
            if (keytool.waitFor() != 0)
            {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys))
            {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            Certificate certificate = keyStore.getCertificate(IMAGE_HOST);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(IMAGE_HOST, certificate);
            try (OutputStream out = Files.newOutputStream(certDir.resolve("trust.p12")))
            {
                trust.store(out, PASSWORD.toCharArray());
            }
            Files.writeString(certDir.resolve("images.pem"), "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
            return context;
        }
        catch (GeneralSecurityException | InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    // ---- listings data ----

    private static class Row
    {
        long id;
        int rank, daysAgo;
        Integer price;
        String site, subarea, title, location, imageId;
        List<String> categories;
    }

    /** See the comment at the top of listings.tsv for its columns. */
    private static List<Row> readRows(Path file) throws IOException
    {
        List<Row> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, UTF_8))
        {
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            String[] f = line.split("\t", -1);
            int count = Integer.parseInt(f[0].trim());
            for (int i = 1; i <= count; i++)
            {
                String n = count > 1 ? String.valueOf(i) : "#";
                Row row = new Row();
                row.id = 7700000001L + rows.size();
                row.site = f[1];
                row.subarea = f[2].equals("-") ? null : f[2];
                row.categories = Arrays.asList(f[3].split("/"));
                row.title = f[4].replace("#", n);
                row.price = f[5].equals("-") ? null : Integer.parseInt(f[5]) + 100 * (i - 1);
                row.daysAgo = Integer.parseInt(f[6]) + (i - 1) % 7;
                row.location = f[7];
                row.imageId = f[8].equals("-") ? null : f[8].replace("#", n);
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Integer.compare(a.daysAgo, b.daysAgo));
        for (int i = 0; i < rows.size(); i++)
        {
            rows.get(i).rank = i;
        }
        return rows;
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static Set<String> words(String text)
    {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static Integer number(String text)
    {
        try
        {
            return text == null || text.isEmpty() ? null : Integer.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Thread daemon(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "desktopserver");
        thread.setDaemon(true);
        return thread;
    }
}
