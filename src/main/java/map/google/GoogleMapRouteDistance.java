package map.google;

import java.util.List;

/**
 * Answer of the Google Distance Matrix for one origin and one destination.
 */
public class GoogleMapRouteDistance {
    private List<String> destination_addresses;
    private List<String> origin_addresses;
    private List<Row> rows;

    public List<String> getDestination_addresses() {
        return destination_addresses;
    }

    public List<String> getOrigin_addresses() {
        return origin_addresses;
    }

    public TextValue getDistance() {
        return rows.get(0).elements.get(0).distance;
    }

    public TextValue getDuration() {
        return rows.get(0).elements.get(0).duration;
    }

    static class Row {
        List<Element> elements;
    }

    static class Element {
        TextValue distance;
        TextValue duration;
    }

    /**
     * A length (metres) or a time (seconds) and its text.
     */
    public static class TextValue {
        public String text;
        public int value;
    }
}
