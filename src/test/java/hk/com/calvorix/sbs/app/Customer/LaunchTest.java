/*
 * Runs SplashActivity from the package's launch intent, with the installed versionCode set per
 * test. The versionCode selects which launch message or update prompt appears before the next
 * screen. The main-looper clock is moved explicitly: nextScreen advances it in half-second steps
 * until an activity starts, while dialogAfter waits without moving it, so the splash's timer
 * cannot fire early. Each test clears the shared work list and then counts the work intents queued
 * on the way. The login preferences show whether a stored session survived the launch.
 */
package hk.com.calvorix.sbs.app.Customer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResolveInfo;

import java.time.Duration;
import java.util.List;

/** The splash screen, from the launcher intent to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> work = PushTest.RecordingJobScheduler.work;
    private final SharedPreferences login = app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);

    @Before
    public void clearWork() {
        work.clear();
    }

    /** Starts the splash as the launcher does, with the installed app's versionCode set. */
    private ActivityController<SplashActivity> launch(int versionCode) {
        // Writes into Robolectric's mutable package info before the activity is built, so the
        // splash reads this versionCode when it starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        // The launcher's own intent, so the splash starts as it does from the home screen.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** Lets the splash's clock run until it starts the next screen; returns that screen's class name. */
    private String nextScreen() {
        Intent[] next = new Intent[1];
        // Each check moves the clock 500 ms and pops the next started activity. The assignment
        // inside the condition keeps that intent for the return.
        Replies.waitUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
        });
        return next[0].getComponent().getClassName();
    }

    /** Waits (without moving the clock) for a new dialog to show. */
    private static AlertDialog dialogAfter(Dialog previous) {
        // The previous dialog is compared by identity, so a test that already handled one dialog
        // waits for a different one. Passing null accepts the first dialog shown.
        Replies.waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        // Click, then idle, so the button's handler and anything it posts run before the next
        // assertion.
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void storedSessionIsAcceptedAndTheStudentListOpensAfterThreeSeconds() throws Exception {
        // Logging in first stores a session for the splash to check.
        Replies.login("C001", "password1");
        String session = login.getString("sessionToken", "");
        SplashActivity splash = launch(18).get();

        // Two work items are expected: the first with no session token, and the second carrying
        // the stored one.
        Replies.waitUntil(() -> work.size() == 2);
        assertNull(work.get(0).getStringExtra("sessionToken"));
        assertEquals(session, work.get(1).getStringExtra("sessionToken"));
        assertNull(ShadowDialog.getLatestDialog());

        // Nothing may start at 2.9 s, but the student list must start by 3.1 s, which pins the
        // delay near three seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(StudentListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // An accepted session stays stored unchanged.
        assertEquals(session, login.getString("sessionToken", ""));
    }

    @Test
    public void refusedSessionIsWipedAndWithoutOneLoginOpensNeverWhileInTheBackground() {
        // A customer id plus a session the server refuses.
        login.edit().putString("customerId", "C001").putString("sessionToken", "not-a-session").commit();
        launch(18);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // Refusal empties the whole preferences file, not just the token, and one work item is
        // queued.
        assertTrue(login.getAll().isEmpty());
        assertEquals(1, work.size());

        ActivityController<SplashActivity> splash = launch(18);
        // Paused for five seconds, the splash starts nothing while in the background.
        splash.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
        // After resume a full delay runs again: nothing at 2.9 s, and only then the login screen.
        splash.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void offlineAsksToRetryOrExitAndRetryGoesOnOnceOnline() {
        // An active network reported as disconnected makes the splash show the network dialog
        // instead of continuing.
        NetworkInfo offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(offline);
        SplashActivity splash = launch(18).get();
        AlertDialog first = dialogAfter(null);
        assertEquals(app.getString(R.string.unable_connect_to_network), message(first));
        // The dialog holds the flow: five seconds pass without a next screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Retry while still offline shows a new dialog and queues no work.
        press(first, BUTTON_POSITIVE);
        AlertDialog second = dialogAfter(first);
        assertTrue(work.isEmpty());
        // Once the network reports connected, the next retry goes on to login, and one work item
        // is queued.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        press(second, BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertTrue(splash.isFinishing());
        assertEquals(1, work.size());

        // Offline again, a new launch shows the dialog, and its negative button finishes the
        // splash.
        shadowOf(cm).setActiveNetworkInfo(offline);
        SplashActivity exited = launch(18).get();
        press(dialogAfter(second), BUTTON_NEGATIVE);
        assertTrue(exited.isFinishing());
    }

    @Test
    public void launchMessageEitherExitsOrContinues() {
        // versionCode 17 gets a withdrawn-version message. Its neutral button finishes the splash,
        // and no next screen or work follows.
        SplashActivity withdrawn = launch(17).get();
        AlertDialog exit = dialogAfter(null);
        assertEquals("Version withdrawn", ((TextView) exit.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(message(exit).startsWith("This version is no longer supported"));
        press(exit, BUTTON_NEUTRAL);
        assertTrue(withdrawn.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(work.isEmpty());

        // versionCode 16 gets a plain notice, and its neutral button continues to login.
        launch(16);
        AlertDialog notice = dialogAfter(exit);
        assertEquals("Bus timetables change from next Monday.", message(notice));
        press(notice, BUTTON_NEUTRAL);
        assertEquals(LoginActivity.class.getName(), nextScreen());
        assertEquals(1, work.size());
    }

    @Test
    public void optionalUpdateCanBeIgnoredAForcedOneOnlyUpdatesOrExits() {
        // versionCode 12 gets an optional update prompt. Its negative button carries on to login.
        launch(12);
        AlertDialog optional = dialogAfter(null);
        assertEquals(app.getString(R.string.app_update_available), message(optional));
        press(optional, BUTTON_NEGATIVE);
        assertEquals(LoginActivity.class.getName(), nextScreen());

        // versionCode 5 gets a forced update. Its negative button reads Exit, and its positive
        // button opens the store's market-scheme page and finishes the splash, with nothing
        // started after.
        SplashActivity old = launch(5).get();
        AlertDialog forced = dialogAfter(optional);
        assertEquals(app.getString(R.string.app_update_force), message(forced));
        assertEquals(app.getString(R.string.exit), forced.getButton(BUTTON_NEGATIVE).getText().toString());
        press(forced, BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(old.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only the optional-update launch went on and queued work; the forced one queued none.
        assertEquals(1, work.size());

        // Without a store app the store's web page opens instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        // Only the web intent gets a resolving activity. With checkActivities on, starting the
        // market intent fails for lack of a handler, so the splash starts the web intent instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Browser", "browser", "browser.Browser"));
        shadowOf(app).checkActivities(true);
        launch(5);
        press(dialogAfter(forced), BUTTON_POSITIVE);
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }
}
