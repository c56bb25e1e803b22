/*
 * Sends a request to change a student's service type from a chosen date, together with bank
 * details, as JSON. onCreate wires the views and calls loadOptions. Its reply fills
 * serviceTypeArray and the dropdown adapter built on it, and the dropdown's click listener stores
 * the tapped position in selectedNewServiceType. onClick either opens a date picker that updates
 * effectiveDate and its text field, or, for submit, checks that a type is chosen, sends the form
 * and closes the screen on success.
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyChangeServiceActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private String studentCode;
    private String studentName;
    private Button btn_submit;
    private EditText et_bankName;
    private EditText et_bankAccountNo;
    private EditText et_bankAccountHolder;
    private EditText et_effectiveDate;
    private MaterialAutoCompleteTextView spinner_newServiceType;

    /**
     * Filled only by loadOptions, in reply order; each entry's label is shown in the dropdown, and
     * its value is what submit sends.
     */
    private final ArrayList<NameValue> serviceTypeArray = new ArrayList<>();

    private Calendar effectiveDate;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The value -1 means no type is chosen yet; it becomes 0 once options load with at least one
     * entry, so submit stays blocked until then.
     */
    private int selectedNewServiceType = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_change_service);

        studentCode = getIntent().getStringExtra("studentCode");
        studentName = getIntent().getStringExtra("studentName");
        ((TextView) findViewById(R.id.tv_studentCode)).setText(studentCode);
        ((TextView) findViewById(R.id.tv_studentName)).setText(studentName);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        spinner_newServiceType = findViewById(R.id.spinner_newServiceType);
        // The click position is used as the index into serviceTypeArray, so the adapter must list
        // exactly that array in the same order.
        spinner_newServiceType.setOnItemClickListener((parent, view, position, id) -> selectedNewServiceType = position);

        // Starts at the current moment in the default zone; the picker later changes only its
        // year, month and day.
        effectiveDate = Calendar.getInstance();

        et_effectiveDate = findViewById(R.id.et_effectiveDate);
        // This yyyy-MM-dd text, not the Calendar, is what submit sends as effectiveDate.
        et_effectiveDate.setText(dateFormat.format(effectiveDate.getTime()));
        et_effectiveDate.setOnClickListener(this);

        et_bankName = findViewById(R.id.et_bankName);
        et_bankAccountNo = findViewById(R.id.et_bankAccountNo);
        et_bankAccountHolder = findViewById(R.id.et_bankAccountHolder);

        loadOptions();
    }

    /**
     * Builds the service list from the reply's serviceTypes array: each entry becomes a NameValue
     * holding its value, labelled by name_c or name_e depending on the device language. A bad
     * reply or a missing key is logged, and the handler returns false before the adapter is set,
     * so selectedNewServiceType stays -1.
     */
    private void loadOptions(){
        try {
            JSONObject formJson = new JSONObject();
            formJson.put("studentCode",studentCode);
            new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=getChangeServiceOption",formJson,true, new Handler(msg -> {
                try {
                    Locale locale = Locale.getDefault();
                    JSONObject obj = new JSONObject(msg.getData().getString("data"));
                    JSONArray serviceTypes = obj.getJSONArray("serviceTypes");
                    for (int i = 0; i < serviceTypes.length(); i++) {
                        JSONObject service = serviceTypes.getJSONObject(i);
                        // getLanguage returns zh for every Chinese locale, whatever the region or
                        // script, so all of them get name_c.
                        if(locale.getLanguage().equals("zh")){
                            serviceTypeArray.add(new NameValue(service.getString("name_c"),service.getString("value")));
                        }else {
                            serviceTypeArray.add(new NameValue(service.getString("name_e"),service.getString("value")));
                        }
                    }

                    ArrayAdapter<NameValue> spinnerArrayAdapter = new ArrayAdapter<>(this,
                            R.layout.dropdown_menu_popup_item, serviceTypeArray);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
                    spinner_newServiceType.setAdapter(spinnerArrayAdapter);
                    // With an empty list the text stays blank and selectedNewServiceType stays -1,
                    // so submit shows the prompt.
                    if(serviceTypeArray.size() > 0){
                        // The shown text is the entry's toString, the same text the adapter lists.
                        // Index 0 is set by hand because setText does not fire the click listener.
                        spinner_newServiceType.setText(serviceTypeArray.get(0).toString(),false);
                        selectedNewServiceType = 0;
                    }
                    ((ArrayAdapter<?>) spinner_newServiceType.getAdapter()).notifyDataSetChanged();

                }catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
                return true;
            })).execute();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == et_effectiveDate){
            MaterialDatePicker<Long> materialDatePicker = MaterialDatePicker.Builder.datePicker()
                    .setSelection(pickerSelection(effectiveDate))
                    .build();
            // The selection is UTC midnight of the chosen day, so it is read in UTC, and only
            // year, month and day are copied into the local Calendar.
            materialDatePicker.addOnPositiveButtonClickListener(selection -> {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(selection);
                effectiveDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                effectiveDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                effectiveDate.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
                et_effectiveDate.setText(dateFormat.format(effectiveDate.getTime()));
            });
            materialDatePicker.show(getSupportFragmentManager(),"EFFECTIVE_DATE_PICKER");
        }else if (v == btn_submit){
            // -1 covers both cases: options not yet loaded, and a reply with no service types.
            if(selectedNewServiceType < 0){
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.error);
                String message = getString(R.string.please_input) + " " + getString(R.string.change_service_to);
                builder.setMessage(message);
                builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                return;
            }

            // The bank fields are trimmed and sent even when empty; only the service choice is
            // checked.
            String bankName = et_bankName.getEditableText().toString().trim();
            String bankAccountNo = et_bankAccountNo.getEditableText().toString().trim();
            String bankAccountHolder = et_bankAccountHolder.getEditableText().toString().trim();

            showProgressDialog();

            try {
                JSONObject formJson = new JSONObject();
                formJson.put("studentCode", studentCode);
                // The index comes from the list the adapter shows, so the tapped label maps to its
                // own value.
                formJson.put("newServiceType",serviceTypeArray.get(selectedNewServiceType).getValue());
                formJson.put("effectiveDate",et_effectiveDate.getEditableText().toString());
                formJson.put("bankName",bankName);
                formJson.put("bankAccountNo",bankAccountNo);
                formJson.put("bankAccountHolder",bankAccountHolder);

                // An error value of 0 means saved: a toast is shown and the screen closes. Other
                // values, or a reply that can't be parsed, dismiss the progress dialog and show
                // the retry dialog, leaving the form filled.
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

                HttpTask mTask = new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=saveChangeService", formJson, true, myHandler);
                mTask.execute();
            }catch (JSONException e){
                dismissProgressDialog();
                showErrorDialog();
                e.printStackTrace();
            }
        }

    }

    /**
     * The failure dialog for submit only informs the user and closes on confirm or on a touch
     * outside.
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
     * Returns true while adding no items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
