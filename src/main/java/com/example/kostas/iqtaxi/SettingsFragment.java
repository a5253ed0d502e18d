package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import definitions.LanguageHandler;
import definitions.UserProfileHandler;

/**
 * The passenger's settings: the app language, shown by its country's flag and chosen with
 * ChooseCountryDialogFragment (caller 3); the trip details mail ("email_checked"), miles or
 * kilometres, and a map that stays movable. Saving tells the map screen, and a new language
 * restarts the screen in it.
 */
public class SettingsFragment extends Fragment {

    // Written by ChooseCountryDialogFragment when a language is chosen
    public static boolean changed_language;
    public static String language_iso;
    public static ImageView flag_image;
    // False while the language chooser is open, so that it opens once
    public static boolean openDialogState = true;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The language is saved as e.g. "el_GR": its flag is the country part's
        language_iso = UserProfileHandler.user_language(getActivity());
        changed_language = false;
        openDialogState = true;
        flag_image = (ImageView) v.findViewById(R.id.settings_flag);
        String[] parts = language_iso.split("_");
        Picasso.with(getActivity())
                .load("http://www.geognos.com/api/en/countries/flag/" + parts[parts.length - 1].toUpperCase() + ".png")
                .into(flag_image);

        v.findViewById(R.id.settings_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (openDialogState) {
                    openDialogState = false;
                    ChooseCountryDialogFragment.open(getFragmentManager(), 3);
                }
            }
        });

        final CheckBox email_checked = (CheckBox) v.findViewById(R.id.settings_email_checked);
        email_checked.setChecked(shared_preferences.getBoolean("email_checked", false));
        // The app tests the distance units for a "k" (kilometres)
        final CheckBox miles = (CheckBox) v.findViewById(R.id.settings_miles);
        miles.setChecked(!UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k"));
        final CheckBox map_touch = (CheckBox) v.findViewById(R.id.settings_map_touch);
        map_touch.setChecked(UserProfileHandler.user_map_touch_enabled(getActivity()));

        ((Button) v.findViewById(R.id.settings_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shared_preferences.edit().putBoolean("email_checked", email_checked.isChecked()).apply();
                UserProfileHandler.save_user_distance_metric(getActivity(), miles.isChecked() ? "mi" : "km");
                UserProfileHandler.save_user_map_touch_enabled(getActivity(), map_touch.isChecked());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("gr.iqtaxi.client.SETTINGS_UPDATED_ACTION"));

                if (changed_language) {
                    changed_language = false;
                    UserProfileHandler.save_user_language(getActivity(), language_iso);
                    LanguageHandler.Init(getActivity());
                    LanguageHandler.sharedInstance(getActivity()).changeAppLanguage(null);

                    // restart the activity in the new language
                    Intent refresh = getActivity().getIntent();
                    getActivity().finish();
                    startActivity(refresh);
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        return v;
    }
}
