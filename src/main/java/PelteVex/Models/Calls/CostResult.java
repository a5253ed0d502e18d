/*
 * Answer to Calls/Cost: the fare for the asked trip, wrapped in BaseResult.
 */
package PelteVex.Models.Calls;

import PelteVex.Models.BaseResult;

public class CostResult extends BaseResult {
    private Cost_Response response;

    public Cost_Response getResponse() {
        return response;
    }

    public class Cost_Response {
        /**
         * -1 when the server gives no price.
         */
        private double cost = -1;

        /**
         * Callers must test for the -1 sentinel before showing this as a price.
         */
        public double getCost() {
            return cost;
        }
    }
}
