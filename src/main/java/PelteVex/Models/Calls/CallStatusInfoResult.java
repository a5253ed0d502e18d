/*
 * Answer to Calls/Info: one CallStatusInfo per call asked about, inside the common BaseResult
 * wrapper.
 */
package PelteVex.Models.Calls;

import PelteVex.Models.BaseResult;

public class CallStatusInfoResult extends BaseResult {
    private CallStatusInfo_Response response;

    public CallStatusInfo_Response getResponse() {
        return response;
    }

    public class CallStatusInfo_Response {
        /**
         * Starts as an empty array rather than null, so callers can loop over it without a null
         * check.
         */
        private CallStatusInfo[] callsInfo = new CallStatusInfo[0];

        public CallStatusInfo[] getCallsInfo() {
            return callsInfo;
        }
    }
}
