package PelteVex.Models.Calls;

/**
 * Cancels a call, or only one of its taxis when driverID is set.
 */
public class CancelRequest {
    private int callId;
    private String comments;
    private int driverID;

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDriverID(int driverID) {
        this.driverID = driverID;
    }
}
