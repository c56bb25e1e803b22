/*
 * Registers or unregisters this device's push token with the server on a background thread.
 * enqueueWork queues an intent under JOB_ID; onHandleWork reads the token, an unregister flag and
 * an optional session token, then calls registerOnServer. That method picks the endpoint and
 * action, posts a JSON body with type and token, adds a bearer header when a session exists, and
 * logs a non-zero error code from the reply. Exceptions are printed and dropped, and no retry is
 * made.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PushNotificationRegistrationIntentService  extends JobIntentService {
    /**
     * JobIntentService needs the same job id for every enqueue of a given service class, and all
     * work for this class uses this one.
     */
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        // Queued intents are handled one at a time on a background thread, in onHandleWork.
        enqueueWork(context, PushNotificationRegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            String token = intent.getStringExtra("token");
            boolean unregister = intent.getBooleanExtra("unregister", false);
            String sessionToken = intent.getStringExtra("sessionToken");
            if (sessionToken == null)
                sessionToken = "";
            registerOnServer(token, unregister, sessionToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerOnServer(String token, boolean unregister, String sessionToken) {
        try {
            // Logged-in users register via the customer endpoint, others via the app endpoint
            String baseUrl = "https://schoolbus.example:8443/api/customer/";
            if (!sessionToken.isEmpty())
                baseUrl += "customer.php";
            else
                baseUrl += "app.php";
            // For example, a non-empty session with unregister set gives the customer endpoint
            // with action=unregisterPushNotification, and no session with unregister unset gives
            // the app endpoint with action=registerPushNotification.
            String urlString = unregister ?
                baseUrl + "?action=unregisterPushNotification" :
                baseUrl + "?action=registerPushNotification";

            JSONObject param = new JSONObject();
            param.put("type", "A");
            param.put("token", token);
            HttpURLConnection urlConnection = null;

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);

            // The bearer header goes only with a session, which matches the customer endpoint
            // chosen above.
            if (!sessionToken.isEmpty())
                urlConnection.addRequestProperty("Authorization", "Bearer " + sessionToken);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
            writer.write(param.toString());
            writer.flush();
            writer.close();

            StringBuilder sb = new StringBuilder();
            int httpResult =urlConnection.getResponseCode();
            // HttpURLConnection throws from getInputStream for HTTP status 400 or higher, so such
            // replies end in the catch and are only printed.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // The added newlines do not matter, because JSON parsing ignores whitespace
                // between tokens.
                sb.append(line + "\n");
            }
            reader.close();
            JSONObject json = new JSONObject(sb.toString());
            int error = json.getInt("error");
            // A non-zero error is only logged; the caller is not told and the work is not queued
            // again.
            if (error != 0)
                Log.w("PushRegistration", urlString + " failed with error " + error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
