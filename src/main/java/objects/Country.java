package objects;

import android.content.Context;

import gr.iqs.welift_client.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A country as the country choosers list it: its ISO 3166 code, phone prefix and name in the
 * app's language.
 */
public class Country {
    private String iso2;
    private String phone;
    private String name;

    Country(String iso2, String phone, Locale language) {
        this.iso2 = iso2;
        this.phone = phone;
        this.name = new Locale("", iso2).getDisplayCountry(language);
    }

    /**
     * The countries to choose from: the app's languages' countries for the language choosers
     * (who_called 3 and 4), else the countries of the phone prefixes. Each resource entry is
     * "ISO2:+prefix".
     */
    public static ArrayList<Country> fetchCountries(Context context, Integer who_called) {
        int list = (who_called == 3 || who_called == 4) ? R.array.language_countries : R.array.phone_countries;
        ArrayList<Country> countries = new ArrayList<>();
        for (String entry : context.getResources().getStringArray(list)) {
            String[] parts = entry.split(":");
            countries.add(new Country(parts[0], parts[1], context.getResources().getConfiguration().locale));
        }
        return countries;
    }

    /**
     * The phone prefix of the country with this ISO code, "" when it is not among the phone
     * prefix countries.
     */
    public static String phonePrefix(Context context, String iso2) {
        for (Country country : fetchCountries(context, 1))
            if (country.iso2.equalsIgnoreCase(iso2)) return country.phone;
        return "";
    }

    public String getName() {
        return name;
    }

    public String getIso2() {
        return iso2;
    }

    public String getPhone() {
        return phone;
    }
}
