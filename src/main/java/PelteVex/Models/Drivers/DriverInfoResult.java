/*
 * Answer to Drivers/Info: one driver's details and a licence number.
 */
package PelteVex.Models.Drivers;

import PelteVex.Models.BaseResult;
import PelteVex.Models.DriverInfo;

public class DriverInfoResult extends BaseResult {
    private DriverInfo_Response response;

    public DriverInfo_Response getResponse() {
        return response;
    }

    public class DriverInfo_Response {
        private String licNo;
        /**
         * Stays null when the answer carries no driver, so callers must check it before reading
         * from it.
         */
        private DriverInfo driver;

        public String getLicNo() {
            return licNo;
        }

        public DriverInfo getDriver() {
            return driver;
        }
    }
}
