/*
 * Checks what starting the session sets up. The ongoing channel has no sound, while the
 * new-results channel plays the sound bundled in the app's resources. A start request for
 * SessionService is queued, and once that service is created it posts notification 2, whose tap
 * opens MainActivity. setUp stops and then starts the session, and tearDown stops it again, so
 * each test sees exactly one fresh start.
 */
package com.sytenor.csmobile.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.sytenor.csmobile.base.TestSupport;
import com.sytenor.csmobile.base.activities.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.AppSounds;

/**
 * The session started with the app: its two channels and the ongoing notification of its service
 * (the new-results notification and stop: workers.AutoSearchRunnerTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp()
    {
        // The session flag is static and outlives a test: start this app's session afresh.
        SessionService.stop(app);
        SessionService.start(app);
    }

    @After
    public void tearDown() throws Exception
    {
        SessionService.stop(app);
        TestSupport.resetApp();
    }

    @Test
    public void startsChannelsAndOngoingNotification()
    {
        // Looked up by this exact id string; a channel id that does not exist comes back null.
        NotificationChannel ongoing = notifications.getNotificationChannel("obgoinNotificationChannel");
        assertNull(ongoing.getSound());
        NotificationChannel results = notifications.getNotificationChannel("newResultsNotificationChannel");
        assertEquals(bundledSound(), results.getSound());

        // Robolectric records startService calls instead of running them, so the service is
        // created by hand from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SessionService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SessionService.class, started).create();
        // Id 2 is the ongoing notification the created service posts; AutoSearchRunnerTest expects
        // the new-results notification under id 3.
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("allows running your searches in the background",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private Uri bundledSound()
    {
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + AppSounds.notificationSound);
    }
}
