/*
 * Drives the student list and the screens its cards open, all working against the backend through
 * Replies with C001 logged in. openList, groups and tapStudent turn the expandable list into
 * strings and started intents. scan decodes the QR bitmap with ZXing, and ask fetches the same
 * record in a separate request, so the screen's values can be compared with the server's.
 * Replies.waitUntil idles the main looper until a reply has been handled, and Replies.settle lets
 * replies already in flight land before a test asserts that nothing changed. The pickup card's
 * timed refresh is tested by moving the main looper's clock with idleFor.
 */
package hk.com.calvorix.sbs.app.Customer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StudentListTest {
    /**
     * ask adds the action name to this prefix.
     */
    private static final String STUDENT = "https://schoolbus.example:8443/api/customer/student.php?action=";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logInWithNotificationsAllowed() throws Exception {
        // Runs before every test, so each request is sent with C001's session.
        Replies.login("C001", "password1");
        // Granted so StudentListActivity starts no permission request; getNextStartedActivity then
        // returns only what card taps start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static ExpandableListView openList(Intent intent) {
        ExpandableListView list = Robolectric.buildActivity(StudentListActivity.class, intent).setup().get().findViewById(R.id.listView);
        // The list fills when the reply is handled, so this waits for at least one group.
        Replies.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    /** Each group as its key, its card's label and the student codes on its child cards. */
    private static List<String> groups(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group's view is built fresh with no view to recycle, giving e.g. "TRAVEL_PASS
            // 'Travel Pass' S001" as key, card label and child codes.
            StringBuilder s = new StringBuilder(adapter.getGroup(g) + " '"
                    + text(adapter.getGroupView(g, false, null, list), R.id.tv_text) + "'");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                s.append(' ').append(text(adapter.getChildView(g, c, false, null, list), R.id.tv_studentCode));
            }
            groups.add(s.toString());
        }
        return groups;
    }

    /** Taps the child card of the group with that key and returns the intent it started. */
    private Intent tapStudent(ExpandableListView list, String key, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int g = 0;
        while (!key.equals(adapter.getGroup(g))) g++;
        // Clicks a freshly built child view, so this depends on the card's own click listener and
        // not on the list's child-click callback.
        adapter.getChildView(g, child, false, null, list).performClick();
        // Null when the click started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpens(Class<? extends Activity> screen, String studentCode, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(studentCode, intent.getStringExtra("studentCode"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The app draws the code with no quiet zone, so it is read as a pure barcode. */
    private static JSONObject scan(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies the bitmap as ARGB ints, one per pixel in rows of w, which is the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The code's text is a JSON object, so it is parsed straight into one.
        return new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    /** The scanned qrcode object is the server's: same id, same keys, a time at most a second apart. */
    private static void assertSameQrCode(JSONObject server, JSONObject scanned, String idKey) throws Exception {
        assertEquals(server.getString(idKey), scanned.getString(idKey));
        // Only the id value and the number of keys are compared; other values are not.
        assertEquals(server.length(), scanned.length());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The server's copy comes from a later request, so times may differ, e.g. 12:00:05 against
        // 12:00:06 is 1000 ms apart and passes.
        long apart = format.parse(server.getString("time")).getTime() - format.parse(scanned.getString("time")).getTime();
        // The scanned time is the failure message.
        assertTrue(scanned.getString("time"), Math.abs(apart) <= 1000);
    }

    private static JSONObject ask(String action, String studentCode) throws Exception {
        return Replies.post(STUDENT + action, new JSONObject().put("studentCode", studentCode), true);
    }

    @Test
    public void listGroupsStudentsAndEachCardOpensTheStudentsScreen() {
        ExpandableListView list = openList(null);
        // For C001 the groups appear in this order, and each group lists only the students that
        // have that service.
        assertEquals(List.of("BUS_CURRENT_POSITION 'Bus Current Position' S001 S002 S003",
                "NOTIFY 'Notify' S001 S002 S003", "TRAVEL_PASS 'Travel Pass' S001",
                "PARENTS_PICKUP_CARD 'Parents Pickup Card' S001 S002"), groups(list));

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        adapter.getGroupView(2, false, null, list).performClick();
        assertTrue(list.isGroupExpanded(2));
        adapter.getGroupView(2, true, null, list).performClick();
        assertFalse(list.isGroupExpanded(2));

        assertOpens(BusLocationActivity.class, "S002", tapStudent(list, "BUS_CURRENT_POSITION", 1));
        // Notify cards also pass the student's name, checked below.
        Intent notify = tapStudent(list, "NOTIFY", 2);
        assertOpens(NotifyActivity.class, "S003", notify);
        assertEquals("Chan Siu Wai", notify.getStringExtra("studentName"));
        assertOpens(TravelPassActivity.class, "S001", tapStudent(list, "TRAVEL_PASS", 0));
        assertOpens(ParentsPickupCardActivity.class, "S002", tapStudent(list, "PARENTS_PICKUP_CARD", 1));
    }

    @Test
    public void busLocationShowsTheServersPositionOfTheTappedStudent() throws Exception {
        Intent intent = tapStudent(openList(null), "BUS_CURRENT_POSITION", 1);
        BusLocationActivity bus = Robolectric.buildActivity(BusLocationActivity.class, intent).setup().get();
        // The location is filled only once the reply is handled, so an empty field means the
        // request has not come back yet.
        Replies.waitUntil(() -> !text(bus, R.id.tv_location).isEmpty());
        JSONObject server = ask("getBusLocation", "S002").getJSONObject("busLocation");
        assertEquals(server.getString("studentCode"), text(bus, R.id.tv_studentCode));
        assertEquals(server.getString("studentName"), text(bus, R.id.tv_studentName));
        assertEquals(server.getString("vehicleNo"), text(bus, R.id.tv_vehicleNo));
        assertEquals(server.getString("location"), text(bus, R.id.tv_location));
        // Time is checked only for format because it may differ between the screen's request and
        // the check request.
        assertTrue(text(bus, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void travelPassShowsThePassWithAQrCodeOfItsQrcodeObject() throws Exception {
        Intent intent = tapStudent(openList(null), "TRAVEL_PASS", 0);
        TravelPassActivity pass = Robolectric.buildActivity(TravelPassActivity.class, intent).setup().get();
        ImageView qr = pass.findViewById(R.id.iv_qrcode);
        Replies.waitUntil(() -> qr.getDrawable() != null);
        JSONObject scanned = scan(qr);
        JSONObject server = ask("getETravelPass", "S001").getJSONObject("travelPass");
        assertEquals(server.getString("studentCode"), text(pass, R.id.tv_studentCode));
        assertEquals(server.getString("studentName"), text(pass, R.id.tv_studentName));
        assertEquals(server.getString("studentClassNo"), text(pass, R.id.tv_classNo));
        // The QR code carries the same qrcode object the server returns, with travelPassId as the
        // id.
        assertSameQrCode(server.getJSONObject("qrcode"), scanned, "travelPassId");
    }

    @Test
    public void pickupCardShowsPhotoAndPassRefreshedEvery30sWhileVisible() throws Exception {
        Intent intent = tapStudent(openList(null), "PARENTS_PICKUP_CARD", 1);
        ActivityController<ParentsPickupCardActivity> card = Robolectric.buildActivity(ParentsPickupCardActivity.class, intent).setup();
        ParentsPickupCardActivity pass = card.get();
        ImageView photo = pass.findViewById(R.id.iv_photo), qr = pass.findViewById(R.id.iv_qrcode);
        TextView time = pass.findViewById(R.id.tv_time);
        // The photo and the QR code arrive in separate replies, so both are awaited.
        Replies.waitUntil(() -> photo.getDrawable() != null && qr.getDrawable() != null);
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());

        JSONObject scanned = scan(qr);
        JSONObject server = ask("getEPickupPass", "S002").getJSONObject("pickupPass");
        assertEquals(server.getString("studentCode"), text(pass, R.id.tv_studentCode));
        assertEquals(server.getString("studentName"), text(pass, R.id.tv_studentName));
        assertEquals(server.getString("studentClassNo"), text(pass, R.id.tv_classNo));
        assertEquals(server.getString("dropoff"), text(pass, R.id.tv_dropoff));
        assertSameQrCode(server.getJSONObject("qrcode"), scanned, "pickupPassId");
        // The date and time labels together equal the QR code's time, so they show the pass's own
        // time.
        assertEquals(scanned.getString("time"), text(pass, R.id.tv_date) + " " + time.getText());
        assertTrue(text(pass, R.id.tv_date).matches("\\d{4}-\\d\\d-\\d\\d"));

        // Cleared as a marker, so any refresh shows up as text coming back.
        time.setText("");
        // At 29 seconds no refresh has fired yet; settle lets any stray request land before
        // checking.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        Replies.settle();
        assertEquals("", time.getText().toString());
        // The 30th second fires the refresh, which writes the time again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Replies.waitUntil(() -> time.length() > 0);

        card.pause();
        time.setText("");
        // While paused, two minutes pass with no refresh.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        Replies.settle();
        assertEquals("", time.getText().toString());

        // A reply that arrives after a pause queues no refresh; resuming starts one.
        card.resume();
        // Runs the request that resuming sends, and pause then comes before its reply arrives.
        shadowOf(getMainLooper()).idle();
        card.pause();
        // The late reply still fills the time even though the card is paused.
        Replies.waitUntil(() -> time.length() > 0);
        time.setText("");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        Replies.settle();
        // No further refresh was queued by that reply.
        assertEquals("", time.getText().toString());
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenNotGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(StudentListActivity.class).setup();
        Intent request = shadowOf(app).getNextStartedActivity();
        // A denied permission shows up as the system permission-request activity being started for
        // POST_NOTIFICATIONS only.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(StudentListActivity.class).setup();
        // With the permission granted, creating the list starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void studentCodeExtraOpensBusLocationOnTopOfTheLoadedList() {
        ActivityController<StudentListActivity> screen = Robolectric.buildActivity(StudentListActivity.class,
                new Intent(app, StudentListActivity.class).putExtra("studentCode", "S003")).setup();
        // A studentCode extra opens the bus location as soon as the list is created, before the
        // list has loaded.
        assertOpens(BusLocationActivity.class, "S003", shadowOf(app).getNextStartedActivity());
        // Waits for all four groups so the list behind is loaded.
        Replies.waitUntil(() -> screen.get().expandableListView.getExpandableListAdapter().getGroupCount() == 4);
        // Recreated, as after a rotation, the list stays on top.
        screen.recreate();
        // No second bus location screen is started on recreate, so the extra opens it only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resumingReloadsTheListInPlaceDroppingGroupsThatNoLongerApply() throws Exception {
        ActivityController<StudentListActivity> screen = Robolectric.buildActivity(StudentListActivity.class).setup();
        ExpandableListView list = screen.get().findViewById(R.id.listView);
        Replies.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 4);

        Replies.login("C002", "password2"); // S004 has neither pass
        // Pausing and resuming reloads with the new session into the same view.
        screen.pause().resume();
        Replies.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() != 4);
        // Groups with no students are dropped rather than shown empty.
        assertEquals(List.of("BUS_CURRENT_POSITION 'Bus Current Position' S004", "NOTIFY 'Notify' S004"), groups(list));

        // A reply that cannot be read leaves the list empty, the view told so, and says why.
        app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).edit().putString("sessionToken", "expired").commit();
        screen.pause().resume();
        Replies.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0);
        // A count of 0 on the view shows the adapter's change reached the list, not just the
        // adapter.
        assertEquals(0, list.getCount());
        assertEquals("An error occurred.\nPlease try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void busLocationIsAskedForAgainOnEveryResume() {
        ActivityController<BusLocationActivity> screen = Robolectric.buildActivity(BusLocationActivity.class,
                new Intent(app, BusLocationActivity.class).putExtra("studentCode", "S001")).setup();
        TextView location = screen.get().findViewById(R.id.tv_location);
        Replies.waitUntil(() -> location.length() > 0);
        // Cleared so that new text can only come from a request sent on resume.
        location.setText("");
        screen.pause().resume();
        Replies.waitUntil(() -> location.length() > 0);
        // The new reply gives S001's location again.
        assertEquals("Nathan Road near Jordan MTR", location.getText().toString());
    }

    @Test
    public void pickupCardFetchesThePhotoOnlyOnce() {
        ActivityController<ParentsPickupCardActivity> screen = Robolectric.buildActivity(ParentsPickupCardActivity.class,
                new Intent(app, ParentsPickupCardActivity.class).putExtra("studentCode", "S001")).setup();
        ImageView photo = screen.get().findViewById(R.id.iv_photo);
        TextView time = screen.get().findViewById(R.id.tv_time);
        Replies.waitUntil(() -> photo.getDrawable() != null && time.length() > 0);

        // Both cleared; resuming fetches the pass again and refills the time.
        photo.setImageDrawable(null);
        time.setText("");
        screen.pause().resume();
        Replies.waitUntil(() -> time.length() > 0);
        Replies.settle();
        // After the pass is fetched again and replies have settled, the photo stays empty because
        // it is fetched only once per screen.
        assertNull(photo.getDrawable());
    }
}
