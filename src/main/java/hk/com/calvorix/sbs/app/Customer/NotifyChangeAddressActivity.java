/*
 * Collects a change-of-address request for one student and sends it to the server. Two dropdowns,
 * the schedule choice and the trip type, hold their selections as positions. The effective date
 * starts as today and can be changed through a date picker. On submit it requires at least one
 * address line, maps the dropdown positions to codes, and hands a JSON body to HttpTask. A Handler
 * receives the reply: on error 0 it shows a toast and finishes, otherwise it shows an error
 * dialog. The selected positions are saved across a rotation.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class NotifyChangeAddressActivity extends BaseActivity implements View.OnClickListener {
	private String studentCode;
	private String studentName;

	/**
	 * The same "yyyy-MM-dd" text shown in the field is what gets sent as effectiveDate.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Holds the chosen day in the device time zone. The picker only ever updates its year, month
	 * and day.
	 */
	private Calendar effectiveDate;

	private MaterialAutoCompleteTextView spinner_newSchedule;
	private EditText et_newAddress1;
	private EditText et_newAddress2;
	private EditText et_newAddress3;
	private EditText et_newAddress4;
	private EditText et_effectiveDate;
	private MaterialAutoCompleteTextView spinner_effectiveTrip;
	private EditText et_bankName;
	private EditText et_bankAccountNo;
	private EditText et_bankAccountHolder;
	private Button btn_submit;

	/**
	 * Indexed by the yes_no_item position, so position 0 sends "YES" and position 1 sends "NO".
	 * The array must list its items in that order.
	 */
	private final String[] newSchedule_v = {"YES", "NO"};
	private int selectedNewScheduleId = -1;

	/**
	 * Indexed by the route_type_item position: 0 sends "P" and 1 sends "U".
	 */
	private final String[] effectiveTrip_v = {"P", "U"};
	private int selectedEffectiveTripId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_change_address);

		studentCode = getIntent().getStringExtra("studentCode");
		studentName = getIntent().getStringExtra("studentName");

		TextView tv_studentCode = findViewById(R.id.tv_studentCode);
		tv_studentCode.setText(studentCode);

		TextView tv_studentName = findViewById(R.id.tv_studentName);
		tv_studentName.setText(studentName);

		btn_submit = findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		// New Schedule
		spinner_newSchedule = findViewById(R.id.spinner_newSchedule);
		// Only a dropdown tap changes the index. Typing is not what sets it.
		spinner_newSchedule.setOnItemClickListener((parent, view, position, id) -> {
			selectedNewScheduleId = position;
		});
		// Passing false shows the first item without triggering dropdown filtering. The index is
		// set to 0, or to the position whose item a rotation restores, to match what is shown.
		spinner_newSchedule.setText(getResources().getStringArray(R.array.yes_no_item)[0], false);
		selectedNewScheduleId = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedNewScheduleId");
		ArrayAdapter<String> spinnerNewScheduleAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_menu_popup_item, getResources().getStringArray(R.array.yes_no_item));
		spinnerNewScheduleAdapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
		spinner_newSchedule.setAdapter(spinnerNewScheduleAdapter);

		// Pick Up or Drop off
		spinner_effectiveTrip = findViewById(R.id.spinner_effectiveTrip);
		spinner_effectiveTrip.setOnItemClickListener((parent, view, position, id) -> {
			selectedEffectiveTripId = position;
		});
		spinner_effectiveTrip.setText(getResources().getStringArray(R.array.route_type_item)[0], false);
		selectedEffectiveTripId = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedEffectiveTripId");
		ArrayAdapter<String> spinnerEffectiveTripAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, getResources().getStringArray(R.array.route_type_item));
		spinnerEffectiveTripAdapter.setDropDownViewResource(R.layout.dropdown_menu_popup_item);
		spinner_effectiveTrip.setAdapter(spinnerEffectiveTripAdapter);

		// New Address
		et_newAddress1 = findViewById(R.id.et_newAddress1);
		et_newAddress2 = findViewById(R.id.et_newAddress2);
		et_newAddress3 = findViewById(R.id.et_newAddress3);
		et_newAddress4 = findViewById(R.id.et_newAddress4);

		// Effective Date
		effectiveDate = Calendar.getInstance();
		et_effectiveDate = findViewById(R.id.et_effectiveDate);
		// The field starts with today's date, which is sent unchanged if the user never opens the
		// picker.
		et_effectiveDate.setText(dateFormat.format(effectiveDate.getTime()));
		et_effectiveDate.setOnClickListener(this);

		// Bank Name
		et_bankName = findViewById(R.id.et_bankName);

		// Bank Account No
		et_bankAccountNo = findViewById(R.id.et_bankAccountNo);

		// Account Holder
		et_bankAccountHolder = findViewById(R.id.et_bankAccountHolder);
	}

	@Override
	public void onClick(View v) {
		if (v == et_effectiveDate) {
			// The picker opens on the stored effectiveDate.
			MaterialDatePicker<Long> datePickerDialog = MaterialDatePicker.Builder.datePicker()
					.setTitleText("Select Effective Date From")
					.setSelection(pickerSelection(effectiveDate))
					.build();
			datePickerDialog.addOnPositiveButtonClickListener(selection -> {
				// The picker's selection is midnight UTC of the chosen day, so it is read in UTC.
				// Read in a zone such as UTC-5, that midnight would fall at 19:00 on the previous
				// day.
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(selection);
				// Only the date fields are copied, so effectiveDate keeps its time of day.
				effectiveDate.set(Calendar.YEAR, cal.get(Calendar.YEAR));
				effectiveDate.set(Calendar.MONTH, cal.get(Calendar.MONTH));
				effectiveDate.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));

				et_effectiveDate.setText(dateFormat.format(effectiveDate.getTime()));
			});
			datePickerDialog.show(getSupportFragmentManager(), "EFFECTIVE_DATE_FROM_PICKER");
		} else if (v == btn_submit) {
			// Every field is trimmed, so a line holding only spaces counts as empty.
			String newAddress1 = et_newAddress1.getEditableText().toString().trim();
			String newAddress2 = et_newAddress2.getEditableText().toString().trim();
			String newAddress3 = et_newAddress3.getEditableText().toString().trim();
			String newAddress4 = et_newAddress4.getEditableText().toString().trim();
			String bankName = et_bankName.getEditableText().toString().trim();
			String bankAccountNo = et_bankAccountNo.getEditableText().toString().trim();
			String bankAccountHolder = et_bankAccountHolder.getEditableText().toString().trim();

			// Only the address is checked. The bank fields may all be empty and are sent as empty
			// strings.
			if (newAddress1.isEmpty() && newAddress2.isEmpty() && newAddress3.isEmpty() && newAddress4.isEmpty()) {
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(getString(R.string.please_input) + " " + getString(R.string.address));
				builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return;
			}

			// Every exit after this point dismisses the progress dialog, both in the reply handler
			// and in the outer catch.
			showProgressDialog();
			try {
				JSONObject params = new JSONObject();
				params.put("studentCode", studentCode);
				// Turns the stored dropdown position into the code the server receives.
				params.put("newSchedule", newSchedule_v[selectedNewScheduleId]);
				params.put("newAddress1", newAddress1);
				params.put("newAddress2", newAddress2);
				params.put("newAddress3", newAddress3);
				params.put("newAddress4", newAddress4);
				// Sends the field's text, which always holds effectiveDate formatted by
				// dateFormat.
				params.put("effectiveDate", et_effectiveDate.getEditableText().toString());
				params.put("effectiveRouteType", effectiveTrip_v[selectedEffectiveTripId]);
				params.put("bankName", bankName);
				params.put("bankAccountNo", bankAccountNo);
				params.put("bankAccountHolder", bankAccountHolder);

				// A Handler built without a Looper uses the current one, so the reply runs on the
				// UI thread. It expects a "data" string holding JSON with an integer "error"
				// field.
				Handler h = new Handler(msg -> {
					try {
						JSONObject data = new JSONObject(msg.getData().getString("data"));
						dismissProgressDialog();
						// Any non-zero error goes to the generic error dialog. The server's reply
						// is not shown to the user.
						if (data.getInt("error") == 0) {
							Toast.makeText(getBaseContext(), getResources().getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
							finish();
						} else {
							showErrorDialog();
						}
						return true;
					} catch (Exception e) {
						dismissProgressDialog();
						showErrorDialog();
						e.printStackTrace();
					}

					// Reached only after a parsing failure, once the dialog is dismissed and the
					// error is shown.
					return false;
				});

				// Sends params to the saveChangeAddress action under serverUrl. The reply comes
				// back to h.
				HttpTask httpTask = new HttpTask(this, MainApplication.serverUrl + "/api/customer/notify.php?action=saveChangeAddress", params, true, h);
				httpTask.execute();
			} catch (Exception ex) {
				// Catches a failure while building the JSON or starting the task, so the user is
				// not left with the progress dialog open.
				dismissProgressDialog();
				showErrorDialog();
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The same generic message covers both a server error and a failed request.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again));
		builder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A rotation restores the dropdowns' text, so the positions they stand for are kept with it.
	 */
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the getInt calls in onCreate. A missing key reads as 0.
		outState.putInt("selectedNewScheduleId", selectedNewScheduleId);
		outState.putInt("selectedEffectiveTripId", selectedEffectiveTripId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
