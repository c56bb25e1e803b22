package hk.com.calvorix.sbs.app.Customer;

/**
 * A label shown to the user paired with the value sent to the server. toString gives the label,
 * so adapters and setText show it.
 */
public class NameValue {
    private final String name;
    private final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
