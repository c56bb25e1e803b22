package hk.com.calvorix.sbs.app.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/**
 * Waits for the backend stand-in's replies: HttpTask answers on a real thread, and its handler
 * runs when the main looper is idled.
 */
final class Replies {
    private Replies() {
    }

    /** Idles the main looper until condition holds, failing after 15 seconds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("no reply in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets replies to requests already sent arrive and be handled. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts params through the app's HttpTask and returns the parsed reply. */
    static JSONObject post(String url, JSONObject params, boolean withSession) {
        Context context = RuntimeEnvironment.getApplication();
        String[] reply = new String[1];
        boolean[] done = new boolean[1];
        new HttpTask(context, url, params, withSession, new Handler(Looper.getMainLooper(), msg -> {
            reply[0] = msg.getData().getString("data");
            done[0] = true;
            return true;
        })).execute();
        waitUntil(() -> done[0]);
        try {
            return new JSONObject(reply[0]);
        } catch (Exception e) {
            throw new AssertionError("no reply: " + url, e);
        }
    }

    /** Logs in as the app does and keeps the session in prefs "LoginActivity". */
    static void login(String customerId, String password) throws Exception {
        JSONObject params = new JSONObject().put("customerId", customerId).put("password", MainApplication.sha1(password));
        JSONObject data = post("https://api.schoolbus.example:8443/api/customer/customer.php?action=login", params, false);
        assertEquals(0, data.getInt("error"));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit()
                .putString("customerId", data.getString("customerId"))
                .putString("sessionToken", data.getString("sessionToken")).commit();
    }
}
