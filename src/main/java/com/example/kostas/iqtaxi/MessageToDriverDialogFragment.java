/*
 * Builds the message dialog from its arguments, checks the typed text and sends it through
 * BaseServiceHandler.getLegacy as a calltype=message&tp=send request. The send button stays
 * disabled while the request runs. On success a toast appears and the dialog closes; any failure
 * re-enables the button so the passenger can try again.
 */
package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import definitions.UserProfileHandler;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * Lets the passenger write a message to the driver of taxi "taxi_no" on call "taxi_call_id"
 * ("driverID" when known; "msgCateg" "0" answers a driver's message, "1" is written from a past
 * call) and sends it.
 */
public class MessageToDriverDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_message_to_driver, container, false);
        final String taxi_no = getArguments().getString("taxi_no");
        // Call, driver and category default to empty strings when absent, so the request still
        // carries each parameter, just empty; taxi_no has no default.
        final String call_id = getArguments().getString("taxi_call_id", "");
        final String driver_id = getArguments().getString("driverID", "");
        final String msg_categ = getArguments().getString("msgCateg", "");

        ((TextView) rootView.findViewById(R.id.message_to_driver_title)).setText(getString(R.string.message_to_driver_title, taxi_no));
        final EditText message = (EditText) rootView.findViewById(R.id.message_to_driver_text);
        final Button send = (Button) rootView.findViewById(R.id.message_to_driver_send);

        rootView.findViewById(R.id.message_to_driver_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so a message of only spaces counts as empty and gets
                // the field error instead of being sent.
                String text = message.getText().toString().trim();
                if (text.length() == 0) {
                    message.setError(getString(R.string.message_to_driver_empty));
                    return;
                }
                // Disabled until the answer arrives, so repeated taps can't send the same message
                // twice.
                send.setEnabled(false);
                // Every value goes through Uri.encode so the text can't break the query string;
                // for example "at 5 & 6" becomes at%205%20%26%206.
                String params = "?calltype=message&tp=send&token=" + Uri.encode(UserProfileHandler.token(getActivity()))
                        + "&taxi=" + Uri.encode(taxi_no) + "&callid=" + Uri.encode(call_id) + "&driverID=" + Uri.encode(driver_id)
                        + "&categ=" + Uri.encode(msg_categ) + "&msg=" + Uri.encode(text);
                BaseServiceHandler.getLegacy(getActivity(), params, new BaseServiceHandler.JsonListener() {
                    @Override
                    public void onJson(JSONObject json) {
                        // The answer can arrive after the dialog was dismissed, when getActivity
                        // would be null for the toast.
                        if (!isAdded()) return;
                        // Only resultCode 0 is success; a missing code defaults to -1 and counts
                        // as failure.
                        if (json.optInt("resultCode", -1) == 0) {
                            Toast.makeText(getActivity(), R.string.message_to_driver_sent, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            // The server's result text is handed on, but onError shows the generic
                            // message instead.
                            onError(json.optString("result"));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (!isAdded()) return;
                        send.setEnabled(true);
                        Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return rootView;
    }
}
