/*
 * Lets a customer report an item lost on a trip. The form holds a description, route type and
 * seating dropdowns, and a date and trip time that share one Calendar, lostDatetime. onCreate
 * fills the dropdowns from string-array resources and starts the date at today and the time at
 * 00:00. onClick sends taps on the date field, the time field or the submit button to a date
 * picker, a time picker or the submit path. Submitting maps the dropdown positions to fixed codes,
 * posts them through HttpTask with the date text, time text and description, and closes the screen
 * when the reply's error value is 0.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notify Lost and Found
 */
public class NotifyLostAndFoundActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private String studentCode;
    private Button btn_submit;
    private EditText et_lostItemDescription;
    private EditText et_lostDate;
    private EditText et_tripTime;

    /**
     * One Calendar backs both fields: the date picker changes only year, month and day, and the
     * time picker only hour and minute, so neither choice overwrites the other.
     */
    private Calendar lostDatetime;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The field texts these formats produce are what gets submitted; for example, a picked 14:05
     * is shown and sent as "14:05".
     */
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Dropdown positions, set in onCreate from saved state or to 0, and updated by item clicks;
     * they index routeType_v and seating_v when submitting.
     */
    private int selectedRouteType = -1;
    private int selectedSeating = -1;

    /**
     * Codes sent to the server, indexed by dropdown position, so they must keep the same order and
     * count as the route_type_item and seating_item resource arrays; the initial position 0 sends
     * "P" and "FRONT".
     */
    private final String[] routeType_v = {"P", "U"};
    private final String[] seating_v = {"FRONT", "MIDDLE", "BACK"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_lost_and_found);

        Intent intent = getIntent();
        studentCode = intent.getStringExtra("studentCode");
        String studentName = intent.getStringExtra("studentName");

        TextView textView;
        textView = findViewById(R.id.tv_studentCode);
        textView.setText(studentCode);
        textView = findViewById(R.id.tv_studentName);
        textView.setText(studentName);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        MaterialAutoCompleteTextView spinner_routeType = findViewById(R.id.spinner_routeType);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.dropdown_menu_popup_item,
                getResources().getStringArray(R.array.route_type_item));
        adapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
        spinner_routeType.setAdapter(adapter);
        spinner_routeType.setOnItemClickListener((parent, view, position, id) -> selectedRouteType = position);
        spinner_routeType.setText(getResources().getStringArray(R.array.route_type_item)[0], false);
        // After a rotation, the position saved in onSaveInstanceState replaces the default 0.
        selectedRouteType = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedRouteType");

        MaterialAutoCompleteTextView spinner_seating = findViewById(R.id.spinner_seating);
        adapter = new ArrayAdapter<CharSequence>(this, R.layout.dropdown_menu_popup_item,
                getResources().getStringArray(R.array.seating_item));
        adapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
        spinner_seating.setAdapter(adapter);
        spinner_seating.setOnItemClickListener((parent, view, position, id) -> selectedSeating = position);
        spinner_seating.setText(getResources().getStringArray(R.array.seating_item)[0], false);
        selectedSeating = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedSeating");

        // Starts from the current date with hour and minute cleared, so the fields first show
        // today and 00:00; seconds are left as they are, but neither format prints them.
        lostDatetime = Calendar.getInstance();
        lostDatetime.set(Calendar.HOUR_OF_DAY, 0);
        lostDatetime.set(Calendar.MINUTE, 0);

        et_lostDate = findViewById(R.id.et_lostDate);
        et_lostDate.setOnClickListener(this);
        et_lostDate.setText(dateFormat.format(lostDatetime.getTime()));

        et_tripTime = findViewById(R.id.et_tripTime);
        et_tripTime.setOnClickListener(this);
        et_tripTime.setText(timeFormat.format(lostDatetime.getTime()));

        et_lostItemDescription = findViewById(R.id.et_lostItemDescription);
    }

    @Override
    public void onClick(View v) {
        if (v == et_lostDate) {
            // The picker opens on the date currently held in lostDatetime.
            final MaterialDatePicker picker = MaterialDatePicker.Builder.datePicker()
                    .setSelection(pickerSelection(lostDatetime))
                    .build();

            picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
                // The date picker gives its selection as milliseconds at midnight UTC, so it is
                // read in UTC to get the chosen day; reading it in a zone west of UTC would give
                // the previous day.
                Calendar selected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                selected.setTimeInMillis(selection);
                // Only the date parts are copied, keeping the trip time already chosen.
                lostDatetime.set(Calendar.YEAR, selected.get(Calendar.YEAR));
                lostDatetime.set(Calendar.MONTH, selected.get(Calendar.MONTH));
                lostDatetime.set(Calendar.DAY_OF_MONTH, selected.get(Calendar.DAY_OF_MONTH));
                et_lostDate.setText(dateFormat.format(lostDatetime.getTime()));
            });

            picker.show(getSupportFragmentManager(), "EFFECTIVE_DATE_TO_PICKER");
        } else if (v == et_tripTime) {
            // Opens a 24-hour clock on the hour and minute already held.
            final MaterialTimePicker picker =
                    new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setHour(lostDatetime.get(Calendar.HOUR_OF_DAY))
                            .setMinute(lostDatetime.get(Calendar.MINUTE))
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .build();
            picker.addOnPositiveButtonClickListener(dialog -> {
                int hour = picker.getHour();
                int minute = picker.getMinute();
                // Only hour and minute change, keeping the chosen date.
                lostDatetime.set(Calendar.HOUR_OF_DAY, hour);
                lostDatetime.set(Calendar.MINUTE, minute);
                et_tripTime.setText(timeFormat.format(lostDatetime.getTime()));
            });

            picker.show(getSupportFragmentManager(), "TIME_PICKER");
        } else if (v == btn_submit) {

            // The description is trimmed into a local and sent from there, while the field keeps
            // exactly what was typed.
            String lostItemDescription = et_lostItemDescription.getEditableText().toString().trim();
            if (lostItemDescription.isEmpty()) {
                androidx.appcompat.app.AlertDialog.Builder alert = new MaterialAlertDialogBuilder(this);
                alert.setTitle(R.string.error);
                alert.setMessage(getString(R.string.please_input) + " " + getString(R.string.lost_item_description));
                alert.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                androidx.appcompat.app.AlertDialog dialog = alert.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return;
            }

            // The progress dialog is dismissed on each path that follows: in the reply handler, in
            // its catch, and in the catch for building the request.
            showProgressDialog();

            try {
                JSONObject postData = new JSONObject();
                postData.put("studentCode", studentCode);
                // Date and time are sent as the texts shown in the fields, in yyyy-MM-dd and HH:mm
                // form.
                postData.put("lostDate", et_lostDate.getText().toString());
                postData.put("tripTime", et_tripTime.getText().toString());
                // For example, choosing the second route entry and the third seating entry sends
                // "U" and "BACK".
                postData.put("routeType", routeType_v[selectedRouteType]);
                postData.put("seating", seating_v[selectedSeating]);
                postData.put("description", lostItemDescription);

                new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=saveLostAndFound", postData, true,
                        new Handler(msg -> {
                            try {
                                JSONObject jsonObj = new JSONObject(msg.getData().getString("data"));
                                dismissProgressDialog();

                                // Zero means saved: toast and finish return to the previous
                                // screen; any other value keeps the form for another try.
                                if (jsonObj.getInt("error") == 0) {
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    showErrorDialog();
                                }
                                return true;

                            } catch (Exception e) {
                                dismissProgressDialog();
                                showErrorDialog();
                                e.printStackTrace();
                                return false;
                            }
                        })).execute();

            } catch (JSONException e) {
                // The request body could not be built and nothing was sent, so the progress dialog
                // is closed and the failure reported.
                dismissProgressDialog();
                showErrorDialog();
                e.printStackTrace();
            }

        }
    }

    /**
     * Generic failure dialog; the empty neutral-button listener lets the button just close it, and
     * a tap outside closes it too.
     */
    private void showErrorDialog() {
        androidx.appcompat.app.AlertDialog.Builder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(R.string.error);
        alert.setMessage(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again));
        alert.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
        });
        androidx.appcompat.app.AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    //----------ActionBar Navigation----------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow acts like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A rotation restores the dropdowns' text, so the positions they stand for are kept with it.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back when savedInstanceState is present.
        outState.putInt("selectedRouteType", selectedRouteType);
        outState.putInt("selectedSeating", selectedSeating);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu with no items added.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
