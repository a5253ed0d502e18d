/*
 * Answer to Drivers/Marked: every driver the passenger has blocked or favoured.
 */
package PelteVex.Models.Drivers;

import PelteVex.Models.BaseResult;

public class MarkedDriversResult extends BaseResult {
    private MarkedDrivers_Response response;

    public MarkedDrivers_Response getResponse() {
        return response;
    }

    public class MarkedDrivers_Response {
        /**
         * Empty rather than null by default, so a passenger with no marks gets a zero-length
         * array.
         */
        private MarkedDriverInfo[] drivers = new MarkedDriverInfo[0];

        public MarkedDriverInfo[] getDrivers() {
            return drivers;
        }
    }
}
