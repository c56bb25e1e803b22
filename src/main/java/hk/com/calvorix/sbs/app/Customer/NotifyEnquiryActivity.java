/*
 * Lets a customer send an enquiry about a student. onCreate reads the student code and name from
 * the launching intent, shows them, and calls loadType, which posts the student code to the server
 * and fills the type dropdown from the reply. The chosen position lives in selectedEnquiryType: it
 * is set to 0 once types arrive and changed by dropdown clicks. onClick checks the text and that
 * position, then posts the code, the chosen type's value and the content, closing the screen on
 * success. Both requests go through HttpTask, whose reply reaches a Handler as a JSON string under
 * the key "data".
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notify Enquiry
 */
public class NotifyEnquiryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private String studentCode;
    private String studentName;
    private Button btn_submit;
    private EditText et_enquiry;

    private MaterialAutoCompleteTextView spinner_enquiryType;

    /**
     * Filled only from the listEnquiryType reply, in reply order, which is also the dropdown
     * order, so selectedEnquiryType indexes it directly.
     */
    private final ArrayList<NameValue> enquiryTypeArray = new ArrayList<NameValue>();
    /**
     * -1 means no type is chosen yet; onClick refuses to submit while the value is outside the
     * list's range.
     */
    private int selectedEnquiryType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_enquiry);

        Intent intent = getIntent();
        studentCode = intent.getStringExtra("studentCode");
        studentName = intent.getStringExtra("studentName");

        TextView textView;
        textView = findViewById(R.id.tv_studentCode);
        textView.setText(studentCode);
        textView = findViewById(R.id.tv_studentName);
        textView.setText(studentName);

        et_enquiry = findViewById(R.id.et_content);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        spinner_enquiryType = findViewById(R.id.spinner_enquiryType);
        // The clicked position equals the index in enquiryTypeArray because the adapter set in
        // loadType wraps that same list.
        spinner_enquiryType.setOnItemClickListener((parent, view, position, id) -> selectedEnquiryType = position);

        loadType();
    }

    private void loadType() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("studentCode", studentCode);

            new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=listEnquiryType", postData, true,
                    new Handler(msg -> {
                        try {
                            Locale current = Locale.getDefault();
                            // The reply must be an object with an enquiryTypes array whose items
                            // carry name_c, name_e and value; a missing key throws, and the catch
                            // below only logs it, which can leave the dropdown empty.
                            JSONObject jsonObj = new JSONObject(msg.getData().getString("data"));
                            JSONArray enquiryTypes = jsonObj.getJSONArray("enquiryTypes");
                            for (int i = 0; i < enquiryTypes.length(); i++) {
                                JSONObject object = enquiryTypes.getJSONObject(i);
                                // A device whose default language is Chinese gets name_c as the
                                // label, and any other device gets name_e; the value stored beside
                                // the label is the same either way.
                                if (current.getLanguage().equals("zh")) {
                                    enquiryTypeArray.add(new NameValue(object.getString("name_c"), object.getString("value")));
                                } else {
                                    enquiryTypeArray.add(new NameValue(object.getString("name_e"), object.getString("value")));
                                }
                            }
                            // Preselects the first type so a user who never opens the dropdown
                            // still submits a valid index; with an empty reply the index stays -1
                            // and submitting shows the error dialog.
                            if (enquiryTypeArray.size() > 0) {
                                spinner_enquiryType.setText(enquiryTypeArray.get(0).toString(), false);
                                selectedEnquiryType = 0;
                            }
                            // The adapter is attached only after the list is filled, and it shows
                            // each NameValue through its toString as the label.
                            spinner_enquiryType.setAdapter(new ArrayAdapter<>(this,
                                    R.layout.dropdown_menu_popup_item, enquiryTypeArray));
                            ((ArrayAdapter<NameValue>) spinner_enquiryType.getAdapter()).
                                    setDropDownViewResource(R.layout.dropdown_menu_popup_item);
                            ((ArrayAdapter<NameValue>) spinner_enquiryType.getAdapter()).notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // False leaves the message to the Handler's own handleMessage, which adds
                        // nothing here.
                        return false;
                    })).execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //submit button
    @Override
    public void onClick(View v) {
        // Writes the trimmed text back into the field, so the content sent later has no leading or
        // trailing spaces; input of only spaces becomes empty and fails the check below.
        et_enquiry.setText(et_enquiry.getEditableText().toString().trim());
        if (et_enquiry.getEditableText().toString().trim().isEmpty()) {
            androidx.appcompat.app.AlertDialog.Builder alert = new MaterialAlertDialogBuilder(this);
            alert.setTitle(R.string.error);
            alert.setMessage(getString(R.string.please_input) + " " + getString(R.string.content));
            alert.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
            });

            androidx.appcompat.app.AlertDialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }

        // no enquiry type has been loaded
        if (selectedEnquiryType < 0 || selectedEnquiryType >= enquiryTypeArray.size()) {
            showErrorDialog();
            return;
        }

        // The progress dialog is dismissed on each path that follows: in both branches of the
        // reply handler and in the catch for building the request.
        showProgressDialog();

        try {
            JSONObject postData = new JSONObject();
            postData.put("studentCode", studentCode);
            // Sends the type's value rather than its label, so the server gets the same code
            // whatever the display language.
            postData.put("type", enquiryTypeArray.get(selectedEnquiryType).getValue());
            postData.put("content", et_enquiry.getEditableText().toString());

            new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=saveEnquiry", postData, true,
                    new Handler(msg -> {
                        try {
                            JSONObject jsonObj = new JSONObject(msg.getData().getString("data"));
                            dismissProgressDialog();

                            // An error field of 0 means success: a short toast, then finish
                            // returns to the previous screen; any other value keeps the form
                            // filled so the user can try again.
                            if (jsonObj.getInt("error") == 0) {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                showErrorDialog();
                            }
                            // True marks the message as handled by this callback.
                            return true;

                        } catch (Exception e) {
                            dismissProgressDialog();
                            showErrorDialog();
                            e.printStackTrace();
                            return false;
                        }
                    })).execute();

        } catch (JSONException e) {
            // Building the request body failed before anything was sent, so the progress dialog
            // shown above is closed here.
            dismissProgressDialog();
            showErrorDialog();
            e.printStackTrace();
        }
    }

    /**
     * Generic failure dialog shared by every error path; the empty neutral-button listener lets
     * the button simply close it, and a tap outside also closes it.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu display, with no items added.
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
