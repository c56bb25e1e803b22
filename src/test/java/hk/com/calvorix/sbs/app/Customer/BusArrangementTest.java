/*
 * Exercises the bus-arrangement list, detail and insert screens end to end against the server
 * behind Replies, signed in as C001 before each test. S001 gets the date-range form with to-school
 * and back-home trips. S002 gets the route-type form with arrangements, days and reasons. S003 has
 * a mode that none of the screens accept. Screens are chained as the app chains them: a click
 * records an intent, follow builds the activity it names, and Replies.waitUntil waits for each
 * reply to reach the views. Stored results are also read back by posting to the notify actions
 * directly.
 */
package hk.com.calvorix.sbs.app.Customer;

import static android.os.Looper.getMainLooper;
import static hk.com.calvorix.sbs.app.Customer.NotifyFormsTest.choose;
import static hk.com.calvorix.sbs.app.Customer.NotifyFormsTest.dialogMessage;
import static hk.com.calvorix.sbs.app.Customer.NotifyFormsTest.pickDate;
import static hk.com.calvorix.sbs.app.Customer.NotifyFormsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/**
 * The bus-arrangement list, detail with cancel, and the insert form, in both modes.
 * Saves never overlap within one run: S001 (NORMAL) saves a PERIOD and a FRIDAY trip, S002
 * (SPECIAL) saves route U on Wednesdays and on Thursdays, all dated today.
 */
@RunWith(RobolectricTestRunner.class)
public class BusArrangementTest {
    /**
     * Base of the notify endpoint; an action name is appended, as in NOTIFY +
     * "listChangeBusArrangement".
     */
    private static final String NOTIFY = "https://api.example:8443/api/customer/notify.php?action=";
    /**
     * Taken once when the class loads, so every assertion in a run compares against the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        Replies.login("C001", "password1");
    }

    @Test
    public void normalArrangementIsSavedListedShownAndCancelled() {
        // The controller is kept so the list can be paused and resumed after the save.
        ActivityController<NotifyChangeBusArrangementActivity> listScreen = Robolectric.buildActivity(
                NotifyChangeBusArrangementActivity.class, student("S001", "Chan Siu Ming")).setup();
        NotifyChangeBusArrangementActivity list = listScreen.get();
        ListView rows = list.findViewById(R.id.listView);
        Replies.waitUntil(() -> rows.getCount() > 0);
        // The month bar stays hidden for this student's mode.
        assertEquals(View.GONE, list.findViewById(R.id.ll_date).getVisibility());
        // No date is sent: the seeded 2025 MONDAY trip is listed although it is not this month.
        assertEquals("2025-09-01", text(row(rows, rows.getCount() - 1), R.id.tv_effectiveDateFrom));

        shadowOf(list).clickMenuItem(R.id.action_insert);
        // The insert menu item starts the form with the same student, which follow checks.
        NotifyChangeBusArrangementInsertActivity form = follow(NotifyChangeBusArrangementInsertActivity.class, "S001");
        AutoCompleteTextView toSchool = form.findViewById(R.id.spinner_toSchools);
        // The form's options come from a reply, so choosing before the adapter exists would find
        // nothing.
        Replies.waitUntil(() -> toSchool.getAdapter() != null);
        // The weekday field only appears once the effective mode that needs it is chosen.
        assertEquals(View.GONE, form.findViewById(R.id.til_weekDay).getVisibility());
        choose(toSchool, 1);
        choose(form.findViewById(R.id.spinner_backHomes), 1);
        assertSaved(form);

        // The list reloads on resume and sets a new adapter for each reply, so a changed adapter
        // object marks the reload.
        ListAdapter before = rows.getAdapter();
        listScreen.pause().resume();
        Replies.waitUntil(() -> rows.getAdapter() != before);
        // The new trip is expected at the top, and the seeded one at the bottom.
        View row = row(rows, 0);
        // A date-range trip has no weekday, so that cell is empty.
        assertEquals("", text(row, R.id.tv_weekDay));
        assertEquals("To school 07:45", text(row, R.id.tv_toSchool));
        assertEquals("After activities 17:00", text(row, R.id.tv_backHome));
        assertEquals("Pending", text(row, R.id.tv_status));
        // Both dates are left at today, so the end date equals TODAY.
        assertEquals(TODAY.toString(), text(row, R.id.tv_effectiveDateTo));

        rows.performItemClick(row, 0, 0);
        NotifyChangeBusArrangementDetailActivity detail = follow(NotifyChangeBusArrangementDetailActivity.class, "S001");
        // The detail fills in after its own request; a non-empty status shows the reply has
        // arrived.
        Replies.waitUntil(() -> !text(detail, R.id.tv_status).isEmpty());
        assertEquals("To school 07:45", text(detail, R.id.tv_toSchool));
        assertEquals("After activities 17:00", text(detail, R.id.tv_backHome));
        assertEquals(View.GONE, detail.findViewById(R.id.ll_routeType).getVisibility());
        cancel(detail);

        // The cancelled screen has finished, so a fresh one is built from its intent to read the
        // stored status.
        NotifyChangeBusArrangementDetailActivity again = Robolectric.buildActivity(
                NotifyChangeBusArrangementDetailActivity.class, detail.getIntent()).setup().get();
        Replies.waitUntil(() -> text(again, R.id.tv_status).equals("Cancel"));
        // Once cancelled, the arrangement no longer offers the cancel button.
        assertEquals(View.GONE, again.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void specialArrangementIsSavedListedByMonthShownAndCancelled() throws Exception {
        NotifyChangeBusArrangementInsertActivity form = Robolectric.buildActivity(
                NotifyChangeBusArrangementInsertActivity.class, student("S002", "Chan Siu Fong")).setup().get();
        // The reason field appearing marks the arrival of the mode reply for this student.
        Replies.waitUntil(() -> form.findViewById(R.id.til_reason).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.til_effectiveMode).getVisibility());
        // Option 3 here is stored as WEDNESDAY, and option 1 of the route type as U; both are
        // checked at the end.
        choose(form.findViewById(R.id.spinner_daysOfWeek), 3);
        choose(form.findViewById(R.id.spinner_routeType), 1);
        // Option 3 of the reason is Activity, which makes the activity name required.
        choose(form.findViewById(R.id.spinner_reason), 3);
        ((TextView) form.findViewById(R.id.et_activityName)).setText(" Swimming gala ");
        assertSaved(form);

        NotifyChangeBusArrangementActivity list = Robolectric.buildActivity(
                NotifyChangeBusArrangementActivity.class, student("S002", "Chan Siu Fong")).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        Replies.waitUntil(() -> rows.getCount() > 0);
        // In this mode the month bar shows, starting at the current month: the first seven
        // characters of the ISO date, the year and month.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_date).getVisibility());
        assertEquals(TODAY.toString().substring(0, 7), text(list, R.id.btn_date));
        assertEquals("Drop off (back home)", text(row(rows, 0), R.id.tv_routeType));
        assertEquals("Not riding", text(row(rows, 0), R.id.tv_arrangement));
        // Rows of this mode carry no status.
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.tv_status).getVisibility());
        // The month bar's date reaches the server: last month has nothing, this month has the trip.
        turnMonth(list, R.id.btn_datePrevious);
        // Every save in the run is dated today, so the previous month is empty.
        assertEquals(0, rows.getCount());
        // Next returns to the current month, where the trip is back.
        turnMonth(list, R.id.btn_dateNext);
        assertTrue(rows.getCount() > 0);

        rows.performItemClick(row(rows, 0), 0, 0);
        NotifyChangeBusArrangementDetailActivity detail = follow(NotifyChangeBusArrangementDetailActivity.class, "S002");
        Replies.waitUntil(() -> !text(detail, R.id.tv_arrangement).isEmpty());
        assertEquals("Drop off (back home)", text(detail, R.id.tv_routeType));
        assertEquals("Not riding", text(detail, R.id.tv_arrangement));
        assertEquals("Activity", text(detail, R.id.tv_reason));
        // The spaces typed around the activity name are gone when it is shown.
        assertEquals("Swimming gala", text(detail, R.id.tv_activityName));
        // The status and to-school rows belong to the other mode and stay hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_status).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_toSchool).getVisibility());
        cancel(detail);

        // Reads the record straight from the server, by the id the detail screen was opened with.
        JSONObject saved = stored("S002", detail.getIntent().getStringExtra("id"));
        assertEquals("WEDNESDAY", saved.getString("daysOfWeek"));
        assertEquals("U", saved.getString("routeType"));
        assertEquals("Cancel", saved.getString("status"));
    }

    @Test
    public void unknownModeClosesListDetailAndForm() {
        Activity list = Robolectric.buildActivity(NotifyChangeBusArrangementActivity.class, student("S003", "Chan Siu Wai")).setup().get();
        Activity detail = Robolectric.buildActivity(NotifyChangeBusArrangementDetailActivity.class,
                student("S003", "Chan Siu Wai").putExtra("id", "CBA0001")).setup().get();
        Activity form = Robolectric.buildActivity(NotifyChangeBusArrangementInsertActivity.class, student("S003", "Chan Siu Wai")).setup().get();
        // Each screen closes itself for S003's mode; waiting on all three at once lets their
        // replies arrive in any order.
        Replies.waitUntil(() -> list.isFinishing() && detail.isFinishing() && form.isFinishing());
    }

    @Test
    public void regularWeekdayTripIsSavedForTheChosenWeekday() throws Exception {
        NotifyChangeBusArrangementInsertActivity form = Robolectric.buildActivity(
                NotifyChangeBusArrangementInsertActivity.class, student("S001", "Chan Siu Ming")).setup().get();
        AutoCompleteTextView mode = form.findViewById(R.id.spinner_effectiveMode);
        Replies.waitUntil(() -> mode.getAdapter() != null);
        // Option 1 of the mode is the one that shows the weekday field.
        choose(mode, 1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.til_weekDay).getVisibility());
        AutoCompleteTextView weekDay = form.findViewById(R.id.spinner_weekDay);
        AutoCompleteTextView toSchool = form.findViewById(R.id.spinner_toSchools);
        assertEquals(5, weekDay.getAdapter().getCount());
        // A to-school trip is chosen before the weekday, so the weekday change has a choice to
        // refill.
        choose(toSchool, 1);
        // A new weekday refills the trips; the trip then shown must be the one sent.
        choose(weekDay, 4);
        choose(form.findViewById(R.id.spinner_backHomes), 1);
        // Read after the refill, since this is the text the saved record must match.
        String shownToSchool = toSchool.getText().toString();
        assertSaved(form);

        // The newest arrangement comes first in the server's list, so index 0 is the one just
        // saved.
        JSONObject saved = Replies.post(NOTIFY + "listChangeBusArrangement", new JSONObject().put("studentCode", "S001"), true)
                .getJSONArray("changeBusArrangements").getJSONObject(0);
        assertEquals("FRIDAY", saved.getString("weekDay"));
        assertEquals(shownToSchool, saved.getString("toSchool"));
        assertEquals("After activities 17:00", saved.getString("backHome"));
    }

    @Test
    public void reasonFollowsTheArrangementAcrossRouteTypes() throws Exception {
        NotifyChangeBusArrangementInsertActivity form = Robolectric.buildActivity(
                NotifyChangeBusArrangementInsertActivity.class, student("S002", "Chan Siu Fong")).setup().get();
        View reason = form.findViewById(R.id.til_reason);
        View activityName = form.findViewById(R.id.til_activityName);
        AutoCompleteTextView routeType = form.findViewById(R.id.spinner_routeType);
        AutoCompleteTextView arrangement = form.findViewById(R.id.spinner_arrangement);
        Replies.waitUntil(() -> reason.getVisibility() == View.VISIBLE);

        // Route P comes back in a later option, so U's arrangements follow P's three: NOT_RIDING
        // has reasons and MUST_RIDING has none.
        choose(routeType, 1);
        assertEquals(3, arrangement.getAdapter().getCount());
        // Option 2 is stored as MUST_RIDING, as the end of this test checks.
        choose(arrangement, 2);
        assertEquals(View.GONE, reason.getVisibility());
        choose(arrangement, 0);
        assertEquals(View.VISIBLE, reason.getVisibility());

        // With the Activity reason, an empty activity name stops the submit with the prompt below.
        choose(form.findViewById(R.id.spinner_reason), 3);
        assertEquals(View.VISIBLE, activityName.getVisibility());
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please input Activity Name", dialogMessage());
        choose(form.findViewById(R.id.spinner_reason), 1);
        assertEquals(View.GONE, activityName.getVisibility());

        // Going back to MUST_RIDING after picking reason 1 must drop that reason from what is
        // sent, hence the null check.
        choose(arrangement, 2);
        // Option 4 is stored as THURSDAY, a day the other S002 test does not use.
        choose(form.findViewById(R.id.spinner_daysOfWeek), 4);
        assertSaved(form);
        JSONObject saved = Replies.post(NOTIFY + "listChangeBusArrangement", new JSONObject().put("studentCode", "S002"), true)
                .getJSONArray("changeBusArrangements").getJSONObject(0);
        assertEquals("THURSDAY", saved.getString("daysOfWeek"));
        assertEquals("MUST_RIDING", saved.getString("arrangement"));
        // isNull is true for an absent key as well as for a JSON null.
        assertTrue(saved.isNull("reason"));
    }

    @Test
    public void endBeforeStartAndPastStartAreRefusedWithTheirMessages() {
        NotifyChangeBusArrangementInsertActivity form = Robolectric.buildActivity(
                NotifyChangeBusArrangementInsertActivity.class, student("S001", "Chan Siu Ming")).setup().get();
        Replies.waitUntil(() -> ((AutoCompleteTextView) form.findViewById(R.id.spinner_toSchools)).getAdapter() != null);
        // An end date before the default start of today is refused at once, with no reply to wait
        // for.
        pickDate(form, R.id.et_effectiveTo, "EFFECTIVE_DATE_TO_PICKER", TODAY.minusDays(1));
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("The end date cannot be earlier than the start date.", dialogMessage());

        pickDate(form, R.id.et_effectiveFrom, "EFFECTIVE_DATE_FROM_PICKER", TODAY.minusDays(1));
        form.findViewById(R.id.btn_submit).performClick();
        // The past start date passes the form's own checks and is refused only after a request,
        // hence the wait for the progress dialog to close.
        Replies.waitUntil(() -> !form.progressDialog.isShowing());
        assertEquals("The start date cannot be earlier than today", dialogMessage());
        // A refused submit keeps the form open.
        assertFalse(form.isFinishing());
    }

    @Test
    public void normalFormWithoutOptionsAsksForATripInsteadOfCrashing() {
        // Only create runs here, so the token can be changed between the first request and the
        // ones that follow it.
        ActivityController<NotifyChangeBusArrangementInsertActivity> screen = Robolectric.buildActivity(
                NotifyChangeBusArrangementInsertActivity.class, student("S001", "Chan Siu Ming")).create();
        // The mode request has gone with the session; the options request that follows its reply is refused.
        app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit().putString("sessionToken", "expired").commit();
        // Starting and resuming after the token change makes the options request fail, and the
        // form must stay usable with no trips loaded.
        NotifyChangeBusArrangementInsertActivity form = screen.start().resume().visible().get();
        Replies.settle();
        assertEquals(View.GONE, form.findViewById(R.id.til_daysOfWeek).getVisibility());
        form.findViewById(R.id.btn_submit).performClick();
        // Submitting with no trip loaded gives the To School prompt and keeps the form open.
        assertEquals("Please input To School", dialogMessage());
        assertFalse(form.isFinishing());
    }

    /**
     * Builds the extras every screen of this flow reads; the detail screen also needs an "id".
     */
    private Intent student(String code, String name) {
        return new Intent().putExtra("studentCode", code).putExtra("studentName", name);
    }

    /** Starts the screen the app asked for last, checking it carries the student on. */
    private <T extends Activity> T follow(Class<T> type, String studentCode) {
        // getNextStartedActivity takes the intent off Robolectric's record, so each call sees the
        // next start.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertEquals(studentCode, next.getStringExtra("studentCode"));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static View row(ListView rows, int position) {
        // Asks the adapter for a fresh row view without a convertView, so the check does not
        // depend on the ListView having laid out its rows.
        return rows.getAdapter().getView(position, null, rows);
    }

    private void assertSaved(Activity form) {
        // Submitting must finish the form and show the submit_success text from resources as a
        // toast.
        form.findViewById(R.id.btn_submit).performClick();
        Replies.waitUntil(form::isFinishing);
        assertEquals(app.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
    }

    private static void turnMonth(NotifyChangeBusArrangementActivity list, int button) {
        ListView rows = list.findViewById(R.id.listView);
        // The month buttons reload the list; a new adapter object shows that the reply for the new
        // month is in.
        ListAdapter before = rows.getAdapter();
        list.findViewById(button).performClick();
        Replies.waitUntil(() -> rows.getAdapter() != before);
    }

    /** Cancel asks first; confirming cancels on the server, toasts and closes. */
    private void cancel(NotifyChangeBusArrangementDetailActivity detail) {
        // Only an arrangement not yet cancelled shows the cancel button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_cancel).getVisibility());
        detail.findViewById(R.id.btn_cancel).performClick();
        // A confirm dialog comes first, and only its positive button sends the cancel.
        assertEquals("Confirm to cancel this arrangement?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Replies.waitUntil(detail::isFinishing);
        assertEquals(app.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject stored(String studentCode, String id) throws Exception {
        return Replies.post(NOTIFY + "getChangeBusArrangement", new JSONObject().put("studentCode", studentCode).put("id", id), true)
                .getJSONObject("changeBusArrangement");
    }
}
