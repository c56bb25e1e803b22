/*
 * Shows a menu of request forms for one student. The studentCode and studentName extras are shown
 * in the header and passed on unchanged to whichever form is opened. The rows come from the
 * notify_item string array. Tapping the row at position n opens the form hard-wired to n, and
 * getView picks the row's icon by the same position. So the array order must match both the click
 * branches and the icon switch, since they are keyed by position and not by text.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Arrays;

public class NotifyActivity extends BaseActivity {
	/**
	 * Both fields are read once in onCreate and later read again by the row click listeners.
	 */
	private String studentCode;
	private String studentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify);

		studentCode = getIntent().getStringExtra("studentCode");
		studentName = getIntent().getStringExtra("studentName");

		ListView listView = findViewById(R.id.listView);

		TextView tv_studentCode = findViewById(R.id.tv_studentCode);
		tv_studentCode.setText(studentCode);

		TextView tv_studentName = findViewById(R.id.tv_studentName);
		tv_studentName.setText(studentName);

		// There is one row per array entry. Entries past position 7 get neither an action nor an
		// icon.
		ArrayList<String> notifyItem = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.notify_item)));
		CustomListAdapter adapter = new CustomListAdapter(this, notifyItem);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returning true while adding no items leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * An inner, non-static class, so its listeners can read the enclosing studentCode and
	 * studentName and call startActivity.
	 */
	private class CustomListAdapter extends BaseAdapter {
		private final Context context;
		private final ArrayList<String> list;

		public CustomListAdapter(Context context, ArrayList<String> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart. Only the position does.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The recycled view argument is not reused. Each call inflates a fresh row and
			// attaches its own listener.
			View rowView = inflater.inflate(R.layout.listview_item_notify, parent, false);

			// The cast requires listview_item_notify's root view to be a MaterialCardView. Any
			// other root throws ClassCastException.
			MaterialCardView cardView = (MaterialCardView) rowView;
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener captures this row's position. For example, a tap on position 1
					// opens NotifyChangeAddressActivity with both extras.
					if (position == 0) { // Change Bus Arrangement
						Intent intent = new Intent(NotifyActivity.this, NotifyChangeBusArrangementActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 1) { // Change Address
						Intent intent = new Intent(NotifyActivity.this, NotifyChangeAddressActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 2) { // Change Drop Off Arrangement
						Intent intent = new Intent(NotifyActivity.this, NotifyChangeDropOffArrangementActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 3) { // Change Service
						Intent intent = new Intent(NotifyActivity.this, NotifyChangeServiceActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 4) { // Termination of Service
						Intent intent = new Intent(NotifyActivity.this, NotifyTerminationServiceActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 5) { // Lost and Found
						Intent intent = new Intent(NotifyActivity.this, NotifyLostAndFoundActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 6) { // Enquiry
						Intent intent = new Intent(NotifyActivity.this, NotifyEnquiryActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					} else if (position == 7) { // Feedback
						Intent intent = new Intent(NotifyActivity.this, NotifyFeedbackActivity.class);
						intent.putExtra("studentCode", studentCode);
						intent.putExtra("studentName", studentName);
						startActivity(intent);
					}
				}
			});

			// Use Item object as a source
			String notifyItem = (String) getItem(position);

			// Set some views
			TextView tv_notifyItem = rowView.findViewById(R.id.tv_notifyItem);
			tv_notifyItem.setText(notifyItem);
			ImageView iconView = rowView.findViewById(R.id.iv_notify_icon);
			// Without a default case, a position past 7 keeps whatever image the layout sets.
			switch (position) {
				case 0:
					iconView.setImageResource(R.drawable.ic_today);
					break;
				case 1:
					iconView.setImageResource(R.drawable.ic_home);
					break;
				case 2:
					iconView.setImageResource(R.drawable.ic_escalator_warning);
					break;
				case 3:
					iconView.setImageResource(R.drawable.ic_directions_bus);
					break;
				case 4:
					iconView.setImageResource(R.drawable.ic_close);
					break;
				case 5:
					iconView.setImageResource(R.drawable.ic_search);
					break;
				case 6:
					iconView.setImageResource(R.drawable.ic_support_agent);
					break;
				case 7:
					iconView.setImageResource(R.drawable.ic_feedback);
					break;
			}

			return rowView;
		} // getView
	} // CustomListAdapter
} // NotifyActivity
