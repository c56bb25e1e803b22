/*
 * Exercises the notify menu and each request form as a user would. Each activity is built with a
 * student code and name in its intent. Fields are typed, dropdowns are chosen through their item
 * listener, and dates are entered through the MaterialDatePicker's text input. A save is judged by
 * the form finishing with the success toast and by the JSON the server log records after a "saved
 * <action> " prefix, which assertSaved parses. Other tests cover validation dialogs, which
 * sections each student may see, type lists supplied by the server, locale, recreation and date
 * pickers in zones far from UTC.
 */
package hk.com.calvorix.sbs.app.Customer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;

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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The notify menu and the request forms, filled and saved against the stand-in.
 * The stand-in answers these saves with an id only, so a save is checked by its acceptance (it
 * refuses unknown types, arrangements the student may not use and empty required text).
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyFormsTest {
    /**
     * The default zone's date when the class loads; days offset from it are what the tests pick
     * and expect back.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Name sent as the studentName extra for each code; form() looks it up here.
     */
    private static final Map<String, String> NAMES = Map.of("S001", "Chan Siu Ming", "S002", "Chan Siu Fong", "S003", "Chan Siu Wai");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Every test starts with a valid session for customer C001.
        Replies.login("C001", "password1");
    }

    @Test
    public void notifyMenuListsEightFormsWithIconsEachOpeningItsForm() {
        String[] labels = {"Change Bus Arrangement", "Change Address", "Change Drop Off Arrangement", "Change Service",
                "Termination of Service", "Lost and Found", "Enquiry", "Feedback"};
        int[] icons = {R.drawable.ic_today, R.drawable.ic_home, R.drawable.ic_escalator_warning, R.drawable.ic_directions_bus,
                R.drawable.ic_close, R.drawable.ic_search, R.drawable.ic_support_agent, R.drawable.ic_feedback};
        Class<?>[] forms = {NotifyChangeBusArrangementActivity.class, NotifyChangeAddressActivity.class,
                NotifyChangeDropOffArrangementActivity.class, NotifyChangeServiceActivity.class,
                NotifyTerminationServiceActivity.class, NotifyLostAndFoundActivity.class, NotifyEnquiryActivity.class,
                NotifyFeedbackActivity.class};
        // The menu is opened for S002, so every form it starts must carry that code and name.
        ListView rows = open(NotifyActivity.class, "S002").findViewById(R.id.listView);
        ListAdapter adapter = rows.getAdapter();
        assertEquals(8, adapter.getCount());
        for (int i = 0; i < 8; i++) {
            // getView with no recycled view builds each row afresh.
            View row = adapter.getView(i, null, rows);
            assertEquals(labels[i], text(row, R.id.tv_notifyItem));
            ImageView icon = row.findViewById(R.id.iv_notify_icon);
            // The label is passed as the message, so a failure names the row.
            assertEquals(labels[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Each click's intent is popped before the next row, keeping rows and forms paired.
            row.performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(forms[i].getName(), next.getComponent().getClassName());
            assertEquals("S002", next.getStringExtra("studentCode"));
            assertEquals("Chan Siu Fong", next.getStringExtra("studentName"));
        }
    }

    @Test
    public void changeAddressNeedsOneAddressLineThenSaves() throws Exception {
        NotifyChangeAddressActivity form = open(NotifyChangeAddressActivity.class, "S001");
        // With all address lines empty, the form refuses.
        submit(form);
        assertEquals("Please input Address", dialogMessage());

        // Only the third line is filled, since one line is enough.
        type(form, R.id.et_newAddress3, "Flat 3B, 12 Waterloo Road");
        choose(form.findViewById(R.id.spinner_newSchedule), 1);
        choose(form.findViewById(R.id.spinner_effectiveTrip), 1);
        pickDate(form, R.id.et_effectiveDate, "EFFECTIVE_DATE_FROM_PICKER", TODAY.plusDays(7));
        type(form, R.id.et_bankName, "HSBC");
        JSONObject saved = assertSaved(form, "saveChangeAddress");
        assertEquals("Flat 3B, 12 Waterloo Road", saved.getString("newAddress3"));
        // Empty lines are still sent, as empty strings.
        assertEquals("", saved.getString("newAddress1"));
        // Position 1 of the schedule and trip dropdowns is saved as NO and U.
        assertEquals("NO", saved.getString("newSchedule"));
        assertEquals("U", saved.getString("effectiveRouteType"));
        assertEquals(TODAY.plusDays(7).toString(), saved.getString("effectiveDate"));
        assertEquals("HSBC", saved.getString("bankName"));
    }

    @Test
    public void dropOffFormShowsOnlyWhatTheStudentMayChange() {
        // S003 may change nothing, and S002 only pickup by an adult. The wait covers both forms,
        // since each updates after the server answers.
        NotifyChangeDropOffArrangementActivity none = open(NotifyChangeDropOffArrangementActivity.class, "S003");
        NotifyChangeDropOffArrangementActivity adultOnly = open(NotifyChangeDropOffArrangementActivity.class, "S002");
        Replies.waitUntil(() -> none.findViewById(R.id.tv_message).getVisibility() == View.VISIBLE
                && adultOnly.findViewById(R.id.ll_dropOffArrangement).getVisibility() == View.GONE);
        assertEquals(View.GONE, none.findViewById(R.id.ll_dropOffArrangement).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.ll_pickUp).getVisibility());
        // isShown is false because the button lies inside a hidden section or is hidden itself.
        assertFalse(none.findViewById(R.id.btn_submit).isShown());
        assertEquals(View.GONE, adultOnly.findViewById(R.id.tv_message).getVisibility());
        assertTrue(adultOnly.findViewById(R.id.et_pickupPerson).isShown());
        assertTrue(adultOnly.findViewById(R.id.btn_submit).isShown());
    }

    @Test
    public void pickupByAdultChecksEachPickupFieldThenSaves() throws Exception {
        NotifyChangeDropOffArrangementActivity form = open(NotifyChangeDropOffArrangementActivity.class, "S002");
        // Wait until S002's form has hidden the arrangement choice, leaving pickup by an adult.
        Replies.waitUntil(() -> form.findViewById(R.id.ll_dropOffArrangement).getVisibility() == View.GONE);
        // Each submit stops at the first empty pickup field, in the order person, relation,
        // contact number.
        submit(form);
        assertEquals("Please input Pickup Person", dialogMessage());
        type(form, R.id.et_pickupPerson, "Chan Tai Man");
        submit(form);
        assertEquals("Please input Relation", dialogMessage());
        type(form, R.id.et_relation, "Father");
        submit(form);
        assertEquals("Please input Contact Number", dialogMessage());
        type(form, R.id.et_contactNo, "91234567");
        JSONObject saved = assertSaved(form, "saveChangeDropOffArrangement");
        assertEquals("PICKUP_BY_ADULT", saved.getString("arrangement"));
        assertEquals("Chan Tai Man", saved.getString("person"));
        assertEquals("Father", saved.getString("relation"));
        assertEquals("91234567", saved.getString("contactNo"));
        // The period was never chosen, so its default, PERIOD, is sent.
        assertEquals("PERIOD", saved.getString("period"));
    }

    @Test
    public void goingHomeAloneForGoodNeedsNeitherPickupFieldsNorAnEndDate() throws Exception {
        NotifyChangeDropOffArrangementActivity form = open(NotifyChangeDropOffArrangementActivity.class, "S001");
        // Replies settle, so S001's form shows the arrangement choice.
        Replies.settle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_dropOffArrangement).getVisibility());
        // The start defaults to today, so an end date of yesterday is refused.
        pickDate(form, R.id.et_effectiveTo, "EFFECTIVE_DATE_TO_PICKER", TODAY.minusDays(1));
        submit(form);
        assertEquals("The end date cannot be earlier than the start date.", dialogMessage());

        // Position 1 is going home alone, which hides the pickup fields. Period position 1 is
        // permanent, which hides the end date.
        choose(form.findViewById(R.id.spinner_dropOffArrangement), 1);
        assertEquals(View.GONE, form.findViewById(R.id.ll_pickUp).getVisibility());
        choose(form.findViewById(R.id.spinner_period), 1);
        assertEquals(View.GONE, form.findViewById(R.id.ll_effectiveTo).getVisibility());
        JSONObject saved = assertSaved(form, "saveChangeDropOffArrangement");
        assertEquals("SELF_GO_HOME", saved.getString("arrangement"));
        // The hidden pickup person is sent as empty, while a permanent period leaves
        // effectiveDateTo out entirely.
        assertEquals("", saved.getString("person"));
        assertEquals("PERMANENT", saved.getString("period"));
        assertEquals(TODAY.toString(), saved.getString("effectiveDate"));
        assertFalse(saved.has("effectiveDateTo"));
    }

    @Test
    public void changeServiceOffersTheServersTypesAndSavesTheChosenOne() throws Exception {
        NotifyChangeServiceActivity form = open(NotifyChangeServiceActivity.class, "S001");
        AutoCompleteTextView types = form.findViewById(R.id.spinner_newServiceType);
        // The types come from the server, so the test waits for the adapter to be set.
        Replies.waitUntil(() -> types.getAdapter() != null);
        assertEquals(3, types.getAdapter().getCount());
        // The first type is shown before any choice.
        assertEquals("Two-way", types.getText().toString());
        assertEquals("Back home only", types.getAdapter().getItem(2).toString());
        choose(types, 2);
        pickDate(form, R.id.et_effectiveDate, "EFFECTIVE_DATE_PICKER", TODAY.plusDays(14));
        type(form, R.id.et_bankAccountNo, "123-456789-001");
        JSONObject saved = assertSaved(form, "saveChangeService");
        // The label shown and the code saved differ: position 2 saves BACK_HOME_ONLY.
        assertEquals("BACK_HOME_ONLY", saved.getString("newServiceType"));
        assertEquals(TODAY.plusDays(14).toString(), saved.getString("effectiveDate"));
        assertEquals("123-456789-001", saved.getString("bankAccountNo"));
    }

    @Test
    public void changeServiceWithoutTypesFromTheServerAsksForOne() {
        // With the session refused, no types arrive, so the field stays empty and submit asks for
        // it.
        expireSession();
        NotifyChangeServiceActivity form = open(NotifyChangeServiceActivity.class, "S001");
        Replies.settle();
        submit(form);
        assertEquals("Please input Change Service To", dialogMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void serviceAndEnquiryTypesAreInChineseWhenTheAppIs() {
        // The JVM default locale is restored afterwards, since applying the stored language can
        // change it.
        Locale before = Locale.getDefault();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("LOCALE", "TRADITIONAL_CHINESE").commit();
        try {
            AutoCompleteTextView service = open(NotifyChangeServiceActivity.class, "S001").findViewById(R.id.spinner_newServiceType);
            AutoCompleteTextView enquiry = open(NotifyEnquiryActivity.class, "S001").findViewById(R.id.spinner_enquiryType);
            Replies.waitUntil(() -> service.getAdapter() != null && enquiry.getAdapter() != null);
            assertEquals("來回", service.getText().toString());
            assertEquals("其他", enquiry.getAdapter().getItem(2).toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void terminationSavesLastDateTripAndBankFields() throws Exception {
        NotifyTerminationServiceActivity form = open(NotifyTerminationServiceActivity.class, "S001");
        pickDate(form, R.id.et_lastServiceDate, "LAST_SERVICE_DATE_PICKER", TODAY.plusDays(30));
        // Last-trip position 1 is saved as U.
        choose(form.findViewById(R.id.spinner_lastTrip), 1);
        type(form, R.id.et_bankName, "Hang Seng Bank");
        type(form, R.id.et_bankAccountNo, "024-123456-883");
        type(form, R.id.et_bankAccountHolder, "Chan Tai Man");
        JSONObject saved = assertSaved(form, "saveTerminateService");
        assertEquals(TODAY.plusDays(30).toString(), saved.getString("lastServiceDate"));
        assertEquals("U", saved.getString("lastServiceRouteType"));
        assertEquals("024-123456-883", saved.getString("bankAccountNo"));
        assertEquals("Chan Tai Man", saved.getString("bankAccountHolder"));
    }

    @Test
    public void lostAndFoundNeedsADescriptionThenSaves() throws Exception {
        NotifyLostAndFoundActivity form = open(NotifyLostAndFoundActivity.class, "S001");
        // A description of spaces only is refused, so it is trimmed before the check.
        type(form, R.id.et_lostItemDescription, "   ");
        submit(form);
        assertEquals("Please input Lost Item Description", dialogMessage());

        // The lost-date field uses the picker tag EFFECTIVE_DATE_TO_PICKER.
        pickDate(form, R.id.et_lostDate, "EFFECTIVE_DATE_TO_PICKER", TODAY.minusDays(2));
        form.findViewById(R.id.et_tripTime).performClick();
        shadowOf(getMainLooper()).idle();
        // The time picker is a fragment tagged TIME_PICKER. Hour and minute are set directly, then
        // its OK button is pressed.
        MaterialTimePicker clock = (MaterialTimePicker) form.getSupportFragmentManager().findFragmentByTag("TIME_PICKER");
        clock.setHour(7);
        clock.setMinute(5);
        clock.requireDialog().findViewById(R.id.material_timepicker_ok_button).performClick();
        shadowOf(getMainLooper()).idle();
        // The time is shown zero-padded as HH:mm, so 7 and 5 become 07:05.
        assertEquals("07:05", text(form, R.id.et_tripTime));
        assertEquals(TODAY.minusDays(2).toString(), text(form, R.id.et_lostDate));
        choose(form.findViewById(R.id.spinner_routeType), 1);
        choose(form.findViewById(R.id.spinner_seating), 2);
        type(form, R.id.et_lostItemDescription, "Blue water bottle");
        JSONObject saved = assertSaved(form, "saveLostAndFound");
        assertEquals(TODAY.minusDays(2).toString(), saved.getString("lostDate"));
        assertEquals("07:05", saved.getString("tripTime"));
        assertEquals("U", saved.getString("routeType"));
        // Seating position 2 saves BACK.
        assertEquals("BACK", saved.getString("seating"));
        assertEquals("Blue water bottle", saved.getString("description"));
    }

    @Test
    public void lostAndFoundSendsTheDefaultsItShowsAheadOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The form runs in a zone ahead of UTC, and the previous default zone is restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        try {
            NotifyLostAndFoundActivity form = open(NotifyLostAndFoundActivity.class, "S001");
            // The form starts at local midnight, which is still the day before in UTC.
            confirmDate(form, R.id.et_lostDate, "EFFECTIVE_DATE_TO_PICKER", null);
            type(form, R.id.et_lostItemDescription, "Red cap");
            JSONObject saved = assertSaved(form, "saveLostAndFound");
            // The date sent must be the local day, not the UTC one, with the other fields at their
            // defaults: 00:00, P and FRONT.
            assertEquals(LocalDate.now().toString(), saved.getString("lostDate"));
            assertEquals("00:00", saved.getString("tripTime"));
            assertEquals("P", saved.getString("routeType"));
            assertEquals("FRONT", saved.getString("seating"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Behind UTC the picker's UTC midnight is the evening before the picked day. UTC-12 before
     * noon UTC, and UTC+14 from 10:00 UTC, have a today that is not UTC's today, so a picker
     * given the local instant would open on the neighbouring day.
     */
    @Test
    public void datePickersOpenOnAndReturnTheFieldsDayBehindAndAheadOfUtc() {
        // Each row gives a form class, its date field id and the fragment tag of that field's
        // picker.
        Object[][] fields = {
                {NotifyChangeAddressActivity.class, R.id.et_effectiveDate, "EFFECTIVE_DATE_FROM_PICKER"},
                {NotifyChangeDropOffArrangementActivity.class, R.id.et_effectiveFrom, "EFFECTIVE_DATE_FROM_PICKER"},
                {NotifyChangeDropOffArrangementActivity.class, R.id.et_effectiveTo, "EFFECTIVE_DATE_TO_PICKER"},
                {NotifyChangeServiceActivity.class, R.id.et_effectiveDate, "EFFECTIVE_DATE_PICKER"},
                {NotifyTerminationServiceActivity.class, R.id.et_lastServiceDate, "LAST_SERVICE_DATE_PICKER"},
                {NotifyLostAndFoundActivity.class, R.id.et_lostDate, "EFFECTIVE_DATE_TO_PICKER"},
                {NotifyChangeBusArrangementInsertActivity.class, R.id.et_effectiveFrom, "EFFECTIVE_DATE_FROM_PICKER"},
                {NotifyChangeBusArrangementInsertActivity.class, R.id.et_effectiveTo, "EFFECTIVE_DATE_TO_PICKER"}};
        TimeZone zone = TimeZone.getDefault();
        try {
            // Etc zone signs are inverted, so Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14.
            // UTC-12 always runs. UTC+14 is added from noon UTC, when its date is surely a day
            // ahead; at 13:00 UTC it is already 03:00 the next day.
            for (String id : ZonedDateTime.now(ZoneOffset.UTC).getHour() < 12 ? List.of("Etc/GMT+12") : List.of("Etc/GMT+12", "Etc/GMT-14")) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // Today in the zone just set, which may differ from UTC's today.
                LocalDate today = LocalDate.now();
                for (Object[] field : fields) {
                    // The table holds plain Objects, so each entry is cast back to its type.
                    AppCompatActivity form = (AppCompatActivity) open((Class<? extends Activity>) field[0], "S001");
                    // Confirming the preselection must fill the field with the local today.
                    confirmDate(form, (int) field[1], (String) field[2], null);
                    assertEquals(field[0] + " in " + id, today.toString(), text(form, (int) field[1]));
                    // Typing tomorrow must come back as tomorrow, not shifted by a day.
                    pickDate(form, (int) field[1], (String) field[2], today.plusDays(1));
                }
                // The bus arrangement list shows the month of the picked day.
                AppCompatActivity list = (AppCompatActivity) open(NotifyChangeBusArrangementActivity.class, "S002");
                // First day of next month, picked through the list's month button. The button
                // shows only the year-month part, the first seven characters of the ISO date.
                LocalDate nextMonth = today.plusMonths(1).withDayOfMonth(1);
                confirmDate(list, R.id.btn_date, "DATE_PICKER", nextMonth);
                assertEquals(nextMonth.toString().substring(0, 7), text(list, R.id.btn_date));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rotatedFormsSendTheChoicesTheyShow() throws Exception {
        // recreate destroys and rebuilds the activity as rotation does. The dropdown must still
        // show its choice and send the matching code.
        ActivityController<NotifyTerminationServiceActivity> termination = form(NotifyTerminationServiceActivity.class, "S001");
        choose(termination.get().findViewById(R.id.spinner_lastTrip), 1);
        termination.recreate();
        assertEquals("Drop off (back home)", text(termination.get(), R.id.spinner_lastTrip));
        assertEquals("U", assertSaved(termination.get(), "saveTerminateService").getString("lastServiceRouteType"));

        ActivityController<NotifyLostAndFoundActivity> lost = form(NotifyLostAndFoundActivity.class, "S001");
        choose(lost.get().findViewById(R.id.spinner_routeType), 1);
        choose(lost.get().findViewById(R.id.spinner_seating), 1);
        type(lost.get(), R.id.et_lostItemDescription, "Lunch box");
        lost.recreate();
        JSONObject saved = assertSaved(lost.get(), "saveLostAndFound");
        assertEquals("U", saved.getString("routeType"));
        assertEquals("MIDDLE", saved.getString("seating"));

        ActivityController<NotifyChangeAddressActivity> address = form(NotifyChangeAddressActivity.class, "S001");
        choose(address.get().findViewById(R.id.spinner_newSchedule), 1);
        choose(address.get().findViewById(R.id.spinner_effectiveTrip), 1);
        type(address.get(), R.id.et_newAddress1, "8 Argyle Street");
        address.recreate();
        saved = assertSaved(address.get(), "saveChangeAddress");
        assertEquals("NO", saved.getString("newSchedule"));
        assertEquals("U", saved.getString("effectiveRouteType"));

        ActivityController<NotifyChangeDropOffArrangementActivity> dropOff = form(NotifyChangeDropOffArrangementActivity.class, "S001");
        choose(dropOff.get().findViewById(R.id.spinner_dropOffArrangement), 1);
        choose(dropOff.get().findViewById(R.id.spinner_period), 1);
        // The rebuilt form is let settle before its visibility is read, so the hidden sections
        // reflect the restored choices.
        dropOff.recreate();
        Replies.settle();
        assertEquals(View.GONE, dropOff.get().findViewById(R.id.ll_pickUp).getVisibility());
        assertEquals(View.GONE, dropOff.get().findViewById(R.id.ll_effectiveTo).getVisibility());
        saved = assertSaved(dropOff.get(), "saveChangeDropOffArrangement");
        assertEquals("SELF_GO_HOME", saved.getString("arrangement"));
        assertEquals("PERMANENT", saved.getString("period"));
    }

    @Test
    public void enquiryOffersTheServersTypesAndNeedsContent() throws Exception {
        NotifyEnquiryActivity form = open(NotifyEnquiryActivity.class, "S001");
        AutoCompleteTextView types = form.findViewById(R.id.spinner_enquiryType);
        Replies.waitUntil(() -> types.getAdapter() != null);
        assertEquals(3, types.getAdapter().getCount());
        // Bus fee is shown before any choice, yet empty content is still refused.
        assertEquals("Bus fee", types.getText().toString());
        submit(form);
        assertEquals("Please input Content", dialogMessage());

        choose(types, 2);
        // Surrounding spaces are trimmed both in the value sent and in the field itself.
        type(form, R.id.et_content, "  Is there a bus on sports day?  ");
        JSONObject saved = assertSaved(form, "saveEnquiry");
        assertEquals("OTHERS", saved.getString("type"));
        assertEquals("Is there a bus on sports day?", saved.getString("content"));
        assertEquals("Is there a bus on sports day?", text(form, R.id.et_content));
    }

    @Test
    public void feedbackNeedsContentAndShowsFailureOrSuccess() throws Exception {
        NotifyFeedbackActivity form = open(NotifyFeedbackActivity.class, "S001");
        submit(form);
        assertEquals("Please input Content", dialogMessage());

        type(form, R.id.et_content, "The driver was very kind.");
        // With a refused session, the save fails. The generic error dialog shows, the form stays
        // open and the typed text is kept.
        expireSession();
        submit(form);
        Replies.waitUntil(() -> !form.progressDialog.isShowing());
        assertEquals("An error occurred.\nPlease try again.", dialogMessage());
        assertFalse(form.isFinishing());
        assertEquals("The driver was very kind.", text(form, R.id.et_content));

        // After logging in again, the same form saves successfully.
        Replies.login("C001", "password1");
        assertEquals("The driver was very kind.", assertSaved(form, "saveFeedback").getString("content"));
    }

    private <T extends Activity> T open(Class<T> type, String studentCode) {
        return form(type, studentCode).get();
    }

    /**
     * Every form gets the code and its name from NAMES; a code missing from NAMES gives a null
     * name.
     */
    private <T extends Activity> ActivityController<T> form(Class<T> type, String studentCode) {
        Intent intent = new Intent().putExtra("studentCode", studentCode).putExtra("studentName", NAMES.get(studentCode));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Overwrites the stored session with a token the server refuses.
     */
    private void expireSession() {
        app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit().putString("sessionToken", "expired").commit();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the decor view, so views outside the content layout are found too.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * setText is used directly, so no key events are sent.
     */
    private static void type(Activity form, int field, String value) {
        ((TextView) form.findViewById(field)).setText(value);
    }

    /**
     * Idling after the click makes any validation dialog visible before the test reads it.
     */
    private static void submit(Activity form) {
        form.findViewById(R.id.btn_submit).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Picks the dropdown's item at position as a tap on it does: shows it, then tells the listener. */
    static void choose(AutoCompleteTextView dropdown, int position) {
        dropdown.setText(dropdown.getAdapter().getItem(position).toString(), false);
        dropdown.getOnItemClickListener().onItemClick(null, null, position, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Types day into the field's MaterialDatePicker (text input mode) and confirms. */
    static void pickDate(AppCompatActivity activity, int field, String tag, LocalDate day) {
        confirmDate(activity, field, tag, day);
        assertEquals(day.toString(), text(activity, field));
    }

    /** Opens the field's MaterialDatePicker, types day unless it is null, and confirms. */
    static void confirmDate(AppCompatActivity activity, int field, String tag, LocalDate day) {
        // Tapping the field shows the picker. Idling commits the fragment so findFragmentByTag can
        // see it.
        activity.findViewById(field).performClick();
        shadowOf(getMainLooper()).idle();
        View picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .requireDialog().getWindow().getDecorView();
        if (day != null) {
            // The header toggle switches from the calendar to text input, where the day is typed
            // in the M/d/yy pattern.
            picker.findViewById(R.id.mtrl_picker_header_toggle).performClick();
            shadowOf(getMainLooper()).idle();
            ((TextInputLayout) picker.findViewById(R.id.mtrl_picker_text_input_date)).getEditText()
                    .setText(day.format(DateTimeFormatter.ofPattern("M/d/yy")));
        }
        // Confirm and idle so the form's callback has filled the field before it is read.
        picker.findViewById(R.id.confirm_button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String dialogMessage() {
        // Unlike LoginTest's dialogMessage, this one fails if the latest dialog is not showing,
        // and it casts to AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Submits, waits for the form to close with its toast, and returns what the stand-in saved. */
    private JSONObject assertSaved(Activity form, String action) throws Exception {
        // Scans the log from the end, so the latest save for this action wins. The JSON begins
        // after "saved " (6 characters), the action and one space, hence action.length() + 7. When
        // no line matches, the test fails with an AssertionError.
        submit(form);
        Replies.waitUntil(form::isFinishing);
        assertEquals(app.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        List<String> log = Files.readAllLines(Paths.get("target/stub/server.log"));
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("saved " + action + " ")) return new JSONObject(log.get(i).substring(action.length() + 7));
        }
        throw new AssertionError("nothing saved by " + action);
    }
}
