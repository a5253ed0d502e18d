/*
 * Models the outcome of a call cancellation: getResponse() yields a Cancel_Response whose
 * actionResult is one of three codes, where 0 is ok and 2 covers both an unknown id and an already
 * completed call.
 */
package PelteVex.Models.Calls;

import PelteVex.Models.BaseResult;

import com.google.gson.annotations.SerializedName;

public class CancelResult extends BaseResult {

    private Cancel_Response response;


    public Cancel_Response getResponse() {
        return response;
    }

    public enum CancelationResult {
        @SerializedName("0")
        ok(0),
        @SerializedName("1")
        invalidIdSpecified(1),
        @SerializedName("2")
        idNotFoundOrCallCompleted(2);
        int id = 0;

        CancelationResult(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public class Cancel_Response {
        private CancelationResult actionResult = CancelationResult.ok;

        public CancelationResult getActionResult() {
            return actionResult;
        }

    }
}
