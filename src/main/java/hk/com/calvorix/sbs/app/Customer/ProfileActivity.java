/*
 * Shows the logged-in customer's login id, loading it again on every onResume. loadProfile sends
 * an empty JSON request, and the reply handler writes customer.customerId into the text view.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_loginId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        tv_loginId = findViewById(R.id.tv_loginId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on each resume rather than once in onCreate shows a fresh value whenever the
        // user comes back to this screen.
        loadProfile();
    }

    private void loadProfile() {
        try {
            JSONObject json = new JSONObject();
            HttpTask requestTask = new HttpTask(this, "https://schoolbus.example:8443/api/customer/customer.php?action=get", json, true, new Handler(msg -> {
                boolean isSuccess = true;
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    JSONObject customer = data.getJSONObject("customer");
                    tv_loginId.setText(customer.getString("customerId"));
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                }

                // False is returned for a reply without customer.customerId, and the text view
                // then keeps its previous value.
                return isSuccess;
            }));
            requestTask.execute();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
