/*
 * Signs a customer in and moves on to the student list. onClick sends the two language buttons to
 * MainApplication.setLocale and the login button to login. login checks the fields, shows a
 * progress dialog and posts the credentials without a session. On a reply with error 0 the
 * callback replaces the stored login with the returned customerId and sessionToken, hands the
 * Firebase push token to the registration service, opens StudentListActivity and closes itself.
 * Any other reply, or a failure, shows an error dialog.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login page: customer id and password (sent as its SHA-1) to customer.php?action=login. The
 * session is kept in the preferences file named after this class, where SplashActivity looks for
 * it. The language buttons store the choice and restart the app.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_customerId;
    private EditText et_password;
    private Button btn_login;
    private Button btn_english;
    private Button btn_traditionalChinese;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_customerId = findViewById(R.id.et_customerId);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        btn_english = findViewById(R.id.btn_english);
        btn_english.setOnClickListener(this);
        btn_traditionalChinese = findViewById(R.id.btn_traditionalChinese);
        btn_traditionalChinese.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three buttons, so they are told apart by identity.
        if (v == btn_english) {
            ((MainApplication) getApplication()).setLocale("ENGLISH");
        } else if (v == btn_traditionalChinese) {
            ((MainApplication) getApplication()).setLocale("TRADITIONAL_CHINESE");
        } else if (v == btn_login) {
            login();
        }
    }

    private void login() {
        // Only the id is trimmed: " C001 " is sent as "C001", while spaces in the password count.
        String customerId = et_customerId.getEditableText().toString().trim();
        String password = et_password.getEditableText().toString();
        // The id is checked first, so with both fields empty only the id prompt appears.
        if (customerId.isEmpty()) {
            showErrorDialog(getString(R.string.please_input) + " " + getString(R.string.customer_id));
            return;
        }
        if (password.isEmpty()) {
            showErrorDialog(getString(R.string.please_input) + " " + getString(R.string.password));
            return;
        }

        showProgressDialog();
        try {
            JSONObject params = new JSONObject();
            params.put("customerId", customerId);
            params.put("password", MainApplication.sha1(password));
            // No session is sent, because none exists before login succeeds. The Handler is made
            // on the main thread, so the callback may touch dialogs and views.
            new HttpTask(this, "https://api.schoolbus.example:8443/api/customer/customer.php?action=login", params, false, new Handler(msg -> {
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    dismissProgressDialog();
                    if (data.getInt("error") == 0) {
                        // clear drops values left by any earlier customer. commit writes
                        // synchronously, so requests from the next screen already read the new
                        // sessionToken.
                        SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                        editor.clear();
                        editor.putString("customerId", data.getString("customerId"));
                        editor.putString("sessionToken", data.getString("sessionToken"));
                        editor.commit();
                        String sessionToken = data.getString("sessionToken");
                        // The token is fetched in the background and navigation does not wait for
                        // it; if the fetch fails, no registration is queued but login still goes
                        // on.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                Intent intent = new Intent(LoginActivity.this, PushNotificationRegistrationIntentService.class);
                                intent.putExtra("token", task.getResult());
                                intent.putExtra("sessionToken", sessionToken);
                                PushNotificationRegistrationIntentService.enqueueWork(LoginActivity.this, intent);
                            }
                        });
                        Intent intent = new Intent(this, StudentListActivity.class);
                        // finish afterwards keeps this screen out of the back stack, so Back from
                        // the list does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        showErrorDialog(getString(R.string.login_failed));
                    }
                    return true;
                } catch (Exception e) {
                    // Reached on a missing body or missing keys; the progress dialog is still open
                    // here, so it is dismissed before the error shows.
                    e.printStackTrace();
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again));
                    return false;
                }
            })).execute();
        } catch (JSONException e) {
            // The progress dialog was already shown, so it is closed on this path as well.
            e.printStackTrace();
            dismissProgressDialog();
        }
    }

    /**
     * The neutral button's empty listener only closes the dialog, and a touch outside closes it
     * too.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
