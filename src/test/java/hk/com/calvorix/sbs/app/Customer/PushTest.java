/*
 * Checks how the app handles push messages, from token refresh through to the screen a
 * notification tap opens. A token refresh queues registration work through JobIntentService, and
 * RecordingJobScheduler keeps the queued intents. runQueuedRegistrations then replays them through
 * PushNotificationRegistrationIntentService and reads the registration lines they add to
 * target/stub/server.log. receive passes a RemoteMessage to MyFirebaseMessagingService and returns
 * the latest posted notification, and tap tests follow that notification's intent through
 * NotificationClickHandlerActivity and StudentListActivity. The static work list is shared by all
 * tests, so it is cleared before each one.
 */
package hk.com.calvorix.sbs.app.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Keeps the intents that JobIntentService hands to JobScheduler, which Robolectric drops. Set
     * for every test in robolectric.properties.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives each shadow instance; it keeps intents in enqueue order and is
         * emptied only by clearWork or a test.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the base shadow's return value and
            // bookkeeping stay as they were.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearWork() {
        RecordingJobScheduler.work.clear();
    }

    /** Runs the queued registrations and returns the push lines they add to the stand-in's log. */
    static List<String> runQueuedRegistrations() throws Exception {
        // Only log lines carrying the first queued intent's token are returned, and an empty queue
        // makes get(0) throw.
        String token = RecordingJobScheduler.work.get(0).getStringExtra("token");
        // The line count taken here means only lines appended by the replays below are examined,
        // not lines from earlier tests.
        int before = Files.readAllLines(Paths.get("target/stub/server.log")).size();
        for (Intent intent : RecordingJobScheduler.work) {
            // Each intent runs synchronously on the test thread in a fresh service, in the order
            // it was queued.
            Robolectric.setupService(PushNotificationRegistrationIntentService.class).onHandleWork(intent);
        }
        List<String> lines = new ArrayList<>();
        List<String> log = Files.readAllLines(Paths.get("target/stub/server.log"));
        for (String line : log.subList(before, log.size())) {
            // Cuts out the token so lines compare across runs, e.g. "push register token=abc
            // customer=C001" becomes "push register customer=C001"; each matching line must have "
            // token=" before " customer=".
            if (line.contains("token=" + token)) lines.add(line.substring(0, line.indexOf(" token=")) + line.substring(line.indexOf(" customer=")));
        }
        return lines;
    }

    @Test
    public void tokenRefreshReRegistersAnonymouslyAndWithTheSession() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The argument is not part of any assertion; the token that is matched comes from the
        // queued intent.
        service.onNewToken("ignored");
        // Runs whatever the refresh posted to the main thread, so the registration work is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Logged out, the refresh unregisters and then registers with no customer, shown as "-".
        assertEquals(List.of("push unregister customer=-", "push register customer=-"), runQueuedRegistrations());

        // Cleared so the second replay covers only the work from the second refresh.
        RecordingJobScheduler.work.clear();
        Replies.login("C001", "password1");
        service.onNewToken("ignored");
        shadowOf(Looper.getMainLooper()).idle();
        // With a session, the anonymous pair is still sent first and is followed by the pair for
        // the logged-in customer.
        assertEquals(List.of("push unregister customer=-", "push register customer=-",
                        "push unregister customer=C001", "push register customer=C001"),
                runQueuedRegistrations());
    }

    private Notification receive(RemoteMessage message) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Notifications pile up during a test, so null means nothing was posted at all; tests
        // cancel all before expecting null.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    @Test
    public void boardingMessageBecomesANotificationWhoseTapOpensTheBusLocation() throws Exception {
        // A stored customerId counts as logged in for the tap handler; without it the tap opens
        // LoginActivity instead.
        app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit().putString("customerId", "C001").commit();
        Notification notification = receive(new RemoteMessage(new RemoteMessage.Notification()
                .setTitle("Boarded").setBody("Chan Siu Ming got on the bus").setIcon("ic_directions_bus")
                .setClickAction("PUSH_NOTIFICATION"), Map.of("type", "GET_ON", "id", "S001")));
        assertNotNull(notification);
        assertEquals(app.getString(R.string.notification_channel_default_id), notification.getChannelId());
        assertEquals("Boarded", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chan Siu Ming got on the bus", notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives back the intent wrapped in the notification's PendingIntent without
        // sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Resolving through the package manager shows the manifest routes the tap's action to the
        // handler.
        assertEquals(NotificationClickHandlerActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        Activity handler = Robolectric.buildActivity(NotificationClickHandlerActivity.class, tap).setup().get();
        assertTrue(handler.isFinishing());
        // The handler passes the message's "id" on to the student list as studentCode.
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(StudentListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("S001", list.getStringExtra("studentCode"));

        // Granted first, so the list does not start a permission request, which would otherwise be
        // the next started activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(StudentListActivity.class, list).setup();
        Intent bus = shadowOf(app).getNextStartedActivity();
        assertEquals(BusLocationActivity.class.getName(), bus.getComponent().getClassName());
        assertEquals("S001", bus.getStringExtra("studentCode"));
    }

    @Test
    public void eachNotificationsTapDeliversItsOwnTypeAndId() throws Exception {
        for (String[] push : new String[][]{{"GET_ON", "S001"}, {"GET_OFF", "S002"}}) {
            receive(new RemoteMessage(new RemoteMessage.Notification().setTitle(push[0] + " " + push[1])
                    .setIcon("ic_directions_bus").setClickAction("PUSH_NOTIFICATION"), Map.of("type", push[0], "id", push[1])));
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Both posts remain, so the second did not replace the first.
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            notification.contentIntent.send();
            Intent tap = shadowOf(app).getNextStartedActivity();
            // Each title was built from its own type and id, so a match shows no PendingIntent
            // carries the other message's extras.
            assertEquals(notification.extras.getString(Notification.EXTRA_TITLE), tap.getStringExtra("type") + " " + tap.getStringExtra("id"));
        }
    }

    @Test
    public void localizedKeysAreLookedUpAndDataOnlyMessagesPostNothing() {
        // Localization keys are looked up as string resource names rather than shown as they are.
        Notification notification = receive(new RemoteMessage(new RemoteMessage.Notification()
                .setTitleLocalization("bus_current_position").setBodyLocalization("travel_pass")
                .setIcon("ic_directions_bus").setClickAction("PUSH_NOTIFICATION"), Collections.emptyMap()));
        assertEquals(app.getString(R.string.bus_current_position), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.travel_pass), notification.extras.getString(Notification.EXTRA_TEXT));

        // Needed because receive returns the last posted notification, which would still be this
        // one.
        app.getSystemService(NotificationManager.class).cancelAll();
        // A message with data and no notification payload posts nothing.
        assertEquals(null, receive(new RemoteMessage(null, Map.of("type", "GET_ON", "id", "S001"))));
    }

    @Test
    public void unknownKeysAndIconsStillPostTheMessage() {
        Notification notification = receive(new RemoteMessage(new RemoteMessage.Notification()
                .setTitleLocalization("no_such_title").setBody("Bus delayed").setIcon("no_such_icon")
                .setClickAction("PUSH_NOTIFICATION"), Collections.emptyMap()));
        // An unknown title key gives an empty title, and the message is still posted.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TITLE));
        // An unknown icon name falls back to ic_directions_bus.
        assertEquals(R.drawable.ic_directions_bus, notification.getSmallIcon().getResId());
        app.getSystemService(NotificationManager.class).cancelAll();
        notification = receive(new RemoteMessage(new RemoteMessage.Notification().setTitle("Arrived")
                .setBodyLocalization("no_such_body").setClickAction("PUSH_NOTIFICATION"), Collections.emptyMap()));
        assertEquals("Arrived", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_directions_bus, notification.getSmallIcon().getResId());
    }

    @Test
    public void tapWhenLoggedOutOpensLoginAndOtherTypesOnlyFinish() {
        Intent tap = new Intent("PUSH_NOTIFICATION").setPackage(app.getPackageName()).putExtra("type", "GET_ON").putExtra("id", "S001");
        // Robolectric gives each test a fresh application, so no customerId is stored yet and the
        // tap counts as logged out.
        assertTrue(Robolectric.buildActivity(NotificationClickHandlerActivity.class, tap).setup().get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit().putString("customerId", "C001").commit();
        // Only the type changes, so the id and action stay the same as the first tap.
        tap.putExtra("type", "NOTICE");
        assertTrue(Robolectric.buildActivity(NotificationClickHandlerActivity.class, tap).setup().get().isFinishing());
        // A type the handler does not route opens no screen, but the handler still finishes.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
