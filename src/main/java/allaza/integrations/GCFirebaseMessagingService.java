/*
 * Handles push messaging: tokens, incoming messages, notifications and taps. A token arrives from
 * FirebaseInstanceId or onNewToken and is kept in a static field; each new value is logged as a
 * "Push Token Registered" event. onMessageReceived reads title and body, builds a launch intent
 * carrying the push fields, logs "Push Received" and posts a notification that opens that intent.
 * When an activity resumes with such an intent, processActivityResumed logs "Push Tapped" once per
 * distinct intent and returns its URL. setup must run first to prepare GCState, GCConfig and the
 * notification channel; the static _initialized and used fields persist for the life of the
 * process.
 */
package allaza.integrations;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import allaza.GCConfig;
import allaza.GCException;
import allaza.GCState;
import allaza.Rockstar;
import allaza.eventlog.GCEventLog;
import allaza.sdk.R;
import allaza.utilities.Log;

@SuppressWarnings("rawtypes")
public class GCFirebaseMessagingService extends FirebaseMessagingService {

    private static final Log log = new Log("GCFirebaseMessaging");
    private static String token = "";
    private static String channelId = "GameClub";
    /**
     * Holds the dedupe keys of intents already reported as taps; entries are never removed.
     */
    private static Map<String, Boolean> used = new HashMap<>();

    /**
     * Returns false if notifications are off for the app or any single channel has importance
     * NONE; with no channels it returns true.
     */
    public static boolean allNotificationsEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (!manager.areNotificationsEnabled()) {
            return false;
        }

        List<NotificationChannel> channels = manager.getNotificationChannels();
        for (NotificationChannel channel : channels) {
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Entries are written as key=value with no separator between them, in keySet order; arrays go
     * through Arrays.toString to print their elements, and nested bundles recurse. {a=1, b=[1,2]}
     * gives "a=1b=[1, 2]".
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("");

        if (bundle == null) {
            out.append("null");
        } else {
            for (String key : bundle.keySet()) {
                out.append(key).append('=');
                Object value = bundle.get(key);
                if (value instanceof int[]) {
                    out.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    out.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    out.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    out.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    out.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    out.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    out.append(bundleToString((Bundle) value));
                } else {
                    out.append(value);
                }
            }
        }

        return out.toString();
    }

    public static void logTokenIfPossible() {
        // An empty token means none has been received yet, so nothing is logged.
        if (!token.equals(""))
            Rockstar.events().logPushToken(token);
    }

    public static Uri processActivityResumed(Intent intent) {
        Uri url = null;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("Push ID")) {
            // The key joins the data URI ("null" when absent) with the flattened extras, so
            // identical intents delivered again on later resumes are ignored.
            String key = "" + intent.getData() + bundleToString(extras);
            if (!used.containsKey(key)) {
                used.put(key, true);
                Map<String, Object> data = new HashMap<>();
                for (String k : extras.keySet()) {
                    data.put(k, extras.get(k));
                }
                // Passing the map as the only argument takes track's HashMap path, so the extras
                // are stored without converting their values.
                Rockstar.events().track("Push Tapped", data);
                url = intent.getData();
            }
        }

        return url;
    }

	public static void registerTokenListener(Context applicationContext) {
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> saveToken(result.getToken(), "FirebaseInstanceId"));
    }

    private static void saveToken(String t, String sender) {
        // Only a changed token is stored and logged, so repeated callbacks with the same value add
        // no duplicate events.
        if (!token.equals(t)) {
            token = t;
            log.info("GCM Registration Token from " + sender + ": "+ token);
			GCEventLog events = Rockstar.events();
			if (events != null) {
				events.logPushToken(token);
			}
        }
    }

    private static boolean _initialized;

    public static void setup(Context context) {
        try {
            // If getInstance throws, setup runs again. _initialized is set before the steps below,
            // so a failed setup is not retried on later calls.
            if (_initialized && FirebaseInstanceId.getInstance() != null) {
                log.info("Firebase exist - assuming it's already initialized!");
                return;
            }
        } catch (Exception e) {
            log.info("Unable to get firebase instance id - assuming it's not initialized! (" + e + ")");
        }
        _initialized = true;

        try {
            log.info("GCState");
            GCState.setup(context);

            try {
				GCConfig.setup(context);
            } catch (GCException e) {
                log.error("could not initialize firebase.", e);
				// A GCConfig failure returns before the notification channel is created.
				return;
            }
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
			log.error("Failed to set up firebase messaging", e);
        }
    }

    @Override
	public void onMessageReceived(RemoteMessage message) {
		String body = "", title = "";
		Map<String, String> data = message.getData();
        // Data-only messages carry their text in the "Body" and "Title" data fields; a
        // notification payload takes precedence.
        if (message.getNotification() == null) {
            body = data.get("Body");
            title = data.get("Title");
        } else {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

		log.debug("onMessageReceived: " + message.getFrom() + ", body:" + body + ", title: " + title);

		GCEventLog events = Rockstar.events();
		if (events == null) {
			// With no shared log, a local instance without a processing thread still stores the
			// event in the database.
			events = new GCEventLog(getApplication(),false);
		}

        String url = data.get("Url");
        Intent intent = null;

        if (!getPackageName().equals("gameclub.app") && url != null) {
            // getLaunchIntentForPackage returns null when that package is not installed, and the
            // check below then falls back to this app's own launch intent.
            intent = getPackageManager().getLaunchIntentForPackage("gameclub.app");
        }

		if (intent == null) {
            intent = getApplication().getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Campaign", data.get("Campaign"));
        // putExtra records the key even when the value is null, so every intent built here carries
        // "Push ID" and counts as a push in processActivityResumed.
        intent.putExtra("Push ID", data.get("Push ID"));
        intent.putExtra("Title", title);
        intent.putExtra("Body", body);
        intent.putExtra("Url", url);
        // Only a non-empty Url becomes the intent data, which is the URL processActivityResumed
        // later returns.
        if (url != null && !url.equals("")) {
            Uri url_uri = Uri.parse(url);
            if (url_uri != null) {
                intent.setData(url_uri);
            }
        }

		events.track("Push Received", "Campaign", data.get("Campaign"), "Push ID", data.get("Push ID"),
				"Title", title, "Body", body, "Url", url);

		// use the app icon as the large icon
		int iconId = getApplication().getApplicationInfo().icon;
		Bitmap bitmapIcon = BitmapFactory.decodeResource(getResources(), iconId);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
						.setLargeIcon(bitmapIcon)
						.setSmallIcon(R.drawable.logomono)
						.setColor(getResources().getColor(R.color.colorPrimaryLight))
						.setColorized(true)
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel;
		// The id "GameClub" matches channelId, so this call targets the same channel that setup
		// creates.
		channel = new NotificationChannel("GameClub", "GameClub Notifications", NotificationManager.IMPORTANCE_HIGH);
		notificationManager.createNotificationChannel(channel);
		builder.setChannelId("GameClub");

		// A fixed notification id of 1 means each new push replaces the previous notification.
		notificationManager.notify(1, builder.build());
    }

    @Override
    public void onNewToken(String regToken) {
        super.onNewToken(regToken);
        saveToken(regToken, "onNewToken");
    }
}
