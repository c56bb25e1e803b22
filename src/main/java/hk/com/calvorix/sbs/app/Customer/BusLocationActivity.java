/*
 * Fetches one student's current bus position and fills five text views from it. onCreate only
 * reads the student code and binds the views. onResume, which Android also calls right after the
 * first onCreate, starts the request, so the screen refreshes each time it comes back to the
 * front. The reply arrives through a Handler callback on the main thread, so it may write to the
 * views directly.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows where the bus of the student passed as "studentCode" is, as the server reports it. The
 * position is asked for again on every resume.
 */
public class BusLocationActivity extends BaseActivity {

    /**
     * Null if the intent carried no "studentCode"; JSONObject.put with a null value then leaves
     * the key out of the request.
     */
    private String studentCode;
    private TextView tv_studentCode;
    private TextView tv_studentName;
    private TextView tv_vehicleNo;
    private TextView tv_location;
    private TextView tv_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_location);

        studentCode = getIntent().getStringExtra("studentCode");

        tv_studentCode = findViewById(R.id.tv_studentCode);
        tv_studentName = findViewById(R.id.tv_studentName);
        tv_vehicleNo = findViewById(R.id.tv_vehicleNo);
        tv_location = findViewById(R.id.tv_location);
        tv_time = findViewById(R.id.tv_time);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadBusLocation();
    }

    private void loadBusLocation() {
        try {
            JSONObject json = new JSONObject();
            json.put("studentCode", studentCode);
            new HttpTask(this, "https://schoolbus.example:8443/api/customer/student.php?action=getBusLocation", json, true, new Handler(msg -> {
                try {
                    // A failed request leaves "data" out of the message, so parsing fails here and
                    // the catch leaves the views as they were.
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    JSONObject busLocation = data.getJSONObject("busLocation");
                    tv_studentCode.setText(busLocation.getString("studentCode"));
                    tv_studentName.setText(busLocation.getString("studentName"));
                    tv_vehicleNo.setText(busLocation.getString("vehicleNo"));
                    tv_location.setText(busLocation.getString("location"));
                    tv_time.setText(busLocation.getString("time"));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            })).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
