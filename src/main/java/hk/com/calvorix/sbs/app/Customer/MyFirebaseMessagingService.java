package hk.com.calvorix.sbs.app.Customer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

/**
 * Turns push messages into local notifications and keeps the push registration current when the
 * device token changes.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token passed in is not used; the current token is fetched again, and if that fetch
        // fails no registration is sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String fcmToken = task.getResult();

                // Unregister token
                Intent unregisterIntent = new Intent(this, PushNotificationRegistrationIntentService.class);
                unregisterIntent.putExtra("token", fcmToken);
                unregisterIntent.putExtra("unregister", true);
                // The anonymous unregister request is queued ahead of the anonymous register
                // request for the same token.
                PushNotificationRegistrationIntentService.enqueueWork(this, unregisterIntent);

                // Register token
                Intent registerIntent = new Intent(this, PushNotificationRegistrationIntentService.class);
                registerIntent.putExtra("token", fcmToken);
                PushNotificationRegistrationIntentService.enqueueWork(this, registerIntent);

                // An empty sessionToken means no login is stored, so only the anonymous unregister
                // and register pair is sent.
                SharedPreferences sPrefs = super.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
                String sessionToken = sPrefs.getString("sessionToken", "");
                if (!sessionToken.isEmpty()) {
                    // Unregister token for the logged-in session
                    Intent sessionUnregisterIntent = new Intent(this, PushNotificationRegistrationIntentService.class);
                    sessionUnregisterIntent.putExtra("token", fcmToken);
                    sessionUnregisterIntent.putExtra("unregister", true);
                    sessionUnregisterIntent.putExtra("sessionToken", sessionToken);
                    // When logged in, a second unregister and register pair carries the session
                    // token as well.
                    PushNotificationRegistrationIntentService.enqueueWork(this, sessionUnregisterIntent);

                    // Register token for the logged-in session
                    Intent sessionRegisterIntent = new Intent(this, PushNotificationRegistrationIntentService.class);
                    sessionRegisterIntent.putExtra("token", fcmToken);
                    sessionRegisterIntent.putExtra("sessionToken", sessionToken);
                    PushNotificationRegistrationIntentService.enqueueWork(this, sessionRegisterIntent);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only messages with a notification payload produce a local notification; data-only
        // messages do nothing here.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            String title = "";
            String body = "";
            // A literal title wins; otherwise the localization key is looked up as a string
            // resource of this app and formatted with its args. With neither, or with a key that
            // is no string of this app, the title stays empty. The body follows the same rule.
            if (notification.getTitle() != null) {
                title = notification.getTitle();
            } else if (notification.getTitleLocalizationKey() != null) {
                int resId = getResources().getIdentifier(notification.getTitleLocalizationKey(), "string", getPackageName());
                if (resId != 0)
                    title = getString(resId, notification.getTitleLocalizationArgs());
            }
            if (notification.getBody() != null) {
                body = notification.getBody();
            } else if (notification.getBodyLocalizationKey() != null) {
                int resId = getResources().getIdentifier(notification.getBodyLocalizationKey(), "string", getPackageName());
                if (resId != 0)
                    body = getString(resId, notification.getBodyLocalizationArgs());
            }

            // Notification Icon: a missing or unknown icon name falls back to the app's icon,
            // since a notification cannot be posted without one.
            int icon = notification.getIcon() == null ? 0 : getResources().getIdentifier(notification.getIcon(), "drawable", getPackageName());
            if (icon == 0)
                icon = getApplicationInfo().icon;
            // Notification Sound
            String soundName = notification.getSound();
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundName != null && !soundName.equals("default")) {
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + getResources().getIdentifier(soundName, "raw", getPackageName()));
            }
            String clickAction = notification.getClickAction();
            Map<String, String> data = remoteMessage.getData();

            // "type" and "id" come from the data payload and are null when the sender omits them.
            sendNotification(title, body, icon, soundUri, clickAction, data.get("type"), data.get("id"));
        }
    }

    private void sendNotification(String title,
                                  String messageBody,
                                  int icon,
                                  Uri soundUri,
                                  String clickAction,
                                  String type,
                                  String id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The click action is used as an intent action, and setPackage limits resolution to this
        // app's own activities.
        Intent intent = new Intent(clickAction);
        intent.setPackage(getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random id gives each message its own notification instead of replacing the previous
        // one; as the request code it also gives each its own tap, since intents that differ only
        // in their extras would otherwise share one PendingIntent.
        int notificationId = new Random().nextInt();
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above. FLAG_ONE_SHOT
        // lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // This channel id must match the channel created in MainApplication.onCreate.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_default_id))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSmallIcon(icon)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

}
