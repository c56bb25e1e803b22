/*
 * Holds one bus arrangement record in one of two shapes, and supplies localized labels for the
 * codes it uses. One constructor fills a route-type and arrangement record; the other fills a
 * weekday schedule with to-school and back-home values and a status. Fields the chosen constructor
 * does not set stay null. The static helpers turn arrangement codes, reason codes and weekday
 * choices into text from the given Context's resources.
 */
package hk.com.calvorix.sbs.app.Customer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BusArrangement {
    public String id;
    public String routeType;
    public String arrangement;

    public String weekDay;
    public String toSchool;
    public String backHome;
    public String effectiveDateFrom;
    public String effectiveDateTo;
    public String status;

    public enum Mode {
        NORMAL,
        SPECIAL
    }


    /**
     * Leaves weekDay, toSchool, backHome and status null.
     */
    public BusArrangement (String id, String routeType, String arrangement, String effectiveDateFrom, String effectiveDateTo) {
        this.id = id;
        this.routeType = routeType;
        this.arrangement = arrangement;
        this.effectiveDateFrom = effectiveDateFrom;
        this.effectiveDateTo = effectiveDateTo;
    }

    /**
     * Leaves routeType and arrangement null until their setters are called.
     */
    public BusArrangement (String id, String weekDay, String toSchool, String backHome, String effectiveDateFrom, String effectiveDateTo, String status) {
        this.id = id;
        this.weekDay = weekDay;
        this.toSchool = toSchool;
        this.backHome = backHome;
        this.effectiveDateFrom = effectiveDateFrom;
        this.effectiveDateTo = effectiveDateTo;
        this.status = status;
    }

    public String getId () {
        return id;
    }

    public String getWeekDay () {
        return weekDay;
    }

    public String getToSchool () {
        return toSchool;
    }

    public String getBackHome () {
        return backHome;
    }

    public String getEffectiveDateFrom () {
        return effectiveDateFrom;
    }

    public String getEffectiveDateTo () {
        return effectiveDateTo;
    }

    public String getStatus () {
        return status;
    }


    public String getRouteType() {
        return routeType;
    }

    public void setRouteType(String routeType) {
        this.routeType = routeType;
    }

    public String getArrangement() {
        return arrangement;
    }

    public void setArrangement(String arrangement) {
        this.arrangement = arrangement;
    }



    /**
     * Builds a new map on each call, using the context's current locale; looking up a code not
     * listed here returns null.
     */
    public static Map<String, String> dictArrangement(Context context) {
        Map<String, String> dict = new HashMap<>() ;
        dict.put("NOT_RIDING", context.getString(R.string.not_riding));
        dict.put("CHANGE_STOP", context.getString(R.string.change_stop));
        dict.put("CHANGE_TRIP_TIME", context.getString(R.string.change_trip_time));
        dict.put("MUST_RIDING", context.getString(R.string.must_riding));
        return dict;
    }

    /**
     * Follows the same pattern for absence reasons: four upper-case codes, each mapped to its
     * localized label.
     */
    public static Map<String, String> dictReason(Context context) {
        Map<String, String> dict = new HashMap<>() ;
        dict.put("WALKER", context.getString(R.string.walker));
        dict.put("ABSENT", context.getString(R.string.absent));
        dict.put("EARLY_LEAVE", context.getString(R.string.early_leave));
        dict.put("ACTIVITY", context.getString(R.string.activity));
        return dict;
    }

    /**
     * Index 0 is WHOLE_PERIOD, followed by Monday to Friday in order, with no weekend entries.
     * Each entry pairs a localized label with the code.
     */
    public static ArrayList<NameValue> daysOfWeekOpts(Context context) {
        ArrayList<NameValue> options = new ArrayList<>();
        options.add(new NameValue(context.getString(R.string.dates_or_period),"WHOLE_PERIOD"));
        options.add(new NameValue(context.getString(R.string.every_monday), "MONDAY"));
        options.add(new NameValue(context.getString(R.string.every_tuesday), "TUESDAY"));
        options.add(new NameValue(context.getString(R.string.every_wednesday), "WEDNESDAY"));
        options.add(new NameValue(context.getString(R.string.every_thursday), "THURSDAY"));
        options.add(new NameValue(context.getString(R.string.every_friday), "FRIDAY"));
        return options;
    }
}
