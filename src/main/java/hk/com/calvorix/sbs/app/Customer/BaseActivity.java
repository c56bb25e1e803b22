/*
 * Serves as the common parent for the app's screens. Before the activity gets its context, it
 * applies the locale chosen by MainApplication, and it titles the screen from its manifest label.
 * It wires the toolbar and navigation drawer whenever a layout resource is set. Drawer items open
 * the privacy policy or profile screen, or log out; logout unregisters push notifications in the
 * background, wipes the stored login data and restarts at LoginActivity. A blocking progress
 * dialog is kept in a shared field so subclasses can show and dismiss it around long work.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The three view fields are null whenever the current layout lacks the matching id; each
     * setContentView(int) call finds them again.
     */
    @Nullable
    protected MaterialToolbar toolbar;

    @Nullable
    protected NavigationView navigationView;

    @Nullable
    protected DrawerLayout drawerLayout;

    /**
     * Holds only the most recently created dialog, because showProgressDialog overwrites it on
     * each call.
     */
    protected Dialog progressDialog;

    @Override
    protected void attachBaseContext(Context context) {
        // A cast that throws ClassCastException unless the application object is a
        // MainApplication.
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        Locale locale = mainApplication.getLocale();
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        // From API 24 the locale goes through a LocaleList and a new configuration context, which
        // also replaces the process-wide default list; older versions update the shared Resources
        // in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = ApiHelper.createLocaleList(new Locale[]{locale});
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        // Runs after the locale is applied, so the activity's resources resolve strings in that
        // locale.
        super.attachBaseContext(new ContextWrapper(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Looks up this activity's own manifest entry; a labelRes of 0 means no label was
            // declared, so the title stays as it is, as it also does when the lookup throws.
            ActivityInfo ai = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);

            // Check if this activity has label defined
            if (ai.labelRes != 0) {
                setTitle(ai.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this layout-id overload triggers toolbar and drawer setup; setContentView(View) is
        // not overridden.
        super.setContentView(layoutResID);
        setupToolbarAndDrawer();
    }

    protected void setupToolbarAndDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Drawer mode needs both views; the toggle turns the toolbar's navigation icon into a
        // drawer button, and syncState matches that icon to the drawer's current state.
        if (this.drawerLayout != null && this.navigationView != null) {
            this.navigationView.setNavigationItemSelectedListener(this);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            this.drawerLayout.addDrawerListener(toggle);
            toggle.syncState();
        } else if (getSupportParentActivityIntent() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener((v) -> {
                getOnBackPressedDispatcher().onBackPressed();
            });
        }

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The listener is registered only in drawer mode, so drawerLayout is non-null when
        // closeDrawer runs below.
        int id = item.getItemId();
        if (id == R.id.btn_privacyPolicy) {
            Intent myIntent = new Intent(BaseActivity.this, PrivacyPolicyActivity.class);
            startActivity(myIntent);
        } else if (id == R.id.btn_logout) {
            logout();
        } else if (id == R.id.action_account) {
            Intent myIntent = new Intent(BaseActivity.this, ProfileActivity.class);
            startActivity(myIntent);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only the next back press reaches the default handling.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void logout() {
        SharedPreferences sharedPref = BaseActivity.this.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
        // Read before the preferences are cleared below, because the token callback runs later; an
        // absent token yields an empty string.
        String sessionToken = sharedPref.getString("sessionToken", "");

        // Asynchronous: if fetching the push token fails, no unregister work is queued, but the
        // local logout still proceeds.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                final Intent intent = new Intent(this, PushNotificationRegistrationIntentService.class);
                String token = task.getResult();
                intent.putExtra("token", token);
                intent.putExtra("unregister", true);
                intent.putExtra("sessionToken", sessionToken);
                PushNotificationRegistrationIntentService.enqueueWork(this, intent);
            }
        });

        sharedPref = getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        // commit writes synchronously, so the cleared login data is stored before LoginActivity
        // starts.
        editor.commit();
        final Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot
        // return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void showProgressDialog() {
        View progressDialogView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        CircularProgressIndicator circularProgressIndicator = progressDialogView.findViewById(R.id.progress_circular);
        circularProgressIndicator.setIndeterminate(true);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(progressDialogView);
        // Back presses and outside taps cannot close the dialog; it stays until
        // dismissProgressDialog runs.
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog has been shown yet or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * MaterialDatePicker counts whole days in UTC, so its selection is the instant whose UTC date
     * and time are calendar's local ones. The picked selection is read back in a UTC calendar.
     */
    static long pickerSelection(Calendar calendar) {
        // Example: a calendar in a zone at UTC+8 set to local midnight gains 28,800,000 ms, giving
        // the instant that is midnight UTC on the same calendar day.
        return calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
    }
}
