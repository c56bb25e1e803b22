/*
 * Checks HttpTask through Replies.post and by calling it directly. The login action answers error
 * 0 with a session only for the right password hash. The stored session goes out as a bearer token
 * only when the last argument is true. A request that cannot connect still delivers a message to
 * the handler, just without a "data" entry.
 */
package hk.com.calvorix.sbs.app.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    /**
     * Base of the customer actions; each test appends the action name.
     */
    private static final String CUSTOMER = "https://api.schoolbus.example:8443/api/customer/customer.php?action=";

    @Test
    public void replyReachesTheHandlerUnderData() throws Exception {
        // The password is sent as MainApplication.sha1 of the plain text, so a wrong plain
        // password yields a different hash and a non-zero error.
        JSONObject right = Replies.post(CUSTOMER + "login",
                new JSONObject().put("customerId", "C001").put("password", MainApplication.sha1("password1")), false);
        assertEquals(0, right.getInt("error"));
        assertFalse(right.getString("sessionToken").isEmpty());

        JSONObject wrong = Replies.post(CUSTOMER + "login",
                new JSONObject().put("customerId", "C001").put("password", MainApplication.sha1("nope")), false);
        assertNotEquals(0, wrong.getInt("error"));
    }

    @Test
    public void sessionIsSentAsBearerOnlyWhenAsked() throws Exception {
        Replies.login("C002", "password2");
        // The same call with the flag true then false: only the first carries the session, and the
        // second gets 401 in the reply's error field.
        assertEquals("C002", Replies.post(CUSTOMER + "get", new JSONObject(), true)
                .getJSONObject("customer").getString("customerId"));
        assertEquals(401, Replies.post(CUSTOMER + "get", new JSONObject(), false).getInt("error"));
    }

    @Test
    public void failedRequestStillReachesTheHandlerWithoutData() {
        // One-slot array through which the handler lambda hands the message's bundle back to the
        // test.
        Bundle[] got = new Bundle[1];
        new HttpTask(RuntimeEnvironment.getApplication(), "https://api.example:1/api/customer/app.php?action=launch",
                new JSONObject(), false, new Handler(Looper.getMainLooper(), msg -> {
                    got[0] = msg.getData();
                    return true;
                })).execute();
        Replies.waitUntil(() -> got[0] != null);
        // The failure still reaches the handler, and only the "data" key is absent.
        assertTrue(!got[0].containsKey("data"));
    }
}
