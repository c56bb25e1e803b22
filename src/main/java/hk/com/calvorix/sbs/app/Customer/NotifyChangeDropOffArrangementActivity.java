/*
 * Collects a change to how a student leaves school, either picked up by a named adult or going
 * home alone, over a date range or permanently, and posts it as JSON. onCreate wires the two
 * dropdowns, whose click listeners record the chosen value and show or hide the pickup fields and
 * the end-date row, and then asks the server for this student's options. The arrangement and the
 * period index are shared state read by onClick. For the date fields, onClick opens date pickers;
 * for submit, it checks the inputs and sends the form. Both choices are kept across rotation
 * through onSaveInstanceState and read back in onCreate.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * One onClick serves the submit button and both date fields, told apart by comparing the clicked
 * view with each field.
 */
public class NotifyChangeDropOffArrangementActivity extends BaseActivity
        implements View.OnClickListener {
    private String studentCode;
    private String studentName;
    private Button btn_submit;
    private EditText et_pickupPerson;
    private EditText et_relation;
    private EditText et_contactNo;
    private EditText et_effectiveDateFrom;
    private EditText et_effectiveDateTo;

    private MaterialAutoCompleteTextView spinner_dropOffArrangement;

    private LinearLayout ll_dropOffArrangement;
    private LinearLayout ll_pickup;
    private TextView tv_message;

    /**
     * Holds one of the dropOff_v values or the value the server reply fixes; submit uses it both
     * to choose which fields to check and as the sent arrangement.
     */
    private String arrangement;

    private MaterialAutoCompleteTextView spinner_period;
    private LinearLayout ll_period;
    private LinearLayout ll_effectiveTo;

    /**
     * Both hold dates in the default time zone; the pickers change only their year, month and day,
     * so each keeps the time of day it got in onCreate.
     */
    private Calendar effectiveDateFrom, effectiveDateTo;
    /**
     * The same pattern formats what is shown and what is sent, so the sent dates read as
     * four-digit year, month and day joined by dashes.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // index into period_v of the selected effective period
    private int selectedPeriodId = -1;

    /**
     * Dropdown positions index these arrays, so the string resources must list their labels in the
     * same order; the second label of drop_off_arrangement_item maps to SELF_GO_HOME.
     */
    private final String[] dropOff_v = {"PICKUP_BY_ADULT","SELF_GO_HOME"};
    private final String[] period_v = {"PERIOD","PERMANENT"};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_change_drop_off_arrangement);

        // studentCode is shown as it is and is also the key that both requests send.
        studentCode = getIntent().getStringExtra("studentCode");
        studentName = getIntent().getStringExtra("studentName");
        ((TextView) findViewById(R.id.tv_studentCode)).setText(studentCode);
        ((TextView) findViewById(R.id.tv_studentName)).setText(studentName);
        tv_message = findViewById(R.id.tv_message);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        spinner_dropOffArrangement = findViewById(R.id.spinner_dropOffArrangement);
        // Tapping the second label sets SELF_GO_HOME and hides the pickup fields, since nothing
        // typed there would be sent.
        spinner_dropOffArrangement.setOnItemClickListener((parent, view, position, id) -> {
            arrangement = dropOff_v[position];
            if(arrangement.equals("SELF_GO_HOME")){
                ll_pickup.setVisibility(View.GONE);
            }else {
                ll_pickup.setVisibility(View.VISIBLE);
            }
        });
        // Passing false shows the first label without filtering the dropdown list. setText does
        // not fire the item click listener, so arrangement is set by hand to match the label, or
        // to the choice whose label a rotation restores.
        spinner_dropOffArrangement.setText(getResources().getStringArray(R.array.drop_off_arrangement_item)[0],false);
        arrangement = savedInstanceState == null ? dropOff_v[0] : savedInstanceState.getString("arrangement");

        // The adapter lists the same string array whose first entry was set as the text above, so
        // the shown label and its position agree.
        ArrayAdapter<String> spinner_dropOffArrangementAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item,
                getResources().getStringArray(R.array.drop_off_arrangement_item));
        spinner_dropOffArrangementAdapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
        spinner_dropOffArrangement.setAdapter(spinner_dropOffArrangementAdapter);

        spinner_period = findViewById(R.id.spinner_period);
        // PERMANENT hides the end-date row because only a start date is sent for that period.
        spinner_period.setOnItemClickListener((parent, view, position, id) -> {
            selectedPeriodId = position;
            if(period_v[position].equals("PERMANENT")){
                ll_effectiveTo.setVisibility(View.GONE);
            }else {
                ll_effectiveTo.setVisibility(View.VISIBLE);
            }
        });
        // The shown label and selectedPeriodId must both start at position 0, or at
        // the position a rotation restores, so submit can index period_v even if the user never
        // opens this dropdown.
        spinner_period.setText(getResources().getStringArray(R.array.effective_period_item)[0],false);
        selectedPeriodId = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedPeriodId");

        ArrayAdapter<String> spinner_periodAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item,
                getResources().getStringArray(R.array.effective_period_item));
        spinner_periodAdapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
        spinner_period.setAdapter(spinner_periodAdapter);

        ll_dropOffArrangement = findViewById(R.id.ll_dropOffArrangement);
        ll_pickup = findViewById(R.id.ll_pickUp);
        ll_period = findViewById(R.id.ll_period);
        ll_effectiveTo = findViewById(R.id.ll_effectiveTo);
        // The fields follow the choices as the dropdown listeners show them.
        ll_pickup.setVisibility(arrangement.equals("SELF_GO_HOME") ? View.GONE : View.VISIBLE);
        ll_effectiveTo.setVisibility(period_v[selectedPeriodId].equals("PERMANENT") ? View.GONE : View.VISIBLE);

        // Both calendars start at the current moment, From a moment before To, which matters for
        // the range check in onClick.
        effectiveDateFrom = Calendar.getInstance();
        effectiveDateTo = Calendar.getInstance();

        et_pickupPerson = findViewById(R.id.et_pickupPerson);
        et_relation = findViewById(R.id.et_relation);
        et_contactNo = findViewById(R.id.et_contactNo);

        et_effectiveDateFrom = findViewById(R.id.et_effectiveFrom);
        // Submit sends this text rather than reading the Calendar, so the text must be rewritten
        // whenever the Calendar changes.
        et_effectiveDateFrom.setText(dateFormat.format(effectiveDateFrom.getTime()));
        et_effectiveDateFrom.setOnClickListener(this);

        et_effectiveDateTo = findViewById(R.id.et_effectiveTo);
        et_effectiveDateTo.setText(dateFormat.format(effectiveDateTo.getTime()));
        et_effectiveDateTo.setOnClickListener(this);

        // Runs only after every view is found, because its reply handler hides
        // ll_dropOffArrangement, ll_pickup and ll_period and shows tv_message.
        loadOptions();

    }

    /**
     * Asks the server for this student's arrangement options and narrows the form to match. The
     * reply's available field drives it: NONE shows the message and hides the three input rows;
     * PICKUP_BY_ADULT hides the dropdown and fixes arrangement to that value; any other value
     * leaves the form as built. A reply that can't be parsed or lacks the field is logged, and the
     * handler returns false with the form unchanged.
     */
    private void loadOptions(){
        try {
            JSONObject formJson = new JSONObject();
            formJson.put("studentCode",studentCode);
            new HttpTask(this,
                    "https://api.example:8443/api/customer/notify.php?action=getDropOffArrangementOption",
                    formJson,true, new Handler(msg -> {
                try {
                    JSONObject obj = new JSONObject(msg.getData().getString("data"));
                    if(obj.getString("available").equals("NONE")){
                        tv_message.setVisibility(View.VISIBLE);
                        ll_dropOffArrangement.setVisibility(View.GONE);
                        ll_pickup.setVisibility(View.GONE);
                        ll_period.setVisibility(View.GONE);
                    }else if(obj.getString("available").equals("PICKUP_BY_ADULT")){
                        ll_dropOffArrangement.setVisibility(View.GONE);
                        // Fixing arrangement here makes submit require and send the pickup fields,
                        // even though the user can no longer reach the hidden dropdown.
                        arrangement = obj.getString("available");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
                return true;
            })).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each date field opens a picker seeded from its Calendar through pickerSelection, and the
     * submit button validates and posts the form.
     */
    @Override
    public void onClick(View v) {
        if(v == et_effectiveDateFrom){
            MaterialDatePicker<Long> materialDatePicker = MaterialDatePicker.Builder.datePicker()
                    .setSelection(pickerSelection(effectiveDateFrom))
                    .build();
            materialDatePicker.addOnPositiveButtonClickListener(selection -> {
                // The picker gives the chosen day as UTC midnight in millis, so its fields are
                // read in UTC. Read in a zone at UTC-5, that instant would fall at 19:00 of the
                // day before. Only year, month and day are copied, so the local time of day is
                // kept.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(selection);
                effectiveDateFrom.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                effectiveDateFrom.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                effectiveDateFrom.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
                et_effectiveDateFrom.setText(dateFormat.format(effectiveDateFrom.getTime()));
            });
            // Each picker gets its own fragment tag, so the two date dialogs are told apart in the
            // fragment manager.
            materialDatePicker.show(getSupportFragmentManager(),"EFFECTIVE_DATE_FROM_PICKER");
        }else if (v == et_effectiveDateTo){
            MaterialDatePicker<Long> materialDatePicker = MaterialDatePicker.Builder.datePicker()
                    .setSelection(pickerSelection(effectiveDateTo))
                    .build();
            materialDatePicker.addOnPositiveButtonClickListener(selection -> {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(selection);
                effectiveDateTo.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                effectiveDateTo.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                effectiveDateTo.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
                et_effectiveDateTo.setText(dateFormat.format(effectiveDateTo.getTime()));
            });
            materialDatePicker.show(getSupportFragmentManager(),"EFFECTIVE_DATE_TO_PICKER");
        }else if (v == btn_submit){
          // Only a date range is checked. Comparing full millis acts as a day comparison because
          // both Calendars carry nearly the same time of day from onCreate, with To created after
          // From, so a one-day range passes.
          if(period_v[selectedPeriodId].equals("PERIOD")){
              if (effectiveDateTo.getTimeInMillis() < effectiveDateFrom.getTimeInMillis()) {
                  MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                  builder.setTitle(R.string.error);
                  builder.setMessage(R.string.end_date_cannot_earlier_than_start_date);
                  builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                  });
                  AlertDialog alertDialog = builder.create();
                  alertDialog.setCanceledOnTouchOutside(true);
                  alertDialog.show();
                  return;
              }
          }

            // The three pickup fields are checked in order, and only the first empty one is
            // reported; whitespace alone counts as empty because of trim.
            if(arrangement.equals("PICKUP_BY_ADULT")){
                if(et_pickupPerson.getEditableText().toString().trim().isEmpty()){
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(R.string.error);
                    String message = getString(R.string.please_input) + " " + getString(R.string.pickup_person);
                    builder.setMessage(message);
                    builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }
                if(et_relation.getEditableText().toString().trim().isEmpty()){
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(R.string.error);
                    String message = getString(R.string.please_input) + " " + getString(R.string.relation);
                    builder.setMessage(message);
                    builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }
                if(et_contactNo.getEditableText().toString().trim().isEmpty()){
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setTitle(R.string.error);
                    String message = getString(R.string.please_input) + " " + getString(R.string.contact_number);
                    builder.setMessage(message);
                    builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }
            }

            // Each later path dismisses this dialog: the reply handler does so on success and on
            // failure, and the catch below does so if the form can't be built.
            showProgressDialog();

            try {
                JSONObject formJson = new JSONObject();
                formJson.put("studentCode", studentCode);
                formJson.put("arrangement",arrangement);
                if(arrangement.equals("PICKUP_BY_ADULT")){
                    formJson.put("person",et_pickupPerson.getEditableText().toString().trim());
                    formJson.put("relation",et_relation.getEditableText().toString().trim());
                    formJson.put("contactNo",et_contactNo.getEditableText().toString().trim());
                }else if(arrangement.equals("SELF_GO_HOME")){
                    formJson.put("person","");
                    formJson.put("relation","");
                    formJson.put("contactNo","");
                }
                // PERIOD sends both date texts, while PERMANENT sends the start date alone under
                // effectiveDate and ignores the hidden end field.
                formJson.put("period",period_v[selectedPeriodId]);
                if(period_v[selectedPeriodId].equals("PERIOD")){
                    formJson.put("effectiveDateFrom",et_effectiveDateFrom.getEditableText().toString());
                    formJson.put("effectiveDateTo",et_effectiveDateTo.getEditableText().toString());
                }else {
                    formJson.put("effectiveDate",et_effectiveDateFrom.getEditableText().toString());
                }

                // An error value of 0 means saved: a toast is shown and the screen closes. Any
                // other value, or a reply that can't be parsed, shows the retry dialog and keeps
                // the form filled, so the user can submit again.
                Handler myHandler = new Handler(msg -> {
                    try {
                        JSONObject obj = new JSONObject(msg.getData().getString("data"));
                        dismissProgressDialog();
                        if(obj.getInt("error") == 0){
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT ).show();
                            this.finish();
                        }else {
                            showErrorDialog();
                        }
                    }catch (Exception e){
                        dismissProgressDialog();
                        showErrorDialog();
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                });

                HttpTask mTask = new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=saveChangeDropOffArrangement", formJson, true, myHandler);
                mTask.execute();
            }catch (JSONException e){
                dismissProgressDialog();
                showErrorDialog();
                e.printStackTrace();
            }
        }

    }

    /**
     * This dialog is the shared failure dialog for the submit path; it only informs the user and
     * closes on confirm or on a touch outside.
     */
    private void showErrorDialog(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.error);
        String message = getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts as back and leaves without submitting.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * A rotation restores the dropdowns' text, so the choices they stand for are kept with it.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the server reply fixed arrangement, that value is saved too; loadOptions runs again
        // after recreation and can fix it once more.
        outState.putString("arrangement", arrangement);
        outState.putInt("selectedPeriodId", selectedPeriodId);
    }

    /**
     * Returns true while adding no items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


}
