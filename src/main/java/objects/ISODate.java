package objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A moment as ISO 8601 text in UTC, e.g. "2024-05-01T10:20:30Z"; new ISODate() is now.
 */
public class ISODate {
    String date;

    public ISODate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = format.format(new Date());
    }

    ISODate(String date) {
        this.date = date;
    }
}
