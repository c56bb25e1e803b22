package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;

/**
 * Shows the privacy policy text; the up arrow returns to the screen that opened it.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
