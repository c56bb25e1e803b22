/*
 * Robolectric checks on the app as a whole. The default notification channel must exist once the
 * application has started, with the name from resources and default importance. Every activity in
 * the manifest must get through setup when opened with a student's extras.
 */
package hk.com.calvorix.sbs.app.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesTheDefaultNotificationChannel() {
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(context.getString(R.string.notification_channel_default_id));
        assertNotNull(channel);
        assertEquals(context.getString(R.string.notification_channel_default_name), channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }

    @Test
    public void everyDeclaredActivityOpensWithAStudent() throws Exception {
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The activity count is pinned, so adding or removing a screen in the manifest means
        // changing this number.
        assertEquals(20, activities.length);
        for (ActivityInfo info : activities) {
            // Every screen gets the same three extras, whether it reads them or not.
            Intent intent = new Intent().setClassName(context, info.name)
                    .putExtra("studentCode", "S001").putExtra("studentName", "Chan Siu Ming").putExtra("id", "1");
            // setup runs the lifecycle up to visible; an exception from any screen fails the test.
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        }
        Replies.settle();
    }
}
