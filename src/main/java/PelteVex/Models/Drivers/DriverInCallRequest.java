/*
 * Body of Drivers/InCall, naming the drivers and the calls to report on, both as id arrays.
 */
package PelteVex.Models.Drivers;

public class DriverInCallRequest {
    private int[] driverIds;
    private int[] callIds;

    /**
     * Ids are sent exactly as given; an array left unset goes out as null.
     */
    public void setDriverIds(int[] driverIds) {
        this.driverIds = driverIds;
    }

    public void setCallIds(int[] callIds) {
        this.callIds = callIds;
    }
}
