/*
 * Fetches the past calls from the legacy server, fills a list the adapter shares, and computes for
 * each call a parallel mark type from the blocked and favourite taxi lists passed as arguments.
 * The selected row index is static, so it survives recreating the fragment; CallsActivity resets
 * it on a fresh visit. A tap on an unselected row only selects it and redraws; a second tap on the
 * same row opens the trip details dialog built from that call.
 */
package com.example.kostas.iqtaxi;

import Adapters.CallsAdapter;

import android.app.DialogFragment;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Arrays;

import misc.BaseServiceHandler;

import objects.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of the user's past calls (legacy calltype=call&tp=history_json, newest first) shown
 * through CallsAdapter, with the marked-driver lists of CallsActivity as arguments. Tapping a row
 * selects it (position_selected), which shows its actions; tapping the selected row again opens
 * its trip info.
 */
public class CallsFragment extends Fragment {
    public static final String TAG = "calls_fragment";
    /**
     * -1 means no row is selected, so the first tap on any row only selects it.
     */
    public static int position_selected = -1;

    /**
     * The adapter is built over these same list objects, so they are refilled in place; being
     * final, they can never be replaced.
     */
    private final ArrayList<Call> calls = new ArrayList<>();
    /**
     * Parallel to calls: entry i is the mark type (10, 11 or 0) of call i.
     */
    private final ArrayList<Integer> type_rate = new ArrayList<>();
    private CallsAdapter adapter;
    private TextView empty_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calls, container, false);
        Bundle args = getArguments();
        ListView list = (ListView) rootView.findViewById(R.id.calls_list);
        empty_text = (TextView) rootView.findViewById(R.id.calls_empty);
        list.setEmptyView(empty_text);
        // Reads the full and alias lists and the driver ids from the arguments; arguments must be
        // set, as CallsActivity does, or this throws.
        adapter = new CallsAdapter(getActivity(), R.layout.call_row_full_screen, calls, args.getStringArrayList("full_block"), args.getStringArrayList("full_fav"), type_rate,
                args.getStringArrayList("fav_alias"), args.getStringArrayList("block_alias"), args.getIntegerArrayList("favorite_drivers"), args.getIntegerArrayList("blocked_drivers"));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == position_selected) {
                    open_trip_info(calls.get(position));
                } else {
                    position_selected = position;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        load_calls();
        return rootView;
    }

    /** (Re)loads the past calls, e.g. after a rating. */
    public void load_calls() {
        BaseServiceHandler.getLegacy(getActivity(), "?calltype=call&tp=history_json&token=" + Uri.encode(UserProfileHandler.token(getActivity())), new BaseServiceHandler.JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                // The answer may arrive after the fragment was removed; without this check
                // getActivity and the views could be gone.
                if (!isAdded())
                    return;
                try {
                    // Gson maps each element of the calls array into a Call; a missing calls array
                    // throws JSONException, which is reported like a network error.
                    Call[] answer = new Gson().fromJson(json.getJSONArray("calls").toString(), Call[].class);
                    calls.clear();
                    calls.addAll(Arrays.asList(answer));
                    // Rebuilt after calls, so both lists keep the same length and order.
                    type_rate.clear();
                    for (Call call : calls)
                        type_rate.add(mark_type(call));
                    // Set only after a successful load, so this text appears for an empty list but
                    // not after a failure.
                    empty_text.setText(R.string.no_calls);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                if (isAdded())
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 10 when the call's taxi (second word of the result, as CallsAdapter reads it) is blocked,
     * 11 when it is a favourite, else 0.
     */
    private int mark_type(Call call) {
        // Example: a result "Taxi 123 arrived" splits into words with "123" second, which is
        // matched against the plain taxi numbers in block and fav; a one-word result uses that
        // word.
        String[] words = call.getResult().split(" ");
        String taxi = words.length > 1 ? words[1] : words[0];
        // Blocked is checked first, so a taxi on both lists counts as 10.
        if (getArguments().getStringArrayList("block").contains(taxi))
            return 10;
        if (getArguments().getStringArrayList("fav").contains(taxi))
            return 11;
        return 0;
    }

    private void open_trip_info(Call call) {
        Bundle b = new Bundle();
        b.putString("date", call.getDate());
        b.putString("destination", call.getDestination());
        b.putString("pickup", call.getRoadName() + " " + call.getMunicipality());
        b.putString("callID", call.getCallID());
        // Coordinates may come with a decimal comma; replacing it gives a dot form such as "37.98"
        // for parsing. Y is latitude, X longitude.
        b.putString("pick_lat", call.getGeoY().replace(",", "."));
        b.putString("pick_lon", call.getGeoX().replace(",", "."));
        CallTripInfo trip_info = new CallTripInfo();
        trip_info.setArguments(b);
        trip_info.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        trip_info.show(getFragmentManager(), "trip_info");
    }
}
