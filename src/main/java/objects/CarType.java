package objects;

import java.util.ArrayList;

/**
 * A car type that can be called, with its picture and the areas where it may and may not be
 * called. Its text is its name.
 */
public class CarType {
    private Integer car_id;
    private String name;
    private String image_url;
    private ArrayList<Integer> areas_allow;
    private ArrayList<Integer> areas_reject;

    public CarType(Integer car_id, String name, String image_url, ArrayList<Integer> areas_allow, ArrayList<Integer> areas_reject) {
        this.car_id = car_id;
        this.name = name;
        this.image_url = image_url;
        this.areas_allow = areas_allow;
        this.areas_reject = areas_reject;
    }

    public Integer getCar_id() {
        return car_id;
    }

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public ArrayList<Integer> getAreas_allow() {
        return areas_allow;
    }

    public ArrayList<Integer> getAreas_reject() {
        return areas_reject;
    }

    @Override
    public String toString() {
        return name;
    }
}
