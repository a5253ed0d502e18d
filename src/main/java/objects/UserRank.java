/*
 * Holds the passenger's current rank and point totals as received, with getters for the id, the
 * name and the available points. setPoints_available changes only that field; points_total and
 * points_used stay as they were, so nothing here keeps the three consistent.
 */
package objects;

/**
 * The passenger's rank in the campaigns and the points won and used.
 */
public class UserRank {
    private Integer rank_id;
    private String rank_name;
    /**
     * The English and Greek names are stored beside rank_name, but getRank_name returns only
     * rank_name.
     */
    private String rank_name_en;
    private String rank_name_el;
    private String image_url;
    /**
     * The minimum and maximum points of the rank are stored but not checked against the totals.
     */
    private Integer points_min;
    private Integer points_max;
    private Integer points_total;
    private Integer points_available;
    private Integer points_used;

    public UserRank(Integer rank_id, String rank_name, String rank_name_en, String rank_name_el, String image_url, Integer points_min, Integer points_max, Integer points_total, Integer points_available, Integer points_used) {
        this.rank_id = rank_id;
        this.rank_name = rank_name;
        this.rank_name_en = rank_name_en;
        this.rank_name_el = rank_name_el;
        this.image_url = image_url;
        this.points_min = points_min;
        this.points_max = points_max;
        this.points_total = points_total;
        this.points_available = points_available;
        this.points_used = points_used;
    }

    public Integer getRank_id() {
        return rank_id;
    }

    public String getRank_name() {
        return rank_name;
    }

    public Integer getPoints_available() {
        return points_available;
    }

    public void setPoints_available(Integer points_available) {
        this.points_available = points_available;
    }
}
