/*
 * Robolectric tests of MessagingService. A request_created push is broadcast with action
 * INTENT_FILTER and the app's package. While an activity is shown, the push reaches HomeScreen's
 * label and no notification is posted. Otherwise a notification is posted whose tap intent reopens
 * MainActivity with the request. The tests also cover cancels matched by shootId, the token
 * broadcast, ignored message types, and AppVisibility's background flag. Each test runs against a
 * TestServer started by the rule, which serves the avatar file.
 */
package shutter.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shutter.testing.TestServer.idleUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.chekhlataya.remotecam.R;
import com.chekhlataya.remotecam.ui.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import shutter.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * The push_new_shoot_request_text string formatted with the photographerName that
     * requestCreated sends.
     */
    private static final String REQUEST_TEXT = "Olga Lens wants to start a shoot with you";

    @Rule
    public final TestServer server = new TestServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each test gets its own service.
     */
    private final MessagingService service = Robolectric.setupService(MessagingService.class);

    private void push(Map<String, String> data) {
        // Calls the handler directly instead of going through FCM. Idling the main looper then
        // delivers the posted broadcasts to HomeScreen's receiver.
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(app.getMainLooper()).idle();
    }

    private Map<String, String> requestCreated(String avatarUrl) {
        // Uses shootSessId "s1".
        return requestCreated("s1", avatarUrl);
    }

    private Map<String, String> requestCreated(String shootSessId, String avatarUrl) {
        // shootId is always "7"; the cancel test depends on this.
        return Map.of("type", "request_created", "shootId", "7", "shootSessId", shootSessId,
                "photographerName", "Olga Lens", "photographerAvatar", avatarUrl);
    }

    private static String requestLabel(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.lbl_request)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void backgroundIsWhenNoActivityIsStarted() {
        // With no activity started the app counts as in the background; setup makes it visible,
        // and pause plus stop return it to the background.
        assertTrue(AppVisibility.isInBackground());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AppVisibility.isInBackground());
        home.pause().stop();
        assertTrue(AppVisibility.isInBackground());
    }

    @Test
    public void requestWhileShownIsBroadcastToTheHomeScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        push(requestCreated("avatar"));

        // Index 0 is the first broadcast of this test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("INTENT_FILTER", broadcast.getAction());
        // The package restricts delivery to this app.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("request_created", broadcast.getStringExtra("type"));
        assertEquals("s1", broadcast.getStringExtra("shootSessId"));
        assertEquals("avatar", broadcast.getStringExtra("photographerAvatar"));
        assertEquals(REQUEST_TEXT, requestLabel(activity));
        // While the home screen is shown, the request is broadcast only and no notification is
        // posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void requestInTheBackgroundIsANotificationThatOpensTheHomeScreen() throws Exception {
        // No activity is running, so the push becomes a notification; the avatar URL points at the
        // server so the large icon can load.
        push(requestCreated(server.baseUrl + "/files/avatar.png"));
        // The notification is polled for because it appears only after asynchronous work.
        idleUntil(() -> notifications().size() == 1);

        Notification notification = notifications().get(0);
        assertEquals("Pushes", notification.getChannelId());
        assertEquals("New shoot request", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(REQUEST_TEXT, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());

        // The second push's notification takes index 0, and an avatar that does not parse still
        // gets a notification, just without a large icon.
        push(requestCreated("s2", "not a url"));
        idleUntil(() -> notifications().get(0) != notification);
        assertNull(notifications().get(0).getLargeIcon());

        // The tap intent carries the latest push's extras, here shootSessId s2.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("s2", tap.getStringExtra("shootSessId"));
        // Launching with the tap intent lets HomeScreen's showRequest read the request from the
        // activity's extras.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(REQUEST_TEXT, requestLabel(activity));
    }

    @Test
    public void canceledRequestIsClearedFromTheHomeScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        push(requestCreated("avatar"));

        // A cancel for shoot 8 does not match the shown shoot 7, so the label stays.
        push(Map.of("type", "request_canceled", "shootId", "8"));
        assertEquals(REQUEST_TEXT, requestLabel(activity));
        push(Map.of("type", "request_canceled", "shootId", "7"));

        // Index 2: the broadcasts are the create, the cancel for 8 and the cancel for 7. The
        // service broadcasts every cancel, and HomeScreen does the matching.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(2);
        assertEquals("request_canceled", broadcast.getStringExtra("type"));
        assertEquals("7", broadcast.getStringExtra("shootId"));
        // Clearing with null text reads back as an empty string.
        assertEquals("", requestLabel(activity));
    }

    @Test
    public void newTokenIsBroadcast() {
        // No activity is needed; the token is broadcast anyway.
        service.onNewToken("token-2");

        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("token_updated", broadcast.getStringExtra("type"));
        assertEquals("token-2", broadcast.getStringExtra("token"));
    }

    @Test
    public void otherMessagesChangeNothing() {
        // An unknown type and an empty data map both produce no broadcast and no notification.
        push(Map.of("type", "shoot_finished", "shootId", "7"));
        push(Map.of());

        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(notifications().isEmpty());
    }
}
