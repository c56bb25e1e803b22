/*
 * Lets a customer request a change to a student's bus arrangement and sends it to the notify
 * service. onCreate wires the form, then loadMode asks the server which mode applies, sets mode
 * and the field visibility, and only then calls loadOptions, whose response parseAndSetupOption
 * turns into dropdown lists for that mode. In NORMAL mode the form picks a to-school and back-home
 * trip for a PERIOD or a REGULAR weekday; in SPECIAL mode it picks days of week, route type,
 * arrangement and, where offered, a reason and activity name. Each pick is kept as a selected*
 * index into the parsed lists, and saveChangeBusArrangement checks them with isFormValid before
 * mapping them back to values for the save request.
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks itself for the two date fields and the submit button; the dropdowns use their own
 * item-click lambdas set in onCreate.
 */
public class NotifyChangeBusArrangementInsertActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The chosen effective dates. Only the year, month and day are changed by the pickers, so each
     * keeps the time of day from when onCreate created it.
     */
    private Calendar effectiveDateFrom;
    private Calendar effectiveDateTo;
    /**
     * Read from the launching Intent and sent as "studentCode" in every request this screen makes.
     */
    private String studentCode;
    private EditText et_effectiveDateFrom;
    private EditText et_effectiveDateTo;
    // PERIOD mode values
    private ArrayList<NameValue> periodBackHomeTrips = new ArrayList<>();
    /**
     * Each PERIOD list is replaced as a whole in parseAndSetupOption rather than filled, which is
     * why these two fields are not final.
     */
    private ArrayList<NameValue> periodToSchoolTrips = new ArrayList<>();
    // REGULAR mode values
    private final ArrayList<String> regularWeekDays = new ArrayList<>();
    /**
     * Parallel to regularWeekDays: the trip list at index i belongs to the weekday at index i, so
     * the weekday index picks the list and the trip index picks within it.
     */
    private final ArrayList<ArrayList<NameValue>> regularBackHomeTrips = new ArrayList<>();
    private final ArrayList<ArrayList<NameValue>> regularToSchoolTrips = new ArrayList<>();
    // SPECIAL mode values
    private final ArrayList<NameValue> routeTypeOptions = new ArrayList<>();  // routeType for display
    /**
     * Parallel to routeTypeOptions: group i holds the arrangements for route type i, and
     * selectedArrangement indexes within the group at selectedRouteType.
     */
    private final ArrayList<ArrayList<NameValue>> arrangementsByRouteType = new ArrayList<>();  // arrangements grouped by routeType
    /**
     * Holds one entry per arrangement, in the order of arrangementsByRouteType flattened. It is
     * reached through the flat index computed in handleArrangementSelection.
     */
    private final ArrayList<ArrayList<NameValue>> reasonsByArrangement = new ArrayList<>();  // reasons grouped by arrangement index
    
    // date format
    private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    // effective mode (PERIOD or REGULAR)
    private MaterialAutoCompleteTextView spinner_effectiveMode;
    /**
     * The dropdowns for both modes exist in the layout together; loadMode decides which of their
     * TextInputLayouts are visible.
     */
    private MaterialAutoCompleteTextView spinner_weekDay;
    private MaterialAutoCompleteTextView spinner_daysOfWeek;
    private MaterialAutoCompleteTextView spinner_toSchool;
    private MaterialAutoCompleteTextView spinner_backHome;
    private MaterialAutoCompleteTextView spinner_routeType;
    private MaterialAutoCompleteTextView spinner_arrangement;
    private MaterialAutoCompleteTextView spinner_reason;
    /**
     * Each selected* field is a position in the list its dropdown currently shows, or -1 when
     * nothing is chosen. setSpinnerItems does not touch them, so every caller that loads a new
     * list resets the matching index to 0 itself.
     */
    private int selectedEffectiveMode = -1;
    private int selectedWeekDay = -1;
    private int selectedDaysOfWeek = -1;
    private int selectedToSchool = -1;
    private int selectedBackHome = -1;
    private int selectedRouteType = -1;
    private int selectedArrangement = -1;
    private int selectedReason = -1;
    private TextInputLayout til_effectiveMode;
    private TextInputLayout til_weekDay;
    private TextInputLayout til_daysOfWeek;
    private TextInputLayout til_toSchool;
    private TextInputLayout til_backHome;
    private TextInputLayout til_routeType;
    private TextInputLayout til_arrangement;
    private TextInputLayout til_reason;
    private TextInputLayout til_activityName;
    private EditText et_activityName;
    /**
     * Null until the loadMode response arrives; parseAndSetupOption, handleArrangementSelection,
     * isFormValid and the save branch all decide their path from it.
     */
    private BusArrangement.Mode mode;
    private Button btn_submit;
    /**
     * Indexed by the position picked in the effective-mode dropdown, whose labels come from
     * R.array.effective_mode_item, so both must list the modes in the same order. The chosen
     * string is sent as "type".
     */
    private final String[] effectiveMode_v = {"PERIOD", "REGULAR"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_change_bus_arrangement_insert);

        // The student name is only shown on screen; the code is kept because the requests need it.
        studentCode = getIntent().getStringExtra("studentCode");
        String studentName = getIntent().getStringExtra("studentName");

        ((TextView) findViewById(R.id.tv_studentCode)).setText(studentCode);
        ((TextView) findViewById(R.id.tv_studentName)).setText(studentName);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        til_effectiveMode = findViewById(R.id.til_effectiveMode);
        til_weekDay = findViewById(R.id.til_weekDay);
        til_daysOfWeek = findViewById(R.id.til_daysOfWeek);
        til_toSchool = findViewById(R.id.til_toSchool);
        til_backHome = findViewById(R.id.til_backHome);
        til_routeType = findViewById(R.id.til_routeType);
        til_arrangement = findViewById(R.id.til_arrangement);
        til_reason = findViewById(R.id.til_reason);
        til_activityName = findViewById(R.id.til_activityName);
        
        spinner_effectiveMode = findViewById(R.id.spinner_effectiveMode);
        // Same steps as the NORMAL set-up at the end of parseAndSetupOption: switching mode loads
        // the trip lists for that mode and points both trip indices back at the first entry.
        spinner_effectiveMode.setOnItemClickListener((parent, view, position, id) -> {
            selectedEffectiveMode = position;
            if (effectiveMode_v[position].equals("PERIOD")) {
                til_weekDay.setVisibility(View.GONE);
                setSpinnerItems(spinner_toSchool, periodToSchoolTrips);
                setSpinnerItems(spinner_backHome, periodBackHomeTrips);
                // The trip indices are reset only when there is a trip to show.
                if (!periodToSchoolTrips.isEmpty()) {
                    selectedToSchool = 0;
                    selectedBackHome = 0;
                }
            } else {
                til_weekDay.setVisibility(View.VISIBLE);
                setSpinnerItems(spinner_weekDay, regularWeekDays);
                // REGULAR starts on the first weekday, so that weekday's two trip lists are loaded
                // with it.
                if (!regularWeekDays.isEmpty()) {
                    selectedWeekDay = 0;
                    setSpinnerItems(spinner_toSchool, regularToSchoolTrips.get(0));
                    setSpinnerItems(spinner_backHome, regularBackHomeTrips.get(0));
                    selectedToSchool = 0;
                    selectedBackHome = 0;
                }
            }
        });

        spinner_weekDay = findViewById(R.id.spinner_weekDay);
        spinner_weekDay.setOnItemClickListener((parent, view, position, id) -> {
            this.selectedWeekDay = position;
            // The chosen weekday selects the trip lists for that day. setSpinnerItems shows each
            // list's first trip, so the indices follow it.
            setSpinnerItems(spinner_toSchool, regularToSchoolTrips.get(selectedWeekDay));
            setSpinnerItems(spinner_backHome, regularBackHomeTrips.get(selectedWeekDay));
            selectedToSchool = 0;
            selectedBackHome = 0;
        });

        spinner_daysOfWeek = findViewById(R.id.spinner_daysOfWeek);
        spinner_daysOfWeek.setOnItemClickListener((parent, view, position, id) -> {
            // Only the index is stored; the value sent is looked up again from
            // BusArrangement.daysOfWeekOpts when saving.
            this.selectedDaysOfWeek = position;
        });

        spinner_toSchool = findViewById(R.id.spinner_toSchools);
        spinner_toSchool.setOnItemClickListener((parent, view, position, id) -> {
            // The index refers to whichever trip list was last loaded, PERIOD or the selected
            // weekday's.
            this.selectedToSchool = position;
        });

        spinner_backHome = findViewById(R.id.spinner_backHomes);
        spinner_backHome.setOnItemClickListener((parent, view, position, id) -> {
            this.selectedBackHome = position;
        });

        et_effectiveDateFrom = findViewById(R.id.et_effectiveFrom);
        // Clicks on both date fields go to onClick, which opens a date picker for the matching
        // Calendar.
        et_effectiveDateFrom.setOnClickListener(this);
        et_effectiveDateTo = findViewById(R.id.et_effectiveTo);
        et_effectiveDateTo.setOnClickListener(this);

        spinner_routeType = findViewById(R.id.spinner_routeType);
        spinner_routeType.setOnItemClickListener((parent, view, position, id) -> {
            this.selectedRouteType = position;
            // The bounds check skips the update if the route-type list was cleared or rebuilt with
            // fewer groups.
            if (position < arrangementsByRouteType.size()) {
                ArrayList<NameValue> arrangements = arrangementsByRouteType.get(position);
                setSpinnerItems(spinner_arrangement, arrangements);
                // Automatically select first item if not empty
                this.selectedArrangement = arrangements.isEmpty() ? -1 : 0;
                // Loading the arrangement list also refreshes the reason dropdown, because reasons
                // depend on the arrangement now at index 0.
                if (this.selectedArrangement >= 0) {
                    handleArrangementSelection();
                }
            }
        });

        spinner_arrangement = findViewById(R.id.spinner_arrangement);
        spinner_arrangement.setOnItemClickListener((parent, view, position, id) -> {
            // A new arrangement can offer different reasons, so the reason list and activity-name
            // field are rebuilt from it.
            this.selectedArrangement = position;
            handleArrangementSelection();
        });

        spinner_reason = findViewById(R.id.spinner_reason);
        spinner_reason.setOnItemClickListener((parent, view, position, id) -> {
            this.selectedReason = position;
            // Only the ACTIVITY reason shows the activity-name field, so each pick re-checks its
            // visibility.
            handleReasonSelection();
        });

        et_activityName = findViewById(R.id.et_activityName);

        // Both dates default to today; From is created before To, so leaving both alone passes the
        // end-before-start check in isFormValid.
        effectiveDateFrom = Calendar.getInstance();
        et_effectiveDateFrom.setText(df.format(effectiveDateFrom.getTime()));
        effectiveDateTo = Calendar.getInstance();
        et_effectiveDateTo.setText(df.format(effectiveDateTo.getTime()));

        // Starts the two-step load: mode first, then options from inside the mode callback.
        loadMode();
    }

    /**
     * Asks the server which mode applies to the student. A mode of 1 sets NORMAL and 2 sets
     * SPECIAL, each showing only that mode's fields; any other value, or a response that fails to
     * parse, closes the screen.
     */
    public void loadMode() {
        try {
            JSONObject json = new JSONObject();
            json.put("studentCode", studentCode);

            // The response body arrives in the Handler callback as a JSON string stored under
            // "data" in the message's Bundle.
            HttpTask httpTask = new HttpTask(
                    this,
                    "https://bus-service.example:8443/api/customer/notify.php?action=getChangeBusArrangementMode",
                    json,
                    true,
                    new Handler(msg -> {
                        try {
                            JSONObject responseJson = new JSONObject(msg.getData().getString("data"));
                            int mode = responseJson.getInt("mode");
                            if (mode == 1) {
                                this.mode = BusArrangement.Mode.NORMAL;
                                // NORMAL uses the effective mode, weekday and trip fields; the
                                // weekday field is hidden again when the effective mode turns out
                                // to be PERIOD.
                                til_effectiveMode.setVisibility(View.VISIBLE);
                                til_weekDay.setVisibility(View.VISIBLE);
                                til_daysOfWeek.setVisibility(View.GONE);
                                til_toSchool.setVisibility(View.VISIBLE);
                                til_backHome.setVisibility(View.VISIBLE);
                                til_routeType.setVisibility(View.GONE);
                                til_arrangement.setVisibility(View.GONE);
                                til_reason.setVisibility(View.GONE);
                                til_activityName.setVisibility(View.GONE);
                            } else if (mode == 2) {
                                this.mode = BusArrangement.Mode.SPECIAL;
                                // SPECIAL uses days of week, route type and arrangement. Reason
                                // and activity name start hidden and are shown later by
                                // handleArrangementSelection and handleReasonSelection when the
                                // data calls for them.
                                til_effectiveMode.setVisibility(View.GONE);
                                til_weekDay.setVisibility(View.GONE);
                                til_daysOfWeek.setVisibility(View.VISIBLE);
                                til_toSchool.setVisibility(View.GONE);
                                til_backHome.setVisibility(View.GONE);
                                til_routeType.setVisibility(View.VISIBLE);
                                til_arrangement.setVisibility(View.VISIBLE);
                                til_reason.setVisibility(View.GONE);
                                til_activityName.setVisibility(View.GONE);
                            } else {
                                finish();
                            }
                            // Options are loaded only after mode is set, because
                            // parseAndSetupOption picks its parsing branch from mode.
                            loadOptions();
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A malformed mode response leaves the form unusable, so the screen is
                            // closed rather than left half set up.
                            finish();
                            return false;
                        }
                    })
            );
            httpTask.execute();
        } catch (JSONException e) {
            // Only building the request JSON can throw here; the network call itself runs inside
            // HttpTask.
            finish();
            e.printStackTrace();
        }
    }

    /**
     * Fetches the dropdown data for the student and hands the "options" array to
     * parseAndSetupOption. A failed parse is only logged, which leaves the dropdowns empty and the
     * selected* indices at -1, so isFormValid then blocks submission.
     */
    public void loadOptions() {
        try {
            JSONObject json = new JSONObject();
            json.put("studentCode", studentCode);

            HttpTask httpTask = new HttpTask(
                    this,
                    "https://bus-service.example:8443/api/customer/notify.php?action=getChangeBusArrangementOption",
                    json,
                    true,
                    new Handler(msg -> {
                        try {
                            JSONObject responseJson = new JSONObject(msg.getData().getString("data"));
                            // Every list is emptied first so a repeated load rebuilds them instead
                            // of appending. reasonsByArrangement must be cleared with the
                            // arrangement groups, since its positions are computed from their
                            // sizes.
                            regularWeekDays.clear();
                            periodToSchoolTrips.clear();
                            periodBackHomeTrips.clear();
                            regularToSchoolTrips.clear();
                            regularBackHomeTrips.clear();
                            routeTypeOptions.clear();
                            arrangementsByRouteType.clear();
                            reasonsByArrangement.clear();
                            parseAndSetupOption(responseJson.getJSONArray("options"));
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    })
            );
            httpTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //parse and set up option
    private void parseAndSetupOption(JSONArray options) throws JSONException {
        // Decides whether the NORMAL-mode trip names are read from "name_c" or "name_e"; only the
        // language code "zh" selects "name_c".
        String currentLang = Locale.getDefault().getLanguage();
        boolean isChinese = currentLang.equals("zh");

        // Any mode other than NORMAL is parsed as SPECIAL.
        if (mode != BusArrangement.Mode.NORMAL) {
            // SPECIAL mode
            // Add days of week options
            ArrayList<String> daysOfWeekNames = new ArrayList<>();
            // The days-of-week labels come from BusArrangement rather than the server; the save
            // step reads the value from the same list at selectedDaysOfWeek.
            for (NameValue dow : BusArrangement.daysOfWeekOpts(this)) {
                daysOfWeekNames.add(dow.getName());
            }
            setSpinnerItems(spinner_daysOfWeek, daysOfWeekNames);
            selectedDaysOfWeek = 0;

            // Parse routeType, arrangement, and reason
            // We need to: 1) display routeType names 2) filter arrangements by routeType 3) filter reasons by arrangement
            
            // Get route type options from resources
            String[] routeTypeNames = getResources().getStringArray(R.array.route_type_item);
            // Positions here line up with R.array.route_type_item, so the value at index k is
            // shown with the name at index k.
            String[] routeTypeValues = {"P", "U"};  // Constant values
            
            // Group arrangements by routeType
            for (int i = 0; i < options.length(); i++) {
                JSONObject optItem = options.getJSONObject(i);
                
                // Extract routeType object
                JSONObject routeTypeObj = optItem.getJSONObject("routeType");
                // Each option carries one route type; several options may share a route type, and
                // their arrangements then go into the same group.
                String routeTypeValue = routeTypeObj.getString("value");
                
                // Map routeType value to display name using array index
                String routeTypeName = "";
                // A value not in routeTypeValues keeps its empty initial name.
                for (int k = 0; k < routeTypeValues.length; k++) {
                    if (routeTypeValues[k].equals(routeTypeValue)) {
                        // If the resource array is shorter than routeTypeValues, the raw value is
                        // shown instead of a name.
                        routeTypeName = k < routeTypeNames.length ? routeTypeNames[k] : routeTypeValue;
                        break;
                    }
                }
                
                // Find or create routeType entry
                int routeTypeIndex = -1;
                boolean routeTypeExists = false;
                // Linear search by value keeps one routeTypeOptions entry per route type, in order
                // of first appearance.
                for (int j = 0; j < routeTypeOptions.size(); j++) {
                    if (routeTypeOptions.get(j).getValue().equals(routeTypeValue)) {
                        routeTypeIndex = j;
                        routeTypeExists = true;
                        break;
                    }
                }
                
                if (!routeTypeExists) {
                    // A new route type gets its display entry and an empty arrangement group at
                    // the same index, keeping the two lists parallel.
                    routeTypeOptions.add(new NameValue(routeTypeName, routeTypeValue));
                    arrangementsByRouteType.add(new ArrayList<>());
                    routeTypeIndex = routeTypeOptions.size()-1;
                }
                
                // Process arrangements for this routeType
                ArrayList<NameValue> arrangementsList = arrangementsByRouteType.get(routeTypeIndex);
                JSONArray arrangements = routeTypeObj.getJSONArray("arrangements");
                for (int j = 0; j < arrangements.length(); j++) {
                    JSONObject arrObj = arrangements.getJSONObject(j);
                    String arrValue = arrObj.getString("value");
                    // Arrangement names come from BusArrangement's dictionary; a value missing
                    // from it is shown as the raw value.
                    String arrName = BusArrangement.dictArrangement(this).get(arrValue);
                    if (arrName == null) {
                        arrName = arrValue;
                    }
                    arrangementsList.add(new NameValue(arrName, arrValue));
                    
                    // Create reasons list
                    ArrayList<NameValue> reasonsList = new ArrayList<>();
                    // A missing or JSON-null "reasons" gives an empty list, which later makes
                    // handleArrangementSelection hide the reason field.
                    if (arrObj.has("reasons") && !arrObj.isNull("reasons")) {
                        JSONArray reasons = arrObj.getJSONArray("reasons");
                        for (int k = 0; k < reasons.length(); k++) {
                            // Each reason element is cast straight to JSONObject, so a non-object
                            // element throws and aborts the whole parse.
                            JSONObject reasonObj = (JSONObject) reasons.get(k);
                            String reasonValue = reasonObj.getString("value");
                            String reasonName = BusArrangement.dictReason(this).get(reasonValue);
                            reasonsList.add(new NameValue(reasonName, reasonValue));
                        }
                    }
                    // The entry goes at its flat index, after the earlier route-type groups and the
                    // arrangements already in its own group, so the sums below find it even when a
                    // route type comes back in a later option.
                    int arrangementFlatIndex = -1;
                    // Example: P gets a and b (flat 0, 1), then U gets c (-1 + 2 + 1 = 2). A later
                    // P option adds d, making P's size 3, so its index is -1 + 3 = 2 and c's
                    // reasons move to 3, matching P(a, b, d), U(c).
                    for (int k = 0; k <= routeTypeIndex; k++) {
                        arrangementFlatIndex += arrangementsByRouteType.get(k).size();
                    }
                    reasonsByArrangement.add(arrangementFlatIndex, reasonsList);
                }
            }
            
            // Same steps as the route-type click handler: select the first route type, load its
            // arrangements, select the first one and refresh reasons.
            setSpinnerItems(spinner_routeType, routeTypeOptions);
            // Automatically select first item if not empty
            this.selectedRouteType = routeTypeOptions.isEmpty() ? -1 : 0;
            if (this.selectedRouteType >= 0 && this.selectedRouteType < arrangementsByRouteType.size()) {
                ArrayList<NameValue> arrangements = arrangementsByRouteType.get(selectedRouteType);
                setSpinnerItems(spinner_arrangement, arrangements);
                // Automatically select first item if not empty
                this.selectedArrangement = arrangements.isEmpty() ? -1 : 0;
                if (this.selectedArrangement >= 0) {
                    handleArrangementSelection();
                }
            }
        } else {
            // NORMAL mode
            for (int i = 0; i < options.length(); i++) {
                JSONObject optItem = options.getJSONObject(i);
                ArrayList<NameValue> toSchoolTrips = new ArrayList<>();
                ArrayList<NameValue> backHomeTrips = new ArrayList<>();
                JSONArray toSchools = optItem.getJSONArray("toSchools");
                for (int j = 0; j < toSchools.length(); j++) {
                    JSONObject tsItem = toSchools.getJSONObject(j);
                    // Each trip pairs a localised display name with the "value" sent on save.
                    toSchoolTrips.add(new NameValue(isChinese ? tsItem.getString("name_c") : tsItem.getString("name_e"), tsItem.getString("value")));
                }
                JSONArray backHomes = optItem.getJSONArray("backHomes");
                for (int j = 0; j < backHomes.length(); j++) {
                    JSONObject bkItem = backHomes.getJSONObject(j);
                    backHomeTrips.add(new NameValue(isChinese ? bkItem.getString("name_c") : bkItem.getString("name_e"), bkItem.getString("value")));
                }
                // An option whose weekDay is empty fills the PERIOD lists; if several do, the last
                // one wins. Every other option appends a weekday with its two trip lists at the
                // same index.
                if (optItem.getString("weekDay").isEmpty()) {
                    periodToSchoolTrips = toSchoolTrips;
                    periodBackHomeTrips = backHomeTrips;
                } else {
                    regularWeekDays.add(optItem.getString("weekDay"));
                    regularToSchoolTrips.add(toSchoolTrips);
                    regularBackHomeTrips.add(backHomeTrips);
                }
            }
            
            // The effective-mode labels come from resources while the values sent come from
            // effectiveMode_v by the same index.
            setSpinnerItems(spinner_effectiveMode, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.effective_mode_item))));
            // Index 0 is selected in code, so the form starts in that mode without a click and
            // shows its trip lists.
            selectedEffectiveMode = 0;
            if (effectiveMode_v[0].equals("PERIOD")) {
                til_weekDay.setVisibility(View.GONE);
                setSpinnerItems(spinner_toSchool, periodToSchoolTrips);
                setSpinnerItems(spinner_backHome, periodBackHomeTrips);
                if (!periodToSchoolTrips.isEmpty()) {
                    selectedToSchool = 0;
                    selectedBackHome = 0;
                }
            } else {
                til_weekDay.setVisibility(View.VISIBLE);
                setSpinnerItems(spinner_weekDay, regularWeekDays);
                if (!regularWeekDays.isEmpty()) {
                    selectedWeekDay = 0;
                    setSpinnerItems(spinner_toSchool, regularToSchoolTrips.get(0));
                    setSpinnerItems(spinner_backHome, regularBackHomeTrips.get(0));
                }
            }
        }
    }

    // Helper method to handle arrangement selection and reason filtering
    private void handleArrangementSelection() {
        if (mode == BusArrangement.Mode.SPECIAL) {
            // Calculate the index in reasonsByArrangement for the selected arrangement
            // reasonsByArrangement is indexed by arrangement position in the flattened list
            if (selectedRouteType >= 0 && selectedArrangement >= 0) {
                // Find the position of selected arrangement in the flattened list
                int arrangementFlatIndex = 0;
                // Example: group sizes 2 and 3, selectedRouteType 1 and selectedArrangement 2 give
                // 2 + 2 = 4, the last of five flattened entries.
                for (int i = 0; i < selectedRouteType; i++) {
                    arrangementFlatIndex += arrangementsByRouteType.get(i).size();
                }
                arrangementFlatIndex += selectedArrangement;
                
                // Out-of-range positions leave the reason fields as they were instead of throwing.
                if (arrangementFlatIndex < reasonsByArrangement.size()) {
                    ArrayList<NameValue> reasons = reasonsByArrangement.get(arrangementFlatIndex);
                    if (reasons.isEmpty()) {
                        til_reason.setVisibility(View.GONE);
                        til_activityName.setVisibility(View.GONE);
                        // The -1 tells isFormValid and saveChangeBusArrangement to skip the
                        // reason.
                        this.selectedReason = -1;
                    } else {
                        til_reason.setVisibility(View.VISIBLE);
                        setSpinnerItems(spinner_reason, reasons);
                        // Automatically select first item if not empty
                        this.selectedReason = 0;
                        handleReasonSelection();
                    }
                }
            }
        }
    }

    // Helper method to handle reason selection and activityName visibility
    private void handleReasonSelection() {
        if (selectedReason >= 0) {
            // Calculate the index in reasonsByArrangement for the selected arrangement
            int arrangementFlatIndex = 0;
            for (int i = 0; i < selectedRouteType; i++) {
                arrangementFlatIndex += arrangementsByRouteType.get(i).size();
            }
            arrangementFlatIndex += selectedArrangement;
            
            if (arrangementFlatIndex < reasonsByArrangement.size()) {
                ArrayList<NameValue> reasons = reasonsByArrangement.get(arrangementFlatIndex);
                if (selectedReason < reasons.size()) {
                    if (reasons.get(selectedReason).getValue().equals("ACTIVITY")) {
                        til_activityName.setVisibility(View.VISIBLE);
                    } else {
                        til_activityName.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Validates the form, shows a progress dialog and posts the change. The body always has the
     * student code and both dates, plus either the trip fields for NORMAL or the days-of-week,
     * route-type, arrangement and optional reason fields for SPECIAL. The progress dialog is
     * dismissed on every response path and on a request-building error.
     */
    private void saveChangeBusArrangement() {

        if(!isFormValid()){
            return;
        }

        // Shown only after validation passes, so a rejected form never leaves a dialog to dismiss.
        showProgressDialog();

        try {
            JSONObject json = new JSONObject();
            json.put("studentCode", studentCode);
            // The dates are sent as the text shown in the fields, which onClick keeps in
            // yyyy-MM-dd form.
            json.put("effectiveDateFrom", et_effectiveDateFrom.getEditableText().toString());
            json.put("effectiveDateTo", et_effectiveDateTo.getEditableText().toString());

            if (mode == BusArrangement.Mode.NORMAL) {
                // The type string comes from effectiveMode_v at the picked position, and it also
                // decides which trip lists the indices below read from.
                json.put("type", effectiveMode_v[selectedEffectiveMode]);
                if (effectiveMode_v[selectedEffectiveMode].equals("PERIOD")) {
                    // PERIOD sends an empty weekDay, the same way the options response marks
                    // PERIOD trips.
                    json.put("weekDay", "");
                    json.put("toSchool", periodToSchoolTrips.get(selectedToSchool).getValue());
                    json.put("backHome", periodBackHomeTrips.get(selectedBackHome).getValue());
                } else {
                    json.put("weekDay", regularWeekDays.get(selectedWeekDay));
                    // REGULAR reads the trip values from the selected weekday's lists, matching
                    // what the dropdowns were loaded with.
                    json.put("toSchool", regularToSchoolTrips.get(selectedWeekDay).get(selectedToSchool).getValue());
                    json.put("backHome", regularBackHomeTrips.get(selectedWeekDay).get(selectedBackHome).getValue());
                }
            } else if (mode == BusArrangement.Mode.SPECIAL) {
                // Get daysOfWeek value
                json.put("daysOfWeek", BusArrangement.daysOfWeekOpts(this).get(selectedDaysOfWeek).getValue());
                
                // Get routeType value
                json.put("routeType", routeTypeOptions.get(selectedRouteType).getValue());
                
                // Get arrangement value
                json.put("arrangement", arrangementsByRouteType.get(selectedRouteType).get(selectedArrangement).getValue());
                
                // Get reason value
                if (selectedReason >= 0) {
                    // Calculate the index in reasonsByArrangement for the selected arrangement
                    int arrangementFlatIndex = 0;
                    // Same flattened-index sum as handleArrangementSelection, used to find the
                    // reason list for the chosen arrangement.
                    for (int i = 0; i < selectedRouteType; i++) {
                        arrangementFlatIndex += arrangementsByRouteType.get(i).size();
                    }
                    arrangementFlatIndex += selectedArrangement;
                    
                    if (arrangementFlatIndex < reasonsByArrangement.size()) {
                        ArrayList<NameValue> reasons = reasonsByArrangement.get(arrangementFlatIndex);
                        if (selectedReason < reasons.size()) {
                            String reasonValue = reasons.get(selectedReason).getValue();
                            json.put("reason", reasonValue);
                            
                            // Get activityName if reason is ACTIVITY
                            if (reasonValue.equals("ACTIVITY")) {
                                // The activity name is trimmed before sending; isFormValid has
                                // already refused a name that is blank after trimming.
                                json.put("activityName", et_activityName.getText().toString().trim());
                            }
                        }
                    }
                }
            }

            HttpTask httpTask = new HttpTask(
                    this,
                    "https://bus-service.example:8443/api/customer/notify.php?action=saveChangeBusArrangement",
                    json,
                    true,
                    new Handler(msg -> {
                        try {
                            JSONObject responseJson = new JSONObject(msg.getData().getString("data"));
                            // Dismissed before the error code is read so that each outcome below,
                            // including an exception, starts with the progress dialog gone.
                            dismissProgressDialog();

                            int error = responseJson.getInt("error");

                            // Error 0 confirms with a toast and closes the screen; -1 with
                            // "errorMessage" shows the server's text; anything else shows the
                            // generic retry dialog.
                            if (error == 0) {
                                Toast.makeText(getBaseContext(),getResources().getString(R.string.submit_success),Toast.LENGTH_SHORT).show();

                                finish();
                            } else if (error == -1 && responseJson.has("errorMessage"))
                                showMessageDialog(getString(R.string.error), responseJson.getString("errorMessage"));
                            else
                                showErrorDialog();

                            return true;
                        } catch (Exception e) {
                            // An unparseable response is treated like any other failure: progress
                            // dialog gone and the generic error shown.
                            dismissProgressDialog();
                            showErrorDialog();
                            e.printStackTrace();
                            return false;
                        }
                    })
            );

            httpTask.execute();
        } catch (JSONException e) {
            dismissProgressDialog();
            showErrorDialog();
            e.printStackTrace();
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, showing an error dialog naming the
     * missing field and returning false. The date-range check applies to both modes; the rest
     * depend on mode.
     */
    private boolean isFormValid() {

        // Check date time range
        if (effectiveDateTo.getTimeInMillis() < effectiveDateFrom.getTimeInMillis()) {
            AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
            alertDialogBuilder.setTitle(R.string.error);
            alertDialogBuilder.setMessage(R.string.end_date_cannot_earlier_than_start_date);
            alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

            return false;
        }

        // In NORMAL mode only REGULAR needs a weekday; both trip indices are required in either
        // effective mode.
        if(mode == BusArrangement.Mode.NORMAL){
            // Without loaded options no effective mode is chosen, and the trip check below refuses.
            if (selectedEffectiveMode >= 0 && effectiveMode_v[selectedEffectiveMode].equals("REGULAR")) {
                // Reached when REGULAR is chosen but no weekday was loaded, since selectedWeekDay
                // is set only when regularWeekDays has entries.
                if(selectedWeekDay < 0) {
                    AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                    alertDialogBuilder.setTitle(R.string.error);
                    alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.week_day));
                    alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                    return false;
                }
            }

            // Stays -1 when the options response gave no trips for the chosen effective mode.
            if(selectedToSchool < 0) {
                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.to_school));
                alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }

            if(selectedBackHome < 0) {
                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.back_home_or_after_school_activities));
                alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }
        } else if(mode == BusArrangement.Mode.SPECIAL){
            // The SPECIAL checks go from route type to arrangement to reason to activity name; the
            // last two apply only while their fields are visible, as set by
            // handleArrangementSelection and handleReasonSelection.
            if(selectedRouteType < 0) {
                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.route_type));
                alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }

            // Stays -1 when the chosen route type's group has no arrangements.
            if(selectedArrangement < 0) {
                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.arrangement));
                alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }

            // Check if reason is visible and required
            if (til_reason.getVisibility() == View.VISIBLE && selectedReason < 0) {
                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.reason));
                alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }

            // Check if activityName is required
            if (til_activityName.getVisibility() == View.VISIBLE && et_activityName.getText().toString().trim().isEmpty()) {
                AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                alertDialogBuilder.setTitle(R.string.error);
                alertDialogBuilder.setMessage(getString(R.string.please_input) + " " + getString(R.string.activity_name));
                alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up button acts the same as the system back action.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The two date fields are matched by identity against the views found in onCreate.
        if (v == et_effectiveDateFrom) {
            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(pickerSelection(effectiveDateFrom)).build();
            picker.addOnPositiveButtonClickListener(selection -> {
                // The picker's selection is read in UTC so the calendar day is the one picked;
                // read in the device zone it could fall on the previous day west of UTC.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTimeInMillis(selection);

                // Only year, month and day are copied, so the local Calendar keeps its time of day
                // and the yyyy-MM-dd text shows the picked date.
                effectiveDateFrom.set(Calendar.YEAR, c.get(Calendar.YEAR));
                effectiveDateFrom.set(Calendar.MONTH, c.get(Calendar.MONTH));
                effectiveDateFrom.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

                et_effectiveDateFrom.setText(df.format(effectiveDateFrom.getTime()));
            });

            picker.show(getSupportFragmentManager(), "EFFECTIVE_DATE_FROM_PICKER");
        } else if (v == et_effectiveDateTo) {
            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setSelection(pickerSelection(effectiveDateTo)).build();
            picker.addOnPositiveButtonClickListener(selection -> {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTimeInMillis(selection);

                effectiveDateTo.set(Calendar.YEAR, c.get(Calendar.YEAR));
                effectiveDateTo.set(Calendar.MONTH, c.get(Calendar.MONTH));
                effectiveDateTo.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

                et_effectiveDateTo.setText(df.format(effectiveDateTo.getTime()));
            });

            picker.show(getSupportFragmentManager(), "EFFECTIVE_DATE_TO_PICKER");
        } else if (v == btn_submit) {
            // Submission goes through saveChangeBusArrangement, which validates before sending
            // anything.
            saveChangeBusArrangement();
        }
    }

    /**
     * Replaces the dropdown's adapter with one over the given list and shows the first element's
     * toString as its text. It does not change any selected* index; callers set those to match.
     */
    private void setSpinnerItems(MaterialAutoCompleteTextView spinner, ArrayList spinnerValues) {
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.dropdown_menu_popup_item, spinnerValues);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(spinnerArrayAdapter);
        // With a null or empty list the adapter is still replaced, but the text already shown in
        // the field is left as it was.
        if(spinnerValues != null && !spinnerValues.isEmpty()){
            // Passing false to setText stops the text change from filtering the list and opening
            // the dropdown.
            spinner.setText(spinnerValues.get(0).toString(), false);
            spinner.performCompletion();
        }
    }

    /**
     * The generic failure dialog; its neutral button only closes it, as does touching outside.
     */
    private void showErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again));
        alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Shows a server-supplied message, used when the save response has error -1 with
     * "errorMessage".
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton(getString(R.string.confirm), (dialog, which) -> {
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
}
