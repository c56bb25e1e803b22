/*
 * Drives the student list's navigation drawer under Robolectric after logging in as C002 through
 * Replies. Each test opens StudentListActivity with the drawer already open and taps drawer rows
 * by their visible text. Started screens are read back in order from the application's shadow. The
 * profile and privacy-policy activities are then built from the intents the drawer started, so
 * they get the same extras a real tap passes. Log-out is checked through the shared work list and
 * through the "LoginActivity" preferences that hold the session.
 */
package hk.com.calvorix.sbs.app.Customer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The student list's drawer, log out, the profile and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static list owned by PushTest.RecordingJobScheduler and shared by the test classes that read
     * it, so its entries outlive a test unless cleared in setup.
     */
    private final List<Intent> work = PushTest.RecordingJobScheduler.work;
    /**
     * The preferences file that holds the customer id and session token. Log-out must leave it
     * empty.
     */
    private final SharedPreferences login = app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);

    @Before
    public void logInAndClearWork() throws Exception {
        // Log in before clearing the work list. Anything queued while logging in is then
        // discarded, and tests count only the work their own taps cause.
        Replies.login("C002", "password2");
        work.clear();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens the student list with its drawer open, as the user sees it after the hamburger tap. */
    private StudentListActivity listWithOpenDrawer() {
        // setup() drives the activity to resumed. The drawer is opened without animation and the
        // main looper is idled, so it is fully open and its posted work has run before any row is
        // tapped.
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class).setup().get();
        drawer(list).openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        return list;
    }

    private static DrawerLayout drawer(Activity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Taps the drawer row that shows the given text. */
    private static void tap(Activity activity, int text) {
        View row = find(activity.findViewById(R.id.nav_view), activity.getString(text));
        // The assertion names the missing row's text. A match is usually a label inside the row,
        // so the loop climbs parents until it reaches a clickable view and clicks that.
        assertNotNull("no drawer row " + activity.getString(text), row);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // Idling runs what the click posted, such as closing the drawer or starting the next
        // activity.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * string exactly, or null. contentEquals compares against the CharSequence, so styled text
     * still matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Each call pops the oldest started activity that has not yet been read. Consecutive calls
     * therefore follow start order, and a call returns null once none is left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerOpensThePrivacyPolicyAndTheAccount() {
        StudentListActivity list = listWithOpenDrawer();
        tap(list, R.string.privacy_policy);
        // The first intent is popped before the second tap, so each assertion checks the screen of
        // its own row.
        assertEquals(PrivacyPolicyActivity.class.getName(), started().getComponent().getClassName());
        tap(list, R.string.account);
        assertEquals(ProfileActivity.class.getName(), started().getComponent().getClassName());
        // Opening these two screens leaves the list running underneath.
        assertFalse(list.isFinishing());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        StudentListActivity list = listWithOpenDrawer();
        // A one-slot array lets the anonymous listener write the state. -1 means no change has
        // been seen yet.
        int[] state = {-1};
        drawer(list).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        // With the drawer open, back only starts closing it: the drawer reports SETTLING and the
        // list does not finish.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);

        // A fresh list, whose drawer was never opened, finishes on back.
        StudentListActivity closed = Robolectric.buildActivity(StudentListActivity.class).setup().get();
        closed.onBackPressed();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void logOutQueuesTheUnregisterWithTheOldSessionClearsItAndStartsLoginOnANewTask() {
        // The token is read before logging out because log-out wipes the preferences. The
        // unregister work must carry this old value.
        String session = login.getString("sessionToken", "");
        StudentListActivity list = listWithOpenDrawer();
        tap(list, R.string.logout);

        Intent next = started();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masking with both flags checks that each is set, without requiring the intent's other
        // flags to be absent.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, next.getFlags() & newTask);
        assertTrue(list.isFinishing());
        assertTrue(login.getAll().isEmpty());

        // The test waits for the work to appear. Exactly one item must then carry the unregister
        // flag, the old session token and a non-empty push token.
        Replies.waitUntil(() -> !work.isEmpty());
        assertEquals(1, work.size());
        assertTrue(work.get(0).getBooleanExtra("unregister", false));
        assertEquals(session, work.get(0).getStringExtra("sessionToken"));
        assertFalse(work.get(0).getStringExtra("token").isEmpty());
    }

    @Test
    public void profileFromTheDrawerShowsTheLoginId() {
        tap(listWithOpenDrawer(), R.string.account);
        // The profile is built from the intent the drawer started, not from a blank one.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started()).setup().get();
        TextView loginId = profile.findViewById(R.id.tv_loginId);
        // The login id comes back from the server, so the test waits for the text rather than
        // reading it at once.
        Replies.waitUntil(() -> "C002".contentEquals(loginId.getText()));
    }

    @Test
    public void profileShowsNothingWithARefusedSessionAndReloadsOnResume() throws Exception {
        // commit writes synchronously, so the profile built next reads this refused token.
        login.edit().putString("sessionToken", "expired").commit();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        TextView loginId = profile.get().findViewById(R.id.tv_loginId);
        Replies.settle();
        // With the session refused, the login-id field stays empty.
        assertEquals("", loginId.getText().toString());

        // Logging in again stores a valid session. Pausing and resuming the same profile must
        // fetch again and show the new id.
        Replies.login("C001", "password1");
        profile.pause().resume();
        Replies.waitUntil(() -> "C001".contentEquals(loginId.getText()));
    }

    @Test
    public void privacyPolicyShowsThePolicyAndItsUpArrowReturns() {
        tap(listWithOpenDrawer(), R.string.privacy_policy);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started()).setup().get();
        TextView text = policy.findViewById(R.id.tv_privacyPolicy);
        // Only the opening words of the policy text are checked.
        assertTrue(text.getText().toString().startsWith("This app is provided by your school bus operator"));
        MaterialToolbar toolbar = policy.findViewById(R.id.toolbar);
        assertEquals("Privacy Policy", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        // The loop keeps the last ImageButton child of the toolbar, which the test takes as the up
        // arrow. The assertion below shows that clicking it finishes the screen.
        View up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) up = toolbar.getChildAt(i);
        }
        up.performClick();
        assertTrue(policy.isFinishing());
    }
}
