package misc;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInit {
    /**
     * A Retrofit on baseUrl (which must end with "/") that reads answers with Gson and hands them to the main thread, as Retrofit does on a phone.
     */
    public Retrofit build(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
    }
}
