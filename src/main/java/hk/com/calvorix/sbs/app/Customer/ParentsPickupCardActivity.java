/*
 * Shows a student's electronic pickup pass: a photo loaded once, plus pass details and a QR code
 * that are fetched again every 30 seconds while the screen is in front. onCreate requests the
 * photo; onResume posts the runnable at once, and each reply queues the next run through
 * queueRefresh. onPause removes any queued run, so refreshing happens only between onResume and
 * onPause. refreshHandler and runnable are shared by the lifecycle methods and the reply handler,
 * and all of them run on the main thread.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentsPickupCardActivity extends BaseActivity {

    private String studentCode;
    private TextView tv_studentCode;
    private TextView tv_studentName;
    private TextView tv_classNo;
    private TextView tv_dropoff;
    private ImageView iv_photo;
    private ImageView iv_qrcode;
    private TextView tv_date;
    private TextView tv_time;
    /**
     * Created on the main thread, so the runnable and all delayed posts run there and may update
     * views directly.
     */
    private Handler refreshHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parents_pickup_card);

        studentCode = getIntent().getStringExtra("studentCode");

        tv_studentCode = findViewById(R.id.tv_studentCode);
        tv_studentName = findViewById(R.id.tv_studentName);
        tv_classNo = findViewById(R.id.tv_classNo);
        tv_dropoff = findViewById(R.id.tv_dropoff);
        iv_photo = findViewById(R.id.iv_photo);
        iv_qrcode = findViewById(R.id.iv_qrcode);
        tv_date = findViewById(R.id.tv_date);
        tv_time = findViewById(R.id.tv_time);

        refreshHandler = new Handler();

        try {
            JSONObject json = new JSONObject();
            json.put("studentCode", studentCode);
            // The photo is requested once per creation; if the reply fails to parse or decode, the
            // image view keeps whatever it showed and no retry follows.
            HttpTask requestTask = new HttpTask(this, "https://schoolbus.example:8443/api/customer/student.php?action=getPhoto", json, true, new Handler(msg -> {
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    // The reply must have a "photo" object holding a Base64 string under "base64".
                    String base64 = data.getJSONObject("photo").getString("base64");
                    byte[] decodedByte = Base64.decode(base64, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not an image, and
                    // setImageBitmap(null) then shows no photo.
                    Bitmap photo = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                    iv_photo.setImageBitmap(photo);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }));
            requestTask.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Fetches the pickup pass and reschedules itself every 30 seconds
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {

            try {
                JSONObject json = new JSONObject();
                json.put("studentCode", studentCode);
                // ParentsPickupCardActivity.this is needed because inside the anonymous Runnable,
                // this is the Runnable.
                HttpTask requestTask = new HttpTask(ParentsPickupCardActivity.this, "https://schoolbus.example:8443/api/customer/student.php?action=getEPickupPass", json, true, new Handler(msg -> {
                    try {
                        JSONObject data = new JSONObject(msg.getData().getString("data"));
                        JSONObject pickupPass = data.getJSONObject("pickupPass");
                        tv_studentCode.setText(pickupPass.getString("studentCode"));
                        tv_studentName.setText(pickupPass.getString("studentName"));
                        tv_classNo.setText(pickupPass.getString("studentClassNo"));
                        tv_dropoff.setText(pickupPass.getString("dropoff"));
                        JSONObject qrcode = pickupPass.getJSONObject("qrcode");
                        // Without a pickupPassId the image is cleared, so an old QR code never
                        // stays on screen.
                        if (qrcode.has("pickupPassId")) {
                            // The whole qrcode object, including its time, is encoded.
                            iv_qrcode.setImageBitmap(createQrCode(qrcode.toString()));
                        } else {
                            iv_qrcode.setImageBitmap(null);
                        }
                        // The time value is split at its first space, for a value "A B" the date
                        // shows A and the time shows B; with no space, indexOf gives -1, substring
                        // throws, and the catch still queues the next refresh.
                        tv_date.setText(qrcode.getString("time").substring(0, qrcode.getString("time").indexOf(" ")));
                        tv_time.setText(qrcode.getString("time").substring(qrcode.getString("time").indexOf(" ") + 1));
                        // The next refresh is queued only after a reply, so requests do not
                        // overlap. Every path, including failures, queues one while the screen is
                        // in front.
                        queueRefresh();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        queueRefresh();
                        return false;
                    }
                }));
                requestTask.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                // Building the request failed, so the next attempt is posted 30 seconds later.
                refreshHandler.postDelayed(runnable, 30000);
            }
        }
    };

    /**
     * Queues the next refresh in 30 seconds, replacing one already queued. A reply that arrives
     * after onPause queues nothing; onResume starts the refresh again.
     */
    private void queueRefresh() {
        // A state of RESUMED or higher holds only between onResume and onPause.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Removing first means at most one run is ever queued, even when onResume's post and a
            // late reply both try to queue one.
            refreshHandler.removeCallbacks(runnable);
            refreshHandler.postDelayed(runnable, 30000);
        }
    }

    /**
     * Draws text as a 350 x 350 QR code. The text is encoded as UTF-8, and a margin of 0 lets the
     * code fill the whole area.
     */
    static Bitmap createQrCode(String text) throws WriterException {
        Map<EncodeHintType, Object> hintMap = new HashMap<EncodeHintType, Object>();
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.MARGIN, 0);
        QRCodeWriter qrWriter = new QRCodeWriter();
        int qrcodeSize = 350;
        // The writer scales the code to at least the requested size, so the bitmap size is read
        // back from the matrix rather than assumed to be 350.
        BitMatrix bitMatrix = qrWriter.encode(text, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, hintMap);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        // RGB_565 is enough for pure black and white, and it uses half the memory of ARGB_8888.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting with no delay fetches a fresh pass each time the screen returns to the front;
        // onPause already removed any older queued run, so none run twice.
        refreshHandler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A request already sent still completes and updates the views, but its reply queues no
        // further run.
        refreshHandler.removeCallbacks(runnable);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything still lets the Up button reach
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
