/*
 * Declares the Retrofit GET requests. Each call passes its path through @Url, which is resolved
 * against the client's base URL, and the action is chosen by the calltype query value.
 */
package ZalnoRia;

import ZalnoRia.Models.ForgotPassword;
import ZalnoRia.Models.PaymentInfoUrl;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ZalnoRiaApi {
    @GET
    Call<PaymentInfoUrl> getPaymentInfoUrl(@Url String url, @Query(value = "calltype") String calltype, @Query(value = "sid") String sid, @Query(value = "groupid") String groupid);

    @GET
    Call<ForgotPassword> forgotPassword(@Url String url, @Query(value = "calltype") String calltype, @Query(value = "phone") String phone, @Query(value = "sid") String sid, @Query(value = "lang") String lang, @Query(value = "prefix") String prefix, @Query(value = "email") String email, @Query(value = "sms") String sms, @Query(value = "gid") String gid);

    /**
     * This overload sends no email or sms query keys at all, unlike passing them as null in the
     * other overload, where Retrofit would drop only the null keys.
     */
    @GET
    Call<ForgotPassword> forgotPassword(@Url String url, @Query(value = "calltype") String calltype, @Query(value = "phone") String phone, @Query(value = "sid") String sid, @Query(value = "lang") String lang, @Query(value = "prefix") String prefix, @Query(value = "gid") String gid);
}
