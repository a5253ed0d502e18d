/*
 * Answer to Calls/Register, carrying the id of the call just registered inside BaseResult.
 */
package PelteVex.Models.Calls;

import PelteVex.Models.BaseResult;

public class RegisterCallResult extends BaseResult {
    private RegisterCall_Response response;

    public RegisterCall_Response getResponse() {
        return response;
    }

    public class RegisterCall_Response {
        private int id;

        /**
         * Stays 0 when the answer has no id.
         */
        public int getId() {
            return id;
        }
    }
}
