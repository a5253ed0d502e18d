package PelteVex;

import PelteVex.Models.Payments.ClientPaymentInfoResult;

import android.content.Context;
import android.net.Uri;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.BaseServiceHandler;

import org.json.JSONObject;

/**
 * Entry point of the newer server API. The server offers it when its ServerInfo holds an
 * "api_url"; otherwise only the legacy calltype requests are used.
 */
public class Service {
    /**
     * Access token of the newer API, asked for with the login token on the first request.
     */
    public static String Access_Token;

    public static boolean isNewAPIAvailable(Context context) {
        BaseServiceHandler.setContext(context);
        String api_url = ServerSettingHandler.api_url(context);
        return api_url != null && api_url.length() > 0;
    }

    public static void checkPaymentInfo(Context context, int callId, int latitude, int longitude, BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo> listener) {
        checkPaymentInfo(context, callId, latitude, longitude, "0", listener);
    }

    /**
     * Asks what the passenger owes for a call and how it can be paid (callId -1 = before a call
     * exists, for the payment types only). payDirect "1" tells that the driver is paid directly.
     */
    public static void checkPaymentInfo(Context context, int callId, int latitude, int longitude, String payDirect, final BaseServiceHandler.OnResultReadyListener<ClientPaymentInfoResult.ClientPaymentInfo> listener) {
        if (isNewAPIAvailable(context)) {
            PaymentInfoRequest request = new PaymentInfoRequest();
            request.callId = callId;
            request.lat = latitude;
            request.lng = longitude;
            request.payDirect = "1".equals(payDirect);
            BaseServiceHandler.post(context, "Payments/ClientInfo", request, ClientPaymentInfoResult.class, listener);
        } else {
            String params = String.format(Locale.US, "?calltype=payment_info&token=%s&callid=%d&lat=%d&lng=%d&direct=%s",
                    Uri.encode(UserProfileHandler.token(context)), callId, latitude, longitude, payDirect);
            BaseServiceHandler.getLegacy(context, params, new BaseServiceHandler.JsonListener() {
                @Override
                public void onJson(JSONObject json) {
                    listener.onResultReady(new ClientPaymentInfoResult().getFromJson(json), 200, json.optInt("resultCode"));
                }

                @Override
                public void onError(String error) {
                    listener.onFailure("payment_info", error, -1);
                }
            });
        }
    }

    static class PaymentInfoRequest {
        int callId;
        int lat;
        int lng;
        boolean payDirect;
    }
}
