/*
 * Answer with the list of centres: the result wrapper's response holds an array of Areas18300,
 * each a centre with its contact data.
 */
package PelteVex.Models.Server;

import PelteVex.Models.BaseResult;

public class CentersJsonResult extends BaseResult {
    private CentersJson_Response response;

    public CentersJson_Response getResponse() {
        return response;
    }

    public class CentersJson_Response {
        private Areas18300[] centers18300 = new Areas18300[0];

        public Areas18300[] getCenters18300() {
            return centers18300;
        }
    }
}
