/*
 * Checks how a push message becomes a system notification. receive finds the app's
 * FirebaseMessagingService subclass through the MESSAGING_EVENT intent, creates it with
 * Robolectric and feeds it a RemoteMessage with the fixed title Sale and body Today only plus the
 * given data map, then returns the shadow NotificationManager for inspection. Tests grant or
 * withhold POST_NOTIFICATIONS beforehand and queue image bytes or an error on the inherited server
 * for the image URL.
 */
package com.zennemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public class PushTest extends AppTestBase {
    private ShadowNotificationManager receive(Map<String, String> data) throws Exception {
        // Setting the package limits resolution to the app's own services; if none matches,
        // resolveService returns null and the next line throws.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.setupService(
                Class.forName(name).asSubclass(Service.class));
        // Calling onMessageReceived directly hands the message to the app's handler without any
        // Firebase delivery.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Sale", "Today only")));
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void mainActivityCreatesTheChannelAndAsksForThePermission() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The channel with id Pollet must exist right after MainActivity's setup, before any
        // message has arrived.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Pollet"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void messageIsPostedAsANotificationThatOpensItsUri() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Serving the app's own notification icon gives the image request real PNG bytes to decode
        // into the large icon.
        try (InputStream png = app.getResources().openRawResource(R.drawable.ic_notification)) {
            server.enqueue(new MockResponse().setBody(new Buffer().readFrom(png)));
        }
        ShadowNotificationManager manager = receive(Map.of("id", "7", "uri", polletUrl + "news",
                "image", server.url("/image.png").toString()));

        // The data id 7 becomes the notification id, so the notification is looked up by that
        // number.
        Notification notification = manager.getNotification(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getColor(R.color.polletSymbol), notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(notification.getLargeIcon());
        // getSavedIntents returns the whole intent stack of the PendingIntent; the last one is
        // what opens, here MainActivity carrying the uri extra.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = intents[intents.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(polletUrl + "news", open.getStringExtra("uri"));

        // A second message with id 8 and another uri leaves the first notification's PendingIntent
        // untouched: its last intent still carries the news uri, so each notification keeps its
        // own target.
        receive(Map.of("id", "8", "uri", polletUrl + "sale"));
        intents = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(polletUrl + "news", intents[intents.length - 1].getStringExtra("uri"));
    }

    @Test
    public void messageIsPostedWithoutItsImageWhenTheImageHostFails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A 404 for the image still posts the notification, only without a large icon; with no id
        // in the data it is posted under id 1.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertNull(receive(Map.of("image", server.url("/image.png").toString())).getNotification(1).getLargeIcon());
    }

    @Test
    public void messageWithoutAnIdUsesIdOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNotNull(receive(Map.of()).getNotification(1));
    }

    @Test
    public void nothingIsPostedWithoutThePermission() throws Exception {
        // Without the granted permission nothing is posted at all, so the manager holds zero
        // notifications.
        assertEquals(0, receive(Map.of()).size());
    }
}
