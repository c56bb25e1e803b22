package hk.com.calvorix.sbs.app.Customer;

import android.app.NotificationChannel;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wraps classes from newer API levels. Callers must check Build.VERSION.SDK_INT before calling
 * these methods.
 */
public final class ApiHelper {

    public static void initialize() {
    }

    public static void initializeOnce() {
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(id, channelName, importance);
        return channel;
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        LocaleList localeList = new LocaleList(locales);
        return localeList;
    }


}
