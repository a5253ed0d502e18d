/*
 * Shows the passenger's stored details in editable fields and lets them pick a country through a
 * chooser dialog. The country state lives in static fields, so the chooser can update the prefix
 * text and flag of the shown screen directly. Saving sends every field in one upd_profile GET to
 * the legacy server. Only a resultCode of 0 copies the values into the stored profile; any other
 * answer or a network error shows an alert and leaves the profile unchanged.
 */
package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.MiscUtils;

import objects.Country;

import org.json.JSONObject;

/**
 * The passenger's details from the stored profile: names, e-mail, mobile with its country prefix
 * and flag (ChooseCountryDialogFragment, caller 2). Saving sends them to the server and then
 * keeps them in the profile.
 */
public class AccountFragment extends Fragment {

    // Written by ChooseCountryDialogFragment when a country is chosen
    public static String country_iso;
    /**
     * Static so the chooser can write a new prefix into it; it points at the view of the latest
     * onCreateView, and its text is what save sends as prefix.
     */
    public static TextView account_country_prefix;
    public static ImageView flag_image;
    // False while the country chooser is open, so that it opens once
    public static boolean openDialogState = true;

    EditText fname, sname, email, mobile;

    public AccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        fname = (EditText) v.findViewById(R.id.account_fname);
        sname = (EditText) v.findViewById(R.id.account_sname);
        email = (EditText) v.findViewById(R.id.account_email);
        mobile = (EditText) v.findViewById(R.id.account_mobile);
        account_country_prefix = (TextView) v.findViewById(R.id.account_country_prefix);
        flag_image = (ImageView) v.findViewById(R.id.account_flag);

        fname.setText(UserProfileHandler.fname(getActivity()));
        sname.setText(UserProfileHandler.sname(getActivity()));
        email.setText(UserProfileHandler.email(getActivity()));
        mobile.setText(UserProfileHandler.mobile(getActivity()));
        // The stored ISO code supplies both the prefix text, through Country.phonePrefix, and the
        // file name in the flag image address below.
        country_iso = UserProfileHandler.get_countryCode(getActivity());
        account_country_prefix.setText(Country.phonePrefix(getActivity(), country_iso));
        Picasso.with(getActivity())
                .load("http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png")
                .into(flag_image);
        // Reset on every new view, so a chooser state left false by an earlier screen cannot lock
        // this one.
        openDialogState = true;

        View.OnClickListener choose_country = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a second chooser on double taps; only onCreateView here sets it
                // back to true, so the closing chooser must reset it or the country can't be
                // changed again until the view is rebuilt.
                if (openDialogState) {
                    openDialogState = false;
                    ChooseCountryDialogFragment.open(getFragmentManager(), 2);
                }
            }
        };
        account_country_prefix.setOnClickListener(choose_country);
        flag_image.setOnClickListener(choose_country);

        ((Button) v.findViewById(R.id.account_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        return v;
    }

    private void save() {
        // Values are captured as finals now, so the answer handler stores exactly what was sent
        // even if the fields or country_iso change while the request runs.
        final String new_fname = fname.getText().toString();
        final String new_sname = sname.getText().toString();
        final String new_email = email.getText().toString();
        final String new_mobile = mobile.getText().toString();
        final String new_country = country_iso;
        // Each value is URL-encoded, so spaces, plus signs or '&' in names or e-mail can't break
        // the query; the prefix is sent as displayed, not derived from the code.
        String url = ServerSettingHandler.web_server_url(getActivity()) + ServerSettingHandler.postfix_url(getActivity())
                + "?calltype=upd_profile&token=" + Uri.encode(UserProfileHandler.token(getActivity()))
                + "&fname=" + Uri.encode(new_fname)
                + "&sname=" + Uri.encode(new_sname)
                + "&email=" + Uri.encode(new_email)
                + "&prefix=" + Uri.encode(account_country_prefix.getText().toString())
                + "&mobile=" + Uri.encode(new_mobile)
                + "&country=" + Uri.encode(new_country);
        // A new Volley queue per save; Volley runs the answer and error callbacks on the main
        // thread, where the views and Toasts are used.
        Volley.newRequestQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing resultCode counts as 1, so only an explicit 0 is success.
                        if (response.optInt("resultCode", 1) == 0) {
                            UserProfileHandler.save_fname(getActivity(), new_fname);
                            UserProfileHandler.save_sname(getActivity(), new_sname);
                            // The language and settings are kept under the e-mail: they go with a new one
                            String language = UserProfileHandler.user_language(getActivity());
                            String distance = UserProfileHandler.user_distance_metric(getActivity());
                            boolean map_touch = UserProfileHandler.user_map_touch_enabled(getActivity());
                            // Order matters: reading the settings after this save would look under
                            // the new e-mail and miss the values.
                            UserProfileHandler.save_email(getActivity(), new_email);
                            UserProfileHandler.save_user_language(getActivity(), language);
                            UserProfileHandler.save_user_distance_metric(getActivity(), distance);
                            UserProfileHandler.save_user_map_touch_enabled(getActivity(), map_touch);
                            UserProfileHandler.save_mobile(getActivity(), new_mobile);
                            // Stores the country's English name derived from the ISO code, for
                            // example "GR" gives "Greece", next to the code itself.
                            UserProfileHandler.save_cnty(getActivity(), new Locale("", new_country).getDisplayCountry(Locale.US));
                            UserProfileHandler.save_cntyCode(getActivity(), new_country);
                            Toast.makeText(getActivity(), R.string.account_saved, Toast.LENGTH_LONG).show();
                        } else {
                            // Shows the server's reason from result; nothing is saved locally.
                            MiscUtils.AlertDialogBasedOnResult(response.optString("result"), getActivity(), null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse failure: the profile stays unchanged and the user sees
                        // a generic server error.
                        MiscUtils.AlertDialogBasedOnResult(getString(R.string.extras_server_error), getActivity(), null);
                    }
                }));
    }
}
