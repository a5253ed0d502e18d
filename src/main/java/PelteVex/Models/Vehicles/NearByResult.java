/*
 * Answer to a NearByRequest: the result wrapper's response holds the nearby drivers' locations
 * and, when the request set returnVehTypes, the car types and areas served around the point.
 */
package PelteVex.Models.Vehicles;

import PelteVex.Models.BaseResult;
import PelteVex.Models.Drivers.DriverLocationInfo;

public class NearByResult extends BaseResult {
    private NearBy_Response response;

    public NearBy_Response getResponse() {
        return response;
    }

    public class NearBy_Response {
        /**
         * Nearest first.
         */
        private DriverLocationInfo[] locations = new DriverLocationInfo[0];
        private VehicleTypesInfo vehicleTypes = new VehicleTypesInfo();

        public DriverLocationInfo[] getLocations() {
            return locations;
        }

        public VehicleTypesInfo getVehicleTypes() {
            return vehicleTypes;
        }
    }
}
