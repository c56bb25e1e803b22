package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts params as JSON to url on a background thread. The reply body reaches the handler, on the
 * handler's own thread, as a Message whose data holds it under "data". A failed request still
 * sends the handler a message, without "data", so the caller's error path runs.
 */
public class HttpTask {
    private final Context context;
    private final String url;
    private final JSONObject params;
    private final boolean withSession;
    private final Handler handler;

    /**
     * With withSession the stored sessionToken of prefs "LoginActivity" is sent as a Bearer
     * Authorization header.
     */
    public HttpTask(Context context, String url, JSONObject params, boolean withSession, Handler handler) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.withSession = withSession;
        this.handler = handler;
    }

    public void execute() {
        String sessionToken = withSession ?
                context.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).getString("sessionToken", "") : "";
        new Thread(() -> {
            Message msg = handler.obtainMessage();
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setUseCaches(false);
                if (!sessionToken.isEmpty())
                    urlConnection.addRequestProperty("Authorization", "Bearer " + sessionToken);

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                writer.write(params.toString());
                writer.close();

                // An HTTP error status makes getInputStream throw, which sends no "data".
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();

                Bundle data = new Bundle();
                data.putString("data", sb.toString());
                msg.setData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendMessage(msg);
        }).start();
    }
}
