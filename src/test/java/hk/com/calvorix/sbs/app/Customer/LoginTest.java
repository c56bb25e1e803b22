/*
 * Fills the login form through its views and checks what a tap on Login leads to. On success, the
 * customer id and session go into the LoginActivity preferences, one registration work intent is
 * queued and the student list opens. On a wrong password or an empty field, a dialog shows and
 * nothing is stored or queued. Counting login lines in the server log shows whether a request was
 * sent at all. The last test switches the stored language and checks both the application's locale
 * and the texts a new login page shows.
 */
package hk.com.calvorix.sbs.app.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

/** Logging in and choosing the language on the login page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> work = PushTest.RecordingJobScheduler.work;
    private final SharedPreferences login = app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);

    @Before
    public void clearWork() {
        work.clear();
    }

    /** Opens the login page, types the customer id and password and taps Login. */
    private LoginActivity logIn(String customerId, String password) {
        // The click is not followed by an idle, so each caller chooses whether and how to wait for
        // the result.
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.et_customerId)).setText(customerId);
        ((EditText) page.findViewById(R.id.et_password)).setText(password);
        page.findViewById(R.id.btn_login).performClick();
        return page;
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Gives an empty string when the latest dialog has no message view.
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Counts login-action lines in the server log. Comparing counts before and after a step shows
     * whether it sent a request.
     */
    private static long loginRequests() throws Exception {
        return Files.readAllLines(Paths.get("target/stub/server.log")).stream()
                .filter(line -> line.contains("customer.php action=login")).count();
    }

    @Test
    public void rightLoginStoresTheSessionQueuesItsPushRegistrationAndOpensTheStudentList() throws Exception {
        LoginActivity page = logIn("C001", "password1");
        // Finishing the page marks the end of the successful login.
        Replies.waitUntil(page::isFinishing);

        assertEquals(StudentListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("C001", login.getString("customerId", ""));
        String session = login.getString("sessionToken", "");
        // Sends the stored session as a bearer token to confirm the server accepts it as C001.
        assertEquals("C001", Replies.post("https://schoolbus.example:8443/api/customer/customer.php?action=get",
                new JSONObject(), true).getJSONObject("customer").getString("customerId"));
        Replies.waitUntil(() -> !work.isEmpty());
        assertEquals(1, work.size());
        assertEquals(session, work.get(0).getStringExtra("sessionToken"));
        // A registration, not an unregister.
        assertFalse(work.get(0).getBooleanExtra("unregister", false));
        // The progress dialog must be dismissed once the reply is handled.
        assertFalse(page.progressDialog.isShowing());
    }

    @Test
    public void wrongPasswordOrAnEmptyFieldShowsItsDialogAndStays() throws Exception {
        LoginActivity wrong = logIn("C001", "password2");
        // The failure dialog appears only after the server's reply, so the test waits for its
        // text.
        Replies.waitUntil(() -> dialogMessage().equals(app.getString(R.string.login_failed)));
        assertFalse(wrong.progressDialog.isShowing());

        long requests = loginRequests();
        // An id of spaces only counts as empty, so the input is trimmed before the check.
        logIn("   ", "password1");
        assertEquals("Please input Customer ID", dialogMessage());
        LoginActivity noPassword = logIn("C001", "");
        assertEquals("Please input Password", dialogMessage());
        // After Replies.settle() the login count is unchanged: empty fields are rejected without a
        // request.
        Replies.settle();
        assertEquals(requests, loginRequests());

        assertFalse(wrong.isFinishing());
        assertFalse(noPassword.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Neither failure stores anything or queues work.
        assertTrue(login.getAll().isEmpty());
        assertTrue(work.isEmpty());
    }

    @Test
    public void storedLanguageChoiceIsTheLanguageTheScreensShow() {
        SharedPreferences choice = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        // TRADITIONAL_CHINESE maps to the zh-HK locale, and ENGLISH to en.
        choice.edit().putString("LOCALE", "TRADITIONAL_CHINESE").commit();
        assertEquals(new Locale("zh", "HK"), ((MainApplication) app).getLocale());
        // A page created after the change shows the chosen language in both the toolbar and the
        // button.
        LoginActivity chinese = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("登入", ((MaterialToolbar) chinese.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("登入", ((Button) chinese.findViewById(R.id.btn_login)).getText().toString());

        choice.edit().putString("LOCALE", "ENGLISH").commit();
        assertEquals(new Locale("en"), ((MainApplication) app).getLocale());
        LoginActivity english = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Login", ((MaterialToolbar) english.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Login", ((Button) english.findViewById(R.id.btn_login)).getText().toString());
    }
}
