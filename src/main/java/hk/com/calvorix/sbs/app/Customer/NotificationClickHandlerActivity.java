/*
 * Routes a tapped push notification and then closes without showing anything. If no customerId is
 * stored, it opens LoginActivity. Otherwise, for the PUSH_NOTIFICATION action with one of the four
 * GET_ON/GET_OFF types, it opens StudentListActivity and passes the "id" extra as studentCode.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotificationClickHandlerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sPrefs = super.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
        String customerId = sPrefs.getString("customerId", "");

        if (customerId.isEmpty()) {
            // Go to Login page
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            if (getIntent().getAction() != null && getIntent().getAction().equals("PUSH_NOTIFICATION")) {
                // Any other type, or any other action, falls through and opens nothing.
                if (getIntent().getStringExtra("type").equals("GET_ON")
                        || getIntent().getStringExtra("type").equals("GET_ON_CANCEL")
                        || getIntent().getStringExtra("type").equals("GET_OFF")
                        || getIntent().getStringExtra("type").equals("GET_OFF_CANCEL")) {
                    Intent intent = new Intent(this, StudentListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("studentCode", getIntent().getStringExtra("id"));
                    startActivity(intent);
                }
            }
        }

        // The activity finishes on every branch, so it never stays in the back stack.
        finish();
    }
}
