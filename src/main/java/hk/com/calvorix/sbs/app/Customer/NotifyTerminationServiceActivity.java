/*
 * Collects a notice that a student's bus service is ending, with the last service date, the route
 * type of the last trip and bank details, and posts it to the server as JSON. onCreate shows the
 * student code and name from the intent extras, presets the dropdown to its first entry and the
 * date field to today. onClick serves two views: the date field opens a date picker whose choice
 * is copied into lastServiceDate, and the submit button builds the request. The reply handler
 * dismisses the progress dialog, then either shows a toast and closes the screen or shows an error
 * dialog.
 */
package hk.com.calvorix.sbs.app.Customer;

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
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyTerminationServiceActivity extends BaseActivity implements View.OnClickListener,
                                                                              AdapterView.OnItemSelectedListener {

    private String studentCode;
    private String studentName;
    private Button btn_submit;
    private MaterialAutoCompleteTextView spinner_lastTrip;
    /**
     * Both the initial text and every picked date go through this pattern in the device's default
     * time zone, and the field's text is what gets sent, so the server always receives a
     * four-digit year, then two-digit month and day joined by dashes.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private EditText et_lastServiceDate;
    /**
     * Local-time calendar that starts at the current moment; the picker only replaces year, month
     * and day, so the time of day stays but is never shown or sent.
     */
    private Calendar lastServiceDate;
    private EditText et_bankName;
    private EditText et_bankAccountNo;
    private EditText et_bankAccountHolder;
    /**
     * Index into serviceRouteType_v. onCreate sets it to 0, or to the saved position after a
     * rotation, so it is never -1 when submit runs.
     * Entries in R.array.route_type_item must line up one-to-one with serviceRouteType_v, or a
     * selection past its end throws on submit.
     */
    private int selectedLastTrip = -1;
    // Route type codes, indexed by the position selected in the last trip dropdown
    private final String[] serviceRouteType_v = {"P", "U"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_termination_service);

        studentCode = getIntent().getStringExtra("studentCode");
        studentName = getIntent().getStringExtra("studentName");

        TextView tv_studentCode = findViewById(R.id.tv_studentCode);
        TextView tv_studentName = findViewById(R.id.tv_studentName);
        tv_studentCode.setText(studentCode);
        tv_studentName.setText(studentName);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        spinner_lastTrip = findViewById(R.id.spinner_lastTrip);
        // The adapter reads the same string array as the preset text, so adapter positions match
        // the indexes of serviceRouteType_v.
        ArrayAdapter<String> lastTripAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_menu_popup_item,getResources().getStringArray(R.array.route_type_item));
        lastTripAdapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
        spinner_lastTrip.setAdapter(lastTripAdapter);
        // Only a tap on a list entry changes selectedLastTrip; the preset text below does not.
        spinner_lastTrip.setOnItemClickListener((adapter, view, position, id) -> selectedLastTrip = position);
        // Passing false stops the dropdown from filtering on the preset text. Setting text this
        // way fires no item click, so the next line keeps selectedLastTrip in step with the shown
        // first entry, or with the entry that a rotation restores.
        spinner_lastTrip.setText(getResources().getStringArray(R.array.route_type_item)[0], false);
        selectedLastTrip = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedLastTrip");

        lastServiceDate = Calendar.getInstance();
        et_lastServiceDate = findViewById(R.id.et_lastServiceDate);
        et_lastServiceDate.setOnClickListener(this);
        // The field starts on today's date, so a user who never opens the picker sends today.
        et_lastServiceDate.setText(dateFormat.format(lastServiceDate.getTime()));

        et_bankName = findViewById(R.id.et_bankName);
        et_bankAccountNo = findViewById(R.id.et_bankAccountNo);
        et_bankAccountHolder = findViewById(R.id.et_bankAccountHolder);
    }

    @Override
    public void onClick(View v) {
        if (v == et_lastServiceDate) {
            // The picker opens on the date already chosen, which pickerSelection derives from
            // lastServiceDate.
            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(pickerSelection(lastServiceDate))
                .build();
            picker.addOnPositiveButtonClickListener(selection -> {
                // The picker's selection is midnight UTC of the picked day, so its fields must be
                // read in UTC; in a zone five hours behind UTC the same instant is 19:00 on the
                // previous day, and reading it in local time would save a date one day early.
                Calendar selectedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                selectedDate.setTimeInMillis(selection);
                // Only the date fields are copied, so lastServiceDate keeps the local time zone
                // that dateFormat expects.
                lastServiceDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
                lastServiceDate.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
                lastServiceDate.set(Calendar.DATE, selectedDate.get(Calendar.DATE));
                et_lastServiceDate.setText(dateFormat.format(lastServiceDate.getTime()));
            });
            picker.show(getSupportFragmentManager(), "LAST_SERVICE_DATE_PICKER");
        } else if (v == btn_submit) {
            // Values are trimmed of surrounding spaces and sent as they are, empty strings
            // included.
            String bankName = et_bankName.getEditableText().toString().trim();
            String bankAccountNo = et_bankAccountNo.getEditableText().toString().trim();
            String bankAccountHolder = et_bankAccountHolder.getEditableText().toString().trim();

            // Every path below dismisses this dialog: a success or error reply, a reply that
            // cannot be parsed, and a failure to build the JSON.
            showProgressDialog();

            try {
                JSONObject json = new JSONObject();
                json.put("studentCode", studentCode);
                json.put("lastServiceDate", et_lastServiceDate.getEditableText().toString());
                // Maps the dropdown position to the code the server expects, for example position
                // 1 becomes "U".
                json.put("lastServiceRouteType", this.serviceRouteType_v[selectedLastTrip]);
                json.put("bankName", bankName);
                json.put("bankAccountNo", bankAccountNo);
                json.put("bankAccountHolder", bankAccountHolder);

                // new Handler(callback) binds to the looper of the calling thread, which is the
                // main thread in onClick, so the callback may touch views.
                HttpTask requestTask = new HttpTask(this, "https://schoolbus.example:8443/api/customer/notify.php?action=saveTerminateService", json, true, new Handler(msg -> {
                    try {
                        // A reply without a readable "data" string or "error" number throws and
                        // ends in the catch, which shows the same error dialog.
                        JSONObject data = new JSONObject(msg.getData().getString("data"));
                        dismissProgressDialog();
                        // Only an error value of 0 counts as success; any other value shows the
                        // generic dialog and does not show the server's code.
                        if (data.getInt("error") == 0) {
                            Toast.makeText(getBaseContext(), this.getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else {
                            showErrorDialog();
                        }
                        return true;
                    } catch (Exception e) {
                        dismissProgressDialog();
                        showErrorDialog();
                        e.printStackTrace();
                        return false;
                    }
                }));
                requestTask.execute();
            } catch (JSONException e) {
                dismissProgressDialog();
                showErrorDialog();
                e.printStackTrace();
            }
        }
    }

    /**
     * Generic failure dialog; its single button and a tap outside both just close it, leaving the
     * form filled so the user can submit again.
     */
    private void showErrorDialog() {
        AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.error);
        dialogBuilder.setMessage(getString(R.string.error_occurred)+"\n"+getString(R.string.please_try_again));
        dialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {});
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A rotation restores the dropdown's text, so the position it stands for is kept with it.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedLastTrip", selectedLastTrip);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu while still
        // letting the Up button reach onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the action bar acts exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
