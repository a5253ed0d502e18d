/*
 * Opens the driver choice screen. onCreate unpacks the driver, taxi and call data sent in the
 * Intent extras into fields, hosts a DriverChooseFragment in R.id.container, hides the action bar
 * and applies the user's language. The extras must be present, since every getter is called on
 * them without a check.
 */
package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import definitions.LanguageHandler;

import java.util.ArrayList;
import java.util.Locale;

public class DriverChooseActivity extends Activity {

    ArrayList<String> fnames;
    ArrayList<String> lnames;
    ArrayList<String> driverimages;
    ArrayList<String> taxiImages;
    ArrayList<String> taxiModels;
    ArrayList<String> carMakes;
    double[] rates;
    ArrayList<Integer> taxiNumbers;
    int features_size;
    int callID;
    ArrayList<Integer> driverIDS;
    ArrayList<String> features;
    ArrayList<? extends ArrayList<String>> features_all;
    ArrayList<ArrayList<String>> all_features;
    String car_type;
    int callid;
    private Integer Numbers_taxis, Numbers_passengers;
    private String call_taxi_destination;
    double des_latitude, des_longitude;
    String call_taxi_wrong_destination;
    public boolean is_canceled = false;

    public static final String NUMBER_OF_CARS = "carsNum";
    public static final String NUMBER_OF_PASSENGERS = "passNum";
    public static final String DESTINATION_NAME = "destName";
    public static final String DESTINATION_NAME_WRONG = "destWrong";
    public static final String DESTINATION_COORDS = "destCoords";
    public static final String PICKUP_COORDS = "pickupCoords";

    Bundle savedInstanceState_global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_choose);

        // Get the intent used to start the activity and get the values sent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        fnames = extras.getStringArrayList("fnames");
        lnames = extras.getStringArrayList("lnames");
        driverimages = extras.getStringArrayList("driver_images");
        taxiImages = extras.getStringArrayList("taxi_images");
        taxiModels = extras.getStringArrayList("taxi_models");
        carMakes = extras.getStringArrayList("carmakes");
        rates = extras.getDoubleArray("rates");
        taxiNumbers = extras.getIntegerArrayList("taxi_no");
        // Tells how many feature lists are stored under numbered keys.
        features_size = extras.getInt("features_size");
        callID = extras.getInt("callID");
        driverIDS = extras.getIntegerArrayList("driverIDS");

        all_features = new ArrayList<>();
        features = new ArrayList<>();

        // Reads the keys "features0" up to "features" + (features_size - 1); for example,
        // features_size 2 reads features0 and features1. A missing key adds null to all_features.
        // features ends up holding the last list read.
        for (int i =0;i<features_size;i++){
            features = extras.getStringArrayList("features"+i);
            all_features.add(features);
        }
        //Type of the car that was selected by the user.
        car_type = extras.getString("car_type");

        //Number of cars asked for
        Numbers_taxis = extras.getInt(NUMBER_OF_CARS, 1);
        //Number of passengers
        Numbers_passengers = extras.getInt(NUMBER_OF_PASSENGERS, 1);
        //Name of the destination
        call_taxi_destination = extras.getString(DESTINATION_NAME, "");
        //Inaccurate Name of the destination as user set it
        call_taxi_wrong_destination = extras.getString(DESTINATION_NAME_WRONG, "");
        // If the key is absent, or the array is null or not exactly two values (latitude, then
        // longitude), des_latitude and des_longitude stay at their default 0.
        if (extras.containsKey(DESTINATION_COORDS)) {
            float[] des_coords = extras.getFloatArray(DESTINATION_COORDS);
            // Both values are floored at the sixth decimal, toward negative infinity: 23.7281449
            // gives 23.728144 and -23.7281449 gives -23.728145. The float input may already differ
            // from the sent value in its last digits.
            if (des_coords != null && des_coords.length == 2){
                // get destination latitude and longitude as double numbers
                // and floor them to get 6 decimal floats
                des_latitude = Math.floor(des_coords[0] * 1e6) / 1e6;
                des_longitude = Math.floor(des_coords[1] * 1e6) / 1e6;
                Log.i("IQTaxi", "des_latitude: " + des_latitude +
                        " des_longitude: " + des_longitude);
            }
        }

        // A recreated activity gets its fragment back from the FragmentManager, so the fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new DriverChooseFragment())
                    .commit();
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // The language from LanguageHandler is applied after the fragment transaction is
        // committed. Because commit runs asynchronously, the fragment's views are created under
        // the new configuration.
        LanguageHandler language_handler = LanguageHandler.sharedInstance(this);
        String user_lang = language_handler.changeAppLanguage(savedInstanceState);
        setLocale(user_lang, savedInstanceState);
        this.savedInstanceState_global = savedInstanceState;

    }
    /**
     * Splits only at the first underscore, so "en_US" becomes Locale("en", "US") and "el" becomes
     * Locale("el", ""). It then makes that locale the default and updates the Resources
     * configuration, so later string and layout lookups use it.
     */
    private void setLocale(String lang, Bundle savedInstanceState) {

        Log.i("IQTaxi", "set location function: " + lang);

        String[] tag = lang.split("_", 2);
        Locale myLocale = new Locale(tag[0], tag.length > 1 ? tag[1] : "");
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
