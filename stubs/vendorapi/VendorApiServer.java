/*
 * Stand-in for the vendor's licence/e-mail API (CsMobileApp.API_URL), which can't be had here.
 * A small HTTP server on loopback that answers the requests app.license.LicenseClient sends.
 * As a licence server it always refuses: login, trial, resume, markLogged and property never
 * succeed, whatever the key, device id or input. Email.php does its real work: it checks the
 * posted fields, decodes the Base64 message and stores each e-mail as one file in an outbox folder.
 */
package vendorapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VendorApiServer
{
    static final String TRIAL_REFUSED = "Trial refused: this device has no licence";
    static final String LOGIN_REFUSED = "Login refused: unknown user or password";

    /** The fields LicenseClient.sendEmail always posts. */
    private static final String[] EMAIL_FIELDS = {"auth", "account", "to", "subject", "content", "from", "message",
            "messageBase64Encoded", "isPlainTextOnly"};

    private final int port;
    private final File outbox;
    private HttpServer server;
    private int mailCount;

    /**
     * @param port   loopback port, 0 for a free one
     * @param outbox folder the e-mails are stored in (created if missing)
     */
    public VendorApiServer(int port, File outbox)
    {
        this.port = port;
        this.outbox = outbox;
    }

    public synchronized void start() throws IOException
    {
        Files.createDirectories(outbox.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    /** The base URL LicenseClient appends its paths to, ending in "/". */
    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/Email.php"))
            {
                if (!exchange.getRequestMethod().equals("POST"))
                {
                    send(exchange, 405, "Only POST");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, email(parseForm(body)));
                return;
            }
            if (!path.equals("/api/"))
            {
                send(exchange, 404, "Not found");
                return;
            }
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String call = query.get("page") + "/" + query.get("action");
            switch (call)
            {
                case "User/Login":
                    // LicenseClient reads an error element in the root "responce" for both logins.
                    String message = query.containsKey("hardwareId") ? TRIAL_REFUSED : LOGIN_REFUSED;
                    send(exchange, 200, "<?xml version=\"1.0\"?>\n<responce><error message=\""
                            + escape(message) + "\"/></responce>");
                    break;
                case "User/MarkLogged":
                case "User/Resume":
                case "Property/GetValue":
                    // The client reads only the HTTP status (and takes a property's body as its value).
                    send(exchange, 403, "No licence");
                    break;
                default:
                    send(exchange, 404, "Unknown call " + call);
                    break;
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Checks and stores one e-mail; the answer is the XML whose root status LicenseClient reads. */
    private String email(Map<String, String> form) throws IOException
    {
        for (String field : EMAIL_FIELDS)
        {
            String value = form.get(field);
            if (value == null || (value.isEmpty() && !field.equals("subject")))
            {
                return emailAnswer("Missing field: " + field);
            }
        }
        String body = form.get("message");
        if (form.get("messageBase64Encoded").equals("yes"))
        {
            try
            {
                // Android's Base64.DEFAULT breaks lines every 76 characters.
                body = new String(Base64.getDecoder().decode(body.replaceAll("\\s", "")), StandardCharsets.UTF_8);
            }
            catch (IllegalArgumentException e)
            {
                return emailAnswer("Message is not valid Base64");
            }
        }
        String mail = "To: " + form.get("to") + "\n"
                + "Subject: " + form.get("subject") + "\n"
                + "From: " + form.get("from") + "\n"
                + "Account: " + form.get("account") + "\n"
                + (form.get("isPlainTextOnly").equals("yes") ? "Content-type: text/plain" : form.get("content")) + "\n"
                + "\n" + body;
        synchronized (this)
        {
            File file;
            do
            {
                file = new File(outbox, String.format("email-%04d.txt", ++mailCount));
            }
            while (file.exists());
            Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        }
        return emailAnswer(null);
    }

    private static String emailAnswer(String error)
    {
        return "<?xml version=\"1.0\"?>\n<response status=\"" + (error == null ? "ok" : "error") + "\""
                + (error == null ? "" : " msg=\"" + escape(error) + "\"") + "/>";
    }

    private static Map<String, String> parseForm(String text)
    {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty())
        {
            return values;
        }
        for (String pair : text.split("&"))
        {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** Starts it by hand: VendorApiServer <port> <outbox folder>. */
    public static void main(String[] args) throws IOException
    {
        if (args.length != 2)
        {
            System.err.println("usage: VendorApiServer <port, 0 = free> <outbox folder>");
            System.exit(2);
        }
        VendorApiServer server = new VendorApiServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Vendor API stand-in at " + server.getBaseUrl() + ", outbox " + args[1]);
    }
}
