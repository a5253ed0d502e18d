package interfaces;

import PelteVex.Models.Calls.CallStatusInfoResult;

import org.json.JSONObject;

/**
 * Receiver of tasks.GetCallDetailsTask: the legacy answer ("callInfo" array) or the newer API's.
 */
public interface GetCallDetailsIF {
    void GetCallDetailsTaskCompleted(JSONObject result);

    void GetCallDetailsTaskCompletedNewApi(CallStatusInfoResult.CallStatusInfo_Response response);

    void GetCallDetailsTaskFailedWithError(String error);
}
