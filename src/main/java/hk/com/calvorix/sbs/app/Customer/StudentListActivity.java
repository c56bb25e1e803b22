/*
 * Shows the customer's students grouped by service and opens the matching screen when a student is
 * tapped. Every resume reloads the list from the server, rebuilds the groups inside the adapter's
 * own list, which this activity reaches into, and then refreshes the view. Each group is an Object
 * array holding a group key and the students in it. The key picks the header text and colour in
 * the adapter and the target screen in onChildClick. A tap on a child row calls onChildClick
 * directly with the group and child positions.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentListActivity extends BaseActivity implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {

    /**
     * Holds the list; the adapter is read back from it whenever the data or a tapped item is
     * needed.
     */
    ExpandableListView expandableListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list);
        expandableListView = findViewById(R.id.listView);
        expandableListView.setOnGroupExpandListener(this);
        expandableListView.setOnChildClickListener(this);
        // Starts with an empty list so the view exists before loadStudents fills it; the adapter
        // keeps this same list object, which loadStudents clears and refills.
        CustomExpandableListAdapter adapter = new CustomExpandableListAdapter(this, new ArrayList<>(), expandableListView);
        expandableListView.setAdapter(adapter);

        // When started with a studentCode extra, the bus location screen opens straight away on
        // top of this one, once: a screen recreated from saved state does not open it again.
        if (savedInstanceState == null && getIntent().hasExtra("studentCode")) {
            Intent intent = new Intent(StudentListActivity.this, BusLocationActivity.class);
            intent.putExtra("studentCode", getIntent().getStringExtra("studentCode"));
            startActivity(intent);
        }

        checkPostNotificationsPermission();
    }

    //Check POST_NOTIFICATIONS Permission
    private void checkPostNotificationsPermission()
    {
        // android 13 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 1; no result handling appears here, so the screen behaves the same
            // whether the user grants or denies.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made on other screens, at the cost of one
        // request every time the screen returns.
        loadStudents();
    }

    private void loadStudents() {
        // Sends an empty JSON body; the callback returns false on both success and failure.
        HttpTask httpTask = new HttpTask(StudentListActivity.this, "https://api.schoolbus.example:8443/api/customer/student.php?action=list", new JSONObject(), true, new Handler(msg -> {
            try {
                JSONObject data = new JSONObject(msg.getData().getString("data"));
                CustomExpandableListAdapter adapter = (CustomExpandableListAdapter)expandableListView.getExpandableListAdapter();
                ArrayList<Object[]> list = adapter.list;
                // Cleared in place because the adapter holds this list; a new list would not be
                // seen by it.
                list.clear();

                ArrayList<Student> busStudents = new ArrayList<>();
                ArrayList<Student> notifyStudents = new ArrayList<>();
                ArrayList<Student> travel_passStudents = new ArrayList<>();
                ArrayList<Student> parents_pickup_cardStudents = new ArrayList<>();
                // getJSONArray, getString and getInt throw on a missing key, so one malformed
                // student stops the whole rebuild and lands in the catch with a partly filled or
                // empty list.
                JSONArray students = data.getJSONArray("students");
                for (int i = 0; i < students.length(); i++) {
                    JSONObject student = students.getJSONObject(i);
                    String studentCode = student.getString("studentCode");
                    String schoolCode = student.getString("schoolCode");
                    String name = student.getString("name");
                    String classNo = student.getString("classNo");
                    Student studentObj = new Student(studentCode, schoolCode, name, classNo);
                    // The same Student object can appear in up to four groups.
                    busStudents.add(studentObj); // add all students
                    notifyStudents.add(studentObj); // add all students
                    // Only the value 1 counts as enabled; 0 or any other number leaves the student
                    // out of that group.
                    if (student.getInt("eTravelPass") == 1) {
                        travel_passStudents.add(studentObj); // only students with eTravelPass enabled
                    }
                    if (student.getInt("ePickupPass") == 1) {
                        parents_pickup_cardStudents.add(studentObj); // only students with ePickupPass enabled
                    }
                }
                // The bus and notify groups are always added, even with no students, so they show
                // as empty headers; for example, an empty students array gives exactly these two
                // groups.
                list.add(new Object[] { "BUS_CURRENT_POSITION", busStudents });
                list.add(new Object[] { "NOTIFY", notifyStudents });
                // The travel pass and pickup card groups appear only when at least one student has
                // the flag; the order is always bus, notify, travel pass, pickup card.
                if (travel_passStudents.size() > 0) {
                    list.add(new Object[] { "TRAVEL_PASS", travel_passStudents });
                }
                if (parents_pickup_cardStudents.size() > 0) {
                    list.add(new Object[] { "PARENTS_PICKUP_CARD", parents_pickup_cardStudents });
                }
                ((CustomExpandableListAdapter)expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                // The list may already be cleared, so the view is told, and the user sees why it
                // is empty.
                ((CustomExpandableListAdapter)expandableListView.getExpandableListAdapter()).notifyDataSetChanged();
                Toast.makeText(this, getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
            return false;
        }));
        httpTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The account item opens the profile screen; any other item goes to the default handling.
        if (id == R.id.action_account) {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The group key picks the target screen; every target gets the student's code, and the
        // notify screen also gets the name. A key not listed here does nothing.
        switch ((String)expandableListView.getExpandableListAdapter().getGroup(groupPosition)) {
            case "BUS_CURRENT_POSITION": {
                Student student = (Student) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Intent intent = new Intent(StudentListActivity.this, BusLocationActivity.class);
                intent.putExtra("studentCode", student.getStudentCode());
                startActivity(intent);
            } break;
            case "NOTIFY": {
                Student student = (Student) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Intent intent = new Intent(StudentListActivity.this, NotifyActivity.class);
                intent.putExtra("studentCode", student.getStudentCode());
                intent.putExtra("studentName", student.getName());
                startActivity(intent);
            } break;
            case "TRAVEL_PASS": {
                Student student = (Student) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Intent intent = new Intent(StudentListActivity.this, TravelPassActivity.class);
                intent.putExtra("studentCode", student.getStudentCode());
                startActivity(intent);
            } break;
            case "PARENTS_PICKUP_CARD": {
                Student student = (Student) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Intent intent = new Intent(StudentListActivity.this, ParentsPickupCardActivity.class);
                intent.putExtra("studentCode", student.getStudentCode());
                startActivity(intent);
            } break;
        }
        // Returning false reports the click as unhandled; the adapter's row click calls this
        // method itself and ignores the returned value.
        return false;
    }

    /**
     * Adapter over the shared list of key and student-list pairs; getGroup and getChild both read
     * by position, so positions follow the order in which loadStudents added the groups.
     */
    private class CustomExpandableListAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final ArrayList<Object[]> list;
        private final ExpandableListView expandableListView;

        public CustomExpandableListAdapter(Context context, ArrayList<Object[]> list, ExpandableListView expandableListView) {
            this.context = context;
            this.list = list;
            this.expandableListView = expandableListView;
        }

        @Override
        public int getGroupCount() {
            return list.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Element 1 of each pair is the student list; the unchecked cast relies on
            // loadStudents storing an ArrayList of Student there.
            ArrayList<Student> studentArrayList = (ArrayList<Student>)list.get(groupPosition)[1];
            return studentArrayList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return list.get(groupPosition)[0];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ArrayList<Student> studentArrayList = (ArrayList<Student>)list.get(groupPosition)[1];
            return studentArrayList.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds reports false, since positions shift when
            // the optional groups come and go.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // convertView is not reused; a new header is inflated on every call, with the layout
            // chosen by isExpanded.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (isExpanded) {
                view = inflater.inflate(R.layout.listview_group_expanded, parent, false);
            } else {
                view = inflater.inflate(R.layout.listview_group_collapsed, parent, false);
            }
            final TextView tv_text = view.findViewById(R.id.tv_text);
            // Cleared first, so a key not matched below shows no text.
            tv_text.setText("");
            MaterialCardView cardView = (MaterialCardView)view;
            // The card click toggles the group using the isExpanded value this view was built
            // with; the list then builds the header again with the other layout.
            cardView.setOnClickListener(v -> {
                if (isExpanded) {
                    expandableListView.collapseGroup(groupPosition);
                } else {
                    expandableListView.expandGroup(groupPosition);
                }
            });
            switch ((String)getGroup(groupPosition)) {
                case "BUS_CURRENT_POSITION" : {
                    tv_text.setText(context.getString(R.string.bus_current_position));
                    cardView.setCardBackgroundColor(context.getResources().getColor(R.color.bus_current_position));
                } break;
                case "NOTIFY" : {
                    tv_text.setText(context.getString(R.string.notify));
                    cardView.setCardBackgroundColor(context.getResources().getColor(R.color.notify));
                } break;
                case "TRAVEL_PASS" : {
                    tv_text.setText(context.getString(R.string.travel_pass));
                    cardView.setCardBackgroundColor(context.getResources().getColor(R.color.travel_pass));
                } break;
                case "PARENTS_PICKUP_CARD" : {
                    tv_text.setText(context.getString(R.string.parents_pickup_card));
                    cardView.setCardBackgroundColor(context.getResources().getColor(R.color.parents_pickup_card));
                } break;
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row is freshly inflated; its card click forwards to the activity's onChildClick
            // with id 0, which that method does not read.
            View view = inflater.inflate(R.layout.listview_item_student, parent, false);
            MaterialCardView cv_root = (MaterialCardView)view;
            cv_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChildClick(expandableListView, v, groupPosition, childPosition, 0);
                }
            });

            Student student = (Student)getChild(groupPosition, childPosition);

            TextView tv_studentCode = view.findViewById(R.id.tv_studentCode);
            tv_studentCode.setText(student.getStudentCode());

            TextView tv_name = view.findViewById(R.id.tv_name);
            tv_name.setText(student.getName());

            TextView tv_avatar = view.findViewById(R.id.tv_avatar);
            // The avatar shows the first character of the name in upper case, or "?" when the name
            // is empty; for example, "amy" gives "A".
            tv_avatar.setText("?");
            if (!student.getName().isEmpty()) {
                tv_avatar.setText(student.getName().substring(0, 1).toUpperCase());
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets the list treat every student row as selectable.
            return true;
        }
    }
}
