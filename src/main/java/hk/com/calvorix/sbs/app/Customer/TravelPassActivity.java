/*
 * Loads a student's travel pass once, when the screen is created, and shows the student's code,
 * name and class next to a QR image. The request posts the student code with the session through
 * HttpTask. The Handler callback, on the main thread, fills the views from the reply's travelPass
 * object.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the e-travel pass of the student passed as "studentCode", with a QR code of the pass's
 * qrcode object drawn as ParentsPickupCardActivity draws the pickup pass.
 */
public class TravelPassActivity extends BaseActivity {

    private String studentCode;
    private TextView tv_studentCode;
    private TextView tv_studentName;
    private TextView tv_classNo;
    private ImageView iv_qrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_pass);

        studentCode = getIntent().getStringExtra("studentCode");

        tv_studentCode = findViewById(R.id.tv_studentCode);
        tv_studentName = findViewById(R.id.tv_studentName);
        tv_classNo = findViewById(R.id.tv_classNo);
        iv_qrcode = findViewById(R.id.iv_qrcode);

        // Called only from onCreate, so the pass is not fetched again when the screen returns to
        // the front.
        loadTravelPass();
    }

    private void loadTravelPass() {
        try {
            JSONObject json = new JSONObject();
            json.put("studentCode", studentCode);
            new HttpTask(this, "https://schoolbus.example:8443/api/customer/student.php?action=getETravelPass", json, true, new Handler(msg -> {
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    JSONObject travelPass = data.getJSONObject("travelPass");
                    tv_studentCode.setText(travelPass.getString("studentCode"));
                    tv_studentName.setText(travelPass.getString("studentName"));
                    // The class number comes from "studentClassNo", not "classNo".
                    tv_classNo.setText(travelPass.getString("studentClassNo"));
                    // The QR encodes the whole nested qrcode object as JSON text. If that object
                    // is missing, the three text views set above keep their new values and the
                    // image is not set.
                    iv_qrcode.setImageBitmap(ParentsPickupCardActivity.createQrCode(travelPass.getJSONObject("qrcode").toString()));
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
