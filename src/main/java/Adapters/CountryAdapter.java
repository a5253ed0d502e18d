package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import gr.iqs.welift_client.R;

import java.util.ArrayList;

import objects.Country;

/**
 * Rows of ChooseCountryDialogFragment: flag, country name and, for the phone prefix choosers
 * (who_called 1, 2 and 5), the prefix; the language choosers (3 and 4) show no prefix.
 */
public class CountryAdapter extends ArrayAdapter<Country> {
    private final int layout;
    private final Integer who_called;

    public CountryAdapter(Context context, int layout, ArrayList<Country> countries, Integer who_called) {
        super(context, layout, countries);
        this.layout = layout;
        this.who_called = who_called;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Country country = getItem(position);

        ((TextView) convertView.findViewById(R.id.register_country_name)).setText(country.getName());
        TextView prefix = (TextView) convertView.findViewById(R.id.register_country_prefix);
        prefix.setText(country.getPhone());
        prefix.setVisibility(who_called == 3 || who_called == 4 ? View.GONE : View.VISIBLE);

        // Same flag pictures as the chooser puts on the calling screen
        Picasso.with(getContext())
                .load("http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png")
                .into((ImageView) convertView.findViewById(R.id.register_country_flag));
        return convertView;
    }
}
