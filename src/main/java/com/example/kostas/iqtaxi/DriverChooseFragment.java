/*
 * Lets the passenger pick one driver for a call, in one of two modes chosen by the host. Inside
 * DriverChooseActivity it takes the activity's parsed driver lists and shows them at once. As a
 * dialog it reads callID and favorites from its arguments and runs DriversTask. DriversTask posts
 * to the call URL and rebuilds the same lists through driversIntent before show_drivers. All
 * driver fields sit in lists indexed by one position, shared by the adapter row, the tap and
 * ChooseTask. A tap disables the list and runs ChooseTask, which posts select_driver and, on
 * success, hands the taxi to MapContainerFragment.call_selected and closes.
 */
package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import objects.CallResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the drivers offered for a call that lets the passenger choose the driver, and sends the
 * one chosen; the map screen then follows that taxi. Shown as a dialog by the call dialog with
 * "callID" and the favourite drivers' ids "favorites" (it then asks the server for the drivers
 * with MapContainerFragment's results_to_select_driver request), or inside DriverChooseActivity,
 * whose extras carry the drivers in parallel lists (see driversIntent).
 */
public class DriverChooseFragment extends DialogFragment {

    /**
     * The call being served, taken from the activity or from the "callID" argument, and sent with
     * both requests.
     */
    int callID;
    /**
     * Ids of favourite drivers, filled only in dialog mode. In activity mode the list stays empty
     * and no favourite marker is shown.
     */
    ArrayList<Integer> favorites = new ArrayList<>();
    /**
     * Parallel lists: index i of each, together with rates[i], taxiNumbers, driverIDS and
     * all_features, describes the same driver. The adapter takes its row count from fnames, so the
     * others need at least as many entries.
     */
    ArrayList<String> fnames, lnames, driverimages, taxiImages, taxiModels, carMakes;
    double[] rates;
    ArrayList<Integer> taxiNumbers, driverIDS;
    /**
     * One features list per driver at the same index; the row shows a null entry as no features.
     */
    ArrayList<ArrayList<String>> all_features = new ArrayList<>();
    TextView message;
    ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_choose, container, false);
        message = (TextView) rootView.findViewById(R.id.driver_choose_message);
        list = (ListView) rootView.findViewById(R.id.driver_choose_list);
        rootView.findViewById(R.id.driver_choose_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without a choice cancels the call and puts the map back.
                MapContainerFragment.getInstance().cancel_call_new(0, String.valueOf(callID));
                // close() either finishes the activity or dismisses the dialog, matching the mode.
                close();
            }
        });

        // The host decides the source of the drivers: the activity has already parsed them, while
        // the dialog must fetch them.
        if (getActivity() instanceof DriverChooseActivity) {
            DriverChooseActivity activity = (DriverChooseActivity) getActivity();
            // These assignments share the activity's own list objects rather than copying them.
            callID = activity.callID;
            fnames = activity.fnames;
            lnames = activity.lnames;
            driverimages = activity.driverimages;
            taxiImages = activity.taxiImages;
            taxiModels = activity.taxiModels;
            carMakes = activity.carMakes;
            rates = activity.rates;
            taxiNumbers = activity.taxiNumbers;
            driverIDS = activity.driverIDS;
            all_features = activity.all_features;
            show_drivers();
        } else {
            // Dialog mode requires arguments with "callID"; getArguments() returns null when none
            // were set.
            callID = getArguments().getInt("callID");
            if (getArguments().containsKey("favorites"))
                favorites = getArguments().getIntegerArrayList("favorites");
            // The list is shown only after DriversTask gets a usable answer.
            new DriversTask(callUrl()).execute();
        }
        return rootView;
    }

    /**
     * The DriverChooseActivity intent for the drivers of a results_to_select_driver answer: for
     * driver i, fnames[i], lnames[i], driver_images[i], taxi_images[i], taxi_models[i],
     * carmakes[i], rates[i], taxi_no[i], driverIDS[i] and the list "features"+i.
     */
    public static Intent driversIntent(Context context, int callID, JSONArray drivers) throws JSONException {
        Intent intent = new Intent(context, DriverChooseActivity.class);
        ArrayList<String> fnames = new ArrayList<>(), lnames = new ArrayList<>(), driver_images = new ArrayList<>(),
                taxi_images = new ArrayList<>(), taxi_models = new ArrayList<>(), carmakes = new ArrayList<>();
        ArrayList<Integer> taxi_no = new ArrayList<>(), driverIDS = new ArrayList<>();
        // rates is a plain array sized up front because the intent carries it as a double[] extra.
        double[] rates = new double[drivers.length()];
        // A missing key in any driver throws JSONException out of the method, so no partly filled
        // intent is returned.
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            driverIDS.add(driver.getInt("driverid"));
            fnames.add(driver.getString("fname"));
            lnames.add(driver.getString("lname"));
            driver_images.add(driver.getString("driver_image"));
            taxi_images.add(driver.getString("taxi_image"));
            taxi_models.add(driver.getString("taxi_model"));
            carmakes.add(driver.getString("carmake"));
            rates[i] = driver.getDouble("rate");
            taxi_no.add(driver.getInt("taxi_no"));
            ArrayList<String> features = new ArrayList<>();
            JSONArray features_json = driver.getJSONArray("features");
            for (int f = 0; f < features_json.length(); f++) features.add(features_json.getString(f));
            // Features travel as one extra per driver, keyed "features"+i, because an intent extra
            // can't hold a list of lists.
            intent.putStringArrayListExtra("features" + i, features);
        }
        return intent.putStringArrayListExtra("fnames", fnames).putStringArrayListExtra("lnames", lnames)
                .putStringArrayListExtra("driver_images", driver_images).putStringArrayListExtra("taxi_images", taxi_images)
                .putStringArrayListExtra("taxi_models", taxi_models).putStringArrayListExtra("carmakes", carmakes)
                .putExtra("rates", rates).putIntegerArrayListExtra("taxi_no", taxi_no).putIntegerArrayListExtra("driverIDS", driverIDS)
                .putExtra("features_size", drivers.length()).putExtra("callID", callID);
    }

    private String callUrl() {
        // Both the drivers request and the choice go to this URL, with calltype call_v2 in the
        // query.
        return ServerSettingHandler.web_server_url(getActivity()) + ServerSettingHandler.postfix_url(getActivity()) + "?calltype=call_v2";
    }

    private void show_drivers() {
        // The message is hidden once drivers exist; it stays visible for errors.
        message.setVisibility(View.GONE);
        // fnames is the adapter's data, so the row count equals the number of first names, and
        // getView reads the other lists at the same index.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.driver_choose_row, fnames) {
            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and every field is set again so no value from another
                // driver remains.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.driver_choose_row, parent, false);
                ((TextView) row.findViewById(R.id.driver_choose_name)).setText(fnames.get(i) + " " + lnames.get(i));
                ((TextView) row.findViewById(R.id.driver_choose_taxi)).setText(getString(R.string.driver_choose_taxi, taxiNumbers.get(i), carMakes.get(i), taxiModels.get(i)));
                ((TextView) row.findViewById(R.id.driver_choose_rate)).setText(String.format(Locale.US, "\u2605 %.1f", rates[i]));
                ArrayList<String> features = all_features.get(i);
                ((TextView) row.findViewById(R.id.driver_choose_features)).setText(features == null ? "" : TextUtils.join(", ", features));
                // contains compares with equals, so the boxed Integer ids match by value.
                row.findViewById(R.id.driver_choose_favorite).setVisibility(favorites.contains(driverIDS.get(i)) ? View.VISIBLE : View.GONE);
                // Driver image paths are relative to the server URL, and the same drawable serves
                // as placeholder and error image.
                Picasso.with(getContext()).load(ServerSettingHandler.web_server_url(getContext()) + driverimages.get(i))
                        .placeholder(R.drawable.no_driver_photo).error(R.drawable.no_driver_photo).into((ImageView) row.findViewById(R.id.driver_choose_photo));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled so a second tap can't send another choice while ChooseTask runs;
                // onPostExecute enables it again.
                list.setEnabled(false);
                new ChooseTask(callUrl(), position).execute();
            }
        });
    }

    private void close() {
        // The activity is finished in activity mode, and the dialog dismissed otherwise.
        if (getActivity() instanceof DriverChooseActivity)
            getActivity().finish();
        else
            dismiss();
    }

    /** Asks for the drivers offered for the call. */
    class DriversTask extends AsyncTask<Void, Void, JSONObject> {
        final String url;

        DriversTask(String url) {
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // doInBackground runs off the main thread, so the synchronous post that returns the
            // JSON is done here.
            MapContainerFragment map = MapContainerFragment.getInstance();
            return map.postJsonObject(url, map.buildJsonResultsToSelect(callID), MapContainerFragment.ObjectJsonFunction.driverElements);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            // The fragment may have gone while the request ran, and its views must not be touched
            // then.
            if (!isAdded()) return;
            // Both a null answer and an answer without a "result" object show the error message.
            JSONObject result = results == null ? null : results.optJSONObject("result");
            if (result == null) {
                message.setText(R.string.something_went_wrong);
                return;
            }
            try {
                // A finished choice with no drivers ends the call as "no cars found".
                if (result.getBoolean("completed")) {
                    dismiss();
                    MapContainerFragment.getInstance().did_not_find_car(true);
                    return;
                }
                // driversIntent serves as the parser here, so dialog mode ends up with exactly the
                // lists activity mode receives.
                Intent drivers = driversIntent(getActivity(), callID, result.getJSONArray("drivers"));
                fnames = drivers.getStringArrayListExtra("fnames");
                lnames = drivers.getStringArrayListExtra("lnames");
                driverimages = drivers.getStringArrayListExtra("driver_images");
                taxiImages = drivers.getStringArrayListExtra("taxi_images");
                taxiModels = drivers.getStringArrayListExtra("taxi_models");
                carMakes = drivers.getStringArrayListExtra("carmakes");
                rates = drivers.getDoubleArrayExtra("rates");
                taxiNumbers = drivers.getIntegerArrayListExtra("taxi_no");
                driverIDS = drivers.getIntegerArrayListExtra("driverIDS");
                // Adds one features entry per driver, in driver order.
                for (int i = 0; i < fnames.size(); i++) all_features.add(drivers.getStringArrayListExtra("features" + i));
                show_drivers();
            } catch (JSONException e) {
                // A missing key in the answer shows the error message instead of the list.
                message.setText(R.string.something_went_wrong);
            }
        }
    }

    /** Sends the chosen driver; the taxi then comes as for any call. */
    class ChooseTask extends AsyncTask<Void, Void, JSONObject> {
        final String url;
        final int position;

        ChooseTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The body names the call, the driver at the tapped position and the call type.
            JSONObject json = new JSONObject();
            try {
                json.put("tp", "select_driver");
                json.put("callid", callID);
                json.put("driverid", driverIDS.get(position));
                json.put("calltype", "call_v2");
                // The token is encoded with Uri.encode even inside the JSON body, and is read
                // through the map fragment's activity.
                json.put("token", Uri.encode(UserProfileHandler.token(MapContainerFragment.getInstance().getActivity())));
            } catch (JSONException e) {
                // A put failure is only printed; the post still goes out with the fields already
                // set.
                e.printStackTrace();
            }
            return MapContainerFragment.getInstance().postJsonObject(url, json, MapContainerFragment.ObjectJsonFunction.getCallID);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            if (!isAdded()) return;
            // Re-enabled in every case, so after a refusal another driver can be tapped.
            list.setEnabled(true);
            // A missing error_code counts as -1, so only an explicit 0 counts as success.
            if (results == null || results.optInt("error_code", -1) != 0) {
                Toast.makeText(getActivity(), R.string.driver_choose_not_available, Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<CallResult> chosen = new ArrayList<>();
            // The CallResult is built from the chosen position's lists, so the map follows this
            // taxi as for any call; fields not known here stay empty strings.
            chosen.add(new CallResult(String.valueOf(taxiNumbers.get(position)), "", taxiModels.get(position), "", 1,
                    String.valueOf(callID), driverimages.get(position), taxiImages.get(position), fnames.get(position),
                    lnames.get(position), "", String.valueOf(driverIDS.get(position))));
            // The map takes over the call before this screen closes.
            MapContainerFragment.getInstance().call_selected(chosen);
            close();
        }
    }
}
