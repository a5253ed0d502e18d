/*
 * Body of Drivers/Mark, which sets how the passenger marks one driver. It can also give the driver
 * an alias and add comments.
 */
package PelteVex.Models.Drivers;

public class MarkDriverRequest {
    private RestrictType markType;
    private int driverId;
    private String alias;
    private String comments;

    public void setMarkType(RestrictType markType) {
        // Through RestrictType's SerializedName values, Gson writes the mark as "0", "10" or "11".
        this.markType = markType;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setAlias(String alias) {
        // Shown later as MarkedDriverInfo.alias in the Drivers/Marked list.
        this.alias = alias;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
