/*
 * Answer to Drivers/InCall: where the drivers are and the state of their calls. The two arrays are
 * read side by side.
 */
package PelteVex.Models.Drivers;

import PelteVex.Models.BaseResult;

public class DriverInCallResult extends BaseResult {
    private DriverInCall_Response response;

    public DriverInCall_Response getResponse() {
        return response;
    }

    public class DriverInCall_Response {
        private DriverLocationInfo[] locations = new DriverLocationInfo[0];
        /**
         * Pairs with locations by index, so calls[i] is the state of the call served by the taxi
         * at locations[i]. Both arrays start empty rather than null.
         */
        private ActiveCallStatus[] calls = new ActiveCallStatus[0];

        public DriverLocationInfo[] getLocations() {
            return locations;
        }

        public ActiveCallStatus[] getCalls() {
            return calls;
        }
    }
}
