/*
 * Tests the SDK's push handling under Robolectric. Each test starts the host game, then drives a
 * GCFirebaseMessagingService or GCBroadcastReceiver directly, as the platform would, and reads the
 * outcome through shadows of NotificationManager, PendingIntent and AlarmManager. Incoming
 * messages are checked for the posted notification, the intent a tap on it opens, and the "Push
 * Received" event. processActivityResumed is checked for turning a tapped intent into its Url
 * exactly once. Token handovers are checked for registration order and for repeated tokens, and
 * scheduled local notifications for alarm replacement, firing and cancellation.
 */
package allaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import example.game.GameActivity;
import hostgame.HostGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import allaza.eventlog.GCEventLog;
import allaza.integrations.GCFirebaseMessagingService;

/**
 * Inherits from SdkTest, so each test runs in a new process with the services started and shares
 * the device, startGame and the tracked-event helpers.
 */
public class PushTest extends SdkTest {
    /**
     * Notification id every push is posted under. Because the id is reused, a newer push replaces
     * the one shown, which the first test checks by the manager holding a single notification.
     */
    private static final int PUSH_NOTIFICATION = 1;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The component a push's content intent must point at: GameActivity inside the test
     * application.
     */
    private final ComponentName launcher = new ComponentName(app, GameActivity.class);

    /** The service as the messaging runtime creates it for each message or token. */
    private static GCFirebaseMessagingService messaging() {
        // Builds and creates a new instance on each call, so nothing kept in one service instance
        // carries over to the next message. Whatever the token test expects to be remembered
        // across calls cannot depend on the instance.
        return Robolectric.buildService(GCFirebaseMessagingService.class).create().get();
    }

    /**
     * A data-only message with every key the tests read back. Title and Body give the notification
     * text, Url gives the intent data, and Campaign and Push ID become extras and event arguments.
     * Only the id varies between calls.
     */
    private static RemoteMessage regattaPush(String pushId) {
        return new RemoteMessage.Builder("sender").addData("Title", "Regatta").addData("Body", "Race at noon")
                .addData("Url", "harborrun://regatta").addData("Campaign", "spring").addData("Push ID", pushId).build();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /**
     * Returns null when the extra is absent, so an assertion reports a missing value instead of
     * failing on toString.
     */
    private static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    /**
     * Keeps the Token argument of each "Push Token Registered" event in delivery order, duplicates
     * included, so the token test can check both the order and that a repeated token adds no
     * entry.
     */
    private List<Object> registeredTokens() {
        List<Object> tokens = new ArrayList<>();
        for (GCEventLog.Event event : delivered()) {
            if (event.name.equals("Push Token Registered")) {
                tokens.add(event.args.get("Token"));
            }
        }
        return tokens;
    }

    @Test
    public void aPushPostsANotificationThatOpensTheGameWithItsDataAndIsTracked() {
        startGame();
        // A data-only push, so the title and body come from its Title and Body keys.
        messaging().onMessageReceived(regattaPush("p1"));

        Notification notification = shadowOf(notifications()).getNotification(PUSH_NOTIFICATION);
        assertEquals("Regatta", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Race at noon", text(notification, Notification.EXTRA_TEXT));
        // The saved intent is what a tap would start: the launcher, with Url as its data and each
        // data key copied as a string extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, opens.getComponent());
        assertEquals(Uri.parse("harborrun://regatta"), opens.getData());
        assertEquals("spring", opens.getStringExtra("Campaign"));
        assertEquals("p1", opens.getStringExtra("Push ID"));
        assertEquals("Regatta", opens.getStringExtra("Title"));
        assertEquals("harborrun://regatta", opens.getStringExtra("Url"));
        // tracked polls until the event arrives and gives null if it never does, so a receipt
        // logged after the call returns is still found.
        GCEventLog.Event received = tracked("Push Received");
        assertNotNull(received);
        assertEquals("p1", received.args.get("Push ID"));
        assertEquals("spring", received.args.get("Campaign"));
        assertEquals("harborrun://regatta", received.args.get("Url"));

        // a notification payload's title and body win over the data's; the new push replaces the old
        messaging().onMessageReceived(new RemoteMessage.Builder("sender").setNotification("Storm warning", "Boats stay in")
                .addData("Title", "Data title").addData("Body", "Data body")
                .addData("Url", "harborrun://storm").addData("Campaign", "weather").addData("Push ID", "p2").build());
        // Same id as before, so this lookup returns the newer notification. Its Title extra also
        // takes the notification payload's title, not the data's.
        notification = shadowOf(notifications()).getNotification(PUSH_NOTIFICATION);
        assertEquals("Storm warning", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Boats stay in", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Storm warning", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("Title"));
        // A single notification in the manager shows the second push replaced the first instead of
        // being added.
        assertEquals(1, shadowOf(notifications()).size());

        // a push without Url or Campaign is as normal: it opens the game without data
        messaging().onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("Title", "Regatta").addData("Body", "Race at noon").addData("Push ID", "p3").build());
        notification = shadowOf(notifications()).getNotification(PUSH_NOTIFICATION);
        assertEquals("Regatta", text(notification, Notification.EXTRA_TITLE));
        // Without a Url the content intent carries no data.
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getData());
        assertStatesMutability(notification.contentIntent);
        // Three pushes should give three receipts. waitFor is needed because the last one may be
        // logged after onMessageReceived returns.
        assertTrue(device.waitFor(() -> Collections.frequency(tracked(), "Push Received") == 3));
    }

    @Test
    public void aTappedPushIsTrackedAndGivesItsUrlOnce() {
        startGame();
        messaging().onMessageReceived(regattaPush("p1"));
        // The inner shadowOf reaches the notification manager and the outer one the PendingIntent,
        // whose saved intent is what Android would deliver on a tap.
        Intent tapped = shadowOf(shadowOf(notifications()).getNotification(PUSH_NOTIFICATION).contentIntent).getSavedIntent();

        // For an intent that came from a push tap, the Url comes back as a Uri, and "Push Tapped"
        // is logged with the Push ID and Campaign.
        assertEquals(Uri.parse("harborrun://regatta"), GCFirebaseMessagingService.processActivityResumed(tapped));
        GCEventLog.Event event = tracked("Push Tapped");
        assertNotNull(event);
        assertEquals("p1", event.args.get("Push ID"));
        assertEquals("spring", event.args.get("Campaign"));

        // the game resumes again with the same intent: not a new tap
        assertNull(GCFirebaseMessagingService.processActivityResumed(new Intent(tapped)));
        // an ordinary launch is no tap
        assertNull(GCFirebaseMessagingService.processActivityResumed(new Intent(app, HostGame.class).putExtra("Campaign", "spring")));
        // Settling before counting makes sure that a late "Push Tapped" from the copied intent or
        // the plain launch would still be counted.
        device.settle();
        assertEquals(1, Collections.frequency(tracked(), "Push Tapped"));
    }

    @Test
    public void eachNewPushTokenIsRegisteredOnceEvenWhenItCameBeforeSetup() {
        // the messaging runtime hands the app a token before the game set the SDK up
        messaging().onNewToken("early-token");
        // The early token is registered once setup runs, and the instance id token after it, in
        // that order.
        startGame();
        String instanceToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(device.waitFor(() -> registeredTokens().size() == 2));
        assertEquals(Arrays.asList("early-token", instanceToken), registeredTokens());

        // Handing over a token that is already registered adds no event; only the fresh token
        // does.
        messaging().onNewToken(instanceToken);
        messaging().onNewToken("fresh-token");
        assertTrue(device.waitFor(() -> registeredTokens().contains("fresh-token")));
        // Settling before the exact comparison lets a late duplicate of instanceToken show up in
        // the list.
        device.settle();
        assertEquals(Arrays.asList("early-token", instanceToken, "fresh-token"), registeredTokens());
    }

    @Test
    public void aScheduledNotificationIsPostedWithItsLatestTextWhenItsAlarmFiresAndClearingCancelsIt() {
        HostGame game = startGame();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Captured before scheduling so the trigger time can be checked exactly: a 60000 ms delay
        // must give now + 60000 on the elapsed-realtime clock.
        long now = SystemClock.elapsedRealtime();
        GCBroadcastReceiver.scheduleNotification(game, GCBroadcastReceiver.NotificationChannelId.DailyTokens,
                "3 tokens", "You have 3 tokens", 0, 60000);
        // rescheduled before it fires: one alarm, with the new text
        GCBroadcastReceiver.scheduleNotification(game, GCBroadcastReceiver.NotificationChannelId.DailyTokens,
                "4 tokens", "You have 4 tokens", 0, 60000);
        // Scheduling the same channel twice leaves one alarm, so the second call replaces the
        // first alarm instead of adding another.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertStatesMutability(alarm.operation);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime);
        // the alarm goes off: Android delivers the scheduled broadcast to the receiver
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GCBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The receiver is called directly with the alarm's saved intent, which is what Android
        // would hand it when the alarm fires.
        new GCBroadcastReceiver().onReceive(app, broadcast);

        // Scheduled notifications are looked up by their channel's ordinal as the id, not by
        // PUSH_NOTIFICATION.
        Notification notification = shadowOf(notifications()).getNotification(GCBroadcastReceiver.NotificationChannelId.DailyTokens.ordinal());
        assertEquals("4 tokens", text(notification, Notification.EXTRA_TITLE));
        assertEquals("You have 4 tokens", text(notification, Notification.EXTRA_TEXT));
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertStatesMutability(notification.contentIntent);

        // Clearing the channel must cancel its pending alarm, leaving none scheduled.
        GCBroadcastReceiver.clearNotification(game, GCBroadcastReceiver.NotificationChannelId.DailyTokens);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** Android 12+ rejects a PendingIntent that states neither FLAG_IMMUTABLE nor FLAG_MUTABLE (target 31+). */
    private static void assertStatesMutability(PendingIntent pendingIntent) {
        // The failure message shows the flags in hex, so a failing run shows which flags were set.
        int flags = shadowOf(pendingIntent).getFlags();
        // Passes when either mutability flag is set.
        assertTrue("flags " + Integer.toHexString(flags), (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
    }
}
