/*
 * Shows an incoming message in a borderless, centered dialog built from the fragment's arguments,
 * titled by sender type, with a reply button only for driver messages that carry both a taxi id
 * and a call id. Both buttons mark the message read before dismissing. messageRead picks the new
 * API, sending each id from a comma-separated "messageID" argument, or the older handler with the
 * raw string. Arguments must be set before the dialog is shown, since onCreateView reads them
 * without a null check.
 */
package com.example.kostas.iqtaxi;

import PelteVex.Handlers.MessagesHandler;
import PelteVex.Models.Msgs.MarkMessage;
import PelteVex.Models.UpdateResult;
import PelteVex.Service;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.StringTokenizer;

import messages.Message;

import misc.BaseServiceHandler;

public class IncomingMessageDialogFragment extends DialogFragment {
    public IncomingMessageDialogFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Centered gravity is applied again on every resume, after the window has been created and
        // styled.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the inflated view becomes the dialog's
        // content, which is why the window is styled here rather than after inflation.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        Log.i("I am there", "i am here");

        View rootView = inflater.inflate(R.layout.dialog_fragment_incoming_message, container, false);

        Button incomingMessageAnswer = (Button) rootView.findViewById(R.id.incoming_message_answer);

        Bundle args = getArguments();
        String message = args.getString("message");
        // msgtype is compared without a null check, so a "msgtype" argument is required; a missing
        // message only falls back to empty text.
        String msgtype = args.getString("msgtype");
        final String taxiid = args.getString("taxiid");
        final String callid = args.getString("callid");
        args.getString("from");

        String sender = "";
        if (message == null) message = "";

        // Type codes: "3" driver, "2" center, "1" client, "0" the service itself. Any other value
        // leaves the title empty and hides the reply button.
        if (msgtype.equals("3")) {
            sender = String.format(Locale.US, getString(R.string.message_from_driver), taxiid); // by taxi
            incomingMessageAnswer.setVisibility(View.VISIBLE);

            Log.i("I am there 2", "i am here 2");
            // A null or empty taxi id replaces the formatted title; otherwise a null id would be
            // formatted into the text as "null".
            if (taxiid == null || taxiid.equals("")) {
                sender = getString(R.string.message_from_unknown_driver);
            }

            // Replying needs both ids, because the click handler passes them on. INVISIBLE hides
            // the button but keeps its space in the layout.
            if (taxiid == null || callid == null || taxiid.equals("") || callid.equals("")) {
                incomingMessageAnswer.setVisibility(View.INVISIBLE);
            }

        } else if (msgtype.equals("2")) {
            sender = getString(R.string.message_from_center); // center
            incomingMessageAnswer.setVisibility(View.INVISIBLE);
        } else if (msgtype.equals("1")) {
            sender = getString(R.string.message_from_client);// client
            incomingMessageAnswer.setVisibility(View.INVISIBLE);
        }else if (msgtype.equals("0")) {
            sender = getString(R.string.message_from_iqtaxi); //iqtaxi
            incomingMessageAnswer.setVisibility(View.INVISIBLE);
        } else {
            incomingMessageAnswer.setVisibility(View.INVISIBLE);
        }

        TextView incomingMessageTitle = (TextView) rootView.findViewById(R.id.incoming_message_title);
        incomingMessageTitle.setText(sender);

        TextView incomingMessage = (TextView) rootView.findViewById(R.id.incoming_message);
        incomingMessage.setText(message);

        incomingMessageAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reply to the driver and mark the message as read
                Log.i("IQTaxi", "Msg to " + taxiid);

                // Marks the message read before dismissing, so a reply also clears it.
                MapContainerFragment.send_message_to_driver(taxiid, callid, "0");
                messageRead();
                getDialog().dismiss();// close the dialog
            }
        });

        Button incomingMessageCancel = (Button) rootView.findViewById(R.id.incoming_message_cancel);
        incomingMessageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageRead();
                // mark the message as read
                getDialog().dismiss();// close the dialog
            }
        });

        return rootView;
    }

    private void messageRead() {
        Bundle args = getArguments();
        // Without a "messageID" argument nothing is marked and the dialog simply closes.
        if (args != null && args.containsKey("messageID")) {
            String messID = args.getString("messageID");
            if (Service.isNewAPIAvailable(getActivity())) {
                String[] messageIDs;

                if (messID.contains(",")) {
                    String separator = ",";
                    // The array is sized by the split count and then filled by the tokenizer; for
                    // "12,15" it gets two slots holding "12" and "15".
                    messageIDs = new String[messID.split(separator).length];

                    StringTokenizer myTokenizer = new StringTokenizer(messID, separator);
                    int count=0;
                    while (myTokenizer.hasMoreTokens()) {
                        messageIDs[count] = myTokenizer.nextToken();
                        count++;
                    }
                } else {
                    // A single id such as "12" becomes a one-element array, so both paths hand
                    // MarkMessage the same shape.
                    messageIDs = new String[]{messID};
                }

                MarkMessage mMarkMessage=new MarkMessage();
                mMarkMessage.setMessageIDs(messageIDs);
                // The callback only logs; the status and error codes are ignored, so the dialog
                // closes whatever the outcome.
                MessagesHandler.sharedInstance(getActivity()).markUserMsgs(mMarkMessage, new BaseServiceHandler.OnResultReadyListener<UpdateResult.UpdateResponse>() {
                    @Override
                    public void onResultReady(UpdateResult.UpdateResponse result, int statusCode, int errorCode) {
                        Log.d("New api", "succeed with new quest");
                    }
                });
            } else {
                // The older handler takes the id string as given, without splitting on commas.
                messages.MessagesHandler.sharedInstance().setMessageRead(messID, false, new BaseServiceHandler.OnResultsReadyListener<Message>() {
                    @Override
                    public void onResultsReady(Message[] result) {
                    }
                });
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The animation style is set on the window attributes while the dialog is created, before
        // onCreateView styles the same window.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }
}
