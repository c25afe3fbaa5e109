/*
 * Tests that the proxy screen's settings are saved and then used by two network paths. A small
 * loopback socket server plays the proxy: on its own daemon thread it records each request line,
 * plus any Proxy-Authorization value, into a shared synchronized list, and it asks for a login
 * until credentials arrive. The one test fills in the screen's fields and closes the activity. It
 * then resets and reinitializes the app and checks the restored settings and widgets. Finally it
 * triggers the desktop-server connection test and an image load, and looks in the list for the
 * proxy request each one made. tearDown closes the socket, which ends the proxy loop.
 */
package com.sytenor.csmobile.base.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.GlobalSettingsActivity;
import com.sytenor.csmobile.base.core.GlobalSettings;
import com.sytenor.csmobile.base.core.Listing;
import com.sytenor.csmobile.base.core.SearchCampaign;

import app.resources.CsMobileApp;
import app.resources.ViewResIds;

/**
 * The proxy screen's values survive a restart, and both the desktop-server connection and the image
 * client's requests go through the proxy they give, with its login.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxySettingsActivityTest
{
    /** "Basic " + base64("ann:secret") */
    private static final String CREDENTIALS = "Basic YW5uOnNlY3JldA==";

    /**
     * Written by the proxy thread and read by the test thread, so it is synchronized. Each entry
     * is the request line, followed by a space and the credentials when the request carried them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set only by startProxy. tearDown closes it without a null check, so every test must call
     * startProxy first.
     */
    private ServerSocket proxy;

    @After
    public void tearDown() throws Exception
    {
        // Closing the socket makes the blocked accept throw, and the loop's isClosed check then
        // ends the proxy thread.
        proxy.close();
        TestSupport.resetApp();
    }

    @Test
    public void requestsGoThroughTheSavedProxyWithItsLogin() throws Exception
    {
        startProxy();
        TestSupport.giveDeviceId();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled in.
        ActivityController<ProxySettingsActivity> controller = Robolectric.buildActivity(ProxySettingsActivity.class).setup();
        ProxySettingsActivity activity = controller.get();
        ((CheckBox) activity.findViewById(ViewResIds.use_proxy_checkbox)).setChecked(true);
        ((EditText) activity.findViewById(ViewResIds.host_edittext)).setText("127.0.0.1");
        ((EditText) activity.findViewById(ViewResIds.port_edittext)).setText(String.valueOf(proxy.getLocalPort()));
        ((CheckBox) activity.findViewById(ViewResIds.auth_checkbox)).setChecked(true);
        ((EditText) activity.findViewById(ViewResIds.username_edittext)).setText("ann");
        ((EditText) activity.findViewById(ViewResIds.password_edittext)).setText("secret");
        // Leaving the screen is the only step between editing and the reset below, so the asserted
        // values must reach storage somewhere on this pause, stop and destroy path.
        controller.pause().stop().destroy();

        // Resetting and then calling init forces the settings to be read back from storage rather
        // than from the previous in-memory object.
        TestSupport.resetApp();
        CsMobileApp.getInstance().init(RuntimeEnvironment.getApplication());
        GlobalSettings settings = CsMobileApp.getInstance().getGlobalSettings();
        assertEquals("127.0.0.1", settings.getProxyHost());
        assertEquals(proxy.getLocalPort(), settings.getProxyPort());
        assertEquals("ann", settings.getProxyUsername());
        assertEquals("secret", settings.getProxyPassword());
        // A fresh activity instance must show the saved state in its widgets, not just in
        // GlobalSettings.
        activity = Robolectric.buildActivity(ProxySettingsActivity.class).setup().get();
        assertTrue(((CheckBox) activity.findViewById(ViewResIds.auth_checkbox)).isChecked());
        assertEquals("ann", ((EditText) activity.findViewById(ViewResIds.username_edittext)).getText().toString());

        // The desktop server's connection test (NetworkUtils.openConnection), answered by the proxy.
        settings.setDesktopServerUrl("http://desktop.invalid:8090");
        GlobalSettingsActivity screen = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // Passing null for the View works only while the click handler does not use its argument.
        screen.onTestDesktopServerConnectionClick(null);
        // The proxy records requests on its own thread, so the checks come after settle rather
        // than straight after the click.
        TestSupport.settle(1500);
        // A .invalid host never resolves, so only the proxy can answer. The first attempt without
        // a login gets a 407, and only a retry that carries Proxy-Authorization produces this
        // exact entry. requests.toString() shows everything recorded if the check fails.
        assertTrue(requests.toString(), requests.contains("GET http://desktop.invalid:8090/status?secret=YOUR_DESKTOP_SERVER_SECRET HTTP/1.1 " + CREDENTIALS));
        // The host itself is unreachable, so the success text can only come from the proxy's 200
        // reply with the body ok.
        assertTrue(TestSupport.visibleText(ShadowAlertDialog.getLatestAlertDialog()).contains("Desktop server is paired successfully!"));

        // An image (HttpClient through NetworkUtils.fetch) asks the proxy for a tunnel.
        Listing listing = new Listing();
        listing.setImageId("00a0a_img");
        CsMobileApp.getInstance().getImageLoader().enqueue(new SearchCampaign(), listing, null);
        TestSupport.settle(1500);
        // For HTTPS the client first asks for a tunnel with CONNECT to port 443. The proxy replies
        // 200 with ok and closes the connection, so no TLS follows. Only the CONNECT line and its
        // credentials are checked.
        assertTrue(requests.toString(), requests.contains("CONNECT images.craigslist.org:443 HTTP/1.1 " + CREDENTIALS));
    }

    /**
     * A loopback proxy that records each request line with its Proxy-Authorization, asks for a login
     * when there is none, and then answers "ok".
     */
    private void startProxy() throws Exception
    {
        // Port 0 picks a free port; the backlog is 50. The socket is bound to loopback only.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() ->
        {
            while (!proxy.isClosed())
            {
                // Serves one connection at a time, and try-with-resources closes each one after
                // its answer.
                try (Socket socket = proxy.accept())
                {
                    // ISO-8859-1 maps each byte to one char, so header bytes pass through
                    // unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line = in.readLine();
                    String auth = "";
                    // Stops at the blank line that ends the request head, or at end of stream when
                    // readLine returns null.
                    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
                    {
                        // Header names are case-insensitive, so they are compared lower-cased.
                        if (header.toLowerCase().startsWith("proxy-authorization:"))
                        {
                            // Keeps only the value after the colon, with a leading space, so that
                            // line + auth reads as "... HTTP/1.1 Basic ...". If the header appears
                            // twice, the later one wins.
                            auth = " " + header.substring(header.indexOf(':') + 1).trim();
                        }
                    }
                    requests.add(line + auth);
                    // The 407 with a Basic challenge is what makes a client send credentials on
                    // its next attempt. With credentials, Content-Length 2 matches the ok body
                    // written below.
                    String answer = auth.isEmpty()
                            ? "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\n"
                            : "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n";
                    OutputStream out = socket.getOutputStream();
                    // Connection: close, together with closing the socket after each answer, makes
                    // the client open a new connection for its retry.
                    out.write((answer + "Connection: close\r\n\r\n" + (auth.isEmpty() ? "" : "ok")).getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                catch (Exception e)
                {
                    // closed by tearDown, or the client went away
                }
            }
        });
        // A daemon thread, so a loop still blocked in accept cannot keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
    }
}
