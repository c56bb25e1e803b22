/*
 * Sets up app-wide services when the process starts and keeps the language choice. On Android O
 * and later it creates the default notification channel at startup. It also holds the server base
 * URL that the request screens build on, and a SHA-1 hex helper. setLocale stores a language code
 * in the "MainActivity" preferences and then restarts the process. getLocale reads that same key
 * back and maps it to a Locale.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MainApplication extends Application {

	/*************************************************************************************
	 * Server Url
	 *************************************************************************************/
	public static final String serverUrl = "https://api.service.example:8443";

	@Override
	public void onCreate() {
		super.onCreate();

		// Create notification channel for Android Oreo or above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channel for Default
			String channelDefaultId = getString(R.string.notification_channel_default_id);
			CharSequence channelDefaultName = getString(R.string.notification_channel_default_name);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			// Creating a channel again with the same id does not add a second one, so running this
			// on every launch is fine. The id must match the one the notification builders pass.
			notificationManager.createNotificationChannel(new NotificationChannel(channelDefaultId, channelDefaultName, NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * Returns the digest as lowercase hex, two characters per byte, so SHA-1's 20 bytes give 40
	 * characters. It returns null if the algorithm cannot be found.
	 */
	public static String sha1(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			byte[] bytes = digest.digest(key.getBytes());
			StringBuffer hexString = new StringBuffer();
			for (byte aByte : bytes) {
				// Adding 0x100 forces three hex digits, and dropping the first keeps a leading
				// zero. For example, byte 10 gives 266, which is "10a" and becomes "0a". Byte -1
				// masks to 255, which gives 511, which is "1ff" and becomes "ff".
				String hex = Integer.toString((0xFF & aByte) + 0x100, 16).substring(1);
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setLocale(String language_region){
		SharedPreferences sPrefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// Put the LOCALE into SharedPreference
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putString("LOCALE", language_region);
		// commit rather than apply writes the value before returning, so it is on disk before
		// restart() calls System.exit.
		editor.commit();

		restart();
	}

	public Locale getLocale() {
		// Get the LOCALE from SharedPreference
		SharedPreferences sPrefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// An empty or unknown value goes to the default branch, which follows the system language.
		String locale = sPrefs.getString("LOCALE", "");

		Locale myLocale;
		switch (locale){
			case "ENGLISH":
				myLocale = new Locale("en");
				break;
			case "TRADITIONAL_CHINESE":
				myLocale = new Locale("zh", "HK");
				break;
			default:
				Locale defaultLocale = Locale.getDefault();
				if (defaultLocale.getLanguage().equals("zh")) {
					// Any Chinese system locale maps to Hong Kong Chinese. One with a script, such
					// as zh-Hans-CN, becomes zh-Hant-HK. One without a script, such as zh-TW,
					// becomes zh-HK.
					if (!defaultLocale.getScript().isEmpty()) {
						myLocale = new Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("HK").build();
					} else {
						myLocale = new Locale("zh", "HK");
					}
				} else {
					myLocale = new Locale("en");
				}
				break;
		}

		return myLocale;
	}

	/** Restart the application */
	private void restart() {
		Intent intent = new Intent(this, SplashActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending restart that has the same fixed request
		// code.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 8888, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// An RTC alarm 100 ms ahead fires after the process has exited and starts SplashActivity
		// in a new process.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

		// EXIT APPLICATION
		System.exit(0);
	}
}
