/*
 * Shows a name-sorted list of countries in a dialog and writes the chosen one back into static
 * fields and views of the screen that opened it. open stores an integer caller code in the
 * arguments, onCreateView reads it, loads and sorts the countries, and the click listener branches
 * on that code: 1 and 2 set a phone prefix and flag for registration or the account, 3 and 4 map
 * the country to a language code, and 5 sets the login telephone prefix. print_and_dismiss then
 * either saves the login language and restarts the activity (code 4) or closes the dialog, and
 * onDismiss sets the caller's openDialogState to true.
 */
package com.example.kostas.iqtaxi;

import Adapters.CountryAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import definitions.CountrySelected;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import objects.Country;

public class ChooseCountryDialogFragment extends DialogFragment {

    /**
     * Caller code read from the arguments in onCreateView; it picks the branch in the click
     * listener, the save-and-restart path in print_and_dismiss and the flag set in onDismiss. A
     * code outside 1 to 5 only closes the dialog.
     */
    private Integer who_called;

    /**
     * Raw list of Country objects, sorted by name in onCreateView; clicked positions index
     * straight into it, so it must stay in the same order as the adapter's data.
     */
    ArrayList countries;
    CountrySelected country_selected;
    /**
     * Language code picked for the login screen (code 4); reset on each onCreateView and saved by
     * print_and_dismiss.
     */
    private String lang_iso_for_login;

    public ChooseCountryDialogFragment() {
        // Required empty public constructor
    }

    /** Shows the list for one of its callers (the who_called codes above). */
    public static void open(FragmentManager manager, int who_called) {
        // The caller code goes in the arguments Bundle rather than a field, so it is still there
        // when the system recreates the fragment from its arguments.
        ChooseCountryDialogFragment dialog = new ChooseCountryDialogFragment();
        Bundle args = new Bundle();
        args.putInt("who_called", who_called);
        dialog.setArguments(args);
        dialog.show(manager, "choose_country_dialog");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing argument gives 0, which matches no branch.
        who_called = getArguments().getInt("who_called", 0);
        lang_iso_for_login = "";
        View v = inflater.inflate(R.layout.fragment_choose_country_dialog, container, false);

        ListView list = (ListView) v.findViewById(R.id.account_country_list);
        countries = Country.fetchCountries(getActivity(), who_called);
        // Sorting happens before the adapter is built, so a clicked position maps to the same
        // Country in countries. String.compareTo is case-sensitive and compares UTF-16 code units:
        // "Germany" comes before "Greece" because 'e' (101) is lower than 'r' (114), and any name
        // starting with an uppercase letter comes before one starting with a lowercase letter.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country obj1, Country obj2) {
                return obj1.getName().compareTo(obj2.getName());
            }
        });
        CountryAdapter arrayadapter = new CountryAdapter(getActivity(), R.layout.register_country_row, countries, who_called);

        list.setAdapter(arrayadapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String flag_url;
                // The cast is needed because countries is a raw ArrayList.
                Country country = (Country) countries.get(position);
                // EXECUTE the function for what comes after the selection of the country
                if (who_called == 2) {
                    // this is AccountFragment
                    AccountFragment.country_iso = country.getIso2();
                    // The prefix field and flag image are static members of AccountFragment, so
                    // that fragment's views must still exist when this runs.
                    AccountFragment.account_country_prefix.setText(country.getPhone());

                    flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    flag_url = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";
                    Log.i("Flag: ", flag_url);
                    // Picasso loads the flag asynchronously into the caller's ImageView, so the
                    // image can appear after this dialog has closed.
                    Picasso.with(getActivity())
                            .load(flag_url)
                            .into(AccountFragment.flag_image);

                } else if (who_called == 1) {
                    //Register
                    RegisterDialogFragment.country_iso = country.getIso2();
                    // Same steps as the account branch, aimed at RegisterDialogFragment's static
                    // fields.
                    RegisterDialogFragment.number_prefix.setText(country.getPhone());

                    flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    flag_url = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";
                    Log.i("Flag: ", flag_url);
                    Picasso.with(getActivity())
                            .load(flag_url)
                            .into(RegisterDialogFragment.flag_image);

                    // reset the referral selection
                    RegisterDialogFragment.refID = null;
                    // A new country clears any earlier referral: refID becomes null, and both the
                    // stored name and the visible text go back to the how_did_you_find_us prompt.
                    RegisterDialogFragment.refName = getResources().getString(R.string.how_did_you_find_us);
                    RegisterDialogFragment.account_referred.setText(getResources().getString(R.string.how_did_you_find_us));

                } else if (who_called == 3) {
                    // The flag is set before the code is picked, so it is true even when the
                    // country matches none of the cases below.
                    SettingsFragment.changed_language = true;
                    // Settings Language Changer

                    String country_iso = country.getIso2();
                    //I set custom language ISO returned by the flag of the country (that is set in the country object as iso2)
                    // to determine WHICH FLAG are we clicking and load the custom language for the app.
                    switch (country_iso.toLowerCase()) {
                        // The ISO2 code is lower-cased to match these labels, so "GR" and "gr"
                        // both select greek_lang_iso. A country outside these nine leaves
                        // SettingsFragment.language_iso unchanged.
                        case "us":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_lang_iso);
                            break;
                        case "gr":
                            SettingsFragment.language_iso = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "ro":
                            SettingsFragment.language_iso = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "es":
                            SettingsFragment.language_iso = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "bg":
                            SettingsFragment.language_iso = getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                        case "de":
                            SettingsFragment.language_iso = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "sa":
                            SettingsFragment.language_iso = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "tr":
                            SettingsFragment.language_iso = getResources().getString(R.string.turkish_lang_iso);
                            break;
                    }

                    flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
                    flag_url = "http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png";
                    Log.i("Debug: ", flag_url);
                    // Shows the chosen flag on the settings screen.
                    Picasso.with(getActivity())
                            .load(flag_url)
                            .into(SettingsFragment.flag_image);

                } else if (who_called == 4) {
                    // User is trying to select to change his choice and automatically select language in this way
                    String country_iso = country.getIso2();
                    //I set custom language ISO returned by the flag of the country (that is set in the country object as iso2)
                    // to determine WHICH FLAG are we clicking and load the custom language for the app.
                    switch (country_iso.toLowerCase()) {
                        // Same mapping as the settings branch, but the result goes into
                        // lang_iso_for_login. An unmatched country leaves the value set in
                        // onCreateView, and print_and_dismiss then saves that value.
                        case "us":
                            lang_iso_for_login = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gr":
                            lang_iso_for_login = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "de":
                            lang_iso_for_login = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "ro":
                            lang_iso_for_login = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "bg":
                            lang_iso_for_login = getResources().getString(R.string.bulgarian_lang_iso);
                            break;
                        case "tr":
                            lang_iso_for_login = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "gb":
                            lang_iso_for_login = getResources().getString(R.string.english_lang_iso);
                            break;
                        case "es":
                            lang_iso_for_login = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "sa":
                            lang_iso_for_login = getResources().getString(R.string.arab_lang_iso);
                            break;
                    }

                    flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
                    flag_url = "http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png";
                    Log.i("Debug", flag_url);
                    // Only the flag image changes here; saving the language and restarting happen
                    // in print_and_dismiss.
                    Picasso.with(getActivity())
                            .load(flag_url)
                            .into(LogInFragment.language_flag_image);

                } else if (who_called == 5) {
                    // User is selecting the telephone prefix country on the login screen
                    LogInFragment.telephone_iso = country.getIso2();
                    // Only the telephone prefix and its flag change; the login language is left as
                    // it is.
                    LogInFragment.telephone_prefix.setText(country.getPhone());

                    flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase());
                    flag_url = "http://www.geognos.com/api/en/countries/flag/" + country.getIso2() + ".png";
                    Log.i("Debug", flag_url);
                    Picasso.with(getActivity())
                            .load(flag_url)
                            .into(LogInFragment.telephone_flag);
                }
                // Runs after every branch, including a caller code that has no branch.
                print_and_dismiss();
            }
        });

        // Cancel closes the dialog without touching any caller field; onDismiss still runs and
        // sets the caller's openDialogState.
        Button cancel = (Button) v.findViewById(R.id.call_taxi_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog and do nothing
                getDialog().dismiss();

            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Applies the dialog_up_down_animation style to the window's enter and exit animations
        // before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    /**
     * Ends the selection. For code 4 the language is saved through UserProfileHandler, and the
     * hosting activity is finished and started again with its own Intent so its resources load in
     * the new language. Every other code just dismisses the dialog.
     */
    public void print_and_dismiss(){
        Log.i("IQTaxi", "Country Selected");
        if (who_called == 4) {
            UserProfileHandler.save_user_language(getActivity(), lang_iso_for_login);

            // restart activity to change language
            Intent refresh = getActivity().getIntent();
            getActivity().finish();
            startActivity(refresh);

        } else {
            getDialog().dismiss();
        }
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        // Sets openDialogState to true on the fragment that matches the caller code; codes 4 and 5
        // both belong to LogInFragment. This runs on every dismissal, including the cancel button.
        switch (who_called) {
            case 1:
                RegisterDialogFragment.openDialogState = true;
                break;
            case 2:
                AccountFragment.openDialogState = true;
                break;
            case 3:
                SettingsFragment.openDialogState = true;
                break;
            case 4:
                LogInFragment.openDialogState = true;
                break;
            case 5:
                LogInFragment.openDialogState = true;
                break;
        }
    }
}
