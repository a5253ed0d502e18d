/*
 * Answer to Drivers/FromCall: the drivers who served one call.
 */
package PelteVex.Models.Drivers;

import PelteVex.Models.BaseResult;
import PelteVex.Models.DriverInfo;

public class DriversFromCallResult extends BaseResult {
    private DriverFromCall_Response response;

    public DriverFromCall_Response getResponse() {
        return response;
    }

    public class DriverFromCall_Response {
        /**
         * Empty rather than null by default, so a call with no drivers gives a zero-length array.
         */
        private DriverInfo[] driverInfos = new DriverInfo[0];

        public DriverInfo[] getDriverInfos() {
            return driverInfos;
        }
    }
}
