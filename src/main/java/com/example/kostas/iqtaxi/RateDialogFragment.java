/*
 * Shows the taxi number and, for types 10 or 11, the driver's mark, then sends the two star
 * ratings when Send is tapped. Send stays disabled until the server answers. On success a thanks
 * toast appears, a CallsFragment found by its tag reloads its calls, and the dialog closes. On
 * failure Send is enabled again and a generic toast appears.
 */
package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import definitions.UserProfileHandler;

import java.util.Locale;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * Rates the driver and the car of a past call (arguments call_id, driver_id, taxino and types,
 * the row's mark of the driver: 10 blocked, 11 favourite). Sent with the legacy
 * calltype=rate&tp=set request; on success the calls list is reloaded to show the rating.
 */
public class RateDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_rate, container, false);
        final Bundle args = getArguments();
        getDialog().setTitle(R.string.rate_title);
        TextView taxi = (TextView) view.findViewById(R.id.rate_taxi_no);
        TextView mark = (TextView) view.findViewById(R.id.rate_mark);
        final RatingBar driver_rating = (RatingBar) view.findViewById(R.id.rate_driver_bar);
        final RatingBar taxi_rating = (RatingBar) view.findViewById(R.id.rate_taxi_bar);
        Button cancel = (Button) view.findViewById(R.id.rate_cancel_button);
        final Button send = (Button) view.findViewById(R.id.rate_send_button);

        taxi.setText(getString(R.string.rate_taxi_no, args.getString("taxino")));
        // Any other types value, including 0 when the argument is missing, hides the mark.
        int types = args.getInt("types");
        if (types == 10)
            mark.setText(R.string.rate_blocked_driver);
        else if (types == 11)
            mark.setText(R.string.rate_favorite_driver);
        else
            mark.setVisibility(View.GONE);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send.setEnabled(false);
                // Locale.US keeps ASCII digits whatever the device language; %.0f rounds each
                // rating half up to a whole number, so 3.5 stars is sent as 4 and 4.0 as 4. Token
                // and email are URL-encoded, while the call and driver ids go in as given.
                String params = String.format(Locale.US, "?calltype=rate&tp=set&action=set&token=%s&email=%s&callid=%s&driverid=%s&rate_driver=%.0f&rate_taxi=%.0f",
                        Uri.encode(UserProfileHandler.token(getActivity())), Uri.encode(UserProfileHandler.email(getActivity())), args.getString("call_id"),
                        args.getString("driver_id"), driver_rating.getRating(), taxi_rating.getRating());
                BaseServiceHandler.getLegacy(getActivity(), params, new BaseServiceHandler.JsonListener() {
                    @Override
                    public void onJson(JSONObject json) {
                        // An answer that arrives after the dialog closed is dropped, since
                        // getActivity and getFragmentManager would then be unavailable.
                        if (!isAdded())
                            return;
                        // A missing resultCode defaults to 1, so only an explicit 0 counts as
                        // success.
                        if (json.optInt("resultCode", 1) != 0) {
                            // The server's result text reaches onError, which shows the generic
                            // message instead of it.
                            onError(json.optString("result"));
                            return;
                        }
                        Toast.makeText(getActivity(), getString(R.string.rate_thanks), Toast.LENGTH_SHORT).show();
                        // The lookup uses CallsFragment.TAG in this dialog's fragment manager; if
                        // no calls list is found there, nothing reloads but the thanks still
                        // shows.
                        Fragment calls = getFragmentManager().findFragmentByTag(CallsFragment.TAG);
                        if (calls instanceof CallsFragment)
                            ((CallsFragment) calls).load_calls();
                        dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        if (!isAdded())
                            return;
                        // Enabled again so the passenger can resend the same ratings.
                        send.setEnabled(true);
                        Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return view;
    }
}
