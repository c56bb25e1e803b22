/*
 * Shows one bus-arrangement change for a student and lets the user cancel it. When the screen is
 * created, it fetches the student's mode, switches the layout to the NORMAL or SPECIAL field set,
 * and then fetches the record by id, filling in only the fields for that mode. Cancelling goes
 * through a confirmation dialog and then a server request. A progress dialog covers that request,
 * success closes the screen, and any failure shows an error dialog.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyChangeBusArrangementDetailActivity extends BaseActivity
        implements View.OnClickListener {

    private String studentCode;
	private String studentName;
	private String id;
    private Button btn_cancel;
    /**
     * The position of each route code matches the index of its label in R.array.route_type_item.
     */
    final private ArrayList<String> routeType_v = new ArrayList<>();

	/**
	 * Set by loadMode before getArrangement runs. getArrangement uses it to choose which JSON keys
	 * to read.
	 */
	private BusArrangement.Mode mode;

	private LinearLayout ll_effectiveMode, ll_toSchool, ll_backHome;
	private LinearLayout ll_routeType, ll_arrangement, ll_status, ll_reason, ll_activityName;
	private TextView tv_studentCode, tv_studentName;
	private TextView tv_effectiveMode, tv_effectiveFrom, tv_effectiveTo, tv_toSchool, tv_backHome;
	private TextView tv_routeType, tv_arrangement, tv_status, tv_reason, tv_activityName;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_change_bus_arrangement_detail);
		studentCode = getIntent().getStringExtra("studentCode");
		studentName = getIntent().getStringExtra("studentName");
		id = getIntent().getStringExtra("id");

		tv_studentCode = findViewById(R.id.tv_studentCode);
		tv_studentCode.setText(studentCode);
		tv_studentName = findViewById(R.id.tv_studentName);
		tv_studentName.setText(studentName);

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(NotifyChangeBusArrangementDetailActivity.this);

		ll_effectiveMode = findViewById(R.id.ll_effectiveMode);
		ll_toSchool = findViewById(R.id.ll_toSchool);
		ll_backHome = findViewById(R.id.ll_backHome);
		ll_routeType = findViewById(R.id.ll_routeType);
		ll_arrangement = findViewById(R.id.ll_arrangement);
		ll_status = findViewById(R.id.ll_status);
        ll_reason = findViewById(R.id.ll_reason);
		ll_activityName = findViewById(R.id.ll_activityName);

		tv_effectiveMode = findViewById(R.id.tv_effectiveMode);
		tv_effectiveFrom = findViewById(R.id.tv_effectiveFrom);
		tv_effectiveTo = findViewById(R.id.tv_effectiveTo);
		tv_toSchool = findViewById(R.id.tv_toSchool);
		tv_backHome = findViewById(R.id.tv_backHome);
		tv_routeType = findViewById(R.id.tv_routeType);
		tv_arrangement = findViewById(R.id.tv_arrangement);
		tv_status = findViewById(R.id.tv_status);
        tv_reason = findViewById(R.id.tv_reason);
		tv_activityName = findViewById(R.id.tv_activityName);

        routeType_v.add("P");
        routeType_v.add("U");

		// Runs only in onCreate, so returning to this screen does not fetch the record again.
		loadMode();
    }

	/**
	 * Asks the server for the student's mode. A value of 1 means NORMAL and 2 means SPECIAL, and
	 * either one switches the layout before the record is loaded. Any other value, or a response
	 * that cannot be parsed, closes the screen without loading the record.
	 */
	public void loadMode() {
		try {
			JSONObject data = new JSONObject();
			data.put("studentCode", studentCode);

			HttpTask httpTask = new HttpTask(
					NotifyChangeBusArrangementDetailActivity.this,
					"https://api.example:8443/api/customer/notify.php?action=getChangeBusArrangementMode",
					data,
					true,
					new Handler(message -> {
						try {
							JSONObject result = new JSONObject(message.getData().getString("data"));
							int modeInt = result.getInt("mode");
							if(modeInt == 1) {
								mode = BusArrangement.Mode.NORMAL;
								setupNormalModeLayout();
							} else if(modeInt == 2) {
								mode = BusArrangement.Mode.SPECIAL;
								setupSpecialModeLayout();
							} else {
								finish();
								return false;
							}
							getArrangement();
							return true;
						} catch(Exception e) {
							e.printStackTrace();
							finish();
						}
						return false;
					})
			);

			httpTask.execute();
		} catch (JSONException e) {
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * Both layouts hide the reason and activity rows. getArrangement shows them only when the
	 * record provides values for them.
	 */
	private void setupNormalModeLayout() {
		ll_effectiveMode.setVisibility(View.VISIBLE);
		ll_toSchool.setVisibility(View.VISIBLE);
		ll_backHome.setVisibility(View.VISIBLE);
		ll_routeType.setVisibility(View.GONE);
		ll_arrangement.setVisibility(View.GONE);
		ll_status.setVisibility(View.VISIBLE);
        ll_reason.setVisibility(View.GONE);
		ll_activityName.setVisibility(View.GONE);
	}

	private void setupSpecialModeLayout() {
		ll_effectiveMode.setVisibility(View.GONE);
		ll_toSchool.setVisibility(View.GONE);
		ll_backHome.setVisibility(View.GONE);
		ll_routeType.setVisibility(View.VISIBLE);
		ll_arrangement.setVisibility(View.VISIBLE);
		ll_status.setVisibility(View.GONE);
        ll_reason.setVisibility(View.GONE);
		ll_activityName.setVisibility(View.GONE);
	}

	/**
	 * Sends the student code, name and id, and fills the two effective-date fields for both modes.
	 * If a required key is missing, an exception is thrown and caught, leaving some fields filled
	 * and others blank.
	 */
	public void getArrangement() {
		try {
			JSONObject data = new JSONObject();
			data.put("studentCode", studentCode);
			data.put("studentName", studentName);
			data.put("id", id);

			HttpTask httpTask = new HttpTask(
					NotifyChangeBusArrangementDetailActivity.this,
					"https://api.example:8443/api/customer/notify.php?action=getChangeBusArrangement",
					data,
					true,
					new Handler(message -> {
						try {
							JSONObject result = new JSONObject(message.getData().getString("data"));
							JSONObject changeBusArrangement = result.getJSONObject("changeBusArrangement");
							tv_effectiveFrom.setText(changeBusArrangement.getString("effectiveDateFrom"));
							tv_effectiveTo.setText(changeBusArrangement.getString("effectiveDateTo"));
							if(mode == BusArrangement.Mode.NORMAL) {
								// In NORMAL mode, the weekDay value is shown in the effective-mode
								// row.
								tv_effectiveMode.setText(changeBusArrangement.getString("weekDay"));
								tv_toSchool.setText(changeBusArrangement.getString("toSchool"));
								tv_backHome.setText(changeBusArrangement.getString("backHome"));
								tv_status.setText(changeBusArrangement.getString("status"));
								// Only an exact, case-sensitive match on Cancel hides the cancel
								// button.
								if (changeBusArrangement.getString("status").equals("Cancel")) {
									btn_cancel.setVisibility(View.GONE);
								}
							} else if(mode == BusArrangement.Mode.SPECIAL) {
								String routeType = changeBusArrangement.getString("routeType");
								int idx = routeType_v.indexOf(routeType);
								if(idx >= 0) {
									String[] routeType_a = getResources().getStringArray(R.array.route_type_item);
									tv_routeType.setText(routeType_a[idx]);
								} else {
									tv_routeType.setText(routeType);
								}
								String arrangementCode = changeBusArrangement.getString("arrangement");
								// Inside the lambda, this refers to the activity itself, not the
								// Handler callback.
								String matchText = BusArrangement.dictArrangement(this).get(arrangementCode);
								if(matchText != null) tv_arrangement.setText(matchText);
								else tv_arrangement.setText(arrangementCode);
								// The reason row is shown only when the dictionary has text for
								// the code. An unknown code keeps the row hidden.
								if(changeBusArrangement.has("reason") && !changeBusArrangement.isNull("reason")) {
									String reason = changeBusArrangement.getString("reason");
									String reasonText = BusArrangement.dictReason(this).get(reason);
									if(reasonText != null) {
										tv_reason.setText(reasonText);
										ll_reason.setVisibility(View.VISIBLE);
									}
									// The activity name is shown only for the ACTIVITY reason and
									// only when the name is not blank after trimming.
									if(reason.equals("ACTIVITY") && changeBusArrangement.has("activityName") && !changeBusArrangement.isNull("activityName")) {
										String activityName = changeBusArrangement.getString("activityName");
										if(!activityName.trim().isEmpty()) {
											tv_activityName.setText(activityName);
											ll_activityName.setVisibility(View.VISIBLE);
										}
									}
								}
							}
							return true;
						} catch(Exception e) {
							e.printStackTrace();
						}
						return false;
					})
			);

			httpTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Shows the progress dialog before building the request. Every outcome dismisses it: success,
     * a server error, a response that cannot be parsed, or a failure to build the request.
     */
    public void cancelArrangement() {
        showProgressDialog();
        try {
            JSONObject data = new JSONObject();
            data.put("studentCode", studentCode);
            data.put("id", id);

            HttpTask httpTask = new HttpTask(
                    NotifyChangeBusArrangementDetailActivity.this,
                    "https://api.example:8443/api/customer/notify.php?action=cancelChangeBusArrangement",
                    data,
                    true,
                    new Handler(message -> {
                        try {
                            JSONObject result = new JSONObject(message.getData().getString("data"));
                            dismissProgressDialog();
                            int error = result.getInt("error");
                            // An error value of 0 means success: a short toast is shown and the
                            // screen closes. Any other value keeps the screen open behind an error
                            // dialog.
                            if(error == 0) {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                showErrorDialog();
                            }
                            return true;
                        } catch(Exception e) {
                            dismissProgressDialog();
                            showErrorDialog();
                            e.printStackTrace();
                        }
                        return false;
                    })
            );

            httpTask.execute();
        } catch (JSONException e) {
            dismissProgressDialog();
            showErrorDialog();
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btn_cancel) {
            showCancelDialog();
        }
    }

    private void showCancelDialog() {
        new MaterialAlertDialogBuilder(NotifyChangeBusArrangementDetailActivity.this)
                .setTitle(R.string.daily_bus_arrangement)
                .setMessage(R.string.confirm_to_cancel_the_arrangement)
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                    // Only the confirm button sends the cancel request. The negative button just
                    // closes the dialog.
                    cancelArrangement();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    /* nothing to do */
                })
                .create()
                .show();
    }

    private void showErrorDialog() {
        new MaterialAlertDialogBuilder(NotifyChangeBusArrangementDetailActivity.this)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again))
                .setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                    /* nothing to do */
                })
                .create()
                .show();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
		      this.onBackPressed();
		      return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu, so the only toolbar action handled is the home
		// button.
		return true;
	}

	

}
