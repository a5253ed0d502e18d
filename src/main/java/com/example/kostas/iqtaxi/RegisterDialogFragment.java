/*
 * Collects a new passenger's details in a dialog and sends them to the server as one GET request.
 * onCreateView wires the views, seeds the country from the device locale and resets the shared
 * static state. The country chooser and the referral list then change that state, and register
 * reads it when it builds the request. The server address comes from server_page, which falls back
 * to the app's own URL before any server info is saved. Both network calls go through Volley and
 * answer on their listeners, where a resultCode of 0 means success.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import java.util.Locale;

import misc.MiscUtils;

import objects.Country;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration of a new passenger, opened from the login screen: name, e-mail, phone with its
 * country prefix and flag (ChooseCountryDialogFragment, caller 1), password and the "how did you
 * find us" referral, whose choices depend on the country.
 */
public class RegisterDialogFragment extends DialogFragment {

    // Written by ChooseCountryDialogFragment when a country is chosen
    public static String country_iso;
    /**
     * Static, so they outlive this instance: each onCreateView points them at the fresh views and
     * resets the choices.
     */
    public static TextView number_prefix;
    public static ImageView flag_image;
    /**
     * Null until a referral is picked; while it is null, register leaves refID out of the request.
     */
    public static Integer refID;
    public static String refName;
    public static TextView account_referred;
    // False while the country chooser is open, so that it opens once
    public static boolean openDialogState = true;

    EditText fname, sname, email, phone, password;

    public RegisterDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_register, container, false);

        fname = (EditText) v.findViewById(R.id.register_fname);
        sname = (EditText) v.findViewById(R.id.register_sname);
        email = (EditText) v.findViewById(R.id.register_email);
        phone = (EditText) v.findViewById(R.id.register_phone);
        password = (EditText) v.findViewById(R.id.register_password);
        number_prefix = (TextView) v.findViewById(R.id.register_number_prefix);
        flag_image = (ImageView) v.findViewById(R.id.register_flag);
        account_referred = (TextView) v.findViewById(R.id.register_referred);

        // The device's country until another is chosen
        country_iso = Locale.getDefault().getCountry();
        number_prefix.setText(Country.phonePrefix(getActivity(), country_iso));
        Picasso.with(getActivity())
                .load("http://www.geognos.com/api/en/countries/flag/" + country_iso + ".png")
                .into(flag_image);
        // Cleared here because the static choice would otherwise carry over from an earlier
        // registration dialog.
        refID = null;
        refName = getResources().getString(R.string.how_did_you_find_us);
        account_referred.setText(refName);
        openDialogState = true;

        View.OnClickListener choose_country = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and the prefix share this listener, so a tap on either opens the
                // chooser only while openDialogState is true; in this class only onCreateView sets
                // it back to true.
                if (openDialogState) {
                    openDialogState = false;
                    ChooseCountryDialogFragment.open(getFragmentManager(), 1);
                }
            }
        };
        number_prefix.setOnClickListener(choose_country);
        flag_image.setOnClickListener(choose_country);

        account_referred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                get_referrals();
            }
        });

        ((Button) v.findViewById(R.id.register_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        ((Button) v.findViewById(R.id.register_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * The legacy page of the server: before login no ServerInfo is stored yet, so the app's own
     * server address.
     */
    private String server_page() {
        if (ServerSettingHandler.server_info(getActivity()) == null)
            return getString(R.string.server_url) + getString(R.string.postfix_url);
        return ServerSettingHandler.web_server_url(getActivity()) + ServerSettingHandler.postfix_url(getActivity());
    }

    /**
     * Lists the referrals the server offers for the chosen country; the chosen one is sent with
     * the registration.
     */
    private void get_referrals() {
        // Example: with country_iso "GR" the query ?calltype=referrals&country=GR is appended to
        // the server page.
        String url = server_page() + "?calltype=referrals&country=" + Uri.encode(country_iso);
        Volley.newRequestQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final JSONArray referrals = response.optJSONArray("referrals");
                        // A missing resultCode reads as 1, so anything but an explicit 0 shows no
                        // list.
                        if (response.optInt("resultCode", 1) != 0) return;
                        // Names keep the server's order, so the tapped index which picks the same
                        // entry for the id and the name below.
                        String[] names = new String[referrals.length()];
                        for (int i = 0; i < names.length; i++)
                            names[i] = referrals.optJSONObject(i).optString("name");
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.how_did_you_find_us)
                                .setItems(names, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the id goes to the server; the name is kept for the
                                        // label.
                                        refID = referrals.optJSONObject(which).optInt("id");
                                        refName = referrals.optJSONObject(which).optString("name");
                                        account_referred.setText(refName);
                                    }
                                }).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("IQTaxi", "referrals: " + error);
                    }
                }));
    }

    private void register() {
        // Every text field is Uri-encoded, so a prefix like +30 travels as %2B30; fields are sent
        // as typed, even when empty.
        String url = server_page() + "?calltype=register"
                + "&prefix=" + Uri.encode(number_prefix.getText().toString())
                + "&phone=" + Uri.encode(phone.getText().toString())
                + "&password=" + Uri.encode(password.getText().toString())
                + "&fname=" + Uri.encode(fname.getText().toString())
                + "&sname=" + Uri.encode(sname.getText().toString())
                + "&email=" + Uri.encode(email.getText().toString())
                + "&country=" + Uri.encode(country_iso)
                + (refID == null ? "" : "&refID=" + refID);
        Volley.newRequestQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the dialog closes; otherwise the server's result text is
                        // handed to MiscUtils.AlertDialogBasedOnResult.
                        if (response.optInt("resultCode", 1) == 0) {
                            Toast.makeText(getActivity(), R.string.registration_done, Toast.LENGTH_LONG).show();
                            dismiss();
                        } else {
                            MiscUtils.AlertDialogBasedOnResult(response.optString("result"), getActivity(), null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or parse failures show the fixed server-error string instead of
                        // a message from the server.
                        MiscUtils.AlertDialogBasedOnResult(getString(R.string.extras_server_error), getActivity(), null);
                    }
                }));
    }
}
