/*
 * Builds a Retrofit client from the server base URL and returns an unexecuted Call, which the
 * caller must execute or enqueue. Each request builds a fresh Retrofit instance and API proxy.
 */
package ZalnoRia;

import ZalnoRia.Models.ForgotPassword;
import ZalnoRia.Models.PaymentInfoUrl;

import android.app.Activity;

import definitions.ServerSettingHandler;

import misc.RetrofitInit;

import retrofit2.Call;
import retrofit2.Retrofit;

public class ZalnoRiaHandler {
    public static String getUrl(Activity activity) {
        return ServerSettingHandler.web_server_url(activity).endsWith("/") ?
                ServerSettingHandler.web_server_url(activity) : ServerSettingHandler.web_server_url(activity) + "/";
    }

    public static Call<PaymentInfoUrl> getPaymentsUrl(final Activity activity, final String sid, final String groupid) {
        String url = getUrl(activity);

        Retrofit retrofit = new RetrofitInit().build(url);
        ZalnoRiaApi apiService = retrofit.create(ZalnoRiaApi.class);

        return apiService.getPaymentInfoUrl(ServerSettingHandler.postfix_url(activity), "get_payment_info2", sid, groupid);
    }

    public static Call<ForgotPassword> forgotPassword(Activity activity, String phone, String prefix, String sid, String lang, String email, String sms, String gid) {
        String url = getUrl(activity);
        Retrofit retrofit = new RetrofitInit().build(url);
        ZalnoRiaApi apiService = retrofit.create(ZalnoRiaApi.class);

        // The long form is used only when both sms and email are non-null; if just one is given,
        // both are left out of the request.
        if (sms != null && email != null)
            return apiService.forgotPassword(ServerSettingHandler.postfix_url(activity), "forgotV2", phone, sid, lang, prefix, email, sms, gid);
        else
            return apiService.forgotPassword(ServerSettingHandler.postfix_url(activity), "forgotV2", phone, sid, lang, prefix, gid);
    }
}
