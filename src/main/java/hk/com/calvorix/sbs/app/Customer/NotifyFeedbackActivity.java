/*
 * Lets a customer send free-text feedback about a student. onCreate shows the student code and
 * name taken from the launching intent and wires the submit button to onClick. onClick trims the
 * text and refuses empty input with a dialog, then posts the student code and content through
 * HttpTask. The reply arrives in a Handler as JSON under "data": an error value of 0 shows a toast
 * and closes the screen, and any other value, or a reply that cannot be read, shows
 * showErrorDialog.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notify Feedback
 */
public class NotifyFeedbackActivity extends BaseActivity implements View.OnClickListener {

    private String studentCode;
    private String studentName;
    private EditText et_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_feedback);

        Intent intent = getIntent();
        studentCode = intent.getStringExtra("studentCode");
        studentName = intent.getStringExtra("studentName");

        TextView textView;
        textView = findViewById(R.id.tv_studentCode);
        textView.setText(studentCode);
        textView = findViewById(R.id.tv_studentName);
        textView.setText(studentName);

        et_feedback = findViewById(R.id.et_content);

        Button btn_post = findViewById(R.id.btn_submit);
        btn_post.setOnClickListener(this);
    }

    //submit button
    @Override
    public void onClick(View v) {
        // Putting the trimmed text back into the field makes the later submission send it without
        // outer spaces; text of only spaces becomes empty and is rejected below.
        et_feedback.setText(et_feedback.getEditableText().toString().trim());
        if (et_feedback.getEditableText().toString().trim().isEmpty()) {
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

        // The progress dialog is dismissed on each path that follows: in the reply handler, in its
        // catch, and in the catch for building the request.
        showProgressDialog();

        try {
            JSONObject postData = new JSONObject();
            postData.put("studentCode", studentCode);
            postData.put("content", et_feedback.getEditableText().toString());

            new HttpTask(this, "https://api.example:8443/api/customer/notify.php?action=saveFeedback", postData, true,
                    new Handler(msg -> {
                        try {
                            // A reply that is not valid JSON or lacks "error" throws, and the
                            // catch closes the progress dialog and shows the error dialog.
                            JSONObject jsonObj = new JSONObject(msg.getData().getString("data"));
                            dismissProgressDialog();

                            // Zero means saved: toast and finish return to the previous screen;
                            // otherwise the screen stays open with the text kept for another try.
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
            // The request body could not be built, so nothing was sent; this undoes the progress
            // dialog and reports the failure.
            dismissProgressDialog();
            showErrorDialog();
            e.printStackTrace();
        }
    }

    /**
     * Generic failure dialog; the empty neutral-button listener lets the button just close it, and
     * a tap outside closes it as well.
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
            // The action bar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu without adding any items.
        return true;
    }
}
