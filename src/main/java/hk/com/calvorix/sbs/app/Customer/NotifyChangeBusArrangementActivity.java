/*
 * Lists a student's bus-arrangement changes and lets the user open one or start a new one. Every
 * time the screen resumes, it first asks the server for the student's mode and then fetches the
 * list, so the mode is already set when the list request is built and when rows are drawn. In
 * SPECIAL mode, a date bar narrows the list to the day held in filter_date. The user can step that
 * day by a month at a time or pick it in a date picker, and each change reloads the list. The
 * parsed rows go into a CustomListAdapter, which shows a different set of fields for each mode.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyChangeBusArrangementActivity extends BaseActivity implements
		android.widget.AdapterView.OnItemClickListener,
		View.OnClickListener {
	
	/**
	 * Holds a full calendar day, but the button shows only its year and month. In SPECIAL mode,
	 * the whole day is sent to the server.
	 */
	private Calendar filter_date;
	private final ArrayList<NameValue> arrangements = new ArrayList<>();
	/**
	 * The position of each route code in this list is the index of its label in
	 * R.array.route_type_item, so the two must stay in the same order.
	 */
	final private ArrayList<String> routeType_v = new ArrayList<>();
	/**
	 * Formats the day sent as the request's date field, for example a day in month 3 comes out as
	 * year-03-day.
	 */
	final private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); // backend
	/**
	 * Uses a year-month pattern with Chinese unit characters when the device language is zh, and a
	 * plain numeric year-month otherwise.
	 */
	final private SimpleDateFormat monthFormat = new SimpleDateFormat(Locale.getDefault().getLanguage().equals("zh") ? "yyyy年MM月" : "yyyy-MM"); // UI
	private String studentCode;
	private String studentName;

	/**
	 * Stays null until the first mode response arrives. It decides which fields the list request
	 * sends, which JSON keys are parsed and which row layout is used.
	 */
	private BusArrangement.Mode mode;

	private Button btn_date, btn_datePrevious, btn_dateNext;
	private LinearLayout ll_date;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra leaves these null, and the null is then shown in the header and sent in
		// every request.
		studentCode = getIntent().getStringExtra("studentCode");
		studentName = getIntent().getStringExtra("studentName");
		setContentView(R.layout.activity_notify_change_bus_arrangement);

		((TextView)findViewById(R.id.tv_studentCode)).setText(studentCode);
		((TextView)findViewById(R.id.tv_studentName)).setText(studentName);

		ll_date = findViewById(R.id.ll_date);
		btn_date = findViewById(R.id.btn_date);
		btn_date.setOnClickListener(NotifyChangeBusArrangementActivity.this);
		btn_datePrevious = findViewById(R.id.btn_datePrevious);
		btn_datePrevious.setOnClickListener(NotifyChangeBusArrangementActivity.this);
		btn_dateNext = findViewById(R.id.btn_dateNext);
		btn_dateNext.setOnClickListener(NotifyChangeBusArrangementActivity.this);
		listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		// Starts at the current moment. Only the year, month and day fields are changed later.
		filter_date = Calendar.getInstance();
		btn_date.setText(monthFormat.format(filter_date.getTime()));
		
		// Gives the list an empty adapter so it is valid before any server data arrives.
		ArrayList<BusArrangement> list = new ArrayList<>();
		CustomListAdapter adapter = new CustomListAdapter(this, list, BusArrangement.Mode.NORMAL);
		listView.setAdapter(adapter);

		routeType_v.add("P");
		routeType_v.add("U");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the detail or insert screen fetches the mode
		// and the list again.
		loadMode();
	}

	@Override
	public void onClick(View v) {
		if(v == btn_date) {
			MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
			// Opens the picker on the day currently held in filter_date.
			builder.setSelection(pickerSelection(filter_date));

			MaterialDatePicker<Long> datePicker = builder.build();
			datePicker.addOnPositiveButtonClickListener(selection -> {
				// Convert selection timestamp to a Calendar
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.setTimeInMillis(selection);
				filter_date.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
				filter_date.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
				filter_date.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
				btn_date.setText(monthFormat.format(filter_date.getTime()));
				loadChangeBusArrangement();
			});

			// Show the date picker dialog
			datePicker.show(getSupportFragmentManager(), "DATE_PICKER");
		} else if(v == btn_datePrevious) {
			// Calendar.add keeps the day within the month's length, so day 31 stepped into a
			// 30-day month becomes 30 and stays 30 on later steps.
			filter_date.add(Calendar.MONTH, -1);
			btn_date.setText(monthFormat.format(filter_date.getTime()));
			loadChangeBusArrangement();
		} else if(v == btn_dateNext) {
			filter_date.add(Calendar.MONTH, 1);
			btn_date.setText(monthFormat.format(filter_date.getTime()));
			loadChangeBusArrangement();
		}
	}
	
	
	
	/**
	 * Sends the student code and reads an integer mode from the response. A value of 1 means
	 * NORMAL and hides the date bar, and 2 means SPECIAL and shows it. Any other value, or a
	 * response that cannot be parsed, closes the screen. The list load is started from inside the
	 * callback so that it sees the new mode.
	 */
	public void loadMode() {
		try {
			JSONObject data = new JSONObject();
			data.put("studentCode", studentCode);

			HttpTask httpTask = new HttpTask(
					NotifyChangeBusArrangementActivity.this,
					"https://api.example:8443/api/customer/notify.php?action=getChangeBusArrangementMode",
					data,
					true,
					new Handler(message -> {
						try {
							JSONObject result = new JSONObject(message.getData().getString("data"));
							int modeInt = result.getInt("mode");
							if(modeInt == 1) {
								mode = BusArrangement.Mode.NORMAL;
								ll_date.setVisibility(View.GONE);
							} else if(modeInt == 2) {
								mode = BusArrangement.Mode.SPECIAL;
								ll_date.setVisibility(View.VISIBLE);
							} else {
								finish();
							}
							loadChangeBusArrangement();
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
	 * In SPECIAL mode, adds the filter day to the request, and in NORMAL mode sends only the
	 * student code. If the response lacks changeBusArrangements or a row cannot be parsed, the
	 * exception is caught and the list on screen stays as it was.
	 */
	public void loadChangeBusArrangement() {
		try {
            JSONObject data = new JSONObject();
			data.put("studentCode", studentCode);
			if(mode == BusArrangement.Mode.SPECIAL) {
				data.put("date", dateFormat.format(filter_date.getTime()));
			}

			HttpTask httpTask = new HttpTask(
					NotifyChangeBusArrangementActivity.this,
					"https://api.example:8443/api/customer/notify.php?action=listChangeBusArrangement",
					data,
					true,
					new Handler(message -> {
						try {
							JSONObject result = new JSONObject(message.getData().getString("data"));
							JSONArray changeBusArrangements = result.getJSONArray("changeBusArrangements");
							parseAndSetupArrangements(changeBusArrangements);
							return true;
						} catch(Exception e) {
							e.printStackTrace();
						}
						return false;
					})
			);

			httpTask.execute();
		} catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Every element must have id, effectiveDateFrom and effectiveDateTo, plus the keys for the
	 * current mode. Any missing key throws, so the whole batch is dropped instead of being shown
	 * in part.
	 */
	private void parseAndSetupArrangements(JSONArray changeBusArrangements) throws JSONException {
		ArrayList<BusArrangement> list = new ArrayList<>();
		for(int i=0; i<changeBusArrangements.length(); i++) {
			JSONObject arrangement = changeBusArrangements.getJSONObject(i);
			String id = arrangement.getString("id");
			String effectiveDateFrom = arrangement.getString("effectiveDateFrom");
			String effectiveDateTo = arrangement.getString("effectiveDateTo");
			BusArrangement busArrangement;
			if(mode == BusArrangement.Mode.NORMAL) {
				String weekDay = arrangement.getString("weekDay");
				String toSchool = arrangement.getString("toSchool");
				String backHome = arrangement.getString("backHome");
				String status = arrangement.getString("status");
				busArrangement = new BusArrangement(
						id,
						weekDay,
						toSchool,
						backHome,
						effectiveDateFrom,
						effectiveDateTo,
						status
				);
			} else {
				String routeType = arrangement.getString("routeType");
				// P gives index 0 and U gives index 1 into the label array, and any other code
				// gives -1.
				int idx = routeType_v.indexOf(routeType);
				String[] routeType_a = getResources().getStringArray(R.array.route_type_item);
				// Unknown route type codes are shown as received
				if(idx >= 0) {
					routeType = routeType_a[idx];
				}
				String arr = arrangement.getString("arrangement");
				// The arrangement code is looked up in the dictionary. A null result falls back to
				// the raw code.
				String matchText = BusArrangement.dictArrangement(this).get(arr);
				String arrangementDisplay = matchText != null ? matchText : arr;
				busArrangement = new BusArrangement(
						id,
						routeType,
						arrangementDisplay,
						effectiveDateFrom,
						effectiveDateTo
				);
			}
			list.add(busArrangement);
		}

		// A fresh adapter, carrying the mode current at this moment, replaces the old one along
		// with its list.
		CustomListAdapter adapter = new CustomListAdapter(
				NotifyChangeBusArrangementActivity.this,
				list,
				mode
		);
		listView.setAdapter(adapter);
	}

	/**
	 * Holds a fixed list and a mode set at construction. If the mode changes, a new adapter is
	 * built instead of updating this one.
	 */
	private class CustomListAdapter extends BaseAdapter {
		private final Context context;
		private final ArrayList<BusArrangement> list;
		private final BusArrangement.Mode mode;

		public CustomListAdapter(Context context, ArrayList<BusArrangement> list, BusArrangement.Mode mode) {
			this.context = context;
			this.list = list;
			this.mode = mode;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports ID 0. Clicks read the item itself to get its id.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row on every call and does not reuse the recycled view passed in.
			view = mInflater.inflate(R.layout.listview_item_notify_change_bus_arrangement, viewGroup, false);

			BusArrangement arrangement = (BusArrangement) getItem(i);

			TextView label_weekDay = view.findViewById(R.id.label_weekDay);
			TextView tv_weekDay = view.findViewById(R.id.tv_weekDay);
			TextView label_routeType = view.findViewById(R.id.label_routeType);
			TextView tv_routeType = view.findViewById(R.id.tv_routeType);
			TextView label_toSchool = view.findViewById(R.id.label_toSchool);
			TextView tv_toSchool = view.findViewById(R.id.tv_toSchool);
			TextView label_backHome = view.findViewById(R.id.label_backHome);
			TextView tv_backHome = view.findViewById(R.id.tv_backHome);

			TextView label_arrangement = view.findViewById(R.id.label_arrangement);
			TextView tv_arrangement = view.findViewById(R.id.tv_arrangement);
			TextView label_status = view.findViewById(R.id.label_status);
			TextView tv_status = view.findViewById(R.id.tv_status);
			TextView label_effectiveDateFrom = view.findViewById(R.id.label_effectiveDateFrom);
			TextView tv_effectiveDateFrom = view.findViewById(R.id.tv_effectiveDateFrom);
			TextView label_effectiveDateTo = view.findViewById(R.id.label_effectiveDateTo);
			TextView tv_effectiveDateTo = view.findViewById(R.id.tv_effectiveDateTo);

			tv_effectiveDateFrom.setText(arrangement.getEffectiveDateFrom());
			tv_effectiveDateTo.setText(arrangement.getEffectiveDateTo());

			// Each branch sets the visibility of every field that depends on the mode.
			if(mode == BusArrangement.Mode.NORMAL) {
				label_weekDay.setVisibility(View.VISIBLE);
				tv_weekDay.setText(arrangement.getWeekDay());
				tv_weekDay.setVisibility(View.VISIBLE);
				label_toSchool.setVisibility(View.VISIBLE);
				tv_toSchool.setText(arrangement.getToSchool());
				tv_toSchool.setVisibility(View.VISIBLE);
				label_backHome.setVisibility(View.VISIBLE);
				tv_backHome.setText(arrangement.getBackHome());
				tv_backHome.setVisibility(View.VISIBLE);
				label_status.setVisibility(View.VISIBLE);
				tv_status.setText(arrangement.getStatus());
				tv_status.setVisibility(View.VISIBLE);

				label_routeType.setVisibility(View.GONE);
				tv_routeType.setVisibility(View.GONE);
				label_arrangement.setVisibility(View.GONE);
				tv_arrangement.setVisibility(View.GONE);
			} else {
				label_routeType.setVisibility(View.VISIBLE);
				tv_routeType.setText(arrangement.getRouteType());
				tv_routeType.setVisibility(View.VISIBLE);
				label_arrangement.setVisibility(View.VISIBLE);
				tv_arrangement.setText(arrangement.getArrangement());
				tv_arrangement.setVisibility(View.VISIBLE);

				label_weekDay.setVisibility(View.GONE);
				tv_weekDay.setVisibility(View.GONE);
				label_toSchool.setVisibility(View.GONE);
				tv_toSchool.setVisibility(View.GONE);
				label_backHome.setVisibility(View.GONE);
				tv_backHome.setVisibility(View.GONE);
				label_status.setVisibility(View.GONE);
				tv_status.setVisibility(View.GONE);
			}
			
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Passes only the arrangement id and the student details. The detail screen fetches the
		// rest itself.
		final BusArrangement listViewItem = (BusArrangement) adapterView.getItemAtPosition(i);
		Intent intent = new Intent(this, NotifyChangeBusArrangementDetailActivity.class);
		intent.putExtra("studentCode", studentCode);
		intent.putExtra("studentName", studentName);
		intent.putExtra("id", listViewItem.getId());
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_notify_change_bus_arrangement, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// The toolbar's home button behaves like the back button.
		if (id == android.R.id.home) {
		      this.onBackPressed();
		      return true;
	    } else if(id == R.id.action_insert) {
	    		Intent intent = new Intent(this, NotifyChangeBusArrangementInsertActivity.class);
	    		intent.putExtra("studentCode", studentCode);
	    		intent.putExtra("studentName", studentName);
	    		startActivity(intent);
	        return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	

}
