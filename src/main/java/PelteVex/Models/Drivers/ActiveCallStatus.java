package PelteVex.Models.Drivers;

import PelteVex.Models.Calls.CallStatusInfo;

/**
 * State of a call that a driver serves, in the same order as the drivers' locations.
 */
public class ActiveCallStatus {
    private CallStatusInfo.CallState callStatus = CallStatusInfo.CallState.undefined;
    private CallStatusInfo.DriverState driverStatus = CallStatusInfo.DriverState.none;

    public CallStatusInfo.CallState getCallStatus() {
        return callStatus;
    }

    public CallStatusInfo.DriverState getDriverStatus() {
        return driverStatus;
    }
}
