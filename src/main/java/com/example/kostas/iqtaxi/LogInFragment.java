/*
 * Logs the passenger in and offers password recovery and registration. The views and telephone_iso
 * are static, so ChooseCountryDialogFragment can write the prefix and flags back. openDialogState
 * lets only one country dialog open at a time, and onCreateView resets both on every new view.
 * log_in checks the fields and sends a GET with the password's MD5. On resultCode 0 it saves
 * profile and server settings, restores the language and asks MapActivity to open the map.
 * forgot_password asks for SMS or e-mail. send_forgot_password then seeds server settings if none
 * exist and shows the result text of ZalnoRiaHandler.forgotPassword.
 */
package com.example.kostas.iqtaxi;

import ZalnoRia.Models.ForgotPassword;
import ZalnoRia.ZalnoRiaHandler;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import misc.ConvertToMd5;
import misc.LangTools;

import objects.Country;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The login screen: phone prefix (with its country's flag), phone and password, and the language
 * flag. ChooseCountryDialogFragment writes the prefix (who_called 5) and changes the language
 * (who_called 4) through the static fields. A login stores the server's answer as the user profile
 * and the server settings, then shows the map.
 */
public class LogInFragment extends Fragment {

    /**
     * The static fields always point at the views of the latest onCreateView.
     */
    public static ImageView language_flag_image;
    public static ImageView telephone_flag;
    public static TextView telephone_prefix;
    /**
     * ISO code of the prefix's country, starting at default_country_iso.
     */
    public static String telephone_iso;
    /** False while a country dialog of this screen is open, so a second tap opens no other. */
    public static boolean openDialogState = true;

    private EditText login_phone;
    private EditText login_password;
    private TextView login_message;
    private Button login_button;

    public LogInFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log_in, container, false);

        language_flag_image = (ImageView) rootView.findViewById(R.id.login_language_flag);
        telephone_flag = (ImageView) rootView.findViewById(R.id.login_telephone_flag);
        telephone_prefix = (TextView) rootView.findViewById(R.id.login_telephone_prefix);
        login_phone = (EditText) rootView.findViewById(R.id.login_phone);
        login_password = (EditText) rootView.findViewById(R.id.login_password);
        login_message = (TextView) rootView.findViewById(R.id.login_message);
        login_button = (Button) rootView.findViewById(R.id.login_button);
        // Reset on every new view, so the flags can open a dialog even if an earlier view left the
        // state false.
        openDialogState = true;

        // The prefix starts at the app's home country.
        telephone_iso = getString(R.string.default_country_iso);
        // Keeps the phone of the country whose ISO2 matches. If none matches, the prefix keeps the
        // layout's text.
        for (Country country : Country.fetchCountries(getActivity(), 5)) {
            if (country.getIso2().equals(telephone_iso))
                telephone_prefix.setText(country.getPhone());
        }
        load_flag(telephone_iso, telephone_flag);

        String language = UserProfileHandler.user_language(getActivity());
        // The stored language has the form lang_COUNTRY, and the part after the first underscore
        // picks the flag; for example, "el_GR" loads the GR flag. A language without an underscore
        // loads no flag.
        if (language != null && language.contains("_"))
            load_flag(language.substring(language.indexOf('_') + 1), language_flag_image);

        language_flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_country(4);
            }
        });
        // One listener serves both the prefix text and its flag, so either tap opens the prefix
        // dialog.
        View.OnClickListener choosePrefix = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_country(5);
            }
        };
        telephone_prefix.setOnClickListener(choosePrefix);
        telephone_flag.setOnClickListener(choosePrefix);

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log_in();
            }
        });

        rootView.findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgot_password();
            }
        });

        rootView.findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RegisterDialogFragment().show(getFragmentManager(), "register_dialog");
            }
        });

        return rootView;
    }

    private void load_flag(String iso, ImageView into) {
        // The flag image is fetched by ISO code from a public flag service, with no placeholder.
        Picasso.with(getActivity())
                .load("http://www.geognos.com/api/en/countries/flag/" + iso + ".png")
                .into(into);
    }

    private void choose_country(int who_called) {
        // Taps are ignored while a country dialog is open. The state is cleared before opening, so
        // a fast second tap is ignored too.
        if (!openDialogState)
            return;
        openDialogState = false;
        ChooseCountryDialogFragment.open(getFragmentManager(), who_called);
    }

    /**
     * Asks the server (the app's server setting) for the user with this phone and password; the
     * password travels as its MD5.
     */
    private void log_in() {
        // Only the phone is trimmed; the password is sent as typed, spaces included.
        String phone = login_phone.getText().toString().trim();
        String password = login_password.getText().toString();
        if (phone.length() == 0 || password.length() == 0) {
            login_message.setText(R.string.login_fill_in);
            return;
        }
        login_message.setText("");
        // The button stays disabled until one of the listeners enables it again, so only one login
        // request is in flight.
        login_button.setEnabled(false);

        // The address comes from the app's built-in server resources, since the saved server
        // settings are only written from this answer. Prefix and phone are encoded with
        // Uri.encode; the password goes only as its MD5.
        String url = getString(R.string.server_url) + getString(R.string.postfix_url)
                + "?calltype=login&prefix=" + Uri.encode(telephone_prefix.getText().toString())
                + "&phone=" + Uri.encode(phone) + "&pass=" + ConvertToMd5.md5(password);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Nothing is touched when the fragment has left its activity before the
                        // answer came.
                        if (!isAdded())
                            return;
                        login_button.setEnabled(true);
                        // A missing resultCode defaults to 1, so it counts as a failed login.
                        if (response.optInt("resultCode", 1) != 0) {
                            login_message.setText(R.string.login_failed);
                            return;
                        }
                        // The language chosen here was saved while no user was known; it goes
                        // with the user once the profile is stored.
                        String language = UserProfileHandler.user_language(getActivity());
                        UserProfileHandler.save_user_profile(getActivity(), response);
                        ServerSettingHandler.save_server_settings(getActivity(), response);
                        UserProfileHandler.save_user_language(getActivity(), language);
                        ((MapActivity) getActivity()).open_map(null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded())
                            return;
                        login_button.setEnabled(true);
                        login_message.setText(R.string.server_or_connection_error);
                    }
                });
        // Each login creates a new request queue for its single request.
        Volley.newRequestQueue(getActivity()).add(request);
    }

    /** The server sends a new password to the phone by SMS, or to the user's e-mail. */
    private void forgot_password() {
        // Final so the dialog's listeners can use it.
        final String phone = login_phone.getText().toString().trim();
        if (phone.length() == 0) {
            login_message.setText(R.string.login_fill_in_phone);
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.forgot_password)
                .setMessage(R.string.forgot_password_how)
                .setPositiveButton(R.string.forgot_password_sms, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // send_forgot_password takes the flags as strings in the order (email,
                        // sms): the SMS choice sends "false","true", and the e-mail choice
                        // "true","false".
                        send_forgot_password(phone, "false", "true");
                    }
                })
                .setNegativeButton(R.string.forgot_password_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send_forgot_password(phone, "true", "false");
                    }
                })
                .create().show();
    }

    private void send_forgot_password(String phone, String email, String sms) {
        // Before the first login the server's addresses are the app's own server setting.
        if (ServerSettingHandler.server_info(getActivity()) == null) {
            try {
                // Only the two address fields are written, wrapped in a ServerInfo object, so the
                // request below has addresses to use.
                JSONObject serverInfo = new JSONObject()
                        .put("web_server_url", getString(R.string.server_url))
                        .put("postfix_url", getString(R.string.postfix_url));
                ServerSettingHandler.save_server_settings(getActivity(), new JSONObject().put("ServerInfo", serverInfo));
            } catch (JSONException e) {
                // A JSON failure is only printed, and the request is sent anyway.
                e.printStackTrace();
            }
        }
        // server_id and group_id come from the app's resources, and the language from LangTools,
        // as in the campaigns request.
        ZalnoRiaHandler.forgotPassword(getActivity(), phone, telephone_prefix.getText().toString(), getString(R.string.server_id),
                LangTools.getLangToSend(getActivity()), email, sms, getString(R.string.group_id)).enqueue(new Callback<ForgotPassword>() {
            @Override
            public void onResponse(Call<ForgotPassword> call, retrofit2.Response<ForgotPassword> response) {
                if (!isAdded())
                    return;
                // The server's own result text is shown as is; a missing body shows the generic
                // error.
                if (response.body() != null)
                    login_message.setText(response.body().getResult());
                else
                    login_message.setText(R.string.something_went_wrong);
            }

            @Override
            public void onFailure(Call<ForgotPassword> call, Throwable t) {
                // Network failures show the connection error, but only while the fragment is still
                // added.
                if (isAdded())
                    login_message.setText(R.string.server_or_connection_error);
            }
        });
    }
}
