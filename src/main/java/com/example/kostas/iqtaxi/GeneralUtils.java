package com.example.kostas.iqtaxi;

import android.app.Activity;

import views.Slider;

/**
 * Keeps the passengers and cars sliders of the map screen consistent: each car takes from one to
 * MapContainerFragment.PEOPLE_PER_CAR passengers.
 */
public class GeneralUtils {

    /**
     * Offers 1..MAX_PASSENGERS passengers and 1..MAX_CARS cars and selects one of each.
     */
    public static void resetPassengersCarsSliders(Slider passengers, Slider cars) {
        Integer[] passengerItems = new Integer[MapContainerFragment.MAX_PASSENGERS];
        for (int i = 0; i < passengerItems.length; i++)
            passengerItems[i] = i + 1;
        Integer[] carItems = new Integer[MapContainerFragment.MAX_CARS];
        for (int i = 0; i < carItems.length; i++)
            carItems[i] = i + 1;

        passengers.setTitle(passengers.getContext().getString(R.string.passengers_number));
        cars.setTitle(cars.getContext().getString(R.string.cars_number));
        passengers.setSelections(false, (Object[]) passengerItems);
        cars.setSelections(false, (Object[]) carItems);
        cars.selectItemByIndex(0);
        passengers.selectItemByIndex(0);
    }

    /**
     * After one slider changed, moves the other one so that the cars can carry the passengers and
     * no car goes empty.
     */
    public static void handlePassengersCarsSlider(Activity activity, Slider changed, Slider passengers, Slider cars, Object newItem) {
        Object passengersItem = passengers.getSelectedItem();
        Object carsItem = cars.getSelectedItem();
        if (passengersItem == null || carsItem == null)
            return;
        int passengersNumber = (Integer) passengersItem;
        int carsNumber = (Integer) carsItem;

        if (changed.equals(passengers)) {
            int carsNeeded = (passengersNumber + MapContainerFragment.PEOPLE_PER_CAR - 1) / MapContainerFragment.PEOPLE_PER_CAR;
            if (carsNumber < carsNeeded)
                cars.selectItemByIndex(carsNeeded - 1);
            else if (carsNumber > passengersNumber)
                cars.selectItemByIndex(passengersNumber - 1);
        } else {
            if (passengersNumber > carsNumber * MapContainerFragment.PEOPLE_PER_CAR)
                passengers.selectItemByIndex(carsNumber * MapContainerFragment.PEOPLE_PER_CAR - 1);
            else if (passengersNumber < carsNumber)
                passengers.selectItemByIndex(carsNumber - 1);
        }
    }
}
