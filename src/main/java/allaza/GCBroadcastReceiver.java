/*
 * Schedules, cancels and posts local reminder notifications. scheduleNotification sets a wakeup
 * alarm whose broadcast PendingIntent carries the id, title and text back to this receiver.
 * onReceive turns those extras into a notification that opens the app's launch activity. The
 * ordinal of each NotificationChannelId serves as both the PendingIntent request code and the
 * posted notification id, which is how clearNotification finds the alarm to cancel.
 */
package allaza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

public class GCBroadcastReceiver extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION_TITLE = "notification-title";
    public static String NOTIFICATION_TEXT = "notification-text";
    public static String NOTIFICATION = "notification";

    public static String NOTIFICATION_CHANNEL_ID = "abc";

    public static void clearNotification(Context context, NotificationChannelId notifyId) {
        context = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, GCBroadcastReceiver.class);

        // PendingIntent matching compares the request code and the intent's component, action and
        // data but not its extras, so this bare intent matches the one scheduled for the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId.ordinal(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void scheduleNotification(Context context, NotificationChannelId notifyId, String title, String text, int iconRes, int delayMillis) {
        context = context.getApplicationContext();

        Intent notificationIntent = new Intent(context, GCBroadcastReceiver.class);
        notificationIntent.putExtra(NOTIFICATION_ID, notifyId.ordinal());
        notificationIntent.putExtra(NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(NOTIFICATION_TEXT, text);

        // With an equal request code, FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent, and setting an alarm for a matching PendingIntent replaces the earlier
        // alarm, so each id has at most one pending notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId.ordinal(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime keeps counting through sleep and ignores wall-clock changes;
        // delayMillis 60000 fires about a minute from now, and the wakeup type wakes the device
        // for it.
        long futureInMillis = SystemClock.elapsedRealtime() + delayMillis;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    public enum NotificationChannelId {
        DailyTokens;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        context = context.getApplicationContext();

        // A missing id extra defaults to 0, which is the DailyTokens ordinal.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String title = intent.getStringExtra(NOTIFICATION_TITLE);
        String text = intent.getStringExtra(NOTIFICATION_TEXT);

        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("GCChannel", "Arcadeo Notifications Channel", NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel whose id already exists adds no second channel, so repeating this on
        // every broadcast does not duplicate it.
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getId());
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setContentTitle(title);
                builder.setContentText(text);
                builder.setContentIntent(pendingIntent);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setSmallIcon(context.getApplicationInfo().icon);
                builder.setCategory(Notification.CATEGORY_REMINDER);
                builder.setAutoCancel(true);
                // Posting with the ordinal as id replaces any notification still shown for that
                // id, and auto-cancel dismisses it when tapped.
                notificationManager.notify(id, builder.build());
    }

}
