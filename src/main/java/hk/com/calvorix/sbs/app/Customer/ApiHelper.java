/*
 * Wraps the NotificationChannel and LocaleList constructors in static factory methods, so callers
 * such as BaseActivity can build these platform objects in one call.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.app.NotificationChannel;
import android.os.LocaleList;

import java.util.Locale;

public final class ApiHelper {

    public static NotificationChannel createNotificationChannel(String id, CharSequence channelName, int importance) {
        return new NotificationChannel(id, channelName, importance);
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }


}
