package objects;

/**
 * A driver of a past call, with the driver's and the taxi's average ratings.
 */
public class Driver {
    private String id;
    private String name;
    private String taxi_num;
    private String rate_driver;
    private String rate_taxi;
    private boolean canBeenRated;

    public Driver(String id, String name, String taxi_num, String rate_driver, String rate_taxi, boolean canBeenRated) {
        this.id = id;
        this.name = name;
        this.taxi_num = taxi_num;
        this.rate_driver = rate_driver;
        this.rate_taxi = rate_taxi;
        this.canBeenRated = canBeenRated;
    }

    /**
     * A driver of the legacy API, which leaves the rating check to the calls list (a rated call
     * can't be rated again).
     */
    public Driver(String id, String name, String taxi_num, String rate_driver, String rate_taxi) {
        this(id, name, taxi_num, rate_driver, rate_taxi, true);
    }

    public String getId() {
        return id;
    }

    public String getTaxi_num() {
        return taxi_num;
    }

    public boolean isCanBeenRated() {
        return canBeenRated;
    }
}
