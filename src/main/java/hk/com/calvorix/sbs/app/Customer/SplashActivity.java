/*
 * Decides which screen the app opens on after a splash delay. onCreate checks connectivity,
 * looping through a retry dialog until a network is found, then asks the server about this app
 * version. The reply can show a message, an optional or forced update prompt, or go straight to
 * push token registration and then a stored-session login. Each path that carries on ends in
 * autoLogin, which picks the login or student list screen by storing an intent in launchApp. A
 * runnable started in onResume fires after three seconds and then every second until launchApp is
 * set, so the next screen opens only when both the delay and the checks are done.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Runs the launch runnable on the main thread; created in onCreate, before onResume posts to
     * it.
     */
    private Handler launchAppHandler;
    /**
     * Next screen to open; null until goToLoginPage or goToMainPage sets it, and the runnable
     * polls it.
     */
    private Intent launchApp;
    /**
     * Opens launchApp and closes the splash once it is set; otherwise it re-posts itself one
     * second later, so a slow server reply only delays the switch rather than losing it.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (launchApp != null) {
                startActivity(launchApp);
                finish();
            } else {
                launchAppHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //After 3 seconds, go to next page
        launchAppHandler = new Handler();
        // Reset so the runnable waits for the checks below to pick a destination.
        launchApp = null;

        //Check app version
        if (!checkInternetConnection()) {
            askToCheckInternetConnectionAgain();
        } else {
            checkAppVersion();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // First check comes at three seconds; it is posted on each resume, so returning to the
        // screen restarts the wait.
        launchAppHandler.postDelayed(runnable, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback stops the polling while paused, so no screen opens from the
        // background; onResume starts it again.
        launchAppHandler.removeCallbacks(runnable);
    }

    /**
     * Only records the intent; the runnable starts it and then finishes the splash.
     */
    private void goToLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchApp = intent;
    }

    private void goToMainPage() {
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchApp = intent;
    }

    /**
     * A network that is still connecting counts as available; no active network gives false.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so the user must choose Retry
     * or Exit; each failed retry shows a fresh dialog of the same kind.
     */
    private void askToCheckInternetConnectionAgain() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.network_connection);
        builder.setMessage(getString(R.string.unable_connect_to_network));
        builder.setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
            if (!checkInternetConnection()) {
                askToCheckInternetConnectionAgain();
            } else {
                checkAppVersion();
            }
        });
        builder.setNegativeButton(getString(R.string.exit), (dialogInterface, i) -> finish());
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends type "A" and the installed versionCode; any exception while building or sending the
     * request skips the version check and carries on with registerPushNotification.
     */
    private void checkAppVersion() {
        try {
            JSONObject params = new JSONObject();
            params.put("type", "A");
            params.put("versionCode", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            HttpTask httpTask = new HttpTask(SplashActivity.this, "https://api.schoolbus.example:8443/api/customer/app.php?action=launch", params, false, new Handler(msg -> {
                try {
                    JSONObject data = new JSONObject(msg.getData().getString("data"));
                    // optInt and optString give 0 and an empty string for missing keys, so a reply
                    // with no mode and no message ends in registerPushNotification.
                    int mode = data.optInt("mode");
                    String title = data.optString("title"); // app mode title
                    String message = data.optString("message"); // app mode message

                    // Mode -1 exits only when a message is present; for example, mode -1 with an
                    // empty message fails this test and the -2 and -3 tests, and so goes on like a
                    // normal launch.
                    if (mode == -1 && !message.isEmpty()) {
                        showLaunchMessage(title, message, true); // show message, then exit
                    } else if (mode == -2) {
                        showUpdatePrompt(title, message, false); // show update available prompt
                    } else if (mode == -3) {
                        showUpdatePrompt(title, message, true); // show forced update prompt
                    } else if (!message.isEmpty()) {
                        showLaunchMessage(title, message, false); // show message, then continue
                    } else {
                        registerPushNotification();
                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    registerPushNotification();
                    return false;
                }
            }));
            httpTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            registerPushNotification();
        }
    }

    /**
     * The token request finishes asynchronously; autoLogin is called at once without waiting, so
     * registration and login run side by side.
     */
    private void registerPushNotification() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();

                // This registration carries only the token; autoLogin sends it again with the
                // session token after a successful login.
                Intent intent = new Intent(SplashActivity.this, PushNotificationRegistrationIntentService.class);
                intent.putExtra("token", token);
                PushNotificationRegistrationIntentService.enqueueWork(SplashActivity.this, intent);
            }
        });
        autoLogin();
    }

    private void autoLogin() {
        // Credentials live in the preferences file named after LoginActivity, which this method
        // both reads and rewrites.
        SharedPreferences preferences = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String customerId = preferences.getString("customerId", "");
        String sessionToken = preferences.getString("sessionToken", "");
        // Both values must be non-empty; otherwise no request is made and the login screen is
        // chosen.
        if (!customerId.isEmpty() && !sessionToken.isEmpty()) {
            try {
                JSONObject params = new JSONObject();
                params.put("customerId", customerId);
                params.put("sessionToken", sessionToken);
                HttpTask httpTask = new HttpTask(this, "https://api.schoolbus.example:8443/api/customer/customer.php?action=login", params, false, new Handler(msg -> {
                    try {
                        JSONObject data = new JSONObject(msg.getData().getString("data"));
                        // getInt throws when "error" is missing, and the catch below turns that
                        // into the login screen.
                        int error = data.getInt("error");
                        if (error == 0) {
                            // The file is cleared before the server's customerId and sessionToken
                            // are written, so the returned session replaces the stored one; commit
                            // writes synchronously before the next screen is picked.
                            SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                            editor.clear();
                            editor.putString("customerId", data.getString("customerId"));
                            editor.putString("sessionToken", data.getString("sessionToken"));
                            editor.commit();
                            String newSessionToken = data.getString("sessionToken");
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    String token = task.getResult();

                                    Intent intent = new Intent(SplashActivity.this, PushNotificationRegistrationIntentService.class);
                                    intent.putExtra("token", token);
                                    intent.putExtra("sessionToken", newSessionToken);
                                    PushNotificationRegistrationIntentService.enqueueWork(SplashActivity.this, intent);
                                }
                            });
                            goToMainPage();
                        } else {
                            // Any non-zero error wipes the stored credentials, so the next launch
                            // goes straight to the login screen without a request.
                            SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                            editor.clear();
                            editor.commit();
                            goToLoginPage();
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        goToLoginPage();
                        return false;
                    }
                }));
                httpTask.execute();
            } catch (JSONException e) {
                e.printStackTrace();
                goToLoginPage();
            }
        } else {
            goToLoginPage();
        }
    }

    /**
     * Title, message and buttons are set on the created dialog, not on the builder. forceUpdate
     * changes only the default message and the negative button: Exit closes the splash, while
     * Ignore carries on with registerPushNotification.
     */
    private void showUpdatePrompt(String title, String message, boolean forceUpdate) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        AlertDialog dialog = builder.create();
        // The store app scheme is tried first; the second string is the web store page, used when
        // no app can handle that scheme.
        String marketUri = "market://details?id=" + getPackageName();
        final String marketUri2 = "http://play.google.com/store/apps/details?id=" + getPackageName();

        if (title.isEmpty()) {
            dialog.setTitle(R.string.app_update);
        } else {
            dialog.setTitle(title);
        }

        // The server message is set first and is replaced below only when it is empty.
        dialog.setMessage(message);

        if (forceUpdate) {
            if (message.isEmpty()) {
                dialog.setMessage(getString(R.string.app_update_force));
            }

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit), (dialogInterface, i) -> finish());
        } else {
            if (message.isEmpty()) {
                dialog.setMessage(getString(R.string.app_update_available));
            }

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.app_update_ignore), (dialogInterface, i) -> registerPushNotification());
        }


        // Both branches finish the splash after opening the store, so the launch never continues
        // past this button.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.app_update_check), (dialogInterface, i) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketUri));
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketUri2));
                startActivity(intent);
                finish();
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * isExit picks the single neutral button: Exit closes the splash, and Confirm goes on to
     * registerPushNotification. An empty title falls back to the app name.
     */
    private void showLaunchMessage(String title, String message, boolean isExit) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        AlertDialog dialog = builder.create();
        if (title.isEmpty()) {
            dialog.setTitle(R.string.app_name);
        } else {
            dialog.setTitle(title);
        }

        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (isExit) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.exit), (dialogInterface, i) -> finish());
        } else {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.confirm), (dialogInterface, i) -> registerPushNotification());
        }

        dialog.show();
    }
}
