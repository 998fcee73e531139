package itom.framework.http.attr;

/**
 * A name/value pair, used for headers, query parameters, form data and credentials.
 */
public class NVPair {

    /**
     * Both fields are final and never checked, so a pair keeps null or any other value exactly as
     * given.
     */
    private final String name;
    private final String value;

    /**
     * Creates a pair of the given name and value.
     *
     * @param name name of the pair
     * @param value value of the pair
     */
    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return name of the pair
     */
    public String getName() {
        return name;
    }

    /**
     * @return value of the pair
     */
    public String getValue() {
        return value;
    }
}
